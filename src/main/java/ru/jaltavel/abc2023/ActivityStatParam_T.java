/*
 * Shows a device's stored log over Bluetooth LE: onCreate copies this screen's wait lengths and
 * characteristic into GlobalParam, and onResume binds BluetoothLeService, whose callbacks feed raw
 * answers to ParsingAnswerServer and connection states to the status icon. The first answer whose
 * window id is 21 is unpacked from a 30-slot ring buffer into one BtnParamString row per entry in
 * LL_DozBoxSetting_List. A Timer posts to a main-thread Handler every 100 ms, and the back button
 * or back key releases the service and opens the activity named by the "lastActivity" extra.
 * onStop cancels the timer and finishes, so each visit builds a fresh instance.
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

//========================================================================================
public class ActivityStatParam_T extends AppCompatActivity {
    public final String TAG = "ActivityStatParam_T";
    
    /**
     * Set by the first accepted answer with window id 21 so the list is built only once per
     * instance, even though the device keeps sending answers.
     */
    private boolean flHasGot;
    private TextView mTextView;

    private String mLastAct;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Copied into GlobalParam in onCreate; the write length is read back from there when
     * SendReqSaveParam queues a packet.
     */
    private static final int LEN_WAIT_READ = 175;
    private static final int LEN_WAIT_WRITE = 1;
    private int check_pos;
    /**
     * Set true by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private boolean flDelayRefreshStatus;

    private Handler                 handler_tim;
    private Timer                   timer;

    private LinearLayout LL_DozBoxSetting_List, LL_DozBoxClearLog;
    /**
     * Entry count taken from byte 23 of the latest answer; it is static, so every instance of this
     * activity shares it.
     */
    private static int log_amount_str;
    /**
     * Public static list of the rows currently in LL_DozBoxSetting_List; it is cleared before each
     * rebuild and in onDestroy so rows from a finished screen are not kept.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<>();

    //-------- Сервис работы с Bluetooth -----------------------
    private BluetoothLeService mBluetoothLeService;
    // ----------------------------------
    //-----------------------------------------------------------------------------------------
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        // Every raw answer the service receives goes straight to ParsingAnswerServer.
        @Override
        public void cb_SendToParse(byte[] data) {ParsingAnswerServer(data);}

        // Releases the binding, which also calls CloseBLE, before the activity finishes.
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        // The service reports 0, 1 or 2, which IconConnectStateDisp maps to a drawable.
        @Override
        public void cb_IconState(int connect_stat) {IconConnectStateDisp(connect_stat);}

        @Override
        public void cb_IsConn() {fl_is_connected = true;
        }
    };
    //-------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_log);

        Intent intent = getIntent();
        mLastAct = intent.getStringExtra("lastActivity");
        // These globals are set before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_PARAM_T;
        log_amount_str = 0;
        flHasGot = false;
        // A Handler built with no looper attaches to the current (main) thread, so TimerTick runs
        // on the UI thread, not on the Timer thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100); // старт сразу; период выполнения = 100 мсек

        // GlobalParam.BLE_Sel_Device must already hold the chosen device; the stored address also
        // becomes the current device address.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);
        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxClearLog = findViewById(R.id.LL_DozBoxClearLog);
        LL_DozBoxClearLog.setVisibility(View.GONE);

        // The registered callback's methods are all empty, so clicks on the log rows cause no
        // action on this screen.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // RefreshStateParam here only loads the two rotation animations.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // Unbinds first, then picks the screen to return to from mLastAct, falling back to
        // ActivityDozBoxStatLog for unknown names. A missing extra makes the first comparison
        // throw, and the empty catch swallows it, so no screen starts even though the binding is
        // already released.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    doUnbindService();
                    if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivityDozBoxStatLog.class);
                    }
                    else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivityACCStatLog.class);
                    }
                    else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivitySP5StatLog.class);
                    }
                    else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivitySP3StatLog.class);
                    }
                    else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivitySP10StatLog.class);
                    }
                    else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivityJuniorProStatLog.class);
                    }
                    else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivityJuniorStatLog.class);
                    }
                    else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivityDominatorStatLog.class);
                    }
                    else if(mLastAct.equalsIgnoreCase("ActivitySPBLStatLog")) {
                        intent = new Intent(ActivityStatParam_T.this, ActivitySPBLStatLog.class);
                    }
                    else {
                        intent = new Intent(ActivityStatParam_T.this, ActivityDozBoxStatLog.class);
                    }
                    startActivity(intent);
                }
                catch (Exception ex) {
                }
            }
        });
    }
    //-----------------------------------------------------------
    //  Назад
    //-----------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Uses the same mapping as the back button but does not call super, so the key does not
        // finish the activity; onStop finishes it once the started screen covers it.
        Intent intent_l;
        try {
            doUnbindService();
            if (mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivityDozBoxStatLog.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivityACCStatLog.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivitySP5StatLog.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivitySP3StatLog.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivitySP10StatLog.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivityJuniorProStatLog.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivityJuniorStatLog.class);
            }
            else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivityDominatorStatLog.class);
            }
            else if(mLastAct.equalsIgnoreCase("ActivitySPBLStatLog")) {
                intent_l = new Intent(ActivityStatParam_T.this, ActivitySPBLStatLog.class);
            }
            else {
                intent_l = new Intent(ActivityStatParam_T.this, ActivityDozBoxStatLog.class);
            }
            startActivity(intent_l);
        } catch (Exception unused) {}
    }

    /**
     * Satisfies BtnParamString's callback interface; every method is empty.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int number, int mode_f ) {
        }

        @Override
        public void callingBackGoto(int win) {
        }

        @Override
        public void callingBackCommand(int set_command,int value_f) {
        }

        @Override
        public void callingBackString(int set_command, byte[] value_str) {

        }
    }

    //-----------------------------------------------------------
    // РЕЖИМ ПОДКЛЮЧЕНИЯ ЗНАЧОК
    //------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int iconState) {

        // State 0 shows the anim_connect drawable and starts it as an AnimationDrawable, 1 shows
        // connecting, 2 shows is_connect, and any other value leaves the icon unchanged.
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(iconState == 0){IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }else if(iconState == 1){IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);}
        else if(iconState == 2){IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    /**
     * Holds the running connect animation from state 0.
     */
    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;
    //------------------------------------------------------------------------------------
    // Функция перезагрузка параметра
    //------------------------------------------------------------------------------------
    private void RefreshStateParam() {
        // Loads the animations into fields; nothing in this activity applies them.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }
    //------------------------------------------------------------------------------------
    // Функция отсылка сохраняет значение параметра
    //------------------------------------------------------------------------------------

    private void SendReqSaveParam(int index, int val_int) {
        // Builds a 12-byte write packet: device code, two zero bytes, the first five password
        // bytes, then index and value as big-endian 16-bit pairs. For example, index 300 becomes
        // 0x01, 0x2C. Only the low 16 bits of each number are kept, and a password shorter than
        // five bytes throws ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, (byte) 0,
                (byte) 0, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) ((index>>8)&0xFF), (byte) ((index)&0xFF),
                (byte) ((val_int>>8)&0xFF), (byte) ((val_int)&0xFF)};
        // The packet is queued only while the link is connected, but the delay flag is set
        // whenever the service exists.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Tells ParsingAnswerServer to skip its next refresh and clear the flag instead.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //=================================================================================
    // Функция Установка параметров
    //==================================================================================
    private void SetDispParam() {

    }
    //==================================================================================
    //  Отработка таймера
    //==================================================================================
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's own thread and only posts an empty message, leaving the work to the
         * main-thread handler.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    void TimerTick() {
    }
    /**
     * Answer layout: bytes 10, 9 and 8 form the time shown as 10:9:8, byte 22 is the window id, 23
     * the entry count, 24 the newest ring slot, and 5-byte entries start at byte 25. Answers
     * shorter than 25 bytes are ignored.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (mess_len < 25) {
            return;
        }
        byte id_user = rx_mess[15];
        byte id_dev_rx = rx_mess[16];
        byte serial1_rx = rx_mess[17];
        byte serial2_rx = rx_mess[18];
        byte serial3_rx = rx_mess[19];
        byte serial4_rx = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        int win_id = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
        log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
        int log_ptr = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);
        if (win_id == 21) {
            if (!flHasGot) {
                flHasGot = true;
                LL_DozBoxSetting_List.removeAllViews();
                btnParStrLog.clear();
                for (int i = 0; i < log_amount_str; i++) {
                    int ptr = StatLogCalkPtr(log_ptr, i);
                    // Slot p starts at 25 + (p - 1) * 5. For example, log_ptr 3 with i = 0 gives
                    // slot 3 and index 35, while i = 3 wraps to slot 30 and index 170. That needs
                    // 175 bytes, the same as LEN_WAIT_READ. Entries whose five bytes do not all
                    // lie inside the answer are skipped.
                    int index = 25 + ((ptr - 1) * 5);
                    if (index < 25 || index + 4 >= mess_len) {
                        continue;
                    }
                    // Each entry is a two-byte value, then day, month and two-digit year bytes;
                    // the text prefixes the year with "20".
                    int val = MyConvert.ConvByteToInt(rx_mess[index + 0], rx_mess[index + 1]);
                    int date = MyConvert.ConvByteToInt((byte) 0, rx_mess[index + 2]);
                    int month = MyConvert.ConvByteToInt((byte) 0, rx_mess[index + 3]);
                    int year = MyConvert.ConvByteToInt((byte) 0, rx_mess[index + 4]);
                    String str = GlobalParam.StrFormat(val, 1) + "tC - " + GlobalParam.StrFormat(date, 8) + "." + GlobalParam.StrFormat(month, 8) + ".20" + GlobalParam.StrFormat(year, 8);
                    BtnParamString tmpBtnParam = new BtnParamString(ActivityStatParam_T.this, 0, str, 0);
                    btnParStrLog.add(tmpBtnParam);
                    LL_DozBoxSetting_List.addView(tmpBtnParam);
                }
            }
        }

        // Unless a save request just set the delay flag, all parameter states are marked and the
        // animations reloaded; otherwise the flag is consumed, so exactly one answer after a save
        // skips this step.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    // Кольцевой буфер журнала на 30 записей (позиции 1..30)
    int StatLogCalkPtr(int curr_ptr, int ind) {
        // Walks back from the newest slot and wraps into 1..30. For example, curr 3 and ind 5 give
        // -2, then 28. The result stays in range only while curr is 1..30 and ind is 0..29.
        int tmp_ptr = curr_ptr - ind;
        if (tmp_ptr < 1) tmp_ptr = tmp_ptr + 30;
        return tmp_ptr;
    }

    //---------------------------------------------------------------------------------
//---------------------------------------------------------------------------------
    private void btnFinish() {

    }
    //------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binding is asynchronous, so on the first resume the service is still null and
        // ResendResume is not called.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }
    //------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding makes the next onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }

    }
    //------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled, so the activity is finished here rather than
        // resumed later.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    //------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {super.onDestroy();
        // doUnbindService does nothing if the back button, back key or cb_Finish already unbound.
        doUnbindService();
        btnParStrLog.clear();
    }
    //-----------------------------------------------------------------------------------------
    // Привязка к сервису работы с Bluetooth
    //-----------------------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Callbacks are registered before OpenBLE so that answers and icon states produced by
            // opening reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService !=null){mBluetoothLeService.OpenBLE();}
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Drops the service reference so later calls guarded by null checks skip it.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    //------------------------------------------------------------------------------
    void doBindService()
    {
        // bindService returns before onServiceConnected runs, so mIsBound is true while
        // mBluetoothLeService may still be null.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //------------------------------------------------------------------------------
    void doUnbindService()
    {
        // The mIsBound guard keeps unbindService from being called twice, which would throw
        // IllegalArgumentException for a connection no longer registered; CloseBLE runs before the
        // binding is dropped.
        if (mIsBound)
        {
            if(mBluetoothLeService !=null){mBluetoothLeService.CloseBLE();}
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
