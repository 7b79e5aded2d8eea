/*
 * Shows and edits three device parameters held in GlobalParam.param slots 182, 183 and 184 over a
 * Bluetooth LE link run by BluetoothLeService. onResume binds the service, and the service's
 * callbacks deliver packets to ParsingAnswerServer, which stores values and limits into the shared
 * slots and redraws the rows. Editing a row sends a 12-byte write request through
 * SendReqSaveParam, marks the slot as pending and shows a spinner until a later packet refreshes
 * it. A 100 ms timer reveals the parameter list once the service reports a connection. Leaving the
 * screen unbinds the service and returns to the activity named in the launching intent.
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

public class ActivityDetAlSens_Rx extends AppCompatActivity {

    public final String TAG =           "ActivityDetAlSens_Rx";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. ParsingAnswerServer is
     * reached only through the service callback, so the service is set whenever it runs.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Rotating wait animation shared by all three rows; RefreshStateParam reloads it on each call.
     */
    Animation                               anim;
    Animation                               anim_small;

    /**
     * Runs from onCreate until onStop cancels it. Its task only posts to handler_tim, so TimerTick
     * runs on the thread that created the handler rather than on the timer thread.
     */
    private Timer 	timer;
    private Handler handler_tim;

    /**
     * Copied into GlobalParam in onCreate as this screen's read and write wait lengths; the write
     * length also goes with every queued write request.
     */
    private static final int        LEN_WAIT_READ =                     35;
    private static final int        LEN_WAIT_WRITE =                    1;

    private String mDeviceName="";
    private String mDeviceAddress="";

    /**
     * True once bindService was requested. doUnbindService tests and clears it, so the several
     * exit paths unbind only once per bind.
     */
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume binds only
     * while it is false.
     */
    boolean mIsBounding=false;

    private BtnParamString  btnParStrDetAlSensEn_Rx;
    private BtnParamString  btnParStrDetAlSensDur_Rx;
    private BtnParamString  btnParStrDetAlSensDelta_Rx;

    private LinearLayout LL_DozBoxSetting_List;
    private TextView mTextView;
    private String mLastAct = "";

    private boolean flDelayRefreshStatus = false;

    AnimationDrawable mAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // Names the screen to return to; both back handlers compare it case-insensitively.
        mLastAct = getIntent().getStringExtra("lastActivity");
        // These shared settings are written here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR =  LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR =    SampleGattAttributes.UUID_CHARACT_ACON_WIN_DET_AL_SENS_RX;
        // ==============================================================
        //Timer period init
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick immediately, then every 100 ms.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // ---------------
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // Display name resolved from the selected device's address and its advertised name.
        mDeviceName =  ActivityMainWin.GetDeviceMyName (mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

          // ---------------
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // ---------------
        // Create Elements of List Parameters
        btnParStrDetAlSensEn_Rx = new BtnParamString(this,182,
                "Опр.неиспр:",19,
                GlobalParam.OnOffStr);
        btnParStrDetAlSensDur_Rx = new BtnParamString(this,183,
                "Период:",2);
        btnParStrDetAlSensDelta_Rx = new BtnParamString(this,184,
                "Дельта:",2);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrDetAlSensEn_Rx);
        LL_DozBoxSetting_List.addView(btnParStrDetAlSensDur_Rx);
        LL_DozBoxSetting_List.addView(btnParStrDetAlSensDelta_Rx);

        // Hidden until TimerTick sees a connected service; nothing in this class hides it again.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // ---------------
        BtnParamString.InterfaceBtnParamString ParamStringCB = new BtnParamStringCallback();
        // Routes edits made in the rows to BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit (ParamStringCB);

        // ---------------
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

       // ---------------
        // Button Back
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                try {
                    // The service is unbound before leaving; doUnbindService also closes the BLE
                    // link.
                    doUnbindService();
                    // Chooses the return screen by the saved name, and any other name falls back
                    // to ActivityDozBoxDosingMode. If the intent carried no name, mLastAct is
                    // null, the comparison throws, and the empty catch leaves the user on this
                    // screen after the unbind.
                    if (mLastAct.equalsIgnoreCase("ActivityDozBoxDosingMode"))
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivityDozBoxDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityACCDosingMode"))
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivityACCDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP5DosingMode"))
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivitySP5DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP3DosingMode"))
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivitySP3DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP10DosingMode"))
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivitySP10DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorProDosingMode"))
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivityJuniorProDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorDosingMode"))
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivityJuniorDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityDominatorDosingMode"))
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivityDominatorDosingMode.class);
                    else
                        intent = new Intent(ActivityDetAlSens_Rx.this, ActivityDozBoxDosingMode.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    //---------------------------------------
    @Override
    public void onBackPressed() {
        // Same return logic as the Back button. The default back handling is not called, so this
        // screen closes later through onStop.
        Intent intent;
        try {
            doUnbindService();
            if (mLastAct.equalsIgnoreCase("ActivityDozBoxDosingMode"))
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivityDozBoxDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityACCDosingMode"))
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivityACCDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP5DosingMode"))
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivitySP5DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP3DosingMode"))
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivitySP3DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP10DosingMode"))
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivitySP10DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorProDosingMode"))
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivityJuniorProDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorDosingMode"))
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivityJuniorDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityDominatorDosingMode"))
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivityDominatorDosingMode.class);
            else
                intent = new Intent(ActivityDetAlSens_Rx.this, ActivityDozBoxDosingMode.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //---------------------------------------
    /**
     * Display Indikator connection.
     */
    private synchronized void   IconConnectStateDisp(int state) {
        // State 0 starts the animated connect drawable, 1 shows connecting and 2 shows connected;
        // any other value leaves the icon as it was.
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if      (state== 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background must be set first, so that getBackground returns the
            // AnimationDrawable to start.
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state== 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state== 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
        // -------------------
    }
    /**
     * Display Parameter "DetAlSensEn".
     */
    private void DetAlSensEn_Rx_disp(Animation anim){
        // -------------
        if(GlobalParam.param[182].GetState() == 2 ) {
            // State 2 means the value is known: show it, then hide and stop the spinner. The
            // stored value indexes OnOffStr, so value 1 shows OnOffStr[1], and the value must stay
            // within the array.
            btnParStrDetAlSensEn_Rx.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[182].GetVal()]);
            btnParStrDetAlSensEn_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensEn_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensEn_Rx.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[182].GetState() == 1 ) {
            // State 1 means a write is pending: the spinner repeats until a later redraw clears
            // it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDetAlSensEn_Rx.getIVParamVal_wait().startAnimation(anim);
            btnParStrDetAlSensEn_Rx.getTVParamVal().setVisibility(View.GONE);
            btnParStrDetAlSensEn_Rx.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{
            // Any other state shows placeholder dashes with the spinner stopped.
            btnParStrDetAlSensEn_Rx.getTVParamVal().setText("---");
            btnParStrDetAlSensEn_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensEn_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensEn_Rx.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Display Parameter "DetAlSensDur".
     */
    private void DetAlSensDur_Rx_disp(Animation anim){
        // -------------
        if(GlobalParam.param[183].GetState() == 2 ) {
            // Shows the value's text form; state 1 and the other states work as in the first row,
            // with two dashes as the placeholder.
            btnParStrDetAlSensDur_Rx.getTVParamVal().setText(GlobalParam.param[183].GetValStr());
            btnParStrDetAlSensDur_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDur_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDur_Rx.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[183].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDetAlSensDur_Rx.getIVParamVal_wait().startAnimation(anim);
            btnParStrDetAlSensDur_Rx.getTVParamVal().setVisibility(View.GONE);
            btnParStrDetAlSensDur_Rx.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{
            btnParStrDetAlSensDur_Rx.getTVParamVal().setText("--");
            btnParStrDetAlSensDur_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDur_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDur_Rx.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Display Parameter "DetAlSensDelta".
     */
    private void DetAlSensDelta_Rx_disp(Animation anim){
        // -------------
        if(GlobalParam.param[184].GetState() == 2 ) {
            // Same three-state display as the period row, for slot 184.
            btnParStrDetAlSensDelta_Rx.getTVParamVal().setText(GlobalParam.param[184].GetValStr());
            btnParStrDetAlSensDelta_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDelta_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDelta_Rx.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[184].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDetAlSensDelta_Rx.getIVParamVal_wait().startAnimation(anim);
            btnParStrDetAlSensDelta_Rx.getTVParamVal().setVisibility(View.GONE);
            btnParStrDetAlSensDelta_Rx.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{
            btnParStrDetAlSensDelta_Rx.getTVParamVal().setText("--");
            btnParStrDetAlSensDelta_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDelta_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDelta_Rx.getIVParamVal_wait().clearAnimation();
        }
    }
    // ==========================================================================================
    /**
     * Refresh State Parameter.
     */
    private void RefreshStateParam() {
        // Animations are reloaded on each refresh before all three rows are redrawn from their
        // slot states.
        anim        = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small  = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DetAlSensEn_Rx_disp (anim);
        DetAlSensDur_Rx_disp(anim);
        DetAlSensDelta_Rx_disp(anim);
    }
    // -------------------------------------------------------------------------------------------
    /**
     * Sending parameter update request to the device.
     * @param addr   - Address parameter.
     * @param val   - Value parameter.
     */
    private void SendReqSaveParam(int addr,int val) {

        byte result[]=new byte[12];
        byte ttt[];
        byte addrH, addrL;
        byte valH, valL;

        // Address and value are sent big-endian, two bytes each, so only their low 16 bits
        // survive. For addr 3780 (0x0EC4), addrH is 0x0E and addrL is 0xC4; val 300 (0x012C) gives
        // valH 0x01 and valL 0x2C.
        addrH   = (byte) ((addr >> 8)& 0xff);
        addrL   = (byte) ((addr)& 0xff);

        valH   = (byte) ((val >> 8)& 0xff);
        valL   = (byte) ((val)& 0xff);

        // The password must encode to at least five bytes; only the first five are copied into the
        // packet.
        ttt = GlobalParam.ble_password.getBytes();

        // Packet layout: byte 0 is the device code, bytes 1-2 are zero, bytes 3-7 the password,
        // bytes 8-9 the address and bytes 10-11 the value.
        result[0] = GlobalParam.BLE_CODE_DEV_CURR;
        result[1] = 0;
        result[2] = 0;
        result[3] = ttt[0];
        result[4] = ttt[1];
        result[5] = ttt[2];
        result[6] = ttt[3];
        result[7] = ttt[4];
        result[8] = addrH;
        result[9] = addrL;
        result[10]= valH;
        result[11]= valL;
        if (mBluetoothLeService != null) {
            // The request is queued only while the link is connected, together with the current
            // write wait length.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(result, result.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,MyResendControl.QUEUE_TYPE_BLE_WRITE) ;
            // Set even when nothing was queued. ParsingAnswerServer then skips one redraw, which
            // keeps the pending spinner up until the following packet.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    private void SetDispParam() {
    }

    /**
     * Runs every 100 ms on the UI thread; once the service reports a connection the list is shown
     * and stays shown.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Hands the tick to the UI thread, since views cannot be touched from the timer
            // thread.
            handler_tim.sendEmptyMessage(0);
        }
    }
    //--------------------------------------------------------------------------------------
    /**
     * Parses a received packet: device time and the values with limits of the parameters.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len;
        byte rx_mess_p15, rx_mess_p16, rx_mess_p17;
        byte rx_mess_p18, rx_mess_p19, rx_mess_p20;
        String sss;

        mess_len=rx_mess.length;

        Log.v(TAG,String.format("mess_len = %d",mess_len)+ " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        //--------------------------------
        rx_mess_p15=rx_mess[15];
        rx_mess_p16=rx_mess[16];
        rx_mess_p17=rx_mess[17];
        rx_mess_p18=rx_mess[18];
        rx_mess_p19=rx_mess[19];
        rx_mess_p20=rx_mess[20];


        // ----------
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // Device time is shown as bytes 10, 9 and 8 in that order, each converted to text and
        // joined by colons.
        sss=  MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9])+ ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_DozBoxSetting_Time.setText(sss);

        // --------------------------
        GlobalParam.param[182].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[183].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        GlobalParam.param[183].SetValMin(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        GlobalParam.param[183].SetValMax(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28]));
        GlobalParam.param[184].SetVal(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
        GlobalParam.param[184].SetValMin(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));
        GlobalParam.param[184].SetValMax(MyConvert.ConvByteToInt(rx_mess[33], rx_mess[34]));


        // --------------
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false){
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
        // -------------

    }
    // ======================================================================
    private void btnFinish(){
        // Stops each row's own timer; called from onStop.
        btnParStrDetAlSensEn_Rx.TimerCancel();
        btnParStrDetAlSensDur_Rx.TimerCancel();
        btnParStrDetAlSensDelta_Rx.TimerCancel();
    }

    // ======================================================================
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds again after each pause, since onPause clears mIsBounding.
        if(!mIsBounding) {
            doBindService();
        }
        // On the first resume the service is still unset, because binding completes later in
        // onServiceConnected.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }
    // ----------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared so the next onResume binds again; the service's resend work is paused until
        // then.
        fl_is_connected=false;
        mIsBounding=false;
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled; this activity finishes here, so a new instance
        // creates its own timer.
        timer.cancel();

        btnFinish();
        Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The screen does not survive being stopped; onDestroy then unbinds.
        finish();
    }
    // ----------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();

        doUnbindService();
    }
    /**
     * Set by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected=false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;
    // ----------------------------------------------------------------------
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // A finish request from the service unbinds and closes this screen.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected=true;
        }
    };

    // ======================================================================
    void doBindService(){
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound=true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService(){
        // Closes the BLE link before unbinding, and the mIsBound guard keeps a second call from
        // unbinding twice.
        if(mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound=false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    // ======================================================================
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback interface is installed before OpenBLE, so packets from the newly opened
            // link reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding=true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so later calls skip the service and onResume binds again.
            mBluetoothLeService = null;
            mIsBounding=false;
        }
    };

     //--------------------------------------- class BtnParamStringCallback  -----------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val) {
            // Each edited row writes its value to its own device address, marks its slot as
            // pending and redraws, so the row shows the spinner until a packet confirms it;
            // unknown ids are ignored.
            if(id==182) {
                SendReqSaveParam(3780,val);
                GlobalParam.param[182].SetState(1);
                RefreshStateParam();
                DetAlSensEn_Rx_disp(anim);
            }
            else if(id==183) {
                SendReqSaveParam(3781,val);
                GlobalParam.param[183].SetState(1);
                RefreshStateParam();
                DetAlSensDur_Rx_disp(anim);
            }
            else if(id==184) {
                SendReqSaveParam(3782,val);
                GlobalParam.param[184].SetState(1);
                RefreshStateParam();
                DetAlSensDelta_Rx_disp(anim);
            }
        }
        /**
         * String, command and goto events from the rows are ignored here.
         */
        @Override
        public void callingBackString(int id, byte[] data) {

        }
        @Override
        public void callingBackCommand(int id, int cmd) {

        }
        @Override
        public void callingBackGoto(int id) {

        }
    }
    }
