/*
 * Shows and edits twelve pump, refill, heating and valve-position settings of a device reached
 * over Bluetooth LE, each setting held in a shared GlobalParam.param entry. onResume binds
 * BluetoothLeService. Once it connects, the activity registers cbBLEServ, so every received frame
 * goes to ParsingAnswerServer, which copies values from fixed byte offsets into GlobalParam.param
 * and redraws all rows. When the user edits a row, BtnParamStringCallback sends a 12-byte write
 * frame, marks that entry as pending (state 1, spinner) and redraws. The service's delay flag
 * makes the first frame after a write skip the redraw. A 100 ms Timer, relayed through a UI-thread
 * Handler, reveals the hidden list once the service reports a connection; onStop cancels the
 * timers and finishes the activity.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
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
 * The screen's state is split between its own fields and static GlobalParam values (param array,
 * current wait lengths, characteristic, password). Those statics are written in onCreate and read
 * by the row display methods and the write builder.
 */
public class ActivitySP5FiltDoliv extends AppCompatActivity {

    public  final String TAG = "ActivitySP5FiltDoliv";

    /**
     * Created on the UI thread in onCreate. UpdateTimeTask runs on the Timer's background thread
     * and only posts an empty message here, so TimerTick touches views from the UI thread.
     */
    private Handler handler_tim; //обработчик таймера
    private Timer timer;
    /**
     * Hidden at the end of onCreate and made visible by TimerTick once the bound service reports a
     * connection. Nothing in this class hides it again.
     */
    private LinearLayout LL_SP5Setting_List;  // параметры

    /**
     * Assigned in onServiceConnected and set back to null in onServiceDisconnected. It is null
     * from onCreate until binding completes, which is why the send and lifecycle paths test it
     * before use.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Recomputed from bit 0x02 of byte 58 on every parsed frame. PositionKranDop_disp shows the
     * decoded position only while this is true and shows "---" otherwise.
     */
    private boolean fl_is_connected_autokran2 = false;
    /**
     * Set by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Each row is built with an id equal to its index in GlobalParam.param. The same id comes back
     * in callingBack and selects the device address to write.
     */
    private BtnParamString btnParStrFiltPumpEn1;
    private BtnParamString btnParStrFiltPumpEn2;
    private BtnParamString btnParStrFiltPumpChange;
    private BtnParamString btnParStrProtectFiltPumpEn;
    private BtnParamString btnParStrDolivEn;
    private BtnParamString btnParStrDolivAverage;
    private BtnParamString btnParStrDolivModeInv;
    private BtnParamString btnParStrDolivDur;
    private BtnParamString btnParStrDolivPause;
    private BtnParamString btnParStrHeatPrior;
    private BtnParamString btnParStrPositionKran;
    private BtnParamString btnParStrPositionKranDop;


    /**
     * anim is reloaded by every RefreshStateParam call, so the spinner animation passed to the
     * display methods is a fresh instance each redraw.
     */
    Animation anim, anim_small;

    private TextView mTextView;

    /**
     * Copied to GlobalParam.LEN_WAIT_READ_CURR in onCreate. 59 is one more than the highest offset
     * ParsingAnswerServer reads (byte 58, the status flags).
     */
    private static final int LEN_WAIT_READ = 59;
    /**
     * Copied to GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes with every queued
     * write.
     */
    private static final int LEN_WAIT_WRITE = 1;
    private int  check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();


    /**
     * Labels for param[109], indexed directly by its value, so valid values are 0 to 4. onCreate
     * sets that parameter's maximum to this array's length, 5.
     */
    public static final String[] KranPositionStr = {
            "АВТО",                 // 0
            "ФИЛЬТРАЦИЯ",           // 1
            "ОБР.ПРОМ.",            // 2
            "УПЛОТНЕНИЕ",           // 3
            "ЗАКРЫТО",              // 4
    };

    /////////////////////////////////////////////////////////////////////
    //////    call_back от сервиса BLE
    //////////////////////////////////////////////////////////////

    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
            new BluetoothLeService.InterfaceBLEServ() {
                // Service callbacks for this screen. They are installed in onServiceConnected
                // through SetInterfaceCB, so nothing arrives before the service is bound.
                @Override
                public void cb_SendToParse(byte[] data) {
                    // Every data frame the service delivers is parsed here, and the parse redraws
                    // the rows.
                    ParsingAnswerServer(data);
                }
                @Override
                public void cb_Finish() {
                    // Unbinding before finish releases the service connection (CloseBLE then
                    // unbindService) while the activity is still alive.
                    doUnbindService();                          //отключение от службы;
                    finish();
                }
                @Override
                public void cb_IconState(int con_state) {
                    IconConnectStateDisp(con_state);
                }
                @Override
                public void cb_IsConn() {
                    // Only records that the service reported a connection; this flag is cleared
                    // again in onPause.
                    fl_is_connected = true;
                }
            };

    private boolean flDelayRefreshStatus;

    /**
     * Builds a 12-byte write frame: current device code, two zero bytes, five password bytes, a
     * big-endian 16-bit address and a big-endian 16-bit value. For example, addr_elem 3572
     * (0x0DF4) with val 1 gives bytes 8..11 = 0x0D, 0xF4, 0x00, 0x01. Values wider than 16 bits
     * lose their upper bits through the masks.
     */
    private void SendReqSaveParam(int addr_elem, int val) {
        // The password must have at least five bytes; fewer makes the indexing below throw
        // ArrayIndexOutOfBoundsException before anything is sent.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        final byte[] data = new byte[12]; // {код устройства, 0x00, 0x00, пароль[0..4], адрес(2 байта), значение(2 байта)}
        data[0] = GlobalParam.BLE_CODE_DEV_CURR; data[1] = 0x00; data[2] = 0x00; data[3] = str_passw[0]; data[4] = str_passw[1]; data[5] = str_passw[2];  data[6] = str_passw[3]; data[7] = str_passw[4]; data[8] = (byte)(addr_elem>>8 & 0xff); data[9] = (byte)(addr_elem & 0xff);  data[10] = (byte)(val>>8 & 0xff); data[11] = (byte)(val & 0xff);
        // With no bound service nothing is queued and the delay flag is not set, but the caller
        // still marks the row pending.
        if(mBluetoothLeService != null) {
            // The frame is queued only while the GATT link is connected; otherwise the write is
            // dropped without retry from this class.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued as a BLE write through the service's resend queue, using this screen's
                // write wait length.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when not connected. The next received frame then skips the redraw and
            // clears the flag, so the row keeps its spinner for one more frame; the frame after
            // that marks all parameters received.
            mBluetoothLeService. setFlDelayRefreshStatus (true);
        }
    }

    /**
     * Maps service codes to the status icon: 0 shows the looping connect animation, 1 a connecting
     * image, 2 a connected image. Any other code leaves the icon as it is. synchronized serialises
     * calls that could come from different threads.
     */
    private synchronized void IconConnectStateDisp(int con_state) {
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);
        if (con_state == 0) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The AnimationDrawable must be fetched from the background after
            // setBackgroundResource and started explicitly, otherwise the icon stays on its first
            // frame.
            mAnimation = (AnimationDrawable)IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (con_state == 1) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (con_state == 2) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Receives row edits. Each branch follows the same order: send the write, mark the entry
     * pending (state 1), redraw all rows (which reloads anim), then redraw the edited row with
     * that new animation. Ids with no branch are ignored.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val){
            // Example: toggling "Насос 1" to value 1 sends address 3572 with value 1 and turns row
            // 32 into a spinner until a frame clears the pending state.
            if(id == 32 ){                                      //  параметр  "Насос1"
                SendReqSaveParam( 3572,val);
                GlobalParam.param[32].SetState( 1 );
                RefreshStateParam();
                FiltPumpEn1_disp(anim);
            }
            else if(id == 33 ){                                 //  параметр  "Насос2"
                SendReqSaveParam( 3573,val);
                GlobalParam.param[33].SetState( 1 );
                RefreshStateParam();
                FiltPumpEn2_disp(anim);
            }
            else if(id == 34 ){                                 //  параметр  "см.нас"
                SendReqSaveParam( 3574,val);
                GlobalParam.param[34].SetState( 1 );
                RefreshStateParam();
                FiltPumpChange_disp(anim);
            }
            else if(id == 35 ){                                 //  параметр  "Защита"
                SendReqSaveParam( 3575,val);
                GlobalParam.param[35].SetState( 1 );
                RefreshStateParam();
                ProtectFiltPumpEn_disp(anim);
            }
            else if(id == 29 ){                                 //  параметр  "Долив"
                SendReqSaveParam( 3570,val);
                GlobalParam.param[29].SetState( 1 );
                RefreshStateParam();
                DolivEn_disp(anim);
            }
            else if(id == 28 ){                                 //  параметр  "Долив уср."
                SendReqSaveParam( 3560,val);
                GlobalParam.param[28].SetState( 1 );
                RefreshStateParam();
                DolivAverage_disp(anim);
            }
            else if(id == 31 ){                                 //  параметр  "Долив INV"
                SendReqSaveParam( 3579,val);
                GlobalParam.param[31].SetState( 1 );
                RefreshStateParam();
                DolivModeInv_disp(anim);
            }
            else if(id == 36 ){                                 //  параметр  "Долив длит."
                SendReqSaveParam( 3576,val);
                GlobalParam.param[36].SetState( 1 );
                RefreshStateParam();
                DolivDur_disp(anim);
            }
            else if(id == 37 ){                                 //  параметр  "Долив пауза"
                SendReqSaveParam( 3577,val);
                GlobalParam.param[37].SetState( 1 );
                RefreshStateParam();
                DolivPause_disp(anim);
            }
            else if(id == 38 ){                                 //  параметр  "Приор.нагрев"
                SendReqSaveParam( 3578,val);
                GlobalParam.param[38].SetState( 1 );
                RefreshStateParam();
                HeatPrior_disp(anim);
            }
            else if(id == 90 ){                                 //  параметр  "Положение"
                SendReqSaveParam( 3413,val);
                GlobalParam.param[90].SetState( 1 );
                RefreshStateParam();
                PositionKran_disp(anim);
            }
            else if(id == 109){                                 //  параметр  "Положение доп."
                SendReqSaveParam( 3534,val);
                GlobalParam.param[109].SetState( 1 );
                RefreshStateParam();
                PositionKranDop_disp(anim);
            }
        }
        /**
         * String, navigation and command callbacks are not used by any row on this screen, so they
         * do nothing.
         */
        @Override
        public void callingBackString(int id, byte[] str) {
        }
        @Override
        public void callingBackGoto(int id) {
        }
        @Override
        public void callingBackCommand(int id, int cmd) {
        }
    }

    /**
     * Goes back by unbinding and explicitly starting ActivitySP5Setting instead of calling super.
     * This activity is then finished by its own onStop. Any exception while unbinding or starting
     * is swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService( );                          //отключение от службы;
            final Intent newintent = new Intent(this, ActivitySP5Setting.class);
            startActivity( newintent );
        }
        catch (Exception ex){
        }
    }

    /////////////////////////////////////////////////////////////
    //////        create
    //////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The shared settings layout is reused; only the parameter list differs on this screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_setting);

        // These statics select how long reads and writes wait and which characteristic is used.
        // They are set here, before onResume binds the service, so the whole session with this
        // screen uses them.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;         // основной канал обмена:  фильтр, долив

        // handleMessage ignores the message contents; every message is treated as one timer tick.
        handler_tim = new Handler() {                       // обработчик событий
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer. A cancelled Timer
        // cannot be rescheduled, so a new activity instance is needed to tick again.
        timer.schedule(new UpdateTimeTask(), 0, 100);     // таймер

        // Requires GlobalParam.BLE_Sel_Device to be set by the previous screen; otherwise this
        // throws NullPointerException.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName =  ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Records the address globally so other screens and the service know which device is
        // current.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // Rows built with a string array display a label chosen by value (OnOffStr,
        // StrPositionKran, KranPositionStr). Rows built without one (ids 34, 28, 36, 37) display
        // GetValStr, as their display methods show.
        btnParStrFiltPumpEn1 = new BtnParamString(this, 32, "Насос 1:", 19, GlobalParam.OnOffStr);

        btnParStrFiltPumpEn2 = new BtnParamString(this, 33, "Насос 2:", 19, GlobalParam.OnOffStr);

        btnParStrFiltPumpChange = new BtnParamString(this, 34, "Смена нас.:", 2);

        btnParStrProtectFiltPumpEn = new BtnParamString(this, 35, "Защита:",19, GlobalParam.OnOffStr);

        btnParStrDolivEn = new BtnParamString(this, 29, "Долив:", 19, GlobalParam.OnOffStr);

        btnParStrDolivAverage = new BtnParamString(this, 28, "Долив уср.(сек):", 2);

        btnParStrDolivModeInv = new BtnParamString(this, 31, "Долив INV:", 19, GlobalParam.OnOffStr);

        btnParStrDolivDur = new BtnParamString(this, 36, "Долив длит.(мин):", 2);

        btnParStrDolivPause = new BtnParamString(this, 37, "Долив пауза(час):", 2);

        btnParStrHeatPrior = new BtnParamString(this, 38, "Приор.нагрев:", 19, GlobalParam.OnOffStr);

        // The main valve position takes its labels from GlobalParam.StrPositionKran, while the
        // additional position uses this class's KranPositionStr.
        btnParStrPositionKran = new BtnParamString(this, 90, "Положение:", 19, GlobalParam.StrPositionKran);

        btnParStrPositionKranDop = new BtnParamString(this, 109, "Положение доп.:", 19, KranPositionStr);

        // Rows appear in the order they are added. The list starts hidden so stale values are not
        // shown before a connection exists.
        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrFiltPumpEn1);
        LL_SP5Setting_List.addView(btnParStrFiltPumpEn2);
        LL_SP5Setting_List.addView(btnParStrFiltPumpChange);
        LL_SP5Setting_List.addView(btnParStrProtectFiltPumpEn);
        LL_SP5Setting_List.addView(btnParStrDolivEn);
        LL_SP5Setting_List.addView(btnParStrDolivAverage);
        LL_SP5Setting_List.addView(btnParStrDolivModeInv);
        LL_SP5Setting_List.addView(btnParStrDolivDur);
        LL_SP5Setting_List.addView(btnParStrDolivPause);
        LL_SP5Setting_List.addView(btnParStrHeatPrior);
        LL_SP5Setting_List.addView(btnParStrPositionKran);
        LL_SP5Setting_List.addView(btnParStrPositionKranDop);
        LL_SP5Setting_List.setVisibility(View.GONE);

        // List-style positions get a minimum of 0 and a maximum equal to their label count.
        // Numeric parameters instead get their limits from each received frame.
        GlobalParam.param[90].SetValMin( 0 );
        GlobalParam.param[90].SetValMax( GlobalParam.StrPositionKran.length );
        GlobalParam.param[109].SetValMin( 0 );
        GlobalParam.param[109].SetValMax( KranPositionStr.length );

        // Installs one callback object through a static BtnParamString method; the row id passed
        // back picks the branch.
        BtnParamString.BtnParamStringCBInit( new BtnParamStringCallback() );

        // Resets every entry's state and draws the rows once, so each row starts in a defined
        // state before any frame arrives.
        GlobalParam.SetParamStateAllRCV( );
        RefreshStateParam();

        ////////////////////////
        ////       обработка  нажатий
        ////////////////////////

        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);     // стрелка "назад"
        // Same exit path as onBackPressed: unbind, then open the settings screen, with exceptions
        // swallowed.
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    doUnbindService();                          //отключение от службы;
                    Intent intent =new Intent(ActivitySP5FiltDoliv.this, ActivitySP5Setting.class);
                    startActivity(intent);
                }
                catch (Exception ex){
                }
            }
        }    );
    }   // END  onCreate()

    ///////////////////////////////////////////////////////////
    void TimerTick() {                // ф.выполняется при срабатывании прерывания таймера
        // Only ever makes the list visible. A later disconnect leaves it shown, with rows keeping
        // their last drawn values.
        if( mBluetoothLeService != null && mBluetoothLeService.isConnected() ) {
            LL_SP5Setting_List.setVisibility(View.VISIBLE); // включаем список параметров
        }
    }

    /**
     * Three display cases for param[32]: state 2 shows OnOffStr indexed by the value, state 1
     * shows the spinner, and any other state shows "---". For example, state 2 with value 1 shows
     * OnOffStr[1]. The value must be a valid index into OnOffStr.
     */
    private void FiltPumpEn1_disp(Animation anim) {
        if( GlobalParam.param[32].GetState() == 2 ){                         // есть ответ
            btnParStrFiltPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[32].GetVal()]);  // ответ
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);                                   // поле ответа включено
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);                                 // крутилка отключена
            btnParStrFiltPumpEn1.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[32].GetState() == 1 ){          // получили запрос на запись или чтение
            // Infinite repeat keeps the spinner turning until a later redraw in another state
            // calls clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().startAnimation(anim);                                    // вкл. анимацию крутилки
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.GONE);                             // поле ответа отключено
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);                      // крутилка включена
        }
        else {
            btnParStrFiltPumpEn1.getTVParamVal().setText("---");
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);                                   // поле ответа включено
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);                                 // крутилка отключена
            btnParStrFiltPumpEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-case display for param[33] with OnOffStr labels.
     */
    private void FiltPumpEn2_disp(Animation anim) {
        if( GlobalParam.param[33].GetState() == 2 ){
            btnParStrFiltPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[33].GetVal()]);
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[33].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrFiltPumpEn2.getTVParamVal().setText("---");
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row: the answer is shown through GetValStr rather than a label array, so any value
     * fits.
     */
    private void FiltPumpChange_disp(Animation anim) {
        if( GlobalParam.param[34].GetState() == 2 ){
            btnParStrFiltPumpChange.getTVParamVal().setText(GlobalParam.param[34].GetValStr());
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[34].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltPumpChange.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrFiltPumpChange.getTVParamVal().setText("---");
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-case display for param[35] with OnOffStr labels.
     */
    private void ProtectFiltPumpEn_disp(Animation anim) {
        if( GlobalParam.param[35].GetState() == 2 ){
            btnParStrProtectFiltPumpEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[35].GetVal()]);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[35].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrProtectFiltPumpEn.getTVParamVal().setText("---");
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-case display for param[29] with OnOffStr labels.
     */
    private void DolivEn_disp(Animation anim) {
        if( GlobalParam.param[29].GetState() == 2 ){
            btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[29].GetVal()]);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[29].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDolivEn.getTVParamVal().setText("---");
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row for param[28], with "--" as its placeholder when no answer is held.
     */
    private void DolivAverage_disp(Animation anim) {
        if( GlobalParam.param[28].GetState() == 2 ){
            btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[28].GetValStr());
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[28].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivAverage.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDolivAverage.getTVParamVal().setText("--");
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-case display for param[31] with OnOffStr labels.
     */
    private void DolivModeInv_disp(Animation anim) {
        if( GlobalParam.param[31].GetState() == 2 ){
            btnParStrDolivModeInv.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[31].GetVal()]);
            btnParStrDolivModeInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivModeInv.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[31].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivModeInv.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivModeInv.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDolivModeInv.getTVParamVal().setText("---");
            btnParStrDolivModeInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivModeInv.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row for param[36], showing GetValStr when answered.
     */
    private void DolivDur_disp(Animation anim) {
        if( GlobalParam.param[36].GetState() == 2 ){
            btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[36].GetValStr());
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[36].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivDur.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivDur.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDolivDur.getTVParamVal().setText("--");
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row for param[37], showing GetValStr when answered.
     */
    private void DolivPause_disp(Animation anim) {
        if( GlobalParam.param[37].GetState() == 2 ){
            btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[37].GetValStr());
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[37].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivPause.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivPause.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrDolivPause.getTVParamVal().setText("--");
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * param[38] uses OnOffStr when answered and "--" as its placeholder.
     */
    private void HeatPrior_disp(Animation anim) {
        if( GlobalParam.param[38].GetState() == 2 ){
            btnParStrHeatPrior.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[38].GetVal()]);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[38].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrHeatPrior.getIVParamVal_wait().startAnimation(anim);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrHeatPrior.getTVParamVal().setText("--");
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * The answer indexes GlobalParam.StrPositionKran, so the received value must be below that
     * array's length.
     */
    private void PositionKran_disp(Animation anim) {
        if( GlobalParam.param[90].GetState() == 2 ){
            btnParStrPositionKran.getTVParamVal().setText(GlobalParam.StrPositionKran[GlobalParam.param[90].GetVal()]);
            btnParStrPositionKran.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrPositionKran.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrPositionKran.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[90].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrPositionKran.getIVParamVal_wait().startAnimation(anim);
            btnParStrPositionKran.getTVParamVal().setVisibility(View.GONE);
            btnParStrPositionKran.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrPositionKran.getTVParamVal().setText("--");
            btnParStrPositionKran.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrPositionKran.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrPositionKran.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Even with an answer (state 2), the label is shown only when the last frame's status byte had
     * bit 0x02 set; otherwise "---" is shown. The value indexes KranPositionStr, valid range 0 to
     * 4.
     */
    private void PositionKranDop_disp(Animation anim) {
        if( GlobalParam.param[109].GetState() == 2 ){
            if (fl_is_connected_autokran2) {
                btnParStrPositionKranDop.getTVParamVal().setText(KranPositionStr[GlobalParam.param[109].GetVal()]);
            }
            else{
                btnParStrPositionKranDop.getTVParamVal().setText("---");
            }
            btnParStrPositionKranDop.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrPositionKranDop.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrPositionKranDop.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[109].GetState() == 1 ){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrPositionKranDop.getIVParamVal_wait().startAnimation(anim);
            btnParStrPositionKranDop.getTVParamVal().setVisibility(View.GONE);
            btnParStrPositionKranDop.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrPositionKranDop.getTVParamVal().setText("---");
            btnParStrPositionKranDop.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrPositionKranDop.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrPositionKranDop.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Redraws all twelve rows from their GlobalParam state. It is called from onCreate, after each
     * edit and after each accepted frame, and it reloads the rotate animations each time so a
     * fresh instance drives the spinners.
     */
    private void RefreshStateParam( ) {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        FiltPumpEn1_disp( anim );
        FiltPumpEn2_disp( anim );
        FiltPumpChange_disp( anim );
        ProtectFiltPumpEn_disp( anim );
        DolivEn_disp( anim );
        DolivAverage_disp( anim );
        DolivModeInv_disp( anim );
        DolivDur_disp( anim );
        DolivPause_disp( anim );
        HeatPrior_disp( anim );
        PositionKran_disp( anim );
        PositionKranDop_disp( anim );
    }

    private void SetDispParam( ) {
    }

    /////////////////////////////////////////////////////////////////
    ////            обработка принятой информации
    ////////////////////////////////////////////////////////////

    private   void ParsingAnswerServer(byte[] rx_mess){
        // The length is only logged. Fields are read at fixed offsets up to index 58, so a frame
        // shorter than 59 bytes throws ArrayIndexOutOfBoundsException.
        int mess_len = rx_mess.length;
        Log.v( TAG, String.format("mess_len = %d",mess_len) +" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );

        byte dt0 = rx_mess[15];                 // data_time
        byte dt1 = rx_mess[16];
        byte dt2 = rx_mess[17];
        byte dt3 = rx_mess[18];
        byte dt4 = rx_mess[19];
        byte dt5 = rx_mess[20];

        // Status flag byte; only bit 0x02 is used below, for the additional valve position.
        byte tec_state = rx_mess[58];

        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);  // вывод времени
        // Shows bytes 10, 9 and 8 in that order, separated by colons.
        TV_SP5Setting_Time.setText( MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]) );

        // Single-byte settings are widened by passing a zero first byte. Numeric settings (34, 28,
        // 36, 37) carry value, minimum and maximum in three consecutive byte pairs; for example,
        // param 34 uses bytes 28–29, 30–31 and 32–33. The trailing comments give each entry's
        // device address.
        GlobalParam.param[32].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[26]) );                      // 3572.1 Насос 1
        GlobalParam.param[33].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[27]) );                      // 3573.1  Насос 2
        GlobalParam.param[34].SetVal( MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]) );      // 3574.1  см.нас
        GlobalParam.param[34].SetValMin( MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]) );   // 3574.2
        GlobalParam.param[34].SetValMax( MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]) );   // 3574.3
        GlobalParam.param[35].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[34]) );                      // 3575.1  защита
        GlobalParam.param[29].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[35]) );                      // 3570.1  долив
        GlobalParam.param[31].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[36]) );                      // 3579.1  INV
        GlobalParam.param[28].SetVal( MyConvert.ConvByteToInt(rx_mess[37], rx_mess[38]) );      // 3560.1  долив уср.
        GlobalParam.param[28].SetValMin( MyConvert.ConvByteToInt(rx_mess[39], rx_mess[40]) );   // 3560.2
        GlobalParam.param[28].SetValMax( MyConvert.ConvByteToInt(rx_mess[41], rx_mess[42]) );   // 3560.3
        GlobalParam.param[36].SetVal( MyConvert.ConvByteToInt(rx_mess[43], rx_mess[44]) );      // 3576.1  долив длит.
        GlobalParam.param[36].SetValMin( MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]) );   // 3576.2
        GlobalParam.param[36].SetValMax( MyConvert.ConvByteToInt(rx_mess[47], rx_mess[48]) );   // 3576.3
        GlobalParam.param[37].SetVal( MyConvert.ConvByteToInt(rx_mess[49], rx_mess[50]) );      // 3577.1  долив пауза
        GlobalParam.param[37].SetValMin( MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52]) );   // 3577.2
        GlobalParam.param[37].SetValMax( MyConvert.ConvByteToInt(rx_mess[53], rx_mess[54]) );   // 3577.3
        GlobalParam.param[38].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[55]) );                      // 3578.1  приор.нагрев
        GlobalParam.param[90].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[56]) );                      // 3413.1  положение
        GlobalParam.param[109].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[57]) );                     // 3534.1  положение доп.

        // Example: a status byte of 0x03 sets the flag, and 0x01 clears it.
        if( (tec_state & 0x02) != 0 )  fl_is_connected_autokran2 = true;
        else                                fl_is_connected_autokran2 = false;

        // Normally every entry is marked answered and all rows are redrawn. If a write just set
        // the delay flag, this frame only clears the flag, so pending spinners stay until the next
        // frame.
        if( mBluetoothLeService.isFlDelayRefreshStatus() == false ) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Runs on the Timer thread and must not touch views; it only posts to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Stops each row's own timer; called from onStop together with timer.cancel before the
     * activity finishes.
     */
    private void btnFinish(){
        btnParStrFiltPumpEn1.TimerCancel();
        btnParStrFiltPumpEn2.TimerCancel();
        btnParStrFiltPumpChange.TimerCancel();
        btnParStrProtectFiltPumpEn.TimerCancel();
        btnParStrDolivEn.TimerCancel();
        btnParStrDolivAverage.TimerCancel();
        btnParStrDolivModeInv.TimerCancel();
        btnParStrDolivDur.TimerCancel();
        btnParStrDolivPause.TimerCancel();
        btnParStrHeatPrior.TimerCancel();
        btnParStrPositionKran.TimerCancel();
        btnParStrPositionKranDop.TimerCancel();
    }



    /**
     * mIsBound lets doUnbindService run its unbind only once per bind. mIsBounding is set when the
     * service connects and cleared on pause or disconnect, and onResume binds only while it is
     * false.
     */
    boolean  mIsBound = true;
    boolean  mIsBounding = false;
    AnimationDrawable   mAnimation;     // анимация для статуса подключения BLE

    @Override
    protected void onResume() {
        super.onResume();
        Log.v( TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
        // Binds on each resume after a pause or disconnect. ResendResume is called only if a
        // service from an earlier binding is still referenced.
        if( !mIsBounding ) doBindService();
        if(mBluetoothLeService!=null) { mBluetoothLeService.ResendResume(); }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v( TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
        // Clears both flags so the next onResume binds again, and pauses the service's resend
        // queue.
        fl_is_connected = false;
        mIsBounding =false;
        if(mBluetoothLeService!=null){  mBluetoothLeService.ResendPause();  }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Stopping ends this screen: the tick timer and row timers are cancelled and the activity
        // finishes, so it does not keep polling in the background.
        timer.cancel();
        btnFinish();
        Log.v( TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
        this.finish();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Unbinds if still bound. After an earlier unbind, mIsBound is already false and this does
        // nothing.
        doUnbindService();                          //отключение от службы;
    }

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. The connection result arrives
        // later in mServiceConnection, not within this call.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE );
        mIsBound = true;
        Log.v( TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
    }

    void doUnbindService() {
        if (mIsBound) {
            // The BLE link is closed before the connection is released, while the service
            // reference is still usable.
            if(mBluetoothLeService != null){  mBluetoothLeService.CloseBLE(); }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v( TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
        }
    }

    //Code to manage BluetoothService lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works because the service returns a local binder in the same process. The
            // callback is registered before OpenBLE, so events raised by opening have a receiver.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {  mBluetoothLeService.OpenBLE(); }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service's process goes away unexpectedly. Nulling the reference
            // makes the send and lifecycle paths skip service calls, and clearing mIsBounding lets
            // onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
}
