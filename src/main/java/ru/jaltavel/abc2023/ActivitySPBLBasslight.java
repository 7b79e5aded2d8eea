/*
 * Activity that shows and edits two device settings, parameter slots 192 (BasslightAutoOff) and
 * 193 (BasslightType), through a bound BluetoothLeService. onCreate sets the global read/write
 * lengths and characteristic, starts a 100 ms UI timer and builds two BtnParamString rows, which
 * stay hidden until the service reports a connection. onResume binds the service. Each reply from
 * the service reaches ParsingAnswerServer, which copies two bytes into the parameter slots and
 * redraws them. Picking an option sends a write frame, marks that slot as waiting (state 1) and
 * shows a spinner. The spinner stays until a later reply, one that is not skipped, calls
 * SetParamStateAllYes and redraws.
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
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySPBLBasslight extends AppCompatActivity {

    final public String TAG = "ActivitySPBLBasslight";

    private String mDeviceName;
    private String mDeviceAddress;
    private boolean fl_is_connected = false;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Expected reply length. ParsingAnswerServer reads up to index 27, the last byte of a 28-byte
     * reply.
     */
    private static final int LEN_WAIT_READ = 28;
    private static final int LEN_WAIT_WRITE = 1;

    AnimationDrawable mAnimation;

    private boolean flDelayRefreshStatus;

    private Timer timer;
    private Handler handler_tim;

    private TextView mTextView;

    Animation anim;
    Animation anim_small;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private LinearLayout LL_SPBLSetting_List;
    private BtnParamString btnParStrBasslightAutoOff;
    private BtnParamString btnParStrBasslightType;

    /**
     * A parameter's value is used directly as the index into this array when displayed, and the
     * array length is set as that parameter's maximum.
     */
    public static final String[] ListBasslightType = {"НЕТ","ОДНОЦВ.","DMX"};
    public static final String[] ListBasslightAutoOff = {"НЕТ","1 Ч","2 Ч"};

    /**
     * Service events are routed here: reply bytes go to the parser, a finish request unbinds and
     * closes the activity, and connection-state codes update the icon.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] value) {
            ParsingAnswerServer(value);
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
     * True only between onServiceConnected and the next onPause or disconnect. onResume binds only
     * while it is false, so it does not bind twice.
     */
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);


        // These globals are shared with the service and must be set before binding, which first
        // happens in onResume, after onCreate.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ_BASSLIGHT;

        // Timer tasks run on the Timer's own thread, but TimerTick touches views. This Handler is
        // created on the main thread and forwards each tick there.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // Ticks at once and then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);

        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        btnParStrBasslightAutoOff  = new BtnParamString(this, 192, "Авт.отключение:", 19, ListBasslightAutoOff);
        btnParStrBasslightType     = new BtnParamString(this, 193, "Вид подсветки:", 19, ListBasslightType);


        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrBasslightAutoOff);
        LL_SPBLSetting_List.addView(btnParStrBasslightType);
        // Kept hidden until TimerTick sees a connected service, so no option can be picked before
        // a write can be sent.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        GlobalParam.param[192].SetValMin(0);
        // Maximum is the option count (3). Index 0 is the first entry.
        GlobalParam.param[192].SetValMax(ListBasslightAutoOff.length);

        GlobalParam.param[193].SetValMin(0);
        GlobalParam.param[193].SetValMax(ListBasslightType.length);

        // A single callback receives selections from both rows and tells them apart by parameter
        // id.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());


        GlobalParam.SetParamStateAllRCV();
        // Draws both rows from the states set by SetParamStateAllRCV, before any reply has
        // arrived.
        RefreshStateParam();


        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinds before leaving for the settings activity. Any exception is swallowed, so
                // a failure here leaves the user on this screen.
                try{
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLBasslight.this, ActivitySPBLSetting.class);
                    startActivity(intent);
                }
                catch (Exception e){}
            }
        });


    }


    /**
     * Does not call super, so the default finish is skipped here. onStop calls finish once the new
     * activity covers this one.
     */
    public void onBackPressed() {
        try{
            doUnbindService();
            Intent intent = new Intent(this, ActivitySPBLSetting.class);
            startActivity(intent);
        }
        catch (Exception e){}
    }


    // ===== Отображение состояния BLE
    // ON: 0 - подключаемся, 1 - соединение, 2 - соединение установлено
    synchronized private void IconConnectStateDisp(int state){
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        // 0 shows the looping connect animation, and 1 and 2 show static images. Any other value
        // leaves the icon as it was.
        if(state == 0){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2){
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }


    private void BasslightAutoOff_disp(Animation anim)
    {
        // State 2 shows the option text for the stored value. State 1 hides the text behind an
        // endlessly rotating wait image. Any other state shows "---".
        if(GlobalParam.param[192].GetState() == 2) {
            btnParStrBasslightAutoOff.getTVParamVal().setText(ListBasslightAutoOff[GlobalParam.param[192].GetVal()]);
            btnParStrBasslightAutoOff.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBasslightAutoOff.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBasslightAutoOff.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[192].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBasslightAutoOff.getIVParamVal_wait().startAnimation(anim);
            btnParStrBasslightAutoOff.getTVParamVal().setVisibility(View.GONE);
            btnParStrBasslightAutoOff.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrBasslightAutoOff.getTVParamVal().setText("---");
            btnParStrBasslightAutoOff.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBasslightAutoOff.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBasslightAutoOff.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BasslightType_disp(Animation anim)
    {
        if(GlobalParam.param[193].GetState() == 2) {
            btnParStrBasslightType.getTVParamVal().setText(ListBasslightType[GlobalParam.param[193].GetVal()]);
            btnParStrBasslightType.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBasslightType.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBasslightType.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[193].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBasslightType.getIVParamVal_wait().startAnimation(anim);
            btnParStrBasslightType.getTVParamVal().setVisibility(View.GONE);
            btnParStrBasslightType.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrBasslightType.getTVParamVal().setText("---");
            btnParStrBasslightType.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBasslightType.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBasslightType.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam()
    {
        // Both animations are reloaded on every refresh, so each redraw starts the spinner from a
        // fresh Animation object.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);


        BasslightAutoOff_disp(anim);
        BasslightType_disp(anim);
    }


    // ========== Отправка команды записи параметра в устройство
    private void SendReqSaveParam(int addrElem, int value)
    {
        // The frame copies five password bytes, so the password must encode to at least five bytes
        // in the platform default charset.
        byte[] password = GlobalParam.ble_password.getBytes();

        // 12-byte frame: device code, two zero bytes, five password bytes, then addrElem and
        // value, each big-endian. For example, addrElem 3793 and value 2 give 0x0E 0xD1 0x00 0x02.
        byte[] command_to_device = {
                // Код устройства
                GlobalParam.BLE_CODE_DEV_CURR,
                0,
                0,
                // Пароль
                password[0],
                password[1],
                password[2],
                password[3],
                password[4],
                // Код команды
                (byte)(addrElem>>8&0xff),
                (byte)(addrElem&0xff),
                // Новое значение
                (byte)(value>>8&0xff),
                (byte)(value&0xff),
        };


        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The frame is queued only while the GATT profile reports STATE_CONNECTED.
                // Otherwise nothing is sent.
                mBluetoothLeService.ResendsetDataToQueue(command_to_device,
                        command_to_device.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);

            }
            // Set even when nothing was queued. It makes the next incoming reply skip the state
            // reset, because that reply may predate the write and would show the old value.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }

    }


    private void SetDispParam()
    {
    }

    // ======= Периодически вызываемый метод
    void TimerTick(){
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected()) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }


    private void ParsingAnswerServer(byte[] rxMess)
    {
        int len = rxMess.length;
        int cod = rxMess[15];
        byte [] data = Arrays.copyOfRange(rxMess, 16, 25);


        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, separated by colons.
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rxMess[10])+":"+MyConvert.ConvByteToStr(rxMess[9])+":"+MyConvert.ConvByteToStr(rxMess[8]));

        // Bytes 26 and 27 are read as unsigned values with a zero high byte, one per parameter
        // slot.
        GlobalParam.param[192].SetVal(MyConvert.ConvByteToInt((byte)0,rxMess[26]));
        GlobalParam.param[193].SetVal(MyConvert.ConvByteToInt((byte)0,rxMess[27]));

        // Reached only through cb_SendToParse, which the service calls after onServiceConnected
        // has stored it. When a write just went out, the flag is cleared and this reply leaves the
        // wait spinners running.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }



    // =============== Остановка таймеров кнопок параметров
    private void btnFinish()
    {
        // Stops the rows' own timers along with the activity timer in onStop.
        btnParStrBasslightAutoOff.TimerCancel();
        btnParStrBasslightType.TimerCancel();
    }




    @Override
    protected void onResume() {

        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Rebinds on each return after onPause has cleared mIsBounding, then resumes the service's
        // resend queue if the service is already known.
        if(!mIsBounding) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Cleared so that onResume rebinds and the connection state is reported afresh.
        fl_is_connected = false;

        mIsBounding = false;

        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled. finish() follows, so this instance never needs
        // the timer again.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Harmless after the back-button path, because doUnbindService does nothing once mIsBound
        // is false.
        doUnbindService();
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }




    // ===== Запуск/остановка сервиса Bluetooth
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed. mIsBound is set at once, while
        // mIsBounding waits for onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {

        if(mIsBound)
        {
            if (mBluetoothLeService != null) {
                // Closes the BLE link before releasing the binding, while the service reference is
                // still usable.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);

            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callback is registered before OpenBLE, so connection events raised by opening
            // reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if(mBluetoothLeService != null) {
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
    // ===== END. Запуск/остановка сервиса ble




    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
        @Override
        public void callingBack(int parID, int pos){
            // Slot 192 writes to address 3793 and slot 193 to 3794, sending the chosen option
            // index as the value. The slot is then marked as waiting and redrawn.
            // RefreshStateParam already redraws both rows, so the row-specific call repeats that
            // step with the newly loaded animation.
            if(parID == 192){
                SendReqSaveParam(3793, pos);
                GlobalParam.param[192].SetState(1);
                RefreshStateParam();
                BasslightAutoOff_disp(anim);
            }
            else if(parID == 193){
                SendReqSaveParam(3794, pos);
                GlobalParam.param[193].SetState(1);
                RefreshStateParam();
                BasslightType_disp(anim);
            }
        }

        @Override
        public void callingBackGoto(int parID){}

        @Override
        public void callingBackString(int parID, byte[] str){}

        @Override
        public void callingBackCommand(int parID, int commandCodeServer){}


    }




}
