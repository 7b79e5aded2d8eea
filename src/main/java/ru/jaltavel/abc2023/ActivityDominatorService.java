/*
 * Settings menu for the selected BLE device. It builds a list of BtnParamString rows, binds to
 * BluetoothLeService, and takes packets from it through the cbBLEServ callback.
 * ParsingAnswerServer stores the clock and two settings from each packet into GlobalParam.param,
 * and the display methods draw them. Changing a setting sends a write packet and marks that
 * parameter as waiting until a later packet refreshes it. A row that opens another screen first
 * unbinds the service. A 100 ms timer, posted through a Handler, reveals the list once the service
 * reports a connection.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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
import android.widget.Button;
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
 * Activity for one device whose address and name come from GlobalParam.BLE_Sel_Device. It shares
 * parameter values and states with other code through the static GlobalParam.param array.
 */
public class ActivityDominatorService extends AppCompatActivity {

    public final String TAG = "ActivityDominatorService";

    /**
     * Guards doUnbindService so that unbindService runs at most once per bind. doBindService sets
     * it true and doUnbindService clears it.
     */
    boolean mIsBound = true;
    /**
     * True only between onServiceConnected and the next onPause or onServiceDisconnected. onResume
     * rebinds only while it is false.
     */
    boolean mIsBounding = false;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so the send paths
     * check it before use.
     */
    private BluetoothLeService mBluetoothLeService;
    AnimationDrawable mAnimation;
    private String mDeviceAddress;
    private String mDeviceName;
    private LinearLayout LL_DominatorService_List;

    private TextView mTextView;
    /**
     * Packet lengths published to GlobalParam in onCreate. LEN_WAIT_WRITE_CURR is read back when
     * queuing writes, and 23 matches the highest byte index (22) that ParsingAnswerServer reads.
     */
    private static final int LEN_WAIT_READ=23;
    private static final int LEN_WAIT_WRITE=1;

    private int check_pos;
    Animation anim;
    Animation anim_small;
    /**
     * Set by the service's cb_IsConn callback and cleared in onPause. The list is shown from the
     * service's isConnected instead.
     */
    private boolean fl_is_connected=false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private Handler handler_tim;
    private Timer timer;
    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrGoCalibr;
    private BtnParamString btnParStrGoBandSend;
    private BtnParamString btnParStrGoVolumeDosing;
    private BtnParamString btnParStrGoDosingMode;
    private BtnParamString btnParStrGoAssignPump;
    private BtnParamString btnParStrDisinfMode;
    private BtnParamString btnParStrGoForseMode;
    private BtnParamString btnParStrGoDosPumpType;
    private BtnParamString btnParStrGoWashingDuration;
    private BtnParamString btnParStrGoWashingAuto;
    private BtnParamString btnParStrGoUltraf;
    private BtnParamString btnParStrDateTime;
    private BtnParamString btnParStrGoPassAdj;
    private BtnParamString btnParStrGoPassService;
    private BtnParamString btnParStrGoAlarmLog;
    private BtnParamString btnParStrLanguage;
    private BtnParamString btnParStrGoSetPerifery;
    private BtnParamString btnParStrGoRemoteControl;
    private BtnParamString btnParStrSetDefault;

    /**
     * Callbacks the service calls once SetInterfaceCB registers them in onServiceConnected. Each
     * one forwards into this activity: packet parsing, closing the screen, the connection icon and
     * the connected flag.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Unbinding before finish() closes BLE while the binding still exists.
            // doUnbindService's mIsBound guard then keeps onDestroy from unbinding a second time.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int num_icon) {
            IconConnectStateDisp(num_icon);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected=true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);
        // Sets the read and write lengths and the characteristic for this screen in shared
        // GlobalParam fields. Another screen can set its own values on entry.
        GlobalParam.LEN_WAIT_READ_CURR=LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR=LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR=SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

        // TimerTask.run executes on the Timer's background thread, which must not touch views.
        // This Handler is created on the main thread in onCreate, so TimerTick runs there.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick is due at once, but its message is only handled after onCreate returns on
        // the main thread, so LL_DominatorService_List already exists when TimerTick reads it.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must be set before this activity starts; the address is also
        // copied to GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress=mDeviceAddress;
        TextView TV_DominatorService_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorService_TopNamePool.setText(mDeviceName);

        TextView TV_DominatorService_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorService_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the row id passed back to BtnParamStringCallback. callingBackGoto
        // maps ids such as 4 or 200 to screens or the reset dialog, and callingBack maps 24, 39
        // and 40 to writes.
        btnParStrGoCalibr=new BtnParamString(this, 4, "КАЛИБРОВКА ЗОНДОВ", 0);
        btnParStrGoBandSend=new BtnParamString(this, 5, "ДИАПАЗОНЫ УСТАВОК", 0);
        btnParStrGoVolumeDosing=new BtnParamString(this, 6, "ОБЪЕМЫ ДОЗИРОВОК", 0);
        btnParStrGoDosingMode=new BtnParamString(this, 7, "РЕЖИМЫ ДОЗИРОВАНИЯ", 0);
        btnParStrGoAssignPump=new BtnParamString(this, 8, "НАЗНАЧЕНИЕ ДОЗ.НАС.", 0);
        // The disinfection and language rows display GlobalParam.param[24] and [39], indexing the
        // passed string arrays by the parameter's value.
        btnParStrDisinfMode=new BtnParamString(this, 24, "Дезинфекция:", 19,  GlobalParam.DisinfMode);
        btnParStrGoForseMode=new BtnParamString(this, 9, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.", 0);
        btnParStrGoDosPumpType=new BtnParamString(this, 34, "ТИП ДОЗ. НАСОСОВ", 0);
        btnParStrGoWashingDuration=new BtnParamString(this, 10, "РУЧНАЯ ПРОМЫВКА", 0);
        btnParStrGoWashingAuto=new BtnParamString(this, 36, "АВТОМАТИЧ. ПРОМЫВКА", 0);
        btnParStrGoUltraf=new BtnParamString(this, 35, "УЛЬТРАФИОЛЕТ", 0);
        btnParStrDateTime=new BtnParamString(this, 40, "", 8);
        btnParStrGoPassAdj=new BtnParamString(this, 13, "ПАРОЛЬ НАСТРОЙКИ", 0);
        btnParStrGoPassService=new BtnParamString(this, 14, "ПАРОЛЬ СЕРВИС", 0);
        btnParStrGoAlarmLog=new BtnParamString(this, 12, "СПИСОК СОБЫТИЙ", 0);
        btnParStrLanguage = new BtnParamString(this, 39, "Language:", 19, GlobalParam.Language);

        btnParStrGoSetPerifery = new BtnParamString(this, 29, "НАСТРОЙКА ПЕРИФЕРИИ", 0);
        btnParStrGoRemoteControl = new BtnParamString(this, 26, "УДАЛЕННОЕ УПРАВЛЕНИЕ", 0);
        btnParStrSetDefault = new BtnParamString(this, 200, "УСТ. ПО УМОЛЧАНИЮ", 0);

        // The rows are added in this order, and the list stays hidden until TimerTick sees a
        // connected service.
        LL_DominatorService_List = findViewById(R.id.LL_DominatorSetting_List);
        LL_DominatorService_List.addView(btnParStrGoCalibr);
        LL_DominatorService_List.addView(btnParStrGoBandSend);
        LL_DominatorService_List.addView(btnParStrGoVolumeDosing);
        LL_DominatorService_List.addView(btnParStrGoDosingMode);
        LL_DominatorService_List.addView(btnParStrGoAssignPump);
        LL_DominatorService_List.addView(btnParStrDisinfMode);
        LL_DominatorService_List.addView(btnParStrGoForseMode);
        LL_DominatorService_List.addView(btnParStrGoDosPumpType);
        LL_DominatorService_List.addView(btnParStrGoWashingDuration);
        LL_DominatorService_List.addView(btnParStrGoWashingAuto);
        LL_DominatorService_List.addView(btnParStrGoUltraf);
        LL_DominatorService_List.addView(btnParStrDateTime);
        LL_DominatorService_List.addView(btnParStrGoPassAdj);
        LL_DominatorService_List.addView(btnParStrGoPassService);
        LL_DominatorService_List.addView(btnParStrGoAlarmLog);
        LL_DominatorService_List.addView(btnParStrGoSetPerifery);
        LL_DominatorService_List.addView(btnParStrGoRemoteControl);
        LL_DominatorService_List.addView(btnParStrSetDefault);
        LL_DominatorService_List.setVisibility(View.GONE);

        // Sets the allowed range of the two selectable settings. The disinfection minimum is 2 and
        // each maximum is its array length.
        GlobalParam.param[24].SetValMin(2);
        GlobalParam.param[24].SetValMax(GlobalParam.DisinfModeShort.length);

        GlobalParam.param[39].SetValMin(0);
        GlobalParam.param[39].SetValMax(GlobalParam.Language.length);

        // Registered through a static BtnParamString method rather than per row; the rows report
        // taps through this callback.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Resets the parameter states before the first draw, so the display methods show the
        // matching branch before any packet arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DominatorService_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // Leaving through the back button unbinds before starting the previous screen. onStop then
        // finishes this activity.
        IB_DominatorService_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorESC.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * super is not called, so the default back handling does not run; this does the same as the
     * top back button.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivityDominatorESC.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Icon 0 sets and starts an animated drawable, 1 shows connecting, 2 shows connected. Any
     * other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int num_icon){
        ImageView IV_DominatorService_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if (num_icon==0){
            IV_DominatorService_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorService_StateConnect.getBackground();
            mAnimation.start();
        } else
        if (num_icon==1){
            IV_DominatorService_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else
        if (num_icon==2){
            IV_DominatorService_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * State 2 shows DisinfMode[value], which needs the value to be a valid index of that array.
     * State 1 hides the text and spins the wait icon. Any other state shows "-" and stops the
     * animation.
     */
    private void DisinfMode_disp(Animation anim) {
        if (GlobalParam.param[24].GetState() == 2) {
            btnParStrDisinfMode.getTVParamVal().setText(GlobalParam.DisinfMode[GlobalParam.param[24].GetVal()]);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        } else
        if (GlobalParam.param[24].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDisinfMode.getIVParamVal_wait().startAnimation(anim);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDisinfMode.getTVParamVal().setText("-");
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as DisinfMode_disp, driven by GlobalParam.param[39] and the Language
     * array.
     */
    private void Language_disp(Animation anim) {
        if (GlobalParam.param[39].GetState() == 2) {
            btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        } else
        if (GlobalParam.param[39].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLanguage.getIVParamVal_wait().startAnimation(anim);
            btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrLanguage.getTVParamVal().setText("-");
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both rotate animations on every call, then redraws the two selectable settings from
     * their current states.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DisinfMode_disp(anim);
        Language_disp(anim);
    }

    /**
     * Builds a 12-byte write packet: device code, two zero bytes, five password bytes, then
     * address and value each as big-endian 16-bit. For example, addr_elem 3260 gives 0x0C, 0xBC
     * and val 3 gives 0x00, 0x03.
     */
    private void SendReqSaveParam(int addr_elem, int val) {

        // The password must give at least five bytes or indexing pass_bytes throws. Only the first
        // five bytes are sent.
        byte[] pass_bytes = GlobalParam.ble_password.getBytes();

        byte byte_to_send[] = {
                GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00,
                pass_bytes[0],
                pass_bytes[1],
                pass_bytes[2],
                pass_bytes[3],
                pass_bytes[4],
                (byte) ((addr_elem >> 8) & 0xff),
                (byte) ((addr_elem) & 0xff),
                (byte) ((val >> 8) & 0xff),
                (byte) ((val) & 0xff)
        };
        // The packet is queued only while the link is connected. The delay flag is still set when
        // it is not.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(byte_to_send, byte_to_send.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes ParsingAnswerServer skip its next state refresh, so the setting just marked as
            // waiting keeps its spinner for one more packet.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }


    }

    private void SetDispParam() {

    }

    /**
     * Runs every 100 ms on the main thread. Once the service is connected it makes the list
     * visible; nothing in this class hides it again.
     */
    void TimerTick (){

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DominatorService_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expects at least 23 bytes, because it reads indexes 8 through 22. Bytes 9 to 14 go to
     * parameters 40 to 45, and bytes 21 and 22 go to parameters 24 and 39.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {

        int rx_len = rx_mess.length;

        byte rx_H = rx_mess[10];
        byte rx_M = rx_mess[11];
        byte rx_S = rx_mess[12];
        byte rx_DD = rx_mess[13];
        byte rx_MM = rx_mess[14];
        byte rx_YY = rx_mess[15];
        TextView TV_DominatorService_Time = findViewById(R.id.TV_DominatorSetting_Time);
        // The header clock is drawn from bytes 10, 9 and 8 in that order, separated by colons.
        TV_DominatorService_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        // Each byte is combined with a zero high byte before being stored, so the stored value
        // comes from that one byte.
        GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[9]));
        GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[10]));
        GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[11]));
        GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[12]));
        GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[13]));
        GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[14]));
        GlobalParam.param[24].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[21]));
        GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        // The date-time row's title is rebuilt from the stored parameters as 41:40, then 42, then
        // 43.44.20 followed by 45. A value of 24 in parameter 45, for example, ends the text with
        // "2024".
        btnParStrDateTime.getTVParamName().setText(
                        GlobalParam.param[41].GetValStr() + ":" +
                        GlobalParam.param[40].GetValStr() + "   " +
                        GlobalParam.param[42].GetValStr() + "   " +
                        GlobalParam.param[43].GetValStr() + "." +
                        GlobalParam.param[44].GetValStr() + ".20" +
                        GlobalParam.param[45].GetValStr());

        // When no write is pending, every parameter is marked received and redrawn. Otherwise this
        // packet only clears the flag, and the refresh waits for the following packet.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Cancels each row's own timer. onStop calls it alongside cancelling this activity's timer.
     */
    private void btnFinish() {
        btnParStrGoCalibr.TimerCancel();
        btnParStrGoBandSend.TimerCancel();
        btnParStrGoVolumeDosing.TimerCancel();
        btnParStrGoDosingMode.TimerCancel();
        btnParStrGoAssignPump.TimerCancel();
        btnParStrDisinfMode.TimerCancel();
        btnParStrGoForseMode.TimerCancel();
        btnParStrGoDosPumpType.TimerCancel();
        btnParStrGoWashingDuration.TimerCancel();
        btnParStrGoWashingAuto.TimerCancel();
        btnParStrGoUltraf.TimerCancel();
        btnParStrDateTime.TimerCancel();
        btnParStrGoPassAdj.TimerCancel();
        btnParStrGoPassService.TimerCancel();
        btnParStrGoAlarmLog.TimerCancel();
        btnParStrLanguage.TimerCancel();
        btnParStrGoSetPerifery.TimerCancel();
        btnParStrGoRemoteControl.TimerCancel();
        btnParStrSetDefault.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume after a pause binds again.
        if (!mIsBounding) {
            doBindService();
        }
        // On the first resume the service is still null here because binding is asynchronous; in
        // that case the resend queue is resumed only on later resumes.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here lets the next onResume rebind.
        fl_is_connected = false;
        mIsBounding=false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled. That is consistent with the finish() call
        // below, which keeps this instance from returning after being stopped.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to reach after an earlier unbind because doUnbindService checks mIsBound first.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Binding is asynchronous; the service is stored and BLE is opened here, not in doBindService.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only for a service in the same process that returns
            // BluetoothLeService.LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE so that packets and state changes from
            // the new link reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        // Called when the service is lost unexpectedly; clearing mIsBounding lets the next
        // onResume bind again.
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    /**
     * BIND_AUTO_CREATE creates the service if it is not already running.
     */
    void doBindService() {
        Intent start_service_ble = new Intent(this, BluetoothLeService.class);
        bindService(start_service_ble, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE through the service, if it is connected, before releasing the binding. The flag
     * makes repeated calls from back, navigation, cb_Finish and onDestroy harmless.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer thread and only posts an empty message, leaving the view work to
     * handler_tim on the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Receives row events by row id. callingBack handles value changes (24, 39, 40), and
     * callingBackGoto handles navigation and the reset dialog.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackCommand(int id, int command) {

        }

        /**
         * For 24 and 39, the new value is sent to addresses 3260 and 3530 (bytes 0x0C,0xBC and
         * 0x0D,0xCA). The parameter is then set to state 1, so its row spins until a later packet
         * marks it received.
         */
        @Override
        public void callingBack(int id, int val) {
            if (id==24){
                SendReqSaveParam(3260, val);
                GlobalParam.param[24].SetState(1);
                RefreshStateParam();
                DisinfMode_disp(anim);
            }
            if (id==39){
                SendReqSaveParam(3530, val);
                GlobalParam.param[39].SetState(1);
                RefreshStateParam();
                Language_disp(anim);
            }else

            if (id==40){
                // The date-time packet carries the same five password bytes as SendReqSaveParam
                // and needs at least five of them.
                byte[] pass_bytes= GlobalParam.ble_password.getBytes();
                byte val_byte_pass0 = pass_bytes[0];
                byte val_byte_pass1 = pass_bytes[1];
                byte val_byte_pass2 = pass_bytes[2];
                byte val_byte_pass3 = pass_bytes[3];
                byte val_byte_pass4 = pass_bytes[4];

                // Each of parameters 40 to 45 is split into high and low bytes. With the same
                // big-endian reading, the address pairs before them come to 2420, 2410, 2460,
                // 2430, 2440 and 2450, since 9,-100 is 9*256+156.
                byte val_byte0=(byte)((GlobalParam.param[40].GetVal()>>8)&0xff);
                byte val_byte1=(byte)((GlobalParam.param[40].GetVal())&0xff);
                byte val_byte2=(byte)((GlobalParam.param[41].GetVal()>>8)&0xff);
                byte val_byte3=(byte)((GlobalParam.param[41].GetVal())&0xff);
                byte val_byte4=(byte)((GlobalParam.param[42].GetVal()>>8)&0xff);
                byte val_byte5=(byte)((GlobalParam.param[42].GetVal())&0xff);
                byte val_byte6=(byte)((GlobalParam.param[43].GetVal()>>8)&0xff);
                byte val_byte7=(byte)((GlobalParam.param[43].GetVal())&0xff);
                byte val_byte8=(byte)((GlobalParam.param[44].GetVal()>>8)&0xff);
                byte val_byte9=(byte)((GlobalParam.param[44].GetVal())&0xff);
                byte val_byte10=(byte)((GlobalParam.param[45].GetVal()>>8)&0xff);
                byte val_byte11=(byte)((GlobalParam.param[45].GetVal())&0xff);

                // Each value is preceded by its two-byte register address
                byte[] byteToSend = {GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00,
                        val_byte_pass0, val_byte_pass1, val_byte_pass2, val_byte_pass3, val_byte_pass4,
                        9, 116, val_byte0, val_byte1,
                        9, 106, val_byte2, val_byte3,
                        9, -100, val_byte4, val_byte5,
                        9, 126, val_byte6, val_byte7,
                        9, -120, val_byte8, val_byte9,
                        9, -110, val_byte10, val_byte11};

                // Same send rule as SendReqSaveParam: queued only when connected, but the
                // refresh-delay flag is set whenever the service exists.
                if (mBluetoothLeService != null) {
                    if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothLeService.ResendsetDataToQueue(byteToSend, byteToSend.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                    }
                    mBluetoothLeService.setFlDelayRefreshStatus(true);
                }
            }
        }

        @Override
        public void callingBackString(int id, byte[] str) {

        }

        /**
         * Each navigation branch unbinds first, closing BLE here before the next screen starts.
         */
        @Override
        public void callingBackGoto(int id) {
        if (id==4){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorCalibr.class);
            startActivity(intent);
        } else
        if (id==5){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorBandSet.class);
            startActivity(intent);
        } else
        if (id==6){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorVolumeDosing.class);
            startActivity(intent);
        } else
        if (id==7){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorDosingMode.class);
            startActivity(intent);
        } else
        if (id==8){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorAssignPump.class);
            startActivity(intent);
        } else
        if (id==9){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorForseMode.class);
            startActivity(intent);
        } else
        if (id==34){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorDosPumpType.class);
            startActivity(intent);
        } else
        if (id==10){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorWashingDuration.class);
            startActivity(intent);
        } else
        if (id==36){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorWashingAuto.class);
            startActivity(intent);
        } else
        if (id==35){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorUltraf.class);
            startActivity(intent);
        } else
        if (id==13){
            // The password screens and remote control also receive a "lastActivity" extra naming
            // this class.
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivitySetPassAdj.class);
            intent.putExtra("lastActivity", "ActivityDominatorService");
            startActivity(intent);
        } else
        if (id==14){
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivitySetPassService.class);
            intent.putExtra("lastActivity", "ActivityDominatorService");
            startActivity(intent);
        } else
        if (id==12) {
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorLogAlarm.class);
            startActivity(intent);
        } else
        if (id==29) {
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityDominatorSetPerifery.class);
            startActivity(intent);
        } else
        if (id==26) {
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorService.this, ActivityRemoteControl.class);
            intent.putExtra("lastActivity", "ActivityDominatorService");
            startActivity(intent);
        }else
        if (id==200) {
            // Id 200 opens a confirmation dialog instead of another screen. Its "no" and back
            // buttons only close it.
            try {
                final Dialog dialog = new Dialog(ActivityDominatorService.this, R.style.DialogStyle);
                dialog.setContentView(R.layout.dialog_def_confirm);

                Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);
                dialog.show();

                button_confirm_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                });
                button_confirm_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Confirming sends value 0 to address 180 (bytes 0x00,0xB4) through
                            // the usual write path, then closes the dialog.
                            SendReqSaveParam(180, 0);
                            dialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                });

                ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                IB_Back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                });


            } catch (Exception e) {
            }
        }
        }
    }//class BtnParamStringCallback

}
