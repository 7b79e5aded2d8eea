/*
 * An Android screen for one selected BLE device that shows the device's name and address, two
 * buttons leading to the input and output assignment screens, and a clock readout taken from
 * device replies. onCreate writes this screen's read and write lengths and characteristic into
 * shared GlobalParam fields. It also starts a 100 ms timer, whose ticks reach the main thread
 * through a Handler, and adds the button list hidden. onResume binds BluetoothLeService. The
 * service then calls back through cbBLEServ with replies, connection state and close requests, and
 * the timer reveals the list once the service reports a connection. Every exit path unbinds before
 * starting the next activity, and onStop cancels the timer and finishes.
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

public class ActivityDozBoxSetPerifery extends AppCompatActivity {

    public final String TAG = "ActivityDozBoxSetPerifery";

    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    private TextView mTextView;
    private BtnParamString btnParStrSetPefiferyIn;
    private BtnParamString btnParStrSetPefiferyOut;
    private boolean flDelayRefreshStatus;

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;

    private int check_pos;

    /**
     * Expected reply length in bytes for reads, copied into GlobalParam.LEN_WAIT_READ_CURR in
     * onCreate; ParsingAnswerServer reads indexes up to 20, which a 22-byte reply covers.
     */
    private static final int LEN_WAIT_READ = 22;
    /**
     * Expected reply length for writes, reaching the resend queue through
     * GlobalParam.LEN_WAIT_WRITE_CURR in SendReqSaveParam.
     */
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Set by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private LinearLayout LL_DozBoxSetting_List;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    /**
     * Created in onCreate, so its messages are handled on the main thread, where TimerTick may
     * touch views; the Timer thread itself only posts empty messages.
     */
    private Handler handler_tim;
    /**
     * Cancelled in onStop; a cancelled Timer cannot be scheduled again, and the activity finishes
     * right after.
     */
    private Timer timer;

// --------------------------------------------------------------------------------------------------------------
//                            ИНТЕРФЕЙС ОБРАТНОГО ВЫЗОВА
// --------------------------------------------------------------------------------------------------------------
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Each reply the service delivers goes straight to the parser on whatever thread the
        // service calls from.
        public void cb_SendToParse(byte[] data){
            ParsingAnswerServer(data);
        }
        // Unbinding comes before finish so the service connection is released while the activity
        // is still alive.
        public void cb_Finish(){
            doUnbindService();
            finish();
        }
        // Values 0, 1 and 2 pick the animated, connecting and connected icons; other values leave
        // the icon as it is.
        public void cb_IconState(int state){
            IconConnectStateDisp(state);
        }
        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

// --------------------------------------------------------------------------------------------------------------
//                            ИНТЕРФЕЙС ОБРАТНОГО ВЫЗОВА КОНЕЦ
// --------------------------------------------------------------------------------------------------------------

    boolean mIsBound = true;
    /**
     * True only from onServiceConnected until onServiceDisconnected or onPause, so each onResume
     * after a pause binds again.
     */
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These shared globals are read by code outside this class and must be set before onResume
        // binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY;

        // A Handler made without a Looper uses the current thread's looper, here the main thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires at once, then every 100 ms.
        timer.schedule(new UpdateTimeTask(), 0, 100);  //Тики каждые 0.1 секунды


        // GlobalParam.BLE_Sel_Device must already be set when this activity starts, or these calls
        // throw.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = GlobalParam.BLE_Sel_Device.getName();

        // The shown name is replaced by whatever ActivityMainWin returns for this address.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, mDeviceName);
        GlobalParam.currDeviceAddress = mDeviceAddress;

//************************************************************************************************
//                        СТАТУС СТРОКА
//************************************************************************************************

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Ids 30 and 31 are the values callingBackGoto checks to open the input or output screen.
        btnParStrSetPefiferyIn = new BtnParamString(this, 30, "НАЗНАЧЕНИЕ ВХОДОВ",0);
        btnParStrSetPefiferyOut = new BtnParamString(this, 31, "НАЗНАЧЕНИЕ ВЫХОДОВ",0);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrSetPefiferyIn);
        LL_DozBoxSetting_List.addView(btnParStrSetPefiferyOut);
        // Kept hidden until TimerTick sees a live connection.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Настроечные объекты
        // указатель на коллбак
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // задать для всех BtnParamString
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // настройка кнопок .........................................................................
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // повесить кнопку выхода ...................................................................
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any exception from unbinding or starting the next activity is caught and
                // dropped.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxSetPerifery.this, ActivityDozBoxService.class);
                    startActivity(intent);
                }catch (Exception e){
                }
            }
        });
}

    @Override
    public void onBackPressed(){
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivityDozBoxService.class);
            startActivity(intent);
        }catch (Exception e){
        }
    }


    /**
     * State 0 loads the frame animation into the background and starts it; the cast relies on
     * anim_connect being an animation list.
     */
    private synchronized void IconConnectStateDisp(int state){
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1)IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        else if(state == 2)IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }


    // ........................................................................
    // загрузить анимации вращения
    private void RefreshStateParam(){
        // Only reloads the two rotation animations; it is called at start and after replies that
        // are not skipped.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int value){
        // The first five bytes of the password are copied into the frame, so a password shorter
        // than five bytes throws here.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        // Frame layout: device code, two zero bytes, five password bytes, 16-bit element address,
        // 16-bit value, both big-endian. For example, address 0x0123 and value 300 (0x012C) give
        // bytes 8 to 11 as 0x01, 0x23, 0x01, 0x2C; only the low 16 bits of each are kept.
        byte[] data = new byte[12];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;
        data[3] = str_passw[0];
        data[4] = str_passw[1];
        data[5] = str_passw[2];
        data[6] = str_passw[3];
        data[7] = str_passw[4];

        data[8] = (byte)((addr_elem >> 8) & 0xFF);
        data[9] = (byte)(addr_elem & 0xFF);

        data[10] = (byte)((value >> 8) & 0xFF);
        data[11] = (byte)(value & 0xFF);

        if(mBluetoothLeService != null) {
            // The write is queued only while the link is connected, with the write reply length
            // taken from GlobalParam.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // The delay flag is set even when nothing was queued, so the next reply skips the
            // refresh in ParsingAnswerServer.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    void TimerTick(){
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()){LL_DozBoxSetting_List.setVisibility(View.VISIBLE);}
        }
    }


// получение ответа от устройства
private void ParsingAnswerServer(byte[] rx_mess) {


    // Indexes 8 to 20 are read below, so a reply shorter than 21 bytes throws.
    int mess_len = rx_mess.length;
    Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    byte temp_buf[] = new byte[6];

    temp_buf[0] = rx_mess[15];
    temp_buf[1] = rx_mess[16];
    temp_buf[2] = rx_mess[17];
    temp_buf[3] = rx_mess[18];
    temp_buf[4] = rx_mess[19];
    temp_buf[5] = rx_mess[20];

    TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
    // Bytes 10, 9 and 8 are shown as hours, minutes and seconds, each converted by MyConvert.
    TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

    // The flag works once: the first reply after a write clears it instead of refreshing, and
    // later replies mark all parameters and reload the animations. This call assumes the service
    // is still bound.
    if(!mBluetoothLeService.isFlDelayRefreshStatus()){
        GlobalParam.SetParamStateAllYes();
        RefreshStateParam();
    } else {mBluetoothLeService.setFlDelayRefreshStatus(false);}

}

    /**
     * Stops the timers inside both buttons; called from onStop.
     */
    private void btnFinish(){

        btnParStrSetPefiferyIn.TimerCancel();
        btnParStrSetPefiferyOut.TimerCancel();


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection is active, so repeated resumes do not stack bindings while
        // connected.
        if(!mIsBounding){doBindService();}
        // On the first resume the service is still null here, so only later resumes call
        // ResendResume.
        if(mBluetoothLeService != null)mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared so the connection has to be reported again after the screen returns.
        fl_is_connected = false;
        mIsBounding = false;

        if(mBluetoothLeService != null)mBluetoothLeService.ResendPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Finishing on stop means this screen is not kept in the back stack once another activity
        // covers it.
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // doUnbindService checks mIsBound, so it does nothing if an exit path already unbound.
        doUnbindService();

    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to LocalBinder, so this works only for the in-process service.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callback is set before OpenBLE so replies and state changes from opening reach
            // this screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null){mBluetoothLeService.OpenBLE();}
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    void doBindService() {
        // mIsBound is set when the bind is requested, not when the connection arrives.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    void doUnbindService() {
        if (mIsBound) {
            // The BLE link is closed before unbinding, while the service reference is still valid.
            if(mBluetoothLeService != null)mBluetoothLeService.CloseBLE();

            unbindService(mServiceConnection);

            mIsBound = false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer thread and only posts a message, leaving view work to TimerTick on the
     * main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


    // ----------------------------------------------------------------------
    // Коллбак для кнопок назначения входов и выходов
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        //------------------------------------
        public void callingBack(int id, int val) {

        }
        /**
         * Each branch unbinds before starting the target screen, and this screen finishes in
         * onStop.
         */
        public void callingBackGoto(int id) {
            if(id == 30) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxSetPerifery.this, ActivityDozBoxSetPeriferyIn.class);
                startActivity(intent);
            }
            else if(id == 31){
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxSetPerifery.this, ActivityDozBoxSetPeriferyOut.class);
                startActivity(intent);
            }
        }
        public void callingBackString(int id, byte[] str) {
        }
        //------------------------------------
        public void callingBackCommand(int id, int cmd){

        }
        //------------------------------------
    }
    // Коллбак для кнопок назначения входов и выходов КОНЕЦ
    // ----------------------------------------------------------------------

}
