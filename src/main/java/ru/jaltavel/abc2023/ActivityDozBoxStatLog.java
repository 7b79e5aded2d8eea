/*
 * Shows a list of ten statistics entries for the Bluetooth LE device chosen earlier and opens the
 * matching statistics screen when an entry is tapped. onCreate stores this screen's wait lengths
 * and characteristic in GlobalParam, builds the hidden list and starts a 100 ms timer. onResume
 * binds BluetoothLeService, whose connection callback registers cbBLEServ and opens the link. Each
 * timer tick goes through handler_tim to TimerTick on the main thread, which reveals the list once
 * the service reports a connection. Device answers arrive through cb_SendToParse and update the
 * clock text, and every way of leaving calls doUnbindService first, which closes the link.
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

public class ActivityDozBoxStatLog extends AppCompatActivity {
    /**
     * Tag for the verbose Log.v messages written by the lifecycle methods, the bind helpers and
     * the parser.
     */
    public final String TAG = "ActivityDozBoxSetting";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate, so other code reading that global
     * uses this screen's value.
     */
    private static final int LEN_WAIT_READ = 22;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the service's
     * resend queue.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected; ParsingAnswerServer
     * uses it unchecked because it is reached through cbBLEServ, which is registered just after
     * this field is assigned.
     */
    private BluetoothLeService mBluetoothLeService;

    private String mDeviceAddress;
    private String mDeviceName;
    private TextView mTextView;
    /**
     * Set true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    /**
     * Timer thread that runs UpdateTimeTask every 100 ms; cancelled in onStop, after which this
     * Timer cannot be scheduled again.
     */
    private Timer timer;
    /**
     * Created in onCreate on the main thread, so messages posted from the timer thread are handled
     * where views may be changed.
     */
    private Handler handler_tim;
    /**
     * Holds the connect animation started by IconConnectStateDisp for state 0.
     */
    AnimationDrawable mAnimation;

    private boolean flDelayRefreshStatus;
    /**
     * The ten entries get ids 16 to 25; callingBackGoto uses the same ids to pick the activity to
     * open.
     */
    private BtnParamString btnParStrStatDosing_pH;
    private BtnParamString btnParStrStatDosing_Cl;

    private BtnParamString btnParStrStatParam_pH;
    private BtnParamString btnParStrStatParam_Cl;
    private BtnParamString btnParStrStatParam_Rx;
    private BtnParamString btnParStrStatParam_T;

    private BtnParamString btnParStrStat24Param_pH;
    private BtnParamString btnParStrStat24Param_Cl;
    private BtnParamString btnParStrStat24Param_Rx;
    private BtnParamString btnParStrStat24Param_T;

    private LinearLayout LL_DozBoxSetting_List;

    /**
     * Rotation animations loaded by RefreshStateParam.
     */
    Animation anim;
    Animation anim_small;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * Builds the screen in a fixed order: shared globals, the timer, the device header, the ten
     * entries, parameter bounds, the tap callback and the back button; binding to the service is
     * left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These three globals are set before any binding so the service and the other shared code
        // use this screen's read and write wait lengths and the statistics characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;

        // A Handler made without an explicit Looper attaches to the current thread's looper, here
        // the main thread, so TimerTick may touch views.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Zero delay and 100 ms period give about ten ticks a second, the first one at once,
        // usually before the service is bound, so TimerTick must tolerate a null service.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set by the previous screen; if it is null
        // this line throws and the activity fails to start.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The header name comes from ActivityMainWin.GetDeviceMyName, given the address and the
        // device's own reported name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Publishes the address so other screens sharing GlobalParam know which device is current.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        //****************************************************************************
        //Статистика
        //****************************************************************************
        // Дозирование pH за последние 30 дней
        btnParStrStatDosing_pH = new BtnParamString(this, 16,
                "pH \u0414\u041e\u0417.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);

        // Дозирование Cl за последние 30 дней
        btnParStrStatDosing_Cl = new BtnParamString(this, 17,
                "Cl \u0414\u041e\u0417.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);

        // Значения pH за последние 30 дней
        btnParStrStatParam_pH = new BtnParamString(this, 18,
                "pH \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);

        // Значения Cl за последние 30 дней
        btnParStrStatParam_Cl = new BtnParamString(this, 19,
                "Cl \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);

        // Значения Rx за последние 30 дней
        btnParStrStatParam_Rx = new BtnParamString(this, 20,
                "Rx \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);

        // Значения tC за последние 30 дней
        btnParStrStatParam_T = new BtnParamString(this, 21,
                "tC \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);


        // Значения pH за последние 24 часа
        btnParStrStat24Param_pH = new BtnParamString(this, 22,
                "pH \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);

        // Значения Cl за последние 24 часа
        btnParStrStat24Param_Cl = new BtnParamString(this, 23,
                "Cl \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);

        // Значения Rx за последние 24 часа
        btnParStrStat24Param_Rx = new BtnParamString(this, 24,
                "Rx \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);

        // Значения tC за последние 24 часа
        btnParStrStat24Param_T = new BtnParamString(this, 25,
                "tC \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);

        // Entries are added in display order: two dosing entries, four 30-day value entries, then
        // four 24-hour entries; the list stays hidden until TimerTick sees a connection.
        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrStatDosing_pH);
        LL_DozBoxSetting_List.addView(btnParStrStatDosing_Cl);

        LL_DozBoxSetting_List.addView(btnParStrStatParam_pH);
        LL_DozBoxSetting_List.addView(btnParStrStatParam_Cl);
        LL_DozBoxSetting_List.addView(btnParStrStatParam_Rx);
        LL_DozBoxSetting_List.addView(btnParStrStatParam_T);

        LL_DozBoxSetting_List.addView(btnParStrStat24Param_pH);
        LL_DozBoxSetting_List.addView(btnParStrStat24Param_Cl);
        LL_DozBoxSetting_List.addView(btnParStrStat24Param_Rx);
        LL_DozBoxSetting_List.addView(btnParStrStat24Param_T);
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Bounds for shared parameter entry 21 are set to 0 and the length of
        // GlobalParam.LoadPool.
        GlobalParam.param[21].SetValMin(0);
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        // Registered through a static call on BtnParamString, so taps on the entries reach
        // callingBackGoto below.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Помечаем все параметры как принятые
        GlobalParam.SetParamStateAllRCV();

        // Only loads the rotation animations; no parameter state is read here.
        RefreshStateParam();

        // Back button: closes the BLE link through doUnbindService, then opens the settings
        // screen; exceptions from either step are swallowed so the tap does nothing instead of
        // crashing.
        ImageButton IB_DozBoxSetting_Back= findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                try{
                    doUnbindService();
                    final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                            ActivityDozBoxSetting.class);
                    startActivity(intent);
                }
                catch(Exception e){
                }
            }
        });
    }

    /**
     * Same action as the back button; super is not called, so this activity ends through finish in
     * onStop rather than the default back handling.
     */
    @Override
    public void onBackPressed() {
        try{
            doUnbindService();
            final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                    ActivityDozBoxSetting.class);
            startActivity(intent);
        }
        catch(Exception e){
        }
    }

    /**
     * Maps the service's connection state to the status icon: 0 starts the animated connect
     * drawable, 1 shows connecting, 2 shows connected, and any other value leaves the icon
     * unchanged.
     */
    private synchronized void IconConnectStateDisp(int cur_state){
        ImageView IV_DozBoxSetting_StateConnect;

        IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(cur_state == 0){
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(cur_state == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(cur_state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //---------------------------------------------------------------------------------------------
    //------- Загрузка анимаций вращения
    //---------------------------------------------------------------------------------------------
    private void RefreshStateParam() {
        // Loaded from resources each call; ParsingAnswerServer calls this again after each
        // refresh.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    //---------------------------------------------------------------------------------------------
    //-------------- Отправка сообщения на запись значения параметра
    //---------------------------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int value) {
        // Builds a 12-byte write frame: device code, two zero bytes, five password bytes, then the
        // element address and the value, each as two bytes high byte first. Address 0x0115 with
        // value 300 gives 01 15 01 2C at the end.
        byte b_kod_dev = GlobalParam.BLE_CODE_DEV_CURR;
        // Пять байт пароля
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte pw0 = str_passw[0];
        byte pw1 = str_passw[1];
        byte pw2 = str_passw[2];
        byte pw3 = str_passw[3];
        byte pw4 = str_passw[4];

        // Only the low 16 bits of address and value are sent; a value of 70000 (0x11170) goes out
        // as 0x11, 0x70.
        byte[] data = {b_kod_dev, 0x00, 0x00, pw0, pw1, pw2, pw3, pw4, (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff),
                (byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};

        if (mBluetoothLeService != null) {
            // The frame is queued only while the GATT link is connected; otherwise it is dropped.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Поставим сообщение в очередь на передачу
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so ParsingAnswerServer skips the state refresh on
            // the next answer it handles.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    //---------------------------------------------------------------------------------------------
    //------- По таймеру: при наличии связи показываем список параметров
    //---------------------------------------------------------------------------------------------
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //------- Разбор ответа устройства: отображение времени
    //---------------------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte hour, min, sec;

        byte h4 = rx_mess[15];
        byte h3 = rx_mess[16];
        byte h2 = rx_mess[17];
        byte h1 = rx_mess[18];
        byte h0 = rx_mess[19];
        byte code = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        hour = rx_mess[10];
        min = rx_mess[9];
        sec = rx_mess[8];
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(hour) + ":" +
                MyConvert.ConvByteToStr(min) + ":" + MyConvert.ConvByteToStr(sec));

        // With no write pending, every parameter is marked current and the animations reloaded;
        // after a write, this answer only clears the flag, so the refresh happens on the next
        // answer.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    //---------------------------------------------------------------------------------------------
    //----------- Обработка нажатий на окна параметров
    //---------------------------------------------------------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int val) {
        }

        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackString(int id, byte[] str) {

        }

        /**
         * Ids 16 to 25 each close the BLE link, then open one statistics screen with the extra
         * lastActivity naming this activity so that screen knows where it came from; other ids do
         * nothing.
         */
        @Override
        public void callingBackGoto(int id) {
            if(id == 16){

                // Unbinding first calls CloseBLE on the service before the next screen is started.
                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStatDosing_pH.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");

                startActivity(intent);
            }
            else if(id == 17){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStatDosing_Cl.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }

            else if(id == 18){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStatParam_pH.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }
            else if(id == 19){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStatParam_Cl.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }
            else if(id == 20){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStatParam_Rx.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }
            else if(id == 21){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStatParam_T.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }

            else if(id == 22){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStat24Param_pH.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }
            else if(id == 23){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStat24Param_Cl.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }
            else if(id == 24){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStat24Param_Rx.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }
            else if(id == 25){

                doUnbindService();
                final Intent intent = new Intent(ActivityDozBoxStatLog.this,
                        ActivityStat24Param_T.class);
                intent.putExtra("lastActivity", "ActivityDozBoxStatLog");
                startActivity(intent);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //-------- Остановка таймеров окон параметров
    //---------------------------------------------------------------------------------------------
    private void btnFinish() {


        // Stops the timer inside each of the ten entries; called from onStop so no entry keeps
        // ticking after the screen is gone.
        btnParStrStatDosing_pH.TimerCancel();
        btnParStrStatDosing_Cl.TimerCancel();
        btnParStrStatParam_pH.TimerCancel();
        btnParStrStatParam_Cl.TimerCancel();
        btnParStrStatParam_Rx.TimerCancel();
        btnParStrStatParam_T.TimerCancel();
        btnParStrStat24Param_pH.TimerCancel();
        btnParStrStat24Param_Cl.TimerCancel();
        btnParStrStat24Param_Rx.TimerCancel();
        btnParStrStat24Param_T.TimerCancel();
    }

    /**
     * Binds unless a connection is already recorded; since onPause clears mIsBounding, each resume
     * after a pause binds again. The resend queue is resumed only if the service reference already
     * exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if(mIsBounding == false) {
            doBindService();
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    /**
     * Clears both connection flags so the next onResume rebinds, and pauses the service's resend
     * queue.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;

        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    /**
     * Cancels the 100 ms timer and the entry timers, then finishes, so a stopped instance is never
     * resumed with a dead Timer.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();                        // Остановка таймеров окон параметров

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    /**
     * Unbinding here is guarded by mIsBound, so it does nothing if a back or entry tap already
     * unbound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Callbacks the service calls: answers go to the parser, a finish request unbinds and closes
     * the screen, state changes update the icon, and a connect report sets fl_is_connected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int cur_state) {
            IconConnectStateDisp(cur_state);
        }
        @Override
        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

    /**
     * mIsBound keeps doUnbindService to one unbind per bind; mIsBounding is true from
     * onServiceConnected until onServiceDisconnected or onPause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
     * later in mServiceConnection.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**
     * Closes the BLE link before unbinding so the service drops the device connection for this
     * screen.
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

    // При запуске bind это сработает и будет вызвана процедура
    // инициализации BLE
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // The cast to LocalBinder holds because the service runs in this process; the callback is
        // set before OpenBLE so events raised while opening already reach this activity.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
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

    //---------------------------------------------------------------------------------------------
    //-------- Задача таймера: передаёт тик в обработчик
    //---------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only posts an empty message; all view work happens in
         * TimerTick through handler_tim.
         */
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
