/*
 * Shows and edits fourteen schedule values of a BLE device, two for each day label, held in the
 * shared GlobalParam.param slots 111 to 124. onCreate sets the global wait lengths and
 * characteristic, builds one BtnParamString row per slot, and starts a 100 ms timer whose tick
 * reveals the list once the bound BluetoothLeService reports a connection. Packets come in through
 * the service callback to ParsingAnswerServer, which stores the values and redraws the rows. An
 * edit comes in through BtnParamStringCallback, which queues a write of address and value, marks
 * the slot pending and redraws. Binding happens in onResume and unbinding on back navigation,
 * service finish or destroy, with mIsBound and mIsBounding guarding against repeat calls.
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
 * One instance owns its timer, its rows and its service binding, while the param slots, selected
 * device and wait lengths it touches are static GlobalParam state that outlives this screen.
 */
public class ActivityWashCycle extends AppCompatActivity {

    /**
     * Tag for the lifecycle and bind messages written to the log.
     */
    public final String TAG = "ActivityWashCycle";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate, so the global holds this screen's
     * value while it is open.
     */
    private static final int LEN_WAIT_READ	= 50;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the write
     * queue.
     */
    private static final int LEN_WAIT_WRITE	= 1;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. ParsingAnswerServer
     * uses it without a check because it is only reached through the service's own callback.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Taken from GlobalParam.BLE_Sel_Device and also stored back in GlobalParam.currDeviceAddress.
     */
    private String mDeviceAddress;
    private String mDeviceName;

    /**
     * Created on the thread that runs onCreate, so its messages, and with them TimerTick, run on
     * that thread, where views may be touched.
     */
    private Handler	handler_tim;
    /**
     * Posts to handler_tim every 100 ms from its own thread. It is cancelled in onStop and not
     * restarted, because onStop also finishes the activity.
     */
    private Timer timer;
    /**
     * Kept GONE from onCreate until TimerTick sees a connected service; no code in this class
     * hides it again.
     */
    private LinearLayout LL_DozBoxSetting_List;
    private TextView mTextView;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Fourteen rows, two per day label, bound to param ids 111 to 124 in declaration order. That
     * id ties each row to its GlobalParam slot, its _disp method and its save address in
     * callingBack.
     */
    private BtnParamString btnParStrWashMonday1;
    private BtnParamString btnParStrWashMonday2;
    private BtnParamString btnParStrWashTuesday1;
    private BtnParamString btnParStrWashTuesday2;
    private BtnParamString btnParStrWashWednsday1;
    private BtnParamString btnParStrWashWednsday2;
    private BtnParamString btnParStrWashThurday1;
    private BtnParamString btnParStrWashThurday2;
    private BtnParamString btnParStrWashFriday1;
    private BtnParamString btnParStrWashFriday2;
    private BtnParamString btnParStrWashSaturday1;
    private BtnParamString btnParStrWashSaturday2;
    private BtnParamString btnParStrWashSunday1;
    private BtnParamString btnParStrWashSunday2;

    private boolean flDelayRefreshStatus;
    /**
     * Rotation reloaded on every RefreshStateParam call and handed to each row's _disp method for
     * the wait icon.
     */
    Animation anim;
    Animation anim_small;
    /**
     * Frame animation last started by IconConnectStateDisp for state 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Name of the screen that opened this one. Both back handlers use it to pick where to return.
     */
    private String mLastAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // Null when the starting intent lacks the lastActivity extra. The back handlers compare it
        // by name, ignoring case.
        mLastAct = getIntent().getStringExtra("lastActivity");

        // Sets the globals before the bind in onResume. SendReqSaveParam reads LEN_WAIT_WRITE_CURR
        // back, and the read length and characteristic are left for code outside this class.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASH_CYCLE;

        // The timer thread must not touch views, so each tick only posts an empty message and this
        // handler runs TimerTick on the thread that created it.
        handler_tim = new Handler() {
            @Override public void handleMessage(Message msg)
            {
                TimerTick();
            }};
        timer = new Timer();
        // First run at once, then every 100 ms.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this screen starts. The shown name
        // comes from ActivityMainWin.GetDeviceMyName, given the address and the device's own name.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row gets its param id, a label and 17 as the last argument. callingBack later
        // matches on these same ids to tell which row was edited.
        btnParStrWashMonday1 = new BtnParamString(this, 111, "ПН1:", 17);
        btnParStrWashMonday2 = new BtnParamString(this, 112, "ПН2:", 17);
        btnParStrWashTuesday1 = new BtnParamString(this, 113, "ВТ1:", 17);
        btnParStrWashTuesday2 = new BtnParamString(this, 114, "ВТ2:", 17);
        btnParStrWashWednsday1 = new BtnParamString(this, 115, "СР1:", 17);
        btnParStrWashWednsday2 = new BtnParamString(this, 116, "СР2:", 17);
        btnParStrWashThurday1 = new BtnParamString(this, 117, "ЧТ1:", 17);
        btnParStrWashThurday2 = new BtnParamString(this, 118, "ЧТ2:", 17);
        btnParStrWashFriday1 = new BtnParamString(this, 119, "ПТ1:", 17);
        btnParStrWashFriday2 = new BtnParamString(this, 120, "ПТ2:", 17);
        btnParStrWashSaturday1 = new BtnParamString(this, 121, "СБ1:", 17);
        btnParStrWashSaturday2 = new BtnParamString(this, 122, "СБ2:", 17);
        btnParStrWashSunday1 = new BtnParamString(this, 123, "ВС1:", 17);
        btnParStrWashSunday2 = new BtnParamString(this, 124, "ВС2:", 17);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        // The order of addView calls sets the on-screen order, from btnParStrWashMonday1 at the
        // top down to btnParStrWashSunday2.
        LL_DozBoxSetting_List.addView(btnParStrWashMonday1);
        LL_DozBoxSetting_List.addView(btnParStrWashMonday2);
        LL_DozBoxSetting_List.addView(btnParStrWashTuesday1);
        LL_DozBoxSetting_List.addView(btnParStrWashTuesday2);
        LL_DozBoxSetting_List.addView(btnParStrWashWednsday1);
        LL_DozBoxSetting_List.addView(btnParStrWashWednsday2);
        LL_DozBoxSetting_List.addView(btnParStrWashThurday1);
        LL_DozBoxSetting_List.addView(btnParStrWashThurday2);
        LL_DozBoxSetting_List.addView(btnParStrWashFriday1);
        LL_DozBoxSetting_List.addView(btnParStrWashFriday2);
        LL_DozBoxSetting_List.addView(btnParStrWashSaturday1);
        LL_DozBoxSetting_List.addView(btnParStrWashSaturday2);
        LL_DozBoxSetting_List.addView(btnParStrWashSunday1);
        LL_DozBoxSetting_List.addView(btnParStrWashSunday2);
        // Hidden until TimerTick sees the service connected, so the rows appear only once a link
        // is reported.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Each of the fourteen slots gets the same bounds, minimum 0 and maximum 1440.
        GlobalParam.param[111].SetValMin(0);
        GlobalParam.param[111].SetValMax(1440);
        GlobalParam.param[112].SetValMin(0);
        GlobalParam.param[112].SetValMax(1440);
        GlobalParam.param[113].SetValMin(0);
        GlobalParam.param[113].SetValMax(1440);
        GlobalParam.param[114].SetValMin(0);
        GlobalParam.param[114].SetValMax(1440);
        GlobalParam.param[115].SetValMin(0);
        GlobalParam.param[115].SetValMax(1440);
        GlobalParam.param[116].SetValMin(0);
        GlobalParam.param[116].SetValMax(1440);
        GlobalParam.param[117].SetValMin(0);
        GlobalParam.param[117].SetValMax(1440);
        GlobalParam.param[118].SetValMin(0);
        GlobalParam.param[118].SetValMax(1440);
        GlobalParam.param[119].SetValMin(0);
        GlobalParam.param[119].SetValMax(1440);
        GlobalParam.param[120].SetValMin(0);
        GlobalParam.param[120].SetValMax(1440);
        GlobalParam.param[121].SetValMin(0);
        GlobalParam.param[121].SetValMax(1440);
        GlobalParam.param[122].SetValMin(0);
        GlobalParam.param[122].SetValMax(1440);
        GlobalParam.param[123].SetValMin(0);
        GlobalParam.param[123].SetValMax(1440);
        GlobalParam.param[124].SetValMin(0);
        GlobalParam.param[124].SetValMax(1440);

        // Registered through a static BtnParamString call rather than per row. It must happen
        // before any row can report an edit.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback ();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Puts every param into the state set by SetParamStateAllRCV before the first redraw. The
        // rows then show whatever that state maps to in the _disp methods until a packet arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // Same navigation as onBackPressed: unbind first, then start the screen named by mLastAct,
        // falling back to ActivityDozBoxWashingDuration for any other name.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Closes the BLE link and unbinds before leaving. The mIsBound guard makes the
                    // later onDestroy call do nothing.
                    doUnbindService();
                    Intent registerIntent = null;
                    // Example: mLastAct "ActivitySP5WashingDuration" starts
                    // ActivitySP5WashingDuration, while an unrecognised name takes the else
                    // branch.
                    if(mLastAct.equalsIgnoreCase("ActivityDozBoxWashingDuration")) {
                        registerIntent = new Intent(ActivityWashCycle.this, ActivityDozBoxWashingDuration.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivityACCWashingDuration")) {
                        registerIntent = new Intent(ActivityWashCycle.this, ActivityACCWashingDuration.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivitySP5WashingDuration")) {
                        registerIntent = new Intent(ActivityWashCycle.this, ActivitySP5WashingDuration.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivitySP3WashingDuration")) {
                        registerIntent = new Intent(ActivityWashCycle.this, ActivitySP3WashingDuration.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivitySP10WashingDuration")) {
                        registerIntent = new Intent(ActivityWashCycle.this, ActivitySP10WashingDuration.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivityDominatorWashingAuto")) {
                        registerIntent = new Intent(ActivityWashCycle.this, ActivityDominatorWashingAuto.class);
                    }else if(mLastAct.equalsIgnoreCase("ActivitySPBLWashingAuto")) {
                        registerIntent = new Intent(ActivityWashCycle.this, ActivitySPBLWashingAuto.class);
                    }else{
                        registerIntent = new Intent(ActivityWashCycle.this, ActivityDozBoxWashingDuration.class);
                    }
                    // This screen is not finished here. onStop runs once the new screen covers it,
                    // and it cancels the timers and calls finish. Any exception in the block is
                    // swallowed; with a null mLastAct the unbind has already run but no screen is
                    // started.
                    startActivity(registerIntent);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Replaces the default back action. super is not called, so the system does not pop this
     * activity; instead it repeats the Back button's handler from onCreate.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent registerIntent = null;
            if(mLastAct.equalsIgnoreCase("ActivityDozBoxWashingDuration")) {
                registerIntent = new Intent(ActivityWashCycle.this, ActivityDozBoxWashingDuration.class);
            }else if(mLastAct.equalsIgnoreCase("ActivityACCWashingDuration")) {
                registerIntent = new Intent(ActivityWashCycle.this, ActivityACCWashingDuration.class);
            }else if(mLastAct.equalsIgnoreCase("ActivitySP5WashingDuration")) {
                registerIntent = new Intent(ActivityWashCycle.this, ActivitySP5WashingDuration.class);
            }else if(mLastAct.equalsIgnoreCase("ActivitySP3WashingDuration")) {
                registerIntent = new Intent(ActivityWashCycle.this, ActivitySP3WashingDuration.class);
            }else if(mLastAct.equalsIgnoreCase("ActivitySP10WashingDuration")) {
                registerIntent = new Intent(ActivityWashCycle.this, ActivitySP10WashingDuration.class);
            }else if(mLastAct.equalsIgnoreCase("ActivityDominatorWashingAuto")) {
                registerIntent = new Intent(ActivityWashCycle.this, ActivityDominatorWashingAuto.class);
            }else if(mLastAct.equalsIgnoreCase("ActivitySPBLWashingAuto")) {
                registerIntent = new Intent(ActivityWashCycle.this, ActivitySPBLWashingAuto.class);
            }else{
                registerIntent = new Intent(ActivityWashCycle.this, ActivityDozBoxWashingDuration.class);
            }
            // As with the button, this activity ends later through onStop rather than here.
            startActivity(registerIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Maps the service's connection state to the status icon: 0 starts the anim_connect frame
     * animation, 1 and 2 set static drawables, and any other value leaves the icon unchanged. It
     * is synchronized on the activity, so concurrent callers draw one at a time.
     */
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast relies on the anim_connect resource inflating to an AnimationDrawable.
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }else if(state == 1){
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if(state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws the row for param 111 from its state. State 2 shows the GetValStr text. State 1 hides
     * the text and spins the wait icon with the given animation set to repeat forever. Any other
     * state shows the "--.--" placeholder. The next thirteen methods do the same for ids 112 to
     * 124.
     */
    private void WashMonday1_disp(Animation anim)
    {
        if(GlobalParam.param[111].GetState() == 2) {
            btnParStrWashMonday1.getTVParamVal().setText(GlobalParam.param[111].GetValStr());
            btnParStrWashMonday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashMonday1.getIVParamVal_wait().setVisibility(View.GONE);
            // Clearing the animation stops a spinner left running from an earlier pending state.
            btnParStrWashMonday1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[111].GetState() == 1){
            // The repeat count is set on the passed object, and RefreshStateParam passes the same
            // anim to every row. So all rows spinning at once share one Animation instance.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashMonday1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashMonday1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashMonday1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            // Shown for any state other than 1 or 2, including the state set before the first
            // packet.
            btnParStrWashMonday1.getTVParamVal().setText("--.--");
            btnParStrWashMonday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashMonday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashMonday1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing as WashMonday1_disp, for param 112 and btnParStrWashMonday2.
     */
    private void WashMonday2_disp(Animation anim)
    {
        if(GlobalParam.param[112].GetState() == 2) {
            btnParStrWashMonday2.getTVParamVal().setText(GlobalParam.param[112].GetValStr());
            btnParStrWashMonday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashMonday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashMonday2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[112].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashMonday2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashMonday2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashMonday2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashMonday2.getTVParamVal().setText("--.--");
            btnParStrWashMonday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashMonday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashMonday2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 113 and btnParStrWashTuesday1.
     */
    private void WashTuesday1_disp(Animation anim)
    {
        if(GlobalParam.param[113].GetState() == 2) {
            btnParStrWashTuesday1.getTVParamVal().setText(GlobalParam.param[113].GetValStr());
            btnParStrWashTuesday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashTuesday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashTuesday1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[113].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashTuesday1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashTuesday1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashTuesday1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashTuesday1.getTVParamVal().setText("--.--");
            btnParStrWashTuesday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashTuesday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashTuesday1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 114 and btnParStrWashTuesday2.
     */
    private void WashTuesday2_disp(Animation anim)
    {
        if(GlobalParam.param[114].GetState() == 2) {
            btnParStrWashTuesday2.getTVParamVal().setText(GlobalParam.param[114].GetValStr());
            btnParStrWashTuesday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashTuesday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashTuesday2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[114].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashTuesday2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashTuesday2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashTuesday2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashTuesday2.getTVParamVal().setText("--.--");
            btnParStrWashTuesday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashTuesday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashTuesday2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 115 and btnParStrWashWednsday1.
     */
    private void WashWednesday1_disp(Animation anim)
    {
        if(GlobalParam.param[115].GetState() == 2) {
            btnParStrWashWednsday1.getTVParamVal().setText(GlobalParam.param[115].GetValStr());
            btnParStrWashWednsday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashWednsday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashWednsday1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[115].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashWednsday1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashWednsday1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashWednsday1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashWednsday1.getTVParamVal().setText("--.--");
            btnParStrWashWednsday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashWednsday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashWednsday1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 116 and btnParStrWashWednsday2.
     */
    private void WashWednesday2_disp(Animation anim)
    {
        if(GlobalParam.param[116].GetState() == 2) {
            btnParStrWashWednsday2.getTVParamVal().setText(GlobalParam.param[116].GetValStr());
            btnParStrWashWednsday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashWednsday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashWednsday2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[116].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashWednsday2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashWednsday2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashWednsday2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashWednsday2.getTVParamVal().setText("--.--");
            btnParStrWashWednsday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashWednsday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashWednsday2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 117 and btnParStrWashThurday1.
     */
    private void WashThurday1_disp(Animation anim)
    {
        if(GlobalParam.param[117].GetState() == 2) {
            btnParStrWashThurday1.getTVParamVal().setText(GlobalParam.param[117].GetValStr());
            btnParStrWashThurday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashThurday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashThurday1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[117].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashThurday1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashThurday1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashThurday1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashThurday1.getTVParamVal().setText("--.--");
            btnParStrWashThurday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashThurday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashThurday1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 118 and btnParStrWashThurday2.
     */
    private void WashThurday2_disp(Animation anim)
    {
        if(GlobalParam.param[118].GetState() == 2) {
            btnParStrWashThurday2.getTVParamVal().setText(GlobalParam.param[118].GetValStr());
            btnParStrWashThurday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashThurday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashThurday2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[118].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashThurday2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashThurday2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashThurday2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashThurday2.getTVParamVal().setText("--.--");
            btnParStrWashThurday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashThurday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashThurday2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 119 and btnParStrWashFriday1.
     */
    private void WashFriday1_disp(Animation anim)
    {
        if(GlobalParam.param[119].GetState() == 2) {
            btnParStrWashFriday1.getTVParamVal().setText(GlobalParam.param[119].GetValStr());
            btnParStrWashFriday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashFriday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashFriday1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[119].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashFriday1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashFriday1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashFriday1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashFriday1.getTVParamVal().setText("--.--");
            btnParStrWashFriday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashFriday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashFriday1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 120 and btnParStrWashFriday2.
     */
    private void WashFriday2_disp(Animation anim)
    {
        if(GlobalParam.param[120].GetState() == 2) {
            btnParStrWashFriday2.getTVParamVal().setText(GlobalParam.param[120].GetValStr());
            btnParStrWashFriday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashFriday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashFriday2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[120].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashFriday2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashFriday2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashFriday2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashFriday2.getTVParamVal().setText("--.--");
            btnParStrWashFriday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashFriday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashFriday2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 121 and btnParStrWashSaturday1.
     */
    private void WashSaturday1_disp(Animation anim)
    {
        if(GlobalParam.param[121].GetState() == 2) {
            btnParStrWashSaturday1.getTVParamVal().setText(GlobalParam.param[121].GetValStr());
            btnParStrWashSaturday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashSaturday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashSaturday1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[121].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashSaturday1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashSaturday1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashSaturday1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashSaturday1.getTVParamVal().setText("--.--");
            btnParStrWashSaturday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashSaturday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashSaturday1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 122 and btnParStrWashSaturday2.
     */
    private void WashSaturday2_disp(Animation anim)
    {
        if(GlobalParam.param[122].GetState() == 2) {
            btnParStrWashSaturday2.getTVParamVal().setText(GlobalParam.param[122].GetValStr());
            btnParStrWashSaturday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashSaturday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashSaturday2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[122].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashSaturday2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashSaturday2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashSaturday2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashSaturday2.getTVParamVal().setText("--.--");
            btnParStrWashSaturday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashSaturday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashSaturday2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 123 and btnParStrWashSunday1.
     */
    private void WashSunday1_disp(Animation anim)
    {
        if(GlobalParam.param[123].GetState() == 2) {
            btnParStrWashSunday1.getTVParamVal().setText(GlobalParam.param[123].GetValStr());
            btnParStrWashSunday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashSunday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashSunday1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[123].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashSunday1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashSunday1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashSunday1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashSunday1.getTVParamVal().setText("--.--");
            btnParStrWashSunday1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashSunday1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashSunday1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing, for param 124 and btnParStrWashSunday2, the last row.
     */
    private void WashSunday2_disp(Animation anim)
    {
        if(GlobalParam.param[124].GetState() == 2) {
            btnParStrWashSunday2.getTVParamVal().setText(GlobalParam.param[124].GetValStr());
            btnParStrWashSunday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashSunday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashSunday2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[124].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashSunday2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashSunday2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashSunday2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else {
            btnParStrWashSunday2.getTVParamVal().setText("--.--");
            btnParStrWashSunday2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashSunday2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashSunday2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both rotations into the fields, then redraws all fourteen rows in screen order with
     * the fresh anim. Each call replaces the animation object that later single-row redraws
     * receive.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        WashMonday1_disp(anim);
        WashMonday2_disp(anim);
        WashTuesday1_disp(anim);
        WashTuesday2_disp(anim);
        WashWednesday1_disp(anim);
        WashWednesday2_disp(anim);
        WashThurday1_disp(anim);
        WashThurday2_disp(anim);
        WashFriday1_disp(anim);
        WashFriday2_disp(anim);
        WashSaturday1_disp(anim);
        WashSaturday2_disp(anim);
        WashSunday1_disp(anim);
        WashSunday2_disp(anim);
    }

    /**
     * Builds a 12-byte write request and queues it only when the service reports STATE_CONNECTED.
     * The service's delay flag is set whenever the service is bound, even if nothing was queued.
     */
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // Layout: byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to 7 are the first
        // five password bytes, bytes 8 and 9 are the address high byte first, and bytes 10 and 11
        // are the value high byte first.
        byte[] mess_tx = new byte[12];

        // getBytes uses the platform default charset. The password must encode to at least five
        // bytes, or the copies below throw ArrayIndexOutOfBoundsException.
        byte[] btPass = GlobalParam.ble_password.getBytes();

        mess_tx[0] = GlobalParam.BLE_CODE_DEV_CURR;
        mess_tx[1] = 0x00;
        mess_tx[2] = 0x00;
        mess_tx[3] = btPass[0];
        mess_tx[4] = btPass[1];
        mess_tx[5] = btPass[2];
        mess_tx[6] = btPass[3];
        mess_tx[7] = btPass[4];
        // Example: address 3630 is 0x0E2E, giving byte 8 = 0x0E and byte 9 = 0x2E.
        mess_tx[8] = (byte)((addr_elem >> 8) & 0xFF);
        mess_tx[9] = (byte)((addr_elem  ) & 0xFF);
        // Only the low 16 bits of value are sent. For example, 600 gives 0x02 and 0x58, while
        // 70000 wraps to 4464, which is 0x11 and 0x70.
        mess_tx[10] = (byte)((value >> 8) & 0xFF);
        mess_tx[11] = (byte)((value ) & 0xFF);

        if(mBluetoothLeService != null){
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The numbers 5, 20 and 5 are passed through unchanged. The wait length comes from
                // the global set in onCreate, and the queue type marks the entry as a BLE write.
                mBluetoothLeService.ResendsetDataToQueue(mess_tx, mess_tx.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes ParsingAnswerServer skip its next state reset and redraw, so the first packet
            // after the write does not overwrite the pending state that callingBack sets next.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {

    }

    /* переопределение таймера */
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, so it only hands off to handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
    /**
     * Runs on the handler's thread every 100 ms. Once isConnected is true it makes the list
     * visible; later ticks set VISIBLE again with no further effect.
     */
    void TimerTick()
    {
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected() == true){
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles a packet from the service. It shows bytes 10, 9 and 8 as a colon-separated time and
     * stores fourteen two-byte values into params 111 to 124. Then it either marks all params with
     * SetParamStateAllYes and redraws, or, right after a write, only clears the service's delay
     * flag. The array must hold at least 50 bytes.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int len = rx_mess.length;
        byte ver1 = rx_mess[15];
        byte ver2 = rx_mess[16];
        byte ver3 = rx_mess[17];
        byte ver4 = rx_mess[18];
        byte ver5 = rx_mess[19];
        byte ver6 = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // Each byte is formatted by MyConvert.ConvByteToStr, in the order byte 10, then byte 9,
        // then byte 8.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                                      MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                                      MyConvert.ConvByteToStr(rx_mess[8]));

        // Param 111+k takes bytes 22+2k and 23+2k. For example, param 118 (k = 7) reads bytes 36
        // and 37, and param 124 reads 48 and 49, the highest index used.
        GlobalParam.param[111].SetVal(MyConvert.ConvByteToInt(rx_mess[22],rx_mess[23]));
        GlobalParam.param[112].SetVal(MyConvert.ConvByteToInt(rx_mess[24],rx_mess[25]));
        GlobalParam.param[113].SetVal(MyConvert.ConvByteToInt(rx_mess[26],rx_mess[27]));
        GlobalParam.param[114].SetVal(MyConvert.ConvByteToInt(rx_mess[28],rx_mess[29]));
        GlobalParam.param[115].SetVal(MyConvert.ConvByteToInt(rx_mess[30],rx_mess[31]));
        GlobalParam.param[116].SetVal(MyConvert.ConvByteToInt(rx_mess[32],rx_mess[33]));
        GlobalParam.param[117].SetVal(MyConvert.ConvByteToInt(rx_mess[34],rx_mess[35]));
        GlobalParam.param[118].SetVal(MyConvert.ConvByteToInt(rx_mess[36],rx_mess[37]));
        GlobalParam.param[119].SetVal(MyConvert.ConvByteToInt(rx_mess[38],rx_mess[39]));
        GlobalParam.param[120].SetVal(MyConvert.ConvByteToInt(rx_mess[40],rx_mess[41]));
        GlobalParam.param[121].SetVal(MyConvert.ConvByteToInt(rx_mess[42],rx_mess[43]));
        GlobalParam.param[122].SetVal(MyConvert.ConvByteToInt(rx_mess[44],rx_mess[45]));
        GlobalParam.param[123].SetVal(MyConvert.ConvByteToInt(rx_mess[46],rx_mess[47]));
        GlobalParam.param[124].SetVal(MyConvert.ConvByteToInt(rx_mess[48],rx_mess[49]));

        // Each time SendReqSaveParam sets the flag, one packet skips the refresh and clears the
        // flag, and the packet after it refreshes again. Values are stored above in both cases, so
        // a skipped packet still updates GlobalParam while the rows keep their pending spinner.
        if(mBluetoothLeService.isFlDelayRefreshStatus() != true) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Receives row events from BtnParamString. Only value edits do anything here; the goto,
     * command and string callbacks are empty.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        /**
         * For ids 111 to 124 it sends the value to addresses 3630 to 3643 in the same order (id
         * minus 111 plus 3630), marks the slot pending with state 1 and redraws; other ids are
         * ignored. Example: id 120 sends to 3639.
         */
        public void callingBack(int id, int val)
        {
            if(id == 111){
                // Sending first sets the service's delay flag, so the next packet keeps the
                // pending state set on the following line.
                SendReqSaveParam(3630, val);
                GlobalParam.param[111].SetState(1);
                // RefreshStateParam already redraws every row with a new anim, and the single-row
                // call after it draws this row again with that same anim.
                RefreshStateParam();
                WashMonday1_disp(anim);
            }else if(id == 112) {
                SendReqSaveParam(3631, val);
                GlobalParam.param[112].SetState(1);
                RefreshStateParam();
                WashMonday2_disp(anim);
            }else if(id == 113) {
                SendReqSaveParam(3632, val);
                GlobalParam.param[113].SetState(1);
                RefreshStateParam();
                WashTuesday1_disp(anim);
            }else if(id == 114) {
                SendReqSaveParam(3633, val);
                GlobalParam.param[114].SetState(1);
                RefreshStateParam();
                WashTuesday2_disp(anim);
            }else if(id == 115) {
                SendReqSaveParam(3634, val);
                GlobalParam.param[115].SetState(1);
                RefreshStateParam();
                WashWednesday1_disp(anim);
            }else if(id == 116) {
                SendReqSaveParam(3635, val);
                GlobalParam.param[116].SetState(1);
                RefreshStateParam();
                WashWednesday2_disp(anim);
            }else if(id == 117) {
                SendReqSaveParam(3636, val);
                GlobalParam.param[117].SetState(1);
                RefreshStateParam();
                WashThurday1_disp(anim);
            }else if(id == 118) {
                SendReqSaveParam(3637, val);
                GlobalParam.param[118].SetState(1);
                RefreshStateParam();
                WashThurday2_disp(anim);
            }else if(id == 119) {
                SendReqSaveParam(3638, val);
                GlobalParam.param[119].SetState(1);
                RefreshStateParam();
                WashFriday1_disp(anim);
            }else if(id == 120) {
                SendReqSaveParam(3639, val);
                GlobalParam.param[120].SetState(1);
                RefreshStateParam();
                WashFriday2_disp(anim);
            }else if(id == 121) {
                SendReqSaveParam(3640, val);
                GlobalParam.param[121].SetState(1);
                RefreshStateParam();
                WashSaturday1_disp(anim);
            }else if(id == 122) {
                SendReqSaveParam(3641, val);
                GlobalParam.param[122].SetState(1);
                RefreshStateParam();
                WashSaturday2_disp(anim);
            }else if(id == 123) {
                SendReqSaveParam(3642, val);
                GlobalParam.param[123].SetState(1);
                RefreshStateParam();
                WashSunday1_disp(anim);
            }else if(id == 124) {
                SendReqSaveParam(3643, val);
                GlobalParam.param[124].SetState(1);
                RefreshStateParam();
                WashSunday2_disp(anim);
            }
        }

        /**
         * No action for goto, command or string events from any row.
         */
        public void callingBackGoto(int id)
        {

        }

        public void callingBackCommand(int id, int cmd)
        {

        }

        public void callingBackString(int id, byte[] data)
        {

        }
    }

    /**
     * Set true by cb_IsConn and reset to false in onPause.
     */
    private boolean fl_is_connected 			= false;

    /**
     * Callbacks the service uses once they are registered in onServiceConnected: packets to parse,
     * a finish request, the icon state and a connected notice.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        public void cb_SendToParse(byte[] message){ ParsingAnswerServer(message); }
        public void cb_Finish(){
            // Unbinds before finish so the link is closed first. mIsBound then makes the unbind in
            // onDestroy do nothing.
            doUnbindService();
            finish();
        }
        public void cb_IconState(int State){ IconConnectStateDisp(State); }
        public void cb_IsConn(){ fl_is_connected = true; }
    };


    /**
     * Calls TimerCancel on all fourteen rows. It is used only from onStop, next to cancelling the
     * screen timer.
     */
    private void btnFinish() {
        btnParStrWashMonday1.TimerCancel();
        btnParStrWashMonday2.TimerCancel();
        btnParStrWashTuesday1.TimerCancel();
        btnParStrWashTuesday2.TimerCancel();
        btnParStrWashWednsday1.TimerCancel();
        btnParStrWashWednsday2.TimerCancel();
        btnParStrWashThurday1.TimerCancel();
        btnParStrWashThurday2.TimerCancel();
        btnParStrWashFriday1.TimerCancel();
        btnParStrWashFriday2.TimerCancel();
        btnParStrWashSaturday1.TimerCancel();
        btnParStrWashSaturday2.TimerCancel();
        btnParStrWashSunday1.TimerCancel();
        btnParStrWashSunday2.TimerCancel();
    }


    /**
     * Binds only when mIsBounding is false. onPause clears it, so every resume after a pause binds
     * again. On the first resume the bind is still pending and mBluetoothLeService is null, so
     * ResendResume is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(mIsBounding != true)doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    /**
     * Clears both flags so the next onResume rebinds, and calls ResendPause if a service is bound.
     */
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

    /**
     * Cancels the screen timer and every row's timer, then finishes the activity, so any stop ends
     * this screen and a later visit creates a new instance. A cancelled Timer cannot be scheduled
     * again, which matches the finish.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    /**
     * Final unbind, skipped when a back press or cb_Finish has already cleared mIsBound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }


    /**
     * Starts true before any bind. doBindService sets it true and doUnbindService sets it false
     * after unbinding, so each bind is undone at most once.
     */
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onServiceDisconnected or onPause; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The callbacks are registered before OpenBLE is called, so they are in place for
            // anything the service reports from then on.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service goes away without an unbind. Clearing mIsBounding lets the
            // next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Asks the system to bind, creating the service if needed. The connection arrives later in
     * onServiceConnected, so mBluetoothLeService is still null when this returns.
     */
    void doBindService() {
        bindService(new Intent(this,
                BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes the link with CloseBLE when the service is set, then unbinds. The mIsBound guard
     * means repeated calls from back navigation, cb_Finish and onDestroy act only once per bind.
     */
    void doUnbindService() {

        if (mIsBound) {

            if (mBluetoothLeService != null) {mBluetoothLeService.CloseBLE();}

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


}
