/*
 * Activity that shows one dosing-pump type setting of a Bluetooth LE device and lets the user
 * change it. onCreate points the shared GlobalParam read/write lengths and characteristic at this
 * screen and starts a 100 ms tick. It then builds a single BtnParamString row, which stays hidden
 * until the tick sees a live connection. onResume binds BluetoothLeService, and incoming frames go
 * through cbBLEServ to ParsingAnswerServer, which stores the value in GlobalParam.param[0xa2] and
 * redraws the row. A choice made on the row goes through BtnParamStringCallback to
 * SendReqSaveParam, which queues a 12-byte write and sets the service's delay flag so the next
 * incoming frame does not overwrite the row's waiting state.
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

public class ActivitySP10DosPumpType extends AppCompatActivity {

    public final String TAG = "ActivitySP10DosPumpType";

    private String mDeviceAddress;
    private String mDeviceName;

    private Handler handler_tim;
    private Timer timer;
    private TextView mTextView;

    private boolean fl_is_connected = false;

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;

    private BluetoothLeService mBluetoothLeService;

    private BtnParamString btnParStrDosPumpType_pH;
    private LinearLayout LL_SP10Setting_List;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList();

    private boolean flDelayRefreshStatus = false;

    /**
     * Expected answer length for a read; ParsingAnswerServer reads up to rx_mess[22], so frames
     * must be at least 23 bytes long.
     */
    private static final int LEN_WAIT_READ = 23;
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Callbacks the bound service invokes; registered in onServiceConnected and the only route by
     * which device frames, connection state and finish requests reach this screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(final byte[] txbuf) {
            ParsingAnswerServer(txbuf);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(final int is_state) {
            IconConnectStateDisp(is_state);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // These globals are shared with the service and other screens, so they must be set here
        // before binding, which happens later in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE;

        // A Handler built with no looper attaches to the thread running onCreate, the UI thread.
        // This lets TimerTick touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        final TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        final TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        //********** Создать кнопку параметра pH DosPumpType 0x00a2
        btnParStrDosPumpType_pH = new BtnParamString(this,
                0x00a2, "pH (л/ч):", 19, GlobalParam.DosPumpType);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrDosPumpType_pH);
        // Kept hidden until TimerTick finds the service connected; nothing in this file hides it
        // again.
        LL_SP10Setting_List.setVisibility(View.GONE);

        //********** Параметры - установить минимакс значения для полосы прокрутки
        GlobalParam.param[0xa2].SetValMin(0);
        // Sets the selectable range to 0 up to the number of DosPumpType entries. The stored value
        // is used directly as an index into that array when displayed.
        GlobalParam.param[0xa2].SetValMax(GlobalParam.DosPumpType.length);
        //********** Параметры - установить интерфейсы обратных вызовов для кнопок
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
        // Puts every parameter in the received state before the first draw, so the row is drawn
        // from whatever GlobalParam already holds.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //************* Нажатие кнопки назад
        final ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10DosPumpType.this, ActivitySP10Service.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    //************* Нажатие кнопки Back
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP10DosPumpType.this, ActivitySP10Service.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Starts true, so doUnbindService will unbind even if no bind has been recorded yet.
     */
    boolean mIsBound = true;

    //********** Отображение иконки состояния соединения
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);

        if (state == 0)
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1)
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state == 2)
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //************* Отобразить виджет pH
    private void DosPumpType_pH_disp(Animation anim)
    {
        // State 2 shows the text for the stored index, state 1 (request pending) shows an
        // endlessly spinning wait icon, and any other state shows "---".
        if (GlobalParam.param[0xa2].GetState() == 2)
        {
            btnParStrDosPumpType_pH.getTVParamVal().setText(
                    GlobalParam.DosPumpType[GlobalParam.param[0xa2].GetVal()]);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(TextView.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[0xa2].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(TextView.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(TextView.VISIBLE);
        }
        else
        {
            btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(TextView.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
    }
    //************* Перерисовать состояние параметра и значение
    private void RefreshStateParam()
    {
        // Both animations are reloaded on every refresh, so each redraw starts the spinner from a
        // fresh Animation object.
        anim = AnimationUtils.loadAnimation(ActivitySP10DosPumpType.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivitySP10DosPumpType.this, R.anim.rotate_small);
        DosPumpType_pH_disp(anim);
    }
    //************** Обратный вызов для кнопок
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val)
        {
            //********** DosPumpType
            if (id == 0x00a2)
            {
                SendReqSaveParam(0x0d42, val);
                GlobalParam.param[0xa2].SetState(1);
                RefreshStateParam();
                DosPumpType_pH_disp(anim);
            }
        }
        @Override
        public void callingBackString(int id, byte[] Val)
        {

        }
        @Override
        public void callingBackCommand(int id, int val)
        {

        }
        @Override
        public void callingBackGoto(int id)
        {

        }
    }
    //************* Отправить запрос на сохранение параметра
    private void SendReqSaveParam(int addr_elem, int value)
    {
        final byte code_device = GlobalParam.BLE_CODE_DEV_CURR;
        final String user_passw = GlobalParam.ble_password;

        // The password needs at least five bytes in the platform default charset; a shorter one
        // throws here, before any frame is built.
        final byte user_passw_0 = user_passw.getBytes()[0];
        final byte user_passw_1 = user_passw.getBytes()[1];
        final byte user_passw_2 = user_passw.getBytes()[2];
        final byte user_passw_3 = user_passw.getBytes()[3];
        final byte user_passw_4 = user_passw.getBytes()[4];

        // Frame layout: byte 0 device code, bytes 1–2 zero, bytes 3–7 password, bytes 8–9 element
        // address big-endian, bytes 10–11 value big-endian. For example, address 0x0d42 with value
        // 3 gives 0x0d, 0x42, 0x00, 0x03, and value bits above 16 are dropped.
        final byte[] tx_buf = new byte[] {code_device,
                (byte) 0b0000000, (byte) 0b00000000,
                user_passw_0, user_passw_1, user_passw_2, user_passw_3, user_passw_4,
                (byte)((addr_elem >> 8) & 0x000000ff),
                (byte)((addr_elem >> 0) & 0x000000ff),
                (byte)((value >> 8) & 0x000000ff),
                (byte)((value >> 0) & 0x000000ff)};

        if (mBluetoothLeService != null)
        {
            // The write is queued only when the link reports STATE_CONNECTED, but the delay flag
            // below is set whenever the service is bound.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(tx_buf,
                        tx_buf.length,
                        5, 20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes the next parsed frame skip marking parameters received. A reply that predates
            // this write therefore cannot replace the pending spinner with the old value.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }
    // ********** Ответ сервера разбор
    private void ParsingAnswerServer(final byte[] rx_mess)
    {
        final int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // These six bytes are read but not used further in this method.
        final byte save_par_0 = rx_mess[15];
        final byte save_par_1 = rx_mess[16];
        final byte save_par_2 = rx_mess[17];
        final byte save_par_3 = rx_mess[18];
        final byte save_par_4 = rx_mess[19];
        final byte save_par_5 = rx_mess[20];

        final TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // The clock is drawn from bytes 10, 9 and 8, in that order, as hours:minutes:seconds
        // fields separated by colons.
        TV_SP10Setting_Time.setText(
                MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                        MyConvert.ConvByteToStr(rx_mess[8]));

        //************* DosPumpType 0x00a2
        GlobalParam.param[0xa2].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22]));

        // When no write is pending, all parameters are marked received and redrawn. Otherwise this
        // frame only clears the flag, so the frame after it is the one that redraws.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    private void btnFinish()
    {
        btnParStrDosPumpType_pH.TimerCancel();
    }

    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared in onPause and set only on connection, so each resume after a
        // pause binds again.
        if (mIsBounding == false) {
            doBindService();
        }

        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();
        }
    }

    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }

    protected void onStop() {
        super.onStop();
        // The tick and the row's own timer are cancelled, and the activity finishes. Leaving this
        // screen for any reason ends it, and it is never restarted from the stopped state.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // CloseBLE is called before unbinding so the BLE link is closed while the service
                // reference is still valid.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is registered before OpenBLE, so frames arriving right after the link
            // opens already reach cbBLEServ.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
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

    /**
     * Runs on the Timer thread every 100 ms and only posts a message; the real work happens in
     * TimerTick on the UI thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    void TimerTick()
    {
        // Both checks are needed because the service field is null until bound and again after a
        // disconnect.
        if ((mBluetoothLeService != null) && mBluetoothLeService.isConnected())
        {
            LL_SP10Setting_List.setVisibility(View.VISIBLE);
        }
    }
}
