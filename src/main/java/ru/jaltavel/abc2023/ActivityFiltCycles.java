/*
 * Shows and edits the four start/stop filtering cycle times for one day of the week on a BLE
 * device, using eight rows tied to GlobalParam.param entries 202 to 209. onCreate sets the shared
 * read length, write length and characteristic, builds the rows with a 0 to 1440 range, and keeps
 * the list hidden until a 100 ms timer sees the bound BluetoothLeService report a connection.
 * onResume binds the service, and onServiceConnected registers cbBLEServ and opens BLE, so
 * incoming messages reach ParsingAnswerServer, which copies the selected day's 16-byte block into
 * the params and redraws the rows. Editing a row goes through BtnParamStringCallback.callingBack,
 * which queues a 12-byte write, marks that param as waiting and sets the service's delay-refresh
 * flag, so the next parsed message does not overwrite the waiting display.
 * GlobalParam.filt_cycle_day_of_week chooses both the block that is read and the addresses that
 * are written.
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

public class ActivityFiltCycles extends AppCompatActivity {

    /**
     * Tag for every Log.v call in this activity.
     */
    public final String TAG = "ActivityFiltCycles";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before the
     * first bind completes; most callers check for null before using it.
     */
    private BluetoothLeService mBluetoothLeService;

    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Name of the screen this one was opened from, taken from the "lastActivity" extra; back
     * navigation uses it to pick the screen to start. If the extra is missing, equalsIgnoreCase is
     * called on null, the exception is swallowed by the empty catch, and no screen is started.
     */
    private String mLastAct;

    private boolean flDelayRefreshStatus;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private TextView mTextView;
    private BtnParamString btnParStrFiltStart1;
    private BtnParamString btnParStrFiltStop1;
    private BtnParamString btnParStrFiltStart2;
    private BtnParamString btnParStrFiltStop2;
    private BtnParamString btnParStrFiltStart3;
    private BtnParamString btnParStrFiltStop3;
    private BtnParamString btnParStrFiltStart4;
    private BtnParamString btnParStrFiltStop4;

    /**
     * Sizes each CycleDurDay array to the four start/stop pairs that one day holds.
     */
    private int CYCLES_OF_DAY = 4;
    private CycleDurDay[] filt_cycles_day = new CycleDurDay[7];

    /**
     * Created only in onCreate and cancelled in onStop; a cancelled Timer cannot be scheduled
     * again, and onStop finishes the activity anyway.
     */
    private Timer timer;
    /**
     * Hidden in onCreate and made visible by TimerTick once the service reports a connection;
     * nothing in this class hides it again.
     */
    private LinearLayout LL_DozBoxSetting_List;
    /**
     * Timer tasks run on the Timer's own thread, so each tick posts here and TimerTick runs on the
     * thread that created the handler, the main thread in onCreate, where views may be touched.
     */
    private Handler handler_tim;

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR; with day index 6 the last byte
     * ParsingAnswerServer reads is 6 * 16 + 27 + 15 = 138, the last index of a 139-byte message.
     */
    private static final int LEN_WAIT_READ = 139;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes with each queued
     * write.
     */
    private static final int LEN_WAIT_WRITE = 1;

    // ===================================================================
    AnimationDrawable mAnimation;

    /**
     * Rotation shared by every row's wait icon; RefreshStateParam replaces it with a freshly
     * loaded instance on each call.
     */
    Animation anim;
    Animation anim_small;

    /**
     * Set by cb_IsConn and cleared in onPause; TimerTick asks the service directly instead of
     * reading this flag.
     */
    private boolean fl_is_connected = false;

    /**
     * Callbacks the service calls after onServiceConnected registers them: incoming data goes to
     * the parser, a finish request unbinds and closes the screen, and icon states go to
     * IconConnectStateDisp.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinds before finishing, so the service is told to close BLE while this activity is
            // still bound.
            doUnbindService();
            ActivityFiltCycles.this.finish();
        }

        @Override
        public void cb_IconState(int IconState) {
            IconConnectStateDisp(IconState);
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

        Intent intent = getIntent();
        mLastAct = intent.getStringExtra("lastActivity");

        // These shared globals are set here, before onResume binds the service, so they hold this
        // screen's read length, write length and characteristic before any exchange starts.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES;

        // Every message, whatever its content, triggers one TimerTick.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first tick runs at once, and each following tick runs 100 ms after the previous one.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Sets up UI references.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName =
            ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        // Stores the selected device's address in a shared global alongside the one displayed
        // below.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool =
            findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool =
            findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        //================================================================================================
        this.btnParStrFiltStart1 =
            new BtnParamString(this, 202, "СТАРТ Ц1:", 17);
        // Ids 202 to 209 alternate start and stop for cycles 1 to 4; the same ids index
        // GlobalParam.param and are matched in BtnParamStringCallback.callingBack.
        this.btnParStrFiltStop1 =
            new BtnParamString(this, 203, "СТОП Ц1:", 17);
        this.btnParStrFiltStart2 =
            new BtnParamString(this, 204, "СТАРТ Ц2:", 17);
        this.btnParStrFiltStop2 =
            new BtnParamString(this, 205, "СТОП Ц2:", 17);
        this.btnParStrFiltStart3 =
            new BtnParamString(this, 206, "СТАРТ Ц3:", 17);
        this.btnParStrFiltStop3 =
            new BtnParamString(this, 207, "СТОП Ц3:", 17);
        this.btnParStrFiltStart4 =
            new BtnParamString(this, 208, "СТАРТ Ц4:", 17);
        this.btnParStrFiltStop4 =
            new BtnParamString(this, 209, "СТОП Ц4:", 17);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxSetting_List.addView(btnParStrFiltStart1);
        LL_DozBoxSetting_List.addView(btnParStrFiltStop1);
        LL_DozBoxSetting_List.addView(btnParStrFiltStart2);
        LL_DozBoxSetting_List.addView(btnParStrFiltStop2);
        LL_DozBoxSetting_List.addView(btnParStrFiltStart3);
        LL_DozBoxSetting_List.addView(btnParStrFiltStop3);
        LL_DozBoxSetting_List.addView(btnParStrFiltStart4);
        LL_DozBoxSetting_List.addView(btnParStrFiltStop4);

        // Rows stay hidden until TimerTick sees a live connection, so nothing can be edited before
        // a write could be queued.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Every cycle bound is limited to 0 through 24 * 60 = 1440, the number of minutes in a
        // day.
        GlobalParam.param[202].SetValMin(0);
        GlobalParam.param[202].SetValMax(24 * 60);
        GlobalParam.param[203].SetValMin(0);
        GlobalParam.param[203].SetValMax(24 * 60);
        GlobalParam.param[204].SetValMin(0);
        GlobalParam.param[204].SetValMax(24 * 60);
        GlobalParam.param[205].SetValMin(0);
        GlobalParam.param[205].SetValMax(24 * 60);
        GlobalParam.param[206].SetValMin(0);
        GlobalParam.param[206].SetValMax(24 * 60);
        GlobalParam.param[207].SetValMin(0);
        GlobalParam.param[207].SetValMax(24 * 60);
        GlobalParam.param[208].SetValMin(0);
        GlobalParam.param[208].SetValMax(24 * 60);
        GlobalParam.param[209].SetValMin(0);
        GlobalParam.param[209].SetValMax(24 * 60);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a static method rather than on each row, so one
        // handler serves all eight rows and tells them apart by id.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Sets every param's state before any data arrives and draws the rows from it, so they
        // start in a defined display state.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Кнопка возврата
        ImageButton IB_DozBoxSetting_Back =
            findViewById(R.id.IB_DozBoxSetting_Back);

        // Unbinds first and then starts the screen named by mLastAct; any other name falls back to
        // ActivitySPBLFiltering, the same choice onBackPressed makes.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent;
                try {
                    doUnbindService();

                    if (mLastAct.equalsIgnoreCase("ActivitySPBLFiltering")) {
                        intent = new Intent(ActivityFiltCycles.this,
                            ActivitySPBLFiltering.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityFiltCyclesDaysWeek")) {
                        intent = new Intent(ActivityFiltCycles.this,
                            ActivityFiltCyclesDaysWeek.class);
                    } else {
                        intent = new Intent(ActivityFiltCycles.this, ActivitySPBLFiltering.class);
                    }

                    ActivityFiltCycles.this.startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * super is not called, so the system back action does not finish this activity here; the
     * previous screen is started instead and onStop then finishes this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        try {
            doUnbindService();

            if (mLastAct.equalsIgnoreCase("ActivitySPBLFiltering")) {
                intent = new Intent(ActivityFiltCycles.this,
                    ActivitySPBLFiltering.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityFiltCyclesDaysWeek")) {
                intent = new Intent(ActivityFiltCycles.this,
                    ActivityFiltCyclesDaysWeek.class);
            } else {
                intent = new Intent(ActivityFiltCycles.this, ActivitySPBLFiltering.class);
            }

            ActivityFiltCycles.this.startActivity(intent);
        } catch (Exception e) {

        }
    }


    //=========================================================================
    // Отобразить иконку состояния подключения
    //=========================================================================
    private synchronized void IconConnectStateDisp(int typeState) {
        // State 0 starts the animated connect drawable, 1 shows connecting and 2 shows connected;
        // any other value leaves the icon unchanged. The method is synchronized on the activity.
        ImageView IV_DozBoxSetting_StateConnect =
            findViewById(R.id.IV_DozBoxSetting_StateConnect);

        if (typeState == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (typeState == 1) {
            // try to connect
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (typeState == 2) {
            // connected
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws the cycle 1 start row from param 202: state 2 shows the value text, state 1 hides the
     * text and spins the wait icon, and any other state shows "--.--" with the icon hidden and its
     * animation cleared.
     */
    private void FiltStart1_disp(Animation anim) {

        if (GlobalParam.param[202].GetState() == 2) {
            btnParStrFiltStart1.getTVParamVal()
                .setText(GlobalParam.param[202].GetValStr());
            btnParStrFiltStart1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStart1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStart1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[202].GetState() == 1) {
            // Sets infinite repeat on the Animation object shared by all rows, so the icon keeps
            // spinning until a later redraw clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltStart1.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltStart1.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltStart1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltStart1.getTVParamVal().setText("--.--");
            btnParStrFiltStart1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStart1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStart1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as FiltStart1_disp, for param 203 and the cycle 1 stop row.
     */
    private void FiltStop1_disp(Animation anim) {

        if (GlobalParam.param[203].GetState() == 2) {
            btnParStrFiltStop1.getTVParamVal()
                .setText(GlobalParam.param[203].GetValStr());
            btnParStrFiltStop1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStop1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStop1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[203].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltStop1.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltStop1.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltStop1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltStop1.getTVParamVal().setText("--.--");
            btnParStrFiltStop1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStop1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStop1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param 204 and the cycle 2 start row.
     */
    private void FiltStart2_disp(Animation anim) {

        if (GlobalParam.param[204].GetState() == 2) {
            btnParStrFiltStart2.getTVParamVal()
                .setText(GlobalParam.param[204].GetValStr());
            btnParStrFiltStart2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStart2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStart2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[204].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltStart2.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltStart2.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltStart2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltStart2.getTVParamVal().setText("--.--");
            btnParStrFiltStart2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStart2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStart2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param 205 and the cycle 2 stop row.
     */
    private void FiltStop2_disp(Animation anim) {

        if (GlobalParam.param[205].GetState() == 2) {
            btnParStrFiltStop2.getTVParamVal()
                .setText(GlobalParam.param[205].GetValStr());
            btnParStrFiltStop2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStop2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStop2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[205].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltStop2.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltStop2.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltStop2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltStop2.getTVParamVal().setText("--.--");
            btnParStrFiltStop2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStop2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStop2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param 206 and the cycle 3 start row.
     */
    private void FiltStart3_disp(Animation anim) {

        if (GlobalParam.param[206].GetState() == 2) {
            btnParStrFiltStart3.getTVParamVal()
                .setText(GlobalParam.param[206].GetValStr());
            btnParStrFiltStart3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStart3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStart3.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[206].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltStart3.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltStart3.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltStart3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltStart3.getTVParamVal().setText("--.--");
            btnParStrFiltStart3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStart3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStart3.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param 207 and the cycle 3 stop row.
     */
    private void FiltStop3_disp(Animation anim) {

        if (GlobalParam.param[207].GetState() == 2) {
            btnParStrFiltStop3.getTVParamVal()
                .setText(GlobalParam.param[207].GetValStr());
            btnParStrFiltStop3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStop3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStop3.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[207].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltStop3.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltStop3.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltStop3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltStop3.getTVParamVal().setText("--.--");
            btnParStrFiltStop3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStop3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStop3.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param 208 and the cycle 4 start row.
     */
    private void FiltStart4_disp(Animation anim) {

        if (GlobalParam.param[208].GetState() == 2) {
            btnParStrFiltStart4.getTVParamVal()
                .setText(GlobalParam.param[208].GetValStr());
            btnParStrFiltStart4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStart4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStart4.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[208].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltStart4.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltStart4.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltStart4.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltStart4.getTVParamVal().setText("--.--");
            btnParStrFiltStart4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStart4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStart4.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param 209 and the cycle 4 stop row.
     */
    private void FiltStop4_disp(Animation anim) {

        if (GlobalParam.param[209].GetState() == 2) {
            btnParStrFiltStop4.getTVParamVal()
                .setText(GlobalParam.param[209].GetValStr());
            btnParStrFiltStop4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStop4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStop4.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[209].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltStop4.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltStop4.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltStop4.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltStop4.getTVParamVal().setText("--.--");
            btnParStrFiltStop4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltStop4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltStop4.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads the rotation on each call and redraws all eight rows from their current param
     * states, so a change to a single state is shown by redrawing everything.
     */
    private void RefreshStateParam() {

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        FiltStart1_disp(anim);
        FiltStop1_disp(anim);

        FiltStart2_disp(anim);
        FiltStop2_disp(anim);

        FiltStart3_disp(anim);
        FiltStop3_disp(anim);

        FiltStart4_disp(anim);
        FiltStop4_disp(anim);
    }

    /**
     * Builds a 12-byte write frame: byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to
     * 7 are the first five password bytes, then the address and the value, each as a big-endian
     * 16-bit number. For example, day 2 with id 205 gives address 2 * 8 + 7000 + 3 = 7019 =
     * 0x1B6B, so bytes 8 and 9 are 0x1B and 0x6B, and a value of 750 gives bytes 0x02 and 0xEE.
     * Values above 65535 keep only their low 16 bits, and a password shorter than five bytes makes
     * the copy throw.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] tx_buf = new byte[12];
        byte[] passBuf = GlobalParam.ble_password.getBytes();

        tx_buf[0] = GlobalParam.BLE_CODE_DEV_CURR;
        tx_buf[1] = 0;
        tx_buf[2] = 0;

        tx_buf[3] = passBuf[0];
        tx_buf[4] = passBuf[1];
        tx_buf[5] = passBuf[2];
        tx_buf[6] = passBuf[3];
        tx_buf[7] = passBuf[4];

        tx_buf[8] = (byte) ((addr_elem >> 8) & 0xFF);
        tx_buf[9] = (byte) (addr_elem & 0xFF);
        tx_buf[10] = (byte) ((value >> 8) & 0xFF);
        tx_buf[11] = (byte) (value & 0xFF);

        if (mBluetoothLeService != null) {
            // The frame is queued only while the profile state is connected; otherwise nothing is
            // sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(tx_buf,
                    tx_buf.length,
                    5,
                    20,
                    5,
                    GlobalParam.LEN_WAIT_WRITE_CURR,
                    MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // The flag is set even when nothing was queued, so the next parsed message skips the
            // redraw and only clears the flag.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Only ever shows the list. The check repeats every 100 ms, and once the list is visible it is
     * simply set visible again.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //=============================================================================
    // Функция: ParsingAnswerServer
    //
    // Назначение: Парсинг сообщения с сервера.
    //=============================================================================
    private void ParsingAnswerServer(byte[] rx_mess) {

        int len = rx_mess.length;

        // Bytes 135 and 136 are combined into a length that is only logged.
        int mess_len =
            MyConvert.ConvByteToInt(rx_mess[135], rx_mess[136]);

        Log.v(TAG,
            String.format("mess_len = %d", mess_len) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        int dt_tm_0 = rx_mess[15];
        int dt_tm_1 = rx_mess[16];
        int dt_tm_2 = rx_mess[17];
        int dt_tm_3 = rx_mess[18];
        int dt_tm_4 = rx_mess[19];
        int dt_tm_5 = rx_mess[20];
        int dt_tm_sec = rx_mess[21];
        int dt_tm_min = rx_mess[22];
        int dt_tm_hour = rx_mess[23];
        int dt_tm_day_of_week = rx_mess[24];

        TextView TV_DozBoxSetting_Time =
            findViewById(R.id.TV_DozBoxSetting_Time);
        // Shows bytes 10, 9 and 8 of the message, joined with colons in that order.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) +
            ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":"
            + MyConvert.ConvByteToStr(rx_mess[8]));

        //================= ЗАПОЛНЯЕМ ПЕРЕМЕННЫЕ ==========================================

        // 16 байт на день: 4 пары старт/стоп по 2 байта
        int sh = GlobalParam.filt_cycle_day_of_week * 16 + 27;

        // With sh = day * 16 + 27, day 3 gives sh = 75, so param 202 comes from bytes 75 and 76
        // and param 209 from bytes 89 and 90; the eight values read here line up with the eight
        // write addresses day * 8 + 7000 + 0 through 7 used in callingBack.
        GlobalParam.param[202].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + 0], rx_mess[sh + 1]));
        GlobalParam.param[203].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + 2], rx_mess[sh + 3]));
        GlobalParam.param[204].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + 4], rx_mess[sh + 5]));
        GlobalParam.param[205].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + 6], rx_mess[sh + 7]));
        GlobalParam.param[206].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + 8], rx_mess[sh + 9]));
        GlobalParam.param[207].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + 10], rx_mess[sh + 11]));
        GlobalParam.param[208].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + 12], rx_mess[sh + 13]));
        GlobalParam.param[209].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + 14], rx_mess[sh + 15]));

        //=============================================================================
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            // Without a pending write, every state is set through SetParamStateAllYes and all rows
            // are redrawn. Right after a write, this one message only clears the flag, so the
            // edited row keeps its wait icon until the following message.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Cancels each row's own timer; onStop calls it before finishing.
     */
    private void btnFinish() {
        btnParStrFiltStart1.TimerCancel();
        btnParStrFiltStop1.TimerCancel();

        btnParStrFiltStart2.TimerCancel();
        btnParStrFiltStop2.TimerCancel();

        btnParStrFiltStart3.TimerCancel();
        btnParStrFiltStop3.TimerCancel();

        btnParStrFiltStart4.TimerCancel();
        btnParStrFiltStop4.TimerCancel();
    }

    //=============================================================================
    // Функция: onResume
    //
    // Назначение: Функция вызывается при возобновлении работы.
    //=============================================================================
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,
            "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding becomes true only in onServiceConnected and is reset in onPause, so each
        // resume after a pause binds again.
        if(mIsBounding == false) doBindService();
        // Lets the service restart its resend queue when a service is already attached.
        if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }

    //=============================================================================
    // Функция: onPause
    //
    // Назначение: Функция вызывается при переходе активити в фоновый режим.
    //=============================================================================
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG,
            "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Both flags are cleared so the next onResume binds again.
        fl_is_connected = false;
        mIsBounding = false;
        // Lets the service pause its resend queue while the screen is in the background.
        if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 100 ms ticks and the row timers, then finishes, so a stopped instance is never
        // resumed.
        timer.cancel();
        btnFinish();
        Log.v(TAG,
            "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so an earlier unbind from back navigation or cb_Finish
        // is not repeated here.
        doUnbindService();
    }

    //=============================================================================
    // Функция: doBindService
    //
    // Назначение: Запускает сервис bindService.
    //=============================================================================
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; mServiceConnection receives
        // the binder once it is ready.
        bindService(new Intent(ActivityFiltCycles.this,
                BluetoothLeService.class),
            mServiceConnection,
            Context.BIND_AUTO_CREATE);

        mIsBound = true;
        Log.v(TAG,
            "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    ///////////////////////////////////////////////////////
    boolean mIsBound = true;  // Variable to store the current binding state
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume reads it to
     * decide whether to bind.
     */
    boolean mIsBounding = false;
    //=============================================================================
    // Функция: doUnbindService
    //
    // Назначение: Завершает работу сервиса bindService.
    //
    // Аргументы: Нет.
    //
    // Возврат: Нет.
    //=============================================================================
    void doUnbindService() {

        // mIsBound is cleared after the first unbind, so later calls from onDestroy or other paths
        // do nothing.
        if (mIsBound == true) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                // BLE is closed through the service before unbinding, while the service reference
                // is still usable.
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG,
                "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //=============================================================================
    //! Функция: ServiceConnection - переопределение класса ServiceConnection
    //
    //! Назначение: Получает сервис BLE при подключении и открывает соединение.
    //=============================================================================
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast to the service's LocalBinder to get the service object, then the
            // callbacks are registered before BLE is opened, so the first incoming data already
            // reaches this activity.
            mBluetoothLeService =
                ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so the null checks elsewhere skip service calls until a new
            // bind connects.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Runs on the Timer's thread and only posts an empty message, leaving all view work to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    //=============================================================================
    //! Класс BtnParamStringCallback - переопределение полей класса InterfaceBtnParamString
    //=============================================================================
    public class BtnParamStringCallback
        implements BtnParamString.InterfaceBtnParamString {

        /**
         * Each id from 202 to 209 maps to slot index 0 to 7 and is written to address day * 8 +
         * 7000 + slot; for example, day 0 with id 202 writes to 7000, and day 6 with id 209 writes
         * to 6 * 8 + 7000 + 7 = 7055. The param is then marked state 1 so its row shows the wait
         * icon until a later message refreshes it. Ids outside 202 to 209 are ignored.
         */
        @Override
        public void callingBack(int id, int val) {
            if (id == 202) {
                SendReqSaveParam(GlobalParam.filt_cycle_day_of_week * 8 + 7000 + 0,
                    val);

                GlobalParam.param[202].SetState(1);
                RefreshStateParam();

                FiltStart1_disp(anim);

            } else if (id == 203) {
                SendReqSaveParam(GlobalParam.filt_cycle_day_of_week * 8 + 7000 + 1,
                    val);

                GlobalParam.param[203].SetState(1);
                RefreshStateParam();

                FiltStop1_disp(anim);

            } else if (id == 204) {
                SendReqSaveParam(GlobalParam.filt_cycle_day_of_week * 8 + 7000 + 2,
                    val);

                GlobalParam.param[204].SetState(1);
                RefreshStateParam();

                FiltStart2_disp(anim);

            } else if (id == 205) {
                SendReqSaveParam(GlobalParam.filt_cycle_day_of_week * 8 + 7000 + 3,
                    val);

                GlobalParam.param[205].SetState(1);
                RefreshStateParam();

                FiltStop2_disp(anim);

            } else if (id == 206) {
                SendReqSaveParam(GlobalParam.filt_cycle_day_of_week * 8 + 7000 + 4,
                    val);

                GlobalParam.param[206].SetState(1);
                RefreshStateParam();

                FiltStart3_disp(anim);

            } else if (id == 207) {
                SendReqSaveParam(GlobalParam.filt_cycle_day_of_week * 8 + 7000 + 5,
                    val);

                GlobalParam.param[207].SetState(1);
                RefreshStateParam();

                FiltStop3_disp(anim);

            } else if (id == 208) {
                SendReqSaveParam(GlobalParam.filt_cycle_day_of_week * 8 + 7000 + 6,
                    val);

                GlobalParam.param[208].SetState(1);
                RefreshStateParam();

                FiltStart4_disp(anim);

            } else if (id == 209) {
                SendReqSaveParam(GlobalParam.filt_cycle_day_of_week * 8 + 7000 + 7,
                    val);

                GlobalParam.param[209].SetState(1);
                RefreshStateParam();

                FiltStop4_disp(anim);

            }
        }

        /**
         * Commands, byte strings and goto requests from the rows are not acted on by this screen.
         */
        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackString(int id, byte[] str) {

        }

        @Override
        public void callingBackGoto(int id) {

        }
    }

    /**
     * Holds CYCLES_OF_DAY, that is four, CycleDur entries for one day; the array slots start as
     * null until filled.
     */
    private class CycleDurDay {
        CycleDur[] dur = new CycleDur[CYCLES_OF_DAY];
    }

    /**
     * One cycle as a pair of start and stop values.
     */
    private class CycleDur {
        int start;
        int stop;
    }
}
