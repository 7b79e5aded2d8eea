/*
 * Shows the two output assignments of the selected Bluetooth LE device (parameters 135 and 136)
 * and lets the user change each one to an entry of AssignOutStr. onCreate publishes this screen's
 * wait lengths and characteristic in GlobalParam, builds two BtnParamString rows and starts a 100
 * ms timer whose ticks reach TimerTick through a Handler. onResume binds BluetoothLeService, and
 * on connection registers cbBLEServ, so each incoming packet goes to ParsingAnswerServer, which
 * stores both values in GlobalParam.param and redraws. Edits return through
 * BtnParamStringCallback, which queues a write packet with SendReqSaveParam and marks the
 * parameter as waiting until a later packet refreshes it.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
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

public class ActivityACCSetPeriferyOut extends AppCompatActivity{
    public final String TAG = "ActivityACCSetPeriferyOut";

    /**
     * Copied into GlobalParam in onCreate as the current read and write wait lengths handed to the
     * service's resend queue (LEN_WAIT_WRITE_CURR is passed in SendReqSaveParam).
     */
    private static final int LEN_WAIT_READ = 25;
    private static final int LEN_WAIT_WRITE = 1;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;
    private Handler handler_tim;
    private Timer timer;
    private String mDeviceName;
    private String mDeviceAddress;
    private LinearLayout LL_ACCSetting_List;

    private BluetoothLeService mBluetoothLeService;
    /**
     * Set true by doBindService and cleared by doUnbindService, so unbindService and CloseBLE run
     * once per bind.
     */
    boolean mIsBound = true;
    private TextView mTextView;
    /**
     * True only between onServiceConnected and onPause or a service disconnect; onResume binds
     * again only while it is false.
     */
    boolean mIsBounding = false;

    AnimationDrawable mAnimation;

    Animation anim;
    Animation anim_small;

    private BtnParamString btnParStrAggignOut1;
    private BtnParamString btnParStrAggignOut2;
    private boolean flDelayRefreshStatus;

    /**
     * A parameter's value is used directly as the index into this array, so device value 0 shows
     * the first label and 7 shows the last.
     */
    public static final String[] AssignOutStr = {"НЕ ИСПОЛЬЗУЕТСЯ","АВАРИЯ","ЗАПУСК ПРОМЫВКИ",
            "ДОЗ. НАСОС pH", "ДОЗ. НАСОС Cl","ДОЗ. НАСОС o2","ДОЗ. НАСОС Floc","ДОЗ. НАСОС Alg",
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);

        // These are shared statics, so they hold this screen's values only until another screen
        // sets its own.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

        // The no-argument Handler attaches to the thread running onCreate, the UI thread, so
        // TimerTick may touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set by the calling screen; its address is
        // also stored as the current device address.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

        // The numbers 135 and 136 are both the GlobalParam.param index and the id that
        // BtnParamStringCallback.callingBack receives for each row.
        btnParStrAggignOut1 = new BtnParamString(this,135,"Выход 1:",19, AssignOutStr );
        btnParStrAggignOut2 = new BtnParamString(this,136,"Выход 2:",19, AssignOutStr );

        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
        LL_ACCSetting_List.addView(btnParStrAggignOut1);
        LL_ACCSetting_List.addView(btnParStrAggignOut2);
        // Kept hidden until TimerTick sees the service connected.
        LL_ACCSetting_List.setVisibility(View.GONE);

        GlobalParam.param[135].SetValMin(  0);
        GlobalParam.param[135].SetValMax(  AssignOutStr.length);
        GlobalParam.param[136].SetValMin(  0);
        GlobalParam.param[136].SetValMax(  AssignOutStr.length);

        // One callback object serves both rows and tells them apart by id.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Resets the state of every parameter before the first draw, so the rows show the look
        // that state gives until a packet arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinding closes the BLE link before returning to ActivityACCSetPerifery; any
                // exception is swallowed, so if unbinding throws, the navigation is skipped too.
                try{
                    doUnbindService();
                    Intent intent = new Intent(ActivityACCSetPeriferyOut.this, ActivityACCSetPerifery.class);
                    startActivity(intent);
                }catch (Exception e){}
            }
        });
    }

    public void onBackPressed() {
        try{
            doUnbindService();
            Intent intent = new Intent(this, ActivityACCSetPerifery.class);
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * 0 starts the animated not-connected icon, 1 shows connecting, 2 shows connected; any other
     * value leaves the icon as it was.
     */
    private synchronized void IconConnectStateDisp(int is_conn_state){
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        if( is_conn_state == 0 ){                  // связи с базой нет
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if( is_conn_state == 1 ){           // соединяемся с базой
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if( is_conn_state == 2 ){           // связь с базой есть
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * State 2 shows the label for the stored value, state 1 hides the text and spins the wait icon
     * without end, and any other state shows "---" and stops the spin.
     */
    private void AssignOut1_disp(Animation anim){
        if( GlobalParam.param[135].GetState() == 2 ){     // получено актуальное значение
            btnParStrAggignOut1.getTVParamVal().setText(AssignOutStr[GlobalParam.param[135].GetVal()]);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }else if ( GlobalParam.param[135].GetState() == 1 ){   // ожидание
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{   // нет данных
            btnParStrAggignOut1.getTVParamVal().setText("---");
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as AssignOut1_disp, applied to parameter 136 and the second row.
     */
    private void AssignOut2_disp(Animation anim){
        if( GlobalParam.param[136].GetState() == 2 ){     // получено актуальное значение
            btnParStrAggignOut2.getTVParamVal().setText(AssignOutStr[GlobalParam.param[136].GetVal()]);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        }else if ( GlobalParam.param[136].GetState() == 1 ){   // ожидание
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{   // нет данных
            btnParStrAggignOut2.getTVParamVal().setText("---");
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam(){
        // Reloaded on every call, and both rows are given the same anim instance.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignOut1_disp(anim);
        AssignOut2_disp(anim);
    }

    /**
     * Builds a 12-byte write request: [0] device code, [1..2] zero, [3..7] the first five bytes of
     * ble_password, [8..9] the address high byte first, [10..11] the value high byte first. For
     * address 320 and value 3 that gives 0x01 0x40 0x00 0x03. The password must encode to at least
     * five bytes, or indexing it throws.
     */
    private void SendReqSaveParam(int addr_elem, int value){
        byte data[] = new byte[12];
        byte password[] = new byte[5];

        password = GlobalParam.ble_password.getBytes();
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;
        data[3] = password[0];
        data[4] = password[1];
        data[5] = password[2];
        data[6] = password[3];
        data[7] = password[4];
        data[8] = (byte) ((addr_elem >> 8) & 0xFF);
        data[9] = (byte) (addr_elem & 0xFF);
        data[10] = (byte) ((value >> 8) & 0xFF);
        data[11] = (byte) (value & 0xFF);

        // The packet is queued only while the link reports STATE_CONNECTED, but the delay flag is
        // set whenever the service exists, so the next parsed packet skips the refresh either way.
        if( mBluetoothLeService != null) {
            if( mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED ) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    /**
     * Only shows the list and never hides it again, so a later loss of connection leaves it
     * visible.
     */
    void TimerTick(){    // вызывается по таймеру
        // проверка соединения bluetooth
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_ACCSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expects at least 24 bytes: bytes 10, 9 and 8 are shown as a colon-separated time, and bytes
     * 22 and 23 carry outputs 1 and 2.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte age_hour = rx_mess[15];
        byte age_minute = rx_mess[16];
        byte age_second = rx_mess[17];
        byte age_day = rx_mess[18];
        byte age_month = rx_mess[19];
        byte age_year = rx_mess[20];

        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // параметры
        GlobalParam.param[135].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));  // выход 1
        GlobalParam.param[136].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));  // выход 2

        // After a write the delay flag is set, so the first packet that follows keeps the edited
        // row waiting and only clears the flag; the packet after that marks every parameter as
        // current and redraws with the device's value.
        if( !mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops the timers inside both rows; onStop calls it.
     */
    private void btnFinish(){
        btnParStrAggignOut1.TimerCancel();
        btnParStrAggignOut2.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Skips binding while already connected; the queue is resumed only if the service object
        // is still held from an earlier bind.
        if( !mIsBounding)
            doBindService();
        if( mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Clearing this lets the next onResume bind again.
        mIsBounding = false;
        if( mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again, and finish() ends the screen, so it is
        // never shown again without a new onCreate.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    void doBindService() {
        // mIsBound turns true right away, before the connection callback, so doUnbindService may
        // unbind a connection that has not yet reported in.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    void doUnbindService() {
        if (mIsBound) {
            // Closes the BLE link before detaching, while the service reference is still held.
            if( mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only for the in-process binder that BluetoothLeService returns.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Registers the callbacks before OpenBLE, so the first packets and state changes
            // already reach this screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes SendReqSaveParam, TimerTick, onResume and onPause skip
            // their service calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // The service can close this screen: it unbinds, closing BLE, and then finishes the
            // activity.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    // этот класс предназначен для того, чтобы запустить таймер
    // по которому будет происходить обновления информации на экране
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the timer thread and only posts an empty message; the work is done by
            // handler_tim on the UI thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
        @Override
        public void callingBackString(int id, byte[] value) {
        }

        @Override
        public void callingBack(int id, int value) {
            // Row 135 writes to device address 320 and row 136 to 321; the state is then set to 1
            // so the row spins until a packet marks it current again.
            if( id == 135 ){
                SendReqSaveParam(320, value);
                GlobalParam.param[135].SetState(1);
                RefreshStateParam();
                AssignOut1_disp(anim);
            }else if( id == 136 ){
                SendReqSaveParam(321, value);
                GlobalParam.param[136].SetState(1);
                RefreshStateParam();
                AssignOut2_disp(anim);
            }
        }

        @Override
        public void callingBackGoto(int id) {
        }

        @Override
        public void callingBackCommand(int id, int val) {
        }
    }
}
