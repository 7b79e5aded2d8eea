/*
 * Shows and edits five Forse-mode parameters (pH, Cl, o2, Floc, Alg) of the selected BLE device.
 * The activity binds BluetoothLeService in onResume and registers cbBLEServ, and the service
 * passes each received answer to ParsingAnswerServer, which stores bytes 22-26 into
 * GlobalParam.param[79..83] and redraws the rows. Choosing a value in a row reaches
 * BtnParamStringCallback.callingBack, which queues a write through SendReqSaveParam and puts that
 * row into the wait state until a later answer refreshes the states. A 100 ms Timer, relayed to
 * the UI thread through handler_tim, reveals the parameter list once the service reports a
 * connection. Leaving the screen unbinds the service and opens ActivityJuniorService.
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

public class ActivityJuniorForseMode extends AppCompatActivity
{
    /**
     * Log tag used by every Log.v call in this activity.
     */
    public final String TAG = "ActivityJuniorForseMode";


    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so every use below must
     * allow for null between binding and connection.
     */
    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;

    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Guards doUnbindService so unbindService runs at most once per doBindService; it starts true
     * and doBindService sets it true again.
     */
    boolean mIsBound = true;
    /**
     * True once the service connection has arrived; onPause clears it so the next onResume binds
     * again.
     */
    boolean mIsBounding = false;
    /**
     * Holds the frame animation started when the connection icon enters state 0.
     */
    AnimationDrawable mAnimation;

    private TextView mTextView;

    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR in onCreate, and SendReqSaveParam passes that
     * global with every queued write.
     */
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; ParsingAnswerServer itself only
     * requires 27 bytes, so a 29-byte answer passes its length check.
     */
    private static final int LEN_WAIT_READ = 29;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();


    /**
     * Created on the UI thread in onCreate, so messages sent from the Timer thread are handled
     * there, where views may be changed.
     */
    private Handler handler_tim;
    private Timer timer;

    /**
     * One row per parameter; ids 79-83 are both the BtnParamString ids and the indexes into
     * GlobalParam.param.
     */
    private BtnParamString btnParStrForseMode_pH,
            btnParStrForseMode_Cl, btnParStrForseMode_o2,
            btnParStrForseMode_Floc, btnParStrForseMode_Alg;

    private LinearLayout LL_JuniorSetting_List;

    private boolean flDelayRefreshStatus;

    // Анимация
    Animation anim, anim_small;


    /**
     *
     * Коннектор до сервиса блютуз
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is cast to BluetoothLeService.LocalBinder, so this connection only works
            // with that service's local binder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Registering cbBLEServ here routes answers, icon states and finish requests from the
            // service into this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            // Set after the connection exists, so onResume skips a second bind while this instance
            // is connected.
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Cleared so SendReqSaveParam, TimerTick and the lifecycle methods stop calling into
            // the lost service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] data)
        {
            // Raw answer bytes from the service; parsing and row redraws happen in
            // ParsingAnswerServer.
            ParsingAnswerServer(data);
        }
        @Override
        public void cb_Finish()
        {
            // Unbinds before finishing so the BLE link is closed through CloseBLE while the
            // service reference is still set.
            doUnbindService();
            finish(); // Переход на предыдущую страницу
        }
        @Override
        public void cb_IconState(int state)
        {
            // Passes the state code straight to IconConnectStateDisp, where 0, 1 and 2 choose the
            // icon.
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };





    // ************************************** Activity ********************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);

        // These globals select this screen's read and write lengths and GATT characteristic; they
        // are set here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;


        // The no-argument Handler attaches to the looper of the thread that runs onCreate, so
        // TimerTick runs on the UI thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            };
        };
        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // Получение данных из Activity ActivityMainWin при запуске Device
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress(); // Адрес текущего девайса
        // GlobalParam.BLE_Sel_Device must already be set by the previous screen; its address is
        // the lookup key and its name is passed as the second argument.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, // Получим псевдоним текущего девайса из таблицы настроек
                GlobalParam.BLE_Sel_Device.getName());
        // Stored globally so other code can tell which device this screen belongs to.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);

        // Установка имени адреса бассейна
        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);


        // The pH row takes its labels from ForseMode_pH, while the other four rows share
        // GlobalParam.ForseMode; the trailing numbers are the addresses callingBack sends for each
        // id.
        btnParStrForseMode_pH = new BtnParamString(this, 79, "pH:", 19, GlobalParam.ForseMode_pH); // 3360
        btnParStrForseMode_Cl = new BtnParamString(this, 80, "Cl:", 19, GlobalParam.ForseMode); // 3350
        btnParStrForseMode_o2 = new BtnParamString(this, 81, "o2:", 19, GlobalParam.ForseMode); // 3380
        btnParStrForseMode_Floc = new BtnParamString(this, 82, "Floc:", 19, GlobalParam.ForseMode); // 3370
        btnParStrForseMode_Alg = new BtnParamString(this, 83, "Alg:", 19, GlobalParam.ForseMode); // 3390

        // Создание параметров в списке
        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrForseMode_pH);
        LL_JuniorSetting_List.addView(btnParStrForseMode_Cl);
        LL_JuniorSetting_List.addView(btnParStrForseMode_o2);
        LL_JuniorSetting_List.addView(btnParStrForseMode_Floc);
        LL_JuniorSetting_List.addView(btnParStrForseMode_Alg);
        // Hidden until TimerTick sees a connected service, so no row can be edited before a
        // connection exists.
        LL_JuniorSetting_List.setVisibility(View.GONE);

        // Установка границ значения параметров
        GlobalParam.param[79].SetValMin(0);
        // The maximum is set to the array length; the display methods treat only indexes 0 to
        // length-1 as valid, so a value equal to the length is drawn as "---".
        GlobalParam.param[79].SetValMax(GlobalParam.ForseMode_pH.length);

        GlobalParam.param[80].SetValMin(0);
        GlobalParam.param[80].SetValMax(GlobalParam.ForseMode.length);

        GlobalParam.param[81].SetValMin(0);
        GlobalParam.param[81].SetValMax(GlobalParam.ForseMode.length);

        GlobalParam.param[82].SetValMin(0);
        GlobalParam.param[82].SetValMax(GlobalParam.ForseMode.length);

        GlobalParam.param[83].SetValMin(0);
        GlobalParam.param[83].SetValMax(GlobalParam.ForseMode.length);


        // Подключение CallBack
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Resets the state of all parameters before the first draw, so RefreshStateParam shows
        // each row from that reset state rather than from an earlier screen's state.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();


        // Кнопка назад
        final ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        // Same path as onBackPressed: unbind first, then open ActivityJuniorService; any exception
        // is swallowed, leaving the user on this screen.
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Отключаем сервис
                    doUnbindService();

                    // Переход на страницу ActivityJuniorService.java
                    Intent intent = new Intent(ActivityJuniorForseMode.this, ActivityJuniorService.class);
                    startActivity(intent);
                } catch (Exception ex) {


                }
            }
        });

    }


    /**
     * Кнопка назад на любом Android
     */
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so this activity is not finished here; onStop later
        // calls finish once the next activity covers it.
        try {
            // Отключаем сервис
            doUnbindService();

            // Переход на страницу ActivityJuniorService.java
            Intent intent = new Intent(ActivityJuniorForseMode.this, ActivityJuniorService.class);
            startActivity(intent);
        } catch (Exception ex) {


        }
    }


    /**
     * Установка картинке на Toolbar состояние соединения по BLE
     */
    private synchronized void IconConnectStateDisp(int m) {
        // Codes other than 0, 1 and 2 leave the icon unchanged.
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);

        if (0 == m) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The background must be an AnimationDrawable for this cast, so anim_connect has to
            // stay an animation-list drawable.
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (1 == m) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (2 == m) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }


    /**
     * Отображение параметра pH.
     */
    private void ForseMode_pH_disp(Animation anim)
    {
        // State 2 shows the stored value as text, state 1 shows the spinning wait image, and any
        // other state shows "---"; the other four display methods follow the same scheme.
        if (GlobalParam.param[79].GetState() == 2) {
            int val = GlobalParam.param[79].GetVal();
            // Example: with ForseMode_pH of length 3, values 0, 1 and 2 index the array, while 3
            // or -1 fall through to "---".
            if (val >= 0 && val < GlobalParam.ForseMode_pH.length) {
                btnParStrForseMode_pH.getTVParamVal().setText(GlobalParam.ForseMode_pH[val]);
            } else {
                btnParStrForseMode_pH.getTVParamVal().setText("---");
            }
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            // Stops the spinner, which otherwise keeps running on the hidden image because state 1
            // starts it with INFINITE repeats.
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[79].GetState() == 1) {
            // The same Animation object is shared by every row in the wait state, so changing its
            // repeat count here affects all of them.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrForseMode_pH.getTVParamVal().setText("---");
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * Отображение параметра Cl.
     */
    private void ForseMode_Cl_disp(Animation anim)
    {
        // Cl uses the shared ForseMode array, so its valid index range is 0 to ForseMode.length-1.
        if (GlobalParam.param[80].GetState() == 2) {
            int val = GlobalParam.param[80].GetVal();
            if (val >= 0 && val < GlobalParam.ForseMode.length) {
                btnParStrForseMode_Cl.getTVParamVal().setText(GlobalParam.ForseMode[val]);
            } else {
                btnParStrForseMode_Cl.getTVParamVal().setText("---");
            }
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[80].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrForseMode_Cl.getTVParamVal().setText("---");
            btnParStrForseMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cl.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * Отображение параметра o2.
     */
    private void ForseMode_o2_disp(Animation anim)
    {
        // Same scheme as the Cl row, reading param[81].
        if (GlobalParam.param[81].GetState() == 2) {
            int val = GlobalParam.param[81].GetVal();
            if (val >= 0 && val < GlobalParam.ForseMode.length) {
                btnParStrForseMode_o2.getTVParamVal().setText(GlobalParam.ForseMode[val]);
            } else {
                btnParStrForseMode_o2.getTVParamVal().setText("---");
            }
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[81].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrForseMode_o2.getTVParamVal().setText("---");
            btnParStrForseMode_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_o2.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * Отображение параметра Floc.
     */
    private void ForseMode_Floc_disp(Animation anim)
    {
        // Same scheme as the Cl row, reading param[82].
        if (GlobalParam.param[82].GetState() == 2) {
            int val = GlobalParam.param[82].GetVal();
            if (val >= 0 && val < GlobalParam.ForseMode.length) {
                btnParStrForseMode_Floc.getTVParamVal().setText(GlobalParam.ForseMode[val]);
            } else {
                btnParStrForseMode_Floc.getTVParamVal().setText("---");
            }
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[82].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrForseMode_Floc.getTVParamVal().setText("---");
            btnParStrForseMode_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Floc.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * Отображение параметра Alg.
     */
    private void ForseMode_Alg_disp(Animation anim)
    {
        // Same scheme as the Cl row, reading param[83].
        if (GlobalParam.param[83].GetState() == 2) {
            int val = GlobalParam.param[83].GetVal();
            if (val >= 0 && val < GlobalParam.ForseMode.length) {
                btnParStrForseMode_Alg.getTVParamVal().setText(GlobalParam.ForseMode[val]);
            } else {
                btnParStrForseMode_Alg.getTVParamVal().setText("---");
            }
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[83].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrForseMode_Alg.getTVParamVal().setText("---");
            btnParStrForseMode_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam()
    {
        // Each call loads a fresh rotation animation and hands it to all five rows, so rows
        // waiting together spin in step.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        ForseMode_pH_disp(anim);
        ForseMode_Cl_disp(anim);
        ForseMode_o2_disp(anim);
        ForseMode_Floc_disp(anim);
        ForseMode_Alg_disp(anim);
    }


    /**
     * CallBack от параметра
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBackCommand(int id, int cmd)
        {

        }
        @Override
        public void callingBackGoto(int id)
        {

        }
        @Override
        public void callingBackString(int id, byte[] str)
        {

        }
        @Override
        public void callingBack(int id, int val)
        {
            // Each id is paired with its own address; the write is sent first, then the row is set
            // to state 1 so it spins until a later answer refreshes the states.
            if (id == 79) {
                SendReqSaveParam(3360, val);
                GlobalParam.param[79].SetState(1);
                RefreshStateParam();
                // Redraws the changed row once more after the full refresh, using the same freshly
                // loaded animation.
                ForseMode_pH_disp(anim);
            }
            else if (id == 80) {
                SendReqSaveParam(3350, val);
                GlobalParam.param[80].SetState(1);
                RefreshStateParam();
                ForseMode_Cl_disp(anim);
            }
            else if (id == 81) {
                SendReqSaveParam(3380, val);
                GlobalParam.param[81].SetState(1);
                RefreshStateParam();
                ForseMode_o2_disp(anim);
            }
            else if (id == 82) {
                SendReqSaveParam(3370, val);
                GlobalParam.param[82].SetState(1);
                RefreshStateParam();
                ForseMode_Floc_disp(anim);
            }
            else if (id == 83) {
                SendReqSaveParam(3390, val);
                GlobalParam.param[83].SetState(1);
                RefreshStateParam();
                ForseMode_Alg_disp(anim);
            }
        }

    }


    /**
     * Отсылка запроса на сервер для изменения параметра
     */
    private void SendReqSaveParam(int addr_elem, int d)
    {
        // The password must have at least five bytes in the platform default charset, otherwise
        // building the packet throws ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes(); // пароль

        // Address and data go out as two big-endian bytes each; example: address 3360 gives 0x0D,
        // 0x20 and value 2 gives 0x00, 0x02, for 12 bytes in all; values above 65535 lose their
        // upper bits.
        byte[] data = {
                GlobalParam.BLE_CODE_DEV_CURR, //1
                0x00, 0x00, //3
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4], //5-9
                (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff), //11  адрес
                (byte) ((d >> 8) & 0xff), (byte) (d & 0xff) //13 данные
        };

        if (mBluetoothLeService != null) {
            // The write is queued only while the GATT link reports STATE_CONNECTED; otherwise it
            // is dropped without retry here.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 0x05, 20, 0x05, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued; ParsingAnswerServer then parses one answer without
            // refreshing the states and clears the flag, so the row keeps spinning until the
            // answer after that.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam()
    {

    }


    void TimerTick()
    {
        // Only ever shows the list; once visible it stays visible for the life of the activity.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }


    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int mess_len = rx_mess.length;
        // Logs each answer length, including answers rejected by the check below.
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Index 26 is the last byte read, so 27 bytes is the shortest answer that can be parsed;
        // shorter ones are ignored and leave the display unchanged.
        if (mess_len < 27) {
            return;
        }

        // Запишем текущий режим параметров
        byte mode_pH = rx_mess[15]; // режим pH
        byte mode_Cl = rx_mess[16]; // режим Cl
        byte mode_o2 = rx_mess[17]; // режим o2
        byte mode_Floc = rx_mess[18]; // режим Floc
        byte mode_Alg = rx_mess[19]; // режим Alg
        byte mode_T = rx_mess[20]; // режим Температура

        // Текущее время на сервере
        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // MyConvert.ConvByteToStr formats each of bytes 10, 9 and 8 before they are joined with
        // colons.
        TV_JuniorSetting_Time.setText(
                MyConvert.ConvByteToStr(rx_mess[10]) + ":" + // часы
                MyConvert.ConvByteToStr(rx_mess[9])  + ":" + // минуты
                MyConvert.ConvByteToStr(rx_mess[8]) ); // секунды

        // Each value is one byte, passed to ConvByteToInt with zero as the first byte; bytes 22 to
        // 26 map in order to params 79 to 83.
        GlobalParam.param[79].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22])); // 3360
        GlobalParam.param[80].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23])); // 3350
        GlobalParam.param[81].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24])); // 3380
        GlobalParam.param[82].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25])); // 3370
        GlobalParam.param[83].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26])); // 3390


        // Определение состояния полученного значения
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            // Only when no write is pending are all states set and the rows redrawn, so a reply
            // that may predate the write cannot end the wait spinner.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }


    /**
     * Calls TimerCancel on each of the five rows; onStop runs it after cancelling this activity's
     * own timer.
     */
    private void btnFinish() {
        btnParStrForseMode_pH.TimerCancel();
        btnParStrForseMode_Cl.TimerCancel();
        btnParStrForseMode_o2.TimerCancel();
        btnParStrForseMode_Floc.TimerCancel();
        btnParStrForseMode_Alg.TimerCancel();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection is current; onPause clears mIsBounding, so each resume
        // after a pause binds again.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // On a resume without a fresh bind the service already exists and its resend queue is
            // restarted here.
            mBluetoothLeService.ResendResume();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled java.util.Timer cannot be rescheduled, which is consistent with the finish()
        // below ending the activity.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Ends the activity whenever it stops, so onDestroy and its unbind follow; returning to
        // this screen creates a new instance.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }


    // Code to manage Service lifecycle.
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the connection result arrives
        // later in mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }


    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // CloseBLE runs before unbindService, while the service reference is still valid.
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);
            // Cleared so later calls from onDestroy, cb_Finish or the back button do not unbind
            // twice.
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so it only posts an empty message; handler_tim performs
            // TimerTick on the UI thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

}
