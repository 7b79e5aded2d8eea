/*
 * Displays and edits the ultrafiltration settings of the selected BLE device, using slots 168 to
 * 172 of GlobalParam.param plus a wash-start command. onResume binds BluetoothLeService; once
 * connected, the service pushes each received frame through cbBLEServ into ParsingAnswerServer,
 * which stores values in the shared parameter array and redraws the rows through
 * RefreshStateParam. Edits from BtnParamString rows arrive in BtnParamStringCallback, which builds
 * a 12-byte write frame, marks the row as waiting and asks the service to skip the next redraw. A
 * 100 ms timer shows the list once the link is up, and onStop cancels the timers and finishes the
 * activity.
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

public class ActivitySPBLUltraf extends AppCompatActivity {
    private TextView mTextView;
    private String mDeviceAddress;
    private String mDeviceName;
    Animation anim,anim_small;
    public final String TAG = "ActivitySPBLAssignPump";
    AnimationDrawable mAnimation;

    private Handler handler_tim;
    private Timer timer;

    private BluetoothLeService mBluetoothLeService;

    /**
     * The read length matches the 42 bytes ParsingAnswerServer indexes (0 through 41). Both
     * constants are copied into GlobalParam in onCreate, and SendReqSaveParam reads the write
     * length back from there.
     */
    private static final int LEN_WAIT_READ = 42;
    private static final int LEN_WAIT_WRITE = 1;

    private boolean fl_is_connected = false;
    private int check_pos;

    /**
     * Set from bit 7 of byte 20 of each received frame; UltrafWashStart_disp shows it as "R".
     */
    private boolean fl_is_wash_starting = false;

    private boolean flDelayRefreshStatus;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private LinearLayout LL_SPBLSetting_List;
    private BtnParamString btnParStrUltrafEn,btnParStrUltrafWashEn,btnParStrUltrafWashCycle,btnParStrUltrafWashTime,btnParStrUltrafWashDur,btnParStrUltrafWashStart;

    /**
     * Callbacks the bound service invokes: cb_SendToParse hands every received frame to
     * ParsingAnswerServer, and cb_Finish unbinds and closes the screen.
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

    /**
     * mIsBound guards doUnbindService so the back paths and onDestroy unbind only once.
     * mIsBounding is true from onServiceConnected until onPause or onServiceDisconnected, and it
     * stops onResume from binding again while a connection is live.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // These are shared static settings that the write helpers read back, so they must be set
        // before any write is queued.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ULTRAF;

        // Timer runs UpdateTimeTask on its own thread. Posting through this Handler, created on
        // the UI thread, makes TimerTick run where it may touch views.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must be set before this activity starts; its address is also
        // published as currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);

        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row's second argument is the parameter index it edits and the id passed back to
        // BtnParamStringCallback. Id 173 has no stored value and triggers a command instead.
        btnParStrUltrafEn = new BtnParamString(this, 168,"Ультраф.обраб.:",19,GlobalParam.OnOffStr);
        btnParStrUltrafWashEn = new BtnParamString(this, 169,"Ультраф.пром.:",19,GlobalParam.OnOffStr);
        btnParStrUltrafWashCycle = new BtnParamString(this, 170,"Интерв.промыв.(сут):",2);
        btnParStrUltrafWashTime = new BtnParamString(this, 171,"Время промывки:",17);
        btnParStrUltrafWashDur = new BtnParamString(this, 172,"Длит.промывки(мин):",2);
        btnParStrUltrafWashStart = new BtnParamString(this, 173,"Активация пром.", 22);


        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrUltrafEn);
        LL_SPBLSetting_List.addView(btnParStrUltrafWashEn);
        LL_SPBLSetting_List.addView(btnParStrUltrafWashCycle);
        LL_SPBLSetting_List.addView(btnParStrUltrafWashTime);
        LL_SPBLSetting_List.addView(btnParStrUltrafWashDur);
        LL_SPBLSetting_List.addView(btnParStrUltrafWashStart);
        // The list stays hidden until TimerTick sees a connected service, so the rows are not
        // shown before writes could be sent.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // Wash time gets a fixed range of 0 to 1440 (24*60) here, while the bounds of 170 and 172
        // are overwritten from every received frame.
        GlobalParam.param[171].SetValMin(0);
        GlobalParam.param[171].SetValMax(24*60);

        // The callback is registered through a static BtnParamString method, so the rows created
        // above report edits to this activity.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Parameter states are reset through GlobalParam before the first RefreshStateParam, which
        // draws each row from those states.
        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        // Both back paths close BLE and unbind, open the service screen, and leave finishing this
        // one to onStop. Exceptions are swallowed, so a failing unbind does not block navigation.
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLUltraf.this, ActivitySPBLService.class);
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
            Intent intent = new Intent(ActivitySPBLUltraf.this, ActivitySPBLService.class);
            startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * Maps connection state to the status icon: 0 starts the looping connect animation, 1 and 2
     * set static images, and any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(final int state_conn){
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if (state_conn == 0){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }

        else if(state_conn == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state_conn == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Each *_disp method draws one row from its parameter's state. State 2 shows the value, 1
     * hides the text and spins the wait icon until a later redraw, and anything else shows a
     * placeholder. For 168 and 169 the value indexes OnOffStr, so it must be within that array's
     * range.
     */
    private void UltrafEn_disp(Animation anim){

        if(GlobalParam.param[168].GetState() == 2) {
            btnParStrUltrafEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[168].GetVal()]);
            btnParStrUltrafEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafEn.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[168].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrUltrafEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrUltrafEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrUltrafEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrUltrafEn.getTVParamVal().setText("---");
            btnParStrUltrafEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafEn.getIVParamVal_wait().clearAnimation();
        }
    }

    private void UltrafWashEn_disp(Animation anim){

        if(GlobalParam.param[169].GetState() == 2) {
            btnParStrUltrafWashEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[169].GetVal()]);
            btnParStrUltrafWashEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashEn.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[169].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrUltrafWashEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrUltrafWashEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrUltrafWashEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrUltrafWashEn.getTVParamVal().setText("---");
            btnParStrUltrafWashEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashEn.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * This uses the same three-state drawing as UltrafEn_disp, but the text comes from GetValStr.
     */
    private void UltrafWashCycle_disp(Animation anim){

        if(GlobalParam.param[170].GetState() == 2) {
            btnParStrUltrafWashCycle.getTVParamVal().setText(GlobalParam.param[170].GetValStr());
            btnParStrUltrafWashCycle.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashCycle.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashCycle.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[170].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrUltrafWashCycle.getIVParamVal_wait().startAnimation(anim);
            btnParStrUltrafWashCycle.getTVParamVal().setVisibility(View.GONE);
            btnParStrUltrafWashCycle.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrUltrafWashCycle.getTVParamVal().setText("---");
            btnParStrUltrafWashCycle.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashCycle.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashCycle.getIVParamVal_wait().clearAnimation();
        }
    }

    private void UltrafWashTime_disp(Animation anim){

        if(GlobalParam.param[171].GetState() == 2) {
            btnParStrUltrafWashTime.getTVParamVal().setText(GlobalParam.param[171].GetValStr());
            btnParStrUltrafWashTime.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashTime.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashTime.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[171].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrUltrafWashTime.getIVParamVal_wait().startAnimation(anim);
            btnParStrUltrafWashTime.getTVParamVal().setVisibility(View.GONE);
            btnParStrUltrafWashTime.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            // The placeholder here is "--.--" rather than "---".
            btnParStrUltrafWashTime.getTVParamVal().setText("--.--");
            btnParStrUltrafWashTime.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashTime.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashTime.getIVParamVal_wait().clearAnimation();
        }
    }

    private void UltrafWashDur_disp(Animation anim){

        if(GlobalParam.param[172].GetState() == 2) {
            btnParStrUltrafWashDur.getTVParamVal().setText(GlobalParam.param[172].GetValStr());
            btnParStrUltrafWashDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashDur.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[172].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrUltrafWashDur.getIVParamVal_wait().startAnimation(anim);
            btnParStrUltrafWashDur.getTVParamVal().setVisibility(View.GONE);
            btnParStrUltrafWashDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrUltrafWashDur.getTVParamVal().setText("---");
            btnParStrUltrafWashDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashDur.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Wash start has no readable parameter, so it never shows a spinner. It shows "R" while the
     * last frame reported a running wash and a space otherwise.
     */
    private void UltrafWashStart_disp(){

        if(fl_is_wash_starting) btnParStrUltrafWashStart.getTVParamVal().setText("R");
        else btnParStrUltrafWashStart.getTVParamVal().setText(" ");
        btnParStrUltrafWashStart.getTVParamVal().setVisibility(View.VISIBLE);
        btnParStrUltrafWashStart.getIVParamVal_wait().setVisibility(View.GONE);
        btnParStrUltrafWashStart.getIVParamVal_wait().clearAnimation();

    }

    /**
     * Both rotate animations are reloaded on every call, and all six rows are redrawn. Called
     * after each frame that is not skipped and after each user edit.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this,R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this,R.anim.rotate_small);

        UltrafEn_disp(anim);
        UltrafWashEn_disp(anim);
        UltrafWashCycle_disp(anim);
        UltrafWashTime_disp(anim);
        UltrafWashDur_disp(anim);
        UltrafWashStart_disp();
    }

    /**
     * Builds the 12-byte write frame: byte 0 is BLE_CODE_DEV_CURR, bytes 1-2 are zero, bytes 3-7
     * are the first five bytes of ble_password, bytes 8-9 are the register and bytes 10-11 are the
     * value, both high byte first. Example: register 3650 is 0x0E42, giving 0x0E, 0x42; value 90
     * gives 0x00, 0x5A. Only the low 16 bits of each int are sent, and a password shorter than
     * five bytes throws.
     */
    private void SendReqSaveParam(int addr_elem, int value){

        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte addr_dev = GlobalParam.BLE_CODE_DEV_CURR;
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];
        byte[] data = new byte[12];

        data[0] = addr_dev;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = pass0;
        data[4] = pass1;
        data[5] = pass2;
        data[6] = pass3;
        data[7] = pass4;
        data[8] = (byte) ((addr_elem >> 8) & 0xFF);
        data[9] = (byte) (addr_elem & 0xFF);
        data[10] = (byte) ((value >> 8) & 0xFF);
        data[11] = (byte) (value & 0xFF);

        // The frame is queued only while the link is connected, but the delay flag is set whenever
        // the service is bound, so the next received frame skips its redraw either way.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20 , 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    /**
     * This is the same frame as SendReqSaveParam with both value bytes fixed at zero; the
     * wash-start command 3701 uses it.
     */
    private void SendReqSaveParamCmd(int command_addr){

        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte addr_dev = GlobalParam.BLE_CODE_DEV_CURR;
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];
        byte[] data = new byte[12];

        data[0] = addr_dev;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = pass0;
        data[4] = pass1;
        data[5] = pass2;
        data[6] = pass3;
        data[7] = pass4;
        data[8] = (byte) ((command_addr >> 8) & 0xFF);
        data[9] = (byte) (command_addr & 0xFF);
        data[10] = (byte) ((0 >> 8) & 0xFF);
        data[11] = (byte) (0 & 0xFF);

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20 , 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }

    /**
     * Runs every 100 ms on the UI thread. It only ever shows the list and never hides it again
     * after a disconnect.
     */
    void TimerTick()
    {
        // show the parameter list once the device is connected
        if(mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            LL_SPBLSetting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes a status frame of at least 42 bytes. Bytes 10, 9 and 8 are shown in that order,
     * joined by colons. Bytes 26 and 27 are single-byte values for 168 and 169. Byte pairs 28 to
     * 41 give the value, minimum and maximum for 170 and 172 and the value for 171.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        byte state_wash = rx_mess[20];

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9])
                + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Values are stored even when the redraw below is skipped, so the next redraw shows them.
        GlobalParam.param[168].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        GlobalParam.param[169].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[27]));
        GlobalParam.param[170].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[170].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[170].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
        GlobalParam.param[171].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[172].SetVal(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[172].SetValMin(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));
        GlobalParam.param[172].SetValMax(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));

        // bit 7 of byte 20 signals a running wash
        if ((state_wash & 0x80) != 0) fl_is_wash_starting = true;
        else fl_is_wash_starting = false;

        // After a write, the service holds the delay flag. The next frame only clears it and
        // leaves the edited row spinning. A later frame marks every parameter through
        // SetParamStateAllYes and redraws. With no pending write, every frame redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Cancels each row's own timer; onStop calls this together with cancelling the screen timer.
     */
    private void btnFinish()
    {
        btnParStrUltrafEn.TimerCancel();
        btnParStrUltrafWashEn.TimerCancel();
        btnParStrUltrafWashCycle.TimerCancel();
        btnParStrUltrafWashTime.TimerCancel();
        btnParStrUltrafWashDur.TimerCancel();
        btnParStrUltrafWashStart.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection is live. The resend queue is resumed here only if a
        // service reference is already held; a fresh bind delivers the reference later, in
        // onServiceConnected.
        if(!mIsBounding) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding lets the next onResume bind again. The service's resend queue stays
        // paused while the screen is not in front.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled, and the finish() below ensures this instance is
        // not resumed with a dead timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

  @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is a no-op when a back path has already unbound, because doUnbindService checks
        // mIsBound.
        doUnbindService();
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callbacks are registered before OpenBLE, so they are in place for anything the
            // service reports once it is opened.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null){
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if needed. mIsBound is set at once, before
     * onServiceConnected arrives.
     */
    void doBindService()
    {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**
     * Closes BLE while the service reference is still held, then unbinds. Clearing mIsBound means
     * repeated calls unbind only once.
     */
    void doUnbindService()
    {
        if (mIsBound)
        {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

    }

    /**
     * Fires every 100 ms on the Timer thread and only posts an empty message, so TimerTick runs on
     * the handler's thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Maps each row id to its device register: 168 to 3650, 169 to 3660, 170 to 3670, 171 to 3691,
     * 172 to 3700. Each edit sends the new value, marks the parameter as waiting (state 1) and
     * redraws, so the spinner shows until a later frame refreshes the states.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{

        @Override
        public void callingBack(int typeButton, int resultVal) {
            if(typeButton == 168) {
                SendReqSaveParam(3650,resultVal);
                GlobalParam.param[168].SetState(1);
                RefreshStateParam();
                UltrafEn_disp(anim);
            }
            else if(typeButton == 169) {
                SendReqSaveParam(3660,resultVal);
                GlobalParam.param[169].SetState(1);
                RefreshStateParam();
                UltrafWashEn_disp(anim);
            }
            else if(typeButton == 170) {
                SendReqSaveParam(3670,resultVal);
                GlobalParam.param[170].SetState(1);
                RefreshStateParam();
                UltrafWashCycle_disp(anim);
            }
            else if(typeButton == 171) {
                SendReqSaveParam(3691,resultVal);
                GlobalParam.param[171].SetState(1);
                RefreshStateParam();
                UltrafWashTime_disp(anim);
            }
            else if(typeButton == 172) {
                SendReqSaveParam(3700,resultVal);
                GlobalParam.param[172].SetState(1);
                RefreshStateParam();
                UltrafWashDur_disp(anim);
            }
        }

        /**
         * These rows don't use the string and command callbacks, so both do nothing.
         */
        @Override
        public void callingBackString(int typeButton, byte[] arr_val) {
        }

        @Override
        public void callingBackCommand(int typeButton, int command_val) {
        }

        @Override
        public void callingBackGoto(int typeButton) {
            // Only row 173 acts here: it sends command register 3701 with a zero value. The row
            // shows "R" once a frame reports the wash running.
            if(typeButton == 173) {
                SendReqSaveParamCmd(3701);
            }
        }
    }
}
