/*
 * An Android screen for the selected Bluetooth LE device that shows the device's name and address,
 * a connection icon and the device time, and offers two buttons that open the input-assignment and
 * output-assignment screens. onCreate publishes this screen's wait lengths and characteristic to
 * GlobalParam, then starts a 100 ms Timer whose task posts to a Handler, so that TimerTick runs on
 * the UI thread and reveals the button list once the service reports a connection. onResume binds
 * BluetoothLeService; onServiceConnected registers cbBLEServ and opens BLE, after which incoming
 * messages reach ParsingAnswerServer. Every way out of the screen calls doUnbindService, which
 * closes BLE, before it starts the next activity.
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

public class ActivitySP10SetPerifery extends AppCompatActivity {
    public final String TAG = "ActivitySP10SetPerifery";
    private Handler handler_tim;
    private Timer timer;

    AnimationDrawable mAnimation;
    Animation anim, anim_small;
    private String mDeviceName, mDeviceAddress;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    private LinearLayout LL_SP10Setting_List;
    private BtnParamString btnParStrSetPefiferyIn;
    private BtnParamString btnParStrSetPefiferyOut;

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; LEN_WAIT_WRITE is copied into
     * GlobalParam.LEN_WAIT_WRITE_CURR.
     */
    static private final int LEN_WAIT_READ = 0x16;
    static private final int LEN_WAIT_WRITE = 1;
    private boolean flDelayRefreshStatus;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);
        // These globals are set before the service is bound, so the shared service reads this
        // screen's characteristic and lengths rather than those of the previous screen.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY;

        // Created on the UI thread, so it handles messages there; the Timer thread must not touch
        // views, so UpdateTimeTask only sends an empty message and the view work happens in
        // TimerTick.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires at once and later ticks every 100 ms, until onStop cancels the
        // timer.
        timer.schedule(new UpdateTimeTask(), 0, 100); // каждые 100 милисекунд

        // GlobalParam.BLE_Sel_Device must already be set by an earlier screen; if it is null this
        // line throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // The ids 30 and 31 are the values that callingBackGoto compares to choose the next
        // activity.
        btnParStrSetPefiferyIn = new BtnParamString(this, 30, "НАЗНАЧЕНИЕ ВХОДОВ", 0); // кнопка НАЗНАЧЕНИЕ ВХОДОВ
        btnParStrSetPefiferyOut = new BtnParamString(this, 31, "НАЗНАЧЕНИЕ ВЫХОДОВ", 0); // кнопка НАЗНАЧЕНИЕ ВЫХОДОВ
        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrSetPefiferyIn);
        LL_SP10Setting_List.addView(btnParStrSetPefiferyOut);

        // The list stays hidden until TimerTick sees a connected service.
        LL_SP10Setting_List.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is handed to a static method of BtnParamString, which is how the button
        // presses reach callingBackGoto below.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
        // All parameters are marked as received before any device answer arrives;
        // RefreshStateParam then only loads the rotation animations.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Назад
        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unbind comes first, so BLE is closed before the service screen opens; any
                // exception is swallowed, and the user then stays on this screen.
                try {
                    doUnbindService();
                    Intent intent=new Intent(ActivitySP10SetPerifery.this, ActivitySP10Service.class);
                    startActivity(intent);
                } catch (Exception ex) {}
            }
        });
    }

    @Override
    public void onBackPressed(){
        try {
            doUnbindService();
            Intent intent=new Intent(ActivitySP10SetPerifery.this, ActivitySP10Service.class);
            startActivity(intent);
        } catch (Exception ex) {}
    }

    /**
     * State 0 starts the animated icon, 1 shows connecting and 2 shows connected; any other value
     * leaves the icon as it was. It is called through cb_IconState from the service.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        if(state == 0) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if(state == 1) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if(state == 2) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void RefreshStateParam() {
        // The animations are only loaded into the fields here; nothing in this class starts them.
        anim = AnimationUtils.loadAnimation(ActivitySP10SetPerifery.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivitySP10SetPerifery.this, R.anim.rotate_small);
    }

    private void SendReqSaveParam(int addrElem, int value) {
        byte by0 = GlobalParam.ble_password.getBytes()[0];
        byte by1 = GlobalParam.ble_password.getBytes()[1];
        byte by2 = GlobalParam.ble_password.getBytes()[2];
        byte by3 = GlobalParam.ble_password.getBytes()[3];
        byte by4 = GlobalParam.ble_password.getBytes()[4];
        byte[] data = {
                GlobalParam.BLE_CODE_DEV_CURR,          // адрес устройств
                0x00,                                   // команда 0
                0x00, by0, by1, by2, by3, by4,          // ПАРОЛЬ
                (byte) ((addrElem >> 8) & 0xFF),        // адрес элемента 1
                (byte) (addrElem & 0xFF),               // адрес 2
                (byte) ((value >> 8) & 0xFF),           // значение 1
                (byte) (value & 0xFF)                   // значение 2
        };

        if (mBluetoothLeService != null) {
            if ((mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED))
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Признак задержки на приход нового Статуса
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Runs every 100 ms on the UI thread. Once the service reports a connection, the list is made
     * visible, and nothing here hides it again.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SP10Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    private void btnFinish() {
        // The buttons have timers of their own, and these are cancelled together with the
        // activity's timer in onStop.
        btnParStrSetPefiferyIn.TimerCancel();
        btnParStrSetPefiferyOut.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v ("ActivitySP10SetPerifery", "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume after a pause binds again.
        if (!mIsBounding)
            doBindService();
        // ResendResume and ResendPause tie the service's resend queue to whether this screen is in
        // the foreground.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v ("ActivitySP10SetPerifery", "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again; the finish() that follows makes sure this
        // instance is never resumed with a dead timer.
        timer.cancel();
        btnFinish();
        Log.v ("ActivitySP10SetPerifery", "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so if the back button has already unbound, this call
        // does nothing.
        doUnbindService();
    }

    private void ParsingAnswerServer(byte[] rx_mess) {
        // The message must hold at least 21 bytes, because indices up to 20 are read; a shorter
        // message throws ArrayIndexOutOfBoundsException.
        int mess_len = rx_mess.length;
        Log.v("ActivitySP10SetPerifery", String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Общие
        byte ble_rc_NT = rx_mess[10];        // байты с датой-временем
        byte ble_rc_ET = rx_mess[9];
        byte ble_rc_OT = rx_mess[8];

        byte ble_rc_tab15 = rx_mess[15];
        byte ble_rc_tab16 = rx_mess[16];
        byte ble_rc_tab17 = rx_mess[17];
        byte ble_rc_tab18 = rx_mess[18];
        byte ble_rc_tab19 = rx_mess[19];
        byte ble_rc_tab20 = rx_mess[20];

        // Время
        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // Bytes 10, 9 and 8 are each converted by MyConvert.ConvByteToStr and joined with colons
        // in that order.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(ble_rc_NT) + ":" + MyConvert.ConvByteToStr(ble_rc_ET) + ":" + MyConvert.ConvByteToStr(ble_rc_OT));

        // While the service's delay flag is set, one status message is let through without marking
        // the parameters as confirmed, and the flag is cleared; the message after that one marks
        // them all again.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. mIsBound becomes true at once,
        // before onServiceConnected arrives, so doUnbindService will unbind even if the connection
        // has not completed.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v("ActivitySP10SetPerifery", "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // CloseBLE runs before unbinding, so the screen opened next starts its own BLE
                // session through its own binding.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v("ActivitySP10SetPerifery", "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private BluetoothLeService mBluetoothLeService;
    // Interfase Servisa Callback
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

    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume reads it to
     * decide whether to bind.
     */
    boolean mIsBounding = false; // связанность с сервисом

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE, so icon and parse events from the start
            // of the connection reach this screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The platform calls this only when the service connection is lost unexpectedly; after
            // it, TimerTick and the lifecycle methods skip their service calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val) {
        }

        @Override
        public void callingBackCommand(int id, int command) {
        }

        @Override
        public void callingBackString(int id, byte[] string) {
        }

        @Override
        public void callingBackGoto(int id) {
            // Each branch unbinds, which closes BLE, before it opens the matching assignment
            // screen; any other id does nothing.
            if (id == 30) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10SetPerifery.this, ActivitySP10SetPeriferyIn.class);
                startActivity(intent);
            } else if (id == 31) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10SetPerifery.this, ActivitySP10SetPeriferyOut.class);
                startActivity(intent);
            }
        }
    }
}
