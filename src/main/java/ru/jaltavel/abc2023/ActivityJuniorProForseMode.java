/*
 * Shows and edits five forced-mode settings of the selected BLE device, each a BtnParamString row
 * tied to one of GlobalParam.param[79] to param[83]. Frames from BluetoothLeService reach
 * ParsingAnswerServer through cbBLEServ, which copies bytes 22 to 26 into those params and redraws
 * the rows. A row edit reaches BtnParamStringCallback.callingBack, which queues a 12-byte write
 * frame, puts that param into state 1 so its row shows a spinner, and makes the next frame skip
 * the redraw. A 100 ms timer reveals the list once the service is connected; the service is bound
 * in onResume and unbound on leaving.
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
 * Lifecycle order matters: onCreate sets globals, builds the rows and starts the timer; onResume
 * binds; onPause pauses resending and clears mIsBounding; onStop cancels timers and finishes the
 * activity; onDestroy unbinds if still bound.
 */
public class ActivityJuniorProForseMode extends AppCompatActivity
{
    /**
     * Log tag for every Log.v call in this class.
     */
    public final String TAG = "ActivityJuniorProForseMode";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate, so it becomes the current read wait
     * length while this screen is open.
     */
    private static final int LEN_WAIT_READ  = 29;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to
     * ResendsetDataToQueue.
     */
    private static final int LEN_WAIT_WRITE = 1;

    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Set by cb_IsConn when the service reports a connection and reset to false in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Null before onServiceConnected and after onServiceDisconnected; the timer, write and
     * lifecycle paths check it, while ParsingAnswerServer is only reached through the callback the
     * service holds, registered once this field is set.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Holds the five rows; hidden in onCreate and made visible by TimerTick, which never hides it
     * again.
     */
    private LinearLayout LL_JuniorProSetting_List;

    /**
     * Row for param[79], the only one whose values index ForseMode_pH; the other four rows index
     * GlobalParam.ForseMode.
     */
    private BtnParamString btnParStrForseMode_pH;
    private BtnParamString btnParStrForseMode_Cl;
    private BtnParamString btnParStrForseMode_o2;
    private BtnParamString btnParStrForseMode_Floc;
    private BtnParamString btnParStrForseMode_Alg;

    private ArrayList<CheckBox>  check_box_list = new ArrayList<>();
    private int check_pos;

    private boolean flDelayRefreshStatus;

    private TextView mTextView;

    /**
     * Rotation loaded anew on each RefreshStateParam and shared by every *_disp call as the
     * spinner animation, so a repeat count set for one row applies to all rows using it.
     */
    Animation anim;
    Animation anim_small;
    /**
     * Frame animation started by IconConnectStateDisp for icon state 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Created in onCreate on the main thread; the timer thread posts to it so the view change in
     * TimerTick happens on the main thread.
     */
    private Handler handler_tim;
    /**
     * Runs UpdateTimeTask every 100 ms; cancelled in onStop and never restarted.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The layout must contain every view id looked up below; a missing id gives null and the
        // later setText, addView or setVisibility throws.
        setContentView(R.layout.activity_junior_pro_setting);

        // These globals are set before onResume binds the service, so the write wait length passed
        // in SendReqSaveParam and the characteristic chosen here are already in place for this
        // screen.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
	    GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;
        
        // The timer runs on its own thread; each tick sends message 0 here and handleMessage calls
        // TimerTick on the thread that created this handler.
        handler_tim = new Handler() 
        {
            @Override
            public void handleMessage(Message msg) 
            {
                TimerTick();

            }
        };
        timer = new Timer();
        // Zero initial delay, then a tick every 100 ms until onStop cancels it.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        //===========================================================
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The shown name comes from ActivityMainWin.GetDeviceMyName, given the address and the
        // device's own name; GlobalParam.BLE_Sel_Device must already be set, or the line above
        // throws.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        //==========================================================
        btnParStrForseMode_pH = new BtnParamString(this, 79, "pH:", 19, GlobalParam.ForseMode_pH);
        // Each row takes its param index, a label, the same 19, and the array its value indexes;
        // the ids 79 to 83 used here must match the ids handled in callingBack.
        btnParStrForseMode_Cl = new BtnParamString(this, 80, "Cl:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_o2 = new BtnParamString(this, 81, "o2:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Floc = new BtnParamString(this, 82, "Floc:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Alg = new BtnParamString(this, 83, "Alg:", 19, GlobalParam.ForseMode);

        // Rows are added in display order pH, Cl, o2, Floc, Alg.
        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProSetting_List.addView(btnParStrForseMode_pH);
        LL_JuniorProSetting_List.addView(btnParStrForseMode_Cl);
        LL_JuniorProSetting_List.addView(btnParStrForseMode_o2);
        LL_JuniorProSetting_List.addView(btnParStrForseMode_Floc);
        LL_JuniorProSetting_List.addView(btnParStrForseMode_Alg);

        // Stays GONE until TimerTick sees isConnected, so no row can be tapped before a link
        // exists.
        LL_JuniorProSetting_List.setVisibility(View.GONE);
        //==========================================================

        GlobalParam.param[79].SetValMin(0);
        // Each param gets min 0 and a max equal to its label array's length, not its last index: a
        // four-entry array gives max 4.
        GlobalParam.param[79].SetValMax(GlobalParam.ForseMode_pH.length);
        GlobalParam.param[80].SetValMin(0);
        GlobalParam.param[80].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[81].SetValMin(0);
        GlobalParam.param[81].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[82].SetValMin(0);
        GlobalParam.param[82].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[83].SetValMin(0);
        GlobalParam.param[83].SetValMax(GlobalParam.ForseMode.length);

        //------------------------------------------------------------------
        // Init  BtnParamStringCBInit
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Resets every param state through SetParamStateAllRCV and draws once, so the rows reflect
        // those states before any frame arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //========================================
        // =========== Back to Prev Acivity =====================
        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        // Unbinds first (doUnbindService closes BLE) and then opens ActivityJuniorProService; any
        // exception is swallowed, and this activity itself is finished later in onStop.
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProForseMode.this, ActivityJuniorProService.class);
                    startActivity(intent);
                }
                catch(Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Same path as the on-screen back button; super.onBackPressed is not called, so the
        // default finish does not happen here and onStop finishes the activity instead.
        try
        {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorProForseMode.this, ActivityJuniorProService.class);
            startActivity(intent);
        } catch(Exception e)
        {
        }
    }

    //==============================================================================================
    //==============================================================================================
    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            // Only posts to handler_tim; no views are touched on the timer thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    //----------------------------------------------------------------------------------------------
    void TimerTick()
    {
        // Polled every 100 ms; it only ever sets the list visible, so a later disconnect leaves it
        // shown.
        if(mBluetoothLeService != null)
        {
            if(mBluetoothLeService.isConnected())
            {
                //-----------------------------------------
                LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
                //-----------------------------------------
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int val)
    {
        // Maps the service's icon state to a background: 0 starts the anim_connect frame
        // animation, 1 shows connecting, 2 shows is_connect, and any other value leaves the icon
        // unchanged. Synchronized on the activity.
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);

        if(val == 0)
        {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast needs anim_connect to inflate as an AnimationDrawable; any other drawable
            // type throws ClassCastException.
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(val == 1)
        {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(val == 2)
        {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void ForseMode_pH_disp(Animation anim)
    {
        // State 2 shows the label for the stored value, state 1 shows a spinning wait icon, and
        // any other state shows "---". Example: state 2 with value 1 shows ForseMode_pH[1]; value
        // -1, or a value equal to ForseMode_pH.length, shows "---".
        if(GlobalParam.param[79].GetState() == 2)
        {
            if(GlobalParam.param[79].GetVal() >= 0 && GlobalParam.param[79].GetVal() < GlobalParam.ForseMode_pH.length)
                btnParStrForseMode_pH.getTVParamVal().setText(GlobalParam.ForseMode_pH[GlobalParam.param[79].GetVal()]);
            else
                btnParStrForseMode_pH.getTVParamVal().setText("---");
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            // Detaches the rotation started in the state-1 branch.
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[79].GetState() == 1)
        {
            // Sets the repeat count on the shared anim object, so every row spinning with it
            // repeats forever.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_pH.getTVParamVal().setText("---");
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void ForseMode_Cl_disp(Animation anim)
    {
        // Same three states as the pH row, for param[80] with labels from ForseMode.
        if(GlobalParam.param[80].GetState() == 2)
        {
            if(GlobalParam.param[80].GetVal() >= 0 && GlobalParam.param[80].GetVal() < GlobalParam.ForseMode.length)
                btnParStrForseMode_Cl.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[80].GetVal()]);
            else
                btnParStrForseMode_Cl.getTVParamVal().setText("---");
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[80].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_Cl.getTVParamVal().setText("---");
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void ForseMode_o2_disp(Animation anim)
    {
        // Same as the Cl row, for param[81].
        if(GlobalParam.param[81].GetState() == 2)
        {
            if(GlobalParam.param[81].GetVal() >= 0 && GlobalParam.param[81].GetVal() < GlobalParam.ForseMode.length)
                btnParStrForseMode_o2.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[81].GetVal()]);
            else
                btnParStrForseMode_o2.getTVParamVal().setText("---");
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[81].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_o2.getTVParamVal().setText("---");
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void ForseMode_Floc_disp(Animation anim)
    {
        // Same as the Cl row, for param[82].
        if(GlobalParam.param[82].GetState() == 2)
        {
            if(GlobalParam.param[82].GetVal() >= 0 && GlobalParam.param[82].GetVal() < GlobalParam.ForseMode.length)
                btnParStrForseMode_Floc.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[82].GetVal()]);
            else
                btnParStrForseMode_Floc.getTVParamVal().setText("---");
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[82].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_Floc.getTVParamVal().setText("---");
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void ForseMode_Alg_disp(Animation anim)
    {
        // Same as the Cl row, for param[83].
        if(GlobalParam.param[83].GetState() == 2)
        {
            if(GlobalParam.param[83].GetVal() >= 0 && GlobalParam.param[83].GetVal() < GlobalParam.ForseMode.length)
                btnParStrForseMode_Alg.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[83].GetVal()]);
            else
                btnParStrForseMode_Alg.getTVParamVal().setText("---");
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[83].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_Alg.getTVParamVal().setText("---");
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void RefreshStateParam()
    {
        // New Animation instances replace anim and anim_small on every call; callingBack then
        // passes this fresh anim to one *_disp method again after the full redraw.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // Redraws all five rows from their current states, not only the row that changed.
        ForseMode_pH_disp(anim);
        ForseMode_Cl_disp(anim);
        ForseMode_o2_disp(anim);
        ForseMode_Floc_disp(anim);
        ForseMode_Alg_disp(anim);
    }

    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // Builds a write frame for one param address and value, queues it only while the link is
        // connected, and sets the service's delay flag whenever the service exists, even when
        // nothing was queued.
        String str_passw = GlobalParam.ble_password;

        // device code, two zero bytes, 5-byte password, then address and value big-endian
        byte[] data = new byte[12];
        data[0] = (byte) (GlobalParam.BLE_CODE_DEV_CURR & 0xFF);
        data[1] = 0;
        data[2] = 0;
        // Takes the first five bytes of the password's getBytes(); a password shorter than five
        // bytes throws ArrayIndexOutOfBoundsException here, which callingBack does not catch.
        data[3] = str_passw.getBytes()[0];
        data[4] = str_passw.getBytes()[1];
        data[5] = str_passw.getBytes()[2];
        data[6] = str_passw.getBytes()[3];
        data[7] = str_passw.getBytes()[4];
        // Address and value are each sent as 16 bits, high byte first; for address 3360 (0x0D20)
        // and value 2, bytes 8 to 11 are 0x0D, 0x20, 0x00, 0x02. Bits above 16 are dropped.
        data[8] = (byte) ((addr_elem >> 8) & 0xFF);
        data[9] = (byte) (addr_elem & 0xFF);
        data[10] = (byte) ((value >> 8) & 0xFF);
        data[11] = (byte) (value & 0xFF);

        if(mBluetoothLeService != null)
        {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                // Queued with type QUEUE_TYPE_BLE_WRITE and the write wait length set in onCreate.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // ParsingAnswerServer reads this flag back from the service.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void SetDispParam()
    {
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Handles one received frame; frames shorter than 27 bytes are dropped after logging,
        // since the highest index read is 26.
        int mess_len = rx_mess.length;

        android.util.Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if(mess_len < 27)
            return;

        byte index_h = rx_mess[15];
        byte index_l = rx_mess[16];
        byte index_b = rx_mess[17];
        byte index_x = rx_mess[18];
        byte index_y = rx_mess[19];
        byte index_z = rx_mess[20];

        // Device time sits in bytes 8 (seconds), 9 (minutes) and 10 (hours) and is shown as H:M:S
        // through MyConvert.ConvByteToStr.
        byte Sec  = rx_mess[8];
        byte Min  = rx_mess[9];
        byte Hour = rx_mess[10];

        //------------------------------
        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        String strTime = MyConvert.ConvByteToStr(Hour) + ":" + MyConvert.ConvByteToStr(Min) + ":" + MyConvert.ConvByteToStr(Sec);
        TV_JuniorProSetting_Time.setText(strTime);

        //------------------------------
        GlobalParam.param[79].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
        // With the line above, bytes 22 to 26 map in order to param[79] to param[83], the pH, Cl,
        // o2, Floc and Alg rows; each byte goes to ConvByteToInt with a zero first byte.
        GlobalParam.param[80].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));
        GlobalParam.param[81].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));
        GlobalParam.param[82].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[25]));
        GlobalParam.param[83].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[26]));

        // Values are always stored, but the redraw is skipped once after a write: SendReqSaveParam
        // set the flag, this frame clears it and leaves the written row's spinner, and the next
        // frame marks all states through SetParamStateAllYes and redraws.
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    //----------------------------------------------------------------------------------------------
    //************************************************************************************************
    //************************************************************************************************
    // ======== Callbacks from Service =================================================================
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        // Service callbacks, registered in onServiceConnected through SetInterfaceCB.
        public void cb_SendToParse(byte[] rx_mess)
        {
            ParsingAnswerServer(rx_mess);
        }

        public void cb_Finish()
        {
            // Unbinds (closing BLE) before finishing, like the back-button path but without
            // opening another screen.
            doUnbindService();
            finish();
        }

        public void cb_IconState(int val)
        {
            // Forwards the service's icon state code to IconConnectStateDisp.
            IconConnectStateDisp(val);
        }


        public void cb_IsConn()
        {
            // Only records the connection; the list's visibility is driven by TimerTick's
            // isConnected poll instead.
            fl_is_connected = true;
        }

    };

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onServiceDisconnected or onPause; onResume binds only
     * while it is false, so each resume after a pause calls doBindService again.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast works only when the binder is BluetoothLeService's in-process LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE, so frames and icon states produced once
            // BLE opens reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if(mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Cleared so the timer, write and lifecycle paths stop using the service; mIsBounding
            // false lets onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //==============================================================================================
    //==============================================================================================
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBackString(int type, byte[] str)
        {
        }

        @Override
        public void callingBack(int id, int val)
        {
            // Each id maps to a device address: 79 to 3360, 80 to 3350, 81 to 3380, 82 to 3370, 83
            // to 3390; other ids are ignored. After sending, the param is put into state 1 and the
            // rows redrawn so it shows a spinner until a later frame.
            if(id == 79)
            {
                SendReqSaveParam(3360, val);

                GlobalParam.param[79].SetState(1);

                RefreshStateParam();
                // Draws this row again with the anim just loaded by RefreshStateParam.
                ForseMode_pH_disp(anim);
            }
            else if(id == 80)
            {
                SendReqSaveParam(3350, val);

                GlobalParam.param[80].SetState(1);

                RefreshStateParam();
                ForseMode_Cl_disp(anim);
            }
            else if(id == 81)
            {
                SendReqSaveParam(3380, val);

                GlobalParam.param[81].SetState(1);

                RefreshStateParam();
                ForseMode_o2_disp(anim);
            }
            else if(id == 82)
            {
                SendReqSaveParam(3370, val);

                GlobalParam.param[82].SetState(1);

                RefreshStateParam();
                ForseMode_Floc_disp(anim);
            }
            else if(id == 83)
            {
                SendReqSaveParam(3390, val);

                GlobalParam.param[83].SetState(1);

                RefreshStateParam();
                ForseMode_Alg_disp(anim);
            }
        }

        @Override
        public void callingBackCommand(int id, int cmd)
        {

        }

        @Override
        public void callingBackGoto(int id)
        {
        }
    }

    private void btnFinish()
    {
        // Cancels each row's own timer; called from onStop alongside the activity timer.
        btnParStrForseMode_pH.TimerCancel();
        btnParStrForseMode_Cl.TimerCancel();
        btnParStrForseMode_o2.TimerCancel();
        btnParStrForseMode_Floc.TimerCancel();
        btnParStrForseMode_Alg.TimerCancel();
    }

    //==============================================================================================
    //****************************************************************************************************
    //****************************************************************************************************
    @Override
    protected void onResume()
    {
        super.onResume();
        android.util.Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is false on the first resume and after any pause, so a bind is requested
        // here each time.
        if(!mIsBounding)
            doBindService();

        // Skipped until onServiceConnected has set the service reference.
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    //****************************************************************************************************
    @Override
    protected void onPause()
    {
        super.onPause();
        android.util.Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Both flags are cleared; the binding itself is kept until doUnbindService.
        fl_is_connected = false;
        mIsBounding = false;

        // Forwarded to the service on every pause, the counterpart of ResendResume in onResume.
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    //****************************************************************************************************
    @Override
    protected void onStop()
    {
        super.onStop();
        // A cancelled Timer accepts no new tasks and onCreate is the only place one is made;
        // finish below makes a return to this screen create a new instance.
        timer.cancel();

        btnFinish();
        android.util.Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    //==============================================================================================
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unbinds only if still bound; after the back button or cb_Finish mIsBound is already
        // false, so nothing runs twice.
        doUnbindService();
    }

    //----------------------------------------------------------------------------------------------
    void doBindService()
    {
        // BIND_AUTO_CREATE starts the service if needed; mIsBound is set when the bind is
        // requested, before onServiceConnected arrives.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;

        android.util.Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //----------------------------------------------------------------------------------------------
    void doUnbindService()
    {
        // Guarded by mIsBound so calls from the back paths, cb_Finish and onDestroy unbind only
        // once; CloseBLE runs first while the service reference is still valid.
        if(mIsBound)
        {
            //-----------------------------------------------
            if(mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            //-----------------------------------------------
            unbindService(mServiceConnection);
            mIsBound = false;

            android.util.Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //----------------------------------------------------------------------------------------------

}
