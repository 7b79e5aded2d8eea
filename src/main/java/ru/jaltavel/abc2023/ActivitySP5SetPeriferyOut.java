/*
 * Shows and edits three output-assignment parameters, slots 135, 136 and 137 of GlobalParam.param,
 * for the selected BLE device. onCreate builds three BtnParamString rows, sets each parameter's
 * range from AssignOutStr, and starts a 100 ms timer whose ticks reveal the list once the bound
 * BluetoothLeService reports a connection. Device answers arrive through cbBLEServ in
 * ParsingAnswerServer, which copies bytes 22 to 24 into the parameters and redraws them unless a
 * write was just queued. Picking a value in a row reaches BtnParamStringCallback, which sends a
 * 12-byte write to register 320, 321 or 322 and puts that parameter into the waiting state.
 * Binding happens in onResume, and unbinding on back navigation, on cb_Finish or in onDestroy,
 * guarded by mIsBound.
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

public class ActivitySP5SetPeriferyOut extends AppCompatActivity{

    public final String TAG = "ActivitySP5SetPeriferyOut";

    /**
     * Both values are copied into GlobalParam.LEN_WAIT_READ_CURR and LEN_WAIT_WRITE_CURR in
     * onCreate; the write value is what SendReqSaveParam passes to the service's resend queue.
     */
    private static final int LEN_WAIT_READ = 25;    // Время ожидания ответа при чтении
    private static final int LEN_WAIT_WRITE = 1;    // Время ожидания ответа при записи

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;

    private Timer timer;

    /**
     * Set by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;    // флаг наличия соединения (пришел ответ от сервера)

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    AnimationDrawable mAnimation;
    Animation anim;                    // Set up the animation, rotate quick
    Animation anim_small;

    private boolean flDelayRefreshStatus;   // флаг признака задержки обновления статуса параметров

    private LinearLayout LL_SP5Setting_List;

    private BtnParamString btnParStrAggignOut1;
    private BtnParamString btnParStrAggignOut2;
    private BtnParamString btnParStrAggignOut3;

    private Handler handler_tim;

    /**
     * Handed to the service in onServiceConnected; it routes answer frames to the parser, a finish
     * request to unbind and close, and icon states to IconConnectStateDisp.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] servStr) {
            ParsingAnswerServer(servStr);
        }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int iconState) {
            IconConnectStateDisp(iconState);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * mIsBound guards doUnbindService so that repeated calls unbind once; mIsBounding is set when
     * the service connects and cleared on disconnect and in onPause, which makes onResume bind
     * again after every pause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;    // Не удалять!!!!
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Registers cbBLEServ so answers and state changes reach this activity, then opens the
            // BLE link.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_setting);

        // These are globals, so the values set here stay in effect until another screen's onCreate
        // replaces them.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

        // Обработчик по таймеру
        handler_tim = new Handler() {
            // The Handler is created in onCreate without a Looper argument, so it belongs to the
            // main thread; the timer posts here every 100 ms from its start, and TimerTick
            // therefore runs where views may be changed.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // таймер обновления экрана
        timer = new Timer();
        // задание на обновление
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Requires GlobalParam.BLE_Sel_Device to be set before this activity starts; the address
        // is also stored globally as the current device.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // Each row's code (135, 136, 137) returns as func_code in
        // BtnParamStringCallback.callingBack and equals the GlobalParam.param slot the row
        // displays; AssignOutStr supplies the choices.
        btnParStrAggignOut1 = new BtnParamString(this, 135, "Выход 1:", 19, AssignOutStr);
        btnParStrAggignOut2 = new BtnParamString(this, 136, "Выход 2:", 19, AssignOutStr);
        btnParStrAggignOut3 = new BtnParamString(this, 137, "Выход 3:", 19, AssignOutStr);

        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrAggignOut1);
        LL_SP5Setting_List.addView(btnParStrAggignOut2);
        LL_SP5Setting_List.addView(btnParStrAggignOut3);

        // The list stays hidden until TimerTick sees a connected service.
        LL_SP5Setting_List.setVisibility(View.GONE);

        // Задание параметров
        GlobalParam.param[135].SetValMin(0);
        // Bounds come from the label table, so adding a label widens the range of all three
        // parameters.
        GlobalParam.param[135].SetValMax(AssignOutStr.length);

        GlobalParam.param[136].SetValMin(0);
        GlobalParam.param[136].SetValMax(AssignOutStr.length);

        GlobalParam.param[137].SetValMin(0);
        GlobalParam.param[137].SetValMax(AssignOutStr.length);

        // Called on the class rather than on a row; callingBack below tells the three rows apart
        // by func_code.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        GlobalParam.SetParamStateAllRCV();
        // The first draw uses whatever state SetParamStateAllRCV leaves: state 2 shows the label,
        // 1 the spinner, anything else "---".
        RefreshStateParam();

        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinds before opening the parent screen; any exception is swallowed, and this
                // activity ends itself in onStop.
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivitySP5SetPeriferyOut.this, ActivitySP5SetPerifery.class);
                    startActivity(intent);
                } catch (Exception localException) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same path as the top back button: unbind, open ActivitySP5SetPerifery, ignore
        // exceptions.
        try {
            doUnbindService();

            Intent intent = new Intent(ActivitySP5SetPeriferyOut.this, ActivitySP5SetPerifery.class);
            startActivity(intent);
        } catch (Exception localException) {
        }
    }

    /**
     * Maps 0 to the running connect animation, 1 to the connecting image and 2 to the connected
     * image; any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int iconState) {
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);

        if (iconState == 0) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (iconState == 1) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (iconState == 2) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Indexed by a parameter's value, so value 2 shows "ЗАПУСК ПРОМЫВКИ" and value 3 shows "ДОЗ.
     * НАСОС pH".
     */
    public static final String AssignOutStr[] = {
            "НЕ ИСПОЛЬЗУЕТСЯ",
            "АВАРИЯ",
            "ЗАПУСК ПРОМЫВКИ",
            "ДОЗ. НАСОС pH",
    };

    /**
     * Draws row 1 from param[135]: state 2 shows the label for the stored value, state 1 hides the
     * text and spins the wait icon endlessly, and any other state shows "---" with the spinner
     * stopped.
     */
    private void AssignOut1_disp(Animation anim_rotation){
        if (GlobalParam.param[135].GetState() == 2) {
            btnParStrAggignOut1.getTVParamVal().setText(AssignOutStr[GlobalParam.param[135].GetVal()]);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[135].GetState() == 1) {
            anim_rotation.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim_rotation);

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
     * Same three-state drawing as AssignOut1_disp, applied to row 2 and param[136].
     */
    private void AssignOut2_disp(Animation anim_rotation){
        if (GlobalParam.param[136].GetState() == 2) {
            btnParStrAggignOut2.getTVParamVal().setText(AssignOutStr[GlobalParam.param[136].GetVal()]);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[136].GetState() == 1) {
            anim_rotation.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut2.getIVParamVal_wait().startAnimation(anim_rotation);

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
     * Same three-state drawing as AssignOut1_disp, applied to row 3 and param[137].
     */
    private void AssignOut3_disp(Animation anim_rotation){
        if (GlobalParam.param[137].GetState() == 2) {
            btnParStrAggignOut3.getTVParamVal().setText(AssignOutStr[GlobalParam.param[137].GetVal()]);
            btnParStrAggignOut3.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignOut3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut3.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[137].GetState() == 1) {
            anim_rotation.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut3.getIVParamVal_wait().startAnimation(anim_rotation);

            btnParStrAggignOut3.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignOut3.getTVParamVal().setText("---");
            btnParStrAggignOut3.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignOut3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut3.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Loads a fresh rotation on each call and shares that one instance across all three rows; anim
     * keeps the latest instance, which callingBack passes in again.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignOut1_disp(anim);
        AssignOut2_disp(anim);
        AssignOut3_disp(anim);
    }

    /**
     * Frame layout: byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to 7 are the first
     * five password bytes, 8 and 9 the register big-endian, 10 and 11 the value big-endian. For
     * register 321 and value 1 this gives 0x01 0x41 and 0x00 0x01; the password must have at least
     * five bytes.
     */
    private void SendReqSaveParam(int addr, int value) {
        byte password[] = GlobalParam.ble_password.getBytes();

        byte[] sendData = new byte[12];
        sendData[0] = GlobalParam.BLE_CODE_DEV_CURR;
        sendData[1] = 0;
        sendData[2] = 0;
        sendData[3] = password[0];
        sendData[4] = password[1];
        sendData[5] = password[2];
        sendData[6] = password[3];
        sendData[7] = password[4];
        sendData[8] = (byte) ((addr >> 8) & 0xFF);
        sendData[9] = (byte) (addr & 0xFF);
        sendData[10] = (byte) ((value >> 8) & 0xFF);
        sendData[11] = (byte) (value & 0xFF);

        // The frame is queued only while the link reports STATE_CONNECTED, yet the delay flag is
        // set whenever a service is bound, so the next parsed answer skips its redraw either way.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(sendData, sendData.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            //Задержка обновления параметров в контрольной пробе (при записи)
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Only ever shows the list; nothing here hides it again after a disconnect.
     */
    void TimerTick() {
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            LL_SP5Setting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects at least 25 bytes: bytes 10, 9 and 8 appear as a colon-separated time, and bytes 22,
     * 23 and 24 become the three assignment values with a zero high byte.
     */
    private void ParsingAnswerServer(byte[] mass_bt) {
        int mess_len = mass_bt.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte rss = mass_bt[15];
        byte volt0 = mass_bt[16];
        byte volt1 = mass_bt[17];
        byte volt2 = mass_bt[18];
        byte volt3 = mass_bt[19];
        byte device = mass_bt[20];

        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
        TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(mass_bt[10]) + ":" + MyConvert.ConvByteToStr(mass_bt[9]) + ":" + MyConvert.ConvByteToStr(mass_bt[8]));

        GlobalParam.param[135].SetVal(MyConvert.ConvByteToInt((byte) 0, mass_bt[22]));
        GlobalParam.param[136].SetVal(MyConvert.ConvByteToInt((byte) 0, mass_bt[23]));
        GlobalParam.param[137].SetVal(MyConvert.ConvByteToInt((byte) 0, mass_bt[24]));

        //Задержка обновления параметров в контрольной пробе (при записи)
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {mBluetoothLeService.setFlDelayRefreshStatus(false);}
    }

    /**
     * Runs on the Timer's own thread and only posts a message, leaving view work to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Only callingBack acts; the other three callbacks are empty. It maps row 135 to register 320,
     * 136 to 321 and 137 to 322, sends the value as BtnParamString reports it, marks the parameter
     * waiting (state 1) and redraws.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackCommand(int func_cmd, int param_cmd) {
        }

        @Override
        public void callingBack(int func_code, int value) {
            if (func_code == 135) {
                SendReqSaveParam(320, value);
                GlobalParam.param[135].SetState(1);
                RefreshStateParam();
                AssignOut1_disp(anim);
            } else if (func_code == 136) {
                SendReqSaveParam(321, value);
                GlobalParam.param[136].SetState(1);
                RefreshStateParam();
                AssignOut2_disp(anim);
            } else if (func_code == 137) {
                SendReqSaveParam(322, value);
                GlobalParam.param[137].SetState(1);
                RefreshStateParam();
                AssignOut3_disp(anim);
            }
        }

        @Override
        public void callingBackGoto(int func_code) {
        }

        @Override
        public void callingBackString(int func_code, byte[] str) {
        }
    }

    /**
     * Stops each row's own timer; called from onStop together with cancelling the screen timer.
     */
    private void btnFinish(){
        btnParStrAggignOut1.TimerCancel();
        btnParStrAggignOut2.TimerCancel();
        btnParStrAggignOut3.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Подключение (bind) к BluetoothLeService
        if (!mIsBounding) {
            doBindService();
        }

        // Резюм повтора в BluetoothLeService (в сервис)
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clears both flags and pauses the service's resend queue while the screen is not in
        // front.
        fl_is_connected = false;
        mIsBounding = false;

        // Пауза повтора в BluetoothLeService (в сервис)
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // время перестало обновляться
        timer.cancel();

        // After both timers stop, the activity finishes itself, so leaving by any route ends it
        // and returning builds a new instance.
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Завершение активити
        finish();
    }

    @Override
    protected void onDestroy() {
        // If back navigation already unbound, mIsBound is false and this call does nothing.
        super.onDestroy();

        // Одключение (unbind) от BluetoothLeService
        doUnbindService();
    }

    /**
     * Установка соединения с сервером
     *************************************************************************/
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later, so
        // mBluetoothLeService stays null until then.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Завершение соединения с сервером
     *************************************************************************/
    void doUnbindService() {
        // CloseBLE runs before unbinding, and clearing mIsBound makes later calls from cb_Finish,
        // back navigation or onDestroy no-ops.
        if (mIsBound == true) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
