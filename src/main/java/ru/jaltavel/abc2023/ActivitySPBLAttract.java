/*
 * Shows three parameters of one BLE device (slots 197, 198 and 199 of GlobalParam.param), reads
 * them from the device and writes changes back. onCreate points the shared globals at this
 * screen's characteristic and reply lengths, then builds the three BtnParamString rows. onResume
 * binds BluetoothLeService, and onServiceConnected registers cbBLEServ and opens the link. Replies
 * arrive through cb_SendToParse, where ParsingAnswerServer stores the values and redraws the rows.
 * A row selection goes through BtnParamStringCallback, which sends a 12-byte save frame and puts
 * that row in the waiting state. Each row is drawn from its parameter state: 2 shows the value, 1
 * shows a spinner, anything else shows dashes.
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

public class ActivitySPBLAttract extends AppCompatActivity {
    public final String TAG = "ActivitySPBLAttract";

    /**
     * Copied into GlobalParam in onCreate. ParsingAnswerServer reads up to index 30, which is the
     * 31st byte.
     */
    private static final int LEN_WAIT_READ = 31;
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Set to true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private Timer timer;
    private Handler handler_tim;
    Animation anim, anim_small;
    AnimationDrawable mAnimation;
    private String mDeviceAddress;
    private String mDeviceName;
    private TextView mTextView;
    private LinearLayout LL_SPBLSetting_List;
    private BluetoothLeService mBluetoothLeService;

    private BtnParamString btnParStrAttractAmount;
    /**
     * Indexed by the value of param 197, so a value of 2 shows the third entry. Its length, 4,
     * becomes that parameter's maximum in onCreate.
     */
    public static final String[] ListAttractAmount = {"HET", "1", "2", "3"};
    private BtnParamString btnParStrAttractAutomaticOff;
    public static final String[] ListAttractAutomaticOff = {"HET", "15МИН", "30МИН", "45МИН"};
    private BtnParamString btnParStrAttractProtect;
    private boolean flDelayRefreshStatus;

    /**
     * Handed to the service in onServiceConnected. The service reaches this activity only through
     * these four methods.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess)
        {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish()
        {
            // Unbinds before finishing, so the BLE link is closed by doUnbindService rather than
            // left to the service.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state)
        {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * Starts as true and is set to true by every doBindService. doUnbindService acts only while it
     * is true and then clears it, so a second unbind (from the back button and then onDestroy)
     * does nothing.
     */
    boolean mIsBound = true;
    /**
     * Becomes true once the service is connected. onResume binds only while it is false, and
     * onPause clears it, so each resume binds again.
     */
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // These globals are set before the service is bound, so the service uses this screen's
        // reply lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ_ATTRACTION;

        // Moves timer ticks onto the thread that ran onCreate, the main thread, because TimerTick
        // changes view visibility and java.util.Timer runs on its own thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer(); // создаем таймер
        // The first tick fires at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100); // срабатывание таймер каждые 100 мсек.

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // The ids 197 to 199 are both the GlobalParam slots and the ids that come back in
        // BtnParamStringCallback.callingBack.
        btnParStrAttractAmount = new BtnParamString(this, 197, "Колич.аттракц.:", 19,ListAttractAmount);
        btnParStrAttractAutomaticOff = new BtnParamString(this, 198, "Авт.отключение:", 19, ListAttractAutomaticOff);
        btnParStrAttractProtect = new BtnParamString(this, 199, "Защита по току:", 19, GlobalParam.OnOffStr);

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrAttractAmount);
        LL_SPBLSetting_List.addView(btnParStrAttractAutomaticOff);
        LL_SPBLSetting_List.addView(btnParStrAttractProtect);
        // Stays hidden until TimerTick sees a live connection.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // установим мин.макс.значения параметров для кнопок
        GlobalParam.param[197].SetValMin(0);
        // The maximum equals the list length, 4 for the amount list.
        GlobalParam.param[197].SetValMax(ListAttractAmount.length);
        GlobalParam.param[198].SetValMin(0);
        GlobalParam.param[198].SetValMax(ListAttractAutomaticOff.length);

        // The callback is registered through a static call on BtnParamString rather than on each
        // row.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        // The states are set before the first draw, so RefreshStateParam picks its branch from
        // them.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinding comes first, which closes BLE, and only then is the settings screen
                // started. Exceptions are caught and dropped here.
                try {
                    doUnbindService();
                    Intent myIntent = new Intent(ActivitySPBLAttract.this, ActivitySPBLSetting.class);
                    startActivity(myIntent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent myIntent = new Intent(ActivitySPBLAttract.this, ActivitySPBLSetting.class);
            startActivity(myIntent);
        } catch (Exception e) {
        }
    }

    /**
     * 0 loads and starts the connect animation, 1 shows the connecting image and 2 shows the
     * connected image. Any other value leaves the icon unchanged. The method synchronizes on the
     * activity.
     */
    private synchronized void IconConnectStateDisp(int flIsConnect)
    {
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        //цвет индицатор состояния соединения BLE
        if (flIsConnect == 0) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (flIsConnect == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (flIsConnect == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * With state 2 the text is the list entry for the value, so a value of 3 gives "3". The value
     * must be 0 to 3 or the index fails. State 1 hides the text and spins the wait icon without
     * end. Any other state shows "--" and stops the spinner.
     */
    private void AttractAmount_disp(Animation anim)
    {
        if (GlobalParam.param[197].GetState() == 2) {
            btnParStrAttractAmount.getTVParamVal().setText(ListAttractAmount[GlobalParam.param[197].GetVal()]);
            btnParStrAttractAmount.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAttractAmount.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAttractAmount.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[197].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAttractAmount.getIVParamVal_wait().startAnimation(anim);
            btnParStrAttractAmount.getTVParamVal().setVisibility(View.GONE);
            btnParStrAttractAmount.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAttractAmount.getTVParamVal().setText("--");
            btnParStrAttractAmount.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAttractAmount.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAttractAmount.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same three-state drawing as the amount row, for slot 198 and its own list, with "---" as the
     * fallback text.
     */
    private void AttractAutomaticOff_disp(Animation anim)
    {
        if (GlobalParam.param[198].GetState() == 2) {
            btnParStrAttractAutomaticOff.getTVParamVal().setText(ListAttractAutomaticOff[GlobalParam.param[198].GetVal()]);
            btnParStrAttractAutomaticOff.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAttractAutomaticOff.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAttractAutomaticOff.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[198].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAttractAutomaticOff.getIVParamVal_wait().startAnimation(anim);
            btnParStrAttractAutomaticOff.getTVParamVal().setVisibility(View.GONE);
            btnParStrAttractAutomaticOff.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAttractAutomaticOff.getTVParamVal().setText("---");
            btnParStrAttractAutomaticOff.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAttractAutomaticOff.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAttractAutomaticOff.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same three-state drawing for slot 199. The value indexes GlobalParam.OnOffStr.
     */
    private void AttractProtect_disp(Animation anim)
    {
        if (GlobalParam.param[199].GetState() == 2) {
            btnParStrAttractProtect.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[199].GetVal()]);
            btnParStrAttractProtect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAttractProtect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAttractProtect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[199].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAttractProtect.getIVParamVal_wait().startAnimation(anim);
            btnParStrAttractProtect.getTVParamVal().setVisibility(View.GONE);
            btnParStrAttractProtect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAttractProtect.getTVParamVal().setText("---");
            btnParStrAttractProtect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAttractProtect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAttractProtect.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * The animations are reloaded on every refresh, and the same anim instance is shared by all
     * three rows.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AttractAmount_disp(anim);
        AttractAutomaticOff_disp(anim);
        AttractProtect_disp(anim);
    }
    /**
     * Frame layout: [0] device code, [1] command 0, [2] 0, [3..7] the first five password bytes,
     * [8..9] element address high byte first, [10..11] value high byte first. Example: address
     * 3805 is 0x0EDD, giving 0x0E then 0xDD; value 2 gives 0x00 then 0x02.
     */
    private void SendReqSaveParam(int addr_elem, int z_my_data)
    {
        byte z_device_number;//устройство
        byte z_command;//команда

        byte z_password1;//пароль
        byte z_password2;//пароль
        byte z_password3;//пароль
        byte z_password4;//пароль
        byte z_password5;//пароль

        byte z_byte3, z_byte4;

        byte [] mybuf = new byte[12];
        // The password must yield at least five bytes, or the reads below throw
        // ArrayIndexOutOfBoundsException.
        byte [] str_passw = GlobalParam.ble_password.getBytes();

        z_device_number = GlobalParam.BLE_CODE_DEV_CURR;
        z_command = 0;

        z_password1=str_passw[0];
        z_password2=str_passw[1];
        z_password3=str_passw[2];
        z_password4=str_passw[3];
        z_password5=str_passw[4];

        z_byte3 = (byte) ((addr_elem>>8)&0xff);
        z_byte4 = (byte) (addr_elem&0xff);

        mybuf[0] = z_device_number;
        mybuf[1] = z_command;
        mybuf[2] = 0;
        mybuf[3] = z_password1;
        mybuf[4] = z_password2;
        mybuf[5] = z_password3;
        mybuf[6] = z_password4;
        mybuf[7] = z_password5;

        mybuf[8] = z_byte3;
        mybuf[9] = z_byte4;

        //поместим значение параметра
        z_byte3 = (byte) ((z_my_data>>8)&0xff);
        z_byte4 = (byte) (z_my_data&0xff);

        mybuf[10] = z_byte3;
        mybuf[11] = z_byte4;

        // The frame is queued only while the link reports STATE_CONNECTED. The delay flag is set
        // whenever the service exists, connected or not.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(mybuf, mybuf.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes the next ParsingAnswerServer call skip its redraw, so the spinner set by the
            // caller stays up past that reply.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    private void SetDispParam()
    {
    }
    /**
     * Only ever shows the list, so the list stays visible if the connection later drops.
     */
    void TimerTick()
    {
        // список параметров показываем только при установленном соединении
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            LL_SPBLSetting_List.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Needs a reply of at least 31 bytes, because index 30 is read. Bytes 10, 9 and 8 are shown as
     * hours:minutes:seconds. Bytes 26, 29 and 30 each become a value with a zero high byte.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int Msglen = rx_mess.length;

        byte rx_byte15, rx_byte16, rx_byte17, rx_byte18, rx_byte19;
        byte rx_byte20, rx_byte21, rx_byte22, rx_byte23, rx_byte24;

        byte myHour, myMin, mySec;

        rx_byte15 = rx_mess[15];
        rx_byte16 = rx_mess[16];
        rx_byte17 = rx_mess[17];
        rx_byte18 = rx_mess[18];
        rx_byte19 = rx_mess[19];
        rx_byte20 = rx_mess[20];
        rx_byte21 = rx_mess[21];
        rx_byte22 = rx_mess[22];
        rx_byte23 = rx_mess[23];
        rx_byte24 = rx_mess[24];

        myHour = rx_mess[10];
        myMin = rx_mess[9];
        mySec = rx_mess[8];

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(myHour) + ":" + MyConvert.ConvByteToStr(myMin) + ":" + MyConvert.ConvByteToStr(mySec));

        GlobalParam.param[197].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        GlobalParam.param[198].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[29]));
        GlobalParam.param[199].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[30]));

        // Without a pending write, every parameter state is set and the rows are redrawn. With
        // one, the flag is cleared instead, so the values of this single reply are stored but not
        // shown.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
    /**
     * Called from onStop to cancel each row's own timer together with the activity timer.
     */
    private void btnFinish(){
        btnParStrAttractAmount.TimerCancel();
        btnParStrAttractAutomaticOff.TimerCancel();
        btnParStrAttractProtect.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no service connection is active.
        if (!mIsBounding)
            doBindService();

        if (mBluetoothLeService != null) {
            // Restarts the service's resend queue when the service is already known, which is the
            // mirror of ResendPause in onPause.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding makes the next onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;


        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop cancels both kinds of timers and finishes the activity, so leaving this screen
        // always ends it, and onDestroy then unbinds.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish(); // закрытие Activit
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * mIsBound is set to true whatever bindService returns.
     */
    void doBindService() {
        Intent intent = new Intent(ActivitySPBLAttract.this, BluetoothLeService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                // BLE is closed while the service reference is still held, before unbinding drops
                // it.
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder cast requires the service to run in this process as a LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE, so replies and state changes from opening
            // reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes SendReqSaveParam, TimerTick and onResume skip the
            // service until the next connection.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Runs on the Timer thread and only posts an empty message, leaving the view work to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
    /**
     * Maps the row id to an element address: 197 to 3805, 198 to 3806, 199 to 3807. Example:
     * choosing the second entry on row 198 sends address 3806 with value 1. State 1 then shows
     * that row's spinner until an undelayed reply sets all states again.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val) {
            if (id == 197) {
                SendReqSaveParam(3805, val);
                GlobalParam.param[197].SetState(1);
                RefreshStateParam();
                AttractAmount_disp(anim);
            } else if (id == 198) {
                SendReqSaveParam(3806, val);
                GlobalParam.param[198].SetState(1);
                RefreshStateParam();
                AttractAutomaticOff_disp(anim);
            } else if (id == 199) {
                SendReqSaveParam(3807, val);
                GlobalParam.param[199].SetState(1);
                RefreshStateParam();
                AttractProtect_disp(anim);
            }
        }

        /**
         * Text, goto and command callbacks are accepted and ignored on this screen.
         */
        @Override
        public void callingBackString(int id, byte[] strbuf) {

        }

        @Override
        public void callingBackGoto(int id) {

        }

        @Override
        public void callingBackCommand(int id, int val) {

        }
    }
}
