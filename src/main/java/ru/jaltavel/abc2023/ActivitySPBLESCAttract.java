/*
 * Android screen that shows and edits three on/off attraction parameters of the selected BLE
 * device through a bound BluetoothLeService. onCreate writes the wait lengths and characteristic
 * into GlobalParam and builds three BtnParamString rows. The rows stay hidden until a 100 ms
 * Timer, relayed through a Handler, sees the service connected. Status packets arrive through
 * cbBLEServ into ParsingAnswerServer, which stores bytes 26–28 into GlobalParam.param[194..196]
 * and redraws the rows unless a recent write set the service's delay flag. A row tap goes through
 * BtnParamStringCallback to SendReqSaveParam, and the row shows a spinner (state 1) until a later
 * packet marks all parameters received.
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

public class ActivitySPBLESCAttract  extends AppCompatActivity {

    public final  String TAG = "ActivitySPBLESCAttract";

    private TextView mTextView;

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; 29 covers indices 0 to 28, and
     * rx_mess[28] is the highest index ParsingAnswerServer reads.
     */
    private static final int LEN_WAIT_READ     = 29;              // Длина информационного параметра (сколько ждать на чтение)
    /**
     * Reaches ResendsetDataToQueue through GlobalParam.LEN_WAIT_WRITE_CURR as the wait length for
     * each write packet.
     */
    private static final int LEN_WAIT_WRITE    = 1;               // Длина информационного параметра (сколько ждать на запись)

    private Timer timer;
    private Handler handler_tim;

    private BluetoothLeService mBluetoothLeService;
    private boolean flDelayRefreshStatus;                          // Признак задержки получения статуса
    private String mDeviceAddress;
    private String mDeviceName;

    private BtnParamString btnParStrESCAttract1On;
    private BtnParamString btnParStrESCAttract2On;
    private BtnParamString btnParStrESCAttract3On;

    private LinearLayout LL_SPBLSetting_List;

    private int check_pos;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * Reloaded on every RefreshStateParam and shared by all three rows, so starting it on one
     * row's wait icon and clearing it on another's act on the same Animation object.
     */
    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);

        // Set before anything is sent; SendReqSaveParam reads LEN_WAIT_WRITE_CURR from here rather
        // than from the constant.
        GlobalParam.LEN_WAIT_READ_CURR       = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR      = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR         = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC_ATTRACTION;

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so TimerTick can change view visibility even though the TimerTask fires on the
        // Timer's own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        // First tick at once, then one every 100 ms (about ten per second) until onStop cancels
        // the timer.
        timer = new Timer();                                       // Создаем таймер
        timer.schedule(new UpdateTimeTask(), 0, 100);              // Длительность периода в мс

        // GlobalParam.BLE_Sel_Device must already hold the chosen device; its address is also
        // published as currDeviceAddress for other screens.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);

        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // The id given to each row (194, 195, 196) is the index into GlobalParam.param used by the
        // matching _disp method and by BtnParamStringCallback, so the three numbers must stay in
        // step.
        btnParStrESCAttract1On = new BtnParamString(this, 194,  "Аттракцион 1:",     19, GlobalParam.OnOffStr);
        btnParStrESCAttract2On = new BtnParamString(this, 195,  "Аттракцион 2:",     19, GlobalParam.OnOffStr);
        btnParStrESCAttract3On = new BtnParamString(this, 196,  "Аттракцион 3:",     19, GlobalParam.OnOffStr);

        // Сколько отобразить параметров в списке настроек просто регулируется кол-вом установленных кнопок сдесь
        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrESCAttract1On);
        LL_SPBLSetting_List.addView(btnParStrESCAttract2On);
        LL_SPBLSetting_List.addView(btnParStrESCAttract3On);
        // TimerTick makes the list visible once the service reports a connection, and nothing in
        // this class hides it again.
        LL_SPBLSetting_List.setVisibility(View.GONE);              // Пока не отображать для того чтобы не мелькали кнопки из-за небаланса отображения по результатам RefreshStateParam()

        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());            // После создания кнопки и должно быть !!!!

        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();                                       // Обновление состояния параметров общее с чтением и установкой обновления когда прочитаны

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        // Unbinds before starting ActivitySPBLESC so the BLE link is closed first; any exception
        // is swallowed and the screen then simply stays.
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent k1 = new Intent(ActivitySPBLESCAttract.this, ActivitySPBLESC.class);
                    startActivity(k1);
                }
                catch (Exception e) {

                }
            }
        });
    }

    /**
     * super.onBackPressed is not called, so default back navigation never happens; the back key
     * does the same as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent k1 = new Intent(ActivitySPBLESCAttract.this, ActivitySPBLESC.class);
            startActivity(k1);
        }
        catch (Exception e) {

        }
    }

    /**
     * Chooses the display by the parameter state: 2 shows OnOffStr indexed by the value (state 2,
     * value 1 shows OnOffStr[1]), 1 shows the rotating wait icon, and any other state shows "---".
     * The value must be a valid index into OnOffStr.
     */
    private void ESCAttract1On_disp(Animation anim){
        if (GlobalParam.param[194].GetState() == 2)  {
            btnParStrESCAttract1On.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[194].GetVal()]);
            btnParStrESCAttract1On.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCAttract1On.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCAttract1On.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[194].GetState() == 1)  {
            // INFINITE keeps the spinner turning until a later call takes the 2 or other branch
            // and calls clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrESCAttract1On.getIVParamVal_wait().startAnimation(anim);
            btnParStrESCAttract1On.getTVParamVal().setVisibility(View.GONE);
            btnParStrESCAttract1On.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrESCAttract1On.getTVParamVal().setText("---");
            btnParStrESCAttract1On.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCAttract1On.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCAttract1On.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as ESCAttract1On_disp, for parameter 195 and the second row.
     */
    private void ESCAttract2On_disp(Animation anim){
        if (GlobalParam.param[195].GetState() == 2)  {
            btnParStrESCAttract2On.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[195].GetVal()]);
            btnParStrESCAttract2On.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCAttract2On.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCAttract2On.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[195].GetState() == 1)  {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrESCAttract2On.getIVParamVal_wait().startAnimation(anim);
            btnParStrESCAttract2On.getTVParamVal().setVisibility(View.GONE);
            btnParStrESCAttract2On.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrESCAttract2On.getTVParamVal().setText("---");
            btnParStrESCAttract2On.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCAttract2On.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCAttract2On.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as ESCAttract1On_disp, for parameter 196 and the third row.
     */
    private void ESCAttract3On_disp(Animation anim){
        if (GlobalParam.param[196].GetState() == 2)  {
            btnParStrESCAttract3On.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[196].GetVal()]);
            btnParStrESCAttract3On.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCAttract3On.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCAttract3On.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[196].GetState() == 1)  {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrESCAttract3On.getIVParamVal_wait().startAnimation(anim);
            btnParStrESCAttract3On.getTVParamVal().setVisibility(View.GONE);
            btnParStrESCAttract3On.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrESCAttract3On.getTVParamVal().setText("---");
            btnParStrESCAttract3On.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCAttract3On.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCAttract3On.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Redraws every row from its current GlobalParam state; it is called at start, after each tap
     * and after each status packet that is not held back by the delay flag.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        ESCAttract1On_disp(anim);
        ESCAttract2On_disp(anim);
        ESCAttract3On_disp(anim);
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int val) {

            // Row id maps to device address: 194 to 3800, 195 to 3801, 196 to 3802. Setting state
            // 1 after the send makes the row show the spinner until ParsingAnswerServer calls
            // SetParamStateAllYes.
            if (id == 194)  {
                SendReqSaveParam(3800, val);
                GlobalParam.param[194].SetState(1);
                RefreshStateParam();
                ESCAttract1On_disp(anim);
            }
            else if (id == 195)  {
                SendReqSaveParam(3801, val);
                GlobalParam.param[195].SetState(1);
                RefreshStateParam();
                ESCAttract2On_disp(anim);
            }
            else if (id == 196)  {
                SendReqSaveParam(3802, val);
                GlobalParam.param[196].SetState(1);
                RefreshStateParam();
                ESCAttract3On_disp(anim);
            }
        }

        @Override
        public void callingBackString(int id, byte[] str) {
        }

        @Override
        public void callingBackGoto(int id) {

        }

		@Override
		public void callingBackCommand(int id, int addr) {

		}
    }

    /**
     * Builds a 12-byte write packet: byte 0 is the device code, bytes 1–2 are zero, bytes 3–7 are
     * the first five bytes of ble_password, bytes 8–9 the address and bytes 10–11 the value, both
     * big-endian. Example: address 3800 = 0x0ED8 gives 0x0E, 0xD8, and value 1 gives 0x00, 0x01.
     */
    private void SendReqSaveParam(int addr_elem, int value)  {

        String str_passw;
        byte byte_p0;
        byte byte_p1;
        byte byte_p2;
        byte byte_p3;
        byte byte_p4;

        //----------------------------------------------------------------------------------
        str_passw   = GlobalParam.ble_password;
        // ble_password must give at least five bytes in the platform default charset, or indexing
        // throws; each getBytes call encodes the string anew.
        byte_p0     = str_passw.getBytes()[0];
        byte_p1     = str_passw.getBytes()[1];
        byte_p2     = str_passw.getBytes()[2];
        byte_p3     = str_passw.getBytes()[3];
        byte_p4     = str_passw.getBytes()[4];

        // Only the low 16 bits of addr_elem and value are sent; higher bits are dropped by the
        // masks.
        byte[] data = {
                GlobalParam.BLE_CODE_DEV_CURR,
                (byte) 0,
                (byte) 0,
                byte_p0,
                byte_p1,
                byte_p2,
                byte_p3,
                byte_p4,
                (byte)((addr_elem >> 8) & 0xFF), // addr MSB
                (byte)(addr_elem & 0xFF),        // addr LSB
                (byte)((value >> 8) & 0xFF),     // Val MSB
                (byte) (value & 0xFF)            // Val LSB
        };

        // With no bound service nothing is sent and the delay flag is left alone. With a bound but
        // disconnected service the packet is not queued, yet the flag is still set.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // With the flag set, the next ParsingAnswerServer call only clears it and does not
            // redraw, so after a tap the spinner lasts through at least one more status packet and
            // is replaced on the one after.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }

    /**
     * Runs on the main thread through handler_tim; it only reveals the list and never hides it.
     */
    void TimerTick() {

        if ((mBluetoothLeService != null) &&
                (mBluetoothLeService.isConnected())
        ) {
            LL_SPBLSetting_List.setVisibility(View.VISIBLE);
        }

    }

    /**
     * State 0 starts the animated connect drawable, 1 shows the connecting image, 2 the connected
     * image; any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state) {

        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);

        if (state == 0) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable)IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Expects a packet of at least 29 bytes, since it reads up to index 28; a shorter one throws
     * ArrayIndexOutOfBoundsException.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {

        byte  val1, val2, val3, val4, val5, val6;

        int  rx_len = rx_mess.length;

        val1 = rx_mess[15];
        val2 = rx_mess[16];
        val3 = rx_mess[17];
        val4 = rx_mess[18];
        val5 = rx_mess[19];
        val6 = rx_mess[20];

        //--------------------------------------------------------------------------------------------------------
        byte val11 = rx_mess[21];
        byte val12 = rx_mess[22];
        byte val13 = rx_mess[23];
        byte val14 = rx_mess[24];
        //--------------------------------------------------------------------------------------------------------

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        // Bytes are shown in reverse order, rx_mess[10] first and rx_mess[8] last, joined with
        // colons.
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                                    MyConvert.ConvByteToStr(rx_mess[9])  + ":" +
                                    MyConvert.ConvByteToStr(rx_mess[8]));

        //-----------------------------------------------------------------------------------------------
        // Обновление значений в списке настроек
        GlobalParam.param[194].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[26]));
        GlobalParam.param[195].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[27]));
        GlobalParam.param[196].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[28]));

        // Normal case: mark all parameters received and redraw, which stops any spinner. After a
        // write the flag is only cleared, so this packet updates the stored values but not the
        // screen.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();                                   // Обновление состояния параметров общее с чтением и установкой обновления когда прочитаны
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Each row runs its own timer for its animation; these have to be stopped separately from this
     * activity's timer.
     */
    private void btnFinish() {

        btnParStrESCAttract1On.TimerCancel();     // останавливаем таймер (Для анимации !!!)
        btnParStrESCAttract2On.TimerCancel();     // останавливаем таймер (Для анимации !!!)
        btnParStrESCAttract3On.TimerCancel();     // останавливаем таймер (Для анимации !!!)
    }

    /**
     * Runs on the Timer thread and only posts message 0, which handler_tim turns into TimerTick on
     * the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * mIsBounding is false on first start and after every onPause, so each resume binds again;
     * ResendResume runs only when a service reference is already held.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (mIsBounding == false) {
            doBindService();
        }

        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    /**
     * Clearing mIsBounding here is what makes the next onResume call doBindService.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }


    /**
     * A cancelled java.util.Timer cannot be scheduled again, and finish() ends the screen here, so
     * leaving it always destroys it instead of keeping it stopped in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();

        timer.cancel();                                            // останавливаем таймер
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    /**
     * The mIsBound check in doUnbindService keeps a second unbind from running when back
     * navigation has already unbound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    // Code to manage Service lifecycle.
    boolean  mIsBound      = true;
    /**
     * True only between onServiceConnected and the next onPause or onServiceDisconnected; onResume
     * reads it to decide whether to bind.
     */
    boolean  mIsBounding   = false;

    /**
     * On connect, the service object is taken from its LocalBinder and cbBLEServ is registered
     * before OpenBLE, so packets and state changes from it reach this activity.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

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
            // With the reference null, SendReqSaveParam, TimerTick and the lifecycle calls skip
            // the service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {

        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes the BLE link through the service before releasing the binding, while the reference is
     * still valid.
     */
    void doUnbindService() {

        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //*******************************************************************************
    // СХ сервиса
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
            new BluetoothLeService.InterfaceBLEServ() {

                // Every status packet from the service is parsed here, and the parse also decides
                // whether the rows are redrawn.
                @Override
                public void cb_SendToParse(byte[] mess) {
                    ParsingAnswerServer(mess);
                }

                @Override
                public void cb_Finish() {
                    // Unbinds before finishing so the BLE link is closed even when the service,
                    // not the user, ends the screen.
                    doUnbindService();
                    finish();
                }

                @Override
                public void cb_IsConn() {
                    fl_is_connected = true;
                }

                @Override
                public void cb_IconState(int state) {

                    // The service reports connection progress as 0, 1 or 2, which
                    // IconConnectStateDisp maps to the connection icon.
                    IconConnectStateDisp(state);
                }
            };

}
