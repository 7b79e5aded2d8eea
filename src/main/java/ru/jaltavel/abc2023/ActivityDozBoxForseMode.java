/*
 * Shows and changes seven settings of the selected device over Bluetooth LE: pH, Cl, o2, Floc,
 * Alg, FiltPump and Heater. Each setting is a BtnParamString row backed by a GlobalParam.param
 * slot (79 to 84 and 87). On resume the screen binds BluetoothLeService, and once bound the
 * service hands each reply to ParsingAnswerServer, which stores seven values, marks them received
 * and redraws the rows. When the user picks a value, BtnParamStringCallback queues a 12-byte write
 * frame, marks that row as waiting and arms a flag that makes the next reply skip its refresh. A
 * 100 ms timer reveals the list once the service reports a connection, and leaving the screen
 * unbinds the service and closes the link.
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

public class ActivityDozBoxForseMode  extends AppCompatActivity  {
    public final String TAG = "ActivityDozBoxForseMode";

    private Timer timer;
    private Handler handler_tim ;

    private boolean fl_is_connected = false;
    /**
     * Minimum reply length that ParsingAnswerServer accepts. The highest byte it reads is index
     * 28, so 29 bytes are exactly enough. onCreate also publishes it as
     * GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ  = 29;
    /**
     * Published in onCreate as GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to
     * the service queue with each write.
     */
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Holds the seven rows. It is set GONE in onCreate and only TimerTick makes it visible, once
     * the service reports a connection, so no value can be picked before then.
     */
    private LinearLayout LL_DozBoxSetting_List ;

    /**
     * anim is reloaded by every RefreshStateParam call and shared by all rows that are in the
     * waiting state.
     */
    Animation anim, anim_small;
    AnimationDrawable mAnimation;
    private boolean flDelayRefreshStatus;
    private int check_pos;
    private TextView mTextView;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Receives a value chosen on any row. The id is the number given to that row's constructor and
     * also its GlobalParam.param index. For each known id it sends the value to that row's device
     * address, sets the row state to 1 (drawn as a spinner) and redraws. Example: id 80 with val 2
     * queues address 3350 with value 2, and the Cl row spins until a reply refreshes it. Unknown
     * ids are ignored.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        public void callingBack(int id, int val){

            if (id == 79) {
                SendReqSaveParam(3360, val);
                GlobalParam.param[79].SetState(1);
                // RefreshStateParam reloads anim, so the row-specific redraw below uses the fresh
                // instance.
                RefreshStateParam();
                ForseMode_pH_disp(anim);

            }else if (id == 80) {
                SendReqSaveParam(3350, val );
                GlobalParam.param[80].SetState( 1);
                RefreshStateParam();
                ForseMode_Cl_disp(anim);
            }else if (id == 81) {
                SendReqSaveParam(3380, val );
                GlobalParam.param[81].SetState( 1);
                RefreshStateParam();
                ForseMode_o2_disp(anim);
            }else if (id == 82) {
                SendReqSaveParam(3370, val );
                GlobalParam.param[82].SetState( 1);
                RefreshStateParam();
                ForseMode_Floc_disp(anim);
            }else if (id == 83) {
                SendReqSaveParam(3390, val );
                GlobalParam.param[83].SetState( 1);
                RefreshStateParam();
                ForseMode_Alg_disp(anim);
            }else if (id == 84) {
                SendReqSaveParam(3400, val );
                GlobalParam.param[84].SetState( 1);
                RefreshStateParam();
                ForseMode_FiltPump_disp(anim);
            }else if (id == 87) {
                SendReqSaveParam(3410, val );
                GlobalParam.param[87].SetState( 1);
                RefreshStateParam();
                ForseMode_Heater_disp(anim);
            }

        }
        /**
         * Navigation, command and string events from the rows do nothing on this screen.
         */
        public void callingBackGoto(int id){};
        public void callingBackCommand(int id, int cmd){};
        public void callingBackString(int id, byte[] str){};

    }

    private BtnParamString btnParStrForseMode_pH;
    private BtnParamString btnParStrForseMode_Cl;
    private BtnParamString btnParStrForseMode_o2;
    private BtnParamString btnParStrForseMode_Floc;
    private BtnParamString btnParStrForseMode_Alg;
    private BtnParamString btnParStrForseMode_FiltPump;
    private BtnParamString btnParStrForseMode_Heater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doz_box_setting);

        // Stores this screen's reply lengths and characteristic in GlobalParam before onResume
        // binds the service. SendReqSaveParam later reads LEN_WAIT_WRITE_CURR from there.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;

        // Update time ===========================================================
        handler_tim = new Handler() {

            // Runs on the thread that created the handler, here the UI thread, so TimerTick can
            // touch views even though the Timer fires on its own background thread.
            @Override
            public void handleMessage(Message msg) {
                TimerTick();

            }

        };
        timer = new Timer();
        // Fires UpdateTimeTask at once and then every 100 ms, until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // BLE_Sel_Device must already be set by the previous screen. Its address is kept here and
        // also in GlobalParam.currDeviceAddress.
        String Dev_Address = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceAddress = Dev_Address; // !!!!!!!
        String Dev_Name = GlobalParam.BLE_Sel_Device.getName();

        // Анализируем имя Пула и стоит ли оно в списке таблицы моих пулов и выводим имя моего пула
        mDeviceName = ActivityMainWin.GetDeviceMyName(Dev_Address, Dev_Name);

        GlobalParam.currDeviceAddress = Dev_Address;

        // Установи имя и мак пула ======================================================================
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(Dev_Address);

        // Each row's id (79 to 84, 87) is both its GlobalParam.param index and the id the callback
        // receives. pH takes its labels from ForseMode_pH, and the other six share ForseMode.
        btnParStrForseMode_pH           = new BtnParamString(this,79,  "pH:",                   19,GlobalParam.ForseMode_pH);
        btnParStrForseMode_Cl           = new BtnParamString(this,80,   "Cl:",                   19,GlobalParam.ForseMode);
        btnParStrForseMode_o2           = new BtnParamString(this,81,   "o2:",                   19,GlobalParam.ForseMode);
        btnParStrForseMode_Floc         = new BtnParamString(this,82,   "Floc:",                 19,GlobalParam.ForseMode);
        btnParStrForseMode_Alg          = new BtnParamString(this,83,   "Alg:",                  19,GlobalParam.ForseMode);
        btnParStrForseMode_FiltPump     = new BtnParamString(this,84,   "Фильт.насос:",          19,GlobalParam.ForseMode);
        btnParStrForseMode_Heater       = new BtnParamString(this,87,   "Нагрев:",               19,GlobalParam.ForseMode);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        // Rows are added in the same order as reply bytes 22 to 28.
        LL_DozBoxSetting_List.addView(btnParStrForseMode_pH);
        LL_DozBoxSetting_List.addView(btnParStrForseMode_Cl);
        LL_DozBoxSetting_List.addView(btnParStrForseMode_o2);
        LL_DozBoxSetting_List.addView(btnParStrForseMode_Floc);
        LL_DozBoxSetting_List.addView(btnParStrForseMode_Alg);
        LL_DozBoxSetting_List.addView(btnParStrForseMode_FiltPump);
        LL_DozBoxSetting_List.addView(btnParStrForseMode_Heater);
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Each row's bounds come from the size of the label table it shows: pH's own table, and
        // the shared table for the rest.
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
        GlobalParam.param[84].SetValMin(0);
        GlobalParam.param[84].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[87].SetValMin(0);
        GlobalParam.param[87].SetValMax(GlobalParam.ForseMode.length);

        // Registered through BtnParamString's static init rather than per row, so this one
        // callback handles all seven ids.
        BtnParamString.BtnParamStringCBInit( new BtnParamStringCallback());

        GlobalParam.SetParamStateAllRCV(); // признаем что все параметры еще ожидают придемтвующего ответа от сервера

        // The first draw happens before any reply arrives, using whatever states and values
        // GlobalParam holds at this point.
        RefreshStateParam();

        // Кнопка Назад ======================================================================
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // Unbinds first, which also closes the BLE link, then opens ActivityDozBoxService. Leaving
        // the screen brings onStop, which finishes this activity. Any exception is swallowed.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent;
                    intent = new Intent(ActivityDozBoxForseMode.this, ActivityDozBoxService.class);
                    startActivity(intent);
                } catch (Exception ex) {

                }
            }
        });
    } // oncreate ===========================================================================

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent;
            intent = new Intent(ActivityDozBoxForseMode.this, ActivityDozBoxService.class);
            startActivity(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * Maps the service's connection state to the status icon. State 0 sets the animated drawable
     * and starts it, 1 and 2 set static images, and any other value leaves the icon unchanged.
     * Synchronized on the activity instance.
     */
    private synchronized void IconConnectStateDisp(int state) {
        final ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);

        if (state == 0){ // не подключен - то крутим анимацию
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);

            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();

            mAnimation.start();
        }else if (state == 1){ // Состояние соединения
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if (state == 2){ // подключено
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }

    /**
     * Draws the pH row from param 79. State 2 shows the label at the received index, or --- when
     * the index falls outside ForseMode_pH. State 1 hides the text and spins anim on the wait
     * icon. Any other state shows --- with the spinner stopped. Example: with a three-entry table,
     * value 2 shows the third label and value 3 shows ---.
     */
    private void ForseMode_pH_disp(Animation anim) {
        if (GlobalParam.param[79].GetState() == 2) {
            if (GlobalParam.param[79].GetVal() >= 0 && GlobalParam.param[79].GetVal() < GlobalParam.ForseMode_pH.length) {
                btnParStrForseMode_pH.getTVParamVal().setText(GlobalParam.ForseMode_pH[GlobalParam.param[79].GetVal()]);
            } else {
                btnParStrForseMode_pH.getTVParamVal().setText("---");
            }
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            // Stops the INFINITE animation that an earlier state 1 may have started on this icon.
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[79].GetState() == 1) {
            // The repeat count is set on the shared anim, so it applies to every row spinning with
            // it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // ==0
            btnParStrForseMode_pH.getTVParamVal().setText("---");
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as ForseMode_pH_disp, for param 80 with the shared ForseMode table.
     */
    private void ForseMode_Cl_disp(Animation anim) {
        if (GlobalParam.param[80].GetState() == 2) {
            if (GlobalParam.param[80].GetVal() >= 0 && GlobalParam.param[80].GetVal() < GlobalParam.ForseMode.length) {
                btnParStrForseMode_Cl.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[80].GetVal()]);
            } else {
                btnParStrForseMode_Cl.getTVParamVal().setText("---");
            }
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[80].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // ==0
            btnParStrForseMode_Cl.getTVParamVal().setText("---");
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing, for param 81 with ForseMode.
     */
    private void ForseMode_o2_disp(Animation anim) {
        if (GlobalParam.param[81].GetState() == 2) {
            if (GlobalParam.param[81].GetVal() >= 0 && GlobalParam.param[81].GetVal() < GlobalParam.ForseMode.length) {
                btnParStrForseMode_o2.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[81].GetVal()]);
            } else {
                btnParStrForseMode_o2.getTVParamVal().setText("---");
            }
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[81].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // ==0
            btnParStrForseMode_o2.getTVParamVal().setText("---");
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing, for param 82 with ForseMode.
     */
    private void ForseMode_Floc_disp(Animation anim) {
        if (GlobalParam.param[82].GetState() == 2) {
            if (GlobalParam.param[82].GetVal() >= 0 && GlobalParam.param[82].GetVal() < GlobalParam.ForseMode.length) {
                btnParStrForseMode_Floc.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[82].GetVal()]);
            } else {
                btnParStrForseMode_Floc.getTVParamVal().setText("---");
            }
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[82].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // ==0
            btnParStrForseMode_Floc.getTVParamVal().setText("---");
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing, for param 83 with ForseMode.
     */
    private void ForseMode_Alg_disp(Animation anim) {
        if (GlobalParam.param[83].GetState() == 2) {
            if (GlobalParam.param[83].GetVal() >= 0 && GlobalParam.param[83].GetVal() < GlobalParam.ForseMode.length) {
                btnParStrForseMode_Alg.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[83].GetVal()]);
            } else {
                btnParStrForseMode_Alg.getTVParamVal().setText("---");
            }
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[83].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // ==0
            btnParStrForseMode_Alg.getTVParamVal().setText("---");
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing, for param 84 with ForseMode.
     */
    private void ForseMode_FiltPump_disp(Animation anim) {
        if (GlobalParam.param[84].GetState() == 2) {
            if (GlobalParam.param[84].GetVal() >= 0 && GlobalParam.param[84].GetVal() < GlobalParam.ForseMode.length) {
                btnParStrForseMode_FiltPump.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[84].GetVal()]);
            } else {
                btnParStrForseMode_FiltPump.getTVParamVal().setText("---");
            }
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[84].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // ==0
            btnParStrForseMode_FiltPump.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing, for param 87 with ForseMode. Slots 85 and 86 are not shown on this
     * screen.
     */
    private void ForseMode_Heater_disp(Animation anim) {
        if (GlobalParam.param[87].GetState() == 2) {
            if (GlobalParam.param[87].GetVal() >= 0 && GlobalParam.param[87].GetVal() < GlobalParam.ForseMode.length) {
                btnParStrForseMode_Heater.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[87].GetVal()]);
            } else {
                btnParStrForseMode_Heater.getTVParamVal().setText("---");
            }
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[87].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Heater.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // ==0
            btnParStrForseMode_Heater.getTVParamVal().setText("---");
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both rotate animations on every call, then redraws all seven rows, passing them one
     * shared anim instance.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        ForseMode_pH_disp(anim);
        ForseMode_Cl_disp(anim);
        ForseMode_o2_disp(anim);
        ForseMode_Floc_disp(anim);
        ForseMode_Alg_disp(anim);
        ForseMode_FiltPump_disp(anim);
        ForseMode_Heater_disp(anim);
    }

    /**
     * Builds a 12-byte write frame and queues it only when the service exists and reports
     * STATE_CONNECTED. Layout: the current device code, two zero bytes, the first five bytes of
     * ble_password, then the address and the value, each as big-endian 16 bits, so only the low 16
     * bits of either are sent. Example: addr 3360 (0x0D20) with value 2 ends the frame with 0x0D
     * 0x20 0x00 0x02.
     */
    private void SendReqSaveParam(int addr_elem, int value){

        // getBytes uses the platform default charset. The password must encode to at least five
        // bytes, or the indexing below throws ArrayIndexOutOfBoundsException.
        byte[] passwordBytes = GlobalParam.ble_password.getBytes();
        byte passwordByte0 = passwordBytes[0];
        byte passwordByte1 = passwordBytes[1];
        byte passwordByte2 = passwordBytes[2];
        byte passwordByte3 = passwordBytes[3];
        byte passwordByte4 = passwordBytes[4];

        // Посылка значения =========================================================================
        byte[] byteToSend = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0, 0,
                passwordByte0, passwordByte1, passwordByte2, passwordByte3,
                passwordByte4,
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){ // если подключено, то пошлем
                // The other numeric arguments go to the service queue as they are, together with
                // the write-wait length from GlobalParam and the write queue type.
                mBluetoothLeService.ResendsetDataToQueue(byteToSend, byteToSend.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists. ParsingAnswerServer then skips its state refresh
            // for one reply, so the touched row keeps its spinner through that reply.
            mBluetoothLeService.setFlDelayRefreshStatus(true);

        }

    }

    private void SetDispParam()
    {

    }


    /**
     * Called every 100 ms on the UI thread. It only ever shows the list and never hides it again.
     */
    void TimerTick(){

        if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected())){
            // Подключение реализовано в onResume
            LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles each reply that the service passes to cb_SendToParse. Replies shorter than
     * LEN_WAIT_READ are dropped. Otherwise bytes 10, 9 and 8 are shown joined by colons in the
     * time field, and bytes 22 to 28 become the values of params 79 to 84 and 87, in row order.
     * States are then set to received and all rows redrawn. If a write armed the delay flag, the
     * flag is cleared instead and only this redraw is skipped; the new values are still stored.
     */
    private void ParsingAnswerServer(byte []rx_mess)
    {

        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d",mess_len) +" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // A 28-byte reply returns here. At 29 bytes, the highest index read (28) is present.
        if (mess_len < LEN_WAIT_READ) {
            return;
        }

        byte b15 = rx_mess[15]; byte b16 = rx_mess[16];
        byte b17 = rx_mess[17]; byte b18 = rx_mess[18];
        byte b19 = rx_mess[19]; byte b20 = rx_mess[20];
        final TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // The order is 10, 9, 8, so the byte at index 10 appears first, before the first colon.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) +
                                      ":"                           +
                                      MyConvert.ConvByteToStr(rx_mess[9]) +
                                      ":"                           +
                                      MyConvert.ConvByteToStr(rx_mess[8]));

        // Byte 22 is pH (79), 23 Cl, 24 o2, 25 Floc, 26 Alg, 27 FiltPump and 28 Heater (87). Param
        // slots 85 and 86 are skipped.
        GlobalParam.param[79].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[80].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));
        GlobalParam.param[81].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));
        GlobalParam.param[82].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));
        GlobalParam.param[83].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        GlobalParam.param[84].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[27]));
        GlobalParam.param[87].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[28]));

        // A pending write makes this reply skip the state change once, and the following reply
        // refreshes normally.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Runs on the Timer's background thread, so it only posts an empty message and leaves the UI
     * work to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {

            handler_tim.sendEmptyMessage(0);

        }
    }

    // 1. Объявляем интерфейс BLE
    private BluetoothLeService mBluetoothLeService;

    // 2.-- выставляем имя mDeviceAddress ,  это мы делаем в onCreate
    private String mDeviceAddress ;
    /**
     * Display name from ActivityMainWin.GetDeviceMyName, shown in the header next to the address.
     */
    private String mDeviceName ;

    // 3. Реализуем callback для Service - переопределяем - все данные от сервиса приходят сюда
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Each reply from the service is parsed and drawn through ParsingAnswerServer.
        public void cb_SendToParse(byte[] data){ ParsingAnswerServer(data);}

        // End requested by the service: unbind, which closes BLE, then close this screen.
        public void cb_Finish(){
            doUnbindService();
            finish();
        }

        public void cb_IconState(int state){ // состояние соединения
            // 0 - Не соединено -- выводить модель анимации
            // 1 - Состояние соединения
            // 2 - подключено
            IconConnectStateDisp(state);
        }

        // Set true here and cleared again in onPause.
        public void cb_IsConn(){
            fl_is_connected = true;
        }

    };

    // 4. Код запуска и останова сервиса (так же как и BLUETOOTH)
    boolean mIsBound         = true; // Признак присоединения к BL - serv
    /**
     * Set once the service connects and cleared on pause or disconnect. onResume binds only while
     * it is false.
     */
    boolean mIsBounding      = false; // Признак ПРОЦЕССА присоединения к блютузу

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds again after each pause, because onPause clears mIsBounding. The service reference
        // only arrives later, in onServiceConnected.
        if (!mIsBounding) doBindService();

        if (mBluetoothLeService != null){

            // Reached only when the service was already connected from an earlier resume. On the
            // first resume the field is still null.
            mBluetoothLeService.ResendResume();
        }

    }// onResume ==================================================================

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here forces the next onResume to bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }

    }

    // Останавливает таймеры всех кнопок параметров
    private void btnFinish(){

        // Each row runs its own timer, which must be stopped along with the screen timer.
        btnParStrForseMode_pH.TimerCancel();
        btnParStrForseMode_Cl.TimerCancel();
        btnParStrForseMode_o2.TimerCancel();
        btnParStrForseMode_Floc.TimerCancel();
        btnParStrForseMode_Alg.TimerCancel();
        btnParStrForseMode_FiltPump.TimerCancel();
        btnParStrForseMode_Heater.TimerCancel();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the 100 ms timer and every row timer, then finishes, so this screen never
        // resumes from the background. onDestroy then unbinds.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Does nothing if the back button or cb_Finish has already unbound, because of the
        // mIsBound check.
        doUnbindService();

    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, so the service object is used directly. The
            // callback is registered before OpenBLE, so replies from then on reach
            // ParsingAnswerServer.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            // При несоединении к устройству по BLе не можем дальше продолжить
            if (mBluetoothLeService != null) {

                mBluetoothLeService.OpenBLE();

            }

            // Marks binding as complete, so onResume does not bind again until onPause clears the
            // flag.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nulling the reference makes SendReqSaveParam, TimerTick and onResume skip the
            // service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed. The connection result arrives later
        // through mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // Closes the BLE link before releasing the binding, while the service reference is
                // still available.
                mBluetoothLeService.CloseBLE();
            }

            // Clearing mIsBound afterwards keeps a later call from unbinding twice, which Android
            // rejects with IllegalArgumentException.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

    }

}
