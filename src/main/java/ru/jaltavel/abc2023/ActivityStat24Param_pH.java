/*
 * An Android screen that shows a device's 24-entry pH statistics log. It binds to
 * BluetoothLeService, and each answer the service passes back through cbBLEServ is decoded by
 * ParsingAnswerServer. The clock is updated on every answer, but the list of BtnParamString rows
 * is built only once, walking the circular log backward with StatLogCalkPtr. onResume binds,
 * onPause marks the binding for renewal, and onStop cancels the 100 ms timer and finishes the
 * activity. The back button and onBackPressed unbind and open the activity named by the
 * "lastActivity" extra.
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

public class ActivityStat24Param_pH extends AppCompatActivity {

    public  final String TAG = "ActivityStat24Param_pH";
    /**
     * Evaluates to 121 bytes, a 25-byte header followed by 24 four-byte records;
     * ParsingAnswerServer reads exactly this layout.
     */
    private final static int LEN_WAIT_READ  = 25+24*4;// 25 + N*4, N = 24 measurement
    private final static int LEN_WAIT_WRITE = 1;

    /**
     * Set by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Static, so it is shared by every instance of this screen; it is cleared when the list is
     * rebuilt and again in onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<>();
    private static int log_amount_str;

    private boolean flDelayRefreshStatus;
    /**
     * Reset in onCreate; once the first answer for window 22 has filled the list, later answers
     * only update the clock.
     */
    private boolean   flHasGot;

    AnimationDrawable mAnimation;
    private String mDeviceName;
    private String mDeviceAddress;
    private String mLastAct;

    private LinearLayout LL_DozBoxSetting_List;
    private LinearLayout LL_DozBoxClearLog;

    private TextView mTextView;
    Animation anim;
    Animation anim_small;

    private int check_pos;


    private BluetoothLeService mBluetoothLeService;
    /**
     * The service reports back through these callbacks: parsed data, a request to close the
     * screen, icon state and connection.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte [] data){
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish(){
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state){IconConnectStateDisp(state); }

        @Override
        public void cb_IsConn(){fl_is_connected = true;}
    };
    /**
     * doUnbindService acts only while mIsBound is true, so unbinding twice is skipped. mIsBounding
     * becomes true in onServiceConnected and is cleared in onPause, which makes the next onResume
     * bind again.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE, so results of opening the connection are
            // delivered to this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_log);

        mLastAct    = getIntent().getStringExtra("lastActivity");

        // These GlobalParam values are set in onCreate, which runs before onResume binds the
        // service.
        GlobalParam.LEN_WAIT_READ_CURR   = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR  = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR     = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_24_PARAM_PH;

        log_amount_str = 0;
        flHasGot       = false;

        // Created on the main thread, so the timer's messages run TimerTick on the UI thread
        // rather than on the Timer thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // Starts at once and fires every 100 ms until onStop cancels it.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set; it supplies both the address and the
        // name shown in the header.
        mDeviceAddress  = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName     = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxClearLog = findViewById(R.id.LL_DozBoxClearLog);
        LL_DozBoxClearLog.setVisibility(LinearLayout.GONE);


        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback's methods are all empty, so the log rows are display-only.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    doUnbindService();
                    Intent intent;
                    // An unknown name falls back to ActivityDozBoxStatLog. If the extra was
                    // absent, mLastAct is null, the comparison throws, and the empty catch leaves
                    // the screen as it is.
                    if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")){
                        intent = new Intent(ActivityStat24Param_pH.this, ActivityDozBoxStatLog.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")){
                        intent = new Intent(ActivityStat24Param_pH.this, ActivityACCStatLog.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")){
                        intent = new Intent(ActivityStat24Param_pH.this, ActivitySP5StatLog.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")){
                        intent = new Intent(ActivityStat24Param_pH.this, ActivitySP3StatLog.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")){
                        intent = new Intent(ActivityStat24Param_pH.this, ActivitySP10StatLog.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")){
                        intent = new Intent(ActivityStat24Param_pH.this, ActivityJuniorProStatLog.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")){
                        intent = new Intent(ActivityStat24Param_pH.this, ActivityJuniorStatLog.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")){
                        intent = new Intent(ActivityStat24Param_pH.this, ActivityDominatorStatLog.class);
                    }else{
                        intent = new Intent(ActivityStat24Param_pH.this, ActivityDozBoxStatLog.class);
                    }
                    startActivity(intent);
                }
                catch(Exception e) {}
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this navigation replaces the default back action; the activity
        // ends when onStop calls finish.
        try{
            doUnbindService();
            Intent intent;
            if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")){
                intent = new Intent(ActivityStat24Param_pH.this, ActivityDozBoxStatLog.class);
            }else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")){
                intent = new Intent(ActivityStat24Param_pH.this, ActivityACCStatLog.class);
            }else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")){
                intent = new Intent(ActivityStat24Param_pH.this, ActivitySP5StatLog.class);
            }else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")){
                intent = new Intent(ActivityStat24Param_pH.this, ActivitySP3StatLog.class);
            }else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")){
                intent = new Intent(ActivityStat24Param_pH.this, ActivitySP10StatLog.class);
            }else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")){
                intent = new Intent(ActivityStat24Param_pH.this, ActivityJuniorProStatLog.class);
            }else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")){
                intent = new Intent(ActivityStat24Param_pH.this, ActivityJuniorStatLog.class);
            }else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")){
                intent = new Intent(ActivityStat24Param_pH.this, ActivityDominatorStatLog.class);
            }else{
                intent = new Intent(ActivityStat24Param_pH.this, ActivityDozBoxStatLog.class);
            }
            startActivity(intent);
        }
        catch(Exception e) {}
    }

    /**
     * 0 shows the animated connect drawable, 1 connecting and 2 connected; any other value leaves
     * the icon unchanged.
     */
    synchronized private void IconConnectStateDisp(int state){
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(state == 0){
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }else if(state == 1){
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if(state == 2){
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Only loads the two rotate animations; nothing is started here.
     */
    private void RefreshStateParam(){
        anim       = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    /**
     * Builds a 12-byte frame: device code, two zero bytes, the first five password bytes, then
     * address and value, each high byte first. For example, addr 0x0102 and value 300 end the
     * frame with 0x01, 0x02, 0x01, 0x2C. The password must be at least five bytes long.
     */
    private void SendReqSaveParam(int addr_elem, int value){
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];

        byte tx_data[] = {GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, pass0, pass1, pass2, pass3, pass4,
                (byte)(addr_elem >> 8 & 0xff), (byte)(addr_elem & 0xff),(byte)(value >> 8 & 0xff), (byte)(value & 0xff)};

        // The frame is queued only while connected.
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(tx_data, tx_data.length,
                        5, 40,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whether or not the frame was queued, so the next parsed answer skips the refresh
            // once.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){

    }

    void TimerTick(){

    }

    private void ParsingAnswerServer(byte rx_mess[]){

        int mess_len   = rx_mess.length;
        // Answers shorter than the 25-byte header are ignored.
        if(mess_len < 25){
            return;
        }
        byte iter_par1 = rx_mess[15];
        byte iter_par2 = rx_mess[16];
        byte iter_par3 = rx_mess[17];
        byte iter_par4 = rx_mess[18];
        byte iter_par5 = rx_mess[19];
        byte iter_par6 = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // Shows bytes 10, 9 and 8 in that order, joined by colons.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+
                MyConvert.ConvByteToStr(rx_mess[9])+":"+
                MyConvert.ConvByteToStr(rx_mess[8]));

        // Header bytes 22–24 each hold one unsigned byte, read by passing zero as the high byte:
        // window id, entry count and the current slot of the circular log.
        int win_id              = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
        log_amount_str          = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
        int log_ptr             = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);

        // Only window 22 carries this log; other answers update only the clock and the refresh
        // state.
        if(win_id == 22) {

            if(!flHasGot){

                flHasGot = true;

                LL_DozBoxSetting_List.removeAllViews();
                btnParStrLog.clear();

                for(int i = 0; i < log_amount_str; i++){
                    // Slots run from 1 to 24, and each record is 4 bytes after the header. With
                    // log_ptr 3, i = 0 gives slot 3 and index 33. i = 3 wraps to slot 24 and index
                    // 117, so it uses bytes 117–120, the last bytes of a 121-byte answer.
                    int index        = 25 + ((StatLogCalkPtr(log_ptr, i)-1)*4);
                    // Skips slots below 1, which can occur when the count exceeds 24 because
                    // StatLogCalkPtr wraps only once. Also skips records that run past the end of
                    // a short answer.
                    if(index < 25 || index + 3 >= mess_len){
                        continue;
                    }
                    // The first two record bytes give the value, the third the minute and the
                    // fourth the hour; the row reads "pH value - hours:min".
                    int value        = MyConvert.ConvByteToInt(rx_mess[index+0],  rx_mess[index+1]);
                    int min          = MyConvert.ConvByteToInt((byte) 0,  rx_mess[index+2]);
                    int hours        = MyConvert.ConvByteToInt((byte) 0,  rx_mess[index+3]);
                    String logText  = "pH " + GlobalParam.StrFormat(value,5) + " - " +
                            GlobalParam.StrFormat(hours,8) + ":" +
                            GlobalParam.StrFormat(min,8);

                    BtnParamString tmpBtnParam = new BtnParamString(ActivityStat24Param_pH.this, 0, logText, 0);
                    btnParStrLog.add(tmpBtnParam);
                    LL_DozBoxSetting_List.addView(tmpBtnParam);
                }
            }
        }

        // If a write set the delay flag, this answer leaves the parameter state alone and clears
        // the flag. Otherwise every parameter is marked as received.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        public void callingBack(int id, int command){

        }

        public void callingBackCommand(int id, int command){

        }

        public void callingBackGoto(int id){

        }

        public void callingBackString(int id, byte [] NewString){

        }
    }

    /**
     * Steps back offset places from log_ptr around a 24-slot ring numbered 1..24. For example,
     * log_ptr 5 and offset 7 give -2, plus 24, which is 22. Only one wrap is applied.
     */
    int StatLogCalkPtr(int log_ptr, int offset){
        int tmp_ptr = log_ptr - offset;

        if(tmp_ptr < 1)
            tmp_ptr = tmp_ptr+24;

        return tmp_ptr;
    }

    private void btnFinish() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when this resume has no live connection; a service that is already held just
        // resumes its resend queue.
        if(!mIsBounding){
            doBindService();
        }

        if(mBluetoothLeService != null){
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

        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is cancelled and the activity finished, so leaving the screen always ends it
        // rather than keeping it stopped.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Unbinding is guarded by mIsBound, so it does nothing if the back navigation already
        // unbound.
        doUnbindService();
        btnParStrLog.clear();
    }

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**
     * Closes BLE before releasing the binding, then clears mIsBound so a second call does nothing.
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
     * Assigned in onCreate before the timer is scheduled; UpdateTimeTask reads it from the Timer
     * thread.
     */
    private Handler handler_tim;
    private Timer timer;

    /**
     * Runs on the Timer thread and does no UI work itself; it only posts an empty message to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
