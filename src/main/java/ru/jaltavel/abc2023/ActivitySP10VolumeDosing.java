/*
 * Screen that shows and edits three dosing values of the selected BLE device, kept in
 * GlobalParam.param slots 64, 70 and 71. Incoming packets reach ParsingAnswerServer through the
 * cbBLEServ callbacks of the bound BluetoothLeService; it stores each slot's value and limits and
 * redraws the rows. A Save on a BtnParamString row comes back through
 * BtnParamStringCallback.callingBack, which queues a write packet via SendReqSaveParam and puts
 * that slot in state 1 so a spinner shows until a later read. A 100 ms Timer posts to a
 * main-thread Handler so TimerTick can reveal the list once the service reports a connection.
 * onResume binds the service; the back actions, cb_Finish and onDestroy unbind it, guarded by
 * mIsBound.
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

public class ActivitySP10VolumeDosing extends AppCompatActivity
{
    public final String TAG = "ActivitySP10VolumeDosing";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until binding
     * completes; SendReqSaveParam, TimerTick, onResume, onPause and doUnbindService check it for
     * null before use.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;
    /**
     * Set by cb_IsConn and reset in onPause, so coming back to the screen starts again from not
     * connected.
     */
    private boolean fl_is_connected = false;
    private Timer timer;
    private Handler handler_tim;
    private LinearLayout LL_SP10Setting_List;
    /**
     * Copied into GlobalParam in onCreate; the write length is later handed to
     * ResendsetDataToQueue for every save packet.
     */
    private static final int LEN_WAIT_READ = 40;
    private static final int LEN_WAIT_WRITE = 1;
    /**
     * Holds the frame animation started when IconConnectStateDisp receives state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * anim is reloaded by every RefreshStateParam and is the one instance passed to all three row
     * display methods.
     */
    Animation anim, anim_small;

    /**
     * One row widget per parameter slot, created in onCreate with slots 64, 70 and 71.
     */
    private BtnParamString btnParStrVolumeDosing_pH, btnParStrVolumeDosing_Cu, btnParStrVolumeDosing_Ag;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;
    private boolean flDelayRefreshStatus;  // флаг, что нет необходимости обновлять сразу после Save, а отложить до чтения информации

    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // инициализация
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        // These globals are written here, before onResume binds the service; the characteristic
        // UUID selects the volume dosing characteristic for this screen.
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VOLUME_DOSING;
        //=== Настройка таймера ======================================================
        handler_tim = new Handler() {
            // The Handler is created on the main thread in onCreate, so TimerTick runs there and
            // may touch views, which the Timer thread itself must not do.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // The Timer thread only posts empty messages through UpdateTimeTask, first at once and
        // then every 100 ms; onStop cancels it.
        timer = new Timer();
        // старт таймера 1 раз в 100 мсек
        timer.schedule(new UpdateTimeTask(), 0, 100);

        //=== Настрйка верхней строки Name и Addr  ======================================
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The address comes from GlobalParam.BLE_Sel_Device, which must be set before this screen
        // starts; the shown name is resolved from the address and the device's own name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Stores the address globally so other code can see which device is current.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        //-----------------------------------------------------------------------------
        //  Инициализация параметров: ID (номер в GlobalParam.param), имя параметра
        btnParStrVolumeDosing_pH = new BtnParamString(this, 64, "pH, л/10м3/сут:", 2);
        // Each widget gets its slot number, which callingBack later receives as id to choose the
        // write address, plus a caption; the display methods and ParsingAnswerServer index the
        // same slots.
        btnParStrVolumeDosing_Cu = new BtnParamString(this, 70, "Cu, гр/10м3/сут:", 2);
        btnParStrVolumeDosing_Ag = new BtnParamString(this, 71, "Ag, гр/10м3/сут:", 2);

        // Add параметров
        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        // The order of addView calls sets the top-to-bottom order of the rows.
        LL_SP10Setting_List.addView(btnParStrVolumeDosing_pH);
        LL_SP10Setting_List.addView(btnParStrVolumeDosing_Cu);
        LL_SP10Setting_List.addView(btnParStrVolumeDosing_Ag);
        // Первоначально список параметров невидим,
        // TimerTick покажет его, когда сервис будет подключен
        LL_SP10Setting_List.setVisibility(View.GONE);

        //-----------------------------------------------------------------------------
        // callback для нажатия кнопок
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered through a static BtnParamString method, before any row can be pressed.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        //-----------------------------------------------------------------------------
        //  начальное состояние параметров
        GlobalParam.SetParamStateAllRCV();
        // Resets all parameter states through GlobalParam before the first draw, so each row shows
        // whichever look its state maps to: value, spinner or "-.-".
        RefreshStateParam();

        //=== Кнопка Назад
        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        // Unbinds first, which also closes the BLE link, then opens the service screen; any
        // exception is swallowed, so a failed unbind does not stop the navigation.
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10VolumeDosing.this, ActivitySP10Service.class);
                    startActivity(intent);
                }catch (Exception e){};
            }
        });
    }

    //==============================================================================================
    //  Нажатие кнопки "Назад" - уйти на ActivitySP10Service
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so this activity is not finished here; it finishes
        // itself in onStop once the next screen covers it.
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySP10Service.class);
            startActivity(intent);
        }catch (Exception e){};
    }

    //***********************************************************************
    //  Иконка состояния и связи
    //***********************************************************************
    private synchronized void IconConnectStateDisp(int state) {
        // State 0 shows the animated connect icon, 1 connecting and 2 connected; any other value
        // leaves the icon as it was.
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        if(state == 0){
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable)IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1){
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //**********************************************************
    //  обновление дисплея состояния Volume Dosing
    //**********************************************************
    private void VolumeDosing_pH_disp(Animation anim){
        // Volume Dosing pH
        if (GlobalParam.param[64].GetState() == 2) {
            // State 2 shows the stored value text, state 1 hides the text and spins the wait icon,
            // and any other state shows "-.-"; the non-waiting branches call clearAnimation to
            // stop a spinner left from state 1.
            btnParStrVolumeDosing_pH.getTVParamVal().setText(GlobalParam.param[64].GetValStr());
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[64].GetState() == 1) {
            // With infinite repeats the spinner keeps turning until a later redraw of this row
            // puts it in a non-waiting branch.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrVolumeDosing_pH.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way logic as VolumeDosing_pH_disp, for slot 70 and the Cu row.
     */
    private void VolumeDosing_Cu_disp(Animation anim){
        // Volume Dosing Cu
        if (GlobalParam.param[70].GetState() == 2) {
            btnParStrVolumeDosing_Cu.getTVParamVal().setText(GlobalParam.param[70].GetValStr());
            btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[70].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrVolumeDosing_Cu.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cu.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way logic as VolumeDosing_pH_disp, for slot 71 and the Ag row.
     */
    private void VolumeDosing_Ag_disp(Animation anim){
        // Volume Dosing Ag
        if (GlobalParam.param[71].GetState() == 2) {
            btnParStrVolumeDosing_Ag.getTVParamVal().setText(GlobalParam.param[71].GetValStr());
            btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[71].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrVolumeDosing_Ag.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Ag.getIVParamVal_wait().clearAnimation();
        }
    }

    //**********************************************************
    //  Обновляет все параметры
    //**********************************************************
    private void RefreshStateParam()
    {
        // крутящиеся кружки
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // Both animations are loaded fresh on each refresh, so rows drawn in the waiting state
        // start a new rotation from the shared anim object.
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // RefreshStateParam - обновить все state параметров
        //-----------------------------------------------------------------------------------------
        VolumeDosing_pH_disp(anim);
        VolumeDosing_Cu_disp(anim);
        VolumeDosing_Ag_disp(anim);
        //-----------------------------------------------------------------------------------------
    }

    //**********************************************************
    //  Послать пакет для Save на сервер
    //**********************************************************
    private void SendReqSaveParam(int addr_elem, int d)
    {
        // The packet copies the first five bytes of the password, so it must encode to at least
        // five bytes or indexing throws.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        // Twelve-byte write packet: device code, two zero bytes, five password bytes, element
        // address high then low, data high then low. Example: address 3430 is 0x0D66, giving 0x0D,
        // 0x66; value 150 gives 0x00, 0x96. Only the low 16 bits are sent, so 70000 (0x11170) goes
        // out as 0x11, 0x70.
        byte[] data =new byte[]{
            GlobalParam.BLE_CODE_DEV_CURR, 0, 0,
            str_passw[0], str_passw[1], str_passw[2], str_passw[3],  str_passw[4],
            (byte)((addr_elem >> 8) & 0xFF), (byte)(addr_elem & 0xFF),              //  ADDR Elem
            (byte)((d >> 8) & 0xFF), (byte)(d & 0xFF),                              //  DATA
        };

        // The packet is queued only while the link is connected, but the delay flag below is set
        // whenever the service exists.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5,
                        20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Makes the next ParsingAnswerServer skip its redraw once and clear the flag, so the
            // saved row keeps its spinner instead of showing a value read before the write.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //**********************************************************
    private void SetDispParam(){
    }

    //**********************************************************
    //   Триггер обновления времени
    //**********************************************************
    void TimerTick(){
        // Only ever makes the list visible; nothing here hides it again if the connection later
        // drops.
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected() == true) {
            //----------------------------------------------------
            //  Разрешить вывод информации на дисплей
            LL_SP10Setting_List.setVisibility(View.VISIBLE);
        }
        //--------------------------------------------------------------------------------------
    }

    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and does no UI work itself; the message is handled by
            // handler_tim on the main thread.
            handler_tim.sendEmptyMessage(0);
         }
    }

    //**********************************************************
    //  Парсинг состояния
    //**********************************************************
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Parsing mess
        int mess_len = rx_mess.length;

        // The parser reads up to byte 39, so a packet shorter than 40 bytes throws an index
        // exception.
        Log.v(TAG, String.format("mess_len = %d", mess_len) +
                " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        //-----------------------------------------------
        //  Парсинг сообщения сервера
        //  байты 8..10 - время (сек, мин, час)
        //  байты 22..39 - pH, Cu, Ag: значение, нижний порог, верхний порог (по 2 байта)

        byte byte15 = rx_mess[15];
        byte byte16 = rx_mess[16];
        byte byte17 = rx_mess[17];
        byte byte18 = rx_mess[18];
        byte byte19 = rx_mess[19];
        byte byte20 = rx_mess[20];

        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // Printed as byte 10, then 9, then 8, the reverse of the byte order in the packet.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Parsing Val
        GlobalParam.param[64].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        // Each slot takes three 2-byte fields in a row: value, lower limit, upper limit; slot 64
        // uses bytes 22 to 27, slot 70 uses 28 to 33, slot 71 uses 34 to 39.
        GlobalParam.param[64].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[64].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));
        GlobalParam.param[70].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[70].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[70].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
        GlobalParam.param[71].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[71].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[71].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        //-----------------------------------------------------------------------------
        //  нарисовать все параметры и state
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            // Example: after a Save the flag is true, so the first packet only clears it and
            // leaves the spinner; the packet after that sets all states through
            // SetParamStateAllYes and redraws the rows with the new values.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops the timers owned by the three row widgets; called from onStop along with the screen
     * timer.
     */
    private void btnFinish(){
        btnParStrVolumeDosing_pH.TimerCancel();
        btnParStrVolumeDosing_Cu.TimerCancel();
        btnParStrVolumeDosing_Ag.TimerCancel();
    }

    //##############################################################################################
    //  Управление Bluetooth
    //##############################################################################################

    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new  BluetoothLeService.InterfaceBLEServ()
    {
        // ========================================
        //  Callback пакет поступил от сервера и его нужно распарсить
        // ========================================
        public void cb_SendToParse(byte[] mess){
            // Hands every packet from the service to the parser, which both stores the values and
            // updates the views.
            ParsingAnswerServer(mess);
        }

        // ========================================
        //  Закрыть устройство по таймауту
        // ========================================
        public void cb_Finish(){
            // Unbinds before finishing so the BLE link is closed even when the service ends the
            // session.
            doUnbindService();
            finish();
        }

        // ========================================
        //  Поменять цвет иконки состояния подключения
        // ========================================
        public void cb_IconState(int mess){
            // Passes the service's connection state code straight to the icon: 0, 1 or 2.
            IconConnectStateDisp(mess);
        }

        // ========================================
        //  Установить активность окна, что устройство подключилось
        // ========================================
        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

    //##############################################################################################
    //  Функции управления сервисом
    //##############################################################################################

    //***********************************************************************
    // OnResume
    //***********************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        // mIsBounding is true only after onServiceConnected, and onPause clears it, so each resume
        // binds again. Binding is asynchronous, so on the first resume mBluetoothLeService is
        // still null and ResendResume is skipped.
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // запуск Ble service
        if (mIsBounding == false) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    //***********************************************************************
    // OnPause
    //***********************************************************************
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume call doBindService.
        fl_is_connected = false;    // при повторном входе все начать сначала
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    //***********************************************************************
    // OnStop
    //***********************************************************************
    protected void onStop()
    {
        super.onStop();

        // A cancelled java.util.Timer cannot be scheduled again, so the screen finishes itself
        // here and a new instance must run onCreate to get a fresh timer.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    //***********************************************************************
    // OnDestroy
    //***********************************************************************
    protected void onDestroy()
    {
        super.onDestroy();
        // Safe to reach after a back action or cb_Finish has already unbound, because
        // doUnbindService checks mIsBound.
        doUnbindService();
    }

    //***********************************************************************
    // ===== Bluetooth Service ======================================
    //***********************************************************************
    boolean mIsBound = true;
    /**
     * mIsBound starts true and is set by doBindService and cleared only by doUnbindService;
     * mIsBounding is true from onServiceConnected until onPause or onServiceDisconnected.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The callback is registered before OpenBLE so packets and state changes from the
            // opened link reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // Установка callback
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Called only when the service connection is lost unexpectedly, not on unbindService;
            // clearing the flag lets the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //***********************************************************************
    void doBindService() {
        // bindService returns before the connection exists; mIsBound is set at once so
        // doUnbindService will unbind even if onServiceConnected has not yet run.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //***********************************************************************
    void doUnbindService() {
        // CloseBLE runs before unbindService while the service reference is still valid; the flag
        // makes repeat calls do nothing.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //====================================================================================
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        //----------------------------------------------------------------------------
        // Переход по нажатию на кнопку (не используется)
        public void callingBackGoto(int id)
        {
        }

        @Override
        //----------------------------------------------------------------------------
        // Callback команды (не используется)
        public void callingBackCommand(int id, int cmd)
        {
        }

        @Override
        //----------------------------------------------------------------------------
        // Callback - передать и сохранить изменения Volume Dosing (по нажатию на Save)
        public void callingBack(int id, int val)
        {
            //---------------------------------------------------------------------------------
            //  Save параметр
            //---------------------------------------------------------------------------------
            if(id == 64) {
                // Slot 64 maps to element address 3430, 70 to 3481 and 71 to 3482. The slot goes
                // to state 1, RefreshStateParam redraws all three rows with a fresh anim, and the
                // saved row is then drawn once more so its spinner runs on that new instance.
                SendReqSaveParam(3430, val);    // ADDR Elem
                GlobalParam.param[64].SetState(1);
                RefreshStateParam();
                VolumeDosing_pH_disp(anim);
            }
            else if(id == 70) {
                // Same sequence as slot 64, writing to address 3481 and redrawing the Cu row.
                SendReqSaveParam(3481, val);    // ADDR Elem
                GlobalParam.param[70].SetState(1);
                RefreshStateParam();
                VolumeDosing_Cu_disp(anim);
            }
            else if(id == 71) {
                // Same sequence as slot 64, writing to address 3482 and redrawing the Ag row.
                SendReqSaveParam(3482, val);    // ADDR Elem
                GlobalParam.param[71].SetState(1);
                RefreshStateParam();
                VolumeDosing_Ag_disp(anim);
            }
        }

        @Override
        //----------------------------------------------------------------------------
        // Callback строкового параметра (не используется)
        public void callingBackString(int id, byte[] str)
        {
        }
    }
}
