/*
 * Android screen that shows and edits the calibration settings of a Bluetooth LE device. It runs
 * in a loop: onResume binds BluetoothLeService, the service passes each received frame to
 * ParsingAnswerServer, and the parser decodes fixed byte offsets into the static GlobalParam.param
 * slots and redraws five BtnParamString rows. Edits and commands from a row arrive in
 * BtnParamStringCallback, which queues a 12-byte write frame through the service and marks that
 * parameter as waiting (state 1). A 100 ms timer shows the list once the service reports a
 * connection. GlobalParam statics and the service's delay-refresh flag are the state shared
 * between these paths.
 */
package ru.jaltavel.abc2023;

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

//============================================================//
//========================== Список калибровок ===============//
//============================================================//
public class ActivityJuniorCalibr extends AppCompatActivity {

    /**
     * Log tag used by every Log.v call in this activity.
     */
    public final String TAG = "ActivityJuniorSetting";

    /**
     * Holds the connection animation started by IconConnectStateDisp when the state is 0.
     */
    AnimationDrawable mAnimation;

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate. ParsingAnswerServer reads up to
     * index 72, so a 73-byte reply covers every offset it uses.
     */
    private static final int LEN_WAIT_READ = 73;                    // Длина ожидаемого ответа от сервера при чтении
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which both send methods pass as the expected
     * reply length of a write.
     */
    private static final int LEN_WAIT_WRITE = 1;                    // Длина ожидаемого ответа от сервера при записи

    private TextView mTextView;

    private BluetoothLeService mBluetoothLeService;

    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Set by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected = false;                        // Устройство подключено

    private int check_pos;                                          // Позиция выбранной галки
    private ArrayList<CheckBox> check_box_list = new ArrayList<>(); // Список галок

    /**
     * handler_tim moves timer ticks onto the UI thread. timer fires UpdateTimeTask every 100 ms
     * and is cancelled in onStop.
     */
    private Handler handler_tim;
    private Timer timer;

    /**
     * The first constructor argument of each row (46, 47, 51, 50, 52) is both the
     * GlobalParam.param index the row displays and the id it reports back to
     * BtnParamStringCallback.
     */
    private BtnParamString btnParStrCalibrpHLow;              // Название параметра из списка
    private BtnParamString btnParStrCalibrpHHi;               // Название параметра из списка
    private BtnParamString btnParStrpHCorect;                 // Название параметра из списка
    private BtnParamString btnParStrCalibrRxHi;               // Название параметра из списка
    private BtnParamString btnParStrTCorect;                  // Название параметра из списка

    /**
     * Decoded from the bit mask in reply byte 19 on every parse. Only the pH Low, pH Hi and Rx Hi
     * flags affect the display, as an "OK  " prefix.
     */
    private boolean fl_calibr_pH_Low_is_ok = false;                     // Флаг о состоянии калибровки pH Low
    private boolean fl_calibr_pH_Hi_is_ok  = false;                     // Флаг о состоянии калибровки pH Hi
    private boolean fl_calibr_Cl_Low_is_ok = false;                     // Флаг о состоянии калибровки Cl Low
    private boolean fl_calibr_Cl_Hi_is_ok  = false;                     // Флаг о состоянии калибровки Cl Hi
    private boolean fl_calibr_Rx_Hi_is_ok  = false;                     // Флаг о состоянии калибровки Rx Hi
    private boolean fl_calibr_filt_pump_is_ok  = false;                     // Флаг о состоянии включения фильтра-насоса

    /**
     * anim is reloaded by every RefreshStateParam call, and that one object is handed to all five
     * rows' wait icons.
     */
    Animation anim;                                                 // Объект анимации
    Animation anim_small;                                           // Объект анимации

    /**
     * Stays GONE from onCreate until TimerTick sees a connected service.
     */
    private LinearLayout LL_JuniorSetting_List;                     // Список параметров калибровки

    private boolean flDelayRefreshStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);

        // Команды текущие по устройствам ===>>>
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;

        // Время --------------
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick runs at once, then one every 100 ms.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Данные выбранного устройства
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // Инициализация списка <<<<<<=====================
        //------------------------------------------------
        btnParStrCalibrpHLow = new BtnParamString(this,46,"pH Low:",12);
        btnParStrCalibrpHHi = new BtnParamString(this,47,"pH Hi:",12);
        btnParStrpHCorect = new BtnParamString(this,51,"Коррекция pH:",2);
        btnParStrCalibrRxHi = new BtnParamString(this,50,"Rx Hi:",12);
        btnParStrTCorect = new BtnParamString(this,52,"Коррекция tC:",2);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrCalibrpHLow);
        LL_JuniorSetting_List.addView(btnParStrCalibrpHHi);
        LL_JuniorSetting_List.addView(btnParStrpHCorect);
        LL_JuniorSetting_List.addView(btnParStrCalibrRxHi);
        LL_JuniorSetting_List.addView(btnParStrTCorect);

        // Hidden until a connection exists, so no edits can be sent before the service is usable.
        LL_JuniorSetting_List.setVisibility(View.GONE);

        // инициализация обратного вызова -----------------
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Called on the class, so the callback is registered statically and shared by every row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Настройка отображения списка параметров --------
        GlobalParam.SetParamStateAllRCV();
        // First draw uses the states set by GlobalParam.SetParamStateAllRCV. Real values appear
        // only after the first parsed reply.
        RefreshStateParam();

        //=== Buttons ================================================================
        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        // Back button unbinds, which closes BLE first, then opens ActivityJuniorService. This
        // activity ends itself in onStop. Any exception is swallowed, so a failed unbind still
        // leaves the user on this screen.
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorCalibr.this, ActivityJuniorService.class);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Same path as the on-screen back button. The default back handling is not called, so the
        // activity is not popped here but finished in onStop.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorCalibr.this, ActivityJuniorService.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    //===========================================================================
    // Индикация Статуса подключения бассейна к приложению
    //===========================================================================
    private synchronized void IconConnectStateDisp(int val) {
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);
        if (val == 0) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (val == 1) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (val == 2) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //===========================================================================
    // Отображение параметров (состояние 2 - значение получено, 1 - ожидание)
    //===========================================================================
    private void CalibrpHLow_disp(Animation anim) {
        String str = "";

        String str_ok = "";
        if (fl_calibr_pH_Low_is_ok) str_ok = "OK  ";

        // The 1000 threshold checks the raw GetVal number, not the formatted string.
        if (GlobalParam.param[8].GetVal() >= 1000) str = "-.-";
        else str = GlobalParam.param[8].GetValStr();

        if (GlobalParam.param[46].GetState() == 2) {
            btnParStrCalibrpHLow.getTVParamVal().setText(str_ok + "(Тек: " + str + ") " + GlobalParam.param[46].GetValStr());
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[46].GetState() == 1) {
            // INFINITE keeps the spinner turning until a later redraw reaches state 2 or another
            // state and clears the animation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHLow.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrCalibrpHLow.getTVParamVal().setText("-.-");
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display as pH Low, but without a live reading; only the "OK  " prefix and
     * the param[47] value are shown.
     */
    private void CalibrpHHi_disp(Animation anim) {
        String str_ok = "";
        if (fl_calibr_pH_Hi_is_ok) str_ok = "OK  ";

        if (GlobalParam.param[47].GetState() == 2) {
            btnParStrCalibrpHHi.getTVParamVal().setText(str_ok + GlobalParam.param[47].GetValStr());
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[47].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHHi.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrCalibrpHHi.getTVParamVal().setText("-.-");
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Rx Hi works like pH Low, but the live reading comes from param[6] and both placeholders are
     * "---" instead of "-.-".
     */
    private void CalibrRxHi_disp(Animation anim) {
        String str = "";

        String str_ok = "";
        if (fl_calibr_Rx_Hi_is_ok) str_ok = "OK  ";

        if (GlobalParam.param[6].GetVal() >= 1000) str = "---";
        else str = GlobalParam.param[6].GetValStr();

        if (GlobalParam.param[50].GetState() == 2) {
            btnParStrCalibrRxHi.getTVParamVal().setText(str_ok + "(Тек: " + str + ") " + GlobalParam.param[50].GetValStr());
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[50].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrRxHi.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrCalibrRxHi.getTVParamVal().setText("---");
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Correction rows (param 51 here, param 52 below) have no OK prefix and no live reading; they
     * show only the value or the wait icon.
     */
    private void CalibrpHCorect_disp(Animation anim) {
        if (GlobalParam.param[51].GetState() == 2) {
            btnParStrpHCorect.getTVParamVal().setText(GlobalParam.param[51].GetValStr());
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[51].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrpHCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrpHCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrpHCorect.getTVParamVal().setText("-.-");
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        }
    }

    private void CalibrTCorect_disp(Animation anim) {
        if (GlobalParam.param[52].GetState() == 2) {
            btnParStrTCorect.getTVParamVal().setText(GlobalParam.param[52].GetValStr());
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[52].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrTCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrTCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrTCorect.getTVParamVal().setText("-.-");
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Loads new Animation objects on every call, then redraws all five rows from their current
     * GlobalParam states. The rows do not depend on each other, so their order does not matter.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        CalibrpHLow_disp(anim);
        CalibrpHHi_disp(anim);
        CalibrRxHi_disp(anim);
        CalibrpHCorect_disp(anim);
        CalibrTCorect_disp(anim);

    }

    //===========================================================================
    // Передача запроса на сохранение 1 параметра в Server
    //===========================================================================
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] data;                                                // Массив для отправки
        int i;
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        data = new byte[]{
                GlobalParam.BLE_CODE_DEV_CURR,       // [0] Код команды
                (byte) 0x00,                                        // [1] Код команды
                (byte) 0x00,                                        // [2] Код команды
                str_passw[0],                     // [3] Пароль
                str_passw[1],                     // [4] Пароль
                str_passw[2],                     // [5] Пароль
                str_passw[3],                     // [6] Пароль
                str_passw[4],                     // [7] Пароль
                (byte) ((addr_elem >> 8) & 0xff),           // [8] адрес параметра старший
                (byte) (addr_elem & 0xff),                  // [9] адрес параметра младший
                (byte) ((value >> 8) & 0xff),               // [10] значение параметра старший
                (byte) (value & 0xff),                      // [11] значение параметра младший
        };

        if (mBluetoothLeService != null) {
            // Проверка что подключен ===>>>
            i = mBluetoothLeService.BLE_isConnected();
            // Queued only when BLE_isConnected returns 2. Any other result drops the frame without
            // retrying.
            if (i == 2) {
                mBluetoothLeService.ResendsetDataToQueue(
                        data,
                        data.length,
                        5,                              // Кол-во повторных посылок
                        20,                             // Таймаут ожидание ответа мсек
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,   // Длина ожидаемого ответа
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists, even if nothing was queued. The next
            // ParsingAnswerServer call then skips its redraw and clears the flag, so the row's
            // wait icon survives one reply.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    //===========================================================================
    // Передача запроса на сохранение 1 команды в Server
    //===========================================================================
    private void SendReqSaveParamCmd(int command_addr) {
        byte[] data;                                                // Массив для отправки
        int i;
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        data = new byte[]{
                GlobalParam.BLE_CODE_DEV_CURR,       // [0] Код команды
                (byte) 0x00,                                        // [1] Код команды
                (byte) 0x00,                                        // [2] Код команды
                str_passw[0],                     // [3] Пароль
                str_passw[1],                     // [4] Пароль
                str_passw[2],                     // [5] Пароль
                str_passw[3],                     // [6] Пароль
                str_passw[4],                     // [7] Пароль
                (byte) ((command_addr >> 8) & 0xff),           // [8] адрес параметра старший
                (byte) (command_addr & 0xff),                  // [9] адрес параметра младший
                (byte) (0x00),                                   // [10] значение параметра старший
                (byte) (0x00),                                   // [11] значение параметра младший
        };

        if (mBluetoothLeService != null) {
            // Проверка что подключен ===>>>
            i = mBluetoothLeService.BLE_isConnected();
            if (i == 2) {
                mBluetoothLeService.ResendsetDataToQueue(
                        data,
                        data.length,
                        5,                              // Кол-во повторных посылок
                        20,                             // Таймаут ожидание ответа мсек
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,    // Длина ожидаемого ответа
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    //===========================================================================
    // Показ списка параметров после подключения
    //===========================================================================
    void TimerTick() {
        if ((mBluetoothLeService != null) && mBluetoothLeService.isConnected()) {
            LL_JuniorSetting_List.setVisibility(View.VISIBLE);
        }

    }

    //===========================================================================
    // Парсинг ответа сервера
    //===========================================================================
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len;
        int ioffset;
        byte ok_calibr;
        byte pool_cmd;

        mess_len = rx_mess.length;

        Log.v(TAG,String.format("mess_len = %d",mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Установка ===>>>
        ok_calibr = rx_mess[19];
        pool_cmd = rx_mess[20];

        // обновить текущее время бассейна
        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // Shown in the order byte 10, byte 9, byte 8, separated by colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Разбор параметра ============================================================================================
        ioffset = 22;
        GlobalParam.param[51].SetVal(MyConvert.ConvByteToSignInt(rx_mess[ioffset+0], rx_mess[ioffset+1]));              // addr=3205
        GlobalParam.param[51].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[ioffset+2], rx_mess[ioffset+3])); // addr=3205
        GlobalParam.param[51].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[ioffset+4], rx_mess[ioffset+5])); // addr=3205

        GlobalParam.param[46].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));                   // addr=3230
        GlobalParam.param[46].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));    // addr=3230
        GlobalParam.param[46].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));    // addr=3230

        GlobalParam.param[47].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));                    // addr=3240
        GlobalParam.param[47].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));     // addr=3240
        GlobalParam.param[47].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));     // addr=3240

        GlobalParam.param[48].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[48].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[48].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

        GlobalParam.param[49].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
        GlobalParam.param[49].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[49].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));

        GlobalParam.param[50].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));                              // addr=3220
        GlobalParam.param[50].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));                 // addr=3220
        GlobalParam.param[50].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));                 // addr=3220

        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[58], rx_mess[59]));
        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[60], rx_mess[61]));
        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[62], rx_mess[63]));
        // Like param 51, the tC correction is decoded as signed, while the calibration points use
        // the unsigned converter.
        GlobalParam.param[52].SetVal(MyConvert.ConvByteToSignInt(rx_mess[64], rx_mess[65]));              // addr=3241
        GlobalParam.param[52].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[66], rx_mess[67])); // addr=3241
        GlobalParam.param[52].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[68], rx_mess[69])); // addr=3241

        // A single byte with a zero high byte, so the value is 0–255, while the range is fixed at
        // 0–10.
        GlobalParam.param[159].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[72]));
        GlobalParam.param[159].SetValMin(0);
        GlobalParam.param[159].SetValMax(10);

        //---------------------------------------------------------------
        // Установка признаков успешности каллибровок:
            if ((ok_calibr & 0x01)!=0) fl_calibr_pH_Low_is_ok = true;
        else fl_calibr_pH_Low_is_ok = false;

            if ((ok_calibr & 0x02)!=0) fl_calibr_pH_Hi_is_ok = true;
        else fl_calibr_pH_Hi_is_ok = false;

            if ((ok_calibr & 0x04)!=0) fl_calibr_Cl_Low_is_ok = true;
        else fl_calibr_Cl_Low_is_ok = false;

            if ((ok_calibr & 0x08)!=0) fl_calibr_Cl_Hi_is_ok = true;
        else fl_calibr_Cl_Hi_is_ok = false;

            if ((ok_calibr & 0x10)!=0) fl_calibr_Rx_Hi_is_ok = true;
        else fl_calibr_Rx_Hi_is_ok = false;

        if ((ok_calibr & 0x20)!=0) fl_calibr_filt_pump_is_ok = true;
        else fl_calibr_filt_pump_is_ok = false;
        //---------------------------------------------------------------------------------------------------------------

        if (pool_cmd == 0){
            btnParStrCalibrpHLow.setPoolCmd(0);
            btnParStrCalibrpHHi.setPoolCmd(0);
            btnParStrCalibrRxHi.setPoolCmd(0);
        }

        // With no write pending, all states are set through SetParamStateAllYes and the rows are
        // redrawn. Otherwise only the flag is cleared, so this one reply does not overwrite the
        // waiting state set by the callback.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Stops each row's own timer. Called from onStop before the activity finishes.
     */
    private void btnFinish(){
        btnParStrCalibrpHLow.TimerCancel();
        btnParStrCalibrpHHi.TimerCancel();
        btnParStrpHCorect.TimerCancel();
        btnParStrCalibrRxHi.TimerCancel();
        btnParStrTCorect.TimerCancel();
    }

    //===========================================================================
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (!mIsBounding) {
            doBindService();    // При возвращении пытаться подключиться заново
        }

        if (mBluetoothLeService != null) {
            // Resumes the service's resend queue when a service from an earlier bind is still
            // held.
            mBluetoothLeService.ResendResume();
        }

    }

    //===========================================================================
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are cleared so the next onResume binds again and a new connection must be
        // reported.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }

    }

    //===========================================================================
    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    //===========================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
                doUnbindService();
    }

    //===========================================================================
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //===========================================================================
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null){
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * mIsBound tracks whether bindService was called. mIsBounding tracks whether
     * onServiceConnected has since delivered the service.
     */
    boolean mIsBound = true;                        // Признак подключения к Service
    boolean mIsBounding = false;

    //===========================================================================
    // Подключения Service и Bluetooth сервера
    //===========================================================================
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // ==============================================================================
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Инициализация подключения к BLE_server
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // ==============================================================================
            mIsBounding = true;
        }

        //-------------------------------------------------------------------------------------
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the reference null, both send methods and TimerTick do nothing until the next
            // bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //===========================================================================
    // Класс таймера обновления раз в 100 мс
    //===========================================================================
    class UpdateTimeTask extends TimerTask {
        //----------------------------------------------------//
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    //===========================================================================
    // Классы обратные вызовы кнопок
    //===========================================================================
    public  class  BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val){                   // Получить данные от кнопки
            if (id == 46) {
                SendReqSaveParam(3230, val);
                GlobalParam.param[46].SetState(1);
                RefreshStateParam();
                // RefreshStateParam has already drawn this row, so this call draws it again with
                // the same animation.
                CalibrpHLow_disp(anim);

            } else if (id == 47) {
                SendReqSaveParam(3240, val);
                GlobalParam.param[47].SetState(1);
                RefreshStateParam();
                CalibrpHHi_disp(anim);

            } else if (id == 50) {
                SendReqSaveParam(3220, val);
                GlobalParam.param[50].SetState(1);
                RefreshStateParam();
                CalibrRxHi_disp(anim);

            } else if (id == 51) {
                SendReqSaveParam(3205, val);
                GlobalParam.param[51].SetState(1);
                RefreshStateParam();
                CalibrpHCorect_disp(anim);

            } else if (id == 52) {
                SendReqSaveParam(3241, val);
                GlobalParam.param[52].SetState(1);
                RefreshStateParam();
                CalibrTCorect_disp(anim);

            }

        }
        @Override
        public void callingBackString(int id, byte[] str){
        }
        @Override
        public void callingBackGoto(int id){
        }

        /**
         * For ids 46 to 50, cmd 1 sends command codes 0xc9 to 0xcd and cmd 0 sends 0xce to 0xd2,
         * so each stop code is its start code plus 5. For example, id 48 with cmd 1 sends 0x00cb.
         * Other ids or cmd values send nothing. No row on this screen has id 48 or 49.
         */
        @Override
        public void callingBackCommand(int id, int cmd) {

            if (id == 46) {
                if (cmd == 1) {
                    SendReqSaveParamCmd(0x00c9);
                } else if (cmd == 0) {
                    SendReqSaveParamCmd(0x00ce);
                }

            }  else if (id == 47) {
                if (cmd == 1) {
                    SendReqSaveParamCmd(0x00ca);
                } else if (cmd == 0){
                    SendReqSaveParamCmd(0x00cf);
                }

            } else if (id == 48) {
                if (cmd == 1) {
                    SendReqSaveParamCmd(0x00cb);
                } else if (cmd == 0) {
                    SendReqSaveParamCmd(0x00d0);
                }

            } else if (id == 49) {
                if (cmd == 1) {
                    SendReqSaveParamCmd(0x00cc);
                } else if (cmd == 0) {
                    SendReqSaveParamCmd(0x00d1);
                }

            } else if (id == 50) {
                if (cmd == 1) {
                    SendReqSaveParamCmd(0x00cd);
                } else if (cmd == 0) {
                    SendReqSaveParamCmd(0x00d2);
                }

            }

        }
    }

    //========================================================================================================
    // CallBack BLE сервер
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){
        @Override
        public void cb_SendToParse(byte[] data){
            ParsingAnswerServer(data);
        }
        @Override
        public void cb_Finish(){
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state){
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

}
