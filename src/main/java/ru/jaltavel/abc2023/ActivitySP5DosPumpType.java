/*
 * Shows one remote device setting, parameter 162, whose value is an index into
 * GlobalParam.DosPumpType, and lets the user change it over Bluetooth LE. On resume the activity
 * binds BluetoothLeService and registers cbBLEServ, and the service then pushes raw answers into
 * ParsingAnswerServer, which stores byte 22 into GlobalParam.param[162] and shows the device
 * clock. Picking a value in the BtnParamString row sends a 12-byte write request and puts the
 * parameter into the waiting state, and DosPumpType_pH_disp draws the row from that state. A 100
 * ms Timer, moved onto the UI thread by a Handler, shows the list once the service reports a
 * connection. State is shared through GlobalParam, the mIsBound and mIsBounding flags, and the
 * service's delay-refresh flag.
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

public class ActivitySP5DosPumpType extends AppCompatActivity {
    public final String TAG = "ActivitySP5DosPumpType";
    /**
     * The parser drops answers shorter than this; the highest index it reads is 22, so 23 bytes is
     * the smallest answer for which rx_mess[22] exists.
     */
    private final static int LEN_WAIT_READ = 23;
    private final static int LEN_WAIT_WRITE = 1;   // запись 1 парам по адресу
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private BtnParamString btnParStrDosPumpType_pH;
    private LinearLayout LL_SP5Setting_List;

    private TextView mTextView;
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;
    AnimationDrawable mAnimation;
    private Timer timer;
    private Handler handler_tim;
    private boolean flDelayRefreshStatus;

    Animation anim;
    Animation anim_small;

    /**
     * Handed to the service in onServiceConnected; the service reaches the activity only through
     * these four methods, so parsing, icon updates and finishing all run from service events.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state_con) {
            IconConnectStateDisp(state_con);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_setting);
        // These globals are set before the service is bound, so any code that reads them
        // afterwards sees this screen's answer and write lengths and its GATT characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE;

        // A Handler built without a Looper binds to the thread running onCreate, the main thread,
        // so TimerTick can touch views even though the Timer fires on its own thread.
        handler_tim = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // starting the timer
        timer = new Timer();
        // scheduling the task at interval
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Relies on the previous screen having set GlobalParam.BLE_Sel_Device; if it is null here,
        // onCreate throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // PARAM 162 pH
        btnParStrDosPumpType_pH = new BtnParamString(this, 162, "pH (л/ч):", 19, GlobalParam.DosPumpType);

        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrDosPumpType_pH);
        LL_SP5Setting_List.setVisibility(View.GONE);
        // The bounds on parameter 162 are set after the row is built; the maximum equals the array
        // length, while the display only accepts indexes below it and shows "---" for any other.
        GlobalParam.param[162].SetValMin(0);
        GlobalParam.param[162].SetValMax(GlobalParam.DosPumpType.length);

        ActivitySP5DosPumpType.BtnParamStringCallback cbBtnDigit = new ActivitySP5DosPumpType.BtnParamStringCallback();
        // The callback is registered through the BtnParamString class rather than through the row
        // instance, so value changes arrive in BtnParamStringCallback.callingBack.
        BtnParamString.BtnParamStringCBInit(cbBtnDigit);

        // Parameter states are reset first so that the first RefreshStateParam draws the row from
        // that reset state before any answer arrives.
        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        // Leaving unbinds first, which closes BLE through doUnbindService, and then opens
        // ActivitySP5Service; onStop later finishes this activity.
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // выходим из сервиса
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP5DosPumpType.this, ActivitySP5Service.class);
                    startActivity(intent);
                } catch (Exception e) { ; }
            }
        });

    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back behaves like the on-screen back button:
        // unbind, open ActivitySP5Service, and let onStop finish this screen.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP5DosPumpType.this, ActivitySP5Service.class);
            startActivity(intent);
        } catch (Exception e) { ; }
    }

    // отображение иконки состояния соединения
    private synchronized void IconConnectStateDisp(int state_con) {
        // Picks a drawable for each state: 0 starts the animated connect drawable, 1 shows
        // connecting and 2 shows connected. Any other value leaves the icon as it was.
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);
        if (state_con == 0)  {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state_con == 1)  {
            // соединяемся
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state_con == 2)  {
            // соединились
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // параметры красиво отображаются при разных состояниях state
    private void DosPumpType_pH_disp(Animation animation) {
        // PARAM 162 pH
        if (GlobalParam.param[162].GetState()== 2) {
            // In state 2 the stored value is an index into GlobalParam.DosPumpType; for example, a
            // value of 1 shows DosPumpType[1], and a negative or too large value shows "---".
            int type_idx = GlobalParam.param[162].GetVal();
            if (type_idx >= 0 && type_idx < GlobalParam.DosPumpType.length) {
                btnParStrDosPumpType_pH.getTVParamVal().setText(GlobalParam.DosPumpType[type_idx]);
            } else {
                btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            }
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[162].GetState()== 1) {
            // In state 1, after a write, the text is hidden and the wait icon spins with infinite
            // repeats until an answer moves the state on and clearAnimation stops it.
            animation.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().startAnimation(animation);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            // Any other state shows "---" and stops the wait icon.
            btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    //******************************************************************************************
    private void RefreshStateParam() {
        // Both animations are loaded again on every refresh, and the fresh anim is passed to the
        // display method.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosPumpType_pH_disp(anim);
    }
    //******************************************************************************************
    static private final int   ADR_PC_PARAM_LOGICMODE = 3394;
    //******************************************************************************************
    // Передать запрос на запись параметра 1 в удаленное устройство
    private void SendReqSaveParam(int addr_elem, int new_val) {
        // The password must have at least five bytes, because indexes 0 to 4 are read without a
        // length check and a shorter one throws.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        int len0 = str_passw[0];
        int len1 = str_passw[1];
        int len2 = str_passw[2];
        int len3 = str_passw[3];
        int len4 = str_passw[4];

        byte[] Request;
        // Layout: byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to 7 are the password
        // bytes, bytes 8 and 9 are the address and bytes 10 and 11 are the value, both high byte
        // first.
        Request = new byte[12];
        Request[0] = GlobalParam.BLE_CODE_DEV_CURR;
        Request[1] = 0x00;
        Request[2] = 0x00;
        Request[3] = (byte)len0;
        Request[4] = (byte)len1;
        Request[5] = (byte)len2;
        Request[6] = (byte)len3;
        Request[7] = (byte)len4;
        // Example: addr_elem 3394 is 0x0D42, which gives Request[8] = 0x0D and Request[9] = 0x42.
        Request[8] = (byte)((addr_elem & 0xFF00) >> 8);
        Request[9] = (byte)(addr_elem & 0x00FF);

        // Only the low 16 bits of new_val are sent; new_val 5 becomes 0x00, 0x05, and any higher
        // bits are dropped.
        Request[10] = (byte)((new_val & 0xFF00) >> 8);
        Request[11] = (byte)(new_val & 0x00FF);

        if (mBluetoothLeService != null) {
            // The request is queued only while connected, with GlobalParam.LEN_WAIT_WRITE_CURR as
            // the expected answer length.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(Request, Request.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set whenever the service exists, even if nothing was queued, so the next
            // parsed answer skips the state refresh once.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    //******************************************************************************************
    private void SetDispParam() {
    }
    // по таймеру проверяем, подсоединились мы или нет - если соединились, показываем список параметров
    void TimerTick() {
        // Shows the list once the service reports a connection. Nothing here hides it again, so
        // after that the list stays visible.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SP5Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }
    private void ParsingAnswerServer(byte[] rx_mess) {
        int int_val;
        int mess_len;

        // A null answer is ignored, and so is one shorter than LEN_WAIT_READ.
        if (rx_mess == null) {
            return;
        }
        mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (mess_len < LEN_WAIT_READ) {
            return;
        }

        byte primary23  = rx_mess[15];
        byte primary24  = rx_mess[16];
        byte primary25  = rx_mess[17];
        byte primary26  = rx_mess[18];
        byte primary27  = rx_mess[19];
        byte statusItem = rx_mess[20];

        // время
        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
        // Bytes 10, 9 and 8 are shown in that order, separated by colons.
        TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // PARAM 162 pH
        int_val = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
        // The value is always stored, even when the refresh below is skipped, so a later refresh
        // shows the latest value.
        GlobalParam.param[162].SetVal(int_val);

        // After a write the first answer only clears the delay flag and leaves the row waiting;
        // later answers mark all parameters through GlobalParam.SetParamStateAllYes and redraw.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
    //******************************************************************************************
    private void btnFinish() {
        // Stops the row's own timer; it is called from onStop along with the activity timer.
        btnParStrDosPumpType_pH.TimerCancel();
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackGoto(int id) {
        }
        @Override
        public void callingBackString(int id, byte[] str) {
        }
        @Override
        public void callingBackCommand(int id, int cmd) {
        }
        @Override
        public void callingBack(int id, int new_val) {
            // Only id 162 is handled: the write request goes to ADR_PC_PARAM_LOGICMODE, and state
            // 1 makes the row show the wait icon until an answer redraws it.
            if        (id == 162) {
                // PARAM 162 DosPumpType
                // записать значение параметра 1 в удаленное устройство
                SendReqSaveParam(ADR_PC_PARAM_LOGICMODE, new_val);
                GlobalParam.param[162].SetState(1);
                RefreshStateParam();
                DosPumpType_pH_disp(anim);
            }
        }
    }
    //---------------------------- таймер, который все время обновляет тики ----------------------------
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // Only posts an empty message; the UI work happens in the Handler on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }
    //******************************************************************************************

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds only when no connection has been recorded. onPause clears mIsBounding, so each
        // resume binds again.
        if (mIsBounding == false) {
            // старт сервиса
            doBindService();
        }

        // Resend queue control follows the activity lifecycle: it resumes here and pauses in
        // onPause.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }
    //**********************************************************************************************
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The flags are cleared so that the next onResume goes through doBindService again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }
    //----------------------------------------------------------------------------------------------------
    @Override
    protected void  onStop() {
        super.onStop();
        // The timer is cancelled and the activity finished on every stop, so this screen never
        // comes back from the background and a new instance is needed.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    //------------------------------------------------------------------------------------
    @Override
    protected void  onDestroy() {
        super.onDestroy();
        // doUnbindService does nothing if the back paths have already unbound, because mIsBound is
        // false by then.
        doUnbindService();
    }
    //------------------------------------------------------------------------------------
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService() {
        // mIsBound is set at once, but mIsBounding becomes true only when onServiceConnected runs.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //------------------------------------------------------------------------------------
    void  doUnbindService() {
        // The guard keeps unbindService from running twice when both a back path and onDestroy
        // call this method; BLE is closed before unbinding while the service reference is still
        // held.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //---------------------------- Code to manage Service lifecycle ----------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is reached through its local binder; the callbacks are registered before
            // OpenBLE, so the events that OpenBLE triggers already reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes TimerTick and SendReqSaveParam skip their service
            // calls, and the next onResume binds again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
}
