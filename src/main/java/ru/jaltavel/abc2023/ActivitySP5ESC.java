/*
 * Runs the device screen for one selected BLE unit. It binds to BluetoothLeService, registers a
 * callback object and opens the BLE link once the service connects. Each frame the service passes
 * back is parsed into the clock text, two access passwords and the status string. A 100 ms timer,
 * relayed through a main-thread Handler, reveals the menu rows once the service reports a
 * connection. Each navigation path calls doUnbindService, which closes BLE and unbinds, before
 * starting another activity. The settings and service rows are gated by passwords taken from the
 * most recent frame.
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

public class ActivitySP5ESC extends AppCompatActivity {

    /**
     * Tag used by every Log.v call in this activity.
     */
    public final String TAG = "ActivitySP5ESC";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate, so code reading that global sees
     * this screen's value while it is open.
     */
    private static final int LEN_WAIT_READ  = 30;

    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR in onCreate, next to the read value.
     */
    private static final int LEN_WAIT_WRITE = 1;

    Animation anim;
    Animation anim_small;
    AnimationDrawable  mAnimation;

    private String mDeviceName;
    private String mDeviceAddress;

    private Handler handler_tim;
    private Timer timer;

    /**
     * Passed unchanged to StatusString.StatusStringSP5 on every parsed frame. Being static, it is
     * shared by all instances of this activity.
     */
    private static int disinf_mode = 0x00;

    private StatusString mStatusString;

    /**
     * Overwritten from frame bytes 21–24 by ParsingAnswerServer and compared against the settings
     * dialog input.
     */
    private String pass_adj     = "";
    /**
     * Overwritten from frame bytes 25–28 and compared against the service dialog input.
     */
    private String pass_service = "";

    /**
     * Handed to the service through SetInterfaceCB in onServiceConnected. The service reports
     * frames, finish requests and link state through these methods.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_IsConn() {
        }

        @Override
        public void cb_SendToParse(byte[] data) {
            // Every frame the service delivers goes straight to the fixed-offset parser.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // The connection is closed and unbound before finishing, so the activity does not stay
            // bound after it ends.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            // Link state is forwarded to the icon switcher, which expects 0, 1 or 2.
            IconConnectStateDisp(state);
        }
    };

    private BluetoothLeService  mBluetoothLeService;
    /**
     * mIsBound guards doUnbindService so CloseBLE and unbindService run at most once per bind.
     * mIsBounding is true only after onServiceConnected, and it decides whether onResume binds
     * again.
     */
    boolean mIsBound = true;
    boolean mIsBounding  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_esc);

        Log.v(TAG, "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // These globals are set before binding, so they are in place when the service is opened.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;

        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

        // A Handler built with no arguments attaches to the current thread's looper, here the main
        // thread. TimerTick therefore runs where views may be touched, even though the Timer fires
        // on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        // Tick every 100 ms
        timer = new Timer();
        // Zero delay and a 100 ms period, so the first tick is immediate.
        timer.schedule(new UpdateTimeTask(),0,100);

        // GlobalParam.BLE_Sel_Device must already hold the chosen device before this activity
        // starts. A null value would throw here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The display name comes from ActivityMainWin's lookup, given the address and the device's
        // own BLE name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        // Publishes the current address globally for code outside this activity.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5ESC_TopNamePool = findViewById(R.id.TV_SP5ESC_TopNamePool);
        TV_SP5ESC_TopNamePool.setText(mDeviceName);

        TextView TV_SP5ESC_TopAddrPool = findViewById(R.id.TV_SP5ESC_TopAddrPool);
        TV_SP5ESC_TopAddrPool.setText(mDeviceAddress);

        // The status view is created once and then refreshed in place by
        // StatusString.StatusStringSP5 for each frame.
        mStatusString = new StatusString(this, 3);
        LinearLayout LL_SP5ESC_Status = findViewById(R.id.LL_SP5ESC_Status);
        LL_SP5ESC_Status.addView(mStatusString);

        LinearLayout LL_SP5ESC_Item_Work       = findViewById(R.id.LL_SP5ESC_Item_Work);
        LinearLayout LL_SP5ESC_Item_Set        = findViewById(R.id.LL_SP5ESC_Item_Set);
        LinearLayout LL_SP5ESC_Item_Service    = findViewById(R.id.LL_SP5ESC_Item_Service);
        LinearLayout LL_SP5ESC_Item_SetMyName  = findViewById(R.id.LL_SP5ESC_Item_SetMyName);

        // Menu items stay hidden until the device is connected
        LL_SP5ESC_Item_Work.setVisibility(View.GONE);
        LL_SP5ESC_Item_Set.setVisibility(View.GONE);
        LL_SP5ESC_Item_Service.setVisibility(View.GONE);
        LL_SP5ESC_Item_SetMyName.setVisibility(View.GONE);

        // Each listener body is wrapped in try/catch, so a failure leaves the user on this screen
        // without a crash.
        LL_SP5ESC_Item_Work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The BLE link is closed and the service unbound before the next screen
                    // starts.
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP5ESC.this, ActivitySP5Work.class);
                    startActivity(intent);
                } catch (Exception e) {}
            }
        });

        LL_SP5ESC_Item_Set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP5ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    // The soft keyboard is requested as soon as the password dialog appears.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();

                    ImageButton  IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {}
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // compareTo returns 0 only for identical strings. For example, if
                                // the last frame produced "1234", input "1234" opens settings,
                                // while "12345" or "123" shows the toast. The dialog is cancelled
                                // in both cases.
                                int ret = pass_adj.compareTo(ET_dlg_input_password.getText().toString());
                                if( ret == 0) {
                                    doUnbindService();
                                    Intent intent = new Intent(ActivitySP5ESC.this, ActivitySP5Setting.class);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ActivitySP5ESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }
                                dialog.cancel();
                            } catch (Exception e) {}
                        }
                    });
                } catch (Exception e) {}
            }
        });

        LL_SP5ESC_Item_Service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP5ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();

                    ImageButton  IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {}
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // Same check as the settings dialog, but against the password
                                // built from frame bytes 25–28, and it opens the service screen.
                                int ret = pass_service.compareTo(ET_dlg_input_password.getText().toString());
                                if( ret == 0) {
                                    doUnbindService();
                                    Intent intent = new Intent(ActivitySP5ESC.this, ActivitySP5Service.class);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ActivitySP5ESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }
                                dialog.cancel();
                            } catch (Exception e) {}
                        }
                    });
                  } catch (Exception e) {}
            }
        });

        LL_SP5ESC_Item_SetMyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP5ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();

                    ImageButton  IB_Back_input_my_name = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_my_name.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {}
                        }
                    });

                    Button button_confirm_input_my_name = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_my_name.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_my_name = dialog.findViewById(R.id.ET_dlg_input_my_name);
                                // The name is stored and then read back through GetDeviceMyName,
                                // so the header shows whatever that lookup resolves rather than
                                // the raw input.
                                ActivityMainWin.SetDeviceMyName(mDeviceAddress, ET_dlg_input_my_name.getText().toString());
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

                                TextView TV_SP5ESC_TopNamePool = findViewById(R.id.TV_SP5ESC_TopNamePool);
                                TV_SP5ESC_TopNamePool.setText(mDeviceName);

                                dialog.cancel();
                            } catch (Exception e) {}
                        }
                    });
                } catch (Exception e) {}
            }
        });

        // The header back button follows the same path as the system back key.
        ImageButton IB_SP5ESC_Back = findViewById(R.id.IB_SP5ESC_Back);
        IB_SP5ESC_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP5ESC.this, ActivityMainWin.class);
                    startActivity(intent);
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Replaces the default back behaviour. It unbinds and starts the main window explicitly, and
     * onStop then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP5ESC.this, ActivityMainWin.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    // 0 - not connected, 1 - connecting, 2 - connected
    private synchronized void IconConnectStateDisp(int val) {
        ImageView IV_SP5ESC_StateConnect = findViewById(R.id.IV_SP5ESC_StateConnect);

        if (val == 0) {
            IV_SP5ESC_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5ESC_StateConnect.getBackground();
            mAnimation.start();
        } else if (val == 1) {
            IV_SP5ESC_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (val == 2) {
            IV_SP5ESC_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void SetDispParam() {

        ClearDispView();

    }

    /**
     * Menu rows are only ever made visible here, never hidden again. After a disconnect they stay
     * shown until the activity is recreated.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LinearLayout LL_SP5ESC_Item_Work       = findViewById(R.id.LL_SP5ESC_Item_Work);
                LinearLayout LL_SP5ESC_Item_Set        = findViewById(R.id.LL_SP5ESC_Item_Set);
                LinearLayout LL_SP5ESC_Item_Service    = findViewById(R.id.LL_SP5ESC_Item_Service);
                LinearLayout LL_SP5ESC_Item_SetMyName  = findViewById(R.id.LL_SP5ESC_Item_SetMyName);

                LL_SP5ESC_Item_Work.setVisibility(View.VISIBLE);
                LL_SP5ESC_Item_Set.setVisibility(View.VISIBLE);
                LL_SP5ESC_Item_Service.setVisibility(View.VISIBLE);
                LL_SP5ESC_Item_SetMyName.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads fixed offsets up to index 29, so a frame shorter than 30 bytes throws
     * ArrayIndexOutOfBoundsException before any view is updated.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int len = rx_mess.length;

        byte byte15 = rx_mess[15];
        byte byte16 = rx_mess[16];
        byte byte17 = rx_mess[17];
        byte byte18 = rx_mess[18];
        byte byte19 = rx_mess[19];
        byte byte20 = rx_mess[20];

        byte byte29 = rx_mess[29];


        // Bytes 10, 9, 8: time
        TextView TV_SP5ESC_Time   = findViewById(R.id.TV_SP5ESC_Time);
        // The clock text is built from bytes 10, 9 and 8 in that order, each converted by
        // MyConvert.ConvByteToStr and joined with colons.
        TV_SP5ESC_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" +MyConvert.ConvByteToStr(rx_mess[8]));

        // Each password is rebuilt from four consecutive bytes on every frame, so the dialogs
        // always compare against the latest values received.
        pass_adj     = MyConvert.ConvInPassword(rx_mess[21], rx_mess[22], rx_mess[23], rx_mess[24]);
        pass_service = MyConvert.ConvInPassword(rx_mess[25], rx_mess[26], rx_mess[27], rx_mess[28]);

        // Status bytes 15–20 and 29 feed the status string, together with disinf_mode.
        StatusString.StatusStringSP5(mStatusString, byte15, byte16, byte17, byte18, byte19, byte20, byte29, disinf_mode);

        // If the service's delay flag is set, this frame skips GlobalParam.SetParamStateAllYes and
        // clears the flag. One raised flag therefore suppresses exactly one call.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    public void ClearDispView() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so every resume after a pause calls doBindService again.
        if(!mIsBounding){
            doBindService();
        }

        if (mBluetoothLeService != null) {
            // This runs only when a service reference survives from an earlier bind. On the first
            // resume the bind is still pending and the reference is null.
            mBluetoothLeService.ResendResume();
        }

        if (mStatusString != null) {
            // Clears the status view's state on each return to the screen.
            mStatusString.resetState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Cleared so the next onResume goes through doBindService.
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled. Ticks stop for good, and finish() below ensures
        // this instance is not resumed.
        timer.cancel();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing on stop means leaving the screen always destroys it. A later visit builds a
        // fresh instance and a fresh timer.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mIsBound makes this a no-op when a navigation path has already unbound.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
        // asynchronously in onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if(mIsBound) {
            if (mBluetoothLeService != null) {
                // The BLE link is closed while the service reference is still valid, before the
                // binding is dropped.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder cast requires the service to run in this app's process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // The callback is registered before OpenBLE, so events raised while opening reach this
            // activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes TimerTick, onResume and doUnbindService skip their
            // service calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Runs on the Timer's background thread and does no UI work. It only posts an empty message to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
