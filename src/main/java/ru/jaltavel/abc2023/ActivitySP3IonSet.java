/*
 * An Android screen that shows six device parameters, held in GlobalParam.param[151..156], and
 * lets the user change them over BLE through the bound BluetoothLeService. onResume binds the
 * service, and onServiceConnected registers cbBLEServ and opens the link. Each reply the service
 * hands to cb_SendToParse is decoded by ParsingAnswerServer into the shared parameter array, and
 * the rows are then redrawn from each parameter's state (2 value, 1 spinner, other placeholder).
 * Row edits come back through BtnParamStringCallback, which builds 12-byte write frames and puts
 * the row into state 1 until a later reply. A 100 ms timer posts to a main-thread handler that
 * reveals the list once the service reports a connection.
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

public class ActivitySP3IonSet extends AppCompatActivity {

    public final String  TAG = "ActivitySP3IonSet";

    /**
     * The parser reads up to index 3+50 = 53, so 54 bytes is the shortest reply it indexes without
     * running off the end; onCreate copies this into the shared GlobalParam value.
     */
    private final static int LEN_WAIT_READ = 54;
    private final static int LEN_WAIT_WRITE = 1;

    private LinearLayout LL_SP3Setting_List;
    private TextView mTextView;

    private Timer timer;
    private Handler handler_tim;

    private boolean flDelayRefreshStatus;

    private int check_pos;

    private BluetoothLeService mBluetoothLeService;         // работа с Bluetooth через сервис
    private String  mDeviceName;
    private String  mDeviceAddress;
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private BtnParamString btnParStrCurrCu;
    private BtnParamString btnParStrCurrAg;
    private BtnParamString btnParStrKRegCu;
    private BtnParamString btnParStrKRegAg;
    private BtnParamString btnParStrSpendCu;
    private BtnParamString btnParStrSpendAg;

    /**
     * Background of the connection icon, kept after IconConnectStateDisp starts it for code 0.
     */
    AnimationDrawable mAnimation;
    /**
     * Rotation animation reloaded by every RefreshStateParam call and handed to all six row
     * display methods, so their spinners share one instance.
     */
    Animation anim, anim_small;

    //******************************************************************************************
    //  Обработчик событий BLE сервиса
    //******************************************************************************************
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ
            = new BluetoothLeService.InterfaceBLEServ() {

        // Passes the raw reply bytes straight to ParsingAnswerServer, which updates the shared
        // parameters and may redraw the rows.
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer( data );
        }

        // Unbinding first sets mIsBound to false, so the doUnbindService call in onDestroy after
        // finish() does nothing the second time.
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        // Codes 0, 1 and 2 each pick an icon; any other code leaves the icon as it was.
        public void cb_IconState(int code) {

            IconConnectStateDisp(code);

        }

        public void cb_IsConn() {
            fl_is_connected = true;
        }

    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // These shared globals pick this screen's characteristic and its read and write reply
        // lengths; they are set here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ION_SET;

        //******************************************************************************************
        //  Запуск таймера
        //******************************************************************************************
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                TimerTick();

            }
        };
        timer = new Timer();
        // First tick at once, then every 100 ms, until onStop cancels the timer.
        timer.schedule( new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set by the screen that starts this one; the
        // address also becomes the shared current device address.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();           // снятие выбранного вручную устройства
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);


        // Each row id (151..156) is also its index in GlobalParam.param and the id that
        // BtnParamStringCallback receives back for that row.
        btnParStrCurrCu = new BtnParamString
                (ActivitySP3IonSet.this, 151, "Ток Cu,A:", 2);
        btnParStrCurrAg = new BtnParamString
                (ActivitySP3IonSet.this, 152, "Ток Ag,A:", 2);
        btnParStrKRegCu = new BtnParamString
                (ActivitySP3IonSet.this, 153, "К рег Cu:", 2);
        btnParStrKRegAg = new BtnParamString
                (ActivitySP3IonSet.this, 154, "К рег Ag:", 2);
        btnParStrSpendCu = new BtnParamString
                (ActivitySP3IonSet.this, 155, "Расход Cu,кг:", 13);
        btnParStrSpendAg = new BtnParamString
                (ActivitySP3IonSet.this, 156, "Расход Ag,кг:", 13);

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3Setting_List.addView(btnParStrCurrCu);
        LL_SP3Setting_List.addView(btnParStrCurrAg);
        LL_SP3Setting_List.addView(btnParStrKRegCu);
        LL_SP3Setting_List.addView(btnParStrKRegAg);
        LL_SP3Setting_List.addView(btnParStrSpendCu);
        LL_SP3Setting_List.addView(btnParStrSpendAg);
        // Hidden until TimerTick first sees the service connected; nothing shown here hides it
        // again.
        LL_SP3Setting_List.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered through a static call on the class, not on one row, so the callback tells
        // rows apart by the id argument.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Sets the shared parameter states through GlobalParam, then draws all six rows from them
        // once, before any reply arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //******************************************************************************************
        //  Кнопка "Закрыть"
        //******************************************************************************************
        final ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        // Unbinds and opens ActivitySP3Service; this activity then finishes itself in onStop.
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    doUnbindService();          // Отключение от сервиса BLE
                    Intent intent = new Intent(ActivitySP3IonSet.this, ActivitySP3Service.class);
                    startActivity(intent);
                } catch (Exception ex) {

                }
            }
        });
    }



    //******************************************************************************************
    //  Кнопка "Возврат"
    //******************************************************************************************
    public void onBackPressed() {
        // Replaces the default back action: super is not called, so instead of simply closing, the
        // screen unbinds and opens ActivitySP3Service.
        try {
            doUnbindService();          // Отключение от сервиса BLE
            Intent intent = new Intent(ActivitySP3IonSet.this, ActivitySP3Service.class);
            startActivity(intent);
        } catch (Exception ex) {

        }
    };




    //******************************************************************************************
    //  Отображение состояния соединения
    //******************************************************************************************
    private synchronized void IconConnectStateDisp(int code) {

        // Synchronized on the activity, so two callers cannot interleave background changes on the
        // icon.
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);

        if( code==0 ) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // After setBackgroundResource the background is the AnimationDrawable from
            // anim_connect, and it does not run until start() is called.
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if( code==1 ) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if( code==2 ) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }

    /**
     * Draws row 151 from its state: 2 shows the stored value text, 1 hides the text and spins the
     * wait icon, and any other state shows the placeholder "-.-" and stops the spinner.
     */
    private void CurrCu_disp( Animation anim )
    {
        if( GlobalParam.param[151].GetState()==2 ) {
            btnParStrCurrCu.getTVParamVal().setText(GlobalParam.param[151].GetValStr());
            btnParStrCurrCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrCu.getIVParamVal_wait().clearAnimation();
        } else if( GlobalParam.param[151].GetState()==1 ) {
            // The repeat count is set on the shared Animation each time, so the spinner runs until
            // clearAnimation in one of the other branches.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCurrCu.getIVParamVal_wait().startAnimation(anim);
            btnParStrCurrCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrCurrCu.getTVParamVal().setText("-.-");
            btnParStrCurrCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrCu.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as CurrCu_disp for row 152, with placeholder "-.--".
     */
    private void CurrAg_disp( Animation anim )
    {
        if( GlobalParam.param[152].GetState()==2 ) {
            btnParStrCurrAg.getTVParamVal().setText(GlobalParam.param[152].GetValStr());
            btnParStrCurrAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().clearAnimation();
        } else if( GlobalParam.param[152].GetState()==1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCurrAg.getIVParamVal_wait().startAnimation(anim);
            btnParStrCurrAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrCurrAg.getTVParamVal().setText("-.--");
            btnParStrCurrAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same display for row 153, with placeholder "--".
     */
    private void KRegCu_disp( Animation anim )
    {
        if( GlobalParam.param[153].GetState()==2 ) {
            btnParStrKRegCu.getTVParamVal().setText(GlobalParam.param[153].GetValStr());
            btnParStrKRegCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().clearAnimation();
        } else if( GlobalParam.param[153].GetState()==1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrKRegCu.getIVParamVal_wait().startAnimation(anim);
            btnParStrKRegCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrKRegCu.getTVParamVal().setText("--");
            btnParStrKRegCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same display for row 154, with placeholder "--".
     */
    private void KRegAg_disp( Animation anim )
    {
        if( GlobalParam.param[154].GetState()==2 ) {
            btnParStrKRegAg.getTVParamVal().setText(GlobalParam.param[154].GetValStr());
            btnParStrKRegAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().clearAnimation();
        } else if( GlobalParam.param[154].GetState()==1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrKRegAg.getIVParamVal_wait().startAnimation(anim);
            btnParStrKRegAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrKRegAg.getTVParamVal().setText("--");
            btnParStrKRegAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same display for row 155, with placeholder "-.---".
     */
    private void SpendCu_disp( Animation anim )
    {
        if( GlobalParam.param[155].GetState()==2 ) {
            btnParStrSpendCu.getTVParamVal().setText(GlobalParam.param[155].GetValStr());
            btnParStrSpendCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().clearAnimation();
        } else if( GlobalParam.param[155].GetState()==1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrSpendCu.getIVParamVal_wait().startAnimation(anim);
            btnParStrSpendCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrSpendCu.getTVParamVal().setText("-.---");
            btnParStrSpendCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same display for row 156, with placeholder "-.---".
     */
    private void SpendAg_disp( Animation anim )
    {
        if( GlobalParam.param[156].GetState()==2 ) {
            btnParStrSpendAg.getTVParamVal().setText(GlobalParam.param[156].GetValStr());
            btnParStrSpendAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().clearAnimation();
        } else if( GlobalParam.param[156].GetState()==1 ) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrSpendAg.getIVParamVal_wait().startAnimation(anim);
            btnParStrSpendAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrSpendAg.getTVParamVal().setText("-.---");
            btnParStrSpendAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Loads fresh Animation objects on every call and redraws all six rows; spinners started
     * before keep their older instance.
     */
    private void RefreshStateParam() {

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        CurrCu_disp(anim);
        CurrAg_disp(anim);
        KRegCu_disp(anim);
        KRegAg_disp(anim);
        SpendCu_disp(anim);
        SpendAg_disp(anim);
    }

    //******************************************************************************************
    //  Отправка запроса сохранения параметра
    //******************************************************************************************
    private void SendReqSaveParam(int addr_elem, int value ) {

        // The password must give at least five bytes, or the indexing below throws; getBytes uses
        // the platform default charset.
        byte [] password_bytes = GlobalParam.ble_password.getBytes();

        // Example: addr_elem 110 and value 300 give address bytes 0x00, 0x6E and data bytes 0x01,
        // 0x2C; only the low 16 bits of each int are kept, so -1 becomes 0xFF, 0xFF.
        byte [] outBuf = {
                GlobalParam.BLE_CODE_DEV_CURR,
                0x00,
                0x00,
                password_bytes[0],
                password_bytes[1],
                password_bytes[2],
                password_bytes[3],
                password_bytes[4],
                (byte)( (addr_elem >> 8)&0xFF ),        // Addr
                (byte)( addr_elem&0xFF ),
                (byte)( (value >> 8)&0xFF ),        // Data
                (byte)( value&0xFF )
        };

        if( mBluetoothLeService!=null ) {

            if( mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED ) {
                // The frame is queued only while the link is connected, and it is queued as a BLE
                // write that expects the one-byte write reply length set in onCreate.
                mBluetoothLeService.ResendsetDataToQueue(outBuf, outBuf.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // Set even when nothing was queued; the next parsed reply then updates the values but
            // leaves states and display alone, clearing this flag instead.
            mBluetoothLeService.setFlDelayRefreshStatus( true );

        }
    }

    //******************************************************************************************
    //  Отправка команды
    //******************************************************************************************
    private void SendReqSaveParamCmd(int command_addr ) {

        byte [] password_bytes = GlobalParam.ble_password.getBytes();

        byte [] outBuf = {
                GlobalParam.BLE_CODE_DEV_CURR,
                0x00,
                0x00,
                password_bytes[0],
                password_bytes[1],
                password_bytes[2],
                password_bytes[3],
                password_bytes[4],
                (byte)( (command_addr >> 8)&0xFF ),        // Addr
                (byte)( command_addr&0xFF ),
                0x00,
                0x00
        };

        if( mBluetoothLeService!=null ) {

            if( mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED ) {
                mBluetoothLeService.ResendsetDataToQueue(outBuf, outBuf.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            mBluetoothLeService.setFlDelayRefreshStatus( true );

        }
    }

    private void  SetDispParam() {

    }

    //******************************************************************************************
    //  Обработчик событий таймера
    //******************************************************************************************
    void TimerTick() {

        // Runs on the main thread through handler_tim and only shows the list; a lost connection
        // does not hide it again.
        if( mBluetoothLeService!=null ) {
            if ( mBluetoothLeService.isConnected() ) {
                LL_SP3Setting_List.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Decodes a reply by fixed offsets counted from a 3-byte head: bytes 3+5..3+7 form the time
     * text, and from 3+19 each parameter takes 2-byte words.
     */
    private void ParsingAnswerServer( byte[] rx_mess ) {

        int len = rx_mess.length;

        byte param0 = rx_mess[15];
        byte param1 = rx_mess[16];
        byte param2 = rx_mess[17];
        byte param3 = rx_mess[18];
        byte param4 = rx_mess[19];
        byte param5 = rx_mess[20];

        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // Bytes 10, 9 and 8, in that order, are joined with colons.
        TV_SP3Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[3+7]) + ':' + MyConvert.ConvByteToStr(rx_mess[3+6]) + ':' + MyConvert.ConvByteToStr(rx_mess[3+5]));


        // Rows 151 and 152 use the signed conversion for value, minimum and maximum (offsets
        // 3+19..3+30); rows 153 and 154 use the unsigned one (3+31..3+42).
        GlobalParam.param[151].SetVal( MyConvert.ConvByteToSignInt(rx_mess[3+19],rx_mess[3+20]) );
        GlobalParam.param[151].SetValMin( MyConvert.ConvByteToSignInt(rx_mess[3+21],rx_mess[3+22]) );
        GlobalParam.param[151].SetValMax( MyConvert.ConvByteToSignInt(rx_mess[3+23],rx_mess[3+24]) );

        GlobalParam.param[152].SetVal( MyConvert.ConvByteToSignInt(rx_mess[3+25],rx_mess[3+26]) );
        GlobalParam.param[152].SetValMin( MyConvert.ConvByteToSignInt(rx_mess[3+27],rx_mess[3+28]) );
        GlobalParam.param[152].SetValMax( MyConvert.ConvByteToSignInt(rx_mess[3+29],rx_mess[3+30]) );

        GlobalParam.param[153].SetVal( MyConvert.ConvByteToInt(rx_mess[3+31],rx_mess[3+32]) );
        GlobalParam.param[153].SetValMin( MyConvert.ConvByteToInt(rx_mess[3+33],rx_mess[3+34]) );
        GlobalParam.param[153].SetValMax( MyConvert.ConvByteToInt(rx_mess[3+35],rx_mess[3+36]) );

        GlobalParam.param[154].SetVal( MyConvert.ConvByteToInt(rx_mess[3+37],rx_mess[3+38]) );
        GlobalParam.param[154].SetValMin( MyConvert.ConvByteToInt(rx_mess[3+39],rx_mess[3+40]) );
        GlobalParam.param[154].SetValMax( MyConvert.ConvByteToInt(rx_mess[3+41],rx_mess[3+42]) );

        // Rows 155 and 156 join two 16-bit words, high word first: a high word of 1 and a low word
        // of 500 give 1 * 65536 + 500 = 66036.
        GlobalParam.param[155].SetVal( MyConvert.ConvByteToInt(rx_mess[3+43],rx_mess[3+44]) * 65536 + MyConvert.ConvByteToInt(rx_mess[3+45],rx_mess[3+46]) );
        GlobalParam.param[156].SetVal( MyConvert.ConvByteToInt(rx_mess[3+47],rx_mess[3+48]) * 65536 + MyConvert.ConvByteToInt(rx_mess[3+49],rx_mess[3+50]) );

        // With no write pending, every parameter is marked received and the rows are redrawn,
        // which clears spinners. The first reply after a write only clears the flag, so the edited
        // row keeps spinning until a later reply.
        if( mBluetoothLeService.isFlDelayRefreshStatus()==false ) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Stops each row's own timer; called from onStop so no row timer outlives the screen.
     */
    private void btnFinish() {
        btnParStrCurrCu.TimerCancel();
        btnParStrCurrAg.TimerCancel();
        btnParStrKRegCu.TimerCancel();
        btnParStrKRegAg.TimerCancel();
        btnParStrSpendCu.TimerCancel();
        btnParStrSpendAg.TimerCancel();
    }

    //******************************************************************************************
    //  onResume()
    //******************************************************************************************
    boolean mIsBound = true;
    /**
     * True once onServiceConnected has run. onPause clears it, so the next onResume binds again,
     * while a connection already in place stays untouched.
     */
    boolean mIsBounding = false;

    /**
     * On the first resume the binding is asynchronous and mBluetoothLeService is still null, so
     * only later resumes restart the resend queue here.
     */
    protected void onResume() {
        super.onResume();

        Log.v( TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );

        if( mIsBounding==false ) {
            doBindService();        // Подключение к сервису BLE
        }

        if( mBluetoothLeService!=null ) {
            mBluetoothLeService.ResendResume();
        }

    }

    //******************************************************************************************
    //  onPause()
    //******************************************************************************************
    protected void onPause() {
        super.onPause();

        Log.v( TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );

        // Both flags drop on pause, so a later onResume binds the service again and waits for
        // cb_IsConn.
        fl_is_connected=false;
        mIsBounding = false;

        if( mBluetoothLeService!=null ) {
            // Pauses the service's resend queue; onResume restarts it through ResendResume.
            mBluetoothLeService.ResendPause();
        }

    }

    //******************************************************************************************
    //  onStop()
    //******************************************************************************************
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled, which is why finish() follows; a new instance
        // builds its own timer in onCreate.
        timer.cancel();
        btnFinish();

        Log.v( TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );

        // Finishing on every stop means the screen is never kept in the back stack, and onDestroy
        // then unbinds.
        finish();
    }

    //******************************************************************************************
    //  onDestroy()
    //******************************************************************************************
    protected void onDestroy() {
        super.onDestroy();

        // Does nothing if the close button, back or cb_Finish already unbound, because mIsBound is
        // then false.
        doUnbindService();

    }

    //******************************************************************************************
    //  Подключение к сервису BLE
    //******************************************************************************************
    void doBindService() {

        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // mServiceConnection, not before this call returns.
        bindService(new Intent(this, BluetoothLeService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v( TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );

    }

    //******************************************************************************************
    //  Отключение от сервиса BLE
    //******************************************************************************************
    void doUnbindService() {

        // The flag makes repeated calls harmless: only the first closes the BLE link and unbinds.
        // Closing comes before unbinding so the service still exists when CloseBLE runs.
        if (mIsBound) {

            if( mBluetoothLeService != null ) {
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v( TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );

        }

    }

    //******************************************************************************************
    //  Обработчик событий при соединении/отключении с сервисом BLE
    //******************************************************************************************
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast needs the service's LocalBinder, so it only works with the in-process
            // BluetoothLeService. The callback is registered before OpenBLE so events raised while
            // opening reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB( cbBLEServ );        // Регистрация обработчика событий с сервиса BLE

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            // Marks the binding as done, so onResume does not bind again until onPause clears
            // this.
            mIsBounding=true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service is lost unexpectedly; the null checks elsewhere then skip
            // service calls, and the cleared flag lets the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding=false;
        }
    };

    //******************************************************************************************
    //  Таймер
    //******************************************************************************************
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread and only posts an empty message; all view work happens in
         * TimerTick on the main thread.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Receives edits from the parameter rows and turns them into device writes. Values of rows
     * 151..154 go through callingBack, and rows 155 and 156 send only commands through
     * callingBackCommand.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackString(int id, byte[] str_in) {

        }

        /**
         * Maps each row to a device address: 151 to 110, 152 to 150, 153 to 3490 and 154 to 3491.
         * Any other id is ignored.
         */
        @Override
        public void callingBack( int id, int val ) {
            if( id==151 ) {
                SendReqSaveParam( 110, val );
                // State 1 makes the row show its spinner until a reply, not held back by the
                // pending-write flag, marks every state received again.
                GlobalParam.param[151].SetState(1);
                RefreshStateParam();
                CurrCu_disp(anim);
            } else if( id==152 ) {
                SendReqSaveParam( 150, val );
                GlobalParam.param[152].SetState(1);
                RefreshStateParam();
                CurrAg_disp(anim);
            } else if( id==153 ) {
                SendReqSaveParam( 3490, val );
                GlobalParam.param[153].SetState(1);
                RefreshStateParam();
                KRegCu_disp(anim);
            } else if( id==154 ) {
                SendReqSaveParam( 3491, val );
                GlobalParam.param[154].SetState(1);
                RefreshStateParam();
                KRegAg_disp(anim);
            }
        }

        public void callingBackGoto(int id) {

        }

        @Override
        public void callingBackCommand(int id, int val_com ) {

            // Only val_com equal to 1 sends anything: row 155 sends command 220 and row 156 sends
            // command 221, and no row state changes.
            if( id==155 ) {
                if( val_com==1 ) {
                    SendReqSaveParamCmd( 220 );
                }
            } else if( id==156 ) {
                if( val_com==1 ) {
                    SendReqSaveParamCmd( 221 );
                }
            }

        }

    }

}
