/*
 * Shows the control menu for one selected Bluetooth LE device. It binds to BluetoothLeService and
 * receives the device's status packets through a callback. From this screen the user can open the
 * work, settings and service screens, or rename the device. onCreate records the device and sets
 * the global packet lengths and characteristic; onResume then binds the service, and
 * onServiceConnected installs the callback and opens the link. Each packet goes to
 * ParsingAnswerServer, which updates the clock, the status line and the two passwords that guard
 * the settings and service entries. A 100 ms timer reveals the menu once the service reports a
 * connection, and each navigation away unbinds the service first.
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

/**
 * GlobalParam.BLE_Sel_Device must be set before this activity starts, because onCreate reads its
 * address and name directly.
 */
public class ActivityACCESC extends AppCompatActivity
{
    public final String TAG = "ActivityACCESC";

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Built in onCreate with the value 6, filled by StatusString.StatusStringACC from each packet,
     * and reset in onResume.
     */
    private StatusString mStatusString;

    Animation anim;
    Animation anim_small;
    /**
     * Holds the connect animation that is started when the icon state is 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. For that reason
     * TimerTick, onResume, onPause and doUnbindService check it before use.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * The Timer runs UpdateTimeTask on its own background thread. handler_tim is created in
     * onCreate on the main thread and carries each tick back there, so TimerTick can touch views.
     */
    private Timer timer;
    private Handler handler_tim;
    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate. ParsingAnswerServer reads up to
     * index 30, so a packet needs all 31 bytes.
     */
    private final static int LEN_WAIT_READ = 31;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR in onCreate.
     */
    private final static int LEN_WAIT_WRITE = 1;

    /**
     * Passwords for the settings and service entries. Each parsed packet replaces them with values
     * built from bytes 21–24 and 25–28, and the dialogs compare the typed text against them.
     */
    private String pass_adj = "";
    private String pass_service = "";

    public ActivityACCESC()
    {
        this.pass_adj = "";
        this.pass_service = "";
    }

///////////////////// Interface CallBack
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        // The service calls this with each received packet, and it is passed straight to
        // ParsingAnswerServer.
        public void cb_SendToParse(byte[] rx_data)
        {
            ActivityACCESC.this.ParsingAnswerServer(rx_data);
        }

        // When the service asks to close, it unbinds first so that CloseBLE and unbindService run,
        // then finishes the activity.
        public void cb_Finish()
        {
            ActivityACCESC.this.doUnbindService();
            ActivityACCESC.this.finish();
        }

        // Forwards the service's connection state code to IconConnectStateDisp.
        public void cb_IconState(int icon_status)
        {
            ActivityACCESC.this.IconConnectStateDisp(icon_status);
        }

        // The connection notice is ignored here; menu visibility comes from polling isConnected in
        // TimerTick instead.
        @Override
        public void cb_IsConn() {
        }

    };


//-----------------------------------------------------------------------------------------------
	/* Создание активити		*/
//-----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_esc);

        Log.v(TAG, "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // These globals are set before onResume binds the service, so they are already in place
        // when onServiceConnected calls OpenBLE.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

		// Таймер
        handler_tim = new Handler()
        {
            // Runs on the main thread once for each message that UpdateTimeTask posts.
            public void handleMessage(Message msg)
            { TimerTick(); }
        };
        timer = new Timer();
        // The first tick fires at once, and ticks continue until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // The header name comes from ActivityMainWin.GetDeviceMyName, with the advertised name as
        // the second argument. The address is also published in GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCESC_TopNamePool = findViewById(R.id.TV_ACCESC_TopNamePool);
        TV_ACCESC_TopNamePool.setText(mDeviceName);
        TextView TV_ACCESC_TopAddrPool = findViewById(R.id.TV_ACCESC_TopAddrPool);
        TV_ACCESC_TopAddrPool.setText(mDeviceAddress);

        mStatusString = new StatusString(this, 6);
        LinearLayout LL_ACCESC_Status = findViewById(R.id.LL_ACCESC_Status);
        LL_ACCESC_Status.addView(mStatusString);

        LinearLayout LL_ACCESC_Item_Work = findViewById(R.id.LL_ACCESC_Item_Work);
        LinearLayout LL_ACCESC_Item_Set = findViewById(R.id.LL_ACCESC_Item_Set);
        LinearLayout LL_ACCESC_Item_Service = findViewById(R.id.LL_ACCESC_Item_Service);
        LinearLayout LL_ACCESC_Item_SetMyName = findViewById(R.id.LL_ACCESC_Item_SetMyName);
        // All four entries start hidden, so none can be tapped until TimerTick sees a connected
        // service and shows them.
        LL_ACCESC_Item_Work.setVisibility(View.GONE);
        LL_ACCESC_Item_Set.setVisibility(View.GONE);
        LL_ACCESC_Item_Service.setVisibility(View.GONE);
        LL_ACCESC_Item_SetMyName.setVisibility(View.GONE);

        LL_ACCESC_Item_Work.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    // Unbinds, which also calls CloseBLE, before starting ActivityACCWork.
                    ActivityACCESC.this.doUnbindService();
                    Intent intent = new Intent(ActivityACCESC.this, ActivityACCWork.class);
                    ActivityACCESC.this.startActivity(intent);
                }
                catch(Exception e){}
            }
        });

        // The settings entry asks for a password and opens ActivityACCSetting only when the input
        // equals pass_adj from the latest packet.
        LL_ACCESC_Item_Set.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    // Диалог ввода пароля
                    final Dialog dialog = new Dialog(ActivityACCESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    // Keeps the soft keyboard up while the password dialog is shown.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    // Кнопка BACK
                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    // The dialog's back arrow only closes the dialog and leaves the screen as it
                    // is.
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            try
                            {
                                dialog.cancel();
                            }
                            catch(Exception e){}
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            try
                            {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);

                                // compareTo returns 0 only for identical strings, so the match is
                                // exact and case-sensitive.
                                if(pass_adj.compareTo(ET_dlg_input_password.getText().toString())== 0)
                                {
                                    ActivityACCESC.this.doUnbindService();
                                    Intent intent = new Intent(ActivityACCESC.this, ActivityACCSetting.class);
                                    ActivityACCESC.this.startActivity(intent);
                                }
                                else
                                {
                                    Toast.makeText(ActivityACCESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }

                                // The dialog closes after either outcome, so after a wrong entry
                                // the user must tap the item again.
                                dialog.cancel();
                            }
                            catch(Exception e){}
                        }
                    });
                }
                catch(Exception e){}
            }
        });

        // The service entry uses the same dialog flow, but checks against pass_service and leads
        // to ActivityACCService.
        LL_ACCESC_Item_Service.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    // Диалог ввода пароля
                    final Dialog dialog = new Dialog(ActivityACCESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    // Кнопка BACK
                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            try
                            {
                                dialog.cancel();
                            }
                            catch(Exception e){}
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            try
                            {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);

                                // pass_service holds the value from the most recent packet, so the
                                // accepted password follows whatever the device last sent.
                                if(pass_service.compareTo(ET_dlg_input_password.getText().toString())== 0)
                                {
                                    ActivityACCESC.this.doUnbindService();
                                    Intent intent = new Intent(ActivityACCESC.this, ActivityACCService.class);
                                    ActivityACCESC.this.startActivity(intent);
                                }
                                else
                                {
                                    Toast.makeText(ActivityACCESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }

                                dialog.cancel();
                            }
                            catch(Exception e){}
                        }
                    });
                }
                catch(Exception e){}
            }
        });

        // The rename entry saves the typed name for this address and then refreshes the header.
        LL_ACCESC_Item_SetMyName.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    // Диалог ввода собственного имени устройства
                    final Dialog dialog = new Dialog(ActivityACCESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    // Кнопка BACK
                    ImageButton IB_Back_input_my_name = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_my_name.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            try
                            {
                                dialog.cancel();
                            }
                            catch(Exception e){}
                        }
                    });

                    Button button_confirm_input_my_name = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_my_name.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            try
                            {
                                EditText ET_dlg_input_my_name = dialog.findViewById(R.id.ET_dlg_input_my_name);

                                // The name is saved through ActivityMainWin.SetDeviceMyName, keyed
                                // by address, and then read back with GetDeviceMyName. The header
                                // therefore shows what that lookup returns rather than the raw
                                // input.
                                ActivityMainWin.SetDeviceMyName( mDeviceAddress, ET_dlg_input_my_name.getText().toString());
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
                                TextView TV_ACCESC_TopNamePool = findViewById(R.id.TV_ACCESC_TopNamePool);
                                TV_ACCESC_TopNamePool.setText(mDeviceName);

                                dialog.cancel();
                            }
                            catch(Exception e){}
                        }
                    });
                }
                catch(Exception e){}
            }
        });

        // Кнопка BACK
        ImageButton IB_ACCESC_Back =findViewById(R.id.IB_ACCESC_Back);
        // The header back button does the same as onBackPressed.
        IB_ACCESC_Back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    ActivityACCESC.this.doUnbindService();
                    Intent intent = new Intent(ActivityACCESC.this, ActivityMainWin.class);
                    ActivityACCESC.this.startActivity(intent);
                }
                catch(Exception e){}
            }
        });
    }

	/*------------------------------------------------------------------------------
	Обработчик кнопки BACK
	------------------------------------------------------------------------------*/
    @Override
    public void onBackPressed()
    {
        // super is not called, so the system does not pop the activity. Instead it unbinds, starts
        // ActivityMainWin, and onStop then finishes this activity.
        try
        {
            doUnbindService();
            Intent intent = new Intent(ActivityACCESC.this, ActivityMainWin.class);
            ActivityACCESC.this.startActivity(intent);
        }
        catch(Exception e){}
    }

//-----------------------------------------------------------------------------------------------
    /* Пиктограмма состояния соединения		*/
//-----------------------------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int icon_status)
    {
        // The background is chosen per state: 0 starts the frame animation, 1 shows connecting and
        // 2 shows connected. Any other value leaves the icon unchanged.
        ImageView IV_ACCESC_StateConnect = findViewById(R.id.IV_ACCESC_StateConnect);

        if(icon_status == 0) // анимашка
        {
            // создаем объект анимации
            IV_ACCESC_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // getBackground returns the AnimationDrawable that was just set, and it has to be
            // started explicitly before it plays.
            mAnimation = (AnimationDrawable)IV_ACCESC_StateConnect.getBackground();
            mAnimation.start(); // обращаемся к объекту анимации.
        }
        else if(icon_status == 1)
        {
            IV_ACCESC_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(icon_status == 2)
        {
            IV_ACCESC_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

//-----------------------------------------------------------------------------------------------
	/* Режим дезинфекции и очистка отображения			*/
//-----------------------------------------------------------------------------------------------
    private static int disinf_mode = 0;

    private void SetDispParam()
    {
        ClearDispView();
    }

//-----------------------------------------------------------------------------------------------
	/* Таймер - основной цикл обработки		*/
//-----------------------------------------------------------------------------------------------
    void TimerTick()
    {
        // Once the service is connected, the four entries are set visible. Repeating this on later
        // ticks changes nothing.
        if(mBluetoothLeService != null && mBluetoothLeService.isConnected())
        {
            LinearLayout LL_ACCESC_Item_Work = findViewById(R.id.LL_ACCESC_Item_Work);
            LinearLayout LL_ACCESC_Item_Set = findViewById(R.id.LL_ACCESC_Item_Set);
            LinearLayout LL_ACCESC_Item_Service = findViewById(R.id.LL_ACCESC_Item_Service);
            LinearLayout LL_ACCESC_Item_SetMyName = findViewById(R.id.LL_ACCESC_Item_SetMyName);
            LL_ACCESC_Item_Work.setVisibility(View.VISIBLE);
            LL_ACCESC_Item_Set.setVisibility(View.VISIBLE);
            LL_ACCESC_Item_Service.setVisibility(View.VISIBLE);
            LL_ACCESC_Item_SetMyName.setVisibility(View.VISIBLE);
        }
    }

//-----------------------------------------------------------------------------------------------
    /* Функция парсинга ответа сервера 		*/
//-----------------------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Packet layout by index: 8–10 clock, 15–20 status bytes, 21–28 two four-byte passwords,
        // 29 mode, 30 input error.
        int cnt = rx_mess.length;

        byte work_mode = rx_mess[15];
        byte err_act = rx_mess[16];
        byte adj_st = rx_mess[17];
        byte inh_st = rx_mess[18];
        byte rele = rx_mess[19];
        byte error = rx_mess[20];
        byte err_in = rx_mess[30];

        TextView TV_ACCESC_Time = findViewById(R.id.TV_ACCESC_Time);
        // The bytes are shown in reverse order, index 10 first, as a:b:c, each formatted by
        // MyConvert.ConvByteToStr.
        TV_ACCESC_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Each password is rebuilt from four bytes by MyConvert.ConvInPassword and replaces the
        // previous one, so both dialogs check against the most recent packet.
        pass_adj = MyConvert.ConvInPassword(rx_mess[21], rx_mess[22], rx_mess[23], rx_mess[24]);
        pass_service = MyConvert.ConvInPassword(rx_mess[25], rx_mess[26], rx_mess[27], rx_mess[28]);

        // disinf_mode is static, so byte 29 is shared by every instance of this activity. The byte
        // is sign-extended into the int before being passed to the status line.
        disinf_mode = rx_mess[29];

        StatusString.StatusStringACC(mStatusString, work_mode, err_act, adj_st, inh_st, rele, error, err_in, disinf_mode);

        // While the service's delay flag is set, a packet only clears the flag and skips
        // GlobalParam.SetParamStateAllYes. For example, with the flag true, packet 1 clears it and
        // packet 2 calls SetParamStateAllYes.
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            GlobalParam.SetParamStateAllYes();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    public void ClearDispView()
    {
    }

//-----------------------------------------------------------------------------------------------
    /**	Переход в другие состояния		*/
//-----------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Запускаем BLE сервис
        if(!mIsBounding)
        {
            // onPause clears mIsBounding, so the first resume and every return to the foreground
            // call doBindService again.
            doBindService();
        }

        // Восстановить соединение
        if(mBluetoothLeService != null){ mBluetoothLeService.ResendResume(); }

        // Обновить строки статуса
        if(mStatusString!=null){ mStatusString.resetState(); }
    }

//-----------------------------------------------------------------------------------------------
	/* Происходит при уходе из данной активити	*/
//-----------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared here so that the next onResume binds again.
        mIsBounding = false;

        // Приостановить соединение
        if(mBluetoothLeService != null){ mBluetoothLeService.ResendPause(); }
    }

//-----------------------------------------------------------------------------------------------
	/* Происходит при остановке активити	*/
//-----------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();
        // A cancelled Timer cannot be rescheduled. This activity then finishes, and any new
        // instance gets a fresh timer from onCreate.
        timer.cancel();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        this.finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // This is a last chance to unbind. mIsBound makes it do nothing when a navigation has
        // already unbound the service.
        doUnbindService();

        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

//-----------------------------------------------------------------------------------------------
    /** Code to manage Service lifecycle	*/
//-----------------------------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * mIsBound guards unbindService in doUnbindService. mIsBounding records that
     * onServiceConnected has run, and onResume uses it to decide whether to bind.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is the service's LocalBinder, so this activity calls the service object
            // directly in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is installed before OpenBLE, so replies on the new link reach
            // ParsingAnswerServer and the connection icon.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
            { mBluetoothLeService.OpenBLE(); }

            // Set only after the link is opened, so onResume skips binding until the next onPause.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Dropping the reference makes TimerTick, onResume and onPause skip the service until
            // a new bind succeeds.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

//-----------------------------------------------------------------------------------------------
    /** Функция привязки сервиса BLE к данной активити	*/
//-----------------------------------------------------------------------------------------------
    void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later
        // in onServiceConnected, not during this call.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Set when the request is made, before the connection arrives, so an unbind can follow
        // even if onServiceConnected has not yet run.
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
}

//-----------------------------------------------------------------------------------------------
    /** Функция отвязки сервиса BLE от данной активити  */
//-----------------------------------------------------------------------------------------------
    void doUnbindService()
    {
        // CloseBLE runs while the service reference is still valid, and then unbindService
        // follows. Clearing mIsBound stops a second unbindService on a connection that is no
        // longer registered, which Android rejects with IllegalArgumentException.
        if (mIsBound)
        {
            // Detach our existing connection.
            if (mBluetoothLeService != null)
            { mBluetoothLeService.CloseBLE(); }

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

//-----------------------------------------------------------------------------------------------
	/* Задача таймера: каждые 100 мс посылает сообщение в обработчик TimerTick	*/
//-----------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask
    {
        /**
         * This runs on the Timer's background thread, so it only posts message 0. TimerTick does
         * the view work on the main thread.
         */
        public void run()
        { handler_tim.sendEmptyMessage(0); }
    }
}
