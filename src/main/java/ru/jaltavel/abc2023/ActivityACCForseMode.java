/*
 * Shows and edits nine forced-mode settings of the device picked in GlobalParam.BLE_Sel_Device,
 * over a bound BluetoothLeService. onCreate builds one BtnParamString row per setting, ties each
 * row to a GlobalParam.param slot (79–83 and 85–88) and an option array, and registers
 * BtnParamStringCallback. When the service is bound, its callbacks feed received packets to
 * ParsingAnswerServer, which stores one byte per setting into the slots and redraws the rows. An
 * edit runs callingBack, which sends a 12-byte write through SendReqSaveParam and puts that slot
 * into the waiting state. A 100 ms timer reveals the list once the service reports a connection.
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
 * Each setting has its own row field and its own *_disp method. Its GlobalParam.param slot holds
 * both the value and a display state that decides what the row shows.
 */
public class  ActivityACCForseMode extends AppCompatActivity {

    public final String TAG = "ActivityACCForseMode";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * finishes and after the service drops. SendReqSaveParam, TimerTick and the pause/resume hooks
     * check for null before using it. ParsingAnswerServer runs only from the service's own
     * callback.
     */
    private BluetoothLeService mBluetoothLeService;

    private LinearLayout LL_ACCSetting_List;

    /**
     * The rows are built in onCreate and added to LL_ACCSetting_List in this order. btnFinish
     * cancels each row's timer when the screen stops.
     */
    private BtnParamString btnParStrForseMode_pH;
    private BtnParamString btnParStrForseMode_Cl;
    private BtnParamString btnParStrForseMode_o2;
    private BtnParamString btnParStrForseMode_Floc;
    private BtnParamString btnParStrForseMode_Alg;
    private BtnParamString btnParStrForseMode_FiltPump1;
    private BtnParamString btnParStrForseMode_FiltPump2;
    private BtnParamString btnParStrForseMode_Heater;
    private BtnParamString btnParStrForseMode_Doliv;

    /**
     * Copied into GlobalParam in onCreate. The write length is then read back as
     * GlobalParam.LEN_WAIT_WRITE_CURR when a write is queued. ParsingAnswerServer reads up to
     * index 30 of a packet, which is 31 bytes.
     */
    private static final int LEN_WAIT_WRITE = 1;
    private static final int LEN_WAIT_READ = 31;

    Animation anim, anim_small;
    AnimationDrawable  mAnimation;

    private TextView mTextView;
    private String   mDeviceName;
    private String   mDeviceAddress;

    /**
     * A java.util.Timer runs its task on a background thread, so UpdateTimeTask only posts a
     * message to handler_tim. TimerTick then runs on the thread that created the handler. The
     * timer is cancelled in onStop and never rescheduled.
     */
    private Timer    timer;
    private Handler handler_tim;
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private int check_pos;

    private boolean flDelayRefreshStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);

        // These globals are set before anything is bound, so the service and queue code that read
        // them see this screen's lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;


        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // UI thread. That lets TimerTick touch views.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // Starts with no delay and repeats every 100 ms until onStop cancels it.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // GlobalParam.BLE_Sel_Device must already be set by the screen that opened this one. If it
        // is null, onCreate throws here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        // The address is stored in GlobalParam for code outside this activity.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the GlobalParam.param index the row edits, and the same number
        // comes back as id in callingBack. pH uses its own option array, ForseMode_pH. The filter
        // pumps use ForseModeDouble, and the rest share ForseMode.
        btnParStrForseMode_pH = new BtnParamString(this,
                79,
                "pH:",
                19, GlobalParam.ForseMode_pH);

        btnParStrForseMode_Cl = new BtnParamString(this,
                80,
                "Cl:", 19, GlobalParam.ForseMode);


        btnParStrForseMode_o2 = new BtnParamString(this,
                81,
                "o2:", 19, GlobalParam.ForseMode);

        btnParStrForseMode_Floc = new BtnParamString(this,
                82,
                "Floc:", 19, GlobalParam.ForseMode);

        String sAlg = "Alg:";
        btnParStrForseMode_Alg = new BtnParamString(this,
                83,
                sAlg, 19, GlobalParam.ForseMode);

        btnParStrForseMode_FiltPump1 = new BtnParamString(this,
                85,
                "Фильт.насос1:", 19, GlobalParam.ForseModeDouble);
        btnParStrForseMode_FiltPump2 = new BtnParamString(this,
                86,
                "Фильт.насос2:", 19, GlobalParam.ForseModeDouble);
        btnParStrForseMode_Heater = new BtnParamString(this,
                87,
                "Нагрев:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Doliv = new BtnParamString(this,
                88,
                "Долив:", 19, GlobalParam.ForseMode);

        // The rows are added while the list is hidden. TimerTick makes it visible only after the
        // service reports a connection, so no edits are possible before a write can be queued.
        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);

        LL_ACCSetting_List.addView(btnParStrForseMode_pH);
        LL_ACCSetting_List.addView(btnParStrForseMode_Cl);
        LL_ACCSetting_List.addView(btnParStrForseMode_o2);
        LL_ACCSetting_List.addView(btnParStrForseMode_Floc);
        LL_ACCSetting_List.addView(btnParStrForseMode_Alg);
        LL_ACCSetting_List.addView(btnParStrForseMode_FiltPump1);
        LL_ACCSetting_List.addView(btnParStrForseMode_FiltPump2);
        LL_ACCSetting_List.addView(btnParStrForseMode_Heater);
        LL_ACCSetting_List.addView(btnParStrForseMode_Doliv);

        LL_ACCSetting_List.setVisibility(View.GONE);

        // Each slot's bounds run from 0 to the length of the option array its *_disp method
        // indexes with GetVal.
        GlobalParam.param[79].SetValMin(0);
        GlobalParam.param[79].SetValMax(GlobalParam.ForseMode_pH.length);

        GlobalParam.param[80].SetValMin(0);
        GlobalParam.param[80].SetValMax(GlobalParam.ForseMode.length);

        GlobalParam.param[81].SetValMin(0);
        GlobalParam.param[81].SetValMax(GlobalParam.ForseMode.length);

        GlobalParam.param[82].SetValMin(0);
        GlobalParam.param[82].SetValMax(GlobalParam.ForseMode.length);

        GlobalParam.param[83].SetValMin(0);
        GlobalParam.param[83].SetValMax(GlobalParam.ForseMode.length);

        // Slots 85 and 86 take their bound from ForseModeDouble, matching the array the
        // filter-pump rows display.
        GlobalParam.param[85].SetValMin(0);
        GlobalParam.param[85].SetValMax(GlobalParam.ForseModeDouble.length);

        GlobalParam.param[86].SetValMin(0);
        GlobalParam.param[86].SetValMax(GlobalParam.ForseModeDouble.length);
        GlobalParam.param[87].SetValMin(0);
        GlobalParam.param[87].SetValMax(GlobalParam.ForseMode.length);

        GlobalParam.param[88].SetValMin(0);
        GlobalParam.param[88].SetValMax(GlobalParam.ForseMode.length);

        // Installed through a static BtnParamString method after all rows exist. Row edits then
        // reach this activity's callingBack with the row's slot index as id.
        BtnParamString.BtnParamStringCBInit(new ActivityACCForseMode.BtnParamStringCallback());



        // All slot states are reset before the first draw, so RefreshStateParam shows whatever
        // placeholder those states select until a packet arrives.
        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        // The service is unbound before the next screen starts. Any exception from unbinding or
        // starting it is swallowed, so a failure here leaves the user on this screen.
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityACCForseMode.this, ActivityACCService.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityACCForseMode.this, ActivityACCService.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the connection icon. 0 sets and starts the animated drawable, which must be an
     * AnimationDrawable or the cast throws. 1 and 2 set static images, and any other value leaves
     * the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(final int state) {
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        if (state == 0) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);

            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }




    /**
     * Draws one row from slot 79's state. State 2 shows the option text at index GetVal. State 1
     * hides the text and spins the wait icon. Any other state shows "---". A value outside
     * 0..length-1 of ForseMode_pH throws ArrayIndexOutOfBoundsException in state 2.
     */
    private void ForseMode_pH_disp(Animation animat) {
        if (GlobalParam.param[79].GetState() == 2) {
            btnParStrForseMode_pH.getTVParamVal().setText(GlobalParam.ForseMode_pH[GlobalParam.param[79].GetVal()]);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[79].GetState() == 1) {
            // The repeat count is set on the passed-in Animation instance. RefreshStateParam
            // shares that instance across every row it draws.
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_pH.getIVParamVal_wait().startAnimation(animat);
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
     * Same three-state drawing as ForseMode_pH_disp, for slot 80 with ForseMode.
     */
    private void ForseMode_Cl_disp(Animation animat) {
        if (GlobalParam.param[80].GetState() == 2) {
            btnParStrForseMode_Cl.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[80].GetVal()]);
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[80].GetState() == 1) {
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Cl.getIVParamVal_wait().startAnimation(animat);
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Cl.getTVParamVal().setText("---");
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        }
    }


    private void ForseMode_o2_disp(Animation animat) {
        if (GlobalParam.param[81].GetState() == 2) {
            btnParStrForseMode_o2.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[81].GetVal()]);
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[81].GetState() == 1) {
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_o2.getIVParamVal_wait().startAnimation(animat);
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_o2.getTVParamVal().setText("---");
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        }
    }


    private void ForseMode_Floc_disp(Animation animat) {
        if (GlobalParam.param[82].GetState() == 2) {
            btnParStrForseMode_Floc.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[82].GetVal()]);
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[82].GetState() == 1) {
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Floc.getIVParamVal_wait().startAnimation(animat);
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Floc.getTVParamVal().setText("---");
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        }
    }


    private void ForseMode_Alg_disp(Animation animat) {
        if (GlobalParam.param[83].GetState() == 2) {
            btnParStrForseMode_Alg.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[83].GetVal()]);
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[83].GetState() == 1) {
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Alg.getIVParamVal_wait().startAnimation(animat);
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
     * Slot 85 holds a 0-based index into ForseModeDouble. ParsingAnswerServer subtracts 1 from the
     * device byte, so a device value of 0 gives -1 and throws in state 2.
     */
    private void ForseMode_FiltPump1_disp(Animation animat) {

        if (GlobalParam.param[85].GetState() == 2) {
            btnParStrForseMode_FiltPump1.getTVParamVal().setText(GlobalParam.ForseModeDouble[GlobalParam.param[85].GetVal()]);
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[85].GetState() == 1) {
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().startAnimation(animat);
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_FiltPump1.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_FiltPump2_disp(Animation animat) {
        if (GlobalParam.param[86].GetState() == 2) {
            btnParStrForseMode_FiltPump2.getTVParamVal().setText(GlobalParam.ForseModeDouble[GlobalParam.param[86].GetVal()]);
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[86].GetState() == 1) {
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().startAnimation(animat);
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_FiltPump2.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Heater_disp(Animation animat) {
        if (GlobalParam.param[87].GetState() == 2) {
            btnParStrForseMode_Heater.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[87].GetVal()]);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[87].GetState() == 1) {
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Heater.getIVParamVal_wait().startAnimation(animat);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Heater.getTVParamVal().setText("---");
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Doliv_disp(Animation animat) {
        if (GlobalParam.param[88].GetState() == 2) {
            btnParStrForseMode_Doliv.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[88].GetVal()]);
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[88].GetState() == 1) {
            animat.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().startAnimation(animat);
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
     * Reloads the rotate animation on every call and redraws all nine rows from their slot states.
     * callingBack relies on this after changing one state.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
       ForseMode_pH_disp(anim);
        ForseMode_Cl_disp(anim);

        ForseMode_o2_disp(anim);


        ForseMode_Floc_disp(anim);

        ForseMode_Alg_disp(anim);

        ForseMode_FiltPump1_disp(anim);

        ForseMode_FiltPump2_disp(anim);


        ForseMode_Heater_disp(anim);

        ForseMode_Doliv_disp(anim);


    }


    // Packet: device code, two zero bytes, 5 password bytes, address (big-endian), value (big-endian)
    private void SendReqSaveParam(int addr_elem, int value) {
        // Example: addr_elem 0x0D20 and value 3 fill bytes 8–11 with 0x0D, 0x20, 0x00, 0x03. Only
        // the low 16 bits of each int are sent, so 0x10003 is sent as 0x0003, and -1 as 0xFF,
        // 0xFF.
        byte[] messBA = new byte[12];
        messBA[0] = GlobalParam.BLE_CODE_DEV_CURR;
        messBA[1] = 0x00;
        messBA[2] = 0x00;
        // getBytes uses the platform default charset. A password that encodes to fewer than 5
        // bytes throws here, and any bytes past the fifth are dropped.
        byte[] ba = GlobalParam.ble_password.getBytes();
        messBA[3] = ba[0];
        messBA[4] = ba[1];
        messBA[5] = ba[2];
        messBA[6] = ba[3];
        messBA[7] = ba[4];
        int val_byte = addr_elem;
        byte b = (byte) ((val_byte >> 8) & 0xFF);
        messBA[8] = b;
        b = (byte) (val_byte & 0xFF);
        messBA[9] = b;
        val_byte = value;
        b = (byte) ((val_byte >> 8) & 0xFF);
        messBA[10] = b;
        b = (byte) (val_byte & 0xFF);
        messBA[11] = b;


        // The packet is queued only while the service reports STATE_CONNECTED. Otherwise the edit
        // is dropped, and the row stays in the waiting state set by callingBack.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(messBA, messBA.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. ParsingAnswerServer then skips one refresh, so a
            // status packet that may predate the write does not overwrite the waiting display.
            mBluetoothLeService.setFlDelayRefreshStatus(true);

        }
    }


    private void SetDispParam() {

    }


    /**
     * Runs every 100 ms on the UI thread. It only ever makes the list visible; losing the
     * connection does not hide it again.
     */
    void TimerTick() {

        if (mBluetoothLeService != null&& mBluetoothLeService.isConnected()) {
            LL_ACCSetting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses a status packet from the service. Indices 8–10 hold the clock and indices 22–30 hold
     * one byte per setting. A packet shorter than 31 bytes throws ArrayIndexOutOfBoundsException.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {

        int mess_len;
        mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte[] pass = new byte[6];
        pass[0] = rx_mess[0+15];
        pass[1] = rx_mess[1+15];
        pass[2] = rx_mess[2+15];
        pass[3] = rx_mess[3+15];
        pass[4] = rx_mess[4+15];
        pass[5] = rx_mess[5+15];

        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        // The clock is shown as rx_mess[10]:rx_mess[9]:rx_mess[8], most significant field from the
        // highest index.
        TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Setting bytes start at 6+offset = 22. Slot 84 is skipped, so bytes 22–26 go to slots
        // 79–83 and bytes 27–30 go to slots 85–88.
        int offset = 16;


        // The values are stored even when the refresh below is skipped, so the next redraw uses
        // them.
        GlobalParam.param[79].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[6+offset]));
        GlobalParam.param[80].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[7+offset]));
        GlobalParam.param[81].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[8+offset]));
        GlobalParam.param[82].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[9+offset]));
        GlobalParam.param[83].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[10+offset]));
        // filter pump modes are 1-based on the device
        GlobalParam.param[85].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[11+offset])-1);
        // Example: a device byte of 2 stores index 1. callingBack adds the 1 back before sending.
        GlobalParam.param[86].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[12+offset])-1);
        GlobalParam.param[87].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[13+offset]));
        GlobalParam.param[88].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[14+offset]));


        // When the previous action was a write, this packet only clears the flag and the spinners
        // stay. The packet after it calls SetParamStateAllYes and redraws every row.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();

        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Each row runs its own timer, which has to be cancelled separately from the activity's timer.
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

    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.v("ActivityACCForseMode", "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so returning to the screen binds again and reopens BLE
        // through onServiceConnected.
        if (!mIsBounding)
            doBindService();
        // Before binding completes the field is still null, so only a service already bound gets
        // ResendResume.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("ActivityACCForseMode", "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared without unbinding. onResume will then call bindService again on
        // the same connection.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot be rescheduled. This is consistent with finish()
        // below, since the activity does not come back from stop.
        timer.cancel();
        btnFinish();
        Log.v("ActivityACCForseMode", "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Leaving the screen always ends it. Coming back means a new instance and a fresh
        // onCreate.
        finish();

    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mIsBound guard makes this a no-op if the back button already unbound.
        doUnbindService();
    }

    /**
     * Starts true, so doUnbindService will try to unbind even if doBindService has not run yet.
     */
    boolean mIsBound = true;

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The service becomes usable only
     * in onServiceConnected.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v("ActivityACCForseMode", "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // CloseBLE runs before unbinding so the service drops the link while this screen still
        // holds it.
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v("ActivityACCForseMode", "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    /**
     * The service calls back through this object. It is installed in onServiceConnected before
     * OpenBLE, so no event from the new session is missed.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        // Called by the service to end the screen. Unbinding first keeps a later onDestroy from
        // unbinding twice.
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            // The service's state values go straight to IconConnectStateDisp, which handles 0, 1
            // and 2.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };


    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the binder comes from BluetoothLeService's LocalBinder, as bound in
            // doBindService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            // Marks the binding done, so onResume will not bind again until onPause clears the
            // flag.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes the null checks in SendReqSaveParam and TimerTick skip the
            // service until it reconnects.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // Sends only an empty message. The handler ignores its contents and just calls
            // TimerTick.
            handler_tim.sendEmptyMessage(0);
        }
    }


    /**
     * Maps each row id (the slot index given in onCreate) to a device address. It sends the new
     * value, marks the slot as waiting (state 1) and redraws.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int new_val) {

            if(id==79){

                // SendReqSaveParam sets the delay flag, and state 1 keeps this row spinning
                // through the next packet. RefreshStateParam redraws all rows, and the row call
                // after it draws this row again with the freshly loaded animation.
                SendReqSaveParam(0x0D20, new_val);
                GlobalParam.param[79].SetState(1);
                RefreshStateParam();
                ForseMode_pH_disp(anim);

            }
            else if(id==80){
                SendReqSaveParam(0x0D16, new_val);
                GlobalParam.param[80].SetState(1);
                RefreshStateParam();
                ForseMode_Cl_disp(anim);

            } else if (id==81) {
                SendReqSaveParam(0x0D34, new_val);
                GlobalParam.param[81].SetState(1);
                RefreshStateParam();
                ForseMode_o2_disp(anim);
            } else if (id==82) {
                SendReqSaveParam(0x0D2A, new_val);
                GlobalParam.param[82].SetState(1);
                RefreshStateParam();
                ForseMode_Floc_disp(anim);
            } else if (id==83) {
                SendReqSaveParam(0x0D3E, new_val);
                GlobalParam.param[83].SetState(1);
                RefreshStateParam();
                ForseMode_Alg_disp(anim);
            } else if (id==85) {
                // The device counts filter-pump modes from 1. Option index 0 is sent as 1,
                // matching the -1 applied in ParsingAnswerServer.
                SendReqSaveParam(0x0D49, new_val+1);
                GlobalParam.param[85].SetState(1);
                RefreshStateParam();
                ForseMode_FiltPump1_disp(anim);
            } else if (id==86) {
                SendReqSaveParam(0x0D4A, new_val+1);
                GlobalParam.param[86].SetState(1);
                RefreshStateParam();
                ForseMode_FiltPump2_disp(anim);
            } else if (id==87) {
                SendReqSaveParam(0x0D52, new_val);
                GlobalParam.param[87].SetState(1);
                RefreshStateParam();
                ForseMode_Heater_disp(anim);
            } else if (id==88) {
                SendReqSaveParam(0x0D53, new_val);
                GlobalParam.param[88].SetState(1);
                RefreshStateParam();
                ForseMode_Doliv_disp(anim);
            }

        }

        @Override
        public void callingBackGoto(int id) {

        }
        @Override
        public void callingBackString(int id, byte[] str) {

        }

        @Override
        public void callingBackCommand(int id, int cmd) {

        }


    }

}
