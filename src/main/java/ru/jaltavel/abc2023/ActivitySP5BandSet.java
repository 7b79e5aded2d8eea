/*
 * Shows four device set-points over Bluetooth LE and lets the user edit them: the values kept in
 * GlobalParam.param slots 56, 57, 62 and 63, labelled pH min/max and tC min/max. onCreate stores
 * this screen's packet lengths and characteristic in GlobalParam, builds four BtnParamString rows
 * and starts a 100 ms timer that shows the list once the bound BluetoothLeService is connected.
 * The service passes each received packet through cbBLEServ to ParsingAnswerServer, which stores
 * value, minimum and maximum per slot and redraws the rows. A row edit comes back through
 * BtnParamStringCallback, which sends a 12-byte write request and puts that row into the wait
 * state. The lifecycle drives binding: onResume binds, onPause clears the binding flag, onStop
 * cancels the timers and finishes, and onDestroy unbinds.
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

public class ActivitySP5BandSet extends AppCompatActivity {

    public final String TAG = "ActivitySP5BandSet";

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the bind
     * completes, which is why TimerTick, SendReqSaveParam and the lifecycle methods check it
     * first.
     */
    private BluetoothLeService mBluetoothLeService;

    private Timer timer;
    private Handler handler_tim;

    private TextView mTextView;

    AnimationDrawable mAnimation;

    private boolean fl_is_connected = false;

    private int check_pos;

    /**
     * ParsingAnswerServer reads indices up to 45, so a 46-byte packet is exactly long enough for
     * every field it parses.
     */
    private final static int LEN_WAIT_READ = 46;          // длина получаемого при чтении пакета данных
    private final static int LEN_WAIT_WRITE = 1;          // длина получаемого, после записи, пакета данных
    private boolean flDelayRefreshStatus;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    Animation anim, anim_small;
    private LinearLayout LL_SP5Setting_List;

    private BtnParamString btnParStrBandSet_pH_min, btnParStrBandSet_pH_max;
    private BtnParamString btnParStrBandSet_T_min, btnParStrBandSet_T_max;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sp5_setting);

    // These shared globals are overwritten on every creation, so later code that reads
    // GlobalParam, such as SendReqSaveParam, sees this screen's read and write lengths and
    // characteristic.
    GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
    GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
    GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;

    // Built on the UI thread in onCreate, so handleMessage and therefore TimerTick run on that
    // thread even though the Timer fires on its own background thread.
    handler_tim = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TimerTick();
        };
    };
    timer = new Timer();
    // The first tick is immediate, then one every 100 ms until onStop cancels the timer.
    timer.schedule(new UpdateTimeTask(), 0, 100);

        //--------------------------------------------------------------------------------------------------------------------
        // получение общих параметров
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // заполнение заголовка (имя и адрес устройства)
        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

//------------------------------------------------------------------------------------------------------------------------
        // создание и добавление в список 4 кнопок параметров

        btnParStrBandSet_pH_min = new BtnParamString(this,56,"pH уст. мин:",2);
        // The second constructor argument is the id the button later reports to callingBack, where
        // it matches the GlobalParam.param index that the same row displays (56, 57, 62, 63).
        btnParStrBandSet_pH_max = new BtnParamString(this,57,"pH уст. макс:",2);
        btnParStrBandSet_T_min = new BtnParamString(this,62,"tC уст. мин:",2);
        btnParStrBandSet_T_max = new BtnParamString(this,63,"tC уст. макс:",2);

        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrBandSet_pH_min);
        LL_SP5Setting_List.addView(btnParStrBandSet_pH_max);
        LL_SP5Setting_List.addView(btnParStrBandSet_T_min);
        LL_SP5Setting_List.addView(btnParStrBandSet_T_max);

        // Kept hidden until TimerTick finds a connected service, so the rows are not shown before
        // a link exists.
        LL_SP5Setting_List.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The handler is registered through a static call on BtnParamString; edits made on the
        // rows arrive in BtnParamStringCallback.callingBack.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        GlobalParam.SetParamStateAllRCV();    // переводим все параметры в состояние "MSG_STATE_RCV"
        // Draws every row from the states just set, before any packet has arrived.
        RefreshStateParam();

//------------------------------------------------------------------------------------------------------------------------
    ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
    IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {                                         // обработчик  кнопки назад
            try {
                // doUnbindService closes BLE and unbinds before ActivitySP5Service is started;
                // onStop then finishes this activity.
                doUnbindService();
                Intent intent = new Intent(ActivitySP5BandSet.this, ActivitySP5Service.class);
                startActivity(intent);
            } catch (Exception e) {
                }
            }
    });
//------------------------------------------------------------------------------------------------------------------------

} //   @Override protected void onCreate(Bundle savedInstanceState) {

@Override
public void onBackPressed() {       // сработка нажатия аппаратной кнопки назад
        try {
        // Takes the same path as the on-screen back button; super.onBackPressed is not called, so
        // the only navigation is the explicit start of ActivitySP5Service.
        doUnbindService();
        Intent intent = new Intent(ActivitySP5BandSet.this, ActivitySP5Service.class);
        startActivity(intent);
    } catch (Exception e) {
    }

}
//---------------------------------------------------------------------------------------------------------
    private synchronized void IconConnectStateDisp(int m) {   // отображение значка состояния связи

    // Codes come from the service through cb_IconState; code 0 starts the frame animation of the
    // search drawable, 1 and 2 set static images, and any other value leaves the icon unchanged.
    ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);

    // 0 - поиск, 1 - подключение, 2 - подключено
    if (m == 0) {
        IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
        mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
        mAnimation.start();
    } else if (m == 1) {
        IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
    } else if (m == 2) {
        IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }
}

    /**
     * Slot 56 has three display cases: state 2 shows the stored value string, state 1 hides the
     * text and spins the wait icon endlessly, and any other state shows the placeholder "-.-"; the
     * next three methods repeat this for their own slot.
     */
    private void BandSet_pH_min_disp(Animation anim) {
        if (GlobalParam.param[56].GetState() == 2){
            btnParStrBandSet_pH_min.getTVParamVal().setText(GlobalParam.param[56].GetValStr());
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[56].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrBandSet_pH_min.getTVParamVal().setText("-.-");
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_pH_max_disp(Animation anim) {
        if (GlobalParam.param[57].GetState() == 2){
            btnParStrBandSet_pH_max.getTVParamVal().setText(GlobalParam.param[57].GetValStr());
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[57].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrBandSet_pH_max.getTVParamVal().setText("-.-");
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_T_min_disp(Animation anim) {
        if (GlobalParam.param[62].GetState() == 2){
            btnParStrBandSet_T_min.getTVParamVal().setText(GlobalParam.param[62].GetValStr());
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[62].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_T_min.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            // Temperature rows use "-.--" as the placeholder, where the pH rows use "-.-".
            btnParStrBandSet_T_min.getTVParamVal().setText("-.--");
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
        }
    }

    private void BandSet_T_max_disp(Animation anim) {
        if (GlobalParam.param[63].GetState() == 2){
            btnParStrBandSet_T_max.getTVParamVal().setText(GlobalParam.param[63].GetValStr());
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[63].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_T_max.getIVParamVal_wait().startAnimation(anim);
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrBandSet_T_max.getTVParamVal().setText("-.--");
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
        }
    }


    private void RefreshStateParam() {     // проверка состояний параметров и отображение их значений

        // The animations are reloaded on every refresh, and all four rows share this one anim
        // instance.
        anim = AnimationUtils.loadAnimation(ActivitySP5BandSet.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivitySP5BandSet.this, R.anim.rotate_small);

        BandSet_pH_min_disp(anim);
        BandSet_pH_max_disp(anim);

        BandSet_T_min_disp(anim);
        BandSet_T_max_disp(anim);
    }


    private void SendReqSaveParam(int addr_elem, int value) {     // запись параметров

        // Frame layout: [0] device code, [1..2] zero, [3..7] the first five bytes of ble_password,
        // [8..9] addr_elem and [10..11] value, each pair high byte first; ble_password must give
        // at least five bytes or the copy below throws.
        byte[] massBuf = new byte[12];

        massBuf[0] = GlobalParam.BLE_CODE_DEV_CURR; // код устройства
        massBuf[1] = (byte) (0);                             // Всегда "0"
        massBuf[2] = (byte) (0);                             // Всегда "0"

        byte[] byteHex = GlobalParam.ble_password.getBytes(); // перенос Blue пароля в посылку

        massBuf[3] = byteHex[0];
        massBuf[4] = byteHex[1];
        massBuf[5] = byteHex[2];
        massBuf[6] = byteHex[3];
        massBuf[7] = byteHex[4];

        // Example: addr_elem 3000 is 0x0BB8, which gives 0x0B and then 0xB8; only the low 16 bits
        // are kept, so 70000 (0x11170) would send 0x11, 0x70.
        massBuf[8] = (byte) ((addr_elem>>8)&0xff);           // старший
        massBuf[9] = (byte) ((addr_elem>>0)&0xff);           // младший

        // A negative value keeps the low 16 bits of its two's-complement form, e.g. -1 becomes
        // 0xFF, 0xFF.
        massBuf[10] = (byte) ((value>>8)&0xff);          // старший
        massBuf[11] = (byte) ((value>>0)&0xff);          // младший


        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The request is queued only while the link reports STATE_CONNECTED; the numbers
                // 5, 20, 5 go to the service's resend queue as given, along with the expected
                // reply length LEN_WAIT_WRITE_CURR.
                mBluetoothLeService.ResendsetDataToQueue(massBuf, massBuf.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // This flag is set even when nothing was queued; the next parsed packet then only
            // clears it instead of marking all parameters received, so the row keeps its spinner
            // for one more packet.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {


    } // private void SetDispParam() {

    /**
     * Runs on the UI thread every 100 ms; it only ever shows the list and never hides it again
     * once shown.
     */
    void TimerTick() {

        if (mBluetoothLeService != null)
            if (mBluetoothLeService.isConnected()){
                LL_SP5Setting_List.setVisibility(View.VISIBLE);
            }

    } //    void TimerTick() {

    /**
     * Each slot is three consecutive 16-bit fields (value, minimum, maximum), each built from two
     * bytes by MyConvert.ConvByteToInt: slot 56 uses bytes 22-27, 57 uses 28-33, 62 uses 34-39 and
     * 63 uses 40-45.
     */
    private void ParsingAnswerServer(byte[] rx_mess)       // парсинг всех принимаемых посылок
    {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        int param_val;
        int param_min;
        int param_max;
        byte r15;
        byte r16;
        byte r17;
        byte r18;
        byte r19;
        byte r20;

        // [8-10] - время

        r15 = rx_mess[15];
        r16 = rx_mess[16];
        r17 = rx_mess[17];
        r18 = rx_mess[18];
        r19 = rx_mess[19];
        r20 = rx_mess[20];

        // время
        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
        // The time text is bytes 10, 9 and 8 in that order, each converted by
        // MyConvert.ConvByteToStr and joined with colons.
        TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        // Param Parse - pH min
        param_val = MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]);
        GlobalParam.param[56].SetVal(param_val);
        param_min = MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]);
        GlobalParam.param[56].SetValMin(param_min);
        param_max = MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]);
        GlobalParam.param[56].SetValMax(param_max);

        // pH max
        param_val = MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]);
        GlobalParam.param[57].SetVal(param_val);
        param_min = MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]);
        GlobalParam.param[57].SetValMin(param_min);
        param_max = MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]);
        GlobalParam.param[57].SetValMax(param_max);

    // Param Parse - tС min
    param_val = MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]);
        GlobalParam.param[62].SetVal(param_val);
        param_min = MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]);
        GlobalParam.param[62].SetValMin(param_min);
        param_max = MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]);
        GlobalParam.param[62].SetValMax(param_max);

        // tС max
        param_val = MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]);
        GlobalParam.param[63].SetVal(param_val);
        param_min = MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]);
        GlobalParam.param[63].SetValMin(param_min);
        param_max = MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]);
        GlobalParam.param[63].SetValMax(param_max);

        // After a write, SendReqSaveParam set this flag, so that one packet only clears it; the
        // packet after it marks all parameters received and redraws, which ends the spinner that
        // callingBack started.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();                // переводим все параметры в состояние "MSG_STATE_YES"
            RefreshStateParam();                              // отображение состояний параметров
        }else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

/**
 * Stops each row's own timer; onStop calls this next to cancelling the activity timer.
 */
private void btnFinish (){

    btnParStrBandSet_pH_min.TimerCancel();
    btnParStrBandSet_pH_max.TimerCancel();

    btnParStrBandSet_T_min.TimerCancel();
    btnParStrBandSet_T_max.TimerCancel();
}

//**********************************************************************************************************************************************************
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only posts an empty message and leaves all UI work to
         * handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
               }
    }

    @Override protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is false after each onPause, so each resume binds again; ResendResume
        // reaches only a service that is already set, because a new bind sets mBluetoothLeService
        // later, in onServiceConnected.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing the flags here makes the next onResume call doBindService again, and the
        // service's resend queue is paused meanwhile.
        fl_is_connected = false;
        mIsBounding=false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot be rescheduled, and finish ends the screen, so coming
        // back creates a new activity whose onCreate schedules a new timer.
        timer.cancel();                                                   // остановка в onStop и выход
        btnFinish();                                                      // перед выходом останавливаем таймеры кнопок
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so if the back button has already unbound, this call
        // does nothing further.
        doUnbindService();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder, so the service must run in
            // this process; the callbacks are registered before OpenBLE, so packets and state
            // changes raised once BLE opens already reach cbBLEServ.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding=true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference and mIsBounding are reset here; mIsBound keeps its value.
            mBluetoothLeService = null;
            mIsBounding=false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; mIsBound is set right away, before
        // onServiceConnected delivers the service.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // BLE is closed while the reference is still set, before unbinding; clearing mIsBound
            // turns repeat calls into no-ops.
            if (mBluetoothLeService!=null) {mBluetoothLeService.CloseBLE();}
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    boolean mIsBound=true;
    boolean mIsBounding=false;
    /**
     * Callback table given to the service in onServiceConnected: packets go to
     * ParsingAnswerServer, icon codes go to IconConnectStateDisp, and a finish request unbinds and
     * closes the screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){
        @Override   // BluetoothLeService передаёт принятую посылку на разбор
        public void cb_SendToParse(byte[] rx_mess){
            ParsingAnswerServer(rx_mess);
        }
        @Override
        public void cb_Finish(){
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int m){
            IconConnectStateDisp(m);
        }
        @Override
        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

//**********************************************************************************************************************************************************
public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

    /**
     * Maps each row id to a write address (56→3000, 57→3010, 62→3060, 63→3070), sends val there,
     * then sets the slot to state 1 so its row shows the spinner until a later packet sets the
     * states again; any other id is ignored.
     */
    @Override
    public void callingBack(int id, int val) {

        if (id == 56) {
                SendReqSaveParam(3000, val);
                GlobalParam.param[56].SetState(1);
                RefreshStateParam();
                BandSet_pH_min_disp(anim);
            } else if (id == 57) {
                SendReqSaveParam(3010, val);
                GlobalParam.param[57].SetState(1);
                RefreshStateParam();
                BandSet_pH_max_disp(anim);
            } else if (id == 62) {
                SendReqSaveParam(3060, val);
                GlobalParam.param[62].SetState(1);
                RefreshStateParam();
                BandSet_T_min_disp(anim);
            } else if (id == 63) {
                SendReqSaveParam(3070, val);
                GlobalParam.param[63].SetState(1);
                RefreshStateParam();
                BandSet_T_max_disp(anim);
            }  }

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
//**********************************************************************************************************************************************************

} //-----------    public class ActivitySP5BandSet extends AppCompatActivity {----------------------------------------------------
