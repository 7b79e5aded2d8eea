/*
 * Shows and edits six settings of a Bluetooth LE device on one screen. onCreate builds one row per
 * setting, hides the list and starts a 100 ms timer whose ticks reveal the list once the bound
 * BluetoothLeService reports a connection. Replies from the service reach ParsingAnswerServer
 * through cbBLEServ, which copies fixed byte offsets into the shared GlobalParam.param entries
 * 168–172 and redraws the rows. Row edits come back through BtnParamStringCallback, which queues a
 * 12-byte write frame and marks that setting as pending until a later reply. The service is bound
 * in onResume and unbound on back, on cb_Finish and in onDestroy.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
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

public class ActivityDominatorUltraf extends AppCompatActivity {

    public final String TAG = "ActivityDominatorAssignPump";
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    private LinearLayout LL_DominatorSetting_List;
    private BtnParamString btnParStrUltrafEn;
    private BtnParamString btnParStrUltrafWashEn;
    private BtnParamString btnParStrUltrafWashCycle;
    private BtnParamString btnParStrUltrafWashTime;
    private BtnParamString btnParStrUltrafWashDur;
    private BtnParamString btnParStrUltrafWashStart;
    private boolean fl_is_connected = false;
    private boolean fl_is_wash_starting = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private TextView mTextView;

    /**
     * 38 is one more than the highest index, 37, that ParsingAnswerServer reads, so a reply of
     * this length covers every field it parses.
     */
    private static final int LEN_WAIT_READ = 38;
    /**
     * Both send methods read this back through GlobalParam.LEN_WAIT_WRITE_CURR when they queue a
     * frame.
     */
    private static final int LEN_WAIT_WRITE = 1;

    private int check_pos;

    private Timer timer;
    private Handler handler_tim;

    /**
     * Receives events from the bound service: parsed replies go to ParsingAnswerServer, finish
     * requests unbind and close the screen, and connection states go to the status icon.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] str) {
            ParsingAnswerServer(str);
        }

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

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;


    /**
     * mIsBound guards doUnbindService so unbinding happens once per bind; mIsBounding is true only
     * between onServiceConnected and the next onPause or disconnect, and onResume binds again
     * whenever it is false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    /////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);

        // These are static fields shared through GlobalParam, so they are written again on every
        // creation of this screen before any frame is queued.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ULTRAF;

        // The Handler is created on the main thread here, so TimerTick runs there and may touch
        // views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
                }
            };
        timer = new Timer();
        // First tick fires with no delay, then every 100 ms until onStop cancels the timer.
        timer.schedule(new ActivityDominatorUltraf.UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // Each id is also the index into GlobalParam.param; the display methods and
        // BtnParamStringCallback use the same numbers 168–173.
        int id_par = 168;
        btnParStrUltrafEn = new BtnParamString(this, id_par, "Ультраф.обраб.:", 19, GlobalParam.OnOffStr);

        id_par = 169;
        btnParStrUltrafWashEn = new BtnParamString(this, id_par, "Ультраф.пром.:", 19, GlobalParam.OnOffStr);

        id_par = 170;
        btnParStrUltrafWashCycle = new BtnParamString(this, id_par, "Интерв.промыв.(сут):", 2);

        id_par = 171;
        btnParStrUltrafWashTime = new BtnParamString(this, id_par, "Время промывки:", 17);

        id_par = 172;
        btnParStrUltrafWashDur = new BtnParamString(this, id_par, "Длит.промывки(мин):", 2);

        id_par = 173;
        btnParStrUltrafWashStart = new BtnParamString(this, id_par, "Активация пром.", 22);

        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);

        LL_DominatorSetting_List.addView(btnParStrUltrafEn);
        LL_DominatorSetting_List.addView(btnParStrUltrafWashEn);
        LL_DominatorSetting_List.addView(btnParStrUltrafWashCycle);
        LL_DominatorSetting_List.addView(btnParStrUltrafWashTime);
        LL_DominatorSetting_List.addView(btnParStrUltrafWashDur);
        LL_DominatorSetting_List.addView(btnParStrUltrafWashStart);

        // Stays hidden until TimerTick sees a connected service, so the rows can't be edited
        // before a link exists.
        LL_DominatorSetting_List.setVisibility(View.GONE);

        // Only entry 171 gets fixed limits here, 0 to 1440; ParsingAnswerServer never overwrites
        // them, while the limits of 170 and 172 come from each reply.
        GlobalParam.param[171].SetValMin(0);
        GlobalParam.param[171].SetValMax(1440);

        // Called on the class rather than on one row, with one callback object that dispatches on
        // id_par for every row.
        BtnParamString.BtnParamStringCBInit(new ActivityDominatorUltraf.BtnParamStringCallback());

        // Runs before RefreshStateParam so the first draw reflects the states set there.
        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is unbound before the next screen starts; any exception from either
                // step is swallowed and the screen stays.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDominatorUltraf.this, ActivityDominatorService.class);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * super is not called, so the back key doesn't finish this screen directly; it unbinds and
     * opens ActivityDominatorService, and onStop then finishes this one.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorUltraf.this, ActivityDominatorService.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * 0 shows the animated connect drawable, 1 the connecting image, 2 the connected image; any
     * other value leaves the icon as it was.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if (state == 0) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Three display states from the parameter: 2 shows the value, 1 hides the value and spins the
     * wait icon forever, anything else shows "---" and stops the spinner.
     */
    private void UltrafEn_disp(Animation animation) {
        if (GlobalParam.param[168].GetState() == 2) { // val is received
            // The received value is used as an index into OnOffStr, so it must lie within that
            // array's bounds.
            btnParStrUltrafEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[168].GetVal()]);
            btnParStrUltrafEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafEn.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[168].GetState() == 1) { // val is request of receiving
                animation.setRepeatCount(Animation.INFINITE);
                btnParStrUltrafEn.getIVParamVal_wait().startAnimation(animation);
                btnParStrUltrafEn.getTVParamVal().setVisibility(View.GONE);
                btnParStrUltrafEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {    // val is not correct
                btnParStrUltrafEn.getTVParamVal().setText("---");
                btnParStrUltrafEn.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrUltrafEn.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrUltrafEn.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Same three-state display as UltrafEn_disp, for parameter 169 and also indexed into OnOffStr.
     */
    private void UltrafWashEn_disp(Animation animation) {
        if (GlobalParam.param[169].GetState() == 2) { // val is received
            btnParStrUltrafWashEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[169].GetVal()]);
            btnParStrUltrafWashEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashEn.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[169].GetState() == 1) { // val is request of receiving
                animation.setRepeatCount(Animation.INFINITE);
                btnParStrUltrafWashEn.getIVParamVal_wait().startAnimation(animation);
                btnParStrUltrafWashEn.getTVParamVal().setVisibility(View.GONE);
                btnParStrUltrafWashEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else { // val is not correct
                btnParStrUltrafWashEn.getTVParamVal().setText("---");
                btnParStrUltrafWashEn.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrUltrafWashEn.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrUltrafWashEn.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Same three-state display, but the value text comes from GetValStr of parameter 170.
     */
    private void UltrafWashCycle_disp(Animation animation) {
        if (GlobalParam.param[170].GetState() == 2) { // val is received
            btnParStrUltrafWashCycle.getTVParamVal().setText(GlobalParam.param[170].GetValStr());
            btnParStrUltrafWashCycle.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashCycle.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashCycle.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[170].GetState() == 1) { // val is request of receiving
                animation.setRepeatCount(Animation.INFINITE);
                btnParStrUltrafWashCycle.getIVParamVal_wait().startAnimation(animation);
                btnParStrUltrafWashCycle.getTVParamVal().setVisibility(View.GONE);
                btnParStrUltrafWashCycle.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else { // val is not correct
                btnParStrUltrafWashCycle.getTVParamVal().setText("---");
                btnParStrUltrafWashCycle.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrUltrafWashCycle.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrUltrafWashCycle.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Same three-state display for parameter 171; its unknown placeholder is "--.--" rather than
     * "---".
     */
    private void UltrafWashTime_disp(Animation animation) {
        if (GlobalParam.param[171].GetState() == 2) { // val is received
            btnParStrUltrafWashTime.getTVParamVal().setText(GlobalParam.param[171].GetValStr());
            btnParStrUltrafWashTime.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashTime.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashTime.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[171].GetState() == 1) { // val is request of receiving
                animation.setRepeatCount(Animation.INFINITE);
                btnParStrUltrafWashTime.getIVParamVal_wait().startAnimation(animation);
                btnParStrUltrafWashTime.getTVParamVal().setVisibility(View.GONE);
                btnParStrUltrafWashTime.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else { // val is not correct
                btnParStrUltrafWashTime.getTVParamVal().setText("--.--");
                btnParStrUltrafWashTime.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrUltrafWashTime.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrUltrafWashTime.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Same three-state display for parameter 172, shown through GetValStr.
     */
    private void UltrafWashDur_disp(Animation animation) {
        if (GlobalParam.param[172].GetState() == 2) { // val is received
            btnParStrUltrafWashDur.getTVParamVal().setText(GlobalParam.param[172].GetValStr());
            btnParStrUltrafWashDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrUltrafWashDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrUltrafWashDur.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[172].GetState() == 1) { // val is request of receiving
                animation.setRepeatCount(Animation.INFINITE);
                btnParStrUltrafWashDur.getIVParamVal_wait().startAnimation(animation);
                btnParStrUltrafWashDur.getTVParamVal().setVisibility(View.GONE);
                btnParStrUltrafWashDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else { // val is not correct
                btnParStrUltrafWashDur.getTVParamVal().setText("---");
                btnParStrUltrafWashDur.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrUltrafWashDur.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrUltrafWashDur.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * The start row has no waiting state: it always shows its text, "R" while the status bit
     * parsed from the reply is set and a blank otherwise.
     */
    private void UltrafWashStart_disp() {
        if (fl_is_wash_starting == true) {
            btnParStrUltrafWashStart.getTVParamVal().setText("R");
        } else {
            btnParStrUltrafWashStart.getTVParamVal().setText(" ");
        }
        btnParStrUltrafWashStart.getTVParamVal().setVisibility(View.VISIBLE);
        btnParStrUltrafWashStart.getIVParamVal_wait().setVisibility(View.GONE);
        btnParStrUltrafWashStart.getIVParamVal_wait().clearAnimation();
    }

    /**
     * Reloads both animations on every call, and all five value rows share the one anim instance,
     * so starting it on one row affects the same object used by the others.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        UltrafEn_disp(anim);
        UltrafWashEn_disp(anim);
        UltrafWashCycle_disp(anim);
        UltrafWashTime_disp(anim);
        UltrafWashDur_disp(anim);
        UltrafWashStart_disp();
    }

    /**
     * Frame layout: byte 0 device code, bytes 1–2 zero, bytes 3–7 the first five password bytes,
     * bytes 8–9 the address and bytes 10–11 the value, each high byte first. For address 3650
     * (0x0E42) and value 1440 (0x05A0) bytes 8–11 are 0x0E, 0x42, 0x05, 0xA0; values outside
     * 0–65535 keep only their low 16 bits.
     */
    private void SendReqSaveParam(final int addr_elem, final int value) {
        // ble_password must encode to at least five bytes, or the copies below throw.
        byte [] str_passw = GlobalParam.ble_password.getBytes();
        byte b_val[] = new byte[12];
        b_val[0] = GlobalParam.BLE_CODE_DEV_CURR;
        b_val[1] = (byte) 0;
        b_val[2] = (byte) 0;
        b_val[3] = str_passw[0];
        b_val[4] = str_passw[1];
        b_val[5] = str_passw[2];
        b_val[6] = str_passw[3];
        b_val[7] = str_passw[4];
        b_val[8] = (byte)(addr_elem >> 8 & 0x00FF);   // hi
        b_val[9] = (byte)(addr_elem & 0x00FF);        // lo
        b_val[10] = (byte)(value >> 8 & 0x00FF);
        b_val[11] = (byte)(value & 0x00FF);

        // The frame is queued only while connected, but the delay flag is set whenever the service
        // exists, so the next parsed reply is skipped for redraw even if nothing was sent.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(b_val, b_val.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        (MyResendControl.QUEUE_TYPE_BLE_WRITE));
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    /**
     * Same frame as SendReqSaveParam with a value of zero, used for a command that carries no
     * value.
     */
    private void SendReqSaveParamCmd(final int command_addr) {
        byte [] str_passw = GlobalParam.ble_password.getBytes();
        byte b_val[] = new byte[12];
        b_val[0] = GlobalParam.BLE_CODE_DEV_CURR;
        b_val[1] = (byte) 0;
        b_val[2] = (byte) 0;
        b_val[3] = str_passw[0];
        b_val[4] = str_passw[1];
        b_val[5] = str_passw[2];
        b_val[6] = str_passw[3];
        b_val[7] = str_passw[4];
        b_val[8] = (byte)(command_addr >> 8 & 0x00FF);    // hi
        b_val[9] = (byte)(command_addr & 0x00FF);         // lo
        b_val[10] = (byte)0x00;
        b_val[11] = (byte)0x00;

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(b_val, b_val.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        (MyResendControl.QUEUE_TYPE_BLE_WRITE));
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Only ever makes the list visible; nothing here hides it again if the connection drops.
     */
    void TimerTick() {
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected() == true) {
            LL_DominatorSetting_List.setVisibility(View.VISIBLE);
        }
    }

    private boolean flDelayRefreshStatus;
    /**
     * Reads fixed offsets up to index 37, so rx_mess must hold at least 38 bytes; a shorter reply
     * throws.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte mess_hi_ma_status_limit_2 = rx_mess[15];
        byte mess_lo_ma_status_limit_2 = rx_mess[16];
        byte mess_hi_ma_status_3 = rx_mess[17];
        byte mess_lo_ma_status_3 = rx_mess[18];
        byte mess_hi_ma_status_1 = rx_mess[19];
        byte mess_lo_ma_status_1 = rx_mess[20];

        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        // Bytes 10, 9 and 8, in that order, are converted and joined with colons.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]));


        // These two settings are single bytes, widened by passing a zero byte as the first
        // argument.
        GlobalParam.param[168].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
        GlobalParam.param[169].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));

        // Each two-byte field is passed first byte then second, matching the high-then-low order
        // the send methods use; 170 and 172 also take their limits from the reply.
        GlobalParam.param[170].SetVal(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[170].SetValMin(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));
        GlobalParam.param[170].SetValMax(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));

        // Only the value is updated for 171, so the limits set in onCreate remain.
        GlobalParam.param[171].SetVal(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));

        GlobalParam.param[172].SetVal(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
        GlobalParam.param[172].SetValMin(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[172].SetValMax(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));

        // Bit 0x80 of byte 20 drives the start row: 0x81 sets the flag, 0x7F clears it.
        if ((mess_lo_ma_status_1 & 0x80) != 0) {
            fl_is_wash_starting = true;
        } else {
            fl_is_wash_starting = false;
        }

        // After a write the service flag is set, so the first reply that follows only clears it
        // and leaves the edited row pending; the reply after that marks every parameter received
        // and redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /////////////////////////////////////////////////////////////////////
    private void btnFinish() {
        // Cancels each row's own timer; called from onStop alongside the screen timer.
        btnParStrUltrafEn.TimerCancel();
        btnParStrUltrafWashEn.TimerCancel();
        btnParStrUltrafWashCycle.TimerCancel();
        btnParStrUltrafWashTime.TimerCancel();
        btnParStrUltrafWashDur.TimerCancel();
        btnParStrUltrafWashStart.TimerCancel();
    }

    //////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so each resume binds the service again.
        if (mIsBounding == false) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Reset here so onResume rebinds and the connected flag is set only by a fresh cb_IsConn.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer can't be restarted once cancelled, and finish() ends this screen, so returning
        // to it goes through onCreate again.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so an earlier unbind on back or cb_Finish makes this a
        // no-op.
        doUnbindService();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is registered before OpenBLE so replies produced after opening reach
            // this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the service null, TimerTick and both send methods do nothing, and onResume will
            // bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Closes BLE before unbinding so the link is released while the service reference is still
        // valid.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    ///////////////////////////////////////////////////////////////
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread and only posts an empty message; the view work happens in
            // TimerTick on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id_par, int val) {
            // Each editable row maps to a write address and is set to state 1 so its spinner shows
            // until a later reply; e.g. id 168 with value 1 sends address 3650 and value 1, then
            // redraws.
            if (id_par == 168) {     // UltrafEn
                SendReqSaveParam(3650, val);
                GlobalParam.param[id_par].SetState(1);
                RefreshStateParam();
                UltrafEn_disp(anim);
            } else if (id_par == 169) { // UltrafWashEn
                SendReqSaveParam(3660, val);
                GlobalParam.param[id_par].SetState(1);
                RefreshStateParam();
                UltrafWashEn_disp(anim);
            } else if (id_par == 170) { // UltrafWashCycle
                SendReqSaveParam(3670, val);
                GlobalParam.param[id_par].SetState(1);
                RefreshStateParam();
                UltrafWashCycle_disp(anim);
            } else if (id_par == 171) { // UltrafWashTime
                SendReqSaveParam(3691, val);
                GlobalParam.param[id_par].SetState(1);
                RefreshStateParam();
                UltrafWashTime_disp(anim);
            } else if (id_par == 172) { // UltrafWashDur
                SendReqSaveParam(3700, val);
                GlobalParam.param[id_par].SetState(1);
                RefreshStateParam();
                UltrafWashDur_disp(anim);
            }
        }

        @Override
        public void callingBackString (int id_par, byte[] val) {

        }

        @Override
        public void callingBackGoto(int id_par) {
            // Only the start row is handled here; it sends a command frame to address 3701 and
            // changes no parameter state.
            if (id_par == 173) { // UltrafWashStart
                SendReqSaveParamCmd(3701);
            }
        }

        @Override
        public void callingBackCommand(int id_par, int val) {

        }
    }
    /////////////////////////////////////////////////////////////////////////
}//-----------------------------
