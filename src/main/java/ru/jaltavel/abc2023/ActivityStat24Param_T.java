/*
 * Shows a 24-entry temperature log read over BLE from the selected device through the bound
 * BluetoothLeService. onCreate publishes this screen's read/write lengths and characteristic
 * through GlobalParam, fills the header and starts a 100 ms timer whose ticks are posted to a
 * Handler. onResume binds the service, and onServiceConnected registers cbBLEServ so each received
 * packet reaches ParsingAnswerServer. The first answer with window id 25 rebuilds the row list
 * from a ring buffer, while every long enough answer refreshes the clock. Back navigation unbinds
 * and opens the activity named by the "lastActivity" extra, and onStop cancels the timer and
 * finishes.
 */
package ru.jaltavel.abc2023;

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

public class ActivityStat24Param_T extends AppCompatActivity {

    public final String TAG = "ActivityStat24Param_T";
    /**
     * 121 equals 25 + 4 * 24: the highest byte ParsingAnswerServer can read is 25 + 4 * 23 + 3 =
     * 120, so a 121-byte answer holds all 24 records.
     */
    private static final int LEN_WAIT_READ = 121;
    private static final int LEN_WAIT_WRITE = 1;


    /**
     * Set true by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    private String mDeviceAddress;
    private String mDeviceName;
    private TextView mTextView;

    private BluetoothLeService mBluetoothLeService;

    private Timer timer;    // обновление GUI
    private Handler handler_tim;

	private LinearLayout LL_DozBoxSetting_List;
	private LinearLayout LL_DozBoxClearLog;


    private String mLastAct;
    
	/**
	 * Static, so it outlives this activity instance; it is cleared before each rebuild and in
	 * onDestroy.
	 */
	public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();
    /**
     * Record count taken from byte 23 of the answer; reset in onCreate because a static value
     * keeps the previous screen's count.
     */
    private static int log_amount_str = 0;

    /**
     * Makes the list build only once per onCreate; later answers with window id 25 leave the rows
     * alone.
     */
    private boolean flHasGot; // список лога уже получен
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private int check_pos;
    private boolean flDelayRefreshStatus;

    // крутилка
    Animation anim;
    Animation anim_small;



    /**
     * Registered with the service in onServiceConnected; cb_Finish unbinds before finishing so the
     * connection is released first.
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
        public void cb_IconState(int val) {
            IconConnectStateDisp(val);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };


    AnimationDrawable mAnimation;

    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or a disconnect; onResume binds only while it is
     * false.
     */
    boolean mIsBounding = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stat_log);

        Intent i = getIntent();
        mLastAct = i.getStringExtra("lastActivity");


        // These globals are set before the first bind in onResume, so they already hold this
        // screen's values when the service opens the connection.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_24_PARAM_T;


        log_amount_str = 0;
        flHasGot = false;

        // A no-argument Handler attaches to the creating thread's looper, so TimerTick runs on the
        // UI thread even though Timer fires on its own thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set by the calling screen; the header and
        // currDeviceAddress come from it.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        ///////// инициализация информационной шапки

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        ///////////////////////////////////

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxClearLog = findViewById(R.id.LL_DozBoxClearLog);
		LL_DozBoxClearLog.setVisibility(View.GONE);

        final ActivityStat24Param_T.BtnParamStringCallback ParamStringCB = new ActivityStat24Param_T.BtnParamStringCallback();
        // Every callback method in BtnParamStringCallback is empty, so the log rows react to
        // nothing.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        ////////////////////////////////////////////////

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    doUnbindService();

                    Intent intent;

                    // Unknown names fall back to ActivityDozBoxStatLog. A null mLastAct throws,
                    // the empty catch swallows it and no activity starts, though the service is
                    // already unbound.
                    if (mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivityDozBoxStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivityACCStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivitySP5StatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivitySP3StatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivitySP10StatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivityJuniorProStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivityJuniorStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivityDominatorStatLog.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySPBLStatLog")) {
                        intent = new Intent(ActivityStat24Param_T.this, ActivitySPBLStatLog.class);
                    } else {
                        intent = new Intent(ActivityStat24Param_T.this, ActivityDozBoxStatLog.class);
                    }

                    startActivity(intent);

                } catch (Exception e) {
                }

            }
        });

        /////////////////////////////////////

    }
    ////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so this screen is not finished here; the started
        // activity covers it and onStop then finishes it.
        try {

            doUnbindService();

            Intent intent;

            if (mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
                intent = new Intent(this, ActivityDozBoxStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
                intent = new Intent(this, ActivityACCStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
                intent = new Intent(this, ActivitySP5StatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
                intent = new Intent(this, ActivitySP3StatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
                intent = new Intent(this, ActivitySP10StatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
                intent = new Intent(this, ActivityJuniorProStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                intent = new Intent(this, ActivityJuniorStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                intent = new Intent(this, ActivityDominatorStatLog.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySPBLStatLog")) {
                intent = new Intent(this, ActivitySPBLStatLog.class);
            } else {
                intent = new Intent(this, ActivityDozBoxStatLog.class);
            }

            startActivity(intent);

        } catch (Exception e) {
        }

    }


    /////////////////////////////////////////////////////

    private synchronized void IconConnectStateDisp(int val) {

        // 0 starts the connect animation, 1 and 2 set static images, and any other value leaves
        // the image unchanged.
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (val == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (val == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (val == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //////////////// анимация в крутилке ////////////////////

    private void RefreshStateParam() {

        // Only loads the rotate animations into the fields; nothing here starts them.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

    }

    //////////////// общая часть послыки по каналу //////////////


    private void SendReqSaveParam(int addr_elem, int value) {

        // The password must give at least five bytes, or the indexing below throws.
        byte pwd_tmp[] = GlobalParam.ble_password.getBytes();
        byte pwd0 = pwd_tmp[0];
        byte pwd1 = pwd_tmp[1];
        byte pwd2 = pwd_tmp[2];
        byte pwd3 = pwd_tmp[3];
        byte pwd4 = pwd_tmp[4];

        // 12-byte request: device code, two zero bytes, five password bytes, then address and
        // value, each big-endian; for example value 300 gives 0x01, 0x2C.
        byte[] mess = {GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, pwd0, pwd1, pwd2, pwd3, pwd4,(byte)((addr_elem >> 8) & 0xFF), (byte)(addr_elem & 0xFF),  (byte)((value >> 8) & 0xFF), (byte)(value & 0xFF),};

        if (mBluetoothLeService != null) {
            int status_BLE = mBluetoothLeService.BLE_isConnected();
            // The request is queued only when the service reports state 2; the suppression flag
            // below is set even if nothing was sent.
            if (status_BLE == 2) {
                mBluetoothLeService.ResendsetDataToQueue(mess, mess.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // задержка для обновления кнопок
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Called on the UI thread every 100 ms through handler_tim.
     */
    void TimerTick() {

    }


    ////////////// структура ответа //////////////

    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len; // длина сообщения

        mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len)+ " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        ///////////// разбор информационной части (payload) //////////

        if (mess_len > 24) {

            byte b0 = rx_mess[15];
            byte b1 = rx_mess[16];
            byte b2 = rx_mess[17];
            byte b3 = rx_mess[18];

            byte b4 = rx_mess[19];
            byte b5 = rx_mess[20];

            //////////// время ////////////

            TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
            // Bytes 10, 9 and 8 are shown in that order, separated by colons.
            TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

            // Bytes 22 to 24 are each converted with a zero high byte.
            int win_id = MyConvert.ConvByteToInt((byte)0, rx_mess[22]);
            log_amount_str = MyConvert.ConvByteToInt((byte)0, rx_mess[23]);
            int log_ptr = MyConvert.ConvByteToInt((byte)0, rx_mess[24]);

            // Only window id 25 fills the list, and only on the first such answer.
            if (win_id == 25 && !flHasGot)  // новый ответ с данными от сервера
            {
                flHasGot = true;
                LL_DozBoxSetting_List.removeAllViews();
                btnParStrLog.clear();

                //update list
                for(int i = 0; i < log_amount_str; i++)
                {
                    // запись лога: 2 байта температуры, минуты, часы
                    int tmp_first_elem = 25 + 4 * (StatLogCalkPtr(log_ptr, i) - 1);
                    // Skips records whose four bytes fall outside the answer. With log_ptr 3: i =
                    // 0 gives ring index 3 and bytes 33..36, and i = 3 wraps to index 24 and bytes
                    // 117..120.
                    if (tmp_first_elem < 25 || tmp_first_elem + 3 >= mess_len) {
                        continue;
                    }
                    int tmp_hours = MyConvert.ConvByteToInt((byte)0, rx_mess[tmp_first_elem + 3]);
                    int tmp_min = MyConvert.ConvByteToInt((byte)0, rx_mess[tmp_first_elem + 2]);
                    int tmp_temp = MyConvert.ConvByteToInt(rx_mess[tmp_first_elem + 0], rx_mess[tmp_first_elem + 1]);

                    // Each row holds the temperature, "tC - ", then hours and minutes.
                    String tmpStr = GlobalParam.StrFormat(tmp_temp, 1) + "tC - " + GlobalParam.StrFormat(tmp_hours,8) + ":" + GlobalParam.StrFormat(tmp_min,8);
                    BtnParamString tmpBtnParam = new BtnParamString(this, 0, tmpStr, 0);
                    btnParStrLog.add(tmpBtnParam);
                    LL_DozBoxSetting_List.addView(tmpBtnParam);

                }



            }


        }

        ///////////////// разбор состояний
        if (!mBluetoothLeService.isFlDelayRefreshStatus())  // если нет подавления обновления кнопок
        {
            // Runs for every answer: the states are refreshed unless a write set the suppression
            // flag.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();

        } else {
            // The flag is consumed here, so only the first answer after a write skips the refresh.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }


    // индекс записи в кольцевом буфере из 24 записей, от указателя назад
    int StatLogCalkPtr(int log_ptr, int offset)
    {
        // Steps back offset entries from log_ptr and wraps once by 24: log_ptr 2 with offset 5
        // gives -3, then 21. If log_ptr is above 24, the result can exceed 24.
        int tmp_ptr = log_ptr - offset;
        if (tmp_ptr < 1) tmp_ptr += 24;
        return tmp_ptr;
    }

    /////////////////////////////////////////////////////////////
    private void btnFinish() {
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{

        @Override
        public void callingBack(int id, int val) {


        }

        @Override
        public void callingBackGoto(int id) {

        }

        @Override
        public void callingBackCommand(int id, int val) {
			
        }

        @Override
        public void callingBackString(int id, byte[] val) {

        }
    }
    ////////////// системные функции  /////////////////

    @Override
    protected void onResume() {
        // Binding happens here, not in onCreate, so each return to this screen reconnects when no
        // binding is active.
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
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared so the next onResume binds again and waits for a fresh cb_IsConn.
        fl_is_connected = false;   // сброс колбаков
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled; this is fine only because onStop always
        // finishes the activity.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing in onStop means the screen never stays in the background; coming back needs a
        // new launch.
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        // Empties the static list so no rows stay referenced after the activity is gone.
        btnParStrLog.clear();
    }

    // функция подключения сервиса передачи BLE

    void doBindService(){
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // mIsBound is set without checking bindService's result.
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }


    void doUnbindService(){
        // The flag stops a second unbind when back navigation and onDestroy both call this.
        if (mIsBound)
        {
            if (mBluetoothLeService != null) {
                // CloseBLE is called while the binder reference is still valid, before
                // unbindService.
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

    }

    final private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder requires the service to run in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE, so the service already has cbBLEServ
            // when the connection opens.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the null checks elsewhere skip calls into the lost
            // service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Does no work on the timer thread; it only posts an empty message to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

}
