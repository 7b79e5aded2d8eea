/*
 * Shows and edits two output assignment settings of the selected BLE device, each picked from the
 * AssignOutStr labels. A Timer posts a tick every 100 ms to the main thread, and the tick reveals
 * the settings list once the bound BluetoothLeService reports a connection. Received frames reach
 * ParsingAnswerServer through cbBLEServ; it stores the two values in GlobalParam.param slots 135
 * and 136 and redraws them. Picking a new value in a BtnParamString sends a write frame and marks
 * that slot pending until a later frame refreshes it. The service is bound in onResume and unbound
 * on back, on the finish callback or in onDestroy.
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

public class ActivityDominatorSetPeriferyOut extends AppCompatActivity {

    public final String TAG = "ActivityDominatorSetPeriferyOut";

    /**
     * Copied into GlobalParam in onCreate; the write length is later passed to the resend queue in
     * SendReqSaveParam.
     */
    private static final  int LEN_WAIT_READ = 25;
    private static final  int LEN_WAIT_WRITE = 1;


    private TextView mTextView;

    AnimationDrawable mAnimation;
    private Timer timer;
    private boolean fl_is_connected = false;

    private LinearLayout LL_DominatorSetting_List;
    private Handler handler_tim;

    Animation anim;
    Animation anim_small;

    /**
     * Index i labels value i of slots 135 and 136. AssignOut1_disp and AssignOut2_disp index this
     * array with the stored value, so that value must be a valid index from 0 to 10.
     */
    public static final String[] AssignOutStr = {"НЕ ИСПОЛЬЗУЕТСЯ", "АВАРИЯ", "ЗАПУСК ПРОМЫВКИ",
            "ДОЗ. НАСОС pH", "ДОЗ. НАСОС Cl", "ДОЗ. НАСОС o2", "ДОЗ. НАСОС Floc", "ДОЗ. НАСОС Alg",
            "НАСОС УФЛ", "ВЕНТИЛЬ УФЛ", "ПЕРЕЛИВ" };

    private BtnParamString btnParStrAggignOut1;
    private BtnParamString btnParStrAggignOut2;
    private BtnParamString btnParStrAggignOut3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);
        // Publishes this screen's wait lengths and BLE characteristic into GlobalParam before the
        // service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

        //Создают и запускают таймер
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100); //каждые 100мс

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);
        // Each button is tied to a parameter slot, 135 or 136, and that id comes back in
        // BtnParamStringCallback.callingBack.
        btnParStrAggignOut1 = new BtnParamString(this, 135, "Выход 1:",  19, AssignOutStr);
        btnParStrAggignOut2 = new BtnParamString(this, 136, "Выход 2:", 19, AssignOutStr);
        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
        LL_DominatorSetting_List.addView(btnParStrAggignOut1);
        LL_DominatorSetting_List.addView(btnParStrAggignOut2);
        // Stays hidden until TimerTick sees a connected service.
        LL_DominatorSetting_List.setVisibility(View.GONE);//Скрыть

        // Sets the range the buttons work within for both slots: 0 up to the number of labels.
        GlobalParam.param[135].SetValMin(0);
        GlobalParam.param[135].SetValMax(AssignOutStr.length);
        GlobalParam.param[136].SetValMin(0);
        GlobalParam.param[136].SetValMax(AssignOutStr.length);
        // Registers the callback that receives user picks from both buttons.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Resets every parameter state through GlobalParam, then draws both slots from the state
        // that leaves.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unbinds, which also closes BLE, before starting the parent settings screen.
                    // This activity then finishes itself in onStop.
                    doUnbindService();

                    //Вызываем Activity Dominator Setting ****************************
                    Intent intent = new Intent(ActivityDominatorSetPeriferyOut.this, ActivityDominatorSetPerifery.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Same as the back button. The parent screen is started explicitly instead of using the
        // default back behaviour.
        try {
            doUnbindService();

            //Вызываем Activity Dominator Setting ****************************
            Intent intent = new Intent(ActivityDominatorSetPeriferyOut.this, ActivityDominatorSetPerifery.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //Функция для индикации состояния подключения Сервера
    private synchronized void IconConnectStateDisp(int state) {
        // State 0 starts the animated drawable, and states 1 and 2 set static icons. Any other
        // value leaves the icon unchanged.
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if (state == 0) { //Нет соединения
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) { //Соединение в процессе развертывания
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) { //Соединение состоялось
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws slot 135. State 2 shows its label, state 1 hides the text and spins the wait icon, and
     * any other state shows "---". Example: state 2 with value 3 shows AssignOutStr[3].
     */
    private void AssignOut1_disp(Animation anim) {
        if (GlobalParam.param[135].GetState() == 2) {
            btnParStrAggignOut1.getTVParamVal().setText(AssignOutStr[GlobalParam.param[135].GetVal()]);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[135].GetState() == 1) {
            // Set on every call because RefreshStateParam loads a fresh Animation each time.
            anim.setRepeatCount(Animation.INFINITE);//анимация вечно повторяется
            btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignOut1.getTVParamVal().setText("---");
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same rules as AssignOut1_disp, applied to slot 136 and the second button.
     */
    private void AssignOut2_disp(Animation anim) {
        if (GlobalParam.param[136].GetState() == 2) {
            btnParStrAggignOut2.getTVParamVal().setText(AssignOutStr[GlobalParam.param[136].GetVal()]);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[136].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);//анимация вечно повторяется
            btnParStrAggignOut2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignOut2.getTVParamVal().setText("---");
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both animations on every call; anim_small is loaded, but only anim is passed on.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        AssignOut1_disp(anim);
        AssignOut2_disp(anim);
    }

    /**
     * Builds a 12-byte write frame: the device code, two zero bytes, the first five password
     * bytes, then the element address and the value, each as big-endian 16 bits. Example: address
     * 320 and value 3 end the frame with 0x01 0x40 0x00 0x03. The password must encode to at least
     * five bytes.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] data = null;
        byte[] str_passw;
        byte pass0;
        byte pass1;
        byte pass2;
        byte pass3;
        byte pass4;
        str_passw = GlobalParam.ble_password.getBytes();
        pass0 = str_passw[0];
        pass1 = str_passw[1];
        pass2 = str_passw[2];
        pass3 = str_passw[3];
        pass4 = str_passw[4];

        data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00,
                pass0, pass1, pass2, pass3, pass4,
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};

        if (mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
                // Queued only while the link is connected; otherwise no frame is sent.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,  5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so the next received frame skips the status
            // refresh in ParsingAnswerServer.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    void TimerTick() {
        // Only ever shows the list; nothing here hides it again after a disconnect.
        if ((mBluetoothLeService != null) && mBluetoothLeService.isConnected()) {
            LL_DominatorSetting_List.setVisibility(View.VISIBLE);
        }
    }

    //Периодический таймер, передает тик в главный поток
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread and only posts a message, so all UI work stays on the main
            // thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    private boolean flDelayRefreshStatus;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;


    //Callback от функции чтения BLE
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Expects a frame of at least 24 bytes, with the time at bytes 8 to 10 and the two values
        // at bytes 22 and 23.
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte rx6 = rx_mess[15];
        byte rx7 = rx_mess[16];
        byte rx8 = rx_mess[17];
        byte rx9 = rx_mess[18];
        byte rx10 = rx_mess[19];
        byte rx11 = rx_mess[20];

        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]));
        // The values are stored on every frame; only the displayed state depends on the delay flag
        // below.
        GlobalParam.param[135].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[136].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));

        // A write sets this flag, so the first frame after it keeps the pending spinner and only
        // clears the flag. The next frame marks all parameters and redraws. Example: pick a value,
        // frame A resets the flag, frame B shows the new label.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()){  //Не задержка обновления статуса
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{  //Сбрасываем задержку, следующий прием обновит статус в обычном режиме
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    //Закрываем таймеры
    private void btnFinish() {
        // Stops the buttons' own timers; called from onStop.
        btnParStrAggignOut1.TimerCancel();
        btnParStrAggignOut2.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is false on the first resume and after every onPause, so the service is
        // bound again each time the screen returns.
        if (!mIsBounding) {
            doBindService();
        }

        if (mBluetoothLeService != null) {
            // On the first resume this is still null, because bindService completes later in
            // onServiceConnected.
            mBluetoothLeService.ResendResume();  //Информируем модуль BLE о необходимости переотправки
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Cleared so the next onResume binds again.
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();  //Информируем модуль BLE о необходимости переотправки
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the ticks. finish() then ends the activity whenever it leaves the foreground, so
        // it is always recreated on return.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound, so it does nothing if a back action or cb_Finish already unbound.
        doUnbindService();
    }

    private BluetoothLeService mBluetoothLeService;
    /**
     * Callbacks from the service, registered in onServiceConnected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        //Функция Callback от класса BLE
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // The service asks to end the screen: unbind first, then finish.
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
     * mIsBound guards doUnbindService. mIsBounding records whether onServiceConnected has run
     * since the last pause or disconnect.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    //Сервис подключения к модулю BLE
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // The callback is registered before OpenBLE, so frames received after opening reach
            // ParsingAnswerServer.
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


    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        // Set at once, before onServiceConnected, so doUnbindService also unbinds a connection
        // that is still pending.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // Closes the BLE link before the binding is dropped, while the service reference
                // is still held.
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    private String mDeviceName;
    private String mDeviceAddress;


    //Интерфейс обратного вызова кнопки ред. ед.
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        //Признает обратный вызов
        public void callingBack(int id, int val) {
            // Slot 135 is written to element address 320, and slot 136 to 321. The slot moves to
            // state 1, so its spinner shows until ParsingAnswerServer refreshes it.
            if (id == 135) {
                SendReqSaveParam(320, val);
                GlobalParam.param[135].SetState(1);
                RefreshStateParam();
                AssignOut1_disp(anim);
            }else if (id == 136) {
                SendReqSaveParam(321, val);
                GlobalParam.param[136].SetState(1);
                RefreshStateParam();
                AssignOut2_disp(anim);
            }
        }

        public void callingBackGoto(int id) {
        }

        public void callingBackCommand(int id, int val){
        }

        public void callingBackString(int id, byte[] val){
        }
    }
}
