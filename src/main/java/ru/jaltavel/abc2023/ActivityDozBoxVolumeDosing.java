/*
 * Shows and edits six dosing-volume settings of a BLE device chosen earlier, with their values
 * held in GlobalParam.param slots 64 to 69. onCreate sets the expected reply length, write length
 * and characteristic, builds one BtnParamString row per setting and starts a 100 ms timer.
 * onResume binds BluetoothLeService, which then calls back through cbBLEServ. Each received reply
 * goes to ParsingAnswerServer, which stores value, minimum and maximum for each slot and redraws
 * the rows. An edit arrives in BtnParamStringCallback, which queues a write packet and shows that
 * row's spinner until a later reply resets the states through GlobalParam.SetParamStateAllYes.
 */
package ru.jaltavel.abc2023;

import android.app.Service;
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

public class ActivityDozBoxVolumeDosing extends AppCompatActivity {

    public final String TAG = "ActivityDozBoxVolumeDosing";
    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; it is one past 57, the highest index
     * that ParsingAnswerServer reads.
     */
    private static final int LEN_WAIT_READ = 58;
    /**
     * Written as 01, an octal literal whose value is 1; copied into
     * GlobalParam.LEN_WAIT_WRITE_CURR and passed with every write in SendReqSaveParam.
     */
    private static final int LEN_WAIT_WRITE = 01;

    // Идентификатор устройства BLE
    private String mDeviceName;
    /**
     * Taken from GlobalParam.BLE_Sel_Device in onCreate and also stored in
     * GlobalParam.currDeviceAddress.
     */
    private String mDeviceAddress;
    private int check_pos;

    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected; the
     * lifecycle, timer and write paths check it before use.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Holds the frame animation that is started when the connection icon is set to state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * Set by cb_IsConn when the service reports a connection, and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    /**
     * Container of the six parameter rows; it is hidden in onCreate and made visible by TimerTick
     * once the service reports a connection.
     */
    private LinearLayout LL_DozBoxSetting_List;

    /**
     * Rows for slots 64 to 69, added to the list in this order; each row's id comes back to
     * BtnParamStringCallback.callingBack, which uses it to choose the write address.
     */
    private BtnParamString btnParStrVolumeDosing_pH;
    private BtnParamString btnParStrVolumeDosing_Cl;
    private BtnParamString btnParStrVolumeDosing_o2;
    private BtnParamString btnParStrVolumeDosing_Floc;
    private BtnParamString btnParStrVolumeDosing_Alg;
    private BtnParamString btnParStrVolumeDosing_Cl_Shock;

    private TextView mTextView;
    /**
     * Created on the main thread in onCreate, so messages posted from the Timer thread are handled
     * on the thread that may change views.
     */
    private Handler handler_tim;
    /**
     * Runs UpdateTimeTask every 100 ms from creation and is cancelled in onStop.
     */
    private Timer timer;

    // задержка обновления статусов при получении сообщений (одно сообщение пропускается)
    private boolean flDelayRefreshStatus;


    // Обратный вызов, из interface в BluetoothLeService
    // ***************************************************************************************
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            // Each received data packet goes straight to the parser, which reads fixed offsets up
            // to index 57.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // doUnbindService closes BLE before unbinding; only then does the screen close.
            doUnbindService();
            finish();
        }

        // установка иконки соединения по подсоединенному BLE
        @Override
        public void cb_IconState(int state) {
            // Codes 0, 1 and 2 choose the icon; see IconConnectStateDisp.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };


    // Вызывается при создании Activity *****************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These globals select the reply length, the write length and the characteristic for this
        // screen; they are set here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VOLUME_DOSING;

        // Таймер основного цикла (10 раз в секунду)
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        UpdateTimeTask timerTask = new UpdateTimeTask();
        // The first tick runs at once, then one follows every 100 ms, about ten times a second.
        timer.schedule(timerTask, 0, 100);

        // Получаем данные выбранного устройства из GlobalParam.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The name shown comes from ActivityMainWin.GetDeviceMyName, which gets the address and
        // the device's own name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // Показать Name и Address устройства
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Инициализация строк параметров
        btnParStrVolumeDosing_pH = new BtnParamString(this,  64, "pH, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Cl = new BtnParamString(this, 65, "Cl, л/10м3/сут:", 2);
        btnParStrVolumeDosing_o2 = new BtnParamString(this, 66, "o2, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Floc = new BtnParamString(this, 67, "Floc, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Alg = new BtnParamString(this, 68, "Alg, л/10м3/сут:", 2);
        btnParStrVolumeDosing_Cl_Shock = new BtnParamString(this, 69, "Cl Shock, литров:", 2);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        // Добавление строк в список
        LL_DozBoxSetting_List.addView(btnParStrVolumeDosing_pH);
        LL_DozBoxSetting_List.addView(btnParStrVolumeDosing_Cl);
        LL_DozBoxSetting_List.addView(btnParStrVolumeDosing_o2);
        LL_DozBoxSetting_List.addView(btnParStrVolumeDosing_Floc);
        LL_DozBoxSetting_List.addView(btnParStrVolumeDosing_Alg);
        LL_DozBoxSetting_List.addView(btnParStrVolumeDosing_Cl_Shock);
        // The rows stay hidden until TimerTick sees the service connected.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // The callback is registered through a static method of BtnParamString rather than on each
        // row.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        //сброс признаков приема сообщения об успешном получении параметров
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // ********************* ActionBar ********************************************************
        // Переход назад по нажатию кнопки назад(←) в ActionBar
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // The ActionBar back arrow acts like the system back key: unbind, then open
        // ActivityDozBoxService; any exception is dropped.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxVolumeDosing.this, ActivityDozBoxService.class);
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
        });
    }

    //  ОБРАБОТЧИКИ КНОПОК:
    // Кнопка НАЗАД
    @Override
    public void onBackPressed() {
        // super is not called, so the system does not close the screen itself. This unbinds and
        // opens ActivityDozBoxService, and onStop then finishes this activity.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDozBoxVolumeDosing.this, ActivityDozBoxService.class);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * State 0 starts the animated drawable, 1 shows the connecting image and 2 the connected one;
     * any other value leaves the icon as it was. Called from the service through cb_IconState.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (state == 0) {
            // getBackground returns the AnimationDrawable just set, and it animates only after
            // start is called.
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //------------------------------------------------------------------------------------------
    // Называется из RefreshStateParam
    //------------------------------------------------------------------------------------------
    private void VolumeDosing_pH_disp(Animation anim) {
        // Draws the pH row from slot 64. State 2 shows the stored value text. State 1 hides the
        // text and spins the wait image without end. Any other state shows the placeholder -.- and
        // stops the spinner.
        if (GlobalParam.param[64].GetState() == 2) {
            btnParStrVolumeDosing_pH.getTVParamVal().setText(GlobalParam.param[64].GetValStr());
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[64].GetState() == 1) {
            // The repeat count is set on the Animation passed in, so every row waiting at the same
            // time spins with that one instance.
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
     * The same three-way display rule as the pH row, here for slot 65 and the Cl row.
     */
    private void VolumeDosing_Cl_disp(Animation anim) {
        if (GlobalParam.param[65].GetState() == 2) {
            btnParStrVolumeDosing_Cl.getTVParamVal().setText(GlobalParam.param[65].GetValStr());
            btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[65].GetState() == 1) {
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
     * The same rule for slot 66 and the o2 row.
     */
    private void VolumeDosing_o2_disp(Animation anim) {
        if (GlobalParam.param[66].GetState() == 2) {
            btnParStrVolumeDosing_o2.getTVParamVal().setText(GlobalParam.param[66].GetValStr());
            btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[66].GetState() == 1) {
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
     * The same rule for slot 67 and the Floc row.
     */
    private void VolumeDosing_Floc_disp(Animation anim) {
        if (GlobalParam.param[67].GetState() == 2) {
            btnParStrVolumeDosing_Floc.getTVParamVal().setText(GlobalParam.param[67].GetValStr());
            btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[67].GetState() == 1) {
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
     * The same rule for slot 68 and the Alg row.
     */
    private void VolumeDosing_Alg_disp(Animation anim) {
        if (GlobalParam.param[68].GetState() == 2) {
            btnParStrVolumeDosing_Alg.getTVParamVal().setText(GlobalParam.param[68].GetValStr());
            btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[68].GetState() == 1) {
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
     * The same rule for slot 69 and the Cl Shock row.
     */
    private void VolumeDosing_Cl_Shock_disp(Animation anim) {
        if (GlobalParam.param[69].GetState() == 2) {
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setText(GlobalParam.param[69].GetValStr());
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[69].GetState() == 1) {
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

    //------------------------------------------------------------------------------------------
    // Обновление отображения всех параметров
    //------------------------------------------------------------------------------------------
    Animation anim;
    Animation anim_small;

    /**
     * Loads fresh rotate animations and redraws all six rows from their current GlobalParam
     * states. It runs after onCreate resets the states, after each reply that is not delayed, and
     * after each edit.
     */
    private void RefreshStateParam() {
        // The field anim is replaced here, and callingBack reads it right after calling this
        // method.
        anim = AnimationUtils.loadAnimation(ActivityDozBoxVolumeDosing.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivityDozBoxVolumeDosing.this, R.anim.rotate_small);

        VolumeDosing_pH_disp(anim);
        VolumeDosing_Cl_disp(anim);
        VolumeDosing_o2_disp(anim);
        VolumeDosing_Floc_disp(anim);
        VolumeDosing_Alg_disp(anim);
        VolumeDosing_Cl_Shock_disp(anim);
    }

    /**
     * Builds a 12-byte write packet: the current device code, two zero bytes, the first five bytes
     * of GlobalParam.ble_password, then the register address and the value, each high byte first.
     * For example, address 3430 is 0x0D66, giving bytes 0x0D and 0x66, and value 250 gives 0x00
     * and 0xFA. Only the low 16 bits of value are sent, and the password must have at least five
     * bytes.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] data;
        byte[] sl_password;

        sl_password = GlobalParam.ble_password.getBytes();
        data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, (byte) 0x00, (byte) 0x00,
                sl_password[0], sl_password[1], sl_password[2], sl_password[3], sl_password[4],
                (byte) (addr_elem >> 8), (byte) (addr_elem & 0xFF),
                (byte) (value >> 8), (byte) (value & 0xFF),};

        if (mBluetoothLeService != null) {
            // The packet is queued only while the link is connected; otherwise nothing is sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);

            }
            // Set whenever the service is bound, even if nothing was queued, so the next reply is
            // parsed without refreshing the row states; see ParsingAnswerServer.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Runs on the main thread through handler_tim. It shows the list once the bound service
     * reports a connection and does not hide it again when the link drops.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //************************************************************************************
    //     Разбор принятого сообщения
    //************************************************************************************
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Needs a reply of at least 58 bytes, the LEN_WAIT_READ length; a shorter array raises
        // ArrayIndexOutOfBoundsException at the first index past its end.
        int mess_len;
        byte db_ver1, db_ver0, pow1, pow0;

        mess_len = rx_mess.length;
        String log_str = String.format("mess_len = %d", mess_len);
        log_str += " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
        Log.v(TAG, log_str);

        db_ver1 = rx_mess[15];
        db_ver0 = rx_mess[16];
        pow1 = rx_mess[17];
        pow0 = rx_mess[18];
        db_ver1 = rx_mess[19];
        db_ver0 = rx_mess[20];


        // Bytes 10, 9 and 8, in that descending order, are joined by colons and shown in the time
        // field.
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])
                + ":" + MyConvert.ConvByteToStr(rx_mess[9])
                + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // From byte 22 on, each of the six slots takes six bytes: a two-byte value, a two-byte
        // minimum and a two-byte maximum, each pair passed to MyConvert.ConvByteToInt. Slot 64 + k
        // starts at byte 22 + 6k; for example, slot 67 (k = 3) reads bytes 40 to 45.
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

        // SendReqSaveParam sets this flag after a write. The first reply after that still stores
        // the new values, but it only clears the flag and leaves states and display as they were.
        // The next reply resets all states and redraws, which removes the waiting spinner.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    //------------------------------------------------------------------------------------------
    // Закрытие строк
    //------------------------------------------------------------------------------------------
    private void btnFinish() {
        // Cancels each row's own timer through TimerCancel; called from onStop.
        btnParStrVolumeDosing_pH.TimerCancel();
        btnParStrVolumeDosing_Cl.TimerCancel();
        btnParStrVolumeDosing_o2.TimerCancel();
        btnParStrVolumeDosing_Floc.TimerCancel();
        btnParStrVolumeDosing_Alg.TimerCancel();
        btnParStrVolumeDosing_Cl_Shock.TimerCancel();
    }

    //************************************************************************************
    //     ************** Управление реализовано через Service ***************************
    //************************************************************************************
    boolean mIsBound = true;
    /**
     * mIsBound starts true. mIsBounding is set in onServiceConnected and cleared in onPause and
     * onServiceDisconnected, and onResume binds whenever it is false.
     */
    boolean mIsBounding = false;

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Привязка к сервису
        if (!mIsBounding) {
            // onPause clears mIsBounding, so each resume makes a new bindService call.
            doBindService();
        }

        if (mBluetoothLeService != null) {
            // On the first resume the bind has only just been requested and the service field is
            // still null, so only later resumes reach ResendResume.
            mBluetoothLeService.ResendResume();
        }
    }

    // ***************************************************************************************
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

    // ***************************************************************************************
    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled, so the tick loop ends for good; the activity is
        // finished right after.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Leaving the foreground always closes this screen, so returning to it creates a new
        // instance.
        finish();
    }

    // ***************************************************************************************
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Does nothing if back navigation or cb_Finish has already unbound, because mIsBound is
        // then false.
        doUnbindService();
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the result arrives later in
     * mServiceConnection.onServiceConnected.
     */
    void doBindService() {
        bindService(new Intent(ActivityDozBoxVolumeDosing.this, BluetoothLeService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes the BLE link before unbinding, and acts only while mIsBound is true, so calls after
     * the first do nothing until the next bind.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //------------------------------------------------------------------------------------------
    //    Код для BLUETOOTH
    //------------------------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder, so the service must run in
            // this process. The callbacks are registered before OpenBLE is called.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // When the service is lost, clearing mIsBounding lets the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //------------------------------------------------------------------------------------------
    // Передача тика таймера в основной поток через handler_tim
    //------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so it posts an empty message to handler_tim
         * instead of touching views.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Receives row edits; only callingBack acts, and the other three callbacks do nothing on this
     * screen.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        public void callingBackCommand(int id, int cmd) {
        }

        public void callingBackGoto(int id) {
        }

        public void callingBackString(int id, byte[] str) {
        }

        /**
         * Maps each row id to a register address: 64 to 3430, 65 to 3440, and so on in steps of
         * ten up to 69 to 3480. Each branch queues the write, sets the slot to state 1 so its row
         * shows the spinner, redraws all rows, then redraws the edited row again with the newly
         * loaded anim. Ids outside 64 to 69 are ignored.
         */
        public void callingBack(int id, int val) {
            if (id == 64) {
                SendReqSaveParam(3430, val);
                GlobalParam.param[64].SetState(1);
                RefreshStateParam();
                VolumeDosing_pH_disp(anim);
            }
            else if (id == 65) {
                SendReqSaveParam(3440, val);
                GlobalParam.param[65].SetState(1);
                RefreshStateParam();
                VolumeDosing_Cl_disp(anim);
            }
            else if (id == 66) {
                SendReqSaveParam(3450, val);
                GlobalParam.param[66].SetState(1);
                RefreshStateParam();
                VolumeDosing_o2_disp(anim);
            }
            else if (id == 67) {
                // Example: saving 150 on the Floc row (id 67) sends address 3460 as bytes 0x0D and
                // 0x84, and the value as 0x00 and 0x96.
                SendReqSaveParam(3460, val);
                GlobalParam.param[67].SetState(1);
                RefreshStateParam();
                VolumeDosing_Floc_disp(anim);
            }
            else if (id == 68) {
                SendReqSaveParam(3470, val);
                GlobalParam.param[68].SetState(1);
                RefreshStateParam();
                VolumeDosing_Alg_disp(anim);
            }
            else if (id == 69) {
                SendReqSaveParam(3480, val);
                GlobalParam.param[69].SetState(1);
                RefreshStateParam();
                VolumeDosing_Cl_Shock_disp(anim);
            }
        }

    }

}
