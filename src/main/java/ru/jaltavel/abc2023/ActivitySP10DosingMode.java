/*
 * Shows and edits two dosing settings of the selected Bluetooth LE device (parameter 72, pH dosing
 * mode, and parameter 158, adaptation on/off) and links to a pH sensor-fault screen. onCreate
 * stores this screen's reply length, write length and characteristic in GlobalParam, builds three
 * BtnParamString rows and starts a 100 ms timer, while onResume binds BluetoothLeService and, once
 * connected, opens the link. Each reply frame comes in through cbBLEServ to ParsingAnswerServer,
 * which writes values into the shared GlobalParam.param table and redraws the rows. A button
 * choice goes through BtnParamStringCallback to SendReqSaveParam, which queues a 12-byte write and
 * marks the parameter as waiting. Leaving the screen by back, navigation or onStop unbinds the
 * service and finishes the activity.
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

public class ActivitySP10DosingMode extends AppCompatActivity {
    public final String TAG = "ActivitySP10DosingMode";

    AnimationDrawable mAnimation;
    Animation anim, anim_small;

    private String mDeviceAddress;
    private String mDeviceName;

    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;

    private Timer timer;
    private Handler handler_tim;

    private TextView mTextView;

    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrDosingMode_pH;
    private BtnParamString btnParStrModeAdapt;
    private BtnParamString btnParStrDetAlSens_pH;

    private LinearLayout LL_SP10Setting_List;

    /**
     * Length of a read reply. ParsingAnswerServer drops shorter frames and reads up to index 23,
     * so this value must stay above the highest index it reads.
     */
    private static final int LEN_WAIT_READ = 24;
    /**
     * Reply length for writes, handed to ResendsetDataToQueue through
     * GlobalParam.LEN_WAIT_WRITE_CURR.
     */
    private static final int LEN_WAIT_WRITE = 1;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    //=============================================================================
    // Servise (service creating for PH)
    //=============================================================================
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_char) {
            ParsingAnswerServer(rx_char);
        }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int num_icon) {
            IconConnectStateDisp(num_icon);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    boolean mIsBound = true;
    /**
     * True while the service connection is live; onPause clears it, so every onResume binds again.
     */
    boolean mIsBounding = false;

    //=============================================================================
    // Code to manage Service lifecycle (service creating for PH)
    //=============================================================================
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the in-process LocalBinder, so the service object can be used
            // directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                // The BLE link is opened only after the bind completes, because the service object
                // does not exist before this callback.
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //=============================================================================
    // onCreate
    //=============================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // These globals are read by the shared service; they are set here so the service, bound
        // later in onResume, uses this screen's frame lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOSING_MODE;

        //================== Тикалка для вывода данных на экран =======================
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //======================================================================

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        //=============== Кнопки =======================
        btnParStrDosingMode_pH = new BtnParamString(this, 72, "pH:", 19, GlobalParam.DosMode);
        btnParStrModeAdapt = new BtnParamString(this, 158, "Адаптация:", 19, GlobalParam.OnOffStr);
        btnParStrDetAlSens_pH = new BtnParamString(this, 41, "ОПР. НЕИСПР. ДАТЧ. PH", 0);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrDosingMode_pH);
        LL_SP10Setting_List.addView(btnParStrModeAdapt);
        LL_SP10Setting_List.addView(btnParStrDetAlSens_pH);
        // Hidden until TimerTick sees a connected service, and it is never hidden again on this
        // screen.
        LL_SP10Setting_List.setVisibility(View.GONE);

        // установка границ отклонений
        GlobalParam.param[72].SetValMin(0);
        // Allowed range for parameter 72 runs from 0 to the number of dosing-mode names.
        GlobalParam.param[72].SetValMax(GlobalParam.DosMode.length);

        // Инициализация CallBack BtnParam
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Every parameter starts as awaiting a reply, so the first redraw shows spinners until a
        // frame arrives.
        GlobalParam.SetParamStateAllRCV();  // Предположим, что все в ожидании ответа

        RefreshStateParam();

        //=============================================================
        // Кнопка - Назад
        //=============================================================
        final ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinds and opens the service screen; any exception is swallowed, and onStop
                // then finishes this activity.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10DosingMode.this, ActivitySP10Service.class);
                    startActivity(intent);
                }
                catch (Exception ignore) {}
            }
        });

    }

    //=============================================================================
    @Override
    public void onBackPressed() {
        // Код обработки нажатий на back...
        try {
            // Replaces the default back action with the same path as the on-screen back button.
            doUnbindService();
            Intent intent = new Intent(this, ActivitySP10Service.class);
            startActivity(intent);
        }
        catch (Exception ignore) {}
    }

    //=============================================================================
    private synchronized void IconConnectStateDisp(int state) {
        // включ анимашки
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        // 0 shows the animated connect drawable, 1 connecting, 2 connected; any other value leaves
        // the icon unchanged.
        if (state == 0) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //=============================================================================
    private void DosingMode_pH_disp(Animation anim) {
        // State 2 shows the name at index val of DosMode; with three names, val 2 shows the third
        // and val 3 shows "---".
        if (GlobalParam.param[72].GetState() == 2) {
            // получено значение
            int val = GlobalParam.param[72].GetVal();
            if (val >= 0 && val < GlobalParam.DosMode.length) {
                btnParStrDosingMode_pH.getTVParamVal().setText(GlobalParam.DosMode[val]);
            } else {
                btnParStrDosingMode_pH.getTVParamVal().setText("---");
            }
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[72].GetState() == 1) {
            // запрос отправлен, но ответа нет
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            // запрос еще не отправлен
            btnParStrDosingMode_pH.getTVParamVal().setText("---");
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display as DosingMode_pH_disp, for parameter 158 with OnOffStr names.
     */
    private void ModeAdapt_disp(Animation anim) {
        if (GlobalParam.param[158].GetState() == 2) {
            // получено значение
            int val = GlobalParam.param[158].GetVal();
            if (val >= 0 && val < GlobalParam.OnOffStr.length) {
                btnParStrModeAdapt.getTVParamVal().setText(GlobalParam.OnOffStr[val]);
            } else {
                btnParStrModeAdapt.getTVParamVal().setText("---");
            }
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[158].GetState() == 1) {
            // запрос отправлен, но ответа нет
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrModeAdapt.getIVParamVal_wait().startAnimation(anim);
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            // запрос еще не отправлен
            btnParStrModeAdapt.getTVParamVal().setText("---");
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        }
    }

    //=============================================================================
    private void RefreshStateParam() {
        // The animations are reloaded on every redraw; both rows get the same rotate animation.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosingMode_pH_disp(anim);
        ModeAdapt_disp(anim);
    }

    //=============================================================================
    private void SendReqSaveParam(int addr_elem, int value) {
        // выделяем поочередно в отдельные байты строковую переменную для пароля
        // Формирование запроса на сохранение значения параметра
        byte[] password_bytes = GlobalParam.ble_password.getBytes();
        // Needs a password of at least five bytes in the platform default charset, otherwise these
        // reads throw.
        byte pass0 = password_bytes[0];
        byte pass1 = password_bytes[1];
        byte pass2 = password_bytes[2];
        byte pass3 = password_bytes[3];
        byte pass4 = password_bytes[4];

        // Frame layout: [0] device code, [1..2] zero, [3..7] password, [8..9] address high then
        // low, [10..11] value high then low. For address 0x0d62 and value 2 the tail is 0x0d 0x62
        // 0x00 0x02; values above 65535 lose their upper bits.
        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0, 0, pass0, pass1, pass2, pass3, pass4,
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};

        if (mBluetoothLeService != null) {
            // The write is queued only while connected; otherwise nothing is sent and the row
            // stays waiting.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Здесь необходимо пометить, что в ближайшее время не следует обновлять статус для отображения - СОХРАНЕНИЕ
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //=============================================================================
    private void SetDispParam() {
    }

    //=============================================================================
    void TimerTick() {
        // Called on the main thread through handler_tim every 100 ms.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SP10Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //=============================================================================
    private void ParsingAnswerServer(final byte[] rx_mess) {
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Frames shorter than 24 bytes are ignored whole, so indexes up to 23 below are always in
        // range.
        if (mess_len < LEN_WAIT_READ) {
            return;
        }

        byte status_dev = rx_mess[15];
        byte status_dev_log = rx_mess[16];

        byte pr_stat_dev = rx_mess[17];
        byte pr_stat_dev_log = rx_mess[18];

        byte dan0_dev = rx_mess[19];
        byte dan1_dev = rx_mess[20];

        //=================================
        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        //=================================

        GlobalParam.param[72].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22]));
        GlobalParam.param[158].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[23]));

        // Values are stored on every frame, but after a save only the first following frame skips
        // the redraw. For example, a save, then frame A (flag cleared, rows still waiting), then
        // frame B (all states set to received and redrawn).
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();  // Предположим, что все ответы пришли корректные
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    //=============================================================================
    private void btnFinish() {
        // Stops the own timers of the two value rows when the activity stops.
        btnParStrDosingMode_pH.TimerCancel();
        btnParStrModeAdapt.TimerCancel();
    }

    //=============================================================================
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only if no live connection is recorded; ResendResume runs only if a service object
        // is already held.
        if (!mIsBounding)
            doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    //=============================================================================
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Both flags are cleared so the next onResume rebinds and waits for cb_IsConn again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    //=============================================================================
    @Override
    protected void onStop() {
        super.onStop();

        // Without this cancel, UpdateTimeTask would keep posting ticks after the activity is gone.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Убиваем текущую активность
        finish();
    }

    //=============================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Safe to reach after an earlier unbind, since doUnbindService checks mIsBound first.
        doUnbindService();
    }

    //=============================================================================
    // Code of Service (service creating for PH)
    //=============================================================================
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected follows on
        // the main thread.
        bindService(new Intent(this,
                BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    void doUnbindService() {
        // Back, cb_Finish, navigation and onDestroy all call this, so the flag turns repeat calls
        // into no-ops instead of a second unbindService, which throws for an unbound connection.
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                // сообщаем сервису о закрытии
                mBluetoothLeService.CloseBLE();
            }
            // CloseBLE above runs first so the service is told to close the link while it is still
            // bound.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //=============================================================================
    //=============================================================================
    // Описание классов
    //=============================================================================

    //=============================================

    // Обновление времени для индикатора
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread and only posts an empty message, leaving all view work to
         * handler_tim.
         */
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    //=============================================================================
    // Callback обратка нажаки на кнопках переключения параметров
    //=============================================================================
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val) {
            // Device address 0x0d62 stores parameter 72 and 0x0d65 stores parameter 158; the state
            // is set to 1 after the send so the redraw shows a spinner until a reply is accepted.
            if (id == 72) {
                SendReqSaveParam(0x0d62, val);
                GlobalParam.param[72].SetState(1);     // Ставим признак ожидания
                RefreshStateParam();
                DosingMode_pH_disp(anim);
            } else if (id == 158) {
                SendReqSaveParam(0x0d65, val);
                GlobalParam.param[158].SetState(1);     // Ставим признак ожидания
                RefreshStateParam();
                ModeAdapt_disp(anim);
            }
        }

        @Override
        public void callingBackGoto(int id) {
            // Unbinds before opening the sensor-fault screen and passes this activity's name under
            // "lastActivity".
            if (id == 41) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10DosingMode.this, ActivityDetAlSens_pH.class);
                intent.putExtra("lastActivity", "ActivitySP10DosingMode");
                startActivity(intent);
            }
        }

        @Override
        public void callingBackString(int id, byte[] messChar) {

        }

        @Override
        public void callingBackCommand(int id, int com) {
        }


    }
}
