/*
 * Shows and edits five washing-duration settings of the selected device over BLE. onCreate points
 * the shared GlobalParam frame lengths and characteristic at this screen, builds one row per
 * GlobalParam.param slot 93–97, hides the list and starts a 100 ms timer. onResume binds
 * BluetoothLeService, and the service feeds received frames through cbBLEServ into
 * ParsingAnswerServer, which fills the slots and redraws. Editing a row reaches
 * BtnParamStringCallback.callingBack, which sends a 12-byte write frame, marks the slot pending
 * and redraws. The list becomes visible once a timer tick finds the service connected, and onStop
 * cancels the timer and finishes the activity.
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

public class ActivitySPBLWashingDuration extends AppCompatActivity{

    public final String TAG = "ActivitySPBLAssignPump";

    private LinearLayout LL_SPBLSetting_List;
    /**
     * Set true by the service's cb_IsConn callback and reset to false in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; 41 equals the highest frame index
     * ParsingAnswerServer reads (rx_mess[40]) plus one.
     */
    private static final int LEN_WAIT_READ = 41;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR and passed as the wait length when a write frame
     * is queued.
     */
    private static final int LEN_WAIT_WRITE = 1;

    private BtnParamString btnParStrBackwashDuration;
    private BtnParamString btnParStrRinseDuration;
    private BtnParamString btnParStrWashingPulse;
    private BtnParamString btnParStrWashPumpEn1;
    private BtnParamString btnParStrWashPumpEn2;

    /**
     * Created in onCreate on the main thread, so the no-argument Handler posts to the main looper
     * and TimerTick can touch views.
     */
    private Handler handler_tim;

    /**
     * Cancelled in onStop; a cancelled Timer cannot be scheduled again, and onStop also finishes
     * the activity, so it is never reused.
     */
    private Timer timer;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private TextView mTextView;
    Animation anim, anim_small;
    AnimationDrawable mAnimation;

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; ParsingAnswerServer
     * skips the null check because it runs only from cb_SendToParse, registered on the service
     * after this field is set.
     */
    private BluetoothLeService mBluetoothLeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // These globals are written before onResume binds the service, so anything reading them
        // afterwards sees this screen's frame lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_DURATION;

        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick fires at once (delay 0), then every 100 ms; UpdateTimeTask runs on the
        // Timer's own thread and so only posts a message.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already hold the chosen device when this screen starts;
        // its address is also stored in GlobalParam.currDeviceAddress below.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);

        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // The number after this is the GlobalParam.param slot the row shows; callingBack branches
        // on the same numbers 93–97 as n.
        btnParStrBackwashDuration = new BtnParamString(this, 93, "Обратная промывка:",2);
        btnParStrRinseDuration = new BtnParamString(this, 94, "Уплотнение:",2);

        // Toggle rows receive OnOffStr as their labels, and their disp methods show
        // OnOffStr[value].
        btnParStrWashingPulse = new BtnParamString(this, 95, "Имп. режим:",19, GlobalParam.OnOffStr);
        btnParStrWashPumpEn1 = new BtnParamString(this, 96, "Насос1:",19, GlobalParam.OnOffStr);
        btnParStrWashPumpEn2 = new BtnParamString(this, 97, "Насос2:",19, GlobalParam.OnOffStr);

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);

        LL_SPBLSetting_List.addView(btnParStrBackwashDuration);
        LL_SPBLSetting_List.addView(btnParStrRinseDuration);

        LL_SPBLSetting_List.addView(btnParStrWashingPulse);
        LL_SPBLSetting_List.addView(btnParStrWashPumpEn1);
        LL_SPBLSetting_List.addView(btnParStrWashPumpEn2);

        // Kept hidden until TimerTick finds the service connected.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // Only slot 95 gets its range here, 0 to OnOffStr.length; ParsingAnswerServer sets value,
        // min and max for slots 93 and 94, but only the value for 95–97.
        GlobalParam.param[95].SetValMin(0);
        GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);

        BtnParamString.BtnParamStringCBInit(new ActivitySPBLWashingDuration.BtnParamStringCallback());

        GlobalParam.SetParamStateAllRCV();
        // First draw, made from the states set just above before any frame arrives.
        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unbinding closes the BLE link before navigating; an exception, including one
                // thrown by unbindService, ends the handler silently and skips navigation.
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivitySPBLWashingDuration.this, ActivitySPBLService.class);
                    startActivity(intent);
                }
                catch(Exception e) {}
            }
        });

    }

    /**
     * Does not call super, so the default back handling never runs; it unbinds and opens
     * ActivitySPBLService instead, and onStop then finishes this screen.
     */
    @Override
    public void onBackPressed() {

        try {
            doUnbindService();

            Intent intent = new Intent(this, ActivitySPBLService.class);
            startActivity(intent);

        }catch(Exception e) {}
    }

    // Процедура отрисовки иконки
    private synchronized void IconConnectStateDisp(int m){

        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);

        // m selects the icon: 0 starts the animated connect drawable, 1 shows connecting, 2 shows
        // connected, and any other value leaves the icon as it is.
        if(m == 0){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // getBackground returns the AnimationDrawable just set, so start must come after
            // setBackgroundResource.
            mAnimation = (AnimationDrawable)IV_SPBLSetting_StateConnect.getBackground();

            mAnimation.start();
        }
        else if(m == 1){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(m == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }

    /**
     * Each *_disp method uses the same three-way rule on its slot's state: 2 shows the value text
     * and stops the spinner, 1 hides the text and spins the wait icon, and any other state shows
     * "---".
     */
    private void BackwashDuration_disp(Animation anim){

        if (GlobalParam.param[93].GetState() == 2){
            btnParStrBackwashDuration.getTVParamVal().setText(GlobalParam.param[93].GetValStr());
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }else if (GlobalParam.param[93].GetState() == 1){
            // Repeats without end, so the spinner keeps turning until a later redraw reaches state
            // 2 or another state and calls clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBackwashDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrBackwashDuration.getTVParamVal().setText("---");
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RinseDuration_disp(Animation anim){

        if (GlobalParam.param[94].GetState() == 2){
            btnParStrRinseDuration.getTVParamVal().setText(GlobalParam.param[94].GetValStr());
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }else if (GlobalParam.param[94].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrRinseDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrRinseDuration.getTVParamVal().setText("---");
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WashingPulse_disp(Animation anim){

        if (GlobalParam.param[95].GetState() == 2){
            // The received value indexes OnOffStr directly, so it must lie within 0 to
            // OnOffStr.length − 1 for the text lookup to work.
            btnParStrWashingPulse.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[95].GetVal()]);
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
        }else if (GlobalParam.param[95].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashingPulse.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashingPulse.getTVParamVal().setText("---");
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WashPumpEn1_disp(Animation anim){

        if (GlobalParam.param[96].GetState() == 2){
            btnParStrWashPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[96].GetVal()]);
            btnParStrWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashPumpEn1.getIVParamVal_wait().clearAnimation();
        }else if (GlobalParam.param[96].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashPumpEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashPumpEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashPumpEn1.getTVParamVal().setText("---");
            btnParStrWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashPumpEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WashPumpEn2_disp(Animation anim){

        if (GlobalParam.param[97].GetState() == 2){
            btnParStrWashPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[97].GetVal()]);
            btnParStrWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashPumpEn2.getIVParamVal_wait().clearAnimation();
        }else if (GlobalParam.param[97].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashPumpEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashPumpEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashPumpEn2.getTVParamVal().setText("---");
            btnParStrWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashPumpEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam(){

        // Animations are reloaded on every refresh; callingBack then passes this fresh anim to the
        // row it redraws a second time.
        anim  = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small  = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BackwashDuration_disp(anim);
        RinseDuration_disp(anim);
        WashingPulse_disp(anim);
        WashPumpEn1_disp(anim);
        WashPumpEn2_disp(anim);
    }

    private boolean flDelayRefreshStatus = false;

    private void SendReqSaveParam(int addr_elem, int d){

        // Only the first five password bytes go into the frame, so ble_password must encode to at
        // least five bytes.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        // Layout: byte 0 device code, bytes 1–2 zero, bytes 3–7 password, 8–9 address high then
        // low, 10–11 value high then low. Only the low 16 bits of each int are kept; address 3500
        // (0x0DAC) becomes 0x0D, 0xAC.
        byte[] data = new byte[] {
                GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte)((addr_elem >> 8) & 0xff), (byte)(addr_elem & 0xff),
                (byte)((d >> 8) & 0xff), (byte)(d & 0xff) };

        if (mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued only while the link reports STATE_CONNECTED; otherwise the edit is not
                // sent.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued; the next parsed frame only clears this flag, so
            // the pending spinner set by callingBack is not replaced by the first frame received
            // after the write.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Runs on the main thread through handler_tim every 100 ms; it only ever shows the list and
     * never hides it again.
     */
    void TimerTick(){

        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()){
            LL_SPBLSetting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The frame must be at least 41 bytes long, since bytes up to index 40 are read.
     */
    private void ParsingAnswerServer(byte[] rx_mess){

        int mess_length = rx_mess.length;

        byte cmd0 = rx_mess[15];
        byte cmd1 = rx_mess[16];
        byte cmd2 = rx_mess[17];
        byte cmd3 = rx_mess[18];
        byte cmd4 = rx_mess[19];
        byte cmd5 = rx_mess[20];
        byte cmd6 = rx_mess[21];
        byte cmd7 = rx_mess[22];
        byte cmd8 = rx_mess[23];
        byte cmd9 = rx_mess[24];

        // The time field joins bytes 10, 9 and 8, in that order, with colons.
        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                                    MyConvert.ConvByteToStr(rx_mess[9])  + ":" +
                                    MyConvert.ConvByteToStr(rx_mess[8]));

        // Slots 93 and 94 each take three byte pairs for value, min and max: 26–31 for 93 and
        // 32–37 for 94, each pair passed to ConvByteToInt.
        GlobalParam.param[93].SetVal( MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]) );
        GlobalParam.param[93].SetValMin( MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]) );
        GlobalParam.param[93].SetValMax( MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]) );

        GlobalParam.param[94].SetVal( MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]) );
        GlobalParam.param[94].SetValMin( MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]) );
        GlobalParam.param[94].SetValMax( MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]) );

        // The three toggles are single bytes 38, 39 and 40, passed with a zero first byte.
        GlobalParam.param[95].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[38]) );
        GlobalParam.param[96].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[39]) );
        GlobalParam.param[97].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[40]) );

        // When a save has set the service's delay flag, this frame leaves states and display as
        // they are and clears the flag; the following frame marks all slots with
        // SetParamStateAllYes and redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Called from onStop to cancel each row's own timer before the screen finishes.
     */
    private void btnFinish(){

        btnParStrBackwashDuration.TimerCancel();
        btnParStrRinseDuration.TimerCancel();
        btnParStrWashingPulse.TimerCancel();
        btnParStrWashPumpEn1.TimerCancel();
        btnParStrWashPumpEn2.TimerCancel();
    }

    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread, which must not touch views, so it hands the tick to the
         * main-thread handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so every resume after a pause calls doBindService again.
        if (mIsBounding == false)
            doBindService();

        // Binding is asynchronous, so on the first resume the service is still null and
        // ResendResume happens only on later resumes.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Both flags are cleared so the next onResume rebinds.
        fl_is_connected = false;

        mIsBounding = false;
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stopping always ends this screen: the timer and row timers are cancelled and finish is
        // called, so returning builds a fresh activity.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // doUnbindService does nothing when mIsBound is already false, for example after the back
        // button already unbound.
        doUnbindService();
    }

    /**
     * mIsBound starts true and goes false after unbindService; mIsBounding is true from
     * onServiceConnected until onPause or onServiceDisconnected.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService() {

        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected is called later, not
        // during this call.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();

            // CloseBLE runs first, while the service reference is still usable, then the
            // connection is released.
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The LocalBinder cast requires the service to run in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // The callback is registered before OpenBLE so icon updates and frames from the
            // opening connection already reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            //Автоматически коннектимся к устройству
            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();

            //Попадаю сюда после вызова  bindService
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the null checks in TimerTick and SendReqSaveParam skip
            // the service, and clearing mIsBounding makes the next onResume rebind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Routes service events to this screen: frames to the parser, a finish request to unbind and
     * close, connection icon states, and the connected flag.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Unbinds before finish so the BLE link is closed even though onStop will finish the
            // activity again.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void  cb_IsConn() {
            fl_is_connected = true;
        }
    };

    //****  CallBack интерфейс от BtnParamString  *********************************************************************************************************************************

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{

        /**
         * Goto and command callbacks from rows do nothing on this screen; only value changes
         * through callingBack are handled.
         */
        @Override
        public void callingBackGoto(int n) {

        }

        @Override
        public void callingBackCommand(int n, int cmd) {

        }

        /**
         * n picks the slot and device address: 93→3500, 94→3510, 95→3520, 96→3521, 97→3522; any
         * other n is ignored. Setting backwash to 120 sends address bytes 0x0D, 0xAC and value
         * bytes 0x00, 0x78.
         */
        @Override
        public void callingBack(int n, int val) {

            if (n == 93) {
                SendReqSaveParam(3500, val);
                // State 1 is the pending state, so the redraw below shows the row's spinner until
                // a later frame marks the slot otherwise.
                GlobalParam.param[93].SetState(1);
                // Redraws every row, reloading anim, and the following call draws the edited row
                // again with that new anim.
                RefreshStateParam();
                BackwashDuration_disp(anim);
            }else if (n == 94) {
                    SendReqSaveParam(3510, val);
                    GlobalParam.param[94].SetState(1);
                    RefreshStateParam();
                    RinseDuration_disp(anim);
                }else if (n == 95) {
                        SendReqSaveParam(3520, val);
                        GlobalParam.param[95].SetState(1);
                        RefreshStateParam();
                        WashingPulse_disp(anim);
                    }else if (n == 96) {
                            SendReqSaveParam(3521, val);
                            GlobalParam.param[96].SetState(1);
                            RefreshStateParam();
                            WashPumpEn1_disp(anim);
                        }else if (n == 97) {
                                SendReqSaveParam(3522, val);
                                GlobalParam.param[97].SetState(1);
                                RefreshStateParam();
                                WashPumpEn2_disp(anim);
                            }

        }

        @Override
        public void callingBackString(int n, byte[] s) {

        }
    }

}
