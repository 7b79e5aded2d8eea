/*
 * Shows a Bluetooth LE statistics menu for the pool device chosen earlier, as a list of eight
 * buttons that each open a separate statistics screen. onCreate writes the packet lengths and
 * characteristic into GlobalParam, builds the buttons and starts a 100 ms timer; onResume binds
 * BluetoothLeService, and onServiceConnected registers cbBLEServ and opens the link. Replies come
 * back through cb_SendToParse into ParsingAnswerServer, which updates the device time label. The
 * list stays hidden until a timer tick finds the service connected. Every navigation away unbinds
 * the service first, and onStop ends the activity.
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

/**
 * Activity state is shared between the lifecycle methods, the timer handler and the service
 * callbacks, all of which reach the same BluetoothLeService reference.
 */
public class ActivityJuniorStatLog extends AppCompatActivity
{
    public final String TAG = "ActivityJuniorSetting";

    private BtnParamString  btnParStrStatDosing_pH;
    private BtnParamString  btnParStrStatDosing_Cl;

    private BtnParamString  btnParStrStatParam_pH;
    private BtnParamString  btnParStrStatParam_Rx;
    private BtnParamString  btnParStrStatParam_T;

    private BtnParamString  btnParStrStat24Param_pH;
    private BtnParamString  btnParStrStat24Param_Rx;
    private BtnParamString  btnParStrStat24Param_T;

    Animation anim;
    Animation anim_small;

    private String mDeviceName;
    private String mDeviceAddress;
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    /**
     * Copied into GlobalParam in onCreate so the service expects 22-byte replies;
     * ParsingAnswerServer reads indexes up to 20, which fits inside that length.
     */
    private static final int LEN_WAIT_READ = 22;     // длина пакета для чтения
    private static final int LEN_WAIT_WRITE = 1;     // длина пакета для записи

    private BluetoothLeService mBluetoothLeService;
    private TextView mTextView;

    private boolean flDelayRefreshStatus;

    private Timer            timer;
    private Handler          handler_tim;

    AnimationDrawable      mAnimation;
    private LinearLayout LL_JuniorSetting_List;

    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);

        setContentView(R.layout.activity_junior_setting);

        // These globals are set before the service is bound in onResume, so the service already
        // uses this screen's packet lengths and characteristic when OpenBLE runs.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;

        // The Handler is built on the main thread in onCreate, so a message sent from the Timer
        // thread runs TimerTick on the main thread, where views may be touched.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires at once, then one every 100 ms, until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // A device must already be in GlobalParam.BLE_Sel_Device, or this line throws. The shown
        // name comes from ActivityMainWin.GetDeviceMyName, which is given the address and the name
        // the device reports.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // The numeric ids are the ones callingBackGoto switches on to pick the statistics
        // activity, so a new button needs a matching branch there.
        btnParStrStatDosing_pH = new BtnParamString(this, 16, "pH ДОЗ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatDosing_Cl = new BtnParamString(this, 17, "Cl ДОЗ.ЗА ПОСЛ.30ДН.", 0);

        btnParStrStatParam_pH = new BtnParamString(this, 18, "pH ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_Rx = new BtnParamString(this, 20, "Rx ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_T = new BtnParamString(this, 21, "tC ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);

        btnParStrStat24Param_pH = new BtnParamString(this, 22, "pH ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_Rx = new BtnParamString(this, 24, "Rx ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_T = new BtnParamString(this, 25, "tC ЗНАЧ.ЗА ПОСЛ.24Ч", 0);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);

        LL_JuniorSetting_List.addView(btnParStrStatDosing_pH);
        LL_JuniorSetting_List.addView(btnParStrStatDosing_Cl);
        LL_JuniorSetting_List.addView(btnParStrStatParam_pH);
        LL_JuniorSetting_List.addView(btnParStrStatParam_Rx);
        LL_JuniorSetting_List.addView(btnParStrStatParam_T);
        LL_JuniorSetting_List.addView(btnParStrStat24Param_pH);
        LL_JuniorSetting_List.addView(btnParStrStat24Param_Rx);
        LL_JuniorSetting_List.addView(btnParStrStat24Param_T);
        // The list starts hidden; TimerTick makes it visible only once the bound service reports a
        // connection.
        LL_JuniorSetting_List.setVisibility(View.GONE);

        // Sets the range of parameter slot 21 to run from 0 to the number of entries in
        // GlobalParam.LoadPool.
        GlobalParam.param[21].SetValMin(0);
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The buttons are built before this call, and from here on their taps are routed to
        // BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The service is unbound, and through CloseBLE its link closed, before the
                    // next activity starts. Any exception from either step is swallowed, so the
                    // back button never crashes the screen.
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityJuniorSetting.class);
                    startActivity(intent);
                }
                catch (Exception ignored)
                {
                }

            }
        });
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            doUnbindService();
            Intent intent = new Intent(this, ActivityJuniorSetting.class);
            startActivity(intent);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Maps the service's state code to the icon: 0 starts the looping anim_connect animation, 1
     * shows the connecting image and 2 the connected image. Any other value leaves the icon
     * unchanged.
     */
    private synchronized void IconConnectStateDisp(int isConnect)
    {
        ImageView IV_JuniorSetting_StateConnect;

        IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);
        if (isConnect == 0)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (isConnect == 1)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (isConnect == 2)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Only reloads the two rotation animations. It runs once in onCreate and again after every
     * status reply that is not suppressed.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }


    /**
     * Builds a 12-byte write packet. Byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to
     * 7 are the first five password bytes, bytes 8 and 9 hold the address and bytes 10 and 11 the
     * value, each high byte first. For example, addr_elem 274 becomes 0x01 0x12 and value 300
     * becomes 0x01 0x2C; bits above 16 are dropped.
     */
    private void SendReqSaveParam(int addr_elem, int value)
    {
        byte pass0, pass1, pass2, pass3, pass4;
        // The password must give at least five bytes in the platform default charset, or indexing
        // throws.
        byte[] ble_password_bytes = GlobalParam.ble_password.getBytes();

        pass0 = ble_password_bytes[0];
        pass1 = ble_password_bytes[1];
        pass2 = ble_password_bytes[2];
        pass3 = ble_password_bytes[3];
        pass4 = ble_password_bytes[4];

        final byte[] writedata = new byte[]
                { GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, pass0, pass1, pass2, pass3, pass4,
                        (byte) ((addr_elem >> 8) & 0xFF), (byte) ((addr_elem) & 0xFF),
                        (byte) ((value >> 8) & 0xFF), (byte) ((value) & 0xFF) };

        // The packet is queued only while the link is connected, but the delay flag is set
        // whenever the service is bound. The next status reply is then skipped, even if nothing
        // was sent.
        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(writedata, writedata.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }


    /**
     * Runs on the main thread every 100 ms. Once shown, the list is never hidden again here.
     */
    void TimerTick()
    {
        if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected()))
        {
            LL_JuniorSetting_List.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Handles one reply passed from the service and shows three of its bytes as the device time.
     * It also decides whether this reply refreshes the parameter states or only clears the delay
     * flag set by a write.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // These reads need the message to be at least 21 bytes long; a shorter reply throws here.
        byte data_Val1 = rx_mess[6 + 9];
        byte data_Val2 = rx_mess[7 + 9];
        byte data_Val3 = rx_mess[8 + 9];
        byte data_Val4 = rx_mess[9 + 9];
        byte data_Val5 = rx_mess[10 + 9];
        byte data_Val6 = rx_mess[11 + 9];

        TextView TV_JuniorSetting_Time    = findViewById(R.id.TV_JuniorSetting_Time);
        // The label shows bytes 10, 9 and 8 in that order, each converted by MyConvert and joined
        // with colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // With no write pending, all parameter states are marked as received and the animations
        // reloaded. After a write, exactly one reply is skipped and the flag is cleared, so the
        // following reply refreshes again.
        if (! mBluetoothLeService.isFlDelayRefreshStatus())
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Cancels the timer inside each of the eight buttons. It is called from onStop so that no
     * button timer keeps running after the activity finishes.
     */
    private void btnFinish()
    {
        btnParStrStatDosing_pH.TimerCancel();
        btnParStrStatDosing_Cl.TimerCancel();
        btnParStrStatParam_pH.TimerCancel();
        btnParStrStatParam_Rx.TimerCancel();
        btnParStrStatParam_T.TimerCancel();
        btnParStrStat24Param_pH.TimerCancel();
        btnParStrStat24Param_Rx.TimerCancel();
        btnParStrStat24Param_T.TimerCancel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is true only between onServiceConnected and the next onPause or disconnect.
        // Because onPause clears it, every resume binds again.
        if (!mIsBounding)
        {
            doBindService();
        }

        if (mBluetoothLeService != null)
        {
                 // On the first resume the service is not yet bound, so this runs only when an
                 // earlier connection is still held.
                 mBluetoothLeService.ResendResume();
        }
    }

    // событие паузы активити
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared so the next onResume rebinds and the connection has to be
        // reported again through cb_IsConn.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null)
        {
                 mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The timer and button timers are stopped, then finish() is called. The activity never
        // survives going to the background; coming back always builds a new instance through
        // onCreate.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        doUnbindService();
    }
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService()
    {
        // Binding is asynchronous. mBluetoothLeService stays null until onServiceConnected runs,
        // and each use elsewhere checks for null first.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        // The BLE link is closed while the service reference is still held, and then the
        // connection is released. mIsBound is cleared so a second call does nothing until the next
        // bind.
        if (mIsBound)
        {
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast requires the local-binder pattern, with the service in the same process.
            // The callback is registered before OpenBLE so events from opening the link already
            // reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            // Automatically connects to the device upon successful start-up initialization.
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Dropping the reference makes TimerTick and SendReqSaveParam skip service calls.
            // Clearing mIsBounding lets the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Receives every event the service reports: parsed replies, a request to close,
     * connection-icon states and the connected notice.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(final byte[] rx_mess)
        {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish()
        {
            // When the service asks to finish, the activity unbinds first and then closes itself.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(final int isConnect)
        {
            IconConnectStateDisp(isConnect);
        }

        @Override
        public void cb_IsConn()
        {
            // Set here and cleared in onPause; it marks that the service has reported a connection
            // since the last resume.
            fl_is_connected = true;
        }

    };
    /**
     * Runs on the Timer's own thread and does no UI work itself; it only posts a message to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
                handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int state)
        {
        }

        @Override
        public void callingBackCommand(int id, int command)
        {
        }

        @Override
        public void callingBackString(int id, byte[] ValString)
        {
        }

        /**
         * Each id maps to one statistics activity. The service is unbound before the new screen
         * starts, and "lastActivity" tells that screen to return here. Ids with no matching branch
         * do nothing.
         */
        @Override
        public void callingBackGoto(int id)
        {
            if (id == 16)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStatDosing_pH.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
            else if (id == 17)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStatDosing_Cl.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }

            else if (id == 18)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStatParam_pH.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
            else if (id == 19)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStatParam_Cl.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
            else if (id == 20)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStatParam_Rx.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
            else if (id == 21)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStatParam_T.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
            else if (id == 22)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStat24Param_pH.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
            else if (id == 23)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStat24Param_Cl.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
            else if (id == 24)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStat24Param_Rx.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
            else if (id == 25)
            {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorStatLog.this, ActivityStat24Param_T.class);
                intent.putExtra("lastActivity", "ActivityJuniorStatLog");
                startActivity(intent);
            }
        }
    }
}
