/*
 * Shows a settings screen for a Bluetooth LE device: it reads three editable values (ids 22, 21
 * and 23) from packets the bound BluetoothLeService delivers, writes edited values back, and
 * offers three rows that open other screens or a confirmation dialog. onCreate publishes this
 * screen's answer lengths and characteristic in GlobalParam, builds the rows and starts a 100 ms
 * timer. onResume binds the service, and onServiceConnected registers cbBLEServ and opens the
 * link. Each incoming packet goes to ParsingAnswerServer, which stores the values in
 * GlobalParam.param and redraws the rows. A row edit reaches BtnParamStringCallback.callingBack,
 * which queues a write, sets the row's state to 1 and redraws it with a spinner.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySP3Setting extends AppCompatActivity{
    /**
     * ParsingAnswerServer reads up to index 30, so an answer packet needs at least 31 bytes.
     */
    private static final int LEN_WAIT_READ = 31;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes with every queued
     * write.
     */
    private static final int LEN_WAIT_WRITE = 1;
    public final String TAG = "ActivitySP3Setting";
    private LinearLayout LL_SP3Setting_List;
    /**
     * Set by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private Timer timer;
    private Handler handler_tim;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;
    /**
     * Reloaded on every RefreshStateParam call and passed to the per-row display methods,
     * including from callingBack.
     */
    Animation anim;
    AnimationDrawable mAnimation;
    Animation anim_small;
    private String mDeviceName;
    private String mDeviceAddress;

    private TextView mTextView;
    private BluetoothLeService mBluetoothLeService;
    /**
     * The service calls these after SetInterfaceCB in onServiceConnected: packets go to the
     * parser, a finish request unbinds and closes the screen, and icon states go to
     * IconConnectStateDisp.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] mess) {
            ParsingAnswerServer(mess);
        }
        @Override
        public void cb_Finish() {
            // Unbinding first runs CloseBLE on the service before the activity ends.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state) { IconConnectStateDisp(state); }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    // -------------------- Параметры ----------------------------------------------------------
    private BtnParamString btnParStrVolBass; // 22
    private BtnParamString btnParStrLoadBass; // 21
    private BtnParamString btnParStrGoFiltDoliv; //27
    private BtnParamString btnParStrGoDosingInfo; //11
    private BtnParamString btnParStrFirstStart; // 201
    private BtnParamString btnParStrBL_BR; // 23
    // ----------------------------------------------------------------------------------------------------------
    private boolean flDelayRefreshStatus;
    // ----------------------------------------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // These globals are read by shared code outside this class; the write length is passed
        // with every write this screen queues.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;

        // The no-argument Handler uses the looper of the thread that creates it, here the UI
        // thread, so TimerTick may touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick is immediate and then one follows every 100 ms until onStop cancels the
        // timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device is dereferenced directly, so it has to be set before this
        // screen opens, or this line throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress(); // MAC-адрес устройства, который используется для подключения
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName()); // имя устройства, которое используется для подключения
        GlobalParam.currDeviceAddress = mDeviceAddress;

        int param_id;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // The id given to each row is what BtnParamStringCallback switches on: 22, 21 and 23 carry
        // editable values, while 27, 11 and 201 only navigate or confirm.
        param_id = 22; btnParStrVolBass = new BtnParamString(this, param_id, "Объем бассейна:", 2);
        // LoadPool is passed to the row and also used by PoolLoad_disp to turn the stored index
        // into text.
        param_id = 21; btnParStrLoadBass = new BtnParamString(this, param_id, "Нагрузка:", 19, GlobalParam.LoadPool);
        param_id = 27; btnParStrGoFiltDoliv = new BtnParamString(this, param_id, "ФИЛЬТРАЦИЯ И ДОЛИВ", 0);
        param_id = 11; btnParStrGoDosingInfo = new BtnParamString(this, param_id, "СТАТИСТИКА ДОЗАЦИИ", 0);
        param_id = 201; btnParStrFirstStart = new BtnParamString(this, param_id, "ПЕРВЫЙ ЗАПУСК", 0);
        param_id = 23; btnParStrBL_BR = new BtnParamString(this, param_id, "Яркость дисплея:", 2);

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3Setting_List.addView(btnParStrVolBass);  // 22
        LL_SP3Setting_List.addView(btnParStrLoadBass); // 21
        LL_SP3Setting_List.addView(btnParStrGoFiltDoliv); // 27
        LL_SP3Setting_List.addView(btnParStrGoDosingInfo);
        LL_SP3Setting_List.addView(btnParStrFirstStart);
        LL_SP3Setting_List.addView(btnParStrBL_BR);
        // The list stays hidden until TimerTick finds a connected service.
        LL_SP3Setting_List.setVisibility(View.GONE);

        // Load is an index into LoadPool, so its limits come from the array length and not from
        // the packet, unlike volume and brightness.
        GlobalParam.param[21].SetValMin(0); GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        BtnParamStringCallback ParamStringCB;
        ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a static call, not on a particular row; row events
        // arrive with the row id.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Every parameter's state is set through GlobalParam before the first draw, so the rows
        // are drawn from those states.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Both this button and onBackPressed unbind and then open ActivitySP3ESC instead of the
        // default back behaviour; onStop then finishes this activity.
        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3Setting.this, ActivitySP3ESC.class);
                    startActivity(intent);
                }catch (Exception e) { }
            }
        });

    } // End onCreate

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3Setting.this, ActivitySP3ESC.class);
            startActivity(intent);
        }catch (Exception e) { }
    }

    /**
     * 0 starts the animated connect drawable, 1 shows connecting and 2 shows connected; any other
     * value leaves the icon unchanged. The cast works only if anim_connect is an animation
     * drawable.
     */
    private synchronized void IconConnectStateDisp(int m) {
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        if(m==0) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        }else if(m==1) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if(m==2) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * State 2 shows the value and state 1 hides it behind an endlessly repeating spinner.
     * clearAnimation in the other branches is what stops that spinner, because hiding the view
     * alone does not end the animation.
     */
    private void PoolValBass_disp(Animation anim) {
        if(GlobalParam.param[22].GetState() == 2){ // значение пришло
            btnParStrVolBass.getTVParamVal().setText(GlobalParam.param[22].GetValStr());
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[22].GetState() == 1){ // пришел ответ на посылку, ожидание применения на стенде
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else { // значение не опрошено
            btnParStrVolBass.getTVParamVal().setText("--.-");
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * The received value is an index, for example 1 shows LoadPool[1]; any index outside the array
     * shows "--.-".
     */
    private void PoolLoad_disp(Animation anim) {
        if(GlobalParam.param[21].GetState() == 2){ // значение пришло
            int load_idx = GlobalParam.param[21].GetVal();
            if(load_idx >= 0 && load_idx < GlobalParam.LoadPool.length) {
                btnParStrLoadBass.getTVParamVal().setText(GlobalParam.LoadPool[load_idx]);
            }else {
                btnParStrLoadBass.getTVParamVal().setText("--.-");
            }
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[21].GetState() == 1){ // пришел ответ на посылку, ожидание применения на стенде
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLoadBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else { // значение не опрошено
            btnParStrLoadBass.getTVParamVal().setText("--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same three states as the volume row, with "-" as the placeholder.
     */
    private void PoolBL_BR_disp(Animation anim) {
        if(GlobalParam.param[23].GetState() == 2){ // значение пришло
            btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr());
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[23].GetState() == 1){ // пришел ответ на посылку, ожидание применения на стенде
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBL_BR.getIVParamVal_wait().startAnimation(anim);
            btnParStrBL_BR.getTVParamVal().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else { // значение не опрошено
            btnParStrBL_BR.getTVParamVal().setText("-");
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * anim_small is loaded here too, but only anim is handed to the display methods.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        PoolValBass_disp(anim); // параметр 22
        PoolLoad_disp(anim); // параметр 21
        PoolBL_BR_disp(anim); // параметр 23
    }

    /**
     * Builds a 12-byte packet from the device code, two zero bytes, the first five password bytes,
     * then the address and value high byte first. For example, address 3110 gives 0x0C 0x26 and
     * value 300 gives 0x01 0x2C. Only the low 16 bits of each are sent, and a password shorter
     * than five bytes throws.
     */
    private void SendReqSaveParam(int addr_elem, int d) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) (addr_elem >> 8 & 0xFF), (byte) (addr_elem & 0xFF),  // Адрес, куда записывается значение
                (byte) (d >> 8 & 0xFF), (byte)(d & 0xFF) }; // d - значение на отправку (Hi, Lo)
        if(mBluetoothLeService != null){
            // 2 - соединение установлено
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // The flag is set even when nothing was queued. It makes the next parsed packet store
            // its values without marking them received or redrawing, so the row keeps its state-1
            // spinner for one more packet.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Runs on the UI thread through handler_tim; it only ever shows the list, never hides it
     * again.
     */
    void TimerTick (){
        if(mBluetoothLeService != null && mBluetoothLeService.isConnected()){
            LL_SP3Setting_List.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Offsets are fixed: bytes 8 to 10 hold the time, 21 to 26 hold the volume value, minimum and
     * maximum as byte pairs, and 27 to 30 hold single-byte load and brightness fields.
     */
    private void ParsingAnswerServer (byte[] rx_mess) { // пакет не вырезанный
        int n = rx_mess.length;
        byte[] param_mess_start = new byte[6];
        param_mess_start[0] = rx_mess[15];
        param_mess_start[1] = rx_mess[16];
        param_mess_start[2] = rx_mess[17];
        param_mess_start[3] = rx_mess[18];
        param_mess_start[4] = rx_mess[19];
        param_mess_start[5] = rx_mess[20];
        // ---------------------------------
        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // Byte 10 is shown first, so the clock reads in reverse byte order, 10:9:8.
        String bt_hab = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SP3Setting_Time.setText(bt_hab);

        GlobalParam.param[22].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22])); // Объем бассейна
        GlobalParam.param[22].SetValMin(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        GlobalParam.param[22].SetValMax(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        // Single-byte fields go through the same converter with a zero high byte, so they range
        // 0..255 if the converter treats the low byte as unsigned.
        GlobalParam.param[21].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[27])); // Размер нагрузки бассейна
        GlobalParam.param[23].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[28])); // Яркость дисплея
        GlobalParam.param[23].SetValMin(MyConvert.ConvByteToInt((byte)0,rx_mess[29]));
        GlobalParam.param[23].SetValMax(MyConvert.ConvByteToInt((byte)0,rx_mess[30]));

        // After a write, this packet stores values without changing states or redrawing, and the
        // flag is cleared so the following packet marks every state received and refreshes.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops the per-row timers; called from onStop.
     */
    private void btnFinish(){
        btnParStrVolBass.TimerCancel();
        btnParStrLoadBass.TimerCancel();
        btnParStrGoFiltDoliv.TimerCancel();
        btnParStrGoDosingInfo.TimerCancel();
        btnParStrBL_BR.TimerCancel();
    }

    // ------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }}
    // ------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binding is asynchronous, so on the first resume mBluetoothLeService is still null and
        // ResendResume is skipped.
        if(!mIsBounding) doBindService();
        // ********* RESEND **********
        if(mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Cleared so the next onResume binds again.
        mIsBounding = false;
        // ********* RESEND **********
        if(mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot be rescheduled, and finish() below ends the activity,
        // so this screen does not survive being stopped.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also reached after Back or navigation, where mIsBound is already false and the call does
        // nothing.
        doUnbindService();
    }
    // --------------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the service's local binder, so the service must run in this
            // process. The callback is set before OpenBLE so that events raised while opening
            // reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
     * mServiceConnection.
     */
    void doBindService() { bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        if (mIsBound) {
            // The BLE link is closed before unbinding, while the service reference is still valid.
            if(mBluetoothLeService != null)   // Detach our existing connection.
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Each editable id maps to a device address: 22 to 3110, 21 to 3250 and 23 to 200. The row is
     * set to state 1 and redrawn, so it spins until a later packet sets all states received.
     * RefreshStateParam already redraws that row, and the following call repeats it.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
        @Override
        public void callingBack(int id, int val) {
            if(id == 22){ // Объем бассейна
                SendReqSaveParam(3110, val);
                GlobalParam.param[22].SetState(1);
                RefreshStateParam();
                PoolValBass_disp(anim);
            }else if(id == 21){ // Нагрузка
                SendReqSaveParam(3250, val);
                GlobalParam.param[21].SetState(1);
                RefreshStateParam();
                PoolLoad_disp(anim);
            }else if(id == 23){ // Яркость дисплея
                SendReqSaveParam(200, val);
                GlobalParam.param[23].SetState(1);
                RefreshStateParam();
                PoolBL_BR_disp(anim);
            }
        }
        @Override
        public void callingBackString(int id, byte[] str) {  }
        @Override
        public void callingBackCommand(int id, int cmd) { }
        /**
         * 27 and 11 unbind and open their screens; 201 asks for confirmation in a dialog first.
         */
        @Override
        public void callingBackGoto(int id) {
            if(id == 27){
                doUnbindService();
                Intent intentFiltDoliv = new Intent(ActivitySP3Setting.this, ActivitySP3FiltDoliv.class);
                startActivity(intentFiltDoliv);
            }
            else if(id == 11) { // СТАТИСТИКА ДОЗАЦИИ
                doUnbindService();
                Intent intentStatLog = new Intent(ActivitySP3Setting.this, ActivitySP3StatLog.class);
                startActivity(intentStatLog);
            }
            else if(id == 201) { // ПЕРВЫЙ ЗАПУСК
                try {
                    final Dialog dialog = new Dialog(ActivitySP3Setting.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_first_start);
                    Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);
                    dialog.show();
                    button_confirm_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                                return;
                            } catch (Exception e) {}
                        }
                    });
                    button_confirm_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Confirming writes value 0 to address 181 through the same packet
                                // path as the value rows, then closes the dialog; the no and back
                                // buttons only close it.
                                SendReqSaveParam(181, 0); // ПЕРВЫЙ ЗАПУСК
                                dialog.cancel();
                                return;
                            } catch (Exception e) {}
                        }
                    });
                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                                return;
                            } catch (Exception e) {}

                        }
                    });
                } catch (Exception e) {}
            }
        }
    } // BtnParamStringCallback

} // END
