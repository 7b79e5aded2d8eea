/*
 * Shows and edits the dosing mode of the pH, Cl and Rx channels and an adaptation on/off switch of
 * a Bluetooth dosing device, keeping their values in the shared GlobalParam.param table at indices
 * 72, 73, 74 and 158. onCreate builds the rows, stores this screen's packet lengths and
 * characteristic in GlobalParam and starts a 100 ms timer, and onResume binds BluetoothLeService,
 * whose connection handler registers cbBLEServ and opens the link. Each incoming packet reaches
 * ParsingAnswerServer, which stores the four values and redraws each row from its state: 2 shows
 * the value, 1 shows a spinner, anything else shows "---". A tap on a row sends a write packet and
 * marks that parameter as state 1. A tap on one of the sensor rows unbinds and opens the matching
 * sensor screen.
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

public class ActivityDozBoxDosingMode
extends AppCompatActivity
{
    /**
     * Holds every row of the screen; it stays GONE until TimerTick sees a connected service.
     */
    private LinearLayout LL_DozBoxSetting_List;               // линейный лейаут листа всех настроек прибора

    // ----------------------------------------------------
    // параметры одного канала дозатора
    private String mDeviceAddress;                                          // адрес bluetooth устройства
    private String mDeviceName;                                             // имя устройства
    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected; onResume, onPause,
     * doUnbindService, SendReqSaveParam and TimerTick check it for null, while ParsingAnswerServer
     * uses it directly because it is only reached through cbBLEServ, which is registered on this
     * service.
     */
    private BluetoothLeService mBluetoothLeService;                         // объет сервиса bluetooth устройства

    /**
     * Editable rows; the number given to each constructor is both its index in GlobalParam.param
     * used by the display methods and the id that BtnParamStringCallback.callingBack receives.
     */
    private BtnParamString btnParStrDosingMode_pH;                // кнопка - режим работы
    private BtnParamString btnParStrDosingMode_Cl;                // кнопка - режим работы
    private BtnParamString btnParStrDosingMode_Rx;                // кнопка - режим работы
    private BtnParamString btnParStrModeAdapt;                    // кнопка - адаптация

    // кнопки, на которые можно перейти
    private BtnParamString btnParStrDetAlSens_pH;                 // кнопка -  датчик pH
    /**
     * Together with the pH row above, these rows only navigate: ids 41, 42 and 43 are handled in
     * callingBackGoto and never in callingBack.
     */
    private BtnParamString btnParStrDetAlSens_Cl;                 // кнопка -  датчик Cl
    private BtnParamString btnParStrDetAlSens_Rx;                 // кнопка -  датчик Rx

    // ----------------------------------------------------

    AnimationDrawable mAnimation;
    public final String TAG = "ActivityDozBoxDosingMode";     // имя активити
    /**
     * Read replies are 26 bytes: ParsingAnswerServer reads up to index 25, so indices 0..25 must
     * all be present.
     */
    private static final int LEN_WAIT_READ = 26;              // длина ожидаемого массива при посылке запроса чтения параметров
    /**
     * A write is answered by a single byte.
     */
    private static final int LEN_WAIT_WRITE = 1;              // длина ожидаемого массива при посылке запроса записи параметров
    private boolean flDelayRefreshStatus;                     // флаг задержки опроса статуса

    private int check_pos;

    private Timer timer;
    private Handler handler_tim;
    private TextView mTextView;

    /**
     * Set by the service through cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * Callback object through which the service reaches this activity; it is built in the
     * constructor, so it already exists when onServiceConnected hands it to the service.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ;

    // конструктор
    public ActivityDozBoxDosingMode()
    {
        cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
        {
            // Every received packet is parsed on this screen; each callback below forwards to one
            // activity method.
            @Override
            public void cb_SendToParse(byte[] data)
            {
                ParsingAnswerServer( data );
            }
            @Override
            public void cb_Finish()
            {
                doUnbindService();
                // Closes BLE and releases the binding through doUnbindService before the activity
                // ends.
                finish();
            }
            @Override
            public void cb_IconState(int state)
            {
                // Icon states are mapped to images in IconConnectStateDisp.
                IconConnectStateDisp(state);
            }
            @Override
            public void cb_IsConn()
            {
                fl_is_connected = true;
            }
        };
    }
    
    // создание окна приложения
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // Publishes this screen's expected reply lengths and characteristic in the shared
        // GlobalParam fields; this happens in onCreate, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOSING_MODE;

        //////////////////////////////////////////
        // настройка таймера обновления данных в приложении

        handler_tim = new Handler() {
            // A Handler built with no arguments is tied to the creating thread's Looper, here the
            // main thread, so TimerTick may touch views while the Timer thread only posts empty
            // messages.
            public void handleMessage(android.os.Message msg) {
                TimerTick();
            };
        };

        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //////////////////////////////////////////

        // заносим данные по выбранному Bluetooth устройству
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName  = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // The selected address is also stored as the current device address for the rest of the
        // program.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // The array given last holds the texts a row can show; the display methods index it with
        // the stored parameter value.
        btnParStrDosingMode_pH = new BtnParamString(ActivityDozBoxDosingMode.this, 72,
                "pH:", 19, GlobalParam.DosMode);
        btnParStrDosingMode_Cl = new BtnParamString(ActivityDozBoxDosingMode.this, 73,
                "Cl:", 19, GlobalParam.DosMode);
        btnParStrDosingMode_Rx = new BtnParamString(ActivityDozBoxDosingMode.this, 74,
                "Rx:", 19, GlobalParam.DosMode);
        btnParStrModeAdapt = new BtnParamString(ActivityDozBoxDosingMode.this, 158,
                "Адаптация:", 19, GlobalParam.OnOffStr);

        // Navigation rows get no option array; their taps end up in callingBackGoto.
        btnParStrDetAlSens_pH = new BtnParamString(this, 41,
                "ОПР. НЕИСПР. ДАТЧ. PH", 0);
        btnParStrDetAlSens_Cl = new BtnParamString(this, 42,
                "ОПР. НЕИСПР. ДАТЧ. CL", 0);
        btnParStrDetAlSens_Rx = new BtnParamString(this, 43,
                "ОПР. НЕИСПР. ДАТЧ. RX", 0);

        ///////////////////////////////////////////////////////
        // заносим все кнопки в лейаут
        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxSetting_List.addView( btnParStrDosingMode_pH);
        LL_DozBoxSetting_List.addView( btnParStrDosingMode_Cl);
        LL_DozBoxSetting_List.addView( btnParStrDosingMode_Rx);
        LL_DozBoxSetting_List.addView( btnParStrModeAdapt);

        LL_DozBoxSetting_List.addView( btnParStrDetAlSens_pH);
        LL_DozBoxSetting_List.addView( btnParStrDetAlSens_Cl);
        LL_DozBoxSetting_List.addView( btnParStrDetAlSens_Rx);

        // The list is hidden until TimerTick finds the service connected.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        ///////////////////////////////////////////////////////////////////

        GlobalParam.param[72].SetValMin(0);
        // Limits for the three mode parameters are taken from the DosMode array length; parameter
        // 158 gets no limits here.
        GlobalParam.param[72].SetValMax(GlobalParam.DosMode.length);
        GlobalParam.param[73].SetValMin(0);
        GlobalParam.param[73].SetValMax(GlobalParam.DosMode.length);
        GlobalParam.param[74].SetValMin(0);
        GlobalParam.param[74].SetValMax(GlobalParam.DosMode.length);

        // Registers one callback through the class rather than a single row; all rows report to
        // this BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(new ActivityDozBoxDosingMode.BtnParamStringCallback());

        // Sets the shared state of every parameter through GlobalParam, then draws the four rows
        // from that state before any packet has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //----------------------------------------
        // заносим callback к кнопке Back
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // Behaves like onBackPressed: unbinds first, then opens the service screen.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    doUnbindService();

                    Intent serviceIntent = new Intent(ActivityDozBoxDosingMode.this, ActivityDozBoxService.class);
                    startActivity(serviceIntent);
                } catch (Exception e) {
                    //error
                }

            }
        });

        //----------------------------------------
    }

    // обработчик нажатия "Back"
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so Back opens ActivityDozBoxService instead of
        // popping this screen; this activity then finishes itself in onStop.
        try
        {
            doUnbindService();

            Intent serviceIntent = new Intent(this, ActivityDozBoxService.class);
            startActivity(serviceIntent);
        } catch(Exception e) {
            //error
        }
    }

    ////////////////////////////////////////////////////////////////////////
    private synchronized void IconConnectStateDisp(int state)
    {
        // State 0 starts the animated connecting icon, 1 and 2 set static images, and any other
        // value leaves the icon unchanged.
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(state == 0)
        {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast holds only because anim_connect has just been set as the background and
            // yields an AnimationDrawable.
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1)
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        else if(state == 2)
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }

    /**
     * Three-way redraw of the pH row from param[72]: state 2 shows the mode text, state 1 hides
     * the text and spins the wait icon, and any other state shows "---" and stops the spinner.
     */
    private void DosingMode_pH_disp(Animation anim)
    {
        if(GlobalParam.param[72].GetState() == 2)         // параметры пришли
        {
            // The received value picks the text; for example a value of 1 shows DosMode[1].
            btnParStrDosingMode_pH.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[72].GetVal()]);
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[72].GetState() == 1)    // параметры запрошены, но не пришли
        {
            // The spinner repeats until a later redraw in another state calls clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_pH.getIVParamVal_wait().startAnimation(anim);

            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else                                              // нет данных
        {
            // Reached for any state other than 1 or 2, such as before the first packet.
            btnParStrDosingMode_pH.getTVParamVal().setText("---");
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way redraw as the pH row, for the Cl row and param[73].
     */
    private void DosingMode_Cl_disp(Animation anim)
    {
        if(GlobalParam.param[73].GetState() == 2)         // параметры пришли
        {
            btnParStrDosingMode_Cl.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[73].GetVal()]);
            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[73].GetState() == 1)    // параметры запрошены, но не пришли
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().startAnimation(anim);

            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else                                              // нет данных
        {
            btnParStrDosingMode_Cl.getTVParamVal().setText("---");
            btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way redraw, for the Rx row and param[74].
     */
    private void DosingMode_Rx_disp(Animation anim)
    {
        if(GlobalParam.param[74].GetState() == 2)         // параметры пришли
        {
            btnParStrDosingMode_Rx.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[74].GetVal()]);
            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[74].GetState() == 1)    // параметры запрошены, но не пришли
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().startAnimation(anim);

            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else                                              // нет данных
        {
            btnParStrDosingMode_Rx.getTVParamVal().setText("---");
            btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way redraw for the adaptation row and param[158], but the value indexes OnOffStr
     * instead of DosMode.
     */
    private void ModeAdapt_disp(Animation anim)
    {
        if(GlobalParam.param[158].GetState() == 2)         // параметры пришли
        {
            btnParStrModeAdapt.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[158].GetVal()]);
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[158].GetState() == 1)    // параметры запрошены, но не пришли
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrModeAdapt.getIVParamVal_wait().startAnimation(anim);

            btnParStrModeAdapt.getTVParamVal().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else                                               // нет данных
        {
            btnParStrModeAdapt.getTVParamVal().setText("---");
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * Reloaded on every RefreshStateParam call; the row methods take the animation as an argument
     * instead of reading these fields.
     */
    Animation anim, anim_small;                         // анимация ожидания

    /**
     * Loads fresh animations, then redraws all four editable rows from the shared parameter
     * states.
     */
    private void RefreshStateParam()                                                             // обновление состояния параметров в элементах
    {
        // анимация
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosingMode_pH_disp(anim);
        DosingMode_Cl_disp(anim);
        DosingMode_Rx_disp(anim);
        ModeAdapt_disp(anim);
    }

    /**
     * Builds a 12-byte write packet: device code, two zero bytes, five password bytes, then the
     * parameter address and the value, each as two bytes high byte first; the password must
     * therefore have at least 5 bytes.
     */
    private void SendReqSaveParam(int addr_elem, int d)
    {
        byte pass0, pass1, pass2, pass3, pass4;

        byte[] str_passw = GlobalParam.ble_password.getBytes();
        pass0 = str_passw[0];
        pass1 = str_passw[1];
        pass2 = str_passw[2];
        pass3 = str_passw[3];
        pass4 = str_passw[4];

        // Example: address 3426 with value 1 ends with the bytes 0x0D, 0x62, 0x00, 0x01, since
        // 3426 = 13·256 + 98.
        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0,  	    // код устройства
                0,
                pass0, pass1, pass2, pass3, pass4, 	    // пароль
                (byte) (addr_elem >> 8 & 0xff), (byte) (addr_elem & 0xff),	// адрес параметра
                (byte) (d >> 8 & 0xff), (byte) (d & 0xff)};                 // значение

        if(mBluetoothLeService != null)
        {
            // The packet is queued only while the link is connected, together with the expected
            // write reply length and the BLE write queue type.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(data,
                        data.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued; ParsingAnswerServer then skips one redraw and
            // clears it, so the next packet does not overwrite the row's "requested" look.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {

    }

    /////////////////////////////////////////////////////////////
    // таймер обновления данных
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, so it only posts to handler_tim instead of touching
         * views.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    void TimerTick()
    {
        // Shows the list once the service reports a connection; nothing here hides it again.
        if((mBluetoothLeService != null) && (mBluetoothLeService.isConnected()))
            LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
    }

    // парсинг ответного пакета
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Reply layout as read here: seconds, minutes and hours at bytes 8, 9 and 10, and the four
        // parameter values at bytes 22 to 25, so a reply shorter than 26 bytes cannot be parsed.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // байты 15..20 считываются, но не используются
        byte reserved0 = rx_mess[15];
        byte reserved1 = rx_mess[16];
        byte reserved2 = rx_mess[17];
        byte reserved3 = rx_mess[18];
        byte reserved4 = rx_mess[19];
        byte reserved5 = rx_mess[20];

        // текущее время
        byte hour = rx_mess[10];
        byte min = rx_mess[9];
        byte sec = rx_mess[8];

        // Shown as hour:min:sec, that is bytes 10, 9 and 8 in that order.
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(hour) + ":" + MyConvert.ConvByteToStr(min)
                                        + ":" + MyConvert.ConvByteToStr(sec));

        // значения параметров
        GlobalParam.param[72].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));     // Режим работы pH
        // Each value is a single byte, passed to ConvByteToInt with a zero byte as its first
        // argument.
        GlobalParam.param[73].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));     // Режим работы Cl
        GlobalParam.param[74].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));     // Режим работы Rx
        GlobalParam.param[158].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[25]));    // Режим Адаптация

        // After a write, the first packet only clears the delay flag and leaves the row spinning;
        // the next one marks every parameter as received and redraws.
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops the timers of the four editable rows; called from onStop after the update timer is
     * cancelled.
     */
    private void btnFinish()
    {
        btnParStrDosingMode_pH.TimerCancel();
        btnParStrDosingMode_Cl.TimerCancel();
        btnParStrDosingMode_Rx.TimerCancel();
        btnParStrModeAdapt.TimerCancel();
    }

    ////////////////////////////////////////////////////////////////////////
    // реакция на событие онРесум
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is true only between onServiceConnected and onPause or a disconnect, so each
        // resume after a pause binds again.
        if (!mIsBounding)
            doBindService();

        // Binding is asynchronous, so on the first resume the service is still null and only later
        // resumes reach ResendResume here.
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }
    // end onResume

    // реакция на событие onPause
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing both flags makes the next onResume bind afresh.
        fl_is_connected = false;

        mIsBounding = false;

        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }
    // end onPause

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the 100 ms ticks first, then the row timers, then finishes the screen so that
        // leaving it never leaves it on the back stack.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The mIsBound guard in doUnbindService makes repeated calls from Back, cb_Finish and
        // onDestroy unbind only once.
        doUnbindService();
    }

    // ================================================================
    // операция привязки активности к сервису

    boolean mIsBound = true;
    /**
     * True while the service connection is live; it is set in onServiceConnected and cleared in
     * onPause and onServiceDisconnected.
     */
    boolean mIsBounding = false;

    void doBindService()
    {
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    // ================================================================
    // операция разборки сервиса

    void doUnbindService()
    {
        // Unbinds only while bound, since unbinding the same connection twice is an error in
        // Android.
        if (mIsBound)
        {
            if(mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();           // прекращаю обмен информацией

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // ================================================================
    // интерфейс взаимодействия с сервисом

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is a local one, so the service object is obtained directly from it.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();

            // Callbacks are registered before OpenBLE so that the first replies already reach
            // ParsingAnswerServer.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);          // интерфейс обратного вызова активити из сервиса

            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the reference lets the null checks elsewhere skip service calls until the
            // next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    // ================================================================

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // класс обратного вызова кнопок параметра
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        public void callingBackString(int id, byte[] str)
        {
        }

        public void callingBackGoto(int id)
        {
            // Each sensor row unbinds first and passes TAG as "lastActivity" to the screen it
            // opens.
            if (id == 41)  //датчик pH
            {
                doUnbindService();

                Intent serviceIntent = new Intent(ActivityDozBoxDosingMode.this, ActivityDetAlSens_pH.class);
                serviceIntent.putExtra("lastActivity",TAG);
                startActivity(serviceIntent);
            }
            else if (id == 42)  //датчик Cl
            {
                doUnbindService();

                Intent serviceIntent = new Intent(ActivityDozBoxDosingMode.this, ActivityDetAlSens_Cl.class);
                serviceIntent.putExtra("lastActivity",TAG);
                startActivity(serviceIntent);
            }
            else if (id == 43)  //датчик Rx
            {
                doUnbindService();

                Intent serviceIntent = new Intent(ActivityDozBoxDosingMode.this, ActivityDetAlSens_Rx.class);
                serviceIntent.putExtra("lastActivity",TAG);
                startActivity(serviceIntent);
            }
        }

        public void callingBackCommand(int id, int cmd)
        {
        }

        /**
         * Maps a row id to the device parameter address it writes: 72→3426, 73→3420, 74→3423 and
         * 158→3429; it then sets state 1 so the row spins until a reply marks it received.
         */
        public void callingBack(int id, int val)
        {
            if(id == 72)            // pH:
            {
                // The value comes straight from the row and is sent as two bytes; for example 2
                // becomes 0x00, 0x02.
                SendReqSaveParam(3426, val);    // сохраняю параметр
                GlobalParam.param[72].SetState(1);
                RefreshStateParam();

                DosingMode_pH_disp(anim);
            }
            else if(id == 73)       // Cl:
            {
                SendReqSaveParam(3420, val);    // сохраняю параметр
                GlobalParam.param[73].SetState(1);
                RefreshStateParam();

                DosingMode_Cl_disp(anim);
            }
            else if(id == 74)       // Rx
            {
                SendReqSaveParam(3423, val);    // сохраняю параметр
                GlobalParam.param[74].SetState(1);
                RefreshStateParam();

                DosingMode_Rx_disp(anim);
            }
            else if(id == 158)     // Адаптация
            {
                SendReqSaveParam(3429, val);    // сохраняю параметр
                GlobalParam.param[158].SetState(1);
                RefreshStateParam();

                ModeAdapt_disp(anim);
            }
        }
    }
}
