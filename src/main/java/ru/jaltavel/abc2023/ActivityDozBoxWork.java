/*
 * Shows live readings and settings of one BLE-linked dosing box and lets the user change four
 * setpoints and the pool load. Each status frame from the bound BluetoothLeService reaches
 * ParsingAnswerServer through cbBLEServ. The parser writes values into the shared
 * GlobalParam.param slots and toggles the mode, alarm and button blocks, and RefreshStateParam
 * redraws every field from those slots. Edit dialogs send the new value with SendReqSaveParam and
 * mark the slot as waiting (state 1), so a spinner shows until a later frame resets the states. A
 * 100 ms Timer drives TimerTick on the main thread, and onStop always finishes the screen.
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

//регулировка параметров аквабокса
public class ActivityDozBoxWork extends AppCompatActivity {
	/**
	 * Tag for the Log.v traces written by the lifecycle and bind methods.
	 */
	public final String TAG = "ActivityDozBoxWork";
    private String mDeviceName;
    private String mDeviceAddress;

	/**
	 * Disinfection mode codes compared with byte 72 of each status frame. ParsingAnswerServer
	 * picks button blocks only for CL, RX, O2 and O2_CL, and passes the raw mode on to
	 * StatusString.StatusStringDozBox.
	 */
	private final static int DISINF_MODE_CL_RX   = 0;
	private final static int DISINF_MODE_RX_CL   = 1;
	private final static int DISINF_MODE_O2_CL   = 5;
	private final static int DISINF_MODE_CL      = 2;
	private final static int DISINF_MODE_RX      = 3;
	private final static int DISINF_MODE_O2      = 4;
	/**
	 * Static, so the last mode received is shared by every instance of this activity and outlives
	 * it; each parsed frame overwrites it.
	 */
	private static int disinf_mode = DISINF_MODE_CL_RX;

    /**
     * Write-response length stored in GlobalParam.LEN_WAIT_WRITE_CURR in onCreate and passed back
     * to the service with every SendReqSaveParam request.
     */
    private final static int LEN_WAIT_WRITE = 1;
    /**
     * ParsingAnswerServer reads indices up to 73, so 74 is the smallest frame it can decode; a
     * shorter array throws ArrayIndexOutOfBoundsException before any view is touched.
     */
    private final static int LEN_WAIT_READ = 74;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use outside
     * ParsingAnswerServer checks for null first.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Created in onCreate and cancelled in onStop. Because onStop also finishes the activity, a
     * cancelled Timer is never scheduled again; a new instance builds its own.
     */
    private Timer timer = null;
    private Handler handler_tim;
    /**
     * Set true by the service through cb_IsConn and reset to false in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Frame animation of the connection icon, taken from the view background when
     * IconConnectStateDisp receives state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * Spinners reloaded on every RefreshStateParam. The reading and pool-load displays spin the
     * anim argument, while the setpoint, norm and today displays spin the anim_small field
     * whatever argument they get.
     */
    Animation anim ;
    Animation anim_small ;
    /**
     * Sensor flags taken from status byte 15 (bits 0x01, 0x04, 0x10). A value of 1 replaces the
     * reading and setpoint text with without_sensor and stops the matching edit dialog from
     * opening; 0 allows both.
     */
    private int pH_sensor = 0;
    private int Cl_sensor = 0;
    private int Rx_sensor = 0;

    /**
     * Index of the ticked pool-load option: seeded from param[21] when the dialog opens, changed
     * by the box listeners, sent as the value on confirm.
     */
    private int check_pos;
    /**
     * Holds the four checkboxes of the open pool-load dialog so SelCheckBox can reach them by
     * index; it is empty whenever no such dialog is open.
     */
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Status line view inserted into LL_DozBoxWork_Status, filled from each frame by
     * StatusString.StatusStringDozBox and reset on every onResume.
     */
    private StatusString mStatusString;

	// CallBack-функции для взаимодействия с сервисом BLE
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {		
		@Override
		public void cb_SendToParse(byte[] rx_mess) {
			// ParsingAnswerServer reads fixed offsets up to byte 73 and updates views, so each
			// array handed over here must be at least 74 bytes long.
			ParsingAnswerServer(rx_mess);
		}
		@Override
		public void cb_Finish() {
            // Unbinding first lets doUnbindService call CloseBLE while the service reference is
            // still set; finish() then ends the screen.
            doUnbindService();
			finish();
		}
		@Override
		public void cb_IconState(int state) {
			// State 0 starts the animated icon, 1 and 2 set static images, and other values leave
			// the icon as it was.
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
		setContentView(R.layout.activity_doz_box_work);

		//объявляем размер посылки для этой формы
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        // GlobalParam fields are static and shared, so these lengths and the characteristic UUID
        // stay in place until another screen overwrites them; they are set here, before onResume
        // binds the service.
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so TimerTick can touch views even though the Timer fires on its own background
        // thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick at once, then every 100 ms, so the hidden temperature and load blocks appear
        // within about a tenth of a second after the service reports a connection.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Needs GlobalParam.BLE_Sel_Device to be set by an earlier screen; if it is null this line
        // throws NullPointerException and onCreate stops.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // The address is also published as the current device address in the shared GlobalParam.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxWork_TopNamePool = findViewById(R.id.TV_DozBoxWork_TopNamePool);
        TV_DozBoxWork_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxWork_TopAddrPool = findViewById(R.id.TV_DozBoxWork_TopAddrPool);
        TV_DozBoxWork_TopAddrPool.setText(mDeviceAddress);

        // The status view is built in code and added to the container; ParsingAnswerServer later
        // fills it from each frame.
        mStatusString = new StatusString(this, 0);
        LinearLayout LL_DozBoxWork_Status = findViewById(R.id.LL_DozBoxWork_Status);
        LL_DozBoxWork_Status.addView(mStatusString);

        //кнопки сенсорные
        ImageButton IB_DozBoxWork_Edit_T = findViewById(R.id.IB_DozBoxWork_Edit_T);
        ImageButton IB_DozBoxWork_Edit_pH = findViewById(R.id.IB_DozBoxWork_Edit_pH);
        ImageButton IB_DozBoxWork_Edit_Cl = findViewById(R.id.IB_DozBoxWork_Edit_Cl);
        ImageButton IB_DozBoxWork_Edit_Rx = findViewById(R.id.IB_DozBoxWork_Edit_Rx);

        //кнопки не сенсорные
        LinearLayout LL_DozBoxWork_btn_T_main = findViewById(R.id.LL_DozBoxWork_btn_T_main);
        LinearLayout LL_DozBoxWork_btn_pH_main = findViewById(R.id.LL_DozBoxWork_btn_pH_main);
        LinearLayout LL_DozBoxWork_btn_Cl_main = findViewById(R.id.LL_DozBoxWork_btn_Cl_main);
        LinearLayout LL_DozBoxWork_btn_Rx_main = findViewById(R.id.LL_DozBoxWork_btn_Rx_main);
        LinearLayout LL_DozBoxWork_btn_o2_main = findViewById(R.id.LL_DozBoxWork_btn_o2_main);
        LinearLayout LL_DozBoxWork_btn_Floc_main = findViewById(R.id.LL_DozBoxWork_btn_Floc_main);
        LinearLayout LL_DozBoxWork_btn_Alg_main = findViewById(R.id.LL_DozBoxWork_btn_Alg_main);
        LinearLayout LL_DozBoxWork_editPoolLoad = findViewById(R.id.LL_DozBoxWork_editPoolLoad);

        LinearLayout LL_DozBoxWork_alarm_ext = findViewById(R.id.LL_DozBoxWork_alarm_ext);
        LinearLayout LL_DozBoxWork_alarm_filter = findViewById(R.id.LL_DozBoxWork_alarm_filter);
        LinearLayout LL_DozBoxWork_alarm_potok = findViewById(R.id.LL_DozBoxWork_alarm_potok);
        LinearLayout LL_DozBoxWork_alarm_level_pH = findViewById(R.id.LL_DozBoxWork_alarm_level_pH);
        LinearLayout LL_DozBoxWork_alarm_level_Cl = findViewById(R.id.LL_DozBoxWork_alarm_level_Cl);
        LinearLayout LL_DozBoxWork_alarm_level_o2 = findViewById(R.id.LL_DozBoxWork_alarm_level_o2);
        LinearLayout LL_DozBoxWork_alarm_level_Floc = findViewById(R.id.LL_DozBoxWork_alarm_level_Floc);
        LinearLayout LL_DozBoxWork_alarm_level_Alg = findViewById(R.id.LL_DozBoxWork_alarm_level_Alg);
        LinearLayout LL_DozBoxWork_al_sens_pH = findViewById(R.id.LL_DozBoxWork_al_sens_pH);
        LinearLayout LL_DozBoxWork_al_sens_Cl = findViewById(R.id.LL_DozBoxWork_al_sens_Cl);
        LinearLayout LL_DozBoxWork_al_sens_Rx = findViewById(R.id.LL_DozBoxWork_al_sens_Rx);

        // Every optional block starts hidden. TimerTick later shows the temperature and load
        // blocks, and ParsingAnswerServer shows or hides the rest from each frame's mode and alarm
        // bits.
        LL_DozBoxWork_btn_T_main.setVisibility(View.GONE);
        LL_DozBoxWork_editPoolLoad.setVisibility(View.GONE);
        LL_DozBoxWork_btn_pH_main.setVisibility(View.GONE);
        LL_DozBoxWork_btn_Cl_main.setVisibility(View.GONE);
        LL_DozBoxWork_btn_Rx_main.setVisibility(View.GONE);
        LL_DozBoxWork_btn_o2_main.setVisibility(View.GONE);
        LL_DozBoxWork_btn_Floc_main.setVisibility(View.GONE);
        LL_DozBoxWork_btn_Alg_main.setVisibility(View.GONE);
        LL_DozBoxWork_alarm_ext.setVisibility(View.GONE);
        LL_DozBoxWork_alarm_filter.setVisibility(View.GONE);
        LL_DozBoxWork_alarm_potok.setVisibility(View.GONE);
        LL_DozBoxWork_alarm_level_pH.setVisibility(View.GONE);
        LL_DozBoxWork_alarm_level_Cl.setVisibility(View.GONE);
        LL_DozBoxWork_alarm_level_o2.setVisibility(View.GONE);
        LL_DozBoxWork_alarm_level_Floc.setVisibility(View.GONE);
        LL_DozBoxWork_alarm_level_Alg.setVisibility(View.GONE);
        LL_DozBoxWork_al_sens_pH.setVisibility(View.GONE);
        LL_DozBoxWork_al_sens_Cl.setVisibility(View.GONE);
        LL_DozBoxWork_al_sens_Rx.setVisibility(View.GONE);


        //устанавливаем флаги всех параметров как RESEND и конвертируем данные для их корректного вывода на экран
        GlobalParam.SetParamStateAllRCV();
        // First call runs before any listener exists and loads anim and anim_small; the display
        // helpers and the dialogs' confirm handlers read those fields, so they are set before a
        // user can click anything.
        RefreshStateParam();



        //когда нажимают на кнопку редактирования температуры
        IB_DozBoxWork_Edit_T.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opening depends on the measured temperature slot param[0] having state 2, while
                // the dialog reads and writes the setpoint slot param[1]; with the reading pending
                // or absent, the tap does nothing.
                if (GlobalParam.param[0].GetState() == 2) {
                    final Dialog dialog = new Dialog(ActivityDozBoxWork.this,R.style.DialogStyle);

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
                        // The labels show the setpoint and its limits as the slot formats them,
                        // while the slider below works in raw integers offset by the minimum.
                        TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[1].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[1].GetValMaxStr());

                        dialog.show();

                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Steps by one raw unit. SeekBar clamps the result to 0..max,
                                    // and any real change fires onProgressChanged, which writes
                                    // the new value into param[1] at once.
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception e1){}
                            }}
                        );

                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // At the top of the range the clamp leaves progress unchanged,
                                    // so no change callback fires and param[1] keeps its value.
                                    seekBar.setProgress(seekBar.getProgress() + 1);
                                } catch (Exception e1){}
                            }}
                        );

                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The slot is marked as waiting before sending so that the
                                    // refresh below draws a spinner instead of the old number.
                                    GlobalParam.param[1].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Turns the slider position back into a device value: with
                                    // minimum 50 and progress 200 the value sent is 250. The
                                    // element address 790 goes out as bytes 0x03 and 0x16.
                                    SendReqSaveParam(790, seekBar.getProgress()+GlobalParam.param[1].GetValMin());
                                    // SendReqSaveParam also raises the service's delay flag. The
                                    // next parsed frame therefore only clears that flag instead of
                                    // resetting all states, and the spinner normally stays until
                                    // the frame after it.
                                    GlobalParam.param[1].SetState(1);
                                    RefreshStateParam();
                                    T_ust_disp(anim);

                                    // cancel() dismisses the dialog; param[1] already holds the
                                    // chosen value because onProgressChanged wrote it while the
                                    // slider moved.
                                    dialog.cancel();
                                } catch (Exception e1){}
                            }}
                        );

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int customColor = ContextCompat.getColor(ActivityDozBoxWork.this, R.color.colorOrangeAcon100);
                        // Tints track and thumb with the same colour; SRC_ATOP keeps each
                        // drawable's shape and alpha and replaces only its colour.
                        seekBar.getProgressDrawable().setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);

                        // Slider range is 0..(max-min): with limits 100..300 and setpoint 250 the
                        // maximum is 200 and the thumb starts at 150. Both calls run before the
                        // listener is attached, so this first placement does not write into
                        // param[1].
                        seekBar.setMax(GlobalParam.param[1].GetValMax() - GlobalParam.param[1].GetValMin());
                        seekBar.setProgress(GlobalParam.param[1].GetVal() - GlobalParam.param[1].GetValMin());

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_DozBox_T_ust = findViewById(R.id.TV_DozBoxWork_T_ust);
                                // Fires for user drags and for the plus/minus buttons alike. The
                                // shown setpoint changes before anything is sent; Back closes
                                // without sending, and the slot keeps the moved value until the
                                // next frame overwrites it from bytes 27-28.
                                GlobalParam.param[1].SetVal(GlobalParam.param[1].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                                TV_DozBox_T_ust.setText(GlobalParam.param[1].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Здесь вы можете указать код, который хотите выполнить при начале перемещения ползунка
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Здесь вы можете указать код, который хотите выполнить при конце перемещения ползунка
                            }
                        });

                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // Empties the shared checkbox list before closing, the same
                                    // step the pool-load dialog takes on its exits.
                                    check_box_list.clear();
                                    dialog.cancel();    // закрываем диалоговое окно
                                } catch (Exception e) {}
                            }});
                    } catch (Exception e) {}
                }
            }
        });

        //когда нажимают на кнопку редактирования рН
        View.OnClickListener OCL_pH_edit = new View.OnClickListener() {
            public void onClick(View v) {
                // Opens only when the pH reading slot param[8] has state 2 and byte 15 did not
                // flag the pH sensor (pH_sensor 0). The dialog edits the setpoint slot param[9].
                if (GlobalParam.param[8].GetState() == 2 && pH_sensor == 0) {
                    final Dialog dialog = new Dialog(ActivityDozBoxWork.this,R.style.DialogStyle);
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
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // pH moves by the slot's own step instead of 1: with step 5
                                    // and progress 40 one tap lands on 35, and SeekBar clamps at 0
                                    // and at max.
                                    seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[9].GetStep());
                                } catch (Exception e1){}
                            }}
                        );

                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[9].GetStep());
                                } catch (Exception e1){}
                            }}
                        );

                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[9].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // The value sent is progress plus param[9]'s minimum, under
                                    // element address 20, which goes out as bytes 0x00 and 0x14.
                                    SendReqSaveParam(20, seekBar.getProgress()+GlobalParam.param[9].GetValMin());
                                    GlobalParam.param[9].SetState(1);
                                    RefreshStateParam();
                                    pH_ust_disp(anim);

                                    dialog.cancel();
                                } catch (Exception e1){}
                            }}
                        );

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int customColor = ContextCompat.getColor(ActivityDozBoxWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);

                        // Same offset scheme as the temperature slider, over the limits that
                        // ParsingAnswerServer copies into param[9] from frame bytes 29-32.
                        seekBar.setMax(GlobalParam.param[9].GetValMax() - GlobalParam.param[9].GetValMin());
                        seekBar.setProgress(GlobalParam.param[9].GetVal() - GlobalParam.param[9].GetValMin());

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_DozBox_pH_ust = findViewById(R.id.TV_DozBoxWork_pH_ust);
                                // Writes param[9] live: with minimum 650 and progress 80 the slot
                                // holds 730, and the main-screen pH setpoint text follows.
                                GlobalParam.param[9].SetVal(GlobalParam.param[9].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                                TV_DozBox_pH_ust.setText(GlobalParam.param[9].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Здесь вы можете указать код, который хотите выполнить при начале перемещения ползунка
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Здесь вы можете указать код, который хотите выполнить при конце перемещения ползунка
                            }
                        });
                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();    // закрываем диалоговое окно
                                } catch (Exception e) {}
                            }});
                    } catch (Exception e) {}
                }
            }
        };
        IB_DozBoxWork_Edit_pH.setOnClickListener(OCL_pH_edit);

        //когда нажимают на кнопку редактирования Cl
        View.OnClickListener OCL_Cl_edit = new View.OnClickListener() {
            public void onClick(View v) {
                // Opens when the Cl reading slot param[2] has state 2 and Cl_sensor is 0. It edits
                // setpoint slot param[3], whose limits come from frame bytes 37-40.
                if (GlobalParam.param[2].GetState() == 2 && Cl_sensor==0) {
                    final Dialog dialog = new Dialog(ActivityDozBoxWork.this,R.style.DialogStyle);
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
                        TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[3].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[3].GetValMaxStr());

                        dialog.show();

                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Cl steps by one raw unit per tap, unlike pH and Rx, which
                                    // use the slot's GetStep.
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception e1){}
                            }}
                        );

                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + 1);
                                } catch (Exception e1){}
                            }}
                        );

                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[3].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Element address 40 goes out as 0x00 and 0x28; the value is
                                    // progress plus param[3]'s minimum.
                                    SendReqSaveParam(40, seekBar.getProgress()+GlobalParam.param[3].GetValMin());
                                    GlobalParam.param[3].SetState(1);
                                    RefreshStateParam();
                                    Cl_ust_disp(anim);

                                    dialog.cancel();
                                } catch (Exception e1){}
                            }}
                        );

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int customColor = ContextCompat.getColor(ActivityDozBoxWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);

                        seekBar.setMax(GlobalParam.param[3].GetValMax() - GlobalParam.param[3].GetValMin());
                        seekBar.setProgress(GlobalParam.param[3].GetVal() - GlobalParam.param[3].GetValMin());

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_DozBox_Cl_ust = findViewById(R.id.TV_DozBoxWork_Cl_ust);
                                // Live write into param[3] and the main-screen Cl setpoint; the
                                // next frame replaces it with the device's setpoint from bytes
                                // 25-26.
                                GlobalParam.param[3].SetVal(GlobalParam.param[3].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                                TV_DozBox_Cl_ust.setText(GlobalParam.param[3].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Здесь вы можете указать код, который хотите выполнить при начале перемещения ползунка
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Здесь вы можете указать код, который хотите выполнить при конце перемещения ползунка
                            }
                        });

                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();    // закрываем диалоговое окно
                                } catch (Exception e) {}
                            }});
                    } catch (Exception e) {}
                }
            }
        };
        IB_DozBoxWork_Edit_Cl.setOnClickListener(OCL_Cl_edit);

        //когда нажимают на кнопку редактирования Rx
        View.OnClickListener OCL_Rx_edit = new View.OnClickListener() {
            public void onClick(View v) {
                // Opens when the Rx reading slot param[6] has state 2 and Rx_sensor is 0. It edits
                // param[7], whose limits come from frame bytes 33-36.
                if (GlobalParam.param[6].GetState() == 2 && Rx_sensor==0) {
                    final Dialog dialog = new Dialog(ActivityDozBoxWork.this,R.style.DialogStyle);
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
                        TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[7].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[7].GetValMaxStr());

                        dialog.show();

                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Steps by param[7].GetStep(): step 10 from progress 95 gives
                                    // 85, and a minus tap at progress 5 stops at 0 because SeekBar
                                    // clamps.
                                    seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[7].GetStep());
                                } catch (Exception e1){}
                            }}
                        );

                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[7].GetStep());
                                } catch (Exception e1){}
                            }}
                        );

                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[7].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Address 60 goes out as 0x00 and 0x3C; with progress 400 and
                                    // minimum 200 the value sent is 600.
                                    SendReqSaveParam(60, seekBar.getProgress()+GlobalParam.param[7].GetValMin());
                                    GlobalParam.param[7].SetState(1);
                                    RefreshStateParam();
                                    Rx_ust_disp(anim);

                                    dialog.cancel();
                                } catch (Exception e1){}
                            }}
                        );

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int customColor = ContextCompat.getColor(ActivityDozBoxWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP);

                        seekBar.setMax(GlobalParam.param[7].GetValMax() - GlobalParam.param[7].GetValMin());
                        seekBar.setProgress(GlobalParam.param[7].GetVal() - GlobalParam.param[7].GetValMin());

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_DozBox_Rx_ust = findViewById(R.id.TV_DozBoxWork_Rx_ust);
                                // Same live write as the other setpoints; bytes 23-24 of the next
                                // frame put back the device's own Rx setpoint.
                                GlobalParam.param[7].SetVal(GlobalParam.param[7].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                                TV_DozBox_Rx_ust.setText(GlobalParam.param[7].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Здесь вы можете указать код, который хотите выполнить при начале перемещения ползунка
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Здесь вы можете указать код, который хотите выполнить при конце перемещения ползунка
                            }
                        });

                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();    // закрываем диалоговое окно
                                } catch (Exception e) {}
                            }});
                    } catch (Exception e) {}
                }
            }
        };
        IB_DozBoxWork_Edit_Rx.setOnClickListener(OCL_Rx_edit);

        //выбор загрузки бассейна
        LL_DozBoxWork_editPoolLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens only once param[21] holds a received value (state 2).
                if (GlobalParam.param[21].GetState() == 2) {
                    final Dialog dialog = new Dialog(ActivityDozBoxWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_sel_load);

                        // The load index last parsed is always within 0..LoadPool.length-1,
                        // because the parser checks byte 71 against that range; the get(check_pos)
                        // below relies on it.
                        check_pos = GlobalParam.param[21].GetVal();

                        CheckBox checkBox0 = dialog.findViewById(R.id.checkBox0);
                        CheckBox checkBox1 = dialog.findViewById(R.id.checkBox1);
                        CheckBox checkBox2 = dialog.findViewById(R.id.checkBox2);
                        CheckBox checkBox3 = dialog.findViewById(R.id.checkBox3);

                        // check_box_list is a field shared across dialog openings. Indices 0..3
                        // are taken to be this dialog's boxes, so the list is emptied here: a
                        // touch outside closes the dialog without the clear that confirm, the Back
                        // image button and the back key do.
                        check_box_list.clear();
                        check_box_list.add(checkBox0);
                        check_box_list.add(checkBox1);
                        check_box_list.add(checkBox2);
                        check_box_list.add(checkBox3);

                        // Loops over LoadPool, not over the four boxes. With three names, box 3
                        // keeps its layout visibility and text. More than four names would throw
                        // IndexOutOfBoundsException, caught by the outer catch before show. setId
                        // replaces the layout ids with 0..n-1, so afterwards the boxes are reached
                        // only through the saved references.
                        for (int i = 0; i < GlobalParam.LoadPool.length; i++) {
                            check_box_list.get(i).setId(i);
                            check_box_list.get(i).setText("   " + GlobalParam.LoadPool[i]);
                            check_box_list.get(i).setVisibility(CheckBox.VISIBLE);
                        }
                        // Ticks the current load: with check_pos 2, box 2 is checked and the
                        // others keep the layout's default state.
                        check_box_list.get(check_pos).setChecked(true);

                        dialog.show();

                        checkBox0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Each box records its own index, then SelCheckBox unticks all
                                    // boxes and reticks that one. The four boxes thus act as one
                                    // choice, even when an already ticked box is clicked and
                                    // toggles itself off.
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
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // Sends the chosen index, not its text, under address 3250
                                    // (bytes 0x0C and 0xB2). param[21] keeps its old value and
                                    // only its state changes, so the spinner shows until a frame
                                    // brings the device's load back.
                                    SendReqSaveParam(3250, check_pos);
                                    GlobalParam.param[21].SetState(1);
                                    RefreshStateParam();
                                    check_box_list.clear();
                                    dialog.cancel();    // закрываем диалоговое окно
                                } catch (Exception e) {
                                }
                            }
                        });
                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    check_box_list.clear();
                                    dialog.cancel();    // закрываем диалоговое окно
                                } catch (Exception e) {
                                }
                            }
                        });
                        // Handles the back key inside the dialog so the list is cleared before
                        // cancel. Returning true replaces the dialog's default back handling;
                        // other keys return false and keep their default behaviour.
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
                    } catch (Exception e) {}
                }
            }
        });

        ImageButton IB_DozBoxWork_Back = findViewById(R.id.IB_DozBoxWork_Back);
        IB_DozBoxWork_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Unbinds, which closes the BLE link, then starts ActivityDozBoxESC. onStop
                    // then finishes this activity, so it is not left on the back stack.
                    doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxWork.this, ActivityDozBoxESC.class);
                    startActivity(intent);      // Вызываем активность
                } catch (Exception e) {}
            }
        });
    }

    @Override
    public void onBackPressed () {
        // Does not call super, so the system back action never pops this activity by itself. It
        // takes the same path as the Back button, unbind then start ActivityDozBoxESC, and onStop
        // finishes this screen.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDozBoxWork.this, ActivityDozBoxESC.class);
            startActivity(intent);      // Вызываем активность
        } catch (Exception e) {}
    }

    /**
     * Maps the service's icon state to a background. The cast for state 0 needs anim_connect to
     * inflate as an AnimationDrawable, or it throws ClassCastException; states other than 0, 1 and
     * 2 leave the icon unchanged.
     */
    private synchronized void  IconConnectStateDisp(int i_state) {
        ImageView IV_DozBoxWork_StateConnect = findViewById(R.id.IV_DozBoxWork_StateConnect);

        if (i_state == 0) {
            IV_DozBoxWork_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxWork_StateConnect.getBackground();
            mAnimation.start();
        } else if (i_state == 1) {
            IV_DozBoxWork_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (i_state == 2) {
            IV_DozBoxWork_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Water-temperature reading from param[0]. State 2 prints the value and stops the spinner,
     * state 1 hides the text and spins the given animation, and any other state prints "--.-".
     * Every display helper below follows this three-state pattern with its own slot and
     * placeholder.
     */
    private void T_val_disp(Animation anim) {
        //Button "t воды" - температура воды
        TextView TV_DozBoxWork_T_val = findViewById(R.id.TV_DozBoxWork_T_val);
        ImageView IV_DozBoxWork_wait_T_val = findViewById(R.id.IV_DozBoxWork_wait_T_val);

        //состояние 2 - значение получено, 1 - ожидание ответа
        if (GlobalParam.param[0].GetState() == 2) {
            TV_DozBoxWork_T_val.setText(GlobalParam.param[0].GetValStr());
            TV_DozBoxWork_T_val.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_T_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_T_val.clearAnimation();
        } else if(GlobalParam.param[0].GetState() == 1) {
            // INFINITE keeps the spinner turning until one of the other branches calls
            // clearAnimation on a later refresh.
            anim.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_T_val.startAnimation(anim);
            TV_DozBoxWork_T_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_T_val.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_T_val.setText("--.-");
            TV_DozBoxWork_T_val.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_T_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_T_val.clearAnimation();
        }
    }

    /**
     * Setpoint field for param[1]. It spins the anim_small field rather than its argument, so it
     * needs RefreshStateParam to have loaded that field first.
     */
    private void T_ust_disp(Animation anim) {
        //Button "Уставка t" - Уставка t
        TextView TV_DozBoxWork_T_ust = findViewById(R.id.TV_DozBoxWork_T_ust);
        ImageView IV_DozBoxWork_wait_T_ust = findViewById(R.id.IV_DozBoxWork_wait_T_ust);

        if (GlobalParam.param[1].GetState() == 2) {
            TV_DozBoxWork_T_ust.setText(GlobalParam.param[1].GetValStr());
            TV_DozBoxWork_T_ust.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_T_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_T_ust.clearAnimation();
        } else if(GlobalParam.param[1].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_T_ust.startAnimation(anim_small);
            TV_DozBoxWork_T_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_T_ust.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_T_ust.setText("--.-");
            TV_DozBoxWork_T_ust.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_T_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_T_ust.clearAnimation();
        }
    }

    /**
     * Prints the pH reading only when param[8] is received and below 1000. A received 1000 or more
     * is not state 1 either, so it falls through to "-.-". With the pH sensor flag set, the text
     * is without_sensor instead of the number.
     */
    private void pH_val_disp(Animation anim) {
        //Button "pH" - Значение pH
        TextView TV_DozBoxWork_pH_val = findViewById(R.id.TV_DozBoxWork_pH_val);
        ImageView IV_DozBoxWork_wait_pH_val = findViewById(R.id.IV_DozBoxWork_wait_pH_val);

        if (GlobalParam.param[8].GetState() == 2 && GlobalParam.param[8].GetVal() < 1000) {
            if (pH_sensor == 0)
                TV_DozBoxWork_pH_val.setText(GlobalParam.param[8].GetValStr());
            else
                TV_DozBoxWork_pH_val.setText(R.string.without_sensor);
            TV_DozBoxWork_pH_val.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_pH_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_val.clearAnimation();
        } else if(GlobalParam.param[8].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_pH_val.startAnimation(anim);
            TV_DozBoxWork_pH_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_val.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_pH_val.setText("-.-");
            TV_DozBoxWork_pH_val.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_pH_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_val.clearAnimation();
        }
    }

    /**
     * Setpoint text from param[9], replaced by without_sensor while pH_sensor is 1; unlike the
     * reading, it has no 1000 cut-off.
     */
    private void pH_ust_disp(Animation anim) {
        //Button "pH" - уставка pH
        TextView TV_DozBoxWork_pH_ust = findViewById(R.id.TV_DozBoxWork_pH_ust);
        ImageView IV_DozBoxWork_wait_pH_ust = findViewById(R.id.IV_DozBoxWork_wait_pH_ust);

        if (GlobalParam.param[9].GetState() == 2) {
            if (pH_sensor == 0)
                TV_DozBoxWork_pH_ust.setText(GlobalParam.param[9].GetValStr());
            else
                TV_DozBoxWork_pH_ust.setText(R.string.without_sensor);
            TV_DozBoxWork_pH_ust.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_pH_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_ust.clearAnimation();
        } else if(GlobalParam.param[9].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_pH_ust.startAnimation(anim_small);
            TV_DozBoxWork_pH_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_ust.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_pH_ust.setText("-.-");
            TV_DozBoxWork_pH_ust.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_pH_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_ust.clearAnimation();
        }
    }

    /**
     * Shows param[10], which the parser fills from frame bytes 53-54 through
     * ConvMyFloatToDWordAccuracy; no sensor flag applies here.
     */
    private void pH_norm_disp(Animation anim) {
        //Button "Норма NaHCO3" - норма NaHCO3
        TextView TV_DozBoxWork_pH_norm = findViewById(R.id.TV_DozBoxWork_pH_norm);
        ImageView IV_DozBoxWork_wait_pH_norm = findViewById(R.id.IV_DozBoxWork_wait_pH_norm);

        if (GlobalParam.param[10].GetState() == 2) {
            TV_DozBoxWork_pH_norm.setText(GlobalParam.param[10].GetValStr());
            TV_DozBoxWork_pH_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_pH_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_norm.clearAnimation();
        } else if(GlobalParam.param[10].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_pH_norm.startAnimation(anim_small);
            TV_DozBoxWork_pH_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_norm.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_pH_norm.setText("---.-");
            TV_DozBoxWork_pH_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_pH_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_norm.clearAnimation();
        }
    }

    /**
     * Shows param[11], filled from bytes 69-70 by the same conversion; any state other than 1 or 2
     * gives "---.-".
     */
    private void pH_today_disp(Animation anim) {
        //Button "за сегодня NaHCO3" - за сегодня NaHCO3
        TextView TV_DozBoxWork_pH_today = findViewById(R.id.TV_DozBoxWork_pH_today);
        ImageView IV_DozBoxWork_wait_pH_today = findViewById(R.id.IV_DozBoxWork_wait_pH_today);

        if (GlobalParam.param[11].GetState() == 2) {
            TV_DozBoxWork_pH_today.setText(GlobalParam.param[11].GetValStr());
            TV_DozBoxWork_pH_today.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_pH_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_today.clearAnimation();
        } else if(GlobalParam.param[11].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_pH_today.startAnimation(anim_small);
            TV_DozBoxWork_pH_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_today.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_pH_today.setText("---.-");
            TV_DozBoxWork_pH_today.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_pH_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_pH_today.clearAnimation();
        }
    }

    /**
     * Cl reading from param[2] with the same 1000 cut-off as pH: a received 1200 shows "-.--", a
     * received 85 prints as GetValStr formats it, and Cl_sensor 1 shows without_sensor.
     */
    private void Cl_val_disp(Animation anim) {
        //Button "Cl" - значение Cl
        TextView TV_DozBoxWork_Cl_val = findViewById(R.id.TV_DozBoxWork_Cl_val);
        ImageView IV_DozBoxWork_wait_Cl_val = findViewById(R.id.IV_DozBoxWork_wait_Cl_val);

        if (GlobalParam.param[2].GetState() == 2 && GlobalParam.param[2].GetVal() < 1000) {
            if (Cl_sensor == 0)
                TV_DozBoxWork_Cl_val.setText(GlobalParam.param[2].GetValStr());
            else
                TV_DozBoxWork_Cl_val.setText(R.string.without_sensor);
            TV_DozBoxWork_Cl_val.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Cl_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_val.clearAnimation();
        } else if(GlobalParam.param[2].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Cl_val.startAnimation(anim);
            TV_DozBoxWork_Cl_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_val.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Cl_val.setText("-.--");
            TV_DozBoxWork_Cl_val.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Cl_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_val.clearAnimation();
        }
    }

    /**
     * Setpoint text from param[3], subject to the Cl sensor flag and spun with anim_small while a
     * write is pending.
     */
    private void Cl_ust_disp(Animation anim) {
        //Button "Уставка Cl" - уставка Cl
        TextView TV_DozBoxWork_Cl_ust = findViewById(R.id.TV_DozBoxWork_Cl_ust);
        ImageView IV_DozBoxWork_wait_Cl_ust = findViewById(R.id.IV_DozBoxWork_wait_Cl_ust);

        if (GlobalParam.param[3].GetState() == 2) {
            if (Cl_sensor == 0)
                TV_DozBoxWork_Cl_ust.setText(GlobalParam.param[3].GetValStr());
            else
                TV_DozBoxWork_Cl_ust.setText(R.string.without_sensor);
            TV_DozBoxWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_ust.clearAnimation();
        } else if(GlobalParam.param[3].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Cl_ust.startAnimation(anim_small);
            TV_DozBoxWork_Cl_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_ust.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Cl_ust.setText("-.--");
            TV_DozBoxWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_ust.clearAnimation();
        }
    }

    /**
     * Shows param[4], converted from frame bytes 51-52.
     */
    private void Cl_norm_disp(Animation anim) {
        //Button "Норма Cl" - норма Cl
        TextView TV_DozBoxWork_Cl_norm = findViewById(R.id.TV_DozBoxWork_Cl_norm);
        ImageView IV_DozBoxWork_wait_Cl_norm = findViewById(R.id.IV_DozBoxWork_wait_Cl_norm);

        if (GlobalParam.param[4].GetState() == 2) {
            TV_DozBoxWork_Cl_norm.setText(GlobalParam.param[4].GetValStr());
            TV_DozBoxWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_norm.clearAnimation();
        } else if(GlobalParam.param[4].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Cl_norm.startAnimation(anim_small);
            TV_DozBoxWork_Cl_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_norm.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Cl_norm.setText("---.-");
            TV_DozBoxWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_norm.clearAnimation();
        }
    }

    /**
     * Shows param[5], converted from frame bytes 67-68.
     */
    private void Cl_today_disp(Animation anim) {
        //Button "за сегодня Cl" - за сегодня Cl
        TextView TV_DozBoxWork_Cl_today = findViewById(R.id.TV_DozBoxWork_Cl_today);
        ImageView IV_DozBoxWork_wait_Cl_today = findViewById(R.id.IV_DozBoxWork_wait_Cl_today);

        if (GlobalParam.param[5].GetState() == 2) {
            TV_DozBoxWork_Cl_today.setText(GlobalParam.param[5].GetValStr());
            TV_DozBoxWork_Cl_today.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Cl_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_today.clearAnimation();
        } else if(GlobalParam.param[5].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Cl_today.startAnimation(anim_small);
            TV_DozBoxWork_Cl_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_today.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Cl_today.setText("---.-");
            TV_DozBoxWork_Cl_today.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Cl_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Cl_today.clearAnimation();
        }
    }

    /**
     * Rx reading from param[6]; values of 1000 or more fall through to "---", as with the other
     * readings.
     */
    private void Rx_val_disp(Animation anim) {
        //Button "Rx" - значение Rx
        TextView TV_DozBoxWork_Rx_val = findViewById(R.id.TV_DozBoxWork_Rx_val);
        ImageView IV_DozBoxWork_wait_Rx_val = findViewById(R.id.IV_DozBoxWork_wait_Rx_val);

        if (GlobalParam.param[6].GetState() == 2 && GlobalParam.param[6].GetVal() < 1000) {
            if (Rx_sensor == 0)
                TV_DozBoxWork_Rx_val.setText(GlobalParam.param[6].GetValStr());
            else
                TV_DozBoxWork_Rx_val.setText(R.string.without_sensor);
            TV_DozBoxWork_Rx_val.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Rx_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_val.clearAnimation();
        } else if(GlobalParam.param[6].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Rx_val.startAnimation(anim);
            TV_DozBoxWork_Rx_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_val.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Rx_val.setText("---");
            TV_DozBoxWork_Rx_val.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Rx_val.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_val.clearAnimation();
        }
    }

    /**
     * Setpoint text from param[7], with the Rx sensor flag and anim_small handled as for the other
     * setpoints.
     */
    private void Rx_ust_disp(Animation anim) {
        //Button "Уставка Rx" - уставка Rx
        TextView TV_DozBoxWork_Rx_ust = findViewById(R.id.TV_DozBoxWork_Rx_ust);
        ImageView IV_DozBoxWork_wait_Rx_ust = findViewById(R.id.IV_DozBoxWork_wait_Rx_ust);

        if (GlobalParam.param[7].GetState() == 2) {
            if (Rx_sensor == 0)
                TV_DozBoxWork_Rx_ust.setText(GlobalParam.param[7].GetValStr());
            else
                TV_DozBoxWork_Rx_ust.setText(R.string.without_sensor);
            TV_DozBoxWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_ust.clearAnimation();
        } else if(GlobalParam.param[7].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Rx_ust.startAnimation(anim_small);
            TV_DozBoxWork_Rx_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_ust.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Rx_ust.setText("---");
            TV_DozBoxWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_ust.clearAnimation();
        }
    }

    /**
     * Reads param[4], the same slot Cl_norm_disp shows, so both norm fields carry the same value
     * and state.
     */
    private void Rx_norm_disp(Animation anim) {
        //Button "Норма NaClO" - норма NaClO
        TextView TV_DozBoxWork_Rx_norm = findViewById(R.id.TV_DozBoxWork_Rx_norm);
        ImageView IV_DozBoxWork_wait_Rx_norm = findViewById(R.id.IV_DozBoxWork_wait_Rx_norm);

        if (GlobalParam.param[4].GetState() == 2) {
            TV_DozBoxWork_Rx_norm.setText(GlobalParam.param[4].GetValStr());
            TV_DozBoxWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_norm.clearAnimation();
        } else if(GlobalParam.param[4].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Rx_norm.startAnimation(anim_small);
            TV_DozBoxWork_Rx_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_norm.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Rx_norm.setText("---.-");
            TV_DozBoxWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_norm.clearAnimation();
        }
    }

    /**
     * Reads param[5], the same slot Cl_today_disp shows.
     */
    private void Rx_today_disp(Animation anim) {
        //Button "за сегодня NaClO" - за сегодня NaClO
        TextView TV_DozBoxWork_Rx_today = findViewById(R.id.TV_DozBoxWork_Rx_today);
        ImageView IV_DozBoxWork_wait_Rx_today = findViewById(R.id.IV_DozBoxWork_wait_Rx_today);

        if (GlobalParam.param[5].GetState() == 2) {
            TV_DozBoxWork_Rx_today.setText(GlobalParam.param[5].GetValStr());
            TV_DozBoxWork_Rx_today.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Rx_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_today.clearAnimation();
        } else if(GlobalParam.param[5].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Rx_today.startAnimation(anim_small);
            TV_DozBoxWork_Rx_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_today.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Rx_today.setText("---.-");
            TV_DozBoxWork_Rx_today.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Rx_today.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Rx_today.clearAnimation();
        }
    }

    /**
     * Shows param[18], converted from frame bytes 55-56.
     */
    private void o2_norm_disp(Animation anim) {
        //Button "Норма O2" - норма O2
        TextView TV_DozBoxWork_o2_norm = findViewById(R.id.TV_DozBoxWork_o2_norm);
        ImageView IV_DozBoxWork_wait_o2_norm = findViewById(R.id.IV_DozBoxWork_wait_o2_norm);

        if (GlobalParam.param[18].GetState() == 2) {
            TV_DozBoxWork_o2_norm.setText(GlobalParam.param[18].GetValStr());
            TV_DozBoxWork_o2_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_o2_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_o2_norm.clearAnimation();
        } else if(GlobalParam.param[18].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_o2_norm.startAnimation(anim_small);
            TV_DozBoxWork_o2_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_o2_norm.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_o2_norm.setText("---.-");
            TV_DozBoxWork_o2_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_o2_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_o2_norm.clearAnimation();
        }
    }

    /**
     * Shows param[19], converted from frame bytes 57-58.
     */
    private void Floc_norm_disp(Animation anim) {
        //Button "Норма флок." - норма флокулянт
        TextView TV_DozBoxWork_Floc_norm = findViewById(R.id.TV_DozBoxWork_Floc_norm);
        ImageView IV_DozBoxWork_wait_Floc_norm = findViewById(R.id.IV_DozBoxWork_wait_Floc_norm);

        if (GlobalParam.param[19].GetState() == 2) {
            TV_DozBoxWork_Floc_norm.setText(GlobalParam.param[19].GetValStr());
            TV_DozBoxWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Floc_norm.clearAnimation();
        } else if(GlobalParam.param[19].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Floc_norm.startAnimation(anim_small);
            TV_DozBoxWork_Floc_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Floc_norm.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Floc_norm.setText("---.-");
            TV_DozBoxWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Floc_norm.clearAnimation();
        }
    }

    /**
     * Shows param[20], converted from frame bytes 59-60.
     */
    private void Alg_norm_disp(Animation anim) {
        //Button "Норма альг." - норма альгецид
        TextView TV_DozBoxWork_Alg_norm = findViewById(R.id.TV_DozBoxWork_Alg_norm);
        ImageView IV_DozBoxWork_wait_Alg_norm = findViewById(R.id.IV_DozBoxWork_wait_Alg_norm);

        if (GlobalParam.param[20].GetState() == 2) {
            TV_DozBoxWork_Alg_norm.setText(GlobalParam.param[20].GetValStr());
            TV_DozBoxWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Alg_norm.clearAnimation();
        } else if(GlobalParam.param[20].GetState() == 1) {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_Alg_norm.startAnimation(anim_small);
            TV_DozBoxWork_Alg_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Alg_norm.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBoxWork_Alg_norm.setText("---.-");
            TV_DozBoxWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_DozBoxWork_wait_Alg_norm.clearAnimation();
        }
    }

    /**
     * Prints the LoadPool name indexed by param[21]. The parser keeps that index within range:
     * with four names, a byte 71 of 7 stores 0. The fallback branch only makes the text visible
     * and leaves whatever text it had.
     */
    private void PoolLoad_disp(Animation anim) {
        //Button "Нагрузка бассейна" - нагрузка бассейна
        ImageView IV_DozBoxWork_wait_PoolLoad = findViewById(R.id.IV_DozBoxWork_wait_PoolLoad);
        TextView TV_DozBox_Load = findViewById(R.id.TV_DozBoxWork_Load);

        if (GlobalParam.param[21].GetState() == 2) {
            TV_DozBox_Load.setText(GlobalParam.LoadPool[GlobalParam.param[21].GetVal()]);
            TV_DozBox_Load.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_DozBoxWork_wait_PoolLoad.clearAnimation();
        } else if(GlobalParam.param[21].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            IV_DozBoxWork_wait_PoolLoad.startAnimation(anim);
            TV_DozBox_Load.setVisibility(View.GONE);
            IV_DozBoxWork_wait_PoolLoad.setVisibility(View.VISIBLE);
        } else  {
            TV_DozBox_Load.setVisibility(View.VISIBLE);
            IV_DozBoxWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_DozBoxWork_wait_PoolLoad.clearAnimation();
        }
    }

    //выбор загрузки бассейна
    void SelCheckBox() {
        // Depends on check_box_list being filled by the open load dialog. After an exit path has
        // cleared the list, get(i) throws, and the box listeners swallow that.
        for (int i = 0; i < GlobalParam.LoadPool.length; i++) {
            check_box_list.get(i).setChecked(false);
        }
        check_box_list.get(check_pos).setChecked(true);
    }

    /**
     * Redraws every parameter field from its GlobalParam slot. It runs at start-up, after each
     * confirm and from the parser whenever no delayed refresh is pending.
     */
    private void RefreshStateParam () {


        // загрузка анимации
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // The animations are loaded before any helper runs; the setpoint, norm and today helpers
        // read the anim_small field directly, so the order matters.
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        //Button "t воды" - температура воды
        T_val_disp(anim);

        //Button "Уставка t" - уставка t
        T_ust_disp(anim);

        //Button "pH" - значение pH
        pH_val_disp(anim);

        //Button "Уставка pH" - уставка pH
        pH_ust_disp(anim);

        //Button "Норма NaHCO3" - норма NaHCO3
        pH_norm_disp(anim);

        //Button "за день NaHCO3"" - за день NaHCO3
        pH_today_disp(anim);

        //Button "Cl" - значение Cl
        Cl_val_disp(anim);

        //Button "Уставка Cl" - уставка Cl
        Cl_ust_disp(anim);

        //Button "Норма NaClO" - норма NaClO
        Cl_norm_disp(anim);

        //Button "за день NaClO" - за день NaClO
        Cl_today_disp(anim);

        //Button "Rx" - значение Rx
        Rx_val_disp(anim);

        //Button "Уставка Rx" - уставка Rx
        Rx_ust_disp(anim);

        //Button "Норма NaClO" - норма NaClO
        Rx_norm_disp(anim);

        //Button "Норма O2" - норма O2
        o2_norm_disp(anim);

        //Button "Норма флок." - норма флокулянта
        Floc_norm_disp(anim);

        //Button "Норма альг." - норма альгецид
        Alg_norm_disp(anim);

        //Button "За сегодня NaClO" - за сегодня NaClO
        Rx_today_disp(anim);

        //Button "Нагрузка бассейна" - нагрузка бассейна
        PoolLoad_disp(anim);

    }

    /**
     * Builds the 12-byte write request: device code, two zero bytes, five password bytes, then
     * address and value as two bytes each, high byte first. Only the low 16 bits of each int
     * survive: d = 725 gives 0x02 0xD5, and d = 70000 goes out as 0x11 0x70.
     */
    private void SendReqSaveParam (int addr_elem, int d) {
        byte[] cmd = null;

        cmd = new byte[12];
        //номер команды
        cmd[0] = GlobalParam.BLE_CODE_DEV_CURR;
        cmd[1] = 0x00; //номер пакета
        cmd[2] = 0x00; //кол-во пакетов
        // пароль
        byte [] P_bytes = GlobalParam.ble_password.getBytes();
        cmd[3] = P_bytes[0];
        cmd[4] = P_bytes[1];
        cmd[5] = P_bytes[2];
        cmd[6] = P_bytes[3];
        cmd[7] = P_bytes[4];
        //адрес управляемой величины
        cmd[8] = (byte)( (addr_elem>>8) & 0xFF);
        cmd[9] = (byte)(addr_elem & 0xFF);
        //записываемое значение
        cmd[10] = (byte)( (d>>8) & 0xFF);
        cmd[11] = (byte)(d & 0xFF);
        //поехали !!!
        if (mBluetoothLeService != null) {
            // Queues the frame only while the link reports STATE_CONNECTED. The numeric arguments
            // and queue type go straight to the service's resend queue.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(cmd,
                        cmd.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                    MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Raised whenever the service is bound, even when nothing was queued.
            // ParsingAnswerServer then skips one global state reset and clears the flag.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }


    //класс отсчета времени
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's thread and does no UI work; the empty message hands control to
         * handler_tim on the main thread.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        } }

    //тик времени ядра
    void TimerTick() {
        // Only ever shows the two blocks. Nothing here hides them after a disconnect, so they stay
        // visible until the activity ends; the views are looked up anew on every 100 ms tick.
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            LinearLayout LL_DozBoxWork_btn_T_main = findViewById(R.id.LL_DozBoxWork_btn_T_main);
            LinearLayout LL_DozBoxWork_editPoolLoad = findViewById(R.id.LL_DozBoxWork_editPoolLoad);

            LL_DozBoxWork_btn_T_main.setVisibility(View.VISIBLE);
            LL_DozBoxWork_editPoolLoad.setVisibility(View.VISIBLE);
        }
    }

    //парсинг приходящей строки //по протоколу
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Decodes one status frame by fixed offsets. Bytes 8-10 give the clock text, two-byte
        // pairs from 21 to 70 feed the param slots, 71 is the load index and 72 the mode, and
        // 15-20 plus 73 are status and alarm bit fields. Slot values are written first; states and
        // fields refresh only at the end.
        int len = rx_mess.length;
        // Java bytes are signed, but each mask below tests only the low eight bits: (byte)0x80 &
        // 0x80 is still 0x80, so the tests hold for any byte value.
        byte aw_status = rx_mess[15];
        byte aw_status2 = rx_mess[16];
        byte aw_alarm = rx_mess[17];
        byte aw_alarm_lev = rx_mess[18];
        byte aw_dev_flags5 = rx_mess[19];
        byte aw_dev_flags6 = rx_mess[20];
        byte aw_sens_alarm = rx_mess[73];

        //время пула
        TextView TV_DozBoxWork_Time = findViewById(R.id.TV_DozBoxWork_Time);
        // The time text joins bytes 10, 9 and 8 with colons, in that order, each converted by
        // MyConvert.ConvByteToStr.
        TV_DozBoxWork_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]));

        //pH val
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]));

        //pH ust
        GlobalParam.param[9].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]));
        // Limits arrive with every frame, so the next pH dialog sizes its slider from the device's
        // current range.
        GlobalParam.param[9].SetValMin(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
        GlobalParam.param[9].SetValMax(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));

        //pH norm
        GlobalParam.param[10].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[53], rx_mess[54])));

        //pH today
        GlobalParam.param[11].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[69], rx_mess[70])));


        //Rx val
        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[47], rx_mess[48]));

        //Rx ust
        GlobalParam.param[7].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        // Rx limits feed the Rx dialog's slider range and offset in the same way.
        GlobalParam.param[7].SetValMin(MyConvert.ConvByteToInt(rx_mess[33], rx_mess[34]));
        GlobalParam.param[7].SetValMax(MyConvert.ConvByteToInt(rx_mess[35], rx_mess[36]));


        //Cl val
        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[49], rx_mess[50]));
        //Cl ust
        GlobalParam.param[3].SetVal(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        GlobalParam.param[3].SetValMin(MyConvert.ConvByteToInt(rx_mess[37], rx_mess[38]));
        GlobalParam.param[3].SetValMax(MyConvert.ConvByteToInt(rx_mess[39], rx_mess[40]));

        //Cl norm
        GlobalParam.param[4].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52])));

        //Cl today
        GlobalParam.param[5].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[67], rx_mess[68])));

        //t val
        GlobalParam.param[0].SetVal(MyConvert.ConvByteToInt(rx_mess[61], rx_mess[62]));

        //t ust
        GlobalParam.param[1].SetVal(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28]));
        // Temperature setpoint limits feed the temperature dialog's slider range and offset.
        GlobalParam.param[1].SetValMin(MyConvert.ConvByteToInt(rx_mess[41], rx_mess[42]));
        GlobalParam.param[1].SetValMax(MyConvert.ConvByteToInt(rx_mess[43], rx_mess[44]));

        //o2_norm
        GlobalParam.param[18].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[55], rx_mess[56])));
        //Floc_norm
        GlobalParam.param[19].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[57], rx_mess[58])));
        //Alg_norm
        GlobalParam.param[20].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[59], rx_mess[60])));
        //нагрузка
        if (rx_mess[71] <= (GlobalParam.LoadPool.length-1) && rx_mess[71] >= 0)
            GlobalParam.param[21].SetVal(rx_mess[71]);
        else
            GlobalParam.param[21].SetVal(0);

        //режим дезинфекции
        disinf_mode = rx_mess[72];

        //включение выключение кнопок установки параметров
        LinearLayout LL_DozBox_btn_pH_main = findViewById(R.id.LL_DozBoxWork_btn_pH_main);
        // The load byte before this was accepted only within 0..LoadPool.length-1. A negative
        // signed byte, or one past the end, stores 0, so PoolLoad_disp and the load dialog can
        // index LoadPool with it.
        LinearLayout LL_DozBox_btn_Cl_main = findViewById(R.id.LL_DozBoxWork_btn_Cl_main);
        LinearLayout LL_DozBox_btn_Rx_main = findViewById(R.id.LL_DozBoxWork_btn_Rx_main);
        LinearLayout LL_DozBox_btn_o2_main = findViewById(R.id.LL_DozBoxWork_btn_o2_main);
        // Only four mode codes change the blocks: CL shows pH and Cl, RX shows pH and Rx, O2 shows
        // pH and O2, O2_CL shows pH, O2 and Cl. Modes CL_RX and RX_CL, or any other byte, leave
        // visibility as it was, which after onCreate means hidden.
        if (disinf_mode == DISINF_MODE_CL) {
            LL_DozBox_btn_pH_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_Rx_main.setVisibility(View.GONE);
            LL_DozBox_btn_o2_main.setVisibility(View.GONE);
        } else if (disinf_mode == DISINF_MODE_RX) {
            LL_DozBox_btn_pH_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_Cl_main.setVisibility(View.GONE);
            LL_DozBox_btn_Rx_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_o2_main.setVisibility(View.GONE);
        } else if (disinf_mode == DISINF_MODE_O2) {
            LL_DozBox_btn_pH_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_o2_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_Cl_main.setVisibility(View.GONE);
            LL_DozBox_btn_Rx_main.setVisibility(View.GONE);
        } else if (disinf_mode == DISINF_MODE_O2_CL){
            LL_DozBox_btn_pH_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_o2_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_DozBox_btn_Rx_main.setVisibility(View.GONE);
        }

        //Сигнализация внешнего оборудования
        LinearLayout LL_DozBox_alarm_ext = findViewById(R.id.LL_DozBoxWork_alarm_ext);
        // In byte 17, bit 0x01 drives the external-equipment alarm, 0x80 the flow alarm and 0x10
        // the filter alarm. Each block is set on every frame, so it hides again as soon as its bit
        // drops.
        if ((aw_alarm & 0x01) != 0)
            LL_DozBox_alarm_ext.setVisibility(View.VISIBLE);
        else
            LL_DozBox_alarm_ext.setVisibility(View.GONE);

        //Сигнализация Внешний датчик протока
        LinearLayout LL_DozBox_alarm_potok = findViewById(R.id.LL_DozBoxWork_alarm_potok);
        if ((aw_alarm & 0x80) != 0)
            LL_DozBox_alarm_potok.setVisibility(View.VISIBLE);
        else
            LL_DozBox_alarm_potok.setVisibility(View.GONE);
        
        //Сигнализация Фильтр
        LinearLayout LL_DozBox_alarm_filter = findViewById(R.id.LL_DozBoxWork_alarm_filter);
        if ((aw_alarm & 0x10) != 0)
            LL_DozBox_alarm_filter.setVisibility(View.VISIBLE);
        else
            LL_DozBox_alarm_filter.setVisibility(View.GONE);
        
        //Сигнализация Уровень pH
        LinearLayout LL_DozBox_alarm_level_pH = findViewById(R.id.LL_DozBoxWork_alarm_level_pH);
        // Byte 18 carries level bits: 0x01 pH, 0x02 or 0x04 Cl, 0x08 O2, 0x10 flocculant, 0x20
        // algaecide. Bits 0x40 and 0x80 switch the flocculant and algaecide buttons instead of
        // alarms.
        if ((aw_alarm_lev & 0x01) != 0) {
            LL_DozBox_alarm_level_pH.setVisibility(View.VISIBLE);
        }
        else
            LL_DozBox_alarm_level_pH.setVisibility(View.GONE);

        //Сигнализация Уровень Cl
        LinearLayout LL_DozBox_alarm_level_Cl = findViewById(R.id.LL_DozBoxWork_alarm_level_Cl);
        // Either Cl bit raises the alarm: 0x02 alone, 0x04 alone or both.
        if ((aw_alarm_lev & 0x02) != 0 || (aw_alarm_lev & 0x04) != 0) {
            LL_DozBox_alarm_level_Cl.setVisibility(View.VISIBLE);
        }
        else
            LL_DozBox_alarm_level_Cl.setVisibility(View.GONE);

        //Сигнализация Уровень O2
        LinearLayout LL_DozBox_alarm_level_o2 = findViewById(R.id.LL_DozBoxWork_alarm_level_o2);
        if ((aw_alarm_lev & 0x08) != 0) {
            LL_DozBox_alarm_level_o2.setVisibility(View.VISIBLE);
        }
        else
            LL_DozBox_alarm_level_o2.setVisibility(View.GONE);

        //Сигнализация Уровень флок.
        LinearLayout LL_DozBox_alarm_level_Floc = findViewById(R.id.LL_DozBoxWork_alarm_level_Floc);
        if ((aw_alarm_lev & 0x10) != 0) {
            LL_DozBox_alarm_level_Floc.setVisibility(View.VISIBLE);
        }
        else
            LL_DozBox_alarm_level_Floc.setVisibility(View.GONE);

        //Сигнализация Уровень альг.
        LinearLayout LL_DozBox_alarm_level_Alg = findViewById(R.id.LL_DozBoxWork_alarm_level_Alg);
        if ((aw_alarm_lev & 0x20) != 0) {
            LL_DozBox_alarm_level_Alg.setVisibility(View.VISIBLE);
        }
        else
            LL_DozBox_alarm_level_Alg.setVisibility(View.GONE);
        
        //кнопка флокулянта
        LinearLayout LL_DozBox_btn_Floc_main = findViewById(R.id.LL_DozBoxWork_btn_Floc_main);
        // The flocculant button follows bit 0x40 of the same level byte, so it can appear and
        // vanish from one frame to the next.
        if ((aw_alarm_lev & 0x40) != 0) {
            LL_DozBox_btn_Floc_main.setVisibility(View.VISIBLE);
        }
        else
            LL_DozBox_btn_Floc_main.setVisibility(View.GONE);

        //кнопка альгецида
        LinearLayout LL_DozBox_btn_Alg_main = findViewById(R.id.LL_DozBoxWork_btn_Alg_main);
        if ((aw_alarm_lev & 0x80) != 0) {
            LL_DozBox_btn_Alg_main.setVisibility(View.VISIBLE);
        }
        else
            LL_DozBox_btn_Alg_main.setVisibility(View.GONE);

        //Сигнализация если датчик pH отсутствует или вышел за границы измерения
        LinearLayout LL_DozBoxWork_al_sens_pH = findViewById(R.id.LL_DozBoxWork_al_sens_pH);
        // Byte 73, the last one read, holds the sensor alarms: 0x20 for pH, 0x40 for Cl and 0x80
        // for Rx.
        if ((aw_sens_alarm & 0x20) != 0) {
            LL_DozBoxWork_al_sens_pH.setVisibility(View.VISIBLE);
        }
        else {
            LL_DozBoxWork_al_sens_pH.setVisibility(View.GONE);
        }

        //Сигнализация если датчик Cl отсутствует
        LinearLayout LL_DozBoxWork_al_sens_Cl = findViewById(R.id.LL_DozBoxWork_al_sens_Cl);
        if ((aw_sens_alarm & 0x40) != 0) {
            LL_DozBoxWork_al_sens_Cl.setVisibility(View.VISIBLE);
        }
        else {
            LL_DozBoxWork_al_sens_Cl.setVisibility(View.GONE);
        }

        //Сигнализация если датчик Rx отсутствует
        LinearLayout LL_DozBoxWork_al_sens_Rx = findViewById(R.id.LL_DozBoxWork_al_sens_Rx);
        if ((aw_sens_alarm & 0x80) != 0) {
            LL_DozBoxWork_al_sens_Rx.setVisibility(View.VISIBLE);
        }
        else {
            LL_DozBoxWork_al_sens_Rx.setVisibility(View.GONE);
        }

        //pH sensor
        if ((aw_status & 0x01) != 0) {
            // Sensor flags are set after the slots and before the refresh at the end, so when that
            // refresh runs it already shows without_sensor for this frame.
            pH_sensor = 1;
        }
        else {
            pH_sensor = 0;
        }

        //Cl sensor
        if ((aw_status & 0x04) != 0) {
            Cl_sensor = 1;
        }
        else {
            Cl_sensor = 0;
        }

        //Rx sensor
        if ((aw_status & 0x10) != 0) {
            Rx_sensor = 1;
        }
        else {
            Rx_sensor = 0;
        }

        //Расшифровка состояния
        StatusString.StatusStringDozBox(mStatusString, aw_status, aw_status2, aw_alarm, aw_alarm_lev, aw_dev_flags5, aw_dev_flags6, aw_sens_alarm, disinf_mode);

        //статус выдачи запроса на запись уставок в плату управления
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            //устанавливаем флаги всех параметров как YES и конвертируем данные для их корректного вывода на экран
            GlobalParam.SetParamStateAllYes();
            // With the flag false, every state becomes received and all fields redraw with this
            // frame's values. With the flag true, set by SendReqSaveParam, this frame only clears
            // it, so the spinners from a confirm survive one frame and the next one refreshes.
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

	private void btnFinish() {
	}
	
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared in onPause and set in onServiceConnected, so after any pause this
        // asks for a bind again.
        if (mIsBounding == false) {
            doBindService();
        }
        // Binding completes later through mServiceConnection, so on the first resume the reference
        // is still null and nothing is forwarded.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
        if (mStatusString != null)
            mStatusString.resetState();
    }

    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Both flags drop here; the service reference is kept, and only ResendPause is forwarded.
		fl_is_connected = false;
		mIsBounding = false;
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }
    
    // вызывается когда Activity перестает быть видимой
    protected void onStop() {
        // Any stop ends this screen: the Timer is cancelled and finish() is called, so coming back
        // means a fresh onCreate with a new Timer.
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    
    protected void onDestroy() {
        super.onDestroy();
        // After the Back or cb_Finish path has already unbound, mIsBound is false and this call
        // does nothing.
        doUnbindService();
    }
    
    /**
     * Stores the local service and registers cbBLEServ before OpenBLE, so frames from the opened
     * link reach this activity; then marks binding as done.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) rawBinder).getService();
            mBluetoothLeService.SetInterfaceCB (cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        
        // Called when the connection to the service is lost. Clearing the reference makes
        // TimerTick and SendReqSaveParam skip the service until a new bind connects.
        public void onServiceDisconnected(ComponentName classname) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }};
    
    /**
     * Starts true and guards unbindService, so repeated unbind calls do nothing until
     * doBindService sets it again.
     */
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;
    
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; the connection is delivered
        // later through mServiceConnection, not inside this call.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    
    void doUnbindService() {
        if(mIsBound) {
            if (mBluetoothLeService != null) {
                // CloseBLE runs before unbinding, while the reference is still usable; the
                // reference itself stays set after unbindService.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

}
