/*
 * Shows and edits six refill ("Долив") settings of a Bluetooth LE device: on/off, mode, inversion,
 * duration, pause and averaging. onResume binds BluetoothLeService; once connected, the service
 * pushes each answer packet through cbBLEServ into ParsingAnswerServer. That method stores the
 * values into the shared GlobalParam.param slots 28–31, 36 and 37 and redraws the rows through
 * RefreshStateParam. Editing a row calls BtnParamStringCallback, which sends a write packet
 * through SendReqSaveParam and marks the row as waiting until a later answer arrives. A 100 ms
 * timer shows the list once the service reports a connection, and onStop cancels timers and
 * finishes the screen.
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

public class ActivitySPBLDoliv extends AppCompatActivity {

    public final String TAG = "ActivitySPBLDoliv";

    /**
     * Display texts for the mode parameter (param[30]); the received value is used directly as an
     * index here, so only 0 and 1 can be shown.
     */
    public static final String[] ListDolivType = {"ПОПЛАВК.", "5 ЭЛЕКТР."};

    /**
     * The timer fires on its own background thread, so each tick is forwarded through handler_tim,
     * which was created in onCreate on the main thread, before views are touched.
     */
    private Timer timer;
    private Handler handler_tim;

    private BtnParamString btnParStrDolivEn;
    private BtnParamString btnParStrDolivMode;
    private BtnParamString btnParStrDolivModeInv;
    private BtnParamString btnParStrDolivDur;
    private BtnParamString btnParStrDolivPause;
    private BtnParamString btnParStrDolivAverage;

    private LinearLayout LL_SPBLSetting_List;

    /**
     * Set by cb_IsConn when the service reports a connection and cleared again in onPause.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private String mDeviceAddress;
    private String mDeviceName;

    AnimationDrawable mAnimation;
    private BluetoothLeService mBluetoothLeService;
    private TextView mTextView;

    private boolean flDelayRefreshStatus;

    /**
     * Answer length in bytes: ParsingAnswerServer reads indexes up to 46, so an answer must be at
     * least 47 bytes. The write answer length is 1.
     */
    private static final int LEN_WAIT_READ = 47;
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Callbacks the service invokes after onServiceConnected registers them. The service's answer
     * bytes go to the parser, connection-icon states go to the icon, and a finish request unbinds
     * and closes this screen.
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

    /**
     * Guards doUnbindService so that unbindService runs at most once per bind. doBindService sets
     * it back to true.
     */
    boolean mIsBound = true;
    /**
     * True while the service connection is up. onPause clears it so that the next onResume binds
     * again.
     */
    boolean mIsBounding = false;
    /**
     * Обратный вызов ServiceConnection присоединяет обратный вызов Activity к сервису.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The local binder returns the service instance in this process. The callbacks are
            // registered before OpenBLE, so answers from the new connection already reach this
            // activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only if the service process is lost. Dropping the reference makes the null
            // checks in the send, tick and resume paths skip the service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        //-----------------------------------------------------------------------------------------
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        // The current read and write answer lengths and the GATT characteristic are stored
        // globally here, before onResume binds the service. They are therefore in place before any
        // exchange on this screen, and SendReqSaveParam reads the write length back from here.
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ_DOLIV;
        //-----------------------------------------------------------------------------------------

        handler_tim = new Handler() {

            // Runs on the main thread for each timer message, so TimerTick may change view
            // visibility.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already hold the selected device. Its address becomes
        // the current device address for the rest of the app.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // The first number (29, 30, 31, 36, 37, 28) is the same id that BtnParamStringCallback
        // dispatches on, and the same GlobalParam.param index that the matching _disp method
        // reads. Rows built with a string array show a choice from that array.
        btnParStrDolivEn = new BtnParamString(this, 29,  "Долив:", 19, GlobalParam.OnOffStr);
        btnParStrDolivMode = new BtnParamString(this, 30,  "Долив реж.:", 19, ListDolivType);
        btnParStrDolivModeInv = new BtnParamString(this, 31,  "Долив INV:", 19, GlobalParam.OnOffStr);
        btnParStrDolivDur = new BtnParamString(this, 36,  "Долив длит.(мин):", 2);
        btnParStrDolivPause = new BtnParamString(this, 37,  "Долив пауза(час):", 2);
        btnParStrDolivAverage = new BtnParamString(this, 28,  "Долив уср.(сек):", 2);

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrDolivEn);
        LL_SPBLSetting_List.addView(btnParStrDolivMode);
        LL_SPBLSetting_List.addView(btnParStrDolivModeInv);
        LL_SPBLSetting_List.addView(btnParStrDolivDur);
        LL_SPBLSetting_List.addView(btnParStrDolivPause);
        LL_SPBLSetting_List.addView(btnParStrDolivAverage);
        // The list stays hidden until TimerTick sees that the service is connected, so the
        // settings cannot be edited before a link exists.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        GlobalParam.param[30].SetValMin(0);
        // Range for the mode parameter: from 0 up to ListDolivType.length, which is 2.
        GlobalParam.param[30].SetValMax(ListDolivType.length);

        // Edits made on the buttons come back through this callback object, which is an inner
        // class and so can reach this activity's send and display methods.
        BtnParamString.BtnParamStringCBInit(new ActivitySPBLDoliv.BtnParamStringCallback());

        GlobalParam.SetParamStateAllRCV();
        // Draws every row once from the parameter states set on the line above, before any answer
        // has arrived.
        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinds first, which also closes the BLE link, then opens the settings screen.
                // Any exception is swallowed, so a failed unbind still leaves the user on this
                // screen.
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivitySPBLDoliv.this, ActivitySPBLSetting.class);
                    // Запуск нового активити
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action: unbinds the service and starts the settings screen
        // instead of popping this one. onStop then finishes this activity.
        try {
            doUnbindService();

            Intent intent = new Intent(this, ActivitySPBLSetting.class);
            // Запуск нового активити
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Maps a service state code to the connection icon: 0 starts the animated drawable, 1 shows
     * connecting and 2 shows connected. Any other code leaves the icon unchanged. Synchronized
     * because the call arrives through the service callback.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if (state == 0) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //-ПРОГРАММА---------------------------------------------------------------------------------------

    Animation anim;
    Animation anim_small;

    /**
     * Shared pattern of all six _disp methods, keyed on the parameter state. State 2 shows the
     * value text and stops the spinner. State 1 hides the text and spins the wait image endlessly.
     * Any other state shows dashes. For this row the value indexes GlobalParam.OnOffStr, so it
     * must lie inside that array.
     */
    private void DolivEn_disp(Animation anim) {
        if (GlobalParam.param[29].GetState() == 2) {
            btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[29].GetVal()]);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[29].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDolivEn.getIVParamVal_wait().startAnimation(anim);
                btnParStrDolivEn.getTVParamVal().setVisibility(View.GONE);
                btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrDolivEn.getTVParamVal().setText("---");
                btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Same three-state display for the mode row. Here the value indexes ListDolivType, so a value
     * of 0 shows the first entry and 1 shows the second.
     */
    private void DolivMode_disp(Animation anim) {
        if (GlobalParam.param[30].GetState() == 2) {
            btnParStrDolivMode.getTVParamVal().setText(ListDolivType[GlobalParam.param[30].GetVal()]);
            btnParStrDolivMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivMode.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[30].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDolivMode.getIVParamVal_wait().startAnimation(anim);
                btnParStrDolivMode.getTVParamVal().setVisibility(View.GONE);
                btnParStrDolivMode.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrDolivMode.getTVParamVal().setText("---");
                btnParStrDolivMode.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDolivMode.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDolivMode.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Same three-state display for the inversion row, again indexing GlobalParam.OnOffStr with the
     * value.
     */
    private void DolivModeInv_disp(Animation anim) {
        if (GlobalParam.param[31].GetState() == 2) {
            btnParStrDolivModeInv.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[31].GetVal()]);
            btnParStrDolivModeInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivModeInv.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[31].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDolivModeInv.getIVParamVal_wait().startAnimation(anim);
                btnParStrDolivModeInv.getTVParamVal().setVisibility(View.GONE);
                btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrDolivModeInv.getTVParamVal().setText("---");
                btnParStrDolivModeInv.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDolivModeInv.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * The numeric rows show GetValStr text and use two dashes instead of three when no value is
     * known.
     */
    private void DolivDur_disp(Animation anim) {
        if (GlobalParam.param[36].GetState() == 2) {
            btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[36].GetValStr());
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[36].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDolivDur.getIVParamVal_wait().startAnimation(anim);
                btnParStrDolivDur.getTVParamVal().setVisibility(View.GONE);
                btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrDolivDur.getTVParamVal().setText("--");
                btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    private void DolivPause_disp(Animation anim) {
        if (GlobalParam.param[37].GetState() == 2) {
            btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[37].GetValStr());
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[37].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDolivPause.getIVParamVal_wait().startAnimation(anim);
                btnParStrDolivPause.getTVParamVal().setVisibility(View.GONE);
                btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrDolivPause.getTVParamVal().setText("--");
                btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    private void DolivAverage_disp(Animation anim) {
        if (GlobalParam.param[28].GetState() == 2) {
            btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[28].GetValStr());
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[28].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrDolivAverage.getIVParamVal_wait().startAnimation(anim);
                btnParStrDolivAverage.getTVParamVal().setVisibility(View.GONE);
                btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrDolivAverage.getTVParamVal().setText("--");
                btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    /**
     * Reloads the rotate animations on each call, then redraws all six rows. Every row gets the
     * same anim instance, and anim_small is loaded but not passed to any row.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this,R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this,R.anim.rotate_small);

        DolivEn_disp(anim);
        DolivMode_disp(anim);
        DolivModeInv_disp(anim);
        DolivDur_disp(anim);
        DolivPause_disp(anim);
        DolivAverage_disp(anim);
    }

    /**
     * Builds a 12-byte write packet: device code, two zero bytes, the first five password bytes,
     * then the address and value, each big-endian. For example, address 0x0DF2 and value 300 give
     * the trailing bytes 0x0D 0xF2 0x01 0x2C. GlobalParam.ble_password must be at least five bytes
     * long, or the array access throws.
     */
    private void SendReqSaveParam(int addr_elem, int d) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] str_send = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) (addr_elem >> 8 & 0xff), (byte) (addr_elem & 0xff),
                (byte) (d >> 8 & 0xff), (byte) (d & 0xff)};

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The packet is queued as a BLE write only while the profile state is
                // STATE_CONNECTED. Otherwise nothing is sent.
                mBluetoothLeService.ResendsetDataToQueue(str_send, str_send.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was sent. The next answer is then used only to store values
            // and clear this flag, so the edited row keeps spinning until the answer after that.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    //-ПРОГРАММА---------------------------------------------------------------------------------------

    private void SetDispParam() {

    }

    /**
     * При получении сообщения о тике раз в сколько-то милисекунд
     */
    void TimerTick() {                // реагируем на сообщение от таймера;
        // Only ever makes the list visible. A later disconnect does not hide it again.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requires an answer of at least 47 bytes. Bytes 8–10 give the device time, single bytes 26–28
     * give the three choice values, and bytes 29–46 hold big-endian pairs for value, minimum and
     * maximum of duration, pause and averaging, in that order.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        //0 - Тип ответа
        //1 - Код прибора
        //2 - Номер пакета MSB
        //3 - Номер пакета LSB
        //4 - Параметр
        //5 - Количество байт (0, 1, 2, 3, 4, 5, 6 или 7)
        //6 - Адрес параметра MSB
        //7 - Адрес параметра LSB
        //8 - Секунды
        //9 - Минуты
        //10 - Часы
        //11 - День недели
        //12 - Число
        //13 - Месяц
        //14 - Год
        //15 - Адрес параметра MSB
        //16 - Адрес параметра LSB
        //17 - Значение параметра MSB
        //18 - Значение параметра LSB
        //19 - сразу MIN
        //20 - MIN
        //21 - MIN
        //22 - сразу MAX
        //23 - MAX
        //24 - MAX

        int len_mess = rx_mess.length;
        byte ad_param_msb = rx_mess[15];
        byte ad_param_lsb = rx_mess[16];
        byte data_msb = rx_mess[17];
        byte data_lsb = rx_mess[18];
        byte data_min_0 = rx_mess[19];
        byte data_min_1 = rx_mess[20];
        byte data_min_2 = rx_mess[21];
        byte data_max_0 = rx_mess[22];
        byte data_max_1 = rx_mess[23];
        byte data_max_2 = rx_mess[24];
        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        // Shown as hours:minutes:seconds, taken from bytes 10, 9 and 8.
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // PARAM_DOLIV_EN
        GlobalParam.param[29].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        // PARAM_DOLIV_MODE
        GlobalParam.param[30].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[27]));
        // PARAM_DOLIV_INV
        GlobalParam.param[31].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[28]));
        // DOLIV_DURATION
        GlobalParam.param[36].SetVal(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
        GlobalParam.param[36].SetValMin(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));
        GlobalParam.param[36].SetValMax(MyConvert.ConvByteToInt(rx_mess[33], rx_mess[34]));
        // PARAM_DOLIV_PAUSE
        GlobalParam.param[37].SetVal(MyConvert.ConvByteToInt(rx_mess[35], rx_mess[36]));
        GlobalParam.param[37].SetValMin(MyConvert.ConvByteToInt(rx_mess[37], rx_mess[38]));
        GlobalParam.param[37].SetValMax(MyConvert.ConvByteToInt(rx_mess[39], rx_mess[40]));
        // PARAM_DOLIV_AVERAGE
        GlobalParam.param[28].SetVal(MyConvert.ConvByteToInt(rx_mess[41], rx_mess[42]));
        GlobalParam.param[28].SetValMin(MyConvert.ConvByteToInt(rx_mess[43], rx_mess[44]));
        GlobalParam.param[28].SetValMax(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]));

        // When no write is pending, every parameter is marked received and the rows are redrawn.
        // Right after a write, this answer only clears the flag, so the rows are not redrawn from
        // it.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            // Выставляем, что все параматеры от сервера получены
            GlobalParam.SetParamStateAllYes();
            // Обновление картинок в соответствии с полученными параметрами
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Each parameter button runs its own timer. These must be stopped when the screen goes away,
     * otherwise they keep running after the activity is finished.
     */
    private void btnFinish() {
        //текущее окно закрылось, останавливаем таймеры на всех кнопках
        btnParStrDolivEn.TimerCancel();
        btnParStrDolivMode.TimerCancel();
        btnParStrDolivModeInv.TimerCancel();
        btnParStrDolivDur.TimerCancel();
        btnParStrDolivPause.TimerCancel();
        btnParStrDolivAverage.TimerCancel();
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection is recorded. onPause clears the flag, so every return to
        // the foreground binds again.
        if (mIsBounding == false) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // Lets the service resume its resend queue when it is already connected.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Both connection flags are dropped on pause so that onResume rebinds and the connected
        // state is learned again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            // Pauses the service's resend queue while the screen is not in the foreground.
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the tick timer and all button timers, then finishes the activity. The screen
        // therefore never survives being stopped, and onDestroy follows.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes BLE and unbinds unless the back handlers or cb_Finish have already done so.
        // mIsBound turns the repeated call into a no-op.
        doUnbindService();
    }

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected arrives later on the
        // main thread, so mBluetoothLeService stays null until then.
        this.bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // The BLE link is closed before unbinding, and only when the service reference is still
        // set.
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer thread. It only posts an empty message, so TimerTick runs on the main
     * thread.
     */
    class UpdateTimeTask extends TimerTask {

        public void run() {
            // посылаем сообщение от таймера
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int _id_elem, int _val_set) {
            // Each known id maps to one device address. The id marks its parameter as waiting
            // (state 1), which makes the row spin until an answer clears the delay flag and marks
            // all parameters received. Ids not listed here are ignored.
            if (_id_elem == 29) {
                //запросить сохранение параметра _id_elem, в адрес 3570 записывается _val_set
                SendReqSaveParam(0x0DF2, _val_set);
                GlobalParam.param[29].SetState(1);
                // RefreshStateParam already redraws this row with a fresh animation. The call
                // below draws the same row again with that animation.
                RefreshStateParam();
                DolivEn_disp(anim);
            } else
            if (_id_elem == 30) {
                //запросить сохранение параметра _id_elem, в адрес 3571 записывается _val_set
                SendReqSaveParam(0x0DF3, _val_set);
                GlobalParam.param[30].SetState(1);
                RefreshStateParam();
                DolivMode_disp(anim);
            } else
            if (_id_elem == 31) {
                //запросить сохранение параметра _id_elem, в адрес 3579 записывается _val_set
                SendReqSaveParam(0x0DFB, _val_set);
                GlobalParam.param[31].SetState(1);
                RefreshStateParam();
                DolivModeInv_disp(anim);
            } else
            if (_id_elem == 36) {
                //запросить сохранение параметра _id_elem, в адрес 3576, записывается _val_set
                SendReqSaveParam(0xDF8, _val_set);
                GlobalParam.param[36].SetState(1);
                RefreshStateParam();
                DolivDur_disp(anim);
            } else
            if (_id_elem == 37) {
                //запросить сохранение параметра _id_elem, в адрес 3577, записывается _val_set
                SendReqSaveParam(0xDF9, _val_set);
                GlobalParam.param[37].SetState(1);
                RefreshStateParam();
                DolivPause_disp(anim);
            } else
            if (_id_elem == 28) {
                //запросить сохранение параметра _id_elem, в адрес 3560, записывается _val_set
                SendReqSaveParam(0xDE8, _val_set);
                GlobalParam.param[28].SetState(1);
                RefreshStateParam();
                DolivAverage_disp(anim);
            }

        }

        /**
         * String, command and goto events from the buttons are not used on this screen and do
         * nothing.
         */
        @Override
        public void callingBackString(int _id_elem, byte [] _data_set) {

        }

        @Override
        public void callingBackCommand(int _id_elem, int cmd) {

        }

        @Override
        public void callingBackGoto(int _id_elem) {

        }
    }
}
