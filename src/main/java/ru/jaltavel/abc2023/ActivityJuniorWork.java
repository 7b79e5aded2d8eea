/*
 * Shows live controller readings received through a bound BluetoothLeService and lets the user
 * change three set-points and a load level. onResume binds the service, and onServiceConnected
 * registers cbBLEServ and opens the link; after that, each received frame goes to
 * ParsingAnswerServer. The parser stores every value in the shared static GlobalParam.param array,
 * shows or hides panels and alarm rows from status bits, and then calls RefreshStateParam. The
 * *_disp helpers draw each entry as a value, a spinning wait icon or a dash placeholder, for state
 * 2, state 1 or any other state. Edits go through seek-bar or check-box dialogs that mark the
 * entry as waiting and queue a write through SendReqSaveParam, which also makes the next frame
 * skip the redraw. A 100 ms timer posts to a main-thread Handler that reveals the temperature and
 * load rows once the service reports a connection.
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
 * Per-screen state lives in the fields below. Readings, limits and their display states live in
 * the static GlobalParam.param array, which the parser, the *_disp helpers and the edit dialogs
 * all read and write by fixed index. Because onStop calls finish, each visit to this screen runs
 * onCreate again with a fresh timer, fresh listeners and a new status view.
 */
public class ActivityJuniorWork extends AppCompatActivity
{
    public final String TAG = "ActivityJuniorWork";

    /**
     * Set to true by the cb_IsConn callback and put back to false in onPause, so it tells whether
     * the service has reported a connection since the last pause.
     */
    private boolean fl_is_connected = false;
    /**
     * Frame length published to GlobalParam.LEN_WAIT_READ_CURR in onCreate. ParsingAnswerServer
     * reads indexes 8 through 72 of each frame, so a frame must hold at least these 73 bytes or
     * the parser throws ArrayIndexOutOfBoundsException.
     */
    private static final int LEN_WAIT_READ = 73;
    /**
     * Published to GlobalParam.LEN_WAIT_WRITE_CURR in onCreate. SendReqSaveParam reads it back
     * from there and hands it to the service's resend queue with every write.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Set to 1 when bit 0x01 of status_ust is set in the latest frame, otherwise 0. At 1,
     * pH_val_disp and pH_ust_disp show the without_sensor string instead of numbers, and the pH
     * edit button no longer opens its dialog.
     */
    private int pH_sensor = 0;
    /**
     * Same scheme as pH_sensor, driven by bit 0x04 of status_ust. At 1, the Cl value and set-point
     * rows show the without_sensor text and the Cl edit dialog is blocked.
     */
    private int Cl_sensor = 0;
    /**
     * Same scheme, driven by bit 0x10 of status_ust. At 1, the Rx value and set-point rows show
     * the without_sensor text and the Rx edit dialog is blocked.
     */
    private int Rx_sensor = 0;
    /**
     * Disinfection mode codes compared with byte 72 of each frame. Modes 0 and 1 show the pH, Cl
     * and Rx panels, 2 drops Rx, 3 drops Cl, 4 shows pH and o2 only, and 5 shows pH, o2 and Cl.
     */
    private static final int DISINF_MODE_CL_RX = 0;
    private static final int DISINF_MODE_RX_CL = 1;
    private static final int DISINF_MODE_CL = 2;
    private static final int DISINF_MODE_RX = 3;
    private static final int DISINF_MODE_O2 = 4;
    private static final int DISINF_MODE_O2_CL = 5;
    /**
     * Static, so the last mode read from a frame is shared by every instance and outlives this
     * one. The parser also passes it on to StatusString.StatusStringJunior with the status bytes.
     */
    private static int disinf_mode = DISINF_MODE_CL_RX;

    /**
     * Holds the frame animation taken from the connection icon's background when
     * IconConnectStateDisp receives state 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Rotating wait-icon animations, loaded again from R.anim.rotate and R.anim.rotate_small at
     * the start of every RefreshStateParam. The measured-value and load helpers spin whatever
     * Animation they are passed. The set-point, norm and today helpers ignore their parameter and
     * spin the anim_small field, so that field must be loaded before any of them runs.
     */
    Animation anim, anim_small;
    /**
     * Fires UpdateTimeTask every 100 ms from onCreate until onStop cancels it. A cancelled
     * java.util.Timer cannot schedule again, so this instance never restarts its ticks.
     */
    private Timer timer;
    /**
     * Created in onCreate with the no-argument constructor, so it is tied to the main thread's
     * looper. Its messages, and so TimerTick, run on the UI thread even though the timer task runs
     * on the Timer's own thread.
     */
    private Handler handler_tim;

    /**
     * Index of the ticked load box while the load dialog is open. It starts from the value of
     * GlobalParam.param[21], each box's click handler overwrites it with 0, 1 or 2, and the
     * confirm button sends it as the new value.
     */
    private int check_pos;

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Status view created in onCreate and added to LL_JuniorWork_Status. Each parsed frame hands
     * its status bytes to it through StatusString.StatusStringJunior, and onResume calls
     * resetState on it.
     */
    private StatusString mStatusString;

    /**
     * Holds the load dialog's three check boxes in index order, so SelCheckBox can untick them all
     * and then tick check_pos. It is filled when the load dialog opens and emptied by that
     * dialog's confirm button, back button and Back key handlers.
     */
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * Bound service instance, set in onServiceConnected and set to null in onServiceDisconnected.
     * TimerTick, SendReqSaveParam, onResume, onPause and doUnbindService check it for null before
     * use.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Callback object registered with the service in onServiceConnected. Through its four methods
     * the service hands over received frames, asks the screen to close, reports the link state for
     * the icon and signals a connection.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte [] bEntry)
        {
            // Hands each received frame to ParsingAnswerServer, which updates GlobalParam.param
            // and the views in one pass. Since it touches views, this callback has to arrive on
            // the UI thread.
            ParsingAnswerServer(bEntry);
        }
        @Override
        public void cb_Finish()
        {
            // Unbinding first lets doUnbindService call CloseBLE while the service reference is
            // still set. Afterwards mIsBound is false, so the doUnbindService call in onDestroy
            // does nothing.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state)
        {
            // IconConnectStateDisp maps 0, 1 and 2 to the animated, connecting and connected icons
            // and leaves the icon as it is for any other value.
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };

    /**
     * Guards doUnbindService so unbindService runs at most once per bind. doBindService sets it
     * and doUnbindService clears it after unbinding.
     */
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected clears it. onResume
     * binds only while it is false.
     */
    boolean mIsBounding = false;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is cast to BluetoothLeService.LocalBinder to reach the service object
            // directly. This works only when the service runs in this app's process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // The callback is installed before OpenBLE, so the parser, icon and finish callbacks
            // are already in place when the opened link starts reporting.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            // Marks the service as bound, so later onResume calls skip doBindService until onPause
            // clears this again.
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Dropping the reference makes TimerTick, SendReqSaveParam and the lifecycle methods
            // skip their service calls until a new connection arrives.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_junior_work);

        //----------------------------------------------------------
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;

        // The read length, write length and characteristic are stored in static GlobalParam fields
        // here, before onResume binds the service. Any code that reads them once the link opens
        // finds this screen's values.
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;
        //----------------------------------------------------------

        //------------------------------------------------------------------------------
        handler_tim = new Handler()
        {
            // Any message, whatever its what code, runs one TimerTick. UpdateTimeTask always sends
            // 0.
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first tick comes at once, then one every 100 ms. The task only posts a message; the
        // real work happens in handler_tim on the UI thread.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //------------------------------------------------------------------------------

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // GlobalParam.BLE_Sel_Device must already be set when this screen starts, or reading its
        // address throws. The name shown comes from ActivityMainWin.GetDeviceMyName, given the
        // address and the device's own name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorWork_TopNamePool = findViewById(R.id.TV_JuniorWork_TopNamePool);
        TV_JuniorWork_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorWork_TopAddrPool = findViewById(R.id.TV_JuniorWork_TopAddrPool);
        TV_JuniorWork_TopAddrPool.setText(mDeviceAddress);

        //--------------------------------------------------------------------------------
        mStatusString = new StatusString(this, 9);

        LinearLayout LL_JuniorWork_Status = findViewById(R.id.LL_JuniorWork_Status);

        // The status view is built in code and appended to the layout container. Its contents are
        // later driven by each frame's status bytes.
        LL_JuniorWork_Status.addView(mStatusString);
        //--------------------------------------------------------------------------------

        //------------------------------------------------------------------------------
        ImageButton IB_JuniorWork_Edit_pH =  findViewById(R.id.IB_JuniorWork_Edit_pH);

        ImageButton IB_JuniorWork_Edit_Cl =  findViewById(R.id.IB_JuniorWork_Edit_Cl);
        ImageButton IB_JuniorWork_Edit_Rx =  findViewById(R.id.IB_JuniorWork_Edit_Rx);

        LinearLayout LL_JuniorWork_btn_T_main = findViewById(R.id.LL_JuniorWork_btn_T_main);
        LinearLayout LL_JuniorWork_btn_pH_main = findViewById(R.id.LL_JuniorWork_btn_pH_main);
        LinearLayout LL_JuniorWork_btn_Cl_main = findViewById(R.id.LL_JuniorWork_btn_Cl_main);
        LinearLayout LL_JuniorWork_btn_Rx_main = findViewById(R.id.LL_JuniorWork_btn_Rx_main);
        LinearLayout LL_JuniorWork_btn_o2_main = findViewById(R.id.LL_JuniorWork_btn_o2_main);
        LinearLayout LL_JuniorWork_btn_Floc_main = findViewById(R.id.LL_JuniorWork_btn_Floc_main);
        LinearLayout LL_JuniorWork_btn_Alg_main = findViewById(R.id.LL_JuniorWork_btn_Alg_main);

        LinearLayout LL_JuniorWork_editPoolLoad = findViewById(R.id.LL_JuniorWork_editPoolLoad);

        LinearLayout LL_JuniorWork_alarm_potok = findViewById(R.id.LL_JuniorWork_alarm_potok);
        LinearLayout LL_JuniorWork_alarm_ext = findViewById(R.id.LL_JuniorWork_alarm_ext);
        LinearLayout LL_JuniorWork_alarm_level_pH = findViewById(R.id.LL_JuniorWork_alarm_level_pH);
        LinearLayout LL_JuniorWork_alarm_level_Cl = findViewById(R.id.LL_JuniorWork_alarm_level_Cl);
        LinearLayout LL_JuniorWork_alarm_level_o2 = findViewById(R.id.LL_JuniorWork_alarm_level_o2);
        LinearLayout LL_JuniorWork_alarm_level_Floc = findViewById(R.id.LL_JuniorWork_alarm_level_Floc);
        LinearLayout LL_JuniorWork_alarm_level_Alg = findViewById(R.id.LL_JuniorWork_alarm_level_Alg);

        LinearLayout LL_JuniorWork_al_sens_pH = findViewById(R.id.LL_JuniorWork_al_sens_pH);
        LinearLayout LL_JuniorWork_al_sens_Cl = findViewById(R.id.LL_JuniorWork_al_sens_Cl);
        LinearLayout LL_JuniorWork_al_sens_Rx = findViewById(R.id.LL_JuniorWork_al_sens_Rx);

        // Every optional panel and alarm row starts hidden. ParsingAnswerServer later shows the
        // pH, Cl, Rx, o2, Floc and Alg panels and the alarm rows from each frame. TimerTick shows
        // the temperature panel and the load row once the service reports a connection.
        LL_JuniorWork_btn_T_main.setVisibility(View.GONE);
        LL_JuniorWork_editPoolLoad.setVisibility(View.GONE);
        LL_JuniorWork_btn_pH_main.setVisibility(View.GONE);
        LL_JuniorWork_btn_Cl_main.setVisibility(View.GONE);
        LL_JuniorWork_btn_Rx_main.setVisibility(View.GONE);
        LL_JuniorWork_btn_o2_main.setVisibility(View.GONE);
        LL_JuniorWork_btn_Floc_main.setVisibility(View.GONE);
        LL_JuniorWork_btn_Alg_main.setVisibility(View.GONE);
        LL_JuniorWork_alarm_ext.setVisibility(View.GONE);
        LL_JuniorWork_alarm_potok.setVisibility(View.GONE);
        LL_JuniorWork_alarm_level_pH.setVisibility(View.GONE);
        LL_JuniorWork_alarm_level_Cl.setVisibility(View.GONE);
        LL_JuniorWork_alarm_level_o2.setVisibility(View.GONE);
        LL_JuniorWork_alarm_level_Floc.setVisibility(View.GONE);
        LL_JuniorWork_alarm_level_Alg.setVisibility(View.GONE);
        LL_JuniorWork_al_sens_pH.setVisibility(View.GONE);
        LL_JuniorWork_al_sens_Cl.setVisibility(View.GONE);
        LL_JuniorWork_al_sens_Rx.setVisibility(View.GONE);
        //------------------------------------------------------------------------------


        GlobalParam.SetParamStateAllRCV();
        // GlobalParam.SetParamStateAllRCV runs before the first RefreshStateParam, so the first
        // draw, made before any frame arrives, uses whatever states it leaves. This call also
        // loads anim and anim_small for the first time; the confirm handlers pass anim on later.
        RefreshStateParam();


        //---------------------------------------
        // Set listener for edit parameters (Button)
        //---------------------------------------
        IB_JuniorWork_Edit_pH.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens only while entry 8, the measured pH drawn by pH_val_disp, is in state 2
                // and the last frame left status_ust bit 0x01 clear. Otherwise the tap does
                // nothing. The dialog itself edits entry 9, the pH set-point.
                if((GlobalParam.param[8].GetState() == 2) && (pH_sensor == 0))
                {
                    final Dialog dialog;
                    dialog = new Dialog(ActivityJuniorWork.this, R.style.DialogStyle);

                    // Any exception while building the dialog, such as a view missing from the
                    // layout, is swallowed. If it happens before show, the tap simply has no
                    // visible effect.
                    try
                    {
                        // The same seek-bar layout serves the pH, Cl and Rx dialogs. Only the
                        // title, the GlobalParam entry, the step rule and the address sent on
                        // confirm differ.
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm  = dialog.findViewById(R.id.button_confirm );

                        //------------------------------------------------------------------------------------
                        // Установка наименования параметра
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("pH");

                        //------------------------------------------------------------------------------------
                        // Установка наименования бассейна
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);

                        //------------------------------------------------------------------------------------
                        // Установка значения параметра и его граничных значений
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);
                        // The value and limit labels come from entry 9. The parser fills its
                        // value, minimum and maximum from bytes 21-22, 29-30 and 31-32 of each
                        // frame.
                        TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[9].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[9].GetValMaxStr());

                        //---------------------------------------
                        // Открываем диалог
                        //---------------------------------------
                        dialog.show();


                        //---------------------------------------
                        // Устанавливаем слушатель для кнопки -
                        //---------------------------------------
                        btn_minus.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Moves the bar down by the entry's step. SeekBar clamps
                                    // progress to 0..max, so with step 5 and progress 3 the result
                                    // is 0, and the change listener then writes the minimum into
                                    // entry 9. A call that leaves progress unchanged does not fire
                                    // the listener.
                                    seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[9].GetStep());
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Устанавливаем слушатель для кнопки +
                        //---------------------------------------
                        btn_plus.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Works like the minus button in the other direction. Progress
                                    // is clamped at the bar's max, which corresponds to GetValMax.
                                    seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[9].GetStep());
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Кнопка подтверждения настройки парметра
                        //---------------------------------------
                        button_confirm.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    // State 1 makes the following RefreshStateParam show the
                                    // spinning wait icon in place of the set-point until a later
                                    // redraw.
                                    GlobalParam.param[9].SetState(1);

                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                    // The bar counts from zero, so the minimum is added back: with
                                    // minimum 650 and progress 70, the value sent is 720. Address
                                    // 20 is passed as addr_elem. If SendReqSaveParam throws, the
                                    // catch below skips the refresh and the cancel, which leaves
                                    // the dialog open with the entry already in state 1.
                                    SendReqSaveParam(20, seekBar.getProgress() + GlobalParam.param[9].GetValMin());
                                    GlobalParam.param[9].SetState(1);
                                    RefreshStateParam();
                                    pH_ust_disp(anim);

                                    dialog.cancel();
                                }
                                catch(Exception ignored)
                                {
                                }
                            }
                        });

                        //------------------------------------------------------------------------------------
                        // Установка елемента SeekBar
                        //------------------------------------------------------------------------------------
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        // Tints both the track and the thumb with the orange colour resource.
                        // SRC_ATOP keeps each drawable's shape and replaces only its colour.
                        int color = ContextCompat.getColor(ActivityJuniorWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                        // The bar runs from 0 to max minus min, so each progress unit is one raw
                        // unit of the entry. With minimum 650, maximum 850 and value 720, the bar
                        // gets max 200 and progress 70. setMax comes first because a progress
                        // above the old max would otherwise be clamped.
                        seekBar.setMax(GlobalParam.param[9].GetValMax() - GlobalParam.param[9].GetValMin());
                        seekBar.setProgress(GlobalParam.param[9].GetVal() - GlobalParam.param[9].GetValMin());
                        // The listener is attached only after the initial setMax and setProgress,
                        // so setting up the bar does not write back into entry 9 or the main
                        // screen.
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_Junior_pH_ust = findViewById(R.id.TV_JuniorWork_pH_ust);


                                // Every change writes into GlobalParam.param[9] and the main
                                // set-point text at once, whether it comes from dragging or from
                                // the plus and minus buttons, since fromUser is not checked.
                                // Closing with the back button does not restore the old value;
                                // only the next parsed frame overwrites it from bytes 21-22.
                                GlobalParam.param[9].SetVal(GlobalParam.param[9].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                                TV_Junior_pH_ust.setText(GlobalParam.param[9].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });


                        //-----------------------------------
                        // Back button
                        //-----------------------------------
                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    // Dismisses without sending anything. The value the listener
                                    // already wrote stays in entry 9 until the next frame replaces
                                    // it.
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ignored)
                                {
                                }
                            }
                        });
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        });

        //---------------------------------------
        // Set listener for edit parameters (Button)
        //---------------------------------------
        IB_JuniorWork_Edit_Cl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens only while entry 2, the measured Cl, is in state 2 and the last frame left
                // status_ust bit 0x04 clear. The dialog edits entry 3, the Cl set-point.
                if((GlobalParam.param[2].GetState() == 2) && (Cl_sensor == 0))
                {
                    final Dialog dialog;
                    dialog = new Dialog(ActivityJuniorWork.this, R.style.DialogStyle);

                    try
                    {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm  = dialog.findViewById(R.id.button_confirm );

                        //------------------------------------------------------------------------------------
                        // Установка наименования параметра
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Cl");

                        //------------------------------------------------------------------------------------
                        // Установка наименования бассейна
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);

                        //------------------------------------------------------------------------------------
                        // Установка значения параметра и его граничных значений
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);
                        // The labels come from entry 3, which the parser fills from bytes 25-26
                        // for the value and from bytes 37-38 and 39-40 for the limits.
                        TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[3].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[3].GetValMaxStr());

                        //---------------------------------------
                        // Открываем диалог
                        //---------------------------------------
                        dialog.show();


                        //---------------------------------------
                        // Устанавливаем слушатель для кнопки -
                        //---------------------------------------
                        btn_minus.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Here each press moves by one progress unit, not by GetStep
                                    // as in the pH and Rx dialogs. Clamping at 0 and max works the
                                    // same way.
                                    seekBar.setProgress(seekBar.getProgress() - 1);
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Устанавливаем слушатель для кнопки +
                        //---------------------------------------
                        btn_plus.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + 1);
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Кнопка подтверждения настройки парметра
                        //---------------------------------------
                        button_confirm.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    GlobalParam.param[3].SetState(1);

                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                    // Sends the bar position plus the minimum to address 40. With
                                    // minimum 50 and progress 30, the value is 80.
                                    SendReqSaveParam(40, seekBar.getProgress() + GlobalParam.param[3].GetValMin());
                                    GlobalParam.param[3].SetState(1);
                                    RefreshStateParam();
                                    Cl_ust_disp(anim);

                                    dialog.cancel();
                                }
                                catch(Exception ignored)
                                {
                                }
                            }
                        });

                        //------------------------------------------------------------------------------------
                        // Установка елемента SeekBar
                        //------------------------------------------------------------------------------------
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int color = ContextCompat.getColor(ActivityJuniorWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                        // The range is max minus min of entry 3, and the start position is the
                        // current value minus the minimum. Minimum 50, maximum 300 and value 120
                        // give max 250 and progress 70.
                        seekBar.setMax(GlobalParam.param[3].GetValMax() - GlobalParam.param[3].GetValMin());
                        seekBar.setProgress(GlobalParam.param[3].GetVal() - GlobalParam.param[3].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_Junior_Cl_ust = findViewById(R.id.TV_JuniorWork_Cl_ust);


                                // Writes straight into entry 3 and the main screen's Cl set-point
                                // text, as the pH dialog does for entry 9.
                                GlobalParam.param[3].SetVal(GlobalParam.param[3].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                                TV_Junior_Cl_ust.setText(GlobalParam.param[3].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });


                        //-----------------------------------
                        // Back button
                        //-----------------------------------
                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ignored)
                                {
                                }
                            }
                        });
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        });

        //---------------------------------------
        // Set listener for edit parameters (Button)
        //---------------------------------------
        IB_JuniorWork_Edit_Rx.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens only while entry 6, the measured Rx, is in state 2 and status_ust bit 0x10
                // was clear. The dialog edits entry 7, which the parser fills from bytes 23-24,
                // 33-34 and 35-36.
                if((GlobalParam.param[6].GetState() == 2) && (Rx_sensor == 0))
                {
                    final Dialog dialog;
                    dialog = new Dialog(ActivityJuniorWork.this, R.style.DialogStyle);

                    try
                    {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                        ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        ImageButton btn_plus = dialog.findViewById(R.id.btn_plus);
                        Button button_confirm  = dialog.findViewById(R.id.button_confirm );

                        //------------------------------------------------------------------------------------
                        // Установка наименования параметра
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Rx");

                        //------------------------------------------------------------------------------------
                        // Установка наименования бассейна
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);

                        //------------------------------------------------------------------------------------
                        // Установка значения параметра и его граничных значений
                        //------------------------------------------------------------------------------------
                        TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);
                        TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[7].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[7].GetValMaxStr());

                        //---------------------------------------
                        // Открываем диалог
                        //---------------------------------------
                        dialog.show();


                        //---------------------------------------
                        // Устанавливаем слушатель для кнопки -
                        //---------------------------------------
                        btn_minus.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    // Steps by the GetStep of entry 7. The bar clamps the result
                                    // to 0..max, so a step larger than the remaining room lands
                                    // exactly on the limit.
                                    seekBar.setProgress(seekBar.getProgress() - GlobalParam.param[7].GetStep());
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Устанавливаем слушатель для кнопки +
                        //---------------------------------------
                        btn_plus.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress() + GlobalParam.param[7].GetStep());
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Кнопка подтверждения настройки парметра
                        //---------------------------------------
                        button_confirm.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    GlobalParam.param[7].SetState(1);

                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                    // The value sent to address 60 is progress plus the minimum of
                                    // entry 7. With minimum 600 and progress 100, that is 700.
                                    SendReqSaveParam(60, seekBar.getProgress() + GlobalParam.param[7].GetValMin());
                                    GlobalParam.param[7].SetState(1);
                                    RefreshStateParam();
                                    Rx_ust_disp(anim);

                                    dialog.cancel();
                                }
                                catch(Exception ignored)
                                {
                                }
                            }
                        });

                        //------------------------------------------------------------------------------------
                        // Установка елемента SeekBar
                        //------------------------------------------------------------------------------------
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        int color = ContextCompat.getColor(ActivityJuniorWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                        // Same range rule as the other dialogs, taken from the limits of entry 7
                        // as the last frame delivered them.
                        seekBar.setMax(GlobalParam.param[7].GetValMax() - GlobalParam.param[7].GetValMin());
                        seekBar.setProgress(GlobalParam.param[7].GetVal() - GlobalParam.param[7].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                TextView TV_Junior_Rx_ust = findViewById(R.id.TV_JuniorWork_Rx_ust);


                                // Writes straight into entry 7 and the main Rx set-point text, so
                                // a back-button close keeps the dragged value until the next
                                // frame.
                                GlobalParam.param[7].SetVal(GlobalParam.param[7].GetValMin() + progress);

                                TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                                TV_Junior_Rx_ust.setText(GlobalParam.param[7].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });


                        //-----------------------------------
                        // Back button
                        //-----------------------------------
                        ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ignored)
                                {
                                }
                            }
                        });
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        });

        //---------------------------------------
        // Set listener for select pool load
        //---------------------------------------
        LL_JuniorWork_editPoolLoad.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens only while entry 21, the load level, is in state 2. Right after a confirm
                // the entry is in state 1, so the dialog stays shut until its state is 2 again.
                if(GlobalParam.param[21].GetState() == 2)
                {
                    final Dialog dialog;
                    dialog = new Dialog(ActivityJuniorWork.this, R.style.DialogStyle);

                    try
                    {
                        dialog.setContentView(R.layout.dialog_sel_load_short);

                        // The current load level becomes the first tick. The parser keeps entry 21
                        // within 0..LoadPoolShort.length-1, which the get(check_pos) call below
                        // relies on.
                        check_pos = GlobalParam.param[21].GetVal();

                        CheckBox checkBox0 = dialog.findViewById(R.id.checkBox0);
                        CheckBox checkBox1 = dialog.findViewById(R.id.checkBox1);
                        CheckBox checkBox2 = dialog.findViewById(R.id.checkBox2);

                        // Indices 0..2 of check_box_list must be this dialog's boxes, so the list
                        // is emptied first in case an earlier dialog was closed without clearing
                        // it.
                        check_box_list.clear();
                        check_box_list.add(checkBox0);
                        check_box_list.add(checkBox1);
                        check_box_list.add(checkBox2);

                        // Labels and shows one box per LoadPoolShort entry. Only three boxes are
                        // in the list, so LoadPoolShort must have at most three entries. A longer
                        // array throws before show, and the catch then leaves the dialog unopened.
                        for(int i = 0; i < GlobalParam.LoadPoolShort.length; i++)
                        {
                            // After setId the boxes no longer carry their layout ids. Later code
                            // reaches them through the local variables and check_box_list rather
                            // than dialog.findViewById.
                            check_box_list.get(i).setId(i);
                            check_box_list.get(i).setText("   " + GlobalParam.LoadPoolShort[i]);
                            check_box_list.get(i).setVisibility(View.VISIBLE);
                        }

                        // Ticks the box that matches the current level; for example, level 2 ticks
                        // checkBox2.
                        check_box_list.get(check_pos).setChecked(true);

                        //---------------------------------------
                        // Открываем диалог
                        //---------------------------------------
                        dialog.show();

                        //---------------------------------------
                        // Устанавливаем слушатель для check box 1
                        //---------------------------------------
                        checkBox0.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    // Each box records its own index, and then SelCheckBox makes
                                    // the group act like radio buttons. Exactly one box stays
                                    // ticked, even when the user taps the ticked one again and
                                    // CheckBox toggles it off first.
                                    check_pos = 0;
                                    SelCheckBox();
                                } catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Устанавливаем слушатель для check box 2
                        //---------------------------------------
                        checkBox1.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    check_pos = 1;
                                    SelCheckBox();
                                } catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Устанавливаем слушатель для check box 3
                        //---------------------------------------
                        checkBox2.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    check_pos = 2;
                                    SelCheckBox();
                                } catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Кнопка подтверждения настройки парметра
                        //---------------------------------------
                        Button button_confirm_short  = dialog.findViewById(R.id.button_confirm_short );
                        button_confirm_short.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    // Sends the chosen index, 0 to 2, to address 3250. Entry 21
                                    // then goes to state 1, so the load row shows its spinner
                                    // until a later redraw.
                                    SendReqSaveParam(3250, check_pos);
                                    GlobalParam.param[21].SetState(1);
                                    RefreshStateParam();

                                    // The list is emptied on every way out of this dialog; the
                                    // opening code clears it again before filling it.
                                    check_box_list.clear();
                                    dialog.cancel();
                                }
                                catch(Exception ignored)
                                {
                                }
                            }
                        });

                        //-----------------------------------
                        // Back button
                        //-----------------------------------
                        ImageButton IB_Back_short = dialog.findViewById(R.id.IB_Back_short);
                        IB_Back_short.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    check_box_list.clear();
                                    dialog.cancel();
                                } catch (Exception ignored)
                                {
                                }
                            }
                        });

                        //---------------------------------------
                        // Слушатель клавиатуры
                        //---------------------------------------
                        dialog.setOnKeyListener(new Dialog.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                            {
                                // Handles the hardware Back key like the back button, clearing the
                                // list and cancelling. Returning true stops the dialog's own Back
                                // handling; any other key returns false and goes on as usual.
                                if (keyCode == KeyEvent.KEYCODE_BACK)
                                {
                                    check_box_list.clear();
                                    dialog.cancel();
                                    return(true);
                                }
                                return(false);
                            }
                        });
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        });
        //------------------------------------------------------------------------------

        //----------------------------------------------------------------------
        // Back button
        //----------------------------------------------------------------------
        ImageButton IB_JuniorWork_Back = findViewById(R.id.IB_JuniorWork_Back);
        IB_JuniorWork_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Unbinds, which also closes the BLE link through CloseBLE, before opening
                    // ActivityJuniorESC. Starting that screen stops this one, and onStop then
                    // finishes it.
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorWork.this, ActivityJuniorESC.class);
                    startActivity(intent);
                }
                catch(Exception ignored)
                {
                }
            }
        });

        //----------------------------------------------------------------------
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // super.onBackPressed is not called, so the default finish does not happen here. The
            // activity leaves through the finish in onStop once ActivityJuniorESC covers it. Any
            // exception is swallowed and the screen stays.
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorWork.this, ActivityJuniorESC.class);
            startActivity(intent);
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * synchronized on the activity, so two calls cannot swap the icon background at the same time.
     * State 0 plays the animated connect drawable, 1 and 2 set still images, and any other value
     * leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_JuniorWork_StateConnect = findViewById(R.id.IV_JuniorWork_StateConnect);

        if(state == 0)
        {
            IV_JuniorWork_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background set from R.drawable.anim_connect is cast to AnimationDrawable, so
            // that resource must be an animation list; start then plays its frames.
            mAnimation = (AnimationDrawable) IV_JuniorWork_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1)
        {
            IV_JuniorWork_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2)
        {
            IV_JuniorWork_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //------------------------------------------------------------------------------
    private void T_val_disp(Animation anim)
    {
        // Draws entry 0, the temperature the parser fills from bytes 61-62, using the three-state
        // scheme that all *_disp helpers share.
        TextView TV_JuniorWork_T_val = findViewById(R.id.TV_JuniorWork_T_val);
        ImageView IV_JuniorWork_wait_T_val = findViewById(R.id.IV_JuniorWork_wait_T_val);

        // State 2 shows the value text and hides the wait icon, clearing its animation so it stops
        // spinning while hidden.
        if(GlobalParam.param[0].GetState() == 2)
        {
            TV_JuniorWork_T_val.setText(GlobalParam.param[0].GetValStr());

            TV_JuniorWork_T_val.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_T_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_T_val.clearAnimation();
        }
        else if(GlobalParam.param[0].GetState() == 1)
        {
            // State 1 sets the passed Animation to repeat forever and starts it on the wait icon,
            // which replaces the text. The icon spins until a later redraw in another state clears
            // it.
            anim.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_T_val.startAnimation(anim);

            TV_JuniorWork_T_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_T_val.setVisibility(View.VISIBLE);
        }
        else
        {
            // Any other state shows a dash placeholder with the icon hidden and stopped.
            TV_JuniorWork_T_val.setText("--.-");

            TV_JuniorWork_T_val.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_T_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_T_val.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void pH_val_disp(Animation anim)
    {
        // Draws entry 8, the measured pH read from bytes 45-46, or the without_sensor string when
        // pH_sensor is 1.
        TextView TV_JuniorWork_pH_val = findViewById(R.id.TV_JuniorWork_pH_val);
        ImageView IV_JuniorWork_wait_pH_val = findViewById(R.id.IV_JuniorWork_wait_pH_val);

        // A value of 1000 or more is not drawn, even in state 2. With state 2 and value 1000,
        // neither this branch nor the state-1 branch matches, so the placeholder is shown.
        if((GlobalParam.param[8].GetState() == 2) && (GlobalParam.param[8].GetVal() < 1000))
        {
            if(pH_sensor == 0)
            {
                TV_JuniorWork_pH_val.setText(GlobalParam.param[8].GetValStr());
            }
            else
            {
                TV_JuniorWork_pH_val.setText(R.string.without_sensor);
            }

            TV_JuniorWork_pH_val.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_pH_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_val.clearAnimation();
        }
        else if(GlobalParam.param[8].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_pH_val.startAnimation(anim);

            TV_JuniorWork_pH_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_val.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_pH_val.setText("-.-");

            TV_JuniorWork_pH_val.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_pH_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_val.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void pH_ust_disp(Animation anim)
    {
        // Draws entry 9, the pH set-point, which the pH dialog also writes while it is open.
        TextView TV_JuniorWork_pH_ust = findViewById(R.id.TV_JuniorWork_pH_ust);
        ImageView IV_JuniorWork_wait_pH_ust = findViewById(R.id.IV_JuniorWork_wait_pH_ust);

        if(GlobalParam.param[9].GetState() == 2)
        {
            if(pH_sensor == 0)
            {
                TV_JuniorWork_pH_ust.setText(GlobalParam.param[9].GetValStr());
            }
            else
            {
                TV_JuniorWork_pH_ust.setText(R.string.without_sensor);
            }
            TV_JuniorWork_pH_ust.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_pH_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_ust.clearAnimation();
        }
        else if(GlobalParam.param[9].GetState() == 1)
        {
            // Spins the anim_small field, not the anim parameter. RefreshStateParam loads that
            // field before it calls this helper.
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_pH_ust.startAnimation(anim_small);

            TV_JuniorWork_pH_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_ust.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_pH_ust.setText("-.-");

            TV_JuniorWork_pH_ust.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_pH_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_ust.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void pH_norm_disp(Animation anim)
    {
        // Draws entry 10, which the parser sets from bytes 53-54 after passing them through
        // MyConvert.ConvMyFloatToDWordAccuracy.
        TextView TV_JuniorWork_pH_norm = findViewById(R.id.TV_JuniorWork_pH_norm);
        ImageView IV_JuniorWork_wait_pH_norm = findViewById(R.id.IV_JuniorWork_wait_pH_norm);

        if(GlobalParam.param[10].GetState() == 2)
        {
            TV_JuniorWork_pH_norm.setText(GlobalParam.param[10].GetValStr());

            TV_JuniorWork_pH_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_pH_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_norm.clearAnimation();
        }
        else if(GlobalParam.param[10].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_pH_norm.startAnimation(anim_small);

            TV_JuniorWork_pH_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_pH_norm.setText("---.-");

            TV_JuniorWork_pH_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_pH_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_norm.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void pH_today_disp(Animation anim)
    {
        // Draws entry 11, which the parser sets from bytes 69-70 through the same conversion.
        TextView TV_JuniorWork_pH_today = findViewById(R.id.TV_JuniorWork_pH_today);
        ImageView IV_JuniorWork_wait_pH_today = findViewById(R.id.IV_JuniorWork_wait_pH_today);

        if(GlobalParam.param[11].GetState() == 2)
        {
            TV_JuniorWork_pH_today.setText(GlobalParam.param[11].GetValStr());

            TV_JuniorWork_pH_today.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_pH_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_today.clearAnimation();
        }
        else if(GlobalParam.param[11].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_pH_today.startAnimation(anim_small);

            TV_JuniorWork_pH_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_today.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_pH_today.setText("---.-");

            TV_JuniorWork_pH_today.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_pH_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_pH_today.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Cl_val_disp(Animation anim)
    {
        // Draws entry 2, the measured Cl from bytes 49-50. The same 1000 cut-off and
        // without_sensor rule apply as for pH, here driven by Cl_sensor.
        TextView TV_JuniorWork_Cl_val = findViewById(R.id.TV_JuniorWork_Cl_val);
        ImageView IV_JuniorWork_wait_Cl_val = findViewById(R.id.IV_JuniorWork_wait_Cl_val);

        if((GlobalParam.param[2].GetState() == 2) && (GlobalParam.param[2].GetVal() < 1000))
        {
            if(Cl_sensor == 0)
            {
                TV_JuniorWork_Cl_val.setText(GlobalParam.param[2].GetValStr());
            }
            else
            {
                TV_JuniorWork_Cl_val.setText(R.string.without_sensor);
            }
            TV_JuniorWork_Cl_val.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Cl_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_val.clearAnimation();
        }
        else if(GlobalParam.param[2].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Cl_val.startAnimation(anim);

            TV_JuniorWork_Cl_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_val.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Cl_val.setText("-.--");

            TV_JuniorWork_Cl_val.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Cl_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_val.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Cl_ust_disp(Animation anim)
    {
        // Draws entry 3, the Cl set-point that the Cl dialog edits, with two dashes after the
        // point as its placeholder.
        TextView TV_JuniorWork_Cl_ust = findViewById(R.id.TV_JuniorWork_Cl_ust);
        ImageView IV_JuniorWork_wait_Cl_ust = findViewById(R.id.IV_JuniorWork_wait_Cl_ust);

        if(GlobalParam.param[3].GetState() == 2)
        {
            if(Cl_sensor == 0)
            {
                TV_JuniorWork_Cl_ust.setText(GlobalParam.param[3].GetValStr());
            }
            else
            {
                TV_JuniorWork_Cl_ust.setText(R.string.without_sensor);
            }
            TV_JuniorWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_ust.clearAnimation();
        }
        else if(GlobalParam.param[3].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Cl_ust.startAnimation(anim_small);

            TV_JuniorWork_Cl_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_ust.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Cl_ust.setText("-.--");

            TV_JuniorWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_ust.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Cl_norm_disp(Animation anim)
    {
        // Draws entry 4, which the parser sets from bytes 51-52 through
        // MyConvert.ConvMyFloatToDWordAccuracy.
        TextView TV_JuniorWork_Cl_norm = findViewById(R.id.TV_JuniorWork_Cl_norm);
        ImageView IV_JuniorWork_wait_Cl_norm = findViewById(R.id.IV_JuniorWork_wait_Cl_norm);

        if(GlobalParam.param[4].GetState() == 2)
        {
            TV_JuniorWork_Cl_norm.setText(GlobalParam.param[4].GetValStr());

            TV_JuniorWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_norm.clearAnimation();
        }
        else if(GlobalParam.param[4].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Cl_norm.startAnimation(anim_small);

            TV_JuniorWork_Cl_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Cl_norm.setText("---.-");

            TV_JuniorWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_norm.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Cl_today_disp(Animation anim)
    {
        // Draws entry 5, which the parser sets from bytes 67-68 through the same conversion.
        TextView TV_JuniorWork_Cl_today = findViewById(R.id.TV_JuniorWork_Cl_today);
        ImageView IV_JuniorWork_wait_Cl_today = findViewById(R.id.IV_JuniorWork_wait_Cl_today);

        if(GlobalParam.param[5].GetState() == 2)
        {
            TV_JuniorWork_Cl_today.setText(GlobalParam.param[5].GetValStr());

            TV_JuniorWork_Cl_today.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Cl_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_today.clearAnimation();
        }
        else if(GlobalParam.param[5].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Cl_today.startAnimation(anim_small);

            TV_JuniorWork_Cl_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_today.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Cl_today.setText("---.-");

            TV_JuniorWork_Cl_today.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Cl_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_Cl_today.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Rx_val_disp(Animation anim)
    {
        // Draws entry 6, the measured Rx from bytes 47-48. The 1000 cut-off and the Rx_sensor rule
        // apply as for pH and Cl.
        TextView TV_JuniorWork_Rx_val = findViewById(R.id.TV_JuniorWork_Rx_val);
        ImageView IV_JuniorWork_wait_Rx_val = findViewById(R.id.IV_JuniorWork_wait_Rx_val);

        if((GlobalParam.param[6].GetState() == 2) && (GlobalParam.param[6].GetVal() < 1000))
        {
            if(Rx_sensor == 0)
            {
                TV_JuniorWork_Rx_val.setText(GlobalParam.param[6].GetValStr());
            }
            else
            {
                TV_JuniorWork_Rx_val.setText(R.string.without_sensor);
            }
            TV_JuniorWork_Rx_val.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Rx_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_val.clearAnimation();
        }
        else if(GlobalParam.param[6].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Rx_val.startAnimation(anim);

            TV_JuniorWork_Rx_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_val.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Rx_val.setText("---");

            TV_JuniorWork_Rx_val.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Rx_val.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_val.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Rx_ust_disp(Animation anim)
    {
        // Draws entry 7, the Rx set-point that the Rx dialog edits, with three dashes as its
        // placeholder.
        TextView TV_JuniorWork_Rx_ust = findViewById(R.id.TV_JuniorWork_Rx_ust);
        ImageView IV_JuniorWork_wait_Rx_ust = findViewById(R.id.IV_JuniorWork_wait_Rx_ust);

        if(GlobalParam.param[7].GetState() == 2)
        {
            if(Rx_sensor == 0)
            {
                TV_JuniorWork_Rx_ust.setText(GlobalParam.param[7].GetValStr());
            }
            else
            {
                TV_JuniorWork_Rx_ust.setText(R.string.without_sensor);
            }
            TV_JuniorWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_ust.clearAnimation();
        }
        else if(GlobalParam.param[7].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Rx_ust.startAnimation(anim_small);

            TV_JuniorWork_Rx_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_ust.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Rx_ust.setText("---");

            TV_JuniorWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_ust.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Rx_norm_disp(Animation anim)
    {
        TextView TV_JuniorWork_Rx_norm = findViewById(R.id.TV_JuniorWork_Rx_norm);
        ImageView IV_JuniorWork_wait_Rx_norm = findViewById(R.id.IV_JuniorWork_wait_Rx_norm);

        if(GlobalParam.param[4].GetState() == 2)
        {
            TV_JuniorWork_Rx_norm.setText(GlobalParam.param[4].GetValStr());

            TV_JuniorWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_norm.clearAnimation();
        }
        else if(GlobalParam.param[4].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Rx_norm.startAnimation(anim_small);

            TV_JuniorWork_Rx_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Rx_norm.setText("---.-");

            TV_JuniorWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_norm.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Rx_today_disp(Animation anim)
    {
        TextView TV_JuniorWork_Rx_today = findViewById(R.id.TV_JuniorWork_Rx_today);
        ImageView IV_JuniorWork_wait_Rx_today = findViewById(R.id.IV_JuniorWork_wait_Rx_today);

        if(GlobalParam.param[5].GetState() == 2)
        {
            TV_JuniorWork_Rx_today.setText(GlobalParam.param[5].GetValStr());

            TV_JuniorWork_Rx_today.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Rx_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_today.clearAnimation();
        }
        else if(GlobalParam.param[5].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Rx_today.startAnimation(anim_small);

            TV_JuniorWork_Rx_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_today.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Rx_today.setText("---.-");

            TV_JuniorWork_Rx_today.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Rx_today.setVisibility(View.GONE);
            IV_JuniorWork_wait_Rx_today.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void o2_norm_disp(Animation anim)
    {
        // Draws entry 18, which the parser sets from bytes 55-56 through
        // MyConvert.ConvMyFloatToDWordAccuracy. Its panel is visible only in modes 4 and 5.
        TextView TV_JuniorWork_o2_norm = findViewById(R.id.TV_JuniorWork_o2_norm);
        ImageView IV_JuniorWork_wait_o2_norm = findViewById(R.id.IV_JuniorWork_wait_o2_norm);

        if(GlobalParam.param[18].GetState() == 2)
        {
            TV_JuniorWork_o2_norm.setText(GlobalParam.param[18].GetValStr());

            TV_JuniorWork_o2_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_o2_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_o2_norm.clearAnimation();
        }
        else if(GlobalParam.param[18].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_o2_norm.startAnimation(anim_small);

            TV_JuniorWork_o2_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_o2_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_o2_norm.setText("---.-");

            TV_JuniorWork_o2_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_o2_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_o2_norm.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Floc_norm_disp(Animation anim)
    {
        // Draws entry 19, from bytes 57-58. Its panel is shown only while bit 0x40 of status3 is
        // set.
        TextView TV_JuniorWork_Floc_norm = findViewById(R.id.TV_JuniorWork_Floc_norm);
        ImageView IV_JuniorWork_wait_Floc_norm = findViewById(R.id.IV_JuniorWork_wait_Floc_norm);

        if(GlobalParam.param[19].GetState() == 2)
        {
            TV_JuniorWork_Floc_norm.setText(GlobalParam.param[19].GetValStr());

            TV_JuniorWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Floc_norm.clearAnimation();
        }
        else if(GlobalParam.param[19].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Floc_norm.startAnimation(anim_small);

            TV_JuniorWork_Floc_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Floc_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Floc_norm.setText("---.-");

            TV_JuniorWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Floc_norm.clearAnimation();
        }
    }
    //------------------------------------------------------------------------------
    private void Alg_norm_disp(Animation anim)
    {
        // Draws entry 20, from bytes 59-60. Its panel follows bit 0x80 of status3.
        TextView TV_JuniorWork_Alg_norm = findViewById(R.id.TV_JuniorWork_Alg_norm);
        ImageView IV_JuniorWork_wait_Alg_norm = findViewById(R.id.IV_JuniorWork_wait_Alg_norm);

        if(GlobalParam.param[20].GetState() == 2)
        {
            TV_JuniorWork_Alg_norm.setText(GlobalParam.param[20].GetValStr());

            TV_JuniorWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Alg_norm.clearAnimation();
        }
        else if(GlobalParam.param[20].GetState() == 1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_Alg_norm.startAnimation(anim_small);

            TV_JuniorWork_Alg_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Alg_norm.setVisibility(View.VISIBLE);
        }
        else
        {
            TV_JuniorWork_Alg_norm.setText("---.-");

            TV_JuniorWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_JuniorWork_wait_Alg_norm.clearAnimation();
        }
    }
    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    private void PoolLoad_disp(Animation anim)
    {
        // Shows the label for the load level held in entry 21, looked up in
        // GlobalParam.LoadPoolShort by index.
        ImageView IV_JuniorWork_wait_PoolLoad = findViewById(R.id.IV_JuniorWork_wait_PoolLoad);
        TextView TV_Junior_Load = findViewById(R.id.TV_JuniorWork_Load);

        if(GlobalParam.param[21].GetState() == 2)
        {
            // The value is used as an array index, so it must lie in 0..LoadPoolShort.length-1.
            // The parser replaces out-of-range bytes with 0 before storing them.
            TV_Junior_Load.setText(GlobalParam.LoadPoolShort[GlobalParam.param[21].GetVal()]);

            TV_Junior_Load.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_JuniorWork_wait_PoolLoad.clearAnimation();
        }
        else if(GlobalParam.param[21].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            IV_JuniorWork_wait_PoolLoad.startAnimation(anim);

            TV_Junior_Load.setVisibility(View.GONE);
            IV_JuniorWork_wait_PoolLoad.setVisibility(View.VISIBLE);
        }
        else
        {
            // Unlike the other helpers, this fallback branch sets no placeholder, so the text from
            // the last state-2 draw stays visible.
            TV_Junior_Load.setVisibility(View.VISIBLE);
            IV_JuniorWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_JuniorWork_wait_PoolLoad.clearAnimation();
        }
    }
    //-----------------------------------------------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    void SelCheckBox()
    {
        // Unticks every box, then ticks check_pos, so exactly one box is ticked afterwards. It
        // uses the list the load dialog filled and throws if that list is empty; the click
        // handlers that call it swallow the exception.
        for(int i = 0; i < GlobalParam.LoadPoolShort.length; i++)
        {
            check_box_list.get(i).setChecked(false);
        }
        check_box_list.get(check_pos).setChecked(true);
    }
    //-----------------------------------------------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    private void RefreshStateParam()
    {
        // The animations are loaded fresh on each refresh and stored in the fields. The confirm
        // handlers that pass anim afterwards and the helpers that read anim_small therefore use
        // the same new objects.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // One Animation object is started on several wait icons at once. Each helper only starts
        // or clears it on its own icon.
        T_val_disp(anim);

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
    //-----------------------------------------------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // Builds a 12-byte write request and queues it on the service. The first five bytes of
        // GlobalParam.ble_password, in the platform default charset, go into the frame. A password
        // shorter than five bytes throws ArrayIndexOutOfBoundsException before anything is sent.
        byte[] passwordBytes = GlobalParam.ble_password.getBytes();
        byte pw0 = passwordBytes[0];
        byte pw1 = passwordBytes[1];
        byte pw2 = passwordBytes[2];
        byte pw3 = passwordBytes[3];
        byte pw4 = passwordBytes[4];

        // The layout is the device code from GlobalParam.BLE_CODE_DEV_CURR, two zero bytes, five
        // password bytes, then addr_elem and value, each as high byte then low byte. Address 3250
        // becomes 0x0C, 0xB2, and value 720 becomes 0x02, 0xD0. Only the low 16 bits survive, so
        // -5 is sent as 0xFF, 0xFB and 70000 as 0x11, 0x70.
        byte[] bTmp = new byte[] {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, pw0, pw1, pw2, pw3, pw4, (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF), (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};

        if (mBluetoothLeService != null)
        {
            // The request is queued only while BLE_isConnected reports
            // BluetoothProfile.STATE_CONNECTED; otherwise nothing is sent. The refresh-delay flag
            // below is set either way.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(bTmp, bTmp.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // With this flag set, ParsingAnswerServer skips the state reset and the redraw for one
            // frame and then clears the flag. The wait icon the caller set therefore survives that
            // frame.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    //-----------------------------------------------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    private void SetDispParam()
    {

    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask
    {
        /**
         * Runs on the Timer's background thread and only posts an empty message, leaving all view
         * work to handler_tim on the UI thread.
         */
        @Override
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    void TimerTick()
    {
        // Does nothing until the service is bound.
        if(mBluetoothLeService == null)
        {
            return;
        }

        // Once the service reports a connection, the temperature panel and the load row become
        // visible. Nothing in this class hides them again, so later ticks only repeat the same
        // calls.
        if(mBluetoothLeService.isConnected())
        {
            LinearLayout LL_JuniorWork_btn_T_main = findViewById(R.id.LL_JuniorWork_btn_T_main);
            LinearLayout LL_JuniorWork_editPoolLoad = findViewById(R.id.LL_JuniorWork_editPoolLoad);

            LL_JuniorWork_btn_T_main.setVisibility(View.VISIBLE);
            LL_JuniorWork_editPoolLoad.setVisibility(View.VISIBLE);
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte [] rx_mess)
    {
        // Decodes one frame of at least 73 bytes at fixed offsets, stores every value in
        // GlobalParam.param, updates panels and alarm rows, and finally redraws unless a write is
        // pending.
        int i = rx_mess.length;

        // Bytes 15 to 20 are six status bytes. status_ust supplies the sensor flags, status2,
        // status3 and status5 drive the alarm and panel rows, and all six go to
        // StatusString.StatusStringJunior.
        byte status_ust = rx_mess[15];
        byte status1 = rx_mess[16];
        byte status2 = rx_mess[17];
        byte status3 = rx_mess[18];
        byte status4 = rx_mess[19];
        byte status5 = rx_mess[20];

        // No frame byte is read for the seventh status argument; it is always passed as 0.
        byte status6 = 0;

        //------------------------------------------------------
        // Отображение текущего времени бассейна
        //------------------------------------------------------
        TextView TV_JuniorWork_Time = findViewById(R.id.TV_JuniorWork_Time);
        // Bytes 10, 9 and 8 are converted by MyConvert.ConvByteToStr and joined with colons in
        // that order. This label updates on every frame, even when the redraw at the end is
        // skipped.
        TV_JuniorWork_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        //------------------------------------------------------

        //------------------------------------------------------
        // Сохранение текущих принятых значение параметров в глобальных массивах
        //------------------------------------------------------

        //------------------------------------------------------
        // pH
        //------------------------------------------------------
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]));
        // Entry 8 is the measured pH from bytes 45-46. Entry 9 is its set-point, with value,
        // minimum and maximum from bytes 21-22, 29-30 and 31-32, each pair combined by
        // MyConvert.ConvByteToInt. These limits set the pH dialog's seek-bar range, so each frame
        // can change it.
        GlobalParam.param[9].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]));
        GlobalParam.param[9].SetValMin(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
        GlobalParam.param[9].SetValMax(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));
        // Entries 10 and 11 pass their two-byte value through MyConvert.ConvMyFloatToDWordAccuracy
        // before it is stored.
        GlobalParam.param[10].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[53], rx_mess[54])));
        GlobalParam.param[11].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[69], rx_mess[70])));
        //------------------------------------------------------

        //------------------------------------------------------
        // Rx
        //------------------------------------------------------
        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[47], rx_mess[48]));
        // Entry 6 (measured, bytes 47-48) and entry 7 with its limits (bytes 23-24, 33-34 and
        // 35-36) feed the Rx rows and the Rx dialog.
        GlobalParam.param[7].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        GlobalParam.param[7].SetValMin(MyConvert.ConvByteToInt(rx_mess[33], rx_mess[34]));
        GlobalParam.param[7].SetValMax(MyConvert.ConvByteToInt(rx_mess[35], rx_mess[36]));
        //------------------------------------------------------

        //------------------------------------------------------
        // Cl
        //------------------------------------------------------
        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[49], rx_mess[50]));
        // Entry 2 (measured, bytes 49-50) and entry 3 with its limits (bytes 25-26, 37-38 and
        // 39-40) feed the Cl rows and the Cl dialog. Entries 4 and 5 take the converted values
        // from bytes 51-52 and 67-68.
        GlobalParam.param[3].SetVal(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        GlobalParam.param[3].SetValMin(MyConvert.ConvByteToInt(rx_mess[37], rx_mess[38]));
        GlobalParam.param[3].SetValMax(MyConvert.ConvByteToInt(rx_mess[39], rx_mess[40]));
        GlobalParam.param[4].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52])));
        GlobalParam.param[5].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[67], rx_mess[68])));
        //------------------------------------------------------

        //------------------------------------------------------
        // T
        //------------------------------------------------------
        GlobalParam.param[0].SetVal(MyConvert.ConvByteToInt(rx_mess[61], rx_mess[62]));
        // Entry 1 and its limits are stored from bytes 27-28, 41-42 and 43-44. This screen draws
        // only entry 0, the measured temperature.
        GlobalParam.param[1].SetVal(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28]));
        GlobalParam.param[1].SetValMin(MyConvert.ConvByteToInt(rx_mess[41], rx_mess[42]));
        GlobalParam.param[1].SetValMax(MyConvert.ConvByteToInt(rx_mess[43], rx_mess[44]));
        //------------------------------------------------------

        //------------------------------------------------------
        // O2
        //------------------------------------------------------
        GlobalParam.param[18].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[55], rx_mess[56])));
        //------------------------------------------------------

        //------------------------------------------------------
        // Floc
        //------------------------------------------------------
        GlobalParam.param[19].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[57], rx_mess[58])));
        //------------------------------------------------------

        //------------------------------------------------------
        // Algicid
        //------------------------------------------------------
        GlobalParam.param[20].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[59], rx_mess[60])));
        //------------------------------------------------------

        //------------------------------------------------------
        // Pool load
        //------------------------------------------------------
        if((rx_mess[71] <= (GlobalParam.LoadPoolShort.length - 1)) && (rx_mess[71] >= 0))
        {
            // Bytes are signed in Java, so a raw 0xFF reads as -1. Anything outside
            // 0..LoadPoolShort.length-1 is replaced by 0; with three labels, for example, 3 and -1
            // both become level 0. This keeps the index used by PoolLoad_disp and the load dialog
            // in range.
            GlobalParam.param[21].SetVal(rx_mess[71]);
        }
        else
        {
            GlobalParam.param[21].SetVal(0);
        }
        //------------------------------------------------------

        //------------------------------------------------------
        // Disinfection mode
        //------------------------------------------------------
        disinf_mode = rx_mess[72];
        // disinf_mode, just taken from byte 72, decides which of these parameter panels are
        // visible.
        LinearLayout LL_Junior_btn_pH_main = findViewById(R.id.LL_JuniorWork_btn_pH_main);
        LinearLayout LL_Junior_btn_Cl_main = findViewById(R.id.LL_JuniorWork_btn_Cl_main);
        LinearLayout LL_Junior_btn_Rx_main = findViewById(R.id.LL_JuniorWork_btn_Rx_main);
        // The o2 panel is hidden here and only modes 4 and 5 show it again.
        LinearLayout LL_Junior_btn_o2_main = findViewById(R.id.LL_JuniorWork_btn_o2_main);
        LL_Junior_btn_o2_main.setVisibility(View.GONE);


        // Modes 0 and 1 show the same three panels. A mode outside 0..5 matches no branch, so the
        // pH, Cl and Rx panels keep their earlier visibility while o2 stays hidden.
        if(disinf_mode == DISINF_MODE_CL_RX)
        {
            LL_Junior_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Rx_main.setVisibility(View.VISIBLE);
        }
        else if(disinf_mode == DISINF_MODE_RX_CL)
        {
            LL_Junior_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Rx_main.setVisibility(View.VISIBLE);
        }
        else if(disinf_mode == DISINF_MODE_CL)
        {
            LL_Junior_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Rx_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_RX)
        {
            LL_Junior_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Cl_main.setVisibility(View.GONE);
            LL_Junior_btn_Rx_main.setVisibility(View.VISIBLE);
        }
        else if(disinf_mode == DISINF_MODE_O2)
        {
            LL_Junior_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_o2_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Cl_main.setVisibility(View.GONE);
            LL_Junior_btn_Rx_main.setVisibility(View.GONE);
        }
        else if(disinf_mode == DISINF_MODE_O2_CL)
        {
            LL_Junior_btn_pH_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_o2_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_Junior_btn_Rx_main.setVisibility(View.GONE);
        }
        //------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_alarm_ext = findViewById(R.id.LL_JuniorWork_alarm_ext);
        // Each alarm row mirrors one bit: bit 0x01 of status2 drives the external alarm row, and
        // bit 0x40 drives the flow row below.
        if((status2 & 0x01) != 0)
        {
            LL_Junior_alarm_ext.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_alarm_ext.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_alarm_potok = findViewById(R.id.LL_JuniorWork_alarm_potok);
        if((status2 & 0x40) != 0)
        {
            LL_Junior_alarm_potok.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_alarm_potok.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_alarm_level_pH = findViewById(R.id.LL_JuniorWork_alarm_level_pH);
        // status3 carries the level alarms: 0x01 for pH, 0x02 or 0x04 for Cl, 0x08 for o2, 0x10
        // for Floc and 0x20 for Alg. Its two top bits show the Floc and Alg panels.
        if((status3 & 0x01) != 0)
        {
            LL_Junior_alarm_level_pH.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_alarm_level_pH.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_alarm_level_Cl = findViewById(R.id.LL_JuniorWork_alarm_level_Cl);
        // Either of two bits raises the Cl level row; status3 equal to 0x04 alone, for example,
        // shows it.
        if(((status3 & 0x02) != 0) || ((status3 & 0x04) != 0))
        {
            LL_Junior_alarm_level_Cl.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_alarm_level_Cl.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_alarm_level_o2 = findViewById(R.id.LL_JuniorWork_alarm_level_o2);
        if((status3 & 0x08) != 0)
        {
            LL_Junior_alarm_level_o2.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_alarm_level_o2.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_alarm_level_Floc = findViewById(R.id.LL_JuniorWork_alarm_level_Floc);
        if((status3 & 0x10) != 0)
        {
            LL_Junior_alarm_level_Floc.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_alarm_level_Floc.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_alarm_level_Alg = findViewById(R.id.LL_JuniorWork_alarm_level_Alg);
        if((status3 & 0x20) != 0)
        {
            LL_Junior_alarm_level_Alg.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_alarm_level_Alg.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_btn_Floc_main = findViewById(R.id.LL_JuniorWork_btn_Floc_main);
        // The Floc and Alg parameter panels follow bits 0x40 and 0x80 of status3, regardless of
        // the disinfection mode. Sign extension of the byte does not affect these tests because
        // every mask lies within the low eight bits.
        if((status3 & 0x40) != 0)
        {
            LL_Junior_btn_Floc_main.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_btn_Floc_main.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_Junior_btn_Alg_main = findViewById(R.id.LL_JuniorWork_btn_Alg_main);
        if((status3 & 0x80) != 0)
        {
            LL_Junior_btn_Alg_main.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_Junior_btn_Alg_main.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_JuniorWork_al_sens_pH = findViewById(R.id.LL_JuniorWork_al_sens_pH);
        // Bits 0x20, 0x40 and 0x80 of status5 show the pH, Cl and Rx sensor alarm rows.
        if((status5 & 0x20) != 0)
        {
            LL_JuniorWork_al_sens_pH.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_JuniorWork_al_sens_pH.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_JuniorWork_al_sens_Cl = findViewById(R.id.LL_JuniorWork_al_sens_Cl);
        if((status5 & 0x40) != 0)
        {
            LL_JuniorWork_al_sens_Cl.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_JuniorWork_al_sens_Cl.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        LinearLayout LL_JuniorWork_al_sens_Rx = findViewById(R.id.LL_JuniorWork_al_sens_Rx);
        if((status5 & 0x80) != 0)
        {
            LL_JuniorWork_al_sens_Rx.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_JuniorWork_al_sens_Rx.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        if((status_ust & 0x01) != 0)
        {
            // The sensor flags are refreshed from status_ust before RefreshStateParam runs below,
            // so the value rows and the edit buttons follow this frame's flags.
            pH_sensor = 1;
        }
        else
        {
            pH_sensor = 0;
        }

        if((status_ust & 0x04) != 0)
        {
            Cl_sensor = 1;
        }
        else
        {
            Cl_sensor = 0;
        }

        if((status_ust & 0x10) != 0)
        {
            Rx_sensor = 1;
        }
        else
        {
            Rx_sensor = 0;
        }
        //----------------------------------------------------------------------------------------------

        StatusString.StatusStringJunior(mStatusString, status_ust, status1, status2, status3, status4, status5, status6, disinf_mode);

        // Normally GlobalParam.SetParamStateAllYes is called and every row is redrawn. After a
        // write, SendReqSaveParam has set the flag, so for one frame the stored values change
        // while the rows keep their wait icons; the flag is then cleared and the following frame
        // redraws. The service must be bound here, since this line uses it without a null check.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private void btnFinish()
    {

    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        // Binds on resume whenever mIsBounding is false. onPause clears it, so every return to the
        // front binds again.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if(!mIsBounding)
        {
            doBindService();
        }

        if(mBluetoothLeService != null)
        {
            // On the first resume the bind is still in progress and the reference is null, so only
            // later resumes reach ResendResume.
            mBluetoothLeService.ResendResume();
        }

        if(mStatusString != null)
        {
            // Resets the status view each time the screen comes back to the front.
            mStatusString.resetState();
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared here: fl_is_connected stays false until cb_IsConn fires again,
        // and mIsBounding makes the next onResume call doBindService.
        fl_is_connected = false;
        mIsBounding = false;

        if(mBluetoothLeService != null)
        {
            // ResendPause here and ResendResume in onResume bracket the time the screen is not in
            // front.
            mBluetoothLeService.ResendPause();
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the 100 ms ticks. The Timer cannot be restarted, and the finish below makes sure
        // this instance is not shown again.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing on every stop means that opening another screen or moving to the background
        // always ends this activity; onDestroy then unbinds.
        finish();
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unbinds unless the back button, onBackPressed or cb_Finish already did so; mIsBound
        // turns the second call into a no-op.
        doUnbindService();
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later
        // in onServiceConnected, which sets mIsBounding.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // mIsBound is set at once, before the connection is made, so doUnbindService unbinds even
        // if onServiceConnected has not run yet.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //------------------------------------------------------------------------------
    void doUnbindService()
    {
        if(mIsBound)
        {
            if(mBluetoothLeService != null)
            {
                // CloseBLE runs only while a service reference is held. unbindService is called
                // whenever mIsBound is set.
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
