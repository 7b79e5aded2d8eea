/*
 * Shows a statistics menu for the selected Bluetooth LE pool device and navigates to one detailed
 * statistics screen per row. onCreate sets shared globals, builds ten BtnParamString rows with ids
 * 16 to 25, and starts a 100 ms timer, while onResume binds BluetoothLeService. Once the service
 * connects, it opens the BLE link and reports back through cbBLEServ. Answers are routed to
 * ParsingAnswerServer and connection-state changes to IconConnectStateDisp. The list stays hidden
 * until a timer tick finds the service connected, and tapping a row unbinds the service before
 * starting the matching activity.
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

public class ActivityJuniorProStatLog extends AppCompatActivity {
    public final String TAG = "ActivityJuniorProSetting";

    /**
     * Expected answer length for reads on this screen; it is copied into GlobalParam in onCreate.
     */
    private static final int LEN_WAIT_READ = 22;
    private static final int LEN_WAIT_WRITE = 1;

    private BtnParamString btnParStrStatDosing_pH;
    private BtnParamString btnParStrStatDosing_Cl;
    private BtnParamString btnParStrStatParam_pH;
    private BtnParamString btnParStrStatParam_Cl;
    private BtnParamString btnParStrStatParam_Rx;
    private BtnParamString btnParStrStatParam_T;
    private BtnParamString btnParStrStat24Param_pH;
    private BtnParamString btnParStrStat24Param_Cl;
    private BtnParamString btnParStrStat24Param_Rx;
    private BtnParamString btnParStrStat24Param_T;

    private LinearLayout LL_JuniorProSetting_List;

    Animation anim;
    Animation anim_small;

    AnimationDrawable mAnimation;
    private boolean fl_is_connected = false;

    /**
     * The fields from check_pos down to mTextView are not referenced by any method in this class.
     */
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private Timer timer;
    private Handler handler_tim;

    private BluetoothLeService mBluetoothLeService;
    private boolean flDelayRefreshStatus;
    private String mDeviceAddress;
    private String mDeviceName;

    private TextView mTextView;

    /**
     * Callbacks the service invokes. Data goes to the parser, a finish request unbinds and closes
     * the activity, icon codes go to the connection indicator, and a connect notice sets
     * fl_is_connected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int type_icon) {
            IconConnectStateDisp(type_icon);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * Starts true, and doBindService sets it true again; doUnbindService clears it, so repeated
     * unbind calls (back navigation, then onDestroy) unbind only once.
     */
    boolean mIsBound = true;
    /**
     * True between onServiceConnected and onServiceDisconnected or onPause; onResume binds only
     * while it is false, so each resume after a pause binds again.
     */
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the service to return its LocalBinder, which holds when it runs in
            // the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if(mBluetoothLeService != null) {
                // Opening the BLE link here means communication starts only after the callbacks
                // are registered on the line above.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_setting);

        // These are shared globals, so any other screen that sets them replaces this screen's
        // values: read length 22, write length 1 and the statistics-log characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;

        // Timer tasks run on a background thread; the Handler is created on the UI thread, so
        // TimerTick runs there and can change view visibility.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Starts right away and ticks every 100 ms until onStop cancels it.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Requires a device to have been selected before this activity opens; the address is also
        // published to GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        // Статистика дозирования pH и Cl
        btnParStrStatDosing_pH = new BtnParamString(this, 16,"pH ДОЗ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatDosing_Cl = new BtnParamString(this, 17,"Cl ДОЗ.ЗА ПОСЛ.30ДН.", 0);

        btnParStrStatParam_pH = new BtnParamString(this, 18,"pH ЗНАЧ.ЗА ПОСЛ.30ДН.",0);
        btnParStrStatParam_Cl = new BtnParamString(this, 19,"Cl ЗНАЧ.ЗА ПОСЛ.30ДН.",0);
        btnParStrStatParam_Rx = new BtnParamString(this, 20,"Rx ЗНАЧ.ЗА ПОСЛ.30ДН.",0);
        btnParStrStatParam_T = new BtnParamString(this, 21,"tC ЗНАЧ.ЗА ПОСЛ.30ДН.",0);

        btnParStrStat24Param_pH = new BtnParamString(this, 22,"pH ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_Cl = new BtnParamString(this, 23,"Cl ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_Rx = new BtnParamString(this, 24,"Rx ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_T = new BtnParamString(this, 25,"tC ЗНАЧ.ЗА ПОСЛ.24Ч", 0);

        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProSetting_List.addView(btnParStrStatDosing_pH);
        LL_JuniorProSetting_List.addView(btnParStrStatDosing_Cl);
        LL_JuniorProSetting_List.addView(btnParStrStatParam_pH);
        LL_JuniorProSetting_List.addView(btnParStrStatParam_Cl);
        LL_JuniorProSetting_List.addView(btnParStrStatParam_Rx);
        LL_JuniorProSetting_List.addView(btnParStrStatParam_T);
        LL_JuniorProSetting_List.addView(btnParStrStat24Param_pH);
        LL_JuniorProSetting_List.addView(btnParStrStat24Param_Cl);
        LL_JuniorProSetting_List.addView(btnParStrStat24Param_Rx);
        LL_JuniorProSetting_List.addView(btnParStrStat24Param_T);
        // Hidden until TimerTick sees a connected service.
        LL_JuniorProSetting_List.setVisibility(View.GONE);

        GlobalParam.param[21].SetValMin(0);
        // Constrains parameter 21 to the range 0 to the number of LoadPool entries; for example,
        // with four entries the range is 0 to 4.
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers this activity's callback object with BtnParamString, so row taps reach
        // callingBackGoto below.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Обработчик нажатий кнопки Назад
        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Unbinds first so the BLE link is closed before the settings screen starts;
                    // any exception is ignored and leaves the user on this screen.
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityJuniorProSetting.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        try {
            // Unlike the default behaviour, back starts the settings activity instead of only
            // finishing; onStop then finishes this one.
            doUnbindService();
            Intent intent = new Intent(this, ActivityJuniorProSetting.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Отображает анимацию состояния соединения
     * @param type_icon - тип иконки 0-не соединен, 1-идет соединение, 2-установлено соединение
     */
    private synchronized void IconConnectStateDisp(int type_icon){
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
        // Code 0 starts the frame animation from anim_connect; any value other than 0, 1 or 2
        // leaves the indicator unchanged.
        if(type_icon == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background must be an AnimationDrawable for this cast, which holds only for the
            // anim_connect resource set just above.
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(type_icon == 1){
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(type_icon == 2){
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void RefreshStateParam(){
        // Loads fresh rotate animations into the shared fields on each call; it is called once in
        // onCreate and again from ParsingAnswerServer.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    private void SendReqSaveParam(int addr_elem, int val) {
        byte[] data = null;
        // The password must be at least five bytes, since indexes 0 to 4 are copied into the
        // frame.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        // Twelve-byte frame: device code, two zero bytes, five password bytes, then addr_elem and
        // val as big-endian 16-bit values. For example, addr_elem 0x0123 gives 0x01, 0x23, and val
        // 300 gives 0x01, 0x2C.
        data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4]
                , (byte)((addr_elem>>8) & 0x00FF), (byte)(addr_elem & 0x00FF), (byte)((val>>8) & 0x00FF), (byte)(val & 0x00FF)
        };

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Sent only while the link is connected, through the service's resend queue as a
                // write that waits for a reply of GlobalParam.LEN_WAIT_WRITE_CURR bytes.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was sent; ParsingAnswerServer then skips one status refresh
            // and clears the flag.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    void TimerTick() {
        if(mBluetoothLeService != null) {
            // Once connected, the list stays visible; nothing here hides it again if the link
            // drops.
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    private void ParsingAnswerServer(byte[] rx_mess) {
        // Reads fixed offsets up to index 20, so the answer needs at least 21 bytes; a shorter
        // array throws ArrayIndexOutOfBoundsException.
        int mess_len  = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte low_status = rx_mess[15];
        byte big_status = rx_mess[16];
        byte low_alarm = rx_mess[17];
        byte big_alarm = rx_mess[18];
        byte low_pom = rx_mess[19];
        byte big_pom = rx_mess[20];

        // Время
        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // Shown as bytes 10, 9 and 8 in that order, each converted by MyConvert and joined with
        // colons.
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Normally marks all parameters as confirmed. After a write, exactly one answer is let
        // through without this refresh and the delay flag is reset.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops each row's own timer; called from onStop next to cancelling the activity timer.
     */
    private void btnFinish(){
        btnParStrStatDosing_pH.TimerCancel();
        btnParStrStatDosing_Cl.TimerCancel();
        btnParStrStatParam_pH.TimerCancel();
        btnParStrStatParam_Cl.TimerCancel();
        btnParStrStatParam_Rx.TimerCancel();
        btnParStrStatParam_T.TimerCancel();
        btnParStrStat24Param_pH.TimerCancel();
        btnParStrStat24Param_Cl.TimerCancel();
        btnParStrStat24Param_Rx.TimerCancel();
        btnParStrStat24Param_T.TimerCancel();
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val) {

        }

        @Override
        public void callingBackGoto(int id) {
            // Each id from 16 to 25 unbinds the service and opens the matching statistics
            // activity. The extra "lastActivity" names this screen; any other id does nothing.
            if (id == 16) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStatDosing_pH.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            } else
            if (id == 17) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStatDosing_Cl.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            }
            else if (id == 18) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStatParam_pH.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            } else if (id == 19) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStatParam_Cl.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            } else if (id == 20) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStatParam_Rx.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            }
            else if (id == 21) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStatParam_T.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            }
            else if (id == 22) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStat24Param_pH.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            } else if (id == 23) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStat24Param_Cl.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            }
            else if (id == 24) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStat24Param_Rx.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            }
            else if (id == 25) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProStatLog.this, ActivityStat24Param_T.class);
                intent.putExtra("lastActivity", "ActivityJuniorProStatLog");
                startActivity(intent);
            }
        }

        @Override
        public void callingBackString(int id, byte[] str) {

        }

        @Override
        public void callingBackCommand(int id, int command) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(!mIsBounding) {
            doBindService();
        }

        if(mBluetoothLeService != null) {
            // Runs only when the service is still held from an earlier bind. On a fresh bind, the
            // service is null here because onServiceConnected arrives later.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Cleared on pause; it is set again only when the service calls cb_IsConn.
        fl_is_connected = false;

        // Cleared so the next onResume calls doBindService again.
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled, so it works only because the activity also
        // finishes below.
        timer.cancel();
        btnFinish();
       Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Finishing on stop means leaving this screen always destroys it, and onDestroy then
        // unbinds.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        doUnbindService();
    }

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed. The service object becomes available only
        // later, in onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                // Closes the BLE link before unbinding, while the service reference is still set.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer thread and only posts an empty message; the work happens in handler_tim on
     * the UI thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
