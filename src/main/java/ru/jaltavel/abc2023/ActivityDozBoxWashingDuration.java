/*
 * Screen that shows three washing parameters of the selected BLE device and lets the user change
 * them. onCreate records this screen's read length, write length and characteristic in
 * GlobalParam, builds four BtnParamString rows and keeps the list hidden. onResume binds
 * BluetoothLeService, and its callbacks feed each received frame to ParsingAnswerServer, which
 * stores values in GlobalParam.param[93..95] and redraws the rows. A 100 ms timer shows the list
 * once the service reports a connection. Edits come back through BtnParamStringCallback, which
 * queues a write frame and shows that row as waiting until a later frame is parsed.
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

public class ActivityDozBoxWashingDuration extends AppCompatActivity {
    public final String TAG = "ActivityDozBoxAssignPump";

    private LinearLayout LL_DozBoxSetting_List;
    private boolean flDelayRefreshStatus;
    private TextView mTextView;
    Animation anim, anim_small; // анимация
    AnimationDrawable mAnimation;
    private Handler handler_tim;
    private Timer  timer;
    /**
     * Minimum accepted frame length: ParsingAnswerServer reads up to index 34, so 35 bytes are
     * needed. It is also copied to GlobalParam.LEN_WAIT_READ_CURR.
     */
    private final static int LEN_WAIT_READ = 35;
    private final static int LEN_WAIT_WRITE = 1;

    private BtnParamString btnParStrBackwashDuration;
    private BtnParamString btnParStrRinseDuration;
    private BtnParamString btnParStrWashingPulse;
    private BtnParamString btnParStrGoSetCycleWashing;

    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // Written before onResume binds the service, so the shared globals describe this screen's
        // exchange while it is open.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_DURATION;

        // The no-argument Handler binds to the UI thread's looper, because onCreate runs there.
        // TimerTick can therefore touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(android.os.Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick is immediate, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName    = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // The numeric ids 93, 94 and 95 are the GlobalParam.param indices and the ids that
        // callingBack receives. Id 28 is a navigation row handled by callingBackGoto.
        btnParStrBackwashDuration  = new BtnParamString(this, 93, "Обратная промывка:", 2);
        btnParStrRinseDuration     = new BtnParamString(this, 94, "Уплотнение:", 2);
        btnParStrWashingPulse      = new BtnParamString(this, 95, "Имп. режим:", 19, GlobalParam.OnOffStr);
        btnParStrGoSetCycleWashing = new BtnParamString(this, 28, "ЦИКЛЫ ПРОМЫВКИ", 0);

        LL_DozBoxSetting_List   = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrBackwashDuration);
        LL_DozBoxSetting_List.addView(btnParStrRinseDuration);
        LL_DozBoxSetting_List.addView(btnParStrWashingPulse);
        LL_DozBoxSetting_List.addView(btnParStrGoSetCycleWashing);

        // Stays hidden until TimerTick sees a connected service, so the user cannot edit before a
        // link exists.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // The frame carries no limits for the pulse parameter, so its range is fixed here to span
        // the OnOffStr choices. Parameters 93 and 94 get their limits from each parsed frame
        // instead.
        GlobalParam.param[95].SetValMin(0);
        GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);

        final ActivityDozBoxWashingDuration.BtnParamStringCallback ParamStringCB = new ActivityDozBoxWashingDuration.BtnParamStringCallback();
        // One callback object receives edits from all four rows; the rows report which one fired
        // through the id argument.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // The rows are drawn once from the state this sets. Real values appear only after
        // ParsingAnswerServer accepts a frame.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = this.findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Unbinding first makes the service close BLE for this screen before the
                    // service screen opens. Any exception is swallowed, so a failure leaves the
                    // user on this screen.
                    doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxWashingDuration.this, ActivityDozBoxService.class);
                    startActivity(intent);
                }
                catch (Exception e){}
            }});
    }

    @Override
    public void onBackPressed() {
        try{
            doUnbindService();
            Intent intent = new Intent(ActivityDozBoxWashingDuration.this, ActivityDozBoxService.class);
            startActivity(intent);
        }
        catch (Exception e){}
    }

    /**
     * State 0 starts the animated drawable, 1 shows the connecting icon and 2 the connected icon.
     * Any other value leaves the icon unchanged. It is called from the service callback
     * cb_IconState.
     */
    synchronized private void IconConnectStateDisp(int state)
    {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1)
        {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2)
        {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Shared display rule for all three rows. State 2 shows the stored value as text, state 1
     * hides the text and spins the wait icon, and any other state shows "---". The text or the
     * icon is visible, never both.
     */
    private void BackwashDuration_disp(Animation anim)
    {
        if(GlobalParam.param[93].GetState() == 2)
        {
            btnParStrBackwashDuration.getTVParamVal().setText(GlobalParam.param[93].GetValStr());
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
        else
        if(GlobalParam.param[93].GetState() == 1)
        {
            // The loaded rotation plays once by default, so it is set to repeat until
            // clearAnimation runs in the other branches.
            anim.setRepeatCount(Animation.INFINITE);   // Повторять вечно
            btnParStrBackwashDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBackwashDuration.getTVParamVal().setText("---");
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RinseDuration_disp(Animation anim)
    {
        if(GlobalParam.param[94].GetState() == 2)
        {
            btnParStrRinseDuration.getTVParamVal().setText(GlobalParam.param[94].GetValStr());
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
        else
        if(GlobalParam.param[94].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);   // Повторять вечно
            btnParStrRinseDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrRinseDuration.getTVParamVal().setText("---");
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WashingPulse_disp(Animation anim)
    {
        if(GlobalParam.param[95].GetState() == 2)
        {
            int pulseVal = GlobalParam.param[95].GetVal();
            // The stored number indexes OnOffStr. For example, value 1 shows OnOffStr[1], while a
            // negative value or one past the array end shows "---" instead of throwing.
            btnParStrWashingPulse.getTVParamVal().setText((pulseVal >= 0 && pulseVal < GlobalParam.OnOffStr.length) ? GlobalParam.OnOffStr[pulseVal] : "---");
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
        }
        else
        if(GlobalParam.param[95].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);   // Повторять вечно
            btnParStrWashingPulse.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrWashingPulse.getTVParamVal().setText("---");
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads the rotation animations on each call before redrawing the three parameter rows. The
     * navigation row has no value and is not redrawn.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BackwashDuration_disp(anim);
        RinseDuration_disp(anim);
        WashingPulse_disp(anim);
    }

    /**
     * Builds a 12-byte write frame: device code, two zero bytes, the first five password bytes,
     * the element address high byte then low byte, and the value high byte then low byte. For
     * example, address 3500 = 0x0DAC gives 0x0D, 0xAC, and value 300 gives 0x01, 0x2C. The
     * password must be at least five bytes, or indexing throws. Only the low 16 bits of d are
     * sent.
     */
    private void SendReqSaveParam(int addr_elem, int d)
    {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0, 0,
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte)((addr_elem>>8)&0xFF), (byte)(addr_elem&0xFF),
                (byte) ((d >> 8) & 0xFF), (byte) (d & 0xFF)};
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued only while the link is connected; otherwise the edit is dropped, although
                // the row still shows as waiting.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. It makes ParsingAnswerServer skip one redraw, so a
            // frame read before the write took effect does not overwrite the waiting row.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }

    /**
     * Runs on the UI thread through handler_tim. It only ever shows the list; losing the
     * connection does not hide it again.
     */
    void TimerTick()
    {
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //================== Обработка полученных данных ========================================
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Frames shorter than LEN_WAIT_READ are ignored, so no index below reads past the array.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len)+ " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (mess_len < LEN_WAIT_READ) {
            return;
        }

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Each of parameters 93 and 94 takes value, minimum and maximum from three consecutive
        // byte pairs: 22–27 and 28–33.
        GlobalParam.param[93].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[93].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[93].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[94].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[94].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[94].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        // The pulse parameter is a single byte at index 34, with zero as the high byte.
        GlobalParam.param[95].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[34]));

        // When a write set the delay flag, this frame only clears it and nothing is redrawn. The
        // next frame then sets every state to received and redraws, which ends the waiting icon.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    // *********************************************************************************************
    // Событие таймера
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }//class UpdateTimeTask extends TimerTask

    /**
     * Each row keeps its own timer, and this stops all four. It is called from onStop.
     */
    private void btnFinish()
    {
        btnParStrBackwashDuration.TimerCancel();
        btnParStrRinseDuration.TimerCancel();
        btnParStrWashingPulse.TimerCancel();
        btnParStrGoSetCycleWashing.TimerCancel();
    }

    /**
     * mIsBound guards doUnbindService so that back navigation followed by onDestroy unbinds only
     * once. mIsBounding becomes true in onServiceConnected and is cleared in onPause and on
     * disconnect.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every return to the foreground binds again.
        if(mIsBounding == false) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            // Pairs with ResendPause in onPause.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen does not outlive being hidden: timers stop and the activity finishes. A
        // cancelled Timer cannot be scheduled again, which fits a screen that always finishes
        // here.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A no-op when a navigation path has already unbound.
        doUnbindService();
    }

    // Привязка(и запуск) службы если она еще не запущена
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later,
        // in onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    // Отвязка от службы
    void doUnbindService() {
        // BLE is closed before the binding is released, and mIsBound is cleared so repeated calls
        // skip this block.
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //
    // Коллбэк от службы с BLE
    //
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Registered with the service in onServiceConnected. ParsingAnswerServer and
        // IconConnectStateDisp run from here.
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Service-requested end: unbind, then close the screen.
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

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the service's LocalBinder, so the service object is used directly. The
            // callback is registered before OpenBLE so that events from opening reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Stops onResume from binding again while this connection is live.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service is lost unexpectedly. The null reference
            // makes every service call in this class skip until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };//private final ServiceConnection mServiceConnection = new ServiceConnection() {

    //******************************************************************************************
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Maps each row id to a device element address: 93 to 3500, 94 to 3510, 95 to 3520. For
         * example, setting the backwash duration to 12 queues address bytes 0x0D, 0xAC and value
         * bytes 0x00, 0x0C. State 1 then shows the spinner until a later frame is parsed.
         */
        @Override
        public void callingBack(int id, int val) {
            if (id == 93) {
                SendReqSaveParam(3500, val);
                GlobalParam.param[93].SetState(1);
                RefreshStateParam();
                BackwashDuration_disp(anim);
            } else
            if (id == 94) {
                SendReqSaveParam(3510, val);
                GlobalParam.param[94].SetState(1);
                RefreshStateParam();
                RinseDuration_disp(anim);
            } else
            if (id == 95) {
                SendReqSaveParam(3520, val);
                GlobalParam.param[95].SetState(1);
                RefreshStateParam();
                WashingPulse_disp(anim);
            }
        }

        @Override
        public void callingBackGoto(int id) {
            // Opens the wash-cycle screen. The extra names this screen as the one to return to.
            if (id == 28) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxWashingDuration.this, ActivityWashCycle.class);
                intent.putExtra("lastActivity", "ActivityDozBoxWashingDuration");
                startActivity(intent);
            }
        }

        /**
         * Command and string events from the rows are ignored on this screen.
         */
        @Override
        public void callingBackCommand(int id, int cmd) {
        }

        @Override
        public void callingBackString(int id, byte[] str) {
        }
    }
}
