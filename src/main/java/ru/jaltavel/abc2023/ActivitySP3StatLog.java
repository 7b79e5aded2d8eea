/*
 * Shows a statistics menu for the BLE device picked elsewhere (GlobalParam.BLE_Sel_Device). It
 * binds to BluetoothLeService on resume, and the list of five statistic buttons stays hidden until
 * a 100 ms timer sees that the service is connected. Replies the service passes back through
 * cbBLEServ go to ParsingAnswerServer, which shows the device clock and marks parameter states.
 * Tapping a button unbinds the service, which also closes BLE, and then opens the matching
 * statistics screen; stopping the activity cancels the timers and finishes it.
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

public class ActivitySP3StatLog extends AppCompatActivity {
    public final String TAG = "ActivitySP3Setting";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; LEN_WAIT_WRITE reaches
     * SendReqSaveParam through LEN_WAIT_WRITE_CURR as the wait length for queued writes.
     */
    private static final int LEN_WAIT_READ = 22;
    private static final int LEN_WAIT_WRITE = 1;

    private TextView mTextView;
    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;

    /**
     * Set by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    private ArrayList <CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;

    private BtnParamString btnParStrStat24Param_T;
    private BtnParamString btnParStrStat24Param_pH;
    private BtnParamString btnParStrStatParam_T;
    private BtnParamString btnParStrStatParam_pH;
    private BtnParamString btnParStrStatDosing_pH;

    private Timer timer;
    private LinearLayout LL_SP3Setting_List;
    private Handler handler_tim;

    private boolean flDelayRefreshStatus;

    /**
     * Registered on the service in onServiceConnected; cb_Finish unbinds before finishing so the
     * connection is not left open when the activity goes away.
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

        // These globals are set in onCreate, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;

        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;

        // The no-argument Handler attaches to the main looper here, so TimerTick runs on the UI
        // thread even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first tick fires at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new ActivitySP3StatLog.UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);

        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the id that callingBackGoto matches (16, 18, 21, 22, 25) to
        // choose which statistics screen to open.
        btnParStrStatDosing_pH = new BtnParamString(this, 16,
                "pH \u0414\u041e\u0417.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);
        btnParStrStatParam_pH = new BtnParamString(this, 18,
                "pH \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);
        btnParStrStatParam_T = new BtnParamString(this, 21,
                "tC \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.30\u0414\u041d.", 0);
        btnParStrStat24Param_pH = new BtnParamString(this, 22,
                "pH \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);
        btnParStrStat24Param_T = new BtnParamString(this, 25,
                "tC \u0417\u041d\u0410\u0427.\u0417\u0410 \u041f\u041e\u0421\u041b.24\u0427", 0);

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);

        LL_SP3Setting_List.addView(btnParStrStatDosing_pH);
        LL_SP3Setting_List.addView(btnParStrStatParam_pH);
        LL_SP3Setting_List.addView(btnParStrStatParam_T);
        LL_SP3Setting_List.addView(btnParStrStat24Param_pH);
        LL_SP3Setting_List.addView(btnParStrStat24Param_T);
        // The list stays hidden until TimerTick sees a connected service.
        LL_SP3Setting_List.setVisibility(View.GONE);

        // Limits param[21] to the range 0..LoadPool.length.
        GlobalParam.param[21].SetValMin(0);
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        BtnParamStringCallback ParamStringCB = new ActivitySP3StatLog.BtnParamStringCallback();
        // The callback is registered through a static method of BtnParamString, not on each
        // button.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        // Unbinds first, which closes BLE, then opens ActivitySP3Setting; an exception is caught
        // and dropped, leaving the user on this screen.
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivitySP3StatLog.this, ActivitySP3Setting.class);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Does what the on-screen back button does and skips super, so the default finish does not run
     * here; onStop finishes the activity when the new screen covers it.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();

            Intent intent = new Intent(ActivitySP3StatLog.this, ActivitySP3Setting.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * 0 starts the animated connect drawable, 1 shows connecting, 2 shows connected; any other
     * value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int m){
        final ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);

        if(m==0) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(m==1)
        {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(m==2)
        {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Only reloads the two rotation animations into fields; no view is started with them here.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    /**
     * Builds a 12-byte write: device code, two zero bytes, the first five password bytes, then the
     * address and the value, each big-endian. For example, addr_elem 0x0115 and d 300 give 0x01
     * 0x15 0x01 0x2C. The password must have at least five bytes or indexing throws.
     */
    private void SendReqSaveParam(int addr_elem, int d){
        byte [] str_passw = GlobalParam.ble_password.getBytes();

        byte [] data = {GlobalParam.BLE_CODE_DEV_CURR,
                0, 0,
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((d >> 8) & 0xFF), (byte) (d & 0xFF) };

        // The packet is queued only while connected, but the delay flag is still set whenever the
        // service exists.
        if(mBluetoothLeService != null){
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                                                            5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                                                            MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // This makes the next ParsingAnswerServer call skip the parameter state refresh once.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){

    }

    /**
     * Runs every 100 ms and only ever makes the list visible; it never hides it again.
     */
    void TimerTick(){
        if(mBluetoothLeService != null){
            if(mBluetoothLeService.isConnected()){
                if(LL_SP3Setting_List.getVisibility() != View.VISIBLE){
                    LL_SP3Setting_List.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only callingBackGoto acts; value, command and string callbacks are ignored on this screen.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackCommand(int id, int cmd) {
        }

        @Override
        public void callingBack(int id, int val) {
        }

        /**
         * Each known id unbinds first, so BLE is closed before the next screen starts, and passes
         * "lastActivity" so that screen knows where it came from. An unknown id does nothing.
         */
        @Override
        public void callingBackGoto(int id) {
            if(id == 16){
                doUnbindService();

                Intent intent = new Intent(ActivitySP3StatLog.this, ActivityStatDosing_pH.class);
                intent.putExtra("lastActivity", "ActivitySP3StatLog");
                startActivity(intent);
            } else if(id == 18){
                doUnbindService();

                Intent intent = new Intent(ActivitySP3StatLog.this, ActivityStatParam_pH.class);
                intent.putExtra("lastActivity", "ActivitySP3StatLog");
                startActivity(intent);
            } else if(id == 21){
                doUnbindService();

                Intent intent = new Intent(ActivitySP3StatLog.this, ActivityStatParam_T.class);
                intent.putExtra("lastActivity", "ActivitySP3StatLog");
                startActivity(intent);
            } else if(id == 22){
                doUnbindService();

                Intent intent = new Intent(ActivitySP3StatLog.this, ActivityStat24Param_pH.class);
                intent.putExtra("lastActivity", "ActivitySP3StatLog");
                startActivity(intent);
            } else if(id == 25){
                doUnbindService();

                Intent intent = new Intent(ActivitySP3StatLog.this, ActivityStat24Param_T.class);
                intent.putExtra("lastActivity", "ActivitySP3StatLog");
                startActivity(intent);
            }
        }

        @Override
        public void callingBackString(int id, byte[] str) {
        }
    }

    /**
     * The message must be at least 21 bytes, since indices up to 20 are read.
     */
    private void ParsingAnswerServer(byte [] rx_mess){

        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte barr_sec = rx_mess[15];
        byte barr_min = rx_mess[16];
        byte barr_hour = rx_mess[17];
        byte barr_day = rx_mess[18];
        byte barr_month = rx_mess[19];
        byte barr_year = rx_mess[20];

        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // The clock text joins bytes 10, 9 and 8 in that order with colons, each formatted by
        // MyConvert.ConvByteToStr.
        String strTime = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SP3Setting_Time.setText(strTime);

        // After a write, the first reply only clears the delay flag; the reply after it marks all
        // parameters as yes and reloads the animations.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {

            GlobalParam.SetParamStateAllYes();

            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Cancels each button's own timer; called from onStop.
     */
    private void btnFinish() {
        btnParStrStatDosing_pH.TimerCancel();
        btnParStrStatParam_pH.TimerCancel();
        btnParStrStatParam_T.TimerCancel();
        btnParStrStat24Param_pH.TimerCancel();
        btnParStrStat24Param_T.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding becomes true only once onServiceConnected runs and is cleared in onPause, so
        // every resume after a pause binds again.
        if(!mIsBounding) {
            doBindService();
        }

        // When the service is already known, the resend queue carries on from where onPause left
        // it.
        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;

        // Clearing this lets the next onResume call doBindService.
        mIsBounding = false;

        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled java.util.Timer cannot be scheduled again, which is acceptable only because
        // the activity finishes at the end of onStop.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guarded by mIsBound inside doUnbindService, so an earlier unbind from navigation is not
        // repeated.
        doUnbindService();
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; mIsBound is set right away, before
     * onServiceConnected arrives.
     */
    void doBindService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);

        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE before unbinding. The mIsBound guard matters because unbinding a connection that
     * is no longer registered throws IllegalArgumentException.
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

    /**
     * Callbacks are set before OpenBLE, so replies from the new link reach this activity.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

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
            // Only the reference and mIsBounding are cleared; mIsBound stays as it was.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    /**
     * mIsBound decides whether doUnbindService releases the service; mIsBounding records a live
     * connection and gates binding in onResume.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    /**
     * Runs on the Timer thread and only posts an empty message; all view work happens in
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
