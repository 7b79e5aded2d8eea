/*
 * Lets the user view and change what each of two peripheral outputs of the selected Bluetooth LE
 * device is assigned to. onCreate publishes this screen's answer lengths and characteristic
 * through GlobalParam, builds two option rows backed by GlobalParam.param[0x87] and [0x88], and
 * starts a 100 ms timer that reveals the rows once the bound BluetoothLeService reports a
 * connection. Answers from the service arrive through cbBLEServ into ParsingAnswerServer, which
 * stores both output values and redraws them. Picking an option sends a 12-byte write request and
 * puts that parameter into the waiting state, which shows a spinner until a later answer redraws
 * it. The service is bound in onResume and unbound on back navigation or destroy, while onStop
 * cancels the timers and finishes the screen.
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

public class ActivitySP3SetPeriferyOut extends AppCompatActivity {

    public final String TAG = "ActivitySP3SetPeriferyOut";

    private TextView mTextView;
    private String mDeviceName;
    private String mDeviceAddress;

    AnimationDrawable mAnimation;
    /**
     * Rotation animation shared by both rows' wait spinners; RefreshStateParam reloads it,
     * together with anim_small, on every redraw.
     */
    Animation anim;
    Animation anim_small;

    /**
     * The Timer runs on its own thread, so each tick is posted to handler_tim, which is created in
     * onCreate and so handles messages on the main thread where views may be touched.
     */
    private Timer timer;
    private Handler handler_tim;

    private BluetoothLeService mBluetoothLeService;
    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrAggignOut1;
    private BtnParamString btnParStrAggignOut2;
    private LinearLayout LL_SP3Setting_List;

    /**
     * Matches the highest index ParsingAnswerServer reads: bytes 0 to 23 make 24 bytes.
     */
    private static final int LEN_WAIT_READ = 24;
    private static final int LEN_WAIT_WRITE = 1;

    private int check_pos;
    /**
     * Set true by the service's cb_IsConn and cleared again in onPause.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Option labels indexed by the received output value, so a value of 2 shows the third entry;
     * five entries cover values 0 to 4.
     */
    public static final String AssignOutStr[] = {
            "НЕ ИСПОЛЬЗУЕТСЯ",
            "АВАРИЯ",
            "ДОЛИВ",
            "ДОЗ. НАСОС pH",
            "ЗАПУСК ПРОМЫВКИ",
    };

    /**
     * Hooks handed to the service in onServiceConnected, so received messages, finish requests and
     * connection icon changes reach this screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinds, which also closes the BLE link, before the activity finishes.
            doUnbindService();
            ActivitySP3SetPeriferyOut.this.finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // Set before the service is bound, so the values held in GlobalParam are this screen's
        // answer lengths and characteristic from the first exchange.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already hold the chosen device before this screen
        // starts.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // The code 0x87 or 0x88 is both the index into GlobalParam.param and the code returned to
        // BtnParamStringCallback.callingBack.
        btnParStrAggignOut1 = new BtnParamString(this, 0x87, "Выход 1:", 19, AssignOutStr);
        btnParStrAggignOut2 = new BtnParamString(this, 0x88, "Выход 2:", 19, AssignOutStr);

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3Setting_List.addView(btnParStrAggignOut1);
        LL_SP3Setting_List.addView(btnParStrAggignOut2);
        // Stays hidden until TimerTick sees the service connected.
        LL_SP3Setting_List.setVisibility(View.GONE);

        // Each output parameter gets a range from 0 to the number of labels, 5.
        GlobalParam.param[0x87].SetValMin(0);
        GlobalParam.param[0x87].SetValMax(AssignOutStr.length);
        GlobalParam.param[0x88].SetValMin(0);
        GlobalParam.param[0x88].SetValMax(AssignOutStr.length);
        // Registers the callback through which both rows report a chosen value.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Sets the state of every parameter through GlobalParam and draws both rows from it before
        // any answer has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinds before opening the parent peripheral screen; any exception is swallowed,
                // so a failure leaves the user on this screen.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3SetPeriferyOut.this, ActivitySP3SetPerifery.class);
                    startActivity(intent);
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Replaces the default back action without calling super; this screen then finishes in onStop
     * once the parent screen covers it.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3SetPeriferyOut.this, ActivitySP3SetPerifery.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * State 0 shows the animated connecting image, 1 the connecting image and 2 the connected
     * image; any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        if (state == 0) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws output 1 from the state of param 0x87: state 2 shows its label, state 1 shows the
     * spinning wait icon, and any other state shows "---".
     */
    private void AssignOut1_disp(Animation anim) {
        if (GlobalParam.param[0x87].GetState() == 2) {
            btnParStrAggignOut1.getTVParamVal().setText(AssignOutStr[GlobalParam.param[0x87].GetVal()]);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[0x87].GetState() == 1) {
            // Repeats without end, so the spinner keeps turning until a later redraw clears the
            // animation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignOut1.getTVParamVal().setText("---");
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same drawing rules as AssignOut1_disp, applied to param 0x88 and the second row.
     */
    private void AssignOut2_disp(Animation anim) {
        if (GlobalParam.param[0x88].GetState() == 2) {
            btnParStrAggignOut2.getTVParamVal().setText(AssignOutStr[GlobalParam.param[0x88].GetVal()]);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[0x88].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignOut2.getTVParamVal().setText("---");
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads the animations and redraws both rows with the same rotation instance.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignOut1_disp(anim);
        AssignOut2_disp(anim);
    }

    // Request: device code, two zero bytes, 5 password bytes, element address (big-endian), value (big-endian)
    private void SendReqSaveParam(int addr_elem, int value) {
        int co = 0;
        byte[] wrBuf = new byte[12];

        byte[] pass_bytes = GlobalParam.ble_password.getBytes();

        wrBuf[co++] = GlobalParam.BLE_CODE_DEV_CURR;
        wrBuf[co++] = 0;
        wrBuf[co++] = 0;
        wrBuf[co++] = pass_bytes[0];
        wrBuf[co++] = pass_bytes[1];
        wrBuf[co++] = pass_bytes[2];
        wrBuf[co++] = pass_bytes[3];
        wrBuf[co++] = pass_bytes[4];
        // Address and value go high byte first; for example address 0x0140 with value 3 gives
        // 0x01, 0x40, 0x00, 0x03.
        wrBuf[co++] = (byte) ((addr_elem >> 8) & 0x00FF);
        wrBuf[co++] = (byte) (addr_elem & 0x00FF);
        wrBuf[co++] = (byte) ((value >> 8) & 0x00FF);
        wrBuf[co++] = (byte) (value & 0x00FF);

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The request is queued only while the link reports STATE_CONNECTED.
                mBluetoothLeService.ResendsetDataToQueue(wrBuf, wrBuf.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Raised whenever the service exists, even if nothing was queued, so the next answer
            // skips one redraw.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {}

    /**
     * Only ever shows the option list; nothing here hides it again.
     */
    void TimerTick() {
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            LL_SP3Setting_List.setVisibility(View.VISIBLE);
        }
    }

    /*
        rx_mess[10], rx_mess[9], rx_mess[8]     - время
        rx_mess[22]                             - значение AssignOut1
        rx_mess[23]                             - значение AssignOut2
    */
    private void ParsingAnswerServer(byte[] rx_mess) {
        // rx_mess must hold at least 24 bytes, since indices up to 23 are read.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte b15 = rx_mess[15];
        byte b16 = rx_mess[16];
        byte b17 = rx_mess[17];
        byte b18 = rx_mess[18];
        byte b19 = rx_mess[19];
        byte b20 = rx_mess[20];

        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // Shown as byte 10, byte 9, then byte 8, separated by colons.
        TV_SP3Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) +
                ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        // Each output value comes from a single byte with a zero high byte.
        GlobalParam.param[0x87].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[0x88].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));

        // After a write, the first answer only clears the delay flag and the spinner stays up; the
        // answer after it sets all states through GlobalParam and redraws the chosen label.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops both rows' internal timers; called from onStop.
     */
    private void btnFinish() {
        btnParStrAggignOut1.TimerCancel();
        btnParStrAggignOut2.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared in onPause, so every resume binds again.
        if (mIsBounding == false)
            doBindService();
        if ( mBluetoothLeService != null ) {
            // Lets the service resume its resend queue, which onPause put on hold.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clears both flags so the connection is confirmed afresh after the next resume.
        fl_is_connected = false;
        mIsBounding = false;
        if ( mBluetoothLeService != null ) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot be scheduled again, and the screen finishes right
        // after, so it is never resumed without its tick.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Guards unbindService so it runs only once per bind, even when back navigation is followed by
     * onDestroy.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE, so messages from the new link reach this
            // screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Marks the binding as complete; onResume checks it before binding again.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not yet running.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread and only posts a message; TimerTick itself runs in
            // handler_tim.
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Receives a chosen option value from either row and sends it to the device.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int code, int val) {
            if (code == 0x87) {
                // Row 0x87 writes device element address 0x0140, and row 0x88 writes 0x0141.
                SendReqSaveParam(0x0140, val);
                // Waiting state, so the row shows the spinner until a later answer stores the new
                // value.
                GlobalParam.param[0x87].SetState(1);
                RefreshStateParam();
                AssignOut1_disp(anim);
            } else if (code == 0x88) {
                SendReqSaveParam(0x0141, val);
                GlobalParam.param[0x88].SetState(1);
                RefreshStateParam();
                AssignOut2_disp(anim);
            }
        }

        /**
         * No action for navigation, command or string callbacks on this screen.
         */
        @Override
        public void callingBackGoto(int addr) {

        }

        @Override
        public void callingBackCommand(int code, int addr) {

        }

        @Override
        public void callingBackString(int code, byte[] sub_comm) {

        }
    }
}
