/*
 * Runs the service-settings screen for the BLE device chosen on an earlier screen, which is read
 * from GlobalParam.BLE_Sel_Device. It binds BluetoothLeService in onResume and registers cbBLEServ
 * with it, so incoming frames reach ParsingAnswerServer, which copies bytes into GlobalParam.param
 * and redraws the date/time, disinfection and language rows. Menu rows are BtnParamString views
 * whose clicks arrive in BtnParamStringCallback, either as a value to write, sent as a framed
 * request through the service queue, or as a jump to another activity after unbinding. A 100 ms
 * Timer, marshalled onto the UI thread by handler_tim, reveals the row list once the service
 * reports a connection.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityJuniorProService extends AppCompatActivity {

    public final String TAG = "ActivityJuniorProService"; // нужно для вывода сообщений в лог андроид студио

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; ParsingAnswerServer reads indices up
     * to 22, so a parsed frame needs at least 23 bytes.
     */
    private static final int LEN_WAIT_READ = 23;
    private static final int LEN_WAIT_WRITE = 1; // в байтах

    /**
     * Set true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, which is why most
     * uses check it first.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    private TextView mTextView;
    /**
     * Started in onCreate and cancelled in onStop; its task only posts to handler_tim, because
     * TimerTask.run executes on the Timer's own thread, not the UI thread.
     */
    private Timer timer;
    private Handler handler_tim;

    private LinearLayout LL_JuniorProService_List;

    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;

    /**
     * Each row is built in onCreate with an id as its second argument; the click callbacks branch
     * on that id, so ids here and in BtnParamStringCallback must match.
     */
    private BtnParamString btnParStrGoCalibr            ;
    private BtnParamString btnParStrGoBandSend          ;
    private BtnParamString btnParStrGoVolumeDosing      ;
    private BtnParamString btnParStrGoDosingMode        ;
    private BtnParamString btnParStrGoAssignPump        ;
    private BtnParamString btnParStrDisinfMode          ;
    private BtnParamString btnParStrGoForseMode         ;
    private BtnParamString btnParStrGoDosPumpType       ;
    private BtnParamString btnParStrGoPassAdj           ;
    private BtnParamString btnParStrGoPassService       ;
    private BtnParamString btnParStrGoAlarmLog          ;
    private BtnParamString btnParStrLanguage          ;
    private BtnParamString btnParStrDateTime          ;
    private BtnParamString btnParStrGoSetPerifery       ;
    private BtnParamString btnParStrGoRemoteControl     ;
    private BtnParamString btnParStrSetDefault          ;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    private boolean flDelayRefreshStatus; // флаг для задержки обновления статуса после приема всех параметров

    // Блок для Передачи данных из сервиса в активити
    // функции для работы с BLE   (Блок НАЧАЛО)
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte [] mess) {
            // Every frame the service hands over is parsed at once; the parser indexes fixed
            // offsets and does not check the length first.
            ParsingAnswerServer(mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinding before finish closes the BLE link through doUnbindService while mIsBound
            // is still true.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state){
            // The service reports its link state as 0, 1 or 2; IconConnectStateDisp maps these to
            // icons.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };
    // функции для работы с BLE  (Блок КОНЕЦ)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, and the GlobalParam fields
        // must be set before onResume binds the service.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_setting);

        // These shared GlobalParam fields are set here, ahead of the bind in onResume, so they
        // already hold this screen's values when the connection is opened.
        GlobalParam.LEN_WAIT_READ_CURR  =  LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR =  LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR =  SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

        // The no-argument Handler attaches to the looper of the thread that creates it, which in
        // onCreate is the main thread, so TimerTick may touch views.
        handler_tim = new Handler() {

            public void handleMessage(Message msg)
            {
               TimerTick();
            }
        };


        //Задаем периодичность в 100 мс
        timer = new Timer();
        // First tick fires immediately (delay 0) and then every 100 ms until onStop cancels the
        // timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Assumes an earlier screen stored the selected device; the address is also saved in
        // GlobalParam.currDeviceAddress for other screens.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProService_TopNamePool = findViewById( R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProService_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProService_TopAddrPool = findViewById( R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProService_TopAddrPool.setText(mDeviceAddress);

        // The ids given here (4 to 14, 24, 26, 29, 34, 39, 40, 200) are the ones
        // BtnParamStringCallback tests; rows 24 and 39 also take the string array whose entries
        // they display.
        btnParStrGoCalibr           = new BtnParamString(this, 4,  "КАЛИБРОВКА ЗОНДОВ", 0);
        btnParStrGoBandSend         = new BtnParamString(this, 5,  "ДИАПАЗОНЫ УСТАВОК", 0);
        btnParStrGoVolumeDosing     = new BtnParamString(this, 6,  "ОБЪЕМЫ ДОЗИРОВОК", 0);
        btnParStrGoDosingMode       = new BtnParamString(this, 7,  "РЕЖИМЫ ДОЗИРОВАНИЯ", 0);
        btnParStrGoAssignPump       = new BtnParamString(this, 8,  "НАЗНАЧЕНИЕ ДОЗ.НАС.", 0);
        btnParStrDisinfMode         = new BtnParamString(this, 24,  "Дезинфекция:", 19, GlobalParam.DisinfMode);
        btnParStrGoForseMode        = new BtnParamString(this, 9,  "ПРИНУДИТЕЛЬНЫЕ ВКЛ.", 0);
        btnParStrGoDosPumpType      = new BtnParamString(this, 34, "ТИП ДОЗ. НАСОСОВ", 0);
        btnParStrDateTime           = new BtnParamString(this, 40, "", 8);
        btnParStrGoPassAdj          = new BtnParamString(this, 13, "ПАРОЛЬ НАСТРОЙКИ", 0);
        btnParStrGoPassService      = new BtnParamString(this, 14, "ПАРОЛЬ СЕРВИС", 0);
        btnParStrGoAlarmLog        = new BtnParamString(this, 12, "СПИСОК СОБЫТИЙ", 0);
        btnParStrLanguage           = new BtnParamString(this, 39, "Language:", 19, GlobalParam.Language);
        btnParStrGoSetPerifery      = new BtnParamString(this, 29, "НАСТРОЙКА ПЕРИФЕРИИ", 0);
        btnParStrGoRemoteControl    = new BtnParamString(this, 26, "УДАЛЕННОЕ УПРАВЛЕНИЕ", 0);
        btnParStrSetDefault         = new BtnParamString(this, 200,"УСТ. ПО УМОЛЧАНИЮ", 0);

        // The list stays GONE until TimerTick sees a live connection, so rows cannot be tapped
        // before the service is connected.
        LL_JuniorProService_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProService_List.addView(btnParStrGoCalibr);
        LL_JuniorProService_List.addView(btnParStrGoBandSend);
        LL_JuniorProService_List.addView(btnParStrGoVolumeDosing);
        LL_JuniorProService_List.addView(btnParStrGoDosingMode);
        LL_JuniorProService_List.addView(btnParStrGoAssignPump);
        LL_JuniorProService_List.addView(btnParStrDisinfMode);
        LL_JuniorProService_List.addView(btnParStrGoForseMode);
        LL_JuniorProService_List.addView(btnParStrGoDosPumpType);
        LL_JuniorProService_List.addView(btnParStrDateTime);
        LL_JuniorProService_List.addView(btnParStrGoPassAdj);
        LL_JuniorProService_List.addView(btnParStrGoPassService);
        LL_JuniorProService_List.addView(btnParStrGoAlarmLog);
        LL_JuniorProService_List.addView(btnParStrGoSetPerifery);
        LL_JuniorProService_List.addView(btnParStrGoRemoteControl);
        LL_JuniorProService_List.addView(btnParStrSetDefault);
        LL_JuniorProService_List.setVisibility(View.GONE);

        // Limits for params 24 and 39 are taken from the lengths of the arrays their values index,
        // so a picked value stays tied to the array size.
        GlobalParam.param[24].SetValMin(2);
        GlobalParam.param[24].SetValMax(GlobalParam.DisinfMode.length);
        GlobalParam.param[39].SetValMin(0);
        GlobalParam.param[39].SetValMax(GlobalParam.Language.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is handed to a static method of BtnParamString rather than to each row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
        // Parameter states are reset through GlobalParam before the first redraw, so
        // RefreshStateParam shows a defined state before any frame has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_JuniorProService_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        IB_JuniorProService_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinds first so the BLE link is closed before the ESC screen opens; any
                // exception is swallowed and the screen stays.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProESC.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default finish does not happen here; back
        // navigates to the ESC screen instead, and onStop then finishes this activity.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProESC.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // функция отображения в спец иконке состояния BLE соединения
    private synchronized void IconConnectStateDisp(int state){
        ImageView IV_JuniorProService_StateConnect = findViewById( R.id.IV_JuniorProSetting_StateConnect);
        if(state==0){ // handshake
            IV_JuniorProService_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorProService_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state==1){ // connecting
            IV_JuniorProService_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state==2){ // is connected
            IV_JuniorProService_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Shows one of three looks for param 24: state 2 shows the entry of DisinfMode at the current
     * value, state 1 hides the text and spins the wait icon, and any other state shows "-".
     */
    private void DisinfMode_disp(Animation anim){
        if(GlobalParam.param[24].GetState() == 2){
            // The value comes straight from frame byte 21, so it has to be a valid index into
            // DisinfMode.
            btnParStrDisinfMode.getTVParamVal().setText(GlobalParam.DisinfMode[GlobalParam.param[24].GetVal()]);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[24].GetState() == 1) {
            // Infinite repeat keeps the wait icon spinning until a later call with state 2 or
            // another state clears the animation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDisinfMode.getIVParamVal_wait().startAnimation(anim);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrDisinfMode.getTVParamVal().setText("-");
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display as DisinfMode_disp, applied to param 39 and the Language array on
     * btnParStrLanguage.
     */
    private void Language_disp(Animation anim){
        if(GlobalParam.param[39].GetState() == 2){
            btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[39].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLanguage.getIVParamVal_wait().startAnimation(anim);
            btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrLanguage.getTVParamVal().setText("-");
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both rotation animations on every call and passes the full-size one to both row
     * updaters; anim_small is loaded but not passed on here.
     */
    private void RefreshStateParam(){
        anim         = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small   = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DisinfMode_disp(anim);
        Language_disp(anim);

    }

    // функция для передачи запросов на сохранение данных
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // Builds a 12-byte write frame: device code, two zero bytes, the first five bytes of the
        // stored password, then the address and the value, each high byte first. Example:
        // addr_elem 3260 gives data[8] = 12 and data[9] = 188 (12*256 + 188 = 3260), and value 3
        // gives data[10] = 0 and data[11] = 3.
        byte [] data;
        byte [] str_passw = GlobalParam.ble_password.getBytes();

        data = new byte[5 + 7];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;
        data[3] = str_passw[0];
        data[4] = str_passw[1];
        data[5] = str_passw[2];
        data[6] = str_passw[3];
        data[7] = str_passw[4];
        // Only the low 16 bits of address and value are kept; higher bits are dropped by the
        // shifts and masks.
        data[8] = (byte)((addr_elem >> 8) & 0xFF);
        data[9] = (byte)((addr_elem) & 0xFF);
        data[10] = (byte)((value >> 8) & 0xFF);
        data[11] = (byte)((value) & 0xFF);

        // передаем запрос в поток отправки данных
        if (mBluetoothLeService != null) {
            // The frame is queued only while the GATT link is in STATE_CONNECTED; otherwise
            // nothing is sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5,
                        20,
                        5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever the service exists, even if nothing was queued, so the next parsed
            // frame skips one full state refresh.
            mBluetoothLeService.setFlDelayRefreshStatus(true); // после записи ставим флаг, чтобы не обновлять все параметры
        }
    }


    // Функция заполнения полей ввода на главном экране
    private void SetDispParam(){

    }

    // Функция таймер 100 мс
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected() == true) {
                LL_JuniorProService_List.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Reads fixed offsets from a status frame: bytes 8 to 10 go to the clock label, bytes 9 to 14
     * to params 40 to 45, byte 21 to param 24 and byte 22 to param 39.
     */
    private void ParsingAnswerServer(byte [] rx_mess){
        int ln;
        byte hour;
        byte minute;
        byte second;
        byte day;
        byte month;
        byte year;

        ln=rx_mess.length;
        hour  = rx_mess[10];
        minute= rx_mess[11];
        second= rx_mess[12];
        day   = rx_mess[13];
        month = rx_mess[14];
        year  = rx_mess[15];

        TextView TV_JuniorProService_Time = findViewById( R.id.TV_JuniorProSetting_Time);
        // The clock label is built from bytes 10, 9 and 8 in that order, joined by colons.
        TV_JuniorProService_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"
                                        +MyConvert.ConvByteToStr(rx_mess[9])+":"
                                        +MyConvert.ConvByteToStr(rx_mess[8]));

        // Each byte is widened with a zero high byte before being stored, so a byte is not
        // combined with any neighbouring byte.
        GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[9]));
        GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[10]));
        GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[11]));
        GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[12]));
        GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[13]));
        GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[14]));
        GlobalParam.param[24].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[21])); // Режим дезинфекции
        GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[22])); // Язык


        // The date/time row title is param 41, a colon and param 40, then param 42, then params 43
        // and 44 and a year written as "20" followed by param 45, joined with dots.
        btnParStrDateTime.getTVParamName().setText(    GlobalParam.param[41].GetValStr()+":"
                                                  +GlobalParam.param[40].GetValStr()+"   "
                                                  +GlobalParam.param[42].GetValStr()+"   "
                                                  +GlobalParam.param[43].GetValStr()+"."
                                                  +GlobalParam.param[44].GetValStr()+"." +"20" + GlobalParam.param[45].GetValStr());





        // After a write, the first frame to arrive only clears the delay flag; the frame after
        // that marks all parameters via SetParamStateAllYes and redraws, so rows shown as waiting
        // keep spinning for one extra frame.
        if(mBluetoothLeService.isFlDelayRefreshStatus()==false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }


    }

    /**
     * Stops the timer inside every row, including btnParStrLanguage, which is built but not added
     * to the list; called from onStop.
     */
    private void btnFinish(){
        btnParStrGoCalibr            .TimerCancel();
        btnParStrGoBandSend          .TimerCancel();
        btnParStrGoVolumeDosing      .TimerCancel();
        btnParStrGoDosingMode        .TimerCancel();
        btnParStrGoAssignPump        .TimerCancel();
        btnParStrDisinfMode          .TimerCancel();
        btnParStrGoForseMode         .TimerCancel();
        btnParStrGoDosPumpType       .TimerCancel();
        btnParStrDateTime            .TimerCancel();
        btnParStrGoPassAdj           .TimerCancel();
        btnParStrGoPassService       .TimerCancel();
        btnParStrGoAlarmLog         .TimerCancel();
        btnParStrLanguage            .TimerCancel();
        btnParStrGoSetPerifery       .TimerCancel();
        btnParStrGoRemoteControl     .TimerCancel();
        btnParStrSetDefault          .TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume after a pause binds again; the first resume
        // also binds because the flag starts false.
        if ( mIsBounding == false) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // Lets the service's resend queue continue once the screen is back in front.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this cancel the Timer cannot be rescheduled, which is one reason the activity
        // finishes here rather than staying stopped.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing on stop means that leaving for any other screen ends this activity; returning
        // always builds a new instance.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService is guarded by mIsBound, so repeating it after an earlier unbind does
        // nothing.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; mServiceConnection receives
        // the binder later, so mBluetoothLeService is still null when this returns.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        // The BLE link is closed through CloseBLE before unbinding while the service reference is
        // still known.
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

    /**
     * Starts true, so doUnbindService proceeds on its first call; doBindService sets it true again
     * and doUnbindService sets it false.
     */
    boolean mIsBound = true;
    /**
     * True between onServiceConnected and onPause or onServiceDisconnected; onResume binds only
     * when it is false.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The callback is registered before OpenBLE so that events raised while opening
            // already reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Losing the service drops the reference, so later null checks skip service calls, and
            // clears mIsBounding so the next onResume binds again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

// класс таймера
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // The message content is ignored; handler_tim calls TimerTick for any message.
            handler_tim.sendEmptyMessage(0);
        }
    }

    // класс обработки нажатий на пункты
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{

        @Override
        public void callingBack(int id, int val) {
            // Row 24 writes the chosen value to address 3260 and row 39 to address 3530; state 1
            // then shows the wait spinner until a later frame redraws the row.
            if (id == 24) {
                SendReqSaveParam(3260, val);
                GlobalParam.param[24].SetState(1);
                RefreshStateParam();
                DisinfMode_disp(anim);
            }
            else if (id == 39) {
                SendReqSaveParam(3530, val);
                GlobalParam.param[39].SetState(1);
                RefreshStateParam();
                Language_disp(anim);
            }
            else if (id == 40) {
                // The frame holds the device code, two zero bytes and five password bytes,
                // followed by six 4-byte groups, each an address (high byte, low byte) and the
                // value of one of params 40 to 45, for 32 bytes in all.
                byte [] str_passw = GlobalParam.ble_password.getBytes();

                // запись даты и времени: пары (адрес, значение) для параметров 40..45
                byte [] data = {
                        GlobalParam.BLE_CODE_DEV_CURR, 0, 0,
                        str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                        9, 116,  (byte)((GlobalParam.param[40].GetVal() >> 8) & 0xFF), (byte)(GlobalParam.param[40].GetVal() & 0xFF),
                        9, 106,  (byte)((GlobalParam.param[41].GetVal() >> 8) & 0xFF), (byte)(GlobalParam.param[41].GetVal() & 0xFF),
                        9, -100, (byte)((GlobalParam.param[42].GetVal() >> 8) & 0xFF), (byte)(GlobalParam.param[42].GetVal() & 0xFF),
                        9, 126,  (byte)((GlobalParam.param[43].GetVal() >> 8) & 0xFF), (byte)(GlobalParam.param[43].GetVal() & 0xFF),
                        9, -120, (byte)((GlobalParam.param[44].GetVal() >> 8) & 0xFF), (byte)(GlobalParam.param[44].GetVal() & 0xFF),
                        9, -110, (byte)((GlobalParam.param[45].GetVal() >> 8) & 0xFF), (byte)(GlobalParam.param[45].GetVal() & 0xFF)
                };

                // передаем запрос в поток отправки данных
                if (mBluetoothLeService != null) {
                    // Same rule as SendReqSaveParam: queued only while connected, and the refresh
                    // delay is set whenever the service exists.
                    if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                                5,
                                20,
                                5,
                                GlobalParam.LEN_WAIT_WRITE_CURR,
                                MyResendControl.QUEUE_TYPE_BLE_WRITE);
                    }
                    mBluetoothLeService.setFlDelayRefreshStatus(true);
                }
            }
        }

        /**
         * Command callbacks are accepted but ignored on this screen.
         */
        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackGoto(int id) {
            // Each id matches a row built in onCreate; every branch unbinds first so the BLE link
            // is closed before the next activity starts.
            if (id == 4) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProCalibr.class);
                startActivity(intent);
            }
            else if(id == 5) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProBandSet.class);
                startActivity(intent);
            }
            else if(id == 6) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProVolumeDosing.class);
                startActivity(intent);
            }
            else if(id == 7) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProDosingMode.class);
                startActivity(intent);
            }
            else if(id == 8) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProAssignPump.class);
                startActivity(intent);
            }
            else if(id == 9) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProForseMode.class);
                startActivity(intent);
            }
            else if(id == 34) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProDosPumpType.class);
                startActivity(intent);
            }
            else if(id == 13) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivitySetPassAdj.class);
                // The target screens receive this class's name under "lastActivity".
                intent.putExtra("lastActivity", "ActivityJuniorProService");
                startActivity(intent);
            }
            else if(id == 14) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivitySetPassService.class);
                intent.putExtra("lastActivity", "ActivityJuniorProService");
                startActivity(intent);
            }
            else if(id == 12) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProLogAlarm.class);
                startActivity(intent);
            }
            else if(id == 29) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityJuniorProSetPerifery.class);
                startActivity(intent);
            }
            else if(id == 26) {
                doUnbindService();
                Intent intent = new Intent(ActivityJuniorProService.this, ActivityRemoteControl.class);
                intent.putExtra("lastActivity", "ActivityJuniorProService");
                startActivity(intent);
            }
            else if(id == 200) {

                // Id 200 asks for confirmation in a dialog before writing; errors while building
                // it are swallowed, leaving the screen unchanged.
                try {
                    final Dialog dialog = new Dialog(ActivityJuniorProService.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_def_confirm);

                    final Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    final Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);

                    dialog.show();

                    // Cancel, yes and back all close the dialog, but only yes sends anything.
                    button_confirm_no.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try{
                                dialog.cancel();
                            }
                            catch (Exception e){
                            }
                        }
                    });
                    button_confirm_yes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Confirming writes value 0 to address 180 through SendReqSaveParam,
                            // then closes the dialog.
                            try{
                                // сброс настроек к значениям по умолчанию
                                SendReqSaveParam(180, 0);

                                dialog.cancel();
                            }
                            catch (Exception e){
                            }
                        }
                    });

                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }

                /**
                 * Byte-array callbacks are accepted but ignored on this screen.
                 */
                @Override
        public void callingBackString(int id, byte[] val) {
        }
    }


}
