/*
 * Shows one device parameter, slot 157 of GlobalParam.param, for the BLE device chosen earlier,
 * and lets the user change it. onCreate publishes this screen's reply lengths and characteristic
 * in GlobalParam, starts a 100 ms timer and builds the parameter button. onResume binds
 * BluetoothLeService, and the service reports back through cbBLEServ. Incoming frames go to
 * ParsingAnswerServer, which shows the device time, stores the value and redraws the button unless
 * a write is pending. A user edit travels from BtnParamStringCallback to SendReqSaveParam, which
 * queues a 12-byte write and sets the service's delay flag so the next frame skips the redraw.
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

public class ActivitySP3ViewParam extends AppCompatActivity {
    final public String TAG = "ActivitySP3ViewParam";
    /**
     * Shortest incoming frame that ParsingAnswerServer accepts; it must be at least 23 because
     * byte 22 holds the parameter value. onCreate also copies it into
     * GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 23;
    /**
     * Copied to GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam then passes to
     * ResendsetDataToQueue.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * RefreshStateParam reloads both animations; anim is the one passed to Viev_pH_En_disp.
     */
    Animation anim, anim_small;
    private TextView mTextView;
    AnimationDrawable mAnimation;
    private LinearLayout LL_SP3Setting_List;
    private BtnParamString btnParStrViev_pH_En;
    //---------------------------------------------------------
    private boolean fl_is_connected = false;
    private int check_pos;
    private Handler handler_tim;
    private Timer timer;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean flDelayRefreshStatus;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so most callers test it
     * before use.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Handed to the service in onServiceConnected; the service reports frames, finish requests,
     * icon states and connection through it.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinding before finish releases the service connection and closes BLE through
            // doUnbindService.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            // Set here and cleared in onPause.
            fl_is_connected = true;
        }
    };

    //-----------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * True after onServiceConnected and false after a disconnect or onPause, so onResume binds
     * again after every pause.
     */
    boolean mIsBounding = false;

    //-----------------------------------------------------------------------------
    //  Код служб с соединением
    //-----------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only because the service returns its LocalBinder within the same
            // process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // TimerTask runs on the Timer's own thread, so it only posts a message and TimerTick
            // runs on the handler's thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    //------------------------------------------------------------------------------------------
    //                        Функция создания активности....
    //------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // These globals describe this screen's exchange: expected reply length, write reply length
        // and the characteristic to use.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VIEW_PARAM;

        // Created on the main thread inside onCreate, so handleMessage and TimerTick can safely
        // touch views.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this activity starts.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        //==================================================
        btnParStrViev_pH_En = new BtnParamString(ActivitySP3ViewParam.this, 157, "Отображ. pH:", 19, GlobalParam.OnOffStr);
        //==================================================

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3Setting_List.addView(btnParStrViev_pH_En);
        // Hidden until TimerTick sees the service connected.
        LL_SP3Setting_List.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is registered on the BtnParamString class, so button events reach
        // BtnParamStringCallback.callingBack.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        //...читаем все значения
        GlobalParam.SetParamStateAllRCV();
        // Draws the button once before any frame arrives, from the states just set in GlobalParam.
        RefreshStateParam();

        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unbinds before opening ActivitySP3Service; this activity then finishes
                    // itself in onStop.
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3ViewParam.this, ActivitySP3Service.class);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3ViewParam.this, ActivitySP3Service.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * State 0 runs the connect animation, 1 shows connecting, 2 shows connected, and any other
     * value leaves the image as it is.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        if (state == 0) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast relies on anim_connect being an animation drawable.
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void Viev_pH_En_disp(Animation anim) {
        // State 2 shows the value, state 1 shows the spinning wait icon, and anything else shows
        // "---". With a two-entry OnOffStr, value 1 shows OnOffStr[1], while value 2 or a negative
        // value shows "---".
        if (GlobalParam.param[157].GetState() == 2) {
            int val = GlobalParam.param[157].GetVal();
            if (val >= 0 && val < GlobalParam.OnOffStr.length) {
                btnParStrViev_pH_En.getTVParamVal().setText(GlobalParam.OnOffStr[val]);
            } else {
                btnParStrViev_pH_En.getTVParamVal().setText("---");
            }
            btnParStrViev_pH_En.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrViev_pH_En.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[157].GetState() == 1) {
            // The spinner repeats until a later call with state 2 or another state clears the
            // animation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrViev_pH_En.getIVParamVal_wait().startAnimation(anim);
            btnParStrViev_pH_En.getTVParamVal().setVisibility(View.GONE);
            btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrViev_pH_En.getTVParamVal().setText("---");
            btnParStrViev_pH_En.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrViev_pH_En.getIVParamVal_wait().clearAnimation();
        }
    }


        /**
         * Only callingBack does any work, and only for position 157; the other events are ignored.
         */
        public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackCommand(int pos, int num_in_grp)
        {
        }

        @Override
        public void callingBackGoto(int pos)
        {
        }

        @Override
        public void callingBack(int pos, int val) {
            switch (pos) {
                case 157:
                    // Writes the new value to element 0xd0c, then sets state 1 so the spinner
                    // shows. Because SendReqSaveParam sets the delay flag, the first frame after
                    // the write only clears the flag, and the second frame sets all states and
                    // redraws the value.
                    SendReqSaveParam(0xd0c, val);    //...сохраняем параметр
                    GlobalParam.param[157].SetState(1);
                    RefreshStateParam();
                    Viev_pH_En_disp(anim);
                    break;

                default:
                    break;
            }
        }
        @Override
        public void callingBackString(int pos, byte[] data)
        {
        }
    }

    /**
     * Loads fresh animation objects on every call, so the anim used for the redraw is always a new
     * instance.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        Viev_pH_En_disp(anim);
    }


    //------------------------------------------------------------------------------
    //                    Сохранить значение параметра на сервере...
    //------------------------------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int val) {
        // The password must encode to at least five bytes, because indexes 0 to 4 are copied into
        // the frame.
        byte[]
                pass_arr = GlobalParam.ble_password.getBytes();

        byte[]
                arr_DataOut = new byte[12];

        // Frame layout (12 bytes): [0] device code, [1..2] zero, [3..7] first five password bytes,
        // [8..9] element address, high byte first, [10..11] value, high byte first. For example,
        // address 0xd0c gives 0x0D, 0x0C and value 1 gives 0x00, 0x01.
        arr_DataOut[0] = GlobalParam.BLE_CODE_DEV_CURR;
        arr_DataOut[1] = 0;
        arr_DataOut[2] = 0;
        arr_DataOut[3] = pass_arr[0];
        arr_DataOut[4] = pass_arr[1];
        arr_DataOut[5] = pass_arr[2];
        arr_DataOut[6] = pass_arr[3];
        arr_DataOut[7] = pass_arr[4];
        arr_DataOut[8] = (byte) ((addr_elem >> 8) & 0xFF);
        arr_DataOut[9] = (byte) (addr_elem & 0xFF);
        arr_DataOut[10] = (byte) ((val >> 8) & 0xFF);
        arr_DataOut[11] = (byte) (val & 0xFF);

        if (mBluetoothLeService != null) {
            // The frame is queued only while the GATT state is STATE_CONNECTED; 5, 20 and 5 are
            // passed to the resend queue as they stand.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(arr_DataOut,
                        arr_DataOut.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set whenever the service exists, even if the frame was not queued.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    //------------------------------------------------------------------------------------------
    // Функция срабатывает по таймеру
    //------------------------------------------------------------------------------------------
    void TimerTick() {
        if (mBluetoothLeService != null) {
            // Shows the list once the service reports a connection; nothing here hides it again.
            if (mBluetoothLeService.isConnected()) {
                LL_SP3Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }//...TimerTick


    //------------------------------------------------------------------------------
    //        Процедура разбора входящего по BLE сообщения от сервера....
    //------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess) {
        TextView TV_SP3Setting_Time;
        byte
                a1, a2, a3, a4, a5, a6;
        if (rx_mess == null)
            return;
        int
                mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Shorter frames are dropped, because the reads below reach index 22.
        if (mess_len < LEN_WAIT_READ)
            return;

        a1 = rx_mess[15];
        a2 = rx_mess[16];
        a3 = rx_mess[17];
        a4 = rx_mess[18];
        a5 = rx_mess[19];
        a6 = rx_mess[20];

        TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // The time is shown as bytes 10, 9 and 8, joined with colons in that order.
        TV_SP3Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Builds the value from a zero high byte and byte 22, then stores it in parameter 157.
        GlobalParam.param[157].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));

        // Without a pending write, marks all parameters as received and redraws. Otherwise it only
        // clears the flag, so the spinner from callingBack survives one frame.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    //------------------------------------------------------------------------------------------
    //          Останавливает таймер кнопки параметра
    //------------------------------------------------------------------------------------------
    private void btnFinish() {
        // Stops the button's own timer so it does not outlive the activity.
        btnParStrViev_pH_En.TimerCancel();
    }


    //------------------------------------------------------------------------------
    //-------------------------    Основные процедуры активности...
    //------------------------------------------------------------------------------
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Binds whenever no connection has been reported since the last pause.
        if (!mIsBounding)
            doBindService();

        if (mBluetoothLeService != null) {
            // Lets the service continue its resend queue; this happens only when the service is
            // already known, that is, not on the first resume.
            mBluetoothLeService.ResendResume();
        }
    }

    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;
        // Clearing this makes the next onResume bind again.
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    protected void onStop()
    {
        super.onStop();
        // A cancelled Timer cannot be reused, which is acceptable because finish below ends this
        // instance.
        timer.cancel();

        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Finishing in onStop means leaving the screen always ends it, and a later visit builds a
        // new instance through onCreate.
        finish();
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // doUnbindService is guarded by mIsBound, so an earlier unbind from the back button or
        // cb_Finish does not unbind twice.
        doUnbindService();
    }

    void doBindService()
    {
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected then opens
        // BLE.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }


    void doUnbindService()
    {
        // unbindService throws if the connection is not registered, so mIsBound makes repeated
        // calls do nothing.
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
