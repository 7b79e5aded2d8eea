/*
 * Shows and edits four pump-assignment parameters of the selected BLE device. Four BtnParamString
 * rows are backed by entries 75 to 78 of the shared GlobalParam.param table, and each value is
 * shown as the matching entry of GlobalParam.AssignPump. The activity binds to BluetoothLeService
 * in onResume, and once the service connects its callbacks pass device replies to
 * ParsingAnswerServer, which stores the four values and redraws the rows. A user change comes back
 * through BtnParamStringCallback, which queues a write through SendReqSaveParam and shows a
 * spinner on that row until a later reply refreshes it. A 100 ms timer reveals the list once the
 * link is up, and leaving the screen unbinds the service.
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

public class ActivityDozBoxAssignPump extends AppCompatActivity {
    public final String TAG = "ActivityDozBoxAssignPump";

    /**
     * ParsingAnswerServer reads bytes up to index 25, so 26 is the smallest reply it can handle;
     * onCreate copies this into GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 26;
    /**
     * Reaches each queued write in SendReqSaveParam through GlobalParam.LEN_WAIT_WRITE_CURR.
     */
    private static final int LEN_WAIT_WRITE = 1;

    private boolean flDelayRefreshStatus;
    private int check_pos;

    private LinearLayout LL_DozBoxSetting_List;

    private BtnParamString btnParStrAggignPump1,
            btnParStrAggignPump2,
            btnParStrAggignPump3,
            btnParStrAggignPump4;
    private Handler handler_tim;
    private Timer timer;

    /**
     * mIsBound guards doUnbindService so unbindService runs once per bind. mIsBounding is set when
     * the service connects and cleared in onPause and on disconnect, so onResume binds again after
     * every pause.
     */
    boolean mIsBound = true, mIsBounding = false;
    private BluetoothLeService mBluetoothLeService;
    private String  mDeviceName;
    private String  mDeviceAddress;
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();



    Animation anim, anim_small;
    AnimationDrawable mAnimation;

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These globals give this screen its reply length, write wait and characteristic, and they
        // are set before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_AGGIGN_PUMP;

        // Periodic tick on the UI thread
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick is immediate and the rest come every 100 ms, until onStop cancels the
        // timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Selected device
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;


        // Topmost info area display
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        // Topmost info area display
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Pump assignment buttons
        btnParStrAggignPump1 = new BtnParamString(ActivityDozBoxAssignPump.this, 75, "\u041d\u0430\u0441\u043e\u0441 1:", 19, GlobalParam.AssignPump);

        btnParStrAggignPump2 = new BtnParamString(ActivityDozBoxAssignPump.this, 76, "\u041d\u0430\u0441\u043e\u0441 2:", 19, GlobalParam.AssignPump);

        btnParStrAggignPump3 = new BtnParamString(ActivityDozBoxAssignPump.this, 77, "\u041d\u0430\u0441\u043e\u0441 3:", 19, GlobalParam.AssignPump);

        btnParStrAggignPump4 = new BtnParamString(ActivityDozBoxAssignPump.this, 78, "\u041d\u0430\u0441\u043e\u0441 4:", 19, GlobalParam.AssignPump);


        // list area
        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxSetting_List.addView(btnParStrAggignPump1);
        LL_DozBoxSetting_List.addView(btnParStrAggignPump2);
        LL_DozBoxSetting_List.addView(btnParStrAggignPump3);
        LL_DozBoxSetting_List.addView(btnParStrAggignPump4);
        // The list stays hidden until TimerTick finds the service connected, so the rows cannot be
        // edited before a link exists.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Each of the four parameters gets the range 0 to AssignPump.length. Indices 75 to 78 must
        // stay in step with the ids given to the rows above and with those handled in callingBack.
        GlobalParam.param[75].SetValMin(0);
        GlobalParam.param[75].SetValMax(GlobalParam.AssignPump.length);

        GlobalParam.param[76].SetValMin(0);
        GlobalParam.param[76].SetValMax(GlobalParam.AssignPump.length);

        GlobalParam.param[77].SetValMin(0);
        GlobalParam.param[77].SetValMax(GlobalParam.AssignPump.length);

        GlobalParam.param[78].SetValMin(0);
        GlobalParam.param[78].SetValMax(GlobalParam.AssignPump.length);

        // initialize the controls
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Now get the screen laid out and ready to go
        GlobalParam.SetParamStateAllRCV();
        // The first draw uses the states set just above, so each row shows a value, the spinner or
        // "---", following the rules in AssignPump1_disp.
        RefreshStateParam();

        // Wire up the 'back' button
        ImageButton IB_DozBoxSetting_Back = (ImageButton) findViewById (R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unbinding first also closes BLE inside doUnbindService; ActivityDozBoxService is
                // started after that. Any exception is caught and dropped.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxAssignPump.this, ActivityDozBoxService.class);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // super is not called, so this does not finish the activity directly; it does the same
        // unbind-and-start as the on-screen back button, and onStop later calls finish.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDozBoxAssignPump.this, ActivityDozBoxService.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }


    // Shows the connection state icon
    private synchronized void IconConnectStateDisp(int state) {
        // State 0 installs an AnimationDrawable background and starts it, while 1 and 2 swap in
        // still images that replace it. Any other value leaves the icon unchanged.
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);

        if (state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }


    // Pump 1 assignment
    private void AssignPump1_disp(Animation anim) {
        // There are three display states. State 2 shows the text AssignPump[value], so value 1
        // shows AssignPump[1]. State 1 hides the text and spins the wait icon with repeat count
        // -1, meaning endlessly. Any other state shows "---".
        if (GlobalParam.param[75].GetState() == 2) {
            btnParStrAggignPump1.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[75].GetVal()]);
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
            // This stops the endless rotation that state 1 may have started.
            btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[75].GetState() == 1) {
            anim.setRepeatCount(-1);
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

    // Pump 2 assignment
    private void AssignPump2_disp(Animation anim) {
        // Same three-state display as AssignPump1_disp, for parameter 76 on the second row.
        if (GlobalParam.param[76].GetState() == 2) {
            btnParStrAggignPump2.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[76].GetVal()]);
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[76].GetState() == 1) {
            anim.setRepeatCount(-1);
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

    // Pump 3 assignment
    private void AssignPump3_disp(Animation anim) {
        // Same three-state display as AssignPump1_disp, for parameter 77 on the third row.
        if (GlobalParam.param[77].GetState() == 2) {
            btnParStrAggignPump3.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[77].GetVal()]);
            btnParStrAggignPump3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump3.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[77].GetState() == 1) {
            anim.setRepeatCount(-1);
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

    // Pump 4 assignment
    private void AssignPump4_disp(Animation anim) {
        // Same three-state display as AssignPump1_disp, for parameter 78 on the fourth row.
        if (GlobalParam.param[78].GetState() == 2) {
            btnParStrAggignPump4.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[78].GetVal()]);
            btnParStrAggignPump4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump4.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[78].GetState() == 1) {
            anim.setRepeatCount(-1);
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

    // Redraws the state of all parameters
    private void RefreshStateParam() {
        // Both animations are reloaded on every call, so each redraw gives the rows a fresh rotate
        // instance. The field anim keeps it so callingBack can pass it to a single row right
        // after.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignPump1_disp(anim);
        AssignPump2_disp(anim);
        AssignPump3_disp(anim);
        AssignPump4_disp(anim);
    }

    // Sends a request to write a parameter value to the device
    private void SendReqSaveParam (int addr_elem, int value) {

        // The password must give at least five bytes in the default charset, or indexing throws
        // ArrayIndexOutOfBoundsException; only the first five bytes are sent.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte b_pass0 = str_passw[0];
        byte b_pass1 = str_passw[1];
        byte b_pass2 = str_passw[2];
        byte b_pass3 = str_passw[3];
        byte b_pass4 = str_passw[4];

        // The 12-byte frame holds the device code, two zero bytes and five password bytes, then
        // address and value as two big-endian bytes each. For example, addr_elem 3300 is 0x0CE4
        // and value 2 is 0x0002, so the frame ends 0x0C 0xE4 0x00 0x02. Bits of value above 0xFFFF
        // are dropped.
        final byte[] data = new byte[]{
                GlobalParam.BLE_CODE_DEV_CURR,              //device code
                0,
                0,
                b_pass0,                                    //password
                b_pass1,
                b_pass2,
                b_pass3,
                b_pass4,
                (byte) ((addr_elem >> 8) & 0xff),           //parameter address, MSB
                (byte) ((addr_elem) & 0xff),                //parameter address, LSB
                (byte) ((value >> 8) & 0xff),               //parameter value, MSB
                (byte) ((value) & 0xff)                     //parameter value, LSB
        };

        if (mBluetoothLeService != null) {
            // The write is queued only when BLE_isConnected returns 2; the numeric arguments are
            // passed as given, along with the write-queue type.
            if (mBluetoothLeService.BLE_isConnected () == 2) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // This flag is set even when nothing was queued. ParsingAnswerServer then skips one
            // state reset and redraw, so the row keeps its spinner through the next reply instead
            // of being redrawn from it at once.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam () {
    }

    void TimerTick() {

        // This only ever shows the list; a later loss of connection does not hide it again.
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected ()) {
            LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Timer task
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // run posts to handler_tim instead of calling TimerTick, because it executes on the
            // Timer thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Replies go to ParsingAnswerServer, a finish request unbinds and closes the activity, and
     * icon states go to IconConnectStateDisp. onServiceConnected registers these callbacks, and
     * onPause clears fl_is_connected again.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse (byte[] rx_mess) {
            ParsingAnswerServer (rx_mess);
        }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish ();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp (state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };


    /**
     * Parses a reply received from the device.
     * @param rx_mess received message
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        byte b_flags_1
                ,b_testbut_stat;

        // The reads below go up to index 25 with no length check, so a reply must be at least
        // LEN_WAIT_READ bytes long.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        b_flags_1 = rx_mess[15];
        b_flags_1 = rx_mess[16];
        b_flags_1 = rx_mess[17];
        b_flags_1 = rx_mess[18];
        b_flags_1 = rx_mess[19];
        b_testbut_stat = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // Bytes 10, 9 and 8 are each converted with ConvByteToStr and joined with colons, highest
        // index first.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));


        // Pump assignments
        GlobalParam.param[75].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
        GlobalParam.param[76].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));
        GlobalParam.param[77].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));
        GlobalParam.param[78].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[25]));

        // Skip one refresh after a write request
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }


    private void btnFinish () {
        // This cancels each row's own timer; onStop calls it together with cancelling the activity
        // timer.
        btnParStrAggignPump1.TimerCancel();

        btnParStrAggignPump2.TimerCancel();

        btnParStrAggignPump3.TimerCancel();

        btnParStrAggignPump4.TimerCancel();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binding happens only when no service connection is marked active, and onPause clears
        // that mark, so every resume binds again. ResendResume runs only if a service reference is
        // already held.
        if (!mIsBounding) {doBindService();}
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding makes the next onResume bind again, and the resend queue is paused
        // while the screen is not in front.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled, and finish() follows, so this instance is not
        // used again after it stops.
        timer.cancel();
        btnFinish ();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        // mIsBound makes this a no-op if the back button or cb_Finish already unbound.
        doUnbindService ();
    }

    // Binds to the BLE service
    void doBindService()
    {
        // Establish a connection with the service.
        bindService(new Intent (this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // CloseBLE runs while the service reference is still held, before unbindService. Clearing
        // mIsBound makes any repeat call do nothing.
        if (mIsBound) {
            // Detach our existing connection.
            if(mBluetoothLeService != null){
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Opens BLE when the service is connected.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The callback is registered before OpenBLE is called, so it is already in place when
            // the service starts opening the link.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB (cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE ();
            }

            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes the null checks elsewhere skip service calls, and
            // clearing mIsBounding lets onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };



    /**
     * Handles value changes of the parameter buttons.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int val) {
            // Each id maps to a device address 10 apart: 75 to 3300, 76 to 3310, 77 to 3320, 78 to
            // 3330. The write is queued first, then the row is put in state 1 and redrawn with a
            // spinner, which lasts until a reply after the skipped one resets the states. Ids
            // outside 75 to 78 are ignored.
            if (id == 75) {
                SendReqSaveParam (3300, val);

                GlobalParam.param[75].SetState (1);
                RefreshStateParam();
                // This row is drawn again right after the full redraw with the same anim, which
                // restarts its rotation.
                AssignPump1_disp(anim);
            }
            else if (id == 76) {
                SendReqSaveParam (3310, val);

                GlobalParam.param[76].SetState(1);
                RefreshStateParam();
                AssignPump2_disp(anim);
            }
            else if (id == 77) {
                SendReqSaveParam (3320, val);

                GlobalParam.param[77].SetState(1);
                RefreshStateParam();
                AssignPump3_disp(anim);
            }
            else if (id == 78) {
                SendReqSaveParam (3330, val);

                GlobalParam.param[78].SetState(1);
                RefreshStateParam();
                AssignPump4_disp(anim);
            }
        }

        /**
         * String, goto and command events are accepted and ignored on this screen.
         */
        @Override
        public void callingBackString (int id, byte[] str) {

        }

        @Override
        public void callingBackGoto (int id) {

        }

        @Override
        public void callingBackCommand(int id, int cmd) {

        }
    }
}
