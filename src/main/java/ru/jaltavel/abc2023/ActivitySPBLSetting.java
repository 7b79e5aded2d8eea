/*
 * Drives the settings screen for one selected BLE device: it shows the device name and address, a
 * list of rows that open other settings windows, and one editable brightness value. A 100 ms Timer
 * posts to a main-thread Handler, and the list stays hidden until the bound BluetoothLeService
 * reports a connection. Replies reach ParsingAnswerServer through the cbBLEServ callback; it shows
 * the device time and loads param[23] into GlobalParam. Edits go out through SendReqSaveParam,
 * which sets a service flag so that the next reply does not mark values fresh. Every jump to
 * another window unbinds the service first, and onStop finishes this activity.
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

//------------------------------------------------------------------------------------------------------------
// Окно информации и настроек SmartPool BLE
//------------------------------------------------------------------------------------------------------------
public class ActivitySPBLSetting extends AppCompatActivity {
    public final String TAG = "ActivitySPBLSetting";
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private Timer timer;
    private Handler handler_tim;

    private TextView mTextView;
    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;

    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrGoFiltering;
    private BtnParamString btnParStrGoHeating;
    private BtnParamString btnParStrGoDoliv;
    private BtnParamString btnParStrGoBasslight;
    private BtnParamString btnParStrGoAttract;
    private BtnParamString btnParStrGoDosingInfo;
    private BtnParamString btnParStrBL_BR;

    private LinearLayout LL_SPBLSetting_List;

    // Длины ожидаемых ответов на чтение и запись
    private static final int LEN_WAIT_READ = 29;
    /**
     * Expected reply sizes for this window: ParsingAnswerServer reads up to rx_mess[28], so a read
     * reply must hold at least 29 bytes, while a write is acknowledged with 1 byte.
     */
    private static final int LEN_WAIT_WRITE = 1;
    //--- парсинг данных от сервера - интерфейсная функция из BleServise ---------------------------------
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){
//------------------------------------------------------------------------------------------------------------
        public void cb_SendToParse(byte[] MessageFromClient) {
            // Every notification the service forwards is treated as a full status reply; a shorter
            // array throws when ParsingAnswerServer indexes it.
            ParsingAnswerServer(MessageFromClient);
        }
//------------------------------------------------------------------------------------------------------------
        public void cb_Finish() {
            // Unbind before finishing so the service's BLE link is closed via CloseBLE while the
            // binding is still held.
            doUnbindService();
            finish();
        }
//------------------------------------------------------------------------------------------------------------
        public void cb_IconState(int state) {
            // Forwards the service's connection state code (0, 1 or 2) to the status icon.
            IconConnectStateDisp(state);
        }
//------------------------------------------------------------------------------------------------------------
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };
//------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up shared BLE settings, the refresh timer, the header texts and the row list, then
        // draws the brightness row in its current state.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // These globals are shared across the app; SendReqSaveParam reads LEN_WAIT_WRITE_CURR back
        // when it queues a write, so they must be set before any send.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;

        // Created in onCreate, so the Handler is tied to the main looper and TimerTick can touch
        // views even though the Timer fires on its own thread.
        handler_tim = new Handler(){ //Обработчик сообщений
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Assumes a device was selected before this window opened; a null BLE_Sel_Device throws
        // here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // The integer passed to each row is its id, returned later through callingBackGoto or
        // callingBack and matched against the same numbers there.
        btnParStrGoFiltering = new BtnParamString(this, 46, "ФИЛЬТРАЦИЯ", 0);
        btnParStrGoHeating = new BtnParamString(this, 47, "ПОДОГРЕВ", 0);
        btnParStrGoDoliv = new BtnParamString(this, 48, "ДОЛИВ", 0);
        btnParStrGoBasslight = new BtnParamString(this, 49, "ПОДСВЕТКА", 0);
        btnParStrGoAttract = new BtnParamString(this, 50, "АТТРАКЦИОНЫ", 0);
        btnParStrGoDosingInfo = new BtnParamString(this, 11, "СТАТИСТИКА ДОЗАЦИИ", 0);
        // Unlike the navigation rows (last argument 0), this row is built with 2 and holds a
        // numeric value; id 23 also indexes GlobalParam.param.
        btnParStrBL_BR =  new BtnParamString(this, 23, "Яркость дисплея:", 2);

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrGoFiltering);
        LL_SPBLSetting_List.addView(btnParStrGoHeating);
        LL_SPBLSetting_List.addView(btnParStrGoDoliv);
        LL_SPBLSetting_List.addView(btnParStrGoBasslight);
        LL_SPBLSetting_List.addView(btnParStrGoAttract);
        LL_SPBLSetting_List.addView(btnParStrGoDosingInfo);
        LL_SPBLSetting_List.addView(btnParStrBL_BR);
        // Kept hidden until TimerTick sees a live connection, so rows cannot be pressed before the
        // service is ready.
        LL_SPBLSetting_List.setVisibility(View.GONE);



        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers the callback through a static method, so the last window to register receives
        // the presses of all BtnParamString rows.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Marks the global parameters with the state drawn before any reply arrives;
        // RefreshStateParam then draws the brightness row from it.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //--- кнопка "Назад" ------------------------------------------------------------------------------------------
        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same path as the system back key: unbind, then open ActivitySPBLESC; any
                // exception is swallowed and the screen stays put.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLSetting.this, ActivitySPBLESC.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                }
            }
        });
    }
//------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so this activity is not finished here; onStop
        // finishes it once the new window covers it.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySPBLSetting.this, ActivitySPBLESC.class);
            startActivity(intent);
        }
        catch (Exception e) {
        }
    }
//------------------------------------------------------------------------------------------------------------
    //--- Показ иконки состояния соединения ---------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int state) {
        // The view is looked up on every call because this runs from service callbacks at any
        // time; codes other than 0, 1 and 2 leave the icon unchanged.
        ImageView IV_SPBLSetting_StateConnect  = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if(state == 0) { // Анимация соединения
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1) { // Нет соединения
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2) { // Есть соединение
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //------------------------------------------------------------------------------------------------------------
    private void PoolBL_BR_disp(Animation anim) {
        // State 2 shows the value, state 1 hides it behind a spinning wait icon, any other state
        // shows "-". For example, just after a save callingBack sets state 1, so the spinner runs
        // until a reply sets state 2.
        if(GlobalParam.param[23].GetState() == 2) { // Свежее (актуальное значение)
            btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr());
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[23].GetState() == 1) { // Состояние запроса
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBL_BR.getIVParamVal_wait().startAnimation(anim);
            btnParStrBL_BR.getTVParamVal().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else { // Состояние ошибка
            btnParStrBL_BR.getTVParamVal().setText("-");
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
    }
    //---  Обновление состояний выводимых параметров в окне -------------------------------------------------------
    //-----------------------------------------	-----------------------------------------------------------------------
    private	void RefreshStateParam()
    {
        // Reloads both rotate animations on each refresh; the new anim object is what
        // PoolBL_BR_disp starts on the wait icon.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        PoolBL_BR_disp(anim);
    }
    //--- Посылка команды записи параметра серверу -------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int value) {
        // Takes the first five bytes of the BLE password, so a password shorter than five bytes
        // throws ArrayIndexOutOfBoundsException.
        byte[] passwordBytes = GlobalParam.ble_password.getBytes();
        byte pass0 = passwordBytes[0];
        byte pass1 = passwordBytes[1];
        byte pass2 = passwordBytes[2];
        byte pass3 = passwordBytes[3];
        byte pass4 = passwordBytes[4];
        // Packs a 12-byte write frame: device code, two zero bytes, five password bytes, then
        // address and value each as big-endian 16 bits. For address 200 and value 300 the tail is
        // 0x00, 0xC8, 0x01, 0x2C; only the low 16 bits of each int are sent.
        byte[] MessageToServer = new byte[]{GlobalParam.BLE_CODE_DEV_CURR,0,0,pass0, pass1, pass2, pass3, pass4, (byte) (addr_elem >> 8 & 0xFF), (byte) (addr_elem >> 0 & 0xFF),(byte) (value >> 8 & 0xFF), (byte) (value >> 0 & 0xFF) };
        if(mBluetoothLeService != null)
        {
            // The frame is queued only while the link is connected; otherwise the write is dropped
            // without a retry.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(MessageToServer,MessageToServer.length,5, 20,5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so the next parsed reply is skipped for the
            // freshness update and only clears this flag.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    //--- Устновка параметров на отображение на окне -------------------------------------------------------
    private void SetDispParam() {
    }
    //---------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only posts an empty message and leaves all view work to
         * handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
    //---------------------------------------------------------------------------------------------
    void TimerTick() {
        // Shows the list once the service reports a connection and never hides it again, even if
        // the link drops later.
        if (mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected()) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }
    //--- Парсинг строки, принятой от сервера -------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Reads fixed offsets up to 28, matching LEN_WAIT_READ; the layout is taken as given by
        // the device protocol.
        int len_rx = rx_mess.length;

        byte temper_HH = rx_mess[15];
        byte temper_HL = rx_mess[16];
        byte temper_LH = rx_mess[17];
        byte temper_LL = rx_mess[18];
        byte sstate = rx_mess[19];
        byte osnova = rx_mess[20];
        byte status = rx_mess[21];
        byte speriod = rx_mess[22];
        byte perm_dat = rx_mess[23];
        byte pBL_BR = rx_mess[24];

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        // Builds the time text from bytes 10, 9 and 8 in that order, joined by colons.
        TV_SPBLSetting_Time.setText(new StringBuilder().append(MyConvert.ConvByteToStr(rx_mess[10])).append(":").append(MyConvert.ConvByteToStr(rx_mess[9])).append(":").append(MyConvert.ConvByteToStr(rx_mess[8])).toString());

        // Bytes 26, 27 and 28 are widened with a zero high byte, giving the current value, minimum
        // and maximum in the range 0 to 255.
        GlobalParam.param[23].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        GlobalParam.param[23].SetValMin(MyConvert.ConvByteToInt((byte) 0, rx_mess[27]));
        GlobalParam.param[23].SetValMax(MyConvert.ConvByteToInt((byte) 0, rx_mess[28]));

        // Normal replies mark every parameter fresh and redraw. For the first reply after a save
        // the flag is still set, so it is only cleared and the row keeps its wait state until the
        // next reply.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false){
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }
//------------------------------------------------------------------------------------------------------------
    // Остановка таймеров кнопок параметров
    private void btnFinish() {
        // Each row owns a timer, so all seven must be cancelled when the window stops or they keep
        // running after it is gone.
        btnParStrGoFiltering.TimerCancel();
        btnParStrGoHeating.TimerCancel();
        btnParStrGoDoliv.TimerCancel();
        btnParStrGoBasslight.TimerCancel();
        btnParStrGoAttract.TimerCancel();
        btnParStrGoDosingInfo.TimerCancel();
        btnParStrBL_BR.TimerCancel();
    }
    //------------------------------------------------------------------------------------------------------------
    //--- callback от  класса  BtnParamString -------------------------------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        //--- Нажатие на определенный элемент -------------------------------------------------------------------
        public void callingBackGoto(int id) {
            // Ids 46 to 50 and 11 match the rows built in onCreate; each branch unbinds before
            // starting the next window so that window can bind the service itself.
            if (id == 46) { // Переход фильтрация
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLSetting.this, ActivitySPBLFiltering.class);
                startActivity(intent);
            }
            else if (id == 47) { // Переход подогрев
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLSetting.this, ActivitySPBLHeating.class);
                startActivity(intent);
            }
            else if (id == 48) { // Переход долив
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLSetting.this, ActivitySPBLDoliv.class);
                startActivity(intent);
            }
            else if (id == 49) { // Переход подсветка
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLSetting.this, ActivitySPBLBasslight.class);
                startActivity(intent);
            }
            else if (id == 50) { // Переход аттракционы
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLSetting.this, ActivitySPBLAttract.class);
                startActivity(intent);
            }
            else if (id == 11) { // Переход статистика дозации
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLSetting.this, ActivitySPBLStatLog.class);
                startActivity(intent);
            }
        }

        //--- Сохранение числового значения -------------------------------------------------------
        public void callingBack(int id, int value) {
            // Only id 23 is handled; values from other rows are ignored.
            if(id == 23) { // Яркость дисплея
                // The row's value is written to device address 200, then the row is put in the
                // waiting state until a later reply brings a fresh value.
                SendReqSaveParam(200, value);
                GlobalParam.param[23].SetState(1);
                RefreshStateParam();
                PoolBL_BR_disp(anim);
            }
        }

        //--- Сохранение строкового значения ------------------------------------------------------
        public void callingBackString(int id, byte[] value){}

        //--- Передачи команды серверу из настроечного окна----------------------------------------
        public void callingBackCommand(int id, int value){}
    }

    //------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is reset in onPause and set in onServiceConnected, so each resume binds
        // again unless a binding is already live.
        if(!mIsBounding)
            doBindService();
        // On the first resume mBluetoothLeService is still null because binding is asynchronous,
        // so ResendResume runs only on later resumes.
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }
    //------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here because the service is re-bound on resume and cb_IsConn sets it again when
        // the link comes back.
        fl_is_connected = false;
        mIsBounding = false;
        Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }
    //------------------------------------------------------------------------------------------------------------
    protected void onStop(){
        super.onStop();
        // A cancelled Timer cannot be rescheduled; this is safe only because finish() below
        // ensures onCreate builds a new one.
        timer.cancel();
        btnFinish();
        Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishes the activity whenever it stops, so returning to it always goes through onCreate
        // and a fresh bind.
        finish();
    }
//------------------------------------------------------------------
    @Override
    protected void  onDestroy(){
        super.onDestroy();
        // Guarded by mIsBound, so after an earlier unbind from navigation or the back key this
        // call does nothing.
        doUnbindService();
    }
    //------------------------------------------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onServiceDisconnected or onPause; onResume reads it to
     * avoid binding twice.
     */
    boolean mIsBounding = false;
    /**
     * BIND_AUTO_CREATE starts the service if needed; mIsBound is set at once, before
     * onServiceConnected arrives.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
//------------------------------------------------------------------------------------------------------------
    void doUnbindService() {
        // mIsBound is true even before the first bind, so an early call still reaches
        // unbindService; only a second call is skipped.
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    //------------------------------------------------------------------------------------------------------------
    //--- подключение в сервису связи с сервером ------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
//------------------------------------------------------------------------------------------------------------
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Assumes the service runs in this process and returns a LocalBinder; the callback is
            // registered before OpenBLE so early replies and state changes reach this window.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
//------------------------------------------------------------------------------------------------------------
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service process dies, not on unbindService, so later sends see
            // a null service and are skipped.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
}
