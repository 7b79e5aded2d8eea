/*
 * Shows and edits the calibration values of a device reached over Bluetooth LE, through a list of
 * BtnParamString rows backed by the shared GlobalParam.param array. The activity binds
 * BluetoothLeService and hands it the cbBLEServ callbacks. Each incoming frame goes through
 * cb_SendToParse into ParsingAnswerServer, which decodes fixed byte offsets into param entries and
 * calibration-OK flags and then redraws the rows with RefreshStateParam. User edits come back
 * through BtnParamStringCallback, which builds write or command frames, queues them on the service
 * and marks the edited row as waiting. A 100 ms Timer, bounced through a Handler onto the UI
 * thread, reveals the list once the service reports a connection.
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

@SuppressWarnings("unused")

public class ActivityDominatorCalibr extends AppCompatActivity {

    /**
     * Both are copied into GlobalParam in onCreate. The write length reaches the service as the
     * wait argument of ResendsetDataToQueue in both send methods.
     */
    private static final int LEN_WAIT_READ = 75;
    private static final int LEN_WAIT_WRITE = 1;



    /**
     * The Timer runs its tasks on its own background thread, so handler_tim carries each tick back
     * to the thread that created it in onCreate.
     */
    private Timer timer;
    private Handler handler_tim;

    private int check_pos;

    private boolean flDelayRefreshStatus;



    /**
     * Both come from GlobalParam.BLE_Sel_Device in onCreate and are shown in the header views.
     */
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Each row is built with an index into GlobalParam.param. The same index is the key that
     * BtnParamStringCallback switches on and that the matching *_disp method reads.
     */
    private BtnParamString btnParStrCalibrpHLow;
    private BtnParamString btnParStrCalibrpHHi;
    private BtnParamString btnParStrpHCorect;


    private BtnParamString btnParStrCalibrClHi;
    private BtnParamString btnParStrCalibrRxHi;
    private BtnParamString btnParStrTCorect;

    private BtnParamString btnParStrCalibrFiltPump1;
    private BtnParamString btnParStrCalibrFiltPump2;

    private BtnParamString btnParStrClearCellCl;


    /**
     * Hidden in onCreate and made visible by TimerTick once the service reports a connection. No
     * shown code hides it again.
     */
    private LinearLayout LL_DominatorSetting_List;

    private TextView mTextView;

    /**
     * Holds the frame animation started by IconConnectStateDisp for state 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Reloaded on every RefreshStateParam call. The callbacks pass anim to the *_disp methods, so
     * RefreshStateParam must have run before any edit arrives; onCreate ensures this.
     */
    Animation anim, anim_small;

    public final String TAG = "ActivityDominatorSetting";

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. The send methods
     * and lifecycle hooks check for null, while ParsingAnswerServer is reached only through the
     * service's own callback.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set by cb_IsConn and cleared on every onPause.
     */
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below. Otherwise those calls return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);


        // These process-wide values pick the wait lengths and the characteristic for this screen.
        // They are written here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;

        //--- build Timer.start ---
        handler_tim = new Handler() {
            // Runs on the thread that created the Handler, the UI thread in onCreate, so TimerTick
            // may touch views.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // No initial delay and a 100 ms period, so TimerTick runs about ten times a second until
        // onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //--- build Timer.finish ---

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();

        // The label shown is whatever GetDeviceMyName returns for this address, given the
        // advertised name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        // Publishes the selected address in GlobalParam for other code that reads
        // currDeviceAddress.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        final TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        final TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the param index that the row edits and displays: 46 for pH Low,
        // 47 for pH Hi, 51 for pH correction.
        btnParStrCalibrpHLow = new BtnParamString(this, 46, "pH Low:", 12);
        btnParStrCalibrpHHi = new BtnParamString(this, 47, "pH Hi:", 12);
        btnParStrpHCorect = new BtnParamString(this, 51, "Коррекция pH:", 2);

        btnParStrCalibrClHi = new BtnParamString(this, 49, "Cl Hi:", 12);
        btnParStrCalibrRxHi = new BtnParamString(this, 50, "Rx Hi:", 12);
        btnParStrTCorect = new BtnParamString(this, 52, "Коррекция tC:", 2);

        // Rows 54 and 55 have no case in callingBack, only in callingBackCommand. Their displayed
        // values come from param[26] and param[27], not from their own index.
        btnParStrCalibrFiltPump1 = new BtnParamString(this, 54, "Ф. НАСОС1:", 12);
        btnParStrCalibrFiltPump2 = new BtnParamString(this, 55, "Ф. НАСОС2:", 12);

        btnParStrClearCellCl = new BtnParamString(this, 159, "Очист. Cl яч. (сек):", 2);


        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);

        // The order of addView calls fixes the order of the rows on screen.
        LL_DominatorSetting_List.addView(btnParStrCalibrpHLow);
        LL_DominatorSetting_List.addView(btnParStrCalibrpHHi);
        LL_DominatorSetting_List.addView(btnParStrpHCorect);

        LL_DominatorSetting_List.addView(btnParStrCalibrClHi);
        LL_DominatorSetting_List.addView(btnParStrCalibrRxHi);
        LL_DominatorSetting_List.addView(btnParStrTCorect);

        LL_DominatorSetting_List.addView(btnParStrCalibrFiltPump1);
        LL_DominatorSetting_List.addView(btnParStrCalibrFiltPump2);

        LL_DominatorSetting_List.addView(btnParStrClearCellCl);


        LL_DominatorSetting_List.setVisibility(View.GONE);


        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();

        // The callback is registered through a static method on BtnParamString, not on each row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        // Sets every param to its initial state, then draws all rows once. This first call also
        // loads anim, which the edit callbacks depend on.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();


        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // Leaving goes back to ActivityDominatorService after unbinding. Any exception is
        // swallowed, so a failure leaves the user on this screen.
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivityDominatorCalibr.this, ActivityDominatorService.class);
                    startActivity(intent);
                } catch (Exception e) {
                }

            }
        });

    }

    @Override
    public void onBackPressed() {
        // super is not called here, so the activity is not finished by this method. It ends in
        // onStop, which calls finish once the new activity covers it.
        try {
            doUnbindService();

            Intent intent = new Intent(ActivityDominatorCalibr.this, ActivityDominatorService.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The connection icon has three states: 0 plays the anim_connect frame animation, 1 shows the
     * connecting image and 2 shows the connected image. Any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state) {

        final ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);

        if (state == 0) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Each flag is rebuilt from one bit of the flags byte on every parsed frame, from bit 0x01 (pH
     * Low) up to 0x40 (filter pump 2). A set flag adds the "OK  " prefix in the matching *_disp
     * method.
     */
    private boolean fl_calibr_pH_Low_is_ok = false;
    private boolean fl_calibr_pH_Hi_is_ok = false;
    private boolean fl_calibr_Cl_Low_is_ok = false;
    private boolean fl_calibr_Cl_Hi_is_ok = false;
    private boolean fl_calibr_Rx_Hi_is_ok = false;
    private boolean fl_calibr_filt_pump1_is_ok = false;
    private boolean fl_calibr_filt_pump2_is_ok = false;



    /**
     * Draws the pH Low row from param[46]'s state. State 2 shows the text, state 1 hides the text
     * and spins anim on the wait icon, and any other state shows "-.-". The current reading
     * param[8] is replaced by "-.-" when it is 1000 or more. For example, with the flag set, a
     * current string "7.2" and a stored string "6.8", the text becomes "OK  (Тек: 7.2) 6.8".
     */
    private void CalibrpHLow_disp(Animation anim) {
        String str;
        String str_ok = "";
        if (fl_calibr_pH_Low_is_ok)
            str_ok = "OK  ";

        if(GlobalParam.param[8].GetVal() >= 1000 )
            str = "-.-";
        else
            str = GlobalParam.param[8].GetValStr();

        if (GlobalParam.param[46].GetState() == 2) {                                // value received
            btnParStrCalibrpHLow.getTVParamVal().setText(str_ok + "(Тек: " + str + ") " + GlobalParam.param[46].GetValStr());
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[46].GetState() == 1) {                         // waiting for reply
            // The repeat count is set on the shared anim before starting it, so the spinner keeps
            // turning for as long as the state stays 1.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHLow.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrCalibrpHLow.getTVParamVal().setText("-.-");
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as CalibrpHLow_disp, for param[47]. No current reading is added, so
     * the text is only the optional "OK  " followed by the stored value.
     */
    private void CalibrpHHi_disp(Animation anim) {
        String str_ok = "";
        if (fl_calibr_pH_Hi_is_ok)
            str_ok = "OK  ";

        if (GlobalParam.param[47].GetState() == 2) {                                // value received
            btnParStrCalibrpHHi.getTVParamVal().setText(str_ok + GlobalParam.param[47].GetValStr());
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[47].GetState() == 1) {                         // waiting for reply
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHHi.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrCalibrpHHi.getTVParamVal().setText("-.-");
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for param[49]. The current reading comes from param[2] and is shown as "-.--"
     * when it is 1000 or more. The fallback text also uses "-.--".
     */
    private void CalibrClHi_disp(Animation anim) {
        String str;
        String str_ok = "";
        if (fl_calibr_Cl_Hi_is_ok)
            str_ok = "OK  ";

        if(GlobalParam.param[2].GetVal() >= 1000)
            str = "-.--";
        else
            str = GlobalParam.param[2].GetValStr();

        if (GlobalParam.param[49].GetState() == 2) {                                // value received
            btnParStrCalibrClHi.getTVParamVal().setText(str_ok + "(Тек: " + str + ") " + GlobalParam.param[49].GetValStr());
            btnParStrCalibrClHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrClHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[49].GetState() == 1) {                         // waiting for reply
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrClHi.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrClHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrCalibrClHi.getTVParamVal().setText("-.--");
            btnParStrCalibrClHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrClHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for param[50]. The current reading comes from param[6], and "---" stands in
     * both for a reading of 1000 or more and for a value that has not arrived.
     */
    private void CalibrRxHi_disp(Animation anim) {
        String str;
        String str_ok = "";
        if (fl_calibr_Rx_Hi_is_ok)
            str_ok = "OK  ";

        if(GlobalParam.param[6].GetVal() >= 1000)
            str = "---";
        else
            str = GlobalParam.param[6].GetValStr();

        if (GlobalParam.param[50].GetState() == 2) {                                // value received
            btnParStrCalibrRxHi.getTVParamVal().setText(str_ok + "(Тек: " + str + ") " + GlobalParam.param[50].GetValStr());
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[50].GetState() == 1) {                         // waiting for reply
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrRxHi.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrCalibrRxHi.getTVParamVal().setText("---");
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Draws param[51] with no OK prefix and no current reading. The value is decoded as signed in
     * ParsingAnswerServer, so negative corrections show here.
     */
    private void CalibrpHCorect_disp(Animation anim) {
        if (GlobalParam.param[51].GetState() == 2) {                                // value received
            btnParStrpHCorect.getTVParamVal().setText(GlobalParam.param[51].GetValStr());
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[51].GetState() == 1) {                         // waiting for reply
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrpHCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrpHCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrpHCorect.getTVParamVal().setText("-.-");
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as CalibrpHCorect_disp, for the signed param[52].
     */
    private void CalibrTCorect_disp(Animation anim) {
        if (GlobalParam.param[52].GetState() == 2) {                                // value received
            btnParStrTCorect.getTVParamVal().setText(GlobalParam.param[52].GetValStr());
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[52].GetState() == 1) {                         // waiting for reply
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrTCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrTCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrTCorect.getTVParamVal().setText("-.-");
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Draws param[26]. The value is shown only when the pump 1 OK bit is set; without it, the text
     * is " --.-" even in state 2, the leading space coming from the empty prefix. With the bit set
     * and a value string "30", the text is "OK   30": the prefix's two spaces plus the separator.
     */
    private void CalibrFiltPamp1_disp(Animation anim) {
        String str_ok = "";
        if (fl_calibr_filt_pump1_is_ok)
            str_ok = "OK  ";
        String str;

        if (!fl_calibr_filt_pump1_is_ok)
            str = "--.-";
        else
            str = GlobalParam.param[26].GetValStr();

        if (GlobalParam.param[26].GetState() == 2) {                                // value received
            btnParStrCalibrFiltPump1.getTVParamVal().setText(str_ok + " " + str);
            btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[26].GetState() == 1) {                         // waiting for reply
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrCalibrFiltPump1.getTVParamVal().setText("--.-");
            btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Same as CalibrFiltPamp1_disp, for param[27] and the pump 2 OK bit.
     */
    private void CalibrFiltPamp2_disp(Animation anim) {
        String str_ok = "";
        if (fl_calibr_filt_pump2_is_ok)
            str_ok = "OK  ";
        String str;

        if (!fl_calibr_filt_pump2_is_ok)
            str = "--.-";
        else
            str = GlobalParam.param[27].GetValStr();

        if (GlobalParam.param[27].GetState() == 2) {                                // value received
            btnParStrCalibrFiltPump2.getTVParamVal().setText(str_ok + " " + str);
            btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[27].GetState() == 1) {                         // waiting for reply
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrCalibrFiltPump2.getTVParamVal().setText("--.-");
            btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Draws param[159]. ParsingAnswerServer fills it from a single byte and bounds it to 0..60.
     */
    private void ClearCellCl_disp(Animation anim) {
        if (GlobalParam.param[159].GetState() == 2) {                                // value received
            btnParStrClearCellCl.getTVParamVal().setText(GlobalParam.param[159].GetValStr());
            btnParStrClearCellCl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrClearCellCl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[159].GetState() == 1) {                         // waiting for reply
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrClearCellCl.getIVParamVal_wait().startAnimation(anim);
            btnParStrClearCellCl.getTVParamVal().setVisibility(View.GONE);
            btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrClearCellCl.getTVParamVal().setText("--.-");
            btnParStrClearCellCl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrClearCellCl.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Rebuilds anim and anim_small as new Animation objects on each call, then redraws every row
     * from the current GlobalParam state.
     */
    private void RefreshStateParam() {

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        CalibrpHLow_disp(anim);
        CalibrpHHi_disp(anim);
        CalibrClHi_disp(anim);
        CalibrRxHi_disp(anim);

        CalibrpHCorect_disp(anim);
        CalibrTCorect_disp(anim);

        CalibrFiltPamp1_disp(anim);
        CalibrFiltPamp2_disp(anim);
        ClearCellCl_disp(anim);

    }

    /**
     * Builds a 12-byte write frame: the device code, two zero bytes, the first five password
     * bytes, then the address and the value, each split high byte first. For example, address
     * 0xC9E with value 686 (0x02AE) ends in 0x0C, 0x9E, 0x02, 0xAE. Only the low 16 bits of each
     * go out, so -5 is sent as 0xFF, 0xFB. A password shorter than five bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte pssswd_b0 = str_passw[0];
        byte pssswd_b1 = str_passw[1];
        byte pssswd_b2 = str_passw[2];
        byte pssswd_b3 = str_passw[3];
        byte pssswd_b4 = str_passw[4];

        byte b_addr_h = (byte) ((addr_elem >> 8) & 0xFF);
        byte b_addr_l = (byte) ((addr_elem) & 0xFF);

        byte b_val_h = (byte) ((value >> 8) & 0xFF);
        byte b_val_l = (byte) ((value) & 0xFF);

        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, pssswd_b0, pssswd_b1, pssswd_b2, pssswd_b3, pssswd_b4, b_addr_h, b_addr_l, b_val_h, b_val_l};

        if (mBluetoothLeService != null) {
            // The frame is queued only while the GATT link reports STATE_CONNECTED. The delay flag
            // below is still set when the link is down.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Makes the next ParsingAnswerServer call clear this flag instead of redrawing. The
            // frame right after a write therefore leaves edited rows in their waiting state.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    /**
     * Same frame layout as SendReqSaveParam. The command code goes in the address bytes and the
     * value bytes are always zero; for example, code 0xC9 gives 0x00, 0xC9, 0x00, 0x00.
     */
    private void SendReqSaveParamCmd(int command_addr) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte pssswd_b0 = str_passw[0];
        byte pssswd_b1 = str_passw[1];
        byte pssswd_b2 = str_passw[2];
        byte pssswd_b3 = str_passw[3];
        byte pssswd_b4 = str_passw[4];

        byte b_addr_command_h = (byte) ((command_addr >> 8) & 0xFF);
        byte b_addr_command_l = (byte) ((command_addr) & 0xFF);

        byte b_val_h = 0;           // always 0
        byte b_val_l = 0;           // always 0

        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, pssswd_b0, pssswd_b1, pssswd_b2, pssswd_b3, pssswd_b4, b_addr_command_h, b_addr_command_l, b_val_h, b_val_l};

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam() {

    }

    /**
     * Only reveals the list, and only once a bound service reports isConnected. Until then the
     * rows stay hidden.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected())
                LL_DominatorSetting_List.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Decodes one status frame by fixed offsets, so it needs at least 75 bytes; index 74 is the
     * last one read. The time text is built from bytes 10, 9 and 8 in that order. Bytes 19 and 20
     * carry the flags and the mode, and two-byte fields from 22 onward fill val/min/max triples
     * for params 51, 46–50 and 52. Readings for 8, 6 and 2 follow, then values for 26 and 27 and
     * one byte for 159.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        String str;
        int mess_len;
        mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte param_time_ch_err = rx_mess[15];
        byte param_b1 = rx_mess[16];
        byte param_b2 = rx_mess[17];
        byte param_b3 = rx_mess[18];

        byte flags = rx_mess[19];
        byte mode = rx_mess[20];

        final TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        str =    MyConvert.ConvByteToStr(rx_mess[10]) +
                ":" + MyConvert.ConvByteToStr(rx_mess[9])  +
                ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_DominatorSetting_Time.setText(str);

        // Params 51 and 52 go through ConvByteToSignInt because corrections can be negative. The
        // other two-byte fields use the unsigned ConvByteToInt.
        GlobalParam.param[51].SetVal(MyConvert.ConvByteToSignInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[51].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[51].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27]));


        GlobalParam.param[46].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[46].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[46].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[47].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[47].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[47].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        GlobalParam.param[48].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[48].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[48].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

        GlobalParam.param[49].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
        GlobalParam.param[49].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[49].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));

        GlobalParam.param[50].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
        GlobalParam.param[50].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
        GlobalParam.param[50].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));


        // Only the value is set for these readings. Their min and max are left as they were.
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[58], rx_mess[59]));
        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[60], rx_mess[61]));
        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[62], rx_mess[63]));


        GlobalParam.param[52].SetVal(MyConvert.ConvByteToSignInt(rx_mess[64], rx_mess[65]));
        GlobalParam.param[52].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[66], rx_mess[67]));
        GlobalParam.param[52].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[68], rx_mess[69]));

        GlobalParam.param[26].SetVal(MyConvert.ConvByteToInt(rx_mess[70], rx_mess[71]));
        GlobalParam.param[27].SetVal(MyConvert.ConvByteToInt(rx_mess[72], rx_mess[73]));

        // A zero high byte turns the single byte 74 into a two-byte value. The range is fixed at
        // 0..60 here rather than read from the frame.
        GlobalParam.param[159].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[74]));
        GlobalParam.param[159].SetValMin(0);
        GlobalParam.param[159].SetValMax(60);

        // Each bit of flags maps to one calibration flag: 0x01 pH Low, 0x02 pH Hi, 0x04 Cl Low,
        // 0x08 Cl Hi, 0x10 Rx Hi, 0x20 pump 1, 0x40 pump 2. For example, flags 0x21 sets only pH
        // Low and pump 1.
        if ((flags & 0x01) != 0)
            fl_calibr_pH_Low_is_ok = true;
        else
            fl_calibr_pH_Low_is_ok = false;

        if ((flags & 0x02) != 0)
            fl_calibr_pH_Hi_is_ok = true;
        else
            fl_calibr_pH_Hi_is_ok = false;

        if ((flags & 0x04) != 0)
            fl_calibr_Cl_Low_is_ok = true;
        else
            fl_calibr_Cl_Low_is_ok = false;

        if ((flags & 0x08) != 0)
            fl_calibr_Cl_Hi_is_ok = true;
        else
            fl_calibr_Cl_Hi_is_ok = false;

        if ((flags & 0x10) != 0)
            fl_calibr_Rx_Hi_is_ok = true;
        else
            fl_calibr_Rx_Hi_is_ok = false;

        if ((flags & 0x20) != 0)
            fl_calibr_filt_pump1_is_ok = true;
        else
            fl_calibr_filt_pump1_is_ok = false;

        if ((flags & 0x40) != 0)
            fl_calibr_filt_pump2_is_ok = true;
        else
            fl_calibr_filt_pump2_is_ok = false;


        // A mode byte of 0 resets the command state of every row that has commands or calibration,
        // plus the cleaning row. The two correction rows are never reset here, and any non-zero
        // mode leaves all rows unchanged.
        if (mode == 0) {

            btnParStrCalibrpHLow.setPoolCmd(0);
            btnParStrCalibrpHHi.setPoolCmd(0);

            btnParStrCalibrClHi.setPoolCmd(0);
            btnParStrCalibrRxHi.setPoolCmd(0);

            btnParStrCalibrFiltPump1.setPoolCmd(0);
            btnParStrCalibrFiltPump2.setPoolCmd(0);

            btnParStrClearCellCl.setPoolCmd(0);

        }


        // If no write is pending, every param is marked received and the screen is redrawn.
        // Otherwise this frame only clears the flag, so the redraw waits for the next frame. For
        // example, after an edit, frame 1 is skipped and frame 2 clears the spinner.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }


    }

    /**
     * Stops each row's own timer. It is called from onStop so that no row timer outlives the
     * activity.
     */
    private void btnFinish() {
        btnParStrCalibrpHLow.TimerCancel();
        btnParStrCalibrpHHi.TimerCancel();
        btnParStrpHCorect.TimerCancel();

        btnParStrCalibrClHi.TimerCancel();
        btnParStrCalibrRxHi.TimerCancel();
        btnParStrTCorect.TimerCancel();

        btnParStrCalibrFiltPump1.TimerCancel();
        btnParStrCalibrFiltPump2.TimerCancel();

        btnParStrClearCellCl.TimerCancel();

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding turns true only after onServiceConnected and is cleared by onPause, so every
        // resume after a pause binds again.
        if (!mIsBounding)
            doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        // Both flags are cleared so that onResume rebinds and the connection is reported afresh.
        fl_is_connected = false;

        mIsBounding = false;


        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled. Because finish follows, the activity never
        // comes back to a dead timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // The screen is not kept once hidden: any stop ends the activity, which also completes
        // onBackPressed.
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService is guarded by mIsBound, so a call after the back button already unbound
        // does nothing.
        doUnbindService();

    }


    /**
     * mIsBound guards doUnbindService: doBindService sets it and doUnbindService clears it.
     * mIsBounding gates doBindService in onResume and is true only while a connection is
     * established.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    /**
     * These callbacks update views, so the service must invoke them on the main thread.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess_bytes) {
            ParsingAnswerServer(rx_mess_bytes);
        }

        @Override
        public void cb_Finish() {
            // The service can end the screen itself: it unbinds first, then finishes.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int con_state) {
            IconConnectStateDisp(con_state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callbacks are registered before OpenBLE so that frames arriving right after
            // opening already reach ParsingAnswerServer.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing mIsBounding makes the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {

        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer's thread and does no UI work itself. It only posts message 0 to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Receives edits from the rows. callingBack maps a row's param index to a device address and
     * sends the new value; for example, index 46 becomes address 0xC9E and index 159 becomes
     * 0xCAA. The param is then set to state 1, so the row spins until a later frame passes the
     * delay check in ParsingAnswerServer. Indexes without a case, such as 54 and 55, send nothing.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override

        public void callingBack(int addr_6029, int val) {

            switch (addr_6029) {

                case 46:
                    SendReqSaveParam(0XC9E, val);
                    // State 1 is set after queuing, so the redraw that follows shows the spinner
                    // for this row.
                    GlobalParam.param[addr_6029].SetState(1);
                    RefreshStateParam();
                    CalibrpHLow_disp(anim);
                    break;
                case 47:
                    SendReqSaveParam(0XCA8, val);
                    GlobalParam.param[addr_6029].SetState(1);
                    RefreshStateParam();
                    CalibrpHHi_disp(anim);
                    break;
                case 51:
                    SendReqSaveParam(0XC85, val);
                    GlobalParam.param[addr_6029].SetState(1);
                    RefreshStateParam();
                    CalibrpHCorect_disp(anim);
                    break;




                case 49:
                    SendReqSaveParam(0XC8A, val);
                    GlobalParam.param[addr_6029].SetState(1);
                    RefreshStateParam();
                    CalibrClHi_disp(anim);
                    break;
                case 50:
                    SendReqSaveParam(0XC94, val);
                    GlobalParam.param[addr_6029].SetState(1);
                    RefreshStateParam();
                    CalibrRxHi_disp(anim);
                    break;
                case 52:
                    SendReqSaveParam(0XCA9, val);
                    GlobalParam.param[addr_6029].SetState(1);
                    RefreshStateParam();
                    CalibrTCorect_disp(anim);
                    break;




                case 159:
                    SendReqSaveParam(0XCAA, val);
                    GlobalParam.param[addr_6029].SetState(1);
                    RefreshStateParam();
                    ClearCellCl_disp(anim);
                    break;



            }
        }

        @Override
        public void callingBackGoto(int addrParamGoto) {

        }

        @Override
        public void callingBackString(int addrParamGoto, byte[] data) {
        }

        // onOff: 1 sends the start command, 0 the cancel command
        public void callingBackCommand(int addrCommand, int onOff) {
            // Each calibration row has a pair of command codes: the first for onOff 1, the second
            // for onOff 0. For example, row 46 sends 0xC9 to start and 0xCE to cancel, and row 55
            // sends 0xD7 or 0xD8. Any other onOff value, and the correction or cleaning rows, send
            // nothing.
            switch (addrCommand) {
                case 46:
                    if (onOff == 1)
                        SendReqSaveParamCmd(0XC9);
                    else if (onOff == 0)
                        SendReqSaveParamCmd(0XCE);
                    break;
                case 47:
                    if (onOff == 1)
                        SendReqSaveParamCmd(0XCA);
                    else if (onOff == 0)
                        SendReqSaveParamCmd(0XCF);
                    break;
                case 48:
                    if (onOff == 1)
                        SendReqSaveParamCmd(0XCB);
                    else if (onOff == 0)
                        SendReqSaveParamCmd(0XD0);
                    break;
                case 49:
                    if (onOff == 1)
                        SendReqSaveParamCmd(0XCC);
                    else if (onOff == 0)
                        SendReqSaveParamCmd(0XD1);
                    break;
                case 50:
                    if (onOff == 1)
                        SendReqSaveParamCmd(0XCD);
                    else if (onOff == 0)
                        SendReqSaveParamCmd(0XD2);
                    break;


                case 54:
                    if (onOff == 1)
                        SendReqSaveParamCmd(0XD5);
                    else if (onOff == 0)
                        SendReqSaveParamCmd(0XD6);
                    break;
                case 55:
                    if (onOff == 1)
                        SendReqSaveParamCmd(0XD7);
                    else if (onOff == 0)
                        SendReqSaveParamCmd(0XD8);
                    break;

            }
        }
    }

}
