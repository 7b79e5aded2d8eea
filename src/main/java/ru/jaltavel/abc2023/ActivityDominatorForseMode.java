/*
 * Shows and changes the forced operating modes of ten device outputs over Bluetooth LE, one row
 * per output, and keeps each row's text in step with the device's replies. Each row reads a value
 * and a state from GlobalParam.param at a fixed index from 79 to 89, skipping 84. A state of 2
 * shows the value as text, 1 shows a spinner, and anything else shows "---". Replies arrive
 * through cbBLEServ, are decoded into those param slots, and the rows are then redrawn. A row edit
 * goes the other way: the callback sends a write request, marks the slot as waiting (state 1) and
 * redraws. The service must be bound and connected before writes go out and before the list
 * becomes visible.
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * The screen reaches the device only through mBluetoothLeService, which stays null until
 * onServiceConnected runs, so every use of it is null-checked except inside the reply handler.
 */
public class ActivityDominatorForseMode extends AppCompatActivity  {
    public final String TAG = "ActivityDominatorForseMode";

    private LinearLayout LL_DominatorSetting_List;
    private Timer timer;
    private BluetoothLeService mBluetoothLeService;
    private Handler handler_tim;
    private boolean fl_is_connected = false;
    private String mDeviceAddress;
    private String mDeviceName;

    private static final int LEN_WAIT_READ  = 32;
    private static final int LEN_WAIT_WRITE = 1;

    private TextView mTextView;
    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrForseMode_pH;
    private BtnParamString btnParStrForseMode_Cl;
    private BtnParamString btnParStrForseMode_o2;
    private BtnParamString btnParStrForseMode_Floc;
    private BtnParamString btnParStrForseMode_Alg;
    private BtnParamString btnParStrForseMode_FiltPump1;
    private BtnParamString btnParStrForseMode_FiltPump2;
    private BtnParamString btnParStrForseMode_Heater;
    private BtnParamString btnParStrForseMode_Doliv;
    private BtnParamString btnParStrForseMode_Ultraf;

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    /**
     * Setup order matters here. The read and write lengths and the characteristic are published to
     * GlobalParam before binding. The rows are built before their param ranges are set. Their
     * callback is registered before the first RefreshStateParam, so the rows never draw against an
     * unset state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);

        // These globals are shared with other screens, so this screen overwrites whatever the
        // previous screen set.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;

        // The Handler is created on the UI thread in onCreate, so TimerTick runs there even though
        // the Timer thread triggers it.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // Fires at once and then every 100 ms until onStop cancels the timer.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100 );

        // GlobalParam.BLE_Sel_Device must already be set by an earlier screen; if it were null,
        // onCreate would throw here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DominatorSetting_TopNamePool        = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorSetting_TopAddrPool	 = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // The first number is the row id, which the callback returns and which doubles as the
        // GlobalParam.param index. The last argument is the string table the row's value indexes
        // into. pH has its own table, the two filter pumps share ForseModeDouble, and the rest
        // share ForseMode.
        btnParStrForseMode_pH   = new BtnParamString(this, 79, "pH:", 19, GlobalParam.ForseMode_pH);
        btnParStrForseMode_Cl   = new BtnParamString(this, 80, "Cl:", 19, GlobalParam.ForseMode   );
        btnParStrForseMode_o2   = new BtnParamString(this, 81, "o2:", 19, GlobalParam.ForseMode   );
        btnParStrForseMode_Floc = new BtnParamString(this, 82, "Floc:", 19, GlobalParam.ForseMode );
        btnParStrForseMode_Alg  = new BtnParamString(this, 83, "Alg:", 19, GlobalParam.ForseMode  );
        btnParStrForseMode_FiltPump1 = new BtnParamString(this, 85, "Фильт.насос1:", 19, GlobalParam.ForseModeDouble);
        btnParStrForseMode_FiltPump2 = new BtnParamString(this, 86, "Фильт.насос2:", 19, GlobalParam.ForseModeDouble);
        btnParStrForseMode_Heater   = new BtnParamString(this, 87, "Нагрев:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Doliv    = new BtnParamString(this, 88, "Долив:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Ultraf   = new BtnParamString(this, 89, "Ультрафиолет:", 19, GlobalParam.ForseMode);

        LL_DominatorSetting_List        = findViewById(R.id.LL_DominatorSetting_List);

        LL_DominatorSetting_List.addView(btnParStrForseMode_pH);
        LL_DominatorSetting_List.addView(btnParStrForseMode_Cl);
        LL_DominatorSetting_List.addView(btnParStrForseMode_o2);
        LL_DominatorSetting_List.addView(btnParStrForseMode_Floc);
        LL_DominatorSetting_List.addView(btnParStrForseMode_Alg);
        LL_DominatorSetting_List.addView(btnParStrForseMode_FiltPump1);
        LL_DominatorSetting_List.addView(btnParStrForseMode_FiltPump2);
        LL_DominatorSetting_List.addView(btnParStrForseMode_Heater);
        LL_DominatorSetting_List.addView(btnParStrForseMode_Doliv);
        LL_DominatorSetting_List.addView(btnParStrForseMode_Ultraf);
        // The list stays hidden until TimerTick sees a live connection, so no row can be edited
        // before a write could be sent.
        LL_DominatorSetting_List.setVisibility(View.GONE);

        // Each slot's upper bound is the length of the string table its row displays, so the value
        // range follows the table size. For example, pH uses ForseMode_pH.length.
        GlobalParam.param[79].SetValMin(0); GlobalParam.param[79].SetValMax(GlobalParam.ForseMode_pH.length);
        GlobalParam.param[80].SetValMin(0); GlobalParam.param[80].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[81].SetValMin(0); GlobalParam.param[81].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[82].SetValMin(0); GlobalParam.param[82].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[83].SetValMin(0); GlobalParam.param[83].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[85].SetValMin(0); GlobalParam.param[85].SetValMax(GlobalParam.ForseModeDouble.length);
        GlobalParam.param[86].SetValMin(0); GlobalParam.param[86].SetValMax(GlobalParam.ForseModeDouble.length);
        GlobalParam.param[87].SetValMin(0); GlobalParam.param[87].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[88].SetValMin(0); GlobalParam.param[88].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[89].SetValMin(0); GlobalParam.param[89].SetValMax(GlobalParam.ForseMode.length);

        // The callback is registered through a static initializer on BtnParamString, not per row,
        // so every row reports to the same BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        // Resets the state of every param slot before the first draw. The rows then start in
        // whichever of the three display branches that state selects.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Back from the title bar does the same as the system back key: it closes the BLE link,
        // unbinds and opens ActivityDominatorService. Any exception thrown on the way is
        // swallowed.
        ImageButton IB_DominatorSetting_Back	= findViewById(R.id.IB_DominatorSetting_Back);
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                doUnbindService();
                Intent intent = new Intent(ActivityDominatorForseMode.this, ActivityDominatorService.class);
                startActivity(intent);
                } catch( Exception e) {}
            }
        });
    }

    /**
     * super.onBackPressed is not called, so back does not finish this activity directly. It starts
     * the service screen instead, and onStop then finishes this one.
     */
    @Override
    public void onBackPressed() {
        try {
        doUnbindService();
        Intent intent = new Intent(this, ActivityDominatorService.class);
        startActivity(intent);
        } catch( Exception e) {}
    }

    /**
     * Binding is asynchronous. Until onServiceConnected runs, mBluetoothLeService is null, writes
     * are dropped and TimerTick does nothing.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback set is installed before OpenBLE, so replies and icon updates from the
            // new link are routed to this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // mIsBounding tells onResume that a bind has already completed, so it does not bind
            // again.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The reference is cleared, so later null checks drop writes instead of calling into a
            // lost service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Maps the link state to the status icon: 0 shows the animated connect drawable and starts it,
     * 1 the connecting image, 2 the connected image. Any other value leaves the icon as it was.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_DominatorSetting_StateConnect	= findViewById(R.id.IV_DominatorSetting_StateConnect);
        if(state == 0 ) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);  // попытка соедениться
            mAnimation = (AnimationDrawable)IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if( state == 1 ) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if( state == 2 ) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);   // соедениен
        }
    }

    /**
     * All ten *_disp methods follow this same three-way pattern for their own slot and row; only
     * the param index and string table differ. In state 2 the value is used as an array index, so
     * it must lie within the table or setText throws.
     */
    private void ForseMode_pH_disp( Animation anim ) {
        if(  GlobalParam.param[79].GetState() == 2 ) {
            btnParStrForseMode_pH.getTVParamVal().setText(GlobalParam.ForseMode_pH[GlobalParam.param[79].GetVal()]);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[79].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_pH.getTVParamVal().setText("---");
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Cl uses param slot 80 and the ForseMode table.
     */
    private void ForseMode_Cl_disp( Animation anim ) {
        if( GlobalParam.param[80].GetState() == 2 ) {
            btnParStrForseMode_Cl.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[80].GetVal()]);
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        } else if( GlobalParam.param[80].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Cl.getTVParamVal().setText("---");
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * o2 uses param slot 81 and the ForseMode table.
     */
    private void ForseMode_o2_disp( Animation anim ) {
        if(  GlobalParam.param[81].GetState() == 2 ) {
            btnParStrForseMode_o2.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[81].GetVal()]);
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[81].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_o2.getTVParamVal().setText("---");
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Floc uses param slot 82 and the ForseMode table.
     */
    private void ForseMode_Floc_disp( Animation anim ) {
        if(  GlobalParam.param[82].GetState() == 2 ) {
            btnParStrForseMode_Floc.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[82].GetVal()]);
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[82].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Floc.getTVParamVal().setText("---");
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Alg uses param slot 83 and the ForseMode table.
     */
    private void ForseMode_Alg_disp( Animation anim ) {
        if(  GlobalParam.param[83].GetState() == 2 ) {
            btnParStrForseMode_Alg.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[83].GetVal()]);
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[83].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Alg.getTVParamVal().setText("---");
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Filter pump 1 uses slot 85 and the ForseModeDouble table. The stored value is already
     * shifted down by one in ParsingAnswerServer, so it is a zero-based table index.
     */
    private void ForseMode_FiltPump1_disp( Animation anim ) {
        if(  GlobalParam.param[85].GetState() == 2 ) {
            btnParStrForseMode_FiltPump1.getTVParamVal().setText(GlobalParam.ForseModeDouble[GlobalParam.param[85].GetVal()]);
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[85].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_FiltPump1.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Filter pump 2 uses slot 86 and the same one-shifted ForseModeDouble indexing as pump 1.
     */
    private void ForseMode_FiltPump2_disp( Animation anim ) {
        if(  GlobalParam.param[86].GetState() == 2 ) {
            btnParStrForseMode_FiltPump2.getTVParamVal().setText(GlobalParam.ForseModeDouble[GlobalParam.param[86].GetVal()]);
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[86].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_FiltPump2.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Heater uses param slot 87 and the ForseMode table.
     */
    private void ForseMode_Heater_disp( Animation anim ) {
        if(  GlobalParam.param[87].GetState() == 2 ) {
            btnParStrForseMode_Heater.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[87].GetVal()]);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[87].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Heater.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Heater.getTVParamVal().setText("---");
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Doliv uses param slot 88 and the ForseMode table.
     */
    private void ForseMode_Doliv_disp( Animation anim ) {
        if(  GlobalParam.param[88].GetState() == 2 ) {
            btnParStrForseMode_Doliv.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[88].GetVal()]);
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[88].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Doliv.getTVParamVal().setText("---");
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Ultraviolet uses param slot 89 and the ForseMode table.
     */
    private void ForseMode_Ultraf_disp( Animation anim ) {
        if(  GlobalParam.param[89].GetState() == 2 ) {
            btnParStrForseMode_Ultraf.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[89].GetVal()]);
            btnParStrForseMode_Ultraf.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().clearAnimation();
        } else if(  GlobalParam.param[89].GetState() == 1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Ultraf.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Ultraf.getTVParamVal().setText("---");
            btnParStrForseMode_Ultraf.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Ultraf.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * The animations are reloaded on every call and stored in the fields, so the callback's
     * follow-up *_disp(anim) call reuses the one just loaded. Every row is redrawn, not only the
     * one that changed.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(ActivityDominatorForseMode.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivityDominatorForseMode.this, R.anim.rotate_small);

        ForseMode_pH_disp(anim);
        ForseMode_Cl_disp(anim);
        ForseMode_o2_disp(anim);
        ForseMode_Floc_disp(anim);
        ForseMode_Alg_disp(anim);
        ForseMode_FiltPump1_disp(anim);
        ForseMode_FiltPump2_disp(anim);
        ForseMode_Heater_disp(anim);
        ForseMode_Doliv_disp(anim);
        ForseMode_Ultraf_disp(anim);
    }

    /**
     * Builds a 12-byte write frame. Its layout is the device code, two zero bytes, the first five
     * bytes of the BLE password, the register address as two bytes with the high byte first, and
     * the value the same way. Example: addr_elem 3360 is 0x0D20, giving bytes 0x0D, 0x20; d 3
     * gives 0x00, 0x03. Only the low 16 bits of each number are sent. The password must encode to
     * at least five bytes, or indexing throws.
     */
    private void SendReqSaveParam(int addr_elem, int d) {
        byte[] buf;
        byte[] password_bytes= GlobalParam.ble_password.getBytes();

        buf = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0, 0, password_bytes[0],
                password_bytes[1], password_bytes[2], password_bytes[3], password_bytes[4], (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff), (byte) ((d >> 8) & 0xff), (byte) (d & 0xff)};

        // The frame is queued only while the link reports STATE_CONNECTED; otherwise the request
        // is dropped with no retry from this method.
        if (mBluetoothLeService != null) {
            if( mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(buf, buf.length, 5,
                        20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The delay flag is set whenever a service exists, even if nothing was queued. The
            // next reply then skips one UI refresh, as ParsingAnswerServer shows.
            mBluetoothLeService.setFlDelayRefreshStatus(true);   // не обновлять значение полученные во время ожидания ответа на корнекный запрос
        }
    }

    private void SetDispParam() {
        ;
    }

    /**
     * Runs on the UI thread every 100 ms. It only reveals the parameter list once the service
     * reports a connection, and it never hides it again.
     */
    void TimerTick() {    // Обновление по timerTask   100 ms
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected() == true ){
                LL_DominatorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decodes a device reply into the ten param slots. The highest index read is 31, so the
     * message must be at least 32 bytes, the same figure published as LEN_WAIT_READ_CURR in
     * onCreate; a shorter one throws. It also assumes mBluetoothLeService is non-null, which holds
     * because only the service's callback calls it.
     */
    private void ParsingAnswerServer(byte[] rx_mess ) {
        int mess_len =  rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len ) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte dsec = rx_mess[15];
        byte minut = rx_mess[16];
        byte chas = rx_mess[17];
        byte den = rx_mess[18];
        byte month = rx_mess[19];
        byte year = rx_mess[20];

        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);  // Время
        // The clock text joins bytes 10, 9 and 8 in that order, each converted with MyConvert,
        // separated by colons.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Bytes 22 to 26 and 29 to 31 go straight into their slots; the offsets follow the row
        // order except that slot 84 is skipped.
        GlobalParam.param[79].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));    // pH
        GlobalParam.param[80].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));    // Cl
        GlobalParam.param[81].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));    // o2
        GlobalParam.param[82].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[25]));    // Floc
        GlobalParam.param[83].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[26]));    // Alg
        // The pump bytes are lowered by one to index ForseModeDouble, and the callback adds one
        // back before sending. Example: a device byte of 1 is stored as 0 and shows
        // ForseModeDouble[0]; picking index 0 sends 1.
        GlobalParam.param[85].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[27])-1);    // FiltPump1
        GlobalParam.param[86].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[28])-1);    // FiltPump2
        GlobalParam.param[87].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[29]));    // Нагрев
        GlobalParam.param[88].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[30]));    // Долив
        GlobalParam.param[89].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[31]));    // Ультрафиолет

        // Values are written into the slots on every reply, but states and rows are refreshed only
        // when no write is pending. Right after a write, the first reply leaves the waiting
        // spinner in place and just clears the flag, so the next reply shows the confirmed value.
        if( ! mBluetoothLeService.isFlDelayRefreshStatus() ) {    // обновлять значение в глобальных переменных из принятых данных  и обновлять контролы на активити
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {      // не обновлять значение полученные во время ожидания ответа на корнекный запрос
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Cancels each row's own timer. Called from onStop together with the screen timer, so no tick
     * reaches views of a finishing activity.
     */
    private void btnFinish() {
        btnParStrForseMode_pH.TimerCancel();
        btnParStrForseMode_Cl.TimerCancel();
        btnParStrForseMode_o2.TimerCancel();
        btnParStrForseMode_Floc.TimerCancel();
        btnParStrForseMode_Alg.TimerCancel();
        btnParStrForseMode_FiltPump1.TimerCancel();
        btnParStrForseMode_FiltPump2.TimerCancel();
        btnParStrForseMode_Heater.TimerCancel();
        btnParStrForseMode_Doliv.TimerCancel();
        btnParStrForseMode_Ultraf.TimerCancel();
    }

    /**
     * Binds only when no connection has been recorded since the last pause. In either case it
     * tells an already known service to resume its resend queue.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so each return to the foreground issues a fresh bindService
        // call.
        if( ! mIsBounding) {
            doBindService();
        }
        if( mBluetoothLeService != null)
        {
           mBluetoothLeService.ResendResume();
        }
    }

    /**
     * Pauses the service's resend queue and clears both connection flags, so the next onResume
     * rebinds.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if( mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }

    /**
     * Leaving the foreground always ends this screen: timers are cancelled and finish is called,
     * so it is rebuilt by onCreate if opened again.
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
     * Unbinding here is harmless after a back press, because doUnbindService only acts while
     * mIsBound is true.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * mIsBound starts true, and doUnbindService uses it as its single-use guard; mIsBounding
     * records only that onServiceConnected has run.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    /**
     * BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
     * mServiceConnection.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**
     * Closes the BLE link before unbinding while the service is still reachable. Clearing mIsBound
     * keeps a second call from unbinding the same connection twice.
     */
    void doUnbindService() {
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /*****************************************************************************************************************************/
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's background thread and only posts an empty message, so all view work
         * happens in TimerTick on the UI thread.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * The service reports back through these four hooks: received data, a request to close the
     * screen, the link state for the icon, and the moment the link is up.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            // The data goes to the parser with no length check here, so its size rule applies to
            // whatever the service delivers.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Closes the link and unbinds before finishing, matching the order used by the back
            // actions.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            // The state number is passed unchanged to the icon mapping: 0, 1 or 2, with other
            // values ignored.
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**************************************************************************************************************************/
    public class BtnParamStringCallback  implements  BtnParamString.InterfaceBtnParamString {
        /**
         * Maps each row id to the device register it writes: 79→3360, 80→3350, 81→3380, 82→3370,
         * 83→3390, 85→3401, 86→3402, 87→3410, 88→3411, 89→3412. Each branch sends the request,
         * marks the slot as waiting and redraws. An id not listed is ignored.
         */
        public void callingBack(int id, int val) {
            if( id == 79 ) {
                SendReqSaveParam(3360, val);   // pH
                GlobalParam.param[79].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_pH_disp(anim);
            } else if( id == 80 ) {
                SendReqSaveParam(3350, val);   // Cl
                GlobalParam.param[80].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_Cl_disp(anim);
            } else if( id == 81 ) {
                SendReqSaveParam(3380, val);   // o2
                GlobalParam.param[81].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_o2_disp(anim);
            } else if( id == 82 ) {
                SendReqSaveParam(3370, val);   // Floc
                GlobalParam.param[82].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_Floc_disp(anim);
            } else if( id == 83 ) {
                SendReqSaveParam(3390, val);   // Alg
                GlobalParam.param[83].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_Alg_disp(anim);
            } else if( id == 85 ) {
                // The pump index is raised by one before sending, reversing the minus one applied
                // when replies are parsed.
                SendReqSaveParam(3401, val+1);   // FiltPump1
                GlobalParam.param[85].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_FiltPump1_disp(anim);
            } else if( id == 86 ) {
                SendReqSaveParam(3402, val+1);   // FiltPump2
                GlobalParam.param[86].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_FiltPump2_disp(anim);
            } else if( id == 87 ) {
                SendReqSaveParam(3410, val);   // Heater
                GlobalParam.param[87].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_Heater_disp(anim);
            } else if( id == 88 ) {
                SendReqSaveParam(3411, val);   // Doliv
                GlobalParam.param[88].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_Doliv_disp(anim);
            } else if( id == 89 ) {
                SendReqSaveParam(3412, val);   // Ultraf
                GlobalParam.param[89].SetState(1);  // выставить статус  Ожидание ответа
                RefreshStateParam();
                ForseMode_Ultraf_disp(anim);
            }
        }
        /**
         * Rows on this screen report only value changes, so the command, string and goto callbacks
         * have no body.
         */
        public void callingBackCommand(int id, int command) {
            ;
        }
        public void callingBackString(int id, byte [] arr) {
            ;
        }
        public void callingBackGoto(int id) {
            ;
        }
    }
}
