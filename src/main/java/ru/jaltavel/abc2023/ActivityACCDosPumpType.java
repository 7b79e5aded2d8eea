/*
 * Shows and edits the dosing pump type setting of five pumps (pH, Cl, o2, Floc, Alg) on the
 * selected Bluetooth LE device, and shows the device clock. The activity binds to
 * BluetoothLeService; the service reports back through cbBLEServ, whose answers go to
 * ParsingAnswerServer, which stores each pump byte in GlobalParam.param[162..166] and redraws the
 * rows. A pick on a row goes through BtnParamStringCallback to SendReqSaveParam, which queues a
 * write packet. A 100 ms timer reveals the list once the service is connected. The service flag
 * FlDelayRefreshStatus makes the first answer after a write keep the waiting spinners.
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

// настройка насосов

public class ActivityACCDosPumpType extends AppCompatActivity{
    public final String TAG = ActivityACCDosPumpType.class.getSimpleName();

    private LinearLayout LL_ACCSetting_List;

    AnimationDrawable mAnimation;
    private int check_pos;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private boolean flDelayRefreshStatus;

    private TextView mTextView;
    private String mDeviceAddress;
    private String mDeviceName;

    private BluetoothLeService mBluetoothLeService;
    /**
     * 27 bytes: the highest index read by ParsingAnswerServer is 19+3+4 = 26, so shorter answers
     * are dropped before any indexing.
     */
    private static final int LEN_WAIT_READ = 1+26;      // длина буфера приёма
    /**
     * Copied into GlobalParam in onCreate and passed to the write queue as the expected answer
     * length for a write.
     */
    private static final int LEN_WAIT_WRITE = 1;      // длина буфера приёма при записи

    /**
     * Each row is bound by code to one GlobalParam.param slot: pH 162, Cl 163, o2 164, Floc 165,
     * Alg 166. The same code comes back in BtnParamStringCallback.
     */
    private BtnParamString btnParStrDosPumpType_pH;
    private BtnParamString btnParStrDosPumpType_Cl;
    private BtnParamString btnParStrDosPumpType_o2;
    private BtnParamString btnParStrDosPumpType_Floc;
    private BtnParamString btnParStrDosPumpType_Alg;

    /**
     * Fires UpdateTimeTask every 100 ms from onCreate until onStop cancels it.
     */
    private Timer timer;
    /**
     * Created on the UI thread, so TimerTick runs there and may touch views, while the TimerTask
     * runs on the timer's own thread.
     */
    private Handler handler_tim;
    /**
     * Rotating wait animation. RefreshStateParam reloads it on each call, and the per-pump display
     * methods share it.
     */
    Animation anim;
    Animation anim_small;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_acc_setting);

        // The service reads these globals, so they must be set before binding in onResume. They
        // give the answer length, the write answer length and the characteristic for this screen.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE;

        // Handler() with no Looper uses the looper of the creating thread, here the main thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Zero delay, 100 ms period: the first tick comes at once, before the service is likely
        // bound, so the list stays hidden until a later tick.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Sets up UI references.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The shown name comes from ActivityMainWin.GetDeviceMyName, which takes the address and
        // the Bluetooth name. The address is also stored globally as the current device.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

        // создание динамических кнопок
        btnParStrDosPumpType_pH = new BtnParamString(this, 162, "pH (л/ч):", 19, GlobalParam.DosPumpType);
        // The constructor gets the param index as its code, the row label and the
        // GlobalParam.DosPumpType list of choices.
        btnParStrDosPumpType_Cl = new BtnParamString(this, 163, "Cl (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_o2 = new BtnParamString(this, 164, "o2 (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Floc = new BtnParamString(this, 165, "Floc (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Alg = new BtnParamString(this, 166, "Alg (л/ч):", 19, GlobalParam.DosPumpType);

        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
        LL_ACCSetting_List.addView(btnParStrDosPumpType_pH);
        LL_ACCSetting_List.addView(btnParStrDosPumpType_Cl);
        LL_ACCSetting_List.addView(btnParStrDosPumpType_o2);
        LL_ACCSetting_List.addView(btnParStrDosPumpType_Floc);
        LL_ACCSetting_List.addView(btnParStrDosPumpType_Alg);
        // The list is hidden until TimerTick sees a connected service, so rows are not edited
        // before a link exists.
        LL_ACCSetting_List.setVisibility(View.GONE);

        // Each pump param is limited from 0 to the number of entries in DosPumpType.
        GlobalParam.param[162].SetValMin(0);
        GlobalParam.param[162].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[163].SetValMin(0);
        GlobalParam.param[163].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[164].SetValMin(0);
        GlobalParam.param[164].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[165].SetValMin(0);
        GlobalParam.param[165].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[166].SetValMin(0);
        GlobalParam.param[166].SetValMax(GlobalParam.DosPumpType.length);

        // обработчики после нажатия кнопок со строками
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Marks every param as being received, so the first refresh below shows spinners instead
        // of stale values.
        GlobalParam.SetParamStateAllRCV();      // всем параметрам выставить статус приёма
        RefreshStateParam();

        // The back button and onBackPressed both unbind, which closes BLE, and then open
        // ActivityACCService. Exceptions are swallowed so navigation is not blocked.
        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent i = new Intent(ActivityACCDosPumpType.this, ActivityACCService.class);
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent i = new Intent(ActivityACCDosPumpType.this, ActivityACCService.class);
            startActivity(i);
        } catch (Exception e) {
        }
    }

    /**
     * Callbacks from BluetoothLeService, registered in onServiceConnected. Answers go to the
     * parser, connection state goes to the icon, and a finish request unbinds and closes the
     * screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] mess){
            ParsingAnswerServer(mess);
        }

        @Override
        public void cb_Finish(){
            // Unbinding first calls CloseBLE while the service reference is still valid, then the
            // activity ends.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int conn_state){
            IconConnectStateDisp(conn_state);
        }

        @Override
        public void cb_IsConn(){
            // Set here and cleared in onPause; nothing else in this class reads it.
            fl_is_connected = true;
        }
    };

    /**
     * Maps the service state to the status icon: 0 (error or drop) runs the frame animation
     * anim_connect, 1 shows connecting, 2 shows connected, and any other value leaves the icon as
     * it is.
     */
    private synchronized void IconConnectStateDisp(int conn_state) {
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        if(conn_state == 0){                          // есть ошибка или обрыв
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The animation can only be started after it is set as background, because
            // getBackground returns the drawable inflated from the resource.
            mAnimation = (AnimationDrawable)IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(conn_state == 1){                          // соединение
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(conn_state == 2){                          // соединено
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws the pH row from param 162. State 2 shows the DosPumpType entry for the stored value,
     * state 1 hides the text and spins the wait icon, and any other state shows "---". The Cl, o2,
     * Floc and Alg methods below do the same for params 163 to 166.
     */
    private void DosPumpType_pH_disp(Animation anim) {
        if(GlobalParam.param[162].GetState() == 2) {
            int val = GlobalParam.param[162].GetVal();
            // Guards the array index: a received byte of 5 with three entries in DosPumpType shows
            // "---" instead of throwing.
            if(val >= 0 && val < GlobalParam.DosPumpType.length) {
                btnParStrDosPumpType_pH.getTVParamVal().setText(GlobalParam.DosPumpType[val]);
            }
            else {
                btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            }
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[162].GetState() == 1) {
            // The repeat count is set on the shared animation, so every waiting row spins until
            // its state leaves 1.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as the pH row, for param 163.
     */
    private void DosPumpType_Cl_disp(Animation anim) {
        if(GlobalParam.param[163].GetState() == 2) {
            int val = GlobalParam.param[163].GetVal();
            if(val >= 0 && val < GlobalParam.DosPumpType.length) {
                btnParStrDosPumpType_Cl.getTVParamVal().setText(GlobalParam.DosPumpType[val]);
            }
            else {
                btnParStrDosPumpType_Cl.getTVParamVal().setText("---");
            }
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[163].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDosPumpType_Cl.getTVParamVal().setText("---");
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as the pH row, for param 164.
     */
    private void DosPumpType_o2_disp(Animation anim) {
        if(GlobalParam.param[164].GetState() == 2) {
            int val = GlobalParam.param[164].GetVal();
            if(val >= 0 && val < GlobalParam.DosPumpType.length) {
                btnParStrDosPumpType_o2.getTVParamVal().setText(GlobalParam.DosPumpType[val]);
            }
            else {
                btnParStrDosPumpType_o2.getTVParamVal().setText("---");
            }
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[164].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDosPumpType_o2.getTVParamVal().setText("---");
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as the pH row, for param 165.
     */
    private void DosPumpType_Floc_disp(Animation anim) {
        if(GlobalParam.param[165].GetState() == 2) {
            int val = GlobalParam.param[165].GetVal();
            if(val >= 0 && val < GlobalParam.DosPumpType.length) {
                btnParStrDosPumpType_Floc.getTVParamVal().setText(GlobalParam.DosPumpType[val]);
            }
            else {
                btnParStrDosPumpType_Floc.getTVParamVal().setText("---");
            }
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[165].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDosPumpType_Floc.getTVParamVal().setText("---");
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as the pH row, for param 166.
     */
    private void DosPumpType_Alg_disp(Animation anim) {
        if(GlobalParam.param[166].GetState() == 2) {
            int val = GlobalParam.param[166].GetVal();
            if(val >= 0 && val < GlobalParam.DosPumpType.length) {
                btnParStrDosPumpType_Alg.getTVParamVal().setText(GlobalParam.DosPumpType[val]);
            }
            else {
                btnParStrDosPumpType_Alg.getTVParamVal().setText("---");
            }
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[166].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDosPumpType_Alg.getTVParamVal().setText("---");
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Redraws all five rows from the current param states. Both animations are reloaded each call,
     * and the new anim is kept in the field.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        DosPumpType_pH_disp(anim);
        DosPumpType_Cl_disp(anim);
        DosPumpType_o2_disp(anim);
        DosPumpType_Floc_disp(anim);
        DosPumpType_Alg_disp(anim);
    }

    /**
     * Builds a 12-byte write packet and queues it only while the link is STATE_CONNECTED. Address
     * and value are sent big-endian in two bytes each. For address 3394 and value 2 the last four
     * bytes are 13, 66, 0, 2, since 13*256 + 66 = 3394.
     */
    private void SendReqSaveParam(int addr_elem, int value){
        // The first five bytes of ble_password go into the packet, so the password needs at least
        // five bytes.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte [] data = new byte[]{
                GlobalParam.BLE_CODE_DEV_CURR,                // код устройства
                0, 0,                   // резерв
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],          // пароль
                (byte)((addr_elem >> 8) & 0xFF), (byte)(addr_elem & 0xFF),    // адрес параметра
                (byte)((value >> 8) & 0xFF), (byte)(value & 0xFF)    // значение
        };
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data,
                        data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. The next parsed answer then leaves the param
            // states as they are and only clears the flag, so a row set to state 1 keeps its
            // spinner until one answer later.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    /**
     * Runs on the timer thread and only posts an empty message to handler_tim, so the UI work
     * happens on the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            ActivityACCDosPumpType.this.handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Only ever shows the list: once visible it stays visible even if the link drops later.
     */
    void TimerTick() {          // показать список после подключения
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected()) {
                LL_ACCSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gets the choice made on a row. The row code selects the device address to write, the param
     * is set to state 1 (waiting), and the rows are redrawn. The codes map to addresses as 162 to
     * 3394, 163 to 3393, 164 to 3396, 165 to 3395 and 166 to 3397, which is not in row order.
     * Other codes are ignored.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
        @Override
        public void callingBack(int code, int val) {
            if(code == 162) {
                SendReqSaveParam(3394, val);
                GlobalParam.param[162].SetState(1);
                RefreshStateParam();
                // The extra per-row call uses the anim just reloaded by RefreshStateParam.
                DosPumpType_pH_disp(anim);
            }
            else if(code == 163) {
                SendReqSaveParam(3393, val);
                GlobalParam.param[163].SetState(1);
                RefreshStateParam();
                DosPumpType_Cl_disp(anim);
            }
            else if(code == 164) {
                SendReqSaveParam(3396, val);
                GlobalParam.param[164].SetState(1);
                RefreshStateParam();
                DosPumpType_o2_disp(anim);
            }
            else if(code == 165) {
                SendReqSaveParam(3395, val);
                GlobalParam.param[165].SetState(1);
                RefreshStateParam();
                DosPumpType_Floc_disp(anim);
            }
            else if(code == 166) {
                SendReqSaveParam(3397, val);
                GlobalParam.param[166].SetState(1);
                RefreshStateParam();
                DosPumpType_Alg_disp(anim);
            }
        }

        @Override
        public void callingBackString(int code, byte[] str) {
        }

        @Override
        public void callingBackCommand(int code, int cmd) {
        }

        @Override
        public void callingBackGoto(int code) {
        }
    }

    /**
     * Reads one status answer: the clock from bytes 10, 9 and 8, and the five pump types from
     * bytes 22 to 26, in the order pH, Cl, o2, Floc, Alg. Then all states become received, unless
     * a write just set the delay flag.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {           // разбор полученных данных
        if(rx_mess == null || rx_mess.length < LEN_WAIT_READ) {
            return;
        }
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        int pre_i = 15;
        byte rx_byte_0 = rx_mess[pre_i++];
        byte rx_byte_1 = rx_mess[pre_i++];
        byte rx_byte_2 = rx_mess[pre_i++];
        byte rx_byte_3 = rx_mess[pre_i++];
        byte rx_byte_4 = rx_mess[pre_i++];
        byte rx_byte_5 = rx_mess[pre_i++];

        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        // Bytes 10, 9 and 8 are joined with colons in that order, each converted by
        // MyConvert.ConvByteToStr.
        String s_time = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_ACCSetting_Time.setText(s_time);

        // The high byte is passed as 0, so each pump value is a single byte from the answer.
        GlobalParam.param[162].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[19+3]));         // насос pH
        GlobalParam.param[163].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[19+3+1]));       // насос Cl
        GlobalParam.param[164].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[19+3+2]));       // насос o2
        GlobalParam.param[165].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[19+3+3]));       // насос Floc
        GlobalParam.param[166].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[19+3+4]));       // насос Alg

        // The service reference is used without a null check here, so this relies on answers
        // arriving only while the service is bound.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();     // всем параметрам выставить статус завершённого приёма
            RefreshStateParam();
        }
        else{
            // Consumes the flag set by SendReqSaveParam: exactly one answer after a write is
            // skipped for the state reset.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops the timers owned by the five rows, called from onStop.
     */
    private void btnFinish(){
        btnParStrDosPumpType_pH.TimerCancel();
        btnParStrDosPumpType_Cl.TimerCancel();
        btnParStrDosPumpType_o2.TimerCancel();
        btnParStrDosPumpType_Floc.TimerCancel();
        btnParStrDosPumpType_Alg.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so after each pause onResume binds again. The first resume
        // also binds because the flag starts false.
        if (!mIsBounding)
            doBindService();
        if (mBluetoothLeService != null) {
            // On the first resume the service is usually not bound yet, since binding is
            // asynchronous, so this only acts on later resumes.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared so a connect report has to arrive again after the screen returns.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again, so the activity is finished right after and
        // a new instance builds a new timer in onCreate.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so an earlier unbind from the back button or cb_Finish
        // is not repeated here.
        doUnbindService();
    }

    /**
     * Starts true, so doUnbindService acts even before doBindService has run. It is set to false
     * only after an unbind.
     */
    boolean mIsBound = true;
    /**
     * True between onServiceConnected and the next onPause or service disconnect, and it decides
     * whether onResume binds.
     */
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The callback interface is registered before OpenBLE, so answers from the opened link
            // already reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName){
            // Dropping the reference makes the null checks in the send, tick and lifecycle code
            // skip the service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later
     * through mServiceConnection.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE before unbinding so the link is shut while the reference is still usable. The
     * mIsBound check keeps unbindService from being called twice.
     */
    void doUnbindService() {
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
