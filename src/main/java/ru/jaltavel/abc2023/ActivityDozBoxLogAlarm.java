/*
 * Shows a pool device's alarm log received over BLE and lets the user clear it. onResume binds
 * BluetoothLeService, and its callbacks push every received packet into ParsingAnswerServer. When
 * the packet's window byte is 12 and the record count differs from the last remembered count,
 * ParsingAnswerServer rebuilds the on-screen list from 6-byte records in a 30-slot ring, newest
 * first. The clear button (id 12) sends a write through SendReqSaveParam and stores the current
 * count, so the list is rebuilt only after the device reports a different count. log_amount_str,
 * log_amount_str_old and btnParStrLog are static, so they are shared by every instance of this
 * screen.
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

public class ActivityDozBoxLogAlarm extends AppCompatActivity {
    public final String TAG="ActivityDozBoxLogAlarm";
    private String mDeviceName; // имя устройства
    private String mDeviceAddress; // адрес устройства
    private TextView mTextView;
    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected=false;
    /**
     * Expected read length for this screen; onCreate copies it and LEN_WAIT_WRITE into
     * GlobalParam, and SendReqSaveParam later passes the write length to the resend queue.
     */
    private static final int LEN_WAIT_READ = 205;
    private static final int LEN_WAIT_WRITE = 1;
    private Timer timer;
    private  BtnParamString btnParStrLogAlarmClear; // кнопка очистки списка Журнала состояний

    private LinearLayout LL_DozBoxSetting_List; // Список кнопок записей
    private LinearLayout LL_DozBoxClearLog; // команды очистки Журнала

    AnimationDrawable mAnimation; // анимация на состояние коннекта
    Animation anim;
    Animation anim_small;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    private Handler handler_tim;
    /**
     * Not read in this class; the delayed-refresh flag that is actually consulted lives on the
     * service (see SendReqSaveParam and ParsingAnswerServer).
     */
    private boolean flDelayRefreshStatus; // для сдвига обновления состояний

    /**
     * Label table indexed by the first byte of each log record; ParsingAnswerServer replaces any
     * index at or past the end with 0, so an unknown code shows the first label.
     */
    public static final String[] LogAlarmStr = {
            "НОРМА pH", "Недост.доз. pH",
            "НОРМА Cl", "Недост.доз. Cl",
            "НОРМА Cl", "Недост.доз. Cl",
            "Фильтрация с/х", "Фильтрация перегруз.",
            "Внешняя блокировка", "POWER ON",
            "Долив", "Нет потока", "Промывка", "Авария датч. pH",
            "Авария датч. Cl", "Авария датч. Rx",
    };

    /**
     * Compared with log_amount_str_old to decide whether an incoming packet should rebuild the
     * list; both are reset to 0 in onCreate.
     */
    private static int log_amount_str;   // актуальное число записей журнала
    private static int log_amount_str_old;   // старое число записей журнала
    /**
     * Set once a list has been built and cleared after a clear command, so at most one rebuild
     * happens between clears.
     */
    private boolean flHasGot;

    /**
     * Holds the row buttons currently shown; it is cleared before each rebuild and in onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog  = new ArrayList<BtnParamString>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_log_alarm);

        // Sets the global current read/write lengths and characteristic for this screen before the
        // service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR=LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR=LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;

        // Equal counts at 0 mean a device that reports an empty log never triggers a rebuild, so
        // the list stays empty and the clear button stays hidden.
        log_amount_str = 0;
        log_amount_str_old = 0;
        flHasGot = false;

        // обработчик данных таймера
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        // таймер
        timer = new Timer();
        // Starts immediately and fires every 100 ms; onStop cancels it.
        timer.schedule( new UpdateTimeTask(), 0, 100 ); // интервал отсчета 0.1 сек. (100)

        /// присвоение адреса и имени устройства из ранее выбранного в окне сканирования ((1))
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress(); // MAC - адрес выбранного дозатора пула
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Publishes the selected device address globally for other screens and the service.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        /// присвоение имени и адреса дозатора пула в пунктах окна
        TextView TV_DozBoxSetting_TopNamePool=findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool=findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Id 12 is the value callingBackGoto checks to recognise the clear command.
        btnParStrLogAlarmClear = new BtnParamString(this,12,
                "ОЧИСТИТЬ СПИСОК",0);

        // кнопки таблицы
        LL_DozBoxSetting_List=findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxClearLog=findViewById(R.id.LL_DozBoxClearLog);
        // The clear block is hidden until a packet reports a non-zero record count.
        LL_DozBoxClearLog.addView(btnParStrLogAlarmClear);

        // убираем пока ненужные кнопки
        LL_DozBoxClearLog.setVisibility(View.GONE);

        // см. класс ниже ((3))
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers the callback object statically on BtnParamString, so button events from this
        // screen reach BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        // Marks all parameters as awaiting data; ParsingAnswerServer later marks them all
        // received.
        GlobalParam.SetParamStateAllRCV(); // подготовили в ожидание получения всех данных
        // обновление состояния значений
        RefreshStateParam();

        // кнопка выхода (Назад)
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinds before starting the settings screen so this activity releases the BLE
                // link; any exception is swallowed.
                try {
                    // отключаем от сервиса
                    ActivityDozBoxLogAlarm.this.doUnbindService();
                    // переходим на окно настройки дозатора пула
                    Intent plateControl = new Intent(ActivityDozBoxLogAlarm.this, ActivityDozBoxService.class);
                    startActivity(plateControl);
                } catch (Exception e) {}
            }
        });


    }
    // конопка Назад «Вернуться в основное окно».
    public void onBackPressed() {
        // Same path as the on-screen back button: unbind, then open the settings screen instead of
        // the default back action.
        try {
            // отключаем от сервиса
            ActivityDozBoxLogAlarm.this.doUnbindService();
            // переходим на окно настройки дозатора пула
            Intent plateControl = new Intent(this, ActivityDozBoxService.class);
            startActivity(plateControl);
        } catch (Exception e) {}
    }

    /// обновление состояния соединения после изменения ((___))
    private synchronized void IconConnectStateDisp(int state){
        //  присваиваем картинку
        ImageView IV_DozBoxSetting_StateConnect=findViewById(R.id.IV_DozBoxSetting_StateConnect);
        // 0 starts the looping connect animation, 1 and 2 set static images, and any other value
        // leaves the icon unchanged.
        if(state==0){ // "Нет связи"
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state==1){ // "..."
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state==2){ // "Установлена связь"
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /// обновление состояния значений параметров окна ((___))
    private void RefreshStateParam(){
       // Only reloads the two rotation animations; nothing in this class starts them.
       anim = AnimationUtils.loadAnimation(this,R.anim.rotate);
       anim_small = AnimationUtils.loadAnimation(this,R.anim.rotate_small);
    }

        /// присваиваем колбэки (см. ниже) для всех кнопок ((___))
         public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
            /////callback ввода данных
            public void callingBack(int id,int val){ // id – номер параметра,
                // val – значение параметра

            }

            /////callback ввода команды
            public void callingBackCommand(int id,int cmd){ // id – номер параметра

            }

            //////callback ввода строки
            public void callingBackString(int id,byte[] str){
            }

            ///callback переход на метку
            public void callingBackGoto(int id){ // id – номер параметра
                // Sends value 0 to element 9, then remembers the current count so the stale list
                // is not redrawn from the next packet; resetting flHasGot lets a later packet with
                // a different count rebuild it.
                if(id==12){
                    SendReqSaveParam(9, 0);
                    log_amount_str_old = log_amount_str;
                    LL_DozBoxClearLog.setVisibility(View.GONE);
                    flHasGot = false;
                }
            }

        }

    /// отправка запроса сохранения параметра ((___))
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // The password must be at least five bytes long, otherwise reading index 4 throws
        // ArrayIndexOutOfBoundsException.
        byte[] str_passw=GlobalParam.ble_password.getBytes();
        byte byte0=str_passw[0];
        byte byte1=str_passw[1];
        byte byte2=str_passw[2];
        byte byte3=str_passw[3];
        byte byte4=str_passw[4];

        // 12-byte request: device code, two zero bytes, five password bytes, then address and
        // value each high byte first, e.g. addr_elem 300 gives data[8]=0x01, data[9]=0x2C.
        byte [] data = new byte [12];
        data[0]= GlobalParam.BLE_CODE_DEV_CURR;
        data[1]=0; // reserv
        data[2]=0;
        data[3]= byte0; // password
        data[4]= byte1;
        data[5]= byte2;
        data[6]= byte3;
        data[7]= byte4;
        data[8]= (byte)((addr_elem>>8)&0xFF); // addr  старший байт
        data[9]= (byte)(addr_elem&0xFF); // младший
        data[10]=(byte)((value>>8)&0xFF); // значение старший байт
        data[11]=(byte)(value&0xFF); // младший

        /// добавление строки в очередь на запись в BLE
        if(mBluetoothLeService!=null) {
            // The request is queued only while connected; otherwise it is dropped without retry.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {

                // ресенд очереди
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 40,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE); // собираем данные в очередь

            }

            // Set whenever the service exists, even if nothing was queued, so the next parsed
            // packet skips its refresh step and clears the flag instead.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }



    private void SetDispParam(){


       }

/////////// Событие по таймеру ///////////////
    void TimerTick(){


    }

    //////////////////////////////////////////////////////////////////////////
    //////////////// обработчик принятого сообщения /////////////////////////
    //////////////////////////////////////////////////////////////////////////
    private void ParsingAnswerServer(byte [] rx_mess){

        byte byte0,byte1,byte2,byte3,byte4,byte5;

        // Packets shorter than 25 bytes are ignored, because the header ends at byte 24 and
        // records start at byte 25.
        int mess_len=rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d",mess_len) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (mess_len < 25) {
            return;
        }




        byte0=rx_mess[15];
        byte1=rx_mess[16];
        byte2=rx_mess[17];
        byte3=rx_mess[18];
        byte4=rx_mess[19];
        byte5=rx_mess[20];

        /// текущее время (самое последнее РВ)
        TextView TV_DozBoxSetting_Time=findViewById(R.id.TV_DozBoxSetting_Time);
        // Shows bytes 10, 9 and 8 in that order, separated by colons.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Byte 22 identifies the window, byte 23 gives the record count, and byte 24 gives the
        // ring index of the newest record.
        int win_id = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
        log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]); // число записей в списке
        int log_ptr_ind = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]); // номер индекса актуальной записи

        Log.v(TAG, String.format("log_amount_str = %d",log_amount_str) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        Log.v(TAG, String.format("(int)rx_mess[22] = %d",win_id) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        Log.v(TAG, String.format("log_ptr = %d",log_ptr_ind) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // A rebuild needs all three conditions, so repeated packets with the same count leave the
        // list as it is.
        if((win_id == 12) && ( ! flHasGot )
                  && (log_amount_str != log_amount_str_old) ) {
            flHasGot = true;
            // Removes old rows both from the layout and from the static list before adding new
            // ones.
            LL_DozBoxSetting_List.removeAllViews();
            btnParStrLog.clear();
            if (log_amount_str != 0) {
                LL_DozBoxClearLog.setVisibility(View.VISIBLE);
            }
            // Walks backwards from the newest record; slot s (1..30) starts at byte (s-1)*6+25,
            // e.g. newest 3 and ii=5 gives slot 28 and offset 187.
            for (int ii = 0; ii < log_amount_str; ii++) {
                // смещение записи: 6 байт на запись, начиная с 25-го байта
                int ptr_ii = (( (AlarmLogCalkPtr(log_ptr_ind,ii) - 1 ) * 6 ) + 25);
                Log.v(TAG, String.format("i = %d; ptr = %d",ii,ptr_ii) +
                        " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                // Skips records whose 6 bytes would fall outside the packet or before the record
                // area; slot 30 needs a 205-byte packet (199+6), and a computed slot below 1 gives
                // an offset below 25.
                if (ptr_ii < 25 || ptr_ii + 6 > mess_len) {
                    continue;
                }

                int but_val = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_ii + 0]);
                int str_val1 = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_ii + 1]);
                int str_val2 = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_ii + 2]);
                int str_val3 = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_ii + 3]);
                int str_val4 = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_ii + 4]);
                int str_val5 = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr_ii + 5]);


                // Clamps an out-of-range code to the first label so the array lookup cannot
                // overflow.
                if ( but_val >= LogAlarmStr.length) {
                    but_val = 0;
                }
                String tmp_str = "";
                // Row text is the label, a hyphen, then fields 1 to 5 joined by ':', ' ', '.', and
                // '.' with a literal "20" before the last field.
                tmp_str = LogAlarmStr[but_val] + "-" + GlobalParam.StrFormat(str_val1, 8)+ ":" +
                        GlobalParam.StrFormat(str_val2, 8) + " "+
                           GlobalParam.StrFormat(str_val3, 8)+ "." +
                             GlobalParam.StrFormat( str_val4, 8)+ ".20" +
                               GlobalParam.StrFormat( str_val5, 8);

                // Row buttons get id 0, which callingBackGoto ignores.
                BtnParamString tmpBtnParam = new BtnParamString(this, 0, tmp_str, 0);

                btnParStrLog.add(tmpBtnParam);
                LL_DozBoxSetting_List.addView(tmpBtnParam);

            }

        }

        // A packet arriving after a write request consumes the delay flag instead of marking all
        // parameters received.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes(); // все параметры считаются полученными
            // обновление состояния значений
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    // индекс записи журнала, отсчитанный назад от актуальной (кольцевой буфер на 30 записей)
    int AlarmLogCalkPtr (int ptr_front, int ind_rev ) {
        // Counts back ind_rev slots from ptr_front in a 1..30 ring: 5 and 2 give 3; 3 and 5 give
        // -2, which wraps to 28; 0 and 0 give 30.
        int tmp_ret = 0;
        tmp_ret = ptr_front - ind_rev;
        // Adds 30 only once, so results below -29 stay below 1 and the caller skips them through
        // its offset check.
        if (tmp_ret < 1) {
            tmp_ret = 30 + tmp_ret;
        }
        return tmp_ret;
    }


    private void btnFinish(){ // остановка таймеров на кнопках
        // Stops the clear button's internal timer; the row buttons are not stopped here.
        btnParStrLogAlarmClear.TimerCancel();

   }

    /// обработчики BLE сервиса «жизненного цикла» Activity ((___))
    //////////////////// Resume /////////////////////
    protected void onResume() {
        // Binds only when no live connection is recorded; onPause resets that record, so every
        // resume rebinds.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    // привязываем к сервису
        if(!mIsBounding)
            doBindService();
    // продолжение передачи данных из очереди
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }
    //////////////////// Pause /////////////////////
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding forces the next onResume to call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;

    // приостановка передачи данных из очереди
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }
    //////////////////// Stop /////////////////////
    protected void onStop() {
        super.onStop();
        // The screen ends itself on stop, so the timer is cancelled here and not restarted.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // A new instance is created the next time this screen is opened, which reruns onCreate and
        // resets the counters.
        finish();
    }
    //////////////////// Destroy /////////////////////
    protected void onDestroy() {
        super.onDestroy();
        // Releases the BLE link and service binding and empties the shared static row list.
        doUnbindService();
        btnParStrLog.clear();

    }



    /// управление связью с сервисом ((___))
    /***************Управление связью с сервисом***********************/
    boolean mIsBound=true;
    /**
     * Set true only while a service binding is live: set in onServiceConnected and cleared on
     * disconnect or pause.
     */
    boolean mIsBounding=false;

    /**
     * Bridge from the service back to this activity: packets go to the parser, a finish request
     * unbinds and closes, and state codes update the icon.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] dat) {
            ParsingAnswerServer(dat);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int data) {
            IconConnectStateDisp(data);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected=true;
        }
    };

    ///Привязка сервиса
    void doBindService(){
        // BIND_AUTO_CREATE creates the service if needed; mIsBound is set without waiting for the
        // connection callback.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    ///Отключение сервиса
    void doUnbindService(){
        // The mIsBound guard keeps repeated calls from the back button, cb_Finish and onDestroy
        // from unbinding twice.
        if(mIsBound){
            if(mBluetoothLeService!=null) {
                mBluetoothLeService.CloseBLE();
            }
            // Closes BLE first, while the service reference is still available, then drops the
            // binding.
            unbindService(mServiceConnection);
            mIsBound=false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /// обработчик подключения коннекта, служебная ((___))
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callback is installed before OpenBLE, so packets that arrive once the link opens
            // already reach ParsingAnswerServer.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The reference is cleared, so the null checks elsewhere skip service calls until the
            // next bind.
            mBluetoothLeService = null;
            mIsBounding=false;
        }
    };

    /// Задача таймера – отправка сообщения обработчику таймера
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Only posts an empty message; the actual tick work runs in handler_tim on the UI
            // thread.
            handler_tim.sendEmptyMessage(0);
        }
    }


}
