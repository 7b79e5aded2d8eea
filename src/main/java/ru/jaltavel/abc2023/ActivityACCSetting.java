/*
 * Settings screen for a Bluetooth LE device. It binds to BluetoothLeService, receives status
 * frames through a callback interface and shows three editable parameters (GlobalParam.param
 * indices 22, 21 and 23) plus two rows that open other screens. Received frames go from
 * cb_SendToParse to ParsingAnswerServer, which copies values and limits into GlobalParam.param and
 * redraws them through RefreshStateParam. Edits made in a BtnParamString row arrive in
 * BtnParamStringCallback, which queues a 12-byte write frame, marks the parameter as waiting and
 * shows a spinner until a later frame arrives. onCreate sets the shared GlobalParam frame settings
 * before onResume binds the service, and a 100 ms timer reveals the list once the service reports
 * a connection.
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

public class ActivityACCSetting extends AppCompatActivity {
    public final String TAG = "ActivityACCSetting";
    private boolean fl_is_connected = false;
    //-----------------
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Minimum accepted status frame length; ParsingAnswerServer reads bytes up to index 30, so 31
     * is the smallest frame it can read without going out of range.
     */
    private static final int LEN_WAIT_READ = 31;
    private boolean flDelayRefreshStatus;
    //-----------------
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    //-----------------
    private BtnParamString btnParStrVolBass;
    private BtnParamString btnParStrLoadBass;
    private BtnParamString btnParStrGoFiltDoliv;
    private BtnParamString btnParStrGoDosingInfo;
    private BtnParamString btnParStrBL_BR;

    private LinearLayout LL_ACCSetting_List;
    /**
     * Rotation animation reloaded by every RefreshStateParam call and handed to each display
     * method, which starts it on a row's wait icon.
     */
    Animation anim, anim_small;
    AnimationDrawable mAnimation;
    //-----------------
    private String mDeviceAddress;
    private String mDeviceName;
    private TextView mTextView;

    private Handler handler_tim;

    /**
     * Callbacks the service invokes after SetInterfaceCB: raw received bytes go to the parser, a
     * finish request unbinds and closes the screen, icon state codes go to IconConnectStateDisp,
     * and a connect event sets fl_is_connected, which onPause clears again.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
            new BluetoothLeService.InterfaceBLEServ(){
                public void cb_SendToParse(byte[] rx_mess) { ParsingAnswerServer(rx_mess);}
                public void cb_Finish() {
                    doUnbindService();
                    finish();
                }
                public void cb_IconState(int disp_state){ IconConnectStateDisp(disp_state);}
                public void cb_IsConn(){
                    fl_is_connected = true;
                }
            };
    //-------------------------------------------
    //-------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
        /**
         * Maps a row id to a device address, sends the new value, and sets the parameter state to
         * 1 so the row shows a spinner until a frame sets it back to 2. Example: id 22 with value
         * 500 calls SendReqSaveParam(3110, 500), giving frame bytes 8..11 of 0x0C, 0x26, 0x01,
         * 0xF4.
         */
        public void callingBack(int id, int val){
            if(id == 22){ // объем бассейна
                SendReqSaveParam(3110, val );
                GlobalParam.param[22].SetState(1);
                RefreshStateParam();
                PoolValBass_disp(anim);
            }else if(id == 21){ // нагрузка
                SendReqSaveParam(3250, val );
                GlobalParam.param[21].SetState(1);
                RefreshStateParam();
                PoolLoad_disp(anim);
            }else if(id == 23){ // BL_BR
                SendReqSaveParam(200, val );
                GlobalParam.param[23].SetState(1);
                RefreshStateParam();
                PoolBL_BR_disp(anim);
            }
        }
        public void callingBackString(int id, byte[] str){}
        /**
         * Unbinds before starting the next screen, so the service connection is released before
         * another activity binds it; ids 27 and 11 match the navigation rows built in onCreate.
         */
        public void callingBackGoto(int id) {
            if(id == 27){ // фильтрация и доливки
                doUnbindService();
                Intent newintent = new Intent(ActivityACCSetting.this, ActivityACCFiltDoliv.class);
                startActivity(newintent);
            }else if(id == 11){
                doUnbindService();
                Intent newintent = new Intent(ActivityACCSetting.this, ActivityACCStatLog.class);
                startActivity(newintent);
            }
        }
        public void callingBackCommand(int id, int command){ }
    }
    //------------------------------------------------------------
    //------------------------------------------------------------
    // Код для управления службой
    private BluetoothLeService mBluetoothLeService;
    boolean mIsBound = true;
    /**
     * Becomes true only in onServiceConnected; onResume binds only while it is false, and onPause
     * resets it, so each resume binds again.
     */
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's in-process LocalBinder, so casting it gives direct
            // access to the service instance.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // !!! передаем в службу обратные вызовы
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                // запуст BLE !!!
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes TimerTick and SendReqSaveParam skip their work until
            // the service connects again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //------------------------------------------------------------
    //------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);
        // длины ожидаемых сообщений
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        // The write reply length set here is what SendReqSaveParam later passes to the service
        // when it queues a frame.
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;
        // таймер
        handler_tim = new Handler() { public void handleMessage(Message msg) { TimerTick(); } };
        // The timer thread cannot touch views, so each tick posts an empty message to handler_tim,
        // which runs TimerTick on the main thread; the first tick fires at once, then every 100
        // ms.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);
        // адрес устройства
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // имя устройства
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        //--------------------------------------
        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);
        //-----------------------
        btnParStrVolBass = new BtnParamString(this, 22,"Объем бассейна:", 2);
        // Row ids are the keys the callback branches on; the load row also receives
        // GlobalParam.LoadPool as its list of text choices.
        btnParStrLoadBass = new BtnParamString(this, 21,"Нагрузка:",19, GlobalParam.LoadPool);
        btnParStrGoFiltDoliv = new BtnParamString(this, 27, "ФИЛЬТРАЦИЯ И ДОЛИВ", 0);
        btnParStrGoDosingInfo = new BtnParamString(this, 11,"СТАТИСТИКА ДОЗАЦИИ", 0);
        btnParStrBL_BR = new BtnParamString(this, 23,"Яркость дисплея:", 2);
        //-----------------------
        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
        LL_ACCSetting_List.addView(btnParStrVolBass);
        LL_ACCSetting_List.addView(btnParStrLoadBass);
        LL_ACCSetting_List.addView(btnParStrGoFiltDoliv);
        LL_ACCSetting_List.addView(btnParStrGoDosingInfo);
        LL_ACCSetting_List.addView(btnParStrBL_BR);
        // The list stays hidden until TimerTick sees a live connection.
        LL_ACCSetting_List.setVisibility(View.GONE);
        // если используются массивы то руками задаем макс число для перечисления
        GlobalParam.param[21].SetValMin(0);
        // The load value is an index into LoadPool, so its maximum is tied to the array length;
        // PoolLoad_disp shows text only for indices below that length.
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);
        // настройка обрабатывающего обработчика callback для строки параметра
        BtnParamString.InterfaceBtnParamString ParamStringCB = new BtnParamStringCallback();
        // The handler is registered through a static init call, so all rows report to this single
        // callback object.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
        //----------
        GlobalParam.SetParamStateAllRCV(); // все состояния параметров в ожидание
        RefreshStateParam(); // обновить экранные компоненты состояния
        //----------
        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        // Behaves like onBackPressed: unbinds, then starts ActivityACCESC; any exception is
        // swallowed so the tap has no further effect.
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService(); //идем назад
                    Intent newintent = new Intent(ActivityACCSetting.this, ActivityACCESC.class);
                    startActivity(newintent);
                }catch (Exception e){}
            }
        });
    }
    //-------- обработчик кнопки выхода
    @Override
    public void onBackPressed() {
        // super is not called, so the activity is not popped off the stack; ActivityACCESC is
        // started explicitly, and onStop then finishes this screen.
        try {
            doUnbindService(); //идем назад
            Intent newintent = new Intent(ActivityACCSetting.this, ActivityACCESC.class);
            startActivity(newintent);
        }catch (Exception e){}
    }
    //----------
    // вывод иконки состояния
    private synchronized void IconConnectStateDisp(int disp_state){
        // Codes 0, 1 and 2 pick the not-connected, connecting and connected images; any other code
        // leaves the icon as it was. For code 0 the background is an animation drawable, so it is
        // cast and started.
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        if(disp_state==0){ // not connected
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        }else if(disp_state==1){ // connecting
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if(disp_state==2){ // is connected
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //--------------------------------------------------------
    //--------------------------------------------------------
    //-----------------------------------------------
    // отображение параметров ...
    //-----------------------------------------------
    // объем бассейна
    private void PoolValBass_disp(Animation anim){
        // если первый ответ пришел
        if( GlobalParam.param[22].GetState() == 2) {
            // State 2 means values arrived and shows the text, state 1 means a write is pending
            // and shows the spinner, and any other state shows a placeholder.
            btnParStrVolBass.getTVParamVal().setText(GlobalParam.param[22].GetValStr());
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[22].GetState() == 1){
            // An infinite repeat keeps the icon spinning until a state-2 redraw clears the
            // animation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{ // 0
            btnParStrVolBass.getTVParamVal().setText("--.-");
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }
    }
    //--------------------
    // нагрузка
    private void PoolLoad_disp(Animation anim){
        // если первый ответ пришел
        if( GlobalParam.param[21].GetState() == 2) {
            // The value is an index, not a number to print: a value of 1 shows LoadPool[1], while
            // a negative or too-large index shows "--.-".
            int load_idx = GlobalParam.param[21].GetVal();
            btnParStrLoadBass.getTVParamVal().setText(
                    (load_idx >= 0 && load_idx < GlobalParam.LoadPool.length)
                            ? GlobalParam.LoadPool[load_idx] : "--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[21].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLoadBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{ // 0
            btnParStrLoadBass.getTVParamVal().setText("--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }
    }
    //==================================
    // яркость дисплея
    private void PoolBL_BR_disp(Animation anim){
        // если первый ответ пришел
        if( GlobalParam.param[23].GetState() == 2) {
            btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr());
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[23].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBL_BR.getIVParamVal_wait().startAnimation(anim);
            btnParStrBL_BR.getTVParamVal().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }else{ // 0
            // The brightness placeholder is a single dash, unlike the "--.-" used by the other two
            // rows.
            btnParStrBL_BR.getTVParamVal().setText("-");
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
    }
    //----------------------
    // общая перерисовка состояния всех параметров
    //----------------------
    private void RefreshStateParam(){
        //--------------------------------------------
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // All three rows are redrawn from their current GlobalParam states, so any state change
        // must be followed by this call to become visible.
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        //----------------------------------------------
        PoolValBass_disp(anim); // объем бассейна
        PoolLoad_disp(anim); // нагрузка
        PoolBL_BR_disp(anim); // яркость дисплея
  }
    // Отправка запроса CHAR_REQ_WR - сохранить изменения
    private void SendReqSaveParam(int addr_elem, int value){
        // Frame layout: byte 0 is the device code, bytes 1-2 are zero, bytes 3-7 are the first
        // five password bytes, bytes 8-9 hold the address high byte first and bytes 10-11 hold the
        // value high byte first. Only the low 16 bits of each number are kept, so -1 becomes 0xFF
        // 0xFF. The password must have at least five bytes.
        byte [] str_passw = GlobalParam.ble_password.getBytes();
        byte [] data = new byte[12];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR; // байт-описатель
        data[1] = 0; data[2] = 0;
        data[3] = str_passw[0]; data[4] = str_passw[1];
        data[5] = str_passw[2]; data[6] = str_passw[3]; data[7] = str_passw[4];
        data[8] = (byte)((addr_elem>>8) & 0xff); data[9] = (byte)(addr_elem & 0xff); // адрес
        data[10] = (byte)((value>>8) & 0xff); data[11] = (byte)(value & 0xff); // 2 байта данных
        // Resend
        if(mBluetoothLeService!=null) {
            // The frame is queued only while the link reports STATE_CONNECTED; the delay flag
            // below is set whether or not it was queued.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) // если соединение
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // ParsingAnswerServer reads this flag back from the service.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

   private void SetDispParam(){

    }

    //======================================================
    // управление таймингом
    //======================================================
    private Timer timer ;
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the timer thread; the Handler moves the work to the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }
    void TimerTick(){
        // Does nothing before the service is bound; once the list is shown, nothing here hides it
        // again.
        if(mBluetoothLeService == null) return;
        if( mBluetoothLeService.isConnected() ) {
            LL_ACCSetting_List.setVisibility(View.VISIBLE);
        }
    }
    //-----------------------------------------------
    // парсинг ответа с сервера
    //-----------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess){
        // парсинг полученной строки ! разобрать по протоколу
        if(rx_mess == null) return;
        int len =rx_mess.length;
        // Shorter frames are dropped whole, because the parser reads fixed positions up to index
        // 30.
        if(len < LEN_WAIT_READ) return;
        byte rx15 = rx_mess[15];
        byte rx16 = rx_mess[16];
        byte rx17 = rx_mess[17];
        byte rx18 = rx_mess[18];
        byte rx19 = rx_mess[19];
        byte rx20 = rx_mess[20];
        //-----------------------------------------------------
        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        // Bytes 10, 9 and 8 are converted and joined with colons in that order.
        String str_time = new String(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]) );
        TV_ACCSetting_Time.setText(str_time);
//---------------------
GlobalParam.param[22].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22])); // объем баасеейна
// Parameter 22 takes its value, minimum and maximum from the byte pairs 21-22, 23-24 and 25-26, so
// the limits used by the edit row follow the device.
GlobalParam.param[22].SetValMin(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
GlobalParam.param[22].SetValMax(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
//
GlobalParam.param[21].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[27])); // нагрузка
// Parameters 21 and 23 are one byte each, so a zero high byte is passed to the two-byte converter.
GlobalParam.param[23].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[28])); // Яркость дисплея
GlobalParam.param[23].SetValMin(MyConvert.ConvByteToInt((byte)0,rx_mess[29]));
GlobalParam.param[23].SetValMax(MyConvert.ConvByteToInt((byte)0,rx_mess[30]));
//
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) { // если обновление состояния не отложено
            // Normally every state becomes "received" and the rows are redrawn. Right after a
            // write, the first frame only clears the flag, so the spinner stays through that frame
            // and values appear from the next one.
            GlobalParam.SetParamStateAllYes(); // все состояния параметров в данные получены
            RefreshStateParam();
        }else mBluetoothLeService.setFlDelayRefreshStatus(false);

     }
    //-------------------------------------------------
    // вернуться к основному, подготовка, отсановка таймеров
    //-------------------------------------------------
    private void btnFinish(){
        // Stops each row's own timer; called from onStop, so all five rows must be listed here.
        btnParStrVolBass.TimerCancel();
        btnParStrLoadBass.TimerCancel();
        btnParStrGoFiltDoliv.TimerCancel();
        btnParStrGoDosingInfo.TimerCancel();
        btnParStrBL_BR.TimerCancel();
    }

    //------------------------------------------------
    //------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // если служба не привязана
        if(!mIsBounding)
            doBindService();
        // ResendResume here pairs with ResendPause in onPause; both are skipped while the service
        // is not yet bound.
        if(mBluetoothLeService!=null) mBluetoothLeService.ResendResume();
    }
    //------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Resetting the bound flag makes the next onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService!=null) mBluetoothLeService.ResendPause();
    }
    //------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot schedule new tasks, so this screen is finished rather
        // than kept for reuse, and a new instance builds a fresh timer in onCreate.
        timer.cancel(); //таймер прекращени
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
//  закрыть активность (уничтожить)
        finish();
    }
    @Override
    protected void onDestroy() {
        // The back button, navigation rows and cb_Finish may already have unbound; the mIsBound
        // check in doUnbindService means only the first call unbinds.
        super.onDestroy();
        // !!! отключение службы
        doUnbindService();
    }
    //------------------------------------------------
    // связность с сервисом
    //------------------------------------------------
/**************************************************
 * привязка с передачей указателей на обработчики
 **************************************************/
    void doBindService() { // связывание
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later, so
        // mBluetoothLeService may still be null right after this call.
        bindService(new Intent(this,
                BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**************************************************
     * отвязка отключением указателей на обработчики
     **************************************************/
    void doUnbindService() { // отвязывание
        if (mIsBound) {
            // закрыть службу
            if (mBluetoothLeService != null) {
                // The BLE link is closed before unbinding so the service gets the close request
                // while this connection still holds it.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    //---------------------
}
