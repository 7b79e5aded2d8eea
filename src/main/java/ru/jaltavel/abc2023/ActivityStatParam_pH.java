/*
 * Shows a pH history log read over Bluetooth LE from the selected device. onCreate writes the read
 * length, write length and characteristic into GlobalParam, shows the device name and address, and
 * starts a 100 ms timer. onResume binds BluetoothLeService, and its connection callback registers
 * cbBLEServ and calls OpenBLE. Each packet the service delivers reaches ParsingAnswerServer, which
 * shows the device time and, on the first window-18 reply, builds one row per record from a
 * 30-slot ring read newest first. Both back paths unbind and start the screen named by the
 * lastActivity extra, and onStop finishes this one.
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

public class ActivityStatParam_pH extends AppCompatActivity {

    public  final String TAG = "ActivityStatParam_pH";

    /**
     * 175 equals the 25-byte header plus thirty 5-byte records, which is the most the ring indexed
     * by StatLogCalkPtr can address: slot 30 starts at offset 25 + 29*5 = 170 and ends at 175.
     */
    private static final int LEN_WAIT_READ = 175;
    private static final int LEN_WAIT_WRITE = 1;

    private LinearLayout LL_DozBoxSetting_List;
    private LinearLayout LL_DozBoxClearLog;

    /**
     * Record count taken from byte 23 of each reply; being static, it is shared by every instance
     * of this screen.
     */
    private static int log_amount_str;

    AnimationDrawable mAnimation;
    Animation anim, anim_small;
    private String mLastAct;
    private int check_pos;
    /**
     * Set after the first window-18 reply has filled the list, so later replies of that window
     * don't rebuild it; it is reset only in onCreate.
     */
    private boolean flHasGot;
    private Handler handler_tim;
    private Timer timer;
    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    /**
     * Rows currently shown in LL_DozBoxSetting_List. Being static, it outlives the activity, so
     * ParsingAnswerServer clears it before refilling and onDestroy clears it on exit.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<>();
    private boolean flDelayRefreshStatus;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Callbacks the service invokes once onServiceConnected registers them: packets go to
     * ParsingAnswerServer, state codes go to the icon, and a finish request unbinds before closing
     * the screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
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
     * Starts true and is cleared only by doUnbindService; it guards unbindService so the back
     * paths and onDestroy don't unbind twice.
     */
    boolean mIsBound = true;
    /**
     * True once the connection is delivered; onPause and onServiceDisconnected clear it, and
     * onResume then calls doBindService again.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callback is registered before OpenBLE, so replies on the opened link are already
            // routed to this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null)
            {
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
        setContentView(R.layout.activity_stat_log);

        Intent intent_this = getIntent();
        mLastAct = intent_this.getStringExtra("lastActivity");

        // These shared values are written here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_PARAM_PH;

        log_amount_str = 0;
        flHasGot = false;
        // Handler() with no looper binds to the creating thread, here the main thread, so
        // TimerTick runs where views may be touched.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first run has no delay; onStop cancels this Timer, and a cancelled Timer can't be
        // scheduled again.
        timer.schedule(new UpdateTimeTask(), 0, 100);      // 100 millisec: period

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

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered statically on BtnParamString, before ParsingAnswerServer creates any row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unbinding comes first. If mLastAct is null because the extra was absent,
                    // equalsIgnoreCase throws, the empty catch swallows it and no screen is
                    // started.
                    doUnbindService();
                    Intent intent;
                    if (mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
                        intent = new Intent(ActivityStatParam_pH.this, ActivityDozBoxStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
                        intent = new Intent(ActivityStatParam_pH.this, ActivityACCStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
                        intent = new Intent(ActivityStatParam_pH.this, ActivitySP5StatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
                        intent = new Intent(ActivityStatParam_pH.this, ActivitySP3StatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
                        intent = new Intent(ActivityStatParam_pH.this, ActivitySP10StatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
                        intent = new Intent(ActivityStatParam_pH.this, ActivityJuniorProStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                        intent = new Intent(ActivityStatParam_pH.this, ActivityJuniorStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                        intent = new Intent(ActivityStatParam_pH.this, ActivityDominatorStatLog.class);
                    } else {
                        // Any unrecognised name falls back to ActivityDozBoxStatLog.
                        intent = new Intent(ActivityStatParam_pH.this, ActivityDozBoxStatLog.class);
                    }
                    startActivity(intent);
                } catch (Exception e) { }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent;
            if (mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
                intent = new Intent(ActivityStatParam_pH.this, ActivityDozBoxStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
                intent = new Intent(ActivityStatParam_pH.this, ActivityACCStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
                intent = new Intent(ActivityStatParam_pH.this, ActivitySP5StatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
                intent = new Intent(ActivityStatParam_pH.this, ActivitySP3StatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
                intent = new Intent(ActivityStatParam_pH.this, ActivitySP10StatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
                intent = new Intent(ActivityStatParam_pH.this, ActivityJuniorProStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                intent = new Intent(ActivityStatParam_pH.this, ActivityJuniorStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                intent = new Intent(ActivityStatParam_pH.this, ActivityDominatorStatLog.class);
            } else {
                intent = new Intent(ActivityStatParam_pH.this, ActivityDozBoxStatLog.class);
            }
            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * Maps the codes from cb_IconState. Code 0 sets anim_connect and starts it, and the cast
     * throws unless that drawable is an AnimationDrawable. Codes 1 and 2 set static drawables, and
     * any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int m){
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (m == 0){
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (m == 1){
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (m == 2){
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    private void SendReqSaveParam(int addr_elem, int d){
        byte[] str_passw     = GlobalParam.ble_password.getBytes();
        byte[] data = new byte[2 + 6 + 4];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;
        data[3] = str_passw[0];
        data[4] = str_passw[1];
        data[5] = str_passw[2];
        data[6] = str_passw[3];
        data[7] = str_passw[4];
        data[8] = (byte) (((addr_elem >> 8) & 0xff));
        data[9] = (byte) (((addr_elem     ) & 0xff));
        data[10] = (byte) (((d >> 8) & 0xff));
        data[11] = (byte) (((d     ) & 0xff));
        if(mBluetoothLeService != null) {
            // 2: connected
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            (mBluetoothLeService).setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    void TimerTick(){
    }

    /**
     * Header fields read here: bytes 8 to 10 for the time, 22 the window number, 23 the record
     * count and 24 the newest-record pointer. Replies under 25 bytes are dropped because byte 24
     * is the last header byte read.
     */
    private void ParsingAnswerServer(final byte[] rx_mess) {
        int len_mess = rx_mess.length;
        if (len_mess < 25) {
            return;
        }

        byte vers2 = rx_mess[15];
        byte vers1 = rx_mess[16];
        byte vers0 = rx_mess[17];
        byte num_ver2 = rx_mess[18];
        byte num_ver1 = rx_mess[19];
        byte num_ver0 = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // The time bytes are shown in reverse order, byte 10 first and byte 8 last, joined by
        // colons.
        String disp_time = MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]);
        TV_DozBoxSetting_Time.setText(disp_time);

        int win_num = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
        log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
        int log_ptr = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);

        // Only window 18 builds rows; other replies just update the time and the delay-flag
        // handling below.
        if (win_num == 18) {
            if (!flHasGot){
                flHasGot = true;
                LL_DozBoxSetting_List.removeAllViews();
                btnParStrLog.clear();

                // Walks from newest to oldest. With log_ptr 3 and five records, slots 3, 2, 1, 30
                // and 29 give indexes 2, 1, 0, 29 and 28, at byte offsets 35, 30, 25, 170 and 165.
                for (int cnt_log = 0; cnt_log < log_amount_str; cnt_log++ ){
                    // StatLogCalkPtr returns a 1-based slot; subtracting 1 makes it a 0-based
                    // record index.
                    int fl_ptr = (StatLogCalkPtr(log_ptr, cnt_log) - 1);

                    // 5 bytes per record after a 25-byte header
                    int j = 0 + (fl_ptr * 5) + (25);
                    // Skips negative indexes and records that would run past the received bytes,
                    // so a short reply yields fewer rows rather than an exception.
                    if (fl_ptr < 0 || j + 5 > len_mess) {
                        continue;
                    }
                    int byte_high = rx_mess[j + 0];
                    int byte_low = rx_mess[j + 1];
                    // The first two record bytes go to ConvByteToInt as high and low; each of the
                    // next three goes in with a zero high byte.
                    int v1 = MyConvert.ConvByteToInt((byte) byte_high, (byte) byte_low);
                    int byte_dd = rx_mess[j + 2];
                    int v2 = MyConvert.ConvByteToInt((byte) 0, (byte) byte_dd);
                    int byte_mm = rx_mess[j + 3];
                    int v3 = MyConvert.ConvByteToInt((byte) 0, (byte) byte_mm);
                    int byte_yy = rx_mess[j + 4];
                    int v4 = MyConvert.ConvByteToInt((byte) 0, (byte) byte_yy);

                    String disp_param_string = "pH " + GlobalParam.StrFormat(v1, 5) + " - " + GlobalParam.StrFormat(v2, 8) + "." +
                            GlobalParam.StrFormat(v3, 8) + ".20" +
                            GlobalParam.StrFormat(v4, 8);

                    BtnParamString tmpBtnParam = new BtnParamString(this, 0, disp_param_string, 0);
                    btnParStrLog.add(tmpBtnParam);
                    LL_DozBoxSetting_List.addView(tmpBtnParam);
                }
            }
        }

        // The delay flag lives on the service and relies on mBluetoothLeService, assigned before
        // cbBLEServ is registered. When the flag is set, this reply skips the refresh and clears
        // it, so only the following reply calls SetParamStateAllYes and reloads the animations.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Steps back c slots from log_ptr in a 1..30 ring, adding 30 once when the result drops below
     * 1. For example, log_ptr 2 and c 3 give -1 + 30 = 29, while a c above log_ptr + 29 still
     * stays below 1.
     */
    int StatLogCalkPtr(int log_ptr,
                       int c) {
        int tmp_ptr = (log_ptr - c);
        if (tmp_ptr < 1)
            tmp_ptr += 30;
        return tmp_ptr;
    }

    private void btnFinish(){
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is false after every onPause, so each resume binds again; ResendResume runs
        // only while a service from an earlier bind is still held.
        if(!mIsBounding) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Cancelling stops the 100 ms ticks. Because finish() follows, hiding this screen ends it,
        // and the next visit runs onCreate with a new Timer.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound, so nothing happens here if a back path already unbound.
        doUnbindService();
        btnParStrLog.clear();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it isn't running; mBluetoothLeService stays null
     * until onServiceConnected arrives later.
     */
    void doBindService() {
        bindService(new Intent(ActivityStatParam_pH.this,
                        BluetoothLeService.class),
                mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // CloseBLE is called while mBluetoothLeService is still held, before unbinding; clearing
        // mIsBound makes later calls skip unbindService.
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts an empty message to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        public void callingBack(int command, int param){
        }
        public void callingBackGoto(int idParam){
        }
        public void callingBackCommand(int command, int param) {
        }
        public void callingBackString(int command, byte[] param){
        }
    }
}
