/*
 * Shows a Bluetooth LE device's name and address with a list of ten statistics buttons, and opens
 * the matching statistics screen when a button is pressed. The screen binds to BluetoothLeService
 * in onResume and registers cbBLEServ, through which the service delivers packets, connection icon
 * states and finish requests. A 100 ms Timer posts ticks to a main-thread Handler, and the button
 * list is made visible once the service reports a connection. Settings go to the service through
 * GlobalParam static fields set in onCreate. Every exit path unbinds the service before starting
 * the next activity, and onStop cancels the timers and finishes this screen.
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

public class ActivityDominatorStatLog extends AppCompatActivity
{
    public final String TAG = "ActivityDominatorSetting";

    /**
     * Wait lengths copied into GlobalParam in onCreate as the current read and write wait values
     * for this screen.
     */
    private static final int LEN_WAIT_READ  = 22;
    private static final int LEN_WAIT_WRITE  = 1;

    private boolean flDelayRefreshStatus;

    private boolean fl_is_connected = false;                       // Флаг соединения с устройством по блютуз

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    //=========================================================
    private Handler handler_tim;
    private Timer timer;
    /**
     * Runs on the Timer's background thread, so it only posts an empty message; the UI work
     * happens in TimerTick on the thread that owns handler_tim.
     */
    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            //-----------------------------------------------------
            handler_tim.sendEmptyMessage(0);
        }
    }

    private String          mDeviceAddress;
    private String          mDeviceName;
    private BluetoothLeService      mBluetoothLeService;

    private LinearLayout LL_DominatorSetting_List;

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

    Animation anim;
    Animation anim_small;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);

        // These shared static fields pick the read/write waits and the GATT characteristic for
        // this screen, and they are set before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;

        //------------------------------------------------------
        handler_tim = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        //------------------------------------------------------
        timer = new Timer();
        // First tick at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // имена и адреса устройств, выбранного при сканировании
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The stored display name is looked up by address, with the scanned device name passed as
        // the second argument.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        //==================================================================================================================================
        // инициализация контролов
        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);


        // The second argument is the button id that callingBackGoto checks, so ids 16 to 25 here
        // must match its branches.
        btnParStrStatDosing_pH = new BtnParamString(this, 16, "pH ДОЗ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatDosing_Cl = new BtnParamString(this, 17, "Cl ДОЗ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_pH = new BtnParamString(this, 18, "pH ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_Cl = new BtnParamString(this, 19, "Cl ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_Rx = new BtnParamString(this, 20, "Rx ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_T = new BtnParamString(this, 21, "tC ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStat24Param_pH = new BtnParamString(this, 22, "pH ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_Cl = new BtnParamString(this, 23, "Cl ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_Rx = new BtnParamString(this, 24, "Rx ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_T = new BtnParamString(this, 25, "tC ЗНАЧ.ЗА ПОСЛ.24Ч", 0);

        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
        LL_DominatorSetting_List.addView(btnParStrStatDosing_pH);
        LL_DominatorSetting_List.addView(btnParStrStatDosing_Cl);
        LL_DominatorSetting_List.addView(btnParStrStatParam_pH);
        LL_DominatorSetting_List.addView(btnParStrStatParam_Cl);
        LL_DominatorSetting_List.addView(btnParStrStatParam_Rx);
        LL_DominatorSetting_List.addView(btnParStrStatParam_T);
        LL_DominatorSetting_List.addView(btnParStrStat24Param_pH);
        LL_DominatorSetting_List.addView(btnParStrStat24Param_Cl);
        LL_DominatorSetting_List.addView(btnParStrStat24Param_Rx);
        LL_DominatorSetting_List.addView(btnParStrStat24Param_T);
        // Hidden until TimerTick sees a live connection; nothing hides the list again afterwards.
        LL_DominatorSetting_List.setVisibility(View.GONE);
        //---------------------------------------------------------------------------------------------------------------------

        // диапазон
        GlobalParam.param[21].SetValMin(0);
        // The range of parameter 21 runs from 0 to the number of LoadPool entries.
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);
        //---------------------------------------------------------------------------------------------------------------------

        // обработчики
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers the handler for button events; only callingBackGoto does anything in it.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        // -------------------------------------------------------------------------------
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // нажатие кнопки возврат в предыдущее окно
        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // Unbinds first so the BLE link is closed before the settings screen starts; any exception
        // on this path is swallowed.
        IB_DominatorSetting_Back.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityDominatorSetting.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                }
            }
        });
    } // ...... end onCreate()

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // super is not called, so the default finish does not run here; the activity is closed
        // later by onStop.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityDominatorSetting.class);
            startActivity(intent);
        }
        catch (Exception e) {
        }
    }

    //==================================================================================================
    // 0 - нет соединения, 1 - соединение, 2 - соединено
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);

        if (state == 0)
        {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // getBackground returns the drawable just set, and it must be started explicitly to
            // animate.
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();

        } else if (state == 1) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2)
        {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // вызывается при необходимости обработки повторно пришедшей конфигурационной информации от источника
    private void RefreshStateParam()
    {
        // Only reloads the two rotation animations; no parameter views are touched here.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

    }

    // запрос на запись значения параметра по адресу
    private void SendReqSaveParam(int elemAddrRAM, int val)
    {
        // The password must have at least five bytes, or the copies below throw
        // ArrayIndexOutOfBoundsException.
        byte[] bval = GlobalParam.ble_password.getBytes();


        byte[] answ = new byte[12];
        answ[0] = GlobalParam.BLE_CODE_DEV_CURR;

                                // пуст - обнуляется
        answ[1] = 0x0;
        answ[2] = 0x0;

        answ[3] = bval[0];
        answ[4] = bval[1];
        answ[5] = bval[2];
        answ[6] = bval[3];
        answ[7] = bval[4];

        // For address 0x0123, byte 8 = 0x01 and byte 9 = 0x23; only the low 16 bits are sent.
        answ[8] = (byte)((elemAddrRAM >> 8) & 0xFF);
        answ[9] = (byte)(elemAddrRAM & 0xFF);

        // For val 500 (0x01F4), byte 10 = 0x01 and byte 11 = 0xF4.
        answ[10] = (byte)((val >> 8) & 0xFF);
        byte data_h = (byte)(val & 0xFF);
        answ[11] = data_h;

        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The packet is queued only while the GATT profile reports STATE_CONNECTED;
                // otherwise it is dropped.
                mBluetoothLeService.ResendsetDataToQueue(answ, answ.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists, even if nothing was queued, so the next parsed
            // packet skips one full refresh.
            mBluetoothLeService.setFlDelayRefreshStatus(true);          // защелка для тймаута оповещения об успешной отсылке данных
        }
    }
    //-----------------------------------------------------------------------------------------------------------------------
    private void SetDispParam()
    {
    }

    //------------------------------------------------------------------------------------------------------------------------
    void TimerTick()
    {
        // Called every 100 ms; until the service binds, mBluetoothLeService is null and nothing
        // happens.
        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.isConnected()) {
                LL_DominatorSetting_List.setVisibility(View.VISIBLE);
            }
        }

    }

    //------------------------------------------------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Indexes up to 20 are read below, so a packet shorter than 21 bytes throws
        // ArrayIndexOutOfBoundsException.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Signed 16-bit big-endian: the high byte keeps its sign and the low byte is masked, so
        // 0x01,0x2C gives 300 and 0xFF,0x38 gives -200.
        int ph = (rx_mess[15] << 8) | (rx_mess[16] & 0xFF);
        int cl = (rx_mess[17] << 8) | (rx_mess[18] & 0xFF);
        int RX = (rx_mess[19] << 8) | (rx_mess[20] & 0xFF);


        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));


        // If a write set the latch, this packet only clears it; the packet after that marks all
        // parameters as received and refreshes.
        if (mBluetoothLeService.isFlDelayRefreshStatus() != true) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    //==================================================================================================================================================
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        /**
         * Value, string and command events from the buttons are ignored on this screen.
         */
        @Override
        public void callingBack(int id, int val)
        {
        }

        @Override
        public void callingBackString(int id, byte[] bytarr)
        {
        }

        @Override
        public void callingBackCommand(int id, int command)
        {

        }

        /**
         * Each id from 16 to 25 unbinds the service, then opens its statistics screen with
         * "lastActivity" naming this class; any other id does nothing.
         */
        @Override
        public void callingBackGoto(int id)
        {
            // переход в окно статистики, соответствующее нажатой кнопке
            if (id == 16)  // pH
            {
                // Unbinding before leaving lets the next screen open its own BLE connection; the
                // mIsBound guard makes later unbind calls no-ops.
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStatDosing_pH.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 17) // Cl
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStatDosing_Cl.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 18) // pH
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStatParam_pH.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 19) // Cl
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStatParam_Cl.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 20) // Rx
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStatParam_Rx.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 21) // T
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStatParam_T.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 22) // pH
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStat24Param_pH.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 23) // Cl
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStat24Param_Cl.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 24) // Rx
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStat24Param_Rx.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
            else if (id == 25) // T
            {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorStatLog.this, ActivityStat24Param_T.class);
                intent.putExtra("lastActivity", "ActivityDominatorStatLog");
                startActivity(intent);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void btnFinish() {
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

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // запустить поток обновления данных от сервиса BLE
        if (! mIsBounding)
        {
            doBindService();
        }
        // On the first resume this is still null, because binding is asynchronous and
        // onServiceConnected has not run yet.
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Connection flags are cleared so they are only set again by the service after the next
        // bind.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot schedule new tasks, so the activity is finished here rather
        // than kept for a later restart.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Safe after an earlier unbind because doUnbindService checks mIsBound first.
        doUnbindService();
    }


    //-----------------------------------------------------------------------------------------------------------------------
    AnimationDrawable mAnimation;

    // для коммуникации с блютузом
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){
        @Override
        public void cb_SendToParse(byte[] bytarr) {
            // выделяем данные и передаем на обработку
            ParsingAnswerServer(bytarr);
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }

        @Override
        public void cb_Finish()
        {
            // The service asked to close, so the link is closed and unbound before finish.
            doUnbindService();
            finish();
        }
    };


    /**
     * mIsBound records that bindService was called and an unbind is owed; mIsBounding records that
     * the connection has actually been set up.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The local binder gives the service object directly, so calls below run in-process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Callbacks are registered before OpenBLE so that events raised while opening reach
            // this screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system dropped the service; clearing the flag lets the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }

    };

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later
        // in onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        // Calling unbindService on a connection that is not bound throws IllegalArgumentException,
        // so the flag keeps this to one call per bind.
        if (mIsBound) {
            // Detach our existing connection.

            if (mBluetoothLeService != null)
            {
                // The BLE link is closed before unbinding, while the service reference is still
                // valid.
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


}
