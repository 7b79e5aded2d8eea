/*
 * Shows the live working state of one selected Bluetooth LE device and lets the user change three
 * of its settings. onCreate stores this screen's expected read and write lengths and
 * characteristic in GlobalParam, starts a 100 ms timer that posts to a main-thread Handler, and
 * hides the control and alarm rows. onResume binds BluetoothLeService, which calls back through
 * cbBLEServ. Each received packet goes to ParsingAnswerServer, which copies its fields into the
 * shared GlobalParam.param entries, shows or hides alarm rows from status bits and redraws the
 * values through RefreshStateParam. Edit dialogs mark a parameter as pending (state 1) and send a
 * 12-byte write with SendReqSaveParam, which also sets the service's delay flag so the next packet
 * does not redraw the states.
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

public class ActivitySP5Work extends AppCompatActivity {
    /**
     * Log tag used by the lifecycle and bind log lines below.
     */
    public final String TAG = ActivitySP5Work.class.getSimpleName();

    /**
     * Set in onServiceConnected and set to null in onServiceDisconnected. SendReqSaveParam,
     * TimerTick, onResume, onPause and doUnbindService test it for null before use.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Set to true by the service's cb_IsConn callback and cleared again in onPause.
     */
    private boolean fl_is_connected = false;
    /**
     * Status line view, built with argument 3 and added to LL_SP5Work_Status. Each packet refills
     * it through StatusString.StatusStringSP5, and onResume resets it.
     */
    private StatusString mStatusString;

    /**
     * Holds the frame animation started when the connect icon is put into state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * Rotating wait animations; RefreshStateParam reloads both on every call. anim is used for the
     * measured value and load fields, anim_small for the set-point and other small fields.
     */
    Animation anim;
    Animation anim_small;

    /**
     * timer fires on its own thread and only posts to handler_tim, so TimerTick runs on the main
     * thread. onStop cancels it.
     */
    private Timer timer;
    private Handler handler_tim;

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR. ParsingAnswerServer reads indices up to 66, so a
     * packet needs 67 bytes (indices 0 to 66) to be parsed. LEN_WAIT_WRITE reaches
     * SendReqSaveParam through GlobalParam.LEN_WAIT_WRITE_CURR.
     */
    private static final int LEN_WAIT_READ = 67;
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * No code in this class changes it from 0; it is passed as the last argument to
     * StatusStringSP5.
     */
    private static int disinf_mode = 0;
    /**
     * 1 when bit 0x01 of packet byte 15 is set, otherwise 0. While it is 1, the pH fields show the
     * without_sensor string and the pH edit dialog does not open.
     */
    private int pH_sensor = 0;

    /**
     * Index of the checked box in the load dialog, from 0 to 3. It starts as param[21]'s value, is
     * changed by box clicks and is sent as the value for address 3250.
     */
    private int check_pos;

    /**
     * Holds the four checkboxes of the open load dialog so that SelCheckBox can reach them by
     * index. Every close path of that dialog clears it.
     */
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    //callback from BluetoothLeService
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Every packet the service delivers is parsed here. ParsingAnswerServer indexes up to byte
        // 66, so it needs at least 67 bytes.
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        // Unbinds first, which also closes the BLE link through doUnbindService, and then finishes
        // the activity.
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        // Forwards the service's connect state to the icon; 0, 1 and 2 select the three images.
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
        setContentView(R.layout.activity_sp5_work);
        // Written into shared GlobalParam fields before anything is sent. SendReqSaveParam later
        // reads LEN_WAIT_WRITE_CURR back as its expected reply length.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;

        //timer for update data
        handler_tim = new Handler() {
            // The no-argument Handler binds to the looper of the thread that creates it, here the
            // main thread. TimerTick can therefore touch views, which the Timer thread itself may
            // not do.
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick runs at once, then one every 100 ms. Each tick only posts message 0 to
        // handler_tim.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already hold the chosen device. Its address is shown on
        // screen and also stored in currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5Work_TopNamePool = findViewById(R.id.TV_SP5Work_TopNamePool);
        TV_SP5Work_TopNamePool.setText(mDeviceName);
        TextView TV_SP5Work_TopAddrPool = findViewById(R.id.TV_SP5Work_TopAddrPool);
        TV_SP5Work_TopAddrPool.setText(mDeviceAddress);

        mStatusString = new StatusString(this, 3);
        LinearLayout LL_SP5Work_Status = findViewById(R.id.LL_SP5Work_Status);
        LL_SP5Work_Status.addView(mStatusString);

        ImageButton IB_SP5Work_Edit_T = findViewById(R.id.IB_SP5Work_Edit_T);
        ImageButton IB_SP5Work_Edit_pH = findViewById(R.id.IB_SP5Work_Edit_pH);

        LinearLayout LL_SP5Work_btn_T_main = findViewById(R.id.LL_SP5Work_btn_T_main);
        LinearLayout LL_SP5Work_btn_pH_main = findViewById(R.id.LL_SP5Work_btn_pH_main);
        LinearLayout LL_SP5Work_btn_Cu_main = findViewById(R.id.LL_SP5Work_btn_Cu_main);
        LinearLayout LL_SP5Work_btn_Ag_main = findViewById(R.id.LL_SP5Work_btn_Ag_main);
        LinearLayout LL_SP5Work_editPoolLoad = findViewById(R.id.LL_SP5Work_editPoolLoad);
        LinearLayout LL_SP5Work_alarm_ext = findViewById(R.id.LL_SP5Work_alarm_ext);
        LinearLayout LL_SP5Work_alarm_filter = findViewById(R.id.LL_SP5Work_alarm_filter);
        LinearLayout LL_SP5Work_alarm_kran_blocked = findViewById(R.id.LL_SP5Work_alarm_kran_blocked);
        LinearLayout LL_SP5Work_alarm_level_pH = findViewById(R.id.LL_SP5Work_alarm_level_pH);
        LinearLayout LL_SP5Work_alarm_grease_Cu = findViewById(R.id.LL_SP5Work_alarm_grease_Cu);
        LinearLayout LL_SP5Work_alarm_grease_Ag = findViewById(R.id.LL_SP5Work_alarm_grease_Ag);
        LinearLayout LL_SP5Work_al_sens_pH = findViewById(R.id.LL_SP5Work_al_sens_pH);
        // Every control and alarm row starts hidden. TimerTick shows the T and load rows once the
        // service is connected. ParsingAnswerServer shows the pH, Cu and Ag rows and sets each
        // alarm row from its status bit on every packet.
        LL_SP5Work_btn_T_main.setVisibility(View.GONE);
        LL_SP5Work_editPoolLoad.setVisibility(View.GONE);
        LL_SP5Work_btn_pH_main.setVisibility(View.GONE);
        LL_SP5Work_btn_Cu_main.setVisibility(View.GONE);
        LL_SP5Work_btn_Ag_main.setVisibility(View.GONE);
        LL_SP5Work_alarm_ext.setVisibility(View.GONE);
        LL_SP5Work_alarm_filter.setVisibility(View.GONE);
        LL_SP5Work_alarm_kran_blocked.setVisibility(View.GONE);
        LL_SP5Work_alarm_level_pH.setVisibility(View.GONE);
        LL_SP5Work_alarm_grease_Cu.setVisibility(View.GONE);
        LL_SP5Work_alarm_grease_Ag.setVisibility(View.GONE);
        LL_SP5Work_al_sens_pH.setVisibility(View.GONE);

        // Sets every param to the state given by SetParamStateAllRCV and draws the fields at once,
        // so they show a state before the first packet arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // The dialog opens only when param[0] is in state 2; otherwise the tap does nothing. The
        // dialog itself reads and changes param[1].
        IB_SP5Work_Edit_T.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalParam.param[0].GetState() == 2){
                    final Dialog dialog = new Dialog(ActivitySP5Work.this, R.style.DialogStyle);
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
                        // The labels show param[1]'s current value and its range as the last
                        // packet reported it.
                        TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[1].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[1].GetValMaxStr());

                        dialog.show();
                        // The minus and plus buttons move the bar by one unit. SeekBar clamps the
                        // result to 0..max, and each change runs onProgressChanged below.
                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception e1) {}
                            }
                        });
                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + 1);
                                } catch (Exception e1) {}
                            }
                        });
                        // The value sent is progress + min. For example, min 10 and progress 18
                        // sends 28 with address 790. param[1] is set to pending state 1 so that
                        // RefreshStateParam and T_ust_disp show its spinner. If any step throws,
                        // the exception is ignored and the remaining steps, including closing the
                        // dialog, are skipped.
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[1].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    SendReqSaveParam(790, seekBar.getProgress() + GlobalParam.param[1].GetValMin());
                                    GlobalParam.param[1].SetState(1);
                                    RefreshStateParam();
                                    T_ust_disp(anim);
                                    dialog.cancel();
                                } catch (Exception e1) {}
                            }
                        });
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int theThumbColor = ContextCompat.getColor(ActivitySP5Work.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(theThumbColor, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(theThumbColor, PorterDuff.Mode.SRC_ATOP);

                        // The bar runs from 0 to max − min and is offset by min. For example, min
                        // 5, max 35 and value 26 give max 30 and progress 21.
                        seekBar.setMax(GlobalParam.param[1].GetValMax() - GlobalParam.param[1].GetValMin());
                        seekBar.setProgress(GlobalParam.param[1].GetVal() - GlobalParam.param[1].GetValMin());

                        // This listener is attached after the initial setProgress, so opening the
                        // dialog does not rewrite param[1]. Each later move writes min + progress
                        // into param[1] and into both labels, even before confirm. Values the next
                        // packet reports replace it.
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_SP5_T_ust = findViewById(R.id.TV_SP5Work_T_ust);
                                GlobalParam.param[1].SetVal(GlobalParam.param[1].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                                TV_SP5_T_ust.setText(GlobalParam.param[1].GetValStr());
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        // Back only closes the dialog and sends nothing. param[1] keeps any value
                        // dragged in the meantime until a packet overwrites it.
                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception e1) {
                                }
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            }
        });

        // Opens only when param[8] is in state 2 and pH_sensor is 0. The dialog edits param[9] and
        // sends with address 20.
        IB_SP5Work_Edit_pH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalParam.param[8].GetState() == 2 && pH_sensor == 0){
                    final Dialog dialog = new Dialog(ActivitySP5Work.this, R.style.DialogStyle);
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
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // The buttons move the bar by param[9]'s step instead of by 1.
                                    // For example, step 5 moves progress 30 to 25 or 35, clamped
                                    // to the bar's range.
                                    seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[9].GetStep());
                                } catch (Exception e1) {}
                            }
                        });
                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[9].GetStep());
                                } catch (Exception e1) {}
                            }
                        });
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[9].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // The same offset as the temperature dialog: progress +
                                    // param[9]'s min is sent, then param[9] is marked pending and
                                    // its field redrawn.
                                    SendReqSaveParam(20, seekBar.getProgress() + GlobalParam.param[9].GetValMin());
                                    GlobalParam.param[9].SetState(1);
                                    RefreshStateParam();
                                    pH_ust_disp(anim);
                                    dialog.cancel();
                                } catch (Exception e1) {}
                            }
                        });
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int theThumbColor = ContextCompat.getColor(ActivitySP5Work.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(theThumbColor, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(theThumbColor, PorterDuff.Mode.SRC_ATOP);

                        // The range and start position come from param[9]'s min, max and value,
                        // which ParsingAnswerServer takes from bytes 25–28 and 21–22.
                        seekBar.setMax(GlobalParam.param[9].GetValMax() - GlobalParam.param[9].GetValMin());
                        seekBar.setProgress(GlobalParam.param[9].GetVal() - GlobalParam.param[9].GetValMin());

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_SP5_pH_ust = findViewById(R.id.TV_SP5Work_pH_ust);
                                GlobalParam.param[9].SetVal(GlobalParam.param[9].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                                TV_SP5_pH_ust.setText(GlobalParam.param[9].GetValStr());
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
                            public void onClick(View v) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception e1) {
                                }
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            }
        });

        LL_SP5Work_editPoolLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens only when param[21] is in state 2. check_pos starts at param[21]'s value,
                // which ParsingAnswerServer keeps within 0..LoadPool.length−1.
                if (GlobalParam.param[21].GetState() == 2){
                    final Dialog dialog = new Dialog(ActivitySP5Work.this,R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_sel_load);
                        check_pos = GlobalParam.param[21].GetVal();

                        CheckBox checkBox0 = dialog.findViewById(R.id.checkBox0);
                        CheckBox checkBox1 = dialog.findViewById(R.id.checkBox1);
                        CheckBox checkBox2 = dialog.findViewById(R.id.checkBox2);
                        CheckBox checkBox3 = dialog.findViewById(R.id.checkBox3);

                        // The list is emptied first, however the previous dialog was closed, so
                        // indices 0-3 reach only this dialog's boxes.
                        check_box_list.clear();
                        check_box_list.add(checkBox0);
                        check_box_list.add(checkBox1);
                        check_box_list.add(checkBox2);
                        check_box_list.add(checkBox3);

                        // Each box gets id i and the label LoadPool[i]. get(i) needs
                        // LoadPool.length to be at most four, the number of boxes in the list.
                        for (int i = 0; i < GlobalParam.LoadPool.length; i++) {
                            check_box_list.get(i).setId(i);
                            check_box_list.get(i).setText("   "+ GlobalParam.LoadPool[i]);
                            check_box_list.get(i).setVisibility(View.VISIBLE);
                        }

                        // The current load is checked before the dialog appears.
                        check_box_list.get(check_pos).setChecked(true);
                        dialog.show();

                        // Each box click stores its index and calls SelCheckBox. That clears every
                        // box and rechecks only that one, so exactly one stays checked even if the
                        // user taps the checked box.
                        checkBox0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    check_pos = 0;
                                    SelCheckBox();
                                } catch (Exception e) {
                                }
                            }
                        });
                        checkBox1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    check_pos = 1;
                                    SelCheckBox();
                                } catch (Exception e) {
                                }
                            }
                        });
                        checkBox2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    check_pos = 2;
                                    SelCheckBox();
                                } catch (Exception e) {
                                }
                            }
                        });
                        checkBox3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    check_pos = 3;
                                    SelCheckBox();
                                } catch (Exception e) {
                                }
                            }
                        });

                        Button button_confirm = dialog.findViewById(R.id.button_confirm);

                        // Sends the chosen index with address 3250. It then marks param[21]
                        // pending so PoolLoad_disp shows the spinner, and closes the dialog.
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SendReqSaveParam(3250, check_pos);
                                    GlobalParam.param[21].SetState(1);
                                    RefreshStateParam();
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception e1) {
                                }
                            }
                        });

                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception e1) {
                                }
                            }
                        });

                        // The hardware Back key closes the dialog the same way as IB_Back.
                        // Returning true consumes the key; any other key returns false and gets
                        // default handling.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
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
                }
            }
        });

        // Unbinds, which also closes the BLE link, then opens ActivitySP5ESC. This activity is not
        // finished here; onStop finishes it.
        ImageButton IB_SP5Work_Back = findViewById(R.id.IB_SP5Work_Back);
        IB_SP5Work_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP5Work.this, ActivitySP5ESC.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Replaces the default Back handling, which is not called, with the same
     * unbind-and-open-ActivitySP5ESC steps as the top back button.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP5Work.this, ActivitySP5ESC.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //set status of connection picture
    //--------------------------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int m) {
        // State 0 sets the animated drawable and starts it, state 1 shows the connecting image and
        // state 2 the connected image. Any other value leaves the icon unchanged.
        ImageView IV_SP5Work_StateConnect = findViewById(R.id.IV_SP5Work_StateConnect);
        if (m == 0) {
            IV_SP5Work_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Work_StateConnect.getBackground();
            mAnimation.start();
        } else if (m == 1) {
            IV_SP5Work_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (m == 2) {
            IV_SP5Work_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void T_val_disp(Animation anim){
        // Every *_disp method follows the same three-way rule on its param's state: 2 shows the
        // value and stops the spinner, 1 hides the text and spins the wait image, anything else
        // shows dashes.
        TextView TV_SP5Work_T_val = findViewById(R.id.TV_SP5Work_T_val);
        ImageView IV_SP5Work_wait_T_val = findViewById(R.id.IV_SP5Work_wait_T_val);
        // param[0] is filled from packet bytes 57–58.
        if (GlobalParam.param[0].GetState() == 2) {
            TV_SP5Work_T_val.setText(GlobalParam.param[0].GetValStr());
            TV_SP5Work_T_val.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_T_val.setVisibility(View.GONE);
            IV_SP5Work_wait_T_val.clearAnimation();
        }
        else if (GlobalParam.param[0].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_T_val.startAnimation(anim);
            TV_SP5Work_T_val.setVisibility(View.GONE);
            IV_SP5Work_wait_T_val.setVisibility(View.VISIBLE);
        }
        else {
            TV_SP5Work_T_val.setText("--.-");
            TV_SP5Work_T_val.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_T_val.setVisibility(View.GONE);
            IV_SP5Work_wait_T_val.clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void T_ust_disp(Animation anim){
        TextView TV_SP5Work_T_ust = findViewById(R.id.TV_SP5Work_T_ust);
        ImageView IV_SP5Work_wait_T_ust = findViewById(R.id.IV_SP5Work_wait_T_ust);
        // Uses the anim_small field, not the anim argument.
        if (GlobalParam.param[1].GetState() == 2) {
            TV_SP5Work_T_ust.setText(GlobalParam.param[1].GetValStr());
            TV_SP5Work_T_ust.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_T_ust.setVisibility(View.GONE);
            IV_SP5Work_wait_T_ust.clearAnimation();
        }
        else if (GlobalParam.param[1].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_T_ust.startAnimation(anim_small);
            TV_SP5Work_T_ust.setVisibility(View.GONE);
            IV_SP5Work_wait_T_ust.setVisibility(View.VISIBLE);
        }
        else {
            TV_SP5Work_T_ust.setText("--.-");
            TV_SP5Work_T_ust.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_T_ust.setVisibility(View.GONE);
            IV_SP5Work_wait_T_ust.clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void pH_val_disp(Animation anim){
        TextView TV_SP5Work_pH_val = findViewById(R.id.TV_SP5Work_pH_val);
        ImageView IV_SP5Work_wait_pH_val = findViewById(R.id.IV_SP5Work_wait_pH_val);
        // The value shows only in state 2 with a value below 1000. For example, state 2 with 1200
        // fails this test and the state 1 test, so the else branch shows "-.-".
        if ((GlobalParam.param[8].GetState() == 2) && (GlobalParam.param[8].GetVal()<1000)) {
            // With pH_sensor 1, the without_sensor string replaces the number.
            if (pH_sensor==0){
                TV_SP5Work_pH_val.setText(GlobalParam.param[8].GetValStr());}
            else {
                TV_SP5Work_pH_val.setText(R.string.without_sensor);
            }
            TV_SP5Work_pH_val.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_pH_val.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_val.clearAnimation();
        }
        else if (GlobalParam.param[8].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_pH_val.startAnimation(anim);
            TV_SP5Work_pH_val.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_val.setVisibility(View.VISIBLE);
        }
        else {
            TV_SP5Work_pH_val.setText("-.-");
            TV_SP5Work_pH_val.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_pH_val.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_val.clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void pH_ust_disp(Animation anim){
        TextView TV_SP5Work_pH_ust = findViewById(R.id.TV_SP5Work_pH_ust);
        ImageView IV_SP5Work_wait_pH_ust = findViewById(R.id.IV_SP5Work_wait_pH_ust);
        // Same rule as pH_val_disp but without the 1000 limit. pH_sensor 1 again swaps in the
        // without_sensor string.
        if (GlobalParam.param[9].GetState() == 2) {
            if (pH_sensor==0){
                TV_SP5Work_pH_ust.setText(GlobalParam.param[9].GetValStr());}
            else {
                TV_SP5Work_pH_ust.setText(R.string.without_sensor);
            }
            TV_SP5Work_pH_ust.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_pH_ust.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_ust.clearAnimation();
        }
        else if (GlobalParam.param[9].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_pH_ust.startAnimation(anim_small);
            TV_SP5Work_pH_ust.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_ust.setVisibility(View.VISIBLE);
        }
        else {
            TV_SP5Work_pH_ust.setText("-.-");
            TV_SP5Work_pH_ust.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_pH_ust.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_ust.clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void pH_norm_disp(Animation anim){
        TextView TV_SP5Work_pH_norm = findViewById(R.id.TV_SP5Work_pH_norm);
        ImageView IV_SP5Work_wait_pH_norm = findViewById(R.id.IV_SP5Work_wait_pH_norm);
        // param[10] comes from bytes 51–52 through ConvMyFloatToDWordAccuracy.
        if (GlobalParam.param[10].GetState() == 2) {
            TV_SP5Work_pH_norm.setText(GlobalParam.param[10].GetValStr());
            TV_SP5Work_pH_norm.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_pH_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_norm.clearAnimation();
        }
        else if (GlobalParam.param[10].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_pH_norm.startAnimation(anim_small);
            TV_SP5Work_pH_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_SP5Work_pH_norm.setText("---.-");
            TV_SP5Work_pH_norm.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_pH_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_norm.clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void pH_today_disp(Animation anim){
        TextView TV_SP5Work_pH_today = findViewById(R.id.TV_SP5Work_pH_today);
        ImageView IV_SP5Work_wait_pH_today = findViewById(R.id.IV_SP5Work_wait_pH_today);
        // param[11] comes from bytes 63–64 through ConvMyFloatToDWordAccuracy.
        if (GlobalParam.param[11].GetState() == 2) {
            TV_SP5Work_pH_today.setText(GlobalParam.param[11].GetValStr());
            TV_SP5Work_pH_today.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_pH_today.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_today.clearAnimation();
        }
        else if (GlobalParam.param[11].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_pH_today.startAnimation(anim_small);
            TV_SP5Work_pH_today.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_today.setVisibility(View.VISIBLE);
        }
        else {
            TV_SP5Work_pH_today.setText("---.-");
            TV_SP5Work_pH_today.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_pH_today.setVisibility(View.GONE);
            IV_SP5Work_wait_pH_today.clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void Cu_norm_disp(Animation anim){
        TextView TV_SP5Work_Cu_norm = findViewById(R.id.TV_SP5Work_Cu_norm);
        ImageView IV_SP5Work_wait_Cu_norm = findViewById(R.id.IV_SP5Work_wait_Cu_norm);
        // param[14] comes from bytes 53–54 through ConvMyFloatToDWordAccuracy.
        if (GlobalParam.param[14].GetState() == 2) {
            TV_SP5Work_Cu_norm.setText(GlobalParam.param[14].GetValStr());
            TV_SP5Work_Cu_norm.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_Cu_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_Cu_norm.clearAnimation();
        }
        else if (GlobalParam.param[14].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_Cu_norm.startAnimation(anim_small);
            TV_SP5Work_Cu_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_Cu_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_SP5Work_Cu_norm.setText("---.-");
            TV_SP5Work_Cu_norm.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_Cu_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_Cu_norm.clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void Ag_norm_disp(Animation anim){
        TextView TV_SP5Work_Ag_norm = findViewById(R.id.TV_SP5Work_Ag_norm);
        ImageView IV_SP5Work_wait_Ag_norm = findViewById(R.id.IV_SP5Work_wait_Ag_norm);
        // param[16] comes from bytes 55–56 through ConvMyFloatToDWordAccuracy.
        if (GlobalParam.param[16].GetState() == 2) {
            TV_SP5Work_Ag_norm.setText(GlobalParam.param[16].GetValStr());
            TV_SP5Work_Ag_norm.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_Ag_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_Ag_norm.clearAnimation();
        }
        else if (GlobalParam.param[16].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_Ag_norm.startAnimation(anim_small);
            TV_SP5Work_Ag_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_Ag_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_SP5Work_Ag_norm.setText("---.-");
            TV_SP5Work_Ag_norm.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_Ag_norm.setVisibility(View.GONE);
            IV_SP5Work_wait_Ag_norm.clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void PoolLoad_disp(Animation anim){
        ImageView IV_SP5Work_wait_PoolLoad = findViewById(R.id.IV_SP5Work_wait_PoolLoad);
        TextView TV_SP5_Load = findViewById(R.id.TV_SP5Work_Load);
        // The value indexes LoadPool directly. ParsingAnswerServer replaces out-of-range bytes
        // with 0, so the index stays within bounds.
        if (GlobalParam.param[21].GetState() == 2){
            TV_SP5_Load.setText(GlobalParam.LoadPool[GlobalParam.param[21].GetVal()]);
            TV_SP5_Load.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_PoolLoad.setVisibility(View.GONE);
            IV_SP5Work_wait_PoolLoad.clearAnimation();
        }
        else if (GlobalParam.param[21].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP5Work_wait_PoolLoad.startAnimation(anim);
            TV_SP5_Load.setVisibility(View.GONE);
            IV_SP5Work_wait_PoolLoad.setVisibility(View.VISIBLE);
        }
        else {
            // Unlike the other fields, this branch shows no dashes: the text stays as last set.
            TV_SP5_Load.setVisibility(View.VISIBLE);
            IV_SP5Work_wait_PoolLoad.setVisibility(View.GONE);
            IV_SP5Work_wait_PoolLoad.clearAnimation();
        }
    }
//----------------------------------------------------------------------------------------------
    void SelCheckBox(){
        // Unchecks boxes 0..LoadPool.length−1 and then checks check_pos, so only the last
        // selection stays checked.
        for (int i = 0; i < GlobalParam.LoadPool.length; i++) {
            check_box_list.get(i).setChecked(false);
        }
        check_box_list.get(check_pos).setChecked(true);
    }
//----------------------------------------------------------------------------------------------
    private void RefreshStateParam() {
        // Both animations are loaded fresh on each call. Every field is then redrawn from its
        // param's current state and value. Runs after each packet that is not delayed, after each
        // confirm and once in onCreate.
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
    //----------------------------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int d){
        // The 12-byte frame is: [0] the device code, [1–2] zero, [3–7] the first five password
        // bytes, [8–9] the address with high byte first, [10–11] the low 16 bits of d with high
        // byte first. For example, address 790 gives 0x03, 0x16. The password must have at least
        // five bytes, or str_passw[4] throws.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4], (byte) ((addr_elem>>8) & 0xff), (byte) (addr_elem & 0xff), (byte) ((d>>8) & 0xff), (byte) (d & 0xff) };
        if(mBluetoothLeService != null) {
            // The frame is queued only while the profile reports STATE_CONNECTED. The delay flag
            // on the next line is set whenever the service exists, connected or not.
            if (mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED) mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // With this flag set, the next ParsingAnswerServer call only clears it and skips the
            // state reset, so the pending spinner lasts through one more packet.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void SetDispParam(){
    }
//----------------------------------------------------------------------------------------------
    void TimerTick() {
        // Runs every 100 ms on the main thread. Once the service reports a connection it shows the
        // T and load rows. This method never hides them again.
        if(mBluetoothLeService != null && mBluetoothLeService.isConnected())
        {
            LinearLayout LL_SP5Work_btn_T_main = findViewById(R.id.LL_SP5Work_btn_T_main);
            LinearLayout LL_SP5Work_editPoolLoad = findViewById(R.id.LL_SP5Work_editPoolLoad);
            LL_SP5Work_btn_T_main.setVisibility(View.VISIBLE);
            LL_SP5Work_editPoolLoad.setVisibility(View.VISIBLE);
        }

    }

//----------------------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess) {

        int len = rx_mess.length;

        // Bytes 15–20 and 66 are status bit fields. They are passed to StatusStringSP5, and some
        // are tested below to show or hide alarm rows.
        byte adv_dev = rx_mess[15];
        byte adv_dev_no = rx_mess[16];
        byte adv_sens = rx_mess[17];
        byte adv_pumps = rx_mess[18];
        byte err_sens = rx_mess[19];
        byte on_off_pumps = rx_mess[20];
        byte adv_sens_ph = rx_mess[66];

        TextView TV_SP5Work_Time = findViewById(R.id.TV_SP5Work_Time);
        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        TV_SP5Work_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        // Each value is built from a byte pair: param[8] from 45–46, param[9] value, min and max
        // from 21–22, 25–26 and 27–28, param[0] from 57–58, and param[1] from 23–24, 29–30 and
        // 31–32.
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]));
        GlobalParam.param[9].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]));
        GlobalParam.param[9].SetValMin(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        GlobalParam.param[9].SetValMax(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28]));
        // params 10, 11, 14 and 16 also pass through ConvMyFloatToDWordAccuracy after the pair is
        // combined.
        GlobalParam.param[10].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52])));
        GlobalParam.param[11].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[63], rx_mess[64])));
        GlobalParam.param[0].SetVal(MyConvert.ConvByteToInt(rx_mess[57], rx_mess[58]));
        GlobalParam.param[1].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        GlobalParam.param[1].SetValMin(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
        GlobalParam.param[1].SetValMax(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));
        GlobalParam.param[14].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[53], rx_mess[54])));
        GlobalParam.param[16].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[55], rx_mess[56])));
        // Java bytes are signed, so both bounds are checked. With four LoadPool entries, 0xFF
        // reads as −1 and becomes 0, 5 becomes 0, and 2 stays 2.
        if (rx_mess[65] > GlobalParam.LoadPool.length - 1 || rx_mess[65] < 0) {
            GlobalParam.param[21].SetVal(0);
        } else {
            GlobalParam.param[21].SetVal(rx_mess[65]);}

        // Shown on every packet; they start hidden in onCreate.
        LinearLayout LL_SP5Work_btn_pH_main = findViewById(R.id.LL_SP5Work_btn_pH_main);
        LinearLayout LL_SP5Work_btn_Cu_main = findViewById(R.id.LL_SP5Work_btn_Cu_main);
        LinearLayout LL_SP5Work_btn_Ag_main = findViewById(R.id.LL_SP5Work_btn_Ag_main);
        LL_SP5Work_btn_pH_main.setVisibility(View.VISIBLE);
        LL_SP5Work_btn_Cu_main.setVisibility(View.VISIBLE);
        LL_SP5Work_btn_Ag_main.setVisibility(View.VISIBLE);

        // Byte 17 bits 0x01, 0x10 and 0x40 drive the ext, filter and kran_blocked rows. Each row
        // follows its bit on every packet.
        LinearLayout LL_SP5_alarm_ext = findViewById(R.id.LL_SP5Work_alarm_ext);
        if ((adv_sens & 0x01) != 0) {
            LL_SP5_alarm_ext.setVisibility(View.VISIBLE);
        } else {
            LL_SP5_alarm_ext.setVisibility(View.GONE);
        }

        LinearLayout LL_SP5_alarm_filter = findViewById(R.id.LL_SP5Work_alarm_filter);
        if ((adv_sens & 0x10) != 0) {
            LL_SP5_alarm_filter.setVisibility(View.VISIBLE);
        } else {
            LL_SP5_alarm_filter.setVisibility(View.GONE);
        }

        LinearLayout LL_SP5Work_alarm_kran_blocked = findViewById(R.id.LL_SP5Work_alarm_kran_blocked);
        if ((adv_sens & 0x40) != 0) {
            LL_SP5Work_alarm_kran_blocked.setVisibility(View.VISIBLE);
        } else {
            LL_SP5Work_alarm_kran_blocked.setVisibility(View.GONE);
        }

        LinearLayout LL_SP5_alarm_level_pH = findViewById(R.id.LL_SP5Work_alarm_level_pH);
        // Byte 18 bit 0x01 drives the level_pH row.
        if ((adv_pumps & 0x01) != 0) {
            LL_SP5_alarm_level_pH.setVisibility(View.VISIBLE);
        } else {
            LL_SP5_alarm_level_pH.setVisibility(View.GONE);
        }

        LinearLayout LL_SP5_alarm_grease_Cu = findViewById(R.id.LL_SP5Work_alarm_grease_Cu);
        // The Cu row shows when bit 0x02 or bit 0x04 is set, while the Ag row below needs only
        // 0x04. So 0x04 shows both rows, and 0x02 shows Cu alone.
        if (((adv_pumps & 0x02) == 0) && ((adv_pumps & 0x04) == 0)) {

            LL_SP5_alarm_grease_Cu.setVisibility(View.GONE);
        } else {
            LL_SP5_alarm_grease_Cu.setVisibility(View.VISIBLE);
        }

        LinearLayout LL_SP5_alarm_grease_Ag = findViewById(R.id.LL_SP5Work_alarm_grease_Ag);
        if ((adv_pumps & 0x04) != 0) {

            LL_SP5_alarm_grease_Ag.setVisibility(View.VISIBLE);
        } else {
            LL_SP5_alarm_grease_Ag.setVisibility(View.GONE);
        }

        LinearLayout LL_SP5Work_al_sens_pH = findViewById(R.id.LL_SP5Work_al_sens_pH);
        // Byte 66 bit 0x20 drives the pH sensor alarm row.
        if ((adv_sens_ph & 0x20) != 0) {

            LL_SP5Work_al_sens_pH.setVisibility(View.VISIBLE);
        } else {
            LL_SP5Work_al_sens_pH.setVisibility(View.GONE);
        }

        // pH_sensor only changes how later redraws show the pH fields and whether the pH dialog
        // opens.
        if ((adv_dev & 0x01) != 0 ) {
            pH_sensor = 1;
        } else {
            pH_sensor = 0;
        }

        // disinf_mode is always 0 here.
        StatusString.StatusStringSP5(mStatusString, adv_dev, adv_dev_no, adv_sens, adv_pumps, err_sens, on_off_pumps, adv_sens_ph,  disinf_mode);

    // After a write, SendReqSaveParam set this flag. One packet then only clears it, and the
    // following packet resets all states and redraws.
    if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
        // Sets every param to the state given by SetParamStateAllYes, then redraws every field
        // from the values parsed above.
        GlobalParam.SetParamStateAllYes();
        RefreshStateParam();
    } else {
        mBluetoothLeService.setFlDelayRefreshStatus(false);
    }
    }

//----------------------------------------------------------------------------------------------
    private void btnFinish() {
    }
//----------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is true only between onServiceConnected and the next onPause or disconnect.
        // onPause clears it, so each resume calls bindService again.
        if(!mIsBounding) doBindService();
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
        // Clears the status line's state on each resume.
        if(mStatusString != null) mStatusString.resetState();

}
//----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clears both connection flags, so the next onResume binds again.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }
//----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot take new tasks. The activity then finishes itself, so it never
        // resumes with a dead timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();

    }
//----------------------------------------------------------------------------------------------
    @Override protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so it does nothing if the back button or cb_Finish
        // already unbound.
        doUnbindService();
    }

    /**
     * mIsBounding gates doBindService in onResume. mIsBound is set by doBindService and cleared by
     * doUnbindService, and it gates unbinding.
     */
    boolean mIsBounding = false;
    boolean mIsBound = true;

    //----------------------------------------------------------------------------------------------
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. mIsBound is set at once,
        // without waiting for onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //----------------------------------------------------------------------------------------------
    void doUnbindService() {
        // The flag prevents a second unbindService on the same connection, which Android rejects
        // with IllegalArgumentException. The BLE link is closed before unbinding.
        if (mIsBound) {
            if(mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    //----------------------------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The callback is registered before OpenBLE, so packets and state changes from the
            // newly opened link reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null){
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        // Clears the service reference and mIsBounding, so the null checks skip the service and
        // the next onResume binds again.
        public void onServiceDisconnected(ComponentName className) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    //----------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's thread and only posts message 0. The work happens in TimerTick on
         * the main thread.
         */
        public void run(){
            handler_tim.sendEmptyMessage(0);
        }
    }

}
