/*
 * Shows a device's alarm log received over BLE and lets the user clear it. onCreate publishes this
 * screen's wait lengths and characteristic in GlobalParam, starts a 100 ms timer, fills the header
 * and adds a hidden clear button. onResume binds BluetoothLeService, and its callback sends each
 * received packet to ParsingAnswerServer, which rebuilds the list from a ring buffer of 6-byte
 * records. Pressing the clear button queues a write frame and resets the flags so that a later
 * change in the record count rebuilds the list. Back navigation and service shutdown unbind before
 * leaving.
 */
package ru.jaltavel.abc2023;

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

public class ActivityJuniorLogAlarm extends AppCompatActivity
{
    public final String TAG = "ActivityJuniorLogAlarm";

    /**
     * These are copied into GlobalParam in onCreate as the current read and write wait lengths.
     */
    private final static int LEN_WAIT_READ             = 205;
    private final static int LEN_WAIT_WRITE            = 1;

    private String mDeviceAddress;
    private String mDeviceName;
    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;
    private boolean flDelayRefreshStatus;   // задержка при обновлении состояния паремтров
    private TextView mTextView;
    private Handler handler_tim;
    private Timer timer;
    private LinearLayout LL_JuniorSetting_List;
    private LinearLayout LL_JuniorClearLog;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private BtnParamString btnParStrLogAlarmClear;
    private boolean flHasGot;
    /**
     * Indexed by the first byte of each log record; codes past the end fall back to index 0.
     */
    public static final String[] LogAlarmStr =
            {"НОРМА pH",
            "Недост.доз. pH",
            "НОРМА Cl",
            "Недост.доз. Cl",
            "НОРМА Cl",
            "Недост.доз. Cl",
            "Внешняя блокировка",
            "POWER ON",
            "Долив",
            "Нет потока",
            "Авария датч. pH",
            "Авария датч. Cl",
            "Авария датч. Rx"};
    /**
     * Static, so both values outlive an instance; onCreate resets them to 0. log_amount_str_old
     * holds the count seen when the log was last cleared.
     */
    private static int log_amount_str, log_amount_str_old;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_log_alarm);

        // Other code reads the current wait lengths and characteristic from GlobalParam, so they
        // are set before the service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR	= LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR	= LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;


        // With both counts 0 and flHasGot false, the first alarm-window packet reporting a nonzero
        // count triggers a rebuild.
        log_amount_str = 0;
        log_amount_str_old = 0;
        flHasGot = false;

        // инициализация обработки таймера обновления данных
        handler_tim = new Handler() {
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first run is immediate, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);



        // GlobalParam.BLE_Sel_Device must already be set, or this throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // Id 12 is the id that callingBackGoto checks before sending the clear request.
        btnParStrLogAlarmClear = new BtnParamString(this, 12, "ОЧИСТИТЬ СПИСОК", 0);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorClearLog = findViewById(R.id.LL_JuniorClearLog);
        LL_JuniorClearLog.addView(btnParStrLogAlarmClear);
        // Stays hidden until a packet reports a nonzero record count.
        LL_JuniorClearLog.setVisibility(View.GONE);

        BtnParamString.InterfaceBtnParamString ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();


        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Same path as onBackPressed; any exception is swallowed and the screen stays.
                try
                {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorLogAlarm.this, ActivityJuniorService.class);
                    startActivity(intent);
                }
                catch (Exception e)
                {

                }
            }
        });
    }


    /**
     * super is not called, so the activity is not finished here; onStop finishes it once the next
     * activity covers it.
     */
    public void onBackPressed()
    {
        try
        {
            doUnbindService();
            Intent intent = new Intent(this, ActivityJuniorService.class);
            startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }


    //******************************************************************
    //
    //          СТАТУС ПОДКЛЮЧЕНИЯ
    //
    //******************************************************************
    private synchronized void IconConnectStateDisp(int m)
    {
        final ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);
        final int currCall = m;

        // 0 starts the connect animation, 1 and 2 set static images, and any other value leaves
        // the icon unchanged.
        if (currCall == 0)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast requires anim_connect to be an AnimationDrawable; the reference is kept in
            // mAnimation.
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (currCall == 1)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (currCall == 2)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //***************************************************************************
    // анимация состояния синхронизации параметров
    //***************************************************************************
    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;
    /**
     * Only reloads both rotate animations into fields; called at creation and after packets that
     * arrive while no write delay is pending.
     */
    private void RefreshStateParam()
    {

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }


    //******************************************************************
    //
    //          ПОСЫЛКА ОТВЕТА
    //
    //******************************************************************
    private void SendReqSaveParam(int addr_elem, int d)
    {
        // The password must give at least 5 bytes in the platform default charset, or indexing
        // throws.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte passw1 = str_passw[0];
        byte passw2 = str_passw[1];
        byte passw3 = str_passw[2];
        byte passw4 = str_passw[3];
        byte passw5 = str_passw[4];

        byte BLE_CODE_DEV = GlobalParam.BLE_CODE_DEV_CURR;
        byte func = 0x00;
        byte len = 0x00;
        // Builds a 12-byte frame: device code, func 0, len 0, five password bytes, then address
        // and value each big-endian, e.g. addr_elem 9 gives 0x00 0x09 and d 300 gives 0x01 0x2C.
        byte[] arr =
            {BLE_CODE_DEV, func, len, passw1, passw2, passw3, passw4, passw5, (byte)(addr_elem >>8 & 0xff), (byte)(addr_elem & 0xff), (byte)(d >>8 & 0xff), (byte)(d & 0xff)};

        if (mBluetoothLeService != null)
        {
            // When the state is not STATE_CONNECTED_BLE the frame is dropped, but the delay flag
            // below is still set.
            if (mBluetoothLeService.BLE_isConnected() == STATE_CONNECTED_BLE)
            {	// только дописываем в очередь !!!!
                mBluetoothLeService.ResendsetDataToQueue(arr, arr.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes the next parsed packet skip the SetParamStateAllYes refresh and clear the flag
            // instead.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //******************************************************************
    //
    //          ПЕРЕДАЧА ПАРАМЕТРОВ НА ДИСПЛЕЙ
    //
    //******************************************************************
    private void SetDispParam()
    {
    }

    //******************************************************************
    //
    //          ОБРАБОТКА ТАЙМЕРА
    //
    //******************************************************************
    void TimerTick()
    {
    }

    // состояние "подключено" сервиса BLE
    private static final int STATE_CONNECTED_BLE  = 2;

    //**************************************************************************
    //
    //          ОБРАБОТЧИК ПРИНЯТЫХ ПОСЫЛОК
    //
    //**************************************************************************

    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Bytes 0 to 24 are a header and records follow from byte 25, so shorter packets are
        // ignored.
        int mess_len = rx_mess.length;
        int i;
        String str;

        Log.v(TAG, String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (mess_len < 25)
            return;

        byte currSecond_byte = rx_mess[15];
        byte currHour_byte    = rx_mess[16];
        byte currMinute_byte  = rx_mess[17];
        byte currDay_byte     = rx_mess[18];
        byte currMonth_byte   = rx_mess[19];
        byte currYear_byte    = rx_mess[20];

        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // Shows bytes 10, 9 and 8 in that order, joined by colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        // определение, по какому окну пришла посылка
        int win_id = MyConvert.ConvByteToInt((byte)0x00, rx_mess[22]);

        // определение, сколько в буфере структур окон свеслений
        log_amount_str = MyConvert.ConvByteToInt((byte)0x00, rx_mess[23]);


        // определение позиции указателя в log буфере для данного окна
        int log_ptr = MyConvert.ConvByteToInt((byte)0x00, rx_mess[24]);


        Log.v(TAG, String.format("log_amount_str = %d", log_amount_str)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.v(TAG, String.format("(int)rx_mess[22] = %d", win_id)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.v(TAG, String.format("log_ptr = %d", log_ptr)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // если данные по окну сигнализации
        if (win_id == 12)
        {
            // Rebuilds once per clear cycle: flHasGot blocks further rebuilds until the clear
            // button resets it, and a count equal to the one at the last clear is skipped.
            if ((flHasGot == false) && (log_amount_str != log_amount_str_old))
            {
                flHasGot = true;

                LL_JuniorSetting_List.removeAllViews();
                btnParStrLog.clear();

                if (log_amount_str != 0)
                    LL_JuniorClearLog.setVisibility(View.VISIBLE);

                // цикл перебора по всем доступным задачам
                for (i = 0; i < log_amount_str; i++)
                {
                    // определение адреса строки, начиная с которой записана информация об i-ой записи
                    int ptr = (AlarmLogCalkPtr(log_ptr, i) - 1) * 6 + 25;

                    Log.v(TAG, String.format("i = %d; ptr = %d", i, ptr)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                    // Records that do not lie fully inside the packet are skipped rather than read
                    // out of bounds.
                    if (ptr < 0 || ptr + 5 >= mess_len)
                        continue;

                    int numAlarmTest = MyConvert.ConvByteToInt((byte)0x00, rx_mess[ptr + 0]);
                    int hourAlarmTest = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[ptr + 1]);
                    int minuteAlarmTest = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[ptr + 2]);
                    int dayAlarmTest = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[ptr + 3]);
                    int monthAlarmTest = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[ptr + 4]);
                    int yearAlarmTest = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[ptr + 5]);

                    if (numAlarmTest >= LogAlarmStr.length)
                        numAlarmTest = 0;

                    // Each record shows as code text, hour:minute, then day.month and the year
                    // prefixed with "20".
                    str = LogAlarmStr[numAlarmTest] + "-" + GlobalParam.StrFormat(hourAlarmTest, 8) + ":" + GlobalParam.StrFormat(minuteAlarmTest, 8) + " " +
                            GlobalParam.StrFormat(dayAlarmTest, 8) + "." + GlobalParam.StrFormat(monthAlarmTest, 8) + ".20" + GlobalParam. StrFormat(yearAlarmTest, 8);

                    // Id 0 does not match 12, so tapping a log row sends nothing.
                    BtnParamString tmpBtnParam = new BtnParamString(this, 0, str, 0);

                    btnParStrLog.add(tmpBtnParam);
                    LL_JuniorSetting_List.addView(tmpBtnParam);
                }
            }
        }

        // If no write is pending, parameter state is marked received; otherwise this packet only
        // consumes the delay flag.
        if (!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            {
                GlobalParam.SetParamStateAllYes();

                RefreshStateParam();
            }

        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Steps back c slots from log_ptr and wraps once by adding 30, e.g. log_ptr 2 and c 3 give -1
     * + 30 = 29. A c more than 29 above log_ptr still yields a value below 1, which the caller's
     * ptr < 0 check then skips.
     */
    int AlarmLogCalkPtr(int log_ptr, int c)
    {
        int tmp_ptr = log_ptr - c;

        if (tmp_ptr < 1)
            tmp_ptr = tmp_ptr + 30;

        return tmp_ptr;
    }

    class UpdateTimeTask extends TimerTask
    {
        /**
         * Runs on the Timer thread and only posts a message, so no views are touched here.
         */
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Static list of the rows on screen; cleared on every rebuild and in onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<>();


    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        public void callingBackString(int id, byte[] str)
        {
        }

        public void callingBackGoto(int id)
        {
            if (id == 12)
            {
                // Writes value 0 to address 9, then records the current count so that an unchanged
                // count will not rebuild the list.
                SendReqSaveParam(9, 0);
                log_amount_str_old = log_amount_str;
                LL_JuniorClearLog.setVisibility(View.GONE);
                flHasGot = false;
            }
        }

        public void callingBack(int id, int val)
        {

        }

        public void callingBackCommand(int id, int cmd)
        {
        }
    }

    private void btnFinish()
    {
        // Stops the clear button's own timer when the screen stops.
        btnParStrLogAlarmClear.TimerCancel();
    }


    //**************************************************************************
    //
    //          СЕРВИС СВЯЗИ С BLE
    //
    //**************************************************************************

    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] rx_mess)
        {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish()
        {
            // The service asks to close the screen: unbind first so CloseBLE runs, then finish.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int m)
        {
            IconConnectStateDisp(m);
        }

        // флаг, что получено хоть один пакет
        @Override
        public void cb_IsConn()
        {
            // Set when the service reports a received packet; onPause clears it.
            fl_is_connected = true;
        }

    };
    /**
     * mIsBound decides whether doUnbindService calls unbindService; mIsBounding is true only while
     * the service is connected.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;



    //**************************************************************************
    //
    //          ПРИВЯЗКА СЕРВИСА СВЯЗИ С BLUETOOTH
    //
    //**************************************************************************
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // Casting to LocalBinder needs the service to run in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is set before OpenBLE so that responses from the opened link reach this
            // activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            // инициализация параметров BLE, выбор режима
            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so each resume issues a new bind request.
        if (!mIsBounding)
            doBindService();

        if (mBluetoothLeService != null)
        {
            // Binding is asynchronous, so on the first resume the service is still null and only
            // later resumes call ResendResume.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }
    @Override
    protected void onStop()
    {
        super.onStop();

        // обнуление таймера
        timer.cancel();


        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing on stop means the screen never comes back from the background; onDestroy then
        // unbinds.
        this.finish();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Guarded by mIsBound inside, so this is a no-op after a back press has already unbound.
        doUnbindService();
        btnParStrLog.clear();
    }

    void doBindService()
    {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later on the
        // main thread.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        if (mIsBound)
        {
            if (mBluetoothLeService != null)
            {
                // The BLE link is closed before unbinding, while the service reference is still
                // valid.
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

}
