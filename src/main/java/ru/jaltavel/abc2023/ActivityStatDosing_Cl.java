/*
 * A screen that connects to a Bluetooth LE service and shows a dosing log read from the selected
 * device. onCreate points the shared GlobalParam read/write lengths and characteristic at this
 * screen, and onResume then binds the service. When the service connects, the activity installs
 * its callback interface and opens BLE. The service then passes each response to
 * ParsingAnswerServer, which shows the device clock and, the first time a window-17 packet
 * arrives, fills the list from a ring of 5-byte records. The static btnParStrLog list holds the
 * built rows. Back navigation starts the activity named by the "lastActivity" extra.
 */
package ru.jaltavel.abc2023;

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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class  ActivityStatDosing_Cl extends AppCompatActivity
{
    /**
     * Log tag for every Log.v call in this activity.
     */
    public final String TAG = "ActivityStatDosing_Cl";

    /**
     * Static, so it is shared by all instances; it is cleared before each rebuild and in
     * onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<>();

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; the log parser relies on a 175-byte
     * packet holding 25 header bytes plus 30 records of 5 bytes.
     */
    private static final int LEN_WAIT_READ = 175; 		// длина ожидаемых принятых данных
    private static final int LEN_WAIT_WRITE = 1; 		// длина ожидаемых принятых данных

    private String mDeviceName;
    private String mDeviceAddress;

    private boolean fl_is_connected = false;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private BluetoothLeService mBluetoothLeService;

    private TextView mTextView;

    private Timer timer;
    private Handler handler_tim;

    AnimationDrawable mAnimation;
    Animation anim, anim_small;

    private LinearLayout 	LL_DozBoxSetting_List;
    private LinearLayout 	LL_DozBoxClearLog;

    private String mLastAct;

    /**
     * Static, so onCreate resets it; each parsed packet overwrites it with header byte 23.
     */
    private static int log_amount_str = 0;

    /**
     * Makes the log list get built only once per activity instance; later packets only update the
     * clock and refresh state.
     */
    private boolean flHasGot = false;

    private boolean flDelayRefreshStatus;

    private int check_pos;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    //=======================================================================================
    // Интерфейс к классу BluetoothLeService
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] array_rsp_bytes) {
            // Raw response bytes from the service are parsed here.
            ParsingAnswerServer(array_rsp_bytes);
        }

        @Override
        public void cb_Finish() {
            // Unbinding first runs CloseBLE while the service reference is still held.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int conn_flag) {
            // 0 starts the connect animation, 1 and 2 set static icons.
            IconConnectStateDisp(conn_flag);
        }

        @Override
        public void cb_IsConn() {fl_is_connected = true;}
    };
    //=======================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_log);

        Intent intent = getIntent();
        mLastAct = intent.getStringExtra("lastActivity");

        // Set before onResume binds the service, so the service reads these values for this
        // screen's requests.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;

        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_DOSING_CL;

        // Both values would otherwise carry over from an earlier instance, because log_amount_str
        // is static.
        log_amount_str = 0;
        flHasGot = false;

        // Таймер задержки запроса
        handler_tim = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // Запуск таймера
        timer = new Timer();
        // Starts with no delay and repeats every 100 ms on the Timer's own thread, which only
        // posts an empty message to handler_tim.
        timer.schedule(new UpdateTimeTask(), 0L, 100L);

        // GlobalParam.BLE_Sel_Device must already be set by the screen that opened this one.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        //-------------------------------------------------------------------------------------------------------
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        //-------------------------------------------------------------------------------------------------------
        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxClearLog     = findViewById(R.id.LL_DozBoxClearLog);

        // The clear-log block is hidden on this screen.
        LL_DozBoxClearLog.setVisibility(View.GONE);

        //-------------------------------------------------------------------------------------------------------
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers a callback whose methods all have empty bodies, so presses on the log rows do
        // nothing here.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //--------------------------------------------------------------------------------------------------
        // Вход по кнопке возврата на предыдущую активити
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);

        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try {
                    doUnbindService();
                    Intent intent;
                    // An unrecognised name falls back to ActivityDozBoxStatLog. If the extra was
                    // absent, mLastAct is null, so this call throws, the catch swallows the
                    // exception and no activity is started.
                    if      (mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog"))    intent = new Intent(ActivityStatDosing_Cl.this, ActivityDozBoxStatLog.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityACCStatLog"))       intent = new Intent(ActivityStatDosing_Cl.this, ActivityACCStatLog.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP5StatLog"))       intent = new Intent(ActivityStatDosing_Cl.this, ActivitySP5StatLog.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP3StatLog"))       intent = new Intent(ActivityStatDosing_Cl.this, ActivitySP3StatLog.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP10StatLog"))      intent = new Intent(ActivityStatDosing_Cl.this, ActivitySP10StatLog.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) intent = new Intent(ActivityStatDosing_Cl.this, ActivityJuniorProStatLog.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorStatLog"))    intent = new Intent(ActivityStatDosing_Cl.this, ActivityJuniorStatLog.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) intent = new Intent(ActivityStatDosing_Cl.this, ActivityDominatorStatLog.class);
                    else                                                            intent = new Intent(ActivityStatDosing_Cl.this, ActivityDozBoxStatLog.class);
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The target screen is started by an explicit intent,
        // and onStop then finishes this activity.
        try {
            doUnbindService();
            Intent intent;
            if      (mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog"))    intent = new Intent(ActivityStatDosing_Cl.this, ActivityDozBoxStatLog.class);
            else if (mLastAct.equalsIgnoreCase("ActivityACCStatLog"))       intent = new Intent(ActivityStatDosing_Cl.this, ActivityACCStatLog.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP5StatLog"))       intent = new Intent(ActivityStatDosing_Cl.this, ActivitySP5StatLog.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP3StatLog"))       intent = new Intent(ActivityStatDosing_Cl.this, ActivitySP3StatLog.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP10StatLog"))      intent = new Intent(ActivityStatDosing_Cl.this, ActivitySP10StatLog.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) intent = new Intent(ActivityStatDosing_Cl.this, ActivityJuniorProStatLog.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorStatLog"))    intent = new Intent(ActivityStatDosing_Cl.this, ActivityJuniorStatLog.class);
            else if (mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) intent = new Intent(ActivityStatDosing_Cl.this, ActivityDominatorStatLog.class);
            else                                                            intent = new Intent(ActivityStatDosing_Cl.this, ActivityDozBoxStatLog.class);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    // ****************************************************************************************
    // Отображение состояния соединения
    private synchronized void IconConnectStateDisp(final int conn_flag)
    {
        // Flag values other than 0, 1 and 2 leave the icon unchanged.
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);

        if (conn_flag == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast needs anim_connect to be an animation-list drawable, otherwise it throws
            // ClassCastException.
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (conn_flag == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (conn_flag == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // ****************************************************************************************
    // Инициализация перед каждым выводом данных
    private void RefreshStateParam()
    {
        // Both rotate animations are reloaded from resources on each call.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    // ****************************************************************************************
    // Посылка запроса на запись параметра
    private void SendReqSaveParam(int addr_elem, int data)
    {
        // Uses the platform default charset; the password must encode to at least 5 bytes or
        // indexing throws.
        byte ble_password_0 = GlobalParam.ble_password.getBytes()[0];
        byte ble_password_1 = GlobalParam.ble_password.getBytes()[1];        byte ble_password_2 = GlobalParam.ble_password.getBytes()[2];        byte ble_password_3 = GlobalParam.ble_password.getBytes()[3];        byte ble_password_4 = GlobalParam.ble_password.getBytes()[4];
                // The 12-byte frame is the device code, two zero bytes, five password bytes, then
                // the address and the data, each as two bytes with the high byte first. For
                // example, addr_elem 0x0102 and data 300 give 01 02 01 2C; bits above 16 are
                // dropped.
                byte[] TX_BUFF = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, ble_password_0, ble_password_1, ble_password_2, ble_password_3, ble_password_4, (byte)((addr_elem >> 8) & 0xFF), (byte)((addr_elem) & 0xFF), (byte)((data >> 8) & 0xFF), (byte)((data) & 0xFF)};

        // Посылка через очередь
        if (mBluetoothLeService != null) {
                        if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                                // Queued only while the link reports STATE_CONNECTED, with the
                                // expected reply length taken from
                                // GlobalParam.LEN_WAIT_WRITE_CURR.
                                mBluetoothLeService.ResendsetDataToQueue(TX_BUFF, TX_BUFF.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                        }
            // Set even when nothing was queued, so the next parsed packet skips one refresh.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }

        return;
    }

    // ****************************************************************************************
    private void SetDispParam()
    {
    }

    // ****************************************************************************************
    void TimerTick()
    {
    }

    // ****************************************************************************************
    // Разбор принятого ответа сервера
    private void ParsingAnswerServer(final byte[] rx_mess)
    {
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Header fields are read up to index 24, so shorter packets are ignored.
        if (mess_len < 25) return;

        byte pool_year_b    = rx_mess[15];
        byte pool_mon_b     = rx_mess[16];
        byte pool_date_b    = rx_mess[17];
        byte pool_hour_b    = rx_mess[18];
        byte pool_min_b     = rx_mess[19];
        byte pool_sec_b     = rx_mess[20];

        // Текущее время МК
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // The clock is built from bytes 10, 9 and 8 in that order, each converted by
        // MyConvert.ConvByteToStr.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Идентификатор окна, предоставившего данные
        int win_id = MyConvert.ConvByteToInt((byte)0,                   rx_mess[22]);
        log_amount_str   = MyConvert.ConvByteToInt((byte)0,                   rx_mess[23]);
        int log_ptr = MyConvert.ConvByteToInt((byte)0,                   rx_mess[24]);

        // Only window id 17 carries this log.
        if (win_id == 17) {
            if (!flHasGot) {
                //--------------------------------------------------------------------------------------
                flHasGot = true;
                // The views and the static row list are cleared together so they stay in step.
                LL_DozBoxSetting_List.removeAllViews();

                btnParStrLog.clear();
                // cn_str 0 reads the slot at log_ptr, and each later row steps one slot further
                // back through the ring.
                for (int cn_str = 0; cn_str < log_amount_str; cn_str++) {

                    // The slot is 1-based, and each record takes 5 bytes after the 25-byte header.
                    // Example: log_ptr 3, cn_str 0 gives slot 3 and index 35. cn_str 3 gives slot
                    // 30 and index 170, so the record ends at byte 174, the last byte of a
                    // 175-byte packet.
                    int index = 25 + (StatLogCalkPtr(log_ptr, cn_str) - 1) * 5;
                    // Skips records that would fall before the header end or past the received
                    // bytes, for example when log_ptr is above 30 or the packet is short.
                    if (index < 25 || index + 4 >= mess_len) continue;

                    // The first two record bytes form one value passed through ConvMyFloatToDWord;
                    // the other three are single bytes.
                    int val0 = MyConvert.ConvByteToInt(rx_mess[index + 0], rx_mess[index + 1]);
                    val0 = MyConvert.ConvMyFloatToDWord(val0);
                    int val1 = MyConvert.ConvByteToInt((byte) 0, rx_mess[index + 2]);
                    int val2 = MyConvert.ConvByteToInt((byte) 0, rx_mess[index + 3]);
                    int val3 = MyConvert.ConvByteToInt((byte) 0, rx_mess[index + 4]);

                    // The last value is shown with a literal "20" in front of it.
                    String log_str = "Cl " + GlobalParam.StrFormat(val0, 3) + "л - " + GlobalParam.StrFormat(val1, 8) + "." + GlobalParam.StrFormat(val2, 8) + ".20" + GlobalParam.StrFormat(val3, 8);

                    BtnParamString tmpBtnParam = new BtnParamString(ActivityStatDosing_Cl.this, 0, log_str, 0);
                    btnParStrLog.add(tmpBtnParam);
                    LL_DozBoxSetting_List.addView(tmpBtnParam);
                }
                //--------------------------------------------------------------------------------------
            }
        }

        // Requires the service to be bound, which holds because only the service calls this
        // method. After a write, one refresh is skipped and the flag is cleared; otherwise every
        // parameter is marked received and the animations are reloaded.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {

            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();

        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    // ****************************************************************************************
    // Возвращает рассчитанный указатель
    int StatLogCalkPtr (int log_ptr, int tmp_ptr_add) {
        // Wraps by adding 30 when the result is below 1, giving slots 1 to 30. Example: log_ptr 2
        // and tmp_ptr_add 5 give -3, which becomes 27. Only one wrap is applied.
        int tmp_ptr = log_ptr - tmp_ptr_add;
        if (tmp_ptr < 1) tmp_ptr = tmp_ptr + 29 + 1;

        return tmp_ptr;
    }

    /**
     * Called from onStop; the body is empty.
     */
    private void btnFinish()
    {
    }

    // ****************************************************************************************
    // life cycle
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is true only after onServiceConnected and is reset in onPause, so each
        // resume binds again.
        if (!mIsBounding) doBindService();

        // Only runs when the service reference survives from an earlier connection; on first
        // resume binding is still asynchronous.
        if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Cleared so the following onResume calls doBindService again.
        mIsBounding = false;

        if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A cancelled Timer cannot be restarted. This is safe here only because onStop finishes
        // the activity, so a return creates a new instance with a new timer.
        timer.cancel();

        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Leaving the screen always ends it, and coming back rebuilds the list from a fresh
        // packet.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The static list would otherwise keep row views of this destroyed activity.
        btnParStrLog.clear();
        doUnbindService();
    }

    /**
     * Guards doUnbindService so that cb_Finish, back navigation and onDestroy together unbind only
     * once.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService()
    {
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later
        // through mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        if(mIsBound)
        {
            // mBluetoothLeService is not nulled here, so onResume may still call ResendResume on
            // it.
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    //-----------------------------------------------------------------------------------------------------------------

    class UpdateTimeTask extends TimerTask
    {
        public void run() {
            // Runs on the Timer thread; it only posts, and TimerTick runs on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Обратный вызов
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(final int id, final int state_btn) {
        }

        @Override
        public void callingBackString(final int id, final byte[] val) {
        }

        @Override
        public void callingBackGoto(final int id) {
        }

        @Override
        public void callingBackCommand(final int idx, final int comm) {
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Класс соединение с сервисом
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {

            // The LocalBinder cast works only when the service runs in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // The callback is installed before OpenBLE, so events raised while opening reach this
            // activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();

            // Marks the binding as complete; onResume checks this flag to avoid binding twice.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Clearing the reference stops SendReqSaveParam and the lifecycle methods from calling
            // a dead service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
}
