/*
 * Shows a device settings screen with two rows that open sub-screens and two on/off rows bound to
 * GlobalParam.param entries 174 and 175, and keeps those rows in step with a device over BLE. The
 * activity binds to BluetoothLeService in onResume; once connected, the service delivers received
 * packets through cbBLEServ to ParsingAnswerServer, which stores values and flag bits from fixed
 * byte offsets and redraws the rows. A user change arrives in BtnParamStringCallback.callingBack,
 * which queues a 12-byte write through SendReqSaveParam and puts the row into its waiting spinner
 * state until a later packet refreshes it. A 100 ms Timer posts to a main-thread Handler that
 * reveals the list once the service reports a connection. Every exit path (back button, back icon,
 * sub-screen navigation, service finish request, destroy) calls doUnbindService, which closes BLE
 * before unbinding.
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

public class ActivityDominatorSetPerifery extends AppCompatActivity {

    public final String TAG = "ActivityDominatorSetPerifery";

    /**
     * Copied into GlobalParam in onCreate; the write value is later passed to the service's resend
     * queue in SendReqSaveParam.
     */
    private static final int LEN_WAIT_READ  = 25;
    private static final int LEN_WAIT_WRITE = 1;

    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;

    private TextView  mTextView;

    private Timer                                  timer;
    private Handler handler_tim;

    /**
     * Each of these two flags is refreshed from one bit of byte 24 of every received packet. When
     * a flag is set, its row shows "(OK)" in front of the on/off text.
     */
    private boolean               fl_is_connected_autokran1 = false;
    private boolean               fl_is_connected_autokran2 = false;

    private BtnParamString btnParStrSetPefiferyIn;
    private BtnParamString btnParStrSetPefiferyOut;
    private BtnParamString btnParStrAutokranEn1;
    private BtnParamString btnParStrAutokranEn2;

    private LinearLayout       LL_DominatorSetting_List;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    // BLE
    private String                            mDeviceAddress;
    private String                            mDeviceName;
    private BluetoothLeService mBluetoothLeService;

    private boolean flDelayRefreshStatus;
    /**
     * Set by the service through cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * The service calls back through this object after SetInterfaceCB: received packets go to the
     * parser, connection icon changes go to the icon view, and a finish request closes the screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinds before finishing so the BLE link is closed and the service connection
            // released while the activity still exists.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int anim_state) {
            IconConnectStateDisp(anim_state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * mIsBound gates doUnbindService, so repeated exit paths unbind only once until doBindService
     * sets it again. mIsBounding records that onServiceConnected ran; onPause clears it so the
     * next onResume binds again.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Callbacks are registered before OpenBLE, so packets produced after opening already
            // reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes TimerTick, SendReqSaveParam and onResume skip the
            // service. Clearing mIsBounding lets the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);

        // Sets this screen's wait lengths and characteristic as the current values in GlobalParam
        // before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY;


        // A no-argument Handler uses the creating thread's looper, here the main thread. That lets
        // TimerTick touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            };
        };

        timer = new Timer();
        // The first tick is immediate, then one every 100 ms, until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Precondition: a previous screen must have stored the selected device in
        // GlobalParam.BLE_Sel_Device.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName     = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress  = mDeviceAddress;

        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorSetting_TopAddrPool         = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);


        // Rows 30 and 31 are navigation rows handled by callingBackGoto. Rows 174 and 175 index
        // GlobalParam.param, use OnOffStr as their choices, and are handled by callingBack.
        btnParStrSetPefiferyIn = new BtnParamString(this, 30, "НАЗНАЧЕНИЕ ВХОДОВ", 0);
        btnParStrSetPefiferyOut = new BtnParamString(this, 31, "НАЗНАЧЕНИЕ ВЫХОДОВ", 0);

        btnParStrAutokranEn1 = new BtnParamString(this, 174, "Автокран 1:", 19, GlobalParam.OnOffStr);
        btnParStrAutokranEn2 = new BtnParamString(this, 175, "Автокран 2:", 19, GlobalParam.OnOffStr);

        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);

        LL_DominatorSetting_List.addView(btnParStrSetPefiferyIn);
        LL_DominatorSetting_List.addView(btnParStrSetPefiferyOut);
        LL_DominatorSetting_List.addView(btnParStrAutokranEn1);
        LL_DominatorSetting_List.addView(btnParStrAutokranEn2);

        // Stays hidden until TimerTick sees a connected service. Nothing in this screen hides it
        // again.
        LL_DominatorSetting_List.setVisibility(View.GONE);

        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Sets every parameter state through GlobalParam, then draws the two on/off rows once from
        // those states.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Unbinding first closes BLE before the next screen starts. Any exception from
                    // these two steps is discarded.
                    doUnbindService();

                    Intent intent = new Intent(ActivityDominatorSetPerifery.this, ActivityDominatorService.class);
                    startActivity(intent);

                } catch (Exception e) {
                }


            }
        });

    }


    @Override
    public void onBackPressed() {
        try {

            doUnbindService();

            Intent intent = new Intent(ActivityDominatorSetPerifery.this, ActivityDominatorService.class);
            startActivity(intent);

        } catch (Exception e) {
        }
    }

    // 0 - connecting (animated), 1 - connecting, 2 - connected
    private synchronized void IconConnectStateDisp(int anim_state){

        // The view is looked up on each call. Any anim_state other than 0, 1 or 2 leaves the icon
        // unchanged.
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if(anim_state == 0){
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(anim_state == 1){
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(anim_state == 2){
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }

    // state 2 - value received, 1 - waiting for answer
    private void AutokranEn1_disp(Animation anim){
        // State 2 shows OnOffStr indexed by the stored value, so that value must be a valid index
        // into OnOffStr. For example, value 1 with bit 0 of the flags set shows "(OK)" followed by
        // OnOffStr[1]. State 1 hides the text and spins the wait icon endlessly; any other state
        // shows "---".
        if (GlobalParam.param[174].GetState() == 2){
            if(fl_is_connected_autokran1) {
                btnParStrAutokranEn1.getTVParamVal().setText("(OK)" + GlobalParam.OnOffStr[GlobalParam.param[174].GetVal()]);
            }
            else{
                btnParStrAutokranEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[174].GetVal()]);
            }
            btnParStrAutokranEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutokranEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutokranEn1.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[174].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutokranEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutokranEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutokranEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrAutokranEn1.getTVParamVal().setText("---");
            btnParStrAutokranEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutokranEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutokranEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as AutokranEn1_disp, but for param 175 and the flag from bit 1.
     */
    private void AutokranEn2_disp(Animation anim){
        if ((GlobalParam.param[175].GetState() == 2)){
            if(fl_is_connected_autokran2) {
                btnParStrAutokranEn2.getTVParamVal().setText("(OK)" + GlobalParam.OnOffStr[GlobalParam.param[175].GetVal()]);
            }
            else{
                btnParStrAutokranEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[175].GetVal()]);
            }
            btnParStrAutokranEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutokranEn2.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[175].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutokranEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutokranEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrAutokranEn2.getTVParamVal().setText("---");
            btnParStrAutokranEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutokranEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam() {
        // Loads a fresh rotate animation on every refresh and passes it to both rows.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AutokranEn1_disp(anim);
        AutokranEn2_disp(anim);
    }

    private void SendReqSaveParam(int addr_elem, int value){

        // ble_password must encode to at least five bytes, or these indexed reads throw.
        byte pp0 = GlobalParam.ble_password.getBytes()[0];
        byte pp1 = GlobalParam.ble_password.getBytes()[1];
        byte pp2 = GlobalParam.ble_password.getBytes()[2];
        byte pp3 = GlobalParam.ble_password.getBytes()[3];
        byte pp4 = GlobalParam.ble_password.getBytes()[4];

        // Layout of the 12 bytes: current device code, two zero bytes, five password bytes, the
        // element address high byte then low byte, and the value high byte then low byte. Example:
        // addr_elem 350 (0x015E) with value 1 gives bytes 0x01 0x5E 0x00 0x01 at the end.
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, pp0, pp1, pp2, pp3, pp4, (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff), (byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};

        if (mBluetoothLeService != null){

            // The write is queued only while the GATT link reports STATE_CONNECTED; the retry
            // arguments are passed through unchanged.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. The next received packet then skips its display
            // refresh, so the row keeps its waiting state for one packet.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam() {

    }

    void TimerTick() {

        // Only shows the list; it runs every 100 ms, so the list appears within one tick of the
        // service reporting a connection.
        if(mBluetoothLeService!=null){
            if(mBluetoothLeService.isConnected()){
                LL_DominatorSetting_List.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Requires a packet of at least 25 bytes, because byte 24 is read.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {

        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte val0 = rx_mess[15];
        byte val1 = rx_mess[16];
        byte val2 = rx_mess[17];
        byte val3 = rx_mess[18];

        byte val4 = rx_mess[19];
        byte val5 = rx_mess[20];

        byte flags = rx_mess[24];

        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        // Shows bytes 10, 9 and 8 in that order, separated by colons.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Bytes 22 and 23 are stored as values with a zero high byte. They are stored even on a
        // packet whose display refresh is skipped below.
        GlobalParam.param[174].SetVal( MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[175].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));


        // Bit 0 of byte 24 drives the first "(OK)" marker and bit 1 drives the second. For
        // example, flags 0x02 clears the first and sets the second.
        if((flags & 0x01) != 0){
            fl_is_connected_autokran1 = true;
        }
        else{
            fl_is_connected_autokran1 = false;
        }

        if((flags & 0x02) != 0){
            fl_is_connected_autokran2 = true;
        }
        else{
            fl_is_connected_autokran2 = false;
        }

        // With no write pending, all states are set through GlobalParam and the rows are redrawn.
        // Right after a write, this one refresh is skipped and the flag is cleared, so the
        // following packet redraws.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Cancels each row's own timer. It is called from onStop, together with cancelling the
     * activity timer.
     */
    private void btnFinish(){
        btnParStrSetPefiferyIn.TimerCancel();
        btnParStrSetPefiferyOut.TimerCancel();

        btnParStrAutokranEn1.TimerCancel();
        btnParStrAutokranEn2.TimerCancel();
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // On the first resume the service reference is still null, because binding completes
        // asynchronously, so only a later resume reaches ResendResume.
        if(!mIsBounding) {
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
        // Pauses the service's resend queue and clears both connection markers, so the next resume
        // binds again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled. Because onStop also calls finish, returning to
        // this screen creates a new instance that builds a new timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The mIsBound guard makes this a no-op if an exit path already unbound.
        doUnbindService();
    }

    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        // Marked bound without checking the result of bindService.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.

            if (mBluetoothLeService != null) {
                // BLE is closed while the service reference is still held, before the connection
                // is dropped.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer thread and only posts an empty message, so all view work happens in
     * TimerTick on the main thread.
     */
    class UpdateTimeTask extends TimerTask {

        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * One instance is registered through BtnParamStringCBInit in onCreate, and the rows report
     * clicks and chosen values to it.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackCommand(int group, int num) {

        }

        @Override
        public void callingBackGoto(int group) {
            // Group 30 opens ActivityDominatorSetPeriferyIn and group 31 opens
            // ActivityDominatorSetPeriferyOut, each after unbinding. Other groups are ignored.
            if (group == 30) {
                doUnbindService();

                Intent intent = new Intent(ActivityDominatorSetPerifery.this, ActivityDominatorSetPeriferyIn.class);
                startActivity(intent);

            } else if (group == 31) {
                doUnbindService();

                Intent intent = new Intent(ActivityDominatorSetPerifery.this, ActivityDominatorSetPeriferyOut.class);
                startActivity(intent);
            }
        }

        @Override
        public void callingBack(int curr_param, int val) {
            // Param 174 is written to element address 350 and param 175 to address 351. State 1
            // then shows the spinner until a packet arrives with no write pending.
            if (curr_param == 174) {
                SendReqSaveParam(350, val);
                GlobalParam.param[174].SetState(1);

                RefreshStateParam();
                // RefreshStateParam has already redrawn both rows; this call redraws the changed
                // row once more with the same animation.
                AutokranEn1_disp(anim);
            }
            else if (curr_param == 175) {
                SendReqSaveParam(351, val);
                GlobalParam.param[175].SetState(1);

                RefreshStateParam();
                AutokranEn2_disp(anim);

            }
        }

        @Override
        public void callingBackString(int num, byte[] arr) {

        }
    }





}
