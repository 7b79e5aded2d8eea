/*
 * Shows and edits the dosing-pump type chosen for five pumps of the selected BLE device, stored in
 * the shared GlobalParam.param slots 162 to 166. onCreate writes this screen's reply lengths and
 * characteristic into GlobalParam, builds one BtnParamString row per pump and draws them. onResume
 * binds BluetoothLeService, and the service then hands each reply through cbBLEServ to
 * ParsingAnswerServer, which copies the five values into the slots and redraws. An edit in a row
 * reaches BtnParamStringCallback, which queues a write frame and puts that slot into waiting state
 * 1 so a spinner shows. A 100 ms timer shows the list once the service reports a connection.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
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

public class ActivityDozBoxDosPumpType extends AppCompatActivity {

    /**
     * Log tag used by every Log.v call in this activity.
     */
    public final String TAG = "ActivityDozBoxDosPumpType";

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so TimerTick,
     * SendReqSaveParam and the lifecycle methods check it before use.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    private boolean flDelayRefreshStatus;
    /**
     * Set to true by the service's cb_IsConn callback and reset to false in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * The Timer fires on its own thread, so its ticks go through handler_tim to reach the UI
     * thread, where TimerTick may touch views.
     */
    private Timer timer;
    private Handler handler_tim;

    /**
     * One row per pump; each row's id is also its GlobalParam.param index, and all rows share
     * GlobalParam.DosPumpType as their option list.
     */
    private BtnParamString btnParStrDosPumpType_pH;
    private BtnParamString btnParStrDosPumpType_Cl;
    private BtnParamString btnParStrDosPumpType_o2;
    private BtnParamString btnParStrDosPumpType_Floc;
    private BtnParamString btnParStrDosPumpType_Alg;

    AnimationDrawable mAnimation;
    private TextView mTextView;
    private LinearLayout LL_DozBoxSetting_List;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    /**
     * anim drives the waiting spinner in every row; RefreshStateParam reloads both fields on each
     * call.
     */
    Animation anim, anim_small;

    private int check_pos;

    /**
     * The parser reads reply bytes up to index 26, so a read reply is 27 bytes (indexes 0 to 26).
     */
    private static final int LEN_WAIT_READ = 27;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to
     * ResendsetDataToQueue.
     */
    private static final int LEN_WAIT_WRITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These globals are shared by all screens, so setting them here replaces whatever the
        // previous screen left.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE;

        // Created on the UI thread in onCreate, so handleMessage and thus TimerTick run on the UI
        // thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // Display name comes from ActivityMainWin.GetDeviceMyName, given the address and the name
        // reported by the device.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // The first number is the param slot and also the id that callingBack later gets; the list
        // of options is the same for all five rows.
        btnParStrDosPumpType_pH = new BtnParamString(this, 162, "pH (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Cl = new BtnParamString(this, 163, "Cl (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_o2 = new BtnParamString(this, 164, "o2 (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Floc = new BtnParamString(this, 165, "Floc (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Alg = new BtnParamString(this, 166, "Alg (л/ч):", 19, GlobalParam.DosPumpType);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrDosPumpType_pH);
        LL_DozBoxSetting_List.addView(btnParStrDosPumpType_Cl);
        LL_DozBoxSetting_List.addView(btnParStrDosPumpType_o2);
        LL_DozBoxSetting_List.addView(btnParStrDosPumpType_Floc);
        LL_DozBoxSetting_List.addView(btnParStrDosPumpType_Alg);

        // Hidden until TimerTick first sees a connected service; it is never hidden again while
        // the screen lives.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Each slot's range runs from 0 to DosPumpType.length; for example, a three-entry list
        // gives minimum 0 and maximum 3.
        GlobalParam.param[162].SetValMin(0);
        GlobalParam.param[162].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[163].SetValMin(0);
        GlobalParam.param[163].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[164].SetValMin(0);
        GlobalParam.param[164].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[165].SetValMin(0);
        GlobalParam.param[165].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[166].SetValMin(0);
        GlobalParam.param[166].SetValMax(GlobalParam.DosPumpType.length);

        // The callback is set through a static method, so one BtnParamStringCallback instance
        // serves all five rows.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        // Sets the state of every slot through GlobalParam before the first draw, so
        // RefreshStateParam below picks a display branch from that state.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();


        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // Unbinds before starting ActivityDozBoxService; any exception from either step is caught
        // and ignored.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent myIntent = new Intent(ActivityDozBoxDosPumpType.this, ActivityDozBoxService.class);
                    startActivity(myIntent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent myIntent = new Intent(ActivityDozBoxDosPumpType.this, ActivityDozBoxService.class);
            startActivity(myIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Callbacks the service invokes after SetInterfaceCB in onServiceConnected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        public void cb_SendToParse(byte[] mess)
        {
            // Hands the raw reply bytes to the parser, which needs at least 27 bytes.
            ParsingAnswerServer(mess);
        }

        public void cb_Finish()
        {
            // Unbinds first so the service connection is released before the activity finishes.
            doUnbindService();
            finish();
        }

        public void cb_IconState(int state)
        {
            IconConnectStateDisp(state);
        }

        public void cb_IsConn()
        {
            fl_is_connected = true;
        }

    };


    /**
     * Synchronized because connection state may be reported from service callbacks; state 0 starts
     * the connect animation, 1 shows connecting, 2 shows connected, and any other value leaves the
     * icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state) {

        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // After setBackgroundResource the background is the animation drawable, and it stays
            // still until start is called.
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws slot 162 from its state: 2 shows the option text, 1 shows the spinner, anything else
     * shows "---"; for example, state 2 with value 1 shows DosPumpType[1].
     */
    private void DosPumpType_pH_disp(Animation anim) {
        if (GlobalParam.param[162].GetState() == 2) {
            btnParStrDosPumpType_pH.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[162].GetVal()]);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[162].GetState() == 1) {
            // The spinner repeats without end, so the other two branches must clear the animation
            // when leaving the waiting state.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as the pH row, for slot 163.
     */
    private void DosPumpType_Cl_disp(Animation anim) {
        if (GlobalParam.param[163].GetState() == 2) {
            btnParStrDosPumpType_Cl.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[163].GetVal()]);
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[163].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Cl.getTVParamVal().setText("---");
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as the pH row, for slot 164.
     */
    private void DosPumpType_o2_disp(Animation anim) {
        if (GlobalParam.param[164].GetState() == 2) {
            btnParStrDosPumpType_o2.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[164].GetVal()]);
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[164].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_o2.getTVParamVal().setText("---");
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as the pH row, for slot 165.
     */
    private void DosPumpType_Floc_disp(Animation anim) {
        if (GlobalParam.param[165].GetState() == 2) {
            btnParStrDosPumpType_Floc.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[165].GetVal()]);
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[165].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Floc.getTVParamVal().setText("---");
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as the pH row, for slot 166.
     */
    private void DosPumpType_Alg_disp(Animation anim) {
        if (GlobalParam.param[166].GetState() == 2) {
            btnParStrDosPumpType_Alg.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[166].GetVal()]);
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[166].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Alg.getTVParamVal().setText("---");
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Loads fresh animation objects on every call, then redraws all five rows from their current
     * slot state.
     */
    private void RefreshStateParam() {

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosPumpType_pH_disp(anim);
        DosPumpType_Cl_disp(anim);
        DosPumpType_o2_disp(anim);
        DosPumpType_Floc_disp(anim);
        DosPumpType_Alg_disp(anim);
    }

    /**
     * Builds a 12-byte frame: device code, two zero bytes, the first five password bytes, then
     * address and value, each high byte first; for example, address 300 (0x012C) gives 0x01, 0x2C
     * and value 2 gives 0x00, 0x02. The password must encode to at least five bytes, or
     * getBytes()[4] throws.
     */
    private void SendReqSaveParam(final int addr_elem, final int value) {

        byte []data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, (byte) (0), (byte) (0),
                GlobalParam.ble_password.getBytes()[0], GlobalParam.ble_password.getBytes()[1],
                GlobalParam.ble_password.getBytes()[2], GlobalParam.ble_password.getBytes()[3], GlobalParam.ble_password.getBytes()[4],
                (byte) (addr_elem >> 8), (byte) (addr_elem),
                (byte) (value >> 8), (byte) (value >> 0)};
        if (mBluetoothLeService != null) {
            // The frame is queued only while the link is connected; LEN_WAIT_WRITE_CURR gives the
            // reply length to wait for.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Set even when nothing was queued; the next reply then only clears this flag instead
            // of redrawing, so the waiting spinner stays through that reply.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Runs on the UI thread through handler_tim; it only makes the list visible and never hides
     * it.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the Timer thread and only posts an empty message, leaving all view work to the
     * handler.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Each row id maps to its own device address for the write; the slot goes to state 1 so
         * its row shows the spinner until a later reply redraws it.
         */
        public void callingBack(int id, int val) {
            if (id == 162) {
                SendReqSaveParam(3394, val);
                GlobalParam.param[162].SetState(1);
                RefreshStateParam();
                DosPumpType_pH_disp(anim);
            } else if (id == 163) {
                SendReqSaveParam(3393, val);
                GlobalParam.param[163].SetState(1);
                RefreshStateParam();
                DosPumpType_Cl_disp(anim);
            } else if (id == 164) {
                SendReqSaveParam(3396, val);
                GlobalParam.param[164].SetState(1);
                RefreshStateParam();
                DosPumpType_o2_disp(anim);
            } else if (id == 165) {
                SendReqSaveParam(3395, val);
                GlobalParam.param[165].SetState(1);
                RefreshStateParam();
                DosPumpType_Floc_disp(anim);
            } else if (id == 166) {
                SendReqSaveParam(3397, val );
                GlobalParam.param[166].SetState(1);
                RefreshStateParam();
                DosPumpType_Alg_disp(anim);
            }
        }
        public void callingBackGoto(int id){
        }
        public void callingBackCommand(int id, int cmd){
        }
        public void callingBackString(int id, byte[] str){
        }
    }

    /**
     * Reads fixed offsets from 8 to 26, so a reply shorter than 27 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte write_state = rx_mess[15];
        byte write_addr_val0 = rx_mess[16];
        byte write_addr_val1 = rx_mess[17];
        byte write_val0 = rx_mess[18];
        byte write_val1 = rx_mess[19];
        byte mem_work = rx_mess[20];
        // bytes 10, 9, 8: hour, minute, second
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Bytes 22 to 26 go to slots 162 to 166 in order, each passed to ConvByteToInt with a zero
        // first byte.
        GlobalParam.param[162].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[163].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));
        GlobalParam.param[164].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));
        GlobalParam.param[165].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));
        GlobalParam.param[166].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));

        // A pending write flag skips one redraw and is cleared, so the reply after that redraws
        // with SetParamStateAllYes.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops the timer that each row keeps, called from onStop.
     */
    private void btnFinish() {
        btnParStrDosPumpType_pH.TimerCancel();
        btnParStrDosPumpType_Cl.TimerCancel();
        btnParStrDosPumpType_o2.TimerCancel();
        btnParStrDosPumpType_Floc.TimerCancel();
        btnParStrDosPumpType_Alg.TimerCancel();
    }

    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is true only between onServiceConnected and onPause, so each resume after a
        // pause binds again.
        if (mIsBounding == false) doBindService();
        if (mBluetoothLeService != null) {
            // Lets the service resume its resend queue, which onPause paused.
            mBluetoothLeService.ResendResume();
        }
    }

    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Reset so that the next onResume binds again and a fresh connection is reported.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled; that is fine here because the activity finishes
        // right after.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The activity is finished whenever it stops, so returning to this screen always builds a
        // new instance through onCreate.
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so this does nothing if the back button or cb_Finish
        // already unbound.
        doUnbindService();
    }

    /**
     * doUnbindService acts only while mIsBound is true and then sets it false, so later calls do
     * nothing until doBindService sets it again.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    void doBindService() {
        bindService(new Intent(this,
                        BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback interface is set before OpenBLE so that replies and state changes from
            // opening reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that later paths that check for null skip the service until it is bound
            // again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
}
