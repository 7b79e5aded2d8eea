/*
 * Runs the working screen for one selected Bluetooth LE device: it shows the device clock, the
 * current temperature, the set point and alarm rows, and lets the user send a new set point. In
 * onResume the screen binds BluetoothLeService. Once bound, the service gets the cbBLEServ
 * callbacks and passes each received packet to ParsingAnswerServer, which updates the shared
 * GlobalParam.param entries and the views. A 100 ms Timer posts ticks to a Handler so that
 * TimerTick runs on the UI thread. The edit dialog writes param[1], marks it pending and queues a
 * write frame through SendReqSaveParam, which also sets the service's delay-refresh flag that
 * ParsingAnswerServer reads and clears.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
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

public class ActivitySPBLWork extends AppCompatActivity {
    public final String TAG = "ActivitySPBLWork";

    private final static int DISINF_MODE_CL_RX  = 0;
    private final static int DISINF_MODE_RX_CL  = 1;
    private final static int DISINF_MODE_CL     = 2;
    private final static int DISINF_MODE_RX     = 3;
    private final static int DISINF_MODE_O2     = 4;
    private final static int DISINF_MODE_O2_CL  = 5;

    /**
     * Both values are copied into GlobalParam.LEN_WAIT_READ_CURR and LEN_WAIT_WRITE_CURR in
     * onCreate, and the write value is passed on for each queued write in SendReqSaveParam.
     */
    private static final int LEN_WAIT_READ    = 40;// сколько логически ждать данных из ответа
    private static final int LEN_WAIT_WRITE   = 1; // сколько ответ ждать

    /**
     * Set true by the service's cb_IsConn callback and cleared in onPause; nothing shown reads it
     * back.
     */
    private boolean fl_is_connected = false;
    private String mDeviceAddress, mDeviceName;

    /**
     * Index of the box that SelCheckBox leaves checked; it must be below check_box_list.size().
     */
    private int check_pos;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    Animation anim,anim_small;

    private BluetoothLeService mBluetoothLeService;

    private StatusString mStatusString;

    AnimationDrawable mAnimation;

    /**
     * Created in onCreate on the main thread, so each message from the timer thread is handled on
     * the UI thread, where touching views is allowed.
     */
    private Handler handler_tim;
    private Timer timer;

    /**
     * Runs on the Timer's own thread, so it only posts an empty message and leaves the UI work to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {handler_tim.sendEmptyMessage(0);}
    }

    /**
     * Callbacks the service calls once SetInterfaceCB has registered them in onServiceConnected;
     * they forward packets, connection icon states and the finish request into this activity.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =   new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) { ParsingAnswerServer(data); }
        @Override
        public void cb_Finish() {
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
        setContentView(R.layout.activity_spbl_work);

        // These shared GlobalParam fields are set in onCreate, before onResume binds the service,
        // so the service finds this screen's wait lengths and characteristic already in place.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;      GlobalParam.LEN_WAIT_WRITE_CURR  = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;

        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // The Timer is created only here, and onStop cancels it and finishes the activity, so each
        // new instance schedules its own Timer.
        timer = new Timer();
        // First tick at once, then every 100 ms; each tick ends up in TimerTick through
        // handler_tim.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Needs GlobalParam.BLE_Sel_Device to be set by the screen that started this one; if it is
        // null, this line throws.
        mDeviceAddress  = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName     = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress= mDeviceAddress;

        TextView TV_SPBLWork_TopNamePool = findViewById(R.id.TV_SPBLWork_TopNamePool);
        TV_SPBLWork_TopNamePool.setText(mDeviceName);

        TextView TV_SPBLWork_TopAddrPool = findViewById(R.id.TV_SPBLWork_TopAddrPool);
        TV_SPBLWork_TopAddrPool.setText(mDeviceAddress);

        mStatusString = new StatusString(this, 1);
        LinearLayout LL_SPBLWork_Status = findViewById(R.id.LL_SPBLWork_Status);
        LL_SPBLWork_Status.addView(mStatusString);

        ImageButton       IB_SPBLWork_Edit_T        = findViewById(R.id.IB_SPBLWork_Edit_T);

        LinearLayout LL_SPBLWork_btn_T_main         = findViewById(R.id.LL_SPBLWork_btn_T_main);

        LinearLayout LL_SPBLWork_alarm_filter           = findViewById(R.id.LL_SPBLWork_alarm_filter);
        LinearLayout LL_SPBLWork_alarm_ext              = findViewById(R.id.LL_SPBLWork_alarm_ext);
        LinearLayout LL_SPBLWork_alarm_potok            = findViewById(R.id.LL_SPBLWork_alarm_potok);
        LinearLayout LL_SPBLWork_alarm_kran_blocked     = findViewById(R.id.LL_SPBLWork_alarm_kran_blocked);

        // The set-point button row stays hidden until TimerTick first sees the service connected.
        LL_SPBLWork_btn_T_main.setVisibility(View.GONE);

        // All four alarm rows start hidden; ParsingAnswerServer shows or hides each one from
        // status bits in every packet.
        LL_SPBLWork_alarm_filter.setVisibility(View.GONE);
        LL_SPBLWork_alarm_ext.setVisibility(View.GONE);
        LL_SPBLWork_alarm_potok.setVisibility(View.GONE);
        LL_SPBLWork_alarm_kran_blocked.setVisibility(View.GONE);

        // Puts every parameter into the initial state before the first redraw, so the temperature
        // fields show that state until a packet arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //----------------------------------------------------------------------------------------------
        IB_SPBLWork_Edit_T.setOnClickListener(
                new ImageButton.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // the set point can be edited only once the current temperature has been received
                        if (GlobalParam.param[0].GetState() != 2) return;
                        // The dialog edits param[1] in place: min, max and the current value come
                        // from the last parsed packet.
                        final Dialog dialog = new Dialog(ActivitySPBLWork.this, R.style.DialogStyle);

                        try {
                            dialog.setContentView(R.layout.dialog_set_param_seek_bar);

                            final ImageButton   btn_minus       = dialog.findViewById(R.id.btn_minus);
                            final ImageButton   btn_plus        = dialog.findViewById(R.id.btn_plus);
                            final Button   button_confirm   = dialog.findViewById(R.id.button_confirm);

                            final TextView TV_dlg_name_param    = dialog.findViewById(R.id.TV_dlg_name_param);
                                           TV_dlg_name_param.setText("Температура воды");

                            final TextView TV_dlg_pool_name     = dialog.findViewById(R.id.TV_dlg_pool_name);
                                           TV_dlg_pool_name.setText(mDeviceName);

                            final TextView TV_dlg_set_val       = dialog.findViewById(R.id.TV_dlg_set_val);
                            final TextView TV_dlg_min_val       = dialog.findViewById(R.id.TV_dlg_min_val);
                            final TextView TV_dlg_max_val       = dialog.findViewById(R.id.TV_dlg_max_val);

                                           TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                                           TV_dlg_min_val.setText(GlobalParam.param[1].GetValMinStr());
                                           TV_dlg_max_val.setText(GlobalParam.param[1].GetValMaxStr());

                            dialog.show();

                            btn_minus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                        // SeekBar clamps setProgress to 0..max, so pressing minus
                                        // at 0 changes nothing; a real change still fires
                                        // onProgressChanged, which updates param[1] and both
                                        // labels.
                                        seekBar.setProgress(seekBar.getProgress() - 1);
                                    }catch (Exception e) {}
                                }
                            });

                            btn_plus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                                        seekBar.setProgress(seekBar.getProgress()+1);
                                    }catch (Exception e) {}
                                }
                            });

                            button_confirm.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {

                                                // State 1 makes T_ust_disp show the waiting spinner
                                                // in place of the number until a later packet
                                                // refreshes the state.
                                                GlobalParam.param[1].SetState(1);

                                                SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                                                // The bar position is an offset from the minimum, so
                                                // adding GetValMin turns it back into the absolute
                                                // value; for example, min 10 and progress 18 send
                                                // 28.
                                                SendReqSaveParam(790, seekBar.getProgress() + GlobalParam.param[1].GetValMin());

                                                GlobalParam.param[1].SetState(1);

                                                // RefreshStateParam redraws with param[1] in state
                                                // 1, so the set point shows the spinner while the
                                                // write is pending.
                                                RefreshStateParam();
                                                    T_ust_disp(anim);
                                                dialog.cancel();
                                            }catch (Exception e) {}
                                        }
                                    }
                            );

                            SeekBar seekBar = dialog.findViewById(R.id.seekBar);

                            int color = ContextCompat.getColor(ActivitySPBLWork.this, R.color.colorOrangeAcon100);
                                seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                                // The bar covers only the allowed span: for min 10, max 40 and
                                // value 28 it gets max 30 and starts at progress 18.
                                seekBar.setMax(GlobalParam.param[1].GetValMax() - GlobalParam.param[1].GetValMin());
                                seekBar.setProgress(GlobalParam.param[1].GetVal() - GlobalParam.param[1].GetValMin());

                            seekBar.setOnSeekBarChangeListener(
                                    new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            TextView TV_dlg_set_val = dialog.findViewById(R.id.TV_dlg_set_val);
                                            TextView TV_SPBL_T_ust = findViewById(R.id.TV_SPBLWork_T_ust);

                                            // The value is written to param[1] and shown on the
                                            // main screen while the bar moves, before confirm;
                                            // closing the dialog with Back does not restore the
                                            // old value.
                                            GlobalParam.param[1].SetVal(GlobalParam.param[1].GetValMin() + progress);

                                            TV_dlg_set_val.setText(GlobalParam.param[1].GetValStr());
                                            TV_SPBL_T_ust.setText(GlobalParam.param[1].GetValStr());
                                        }
                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {}
                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {}
                                    }
                            );

                            ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                            IB_Back.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Back only clears the checkbox list and closes the
                                            // dialog, so no write frame is queued.
                                            try {check_box_list.clear(); dialog.cancel(); } catch (Exception e) {}
                                        }
                                    }
                            );
                        }catch (Exception e) {}
                    }
                }
        );
        //----------------------------------------------------------------------------------------------

        //----------------------------------------------------------------------------------------------
        ImageButton       IB_SPBLWork_Back        = findViewById(R.id.IB_SPBLWork_Back);
        // Leaving the screen unbinds (which also closes BLE) before it starts the ESC screen.
        IB_SPBLWork_Back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            doUnbindService();
                            Intent intent = new Intent(ActivitySPBLWork.this, ActivitySPBLESC.class);
                            startActivity(intent);
                        }catch (Exception e) {}
                    }
                }
        );
        //----------------------------------------------------------------------------------------------
    }
    //--------------------------------------------------------------------------
    @Override
    public void onBackPressed(){
        // super.onBackPressed is not called, so the system's default back handling is replaced by
        // the same unbind and switch to ActivitySPBLESC as the on-screen Back button.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySPBLWork.this, ActivitySPBLESC.class);
            startActivity(intent);
        }catch (Exception e) {}
    }
    //--------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int state) {
        // State 0 runs the animated drawable, 1 and 2 set static images, and any other value
        // leaves the current image as it is.
        ImageView IV_SPBLWork_StateConnect = findViewById(R.id.IV_SPBLWork_StateConnect);

        if (state == 0) {
            IV_SPBLWork_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The AnimationDrawable is kept in mAnimation after setBackgroundResource so it can be
            // started; the background has to be replaced before getBackground returns the new
            // animation.
            mAnimation = (AnimationDrawable) IV_SPBLWork_StateConnect.getBackground();
            mAnimation.start();
        } else {
            if (state == 1)
                IV_SPBLWork_StateConnect.setBackgroundResource(R.drawable.connecting);
            else
            if (state == 2)
                IV_SPBLWork_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //--------------------------------------------------------------------------
    private void T_val_disp(Animation anim) {
        TextView TV_SPBLWork_T_val =findViewById(R.id.TV_SPBLWork_T_val);
        ImageView IV_SPBLWork_wait_T_val = findViewById(R.id.IV_SPBLWork_wait_T_val);

        // State 2 shows the received value, state 1 a spinning wait icon, and any other state the
        // placeholder text.
        if (GlobalParam.param[0].GetState() == 2) {
            TV_SPBLWork_T_val.setText(GlobalParam.param[0].GetValStr());
            TV_SPBLWork_T_val.setVisibility(View.VISIBLE);
            IV_SPBLWork_wait_T_val.setVisibility(View.GONE);
            IV_SPBLWork_wait_T_val.clearAnimation();
        }else
        if (GlobalParam.param[0].GetState() == 1) {
            // Repeats the rotation without end; clearAnimation in the other branches is what stops
            // it.
            anim.setRepeatCount(Animation.INFINITE);
            IV_SPBLWork_wait_T_val.startAnimation(anim);
            TV_SPBLWork_T_val.setVisibility(View.GONE);
            IV_SPBLWork_wait_T_val.setVisibility(View.VISIBLE);

        }else {
            TV_SPBLWork_T_val.setText("--.-");
            TV_SPBLWork_T_val.setVisibility(View.VISIBLE);
            IV_SPBLWork_wait_T_val.setVisibility(View.GONE);
            IV_SPBLWork_wait_T_val.clearAnimation();
        }
    }
    //--------------------------------------------------------------------------
    private void T_ust_disp(Animation anim) {
        TextView TV_SPBLWork_T_ust = findViewById(R.id.TV_SPBLWork_T_ust);
        ImageView IV_SPBLWork_wait_T_ust = findViewById(R.id.IV_SPBLWork_wait_T_ust);
        if (GlobalParam.param[1].GetState() == 2) {
            TV_SPBLWork_T_ust.setText(GlobalParam.param[1].GetValStr());
            TV_SPBLWork_T_ust.setVisibility(View.VISIBLE);
            IV_SPBLWork_wait_T_ust.setVisibility(View.GONE);
            IV_SPBLWork_wait_T_ust.clearAnimation();
        }else
        if (GlobalParam.param[1].GetState() == 1) {
            // This branch always spins anim_small; the anim argument is never used in this method.
            anim_small.setRepeatCount(Animation.INFINITE);
            IV_SPBLWork_wait_T_ust.startAnimation(anim_small);
            TV_SPBLWork_T_ust.setVisibility(View.GONE);
            IV_SPBLWork_wait_T_ust.setVisibility(View.VISIBLE);

        }else {
            TV_SPBLWork_T_ust.setText("--.-");
            TV_SPBLWork_T_ust.setVisibility(View.VISIBLE);
            IV_SPBLWork_wait_T_ust.setVisibility(View.GONE);
            IV_SPBLWork_wait_T_ust.clearAnimation();
        }
    }
    //--------------------------------------------------------------------------
    void SelCheckBox() {
        // Unchecks the first LoadPool.length boxes and then checks check_pos, so one box stays
        // selected; the list must hold at least LoadPool.length entries or get throws.
        for (int i = 0; i < GlobalParam.LoadPool.length; i++)
            check_box_list.get(i).setChecked(false);
        check_box_list.get(check_pos).setChecked(true);
    }
    //--------------------------------------------------------------------------
    private void RefreshStateParam() {
        // Loads both animations again on every call; T_val_disp and T_ust_disp read them, and
        // T_ust_disp reads the anim_small field directly.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        T_val_disp(anim);
        T_ust_disp(anim);
    }
    //--------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int value) {

        // Uses only the first five bytes of the password string in the platform default charset,
        // so the string must give at least five bytes or the indexing below throws.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte password_par_1;
        byte password_par_2;
        byte password_par_3;
        byte password_par_4;
        byte password_par_5;

        password_par_1 = (byte)( (str_passw[0]) & 0xFF );
        password_par_2 = (byte)( (str_passw[1]) & 0xFF );
        password_par_3 = (byte)( (str_passw[2]) & 0xFF );
        password_par_4 = (byte)( (str_passw[3]) & 0xFF );
        password_par_5 = (byte)( (str_passw[4]) & 0xFF );

        // The frame is 12 bytes: device code, two zero bytes, five password bytes, then the
        // element address and the value, each as a big-endian 16-bit pair. For example, address
        // 790 (0x0316) gives bytes 0x03 and 0x16, and value 28 gives 0x00 and 0x1C.
        byte[] send_data = new byte[12];

        send_data[0]  = GlobalParam.BLE_CODE_DEV_CURR;
        send_data[1]  = 0x0;
        send_data[2]  = 0x0;
        send_data[3]  = password_par_1;
        send_data[4]  = password_par_2;
        send_data[5]  = password_par_3;
        send_data[6]  = password_par_4;
        send_data[7]  = password_par_5;
        send_data[8]  = (byte)((addr_elem >> 8) & 0xFF);
        send_data[9]  = (byte)( addr_elem & 0xFF);
        // Only the low 16 bits of value are sent, so a value outside 0..65535 is truncated.
        send_data[10] = (byte)((value >> 8) & 0xFF);
        send_data[11] = (byte)( value & 0xFF);

        if (mBluetoothLeService != null) {

            // The frame is queued only while the service reports STATE_CONNECTED; otherwise
            // nothing is sent, and the pending state set by the caller remains on screen.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(send_data, send_data.length, 5,
                        20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);

            // The flag is set even when the frame was not queued; ParsingAnswerServer then skips
            // one state refresh and clears it.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    //--------------------------------------------------------------------------
    private void SetDispParam() {
    }
    //--------------------------------------------------------------------------
    void TimerTick() {
        // Runs every 100 ms on the UI thread; it only makes the button row visible and never hides
        // it again.
        if (mBluetoothLeService!= null) {
            //-------------------------------------------------------------------------------------
            if (mBluetoothLeService.isConnected()) {
                LinearLayout LL_SPBLWork_btn_T_main     = findViewById(R.id.LL_SPBLWork_btn_T_main);
                LL_SPBLWork_btn_T_main.setVisibility(View.VISIBLE);
            }
            //-------------------------------------------------------------------------------------
        }
    }
    //--------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess) {
        if (rx_mess == null) return;
        int        r_len_mess = rx_mess.length;
        // The highest byte read below is index 33, so 34 bytes is the minimum packet length;
        // shorter or null packets are dropped without any change.
        if (r_len_mess < 34) return;

        byte  rx_mess_state_1;
        byte  rx_mess_state_2;
        byte  rx_mess_state_3;
        byte  rx_mess_state_4;
        byte  rx_mess_state_5;
        byte  rx_mess_state_6;
        byte  rx_mess_state_7;
        byte  rx_mess_state_8;
        byte  rx_mess_state_9;
        byte  rx_mess_state_10;

        // Bytes 15 to 24 are the ten status bytes; some of their bits drive the alarm rows, and
        // all ten go to StatusString.
        rx_mess_state_1  = rx_mess[15];
        rx_mess_state_2  = rx_mess[16];
        rx_mess_state_3  = rx_mess[17];
        rx_mess_state_4  = rx_mess[18];
        rx_mess_state_5  = rx_mess[19];
        rx_mess_state_6  = rx_mess[20];
        rx_mess_state_7  = rx_mess[21];
        rx_mess_state_8  = rx_mess[22];
        rx_mess_state_9  = rx_mess[23];
        rx_mess_state_10 = rx_mess[24];

        TextView TV_SPBLWork_Time    =findViewById(R.id.TV_SPBLWork_Time);

        // hours:minutes:seconds
        TV_SPBLWork_Time.setText(

                          MyConvert.ConvByteToStr(rx_mess[10]) +
                          ":" +
                          MyConvert.ConvByteToStr(rx_mess[9])  +
                          ":" +
                          MyConvert.ConvByteToStr(rx_mess[8]) );


        // device parameters
        GlobalParam.param[0].       SetVal(MyConvert.ConvByteToInt(rx_mess[32],rx_mess[33]));

        GlobalParam.param[1].    SetVal   (MyConvert.ConvByteToInt(rx_mess[26],rx_mess[27]));
        GlobalParam.param[1].    SetValMin(MyConvert.ConvByteToInt(rx_mess[28],rx_mess[29]));
        GlobalParam.param[1].    SetValMax(MyConvert.ConvByteToInt(rx_mess[30],rx_mess[31]));
        //--------------------------------------------------------------------------------------------------------------------------------
        LinearLayout LL_SPBL_alarm_ext      = findViewById(R.id.LL_SPBLWork_alarm_ext);

        // Bit 0x01 of the third status byte shows the ext alarm row, and a clear bit hides it, so
        // the row follows every packet.
        if ((rx_mess_state_3 & 0x01) != 0) LL_SPBL_alarm_ext.setVisibility(View.VISIBLE);
        else                                            LL_SPBL_alarm_ext.setVisibility(View.GONE);
        //--------------------------------------------------------------------------------------------------------------------------------
        LinearLayout LL_SPBL_alarm_potok    = findViewById(R.id.LL_SPBLWork_alarm_potok);

        if ((rx_mess_state_3 & 0x80) != 0) LL_SPBL_alarm_potok.setVisibility(View.VISIBLE);
        else                                        LL_SPBL_alarm_potok.setVisibility(View.GONE);
        //--------------------------------------------------------------------------------------------------------------------------------
        LinearLayout LL_SPBL_alarm_filter   = findViewById(R.id.LL_SPBLWork_alarm_filter);

        if ((rx_mess_state_3 & 0x40) != 0) LL_SPBL_alarm_filter.setVisibility(View.VISIBLE);
        else                                         LL_SPBL_alarm_filter.setVisibility(View.GONE);
        //--------------------------------------------------------------------------------------------------------------------------------
        LinearLayout LL_SPBLWork_alarm_kran_blocked  = findViewById(R.id.LL_SPBLWork_alarm_kran_blocked);

        // This alarm comes from bit 0x80 of the first status byte, not the third.
        if ((rx_mess_state_1 & 0x80) != 0) LL_SPBLWork_alarm_kran_blocked.setVisibility(View.VISIBLE);
        else                                               LL_SPBLWork_alarm_kran_blocked.setVisibility(View.GONE);
        //-------------------------------------------------------------------------------------
        StatusString.StatusStringSPBL   (mStatusString,
                                         rx_mess_state_1,
                                         rx_mess_state_2,
                                         rx_mess_state_3,
                                         rx_mess_state_4,
                                         rx_mess_state_5,
                                         rx_mess_state_6,
                                         rx_mess_state_7,
                                         rx_mess_state_8,
                                         rx_mess_state_9,
                                         rx_mess_state_10);
        //-------------------------------------------------------------------------------------

        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();

        }else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }
    //--------------------------------------------------------------------------
    private void btnFinish() {    }
    //--------------------------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The LocalBinder cast requires the service to run in this process; callbacks are
            // registered before OpenBLE so that early events reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder)iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
            // Marks the binding as complete so that onResume does not bind again.
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is false after every onPause, so each resume calls bindService again; a
        // service that is already bound gets its queue resumed below.
        if (mIsBounding == false)   doBindService();

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
        if (mStatusString != null) {
            // Clears the status line on each resume, so it stays empty until the next packet fills
            // it.
            mStatusString.resetState();
        }
    }
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Clearing this flag makes the next onResume call doBindService again.
        mIsBounding     = false;
        // Pauses the service's resend queue; onResume calls ResendResume to restart it.
        if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // The timer is cancelled before finish, so no tick posts to a closing activity; finishing
        // means the screen never returns from the background and is rebuilt through onCreate.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to call again after an earlier unbind, because doUnbindService checks mIsBound.
        doUnbindService();
    }
    //--------------------------------------------------------------------------------------------
    boolean mIsBound = true, mIsBounding = false;
    //--------------------------------------------------------------------------------------------
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not already running; the service instance
        // arrives later in onServiceConnected.
        bindService(new Intent(ActivitySPBLWork.this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //--------------------------------------------------------------------------------------------
    void doUnbindService() {
        // mIsBound makes the unbind run at most once per bind. CloseBLE runs before unbindService
        // while the service reference is still held.
        if (mIsBound) {
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    //--------------------------------------------------------------------------------------------
}
