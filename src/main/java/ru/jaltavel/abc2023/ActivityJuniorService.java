/*
 * Runs the junior service-engineer settings screen for one selected device over Bluetooth LE: it
 * builds a list of parameter rows, binds to BluetoothLeService, shows what the device answers and
 * writes changed values back. onCreate sets the shared GlobalParam lengths and characteristic,
 * builds the rows and registers BtnParamStringCallback, and onResume binds the service, whose
 * connection callback installs cbBLEServ and opens BLE. Each answer goes from cb_SendToParse into
 * ParsingAnswerServer, which fills GlobalParam.param entries 24, 39 and 40 to 45 and redraws the
 * value rows. Row presses return through the callback, which either queues a write packet of
 * password header plus address/value pairs, or unbinds and opens a sub-screen. A 100 ms timer
 * reveals the list once the service reports a connection, and onStop cancels all timers and
 * finishes the activity.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lives only while visible: onStop calls finish, so every return to this screen goes through
 * onCreate again and rebuilds the rows, the timer and the GlobalParam settings.
 */
public class ActivityJuniorService extends AppCompatActivity {

    public final String TAG = "ActivityJuniorService";

    /**
     * ParsingAnswerServer reads up to rx_mess[22], the 23rd byte, so this length and the highest
     * index read there must change together.
     */
    private static final int LEN_WAIT_READ = 23;        // длина принимаемых данных
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which every queued write in SendReqSaveParam
     * and in the date/time branch passes to the service.
     */
    private static final int LEN_WAIT_WRITE = 1;        // длина принимаемых данных

    /**
     * Set true by cb_IsConn and reset in onPause; TimerTick asks the service directly instead of
     * reading this flag.
     */
    private boolean  fl_is_connected = false;
    /**
     * Scheduled in onCreate and cancelled in onStop; a cancelled java.util.Timer cannot be
     * scheduled again, which holds here because onStop also finishes the activity.
     */
    private Timer timer;                                                // таймер обновления экрана

    private String  mDeviceName;                                        // имя устройства
    private String  mDeviceAddress;                                     // адрес bluetooth
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; SendReqSaveParam,
     * TimerTick, the date/time write and the lifecycle methods check it before use, while
     * ParsingAnswerServer is reached only through the service's own callback.
     */
    private BluetoothLeService mBluetoothLeService;

    private TextView mTextView;

    /**
     * Each row is built with a number that the callback receives to tell rows apart; for the rows
     * built with a final 0 that number is also the sub-screen code matched in callingBackGoto.
     */
    private BtnParamString btnParStrGoCalibr;
    private BtnParamString btnParStrGoBandSend;
    private BtnParamString btnParStrGoVolumeDosing;
    private BtnParamString btnParStrGoDosingMode;
    private BtnParamString btnParStrGoAssignPump;
    private BtnParamString btnParStrDisinfMode;
    private BtnParamString btnParStrGoForseMode;
    private BtnParamString btnParStrGoDosPumpType;
    private BtnParamString btnParStrDateTime;
    private BtnParamString btnParStrGoPassAdj;
    private BtnParamString btnParStrGoPassService;
    private BtnParamString btnParStrGoAlarmLog;
    private BtnParamString btnParStrLanguage;
    private BtnParamString btnParStrGoSetPerifery;
    private BtnParamString btnParStrGoRemoteControl;
    private BtnParamString btnParStrSetDefault;

    /**
     * Hidden in onCreate and shown by TimerTick once the service reports a connection, so no row
     * can be pressed before a write could go out.
     */
    private LinearLayout LL_JuniorService_List;             // список для отображения параметров настройки

    /**
     * Display names for parameter 24, indexed by the device's raw byte minus 3: raw 3 shows RX and
     * raw 4 shows O2.
     */
    public static final String[] DisinfModeJunior = { "RX", "O2" };

    /**
     * Created in onCreate on the main thread, so the messages UpdateTimeTask posts from the Timer
     * thread run TimerTick on the main thread, where views may be touched.
     */
    private Handler handler_tim;    // Заводим обработчика (хэндлера), свяжем его с главным потоком

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * Rotation animations reloaded by every RefreshStateParam call; the wait icon of a pending
     * value row spins with anim.
     */
    Animation anim, anim_small;

    /**
     * Holds the frame animation started on the connection icon for state 0.
     */
    AnimationDrawable mAnimation;

    private boolean flDelayRefreshStatus;        // флаг отлженного чтения параметров

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);
        // Set here, before onResume binds the service, so these shared values already hold this
        // screen's answer length, write length and characteristic when the connection is opened.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

        // Инициализация таймера
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };
        // Starts at once and repeats every 100 ms; the task itself only posts an empty message, so
        // the work runs on the main thread.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // данные выбранного устройства
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The shown name comes from ActivityMainWin.GetDeviceMyName, given the address and the
        // device's Bluetooth name; the address is also stored in GlobalParam.currDeviceAddress for
        // other screens.
        mDeviceName =
                ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // разметка экрана настройки младшего сервисного инженера
        // имя/адрес устройства, которое настраиваем
        TextView TV_JuniorService_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorService_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorService_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorService_TopAddrPool.setText(mDeviceAddress);

        // калибровка зондов
        btnParStrGoCalibr = new BtnParamString(this, 4, "КАЛИБРОВКА ЗОНДОВ", 0);
        // диапазоны уставок
        btnParStrGoBandSend = new BtnParamString(this, 5, "ДИАПАЗОНЫ УСТАВОК", 0);
        // объемы дозировок
        btnParStrGoVolumeDosing = new BtnParamString(this, 6, "ОБЪЕМЫ ДОЗИРОВОК", 0);
        // режимы дозирования
        btnParStrGoDosingMode = new BtnParamString(this, 7, "РЕЖИМЫ ДОЗИРОВАНИЯ", 0);
        // назначение доз.нас.
        btnParStrGoAssignPump = new BtnParamString(this, 8, "НАЗНАЧЕНИЕ ДОЗ.НАС.", 0);
        // выбор дезинфекции
        btnParStrDisinfMode = new BtnParamString(this, 24, "Дезинфекция:", 19, DisinfModeJunior);
        // режим принудительного включения
        btnParStrGoForseMode = new BtnParamString(this, 9, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.", 0);
        // тип дозировочного насоса
        btnParStrGoDosPumpType = new BtnParamString(this, 34, "ТИП ДОЗ. НАСОСОВ", 0);
        // дата/время
        btnParStrDateTime = new BtnParamString(this, 40, "", 8);
        // пароль настройки
        btnParStrGoPassAdj = new BtnParamString(this, 13, "ПАРОЛЬ НАСТРОЙКИ", 0);
        // пароль сервис
        btnParStrGoPassService = new BtnParamString(this, 14, "ПАРОЛЬ СЕРВИС", 0);
        // список событий
        btnParStrGoAlarmLog = new BtnParamString(this, 12, "СПИСОК СОБЫТИЙ", 0);
        // язык
        btnParStrLanguage = new BtnParamString(this, 39, "Language:", 19, GlobalParam.Language);
        // настройка перефирии
        btnParStrGoSetPerifery = new BtnParamString(this, 29, "НАСТРОЙКА ПЕРИФЕРИИ", 0);
        // удаленное управление
        btnParStrGoRemoteControl = new BtnParamString(this, 26, "УДАЛЕННОЕ УПРАВЛЕНИЕ", 0);
        // установки по умолчанию
        btnParStrSetDefault = new BtnParamString(this, 200, "УСТ. ПО УМОЛЧАНИЮ", 0);

        // The order of these addView calls is the order of the rows on screen.
        LL_JuniorService_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorService_List.addView(btnParStrGoCalibr);
        LL_JuniorService_List.addView(btnParStrGoBandSend);
        LL_JuniorService_List.addView(btnParStrGoVolumeDosing);
        LL_JuniorService_List.addView(btnParStrGoDosingMode);
        LL_JuniorService_List.addView(btnParStrGoAssignPump);
        LL_JuniorService_List.addView(btnParStrDisinfMode);
        LL_JuniorService_List.addView(btnParStrGoForseMode);
        LL_JuniorService_List.addView(btnParStrGoDosPumpType);
        LL_JuniorService_List.addView(btnParStrDateTime);
        LL_JuniorService_List.addView(btnParStrGoPassAdj);
        LL_JuniorService_List.addView(btnParStrGoPassService);
        LL_JuniorService_List.addView(btnParStrGoAlarmLog);
        LL_JuniorService_List.addView(btnParStrGoSetPerifery);
        LL_JuniorService_List.addView(btnParStrGoRemoteControl);
        LL_JuniorService_List.addView(btnParStrSetDefault);
        // Stays hidden until TimerTick sees a live connection.
        LL_JuniorService_List.setVisibility(View.GONE);

        // ограничения параметров
        GlobalParam.param[24].SetValMin(2);
        // The upper limits come from the array lengths, so the disinfection and language limits
        // follow DisinfModeJunior and GlobalParam.Language as they are edited.
        GlobalParam.param[24].SetValMax(DisinfModeJunior.length);
        GlobalParam.param[39].SetValMin(0);
        GlobalParam.param[39].SetValMax(GlobalParam.Language.length);

        // каллбэк для кнопок
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // One callback instance serves every row and is handed over through a static
        // BtnParamString method, so it must be registered before any row can be pressed; the list
        // is still hidden at this point.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Every parameter starts in the waiting state before the first answer arrives;
        // RefreshStateParam then draws rows 24 and 39 from that state.
        GlobalParam.SetParamStateAllRCV();                      // Установка режима ОЖИДАНИЕ для всех параметров
        RefreshStateParam();                                    // показать состояние параметров

        ImageButton IB_JuniorService_Back = findViewById(R.id.IB_JuniorSetting_Back);
        // The top-bar back arrow does the same as onBackPressed: unbind, then open
        // ActivityJuniorESC, with any exception dropped so the press cannot take the screen down.
        IB_JuniorService_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();      // отключаемся от периферии
                    // переход на следующую активность
                    Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorESC.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    /*
    ** Обработчик нажатия аппаратной клавиши BACK
    */
    @Override
    public void onBackPressed() {

        // super is not called, so the default back action does not run; the service is released
        // first, ActivityJuniorESC is started, and onStop then finishes this activity.
        try {
            doUnbindService();      // отключаемся от периферии
            // переход на следующую активность
            Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorESC.class);
            startActivity(intent);
        }catch (Exception e) {}
    }

    /**
     * Maps the state passed to cb_IconState onto the icon: 0 starts the animated drawable, 1 shows
     * the connecting image, 2 the connected image, and any other value leaves the icon as it was.
     */
    private synchronized void IconConnectStateDisp(int p_state)         // вывод иконки состояния соединения
    {
        ImageView	IV_JuniorService_StateConnect = findViewById( R.id.IV_JuniorSetting_StateConnect );
        if (p_state == 0) {
            IV_JuniorService_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorService_StateConnect.getBackground();
            mAnimation.start();
        }else if (p_state == 1) {
            IV_JuniorService_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if (p_state == 2) {
            IV_JuniorService_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Three-way display of parameter 24: state 2 shows the name at index GetVal, state 1 hides the
     * text and spins anim forever on the wait icon, and any other state shows a dash. With state 2
     * the value must be 0 or 1 or the array lookup throws; ParsingAnswerServer stores the raw byte
     * minus 3, so only raw bytes 3 and 4 display.
     */
    private void DisinfMode_disp(Animation anim_) {
        if (GlobalParam.param[24].GetState() == 2) {
            btnParStrDisinfMode.getTVParamVal().setText(DisinfModeJunior[GlobalParam.param[24].GetVal()]);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[24].GetState() == 1) {
            anim_.setRepeatCount(Animation.INFINITE);
            btnParStrDisinfMode.getIVParamVal_wait().startAnimation(anim_);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDisinfMode.getTVParamVal().setText("-");
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as DisinfMode_disp, for parameter 39 against GlobalParam.Language;
     * here the raw byte from the answer is the index with no offset.
     */
    private void Language_disp(Animation anim_) {
        if (GlobalParam.param[39].GetState() == 2) {
            btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[39].GetState() == 1) {
            anim_.setRepeatCount(Animation.INFINITE);
            btnParStrLanguage.getIVParamVal_wait().startAnimation(anim_);
            btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrLanguage.getTVParamVal().setText("-");
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Loads fresh animation objects on each call and redraws only the disinfection and language
     * rows; the menu rows have no value to show.
     */
    private void RefreshStateParam() {

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DisinfMode_disp(anim);
        Language_disp(anim);
    }

    // Послать запрос сохранения параметра
    private void SendReqSaveParam(int adr_val_0, int n_val_0) {
        // Packet layout: byte 0 the current device code, bytes 1 and 2 zero, bytes 3 to 7 the
        // first five bytes of the BLE password, bytes 8 and 9 the address high then low, bytes 10
        // and 11 the value high then low. The password must yield at least five bytes or
        // getBytes()[4] throws.
        byte[] data = new byte[12];  // массив для передачи данных на сервер

        String passStr = GlobalParam.ble_password;
        byte pA = passStr.getBytes()[0];
        byte pB = passStr.getBytes()[1];
        byte pC = passStr.getBytes()[2];
        byte pD = passStr.getBytes()[3];
        byte pE = passStr.getBytes()[4];

        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;

        data[3] = pA;     // пароль 1
        data[4] = pB;     // пароль 2
        data[5] = pC;     // пароль 3
        data[6] = pD;     // пароль 4
        data[7] = pE;     // пароль 5

        // Big-endian split into two bytes: for address 3260, 3260 >> 8 = 12 and 3260 & 0xFF = 188,
        // stored as the signed byte -68; anything above 65535 loses its upper bits.
        data[8] = (byte) ((adr_val_0 >> 8) & 0xFF);
        data[9] = (byte) (adr_val_0 & 0xFF);

        data[10] = (byte) ((n_val_0 >> 8) & 0xFF);
        data[11] = (byte) (n_val_0 & 0xFF);

        // Шлем запрос в отложенном режиме
        if (mBluetoothLeService != null) {
            // The packet is queued only while the link is connected, but the delay flag below is
            // set whenever the service exists, so the next answer skips the accept-all step even
            // if nothing was sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            mBluetoothLeService.setFlDelayRefreshStatus(true);     // установить таймер отложки состояния параметров

        }// end if (mBluetoothLeService != null)
    }

    private void SetDispParam() {


    }

    // Обработчик таймера
    void TimerTick() {
        // Runs every 100 ms on the main thread; once the service reports a connection the list is
        // made visible, and nothing here hides it again.
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorService_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
    Обработка ответа сервера
    */
    private void ParsingAnswerServer(byte [] rx_mess) {

        // Reads indexes up to 22, so a message shorter than 23 bytes throws an index error partway
        // through.
        TextView TV_JuniorService_Time = findViewById(R.id.TV_JuniorSetting_Time);

        int len_rx = rx_mess.length;
        byte bCh  = rx_mess[10];
        byte bMin = rx_mess[11];
        byte bSec = rx_mess[12];
        byte bDay = rx_mess[13];
        byte bMes = rx_mess[14];
        byte bYea = rx_mess[15];
        // The header clock is built from bytes 10, 9 and 8 in that order, each turned into text by
        // MyConvert.ConvByteToStr.
        TV_JuniorService_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]));

        // Bytes 9 to 14 go to parameters 40 to 45, which the date/time write in callingBack sends
        // back as minute, hour, weekday, day, month and year; each byte is passed to
        // MyConvert.ConvByteToInt with a zero first byte.
        GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[9]));
        GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[10]));
        GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[11]));
        GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[12]));
        GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[13]));
        GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[14]));
        // Disinfection is byte 21 minus 3 (raw 4 becomes index 1, O2), matching the +3 added when
        // it is written; language is byte 22 unchanged.
        GlobalParam.param[24].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[21])-3);
        GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));

        // The date/time row label reads hour:minute, the weekday, then day.month. followed by a
        // fixed 20 and the year value from parameter 45.
        btnParStrDateTime.getTVParamName().setText(
                GlobalParam.param[41].GetValStr() + ":" +
                GlobalParam.param[40].GetValStr() + "   " +
                GlobalParam.param[42].GetValStr() + "   " +
                GlobalParam.param[43].GetValStr() + "." +
                GlobalParam.param[44].GetValStr() + ".20" +
                GlobalParam.param[45].GetValStr());
        // After a write the service's delay flag is set; the first answer after it only clears the
        // flag, so the spinner on the changed row stays until a later answer marks every parameter
        // accepted and redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {            // проверка отложки запроса
            GlobalParam.SetParamStateAllYes();  // Установка режима ПРИНЯТО для всех параметров
            RefreshStateParam();                // показать, какие параметры приняты

        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    // Остановка всех таймеров кнопок
    private void btnFinish() {

        // Stops the timer each row owns; called from onStop so no row timer outlives the activity.
        btnParStrGoCalibr.TimerCancel();
        btnParStrGoBandSend.TimerCancel();
        btnParStrGoVolumeDosing.TimerCancel();
        btnParStrGoDosingMode.TimerCancel();
        btnParStrGoAssignPump.TimerCancel();
        btnParStrDisinfMode.TimerCancel();
        btnParStrGoForseMode.TimerCancel();
        btnParStrGoDosPumpType.TimerCancel();
        btnParStrDateTime.TimerCancel();
        btnParStrGoPassAdj.TimerCancel();
        btnParStrGoPassService.TimerCancel();
        btnParStrGoAlarmLog.TimerCancel();
        btnParStrLanguage.TimerCancel();
        btnParStrGoSetPerifery.TimerCancel();
        btnParStrGoRemoteControl.TimerCancel();
        btnParStrSetDefault.TimerCancel();
    }

    // обработчик каллбэка кнопки вызова параметра
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        public BtnParamStringCallback() {}

        @Override
        public void callingBack(int button_num, int number_new_val) {
            // The chosen index plus 3 is written to address 3260; picking O2 (index 1) sends 4,
            // which the parser turns back into 1. State 1 then keeps the spinner on this row until
            // an answer is accepted.
            if (button_num == 24) {
                SendReqSaveParam(3260, number_new_val + 3);
                GlobalParam.param[24].SetState(1);
                RefreshStateParam();
                DisinfMode_disp(anim);

            } else if (button_num == 39) {
                // The language index is written unchanged to address 3530, with the same spinner
                // handling as row 24.
                SendReqSaveParam(3530, number_new_val);
                GlobalParam.param[39].SetState(1);
                RefreshStateParam();
                Language_disp(anim);
            } else if (button_num == 40) {      // дата/время
                // Шлем запрос в отложенном режиме
                String passStr = GlobalParam.ble_password;
                // Builds one 32-byte packet: the same 8-byte header as SendReqSaveParam, then six
                // 4-byte groups of address and value, each big-endian, for minute, hour, weekday,
                // day, month and year from parameters 40 to 45.
                byte pA = passStr.getBytes()[0];
                byte pB = passStr.getBytes()[1];
                byte pC = passStr.getBytes()[2];
                byte pD = passStr.getBytes()[3];
                byte pE = passStr.getBytes()[4];
                // Example: 2420 splits into high 9 and low 116, since 9 * 256 + 116 = 2420.
                byte addrMin_H = (byte) ((2420 >> 8) & 0xFF);
                byte addrMin_L = (byte) (2420 & 0xFF);
                byte valMin_H  = (byte) ((GlobalParam.param[40].GetVal() >> 8) & 0xFF);
                byte valMin_L  = (byte) (GlobalParam.param[40].GetVal() & 0xFF);
                byte addrHour_H = (byte) ((2410 >> 8) & 0xFF);
                byte addrHour_L = (byte) (2410 & 0xFF);
                byte valHour_H  = (byte) ((GlobalParam.param[41].GetVal() >> 8) & 0xFF);
                byte valHour_L  = (byte) (GlobalParam.param[41].GetVal() & 0xFF);
                byte addrWeekDay_H = (byte) ((2460 >> 8) & 0xFF);
                byte addrWeekDay_L = (byte) (2460 & 0xFF);
                byte valWeekDay_H  = (byte) ((GlobalParam.param[42].GetVal() >> 8) & 0xFF);
                byte valWeekDay_L  = (byte) (GlobalParam.param[42].GetVal() & 0xFF);
                byte addrDay_H = (byte) ((2430 >> 8) & 0xFF);
                byte addrDay_L = (byte) (2430 & 0xFF);
                byte valDay_H  = (byte) ((GlobalParam.param[43].GetVal() >> 8) & 0xFF);
                byte valDay_L  = (byte) (GlobalParam.param[43].GetVal() & 0xFF);
                byte addrMonth_H = (byte) ((2440 >> 8) & 0xFF);
                byte addrMonth_L = (byte) (2440 & 0xFF);
                byte valMonth_H  = (byte) ((GlobalParam.param[44].GetVal() >> 8) & 0xFF);
                byte valMonth_L  = (byte) (GlobalParam.param[44].GetVal() & 0xFF);
                byte addrYear_H = (byte) ((2450 >> 8) & 0xFF);
                byte addrYear_L = (byte) (2450 & 0xFF);
                byte valYear_H  = (byte) ((GlobalParam.param[45].GetVal() >> 8) & 0xFF);
                byte valYear_L  = (byte) (GlobalParam.param[45].GetVal() & 0xFF);
                byte[] data = new byte[32];  // массив для передачи данных на сервер
                data[0] = GlobalParam.BLE_CODE_DEV_CURR;
                data[1] = 0;
                data[2] = 0;
                data[3] = pA;     // пароль 1
                data[4] = pB;     // пароль 2
                data[5] = pC;     // пароль 3
                data[6] = pD;     // пароль 4
                data[7] = pE;     // пароль 5
                //Минуты
                data[8] = addrMin_H;
                data[9] = addrMin_L;
                data[10] = valMin_H;
                data[11] = valMin_L;
                //Часы
                data[12] = addrHour_H;
                data[13] = addrHour_L;
                data[14] = valHour_H;
                data[15] = valHour_L;
                //День недели
                data[16] = addrWeekDay_H;
                data[17] = addrWeekDay_L;
                data[18] = valWeekDay_H;
                data[19] = valWeekDay_L;
                //Дни
                data[20] = addrDay_H;
                data[21] = addrDay_L;
                data[22] = valDay_H;
                data[23] = valDay_L;
                //Месяцы
                data[24] = addrMonth_H;
                data[25] = addrMonth_L;
                data[26] = valMonth_H;
                data[27] = valMonth_L;
                //Года
                data[28] = addrYear_H;
                data[29] = addrYear_L;
                data[30] = valYear_H;
                data[31] = valYear_L;

// Шлем запрос в отложенном режиме
                if (mBluetoothLeService != null) {
                    // Same connection check, queue call and delay flag as SendReqSaveParam, so one
                    // combined write carries all six fields; unlike rows 24 and 39, no parameter
                    // state is changed here.
                    if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                    }
                    mBluetoothLeService.setFlDelayRefreshStatus(true);     // установить таймер отложки состояния параметров
                }
            }
        }

        /**
         * String and command events are accepted and ignored on this screen.
         */
        @Override
        public void callingBackString(int button_num, byte[] run_string) {
        }

        @Override
        public void callingBackCommand(int button_num, int command) {}

        /**
         * Every menu row leaves this screen the same way: unbind first, which closes BLE, then
         * start the target, after which onStop finishes this activity. Goto 200 is the only branch
         * that stays here and opens a confirmation dialog.
         */
        @Override
        public void callingBackGoto(int goto_num) {         // каллбэк входа в подменю
            if(goto_num == 4){

                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorCalibr.class);
                startActivity(intent);

            }else if(goto_num == 5){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorBandSet.class);
                startActivity(intent);

            }else if(goto_num == 6){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorVolumeDosing.class);
                startActivity(intent);

            }else if(goto_num == 7){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorDosingMode.class);
                startActivity(intent);
            }else if(goto_num == 8){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorAssignPump.class);
                startActivity(intent);

            }else if(goto_num == 9){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorForseMode.class);
                startActivity(intent);

            }else if(goto_num == 34){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorDosPumpType.class);
                startActivity(intent);

            }else if(goto_num == 13){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivitySetPassAdj.class);
                // Targets 13, 14 and 26 receive this screen's name under the lastActivity extra;
                // the other targets get no extra.
                intent.putExtra("lastActivity", "ActivityJuniorService");
                startActivity(intent);

            }else if(goto_num == 14){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivitySetPassService.class);
                intent.putExtra("lastActivity", "ActivityJuniorService");
                startActivity(intent);

            }else if(goto_num == 12){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorLogAlarm.class);
                startActivity(intent);

            }else if(goto_num == 29){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityJuniorSetPerifery.class);
                startActivity(intent);

            }else if(goto_num == 26){
                doUnbindService();      // отключаемся от периферии
                // переход на следующую активность
                Intent intent = new Intent(ActivityJuniorService.this, ActivityRemoteControl.class);
                intent.putExtra("lastActivity", "ActivityJuniorService");
                startActivity(intent);

            }else if(goto_num == 200){
                try {
                    // No and the back icon only close the dialog; Yes writes value 0 to address
                    // 180 through SendReqSaveParam and then closes it. Any exception while
                    // building or handling the dialog is dropped.
                    final Dialog dialog = new Dialog(ActivityJuniorService.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_def_confirm);
                    Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);
                    dialog.show();

                    button_confirm_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });

                    button_confirm_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // No parameter state is changed for this write, so no row shows a
                                // spinner, although SendReqSaveParam still sets the delay flag.
                                SendReqSaveParam(180, 0);

                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });

                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });

                }catch (Exception e) {}
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared in onPause and set in onServiceConnected, so each resume after a
        // pause binds again. On the first resume the bind has not completed, so
        // mBluetoothLeService is still null and ResendResume is skipped.
        if(!mIsBounding) {
            doBindService();
        }
        if(mBluetoothLeService !=null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing both flags makes the next onResume bind again; the service reference itself is
        // kept, so ResendPause and the later ResendResume still reach it.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService !=null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // отмена таймера
        timer.cancel();
        // Cancels the screen timer and every row timer, then finishes, so this screen is removed
        // once it stops being visible.
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    // вызывается в конце работы
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // doUnbindService checks mIsBound, so after the back button, a goto or cb_Finish has
        // already unbound, this call does nothing.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    // подключение к сервису BluetoothLeService
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service comes from its local binder; cbBLEServ is installed before OpenBLE, so
            // callbacks raised from then on already reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // установка публикуемых интерфейсов
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            // выполнили подключение к ble
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the connection to the service is lost unexpectedly;
            // clearing the reference makes the null checks skip all BLE work until the next bind.
            mBluetoothLeService = null;
            mIsBounding=false;
        }
    };

    // подключаемся к сервису
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed and the result arrives later in
        // mServiceConnection; mIsBound is set at once, so doUnbindService will unbind even before
        // the connection completes.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound=true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // BLE is closed on the service before unbinding, and mIsBound is cleared so repeated calls
        // from back, goto, cb_Finish and onDestroy unbind only once.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // Класс - временная задача
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's background thread and only posts message 0, so TimerTick runs on the
         * main thread.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * mIsBound means a bind was requested and not yet undone; mIsBounding means the connection
     * callback has arrived since the last onPause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    /**
     * Interface the service calls into: answers go to ParsingAnswerServer, a finish request
     * unbinds and closes the screen, icon states go to IconConnectStateDisp, and connect events
     * set fl_is_connected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);           // парсим принятые данные
        }
        @Override
        public void cb_Finish() {
            // Unbinding before finish closes BLE and releases the binding at once instead of
            // waiting for onDestroy.
            doUnbindService();      // отключаемся от периферии
            finish();               // убиваем Activity
        }
        @Override
        public void cb_IconState(int p_state) {
            IconConnectStateDisp(p_state);          // выводим иконку состояния соединения
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };
}
