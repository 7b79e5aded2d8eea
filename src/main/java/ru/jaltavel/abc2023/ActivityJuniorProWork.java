/*
 * Live status screen for one selected Bluetooth LE pool controller. It binds BluetoothLeService
 * and receives fixed-layout status packets through the cbBLEServ callbacks. It decodes each packet
 * into the shared GlobalParam.param slots and redraws every value block from those slots, and each
 * block takes one of three looks based on its slot's state: 2 shows the value, 1 shows a spinning
 * wait icon, and any other state shows dashes. Editing the pH, Cl or Rx setpoint or the load
 * choice opens a dialog that writes a 12-byte save packet, puts the slot in state 1 and asks the
 * service to skip one refresh, so the spinner stays until a later packet redraws. A 100 ms timer
 * drives TimerTick on the UI thread, the service is bound in onResume, and every exit path unbinds
 * through doUnbindService.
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
 * Values and their states live in the static GlobalParam.param array, which ParsingAnswerServer
 * fills and the *_disp methods read. The activity itself keeps only the sensor-fault markers, the
 * dialog selection and the service-binding flags.
 */
public class ActivityJuniorProWork extends AppCompatActivity {
    public final String TAG = ru.jaltavel.abc2023.ActivityJuniorProWork.class.getSimpleName();
    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected, so it stays null from
     * onCreate until the bind started in onResume completes.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Set true by the service's cb_IsConn callback and cleared again in onPause.
     */
    private boolean fl_is_connected = false;
    /**
     * Sensor-fault markers refreshed from byte 15 of every packet. Each is 1 when bit 0x01 (pH),
     * 0x04 (Cl) or 0x10 (Rx) is set, and 0 otherwise. A non-zero marker replaces the reading and
     * setpoint text with the without_sensor string, and the matching setpoint dialog does not
     * open.
     */
    private int pH_sensor = 0;
    private int Cl_sensor = 0;
    private int Rx_sensor = 0;
    /**
     * Minimum packet length ParsingAnswerServer accepts. The highest byte it reads is index 72, so
     * at least 73 bytes are needed. onCreate copies this value and the write length into
     * GlobalParam for the service.
     */
    private static final int LEN_WAIT_READ = 73;
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * The Timer runs its task on its own background thread, which is why UpdateTimeTask only posts
     * an empty message. handler_tim then runs TimerTick on the UI thread, where views may be
     * changed.
     */
    private Timer timer;
    private Handler handler_tim;

    /**
     * Holds the three check boxes of the load dialog only while that dialog is open; index i is
     * the load code i sent to the device. check_pos is the selected index: it is seeded from
     * param[21], changed by taps and sent on confirm.
     */
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    /**
     * Disinfection modes as coded in byte 72 of a status packet. ParsingAnswerServer compares
     * against them to choose which of the pH, Cl, Rx and o2 blocks are visible.
     */
    private static final int DISINF_MODE_CL_RX = 0;
    private static final int DISINF_MODE_RX_CL = 1;
    private static final int DISINF_MODE_CL = 2;
    private static final int DISINF_MODE_RX = 3;
    private static final int DISINF_MODE_O2 = 4;
    private static final int DISINF_MODE_O2_CL = 5;

    /**
     * Static, so the last received mode is shared by every instance of this screen until the next
     * packet overwrites it.
     */
    private static int disinf_mode = DISINF_MODE_CL_RX;

    /**
     * Spinners for values in state 1. anim is used for main readings and the load; anim_small is
     * used for setpoints, doses and totals. RefreshStateParam reloads both before every redraw, so
     * they are null until its first call in onCreate.
     */
    Animation anim;
    Animation anim_small;
    /**
     * Frame animation taken from the connection icon's background when the service reports state
     * 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Status line added into LL_JuniorProWork_Status. ParsingAnswerServer passes it all flag bytes
     * and the mode, and onResume resets it.
     */
    private StatusString mStatusString;

    /**
     * Callbacks the service calls once SetInterfaceCB has registered this object in
     * onServiceConnected. They cover four events: received packets, the service's finish request,
     * connection-icon state changes and the connected notice.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        // Every received packet goes straight into ParsingAnswerServer, which changes views, so it
        // expects to run where view changes are allowed.
        @Override
        public void cb_SendToParse(byte[] dataFromBLE){ParsingAnswerServer(dataFromBLE);}

        @Override
        public void cb_Finish(){
            // Unbinding comes before finish so doUnbindService can still call CloseBLE on the held
            // service reference.
            doUnbindService();
            finish();
        }

        // Passes the connection state code to IconConnectStateDisp; codes 0, 1 and 2 each have a
        // picture there.
        @Override
        public void cb_IconState(int _is_conn){IconConnectStateDisp(_is_conn);}

        @Override
        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_work);

        // Set before onResume binds the service, so these read length, write length and
        // characteristic are already in place when onServiceConnected calls OpenBLE.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;

        // The no-argument Handler constructor attaches to the looper of the calling thread. That
        // is the UI thread here, so TimerTick may change views.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick runs at once, then one tick every 100 ms, until onStop cancels the timer.
        timer.schedule(new ActivityJuniorProWork.UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be chosen before this screen starts. Its address
        // is shown, used to look up the display name and stored as the current device address for
        // other code reading GlobalParam.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProWork_TopNamePool = findViewById(R.id.TV_JuniorProWork_TopNamePool);
        TV_JuniorProWork_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProWork_TopAddrPool = findViewById(R.id.TV_JuniorProWork_TopAddrPool);
        TV_JuniorProWork_TopAddrPool.setText(mDeviceAddress);

        // The status line is built here and attached once. Later packets only update its content
        // through StatusString.StatusStringJuniorPro.
        mStatusString = new StatusString(this,8);
        final LinearLayout LL_JuniorProWork_Status = findViewById(R.id.LL_JuniorProWork_Status);
        LL_JuniorProWork_Status.addView(mStatusString);

        // Each edit button opens a seek-bar dialog for one setpoint. The gate is on the reading
        // slot (8, 2 or 6), while the setpoint slot (9, 3 or 7) is what the dialog edits.
        ImageButton IB_JuniorProWork_Edit_pH = findViewById(R.id.IB_JuniorProWork_Edit_pH);
        ImageButton IB_JuniorProWork_Edit_Cl = findViewById(R.id.IB_JuniorProWork_Edit_Cl);
        ImageButton IB_JuniorProWork_Edit_Rx = findViewById(R.id.IB_JuniorProWork_Edit_Rx);

        final LinearLayout LL_JuniorProWork_btn_T_main = findViewById(R.id.LL_JuniorProWork_btn_T_main);
        final LinearLayout LL_JuniorProWork_btn_pH_main = findViewById(R.id.LL_JuniorProWork_btn_pH_main);
        final LinearLayout LL_JuniorProWork_btn_Cl_main = findViewById(R.id.LL_JuniorProWork_btn_Cl_main);
        final LinearLayout LL_JuniorProWork_btn_Rx_main = findViewById(R.id.LL_JuniorProWork_btn_Rx_main);

        //блок дезинфекции «кислород - хлор»
        final LinearLayout LL_JuniorProWork_btn_o2_main = findViewById(R.id.LL_JuniorProWork_btn_o2_main);

        //блок коагулянтов
        final LinearLayout LL_JuniorProWork_btn_Floc_main = findViewById(R.id.LL_JuniorProWork_btn_Floc_main);
        final LinearLayout LL_JuniorProWork_btn_Alg_main = findViewById(R.id.LL_JuniorProWork_btn_Alg_main);

        //блок выбора загрузки
        final LinearLayout LL_JuniorProWork_editPoolLoad = findViewById(R.id.LL_JuniorProWork_editPoolLoad);

        //блоки для аварий
        final LinearLayout LL_JuniorProWork_alarm_potok = findViewById(R.id.LL_JuniorProWork_alarm_potok);
        final LinearLayout LL_JuniorProWork_alarm_ext = findViewById(R.id.LL_JuniorProWork_alarm_ext);
        final LinearLayout LL_JuniorProWork_alarm_level_pH = findViewById(R.id.LL_JuniorProWork_alarm_level_pH);
        final LinearLayout LL_JuniorProWork_alarm_level_Cl = findViewById(R.id.LL_JuniorProWork_alarm_level_Cl);
        final LinearLayout LL_JuniorProWork_alarm_level_o2 = findViewById(R.id.LL_JuniorProWork_alarm_level_o2);
        final LinearLayout LL_JuniorProWork_alarm_level_Floc = findViewById(R.id.LL_JuniorProWork_alarm_level_Floc);
        final LinearLayout LL_JuniorProWork_alarm_level_Alg = findViewById(R.id.LL_JuniorProWork_alarm_level_Alg);

        //блоки ошибок датчика
        final LinearLayout LL_JuniorProWork_al_sens_pH = findViewById(R.id.LL_JuniorProWork_al_sens_pH);
        final LinearLayout LL_JuniorProWork_al_sens_Cl = findViewById(R.id.LL_JuniorProWork_al_sens_Cl);
        final LinearLayout LL_JuniorProWork_al_sens_Rx = findViewById(R.id.LL_JuniorProWork_al_sens_Rx);

        // Every optional block starts hidden. TimerTick reveals the temperature and load blocks
        // once the service reports a connection. ParsingAnswerServer sets the others from each
        // packet's mode and flag bytes.
        LL_JuniorProWork_btn_T_main.setVisibility(View.GONE);
        LL_JuniorProWork_editPoolLoad.setVisibility(View.GONE);

        LL_JuniorProWork_btn_pH_main.setVisibility(View.GONE);
        LL_JuniorProWork_btn_Cl_main.setVisibility(View.GONE);
        LL_JuniorProWork_btn_Rx_main.setVisibility(View.GONE);

        LL_JuniorProWork_btn_o2_main.setVisibility(View.GONE);

        LL_JuniorProWork_btn_Floc_main.setVisibility(View.GONE);
        LL_JuniorProWork_btn_Alg_main.setVisibility(View.GONE);

        LL_JuniorProWork_alarm_ext.setVisibility(View.GONE);
        LL_JuniorProWork_alarm_potok.setVisibility(View.GONE);

        LL_JuniorProWork_alarm_level_pH.setVisibility(View.GONE);
        LL_JuniorProWork_alarm_level_Cl.setVisibility(View.GONE);
        LL_JuniorProWork_alarm_level_o2.setVisibility(View.GONE);
        LL_JuniorProWork_alarm_level_Floc.setVisibility(View.GONE);
        LL_JuniorProWork_alarm_level_Alg.setVisibility(View.GONE);

        LL_JuniorProWork_al_sens_pH.setVisibility(View.GONE);
        LL_JuniorProWork_al_sens_Cl.setVisibility(View.GONE);
        LL_JuniorProWork_al_sens_Rx.setVisibility(View.GONE);

        // RefreshStateParam must run here: it creates anim and anim_small, which the confirm
        // handlers pass on later. It also draws each block from the states SetParamStateAllRCV
        // leaves.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        IB_JuniorProWork_Edit_pH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the pH reading slot is in state 2 and byte 15 did not
                // flag the pH sensor. This keeps the setpoint range from being edited before a
                // packet has supplied it.
                if(GlobalParam.param[8].GetState()==2&&pH_sensor==0) {
                    final Dialog dialog = new Dialog(ActivityJuniorProWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);
                        final ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        final ImageButton btn_plus  = dialog.findViewById(R.id.btn_plus);
                        final Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        final TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("pH");
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);
                        final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        final TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        final TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                        // The labels are filled from param[9] once. After that only
                        // onProgressChanged rewrites the value label; the min and max labels keep
                        // the range the last packet sent.
                        TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[9].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[9].GetValMaxStr());

                        //открываем окно диалога
                        dialog.show();

                        // Minus and plus move the bar by the slot's step. SeekBar clamps
                        // setProgress to 0..max, so the stored value cannot leave the min..max
                        // range the device sent. For example, progress 3 minus step 5 becomes 0.
                        btn_minus.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress()-GlobalParam.param[9].GetStep());
                                } catch (Exception e){}
                            }
                        });

                        btn_plus.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress()+GlobalParam.param[9].GetStep());
                                } catch (Exception e){}
                            }
                        });


                        // Sends min + progress to parameter address 20; with min 650 and progress
                        // 70 the packet carries 720. State 1 makes pH_ust_disp show the small
                        // spinner. SendReqSaveParam also sets the service's delay flag, so the
                        // next packet does not redraw over that spinner.
                        button_confirm.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try{
                                    GlobalParam.param[9].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    int my_new_val = seekBar.getProgress() + GlobalParam.param[9].GetValMin();
                                    SendReqSaveParam(20, my_new_val);
                                    GlobalParam.param[9].SetState(1);
                                    RefreshStateParam();
                                    pH_ust_disp(anim);
                                    dialog.cancel();
                                }
                                catch(Exception e){}
                            }
                        });

                        // The bar counts from zero, so the value is offset by the minimum. For
                        // example, min 650, max 800 and value 720 give max 150 and progress 70.
                        // setMax runs before setProgress so the progress is not clamped to the
                        // default maximum of 100.
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        final int my_color = ContextCompat.getColor(ActivityJuniorProWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(my_color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(my_color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.setMax(GlobalParam.param[9].GetValMax() - GlobalParam.param[9].GetValMin());
                        seekBar.setProgress(GlobalParam.param[9].GetVal() - GlobalParam.param[9].GetValMin());
                        // The listener is attached after the initial setProgress, so that call
                        // does not fire it. Each later move writes min + progress into param[9]
                        // right away and copies its text into both the dialog and the main screen,
                        // even before confirm.
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                final TextView TV_JuniorPro_pH_ust = findViewById(R.id.TV_JuniorProWork_pH_ust);
                                GlobalParam.param[9].SetVal(GlobalParam.param[9].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[9].GetValStr());
                                TV_JuniorPro_pH_ust.setText(GlobalParam.param[9].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });


                        // Closes without sending. param[9] keeps whatever value the bar last wrote
                        // until the next packet overwrites it.
                        final ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    check_box_list.clear();
                                    dialog.cancel();
                                }catch(Exception e){}
                            }});

                    }catch(Exception e){}
                }
            }
        });

        IB_JuniorProWork_Edit_Cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the pH dialog, gated on the Cl reading slot param[2] and Cl_sensor,
                // and editing the setpoint slot param[3].
                if(GlobalParam.param[2].GetState()==2&&Cl_sensor==0) {
                    final Dialog dialog = new Dialog(ActivityJuniorProWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);
                        final ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        final ImageButton btn_plus  = dialog.findViewById(R.id.btn_plus);
                        final Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        final TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Cl");
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);
                        final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        final TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        final TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                        TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[3].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[3].GetValMaxStr());


                        //открываем окно диалога
                        dialog.show();

                        // Here minus and plus move the bar by exactly 1 rather than by the slot's
                        // step, still clamped by SeekBar to 0..max.
                        btn_minus.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress()-1);
                                } catch (Exception e){}
                            }
                        });

                        btn_plus.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress()+1);
                                } catch (Exception e){}
                            }
                        });



                        // Confirm sends min + progress to parameter address 40, puts param[3] in
                        // state 1 and redraws, so the Cl setpoint spins until a packet that is not
                        // skipped arrives.
                        button_confirm.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try{
                                    GlobalParam.param[3].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    int my_new_val = seekBar.getProgress() + GlobalParam.param[3].GetValMin();
                                    SendReqSaveParam(40, my_new_val);
                                    GlobalParam.param[3].SetState(1);
                                    RefreshStateParam();
                                    Cl_ust_disp(anim);
                                    dialog.cancel();
                                }
                                catch(Exception e){}
                            }
                        });

                        // Same zero-based offset as the pH bar: for example, min 0, max 300 and
                        // value 120 give max 300 and progress 120.
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        final int my_color = ContextCompat.getColor(ActivityJuniorProWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(my_color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(my_color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.setMax(GlobalParam.param[3].GetValMax() - GlobalParam.param[3].GetValMin());
                        seekBar.setProgress(GlobalParam.param[3].GetVal() - GlobalParam.param[3].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                final TextView TV_JuniorPro_Cl_ust = findViewById(R.id.TV_JuniorProWork_Cl_ust);
                                GlobalParam.param[3].SetVal(GlobalParam.param[3].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[3].GetValStr());
                                TV_JuniorPro_Cl_ust.setText(GlobalParam.param[3].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        final ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    check_box_list.clear();
                                    dialog.cancel();
                                }catch(Exception e){}
                            }});
                    }catch(Exception e){}
                }
            }
        });

        IB_JuniorProWork_Edit_Rx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the pH dialog, gated on the Rx reading slot param[6] and Rx_sensor,
                // and editing param[7] with that slot's step.
                if(GlobalParam.param[6].GetState()==2&&Rx_sensor==0) {
                    final Dialog dialog = new Dialog(ActivityJuniorProWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_set_param_seek_bar);
                        final ImageButton btn_minus = dialog.findViewById(R.id.btn_minus);
                        final ImageButton btn_plus  = dialog.findViewById(R.id.btn_plus);
                        final Button button_confirm = dialog.findViewById(R.id.button_confirm);
                        final TextView TV_dlg_name_param = dialog.findViewById(R.id.TV_dlg_name_param);
                        TV_dlg_name_param.setText("Rx");
                        TextView TV_dlg_pool_name = dialog.findViewById(R.id.TV_dlg_pool_name);
                        TV_dlg_pool_name.setText(mDeviceName);
                        final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                        final TextView TV_dlg_min_val = dialog.findViewById(R.id.TV_dlg_min_val);
                        final TextView TV_dlg_max_val = dialog.findViewById(R.id.TV_dlg_max_val);

                        TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                        TV_dlg_min_val.setText(GlobalParam.param[7].GetValMinStr());
                        TV_dlg_max_val.setText(GlobalParam.param[7].GetValMaxStr());


                        //открываем окно диалога
                        dialog.show();

                        btn_minus.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress()-GlobalParam.param[7].GetStep());
                                } catch (Exception e){}
                            }
                        });

                        btn_plus.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try {
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    seekBar.setProgress(seekBar.getProgress()+GlobalParam.param[7].GetStep());
                                } catch (Exception e){}
                            }
                        });


                        // Confirm sends min + progress to parameter address 60, puts param[7] in
                        // state 1, redraws and spins the Rx setpoint until a later packet is
                        // decoded and drawn.
                        button_confirm.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try{
                                    GlobalParam.param[7].SetState(1);
                                    SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                    int my_new_val = seekBar.getProgress() + GlobalParam.param[7].GetValMin();
                                    SendReqSaveParam(60, my_new_val);
                                    GlobalParam.param[7].SetState(1);
                                    RefreshStateParam();
                                    Rx_ust_disp(anim);
                                    dialog.cancel();
                                }
                                catch(Exception e){}
                            }
                        });

                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        final int my_color = ContextCompat.getColor(ActivityJuniorProWork.this, R.color.colorOrangeAcon100);
                        seekBar.getProgressDrawable().setColorFilter(my_color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(my_color, PorterDuff.Mode.SRC_ATOP);
                        seekBar.setMax(GlobalParam.param[7].GetValMax() - GlobalParam.param[7].GetValMin());
                        seekBar.setProgress(GlobalParam.param[7].GetVal() - GlobalParam.param[7].GetValMin());
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                final TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                final TextView TV_JuniorPro_Rx_ust = findViewById(R.id.TV_JuniorProWork_Rx_ust);
                                GlobalParam.param[7].SetVal(GlobalParam.param[7].GetValMin() + progress);
                                TV_dlg_set_val.setText(GlobalParam.param[7].GetValStr());
                                TV_JuniorPro_Rx_ust.setText(GlobalParam.param[7].GetValStr());
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        final ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                        IB_Back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    check_box_list.clear();
                                    dialog.cancel();
                                }catch(Exception e){}
                            }});

                    }catch(Exception e){}
                }
            }
        });

        LL_JuniorProWork_editPoolLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load dialog opens only while param[21] is in state 2. It offers one box per
                // entry of GlobalParam.LoadPoolShort, so that array must hold at most three
                // entries, since only three boxes exist.
                if(GlobalParam.param[21].GetState()==2){
                    final Dialog dialog = new Dialog(ActivityJuniorProWork.this, R.style.DialogStyle);
                    try {
                        dialog.setContentView(R.layout.dialog_sel_load_short);
                        // check_pos must be a valid box index. ParsingAnswerServer keeps param[21]
                        // inside LoadPoolShort's range and stores 0 for any other byte.
                        check_pos = GlobalParam.param[21].GetVal();

                        final CheckBox checkBox0 = dialog.findViewById(R.id.checkBox0);
                        final CheckBox checkBox1 = dialog.findViewById(R.id.checkBox1);
                        final CheckBox checkBox2 = dialog.findViewById(R.id.checkBox2);
                        // check_box_list must be empty here, so it is cleared before filling, and
                        // the confirm, back button and Back key paths clear it too. Left filled,
                        // get(i) would return boxes from an earlier dialog.
                        check_box_list.clear();
                        check_box_list.add(checkBox0);
                        check_box_list.add(checkBox1);
                        check_box_list.add(checkBox2);
                        // setId replaces the layout ids with 0..n-1. The label gets three leading
                        // spaces to pad it away from the box.
                        for (int i = 0; i < GlobalParam.LoadPoolShort.length; i++)
                        {
                            check_box_list.get(i).setId(i);
                            check_box_list.get(i).setText("   "+GlobalParam.LoadPoolShort[i]);
                            check_box_list.get(i).setVisibility(View.VISIBLE);
                        }
                        // Preselects the current load. The click handlers then keep exactly one
                        // box checked through SelCheckBox.
                        check_box_list.get(check_pos).setChecked(true);
                        //открываем окно диалога
                        dialog.show();

                        // A tap only records the box index and redraws the checks. Nothing is sent
                        // until confirm.
                        checkBox0.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try{
                                    check_pos = 0;
                                    SelCheckBox();
                                }catch(Exception e){}
                            }
                        });
                        checkBox1.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try{
                                    check_pos = 1;
                                    SelCheckBox();
                                }catch(Exception e){}
                            }
                        });
                        checkBox2.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try{
                                    check_pos = 2;
                                    SelCheckBox();
                                }catch(Exception e){}
                            }
                        });

                        final Button button_confirm_short = dialog.findViewById(R.id.button_confirm_short);
                        button_confirm_short.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v)
                            {
                                try{
                                    // Sends the chosen index to address 3250. Index 2 goes out as
                                    // bytes 0x0C, 0xB2, then 0x00, 0x02. State 1 then makes
                                    // PoolLoad_disp spin until a later packet redraws.
                                    SendReqSaveParam(3250,check_pos);
                                    GlobalParam.param[21].SetState(1);
                                    RefreshStateParam();
                                    check_box_list.clear();
                                    dialog.cancel();
                                }catch(Exception e){}
                            }
                        });

                        final ImageButton IB_Back_short = dialog.findViewById(R.id.IB_Back_short);
                        IB_Back_short.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    check_box_list.clear();
                                    dialog.cancel();
                                }catch(Exception e){}
                            }});

                        // The hardware Back key takes the same path as the back button, so the
                        // list is emptied however the dialog is closed. Returning true stops the
                        // key from reaching the activity.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface arg0, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode ==  KeyEvent.KEYCODE_BACK) {
                                    check_box_list.clear();
                                    dialog.cancel();
                                    return true;
                                }

                                return false;
                            }
                        });

                    }catch(Exception e){}
                }
            }
        });

        // Goes to ActivityJuniorProESC after unbinding. This screen then finishes itself in onStop
        // once the new screen covers it.
        final ImageButton IB_JuniorProWork_Back = findViewById(R.id.IB_JuniorProWork_Back);
        IB_JuniorProWork_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    doUnbindService();
                    final Intent intent = new Intent(ActivityJuniorProWork.this, ActivityJuniorProESC.class);
                    startActivity(intent);
                }catch(Exception e){}
            }});


    }

    /**
     * Does not call super, so Back goes to ActivityJuniorProESC in the same way as the on-screen
     * back button instead of just closing this screen.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            final Intent intent = new Intent(ActivityJuniorProWork.this, ActivityJuniorProESC.class);
            startActivity(intent);
        }catch(Exception e){}
    }

    /**
     * State 0 sets the anim_connect background, reads it back as an AnimationDrawable and starts
     * it. States 1 and 2 set still images, and any other value leaves the icon as it was.
     * synchronized serialises calls on this activity's monitor.
     */
    private synchronized void IconConnectStateDisp(int _is_conn) {
        final ImageView IV_JuniorProWork_StateConnect = findViewById(R.id.IV_JuniorProWork_StateConnect);
        if(_is_conn==0) {
            IV_JuniorProWork_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorProWork_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(_is_conn==1)
            IV_JuniorProWork_StateConnect.setBackgroundResource(R.drawable.connecting);
        else if(_is_conn==2)
            IV_JuniorProWork_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }

    /**
     * Shows the temperature reading from param[0]. State 2 shows the number, state 1 the large
     * spinner, and any other state --.-. Unlike the pH, Cl and Rx readings it has no range or
     * sensor check.
     */
    private void T_val_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_T_val = findViewById(R.id.TV_JuniorProWork_T_val);
        final ImageView IV_JuniorProWork_wait_T_val = findViewById(R.id.IV_JuniorProWork_wait_T_val);
        if(GlobalParam.param[0].GetState()==2){
            TV_JuniorProWork_T_val.setText(GlobalParam.param[0].GetValStr());
            TV_JuniorProWork_T_val.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_T_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_T_val.clearAnimation();
        }
        else if(GlobalParam.param[0].GetState()==1)
        {
            anim.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_T_val.startAnimation(anim);
            TV_JuniorProWork_T_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_T_val.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_T_val.setText("--.-");
            TV_JuniorProWork_T_val.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_T_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_T_val.clearAnimation();
        }
    }

    /**
     * State 2 shows the pH reading only when its raw value is below 1000. A value of 1000 or more
     * in state 2 fails the first test and is not state 1, so it shows -.-. A flagged sensor shows
     * the without_sensor text instead of the number.
     */
    private void pH_val_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_pH_val = findViewById(R.id.TV_JuniorProWork_pH_val);
        final ImageView IV_JuniorProWork_wait_pH_val = findViewById(R.id.IV_JuniorProWork_wait_pH_val);
        if(GlobalParam.param[8].GetState()==2&&GlobalParam.param[8].GetVal()<1000){
            if (pH_sensor == 0)
                TV_JuniorProWork_pH_val.setText(GlobalParam.param[8].GetValStr());
            else
                TV_JuniorProWork_pH_val.setText(R.string.without_sensor);
            TV_JuniorProWork_pH_val.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_pH_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_val.clearAnimation();
        }
        else if(GlobalParam.param[8].GetState()==1)
        {
            anim.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_pH_val.startAnimation(anim);
            TV_JuniorProWork_pH_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_val.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_pH_val.setText("-.-");
            TV_JuniorProWork_pH_val.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_pH_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_val.clearAnimation();
        }
    }

    /**
     * Shows the pH setpoint from param[9]. It uses the anim_small field rather than the anim
     * argument, so setpoints spin with the small icon. A flagged sensor hides the number here too.
     */
    private void pH_ust_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_pH_ust = findViewById(R.id.TV_JuniorProWork_pH_ust);
        final ImageView IV_JuniorProWork_wait_pH_ust = findViewById(R.id.IV_JuniorProWork_wait_pH_ust);
        if(GlobalParam.param[9].GetState()==2){
            if (pH_sensor == 0)
                TV_JuniorProWork_pH_ust.setText(GlobalParam.param[9].GetValStr());
            else
                TV_JuniorProWork_pH_ust.setText(R.string.without_sensor);
            TV_JuniorProWork_pH_ust.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_pH_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_ust.clearAnimation();
        }
        else if(GlobalParam.param[9].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_pH_ust.startAnimation(anim_small);
            TV_JuniorProWork_pH_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_ust.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_pH_ust.setText("-.-");
            TV_JuniorProWork_pH_ust.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_pH_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_ust.clearAnimation();
        }
    }

    /**
     * Shows the pH dose from param[10] in the three-state form, with no sensor check and ---.- as
     * the placeholder.
     */
    private void pH_norm_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_pH_norm = findViewById(R.id.TV_JuniorProWork_pH_norm);
        final ImageView IV_JuniorProWork_wait_pH_norm = findViewById(R.id.IV_JuniorProWork_wait_pH_norm);
        if(GlobalParam.param[10].GetState()==2){
            TV_JuniorProWork_pH_norm.setText(GlobalParam.param[10].GetValStr());
            TV_JuniorProWork_pH_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_pH_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_norm.clearAnimation();
        }
        else if(GlobalParam.param[10].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_pH_norm.startAnimation(anim_small);
            TV_JuniorProWork_pH_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_pH_norm.setText("---.-");
            TV_JuniorProWork_pH_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_pH_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_norm.clearAnimation();
        }
    }

    /**
     * Shows the pH total from param[11] with the same three states and ---.- placeholder.
     */
    private void pH_today_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_pH_today = findViewById(R.id.TV_JuniorProWork_pH_today);
        final ImageView IV_JuniorProWork_wait_pH_today = findViewById(R.id.IV_JuniorProWork_wait_pH_today);
        if(GlobalParam.param[11].GetState()==2){
            TV_JuniorProWork_pH_today.setText(GlobalParam.param[11].GetValStr());
            TV_JuniorProWork_pH_today.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_pH_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_today.clearAnimation();
        }
        else if(GlobalParam.param[11].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_pH_today.startAnimation(anim_small);
            TV_JuniorProWork_pH_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_today.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_pH_today.setText("---.-");
            TV_JuniorProWork_pH_today.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_pH_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_pH_today.clearAnimation();
        }
    }

    /**
     * Same rules as pH_val_disp applied to param[2] and Cl_sensor, including the below-1000 test,
     * with -.-- as the placeholder.
     */
    private void Cl_val_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Cl_val = findViewById(R.id.TV_JuniorProWork_Cl_val);
        final ImageView IV_JuniorProWork_wait_Cl_val = findViewById(R.id.IV_JuniorProWork_wait_Cl_val);
        if(GlobalParam.param[2].GetState()==2&&GlobalParam.param[2].GetVal()<1000){
            if (Cl_sensor==0)
                TV_JuniorProWork_Cl_val.setText(GlobalParam.param[2].GetValStr());
            else
                TV_JuniorProWork_Cl_val.setText(R.string.without_sensor);
            TV_JuniorProWork_Cl_val.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Cl_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_val.clearAnimation();
        }
        else if(GlobalParam.param[2].GetState()==1)
        {
            anim.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Cl_val.startAnimation(anim);
            TV_JuniorProWork_Cl_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_val.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Cl_val.setText("-.--");
            TV_JuniorProWork_Cl_val.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Cl_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_val.clearAnimation();
        }
    }

    /**
     * Shows the Cl setpoint from param[3], with the small spinner in state 1 and without_sensor
     * text when Cl_sensor is set.
     */
    private void Cl_ust_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Cl_ust = findViewById(R.id.TV_JuniorProWork_Cl_ust);
        final ImageView IV_JuniorProWork_wait_Cl_ust = findViewById(R.id.IV_JuniorProWork_wait_Cl_ust);
        if(GlobalParam.param[3].GetState()==2){
            if (Cl_sensor==0)
                TV_JuniorProWork_Cl_ust.setText(GlobalParam.param[3].GetValStr());
            else
                TV_JuniorProWork_Cl_ust.setText(R.string.without_sensor);
            TV_JuniorProWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_ust.clearAnimation();
        }
        else if(GlobalParam.param[3].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Cl_ust.startAnimation(anim_small);
            TV_JuniorProWork_Cl_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_ust.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Cl_ust.setText("-.--");
            TV_JuniorProWork_Cl_ust.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Cl_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_ust.clearAnimation();
        }
    }

    /**
     * Shows the Cl dose from param[4] in the three-state form without the sensor check.
     */
    private void Cl_norm_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Cl_norm = findViewById(R.id.TV_JuniorProWork_Cl_norm);
        final ImageView IV_JuniorProWork_wait_Cl_norm = findViewById(R.id.IV_JuniorProWork_wait_Cl_norm);
        if(GlobalParam.param[4].GetState()==2){
            TV_JuniorProWork_Cl_norm.setText(GlobalParam.param[4].GetValStr());
            TV_JuniorProWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_norm.clearAnimation();
        }
        else if(GlobalParam.param[4].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Cl_norm.startAnimation(anim_small);
            TV_JuniorProWork_Cl_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Cl_norm.setText("---.-");
            TV_JuniorProWork_Cl_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Cl_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_norm.clearAnimation();
        }
    }

    /**
     * Shows the Cl total from param[5] in the three-state form.
     */
    private void Cl_today_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Cl_today = findViewById(R.id.TV_JuniorProWork_Cl_today);
        final ImageView IV_JuniorProWork_wait_Cl_today = findViewById(R.id.IV_JuniorProWork_wait_Cl_today);
        if(GlobalParam.param[5].GetState()==2){
            TV_JuniorProWork_Cl_today.setText(GlobalParam.param[5].GetValStr());
            TV_JuniorProWork_Cl_today.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Cl_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_today.clearAnimation();
        }
        else if(GlobalParam.param[5].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Cl_today.startAnimation(anim_small);
            TV_JuniorProWork_Cl_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_today.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Cl_today.setText("---.-");
            TV_JuniorProWork_Cl_today.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Cl_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Cl_today.clearAnimation();
        }
    }

    /**
     * Same rules as pH_val_disp applied to param[6] and Rx_sensor, with --- as the placeholder.
     */
    private void Rx_val_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Rx_val = findViewById(R.id.TV_JuniorProWork_Rx_val);
        final ImageView IV_JuniorProWork_wait_Rx_val = findViewById(R.id.IV_JuniorProWork_wait_Rx_val);
        if(GlobalParam.param[6].GetState()==2&&GlobalParam.param[6].GetVal()<1000){
            if (Rx_sensor == 0)
                TV_JuniorProWork_Rx_val.setText(GlobalParam.param[6].GetValStr());
            else
                TV_JuniorProWork_Rx_val.setText(R.string.without_sensor);
            TV_JuniorProWork_Rx_val.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Rx_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_val.clearAnimation();
        }
        else if(GlobalParam.param[6].GetState()==1)
        {
            anim.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Rx_val.startAnimation(anim);
            TV_JuniorProWork_Rx_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_val.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Rx_val.setText("---");
            TV_JuniorProWork_Rx_val.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Rx_val.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_val.clearAnimation();
        }
    }

    /**
     * Shows the Rx setpoint from param[7], with the small spinner in state 1 and without_sensor
     * text when Rx_sensor is set.
     */
    private void Rx_ust_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Rx_ust = findViewById(R.id.TV_JuniorProWork_Rx_ust);
        final ImageView IV_JuniorProWork_wait_Rx_ust = findViewById(R.id.IV_JuniorProWork_wait_Rx_ust);
        if(GlobalParam.param[7].GetState()==2){
            if (Rx_sensor == 0)
                TV_JuniorProWork_Rx_ust.setText(GlobalParam.param[7].GetValStr());
            else
                TV_JuniorProWork_Rx_ust.setText(R.string.without_sensor);
            TV_JuniorProWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_ust.clearAnimation();
        }
        else if(GlobalParam.param[7].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Rx_ust.startAnimation(anim_small);
            TV_JuniorProWork_Rx_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_ust.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Rx_ust.setText("---");
            TV_JuniorProWork_Rx_ust.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Rx_ust.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_ust.clearAnimation();
        }
    }

    private void Rx_norm_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Rx_norm = findViewById(R.id.TV_JuniorProWork_Rx_norm);
        final ImageView IV_JuniorProWork_wait_Rx_norm = findViewById(R.id.IV_JuniorProWork_wait_Rx_norm);
        if(GlobalParam.param[4].GetState()==2){
            TV_JuniorProWork_Rx_norm.setText(GlobalParam.param[4].GetValStr());
            TV_JuniorProWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_norm.clearAnimation();
        }
        else if(GlobalParam.param[4].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Rx_norm.startAnimation(anim_small);
            TV_JuniorProWork_Rx_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Rx_norm.setText("---.-");
            TV_JuniorProWork_Rx_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Rx_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_norm.clearAnimation();
        }
    }

    private void Rx_today_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Rx_today = findViewById(R.id.TV_JuniorProWork_Rx_today);
        final ImageView IV_JuniorProWork_wait_Rx_today = findViewById(R.id.IV_JuniorProWork_wait_Rx_today);
        if(GlobalParam.param[5].GetState()==2){
            TV_JuniorProWork_Rx_today.setText(GlobalParam.param[5].GetValStr());
            TV_JuniorProWork_Rx_today.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Rx_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_today.clearAnimation();
        }
        else if(GlobalParam.param[5].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Rx_today.startAnimation(anim_small);
            TV_JuniorProWork_Rx_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_today.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Rx_today.setText("---.-");
            TV_JuniorProWork_Rx_today.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Rx_today.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Rx_today.clearAnimation();
        }
    }

    /**
     * Shows the o2 dose from param[18]. Its block is only visible in the two o2 disinfection
     * modes.
     */
    private void o2_norm_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_o2_norm = findViewById(R.id.TV_JuniorProWork_o2_norm);
        final ImageView IV_JuniorProWork_wait_o2_norm = findViewById(R.id.IV_JuniorProWork_wait_o2_norm);
        if(GlobalParam.param[18].GetState()==2){
            TV_JuniorProWork_o2_norm.setText(GlobalParam.param[18].GetValStr());
            TV_JuniorProWork_o2_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_o2_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_o2_norm.clearAnimation();
        }
        else if(GlobalParam.param[18].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_o2_norm.startAnimation(anim_small);
            TV_JuniorProWork_o2_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_o2_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_o2_norm.setText("---.-");
            TV_JuniorProWork_o2_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_o2_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_o2_norm.clearAnimation();
        }
    }

    /**
     * Shows the Floc dose from param[19]. Its block is shown only while bit 0x40 of level byte 18
     * is set.
     */
    private void Floc_norm_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Floc_norm = findViewById(R.id.TV_JuniorProWork_Floc_norm);
        final ImageView IV_JuniorProWork_wait_Floc_norm = findViewById(R.id.IV_JuniorProWork_wait_Floc_norm);
        if(GlobalParam.param[19].GetState()==2){
            TV_JuniorProWork_Floc_norm.setText(GlobalParam.param[19].GetValStr());
            TV_JuniorProWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Floc_norm.clearAnimation();
        }
        else if(GlobalParam.param[19].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Floc_norm.startAnimation(anim_small);
            TV_JuniorProWork_Floc_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Floc_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Floc_norm.setText("---.-");
            TV_JuniorProWork_Floc_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Floc_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Floc_norm.clearAnimation();
        }
    }

    /**
     * Shows the Alg dose from param[20]. Its block is shown only while bit 0x80 of level byte 18
     * is set.
     */
    private void Alg_norm_disp(Animation anim)
    {
        final TextView TV_JuniorProWork_Alg_norm = findViewById(R.id.TV_JuniorProWork_Alg_norm);
        final ImageView IV_JuniorProWork_wait_Alg_norm = findViewById(R.id.IV_JuniorProWork_wait_Alg_norm);
        if(GlobalParam.param[20].GetState()==2){
            TV_JuniorProWork_Alg_norm.setText(GlobalParam.param[20].GetValStr());
            TV_JuniorProWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Alg_norm.clearAnimation();
        }
        else if(GlobalParam.param[20].GetState()==1)
        {
            anim_small.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_Alg_norm.startAnimation(anim_small);
            TV_JuniorProWork_Alg_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Alg_norm.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorProWork_Alg_norm.setText("---.-");
            TV_JuniorProWork_Alg_norm.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_Alg_norm.setVisibility(View.GONE);
            IV_JuniorProWork_wait_Alg_norm.clearAnimation();
        }
    }

    /**
     * State 2 shows the LoadPoolShort entry indexed by param[21], which ParsingAnswerServer keeps
     * in range. Other states besides 1 keep the previous text, so this block has no dash
     * placeholder.
     */
    private void PoolLoad_disp(Animation anim)
    {
        final ImageView IV_JuniorProWork_wait_PoolLoad = findViewById(R.id.IV_JuniorProWork_wait_PoolLoad);
        final TextView TV_JuniorPro_Load = findViewById(R.id.TV_JuniorProWork_Load);
        if(GlobalParam.param[21].GetState()==2)
        {
            TV_JuniorPro_Load.setText(GlobalParam.LoadPoolShort[GlobalParam.param[21].GetVal()]);
            TV_JuniorPro_Load.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_JuniorProWork_wait_PoolLoad.clearAnimation();
        }
        else if(GlobalParam.param[21].GetState()==1) {
            anim.setRepeatCount(Animation.INFINITE);// 循环
            IV_JuniorProWork_wait_PoolLoad.startAnimation(anim);
            TV_JuniorPro_Load.setVisibility(View.GONE);
            IV_JuniorProWork_wait_PoolLoad.setVisibility(View.VISIBLE);
        }
        else {
            TV_JuniorPro_Load.setVisibility(View.VISIBLE);
            IV_JuniorProWork_wait_PoolLoad.setVisibility(View.GONE);
            IV_JuniorProWork_wait_PoolLoad.clearAnimation();
        }
    }

    /**
     * Unchecks every box and then checks check_pos, so taps behave like radio buttons. It needs
     * check_box_list to be filled, which holds only while the load dialog is open.
     */
    void SelCheckBox(){
        for(int i = 0; i < GlobalParam.LoadPoolShort.length; i++)
        {
            check_box_list.get(i).setChecked(false);
        }
        check_box_list.get(check_pos).setChecked(true);
    }

    /**
     * Reloads both animations and redraws every block from GlobalParam.param. It is called from
     * onCreate, after each confirm, and after each packet unless the service's delay flag was set.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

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

    //пакет: код устройства, два нуля, 5 байт пароля, адрес параметра, значение
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // Address and value are each written big-endian in two bytes, so only their low 16 bits
        // are sent. For example, address 3250 (0x0CB2) gives 0x0C, 0xB2, and value 720 (0x02D0)
        // gives 0x02, 0xD0.
        byte send_buf[] = new byte[12];
        send_buf[0] = GlobalParam.BLE_CODE_DEV_CURR;
        send_buf[1] = 0;
        send_buf[2] = 0;
        // Only the first five bytes of the password's default-charset encoding go into the packet.
        // The string must encode to at least five bytes.
        byte[] passwordBytes = GlobalParam.ble_password.getBytes();
        send_buf[3] = passwordBytes[0];
        send_buf[4] = passwordBytes[1];
        send_buf[5] = passwordBytes[2];
        send_buf[6] = passwordBytes[3];
        send_buf[7] = passwordBytes[4];
        send_buf[8] = (byte)((addr_elem>>8)&0xff);
        send_buf[9] = (byte)(addr_elem&0xff);
        send_buf[10] = (byte)((value>>8)&0xff);
        send_buf[11] = (byte)(value&0xff);

        // The packet is handed to ResendsetDataToQueue only while the service reports
        // STATE_CONNECTED; otherwise it is not sent. The delay flag is set in both cases, so the
        // next received packet skips its redraw and clears the flag, keeping the spinners of slots
        // just put in state 1.
        if (mBluetoothLeService != null)
        {
            if(mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(send_buf, send_buf.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    /**
     * Runs on the Timer's background thread, so it does nothing but post to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


    private void SetDispParam()
    {

    }

    /**
     * Runs every 100 ms. Once the service reports a connection, it shows the temperature and load
     * blocks that onCreate hid. It never hides them again, even after a disconnect.
     */
    void TimerTick(){
        if(mBluetoothLeService!=null) {
            if (mBluetoothLeService.isConnected()==true){
                final LinearLayout LL_JuniorProWork_btn_T_main = findViewById(R.id.LL_JuniorProWork_btn_T_main);
                final LinearLayout LL_JuniorProWork_editPoolLoad = findViewById(R.id.LL_JuniorProWork_editPoolLoad);
                LL_JuniorProWork_btn_T_main.setVisibility(View.VISIBLE);
                LL_JuniorProWork_editPoolLoad.setVisibility(View.VISIBLE);
            }
        }
    }

    //вызвано по callback
    private void ParsingAnswerServer(final byte[] rx_mess) {
        // Decodes one status packet at the fixed byte offsets below into param slots, block
        // visibility, sensor markers and the status line. Null packets and packets shorter than 73
        // bytes are ignored with nothing changed.
        if (rx_mess == null || rx_mess.length < LEN_WAIT_READ)
            return;
        int len_rcv = rx_mess.length;
        int curr_check = 0;

        // Flag bytes 15 to 20. Bytes are signed, but promotion to int keeps bit 0x80 set for
        // negative values, so the 0x80 tests below still work; for example, byte 0x80 is -128, and
        // -128 & 0x80 is 0x80.
        byte val_flag_error = rx_mess[15];
        byte val_flag = rx_mess[16];
        byte val_flag_exal = rx_mess[17];
        byte val_flag_level = rx_mess[18];
        byte val_flag_sensor = rx_mess[19];
        byte val_flag_sensor2 = rx_mess[20];
        byte val_flag_sensor3 = 0;
        TextView TV_JuniorProWork_Time = findViewById(R.id.TV_JuniorProWork_Time);
        // Shows bytes 10, 9 and 8 as text joined with colons, highest index first.
        TV_JuniorProWork_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));
        // Each two-byte field goes through MyConvert.ConvByteToInt. Setpoints also refresh their
        // min and max, so the dialogs open with the range the device last sent.
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[45],rx_mess[46])); //pH
        GlobalParam.param[9].SetVal(MyConvert.ConvByteToInt(rx_mess[21],rx_mess[22])); //uv pH
        GlobalParam.param[9].SetValMin(MyConvert.ConvByteToInt(rx_mess[29],rx_mess[30])); //min pH
        GlobalParam.param[9].SetValMax(MyConvert.ConvByteToInt(rx_mess[31],rx_mess[32])); //max pH
        // Dose and total fields also pass through ConvMyFloatToDWordAccuracy before being stored.
        GlobalParam.param[10].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[53],rx_mess[54]))); //доза pH
        GlobalParam.param[11].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[69],rx_mess[70]))); //расход pH

        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[47],rx_mess[48])); //Rx
        GlobalParam.param[7].SetVal(MyConvert.ConvByteToInt(rx_mess[23],rx_mess[24])); //uv Rx
        GlobalParam.param[7].SetValMin(MyConvert.ConvByteToInt(rx_mess[33],rx_mess[34])); //min Rx
        GlobalParam.param[7].SetValMax(MyConvert.ConvByteToInt(rx_mess[35],rx_mess[36])); //max Rx

        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[49],rx_mess[50])); //Cl
        GlobalParam.param[3].SetVal(MyConvert.ConvByteToInt(rx_mess[25],rx_mess[26])); //uv Cl
        GlobalParam.param[3].SetValMin(MyConvert.ConvByteToInt(rx_mess[37],rx_mess[38])); //min Cl
        GlobalParam.param[3].SetValMax(MyConvert.ConvByteToInt(rx_mess[39],rx_mess[40])); //max Cl
        GlobalParam.param[4].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[51],rx_mess[52]))); //доза Cl
        GlobalParam.param[5].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[67],rx_mess[68]))); //расход Cl

        GlobalParam.param[0].SetVal(MyConvert.ConvByteToInt(rx_mess[61],rx_mess[62])); //T1
        GlobalParam.param[1].SetVal(MyConvert.ConvByteToInt(rx_mess[27],rx_mess[28])); //uv T1
        GlobalParam.param[1].SetValMin(MyConvert.ConvByteToInt(rx_mess[41],rx_mess[42])); //min T1
        GlobalParam.param[1].SetValMax(MyConvert.ConvByteToInt(rx_mess[43],rx_mess[44])); //max T1

        GlobalParam.param[18].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[55],rx_mess[56]))); //доза o2
        GlobalParam.param[19].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[57],rx_mess[58]))); //доза F
        GlobalParam.param[20].SetVal(MyConvert.ConvMyFloatToDWordAccuracy(MyConvert.ConvByteToInt(rx_mess[59],rx_mess[60]))); //доза A
        // Byte 71 is signed. Only 0 to LoadPoolShort.length-1 are stored, and anything else,
        // including the negative values of bytes 0x80 and above, becomes 0. This keeps
        // PoolLoad_disp and the load dialog indexing inside the array.
        if(rx_mess[71]<=GlobalParam.LoadPoolShort.length-1&&rx_mess[71]>=0)
            GlobalParam.param[21].SetVal(rx_mess[71]);
        else GlobalParam.param[21].SetVal(0);

        // A mode outside 0..5 matches none of the branches and leaves the four blocks as they
        // were.
        disinf_mode = rx_mess[72];

        //видимость блоков в зависимости от режима дезинфекции
        final LinearLayout LL_JuniorPro_btn_pH_main = findViewById(R.id.LL_JuniorProWork_btn_pH_main);
        final LinearLayout LL_JuniorPro_btn_Cl_main = findViewById(R.id.LL_JuniorProWork_btn_Cl_main);
        final LinearLayout LL_JuniorPro_btn_Rx_main = findViewById(R.id.LL_JuniorProWork_btn_Rx_main);
        final LinearLayout LL_JuniorPro_btn_o2_main = findViewById(R.id.LL_JuniorProWork_btn_o2_main);
        // Both combined Cl/Rx modes show all three of pH, Cl and Rx, and the single modes hide the
        // other one. pH is visible in every listed mode.
        if (disinf_mode == DISINF_MODE_CL_RX)
        {
            LL_JuniorPro_btn_pH_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_o2_main.setVisibility(View.GONE);
            LL_JuniorPro_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_Rx_main.setVisibility(View.VISIBLE);
        }
        else if (disinf_mode == DISINF_MODE_RX_CL)
        {
            LL_JuniorPro_btn_pH_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_o2_main.setVisibility(View.GONE);
            LL_JuniorPro_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_Rx_main.setVisibility(View.VISIBLE);
        }
        else if (disinf_mode == DISINF_MODE_CL)
        {
            LL_JuniorPro_btn_pH_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_o2_main.setVisibility(View.GONE);
            LL_JuniorPro_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_Rx_main.setVisibility(View.GONE);
        }
        else if (disinf_mode == DISINF_MODE_RX)
        {
            LL_JuniorPro_btn_pH_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_o2_main.setVisibility(View.GONE);
            LL_JuniorPro_btn_Cl_main.setVisibility(View.GONE);
            LL_JuniorPro_btn_Rx_main.setVisibility(View.VISIBLE);
        }
        else if (disinf_mode == DISINF_MODE_O2)
        {
            // The o2 block starts hidden in onCreate. The o2 modes show it and the other modes
            // hide it again.
            LL_JuniorPro_btn_pH_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_o2_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_Cl_main.setVisibility(View.GONE);
            LL_JuniorPro_btn_Rx_main.setVisibility(View.GONE);
        }
        else if (disinf_mode == DISINF_MODE_O2_CL)
        {
            LL_JuniorPro_btn_pH_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_o2_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_Cl_main.setVisibility(View.VISIBLE);
            LL_JuniorPro_btn_Rx_main.setVisibility(View.GONE);
        }

        // Byte 17: bit 0x01 shows the external alarm and bit 0x40 the flow alarm.
        curr_check = 1;
        final LinearLayout LL_JuniorPro_alarm_ext = findViewById(R.id.LL_JuniorProWork_alarm_ext);
        if ((val_flag_exal & curr_check) != 0)
        {
            LL_JuniorPro_alarm_ext.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_alarm_ext.setVisibility(View.GONE);
        }

        curr_check = 0x40;
        final LinearLayout LL_JuniorPro_alarm_potok = findViewById(R.id.LL_JuniorProWork_alarm_potok);
        if ((val_flag_exal & curr_check) != 0)
        {
            LL_JuniorPro_alarm_potok.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_alarm_potok.setVisibility(View.GONE);
        }

        // Byte 18 controls four kinds of block: 0x01 the pH level alarm, 0x08 the o2 level alarm,
        // and 0x10 and 0x20 the Floc and Alg level alarms; the Cl and dose-block bits follow
        // below.
        curr_check = 1;
        final LinearLayout LL_JuniorPro_alarm_level_pH = findViewById(R.id.LL_JuniorProWork_alarm_level_pH);
        if ((val_flag_level & curr_check) != 0)
        {
            LL_JuniorPro_alarm_level_pH.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_alarm_level_pH.setVisibility(View.GONE);
        }

        curr_check = 2;
        final LinearLayout LL_JuniorPro_alarm_level_Cl = findViewById(R.id.LL_JuniorProWork_alarm_level_Cl);
        // The Cl level alarm shows for either 0x02 or 0x04, since curr_check<<1 is 0x04. For
        // example, 0x04 alone still shows it.
        if ((val_flag_level & curr_check) != 0 || (val_flag_level & (curr_check<<1)) != 0)
        {
            LL_JuniorPro_alarm_level_Cl.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_alarm_level_Cl.setVisibility(View.GONE);
        }

        curr_check = 8;
        final LinearLayout LL_JuniorPro_alarm_level_o2 = findViewById(R.id.LL_JuniorProWork_alarm_level_o2);
        if ((val_flag_level & curr_check) != 0)
        {
            LL_JuniorPro_alarm_level_o2.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_alarm_level_o2.setVisibility(View.GONE);
        }

        curr_check = 0x10;
        final LinearLayout LL_JuniorPro_alarm_level_Floc = findViewById(R.id.LL_JuniorProWork_alarm_level_Floc);
        if ((val_flag_level & curr_check) != 0)
        {
            LL_JuniorPro_alarm_level_Floc.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_alarm_level_Floc.setVisibility(View.GONE);
        }

        curr_check = 0x20;
        final LinearLayout LL_JuniorPro_alarm_level_Alg = findViewById(R.id.LL_JuniorProWork_alarm_level_Alg);
        if ((val_flag_level & curr_check) != 0)
        {
            LL_JuniorPro_alarm_level_Alg.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_alarm_level_Alg.setVisibility(View.GONE);
        }

        // Bits 0x40 and 0x80 of byte 18 show the Floc and Alg dose blocks themselves. For example,
        // 0x41 shows the pH alarm and the Floc block.
        curr_check = 0x40;
        final LinearLayout LL_JuniorPro_btn_Floc_main = findViewById(R.id.LL_JuniorProWork_btn_Floc_main);
        if ((val_flag_level & curr_check) != 0)
        {
            LL_JuniorPro_btn_Floc_main.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_btn_Floc_main.setVisibility(View.GONE);
        }

        curr_check = 0x80;
        final LinearLayout LL_JuniorPro_btn_Alg_main = findViewById(R.id.LL_JuniorProWork_btn_Alg_main);
        if ((val_flag_level & curr_check) != 0)
        {
            LL_JuniorPro_btn_Alg_main.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorPro_btn_Alg_main.setVisibility(View.GONE);
        }

        // Byte 20: bits 0x20, 0x40 and 0x80 show the pH, Cl and Rx sensor-error blocks.
        curr_check = 0x20;
        final LinearLayout LL_JuniorProWork_al_sens_pH = findViewById(R.id.LL_JuniorProWork_al_sens_pH);
        if ((val_flag_sensor2 & curr_check) != 0)
        {
            LL_JuniorProWork_al_sens_pH.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorProWork_al_sens_pH.setVisibility(View.GONE);
        }

        curr_check = 0x40;
        final LinearLayout LL_JuniorProWork_al_sens_Cl = findViewById(R.id.LL_JuniorProWork_al_sens_Cl);
        if ((val_flag_sensor2 & curr_check) != 0)
        {
            LL_JuniorProWork_al_sens_Cl.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorProWork_al_sens_Cl.setVisibility(View.GONE);
        }

        curr_check = 0x80;
        final LinearLayout LL_JuniorProWork_al_sens_Rx = findViewById(R.id.LL_JuniorProWork_al_sens_Rx);
        if ((val_flag_sensor2 & curr_check) != 0)
        {
            LL_JuniorProWork_al_sens_Rx.setVisibility(View.VISIBLE);
        }
        else {
            LL_JuniorProWork_al_sens_Rx.setVisibility(View.GONE);
        }

        // Byte 15 sets the sensor-fault markers. The redraw below picks them up in the same call
        // when it runs, and the edit dialogs check them on the next tap.
        curr_check = 1;
        if ((val_flag_error & curr_check) != 0)
        {
           pH_sensor = 1;
        }
        else pH_sensor = 0;
        curr_check = 4;
        if ((val_flag_error & curr_check) != 0)
        {
            Cl_sensor = 1;
        }
        else Cl_sensor = 0;
        curr_check = 0x10;
        if ((val_flag_error & curr_check) != 0)
        {
            Rx_sensor = 1;
        }
        else Rx_sensor = 0;

        StatusString.StatusStringJuniorPro(mStatusString, val_flag_error, val_flag, val_flag_exal, val_flag_level, val_flag_sensor, val_flag_sensor2, val_flag_sensor3, disinf_mode);

        // If a save was sent since the last packet, this packet only clears the delay flag, so the
        // saved slot keeps its spinner one packet longer. Otherwise SetParamStateAllYes sets the
        // states and every block is redrawn.
        if(mBluetoothLeService.isFlDelayRefreshStatus()==false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }


    private void btnFinish (){
       ;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection is marked up. onPause clears mIsBounding, so each resume
        // after a pause binds again. ResendResume runs only if the service reference is already
        // held.
        if (!mIsBounding)
            doBindService();
        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendResume();
        }
        if (mStatusString != null){
            mStatusString.resetState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clears the connection markers and calls ResendPause while the service reference is still
        // held; the binding itself is kept.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }
    }



    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling stops all further ticks. The timer is never restarted, and finish means a
        // hidden screen is not kept, so returning creates a new instance through onCreate.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Last unbind point. The mIsBound guard in doUnbindService makes this do nothing if a back
        // path already unbound.
        doUnbindService();
    }
    /**
     * mIsBound guards unbindService, which throws IllegalArgumentException for a connection that
     * is not bound. mIsBounding records whether onServiceConnected has run since the last pause or
     * disconnect.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // cbBLEServ is registered before OpenBLE, so callbacks raised while opening already
            // reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed. The service reference arrives later in
        // onServiceConnected, not from this call.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // CloseBLE runs before unbinding, while the reference is still usable. Clearing mIsBound
        // makes repeat calls from the other exit paths do nothing.
        if (mIsBound ) {
            // Detach our existing connection.
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

}
