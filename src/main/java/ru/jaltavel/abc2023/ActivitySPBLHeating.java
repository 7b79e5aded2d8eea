/*
 * Shows four heating parameters of the selected BLE device and lets the user change three of them.
 * onCreate writes this screen's reply lengths and characteristic into GlobalParam, builds the
 * BtnParamString rows and starts a 100 ms timer. onResume binds BluetoothLeService, whose callback
 * hands each reply to ParsingAnswerServer; that method stores the values in GlobalParam.param and
 * redraws the rows. An edit arrives through BtnParamStringCallback, which sends a 12-byte write
 * frame, marks the parameter as waiting (state 1) and redraws. The list stays hidden until a timer
 * tick finds the service connected, and onStop cancels every timer and finishes the screen.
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

public class ActivitySPBLHeating extends AppCompatActivity
{
    public final String TAG = "ActivitySPBLHeating";
    private TextView mTextView;
    /**
     * Both are reloaded on every RefreshStateParam call; anim is the rotation each row shows while
     * its parameter is in state 1.
     */
    Animation anim, anim_small;

    private String mDeviceAddress, mDeviceName;
    AnimationDrawable mAnimation;

    //--- таймер ---------------------------------
    private Timer timer;
    /**
     * Timer runs its task on a background thread, so each tick is posted to this Handler and
     * TimerTick runs on the thread that created it (onCreate's thread), where views may be
     * changed.
     */
    private Handler handler_tim;
    //---------------------------------------------


    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos; //позиция на checkBox


    /**
     * Reply length expected for a read; ParsingAnswerServer reads up to index 35, so it needs all
     * 36 bytes.
     */
    private static final int LEN_WAIT_READ = 36;
    /**
     * Copied to GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the resend queue
     * as the write reply length.
     */
    private static final int LEN_WAIT_WRITE = 1;

    //-------------------------------------------------------------------
    private LinearLayout LL_SPBLSetting_List;

    /**
     * Each row is tied to one index into GlobalParam.param (38, 186, 185, 210); the same number
     * comes back as code_device in BtnParamStringCallback.
     */
    private BtnParamString btnParStrHeatPrior;
    private BtnParamString btnParStrHeatCarrierCtrl;
    private BtnParamString btnParStrHeatDeltaT;
    private BtnParamString btnParStrAdcTemper2;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // These static GlobalParam fields hold the current screen's settings, so they are set
        // before any request is sent from here.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ_HEATING;


        //---- сработок таймера -----------------------------------------------------
        handler_tim = new Handler()
        {
            public void handleMessage(Message msg)
            {
                ActivitySPBLHeating.this.TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then every 100 ms, until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //----------------------------------------------------------------------------

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The name shown in the header comes from ActivityMainWin.GetDeviceMyName, given the
        // address and the device's own name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // The two on/off rows also get GlobalParam.OnOffStr, and their display methods index that
        // array with the parameter value.
        btnParStrHeatPrior = new BtnParamString(this, 38, "Приор.нагрев:", 19, GlobalParam.OnOffStr);
        btnParStrHeatCarrierCtrl = new BtnParamString(this, 186, "Контр.теплонос.:", 19, GlobalParam.OnOffStr);
        btnParStrHeatDeltaT = new BtnParamString(this, 185, "Дельта.т.теплосъема:", 2);
        btnParStrAdcTemper2 = new BtnParamString(this, 210, "Температура t2:", 36);

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrHeatPrior);
        LL_SPBLSetting_List.addView(btnParStrHeatCarrierCtrl);
        LL_SPBLSetting_List.addView(btnParStrHeatDeltaT);
        LL_SPBLSetting_List.addView(btnParStrAdcTemper2);
        // Stays hidden until TimerTick sees the service connected; nothing hides it again
        // afterwards.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // The callback is registered through a static method of BtnParamString, not on each row.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        //--------- сброс состояния параметров ------------------------------
        GlobalParam.SetParamStateAllRCV();
        // Draws every row in its reset state before the first reply arrives.
        RefreshStateParam();
        //-------------------------------------------------------------------

        //---- нажатие кнопки назад --------------------------------------------------------
        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        // Unbinds and opens ActivitySPBLSetting; if unbinding throws, the exception is dropped and
        // the new screen is not started.
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLHeating.this, ActivitySPBLSetting.class);
                    startActivity(intent);
                }
                catch(Exception e)
                {
                }
            }
        });

    }

    /**
     * Same steps as the back button. super.onBackPressed is not called, so the default back action
     * does not run.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            doUnbindService();
            Intent intent = new Intent(ActivitySPBLHeating.this, ActivitySPBLSetting.class);
            startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }

    //-------------------------------------------------------------------------------------------------------
    private BluetoothLeService mBluetoothLeService;

    /**
     * Service callbacks: received frames go to ParsingAnswerServer, a finish request unbinds and
     * closes the screen, and icon states go to IconConnectStateDisp.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] buff)
        {
            ParsingAnswerServer(buff);
        }

        @Override
        public void cb_Finish()
        {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state)
        {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };

    //--------------------------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int state) //0 - нет соединения, 1 - соединение, 2 - соединено
    {
        // A state value other than 0, 1 or 2 leaves the icon unchanged.
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if(state == 0)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The AnimationDrawable is fetched from the background after setBackgroundResource,
            // because only that instance can be started.
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //-------------------------------------------------------------------------------------------------------------
    boolean mIsBound = true, mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder gives the service instance; the callbacks are registered before OpenBLE
            // so that replies can reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //-------------------------------------------------------------------------------------------------------
    private void HeatPrior_disp(Animation anim)
    {
        // State 2 shows the value as OnOffStr[value], state 1 shows the spinning wait icon, and
        // any other state shows "--". For example, state 2 with value 1 shows OnOffStr[1]; the
        // value must be a valid index into that array.
        if(GlobalParam.param[38].GetState() == 2)
        {
            btnParStrHeatPrior.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[38].GetVal()]);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[38].GetState() == 1)
        {
            // The spin repeats until a later redraw leaves state 1 and calls clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrHeatPrior.getIVParamVal_wait().startAnimation(anim);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrHeatPrior.getTVParamVal().setText("--");
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
    }

    private void HeatCarrierCtrl_disp(Animation anim)
    {
        // Same three-way display as HeatPrior_disp, for parameter 186.
        if(GlobalParam.param[186].GetState() == 2)
        {
            btnParStrHeatCarrierCtrl.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[186].GetVal()]);
            btnParStrHeatCarrierCtrl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatCarrierCtrl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatCarrierCtrl.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[186].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrHeatCarrierCtrl.getIVParamVal_wait().startAnimation(anim);
            btnParStrHeatCarrierCtrl.getTVParamVal().setVisibility(View.GONE);
            btnParStrHeatCarrierCtrl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrHeatCarrierCtrl.getTVParamVal().setText("--");
            btnParStrHeatCarrierCtrl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatCarrierCtrl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatCarrierCtrl.getIVParamVal_wait().clearAnimation();
        }
    }

    private void HeatDeltaT_disp(Animation anim)
    {
        if(GlobalParam.param[185].GetState() == 2)
        {
            // Unlike the on/off rows, this row shows the parameter's own text from GetValStr.
            btnParStrHeatDeltaT.getTVParamVal().setText(GlobalParam.param[185].GetValStr());
            btnParStrHeatDeltaT.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatDeltaT.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatDeltaT.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[185].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrHeatDeltaT.getIVParamVal_wait().startAnimation(anim);
            btnParStrHeatDeltaT.getTVParamVal().setVisibility(View.GONE);
            btnParStrHeatDeltaT.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrHeatDeltaT.getTVParamVal().setText("--");
            btnParStrHeatDeltaT.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatDeltaT.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatDeltaT.getIVParamVal_wait().clearAnimation();
        }
    }


    private void AdcTemper2_disp(Animation anim)
    {
        // callingBack has no branch for 210, so a change reported for this row sends nothing; its
        // value only comes from replies.
        if(GlobalParam.param[210].GetState() == 2)
        {
            btnParStrAdcTemper2.getTVParamVal().setText(GlobalParam.param[210].GetValStr());
            btnParStrAdcTemper2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAdcTemper2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAdcTemper2.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[210].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAdcTemper2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAdcTemper2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAdcTemper2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrAdcTemper2.getTVParamVal().setText("--");
            btnParStrAdcTemper2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAdcTemper2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAdcTemper2.getIVParamVal_wait().clearAnimation();
        }
    }


    //--------------------------------------------------------------------------------------------------------

    private void RefreshStateParam()
    {
        // Reloads both animations and then redraws all four rows from their current states.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        HeatPrior_disp(anim);
        HeatCarrierCtrl_disp(anim);
        HeatDeltaT_disp(anim);
        AdcTemper2_disp(anim);
    }

    //--------------------------------------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int value)
    {
        byte pass_b0, pass_b1, pass_b2, pass_b3, pass_b4;
        // getBytes uses the platform default charset; the password must give at least five bytes,
        // or reading pass_b[4] throws.
        byte[] pass_b = GlobalParam.ble_password.getBytes();
        pass_b0 = pass_b[0];
        pass_b1 = pass_b[1];
        pass_b2 = pass_b[2];
        pass_b3 = pass_b[3];
        pass_b4 = pass_b[4];

        //******************************************************************************************
        byte[] buff = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, (byte) 0x00, (byte) 0x00,   //0,1,2
                pass_b0, pass_b1, pass_b2, pass_b3, pass_b4,                                        //3,4,5,6,7
                (byte) (addr_elem >> 8 & 0xff), (byte) (addr_elem & 0xff),                             //8,9
                (byte) (value >> 8 & 0xff), (byte) (value & 0xff)};                                      //10,11
        //******************************************************************************************
        if(mBluetoothLeService != null)
        {
            // The frame is queued only while the link reports STATE_CONNECTED, but the delay flag
            // below is set even when it is not.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(buff, buff.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The next ParsingAnswerServer call then skips resetting states and only clears this
            // flag, so the edited row keeps its wait icon for one more reply. The reply after that
            // resets all states and redraws.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //----------------------------------------------------------------------------------------------------
    private void SetDispParam()
    {

    }


    //*************************************************************************
    //--- таймер ------------------------------------
    void TimerTick()
    {
        // Runs every 100 ms on the Handler's thread; once isConnected is true, the list is shown.
        if(mBluetoothLeService != null)
        {
            if(mBluetoothLeService.isConnected())
            {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //---- вызов задачи таймера ------------------------------------------------
    class UpdateTimeTask extends TimerTask
    {
        /**
         * Runs on the Timer's thread and only posts an empty message, which the Handler turns into
         * TimerTick.
         */
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }

    private boolean flDelayRefreshStatus;

    //=============================================================
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Frame layout as read here: bytes 10, 9 and 8 are shown joined with colons; bytes 26 and
        // 27 are the two on/off values; 28–33 are the value, min and max of 185; 34–35 are the
        // value of 210.
        int i = rx_mess.length;

        int temp_b15 = ((byte) (0x00ff & rx_mess[15]));
        int temp_b16 = ((byte) (0x00ff & rx_mess[16]));
        int temp_b17 = ((byte) (0x00ff & rx_mess[17]));
        int temp_b18 = ((byte) (0x00ff & rx_mess[18]));
        int temp_b19 = ((byte) (0x00ff & rx_mess[19]));
        int temp_b20 = ((byte) (0x00ff & rx_mess[20]));
        int temp_b21 = ((byte) (0x00ff & rx_mess[21]));
        int temp_b22 = ((byte) (0x00ff & rx_mess[22]));
        int temp_b23 = ((byte) (0x00ff & rx_mess[23]));
        int temp_b24 = ((byte) (0x00ff & rx_mess[24]));

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // The single-byte fields pass a zero first byte. Parameter 185 also takes its min and max
        // from the reply.
        GlobalParam.param[38].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        GlobalParam.param[186].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[27]));
        GlobalParam.param[185].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[185].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[185].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[210].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));

        // Reads the flag that SendReqSaveParam set on the service. While it is set, stored values
        // are updated but the rows are not redrawn for this reply.
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            // All states are reset through SetParamStateAllYes before the redraw, so wait icons
            // stop here.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Cancels each row's own timer; called from onStop together with the activity timer.
     */
    private void btnFinish()
    {
        btnParStrHeatPrior.TimerCancel();
        btnParStrHeatCarrierCtrl.TimerCancel();
        btnParStrHeatDeltaT.TimerCancel();
        btnParStrAdcTemper2.TimerCancel();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binding is asynchronous, so on the first resume mBluetoothLeService is still null.
        // ResendResume then runs only on later resumes, when the service from the earlier binding
        // is still held.
        if(!mIsBounding)
        {
            doBindService();
        }
        if(mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding makes the next onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;

        if(mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A cancelled Timer cannot be scheduled again, and finish() right after it ensures this
        // instance is not shown again with its timers stopped.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // If the back path already unbound, mIsBound is false and this call does nothing.
        doUnbindService();
    }


    //------------------------------------------------------------
    void doBindService()
    {
        Intent serv_intent = new Intent(this, BluetoothLeService.class);
        bindService(serv_intent, mServiceConnection, 1);  //Context.BIND_AUTO_CREATE ....т.е. это значение или 1
        // Set whether or not bindService succeeded.
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //------------------------------------------------------------
    void doUnbindService()
    {
        // CloseBLE runs before the connection is detached. Clearing mIsBound makes a second call,
        // such as from onDestroy after the back button, do nothing.
        if(mIsBound)
        {
            if(mBluetoothLeService != null)
            {
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //*************************************************************************************

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int code_device, int param_new_val)  //изменение параметра ексчейнджем
        {
            if(code_device == 38)
            {
                SendReqSaveParam(3578, param_new_val);
                GlobalParam.param[38].SetState(1);
                RefreshStateParam();
                HeatPrior_disp(anim);
            }
            else if(code_device == 186)
            {
                SendReqSaveParam(3568, param_new_val);
                GlobalParam.param[186].SetState(1);
                RefreshStateParam();
                HeatCarrierCtrl_disp(anim);
            }
            else if(code_device == 185)
            {
                SendReqSaveParam(3567, param_new_val);
                GlobalParam.param[185].SetState(1);
                RefreshStateParam();
                HeatDeltaT_disp(anim);
            }
        }

        /**
         * The goto, command and string events do nothing on this screen.
         */
        @Override
        public void callingBackGoto(int code_device)
        {
        }

        @Override
        public void callingBackCommand(int code_device, int command)
        {
        }

        @Override
        public void callingBackString(int code_device, byte[] password)
        {
        }
    }
}
