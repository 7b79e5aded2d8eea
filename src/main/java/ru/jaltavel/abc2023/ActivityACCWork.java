/*
 * Drives one device-monitoring screen over Bluetooth LE. It binds to BluetoothLeService, receives
 * fixed-layout status frames through a callback, copies their fields into the shared
 * GlobalParam.param slots, and redraws values, alarms and panels from those slots. Each value view
 * follows its slot's state: 2 shows the value, 1 shows a spinning wait icon, and other states
 * mostly show a dash placeholder. Edit dialogs change a setpoint slot locally, send a 12-byte
 * write request holding an element address and a 16-bit value, and mark the slot as pending. A 100
 * ms timer reveals the temperature and pool-load panels once the service reports a connection, and
 * lifecycle callbacks bind, pause, resume and close the service link.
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
 * Screen activity whose fields hold the bound service, the sensor-presence flags and the dialog
 * selection state. GlobalParam is the shared store: the frame parser and the edit dialogs both
 * write into it, and each display method reads from it. The two paths therefore meet only through
 * those slots and through RefreshStateParam.
 */
public class ActivityACCWork extends AppCompatActivity {
    public final String TAG = "ActivityACCWork";

    private StatusString mStatusString;

    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Set by doBindService and cleared by doUnbindService. It guards unbindService, so when both
     * the back button and onDestroy call doUnbindService, the close and unbind run only on the
     * first call.
     */
    boolean mIsBound = true;
    /**
     * Set when onServiceConnected runs, and cleared in onPause and onServiceDisconnected. onResume
     * binds only while it is false, so each resume that follows a pause issues a new bindService
     * call.
     */
    boolean mIsBounding = false;

    // Для обмена с сервером
    private static final int LEN_WAIT_READ = 74;
    /**
     * These two lengths are copied into GlobalParam in onCreate as the current sizes. The read
     * length of 74 matches the highest index ParsingAnswerServer reads, rx_mess[73], so any frame
     * shorter than that would throw there. The write length is passed again as the expected answer
     * size in SendReqSaveParam.
     */
    private static final int LEN_WAIT_WRITE = 1;

    // Типы обеззараживающий
    private static final int DISINF_MODE_CL_RX     = 0;
    /**
     * Values of the mode byte rx_mess[72]. ParsingAnswerServer compares the received byte against
     * them to choose which of the pH, Cl, Rx and O2 panels are visible.
     */
    private static final int DISINF_MODE_RX_CL     = 1;
    private static final int DISINF_MODE_CL           = 2;
    private static final int DISINF_MODE_RX           = 3;
    private static final int DISINF_MODE_O2           = 4;
    private static final int DISINF_MODE_O2_CL        = 5;


    /**
     * Holds the last received mode. It starts as CL_RX, the value 0, until the first frame
     * arrives.
     */
    private static int disinf_mode = DISINF_MODE_CL_RX;

    /**
     * Set to true by the cb_IsConn callback and reset to false in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Cancelled in onStop. Because onStop also finishes the activity, a fresh timer is only
     * created by a new onCreate.
     */
    private Timer timer;
    private Handler handler_tim;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Methods that can run
     * before binding test it for null before calling into it.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Sensor flags taken from status byte field1, where 1 means the bit is set. While a flag is 1,
     * the matching value and setpoint views show the without_sensor string and the matching edit
     * dialog refuses to open. They are refreshed on each parsed frame before the redraw.
     */
    private int pH_sensor = 0;
    private int Cl_sensor = 0;
    private int Rx_sensor = 0;

    // Анимация
    AnimationDrawable mAnimation;
    /**
     * Rotation animations reloaded by each RefreshStateParam call. anim is the larger spinner,
     * used by the measured-value and pool-load views. anim_small is the smaller one; the setpoint
     * and amount views use it regardless of the argument they receive.
     */
    Animation anim;
    Animation anim_small;
    /**
     * Index of the chosen pool-load option while the load dialog is open. It is seeded from
     * param[21], changed by each box click and sent as the value on confirm.
     */
    private int check_pos;
    /**
     * Holds the load dialog's four check boxes in order, so index i maps to LoadPool[i]. It is
     * cleared when a dialog closes through its back icon, the confirm button or the back key.
     */
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the frame sizes and characteristic, starts the tick and fills the header from the
        // selected device. It then hides the optional panels, draws the initial state and wires
        // the edit handlers. Binding is left to onResume, which runs after this.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_work);

        // Задаем текущий размер данных
        GlobalParam.LEN_WAIT_READ_CURR   = LEN_WAIT_READ;
        // The current frame sizes and characteristic live in GlobalParam, so they are set here
        // before onResume binds the service for this screen.
        GlobalParam.LEN_WAIT_WRITE_CURR  = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR     = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;



        // Интервальный таймер
        handler_tim = new Handler() {
            // The handler runs on the looper of the thread that built it, the main thread here.
            // This lets TimerTick touch views even though the Timer fires on its own thread.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick runs immediately, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new ActivityACCWork.UpdateTimeTask(), 0, 100);

        // Вытаскиваем адрес и имя устройства c пред окна
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // GlobalParam.BLE_Sel_Device must already be set by the previous screen. The display name
        // comes from ActivityMainWin.GetDeviceMyName, given the address and the device's reported
        // name. The address is also stored as GlobalParam.currDeviceAddress.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // Вытаскиваем имя бассейна из сохраненных праметров
        TextView TV_ACCWork_TopNamePool = findViewById(R.id.TV_ACCWork_TopNamePool);
        TV_ACCWork_TopNamePool.setText(mDeviceName);

        // Вытаскиваем адрес бассейна
        TextView TV_ACCWork_TopAddrPool = findViewById(R.id.TV_ACCWork_TopAddrPool);
        TV_ACCWork_TopAddrPool.setText(mDeviceAddress);

        // Отображение статуса
        mStatusString = new StatusString(this, 6);
        // The status strip is a custom view added at runtime into the layout container.
        // ParsingAnswerServer feeds it the raw status bytes through StatusString.StatusStringACC,
        // and onResume resets it.
        LinearLayout LL_ACCWork_Status = findViewById(R.id.LL_ACCWork_Status);
        LL_ACCWork_Status.addView(mStatusString);

        // Вытаскиваем кнопки устр-ва
        ImageButton IB_ACCWork_Edit_T = findViewById(R.id.IB_ACCWork_Edit_T);
        ImageButton IB_ACCWork_Edit_pH = findViewById(R.id.IB_ACCWork_Edit_pH);
        ImageButton IB_ACCWork_Edit_Cl = findViewById(R.id.IB_ACCWork_Edit_Cl);
        ImageButton IB_ACCWork_Edit_Rx = findViewById(R.id.IB_ACCWork_Edit_Rx);
        // блоки отображения параметров
        LinearLayout LL_ACCWork_btn_T_main = findViewById(R.id.LL_ACCWork_btn_T_main);
        LinearLayout LL_ACCWork_btn_pH_main = findViewById(R.id.LL_ACCWork_btn_pH_main);
        LinearLayout LL_ACCWork_btn_Cl_main = findViewById(R.id.LL_ACCWork_btn_Cl_main);
        LinearLayout LL_ACCWork_btn_Rx_main = findViewById(R.id.LL_ACCWork_btn_Rx_main);
        LinearLayout LL_ACCWork_btn_o2_main = findViewById(R.id.LL_ACCWork_btn_o2_main);
        LinearLayout LL_ACCWork_btn_Floc_main = findViewById(R.id.LL_ACCWork_btn_Floc_main);
        LinearLayout LL_ACCWork_btn_Alg_main = findViewById(R.id.LL_ACCWork_btn_Alg_main);
        // Состав бассейна
        LinearLayout LL_ACCWork_editPoolLoad = findViewById(R.id.LL_ACCWork_editPoolLoad);
        // Аварии Найтрон
        LinearLayout LL_ACCWork_alarm_filter = findViewById(R.id.LL_ACCWork_alarm_filter);
        LinearLayout LL_ACCWork_alarm_ext = findViewById(R.id.LL_ACCWork_alarm_ext);
        LinearLayout LL_ACCWork_alarm_potok = findViewById(R.id.LL_ACCWork_alarm_potok);
        LinearLayout LL_ACCWork_alarm_kran_blocked = findViewById(R.id.LL_ACCWork_alarm_kran_blocked);
        // Аварии Модуля
        LinearLayout LL_ACCWork_alarm_level_pH = findViewById(R.id.LL_ACCWork_alarm_level_pH);
        LinearLayout LL_ACCWork_alarm_level_Cl = findViewById(R.id.LL_ACCWork_alarm_level_Cl);
        LinearLayout LL_ACCWork_alarm_level_o2 = findViewById(R.id.LL_ACCWork_alarm_level_o2);
        LinearLayout LL_ACCWork_alarm_level_Floc = findViewById(R.id.LL_ACCWork_alarm_level_Floc);
        LinearLayout LL_ACCWork_alarm_level_Alg = findViewById(R.id.LL_ACCWork_alarm_level_Alg);

        // Неисправности датчика
        LinearLayout LL_ACCWork_al_sens_pH = findViewById(R.id.LL_ACCWork_al_sens_pH);
        LinearLayout LL_ACCWork_al_sens_Cl = findViewById(R.id.LL_ACCWork_al_sens_Cl);
        LinearLayout LL_ACCWork_al_sens_Rx = findViewById(R.id.LL_ACCWork_al_sens_Rx);

        //  при запуске скрываем все окна параметров
        LL_ACCWork_btn_T_main .setVisibility(View.GONE);

        // Panels stay hidden until something reveals them. The temperature and pool-load panels
        // wait for TimerTick to see a live connection. The pH, Cl, Rx and O2 panels wait for a
        // frame's mode byte to select them. The flocculant and algicide panels and all alarm rows
        // wait for their status bits to be set.
        LL_ACCWork_editPoolLoad .setVisibility(View.GONE);



        LL_ACCWork_btn_pH_main.setVisibility(View.GONE);
        LL_ACCWork_btn_Cl_main.setVisibility(View.GONE);
        LL_ACCWork_btn_Rx_main.setVisibility(View.GONE);
        LL_ACCWork_btn_o2_main.setVisibility(View.GONE);

        LL_ACCWork_btn_Floc_main.setVisibility(View.GONE);
        LL_ACCWork_btn_Alg_main.setVisibility(View.GONE);

        LL_ACCWork_alarm_filter.setVisibility(View.GONE);
        LL_ACCWork_alarm_ext.setVisibility(View.GONE);
        LL_ACCWork_alarm_potok.setVisibility(View.GONE);
        LL_ACCWork_alarm_kran_blocked.setVisibility(View.GONE);
        LL_ACCWork_alarm_level_pH.setVisibility(View.GONE);
        LL_ACCWork_alarm_level_Cl.setVisibility(View.GONE);
        LL_ACCWork_alarm_level_o2.setVisibility(View.GONE);
        LL_ACCWork_alarm_level_Floc.setVisibility(View.GONE);
        LL_ACCWork_alarm_level_Alg.setVisibility(View.GONE);

        LL_ACCWork_al_sens_pH.setVisibility(View.GONE);
        LL_ACCWork_al_sens_Cl.setVisibility(View.GONE);
        LL_ACCWork_al_sens_Rx.setVisibility(View.GONE);

        // GlobalParam sets the slot states before the first draw. RefreshStateParam then picks
        // value, spinner or placeholder for each slot from those states.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // установка темп. воды
        IB_ACCWork_Edit_T.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // Для того, чтобы параметр выставить, надо, чтобы он вообще был в ACC
                if(GlobalParam.param[0].GetState() == 2) {

                    // The dialog opens only when the measured temperature slot param[0] is in
                    // state 2, yet its fields read and write the setpoint slot param[1]. Any
                    // exception while building it is swallowed, which leaves whatever part was
                    // already set up.
                    final Dialog dialog = new Dialog(ActivityACCWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm = dialog.findViewById(R.id.button_confirm);

                        // Наименование текущего параметра
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Температура воды");

                        // Наименование бассейна
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);

                        // Заполнение полей
                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);
                        // The three labels come straight from the slot's own string forms. They
                        // are filled before the seek bar's range is set.
                        TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[1].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[1].GetValMaxStr());

                        // The dialog is shown before the button and seek bar listeners are
                        // attached. All of this runs in the same main-thread call, so no click can
                        // arrive in between.
                        dialog.show();
                        btn_minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Steps by exactly one unit. setProgress clamps to 0..max and
                                    // fires the change listener, so the plus and minus buttons
                                    // also update param[1] and both labels.
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + 1);
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        // Метод нажатия кнопки ОК
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // State 1 marks the setpoint as pending. SendReqSaveParam also
                                    // sets the service's delay flag, so the next frame skips the
                                    // redraw and the spinner stays up until a later frame redraws.
                                    GlobalParam.param[1].SetState(1);

                                    // The value sent is min plus progress, the same value the
                                    // change listener already stored. Example: min 100 and
                                    // progress 150 send 250. That is packed as address bytes 0x03
                                    // 0x16 for 790 and value bytes 0x00 0xFA.
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                    // Посылаем запрос сохранения
                                    SendReqSaveParam(790, GlobalParam.param[1].GetValMin() + seekBar.getProgress());

                                    // The state is set to 1 again after the send, so
                                    // RefreshStateParam hides the setpoint text and spins
                                    // anim_small.
                                    GlobalParam.param[1].SetState(1);

                                    RefreshStateParam();

                                    // Анимация по нажатию
                                    T_ust_disp(anim);

                                    // Closes the dialog after the request is queued and the screen
                                    // redrawn.
                                    dialog.cancel();
                                } catch (Exception ignored){}
                            }
                        });

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                        int color = ContextCompat.getColor(ActivityACCWork.this,R.color.colorOrangeAcon100);
                        // The orange tint goes on both the track and the thumb with SRC_ATOP, so
                        // the drawables keep their shape and only their colour changes.
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                        // The bar counts from zero, so its range is shifted by the slot minimum.
                        // Example: min 100, max 400 and value 250 give a bar maximum of 300 at
                        // progress 150, and moving to progress 160 stores 260. This setProgress
                        // runs before the listener is attached, so opening the dialog does not
                        // write the slot.
                        seekBar.setMax(GlobalParam.param[1].GetValMax() - GlobalParam.param[1].GetValMin());
                        seekBar.setProgress(GlobalParam.param[1].GetVal() - GlobalParam.param[1].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                // The main screen's setpoint text is looked up on the activity,
                                // not the dialog, so it mirrors the dialog while the user drags.
                                TextView TV_ACC_T_ust = findViewById(R.id.TV_ACCWork_T_ust);

                                // Every progress change writes the slot at once, whether it comes
                                // from touch or from the plus and minus buttons. A value moved and
                                // then dismissed with Back stays in param[1] and on the main
                                // screen until a parsed frame overwrites the slot.
                                GlobalParam.param[1].SetVal(GlobalParam.param[1].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                                TV_ACC_T_ust.setText(GlobalParam.param[1].GetValStr());

                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });

                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Clears the shared list and closes the dialog without sending
                                    // anything.
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ignored){}
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }
        });

        // установка уровня рН
        View.OnClickListener onPhEditClick =  new View.OnClickListener() {
                    @Override

                    public void onClick(View v) {

                        // Для того, чтобы параметр выставить, надо, чтобы он вовзе был в ACC
                        if(GlobalParam.param[8].GetState() == 2 && pH_sensor == 0) {

                            // Unlike the temperature dialog, this one also needs pH_sensor to be
                            // 0, so it stays closed while field1 bit 0x01 is set. Opening is gated
                            // on the reading slot param[8], while editing works on the setpoint
                            // slot param[9].
                            final Dialog dialog = new Dialog(ActivityACCWork.this, R.style.DialogStyle);
                            try {
                                dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                                ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                                ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                                Button button_confirm = dialog.findViewById(R.id.button_confirm);

                                // Наименование текущего параметра
                                TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                                TV_dlg_name_param.setText("pH");

                                // Наименование бассейна
                                TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                                TV_dlg_pool_name.setText(mDeviceName);

                                // Заполнение полей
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
                                            // Steps by the slot's GetStep value instead of one.
                                            // Example: with step 5, progress 12 moves to 7 or 17,
                                            // clamped to 0..max; the change listener then stores
                                            // the new value.
                                            seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[9].GetStep());
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });

                                btn_plus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                            seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[9].GetStep());
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });

                                // Метод нажатия кнопки ОК
                                button_confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            GlobalParam.param[9].SetState(1);

                                            // Address 20 receives min plus progress. Example: min
                                            // 650 and progress 70 send 720, packed as value bytes
                                            // 0x02 0xD0.
                                            SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                            // Посылаем запрос сохранения
                                            SendReqSaveParam(20, GlobalParam.param[9].GetValMin() + seekBar.getProgress());

                                            GlobalParam.param[9].SetState(1);
                                            // Redraws first, then calls pH_ust_disp again with
                                            // anim. In state 1 that method ignores its argument
                                            // and uses anim_small.
                                            RefreshStateParam();

                                            // Анимация по нажатию
                                            pH_ust_disp(anim);

                                            dialog.cancel();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });

                                SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                int color = ContextCompat.getColor(ActivityACCWork.this, R.color.colorOrangeAcon100);
                                seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                                seekBar.setMax(GlobalParam.param[9].GetValMax() - GlobalParam.param[9].GetValMin());
                                seekBar.setProgress(GlobalParam.param[9].GetVal() - GlobalParam.param[9].GetValMin());
                                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                        TextView TV_ACC_pH_ust = findViewById(R.id.TV_ACCWork_pH_ust);

                                        // Writes param[9] directly from the bar position, so the
                                        // pH setpoint on the main screen follows the drag.
                                        GlobalParam.param[9].SetVal(GlobalParam.param[9].GetValMin() + progress);

                                        TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                                        TV_ACC_pH_ust.setText(GlobalParam.param[9].GetValStr());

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
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                            } catch (Exception ignored) {
                            }
                        }
                    }
                };

        IB_ACCWork_Edit_pH.setOnClickListener(onPhEditClick);

        // установка дезинфицирующего вещества Cl
        View.OnClickListener onClEditClick = new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // Для того, чтобы параметр выставить, надо, чтобы он вовзе был в ACC
                if(GlobalParam.param[2].GetState() == 2 && Cl_sensor == 0) {

                    // Follows the pH flow for the Cl setpoint param[3], gated on the reading slot
                    // param[2] and on Cl_sensor. Its plus and minus buttons step by one, not by
                    // GetStep.
                    final Dialog dialog = new Dialog(ActivityACCWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm = dialog.findViewById(R.id.button_confirm);

                        // Наименование текущего параметра
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Cl");

                        // Наименование бассейна
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);

                        // Заполнение полей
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
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + 1);
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        // Метод нажатия кнопки ОК
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[3].SetState(1);

                                    // Address 40 receives min plus progress. Example: min 0 and
                                    // progress 35 send 35, packed as 0x00 0x23.
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                    // Посылаем запрос сохранения
                                    SendReqSaveParam(40, GlobalParam.param[3].GetValMin() + seekBar.getProgress());

                                    GlobalParam.param[3].SetState(1);
                                    RefreshStateParam();

                                    // Анимация по нажатию
                                    Cl_ust_disp(anim);

                                    dialog.cancel();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                        int color = ContextCompat.getColor(ActivityACCWork.this,R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                        // Same range shift as the other dialogs. Example: min 0, max 300 and value
                        // 120 open at progress 120 on a 0..300 bar.
                        seekBar.setMax(GlobalParam.param[3].GetValMax() - GlobalParam.param[3].GetValMin());
                        seekBar.setProgress(GlobalParam.param[3].GetVal() - GlobalParam.param[3].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_ACC_Cl_ust = findViewById(R.id.TV_ACCWork_Cl_ust);

                                GlobalParam.param[3].SetVal(GlobalParam.param[3].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                                TV_ACC_Cl_ust.setText(GlobalParam.param[3].GetValStr());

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
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            }
        };

        IB_ACCWork_Edit_Cl.setOnClickListener(onClEditClick);

        // установка дезинфицирующего вещества Rx
        View.OnClickListener onRxEditClick = new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // Для того, чтобы параметр выставить, надо, чтобы он вовзе был в ACC
                if(GlobalParam.param[6].GetState() == 2 && Rx_sensor == 0) {

                    // Rx variant: it is gated on param[6] and Rx_sensor, edits param[7], steps by
                    // GetStep and sends to address 60.
                    final Dialog dialog = new Dialog(ActivityACCWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm = dialog.findViewById(R.id.button_confirm);

                        // Наименование текущего параметра
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Rx");

                        // Наименование бассейна
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);

                        // Заполнение полей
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
                                    seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[7].GetStep());
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        btn_plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[7].GetStep());
                                } catch (Exception ignored) {
                                }

                            }
                        });

                        // Метод нажатия кнопки ОК
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    GlobalParam.param[7].SetState(1);

                                    // Example: min 600 and progress 50 send 650, packed as 0x02
                                    // 0x8A.
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                    // Посылаем запрос сохранения
                                    SendReqSaveParam(60, GlobalParam.param[7].GetValMin() + seekBar.getProgress());

                                    GlobalParam.param[7].SetState(1);
                                    RefreshStateParam();

                                    // Анимация по нажатию
                                    Rx_ust_disp(anim);

                                    dialog.cancel();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                        int color = ContextCompat.getColor(ActivityACCWork.this,R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                        // Example: min 600, max 800 and value 700 give a 0..200 bar positioned at
                        // 100.
                        seekBar.setMax(GlobalParam.param[7].GetValMax() - GlobalParam.param[7].GetValMin());
                        seekBar.setProgress(GlobalParam.param[7].GetVal() - GlobalParam.param[7].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_ACC_Rx_ust = findViewById(R.id.TV_ACCWork_Rx_ust);

                                GlobalParam.param[7].SetVal(GlobalParam.param[7].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                                TV_ACC_Rx_ust.setText(GlobalParam.param[7].GetValStr());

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
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            }
        };

        IB_ACCWork_Edit_Rx.setOnClickListener(onRxEditClick);



        // Pool-load editing uses a four-box single-choice dialog instead of a seek bar. It opens
        // only when param[21] is in state 2.
        LL_ACCWork_editPoolLoad.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Для того, чтобы параметр выставить, надо, чтобы он вовзе был в ACC
                if(GlobalParam.param[21].GetState() == 2) {


                    final Dialog dialog = new Dialog(ActivityACCWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_sel_load);


                        // The current load index seeds the selection. ParsingAnswerServer keeps it
                        // within 0..LoadPool.length-1, so it points at an existing box as long as
                        // LoadPool has at most four entries.
                        check_pos = GlobalParam.param[21].GetVal();

                        CheckBox checkBox0 = dialog.findViewById(R.id.checkBox0);
                        CheckBox checkBox1 = dialog.findViewById(R.id.checkBox1);
                        CheckBox checkBox2 = dialog.findViewById(R.id.checkBox2);
                        CheckBox checkBox3 = dialog.findViewById(R.id.checkBox3);

                        // The shared list is emptied first, as a touch outside closes the dialog
                        // without clearing it, so this dialog's four boxes are at indices 0 to 3.
                        check_box_list.clear();
                        check_box_list.add(checkBox0);
                        check_box_list.add(checkBox1);
                        check_box_list.add(checkBox2);
                        check_box_list.add(checkBox3);

                        // Each box i gets id i and LoadPool[i] as its label, and is made visible.
                        // LoadPool must have no more than four entries, because get(i) past index
                        // 3 throws and the catch would leave the dialog unshown. Boxes past
                        // LoadPool's length keep their layout visibility.
                        for (int i = 0; i < GlobalParam.LoadPool.length; i++) {
                            // setId replaces the layout ids. The boxes are already held in locals
                            // and in the list, so this code does not look them up by layout id
                            // afterwards.
                            check_box_list.get(i).setId(i);

                            check_box_list.get(i).setText("   " + GlobalParam.LoadPool[i]);
                            check_box_list.get(i).setVisibility(View.VISIBLE);

                        }


                        // Marks the stored selection before showing. The click listeners below
                        // then keep exactly one box checked.
                        check_box_list.get(check_pos).setChecked(true);

                        dialog.show();

                        checkBox0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try
                                {
                                    // Each box only records its index and lets SelCheckBox redo
                                    // the check marks. Tapping the already checked box therefore
                                    // keeps it checked instead of toggling it off.
                                    check_pos = 0;
                                    SelCheckBox();
                                }
                                catch (Exception ignored) {}

                            }
                        });

                        checkBox1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try
                                {
                                    check_pos = 1;
                                    SelCheckBox();
                                }
                                catch (Exception ignored) {}

                            }
                        });

                        checkBox2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try
                                {
                                    check_pos = 2;
                                    SelCheckBox();
                                }
                                catch (Exception ignored) {}
                            }
                        });

                        checkBox3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try
                                {
                                    check_pos = 3;
                                    SelCheckBox();
                                }
                                catch (Exception ignored) {}
                            }
                        });


                        // Метод нажатия кнопки ОК
                        Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    // Посылаем запрос сохранения
                                        SendReqSaveParam(3250, check_pos);

                                    // Address 3250 (bytes 0x0C 0xB2) receives the index. Example:
                                    // choosing the third box sends 2 as 0x00 0x02. The slot then
                                    // goes pending, and PoolLoad_disp spins the larger anim.
                                    GlobalParam.param[21].SetState(1);
                                    RefreshStateParam();

                                    // Clearing here and in the back handlers leaves the shared
                                    // list empty after a normal close.
                                    check_box_list.clear();
                                    dialog.cancel();

                                } catch (Exception ignored) {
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
                                }
                                catch (Exception ignored) {}
                            }
                        });

                        // The back key is consumed here: it clears the list and cancels the
                        // dialog, and returning true keeps the event from the dialog's default
                        // handling. Other keys return false and are handled normally.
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
                    } catch (Exception ex){

                    }
                }

            }
        });



        // Нажатие кнопки Back - переход к окну ActivityACCESC
        ImageButton IB_ACCWork_Back = findViewById(R.id.IB_ACCWork_Back);
        // doUnbindService closes the BLE link before the previous screen starts. This activity
        // finishes later, when onStop runs.
        IB_ACCWork_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityACCWork.this, ActivityACCESC.class);
                    startActivity(intent);
                }
                catch (Exception ignored){}
            }
        });

    }

    /*
       По нажатию аппаратной кнопки BACK.
       Кнопка Back в окне задана обработчиком onclick.
     */
    public void onBackPressed() {
        // Does not call super, so system back navigation is replaced by the same unbind-and-start
        // sequence as the on-screen back button.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityACCWork.this, ActivityACCESC.class);
            startActivity(intent);
        }
        catch (Exception ignored){}
    }

    /**
     * Driven by the service's cb_IconState. State 0 loads the animation drawable and starts it, 1
     * and 2 set static images, and other values leave the icon unchanged. The cast assumes
     * anim_connect is an animation-list drawable, and the method is synchronized on the activity.
     */
    private synchronized void IconConnectStateDisp(int m) {
        ImageView IV_ACCWork_StateConnect = findViewById(R.id.IV_ACCWork_StateConnect);
        if (m == 0) {
            // ищем, подключаемся

            IV_ACCWork_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCWork_StateConnect.getBackground();
            mAnimation.start();

        } else if (m == 1) {
            IV_ACCWork_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (m == 2) {
            IV_ACCWork_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // Диспетчер температуры воды
    private void T_val_disp(Animation anim)
    {
        // Three-way display by slot state. State 2 shows the value text and stops the spinner.
        // State 1 hides the text and runs the given animation forever. Other states show a dash
        // placeholder. The other display methods follow this pattern with their own slots and
        // placeholders.
        TextView TV_ACCWork_T_val = findViewById(R.id.TV_ACCWork_T_val);
        ImageView IV_ACCWork_wait_T_val = findViewById(R.id.IV_ACCWork_wait_T_val);
        if(GlobalParam.param[0].GetState() == 2)
        {
            TV_ACCWork_T_val.setText(GlobalParam.param[0].GetValStr());
            TV_ACCWork_T_val.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_T_val.setVisibility(View.GONE);
            IV_ACCWork_wait_T_val.clearAnimation();
        }
        else if(GlobalParam.param[0].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_T_val.startAnimation(anim);
            TV_ACCWork_T_val.setVisibility(View.GONE);
            IV_ACCWork_wait_T_val.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_T_val.setText("--.-");
            TV_ACCWork_T_val.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_T_val.setVisibility(View.GONE);
            IV_ACCWork_wait_T_val.clearAnimation();
        }
    }

    private void T_ust_disp(Animation anim)
    {
        TextView TV_ACCWork_T_ust = findViewById(R.id.TV_ACCWork_T_ust);
        ImageView IV_ACCWork_wait_T_ust = findViewById(R.id.IV_ACCWork_wait_T_ust);
        if(GlobalParam.param[1].GetState() == 2)
        {
            TV_ACCWork_T_ust.setText(GlobalParam.param[1].GetValStr());
            TV_ACCWork_T_ust.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_T_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_T_ust.clearAnimation();
        }
        else if(GlobalParam.param[1].GetState() == 1)
        {
            // The setpoint and amount displays spin anim_small whatever animation is passed in.
            // Only the measured-value and pool-load displays use their argument.
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_T_ust.startAnimation(anim_small);
            TV_ACCWork_T_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_T_ust.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_T_ust.setText("--.-");
            TV_ACCWork_T_ust.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_T_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_T_ust.clearAnimation();
        }
    }

    // Диспетчер показаний pH
    private void pH_val_disp(Animation anim)
    {
        TextView TV_ACCWork_pH_val = findViewById(R.id.TV_ACCWork_pH_val);
        ImageView IV_ACCWork_wait_pH_val = findViewById(R.id.IV_ACCWork_wait_pH_val);
        // A state-2 reading of 1000 or more misses the first branch, and since it is not state 1
        // it falls through to the placeholder. Example: state 2 with 1200 shows -.-. With 720 it
        // shows the value text, or the without_sensor string when pH_sensor is 1.
        if(GlobalParam.param[8].GetState() == 2 &&
        GlobalParam.param[8].GetVal() < 1000)
        {
            if(pH_sensor == 0) {
                TV_ACCWork_pH_val.setText(GlobalParam.param[8].GetValStr());
            }
            else
            {
                TV_ACCWork_pH_val.setText(R.string.without_sensor);
            }
            TV_ACCWork_pH_val.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_pH_val.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_val.clearAnimation();
        }
        else if(GlobalParam.param[8].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_pH_val.startAnimation(anim);
            TV_ACCWork_pH_val.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_val.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_pH_val.setText("-.-");
            TV_ACCWork_pH_val.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_pH_val.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_val.clearAnimation();
        }
    }

    // Диспетчер установки pH
    private void pH_ust_disp(Animation anim)
    {
        TextView TV_ACCWork_pH_ust = findViewById(R.id.TV_ACCWork_pH_ust);
        ImageView IV_ACCWork_wait_pH_ust = findViewById(R.id.IV_ACCWork_wait_pH_ust);
        if(GlobalParam.param[9].GetState() == 2)
        {
            // While pH_sensor is set, the setpoint is also replaced by without_sensor, which
            // matches the edit handler refusing to open.
            if(pH_sensor == 0) {
                TV_ACCWork_pH_ust.setText(GlobalParam.param[9].GetValStr());
            }
            else
            {
                TV_ACCWork_pH_ust.setText(R.string.without_sensor);
            }
            TV_ACCWork_pH_ust.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_pH_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_ust.clearAnimation();
        }
        else if(GlobalParam.param[9].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_pH_ust.startAnimation(anim_small);
            TV_ACCWork_pH_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_ust.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_pH_ust.setText("-.-");
            TV_ACCWork_pH_ust.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_pH_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_ust.clearAnimation();
        }
    }

    // Диспетчер Количество pH
    private void pH_norm_disp(Animation anim)
    {
        TextView TV_ACCWork_pH_norm = findViewById(R.id.TV_ACCWork_pH_norm);
        ImageView IV_ACCWork_wait_pH_norm = findViewById(R.id.IV_ACCWork_wait_pH_norm);
        // Shows the amount slot param[10], which ParsingAnswerServer fills from bytes 53 and 54
        // after ConvMyFloatToDWordAccuracy.
        if(GlobalParam.param[10].GetState() == 2)
        {
            TV_ACCWork_pH_norm.setText(GlobalParam.param[10].GetValStr());
            TV_ACCWork_pH_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_pH_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_norm.clearAnimation();
        }
        else if(GlobalParam.param[10].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_pH_norm.startAnimation(anim_small);
            TV_ACCWork_pH_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_pH_norm.setText("---.-");
            TV_ACCWork_pH_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_pH_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_norm.clearAnimation();
        }
    }

    // Диспетчер Количество pH за сутки
    private void pH_today_disp(Animation anim)
    {
        TextView TV_ACCWork_pH_today = findViewById(R.id.TV_ACCWork_pH_today);
        ImageView IV_ACCWork_wait_pH_today = findViewById(R.id.IV_ACCWork_wait_pH_today);
        // Shows param[11], filled from bytes 69 and 70 through the same amount conversion.
        if(GlobalParam.param[11].GetState() == 2)
        {
            TV_ACCWork_pH_today.setText(GlobalParam.param[11].GetValStr());
            TV_ACCWork_pH_today.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_pH_today.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_today.clearAnimation();
        }
        else if(GlobalParam.param[11].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_pH_today.startAnimation(anim_small);
            TV_ACCWork_pH_today.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_today.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_pH_today.setText("---.-");
            TV_ACCWork_pH_today.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_pH_today.setVisibility(View.GONE);
            IV_ACCWork_wait_pH_today.clearAnimation();
        }
    }

    // Диспетчер показаний Cl
    private void Cl_val_disp(Animation anim)
    {
        TextView TV_ACCWork_Cl_val = findViewById(R.id.TV_ACCWork_Cl_val);
        ImageView IV_ACCWork_wait_Cl_val = findViewById(R.id.IV_ACCWork_wait_Cl_val);
        // Same 1000 cut-off as the pH reading, applied to the Cl slot param[2] and Cl_sensor.
        if(GlobalParam.param[2].GetState() == 2 &&
                GlobalParam.param[2].GetVal() < 1000)
        {
            if(Cl_sensor == 0) {
                TV_ACCWork_Cl_val.setText(GlobalParam.param[2].GetValStr());
            }
            else
            {
                TV_ACCWork_Cl_val.setText(R.string.without_sensor);
            }
            TV_ACCWork_Cl_val.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Cl_val.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_val.clearAnimation();
        }
        else if(GlobalParam.param[2].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Cl_val.startAnimation(anim);
            TV_ACCWork_Cl_val.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_val.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Cl_val.setText("-.--");
            TV_ACCWork_Cl_val.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Cl_val.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_val.clearAnimation();
        }
    }

    // Диспетчер установки Cl
    private void Cl_ust_disp(Animation anim)
    {
        TextView TV_ACCWork_Cl_ust = findViewById(R.id.TV_ACCWork_Cl_ust);
        ImageView IV_ACCWork_wait_Cl_ust = findViewById(R.id.IV_ACCWork_wait_Cl_ust);
        if(GlobalParam.param[3].GetState() == 2)
        {
            if(Cl_sensor == 0) {
                TV_ACCWork_Cl_ust.setText(GlobalParam.param[3].GetValStr());
            }
            else
            {
                TV_ACCWork_Cl_ust.setText(R.string.without_sensor);
            }
            TV_ACCWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_ust.clearAnimation();
        }
        else if(GlobalParam.param[3].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Cl_ust.startAnimation(anim_small);
            TV_ACCWork_Cl_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_ust.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Cl_ust.setText("-.--");
            TV_ACCWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_ust.clearAnimation();
        }
    }

    // Диспетчер Количество Cl
    private void Cl_norm_disp(Animation anim)
    {
        TextView TV_ACCWork_Cl_norm = findViewById(R.id.TV_ACCWork_Cl_norm);
        ImageView IV_ACCWork_wait_Cl_norm = findViewById(R.id.IV_ACCWork_wait_Cl_norm);
        // Shows param[4], filled from bytes 51 and 52 through the amount conversion.
        if(GlobalParam.param[4].GetState() == 2)
        {
            TV_ACCWork_Cl_norm.setText(GlobalParam.param[4].GetValStr());
            TV_ACCWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_norm.clearAnimation();
        }
        else if(GlobalParam.param[4].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Cl_norm.startAnimation(anim_small);
            TV_ACCWork_Cl_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Cl_norm.setText("---.-");
            TV_ACCWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_norm.clearAnimation();
        }
    }

    // Диспетчер Количество Cl за сутки
    private void Cl_today_disp(Animation anim)
    {
        TextView TV_ACCWork_Cl_today = findViewById(R.id.TV_ACCWork_Cl_today);
        ImageView IV_ACCWork_wait_Cl_today = findViewById(R.id.IV_ACCWork_wait_Cl_today);
        // Shows param[5], filled from bytes 67 and 68 through the amount conversion.
        if(GlobalParam.param[5].GetState() == 2)
        {
            TV_ACCWork_Cl_today.setText(GlobalParam.param[5].GetValStr());
            TV_ACCWork_Cl_today.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Cl_today.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_today.clearAnimation();
        }
        else if(GlobalParam.param[5].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Cl_today.startAnimation(anim_small);
            TV_ACCWork_Cl_today.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_today.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Cl_today.setText("---.-");
            TV_ACCWork_Cl_today.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Cl_today.setVisibility(View.GONE);
            IV_ACCWork_wait_Cl_today.clearAnimation();
        }
    }

    // Диспетчер показаний
    private void Rx_val_disp(Animation anim)
    {
        TextView TV_ACCWork_Rx_val = findViewById(R.id.TV_ACCWork_Rx_val);
        ImageView IV_ACCWork_wait_Rx_val = findViewById(R.id.IV_ACCWork_wait_Rx_val);
        // Rx reading slot param[6], with the same 1000 cut-off and Rx_sensor substitution; its
        // placeholder is ---.
        if(GlobalParam.param[6].GetState() == 2 &&
                GlobalParam.param[6].GetVal() < 1000)
        {
            if(Rx_sensor == 0) {
                TV_ACCWork_Rx_val.setText(GlobalParam.param[6].GetValStr());
            }
            else
            {
                TV_ACCWork_Rx_val.setText(R.string.without_sensor);
            }
            TV_ACCWork_Rx_val.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Rx_val.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_val.clearAnimation();
        }
        else if(GlobalParam.param[6].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Rx_val.startAnimation(anim);
            TV_ACCWork_Rx_val.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_val.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Rx_val.setText("---");
            TV_ACCWork_Rx_val.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Rx_val.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_val.clearAnimation();
        }
    }

    // Диспетчер установки
    private void Rx_ust_disp(Animation anim)
    {
        TextView TV_ACCWork_Rx_ust = findViewById(R.id.TV_ACCWork_Rx_ust);
        ImageView IV_ACCWork_wait_Rx_ust = findViewById(R.id.IV_ACCWork_wait_Rx_ust);
        if(GlobalParam.param[7].GetState() == 2)
        {
            if(Rx_sensor == 0) {
                TV_ACCWork_Rx_ust.setText(GlobalParam.param[7].GetValStr());
            }
            else
            {
                TV_ACCWork_Rx_ust.setText(R.string.without_sensor);
            }
            TV_ACCWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_ust.clearAnimation();
        }
        else if(GlobalParam.param[7].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Rx_ust.startAnimation(anim_small);
            TV_ACCWork_Rx_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_ust.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Rx_ust.setText("---");
            TV_ACCWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_ust.clearAnimation();
        }
    }

    // Диспетчер Количество
    private void Rx_norm_disp(Animation anim)
    {
        TextView TV_ACCWork_Rx_norm = findViewById(R.id.TV_ACCWork_Rx_norm);
        ImageView IV_ACCWork_wait_Rx_norm = findViewById(R.id.IV_ACCWork_wait_Rx_norm);
        if(GlobalParam.param[4].GetState() == 2)
        {
            TV_ACCWork_Rx_norm.setText(GlobalParam.param[4].GetValStr());
            TV_ACCWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_norm.clearAnimation();
        }
        else if(GlobalParam.param[4].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Rx_norm.startAnimation(anim_small);
            TV_ACCWork_Rx_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Rx_norm.setText("---.-");
            TV_ACCWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_norm.clearAnimation();
        }
    }

    // Диспетчер Количество за сутки
    private void Rx_today_disp(Animation anim)
    {
        TextView TV_ACCWork_Rx_today = findViewById(R.id.TV_ACCWork_Rx_today);
        ImageView IV_ACCWork_wait_Rx_today = findViewById(R.id.IV_ACCWork_wait_Rx_today);
        if(GlobalParam.param[5].GetState() == 2)
        {
            TV_ACCWork_Rx_today.setText(GlobalParam.param[5].GetValStr());
            TV_ACCWork_Rx_today.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Rx_today.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_today.clearAnimation();
        }
        else if(GlobalParam.param[5].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Rx_today.startAnimation(anim_small);
            TV_ACCWork_Rx_today.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_today.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Rx_today.setText("---.-");
            TV_ACCWork_Rx_today.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Rx_today.setVisibility(View.GONE);
            IV_ACCWork_wait_Rx_today.clearAnimation();
        }
    }

    // Диспетчер Количество O2
    private void o2_norm_disp(Animation anim)
    {
        TextView TV_ACCWork_o2_norm = findViewById(R.id.TV_ACCWork_o2_norm);
        ImageView IV_ACCWork_wait_o2_norm = findViewById(R.id.IV_ACCWork_wait_o2_norm);
        // Shows param[18], filled from bytes 55 and 56. Its panel is visible only in the O2 and
        // O2+CL modes.
        if(GlobalParam.param[18].GetState() == 2)
        {
            TV_ACCWork_o2_norm.setText(GlobalParam.param[18].GetValStr());
            TV_ACCWork_o2_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_o2_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_o2_norm.clearAnimation();
        }
        else if(GlobalParam.param[18].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_o2_norm.startAnimation(anim_small);
            TV_ACCWork_o2_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_o2_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_o2_norm.setText("---.-");
            TV_ACCWork_o2_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_o2_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_o2_norm.clearAnimation();
        }
    }

    // Диспетчер Количество Flocculant
    private void Floc_norm_disp(Animation anim)
    {
        TextView TV_ACCWork_Floc_norm = findViewById(R.id.TV_ACCWork_Floc_norm);
        ImageView IV_ACCWork_wait_Floc_norm = findViewById(R.id.IV_ACCWork_wait_Floc_norm);
        // Shows param[19], filled from bytes 57 and 58. Its panel is shown by field4 bit 0x40.
        if(GlobalParam.param[19].GetState() == 2)
        {
            TV_ACCWork_Floc_norm.setText(GlobalParam.param[19].GetValStr());
            TV_ACCWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Floc_norm.clearAnimation();
        }
        else if(GlobalParam.param[19].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Floc_norm.startAnimation(anim_small);
            TV_ACCWork_Floc_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Floc_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Floc_norm.setText("---.-");
            TV_ACCWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Floc_norm.clearAnimation();
        }
    }

    // Диспетчер Количество Algicide
    private void Alg_norm_disp(Animation anim)
    {
        TextView TV_ACCWork_Alg_norm = findViewById(R.id.TV_ACCWork_Alg_norm);
        ImageView IV_ACCWork_wait_Alg_norm = findViewById(R.id.IV_ACCWork_wait_Alg_norm);
        // Shows param[20], filled from bytes 59 and 60. Its panel is shown by field4 bit 0x80.
        if(GlobalParam.param[20].GetState() == 2)
        {
            TV_ACCWork_Alg_norm.setText(GlobalParam.param[20].GetValStr());
            TV_ACCWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Alg_norm.clearAnimation();
        }
        else if(GlobalParam.param[20].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_Alg_norm.startAnimation(anim_small);
            TV_ACCWork_Alg_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Alg_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACCWork_Alg_norm.setText("---.-");
            TV_ACCWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_ACCWork_wait_Alg_norm.clearAnimation();
        }
    }

    private void PoolLoad_disp(Animation anim)
    {
        ImageView IV_ACCWork_wait_PoolLoad = findViewById(R.id.IV_ACCWork_wait_PoolLoad);
        TextView TV_ACC_Load = findViewById(R.id.TV_ACCWork_Load);
        // Indexes LoadPool with the slot value, which the clamp in ParsingAnswerServer keeps
        // inside LoadPool. The last branch sets no placeholder text, so the view keeps whatever
        // text it last had.
        if(GlobalParam.param[21].GetState() == 2) {

            TV_ACC_Load.setText(GlobalParam.LoadPool[GlobalParam.param[21].GetVal()]);
            TV_ACC_Load.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_PoolLoad.setVisibility(View.GONE);

            IV_ACCWork_wait_PoolLoad.clearAnimation();
        }
        else if(GlobalParam.param[21].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_ACCWork_wait_PoolLoad.startAnimation(anim);

            TV_ACC_Load.setVisibility(View.GONE);
            IV_ACCWork_wait_PoolLoad.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_ACC_Load.setVisibility(View.VISIBLE);
            IV_ACCWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_ACCWork_wait_PoolLoad.clearAnimation();
        }
    }

    //****************************************************************
    //  выбор из списка загрузки бассейна
    //****************************************************************
    void SelCheckBox() {
        // Unchecks the first LoadPool.length boxes and checks the one at check_pos. It expects
        // check_box_list to hold at least that many boxes, which only the open load dialog
        // provides.
        for (int i = 0; i < GlobalParam.LoadPool.length; i++) check_box_list.get(i).setChecked(false);
        check_box_list.get(check_pos).setChecked(true);
    }

    private void RefreshStateParam() {
        // Loads fresh animation objects each time, then redraws every value display from its slot.
        // It runs from onCreate, after each edit confirm, and after each frame whose redraw is not
        // delayed.
        anim = AnimationUtils.loadAnimation(ActivityACCWork.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivityACCWork.this, R.anim.rotate_small);

        // Температура воды
        T_val_disp(anim);
        T_ust_disp(anim);

        // отображаем pH

        pH_val_disp(anim);
        pH_ust_disp(anim);
        pH_norm_disp(anim);
        pH_today_disp(anim);

        // отображаем Cl
        Cl_val_disp(anim);
        Cl_ust_disp(anim);
        Cl_norm_disp(anim);
        Cl_today_disp(anim);

        // отображаем Rx
        Rx_val_disp(anim);
        Rx_ust_disp(anim);
        Rx_norm_disp(anim);
        o2_norm_disp(anim);
        Floc_norm_disp(anim);
        Alg_norm_disp(anim);
        Rx_today_disp(anim);


        // отображаем Загруженность бассейна
        PoolLoad_disp(anim);
    }

    private void SendReqSaveParam(int addr_elem, int d)
    {

        // The packet is 12 bytes: the device code, two zero bytes, the first five password bytes,
        // then the address and the value, each as high byte then low byte. getBytes uses the
        // platform default charset. The password must encode to at least five bytes, or the array
        // access throws to the caller's catch.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte b0 = str_passw[0];
        byte b1 = str_passw[1];
        byte b2 = str_passw[2];
        byte b3 = str_passw[3];
        byte b4 = str_passw[4];
        // Only the low 16 bits of each argument are sent. Example: addr_elem 790 and d 250 give
        // the tail 0x03 0x16 0x00 0xFA. A d of -1 becomes 0xFF 0xFF.
        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0, 0, b0,b1,b2,b3,b4,
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((d >> 8) & 0xFF), (byte) (d & 0xFF)};
        if(mBluetoothLeService != null)
        {
            // The request is queued only while the link reports STATE_CONNECTED; otherwise nothing
            // is sent from here. The delay flag is still set whenever the service is bound, so the
            // next frame's redraw is skipped either way.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Предотвращаем передачу пакетом сразу же на on Read
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }

    }

    private void SetDispParam(){
    }

    //****************************************************************
    //  тик интервального таймера
    //****************************************************************
    void TimerTick() {

        // Polled every 100 ms. Once the service is bound and connected, it shows the temperature
        // and pool-load panels. Nothing here hides them again, so they stay visible after a later
        // disconnect.
        if(mBluetoothLeService != null && mBluetoothLeService.isConnected() == true) {
            LinearLayout LL_ACCWork_btn_T_main = findViewById(R.id.LL_ACCWork_btn_T_main);
            LinearLayout LL_ACCWork_editPoolLoad = findViewById(R.id.LL_ACCWork_editPoolLoad);

            LL_ACCWork_btn_T_main.setVisibility(View.VISIBLE);
            LL_ACCWork_editPoolLoad.setVisibility(View.VISIBLE);
        }
    }




    /**
     * Decodes one status frame of at least 74 bytes into GlobalParam slots and panel visibility.
     * The frame holds the time, setpoints with their limits, readings, amounts, the load index,
     * the mode and the status bytes. It then redraws unless a recent write asked to skip the
     * redraw. It touches views, so it has to run on the main thread.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {

        // длина строки data
        int len_data_array = rx_mess.length;

        // field1 carries the sensor flags, field3 and field4 the alarm bits, and field7 the
        // sensor-fault bits. All seven status bytes go to StatusStringACC. They are signed Java
        // bytes, but each test below masks a single bit, so the sign does not matter.
        byte field1 = rx_mess[15];
        byte field2 = rx_mess[16];
        byte field3 = rx_mess[17];
        byte field4 = rx_mess[18];
        byte field5 = rx_mess[19];
        byte field6 = rx_mess[20];
        byte field7 = rx_mess[73];

        // Текущее время
        TextView TV_ACCWork_Time = findViewById(R.id.TV_ACCWork_Time);
        // Bytes 10, 9 and 8 are joined in that order with colons, each converted through
        // MyConvert.ConvByteToStr.
        String time_str = MyConvert.ConvByteToStr(rx_mess[10]) +
                ":" + MyConvert.ConvByteToStr(rx_mess[9]) +
                ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_ACCWork_Time.setText(time_str);

        // MyConvert.ConvByteToInt builds each two-byte value from the byte pair in the order
        // shown. Setpoint limits are refreshed with every frame, so the edit dialogs take their
        // range from the latest frame.
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46])); // Показания pH
        GlobalParam.param[9].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22])); // Уставка pH
        GlobalParam.param[9].SetValMin(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30])); // Мин pH
        GlobalParam.param[9].SetValMax(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32])); // Макс pH
        // Amount fields pass through ConvMyFloatToDWordAccuracy before storage, unlike the
        // readings and setpoints.
        GlobalParam.param[10].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[53], rx_mess[54]))); // Количество pH
        GlobalParam.param[11].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[69], rx_mess[70]))); // Количество pH за сутки

        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[47], rx_mess[48])); // Показания Rx
        GlobalParam.param[7].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24])); // Уставка Rx
        GlobalParam.param[7].SetValMin(MyConvert.ConvByteToInt(rx_mess[33], rx_mess[34])); // Мин Rx
        GlobalParam.param[7].SetValMax(MyConvert.ConvByteToInt(rx_mess[35], rx_mess[36])); // Макс Rx


        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[49], rx_mess[50])); // Показания Cl
        GlobalParam.param[3].SetVal(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26])); // Уставка Cl
        GlobalParam.param[3].SetValMin(MyConvert.ConvByteToInt(rx_mess[37], rx_mess[38])); // Мин Cl
        GlobalParam.param[3].SetValMax(MyConvert.ConvByteToInt(rx_mess[39], rx_mess[40])); // Макс Cl
        GlobalParam.param[4].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52]))); // Количество Cl
        GlobalParam.param[5].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[67], rx_mess[68]))); // Количество Cl за сутки

        // Every frame overwrites param[1] too, including a value the user has dragged in an open
        // dialog but not confirmed.
        GlobalParam.param[0].SetVal(MyConvert.ConvByteToInt(rx_mess[61], rx_mess[62])); // Температура воды
        GlobalParam.param[1].SetVal(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28])); // Уставка температуры
        GlobalParam.param[1].SetValMin(MyConvert.ConvByteToInt(rx_mess[41], rx_mess[42])); // Мин Temp
        GlobalParam.param[1].SetValMax(MyConvert.ConvByteToInt(rx_mess[43], rx_mess[44])); // Макс Temp

        GlobalParam.param[18].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[55], rx_mess[56]))); // Количество О2
        GlobalParam.param[19].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[57], rx_mess[58]))); // Количество Flocculant (коагулянта)
        GlobalParam.param[20].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[59], rx_mess[60]))); // Количество Algicide


        // Нагрузка бассейна
        if(rx_mess[71] <= GlobalParam.LoadPool.length - 1 && rx_mess[71] >= 0)
        {
            // The load byte is signed, so raw values 128 to 255 arrive negative and fail the >= 0
            // test. Example: with four LoadPool entries, 2 is stored as is, while 7 or 0xFF (read
            // as -1) store 0.
            GlobalParam.param[21].SetVal(rx_mess[71]);
        }
        else
        {
            GlobalParam.param[21].SetVal(0);
        }

        // The mode is a signed byte stored in a static field. It is shared by every instance of
        // this screen and keeps its value after the activity ends. Only modes 0 to 5 change panel
        // visibility below. Any other value leaves the pH, Cl, Rx and O2 panels as the previous
        // frame or onCreate left them. The raw value is still passed to StatusStringACC.
        disinf_mode = rx_mess[72];

        // Тип обеззараживающего
        LinearLayout LL_ACC_btn_pH_main = findViewById(R.id.LL_ACCWork_btn_pH_main);
        LinearLayout LL_ACC_btn_Cl_main = findViewById(R.id.LL_ACCWork_btn_Cl_main);
        LinearLayout LL_ACC_btn_Rx_main = findViewById(R.id.LL_ACCWork_btn_Rx_main);
        LinearLayout LL_ACC_btn_o2_main = findViewById(R.id.LL_ACCWork_btn_o2_main);

        // CL mode shows the Cl panel and hides Rx, and RX mode does the reverse. These and the
        // CL+RX modes hide the O2 panel that an earlier O2 or O2+CL frame may have shown.
        if(disinf_mode == DISINF_MODE_CL) {
            LL_ACC_btn_pH_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_Rx_main.setVisibility(View.GONE);
            LL_ACC_btn_o2_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_RX) {
            LL_ACC_btn_pH_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_Cl_main.setVisibility(View.GONE);
            LL_ACC_btn_Rx_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_o2_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_CL_RX || disinf_mode == DISINF_MODE_RX_CL) {
            LL_ACC_btn_pH_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_Rx_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_o2_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_O2) {
            // O2 mode shows pH and O2 and hides both the Cl and Rx panels. O2+CL also shows Cl.
            LL_ACC_btn_pH_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_o2_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_Cl_main.setVisibility(View.GONE);
            LL_ACC_btn_Rx_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_O2_CL){
            LL_ACC_btn_pH_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_o2_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_ACC_btn_Rx_main.setVisibility(View.GONE);
        }


        // Аварии Найтрон
        LinearLayout LL_ACC_alarm_ext = findViewById(R.id.LL_ACCWork_alarm_ext);
        // field3 drives four alarm rows: 0x01 the ext row, 0x80 potok, 0x10 filter and 0x40
        // kran_blocked. Each row is shown while its bit is set and hidden otherwise, so it follows
        // every frame.
        if((field3 & 0x01) != 0) {
            LL_ACC_alarm_ext.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_alarm_ext.setVisibility(View.GONE);
        }

        LinearLayout LL_ACC_alarm_potok = findViewById(R.id.LL_ACCWork_alarm_potok);
        if((field3 & 0x80) != 0) {
            LL_ACC_alarm_potok.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_alarm_potok.setVisibility(View.GONE);
        }

        LinearLayout LL_ACC_alarm_filter = findViewById(R.id.LL_ACCWork_alarm_filter);
        if((field3 & 0x10) != 0) {
            LL_ACC_alarm_filter.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_alarm_filter.setVisibility(View.GONE);
        }

        LinearLayout LL_ACCWork_alarm_kran_blocked = findViewById(R.id.LL_ACCWork_alarm_kran_blocked);
        if((field3 & 0x40) != 0) {
            LL_ACCWork_alarm_kran_blocked.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACCWork_alarm_kran_blocked.setVisibility(View.GONE);
        }

        // Аварии Модуля
        LinearLayout LL_ACC_alarm_level_pH = findViewById(R.id.LL_ACCWork_alarm_level_pH);
        // field4 level bits: 0x01 drives the pH row, either 0x02 or 0x04 the Cl row, 0x08 O2, 0x10
        // Floc and 0x20 Alg. Example: field4 0x04 shows the Cl level row only.
        if((field4 & 0x01) != 0) {
            LL_ACC_alarm_level_pH.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_alarm_level_pH.setVisibility(View.GONE);
        }

        LinearLayout LL_ACC_alarm_level_Cl = findViewById(R.id.LL_ACCWork_alarm_level_Cl);
        if(((field4 & 0x02) != 0) || ((field4 & 0x04) != 0)) {
            LL_ACC_alarm_level_Cl.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_alarm_level_Cl.setVisibility(View.GONE);
        }

        LinearLayout LL_ACC_alarm_level_o2 = findViewById(R.id.LL_ACCWork_alarm_level_o2);
        if((field4 & 0x08) != 0) {
            LL_ACC_alarm_level_o2.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_alarm_level_o2.setVisibility(View.GONE);
        }

        LinearLayout LL_ACC_alarm_level_Floc = findViewById(R.id.LL_ACCWork_alarm_level_Floc);
        if((field4 & 0x10) != 0) {
            LL_ACC_alarm_level_Floc.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_alarm_level_Floc.setVisibility(View.GONE);
        }

        LinearLayout LL_ACC_alarm_level_Alg = findViewById(R.id.LL_ACCWork_alarm_level_Alg);
        if((field4 & 0x20) != 0) {
            LL_ACC_alarm_level_Alg.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_alarm_level_Alg.setVisibility(View.GONE);
        }

        LinearLayout LL_ACC_btn_Floc_main = findViewById(R.id.LL_ACCWork_btn_Floc_main);
        // The top two field4 bits control the flocculant and algicide panels themselves rather
        // than alarm rows: 0x40 shows Floc and 0x80 shows Alg. Example: field4 0xC0 is negative as
        // a byte but still passes both tests.
        if((field4 & 0x40) != 0) {
            LL_ACC_btn_Floc_main.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_btn_Floc_main.setVisibility(View.GONE);
        }

        LinearLayout LL_ACC_btn_Alg_main = findViewById(R.id.LL_ACCWork_btn_Alg_main);
        if((field4 & 0x80) != 0) {
            LL_ACC_btn_Alg_main.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACC_btn_Alg_main.setVisibility(View.GONE);
        }

        LinearLayout LL_ACCWork_al_sens_pH = findViewById(R.id.LL_ACCWork_al_sens_pH);
        // field7 bits 0x20, 0x40 and 0x80 show the pH, Cl and Rx sensor-fault rows.
        if((field7 & 0x20) != 0) {
            LL_ACCWork_al_sens_pH.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACCWork_al_sens_pH.setVisibility(View.GONE);
        }

        LinearLayout LL_ACCWork_al_sens_Cl = findViewById(R.id.LL_ACCWork_al_sens_Cl);
        if((field7 & 0x40) != 0) {
            LL_ACCWork_al_sens_Cl.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACCWork_al_sens_Cl.setVisibility(View.GONE);
        }

        LinearLayout LL_ACCWork_al_sens_Rx = findViewById(R.id.LL_ACCWork_al_sens_Rx);
        if((field7 & 0x80) != 0) {
            LL_ACCWork_al_sens_Rx.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_ACCWork_al_sens_Rx.setVisibility(View.GONE);
        }

        // These flags are set before the redraw at the end, so the same frame's readings already
        // show without_sensor when a bit is set. Example: field1 0x05 sets pH_sensor and Cl_sensor
        // and clears Rx_sensor.
        if(((field1 & 0x01) != 0))
        {
            pH_sensor = 1;
        }
        else
        {
            pH_sensor = 0;
        }

        if(((field1 & 0x04) != 0))
        {
            Cl_sensor = 1;
        }
        else
        {
            Cl_sensor = 0;
        }

        if(((field1 & 0x10) != 0))
        {
            Rx_sensor = 1;
        }
        else
        {
            Rx_sensor = 0;
        }

        // After the strip update comes the delay check. SendReqSaveParam sets the flag, so the
        // first frame after a write only clears it and skips SetParamStateAllYes and the redraw,
        // leaving pending spinners up. The frame after that redraws normally.
        StatusString.StatusStringACC(mStatusString,
                field1,
                field2,
                field3,
                field4,
                field5,
                field6,
                field7,
                disinf_mode);
        // Проверка, не надо ли задерживать перерисовку при записи
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            // Анимации
            GlobalParam.SetParamStateAllYes();
            // Выполняем перермсовку
            RefreshStateParam();
        }
        else
        {
            // возвращаем поведение в normal
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    private void btnFinish() {
    }

    @Override
    protected void onResume() {
        // Binds when no connection is marked, resumes the service's resend queue if already bound,
        // and resets the status strip. On the first resume after onCreate the service is still
        // null, so only the bind happens.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(!mIsBounding) {
            doBindService();
        }
        if(mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();
        }
        if(mStatusString != null)
        {
            mStatusString.resetState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here makes the next onResume call doBindService again. The
        // service's resend queue is paused in the meantime.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping also finishes the activity, so leaving the screen by any route ends it. The
        // timer is cancelled first, so no new tick is scheduled.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The second unbind is guarded by mIsBound, so after a back-button exit it does nothing.
        doUnbindService();
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread and only posts message 0; the handler ignores the message
            // content.
            handler_tim.sendEmptyMessage(0);
        }
    }

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed, and onServiceConnected later stores it
        // and opens the BLE link. mIsBound is set at once, before the connection callback arrives.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Closes the BLE link, when the service is known, before unbinding.
        if (mIsBound) {
            // Close the BLE connection
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        }

    }

    /*********** колбеки *************/


    // Обработчик событий от ble сервиса
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
            new BluetoothLeService.InterfaceBLEServ() {
                @Override
                public void cb_SendToParse(byte[] data) {
                    // Each received frame goes straight to ParsingAnswerServer.
                    ParsingAnswerServer(data);
                }

                @Override
                public void cb_Finish() {
                    // Закрываем службу
                    doUnbindService();
                    // Unbinds and then finishes when the service calls cb_Finish.
                    finish();
                }

                @Override
                public void cb_IconState(int state) {
                    ActivityACCWork.this.IconConnectStateDisp(state);
                }

                @Override
                public void cb_IsConn() {
                    fl_is_connected = true;
                }
            };


    /************* ServiceConnection mServiceConnection *******************/
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The binder is cast to the service's LocalBinder, which only works when the service
            // runs in this process. The callback set is registered before OpenBLE, so frames
            // produced after opening reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            /* подключаемся к сервису соединений для вызова коллбеков */
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes the null checks in TimerTick, SendReqSaveParam and the
            // lifecycle methods skip their service calls. Setting mIsBounding to false lets the
            // next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

}
