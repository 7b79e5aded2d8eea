/*
 * Screen that shows and edits three pump-assignment settings of a device reached over BLE, kept in
 * GlobalParam.param slots 75, 76 and 77. onCreate sets the global read/write wait lengths and
 * characteristic, builds three BtnParamString rows that stay hidden until a 100 ms timer finds the
 * bound BluetoothLeService connected, and puts every parameter in the receiving state. Service
 * replies arrive through cbBLEServ at ParsingAnswerServer, which stores bytes 22–24 into the three
 * parameters and, unless a write was just queued, marks them received and redraws the rows.
 * Choosing a value in a row comes back through BtnParamStringCallback, which queues a write packet
 * and shows that row as waiting.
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

//###############################################################################
// Окно АССОЦИИРОВАНИЕ НАСОСОВ -------------------------------------------
//###############################################################################
public class ActivityACCAssignPump extends AppCompatActivity  {
    /**
     * Log tag used by every Log.v call in this screen.
     */
    public final String TAG = "ActivityACCAssignPump";

    /**
     * Both wait lengths are copied into GlobalParam's current values in onCreate; SendReqSaveParam
     * then passes the write one to the resend queue.
     */
    private final static int LEN_WAIT_READ = 25; // Длина согласования  при чтении данных с сервера
    private final static int LEN_WAIT_WRITE = 1; // Длина согласования  при записи данных c сервером

    private TextView mTextView;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set to true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Runs UpdateTimeTask every 100 ms from onCreate until onStop cancels it.
     */
    private Timer timer;
    private boolean flDelayRefreshStatus;
    private Handler handler_tim;
    private int check_pos;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private LinearLayout LL_ACCSetting_List;

    //***************************************************************************
    //вывод данных
    //***************************************************************************
    private BtnParamString btnParStrAggignPump1; // Кнопка Назначение насоса 1
    private BtnParamString btnParStrAggignPump2; // Кнопка Назначение насоса 2
    private BtnParamString btnParStrAggignPump3; // Кнопка Назначение насоса 3

    /**
     * Reloaded on each RefreshStateParam call, and that one instance is shared by the spinners of
     * all three rows.
     */
    Animation anim;
    Animation anim_small;

    //*****************************************************************
    // CallBack из библиотеки для работы с BLE
    //*****************************************************************
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] str) {
            ParsingAnswerServer(str);
        }
        @Override
        public void cb_Finish() {
            // Unbinding first lets doUnbindService call CloseBLE while mBluetoothLeService is
            // still held, before the activity ends.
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

    //***************************************************************************
    // image connect state
    //***************************************************************************
    AnimationDrawable mAnimation;

    //***************************************************************************
    //
    //
    //***************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);

        // These globals are set before the rows are built and before onResume binds the service,
        // so this screen's wait lengths and characteristic are in place for the first exchange.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_AGGIGN_PUMP;

        //Start timer and utility
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
// Создание таймера
        timer = new Timer();
        // First tick at once, then every 100 ms.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        //Display the name and address of the device
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);

        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);


        //***************************************************************************
        // Написание кнопок с параметрами
        //***************************************************************************

        // Задание ассоциации насоса 1
        btnParStrAggignPump1 = new BtnParamString(this, 75, "Насос 1:", 19, GlobalParam.AssignPump );
        // Задание ассоциации насоса 2
        btnParStrAggignPump2 = new BtnParamString(this, 76, "Насос 2:", 19, GlobalParam.AssignPump );
        // Задание ассоциации насоса 3
        btnParStrAggignPump3 = new BtnParamString(this, 77, "Насос 3:", 19, GlobalParam.AssignPump );

        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);

        LL_ACCSetting_List.addView(btnParStrAggignPump1);

        LL_ACCSetting_List.addView(btnParStrAggignPump2);

        LL_ACCSetting_List.addView(btnParStrAggignPump3);

        // The list stays hidden until TimerTick sees the service connected, so no value can be
        // chosen before a link exists.
        LL_ACCSetting_List.setVisibility(View.GONE);

        // Each of the three parameters gets bounds of 0 and the number of AssignPump entries.
        GlobalParam.param[75].SetValMin(0);
        GlobalParam.param[75].SetValMax(GlobalParam.AssignPump.length);

        GlobalParam.param[76].SetValMin(0);
        GlobalParam.param[76].SetValMax(GlobalParam.AssignPump.length);

        GlobalParam.param[77].SetValMin(0);
        GlobalParam.param[77].SetValMax(GlobalParam.AssignPump.length);

        // Registered through a class-level call, so a choice in any of the three rows reaches this
        // screen's BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // With every parameter receiving, the first RefreshStateParam shows all rows as spinners
        // until the first read reply marks them received.
        GlobalParam.SetParamStateAllRCV(); // Переводим все параметры в состояние приём
        RefreshStateParam(); // Отображаем состояние каждой строки в зависимости от состояния параметра

        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        // Back in the header unbinds the service and opens ActivityACCService; onStop then
        // finishes this activity. Exceptions are caught and dropped.
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityACCAssignPump.this, ActivityACCService.class);
                    startActivity(intent);
                }
                catch (Exception e){}
            }
        });



    }
    @Override
    public void onBackPressed() {
        // Same path as the header back button: unbind, then open ActivityACCService instead of the
        // default back behaviour.
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivityACCService.class);
            startActivity(intent);
        }
        catch (Exception e){}
    }

    //###############################################################################
    //
    //          Отображаем состояние подключения
    //
    //          state : 0 - не подключен, 1 - идёт подключение, 2 - подключен
    //
    //###############################################################################
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        if ( state == 0 ) { // Не подключен
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if ( state == 1 ) { // Идёт подключение
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if ( state == 2 ) { // Подключен
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //*****************************************************************************
    private void AssignPump1_disp(Animation anim) {
        if (GlobalParam.param[75].GetState() == 2) { // Если параметр считан
            btnParStrAggignPump1.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[75].GetVal()]);
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[75].GetState() == 1) { // Если параметр принимается
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignPump1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignPump1.getTVParamVal().setText("---");
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
        }
    }

    //*****************************************************************************
    private void AssignPump2_disp(Animation anim) {
        if (GlobalParam.param[76].GetState() == 2) { // Если параметр считан
            btnParStrAggignPump2.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[76].GetVal()]);
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[76].GetState() == 1) { // Если параметр принимается
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignPump2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignPump2.getTVParamVal().setText("---");
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
        }
    }

    //*****************************************************************************
    private void AssignPump3_disp(Animation anim) {
        if (GlobalParam.param[77].GetState() == 2) { // Если параметр считан
            btnParStrAggignPump3.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[77].GetVal()]);
            btnParStrAggignPump3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump3.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[77].GetState() == 1) { // Если параметр принимается
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignPump3.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump3.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignPump3.getTVParamVal().setText("---");
            btnParStrAggignPump3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump3.getIVParamVal_wait().clearAnimation();
        }
    }

    //###############################################################################
    //
    //         Отображаем состояние параметров (принимается новое значение или нет)
    //
    //###############################################################################
    private void RefreshStateParam() {
        // A fresh Animation is loaded on every refresh and passed to all three rows.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignPump1_disp(anim);
        AssignPump2_disp(anim);
        AssignPump3_disp(anim);
    }

    //*****************************************************************
    // Формирование пакета запроса для записи параметров
    //*****************************************************************
    private void SendReqSaveParam(int addr_elem, int value) {

        // The first five bytes of the password string go into the packet, at offsets 3–7.
        byte pass[] = GlobalParam.ble_password.getBytes();

        // 12-byte packet: device code, two zero bytes, five password bytes, element address
        // high/low, value high/low. For address 3300 (0x0CE4) and value 2 the tail is 0x0C, 0xE4,
        // 0x00, 0x02.
        byte mess[] = {GlobalParam.BLE_CODE_DEV_CURR,
                0, 0, // Какие параматеры записываем
                pass[0], pass[1], pass[2], pass[3], pass[4],
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};
        // The packet is queued only while the link is connected, with 5, 20 and 5 passed through
        // as given. The delay flag is set whenever the service exists, so the next read reply is
        // used to clear it and does not change parameter states.
        if (null != mBluetoothLeService) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(mess, mess.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    //###############################################################################
    //###############################################################################
    void TimerTick() {
        if (mBluetoothLeService != null) { // Если подключились к устройству
            if (mBluetoothLeService.isConnected()) {
                LL_ACCSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }
    //###############################################################################
    // Обработка принятых данных
    //###############################################################################
    private void ParsingAnswerServer(byte rx_mess[]) {
        int mess_len;
        mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        byte b15 = rx_mess[15];
        byte b16 = rx_mess[16];
        byte b17 = rx_mess[17];
        byte b18 = rx_mess[18];
        byte b19 = rx_mess[19];
        byte b20 = rx_mess[20];

        // В принятой строке Время - байты 8,9,10

        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9])
                + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        GlobalParam.param[75].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22])); // Записываем принятое значение в параметр
        GlobalParam.param[76].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[23]));
        GlobalParam.param[77].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[24]));

        // After a write, the first reply only clears the delay flag, so the row touched by the
        // write keeps spinning. The reply after that marks every parameter received and redraws.
        // Write, reply 1 (flag cleared), reply 2 (rows show new values).
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) { // Если не попытка отсылки в ответе на команду чтения запроса, то выполеняем работу с изменением параметров согласно ответу на команду чтения данных
            GlobalParam.SetParamStateAllYes(); // Переводим все параметры в состояние приём завершён
            RefreshStateParam(); // Отображаем состояние каждой строки в зависимости от состояния параметра
        } else mBluetoothLeService.setFlDelayRefreshStatus(false);

    }

    /**
     * Stops each row's own timer; called from onStop along with the screen timer.
     */
    private void btnFinish() {

        btnParStrAggignPump1.TimerCancel();
        btnParStrAggignPump2.TimerCancel();
        btnParStrAggignPump3.TimerCancel();

    }

    //*****************************************************************
    // При старте программы
    //*****************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only while no binding is active; onPause clears mIsBounding, so each resume after
        // a pause binds again. An existing service also gets its resend queue resumed.
        if(!mIsBounding) doBindService();
        if (null != mBluetoothLeService) {mBluetoothLeService.ResendResume();}
    }

    //*****************************************************************
    // При сворачивании программы
    //*****************************************************************
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what lets onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;

        // Pauses the service's resend queue while the screen is not in front.
        if (null != mBluetoothLeService) {mBluetoothLeService.ResendPause();}
    }

    //*****************************************************************
    // При остановке программы
    //*****************************************************************

    @Override
    protected void onStop() {
        // Stopping cancels the screen timer and the row timers and then finishes the activity, so
        // this screen does not survive being sent to the background.
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    //*****************************************************************
    // При закрытии программы
    //*****************************************************************
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so after an earlier unbind from a back action this call
        // skips CloseBLE and unbindService.
        doUnbindService();
    }

    //*****************************************************************
    // Таймер - периодически проводим различные операции
    //*****************************************************************
    class UpdateTimeTask extends TimerTask { // Таймер
        /**
         * Runs on the Timer's own thread and only posts message 0 to handler_tim; all UI work
         * happens in TimerTick.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);

        }
    }

    //*****************************************************************************
    //
    //  Being blueToothService
    //
    //*****************************************************************************
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder to get the service. The
            // callbacks are registered before OpenBLE, so replies and state changes that follow
            // reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ); // Устанавливаем ссылку на CallBack функцию
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes TimerTick and SendReqSaveParam do nothing until the
            // service is bound again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }

    };

    /**
     * mIsBound decides whether doUnbindService runs; mIsBounding decides whether onResume binds.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; mServiceConnection receives
        // the binder.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // CloseBLE is called only when the service reference exists, but unbindService runs
        // whenever mIsBound is set. The flag then drops so a later call does nothing.
        if (mIsBound) {
            if ( mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //*****************************************************************************
    //
    //                            Обратный вызов BtnParamString
    //
    //*****************************************************************************
    public class BtnParamStringCallback implements  BtnParamString.InterfaceBtnParamString {

        /**
         * No navigation is tied to these rows, so this callback does nothing.
         */
        public void callingBackGoto(int id) {

        }
        /**
         * Each row id maps to its own write address: 75 to 3300, 76 to 3310, 77 to 3320. Choosing
         * value 2 in row 76 sends address 3310 with value 2, sets param 76 to state 1 and redraws,
         * so that row spins until a later read reply marks it received.
         */
        public void callingBack(int id, int val) {
            if (id == 75) {
                SendReqSaveParam(3300, val);
                GlobalParam.param[75].SetState(1);
                RefreshStateParam();
                AssignPump1_disp(anim);
            } else if (id == 76) {
                SendReqSaveParam(3310, val);
                GlobalParam.param[76].SetState(1);
                RefreshStateParam();
                AssignPump2_disp(anim);
            } else if (id == 77) {
                SendReqSaveParam(3320, val);
                GlobalParam.param[77].SetState(1);
                RefreshStateParam();
                AssignPump3_disp(anim);
            }
        }
        public void callingBackCommand(int id, int val) {
        }
        public void callingBackString(int id, byte[] str){
        }

    }

}
