/*
 * Shows a menu screen for the selected BLE device with two rows that open the input-assignment and
 * output-assignment screens. onCreate writes this screen's wait lengths and characteristic into
 * GlobalParam, then starts a 100 ms timer whose ticks go through a handler to TimerTick. TimerTick
 * reveals the list once the bound BluetoothLeService reports a connection. onResume binds the
 * service; once connected, the service's replies reach ParsingAnswerServer through cbBLEServ and
 * update the time display. The back button, back press and row taps all unbind before starting
 * another screen, and onStop cancels the timers and finishes the activity.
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

public class ActivityJuniorProSetPerifery extends AppCompatActivity {
    public final String TAG = "ActivityJuniorProSetPerifery";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; LEN_WAIT_WRITE goes to
     * LEN_WAIT_WRITE_CURR, which SendReqSaveParam reads back when queuing a write.
     */
    private static final int LEN_WAIT_READ = 22;
    private static final int LEN_WAIT_WRITE = 1;

    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrSetPefiferyIn, btnParStrSetPefiferyOut;

    AnimationDrawable mAnimation;
    /**
     * Set true by cb_IsConn and reset in onPause; TimerTick asks the service directly instead.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;
    private BluetoothLeService mBluetoothLeService;
    private LinearLayout LL_JuniorProSetting_List;
    private Handler handler_tim;
    private Timer timer;
    private String mDeviceAddress, mDeviceName;
    private TextView mTextView;
    Animation anim, anim_small;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_setting);

        // These are shared static values, so they hold this screen's settings only until another
        // screen writes them.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY;

        // The no-argument Handler attaches to the looper of the thread running onCreate, the main
        // thread, so TimerTick can touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick is immediate, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        // The ids 30 and 31 are the values callingBackGoto compares against to choose the next
        // screen; changing one here means changing it there.
        btnParStrSetPefiferyIn = new BtnParamString(this, 30, "НАЗНАЧЕНИЕ ВХОДОВ", 0);
        btnParStrSetPefiferyOut = new BtnParamString(this, 31, "НАЗНАЧЕНИЕ ВЫХОДОВ", 0);
        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProSetting_List.addView(btnParStrSetPefiferyIn);
        LL_JuniorProSetting_List.addView(btnParStrSetPefiferyOut);
        // Stays hidden until TimerTick sees a connected service; nothing hides it again
        // afterwards.
        LL_JuniorProSetting_List.setVisibility(View.GONE);
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a static method on BtnParamString, not on either row
        // instance.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        // Same steps as onBackPressed: unbind first so the service is released before the next
        // screen starts; any exception is swallowed.
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProSetPerifery.this, ActivityJuniorProService.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorProSetPerifery.this, ActivityJuniorProService.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private synchronized void IconConnectStateDisp(int state) {
// state    0 - не подключен
//         1 - соединяется
//         2 - подключен

        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
        // Values other than 0, 1 or 2 leave the current background. Only state 0 uses an
        // AnimationDrawable, which has to be started explicitly after it becomes the background.
        if (state == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void RefreshStateParam() {
        // Only loads the rotation animations into fields; nothing here starts them.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);            // анимация загрузки (большая)
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);//            анимация загрузки (маленькая)
    }

    /**
     * Builds a 12-byte frame: device code, two zero bytes, five password bytes, then a 16-bit
     * address and a 16-bit value, each high byte first. For addr_elem 0x0123 and value 300
     * (0x012C), bytes 8..11 are 0x01, 0x23, 0x01, 0x2C. The password must have at least five bytes
     * in the default charset, or indexing throws.
     */
    private void SendReqSaveParam(int addr_elem, int value) {

        byte[] str_passw;
        str_passw = GlobalParam.ble_password.getBytes();
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];
        byte[] data = {
                GlobalParam.BLE_CODE_DEV_CURR,             // 0 код устройства

                0x0,                                 // 1 команда на запись в энергонезависимую память

                0x0,                 // 2

                pass0,                 //  3 hex 4  пароль

                pass1,                 //  4 hex 3

                pass2,                 //  5 hex 2

                pass3,                 //  6 hex 1

                pass4,                 //  7 hex 0

                (byte) ((addr_elem >> 8) & 0xFF),                 // 8 MSB
                (byte) (addr_elem & 0xFF),                 // 9 LSB

                (byte) ((value >> 8) & 0xFF),                 // 10 MSB
                (byte) (value & 0xFF),                  // 11 LSB
        };
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued only while the link is connected; the flag below is still set whenever a
                // service is bound.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes the next ParsingAnswerServer call skip its refresh and clear the flag, so one
            // reply after a write is ignored for state purposes.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    void TimerTick() {
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reply must be at least 21 bytes long, because indexes up to 20 are read; a shorter array
     * throws.
     */
    private void ParsingAnswerServer(final byte[] rx_mess) {
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte byte15 = rx_mess[15];
        byte byte16 = rx_mess[16];
        byte byte17 = rx_mess[17];
        byte byte18 = rx_mess[18];
        byte byte19 = rx_mess[19];
        byte byte20 = rx_mess[20];

// отображение текущего времени
        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // Shown as byte 10, byte 9, byte 8 joined by colons, so the order in the reply is the
        // reverse of the display.
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        // With no write pending, every parameter is marked as confirmed and the animations
        // reloaded. After SendReqSaveParam, the first reply only clears the flag and the second
        // one refreshes.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops each row's own timer so the rows do not keep running once the screen stops.
     */
    private void btnFinish() {
        btnParStrSetPefiferyIn.TimerCancel();
        btnParStrSetPefiferyOut.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding becomes true only in onServiceConnected and onPause clears it, so each
        // resume after a pause binds again.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null) {
            // On the first resume the reference is still null because binding completes
            // asynchronously, so only later resumes reach ResendResume.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled, which fits finish below: once stopped, this
        // screen is never resumed.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second call after a navigation unbind does nothing, because mIsBound is already false.
        doUnbindService();
    }

    /************************************************************************************************/
// для обработки BLE
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            // Every reply the service delivers is handed straight to ParsingAnswerServer for
            // parsing and display.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // The service can end this screen itself: unbind first, then finish.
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
     * mIsBound guards doUnbindService so unbindService runs once per bind; mIsBounding records
     * that onServiceConnected has run and stops onResume from binding again.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Callbacks are registered before OpenBLE so events raised while opening already reach
            // this screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes TimerTick and SendReqSaveParam skip the service until a
            // new connection arrives.
            mBluetoothLeService = null;
            mIsBounding = false;
        }

    };

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
        // mServiceConnection.onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
// Detach existing connection.
            if (mBluetoothLeService != null) {
                // CloseBLE is called while the reference is still valid, before unbinding releases
                // the service.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    /************************************************************************************************/

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackString(int BtnParStringId, byte[] str) {
        }

        @Override
        public void callingBackCommand(int BtnParStringId, int command) {
        }

        @Override
        public void callingBack(int BtnParStringId, int Result) {
        }

        @Override
        public void callingBackGoto(int BtnParStringId) {
// нажатие на кнопку
            if (BtnParStringId == 30) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProSetPerifery.this, ActivityJuniorProSetPeriferyIn.class);
                startActivity(intent);
            } else if (BtnParStringId == 31) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProSetPerifery.this, ActivityJuniorProSetPeriferyOut.class);
                startActivity(intent);
            }
        }
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // The empty message only carries a signal; handleMessage ignores its contents and
            // calls TimerTick on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

}
