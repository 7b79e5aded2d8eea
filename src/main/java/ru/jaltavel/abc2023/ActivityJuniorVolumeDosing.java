/*
 * Screen for reading and editing six dosing parameters of a BLE device, kept in
 * GlobalParam.param[64] to param[69]. onCreate points the shared BLE settings at the volume-dosing
 * characteristic, builds one BtnParamString row per parameter and starts a 100 ms timer. onResume
 * binds BluetoothLeService, and the service's callbacks then feed every reply of at least 58 bytes
 * into ParsingAnswerServer. That method stores value, min and max for each parameter and redraws
 * the rows. A user edit arrives through BtnParamStringCallback, which queues a 12-byte write
 * frame, puts the row into a waiting state with a spinner and asks the service to skip the next
 * status refresh.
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

/**
 * The activity is finished in onStop, so each visit creates a new instance and runs onCreate
 * again.
 */
public class ActivityJuniorVolumeDosing extends AppCompatActivity
{
    public final String TAG = "ActivityJuniorVolumeDosing";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Most callers check it for
     * null first, because replies and timer ticks can arrive before binding completes.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean flDelayRefreshStatus;   // флаг отмены обновления статуса в интерфейсе

    /**
     * Set by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Rotation animation shared by all six rows. RefreshStateParam reloads it on every redraw, and
     * the edit callback passes this same field to the per-row display methods.
     */
    Animation anim;
    Animation anim_small;

    AnimationDrawable mAnimation;
    private TextView mTextView;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;
    private Timer timer;
    private Handler handler_tim;
    /**
     * A reply shorter than this is dropped by ParsingAnswerServer, because the last parameter's
     * max value is read from bytes 56 and 57.
     */
    private final static int LEN_WAIT_READ = 58;    // ожидаемая длина ответа на чтение блока параметров
    private final static int LEN_WAIT_WRITE = 1;    // ожидаемая длина ответа на запись параметра
    /**
     * Stays hidden until TimerTick sees a connected service, so the rows never show before the
     * link is up.
     */
    private LinearLayout LL_JuniorSetting_List;
    /**
     * Each row is built with an id equal to its GlobalParam.param index, 64 to 69, and that id
     * comes back through BtnParamStringCallback.
     */
    private BtnParamString btnParStrVolumeDosing_pH;
    private BtnParamString btnParStrVolumeDosing_Cl;
    private BtnParamString btnParStrVolumeDosing_o2;
    private BtnParamString btnParStrVolumeDosing_Floc;
    private BtnParamString btnParStrVolumeDosing_Alg;
    private BtnParamString btnParStrVolumeDosing_Cl_Shock;

//---------------------------------------------------------------------------------------------
    // интерфейс BLuetooth сервиса
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // функция обратного вызова, если пришли данные по BLE отправим их на парсинг
        @Override
        public void cb_SendToParse(byte[] data) {
            // Every incoming BLE payload goes to the parser, which itself ignores any payload
            // shorter than LEN_WAIT_READ.
            ParsingAnswerServer(data);
        }
        // функция обратного вызова, если надо завершить Активность
        @Override
        public void cb_Finish() {
            // Unbinds first so the BLE link is closed before the activity ends.
            doUnbindService();
            finish();
        }
        // функция обратного вызова, индикация подключения
        @Override
        public void cb_IconState(int state) {
            // The state is 0, 1 or 2, and IconConnectStateDisp ignores any other value.
            IconConnectStateDisp(state);
        }
        // функция обратного вызова, признак установленного соединения
        @Override
        public void cb_IsConn() {
            // The service reports only that a connection exists. The list itself is shown by the
            // timer, which asks the service directly.
            fl_is_connected = true;
        }
    };

//---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_junior_setting);

        // These globals are shared by every screen, so each activity must set its own reply
        // lengths and characteristic before the service starts talking to the device.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VOLUME_DOSING;

        // The Handler is created on the UI thread in onCreate, so messages sent from the Timer's
        // background thread run TimerTick on the UI thread, where views may be touched.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Fires immediately and then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already hold the selected device when this screen opens.
        // Its address is also stored globally as the current one.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;         // запоминаем текущий МАС адрес
        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // создание полей для отображения параметров ---------------------------------------------
        btnParStrVolumeDosing_pH = new BtnParamString(ActivityJuniorVolumeDosing.this, 64,    "pH, л/10м3/сут:", 2);
        // The second argument is the row id and the GlobalParam.param index, 64 to 69 in the same
        // order as the bytes in ParsingAnswerServer and the write addresses in callingBack.
        btnParStrVolumeDosing_Cl = new BtnParamString(ActivityJuniorVolumeDosing.this, 65,    "Cl, л/10м3/сут:", 2);
        btnParStrVolumeDosing_o2 = new BtnParamString(ActivityJuniorVolumeDosing.this, 66,    "o2, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Floc = new BtnParamString(ActivityJuniorVolumeDosing.this, 67,  "Floc, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Alg = new BtnParamString(ActivityJuniorVolumeDosing.this, 68,    "Alg, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Cl_Shock = new BtnParamString(ActivityJuniorVolumeDosing.this, 69,    "Cl Shock, литров:", 2);
        // помещаем их в layout
        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrVolumeDosing_pH);
        LL_JuniorSetting_List.addView(btnParStrVolumeDosing_Cl);
        LL_JuniorSetting_List.addView(btnParStrVolumeDosing_o2);
        LL_JuniorSetting_List.addView(btnParStrVolumeDosing_Floc);
        LL_JuniorSetting_List.addView(btnParStrVolumeDosing_Alg);
        LL_JuniorSetting_List.addView(btnParStrVolumeDosing_Cl_Shock);
        // Hidden until connected, and TimerTick makes it visible.
        LL_JuniorSetting_List.setVisibility(View.GONE);

        // получаем интерфейс CB для общения
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // One callback object handles edits from all six rows. It is registered with a static call
        // on BtnParamString rather than per row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
        //----------------------------------------------------------------------------------------

        GlobalParam.SetParamStateAllRCV();         // установка состояния параметров
        RefreshStateParam();                // обновление отображения состояния параметров

        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unbinding closes the BLE link before moving on. The next screen is started
                    // explicitly rather than by popping the back stack, and any exception is
                    // swallowed, so a failure here leaves the user on this screen.
                    doUnbindService();      // завершаем взаимодействие с BLE
                    Intent intent = new Intent(ActivityJuniorVolumeDosing.this, ActivityJuniorService.class);
                    startActivity(intent);
                } catch (Exception e){}
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Same path as the on-screen back button: close BLE, unbind, then open
        // ActivityJuniorService.
        try {
            doUnbindService();      // завершаем взаимодействие с BLE
            Intent intent = new Intent(ActivityJuniorVolumeDosing.this, ActivityJuniorService.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    //---------------------------------------------------------------------------------------------
    // изображения состояния соединения
    private synchronized void IconConnectStateDisp(int state) {
        // Runs from a service callback and is synchronized so that two state changes cannot
        // interleave their background swaps.
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);
        // 0 starts the frame animation defined by anim_connect, 1 shows a static connecting image,
        // 2 shows the connected image, and any other value leaves the icon as it is.
        if (state == 0) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // отображение состояния параметров --------------------------------------------------------------------------------------
    private void VolumeDosing_pH_disp(Animation anim) {
        // State 2 shows the stored value as text, state 1 replaces the text with a spinning wait
        // image, and any other state shows the placeholder "-.-". The five methods below repeat
        // this for params 65 to 69.
        if (GlobalParam.param[64].GetState() == 2) {
            btnParStrVolumeDosing_pH.getTVParamVal().setText(GlobalParam.param[64].GetValStr());
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[64].GetState() == 1) {
            // The spinner repeats until one of the other branches calls clearAnimation on the same
            // image.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            // Covers every state other than 1 and 2, so a parameter never read shows a placeholder
            // instead of a stale number.
            btnParStrVolumeDosing_pH.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        }
    }
    // отображение состояния параметров --------------------------------------------------------------------------------------
    private void VolumeDosing_Cl_disp(Animation anim) {
        // Same three-state display as the pH row, applied to param 65.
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
    // отображение состояния параметров --------------------------------------------------------------------------------------
    private void VolumeDosing_o2_disp(Animation anim) {
        // Same three-state display, applied to param 66.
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
    // отображение состояния параметров --------------------------------------------------------------------------------------
    private void VolumeDosing_Floc_disp(Animation anim) {
        // Same three-state display, applied to param 67.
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
    // отображение состояния параметров --------------------------------------------------------------------------------------
    private void VolumeDosing_Alg_disp(Animation anim) {
        // Same three-state display, applied to param 68.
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
    // отображение состояния параметров --------------------------------------------------------------------------------------
    private void VolumeDosing_Cl_Shock_disp(Animation anim) {
        // Same three-state display, applied to param 69.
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
    //----------------------------------------------------------------------------------------------
    // обновление отображение состояния параметров
    private void RefreshStateParam() {
        // The animation is reloaded on every call, and the new instance is stored in the anim
        // field that the edit callback later reuses.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // Redraws all six rows from the current GlobalParam states. The order has no effect
        // because each row reads only its own parameter.
        VolumeDosing_pH_disp(anim);
        VolumeDosing_Cl_disp(anim);
        VolumeDosing_o2_disp(anim);
        VolumeDosing_Floc_disp(anim);
        VolumeDosing_Alg_disp(anim);
        VolumeDosing_Cl_Shock_disp(anim);
    }

    /**
     * Builds a 12-byte write frame: the device code, two zero bytes, the first five bytes of the
     * BLE password, the parameter address as high and low byte, and the value as high and low
     * byte. For example, address 3430 (0x0D66) and value 250 (0x00FA) give the tail 0x0D 0x66 0x00
     * 0xFA. Only the low 16 bits of each number are sent, so 70000 goes out as 4464.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte [] str_passw;

        // The frame copies indexes 0 to 4 of these bytes, so the password string needs at least
        // five bytes.
        str_passw = GlobalParam.ble_password.getBytes();

        // Byte order is fixed: device code, two zero bytes, password, address, value. The reply to
        // this write is expected to be LEN_WAIT_WRITE_CURR bytes long.
        byte[] setData = new byte[] {
                GlobalParam.BLE_CODE_DEV_CURR,            // код девайса
                0x00,
                0x00,
                (byte) (str_passw[0] & 0xff),        // пароль
                (byte) (str_passw[1] & 0xff),
                (byte) (str_passw[2] & 0xff),
                (byte) (str_passw[3] & 0xff),
                (byte) (str_passw[4] & 0xff),
                (byte) ((addr_elem >> 8) & 0xff),    // адрес записываемого параметра
                (byte) ((addr_elem >> 0) & 0xff),
                (byte) ((value >> 8) & 0xff),        // значение записываемого параметра
                (byte) ((value >> 0) & 0xff),
        };
        if (mBluetoothLeService != null) {
            // The frame is queued only while the link is up. The numeric arguments 5, 20 and 5 are
            // passed unchanged to the service's resend queue.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // если устройство соединено, ставим посылку в очередь на отправку
                mBluetoothLeService.ResendsetDataToQueue(setData, setData.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set even when nothing was queued, so the next full read reply updates
            // the stored values without redrawing them and clears the flag again.
            mBluetoothLeService.setFlDelayRefreshStatus(true); // отложить обновление статуса в интерфейсе
        }
    }

    private void SetDispParam() {

    }

    //==============================================================================================
    //                     ТАЙМЕРЫ
    //----------------------------------------------------------------------------------------------
    // Таймер для работы с станцией
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only posts an empty message and does no UI work itself.
         */
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


    /**
     * Makes the parameter list visible once the service reports a connection. It never hides the
     * list again on disconnect.
     */
    void TimerTick () {
        //------------------------------------------------------------------------------------------
        // вызывается каждые 100 мсек, показывает список параметров при соединении
        if (mBluetoothLeService != null) {                          // если есть сервис BLE
            // Calling setVisibility every 100 ms while connected is harmless because the list is
            // already visible after the first call.
            if (mBluetoothLeService.isConnected()) {                // если устройство соединено то
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }
    // парсинг ответов сервера
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Runs for each payload passed by the service callback.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d",mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Replies shorter than 58 bytes, such as the 1-byte write acknowledgement, are ignored
        // here.
        if (mess_len < LEN_WAIT_READ) {
            return;
        }

        byte dt0 = rx_mess[15];
        byte dt1 = rx_mess[16];
        byte dt2 = rx_mess[17];
        byte dt3 = rx_mess[18];
        byte dt4 = rx_mess[19];
        byte dt5 = rx_mess[20];

        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, separated by colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Each parameter takes six bytes from offset 22: a value pair, a min pair and a max pair.
        // Parameter 64+k starts at byte 22+6k, so param 67 (k=3) uses bytes 40 to 45 and param 69
        // ends at byte 57.
        GlobalParam.param[64].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[64].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[64].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        // Param 65 starts at byte 28, which is 22 + 6.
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

        // The last block, bytes 52 to 57, sets the 58-byte minimum length.
        GlobalParam.param[69].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
        GlobalParam.param[69].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
        GlobalParam.param[69].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));

        // Reads the delay flag from the service, so the service must be bound by the time data
        // arrives. Example: after editing pH the flag is true, so the first full reply stores the
        // new numbers, leaves the spinner running and clears the flag. The next reply marks every
        // parameter received and redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {                    // обновление состояния параметров
            // Sets the state of all parameters together, not only the six shown here, before the
            // redraw reads them.
            GlobalParam.SetParamStateAllYes();      // установка состояния параметров
            RefreshStateParam();                // обновление отображения состояния параметров
        }
        else {
            // Clearing the flag makes the delay last for exactly one reply.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
    //----------------------------------------------------------------------------------------------
    // функции, вызываемые при Finish
    private void btnFinish() {
        // Stops each row's own timer, which is why the rows must already exist; onCreate creates
        // them before onStop can run.
        btnParStrVolumeDosing_pH.TimerCancel();
        btnParStrVolumeDosing_Cl.TimerCancel();
        btnParStrVolumeDosing_o2.TimerCancel();
        btnParStrVolumeDosing_Floc.TimerCancel();
        btnParStrVolumeDosing_Alg.TimerCancel();
        btnParStrVolumeDosing_Cl_Shock.TimerCancel();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so each resume rebinds the service. The flag is set to true
        // only once onServiceConnected has run.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // Resumes the service's resend queue if the service is already known from an earlier
            // binding.
            mBluetoothLeService.ResendResume();
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared so that the next onResume binds again and a fresh cb_IsConn is
        // needed.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }
    //=============================================================================================
    // подключение к сервису BLE

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // The binder is cast to BluetoothLeService.LocalBinder, so this works only with a service
        // running in the same process.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callbacks are registered before OpenBLE so that connection state and replies
            // from the first exchange reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // передаем сервису интерфейс callback для обратной связи
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();               // Подключение к начальному устройству
            }
            // Marks binding complete, so onResume does not bind again until onPause clears the
            // flag.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only if the service connection is lost, not when this activity unbinds. Later
            // callers see null and skip service calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Guards doUnbindService so that the back button, cb_Finish and onDestroy unbind only once
     * between bindings. doBindService sets it to true again.
     */
    boolean      mIsBound = true;
    /**
     * True only between onServiceConnected and the next onPause or disconnect.
     */
    boolean      mIsBounding = false;
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // The timer cannot be restarted after cancel, which fits with finishing the activity
        // below.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Leaving the screen in any way ends this activity. Coming back builds a new one through
        // onCreate.
        finish();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after onStop's finish. It does nothing if an earlier back press or cb_Finish
        // already unbound.
        doUnbindService();
    }
    //----------------------------------------------------------------------------------------------
    // привязка - отвязка сервиса BLE
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. The connection result arrives
        // later in mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // Set at once, before onServiceConnected runs, so an unbind right after binding still
        // calls unbindService.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // The bound flag keeps unbindService from running twice for a single binding.
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                // Closes the BLE link before unbinding, while the service reference is still
                // valid.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    //==============================================================================================

    // callback - функция для параметров пула
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Receives the new value the user entered in a row and sends it to the device.
         */
        @Override
        public void callingBack(int id, int val) {
            // The write address is 3430 + 10 × (id − 64): id 64 gives 3430, and id 67 gives 3460.
            // Ids outside 64 to 69 are ignored.
            if(id == 64) {
                SendReqSaveParam(3430, val);
                // State 1 turns this row's value into a spinner until a later read reply sets the
                // states again.
                GlobalParam.param[64].SetState(1);// состояние - ожидание приема данных
                // Redraws every row so the one being saved shows its spinner at once.
                RefreshStateParam();
                VolumeDosing_pH_disp(anim);
            }
            else if(id == 65) {
                SendReqSaveParam(3440, val);
                GlobalParam.param[65].SetState(1);// состояние - ожидание приема данных
                RefreshStateParam();
                VolumeDosing_Cl_disp(anim);
            }
            else if(id == 66) {
                SendReqSaveParam(3450, val);
                GlobalParam.param[66].SetState(1);// состояние - ожидание приема данных
                RefreshStateParam();
                VolumeDosing_o2_disp(anim);
            }
            else if(id == 67) {
                SendReqSaveParam(3460, val);
                GlobalParam.param[67].SetState(1);// состояние - ожидание приема данных
                RefreshStateParam();
                VolumeDosing_Floc_disp(anim);
            }
            else if(id == 68) {
                SendReqSaveParam(3470, val);
                GlobalParam.param[68].SetState(1);// состояние - ожидание приема данных
                RefreshStateParam();
                VolumeDosing_Alg_disp(anim);
            }
            else if(id == 69) {
                SendReqSaveParam(3480, val);
                GlobalParam.param[69].SetState(1);// состояние - ожидание приема данных
                RefreshStateParam();
                VolumeDosing_Cl_Shock_disp(anim);
            }
        }

        /**
         * The three remaining callbacks have empty bodies, so goto, command and string events from
         * the rows do nothing on this screen.
         */
        @Override
        public void callingBackGoto(int id)
        {

        }
        /**
         * Command events from the rows are ignored here.
         */
        @Override
        public void callingBackCommand(int id, int cmd) { }
        @Override
        public void callingBackString(int id, byte[] str) { }
    }

}
