/*
 * Shows and edits six pH, Cl and Rx limit values on a device reached through a bound
 * BluetoothLeService. onCreate builds six BtnParamString rows backed by GlobalParam.param[56] to
 * param[61] and starts a 100 ms timer. onResume binds the service, which opens BLE once connected
 * and then delivers answers through cbBLEServ. Each answer is parsed into GlobalParam.param and
 * redrawn, and each edit from a row becomes a write packet that marks its param as pending and
 * shows a spinner until a later answer refreshes it. Leaving the screen unbinds the service, which
 * closes BLE first, and onStop cancels the timer and finishes the activity.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothAdapter;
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

public class ActivityJuniorProBandSet extends AppCompatActivity
{
    public final String TAG = ActivityJuniorProBandSet.class.getSimpleName();

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set true by the service's cb_IsConn callback and cleared in onPause, so it only reflects a
     * connection reported since the last resume.
     */
    private boolean fl_is_connected = false;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list= new ArrayList<CheckBox>();
    private BtnParamString btnParStrBandSet_pH_min;
    private BtnParamString btnParStrBandSet_pH_max;
    private BtnParamString btnParStrBandSet_Cl_min;
    private BtnParamString btnParStrBandSet_Cl_max;
    private BtnParamString btnParStrBandSet_Rx_min;
    private BtnParamString btnParStrBandSet_Rx_max;
    private LinearLayout LL_JuniorProSetting_List;

    private Handler handler_tim;
    private Timer timer;

    private boolean flDelayRefreshStatus;

    Animation anim, anim_small;
    AnimationDrawable mAnimation;

    private TextView mTextView;

    private final static int LEN_WAIT_READ = 70;
    private final static int LEN_WAIT_WRITE = 1;

    /**
     * Callbacks the service invokes after SetInterfaceCB in onServiceConnected; they route parsed
     * answers, finish requests and connection icon states back into this activity.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        public void cb_SendToParse(byte[] readBytes){
            ParsingAnswerServer(readBytes);
        };

        // Unbinding before finish() lets doUnbindService close BLE while mBluetoothLeService is
        // still set.
        public void cb_Finish(){
            doUnbindService();
            finish();
        };

        public void cb_IconState(int state){
            IconConnectStateDisp(state);
        };

        public void cb_IsConn(){
            fl_is_connected = true;
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_junior_pro_setting);

        // These shared GlobalParam fields are written before the service is bound, so by the time
        // it connects they already hold this screen's wait lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;

        // The Handler is created on the UI thread, so messages posted from the Timer thread make
        // TimerTick run there and touch views safely.
        handler_tim = new Handler(){    // инициализация таймера для обслуживания обновления экрана
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Fires immediately and then every 100 ms until timer.cancel() in onStop.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Requires GlobalParam.BLE_Sel_Device to have been chosen earlier; the address is also
        // stored in GlobalParam.currDeviceAddress for shared use.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName =  ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProSetting_TopNamePool;
        TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProSetting_TopAddrPool;
        TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row is tied to one GlobalParam.param index (56 to 61); callingBack later receives
        // that same index to decide which device address to write.
        btnParStrBandSet_pH_min     = new BtnParamString(this, 56, "pH уст. мин:",2);
        btnParStrBandSet_pH_max     = new BtnParamString(this, 57, "pH уст. макс:",2);
        btnParStrBandSet_Cl_min        = new BtnParamString(this, 58, "Cl уст. мин:",2);
        btnParStrBandSet_Cl_max        = new BtnParamString(this, 59, "Cl уст. макс:",2);
        btnParStrBandSet_Rx_min     = new BtnParamString(this, 60, "Rx уст. мин:",2);
        btnParStrBandSet_Rx_max     = new BtnParamString(this, 61, "Rx уст. макс:",2);

        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);

        LL_JuniorProSetting_List.addView(btnParStrBandSet_pH_min);
        LL_JuniorProSetting_List.addView(btnParStrBandSet_pH_max);
        LL_JuniorProSetting_List.addView(btnParStrBandSet_Cl_min);
        LL_JuniorProSetting_List.addView(btnParStrBandSet_Cl_max);
        LL_JuniorProSetting_List.addView(btnParStrBandSet_Rx_min);
        LL_JuniorProSetting_List.addView(btnParStrBandSet_Rx_max);

        // Hidden until TimerTick sees the service connected, so the user cannot edit limits before
        // a link exists.
        LL_JuniorProSetting_List.setVisibility(View.GONE);

        final BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a static initializer, so edits from all six rows
        // arrive in BtnParamStringCallback.callingBack.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Marks every param with the initial state and draws the rows once before any answer has
        // been parsed.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        final ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                try {
                    // Unbinding closes BLE before the service screen is started; this activity
                    // then finishes itself in onStop.
                    doUnbindService();

                    final Intent intent = new Intent(ActivityJuniorProBandSet.this, ActivityJuniorProService.class);
                    startActivity(intent);
                }
                catch (Exception e) {}
            }
        });
    }

    /**
     * Same path as the back image button: the default back behaviour is replaced by unbinding and
     * opening ActivityJuniorProService.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();

            final Intent intent = new Intent(ActivityJuniorProBandSet.this, ActivityJuniorProService.class);
            startActivity(intent);
        }
        catch (Exception e) {}
    }

    /**
     * Maps a service state code to the connection icon: 0 shows the looping anim_connect drawable,
     * 1 the connecting image and 2 the connected image; any other code leaves the icon unchanged.
     */
    synchronized  private void IconConnectStateDisp(int connect_fl)
    {
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
        if(connect_fl == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background must be set first, because getBackground() returns the
            // AnimationDrawable that has to be started explicitly.
            mAnimation =(AnimationDrawable)IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if(connect_fl == 1) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(connect_fl == 2) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws row 56 from its state: 2 shows the stored value text, 1 hides the text and spins the
     * wait icon forever, and any other state shows the placeholder "-.-"; the other five *_disp
     * methods follow the same rule for their own index.
     */
    private void BandSet_pH_min_disp(Animation animation)
    {
        if(GlobalParam.param[56].GetState()==2)
        {
            btnParStrBandSet_pH_min.getTVParamVal().setText(GlobalParam.param[56].GetValStr());
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            // Clearing the animation matters because state 1 started it with an infinite repeat
            // count, so it would otherwise keep running on the hidden icon.
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[56].GetState()==1)
        {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().startAnimation(animation);
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_pH_min.getTVParamVal().setText("-.-");
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_pH_max_disp(Animation animation)
    {
        if(GlobalParam.param[57].GetState()==2)
        {
            btnParStrBandSet_pH_max.getTVParamVal().setText(GlobalParam.param[57].GetValStr());
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[57].GetState()==1)
        {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().startAnimation(animation);
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_pH_max.getTVParamVal().setText("-.-");
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_Cl_min_disp(Animation animation)
    {
        if(GlobalParam.param[58].GetState()==2)
        {
            btnParStrBandSet_Cl_min.getTVParamVal().setText(GlobalParam.param[58].GetValStr());
            btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[58].GetState()==1)
        {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().startAnimation(animation);
            btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            // The Cl rows use "-.--" and the Rx rows "---" as placeholders, unlike the "-.-" used
            // for the pH rows.
            btnParStrBandSet_Cl_min.getTVParamVal().setText("-.--");
            btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_Cl_max_disp(Animation animation)
    {
        if(GlobalParam.param[59].GetState()==2)
        {
            btnParStrBandSet_Cl_max.getTVParamVal().setText(GlobalParam.param[59].GetValStr());
            btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[59].GetState()==1)
        {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().startAnimation(animation);
            btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_Cl_max.getTVParamVal().setText("-.--");
            btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_Rx_min_disp(Animation animation)
    {
        if(GlobalParam.param[60].GetState()==2)
        {
            btnParStrBandSet_Rx_min.getTVParamVal().setText(GlobalParam.param[60].GetValStr());
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[60].GetState()==1)
        {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().startAnimation(animation);
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_Rx_min.getTVParamVal().setText("---");
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_Rx_max_disp(Animation animation)
    {
        if(GlobalParam.param[61].GetState()==2)
        {
            btnParStrBandSet_Rx_max.getTVParamVal().setText(GlobalParam.param[61].GetValStr());
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[61].GetState()==1)
        {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().startAnimation(animation);
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrBandSet_Rx_max.getTVParamVal().setText("---");
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both rotate animations on each call and passes the same anim instance to all six
     * rows, so every pending row shares one spinner animation.
     */
    private void RefreshStateParam(){

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BandSet_pH_min_disp(anim);
        BandSet_pH_max_disp(anim);
        BandSet_Cl_min_disp(anim);
        BandSet_Cl_max_disp(anim);
        BandSet_Rx_min_disp(anim);
        BandSet_Rx_max_disp(anim);
    }

    /**
     * Builds a 12-byte write packet: device code, two zero bytes, the first five bytes of the
     * password, then the address and the value as big-endian 16-bit pairs. The password must
     * therefore encode to at least five bytes.
     */
    private void SendReqSaveParam(int addr_elem, int value){
        byte[] pass = GlobalParam.ble_password.getBytes();

        byte[] data_write = { GlobalParam.BLE_CODE_DEV_CURR,
                (byte)0x00,
                (byte)0x00,
                pass[0],
                pass[1],
                pass[2],
                pass[3],
                pass[4],
                (byte)((addr_elem>>8) & 0xFF),
                (byte)(addr_elem & 0xFF),
                (byte)((value>>8) & 0xFF),
                (byte)(value & 0xFF),
        };
        // The packet is queued only while the adapter reports STATE_CONNECTED, but the delay flag
        // is set whenever the service is bound, so the next answer will not redraw even if nothing
        // was sent.
        if(mBluetoothLeService!=null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothAdapter.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data_write, data_write.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    /**
     * Runs every 100 ms on the UI thread; it only ever makes the list visible and never hides it
     * again.
     */
    void TimerTick()
    {
        if(mBluetoothLeService!=null && mBluetoothLeService.isConnected())
        {
            LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes a device answer: bytes 10, 9 and 8 become the clock text, and each of params 56 to
     * 61 takes value, min and max from three 2-byte pairs starting at offset 22 + 6·k. Example:
     * param 58 (k = 2) reads 34/35, 36/37 and 38/39. The message must be at least 58 bytes, since
     * index 57 is read.
     */
    private void ParsingAnswerServer(byte[] rx_mess){
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte time_sec = rx_mess[15];
        byte time_min = rx_mess[16];
        byte time_hour = rx_mess[17];
        byte time_day = rx_mess[18];
        byte time_mon = rx_mess[19];
        byte time_year = rx_mess[20];
        TextView TV_JuniorProSetting_Time;
        TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // The clock text is assembled from bytes 10, 9 and 8 in that order, separated by colons.
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        GlobalParam.param[56].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[56].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[56].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));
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

        // The first answer after a write only clears the delay flag, so the pending spinner set in
        // callingBack stays up; the following answer sets every param state through
        // SetParamStateAllYes and redraws all rows.
        if(mBluetoothLeService.isFlDelayRefreshStatus()){
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }else {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
    }

    /**
     * Stops each row's own timer; called from onStop so row timers do not outlive the activity.
     */
    private void btnFinish(){
        btnParStrBandSet_pH_min.TimerCancel();
        btnParStrBandSet_pH_max.TimerCancel();
        btnParStrBandSet_Cl_min.TimerCancel();
        btnParStrBandSet_Cl_max.TimerCancel();
        btnParStrBandSet_Rx_min.TimerCancel();
        btnParStrBandSet_Rx_max.TimerCancel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection has been recorded; onPause clears mIsBounding so every
        // resume binds again.
        if(!mIsBounding) {
            doBindService();
        }

        if(mBluetoothLeService!=null){
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume call doBindService.
        fl_is_connected = false;
        mIsBounding = false;

        if(mBluetoothLeService!=null){
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The screen-update Timer is cancelled for good here; since finish() follows, the activity
        // is never resumed with a dead timer.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unbinding here covers paths that did not unbind earlier; doUnbindService does nothing
        // when mIsBound is already false.
        doUnbindService();
    }

    /**
     * mIsBound guards doUnbindService so unbindService runs once per binding, and mIsBounding is
     * true only between onServiceConnected and the next pause or disconnect.
     */
    boolean mIsBound = true, mIsBounding = false;

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**
     * Closes BLE on the service before unbinding, because mBluetoothLeService is still set at that
     * point.
     */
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

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The service is cast from the local binder, and the callbacks are attached before
            // OpenBLE so that no early answer or state change is missed.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes TimerTick, SendReqSaveParam and doUnbindService skip
            // service calls after an unexpected disconnect.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Runs on the Timer thread and only posts an empty message; all view work happens in TimerTick
     * on the handler's thread.
     */
    class UpdateTimeTask extends TimerTask
    {
        public void run(){
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Receives row edits: each param index maps to a device address stepping by 10, from 3000 for
     * param 56 up to 3050 for param 61. For example, an edit on param 59 sends address 3030.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{

        @Override
        public void callingBack(int param_num, int value) {
            if(param_num==56){
                SendReqSaveParam(3000, value);
                // Marking the param as state 1 before redrawing makes its row show the spinner
                // until a later answer resets the states.
                GlobalParam.param[56].SetState(1);
                RefreshStateParam();
                BandSet_pH_min_disp(anim);
            } else if(param_num==57){
                SendReqSaveParam(3010, value);
                GlobalParam.param[57].SetState(1);
                RefreshStateParam();
                BandSet_pH_max_disp(anim);
            } else if(param_num==58){
                SendReqSaveParam(3020, value);
                GlobalParam.param[58].SetState(1);
                RefreshStateParam();
                BandSet_Cl_min_disp(anim);
            } else if(param_num==59){
                SendReqSaveParam(3030, value);
                GlobalParam.param[59].SetState(1);
                RefreshStateParam();
                BandSet_Cl_max_disp(anim);
            } else if(param_num==60){
                SendReqSaveParam(3040, value);
                GlobalParam.param[60].SetState(1);
                RefreshStateParam();
                BandSet_Rx_min_disp(anim);
            } else if(param_num==61){
                SendReqSaveParam(3050, value);
                GlobalParam.param[61].SetState(1);
                RefreshStateParam();
                BandSet_Rx_max_disp(anim);
            }
        }

        /**
         * String, command and goto events from the rows do nothing on this screen.
         */
        @Override
        public void callingBackString(int param_num, byte[] value) {
        }

        @Override
        public void callingBackCommand(int param_num, int value) {
        }

        @Override
        public void callingBackGoto(int param_num) {
        }
    }
}
