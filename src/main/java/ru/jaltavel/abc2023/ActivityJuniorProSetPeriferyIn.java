/*
 * Shows and edits the three input-assignment parameters, slots 127 to 129 of GlobalParam.param, of
 * the BLE device picked earlier. onResume binds BluetoothLeService, and the connection callback
 * registers cbBLEServ and opens BLE. Each answer from the service reaches ParsingAnswerServer,
 * which stores the three values and redraws them through the AssignInN_disp methods. A choice on a
 * BtnParamString row goes through BtnParamStringCallback to SendReqSaveParam and puts that row
 * into its waiting state. A 100 ms timer reveals the list once the service reports a connection,
 * and the service's delay-refresh flag links a write to the next answer.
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

public class ActivityJuniorProSetPeriferyIn extends AppCompatActivity {

    public final String TAG = "ActivityJuniorProSetPeriferyIn";

    private TextView mTextView;
    private String mDeviceAddress;
    private String mDeviceName;
    private boolean fl_is_connected = false;
    private int check_pos;

    private BtnParamString btnParStrAggignIn1;

    private BtnParamString btnParStrAggignIn2;

    private BtnParamString btnParStrAggignIn3;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private LinearLayout LL_JuniorProSetting_List;

    private Timer timer;
    private Handler handler_tim;

    /**
     * Only declared here: the flag that is actually used lives in BluetoothLeService, through
     * setFlDelayRefreshStatus and isFlDelayRefreshStatus.
     */
    private boolean flDelayRefreshStatus; // 0-все нормально, 1-не сбрасывать состояние

   /**
    * These two lengths are copied into GlobalParam in onCreate. The write length is passed on with
    * each write request. ParsingAnswerServer reads indexes up to 24 of an answer.
    */
   private static final int LEN_WAIT_READ = 26;
   private static final int LEN_WAIT_WRITE = 1;

    AnimationDrawable mAnimation;
    Animation anim, anim_small;

    /**
     * Display labels, indexed by a parameter value. Values of 100 and above are shown as the label
     * at value minus 100, followed by "(INV)".
     */
    static public final String[] AssignInStr = {
        "НЕ ИСП.",
        "УР.В КАН.Н1",
        "УР.В КАН.Н2",
        "УР.В КАН.Н3",
        "ВНЕШН. БЛ."
    };

    /**
     * Hooks the service calls back into this screen: parsed answers, the finish request, the
     * connection icon state and the connected mark.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }
        @Override
        public void cb_Finish() {
            // The service is released before the activity closes itself.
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

    /**
     * mIsBound guards doUnbindService. mIsBounding becomes true only once onServiceConnected has
     * run and is reset in onPause, so each resume after a pause binds again.
     */
    boolean mIsBound = true, mIsBounding = false;
    private BluetoothLeService mBluetoothLeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_setting);

        // Puts this screen's expected read and write lengths and its characteristic UUID into
        // GlobalParam before any binding takes place in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;

        // The handler is created on the UI thread in onCreate, so messages posted from the Timer
        // thread run TimerTick on that thread, where view changes are allowed.
        handler_tim = new Handler() {
            @Override public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Fires immediately and then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());;
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row is tied to its GlobalParam slot number, which comes back as num_param in
        // BtnParamStringCallback.callingBack.
        btnParStrAggignIn1 = new BtnParamString(ActivityJuniorProSetPeriferyIn.this, 127, "Вход 1:", 35, ActivityJuniorProSetPeriferyIn.AssignInStr);
        btnParStrAggignIn2 = new BtnParamString(ActivityJuniorProSetPeriferyIn.this, 128, "Вход 2:", 35, ActivityJuniorProSetPeriferyIn.AssignInStr);
        btnParStrAggignIn3 = new BtnParamString(ActivityJuniorProSetPeriferyIn.this, 129, "Вход 3:", 35, ActivityJuniorProSetPeriferyIn.AssignInStr);

        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProSetting_List.addView(btnParStrAggignIn1);
        LL_JuniorProSetting_List.addView(btnParStrAggignIn2);
        LL_JuniorProSetting_List.addView(btnParStrAggignIn3);
        // The list stays hidden until TimerTick sees a connected service.
        LL_JuniorProSetting_List.setVisibility(View.GONE);

        GlobalParam.param[127].SetValMin(0);
        // The upper bound is the label count, which is 5.
        GlobalParam.param[127].SetValMax(ActivityJuniorProSetPeriferyIn.AssignInStr.length);
        GlobalParam.param[128].SetValMin(0);
        GlobalParam.param[128].SetValMax(ActivityJuniorProSetPeriferyIn.AssignInStr.length);
        GlobalParam.param[129].SetValMin(0);
        GlobalParam.param[129].SetValMax(ActivityJuniorProSetPeriferyIn.AssignInStr.length);

        // Registers the callback that receives row selections. It must be in place before the user
        // can pick a value.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        // Resets every parameter's state and then draws the rows from that state, so the rows show
        // no stale value before the first answer arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from unbinding or starting the parent screen is swallowed, so the
                // click does nothing visible on failure.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProSetPeriferyIn.this, ActivityJuniorProSetPerifery.class);
                    startActivity(intent);
                } catch (Exception e) {}
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: the service is unbound and the parent peripheral
        // screen is started explicitly.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorProSetPeriferyIn.this, ActivityJuniorProSetPerifery.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * State 0 starts the connect animation, 1 shows the connecting image and 2 the connected
     * image. Any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);

        if (state == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background must be set first, because the AnimationDrawable is read back from
            // it.
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws row 1 from parameter 127's state. With 2 it shows the value text, with 1 it shows a
     * spinning wait icon, and with anything else it shows "---". Example: value 102 gives
     * AssignInStr[2] + "(INV)", while value 3 gives AssignInStr[3].
     */
    private void AssignIn1_disp(Animation anim) {
        if (GlobalParam.param[127].GetState() == 2) { // Если уже пришел ответ от МИ
            if (GlobalParam.param[127].GetVal() >= 100)
                btnParStrAggignIn1.getTVParamVal().setText(ActivityJuniorProSetPeriferyIn.AssignInStr[GlobalParam.param[127].GetVal() - 100] + "(INV)");
            else
                btnParStrAggignIn1.getTVParamVal().setText(ActivityJuniorProSetPeriferyIn.AssignInStr[GlobalParam.param[127].GetVal()]);
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            // The wait animation is cleared whenever the text is shown, so a finished write stops
            // the spinner.
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[127].GetState() == 1) {
            // While waiting, the rotation repeats until a later redraw reaches one of the other
            // branches and clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignIn1.getTVParamVal().setText("---");
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as row 1, but for parameter 128 and row 2.
     */
    private void AssignIn2_disp(Animation anim) {
        if (GlobalParam.param[128].GetState() == 2) { // Если уже пришел ответ от МИ
            if (GlobalParam.param[128].GetVal() >= 100)
                btnParStrAggignIn2.getTVParamVal().setText(ActivityJuniorProSetPeriferyIn.AssignInStr[GlobalParam.param[128].GetVal() - 100] + "(INV)");
            else
                btnParStrAggignIn2.getTVParamVal().setText(ActivityJuniorProSetPeriferyIn.AssignInStr[GlobalParam.param[128].GetVal()]);
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[128].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignIn2.getTVParamVal().setText("---");
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as row 1, but for parameter 129 and row 3.
     */
    private void AssignIn3_disp(Animation anim) {
        if (GlobalParam.param[129].GetState() == 2) { // Если уже пришел ответ от МИ
            if (GlobalParam.param[129].GetVal() >= 100)
                btnParStrAggignIn3.getTVParamVal().setText(ActivityJuniorProSetPeriferyIn.AssignInStr[GlobalParam.param[129].GetVal() - 100] + "(INV)");
            else
                btnParStrAggignIn3.getTVParamVal().setText(ActivityJuniorProSetPeriferyIn.AssignInStr[GlobalParam.param[129].GetVal()]);
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[129].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn3.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignIn3.getTVParamVal().setText("---");
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both rotation animations on every call and redraws all three rows. Only anim is
     * passed on, and anim_small is loaded without being used here.
     */
    private void RefreshStateParam() {
        anim  = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small  = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        AssignIn1_disp(anim);
        AssignIn2_disp(anim);
        AssignIn3_disp(anim);
    }

    /**
     * Builds a 12-byte write frame: the device code, two zero bytes, the first five password
     * bytes, then the address and value, each as big-endian 16 bits. Example: address 300 and
     * value 102 give 0x01 0x2C 0x00 0x66. The password must be at least five bytes long.
     */
    private void SendReqSaveParam(int addr_elem, int value)
    {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];

        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, pass0, pass1, pass2, pass3, pass4,
                (byte) ((addr_elem>>8) & 0xff), (byte) (addr_elem & 0xff),
                (byte) ((value>>8) & 0xff), (byte) (value & 0xff)};

        if (mBluetoothLeService != null) {
            // The frame is queued only while the service reports STATE_CONNECTED, otherwise it is
            // dropped.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Set even when nothing was queued. The next parsed answer then skips one refresh of
            // the row states.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Runs every 100 ms on the UI thread. It only ever makes the list visible and never hides it
     * again.
     */
    void TimerTick()
    {
        if (mBluetoothLeService != null)
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorProSetting_List.setVisibility(View.VISIBLE); // Показать список, когда есть соединение
            }
    }

    /**
     * Expects an answer of at least 25 bytes. Indexes 8 to 10 give the time text and 22 to 24 give
     * the three parameter values.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;

        Log.v(TAG, "mess_len = " + String.format("%d", mess_len)  + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte byte15, byte16, byte17, byte18, byte19, byte20;
        byte15 = rx_mess[15];
        byte16 = rx_mess[16];
        byte17 = rx_mess[17];
        byte18 = rx_mess[18];
        byte19 = rx_mess[19];
        byte20 = rx_mess[20];

        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // Bytes 10, 9 and 8 are joined in that order with colons.
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // A zero high byte makes each single byte read as an unsigned value from 0 to 255.
        GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[128].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));
        GlobalParam.param[129].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));

        // Just after a write, the flag is set, so this answer only clears it and the edited row
        // keeps its spinner. The following answer marks every state as received and redraws.
        // mBluetoothLeService must be non-null here.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops the internal timers of the three row widgets. It is called from onStop.
     */
    private void btnFinish() {
        btnParStrAggignIn1.TimerCancel();
        btnParStrAggignIn2.TimerCancel();
        btnParStrAggignIn3.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no live connection is recorded. mIsBounding is false on the first resume
        // and after every pause.
        if (!mIsBounding)
            doBindService();

        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clears the connected mark so that cb_IsConn must report the connection again after
        // resuming.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The Timer cannot be rescheduled after cancel, and the activity finishes here, so it
        // never comes back from a stop.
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
     * Marks the activity as bound as soon as the request is made, before onServiceConnected runs.
     */
    void doBindService() {
        // Установим соединение с сервисом
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE and unbinds once, because mIsBound is cleared after the first call. This lets the
     * back handlers, cb_Finish and onDestroy all call it.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast requires the service to return its LocalBinder. Callbacks are registered
            // before OpenBLE so that early events reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) rawBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes SendReqSaveParam and TimerTick skip their service
            // calls, and lets onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Runs on the Timer thread and only posts an empty message to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackString(int num_param, byte[] str) {
        }

        @Override
        public void callingBack(int num_param, int val) {
            // Slots 127, 128 and 129 are written to device addresses 300, 301 and 302. Each one is
            // then marked as waiting and its row is redrawn with the spinner.
            if (num_param == 127) {
                SendReqSaveParam(300, val);
                GlobalParam.param[127].SetState(1); // Установим признак ожидания записи
                RefreshStateParam();
                AssignIn1_disp(anim);
            }
            else if (num_param == 128) {
                SendReqSaveParam(301, val);
                GlobalParam.param[128].SetState(1); // Установим признак ожидания записи
                RefreshStateParam();
                AssignIn2_disp(anim);
            }
            else if (num_param == 129) {
                SendReqSaveParam(302, val);
                GlobalParam.param[129].SetState(1); // Установим признак ожидания записи
                RefreshStateParam();
                AssignIn3_disp(anim);
            }
        }

        @Override
        public void callingBackGoto(int int_p) {
        }

        @Override
        public void callingBackCommand(int req_id, int val) {
        }
    };
}
