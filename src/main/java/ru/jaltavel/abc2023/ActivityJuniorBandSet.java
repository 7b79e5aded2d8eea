/*
 * Shows and edits four band setpoints of a BLE device (pH min/max and Rx min/max) that are stored
 * in GlobalParam.param[56..61]. onCreate writes this screen's wait lengths and characteristic into
 * GlobalParam, starts a 100 ms timer, builds the four parameter widgets in a hidden list and marks
 * every parameter as waiting. onResume binds BluetoothLeService, and onServiceConnected registers
 * cbBLEServ and opens BLE. Each received packet goes through cb_SendToParse to
 * ParsingAnswerServer, which stores the values and redraws the rows. An edit arrives in
 * BtnParamStringCallback.callingBack, which queues a write with SendReqSaveParam and sets the
 * service's delay-refresh flag so that the next packet does not mark the rows ready too early.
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

public class ActivityJuniorBandSet extends AppCompatActivity {

    /**
     * Log tag for every Log.v call in this screen.
     */
    public final String TAG = "ActivityJuniorBandSet";

    private static final int LEN_WAIT_READ = 70; // это для запроса параметров - для Юниора
    private static final int LEN_WAIT_WRITE = 1; // это для записи одного параметра

    /**
     * Set to true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; TimerTick and
     * SendReqSaveParam check for null before using it.
     */
    private BluetoothLeService mBluetoothLeService;
    private TextView mTextView;

    /**
     * The timer runs on its own thread and only posts messages to handler_tim, so TimerTick runs
     * on the thread that created the handler in onCreate, the UI thread.
     */
    private Timer timer;
    private Handler handler_tim;

    /**
     * Stays GONE from onCreate until TimerTick first sees a connected service.
     */
    private LinearLayout LL_JuniorSetting_List;

    /**
     * Each widget is built with an id equal to its GlobalParam.param index (56, 57, 60, 61), and
     * callingBack uses the same id to pick the device address.
     */
    private BtnParamString btnParStrBandSet_pH_min;
    private BtnParamString btnParStrBandSet_pH_max;
    private BtnParamString btnParStrBandSet_Rx_min;
    private BtnParamString btnParStrBandSet_Rx_max;

    /** Анимация состояния подключения */
    AnimationDrawable mAnimation;

    Animation anim, anim_small;

    private boolean flDelayRefreshStatus;

    // Колбеки от службы BLE
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Every packet from the service is passed unchanged to ParsingAnswerServer, which ignores
        // null and short packets.
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }
        // Unbinding here also closes BLE if the service is known, and then the screen closes.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);

        // These globals are set before the service is bound in onResume; SendReqSaveParam later
        // reads LEN_WAIT_WRITE_CURR back from GlobalParam.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;

        //----------------------------------------------------------------------------
        // Делаем процедуру выдачи времени через handler и timer

        handler_tim = new Handler() {
            // The message content is ignored, so each posted message causes exactly one TimerTick.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first run has no delay and later runs come every 100 ms, so TimerTick runs about ten
        // times a second until onStop cancels the timer.
        timer.schedule(new ActivityJuniorBandSet.UpdateTimeTask(), 0, 100);

        // Requires GlobalParam.BLE_Sel_Device to be set before this screen starts; the display
        // name comes from ActivityMainWin.GetDeviceMyName using the address and the device's own
        // name.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // Вывод название и мак адреса на верху панели
        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // Создаем виджеты параметров и добавляем в LinearLayout

        btnParStrBandSet_pH_min = new BtnParamString(this, 56, "pH уст. мин:", 2);
        btnParStrBandSet_pH_max = new BtnParamString(this, 57, "pH уст. макс:", 2);
        btnParStrBandSet_Rx_min = new BtnParamString(this, 60, "Rx уст. мин:", 2);
        btnParStrBandSet_Rx_max = new BtnParamString(this, 61, "Rx уст. макс:", 2);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrBandSet_pH_min);
        LL_JuniorSetting_List.addView(btnParStrBandSet_pH_max);
        LL_JuniorSetting_List.addView(btnParStrBandSet_Rx_min);
        LL_JuniorSetting_List.addView(btnParStrBandSet_Rx_max);
        // Hidden so the rows do not show before the link is up; TimerTick makes the list visible
        // but never hides it again.
        LL_JuniorSetting_List.setVisibility(View.GONE);

        // Регистрируем колбеки - неизвестно кто им будет обработчиком
        // не нужно передавать в элементы - имя функции - ее знают все

        BtnParamStringCallback ParamStringCB = new ActivityJuniorBandSet.BtnParamStringCallback();
        // The callback is registered on the class rather than on one widget, so this single
        // BtnParamStringCallback receives events from all four rows.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Выставляем всем параметрам состояние - ЖДУ - пока не начнется обмен со службой
        // - хотя он уже начался - но пакеты если придут, не успеют забиться

        GlobalParam.SetParamStateAllRCV();
        // Draws every row as a spinning wait icon until the first packet marks the parameters
        // ready.
        RefreshStateParam();

        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);

        // The back button unbinds first, which closes BLE, and then opens ActivityJuniorService;
        // any exception is swallowed. This screen then finishes itself in onStop.
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent;
                    intent = new Intent(ActivityJuniorBandSet.this, ActivityJuniorService.class);
                    startActivity(intent);
                } catch(Exception e) {}
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent;
            intent = new Intent(ActivityJuniorBandSet.this, ActivityJuniorService.class);
            startActivity(intent);
        } catch(Exception e) {}
    }

    /** Отображение состояния подключения */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);
        if(state == 0) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if(state == 1) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if(state == 2) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * The same three-way rule applies to all four rows. State 2 shows the stored value string,
     * state 1 hides the text and spins the wait icon, and any other state shows a placeholder
     * ("-.-" for pH, "---" for Rx).
     */
    private void BandSet_pH_min_disp(Animation anim) {
        if(GlobalParam.param[56].GetState() == 2) {
            btnParStrBandSet_pH_min.getTVParamVal().setText(GlobalParam.param[56].GetValStr());
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[56].GetState() == 1) {
            // The animation is set to repeat without end and restarted each time the row is drawn
            // in the waiting state; the ready and no-data branches clear it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrBandSet_pH_min.getTVParamVal().setText("-.-");
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_pH_max_disp(Animation anim) {
        if(GlobalParam.param[57].GetState() == 2) { // 2 - готово
            btnParStrBandSet_pH_max.getTVParamVal().setText(GlobalParam.param[57].GetValStr());
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[57].GetState() == 1) { // 1 - ждем
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // остальные - нет данных
            btnParStrBandSet_pH_max.getTVParamVal().setText("-.-");
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_Rx_min_disp(Animation anim) {
        if(GlobalParam.param[60].GetState() == 2) { // 2 - готово
            btnParStrBandSet_Rx_min.getTVParamVal().setText(GlobalParam.param[60].GetValStr());
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[60].GetState() == 1) { // 1 - ждем
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // остальные - нет данных
            btnParStrBandSet_Rx_min.getTVParamVal().setText("---");
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_Rx_max_disp(Animation anim) {
        if(GlobalParam.param[61].GetState() == 2) { // 2 - готово
            btnParStrBandSet_Rx_max.getTVParamVal().setText(GlobalParam.param[61].GetValStr());
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[61].GetState() == 1) { // 1 - ждем
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // остальные - нет данных
            btnParStrBandSet_Rx_max.getTVParamVal().setText("---");
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().clearAnimation();
        }
    }

    /** отображение всех параметров, в зависимости от их состояния */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        BandSet_pH_min_disp(anim);
        BandSet_pH_max_disp(anim);
        BandSet_Rx_min_disp(anim);
        BandSet_Rx_max_disp(anim);
    }

    /** Посылает запрос на сохранение одного параметра */
    private void SendReqSaveParam(int addr_elem, int value) {

        // getBytes uses the platform charset. A password that encodes to fewer than five bytes
        // makes the indexing below throw ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte passw0 = str_passw[0];
        byte passw1 = str_passw[1];
        byte passw2 = str_passw[2];
        byte passw3 = str_passw[3];
        byte passw4 = str_passw[4];

        byte[] data = new byte[12];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        //---------------------------------------------------------------------------
        data[1] = 0x00; // CMD
        data[2] = 0x00; // CRC
        //---------------------------------------------------------------------------
        data[3] = passw0;
        data[4] = passw1;
        data[5] = passw2;
        data[6] = passw3;
        data[7] = passw4;
        //---------------------------------------------------------------------------
        data[8] = (byte) ((addr_elem >> 8) & 0x00FF);
        data[9] = (byte) ((addr_elem) & 0x00FF);
        //---------------------------------------------------------------------------
        data[10] = (byte) ((value >> 8) & 0x00FF);
        data[11] = (byte) ((value) & 0x00FF);
        //---------------------------------------------------------------------------

        if(mBluetoothLeService != null) {
            // The write is queued only while the service reports STATE_CONNECTED. The numeric
            // arguments 5, 20 and 5 are passed as they stand, together with the write wait length
            // and the write queue type.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(
                        data,
                        data.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE
                );
            }
            // The flag is set even when nothing was queued. The next packet ParsingAnswerServer
            // receives will therefore leave the rows in the waiting state.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Runs on the UI thread through handler_tim every 100 ms; it only reveals the parameter list
     * once the service reports a connection.
     */
    void TimerTick() {
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------

    private void ParsingAnswerServer(byte[] rx_mess) {

        // Null packets and packets shorter than 58 bytes are dropped; 58 is the smallest length
        // that covers the highest index read, 57.
        if(rx_mess == null) {
            return;
        }
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(mess_len < 58) {
            return;
        }


        byte rxByte15 = rx_mess[15];
        byte rxByte16 = rx_mess[16];
        byte rxByte17 = rx_mess[17];
        byte rxByte18 = rx_mess[18];
        byte rxByte19 = rx_mess[19];
        byte rxByte20 = rx_mess[20];

        // рисуем текущее время
        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // Shows bytes 10, 9 and 8, in that order, joined by colons, each converted with
        // MyConvert.ConvByteToStr.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Обработка параметров 56..61

        GlobalParam.param[56].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[56].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[56].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[57].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[57].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[57].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[58].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[58].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[58].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        GlobalParam.param[59].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[59].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[59].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

        GlobalParam.param[60].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
        GlobalParam.param[60].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[60].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));

        GlobalParam.param[61].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
        GlobalParam.param[61].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
        GlobalParam.param[61].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));

        // After a write, the first packet still stores the new values, but it only clears the
        // flag; the rows keep their spinners. The packet after that finds the flag clear, marks
        // all parameters ready (state 2) and redraws, so the user sees the edited value only once
        // the device has had one more reply cycle.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            // Выставляем всем параметрам состояние 2 - пришли данные
            GlobalParam.SetParamStateAllYes();
            // и рисуем их сразу
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /** снимает таймеры всех кнопок параметров */
    private void btnFinish() {
        btnParStrBandSet_pH_min.TimerCancel();
        btnParStrBandSet_pH_max.TimerCancel();
        btnParStrBandSet_Rx_min.TimerCancel();
        btnParStrBandSet_Rx_max.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        //----------------------------

        if(!mIsBounding) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here forces the next onResume to bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be scheduled again. That is consistent with finish() below:
        // returning to this screen always goes through a fresh onCreate, which creates a new
        // timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so calling it again after the back button has already
        // unbound does nothing.
        doUnbindService();
    }

    /**
     * mIsBound gates doUnbindService. mIsBounding records that onServiceConnected has run and is
     * cleared by onPause and onServiceDisconnected.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set straight
        // away, before the connection callback arrives.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // BLE is closed before unbinding, and mIsBound is then cleared, so this runs once per
        // bind.
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // Code to manage Service life cycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder means the service runs in the same process. Callbacks are
            // registered before OpenBLE so that the first packets already reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if(mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's connection is lost. With the reference null,
            // TimerTick and SendReqSaveParam do nothing until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread and touches no views; all view work happens in handler_tim's
         * handleMessage.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        /**
         * Maps a widget id to a device address as 3000 + 10 × (id − 56): 56 → 3000, 57 → 3010, 60
         * → 3040, 61 → 3050. It then sends the value, marks that parameter as waiting (state 1),
         * redraws all rows and draws the edited row again. Other ids are ignored.
         */
        @Override
        public void callingBack(int id, int val) {
        //-------------------------------------------------------------------------------------------------
            if(id == 56) {
                SendReqSaveParam(3000, val);
                GlobalParam.param[56].SetState(1);
                RefreshStateParam();
                BandSet_pH_min_disp(anim);
            } else if(id == 57) {
                SendReqSaveParam(3010, val);
                GlobalParam.param[57].SetState(1);
                RefreshStateParam();
                BandSet_pH_max_disp(anim);
            } else if(id == 60) {
                SendReqSaveParam(3040, val);
                GlobalParam.param[60].SetState(1);
                RefreshStateParam();
                BandSet_Rx_min_disp(anim);
            } else if(id == 61) {
                SendReqSaveParam(3050, val);
                GlobalParam.param[61].SetState(1);
                RefreshStateParam();
                BandSet_Rx_max_disp(anim);
            }
        //-------------------------------------------------------------------------------------------------
        }
        /**
         * The other callback kinds are accepted and ignored on this screen.
         */
        @Override
        public void callingBackGoto(int id) {}
        @Override
        public void callingBackString(int id, byte[] str) {
        }
        @Override
        public void callingBackCommand(int id, int cmd) {
        }
    }
}
