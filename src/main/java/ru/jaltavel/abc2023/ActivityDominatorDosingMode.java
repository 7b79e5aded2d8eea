/*
 * Shows and edits a pool controller's dosing-mode settings over Bluetooth LE, through a bound
 * BluetoothLeService. onCreate publishes this screen's packet lengths and characteristic in
 * GlobalParam, builds the parameter rows, starts a 100 ms UI timer and routes row edits to
 * BtnParamStringCallback. onResume binds the service, and onServiceConnected hands it cbBLEServ.
 * Each reply from the device comes back through cb_SendToParse into ParsingAnswerServer, which
 * stores values in GlobalParam.param and redraws the rows. An edit sends a write packet, puts the
 * row into its waiting state and sets the service's delay flag, so the next reply does not
 * overwrite that waiting display.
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

/**
 * Screen state lives partly here and partly in the shared GlobalParam.param slots 72, 73, 74 and
 * 158, which the row ids, the display methods and the parser all index.
 */
public class ActivityDominatorDosingMode extends AppCompatActivity
{
    public final String TAG = ActivityDominatorDosingMode.class.getSimpleName();

    /**
     * ParsingAnswerServer reads up to index 25, so a reply must be at least 26 bytes long.
     */
    private final static int LEN_WAIT_READ = 26;    //!< ожидаемое количество считываемых данных от устройства
    private final static int LEN_WAIT_WRITE = 1;    //!< ожидаемое количество записанных данных

    private LinearLayout LL_DominatorSetting_List;

    private BtnParamString btnParStrDosingMode_pH;
    private BtnParamString btnParStrDosingMode_Cl;
    private BtnParamString btnParStrDosingMode_Rx;
    private BtnParamString btnParStrModeAdapt;
    private BtnParamString btnParStrDetAlSens_pH;
    private BtnParamString btnParStrDetAlSens_Cl;
    private BtnParamString btnParStrDetAlSens_Rx;

    private String mDeviceName;
    private String mDeviceAddress;
    private Timer timer;
    private BluetoothLeService mBluetoothLeService;

    AnimationDrawable mAnimation;
    private TextView mTextView;
    private Handler handler_tim;

    Animation anim;
    Animation anim_small;

    private int check_pos;  //!< позиция выставленного чекбокса

    private boolean flDelayRefreshStatus; // флаг для установки запрета на обновление статуса при сохранении
                                            // параметра, до получения первого значения

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);    // выставляем вид

        // Written to GlobalParam in onCreate, before onResume binds the service, so anything
        // reading them from there sees this screen's lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ; //!< ожидаемое количество считываемых данных от устройства
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;   //!< ожидаемое количество записанных данных
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOSING_MODE;//!< текущая UUID характеристики

        // The handler is created on the main thread in onCreate. The Timer runs its tasks on its
        // own thread, so UpdateTimeTask only posts an empty message, and TimerTick then runs here
        // on the UI thread, where views may be touched.
        handler_tim = new Handler()     //!< обработчик таймера
        {
            @Override
            public void handleMessage(Message message)
            {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first tick fires at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set by the screen that opened this one, or
        // this line fails.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress; // указатель на текущее устройство

        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // реализуем параметры на странице

        btnParStrDosingMode_pH = new BtnParamString(this, 72, "pH:", 19, GlobalParam.DosMode);
        btnParStrDosingMode_Cl = new BtnParamString(this, 73, "Cl:", 19, GlobalParam.DosMode);
        btnParStrDosingMode_Rx = new BtnParamString(this, 74, "Rx:", 19, GlobalParam.DosMode);
        btnParStrModeAdapt = new BtnParamString(this, 158, "Адаптация:", 19, GlobalParam.OnOffStr);

        // These rows carry no option list. Their ids 41 to 43 are handled only in callingBackGoto,
        // which opens a separate screen, and RefreshStateParam never draws them.
        btnParStrDetAlSens_pH = new BtnParamString(this, 41, "ОПР. НЕИСПР. ДАТЧ. PH", 0);
        btnParStrDetAlSens_Cl = new BtnParamString(this, 42, "ОПР. НЕИСПР. ДАТЧ. CL", 0);
        btnParStrDetAlSens_Rx = new BtnParamString(this, 43, "ОПР. НЕИСПР. ДАТЧ. RX", 0);

        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);

        LL_DominatorSetting_List.addView(btnParStrDosingMode_pH);
        LL_DominatorSetting_List.addView(btnParStrDosingMode_Cl);
        LL_DominatorSetting_List.addView(btnParStrDosingMode_Rx);
        LL_DominatorSetting_List.addView(btnParStrModeAdapt);
        LL_DominatorSetting_List.addView(btnParStrDetAlSens_pH);
        LL_DominatorSetting_List.addView(btnParStrDetAlSens_Cl);
        LL_DominatorSetting_List.addView(btnParStrDetAlSens_Rx);

        // Kept hidden until TimerTick sees the service connected, so no rows can be edited before
        // a write can be sent.
        LL_DominatorSetting_List.setVisibility(View.GONE);

        // The range for the three dosing-mode parameters is set from the size of DosMode, the
        // array their displayed value indexes into.
        GlobalParam.param[72].SetValMin(0);
        GlobalParam.param[72].SetValMax(GlobalParam.DosMode.length);
        GlobalParam.param[73].SetValMin(0);
        GlobalParam.param[73].SetValMax(GlobalParam.DosMode.length);
        GlobalParam.param[74].SetValMin(0);
        GlobalParam.param[74].SetValMax(GlobalParam.DosMode.length);

        // Registered through a static call on BtnParamString, so edits from every row created
        // above arrive at this one callback object.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Called before the first RefreshStateParam, so the rows are first drawn from whatever
        // state this leaves in GlobalParam.
        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // Does the same as onBackPressed: releases the Bluetooth service, then opens
        // ActivityDominatorService.
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // The service is released before the next screen starts, so both screens are
                    // not bound at once.
                    doUnbindService();

                    //переходим на окно ActivityDominatorService
                    Intent intent = new Intent(ActivityDominatorDosingMode.this, ActivityDominatorService.class);
                    startActivity(intent);
                }
                catch (Exception e) { }
            }
        });
    }

    /**
     * Обработчик нажатия кнопки BackPressed
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            // Unbinds first, for the same reason as the on-screen back button.
            doUnbindService();

            //переходим на окно ActivityDominatorService
            Intent intent = new Intent(ActivityDominatorDosingMode.this, ActivityDominatorService.class);
            startActivity(intent);
        }
        catch (Exception e) { }
    }

    ////////////   сервис подключения и отключения bluetooth
    boolean mIsBound = true;
    /**
     * Set once the service connects, and cleared in onPause and onServiceDisconnected. onResume
     * binds again only while it is false.
     */
    boolean mIsBounding = false;

    /**
     * Интерфейс для класса Bluetooth
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        /**
         * Callback метод
         * @param data байтовый массив из сервиса Bluetooth
         */
        @Override
        public void cb_SendToParse(byte[] data)
        {
            ParsingAnswerServer(data);
        }

        /**
         * Callback метод
         */
        @Override
        public void cb_Finish()
        {
            // Closes the link and unbinds before finishing, so onDestroy's later doUnbindService
            // finds mIsBound false and does nothing.
            doUnbindService();
            finish();
        }

        /**
         * Callback метод
         * @param i целочисленное значение, от которого зависит отображение иконки
         */
        @Override
        public void cb_IconState(int i)
        {
            IconConnectStateDisp(i);
        }

        /**
         * Callback метод
         */
        @Override
        public void cb_IsConn()
        {
            // Cleared again in onPause.
            fl_is_connected = true;
        }
    };

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private boolean fl_is_connected = false;

    /**
     * Корректное закрытие Bluetooth
     */
    void doUnbindService()
    {
        // The service reference can be null if the connection never completed. In that case only
        // unbindService runs.
        if (mIsBound)
        {
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Сервис подключения Bluetooth
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        /**
         * Callback метод
         * @param componentName имя компонента
         * @param service сервис
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast relies on the service being local to this process and returning its
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Callbacks are registered before OpenBLE, so the first replies after opening already
            // reach ParsingAnswerServer.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }

            // Marks the binding as live, so an onResume that runs after the connection does not
            // bind again.
            mIsBounding = true;
        }

        /**
         * Callback метод
         * @param componentName имя компонента
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing both fields lets the next onResume bind again, and makes every null check
            // on mBluetoothLeService skip its work meanwhile.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Функция отображения иконки подключения
     */
    private synchronized void IconConnectStateDisp(int i)
    {
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);

        if (i == 0)
        {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // An AnimationDrawable set as a background does not run by itself, so it is taken back
            // out of the view and started here.
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (i == 1)
        {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (i == 2)
        {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Отображение в блоке параметра DosingMode_pH
     */
    private void DosingMode_pH_disp(Animation anim)
    {
        if (GlobalParam.param[72].GetState() == 2)
        {
            btnParStrDosingMode_pH.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[72].GetVal()]);
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[72].GetState() == 1)
        {
            // The spinner repeats until a later call reaches the state 2 or other branch and calls
            // clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrDosingMode_pH.getTVParamVal().setText("---");
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Отображение в блоке параметра btnParStrDosingMode_Cl
     */
    private void DosingMode_Cl_disp(Animation anim)
    {
        if (GlobalParam.param[73].GetState() == 2)
        {
            btnParStrDosingMode_Cl.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[73].GetVal()]);
            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[73].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrDosingMode_Cl.getTVParamVal().setText("---");
            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Отображение в блоке параметра DosingMode_Rx
     */
    private void DosingMode_Rx_disp(Animation anim)
    {
        if (GlobalParam.param[74].GetState() == 2)
        {
            btnParStrDosingMode_Rx.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[74].GetVal()]);
            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[74].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrDosingMode_Rx.getTVParamVal().setText("---");
            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Отображение в блоке параметра ModeAdapt
     */
    private void ModeAdapt_disp(Animation anim)
    {
        if (GlobalParam.param[158].GetState() == 2)
        {
            btnParStrModeAdapt.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[158].GetVal()]);
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[158].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrModeAdapt.getIVParamVal_wait().startAnimation(anim);
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrModeAdapt.getTVParamVal().setText("---");
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Обновление (отображение) всех состояний параметров на странице
     */
    private void RefreshStateParam()
    {
        // A fresh rotate animation is loaded on every call and stored in anim. The four value rows
        // share it, and callingBack later passes it on again.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosingMode_pH_disp(anim);
        DosingMode_Cl_disp(anim);
        DosingMode_Rx_disp(anim);
        ModeAdapt_disp(anim);
    }

    /**
     * Формирование и отправка пакета для сохранения параметров
     * @param addr адрес, по которому расположен изменяемый параметр
     * @param value значение, на которое изменяем параметр
     */
    private void SendReqSaveParam(int addr, int value)
    {
        byte[] data;
        byte[] password;

        // getBytes with no argument encodes with the platform's default charset.
        password = GlobalParam.ble_password.getBytes();

        data = new byte[] { GlobalParam.BLE_CODE_DEV_CURR,
                0, 0,
                // пароль доступа (5 байт)
                password[0],
                password[1],
                password[2],
                password[3],
                password[4],
                // параметр по которому пишем (2 байта)
                (byte)((addr >> 8) & 0xFF), (byte)(addr & 0xFF),
                //новое значение (2 байта)
                (byte)((value >> 8) & 0xFF), (byte)(value & 0xFF)};

        //Отправка массива в GATT
        if (mBluetoothLeService != null)
        {
            // The packet is queued only while the link is connected. Otherwise it is not sent, yet
            // the delay flag below is still set.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                // отправка массива в очередь на запись
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists. The next reply parsed by ParsingAnswerServer then
            // skips its refresh once, so the row just edited keeps its waiting spinner.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }

    /**
     * Функция TimerTask
     */
    void TimerTick()
    {
        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.isConnected())
            {
                LL_DominatorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Парсинг ответного пакета от устройства
     * @param rx_mess данные из пакета
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        String str_out;

        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        // данные времени в приборе
        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);

        byte rx15 = rx_mess[15];
        byte rx16 = rx_mess[16];
        byte rx17 = rx_mess[17];
        byte rx18 = rx_mess[18];
        byte rx19 = rx_mess[19];
        byte rx20 = rx_mess[20];

        // считываем данные с массива
        str_out = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);

        TV_DominatorSetting_Time.setText(str_out);


        // Reply bytes 22 to 25 map in order to parameters 72, 73, 74 and 158. They are stored on
        // every reply, whether or not the rows are redrawn.
        GlobalParam.param[72].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
        GlobalParam.param[73].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));
        GlobalParam.param[74].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));
        GlobalParam.param[158].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[25]));

        // Example after an edit: SendReqSaveParam set the flag, so the first reply only clears it,
        // and the row keeps showing state 1. The next reply finds the flag false, calls
        // SetParamStateAllYes and redraws the rows from the values stored above.
        if (!mBluetoothLeService.isFlDelayRefreshStatus())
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
     * Остановка тасков таймера
     */
    private void btnFinish()
    {
        btnParStrDosingMode_pH.TimerCancel();
        btnParStrDosingMode_Cl.TimerCancel();
        btnParStrDosingMode_Rx.TimerCancel();
        btnParStrModeAdapt.TimerCancel();
    }

    /**
     * Функция жизненного цикла жизни экрана
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause always clears mIsBounding, so every resume after a pause asks to bind again.
        if (!mIsBounding)
        {
            doBindService();
        }

        if (mBluetoothLeService != null)
        {
            // Paired with ResendPause in onPause. It runs only when the service reference survived
            // the pause.
            mBluetoothLeService.ResendResume();
        }
    }

    /**
     * Функция жизненного цикла жизни экрана
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }

    /**
     * Функция жизненного цикла жизни экрана, остановка тасков таймера, закрытие окна
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A cancelled Timer cannot be scheduled again. That matches the finish() below, which
        // keeps this instance from being resumed.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Any stop, including leaving for another app, ends this screen. onDestroy then releases
        // the service.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Does nothing if a back action or a callback already unbound, because mIsBound is then
        // false.
        doUnbindService();
    }

    /**
     * TimerTask для отслеживания времени
     */
    class UpdateTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }

    void doBindService()
    {
        // BIND_AUTO_CREATE starts the service if needed. mIsBound is set as soon as the request is
        // made, before onServiceConnected arrives.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Класс описывает callback по входным данным
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val)
        {
            // Maps each row id to the device address written by SendReqSaveParam: 72 to 0xd62, 73
            // to 0xd5c, 74 to 0xd5f and 158 to 0xd65. The row is then put into state 1, so it
            // shows the spinner until a later reply clears that state. Other ids are ignored.
            if (id == 72)   // Dozing mode pH
            {
                SendReqSaveParam(0xd62, val);
                GlobalParam.param[72].SetState(1);
                RefreshStateParam();    // отображение состояния переданных параметров в списке
                DosingMode_pH_disp(anim);
            }
            else if (id == 73)  // Dozing mode Cl
            {
                SendReqSaveParam(0xd5c, val);
                GlobalParam.param[73].SetState(1);
                RefreshStateParam();    // отображение состояния переданных параметров в списке
                DosingMode_Cl_disp(anim);
            }
            else if (id == 74)  // Dozing mode Rx
            {
                SendReqSaveParam(0xd5f, val);
                GlobalParam.param[74].SetState(1);
                RefreshStateParam();    // отображение состояния переданных параметров в списке
                DosingMode_Rx_disp(anim);
            }
            else if (id == 158) // Автоадаптация
            {
                SendReqSaveParam(0xd65, val);
                GlobalParam.param[158].SetState(1);
                RefreshStateParam();    // отображение состояния переданных параметров в списке
                ModeAdapt_disp(anim);
            }
        }

        /**
         * Функция для перехода на другие окна по id параметра
         * @param id параметра
         */
        @Override
        public void callingBackGoto(int id)
        {
            if (id == 41)
            {
                doUnbindService();

                Intent intent = new Intent(ActivityDominatorDosingMode.this, ActivityDetAlSens_pH.class);
                intent.putExtra("lastActivity", "ActivityDominatorDosingMode");
                startActivity(intent);
            }

            else if (id == 42)
            {
                doUnbindService();

                Intent intent = new Intent(ActivityDominatorDosingMode.this, ActivityDetAlSens_Cl.class);
                intent.putExtra("lastActivity", "ActivityDominatorDosingMode");
                startActivity(intent);
            }

            else if (id == 43)
            {
                doUnbindService();

                Intent intent = new Intent(ActivityDominatorDosingMode.this, ActivityDetAlSens_Rx.class);
                intent.putExtra("lastActivity", "ActivityDominatorDosingMode");
                startActivity(intent);
            }
        }

        /**
         * Command and raw-string events from rows are not used on this screen, so both handlers
         * are empty.
         */
        @Override
        public void callingBackCommand(int id, int cmd)
        {

        }

        @Override
        public void callingBackString(int id, byte[] data)
        {

        }
    }
}
