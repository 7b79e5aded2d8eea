/*
 * Runs one Android screen for a Bluetooth LE device of the ESC type. It binds to
 * BluetoothLeService, receives status packets through the cbBLEServ callback, and shows the time,
 * a connection icon and an 8-bit status string. A Timer posts a message every 100 ms to
 * handler_tim, and TimerTick, running on the handler's thread, shows the four menu items once the
 * service reports a connection. Passwords for the settings and service menus arrive inside each
 * packet and are compared with what the user types in a dialog. Every path off the screen calls
 * doUnbindService first, and onStop cancels the timer and finishes the activity, so each visit
 * builds a fresh instance.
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

/**
 * Screen for one ESC device; its display fields and passwords are refreshed by ParsingAnswerServer
 * on each packet, while the binding flags further down decide when to bind and unbind.
 */
public class ActivityJuniorProESC extends AppCompatActivity {
    public final String TAG = ActivityJuniorProESC.class.getSimpleName();

    //******************************************* Переменные ********************************************************
    private StatusString mStatusString;

    /**
     * Receives the empty messages that UpdateTimeTask sends from the Timer thread, so TimerTick
     * looks up and changes views on the thread that created this handler, not on the Timer's
     * background thread.
     */
    private Handler		handler_tim;
    /**
     * Created in onCreate and cancelled in onStop; a cancelled Timer cannot be scheduled again,
     * and onStop also finishes the activity, so a new one is only made by a new onCreate.
     */
    private Timer		timer;

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; the value is handed on unchanged and
     * its unit is set by whatever reads GlobalParam.
     */
    private static final int LEN_WAIT_READ = 30;		// Время ожидания пакета для ACON
    /**
     * Likewise copied into GlobalParam.LEN_WAIT_WRITE_CURR.
     */
    private static final int LEN_WAIT_WRITE = 1;

    Animation anim, anim_small;
    AnimationDrawable mAnimation;

    /**
     * Both passwords are overwritten from bytes 21–24 and 25–28 of every parsed packet, so the
     * dialogs compare against the latest values received.
     */
    private String		pass_adj = "";				// Пароль настройки
    private String		pass_service = "";			// Сервисный пароль
    /**
     * Static, so the value read from byte 29 is shared by every instance of this class; it goes to
     * StatusStringJuniorPro together with the status bytes.
     */
    private static int	disinf_mode = 0;			// Режим дизинфекции

    //************** Bluetooth LE ***************
    private BluetoothLeService 	mBluetoothLeService;
    /**
     * Shown in the title; replaced when the user saves a custom name.
     */
    private String			 	mDeviceName;
    /**
     * Address of GlobalParam.BLE_Sel_Device; also the key under which a custom name is stored and
     * read back.
     */
    private String 				mDeviceAddress;


    /**
     * Sets the global packet parameters, starts the 100 ms tick, fills the header and wires the
     * menu items, dialogs and back button; the menu items start hidden and only TimerTick makes
     * them visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_esc);

        Log.v(TAG, "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Глобальные параметры пакетов
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        // These globals are set here, before onResume binds the service, so they are already in
        // place when the connection opens.
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

        //******************** Инициализация таймера ************************************************************
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Delay 0 and period 100 ms: the first tick fires at once, then about ten per second.
        timer.schedule(new UpdateTimeTask(), 0, 100);	// 100 мсек

        //************************************** Получим имя и адрес устройства - выбранного ранее в меню
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // GetDeviceMyName gets the address and the advertised name, and its result is used as the
        // display name; the same call is repeated after a rename.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // The address is also published in GlobalParam.currDeviceAddress.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // Установка наименования и адреса прибора
        TextView TV_JuniorProESC_TopNamePool = findViewById(R.id.TV_JuniorProESC_TopNamePool);
        TV_JuniorProESC_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProESC_TopAddrPool = findViewById(R.id.TV_JuniorProESC_TopAddrPool);
        TV_JuniorProESC_TopAddrPool.setText(mDeviceAddress);

        //*************** Строка статуса ****************
        // Прибор типа ESC - у него всего 8 битов
        mStatusString = new StatusString(this, 8);
        LinearLayout LL_JuniorProESC_Status = findViewById(R.id.LL_JuniorProESC_Status);
        LL_JuniorProESC_Status.addView(mStatusString);

        //Пункты меню (сначала - невидимые)
        LinearLayout LL_JuniorProESC_Item_Work = findViewById(R.id.LL_JuniorProESC_Item_Work);
        LinearLayout LL_JuniorProESC_Item_Set = findViewById(R.id.LL_JuniorProESC_Item_Set);
        LinearLayout LL_JuniorProESC_Item_Service = findViewById(R.id.LL_JuniorProESC_Item_Service);
        LinearLayout LL_JuniorProESC_Item_SetMyName = findViewById(R.id.LL_JuniorProESC_Item_SetMyName);
        // Hidden until TimerTick sees a connected service; nothing in this class hides them again
        // once shown.
        LL_JuniorProESC_Item_Work.setVisibility(View.GONE);
        LL_JuniorProESC_Item_Set.setVisibility(View.GONE);
        LL_JuniorProESC_Item_Service.setVisibility(View.GONE);
        LL_JuniorProESC_Item_SetMyName.setVisibility(View.GONE);


        //*********************** Перейти в управление работой ****************************************************
        LL_JuniorProESC_Item_Work.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Closes the BLE link and unbinds before leaving; mIsBound is then false, so
                    // the later call from onDestroy does nothing.
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProESC.this, ActivityJuniorProWork.class);
                    startActivity(intent);
                }
                catch(Exception e) {}
            }
        });

        //*********************** Перейти в установки *************************************************************
        LL_JuniorProESC_Item_Set.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    final Dialog dialog = new Dialog(ActivityJuniorProESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    // Forces the soft keyboard up so the password can be typed at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    //*** Кнопка отмены ****
                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try { dialog.cancel();}
                            catch(Exception e) {}
                        }
                    });

                    //*** Кнопка подтверждения
                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // Exact, case-sensitive comparison with the settings password from
                                // the last packet; on a mismatch only a toast is shown and the
                                // binding is left as it is.
                                if(pass_adj.compareTo(ET_dlg_input_password.getText().toString()) == 0)	{
                                    doUnbindService();
                                    Intent intent = new Intent(ActivityJuniorProESC.this, ActivityJuniorProSetting.class);
                                    startActivity(intent);
                                }
                                else
                                    Toast.makeText(ActivityJuniorProESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();

                                // Runs on both outcomes, so after a wrong entry the dialog closes
                                // and the user must open it again.
                                dialog.cancel();
                            }
                            catch(Exception e) {}
                        }
                    });
                }
                catch(Exception e) {}
            }
        });

        //*********************** Перейти в Сервисное меню ********************************************************
        LL_JuniorProESC_Item_Service.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    final Dialog dialog = new Dialog(ActivityJuniorProESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    //*** Кнопка отмены ****
                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try { dialog.cancel();}
                            catch(Exception e) {}
                        }
                    });

                    //*** Кнопка подтверждения
                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // Same check as the settings dialog, but against the service
                                // password taken from bytes 25–28.
                                if(pass_service.compareTo(ET_dlg_input_password.getText().toString()) == 0)	{
                                    doUnbindService();
                                    Intent intent = new Intent(ActivityJuniorProESC.this, ActivityJuniorProService.class);
                                    startActivity(intent);
                                }
                                else
                                    Toast.makeText(ActivityJuniorProESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();

                                dialog.cancel();
                            }
                            catch(Exception e) {}
                        }
                    });
                }
                catch(Exception e) {}
            }
        });

        //*********************** Задать своё имя ******************************************************************
        LL_JuniorProESC_Item_SetMyName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    final Dialog dialog = new Dialog(ActivityJuniorProESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    //*** Кнопка отмены ****
                    ImageButton IB_Back_input_my_name = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_my_name.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try { dialog.cancel();}
                            catch(Exception e) {}
                        }
                    });

                    //*** Кнопка подтверждения
                    Button button_confirm_input_my_name = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_my_name.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                EditText ET_dlg_input_my_name = dialog.findViewById(R.id.ET_dlg_input_my_name);
                                // Saves the typed text under the device address, then reads the
                                // name back through GetDeviceMyName with the advertised name as
                                // the second argument, and shows whatever that returns.
                                ActivityMainWin.SetDeviceMyName(mDeviceAddress, ET_dlg_input_my_name.getText().toString());
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

                                TextView TV_JuniorProESC_TopNamePool = findViewById(R.id.TV_JuniorProESC_TopNamePool);
                                TV_JuniorProESC_TopNamePool.setText(mDeviceName);
                                dialog.cancel();
                            }
                            catch(Exception e) {}
                        }
                    });
                }
                catch(Exception e) {}
            }
        });


        //*********************** Возврат на основное окно
        ImageButton IB_JuniorProESC_Back = findViewById(R.id.IB_JuniorProESC_Back);
        IB_JuniorProESC_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Same exit sequence as onBackPressed: unbind, then start ActivityMainWin
                    // explicitly instead of popping the back stack.
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProESC.this, ActivityMainWin.class);
                    startActivity(intent);
                }
                catch(Exception e) {}
            }
        });


    }
    // onCreate	**************************************************************************************

    //******************************************* Нажатие кнопки назад***********************************************
    @Override
    public void onBackPressed()
    {
        try
        {
            // super.onBackPressed is not called, so the system does not finish this activity here;
            // it is finished by onStop once ActivityMainWin covers it.
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorProESC.this, ActivityMainWin.class);
            startActivity(intent);
        }
        catch(Exception e) {}
    }


    //*************************************************** Изображение BLE *******************************************
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_JuniorProESC_StateConnect = findViewById(R.id.IV_JuniorProESC_StateConnect);

        // State 0 shows the animated drawable and starts it, 1 and 2 set static images, and any
        // other value leaves the icon unchanged.
        if(state == 0)	{
            IV_JuniorProESC_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background has to be read back after setBackgroundResource to get the
            // AnimationDrawable instance that can be started; it is kept in mAnimation.
            mAnimation = (AnimationDrawable)IV_JuniorProESC_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1)
            IV_JuniorProESC_StateConnect.setBackgroundResource(R.drawable.connecting);
        else if(state == 2)
            IV_JuniorProESC_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }




    //*********************************** Установка параметров вывода на индикатор **************************************
    private void SetDispParam()
    {
        ClearDispView();
    }



    //******************************************* Обработчик таймера **************************************************
    void TimerTick()
    {
        // Runs every 100 ms; the null check covers ticks before onServiceConnected and after
        // onServiceDisconnected, and the views are looked up again on each tick.
        if((mBluetoothLeService != null) && (mBluetoothLeService.isConnected()))
        {
            //Пункты меню становятся видимыми
            LinearLayout LL_JuniorProESC_Item_Work = findViewById(R.id.LL_JuniorProESC_Item_Work);
            LinearLayout LL_JuniorProESC_Item_Set = findViewById(R.id.LL_JuniorProESC_Item_Set);
            LinearLayout LL_JuniorProESC_Item_Service = findViewById(R.id.LL_JuniorProESC_Item_Service);
            LinearLayout LL_JuniorProESC_Item_SetMyName = findViewById(R.id.LL_JuniorProESC_Item_SetMyName);
            // There is no else branch, so once shown the items stay visible even if isConnected
            // later returns false.
            LL_JuniorProESC_Item_Work.setVisibility(View.VISIBLE);
            LL_JuniorProESC_Item_Set.setVisibility(View.VISIBLE);
            LL_JuniorProESC_Item_Service.setVisibility(View.VISIBLE);
            LL_JuniorProESC_Item_SetMyName.setVisibility(View.VISIBLE);
        }
    }



    //*********************************** Парсинг ответа от сервера *************************************************
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Fixed offsets are read up to index 29, so the packet must hold at least 30 bytes; a
        // shorter array throws ArrayIndexOutOfBoundsException out of this method.
        int len = rx_mess.length;

        //********************* логика изображения строки состояния статуса ***********************

        byte stat1 = rx_mess[15];		// Байт1 статуса
        byte stat2 = rx_mess[16];		// Байт2 статуса
        byte stat3 = rx_mess[17];		// Байт3 статуса
        byte stat4 = rx_mess[18];		// Байт4 статуса
        byte stat5 = rx_mess[19];		// Байт5 статуса
        byte stat6 = rx_mess[20];		// Байт6 статуса
        // ESC devices send no seventh status byte, so zero is passed in its place.
        byte stat7 = 0;					// Байт7 статуса - нет для ESC

        //*********************** Текущее время
        TextView TV_JuniorProESC_Time = findViewById(R.id.TV_JuniorProESC_Time);
        // Shows bytes 10, 9 and 8 in that order, each converted by MyConvert.ConvByteToStr and
        // joined with colons.
        TV_JuniorProESC_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) +  ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        //************** Пароль доступа к настройкам
        pass_adj = MyConvert.ConvInPassword(rx_mess[21], rx_mess[22], rx_mess[23], rx_mess[24]);
        //********************** Сервисный пароль (для сервиса)
        pass_service = MyConvert.ConvInPassword(rx_mess[25], rx_mess[26], rx_mess[27], rx_mess[28]);

        // A byte widened to int keeps its sign, so raw values 0x80–0xFF arrive here as negative
        // numbers.
        disinf_mode = rx_mess[29];

        // Redraws mStatusString from the six status bytes, the zero seventh byte and disinf_mode.
        // After that the delay flag suppresses exactly one SetParamStateAllYes: a packet that
        // finds it set only clears it, and the next packet marks all parameters present again.
        StatusString.StatusStringJuniorPro(mStatusString, stat1, stat2, stat3, stat4, stat5, stat6, stat7, disinf_mode);

        // Если не задержка обновления - то все прочитанные параметры заносим в признак есть
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
            GlobalParam.SetParamStateAllYes();
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }


    //******************************************* Очистка дисплея *************************************************
    public void ClearDispView()
    {
    }



    //****************************************** Переход-выход из Activity *********************************************
    //Вход в Activity
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is true only between onServiceConnected and the next onPause or disconnect,
        // so every resume after a pause calls doBindService again.
        if (!mIsBounding)
            doBindService();

        // On the first resume bindService has only just been requested and onServiceConnected has
        // not run yet, so mBluetoothLeService is still null and this is skipped.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();

        // The status string's state is reset on every resume, including the first.
        if (mStatusString != null)
            mStatusString.resetState();
    }


    //Выход из Activity
    @Override
    protected void onPause()
    {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing the flag here makes the next onResume bind again, even though the existing
        // binding is not released on pause.
        mIsBounding = false;

        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }


    //Полное закрытие окна
    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the ticks; the finish() that follows means this screen is never restarted from the
        // stopped state, and its life ends in onDestroy.
        timer.cancel();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the binding if no exit path has already done so; mIsBound turns a repeat call
        // into a no-op.
        doUnbindService();

        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }



    //******************************** Служебные методы для работы с классом сервиса *********************************
    boolean mIsBound = true;
    /**
     * mIsBound guards doUnbindService; mIsBounding records that onServiceConnected has arrived and
     * is the flag onResume checks.
     */
    boolean mIsBounding = false;

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; the result arrives later, through
        // mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }


    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();

            // CloseBLE has already been called on the service above, before the binding is
            // released here.
            unbindService(mServiceConnection);
            // Cleared so that later calls from other exits or from onDestroy skip unbindService.
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The callback is registered before OpenBLE, so packets and icon states raised while
            // the link opens already reach cbBLEServ.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            // Clearing the reference keeps TimerTick, onResume and onPause from calling into a
            // service that is gone.
            mIsBounding = false;
        }
    };



    //**************************** Интерфейс для обратной связи с BluetoothLeService **********************************
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            // Every packet the service delivers is passed straight to ParsingAnswerServer.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // When the service asks for it, the binding is released first and then this screen is
            // closed.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IsConn() {
        }

        @Override
        public void cb_IconState(int state) {
            // Forwards the state code unchanged to IconConnectStateDisp.
            IconConnectStateDisp(state);
        }
    };


    //********************************************** Таймер *********************************************************
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's thread; posting message 0 moves the work to handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

}
