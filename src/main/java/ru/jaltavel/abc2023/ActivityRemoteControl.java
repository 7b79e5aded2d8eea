/*
 * Shows and edits a set of Wi-Fi and server settings on the selected Bluetooth LE device, talking
 * to it through a bound BluetoothLeService. The service hands each received message to
 * ParsingAnswerServer. That method copies fixed byte ranges into GlobalParam.param entries 139 to
 * 144 and redraws the six setting rows. When the user edits a row, BtnParamStringCallback sends a
 * write request with a parameter number and the new value, then sets that entry to state 1 so a
 * spinner shows until a later answer marks all entries again. A 100 ms timer reveals the settings
 * list once the service reports a connection, and leaving the screen unbinds the service and opens
 * the activity named in the lastActivity extra.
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
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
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

public class ActivityRemoteControl extends AppCompatActivity
{
    /**
     * Log tag taken from the class name at runtime, so it follows a class rename.
     */
    public final String TAG = ActivityRemoteControl.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every use checks it for null
     * except ParsingAnswerServer, which is reached only through cbBLEServ.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Set by the service through cb_IsConn and cleared in onPause; TimerTick asks the service's
     * isConnected instead of reading this flag.
     */
    private boolean fl_is_connected = false;
    /**
     * Name of the activity that opened this one, read from the lastActivity extra; it picks the
     * screen to return to and is passed on to ActivityNotification.
     */
    private String mLastAct;
    private Timer timer;
    private Handler handler_tim;
    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; its value 90 equals the number of
     * bytes ParsingAnswerServer reads, indices 0 to 89.
     */
    private static final int LEN_WAIT_READ = 90;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which is passed with every write request queued
     * by SendReqSaveParam and SendReqSaveParamString.
     */
    private static final int LEN_WAIT_WRITE = 1;

    private TextView mTextView;
    AnimationDrawable mAnimation;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    /**
     * One row per device setting; the id given to each constructor (139 to 144) is both its
     * GlobalParam.param index and the id its callback reports.
     */
    private BtnParamString  btnParStrWiFi_APUN;
    private BtnParamString  btnParStrWiFi_APPW;
    private BtnParamString  btnParStrWiFi_serverSN;
    private BtnParamString  btnParStrWiFi_serverPW;
    private BtnParamString  btnParStrWiFi_IP_str;
    private BtnParamString  btnParStrWiFiPort;

    /**
     * Row with id 40 opens ActivityNotification through callingBackGoto instead of editing a
     * value.
     */
    private BtnParamString  btnParStrNotification;

    /**
     * Holds all seven rows; hidden in onCreate and made visible by TimerTick once the service is
     * connected.
     */
    private LinearLayout LL_DozBoxSetting_List;

    /**
     * Rotation animation reloaded by every RefreshStateParam call and reused by the callback's
     * follow-up *_disp call.
     */
    Animation anim;
    Animation anim_small;
    private boolean flDelayRefreshStatus;

    /**
     * Callbacks the service uses to reach this activity; registered in onServiceConnected before
     * OpenBLE, so events raised while opening already arrive here.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        // Hands each received message to ParsingAnswerServer, which updates GlobalParam and the
        // views.
        @Override
        public void cb_SendToParse(byte[] rx_mess)
        {
            ParsingAnswerServer(rx_mess);
        }
        // Shutdown requested by the service: closes BLE and unbinds before finishing; when
        // onDestroy runs doUnbindService again, mIsBound stops a second unbind.
        @Override
        public void cb_Finish()
        {
            doUnbindService();
            finish();
        }
        // Forwards the connection mode to IconConnectStateDisp, which handles 0, 1 and 2.
        @Override
        public void cb_IconState(int mode)
        {
            IconConnectStateDisp(mode);
        }
        // Only ever sets the flag; onPause is what clears it.
        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };

    /**
     * mIsBound guards doUnbindService so unbindService runs once per bind; mIsBounding is true
     * from onServiceConnected until the next onPause or disconnect, and onResume binds only while
     * it is false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // A missing extra leaves mLastAct null; the back handlers then throw inside their try
        // blocks, the exception is swallowed and no activity is started.
        mLastAct = getIntent().getStringExtra("lastActivity");
        // These shared GlobalParam values are set before onResume binds the service;
        // LEN_WAIT_WRITE_CURR is read back later by the write requests.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_REMOTE_CONTROL;

        // The no-argument Handler binds to the thread running onCreate, the main thread, so
        // TimerTick runs there even though the Timer fires on its own background thread; views may
        // only be changed on the main thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };
        timer = new Timer();
        // Ticks every 100 ms with no initial delay until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device is dereferenced here, so it must be non-null when this
        // activity starts; its address is also published as GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Each string row gets a character whitelist through DigitsKeyListener and a maximum
        // length through LengthFilter, here 16 characters; ParsingAnswerServer fills the matching
        // GlobalParam.param entry.
        btnParStrWiFi_APUN = new BtnParamString(this, 139, "AP user name:", 20,
                            DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz._-"),
                            InputType.TYPE_TEXT_VARIATION_PASSWORD, new InputFilter[]{ new InputFilter.LengthFilter(16) });
        btnParStrWiFi_APPW = new BtnParamString(this, 140, "AP password:", 20,
                            DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz._-"),
                            InputType.TYPE_TEXT_VARIATION_PASSWORD, new InputFilter[]{ new InputFilter.LengthFilter(16) });
        btnParStrWiFi_serverSN = new BtnParamString(this, 141, "Device SN:", 20,
                            DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"),
                            InputType.TYPE_TEXT_VARIATION_PASSWORD, new InputFilter[]{ new InputFilter.LengthFilter(6) });
        btnParStrWiFi_serverPW = new BtnParamString(this, 142, "Device PW:", 20,
                            DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"),
                            InputType.TYPE_TEXT_VARIATION_PASSWORD, new InputFilter[]{ new InputFilter.LengthFilter(8) });
        btnParStrWiFi_IP_str = new BtnParamString(this, 143, "IP:", 20,
                            DigitsKeyListener.getInstance("0123456789."), InputType.TYPE_CLASS_NUMBER, new InputFilter[]{ new InputFilter.LengthFilter(15) });
        // Port row takes up to 5 digits and reports an int through callingBack rather than bytes
        // through callingBackString.
        btnParStrWiFiPort = new BtnParamString(this, 144, "Port:", 21, DigitsKeyListener.getInstance("0123456789"),
                            InputType.TYPE_CLASS_NUMBER, new InputFilter[]{ new InputFilter.LengthFilter(5) });

        btnParStrNotification = new BtnParamString(this, 40, "ОПОВЕЩЕНИЯ", 0);

        LL_DozBoxSetting_List= findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrWiFi_APUN);
        LL_DozBoxSetting_List.addView(btnParStrWiFi_APPW);
        LL_DozBoxSetting_List.addView(btnParStrWiFi_serverSN);
        LL_DozBoxSetting_List.addView(btnParStrWiFi_serverPW);
        LL_DozBoxSetting_List.addView(btnParStrWiFi_IP_str);
        LL_DozBoxSetting_List.addView(btnParStrWiFiPort);
        LL_DozBoxSetting_List.addView(btnParStrNotification);
        // Hidden until TimerTick sees a connected service, so the rows cannot be pressed before
        // requests can be sent.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // A single callback object receives events for all rows and switches on the row id.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Sets every parameter's state through GlobalParam.SetParamStateAllRCV and draws the six
        // rows from it before any answer has been parsed.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Closes BLE and unbinds before starting the previous screen; onStop then
                    // finishes this activity.
                    doUnbindService();
                    Intent myIntent;
                    // Maps the saved activity name, ignoring case, to its class; an unknown name
                    // falls back to ActivityDozBoxService, and any exception here is caught so
                    // nothing is started.
                    if(mLastAct.equalsIgnoreCase("ActivityDozBoxService"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivityDozBoxService.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityACCService"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivityACCService.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP5Service"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivitySP5Service.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP3Service"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivitySP3Service.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP10Service"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivitySP10Service.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorProService"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivityJuniorProService.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorService"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivityJuniorService.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityDominatorService"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivityDominatorService.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySPBLService"))
                        myIntent = new Intent(ActivityRemoteControl.this, ActivitySPBLService.class);
                    else
                        myIntent = new Intent(ActivityRemoteControl.this, ActivityDozBoxService.class);
                    startActivity(myIntent);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * Replaces the default back action without calling super: it starts the previous screen
     * explicitly, and onStop finishes this activity once it is no longer visible.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            doUnbindService();
            Intent myIntent;
            // Same mapping as the on-screen back button; both chains must be changed together when
            // a caller activity is added.
            if(mLastAct.equalsIgnoreCase("ActivityDozBoxService"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivityDozBoxService.class);
            else if (mLastAct.equalsIgnoreCase("ActivityACCService"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivityACCService.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP5Service"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivitySP5Service.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP3Service"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivitySP3Service.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP10Service"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivitySP10Service.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorProService"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivityJuniorProService.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorService"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivityJuniorService.class);
            else if (mLastAct.equalsIgnoreCase("ActivityDominatorService"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivityDominatorService.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySPBLService"))
                myIntent = new Intent(ActivityRemoteControl.this, ActivitySPBLService.class);
            else
                myIntent = new Intent(ActivityRemoteControl.this, ActivityDozBoxService.class);
            startActivity(myIntent);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Mode 0 starts the frame animation, 1 shows the connecting image and 2 the connected image;
     * any other mode leaves the icon as it was.
     */
    private synchronized void IconConnectStateDisp(int mode)
    {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (mode == 0)
        {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast needs R.drawable.anim_connect to inflate as an AnimationDrawable; the
            // reference is kept in mAnimation.
            mAnimation = (AnimationDrawable)IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (mode == 1)
        {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (mode == 2)
        {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * State 2 shows the stored string, state 1 hides the text and spins the wait image, and any
     * other state shows -----. The other five *_disp methods follow the same pattern for their own
     * param index.
     */
    private void WiFiAPUN_disp(Animation a)
    {
        if (GlobalParam.param[139].GetState() == 2)
        {
            btnParStrWiFi_APUN.getTVParamVal().setText(GlobalParam.param[139].GetValString());
            btnParStrWiFi_APUN.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_APUN.getIVParamVal_wait().setVisibility(View.GONE);
            // Stops a spinner left running by an earlier state-1 call.
            btnParStrWiFi_APUN.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[139].GetState() == 1)
        {
            // INFINITE keeps the spinner turning until a later call with a different state clears
            // it.
            a.setRepeatCount(Animation.INFINITE);
            btnParStrWiFi_APUN.getIVParamVal_wait().startAnimation(a);
            btnParStrWiFi_APUN.getTVParamVal().setVisibility(View.GONE);
            btnParStrWiFi_APUN.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrWiFi_APUN.getTVParamVal().setText("-----");
            btnParStrWiFi_APUN.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_APUN.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_APUN.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WiFiAPPW_disp(Animation a)
    {
        if (GlobalParam.param[140].GetState() == 2)
        {
            btnParStrWiFi_APPW.getTVParamVal().setText(GlobalParam.param[140].GetValString());
            btnParStrWiFi_APPW.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_APPW.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_APPW.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[140].GetState() == 1)
        {
            a.setRepeatCount(Animation.INFINITE);
            btnParStrWiFi_APPW.getIVParamVal_wait().startAnimation(a);
            btnParStrWiFi_APPW.getTVParamVal().setVisibility(View.GONE);
            btnParStrWiFi_APPW.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrWiFi_APPW.getTVParamVal().setText("-----");
            btnParStrWiFi_APPW.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_APPW.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_APPW.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WiFi_serverSN_disp(Animation a)
    {
        if (GlobalParam.param[141].GetState() == 2)
        {
            btnParStrWiFi_serverSN.getTVParamVal().setText(GlobalParam.param[141].GetValString());
            btnParStrWiFi_serverSN.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_serverSN.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_serverSN.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[141].GetState() == 1)
        {
            a.setRepeatCount(Animation.INFINITE);
            btnParStrWiFi_serverSN.getIVParamVal_wait().startAnimation(a);
            btnParStrWiFi_serverSN.getTVParamVal().setVisibility(View.GONE);
            btnParStrWiFi_serverSN.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrWiFi_serverSN.getTVParamVal().setText("-----");
            btnParStrWiFi_serverSN.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_serverSN.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_serverSN.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WiFi_serverPW_disp(Animation a)
    {
        if (GlobalParam.param[142].GetState() == 2)
        {
            btnParStrWiFi_serverPW.getTVParamVal().setText(GlobalParam.param[142].GetValString());
            btnParStrWiFi_serverPW.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_serverPW.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_serverPW.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[142].GetState() == 1)
        {
            a.setRepeatCount(Animation.INFINITE);
            btnParStrWiFi_serverPW.getIVParamVal_wait().startAnimation(a);
            btnParStrWiFi_serverPW.getTVParamVal().setVisibility(View.GONE);
            btnParStrWiFi_serverPW.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrWiFi_serverPW.getTVParamVal().setText("-----");
            btnParStrWiFi_serverPW.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_serverPW.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_serverPW.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WiFi_IP_str_disp(Animation a)
    {
        if (GlobalParam.param[143].GetState() == 2)
        {
            btnParStrWiFi_IP_str.getTVParamVal().setText(GlobalParam.param[143].GetValString());
            btnParStrWiFi_IP_str.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_IP_str.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_IP_str.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[143].GetState() == 1)
        {
            a.setRepeatCount(Animation.INFINITE);
            btnParStrWiFi_IP_str.getIVParamVal_wait().startAnimation(a);
            btnParStrWiFi_IP_str.getTVParamVal().setVisibility(View.GONE);
            btnParStrWiFi_IP_str.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrWiFi_IP_str.getTVParamVal().setText("-----");
            btnParStrWiFi_IP_str.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFi_IP_str.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFi_IP_str.getIVParamVal_wait().clearAnimation();
        }
    }

    private void WiFiPort_disp(Animation a)
    {
        if (GlobalParam.param[144].GetState() == 2)
        {
            // The port is stored as a number through SetVal, so it is read back with GetValStr
            // instead of the GetValString used by the string rows.
            btnParStrWiFiPort.getTVParamVal().setText(GlobalParam.param[144].GetValStr());
            btnParStrWiFiPort.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFiPort.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFiPort.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[144].GetState() == 1)
        {
            a.setRepeatCount(Animation.INFINITE);
            btnParStrWiFiPort.getIVParamVal_wait().startAnimation(a);
            btnParStrWiFiPort.getTVParamVal().setVisibility(View.GONE);
            btnParStrWiFiPort.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrWiFiPort.getTVParamVal().setText("-----");
            btnParStrWiFiPort.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWiFiPort.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWiFiPort.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Loads fresh animation objects on each call and redraws all six rows, so any row in state 1
     * restarts its spinner with the new animation.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        WiFiAPUN_disp(anim);
        WiFiAPPW_disp(anim);
        WiFi_serverSN_disp(anim);
        WiFi_serverPW_disp(anim);
        WiFi_IP_str_disp(anim);
        WiFiPort_disp(anim);
    }

    /**
     * Builds a 12-byte write request: device code, 0, 0, the first five password bytes, then nom
     * and val as big-endian 16-bit values. Example: nom 3755, val 8080 gives 0x0E 0xAB 0x1F 0x90
     * at indices 8 to 11. Only the low 16 bits of val are sent.
     */
    private void SendReqSaveParam(int nom, int val)
    {
        byte[] ble_password_arr;
        byte[] data;

        // getBytes uses the platform default charset; fewer than five resulting bytes make the
        // array build throw.
        ble_password_arr = GlobalParam.ble_password.getBytes();
        data = new byte[] { GlobalParam.BLE_CODE_DEV_CURR, 0, 0, ble_password_arr[0], ble_password_arr[1], ble_password_arr[2], ble_password_arr[3], ble_password_arr[4],
                (byte)((nom >> 8) & 0xFF), (byte)(nom & 0xFF), (byte)((val >> 8) & 0xFF), (byte)(val & 0xFF) };

        // The request is queued only while connected, but the delay flag is set whenever the
        // service exists, so the next parsed answer skips its redraw even if nothing was sent.
        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    /**
     * Same header as SendReqSaveParam except byte 2 is 1, followed by all bytes of val with no
     * length field; e.g. a 6-byte val gives a 16-byte request with val at indices 10 to 15.
     */
    private void SendReqSaveParamString(int nom, byte[] val)
    {
        byte[] ble_password_arr;
        byte[] data;
        int ptr;

        ble_password_arr = GlobalParam.ble_password.getBytes();
        data = new byte[val.length + 10];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 1;
        data[3] = ble_password_arr[0];
        data[4] = ble_password_arr[1];
        data[5] = ble_password_arr[2];
        data[6] = ble_password_arr[3];
        data[7] = ble_password_arr[4];
        data[8] = (byte)((nom >> 8) & 0xFF);
        data[9] = (byte)(nom & 0xFF);
        ptr = 10;
        for (int i = 0; i < val.length; i++)
            data[ptr+i] = val[i];

        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }

    /**
     * The list is only ever made visible here; nothing in this class hides it again after a later
     * disconnect.
     */
    void TimerTick()    // Тик по таймеру: показать список после подключения
    {
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected())
        {
            LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes one answer by fixed offsets: bytes 10, 9 and 8 joined with colons into the time
     * label, then strings at 22-38 (param 139), 39-55 (140), 56-62 (141), 63-71 (142), 72-87 (143)
     * and the port from bytes 88 and 89 (144). A message shorter than 90 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int mess_len;

        mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte pack_num_first_hi = rx_mess[15];
        byte pack_num_first_lo = rx_mess[16];
        byte pack_num_prev_hi = rx_mess[17];
        byte pack_num_prev_lo = rx_mess[18];
        byte pack_num_cnt_hi = rx_mess[19];
        byte pack_num_cnt_lo = rx_mess[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        String stime = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_DozBoxSetting_Time.setText(stime);

        int ptr = 22;
        // Buffers sized to each field; data17 is reused for the two 17-byte fields, and each is
        // converted to a string before the next copy overwrites it.
        byte[] data17 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] data9 = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] data7 = {0, 0, 0, 0, 0, 0, 0};
        byte[] data16 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        for (int i = 0; i < 17; i++) data17[i] = rx_mess[ptr + i];
        GlobalParam.param[139].SetValString(MyConvert.ConvBytesToStr(data17));      // AP UN

        ptr = 39;
        for (int i = 0; i < 17; i++) data17[i] = rx_mess[ptr + i];
        GlobalParam.param[140].SetValString(MyConvert.ConvBytesToStr(data17));      // AP PW

        ptr = 56;
        for (int i = 0; i < 7; i++) data7[i] = rx_mess[ptr + i];
        GlobalParam.param[141].SetValString(MyConvert.ConvBytesToStr(data7));      // Server SN

        ptr = 63;
        for (int i = 0; i < 9; i++) data9[i] = rx_mess[ptr + i];
        GlobalParam.param[142].SetValString(MyConvert.ConvBytesToStr(data9));      // Server PW

        ptr = 72;
        for (int i = 0; i < 16; i++) data16[i] = rx_mess[ptr + i];
        GlobalParam.param[143].SetValString(MyConvert.ConvBytesToStr(data16));      // IP

        // Min and max are set on every answer, giving the port the 0 to 65535 range of a 16-bit
        // value.
        GlobalParam.param[144].SetVal(MyConvert.ConvByteToInt(rx_mess[88], rx_mess[89]));   // Port
        GlobalParam.param[144].SetValMin(0);
        GlobalParam.param[144].SetValMax(65535);

        // After a write request the service flag is true: this answer only clears it and leaves
        // states and views as they are, so the edited row keeps spinning until the following
        // answer marks all parameters and redraws. The values above are stored either way.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Calls TimerCancel on the six editable rows; the notification row is not included.
     */
    private void btnFinish()
    {
        btnParStrWiFi_APUN.TimerCancel();
        btnParStrWiFi_APPW.TimerCancel();
        btnParStrWiFi_serverSN.TimerCancel();
        btnParStrWiFi_serverPW.TimerCancel();
        btnParStrWiFi_IP_str.TimerCancel();
        btnParStrWiFiPort.TimerCancel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds again after every pause, since onPause clears mIsBounding.
        if (!mIsBounding)
            doBindService();

        // On the first resume the bind has not completed, so the reference is still null and only
        // later resumes reach ResendResume.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clears both flags so the next onResume rebinds; the service reference is kept, so
        // ResendPause here pairs with ResendResume on return.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cancels the 100 ms timer and the row timers, then finishes; a cancelled Timer cannot
        // take new tasks, and onCreate is the only place that creates one.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()// Эта активити убивается системой. Вызываем дебинд.
    {
        super.onDestroy();
        // mIsBound makes this a no-op when a back path or cb_Finish has already unbound.
        doUnbindService();
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; mBluetoothLeService stays null until
     * onServiceConnected runs later.
     */
    void doBindService()
    {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**
     * CloseBLE runs before unbindService while the reference is still usable; mBluetoothLeService
     * itself is not cleared here.
     */
    void doUnbindService()
    {
        if (mIsBound)
        {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The LocalBinder cast requires the service to run in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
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

    /**
     * Runs on the Timer thread and only posts an empty message, so TimerTick runs on the main
     * thread through handler_tim.
     */
    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Each write case sends the request, sets that entry to state 1 and redraws at once, so the
     * spinner appears before any answer arrives.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val)
        {
            switch (id)
            {
                // Port edit: sent as a 16-bit number under parameter number 3755.
                case 144:
                    SendReqSaveParam(3755, val);
                    GlobalParam.param[144].SetState(1);
                    RefreshStateParam();
                    WiFiPort_disp(anim);
                    break;
            }
        }
        /**
         * Command events are ignored on this screen.
         */
        @Override
        public void callingBackCommand(int id, int val)
        {
        }
        @Override
        public void callingBackString(int id, byte[] val)
        {
            // String edits are sent with parameter numbers 3750 to 3754 for rows 139 to 143, in
            // that order.
            switch(id)
            {
                case 139:
                    SendReqSaveParamString(3750, val);
                    GlobalParam.param[139].SetState(1);
                    RefreshStateParam();
                    WiFiAPUN_disp(anim);
                    break;
                case 140:
                    SendReqSaveParamString(3751, val);
                    GlobalParam.param[140].SetState(1);
                    RefreshStateParam();
                    WiFiAPPW_disp(anim);
                    break;
                case 141:
                    SendReqSaveParamString(3752, val);
                    GlobalParam.param[141].SetState(1);
                    RefreshStateParam();
                    WiFi_serverSN_disp(anim);
                    break;
                case 142:
                    SendReqSaveParamString(3753, val);
                    GlobalParam.param[142].SetState(1);
                    RefreshStateParam();
                    WiFi_serverPW_disp(anim);
                    break;
                case 143:
                    // The IP text is reformatted by MyConvert.ConvIPFormat before sending; the
                    // other string rows send their bytes unchanged.
                    SendReqSaveParamString(3754, MyConvert.ConvIPFormat(val));
                    GlobalParam.param[143].SetState(1);
                    RefreshStateParam();
                    WiFi_IP_str_disp(anim);
                    break;
            }
        }
        @Override
        public void callingBackGoto(int id)
        {
            switch(id)
            {
                case 40:
                    {
                        // Unbinds before opening ActivityNotification and passes on the original
                        // lastActivity value, not this activity's name.
                        doUnbindService();
                        Intent intent = new Intent(ActivityRemoteControl.this, ActivityNotification.class);
                        intent.putExtra("lastActivity", mLastAct);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }
}
