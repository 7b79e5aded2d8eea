/*
 * Shows and edits five dosing pump settings of the selected BLE device, held in
 * GlobalParam.param[162..166] and displayed as entries of GlobalParam.DosPumpType. onCreate stores
 * this screen's read and write lengths and characteristic in GlobalParam, builds the rows and
 * starts a 100 ms timer; onResume binds BluetoothLeService, whose callbacks feed device answers to
 * ParsingAnswerServer. Each answer overwrites the five values and, unless a write has just been
 * sent, refreshes their states and redraws. Choosing a value in a row sends a 12-byte write
 * request and puts that row into its waiting state until a later answer refreshes it. The list
 * stays hidden until the timer sees the service connected, and leaving the screen unbinds the
 * service and finishes the activity.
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

public class ActivityJuniorDosPumpType extends AppCompatActivity {

    public final String TAG = "ActivityJuniorDosPumpType";
    private String mDeviceAddress;

    private String mDeviceName;
    private int check_pos;

    /**
     * Both lengths are copied into GlobalParam in onCreate, replacing whatever the previous screen
     * stored there. The highest index ParsingAnswerServer reads is 26, so an answer must hold at
     * least 27 bytes, the same count as LEN_WAIT_READ.
     */
    private static final int LEN_WAIT_READ = 27;
    private static final int LEN_WAIT_WRITE = 1;

    private boolean flDelayRefreshStatus;

    private Timer timer;
    private Handler handler_tim;

    AnimationDrawable mAnimation;

    private TextView mTextView;

    private boolean fl_is_connected = false;

    /**
     * Hidden in onCreate and made visible by TimerTick once the service reports a connection.
     */
    private LinearLayout LL_JuniorSetting_List;

    //**** элементы списка настроечных параметров ****

    private BtnParamString btnParStrDosPumpType_pH;
    private BtnParamString btnParStrDosPumpType_Cl;
    private BtnParamString btnParStrDosPumpType_o2;
    private BtnParamString btnParStrDosPumpType_Floc;
    private BtnParamString btnParStrDosPumpType_Alg;

    Animation anim;
    Animation anim_small;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);

        // Stored before the timer starts and before onResume binds the service, so this screen's
        // lengths and characteristic are in place before any message is sent or parsed.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE;

        // calling counter timer
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // 1000 / 10 gives a 100 ms period, so TimerTick runs about ten times per second, starting
        // with no delay.
        int max_timer_delay = 1000 / 10;

        // for 1 sec 10 = 100mS
        timer.schedule(new UpdateTimeTask(), 0, max_timer_delay);

        // GlobalParam.BLE_Sel_Device must already be set by the screen that opened this one, since
        // it is dereferenced directly; its address also becomes GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row's id (162 to 166) is also its index into GlobalParam.param and the id that
        // callingBack receives, and every row is given GlobalParam.DosPumpType.
        btnParStrDosPumpType_pH = new BtnParamString(this, 162, "pH (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Cl = new BtnParamString(this, 163, "Cl (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_o2 = new BtnParamString(this, 164, "o2 (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Floc = new BtnParamString(this, 165, "Floc (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Alg = new BtnParamString(this, 166, "Alg (л/ч):", 19, GlobalParam.DosPumpType);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrDosPumpType_pH);
        LL_JuniorSetting_List.addView(btnParStrDosPumpType_Cl);
        LL_JuniorSetting_List.addView(btnParStrDosPumpType_o2);
        LL_JuniorSetting_List.addView(btnParStrDosPumpType_Floc);
        LL_JuniorSetting_List.addView(btnParStrDosPumpType_Alg);

        LL_JuniorSetting_List.setVisibility(View.GONE);

        // Each setting gets a range from 0 to DosPumpType.length; the _disp methods use the stored
        // value directly as an index into DosPumpType, so a received value must be below that
        // length to be shown.
        GlobalParam.param[162].SetValMin(0);
        GlobalParam.param[162].SetValMax(GlobalParam.DosPumpType.length);

        GlobalParam.param[163].SetValMin(0);
        GlobalParam.param[163].SetValMax(GlobalParam.DosPumpType.length);

        GlobalParam.param[164].SetValMin(0);
        GlobalParam.param[164].SetValMax(GlobalParam.DosPumpType.length);

        GlobalParam.param[165].SetValMin(0);
        GlobalParam.param[165].SetValMax(GlobalParam.DosPumpType.length);

        GlobalParam.param[166].SetValMin(0);
        GlobalParam.param[166].SetValMax(GlobalParam.DosPumpType.length);

        // установить callBack для элементов списка настроек
        BtnParamString.BtnParamStringCBInit(new ActivityJuniorDosPumpType.BtnParamStringCallback());

        // States are set before the first draw so the rows show a defined state until the first
        // answer arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        // Unbinds first so the service connection is released before the next screen starts; any
        // exception is swallowed, and since both steps share one try, a failed unbind also skips
        // the navigation.
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorDosPumpType.this, ActivityJuniorService.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Replaces the default back handling without calling super, so the back key behaves like the
     * on-screen back button; this activity then ends in onStop, which calls finish.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorDosPumpType.this, ActivityJuniorService.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // *************************************  управление связью и фоновыми службами  *************************************
    private BluetoothLeService mBluetoothLeService;

    //*** Interface callBack from BluetoothLeService ***
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        public void cb_SendToParse(byte rx_mess[]) {
            ParsingAnswerServer(rx_mess);
        }

        // Unbinds before finishing; because doUnbindService clears mIsBound, the later call from
        // onDestroy does nothing.
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    //*** D I S P L A Y    C O N N E C T  I C O N  ***
    // state: 0 - not connected (animated icon), 1 - connecting, 2 - connected
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);
        if (state == 0) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // ************************************************** SECTION PARAM ***************************************************
    // param state: 2 - value received, 1 - waiting for answer, otherwise - no value
    private void DosPumpType_pH_disp(Animation anim) {
        if (GlobalParam.param[162].GetState() == 2) {
            btnParStrDosPumpType_pH.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[162].GetVal()]);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[162].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as DosPumpType_pH_disp, for param[163].
     */
    private void DosPumpType_Cl_disp(Animation anim) {
        if (GlobalParam.param[163].GetState() == 2) {
            btnParStrDosPumpType_Cl.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[163].GetVal()]);
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[163].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Cl.getTVParamVal().setText("---");
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same display, for param[164].
     */
    private void DosPumpType_o2_disp(Animation anim) {
        if (GlobalParam.param[164].GetState() == 2) {
            btnParStrDosPumpType_o2.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[164].GetVal()]);
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[164].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_o2.getTVParamVal().setText("---");
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same display, for param[165].
     */
    private void DosPumpType_Floc_disp(Animation anim) {
        if (GlobalParam.param[165].GetState() == 2) {
            btnParStrDosPumpType_Floc.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[165].GetVal()]);
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[165].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Floc.getTVParamVal().setText("---");
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same display, for param[166].
     */
    private void DosPumpType_Alg_disp(Animation anim) {
        if (GlobalParam.param[166].GetState() == 2) {
            btnParStrDosPumpType_Alg.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[166].GetVal()]);
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[166].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Alg.getTVParamVal().setText("---");
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads the animations on every call and redraws all five rows from the states held in
     * GlobalParam; the loaded anim is kept in the field so callingBack can pass it again, and one
     * Animation object is shared by every waiting spinner.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosPumpType_pH_disp(anim);
        DosPumpType_Cl_disp(anim);
        DosPumpType_o2_disp(anim);
        DosPumpType_Floc_disp(anim);
        DosPumpType_Alg_disp(anim);
    }

    /**
     * Builds a 12-byte write frame and queues it only while the service reports STATE_CONNECTED.
     * The password must have at least five bytes, since the first five are copied without a length
     * check. Example: addr_elem 3394 (0x0D42) and value 2 give data[8..11] = 0x0D, 0x42, 0x00,
     * 0x02; only the low 16 bits of each are kept.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];
        // device code, two zero bytes, password, element address (hi, lo), value (hi, lo)
        byte[] data = new byte[12];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = (byte) 0;
        data[2] = (byte) 0;
        data[3] = pass0;
        data[4] = pass1;
        data[5] = pass2;
        data[6] = pass3;
        data[7] = pass4;
        data[8] = (byte) (addr_elem >> 8 & 0xff);
        data[9] = (byte) (addr_elem & 0xff);
        data[10] = (byte) (value >> 8 & 0xff);
        data[11] = (byte) (value & 0xff);

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists, even if nothing was queued, so the next parsed
            // answer skips the state refresh once.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    // callback from list element "BtnParamString"
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackCommand(int id, int val) {

        }

        @Override
        public void callingBackGoto(int id) {

        }

        @Override
        public void callingBackString(int id, byte[] val) {

        }

        /**
         * Sends the chosen value to the device element paired with the row id, marks only that row
         * as waiting and redraws; ids outside 162 to 166 are ignored. The element addresses do not
         * follow the id order (162 uses 3394, 163 uses 3393), so each pairing must be kept as
         * written.
         */
        @Override
        public void callingBack(int id, int val) {
            if (id == 162) {
                SendReqSaveParam(3394, val);
                GlobalParam.param[162].SetState(1);
                RefreshStateParam();
                DosPumpType_pH_disp(anim);
            }
            else if (id == 163) {
                SendReqSaveParam(3393, val);
                GlobalParam.param[163].SetState(1);
                RefreshStateParam();
                DosPumpType_Cl_disp(anim);
            }
            else if (id == 164) {
                SendReqSaveParam(3396, val);
                GlobalParam.param[164].SetState(1);
                RefreshStateParam();
                DosPumpType_o2_disp(anim);
            }
            else if (id == 165) {
                SendReqSaveParam(3395, val);
                GlobalParam.param[165].SetState(1);
                RefreshStateParam();
                DosPumpType_Floc_disp(anim);
            }
            else if (id == 166) {
                SendReqSaveParam(3397, val);
                GlobalParam.param[166].SetState(1);
                RefreshStateParam();
                DosPumpType_Alg_disp(anim);
            }
        }
    }

    //************************************************* S T A R T    P A R S   ********************************************************
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte rx_15 = rx_mess[15];
        byte rx_16 = rx_mess[16];
        byte rx_17 = rx_mess[17];
        byte rx_18 = rx_mess[18];
        byte rx_19 = rx_mess[19];
        byte rx_20 = rx_mess[20];

        // time: bytes 10, 9, 8
        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // Shown as byte 10, then 9, then 8, joined by colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        //************************************************* SECTION PARAM ****************************************************************
        GlobalParam.param[162].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[(21 + 1)]));
        GlobalParam.param[163].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[(21 + 2)]));
        GlobalParam.param[164].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[(21 + 3)]));
        GlobalParam.param[165].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[(21 + 4)]));
        GlobalParam.param[166].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[(21 + 5)]));


        // After a write the flag set in SendReqSaveParam is still on, so this answer only clears
        // it and the written row keeps its spinner; the next answer sets all states and redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops each row's own timer; called from onStop so no row timer keeps running after the
     * screen closes.
     */
    private void btnFinish() {
        btnParStrDosPumpType_pH.TimerCancel();
        btnParStrDosPumpType_Cl.TimerCancel();
        btnParStrDosPumpType_o2.TimerCancel();
        btnParStrDosPumpType_Floc.TimerCancel();
        btnParStrDosPumpType_Alg.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared in onPause, so each resume binds again; ResendResume only reaches
        // a service that is already connected, so on the first resume it is skipped.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume call doBindService.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is created only in onCreate, so once cancelled here it cannot restart; finish
        // makes the screen be rebuilt rather than resumed.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After either back path this call does nothing, because mIsBound is already false.
        doUnbindService();
    }

    /**
     * mIsBound is set by doBindService and cleared after unbindService, so repeated
     * doUnbindService calls unbind only once; mIsBounding records whether onServiceConnected has
     * run since the last pause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    //*** service connection interface ***
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback interface is handed over before OpenBLE, so callbacks raised from then
            // on reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the reference cleared, SendReqSaveParam, TimerTick and the lifecycle methods
            // see no service, and mIsBounding false lets the next onResume rebind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the service itself arrives
        // later in onServiceConnected, not here.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // CloseBLE runs before unbinding, while the service reference is still valid.
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // update timer
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Only ever shows the list; it is not hidden again if the connection drops.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }
}
