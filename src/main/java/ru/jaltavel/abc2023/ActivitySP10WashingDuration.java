/*
 * Android screen that reads and edits three device parameters held in GlobalParam.param slots 93,
 * 94 and 95 over a bound BluetoothLeService, with one extra row that opens the washing-cycle
 * screen. onCreate publishes this screen's read/write lengths and characteristic to GlobalParam,
 * builds the rows and starts a 100 ms timer; onResume binds the service, whose connection callback
 * installs cbBLEServ and opens BLE. Incoming packets reach ParsingAnswerServer through cbBLEServ,
 * which stores values into GlobalParam.param and redraws the rows. Edits come back through
 * BtnParamStringCallback, which queues a write packet and marks that parameter as awaiting an
 * answer (state 1) until a later packet clears it.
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

public class ActivitySP10WashingDuration extends AppCompatActivity {
    public final String TAG = "ActivitySP10WashingDuration";
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so callers test it
     * before use.
     */
    private BluetoothLeService mBluetoothLeService;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private TextView mTextView;
    private String mDeviceName;
    private String mDeviceAddress;
    private Timer timer;
    private Handler handler_tim;

    private BtnParamString btnParStrBackwashDuration;
    private BtnParamString btnParStrRinseDuration;
    private BtnParamString btnParStrWashingPulse;
    private BtnParamString btnParStrGoSetCycleWashing;

    /**
     * Guards doUnbindService so CloseBLE and unbindService run once per bind; doBindService sets
     * it back to true.
     */
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume binds only
     * while it is false, so every resume after a pause calls doBindService again.
     */
    boolean mIsBounding = false;
    private boolean flDelayRefreshStatus;


    private int check_pos;

    Animation anim, anim_small;
    AnimationDrawable mAnimation;


    private LinearLayout LL_SP10Setting_List;

    /**
     * Minimum packet length ParsingAnswerServer accepts; the highest byte it reads is index 34, so
     * 35 bytes covers indices 0 to 34.
     */
    private static final int LEN_WAIT_READ = 35;
    private static final int LEN_WAIT_WRITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // Written into GlobalParam before the service is bound; they keep these values until some
        // other code overwrites them.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_DURATION;

        //*************************** Таймер ****************************************
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick immediately, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        //Устройство выбранное ранее до создания
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the GlobalParam.param index and is also the index handed back to
        // BtnParamStringCallback, which is how callingBack tells the rows apart; 28 is the index
        // callingBackGoto reacts to.
        btnParStrBackwashDuration = new BtnParamString(this, 93, "Обратная промывка:", 2);
        btnParStrRinseDuration = new BtnParamString(this, 94, "Уплотнение:", 2);
        btnParStrWashingPulse = new BtnParamString(this, 95, "Имп. режим:", 19, GlobalParam.OnOffStr);
        btnParStrGoSetCycleWashing = new BtnParamString(this, 28, "ЦИКЛЫ ПРОМЫВКИ", 0);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrBackwashDuration);
        LL_SP10Setting_List.addView(btnParStrRinseDuration);
        LL_SP10Setting_List.addView(btnParStrWashingPulse);
        LL_SP10Setting_List.addView(btnParStrGoSetCycleWashing);
        // Hidden until TimerTick finds the service connected.
        LL_SP10Setting_List.setVisibility(View.GONE);

        // Slot 95 gets its bounds here because ParsingAnswerServer fills only its value, while 93
        // and 94 receive min and max from each packet.
        GlobalParam.param[95].SetValMin(0);
        GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered through BtnParamString itself rather than per row, so every row reports to
        // this one callback object.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Resets every parameter's state in GlobalParam and draws the rows from those states
        // before any packet has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();


        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // нажатие BACK
                try {
                    // Unbinds before opening the service screen; any exception is swallowed,
                    // leaving the user on this screen.
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10WashingDuration.this, ActivitySP10Service.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same path as the on-screen back button; super.onBackPressed is not called, and the
        // screen is finished later by onStop.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP10WashingDuration.this, ActivitySP10Service.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //=================================================Индикация состояния соединения
    private boolean fl_is_connected = false;

    /**
     * Service-to-screen callbacks: packets go to the parser, cb_Finish unbinds and closes the
     * screen, cb_IconState drives the status icon, cb_IsConn only sets fl_is_connected.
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
        public void cb_IconState(int iAni) {
            IconConnectStateDisp(iAni);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * iAni 0 starts the animated connect drawable, 1 and 2 set static images, and any other value
     * leaves the icon as it is.
     */
    private synchronized void IconConnectStateDisp(int iAni) {
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        if (iAni == 0) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (iAni == 1) IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        else if (iAni == 2) IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }

    //============================================================================== Refresh
    // Состояние параметра: 2 - принят, 1 - ожидается ответ
    private void BackwashDuration_disp(Animation anim){
        // State 2 shows the stored value, state 1 hides the text and spins the wait icon
        // indefinitely, and every other state shows "---"; the three _disp methods repeat this
        // pattern for their own slot.
        if (GlobalParam.param[93].GetState() == 2) {
            btnParStrBackwashDuration.getTVParamVal().setText(GlobalParam.param[93].GetValStr());
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[93].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBackwashDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrBackwashDuration.getTVParamVal().setText("---");
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same three-state display as BackwashDuration_disp, for slot 94.
     */
    private void RinseDuration_disp(Animation anim){
        if (GlobalParam.param[94].GetState() == 2) {
            btnParStrRinseDuration.getTVParamVal().setText(GlobalParam.param[94].GetValStr());
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[94].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrRinseDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrRinseDuration.getTVParamVal().setText("---");
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same three-state display for slot 95, except the accepted value is shown as text from
     * OnOffStr.
     */
    private void WashingPulse_disp(Animation anim){
        if (GlobalParam.param[95].GetState() == 2) {
            // The value is used as an index into OnOffStr; anything outside 0 to length-1, e.g.
            // -1, shows "---" instead of throwing.
            int pulseVal = GlobalParam.param[95].GetVal();
            if (pulseVal >= 0 && pulseVal < GlobalParam.OnOffStr.length) {
                btnParStrWashingPulse.getTVParamVal().setText(GlobalParam.OnOffStr[pulseVal]);
            } else {
                btnParStrWashingPulse.getTVParamVal().setText("---");
            }
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[95].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashingPulse.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrWashingPulse.getTVParamVal().setText("---");
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
        }
    }
    private void RefreshStateParam() {
        // anim is reloaded on every refresh and stored in the field that BtnParamStringCallback
        // passes to the _disp methods.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BackwashDuration_disp(anim);
        RinseDuration_disp(anim);
        WashingPulse_disp(anim);

    }


    // Посылка данных для записи параметров
    private void SendReqSaveParam(int addr_elem, int d) {
        // Builds a 12-byte write packet: device code, two zero bytes, the first five password
        // bytes, then address and value each as high byte followed by low byte.
        byte pwd0, pwd1, pwd2, pwd3, pwd4;

        // The password must be at least five bytes long or the indexing below throws
        // ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        pwd0 = str_passw[0]; pwd1 = str_passw[1]; pwd2 = str_passw[2]; pwd3 = str_passw[3]; pwd4 = str_passw[4];
        // Example: addr_elem 3500 = 0x0DAC gives 0x0D, 0xAC, and d 300 = 0x012C gives 0x01, 0x2C;
        // only the low 16 bits survive, so 65536 becomes 0x00, 0x00 and -1 becomes 0xFF, 0xFF.
        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0, 0, pwd0, pwd1, pwd2, pwd3, pwd4,
                (byte)((addr_elem >> 8) & 0xFF), (byte)(addr_elem & 0xFF),
                (byte)((d >> 8) & 0xFF), (byte)(d & 0xFF)};

        if(mBluetoothLeService != null){
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued only while connected; the numeric arguments are passed as they stand,
                // with the write length taken from GlobalParam.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so the next parsed packet still skips the state
            // refresh.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam() {
    }

    //***************************************************** Плановые события по таймеру
    // показать список параметров после подключения
    void TimerTick() {
        // The list is only ever made visible here; nothing in this class hides it again after
        // onCreate.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SP10Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Shorter packets are dropped without touching the display or the parameters.
        if (mess_len < LEN_WAIT_READ) return;
        byte rx15 = rx_mess[15], rx16 = rx_mess[16], rx17 = rx_mess[17], rx18 = rx_mess[18], rx19 = rx_mess[19], rx20 = rx_mess[20];


        // Читаем время
        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // Shows bytes 10, 9 and 8, in that order, joined with colons.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        // Bytes 22 to 27 carry value, min and max of slot 93 as byte pairs, and bytes 28 to 33 do
        // the same for slot 94.
        GlobalParam.param[93].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[93].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[93].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[94].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[94].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[94].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        // Slot 95 comes from the single byte 34, with a zero high byte.
        GlobalParam.param[95].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[34]));


        // Values are stored either way, but after a write the first packet only clears the flag
        // and leaves the wait indicators; the next packet marks all states and redraws.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Stops each row's own timer; called from onStop.
     */
    private void btnFinish(){
        btnParStrBackwashDuration.TimerCancel();
        btnParStrRinseDuration.TimerCancel();
        btnParStrWashingPulse.TimerCancel();
        btnParStrGoSetCycleWashing.TimerCancel();
    }


    //*******************************************************************************************************
    //Состояния жизненного цикла
    //*******************************************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no connection has been recorded since the last pause.
        if (!mIsBounding) doBindService();  //Подключаемся если не подключены

        // Resumes the service's resend queue, which onPause paused.
        if(mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared so the next onResume binds again and cb_IsConn must report the link once more.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the tick timer and row timers, then finishes, so any stop ends this screen and a
        // return creates a new instance.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Safe to repeat after the back path because doUnbindService does nothing once mIsBound is
        // false.
        doUnbindService();
    }

    // ********************* Код для запуска BLE Сервиса *************************************************************
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds only for the local binder returned by BluetoothLeService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            //Установка указателя callback для сервисов
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            // Сразу открыть BLE
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Set only after the callback is installed and OpenBLE called, so onResume will not
            // bind again meanwhile.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request, before onServiceConnected has run.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // Отсоединяемся от сервиса BLE
            if (mBluetoothLeService != null) {
                // BLE is closed before unbinding while the service reference is still held.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // *************************** Timer *******************************************************************************************
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread and only posts a message, leaving the view work to
            // handler_tim.
            handler_tim.sendEmptyMessage(0);
        }
    }

    // ********************** Callback для кнопки редактирования ***********************************************************
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Slot 93 writes address 3500, 94 writes 3510 and 95 writes 3520; each sends the value,
         * marks the slot as waiting and redraws, and the extra _disp call redraws that row again
         * with the same anim.
         */
        public void callingBack(int index, int val) {
            if (index == 93) {
                SendReqSaveParam(3500, val);
                GlobalParam.param[93].SetState(1);
                RefreshStateParam();
                BackwashDuration_disp(anim);
            }
            else if (index == 94) {
                SendReqSaveParam(3510, val);
                GlobalParam.param[94].SetState(1);
                RefreshStateParam();
                RinseDuration_disp(anim);
            } else if (index == 95) {
                SendReqSaveParam(3520, val);
                GlobalParam.param[95].SetState(1);
                RefreshStateParam();
                WashingPulse_disp(anim);
            }
        }
        public void callingBackString(int index, byte[] str) {
        }
        public void callingBackGoto(int index) {
            // Only index 28 acts; it unbinds and opens the washing-cycle screen, naming this class
            // in the lastActivity extra.
            if (index == 28) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10WashingDuration.this, ActivityWashCycle.class);
                intent.putExtra("lastActivity", "ActivitySP10WashingDuration");
                startActivity(intent);
            }
        }public void callingBackCommand(int index, int cmd) {
        }
    }
}
