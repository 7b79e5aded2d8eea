/*
 * Shows and edits eight min/max band settings of the selected Bluetooth LE device, kept in
 * GlobalParam.param[56] to param[63] and drawn as eight BtnParamString rows. On create it
 * publishes this screen's frame lengths and characteristic through GlobalParam, builds the rows
 * hidden, and starts a 100 ms timer that shows them once the bound BluetoothLeService reports a
 * connection. Frames from the service reach ParsingAnswerServer through cbBLEServ; it stores
 * value, min and max for each param and redraws unless a write is pending. An edited row calls
 * back into BtnParamStringCallback, which queues a write frame and puts that param into its wait
 * state. The service is bound in onResume and unbound, with BLE closed, on back navigation or
 * destroy.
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

/**
 * Each row has three display states: param state 2 shows the stored value, state 1 a spinning wait
 * icon, and any other state a dash placeholder.
 */
public class ActivityDominatorBandSet extends AppCompatActivity {

    public final String TAG = "ActivityDominatorBandSet";

    /**
     * Each row is built with the param index it shows (56 to 63); the same number comes back as
     * the id in BtnParamStringCallback.callingBack.
     */
    private BtnParamString btnParStrBandSet_pH_min;
    private BtnParamString btnParStrBandSet_pH_max;
    private BtnParamString btnParStrBandSet_Cl_min;
    private BtnParamString btnParStrBandSet_Cl_max;
    private BtnParamString btnParStrBandSet_Rx_min;
    private BtnParamString btnParStrBandSet_Rx_max;
    private BtnParamString btnParStrBandSet_T_min;
    private BtnParamString btnParStrBandSet_T_max;

    /**
     * Holds all eight rows; it stays GONE until TimerTick finds the service connected.
     */
    private LinearLayout LL_DominatorSetting_List;

    private TextView mTextView;
    Animation anim, anim_small;
    AnimationDrawable mAnimation;

    /**
     * Assigned in onServiceConnected and set to null in onServiceDisconnected, so it is null from
     * onCreate until the asynchronous bind completes.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;

    private int check_pos;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private boolean flDelayRefreshStatus;


    /**
     * Minimum accepted frame length: ParsingAnswerServer drops shorter frames, and its highest
     * index read is 69, so 70 bytes is exactly what the parser needs.
     */
    private static final int LEN_WAIT_READ = 70;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the service's
     * write queue.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Service-to-activity callbacks, registered in onServiceConnected: received frames go to the
     * parser, a finish request unbinds before closing the activity, icon states go to
     * IconConnectStateDisp, and a connect notice sets fl_is_connected, which onPause clears.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] array) {
            ParsingAnswerServer(array);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dominator_setting);

        // The frame lengths and characteristic for this screen are set in GlobalParam here, before
        // onResume binds the service; SendReqSaveParam later reads LEN_WAIT_WRITE_CURR back from
        // there.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;

        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;

        // Created on the main thread in onCreate, so handleMessage, and with it TimerTick, runs on
        // the UI thread even though the Timer below fires on its own background thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this activity starts; its address is
        // also stored as the current device address.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the GlobalParam.param index and row id; the ids 56 to 63 must
        // stay in step with the display methods, the parser and the ids tested in callingBack.
        btnParStrBandSet_pH_min = new BtnParamString(this, 56, "pH уст. мин:", 2);
        btnParStrBandSet_pH_max = new BtnParamString(this, 57, "pH уст. макс:", 2);
        btnParStrBandSet_Cl_min = new BtnParamString(this, 58, "Cl уст. мин:", 2);
        btnParStrBandSet_Cl_max = new BtnParamString(this, 59, "Cl уст. макс:", 2);
        btnParStrBandSet_Rx_min = new BtnParamString(this, 60, "Rx уст. мин:", 2);
        btnParStrBandSet_Rx_max = new BtnParamString(this, 61, "Rx уст. макс:", 2);
        btnParStrBandSet_T_min = new BtnParamString(this, 62, "tC уст. мин:", 2);
        btnParStrBandSet_T_max = new BtnParamString(this, 63, "tC уст. макс:", 2);

        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
        LL_DominatorSetting_List.addView(btnParStrBandSet_pH_min);
        LL_DominatorSetting_List.addView(btnParStrBandSet_pH_max);
        LL_DominatorSetting_List.addView(btnParStrBandSet_Cl_min);
        LL_DominatorSetting_List.addView(btnParStrBandSet_Cl_max);
        LL_DominatorSetting_List.addView(btnParStrBandSet_Rx_min);
        LL_DominatorSetting_List.addView(btnParStrBandSet_Rx_max);
        LL_DominatorSetting_List.addView(btnParStrBandSet_T_min);
        LL_DominatorSetting_List.addView(btnParStrBandSet_T_max);

        // Kept hidden until TimerTick sees a live connection; nothing here hides it again later.
        LL_DominatorSetting_List.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a static call on BtnParamString rather than on each
        // row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Sets the state of the params through GlobalParam before the first draw, so the first
        // RefreshStateParam shows rows from that state.
        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // Back button: unbinds and closes BLE first, then opens ActivityDominatorService; this
        // activity is finished later by onStop, and any exception from the navigation is
        // swallowed.
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDominatorBandSet.this, ActivityDominatorService.class);
                    startActivity(intent);
                } catch (Exception E) {
                }
            }
        });
    }

    @Override
    public void onBackPressed () {
        // Replaces the default back behaviour without calling super: instead of popping the
        // activity it unbinds and opens ActivityDominatorService, leaving onStop to finish this
        // one.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDominatorBandSet.this, ActivityDominatorService.class);
            startActivity(intent);
        } catch (Exception E) {
        }
    }

    /**
     * State 0 starts the animated connecting drawable, 1 shows the connecting image, 2 the
     * connected image; any other value leaves the icon as it is.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if(state == 0) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if(state == 1) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if(state == 2) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * One of eight display methods that differ only in the param index, the row they update and
     * the placeholder text: pH rows use "-.-", Cl and T rows "-.--", Rx rows "---".
     */
    private void BandSet_pH_min_disp (Animation anim) {
        if(GlobalParam.param[56].GetState() == 2) {
            btnParStrBandSet_pH_min.getTVParamVal().setText(GlobalParam.param[56].GetValStr());
            (btnParStrBandSet_pH_min.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_pH_min.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_pH_min.getIVParamVal_wait()).clearAnimation();
        } else if(GlobalParam.param[56].GetState() == 1) {
            // The same Animation object is shared by every row in the wait state, so its repeat
            // count is set to INFINITE before each start.
            anim.setRepeatCount(Animation.INFINITE);
            (btnParStrBandSet_pH_min.getIVParamVal_wait()).startAnimation(anim);
            (btnParStrBandSet_pH_min.getTVParamVal()).setVisibility(View.GONE);
            (btnParStrBandSet_pH_min.getIVParamVal_wait()).setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_pH_min.getTVParamVal().setText("-.-");
            (btnParStrBandSet_pH_min.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_pH_min.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_pH_min.getIVParamVal_wait()).clearAnimation();
        }
    }

    private void BandSet_pH_max_disp (Animation anim) {
        if(GlobalParam.param[57].GetState() == 2) {
            btnParStrBandSet_pH_max.getTVParamVal().setText(GlobalParam.param[57].GetValStr());
            (btnParStrBandSet_pH_max.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_pH_max.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_pH_max.getIVParamVal_wait()).clearAnimation();
        } else if(GlobalParam.param[57].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            (btnParStrBandSet_pH_max.getIVParamVal_wait()).startAnimation(anim);
            (btnParStrBandSet_pH_max.getTVParamVal()).setVisibility(View.GONE);
            (btnParStrBandSet_pH_max.getIVParamVal_wait()).setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_pH_max.getTVParamVal().setText("-.-");
            (btnParStrBandSet_pH_max.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_pH_max.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_pH_max.getIVParamVal_wait()).clearAnimation();
        }
    }

    private void BandSet_Cl_min_disp (Animation anim) {
        if(GlobalParam.param[58].GetState() == 2) {
            btnParStrBandSet_Cl_min.getTVParamVal().setText(GlobalParam.param[58].GetValStr());
            (btnParStrBandSet_Cl_min.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_Cl_min.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_Cl_min.getIVParamVal_wait()).clearAnimation();
        } else if(GlobalParam.param[58].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            (btnParStrBandSet_Cl_min.getIVParamVal_wait()).startAnimation(anim);
            (btnParStrBandSet_Cl_min.getTVParamVal()).setVisibility(View.GONE);
            (btnParStrBandSet_Cl_min.getIVParamVal_wait()).setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_Cl_min.getTVParamVal().setText("-.--");
            (btnParStrBandSet_Cl_min.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_Cl_min.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_Cl_min.getIVParamVal_wait()).clearAnimation();
        }
    }

    private void BandSet_Cl_max_disp (Animation anim) {
        if(GlobalParam.param[59].GetState() == 2) {
            btnParStrBandSet_Cl_max.getTVParamVal().setText(GlobalParam.param[59].GetValStr());
            (btnParStrBandSet_Cl_max.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_Cl_max.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_Cl_max.getIVParamVal_wait()).clearAnimation();
        } else if(GlobalParam.param[59].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            (btnParStrBandSet_Cl_max.getIVParamVal_wait()).startAnimation(anim);
            (btnParStrBandSet_Cl_max.getTVParamVal()).setVisibility(View.GONE);
            (btnParStrBandSet_Cl_max.getIVParamVal_wait()).setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_Cl_max.getTVParamVal().setText("-.--");
            (btnParStrBandSet_Cl_max.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_Cl_max.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_Cl_max.getIVParamVal_wait()).clearAnimation();
        }
    }

    private void BandSet_Rx_min_disp (Animation anim) {
        if(GlobalParam.param[60].GetState() == 2) {
            btnParStrBandSet_Rx_min.getTVParamVal().setText(GlobalParam.param[60].GetValStr());
            (btnParStrBandSet_Rx_min.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_Rx_min.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_Rx_min.getIVParamVal_wait()).clearAnimation();
        } else if(GlobalParam.param[60].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            (btnParStrBandSet_Rx_min.getIVParamVal_wait()).startAnimation(anim);
            (btnParStrBandSet_Rx_min.getTVParamVal()).setVisibility(View.GONE);
            (btnParStrBandSet_Rx_min.getIVParamVal_wait()).setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_Rx_min.getTVParamVal().setText("---");
            (btnParStrBandSet_Rx_min.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_Rx_min.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_Rx_min.getIVParamVal_wait()).clearAnimation();
        }
    }

    private void BandSet_Rx_max_disp (Animation anim) {
        if(GlobalParam.param[61].GetState() == 2) {
            btnParStrBandSet_Rx_max.getTVParamVal().setText(GlobalParam.param[61].GetValStr());
            (btnParStrBandSet_Rx_max.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_Rx_max.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_Rx_max.getIVParamVal_wait()).clearAnimation();
        } else if(GlobalParam.param[61].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            (btnParStrBandSet_Rx_max.getIVParamVal_wait()).startAnimation(anim);
            (btnParStrBandSet_Rx_max.getTVParamVal()).setVisibility(View.GONE);
            (btnParStrBandSet_Rx_max.getIVParamVal_wait()).setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_Rx_max.getTVParamVal().setText("---");
            (btnParStrBandSet_Rx_max.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_Rx_max.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_Rx_max.getIVParamVal_wait()).clearAnimation();
        }
    }

    private void BandSet_T_min_disp (Animation anim) {
        if(GlobalParam.param[62].GetState() == 2) {
            btnParStrBandSet_T_min.getTVParamVal().setText(GlobalParam.param[62].GetValStr());
            (btnParStrBandSet_T_min.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_T_min.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_T_min.getIVParamVal_wait()).clearAnimation();
        } else if(GlobalParam.param[62].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            (btnParStrBandSet_T_min.getIVParamVal_wait()).startAnimation(anim);
            (btnParStrBandSet_T_min.getTVParamVal()).setVisibility(View.GONE);
            (btnParStrBandSet_T_min.getIVParamVal_wait()).setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_T_min.getTVParamVal().setText("-.--");
            (btnParStrBandSet_T_min.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_T_min.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_T_min.getIVParamVal_wait()).clearAnimation();
        }
    }

    private void BandSet_T_max_disp (Animation anim) {
        if(GlobalParam.param[63].GetState() == 2) {
            btnParStrBandSet_T_max.getTVParamVal().setText(GlobalParam.param[63].GetValStr());
            (btnParStrBandSet_T_max.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_T_max.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_T_max.getIVParamVal_wait()).clearAnimation();
        } else if(GlobalParam.param[63].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            (btnParStrBandSet_T_max.getIVParamVal_wait()).startAnimation(anim);
            (btnParStrBandSet_T_max.getTVParamVal()).setVisibility(View.GONE);
            (btnParStrBandSet_T_max.getIVParamVal_wait()).setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_T_max.getTVParamVal().setText("-.--");
            (btnParStrBandSet_T_max.getTVParamVal()).setVisibility(View.VISIBLE);
            (btnParStrBandSet_T_max.getIVParamVal_wait()).setVisibility(View.GONE);
            (btnParStrBandSet_T_max.getIVParamVal_wait()).clearAnimation();
        }
    }


    /**
     * Reloads the rotate animations on every call and redraws all eight rows from the current
     * param states; the single-row update methods are cheaper when only one param changed.
     */
    private void RefreshStateParam() {

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BandSet_pH_min_disp (anim);
        BandSet_pH_max_disp (anim);
        BandSet_Cl_min_disp (anim);
        BandSet_Cl_max_disp (anim);
        BandSet_Rx_min_disp (anim);
        BandSet_Rx_max_disp (anim);
        BandSet_T_min_disp (anim);
        BandSet_T_max_disp (anim);
    }


    /**
     * Builds a 12-byte write frame: device code, two zero bytes, five password bytes, then the
     * 16-bit parameter address and 16-bit value, each high byte first. Example: address 3010 is
     * 0x0BC2, sent as 0x0B then 0xC2; value 725 is 0x02D5, sent as 0x02 then 0xD5.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        // The password must encode to at least five bytes with the platform default charset, or
        // indexing str_passw throws ArrayIndexOutOfBoundsException; bytes past the fifth are not
        // sent.
        byte[] str_passw = (GlobalParam.ble_password).getBytes();
        byte byte_passw0 = str_passw[0];
        byte byte_passw1 = str_passw[1];
        byte byte_passw2 = str_passw[2];
        byte byte_passw3 = str_passw[3];
        byte byte_passw4 = str_passw[4];

        // Only the low 16 bits of addr_elem and value survive the masks, so a value of -1 goes out
        // as 0xFF 0xFF and a value above 65535 loses its upper bits.
        byte[] bytes = {
                GlobalParam.BLE_CODE_DEV_CURR,       // code
                (byte)(0),       // F1
                (byte)(0),     // F2

                byte_passw0,     // Password 1
                byte_passw1,     // Password 2
                byte_passw2,     // Password 3
                byte_passw3,     // Password 4
                byte_passw4,     // Password 5

                (byte)((addr_elem >> 8) & 0xff),     // Адрес параметра (старший)
                (byte)(addr_elem & 0xff),            // Адрес параметра (младший)

                (byte)((value >> 8) & 0xff),        // Значение параметра (старший)
                (byte)(value & 0xff),               // Значение параметра (младший)
        };

        // The frame is queued only while the service reports STATE_CONNECTED; otherwise nothing is
        // sent.
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(
                        bytes,bytes.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists, even when nothing was queued: the next frame
            // ParsingAnswerServer accepts then only clears the flag instead of marking all params
            // received and redrawing, so rows keep their wait spinner until a later frame.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Main-thread handler that UpdateTimeTask signals on each tick.
     */
    private Handler handler_tim;

    /**
     * Cancelled in onStop; a cancelled Timer cannot be scheduled again.
     */
    private Timer timer;


    /**
     * Runs on the UI thread every 100 ms; it only ever makes the list visible and does nothing
     * while the service is null or disconnected.
     */
    void TimerTick() {

        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected()) {
                LL_DominatorSetting_List.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Parses a status frame from the device: time of day from bytes 8 to 10, then value, min and
     * max for params 56 to 63 from bytes 22 to 69.
     */
    private void ParsingAnswerServer(final byte[] rx_mess) {
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Shorter frames are ignored whole, so no param is partly updated from a truncated frame.
        if (mess_len < LEN_WAIT_READ) {
            return;
        }

            int err_code = rx_mess[15];
            int code_modbus = rx_mess[16];
            int version = rx_mess[17];
            int model_up = rx_mess[18];
            int day = rx_mess[19];
            int month = rx_mess[20];

            // Time is shown as hour:minute:second, read from bytes 10, 9 and 8 in that order.
            TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
            TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + // rt_hour
                    MyConvert.ConvByteToStr(rx_mess[9]) + ":" + // rt_min
                    MyConvert.ConvByteToStr(rx_mess[8]));   // rt_sec

//----------- Параметры ---------------------------------------------

            GlobalParam.param[56].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
            GlobalParam.param[56].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
            GlobalParam.param[56].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

            // Each param takes six consecutive bytes, as pairs for value, min and max; param 56+k
            // starts at byte 22+6k, so param 57 starts at 28 and param 63 covers bytes 64 to 69,
            // the last byte the length check guarantees.
            GlobalParam.param[57].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
            GlobalParam.param[57].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
            GlobalParam.param[57].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

            GlobalParam.param[58].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
            GlobalParam.param[58].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
            GlobalParam.param[58].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

            GlobalParam.param[59].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
            GlobalParam.param[59].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
            GlobalParam.param[59].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

            GlobalParam.param[60].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
            GlobalParam.param[60].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
            GlobalParam.param[60].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));

            GlobalParam.param[61].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
            GlobalParam.param[61].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
            GlobalParam.param[61].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));

            GlobalParam.param[62].SetVal(MyConvert.ConvByteToInt(rx_mess[58], rx_mess[59]));
            GlobalParam.param[62].SetValMin(MyConvert.ConvByteToInt(rx_mess[60], rx_mess[61]));
            GlobalParam.param[62].SetValMax(MyConvert.ConvByteToInt(rx_mess[62], rx_mess[63]));

            GlobalParam.param[63].SetVal(MyConvert.ConvByteToInt(rx_mess[64], rx_mess[65]));
            GlobalParam.param[63].SetValMin(MyConvert.ConvByteToInt(rx_mess[66], rx_mess[67]));
            GlobalParam.param[63].SetValMax(MyConvert.ConvByteToInt(rx_mess[68], rx_mess[69]));

           // With no write pending, every param is marked received and all rows are redrawn with
           // the new values; with a write pending, this frame only clears the flag, so rows in the
           // wait state keep spinning.
           if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
                GlobalParam.SetParamStateAllYes();
                RefreshStateParam();
            }
           else {
               mBluetoothLeService.setFlDelayRefreshStatus(false);
           }

     }

    /**
     * Receives edits from the rows; only callingBack is acted on here.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackGoto(int id) {

        }

        @Override
        public void callingBack(int id, int val) {

            // Each id maps to address 3000 + 10 × (id − 56), so id 56 writes to 3000 and id 63 to
            // 3070; setting state 1 afterwards makes the row show the wait spinner until a parsed
            // frame marks the params received again.
            if(id == 56) {
                SendReqSaveParam(3000, val);
                GlobalParam.param[56].SetState(1);
                RefreshStateParam();
                BandSet_pH_min_disp (anim);
            }
            else if(id == 57) {

                SendReqSaveParam(3010, val);
                GlobalParam.param[57].SetState(1);
                RefreshStateParam();
                BandSet_pH_max_disp (anim);
            }
            else if(id == 58) {

                SendReqSaveParam(3020, val);
                GlobalParam.param[58].SetState(1);
                RefreshStateParam();
                BandSet_Cl_min_disp (anim);
            }
            else if(id == 59) {

                SendReqSaveParam(3030, val);
                GlobalParam.param[59].SetState(1);
                RefreshStateParam();
                BandSet_Cl_max_disp (anim);
            }
            else if(id == 60) {

                SendReqSaveParam(3040, val);
                GlobalParam.param[60].SetState(1);
                RefreshStateParam();
                BandSet_Rx_min_disp (anim);
            }
            else if(id == 61) {

                SendReqSaveParam(3050, val);
                GlobalParam.param[61].SetState(1);
                RefreshStateParam();
                BandSet_Rx_max_disp (anim);
            }
            else if(id == 62) {

                SendReqSaveParam(3060, val);
                GlobalParam.param[62].SetState(1);
                RefreshStateParam();
                BandSet_T_min_disp (anim);
            }
            else if(id == 63) {

                SendReqSaveParam(3070, val);
                GlobalParam.param[63].SetState(1);
                RefreshStateParam();
                BandSet_T_max_disp (anim);
            }

        }

        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackString(int id, byte[] data) {

        }

    }



	/**
	 * Stops the per-row timers; called from onStop so that no row keeps running after this
	 * activity is finished.
	 */
	private void btnFinish()  {
        btnParStrBandSet_pH_min.TimerCancel();
        btnParStrBandSet_pH_max.TimerCancel();
        btnParStrBandSet_Cl_min.TimerCancel();
        btnParStrBandSet_Cl_max.TimerCancel();
        btnParStrBandSet_Rx_min.TimerCancel();
        btnParStrBandSet_Rx_max.TimerCancel();
        btnParStrBandSet_T_min.TimerCancel();
        btnParStrBandSet_T_max.TimerCancel();

    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is true only after onServiceConnected, and onPause clears it, so every
        // resume after a pause calls doBindService again.
        if(mIsBounding == false) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            // On the first resume the service is still null because binding is asynchronous, so
            // ResendResume is only called on later resumes.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared on pause; the connect flag is set again only by cb_IsConn, the
        // binding flag by onServiceConnected.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 100 ms ticks; since this activity finishes below, a later visit creates a new
        // instance with a new Timer in onCreate.
        this.timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // The activity never survives being stopped: leaving the screen in any way ends it, and
        // returning rebuilds it from onCreate.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService is guarded by mIsBound, so this does nothing when the back button or
        // cb_Finish has already unbound.
        doUnbindService();
    }

    /**
     * mIsBound becomes true as soon as bindService is requested; mBluetoothLeService is only set
     * later in onServiceConnected.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class),
                mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * mIsBound guards doUnbindService; mIsBounding records that onServiceConnected has run and is
     * cleared in onPause and onServiceDisconnected.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doUnbindService() {
        // The service's BLE link is closed before unbinding, while the reference is still usable;
        // mIsBound is then cleared so repeat calls skip both steps.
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
     * On connect, takes the service from its local binder, registers cbBLEServ before opening BLE
     * so that callbacks from the new link reach this activity, then marks the binding complete.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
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

    /**
     * Runs on the Timer's background thread and only posts an empty message, leaving all view work
     * to handler_tim on the UI thread.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

}
