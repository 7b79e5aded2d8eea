/*
 * Shows and edits four pump assignment settings of the selected Bluetooth LE device. onCreate sets
 * the global read and write lengths and the characteristic, then builds four BtnParamString rows
 * tied to parameter slots 75 to 78 and the AssignPump name table; onResume binds
 * BluetoothLeService. Each packet the service delivers goes through cb_SendToParse to
 * ParsingAnswerServer, which stores bytes 22 to 25 into those slots and redraws the rows. Editing
 * a row calls callingBack, which queues a write packet, puts that slot into the waiting state and
 * redraws it. A 100 ms timer shows the list once the service reports a connection.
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

// 3300 75 Назначение насоса 1
// 3310 76 Назначение насоса 2
// 3320 77 Назначение насоса 3
// 3330 78 Назначение насоса 4
public class ActivityDominatorAssignPump extends AppCompatActivity {
    /**
     * Log tag used by every Log.v call in this activity.
     */
    public final String TAG = "ActivityDominatorAssignPump";
    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; 26 bytes covers indexes 0 to 25, the
     * highest index ParsingAnswerServer reads.
     */
    private static final int    LEN_WAIT_READ =  26;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the write
     * queue.
     */
    private static final int    LEN_WAIT_WRITE =  1;


    /**
     * Holds the looping drawable started by IconConnectStateDisp for state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * Spinner reloaded on each RefreshStateParam call and reused by callingBack when it redraws a
     * single row.
     */
    Animation anim;
    Animation anim_small;

    /**
     * Display name resolved through ActivityMainWin.GetDeviceMyName from the selected device's
     * address and name.
     */
    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;

    /**
     * Created in onCreate on the main thread, so TimerTick runs there even though the Timer fires
     * on its own thread.
     */
    private Handler handler_tim;
    /**
     * Cancelled in onStop; a cancelled Timer cannot take new tasks, so only a new onCreate
     * restarts ticking.
     */
    private Timer timer;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until binding
     * completes, so most uses check it first.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set true by cb_IsConn and reset in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Holds the four rows; kept GONE until TimerTick sees a live connection.
     */
    private LinearLayout LL_DominatorSetting_List;

    /**
     * Row ids 75 to 78 are also the indexes into GlobalParam.param and the ids callingBack
     * receives.
     */
    private BtnParamString btnParStrAggignPump1;
    private BtnParamString btnParStrAggignPump2;
    private BtnParamString btnParStrAggignPump3;
    private BtnParamString btnParStrAggignPump4;

    private int check_pos;

    private boolean flDelayRefreshStatus;


    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Callbacks the service calls; they are registered through SetInterfaceCB as soon as the
     * service connects.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =  new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }

        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            // Every received packet goes straight to ParsingAnswerServer.
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinds before finishing so the BLE link is closed while the service reference is
            // still valid.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(final int conn_state) {
            // State codes 0, 1 and 2 are mapped to icons in IconConnectStateDisp.
            IconConnectStateDisp(conn_state);
        }
    };

    /**
     * mIsBound is set by doBindService and cleared by doUnbindService, which acts only while it is
     * true. mIsBounding records a live service connection; onResume binds only when it is false,
     * and onPause clears it so each resume binds again.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder; callbacks are registered before OpenBLE so
            // no early event is missed.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Marks the connection live so onResume does not bind a second time.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes TimerTick, SendReqSaveParam and onResume skip the
            // service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);

        // These globals are set before the service is bound in onResume, so the first exchange
        // already uses this screen's lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_AGGIGN_PUMP;

        // Timer tasks only post message 0 here; the handler turns each message into a TimerTick
        // call.
        handler_tim = new Handler(){
            @Override
            public void handleMessage(Message msg) { TimerTick(); } };
        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(),0, 100);

        // GlobalParam.BLE_Sel_Device must be set before this activity starts; its address is also
        // published as currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // 3300 75 Назначение насоса 1
        // 3310 76 Назначение насоса 2
        // 3320 77 Назначение насоса 3
        // 3330 78 Назначение насоса 4

        btnParStrAggignPump1 = new BtnParamString(this, 75, "Насос 1:", 19, GlobalParam.AssignPump);
        // The other rows are built like the first, differing only in id and label; all share the
        // AssignPump name table.
        btnParStrAggignPump2 = new BtnParamString(this, 76, "Насос 2:", 19, GlobalParam.AssignPump);
        btnParStrAggignPump3 = new BtnParamString(this, 77, "Насос 3:", 19, GlobalParam.AssignPump);
        btnParStrAggignPump4 = new BtnParamString(this, 78, "Насос 4:", 19, GlobalParam.AssignPump);

        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
        LL_DominatorSetting_List.addView(btnParStrAggignPump1);
        LL_DominatorSetting_List.addView(btnParStrAggignPump2);
        LL_DominatorSetting_List.addView(btnParStrAggignPump3);
        LL_DominatorSetting_List.addView(btnParStrAggignPump4);
        // Hidden until a connection is seen, so stale values are not shown before the first
        // packet.
        LL_DominatorSetting_List.setVisibility(LinearLayout.GONE);

        // Each slot's range is 0 to the length of AssignPump; a slot in state 2 is shown as
        // AssignPump[value].
        GlobalParam.param[75].SetValMin(0);
        GlobalParam.param[75].SetValMax(GlobalParam.AssignPump.length);

        GlobalParam.param[76].SetValMin(0);
        GlobalParam.param[76].SetValMax(GlobalParam.AssignPump.length);

        GlobalParam.param[77].SetValMin(0);
        GlobalParam.param[77].SetValMax(GlobalParam.AssignPump.length);

        GlobalParam.param[78].SetValMin(0);
        GlobalParam.param[78].SetValMax(GlobalParam.AssignPump.length);

        // The callback is registered before any row can report an edit.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        // Marks all parameters with the RCV state and draws the rows once, before any packet has
        // arrived.
        GlobalParam.SetParamStateAllRCV();


        RefreshStateParam();

        // Same path as onBackPressed: unbind, then open ActivityDominatorService; any exception is
        // swallowed.
        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Закрыть подключение к серверу
                    doUnbindService();
                    Intent intentSendBluetoothLeService = new Intent(ActivityDominatorAssignPump.this, ActivityDominatorService.class);
                    startActivity(intentSendBluetoothLeService);
                } catch (Exception E) {}
            }
        });
    }

    /**
     * super is not called, so leaving this screen always starts ActivityDominatorService; this
     * activity then finishes in onStop.
     */
    @Override public void onBackPressed() {
        try {
            // Закрыть подключение к серверу
            doUnbindService();
            Intent intentSendBluetoothLeService = new Intent(ActivityDominatorAssignPump.this, ActivityDominatorService.class);
            startActivity(intentSendBluetoothLeService);
        } catch (Exception E) {}
    }

    /**
     * State 0 starts the looping connect animation, 1 shows the connecting image, 2 the connected
     * image; any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int conn_state) {
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if (conn_state == 0) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable)IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else  if (conn_state == 1) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else  if (conn_state == 2) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * State 2 shows AssignPump[value] and hides the spinner, state 1 shows the spinner and hides
     * the text, and any other state shows "---". Example: state 2 with value 3 shows
     * AssignPump[3].
     */
    private void AssignPump1_disp(Animation anim)
    {
        if (GlobalParam.param[75].GetState() == 2) {
            btnParStrAggignPump1.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[75].GetVal()]);
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[75].GetState() == 1) {
            // The shared animation is set to repeat forever before starting, so the spinner runs
            // until a later redraw clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignPump1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignPump1.getTVParamVal().setText("---");
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same rules as AssignPump1_disp, for slot 76 and the second row.
     */
    private void AssignPump2_disp(Animation anim)
    {
        if (GlobalParam.param[76].GetState() == 2) {
            btnParStrAggignPump2.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[76].GetVal()]);
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[76].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignPump2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignPump2.getTVParamVal().setText("---");
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same rules as AssignPump1_disp, for slot 77 and the third row.
     */
    private void AssignPump3_disp(Animation anim)
    {
        if (GlobalParam.param[77].GetState() == 2) {
            btnParStrAggignPump3.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[77].GetVal()]);
            btnParStrAggignPump3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump3.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[77].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignPump3.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump3.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignPump3.getTVParamVal().setText("---");
            btnParStrAggignPump3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump3.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same rules as AssignPump1_disp, for slot 78 and the fourth row.
     */
    private void AssignPump4_disp(Animation anim)
    {
        if (GlobalParam.param[78].GetState() == 2) {
            btnParStrAggignPump4.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[78].GetVal()]);
            btnParStrAggignPump4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump4.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[78].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignPump4.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump4.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump4.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignPump4.getTVParamVal().setText("---");
            btnParStrAggignPump4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump4.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads the spinner animations, then redraws all four rows from the current parameter
     * states.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(ActivityDominatorAssignPump.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivityDominatorAssignPump.this, R.anim.rotate_small);

        AssignPump1_disp(anim);
        AssignPump2_disp(anim);
        AssignPump3_disp(anim);
        AssignPump4_disp(anim);
    }


    /**
     * ble_password must give at least 5 bytes, or building the packet throws. Example: addr_elem
     * 3310 and value 2 give the last four bytes 0x0C, 0xEE, 0x00, 0x02.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        // Пакет записи: код устройства, два нулевых байта, пароль (5 байт),
        // адрес элемента и значение (старший байт первым)
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte[] data = {  GlobalParam.BLE_CODE_DEV_CURR, 0, 0,
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};

        // With no service nothing is queued and the delay flag is not set.
        if (mBluetoothLeService != null) {
            // Пытаться МНОГО РАЗ передавать
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued only while the link is connected; the 12-byte packet goes to the BLE
                // write queue with this screen's write wait length.
                mBluetoothLeService.ResendsetDataToQueue(
                        data, data.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // Set whenever the service exists, even if nothing was queued, so the next received
            // packet skips one redraw.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    // Эта функция вызывается каждый 0.1 секунду
    void TimerTick() {
        // Only shows the list; nothing here hides it again if the link later drops.
        if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected())) {
            LL_DominatorSetting_List.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * The packet must be at least 26 bytes long, since indexes up to 25 are read without a length
     * check.
     */
    private void ParsingAnswerServer(final byte[] rx_mess) {
        // Парсинг сообщений Server
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte rxByte15 = rx_mess[15];
        byte rxByte16 = rx_mess[16];
        byte rxByte17 = rx_mess[17];
        byte rxByte18 = rx_mess[18];
        byte rxByte19 = rx_mess[19];
        byte rxByte20 = rx_mess[20];

        TextView TV_DominatorSetting_Time;
        TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Bytes 22 to 25 map in order to slots 75 to 78, each from a single byte.
        GlobalParam.param[75].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[76].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));
        GlobalParam.param[77].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));
        GlobalParam.param[78].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));

        // After a write the first packet only stores values and clears the flag, so that row keeps
        // its spinner; the following packet marks all parameters with the Yes state and redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops each row's own timer; called from onStop.
     */
    private void btnFinish()
    {
        btnParStrAggignPump1.TimerCancel();
        btnParStrAggignPump2.TimerCancel();
        btnParStrAggignPump3.TimerCancel();
        btnParStrAggignPump4.TimerCancel();
    }

    /**
     * Binds only if no connection is live; an already bound service just resumes its resend queue.
     */
    @Override protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (!mIsBounding) doBindService();

        if (mBluetoothLeService!=null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding makes the next onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService!=null) {
            // Pauses the service's resend queue while this screen is in the background.
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        // Cancels ticking and row timers, then finishes, so this activity does not survive being
        // stopped.
        super.onStop();
        timer.cancel();

        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    /**
     * doUnbindService is guarded by mIsBound, so an unbind already done by the back path is not
     * repeated.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; mServiceConnection finishes the setup when
     * the binder arrives.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * CloseBLE runs before unbindService while the service reference is still held.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    /**
     * Runs on the Timer thread and only posts a message, so no view is touched off the main
     * thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


    /**
     * Only callingBack acts; string, command and goto events from the rows are ignored.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackString(int id, byte[] val_string) {
        }

        @Override
        public void callingBackCommand(int id, int val_command) {
        }

        @Override
        public void callingBackGoto(int id_goto) {
        }

        /**
         * Each id maps to one write address, sends res, sets that slot to state 1 and redraws it
         * with the spinner. Example: id 77 with res 2 sends SendReqSaveParam(3320, 2) and row 3
         * spins until a later packet redraws it. Ids other than 75 to 78 are ignored.
         */
        @Override
        public void callingBack(int id, int res) {
            if (id == 75) {
                SendReqSaveParam(3300,res);
                GlobalParam.param[75].SetState(1);
                RefreshStateParam();
                AssignPump1_disp(anim);
            } else if (id == 76) {
                SendReqSaveParam(3310,res);
                GlobalParam.param[76].SetState(1);
                RefreshStateParam();
                AssignPump2_disp(anim);
            } else if (id == 77) {
                SendReqSaveParam(3320,res);
                GlobalParam.param[77].SetState(1);
                RefreshStateParam();
                AssignPump3_disp(anim);
            } else if (id == 78) {
                SendReqSaveParam(3330,res);
                GlobalParam.param[78].SetState(1);
                RefreshStateParam();
                AssignPump4_disp(anim);
            }
        }
    }
}
