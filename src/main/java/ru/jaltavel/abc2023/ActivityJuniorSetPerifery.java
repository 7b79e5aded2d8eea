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

public class ActivityJuniorSetPerifery extends AppCompatActivity {

    public  final String TAG = "ActivityJuniorSetPerifery";

    // параметры обмена по BLE
    private static final int LEN_WAIT_READ = 22;
    private static final int LEN_WAIT_WRITE = 1;

    private BtnParamString btnParStrSetPefiferyIn;
    private BtnParamString btnParStrSetPefiferyOut;

    private LinearLayout LL_JuniorSetting_List;
    private String mDeviceName;         // Device name
    private String mDeviceAddress;      // Device Address
    private TextView mTextView;         // Текстовое поле
    private boolean flDelayRefreshStatus; //Определяет необходимость реагирования на статус ответов

    AnimationDrawable mAnimation;           // анимация чек
    Animation anim, anim_small;

    //------------------------------Блок таймера-----------------------------------------------------
    private Timer timer;  //Общий таймер
    private Handler handler_tim;
    //-----------------------------------------------------------------------------------------------

    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;  // BLE подключен

     //Коллекция объектов CheckBox для хранения ссылок на них
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;//Индекс в коллекции

    // Callback-методы BluetoothLeService
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] mes) {
            //Парсинг посылки с сервера
            ParsingAnswerServer(mes);
        }

        @Override
        public void cb_Finish()
        {
            doUnbindService(); //BLE
            finish(); //Закрыть activity
        }

        @Override
        public void cb_IconState(int flConnecting)
        {
            //Отображение иконки подключения
            IconConnectStateDisp(flConnecting);
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;//Признак подключения
        }
    };


    boolean mIsBound = true;
    boolean mIsBounding = false;

    // Обработчик событий подключения данного activity к сервису для передачи данных через BLE
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            //Установка связи между активити и сервисом
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE, so events from the new connection reach
            // this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            // Подключаемся к устройству после привязки к сервису
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            // onResume binds only while this flag is false. onPause clears it, so every resume
            // binds again.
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
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);

        //Параметры обмена BLE
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY;

       //Хэндлер тиков таймера, выполняется в главном потоке
        handler_tim = new Handler()
        {
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };
        // Создание таймера
        timer = new Timer();
        // Включение таймера
        timer.schedule(new UpdateTimeTask(), 0, 100);//100мс

        //Имя и адрес BLE получаем из текущего класса выбранного из списка доступных
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress; //Текущий активный device адрес

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        //-----------------------Блок инициализации управляющих элементов-----------------------------
        //Блок инициализации разнотипных управляющих элементов в списке
        btnParStrSetPefiferyIn = new BtnParamString(ActivityJuniorSetPerifery.this, 30,
                "НАЗНАЧЕНИЕ ВХОДОВ", 0);
        btnParStrSetPefiferyOut = new BtnParamString(ActivityJuniorSetPerifery.this, 31,
                "НАЗНАЧЕНИЕ ВЫХОДОВ", 0);

        //Заполнение списка
        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrSetPefiferyIn);
        LL_JuniorSetting_List.addView(btnParStrSetPefiferyOut);

       //----------------------Установки параметров управляющих элементов----------------------------
        //Общий список с параметрами до обновления через BLE делаем невидимым
        LL_JuniorSetting_List.setVisibility(View.GONE);

        //Инициализация параметров общих для всех разнотипных управляющих элементов списка

        //Каллбэки от разных параметров
        BtnParamStringCallback InterfaceBtnParamCB;
        InterfaceBtnParamCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(InterfaceBtnParamCB);

        //Начинаем с того что все параметры считаем прочитанными
        GlobalParam.SetParamStateAllRCV();
        //Загрузка анимаций
        RefreshStateParam();

//-------------------------кнопка управляющая переходом на другую форму------------------------------
        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        //Обработчик нажатия кнопки
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // Unbinding comes before the new screen starts, so this activity no longer
                    // receives service callbacks.
                    doUnbindService(); //Отключить callback BLE
                    //Возврат на форму выбора настроек для младшего блока
                    Intent intent_edittxt = new Intent(ActivityJuniorSetPerifery.this, ActivityJuniorService.class);
                    startActivity(intent_edittxt);
                }
                catch(Exception ex)
                {

                }
            }
        });
        //-------------------------------------------------------------------------------------------
    }

     //-------------------------------Блок управления навигацией-----------------------------------------
    //При нажатии на клавишу назад возвращаемся на форму выбора настроек для младшего блока
    public void onBackPressed()
      {
        try {
            // The back key opens the junior service settings screen instead of popping the back
            // stack, and it unbinds first.
            doUnbindService(); //Отключить callback BLE
            Intent intent_back_senp = new Intent(ActivityJuniorSetPerifery.this, ActivityJuniorService.class);
            startActivity(intent_back_senp);
        }
        catch(Exception ex)
        {

        }
    }

    private synchronized void IconConnectStateDisp(int fl_connecting)
    {
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);

        // Only 0, 1 and 2 change the icon. State 0 starts the connect animation, and any other
        // value leaves the current background as it is.
        if(fl_connecting == 0)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect); //Анимация процесса коннекта к серверу
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(fl_connecting == 1)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting); //Желтая иконка Соединяемся
        }
        else if(fl_connecting == 2)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect); //Зеленая иконка зеленый Подключено
        }
    }

   //------------------Блок вспомогательных процедур------------------------
    //Установки начальных параметров
    private void RefreshStateParam() {
        // The animations are reloaded on every answer that passes the refresh check, not only once
        // at start.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    private void SendReqSaveParam(int addr_elem, int value)
    {
        //Посылка запроса на запись в КОНТРОЛЛЕР изменений одного параметра
        byte[] str_width_block = new byte[12];

        byte[] str_passw;
        byte nRound, cDev, cComm;
        // The password must give at least 5 bytes, or filling the frame throws
        // ArrayIndexOutOfBoundsException.
        str_passw = GlobalParam.ble_password.getBytes();

        nRound = (byte)0x00;
        cDev = GlobalParam.BLE_CODE_DEV_CURR;
        cComm = (byte)0x00; //Посылается адрес для записи
        str_width_block[0] = cDev;
        str_width_block[1] = cComm; //команда = 0 посылается адрес для записи
        str_width_block[2] = nRound;
        str_width_block[3] = str_passw[0];
        str_width_block[4] = str_passw[1];
        str_width_block[5] = str_passw[2];
        str_width_block[6] = str_passw[3];
        str_width_block[7] = str_passw[4];
        // Only the low 16 bits of the address and the value are sent. For example, address 0x0130
        // gives bytes 0x01, 0x30, and value 70000 (0x11170) gives 0x11, 0x70 because the top bits
        // are dropped.
        str_width_block[8] = (byte) ((addr_elem >> 8) & 0xFF);
        str_width_block[9] = (byte) ((addr_elem) & 0xFF);
        str_width_block[10] = (byte) ((value >> 8) & 0xFF);
        str_width_block[11] = (byte) ((value) & 0xFF);

        if (mBluetoothLeService != null) {
                // The frame is queued only while the link reports STATE_CONNECTED; otherwise
                // nothing is sent.
                if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                {
                    mBluetoothLeService.ResendsetDataToQueue(str_width_block, str_width_block.length,
                        5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                }
                // The delayed-refresh flag is set on the service even when the frame was not
                // queued.
                mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }
  //-----------------------------------------------------------------------------------------------

//-------------------------Блок обработчика таймера--------------------------------------------------
   //Показ списка параметров после подключения по BLE
    void TimerTick()
    {
        if (mBluetoothLeService != null)
            if (mBluetoothLeService.isConnected() == true)//обновлены через BLE
            {
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);//Общий список с параметрами виден только при считывании параметров
            }
    }
 //-----------------------------------------------------------------------------------------------

//--------------------Блок парсинга ответа BLE по времени--------------------------------------------
    private void ParsingAnswerServer(byte[] bData)
    {
        TextView TV_JuniorSetting_Time;

        int mess_len;

        mess_len = bData.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // The parser reads fixed positions up to index 20, so every packet passed in must hold at
        // least 21 bytes; shorter packets throw ArrayIndexOutOfBoundsException. This screen sets
        // the expected read length to 22.
        byte byte_len = bData[15];

        byte rx_mess1 = bData[16];
        byte rx_mess2 = bData[17];
        byte rx_mess3 = bData[18];

        byte rx_adr_hi = bData[19];
        byte rx_adr_low = bData[20];

        TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // The time is shown with the bytes in reverse order, index 10 first and index 8 last, each
        // converted separately and joined with colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(bData[10]) + ":" + MyConvert.ConvByteToStr(bData[9]) + ":" + MyConvert.ConvByteToStr(bData[8]));

        // When the flag is set, one answer skips the status refresh and clears the flag, so only
        // the next answer refreshes again.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);//При записи в контролер не проходим по циклу обновления статуса!!!
        }
    }
    //-----------------------------------------------------------------------------------------------

    //--Управляющий класс для каллбэков разных типов от кнопок разных элементов внутри каждого объекта BtnParamString--
    public class  BtnParamStringCallback  implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int nButton, int nEdBar)
        {
        }

        @Override
        public void callingBackString(int nButton, byte[] strEd)
        {
            //к строковым данным не требуется возврат в общий список
        }

        @Override
        public void callingBackCommand(int nButton, int nCommand)
        {
            //к командным кнопкам не требуется возврат в общий список
        }

        @Override
        public void callingBackGoto(int nButton)
        {
            //Переход по кнопке
            if(nButton == 30)
            {
                doUnbindService(); //Отключить callback BLE
                //Переход на форму назначения входов
                Intent intent_str = new Intent(ActivityJuniorSetPerifery.this, ActivityJuniorSetPeriferyIn.class);
                startActivity(intent_str);
            }
            else if(nButton == 31)
            {
                doUnbindService(); //Отключить callback BLE
                //Переход на форму назначения выходов
                Intent intent_str = new Intent(ActivityJuniorSetPerifery.this, ActivityJuniorSetPeriferyOut.class);
                startActivity(intent_str);
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private void btnFinish(){
        /*Здесь освободим таймеры своих кнопок*/
        btnParStrSetPefiferyIn.TimerCancel();
        btnParStrSetPefiferyOut.TimerCancel();
    }
  //-----------------------------------------------------------------------------------------------

//------------------------------Блок управления активити BLE----------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if(!mIsBounding)
        {
            doBindService();
        }
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();//Обновить данные по BLE по возможности
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;//Через BLE пока не подключен
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            // Pausing keeps the binding but stops the service's data transfer, and onResume
            // resumes it through ResendResume.
            mBluetoothLeService.ResendPause(); //Приостановить передачу данных по BLE на уровне сервиса
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A cancelled Timer cannot be scheduled again. The activity also finishes in onStop, so a
        // later visit builds a new instance with a fresh timer.
        timer.cancel(); //Отключаем таймер
        btnFinish();//Освободим таймеры установленные для кнопок

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing on stop means this screen never returns from the back stack, and every visit
        // starts from onCreate.
        finish(); //Закрыть activity
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        doUnbindService(); //BLE
    }


    // Процедура привязки активити к сервису для передачи данных через BLE
    void doBindService()
    {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    // Процедура отвязки активити от сервиса для передачи данных через BLE
    void doUnbindService()
    {
        // The guard makes repeated calls from the back button, navigation, cb_Finish and onDestroy
        // unbind only once. The flag is cleared after the first unbind.
        if (mIsBound) {
            //Закрываем коннект по BLE
            if(mBluetoothLeService != null)
            {
                mBluetoothLeService.CloseBLE();//Закрыть коннект если активити убито
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
//-----------------------------------------------------------------

    //----------------------Блок обработчика таймера в отдельном потоке согласно заданному расписанию--------
    class UpdateTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            // The message code is ignored, because the handler calls TimerTick for any message.
            handler_tim.sendEmptyMessage(0);
        }
    };
}
