/*
 * Activity for a selected BLE device's peripheral settings: two rows open the input and output
 * assignment screens, and two on/off rows control two "Автокран" channels. onResume binds
 * BluetoothLeService, and the service pushes each received packet through cbBLEServ into
 * ParsingAnswerServer. The parser stores the channel values in the shared GlobalParam.param[174]
 * and [175] and redraws the rows. A toggle sends a write request, marks its parameter state 1 and
 * shows a spinner until a later packet refreshes the states. A 100 ms timer reveals the settings
 * list once the service reports it is connected.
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

public class ActivitySPBLSetPerifery extends AppCompatActivity
{
    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; ParsingAnswerServer indexes up to
     * rx_mess[27], which needs a packet of at least these 28 bytes.
     */
    private static final int LEN_WAIT_READ = 28;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the service's
     * write queue.
     */
    private static final int LEN_WAIT_WRITE = 1;
    private TextView mTextView;
    /**
     * The trailing numbers are the ids given to each BtnParamString: 30 and 31 come back through
     * callingBackGoto, and 174 and 175 through callingBack, where they also index
     * GlobalParam.param.
     */
    private BtnParamString btnParStrSetPefiferyIn; //30
    private BtnParamString btnParStrSetPefiferyOut; //31
    private BtnParamString btnParStrAutokranEn1; //174
    private BtnParamString btnParStrAutokranEn2; //175
    private String mDeviceName;
    private String mDeviceAddress;
    private LinearLayout LL_SPBLSetting_List;
    Animation anim;
    Animation anim_small;
    public final String TAG = "ActivitySPBLSetPerifery";
    /**
     * Set from bit 0x01 (channel 1) and bit 0x02 (channel 2) of byte 21 of each parsed packet;
     * when set, the shown value gets an "(OK)" prefix.
     */
    private boolean fl_is_connected_autokran1 = false;
    private boolean fl_is_connected_autokran2 = false;
    /**
     * Set by the service's cb_IsConn callback and cleared again in onPause.
     */
    private boolean fl_is_connected = false;
    private boolean flDelayRefreshStatus;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private int check_pos;
    //**********************************
    //функции для общения с сервисом bluetooth BLE
    //**********************************
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] mess) {
            ParsingAnswerServer(mess);
        }

        @Override
        public void cb_Finish() {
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

    //************************************
    //Application BLE Service
    private BluetoothLeService mBluetoothLeService;
    /**
     * mIsBound decides whether doUnbindService does anything. mIsBounding is set once the
     * connection is made and cleared in onPause, so the next onResume binds again.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callbacks are registered before OpenBLE, so packets produced after opening reach
            // this activity.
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
    //************************************
    //************************************

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackGoto(int addrGoto) {
            if (addrGoto == 30) {
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLSetPerifery.this, ActivitySPBLSetPeriferyIn.class);
                startActivity(intent);
            }
            else if (addrGoto == 31) {
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLSetPerifery.this, ActivitySPBLSetPeriferyOut.class);
                startActivity(intent);
            }
        }
        @Override
        public void callingBack(int elem, int val) {
            if (elem == 174) {
                // Row 174 writes device address 350, row 175 writes 351. For example, switching
                // row 174 to 1 sends the address bytes 0x01,0x5E and the value bytes 0x00,0x01.
                SendReqSaveParam(350, val);
                // State 1 means a write is pending, so the refresh that follows draws the spinner
                // instead of the value until a packet updates the states.
                GlobalParam.param[174].SetState(1);
                RefreshStateParam();
                AutokranEn1_disp(anim);
            }
            else if (elem == 175) {
                SendReqSaveParam(351, val);
                GlobalParam.param[175].SetState(1);
                RefreshStateParam();
                AutokranEn2_disp(anim);
            }
        }

        @Override
        public void callingBackCommand(int command, int args) {
        }
        @Override
        public void callingBackString(int id_parametr, byte[] buff) {
        }
    }

    /**
     * Sets the global read length, write length and characteristic for this screen. It starts the
     * 100 ms tick, fills the header with the device name and address, and builds the four rows in
     * a hidden list. The service itself is bound later, in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY;

        // Timer runs its task on a background thread, so TimerTick is routed through this Handler
        // to touch views on the thread the Handler was created on.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick(); //Interrupt 100 ms
            }
        };
        timer = new Timer();
        // First tick immediately, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //********************************
        mDeviceAddress  = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName     = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Stored globally as the address of the device currently being worked with.
        GlobalParam.currDeviceAddress = mDeviceAddress;
        //********************************************
        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);
        //*********************************************
        btnParStrSetPefiferyIn  = new BtnParamString(this, 30, "НАЗНАЧЕНИЕ ВХОДОВ", 0x00);
        btnParStrSetPefiferyOut = new BtnParamString(this, 31, "НАЗНАЧЕНИЕ ВЫХОДОВ", 0x00);
        // The two channel rows take GlobalParam.OnOffStr as their value labels; the displayed text
        // indexes that same array with the parameter value.
        btnParStrAutokranEn1    = new BtnParamString(this, 174, "Автокран 1:",  0x13, GlobalParam.OnOffStr);
        btnParStrAutokranEn2    = new BtnParamString(this, 175, "Автокран 2:",  0x13, GlobalParam.OnOffStr);
        //*********************************************
        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrSetPefiferyIn);
        LL_SPBLSetting_List.addView(btnParStrSetPefiferyOut);
        LL_SPBLSetting_List.addView(btnParStrAutokranEn1);
        LL_SPBLSetting_List.addView(btnParStrAutokranEn2);
        // Stays hidden until TimerTick sees a connected service; nothing in this class hides it
        // again.
        LL_SPBLSetting_List.setVisibility(View.GONE);
        // The callback is registered through a static BtnParamString method, not per row.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        // Resets the shared parameter states before the first draw, so the rows start from that
        // state and not from values another screen left behind.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();
        //********************************
        //Назад
        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        // Does the same as onBackPressed: unbind, then open ActivitySPBLService. Any exception is
        // swallowed.
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    // создаем Intent для вызова другой Activity
                    Intent intent = new Intent(ActivitySPBLSetPerifery.this, ActivitySPBLService.class);
                    // запуск Activity
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        //********************************
    }

    //**********************************
    //функция выполняется при нажатии на кнопку НАЗАД руки.
    @Override
    public void onBackPressed() {
        // super is not called, so instead of the default back step this opens ActivitySPBLService;
        // onStop then finishes this activity.
        try {
            doUnbindService();
            // создаем Intent для вызова другой Activity
            Intent intent = new Intent(this, ActivitySPBLService.class);
            // запуск Activity
            startActivity(intent);
        } catch (Exception e) {
        }
    }
    //**********************************
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if (state == 0) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //**********************************
    private void AutokranEn1_disp(Animation anim) {
        // The value must be a valid index into GlobalParam.OnOffStr, since it picks the text
        // directly.
        if (GlobalParam.param[174].GetState() == 2) { //есть валидное значение
            if (fl_is_connected_autokran1) {
                btnParStrAutokranEn1.getTVParamVal().setText("(OK)" + GlobalParam.OnOffStr[GlobalParam.param[174].GetVal()]);
            } else {
                btnParStrAutokranEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[174].GetVal()]);
            }
            btnParStrAutokranEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutokranEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutokranEn1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[174].GetState() == 1) { //значение на сервере отличается от вводимого
            // Infinite repeat keeps the spinner turning until a later redraw with state 2 or
            // another state calls clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutokranEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutokranEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutokranEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //значение не валидно!!!
            btnParStrAutokranEn1.getTVParamVal().setText("---");
            btnParStrAutokranEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutokranEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutokranEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    //**********************************
    private void AutokranEn2_disp(Animation anim) {
        // Mirrors AutokranEn1_disp for parameter 175, using the channel-2 flag from bit 0x02.
        if (GlobalParam.param[175].GetState() == 2) { //есть валидное значение
            if (fl_is_connected_autokran2) {
                btnParStrAutokranEn2.getTVParamVal().setText("(OK)" + GlobalParam.OnOffStr[GlobalParam.param[175].GetVal()]);
            } else {
                btnParStrAutokranEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[175].GetVal()]);
            }
            btnParStrAutokranEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutokranEn2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[175].GetState() == 1) { //значение на сервере отличается от вводимого
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutokranEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutokranEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //значение не валидно!!!
            btnParStrAutokranEn2.getTVParamVal().setText("---");
            btnParStrAutokranEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutokranEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    //**********************************
    private void RefreshStateParam() {
        // Both animations are reloaded on every refresh, so each redraw starts a new Animation
        // object; the display methods receive anim.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        //*************************************
        AutokranEn1_disp(anim);
        AutokranEn2_disp(anim);
    }

    //**********************************
    private void SendReqSaveParam(int addr, int val) {
        // Builds a 12-byte write packet. Byte 0 is the device code, bytes 1–2 are zero, and bytes
        // 3–7 are the first five bytes of GlobalParam.ble_password. Bytes 8–9 are the address and
        // bytes 10–11 the value, each high byte first. For example, addr 351 with val 0 gives
        // 0x01,0x5F,0x00,0x00.
        byte[] data;

        byte[] str_passw;
        byte bp0, bp1, bp2, bp3, bp4;

        // A password shorter than five bytes makes the following indexing throw
        // ArrayIndexOutOfBoundsException.
        str_passw = GlobalParam.ble_password.getBytes();
        bp0 = str_passw[0];
        bp1 = str_passw[1];
        bp2 = str_passw[2];
        bp3 = str_passw[3];
        bp4 = str_passw[4];
        //****************************************
        data = new byte[]{
                GlobalParam.BLE_CODE_DEV_CURR,
                0,
                0,
                bp0,
                bp1,
                bp2,
                bp3,
                bp4,
                (byte) ((addr >> 8) & 0xFF),
                (byte) ((addr) & 0xFF),
                (byte) ((val >> 8) & 0xFF),
                (byte) ((val) & 0xFF)
        };
        //**********************************
        if (mBluetoothLeService != null) { //Если поддержка работы с bluetooth le
            //*************************************
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued only while the GATT profile state is STATE_CONNECTED; otherwise nothing
                // is sent.
                mBluetoothLeService.ResendsetDataToQueue(
                        data,
                        data.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. The next parsed packet then only clears the flag
            // and skips the state reset and redraw, and the packet after that refreshes normally.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //**********************************
    private void SetDispParam() {
    }

    //**********************************
    // TIMER - helper class to perform task by scheduler
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's thread and only posts an empty message; the work happens in
         * TimerTick.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    private Handler handler_tim;
    private Timer timer;

    //**********************************
    void TimerTick() {
        // <---------------------------------------------
        //обработка попытки переподключения и отображения иконки подключения
        if (mBluetoothLeService != null) { //Если поддержка работы с bluetooth le
            // Once connected, the list is made visible on every tick.
            if (mBluetoothLeService.isConnected()) { //если уже подключен
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
        //*****************************************
    }

    //**********************************
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Reads a status packet. Bytes 10, 9 and 8 are shown joined with ":" in the time field.
        // Bytes 26 and 27 become the values of parameters 174 and 175. Byte 21 supplies the flag
        // bits.
        int flags;
        TextView TV_SPBLSetting_Time;

        int fl_len = rx_mess.length;
        byte b;


        // Only the read of byte 21 is kept, as flags. These reads still throw for a packet shorter
        // than 25 bytes.
        b = rx_mess[15];
        b = rx_mess[16];
        b = rx_mess[17];
        b = rx_mess[18];
        b = rx_mess[19];
        b = rx_mess[20];
        b = rx_mess[21];
        // Byte-to-int conversion sign-extends, but that leaves bits 0x01 and 0x02 unchanged.
        flags = b;
        b = rx_mess[22];
        b = rx_mess[23];
        b = rx_mess[24];
        //**********************************
        TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Each value is built from a zero high byte and the packet byte.
        GlobalParam.param[174].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[26]));
        GlobalParam.param[175].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[27]));

        if ((flags & 0x01) != 0) {
            fl_is_connected_autokran1 = true;
        } else {
            fl_is_connected_autokran1 = false;
        }
        if ((flags & 0x02) != 0) {
            fl_is_connected_autokran2 = true;
        } else {
            fl_is_connected_autokran2 = false;
        }

        // Without a pending write, all parameter states are set through SetParamStateAllYes and
        // the rows are redrawn. The packet right after a write only clears the flag set in
        // SendReqSaveParam.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            //***********************************
            RefreshStateParam();
            //***********************************
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    //************************************
    //остановка таймеров кнопок
    private void btnFinish() {
        // Stops the internal timers of all four rows; called from onStop.
        btnParStrSetPefiferyIn.TimerCancel();
        btnParStrSetPefiferyOut.TimerCancel();
        btnParStrAutokranEn1.TimerCancel();
        btnParStrAutokranEn2.TimerCancel();
    }

    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Rebinds when onPause has cleared mIsBounding. ResendResume only runs if a service
        // reference is still held from an earlier connection.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared here, so the next onResume binds again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled; the finish() below means a fresh instance, and
        // a new timer from onCreate, is used next time.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The activity ends as soon as it is no longer visible, so this screen is not kept in the
        // back stack.
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound, so after an earlier unbind (back button, navigation, service
        // finish) this does nothing.
        doUnbindService();
    }

    //Open BLE Service
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later in
        // onServiceConnected, so mBluetoothLeService can still be null right after this call.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // mServiceConnection - ServiceConnection for your Service
        bindService(gattServiceIntent, mServiceConnection, this.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //Close BLE Service
    void doUnbindService() {
        // CloseBLE runs before unbinding while the service reference is still available; clearing
        // mIsBound makes repeated calls no-ops.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            { // Detach your existing connection.
                unbindService(mServiceConnection);
                mIsBound = false;
                Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        }
    }



    /**
     * Анимация при подключении к BLE
     */
    AnimationDrawable mAnimation;
}
