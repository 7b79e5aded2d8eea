/*
 * Shows two output-assignment settings read from a BLE-connected device and lets the user change
 * them. onCreate fills the shared read/write settings in GlobalParam, builds two BtnParamString
 * rows bound to parameter slots 135 and 136, and starts a 100 ms timer whose ticks reveal the list
 * once the service reports a connection. onResume binds BluetoothLeService, and each received
 * packet then reaches ParsingAnswerServer through cbBLEServ, which stores bytes 22 and 23 into the
 * two slots and redraws them. A choice made in a row comes back through BtnParamStringCallback,
 * which queues a write to device address 320 or 321 and marks the slot pending (state 1) until a
 * later packet triggers SetParamStateAllYes and a redraw.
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

public class ActivitySP10SetPeriferyOut extends AppCompatActivity {
    public final String TAG = "ActivitySP10SetPeriferyOut";
    /**
     * Copied to GlobalParam.LEN_WAIT_READ_CURR in onCreate; ParsingAnswerServer reads indices up
     * to 23, which a 24-byte answer just covers.
     */
    private static final int LEN_WAIT_READ = 24;
    private static final int LEN_WAIT_WRITE = 1;

    private Handler handler_tim;
    private Timer timer;
    private boolean fl_is_connected = false;

    private LinearLayout LL_SP10Setting_List;        // Экран настроек пула (общий список)

    private BtnParamString btnParStrAggignOut1, btnParStrAggignOut2;
    /**
     * A slot's value indexes this array for display, so value 2 shows the third entry; its length
     * (5) is also the maximum set for both slots.
     */
    public final static String[] AssignOutStr = {"НЕ ИСПОЛЬЗУЕТСЯ", "АВАРИЯ", "ДОЛИВ", "ДОЗ. НАСОС pH", "ЗАПУСК ПРОМЫВКИ"};

    AnimationDrawable mAnimation;
    Animation anim, anim_small;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean flDelayRefreshStatus;

    private TextView mTextView;

    /**
     * Registered with the service in onServiceConnected; routes packets to the parser, finish
     * requests to unbind-and-finish, and connection codes to the status icon.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int is_connect) {
            IconConnectStateDisp(is_connect);
        }

        @Override
        public void cb_IsConn() { fl_is_connected = true;}
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        /* Определение устройства и инициализация параметров GlobalParam */
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

        // Built in onCreate on the main thread, so TimerTick runs on the UI thread where views may
        // be changed, while the Timer itself ticks on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        /* Таймер периодически (каждые 100 мс) отправляет сообщение в handler_tim */
        timer = new Timer();
        // First tick at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new ActivitySP10SetPeriferyOut.UpdateTimeTask(), 0, 100);
        /* Определение имени и адреса устройства */
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        /* Вывод имени и адреса устройства в шапку */
        final TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        final TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        /* Параметры 'Выход 1' и 'Выход 2' */
        btnParStrAggignOut1 = new BtnParamString(this, 135, "Выход 1:", 19, AssignOutStr);
        btnParStrAggignOut2 = new BtnParamString(this, 136, "Выход 2:", 19, AssignOutStr);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrAggignOut1);
        LL_SP10Setting_List.addView(btnParStrAggignOut2);

        // Kept hidden until TimerTick finds a connected service.
        LL_SP10Setting_List.setVisibility(View.GONE);

        /* Установки минимальных и максимальных значений параметров */
        GlobalParam.param[135].SetValMin(0);
        GlobalParam.param[135].SetValMax(AssignOutStr.length);
        GlobalParam.param[136].SetValMin(0);
        GlobalParam.param[136].SetValMax(AssignOutStr.length);

        // One callback serves both rows; callingBack tells them apart by id.
        BtnParamString.BtnParamStringCBInit(new ActivitySP10SetPeriferyOut.BtnParamStringCallback());
        /* Установка признака все параметры приняты */
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        /* Переход на экран ActivitySP10SetPerifery */
        final ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unbinds before starting the parent screen; onStop then finishes this activity.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10SetPeriferyOut.this, ActivitySP10SetPerifery.class);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back opens ActivitySP10SetPerifery explicitly instead of just
        // popping this screen.
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySP10SetPerifery.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Code 0 starts the animated connect drawable, 1 shows connecting, 2 shows connected; any
     * other value leaves the icon as it was.
     */
    private synchronized void IconConnectStateDisp(int is_connect) {
        final ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        if (is_connect == 0) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (is_connect == 1) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (is_connect == 2) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }


    private void AssignOut1_disp(Animation anim){
        if(GlobalParam.param[135].GetState() == 2){
            btnParStrAggignOut1.getTVParamVal().setText(AssignOutStr[GlobalParam.param[135].GetVal()]);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[135].GetState() == 1){
            // Repeats without end so the spinner keeps turning until a later draw with state 2 or
            // another state clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrAggignOut1.getTVParamVal().setText("---");
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same three-way display as AssignOut1_disp, for slot 136 and the second row.
     */
    private void AssignOut2_disp(Animation anim){
        if(GlobalParam.param[136].GetState() == 2){
            btnParStrAggignOut2.getTVParamVal().setText(AssignOutStr[GlobalParam.param[136].GetVal()]);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[136].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrAggignOut2.getTVParamVal().setText("---");
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        }

    }

    /* Обновление состояния параметров */
    private void RefreshStateParam(){
        // Animations are reloaded on every refresh, and both rows are given the same Animation
        // object.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        AssignOut1_disp(anim);
        AssignOut2_disp(anim);
    }

    /* Запрос записи параметров */
    private void SendReqSaveParam(int addr_elem, int value) {
        // Builds a 12-byte packet: device code, two zero bytes, the first five password bytes, the
        // address big-endian and the value big-endian. For address 320 and value 3 the tail is
        // 0x01, 0x40, 0x00, 0x03. The password must have at least five bytes in the platform's
        // default charset.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte b0 = str_passw[0];
        byte b1 = str_passw[1];
        byte b2 = str_passw[2];
        byte b3 = str_passw[3];
        byte b4 = str_passw[4];
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, b0, b1, b2, b3, b4, (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff), (byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};
        if (mBluetoothLeService != null) {
            // The request is queued only while the link is connected; otherwise nothing is sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20
                        , 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);

            }
            // Set even when nothing was sent, so the next parsed packet skips one refresh.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Only shows the list; nothing here hides it again if the connection drops.
     */
    void TimerTick() {
        if ((mBluetoothLeService != null) && mBluetoothLeService.isConnected()) {
            LL_SP10Setting_List.setVisibility(View.VISIBLE);
        }
    }

    private void ParsingAnswerServer(byte[] rx_mess) {
        byte stat0;
        byte stat1, stat2, stat3, stat4, stat5;

        // Expects at least 24 bytes, since indices 8 to 23 are read below.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        stat0 = rx_mess[15];
        stat1 = rx_mess[16];
        stat2 = rx_mess[17];
        stat4 = rx_mess[18];
        stat5 = rx_mess[19];
        stat3 = rx_mess[20];

        final TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // Bytes 10, 9 and 8 are shown in that order as three colon-separated fields.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":"
                + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        /* Вывод 1 и вывод 2 */
        GlobalParam.param[135].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[136].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));
        // After a write, the first packet only clears the flag and leaves states untouched, so the
        // pending spinner stays; the packet after that sets all states through SetParamStateAllYes
        // and redraws.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops both rows' timers; called from onStop.
     */
    private void btnFinish() {
        btnParStrAggignOut1.TimerCancel();
        btnParStrAggignOut2.TimerCancel();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding turns true only in onServiceConnected and is reset in onPause, so each
        // resume binds again.
        if (mIsBounding == false) {
            doBindService();
        }

        if (mBluetoothLeService != null) {
            // Skipped on the first resume, since the service reference arrives later in
            // onServiceConnected.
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
        // A cancelled Timer cannot be rescheduled, which matches the activity being finished right
        // after.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound inside, so a second call after Back has already unbound does
        // nothing.
        doUnbindService();
    }

    /**
     * mIsBound gates doUnbindService; mIsBounding tracks whether onServiceConnected has run since
     * the last pause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running yet.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // The BLE link is closed before the binding is released.
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is a LocalBinder of the in-process service; callbacks are registered
            // before OpenBLE so that early packets and state changes have a receiver.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes TimerTick and SendReqSaveParam skip the service until
            // it binds again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Runs on the Timer thread and only posts an empty message to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Only callingBack is used; the other callbacks do nothing on this screen.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackGoto(int id) {

        }

        @Override
        public void callingBackCommand(int id, int val) {

        }

        @Override
        public void callingBackString(int id, byte[] byteArray) {

        }

        @Override
        public void callingBack(int id, int result) {
            // Slot 135 is written to device address 320 and slot 136 to 321; the state is set to 1
            // after sending so the redraw shows the spinner.
            if (id == 135){
                SendReqSaveParam(320, result);
                GlobalParam.param[135].SetState(1);
                RefreshStateParam();
                AssignOut1_disp(anim);
            }
            else if (id == 136){
                SendReqSaveParam(321, result);
                GlobalParam.param[136].SetState(1);
                RefreshStateParam();
                AssignOut2_disp(anim);
            }
        }
    }
}
