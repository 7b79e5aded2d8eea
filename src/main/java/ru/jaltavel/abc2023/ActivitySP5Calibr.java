/*
 * Runs a calibration screen for a device reached through a bound BluetoothLeService, where six
 * BtnParamString rows show entries of GlobalParam.param and let the user write values or send
 * commands. Frames from the service arrive through cbBLEServ.cb_SendToParse. ParsingAnswerServer
 * decodes them into GlobalParam.param entries and four calibration flags, and RefreshStateParam
 * redraws the rows through the six *_disp methods. Edits travel the other way:
 * BtnParamStringCallback marks a parameter as waiting (state 1) and builds a 12-byte frame in
 * SendReqSaveParam or SendReqSaveParamCmd, which is queued on the service. A 100 ms Timer posts to
 * handler_tim so that TimerTick runs on the UI thread. The bind flags coordinate doBindService in
 * onResume with doUnbindService on back, finish and destroy.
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

public class ActivitySP5Calibr extends AppCompatActivity
{
    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate. ParsingAnswerServer reads indexes up
     * to 51, which is exactly 52 bytes.
     */
    private final static int LEN_WAIT_READ =  52;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which both send methods pass to
     * ResendsetDataToQueue.
     */
    private final static int LEN_WAIT_WRITE = 1;
    private TextView mTextView;
    public final String TAG = "ActivitySP5Setting";

    private String mDeviceAddress;
    private String mDeviceName;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set true by cb_IsConn when the service reports a connection, and cleared again in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Holds the six rows. It stays GONE from onCreate until TimerTick sees a connected service.
     */
    private LinearLayout LL_SP5Setting_List;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    private BtnParamString btnParStrCalibrpHLow;
    private BtnParamString btnParStrCalibrpHHi;
    private BtnParamString btnParStrCalibrFiltPump1;
    private BtnParamString btnParStrCalibrFiltPump2;
    private BtnParamString btnParStrpHCorect;
    private BtnParamString btnParStrTCorect;

    /**
     * Calibration flags decoded from bits of byte 19 of each frame. While a flag is set, the
     * matching *_disp method puts "OK  " in front of that row's text.
     */
    private boolean fl_calibr_pH_Low_is_ok = false;
    private boolean fl_calibr_pH_Hi_is_ok = false;
    private boolean fl_calibr_filt_pump1_is_ok = false;
    private boolean fl_calibr_filt_pump2_is_ok = false;

    /**
     * Drawable of the connection icon, started only when IconConnectStateDisp receives state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * Spinner animation loaded again on each RefreshStateParam call; it is passed to every *_disp
     * method and reused by BtnParamStringCallback.
     */
    Animation anim;
    Animation anim_small;

    //-------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sp5_setting);

        // These shared settings are written here, before onResume calls doBindService, so the
        // service setup that follows sees this screen's lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;

        // Таймер обновления экрана
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        timer = new Timer();
        // The first tick fires at once, then every 100 ms. Each tick only posts message 0; the
        // view work happens in handleMessage.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this screen opens. Its address is
        // also published as GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText( mDeviceName );

        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText( mDeviceAddress );

        // Each row's id equals the GlobalParam.param index it displays. The same id comes back in
        // BtnParamStringCallback and selects the device address or command to send.
        btnParStrCalibrpHLow  = new BtnParamString(ActivitySP5Calibr.this, 46, "pH Low:", 12);
        btnParStrCalibrpHHi     = new BtnParamString(ActivitySP5Calibr.this, 47, "pH Hi:", 12);
        btnParStrpHCorect     = new BtnParamString(ActivitySP5Calibr.this, 51, "Коррекция pH:", 2);
        btnParStrTCorect      = new BtnParamString(ActivitySP5Calibr.this, 52, "Коррекция tC:", 2);
        btnParStrCalibrFiltPump1  = new BtnParamString(ActivitySP5Calibr.this, 54, "Ф. НАСОС1:", 12);
        btnParStrCalibrFiltPump2  = new BtnParamString(ActivitySP5Calibr.this, 55, "Ф. НАСОС2:", 12);

        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);

        LL_SP5Setting_List.addView(btnParStrCalibrpHLow);
        LL_SP5Setting_List.addView(btnParStrCalibrpHHi);
        LL_SP5Setting_List.addView(btnParStrpHCorect);
        LL_SP5Setting_List.addView(btnParStrTCorect);
        LL_SP5Setting_List.addView(btnParStrCalibrFiltPump1);
        LL_SP5Setting_List.addView(btnParStrCalibrFiltPump2);
        // Hidden until TimerTick finds the service connected, so no row can be edited before a
        // link exists.
        LL_SP5Setting_List.setVisibility(View.GONE);

        final BtnParamStringCallback  ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a static method of BtnParamString, and all six rows
        // report their value edits and commands through it.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();              // сначала передадим новые параметры в интерфейс
        RefreshStateParam();

        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Unbinding closes BLE first, then ActivitySP5Service is started. Once this
                    // screen is no longer visible, onStop finishes it.
                    doUnbindService();

                    Intent intentMainWin = new Intent(ActivitySP5Calibr.this, ActivitySP5Service.class);
                    startActivity(intentMainWin);
                }
                catch( Exception EE )
                {}
            }
        });

    }
    //-------------------------------------------------------------------------------------------------
    // При нажатии системной кнопки Назад
    @Override
    public void onBackPressed()
    {
        try
        {
            // Replaces the default back behaviour: the service is unbound and ActivitySP5Service
            // is opened, the same path as the on-screen back button.
            doUnbindService();

            Intent intentMainWin = new Intent(ActivitySP5Calibr.this, ActivitySP5Service.class);
            startActivity(intentMainWin);
        }
        catch( Exception EE )
        {
        }
    }
    //-------------------------------------------------------------------------------------------------
    // Показать на экране состояние блютуз соединения
    private synchronized void IconConnectStateDisp( final int state )
    {
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);

        if( state == 0 )
        {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The AnimationDrawable inflated from anim_connect can only be fetched after
            // setBackgroundResource, and it does not run until start is called.
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if( state == 1 )
        {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if( state == 2 )
        {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //-------------------------------------------------------------------------------------------------
    private void CalibrpHLow_disp(Animation anim)
    {
        String str_ok = "";

        if( fl_calibr_pH_Low_is_ok ) str_ok = "OK  ";


        String str;
        // Readings of 1000 and above are printed as "-.-" instead of a number, so a value of 1000
        // gives "(Тек: -.-)".
        if( GlobalParam.param[8].GetVal() >= 1000 )
        {
            str = "-.-";
        }
        else
        {
            str = GlobalParam.param[8].GetValStr();
        }

        // State 2 shows the text. State 1 swaps the text for the spinning wait icon. Any other
        // state shows "-.-". The same three-way rule is used by all six *_disp methods.
        if( GlobalParam.param[46].GetState() == 2 )
        {
            btnParStrCalibrpHLow.getTVParamVal().setText( str_ok + "(Тек: " + str + ") " + GlobalParam.param[46].GetValStr() );
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            // clearAnimation detaches the spinner started in state 1, so a later state-1 call
            // starts it fresh.
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        }
        else if(  GlobalParam.param[46].GetState() == 1)
        {
            // One Animation object is shared by every row. The repeat count is set before each
            // start so the spinner keeps turning until a later redraw clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHLow.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrCalibrpHLow.getTVParamVal().setText( "-.-" );
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        }
    }
    //-------------------------------------------------------------------------------------------------
    private void CalibrpHHi_disp(Animation anim)
    {
        String str_ok = "";
        if( fl_calibr_pH_Hi_is_ok )
        {
            str_ok = "OK  ";
        }

        if( GlobalParam.param[47].GetState() == 2 )
        {
            btnParStrCalibrpHHi.getTVParamVal().setText( str_ok + GlobalParam.param[47].GetValStr() );
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        }
        else if(  GlobalParam.param[47].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHHi.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrCalibrpHHi.getTVParamVal().setText( "-.-" );
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        }
    }
    //-------------------------------------------------------------------------------------------------
    private void CalibrpHCorect_disp(Animation anim)
    {
        if( GlobalParam.param[51].GetState() == 2 )
        {
            btnParStrpHCorect.getTVParamVal().setText( GlobalParam.param[51].GetValStr() );
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        }
        else if(  GlobalParam.param[51].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrpHCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrpHCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrpHCorect.getTVParamVal().setText( "-.-" );
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        }
    }
    //-------------------------------------------------------------------------------------------------
    private void CalibrTCorect_disp(Animation anim)
    {
        if( GlobalParam.param[52].GetState() == 2 )
        {
            btnParStrTCorect.getTVParamVal().setText( GlobalParam.param[52].GetValStr() );
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        }
        else if(  GlobalParam.param[52].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrTCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrTCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrTCorect.getTVParamVal().setText( "-.-" );
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        }
    }
    //-------------------------------------------------------------------------------------------------
    private void CalibrFiltPamp1_disp(Animation anim)
    {
        String str_ok = "";

        if( fl_calibr_filt_pump1_is_ok )
        {
            str_ok = "OK  ";
        }


        String str;
        if(fl_calibr_filt_pump1_is_ok == false )
        {
            str = "--.-";
        }
        else
        {
            str = GlobalParam.param[26].GetValStr();
        }

        if( GlobalParam.param[26].GetState() == 2 )
        {
            btnParStrCalibrFiltPump1.getTVParamVal().setText( str_ok + " " + str );
            btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().clearAnimation();
        }
        else if(  GlobalParam.param[26].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrCalibrFiltPump1.getTVParamVal().setText( "--.-" );
            btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().clearAnimation();
        }
    }
    //-------------------------------------------------------------------------------------------------
    private void CalibrFiltPamp2_disp(Animation anim)
    {
        String str_ok = "";

        if( fl_calibr_filt_pump2_is_ok )
        {
            str_ok = "OK  ";
        }


        String str;
        if(fl_calibr_filt_pump2_is_ok == false )
        {
            str = "--.-";
        }
        else
        {
            str = GlobalParam.param[27].GetValStr();
        }

        if( GlobalParam.param[27].GetState() == 2 )
        {
            btnParStrCalibrFiltPump2.getTVParamVal().setText( str_ok + " " + str );
            btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().clearAnimation();
        }
        else if(  GlobalParam.param[27].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrCalibrFiltPump2.getTVParamVal().setText( "--.-" );
            btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().clearAnimation();
        }
    }
    //-------------------------------------------------------------------------------------------------
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this,R.anim.rotate_small);

        CalibrpHLow_disp(anim);
        CalibrpHHi_disp(anim);
        CalibrpHCorect_disp(anim);
        CalibrTCorect_disp(anim);
        CalibrFiltPamp1_disp(anim);
        CalibrFiltPamp2_disp(anim);
    }
    //-------------------------------------------------------------------------------------------------
    // Отослать запрос для сохранения параметра в устройстве
    // addr_elem - адрес параметра
    // d - значение
    private void SendReqSaveParam(int addr_elem, int d)
    {
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte[] data = new byte[12];

        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;                                    // код запроса
        data[2] = 0;                                    // код подзапроса
        data[3] = str_passw[0];                         // пароль 0
        data[4] = str_passw[1];                         // пароль 1
        data[5] = str_passw[2];                         // пароль 2
        data[6] = str_passw[3];                         // пароль 3
        data[7] = str_passw[4];                         // пароль 4
        // For example, address 3230 is 0x0C9E, giving 0x0C then 0x9E. A value d of -5 gives 0xFF
        // then 0xFB.
        data[8] = (byte)( (addr_elem >> 8) & 0xFF );    // адрес элемента, старший байт
        data[9] = (byte)( (addr_elem) & 0xFF );         // адрес элемента, младший байт
        data[10] = (byte)( (d >> 8) & 0xFF );           // старший байт
        data[11] = (byte)( d & 0xFF );                  // младший байт

        // The frame is queued only while the service reports STATE_CONNECTED. The delay flag is
        // set whenever the service is bound, even when nothing was queued.
        if( mBluetoothLeService != null )
        {
            if( mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED )
            {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // ParsingAnswerServer checks this flag with isFlDelayRefreshStatus. The next frame
            // then only clears it and skips the redraw, so the row keeps its waiting spinner for
            // one more frame.
            mBluetoothLeService.setFlDelayRefreshStatus( true );
        }
    }
    //-------------------------------------------------------------------------------------------------
    // Отослать запрос для исполнения команды в устройстве
    // command_addr - адрес команды
    private void SendReqSaveParamCmd( int command_addr )
    {
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte[] data = new byte[12];

        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;                                        // код запроса
        data[2] = 0;                                        // код подзапроса
        data[3] = str_passw[0];                             // пароль 0
        data[4] = str_passw[1];                             // пароль 1
        data[5] = str_passw[2];                             // пароль 2
        data[6] = str_passw[3];                             // пароль 3
        data[7] = str_passw[4];                             // пароль 4
        data[8] = (byte)( (command_addr >> 8) & 0xFF );     // адрес команды, старший байт
        data[9] = (byte)( (command_addr) & 0xFF );          // адрес команды, младший байт
        data[10] = (byte)0x00;                              // 0 старший байт
        data[11] = (byte)0x00;                              // 0 младший байт

        if( mBluetoothLeService != null )
        {
            if( mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED )
            {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            mBluetoothLeService.setFlDelayRefreshStatus( true );
        }
    }
    //-------------------------------------------------------------------------------------------------
    private void SetDispParam()
    {
    }
    //-------------------------------------------------------------------------------------------------
    private Handler handler_tim;
    private Timer timer;

    /**
     * Runs on the Timer's own thread, which is why it only posts to handler_tim instead of
     * touching views.
     */
    class UpdateTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }
    //-------------------------------------------------------------------------------------------------
    // Обработка таймера
    void TimerTick()
    {
        if( mBluetoothLeService != null )
        {
            if( mBluetoothLeService.isConnected() )
            {
                LL_SP5Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }
    //-------------------------------------------------------------------------------------------------
    // Разбор строки полученной от сервера
    private void ParsingAnswerServer( final byte[] rx_mess )
    {
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d",mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte bb15 = rx_mess[15];
        byte bb16 = rx_mess[16];

        byte bb17 = rx_mess[17];
        byte bb18 = rx_mess[18];

        byte bb19 = rx_mess[19];

        byte flag = rx_mess[20];

        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);

        // The clock label joins bytes 10, 9 and 8, in that order, with colons.
        TV_SP5Setting_Time.setText( MyConvert.ConvByteToStr(rx_mess[10]) + ":" +  MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]) );

        // Field map: bytes 22-27 are param[51] value/min/max, 28-33 param[46], 34-39 param[47],
        // 40-41 param[8], 42-47 param[52], 48-49 param[26] and 50-51 param[27].
        GlobalParam.param[51].SetVal( MyConvert.ConvByteToSignInt(rx_mess[22], rx_mess[23]) );
        GlobalParam.param[51].SetValMin( MyConvert.ConvByteToSignInt(rx_mess[24], rx_mess[25]) );
        GlobalParam.param[51].SetValMax( MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27]) );

        GlobalParam.param[46].SetVal( MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]) );
        GlobalParam.param[46].SetValMin( MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]) );
        GlobalParam.param[46].SetValMax( MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]) );

        GlobalParam.param[47].SetVal( MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]) );
        GlobalParam.param[47].SetValMin( MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]) );
        GlobalParam.param[47].SetValMax( MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]) );

        GlobalParam.param[8].SetVal( MyConvert.ConvByteToInt( rx_mess[40], rx_mess[41] ) );

        GlobalParam.param[26].SetVal( MyConvert.ConvByteToInt( rx_mess[48], rx_mess[49] ) );

        GlobalParam.param[27].SetVal( MyConvert.ConvByteToInt( rx_mess[50], rx_mess[51] ) );

        GlobalParam.param[52].SetVal( MyConvert.ConvByteToSignInt(rx_mess[42], rx_mess[43]) );
        GlobalParam.param[52].SetValMin( MyConvert.ConvByteToSignInt(rx_mess[44], rx_mess[45]) );
        GlobalParam.param[52].SetValMax( MyConvert.ConvByteToSignInt(rx_mess[46], rx_mess[47]) );

        // Byte 19 carries the flags: bit 0x01 for pH Low, 0x02 for pH Hi, 0x20 for pump row 1 and
        // 0x40 for pump row 2. For example, 0x23 sets the first three flags and clears the fourth.
        if( (bb19 & 0x01) != 0 )
        {
            fl_calibr_pH_Low_is_ok = true;
        }
        else
        {
            fl_calibr_pH_Low_is_ok = false;
        }

        if( (bb19 & 0x02) != 0 )
        {
            fl_calibr_pH_Hi_is_ok = true;
        }
        else
        {
            fl_calibr_pH_Hi_is_ok = false;
        }

        if( (bb19 & 0x20) != 0 )
        {
            fl_calibr_filt_pump1_is_ok = true;
        }
        else
        {
            fl_calibr_filt_pump1_is_ok = false;
        }

        if( (bb19 & 0x40) != 0 )
        {
            fl_calibr_filt_pump2_is_ok = true;
        }
        else
        {
            fl_calibr_filt_pump2_is_ok = false;
        }

        // A zero in byte 20 resets the command state of the four rows that send commands (ids 46,
        // 47, 54, 55). Any other value leaves them unchanged.
        if( flag == 0 )
        {
            btnParStrCalibrpHLow.setPoolCmd(0);
            btnParStrCalibrpHHi.setPoolCmd(0);
            btnParStrCalibrFiltPump1.setPoolCmd(0);
            btnParStrCalibrFiltPump2.setPoolCmd(0);
        }

        // If no write was sent since the last frame, all parameter states are set through
        // SetParamStateAllYes and every row is redrawn. Otherwise this frame only clears the flag.
        if( mBluetoothLeService.isFlDelayRefreshStatus() == false )
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
    //-------------------------------------------------------------------------------------------------
    // Call Back Обработчик параметров
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val)
        {
            // Value edits are handled only for ids 46, 47, 51 and 52, which map to device
            // addresses 3230, 3240, 3205 and 3241. Edits from other ids are ignored.
            if( id == 46 )// pH Low
            {
                SendReqSaveParam( 3230, val );
                // State 1 makes the *_disp methods show the spinner until a later non-delayed
                // frame changes the state through SetParamStateAllYes.
                GlobalParam.param[46].SetState(1);
                RefreshStateParam();
                CalibrpHLow_disp(anim);               // обновляем состояние
            }
            else if( id == 47 )// pH Hi
            {
                SendReqSaveParam( 3240, val );
                GlobalParam.param[47].SetState(1);
                RefreshStateParam();
                CalibrpHHi_disp(anim);                // обновляем состояние
            }
            else if( id == 51 )// коррекция pH
            {
                SendReqSaveParam( 3205, val );
                GlobalParam.param[51].SetState(1);
                RefreshStateParam();
                CalibrpHCorect_disp(anim);                 // обновляем состояние
            }
            else if( id == 52 )// коррекция tC
            {
                SendReqSaveParam( 3241, val );
                GlobalParam.param[52].SetState(1);
                RefreshStateParam();
                CalibrTCorect_disp(anim);                 // обновляем состояние
            }
        }

        @Override
        public void callingBackCommand(int id, int cmd)
        {
            // Commands are handled only for ids 46, 47, 54 and 55. cmd 1 sends 201, 202, 213 or
            // 215, and cmd 0 sends 206, 207, 214 or 216. Other ids and cmd values send nothing.
            if( id == 46 )// pH Low
            {
                if(cmd == 1)
                {
                    SendReqSaveParamCmd( 201 );
                }
                else if(cmd == 0)
                {
                    SendReqSaveParamCmd( 206 );
                }
            }
            else if( id == 47 )// pH Hi
            {
                if( cmd == 1 )
                {
                    SendReqSaveParamCmd( 202 );
                }
                else if(cmd == 0)
                {
                    SendReqSaveParamCmd( 207 );
                }
            }
            else if( id == 54 )// Ф. НАСОС1
            {
                if( cmd == 1 )
                {
                    SendReqSaveParamCmd( 213 );
                }
                else if(cmd == 0)
                {
                    SendReqSaveParamCmd( 214 );
                }
            }
            else if( id == 55 )// Ф. НАСОС2
            {
                if( cmd == 1 )
                {
                    SendReqSaveParamCmd( 215 );
                }
                else if(cmd == 0)
                {
                    SendReqSaveParamCmd( 216 );
                }
            }
        }

        @Override
        public void callingBackGoto(int id)
        {
        }

        @Override
        public void callingBackString(int id, byte[] str)
        {
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] mess)
        {
            ParsingAnswerServer(mess);
        }

        @Override
        public void cb_Finish()
        {
            // Unbinding before finish lets doUnbindService call CloseBLE while mBluetoothLeService
            // is still held.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state)
        {
            IconConnectStateDisp( state );
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };
    //---------------------------------------------------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * True once onServiceConnected has run. onPause and onServiceDisconnected clear it, so the
     * next onResume binds again.
     */
    boolean mIsBounding = false;
    private boolean flDelayRefreshStatus;

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service)
        {
            // The cast requires the binder to be a BluetoothLeService.LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Callbacks are registered before OpenBLE, so frames and icon states produced during
            // opening reach this activity.
            mBluetoothLeService.SetInterfaceCB( cbBLEServ );

            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            // With the reference cleared, the send methods and TimerTick skip the service until it
            // connects again.
            mBluetoothLeService = null;

            mIsBounding = false;
        }
    };
    //-------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds on every resume that follows a pause, because onPause clears mIsBounding.
        if( mIsBounding == false ) doBindService();

        // Paired with ResendPause in onPause. This call is skipped on a first resume, where the
        // service is not yet connected.
        if( mBluetoothLeService != null ) mBluetoothLeService.ResendResume();
    }
    //-------------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;

        if( mBluetoothLeService != null ) mBluetoothLeService.ResendPause();
    }
    //-------------------------------------------------------------------------------------------------
    private void btnFinish()
    {
        btnParStrCalibrpHLow.TimerCancel();
        btnParStrCalibrpHHi.TimerCancel();
        btnParStrpHCorect.TimerCancel();
        btnParStrTCorect.TimerCancel();
        btnParStrCalibrFiltPump1.TimerCancel();
        btnParStrCalibrFiltPump2.TimerCancel();
    }
    //-------------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();

        // A cancelled Timer cannot be scheduled again, which is acceptable only because this
        // method also finishes the activity.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Leaving the screen ends it, so returning requires a new start and a fresh onCreate.
        finish();
    }
    //-------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unbinding here is a no-op if the back button or cb_Finish already cleared mIsBound.
        doUnbindService();
    }
    //-------------------------------------------------------------------------------------------------
    void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
        // onServiceConnected, and mBluetoothLeService stays null until then.
        bindService(new Intent(ActivitySP5Calibr.this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);

        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //-------------------------------------------------------------------------------------------------
    void doUnbindService()
    {
        if (mIsBound == true)
        {
            if (mBluetoothLeService != null)
            {
                // CloseBLE runs before unbindService, while the service reference is still valid.
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);

            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
