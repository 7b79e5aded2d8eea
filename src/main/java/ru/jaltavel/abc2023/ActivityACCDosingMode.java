/*
 * Shows and edits the pH, Cl and Rx dosing modes and the adaptation on/off setting of the selected
 * device over Bluetooth LE, plus three rows that open sensor-fault screens. onCreate publishes
 * this screen's read length, write length and characteristic into GlobalParam, builds the
 * parameter rows and starts a 100 ms timer; onResume binds BluetoothLeService, whose connection
 * callback registers cbBLEServ and opens the link. Each incoming message goes through
 * ParsingAnswerServer, which stores values into GlobalParam.param and redraws the rows. A row edit
 * goes through BtnParamStringCallback.callingBack, which sends a write packet and shows a spinner
 * until a later message arrives. Leaving the screen unbinds the service and starts another
 * activity, and onStop finishes this one.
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

public class ActivityACCDosingMode extends AppCompatActivity {

    public final String TAG = "ActivityACCDosingMode";

    /**
     * ParsingAnswerServer reads up to index 25, so a 26-byte message is the shortest it can
     * handle; this length is published through GlobalParam.LEN_WAIT_READ_CURR in onCreate.
     */
    private static final int LEN_WAIT_READ = 26;
    private static final int LEN_WAIT_WRITE = 1;

    private boolean flDelayRefreshStatus;

    private String mDeviceName;
    private String mDeviceAddress;

    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;

    private Handler handler_tim;
    private Timer timer;

    Animation anim, anim_small;
    AnimationDrawable mAnimation;

    private BtnParamString btnParStrDosingMode_pH;
    private BtnParamString btnParStrDosingMode_Cl;
    private BtnParamString btnParStrDosingMode_Rx;
    private BtnParamString btnParStrModeAdapt;
    private BtnParamString btnParStrDetAlSens_pH;
    private BtnParamString btnParStrDetAlSens_Cl;
    private BtnParamString btnParStrDetAlSens_Rx;

    private LinearLayout LL_ACCSetting_List;

    private int check_pos;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);


        // These shared GlobalParam values are written in onCreate, before onResume binds the
        // service, so this screen's lengths and characteristic are already set when the connection
        // opens.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOSING_MODE;


        // The handler is built on the UI thread in onCreate, so messages posted from the Timer
        // thread run TimerTick on the UI thread, where views may be changed.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first tick fires at once, then one fires every 100 ms until onStop cancels the
        // timer.
        timer.schedule(new ActivityACCDosingMode.UpdateTimeTask(), 0, 100);


        //--------------------------------------- параметры для окна панели -------------------------------------
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCSetting_TopNamePool =  findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);

        TextView TV_ACCSetting_TopAddrPool =  findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);


        //-------------------------------------------------------------------------------------------------------
        // создание списка параметров
        btnParStrDosingMode_pH = new BtnParamString(this, 72, "pH:" , 19,GlobalParam.DosMode);
        // Each row id also serves as the index into GlobalParam.param used by the display methods
        // and ParsingAnswerServer, and as the key that BtnParamStringCallback switches on.
        btnParStrDosingMode_Cl = new BtnParamString(this, 73, "Cl:" , 19,GlobalParam.DosMode);
        btnParStrDosingMode_Rx = new BtnParamString(this, 74, "Rx:" , 19,GlobalParam.DosMode);

        btnParStrModeAdapt = new BtnParamString(this, 158, "Адаптация:" , 19,GlobalParam.OnOffStr);

        // Rows 41, 42 and 43 carry no option array; callingBackGoto is the only method that
        // handles their ids, opening the matching sensor-fault screen.
        btnParStrDetAlSens_pH = new BtnParamString(this, 41, "ОПР. НЕИСПР. ДАТЧ. PH" , 0);
        btnParStrDetAlSens_Cl = new BtnParamString(this, 42, "ОПР. НЕИСПР. ДАТЧ. CL" , 0);
        btnParStrDetAlSens_Rx = new BtnParamString(this, 43, "ОПР. НЕИСПР. ДАТЧ. RX" , 0);


        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);

        LL_ACCSetting_List.addView(btnParStrDosingMode_pH);
        LL_ACCSetting_List.addView(btnParStrDosingMode_Cl);
        LL_ACCSetting_List.addView(btnParStrDosingMode_Rx);

        LL_ACCSetting_List.addView(btnParStrModeAdapt);


        LL_ACCSetting_List.addView(btnParStrDetAlSens_pH);
        LL_ACCSetting_List.addView(btnParStrDetAlSens_Cl);
        LL_ACCSetting_List.addView(btnParStrDetAlSens_Rx);


        // The list stays hidden until TimerTick sees a connected service; nothing in this class
        // hides it again after that.
        LL_ACCSetting_List.setVisibility(View.GONE);

        GlobalParam.param[72].SetValMin(0);
        // The bounds come from the size of the DosMode array, the same array the display methods
        // index with the stored value.
        GlobalParam.param[72].SetValMax(GlobalParam.DosMode.length);

        GlobalParam.param[73].SetValMin(0);
        GlobalParam.param[73].SetValMax(GlobalParam.DosMode.length);

        GlobalParam.param[74].SetValMin(0);
        GlobalParam.param[74].SetValMax(GlobalParam.DosMode.length);



        // Registered through a static call, so edits on the rows are routed to this activity's
        // BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // выставляем состояние параметров
        GlobalParam.SetParamStateAllRCV();
        // SetParamStateAllRCV sets the states first, so this first redraw shows whatever state
        // that leaves, before any message from the device has arrived.
        RefreshStateParam();

        //--------------------- нажатие на кнопку назад
        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        // Unbinds before starting ActivityACCService; any exception from unbinding or starting is
        // caught and ignored, so a failure leaves the screen as it is.
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityACCDosingMode.this, ActivityACCService.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: instead of popping this screen, it unbinds and
        // starts ActivityACCService explicitly, and onStop then finishes this activity.
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivityACCService.class);
            startActivity(intent);
        }
        catch (Exception e) {
        }
    }

    //-------------------------------------------------------------
    // Отображение состояния связи с платформой в статусбаре
    synchronized private void IconConnectStateDisp(int state) {

        // State 0 swaps in the animated drawable and starts it, states 1 and 2 set static images,
        // and any other value leaves the icon unchanged.
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        if (state == 0) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state == 2) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //-------------------------------------------------------------

    private void DosingMode_pH_disp(Animation anim) {
        // State 2 shows the option text at the stored value's index, state 1 hides the text and
        // spins the wait icon forever, and any other state shows "---". For example, state 2 with
        // GetVal() returning 1 shows DosMode[1]. The stored value must be a valid DosMode index,
        // or the lookup throws.
        if (GlobalParam.param[72].GetState()==2) {
            btnParStrDosingMode_pH.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[72].GetVal()]);
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[72].GetState()==1) {
            // The repeat count is set on the Animation instance passed in, which all rows share
            // when RefreshStateParam redraws them together.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDosingMode_pH.getTVParamVal().setText("---");
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * This method does the same three-way display as the pH row, driven by param[73].
     */
    private void DosingMode_Cl_disp(Animation anim) {
        if (GlobalParam.param[73].GetState()==2) {
            btnParStrDosingMode_Cl.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[73].GetVal()]);
            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[73].GetState()==1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDosingMode_Cl.getTVParamVal().setText("---");
            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * This method does the same three-way display as the pH row, driven by param[74].
     */
    private void DosingMode_Rx_disp(Animation anim) {
        if (GlobalParam.param[74].GetState()==2) {
            btnParStrDosingMode_Rx.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[74].GetVal()]);
            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[74].GetState()==1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDosingMode_Rx.getTVParamVal().setText("---");
            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * This method does the same three-way display, driven by param[158], but it looks the text up
     * in OnOffStr instead of DosMode.
     */
    private void ModeAdapt_disp(Animation anim) {
        if (GlobalParam.param[158].GetState()==2) {
            btnParStrModeAdapt.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[158].GetVal()]);
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();

        }
        else if (GlobalParam.param[158].GetState()==1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrModeAdapt.getIVParamVal_wait().startAnimation(anim);
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrModeAdapt.getTVParamVal().setText("---");
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        }
    }



    //------------------------------------------------------------------------------------------------------
    // Отображение состояния параметров
    private void RefreshStateParam() {

        // Both animations are reloaded on every call, and anim stays in the field because
        // callingBack passes it to a single row's display method after this returns. Only the four
        // editable rows are redrawn; rows 41 to 43 have no value to show.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);


        // ЗАПРАШИВАЕМЫЕ ПАРАМЕТРЫ
        DosingMode_pH_disp(anim);
        DosingMode_Cl_disp(anim);
        DosingMode_Rx_disp(anim);
        ModeAdapt_disp(anim);

    }

    /**
     * Builds a 12-byte write request: the device code, two zero bytes, the first five bytes of the
     * stored BLE password, then the parameter address and the value, each as two big-endian bytes.
     * For example, addr_elem 3426 (0x0D62) and d 2 end the packet with 0x0D, 0x62, 0x00, 0x02. The
     * password must be at least five bytes long, and only the low 16 bits of each number are kept.
     */
    private void SendReqSaveParam(int addr_elem, int d)  {

            byte[] str_passw = GlobalParam.ble_password.getBytes();

            byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, (byte) 0x00, (byte) 0x00,
                    str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                    (byte) ((addr_elem >> 8) & 0x0ff), (byte) (addr_elem & 0x0ff),
                    (byte) ((d >> 8) & 0x0ff), (byte) (d & 0x0ff)};

            if(mBluetoothLeService != null) {
                // The packet is queued only while the link reports STATE_CONNECTED; otherwise
                // nothing is sent.
                if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                    mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                            5,
                            20,
                            5,
                            GlobalParam.LEN_WAIT_WRITE_CURR,
                            MyResendControl.QUEUE_TYPE_BLE_WRITE);
                }
                // This flag is set whenever the service exists, even if nothing was queued. It
                // makes ParsingAnswerServer skip the state reset and redraw for the next incoming
                // message, so a row set to state 1 keeps its spinner through one more message.
                mBluetoothLeService.setFlDelayRefreshStatus(true);
            }

    }

    private void SetDispParam() {


    }


    /**
     * Runs on the UI thread every 100 ms; it only reveals the parameter list once the bound
     * service reports a connection, and does nothing while mBluetoothLeService is null.
     */
    void TimerTick()
    {

        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {

                LL_ACCSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs at least 26 bytes: bytes 8 to 10 fill the time label, and bytes 22 to 25 are passed to
     * ConvByteToInt, with 0x00 as the first argument, to give the values of params 72, 73, 74 and
     * 158.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {

        int mess_len = rx_mess.length;

        Log.v(TAG,String.format("mess_len = %d",mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte B_Byte_Sens_1 = rx_mess[15];
        byte B_Byte_Sens_2= rx_mess[16];
        byte B_Byte_Sens_3 = rx_mess[17];
        byte B_Byte_Sens_4 = rx_mess[18];

        byte B_Byte_Sens_5 = rx_mess[19];
        byte B_Byte_Sens_6 = rx_mess[20];

        //------------------------------------------------------------------------------------------------
        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, separated by colons.
        TV_ACCSetting_Time.setText( "" + MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        //------------------------------------------------------------------------------------------------

        GlobalParam.param[72].SetVal(MyConvert.ConvByteToInt((byte)0x00, rx_mess[22]));
        GlobalParam.param[73].SetVal(MyConvert.ConvByteToInt((byte)0x00, rx_mess[23]));
        GlobalParam.param[74].SetVal(MyConvert.ConvByteToInt((byte)0x00, rx_mess[24]));

        GlobalParam.param[158].SetVal(MyConvert.ConvByteToInt((byte)0x00, rx_mess[25]));

        // The service is set here because this private method is called only from cbBLEServ, which
        // is registered after binding. Without a pending write, every parameter state is set
        // through SetParamStateAllYes and the rows are redrawn. With a pending write, the flag is
        // cleared and this message only updates stored values, so the spinner from callingBack
        // stays until the following message.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }


    /**
     * Receives row events: callingBack turns an edited value into a write request at a fixed
     * device address, marks the parameter as waiting and redraws, while callingBackGoto opens a
     * sensor screen. Command and string events are ignored.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackCommand(int id, int cmd){
        }

        @Override
        public void callingBackString(int id, byte[] str){
        }

        @Override
        public void callingBack(int id, int val) {

            // Row ids map to device addresses: 72 to 3426, 73 to 3420, 74 to 3423 and 158 to 3429;
            // other ids are ignored.
            if (id ==72) {
                SendReqSaveParam(3426, val);
                // State 1 shows the spinner until a later message passes through the non-delayed
                // branch of ParsingAnswerServer.
                GlobalParam.param[72].SetState(1);
                RefreshStateParam();
                DosingMode_pH_disp(anim);
            }
            else if (id == 73) {
                SendReqSaveParam(3420, val);
                GlobalParam.param[73].SetState(1);
                RefreshStateParam();
                DosingMode_Cl_disp(anim);
            }
            else if (id == 74) {
                SendReqSaveParam(3423, val);
                GlobalParam.param[74].SetState(1);
                RefreshStateParam();
                DosingMode_Rx_disp(anim);
            }
            else if (id == 158) {
                SendReqSaveParam(3429, val);
                GlobalParam.param[158].SetState(1);
                RefreshStateParam();
                ModeAdapt_disp(anim);
            }
        }
        @Override
        public void callingBackGoto(int id) {

            // переходим в другие активити
            if (id == 41) {

                // Unbinds before the next screen starts; the "lastActivity" extra passes this
                // class's name to the opened screen.
                doUnbindService();
                Intent intent = new Intent(ActivityACCDosingMode.this, ActivityDetAlSens_pH.class);
                intent.putExtra("lastActivity", "ActivityACCDosingMode");
                startActivity(intent);
            }
            else if (id == 42) {
                doUnbindService();
                Intent intent = new Intent(ActivityACCDosingMode.this, ActivityDetAlSens_Cl.class);
                intent.putExtra("lastActivity", "ActivityACCDosingMode");
                startActivity(intent);
            }
            else if (id == 43) {
                doUnbindService();
                Intent intent = new Intent(ActivityACCDosingMode.this, ActivityDetAlSens_Rx.class);
                intent.putExtra("lastActivity", "ActivityACCDosingMode");
                startActivity(intent);
            }

        }
    }

    //------------------------------------------------------------------------------------------------------

    private void btnFinish() {
        // Cancels the timers of the four editable rows; rows 41 to 43 are not cancelled here.
        btnParStrDosingMode_pH.TimerCancel();
        btnParStrDosingMode_Cl.TimerCancel();
        btnParStrDosingMode_Rx.TimerCancel();
        btnParStrModeAdapt.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only while mIsBounding is false; since onPause clears that flag, a resume after a
        // pause calls doBindService again.
        if (!mIsBounding)
            doBindService();

    // Resend work is resumed only if the service reference from an earlier connection is still
    // held.
    if(mBluetoothLeService != null)
        mBluetoothLeService.ResendResume();
}


    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;

        // Clearing mIsBounding makes the next onResume call doBindService.
        mIsBounding = false;
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 100 ms tick and the row timers, then finishes, so this instance is not shown
        // again once it has stopped.
        timer.cancel();
        btnFinish();
        Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    //-------------------------------------------------------------------------------------------------------------
    // Callback from BluetoothLeService
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){

       @Override
        public void cb_SendToParse(byte[] data){
            // Every message the service hands over is parsed straight away on this callback's
            // thread.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // The service can end the screen: the activity unbinds first, then finishes.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state){
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so if the back button, a goto or cb_Finish has already
        // unbound, reaching here does nothing more.
        doUnbindService();
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * Set in onServiceConnected and cleared in onPause and onServiceDisconnected; onResume reads
     * it to decide whether to bind.
     */
    boolean mIsBounding = false;

    final private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast expects the LocalBinder that BluetoothLeService returns when bound in this
            // process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Callbacks are registered before OpenBLE, so messages and icon updates produced while
            // opening reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service connection is lost, not on unbindService; the
            // null makes TimerTick and SendReqSaveParam skip the service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Guarded by mIsBound, so calls from back, goto, cb_Finish and onDestroy unbind only once
        // per doBindService. CloseBLE runs before the unbind, while the service reference is still
        // held.
        if (mIsBound) {
            if(mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();

            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        public void run() {

            // Runs on the Timer thread and only posts a message, so TimerTick executes on the
            // handler's UI thread.
            handler_tim.sendEmptyMessage(0);
        }
    }
}
