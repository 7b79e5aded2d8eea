/*
 * Runs a settings screen for a BLE-connected device: it shows pool volume, load and display
 * brightness, and links to the filtration and dosing-statistics screens. onResume binds
 * BluetoothLeService; once connected, the service sends its packets through cbBLEServ to
 * ParsingAnswerServer. The parser writes into the shared GlobalParam.param slots 21, 22 and 23,
 * and the *_disp methods draw those slots. When a row is edited, BtnParamStringCallback sends a
 * write frame and sets that slot to the waiting state until a later packet arrives. A 100 ms Timer
 * reveals the parameter list once the service reports a connection, and onStop cancels that timer
 * and finishes the activity.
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

public class ActivityJuniorProSetting extends AppCompatActivity {

    public final String TAG = "ActivityJuniorProSetting";

    AnimationDrawable mAnimation;
    Animation anim, anim_small;

    private Timer timer;
    private Handler handler_tim;

    private String mDeviceAddress, mDeviceName;
    private boolean fl_is_connected = false;

    private BluetoothLeService mBluetoothLeService;

    private TextView mTextView;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private int check_pos;
    private boolean flDelayRefreshStatus;

    /**
     * The read length of 31 matches the minimum packet size that ParsingAnswerServer accepts
     * (offset 15 plus 16 data bytes). Both lengths are copied into GlobalParam in onCreate.
     */
    private static final int LEN_WAIT_READ = 31;
    private static final int LEN_WAIT_WRITE = 1;

    private BtnParamString btnParStrVolBass;
    private BtnParamString btnParStrLoadBass;
    private BtnParamString btnParStrBL_BR;
    private BtnParamString btnParStrGoFiltDoliv;
    private BtnParamString btnParStrGoDosingInfo;
    private LinearLayout LL_JuniorProSetting_List;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_setting);

        // Publishes the expected reply lengths and the target characteristic globally, so the
        // shared service uses them while this screen is active.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;

        // The no-argument Handler attaches to the thread running onCreate, which is the UI thread,
        // so TimerTick can touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(android.os.Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires immediately, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new ActivityJuniorProSetting.UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set by the previous screen, or this line
        // throws. Its address is also stored as the current device globally.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName (mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;


        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row id is also the index into GlobalParam.param and the id that
        // BtnParamStringCallback receives back.
        btnParStrVolBass = new BtnParamString (
                this,
                22,
                "Объем бассейна:",
                2);

        // Load is stored as an index, and the LoadPoolShort array passed here is the same one
        // PoolLoad_disp uses to turn that index into text.
        btnParStrLoadBass = new BtnParamString (
                this,
                21,
                "Нагрузка:",
                19,
        GlobalParam.LoadPoolShort);

        // Ids 27 and 11 are the navigation rows that callingBackGoto handles.
        btnParStrGoFiltDoliv = new BtnParamString (
                this,
                27,
                "ФИЛЬТРАЦИЯ",
                0);

        btnParStrGoDosingInfo = new BtnParamString (
                this,
                11,
                "СТАТИСТИКА ДОЗАЦИИ",
                0);

        btnParStrBL_BR = new BtnParamString (
                this,
                23,
                "Яркость дисплея:",
                2);

        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);


        LL_JuniorProSetting_List.addView(btnParStrVolBass);
        LL_JuniorProSetting_List.addView(btnParStrLoadBass);
        LL_JuniorProSetting_List.addView(btnParStrGoFiltDoliv);
        LL_JuniorProSetting_List.addView(btnParStrGoDosingInfo);
        LL_JuniorProSetting_List.addView(btnParStrBL_BR);

        // The list stays hidden until TimerTick sees a connected service.
        LL_JuniorProSetting_List.setVisibility(View.GONE);


        // Incoming packets carry min and max only for params 22 and 23, so the range for param 21
        // is set here from the size of LoadPoolShort.
        GlobalParam.param[21].SetValMin(0);
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPoolShort.length);


        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Routes edits and taps from every row to BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        // Resets the state of every parameter before the first draw. RefreshStateParam then picks
        // the value, spinner or placeholder branch from that state.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();


        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        // Unbinds, which also closes BLE, before starting the previous screen. Any exception is
        // swallowed. onStop later finishes this activity.
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProSetting.this, ActivityJuniorProESC.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Does not call super, so Back always goes explicitly to ActivityJuniorProESC after unbinding,
     * instead of popping the back stack.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();

            Intent intent = new Intent(ActivityJuniorProSetting.this, ActivityJuniorProESC.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }


    // Отображение состояния соединения: 0 - поиск, 1 - подключение, 2 - подключено
    private synchronized void IconConnectStateDisp(int connectState) {
        // Only state 0 runs the frame animation. Values other than 0, 1 and 2 leave the icon
        // unchanged.
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);

        switch (connectState) {
            case 0:
                IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
                mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
                mAnimation.start();
                break;
            case 1:
                IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
                break;
            case 2:
                IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
                break;
        }
    }


    /**
     * A state of 2 shows the value text, 1 shows an endlessly rotating wait icon in place of the
     * text, and any other state shows the placeholder "--.-".
     */
    private void PoolValBass_disp(Animation animation) {
        if (GlobalParam.param[22].GetState() == 2) {
            btnParStrVolBass.getTVParamVal().setText(GlobalParam.param[22].GetValStr());
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[22].GetState() == 1) {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrVolBass.getIVParamVal_wait().startAnimation(animation);
            btnParStrVolBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolBass.getTVParamVal().setText("--.-");
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * In the received state, an index outside LoadPoolShort shows "--.-". For example, with four
     * labels, both -1 and 4 fall back to the placeholder.
     */
    private void PoolLoad_disp(Animation animation) {
        if (GlobalParam.param[21].GetState() == 2) {
            int load_idx = GlobalParam.param[21].GetVal();
            if (load_idx >= 0 && load_idx < GlobalParam.LoadPoolShort.length) {
                btnParStrLoadBass.getTVParamVal().setText(GlobalParam.LoadPoolShort[load_idx]);
            } else {
                btnParStrLoadBass.getTVParamVal().setText("--.-");
            }
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[21].GetState() == 1) {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrLoadBass.getIVParamVal_wait().startAnimation(animation);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrLoadBass.getTVParamVal().setText("--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display as volume, but the placeholder here is a single "-".
     */
    private void PoolBL_BR_disp(Animation animation) {
        if (GlobalParam.param[23].GetState() == 2) {
            btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr());
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[23].GetState() == 1) {
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrBL_BR.getIVParamVal_wait().startAnimation(animation);
            btnParStrBL_BR.getTVParamVal().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrBL_BR.getTVParamVal().setText("-");
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both animations on every call. Only anim is passed to the three display methods.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        PoolValBass_disp(anim);
        PoolLoad_disp(anim);
        PoolBL_BR_disp(anim);

    }


    //-----------------------------------------------------------------------------------------------------------------
    //
    //  Запрос на сохранение параметра на сервере
    //
    private void SendReqSaveParam(int addr_elem, int value) {

        // ble_password must encode to at least five bytes in the platform default charset, or
        // these indexes throw.
        byte PW1 = GlobalParam.ble_password.getBytes()[0];
        byte PW2 = GlobalParam.ble_password.getBytes()[1];
        byte PW3 = GlobalParam.ble_password.getBytes()[2];
        byte PW4 = GlobalParam.ble_password.getBytes()[3];
        byte PW5 = GlobalParam.ble_password.getBytes()[4];

        // The frame is 13 bytes: the device code, a zero request number, five password bytes, then
        // the address and the value, each split high byte first. For example, address 3110
        // (0x0C26) becomes 0x0C, 0x26 and value 300 becomes 0x01, 0x2C. Bits above 16 are dropped.
        byte[] mess_tx = new byte[]{

                GlobalParam.BLE_CODE_DEV_CURR,  // Мой код

                (byte) 0,                        // NN-запроса HI
                (byte) 0,                        // NN-запроса LO

                PW1,                                    // пароль[0]
                PW2,                                    // пароль[1]
                PW3,                                    // пароль[2]
                PW4,                                    // пароль[3]
                PW5,                                    // пароль[4]

                (byte) ((addr_elem >> 8) & 0xFF),          // параметр
                (byte) ((addr_elem >> 0) & 0xFF),          // параметр

                (byte) ((value >> 8) & 0xFF),          // значение
                (byte) ((value >> 0) & 0xFF),          // значение

        };

        if (mBluetoothLeService != null){
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The frame is queued only while connected, with the expected reply length taken
                // from GlobalParam.
                mBluetoothLeService.ResendsetDataToQueue(mess_tx, mess_tx.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was sent. It makes ParsingAnswerServer skip one full refresh,
            // so a row in the waiting state keeps its spinner through the next packet.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam() {
    }


    //-----------------------------------------------------------------------------------------------------------------
    //
    //  Если Bluetooth подключен - показать список параметров
    //
    void TimerTick() {

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }



    //-----------------------------------------------------------------------------------------------------------------
    //
    //   Разбор посылки BLE из сервера
    //
    private void ParsingAnswerServer(byte[] rx_mess) {

        int rx_len = (rx_mess.length);
        int pos_mess = 15;
        // Packets shorter than 31 bytes are ignored, because the reads below reach offset 30.
        if (rx_len < pos_mess + 16) {
            return;
        }
        final byte old_vers_hi = (rx_mess[pos_mess + 0]);
        final byte old_vers_lo = (rx_mess[pos_mess + 1]);
        final byte cur_vers_hi = (rx_mess[pos_mess + 2]);
        final byte cur_vers_lo = (rx_mess[pos_mess + 3]);

        final byte new_vers_hi = (rx_mess[pos_mess + 4]);
        final byte new_vers_lo = (rx_mess[pos_mess + 5]);


        // Shows bytes 10, 9 and 8, in that order, joined by colons.
        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        TV_JuniorProSetting_Time.setText(
                MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                        MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                        MyConvert.ConvByteToStr(rx_mess[8]));

        // Param 22 takes its value, min and max from the byte pairs at offsets 21–22, 23–24 and
        // 25–26.
        GlobalParam.param[22].SetVal(MyConvert.ConvByteToInt(rx_mess[pos_mess + 6], rx_mess[pos_mess + 7]));
        GlobalParam.param[22].SetValMin(MyConvert.ConvByteToInt(rx_mess[pos_mess + 8], rx_mess[pos_mess + 9]));
        GlobalParam.param[22].SetValMax(MyConvert.ConvByteToInt(rx_mess[pos_mess + 10], rx_mess[pos_mess + 11]));

        // Params 21 and 23 are single bytes at offsets 27 and 28, with zero as the high byte.
        // Param 23's min and max come from offsets 29 and 30.
        GlobalParam.param[21].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[pos_mess + 12]));
        GlobalParam.param[23].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[pos_mess + 13]));
        GlobalParam.param[23].SetValMin(MyConvert.ConvByteToInt((byte) 0, rx_mess[pos_mess + 14]));
        GlobalParam.param[23].SetValMax(MyConvert.ConvByteToInt((byte) 0, rx_mess[pos_mess + 15]));


        // This dereference relies on the service being set, which holds because only the bound
        // service calls cb_SendToParse. When the flag is set, this packet only clears it, and the
        // next packet refreshes the states.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()){
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }


    /**
     * Callbacks the bound service uses to hand packets, connection icon states and finish requests
     * to this activity.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse (byte[] str_brodcast) {
            ParsingAnswerServer(str_brodcast);
        }


        @Override
        public void cb_Finish () {
            // Unbinds before finish so the service closes BLE while this activity still holds the
            // binding.
            doUnbindService ();
            finish();
        }

        @Override
        public void cb_IconState (int connect) {
            IconConnectStateDisp(connect);
        }

        @Override
        public void cb_IsConn () {
            fl_is_connected = true;
        }
    };

    /**
     * Stops each row's own timer. It is called from onStop together with cancelling the screen
     * timer.
     */
    private void btnFinish () {
        btnParStrVolBass.TimerCancel();
        btnParStrLoadBass.TimerCancel();
        btnParStrGoFiltDoliv.TimerCancel();
        btnParStrGoDosingInfo.TimerCancel();
        btnParStrBL_BR.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is cleared in onPause, so every resume after a pause calls bindService
        // again.
        if(!mIsBounding){
            doBindService();
        }

        if (mBluetoothLeService != null) {
            // Only has an effect on a resume where the service connection is already set. On a
            // first bind, the service is still null at this point.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Потеря соединения
        fl_is_connected = false;
        // Cleared so the next onResume binds again.
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled, so this screen must be recreated to tick again,
        // which the finish below ensures.
        timer.cancel();

        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to repeat after the back or navigation paths, because doUnbindService checks
        // mIsBound first.
        doUnbindService();
    }

    //=============================================================================================================
    // Классы и функции для управления элементами активности: таймеры и Bluetooth
    //=============================================================================================================
    // Таймер периодического обновления экрана
    class UpdateTimeTask extends TimerTask {
        public void run() {

            handler_tim.sendEmptyMessage(0);
        }
    }

    //--------------------------------------------------------------------------
    // Управление соединением BLE
    //

    boolean mIsBound = true;
    /**
     * Set only once onServiceConnected has run, and cleared by onPause or a service disconnect.
     * mIsBound, by contrast, starts true and is cleared only by doUnbindService.
     */
    boolean mIsBounding = false;

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // The guard makes repeated calls do nothing, because unbindService throws
        // IllegalArgumentException for a connection that is not bound. BLE is closed before
        // unbinding while the service reference is still usable.
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast needs BluetoothLeService to return its LocalBinder in the same process. The
            // callback is registered before OpenBLE so the first packets reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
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


    /**
     * Maps row ids to device addresses: volume 22 goes to 3110, load 21 to 3250 and brightness 23
     * to 200. Each edit sends the new value and sets that slot to state 1, so its row shows the
     * spinner until a later packet.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id_param, int val){
            if(id_param == 22){
                // Запрос команды
                SendReqSaveParam(3110, val);

                GlobalParam.param[22].SetState(1);

                RefreshStateParam();

                PoolValBass_disp(anim);
            }else
            if(id_param == 21){
                // Запрос команды
                SendReqSaveParam(3250, val);

                GlobalParam.param[21].SetState(1);
                RefreshStateParam();

                PoolLoad_disp(anim);
            }else
            if(id_param == 23){
                // Запрос команды
                SendReqSaveParam(200, val);

                GlobalParam.param[23].SetState(1);
                RefreshStateParam();

                PoolBL_BR_disp(anim);
            }
        }

        /**
         * Like Back, unbinds before opening the filtration screen (27) or the dosing log (11). Any
         * other id is ignored.
         */
        @Override
        public void callingBackGoto(int id_bun) {

            if(id_bun == 27 ) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProSetting.this, ActivityJuniorProFiltDoliv.class);
                startActivity(intent);
            }else if(id_bun == 11 ) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProSetting.this, ActivityJuniorProStatLog.class);
                startActivity(intent);
            }
        }

        @Override
        public void callingBackCommand(int id_com, int val) {
        }

        @Override
        public void callingBackString(int id_param, byte[] str) {
        }
    }

}
