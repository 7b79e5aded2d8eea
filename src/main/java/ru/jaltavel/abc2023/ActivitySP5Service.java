/*
 * Shows a service-settings screen for the BLE device chosen earlier: a list of buttons that open
 * sub-screens, a date/time row, a language setting and a reset-to-defaults action. onCreate sets
 * the shared GlobalParam values for this screen, and onResume then binds to BluetoothLeService.
 * Answer packets arrive through cbBLEServ, are parsed by ParsingAnswerServer into
 * GlobalParam.param[39..45], and the screen is redrawn from there. Writes go out as
 * password-prefixed packets queued on the service. A 100 ms Timer posts to a UI-thread Handler
 * that reveals the list once the service reports a connection, and each navigation branch unbinds
 * before starting the next activity.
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

public class ActivitySP5Service extends AppCompatActivity
{
    public final String TAG = "ActivitySP5Service";
    /**
     * Both wait lengths are copied into GlobalParam in onCreate; LEN_WAIT_WRITE_CURR is the value
     * later passed to ResendsetDataToQueue for every write from this screen.
     */
    private final static int LEN_WAIT_READ = 22;        // ожидание чтения
    private final static int LEN_WAIT_WRITE = 1;      // ожидание записи
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean fl_is_connected = false;
    private Timer timer;
    private Handler handler_tim;
    /**
     * mIsBound guards doUnbindService so that it unbinds at most once per bind; mIsBounding is set
     * when the service connects and cleared in onPause, so that onResume binds again only when
     * needed.
     */
    boolean mIsBound = true, mIsBounding = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();    // массив указателей на CheckBox
    private int check_pos;
    private LinearLayout LL_SP5Service_List;
    private boolean flDelayRefreshStatus;

    Animation anim, anim_small;

    private BtnParamString btnParStrGoCalibr;
    private BtnParamString btnParStrGoBandSend;
    private BtnParamString btnParStrGoVolumeDosing;
    private BtnParamString btnParStrGoDosingMode;
    private BtnParamString btnParStrGoForseMode;
    private BtnParamString btnParStrGoDosPumpType;
    private BtnParamString btnParStrGoWashingDuration;
    private BtnParamString btnParStrGoIonSet;
    private BtnParamString btnParStrGoViewParam;
    private BtnParamString btnParStrDateTime;
    private BtnParamString btnParStrGoPassAdj;
    private BtnParamString btnParStrGoPassService;
    private BtnParamString btnParStrLanguage;
    private BtnParamString btnParStrGoAlarmLog;
    private BtnParamString btnParStrGoSetPerifery;
    private BtnParamString btnParStrGoRemoteControl;
    private BtnParamString btnParStrSetDefault;
    private TextView mTextView;
    AnimationDrawable mAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_setting);

        // These shared settings must be in place before the service is bound in onResume, because
        // the service and the write calls below read them for this screen's characteristic and
        // timing.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

        // ---------------------------------------------------------------------------------------------
        // Запускаем таймер
        handler_tim = new Handler()
        {
            // The Handler is created on the thread that runs onCreate (the UI thread), so
            // TimerTick runs there and may touch views even though the Timer fires on its own
            // thread.
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        // Fires at once and then every 100 ms until onStop cancels it; each tick only sends an
        // empty message to handler_tim.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);       // каждые 100мс

        // ---------------------------------------------------------------------------------------------
        // Выбранное устройство
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // Needs GlobalParam.BLE_Sel_Device to be set before this activity starts; the display name
        // comes from ActivityMainWin.GetDeviceMyName, given the address and the device's own name.
        // The address is also stored globally as the current device.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // ---------------------------------------------------------------------------------------------
        // Адрес и имя устройства
        final TextView TV_SP5Service_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Service_TopNamePool.setText(mDeviceName);

        final TextView TV_SP5Service_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Service_TopAddrPool.setText(mDeviceAddress);

        // ---------------------------------------------------------------------------------------------
        btnParStrGoCalibr = new BtnParamString(ActivitySP5Service.this, 4, "КАЛИБРОВКА ЗОНДОВ", 0); // переход на страниц настройки
        // The second constructor argument is the id that comes back as id_txt in
        // BtnParamStringCallback, so callingBackGoto and callingBack branch on these same numbers
        // (4, 5, 6 … 200).
        btnParStrGoBandSend = new BtnParamString(ActivitySP5Service.this, 5, "ДИАПАЗОНЫ УСТАВОК", 0);
        btnParStrGoVolumeDosing = new BtnParamString(ActivitySP5Service.this, 6, "ОБЪЕМЫ ДОЗИРОВОК", 0);
        btnParStrGoDosingMode = new BtnParamString(ActivitySP5Service.this, 7, "РЕЖИМЫ ДОЗИРОВАНИЯ", 0);
        btnParStrGoIonSet = new BtnParamString(ActivitySP5Service.this, 32, "НАСТРОЙКА ИОНИЗ.", 0);
        btnParStrGoViewParam = new BtnParamString(ActivitySP5Service.this, 33, "ОТОБРАЖЕНИЕ ПАРАМ.", 0);
        btnParStrGoForseMode = new BtnParamString(ActivitySP5Service.this, 9, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.", 0);
        btnParStrGoDosPumpType  = new BtnParamString(ActivitySP5Service.this, 34, "ТИП ДОЗ. НАСОСОВ", 0);
        btnParStrGoWashingDuration = new BtnParamString(ActivitySP5Service.this, 10, "ИНТЕРВАЛЫ ПРОМЫВКИ", 0);
        // Id 40 is the date/time row: its name text is overwritten with the parsed time and date
        // in ParsingAnswerServer, and a save on it sends the six-field packet in callingBack.
        btnParStrDateTime = new BtnParamString(ActivitySP5Service.this, 40,"", 8);
        btnParStrGoPassAdj = new BtnParamString(ActivitySP5Service.this, 13, "ПАРОЛЬ НАСТРОЙКИ", 0);
        btnParStrGoPassService = new BtnParamString(ActivitySP5Service.this, 14, "ПАРОЛЬ СЕРВИС", 0);
        btnParStrGoAlarmLog = new BtnParamString(ActivitySP5Service.this, 12, "СПИСОК СОБЫТИЙ", 0);
        // Id 39 is the language row; it is given GlobalParam.Language, the same array that
        // Language_disp indexes with param[39]'s value.
        btnParStrLanguage = new BtnParamString(ActivitySP5Service.this, 39, "Language:", 19, GlobalParam.Language);
        btnParStrGoSetPerifery = new BtnParamString(ActivitySP5Service.this, 29, "НАСТРОЙКА ПЕРИФЕРИИ", 0);
        btnParStrGoRemoteControl = new BtnParamString(ActivitySP5Service.this, 26, "УДАЛЕННОЕ УПРАВЛЕНИЕ", 0);
        btnParStrSetDefault = new BtnParamString(ActivitySP5Service.this, 200, "УСТ. ПО УМОЛЧАНИЮ", 0);

        // The order of addView calls sets the order of the rows on screen.
        LL_SP5Service_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Service_List.addView(btnParStrGoCalibr);
        LL_SP5Service_List.addView(btnParStrGoBandSend);
        LL_SP5Service_List.addView(btnParStrGoVolumeDosing);
        LL_SP5Service_List.addView(btnParStrGoDosingMode);
        LL_SP5Service_List.addView(btnParStrGoIonSet);
        LL_SP5Service_List.addView(btnParStrGoViewParam);
        LL_SP5Service_List.addView(btnParStrGoForseMode);
        LL_SP5Service_List.addView(btnParStrGoDosPumpType);
        LL_SP5Service_List.addView(btnParStrGoWashingDuration);
        LL_SP5Service_List.addView(btnParStrDateTime);
        LL_SP5Service_List.addView(btnParStrGoPassAdj);
        LL_SP5Service_List.addView(btnParStrGoPassService);
        LL_SP5Service_List.addView(btnParStrGoAlarmLog);
        LL_SP5Service_List.addView(btnParStrGoSetPerifery);
        LL_SP5Service_List.addView(btnParStrGoRemoteControl);
        LL_SP5Service_List.addView(btnParStrSetDefault);

        // --------------------------------------------------------------------------------------
        LL_SP5Service_List.setVisibility(View.GONE);      // пока скрыть, после подключения показать
        // Sets the bounds of parameter 39 (language) from the size of the language array, for
        // example 0 to 3 for three entries.
        GlobalParam.param[39].SetValMin(0);
        GlobalParam.param[39].SetValMax(GlobalParam.Language.length);


        // Registered through a static method of BtnParamString; this is how button actions reach
        // callingBack and callingBackGoto below.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // -----------------------------------------------------------------------------------------------------------------------------
        // Подготовить параметры
        GlobalParam.SetParamStateAllRCV();
        // Marks every parameter as awaiting data and draws that state once, before any answer has
        // arrived.
        RefreshStateParam();

        // ---------------------------------------------------------------------------------------------
        // кнопка назад
        final ImageButton IB_SP5Service_Back = findViewById(R.id.IB_SP5Setting_Back);
        // Unbinds from the service before opening ActivitySP5ESC; any exception is swallowed, so a
        // failure leaves the user on this screen. onStop then finishes this activity.
        IB_SP5Service_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Отключаемся от сервиса
                    doUnbindService();

                    Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5ESC.class);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    // Системная кнопка назад
    @Override
    public void onBackPressed()
    {
        try
        {
            // Same path as the on-screen back button: unbind, then go to ActivitySP5ESC without
            // calling the default back behaviour.
            doUnbindService();

            Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5ESC.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Отображает состояние соединения
    private synchronized void IconConnectStateDisp(int m)
    {

        // Synchronized because service callbacks may call it. Values other than 0, 1 or 2 leave
        // the icon unchanged.
        final ImageView IV_SP5Service_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);


        // For state 0 the background is an animation drawable, so it is read back and started; the
        // other states use static images.
        if (m == 0)     // устройство не подключено к сервису
        {
            IV_SP5Service_StateConnect.setBackgroundResource(R.drawable.anim_connect);

            // анимация
            mAnimation = (AnimationDrawable) IV_SP5Service_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (m == 1)                                                  // сервис занаходится в процессе подключения к устройству
        {
            IV_SP5Service_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (m == 2)                                             // сервис подключился к устроиству
        {
            IV_SP5Service_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // -----------------------------------------------------------------------------------
    // Отображаем язык
    private void Language_disp(Animation anim) {
        // State 2 shows the language name, taken from GlobalParam.Language at the index given by
        // param[39]'s value; state 1 hides the text and spins the wait icon without end; any other
        // state shows "-".
        if (GlobalParam.param[39].GetState () == 2 ) {
            btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
        else
        if (GlobalParam.param[39].GetState () == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLanguage.getIVParamVal_wait().startAnimation(anim);
            btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrLanguage.getTVParamVal().setText("-");
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
    }

    // -----------------------------------------------------------------------------------
    // Обновляем отображение состояния параметров
    private void RefreshStateParam() {
        // Both animations are reloaded on every call, and the new anim is the one passed to
        // Language_disp; callingBack also passes this field later.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        Language_disp(anim);
    }

    // =====================================================================================================
    // формируем на отправку посылку
    //     -Формат запроса:
    //    0   CODE
    //    1   0
    //    2   0
    //    3..7           PASSWORD
    //    8   HIGH_ADDR
    //    9   LOW_ADDR
    //   10   DATA_H
    //   11   DATA_L
    // =====================================================================================================
    private void SendReqSaveParam(int addr_elem, int d)
    {
        // Builds a 12-byte write request. For example, addr_elem 3530 with d = 1 gives bytes 8..11
        // = 0x0D, 0xCA, 0x00, 0x01, since 13·256 + 202 = 3530.
        byte [] data;                   // массив данных на отправку
        int cc = 0;

        // The first five bytes of the password's default-charset encoding fill bytes 3..7; the
        // password must encode to at least five bytes or the indexing below throws.
        byte [] str_passw = GlobalParam.ble_password.getBytes();

        data = new byte[12];
        data[cc++] = GlobalParam.BLE_CODE_DEV_CURR;
        data[cc++] = 0;
        data[cc++] = 0;
        data[cc++] = str_passw[0];
        data[cc++] = str_passw[1];
        data[cc++] = str_passw[2];
        data[cc++] = str_passw[3];
        data[cc++] = str_passw[4];
        // Address and data are written high byte first; only the low 16 bits are kept, so 70000
        // (0x11170) would go out as 0x1170.
        data[cc++] = (byte)((addr_elem >> 8) & 0xFF);   // адрес HI
        data[cc++] = (byte)(addr_elem & 0xFF);          // адрес LO
        data[cc++] = (byte)((d>>8) & 0xFF);
        data[cc++] = (byte)(d & 0xFF);

        // The packet is queued only while the link reports STATE_CONNECTED; otherwise it is
        // dropped.
        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);

            // Set whenever the service exists, even if nothing was queued. The next parsed answer
            // then only clears this flag instead of marking all parameters as received, so a wait
            // spinner stays up for one more answer after a write.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    // =====================================================================================================
    private void SetDispParam()
    {
    }

    // =====================================================================================================
    // Таймер
    // =====================================================================================================
    void TimerTick()
    {
        // Only reveals the list, and only once the service reports a connection; nothing here
        // hides the list again.
        if (mBluetoothLeService!= null)
        {
            boolean fl = mBluetoothLeService.isConnected();
            if (fl)                 // соединение установлено
            {
                LL_SP5Service_List.setVisibility(View.VISIBLE);
            }
        }
    }

    // =====================================================================================================
    // Парсинг ответа от cервера
    // =====================================================================================================
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Reads indexes up to 21, so a packet must be at least 22 bytes long.
        int len = rx_mess.length;                                     // длина в байтах пакета данных из BLE

        byte ss = rx_mess[10];
        byte mm = rx_mess[11];
        byte hh = rx_mess[12];

        byte iday = rx_mess[13];
        byte imesyac = rx_mess[14];
        byte igod = rx_mess[15];

        // ----------------------------------------------------------------------------------
        // Отображаем полученный пакет

        // время в формате hh:mm:ss
        final TextView TV_SP5Service_Time = findViewById(R.id.TV_SP5Setting_Time);
        // Hours:minutes:seconds are taken from bytes 10, 9 and 8, each formatted by
        // MyConvert.ConvByteToStr.
        TV_SP5Service_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // --------------------------------------------------------------------------------------
        GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[9]));      // время/дата
        // Bytes 9 to 14 go into parameters 40 to 45 in order, each built with a zero high byte, so
        // every value lies in 0..255 if ConvByteToInt reads the byte as unsigned.
        GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[10]));
        GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[11]));
        GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[12]));
        GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[13]));
        GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[14]));

        // --------------------------------------------------------------------------------------
        GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[21]));      // Язык

        // --------------------------------------------------------------------------------------
        btnParStrDateTime.getTVParamName().setText(GlobalParam.param[41].GetValStr() + ":" + GlobalParam.param[40].GetValStr() + "   " + GlobalParam.param[42].GetValStr() + "   " + GlobalParam.param[43].GetValStr() + "." + GlobalParam.param[44].GetValStr() + ".20" + GlobalParam.param[45].GetValStr());

        // --------------------------------------------------------------------------------------
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            // Runs only when no write has just set the delay flag. Example: after a language save,
            // the first answer clears the flag and keeps the spinner, and the second answer marks
            // all parameters as received and redraws the language value.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    // =====================================================================================================
    // Обработка колбека основной программы
    // =====================================================================================================
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {


        /**
         * Only callingBack and callingBackGoto carry work; the command and string callbacks are
         * empty here.
         */
        @Override
        public void callingBackCommand(int id_txt, int command) {

        }

        // ---------------------------------------------------------------------------------------
        @Override
        public void callingBackString(int id_txt, byte[] _data_main) {

        }

        // ---------------------------------------------------------------------------------------
        // посылка из дочерних классов основной запрос
        @Override
        public void callingBack(int id_txt, int _data_dop) {

            // Проверка для языка
            if (id_txt == 39) {
                // The new language index is written to device address 3530, and the state is set
                // to 1 so the row shows the spinner until a later answer marks it as received.
                SendReqSaveParam (3530, _data_dop);
                GlobalParam.param[39].SetState (1);
                RefreshStateParam ();
                Language_disp (anim);
            }
            else
            if (id_txt == 40) {                 // дата/время сохранение
                // Ids other than 39 and 40 do nothing in this callback.
                byte [] data;                   // массив данных на отправку
                int cc = 0;

                byte [] str_passw = GlobalParam.ble_password.getBytes();

                // 8 header bytes plus six 4-byte address/value records make exactly 32 bytes, so
                // cc ends at 32.
                data = new byte[32];
                data[cc++] = GlobalParam.BLE_CODE_DEV_CURR;
                data[cc++] = 0;
                data[cc++] = 0;
                data[cc++] = str_passw[0];
                data[cc++] = str_passw[1];
                data[cc++] = str_passw[2];
                data[cc++] = str_passw[3];
                data[cc++] = str_passw[4];

                // Each record is a high/low address pair and then the value high byte first; 9·256
                // + 0x74 = 2304 + 116 = 2420, and the other five records follow the same pattern
                // for parameters 41 to 45.
                data[cc++] = 9;                                         // адрес 2420
                data[cc++] = 0x74;
                data[cc++] = (byte)((GlobalParam.param[40].GetVal() >> 8) & 0xFF);
                data[cc++] = (byte)(GlobalParam.param[40].GetVal() & 0xFF);

                data[cc++] = 9;                                         // адрес 2410
                data[cc++] = 0x6A;
                data[cc++] = (byte)((GlobalParam.param[41].GetVal() >> 8) & 0xFF);
                data[cc++] = (byte)(GlobalParam.param[41].GetVal() & 0xFF);

                data[cc++] = 9;                                         // адрес 2460
                data[cc++] = (byte)0x9C;
                data[cc++] = (byte)((GlobalParam.param[42].GetVal() >> 8) & 0xFF);
                data[cc++] = (byte)(GlobalParam.param[42].GetVal() & 0xFF);

                data[cc++] = 9;                                         // адрес 2430
                data[cc++] = 0x7E;
                data[cc++] = (byte)((GlobalParam.param[43].GetVal() >> 8) & 0xFF);
                data[cc++] = (byte)(GlobalParam.param[43].GetVal() & 0xFF);

                data[cc++] = 9;                                         // адрес 2440
                data[cc++] = (byte)0x88;
                data[cc++] = (byte)((GlobalParam.param[44].GetVal() >> 8) & 0xFF);
                data[cc++] = (byte)(GlobalParam.param[44].GetVal() & 0xFF);

                data[cc++] = 9;                                        // адрес 2450
                data[cc++] = (byte)0x92;
                data[cc++] = (byte)((GlobalParam.param[45].GetVal() >> 8) & 0xFF);
                data[cc++] = (byte)(GlobalParam.param[45].GetVal() & 0xFF);

                if (mBluetoothLeService != null)
                {
                    int connState = mBluetoothLeService.BLE_isConnected();

                    // The literal 2 is compared where SendReqSaveParam uses
                    // BluetoothProfile.STATE_CONNECTED, which has the same value.
                    if (connState == 2)
                        mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);

                    // As in SendReqSaveParam, this makes the next answer skip the refresh of all
                    // states.
                    mBluetoothLeService.setFlDelayRefreshStatus(true);
                }
            }
        }

        @Override
        public void callingBackGoto(int id_txt)
        {
            // Each branch unbinds from the service first and then opens the sub-screen that
            // matches the button id. Ids 39 and 40 match no branch here, and neither does any
            // other unlisted id.
            if (id_txt == 4)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5Calibr.class);
                startActivity(intent);
            }
            else
            if (id_txt == 5)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5BandSet.class);
                startActivity(intent);
            }
            else
            if (id_txt == 6)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5VolumeDosing.class);
                startActivity(intent);
            }
            else
            if (id_txt == 7)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5DosingMode.class);
                startActivity(intent);
            }
            else
            if (id_txt == 32)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5IonSet.class);
                startActivity(intent);
            }
            else
            if (id_txt == 33)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5ViewParam.class);
                startActivity(intent);
            }
            else
            if (id_txt == 9)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5ForseMode.class);
                startActivity(intent);
            }
            else
            if (id_txt == 34)    // переключатель настройка - доз. насосы
            {

                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5DosPumpType.class);
                startActivity(intent);
            }
            else
            if (id_txt == 10)    // интервалы промывки
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5WashingDuration.class);
                startActivity(intent);
            }
            else
            if (id_txt == 13)                        // задание пароль наладчика
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySetPassAdj.class);
                // The "lastActivity" extra carries this screen's name to the password and
                // remote-control screens; the same extra is set for ids 14 and 26.
                intent.putExtra("lastActivity", "ActivitySP5Service");
                startActivity(intent);
            }
            else
            if (id_txt == 14)                        // задание пароль сервис
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySetPassService.class);
                intent.putExtra("lastActivity", "ActivitySP5Service");
                startActivity(intent);
            }
            else
            if (id_txt == 12)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5LogAlarm.class);
                startActivity(intent);
            }
            else
            if (id_txt == 29)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivitySP5SetPerifery.class);
                startActivity(intent);
            }
            else
            if (id_txt == 26)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5Service.this, ActivityRemoteControl.class);
                intent.putExtra("lastActivity", "ActivitySP5Service");
                startActivity(intent);
            }
            else
            if (id_txt == 200)
            {
                try
                {
                    // Id 200 does not navigate: it opens a confirmation dialog, and only its "yes"
                    // button sends a write. Exceptions while building the dialog are swallowed, so
                    // no dialog appears in that case.
                    final Dialog dialog = new Dialog(ActivitySP5Service.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_def_confirm);

                    final Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    final Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);

                    dialog.show();

                    button_confirm_no.setOnClickListener(new View.OnClickListener()     // нет - закрыть диалог
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                dialog.cancel();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });

                    button_confirm_yes.setOnClickListener(new View.OnClickListener()     // да - установка по умолчанию
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // Writes value 0 to address 180 through the usual 12-byte request,
                                // then closes the dialog; the request is dropped if the link is
                                // not connected.
                                SendReqSaveParam (180, 0);
                                dialog.cancel();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });

                    final ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                dialog.cancel();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });
                }
                catch (Exception e)
                {

                }
            }
        }
    }


    // ---------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            // Runs on the Timer's thread, so it only posts to handler_tim instead of touching
            // views.
            handler_tim.sendEmptyMessage(0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Останавливаем таймеры кнопок
    private void btnFinish()
    {
        // Stops the timer of each of the 17 BtnParamString rows, the language row included; onStop
        // calls this together with cancelling the screen timer.
        btnParStrGoCalibr.TimerCancel();
        btnParStrGoBandSend.TimerCancel();
        btnParStrGoVolumeDosing.TimerCancel();
        btnParStrGoDosingMode.TimerCancel();
        btnParStrGoIonSet.TimerCancel();
        btnParStrGoViewParam.TimerCancel();
        btnParStrGoForseMode.TimerCancel();
        btnParStrGoDosPumpType.TimerCancel();
        btnParStrGoWashingDuration.TimerCancel();
        btnParStrDateTime.TimerCancel();
        btnParStrGoPassAdj.TimerCancel();
        btnParStrGoPassService.TimerCancel();
        btnParStrGoAlarmLog.TimerCancel();
        btnParStrLanguage.TimerCancel();
        btnParStrGoSetPerifery.TimerCancel();
        btnParStrGoRemoteControl.TimerCancel();
        btnParStrSetDefault.TimerCancel();
    }

    // =====================================================================================================
    // При возврате в приложение из другого приложения
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no live connection is recorded; after a pause mIsBounding is false, so
        // returning to this screen binds again.
        if (!mIsBounding) doBindService();

        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();
        }
    }


    // =====================================================================================================
    // При расворачивании приложения на другое
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding here is what lets the next onResume call doBindService.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }

    // =====================================================================================================
    // При уходе в другое приложение - выход из приложения
    @Override
    protected void onStop()
    {
        super.onStop();
        // A cancelled Timer cannot be scheduled again, which fits with finish() below: this
        // instance is never resumed after onStop.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Leaving the screen by any route ends this activity, and onDestroy then unbinds if that
        // has not happened yet.
        finish();
    }

    // =====================================================================================================
    // При уничтожении программы
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // doUnbindService checks mIsBound, so an unbind that already happened through a back or
        // navigation handler is not repeated here.
        doUnbindService();

        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    // =====================================================================================================
    // Сode to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is cast to BluetoothLeService.LocalBinder, so the service must run in
            // this process. The callback is registered before OpenBLE so that events raised while
            // opening reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }

            // Recording the connection here stops onResume from binding a second time until
            // onPause clears it.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the reference makes every later service call on this screen skip itself
            // through its null check.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    // =====================================================================================================
    // Подключение сервиса
    // =====================================================================================================
    void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not running; mServiceConnection receives
        // the binder asynchronously, so mBluetoothLeService stays null until onServiceConnected
        // runs.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    // =====================================================================================================
    // Отключение сервиса
    // =====================================================================================================
    void doUnbindService()
    {
        // CloseBLE is called before unbinding so that the BLE link is closed while the service
        // reference is still valid.
        if (mIsBound)
        {
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    // =====================================================================================================
    // Callback из сервиса BLE, принимаем данные от сервиса
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] ack)
        {
            // Every packet from the service goes straight to ParsingAnswerServer, which reads
            // indexes up to 21.
            ParsingAnswerServer(ack);
            /*
             * Рбота с принятыми данными из сервиса BLE
             */

        }

        @Override
        public void cb_Finish()
        {
            // The service can end this screen: it unbinds first and then finishes, and onDestroy's
            // unbind is then skipped through mIsBound.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int m)
        {
            // m is 0 for not connected, 1 for connecting and 2 for connected, as handled in
            // IconConnectStateDisp.
            IconConnectStateDisp(m);
        }

        @Override
        public void cb_IsConn()
        {
            // Cleared again in onPause.
            fl_is_connected = true;
        }
    };    // ---------------------------------------------- END CALLBACK
}
