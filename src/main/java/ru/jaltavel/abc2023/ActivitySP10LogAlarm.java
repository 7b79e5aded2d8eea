/*
 * Shows a BLE device's alarm log and lets the user clear it. On resume the activity binds
 * BluetoothLeService; once connected, the service gets the cbBLEServ callbacks and reopens BLE.
 * Each packet the service delivers goes to ParsingAnswerServer, which shows the device time and,
 * for window id 12, rebuilds the list from 6-byte records stored in a 30-slot ring. The clear
 * button's callback queues a write of value 0 to address 9 and hides itself. The static counters
 * and list outlive a single instance, so onCreate and onDestroy reset them.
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

public class ActivitySP10LogAlarm extends AppCompatActivity {

    public final String TAG = "ActivitySP10LogAlarm";

    Animation anim, anim_small;
    private Timer timer;
    private Handler handler_tim;
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress, mDeviceName;
    AnimationDrawable mAnimation;
    private TextView mTextView;

    private boolean fl_is_connected = false;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    /**
     * Only LEN_WAIT_WRITE is read below; onCreate writes 205 for the read length directly, which
     * equals 25 header bytes plus 30 records of 6 bytes.
     */
    private static final int LEN_WAIT_READ = 205;
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Static list of the entry rows currently shown; it is cleared before each rebuild and in
     * onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();
    /**
     * log_amount_str is the entry count from the latest packet; log_amount_str_old is the count at
     * the last clear (or 0 after onCreate). The list is rebuilt only while the two differ.
     */
    private static int log_amount_str, log_amount_str_old;
    /**
     * Set once the list is built so later packets do not rebuild it; the clear callback resets it.
     */
    private boolean flHasGot;
    /**
     * Indexed by the first byte of each log record; codes past the end fall back to index 0.
     */
    final public static String[] LogAlarmStr = {"НОРМА pH", "Недост.доз. pH", "Фильтрация с/х",
            "Фильтрация перегруз.", "Внешняя блокировка", "POWER ON",
            "Долив", "Нет потока", "Загрязн. эл. Cu", "Загрязн. эл. Ag",
            "Авария датч. pH"};
    private LinearLayout LL_SP10Setting_List;
    private LinearLayout LL_SP10ClearLog;
    private BtnParamString btnParStrLogAlarmClear;

    private boolean flDelayRefreshStatus;           // флаг пропуска одного обновления состояния параметров



    /**
     * Runs on the Timer's background thread, so it only posts a message and lets handler_tim run
     * TimerTick on the thread that owns the handler.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0); //т.к. другой тред запускаем Handler
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sp10_log_alarm);
        // Publishes this window's wait lengths and characteristic in GlobalParam; SendReqSaveParam
        // reads LEN_WAIT_WRITE_CURR back when queueing a write.
        GlobalParam.LEN_WAIT_READ_CURR = 205;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;
        // The counters are static, so they are reset here or values left by an earlier instance
        // would suppress or force a rebuild.
        log_amount_str = 0;
        log_amount_str_old = 0;
        flHasGot = false;

        // A Handler built without a looper attaches to the current thread's looper, here the main
        // thread, so TimerTick may touch views.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();

            }
        };
        timer = new Timer(); // Создаем таймер
        final int timerInterval = 100; // 100 мс
        // First tick fires at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, timerInterval);

        // GlobalParam.BLE_Sel_Device must already be set before this activity starts, or these
        // calls fail on null.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // Id 12 is the value callingBackGoto checks to recognise a press of this clear button.
        btnParStrLogAlarmClear = new BtnParamString(this, 12, "ОЧИСТИТЬ СПИСОК", 0);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10ClearLog = findViewById(R.id.LL_SP10ClearLog);
        LL_SP10ClearLog.addView(btnParStrLogAlarmClear);
        // Kept hidden until a packet reports a non-zero entry count.
        LL_SP10ClearLog.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers this activity's callback with BtnParamString so presses on the rows reach
        // callingBackGoto.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            //назад
            public void onClick(View v) {
                try {
                    // The service is unbound before moving to ActivitySP10Service; any exception
                    // is swallowed, so navigation just does not happen on failure.
                    doUnbindService();

                    Intent intent = new Intent(ActivitySP10LogAlarm.this, ActivitySP10Service.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onBackPressed(){
        // super is not called, so the default back handling does not run; this activity leaves
        // through the new intent and ends itself in onStop.
        try {
            doUnbindService();

            Intent intent = new Intent(ActivitySP10LogAlarm.this, ActivitySP10Service.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //-----------------------------------------------------------------------------
    //частота 1 раз в 0.1 сек
    //-----------------------------------------------------------------------------
    void TimerTick() {
    }

    //-------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int state) {
        // State 0 shows the spinning animation, 1 shows connecting and 2 shows connected; any
        // other value leaves the icon unchanged.
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);

        if (state == 0) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();   //это нужно, чтобы анимация работала (вращение)
            mAnimation.start();

        } else if (state == 1) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }

    //-----------------------------------------------------------------------------
    //загружаем анимации обновления
    //-----------------------------------------------------------------------------
    private void RefreshStateParam() {
        // Only reloads the rotate animations into the fields; nothing here starts them.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    private void SetDispParam() {

    }

    /**
     * Builds a 12-byte request: device code, two zero bytes, the first five password bytes, then
     * address and value, each big-endian. For example, addr_elem 9 and value 0 put 0x00, 0x09,
     * 0x00, 0x00 in bytes 8 to 11. The password must have at least five bytes.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte[] data = {
                GlobalParam.BLE_CODE_DEV_CURR, 0, 0, str_passw[0], str_passw[1],
                str_passw[2], str_passw[3], str_passw[4],
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};

        // The request is queued only while the link is connected, but the delay flag is set
        // whenever a service is bound, so the next packet skips one status refresh.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        //нажатие кнопки
        public void callingBackGoto(int _currResId) {
            // Only the clear button was created with id 12; log rows use id 0.
            if (_currResId == 12) {
                //отправляем пароль + адрес + значение
                SendReqSaveParam(9, 0);
                // Remembering the current count blocks a rebuild until the device reports a
                // different count, so the cleared list is not redrawn from a stale packet.
                log_amount_str_old = log_amount_str;
                LL_SP10ClearLog.setVisibility(View.GONE);
                flHasGot = false;

            }
        }


        public void callingBack(int _currResId, int _state) {
        }

        public void callingBackString(int _currResID, byte _strID[]) {
        }

        public void callingBackCommand(int _currResId, int _command) {
        }
    }

    //-----------------------------------------------------------------------------
    //При получении пакета ответа с сервера
    //-----------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Packets shorter than 25 bytes are dropped because the header read below reaches index
        // 24.
        int mess_len = rx_mess.length;
        //выводим длину принятого пакета
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (mess_len < 25)
            return;

        byte rxByte15 = rx_mess[15];
        byte rxByte16 = rx_mess[16];
        byte rxByte17 = rx_mess[17];
        byte rxByte18 = rx_mess[18];
        byte rxByte19 = rx_mess[19];
        byte rxByte20 = rx_mess[20];

        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);

        // Device time is shown as bytes 10, 9 and 8 joined by colons.
        StringBuilder tmpStats = new StringBuilder();
        tmpStats.append(MyConvert.ConvByteToStr(rx_mess[10]));
        tmpStats.append(":");
        tmpStats.append(MyConvert.ConvByteToStr(rx_mess[9]));
        tmpStats.append(":");
        tmpStats.append(MyConvert.ConvByteToStr(rx_mess[8]));
        TV_SP10Setting_Time.setText(tmpStats.toString());

        // Header bytes 22 to 24 are read as unsigned values: window id, number of log entries and
        // ring pointer.
        int win_id = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
        log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
        int log_ptr = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);
        String logStr2 = String.format("log_amount_str = %d", log_amount_str);
        Log.v(TAG, logStr2 + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        logStr2 = String.format("(int)rx_mess[22] = %d", win_id);
        Log.v(TAG, logStr2 + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        logStr2 = String.format("log_ptr = %d", log_ptr);
        Log.v(TAG, logStr2 + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (win_id == 12) {
            // The list is built at most once per change of count, until a clear resets flHasGot.
            if ((flHasGot == false) && (log_amount_str != log_amount_str_old)) {
                flHasGot = true;
                LL_SP10Setting_List.removeAllViews();
                btnParStrLog.clear();
                // The clear button is shown only when there is something to clear.
                if (log_amount_str != 0) {
                    LL_SP10ClearLog.setVisibility(View.VISIBLE);
                }
                for (int i1 = 0; i1 < log_amount_str; i1++) {
                    // Entry i1 is read from ring slot log_ptr - i1, stepping backwards. Each slot
                    // is 6 bytes after the 25-byte header. With log_ptr 3 and i1 0, slot 3 gives
                    // ptr (3-1)*6+25 = 37. With i1 4 the slot wraps to 29, giving ptr 193. Slot 30
                    // spans bytes 199 to 204.
                    int ptr = (AlarmLogCalkPtr(log_ptr, i1) - 1) * 6 + 25;
                    int cyc_index = 0;
                    Log.v(TAG, String.format("i = %d; ptr = %d", i1, ptr) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    // Records that would fall before the header or past the received bytes are
                    // skipped, for example when log_ptr exceeds 30 or the packet is short.
                    if (ptr < 25 || ptr + 6 > mess_len)
                        continue;

                    int log_num = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + cyc_index++]);
                    int log_hour = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + cyc_index++]);
                    int log_min =  MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + cyc_index++]);
                    int log_day =  MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + cyc_index++]);
                    int log_month =  MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + cyc_index++]);
                    int log_year =  MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + cyc_index++]);

                    // An unknown event code is shown as the first label instead of throwing.
                    if (log_num >= LogAlarmStr.length)
                        log_num = 0;

                    StringBuilder str = new StringBuilder();
                    str.append(LogAlarmStr[log_num]);
                    str.append("-");
                    str.append(GlobalParam.StrFormat(log_hour, 8));
                    str.append(":");
                    str.append(GlobalParam.StrFormat(log_min, 8));
                    str.append(" ");
                    str.append(GlobalParam.StrFormat(log_day, 8));
                    str.append(".");
                    str.append(GlobalParam.StrFormat(log_month, 8));
                    str.append(".");
                    // The year byte is printed after a literal "20" prefix.
                    str.append("20");
                    str.append(GlobalParam.StrFormat(log_year, 8));

                    // Rows get id 0, so pressing one does nothing in callingBackGoto.
                    BtnParamString tmpBtnParam = new BtnParamString(this, 0, str.toString(), 0);
                    btnParStrLog.add(tmpBtnParam);
                    LL_SP10Setting_List.addView(tmpBtnParam);

                }
            }
        }


        // After a write, one refresh is skipped and the flag cleared, so the following packet
        // refreshes normally.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    //==============================================================
    // номер записи журнала в кольцевом буфере из 30 записей
    //==============================================================
    int AlarmLogCalkPtr(int log_ptr, int i)
    {
        // Converts an offset from log_ptr into a ring slot from 1 to 30, wrapping once. For
        // example, log_ptr 2 and i 5 give -3 + 30 = 27. This holds while log_ptr is 1 to 30 and i
        // is below 30.
        int tmp_ptr = log_ptr - i;
        if (tmp_ptr < 1)
            tmp_ptr += 30;
        return tmp_ptr;
    }

    //==============================================================
    //call back
    //==============================================================

    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        //передаём все сообщения которые пришли на parsing
        public void cb_SendToParse(byte resp_mess[]) {
            // Every packet from the service is parsed here; filtering by length and window id
            // happens in ParsingAnswerServer.
            ParsingAnswerServer(resp_mess);
        }

        //отключаемся от сервиса и закрываем активити
        public void cb_Finish() {
            // The service reports it is finishing, so the activity unbinds (closing BLE) and
            // closes.
            doUnbindService();
            ActivitySP10LogAlarm.this.finish();
        }

        //Сообщение о смене статуса соединения
        public void cb_IconState(int state) {

            IconConnectStateDisp(state);
        }

        //соединение установлено
        public void cb_IsConn() {
            // Set on connect and cleared in onPause; no other code shown reads it.
            fl_is_connected = true;
        }
    };

    //-----------------------------------------------------------------------------
    //останавливаем таймер кнопки очистки
    //-----------------------------------------------------------------------------
    private void btnFinish() {

        // Stops the clear button's own timer so it does not keep running after the activity stops.
        btnParStrLogAlarmClear.TimerCancel();
    }

    //-----------------------------------------------------------------------------
    // при возврате подключаем сервис и возобновляем повторную отправку
    //-----------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is true only from onServiceConnected until the next onPause, so each resume
        // after a pause binds again.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // Binding completes asynchronously, so on the first resume the service is still null;
            // on later resumes the earlier reference resumes resending.
            mBluetoothLeService.ResendResume();
        }
    }

    //-----------------------------------------------------------------------------
    // пауза. Приостанавливаем повторную отправку
    //-----------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Dropping both flags here forces the next onResume to rebind and wait for a fresh
        // connection.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling the timer stops further TimerTick posts; a cancelled Timer cannot be
        // rescheduled, and finish below makes sure the activity is not reused.
        timer.cancel();
        btnFinish();

        Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    //-----------------------------------------------------------------------------
    // отключаем сервис
    //-----------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is static, so it is emptied here to release rows tied to this activity.
        btnParStrLog.clear();
        doUnbindService();
    }

    //-----------------------------------------------------------------------------
    //при подключении сервиса сообщаем ему call back класс
    //и открываем BLE
    //-----------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or a service disconnect; onResume uses it to
     * decide whether to bind.
     */
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the service's LocalBinder, so this connection expects the
            // service in the same process; the callbacks are set before BLE is opened.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE(); // открываем BLE заново
            }
            mIsBounding = true;
        }

        @Override
        //-----------------------------------------------------------------------------
        //разрыв BLE
        //-----------------------------------------------------------------------------
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes later calls that check for null skip the service until
            // it is bound again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //-----------------------------------------------------------------------------
    //подключаем сервис
    //-----------------------------------------------------------------------------
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the reference arrives later in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //-----------------------------------------------------------------------------
    //отключаем сервис
    //-----------------------------------------------------------------------------
    void doUnbindService() {
        // mIsBound keeps unbindService from being called twice, since back, the back button,
        // cb_Finish and onDestroy can all reach here; BLE is closed before unbinding.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

}
