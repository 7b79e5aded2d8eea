/*
 * Lets the user change a device's four-digit service password over Bluetooth LE. onCreate sets the
 * global read and write lengths and the characteristic, builds the old-password, new-password and
 * confirm rows, and starts a 100 ms timer that reveals those rows once the bound
 * BluetoothLeService reports a connection. onResume binds the service, and onServiceConnected
 * registers cbBLEServ and opens the link. Each answer from the device reaches ParsingAnswerServer,
 * which shows the device time and stores the current password in GlobalParam.param[126]. Pressing
 * the confirm row compares the typed old password with that stored value and, on a match, sends a
 * write frame carrying the new one.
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
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySetPassService extends AppCompatActivity {

    public final String TAG = "ActivitySetPassService";

    /**
     * ParsingAnswerServer reads indices up to 23, so an answer must hold at least 24 bytes, which
     * matches LEN_WAIT_READ; a shorter array would throw ArrayIndexOutOfBoundsException.
     */
    private static final int LEN_WAIT_WRITE = 1;
    private static final int LEN_WAIT_READ = 24;

    /**
     * Row ids are handed to BtnParamString and checked again in
     * BtnParamStringCallback.callingBack, which uses them to route a typed value to
     * entered_pass_old or entered_pass_new.
     */
    private static final int ID_PASS_OLD = 0;
    private static final int ID_PASS_NEW = 1;

    /**
     * The Timer fires on its own thread, so it only posts to handler_tim, and the tick then runs
     * on the main thread.
     */
    private Handler handler_tim;
    private Timer timer;
    /**
     * Set by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private boolean flDelayRefreshStatus;

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;
    /**
     * These are static, so they outlive an instance, but onCreate resets both to 10000, which is
     * outside the accepted 0..9999 range, so confirm is refused until both values have been typed.
     */
    private static int entered_pass_old;
    private static int entered_pass_new;
    private String mLastAct;

    private BtnParamString btnParStrPassServiceOld;
    private BtnParamString btnParStrPassServiceNew;
    private BtnParamString btnParStrGoPassServiceConfirm;
    private LinearLayout LL_DozBoxSetting_List;
    private TextView mTextView;

    /**
     * The service invokes these callbacks, and they are registered in onServiceConnected, so none
     * of them can fire before the service is bound.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Unbinding first runs CloseBLE before the activity ends.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        mLastAct = getIntent().getStringExtra("lastActivity");

        // These globals are set in onCreate, which runs before onResume binds the service, so they
        // are already in place when onServiceConnected calls OpenBLE.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_PASS_SERVICE;

        entered_pass_old = 10000;
        entered_pass_new = 10000;

        // create a Handler to handle the results
        handler_tim = new Handler() {
            // this method is automatically called when sendMessage method is
            // called ----------
            @Override
            public void handleMessage(Message msg) {
                // Because the Handler was created in onCreate, this runs on the main thread, so
                // TimerTick can touch views.
                TimerTick();
            }
        };

        // create a UpdateTimeTask instance
        // this instance's "run()" will be called by a timer every 100ms
        timer = new Timer();
        // The first tick comes at once, and then one comes every 100 ms until onStop cancels the
        // timer.
        timer.schedule(new UpdateTimeTask(), 0, 100); // delay 0ms, repeat in every 100ms

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();

        // Find name device by address
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // The digits-only key listener and LengthFilter(4) limit input to at most four digits,
        // which is the same 0..9999 range that callingBackGoto accepts.
        btnParStrPassServiceOld = new BtnParamString(this, ID_PASS_OLD, "Старый пароль:", 18, entered_pass_old,
                DigitsKeyListener.getInstance("0123456789"),
                InputType.TYPE_CLASS_NUMBER,
                new InputFilter[] {new InputFilter.LengthFilter(4)});
        btnParStrPassServiceNew = new BtnParamString(this, ID_PASS_NEW, "Новый пароль:", 18, entered_pass_new,
                DigitsKeyListener.getInstance("0123456789"),
                InputType.TYPE_CLASS_NUMBER,
                new InputFilter[] {new InputFilter.LengthFilter(4)});
        // The confirm row uses id 126, the same number callingBackGoto checks and the
        // GlobalParam.param index that holds the password read from the device.
        btnParStrGoPassServiceConfirm = new BtnParamString(this, 126, "ПРИНЯТЬ", 0);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrPassServiceOld);
        LL_DozBoxSetting_List.addView(btnParStrPassServiceNew);
        LL_DozBoxSetting_List.addView(btnParStrGoPassServiceConfirm);
        // The rows stay hidden until TimerTick sees a connected service.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Value and confirm events from the three rows come back through BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        GlobalParam.SetParamStateAllRCV();
        // This draws both rows from their initial 10000 values.
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinding comes before the jump, so CloseBLE runs. The target is chosen from the
                // lastActivity extra, names are compared ignoring case, unknown names fall back to
                // ActivityDozBoxService, and any exception is swallowed.
                try {
                    doUnbindService();
                    Intent intent;
                    if (mLastAct.equalsIgnoreCase("ActivityDozBoxService")){
                        intent = new Intent(ActivitySetPassService.this, ActivityDozBoxService.class);
                    }
                    else if (mLastAct.equalsIgnoreCase("ActivityACCService")){
                        intent = new Intent(ActivitySetPassService.this, ActivityACCService.class);
                    }
                    else if (mLastAct.equalsIgnoreCase("ActivitySP5Service")){
                        intent = new Intent(ActivitySetPassService.this, ActivitySP5Service.class);
                    }
                    else if (mLastAct.equalsIgnoreCase("ActivitySP3Service")){
                        intent = new Intent(ActivitySetPassService.this, ActivitySP3Service.class);
                    }
                    else if (mLastAct.equalsIgnoreCase("ActivitySP10Service")){
                        intent = new Intent(ActivitySetPassService.this, ActivitySP10Service.class);
                    }
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorProService")){
                        intent = new Intent(ActivitySetPassService.this, ActivityJuniorProService.class);
                    }
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorService")){
                        intent = new Intent(ActivitySetPassService.this, ActivityJuniorService.class);
                    }
                    else if (mLastAct.equalsIgnoreCase("ActivityDominatorService")){
                        intent = new Intent(ActivitySetPassService.this, ActivityDominatorService.class);
                    }
                    else if (mLastAct.equalsIgnoreCase("ActivitySPBLService")) {
                        intent = new Intent(ActivitySetPassService.this, ActivitySPBLService.class);
                    }
                    else{
                        intent = new Intent(ActivitySetPassService.this, ActivityDozBoxService.class);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                }
            }

        });
    }

    /**
     * This is the same chain as the back button, so keep the two in step when a new calling
     * activity is added. super.onBackPressed is not called, so leaving relies on the started
     * activity, after which onStop calls finish.
     */
    @Override
    public void onBackPressed() {
        // Кнока "Назад" на адроиде
        try {
            doUnbindService();
            Intent intent;
            if (mLastAct.equalsIgnoreCase("ActivityDozBoxService")){
                intent = new Intent(this, ActivityDozBoxService.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivityACCService")){
                intent = new Intent(this, ActivityACCService.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivitySP5Service")){
                intent = new Intent(this, ActivitySP5Service.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivitySP3Service")){
                intent = new Intent(this, ActivitySP3Service.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivitySP10Service")){
                intent = new Intent(this, ActivitySP10Service.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorProService")){
                intent = new Intent(this, ActivityJuniorProService.class);
            }

            else if (mLastAct.equalsIgnoreCase("ActivityJuniorService")){
                intent = new Intent(this, ActivityJuniorService.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivityDominatorService")){
                intent = new Intent(this, ActivityDominatorService.class);
            }
            else if (mLastAct.equalsIgnoreCase("ActivitySPBLService")) {
                intent = new Intent(this, ActivitySPBLService.class);
            }
            else{
                intent = new Intent(this, ActivityDozBoxService.class);
            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * State 0 plays the anim_connect animation, 1 shows connecting and 2 shows is_connect; any
     * other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state) {

        // Анимация значка bluetooth по связи
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background is re-fetched after setBackgroundResource so that start acts on the
            // drawable just set.
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }

                /**
                 * Shows entered_pass_old formatted by StrFormat with 11, then hides the waiting
                 * image and stops its animation so only the value text is visible.
                 */
                private void SetPassOld_disp(Animation anim) {
        btnParStrPassServiceOld.getTVParamVal().setText(GlobalParam.StrFormat(entered_pass_old, 11));

        btnParStrPassServiceOld.getTVParamVal().setVisibility(View.VISIBLE);
        btnParStrPassServiceOld.getIVParamVal_wait().setVisibility(View.GONE);
        btnParStrPassServiceOld.getIVParamVal_wait().clearAnimation();
    }

    /**
     * This mirrors SetPassOld_disp for entered_pass_new.
     */
    private void SetPassNew_disp(Animation anim) {
        btnParStrPassServiceNew.getTVParamVal().setText(GlobalParam.StrFormat(entered_pass_new, 11));

        btnParStrPassServiceNew.getTVParamVal().setVisibility(View.VISIBLE);
        btnParStrPassServiceNew.getIVParamVal_wait().setVisibility(View.GONE);
        btnParStrPassServiceNew.getIVParamVal_wait().clearAnimation();
    }

    /**
     * Reloads both rotate animations on each call, then redraws both rows. It is called at start,
     * after each typed value, and after each parsed answer unless a write is pending.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // Номер пароля
        SetPassOld_disp(anim);
        SetPassNew_disp(anim);
    }

    /**
     * Builds a 12-byte frame: the device code, two zero bytes, the first five password bytes, then
     * addr_elem and value each high byte first. For example, addr 0x0DDE and value 1234 (0x04D2)
     * end the frame with 0x0D, 0xDE, 0x04, 0xD2.
     */
    private void SendReqSaveParam(int addr_elem, int value) {

        // ble_password must give at least five bytes, or building data throws before anything is
        // queued.
        byte [] str_passw = GlobalParam.ble_password.getBytes();
        byte data[] = {GlobalParam.BLE_CODE_DEV_CURR, (byte) 0x0, (byte) 0x0,
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte)(addr_elem>>8 & 0xFF), (byte)(addr_elem & 0xFF),
                (byte)(value>>8 & 0xFF),(byte)(value & 0xFF)};

        if(mBluetoothLeService != null) {
            // The frame is queued only while connected, but the delay flag below is set whenever
            // the service exists.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // This makes the next parsed answer clear the flag instead of refreshing the rows.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

        private void SetDispParam() {

    }

    // create class UpdateTimeTask, it is a extends TimerTask
    class UpdateTimeTask extends TimerTask {
        /**
         * This runs on the Timer thread, so it only posts an empty message for handler_tim.
         */
        @Override
        public void run() {
            // send a new message to cause the the "handler" to proceed
            handler_tim.sendEmptyMessage(0);
        }
    }

    // ----------------------------------
    void TimerTick() {
        // this method will be called every 100ms
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {

            // Once shown, the list stays visible, because this tick never hides it.
            LL_DozBoxSetting_List.setVisibility(View.VISIBLE);

        }
    }

    // ----------------------------------
    private void ParsingAnswerServer(byte[] rx_mess) {

        // The length is only logged.
        int mess_len = rx_mess.length;
        Log.v("ActivitySetPassService", String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Байты 15-20 часа
        byte Hour_e = rx_mess[15]; // Часы сейчас
        byte Min_e = rx_mess[16]; // Минуты сейчас
        byte Sec_e = rx_mess[17]; // Секунды сейчас

        byte Year_e = rx_mess[18]; // Год сейчас
        byte Mon_e = rx_mess[19]; // Месяц сейчас
        byte MDay_e = rx_mess[20]; // Число месяца сейчас

        // Время на файдве
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // The time text is bytes 10, 9 and 8, each passed through ConvByteToStr and joined with
        // colons.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9])
                + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Общий пароль сохранения или установка
        GlobalParam.param[126].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));

        // After a write, the first answer only clears the flag. For example, SendReqSaveParam sets
        // it, the next answer resets it to false, and the answer after that marks all parameters
        // and redraws the rows.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Stops each row's own timer. onStop calls it together with timer.cancel, so no tick outlives
     * the screen.
     */
    private void btnFinish() {
        btnParStrPassServiceOld.TimerCancel();
        btnParStrPassServiceNew.TimerCancel();
        btnParStrGoPassServiceConfirm.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("ActivitySetPassService", "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Connect BLE server
        if (!mIsBounding) {
            doBindService();
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("ActivitySetPassService", "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;
        // Clearing mIsBounding makes the next onResume call doBindService again.
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is cancelled here and the activity then finishes, so returning to this screen
        // always goes through onCreate, which starts a new timer.
        timer.cancel();
        btnFinish();
        Log.v("ActivitySetPassService", "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so this does nothing if the back button or cb_Finish
        // has already unbound.
        doUnbindService();
    }

    boolean mIsBound = true;
    boolean mIsBounding = false;

    /**
     * mIsBound is set right after bindService so that doUnbindService will undo it.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v("ActivitySetPassService", "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    void doUnbindService() {
        // The guard makes repeated calls from the back handlers, cb_Finish and onDestroy unbind
        // only once, and CloseBLE runs before unbindService.
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v("ActivitySetPassService", "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callbacks are registered before OpenBLE is called, so this activity is the
            // listener once the link opens.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // mIsBounding is cleared so the next onResume binds again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        public void callingBackString(int id, byte[] str_pass) {
        }

        public void callingBackCommand(int id, int key_code) {
        }

        /**
         * The id picks which stored value changes, and the rows are then redrawn to show it.
         */
        public void callingBack(int id, int value) {
            if (id == ID_PASS_OLD) {
                entered_pass_old = value;
                RefreshStateParam();
            }
            else  if (id == ID_PASS_NEW) {
                entered_pass_new = value;
                RefreshStateParam();
            }
        }

        @Override
        public void callingBackGoto(int id) {
            // Both values must lie in 0..9999, and the old one must equal GlobalParam.param[126],
            // the value last read from bytes 22 and 23 of an answer. For example, if the stored
            // value is 1234, then old 1234 with new 5678 sends address 0x0DDE with 5678, while any
            // value left at 10000 shows the error toast.
            if (id == 126) {

                if (entered_pass_old >= 0 && entered_pass_old <= 9999 && entered_pass_new >= 0 &&
                        entered_pass_new <= 9999 && entered_pass_old == GlobalParam.param[126].GetVal()) {
                    // Установка нового пароля
                    SendReqSaveParam(0x0DDE, entered_pass_new);
                    Toast.makeText(ActivitySetPassService.this, "Пароль успешно изменен!!!", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(ActivitySetPassService.this, "Ошибка!!!", Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

}
