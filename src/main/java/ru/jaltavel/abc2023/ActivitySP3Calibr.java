/*
 * Shows five calibration rows for the device chosen in GlobalParam.BLE_Sel_Device, and talks to
 * that device through a bound BluetoothLeService. Each received frame reaches ParsingAnswerServer
 * through the cbBLEServ callback. It copies fields into the shared GlobalParam.param table and the
 * calibration flags, then RefreshStateParam redraws every row from that table. Edits and commands
 * from the BtnParamString rows come back through BtnParamStringCallback, which builds 12-byte
 * write frames, queues them on the service and marks the edited parameter as waiting. A 100 ms
 * timer shows the list once the service reports a connection; the service is bound in onResume,
 * resending pauses in onPause, and the activity finishes in onStop.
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

public class ActivitySP3Calibr extends AppCompatActivity {


    private static final int LEN_WAIT_READ = 50;  //  длина в циклах 100 мс ожидания ответа, после которого повторяем запрос на чтение статуса устройства (ОМ)
    private static final int LEN_WAIT_WRITE = 1;  //  длина в циклах 100 мс ожидания ответа, после которого происходить повторная отправка сообщения

    /**
     * Used as the tag of every Log.v call in this activity.
     */
    public final String TAG = "ActivitySP3Setting";

    /**
     * Four rows are built with a code equal to the GlobalParam.param index they display (46, 47,
     * 51, 52); the filter-pump row is built with code 53 but displays param 25.
     */
    private BtnParamString btnParStrTCorect;
    private BtnParamString btnParStrpHCorect;
    private BtnParamString btnParStrCalibrpHLow;
    private BtnParamString btnParStrCalibrpHHi;
    private BtnParamString btnParStrCalibrFiltPump;

    private LinearLayout LL_SP3Setting_List;

    /**
     * Set to true by cb_IsConn and cleared in onPause; TimerTick does not read it and asks the
     * service directly instead.
     */
    private boolean fl_is_connected = false;   // Флаг - соединен с ВМ и может получать данные с ВМ

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;
    /**
     * Decoded from status-byte bits on every parsed answer; when true, the matching row gets the
     * "OK  " prefix.
     */
    private boolean fl_calibr_pH_Low_is_ok = false;
    private boolean fl_calibr_pH_Hi_is_ok = false;
    private boolean fl_calibr_filt_pump_is_ok = false;
    Animation anim;
    Animation anim_small;

    /**
     * Holds the drawable started for icon state 0, so the frame animation keeps running after
     * IconConnectStateDisp returns.
     */
    AnimationDrawable mAnimation;

    private TextView mTextView;

    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; both send methods and
     * onResume/onPause check it before use.
     */
    private BluetoothLeService mBluetoothLeService;


    private boolean flDelayRefreshStatus;            // Флаг - была успешная запись - запрет перерисовки изображений с параметрами в потоке функции


 /////////////////////////////////////////   Блок InterfaceBLEServ
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
        new BluetoothLeService.InterfaceBLEServ() {    //  интерфейс для ответа с BluetoothLeService
            // Every frame the service delivers is parsed at once, with no queueing in the
            // activity.
            @Override
            public void cb_SendToParse(final byte[] message) {   //  получить из блютуз данные
                ParsingAnswerServer(message);
            }

            @Override
            public void cb_Finish() {  //  отключение - необходимо завершить работу с BluetoothLeService
                // The service is closed and unbound first, then the activity finishes.
                doUnbindService();
                finish();
            }

            @Override
            public void cb_IconState(int mode) {   //  для отображения состояния иконки связи
                IconConnectStateDisp(mode);
            }

            @Override
            public void cb_IsConn() {   //  соединение с ВМ успешно выполнено
                // Only records the connection; list visibility is driven by TimerTick polling
                // mBluetoothLeService.isConnected().
                fl_is_connected = true;
            }
        };


    /////////////////////////////////////////   Блок Timer
    private Timer timer;
    private Handler handler_tim; // Этот хэндлер настроен на однопоточное использование. В основном через него тик таймера
    /**
     * run executes on the Timer's background thread, so it only posts an empty message and leaves
     * all view work to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


    /**
     * Order matters: the globals are set, the timer started, the rows built and the callback
     * registered here, and the service is bound later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // These globals are written here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;  //  длина в циклах 100 мс ожидания ответа, после которого повторяем запрос на чтение
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;  //  длина в циклах 100 мс ожидания ответа, после которого происходить повторная отправка сообщения
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;   //  Адрес ble уарактеристики для данного окна
        /////////////////////////////////////////   Начало Timer
        handler_tim = new Handler(){       // Этот хэндлер будет принимать сообщения от таймера в потоке таймера и передавать их в одопоточном режиме в главный поток
            // Any message reaching this handler, whatever its what field, runs TimerTick on the
            // thread that created the handler in onCreate, which is the main thread.
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first tick runs at once and then one every 100 ms, until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // Precondition: GlobalParam.BLE_Sel_Device must be non-null here; its address also becomes
        // GlobalParam.currDeviceAddress for the rest of the program.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();  // Мак адрес текущего устройства
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;


        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the code passed back in BtnParamStringCallback, which is how
        // callingBack and callingBackCommand know which row fired.
        btnParStrCalibrpHLow = new BtnParamString(this, 46, "pH Low:", 12);
        btnParStrCalibrpHHi = new BtnParamString(this, 47, "pH Hi:", 12);
        btnParStrpHCorect = new BtnParamString(this, 51, "Коррекция pH:",  2);
        btnParStrTCorect = new BtnParamString(this, 52, "Коррекция tC:",  2);
        btnParStrCalibrFiltPump = new BtnParamString(this, 53, "Ф. НАСОС:",  12); //Калибровка Ф.НАСОСа

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);

        LL_SP3Setting_List.addView(btnParStrCalibrpHLow);
        LL_SP3Setting_List.addView(btnParStrCalibrpHHi);
        LL_SP3Setting_List.addView(btnParStrpHCorect);
        LL_SP3Setting_List.addView(btnParStrTCorect);
        LL_SP3Setting_List.addView(btnParStrCalibrFiltPump);

        LL_SP3Setting_List.setVisibility(View.GONE);  // Прячем список до установления связи

        ActivitySP3Calibr.BtnParamStringCallback ParamStringCB = new ActivitySP3Calibr.BtnParamStringCallback();   //  Обработчик на изменение параметров в кнопках
        // The handler is registered through a static BtnParamString method, not on each button
        // instance.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Parameter states are reset before the first draw, so the rows render from those states
        // until the first answer arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The service is unbound before the service screen is started; any exception is
                // swallowed, so a failure leaves the user on this screen.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3Calibr.this, ActivitySP3Service.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                    //  Handle Exception
                }
            }
        });

    }

    /**
     * super is not called, so the default back handling does not run; leaving happens by starting
     * ActivitySP3Service, after which onStop finishes this activity.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3Calibr.this, ActivitySP3Service.class);
            startActivity(intent);
        }
        catch (Exception e) {
            //  Handle Exception
        }
    }



    /*****************************************  Отображение и анимация иконки на панели     ********************************************************/
    private synchronized void IconConnectStateDisp(int state_icon){
        // The view is looked up on every call; a state other than 0, 1 or 2 leaves the icon as it
        // was, and only state 0 starts an animation.
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        if (state_icon == 0){       // Отображаем красную анимацию подключения
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);   // Не доступен
            mAnimation = (AnimationDrawable)IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state_icon == 1){
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state_icon == 2){
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }


    /*****************************************  Отображение Параметров     ********************************************************/
    private void CalibrpHLow_disp(Animation anim) {
        String prefix =  "";
        if (fl_calibr_pH_Low_is_ok)   prefix = "OK  ";

        String str_pH_val_with_pref;
        // Any current value of 1000 or more is shown as "-.-": 1000 gives "-.-", while 999 gives
        // param 8's own GetValStr text.
        if (GlobalParam.param[8].GetVal()>=1000)
        {
            str_pH_val_with_pref = "-.-";
        }
        else
        {
            str_pH_val_with_pref = GlobalParam.param[8].GetValStr();
        }

        if (GlobalParam.param[46].GetState() == 2) {    // Если получен от ВМ - отображаем это значение
            // Example: with the Low flag set and param 8 at 1000, the text is "OK  (Тек: -.-) "
            // followed by param 46's value string.
            String res_str = prefix + "(Тек: " + str_pH_val_with_pref + ") " + GlobalParam.param[46].GetValStr();
            btnParStrCalibrpHLow.getTVParamVal().setText(res_str);
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[46].GetState() == 1){    // Ожидаем ответ от ВМ - отображаем анимацию
            // INFINITE repeat keeps the icon spinning until a later redraw leaves state 1 and
            // calls clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHLow.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            String res_str = "-.-";
            btnParStrCalibrpHLow.getTVParamVal().setText(res_str);
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        }

    }


    /**
     * Same three-state logic as the pH Low row, but without the current-value part; the "OK  "
     * prefix comes from status bit 2.
     */
    private void CalibrpHHi_disp(Animation anim) {
        String prefix =  "";
        if (fl_calibr_pH_Hi_is_ok)   prefix = "OK  ";

        if (GlobalParam.param[47].GetState() == 2) {    // Если получен от ВМ - отображаем это значение
            String res_str = prefix+ GlobalParam.param[47].GetValStr();
            btnParStrCalibrpHHi.getTVParamVal().setText(res_str);
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[47].GetState() == 1){    // Ожидаем ответ от ВМ - отображаем анимацию
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHHi.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            String res_str = "-.-";
            btnParStrCalibrpHHi.getTVParamVal().setText(res_str);
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * No prefix here, because the parsed status byte has no bit for this parameter.
     */
    private void CalibrpHCorect_disp(Animation anim) {

        if (GlobalParam.param[51].GetState() == 2) {    // Если получен от ВМ - отображаем это значение
            String res_str = GlobalParam.param[51].GetValStr();
            btnParStrpHCorect.getTVParamVal().setText(res_str);
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[51].GetState() == 1){    // Ожидаем ответ от ВМ - отображаем анимацию
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrpHCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrpHCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            String res_str = "-.-";
            btnParStrpHCorect.getTVParamVal().setText(res_str);
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        }

    }

/**
 * Mirrors CalibrpHCorect_disp for param 52, which is parsed as a signed value.
 */
private void CalibrTCorect_disp(Animation anim) {

        if (GlobalParam.param[52].GetState() == 2) {    // Если получен от ВМ - отображаем это значение
            String res_str = GlobalParam.param[52].GetValStr();
            btnParStrTCorect.getTVParamVal().setText(res_str);
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[52].GetState() == 1){    // Ожидаем ответ от ВМ - отображаем анимацию
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrTCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrTCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            String res_str = "-.-";
            btnParStrTCorect.getTVParamVal().setText(res_str);
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        }


    }

    /**
     * The pump value appears only when the calibration flag is set. With state 2 and the flag
     * clear, the text is "" + " " + "--.-" = " --.-"; with the flag set it is "OK  " + " " + param
     * 25's string.
     */
    private void CalibrFiltPamp_disp(Animation anim) {
        String prefix =  "";
        if (fl_calibr_filt_pump_is_ok)   prefix = "OK  ";

        String str_filt_pump = "--.-";
        if (fl_calibr_filt_pump_is_ok) {
            str_filt_pump =  GlobalParam.param[25].GetValStr();
        }

        if (GlobalParam.param[25].GetState() == 2) {    // Если получен от ВМ - отображаем это значение
            String res_str = prefix + " " + str_filt_pump;
            btnParStrCalibrFiltPump.getTVParamVal().setText(res_str);
            btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[25].GetState() == 1){    // Ожидаем ответ от ВМ - отображаем анимацию
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            String res_str = "--.-";
            btnParStrCalibrFiltPump.getTVParamVal().setText(res_str);
            btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Both animations are reloaded from resources on every call, and only anim is passed to the
     * five row methods.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        CalibrpHLow_disp(anim);
        CalibrpHHi_disp(anim);
        CalibrpHCorect_disp(anim);
        CalibrTCorect_disp(anim);
        CalibrFiltPamp_disp(anim);
    }

    /**
     * Frame layout: byte 0 is the device code, bytes 1–2 are zero, bytes 3–7 are the first five
     * password bytes, bytes 8–9 are the address high byte first, and bytes 10–11 are the value
     * high byte first.
     */
    private void SendReqSaveParam(int addr_elem, int value) {

        // Преобразуем данные в формат байтов
        byte low_byte, high_byte;

       int len_inquiry = 20;


        byte gg0, gg1, gg2, gg3, gg4;       // для представления пароля в байтовом виде

        // Прочитали пароль в байты
        byte[] etalon_pass_byte = GlobalParam.ble_password.getBytes();
        // Precondition: ble_password.getBytes() must yield at least five bytes, or these reads
        // throw ArrayIndexOutOfBoundsException; any bytes after the fifth are not sent.
        gg0 = etalon_pass_byte[0];
        gg1 = etalon_pass_byte[1];
        gg2 = etalon_pass_byte[2];
        gg3 = etalon_pass_byte[3];
        gg4 = etalon_pass_byte[4];

        byte[] message = new byte[12];
        message[0] = GlobalParam.BLE_CODE_DEV_CURR;
        message[1] = 0;
        message[2] = 0;
        message[3] = gg0;   //  пароль
        message[4] = gg1;
        message[5] = gg2;
        message[6] = gg3;
        message[7] = gg4;
        // Example: addr_elem 3230 is 0x0C9E, so message[8] = 0x0C and message[9] = 0x9E.
        low_byte = (byte)(addr_elem & 0xFF);
        high_byte = (byte)((addr_elem >> 8) & 0xFF);
        message[8] = high_byte;
        message[9] = low_byte;

        // Only the low 16 bits are sent. A negative value such as -5 goes out as 0xFF, 0xFB
        // (16-bit two's complement), and 70000 (0x11170) goes out as 0x11, 0x70.
        low_byte = (byte)(value & 0xFF);
        high_byte = (byte)((value >> 8) & 0xFF);
        message[10] = high_byte;
        message[11] = low_byte;


        // When the link is not in STATE_CONNECTED the frame is dropped, yet the delay flag below
        // is still set while the service exists.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){     // Если есть связь с сервером то посылаем сообщение выбранной характеристике
                mBluetoothLeService.ResendsetDataToQueue(message,  message.length, 5, len_inquiry, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes ParsingAnswerServer skip one redraw, so the row just put into state 1 keeps
            // its spinner instead of being overwritten by the next answer.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    /**
     * Builds the same 12-byte frame as SendReqSaveParam, with the command code in the address
     * bytes and a zero value.
     */
    private void SendReqSaveParamCmd(int command_addr) {

        // Преобразуем данные в формат байтов
        byte low_byte, high_byte;

        int len_inquiry = 20;

        byte gg0, gg1, gg2, gg3, gg4;       // для представления пароля в байтовом виде

        // Прочитали пароль в байты
        byte[] etalon_pass_byte = GlobalParam.ble_password.getBytes();
        gg0 = etalon_pass_byte[0];
        gg1 = etalon_pass_byte[1];
        gg2 = etalon_pass_byte[2];
        gg3 = etalon_pass_byte[3];
        gg4 = etalon_pass_byte[4];


        byte[] message = new byte[12];
        message[0] = GlobalParam.BLE_CODE_DEV_CURR;
        message[1] = 0;
        message[2] = 0;
        message[3] = gg0;   //  пароль
        message[4] = gg1;
        message[5] = gg2;
        message[6] = gg3;
        message[7] = gg4;
        low_byte = (byte)(command_addr & 0xFF);
        high_byte = (byte)((command_addr >> 8) & 0xFF);
        message[8] = high_byte;
        message[9] = low_byte;

        message[10] = 0;
        message[11] = 0;



        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){     // Если есть связь с сервером то посылаем сообщение выбранной характеристике
                mBluetoothLeService.ResendsetDataToQueue(message,  message.length, 5, len_inquiry, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam(){

    }

    /**
     * Precondition: rx_mess must hold at least 50 bytes (index 49 is read); the length is only
     * logged, not checked, before these reads.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {  // Разбираем ответ сервера

        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte
                b15,
                b16,
                b17,
                b18,
                b_status_set,
                b20;



        // Bytes 10, 9 and 8, in that order, are each turned into text and joined with colons for
        // the time label.
        String str_time = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        b15 = rx_mess[15];
        b16 = rx_mess[16];
        b17 = rx_mess[17];
        b18 = rx_mess[18];
        b_status_set   = rx_mess[19];       // флаг сеты статусов
        b20 = rx_mess[20];                            // Ответ на команду выполнен
        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        TV_SP3Setting_Time.setText(str_time);

        // Params 51 and 52 are decoded as signed pairs and 46 and 47 as unsigned. Each of these
        // gets value, min and max from three consecutive byte pairs, while params 8 and 25 get
        // only a value.
        GlobalParam.param[51].SetVal(MyConvert.ConvByteToSignInt(rx_mess[22], rx_mess[23]));    // Корекция pH
        GlobalParam.param[51].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[51].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[46].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));    // Калибровка pH-low
        GlobalParam.param[46].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[46].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));


        GlobalParam.param[47].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));    // Калибровка pH-hi
        GlobalParam.param[47].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[47].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));     //  pH текущее

        GlobalParam.param[25].SetVal(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));    // Ф. Насос

        // Корекция Температуры
        GlobalParam.param[52].SetVal(MyConvert.ConvByteToSignInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[52].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[44], rx_mess[45]));
        GlobalParam.param[52].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[46], rx_mess[47]));

// Bit tests on the status byte: 0x23 sets all three flags, 0x02 sets only the Hi flag, and 0x00
// clears all of them.
if ((b_status_set&1) != 0) fl_calibr_pH_Low_is_ok = true;
else  fl_calibr_pH_Low_is_ok = false;

if ((b_status_set&2) != 0) fl_calibr_pH_Hi_is_ok = true;
else  fl_calibr_pH_Hi_is_ok = false;

        if ((b_status_set&0x20) != 0) fl_calibr_filt_pump_is_ok = true;
        else  fl_calibr_filt_pump_is_ok = false;

        // A zero in byte 20 resets the command state of the three rows that send commands; the two
        // correction rows are not touched.
        if(b20 == 0) {
            btnParStrCalibrpHLow.setPoolCmd(0);
            btnParStrCalibrpHHi.setPoolCmd(0);
            btnParStrCalibrFiltPump.setPoolCmd(0);
        }
        // If a write was just queued, this answer only clears the flag and leaves the rows as they
        // are; the following answer marks all states and redraws.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);

    }

    /**
     * Stops each row's own timer; called from onStop so no row timer outlives the activity.
     */
    private void btnFinish() {   //  Кнопки закрытия
        btnParStrCalibrpHLow.TimerCancel();
        btnParStrCalibrpHHi.TimerCancel();
        btnParStrpHCorect.TimerCancel();
        btnParStrTCorect.TimerCancel();
        btnParStrCalibrFiltPump.TimerCancel();

    }

    /*****************************************  Выполнение отображения     ********************************************************/
    void TimerTick() {
        // Once the list is made visible it is never hidden again here, even if the connection
        // drops.
        if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected() == true)) {

            LL_SP3Setting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * mIsBound is set right after the bind request, before onServiceConnected runs, so
     * doUnbindService will unbind even if the connection never completed.
     */
    void doBindService() {
        Intent mGattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(mGattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        // mIsBounding is true only between onServiceConnected and the next onPause or disconnect,
        // so each resume that follows a pause calls bindService again.
        if (!mIsBounding) {
            doBindService();
        }

        // On the first resume the service is still null, so ResendResume runs only on later
        // resumes.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    /**
     * The mIsBound guard stops a second unbind when the back button and then onDestroy both call
     * this method.
     */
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

    @Override
    protected void onPause() {        //  В pause и в stop ресурсы освобождаем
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
        // The timer is created only in onCreate and finish follows, so this screen is never
        // resumed with a cancelled timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Starts as true, so doUnbindService acts even if doBindService has not run yet.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is registered before OpenBLE, so frames produced by opening already
            // reach cbBLEServ.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes both send methods and the lifecycle calls skip the
            // service until it reconnects.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };




    /**
     * Turns row events into device writes: a value edit becomes an address/value frame, and a
     * start or stop request becomes a command frame.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {                      // Callback функции, вызываемые из кнопок BtnParamString

@Override
public void callingBack(int code_param, int val) {

    // Code-to-address mapping: 46→3230, 47→3240, 51→3205, 52→3241. Any other code, 53 included,
    // sends nothing here.
    if (code_param == 46) {                                                 // В зависимости от кода параметра выбрать нужный адрес
        SendReqSaveParam(3230, val );
        // State 1 makes the redraw show the spinner until an answer arrives and a later redraw
        // marks the states again.
        GlobalParam.param[46].SetState(1);
        RefreshStateParam();
        CalibrpHLow_disp(anim);
    }

    else if (code_param == 47) {
        SendReqSaveParam(3240, val );
        GlobalParam.param[47].SetState(1);
        RefreshStateParam();
        CalibrpHHi_disp(anim);
    }
    else if (code_param == 51) {
        SendReqSaveParam(3205, val );
        GlobalParam.param[51].SetState(1);
        RefreshStateParam();
        CalibrpHCorect_disp(anim);
    }
    else if (code_param == 52) {
        SendReqSaveParam(3241, val );
        GlobalParam.param[52].SetState(1);
        RefreshStateParam();
        CalibrTCorect_disp(anim);
    }

}

    @Override
    public void callingBackGoto(int code_param) {

    }

    @Override
    public void callingBackString(int code, byte[] array) {

    }

    @Override
    public void callingBackCommand(int code_param, int val_command) {       // Вызывается при команде из кнопки: 1 - начать калибровку, 0 - остановить

    if (code_param == 46) {                                                 // В зависимости от кода параметра выбрать нужную команду
        if (val_command == 1){
            SendReqSaveParamCmd(201);
        }
        else if (val_command == 0){
            SendReqSaveParamCmd(206);
        }
    }
    else if (code_param == 47) {
        if (val_command == 1){
            SendReqSaveParamCmd(202);
        }
        else if (val_command == 0){
            SendReqSaveParamCmd(207);
        }

    }
    else if (code_param == 53) {        //  Калибровка Ф. насоса
        if (val_command == 1){
            SendReqSaveParamCmd(211);
        }
        else if (val_command == 0){
            SendReqSaveParamCmd(212);
        }

    }


    }
}

}
