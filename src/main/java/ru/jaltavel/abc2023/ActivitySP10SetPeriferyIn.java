/*
 * Shows and edits which function is assigned to each of two device inputs over Bluetooth LE.
 * onCreate points the shared GlobalParam wait lengths and characteristic at this screen, builds
 * two BtnParamString selectors tied to parameter slots 127 and 128, and starts a 100 ms timer.
 * onResume binds BluetoothLeService, whose callbacks pass each received message to
 * ParsingAnswerServer; that method stores the two input values in GlobalParam.param and redraws
 * them. A change made in a selector goes out through SendReqSaveParam, and its row shows a spinner
 * until a later message refreshes it. Leaving the screen unbinds the service and opens
 * ActivitySP10SetPerifery.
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

public class ActivitySP10SetPeriferyIn extends AppCompatActivity {

    public final String TAG = "ActivitySP10SetPeriferyIn";
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;
    AnimationDrawable mAnimation;

    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    /**
     * Copied into GlobalParam in onCreate. ParsingAnswerServer reads rx_mess up to index 23, so a
     * message shorter than 24 bytes throws ArrayIndexOutOfBoundsException there.
     */
    private static final int LEN_WAIT_READ  = 24;
    private static final int LEN_WAIT_WRITE =  1;


    private Timer timer;
    private Handler handler_tim;

    private boolean flDelayRefreshStatus;

    /**
     * Labels for input assignment codes, indexed by the stored value. A value of 100 or more picks
     * the entry at value minus 100 and gets an "(INV)" suffix in AssignIn1_disp and
     * AssignIn2_disp.
     */
    public static final String[] AssignInStr = {
            "НЕ ИСП.",          // 0
            "УР.В КАН.Н1",      // 1
            "ВНЕШН. БЛ.",       // 2
            "ДАТЧ.ПОТОКА",      // 3
            "ДАТЧ.УРОВНЯ",      // 4
            "ВНЕШН.ПРОМЫВ",     // 5
            "ПРЕРЫВ.ФИЛЬТ"      // 6
    };


    // Контролы
    private LinearLayout LL_SP10Setting_List;

    private BtnParamString btnParStrAggignIn1;
    private BtnParamString btnParStrAggignIn2;

    Animation anim;
    Animation anim_small;

    //----------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // Overwrites the process-wide current lengths and characteristic. Anything that reads
        // GlobalParam after this point works with this screen's values, including
        // SendReqSaveParam, which passes LEN_WAIT_WRITE_CURR to the queue.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;

        //------------------------------
        handler_tim = new Handler() {
            // The Handler is built without an explicit Looper, so it belongs to the thread running
            // onCreate, the main thread. That is why TimerTick may touch views.
            @Override
            public void handleMessage(Message msg){
                TimerTick();
            }
        };
        timer = new Timer(); // Создаем таймер
        // Fires at once and then every 100 ms on the Timer's own thread. UpdateTimeTask only posts
        // a message there, and the view work happens in TimerTick on the main thread.
        timer.schedule(new UpdateTimeTask(), 0, 100); // 100 мс. Тайм-аут срабатывания равен времени в мс.
        //------------------------------

        // Заполнение полей из сохраненых данных
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        //---------
        // Управляющие элементы

        btnParStrAggignIn1 = new BtnParamString(this, 127, "Вход 1:", 35, AssignInStr);
        btnParStrAggignIn2 = new BtnParamString(this,128, "Вход 2:", 35, AssignInStr);

        // Установки
        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrAggignIn1);
        LL_SP10Setting_List.addView(btnParStrAggignIn2);
        // The settings list stays hidden until TimerTick sees a connected service, so the
        // selectors cannot be used before a link exists.
        LL_SP10Setting_List.setVisibility(View.GONE);

        // Диапазоны изменения числов ых параметров
        GlobalParam.param[127].SetValMin(0);
        // Both slots get the range 0 to the table length, matching the index range used to pick
        // labels.
        GlobalParam.param[127].SetValMax(AssignInStr.length);

        GlobalParam.param[128].SetValMin(0);
        GlobalParam.param[128].SetValMax(AssignInStr.length);

        // Registers the callback that receives selector changes. callingBack then maps each
        // selector id to a device element address.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        //-------------

        GlobalParam.SetParamStateAllRCV();
        // Resets parameter states through GlobalParam and draws both rows once, before the service
        // has delivered any data.
        RefreshStateParam();

        //------------------------------------------------------------------------------------------
        // Настройка устройства

        // Кнопка НАЗАД
        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        // Unbinds first so the BLE link is closed before the parent screen starts. Any exception
        // is swallowed, so a failed unbind never stops navigation.
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10SetPeriferyIn.this, ActivitySP10SetPerifery.class);
                    startActivity(intent);
                }
                catch (Exception ext){}
            }
        });
    }

    /**
     * Mirrors the back button. super.onBackPressed is not called, so this activity is not popped
     * here; onStop finishes it once the new screen covers it.
     */
    public void onBackPressed() {
        try{
            doUnbindService();
            Intent intent = new Intent(ActivitySP10SetPeriferyIn.this, ActivitySP10SetPerifery.class);
            startActivity(intent);
        }
        catch (Exception ext){}
    }


    // ---------------------------------------------------------------
    // Вывод на дисплей состояние соединения
    private synchronized void IconConnectStateDisp(int state){

        // State 0 starts the animated "no connection" drawable, 1 shows the connecting image and 2
        // shows the connected image. Any other value leaves the icon as it was. Called from the
        // service callback cb_IconState.
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);

        //----------
        // Иконка состояния соединения
        if (state == 0) {                                                      // нет соединения
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else {
            if (state == 1) {                                                       // соединение устанавливается
                IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
            } else {
                if (state == 2) {  // соединение
                    IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
                }
            }
        }
    }


    // ------------------------------------------------------------------------
    private void AssignIn1_disp(Animation anim){

        // State 2 shows the value, state 1 shows the spinner, and any other state shows "---". For
        // example, value 3 shows AssignInStr[3], and value 102 shows AssignInStr[2] + "(INV)".
        if (GlobalParam.param[127].GetState() == 2) {

            if (GlobalParam.param[127].GetVal() >= 100)
                btnParStrAggignIn1.getTVParamVal().setText( AssignInStr[GlobalParam.param[127].GetVal() - 100] + "(INV)" );
            else
                btnParStrAggignIn1.getTVParamVal().setText( AssignInStr[GlobalParam.param[127].GetVal()] );

            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[127].GetState() == 1) {
                //Анимируем иконку ожидания приема параметра
                anim.setRepeatCount(Animation.INFINITE);
                // The spinner repeats until the state leaves 1. The other two branches stop it
                // with clearAnimation and hide the image.
                btnParStrAggignIn1.getIVParamVal_wait().startAnimation(anim);
                btnParStrAggignIn1.getTVParamVal().setVisibility(View.GONE);
                btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrAggignIn1.getTVParamVal().setText("---");
                btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);

                btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
            }
        }
    }
    // ------------------------------------------------------------------------
    private void AssignIn2_disp(Animation anim){

        // Same logic as AssignIn1_disp, applied to slot 128 and the second selector.
        if (GlobalParam.param[128].GetState() == 2) {

            if (GlobalParam.param[128].GetVal() >= 100)
                btnParStrAggignIn2.getTVParamVal().setText( AssignInStr[GlobalParam.param[128].GetVal() - 100] + "(INV)" );
            else
                btnParStrAggignIn2.getTVParamVal().setText( AssignInStr[GlobalParam.param[128].GetVal()] );

            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[128].GetState() == 1) {
                //Анимируем иконку ожидания приема параметра
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrAggignIn2.getIVParamVal_wait().startAnimation(anim);
                btnParStrAggignIn2.getTVParamVal().setVisibility(View.GONE);
                btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrAggignIn2.getTVParamVal().setText("---");
                btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);

                btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    private void RefreshStateParam(){

        // Fresh Animation objects are loaded on every refresh. The anim field keeps the latest
        // one, which callingBack passes back into the display methods.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignIn1_disp( anim );
        AssignIn2_disp( anim );

    }

    /**
     * Builds a 12-byte write frame: the device code, two zero length bytes, five password bytes,
     * the element address and the value. The value is sent as 16 bits, high byte first.
     */
    private void SendReqSaveParam(int addr_elem, int value ){
        //----------------------------------------------------------
        byte[] data = new byte[12];
        //Задаем последовательность
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        // GlobalParam.ble_password must have at least five bytes, or indexing str_passw throws.
        data[ 0] =   GlobalParam.BLE_CODE_DEV_CURR;
        data[ 1] =  0x00;   //длина
        data[ 2] =  0x00;   //длина
        data[ 3] =  str_passw[0]; //Пароль
        data[ 4] =  str_passw[1];
        data[ 5] =  str_passw[2];
        data[ 6] =  str_passw[3];
        data[ 7] =  str_passw[4]; //Пароль

        // Only the low 16 bits of each argument are sent. For example, address 300 (0x012C) gives
        // 0x01 and 0x2C, and value 102 (0x0066) gives 0x00 and 0x66.
        data[ 8] =  (byte)(((addr_elem) >>  8) & 0xFF);   //адрес элемента
        data[ 9] =  (byte)((addr_elem) & 0xFF);           // адрес элемента
        data[10] =  (byte)(((value) >>  8) & 0xFF);
        data[11] =  (byte)((value) & 0xFF);



        // If the service exists but is not connected, no frame is queued. The delay flag below is
        // still set, so the next parsed message still skips the redraw.
        if (mBluetoothLeService != null) {
            //Проверка что BLE в норме
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue( data, data.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,MyResendControl.QUEUE_TYPE_BLE_WRITE);

            }
            // Tells ParsingAnswerServer to skip the state refresh for the next message. The row
            // therefore keeps its spinner until a later message arrives.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
        //----------------------------------------------------------
    }


    private void SetDispParam(){

    }
    //-------------------------------
    // Запуск индикации
    // Задачи таймера
    void TimerTick() {

        //----------------------------------
        if ( mBluetoothLeService != null ) {
            // Shows the list once the service reports a connection. Nothing here hides it again.
            if ( mBluetoothLeService.isConnected() == true ) {

                LL_SP10Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //------------------------------------------
    // Задача таймера
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread, so it only posts an empty message to handler_tim.
            handler_tim.sendEmptyMessage(0); // Обновляем экран
        }
    }

    private void ParsingAnswerServer(byte[] rx_mess ){
        // The length is only logged and never checked against the indices read below.
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Время
        byte secund = rx_mess[15];
        byte minut  = rx_mess[16];
        byte chas   = rx_mess[17];

        byte date  = rx_mess[18];
        byte month = rx_mess[19];
        byte god   = rx_mess[20];

        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // Joins bytes 10, 9 and 8, in that order, with colons. Each byte is formatted through
        // MyConvert.ConvByteToStr.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Установленные настройки
        GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[128].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));

        // Отображение состояний
        if ( mBluetoothLeService.isFlDelayRefreshStatus() == false ) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);

    }


    /**
     * Stops the timers owned by both selectors. Called from onStop together with cancelling this
     * activity's own timer.
     */
    private void btnFinish(){
        btnParStrAggignIn1.TimerCancel();
        btnParStrAggignIn2.TimerCancel();
    }


    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int val)    {
            // Selector 127 writes device element 300 and selector 128 writes element 301. Setting
            // state 1 makes the display methods show the spinner until ParsingAnswerServer
            // refreshes the states.
            if      ( id ==    127) {
                SendReqSaveParam(300, val );
                GlobalParam.param[127].SetState(1);
                RefreshStateParam();
                AssignIn1_disp(anim);
            }
            else if ( id ==    128) {
                SendReqSaveParam(301, val );
                GlobalParam.param[128].SetState(1);
                RefreshStateParam();
                AssignIn2_disp(anim );
            }

        }

        @Override
        public void callingBackCommand(int id, int cmd){ // Отправка команды
        }

        @Override
        public void callingBackString(int id, byte[] val){ // Принимаем строку по id
        }

        @Override
        public void callingBackGoto(int id){   // Переход на активити или...
        }
    }



    //=================================================================================
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, String.format("onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"));

        //----------------- Открываем контакт с сервер BLE-----------------------
        if ( mIsBounding == false )
            doBindService();
        //------------------------------------------------------------------------
        if (mBluetoothLeService != null) {
            // On a resume after a pause the service field is already set, so the resend queue is
            // restarted. On the first resume the field is still null, because binding has not yet
            // delivered it.
            mBluetoothLeService.ResendResume();
        }
    }

    //-----------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, String.format("onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"));
        // Clearing these flags makes the next onResume rebind. ResendPause then halts queued
        // resends while the screen is not in front.
        fl_is_connected = false;
        //-----------------------------------------------
        mIsBounding = false;

        //------------------------------------------------------------------------
        if (mBluetoothLeService != null) {
            //Останавливаем очередь пересылок
            mBluetoothLeService.ResendPause();
        }
    }

    //-------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again, and onCreate is the only place that starts
        // one. finish() therefore ensures the screen is rebuilt through onCreate rather than shown
        // again without its timer.
        timer.cancel(); // Выкл.индикацию
        btnFinish(); // Завершение работы BtnParamString
        // Удаление окна ввода из памяти
        Log.v(TAG, String.format("onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"));
        finish();
    }

    //-------------------------------------------
    @Override
    protected void onDestroy() {
        // doUnbindService checks mIsBound, so after the back button has already unbound, this call
        // does nothing.
        super.onDestroy();
        doUnbindService();
    }

    //---------------------------------------------
    boolean mIsBound = true; // Признак привязки сервиса
    /**
     * True between onServiceConnected and either onPause or onServiceDisconnected; onResume reads
     * it to decide whether to bind.
     */
    boolean mIsBounding = false;
    //=================================================================================
    void doBindService() {
        // Binding is asynchronous. mBluetoothLeService stays null until onServiceConnected runs,
        // so code before then must check it.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, String.format("doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"));
    }

    //--------------------------------------------------
    void doUnbindService() {
        // Closes the BLE link through the service before unbinding. mIsBound is then cleared so
        // repeated calls unbind only once.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                //Закрываем BLE
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, String.format("doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"));
        }
    }

    //===============================================================
    // Обратный вызов сервиса BluetoothLeService
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Every message the service hands over goes straight to ParsingAnswerServer.
        @Override
        public void cb_SendToParse(byte[] rx_mess) {        // Отправка данных для разбора
            //-- рабатываем принятое сообщение
            ParsingAnswerServer(rx_mess);
        }

        // On the service's request, unbinds and finishes without opening another screen.
        @Override
        public void cb_Finish() {
            doUnbindService(); // Отключаем сервис BLE
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            // Соединение установлено
            fl_is_connected = true;
        }
    };

    // Configures the connection between the application and the Service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder, which requires the service to
            // run in this process. The callback is registered before OpenBLE so the first messages
            // and icon states reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            //Открываем BLE
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // mBluetoothLeService is set to null.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


}
