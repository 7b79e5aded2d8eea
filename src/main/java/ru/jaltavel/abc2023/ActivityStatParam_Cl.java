/*
 * Shows a connected BLE device's name, address and clock, and fills a list with one row per stored
 * log entry, each a value and a date, decoded from the device's status reply. onCreate sets global
 * read and write lengths and the characteristic to use, starts a 100 ms timer, and registers
 * button callbacks, but the service is bound later, in onResume. Once connected, the service sends
 * each received packet through cbBLEServ to ParsingAnswerServer, which updates the views. Back
 * navigation and cb_Finish unbind the service first. onStop cancels the timer and finishes the
 * activity, so each visit starts a fresh instance.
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

public class ActivityStatParam_Cl extends AppCompatActivity {
    public final String TAG = "ActivityStatParam_Cl";

    private LinearLayout LL_DozBoxSetting_List;
    private LinearLayout LL_DozBoxClearLog;
    private Timer timer;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;


    String mDeviceName;
    String mDeviceAddress;

    /**
     * Created in onCreate on the main thread, so TimerTick runs there even though the Timer fires
     * on its own background thread.
     */
    private Handler handler_tim;

    /**
     * 175 is exactly 25 header bytes plus 30 entries of 5 bytes, the length the parser needs to
     * read all 30 ring slots.
     */
    private final static int LEN_WAIT_READ = 175;
    private final static int LEN_WAIT_WRITE = 1;

    /**
     * Static, so it outlives the instance; it is cleared before each rebuild and again in
     * onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();

    /**
     * Name of the activity to return to, used by both the back button and onBackPressed.
     */
    private String mLastAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_log);

        mLastAct = getIntent().getStringExtra("lastActivity");

        // These globals are set before doBindService runs in onResume, so the service sees this
        // screen's lengths and characteristic when it opens the connection.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_PARAM_CL;

        // log_amount_str is static and flHasGot is per instance; resetting both lets a new visit
        // build the list again.
        log_amount_str = 0;
        flHasGot = false;

        handler_tim = new Handler() { public void handleMessage(Message msg) { TimerTick(); } };
        timer = new Timer();
        // No initial delay, then every 100 ms, until onStop cancels it.
        timer.schedule(new UpdateTimeTask(), 0, 100);



        // GlobalParam.BLE_Sel_Device must already be set by the previous screen, or this line
        // throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxClearLog = findViewById(R.id.LL_DozBoxClearLog);
        LL_DozBoxClearLog.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers a callback whose methods are all empty, so the log rows created later do
        // nothing when pressed.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Unbinding comes before the new activity starts, so the service closes this
                    // screen's BLE session first.
                    doUnbindService();
                    Intent intent;
                    // Each known name maps to its matching stat-log activity; any other value
                    // falls back to ActivityDozBoxStatLog.
                    if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivityDozBoxStatLog.class);
                    } else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivityACCStatLog.class);
                    } else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivitySP5StatLog.class);
                    } else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivitySP3StatLog.class);
                    } else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivitySP10StatLog.class);
                    } else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivityJuniorProStatLog.class);
                    } else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivityJuniorStatLog.class);
                    } else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivityDominatorStatLog.class);
                    } else {
                        intent = new Intent(ActivityStatParam_Cl.this, ActivityDozBoxStatLog.class);
                    }
                    startActivity(intent);
                } catch(Exception ex) {

                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        try{
            // Same mapping as the back button, so the hardware back key and the on-screen button
            // go to the same place.
            doUnbindService();
            Intent intent;
            if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
                intent = new Intent(ActivityStatParam_Cl.this, ActivityDozBoxStatLog.class);
            } else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
                intent = new Intent(ActivityStatParam_Cl.this, ActivityACCStatLog.class);
            } else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
                intent = new Intent(ActivityStatParam_Cl.this, ActivitySP5StatLog.class);
            } else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
                intent = new Intent(ActivityStatParam_Cl.this, ActivitySP3StatLog.class);
            } else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
                intent = new Intent(ActivityStatParam_Cl.this, ActivitySP10StatLog.class);
            } else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
                intent = new Intent(ActivityStatParam_Cl.this, ActivityJuniorProStatLog.class);
            } else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                intent = new Intent(ActivityStatParam_Cl.this, ActivityJuniorStatLog.class);
            } else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                intent = new Intent(ActivityStatParam_Cl.this, ActivityDominatorStatLog.class);
            } else {
                intent = new Intent(ActivityStatParam_Cl.this, ActivityDozBoxStatLog.class);
            }
            startActivity(intent);
        } catch(Exception ex) {

        }

    }

    private BluetoothLeService mBluetoothLeService;
    AnimationDrawable mAnimation;
    /**
     * 0 starts the animated connect drawable, 1 shows connecting and 2 shows connected; any other
     * value leaves the icon as it is.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    Animation anim;
    Animation anim_small;
    /**
     * Loads the two rotation animations into fields; it runs in onCreate and again after each
     * reply that isn't held back by the delay flag.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    private void SendReqSaveParam(int addr_elem, int value) {
        byte str_passw[];
        str_passw = GlobalParam.ble_password.getBytes();
        // GlobalParam.ble_password must have at least five bytes, or these reads throw
        // ArrayIndexOutOfBoundsException.
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];
        // Builds a 12-byte packet: device code, two zero bytes, five password bytes, then address
        // and value, each high byte first. Address 0x0102 with value 300 ends in 0x01, 0x02, 0x01,
        // 0x2C.
        byte params[] = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, pass0, pass1, pass2, pass3, pass4,
                (byte)(addr_elem >> 8 & 0xFF), (byte)(addr_elem & 0xFF),
                (byte)(value >> 8 & 0xFF), (byte)(value & 0xFF)};

        if (mBluetoothLeService != null) {
            // 2 = connected
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The packet is queued only while the link reports STATE_CONNECTED; otherwise
                // nothing is sent.
                mBluetoothLeService.ResendsetDataToQueue(params, params.length,
                        5, 40, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists, even if nothing was queued; the next parsed reply
            // clears it instead of refreshing.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }

    }

    private void SetDispParam() {

    }

    /**
     * Guards the list so it is built from the first matching reply only; later replies update just
     * the clock text.
     */
    private boolean flHasGot;
    void TimerTick() {

    }

    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int mess_len = rx_mess.length;
        {
            Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            // Anything shorter than the 25-byte header is dropped before any field or view is
            // touched.
            if (mess_len < 25) {
                return;
            }

            byte data0_0 = rx_mess[15];
            byte data0_1 = rx_mess[16];
            byte data0_2 = rx_mess[17];
            byte data0_3 = rx_mess[18];
            byte data0_4 = rx_mess[19];
            byte data0_5 = rx_mess[20];

            TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);

            // Time is shown from bytes 10, 9 and 8, in that order, joined by colons.
            TV_DozBoxSetting_Time.setText(
                      MyConvert.ConvByteToStr(rx_mess[10]) + ":"
                    + MyConvert.ConvByteToStr(rx_mess[9]) + ":"
                    + MyConvert.ConvByteToStr(rx_mess[8]));

            // Bytes 22, 23 and 24 are single unsigned bytes: a window id, the number of log
            // entries and the newest entry's position.
            int win_id = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22]);
            log_amount_str = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[23]);
            int log_ptr = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[24]);

            // Only window id 19 carries the log list; other replies still go on to the refresh
            // step below.
            if(win_id == 19)
            {
                if(!flHasGot) {
                    flHasGot = true;
                    LL_DozBoxSetting_List.removeAllViews();

                    btnParStrLog.clear();

                    // log entries are 5 bytes each, starting at offset 25, read newest first
                    for (int i = 0; i < log_amount_str; i++) {
                        // StatLogCalkPtr gives a slot from 1 to 30, and subtracting 1 makes it
                        // zero-based. With log_ptr 3: i = 0 gives slot 2 and offset 35; i = 4
                        // gives 29 after wrapping, then slot 28 and offset 165.
                        int tmp_ptr = StatLogCalkPtr(log_ptr, i) - 1;
                        int ptr = 25 + 5 * tmp_ptr;
                        // Skips an entry whose slot is still negative (an entry count above
                        // log_ptr + 29 wraps only once) or whose five bytes run past the end of
                        // the packet.
                        if (tmp_ptr < 0 || ptr + 5 > mess_len) {
                            continue;
                        }

                        // Entry layout: two value bytes, then day, month and two-digit year, one
                        // byte each.
                        int val = MyConvert.ConvByteToInt(rx_mess[0 + ptr], rx_mess[1 + ptr]);
                        int date = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[2 + ptr]);
                        int month = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[3 + ptr]);
                        int year = MyConvert.ConvByteToInt((byte) 0x00, rx_mess[4 + ptr]);

                        // The year is printed after a literal "20", so byte value 24 reads as
                        // 2024.
                        String str = "Cl " + GlobalParam.StrFormat(val, 2) + " - "
                                + GlobalParam.StrFormat(date, 8) + "." + GlobalParam.StrFormat(month, 8) + ".20"
                                + GlobalParam.StrFormat(year, 8);

                        BtnParamString tmpBtnParam = new BtnParamString(ActivityStatParam_Cl.this, 0, str, 0);
                        btnParStrLog.add(tmpBtnParam);
                        LL_DozBoxSetting_List.addView(tmpBtnParam);
                    }
                }
            }

            // A reply that comes right after SendReqSaveParam only clears the flag; the reply
            // after that marks every parameter as received and refreshes.
            if(!mBluetoothLeService.isFlDelayRefreshStatus()){
                GlobalParam.SetParamStateAllYes();
                RefreshStateParam();
            }
            else
                mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Static, so the count is shared across instances; onCreate resets it to 0.
     */
    private static int log_amount_str = 0;

    // ring buffer of 30 entries, positions 1..30
    int StatLogCalkPtr(int log_ptr, int offset) {
        // Walks back from the newest position through a 30-slot ring. log_ptr 3 with offset 4
        // gives -1, and adding 30 gives 29; a single add means offsets beyond log_ptr + 29 stay
        // below 1.
        int tmp_ptr = log_ptr - offset;
        if(tmp_ptr < 1)
            tmp_ptr += 30;
        return tmp_ptr;
    }

    private void btnFinish() {

    }

    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection is active; onPause clears mIsBounding, so every resume
        // binds again.
        if (mIsBounding == false) doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags drop on pause, so a later resume treats the link as not yet set up.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is cancelled here, and finish() follows, so the activity never comes back from
        // the stopped state.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so a second call after the back button or cb_Finish
        // does nothing.
        doUnbindService();
        btnParStrLog.clear();
    }

    /**
     * The service calls these hooks once SetInterfaceCB has registered them in onServiceConnected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
            new BluetoothLeService.InterfaceBLEServ() {
                @Override
                public void cb_SendToParse(byte[] dt_rd) {
                    ParsingAnswerServer(dt_rd);
                }

                @Override
                public void cb_IconState(int state) {
                    IconConnectStateDisp(state);
                }

                @Override
                public void cb_IsConn() {
                    fl_is_connected = true;
                }

                // The service can end the screen itself; the binding is released before finishing.
                @Override
                public void cb_Finish() {
                    doUnbindService();
                    finish();
                }
            };

    boolean mIsBound = true;
    boolean mIsBounding = false;
    /**
     * mIsBound is set right after bindService, before onServiceConnected arrives, so an unbind in
     * between still goes through.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class),
                mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Closes the BLE link, if the service is present, before unbinding, and clears mIsBound so
        // repeat calls do nothing.
        if (mIsBound == true) {
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Callbacks are registered before OpenBLE, so no early packet or icon state arrives
            // before a receiver exists.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Marks the connection as active so onResume doesn't bind again while it lasts.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference stops SendReqSaveParam from sending; mIsBounding false lets
            // the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    private boolean flDelayRefreshStatus;
    /**
     * Runs on the Timer thread and only posts an empty message, so TimerTick runs on the handler's
     * thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Every callback is empty, so presses on the log rows have no effect on this screen.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int k) {

        }
        @Override
        public void callingBackCommand(int id, int k) {

        }
        @Override
        public void callingBackGoto(int id) {

        }
        @Override
        public void callingBackString(int id, byte[] str) {

        }
    }
}
