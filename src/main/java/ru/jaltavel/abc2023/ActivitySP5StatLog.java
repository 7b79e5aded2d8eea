/*
 * Shows a statistics menu for the selected Bluetooth LE device: five BtnParamString rows, each
 * opening its own statistics screen after unbinding from BluetoothLeService. onCreate writes this
 * screen's answer lengths and characteristic into shared GlobalParam fields. It builds the rows
 * hidden and starts a 100 ms Timer whose ticks go through a Handler, so TimerTick runs on the main
 * thread and shows the rows once the service is connected. onResume binds the service, and the
 * ServiceConnection registers cbBLEServ and opens BLE. Answers then arrive in ParsingAnswerServer,
 * which displays bytes 10, 9 and 8 as a time. onStop cancels the timers and finishes, and
 * onDestroy unbinds.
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

public class ActivitySP5StatLog extends AppCompatActivity{
    /**
     * Set and started in IconConnectStateDisp when state 0 selects the animated background.
     */
    AnimationDrawable mAnimation;
    /**
     * Both are reloaded from the rotate resources each time RefreshStateParam runs.
     */
    Animation anim, anim_small;
    private TextView mTextView;
    private String mDeviceAddress;
    private String mDeviceName;
    private Timer timer;
    private Handler handler_tim;

    private BtnParamString btnParStrStatDosing_pH;
    private BtnParamString btnParStrStatParam_pH;
    private BtnParamString btnParStrStatParam_T;
    private BtnParamString btnParStrStat24Param_pH;
    private BtnParamString btnParStrStat24Param_T;

    /**
     * Copied into GlobalParam in onCreate, so the shared service uses this screen's lengths; the
     * write length reaches the queue through GlobalParam.LEN_WAIT_WRITE_CURR in SendReqSaveParam.
     */
    private final static int LEN_WAIT_READ = 22;
    private final static int LEN_WAIT_WRITE = 1;


    private LinearLayout LL_SP5Setting_List;
    private int check_pos;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    public final String TAG = "ActivitySP5Setting";
    private boolean flDelayRefreshStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_setting);
        // Set before binding, so the service starts with this screen's lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;

        // A no-argument Handler attaches to the looper of the thread that creates it, here the
        // main thread; TimerTick changes view visibility, so the Timer thread must go through it.
        handler_tim = new Handler(){
            public void handleMessage(Message msg){
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires at once and later ticks every 100 ms, until onStop cancels the
        // timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        // GlobalParam.BLE_Sel_Device must already be set when this activity starts; otherwise this
        // line throws.
        mDeviceAddress = (GlobalParam.BLE_Sel_Device).getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the id later passed to callingBackGoto; 16, 18, 21, 22 and 25
        // must match the branches there, or a tap does nothing.
        btnParStrStatDosing_pH = new BtnParamString(this, 16, "pH ДОЗ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_pH  = new BtnParamString(this, 18, "pH ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_T   = new BtnParamString(this, 21, "tC ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStat24Param_pH  = new BtnParamString(this, 22, "pH ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_T   = new BtnParamString(this, 25, "tC ЗНАЧ.ЗА ПОСЛ.24Ч", 0);

        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrStatDosing_pH);
        LL_SP5Setting_List.addView(btnParStrStatParam_pH);
        LL_SP5Setting_List.addView(btnParStrStatParam_T);
        LL_SP5Setting_List.addView(btnParStrStat24Param_pH);
        LL_SP5Setting_List.addView(btnParStrStat24Param_T);
        // Stays hidden until TimerTick finds a connected service, so rows cannot be tapped before
        // the link is up.
        LL_SP5Setting_List.setVisibility(View.GONE);

        // Entry 21's range becomes 0 through the length of LoadPool, e.g. 0 to 4 when LoadPool
        // holds four items.
        GlobalParam.param[21].SetValMin(0);
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        // Row actions reach BtnParamStringCallback, where only goto actions do anything.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();
        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If unbinding throws, startActivity is skipped and the exception is dropped, so
                // the user stays on this screen.
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivitySP5StatLog.this, ActivitySP5Setting.class);
                    startActivity(intent);
                } catch (Exception ignored) { }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity here; it opens the settings
        // screen, and onStop then finishes this one.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP5StatLog.this, ActivitySP5Setting.class);
            startActivity(intent);
        } catch (Exception ignored) { }
    }
    /**
     * State 0 starts the connect animation, 1 shows connecting and 2 shows connected; any other
     * value leaves the image as it is.
     */
    private synchronized void IconConnectStateDisp(final int state){
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);
        if (state == 0) {  //CONNECT
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1) IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
            else if (state == 2) IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }

    private BluetoothLeService mBluetoothLeService;
    private void RefreshStateParam(){
        //noinspection SpellCheckingInspection
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        //noinspection SpellCheckingInspection
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }
    /**
     * Builds a 12-byte frame: device code, two zero bytes, the first five password bytes, then
     * address and value as big-endian 16-bit numbers. For address 0x0115 and value 300, bytes 8 to
     * 11 are 0x01, 0x15, 0x01, 0x2C. The password needs at least five bytes, and bits above 16 are
     * dropped.
     */
    private void SendReqSaveParam(int addr_elem, int value){
        byte [] dat = new byte[12];
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        dat[0] = GlobalParam.BLE_CODE_DEV_CURR;
        dat[1] = 0; dat[2] = 0;
        dat[3] = str_passw[0];
        dat[4] = str_passw[1];
        dat[5] = str_passw[2];
        dat[6] = str_passw[3];
        dat[7] = str_passw[4];

        dat[8] = (byte)((addr_elem >> 8) & 0xFF);
        dat[9] = (byte)((addr_elem) & 0xFF);
        dat[10] = (byte)((value   >> 8) & 0xFF);
        dat[11] = (byte)((value) & 0xFF);
        // The frame is queued only while connected, but the delay flag is set whenever the service
        // exists, so the next answer skips the status refresh.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(dat, dat.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }


    /**
     * Only ever shows the list; losing the connection does not hide it again.
     */
    void TimerTick() {
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected())LL_SP5Setting_List.setVisibility(View.VISIBLE);
    }
    /**
     * rx_mess needs at least 21 bytes, because index 20 is read; a shorter answer throws.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte byte15 = rx_mess[15];
        byte byte16 = rx_mess[16];
        byte byte17 = rx_mess[17];
        byte byte18 = rx_mess[18];
        byte byte19 = rx_mess[19];
        byte byte20 = rx_mess[20];
        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
        // Shows bytes 10, 9 and 8, in that order, joined by colons.
        TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+ MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        // After a write the flag is set, so this answer only clears it; the next answer marks all
        // parameters confirmed. The service field is not null-checked, because these answers come
        // from that service.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }
    /**
     * Called from onStop, so no row timer keeps running after the screen ends.
     */
    private void btnFinish(){
        btnParStrStatDosing_pH.TimerCancel();
        btnParStrStatParam_pH.TimerCancel();
        btnParStrStatParam_T.TimerCancel();
        btnParStrStat24Param_pH.TimerCancel();
        btnParStrStat24Param_T.TimerCancel();
    }
    /**
     * The service reports answers, finish requests, icon state and connection through these
     * callbacks.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte [] ansver) { ParsingAnswerServer(ansver); }
        @Override
        public void cb_Finish() {
            // Unbinds before finishing, so the service link is released even if the activity is
            // not destroyed at once.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(final int state) {
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so each resume binds again.
        if(!mIsBounding)doBindService();
        // On the first resume the service is still null, because binding is asynchronous, so only
        // later resumes restart the resend queue.
        if(mBluetoothLeService != null )mBluetoothLeService.ResendResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared because the connection is reported again through cb_IsConn after the next bind.
        fl_is_connected = false;
        mIsBounding = false;

        if(mBluetoothLeService != null )mBluetoothLeService.ResendPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled; finish() right after ends the activity, so
        // onCreate builds a new timer next time.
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
     * mIsBound makes repeated doUnbindService calls, from back, goto, cb_Finish and onDestroy,
     * unbind only once per bind; mIsBounding is true while a service connection is live.
     */
    boolean mIsBound = true, mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The callback is registered before OpenBLE, so callbacks made while opening already
            // reach cbBLEServ.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    /**
     * bindService returns at once; the service reference arrives later in onServiceConnected.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        if (mIsBound) {
            // CloseBLE runs first, while the service reference is still held.
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    /**
     * Runs on the Timer thread and only posts an empty message, leaving all view work to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
    /**
     * Only callingBackGoto acts: each known id unbinds first, then opens its screen with this
     * class name in the lastActivity extra.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public  void callingBack(int id, int val){}
        @Override
        public  void callingBackString(int id, byte[] str){}
        @Override
        public  void callingBackCommand(int id, int cmd){}
        @Override
        public  void callingBackGoto(int id){
            Intent intent;
            if(id == 16) {
                doUnbindService();
                intent = new Intent(ActivitySP5StatLog.this, ActivityStatDosing_pH.class);
                intent.putExtra("lastActivity","ActivitySP5StatLog");
                startActivity(intent);
            }
            else if(id == 18) {
                doUnbindService();
                intent = new Intent(ActivitySP5StatLog.this, ActivityStatParam_pH.class);
                intent.putExtra("lastActivity","ActivitySP5StatLog");
                startActivity(intent);
            }
            else if(id == 21) {
                doUnbindService();
                intent = new Intent(ActivitySP5StatLog.this, ActivityStatParam_T.class);
                intent.putExtra("lastActivity","ActivitySP5StatLog");
                startActivity(intent);
            }
            else if(id == 22) {
                doUnbindService();
                intent = new Intent(ActivitySP5StatLog.this, ActivityStat24Param_pH.class);
                intent.putExtra("lastActivity","ActivitySP5StatLog");
                startActivity(intent);
            }
            else if(id == 25) {
                doUnbindService();
                intent = new Intent(ActivitySP5StatLog.this, ActivityStat24Param_T.class);
                intent.putExtra("lastActivity","ActivitySP5StatLog");
                startActivity(intent);
            }
        }
    }
}
