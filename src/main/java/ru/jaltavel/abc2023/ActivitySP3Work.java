/*
 * Runs the SP3 work screen for the BLE device in GlobalParam.BLE_Sel_Device. It binds
 * BluetoothLeService, receives each answer through the cbBLEServ callback, copies fixed byte
 * offsets into GlobalParam.param slots, and redraws values and alarm rows from them. Each
 * displayed slot carries a state code read by the *_disp methods: 2 shows the value, 1 shows a
 * spinning wait icon, and any other code shows a dash placeholder. Three dialogs edit the
 * temperature set-point, the pH set-point and the load index; confirming sends a 12-byte write
 * through SendReqSaveParam, marks the edited slot as state 1 and sets the service's delay flag. A
 * 100 ms Timer, bridged to the main thread by handler_tim, reveals the temperature and load panels
 * once the service is connected. The service is bound in onResume, opened in onServiceConnected
 * and released by doUnbindService, and onStop finishes the activity.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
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

public class ActivitySP3Work extends AppCompatActivity {

    public final String TAG = "ActivitySP3Work";
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so the timer tick,
     * the write path and the lifecycle methods check it before use.
     */
    private BluetoothLeService mBluetoothLeService;

    private String mDeviceName;
    private String mDeviceAddress;


    /**
     * Shortest answer ParsingAnswerServer accepts: the highest offset it reads is 65, so 66 bytes
     * is exactly enough. onCreate also copies it to GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 66;
    /**
     * Copied to GlobalParam.LEN_WAIT_WRITE_CURR in onCreate and passed from there with every
     * queued write in SendReqSaveParam.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Set to true by the service's cb_IsConn callback and back to false in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Static and never assigned in this class, so StatusStringSP3 receives 0 for it from here on
     * every answer.
     */
    private static int disinf_mode = 0;
    /**
     * Either 0 or 1, taken from bit 0x01 of status byte 15 on each answer. When it is 1, the pH
     * texts show the without_sensor string and the pH edit dialog does not open.
     */
    private int pH_sensor = 0;

    /**
     * Status strip added to LL_SP3Work_Status in onCreate. It is filled from the status bytes by
     * StatusString.StatusStringSP3 and reset on each resume.
     */
    private StatusString mStatusString;
    /**
     * Connection animation taken from anim_connect, started when the service reports icon state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * Rotation animations reloaded from resources on every RefreshStateParam. anim spins the
     * measured-value and load wait icons, and anim_small spins the set-point and norm icons.
     */
    Animation anim;
    Animation anim_small;

    /**
     * Holds the four check boxes of the load dialog while it is open, in index order 0..3, so that
     * check_pos can index it directly.
     */
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    /**
     * Load index selected in the load dialog. It starts from param[21]'s value, changes with each
     * box click and is the value that confirm sends.
     */
    private int check_pos;


    /**
     * Created on the main thread in onCreate, so TimerTick runs there even though the Timer fires
     * on its own thread.
     */
    private Handler handler_tim;
    /**
     * Fires UpdateTimeTask every 100 ms from onCreate until onStop cancels it.
     */
    private Timer timer;


    /**
     * Callbacks handed to the service in onServiceConnected. They are the only route by which
     * answers, finish requests, icon states and the connected signal reach this screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            // Every packet from the service is parsed at once; null or short packets are dropped
            // inside ParsingAnswerServer.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Unbinds before finishing, so CloseBLE is called while the service reference is still
            // held.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_work);

        // Publishes this screen's answer length, write length and characteristic through
        // GlobalParam before the service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;

        // A Handler created without a Looper argument binds to the thread running onCreate, the
        // main thread. Each empty message therefore runs TimerTick where touching views is
        // allowed.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first tick comes at once and then one every 100 ms; each tick only posts a message
        // to handler_tim.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must be set before this activity starts; if it is null, this
        // line throws and onCreate fails.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The displayed name comes from ActivityMainWin.GetDeviceMyName, given the address and the
        // device's own name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Work_TopNamePool = findViewById(R.id.TV_SP3Work_TopNamePool);
        TV_SP3Work_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Work_TopAddrPool = findViewById(R.id.TV_SP3Work_TopAddrPool);
        TV_SP3Work_TopAddrPool.setText(mDeviceAddress);

        mStatusString = new StatusString(this, 2);
        LinearLayout LL_SP3Work_Status = findViewById(R.id.LL_SP3Work_Status);
        LL_SP3Work_Status.addView(mStatusString);

        ImageButton IB_SP3Work_Edit_T = findViewById(R.id.IB_SP3Work_Edit_T);
        ImageButton IB_SP3Work_Edit_pH = findViewById(R.id.IB_SP3Work_Edit_pH);

        LinearLayout LL_SP3Work_btn_T_main = findViewById(R.id.LL_SP3Work_btn_T_main);
        LinearLayout LL_SP3Work_btn_pH_main = findViewById(R.id.LL_SP3Work_btn_pH_main);
        LinearLayout LL_SP3Work_btn_Cu_main = findViewById(R.id.LL_SP3Work_btn_Cu_main);
        LinearLayout LL_SP3Work_btn_Ag_main = findViewById(R.id.LL_SP3Work_btn_Ag_main);
        LinearLayout LL_SP3Work_editPoolLoad = findViewById(R.id.LL_SP3Work_editPoolLoad);

        LinearLayout LL_SP3Work_alarm_ext = findViewById(R.id.LL_SP3Work_alarm_ext);
        LinearLayout LL_SP3Work_alarm_filter = findViewById(R.id.LL_SP3Work_alarm_filter);
        LinearLayout LL_SP3Work_alarm_kran_blocked = findViewById(R.id.LL_SP3Work_alarm_kran_blocked);
        LinearLayout LL_SP3Work_alarm_level_pH = findViewById(R.id.LL_SP3Work_alarm_level_pH);
        LinearLayout LL_SP3Work_alarm_grease_Cu = findViewById(R.id.LL_SP3Work_alarm_grease_Cu);
        LinearLayout LL_SP3Work_alarm_grease_Ag = findViewById(R.id.LL_SP3Work_alarm_grease_Ag);
        LinearLayout LL_SP3Work_al_sens_pH = findViewById(R.id.LL_SP3Work_al_sens_pH);

        // All value panels and alarm rows start hidden. TimerTick shows the temperature and load
        // panels once the service reports a connection. ParsingAnswerServer shows the pH, Cu and
        // Ag panels and sets each alarm row from its status bit.
        LL_SP3Work_btn_T_main.setVisibility(View.GONE);
        LL_SP3Work_editPoolLoad.setVisibility(View.GONE);

        LL_SP3Work_btn_pH_main.setVisibility(View.GONE);
        LL_SP3Work_btn_Cu_main.setVisibility(View.GONE);
        LL_SP3Work_btn_Ag_main.setVisibility(View.GONE);

        LL_SP3Work_alarm_ext.setVisibility(View.GONE);
        LL_SP3Work_alarm_filter.setVisibility(View.GONE);
        LL_SP3Work_alarm_kran_blocked.setVisibility(View.GONE);
        LL_SP3Work_alarm_level_pH.setVisibility(View.GONE);
        LL_SP3Work_alarm_grease_Cu.setVisibility(View.GONE);
        LL_SP3Work_alarm_grease_Ag.setVisibility(View.GONE);
        LL_SP3Work_al_sens_pH.setVisibility(View.GONE);

        // Sets every slot's state through SetParamStateAllRCV, then draws each value from the
        // resulting states before any answer has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();


        // Temperature set-point editor. It opens only while param[0], the measured value, is in
        // state 2, but it reads and writes param[1].
        IB_SP3Work_Edit_T.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GlobalParam.param[0].GetState() == 2) {
                    // Any exception while building the dialog is swallowed by the outer catch, and
                    // the dialog may then not appear at all.
                    final Dialog dialog = new Dialog(ActivitySP3Work.this, R.style.DialogStyle);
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

                        // The dialog labels show the current set-point and its limits as stored by
                        // the last answer, offsets 23..32.
                        TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[1].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[1].GetValMaxStr());

                        dialog.show();


                        // Steps of one progress unit. SeekBar clamps setProgress to 0..max, so
                        // pressing minus at 0 leaves the value at 0.
                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + 1);
                                } catch (Exception ignored) {
                                }
                            }
                        });


                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // State 1 is set before sending, so RefreshStateParam below
                                    // shows a spinner for the set-point. SendReqSaveParam sets the
                                    // service's delay flag, so the first answer after it leaves
                                    // states untouched and only a later answer redraws them.
                                    GlobalParam.param[1].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // The progress is an offset from the minimum, so the minimum
                                    // is added back. With min 50 and progress 230, the packet
                                    // carries 280 for address 790.
                                    SendReqSaveParam(790, seekBar.getProgress() + GlobalParam.param[1].GetValMin());
                                    GlobalParam.param[1].SetState(1);
                                    RefreshStateParam();
                                    T_ust_disp(anim);
                                    dialog.cancel();
                                } catch (Exception ignored) {
                                }
                            }
                        });


                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int color = ContextCompat.getColor(ActivitySP3Work.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


                        // The progress range is zero-based: min 50, max 350 and value 280 give max
                        // 300 and progress 230. setMax comes before setProgress, otherwise the
                        // progress would be clamped to SeekBar's default max of 100.
                        seekBar.setMax(GlobalParam.param[1].GetValMax() - GlobalParam.param[1].GetValMin());
                        seekBar.setProgress(GlobalParam.param[1].GetVal() - GlobalParam.param[1].GetValMin());

                        // The listener is attached after the initial setProgress, so the first
                        // positioning does not rewrite param[1].
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_SP3_T_ust = findViewById(R.id.TV_SP3Work_T_ust);


                                // Each move writes the new set-point straight into param[1] and
                                // into both labels, before any confirm. If the dialog is closed
                                // with Back, param[1] keeps this value until the next answer
                                // overwrites it from offsets 23..24.
                                GlobalParam.param[1].SetVal(GlobalParam.param[1].GetValMin() + i);
                                TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                                TV_SP3_T_ust.setText(GlobalParam.param[1].GetValStr());
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Back also empties check_box_list, which this dialog does not
                                    // fill; only the load dialog uses that list.
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ignored) {
                                }
                            }
                        });


                    } catch (Exception ignored) {
                    }
                }
            }
        });



        // pH set-point editor with the same layout and flow as the temperature one, but for
        // param[9]. It opens only if param[8] is in state 2 and pH_sensor is 0.
        IB_SP3Work_Edit_pH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GlobalParam.param[8].GetState() == 2) {
                    if (pH_sensor == 0) {
                        final Dialog dialog = new Dialog(ActivitySP3Work.this, R.style.DialogStyle);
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

                            TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                            TV_dlg_min_val.setText(GlobalParam.param[9].GetValMinStr());
                            TV_dlg_max_val.setText(GlobalParam.param[9].GetValMaxStr());

                            dialog.show();


                            btn_minus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                        // Moves by param[9].GetStep() units instead of one. With
                                        // step 5 and progress 3, minus asks for -2, which SeekBar
                                        // clamps to 0.
                                        seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[9].GetStep());
                                    } catch (Exception ignored) {
                                    }
                                }
                            });

                            btn_plus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                        seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[9].GetStep());
                                    } catch (Exception ignored) {
                                    }
                                }
                            });


                            button_confirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        GlobalParam.param[9].SetState(1);
                                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                        // Sent to address 20 with the minimum added back, as in
                                        // the temperature dialog.
                                        SendReqSaveParam(20, seekBar.getProgress() + GlobalParam.param[9].GetValMin());
                                        GlobalParam.param[9].SetState(1);
                                        RefreshStateParam();
                                        pH_ust_disp(anim);
                                        dialog.cancel();
                                    } catch (Exception ignored) {
                                    }
                                }
                            });


                            SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                            int color = ContextCompat.getColor(ActivitySP3Work.this, R.color.colorOrangeAcon100);
                            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);



                            // Same zero-based range as the temperature dialog, built from
                            // param[9]'s limits at offsets 25..28. setMax again comes before
                            // setProgress.
                            seekBar.setMax(GlobalParam.param[9].GetValMax() - GlobalParam.param[9].GetValMin());
                            seekBar.setProgress(GlobalParam.param[9].GetVal() - GlobalParam.param[9].GetValMin());

                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                    TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                    TextView TV_SP3_pH_ust = findViewById(R.id.TV_SP3Work_pH_ust);


                                    // Writes param[9] and both labels on every move, before
                                    // confirm, just as the temperature listener does for param[1].
                                    GlobalParam.param[9].SetVal(GlobalParam.param[9].GetValMin() + i);
                                    TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                                    TV_SP3_pH_ust.setText(GlobalParam.param[9].GetValStr());
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                            ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                            IB_Back.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        check_box_list.clear();
                                        dialog.cancel();
                                    } catch (Exception ignored) {
                                    }
                                }
                            });


                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });


        // Load selection editor. It opens while param[21] is in state 2, shows one check box per
        // LoadPool entry and sends the chosen index to address 3250 on confirm.
        LL_SP3Work_editPoolLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GlobalParam.param[21].GetState() == 2) {
                    final Dialog dialog = new Dialog(ActivitySP3Work.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_sel_load);

                        // Starts from the last reported load index. ParsingAnswerServer keeps
                        // param[21] within 0..LoadPool.length-1 for each answer it applies.
                        check_pos = GlobalParam.param[21].GetVal();

                        CheckBox checkBox0 = dialog.findViewById(R.id.checkBox0);
                        CheckBox checkBox1 = dialog.findViewById(R.id.checkBox1);
                        CheckBox checkBox2 = dialog.findViewById(R.id.checkBox2);
                        CheckBox checkBox3 = dialog.findViewById(R.id.checkBox3);

                        // check_box_list must be empty when this dialog opens, because positions
                        // 0..3 are used as indexes. Confirm, the Back button and the back key
                        // clear it, but a touch outside does not, so it is emptied here first.
                        check_box_list.clear();
                        check_box_list.add(checkBox0);
                        check_box_list.add(checkBox1);
                        check_box_list.add(checkBox2);
                        check_box_list.add(checkBox3);


                        // LoadPool must have at most four entries, one per check box; a longer
                        // array makes get(4) throw, and the outer catch drops the dialog. setId(i)
                        // replaces the layout ids with 0..n-1.
                        for (int i = 0; i < GlobalParam.LoadPool.length; i++) {
                            check_box_list.get(i).setId(i);
                            check_box_list.get(i).setText("   " + GlobalParam.LoadPool[i]);
                            check_box_list.get(i).setVisibility(View.VISIBLE);
                        }
                        // Only the box for the current load is ticked when the dialog opens.
                        check_box_list.get(check_pos).setChecked(true);




                        dialog.show();

                        // Each box stores its own index in check_pos, and SelCheckBox unticks the
                        // rest, so the boxes behave as a single choice.
                        checkBox0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_pos = 0;
                                    SelCheckBox();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        checkBox1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_pos = 1;
                                    SelCheckBox();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        checkBox2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_pos = 2;
                                    SelCheckBox();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        checkBox3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_pos = 3;
                                    SelCheckBox();
                                } catch (Exception ignored) {
                                }
                            }
                        });


                        Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {

                                    // Sends the index with no offset: choosing the third box sends
                                    // 2 to address 3250. State 1 then shows the load spinner until
                                    // an answer refreshes it.
                                    SendReqSaveParam(3250, check_pos);
                                    GlobalParam.param[21].SetState(1);


                                    RefreshStateParam();
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ignored) {
                                }
                            }
                        });


                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        // The hardware back key clears check_box_list too.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    check_box_list.clear();
                                    dialog.cancel();
                                    return true;
                                }
                                return false;
                            }
                        });

                    } catch (Exception ignored) {
                    }
                }
            }
        });


        // Leaves for ActivitySP3ESC after the link is closed. The activity is not finished here;
        // onStop finishes it once the new screen covers it.
        ImageButton IB_SP3Work_Back = findViewById(R.id.IB_SP3Work_Back);
        IB_SP3Work_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3Work.this, ActivitySP3ESC.class);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });

    }


    /**
     * Replaces the default back action. super is not called, so the system does not finish the
     * activity; instead it unbinds and opens ActivitySP3ESC like the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3Work.this, ActivitySP3ESC.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }



    /**
     * Picks the connection icon from the state code: 0 plays the anim_connect animation, 1 and 2
     * set still images, and other codes leave the icon as it is.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SP3Work_StateConnect = findViewById(R.id.IV_SP3Work_StateConnect);
        if (state == 0) {
            IV_SP3Work_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background must be set first so that getBackground returns the AnimationDrawable
            // to start.
            mAnimation = (AnimationDrawable) IV_SP3Work_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_SP3Work_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SP3Work_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }



    /**
     * Measured temperature param[0]. State 2 shows the value, state 1 hides it behind an endlessly
     * spinning icon, and any other state shows the "--.-" placeholder.
     */
    private void T_val_disp(Animation anim) {
        final TextView TV_SP3Work_T_val = findViewById(R.id.TV_SP3Work_T_val);
        final ImageView IV_SP3Work_wait_T_val = findViewById(R.id.IV_SP3Work_wait_T_val);


        if (GlobalParam.param[0].GetState() == 2) {
            TV_SP3Work_T_val.setText(GlobalParam.param[0].GetValStr());
            TV_SP3Work_T_val.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_T_val.setVisibility(View.GONE);
            // clearAnimation stops the infinite rotation started by the state-1 branch.
            IV_SP3Work_wait_T_val.clearAnimation();
        } else if (GlobalParam.param[0].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_T_val.startAnimation(anim);
            TV_SP3Work_T_val.setVisibility(View.GONE);
            IV_SP3Work_wait_T_val.setVisibility(View.VISIBLE);
        } else {
            TV_SP3Work_T_val.setText("--.-");
            TV_SP3Work_T_val.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_T_val.setVisibility(View.GONE);
            IV_SP3Work_wait_T_val.clearAnimation();
        }
    }


    /**
     * Same three-way state display as T_val_disp, for the set-point param[1] filled from offsets
     * 23..24, spinning the smaller anim_small.
     */
    private void T_ust_disp(Animation anim) {
        final TextView TV_SP3Work_T_ust = findViewById(R.id.TV_SP3Work_T_ust);
        final ImageView IV_SP3Work_wait_T_ust = findViewById(R.id.IV_SP3Work_wait_T_ust);

        if (GlobalParam.param[1].GetState() == 2) {
            TV_SP3Work_T_ust.setText(GlobalParam.param[1].GetValStr());
            TV_SP3Work_T_ust.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_T_ust.setVisibility(View.GONE);
            IV_SP3Work_wait_T_ust.clearAnimation();
        } else if (GlobalParam.param[1].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_T_ust.startAnimation(anim_small);
            TV_SP3Work_T_ust.setVisibility(View.GONE);
            IV_SP3Work_wait_T_ust.setVisibility(View.VISIBLE);
        } else {
            TV_SP3Work_T_ust.setText("--.-");
            TV_SP3Work_T_ust.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_T_ust.setVisibility(View.GONE);
            IV_SP3Work_wait_T_ust.clearAnimation();
        }
    }


    /**
     * Shows the value only when the state is 2 and the raw value is below 1000. A value of 1000 or
     * more with state 2 falls to the last branch and shows "-.-". When pH_sensor is 1, the text is
     * the without_sensor string instead of the number.
     */
    private void pH_val_disp(Animation anim){
        final TextView TV_SP3Work_pH_val = findViewById(R.id.TV_SP3Work_pH_val);
        final ImageView IV_SP3Work_wait_pH_val = findViewById(R.id.IV_SP3Work_wait_pH_val);

        if ((GlobalParam.param[8].GetState() == 2) && (GlobalParam.param[8].GetVal() < 1000 )) {
            if (pH_sensor == 0) {
                TV_SP3Work_pH_val.setText(GlobalParam.param[8].GetValStr());
            }
            else {
                TV_SP3Work_pH_val.setText(R.string.without_sensor);
            }
            TV_SP3Work_pH_val.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_pH_val.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_val.clearAnimation();
        } else if (GlobalParam.param[8].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_pH_val.startAnimation(anim);
            TV_SP3Work_pH_val.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_val.setVisibility(View.VISIBLE);
        } else {
            TV_SP3Work_pH_val.setText("-.-");
            TV_SP3Work_pH_val.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_pH_val.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_val.clearAnimation();
        }
    }


    /**
     * Set-point param[9]. It shows without_sensor in place of the number when pH_sensor is 1, as
     * pH_val_disp does, but applies no value limit.
     */
    private void pH_ust_disp(Animation anim) {
        final TextView TV_SP3Work_pH_ust = findViewById(R.id.TV_SP3Work_pH_ust);
        final ImageView IV_SP3Work_wait_pH_ust = findViewById(R.id.IV_SP3Work_wait_pH_ust);

        if (GlobalParam.param[9].GetState() == 2) {
            if (pH_sensor == 0) {
                TV_SP3Work_pH_ust.setText(GlobalParam.param[9].GetValStr());
            }
            else {
                TV_SP3Work_pH_ust.setText(R.string.without_sensor);
            }
            TV_SP3Work_pH_ust.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_pH_ust.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_ust.clearAnimation();
        } else if (GlobalParam.param[9].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_pH_ust.startAnimation(anim_small);
            TV_SP3Work_pH_ust.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_ust.setVisibility(View.VISIBLE);
        } else {
            TV_SP3Work_pH_ust.setText("-.-");
            TV_SP3Work_pH_ust.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_pH_ust.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_ust.clearAnimation();
        }
    }


    /**
     * Three-way state display for param[10], filled from offsets 51..52 through
     * ConvMyFloatToDWordAccuracy.
     */
    private void pH_norm_disp(Animation anim) {
        final TextView TV_SP3Work_pH_norm = findViewById(R.id.TV_SP3Work_pH_norm);
        final ImageView IV_SP3Work_wait_pH_norm = findViewById(R.id.IV_SP3Work_wait_pH_norm);

        if (GlobalParam.param[10].GetState() == 2) {
            TV_SP3Work_pH_norm.setText(GlobalParam.param[10].GetValStr());
            TV_SP3Work_pH_norm.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_pH_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_norm.clearAnimation();
        } else if (GlobalParam.param[10].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_pH_norm.startAnimation(anim_small);
            TV_SP3Work_pH_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_norm.setVisibility(View.VISIBLE);
        } else {
            TV_SP3Work_pH_norm.setText("---.-");
            TV_SP3Work_pH_norm.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_pH_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_norm.clearAnimation();
        }
    }


    /**
     * Three-way state display for param[11], filled from offsets 63..64 through
     * ConvMyFloatToDWordAccuracy.
     */
    private void pH_today_disp(Animation anim) {
        final TextView TV_SP3Work_pH_today = findViewById(R.id.TV_SP3Work_pH_today);
        final ImageView IV_SP3Work_wait_pH_today = findViewById(R.id.IV_SP3Work_wait_pH_today);

        if (GlobalParam.param[11].GetState() == 2) {
            TV_SP3Work_pH_today.setText(GlobalParam.param[11].GetValStr());
            TV_SP3Work_pH_today.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_pH_today.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_today.clearAnimation();
        } else if (GlobalParam.param[11].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_pH_today.startAnimation(anim_small);
            TV_SP3Work_pH_today.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_today.setVisibility(View.VISIBLE);
        } else {
            TV_SP3Work_pH_today.setText("---.-");
            TV_SP3Work_pH_today.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_pH_today.setVisibility(View.GONE);
            IV_SP3Work_wait_pH_today.clearAnimation();
        }
    }


    /**
     * Three-way state display for param[14], filled from offsets 53..54.
     */
    private void Cu_norm_disp(Animation anim) {
        final TextView TV_SP3Work_Cu_norm = findViewById(R.id.TV_SP3Work_Cu_norm);
        final ImageView IV_SP3Work_wait_Cu_norm = findViewById(R.id.IV_SP3Work_wait_Cu_norm);

        if (GlobalParam.param[14].GetState() == 2) {
            TV_SP3Work_Cu_norm.setText(GlobalParam.param[14].GetValStr());
            TV_SP3Work_Cu_norm.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_Cu_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_Cu_norm.clearAnimation();
        } else if (GlobalParam.param[14].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_Cu_norm.startAnimation(anim_small);
            TV_SP3Work_Cu_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_Cu_norm.setVisibility(View.VISIBLE);
        } else {
            TV_SP3Work_Cu_norm.setText("---.-");
            TV_SP3Work_Cu_norm.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_Cu_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_Cu_norm.clearAnimation();
        }
    }


    /**
     * Three-way state display for param[16], filled from offsets 55..56.
     */
    private void Ag_norm_disp(Animation anim) {
        final TextView TV_SP3Work_Ag_norm = findViewById(R.id.TV_SP3Work_Ag_norm);
        final ImageView IV_SP3Work_wait_Ag_norm = findViewById(R.id.IV_SP3Work_wait_Ag_norm);

        if (GlobalParam.param[16].GetState() == 2) {
            TV_SP3Work_Ag_norm.setText(GlobalParam.param[16].GetValStr());
            TV_SP3Work_Ag_norm.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_Ag_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_Ag_norm.clearAnimation();
        } else if (GlobalParam.param[16].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_Ag_norm.startAnimation(anim_small);
            TV_SP3Work_Ag_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_Ag_norm.setVisibility(View.VISIBLE);
        } else {
            TV_SP3Work_Ag_norm.setText("---.-");
            TV_SP3Work_Ag_norm.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_Ag_norm.setVisibility(View.GONE);
            IV_SP3Work_wait_Ag_norm.clearAnimation();
        }
    }


    /**
     * Shows the LoadPool text for the index held in param[21]. In the last branch, the text is
     * made visible but keeps whatever it held before.
     */
    private void PoolLoad_disp(Animation anim) {
        final ImageView IV_SP3Work_wait_PoolLoad = findViewById(R.id.IV_SP3Work_wait_PoolLoad);
        final TextView TV_SP3_Load = findViewById(R.id.TV_SP3Work_Load);

        if (GlobalParam.param[21].GetState() == 2) {

            // Indexes LoadPool directly, relying on ParsingAnswerServer having kept param[21]
            // within the array's range.
            TV_SP3_Load.setText(GlobalParam.LoadPool[GlobalParam.param[21].GetVal()]);
            TV_SP3_Load.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_PoolLoad.setVisibility(View.GONE);
            IV_SP3Work_wait_PoolLoad.clearAnimation();
        } else if (GlobalParam.param[21].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP3Work_wait_PoolLoad.startAnimation(anim);
            TV_SP3_Load.setVisibility(View.GONE);
            IV_SP3Work_wait_PoolLoad.setVisibility(View.VISIBLE);
        } else {
            TV_SP3_Load.setVisibility(View.VISIBLE);
            IV_SP3Work_wait_PoolLoad.setVisibility(View.GONE);
            IV_SP3Work_wait_PoolLoad.clearAnimation();
        }
    }


    /**
     * Unticks every box, then ticks check_pos. It needs check_box_list filled by the load dialog;
     * otherwise get throws, and the click handler's catch ignores it.
     */
    void SelCheckBox(){
        for (int i = 0; i < GlobalParam.LoadPool.length; i++) {
            check_box_list.get(i).setChecked(false);
        }
        check_box_list.get(check_pos).setChecked(true);
    }


    /**
     * Reloads both animations on every call, then redraws every value from its slot state. Call it
     * after any state change so the views match GlobalParam.param.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        T_val_disp(anim);
        T_ust_disp(anim);

        pH_val_disp(anim);
        pH_ust_disp(anim);
        pH_norm_disp(anim);
        pH_today_disp(anim);

        Cu_norm_disp(anim);
        Ag_norm_disp(anim);

        PoolLoad_disp(anim);

    }


    // Packet: device code, two zero bytes, 5 password bytes, parameter address and value (big-endian)
    private void SendReqSaveParam(int addr_elem, int d) {
        // ble_password needs at least five bytes; fewer makes the indexing below throw, the
        // callers' catch ignores it, and nothing is queued. getBytes uses the platform charset,
        // UTF-8 on Android, so a non-ASCII character fills more than one of the five bytes.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte pass1 = str_passw[0];
        byte pass2 = str_passw[1];
        byte pass3 = str_passw[2];
        byte pass4 = str_passw[3];
        byte pass5 = str_passw[4];

        // Twelve bytes in all. Only the low 16 bits of addr_elem and d are sent: 790 (0x0316)
        // becomes 0x03 0x16, and a set-point of 280 (0x0118) becomes 0x01 0x18. Negative values or
        // values above 65535 lose their high bits.
        byte data[] = {GlobalParam.BLE_CODE_DEV_CURR, (byte)0, (byte) 0, pass1, pass2, pass3, pass4, pass5,
                (byte) ((addr_elem >> 8) & 0xFF), (byte) ((addr_elem) & 0xFF),(byte)  ((d >> 8) & 0xFF), (byte)((d) & 0xFF)};

        if (mBluetoothLeService != null) {
            // The packet is queued only while the profile state is STATE_CONNECTED; otherwise it
            // is dropped without retry.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The delay flag is set even when nothing was queued, so the next answer's state
            // refresh is skipped either way. ParsingAnswerServer clears the flag on that answer.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }






    private void SetDispParam() {

    }


    /**
     * Runs on the main thread every 100 ms. Once the service reports a connection, it shows the
     * temperature and load panels; it never hides them again and does nothing while the service is
     * unbound.
     */
    void TimerTick() {
        if (( mBluetoothLeService != null) && (mBluetoothLeService.isConnected())) {
            LinearLayout LL_SP3Work_btn_T_main = findViewById(R.id.LL_SP3Work_btn_T_main);
            LinearLayout LL_SP3Work_editPoolLoad = findViewById(R.id.LL_SP3Work_editPoolLoad);
            LL_SP3Work_btn_T_main.setVisibility(View.VISIBLE);
            LL_SP3Work_editPoolLoad.setVisibility(View.VISIBLE);
        }
    }




    private void ParsingAnswerServer(byte[] rx_mess) {
        // Null or short answers are dropped before any view or slot changes, since fixed offsets
        // up to 65 are read below.
        if (rx_mess == null) {
            return;
        }
        int length = rx_mess.length;
        if (length < LEN_WAIT_READ) {
            Log.v(TAG, "ParsingAnswerServer: answer too short (" + length + ")");
            return;
        }

        // Status bytes of the device answer
        byte status1 = rx_mess[15];
        byte status2 = rx_mess[16];
        byte status3 = rx_mess[17];
        byte status4 = rx_mess[18];
        byte status5 = rx_mess[19];
        byte status6 = rx_mess[20];
        // No seventh status byte is read from this answer; StatusStringSP3 gets 0 in its place.
        byte status7 = 0x00;





        TextView TV_SP3Work_Time = findViewById(R.id.TV_SP3Work_Time);
        // Bytes 10, 9 and 8, each formatted by MyConvert.ConvByteToStr, are joined with colons in
        // that order.
        TV_SP3Work_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Byte pairs go through MyConvert.ConvByteToInt. param[8] comes from offsets 45..46, and
        // this is the value pH_val_disp compares with 1000.
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]));

        // The param[9] value, minimum and maximum come from offsets 21..22, 25..26 and 27..28. The
        // pH dialog builds its seek bar range from these.
        GlobalParam.param[9].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]));
        GlobalParam.param[9].SetValMin(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        GlobalParam.param[9].SetValMax(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28]));


        // These two slots, and param[14] and param[16] below, pass through
        // ConvMyFloatToDWordAccuracy before storage; the other slots are stored as read.
        GlobalParam.param[10].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52])));
        GlobalParam.param[11].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[63], rx_mess[64])));

        // param[0] comes from offsets 57..58 and is shown by T_val_disp.
        GlobalParam.param[0].SetVal(MyConvert.ConvByteToInt(rx_mess[57], rx_mess[58]));

        // The param[1] value and limits come from offsets 23..24, 29..30 and 31..32. A received
        // value replaces any unconfirmed seek-bar change.
        GlobalParam.param[1].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        GlobalParam.param[1].SetValMin(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
        GlobalParam.param[1].SetValMax(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));

        GlobalParam.param[14].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[53], rx_mess[54])));
        GlobalParam.param[16].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[55], rx_mess[56])));

        // The byte is signed, so 0x80..0xFF read as negative and fail the >= 0 test. With a
        // four-entry LoadPool, 3 is kept, while 4 or 0xFF becomes 0.
        if ((rx_mess[65] <= GlobalParam.LoadPool.length - 1) && (rx_mess[65] >= 0))        {
            GlobalParam.param[21].SetVal(rx_mess[65]);
        }
        else {
            GlobalParam.param[21].SetVal(0);
        }



        // The pH, Cu and Ag panels appear on the first accepted answer and stay visible from then
        // on.
        LinearLayout LL_SP3Work_btn_pH_main = findViewById(R.id.LL_SP3Work_btn_pH_main);
        LinearLayout LL_SP3Work_btn_Cu_main = findViewById(R.id.LL_SP3Work_btn_Cu_main);
        LinearLayout LL_SP3Work_btn_Ag_main = findViewById(R.id.LL_SP3Work_btn_Ag_main);
        LL_SP3Work_btn_pH_main.setVisibility(View.VISIBLE);
        LL_SP3Work_btn_Cu_main.setVisibility(View.VISIBLE);
        LL_SP3Work_btn_Ag_main.setVisibility(View.VISIBLE);


        LinearLayout LL_SP3_alarm_ext = findViewById(R.id.LL_SP3Work_alarm_ext);
        // Each alarm row follows its bit on every answer, so a cleared bit hides the row again.
        if ((status3 & 0x01) != 0) {
            LL_SP3_alarm_ext.setVisibility(View.VISIBLE);
        } else {LL_SP3_alarm_ext.setVisibility(View.GONE);}

        LinearLayout LL_SP3_alarm_filter = findViewById(R.id.LL_SP3Work_alarm_filter);
        if ((status3 & 0x10) != 0) {
            LL_SP3_alarm_filter.setVisibility(View.VISIBLE);
        } else {LL_SP3_alarm_filter.setVisibility(View.GONE);}

        LinearLayout LL_SP3Work_alarm_kran_blocked = findViewById(R.id.LL_SP3Work_alarm_kran_blocked);
        if ((status3 & 0x40) != 0) {
            LL_SP3Work_alarm_kran_blocked.setVisibility(View.VISIBLE);
        } else {LL_SP3Work_alarm_kran_blocked.setVisibility(View.GONE);}

        LinearLayout LL_SP3_alarm_level_pH = findViewById(R.id.LL_SP3Work_alarm_level_pH);
        if ((status4 & 0x01) != 0) {
            LL_SP3_alarm_level_pH.setVisibility(View.VISIBLE);
        } else {LL_SP3_alarm_level_pH.setVisibility(View.GONE);}

        LinearLayout LL_SP3_alarm_grease_Cu = findViewById(R.id.LL_SP3Work_alarm_grease_Cu);
        // The Cu row shows for bit 0x02 or 0x04, and the Ag row for 0x04 only. So status4 = 0x04
        // shows both rows, while 0x02 shows only the Cu row.
        if (((status4 & 0x02) != 0) || ((status4 & 0x04) != 0)) {
            LL_SP3_alarm_grease_Cu.setVisibility(View.VISIBLE);
        } else {LL_SP3_alarm_grease_Cu.setVisibility(View.GONE);}

        LinearLayout LL_SP3_alarm_grease_Ag = findViewById(R.id.LL_SP3Work_alarm_grease_Ag);
        if ((status4 & 0x04) != 0) {
            LL_SP3_alarm_grease_Ag.setVisibility(View.VISIBLE);
        } else {LL_SP3_alarm_grease_Ag.setVisibility(View.GONE);}

        LinearLayout LL_SP3Work_al_sens_pH = findViewById(R.id.LL_SP3Work_al_sens_pH);
        if ((status6 & 0x40) != 0) {
            LL_SP3Work_al_sens_pH.setVisibility(View.VISIBLE);
        } else {LL_SP3Work_al_sens_pH.setVisibility(View.GONE);}


        // pH_sensor is updated before RefreshStateParam below, so the redraw in this same call
        // already uses the new flag.
        if ((status1 & 0x01) != 0) {
            pH_sensor = 1;
        }
        else {
            pH_sensor = 0;
        }




        // The six status bytes, status7 and disinf_mode go to StatusStringSP3, which fills the
        // status strip.
        StatusString.StatusStringSP3(mStatusString, status1, status2, status3, status4, status5, status6, status7, disinf_mode);





        // After a write, the delay flag is set. The first answer after it only clears the flag, so
        // the edited value keeps its spinner; later answers mark states through
        // SetParamStateAllYes and redraw. Example: confirm, then answer A skips the refresh and
        // answer B redraws with B's values.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }






    private void btnFinish() {
    }








    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no connection is recorded. onPause clears mIsBounding, so each resume
        // after a pause binds again.
        if (mIsBounding == false) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // On the first resume the service is not yet connected, because bindService reports
            // back asynchronously through onServiceConnected, so this call is skipped.
            mBluetoothLeService.ResendResume();
        }
        if (mStatusString != null) {
            mStatusString.resetState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding here makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 100 ms ticks. The activity then finishes itself, so leaving this screen ends
        // it, and coming back goes through onCreate again.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so this call does nothing when a back button has
        // already unbound. unbindService on a connection that is not bound throws
        // IllegalArgumentException.
        doUnbindService();
    }



    /**
     * mIsBound guards doUnbindService against a second unbind. mIsBounding records an active
     * service connection for onResume and is set only by the callbacks below and onPause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, so the service object is reached directly
            // within this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE is called, so they are in place when the
            // link opens.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes the null checks elsewhere skip the service until it is
            // bound again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running. The service object arrives
        // later, in onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // CloseBLE runs before unbinding, while the reference may still be set. mIsBound is then
        // cleared, so repeat calls do nothing.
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
     * Runs on the Timer's own thread, so it only posts a message and leaves view work to
     * handler_tim on the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


}
