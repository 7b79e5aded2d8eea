/*
 * Shows and edits three settings of the selected BLE device (an on/off switch, a period and a
 * delta), kept in GlobalParam.param entries 176, 177 and 178. onResume binds BluetoothLeService,
 * whose callback object hands each received message to ParsingAnswerServer; that method stores the
 * values into those entries and redraws them through RefreshStateParam. An edit made on a button
 * arrives in BtnParamStringCallback, is sent as a write frame by SendReqSaveParam, and puts its
 * entry into the waiting state until later answers come in. A 100 ms Timer reveals the settings
 * list once the service reports a connection, and onStop cancels that timer and finishes the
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

public class ActivityDetAlSens_pH extends AppCompatActivity {

    public final String TAG = "ActivityDetAlSens_pH";
    /**
     * Created in onCreate on the UI thread, so TimerTick runs there even though the Timer thread
     * posts the message.
     */
    private Handler handler_tim;
    private Timer timer;
    /**
     * Starts GONE and is made visible by TimerTick, so the rows stay hidden until the service says
     * it is connected.
     */
    private LinearLayout LL_DozBoxSetting_List;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why most uses
     * check it first.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Name of the screen to return to, taken from the "lastActivity" extra; read by both back
     * paths.
     */
    private String mLastAct;
    private boolean fl_is_connected = false;
    private String mDeviceAddress;
    private String mDeviceName;
    AnimationDrawable mAnimation;
    private int check_pos;
    Animation anim, anim_small;
    private TextView mTextView;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private BtnParamString btnParStrDetAlSensEn_pH;
    private BtnParamString btnParStrDetAlSensDur_pH;
    private BtnParamString btnParStrDetAlSensDelta_pH;
    private boolean flDelayRefreshStatus;

    /**
     * Copied into GlobalParam in onCreate as the current read wait length.
     */
    private static final int LEN_WAIT_READ = 35;
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Bridge the service calls into: received frames, a finish request, connection icon state and
     * a connected notice.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinds before finishing, so the BLE link is closed while the service reference is
            // still held.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() { fl_is_connected = true; }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        mLastAct = getIntent().getStringExtra("lastActivity");

        // These shared globals and the target characteristic are set before onResume binds the
        // service, so they are already in place when the connection is opened.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DET_AL_SENS_PH;

        // Without an explicit Looper this Handler uses the looper of the thread running onCreate,
        // so TimerTick touches views on the UI thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // Fires at once and then every 100 ms; each run only posts an empty message to
        // handler_tim.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The display name comes from ActivityMainWin's lookup, with the device's own BLE name
        // passed in as well.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        /// Имя пула в базе
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        /// Mac адрес пула
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // The first argument is the parameter index later seen as id in
        // BtnParamStringCallback.callingBack, so 176, 177 and 178 must match the GlobalParam.param
        // slots used below.
        btnParStrDetAlSensEn_pH = new BtnParamString(ActivityDetAlSens_pH.this, 176, "Опр.неиспр:", 19, GlobalParam.OnOffStr );
        btnParStrDetAlSensDur_pH = new BtnParamString(ActivityDetAlSens_pH.this, 177, "Период:", 2);
        btnParStrDetAlSensDelta_pH = new BtnParamString(ActivityDetAlSens_pH.this, 178, "Дельта:", 2);


        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrDetAlSensEn_pH); /// Вкл/откл контроль pH
        LL_DozBoxSetting_List.addView(btnParStrDetAlSensDur_pH);
        LL_DozBoxSetting_List.addView(btnParStrDetAlSensDelta_pH);
        // Kept hidden until TimerTick sees a connection.
        LL_DozBoxSetting_List.setVisibility(View.GONE); // Берется с BLE

        ActivityDetAlSens_pH.BtnParamStringCallback ParamStringCB = new ActivityDetAlSens_pH.BtnParamStringCallback();
        // Registered through a static call on BtnParamString, so button edits are delivered to
        // this activity's callback.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Puts every parameter into the state set by SetParamStateAllRCV before the first draw, so
        // the rows show whatever that state maps to in the *_disp methods until an answer arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();


        /// Кнопка назад - возврат к предыдущему экрану
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception in this block, for example when the lastActivity extra was missing
                // and mLastAct is null, is caught and nothing else happens.
                try {
                    doUnbindService();
                    Intent intent;
                    // Picks the screen named in lastActivity, ignoring case; any unmatched name
                    // falls back to ActivityDozBoxDosingMode.
                    if (mLastAct.equalsIgnoreCase("ActivityDozBoxDosingMode"))
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivityDozBoxDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityACCDosingMode"))
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivityACCDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP5DosingMode"))
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivitySP5DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP3DosingMode"))
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivitySP3DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP10DosingMode"))
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivitySP10DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorProDosingMode"))
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivityJuniorProDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorDosingMode"))
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivityJuniorDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityDominatorDosingMode"))
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivityDominatorDosingMode.class);
                    else
                        intent = new Intent(ActivityDetAlSens_pH.this, ActivityDozBoxDosingMode.class);

                    startActivity(intent);
                }
                catch (Exception ex) {

                }
            }
        });
    }


    /**
     * Does not call super, so the default back handling is replaced; the screen leaves by starting
     * the previous activity, and onStop then finishes this one.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent;
            // Same mapping as the back button: the name in mLastAct chooses the target and unknown
            // names go to ActivityDozBoxDosingMode.
            if (mLastAct.equalsIgnoreCase("ActivityDozBoxDosingMode"))
                intent = new Intent(ActivityDetAlSens_pH.this, ActivityDozBoxDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityACCDosingMode"))
                intent = new Intent(ActivityDetAlSens_pH.this, ActivityACCDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP5DosingMode"))
                intent = new Intent(ActivityDetAlSens_pH.this, ActivitySP5DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP3DosingMode"))
                intent = new Intent(ActivityDetAlSens_pH.this, ActivitySP3DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP10DosingMode"))
                intent = new Intent(ActivityDetAlSens_pH.this, ActivitySP10DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorProDosingMode"))
                intent = new Intent(ActivityDetAlSens_pH.this, ActivityJuniorProDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorDosingMode"))
                intent = new Intent(ActivityDetAlSens_pH.this, ActivityJuniorDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityDominatorDosingMode"))
                intent = new Intent(ActivityDetAlSens_pH.this, ActivityDominatorDosingMode.class);
            else
                intent = new Intent(ActivityDetAlSens_pH.this, ActivityDozBoxDosingMode.class);

            startActivity(intent);
        }
        catch (Exception ex) {

        }

    }

    /**
     * State 0 shows an animated icon, 1 a connecting icon and 2 a connected icon; any other value
     * leaves the current icon in place.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(state==0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background must be set first, because the AnimationDrawable is read back from
            // that background before it is started.
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state==1)
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        else if(state==2)
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }

    /**
     * Draws entry 176 by state: 2 shows the text from OnOffStr indexed by the stored value, 1
     * hides the text and spins the wait image, and any other state shows "---".
     */
    private void DetAlSensEn_pH_disp(Animation anim) {
        if (GlobalParam.param[176].GetState() == 2) {
            // The stored value is used directly as an index into OnOffStr, so it has to lie inside
            // that array's bounds.
            btnParStrDetAlSensEn_pH.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[176].GetVal()]);
            btnParStrDetAlSensEn_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensEn_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensEn_pH.getIVParamVal_wait().clearAnimation();
        }
        else {
            if (GlobalParam.param[176].GetState() == 1) {
                // The spinner repeats until clearAnimation is called by a later draw in state 2 or
                // the default state.
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDetAlSensEn_pH.getIVParamVal_wait().startAnimation(anim);
                btnParStrDetAlSensEn_pH.getTVParamVal().setVisibility(View.GONE);
                btnParStrDetAlSensEn_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }
            else {
                btnParStrDetAlSensEn_pH.getTVParamVal().setText("---");
                btnParStrDetAlSensEn_pH.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDetAlSensEn_pH.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDetAlSensEn_pH.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Same three-way drawing as the switch, but state 2 shows GetValStr of entry 177 and the
     * fallback text is "--".
     */
    private void DetAlSensDur_pH_disp(Animation anim) {

        if (GlobalParam.param[177].GetState() == 2) {
            btnParStrDetAlSensDur_pH.getTVParamVal().setText(GlobalParam.param[177].GetValStr());
            btnParStrDetAlSensDur_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDur_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDur_pH.getIVParamVal_wait().clearAnimation();
        }
        else {
            if (GlobalParam.param[177].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDetAlSensDur_pH.getIVParamVal_wait().startAnimation(anim);
                btnParStrDetAlSensDur_pH.getTVParamVal().setVisibility(View.GONE);
                btnParStrDetAlSensDur_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }
            else {
                btnParStrDetAlSensDur_pH.getTVParamVal().setText("--");
                btnParStrDetAlSensDur_pH.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDetAlSensDur_pH.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDetAlSensDur_pH.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Same pattern for entry 178: value string in state 2, spinner in state 1, "--" otherwise.
     */
    private void DetAlSensDelta_pH_disp(Animation anim) {
        if (GlobalParam.param[178].GetState() == 2) {
            btnParStrDetAlSensDelta_pH.getTVParamVal().setText(GlobalParam.param[178].GetValStr());
            btnParStrDetAlSensDelta_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDelta_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDelta_pH.getIVParamVal_wait().clearAnimation();
        }
        else {
            if (GlobalParam.param[178].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDetAlSensDelta_pH.getIVParamVal_wait().startAnimation(anim);
                btnParStrDetAlSensDelta_pH.getTVParamVal().setVisibility(View.GONE);
                btnParStrDetAlSensDelta_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }
            else {
                btnParStrDetAlSensDelta_pH.getTVParamVal().setText("--");
                btnParStrDetAlSensDelta_pH.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDetAlSensDelta_pH.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDetAlSensDelta_pH.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Reloads both rotation animations on each call, then redraws all three rows from the current
     * GlobalParam states.
     */
    private void RefreshStateParam() { // Перечитать состояние всех параметров

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DetAlSensEn_pH_disp(anim);
        DetAlSensDur_pH_disp(anim);
        DetAlSensDelta_pH_disp(anim);

    }

    /**
     * Builds a 12-byte write frame: device code, two zero bytes, five password bytes, then the
     * address and the value, each split into a high and a low byte.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        // Reads the first five bytes of ble_password, so the password's byte form must be at least
        // five bytes long.
        byte[] pass_arr = GlobalParam.ble_password.getBytes();
        byte bPass0 = pass_arr[0];
        byte bPass1 = pass_arr[1];
        byte bPass2 = pass_arr[2];
        byte bPass3 = pass_arr[3];
        byte bPass4 = pass_arr[4];

        // Example: addr_elem 3770 gives a high byte of 3770 >> 8 = 14 (0x0E) and a low byte of
        // 3770 & 0xFF = 186 (0xBA); a value of 300 splits into 0x01 and 0x2C.
        byte bAddr_elem_1 = (byte) ((addr_elem >> 8) & 0xff);
        byte bAddr_elem_0 = (byte) (addr_elem & 0xff);
        byte bValue_1 = (byte) ((value >> 8) & 0xff);
        byte bValue_0 = (byte) (value & 0xff);

        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR,
                0x00,
                0x00, bPass0, bPass1, bPass2,
                bPass3, bPass4,
                bAddr_elem_1, bAddr_elem_0,
                bValue_1, bValue_0};

        // The frame is queued only while the service reports STATE_CONNECTED; with no connection
        // the write is dropped.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Set even when nothing was queued, so the next parsed answer skips one display
            // refresh and the edited row keeps its spinner.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Runs on every 100 ms tick; once the service reports a connection the list is made visible,
     * and it is never hidden again here.
     */
    void TimerTick() {

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected())
            LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads fixed offsets up to index 34, so rx_mess must hold at least 35 bytes or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {         /// Парсинг ответа от сервера

        int mess_len = rx_mess.length;

        Log.v("ActivityDetAlSens_pH", String.format("mess_len = %d", mess_len) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte bDetAlSensEn_pH = rx_mess[15];
        byte bDetAlSensPeriod_pH = rx_mess[16];
        byte bDetAlSensPeriod_min_pH = rx_mess[17];
        byte bDetAlSensPeriod_max_pH = rx_mess[18];
        byte bDetAlSensDelta_pH = rx_mess[19];
        byte bDetAlSensDelta_min_pH = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // Shows three bytes joined by colons, highest index first: 10, then 9, then 8.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // The switch value comes from the single byte 22 with a zero first byte; the period and
        // delta each take the value, minimum and maximum from consecutive byte pairs 23–28 and
        // 29–34.
        GlobalParam.param[176].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22]));
        GlobalParam.param[177].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        GlobalParam.param[177].SetValMin(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        GlobalParam.param[177].SetValMax(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28]));
        GlobalParam.param[178].SetVal(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
        GlobalParam.param[178].SetValMin(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));
        GlobalParam.param[178].SetValMax(MyConvert.ConvByteToInt(rx_mess[33], rx_mess[34]));

        // Values are always stored, but a display refresh happens only when no write is pending:
        // after SendReqSaveParam sets the flag, the first answer just clears it and the spinner
        // stays, and the answer after that marks all entries ready and redraws.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Each BtnParamString runs its own timer, which has to be cancelled here when the screen
     * stops.
     */
    private void btnFinish() {   ///  Остановить таймеры button-ов

        btnParStrDetAlSensEn_pH.TimerCancel();
        btnParStrDetAlSensDur_pH.TimerCancel();
        btnParStrDetAlSensDelta_pH.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v("ActivityDetAlSens_pH", "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is cleared in onPause, so each resume binds again; ResendResume runs only
        // when a service reference is still held from an earlier connection.
        if (mIsBounding == false)
            doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v("ActivityDetAlSens_pH", "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Resetting both flags makes the next onResume bind anew and wait for cb_IsConn again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled, and finish() follows, so this screen cannot be
        // reused after a stop.
        timer.cancel();
        btnFinish();
        Log.v("ActivityDetAlSens_pH", "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Guards doUnbindService so that the back paths, cb_Finish and onDestroy together unbind only
     * once.
     */
    boolean mIsBound = true;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onPause; onResume
     * checks it to decide whether to bind.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The callbacks are attached before OpenBLE, so frames and state changes raised while
            // the link opens already reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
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

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v("ActivityDetAlSens_pH", "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes the BLE link if the service is held, then unbinds and clears mIsBound, so a second
     * call does nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v("ActivityDetAlSens_pH", "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /// ************************** Класс, содержащий функции оработки обратных вызовов button-ов-таймеров   *******************

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {


        /**
         * Maps each button id to a device address (176 to 3770, 177 to 3771, 178 to 3772), sends
         * the new value, and marks the entry as waiting (state 1) so its row shows the spinner
         * until ParsingAnswerServer marks the entries ready again.
         */
        public void callingBack(int id, int val) {

            if (id == 176) {
                SendReqSaveParam(3770, val);
                GlobalParam.param[176].SetState(1);
                RefreshStateParam();
                DetAlSensEn_pH_disp(anim);
            }
            else if (id == 177) {
                SendReqSaveParam(3771, val);
                GlobalParam.param[177].SetState(1);
                RefreshStateParam();
                DetAlSensDur_pH_disp(anim);
            }
            else if (id == 178) {
                SendReqSaveParam(3772, val);
                GlobalParam.param[178].SetState(1);
                RefreshStateParam();
                DetAlSensDelta_pH_disp(anim);
            }
        }

        public void callingBackGoto(int id) {

        }

        public void callingBackString(int id, byte[] str) {

        }

        public void callingBackCommand(int id, int com){

        }
    };


    /**
     * Runs on the Timer's own thread, so it does not touch views and only signals handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }




}
