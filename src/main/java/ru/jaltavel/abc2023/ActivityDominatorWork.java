/*
 * Shows a pool controller's live readings, setpoints and alarms received over Bluetooth LE, and
 * lets the user change the temperature, pH, Cl and Rx setpoints and the pool load. A bound
 * BluetoothLeService hands each received frame through cbBLEServ to ParsingAnswerServer. That
 * method stores the decoded values in the shared GlobalParam.param array, sets which rows and
 * alarms are visible, and then calls RefreshStateParam to redraw every value from that array. Each
 * edit dialog sends a 12-byte write request through SendReqSaveParam and puts the edited entry
 * into the waiting state; the flag this sets in the service makes the next frame skip the redraw.
 * A 100 ms timer shows the temperature and load rows once the service reports a connection, and
 * onStop cancels the timer and finishes the activity.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps no parameter values of its own: every value and state lives in GlobalParam.param, indexed
 * as the parse comments label them, with 0 and 1 for water temperature and its setpoint, 2 and 3
 * for the Cl reading and setpoint, 6 and 7 for Rx, 8 and 9 for pH, 4, 5, 10 and 11 for the online
 * Cl and pH figures, 18 to 20 for O2, Floc and Alg, and 21 for the pool load.
 */
public class ActivityDominatorWork extends AppCompatActivity {
    public final String TAG = "ActivityDominatorWork";

    /**
     * Created in onCreate on the main thread, so its messages run there even though the timer
     * thread posts them; this lets TimerTick touch views without switching threads.
     */
    private Handler handler_tim;
    /**
     * Runs UpdateTimeTask every 100 ms on its own thread. onStop cancels it, and a cancelled Timer
     * cannot be scheduled again, so this instance gets no more ticks after that.
     */
    private Timer timer;

    /**
     * Filled in onCreate from GlobalParam.BLE_Sel_Device; the name goes through
     * ActivityMainWin.GetDeviceMyName and appears in the header and in every edit dialog.
     */
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set true by cb_IsConn and reset to false in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Both animations are reloaded by each RefreshStateParam call; anim spins on the reading rows
     * and the pool-load row, and anim_small on the setpoint, norm and today rows.
     */
    Animation anim;
    Animation anim_small;

    /**
     * Holds the frame animation of the connection icon, started by IconConnectStateDisp when the
     * service reports state 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Added to the status layout in onCreate, refilled by StatusString.StatusStringDominator on
     * every parsed frame, and reset in onResume.
     */
    private StatusString mStatusString;

//  ********************************************************************************************************************************************************

    private int pH_sensor = 0;
    /**
     * These flags, together with pH_sensor, are 0 or 1 and are taken from bits 0, 2 and 4 of
     * error_dev_hi in each frame; a 1 replaces that reading and setpoint with the without_sensor
     * text and stops its edit dialog from opening.
     */
    private int Cl_sensor = 0;
    private int Rx_sensor = 0;

    /**
     * Possible values of frame byte 72; ParsingAnswerServer picks the visible pH, Cl, Rx and O2
     * rows by comparing against them.
     */
    private static final int DISINF_MODE_CL_RX = 0;
    private static final int DISINF_MODE_RX_CL = 1;
    private static final int DISINF_MODE_CL = 2;
    private static final int DISINF_MODE_RX = 3;
    private static final int DISINF_MODE_O2 = 4;
    private static final int DISINF_MODE_O2_CL = 5;
    /**
     * Static, so it is shared by every instance of this activity: a new instance keeps the mode
     * from the last frame any instance parsed until its own first frame replaces it.
     */
    private static int disinf_mode = DISINF_MODE_CL_RX;

    /**
     * One more than the highest index ParsingAnswerServer reads (byte 73), so a frame of 74 bytes
     * is the shortest accepted; onCreate also publishes it as GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 74;
    /**
     * Published as GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes along with each
     * write it queues.
     */
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Selected load index in the pool-load dialog: it starts from param[21], each checkbox click
     * changes it, and confirm sends it to the device.
     */
    private int check_pos;

    /**
     * While the pool-load dialog is open, holds its four checkboxes so that list index equals load
     * index; every close path except a touch outside the dialog clears it.
     */
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * Callbacks the service calls; onServiceConnected registers them before opening the BLE link.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            // Passes each frame the service delivers straight to ParsingAnswerServer, which
            // decodes it and updates the screen.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish(){
            // Unbinds first, so doUnbindService can still call CloseBLE through the service
            // reference before the activity finishes.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state){
            // Forwards the service's connection state (0, 1 or 2) to the header icon.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

//  ********************************************************************************************************************************************************

    private BluetoothLeService mBluetoothLeService;

    boolean mIsBound = true;
    boolean mIsBounding = false;

    /**
     * Links the activity to BluetoothLeService: the connect callback stores the service and starts
     * BLE, and the disconnect callback drops the reference.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the service object itself,
            // so later calls are direct method calls on it.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Callbacks are registered before OpenBLE, so any frame or state change that opening
            // causes already finds cbBLEServ in place.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Tells onResume that a binding is live, so it does not bind a second time while this
            // one holds.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service connection is lost; the null reference makes
            // SendReqSaveParam, TimerTick and onResume skip their service calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

//****************************************************************************************
//         INIT
//****************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_work);

        // These settings go into GlobalParam before onResume binds the service, so they are
        // already set when the link opens: a 74-byte read length, a 1-byte write length and the
        // work-screen characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;

        // The no-argument Handler uses the looper of the thread that creates it, here the main
        // thread, which is why TimerTick may update views.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick after a 0 ms delay, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Requires the previous screen to have set GlobalParam.BLE_Sel_Device; its address also
        // becomes GlobalParam.currDeviceAddress below.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DominatorWork_TopNamePool = findViewById(R.id.TV_DominatorWork_TopNamePool);
        TV_DominatorWork_TopNamePool.setText(mDeviceName);

        TextView TV_DominatorWork_TopAddrPool = findViewById(R.id.TV_DominatorWork_TopAddrPool);
        TV_DominatorWork_TopAddrPool.setText(mDeviceAddress);

//  *****************  статус текст  ******************
        mStatusString = new StatusString(this, 1);
        // The status view is created in code and added to this layout; each parsed frame refills
        // it.
        final LinearLayout LL_DominatorWork_Status = findViewById(R.id.LL_DominatorWork_Status);
        LL_DominatorWork_Status.addView(mStatusString);

        final ImageButton IB_DominatorWork_Edit_T = findViewById(R.id.IB_DominatorWork_Edit_T);
        final ImageButton IB_DominatorWork_Edit_pH = findViewById(R.id.IB_DominatorWork_Edit_pH);
        final ImageButton IB_DominatorWork_Edit_Cl = findViewById(R.id.IB_DominatorWork_Edit_Cl);
        final ImageButton IB_DominatorWork_Edit_Rx = findViewById(R.id.IB_DominatorWork_Edit_Rx);

        final LinearLayout LL_DominatorWork_btn_T_main = findViewById(R.id.LL_DominatorWork_btn_T_main);
        final LinearLayout LL_DominatorWork_btn_pH_main = findViewById(R.id.LL_DominatorWork_btn_pH_main);
        final LinearLayout LL_DominatorWork_btn_Cl_main = findViewById(R.id.LL_DominatorWork_btn_Cl_main);
        final LinearLayout LL_DominatorWork_btn_Rx_main = findViewById(R.id.LL_DominatorWork_btn_Rx_main);
        final LinearLayout LL_DominatorWork_btn_o2_main = findViewById(R.id.LL_DominatorWork_btn_o2_main);
        final LinearLayout LL_DominatorWork_btn_Floc_main = findViewById(R.id.LL_DominatorWork_btn_Floc_main);
        final LinearLayout LL_DominatorWork_btn_Alg_main = findViewById(R.id.LL_DominatorWork_btn_Alg_main);
        final LinearLayout LL_DominatorWork_editPoolLoad = findViewById(R.id.LL_DominatorWork_editPoolLoad);

        final LinearLayout LL_DominatorWork_alarm_filter = findViewById(R.id.LL_DominatorWork_alarm_filter);
        final LinearLayout LL_DominatorWork_alarm_ext = findViewById(R.id.LL_DominatorWork_alarm_ext);
        final LinearLayout LL_DominatorWork_alarm_potok = findViewById(R.id.LL_DominatorWork_alarm_potok);
        final LinearLayout LL_DominatorWork_alarm_kran_blocked = findViewById(R.id.LL_DominatorWork_alarm_kran_blocked);

        final LinearLayout LL_DominatorWork_alarm_pH_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_pH);
        final LinearLayout LL_DominatorWork_alarm_Cl_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_Cl);
        final LinearLayout LL_DominatorWork_alarm_o2_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_o2);
        final LinearLayout LL_DominatorWork_alarm_Floc_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_Floc);
        final LinearLayout LL_DominatorWork_alarm_Alg_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_Alg);

        final LinearLayout LL_DominatorWork_al_sens_pH = findViewById(R.id.LL_DominatorWork_al_sens_pH);
        final LinearLayout LL_DominatorWork_al_sens_Cl = findViewById(R.id.LL_DominatorWork_al_sens_Cl);
        final LinearLayout LL_DominatorWork_al_sens_Rx = findViewById(R.id.LL_DominatorWork_al_sens_Rx);

        // The temperature and pool-load rows stay hidden until TimerTick sees the service
        // connected.
        LL_DominatorWork_btn_T_main.setVisibility(View.GONE);
        LL_DominatorWork_editPoolLoad.setVisibility(View.GONE);

        // All process rows start hidden; the first parsed frame shows the ones that match
        // disinf_mode and bits 6 and 7 of warn_dev_lo.
        LL_DominatorWork_btn_pH_main.setVisibility(View.GONE);
        LL_DominatorWork_btn_Cl_main.setVisibility(View.GONE);
        LL_DominatorWork_btn_Rx_main.setVisibility(View.GONE);
        LL_DominatorWork_btn_o2_main.setVisibility(View.GONE);
        LL_DominatorWork_btn_Floc_main.setVisibility(View.GONE);
        LL_DominatorWork_btn_Alg_main.setVisibility(View.GONE);

        // Alarm rows start hidden and are then shown or hidden on every frame from the warning and
        // error bits.
        LL_DominatorWork_alarm_filter.setVisibility(View.GONE);
        LL_DominatorWork_alarm_ext.setVisibility(View.GONE);
        LL_DominatorWork_alarm_potok.setVisibility(View.GONE);
        LL_DominatorWork_alarm_kran_blocked.setVisibility(View.GONE);

        LL_DominatorWork_alarm_pH_bolow.setVisibility(View.GONE);
        LL_DominatorWork_alarm_Cl_bolow.setVisibility(View.GONE);
        LL_DominatorWork_alarm_o2_bolow.setVisibility(View.GONE);
        LL_DominatorWork_alarm_Floc_bolow.setVisibility(View.GONE);
        LL_DominatorWork_alarm_Alg_bolow.setVisibility(View.GONE);

        // Sensor alarm rows follow bits 5 to 7 of frame byte 73 once frames arrive.
        LL_DominatorWork_al_sens_pH.setVisibility(View.GONE);
        LL_DominatorWork_al_sens_Cl.setVisibility(View.GONE);
        LL_DominatorWork_al_sens_Rx.setVisibility(View.GONE);

//  *****************  сброс  ******************
        GlobalParam.SetParamStateAllRCV();

//  *****************  экран  ******************
        RefreshStateParam();

//  *****************  кнопка настр. Т  ******************
        IB_DominatorWork_Edit_T.setOnClickListener(new View.OnClickListener() {
            // Opens the water temperature setpoint dialog, which edits param[1] through a seek
            // bar, mirrors each change on the main screen and sends the value only on confirm.
            public void onClick(View v) {
                // The gate checks the measured temperature param[0], not the setpoint: the dialog
                // opens only once a frame has put that entry in state 2.
                if (GlobalParam.param[0].GetState() == 2){
                    // A new dialog is built on each click, so no seek bar or listener state
                    // carries over from an earlier opening.
                    final Dialog dialog = new Dialog(ActivityDominatorWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);
                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Температура воды");
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);
                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                        // The current value and its limits are all taken from param[1], whose
                        // value, minimum and maximum the last frame refreshed from bytes 27 to 28
                        // and 41 to 44.
                        TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[1].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[1].GetValMaxStr());

                        dialog.show();

                        // The minus and plus buttons move the seek bar by 1. The seek bar keeps
                        // its progress within 0..max, so a press at either end changes nothing,
                        // and each change goes through onProgressChanged.
                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception e) {
                                }
                            }
                        });
                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress()+1);
                                } catch (Exception e) {
                                }
                            }
                        });

                        // Confirm sends the seek bar position, not param[1], so a frame that
                        // overwrites param[1] while the dialog is open does not change what is
                        // written.
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // State 1 is the waiting state: the display helpers show a
                                    // spinner for it instead of a value.
                                    GlobalParam.param[1].SetState(1);

                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Address 790 goes into the frame as bytes 0x03 and 0x16. The
                                    // value is progress plus minimum, for example 30 + 50 = 80,
                                    // which is sent as 0x00 and 0x50.
                                    SendReqSaveParam(790,
                                            seekBar.getProgress() + GlobalParam.param[1].GetValMin());

                                    GlobalParam.param[1].SetState(1);
                                    // Redraws at once so the setpoint row switches to its spinner;
                                    // the next parsed frame skips its redraw because
                                    // SendReqSaveParam set the delay flag.
                                    RefreshStateParam();

                                    T_ust_disp(anim);

                                    // cancel closes the dialog; the value stays pending until a
                                    // later frame sets the states again and redraws.
                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        });

                        // Both the bar and its thumb are tinted with the same orange resource
                        // colour.
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int color = ContextCompat.getColor(ActivityDominatorWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        // The seek bar works on an offset from the minimum. For example, with
                        // minimum 100, maximum 350 and value 260, max becomes 250 and progress
                        // becomes 160.
                        seekBar.setMax(GlobalParam.param[1].GetValMax() - GlobalParam.param[1].GetValMin());
                        // The starting progress is set before the change listener is attached, so
                        // positioning the bar does not run onProgressChanged or write to param[1].
                        seekBar.setProgress(GlobalParam.param[1].GetVal() - GlobalParam.param[1].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_Dominator_T_ust = (TextView) ActivityDominatorWork.this.findViewById(R.id.TV_DominatorWork_T_ust);

                                // Turns the offset back into a value: minimum 100 plus progress
                                // 160 gives 260.
                                GlobalParam.param[1].SetVal(GlobalParam.param[1].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                                TV_Dominator_T_ust.setText(GlobalParam.param[1].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                    // Back closes the dialog without sending anything, but any value already
                    // written into param[1] by onProgressChanged stays there until the next frame
                    // overwrites it from bytes 27 and 28.
                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                check_box_list.clear();
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });

                    } catch (Exception e) {
                    }

                } // dlg_edit_T
            }
        });

//  *****************  кнопка настр. pH  ******************
        IB_DominatorWork_Edit_pH.setOnClickListener(new View.OnClickListener() {
            // pH setpoint dialog, built like the temperature one but editing param[9] and sending
            // to address 20.
            public void onClick(View v) {
                // Opens only when the pH reading param[8] is in state 2 and the last frame did not
                // flag the pH sensor.
                if (GlobalParam.param[8].GetState() == 2 && pH_sensor == 0) {
                    final Dialog dialog = new Dialog(ActivityDominatorWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);
                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("pH");
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);
                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                        // Value and limits come from param[9], which the last frame filled from
                        // bytes 21 and 22 and 29 to 32.
                        TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[9].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[9].GetValMaxStr());

                        dialog.show();

                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Moves by param[9]'s step instead of 1; for example, with
                                    // step 5 and progress 3 the result -2 is held at 0 by the seek
                                    // bar.
                                    seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[9].GetStep());
                                } catch (Exception e) {
                                }
                            }
                        });
                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Adds one step; a result above max is held at max, so the top
                                    // end is always reachable.
                                    seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[9].GetStep());
                                } catch (Exception e) {
                                }
                            }
                        });

                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[9].SetState(1);

                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Address 20 is sent as bytes 0x00 and 0x14; the value is
                                    // progress plus param[9]'s minimum, computed as in the
                                    // temperature dialog.
                                    SendReqSaveParam(20, seekBar.getProgress() + GlobalParam.param[9].GetValMin());

                                    GlobalParam.param[9].SetState(1);
                                    // The redraw shows the pH setpoint spinner until a later frame
                                    // restores state 2.
                                    RefreshStateParam();

                                    pH_ust_disp(anim);

                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        });

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int color = ContextCompat.getColor(ActivityDominatorWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        // Same offset mapping as for temperature: the range is max minus min of
                        // param[9], and progress is the value minus min.
                        seekBar.setMax(GlobalParam.param[9].GetValMax() - GlobalParam.param[9].GetValMin());
                        // The starting progress is set before the listener is attached, so it does
                        // not rewrite param[9].
                        seekBar.setProgress(GlobalParam.param[9].GetVal() - GlobalParam.param[9].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_Dominator_pH_ust = (TextView) ActivityDominatorWork.this.findViewById(R.id.TV_DominatorWork_pH_ust);

                                // Each change writes param[9] at once; the setpoint text on the
                                // main screen follows while the dialog is open.
                                GlobalParam.param[9].SetVal(GlobalParam.param[9].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                                TV_Dominator_pH_ust.setText(GlobalParam.param[9].GetValStr());
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                    // Closes without sending; the value written by onProgressChanged stays until
                    // the next frame.
                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                check_box_list.clear();
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });

                    } catch (Exception e) {
                    }

                } // dlg_edit_ph
            }
        });

//  *****************  кнопка настр. Cl  ******************
        IB_DominatorWork_Edit_Cl.setOnClickListener(new View.OnClickListener() {
            // Cl setpoint dialog: it edits param[3], moves in steps of 1 and sends to address 40.
            public void onClick(View v) {
                // Opens only when the Cl reading param[2] is in state 2 and bit 2 of error_dev_hi
                // was clear in the last frame.
                if (GlobalParam.param[2].GetState() == 2 && Cl_sensor == 0){
                    final Dialog dialog = new Dialog(ActivityDominatorWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);
                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Cl");
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);
                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                        // The text fields start from param[3] and its limits, which the last frame
                        // refreshed from bytes 25 and 26 and 37 to 40.
                        TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[3].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[3].GetValMaxStr());

                        dialog.show();

                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Steps by 1; the seek bar keeps the result within 0..max.
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception e) {
                                }
                            }
                        });
                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress()+1);
                                } catch (Exception e) {
                                }
                            }
                        });

                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[3].SetState(1);

                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Address 40 goes out as bytes 0x00 and 0x28, followed by the
                                    // value as a high byte and a low byte.
                                    SendReqSaveParam(40,
                                            seekBar.getProgress() + GlobalParam.param[3].GetValMin());

                                    // The waiting state drawn by the refresh below lasts until a
                                    // later frame sets the states again and redraws.
                                    GlobalParam.param[3].SetState(1);
                                    RefreshStateParam();

                                    Cl_ust_disp(anim);

                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        });

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int color = ContextCompat.getColor(ActivityDominatorWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        // The seek bar range is max minus min of param[3]; with equal limits it
                        // becomes 0 and the bar cannot move.
                        seekBar.setMax(GlobalParam.param[3].GetValMax() - GlobalParam.param[3].GetValMin());
                        // Set before the listener is attached, so opening the dialog does not
                        // rewrite param[3].
                        seekBar.setProgress(GlobalParam.param[3].GetVal() - GlobalParam.param[3].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_Dominator_Cl_ust = (TextView) ActivityDominatorWork.this.findViewById(R.id.TV_DominatorWork_Cl_ust);

                                // Each change writes param[3] and mirrors it on the main-screen Cl
                                // setpoint text.
                                GlobalParam.param[3].SetVal(GlobalParam.param[3].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                                TV_Dominator_Cl_ust.setText(GlobalParam.param[3].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                    // Closes without a write; param[3] keeps any dragged value until a frame
                    // replaces it.
                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                check_box_list.clear();
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });

                    } catch (Exception e) {
                    }

                } // dlg_edit_Cl
            }
        });

//  *****************  кнопка настр. Rx  ******************
        IB_DominatorWork_Edit_Rx.setOnClickListener(new View.OnClickListener() {
            // Rx setpoint dialog: it edits param[7], moves by param[7]'s step and sends to address
            // 60.
            public void onClick(View v) {
                // Opens only when the Rx reading param[6] is in state 2 and bit 4 of error_dev_hi
                // was clear in the last frame.
                if (GlobalParam.param[6].GetState() == 2 && Rx_sensor == 0) {
                    final Dialog dialog = new Dialog(ActivityDominatorWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);
                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Rx");
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);
                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                        // Value and limits come from param[7], which the last frame refreshed from
                        // bytes 23 and 24 and 33 to 36.
                        TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[7].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[7].GetValMaxStr());

                        dialog.show();

                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Moves down by one step of param[7]; the seek bar holds the
                                    // result at 0 or above.
                                    seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[7].GetStep());
                                } catch (Exception e) {
                                }
                            }
                        });
                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Moves up by one step; the seek bar holds the result at max
                                    // or below.
                                    seekBar.setProgress(seekBar.getProgress()+GlobalParam.param[7].GetStep());
                                } catch (Exception e) {
                                }
                            }
                        });

                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[7].SetState(1);

                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Address 60 is sent as bytes 0x00 and 0x3C, and the value as
                                    // progress plus param[7]'s minimum.
                                    SendReqSaveParam(60,
                                            seekBar.getProgress() + GlobalParam.param[7].GetValMin());

                                    // Waiting state; RefreshStateParam then draws the Rx setpoint
                                    // spinner.
                                    GlobalParam.param[7].SetState(1);
                                    RefreshStateParam();

                                    Rx_ust_disp(anim);

                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        });

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int color = ContextCompat.getColor(ActivityDominatorWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        // The seek bar range is param[7]'s span above its minimum.
                        seekBar.setMax(GlobalParam.param[7].GetValMax() - GlobalParam.param[7].GetValMin());
                        // Set before the listener is attached, so positioning the bar does not
                        // rewrite param[7].
                        seekBar.setProgress(GlobalParam.param[7].GetVal() - GlobalParam.param[7].GetValMin());

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_Dominator_Rx_ust = (TextView) ActivityDominatorWork.this.findViewById(R.id.TV_DominatorWork_Rx_ust);

                                // Each change writes param[7] at once and updates the main-screen
                                // Rx setpoint text.
                                GlobalParam.param[7].SetVal(GlobalParam.param[7].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                                TV_Dominator_Rx_ust.setText(GlobalParam.param[7].GetValStr());
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                    // Closes without sending; any value dragged into param[7] stays until the next
                    // frame.
                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                check_box_list.clear();
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });

                    } catch (Exception e) {
                    }

                } // dlg_edit_Rx
            }
        });

//  *****************  кнопка настр. загрузки бассейна  ******************
        LL_DominatorWork_editPoolLoad.setOnClickListener(new View.OnClickListener() {
            // Pool-load dialog: the checkboxes behave as a single choice, and confirm sends the
            // chosen index to address 3250.
            public void onClick(View v) {
                // Opens only once a frame has put param[21] in state 2.
                if (GlobalParam.param[21].GetState() == 2){
                    final Dialog dialog = new Dialog(ActivityDominatorWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_sel_load);
                        // ParsingAnswerServer keeps param[21] within 0..LoadPool.length-1, so
                        // after a frame this index points into the list.
                        check_pos = GlobalParam.param[21].GetVal();

                        CheckBox checkBox0 = dialog.findViewById(R.id.checkBox0);
                        CheckBox checkBox1 = dialog.findViewById(R.id.checkBox1);
                        CheckBox checkBox2 = dialog.findViewById(R.id.checkBox2);
                        CheckBox checkBox3 = dialog.findViewById(R.id.checkBox3);

                        // The list must be empty on entry, so that indices 0..3 are this dialog's
                        // own boxes. Confirm, the back image and the back key clear it, and it is
                        // also cleared here, because a touch outside closes the dialog without
                        // that clear and would leave the old boxes at the front of the list.
                        check_box_list.clear();
                        check_box_list.add(checkBox0);
                        check_box_list.add(checkBox1);
                        check_box_list.add(checkBox2);
                        check_box_list.add(checkBox3);

                        // The loop runs LoadPool.length times over a list of four boxes, so the
                        // table must have at most four entries. setId overwrites each box's layout
                        // id with its index, so later code in this dialog reaches the boxes
                        // through the list, not through findViewById.
                        for (int i = 0; i < GlobalParam.LoadPool.length; i++) {
                            check_box_list.get(i).setId(i);
                            // The three leading spaces set the label text a little away from the
                            // box.
                            check_box_list.get(i).setText("   " + GlobalParam.LoadPool[i]);
                            check_box_list.get(i).setVisibility(View.VISIBLE);
                        }

                        // Only the current load is checked at the start; boxes beyond
                        // LoadPool.length stay visible or hidden as the layout defines them.
                        check_box_list.get(check_pos).setChecked(true);

                        dialog.show();

                        // A click first toggles the box itself; SelCheckBox then unchecks every
                        // box and checks check_pos, so clicking a box that is already checked
                        // leaves it checked.
                        checkBox0.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_pos = 0;
                                    SelCheckBox();
                                } catch (Exception e) {
                                }
                            }
                        });

                        checkBox1.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_pos = 1;
                                    SelCheckBox();
                                } catch (Exception e) {
                                }
                            }
                        });

                        checkBox2.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_pos = 2;
                                    SelCheckBox();
                                } catch (Exception e) {
                                }
                            }
                        });

                        checkBox3.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_pos = 3;
                                    SelCheckBox();
                                } catch (Exception e) {
                                }
                            }
                        });

                        Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // Address 3250 goes out as bytes 0x0C and 0xB2; a chosen index
                                    // of 2 is sent as 0x00 and 0x02.
                                    SendReqSaveParam(3250, check_pos);

                                    // Waiting state for the load row; PoolLoad_disp then shows the
                                    // spinner with the large animation.
                                    GlobalParam.param[21].SetState(1);
                                    RefreshStateParam();

                                    // Clearing the list here leaves it empty for the next opening.
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        });

                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        });

                        // Handles the hardware back key while the dialog is open; returning true
                        // keeps the dialog's own back handling from also running.
                        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // onKey is called for both key down and key up. Only the keycode
                                // is checked, so the first event, the key down, closes the dialog.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    check_box_list.clear();
                                    dialog.cancel();
                                    return true;
                                }
                                return false;
                            }
                        });

                    } catch (Exception e) {
                    }

                } // dlg_editPoolLoad
            }
        });

// *****************  Кнопка назад  ******************
        final ImageButton IB_DominatorWork_Back = findViewById(R.id.IB_DominatorWork_Back);
        // Header back button: unbinds from the service and opens the ESC screen. This activity is
        // not finished here, but onStop finishes it once it is hidden.
        IB_DominatorWork_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    final Intent mIntent = new Intent(ActivityDominatorWork.this, ActivityDominatorESC.class);
                    startActivity(mIntent);
                }
                catch(Exception e)
                {
                }
            }
        });


    }

    /**
     * Does the same as the header back button. super is not called, so the default finish does not
     * run here; onStop ends the activity instead.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            final Intent mIntent = new Intent(ActivityDominatorWork.this, ActivityDominatorESC.class);
            startActivity(mIntent);
        }
        catch(Exception e)
        {
        }
    }

//****************************************************************************************
// class TimerTask
//****************************************************************************************
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread and only posts a what=0 message, so TimerTick itself runs on
         * the main thread.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Switches the header icon by connection state: 0 plays the animated background, 1 and 2 set
     * still images, and any other value leaves the icon as it is.
     */
    private synchronized void IconConnectStateDisp (int m){

        ImageView IV_DominatorWork_StateConnect = findViewById(R.id.IV_DominatorWork_StateConnect);

        if(m == 0) {
            IV_DominatorWork_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background has to be set first, because the AnimationDrawable is read back from
            // it before it can be started.
            mAnimation = (AnimationDrawable) IV_DominatorWork_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (m == 1){
            IV_DominatorWork_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (m == 2){
            IV_DominatorWork_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

//  *****************  температура воды  ******************
    private void T_val_disp(Animation anim)
    {
        // Three-way display used by every row helper: state 2 shows the value, state 1 hides the
        // text and spins the wait icon, and any other state shows a dash placeholder with the
        // spinner stopped.
        final TextView TV_DominatorWork_T_val = findViewById(R.id.TV_DominatorWork_T_val);
        final ImageView IV_DominatorWork_wait_T_val = findViewById(R.id.IV_DominatorWork_wait_T_val);

        if (GlobalParam.param[0].GetState() == 2){
            TV_DominatorWork_T_val.setText(GlobalParam.param[0].GetValStr());
            TV_DominatorWork_T_val.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_T_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_T_val.clearAnimation();
        }
        else if (GlobalParam.param[0].GetState() == 1){
            // The same Animation object is shared by several wait icons in one refresh, so its
            // repeat count is set to INFINITE again before each start.
            anim.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_T_val.startAnimation(anim);
            TV_DominatorWork_T_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_T_val.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            // The placeholder's dash layout differs between rows: temperature uses "--.-", pH
            // "-.-", Cl "-.--", Rx "---", and the norm and today rows "---.-".
            TV_DominatorWork_T_val.setText("--.-");
            TV_DominatorWork_T_val.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_T_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_T_val.clearAnimation();
        }
    }

    private void T_ust_disp(Animation anim)
    {
        // The setpoint helpers take an anim argument but spin the anim_small field, so their wait
        // icon always uses the small rotation.
        final TextView TV_DominatorWork_T_ust = findViewById(R.id.TV_DominatorWork_T_ust);
        final ImageView IV_DominatorWork_wait_T_ust = findViewById(R.id.IV_DominatorWork_wait_T_ust);

        if (GlobalParam.param[1].GetState() == 2){
            TV_DominatorWork_T_ust.setText(GlobalParam.param[1].GetValStr());
            TV_DominatorWork_T_ust.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_T_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_T_ust.clearAnimation();
        }
        else if (GlobalParam.param[1].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_T_ust.startAnimation(anim_small);
            TV_DominatorWork_T_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_T_ust.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_T_ust.setText("--.-");
            TV_DominatorWork_T_ust.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_T_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_T_ust.clearAnimation();
        }
    }

//  *****************  уровень pH  ******************
    private void pH_val_disp(Animation anim)
    {
        // A value counts as shown only in state 2 and below 1000; for example, state 2 with a
        // value of 1000 falls through to the else branch and shows "-.-".
        final TextView TV_DominatorWork_pH_val = findViewById(R.id.TV_DominatorWork_pH_val);
        final ImageView IV_DominatorWork_wait_pH_val = findViewById(R.id.IV_DominatorWork_wait_pH_val);

        if (GlobalParam.param[8].GetState() == 2 && GlobalParam.param[8].GetVal() < 1000){
            // While the last frame flags the pH sensor, the row shows the without_sensor string in
            // place of the number.
            if(pH_sensor == 0) {
                TV_DominatorWork_pH_val.setText(GlobalParam.param[8].GetValStr());
            }
            else {
                TV_DominatorWork_pH_val.setText(R.string.without_sensor);
            }
            TV_DominatorWork_pH_val.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_pH_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_val.clearAnimation();
        }
        else if (GlobalParam.param[8].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_pH_val.startAnimation(anim);
            TV_DominatorWork_pH_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_val.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_pH_val.setText("-.-");
            TV_DominatorWork_pH_val.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_pH_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_val.clearAnimation();
        }
    }

    private void pH_ust_disp(Animation anim)
    {
        // The pH setpoint row follows param[9]; as with the reading, a flagged pH sensor replaces
        // the number with the without_sensor text.
        final TextView TV_DominatorWork_pH_ust = findViewById(R.id.TV_DominatorWork_pH_ust);
        final ImageView IV_DominatorWork_wait_pH_ust = findViewById(R.id.IV_DominatorWork_wait_pH_ust);

        if (GlobalParam.param[9].GetState() == 2){
            if(pH_sensor == 0) {
                TV_DominatorWork_pH_ust.setText(GlobalParam.param[9].GetValStr());
            }
            else {
                TV_DominatorWork_pH_ust.setText(R.string.without_sensor);
            }
            TV_DominatorWork_pH_ust.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_pH_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_ust.clearAnimation();
        }
        else if (GlobalParam.param[9].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_pH_ust.startAnimation(anim_small);
            TV_DominatorWork_pH_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_ust.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_pH_ust.setText("-.-");
            TV_DominatorWork_pH_ust.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_pH_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_ust.clearAnimation();
        }
    }

    private void pH_norm_disp(Animation anim)
    {
        // Shows param[10], the online pH figure that the parser fills from bytes 53 and 54 through
        // ConvMyFloatToDWordAccuracy.
        final TextView TV_DominatorWork_pH_norm = findViewById(R.id.TV_DominatorWork_pH_norm);
        final ImageView IV_DominatorWork_wait_pH_norm = findViewById(R.id.IV_DominatorWork_wait_pH_norm);

        if (GlobalParam.param[10].GetState() == 2){
            TV_DominatorWork_pH_norm.setText(GlobalParam.param[10].GetValStr());
            TV_DominatorWork_pH_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_pH_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_norm.clearAnimation();
        }
        else if (GlobalParam.param[10].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_pH_norm.startAnimation(anim_small);
            TV_DominatorWork_pH_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_norm.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_pH_norm.setText("---.-");
            TV_DominatorWork_pH_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_pH_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_norm.clearAnimation();
        }
    }

    private void pH_today_disp(Animation anim)
    {
        // Shows param[11], the pH today figure from bytes 69 and 70.
        final TextView TV_DominatorWork_pH_today = findViewById(R.id.TV_DominatorWork_pH_today);
        final ImageView IV_DominatorWork_wait_pH_today = findViewById(R.id.IV_DominatorWork_wait_pH_today);

        if (GlobalParam.param[11].GetState() == 2){
            TV_DominatorWork_pH_today.setText(GlobalParam.param[11].GetValStr());
            TV_DominatorWork_pH_today.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_pH_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_today.clearAnimation();
        }
        else if (GlobalParam.param[11].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_pH_today.startAnimation(anim_small);
            TV_DominatorWork_pH_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_today.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_pH_today.setText("---.-");
            TV_DominatorWork_pH_today.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_pH_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_pH_today.clearAnimation();
        }
    }

//  *****************  уровень Cl  ******************
    private void Cl_val_disp(Animation anim)
    {
        // Cl reading row: param[2] must be in state 2 and below 1000, otherwise "-.--" is shown;
        // bit 2 of error_dev_hi switches the text to without_sensor.
        final TextView TV_DominatorWork_Cl_val = findViewById(R.id.TV_DominatorWork_Cl_val);
        final ImageView IV_DominatorWork_wait_Cl_val = findViewById(R.id.IV_DominatorWork_wait_Cl_val);

        if (GlobalParam.param[2].GetState() == 2 && GlobalParam.param[2].GetVal() < 1000){
            if(Cl_sensor == 0) {
                TV_DominatorWork_Cl_val.setText(GlobalParam.param[2].GetValStr());
            }
            else {
                TV_DominatorWork_Cl_val.setText(R.string.without_sensor);
            }
            TV_DominatorWork_Cl_val.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Cl_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_val.clearAnimation();
        }
        else if (GlobalParam.param[2].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Cl_val.startAnimation(anim);
            TV_DominatorWork_Cl_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_val.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Cl_val.setText("-.--");
            TV_DominatorWork_Cl_val.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Cl_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_val.clearAnimation();
        }
    }

    private void Cl_ust_disp(Animation anim)
    {
        // The Cl setpoint row follows param[3] and, like the reading, shows without_sensor when
        // Cl_sensor is 1.
        final TextView TV_DominatorWork_Cl_ust = findViewById(R.id.TV_DominatorWork_Cl_ust);
        final ImageView IV_DominatorWork_wait_Cl_ust = findViewById(R.id.IV_DominatorWork_wait_Cl_ust);

        if (GlobalParam.param[3].GetState() == 2){
            if(Cl_sensor == 0) {
                TV_DominatorWork_Cl_ust.setText(GlobalParam.param[3].GetValStr());
            }
            else {
                TV_DominatorWork_Cl_ust.setText(R.string.without_sensor);
            }
            TV_DominatorWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_ust.clearAnimation();
        }
        else if (GlobalParam.param[3].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Cl_ust.startAnimation(anim_small);
            TV_DominatorWork_Cl_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_ust.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Cl_ust.setText("-.--");
            TV_DominatorWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_ust.clearAnimation();
        }
    }

    private void Cl_norm_disp(Animation anim)
    {
        // Shows param[4], the online Cl figure from bytes 51 and 52.
        final TextView TV_DominatorWork_Cl_norm = findViewById(R.id.TV_DominatorWork_Cl_norm);
        final ImageView IV_DominatorWork_wait_Cl_norm = findViewById(R.id.IV_DominatorWork_wait_Cl_norm);

        if (GlobalParam.param[4].GetState() == 2){
            TV_DominatorWork_Cl_norm.setText(GlobalParam.param[4].GetValStr());
            TV_DominatorWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_norm.clearAnimation();
        }
        else if (GlobalParam.param[4].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Cl_norm.startAnimation(anim_small);
            TV_DominatorWork_Cl_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_norm.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Cl_norm.setText("---.-");
            TV_DominatorWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_norm.clearAnimation();
        }
    }

    private void Cl_today_disp(Animation anim)
    {
        // Shows param[5], the Cl today figure from bytes 67 and 68.
        final TextView TV_DominatorWork_Cl_today = findViewById(R.id.TV_DominatorWork_Cl_today);
        final ImageView IV_DominatorWork_wait_Cl_today = findViewById(R.id.IV_DominatorWork_wait_Cl_today);

        if (GlobalParam.param[5].GetState() == 2){
            TV_DominatorWork_Cl_today.setText(GlobalParam.param[5].GetValStr());
            TV_DominatorWork_Cl_today.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Cl_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_today.clearAnimation();
        }
        else if (GlobalParam.param[5].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Cl_today.startAnimation(anim_small);
            TV_DominatorWork_Cl_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_today.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Cl_today.setText("---.-");
            TV_DominatorWork_Cl_today.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Cl_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_Cl_today.clearAnimation();
        }
    }

//  *****************  уровень Rx  ******************
    private void Rx_val_disp(Animation anim)
    {
        // Rx reading row: state 2 and a value below 1000 are needed for the number, otherwise
        // "---" is shown.
        final TextView TV_DominatorWork_Rx_val = findViewById(R.id.TV_DominatorWork_Rx_val);
        final ImageView IV_DominatorWork_wait_Rx_val = findViewById(R.id.IV_DominatorWork_wait_Rx_val);

        if (GlobalParam.param[6].GetState() == 2 && GlobalParam.param[6].GetVal() < 1000){
            if(Rx_sensor == 0) {
                TV_DominatorWork_Rx_val.setText(GlobalParam.param[6].GetValStr());
            }
            else {
                TV_DominatorWork_Rx_val.setText(R.string.without_sensor);
            }
            TV_DominatorWork_Rx_val.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Rx_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_val.clearAnimation();
        }
        else if (GlobalParam.param[6].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Rx_val.startAnimation(anim);
            TV_DominatorWork_Rx_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_val.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Rx_val.setText("---");
            TV_DominatorWork_Rx_val.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Rx_val.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_val.clearAnimation();
        }
    }

    private void Rx_ust_disp(Animation anim)
    {
        // Rx setpoint row for param[7]; a flagged Rx sensor replaces the number with
        // without_sensor.
        final TextView TV_DominatorWork_Rx_ust = findViewById(R.id.TV_DominatorWork_Rx_ust);
        final ImageView IV_DominatorWork_wait_Rx_ust = findViewById(R.id.IV_DominatorWork_wait_Rx_ust);

        if (GlobalParam.param[7].GetState() == 2){
            if(Rx_sensor == 0) {
                TV_DominatorWork_Rx_ust.setText(GlobalParam.param[7].GetValStr());
            }
            else {
                TV_DominatorWork_Rx_ust.setText(R.string.without_sensor);
            }
            TV_DominatorWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_ust.clearAnimation();
        }
        else if (GlobalParam.param[7].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Rx_ust.startAnimation(anim_small);
            TV_DominatorWork_Rx_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_ust.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Rx_ust.setText("---");
            TV_DominatorWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_ust.clearAnimation();
        }
    }

    private void Rx_norm_disp(Animation anim)
    {
        // Same three-state pattern, with the "---.-" placeholder in the error state.
        final TextView TV_DominatorWork_Rx_norm = findViewById(R.id.TV_DominatorWork_Rx_norm);
        final ImageView IV_DominatorWork_wait_Rx_norm = findViewById(R.id.IV_DominatorWork_wait_Rx_norm);

        if (GlobalParam.param[4].GetState() == 2){
            TV_DominatorWork_Rx_norm.setText(GlobalParam.param[4].GetValStr());
            TV_DominatorWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_norm.clearAnimation();
        }
        else if (GlobalParam.param[4].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Rx_norm.startAnimation(anim_small);
            TV_DominatorWork_Rx_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_norm.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Rx_norm.setText("---.-");
            TV_DominatorWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_norm.clearAnimation();
        }
    }

    private void Rx_today_disp(Animation anim)
    {
        // Same pattern as the other today rows, spinning the small animation while waiting.
        final TextView TV_DominatorWork_Rx_today = findViewById(R.id.TV_DominatorWork_Rx_today);
        final ImageView IV_DominatorWork_wait_Rx_today = findViewById(R.id.IV_DominatorWork_wait_Rx_today);

        if (GlobalParam.param[5].GetState() == 2){
            TV_DominatorWork_Rx_today.setText(GlobalParam.param[5].GetValStr());
            TV_DominatorWork_Rx_today.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Rx_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_today.clearAnimation();
        }
        else if (GlobalParam.param[5].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Rx_today.startAnimation(anim_small);
            TV_DominatorWork_Rx_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_today.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Rx_today.setText("---.-");
            TV_DominatorWork_Rx_today.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Rx_today.setVisibility(View.GONE);
            IV_DominatorWork_wait_Rx_today.clearAnimation();
        }
    }

//  *****************  уровень о2  ******************
    private void o2_norm_disp(Animation anim)
    {
        // Shows param[18], the online O2 figure from bytes 55 and 56; its row is visible only in
        // modes 4 and 5.
        final TextView TV_DominatorWork_o2_norm = findViewById(R.id.TV_DominatorWork_o2_norm);
        final ImageView IV_DominatorWork_wait_o2_norm = findViewById(R.id.IV_DominatorWork_wait_o2_norm);

        if (GlobalParam.param[18].GetState() == 2){
            TV_DominatorWork_o2_norm.setText(GlobalParam.param[18].GetValStr());
            TV_DominatorWork_o2_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_o2_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_o2_norm.clearAnimation();
        }
        else if (GlobalParam.param[18].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_o2_norm.startAnimation(anim_small);
            TV_DominatorWork_o2_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_o2_norm.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_o2_norm.setText("---.-");
            TV_DominatorWork_o2_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_o2_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_o2_norm.clearAnimation();
        }
    }

//  *****************  уровень Floc  ******************
    private void Floc_norm_disp(Animation anim)
    {
        // Shows param[19], the Floc figure from bytes 57 and 58; its row follows bit 6 of
        // warn_dev_lo.
        final TextView TV_DominatorWork_Floc_norm = findViewById(R.id.TV_DominatorWork_Floc_norm);
        final ImageView IV_DominatorWork_wait_Floc_norm = findViewById(R.id.IV_DominatorWork_wait_Floc_norm);

        if (GlobalParam.param[19].GetState() == 2){
            TV_DominatorWork_Floc_norm.setText(GlobalParam.param[19].GetValStr());
            TV_DominatorWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Floc_norm.clearAnimation();
        }
        else if (GlobalParam.param[19].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Floc_norm.startAnimation(anim_small);
            TV_DominatorWork_Floc_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Floc_norm.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Floc_norm.setText("---.-");
            TV_DominatorWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Floc_norm.clearAnimation();
        }
    }

//  *****************  уровень Alg  ******************
    private void Alg_norm_disp(Animation anim)
    {
        // Shows param[20], the Alg figure from bytes 59 and 60; its row follows bit 7 of
        // warn_dev_lo.
        final TextView TV_DominatorWork_Alg_norm = findViewById(R.id.TV_DominatorWork_Alg_norm);
        final ImageView IV_DominatorWork_wait_Alg_norm = findViewById(R.id.IV_DominatorWork_wait_Alg_norm);

        if (GlobalParam.param[20].GetState() == 2){
            TV_DominatorWork_Alg_norm.setText(GlobalParam.param[20].GetValStr());
            TV_DominatorWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Alg_norm.clearAnimation();
        }
        else if (GlobalParam.param[20].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_Alg_norm.startAnimation(anim_small);
            TV_DominatorWork_Alg_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Alg_norm.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_DominatorWork_Alg_norm.setText("---.-");
            TV_DominatorWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_DominatorWork_wait_Alg_norm.clearAnimation();
        }
    }

//  *****************  нагрузка бассейна  ******************
    private void PoolLoad_disp(Animation anim)
    {
        // Unlike the other helpers, this one spins the large animation it is given, and in the
        // error state it leaves the previous label text visible instead of writing a placeholder.
        final ImageView IV_DominatorWork_wait_PoolLoad = findViewById(R.id.IV_DominatorWork_wait_PoolLoad);
        final TextView TV_Dominator_Load = findViewById(R.id.TV_DominatorWork_Load);

        if (GlobalParam.param[21].GetState() == 2){
            // The label is looked up in GlobalParam.LoadPool by the stored index; the parser
            // replaces any frame byte outside the table with 0, so a frame value can always be
            // looked up.
            TV_Dominator_Load.setText(GlobalParam.LoadPool[GlobalParam.param[21].GetVal()]);
            TV_Dominator_Load.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_DominatorWork_wait_PoolLoad.clearAnimation();
        }
        else if (GlobalParam.param[21].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_DominatorWork_wait_PoolLoad.startAnimation(anim);
            TV_Dominator_Load.setVisibility(View.GONE);
            IV_DominatorWork_wait_PoolLoad.setVisibility(View.VISIBLE);
        }
        else { //PARAM_STATE_ERROR
            TV_Dominator_Load.setVisibility(View.VISIBLE);
            IV_DominatorWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_DominatorWork_wait_PoolLoad.clearAnimation();
        }
    }

//*************************************************************************************
    void SelCheckBox(){
        // Requires the pool-load dialog to have filled check_box_list: it unchecks LoadPool.length
        // boxes and then checks the one at check_pos.
        for (int i=0; i< GlobalParam.LoadPool.length; i++){
            check_box_list.get(i).setChecked(false);
        }
        check_box_list.get(check_pos).setChecked(true);
    }

//****************************************************************************************
    private void RefreshStateParam(){

        // Loads new Animation instances on every call and stores them in the fields, which the
        // setpoint, norm and today helpers read as anim_small.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // Each helper looks up its own views and reads only GlobalParam.param and the sensor
        // flags, so the order of calls does not change the result.
        T_val_disp(anim);
        T_ust_disp(anim);

        pH_val_disp(anim);
        pH_ust_disp(anim);
        pH_norm_disp(anim);
        pH_today_disp(anim);

        Cl_val_disp(anim);
        Cl_ust_disp(anim);
        Cl_norm_disp(anim);
        Cl_today_disp(anim);

        Rx_val_disp(anim);
        Rx_ust_disp(anim);
        Rx_norm_disp(anim);
        o2_norm_disp(anim);
        Floc_norm_disp(anim);
        Alg_norm_disp(anim);

        Rx_today_disp(anim);

        PoolLoad_disp(anim);
    }

//****************************************************************************************
//    передать в очередь запрос на запись параметра
//****************************************************************************************
    private void SendReqSaveParam(int addr_elem, int d){

        // Write frame layout: byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to 7 are
        // the password, bytes 8 and 9 the address and bytes 10 and 11 the value, each high byte
        // first.
        byte[] txBuf = new byte[12];

        // Uses the first five bytes of the password's default-charset encoding. A shorter password
        // throws ArrayIndexOutOfBoundsException, which the callers' catch blocks swallow before
        // the dialog is closed.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        txBuf[0] = GlobalParam.BLE_CODE_DEV_CURR;
        txBuf[1] = 0x00;
        txBuf[2] = 0x00;
        txBuf[3] = str_passw[0];
        txBuf[4] = str_passw[1];
        txBuf[5] = str_passw[2];
        txBuf[6] = str_passw[3];
        txBuf[7] = str_passw[4];
        // Only the low 16 bits of the address are sent; for example, 790 = 0x0316 becomes 0x03 and
        // 0x16.
        txBuf[8] = (byte) ((addr_elem >> 8) & 0xFF);
        txBuf[9] = (byte) (addr_elem & 0xFF);
        // Values are cut to 16 bits as well: 70000 = 0x11170 goes out as 0x11 and 0x70, and -1 as
        // 0xFF and 0xFF.
        txBuf[10] = (byte) ((d >> 8) & 0xFF);
        txBuf[11] = (byte) (d & 0xFF);

        // The frame is queued only while the service reports STATE_CONNECTED; otherwise it is
        // dropped, though the delay flag below is still set.
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(txBuf, txBuf.length, 5,
                        20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Makes the next parsed frame skip its state reset and redraw once, so the spinner set
            // by the caller lasts at least one more frame.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }

//****************************************************************************************
//         TIMER
//****************************************************************************************
    void TimerTick()
    {
        // Runs every 100 ms. Once the service reports a connection, it shows the temperature and
        // pool-load rows; in this class only onCreate hides them.
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected())
        {
            final LinearLayout LL_DominatorWork_btn_T_main = findViewById(R.id.LL_DominatorWork_btn_T_main);
            final LinearLayout LL_DominatorWork_editPoolLoad = findViewById(R.id.LL_DominatorWork_editPoolLoad);

            LL_DominatorWork_btn_T_main.setVisibility(View.VISIBLE);
            LL_DominatorWork_editPoolLoad.setVisibility(View.VISIBLE);
        }
    }

//***********************************************************************************
//     ParsingDevice
//***********************************************************************************
    private void ParsingAnswerServer(byte[] rx_mess){
        // Decodes one status frame in a fixed order: values into GlobalParam.param, then row and
        // alarm visibility, then the sensor flags, and last the status string and the redraw. The
        // load byte 71 is checked against 0..LoadPool.length-1 and replaced with 0 when out of
        // range; Java bytes are signed, so 0xFF reads as -1 and also becomes 0.
        int len = rx_mess.length;

        // Short frames are dropped before any index is read; at the minimum length of 74, indices
        // 0 to 73 are all valid.
        if (len < LEN_WAIT_READ)
            return;

        // These seven status bytes drive the alarm rows and sensor flags below and are also passed
        // unchanged to the status string.
        byte error_dev_hi = rx_mess[15];
        byte error_dev_lo = rx_mess[16];
        byte warn_dev_hi = rx_mess[17];
        byte warn_dev_lo = rx_mess[18];
        byte warn_dev_lo2 = rx_mess[19];
        byte error_dev_lo2 = rx_mess[20];
        byte error_dev_hi3 = rx_mess[73];

        TextView TV_DominatorWork_Time = findViewById(R.id.TV_DominatorWork_Time);

        // Frame bytes 10, 9 and 8, in that order, are each formatted by MyConvert.ConvByteToStr
        // and joined with colons.
        TV_DominatorWork_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9])
                                + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        //RCV_PARAM_pH_SRC  45,46
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]));

       //GLOB_PARAM_pH_UST  21,22      29, 30, 31, 32
        GlobalParam.param[9].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]));
        // The limits are refreshed on every frame, so an edit dialog's seek bar range uses
        // whatever limits the last frame carried when it opened.
        GlobalParam.param[9].SetValMin(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
        GlobalParam.param[9].SetValMax(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));

        //RCV_PARAM_ONLINE_pH  53, 54
        GlobalParam.param[10].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[53], rx_mess[54])));

        //RCV_PARAM_ONLINE_Today_pH  69, 70
        GlobalParam.param[11].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[69], rx_mess[70])));

        //RCV_PARAM_Rx_SRC  47,48
        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[47], rx_mess[48]));

        //GLOB_PARAM_Rx_UST  23,24       33, 34, 35, 36
        GlobalParam.param[7].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        // The Rx setpoint limits are refreshed here in the same way, before the dialog next reads
        // them.
        GlobalParam.param[7].SetValMin(MyConvert.ConvByteToInt(rx_mess[33], rx_mess[34]));
        GlobalParam.param[7].SetValMax(MyConvert.ConvByteToInt(rx_mess[35], rx_mess[36]));

        //RCV_PARAM_Cl_SRC  49,50
        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[49], rx_mess[50]));

        //GLOB_PARAM_Cl_UST  25,26       37, 38, 39, 40
        GlobalParam.param[3].SetVal(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        // The Cl setpoint limits come from the same frame as its value, so a dialog opened after
        // this frame uses matching limits.
        GlobalParam.param[3].SetValMin(MyConvert.ConvByteToInt(rx_mess[37], rx_mess[38]));
        GlobalParam.param[3].SetValMax(MyConvert.ConvByteToInt(rx_mess[39], rx_mess[40]));

        //RCV_PARAM_ONLINE_Cl  51, 52
        GlobalParam.param[4].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52])));

        //RCV_PARAM_ONLINE_Today_Cl  67, 68
        GlobalParam.param[5].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[67], rx_mess[68])));

        //RCV_PARAM_T_VOD  61,62
        GlobalParam.param[0].SetVal(MyConvert.ConvByteToInt(rx_mess[61], rx_mess[62]));

        //T setpoint  27,28     41, 42, 43, 44
        GlobalParam.param[1].SetVal(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28]));
        // The temperature setpoint limits are also refreshed here, together with its value from
        // bytes 27 and 28.
        GlobalParam.param[1].SetValMin(MyConvert.ConvByteToInt(rx_mess[41], rx_mess[42]));
        GlobalParam.param[1].SetValMax(MyConvert.ConvByteToInt(rx_mess[43], rx_mess[44]));

       //RCV_PARAM_ONLINE_O2  55,56
        GlobalParam.param[18].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[55], rx_mess[56])));

       //RCV_PARAM_ONLINE_Floc  57,58
        GlobalParam.param[19].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[57], rx_mess[58])));

       //RCV_PARAM_ONLINE_Alg  59,60
        GlobalParam.param[20].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[59], rx_mess[60])));

        //GLOB_PARAM_POOL_LOAD  71
        if (rx_mess[71] <= GlobalParam.LoadPool.length-1 && rx_mess[71] >= 0)
            GlobalParam.param[21].SetVal(rx_mess[71]);
        else
            GlobalParam.param[21].SetVal(0);

        // The byte is signed, so any value outside 0..5 matches none of the branches below and
        // leaves the pH, Cl, Rx and O2 rows as they were last set.
        disinf_mode = rx_mess[72];

        final LinearLayout LL_Dominator_btn_pH_main = findViewById(R.id.LL_DominatorWork_btn_pH_main);
        final LinearLayout LL_Dominator_btn_Cl_main = findViewById(R.id.LL_DominatorWork_btn_Cl_main);
        final LinearLayout LL_Dominator_btn_Rx_main = findViewById(R.id.LL_DominatorWork_btn_Rx_main);
        final LinearLayout LL_Dominator_btn_o2_main = findViewById(R.id.LL_DominatorWork_btn_o2_main);

        // Modes 0 to 3 hide the O2 row that an earlier frame with mode 4 or 5 may have shown.
        // Modes 0 and 1 show the same rows.
        if(disinf_mode == DISINF_MODE_CL_RX) {
            LL_Dominator_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Rx_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_o2_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_RX_CL) {
            LL_Dominator_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Rx_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_o2_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_CL) {
            LL_Dominator_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Rx_main.setVisibility(View.GONE);
            LL_Dominator_btn_o2_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_RX) {
            LL_Dominator_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Cl_main.setVisibility(View.GONE);
            LL_Dominator_btn_Rx_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_o2_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_O2) {
            LL_Dominator_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_o2_main.setVisibility(View.VISIBLE);

            LL_Dominator_btn_Cl_main.setVisibility(View.GONE);
            LL_Dominator_btn_Rx_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_O2_CL) {
            LL_Dominator_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_o2_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_Dominator_btn_Rx_main.setVisibility(View.GONE);
        }

//      внешние аварии
        final LinearLayout LL_Dominator_alarm_ext = findViewById(R.id.LL_DominatorWork_alarm_ext);
        // Each alarm row is set both ways on every frame, so it disappears on the first frame in
        // which its bit is clear.
        if((warn_dev_hi & 0x01) != 0) // bit 0: alarm_ext
            LL_Dominator_alarm_ext.setVisibility(View.VISIBLE);
        else
            LL_Dominator_alarm_ext.setVisibility(View.GONE);

//      проток
        final LinearLayout LL_Dominator_alarm_potok = findViewById(R.id.LL_DominatorWork_alarm_potok);
        if((warn_dev_hi & 0x80) != 0) // bit 7: potok
            LL_Dominator_alarm_potok.setVisibility(View.VISIBLE);
        else
            LL_Dominator_alarm_potok.setVisibility(View.GONE);

//      фильтр
        final LinearLayout LL_DominatorWork_alarm_filter = findViewById(R.id.LL_DominatorWork_alarm_filter);
        if((warn_dev_hi & 0x40) != 0) // bit 6: filter
            LL_DominatorWork_alarm_filter.setVisibility(View.VISIBLE);
        else
            LL_DominatorWork_alarm_filter.setVisibility(View.GONE);

//      кран заблокирован
        final LinearLayout LL_DominatorWork_alarm_kran_blocked = findViewById(R.id.LL_DominatorWork_alarm_kran_blocked);
        // The valve-blocked alarm is read from the error byte, not from the warning byte used by
        // the three rows above.
        if((error_dev_hi & 0x80) != 0) // bit 7: kran blocked
            LL_DominatorWork_alarm_kran_blocked.setVisibility(View.VISIBLE);
        else
            LL_DominatorWork_alarm_kran_blocked.setVisibility(View.GONE);

//      pH низкий уровень реагента
        final LinearLayout LL_Dominator_alarm_pH_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_pH);
        if((warn_dev_lo & 0x01) != 0) // bit 0: dose_pH
            LL_Dominator_alarm_pH_bolow.setVisibility(View.VISIBLE);
        else
            LL_Dominator_alarm_pH_bolow.setVisibility(View.GONE);

//      Cl низкий уровень реагента
        final LinearLayout LL_Dominator_alarm_Cl_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_Cl);
        // Either bit 1 or bit 2 shows the Cl level row; for example, warn_dev_lo = 0x04 shows it
        // and 0x00 hides it.
        if(((warn_dev_lo & 0x02) != 0) || ((warn_dev_lo & 0x04) != 0)) // bits 1, 2: dose_Cl
            LL_Dominator_alarm_Cl_bolow.setVisibility(View.VISIBLE);
        else
            LL_Dominator_alarm_Cl_bolow.setVisibility(View.GONE);

//      o2 низкий уровень реагента
        final LinearLayout LL_Dominator_alarm_o2_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_o2);
        if((warn_dev_lo & 0x08) != 0) // bit 3: dose_o2
            LL_Dominator_alarm_o2_bolow.setVisibility(View.VISIBLE);
        else
            LL_Dominator_alarm_o2_bolow.setVisibility(View.GONE);

//      Floc низкий уровень реагента
        final LinearLayout LL_Dominator_alarm_Floc_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_Floc);
        if((warn_dev_lo & 0x10) != 0) // bit 4: dose_Floc
            LL_Dominator_alarm_Floc_bolow.setVisibility(View.VISIBLE);
        else
            LL_Dominator_alarm_Floc_bolow.setVisibility(View.GONE);

//      Alg низкий уровень реагента
        final LinearLayout LL_Dominator_alarm_Alg_bolow = findViewById(R.id.LL_DominatorWork_alarm_level_Alg);
        if((warn_dev_lo & 0x20) != 0) // bit 5: dose_Alg
            LL_Dominator_alarm_Alg_bolow.setVisibility(View.VISIBLE);
        else
            LL_Dominator_alarm_Alg_bolow.setVisibility(View.GONE);

        final LinearLayout LL_Dominator_btn_Floc_main = findViewById(R.id.LL_DominatorWork_btn_Floc_main);
        // Bits 6 and 7 of warn_dev_lo control the Floc and Alg value rows themselves, not alarm
        // rows.
        if((warn_dev_lo & 0x40) != 0) // bit 6: Floc
            LL_Dominator_btn_Floc_main.setVisibility(View.VISIBLE);
        else
            LL_Dominator_btn_Floc_main.setVisibility(View.GONE);

        final LinearLayout LL_Dominator_btn_Alg_main = findViewById(R.id.LL_DominatorWork_btn_Alg_main);
        if((warn_dev_lo & 0x80) != 0) // bit 7: Alg
            LL_Dominator_btn_Alg_main.setVisibility(View.VISIBLE);
        else
            LL_Dominator_btn_Alg_main.setVisibility(View.GONE);

//      Sens_pH
        final LinearLayout LL_DominatorWork_al_sens_pH = findViewById(R.id.LL_DominatorWork_al_sens_pH);
        // Byte 73, the last byte a frame needs, holds the three sensor alarm bits 5, 6 and 7.
        if((error_dev_hi3 & 0x20) != 0) // bit 5: Sens_pH
            LL_DominatorWork_al_sens_pH.setVisibility(View.VISIBLE);
        else
            LL_DominatorWork_al_sens_pH.setVisibility(View.GONE);

//      Sens_Cl
        final LinearLayout LL_DominatorWork_al_sens_Cl = findViewById(R.id.LL_DominatorWork_al_sens_Cl);
        if((error_dev_hi3 & 0x40) != 0) // bit 6: Sens_Cl
            LL_DominatorWork_al_sens_Cl.setVisibility(View.VISIBLE);
        else
            LL_DominatorWork_al_sens_Cl.setVisibility(View.GONE);

//      Sens_Rx
        final LinearLayout LL_DominatorWork_al_sens_Rx = findViewById(R.id.LL_DominatorWork_al_sens_Rx);
        if((error_dev_hi3 & 0x80) != 0) // bit 7: Sens_Rx
            LL_DominatorWork_al_sens_Rx.setVisibility(View.VISIBLE);
        else
            LL_DominatorWork_al_sens_Rx.setVisibility(View.GONE);

        // The sensor flags are updated before the redraw at the end of this method, so that redraw
        // and the next edit-button gate already use this frame's values.
        if ((error_dev_hi & 0x01) != 0) //bit 0 - pH_sensor
            pH_sensor = 1;
        else
            pH_sensor = 0;

        if ((error_dev_hi & 0x04) != 0) //bit 2 - Cl_sensor
            Cl_sensor = 1;
        else
            Cl_sensor = 0;

        if ((error_dev_hi & 0x10) != 0) //bit 4 - Rx_sensor
            Rx_sensor = 1;
        else
            Rx_sensor = 0;

        // The status string receives all seven status bytes plus the mode, in the order it takes
        // them.
        StatusString.StatusStringDominator(mStatusString, error_dev_hi, error_dev_lo, warn_dev_hi, warn_dev_lo, warn_dev_lo2, error_dev_lo2, error_dev_hi3, disinf_mode);

        // Normally every parameter state is set and the screen redrawn. After a write, the flag
        // skips this once and is cleared: with a confirm before frame N+1, frame N+1 only clears
        // the flag and frame N+2 redraws.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    private void btnFinish(){
    }


//****************************************************************************************
//          onResume, onStop, onDestroy
//****************************************************************************************
    @Override
    protected void onResume()
    {
        // Binds again when no binding is live, resumes the service's resend handling and resets
        // the status string.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so every onResume that follows a pause calls doBindService.
        if(mIsBounding == false)
            doBindService();

        if(mBluetoothLeService != null) {
            // Called only if a service reference is still held from an earlier binding; on the
            // first resume the reference is still null, so this is skipped.
            mBluetoothLeService.ResendResume();
        }

        // The status view is created in onCreate, so it is already set here after a normal start.
        if(mStatusString != null)
            mStatusString.resetState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared when the screen pauses; onServiceConnected sets mIsBounding true
        // again.
        fl_is_connected = false;
        mIsBounding = false;

        if(mBluetoothLeService != null) {
            // Pauses the service's resend handling while the screen is not in front.
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The timer stops for good, and finish then ends the activity whenever it stops, so a
        // later visit creates a new instance with a new timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the binding if a back path or cb_Finish has not already done so.
        doUnbindService();
    }

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
        // arrive later, so mBluetoothLeService is still null right after this call.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // mIsBound is cleared below, so a second call, for example onDestroy after the back
        // button, does nothing.
        if (mIsBound) {
            // CloseBLE runs before unbinding, while the service reference is still set.
            if(mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();

            // A normal unbind does not call onServiceDisconnected, so mBluetoothLeService keeps
            // its reference after this.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

}
