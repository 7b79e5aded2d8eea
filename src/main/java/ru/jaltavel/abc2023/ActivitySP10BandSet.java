/*
 * Shows and edits four band limits of one BLE device, two for pH and two for temperature, kept in
 * GlobalParam.param slots 56, 57, 62 and 63. onCreate publishes the read length, write length and
 * characteristic to GlobalParam, builds four BtnParamString widgets and starts a 100 ms timer;
 * onResume binds BluetoothLeService, whose callbacks pass received packets to ParsingAnswerServer
 * and connection state to the status icon. Each answer of at least 46 bytes overwrites value,
 * minimum and maximum of all four slots and redraws them, unless a write queued by
 * SendReqSaveParam asks to skip one redraw. An edit in a widget reaches callingBack, which sends a
 * write request and shows that slot's spinner until a later answer redraws it.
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

public class ActivitySP10BandSet extends AppCompatActivity {
    public final String TAG = "ActivitySP10BandSet";

    /**
     * Holds the drawable started for connection state 0, taken from the status image background.
     */
    AnimationDrawable mAnimation;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before the
     * first connection and after the service drops.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Set to true by the service through cb_IsConn and reset to false in onPause.
     */
    private boolean fl_is_connected = false;

    private boolean flDelayRefreshStatus;
    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;

    /**
     * Minimum length of a status answer: ParsingAnswerServer reads up to index 45, so 46 bytes are
     * needed; the same number is published as GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 46;
    /**
     * Published as GlobalParam.LEN_WAIT_WRITE_CURR and passed with every queued write request.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Each widget is built with the same number that indexes GlobalParam.param for its value and
     * comes back as the id in callingBack (56, 57, 62, 63).
     */
    private BtnParamString btnParStrBandSet_pH_min;
    private BtnParamString btnParStrBandSet_pH_max;

    private BtnParamString btnParStrBandSet_T_min;
    private BtnParamString btnParStrBandSet_T_max;

    /**
     * Container of the four widgets; kept GONE until TimerTick sees a live connection.
     */
    private LinearLayout LL_SP10Setting_List;

    private int check_pos = 0;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * The Timer ticks on its own background thread and this handler moves each tick onto the
     * thread that created it.
     */
    private Handler handler_tim;
    private Timer timer;

    /**
     * One rotation animation shared by all four wait icons; RefreshStateParam reloads it on every
     * call.
     */
    Animation anim;
    Animation anim_small;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // Установим параметры текущей кофнигурации
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;

        // >> Таймер
        handler_tim = new Handler() {
            public void handleMessage(android.os.Message msg) {
                TimerTick();
            }
        }; // end Handler ------------------------------------------------------

        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        // <<

        // Данные о текущем устройстве
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,
                                                      GlobalParam.BLE_Sel_Device.getName());

        // Сохраним текущий адрес устройства в Глобальные параметры
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool =
                findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool =
                findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // Создадим свой виджет с 1-им парметром в виде строки редактирования
        btnParStrBandSet_pH_min = new BtnParamString(this,
                                                     56,
                                        "pH уст. мин:",
                                              2);
        btnParStrBandSet_pH_max = new BtnParamString(this,
                                                     57,
                                       "pH уст. макс:",
                                              2);

        btnParStrBandSet_T_min = new BtnParamString(this,
                                                     62,
                                       "tC уст. мин:",
                                              2);
        btnParStrBandSet_T_max = new BtnParamString(this,
                                                     63,
                                       "tC уст. макс:",
                                               2);


        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrBandSet_pH_min);
        LL_SP10Setting_List.addView(btnParStrBandSet_pH_max);
        LL_SP10Setting_List.addView(btnParStrBandSet_T_min);
        LL_SP10Setting_List.addView(btnParStrBandSet_T_max);

        // Hidden at start so no limits can be edited before TimerTick reports the service
        // connected.
        LL_SP10Setting_List.setVisibility(View.GONE);

        //-----------------------------------------------

        // Установим Callback аля Listener
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
        //-----------------------------------------------

        // Установим все признаки State=RCV для изначальной установки картинок визуализации ответа
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();
        //------------------------------



        ImageButton IB_SP10Setting_Back =
                findViewById(R.id.IB_SP10Setting_Back);
        // Unbinds first so BLE is closed for this screen, then opens ActivitySP10Service; if
        // anything throws, the exception is swallowed and the next screen is not started.
        IB_SP10Setting_Back.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent;
                    intent = new Intent(ActivitySP10BandSet.this, ActivitySP10Service.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    } // end onCreate
    //------------------------------------------

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so the system back action never runs; leaving happens
        // only through the same unbind-then-start sequence as the back button.
        try {
            doUnbindService();
            Intent intent;
            intent = new Intent(ActivitySP10BandSet.this, ActivitySP10Service.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }


    //------------------------------------------
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        // Передача принятых данных по BLE в парсер
        @Override
        public void cb_SendToParse(byte[] data) {
            // Every received packet goes to the parser, which ignores those shorter than
            // LEN_WAIT_READ.
            ParsingAnswerServer(data);
        }

        // Завершение работы окна
        @Override
        public void cb_Finish() {
            // Unbinds before finishing so CloseBLE and unbindService run while the activity is
            // still alive.
            doUnbindService();
            finish();
        }

        // Изобразить иконку смены статуса
        public void cb_IconState(int visual_state)
        {
            // State 0 means no link, 1 searching and connecting, 2 connected.
            IconConnectStateDisp(visual_state);
        }


        // Информация что уже связь с устроством состоялась
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }

    };




    // Code to manage Service lifecycle.
     boolean mIsBound   = true;
     boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds only for the service's own LocalBinder, i.e. a bind inside this
            // process; the callback is set before OpenBLE so events raised while opening can reach
            // this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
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
     * Chooses the connection image from the service state; values other than 0, 1 and 2 leave the
     * image as it was.
     */
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_SP10Setting_StateConnect =
                findViewById(R.id.IV_SP10Setting_StateConnect);
        if (state ==0) // Нет связи!
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // getBackground returns the drawable just set from anim_connect, which must be an
            // animation list for this cast to succeed.
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else
        if (state == 1) // scan and connect
        {
            // Отобразить что производится поиск устройства
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else
        if (state == 2) // Связь есть!
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }


    }

    /**
     * Draws slot 56 by its state: 2 shows the received value text and hides the spinner, 1 hides
     * the text and spins the wait icon, anything else shows the placeholder "-.-" with no spinner.
     */
    private void BandSet_pH_min_disp(Animation anim) {
        // Для pH_min
        if (GlobalParam.param[56].GetState() == 2) // Принято
        {
            btnParStrBandSet_pH_min.getTVParamVal().
                    setText(GlobalParam.param[56].GetValStr());
            btnParStrBandSet_pH_min.getTVParamVal().
                    setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[56].GetState() == 1) // Ожидание
        {
            // INFINITE keeps the icon turning until a later draw with another state calls
            // clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().
                    startAnimation(anim);
            btnParStrBandSet_pH_min.getTVParamVal().
                    setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_pH_min.getTVParamVal().
                    setText("-.-");
            btnParStrBandSet_pH_min.getTVParamVal().
                    setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing as for the pH minimum, applied to slot 57.
     */
    private void BandSet_pH_max_disp(Animation anim) {
        // Для pH_max
        if (GlobalParam.param[57].GetState() == 2) // Принято
        {
            btnParStrBandSet_pH_max.getTVParamVal().
                    setText(GlobalParam.param[57].GetValStr());
            btnParStrBandSet_pH_max.getTVParamVal().
                    setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[57].GetState() == 1) // Ожидание
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().
                    startAnimation(anim);
            btnParStrBandSet_pH_max.getTVParamVal().
                    setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_pH_max.getTVParamVal().
                    setText("-.-");
            btnParStrBandSet_pH_max.getTVParamVal().
                    setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing for slot 62, with the placeholder "-.--" instead of "-.-".
     */
    private void BandSet_T_min_disp(Animation anim) {
        // Для T_min
        if (GlobalParam.param[62].GetState() == 2) // Принято
        {
            btnParStrBandSet_T_min.getTVParamVal().
                    setText(GlobalParam.param[62].GetValStr());
            btnParStrBandSet_T_min.getTVParamVal().
                    setVisibility(View.VISIBLE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[62].GetState() == 1) // Ожидание
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_T_min.getIVParamVal_wait().
                    startAnimation(anim);
            btnParStrBandSet_T_min.getTVParamVal().
                    setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_T_min.getTVParamVal().
                    setText("-.--");
            btnParStrBandSet_T_min.getTVParamVal().
                    setVisibility(View.VISIBLE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing for slot 63, with placeholder "-.--".
     */
    private void BandSet_T_max_disp(Animation anim) {
        // Для T_max
        if (GlobalParam.param[63].GetState() == 2) // Принято
        {
            btnParStrBandSet_T_max.getTVParamVal().
                    setText(GlobalParam.param[63].GetValStr());
            btnParStrBandSet_T_max.getTVParamVal().
                    setVisibility(View.VISIBLE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[63].GetState() == 1) // Ожидание
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_T_max.getIVParamVal_wait().
                    startAnimation(anim);
            btnParStrBandSet_T_max.getTVParamVal().
                    setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_T_max.getTVParamVal().
                    setText("-.--");
            btnParStrBandSet_T_max.getTVParamVal().
                    setVisibility(View.VISIBLE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Обновление состояния параметров
     */
    private void RefreshStateParam() {
        // Fresh Animation objects are loaded on each call, so a spinner restarts its turn whenever
        // the states are redrawn.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BandSet_pH_min_disp(anim);
        BandSet_pH_max_disp(anim);

        BandSet_T_min_disp(anim);
        BandSet_T_max_disp(anim);


    }

    // Функция посылки запроса на BLE для сохранения значения параметра
    private void SendReqSaveParam(int addr_elem, int d) {

        // The password must give at least five bytes with the platform default charset; a shorter
        // one throws ArrayIndexOutOfBoundsException before anything is sent.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];


        // 0-й байт - INIT, 1-й и 2-й байты - длина сообщения,
        // с 3-го по 7-й байты - код пароля 5 байт
        // 8-й и 9-й байты - номер записываемого параметра
        // 10-й и 11-й байты - значение записываемого параметра
        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR,            // 0
                                 (byte)(0x00),      // 1-й и 2-й байты - длина сообщения
                                 (byte)(0x00),      // 1-й и 2-й байты - длина сообщения
                                 pass0, pass1, pass2, pass3, pass4,         // 3-7-й байты - код пароля
                                 (byte)((addr_elem>>8) & 0xFF),   // 8-й байт
                                 (byte)((addr_elem   ) & 0xFF),   // 9-й байт
                                 (byte)((d>>8)     & 0xFF),   // 10-й байт
                                 (byte)((d    )    & 0xFF)    // 11-й байт
        };

        // The request is queued only while the link is in STATE_CONNECTED; otherwise it is dropped
        // without retry.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data,
                                                         data.length,
                                                         5,
                                                  20,
                                                         5,
                                                         GlobalParam.LEN_WAIT_WRITE_CURR,
                                                         MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists, even if nothing was queued: the next parsed answer
            // then skips its redraw, so the spinner set by callingBack is not replaced until the
            // answer after it.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    // Дисплей значений
    private void SetDispParam() {
    }





    // Ф-я эвента, вызываемая таймером
    void TimerTick() {
        if (mBluetoothLeService!= null) {
            if (mBluetoothLeService.isConnected()) {

                LL_SP10Setting_List.setVisibility(View.VISIBLE);

            }
        }
    }
    //------------------------------------------

    // Парсер ответа сервера на запрос о состоянии параметров
    private void ParsingAnswerServer(byte[] rx_mess) {
        // >> Начинаем разбирать принятый пакет
        int mess_len = rx_mess.length; // Получаем длину принятого сообщения

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Shorter packets change nothing, neither the values nor the screen.
        if (mess_len < LEN_WAIT_READ) {
            return;
        }



        byte year_m  = rx_mess[15];
        byte mon_m   = rx_mess[16];
        byte day_m   = rx_mess[17];
        byte hour_m  = rx_mess[18];
        byte min_m   = rx_mess[19];
        byte sec_m   = rx_mess[20];


        // Установим время
        TextView TV_SP10Setting_Time =
                findViewById(R.id.TV_SP10Setting_Time);

        // The time text is built from bytes 10, 9 and 8 in that order, each turned to text by
        // ConvByteToStr.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) +
                        ":" + MyConvert.ConvByteToStr(rx_mess[ 9]) +
                        ":" + MyConvert.ConvByteToStr(rx_mess[ 8]));

        // Each slot takes six bytes as three pairs, value, minimum and maximum: slot 56 at 22 to
        // 27, 57 at 28 to 33, 62 at 34 to 39 and 63 at 40 to 45, the last byte the length check
        // covers.
        GlobalParam.param[56].SetVal   (MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23])); // Текущее значение параметра
        GlobalParam.param[56].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25])); // Минимальное значение
        GlobalParam.param[56].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27])); // Максимальное значение

        GlobalParam.param[57].SetVal   (MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29])); // Текущее значение параметра
        GlobalParam.param[57].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31])); // Минимальное значение
        GlobalParam.param[57].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33])); // Максимальное значение

        GlobalParam.param[62].SetVal   (MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35])); // Текущее значение параметра
        GlobalParam.param[62].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37])); // Минимальное значение
        GlobalParam.param[62].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39])); // Максимальное значение

        GlobalParam.param[63].SetVal   (MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41])); // Текущее значение параметра
        GlobalParam.param[63].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43])); // Минимальное значение
        GlobalParam.param[63].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45])); // Максимальное значение







        // Если отложенное обновление не требуется, обновим визуализацию
        // состояния всех параметров, иначе сбросим признак отложенного обновления
        if (!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            // Установим все признаки в YES для установки картинок для
            // визуализации ответов о состоянии параметров
            GlobalParam.SetParamStateAllYes();
            // Marks every slot with the received state so each draw method shows its new value and
            // stops any spinner.
            RefreshStateParam();
        }
        else
        {
            // Clearing the flag here means one answer only is skipped after a write.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }


    // Остановка таймеров виджетов параметров
    private void btnFinish()
    {
        // Called from onStop so no widget timer keeps running after this screen ends.
        btnParStrBandSet_pH_min.TimerCancel();
        btnParStrBandSet_pH_max.TimerCancel();
        btnParStrBandSet_T_min.TimerCancel();
        btnParStrBandSet_T_max.TimerCancel();
    }

    @Override
    protected void onResume() {
        // onPause clears mIsBounding, so every resume after a pause calls bindService again; on
        // the first resume the service is still null because binding completes later, and
        // ResendResume is skipped.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (!mIsBounding) {
            doBindService();
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the service's resend queue and clears the flags, so the next onResume binds
        // again.
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService  != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        // A cancelled Timer cannot be rescheduled, and finish() follows, so returning to this
        // screen needs a new onCreate with a new timer.
        super.onStop();

        // Выключим таймер
        timer.cancel();

        // Остановка таймеров виджетов параметров
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        // Unbinding here does nothing if the back button or cb_Finish already cleared mIsBound.
        super.onDestroy();

        doUnbindService();
    }

    //------------------------------------------

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later
        // in onServiceConnected, so mBluetoothLeService stays null until then.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //------------------------------------------

    void doUnbindService() {
        // CloseBLE runs before unbindService while the reference is still valid; unbindService
        // does not trigger onServiceDisconnected, so mBluetoothLeService keeps its value
        // afterwards.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);

            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }


    }

    //////////////////////////////////////////////////////////////////////
    // Класс вызываемый по таймеру (каждые 100 мс)
    //////////////////////////////////////////////////////////////////////
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread and only posts a message, leaving all view work to handler_tim
         * on the UI thread.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


    /////////////////////////////////////////////////////////////////////////
    //
    // Реализация интерфейса интерфейса уведомления о нажатии
    // на поле параметра BtnParamString
    //
    ///////////////////////////////////////////////////////////////////////////
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        /**
         * Navigation, command and string notifications from the widgets are accepted and ignored
         * on this screen.
         */
        @Override
        public void callingBackGoto(int id) {

        }

        public void callingBackCommand(int idSrc, int id) {

        }

        public void callingBackString(int id, byte[] pStr)
        {
        }

        // Передача значения поля параметра, когда операция его сохранения/отмены
        // окончена; значение отправляется на устройство для сохранения
        public void callingBack(int id, int val)
        {

            // Maps a widget id to the device parameter number sent in bytes 8 and 9: 56 to 3000,
            // 57 to 3010, 62 to 3060, 63 to 3070; any other id does nothing.
            if (id == 56) // pH уставка минимум
            {
                // Example: a new pH minimum of 725 is sent as parameter 3000 with value bytes 2
                // and 213.
                SendReqSaveParam(3000, val);
                // State 1 makes the following redraw show the spinner for this slot until an
                // answer that is not skipped sets a new state.
                GlobalParam.param[56].SetState(1); // На ожидание опроса
                RefreshStateParam();
                BandSet_pH_min_disp(anim);
            }
            else if (id == 57) // pH уставка максимум
            {
                // Same as for id 56, with parameter number 3010 for slot 57.
                SendReqSaveParam(3010, val);
                GlobalParam.param[57].SetState(1); // На ожидание опроса
                RefreshStateParam();
                BandSet_pH_max_disp(anim);
            }

            else if (id == 62) // tC уставка минимум
            {
                // Same sequence for the temperature minimum, sent as parameter 3060 for slot 62.
                SendReqSaveParam(3060, val);
                GlobalParam.param[62].SetState(1); // На ожидание опроса
                RefreshStateParam();
                BandSet_T_min_disp(anim);
            }
            else if (id == 63) // tC уставка максимум
            {
                // Same sequence for the temperature maximum, sent as parameter 3070 for slot 63.
                SendReqSaveParam(3070, val);
                GlobalParam.param[63].SetState(1); // На ожидание опроса
                RefreshStateParam();
                BandSet_T_max_disp(anim);
            }

        }
    }

}
