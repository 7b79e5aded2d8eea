/*
 * Shows and edits two device parameters, held in slots 62 and 63 of GlobalParam.param, through a
 * bound BluetoothLeService. onCreate sets the read/write lengths and characteristic in GlobalParam
 * and builds two BtnParamString rows. It also starts a 100 ms timer whose ticks reveal the rows
 * once the service reports a connection. onResume binds the service, and onServiceConnected
 * registers cbBLEServ and opens BLE. Incoming answers reach ParsingAnswerServer, which decodes
 * fixed byte offsets into both parameters and redraws them unless a write is pending. User edits
 * arrive in BtnParamStringCallback.callingBack, which sends a write telegram, marks the parameter
 * as waiting (state 1) and shows a spinner.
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

public class ActivitySPBLBandSet extends AppCompatActivity {
    public final String TAG = "ActivitySPBLBandSet";

    /**
     * 38 bytes covers indices 0..37, and 37 is the highest index ParsingAnswerServer reads;
     * onCreate copies this value into GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int                LEN_WAIT_READ = 38;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the resend
     * queue for each write.
     */
    private static final int                LEN_WAIT_WRITE = 1;

    /**
     * The Timer runs UpdateTimeTask on its own thread, so the task only posts to handler_tim, and
     * TimerTick then touches views on the UI thread.
     */
    private Timer           		timer;
    private Handler         		handler_tim;
    private String		        	mDeviceAddress, mDeviceName;
    private BluetoothLeService		mBluetoothLeService;
    private TextView		        mTextView;
    private LinearLayout            LL_SPBLSetting_List;
    /**
     * fl_is_connected is set by cb_IsConn and cleared in onPause.
     */
    private boolean 				fl_is_connected = false, flDelayRefreshStatus;
    private int                     check_pos;
    private BtnParamString          btnParStrBandSet_T_min;
    private BtnParamString          btnParStrBandSet_T_max;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * The service reports through this object; each method forwards to the matching activity
     * method, so answer parsing, icon updates and closing all run through the activity.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(final byte[] messeg) {
            ParsingAnswerServer(messeg);
        }

        @Override
        public void cb_Finish() {
            // Unbinding before finish() releases the connection and calls CloseBLE while the
            // service reference is still held.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(final int currState) {
            IconConnectStateDisp(currState);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * anim and anim_small are reloaded on each RefreshStateParam call; the two display methods are
     * given anim.
     */
    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // These assignments replace whatever values GlobalParam held before, so they take effect
        // before the service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;

        // Запускаем таймер ----------------------------------------------------
        handler_tim = new Handler(){
            public void handleMessage(Message msg) { TimerTick();}};
        timer = new Timer();
        // First tick fires at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        // ---------------------------------------------------------------------

        // Выводим заголовок ----------------------------------------
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;
        
        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // The ids 62 and 63 are the same indexes used into GlobalParam.param and the ids tested in
        // BtnParamStringCallback.callingBack; they must stay in step.
        btnParStrBandSet_T_min = new BtnParamString(this, 62, "tC уст. мин:", 2);
        btnParStrBandSet_T_max = new BtnParamString(this, 63, "tC уст. макс:", 2);

        // -----------------------------------------------------------------------
        // Подготовка списка параметров
        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrBandSet_T_min);
        LL_SPBLSetting_List.addView(btnParStrBandSet_T_max);
        // The rows stay hidden until TimerTick sees the service connected.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // Загрузка обработчика для кнопок ввода параметров
        BtnParamStringCallback      ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a static method of BtnParamString rather than passed
        // to each row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Parameter states are set before the first draw, so RefreshStateParam renders both rows
        // from those states.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Кнопка "Назад" ------------------------------------------------------
        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        // Unbinds, then opens ActivitySPBLService; this screen then finishes itself in onStop. Any
        // exception is swallowed, so a failed unbind still leaves the user here.
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try {
                doUnbindService();
                Intent intent = new Intent(ActivitySPBLBandSet.this, ActivitySPBLService.class);
                startActivity(intent);
            } catch (Exception e) {}
        }});
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySPBLBandSet.this, ActivitySPBLService.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    // Выводим состояние подключения --------------------------------------
    private synchronized void IconConnectStateDisp(final int currState) {
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        // Подключение разорвано
        if (currState == 0) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast needs anim_connect to be an animation drawable; any other drawable type
            // would throw ClassCastException here.
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
            // подключение выполняется
        } else if (currState == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
            // подключение установленно
        } else if (currState == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Row display follows the parameter state: 2 shows the value, 1 shows the spinner, and
     * anything else shows "-.--". Whenever the spinner is hidden, its animation is cleared so it
     * stops turning.
     */
    private void BandSet_T_min_disp(final Animation anim) {
        if (GlobalParam.param[62].GetState() == 2) { // данные прочитаны
            btnParStrBandSet_T_min.getTVParamVal().setText(GlobalParam.param[62].GetValStr());
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[62].GetState() == 1) { // данные отсутствуют (ожидание)
            // An infinite repeat keeps the spinner turning until a later redraw with state 2 or
            // another state clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_T_min.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // данные не читаются
            btnParStrBandSet_T_min.getTVParamVal().setText("-.--");
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same state handling as BandSet_T_min_disp, applied to slot 63 and its row.
     */
    private void BandSet_T_max_disp(final Animation anim) {
        if (GlobalParam.param[63].GetState() == 2) { // данные прочитаны
            btnParStrBandSet_T_max.getTVParamVal().setText(GlobalParam.param[63].GetValStr());
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[63].GetState() == 1) { // данные отсутствуют (ожидание)
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_T_max.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { // данные не читаются
            btnParStrBandSet_T_max.getTVParamVal().setText("-.--");
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * New Animation instances are loaded on every call before both rows are redrawn with anim.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BandSet_T_min_disp(anim);
        BandSet_T_max_disp(anim);
    }

    // Запрос на сохранение параметров -------------------------------------
    private void SendReqSaveParam(int addr_elem, int value) {
        // The password must hold at least 5 bytes; a shorter string throws
        // ArrayIndexOutOfBoundsException on the indexing below.
        byte[] m_bytes = GlobalParam.ble_password.getBytes();
        byte b0 = m_bytes[0];
        byte b1 = m_bytes[1];
        byte b2 = m_bytes[2];
        byte b3 = m_bytes[3];
        byte b4 = m_bytes[4];
        // Telegram of 12 bytes: device code, telegram code 0, length 0, five password bytes, then
        // the address and value, each high byte first. For example, address 3060 = 0x0BF4 becomes
        // 0x0B, 0xF4, and value 250 becomes 0x00, 0xFA. Only the low 16 bits of each int are kept.
        byte[] tx_messeg = {
                GlobalParam.BLE_CODE_DEV_CURR,
                0,                          // Код телеграммы
                0,                          // Length
                b0, b1, b2, b3, b4,         // Пароль
                (byte) ((addr_elem >> 8) & 0xFF),    // Адрес записи
                (byte) (addr_elem & 0xFF),           //
                (byte) ((value >> 8) & 0xFF),        // Значение
                (byte) (value & 0xFF),               //
        };

        if (mBluetoothLeService != null) {
            // The telegram is queued only while the profile reports STATE_CONNECTED; otherwise it
            // is dropped.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(tx_messeg,
                        tx_messeg.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set even when nothing was queued. The next answer then updates param
            // values without redrawing and clears the flag, and the answer after that redraws.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }


    // ------------------------------------------------------------------------
    // Таймер времени: показываем список параметров после подключения
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Обрабатываем прием данных от сервера
    private void ParsingAnswerServer( final byte[] rx_mess ) {
        // Answers must hold at least 38 bytes, because indices up to 37 are read; a shorter array
        // throws ArrayIndexOutOfBoundsException.
        int len_rx_mess = rx_mess.length;

        byte b1, b2, b3, b4, b5, b6, b7, b8, b9, b10;
        b1 = rx_mess[15];
        b2 = rx_mess[16];
        b3 = rx_mess[17];
        b4 = rx_mess[18];
        b5 = rx_mess[19];
        b6 = rx_mess[20];
        b7 = rx_mess[21];
        b8 = rx_mess[22];
        b9 = rx_mess[23];
        b10 = rx_mess[24];

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+
                MyConvert.ConvByteToStr(rx_mess[9])+":"+
                MyConvert.ConvByteToStr(rx_mess[8]));

        // Slot 62 takes its value, min and max from the byte pairs 26-27, 28-29 and 30-31; slot 63
        // takes the next three pairs, 32-37.
        GlobalParam.param[62].SetVal(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));
        GlobalParam.param[62].SetValMin(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[62].SetValMax(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));

        GlobalParam.param[63].SetVal(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
        GlobalParam.param[63].SetValMin(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[63].SetValMax(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));

        // Обновляемся или ожидаем запись в Host
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    // ------------------------------------------------------------------------------------------------
    // Останавливаем таймеры кнопок параметров
    private void btnFinish() {
        btnParStrBandSet_T_min.TimerCancel();
        btnParStrBandSet_T_max.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("ActivitySPBLBandSet", "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume calls doBindService again.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // On the first resume the service is still null until onServiceConnected, so
            // ResendResume runs only on later resumes.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("ActivitySPBLBandSet", "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping always finishes the activity, so returning to this screen needs a new instance
        // and a new timer.
        timer.cancel();
        btnFinish();
        Log.v("ActivitySPBLBandSet", "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound, so this does nothing after the back button or cb_Finish has already
        // unbound.
        doUnbindService();
    }

    // Серверный канал --------------------------------------------------------------------------------------
    // Код подключения сервер -------------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * mIsBounding is true between onServiceConnected and the next onPause or disconnect; mIsBound
     * gates doUnbindService.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Registers the callback before OpenBLE, so answers and state changes have a receiver
            // from the start.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v("ActivitySPBLBandSet", "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // CloseBLE runs while the reference is still held; after unbindService the service may
            // be gone.
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            // Закрываем соединение
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v("ActivitySPBLBandSet", "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    // Код подключения сервер --------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------
    // Тик таймера
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread and only posts an empty message, leaving all view work to
            // handleMessage.
            handler_tim.sendEmptyMessage(0);
        }
    }

    // Обработчик событий кнопки ---------------------------------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackCommand(int id, int command) {

        }

        @Override
        public void callingBackString(int id, byte[] istr) {

        }

        @Override
        public void callingBackGoto(int id) {

        }

        @Override
        public void callingBack(int id, int val) {
            // Записываем Host
            if (id == 62) {
                SendReqSaveParam(3060, val);
                GlobalParam.param[62].SetState(1);
                RefreshStateParam();
                BandSet_T_min_disp(anim);
            } else if (id == 63) {
                SendReqSaveParam(3070, val);
                GlobalParam.param[63].SetState(1);
                RefreshStateParam();
                BandSet_T_max_disp(anim);
            }
        }
    }
}
