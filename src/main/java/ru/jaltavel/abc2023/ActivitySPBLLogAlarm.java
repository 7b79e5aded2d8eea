/*
 * Shows a device's alarm log received over Bluetooth LE and lets the user clear it. The activity
 * binds BluetoothLeService, and each response the service hands to cb_SendToParse goes through
 * ParsingAnswerServer. That method shows the device clock and, for window id 12, rebuilds the list
 * from six-byte records kept in a 30-slot circular buffer. The clear button sends a write request
 * and keeps the current record count, so the list is not redrawn until the device reports a
 * different count. A 100 ms timer posts to a handler that calls TimerTick on the UI thread.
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

public class ActivitySPBLLogAlarm extends AppCompatActivity {

    /**
     * A full response is 209 bytes: 29 header bytes plus 30 six-byte records (29 + 30 * 6 = 209).
     */
    private static final int LEN_WAIT_READ = 209;
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Static, so the count survives across instances. log_amount_str is the count from the latest
     * response; log_amount_str_old is the count when the list was last cleared, and it suppresses
     * a rebuild while the two are equal.
     */
    private static int log_amount_str;
    private static int log_amount_str_old;
    public final String TAG = ActivitySPBLLogAlarm.class.getSimpleName();

    private Handler handler_tim;
    private Timer timer;

    private String mDeviceAddress;
    private String mDeviceName;

    private LinearLayout LL_SPBLSetting_List ;
    private LinearLayout LL_SPBLClearLog;

    private BtnParamString btnParStrLogAlarmClear;
    /**
     * Static list of the log entry buttons. It is emptied on each rebuild and in onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog=new ArrayList<BtnParamString>();

    /**
     * Set once the list has been built from a response. No further rebuild happens until the clear
     * button resets it.
     */
    private boolean flHasGot;
    private boolean flDelayRefreshStatus;

    private int check_pos;
    private TextView mTextView ;

    private boolean fl_is_connected=false;
    /**
     * Indexed by the first byte of each log record. Out-of-range codes fall back to index 0.
     */
    public static final String LogAlarmStr[] = new String[] {"Фильтрация1 с/х",
            "Фильтрация1 перегруз.", "Внешняя блокировка", "Фильтрация2 с/х",
            "Фильтрация2 перегруз.", "POWER ON", "Долив", "Нет потока", "Промывка",};

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_log_alarm);

        // Stores in GlobalParam the expected read length, write length and characteristic for this
        // screen before any service binding happens in onResume.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;

        // Задачи синхронизации навесим на таймер 100 мс
        log_amount_str = 0;
        log_amount_str_old = 0;

        flHasGot = false;

        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg) { TimerTick(); }
        };
        timer = new Timer();
        // Ticks start at once and repeat every 100 ms. The TimerTask runs off the UI thread, so
        // each tick goes through handler_tim to reach TimerTick on the thread that created the
        // handler.
        timer.schedule(new UpdateTimeTask(), 0L, 100L);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName    = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;


        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);


        // Id 12 is the value callingBackGoto checks to recognise this clear button.
        btnParStrLogAlarmClear = new BtnParamString(this, 12, "ОЧИСТИТЬ СПИСОК", 0);


        LL_SPBLSetting_List =  findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLClearLog = findViewById(R.id.LL_SPBLClearLog);
        LL_SPBLClearLog.addView(btnParStrLogAlarmClear);
        // Hidden until a response reports at least one record.
        LL_SPBLClearLog.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Кнопка возврата в предыдущее активити
        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    // Unbinds before leaving so the BLE link is closed by doUnbindService. Any
                    // exception is swallowed, so navigation simply does not happen on failure.
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLLogAlarm.this, ActivitySPBLService.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                }
            }
        });
    }
    @Override
    public void onBackPressed()
        {
        try
        {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySPBLService.class);
            startActivity(intent);
        }
        catch (Exception e) {
        }
    }
    /**
     * State 0 starts the animated connecting drawable, 1 and 2 set static images, and any other
     * value leaves the icon as it is.
     */
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);

        if     (state == 0)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    /**
     * Builds a 12-byte write packet: device code, two zero bytes, the first five password bytes,
     * then the address and value, each big-endian. For example, addr 0x0009 and value 0 give bytes
     * 0x00 0x09 0x00 0x00. The password must have at least five bytes.
     */
    private void SendReqSaveParam(int addr_elem, int value)
    {

        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte data[] = { GlobalParam.BLE_CODE_DEV_CURR, (byte) 0x00, (byte) 0x00,
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) ((addr_elem >> 8) & 0xff), (byte)(addr_elem & 0xff),
                (byte) ((value >> 8) & 0xff), (byte)(value & 0xff) };
        if(mBluetoothLeService != null) {
            // The packet is queued only while connected. The delay flag is still set whenever the
            // service exists, so the next parsed response skips the parameter-state refresh.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 40, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    // ============ callback кнопок BtnParamString ===============
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        public BtnParamStringCallback(){ }

        @Override
        public void callingBack(int id, int val)
        {
        }
        // обработчик Button
        @Override
        public void callingBackGoto(int id)
        {
            if(id == 12)
            {
                // Clearing writes 0 to address 0x0009. The current count is remembered so the old
                // list is not rebuilt if a response arrives before the device has cleared it.
                // flHasGot is reset so a changed count rebuilds the list.
                SendReqSaveParam(0x0009, 0x0000);
                log_amount_str_old = ActivitySPBLLogAlarm.log_amount_str;
                LL_SPBLClearLog.setVisibility(View.GONE);
                flHasGot = false;
            }
        }
        // получено выбранное значение Command
        @Override
        public void callingBackCommand(int id, int cmd)
        {
        }
        // получено значение String
        @Override
        public void callingBackString(int id, byte[] str)
        {
        }
    }

    private void SetDispParam()
    {
    }

    void TimerTick(){

    }

    private void ParsingAnswerServer(byte rx_mess[])
    {
        TextView TV_SPBLSetting_Time;

        // Responses shorter than the 29-byte header are ignored.
        if(rx_mess == null || rx_mess.length < 29)
        {
            return;
        }

        byte  rxByte15 = rx_mess[15];
        byte  rxByte16 = rx_mess[16];
        byte  rxByte17 = rx_mess[17];
        byte  rxByte18 = rx_mess[18];
        byte  rxByte19 = rx_mess[19];
        byte  rxByte20 = rx_mess[20];
        byte  rxByte21 = rx_mess[21];
        byte  rxByte22 = rx_mess[22];
        byte  rxByte23 = rx_mess[23];
        byte  rxByte24 = rx_mess[24];

        TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        // The clock is shown as rx_mess[10]:rx_mess[9]:rx_mess[8].
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                                    MyConvert.ConvByteToStr(rx_mess[ 9]) + ":" +
                                    MyConvert.ConvByteToStr(rx_mess[ 8]));

        // Header bytes 26 to 28 are read unsigned: window id, record count and the slot of the
        // newest record.
        int win_id = MyConvert.ConvByteToInt((byte)0x00, rx_mess[26]);
        log_amount_str = MyConvert.ConvByteToInt((byte)0x00, rx_mess[27]);
        int log_ptr = MyConvert.ConvByteToInt((byte)0x00, rx_mess[28]);

        if((win_id == 12) && (flHasGot != true) && (log_amount_str != log_amount_str_old))
        {
            flHasGot = true;
            LL_SPBLSetting_List.removeAllViews();
            btnParStrLog.clear();

            if(log_amount_str != 0)
            {
                LL_SPBLClearLog.setVisibility(View.VISIBLE);
            }

            // Walks from the newest record backwards. Entry i uses slot log_ptr - i, wrapped into
            // 1..30. Slot s starts at byte (s - 1) * 6 + 29. For example, slot 1 starts at 29 and
            // slot 30 at 203.
            for(int i = 0; i < log_amount_str; i++)
            {
                BtnParamString tmpBtnParam;

                int ptr = AlarmLogCalkPtr(log_ptr, i);
                ptr = (ptr - 1) * 6 + 29;

                // Skips records whose slot fell below 1 after wrapping, or that lie past the end
                // of a shorter message. For example, log_ptr 0 with i 30 gives slot 0 and offset
                // 23, so that record is skipped.
                if(ptr < 29 || ptr + 6 > rx_mess.length)
                {
                    continue;
                }

                Log.v(TAG, String.format("i = %d; ptr = %d", i, ptr) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                int num = MyConvert.ConvByteToInt((byte)0x00,rx_mess[ptr + 0]);
                int hour = MyConvert.ConvByteToInt((byte)0x00,rx_mess[ptr + 1]);
                int min = MyConvert.ConvByteToInt((byte)0x00,rx_mess[ptr + 2]);
                int date = MyConvert.ConvByteToInt((byte)0x00,rx_mess[ptr + 3]);
                int month = MyConvert.ConvByteToInt((byte)0x00,rx_mess[ptr + 4]);
                int year = MyConvert.ConvByteToInt((byte)0x00,rx_mess[ptr + 5]);

                // Unknown alarm codes are shown with the first label instead of indexing past the
                // array.
                if(num >= ActivitySPBLLogAlarm.LogAlarmStr.length)
                {
                    num = 0;
                }

                // The text is label-HH:MM DD.MM.20YY, and the year byte is prefixed with "20".
                String str = ActivitySPBLLogAlarm.LogAlarmStr[num]+"-"+
                        GlobalParam.StrFormat(hour, 8) + ":" +
                        GlobalParam.StrFormat(min, 8) + " " +
                        GlobalParam.StrFormat(date, 8) + "." +
                        GlobalParam.StrFormat(month, 8) + "." +
                        "20"+GlobalParam.StrFormat(year, 8);

                // Log buttons get id 0, so callingBackGoto ignores presses on them.
                tmpBtnParam = new BtnParamString(this, 0, str, 0);
                btnParStrLog.add(tmpBtnParam);
                LL_SPBLSetting_List.addView(tmpBtnParam);
            }
        }
        // After a write, the first response only clears the delay flag. Later responses mark all
        // parameters as received and reload the rotation animations.
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Wraps only once. For example, log_ptr 3 and offset 5 give -2 + 30 = 28. A result still below
     * 1 is rejected by the caller's bounds check.
     */
    int AlarmLogCalkPtr(int log_ptr, int offset)
    {
        int tmp_ptr = log_ptr - offset;

        if(tmp_ptr < 1)
        {
            tmp_ptr += 30;
        }

        return tmp_ptr;

    }

    private void btnFinish()
    {
        btnParStrLogAlarmClear.TimerCancel();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is false after onPause, so every resume binds again. Resend is resumed only
        // if a service reference is already held.
        if(!mIsBounding) doBindService();
        if(mBluetoothLeService != null) { mBluetoothLeService.ResendResume(); }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) { mBluetoothLeService.ResendPause();  }
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // Stopping ends the activity: the timer and the clear button's timer are cancelled, and
        // finish() means a later return creates a new instance.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        doUnbindService();
        // The static button list would otherwise keep views of this destroyed activity.
        btnParStrLog.clear();
    }


    //------------------------------------------------------------------------------------------
    // The BluetoothLeService is started from here.
    //------------------------------------------------------------------------------------------
    private BluetoothLeService mBluetoothLeService;

    /**
     * Bridge from the service back to this activity. cb_SendToParse feeds each response to the
     * parser, cb_Finish unbinds and closes the screen, cb_IconState updates the link icon, and
     * cb_IsConn records that the link is up.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
        new BluetoothLeService.InterfaceBLEServ()
        {
            @Override
            public void cb_SendToParse(byte rx_mess[])
            {
                ParsingAnswerServer(rx_mess);
            }
            @Override
            public void cb_Finish()
            {
                doUnbindService();
                finish();
            }
            @Override
            public void cb_IconState(int state)
            {
                IconConnectStateDisp(state);
            }
            @Override
            public void cb_IsConn()
            {
                fl_is_connected=true;
            }
        };

    boolean mIsBound = true;
    boolean mIsBounding = false;
    /**
     * mIsBound is set right away, whether or not onServiceConnected has run yet.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        // Closes BLE before unbinding while the service reference is still held, and clears
        // mIsBound so a second call does nothing.
        if (mIsBound) {

            if(mBluetoothLeService != null)
            {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The callback is registered before OpenBLE so responses from the new connection reach
            // ParsingAnswerServer.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            // Automatically connects to the device upon successful start-up initialization.
            if(mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Called only when the service goes away unexpectedly. Dropping the reference makes
            // the null checks elsewhere skip service calls until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    //------------------------------------------------------------------------------------------
    // The BluetoothLeService обновление интерфейса
    //==========================================================================================
    class UpdateTimeTask extends TimerTask
    {
        public void run() { handler_tim.sendEmptyMessage(0); }
    }

}
