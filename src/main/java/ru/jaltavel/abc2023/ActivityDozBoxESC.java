/*
 * Shows the live status of one selected BLE device and offers menu rows that open its work,
 * settings and service screens or rename it. onResume binds BluetoothLeService and hands it the
 * callback object cbBLEServ; the service then pushes received frames into ParsingAnswerServer,
 * which fills the clock, the status string and the two access passwords. A 100 ms Timer posts to a
 * main-thread Handler, and TimerTick reveals the menu rows once the service reports a connection.
 * Every way out of the screen unbinds the service first, and onStop cancels the timer and finishes
 * the activity, so each visit builds a fresh instance.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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

public class ActivityDozBoxESC extends AppCompatActivity {

    public final String TAG = "ActivityDozBoxESC";

    /**
     * Expected reply length for a read command, copied into GlobalParam in onCreate; 31 bytes
     * matches ParsingAnswerServer, whose highest index read is 30.
     */
    private static final int LEN_WAIT_READ = 31;
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Both passwords stay null until the first frame is parsed, so the confirm handlers reject
     * every input until then.
     */
    private String pass_adj = null;
    private String pass_service = null;

    /**
     * Static, so the value decoded from byte 29 is shared by all instances of this activity and
     * outlives any single one.
     */
    private static int disinf_mode = 0;

    private String mDeviceName;
    private String mDeviceAddress;

    private StatusString mStatusString;
    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;

    // таймер для периодической проверки соединения
    private Timer timer;
    /**
     * Created on the UI thread in onCreate, so its handleMessage runs there; the Timer thread
     * itself must not touch views.
     */
    private Handler handler_tim;


    /**
     * Registered with the service in onServiceConnected; these methods are how the service drives
     * this screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_IsConn () {

        }

        @Override
        public void cb_SendToParse (byte[] in) {
            ParsingAnswerServer (in);
        }

        @Override
        public void cb_Finish () {
            // Releases the binding and the BLE link before closing the screen.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState (int s) {
            IconConnectStateDisp (s);
        }
    };

    private BluetoothLeService mBluetoothLeService;
    /**
     * mIsBound decides whether doUnbindService has anything to release; mIsBounding records that
     * onServiceConnected has run and gates rebinding in onResume.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the service returning its LocalBinder, which works only for a
            // service in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB (cbBLEServ);
            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();

            // onPause clears this flag again, so every return to the foreground calls
            // doBindService anew.
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_esc);

        Log.v(TAG, "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Set before the service is bound, so the service sees this device's reply lengths and
        // characteristic when it opens the link.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;                 // длина ответа на команду чтения
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;               // длина ответа на команду записи
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;              // uuid обрабатываемой характеристики данного девайса (по умолч)


        // таймер
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick ();
            }
        };
        // First tick at once, then every 100 ms, so TimerTick runs about ten times a second until
        // onStop cancels it.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // Sets up UI references.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Published globally so other screens can read the current device address.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxESC_TopNamePool = findViewById(R.id.TV_DozBoxESC_TopNamePool);
        TV_DozBoxESC_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxESC_TopAddrPool = findViewById(R.id.TV_DozBoxESC_TopAddrPool);
        TV_DozBoxESC_TopAddrPool.setText(mDeviceAddress);



        // Custom status view added into the layout; ParsingAnswerServer later fills it through
        // StatusStringDozBox.
        mStatusString = new StatusString (this, 0);
        LinearLayout LL_DozBoxESC_Status = findViewById(R.id.LL_DozBoxESC_Status);
        LL_DozBoxESC_Status.addView(mStatusString);

        LinearLayout LL_DozBoxESC_Item_Work = findViewById(R.id.LL_DozBoxESC_Item_Work);
        LinearLayout LL_DozBoxESC_Item_Set = findViewById(R.id.LL_DozBoxESC_Item_Set);
        LinearLayout LL_DozBoxESC_Item_Service = findViewById(R.id.LL_DozBoxESC_Item_Service);
        LinearLayout LL_DozBoxESC_Item_SetMyName = findViewById(R.id.LL_DozBoxESC_Item_SetMyName);

        // Menu rows stay hidden until TimerTick sees a live connection, so nothing can be opened
        // before a frame has arrived.
        LL_DozBoxESC_Item_Work.setVisibility(View.GONE);
        LL_DozBoxESC_Item_Set.setVisibility(View.GONE);
        LL_DozBoxESC_Item_Service.setVisibility(View.GONE);
        LL_DozBoxESC_Item_SetMyName.setVisibility(View.GONE);

        LL_DozBoxESC_Item_Work.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Closes the BLE link and unbinds before the next screen starts; this activity
                    // then stops, and onStop finishes it.
                    doUnbindService();

                    Intent actIntent = new Intent(ActivityDozBoxESC.this, ActivityDozBoxWork.class);
                    startActivity(actIntent);

                }
                catch (Exception e){
                }
            }
        });

        LL_DozBoxESC_Item_Set.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same password dialog layout as the service row, but checked against the
                    // settings password.
                    final Dialog dialog = new Dialog(ActivityDozBoxESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            }
                            catch (Exception e){
                            }
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);

                                // Exact string match via compareTo; while pass_adj is still null
                                // every attempt shows the wrong-password toast.
                                if (pass_adj != null && pass_adj.compareTo(ET_dlg_input_password.getText().toString()) == 0) {
                                    doUnbindService();

                                    Intent actIntent = new Intent(ActivityDozBoxESC.this, ActivityDozBoxSetting.class);
                                    startActivity(actIntent);
                                }
                                else
                                    Toast.makeText(ActivityDozBoxESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();

                                // The dialog closes whether the password matched or not, so a
                                // retry reopens it.
                                dialog.cancel();
                            }
                            catch (Exception e){
                            }
                        }
                    });

                }
                catch (Exception e){
                }
            }
        });

        LL_DozBoxESC_Item_Service.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivityDozBoxESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            }
                            catch (Exception e){
                            }
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // Same flow as the settings row, but compared with the service
                                // password decoded from bytes 25 to 28.
                                if (pass_service != null && pass_service.compareTo(ET_dlg_input_password.getText().toString()) == 0) {
                                    doUnbindService();

                                    Intent actIntent = new Intent(ActivityDozBoxESC.this, ActivityDozBoxService.class);
                                    startActivity(actIntent);
                                }
                                else
                                    Toast.makeText(ActivityDozBoxESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();

                                dialog.cancel();
                            }
                            catch (Exception e){
                            }
                        }
                    });

                }
                catch (Exception e){
                }
            }
        });

        LL_DozBoxESC_Item_SetMyName.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivityDozBoxESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_password.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            }
                            catch (Exception e){
                            }
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_password.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_my_name);

                                // Stores the typed name under this device address, then reads it
                                // back through GetDeviceMyName so the header shows the resolved
                                // name.
                                ActivityMainWin.SetDeviceMyName (mDeviceAddress, ET_dlg_input_password.getText().toString());
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

                                TextView TV_DozBoxESC_TopNamePool = findViewById(R.id.TV_DozBoxESC_TopNamePool);
                                TV_DozBoxESC_TopNamePool.setText(mDeviceName);

                                dialog.cancel();
                            }
                            catch (Exception e){
                            }
                        }
                    });

                }
                catch (Exception e){
                }
            }
        });


        // Behaves like onBackPressed: unbind, then open the main window.
        ImageButton IB_DozBoxESC_Back = findViewById(R.id.IB_DozBoxESC_Back);
        IB_DozBoxESC_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();

                    Intent actIntent = new Intent(ActivityDozBoxESC.this, ActivityMainWin.class);
                    startActivity(actIntent);
                }
                catch (Exception e){
                }
            }
        });

    }


    /**********************************************************************************************/
    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the activity directly; the main window is
        // started instead and onStop then finishes this one.
        try{
            doUnbindService();

            Intent actIntent = new Intent(ActivityDozBoxESC.this, ActivityMainWin.class);
            startActivity(actIntent);
        }
        catch (Exception e){
        }
    }

    /**********************************************************************************************/
    private synchronized void IconConnectStateDisp (int State){
        // State 0 starts the connect animation, 1 shows connecting, 2 shows connected; any other
        // value leaves the icon unchanged.
        ImageView IV_DozBoxESC_StateConnect = findViewById(R.id.IV_DozBoxESC_StateConnect);

        if(State == 0) {
            IV_DozBoxESC_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast holds only while anim_connect is an animation drawable; it must be fetched
            // after setBackgroundResource to get the new background.
            mAnimation = (AnimationDrawable) IV_DozBoxESC_StateConnect.getBackground();
            mAnimation.start ();
        }

        else if(State == 1) {
            IV_DozBoxESC_StateConnect.setBackgroundResource(R.drawable.connecting);
        }

        else if(State == 2) {
            IV_DozBoxESC_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**********************************************************************************************/
    private void SetDispParam () {
        // очистка полей
        ClearDispView ();
    }

    /**********************************************************************************************/
    void TimerTick () {

        // Rows are only ever shown here; once visible, nothing in this class hides them again if
        // the link drops.
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {

                LinearLayout LL_DozBoxESC_Item_Work = findViewById(R.id.LL_DozBoxESC_Item_Work);
                LinearLayout LL_DozBoxESC_Item_Set = findViewById(R.id.LL_DozBoxESC_Item_Set);
                LinearLayout LL_DozBoxESC_Item_Service = findViewById(R.id.LL_DozBoxESC_Item_Service);
                LinearLayout LL_DozBoxESC_Item_SetMyName = findViewById(R.id.LL_DozBoxESC_Item_SetMyName);

                LL_DozBoxESC_Item_Work.setVisibility(View.VISIBLE);
                LL_DozBoxESC_Item_Set.setVisibility(View.VISIBLE);
                LL_DozBoxESC_Item_Service.setVisibility(View.VISIBLE);
                LL_DozBoxESC_Item_SetMyName.setVisibility(View.VISIBLE);
            }
        }
    }

    /**********************************************************************************************/
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Only posts a message; the view work happens in handler_tim on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }


    /**********************************************************************************************/
    private void ParsingAnswerServer(byte[] rx_mess) {
        // разбор ответа сервера
        int len_buf = rx_mess.length;

        // строка состояния
        byte byRegStatLoc_0 = rx_mess[15];
        // Frame layout used below: bytes 8–10 time, 15–20 status registers, 21–24 settings
        // password, 25–28 service password, 29 mode, 30 error number; a frame shorter than 31
        // bytes throws ArrayIndexOutOfBoundsException.
        byte byRegStatLoc_1 = rx_mess[16];
        byte byRegStatLoc_2 = rx_mess[17];
        byte byRegStatLoc_3 = rx_mess[18];
        byte byRegStatLoc_4 = rx_mess[19];
        byte byRegStatLoc_5 = rx_mess[20];
        byte error_num = rx_mess[30];

        // время
        TextView TV_DozBoxESC_Time = findViewById(R.id.TV_DozBoxESC_Time);
        // Shown with byte 10 first, then 9, then 8, each converted by MyConvert.ConvByteToStr.
        TV_DozBoxESC_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // пароль настройки для доступа в настройки
        pass_adj = MyConvert.ConvInPassword (rx_mess[21], rx_mess[22], rx_mess[23], rx_mess[24]);

        // пароль сервис для доступа в сервис
        pass_service = MyConvert.ConvInPassword (rx_mess[25], rx_mess[26], rx_mess[27], rx_mess[28]);

        // Java bytes are signed, so a raw value such as 0x90 widens to -112 here.
        disinf_mode = rx_mess[29];

        // Формирование строки состояния в виде текста
        StatusString.StatusStringDozBox (mStatusString, byRegStatLoc_0, byRegStatLoc_1, byRegStatLoc_2, byRegStatLoc_3, byRegStatLoc_4, byRegStatLoc_5, error_num, disinf_mode);

        // When the service has asked to delay the status refresh, this frame only clears that flag
        // and leaves the waiting flags set; the next frame then clears them. mBluetoothLeService
        // must be non-null here.
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
            GlobalParam.SetParamStateAllYes(); // снятие флагов ожидания ответа на команды чтения параметров
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**********************************************************************************************/
    public void ClearDispView (){

    }












    /**********************************************************************************************/
    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binding is asynchronous; the service field is filled later in onServiceConnected.
        if(!mIsBounding) {
            doBindService();
        }

        // On the first resume the service is still null because binding has not completed, so
        // ResendResume is skipped.
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();

        if(mStatusString != null)
            mStatusString.resetState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Cleared so the next onResume binds again.
        mIsBounding = false;

        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled; the finish below ensures a new instance creates
        // a new one in onCreate.
        timer.cancel();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Finishing in onStop means this screen never resumes from the background; leaving it
        // always destroys it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Safe to repeat after an earlier unbind, because mIsBound is false by then and
        // doUnbindService does nothing.
        doUnbindService ();

        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }






    /**********************************************************************************************/
    void doBindService () {
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected is called
        // later on the main thread.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService () {
        // The BLE link is closed before unbinding, and mIsBound is cleared so further calls do
        // nothing until doBindService runs again.
        if(mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }



}
