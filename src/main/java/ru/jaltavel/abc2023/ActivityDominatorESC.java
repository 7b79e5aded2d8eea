/*
 * Shows the status of one selected BLE device and routes to its work, settings and service
 * screens. onResume binds BluetoothLeService and mServiceConnection hands it cbBLEServ, after
 * which the service pushes incoming frames to ParsingAnswerServer and icon states to
 * IconConnectStateDisp. ParsingAnswerServer fills the clock, the status string and the two
 * passwords that the settings and service dialogs check against. A 100 ms Timer drives TimerTick
 * on the main thread, which reveals the four hidden menu items once the service reports a
 * connection. Every way out calls doUnbindService first, and onStop cancels the timer and finishes
 * the activity.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityDominatorESC extends AppCompatActivity
{
    public final String TAG = "ActivityDominatorESC";

    private BluetoothLeService mBluetoothLeService;

    AnimationDrawable mAnimation;

    private StatusString mStatusString;

    private String mDeviceName;
    private String mDeviceAddress;

    private Timer timer;
    private Handler handler_tim;

    /**
     * LEN_WAIT_READ is 31, the same count that indexing up to rx_mess[30] in ParsingAnswerServer
     * requires; both constants are copied into GlobalParam in onCreate.
     */
    private static final int LEN_WAIT_READ = 31;
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Static, so the value outlives this instance and is shared by every instance of the activity;
     * it holds the last byte 29 received, widened from a signed byte, so 0xFF becomes -1.
     */
    private static int disinf_mode = 0;

    /**
     * Refreshed from every parsed frame and compared exactly, with compareTo, to the text typed
     * into the settings and service dialogs.
     */
    private String pass_adj = "";
    private String pass_service = "";

    Animation anim;
    Animation anim_small;

    /**
     * Handed to the service in onServiceConnected; from then on the service reaches this activity
     * only through these four methods.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte [] data)
        {
            ParsingAnswerServer(data);
        }

        // The service can end this screen on its own: the binding is released before finish so the
        // connection does not outlive the activity.
        @Override
        public void cb_Finish()
        {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IsConn()
        {
        }

        @Override
        public void cb_IconState(int state)
        {
            IconConnectStateDisp(state);
        }
    };

    /**
     * mIsBound gates doUnbindService so unbindService runs once per binding; mIsBounding tells
     * onResume whether a live connection already exists and is cleared in onPause and
     * onServiceDisconnected.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast works only because BluetoothLeService returns its LocalBinder in the same
            // process; the callback is set before OpenBLE so frames arriving after opening already
            // have a receiver.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            // Set only here, after the asynchronous bind has completed, so onResume will not bind
            // a second time while this connection stands.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_esc);
        Log.v(TAG, "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // These globals are set in onCreate, which runs before onResume binds the service and
        // OpenBLE is called.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

        // The no-argument Handler attaches to the looper of the thread running onCreate, the main
        // thread, so TimerTick may touch views although the Timer fires on its own thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        timer = new Timer();
        // Fires at once and then every 100 ms until timer.cancel in onStop; a cancelled Timer
        // cannot be rescheduled, so a new activity instance creates its own.
        timer.schedule(new UpdateTimeTask(), (long) 0, (long) 100);

        // GlobalParam.BLE_Sel_Device must already hold the chosen device when this screen starts,
        // otherwise getAddress throws here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DominatorESC_TopNamePool = findViewById(R.id.TV_DominatorESC_TopNamePool);
        TV_DominatorESC_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorESC_TopAddrPool = findViewById(R.id.TV_DominatorESC_TopAddrPool);
        TV_DominatorESC_TopAddrPool.setText(mDeviceAddress);

        mStatusString = new StatusString(this, 1);
        LinearLayout LL_DominatorESC_Status = findViewById(R.id.LL_DominatorESC_Status);
        LL_DominatorESC_Status.addView(mStatusString);

        final LinearLayout LL_DominatorESC_Item_Work = findViewById(R.id.LL_DominatorESC_Item_Work);
        final LinearLayout LL_DominatorESC_Item_Set = findViewById(R.id.LL_DominatorESC_Item_Set);
        final LinearLayout LL_DominatorESC_Item_Service = findViewById(R.id.LL_DominatorESC_Item_Service);
        final LinearLayout LL_DominatorESC_Item_SetMyName = findViewById(R.id.LL_DominatorESC_Item_SetMyName);

        // All four menu items start hidden and appear only from TimerTick once the service reports
        // a connection.
        LL_DominatorESC_Item_Work.setVisibility(View.GONE);
        LL_DominatorESC_Item_Set.setVisibility(View.GONE);
        LL_DominatorESC_Item_Service.setVisibility(View.GONE);
        LL_DominatorESC_Item_SetMyName.setVisibility(View.GONE);

        LL_DominatorESC_Item_Work.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // Releasing the binding before starting the next screen closes the BLE link
                    // through CloseBLE in doUnbindService.
                    doUnbindService();
                    final Intent intent = new Intent(ActivityDominatorESC.this, ActivityDominatorWork.class);
                    startActivity(intent);
                }catch (Exception ex)
                {

                }
            }
        });

        LL_DominatorESC_Item_Set.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    final Dialog dialog = new Dialog(ActivityDominatorESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    // Forces the soft keyboard open so the password can be typed without tapping
                    // the field first.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    final ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) {
                            }
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // The entered text must equal the settings password taken from the
                                // latest frame; a mismatch only shows a toast and the user stays
                                // on this screen.
                                if(pass_adj.compareTo(ET_dlg_input_password.getText().toString()) == 0) {
                                    doUnbindService();
                                    final Intent intent = new Intent(ActivityDominatorESC.this, ActivityDominatorSetting.class);
                                    startActivity(intent);
                                }
                                else {
                                    Toast.makeText(ActivityDominatorESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }
                                // The dialog is cancelled after both outcomes, so a wrong password
                                // requires reopening it from the menu item.
                                dialog.cancel();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }catch (Exception ex)
                {
                }
            }
        });

        LL_DominatorESC_Item_Service.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    final Dialog dialog = new Dialog(ActivityDominatorESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    final ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) {
                            }
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // Same flow as the settings dialog, but checked against the
                                // service password from frame bytes 25 to 28.
                                if(pass_service.compareTo(ET_dlg_input_password.getText().toString()) == 0) {
                                    doUnbindService();
                                    final Intent intent = new Intent(ActivityDominatorESC.this, ActivityDominatorService.class);
                                    startActivity(intent);
                                }
                                else {
                                    Toast.makeText(ActivityDominatorESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }
                                dialog.cancel();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }catch (Exception ex)
                {
                }
            }
        });

        LL_DominatorESC_Item_SetMyName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    final Dialog dialog = new Dialog(ActivityDominatorESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    final ImageButton IB_Back_input_my_name = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_my_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) {
                            }
                        }
                    });

                    Button button_confirm_input_my_name = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_my_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_my_name = dialog.findViewById(R.id.ET_dlg_input_my_name);

                                // The name is stored under the device address, then read back
                                // through GetDeviceMyName with the advertised name as the second
                                // argument, so the header shows exactly what that lookup returns.
                                ActivityMainWin.SetDeviceMyName(mDeviceAddress, ET_dlg_input_my_name.getText().toString());
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

                                TextView TV_DominatorESC_TopNamePool = findViewById(R.id.TV_DominatorESC_TopNamePool);
                                TV_DominatorESC_TopNamePool.setText(mDeviceName);

                                dialog.cancel();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }catch (Exception ex)
                {
                }
            }
        });

        ImageButton IB_DominatorESC_Back = findViewById(R.id.IB_DominatorESC_Back);
        IB_DominatorESC_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // The header back button and onBackPressed both open ActivityMainWin
                    // explicitly after unbinding, rather than returning to whatever screen was
                    // below.
                    doUnbindService();
                    final Intent intent = new Intent(ActivityDominatorESC.this, ActivityMainWin.class);
                    startActivity(intent);
                }catch (Exception ex)
                {

                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so this activity is not finished here; onStop
        // finishes it once ActivityMainWin covers it.
        try {
            doUnbindService();
            final Intent intent = new Intent(this, ActivityMainWin.class);
            startActivity(intent);
        }catch (Exception ex)
        {

        }
    }

    /**
     * State 0 starts the frame animation of anim_connect, 1 and 2 set static images, and any other
     * value leaves the icon unchanged; mAnimation keeps the running animation drawable.
     */
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_DominatorESC_StateConnect = findViewById(R.id.IV_DominatorESC_StateConnect);
        if(state == 0)
        {
            IV_DominatorESC_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorESC_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1)
        {
            IV_DominatorESC_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2)
        {
            IV_DominatorESC_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void SetDispParam()
    {
        ClearDispView();
    }

    /**
     * Only posts an empty message, keeping all view work on the main thread through handler_tim.
     */
    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Runs every 100 ms but only ever sets the items visible; nothing shown here hides them again
     * while the activity lives.
     */
    void TimerTick()
    {
        if(mBluetoothLeService != null)
            if(mBluetoothLeService.isConnected())
            {
                LinearLayout LL_DominatorESC_Item_Work = findViewById(R.id.LL_DominatorESC_Item_Work);
                LinearLayout LL_DominatorESC_Item_Set = findViewById(R.id.LL_DominatorESC_Item_Set);
                LinearLayout LL_DominatorESC_Item_Service = findViewById(R.id.LL_DominatorESC_Item_Service);
                LinearLayout LL_DominatorESC_Item_SetMyName = findViewById(R.id.LL_DominatorESC_Item_SetMyName);

                LL_DominatorESC_Item_Work.setVisibility(View.VISIBLE);
                LL_DominatorESC_Item_Set.setVisibility(View.VISIBLE);
                LL_DominatorESC_Item_Service.setVisibility(View.VISIBLE);
                LL_DominatorESC_Item_SetMyName.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Reads fixed byte offsets, so rx_mess must hold at least 31 bytes or indexing rx_mess[30]
     * throws; len_mess is computed but not checked against that.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int len_mess = rx_mess.length;

        byte stat_1 = rx_mess[15];
        byte stat_2 = rx_mess[16];
        byte stat_3 = rx_mess[17];
        byte stat_4 = rx_mess[18];
        byte stat_5 = rx_mess[19];
        byte stat_6 = rx_mess[20];
        byte stat_7 = rx_mess[30];

        TextView TV_DominatorESC_Time = findViewById(R.id.TV_DominatorESC_Time);
        // Bytes 10, 9 and 8 are printed in that order as the three colon-separated fields, each
        // formatted by MyConvert.ConvByteToStr.
        TV_DominatorESC_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Each password is built from four consecutive bytes, 21 to 24 for settings and 25 to 28
        // for service.
        pass_adj = MyConvert.ConvInPassword(rx_mess[21], rx_mess[22], rx_mess[23], rx_mess[24]);
        pass_service = MyConvert.ConvInPassword(rx_mess[25], rx_mess[26], rx_mess[27], rx_mess[28]);

        disinf_mode = rx_mess[29];

        // Status bytes 15 to 20 and 30, plus the mode from byte 29, are passed in one call that
        // updates mStatusString.
        StatusString.StatusStringDominator(mStatusString, stat_1, stat_2, stat_3, stat_4, stat_5, stat_6, stat_7, disinf_mode);

        // When the service's delay flag is set, this frame only clears it; the next frame then
        // calls SetParamStateAllYes. Example: flag set on frame 1 gives no call and clears it,
        // frame 2 calls it.
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
            GlobalParam.SetParamStateAllYes();
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    public void ClearDispView()
    {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // bindService is asynchronous, so on the first resume mBluetoothLeService is still null
        // and ResendResume is skipped; onServiceConnected later opens BLE instead.
        if(!mIsBounding)
            doBindService();

        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
        if(mStatusString != null)
            mStatusString.resetState();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing the flag makes the next onResume bind again, even though the old connection is
        // not unbound here.
        mIsBounding = false;
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The timer is stopped before finish so no TimerTick is posted while the activity is going
        // away.
        timer.cancel();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing in onStop means this screen never stays in the back stack once it is fully
        // hidden.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the binding on destruction too; mIsBound keeps this from unbinding again if a
        // navigation handler already did.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }


    void doBindService()
    {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // mIsBound is set right after bindService is requested, before the connection is
        // confirmed, so doUnbindService may run while mBluetoothLeService is still null.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        if (mIsBound)
        {
            // CloseBLE runs only when the service object is available; unbindService is still
            // called either way.
            if(mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
