/*
 * Shows and edits one setting of the selected Bluetooth LE device: parameter slot 162, shown as
 * one of the strings in GlobalParam.DosPumpType. onCreate sets the shared GlobalParam read/write
 * lengths and characteristic, builds one BtnParamString row, and keeps the list hidden until a 100
 * ms timer, relayed to the main thread, sees a connected service. The service is bound in
 * onResume, and its callback passes each received frame to ParsingAnswerServer, which stores the
 * value and redraws. A user choice goes through BtnParamStringCallback to SendReqSaveParam, which
 * queues a write frame and sets a delay flag so the next received frame does not overwrite the
 * waiting display.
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

/**
 * Because onStop calls finish, each visit builds a new instance, and onCreate is the only place
 * the timer starts.
 */
public class ActivitySP3DosPumpType extends AppCompatActivity {
    public final String TAG = "ActivitySP3DosPumpType";

    private TextView mTextView;
    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;
    private Handler handler_tim;
    private Timer timer;

    /**
     * The read length of 23 matches ParsingAnswerServer, whose highest index is 22.
     */
    private static final int LEN_WAIT_READ = 23;
    private static final int LEN_WAIT_WRITE = 1;

    private String mDeviceAddress;
    private String mDeviceName;
    private BluetoothLeService mBluetoothLeService;

    private int check_pos;

    private boolean fl_is_connected = false;
    private boolean flDelayRefreshStatus;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private LinearLayout LL_SP3Setting_List;

    /**
     * The single row for slot 162; DosPumpType_pH_disp and btnFinish both work on it.
     */
    private BtnParamString btnParStrDosPumpType_pH;

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sp3_setting);

        // These globals are shared with other screens, so they are set again each time this
        // activity is created.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE;

        // Built in onCreate, so it handles messages on the main thread; TimerTick touches views
        // and must run there.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            };
        };
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();

        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // The row is added while the list is hidden; TimerTick makes the list visible once the
        // service reports a connection.
        btnParStrDosPumpType_pH = new BtnParamString(ActivitySP3DosPumpType.this, 162,  "pH (л/ч):", 19, GlobalParam.DosPumpType);
        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3Setting_List.addView(btnParStrDosPumpType_pH);
        LL_SP3Setting_List.setVisibility(View.GONE);

        // The chosen index is later used directly as an index into DosPumpType.
        GlobalParam.param[162].SetValMin(0);
        GlobalParam.param[162].SetValMax(GlobalParam.DosPumpType.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers the callback statically on BtnParamString, so the row's edits reach this
        // activity's callingBack.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();

        // Draws the row once from the current state before any frame arrives.
        RefreshStateParam();

        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Unbinding first closes the BLE link through doUnbindService before the
                    // service screen is started.
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3DosPumpType.this, ActivitySP3Service.class);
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
            Intent intent = new Intent(ActivitySP3DosPumpType.this, ActivitySP3Service.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }



    //--------------------------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int state)
    {
        //Синхронизируем доступ к ImageView, в один момент времени только один поток
        //имеет доступ к ImageView

        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        // State 0 starts the animated connect icon, 1 shows connecting and 2 shows connected; any
        // other value leaves the icon as it was.
        if(state==0)
        {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state==1)
        {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state==2)
        {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //--------------------------------------------------------------------------------------------
    private void DosPumpType_pH_disp(Animation anim)
    {
        // State 2 shows the stored value as text, state 1 hides the text and spins the wait icon,
        // and any other state shows "---"; for example a stored value of 1 shows DosPumpType[1].
        if(GlobalParam.param[162].GetState()==2)
        {
            btnParStrDosPumpType_pH.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[162].GetVal()]);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[162].GetState()==1)
        {
            // Repeats forever until the state leaves 1 and a branch above or below calls
            // clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    //--------------------------------------------------------------------------------------------
    private void RefreshStateParam() {
        // Loads fresh animations on every refresh and stores them in fields, so callingBack can
        // reuse the same anim right after.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosPumpType_pH_disp(anim);
    }

    //--------------------------------------------------------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        /**
         * Only callingBack acts; the goto, string and command callbacks are left empty for this
         * screen.
         */
        public void callingBackGoto(int id)
        {
        }

        public void callingBack(int id, int val)
        {
            // Slot 162 is written to device address 3394, then marked waiting (state 1) so the row
            // shows the spinner until a frame confirms it.
            if(id==162)
            {
                SendReqSaveParam(3394, val);

                GlobalParam.param[162].SetState(1);
                RefreshStateParam();
                DosPumpType_pH_disp(anim);
            }
        }

        public void callingBackString(int id, byte[] pass)
        {
        }

        public void callingBackCommand(int id, int command)
        {
        }
    }


    //--------------------------------------------------------------------------------------------
    //Функция упаковывает и отправляет запрос на сохранение параметра и значения
    private void SendReqSaveParam(int addr_elem, int value)
    {
        //Создаем массив
        byte[] str_byte_make = new byte[1+2+5+2+2];  //1 - SuperVisor Code, 2 Id=CRC16, 5 password, 2 addr, 2 val

        // The password must have at least five bytes, because exactly five are copied into the
        // frame.
        byte[] str_passw = GlobalParam.ble_password.getBytes();         //5 byte

        //Формирование массива на отправку
        str_byte_make[0] = GlobalParam.BLE_CODE_DEV_CURR;              //SuperVisor Code
        // The request id is always zero here; both bytes come out 0.
        str_byte_make[1] = (byte)((0>>8)&0xFF);          //Id Req
        str_byte_make[2] = (byte)(0&0xFF);               //Id Req

        str_byte_make[3] = str_passw[0];                //Password 5 byte
        str_byte_make[4] = str_passw[1];
        str_byte_make[5] = str_passw[2];
        str_byte_make[6] = str_passw[3];
        str_byte_make[7] = str_passw[4];

        // The address and value are packed big-endian, and only their low 16 bits are kept; for
        // example 3394 is 0x0D42, giving bytes 0x0D and 0x42, and a value of 2 gives 0x00, 0x02.
        str_byte_make[8] = (byte)((addr_elem>>8)&0xFF);  //addr_elem MSB
        str_byte_make[9] = (byte)(addr_elem&0xFF);       //addr_elem LSB

        str_byte_make[10] = (byte)((value>>8)&0xFF);     //value MSB
        str_byte_make[11] = (byte)(value&0xFF);          //value LSB

        if(mBluetoothLeService!=null)
        {
            // The frame is queued only while the link reports STATE_CONNECTED; it is not kept for
            // a later connection.
            if(mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(str_byte_make, str_byte_make.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // Set even when nothing was queued, so the next received frame skips one refresh and
            // the waiting state stays on screen.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //--------------------------------------------------------------------------------------------
    private void SetDispParam()
    {
    }

    //--------------------------------------------------------------------------------------------
    void TimerTick()
    {
        // Модификацию GUI следует выполнять потоке GUI
        // (в главном цикле)
        if (mBluetoothLeService!=null &&
                mBluetoothLeService.isConnected()) {
            // Once connected, the list is shown; nothing here hides it again.
            LL_SP3Setting_List.setVisibility(View.VISIBLE);
        }
    }

    //Разбор ответов
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Expects at least 23 bytes, since it reads up to index 22.
        String str_to_disp;
        int len_mess = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", len_mess) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte b3 = rx_mess[15];
        byte b2 = rx_mess[16];
        byte b1 = rx_mess[17];
        byte b0 = rx_mess[18];
        byte bL3 = rx_mess[19];
        byte bL2 = rx_mess[20];


        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        str_to_disp = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SP3Setting_Time.setText(str_to_disp);

        // The value is built from a zero high byte and byte 22, so it stays within one byte.
        GlobalParam.param[162].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));

        // With the delay flag clear, every parameter is marked through SetParamStateAllYes and
        // redrawn; with it set, the value is stored but the redraw is skipped once and the flag is
        // cleared for the next frame.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    //--------------------------------------------------------------------------------------------
    private void btnFinish()
    {
        // Stops the row's own timer so it does not outlive the finished activity.
        btnParStrDosPumpType_pH.TimerCancel();
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is true only between onServiceConnected and onPause, so each resume after a
        // pause binds again.
        if(mIsBounding==false) {
            doBindService();
        }

        if(mBluetoothLeService!=null)
        {
            // Only an instance that already holds a service from an earlier connection resumes its
            // send queue here; a first bind gets the service later, in onServiceConnected.
            mBluetoothLeService.ResendResume();
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Cleared so the next onResume rebinds.
        mIsBounding = false;

        if(mBluetoothLeService!=null)
        {
            mBluetoothLeService.ResendPause();
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // The timer is cancelled before finish, so no tick reaches the handler after the activity
        // has stopped.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to reach after the back button has already unbound, because doUnbindService checks
        // mIsBound first.
        doUnbindService();
    }

    //подключаемся к службе
    //--------------------------------------------------------------------------------------------
    boolean mIsBound = true;
    boolean mIsBounding = false;
    /**
     * mIsBound guards doUnbindService; the connection itself arrives later, in mServiceConnection.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    //отключаемся от службы
    //--------------------------------------------------------------------------------------------
    void doUnbindService() {
        // Closes the BLE link before unbinding, and clears mIsBound so a second call does nothing.
        if (mIsBound) {
            if(mBluetoothLeService!=null)
            {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Registers this activity's callbacks on the service before opening BLE, so frames and
        // icon changes from that point reach cbBLEServ.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes SendReqSaveParam and TimerTick skip the service until a
            // new bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    //Функции интерфейса, обеспечивающего двустороннее взаимодействие между Activity и Service
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Runs ParsingAnswerServer, which updates views directly.
        @Override
        public void cb_SendToParse(byte[] rx_mess)
        {
            ParsingAnswerServer(rx_mess);
        }

        // The service can end this screen itself: it unbinds and then finishes.
        @Override
        public void cb_Finish()
        {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int icon_state)
        {
            IconConnectStateDisp(icon_state);
        }

        @Override
        public void cb_IsConn()
        {
            // Only records the connection; the list becomes visible through TimerTick.
            fl_is_connected = true;
        }
    };

    //--------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, so it only posts an empty message and leaves view
         * changes to handler_tim on the main thread.
         */
        public void run() {
            // отправляем сообщение в главный поток
            handler_tim.sendEmptyMessage(0);
        }
    }


}
