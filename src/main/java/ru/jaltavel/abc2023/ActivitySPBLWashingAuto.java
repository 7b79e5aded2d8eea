/*
 * Shows and edits a device's automatic-washing settings over Bluetooth LE through a bound
 * BluetoothLeService. onCreate builds a list of BtnParamString rows, each tied to a slot in
 * GlobalParam.param, and starts a 100 ms timer that reveals the list once the service reports a
 * connection. Each answer from the service goes to ParsingAnswerServer, which copies fixed byte
 * offsets into GlobalParam.param, decodes status bits and redraws every row through
 * RefreshStateParam. Edits come back through BtnParamStringCallback, which sends a 12-byte write
 * request, marks the slot as waiting (state 1) and redraws. A delay flag on the service makes the
 * next answer skip its redraw, so the spinner stays for one more answer.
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

public class ActivitySPBLWashingAuto extends AppCompatActivity {
    public final String TAG = "ActivitySPBLAssignPump";

    /**
     * Created in onCreate on the main thread; UpdateTimeTask posts to it so that TimerTick can
     * touch views, which the Timer's own thread must not do.
     */
    private Handler handler_tim;
    /**
     * Runs UpdateTimeTask every 100 ms from onCreate until onStop cancels it.
     */
    private Timer timer;

    /**
     * Holds the looping connection-search animation that IconConnectStateDisp starts for state 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Set from bit 7 of the status byte in each answer. AutoWashStart_disp shows R while it is
     * true and a blank otherwise.
     */
    private boolean fl_is_wash_starting;
    /**
     * Set from bit 0 of the connection byte. While it is false the position 1 row shows --- even
     * after its value has arrived.
     */
    private boolean fl_is_connected_autokran1;
    /**
     * Set from bit 1 of the connection byte; it gates the position 2 row the same way.
     */
    private boolean fl_is_connected_autokran2;

    private boolean flDelayRefreshStatus;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private int check_pos;

    /**
     * RefreshStateParam reloads both on every call. anim is the spinner shown on rows in state 1,
     * and the callback reuses it for its extra redraw of the edited row.
     */
    Animation anim, anim_small;

    private TextView mTextView;
    /**
     * Set by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected=false;

    /////////////////////////////////////////////////////////////////////////
    // BtnParamString
    private BtnParamString btnParStrAutoWashType;
    private BtnParamString btnParStrAutoWashTypeHydro;
    private BtnParamString btnParStrAutoWashFiltEn1;
    private BtnParamString btnParStrAutoWashFiltEn2;
    private BtnParamString btnParStrAutoWashPosition1;
    private BtnParamString btnParStrAutoWashPosition2;
    private BtnParamString btnParStrAutoWashStart;
    private BtnParamString btnParStrAutoBackwashDuration;
    private BtnParamString btnParStrAutoRinseDuration;
    private BtnParamString btnParStrGoSetCycleWashing;
    private BtnParamString btnParStrAutoPauseDuration;
    private BtnParamString btnParStrAutoWashingPulse;
    private BtnParamString btnParStrAutoWashDavlUst;
    private BtnParamString btnParStrAutoWashPumpEn1;
    private BtnParamString btnParStrAutoWashPumpEn2;

    /**
     * Holds all rows. It is hidden in onCreate and made visible by TimerTick once the service
     * reports a connection.
     */
    private LinearLayout LL_SPBLSetting_List;
    /**
     * Published as GlobalParam.LEN_WAIT_READ_CURR in onCreate. 59 is one more than the highest
     * index, 58, that ParsingAnswerServer reads from an answer.
     */
    private static final int LEN_WAIT_READ = 59;
    /**
     * Published as GlobalParam.LEN_WAIT_WRITE_CURR, which is passed with every request queued by
     * SendReqSaveParam and SendReqSaveParamCmd.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Labels indexed by the value of param 200. A value of 2 picks the third label, and
     * ParsingAnswerServer then also shows the row for param 201.
     */
    public static final String[] ListAutoWashType = new String[]{
            "HET", "6ПОЗ.", "ГИДРОКЛ."};
    /**
     * Labels indexed by the value of param 201; that row is visible only while param 200 equals 2.
     */
    public static final String[] ListAutoWashTypeHydro = new String[]{
            "5", "5+3", "5+3+3"};
    /**
     * Labels indexed by the values of params 108 and 109. onCreate sets the upper bound of both
     * params to this array's length, 5.
     */
    public static final String[] KranPositionStr = new String[]{
            "АВТО", "ФИЛЬТРАЦИЯ",
            "ОБР.ПРОМ.", "УПЛОТНЕНИЕ", "ЗАКРЫТО"};

    /////////////////////////////////////////////////////////////////////////
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Hooks handed to the service through SetInterfaceCB. Received packets go to the parser, a
     * finish request unbinds and closes this screen, and connection-state codes go to the status
     * icon.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] str) {
            ParsingAnswerServer(str);
        }
        @Override
        public void cb_Finish() {
            // Unbinding first closes BLE through doUnbindService, and only then does the activity
            // finish.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state) {
            // Codes 0, 1 and 2 select distinct images; any other code leaves the icon as it is.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * mIsBound guards doUnbindService and starts true. mIsBounding records whether
     * onServiceConnected has run since the last onPause, and onResume binds only while it is
     * false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the service's LocalBinder, so the service object is reached directly
            // in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Callbacks are installed before OpenBLE, so any callback raised while opening already
            // reaches this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes SendReqSaveParam, TimerTick and the resume and pause
            // hooks skip the service until it is bound again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the shared BLE settings, the polling timer, the header texts and the parameter
        // rows, then registers the row callback and draws the first state. Binding waits for
        // onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // These globals select the read length, write length and GATT characteristic for this
        // screen. They are shared, so whichever screen opens next overwrites them.
        GlobalParam.LEN_WAIT_READ_CURR = ActivitySPBLWashingAuto.LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = ActivitySPBLWashingAuto.LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_AUTO;

        // A Handler built with the no-argument constructor attaches to the looper of the thread
        // that creates it, here the main thread, so TimerTick runs on the UI thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick runs at once, then one runs every 100 ms.
        timer.schedule(new ActivitySPBLWashingAuto.UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this screen opens. Its address is
        // shown in the header and copied to GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        int textSize = 2;

        // The second argument of each row is the GlobalParam.param index that its display method
        // reads and the NumParam that BtnParamStringCallback matches. 28 and 110 are handled only
        // in callingBackGoto.
        btnParStrGoSetCycleWashing          = new BtnParamString(this,  28,  "ЦИКЛЫ ПРОМЫВКИ", 0);
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        btnParStrAutoWashType               = new BtnParamString(this,  200, "Тип промывки:", 19,  ListAutoWashType);
        btnParStrAutoWashTypeHydro          = new BtnParamString(this,  201, "Тип гидрокл.:", 19,  ListAutoWashTypeHydro);
        btnParStrAutoWashFiltEn1            = new BtnParamString(this,  106, "Фильтр 1:",   19, GlobalParam.OnOffStr);
        btnParStrAutoWashFiltEn2            = new BtnParamString(this,  107, "Фильтр 2:",   19, GlobalParam.OnOffStr);
        btnParStrAutoWashPosition1          = new BtnParamString(this,  108, "Положение 1:", 19, KranPositionStr);
        btnParStrAutoWashPosition2          = new BtnParamString(this,  109, "Положение 2:", 19, KranPositionStr);
        btnParStrAutoWashStart              = new BtnParamString(this,  110, "ЗАПУСК ПРОМЫВКИ", 22);
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        btnParStrAutoBackwashDuration       = new BtnParamString(this,  100, "Обратная промывка:",      textSize);
        btnParStrAutoRinseDuration          = new BtnParamString(this,  101, "Уплотнение:",   textSize);
        btnParStrAutoPauseDuration          = new BtnParamString(this,  105, "Пауза:",   textSize);
        btnParStrAutoWashingPulse           = new BtnParamString(this,  103, "Имп. режим:",   19, GlobalParam.OnOffStr);
        btnParStrAutoWashDavlUst            = new BtnParamString(this,  104, "Давление пром.:",   textSize);
        btnParStrAutoWashPumpEn1            = new BtnParamString(this,  98,  "Насос 1:",   19, GlobalParam.OnOffStr);
        btnParStrAutoWashPumpEn2            = new BtnParamString(this,  99,  "Насос 2:",   19, GlobalParam.OnOffStr);

        // Rows are added in this order, which is their order on screen.
        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrGoSetCycleWashing);
        LL_SPBLSetting_List.addView(btnParStrAutoWashType);
        LL_SPBLSetting_List.addView(btnParStrAutoWashTypeHydro);
        LL_SPBLSetting_List.addView(btnParStrAutoWashFiltEn1);
        LL_SPBLSetting_List.addView(btnParStrAutoWashFiltEn2);
        LL_SPBLSetting_List.addView(btnParStrAutoWashPosition1);
        LL_SPBLSetting_List.addView(btnParStrAutoWashPosition2);
        LL_SPBLSetting_List.addView(btnParStrAutoWashStart);

        LL_SPBLSetting_List.addView(btnParStrAutoBackwashDuration);
        LL_SPBLSetting_List.addView(btnParStrAutoRinseDuration);
        LL_SPBLSetting_List.addView(btnParStrAutoPauseDuration);
        LL_SPBLSetting_List.addView(btnParStrAutoWashingPulse);
        LL_SPBLSetting_List.addView(btnParStrAutoWashDavlUst);
        LL_SPBLSetting_List.addView(btnParStrAutoWashPumpEn1);
        LL_SPBLSetting_List.addView(btnParStrAutoWashPumpEn2);
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // Bounds of list-type params come from label counts, for example 0 to 3 for param 200.
        // Bounds of the duration and pressure params come from each answer instead.
        GlobalParam.param[200].SetValMin(0);
        GlobalParam.param[200].SetValMax(ActivitySPBLWashingAuto.ListAutoWashType.length);
        GlobalParam.param[201].SetValMin(0);
        GlobalParam.param[201].SetValMax(ActivitySPBLWashingAuto.ListAutoWashTypeHydro.length);
        GlobalParam.param[108].SetValMin(0);
        GlobalParam.param[108].SetValMax(ActivitySPBLWashingAuto.KranPositionStr.length);
        GlobalParam.param[109].SetValMin(0);
        GlobalParam.param[109].SetValMax(ActivitySPBLWashingAuto.KranPositionStr.length);
        GlobalParam.param[95].SetValMin(0);
        GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);

        // A static method registers one callback object that serves all rows.
        BtnParamString.BtnParamStringCBInit(new ActivitySPBLWashingAuto.BtnParamStringCallback());

        // Shared param states are set before the first redraw, which happens before any answer has
        // arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);

        // Unbinds, which also closes BLE, then opens ActivitySPBLService. This activity ends
        // through finish in onStop, and any exception here is swallowed.
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLWashingAuto.this, ActivitySPBLService.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling does not run. Back acts like the
        // on-screen back button, and finishing happens in onStop.
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySPBLService.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Picks the connection icon: 0 sets and starts the animated background, 1 and 2 set still
     * images, and any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state){
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if(state == 0) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Every row display method keeps the same three-state rule on its GlobalParam.param slot.
     * State 2 shows the value and stops the spinner, state 1 hides the value and spins the wait
     * image, and any other state shows ---. Here the value indexes ListAutoWashType, so it must be
     * 0 to 2 whenever the state is 2.
     */
    private void AutoWashType_disp(Animation anim){
        if(GlobalParam.param[200].GetState() == 2){
            btnParStrAutoWashType.getTVParamVal().setText(ListAutoWashType[GlobalParam.param[200].GetVal()]);
            btnParStrAutoWashType.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashType.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashType.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[200].GetState() == 1) {
            // The shared animation repeats without end, so the spinner turns until a later redraw
            // clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashType.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashType.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashType.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashType.getTVParamVal().setText("---");
            btnParStrAutoWashType.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashType.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashType.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display for param 201, whose value indexes ListAutoWashTypeHydro and must
     * be 0 to 2 in state 2.
     */
    private void AutoWashTypeHydro_disp(Animation anim){
        if(GlobalParam.param[201].GetState() == 2){
            btnParStrAutoWashTypeHydro.getTVParamVal().setText(ListAutoWashTypeHydro[GlobalParam.param[201].GetVal()]);
            btnParStrAutoWashTypeHydro.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashTypeHydro.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashTypeHydro.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[201].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashTypeHydro.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashTypeHydro.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashTypeHydro.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashTypeHydro.getTVParamVal().setText("---");
            btnParStrAutoWashTypeHydro.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashTypeHydro.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashTypeHydro.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Shows param 106 as a label from GlobalParam.OnOffStr, so in state 2 its value must be a
     * valid index into that array.
     */
    private void AutoWashFiltEn1_disp(Animation anim){
        if(GlobalParam.param[106].GetState() == 2){
            btnParStrAutoWashFiltEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[106].GetVal()]);
            btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[106].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashFiltEn1.getTVParamVal().setText("---");
            btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same on/off display for param 107.
     */
    private void AutoWashFiltEn2_disp(Animation anim){
        if(GlobalParam.param[107].GetState() == 2){
            btnParStrAutoWashFiltEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[107].GetVal()]);
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[107].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashFiltEn2.getTVParamVal().setText("---");
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * For param 108, state 2 alone is not enough: the KranPositionStr label appears only while
     * fl_is_connected_autokran1 is set, otherwise --- appears. For example, a value of 1 with
     * connection byte 0x02 shows ---, because bit 0 is clear.
     */
    private void AutoWashPosition1_disp(Animation anim){
        if(GlobalParam.param[108].GetState() == 2){
            if(fl_is_connected_autokran1) btnParStrAutoWashPosition1.getTVParamVal().setText(KranPositionStr[GlobalParam.param[108].GetVal()]);
            else                          btnParStrAutoWashPosition1.getTVParamVal().setText("---");

            btnParStrAutoWashPosition1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPosition1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPosition1.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[108].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashPosition1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashPosition1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashPosition1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashPosition1.getTVParamVal().setText("---");
            btnParStrAutoWashPosition1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPosition1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPosition1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as the position 1 row, for param 109, gated by fl_is_connected_autokran2, which comes
     * from bit 1 of the connection byte.
     */
    private void AutoWashPosition2_disp(Animation anim){
        if(GlobalParam.param[109].GetState() == 2){
            if(fl_is_connected_autokran2) btnParStrAutoWashPosition2.getTVParamVal().setText(KranPositionStr[GlobalParam.param[109].GetVal()]);
            else                          btnParStrAutoWashPosition2.getTVParamVal().setText("---");

            btnParStrAutoWashPosition2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPosition2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPosition2.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[109].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashPosition2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashPosition2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashPosition2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashPosition2.getTVParamVal().setText("---");
            btnParStrAutoWashPosition2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPosition2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPosition2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * This row has no GlobalParam slot and no waiting state. It always shows text, R while
     * fl_is_wash_starting is set and a space otherwise, and it always hides the spinner.
     */
    private void AutoWashStart_disp(){
        if(fl_is_wash_starting) btnParStrAutoWashStart.getTVParamVal().setText("R");
        else                    btnParStrAutoWashStart.getTVParamVal().setText(" ");

        btnParStrAutoWashStart.getTVParamVal().setVisibility(View.VISIBLE);
        btnParStrAutoWashStart.getIVParamVal_wait().setVisibility(View.GONE);
        btnParStrAutoWashStart.getIVParamVal_wait().clearAnimation();
    }

    /**
     * Numeric rows use GetValStr instead of a label array, so no index range applies. Param 100
     * takes its bounds from each answer.
     */
    private void AutoBackwashDuration_disp(Animation anim){
        if(GlobalParam.param[100].GetState() == 2){
            btnParStrAutoBackwashDuration.getTVParamVal().setText(GlobalParam.param[100].GetValStr());
            btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[100].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoBackwashDuration.getTVParamVal().setText("---");
            btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same numeric display for param 101.
     */
    private void AutoRinseDuration_disp(Animation anim){
        if(GlobalParam.param[101].GetState() == 2){
            btnParStrAutoRinseDuration.getTVParamVal().setText(GlobalParam.param[101].GetValStr());
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[101].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoRinseDuration.getTVParamVal().setText("---");
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same numeric display for param 105.
     */
    private void AutoPauseDuration_disp(Animation anim){
        if(GlobalParam.param[105].GetState() == 2){
            btnParStrAutoPauseDuration.getTVParamVal().setText(GlobalParam.param[105].GetValStr());
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[105].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoPauseDuration.getTVParamVal().setText("---");
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * On/off display for param 103 through GlobalParam.OnOffStr.
     */
    private void AutoWashingPulse_disp(Animation anim){
        if(GlobalParam.param[103].GetState() == 2){
            btnParStrAutoWashingPulse.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[103].GetVal()]);
            btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[103].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashingPulse.getTVParamVal().setText("---");
            btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric display for param 104, whose bounds also come from each answer.
     */
    private void AutoWashDavlUst_disp(Animation anim){
        if(GlobalParam.param[104].GetState() == 2){
            btnParStrAutoWashDavlUst.getTVParamVal().setText(GlobalParam.param[104].GetValStr());
            btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[104].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashDavlUst.getTVParamVal().setText("---");
            btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * On/off display for param 98.
     */
    private void AutoWashPumpEn1_disp(Animation anim){
        if(GlobalParam.param[98].GetState() == 2){
            btnParStrAutoWashPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[98].GetVal()]);
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[98].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashPumpEn1.getTVParamVal().setText("---");
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * On/off display for param 99.
     */
    private void AutoWashPumpEn2_disp(Animation anim){
        if(GlobalParam.param[99].GetState() == 2){
            btnParStrAutoWashPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[99].GetVal()]);
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[99].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAutoWashPumpEn2.getTVParamVal().setText("---");
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both rotation animations on every call and redraws all rows from the current
     * GlobalParam.param states. It runs at start, after each answer whose redraw is not delayed,
     * and after each edit.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        AutoWashType_disp(anim);
        AutoWashTypeHydro_disp(anim);
        AutoWashFiltEn1_disp(anim);
        AutoWashFiltEn2_disp(anim);
        AutoWashPosition1_disp(anim);
        AutoWashPosition2_disp(anim);
        AutoWashStart_disp();
        AutoBackwashDuration_disp(anim);
        AutoRinseDuration_disp(anim);
        AutoPauseDuration_disp(anim);
        AutoWashingPulse_disp(anim);
        AutoWashDavlUst_disp(anim);
        AutoWashPumpEn1_disp(anim);
        AutoWashPumpEn2_disp(anim);
    }

    /**
     * Builds a 12-byte write request. Byte 0 is the device code, bytes 1 and 2 are zero, and bytes
     * 3 to 7 are the first five password bytes. Bytes 8 and 9 hold the command number and bytes 10
     * and 11 the value, each high byte first. For example, num 3512 with val 2 ends in 0x0D 0xB8
     * 0x00 0x02. Only the low 16 bits of each are sent.
     */
    private void SendReqSaveParam(int num, int val){
        // The password must give at least five bytes, since indexes 0 to 4 are read; any further
        // bytes are not sent.
        byte[] pass_byte = GlobalParam.ble_password.getBytes();

        byte[] datasend = new byte[12];
        datasend[0] = GlobalParam.BLE_CODE_DEV_CURR;
        datasend[1] = 0;
        datasend[2] = 0;
        datasend[3] = pass_byte[0];
        datasend[4] = pass_byte[1];
        datasend[5] = pass_byte[2];
        datasend[6] = pass_byte[3];
        datasend[7] = pass_byte[4];
        datasend[8] = (byte)((num >> 8) & 0xff);
        datasend[9] = (byte)(num & 0xff);
        datasend[10] = (byte)((val >> 8) & 0xff);
        datasend[11] = (byte)(val & 0xff);

        if(mBluetoothLeService != null) {
            // The request is queued only while the service reports STATE_CONNECTED. The delay flag
            // below is set even when it is not connected, so the next answer skips its redraw
            // either way.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) mBluetoothLeService.ResendsetDataToQueue(datasend, datasend.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // The next ParsingAnswerServer call then skips SetParamStateAllYes and the redraw and
            // only clears this flag. The row just set to state 1 keeps its spinner until the
            // answer after that.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    /**
     * Same frame as SendReqSaveParam with the value bytes fixed at zero. It is used for the start
     * command; for example num 3499 becomes 0x0D 0xAB in bytes 8 and 9.
     */
    private void SendReqSaveParamCmd(int num){
        byte[] pass_byte = GlobalParam.ble_password.getBytes();

        byte[] datasend = new byte[12];
        datasend[0] = GlobalParam.BLE_CODE_DEV_CURR;
        datasend[1] = 0;
        datasend[2] = 0;
        datasend[3] = pass_byte[0];
        datasend[4] = pass_byte[1];
        datasend[5] = pass_byte[2];
        datasend[6] = pass_byte[3];
        datasend[7] = pass_byte[4];
        datasend[8] = (byte)((num >> 8) & 0xff);
        datasend[9] = (byte)(num & 0xff);
        datasend[10] = 0;
        datasend[11] = 0;

        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) mBluetoothLeService.ResendsetDataToQueue(datasend, datasend.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    /**
     * Runs on the main thread every 100 ms. Once the service reports a connection the row list
     * becomes visible, and nothing here hides it again.
     */
    void TimerTick() {
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decodes one answer at fixed offsets, so the packet must hold at least 59 bytes. Bytes 8 to
     * 10 give the clock text, 15 to 24 a header, and 26 to 58 the parameter values and bounds. Of
     * the header, the status byte and the connection byte drive the flags below.
     */
    private void ParsingAnswerServer(byte[] str) {
        int len = str.length;
        byte cur_page_num = str[15];
        byte end_page_num = str[16];
        byte max_page_num = str[17];
        byte SoftVer = str[18];
        byte state_start = str[19];
        byte Sealing = str[20];
        byte fl_auto_kran_connect12 = str[21];
        byte count_recycle = str[22];
        byte current_param= str[23];
        byte end_param= str[24];

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        // The clock text joins bytes 10, 9 and 8, in that order, with colons, each converted by
        // MyConvert.ConvByteToStr.
        String str_time = MyConvert.ConvByteToStr(str[10]) + ":" +
                MyConvert.ConvByteToStr(str[9]) + ":" +
                MyConvert.ConvByteToStr(str[8]);
        TV_SPBLSetting_Time.setText(str_time);

        // Single-byte fields pass 0x00 as the first argument of ConvByteToInt, and two-byte fields
        // pass an adjacent pair. Value, minimum and maximum sit in three consecutive pairs, for
        // example 31-32, 33-34 and 35-36 for param 100.
        GlobalParam.param[200].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[26]));    // Tip wash
        GlobalParam.param[106].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[27]));    // EnbWashFilt1
        GlobalParam.param[107].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[28]));    // EnbWashFilt2
        GlobalParam.param[108].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[29]));    // PositionKran1
        GlobalParam.param[109].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[30]));    // PositionKran2
        GlobalParam.param[100].SetVal(MyConvert.ConvByteToInt(str[31], str[32]));   // TimeBackwash
        GlobalParam.param[100].SetValMin(MyConvert.ConvByteToInt(str[33], str[34]));
        GlobalParam.param[100].SetValMax(MyConvert.ConvByteToInt(str[35], str[36]));
        GlobalParam.param[101].SetVal(MyConvert.ConvByteToInt(str[37], str[38]));   // TimeRinse
        GlobalParam.param[101].SetValMin(MyConvert.ConvByteToInt(str[39], str[40]));
        GlobalParam.param[101].SetValMax(MyConvert.ConvByteToInt(str[41], str[42]));
        GlobalParam.param[105].SetVal(MyConvert.ConvByteToInt(str[43], str[44]));   // TimePauseWash
        GlobalParam.param[105].SetValMin(MyConvert.ConvByteToInt(str[45], str[46]));
        GlobalParam.param[105].SetValMax(MyConvert.ConvByteToInt(str[47], str[48]));
        GlobalParam.param[103].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[49]));    // EnbPulse
        GlobalParam.param[104].SetVal(MyConvert.ConvByteToInt(str[50], str[51]));   // DavlWash
        GlobalParam.param[104].SetValMin(MyConvert.ConvByteToInt(str[52], str[53]));
        GlobalParam.param[104].SetValMax(MyConvert.ConvByteToInt(str[54], str[55]));
        GlobalParam.param[98].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[56]));    // pompWash1
        GlobalParam.param[99].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[57]));    // pompWash2
        GlobalParam.param[201].SetVal(MyConvert.ConvByteToInt((byte)0x00, str[58]));    // Tip wash inner


        // The hydro-type row is shown only when param 200 holds 2, and any other value hides it.
        // This runs before the redraw check, so it also applies to answers whose redraw is
        // delayed.
        if(GlobalParam.param[200].GetVal() == 2) btnParStrAutoWashTypeHydro.setVisibility(View.VISIBLE);
        else                                     btnParStrAutoWashTypeHydro.setVisibility(View.GONE);

        // bit 7: wash running; bits 0/1: auto valves 1/2 connected
        if(((state_start & 0xff) & 0x80) != 0) fl_is_wash_starting = true;
        else                                   fl_is_wash_starting = false;

        // For example, a connection byte of 0x03 sets both flags, 0x01 sets only the first and
        // 0x00 sets neither. The rows reflect them at the next redraw of the position rows.
        if(((fl_auto_kran_connect12 & 0xff) & 0x01) != 0) fl_is_connected_autokran1 = true;
        else                                               fl_is_connected_autokran1 = false;

        if(((fl_auto_kran_connect12 & 0xff) & 0x02) != 0) fl_is_connected_autokran2 = true;
        else                                               fl_is_connected_autokran2 = false;

        // Обновить
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            // A normal answer marks every param as received and redraws all rows. When a write set
            // the delay flag, only the flag is cleared, and rows keep their states until the next
            // answer.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Calls TimerCancel on every row, including the two action rows; onStop runs it after
     * cancelling the polling timer.
     */
    private void btnFinish(){
        btnParStrAutoWashType.TimerCancel();
        btnParStrAutoWashTypeHydro.TimerCancel();
        btnParStrAutoWashFiltEn1.TimerCancel();
        btnParStrAutoWashFiltEn2.TimerCancel();
        btnParStrAutoWashPosition1.TimerCancel();
        btnParStrAutoWashPosition2.TimerCancel();
        btnParStrAutoWashStart.TimerCancel();
        btnParStrAutoBackwashDuration.TimerCancel();
        btnParStrAutoRinseDuration.TimerCancel();
        btnParStrGoSetCycleWashing.TimerCancel();
        btnParStrAutoPauseDuration.TimerCancel();
        btnParStrAutoWashingPulse.TimerCancel();
        btnParStrAutoWashDavlUst.TimerCancel();
        btnParStrAutoWashPumpEn1.TimerCancel();
        btnParStrAutoWashPumpEn2.TimerCancel();
    }

//------------------------------------------------------------------
    @Override
    protected void onResume() {
        // Binds when no connection has been recorded since the last pause. If the service is
        // already held, its resend queue is resumed.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(!mIsBounding) doBindService();
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        // Clearing mIsBounding here makes the next onResume call doBindService again. The
        // service's resend queue stays paused while the screen is hidden.
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping cancels the polling timer and the row timers and finishes the activity, so
        // leaving this screen always ends it, and a later visit creates a new instance.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If back, a finish request or navigation has already unbound, mIsBound is false and this
        // call does nothing.
        doUnbindService();
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. onServiceConnected then installs the
     * callbacks and opens BLE.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Guarded by mIsBound, so repeated calls close BLE and unbind at most once until the next
        // doBindService.
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer thread and only posts an empty message, leaving all view work to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * One instance, registered in onCreate, serves all rows and turns their actions into write
     * requests or navigation.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Maps row numbers to command numbers: 200 to 3512, 201 to 3513, 106 to 3531, 107 to 3532,
         * 108 to 3533, 109 to 3534, 100 to 3525, 101 to 3526, 105 to 3529, 103 to 3527, 104 to
         * 3528, 98 to 3523 and 99 to 3524. Command is sent as the value, and an unmatched number
         * does nothing.
         */
        public void callingBack (int NumParam, int Command){
            if(NumParam == 200){
                // Each branch sends the write, marks the slot as waiting so the row shows the
                // spinner, then redraws all rows and this row once more.
                SendReqSaveParam(3512, Command);
                GlobalParam.param[200].SetState(1);
                RefreshStateParam();
                AutoWashType_disp(anim);
            }
            else if(NumParam == 201){
                SendReqSaveParam(3513, Command);
                GlobalParam.param[201].SetState(1);
                RefreshStateParam();
                AutoWashTypeHydro_disp(anim);
            }
            else if(NumParam == 106){
                SendReqSaveParam(3531, Command);
                GlobalParam.param[106].SetState(1);
                RefreshStateParam();
                AutoWashFiltEn1_disp(anim);
            }
            else if(NumParam == 107){
                SendReqSaveParam(3532, Command);
                GlobalParam.param[107].SetState(1);
                RefreshStateParam();
                AutoWashFiltEn2_disp(anim);
            }
            else if(NumParam == 108){
                SendReqSaveParam(3533, Command);
                GlobalParam.param[108].SetState(1);
                RefreshStateParam();
                AutoWashPosition1_disp(anim);
            }
            else if(NumParam == 109){
                SendReqSaveParam(3534, Command);
                GlobalParam.param[109].SetState(1);
                RefreshStateParam();
                AutoWashPosition2_disp(anim);
            }
            else if(NumParam == 100){
                SendReqSaveParam(3525, Command);
                GlobalParam.param[100].SetState(1);
                RefreshStateParam();
                AutoBackwashDuration_disp(anim);
            }
            else if(NumParam == 101){
                SendReqSaveParam(3526, Command);
                GlobalParam.param[101].SetState(1);
                RefreshStateParam();
                AutoRinseDuration_disp(anim);
            }
            else if(NumParam == 105){
                SendReqSaveParam(3529, Command);
                GlobalParam.param[105].SetState(1);
                RefreshStateParam();
                AutoPauseDuration_disp(anim);
            }
            else if(NumParam == 103){
                SendReqSaveParam(3527, Command);
                GlobalParam.param[103].SetState(1);
                RefreshStateParam();
                AutoWashingPulse_disp(anim);
            }
            else if(NumParam == 104){
                SendReqSaveParam(3528, Command);
                GlobalParam.param[104].SetState(1);
                RefreshStateParam();
                AutoWashDavlUst_disp(anim);
            }
            else if(NumParam == 98){
                SendReqSaveParam(3523, Command);
                GlobalParam.param[98].SetState(1);
                RefreshStateParam();
                AutoWashPumpEn1_disp(anim);
            }
            else if(NumParam == 99){
                SendReqSaveParam(3524, Command);
                GlobalParam.param[99].SetState(1);
                RefreshStateParam();
                AutoWashPumpEn2_disp(anim);
            }
        }

        /**
         * Handles rows that trigger actions instead of values. 28 unbinds and opens
         * ActivityWashCycle with a lastActivity extra naming this screen; 110 sends command 3499.
         */
        public void callingBackGoto(int NumParam) {
            if(NumParam == 28){
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLWashingAuto.this, ActivityWashCycle.class);
                intent.putExtra("lastActivity", "ActivitySPBLWashingAuto");
                startActivity(intent);
            }
            else if(NumParam == 110){
                // No slot enters state 1 for this command. The start row's text follows bit 7 of
                // the status byte in the next redrawn answer.
                SendReqSaveParamCmd(3499);
            }
        }

        @Override
        public void callingBackCommand(int NumParam, int Command) {
        }

        @Override
        public void callingBackString(int NumParam, byte[] TextStr) {
        }
    }
}
