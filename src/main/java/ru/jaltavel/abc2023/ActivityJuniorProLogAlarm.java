/*
 * Shows the alarm log of a selected device read over Bluetooth LE, and lets the user clear it.
 * onCreate publishes this screen's reply lengths and characteristic through GlobalParam and builds
 * the header and a hidden clear button. onResume binds BluetoothLeService; once it connects,
 * cbBLEServ is registered and BLE is opened. Each reply reaches ParsingAnswerServer, which shows
 * the device clock and builds the list once from 6-byte ring-buffer records. Pressing clear sends
 * a write request and re-arms the list build. Leaving by either back path unbinds the service and
 * opens ActivityJuniorProService.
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

public class ActivityJuniorProLogAlarm extends AppCompatActivity {

    public      final String TAG = "ActivityJuniorProLogAlarm";

    private Timer           timer;                  // Таймер обновления экрана
    private Handler         handler_tim;                // Хепдлер для таймера

    // Устройство и сервис для связи с Bluetooth
    private String                          mDeviceName;
    private String                          mDeviceAddress;
    /**
     * 205 bytes is the 25-byte header plus 30 records of 6 bytes each (25 + 30*6), which matches
     * the 30-slot ring walked by AlarmLogCalkPtr.
     */
    private static final int                LEN_WAIT_READ = 205;        // Длина ожидаемого ответа на чтение
    private static final int                LEN_WAIT_WRITE = 1;         // Write
    /**
     * Set true by cb_IsConn and cleared again in onPause.
     */
    private boolean fl_is_connected = false;
    private BluetoothLeService              mBluetoothLeService;        // Сам сервис
    private ArrayList<CheckBox>             check_box_list = new ArrayList<CheckBox>();
    private             LinearLayout        LL_JuniorProSetting_List;   // Список записей журнала
    private             LinearLayout        LL_JuniorProClearLog;


    /**
     * Indexed by the event code in each record's first byte; codes at or above the 13 entries fall
     * back to index 0.
     */
    public static final String[] LogAlarmStr = {
            "НОРМА pH",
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
            "Авария датч. Rx"
    };

    // Строки журнала аварий
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();
    /**
     * Clear button with element id 12, the id that callingBackGoto reacts to.
     */
    private BtnParamString                  btnParStrLogAlarmClear;

    /**
     * Entry count from byte 23 of the latest reply; static, so onCreate resets it.
     */
    private static int                      log_amount_str;
    /**
     * Count recorded when clear was last pressed, 0 at start; the list is rebuilt only when the
     * reported count differs from it.
     */
    private static int                      log_amount_str_old;
    /**
     * True once the list has been built, so later replies leave it alone until clear resets this
     * flag.
     */
    private boolean                         flHasGot;

    private boolean                         flDelayRefreshStatus;
    
    AnimationDrawable       mAnimation;
    Animation               anim;
    Animation               anim_small;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_log_alarm);

        // LEN_WAIT_WRITE_CURR set here is read back by SendReqSaveParam when queuing the clear
        // request.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;
        // The counters are static and outlive earlier instances of this screen, so they are reset
        // on every create.
        log_amount_str = 0;
        log_amount_str_old = 0;
        flHasGot = false;

        // Created on the main thread in onCreate, so handleMessage and TimerTick run on the UI
        // thread while the Timer runs on its own thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };


        timer = new Timer();
        // Ticks every 100 ms from now until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set before this screen starts, or these calls
        // fail.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // Название и шильдик в топе
        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        btnParStrLogAlarmClear = new BtnParamString(this, 12, "ОЧИСТИТЬ СПИСОК", 0);

        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProClearLog = findViewById(R.id.LL_JuniorProClearLog);
        LL_JuniorProClearLog.addView(btnParStrLogAlarmClear);
        // Hidden until a reply reports a non-empty log.
        LL_JuniorProClearLog.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers the callback whose callingBackGoto handles the clear button's id 12.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Кнопка и возврат назад
        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        // Unbinding also closes BLE through doUnbindService before the service screen is started;
        // any exception is swallowed.
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProLogAlarm.this, ActivityJuniorProService.class);
                    startActivity(intent);
                }
                catch (Exception ex) {
                }
            }
        });
    }

    // Обработка нажатия назад
    @Override
    public void onBackPressed() {
        // super is not called, so back always goes to ActivityJuniorProService instead of the
        // default back-stack behaviour.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorProLogAlarm.this, ActivityJuniorProService.class);
            startActivity(intent);
        }
        catch (Exception ex) {
        }
    }

    // Здесь отображаем изображение состояния коннекта (0 - анимация, 1 - подключение, 2 - подключено)
    private synchronized void IconConnectStateDisp(int conn_state) {
        ImageView IV_JuniorProSetting_StateConnect;
        IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
        // State 0 casts the new background to AnimationDrawable and starts it; values outside 0..2
        // leave the icon unchanged.
        if (conn_state == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable)(IV_JuniorProSetting_StateConnect.getBackground());
            mAnimation.start();
        } else if (conn_state == 1) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (conn_state == 2) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }


    // Вызывается таймером каждые 100 мс
    void TimerTick() {
    }

    /**
     * Runs on the Timer thread and only posts an empty message, so the tick work happens on the UI
     * thread.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int elem_id, int val) {
        }

        @Override
        public void callingBackGoto(int elem_id) {
            // Sends value 0 to element address 9. It records the current count as the old one,
            // hides the button and re-arms the build. Example: with 5 entries shown, the old count
            // becomes 5; a later reply with count 0 differs, so the list is rebuilt empty and the
            // button stays hidden.
            if (elem_id == 12) {        // Очистка списка
                SendReqSaveParam(9, 0);
                log_amount_str_old = log_amount_str;
                LL_JuniorProClearLog.setVisibility(View.GONE);
                flHasGot = false;
            }
        }

        @Override
        public void callingBackCommand(int elem_id, int value) {
        }

        @Override
        public void callingBackString(int elem_id, byte[] mess) {
        }
    }

    private void RefreshStateParam() {
        // Reloads both rotate animations from resources; called from onCreate and from replies
        // whose refresh is not delayed.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    private void SetDispParam() {
    }

    // Отсылка параметров
    private void SendReqSaveParam(int addr_elem, int value) {
        // Builds a 12-byte frame: device code, two zero bytes, the first five password bytes, then
        // the element address and the value, each big-endian. Example: address 9 with value 0 puts
        // 00 09 00 00 in bytes 8..11. The password needs at least five bytes in the platform
        // default charset.
        byte tmp_mess[];

        byte[] str_passw = GlobalParam.ble_password.getBytes();

        tmp_mess = new byte[12];

        tmp_mess[0] = GlobalParam.BLE_CODE_DEV_CURR;
        tmp_mess[1] = 0x00;
        tmp_mess[2] = 0x00;
        tmp_mess[3] = str_passw[0];
        tmp_mess[4] = str_passw[1];
        tmp_mess[5] = str_passw[2];
        tmp_mess[6] = str_passw[3];
        tmp_mess[7] = str_passw[4];

        tmp_mess[8] = (byte)((addr_elem >> 8) & 0x0ff);
        tmp_mess[9] = (byte)(addr_elem & 0x0ff);

        tmp_mess[10] = (byte)((value >> 8) & 0x0ff);
        tmp_mess[11] = (byte)(value & 0x0ff);

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The frame is queued only while the link reports STATE_CONNECTED.
                mBluetoothLeService.ResendsetDataToQueue(tmp_mess, tmp_mess.length, 5,
                        40, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists, even if nothing was queued; the next parsed reply
            // then skips its refresh and clears the flag.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    // Разбор полученной записи
    private void ParsingAnswerServer(byte[] rx_mess) {

        int win_id, num, hour, min, date, month, year;
        // Replies shorter than the 25-byte header are ignored.
        int mess_len = rx_mess.length;

        Log.v(TAG, (String.format("mess_len = %d", mess_len)) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (mess_len < 25) {
            return;
        }

        // Часы
        TextView TV_JuniorProSetting_Time;
        TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // The clock is shown from bytes 10, 9 and 8 in that order, joined by colons.
        TV_JuniorProSetting_Time.setText(
                MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]));

        // Byte 22 identifies the window; only window 12 builds the log list.
        win_id = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);

        // Количество записей журнала и указатель на последнюю запись
        log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
        int log_ptr = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);

        Log.v(TAG, (String.format("log_amount_str = %d", log_amount_str)) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.v(TAG, (String.format("(int)rx_mess[22] = %d", win_id)) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.v(TAG, (String.format("log_ptr = %d", log_ptr)) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if ((win_id == 12) && (!flHasGot)) {
            if (log_amount_str != log_amount_str_old) {
                flHasGot = true;

                LL_JuniorProSetting_List.removeAllViews();
                btnParStrLog.clear();
                if (log_amount_str != 0) {
                    LL_JuniorProClearLog.setVisibility(View.VISIBLE);
                }

                int ptr_log;

                // Формирование списка (по 6 байт на запись, начиная с 25-го байта)
                for (int i = 0; i < log_amount_str; i++) {
                    // Walks from the newest record backwards. Example: log_ptr 3 and i 0 give slot
                    // 3, so offset 25 + 2*6 = 37. With i 3, slot 0 wraps to 30, so offset 25 +
                    // 29*6 = 199, whose record ends at byte 204 inside a 205-byte reply.
                    ptr_log = 25 + (AlarmLogCalkPtr(log_ptr, i) - 1) * 6;
                    Log.v(TAG, (String.format("i = %d; ptr = %d", i, ptr_log)) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    // Slots that land before the header or past the reply's end are skipped, so a
                    // short reply yields fewer rows instead of an index exception.
                    if (ptr_log < 25 || ptr_log + 6 > mess_len) {
                        continue;
                    }
                    num = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_log + 0]);
                    hour = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_log + 1]);
                    min = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_log + 2]);
                    date = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_log + 3]);
                    month = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_log + 4]);
                    year = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_log + 5]);

                    if (num >= LogAlarmStr.length) {
                        num = 0;
                    }
                    // Row text is the event name, then time as hour:minute and date as
                    // day.month.20year, each number passed through GlobalParam.StrFormat.
                    String strLog = LogAlarmStr[num] + "-" +
                            GlobalParam.StrFormat(hour, 8) + ":" +
                            GlobalParam.StrFormat(min, 8) + " " +
                            GlobalParam.StrFormat(date, 8) + "." +
                            GlobalParam.StrFormat(month, 8) + ".20" +
                            GlobalParam.StrFormat(year, 8);

                    // Rows use element id 0, which callingBackGoto ignores.
                    BtnParamString tmpBtnParam = new BtnParamString(this, 0, strLog, 0);
                    btnParStrLog.add(tmpBtnParam);

                    LL_JuniorProSetting_List.addView(tmpBtnParam);
                }

            }
        }

        // After a write, the first reply only clears the delay flag; later replies mark all
        // parameters as received and refresh the display.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
            SetDispParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
    
    // Номер записи в кольцевом журнале (1..30), отстоящей на i от последней
    int AlarmLogCalkPtr(int ptr, int i) {
        int tmp_ptr;
        // Only one wrap is applied, so the result stays in 1..30 only for ptr in 1..30 and i in
        // 0..29. Example: ptr 2 and i 5 give -3, which becomes 27.
        tmp_ptr = ptr - i;
        if (tmp_ptr < 1) {
            tmp_ptr += 30;
        }

        return tmp_ptr;
    }

    private void btnFinish() {
        // Stops the clear button's timer; called from onStop.
        btnParStrLogAlarmClear.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is true only between onServiceConnected and the next onPause, so each return
        // to the foreground binds again.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is cancelled before finish(), so this screen does not stay alive after leaving
        // the foreground.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mIsBound guards doUnbindService, so this does nothing if a back action already unbound.
        // Clearing the static list drops rows built with this activity's context.
        doUnbindService();
        btnParStrLog.clear();
    }

//----------------------------------------------------------------------------------------------------------------------
//------------------------------------------------- Обработчики сервиса ------------------------------------------------
//----------------------------------------------------------------------------------------------------------------------

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callback is registered before OpenBLE, so events raised while opening already
            // reach this screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {       // Подключаемся к сервису BLE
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

    /**
     * mIsBound lets doUnbindService run once per bind. mIsBounding tracks whether the service
     * connection is currently live.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Service events are routed here: replies go to parsing, cb_Finish unbinds and closes the
     * screen, cb_IconState updates the connection icon and cb_IsConn records the link.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            ActivityJuniorProLogAlarm.this.doUnbindService();
            ActivityJuniorProLogAlarm.this.finish();
        }

        @Override
        public void cb_IconState(int nomer) {
            IconConnectStateDisp(nomer);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

}
