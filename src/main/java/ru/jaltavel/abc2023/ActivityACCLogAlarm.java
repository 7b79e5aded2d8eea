/*
 * Shows a pool device's alarm log received over Bluetooth LE and lets the user ask the device to
 * clear it. onCreate sets the global read and write wait lengths and characteristic, fills the
 * header, adds a hidden clear button and starts a 100 ms timer. onResume binds BluetoothLeService,
 * whose callbacks pass each received packet to ParsingAnswerServer and update the connection icon.
 * The parser rebuilds the list once per change in the reported record count, guarded by flHasGot
 * and log_amount_str_old, which the clear button's callback resets after queuing the clear write.
 * Leaving by either back path unbinds the service and opens ActivityACCService.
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

public class ActivityACCLogAlarm extends AppCompatActivity {

    /**
     * 205 equals a 25-byte header plus 30 records of 6 bytes, so the last record read in
     * ParsingAnswerServer ends at index 25 + 29*6 + 5 = 204.
     */
    private static final int    LEN_WAIT_READ = 205;
    private static final int    LEN_WAIT_WRITE = 1;

    /**
     * Rows currently shown in the log list; emptied before each rebuild and in onDestroy.
     */
    public  static ArrayList<BtnParamString> btnParStrLog = new ArrayList<>();

    /**
     * Indexed by the first byte of each log record; ParsingAnswerServer maps codes past the end of
     * this array to index 0.
     */
    public final static String[] LogAlarmStr = {
            "НОРМА pH", "Недост.доз. pH", "НОРМА Cl", "Недост.доз. Cl", "НОРМА Cl", "Недост.доз. Cl",
                "Фильтрация1 с/х", "Фильтрация1 перегруз.", "Внешняя блокировка", "Фильтрация2 с/х", "Фильтрация2 перегруз.",
                "POWER ON", "Долив", "Нет потока", "Промывка",
                "Авария датч. pH", "Авария датч. Cl", "Авария датч. Rx"
    };

    public final String TAG = "ActivityACCLogAlarm";

    private TextView mTextView;

    /**
     * log_amount_str_old holds the count that was current when the clear button was pressed; the
     * list is rebuilt only when a later packet reports a different count.
     */
    private static int log_amount_str;
    private static int log_amount_str_old;
    private int check_pos;
    private LinearLayout LL_ACCSetting_List;
    private LinearLayout LL_ACCClearLog;
    private BtnParamString btnParStrLogAlarmClear;

    private Timer timer;

    Animation anim;
    Animation anim_small;

    private String mDeviceName;
    private String mDeviceAddress;

    private boolean fl_is_connected = false;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Set after one rebuild so that later packets do not redraw the list until the clear callback
     * resets it.
     */
    private boolean flHasGot;
    private Handler handler_tim;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    AnimationDrawable mAnimation;

    /**
     * Callbacks that BluetoothLeService invokes once SetInterfaceCB has registered this object in
     * onServiceConnected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
            new BluetoothLeService.InterfaceBLEServ() {
                @Override
                public void cb_SendToParse(byte[] rx_mess) {
                    ParsingAnswerServer(rx_mess);
                }

                @Override
                public void cb_Finish() {
                    // Unbinds first so the BLE link is closed before the activity ends.
                    doUnbindService();
                    finish();
                }

                @Override
                public void cb_IconState(int m) {
                    IconConnectStateDisp(m);
                }

                // fl_is_connected is set here and cleared in onPause.
                @Override
                public void cb_IsConn(){ fl_is_connected = true; }

            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_log_alarm);

        // These globals are read elsewhere as the expected answer and write lengths and the
        // characteristic for this screen.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;

        log_amount_str = 0;
        log_amount_str_old = 0;
        flHasGot = false;

        // Created on the UI thread, so the handler posts to that thread's looper and TimerTick
        // runs there even though the Timer fires on its own thread.
        handler_tim = new Handler(){
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Fires immediately and then every 100 ms until onStop cancels it.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

        // Id 12 is the value callingBackGoto switches on to send the clear request.
        btnParStrLogAlarmClear = new BtnParamString(this, 12, "ОЧИСТИТЬ СПИСОК",
                0);

        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
        LL_ACCClearLog = findViewById(R.id.LL_ACCClearLog);
        LL_ACCClearLog.addView(btnParStrLogAlarmClear);

        // Kept hidden until a packet reports at least one record.
        LL_ACCClearLog.setVisibility(View.GONE);

        // Routes button presses to BtnParamStringCallback, where only callingBackGoto acts.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from unbinding or starting the activity are ignored, so the new
                // screen may not open.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityACCLogAlarm.this, ActivityACCService.class);
                    ActivityACCLogAlarm.this.startActivity(intent);
                } catch (Exception e) {}
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished here; onStop finishes it once the
        // new activity covers it.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityACCLogAlarm.this, ActivityACCService.class);
            ActivityACCLogAlarm.this.startActivity(intent);
        } catch (Exception e) {}
    }

    // Прорисовка в зависимости от состояния связи
    private synchronized void IconConnectStateDisp(int m)
    {
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        // 0 shows the animated background, 1 connecting and 2 connected; any other value leaves
        // the icon as it was.
        if (m == 0) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else  if (m == 1){
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (m == 2){
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }

    /**
     * Only reloads the rotate animations; called at start and after each answer that is not
     * delayed by a pending write.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    // =========================================================================
    private void SendReqSaveParam(int addr_elem, int d)
    {
        // The password must have at least five bytes, since indexes 0 to 4 are copied without a
        // length check.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] data = new byte[12];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;
        data[3] = str_passw[0];
        data[4] = str_passw[1];
        data[5] = str_passw[2];
        data[6] = str_passw[3];
        data[7] = str_passw[4];
        // Address and value go big-endian; the clear request (9, 0) gives bytes 8 to 11 as 0x00,
        // 0x09, 0x00, 0x00.
        data[8] = (byte)((addr_elem >> 8) & 0xFF);
        data[9] = (byte)(addr_elem & 0xFF);
        data[10] = (byte)((d >> 8) & 0xFF);
        data[11] = (byte)(d & 0xFF);

        // The write is queued only when connected, yet the delay flag is set whenever the service
        // exists, so the next answer skips one refresh.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    // =========================================================================

    private boolean flDelayRefreshStatus;

    private void SetDispParam()
    {
    }

    void TimerTick()
    {
    }

    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Null packets are dropped; packets shorter than the 25-byte header are logged and then
        // dropped.
        if (rx_mess == null) return;
        int mess_len = rx_mess.length;
        String str_mess = String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, str_mess);
        if (mess_len < 25) return;

        int u1 = rx_mess[15];
        int u2 = rx_mess[16];
        int u3 = rx_mess[17];
        int u4 = rx_mess[18];
        int pred_u1 = rx_mess[19];
        int pred_u2 = rx_mess[20];

        // Bytes 10, 9 and 8 are shown in that order as hours, minutes and seconds.
        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        int win_id = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
        // Количество записей лога
        log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
        // Указатель на элемент лога
        int         log_ptr = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);
        str_mess = String.format("log_amount_str = %d", log_amount_str) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, str_mess);
        str_mess = String.format("(int)rx_mess[22] = %d", win_id) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, str_mess);
        str_mess = String.format("log_ptr = %d", log_ptr) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, str_mess);
        // Rebuilds only for window 12, once, and only if the count differs from the one saved when
        // clear was pressed.
        if ( (win_id == 12) && (!flHasGot) && (log_amount_str != log_amount_str_old)) {
            flHasGot = true;
            LL_ACCSetting_List.removeAllViews();
            btnParStrLog.clear();
            if (log_amount_str != 0) LL_ACCClearLog.setVisibility(View.VISIBLE);
            for(int i = 0; i < log_amount_str; i++){
                // Records are read newest first from a 30-slot ring; with log_ptr 3, i = 0 gives
                // slot 3 at offset 37, and i = 3 wraps to slot 30 at offset 199.
                int ptr = ((ActivityACCLogAlarm.this.AlarmLogCalkPtr(log_ptr, i) - 1) * 6) + 25;
                str_mess = String.format("i = %d; ptr = %d", i, ptr) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
                Log.v(TAG, str_mess);
                // Skips slots that fall below the header or whose six bytes would run past the
                // packet end, so a short packet shows fewer rows.
                if (ptr < 25 || ptr + 5 >= mess_len) continue;
                int err_num = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr]);
                int err_hour = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 1]);
                int err_min = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 2]);
                int err_date = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 3]);
                int err_month = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 4]);
                int err_year = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 5]);
                // Unknown codes fall back to the first label rather than indexing out of bounds.
                if (err_num >= LogAlarmStr.length) err_num = 0;
                // Builds "label-HH:MM DD.MM.20YY", the device sending only two digits of the year.
                String err_str = LogAlarmStr[err_num] + "-" +
                        GlobalParam.StrFormat(err_hour,8) + ":" +
                        GlobalParam.StrFormat(err_min,8) + " " +
                        GlobalParam.StrFormat(err_date,8) + "." +
                        GlobalParam.StrFormat(err_month,8) + ".20" +
                        GlobalParam.StrFormat(err_year,8);
                BtnParamString tmpBtnParam = new BtnParamString(this, 0, err_str, 0);
                btnParStrLog.add(tmpBtnParam);
                LL_ACCSetting_List.addView(tmpBtnParam);
            }
        }

        // After a write the service flag is set, so this answer only clears it; the next one marks
        // all parameters received and refreshes.
        if (! mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Steps back c slots from log_ptr in a ring numbered 1 to 30; log_ptr 2, c = 4 gives -2 + 30 =
     * 28. Only one wrap is added, so c above log_ptr + 29 returns a value below 1, which the
     * caller's offset check skips.
     */
    int AlarmLogCalkPtr(int log_ptr, int c)
    {
        int tmp_ptr = log_ptr - c;
        if (tmp_ptr < 1) tmp_ptr += 30;
        return tmp_ptr;
    }

    /**
     * Stops the clear button's own timer along with the activity's timer in onStop.
     */
    private void btnFinish()
    {
        btnParStrLogAlarmClear.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String str;
        str = "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG,str);
        // mIsBounding is reset in onPause, so each resume binds again.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        String str;
        str = "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, str);
        fl_is_connected = false;
        // Lets the next onResume bind again.
        mIsBounding = false;
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Both timers stop and the activity finishes, so it does not survive going to the
        // background.
        timer.cancel();
        btnFinish();

        String str;
        str = "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG,str);

        ActivityACCLogAlarm.this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here covers exits that did not pass through a back path; mIsBound keeps it
        // from running twice.
        doUnbindService();
        // btnParStrLog is static, so it is emptied here rather than left to the next instance.
        btnParStrLog.clear();
    }

    /*********************  Работа с сервисом BLE ***********************/
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The callback is registered before OpenBLE so that no answer arrives without a
            // receiver.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) rawBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName classname) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    /**
     * mIsBound gates doUnbindService; mIsBounding records a live connection and is set only in
     * onServiceConnected.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        String s;
        s = "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG,s);
    }

    void doUnbindService() {
        // CloseBLE runs before unbinding while the service reference is still valid.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            String s;
            s = "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
            Log.v(TAG,s);
        }
    }

    // Таймер обновления времени
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread and only posts an empty message, leaving the work to
         * handler_tim on the UI thread.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{

        @Override
        public void callingBack(int id, int parNum)
        {
        }

        @Override
        public void callingBackCommand(int id, int command)
        {

        }

        /**
         * Clearing does not empty the list at once: it saves the current count, hides the button
         * and resets flHasGot, so the list is redrawn when the device reports a different count.
         */
        @Override
        public void callingBackGoto(int id) {
            switch (id){
                case 12:
                    SendReqSaveParam(9, 0);
                    log_amount_str_old = log_amount_str;
                    LL_ACCClearLog.setVisibility(View.GONE);
                    flHasGot = false;
                    break;
            }
        }

        @Override
        public void callingBackString(int id, byte[] sMess)
        {

        }
    }
}
