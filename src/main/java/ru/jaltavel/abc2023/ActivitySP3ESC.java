/*
 * Drives the screen for one selected BLE device: it binds to BluetoothLeService, opens the link
 * and turns each answer the service delivers into a time readout, a status line and two stored
 * passwords. A java.util.Timer fires every 100 ms and posts to a main-thread Handler. TimerTick
 * then shows the four menu items once the service reports a connection. The Setting and Service
 * items ask for a password and compare it with the one read from the device, while the rename item
 * stores a display name for the device address. Each way out of the screen closes BLE and unbinds
 * before the next activity starts.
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

public class ActivitySP3ESC extends AppCompatActivity {

    public final String TAG = "ActivitySP3ESC";

    /**
     * The timer thread only posts an empty message to handler_tim, so TimerTick and every view
     * change it makes run on the thread that created the handler.
     */
    private Timer timer;
    private Handler handler_tim;

    /**
     * Matches the answer layout read in ParsingAnswerServer, whose highest index is 28, so an
     * answer of 29 bytes covers every field.
     */
    private static final int LEN_WAIT_READ = 29;
    private static final int LEN_WAIT_WRITE = 1;

    AnimationDrawable mAnimation;

    Animation anim, anim_small;
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Filled from bytes 21..28 of each parsed answer and compared with the typed text in the
     * Setting and Service password dialogs.
     */
    private String	pass_adj = "";
    private String	pass_service = "";

    /**
     * Only read in this class, as the last argument of StatusString.StatusStringSP3.
     */
    private static int disinf_mode = 0;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so every use outside the
     * connection callback checks it for null first.
     */
    private BluetoothLeService mBluetoothLeService;

    private StatusString mStatusString;


    public ActivitySP3ESC() { }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sp3_esc);

        Log.v(TAG, "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Stored in GlobalParam for other code to read, and set before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

        // The no-argument Handler takes the Looper of the current thread, which is the main thread
        // inside onCreate; that is why TimerTick may touch views.
        handler_tim = new Handler(){
            public void handleMessage(android.os.Message msg)
            {
                TimerTick();
            }
        };


        // Zero delay and a 100 ms period, so the first tick comes at once, usually before the bind
        // has finished, and TimerTick then just skips on the null service.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // GlobalParam.BLE_Sel_Device must be set before this activity starts; a null here throws
        // outside any try block and onCreate fails.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3ESC_TopNamePool = findViewById(R.id.TV_SP3ESC_TopNamePool);
        TV_SP3ESC_TopNamePool.setText(mDeviceName);
        TextView TV_SP3ESC_TopAddrPool = findViewById(R.id.TV_SP3ESC_TopAddrPool);

        TV_SP3ESC_TopAddrPool.setText(mDeviceAddress);

        mStatusString = new StatusString(this, 2);
        LinearLayout LL_SP3ESC_Status = findViewById(R.id.LL_SP3ESC_Status);
        LL_SP3ESC_Status.addView(mStatusString);


        LinearLayout LL_SP3ESC_Item_Work = findViewById(R.id.LL_SP3ESC_Item_Work);
        LinearLayout LL_SP3ESC_Item_Set = findViewById(R.id.LL_SP3ESC_Item_Set);
        LinearLayout LL_SP3ESC_Item_Service = findViewById(R.id.LL_SP3ESC_Item_Service);
        LinearLayout LL_SP3ESC_Item_SetMyName = findViewById(R.id.LL_SP3ESC_Item_SetMyName);

        // Menu items stay hidden until the device is connected
        LL_SP3ESC_Item_Work.setVisibility(View.GONE);
        LL_SP3ESC_Item_Set.setVisibility(View.GONE);
        LL_SP3ESC_Item_Service.setVisibility(View.GONE);
        LL_SP3ESC_Item_SetMyName.setVisibility(View.GONE);

        // This and every other way off the screen call doUnbindService first, which calls CloseBLE
        // and unbinds, and only then start the next activity; any exception is swallowed, so a
        // failed step leaves this screen as it was.
        LL_SP3ESC_Item_Work.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3ESC.this, ActivitySP3Work.class);
                    ActivitySP3ESC.this.startActivity(intent);
                }
                catch (Exception ex) { }
            }
        });

        //-------------------------------------------------------------

        LL_SP3ESC_Item_Set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // The confirm button accepts the entry only when compareTo returns 0, which
                    // means an exact, case-sensitive match with pass_adj; on a match it unbinds
                    // and opens ActivitySP3Setting, otherwise it shows a short toast, and the
                    // dialog is cancelled in both cases.
                    final Dialog dialog = new Dialog(ActivitySP3ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) { }
                        }
                    });
                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                 if(pass_adj.compareTo(ET_dlg_input_password.getText().toString()) == 0){
                                     doUnbindService();
                                     Intent intent = new Intent(ActivitySP3ESC.this, ActivitySP3Setting.class);
                                     ActivitySP3ESC.this.startActivity(intent);
                                 } else {
                                     Toast toast = Toast.makeText(ActivitySP3ESC.this,"неверный пароль!!!",  Toast.LENGTH_SHORT);
                                     toast.show();
                                 }

                                dialog.cancel();
                            } catch (Exception ex) { }
                        }
                    });
                } catch (Exception ex) { }

            }
        });



        //-------------------------------------------------------------

        LL_SP3ESC_Item_Service.setOnClickListener(new View.OnClickListener() {

            // Same flow as the Setting item, but checks pass_service and opens ActivitySP3Service
            // on a match.
            @Override
            public void onClick(View view) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP3ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) { }
                        }
                    });
                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                if(pass_service.compareTo(ET_dlg_input_password.getText().toString()) == 0){
                                    doUnbindService();
                                    Intent intent = new Intent(ActivitySP3ESC.this, ActivitySP3Service.class);
                                    ActivitySP3ESC.this.startActivity(intent);
                                } else {
                                    Toast toast = Toast.makeText(ActivitySP3ESC.this,"неверный пароль!!!",  Toast.LENGTH_SHORT);
                                    toast.show();
                                }

                                dialog.cancel();
                            } catch (Exception ex) { }
                        }
                    });
                } catch (Exception ex) { }

            }
        });


        //-------------------------------------------------------------

        LL_SP3ESC_Item_SetMyName.setOnClickListener(new View.OnClickListener() {

            // The typed name is stored under the device address, then read back through
            // GetDeviceMyName with the device's own name as the fallback, so the header shows
            // whatever GetDeviceMyName resolves and not just the raw input.
            @Override
            public void onClick(View view) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP3ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_my_name = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_my_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) { }
                        }
                    });
                    Button button_confirm_input_my_name = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_my_name.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_my_name = dialog.findViewById(R.id.ET_dlg_input_my_name);

                                ActivityMainWin.SetDeviceMyName(mDeviceAddress, ET_dlg_input_my_name.getText().toString());
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
                                TextView TV_SP3ESC_TopNamePool = findViewById(R.id.TV_SP3ESC_TopNamePool);
                                TV_SP3ESC_TopNamePool.setText(mDeviceName);

                                dialog.cancel();
                            } catch (Exception ex) { }
                        }
                    });
                } catch (Exception ex) { }

            }
        });


        //-------------------------------------------------------------


        ImageButton IB_SP3ESC_Back = findViewById(R.id.IB_SP3ESC_Back);
        // Same path as onBackPressed: close BLE, unbind, return to ActivityMainWin.
        IB_SP3ESC_Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3ESC.this, ActivityMainWin.class);
                    ActivitySP3ESC.this.startActivity(intent);
                }
                catch (Exception ex) { }
            }
        });
    }

    /**
     * super.onBackPressed is not called, so back always goes through the unbind-and-start path.
     * The activity then ends in onStop, which calls finish.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3ESC.this, ActivityMainWin.class);
            ActivitySP3ESC.this.startActivity(intent);
        }
        catch (Exception ex) { }
    }


    /**
     * 0 sets and starts the connect animation, 1 shows the connecting image and 2 the connected
     * image; any other value leaves the icon unchanged. The method is synchronized on the activity
     * instance.
     */
    private synchronized void IconConnectStateDisp(int state){
        ImageView IV_SP3ESC_StateConnect = findViewById(R.id.IV_SP3ESC_StateConnect);
        if(state == 0){
            IV_SP3ESC_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP3ESC_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1){
            IV_SP3ESC_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if(state == 2){
            IV_SP3ESC_StateConnect.setBackgroundResource(R.drawable.is_connect);

        }
    };

    private void SetDispParam(){
        ClearDispView();
    }


    /**
     * Runs on the main thread every 100 ms. Items go from GONE, set in onCreate, to VISIBLE as
     * soon as the bound service reports isConnected; this method never sets them back to GONE.
     */
    void TimerTick()
    {
        if(mBluetoothLeService != null) {

        if (mBluetoothLeService.isConnected()) {
            LinearLayout LL_SP3ESC_Item_Work = findViewById(R.id.LL_SP3ESC_Item_Work);
            LinearLayout LL_SP3ESC_Item_Set = findViewById(R.id.LL_SP3ESC_Item_Set);
            LinearLayout LL_SP3ESC_Item_Service = findViewById(R.id.LL_SP3ESC_Item_Service);
            LinearLayout LL_SP3ESC_Item_SetMyName = findViewById(R.id.LL_SP3ESC_Item_SetMyName);

            LL_SP3ESC_Item_Work.setVisibility(View.VISIBLE);
            LL_SP3ESC_Item_Set.setVisibility(View.VISIBLE);
            LL_SP3ESC_Item_Service.setVisibility(View.VISIBLE);
            LL_SP3ESC_Item_SetMyName.setVisibility(View.VISIBLE);
        }

        }
    }


    /**
     * Reads fixed offsets up to index 28, so rx_mess must hold at least 29 bytes or an
     * ArrayIndexOutOfBoundsException is thrown inside the service callback. Offsets used: 8..10
     * for the time, 15..20 for status, 21..24 for the setting password and 25..28 for the service
     * password.
     */
    private void ParsingAnswerServer(byte[] rx_mess){
        int ld = rx_mess.length;

        // Status bytes 15..20 of the answer
        byte  status_b0 = rx_mess[15];
        byte  status_b1 = rx_mess[16];
        byte  status_b2 = rx_mess[17];
        byte  status_b3 = rx_mess[18];
        byte  status_b4 = rx_mess[19];
        byte  status_b5 = rx_mess[20];
        // The answer carries six status bytes, so 0 is passed for the seventh argument.
        byte  status_b6 = 0;

        // Time is sent as bytes 8..10, shown as [10]:[9]:[8]
        TextView TV_SP3ESC_Time = findViewById(R.id.TV_SP3ESC_Time);
        // The byte order is reversed on screen: rx_mess[10] is printed first and rx_mess[8] last,
        // each converted by MyConvert.ConvByteToStr.
        TV_SP3ESC_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));


        // Setting and service passwords, four bytes each
        pass_adj = MyConvert.ConvInPassword(rx_mess[21], rx_mess[22], rx_mess[23], rx_mess[24]);
        pass_service = MyConvert.ConvInPassword(rx_mess[25], rx_mess[26], rx_mess[27], rx_mess[28]);

        StatusString.StatusStringSP3(mStatusString, status_b0, status_b1, status_b2, status_b3,
                                                   status_b4, status_b5, status_b6, disinf_mode);

        // When the service's delay flag is set, this answer only clears the flag and
        // SetParamStateAllYes is skipped; the next answer calls it again. A single set of the flag
        // therefore suppresses one call.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
        } else mBluetoothLeService.setFlDelayRefreshStatus(false);


    }


    public void ClearDispView(){


    };


    //***********************************************************************************************
    // Переопределенные методы
    //***********************************************************************************************



    /**
     * Возникает при возобновлении текущей активити
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        // mIsBounding is false on the first resume and is reset in onPause, so each resume after a
        // pause binds again; onServiceConnected sets it back to true.
        if(!mIsBounding) {
            doBindService();
        }
        // bindService completes asynchronously, so on the first resume the service is still null
        // and ResendResume is skipped.
        if(mBluetoothLeService != null) mBluetoothLeService.ResendResume();

        if(mStatusString != null) mStatusString.resetState();
    }

    /**
     * Возникает при переключении на другую активити
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared so that the next onResume calls doBindService again.
        mIsBounding = false;
        if(mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }


    /**
     * Возникает при сворачивании приложения
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer accepts no new tasks; finish follows, so a return to this screen goes
        // through onCreate and a fresh Timer.
        timer.cancel();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    /**
     * Возникает при закрытии приложения
     */
    @Override
    protected void onDestroy() {
        // A navigation path may already have unbound; doUnbindService checks mIsBound, so a second
        // call does nothing.
        super.onDestroy();

        // Unbind from the service
        doUnbindService();

        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }


    //***********************************************************************************************
    // Маханизмы BLE service Activity
    //***********************************************************************************************

    // Code to manage Service lifecycle.
    boolean mIsBound = true;
    /**
     * True only from onServiceConnected until onPause or onServiceDisconnected; onResume reads it
     * to decide whether to bind.
     */
    boolean  mIsBounding = false;

    /**
     * The callback object is registered before OpenBLE, so answers that arrive once the link opens
     * already reach ParsingAnswerServer.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB( cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the service's process goes away unexpectedly, not on
            // unbindService. Clearing the field lets the null checks elsewhere skip the dead
            // service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    /**
     * The service's hooks into this screen: received bytes go to ParsingAnswerServer, a finish
     * request unbinds and closes the activity, and icon states go to IconConnectStateDisp;
     * cb_IsConn does nothing here.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] str_rx) {

            ParsingAnswerServer(str_rx);
        }

        @Override
        public void cb_Finish(){
            doUnbindService();

            finish();
        };
        @Override
        public void cb_IconState(int state){
            IconConnectStateDisp(state);

        };

        @Override
        public void cb_IsConn(){
        };
    };


    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The call returns before the
     * connection exists, and the service object arrives later in onServiceConnected.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * The mIsBound guard keeps unbindService from running twice, since unbinding a connection that
     * is no longer bound throws IllegalArgumentException. CloseBLE runs before the unbind while
     * the service reference is still usable; the reference itself is not cleared here.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            };
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    /**
     * Runs on the Timer's own background thread; it only sends message 0 to handler_tim so that
     * the work happens on the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

}
