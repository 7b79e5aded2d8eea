/*
 * Drives the screen for one selected Bluetooth LE device. It binds to BluetoothLeService and hands
 * it a callback object, through which the service pushes received packets, connection-icon states
 * and finish requests back into this activity. Each packet of at least 30 bytes is decoded into a
 * clock string, status bytes, two passwords and a mode value; these feed the status strip and gate
 * the settings and service dialogs. A Timer fires every 100 ms and hands off through a Handler to
 * the main thread, which reveals the menu items once the service reports a connection. Each
 * navigation away first unbinds the service, and onStop cancels the timer and finishes the
 * activity.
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

public class ActivityJuniorESC extends AppCompatActivity {

    /**
     * Minimum packet length accepted by ParsingAnswerServer, also published to GlobalParam in
     * onCreate; the highest index read is 29, so 30 bytes is exactly enough.
     */
    private static final int LEN_WAIT_READ = 30;
    /**
     * Published to GlobalParam.LEN_WAIT_WRITE_CURR in onCreate alongside the read length.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Final but not a constant, so it is assigned in the instance initializer below and used as
     * the Log.v tag.
     */
    public final String TAG;

    /**
     * Created and started in onCreate and cancelled in onStop; a cancelled java.util.Timer cannot
     * schedule again, so each new activity instance builds its own.
     */
    private Timer timer;
    /**
     * Created on the main thread in onCreate, so the empty messages posted from the Timer thread
     * run TimerTick where views may be touched.
     */
    private Handler handler_tim;
    Animation anim;
    Animation anim_small;
    /**
     * Holds the AnimationDrawable started by IconConnectStateDisp for state 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Added to the status layout in onCreate, filled by ParsingAnswerServer on each packet and
     * reset on every onResume.
     */
    private StatusString mStatusString;


    // ============= device ==================
    private String mDeviceName;
    /**
     * Taken from GlobalParam.BLE_Sel_Device and used as the key when reading and storing the
     * user-given device name.
     */
    private String mDeviceAddress;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so the lifecycle
     * methods check it before use.
     */
    private BluetoothLeService mBluetoothLeService;


    /**
     * Overwritten on each parsed packet from bytes 21 to 24 and compared with the typed text to
     * open the settings screen.
     */
    private String pass_adj = "";
    /**
     * Overwritten on each parsed packet from bytes 25 to 28 and compared with the typed text to
     * open the service screen.
     */
    private String pass_service = "";
    /**
     * Static, so the value is shared by all instances; it holds byte 29 widened to int, where Java
     * sign extension turns byte values 128 to 255 into -128 to -1.
     */
    private static int disinf_mode = 0;

    {
        TAG = "ActivityJuniorESC";
    }

   /**
    * Registered with the service in onServiceConnected; it routes incoming packets to
    * ParsingAnswerServer and connection states to IconConnectStateDisp.
    */
   private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
            new BluetoothLeService.InterfaceBLEServ() {

                public void cb_SendToParse (byte[] BLEMessage) {
                    ParsingAnswerServer(BLEMessage);
                }

                // Unbinds before finishing so CloseBLE runs while mIsBound is still true and the
                // service reference is still held.
                public void cb_Finish (){
                    doUnbindService();
                    finish();
                }

                public void cb_IconState(int ConnIcon) {
                    IconConnectStateDisp(ConnIcon);
                }

                // Connection notifications are ignored here; TimerTick polls isConnected instead.
                public void cb_IsConn(){
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_esc);

        Log.v(TAG,"onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        // Set in onCreate, so these values are in GlobalParam before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;

        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

        // Each tick only calls TimerTick; the message content is not read.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick ();
            }
        };

        timer = new Timer();
        // First run with no delay, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // ------------------- initialize device ---------------
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // Looks up a stored name for this address, passing the device's own Bluetooth name as the
        // second argument.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        // Records which device address this screen is working with in shared global state.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // --------------------- init UI ------------------
        TextView TV_JuniorESC_TopNamePool = findViewById(R.id.TV_JuniorESC_TopNamePool);
        TV_JuniorESC_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorESC_TopAddrPool = findViewById(R.id.TV_JuniorESC_TopAddrPool);
        TV_JuniorESC_TopAddrPool.setText(mDeviceAddress);

        // ----------------- status
        mStatusString = new StatusString(ActivityJuniorESC.this,9);

        // The status strip is built in code and inserted into a placeholder layout rather than
        // inflated from XML.
        LinearLayout LL_JuniorESC_Status = findViewById(R.id.LL_JuniorESC_Status);
        LL_JuniorESC_Status.addView(mStatusString);


        LinearLayout LL_JuniorESC_Item_Work = findViewById(R.id.LL_JuniorESC_Item_Work);
        LinearLayout LL_JuniorESC_Item_Set = findViewById(R.id.LL_JuniorESC_Item_Set);
        LinearLayout LL_JuniorESC_Item_Service = findViewById(R.id.LL_JuniorESC_Item_Service);
        LinearLayout LL_JuniorESC_Item_SetMyName = findViewById(R.id.LL_JuniorESC_Item_SetMyName);

        // All four menu items start hidden and are revealed by TimerTick once the service is
        // connected.
        LL_JuniorESC_Item_Work.setVisibility(View.GONE);
        LL_JuniorESC_Item_Set.setVisibility(View.GONE);
        LL_JuniorESC_Item_Service.setVisibility(View.GONE);
        LL_JuniorESC_Item_SetMyName.setVisibility(View.GONE);


        // --------  Работа -----------------------------------
        LL_JuniorESC_Item_Work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unbinding before startActivity closes BLE first; this activity then stops
                    // and finishes itself in onStop.
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorESC.this, ActivityJuniorWork.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                }
            }
        });

     // -------- настройка -----------------------------------
     LL_JuniorESC_Item_Set.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             try {
                 // Opens the password dialog with the soft keyboard forced visible so the user can
                 // type at once.
                 final Dialog dialog = new Dialog(ActivityJuniorESC.this, R.style.DialogStyle);
                 dialog.setContentView(R.layout.dialog_in_password);
                 dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                 dialog.show();
                 ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                 IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         try {
                             dialog.cancel(); // закрыть диалоговое окно
                         }
                         catch (Exception e) {
                         }
                     }
                 });
                 Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                 button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         try {
                             EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                             // Requires an exact string match with the last received settings
                             // password; on a mismatch only a toast is shown.
                             if (pass_adj.compareTo(ET_dlg_input_password.getText().toString()) == 0) {
                                 doUnbindService();
                                 Intent intent = new Intent(ActivityJuniorESC.this, ActivityJuniorSetting.class);
                                 startActivity(intent);
                             } else {
                                 Toast.makeText(ActivityJuniorESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                             }
                             // The dialog closes in both branches, so a wrong password means
                             // reopening it to try again.
                             dialog.cancel(); // закрыть диалоговое окно
                         }
                         catch (Exception e) {
                         }
                     }
                 });
             }
             catch (Exception e) {
             }
         }
     });

        // -------- Сервис -----------------------------------
        LL_JuniorESC_Item_Service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same flow as the settings dialog but checked against pass_service and
                    // leading to the service screen.
                    final Dialog dialog = new Dialog(ActivityJuniorESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();
                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                         try {
                             dialog.cancel(); // закрыть диалоговое окно
                         }
                         catch (Exception e) {
                         }
                         }
                    });
                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                         try {
                             EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                             // Exact match against the last received service password; on a
                             // mismatch a toast is shown and the screen does not change.
                             if (pass_service.compareTo(ET_dlg_input_password.getText().toString()) == 0) {
                                 doUnbindService();
                                 Intent intent = new Intent(ActivityJuniorESC.this, ActivityJuniorService.class);
                                 startActivity(intent);
                             } else {
                                 Toast.makeText(ActivityJuniorESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                             }
                             dialog.cancel(); // закрыть диалоговое окно
                         }
                         catch (Exception e) {
                         }
                         }
                    });
                }
                catch (Exception e) {
                }
            }
        });

        // -------- задать свое имя -----------------------------------
        LL_JuniorESC_Item_SetMyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Dialog for storing a user-given name for this device address.
                    final Dialog dialog = new Dialog(ActivityJuniorESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();
                    ImageButton IB_Back_input_my_name = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_my_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel(); // закрыть диалоговое окно
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                    Button button_confirm_input_my_name = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_my_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_my_name = dialog.findViewById(R.id.ET_dlg_input_my_name);
                                // Stores the typed name under this address, then reads it back
                                // through GetDeviceMyName so the header shows whatever that lookup
                                // returns rather than the raw input.
                                ActivityMainWin.SetDeviceMyName(mDeviceAddress, ET_dlg_input_my_name.getText().toString());
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

                                TextView TV_JuniorESC_TopNamePool = findViewById(R.id.TV_JuniorESC_TopNamePool);
                                TV_JuniorESC_TopNamePool.setText(mDeviceName);
                                dialog.cancel(); // закрыть диалоговое окно
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
                catch (Exception e) {
                }
            }
        });

        // --------------- back --------------------------
        ImageButton IB_JuniorESC_Back  = findViewById(R.id.IB_JuniorESC_Back);
        // Same behaviour as the system back key: unbind, then return to the main window.
        IB_JuniorESC_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorESC.this, ActivityMainWin.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                }
            }
        });


    } // end oncreate

    // -------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
       // Does not call super, so back never pops the stack directly; leaving happens through the
       // new activity and the finish in onStop.
       try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorESC.this, ActivityMainWin.class);
            startActivity(intent);
       }
        catch (Exception e) {
        }
    }

    // ========================================================
    private synchronized void IconConnectStateDisp(int ConnIcon) {

        // меняем иконку состояния
        ImageView IV_JuniorESC_StateConnect = findViewById(R.id.IV_JuniorESC_StateConnect);

        // Only values 0, 1 and 2 change the icon; any other value leaves the previous background
        // in place.
        if (ConnIcon == 0) { // 0-отключен, 1-подключение, 2-подключиден
            IV_JuniorESC_StateConnect.setBackgroundResource (R.drawable.anim_connect);
            // The cast requires the anim_connect resource to inflate as an AnimationDrawable, and
            // start is needed because such a drawable does not run by itself.
            mAnimation = (AnimationDrawable) IV_JuniorESC_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (ConnIcon == 1) { // 0-отключен, 1-подключение, 2-подключиден
            IV_JuniorESC_StateConnect.setBackgroundResource (R.drawable.connecting);
        }
        else if (ConnIcon == 2) {   // 0-отключен, 1-подключение, 2-подключиден
            IV_JuniorESC_StateConnect.setBackgroundResource (R.drawable.is_connect);
        }
    }

    // ========================================================
    private void SetDispParam() {

        // убрать надосе на отображение информации -----
        ClearDispView ();

    }


    // ========================================================
    void TimerTick () {

        // Runs on the main thread every 100 ms; this method only shows the items and contains no
        // step that hides them again.
        if (mBluetoothLeService != null &&
            mBluetoothLeService.isConnected()) {

            // Показать все кнопки
            LinearLayout LL_JuniorESC_Item_Work = findViewById(R.id.LL_JuniorESC_Item_Work);
            LinearLayout LL_JuniorESC_Item_Set = findViewById(R.id.LL_JuniorESC_Item_Set);
            LinearLayout LL_JuniorESC_Item_Service = findViewById(R.id.LL_JuniorESC_Item_Service);
            LinearLayout LL_JuniorESC_Item_SetMyName = findViewById(R.id.LL_JuniorESC_Item_SetMyName);

            LL_JuniorESC_Item_Work.setVisibility(View.VISIBLE);
            LL_JuniorESC_Item_Set.setVisibility(View.VISIBLE);
            LL_JuniorESC_Item_Service.setVisibility(View.VISIBLE);
            LL_JuniorESC_Item_SetMyName.setVisibility(View.VISIBLE);
        }
    }




    // =============================================================================
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Packet layout as read below: bytes 8 to 10 time, 15 to 20 status, 21 to 28 two
        // passwords, 29 mode.
        int lenRX = rx_mess.length;
        // Shorter packets are dropped whole rather than partly decoded.
        if (lenRX < LEN_WAIT_READ) {
            return;
        }

        // **************************************
        // разбираем ответ сервера !!!!!!!!!!!!!!!!!
        // **************************************

        // ---- status ---------------
        byte status1 = rx_mess[15];
        byte status2 = rx_mess[16];
        byte status3 = rx_mess[17];
        byte status4 = rx_mess[18];
        byte status5 = rx_mess[19];
        byte status6 = rx_mess[20];
        // Only six status bytes come from the packet; the seventh argument to the status strip is
        // always 0.
        byte status7 = 0;

        // ---- time ----------
        TextView TV_JuniorESC_Time  = findViewById(R.id.TV_JuniorESC_Time);
        // The text is built from bytes 10, 9 and 8 in that order, each converted by
        // MyConvert.ConvByteToStr and joined with colons.
        TV_JuniorESC_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // ------
        // пароли
        pass_adj = MyConvert.ConvInPassword(rx_mess[21], rx_mess[22], rx_mess[23], rx_mess[24]);
        // Both passwords are rebuilt from every packet, so the dialogs always compare against the
        // most recently received values.
        pass_service = MyConvert.ConvInPassword(rx_mess[25], rx_mess[26], rx_mess[27], rx_mess[28]);
        // Stored before StatusStringJunior is called, which receives it as its last argument.
        disinf_mode = rx_mess[29];

        // состояние
        StatusString.StatusStringJunior(mStatusString,
                status1, status2, status3, status4, status5, status6, status7, disinf_mode);

        // Dereferences the service, so a packet must arrive while it is bound; when the service's
        // delay flag is set, this one packet skips SetParamStateAllYes and the flag is cleared, so
        // the next packet marks the state again.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()){
            GlobalParam.SetParamStateAllYes();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Empty body, so calling it, as SetDispParam does, has no effect.
     */
    public void ClearDispView() {

    }

    // ========================================================
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // ------------------- service connect ---------------------
        if (!mIsBounding) doBindService();

        // bindService connects asynchronously, so on the first resume the reference is still null
        // here and ResendResume is skipped; it is sent only when the service is already connected.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }

        // Null only if onCreate did not reach the status strip setup; otherwise the strip is reset
        // on every resume.
        if (mStatusString != null) {
            mStatusString.resetState();
        }
    }

    // ========================================================
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // ------------------- service connect ---------------------
        mIsBounding = false;
        // mIsBounding is cleared just before, so the next onResume calls doBindService again even
        // if the connection is still live.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    // ========================================================
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the tick posts; cancelling is final for this Timer.
        timer.cancel();
        Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // The activity finishes whenever it stops, so leaving by any route ends this instance and
        // a later visit starts with a fresh onCreate.
        finish();
    }



    // ========================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mIsBound guard makes this a no-op when a menu action or cb_Finish has already
        // unbound.
        doUnbindService ();
        Log.v(TAG,"onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    // ========================================================
    // =============== ServiceConnection service ==============
    // ========================================================
    boolean mIsBound = true;
    /**
     * Set true in onServiceConnected and false on disconnect or onPause; onResume binds only while
     * it is false.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is registered before OpenBLE so that packets and icon states produced
            // after opening reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService!=null){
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

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Guards against a second unbind, since several paths call this method; CloseBLE runs
        // first while the service reference is still valid.
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null){
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // ========================================================
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's background thread and only posts an empty message, leaving all view
         * work to handler_tim on the main thread.
         */
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

}
