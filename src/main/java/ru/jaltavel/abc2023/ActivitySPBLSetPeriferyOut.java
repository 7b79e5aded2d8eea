/*
 * Screen that shows and edits one device setting, parameter 135 (the assignment of output 1), over
 * a bound BluetoothLeService. onCreate puts this screen's frame lengths and characteristic into
 * GlobalParam, builds one BtnParamString from the AssignOutStr choices and starts a 100 ms timer.
 * Each time the activity resumes it binds the service again. Frames from the service reach
 * ParsingAnswerServer, which stores the value in GlobalParam.param[135] and redraws it. A choice
 * made on the button goes through BtnParamStringCallback to SendReqSaveParam, and the value shows
 * a spinner until a later frame marks it received.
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

public class ActivitySPBLSetPeriferyOut extends AppCompatActivity {

    public final String TAG = "ActivitySPBLSetPeriferyOut";

    /**
     * onCreate copies these into GlobalParam. The read length of 27 covers indices 0 to 26, and
     * ParsingAnswerServer reads rx_mess[26] as the highest byte.
     */
    private static final int LEN_WAIT_READ = 27, LEN_WAIT_WRITE = 1;

    private TextView mTextView;
    /**
     * Set by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false,
            flDelayRefreshStatus;
    private Timer timer;
    private Handler handler_tim;
    AnimationDrawable mAnimation;
    private String mDeviceName, mDeviceAddress;
    Animation anim, anim_small;

    private LinearLayout LL_SPBLSetting_List;
    private BtnParamString btnParStrAggignOut1;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();


    /**
     * A value of parameter 135 is an index into this array; for example, value 2 shows the third
     * entry. The same array is handed to BtnParamString as its list of choices.
     */
    public static final  String[] AssignOutStr = { "НЕ ИСПОЛЬЗУЕТСЯ",
            "АВАРИЯ",
            "НАСОС УФЛ",
            "ВЕНТИЛЬ УФЛ",
            "ПЕРЕЛИВ",
    };




    /**
     * Runs on the Timer thread, so it only posts a message. handler_tim is created in onCreate,
     * which makes TimerTick run on the UI thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // SendReqSaveParam reads LEN_WAIT_WRITE_CURR back from GlobalParam when it queues a write.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool;
        TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool;
        TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // параметр 135 - назначение выхода 1
        btnParStrAggignOut1 = new BtnParamString(
                ActivitySPBLSetPeriferyOut.this, 135,
                "Выход 1:", 19, AssignOutStr );

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrAggignOut1);
        // Stays hidden until TimerTick sees the service report a connection.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        GlobalParam.param[135].SetValMin(0);
        // With five entries the allowed range is 0 to 5.
        GlobalParam.param[135].SetValMax(AssignOutStr.length );

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered through a static method on BtnParamString, so selections from the button
        // reach callingBack below.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back;
        IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinds before leaving. The empty catch keeps a failure here from crashing the
                // screen. onStop later calls finish(), so this screen does not stay on the back
                // stack.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLSetPeriferyOut.this, ActivitySPBLSetPerifery.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySPBLSetPeriferyOut.this, ActivitySPBLSetPerifery.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * 0 starts the animated connecting drawable, 1 and 2 set static images, and any other value
     * leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int m)
    {
        ImageView IV_SPBLSetting_StateConnect;
        IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);

        if(m == 0) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(m == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(m == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Chooses the view from the state of parameter 135. State 2 shows the text for the stored
     * value, state 1 shows a spinning wait icon, and any other state shows "---".
     */
    private void AssignOut1_disp(Animation anim)
    {
        if( GlobalParam.param[135].GetState() == 2 )
        { // данные получены
            btnParStrAggignOut1.getTVParamVal().setText(  AssignOutStr[ GlobalParam.param[135].GetVal() ]);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[135].GetState() == 1 )
        { // тут нет данных
            // Infinite repeat keeps the icon spinning until a later call reaches state 2 and
            // clears the animation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrAggignOut1.getTVParamVal().setText( "---" );
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam()
    {
        // анимация для обозначения процесса чтения состояния вкл, выкл ...
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        AssignOut1_disp(anim);
    }

    /* посылаем запрос на сохранение параметра */
    private void SendReqSaveParam(int addr_elem, int d) {
        // A 12-byte write frame: [0] device code, [1..2] zero, [3..7] the first five password
        // bytes, [8..9] element address high byte first, [10..11] value high byte first. For
        // example, address 320 = 0x0140 gives 0x01, 0x40, and value 3 gives 0x00, 0x03.
        byte[] data = new byte[12];
        // The password must give at least five bytes, or the copy below throws
        // ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        data[0] = GlobalParam.BLE_CODE_DEV_CURR; //  ID
        data[1] = 0;
        data[2] = 0;
        // password
        data[3] = str_passw[0];
        data[4] = str_passw[1];
        data[5] = str_passw[2];
        data[6] = str_passw[3];
        data[7] = str_passw[4];

        data[8] = (byte) ((addr_elem >> 8) & 0xff);
        data[9] = (byte)(addr_elem         & 0xff);
        data[10] = (byte) ((d >> 8) & 0xff);
        data[11] = (byte)(d         & 0xff);

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED ) {
                // The write is queued only while the link is connected.
                mBluetoothLeService.ResendsetDataToQueue( data, data.length,
                        5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. The next received frame then only clears this flag
            // instead of marking all parameters received, so the spinner stays until the frame
            // after that.
            mBluetoothLeService.setFlDelayRefreshStatus( true);
        }
    }

    private void SetDispParam()
    {
    }

    /**
     * Only ever makes the list visible; nothing here hides it again.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected() == true) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    private void ParsingAnswerServer(byte[] rx_mess) {
        String s;

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        // Bytes 10, 9 and 8 are joined with colons in that order.
        s = MyConvert.ConvByteToStr(rx_mess[10]) + ":"
                + MyConvert.ConvByteToStr(rx_mess[9]) + ":"
                + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SPBLSetting_Time.setText(s);


        // Byte 26 is taken as the low byte with a zero high byte, so the value is limited to one
        // byte.
        GlobalParam.param[135].SetVal(
                MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));


        // If no write is pending, every parameter is marked received and the display shows the new
        // value.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }


    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {

        @Override
        public void callingBack(int id, int val) {
            // Only parameter 135 is handled. Its value is written to element address 320, not to
            // 135.
            if( id == 135 ) {
                SendReqSaveParam(320, val);
                // State 1 makes the display show the wait icon until a frame arrives and sets all
                // states back.
                GlobalParam.param[135].SetState( 1 );
                RefreshStateParam();
                AssignOut1_disp(anim);
            }
        }

        @Override
        public void callingBackGoto(int id) {
        }

        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackString(int id, byte[] str) {

        }
    }



    /* Блок с ОП для контроля за BluetoothLeService */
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
        public void cb_IconState(int m) {
            IconConnectStateDisp(m);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /* Подключение BluetoothLeService */
    private BluetoothLeService mBluetoothLeService;
    /**
     * mIsBound gates doUnbindService so that unbindService runs at most once until the next bind.
     * mIsBounding records a live connection and gates doBindService in onResume.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE, so frames produced while opening reach
            // this activity.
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



    private void btnFinish()
    {
        // Stops the button's own timer along with the screen's timer in onStop.
        btnParStrAggignOut1.TimerCancel();
    }



    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so every resume binds again. ResendResume is sent only if a
        // service reference is still held.
        if(!mIsBounding)  { doBindService(); }
        if( mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Cleared so that a connection is only taken as live after cb_IsConn fires again.
        fl_is_connected = false;
        mIsBounding  = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled. The activity therefore finishes here instead of
        // trying to survive going into the background.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Safe to reach after the back button has already unbound, because mIsBound is false by
        // then.
        doUnbindService();
    }


    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not already running. mServiceConnection
        // then receives the binder.
        bindService( new Intent(ActivitySPBLSetPeriferyOut.this, BluetoothLeService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // The BLE link is closed before the binding is dropped, while the service
                // reference is still valid.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

}
