/*
 * Shows and edits two settings of the selected BLE controller: a dosing mode row labelled "pH:"
 * and an on/off row labelled "Адаптация:". A third row opens ActivityDetAlSens_pH. onCreate stores
 * the read length, write length and characteristic in GlobalParam, builds the rows and starts a
 * 100 ms timer. onResume binds BluetoothLeService, whose callbacks pass each received packet to
 * ParsingAnswerServer; that method writes GlobalParam.param[72] and [158] and redraws the rows. A
 * row edit goes through BtnParamStringCallback to SendReqSaveParam, which queues a 12-byte write
 * and sets the service's delay-refresh flag, and that flag ties the write to the next reply.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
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

public class ActivitySP3DosingMode extends AppCompatActivity {
    public final String TAG = "ActivitySP3DosingMode";

    AnimationDrawable mAnimation;
    /**
     * Set to true by cb_IsConn when the service reports a connection, and reset to false in
     * onPause.
     */
    private boolean fl_is_connected = false;
    private int check_pos;
    Animation anim, anim_small;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private TextView mTextView;
    private LinearLayout LL_SP3Setting_List;
    private BtnParamString btnParStrDosingMode_pH;
    private BtnParamString btnParStrModeAdapt;
    private BtnParamString btnParStrDetAlSens_pH;

    private boolean flDelayRefreshStatus;
    /**
     * These lengths are copied into GlobalParam in onCreate; the read length of 24 matches the
     * reply layout in ParsingAnswerServer, whose highest index read is 23.
     */
    private static final int LEN_WAIT_WRITE = 1;
    private static final int LEN_WAIT_READ = 24;
    private String mDeviceAddress;
    private String mDeviceName;

    private Handler handler_tim;
    private Timer timer;

    /**
     * Callbacks the service invokes once bound: received packets go to the parser, a finish
     * request unbinds and closes this screen, and the state value selects the connection icon.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }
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

    /**
     * mIsBound guards doUnbindService so that unbindService runs only while it is set; mIsBounding
     * is set when the connection arrives and cleared on pause or disconnect, and onResume binds
     * only while it is false.
     */
    boolean mIsBound=true;
    boolean mIsBounding=false;
    /**
     * On connect, the service instance is taken from the local binder, cbBLEServ is registered and
     * BLE is opened; on disconnect the reference is dropped to null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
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
    private BluetoothLeService mBluetoothLeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sp3_setting);

        // These globals describe the expected reply length, write length and characteristic; they
        // are set here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOSING_MODE;

        // ---- таймер и тиковая обработка
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        // The Timer thread runs UpdateTimeTask every 100 ms with no initial delay and only posts a
        // message, so TimerTick runs on the thread that created handler_tim, here the main thread,
        // where views may be changed.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // Each row is created with a parameter index (72, 158, 41) that comes back as the id in
        // BtnParamStringCallback; the first two rows take their text from string arrays indexed by
        // the parameter value.
        btnParStrDosingMode_pH = new BtnParamString(this, 72, "pH:",
            19, GlobalParam.DosMode);
        btnParStrModeAdapt = new BtnParamString(this, 158, "Адаптация:",
            19, GlobalParam.OnOffStr);
        btnParStrDetAlSens_pH = new BtnParamString(this, 41,
            "ОПР. НЕИСПР. ДАТЧ. PH", 0);
        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3Setting_List.addView(btnParStrDosingMode_pH);
        LL_SP3Setting_List.addView(btnParStrModeAdapt);
        LL_SP3Setting_List.addView(btnParStrDetAlSens_pH);

        // The list stays hidden until TimerTick sees a connected service.
        LL_SP3Setting_List.setVisibility(View.GONE);

        //=================  Установка пределов ручки настройки
        GlobalParam.param[72].SetValMin(0);
        // Dial range for the dosing mode row: 0 up to the number of DosMode entries.
        GlobalParam.param[72].SetValMax(GlobalParam.DosMode.length);

        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Sets the state of every parameter through GlobalParam, then draws both rows from those
        // states before any reply has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // ------------- Назад
        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        // The on-screen back button and system back both unbind the service and start
        // ActivitySP3Service, ignoring any exception; this activity then finishes itself in
        // onStop.
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3DosingMode.this, ActivitySP3Service.class);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3DosingMode.this, ActivitySP3Service.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses the connection icon: 0 plays the anim_connect frame animation, 1 shows connecting
     * and 2 shows is_connect; any other value leaves the icon unchanged.
     */
    private synchronized void  IconConnectStateDisp(int state) {
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);

        // ---- иконка статуса соединения
        if (state == 0) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state == 2) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws the dosing mode row from param[72]'s state. State 2 shows DosMode[value], so value 1
     * shows DosMode[1]; state 1 hides the text and spins the wait image with infinite repeats; any
     * other state shows "---". In state 2 the value must index into DosMode.
     */
    private void DosingMode_pH_disp(Animation anim) {
        if(GlobalParam.param[72].GetState()==2) {
            btnParStrDosingMode_pH.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[72].GetVal()]);
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[72].GetState()==1){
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
     * Uses the same three-way display as DosingMode_pH_disp, but for param[158] with text taken
     * from OnOffStr.
     */
    private void ModeAdapt_disp(Animation anim) {
        if(GlobalParam.param[158].GetState()==2) {
            btnParStrModeAdapt.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[158].GetVal()]);
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[158].GetState()==1){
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

    /**
     * Reloads the rotation animations on every call and redraws both value rows with anim.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosingMode_pH_disp(anim);
        ModeAdapt_disp(anim);
    }

    /**
     * Builds a 12-byte write request: byte 0 is the current device code, bytes 1–2 are zero, bytes
     * 3–7 are the first five password bytes, and then the address and the value follow as two
     * big-endian bytes each. For addr 3426 (0x0D62), bytes 8–9 are 0x0D and 0x62; for val 1, bytes
     * 10–11 are 0x00 and 0x01. Values above 65535 lose their upper bits.
     */
    private void SendReqSaveParam(int addr, int val) {
        // ble_password must encode to at least five bytes, or the indexing below throws.
        byte[] password_bytes = GlobalParam.ble_password.getBytes();
        byte password0 = password_bytes[0];
        byte password1 = password_bytes[1];
        byte password2 = password_bytes[2];
        byte password3 = password_bytes[3];
        byte password4 = password_bytes[4];
        byte[] message = new byte[12];
        message[0] = GlobalParam.BLE_CODE_DEV_CURR;
        message[1] = 0;
        message[2] = 0;
        message[3] = password0;
        message[4] = password1;
        message[5] = password2;
        message[6] = password3;
        message[7] = password4;
        message[8] = (byte) ((addr >> 8) & 0xff);
        message[9] = (byte) ((addr) & 0xff);
        message[10] = (byte) ((val >> 8) & 0xff);
        message[11] = (byte) ((val) & 0xff);

        // The message is queued only while the link is STATE_CONNECTED, with retry arguments 5, 20
        // and 5 and the current write wait length; the delay flag is set even when nothing was
        // queued.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(message, message.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Makes ParsingAnswerServer skip the redraw for the next reply, so the row just
            // changed keeps its waiting animation instead of being redrawn from that reply.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }
    //Периодический таймер
    void TimerTick() {
        // Runs every 100 ms; once the service reports a connection the list is shown, and later
        // ticks set the same visibility again.
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected())
            LL_SP3Setting_List.setVisibility(View.VISIBLE);
    }

    /**
     * Reads a reply of at least 24 bytes: bytes 10, 9 and 8 are shown as the controller time
     * separated by colons, and byte 22 is stored in param[72] and byte 23 in param[158], each
     * through ConvByteToInt with 0 as the first byte.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len)+
            " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        byte val15 = rx_mess[15];
        byte val16 = rx_mess[16];
        byte val17 = rx_mess[17];
        byte val18 = rx_mess[18];
        byte val19 = rx_mess[19];
        byte val20 = rx_mess[20];

        // определим время контроллера
        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        TV_SP3Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])
                +":"+MyConvert.ConvByteToStr(rx_mess[9])
                +":"+MyConvert.ConvByteToStr(rx_mess[8]));

        GlobalParam.param[72].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[158].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));

        // After a write the flag is set, so this reply stores the values but only clears the flag;
        // the following reply sets all states through SetParamStateAllYes and redraws both rows.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }
    /**
     * Cancels the timers inside the two editable rows; called from onStop.
     */
    private void btnFinish(){
        btnParStrDosingMode_pH.TimerCancel();
        btnParStrModeAdapt.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no connection has arrived since the last pause; an already bound service
        // has its resend queue resumed instead.
        if(!mIsBounding)doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clears both flags so that the next onResume binds again, then pauses the service's
        // resend queue.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is created only in onCreate and cannot run again once cancelled, so the
        // activity finishes here instead of staying stopped.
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
     * Binds with BIND_AUTO_CREATE so the service is created if needed; the result arrives later in
     * mServiceConnection.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE and unbinds only while mIsBound is set, so calls from the back button, cb_Finish
     * and onDestroy lead to one unbind.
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
     * Receives events from the rows; only value changes and the goto event are handled, while the
     * string and command callbacks do nothing.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackString(int idBtnParStr, byte[] data) {
        }

        @Override
        public void callingBack(int idBtnParStr, int val) {
            // A value chosen in row 72 is written to address 3426, and one chosen in row 158 to
            // address 3429; the state is set to 1 so the row shows the spinner until a later reply
            // sets the states again.
            if (idBtnParStr == 72) {
                SendReqSaveParam(3426,val);
                GlobalParam.param[72].SetState(1);
                RefreshStateParam();
                DosingMode_pH_disp(anim);
            }
            else if (idBtnParStr == 158) {
                SendReqSaveParam(3429,val);
                GlobalParam.param[158].SetState(1);
                RefreshStateParam();
                ModeAdapt_disp(anim);
            }
        }
        @Override
        public void callingBackCommand(int idBtnParStr, int numCommand) {
        }

        @Override
        public void callingBackGoto(int idBtnParStr) {
            // Row 41 unbinds the service and opens ActivityDetAlSens_pH, passing this activity's
            // name as the "lastActivity" extra.
            if (idBtnParStr == 41){
                doUnbindService();
                Intent intent = new Intent(ActivitySP3DosingMode.this, ActivityDetAlSens_pH.class);
                intent.putExtra("lastActivity", "ActivitySP3DosingMode");
                startActivity(intent);
            }
        }
    }

    /**
     * Runs on the Timer thread and only forwards each tick to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
