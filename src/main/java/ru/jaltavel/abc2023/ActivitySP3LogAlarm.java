/*
 * Shows a device's alarm log received over BLE and lets the user send a request to clear it.
 * onResume binds BluetoothLeService, and onServiceConnected registers cbBLEServ, so the service
 * passes received packets to ParsingAnswerServer, connection states to IconConnectStateDisp and
 * close requests to cb_Finish. ParsingAnswerServer reads a packet header; for window id 12 it
 * rebuilds the list from 6-byte records, walking backwards through a 30-slot ring. callingBackGoto
 * with id 12 sends the write through SendReqSaveParam and rearms the rebuild by resetting flHasGot
 * and log_amount_str_old. A 100 ms timer posts to a handler that calls TimerTick, which has an
 * empty body.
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySP3LogAlarm extends AppCompatActivity{

    public final String TAG = "ActivitySP3LogAlarm";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate, together with LEN_WAIT_WRITE, so the
     * globals hold this screen's values while it is open.
     */
    private final static int LEN_WAIT_READ = 205;
    private final static int LEN_WAIT_WRITE = 1;
    /**
     * Set once a packet has rebuilt the list; while it stays true, later packets leave the list
     * alone until callingBackGoto clears it.
     */
    private boolean flHasGot;
    /**
     * Entry count saved when a clear is requested; a packet rebuilds the list only if its count
     * differs from this. onCreate sets both counts to 0, so a first packet reporting 0 entries
     * builds nothing.
     */
    private static int log_amount_str_old;

    private Timer timer;
    private Handler handler_tim;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean flDelayRefreshStatus;

    /**
     * Row views of the current list; emptied before each rebuild and in onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<>();

    AnimationDrawable mAnimation;

    Animation anim;
    Animation anim_small;

    // -----------------------------------------------------------------------------------
    private static int log_amount_str;
    /**
     * Indexed by a record's type byte; ParsingAnswerServer maps any type at or past the array
     * length to index 0.
     */
    public static final String[] LogAlarmStr = {
            "НОРМА pH",
            "Недост.доз. pH",
            "Фильтрация с/х",
            "Фильтрация перегруз.",
            "Внешняя блокировка",
            "POWER ON",
            "Долив",
            "Нет потока",
            "Загрязн. эл. Cu",
            "Загрязн. эл. Ag",
            "Авария датч. pH",
    };

    private TextView mTextView;
    private BtnParamString btnParStrLogAlarmClear;

    private LinearLayout LL_SP3Setting_List;
    private LinearLayout LL_SP3ClearLog;

    // ------------------------------------------------------------------------------
    // ----- Функция CallBack для получения данных от сервера
    // ----- Функция вызывается из Сервиса, как обарботчик соедениения
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }
        @Override
        public void cb_Finish() {
            // Unbinds before finishing, so the service connection is released by the time the
            // activity ends.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int conn_state) {
            IconConnectStateDisp(conn_state);
        }
        @Override
        public void cb_IsConn() {
            // Reset to false in onPause.
            fl_is_connected = true;
        }
    };

    // -----------------------------------------------------------------------------------------
    private BluetoothLeService mBluetoothLeService;
    /**
     * mIsBound lets doUnbindService act once per bind; mIsBounding is true from onServiceConnected
     * until onPause or a disconnect, and onResume binds only while it is false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    // -----------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sp3_log_alarm);

        // Publishes this screen's wait lengths and characteristic UUID to globals before the
        // service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;

        log_amount_str = 0;
        log_amount_str_old = 0;
        flHasGot = false;

        // ---------------------------------------------------------------------------------------
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First run at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // -----------------------------------------------------------------------------------------
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // -----------------------------------------------------------------------------------------
        btnParStrLogAlarmClear = new BtnParamString(this, 12, "ОЧИСТИТЬ СПИСОК", 0);

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3ClearLog = findViewById(R.id.LL_SP3ClearLog);
        LL_SP3ClearLog.addView(btnParStrLogAlarmClear);
        // Hidden until a packet reports a non-zero entry count.
        LL_SP3ClearLog.setVisibility(LinearLayout.GONE);

        // ---------------------------------------------------------------------------------------
        BtnParamStringCallback  ParamStringCB = new BtnParamStringCallback();
        // Registers the callback through a static method on BtnParamString.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        // -----------------------------------------------------------------
        RefreshStateParam();

        // -----------------------------------------------------------------
        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        // Unbinds, then opens ActivitySP3Service; any exception on the way is caught and ignored.
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3LogAlarm.this, ActivitySP3Service.class);
                    startActivity(intent);
                } catch (Exception ignored) {}
            }
        });

    }

    /**
     * Does not call super, so pressing back does not finish the activity here; onStop calls finish
     * once the new screen covers it.
     */
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3LogAlarm.this, ActivitySP3Service.class);
            startActivity(intent);
        } catch (Exception ignored) {}
    }
    // ----------------------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int conn_state){
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        // 0 starts the animated connecting drawable, 1 and 2 set still images, and any other value
        // leaves the icon unchanged.
        if(conn_state == 0){
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable)IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        }else if(conn_state == 1){
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if(conn_state == 2){
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    // --------------------------------------------------------------------------------------------
    private void RefreshStateParam() {
        anim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    /**
     * Builds a 12-byte packet: device code, two zero bytes, the first five password bytes, then
     * address and value as big-endian 16-bit pairs. For addr_elem 9 and value 0, bytes 8 to 11 are
     * 00 09 00 00. A password shorter than five bytes throws ArrayIndexOutOfBoundsException.
     */
    private void SendReqSaveParam(int addr_elem, int value){
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte psw0 = str_passw[0];
        byte psw1 = str_passw[1];
        byte psw2 = str_passw[2];
        byte psw3 = str_passw[3];
        byte psw4 = str_passw[4];

        byte[] bToSend = new byte[12];
        bToSend[0] = GlobalParam.BLE_CODE_DEV_CURR;
        bToSend[1] = 0x00;
        bToSend[2] = 0x00;
        bToSend[3] = psw0;
        bToSend[4] = psw1;
        bToSend[5] = psw2;
        bToSend[6] = psw3;
        bToSend[7] = psw4;
        bToSend[8] = (byte)((addr_elem >> 8) & 0xFF);
        bToSend[9] = (byte)(addr_elem & 0xFF);
        bToSend[10] = (byte)((value >> 8) & 0xFF);
        bToSend[11] = (byte)(value & 0xFF);

        // The packet is queued only while connected, but the delay flag is set whenever the
        // service exists, so the next parsed packet skips the refresh at the end of
        // ParsingAnswerServer.
        if(mBluetoothLeService != null){
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(bToSend, bToSend.length, 5,
                        40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    // -------------------------------------------------------------------------------------------
    void TimerTick(){
    }

    // ------------------------------------------------------------------------------
    private void ParsingAnswerServer(final byte[] rx_mess){

        // Null packets are ignored, and packets under 25 bytes are dropped because the header
        // reads up to byte 24.
        if(rx_mess == null) return;
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(mess_len < 25) return;

        byte num_str = rx_mess[15];
        byte rxFFFF0 = rx_mess[16];
        byte rxFFFF1 = rx_mess[17];

        byte rxNumber0 = rx_mess[18];
        byte rxNumber1 = rx_mess[19];
        byte rxNumber2 = rx_mess[20];

        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // Clock shown as bytes 10, 9 and 8 joined by colons.
        TV_SP3Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Byte 22 is the window id, byte 23 the entry count and byte 24 the ring pointer used as
        // the newest entry.
        int win_id = MyConvert.ConvByteToInt((byte)0, rx_mess[22]);
        log_amount_str = MyConvert.ConvByteToInt((byte)0, rx_mess[23]);
        int log_ptr = MyConvert.ConvByteToInt((byte)0, rx_mess[24]);

        Log.v(TAG, String.format("log_amount_str = %d", log_amount_str) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.v(TAG, String.format("(int)rx_mess[22] = %d", win_id) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.v(TAG, String.format("log_ptr = %d", log_ptr) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if(win_id == 12){
            // Rebuilds at most once per clear cycle, and only when the count differs from the one
            // saved at clear time.
            if(!flHasGot && (log_amount_str != log_amount_str_old)) {
                flHasGot = true;
                LL_SP3Setting_List.removeAllViews();
                btnParStrLog.clear();

                if(log_amount_str != 0) {
                    LL_SP3ClearLog.setVisibility(LinearLayout.VISIBLE);
                }

                // i = 0 is the entry at log_ptr; each later i steps one slot back through the
                // ring.
                for (int i = 0; i < log_amount_str; i++) {
                    int ptr = AlarmLogCalkPtr(log_ptr, i);
                    // Каждая запись журнала занимает 6 байт начиная с байта 25
                    int idx = 25 + (ptr - 1) * 6;
                    Log.v(TAG, String.format("i = %d; ptr = %d", i, idx) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    // Skips records that start before the header end or run past the packet. idx
                    // drops below 25 when the count exceeds what one wrap covers, e.g. log_ptr 0
                    // and i 40 give ptr -10.
                    if (idx < 25 || idx + 6 > mess_len) continue;

                    int AL_type = MyConvert.ConvByteToInt((byte)0, rx_mess[idx + 0]);
                    int AL_h = MyConvert.ConvByteToInt((byte)0, rx_mess[idx + 1]);
                    int AL_min = MyConvert.ConvByteToInt((byte)0, rx_mess[idx + 2]);
                    int AL_date = MyConvert.ConvByteToInt((byte)0, rx_mess[idx + 3]);
                    int AL_mes = MyConvert.ConvByteToInt((byte)0, rx_mess[idx + 4]);
                    int AL_year = MyConvert.ConvByteToInt((byte)0, rx_mess[idx + 5]);

                    // -- Alarms ---
                    if (AL_type >= LogAlarmStr.length) AL_type = 0;

                    // Row text is the label, then hour:minute, then day.month and "20" followed by
                    // the year byte.
                    String str = LogAlarmStr[AL_type] + "-" + GlobalParam.StrFormat(AL_h, 8) + ":" +
                            GlobalParam.StrFormat(AL_min, 8) + " " + GlobalParam.StrFormat(AL_date, 8) +
                            "." + GlobalParam.StrFormat(AL_mes, 8) + ".20" + GlobalParam.StrFormat(AL_year, 8);

                    BtnParamString tmpBtnParam = new BtnParamString(this, 0, str, 0);
                    btnParStrLog.add(tmpBtnParam);
                    LL_SP3Setting_List.addView(tmpBtnParam);
                }
            }
        }

        // Reached from the service callback, after onServiceConnected has set the service. Unless
        // a write set the delay flag, all parameters are marked received and the animations
        // reload; otherwise the flag is cleared, so exactly one packet after a write skips this
        // step.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()){
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Кольцевой журнал на 30 записей, указатель начинается с 1
    int AlarmLogCalkPtr(int log_ptr, int i){
        int tmp_ptr = (log_ptr - i);

        if(tmp_ptr < 1)
            tmp_ptr += 30;

        return tmp_ptr;
    }

    private void btnFinish(){
        // Stops the clear row's own timer.
        btnParStrLogAlarmClear.TimerCancel();
    }

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no connection is active; ResendResume reaches the service only if it is
        // still set from an earlier bind.
        if(!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null){
            mBluetoothLeService.ResendResume();
        }
    }
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }
    }
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends it: the timer is cancelled and cannot be rescheduled, and
        // finish() closes the activity, so a new onCreate creates a fresh timer.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        // The list is static, so it is emptied here to drop the row views of this activity.
        btnParStrLog.clear();

    }

    // ----------------------------------------------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback is registered before OpenBLE, so packets from the opened link reach
            // this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null){
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    // ----------------------------------------------------------------------------------------------------------------
    void doBindService() {
        // Sets mIsBound right away, before onServiceConnected arrives, so doUnbindService can
        // unbind even a connection still pending.
        ActivitySP3LogAlarm.this.bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    // ----------------------------------------------------------------------------------------------------------------
    void doUnbindService() {
        // Closes BLE before unbinding; mIsBound keeps the back button, cb_Finish and onDestroy
        // from unbinding twice.
        if(mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Only posts a message; the work runs in the handler's thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    // ---------------------------------------------------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int win_id, int val) {
         }

        @Override
        public void callingBackString(int win_id, byte[] val) {}

        @Override
        public void callingBackCommand(int win_id, int btn_id){

        }

        @Override
        public void callingBackGoto(int win_id){
            // Id 12 sends address 9 with value 0, saves the current count, hides the clear row and
            // clears flHasGot, so a later packet with a different count rebuilds the list.
            if(win_id == 12){
                SendReqSaveParam(9, 0);
                log_amount_str_old = log_amount_str;
                LL_SP3ClearLog.setVisibility(LinearLayout.GONE);
                flHasGot = false;
            }
        }
    }

}
