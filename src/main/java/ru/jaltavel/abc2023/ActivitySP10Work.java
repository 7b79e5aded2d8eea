/*
 * Runs the working screen for one Bluetooth LE device: it shows temperature, pH and other values
 * from the device's answers, raises alarm panels from status bits, and edits two set values and a
 * LoadPool choice through dialogs. onResume binds BluetoothLeService. Once connected, the service
 * gets the cbBLEServ callbacks and passes each answer to ParsingAnswerServer, which fills the
 * shared GlobalParam.param array and redraws through RefreshStateParam. Each confirmed edit marks
 * its entry pending, queues a 12-byte frame via SendReqSaveParam and sets the service's delay
 * flag, so the parser skips one redraw. A 100 ms timer, relayed to the main thread, reveals the
 * edit rows after connecting.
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

/**
 * Each shown value lives in GlobalParam.param by index, and that entry's state picks the view in
 * the *_disp methods: state 2 shows the value, state 1 a spinning wait icon, and other states a
 * placeholder or the text already shown.
 */
public class ActivitySP10Work extends AppCompatActivity {
    public final String TAG = "ActivitySP10Work";
    /**
     * Copied to GlobalParam.LEN_WAIT_READ_CURR in onCreate. ParsingAnswerServer reads bytes up to
     * index 65, so each answer it gets must hold at least 66 bytes.
     */
    private static final int LEN_WAIT_READ = 66;
    /**
     * Copied to GlobalParam.LEN_WAIT_WRITE_CURR in onCreate and passed along with each write frame
     * that SendReqSaveParam queues.
     */
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Stays 0 in this class and goes to StatusString.StatusStringSP10 with every parsed answer.
     */
    private static int disinf_mode = 0;
    /**
     * Both are rebuilt from resources on each RefreshStateParam call and are null until its first
     * call in onCreate. anim spins the wait icons of the current values and the load text.
     * anim_small spins those of the set value, norm and today displays.
     */
    Animation anim, anim_small;
    /**
     * Keeps the frame animation taken from the connection icon in state 0, since an
     * AnimationDrawable does not run until start is called on it.
     */
    AnimationDrawable mAnimation;
    /**
     * Made in onCreate on the main thread. The timer thread only posts empty messages to it, so
     * TimerTick runs where views may be changed.
     */
    private Handler handler_tim;
    /**
     * Scheduled in onCreate and cancelled in onStop. A cancelled Timer cannot take new tasks, so
     * each instance ticks only between those two calls.
     */
    private Timer timer;
    /**
     * Built in code in onCreate and placed into LL_SP10Work_Status. It is reset in onResume and
     * refilled from the status bytes of every answer.
     */
    private  StatusString mStatusString;
    /**
     * Set true by the service's cb_IsConn callback and false again in onPause.
     */
    private boolean fl_is_connected = false;
    /**
     * 0 while status byte 0 has bit 0x01 clear, 1 while it is set. At 1 the pH dialog does not
     * open, and pH fields in state 2 show the without_sensor text instead of numbers.
     */
    private int pH_sensor = 0;
    /**
     * Taken from GlobalParam.BLE_Sel_Device in onCreate. The name is shown in the header and in
     * each edit dialog.
     */
    private String mDeviceName, mDeviceAddress;
    /**
     * Index of the LoadPool entry ticked in the load dialog. It starts from param[21] when the
     * dialog opens and is the value that confirm sends.
     */
    private int check_pos;
    /**
     * Holds the four check boxes of the open load dialog in order, so a list index equals a
     * LoadPool index. The dialogs' exits empty it, and each opening refills it.
     */
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Most uses test it for null
     * first, because the connection arrives asynchronously after bindService.
     */
    private BluetoothLeService mBluetoothLeService;

    /*********************************** интерфейс с Bluecoth Service ****************/
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // The service reaches this screen only through these callbacks, which are registered in
        // onServiceConnected. cb_SendToParse hands each received answer to ParsingAnswerServer.
        @Override
        public void cb_SendToParse(byte[] mess) {
            ParsingAnswerServer(mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinding first lets doUnbindService close the BLE link while the service reference
            // is still held; only then does the screen end.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            // Codes 0, 1 and 2 each pick a connection icon in IconConnectStateDisp. Other codes
            // leave the icon unchanged.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * Guards doUnbindService: while true, one CloseBLE and unbindService call is allowed. It then
     * stays false until doBindService sets it again, so onDestroy after a back press does not
     * unbind a second time.
     */
    boolean mIsBound = true;
    /**
     * True once onServiceConnected has run, false after a disconnect or onPause. onResume binds
     * only while it is false, so every resume after a pause binds anew.
     */
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast needs the binder to be BluetoothLeService.LocalBinder; any other binder
            // type throws ClassCastException here.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callbacks are registered before OpenBLE, so state changes and answers from the
            // link being opened already reach this screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes the null tests elsewhere skip sending frames and
            // calling the service until a new connection arrives.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    /*********************************** //интерфейс с Service ***********************/

    @Override
    public void onBackPressed() { // обработка нажатия системной кнопки назад
        // super.onBackPressed is not called, so the back key does not finish this screen directly.
        // It unbinds and opens ActivitySP10ESC, and the finish in onStop ends this screen once it
        // is hidden. The catch discards any failure.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP10Work.this, ActivitySP10ESC.class);
            startActivity(intent);
        }
        catch (Exception ex) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_work);

        // Read length, write length and the characteristic UUID are stored globally here. Binding
        // happens later, in onResume, so they are in place before this screen opens the link.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;        // установка uuid характеристики (идентификатор канала для чтения записи)
        /*************************************** Timer tick**************************/
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Runs on the main thread because handler_tim was built there with no Looper
                // argument. The timer's own thread must not touch views.
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick comes at once, then one every 100 ms, about ten a second. Ticks stop when
        // onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);  // период 100ms
        /************************************* //Timer tick **************************/


        /*********************************** получение расширенных данных Device *******************/
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();                       //Определение, к какому устройству подключились
        // GlobalParam.BLE_Sel_Device must be set before this screen starts. Its address and
        // reported name go to ActivityMainWin.GetDeviceMyName, whose result is the name shown
        // here.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = this.mDeviceAddress; //передача address в global

        final TextView TV_SP10Work_TopNamePool = findViewById(R.id.TV_SP10Work_TopNamePool);
        TV_SP10Work_TopNamePool.setText(mDeviceName);
        final TextView TV_SP10Work_TopAddrPool = findViewById(R.id.TV_SP10Work_TopAddrPool);
        TV_SP10Work_TopAddrPool.setText(mDeviceAddress);
        /*********************************** //получение расширенных данных Device *******************/

        /*************************** Create string status ****************************/
        mStatusString = new StatusString(this, 4);
        LinearLayout LL_SP10Work_Status = findViewById(R.id.LL_SP10Work_Status);
        LL_SP10Work_Status.addView(mStatusString);
        /*************************** //Create string status ****************************/

        final ImageButton IB_SP10Work_Edit_T = findViewById(R.id.IB_SP10Work_Edit_T);
        final ImageButton IB_SP10Work_Edit_pH = findViewById(R.id.IB_SP10Work_Edit_pH);

        final LinearLayout LL_SP10Work_btn_T_main = findViewById(R.id.LL_SP10Work_btn_T_main);
        final LinearLayout LL_SP10Work_btn_pH_main = findViewById(R.id.LL_SP10Work_btn_pH_main);
        final LinearLayout LL_SP10Work_btn_Cu_main = findViewById(R.id.LL_SP10Work_btn_Cu_main);
        final LinearLayout LL_SP10Work_btn_Ag_main = findViewById(R.id.LL_SP10Work_btn_Ag_main);
        final LinearLayout LL_SP10Work_editPoolLoad = findViewById(R.id.LL_SP10Work_editPoolLoad);

        final LinearLayout LL_SP10Work_alarm_ext = findViewById(R.id.LL_SP10Work_alarm_ext);
        final LinearLayout LL_SP10Work_alarm_filter = findViewById(R.id.LL_SP10Work_alarm_filter);
        final LinearLayout LL_SP10Work_alarm_kran_blocked = findViewById(R.id.LL_SP10Work_alarm_kran_blocked);
        final LinearLayout LL_SP10Work_alarm_level_pH = findViewById(R.id.LL_SP10Work_alarm_level_pH);
        final LinearLayout LL_SP10Work_alarm_grease_Cu = findViewById(R.id.LL_SP10Work_alarm_grease_Cu);
        final LinearLayout LL_SP10Work_alarm_grease_Ag = findViewById(R.id.LL_SP10Work_alarm_grease_Ag);
        final LinearLayout LL_SP10Work_al_sens_pH = findViewById(R.id.LL_SP10Work_al_sens_pH);

        // Control rows and alarm panels all start hidden. TimerTick later reveals the temperature
        // and load rows once connected. ParsingAnswerServer reveals the pH, Cu and Ag rows and
        // sets each alarm panel from its status bit.
        LL_SP10Work_btn_T_main.setVisibility(View.GONE);
        LL_SP10Work_editPoolLoad.setVisibility(View.GONE);

        LL_SP10Work_btn_pH_main.setVisibility(View.GONE);
        LL_SP10Work_btn_Cu_main.setVisibility(View.GONE);
        LL_SP10Work_btn_Ag_main.setVisibility(View.GONE);

        LL_SP10Work_alarm_ext.setVisibility(View.GONE);
        LL_SP10Work_alarm_filter.setVisibility(View.GONE);
        LL_SP10Work_alarm_kran_blocked.setVisibility(View.GONE);
        LL_SP10Work_alarm_level_pH.setVisibility(View.GONE);
        LL_SP10Work_alarm_grease_Cu.setVisibility(View.GONE);
        LL_SP10Work_alarm_grease_Ag.setVisibility(View.GONE);
        LL_SP10Work_al_sens_pH.setVisibility(View.GONE);

        // SetParamStateAllRCV runs before the first RefreshStateParam, so that first draw reflects
        // the states it leaves. RefreshStateParam also loads anim and anim_small, which the dialog
        // handlers later pass to the *_disp methods.
        GlobalParam.SetParamStateAllRCV();


        RefreshStateParam();


        IB_SP10Work_Edit_T.setOnClickListener(new View.OnClickListener() {
//заданная температура воды
            @Override
            public void onClick(View view) {
                // The dialog opens only when the current temperature, param[0], is in state 2, yet
                // it edits param[1]. A tap in any other state does nothing.
                if(GlobalParam.param[0].GetState() == 2) { // текущая температура воды
                    final Dialog dialog = new Dialog(ActivitySP10Work.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                        final ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        final  ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        final Button button_confirm = dialog.findViewById(R.id.button_confirm);

                        final TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Температура воды");
                        final TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);
                        final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        final TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        final TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                        // The labels show param[1] as strings at opening. The seek bar itself
                        // works in plain integers offset by the minimum.
                        TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[1].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[1].GetValMaxStr());

                        // Listeners are attached after show. All of this runs in one pass on the
                        // main thread, so no tap is handled before the handlers are in place.
                        dialog.show();//показать диалог

                        btn_minus.setOnClickListener(new View.OnClickListener() {
//-
                            @Override
                            public void onClick(View view) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // SeekBar clamps progress to 0..max, so minus at the bottom
                                    // end changes nothing. Each real change fires
                                    // onProgressChanged below.
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                } catch (Exception ex) {}
                            }
                        });

                        btn_plus.setOnClickListener(new View.OnClickListener() {
//+
                            @Override
                            public void onClick(View view) {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Steps of 1 here, unlike the pH dialog, which steps by
                                    // param[9].GetStep(). Plus at the top end is clamped to max.
                                    seekBar.setProgress(seekBar.getProgress() + 1);
                                } catch (Exception ex) {}
                            }
                        });

                        button_confirm.setOnClickListener(new View.OnClickListener() {
//принять
                            @Override
                            public void onClick(View view) {
                                try {
                                    // State 1 marks param[1] pending. T_ust_disp then swaps its
                                    // text for the small spinner until a later answer redraws the
                                    // screen.
                                    GlobalParam.param[1].SetState(1);// изменили состояние
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // The device value is progress plus the minimum: with minimum
                                    // 20 and the bar at 8, element 790 gets 28. The frame is
                                    // queued only while connected.
                                    SendReqSaveParam(790, seekBar.getProgress() + GlobalParam.param[1].GetValMin());//"заданная температура воды"

                                    GlobalParam.param[1].SetState(1);// изменили состояние
                                    RefreshStateParam();//изменили начертание
                                    T_ust_disp(anim);

                                    // Reached only if the steps above throw nothing. On an
                                    // exception the catch leaves the dialog open.
                                    dialog.cancel();
                                } catch (Exception ex) {}
                            }
                        });


                        final SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int color = ContextCompat.getColor(ActivitySP10Work.this, R.color.colorOrangeAcon100);//принятие цвета
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        // The bar spans max minus min and starts at value minus min. With min 20,
                        // max 35 and value 28, it gets max 15 and progress 8.
                        seekBar.setMax(GlobalParam.param[1].GetValMax() - GlobalParam.param[1].GetValMin());
                        seekBar.setProgress(GlobalParam.param[1].GetVal() - GlobalParam.param[1].GetValMin());

                        // Attached after setProgress above, so placing the bar at its start does
                        // not fire this listener or rewrite param[1].
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                                   @Override
                                                                   public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                                                                       final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                                                       final TextView TV_SP10_T_ust = findViewById(R.id.TV_SP10Work_T_ust);
                                                                       // Each move writes param[1] and the main screen's
                                                                       // text at once, before confirm. Leaving through back
                                                                       // keeps the moved value on screen until the next
                                                                       // redraw from a parsed answer.
                                                                       GlobalParam.param[1].SetVal(GlobalParam.param[1].GetValMin() + progress);

                                                                       TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                                                                       TV_SP10_T_ust.setText(GlobalParam.param[1].GetValStr());//дублирование данных
                                                                   }

                                                                   @Override
                                                                   public void onStartTrackingTouch(SeekBar seekBar) {
                                                                   }

                                                                   @Override
                                                                   public void onStopTrackingTouch(SeekBar seekBar) {
                                                                   }
                                                               }
                        );

                        final ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);//нажатие кнопки назад
                        IB_Back.setOnClickListener(new View.OnClickListener() {
//назад
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Clears the list shared with the load dialog, then closes.
                                    // Closing through back sends nothing.
                                    ActivitySP10Work.this.check_box_list.clear();
                                    dialog.cancel();
                                }
                                catch (Exception ex) {}
                            }
                        });
                    }
                    catch (Exception ex) {}
                }

            }
        });

IB_SP10Work_Edit_pH.setOnClickListener(new View.OnClickListener() {
//pH
    @Override
    public void onClick(View view) {
        // Opens only when the current pH, param[8], is in state 2 and pH_sensor is 0. The dialog
        // edits param[9].
        if(GlobalParam.param[8].GetState() == 2 && pH_sensor == 0) {
            // текущий пэ воды
            final Dialog dialog = new Dialog(ActivitySP10Work.this, R.style.DialogStyle);
            try {
                dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                final ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                final  ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                final Button button_confirm = dialog.findViewById(R.id.button_confirm);

                final TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                TV_dlg_name_param.setText("pH");
                final TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                TV_dlg_pool_name.setText(mDeviceName);
                final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                final TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                final TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                TV_dlg_min_val.setText(GlobalParam.param[9].GetValMinStr());
                TV_dlg_max_val.setText(GlobalParam.param[9].GetValMaxStr());

                dialog.show();//показать диалог

                btn_minus.setOnClickListener(new View.OnClickListener() {
//-
                    @Override
                    public void onClick(View view) {
                        try {
                            SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                            // Moves by param[9].GetStep(): with step 5 and progress 40, one tap
                            // gives 35. SeekBar clamps results below 0 to 0.
                            seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[9].GetStep());
                        } catch (Exception ex) {}
                    }
                });

                btn_plus.setOnClickListener(new View.OnClickListener() {
//+
                    @Override
                    public void onClick(View view) {
                        try {
                            SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                            seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[9].GetStep());
                        } catch (Exception ex) {}
                    }
                });

                button_confirm.setOnClickListener(new View.OnClickListener() {
//принять
                    @Override
                    public void onClick(View view) {
                        try {
                            // param[9] goes pending before the send. Element 20 gets progress plus
                            // minimum, the same mapping as the temperature dialog.
                            GlobalParam.param[9].SetState(1);//изменение статуса
                            SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                            SendReqSaveParam(20, seekBar.getProgress() + GlobalParam.param[9].GetValMin());//заданное значение ph

                            GlobalParam.param[9].SetState(1);
                            RefreshStateParam();//обновление

                            // Shows the small spinner in place of the pH set value until a later
                            // answer redraws the screen.
                            pH_ust_disp(anim);

                            dialog.cancel();
                        } catch (Exception ex) {}
                    }
                });


                final SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                int color = ContextCompat.getColor(ActivitySP10Work.this, R.color.colorOrangeAcon100);
                seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                // Same offset mapping as the temperature bar, using param[9]'s minimum, maximum
                // and value from the latest answer.
                seekBar.setMax(GlobalParam.param[9].GetValMax() - GlobalParam.param[9].GetValMin());
                seekBar.setProgress(GlobalParam.param[9].GetVal() - GlobalParam.param[9].GetValMin());

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                                        final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                        final TextView TV_SP10_pH_ust = findViewById(R.id.TV_SP10Work_pH_ust);
                                        // Writes param[9] and the main pH set value text live,
                                        // before confirm.
                                        GlobalParam.param[9].SetVal(GlobalParam.param[9].GetValMin() + progress);

                                       TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                                       TV_SP10_pH_ust.setText(GlobalParam.param[9].GetValStr());
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }
                                }
                );

                final ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);//назад
                IB_Back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ActivitySP10Work.this.check_box_list.clear();
                            dialog.cancel();
                        }
                        catch (Exception ex) {}
                    }
                });
            }
            catch (Exception ex) {}
        }

    }
});


        // Opens the LoadPool choice dialog. The index of the ticked entry is sent to element 3250
        // on confirm.
        LL_SP10Work_editPoolLoad.setOnClickListener(new View.OnClickListener() {
//выбор режима работы
            @Override
            public void onClick(View view) {
                if(GlobalParam.param[21].GetState() == 2) { // если параметр получен (=2)
                    final Dialog dialog = new Dialog(ActivitySP10Work.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_sel_load);

                        // The parser keeps param[21] within 0..LoadPool.length-1, so
                        // get(check_pos) below stays in range.
                        check_pos = GlobalParam.param[21].GetVal();

                        final CheckBox checkBox0 = dialog.findViewById(R.id.checkBox0);
                        final CheckBox checkBox1 = dialog.findViewById(R.id.checkBox1);
                        final CheckBox checkBox2 = dialog.findViewById(R.id.checkBox2);
                        final CheckBox checkBox3 = dialog.findViewById(R.id.checkBox3);
                        // The four boxes are appended on every dialog opening. The list is
                        // emptied first, as a touch outside closes the dialog without clearing it.
                        // Otherwise indices 0..3 would still point at the previous dialog's boxes.
                        check_box_list.clear();
                        check_box_list.add(checkBox0);
                        check_box_list.add(checkBox1);
                        check_box_list.add(checkBox2);
                        check_box_list.add(checkBox3);

                        // LoadPool must have at most four entries, one per box. A longer array
                        // throws before show, and the outer catch drops the dialog. Each box's id
                        // is replaced by its index.
                        for (int cb_i = 0; cb_i < GlobalParam.LoadPool.length; cb_i++) {
                            check_box_list.get(cb_i).setId(cb_i);
                            check_box_list.get(cb_i).setText("   " + GlobalParam.LoadPool[cb_i]);
                            check_box_list.get(cb_i).setVisibility(View.VISIBLE);
                        }

                        // Ticks the entry stored in param[21], so the dialog opens on the current
                        // choice.
                        check_box_list.get(check_pos).setChecked(true);

                        dialog.show();//показать диалог

                        // A click toggles the box before this runs. SelCheckBox then unticks all
                        // boxes and ticks check_pos, so they act as one choice, and a click on the
                        // ticked box leaves it ticked.
                        checkBox0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_pos = 0;
                                    SelCheckBox();
                                }
                                catch (Exception ex) {}
                            }
                        });

                        checkBox1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_pos = 1;
                                    SelCheckBox();
                                }
                                catch (Exception ex) {}
                            }
                        });

                        checkBox2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_pos = 2;
                                    SelCheckBox();
                                }
                                catch (Exception ex) {}
                            }
                        });

                        checkBox3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    check_pos = 3;
                                    SelCheckBox();
                                }
                                catch (Exception ex) {}
                            }
                        });

                        // кнопки
                        final Button button_confirm = dialog.findViewById(R.id.button_confirm);//нажатие кнопки принять
                        button_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Sends the index itself: ticking the third entry sends 2. The
                                    // state change and redraw that follow show the spinner on the
                                    // load text until a later answer.
                                    SendReqSaveParam(3250, check_pos);
                                    GlobalParam.param[21].SetState(1);//изменение статуса
                                    RefreshStateParam();//обновление
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ex) {}
                            }
                        });

                        // Back closes without sending, and the list is emptied so no stale boxes
                        // are kept.
                        final ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);//нажатие кнопки назад
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    ActivitySP10Work.this.check_box_list.clear();
                                    dialog.cancel();
                                }
                                catch (Exception ex) {}
                            }
                        });

                        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
//нажатие системной кнопки назад
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Only the key code is tested, so both the down and the up event
                                // of the back key land here. The first one closes the dialog, and
                                // each is consumed.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    check_box_list.clear();
                                    dialog.cancel();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                    }
                    catch (Exception ex) {}
                }
            }
        });



        ImageButton IB_SP10Work_Back = findViewById(R.id.IB_SP10Work_Back);//обработчик кнопки назад
        IB_SP10Work_Back.setOnClickListener(new View.OnClickListener() {
//назад на main screen
            @Override
            public void onClick(View view) {
                // Same steps as onBackPressed: unbind, then open ActivitySP10ESC. onStop later
                // finishes this screen.
                try{
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10Work.this, ActivitySP10ESC.class);
                    startActivity(intent);
                }
                catch (Exception ex){

                }
            }
        });

    }

    /**************************************************************************************************************
     * обновление состояния лэйаута приложения
     **************************************************************************************************************/

    private synchronized void IconConnectStateDisp(int state){
        // Synchronized on the activity. Codes 0, 1 and 2 each choose an icon, and any other code
        // leaves the current one.
        final ImageView IV_SP10Work_StateConnect = findViewById(R.id.IV_SP10Work_StateConnect);
        if(state == 0) {
            IV_SP10Work_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Work_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1) {
            IV_SP10Work_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2) {
            IV_SP10Work_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void T_val_disp(Animation anim){
        final TextView TV_SP10Work_T_val = findViewById(R.id.TV_SP10Work_T_val);
        final ImageView IV_SP10Work_wait_T_val = findViewById(R.id.IV_SP10Work_wait_T_val);

        // State 2 shows the value, state 1 hides the text behind the spinning icon, and any other
        // state shows the --.- placeholder. clearAnimation stops the spinner whenever it is
        // hidden.
        if(GlobalParam.param[0].GetState() == 2){
            TV_SP10Work_T_val.setText(GlobalParam.param[0].GetValStr());
            TV_SP10Work_T_val.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_T_val.setVisibility(View.GONE);
            IV_SP10Work_wait_T_val.clearAnimation();
        }
        else if(GlobalParam.param[0].GetState() == 1){
            // The repeat count is set on the shared Animation each time, so the spinner keeps
            // turning until clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_T_val.startAnimation(anim);
            TV_SP10Work_T_val.setVisibility(View.GONE);
            IV_SP10Work_wait_T_val.setVisibility(View.VISIBLE);
        }
        else{
            TV_SP10Work_T_val.setText("--.-");
            TV_SP10Work_T_val.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_T_val.setVisibility(View.GONE);
            IV_SP10Work_wait_T_val.clearAnimation();
        }
    }

    private void T_ust_disp(Animation anim){
        final TextView TV_SP10Work_T_ust = findViewById(R.id.TV_SP10Work_T_ust);
        final ImageView IV_SP10Work_wait_T_ust = findViewById(R.id.IV_SP10Work_wait_T_ust);

        // Same three cases as T_val_disp, for param[1], but the spinner uses the anim_small field
        // rather than the argument.
        if(GlobalParam.param[1].GetState() == 2){
            TV_SP10Work_T_ust.setText(GlobalParam.param[1].GetValStr());
            TV_SP10Work_T_ust.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_T_ust.setVisibility(View.GONE);
            IV_SP10Work_wait_T_ust.clearAnimation();
        }
        else if(GlobalParam.param[1].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_T_ust.startAnimation(anim_small);
            TV_SP10Work_T_ust.setVisibility(View.GONE);
            IV_SP10Work_wait_T_ust.setVisibility(View.VISIBLE);
        }
        else{
            TV_SP10Work_T_ust.setText("--.-");
            TV_SP10Work_T_ust.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_T_ust.setVisibility(View.GONE);
            IV_SP10Work_wait_T_ust.clearAnimation();
        }
    }

    private void pH_val_disp(Animation anim){
        final TextView TV_SP10Work_pH_val = findViewById(R.id.TV_SP10Work_pH_val);
        final ImageView IV_SP10Work_wait_pH_val = findViewById(R.id.IV_SP10Work_wait_pH_val);

        // State 2 alone is not enough here. With state 2 and value 1200 this test fails, the
        // else-if fails too, and the -.- placeholder shows.
        if( (GlobalParam.param[8].GetState() == 2) && (GlobalParam.param[8].GetVal() < 1000) ){
            // With pH_sensor at 1, the received value is replaced by the without_sensor text.
            if(pH_sensor == 0) {
                TV_SP10Work_pH_val.setText(GlobalParam.param[8].GetValStr());
            }
            else{
                TV_SP10Work_pH_val.setText(R.string.without_sensor);
            }
            TV_SP10Work_pH_val.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_pH_val.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_val.clearAnimation();
        }
        else if(GlobalParam.param[8].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_pH_val.startAnimation(anim);
            TV_SP10Work_pH_val.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_val.setVisibility(View.VISIBLE);
        }
        else{
            TV_SP10Work_pH_val.setText("-.-");
            TV_SP10Work_pH_val.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_pH_val.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_val.clearAnimation();
        }
    }

    private void pH_ust_disp(Animation anim){
        final TextView TV_SP10Work_pH_ust = findViewById(R.id.TV_SP10Work_pH_ust);
        final ImageView IV_SP10Work_wait_pH_ust = findViewById(R.id.IV_SP10Work_wait_pH_ust);

        // For param[9]: state 2 shows the value, or the without_sensor text when pH_sensor is 1.
        // The spinner uses anim_small.
        if(GlobalParam.param[9].GetState() == 2){
            if(pH_sensor == 0) {
                TV_SP10Work_pH_ust.setText(GlobalParam.param[9].GetValStr());
            }
            else {
                TV_SP10Work_pH_ust.setText(R.string.without_sensor);
            }
            TV_SP10Work_pH_ust.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_pH_ust.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_ust.clearAnimation();
        }
        else if(GlobalParam.param[9].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_pH_ust.startAnimation(anim_small);
            TV_SP10Work_pH_ust.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_ust.setVisibility(View.VISIBLE);
        }
        else{
            TV_SP10Work_pH_ust.setText("-.-");
            TV_SP10Work_pH_ust.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_pH_ust.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_ust.clearAnimation();
        }
    }

    private void pH_norm_disp(Animation anim){
        final TextView TV_SP10Work_pH_norm = findViewById(R.id.TV_SP10Work_pH_norm);
        final ImageView IV_SP10Work_wait_pH_norm = findViewById(R.id.IV_SP10Work_wait_pH_norm);

        // Same pattern for param[10], whose value the parser passes through
        // ConvMyFloatToDWordAccuracy. The placeholder is ---.- and the spinner is anim_small.
        if(GlobalParam.param[10].GetState() == 2){
            TV_SP10Work_pH_norm.setText(GlobalParam.param[10].GetValStr());
            TV_SP10Work_pH_norm.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_pH_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_norm.clearAnimation();
        }
        else if(GlobalParam.param[10].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_pH_norm.startAnimation(anim_small);
            TV_SP10Work_pH_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_norm.setVisibility(View.VISIBLE);
        }
        else{
            TV_SP10Work_pH_norm.setText("---.-");
            TV_SP10Work_pH_norm.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_pH_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_norm.clearAnimation();
        }
    }

    private void pH_today_disp(Animation anim){
        final TextView TV_SP10Work_pH_today = findViewById(R.id.TV_SP10Work_pH_today);
        final ImageView IV_SP10Work_wait_pH_today = findViewById(R.id.IV_SP10Work_wait_pH_today);

        // Same pattern for param[11], which is also converted through ConvMyFloatToDWordAccuracy
        // in the parser.
        if(GlobalParam.param[11].GetState() == 2){
            TV_SP10Work_pH_today.setText(GlobalParam.param[11].GetValStr());
            TV_SP10Work_pH_today.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_pH_today.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_today.clearAnimation();
        }
        else if(GlobalParam.param[11].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_pH_today.startAnimation(anim_small);
            TV_SP10Work_pH_today.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_today.setVisibility(View.VISIBLE);
        }
        else{
            TV_SP10Work_pH_today.setText("---.-");
            TV_SP10Work_pH_today.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_pH_today.setVisibility(View.GONE);
            IV_SP10Work_wait_pH_today.clearAnimation();
        }
    }

    private void Cu_norm_disp(Animation anim){
        final TextView TV_SP10Work_Cu_norm = findViewById(R.id.TV_SP10Work_Cu_norm);
        final ImageView IV_SP10Work_wait_Cu_norm = findViewById(R.id.IV_SP10Work_wait_Cu_norm);

        // Same pattern for param[14], which is read from bytes 53 and 54 of each answer.
        if(GlobalParam.param[14].GetState() == 2){
            TV_SP10Work_Cu_norm.setText(GlobalParam.param[14].GetValStr());
            TV_SP10Work_Cu_norm.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_Cu_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_Cu_norm.clearAnimation();
        }
        else if(GlobalParam.param[14].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_Cu_norm.startAnimation(anim_small);
            TV_SP10Work_Cu_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_Cu_norm.setVisibility(View.VISIBLE);
        }
        else{
            TV_SP10Work_Cu_norm.setText("---.-");
            TV_SP10Work_Cu_norm.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_Cu_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_Cu_norm.clearAnimation();
        }
    }

    private void Ag_norm_disp(Animation anim){
        final TextView TV_SP10Work_Ag_norm = findViewById(R.id.TV_SP10Work_Ag_norm);
        final ImageView IV_SP10Work_wait_Ag_norm = findViewById(R.id.IV_SP10Work_wait_Ag_norm);

        // Same pattern for param[16], which is read from bytes 55 and 56 of each answer.
        if(GlobalParam.param[16].GetState() == 2){
            TV_SP10Work_Ag_norm.setText(GlobalParam.param[16].GetValStr());
            TV_SP10Work_Ag_norm.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_Ag_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_Ag_norm.clearAnimation();
        }
        else if(GlobalParam.param[16].GetState() == 1){
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_Ag_norm.startAnimation(anim_small);
            TV_SP10Work_Ag_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_Ag_norm.setVisibility(View.VISIBLE);
        }
        else{
            TV_SP10Work_Ag_norm.setText("---.-");
            TV_SP10Work_Ag_norm.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_Ag_norm.setVisibility(View.GONE);
            IV_SP10Work_wait_Ag_norm.clearAnimation();
        }
    }

    private void PoolLoad_disp(Animation anim){
        final ImageView IV_SP10Work_wait_PoolLoad = findViewById(R.id.IV_SP10Work_wait_PoolLoad);
        final TextView TV_SP10_Load = findViewById(R.id.TV_SP10Work_Load);

        // The text is the LoadPool entry at param[21]'s value, an index the parser keeps within
        // bounds.
        if(GlobalParam.param[21].GetState() == 2){
            TV_SP10_Load.setText(GlobalParam.LoadPool[GlobalParam.param[21].GetVal()]);
            TV_SP10_Load.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_PoolLoad.setVisibility(View.GONE);
            IV_SP10Work_wait_PoolLoad.clearAnimation();
        }
        else if(GlobalParam.param[21].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            IV_SP10Work_wait_PoolLoad.startAnimation(anim);
            TV_SP10_Load.setVisibility(View.GONE);
            IV_SP10Work_wait_PoolLoad.setVisibility(View.VISIBLE);
        }
        else{
            // In other states only visibility changes, so the last LoadPool text shown stays in
            // place.
            TV_SP10_Load.setVisibility(View.VISIBLE);
            IV_SP10Work_wait_PoolLoad.setVisibility(View.GONE);
            IV_SP10Work_wait_PoolLoad.clearAnimation();
        }
    }

    void SelCheckBox(){
        // Unticks all LoadPool.length boxes, then ticks check_pos. check_box_list must already
        // hold the open dialog's boxes; this holds for its callers, the box click handlers.
        for(int cb_i = 0; cb_i < GlobalParam.LoadPool.length; cb_i++){
            check_box_list.get(cb_i).setChecked(false);
        }
        check_box_list.get(check_pos).setChecked(true);
    }

    /**************************************************************************************************************
     * обновление отображения основных параметров
     **************************************************************************************************************/

    private void RefreshStateParam(){
        // New Animation objects are loaded on every call and replace the fields, so the next
        // *_disp calls and dialog handlers use fresh ones.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);//анимация загрузки
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);//анимация загрузки

        // Each *_disp reads only its own param entry and views, so the calls do not depend on each
        // other's order.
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

    /**************************************************************************************************************
     * формирование и посылка запроса сохранения параметра (работа с логическим каналом Service )
     **************************************************************************************************************/

    private void SendReqSaveParam(int addr_elem, int d) {
        // getBytes uses the platform default charset. The password must give at least five bytes,
        // or indexing throws and the caller's catch skips the send.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte password_byte0 = str_passw[0];
        byte password_byte1 = str_passw[1];
        byte password_byte2 = str_passw[2];
        byte password_byte3 = str_passw[3];
        byte password_byte4 = str_passw[4];

        // The frame has 12 bytes: device code, two zero bytes, five password bytes, then the
        // element address and the data, each high byte first.
        byte data[] = new byte[12];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;                         // код запроса = code_dev (адрес устройства)
        data[1] = 0x00;                         // код команды = 0
        data[2] = 0x00;                         // код подкоманды = 0
        data[3] = password_byte0;       // пароль = ble_password
        data[4] = password_byte1;
        data[5] = password_byte2;
        data[6] = password_byte3;
        data[7] = password_byte4;
        // Address 790 is 0x0316, so data[8] is 0x03 and data[9] is 0x16.
        data[8] = (byte) ((addr_elem >> 8) & 0xFF);    // адрес элемента
        data[9] = (byte) ((addr_elem) & 0xFF);
        // Only the low 16 bits of d are sent: 28 gives 0x00 0x1C, and -1 gives 0xFF 0xFF.
        data[10] = (byte) ((d >> 8) & 0xFF);            // данные для записи в элемент
        data[11] = (byte) d;

        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) { //если подключен
                // Queued only while the link reports STATE_CONNECTED; otherwise the frame is
                // dropped.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. ParsingAnswerServer then skips one redraw and
            // clears it.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }

    }

    private void SetDispParam(){}
    /********************************************************************************************
     * прочее
     */

    void TimerTick() {

        // показ кнопок при наличии соединения
        if(mBluetoothLeService != null) {
            // Reveals the temperature row and the load row once connected. Nothing here hides them
            // again, and setting VISIBLE on later ticks has no further effect.
            if (mBluetoothLeService.isConnected()) {
                final LinearLayout LL_SP10Work_btn_T_main = findViewById(R.id.LL_SP10Work_btn_T_main);
                final LinearLayout LL_SP10Work_editPoolLoad = findViewById(R.id.LL_SP10Work_editPoolLoad);
                LL_SP10Work_btn_T_main.setVisibility(View.VISIBLE);
                LL_SP10Work_editPoolLoad.setVisibility(View.VISIBLE);
            }
        }
    }
    //***************************************************************************************************
    //   ----------------------------------------------------------------------------------------------
    //   **                             Parsing
    //   ----------------------------------------------------------------------------------------------
    //***************************************************************************************************
    private void ParsingAnswerServer(byte mess[]) {
        // Fixed offsets up to 65 are read, so mess must hold at least 66 bytes. A shorter array
        // throws ArrayIndexOutOfBoundsException partway through parsing.
        int bufLength = mess.length;
        // байты статуса
        byte status0 = mess[15];
        byte status1 = mess[16];

        byte status2 = mess[17];
        byte status3 = mess[18];
        byte status4 = mess[19];
        byte status5 = mess[20];

        // Fixed at 0 and passed to the status string together with the bytes read above.
        byte status7 = 0x00;                 // статус контроллера дозирования

        /***************************************** начало чтения из буфера принятого сообщения **************************************************/

        // обновление времени на экране
        {
            final TextView TV_SP10Work_Time = findViewById(R.id.TV_SP10Work_Time);
            // Bytes 10, 9 and 8 are joined in that order with colons, each through
            // MyConvert.ConvByteToStr.
            String string_time = MyConvert.ConvByteToStr(mess[10]) + ":" + MyConvert.ConvByteToStr(mess[9]) +
                    ":" + MyConvert.ConvByteToStr(mess[8]);
            TV_SP10Work_Time.setText(string_time);
        }

        // Two-byte fields go through MyConvert.ConvByteToInt. Each set value, param[9] and
        // param[1], arrives with its own minimum and maximum, which size the edit bars.
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(mess[45],mess[46])); // pН
        GlobalParam.param[9].SetVal(MyConvert.ConvByteToInt(mess[21],mess[22])); // заданное значение с кнопок
        GlobalParam.param[9].SetValMin(MyConvert.ConvByteToInt(mess[25],mess[26]));
        GlobalParam.param[9].SetValMax(MyConvert.ConvByteToInt(mess[27],mess[28]));
        // The values for param[10], param[11], param[14] and param[16] pass through
        // ConvMyFloatToDWordAccuracy before storage.
        GlobalParam.param[10].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(mess[51],mess[52])));
        GlobalParam.param[11].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(mess[63],mess[64])));
        GlobalParam.param[0].SetVal(MyConvert.ConvByteToInt(mess[57],mess[58])); // Текущая Т воды
        GlobalParam.param[1].SetVal(MyConvert.ConvByteToInt(mess[23],mess[24]));// заданное значение с кнопок
        GlobalParam.param[1].SetValMin(MyConvert.ConvByteToInt(mess[29],mess[30]));
        GlobalParam.param[1].SetValMax(MyConvert.ConvByteToInt(mess[31],mess[32]));
        GlobalParam.param[14].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(mess[53],mess[54])));
        GlobalParam.param[16].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(mess[55],mess[56])));
        // byte is signed, so raw values 128 to 255 read as negative and fail the second test. With
        // four LoadPool entries, 0 to 3 are kept, and 5 or 0xC8 gives 0.
        if(mess[65] <= GlobalParam.LoadPool.length - 1 && mess[65] >= 0) {
            GlobalParam.param[21].SetVal(mess[65]);
        }
        else{
            GlobalParam.param[21].SetVal(0);
        }

        // показ кнопок регулировки
        final LinearLayout LL_SP10Work_btn_pH_main = findViewById(R.id.LL_SP10Work_btn_pH_main);
        final LinearLayout LL_SP10Work_btn_Cu_main = findViewById(R.id.LL_SP10Work_btn_Cu_main);
        final LinearLayout LL_SP10Work_btn_Ag_main = findViewById(R.id.LL_SP10Work_btn_Ag_main);
        // Shown on every answer, so these rows stay visible once a first answer has arrived.
        LL_SP10Work_btn_pH_main.setVisibility(View.VISIBLE);
        LL_SP10Work_btn_Cu_main.setVisibility(View.VISIBLE);
        LL_SP10Work_btn_Ag_main.setVisibility(View.VISIBLE);


        // авария внешняя
        {
            final LinearLayout LL_SP10_alarm_ext = findViewById(R.id.LL_SP10Work_alarm_ext);
            // Each alarm panel follows one bit and hides again when that bit clears. status2
            // carries bits 0x01, 0x10 and 0x40 for three panels.
            if ((status2 & (byte) 0x01) != 0) {
                LL_SP10_alarm_ext.setVisibility(View.VISIBLE);
            } else {
                LL_SP10_alarm_ext.setVisibility(View.GONE);
            }
        }
        // авария фильтр
        final LinearLayout LL_SP10_alarm_filter = findViewById(R.id.LL_SP10Work_alarm_filter);
        if ((status2 & (byte) 0x10) != 0) {
            LL_SP10_alarm_filter.setVisibility(View.VISIBLE);
        } else {
            LL_SP10_alarm_filter.setVisibility(View.GONE);
        }
        final LinearLayout LL_SP10Work_alarm_kran_blocked = findViewById(R.id.LL_SP10Work_alarm_kran_blocked);
        if ((status2 & (byte) 0x40) != 0) {
            LL_SP10Work_alarm_kran_blocked.setVisibility(View.VISIBLE);
        } else {
            LL_SP10Work_alarm_kran_blocked.setVisibility(View.GONE);
        }

        final LinearLayout LL_SP10_alarm_level_pH = findViewById(R.id.LL_SP10Work_alarm_level_pH);
        if ((status3 & (byte) 0x01) != 0) {
            LL_SP10_alarm_level_pH.setVisibility(View.VISIBLE);
        } else {
            LL_SP10_alarm_level_pH.setVisibility(View.GONE);
        }

        final LinearLayout LL_SP10_alarm_grease_Cu = findViewById(R.id.LL_SP10Work_alarm_grease_Cu);
        // The Cu panel shows for bit 0x02 or 0x04, the Ag panel only for 0x04. A status3 of 0x04
        // shows both; 0x02 shows only Cu.
        if ((status3 & (byte) (0x02 | 0x04)) != 0) {
            LL_SP10_alarm_grease_Cu.setVisibility(View.VISIBLE);
        } else {
            LL_SP10_alarm_grease_Cu.setVisibility(View.GONE);
        }

        final LinearLayout LL_SP10_alarm_grease_Ag = findViewById(R.id.LL_SP10Work_alarm_grease_Ag);
        if ((status3 & (byte) (0x04)) != 0) {
            LL_SP10_alarm_grease_Ag.setVisibility(View.VISIBLE);
        } else {
            LL_SP10_alarm_grease_Ag.setVisibility(View.GONE);
        }

        final LinearLayout LL_SP10Work_al_sens_pH = findViewById(R.id.LL_SP10Work_al_sens_pH);
        if((status5 & (byte)0x40) != 0) {
            LL_SP10Work_al_sens_pH.setVisibility(View.VISIBLE);
        }
        else{
            LL_SP10Work_al_sens_pH.setVisibility(View.GONE);
        }

        //блокировка кнопок, если датчик ph отключен
        if((status0 & (byte)0x01) != 0){//если датчик = 1 ( выключен )
            pH_sensor = 1;//признак, что не надо изменять pH ust
        }
        else{
            pH_sensor = 0;
        }


        // Fed with the status bytes on every answer, whatever the delay flag below says.
        StatusString.StatusStringSP10(mStatusString, status0, status1, status2, status3, status4, status5, status7, disinf_mode);

        // After a save the flag is set, so the next answer clears it without a redraw and the
        // pending spinners stay. The answer after that runs SetParamStateAllYes and redraws with
        // the stored values.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {//если получили логическое подтверждение от параметров уставки
            // Cleared only here, so one answer is skipped per flag setting, however many saves set
            // it before that answer.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    private void btnFinish() {
    }



    // Lifecycle methods
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is false on first start and after every onPause, so each resume binds.
        if(!mIsBounding){
            doBindService();
        }
        if(mBluetoothLeService != null) {
            // Restarts the service's resender that onPause paused. This is skipped while no
            // service is connected yet.
            mBluetoothLeService.ResendResume(); // возобновление повторителя
        }

        if (mStatusString != null) {
            // Resets the status line before answers arrive again.
            mStatusString.resetState();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared, so the next onResume binds again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause(); // приостановка повторителя
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Stops the ticks. Since onStop also finishes the screen, a later visit gets a new
        // instance and a new Timer from onCreate.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Leaving this screen for any other, including ActivitySP10ESC, ends it here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if still bound; after a back press, mIsBound is already false.
        doUnbindService();
    }


    void doBindService() {
        // Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected runs.
        // BIND_AUTO_CREATE starts the service if needed.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            if(mBluetoothLeService != null) {
                // CloseBLE runs before unbindService, while the reference is still valid.
                mBluetoothLeService.CloseBLE(); // закрываем Bluetooth
            }
            // unbindService on a connection that is not bound throws IllegalArgumentException.
            // mIsBound keeps this to one call per binding.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer's background thread and only posts an empty message. handler_tim
            // does the work on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

}
