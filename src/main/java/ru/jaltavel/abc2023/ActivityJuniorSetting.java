/*
 * Runs a settings screen for a selected Bluetooth LE device, showing three editable numeric
 * parameters and two buttons that open other screens. It binds to BluetoothLeService, and each
 * received frame of at least LEN_WAIT_READ bytes is unpacked into entries 21, 22 and 23 of the
 * shared GlobalParam.param table. Edits coming back through BtnParamStringCallback are sent to the
 * device as 12-byte write frames, and the edited row shows a spinner until a later frame lets the
 * states be refreshed. A 100 ms timer reveals the parameter list once the service reports a
 * connection.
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

public class ActivityJuniorSetting extends AppCompatActivity{
    public final String TAG = "ActivityJuniorSetting";
    private LinearLayout LL_JuniorSetting_List;
    private BtnParamString btnParStrVolBass, btnParStrLoadBass, btnParStrGoFiltDoliv, btnParStrGoDosingInfo, btnParStrBL_BR;
    private TextView mTextView;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean fl_is_connected = false;
    AnimationDrawable mAnimation;
    private BluetoothLeService mBluetoothLeService;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private Handler handler_tim;
    private Timer timer;
    private int check_pos;
    Animation anim, anim_small;
    private boolean flDelayRefreshStatus;

    /**
     * Minimum length of a received frame: ParsingAnswerServer drops shorter ones, and its highest
     * index read is 30, which is the last index of a 31-byte frame.
     */
    private static final int LEN_WAIT_READ = 31;
    private static final int LEN_WAIT_WRITE = 1;

    //***** Создание компонент GUI *****
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);
//---------------------------------------------------------------------------------------------------
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        // Together with the read length set just above, these globals configure the service for
        // this screen: the expected read and write lengths and the characteristic in use.
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;
//---------------------------------------------------------------------------------------------------

        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }};

        timer = new Timer();
        // Runs with no initial delay and then every 100 ms until onStop cancels it; a cancelled
        // Timer cannot be rescheduled, so this screen stops polling for good after onStop.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);

       //------
        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

//Строки
        btnParStrVolBass      = new BtnParamString(this, 22, "Объем бассейна:", 2);
        btnParStrLoadBass     = new BtnParamString(this, 21, "Нагрузка:", 19, GlobalParam.LoadPoolShort);
        btnParStrGoFiltDoliv  = new BtnParamString(this, 27, "ФИЛЬТРАЦИЯ", 0);
        btnParStrGoDosingInfo = new BtnParamString(this, 11, "СТАТИСТИКА ДОЗАЦИИ", 0);
        btnParStrBL_BR        = new BtnParamString(this, 23, "Яркость дисплея:", 2);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrVolBass);
        LL_JuniorSetting_List.addView(btnParStrLoadBass);
        LL_JuniorSetting_List.addView(btnParStrGoFiltDoliv);
        LL_JuniorSetting_List.addView(btnParStrGoDosingInfo);
        LL_JuniorSetting_List.addView(btnParStrBL_BR);

        // The list stays hidden until TimerTick sees a connected service; nothing hides it again
        // afterwards.
        LL_JuniorSetting_List.setVisibility(View.GONE);


//Инициализация объекта GlobalParam
        GlobalParam.param[21].SetValMin(0);
        // Index 21 holds a position into LoadPoolShort, so its range is bounded by that array's
        // length, together with the minimum of 0 set just above.
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPoolShort.length);
//Инициализация слушателей нажатия по кнопкам ввода параметров
        BtnParamString.InterfaceBtnParamString callBack = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(callBack);
//Стартовая настройка состояний параметров
        GlobalParam.SetParamStateAllRCV();

        // Draws the initial state of the three rows, using the states that
        // GlobalParam.SetParamStateAllRCV has just assigned.
        RefreshStateParam();

 //Кнопка НАЗАД
        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        IB_JuniorSetting_Back.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Unbinding before starting the next screen closes the BLE link via
                            // CloseBLE; the mIsBound guard in doUnbindService keeps a later
                            // onDestroy from unbinding a second time.
                            doUnbindService();
                            Intent intent = new Intent(ActivityJuniorSetting.this, ActivityJuniorESC.class);
                            startActivity(intent);
                        } catch (Exception ignored) {}
                    }
                }
        );
    }

    /**
     * Same behaviour as the on-screen back button: unbind, then open ActivityJuniorESC instead of
     * the default back navigation.
     */
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorSetting.this, ActivityJuniorESC.class);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    //============= Индикация квадратика с индикатором (и коннектом) =============
    private synchronized void IconConnectStateDisp(int conn_state){
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);
        if (conn_state == 0) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground(); // здесь дополнительно заодно и Запускается анимация
            mAnimation.start();
        }else if (conn_state == 1){
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if (conn_state == 2){
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Three display states: 2 shows the value text, 1 hides the text and spins the wait image
     * indefinitely, and anything else shows the placeholder and stops the spinner.
     */
    private void PoolValBass_disp(Animation anim) {
        if (GlobalParam.param[22].GetState() == 2) {
            btnParStrVolBass.getTVParamVal().setText(GlobalParam.param[22].GetValStr());
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[22].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrVolBass.getTVParamVal().setText("--.-");
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }
    }

    private void PoolLoad_disp(Animation anim) {
        int load_idx = GlobalParam.param[21].GetVal();
        // Besides state 2, the stored value must be a valid index into LoadPoolShort. For example,
        // with three entries and a value of 3, the row falls through to the placeholder branch
        // (unless the state is 1) instead of throwing.
        if (GlobalParam.param[21].GetState() == 2 && load_idx >= 0 && load_idx < GlobalParam.LoadPoolShort.length) {
            btnParStrLoadBass.getTVParamVal().setText(GlobalParam.LoadPoolShort[load_idx]);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[21].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLoadBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrLoadBass.getTVParamVal().setText("--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }
    }

    private void PoolBL_BR_disp(Animation anim) {
        if (GlobalParam.param[23].GetState() == 2) {
            btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr());
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[23].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBL_BR.getIVParamVal_wait().startAnimation(anim);
            btnParStrBL_BR.getTVParamVal().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            // Brightness uses a single-dash placeholder, while the other two rows use "--.-".
            btnParStrBL_BR.getTVParamVal().setText("-");
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
    }

    //============= Обновление состояния параметров
    private void RefreshStateParam()  {
        // Reloads both animations on every call, and then redraws all three rows from the current
        // GlobalParam states.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        //Анимация 1
        PoolValBass_disp(anim);

        //Анимация 2
        PoolLoad_disp(anim);

        //Анимация 3
        PoolBL_BR_disp(anim);
    }

    //============= Передача данных по АДРЕСУ =============
    private void SendReqSaveParam(int addr_elem, int value){
        // Builds a 12-byte frame: the device code, two zero bytes, the first five password bytes,
        // then the address and the value, each as big-endian 16 bits. For example, address 3110 is
        // 0x0C26, which becomes bytes 0x0C and 0x26, and a value of 300 becomes 0x01 and 0x2C.
        byte [] str_passw = GlobalParam.ble_password.getBytes();
        byte [] data = {GlobalParam.BLE_CODE_DEV_CURR, (byte)0, (byte)0,
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff), (byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};
        if (mBluetoothLeService != null) {
            // The frame is queued for resending only while connected. The parameters 5, 20 and 5
            // and the write length go to ResendsetDataToQueue unchanged.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, ru.jaltavel.abc2023.MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Set even when the frame was not queued, so the next received frame skips the status
            // refresh (see the end of ParsingAnswerServer).
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    //********** Таймер *************************************************************************
        class UpdateTimeTask extends TimerTask {
            public void run() {
                handler_tim.sendEmptyMessage(0);
            }
        }

        //============= Процедура таймера   =============
        void TimerTick(){
            // Only ever makes the list visible; a later disconnect does not hide it.
            if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);
            }
        }

//****** ПОДКЛЮЧЕНИЯ к сервису *************************************************************************
        boolean mIsBound = true;
        boolean mIsBounding = false;
        /**
         * Routes service events into this screen: received frames to the parser, a finish request
         * to unbind and close, icon states to the indicator, and the connected flag.
         */
        private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
            @Override
            public void cb_SendToParse(byte[] rx_buf) {ParsingAnswerServer(rx_buf);}
            @Override
            public void cb_Finish() {doUnbindService(); finish();}
            @Override
            public void cb_IconState(int state) {IconConnectStateDisp(state);}
            @Override
            public void cb_IsConn() {fl_is_connected = true;}
        };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is registered before OpenBLE, so frames and icon changes produced while
            // opening already reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
            // Marks the binding as live so that onResume does not bind again; onPause clears it,
            // and the next onResume therefore binds anew.
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {mBluetoothLeService = null; mIsBounding = false;}
    };

//****** ПАРСИНГ ответа *************************************************************************
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Frames that are null or shorter than 31 bytes are ignored. Bytes 8, 9 and 10 carry
        // seconds, minutes and hours, shown as hh:mm:ss.
        if (rx_mess == null || rx_mess.length < LEN_WAIT_READ) return;
        int len = rx_mess.length;
        byte time_sec = rx_mess[8];
        byte time_min = rx_mess[9];
        byte time_hour = rx_mess[10];
        byte sign0 = rx_mess[15];
        byte sign1 = rx_mess[16];
        byte sign2 = rx_mess[17];
        byte sign3 = rx_mess[18];
        byte sign4 = rx_mess[19];
        byte sign5 = rx_mess[20];
        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(time_hour)+':'+MyConvert.ConvByteToStr(time_min)+':'+MyConvert.ConvByteToStr(time_sec));
        //----------
        GlobalParam.param[22].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]));
        // Bytes 21 to 26 are three pairs giving the value, minimum and maximum of parameter 22.
        // Bytes 27 and 28 are single bytes for parameters 21 and 23, each combined with a zero
        // first byte, and bytes 29 and 30 give the minimum and maximum of parameter 23.
        GlobalParam.param[22].SetValMin(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
        GlobalParam.param[22].SetValMax(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
        GlobalParam.param[21].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[27]));
        GlobalParam.param[23].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[28]));
        GlobalParam.param[23].SetValMin(MyConvert.ConvByteToInt((byte)0, rx_mess[29]));
        GlobalParam.param[23].SetValMax(MyConvert.ConvByteToInt((byte)0, rx_mess[30]));

//**************************************************************************
//Загрузка текущих статусов параметров
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            // Without a pending write the states are reset and the rows redrawn. Right after a
            // write, the delay flag is only cleared, so one more frame passes before the spinner
            // of the edited row can go away.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops the internal timers of all five rows; this is called from onStop together with
     * cancelling the screen timer.
     */
    private void btnFinish(){
        btnParStrVolBass.TimerCancel();
        btnParStrLoadBass.TimerCancel();
        btnParStrGoFiltDoliv.TimerCancel();
        btnParStrGoDosingInfo.TimerCancel();
        btnParStrBL_BR.TimerCancel();
    }

 //***** ПРОЦЕДУРЫ АКТИВИТИ *************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only if no live binding exists. An existing service also resumes its resend queue,
        // which onPause had paused.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here makes the next onResume call doBindService again.
        fl_is_connected = false; mIsBounding = false;
        if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing in onStop means this screen does not survive going to the background;
        // navigating back to it creates a new instance, and onCreate rebuilds the timer and the
        // rows.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on mIsBound, so it does nothing when the back button or a goto action has already
        // unbound.
        doUnbindService();
    }

    //***** ПРОЦЕДУРЫ BLE
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        // mIsBound records that a bind was requested, while mIsBounding becomes true only once
        // onServiceConnected runs.
        mIsBound = true;Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // Closes the BLE link before unbinding, while the service reference is still usable.
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection); mIsBound = false; Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val) {
            // Each edited parameter maps to a device address: 22 to 3110, 21 to 3250 and 23 to
            // 200. Setting state 1 switches the row to its spinner until a later frame refreshes
            // the states.
            if (id == 22) {
                SendReqSaveParam(3110, val);
                GlobalParam.param[22].SetState(1);
                RefreshStateParam();
                // RefreshStateParam has already redrawn all rows with fresh animations; this call
                // draws the edited row once more.
                PoolValBass_disp(anim);
            } else if (id == 21) {
                SendReqSaveParam(3250, val);
                GlobalParam.param[21].SetState(1);
                RefreshStateParam();
                PoolLoad_disp(anim);
            } else if (id == 23) {
                SendReqSaveParam(200, val);
                GlobalParam.param[23].SetState(1);
                RefreshStateParam();
                PoolBL_BR_disp(anim);
            }
        }

        @Override
        public void callingBackString(int id, byte[] info) {
        }

        @Override
        public void callingBackCommand(int id, int flg) {

        }

        @Override
        public void callingBackGoto(int val) {
            // Ids 27 and 11 match the FILTRATION and DOSING STATISTICS rows built in onCreate; any
            // other id does nothing. The service is unbound before the next screen starts.
            if (val == 27) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorSetting.this, ActivityJuniorFiltDoliv.class);
                startActivity(intent);
            } else if (val == 11) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorSetting.this, ActivityJuniorStatLog.class);
                startActivity(intent);
            }
        }
    }

}
