/*
 * Shows the log of Rx values stored on the selected BLE device, with its name, address, connection
 * icon and device time. onCreate writes this screen's read length, write length and characteristic
 * into GlobalParam, starts a 100 ms timer and fills the header; onResume then binds
 * BluetoothLeService. On connection the activity registers its callback and opens BLE, so each
 * incoming packet reaches ParsingAnswerServer, which updates the time and builds the log list once
 * per screen. Back navigation unbinds the service and starts the activity named by the
 * "lastActivity" extra, and onStop finishes this screen.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothGatt;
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


public class ActivityStatParam_Rx extends AppCompatActivity {
    public final String TAG = "ActivityStatParam_Rx";
    /**
     * Static list of the rows on screen; it is cleared before each rebuild and in onDestroy, so
     * rows do not pile up across instances.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();
    /**
     * Equals the 25-byte header plus 30 log records of 5 bytes each (25 + 30 * 5 = 175), the
     * largest packet ParsingAnswerServer reads.
     */
    private static final int LEN_WAIT_READ = 175;
    private static final int LEN_WAIT_WRITE = 1;
    private LinearLayout LL_DozBoxSetting_List;
    private LinearLayout LL_DozBoxClearLog;
    /**
     * Set by the first packet that carries the log, so later packets update the time but do not
     * rebuild the list.
     */
    private boolean flHasGot;
    private static int log_amount_str;

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean fl_is_connected = false;

    private Timer timer;
    private Handler handler_tim;
    private boolean flDelayRefreshStatus;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    /**
     * Calls that BluetoothLeService makes into this screen once SetInterfaceCB has registered this
     * object.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ () {
        @Override
        public void cb_SendToParse(byte[] mess) {
            ParsingAnswerServer(mess);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish ();
        }
        @Override
        public void cb_IconState(int conn) {
            IconConnectStateDisp(conn);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_log);

        // Read before the back handlers run; a missing extra leaves this null.
        Intent intent = getIntent();    mLastAct = intent.getStringExtra("lastActivity");

        // Set in onCreate, which runs before onResume binds the service, so the values are in
        // place when the connection opens.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_PARAM_RX;

        log_amount_str = 0;
        flHasGot = false;

        // The timer thread only posts an empty message, so TimerTick always runs on the main
        // thread, about every 100 ms.
        handler_tim = new Handler() {   @Override   public void handleMessage(Message msg) { TimerTick(); }   };
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Адрес и имя выбранного устройства
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        final TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        final TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxClearLog = findViewById(R.id.LL_DozBoxClearLog);    LL_DozBoxClearLog.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent;
                    // An unknown name falls back to ActivityDozBoxStatLog. If mLastAct is null the
                    // call throws, the empty catch swallows it, and no activity starts, although
                    // the service is already unbound.
                    if      ( mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog"        )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityDozBoxStatLog        .class);}
                    else if ( mLastAct.equalsIgnoreCase("ActivityACCStatLog"           )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityACCStatLog           .class);}
                    else if ( mLastAct.equalsIgnoreCase("ActivitySP5StatLog"           )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivitySP5StatLog           .class);}
                    else if ( mLastAct.equalsIgnoreCase("ActivitySP3StatLog"           )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivitySP3StatLog           .class);}
                    else if ( mLastAct.equalsIgnoreCase("ActivitySP10StatLog"          )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivitySP10StatLog          .class);}
                    else if ( mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog"     )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityJuniorProStatLog     .class);}
                    else if ( mLastAct.equalsIgnoreCase("ActivityJuniorStatLog"        )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityJuniorStatLog        .class);}
                    else if ( mLastAct.equalsIgnoreCase("ActivityDominatorStatLog"     )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityDominatorStatLog     .class);}
                    else                                                                    {    intent = new Intent(ActivityStatParam_Rx.this, ActivityDozBoxStatLog        .class);}
                    startActivity(intent);
                } catch (Exception e) {}
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent;
            if      ( mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog"        )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityDozBoxStatLog        .class);}
            else if ( mLastAct.equalsIgnoreCase("ActivityACCStatLog"           )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityACCStatLog           .class);}
            else if ( mLastAct.equalsIgnoreCase("ActivitySP5StatLog"           )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivitySP5StatLog           .class);}
            else if ( mLastAct.equalsIgnoreCase("ActivitySP3StatLog"           )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivitySP3StatLog           .class);}
            else if ( mLastAct.equalsIgnoreCase("ActivitySP10StatLog"          )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivitySP10StatLog          .class);}
            else if ( mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog"     )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityJuniorProStatLog     .class);}
            else if ( mLastAct.equalsIgnoreCase("ActivityJuniorStatLog"        )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityJuniorStatLog        .class);}
            else if ( mLastAct.equalsIgnoreCase("ActivityDominatorStatLog"     )) {    intent = new Intent(ActivityStatParam_Rx.this, ActivityDominatorStatLog     .class);}
            else                                                                    {    intent = new Intent(ActivityStatParam_Rx.this, ActivityDozBoxStatLog        .class);}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * 0 starts the animated drawable and keeps it in mAnimation, 1 and 2 set static images, and
     * any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int conn) {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if ( conn == 0 ) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else
        if ( conn == 1 ) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else
        if ( conn == 2 ) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    AnimationDrawable mAnimation;
    Animation anim, anim_small;

    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(ActivityStatParam_Rx.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivityStatParam_Rx.this, R.anim.rotate_small);
    }

    /**
     * Builds a 12-byte write packet: device code, two zero bytes, the first five ASCII bytes of
     * the password, then the address and the data, each high byte first. For example, addr_elem
     * 0x0102 and d 0x1234 give 0x01, 0x02, 0x12, 0x34. The password must have at least five bytes,
     * or the array access throws.
     */
    private void SendReqSaveParam(int addr_elem, int d) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte password0 = str_passw[0], password1 = str_passw[1], password2 = str_passw[2], password3 = str_passw[3], password4 = str_passw[4];
        // Пароль в ASCII (5 байт), адрес, данные
        byte[] data = { GlobalParam.BLE_CODE_DEV_CURR, (byte) 0x00, (byte) 0x00, password0, password1, password2, password3, password4,
                (byte) ((addr_elem >> 8) & 0xFF),
                (byte) (addr_elem & 0xFF),
                (byte) ((d >> 8) & 0xFF),
                (byte) (d & 0xFF)
        };

        if (mBluetoothLeService != null) {
            // The packet is queued only while GATT reports connected; the delay flag below is
            // still set either way.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothGatt.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5,
                        40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE
                );
            }
            // Makes the next parsed answer clear this flag instead of calling SetParamStateAllYes,
            // so the state refresh is skipped for one packet after a write.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    void TimerTick() {
    }

    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Indices 8 to 24 of the header are read below, so a shorter packet is dropped whole.
        if (mess_len < 25) return;

        byte rx15 = rx_mess[15], rx16 = rx_mess[16], rx17 = rx_mess[17],
             rx18 = rx_mess[18], rx19 = rx_mess[19], rx20 = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // The time is built from bytes 10, 9 and 8 in that order, each converted by
        // MyConvert.ConvByteToStr.
        TV_DozBoxSetting_Time.setText(
                MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                        MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                        MyConvert.ConvByteToStr(rx_mess[8]) );

        int win_id = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22]);
        log_amount_str = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[23]);
        int log_ptr = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[24]);

        // The list is built only when byte 22 equals 20 and has not been built yet on this screen.
        if ((win_id == 20) && !flHasGot) {
            flHasGot = true;
            LL_DozBoxSetting_List.removeAllViews();
            btnParStrLog.clear();

            // Записи журнала по 5 байт: значение (2), день, месяц, год
            for (int i=0; i<log_amount_str; i++) {
                // Maps the i-th newest record to its 5-byte slot. With log_ptr 3 and i 5,
                // StatLogCalkPtr gives 28, so index = (28 - 1) * 5 + 25 = 160 and the record takes
                // bytes 160 to 164.
                int index = (StatLogCalkPtr(log_ptr, i) - 1) * 5 + 25;
                // Skips slots that fall before the header or past the received bytes. This happens
                // when the record count from byte 23 runs so far back that one wrap of 30 still
                // leaves the number below 1, or when the packet is shorter than 175 bytes.
                if (index < 25 || index + 4 >= mess_len) continue;
                // The value is read from two bytes, the first given to ConvByteToInt ahead of the
                // second; the other three are single bytes padded with a zero high byte.
                int val = MyConvert.ConvByteToInt(rx_mess[index + 0], rx_mess[index + 1]);
                int date = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[index + 2]);
                int month = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[index + 3]);
                int year = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[index + 4]);

                String str = "Rx " + GlobalParam.StrFormat(val,6) + "mV - " +
                        GlobalParam.StrFormat(date,8) + "." + GlobalParam.StrFormat(month,8) + ".20" + GlobalParam.StrFormat(year,8);
                BtnParamString tmpBtnParam = new BtnParamString(this, 0, str, 0);
                btnParStrLog.add(tmpBtnParam);
                LL_DozBoxSetting_List.addView(tmpBtnParam);

            }
        }

        // The service may not be null here, because packets arrive only through the callback
        // registered on the bound service.
        if ( !mBluetoothLeService.isFlDelayRefreshStatus() ) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    // Номер записи в кольцевом журнале из 30 записей, отсчёт назад от log_ptr
    int StatLogCalkPtr(int log_ptr, int c)
    {
        // Wraps once: log_ptr 3 with c 5 gives -2, then 28; log_ptr 3 with c 0 stays 3. Record
        // numbers run from 1 to 30 when c is under log_ptr + 30.
        int tmp_ptr = log_ptr-c;
        if (tmp_ptr < 1) tmp_ptr += 30;
        return tmp_ptr;
    }

    private void btnFinish() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so each resume binds again; the resend queue resumes only if
        // the service is already known.
        if ( !mIsBounding ) doBindService();
        if ( mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Reset so that cb_IsConn has to report the connection again after the next bind.
        fl_is_connected = false;
        mIsBounding = false;
        if ( mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The Timer cannot be restarted after cancel, and it is created only in onCreate, so the
        // screen finishes here as well.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        btnParStrLog.clear();
    }

    private String mLastAct;
    boolean mIsBound = true;
    boolean mIsBounding = false;

    /**
     * mIsBound is set at once, before onServiceConnected, so doUnbindService will unbind even a
     * bind that has not yet connected.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**
     * Closes BLE before unbinding, and guards on mIsBound so that repeated calls from the back
     * handlers, cb_Finish and onDestroy unbind only once.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE, so the events raised while opening
            // already reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Marks the binding as live so onResume does not bind a second time.
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes SendReqSaveParam and the resume and pause hooks skip
            // the service until the next connection.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Registered in onCreate as the callback for BtnParamString rows. The log rows here are
     * created with id 0 and take no action on its events.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackGoto(int id) {
        }
        @Override
        public void callingBack(int id, int val) {
        }
        @Override
        public void callingBackString(int id, byte[] str) {
        }

        @Override
        public void callingBackCommand(int id, int command)      {    }
    }

    class UpdateTimeTask extends TimerTask {    public void run() {    handler_tim.sendEmptyMessage(0);    }    }
}
