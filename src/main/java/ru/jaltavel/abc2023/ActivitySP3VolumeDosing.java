/*
 * Shows and edits three dosing parameters of a Bluetooth LE device, kept in GlobalParam.param at
 * indices 64, 70 and 71. onCreate sets the shared wait lengths and characteristic, builds one
 * BtnParamString row per parameter and hides the list, and onResume binds BluetoothLeService,
 * whose connection callback registers cbBLEServ and opens BLE. Each device reply reaches
 * ParsingAnswerServer through cb_SendToParse, which stores value, minimum and maximum and redraws
 * the rows. An edit arrives in BtnParamStringCallback.callingBack, which sends a 12-byte write
 * request and shows a spinner until a later reply. A 100 ms Timer posts to a Handler that reveals
 * the list once the service reports a connection.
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

public class ActivitySP3VolumeDosing extends AppCompatActivity {
    public final String TAG = "ActivitySP3VolumeDosing";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; the write length is read back from
     * GlobalParam.LEN_WAIT_WRITE_CURR when SendReqSaveParam queues a request.
     */
    private static final int LEN_WAIT_READ = 40;
    private static final int LEN_WAIT_WRITE = 1;

    private BluetoothLeService mBluetoothLeService;

    private String     mDeviceAddress;
    private String     mDeviceName;
    private TextView mTextView;
    private boolean flDelayRefreshStatus;

    private int check_pos; //позиция выделяемого чекбокса

    AnimationDrawable mAnimation;

    private LinearLayout LL_SP3Setting_List;

    //активности элементов
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    /**
     * Set true by cb_IsConn and false again in onPause.
     */
    private boolean fl_is_connected = false;

    private BtnParamString btnParStrVolumeDosing_pH;
    private BtnParamString btnParStrVolumeDosing_Cu;
    private BtnParamString btnParStrVolumeDosing_Ag;

    Animation anim;
    Animation anim_small;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // Written to GlobalParam before binding, so code that reads the current wait lengths and
        // characteristic sees this screen's values.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VOLUME_DOSING;

        // Created on the main thread, so handleMessage and TimerTick run there, where views may be
        // changed, although the Timer fires on its own thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set by the screen that opened this one; if it
        // is null this line throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress; //запомнить текущее
        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        //Формируем список настроек
        // keys - номер параметра
        // title - заголовок
        btnParStrVolumeDosing_pH = new BtnParamString(this, 64, "pH, л/10м3/сут:", 2);
        // The key (64, 70, 71) is the same index used in GlobalParam.param and the value1 that
        // callingBack receives, so the three must stay in step.
        btnParStrVolumeDosing_Cu = new BtnParamString(this, 70, "Cu, гр/10м3/сут:", 2);
        btnParStrVolumeDosing_Ag = new BtnParamString(this, 71, "Ag, гр/10м3/сут:", 2);

        //Находим LinearLayout
        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);  // List of settings

        //Добавляем элементы кнопок во Viewlist
        LL_SP3Setting_List.addView(btnParStrVolumeDosing_pH);
        LL_SP3Setting_List.addView(btnParStrVolumeDosing_Cu);
        LL_SP3Setting_List.addView(btnParStrVolumeDosing_Ag);

        //сделать список настроек невидимым до получения данных - привязка BT
        LL_SP3Setting_List.setVisibility(View.GONE);

        //Назначение обработчика событий кнопок параметров
        BtnParamString.InterfaceBtnParamString ParamStringCB = new BtnParamStringCallback();
        // Registered through a static method of BtnParamString rather than per row; callingBack
        // tells the rows apart by their key.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Called before RefreshStateParam so the first draw uses the states it sets.
        GlobalParam.SetParamStateAllRCV();

        //refresh status of parameters
        // анимация - ожидание появление новых данных
        RefreshStateParam();

        // Кнопка назад на карточку сервиса
        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        // Unbinding first makes doUnbindService close BLE before the service card screen starts;
        // any exception is caught and dropped.
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3VolumeDosing.this, ActivitySP3Service.class);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });



    } // onCreate

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3VolumeDosing.this, ActivitySP3Service.class);
            startActivity(intent);
        } catch (Exception e) {

        }

    }


    //-----------------------------------------
    //Отображение состояния подключения
    private synchronized void IconConnectStateDisp(int m){
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        //m=0 - идет поиск устройства, m=1 - BT подключается, m=2 - BT подключен
        if (m == 0) {
            //включить анимацию ожидания подключения
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast relies on R.drawable.anim_connect inflating to an AnimationDrawable; a
            // different drawable type would make it throw.
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (m == 1) {
            //выключить анимацию ожидания подключения и зажечь желтую лампочку
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (m == 2) {
            //выключить анимацию ожидания подключения и зажечь зеленую лампочку
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    } //IconConnectStateDisp


    /**
     * State 2 shows the stored text, state 1 hides the text and spins the wait icon endlessly, and
     * every other state shows "-.-". For example, after callingBack sets state 1 the row shows
     * only the spinner until a reply sets the state to 2.
     */
    private void VolumeDosing_pH_disp(Animation anim){
        if (GlobalParam.param[64].GetState() == 2) {
            //принято корректное значение
            btnParStrVolumeDosing_pH.getTVParamVal().setText(GlobalParam.param[64].GetValStr());
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();

        } else if(GlobalParam.param[64].GetState() == 1){
            //ждем значение параметра от сервера
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().startAnimation(anim);

            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrVolumeDosing_pH.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        }

    }//VolumeDosing_pH_disp

    /**
     * Same three-way state display as VolumeDosing_pH_disp, for parameter 70.
     */
    private void VolumeDosing_Cu_disp(Animation anim){
        if (GlobalParam.param[70].GetState() == 2) {
            //принято корректное значение
            btnParStrVolumeDosing_Cu.getTVParamVal().setText(GlobalParam.param[70].GetValStr());
            btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().clearAnimation();

        } else if(GlobalParam.param[70].GetState() == 1){
            //ждем значение параметра от сервера
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().startAnimation(anim);

            btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrVolumeDosing_Cu.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().clearAnimation();
        }

    }//VolumeDosing_Cu_disp



    /**
     * Same three-way state display as VolumeDosing_pH_disp, for parameter 71.
     */
    private void VolumeDosing_Ag_disp(Animation anim){
        if (GlobalParam.param[71].GetState() == 2) {
            //принято корректное значение
            btnParStrVolumeDosing_Ag.getTVParamVal().setText(GlobalParam.param[71].GetValStr());
            btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().clearAnimation();

        } else if(GlobalParam.param[71].GetState() == 1){
            //ждем значение параметра от сервера
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().startAnimation(anim);

            btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrVolumeDosing_Ag.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().clearAnimation();
        }

    }//VolumeDosing_Ag_disp


    /**
     * Loads a new rotate animation on each call and stores it in anim, which callingBack later
     * passes to the single-row display methods.
     */
    private void RefreshStateParam(){
        //представление на экране значений параметров
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        VolumeDosing_pH_disp(anim);
        VolumeDosing_Cu_disp(anim);
        VolumeDosing_Ag_disp(anim);

    }//RefreshStateParam

    //---------------------------------------------------------------------------------------------
    //Формирование массива изменяемого параметра
    //1 байт - код прибора
    //2 байта - нули
    //5 байт - пароль
    //2 байта - адрес параметра
    //2 байта - передаваемое значение
    private void SendReqSaveParam(int addr_elem, int d){
        // Bytes 0 to 4 of the password fill message slots 3 to 7; a password shorter than five
        // bytes makes the array below throw. getBytes uses the platform default charset.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        // Only the low 16 bits of d are sent, high byte first: d = 150 gives dh 0x00, dl 0x96,
        // while d = 70000 (0x11170) is sent as 0x11 0x70.
        byte dh = (byte)((d >> 8) & 0xFF);
        byte dl = (byte)(d & 0xFF);

        // Split the same way: 3430 is 0x0D66, giving addh 0x0D and addl 0x66.
        byte addh = (byte)((addr_elem >> 8) & 0xFF);
        byte addl = (byte)(addr_elem & 0xFF);

        //данные для передачи
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4], addh, addl, dh, dl};

        // With no bound service the request is neither sent nor counted for the delayed refresh.
        if(mBluetoothLeService != null){
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                //если подключен
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when the link is not connected, so the next reply received is stored
            // without a redraw; see ParsingAnswerServer.
            mBluetoothLeService.setFlDelayRefreshStatus(true);

        }
    }

    //-------------------------------------------------------------------------
    private void SetDispParam(){

    } //SetDispParam




    //--------------------------------------------------------------------------------------------------
    //метод парсинга ответа сервера на запрос состояния
    private void ParsingAnswerServer(byte[] rx_mess){
        // Reads indices up to 39, so a reply shorter than 40 bytes throws
        // ArrayIndexOutOfBoundsException.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        int lvl_pr_h = rx_mess[15];
        int lvl_pr_m = rx_mess[16];
        int lvl_ab_h = rx_mess[17];
        int lvl_ab_m = rx_mess[18];
        int lvl_ab_l = rx_mess[19];
        int lvl_ab_ll = rx_mess[20];

        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);

        //время платы
        String strHour = MyConvert.ConvByteToStr(rx_mess[10]);
        String strMine = MyConvert.ConvByteToStr(rx_mess[9]);
        String strSec = MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SP3Setting_Time.setText(strHour + ":" + strMine + ":" + strSec);

        // Each parameter takes six bytes as three two-byte pairs: value, minimum, maximum.
        // Parameter 64 uses 22 to 27, 70 uses 28 to 33 and 71 uses 34 to 39.
        GlobalParam.param[64].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[64].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[64].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[70].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[70].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[70].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[71].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[71].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[71].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));


        //если обычный опрос
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            //установка статуса "готово"
            GlobalParam.SetParamStateAllYes();
            //представление на экране значений
            RefreshStateParam();
        }else
            mBluetoothLeService.setFlDelayRefreshStatus(false);


    }//ParsingAnswerServer


    //---------------------------------------------------------------------------------------------
    private void btnFinish(){
        // Stops each row's own timer when the screen stops.
        btnParStrVolumeDosing_pH.TimerCancel();
        btnParStrVolumeDosing_Cu.TimerCancel();
        btnParStrVolumeDosing_Ag.TimerCancel();
    }

    //----------------------------------------------------------------------------------------------
    //BLE
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding becomes true only in onServiceConnected and is reset in onPause, so each
        // resume binds again.
        if(!mIsBounding) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            // Skipped on the first resume, because the service arrives only later through
            // onServiceConnected.
            mBluetoothLeService.ResendResume();
        }
    }//onResume


    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared so the next onResume binds again and reports connection afresh through
        // cb_IsConn.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }

    }//onPause

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again; that fits here because finish() ends this
        // instance right after.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing in onStop means leaving the screen always ends it; returning builds a new
        // instance through onCreate.
        finish();
    } //onStop

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mIsBound guards against a second unbind when the back button or cb_Finish already
        // unbound.
        doUnbindService();
    } //onDestroy

    //---------------------------------------------------------------------------------------------
    //Интерфейсы для обработки событий bluetooth
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] data){
            // Every reply handed over by the service is parsed as a full status message.
            ParsingAnswerServer(data);
        }


        @Override
        public void cb_Finish() {
            // Unbinds before finishing so BLE is closed through CloseBLE.
            doUnbindService();
            finish();
        }// cb_Finish

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            //соединение состоялось, устройство готово к работе
            fl_is_connected = true;

        }
    }; //cbBLEServ


    /**
     * mIsBound records that bindService was called; mIsBounding records that the service is
     * actually connected.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
        // mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE while the service reference still exists, then unbinds; the flag makes repeated
     * calls do nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }



    // Code to manage Service lifecycle. for communication BLE.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works only for a service running in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE so events raised while opening already
            // reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ); //обработчик вызова обратных обработчиков

            if(mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();
            mIsBounding = true;

        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes TimerTick and SendReqSaveParam skip their service
            // calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }

    }; //ServiceConnection



    //-----------------------------------------------------------------------
    //таймер выводов на экран
    private Timer    timer;
    private Handler handler_tim;
    //обработка тика таймера
    void TimerTick()
    {
        //показать экран после подключения
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected())
                LL_SP3Setting_List.setVisibility(View.VISIBLE);
        }
    }//таймер
    class UpdateTimeTask extends TimerTask
    {
        public void run() {
            // Sends message 0, whose content handleMessage ignores; it only triggers TimerTick on
            // the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }
    //-------------------------------------------------------------------------------------

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        public void callingBackCommand(int value1, int value2){

        }
        public void callingBackGoto(int value1){

        }
        /**
         * value1 is the row key and value2 the new number; each key maps to its device address (64
         * to 3430, 70 to 3481, 71 to 3482), and any other key is ignored.
         */
        public void callingBack(int value1, int value2){
            if(value1 == 64){
                //value - устанавливаемое значение числа
                SendReqSaveParam(3430, value2);
                // State 1 makes the next draw show the spinner until ParsingAnswerServer, after
                // skipping one reply, sets all states ready.
                GlobalParam.param[64].SetState(1);
                RefreshStateParam();
                VolumeDosing_pH_disp(anim);

            }else if(value1 == 70){
                //value - устанавливаемое значение числа
                SendReqSaveParam(3481, value2);
                GlobalParam.param[70].SetState(1);
                RefreshStateParam();
                VolumeDosing_Cu_disp(anim);

            }else if(value1 == 71){
                //value - устанавливаемое значение числа
                SendReqSaveParam(3482, value2);
                GlobalParam.param[71].SetState(1);
                RefreshStateParam();
                VolumeDosing_Ag_disp(anim);
            }

        } //callingBack

        public void callingBackString(int value1, byte[] str_val){

        }
    }


}
