/*
 * Android screen that shows six dosing-volume parameters read from a device over Bluetooth LE and
 * lets the user change each one. onCreate publishes this screen's packet sizes and characteristic
 * in GlobalParam, starts a 100 ms timer and adds six BtnParamString rows to a list that stays
 * hidden until the service reports a connection. onResume binds BluetoothLeService; once
 * connected, the service feeds packets through cbBLEServ into ParsingAnswerServer, which stores
 * value, min and max for GlobalParam.param[64..69] and redraws the rows. Edits come back through
 * BtnParamStringCallback, which sends a write packet and puts the edited row into a waiting state.
 * The flag held by the service links the write path to the read path: after a write, the next
 * packet's display refresh is skipped.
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

//-----------------------------------------------------------------------
// Основной класс
//-----------------------------------------------------------------------
public class ActivityJuniorProVolumeDosing extends AppCompatActivity {

    public final String TAG = "ActivityJuniorProVolumeDosing";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; code that can run before
     * binding completes checks it for null first.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;

    /**
     * ParsingAnswerServer reads up to rx_mess[57], so a 58-byte packet covers offsets 0..57
     * exactly.
     */
    private final static int   LEN_WAIT_READ = 58;             // Ожидаемый размер пакета для данного окна
    /**
     * Published as GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the resend
     * queue as the expected reply length.
     */
    private final static int   LEN_WAIT_WRITE = 1;             // Ожидаемый размер пакета для записи на прибор
    /**
     * Holds the six parameter rows; hidden in onCreate and made visible by TimerTick once the
     * service reports a connection.
     */
    private LinearLayout LL_JuniorProSetting_List;

    /**
     * Each row edits one entry of GlobalParam.param, 64 to 69 in declaration order, and reports
     * that index back as the callback id.
     */
    private BtnParamString btnParStrVolumeDosing_pH;
    private BtnParamString btnParStrVolumeDosing_Cl;
    private BtnParamString btnParStrVolumeDosing_o2;
    private BtnParamString btnParStrVolumeDosing_Floc;
    private BtnParamString btnParStrVolumeDosing_Alg;
    private BtnParamString btnParStrVolumeDosing_Cl_Shock;


    /**
     * java.util.Timer runs its task on a background thread, so the task only posts to handler_tim
     * and the UI work happens in TimerTick.
     */
    private Timer timer;
    private Handler handler_tim;

    private boolean flDelayRefreshStatus;

    /**
     * Set by cb_IsConn when the service reports a connection and cleared again in onPause.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    /**
     * Connection-icon animation started by IconConnectStateDisp for state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * Rotation animations reloaded on every RefreshStateParam call; the single anim object is
     * shared by all six rows' wait icons.
     */
    Animation anim;
    Animation anim_small;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_setting);

        // These shared fields are filled before onResume binds the service; SendReqSaveParam later
        // reads LEN_WAIT_WRITE_CURR back from GlobalParam rather than from the constant.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VOLUME_DOSING;

        // A Handler built without a Looper argument attaches to the creating thread's looper, here
        // the main thread, so TimerTick may touch views.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires immediately, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // GlobalParam.BLE_Sel_Device must already be set by the screen that started this one; the
        // address is also stored in GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The shown name comes from ActivityMainWin.GetDeviceMyName, given the address and the
        // name the device reports.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the GlobalParam.param index that the row displays and that
        // callingBack receives as id.
        btnParStrVolumeDosing_pH            = new BtnParamString(this, 64 , "pH, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Cl            = new BtnParamString(this, 65 , "Cl, л/10м3/сут:", 2);
        btnParStrVolumeDosing_o2            = new BtnParamString(this, 66 , "o2, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Floc          = new BtnParamString(this, 67 , "Floc, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Alg           = new BtnParamString(this, 68 , "Alg, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Cl_Shock      = new BtnParamString(this, 69 , "Cl Shock, литров:", 2);

        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);

        LL_JuniorProSetting_List.addView(btnParStrVolumeDosing_pH);
        LL_JuniorProSetting_List.addView(btnParStrVolumeDosing_Cl);
        LL_JuniorProSetting_List.addView(btnParStrVolumeDosing_o2);
        LL_JuniorProSetting_List.addView(btnParStrVolumeDosing_Floc);
        LL_JuniorProSetting_List.addView(btnParStrVolumeDosing_Alg);
        LL_JuniorProSetting_List.addView(btnParStrVolumeDosing_Cl_Shock);

        // Stays hidden until TimerTick sees a live connection, so no values can be edited before
        // the device is reachable.
        LL_JuniorProSetting_List.setVisibility(View.GONE);

        // Registered through a static call, so one BtnParamStringCallback receives events from all
        // six rows.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Resets every parameter's state through GlobalParam, then draws the rows so they start
        // from that state rather than from whatever an earlier screen left.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unbinding first also calls CloseBLE, so the link is closed before the service
                // screen opens; any exception is swallowed and the user stays here.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProVolumeDosing.this, ActivityJuniorProService.class);
                    startActivity(intent);
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * super is not called, so the back key never finishes the activity directly; it opens
     * ActivityJuniorProService, and onStop then calls finish.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivityJuniorProService.class);
            startActivity(intent);
        } catch (Exception e) {
            // do nothing
        }
    }


    //-------------------------------------------------------------------------------------------------------
    // Вывод иконки соединения с прибором
    //-------------------------------------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int state) {

        // State 0 runs the connect animation, 1 shows the connecting image, 2 shows the connected
        // image; any other value leaves the icon as it was.
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);

        if (state == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            // setBackgroundResource does not start an AnimationDrawable by itself, so start is
            // called explicitly.
            mAnimation.start();
        } else if (state == 1) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Three-way display for param[64]: state 2 shows the stored value, state 1 hides the text and
     * spins the wait icon, and any other state shows "-.-".
     */
    private void VolumeDosing_pH_disp(Animation anim) {
        if (GlobalParam.param[64].GetState() == 2) {
            btnParStrVolumeDosing_pH.getTVParamVal().setText(GlobalParam.param[64].GetValStr());
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[64].GetState() == 1) {
            // Infinite repeat keeps the spinner turning until a later state 2 or default branch
            // stops it with clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolumeDosing_pH.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as VolumeDosing_pH_disp, applied to param[65] and its row.
     */
    private void VolumeDosing_Cl_disp(Animation anim) {
        if (GlobalParam.param[65].GetState() == 2) {
            btnParStrVolumeDosing_Cl.getTVParamVal().setText(GlobalParam.param[65].GetValStr());
            btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[65].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolumeDosing_Cl.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param[66].
     */
    private void VolumeDosing_o2_disp(Animation anim) {
        if (GlobalParam.param[66].GetState() == 2) {
            btnParStrVolumeDosing_o2.getTVParamVal().setText(GlobalParam.param[66].GetValStr());
            btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[66].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolumeDosing_o2.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param[67].
     */
    private void VolumeDosing_Floc_disp(Animation anim) {
        if (GlobalParam.param[67].GetState() == 2) {
            btnParStrVolumeDosing_Floc.getTVParamVal().setText(GlobalParam.param[67].GetValStr());
            btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[67].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolumeDosing_Floc.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param[68].
     */
    private void VolumeDosing_Alg_disp(Animation anim) {
        if (GlobalParam.param[68].GetState() == 2) {
            btnParStrVolumeDosing_Alg.getTVParamVal().setText(GlobalParam.param[68].GetValStr());
            btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[68].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolumeDosing_Alg.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display, for param[69]; this row's label is a total volume rather than a
     * daily rate.
     */
    private void VolumeDosing_Cl_Shock_disp(Animation anim) {
        if (GlobalParam.param[69].GetState() == 2) {
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setText(GlobalParam.param[69].GetValStr());
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[69].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().clearAnimation();
        }
    }

    //-------------------------------------------------------------------------------------------------------
    // Заполнение списка, в зависимости от принятого состояния
    //-------------------------------------------------------------------------------------------------------
    private void RefreshStateParam() {
        // Fresh Animation objects are loaded on each call, and the new anim is then handed to all
        // six rows.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        VolumeDosing_pH_disp(anim);
        VolumeDosing_Cl_disp(anim);
        VolumeDosing_o2_disp(anim);
        VolumeDosing_Floc_disp(anim);
        VolumeDosing_Alg_disp(anim);
        VolumeDosing_Cl_Shock_disp(anim);
    }

    //-----------------------------------------------------------------------------------------------------
    // Посылает на прибор изменение одного параметра
    //-----------------------------------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int value) {

        // Bytes 3..7 of the packet take the first five password bytes, so ble_password must encode
        // to at least five bytes or the array access throws; getBytes uses the platform default
        // charset.
        final byte[] str_passw = GlobalParam.ble_password.getBytes();

        // The 12-byte packet carries address and value as big-endian 16-bit fields; for example,
        // address 3430 is 0x0D66 and goes out as 0x0D, 0x66, while value 70000 (0x11170) keeps
        // only its low 16 bits and goes out as 0x11, 0x70.
        final byte[] data ={GlobalParam.BLE_CODE_DEV_CURR,  // 0    - код пакета
                0,                               // 1    - код из атрибута
                0,                               // 2    - код из атрибута
                str_passw[0],                    // 3-7  - пароль
                str_passw[1],
                str_passw[2],
                str_passw[3],
                str_passw[4],
                (byte)((addr_elem >> 8) & 0xFF), // 8,9  - адрес переменной
                (byte)(addr_elem & 0xFF),
                (byte)((value >> 8) & 0xFF),     // 10,11 - Устанавливаемое значение
                (byte)(value & 0xFF)
        };
        if(mBluetoothLeService != null) {
            // The packet is queued only while the link is connected; LEN_WAIT_WRITE_CURR tells the
            // queue how long a reply to expect.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
        }
        // This line sits outside the connected check, so the flag is raised whenever the service
        // is bound, connected or not; ParsingAnswerServer then consumes it on the next packet
        // instead of refreshing the rows.
        mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }


    //-----------------------------------------------------------------------------------------------------
    // Действие по тику таймера
    //-----------------------------------------------------------------------------------------------------
    void TimerTick() {
        // Shows the list once the service is connected and never hides it again, even if the
        // connection drops.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    // Обработка полученных данных с платы
    //----------------------------------------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess) {

        int mess_len;
        // The length is only logged; the reads below assume at least 58 bytes, and a shorter
        // packet throws ArrayIndexOutOfBoundsException.
        mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        //******************************************************************************************************************
        // Вывод на экран принятых параметров
        //******************************************************************************************************************
        // Это были принятые данные
        byte flags = rx_mess[15];
        byte sec_DWT3 = rx_mess[16];
        byte min_DWT3 = rx_mess[17];
        byte hour_DWT3 = rx_mess[18];
        byte date_DWT3 = rx_mess[19];
        byte nmoth_DWT3 = rx_mess[20];

        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // Bytes 10, 9 and 8 are converted and joined with colons in that order, from the highest
        // offset to the lowest.
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Each parameter takes six bytes as value, min and max byte pairs: param 64+k starts at
        // offset 22+6k, so param 64 uses 22..27 and param 69 uses 52..57.
        GlobalParam.param[64].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[64].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[64].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[65].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[65].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[65].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[66].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[66].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[66].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        GlobalParam.param[67].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[67].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[67].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

        GlobalParam.param[68].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
        GlobalParam.param[68].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[68].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));

        GlobalParam.param[69].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
        GlobalParam.param[69].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
        GlobalParam.param[69].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));

        // Принято состояние параметров
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Завершение работы кнопок
     */
    private void btnFinish() {
        // Each row owns a timer that must be stopped when the screen stops; onStop calls this
        // after cancelling the activity timer.
        btnParStrVolumeDosing_pH.TimerCancel();
        btnParStrVolumeDosing_Cl.TimerCancel();
        btnParStrVolumeDosing_o2.TimerCancel();
        btnParStrVolumeDosing_Floc.TimerCancel();
        btnParStrVolumeDosing_Alg.TimerCancel();
        btnParStrVolumeDosing_Cl_Shock.TimerCancel();
    }

    //----------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume binds again; ResendResume is reached only if
        // the service reference survived the pause.
        if(!mIsBounding) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }
    //----------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Connection and binding flags are cleared so the next onResume rebinds; ResendPause tells
        // the service to hold its send queue while the screen is away.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }
    //----------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // The activity finishes whenever it stops, so coming back creates a new instance with a
        // new Timer; a cancelled Timer cannot be scheduled again.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    //----------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService is guarded by mIsBound, so a call here after the back button has already
        // unbound does nothing further.
        doUnbindService();
    }

    //----------------------------------------------------------
    boolean mIsBound  = true;    // связана ли сейчас активити с Сервисом
    /**
     * Becomes true in onServiceConnected and false in onServiceDisconnected or onPause; onResume
     * binds only while it is false.
     */
    boolean mIsBounding  = false;    // связана ли сейчас активити с Сервисом

    /**
     * Entry points the service calls: packets go to ParsingAnswerServer, a finish request unbinds
     * and closes the screen, icon state goes to IconConnectStateDisp, and a connection notice sets
     * fl_is_connected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    //----------------------------------------------------------
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // mServiceConnection.onServiceConnected, so mBluetoothLeService is still null right after
        // this call.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //----------------------------------------------------------
    void doUnbindService() {
        // CloseBLE runs before unbindService, so the link is closed while the service reference is
        // still valid.
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    //----------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The cast to LocalBinder requires the service to run in this process; the callback is
            // registered before OpenBLE so this activity already receives whatever the opening
            // connection reports.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, the null checks in SendReqSaveParam, TimerTick and the lifecycle methods
            // skip service calls until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //----------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's thread and only posts an empty message, leaving all view work to
         * handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


    /**
     * Maps row id 64..69 to device address 3430..3480 in steps of 10, so id 66 writes address
     * 3450; the row then gets state 1 and shows its spinner until a later packet updates it, and
     * any other id is ignored.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int val) {

            if (id == 64) {
                SendReqSaveParam(3430, val);
                GlobalParam.param[64].SetState(1);
                RefreshStateParam();
                VolumeDosing_pH_disp(anim);

            } else if (id == 65) {
                SendReqSaveParam(3440, val);
                GlobalParam.param[65].SetState(1);
                RefreshStateParam();
                VolumeDosing_Cl_disp(anim);

            } else if (id == 66) {
                SendReqSaveParam(3450, val);
                GlobalParam.param[66].SetState(1);
                RefreshStateParam();
                VolumeDosing_o2_disp(anim);

            } else if (id == 67) {
                SendReqSaveParam(3460, val);
                GlobalParam.param[67].SetState(1);
                RefreshStateParam();
                VolumeDosing_Floc_disp(anim);

            } else if (id == 68) {
                SendReqSaveParam(3470, val);
                GlobalParam.param[68].SetState(1);
                RefreshStateParam();
                VolumeDosing_Alg_disp(anim);

            } else if (id == 69) {
                SendReqSaveParam(3480, val);
                GlobalParam.param[69].SetState(1);
                RefreshStateParam();
                VolumeDosing_Cl_Shock_disp(anim);
            }
        }

        /**
         * Navigation, command and string events from the rows are accepted and ignored on this
         * screen.
         */
        @Override
        public void callingBackGoto(int id) {
        }

        @Override
        public void callingBackCommand(int id, int cmd) {
        }

        @Override
        public void callingBackString(int id, byte[] str) {
        }
    }

}
