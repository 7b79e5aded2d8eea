/*
 * Shows a statistics menu for the selected BLE device: ten BtnParamString rows, each opening its
 * own statistics activity, stay hidden until the bound BluetoothLeService reports a connection.
 * onCreate sets the shared GlobalParam answer lengths and characteristic, starts a 100 ms timer
 * whose ticks reach the main thread through a Handler, and onResume binds the service. Once bound,
 * the service gets the cbBLEServ callbacks and opens BLE. Received packets go to
 * ParsingAnswerServer, which shows the device time and handles the post-write refresh-delay flag
 * kept in the service. Leaving by back, the top button or a row unbinds the service, which closes
 * BLE first, before starting the next activity.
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

public class ActivityACCStatLog extends AppCompatActivity{

    public final String TAG = "ActivityACCSetting";

    /**
     * ParsingAnswerServer reads bytes up to index 20, so any answer passed to it must be at least
     * 21 bytes long or the array access throws.
     */
    private static final int LEN_WAIT_READ          = 22;   // ожидаемая длина принятого ответа от сервера
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the resend
     * queue as the expected answer length for a write.
     */
    private static final int LEN_WAIT_WRITE         = 1;

    private boolean flDelayRefreshStatus; // Задержка обновления после записи

    // имя прибора - то как определили его имя
    private String mDeviceName;
    // адрес прибора
    private String mDeviceAddress;

    private TextView mTextView;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until binding
     * completes; most uses check for null first.
     */
    private BluetoothLeService mBluetoothLeService;

    private LinearLayout LL_ACCSetting_List;

    /**
     * Set by the service through cb_IsConn and reset in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Each row is built with an id from 16 to 25, and callingBackGoto uses that same id to pick
     * which statistics activity to open.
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

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private Timer timer;                    // таймер периодического обновления
    private Handler handler_tim;            // хендлер в основном потоке для обработки тиков таймера

    /** Callbacks для интерфейса BLE устройства */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Every packet the service delivers is parsed here for the time display and the
        // refresh-delay handling.
        public void cb_SendToParse(final byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }
        // Unbinding first closes BLE through doUnbindService, so the link is not left open after
        // the activity finishes.
        public void cb_Finish(){
            doUnbindService();
            finish();
        }

        // Forwards the connection state code; IconConnectStateDisp maps 0, 1 and 2 to the icon.
        public void cb_IconState(int val){
            IconConnectStateDisp(val);
        }

        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

    /**
     * doUnbindService acts only while this is true and clears it, so later calls from onDestroy or
     * a second navigation do nothing.
     */
    boolean mIsBound = true;
    /**
     * True once the service is connected; onResume binds only while it is false, and onPause
     * clears it so the next resume binds again.
     */
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);

        // переменные для Ресенчика
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        // These globals configure the resend queue used for this screen: 22-byte read answers,
        // 1-byte write answers, and the statistics-log characteristic.
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;

        // Таймер 100 мс
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The Handler is created on the main thread, so TimerTick runs there and may touch
                // views, even though the Timer fires on its own thread.
                TimerTick();
            }
        };
        timer = new Timer();
        // Starts immediately and repeats every 100 ms until onStop cancels it.
        timer.schedule(new ActivityACCStatLog.UpdateTimeTask(), 0, 100);

        // имя и адреса прибора из ActivityMainWin
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();                       // адрес
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());    // имя

        // Other screens read the current device address from GlobalParam.
        GlobalParam.currDeviceAddress = mDeviceAddress;		// передача в глобальные параметры адреса прибора

        // Top Menu
        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

        // The last argument is 0 for all ten rows; the id in the second argument is what
        // callingBackGoto receives.
        btnParStrStatDosing_pH    = new BtnParamString(this, 16, "pH \u0414\u041e\u0417.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);
        btnParStrStatDosing_Cl    = new BtnParamString(this, 17, "Cl \u0414\u041e\u0417.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);

        btnParStrStatParam_pH    = new BtnParamString(this, 18, "pH \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);
        btnParStrStatParam_Cl    = new BtnParamString(this, 19, "Cl \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);
        btnParStrStatParam_Rx    = new BtnParamString(this, 20, "Rx \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);
        btnParStrStatParam_T     = new BtnParamString(this, 21, "tC \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);

        btnParStrStat24Param_pH    = new BtnParamString(this, 22, "pH \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);
        btnParStrStat24Param_Cl    = new BtnParamString(this, 23, "Cl \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);
        btnParStrStat24Param_Rx    = new BtnParamString(this, 24, "Rx \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);
        btnParStrStat24Param_T     = new BtnParamString(this, 25, "tC \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);

        // выравнивание кнопок по лейаутам
        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);

        LL_ACCSetting_List.addView(btnParStrStatDosing_pH);
        LL_ACCSetting_List.addView(btnParStrStatDosing_Cl);

        LL_ACCSetting_List.addView(btnParStrStatParam_pH);
        LL_ACCSetting_List.addView(btnParStrStatParam_Cl);
        LL_ACCSetting_List.addView(btnParStrStatParam_Rx);
        LL_ACCSetting_List.addView(btnParStrStatParam_T);

        LL_ACCSetting_List.addView(btnParStrStat24Param_pH);
        LL_ACCSetting_List.addView(btnParStrStat24Param_Cl);
        LL_ACCSetting_List.addView(btnParStrStat24Param_Rx);
        LL_ACCSetting_List.addView(btnParStrStat24Param_T);

        // скрываем список до подключения
        LL_ACCSetting_List.setVisibility(View.GONE);

        // задание контрольных диапозонов значений (добавить для остальных параметров если надо!!!)
        GlobalParam.param[21].SetValMin(0);
        // The allowed range for parameter 21 runs from 0 to the number of entries in
        // GlobalParam.LoadPool.
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        /***** КНОПКИ ИЗМЕНЕНИЯ РЕЖИМОВ *****/

        // Callbacks для кастомных кнопок
        final BtnParamString.InterfaceBtnParamString ParamStringCB = new BtnParamStringCallback();
        // Registered through a static call on BtnParamString, so row events from this screen come
        // back to BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Цикл опроса параметров с инициализацией
        GlobalParam.SetParamStateAllRCV();

        // Here it only loads the two rotation animations.
        RefreshStateParam();        // загрузка анимаций

        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception from unbinding or starting the activity is swallowed so the button
                // never crashes the screen; this activity is finished later by onStop.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityACCStatLog.this, ActivityACCSetting.class);
                    startActivity(intent);
                }catch (Exception er){
                }
            }
        });
    }

    // при нажатии кнопки назад
    public void onBackPressed() {
        // super is not called, so the default back behaviour is replaced by going to
        // ActivityACCSetting; onStop then finishes this activity.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityACCStatLog.this, ActivityACCSetting.class);
            startActivity(intent);
        }catch (Exception er){
        }
    }

    /**
     * Keeps the frame animation started for state 0 so it remains referenced.
     */
    AnimationDrawable mAnimation;

    /**
     * State 0 shows and starts the animated connect drawable, 1 shows the connecting image, 2 the
     * connected image; any other value leaves the icon unchanged.
     */
    private synchronized  void IconConnectStateDisp(int val) {
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);

        if (val == 0) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (val == 1) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (val == 2) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    Animation anim;	                                            // анимация resueme
    Animation anim_small;                                       // анимация сохранено

    /**
     * Reloads both animations on each call: once in onCreate and after each status packet that
     * arrives when no write delay is pending.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    /** высылаем запрос на запись */
    private void SendReqSaveParam (int addr_elem, int value){
        // The password string must give at least five bytes, because indices 0 to 4 are copied
        // into the request.
        byte[] tmp = GlobalParam.ble_password.getBytes();
        // A 12-byte request: device code, two zero bytes, five password bytes, then the address
        // and the value, each big-endian over two bytes. For example, address 300 and value 1000
        // give 0x01 0x2C and 0x03 0xE8; bits above 16 are dropped.
        byte[] tmp_buf = {GlobalParam.BLE_CODE_DEV_CURR,
                0,
                0,
                tmp[0],
                tmp[1],
                tmp[2],
                tmp[3],
                tmp[4],
                (byte) ((addr_elem >> 8) & 0xFF),
                (byte) (addr_elem & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)
        };

        // The request is queued only while the GATT link is connected.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(tmp_buf, tmp_buf.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set even when nothing was queued, so the next status packet skips one
            // refresh either way.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    /**
     * Shows the list on the first tick after the service reports a connection; nothing here hides
     * it again.
     */
    void TimerTick() {
        if(mBluetoothLeService != null && mBluetoothLeService.isConnected()){
            LL_ACCSetting_List.setVisibility(View.VISIBLE);
        }
    }

    /*********** функция разбора пакета из rx_mess ******************/
    private void ParsingAnswerServer(final byte[] rx_mess) {
        int mess_len;

        mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d",mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte state_100000 = rx_mess[15];
        byte state_10000 = rx_mess[16];
        byte state_1000 = rx_mess[17];
        byte state_100 = rx_mess[18];
        byte state_10 = rx_mess[19];
        byte state_1 = rx_mess[20];

        // Time fields are stored in reverse order: seconds at index 8, minutes at 9, hours at 10.
        // They are joined as hour:min:sec.
        byte hour = rx_mess[10];
        byte min = rx_mess[9];
        byte sec = rx_mess[8];

        String time = MyConvert.ConvByteToStr(hour) + ":" + MyConvert.ConvByteToStr(min) + ":" + MyConvert.ConvByteToStr(sec);
        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        TV_ACCSetting_Time.setText(time);

        // After a write, the first status packet only clears the delay flag and the next one
        // refreshes. For example, SendReqSaveParam sets the flag, packet one resets it without
        // calling SetParamStateAllYes, and packet two runs the refresh.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {		// задержка обновления после команды записи
            // Цикл опроса параметров с инициализацией
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam(); 		// загрузка анимаций
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);	// сброс задержки после записи
        }

    }

    // остановка таймеров всех кнопок
    private void btnFinish(){
        // Each row has its own timer; onStop calls this so none keeps running after the screen
        // stops.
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

    // Кастомные кнопки
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        public void callingBack(int id, int val) {
        }

        // обратный вызов на перейти
        public void callingBackGoto(int id) {
            // Every branch unbinds first so BLE is closed before the next screen opens, and passes
            // this activity's name as "lastActivity". Ids outside 16 to 25 do nothing.
            if(id == 16 ){                        // Stat Dosing pH setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStatDosing_pH.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 17 ){                        // Stat Dosing Cl setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStatDosing_Cl.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 18 ){                        // Stat Param pH setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStatParam_pH.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 19 ){                        // Stat Param Cl setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStatParam_Cl.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 20 ){                        // Stat Param Rx setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStatParam_Rx.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 21 ){                        // Stat Param T setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStatParam_T.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 22 ){                        // Stat24 Param pH setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStat24Param_pH.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 23 ){                        // Stat24 Param Cl setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStat24Param_Cl.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 24 ){                        // Stat24 Param Rx setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStat24Param_Rx.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            } else if (id == 25 ){                        // Stat24 Param T setting
                doUnbindService();
                Intent intent = new Intent(ActivityACCStatLog.this, ActivityStat24Param_T.class);
                intent.putExtra("lastActivity", "ActivityACCStatLog");
                startActivity(intent);
            }
        }

        @Override
        public void callingBackCommand(int id, int cmd) {
        }

        @Override
        public void callingBackString(int id, byte[] value) {
        }

    }

    class UpdateTimeTask extends TimerTask{
        public void run() {
            // Runs on the Timer thread and only posts an empty message; the work happens in
            // handler_tim on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Prevents a second bind while the service connection is still active.
        if(!mIsBounding) {
            doBindService();
        }

        if(mBluetoothLeService != null) {
            // On the first resume the service is still null, so only binding happens; OpenBLE is
            // then called from onServiceConnected.
            mBluetoothLeService.ResendResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding makes the next onResume bind again, while mIsBound keeps its value.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be scheduled again; finish() below keeps this instance from
        // being reused.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // If a navigation path already unbound, mIsBound is false and this call does nothing.
        doUnbindService();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The LocalBinder cast gives direct access to the service object.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Callbacks are registered before OpenBLE so the first connection events already reach
            // this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);		// интерфейс CallBack
            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();		// открыть BLE

            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mBluetoothLeService = null;

            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection result
        // arrives later in mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // BLE is closed only if the service was actually connected; unbinding still happens
            // either way.
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();		// закрыть BLE

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
