/*
 * Shows the alarm log of the selected BLE device and lets the user clear it, using a bound
 * BluetoothLeService. onResume binds the service, and onServiceConnected registers cbBLEServ and
 * opens BLE. Each received packet goes to ParsingAnswerServer, which shows the device time and,
 * for window 12, rebuilds the rows from 6-byte records by walking backwards through a 30-slot
 * ring. The clear button's callback queues a write and resets flHasGot and log_amount_str_old,
 * which together decide when the list may be rebuilt. The back button and back press unbind and
 * start ActivitySP5Service, and onStop cancels the timer and finishes the activity.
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

public class ActivitySP5LogAlarm extends AppCompatActivity {
    /**
     * Both lengths are copied into GlobalParam.*_CURR in onCreate, which makes them the current
     * read and write lengths while this screen is open.
     */
    private  final static int LEN_WAIT_READ = 205;   //количество принимаемых байт при чтении
    private  final static int LEN_WAIT_WRITE = 1;    //количество принимаемых байт при записи

    /**
     * Static list of the row views currently shown; it is cleared on each rebuild and in
     * onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();
    /**
     * Indexed by a record's code byte; any code at or above the 14 entries is shown as entry 0.
     */
    public static final String LogAlarmStr[] = {"НОРМА pH", "Недост.доз. pH", "Загрязн. эл. Cu",
            "Загрязн. эл. Ag","Фильтрация1 с/х","Фильтрация1 перегруз.","Фильтрация2 с/х","Фильтрация2 перегруз.",
            "Внешняя блокировка","POWER ON","Долив","Нет потока","Промывка","Авария датч. pH"};

    /**
     * Record count taken from byte 23 of the latest packet; log_amount_str_old holds the count at
     * the last clear. Both are zeroed in onCreate, so a log that reports 0 records never triggers
     * a rebuild.
     */
    private static int log_amount_str;
    private static int log_amount_str_old;
    /**
     * Set after one rebuild and reset only by the clear callback, so the list is drawn at most
     * once per clear.
     */
    private boolean flHasGot ;
    private LinearLayout LL_SP5ClearLog;
    private BtnParamString btnParStrLogAlarmClear;
    private LinearLayout LL_SP5Setting_List;

    Animation anim;
    Animation anim_small;
    public final String TAG = "ActivitySP5LogAlarm";
    private boolean fl_is_connected = false;
    private TextView mTextView;
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private Timer timer;
    private Handler handler_tim;
    AnimationDrawable mAnimation;
    private int check_pos;
    private boolean flDelayRefreshStatus;


    /**
     * Service callbacks: received data goes to the parser, a finish request unbinds and closes the
     * screen, and state changes update the connection icon.
     */
    final private BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {		// callback rx_message to parsing
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true ;
        }
    };

    /**
     * mIsBound guards doUnbindService against a second unbind; mIsBounding is true from
     * onServiceConnected until onPause or disconnect, so onResume binds only when no connection is
     * held.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_log_alarm);

        // Selects this screen's read and write lengths and the clear-log characteristic before the
        // service is bound.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;


        log_amount_str = 0;
        log_amount_str_old = 0;
        flHasGot = false;

        // Timer ticks arrive on the Timer thread and are passed through this Handler so TimerTick
        // runs on the UI thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Ticks start at once and repeat every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        // GlobalParam.BLE_Sel_Device must already be set when this screen starts.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // Code 12 is the value callingBackGoto checks for a clear request; the button stays hidden
        // until a non-empty log arrives.
        btnParStrLogAlarmClear = new BtnParamString(this, 12, "ОЧИСТИТЬ СПИСОК",0x00);
        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5ClearLog = findViewById(R.id.LL_SP5ClearLog);
        LL_SP5ClearLog.addView(btnParStrLogAlarmClear);
        LL_SP5ClearLog.setVisibility(View.GONE);


        BtnParamString.InterfaceBtnParamString ParamStringCB ;
        ParamStringCB = new BtnParamStringCallback();
        // BtnParamStringCallback is registered through a static BtnParamString call; its
        // callingBackGoto handles code 12, the code given to the clear button.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from unbinding or starting the next screen is swallowed.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP5LogAlarm.this, ActivitySP5Service.class);
                    startActivity(intent);
                }catch(Exception e){};
            }
        });


    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP5LogAlarm.this, ActivitySP5Service.class);
            startActivity(intent);
        }catch(Exception e){};
    }

    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);
        // State 0 shows the animated connect drawable, 1 the connecting image, 2 the connected
        // image; any other value leaves the icon unchanged.
        if (state == 0) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else
        if (state == 1) IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        else
        if (state == 2) IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }

    private void RefreshStateParam(){

        anim = AnimationUtils.loadAnimation(this,R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this,R.anim.rotate_small);

    }

    // отправляет запрос на сохранение выбранного параметра
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // Формируем пакет записи: код устройства, пароль, адрес элемента, значение
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        // The 12-byte packet is the device code, two zero bytes, the first five password bytes,
        // then the element address and the value, each big-endian. For example, address 9 and
        // value 0 end in 0x00 0x09 0x00 0x00. The password must be at least 5 bytes long.
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, str_passw[0], str_passw[1], str_passw[2],str_passw[3], str_passw[4]  , (byte) ((addr_elem >> 8)&0xff), (byte)(addr_elem & 0xff),(byte) ((value >> 8)&0xff), (byte) (value & 0xff) };
        // Посылка пакета - без задержки
        if (this.mBluetoothLeService != null) {
            // The packet is queued only while the profile reports STATE_CONNECTED.
            if (this.mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {

                // постановка в очередь на запись
                this.mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set even when nothing was queued, so the next parsed packet skips one
            // state refresh.
            this.mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }

    void TimerTick()
    {
    }

    private void ParsingAnswerServer(byte rx_mess[])
    {
        String LogText = "";
        int mess_len = rx_mess.length;

        LogText = String.format("mess_len = %d", mess_len);
        LogText += " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, LogText);

        // Packets shorter than 25 bytes carry no full header and are ignored.
        if (mess_len < 25) return;

        byte cod_dev = rx_mess[15];
        byte stamp = rx_mess[16];
        byte gi = rx_mess[17];
        byte ver_low = rx_mess[18];
        byte ver_subh = rx_mess[19];
        byte ver_hi = rx_mess[20];

        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);

        // Bytes 10, 9 and 8 are shown in that order, separated by colons.
        TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Byte 22 identifies the window, byte 23 gives the record count and byte 24 gives the ring
        // slot (1..30) of the newest record.
        int win_id = MyConvert.ConvByteToInt((byte)0, rx_mess[22]);
        log_amount_str = MyConvert.ConvByteToInt((byte)0, rx_mess[23]);
        int log_ptr = MyConvert.ConvByteToInt((byte)0, rx_mess[24]);

        LogText = String.format("log_amount_str = %d", log_amount_str);
        LogText += " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, LogText);

        LogText = String.format("(int)rx_mess[22] = %d", win_id);
        LogText += " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, LogText);

        LogText = String.format("log_ptr = %d", log_ptr);
        LogText += " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, LogText);

        if (win_id == 12)
        {
            // The list is rebuilt only once after a clear, and only when the count differs from
            // the count recorded at that clear.
            if (!flHasGot   && ((log_amount_str != log_amount_str_old)) )
            {
                flHasGot = true;

                int ptr,i;

                LL_SP5Setting_List.removeAllViews();
                btnParStrLog.clear();
                if (log_amount_str != 0){
                    LL_SP5ClearLog.setVisibility(View.VISIBLE);
                }
                
                for (i = 0; i < log_amount_str; i++)
                {
                    ptr = AlarmLogCalkPtr(log_ptr, i);

                    // Record ptr fills bytes 25+(ptr-1)*6 to +5. Slot 30, for example, ends at
                    // byte 204, so it needs mess_len of at least 205, which equals LEN_WAIT_READ.
                    // The loop stops at the first slot that is out of range or beyond the packet.
                    if (ptr < 1 || 25 + (ptr - 1) * 6 + 5 >= mess_len) break;

                    Log.v(TAG, String.format("i = %d; ptr = %d", i, 25 + (ptr - 1) * 6)
                            + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                    int cod = MyConvert.ConvByteToInt((byte)0, rx_mess[(25 + (ptr - 1) * 6 + 0)]);
                    int hour = MyConvert.ConvByteToInt((byte)0, rx_mess[(25 + (ptr - 1) * 6 + 1 )]);
                    int min = MyConvert.ConvByteToInt((byte)0, rx_mess[(25 + (ptr - 1) * 6 + 2 )]);
                    int date = MyConvert.ConvByteToInt((byte)0, rx_mess[(25 + (ptr - 1) * 6 + 3 )]);
                    int month = MyConvert.ConvByteToInt((byte)0, rx_mess[(25 + (ptr - 1) * 6 + 4 )]);
                    int year = MyConvert.ConvByteToInt((byte)0, rx_mess[(25 + (ptr - 1) * 6 + 5 )]);

                    if (cod >= LogAlarmStr.length) cod=0;
                    // Each row reads as name-hh:mm dd.mm.20yy, with the year built from its
                    // two-digit byte.
                    String str = LogAlarmStr[cod]  + "-" + GlobalParam.StrFormat(hour, 8) + ":" + GlobalParam.StrFormat(min, 8) + " "  +
                            GlobalParam.StrFormat(date, 8) + "." + GlobalParam.StrFormat(month, 8) + ".20" + GlobalParam.StrFormat(year, 8);
                    BtnParamString tmpBtnParam;
                    tmpBtnParam = new BtnParamString(this, 0, str, 0x00);
                    btnParStrLog.add(tmpBtnParam);
                    LL_SP5Setting_List.addView(tmpBtnParam);
                }
            }

        }


        // When no write is pending, all parameters are marked received and the animations are
        // reloaded; otherwise the pending flag is consumed and this refresh is skipped once.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    // номер записи журнала (1..30) в кольцевом буфере, отсчитанный назад от последней записи
    int AlarmLogCalkPtr(int log_ptr, int step)
    {
        // Counts back from the newest slot with one wrap. For example, log_ptr 3 and step 5 give
        // -2, then 28. A step large enough to stay below 1 makes the caller's ptr < 1 check end
        // the loop.
        int  tmp_ptr = (log_ptr - step);
        if (tmp_ptr < 1) tmp_ptr += 30;

        return tmp_ptr;
    }

    private void btnFinish()
    {
        // Stops the clear button's timer when the screen stops.
        this.btnParStrLogAlarmClear.TimerCancel();
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {

        @Override
        public void callingBack(int cod, int val) {
        // функция обратной связи
                                                                                }

        @Override
        public void callingBackGoto(int cod) {
        // нажатие кнопки очистки списка
            if (cod == 12)
            {
                // Writes value 0 to element 9 and then records the current count, so the list is
                // redrawn only after the device reports a different count. Clearing flHasGot
                // allows that redraw.
                SendReqSaveParam(9, 0);
                log_amount_str_old = log_amount_str;
                LL_SP5ClearLog.setVisibility(View.GONE);
                flHasGot = false;

            }



                                                }

        @Override
        public void callingBackCommand(int cod, int val) {
                                                        }

        @Override
        public void callingBackString(int cod, byte[] mess) {
                                                          }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no service connection is held; a service that is still bound is resumed
        // instead.
        if (!mIsBounding) doBindService();

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Pausing drops both connection flags, so the next onResume binds again.
        fl_is_connected = false;
        mIsBounding = false ;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled; the activity also finishes here, so returning
        // to it runs onCreate and starts a new timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The row list is static, so it is emptied here and does not outlive the activity.
        btnParStrLog.clear();
        doUnbindService();
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE, so data from the opened link reaches
            // this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true ;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false ;
        }
    };

    void doBindService() {
        // здесь идет запуск сервиса который обращается к BTLE
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected completes
        // the setup asynchronously.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        // The link is closed before unbinding, and mIsBound makes repeated calls from the back
        // button, back press, finish callback and onDestroy do nothing after the first.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

    }

    class  UpdateTimeTask extends TimerTask
    {
        public void run() {
            // Runs on the Timer thread, which is why it only posts a message and leaves the work
            // to the UI thread.
            handler_tim.sendEmptyMessage(0); // передаём тик таймера в UI-поток
        }
    }
}
