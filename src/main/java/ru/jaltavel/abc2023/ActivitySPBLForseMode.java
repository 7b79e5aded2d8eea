/*
 * Shows and edits five forced-mode settings of a Bluetooth LE controller, held in
 * GlobalParam.param[85..89]. onCreate sets the global frame lengths and characteristic, then
 * builds five BtnParamString rows that stay hidden until the service reports a connection.
 * onResume binds BluetoothLeService, and once it connects the service calls back through
 * cbBLEServ. Each received frame goes to ParsingAnswerServer, which stores the five values and
 * redraws the rows. When the user picks a value, BtnParamStringCallback makes SendReqSaveParam
 * queue a write frame and sets that parameter to waiting (state 1), so a spinner shows until a
 * later frame refreshes it. The service's delay-refresh flag, set on each write, makes the parser
 * skip the redraw for one frame.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySPBLForseMode extends AppCompatActivity {
    private TextView mTextView;
    public final String TAG = "ActivitySPBLForseMode";
    AnimationDrawable mAnimation;

    private Timer timer;
    private Handler handler_tim;

    Animation anim;		    // анимация поворота
    Animation anim_small;	// анимация поворота (малая)

    /**
     * Minimum accepted frame length: ParsingAnswerServer reads up to index 30 (five bytes from
     * index 26), so a frame needs 31 bytes. onCreate also copies it into
     * GlobalParam.LEN_WAIT_READ_CURR.
     */
    private final static int LEN_WAIT_READ = 31;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the write
     * queue with each request.
     */
    private final static int LEN_WAIT_WRITE = 1;

    private String mDeviceName;
    private String mDeviceAddress;

    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;
    private boolean flDelayRefreshStatus;

    private LinearLayout LL_SPBLSetting_List;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private BtnParamString btnParStrForseMode_FiltPump1, btnParStrForseMode_FiltPump2;
    private BtnParamString btnParStrForseMode_Heater, btnParStrForseMode_Doliv, btnParStrForseMode_Ultraf;

    /**
     * Callbacks the service uses once SetInterfaceCB has registered them. Received frames go to
     * the parser, a finish request unbinds and closes the screen, and icon codes go to
     * IconConnectStateDisp.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte rx_mess[]) {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinding first lets doUnbindService call CloseBLE while mBluetoothLeService is
            // still set, and only then does the activity finish.
            doUnbindService();
            ActivitySPBLForseMode.this.finish();
        }

        @Override
        public void cb_IconState(int m) {
            IconConnectStateDisp(m);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * mIsBound makes doUnbindService act once per binding: doBindService sets it and
     * doUnbindService clears it. mIsBounding is set in onServiceConnected and cleared on
     * disconnect and in onPause, and onResume binds only while it is false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The binder is cast to the service's LocalBinder to get the service object directly,
            // which works only for a service in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Callbacks are registered before OpenBLE, so frames and state changes from the new
            // connection reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spbl_setting);

        // These globals are set for this screen before the service is bound; SendReqSaveParam
        // reads LEN_WAIT_WRITE_CURR from them.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;

        // таймер обновления экрана (100 мс)
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Fires at once and then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // The selected device must already be in GlobalParam.BLE_Sel_Device; its address also
        // becomes GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // индексы параметров: 85, 86 - фильтр. насосы, 87 - нагрев, 88 - долив, 89 - ультрафиолет
        btnParStrForseMode_FiltPump1 = new BtnParamString(this, 85,
                "Фильт.насос1:", 19, GlobalParam.ForseModeDouble);

        // Both pump rows offer GlobalParam.ForseModeDouble, and the heater, top-up and UV rows
        // offer GlobalParam.ForseMode.
        btnParStrForseMode_FiltPump2 = new BtnParamString(this, 86,
                "Фильт.насос2:", 19, GlobalParam.ForseModeDouble);

        btnParStrForseMode_Heater = new BtnParamString(this, 87,
                "Нагрев:", 19, GlobalParam.ForseMode);

        btnParStrForseMode_Doliv = new BtnParamString(this, 88,
                "Долив:", 19, GlobalParam.ForseMode);

        btnParStrForseMode_Ultraf = new BtnParamString(this, 89,
                "Ультрафиолет:", 19, GlobalParam.ForseMode);

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrForseMode_FiltPump1);
        LL_SPBLSetting_List.addView(btnParStrForseMode_FiltPump2);
        LL_SPBLSetting_List.addView(btnParStrForseMode_Heater);
        LL_SPBLSetting_List.addView(btnParStrForseMode_Doliv);
        LL_SPBLSetting_List.addView(btnParStrForseMode_Ultraf);

        // Kept hidden until TimerTick sees a live connection, so no value can be chosen before a
        // write can be queued.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // Each range runs from 0 to the length of the row's option array; for example, a
        // three-entry array gives min 0 and max 3.
        GlobalParam.param[85].SetValMin(0);
        GlobalParam.param[85].SetValMax(GlobalParam.ForseModeDouble.length);
        GlobalParam.param[86].SetValMin(0);
        GlobalParam.param[86].SetValMax(GlobalParam.ForseModeDouble.length);
        GlobalParam.param[87].SetValMin(0);
        GlobalParam.param[87].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[88].SetValMin(0);
        GlobalParam.param[88].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[89].SetValMin(0);
        GlobalParam.param[89].SetValMax(GlobalParam.ForseMode.length);

        // Sends value choices from every row to BtnParamStringCallback, which turns them into
        // write requests.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // States are reset before the first draw; RefreshStateParam then shows text, a spinner or
        // "---" for each row from those states.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        // Like onBackPressed, this unbinds (closing BLE) and opens ActivitySPBLService, and any
        // exception is swallowed. This screen is finished later in onStop.
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent;
                    intent = new Intent( ActivitySPBLForseMode.this, ActivitySPBLService.class);
                    ActivitySPBLForseMode.this.startActivity(intent);
                }catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent;
            intent = new Intent(ActivitySPBLForseMode.this, ActivitySPBLService.class);
            startActivity(intent);
        }catch (Exception e) {
        }
    }

    //Индикация иконки состояния соединения
    private synchronized void IconConnectStateDisp(int m) {
        // Code 0 sets the animated connect drawable and starts it, 1 sets the connecting image and
        // 2 the connected image. Any other code leaves the icon unchanged.
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if(m==0){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect); // Set Animation for ImageView
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }else if(m==1){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if(m==2){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // состояние параметра: 2 - значение получено, 1 - ожидание ответа
    private void ForseMode_FiltPump1_disp(Animation anim) {
        // State 2 shows the value mapped through modeText, state 1 hides the text and spins the
        // wait icon, and any other state shows "---" with the spinner stopped.
        if(GlobalParam.param[85].GetState() == 2) {
            btnParStrForseMode_FiltPump1.getTVParamVal().setText(modeText(GlobalParam.ForseModeDouble, GlobalParam.param[85].GetVal()));
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[85].GetState() == 1){
            // The same Animation object is given to every waiting row, so they all spin together.
            anim.setRepeatCount(Animation.INFINITE);	// сколько раз повторить (бесконечно)
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{
            btnParStrForseMode_FiltPump1.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_FiltPump2_disp(Animation anim) {
        // Same three-way display as the first pump, for parameter 86 with the ForseModeDouble
        // options.
        if(GlobalParam.param[86].GetState() == 2) {
            btnParStrForseMode_FiltPump2.getTVParamVal().setText(modeText(GlobalParam.ForseModeDouble, GlobalParam.param[86].GetVal()));
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[86].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);	// сколько раз повторить (бесконечно)
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{
            btnParStrForseMode_FiltPump2.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Heater_disp(Animation anim) {
        // Same display logic for parameter 87, using the ForseMode options.
        if(GlobalParam.param[87].GetState() == 2) {
            btnParStrForseMode_Heater.getTVParamVal().setText(modeText(GlobalParam.ForseMode, GlobalParam.param[87].GetVal()));
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[87].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);	// сколько раз повторить (бесконечно)
            btnParStrForseMode_Heater.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{
            btnParStrForseMode_Heater.getTVParamVal().setText("---");
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Doliv_disp(Animation anim) {
        // Same display logic for parameter 88, using the ForseMode options.
        if(GlobalParam.param[88].GetState() == 2) {
            btnParStrForseMode_Doliv.getTVParamVal().setText(modeText(GlobalParam.ForseMode, GlobalParam.param[88].GetVal()));
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[88].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);	// сколько раз повторить (бесконечно)
            btnParStrForseMode_Doliv.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{
            btnParStrForseMode_Doliv.getTVParamVal().setText("---");
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Ultraf_disp(Animation anim) {
        // Same display logic for parameter 89, using the ForseMode options.
        if(GlobalParam.param[89].GetState() == 2) {
            btnParStrForseMode_Ultraf.getTVParamVal().setText(modeText(GlobalParam.ForseMode, GlobalParam.param[89].GetVal()));
            btnParStrForseMode_Ultraf.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[89].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);	// сколько раз повторить (бесконечно)
            btnParStrForseMode_Ultraf.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Ultraf.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{
            btnParStrForseMode_Ultraf.getTVParamVal().setText("---");
            btnParStrForseMode_Ultraf.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().clearAnimation();
        }
    }

    private static CharSequence modeText(CharSequence[] modes, int val) {
        // Keeps array access in range. A pump raw byte of 0 gives -1 after the parser's
        // subtraction, so it shows "---". A value of 2 with three modes shows modes[2].
        if (val < 0 || val >= modes.length) {
            return "---";
        }
        return modes[val];
    }

    private void RefreshStateParam(){
        // Both animations are reloaded on every call, and then all five rows are redrawn from
        // their current states.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        ForseMode_FiltPump1_disp(anim);
        ForseMode_FiltPump2_disp(anim);
        ForseMode_Heater_disp(anim);
        ForseMode_Doliv_disp(anim);
        ForseMode_Ultraf_disp(anim);
    }

    //Запрос к контроллеру на запись параметров
    private void SendReqSaveParam(int addr_elem, int data){
        // The first five bytes of the password string are copied into the frame. getBytes uses the
        // platform default charset, and a password shorter than five bytes throws
        // ArrayIndexOutOfBoundsException here.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        // The 12-byte frame is: device code, two zero bytes, five password bytes, a big-endian
        // address and a big-endian value. For example, address 3401 (0x0D49) becomes 0x0D, 0x49,
        // and value 2 becomes 0x00, 0x02.
        byte[] data_out = {
                GlobalParam.BLE_CODE_DEV_CURR,	// тип девайса
                0,
                0,
                str_passw[0],	// пароль
                str_passw[1],	// пароль
                str_passw[2],	// пароль
                str_passw[3],	// пароль
                str_passw[4],	// пароль
                (byte)((addr_elem >> 8) & 0xFF),
                (byte)(addr_elem & 0xFF),
                (byte)((data >> 8) & 0xFF),
                (byte)(data & 0xFF),
        };

        if (mBluetoothLeService != null) {
            // The frame is queued only while the GATT link is connected, together with the fixed
            // numeric arguments and the write queue type.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data_out, data_out.length, 5,
                        20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // This is set even when nothing was queued. ParsingAnswerServer then skips the redraw
            // for the next frame and clears the flag, so the waiting spinner stays until a later
            // frame.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){

    }

    void TimerTick() {
        // Only shows the list; nothing here hides it again if the connection drops.
        if (mBluetoothLeService!= null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //Обработка приема данных
    private void ParsingAnswerServer(byte rx_mess[]){
        int indx;
        // Shorter frames are dropped whole, before any fixed-offset index could go past the end.
        int len = rx_mess.length;
        if (len < LEN_WAIT_READ) {
            return;
        }

        // Bytes 15-19 and 20-24 are read into local arrays here, but the rest of this method does
        // not read them.
        indx = 15;
        byte[] passw_bt = {rx_mess[indx++], rx_mess[indx++], rx_mess[indx++], rx_mess[indx++], rx_mess[indx++]};
        byte[] reserv_bt = {rx_mess[indx++], rx_mess[indx++], rx_mess[indx++], rx_mess[indx++], rx_mess[indx++]};

        //Время
        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        String s;
        // Time is shown as bytes 10, 9 and 8 in that order, joined by colons.
        s = MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]);

        TV_SPBLSetting_Time.setText(s);


        // Bytes 26-30 hold the five settings. Each is widened with a zero high byte. The two pump
        // values are lowered by 1 to match the +1 the callback adds on write, so raw 1 becomes
        // option 0.
        indx = 26;
        // Настройки: параметры с индексами 85..89

        GlobalParam.param[85].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[indx++]) - 1);
        GlobalParam.param[86].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[indx++]) - 1);
        GlobalParam.param[87].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[indx++]));
        GlobalParam.param[88].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[indx++]));
        GlobalParam.param[89].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[indx++]));

        // With no write pending, every parameter is marked received and the rows are redrawn.
        // Otherwise this frame only clears the flag, and the next one does the redraw.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    private void btnFinish(){
        // Stops each row's own timer; onStop calls this when the screen goes away.
        btnParStrForseMode_FiltPump1.TimerCancel();
        btnParStrForseMode_FiltPump2.TimerCancel();
        btnParStrForseMode_Heater.TimerCancel();
        btnParStrForseMode_Doliv.TimerCancel();
        btnParStrForseMode_Ultraf.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so each resume calls doBindService again.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // Paired with ResendPause in onPause, so the service's resend handling follows the
            // activity's foreground state.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The Timer cannot be rescheduled after cancel; the screen finishes here, and coming back
        // means launching it again.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mIsBound guard makes this a no-op if the back button or cb_Finish has already
        // unbound.
        doUnbindService();
    }


    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed, and the connection arrives later in
        // onServiceConnected, not during this call.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // CloseBLE runs before unbindService while the reference is still held;
        // mBluetoothLeService itself is cleared only by onServiceDisconnected.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer's thread and only posts an empty message, leaving all view work to
     * handler_tim on the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0); }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        // запись выбранного значения по адресу параметра в контроллере
        public void callingBack(int id, int val) {
            // Maps each parameter to its controller address: 85 to 3401, 86 to 3402, 87 to 3410,
            // 88 to 3411 and 89 to 3412. The pumps send val + 1, so choosing option 0 writes 1,
            // and the parser turns a raw 1 back into option 0.
            if (id == 85) {
                SendReqSaveParam(3401, val + 1);
                // Setting state 1 makes RefreshStateParam show this row's spinner. The single-row
                // call after it starts it again with the freshly loaded anim.
                GlobalParam.param[85].SetState(1);
                RefreshStateParam();
                ForseMode_FiltPump1_disp(anim);
            }else if (id == 86) {
                SendReqSaveParam(3402, val + 1);
                GlobalParam.param[86].SetState(1);
                RefreshStateParam();
                ForseMode_FiltPump2_disp(anim);
            }else if (id == 87) {
                SendReqSaveParam(3410, val);
                GlobalParam.param[87].SetState(1);
                RefreshStateParam();
                ForseMode_Heater_disp(anim);
            }else if (id == 88) {
                SendReqSaveParam(3411, val);
                GlobalParam.param[88].SetState(1);
                RefreshStateParam();
                ForseMode_Doliv_disp(anim);
            }else if (id == 89) {
                SendReqSaveParam(3412, val);
                GlobalParam.param[89].SetState(1);
                RefreshStateParam();
                ForseMode_Ultraf_disp(anim);
            }
        }

        /**
         * Text, command and goto callbacks from the rows are ignored on this screen.
         */
        public void callingBackString(int id, byte[] bt_str) {
        }

        public void callingBackCommand(int id, int command) {
        }

        @Override
        public void callingBackGoto(int id) {

        }
    }
}
