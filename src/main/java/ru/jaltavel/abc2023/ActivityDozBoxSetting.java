/*
 * Shows and edits pool-dosing settings of the selected BLE device (pool volume, load, display
 * brightness) and links to two further screens. In onResume the activity binds BluetoothLeService,
 * which passes received frames through cbBLEServ to ParsingAnswerServer; that method stores the
 * values in GlobalParam.param slots 21, 22 and 23 and redraws the rows. Edits made on the
 * BtnParamString rows arrive in BtnParamStringCallback, which sends a write frame via
 * SendReqSaveParam and puts the edited slot into waiting state until a later frame refreshes it. A
 * 100 ms Timer posts to handler_tim so that TimerTick runs on the UI thread and reveals the list
 * once the service is connected. Every exit path unbinds the service before the next screen
 * starts.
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

public class ActivityDozBoxSetting extends AppCompatActivity {
    public final String TAG = "ActivityDozBoxSetting";
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    private LinearLayout LL_DozBoxSetting_List;
    private TextView mTextView;
    private int check_pos;
    private BtnParamString btnParStrVolBass;    // Объем бассейна
    private BtnParamString btnParStrLoadBass;   // Нагрузка
    private BtnParamString btnParStrBL_BR;      // Яркость дисплея
    private BtnParamString btnParStrGoFiltDoliv; // Переход на фильтрацию и доливы
    private BtnParamString btnParStrGoDosingInfo; // Переход на статистику дозации
    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;
    private boolean flDelayRefreshStatus;
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Expected reply length: ParsingAnswerServer reads bytes up to index 30, so a 31-byte frame is
     * exactly what it needs.
     */
    private final static int LEN_WAIT_READ = 31;
    private final static int LEN_WAIT_WRITE = 1;


    private Timer   timer;
    Handler handler_tim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These globals are shared across screens. SendReqSaveParam passes LEN_WAIT_WRITE_CURR to
        // the queue, so they must be set here, before any write.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;

        // создадим таймер, по которому проверяется связь с сервером
        handler_tim = new Handler() {
            // The handler was created in onCreate, so this runs on the UI thread and TimerTick may
            // touch views that the Timer thread must not.
            public void handleMessage(Message msg) {
                ActivityDozBoxSetting.this.TimerTick();
            }
        };

        // Устанавливаем таймер
        timer = new Timer();
        // The first tick fires at once and then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // GlobalParam.BLE_Sel_Device must already be set, since it is dereferenced here. Its
        // address is also published as currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Отрисовка
        btnParStrVolBass       = new BtnParamString(ActivityDozBoxSetting.this, 22, "Объем бассейна:", 2);
        // Rows 21, 22 and 23 are value rows whose ids match both the GlobalParam.param slots and
        // the ids checked in callingBack. Rows 27 and 11 are navigation rows handled in
        // callingBackGoto.
        btnParStrLoadBass      = new BtnParamString(ActivityDozBoxSetting.this, 21, "Нагрузка:", 19, GlobalParam.LoadPool);
        btnParStrGoFiltDoliv   = new BtnParamString(ActivityDozBoxSetting.this, 27, "ФИЛЬТРАЦИЯ И ДОЛИВ", 0);
        btnParStrGoDosingInfo  = new BtnParamString(ActivityDozBoxSetting.this, 11, "СТАТИСТИКА ДОЗАЦИИ", 0);
        btnParStrBL_BR         = new BtnParamString(ActivityDozBoxSetting.this, 23, "Яркость дисплея:", 2);
        LL_DozBoxSetting_List  = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrVolBass);
        LL_DozBoxSetting_List.addView(btnParStrLoadBass);
        LL_DozBoxSetting_List.addView(btnParStrGoFiltDoliv);
        LL_DozBoxSetting_List.addView(btnParStrGoDosingInfo);
        LL_DozBoxSetting_List.addView(btnParStrBL_BR);
        // Kept hidden until TimerTick sees a connected service, so the rows can't be tapped before
        // the link exists.
        LL_DozBoxSetting_List.setVisibility(View.GONE);     // поиск связи

        // The load value is used as an index into LoadPool, so its allowed range is tied to the
        // table size.
        GlobalParam.param[21].SetValMin(0);
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered through a static method of BtnParamString rather than per row. Edits from the
        // rows come back through this one callback object.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        // Sets the state of every param before the first draw; RefreshStateParam then draws each
        // row according to that state.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Кнопка "Назад"
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // обработчик кнопки
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinding before the next screen starts closes the BLE link first. Any exception
                // is ignored, so the click handler itself cannot crash the screen.
                try {
                    ActivityDozBoxSetting.this.doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxSetting.this, ActivityDozBoxESC.class);
                    ActivityDozBoxSetting.this.startActivity(intent);
                } catch (Exception ex) {
                }
            }
        });
    } // onCreate

    @Override
    public void onBackPressed(){
        // Follows the same path as the on-screen back button. super.onBackPressed is not called,
        // so ActivityDozBoxESC is opened explicitly instead of the default back behaviour.
        try {
            ActivityDozBoxSetting.this.doUnbindService();
            Intent intent = new Intent(ActivityDozBoxSetting.this, ActivityDozBoxESC.class);
            ActivityDozBoxSetting.this.startActivity(intent);
        } catch (Exception ex) {
        }
    } // onBackPressed


    /**
     * States other than 0, 1 and 2 leave the icon unchanged. In state 0 the background is cast to
     * AnimationDrawable, so anim_connect must be an animation drawable.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        // -----------------------
        if(state == 0) { // нет связи
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation= (AnimationDrawable)IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if(state == 1) { // идет соединение
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if(state == 2) { // соединился и принял первые данные
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    } // IconConnectStateDisp(int state)

    // -------------- Объем бассейна -----------------
    private void PoolValBass_disp(Animation anim) {
        // State 2 shows the value and stops the spinner, and state 1 hides the value behind a
        // spinning wait icon. Any other state shows a placeholder. The load and brightness methods
        // below follow the same three-way pattern.
        if(GlobalParam.param[22].GetState() == 2) { // можно отображать
            btnParStrVolBass.getTVParamVal().setText(GlobalParam.param[22].GetValStr());
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[22].GetState() == 1) { // на ожидании
            // The same Animation object is passed to all three rows, so its repeat setting applies
            // to every row spinning with it.
            anim.setRepeatCount(Animation.INFINITE);//бесконечно
            btnParStrVolBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolBass.getTVParamVal().setText("--.-");
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }
    } // PoolValBass_disp(Animation anim)

    // -------------- Нагрузка бассейна -----------------
    private void PoolLoad_disp(Animation anim) {
        if(GlobalParam.param[21].GetState() == 2) { // можно отображать
            // The device value is used directly as an index, so it must be below LoadPool.length
            // or the lookup throws.
            btnParStrLoadBass.getTVParamVal().setText(GlobalParam.LoadPool[GlobalParam.param[21].GetVal()]);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[21].GetState() == 1) { // на ожидании
            anim.setRepeatCount(Animation.INFINITE);//бесконечно
            btnParStrLoadBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrLoadBass.getTVParamVal().setText("--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }
    } // PoolLoad_disp(Animation anim)

    // -------------- Яркость дисплея -----------------
    private void PoolBL_BR_disp(Animation anim) {
        if(GlobalParam.param[23].GetState() == 2) { // можно отображать
            btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr());
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        } else if(GlobalParam.param[23].GetState() == 1) { // на ожидании
            anim.setRepeatCount(Animation.INFINITE);//бесконечно
            btnParStrBL_BR.getIVParamVal_wait().startAnimation(anim);
            btnParStrBL_BR.getTVParamVal().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            // Brightness uses "-" as its placeholder, unlike the "--.-" of the other two rows.
            btnParStrBL_BR.getTVParamVal().setText("-");
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
    } // PoolBL_BR_disp(Animation anim)

    // ---- обновляет индикацию всех параметров (актуальность и значение)
    private void RefreshStateParam() {
        // A fresh rotation animation is loaded on every refresh and handed to all three rows.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        PoolValBass_disp(anim);
        PoolLoad_disp(anim);
        PoolBL_BR_disp(anim);
    } // RefreshStateParam()

    /**
     * Builds a 12-byte write frame: device code, command 0, block 0, five password bytes, a
     * big-endian element address and big-endian data. ble_password must encode to at least five
     * bytes, or indexing throws. Example: d = 250 gives data bytes 0x00, 0xFA. For values above
     * 65535 only the low 16 bits are sent, because each byte cast keeps the low eight bits.
     */
    private void SendReqSaveParam(int addr_elem, int d) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte passw0 = str_passw[0];
        byte passw1 = str_passw[1];
        byte passw2 = str_passw[2];
        byte passw3 = str_passw[3];
        byte passw4 = str_passw[4];
        byte[] data = new byte[]{
                GlobalParam.BLE_CODE_DEV_CURR,
                (byte) 0, // команда
                (byte) 0, // блок данных 0
                passw0, passw1, passw2, passw3, passw4,
                (byte) ((addr_elem >> 8) & (byte) 0xFF), (byte) (addr_elem & (byte) 0xFF),
                (byte) ((d >> 8) & (byte) 0xFF), (byte) (d & (byte) 0xFF) // данные
        };
        // The frame is queued only while connected, but the delay flag is set whenever the service
        // is bound. ParsingAnswerServer therefore skips its next refresh either way.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Goes through the service's resend queue as a BLE write and expects
                // LEN_WAIT_WRITE_CURR bytes back.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    } // SendReqSaveParam(int addr_elem, int d)


    // ---------------------------------------------------------------------------
    private void SetDispParam() {
    }   // SetDispParam()

    //===============================================================================================================================
    //                                                       Timer
    //===============================================================================================================================

    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's background thread and only posts an empty message, leaving all view
         * work to handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    } // UpdateTimeTask extends TimerTask

    void TimerTick() {
        // Only reveals the list; this method never hides it again, so a later disconnect leaves
        // the rows visible.
        if(mBluetoothLeService !=null && mBluetoothLeService.isConnected()) {
            LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
        }
    } // TimerTick()

    // -------------------------------------------------
    // Парсинг данных пришедших с Сервера
    private void ParsingAnswerServer(byte[] rx_mess) {
        // The frame must hold at least 31 bytes, because indices 8 to 30 are read; this matches
        // LEN_WAIT_READ.
        int len_rx_mess = rx_mess.length;
        int rx_status = rx_mess[15];
        int rx_ph = rx_mess[16];
        int rx_chlor = rx_mess[17];
        int rx_pult = rx_mess[18];
        int rx_traip = rx_mess[19];
        int rx_level = rx_mess[20];
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // The time text joins bytes 10, 9 and 8, in that order, with colons.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));


        // Two-byte fields pass the lower index as the first argument of ConvByteToInt. Single-byte
        // fields at 27 to 30 pass zero as the first argument.
        int temp = MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]); // Объем бассейна
        GlobalParam.param[22].SetVal(temp);
        temp = MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]); // Объем бассейна минимальный
        GlobalParam.param[22].SetValMin(temp);
        temp = MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]); // Объем бассейна максимальный
        GlobalParam.param[22].SetValMax(temp);
        temp = MyConvert.ConvByteToInt((byte)0, rx_mess[27]); // Нагрузка
        GlobalParam.param[21].SetVal(temp);
        temp = MyConvert.ConvByteToInt((byte)0, rx_mess[28]); // Яркость экрана текущая
        GlobalParam.param[23].SetVal(temp);
        temp = MyConvert.ConvByteToInt((byte)0, rx_mess[29]); // Яркость экрана минимальная
        GlobalParam.param[23].SetValMin(temp);
        temp = MyConvert.ConvByteToInt((byte)0, rx_mess[30]); // Яркость экрана максимальная
        GlobalParam.param[23].SetValMax(temp);

        // A write sets the delay flag, so the first frame after it skips the redraw and only
        // clears the flag. The edited row therefore keeps its wait spinner. The following frame
        // marks all params ready and redraws them with the device's values.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();

            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    } // ParsingAnswerServer(byte[] rx_mess)

    // --------------------------------------------------------------------------
    private void btnFinish() {

        // Stops each row's own timer; called from onStop, so no row timer keeps running after the
        // screen stops.
        btnParStrVolBass.TimerCancel();
        btnParStrLoadBass.TimerCancel();
        btnParStrGoFiltDoliv.TimerCancel();
        btnParStrGoDosingInfo.TimerCancel();
        btnParStrBL_BR.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume binds again. A service that is already
        // connected gets ResendResume, the counterpart of ResendPause in onPause.
        if(!mIsBounding) doBindService();
        if(mBluetoothLeService !=null) mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService !=null) mBluetoothLeService.ResendPause();
    } // onPause()

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is created only in onCreate and cannot be restarted, so the activity finishes
        // here instead of waiting for a later resume.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound, so this does nothing if the back button or navigation has already
        // unbound.
        doUnbindService();
    }

    /**
     * Receives edits from the rows. For a value row, the id selects the device element address for
     * SendReqSaveParam and the param slot that is put into waiting state 1. For example, setting
     * the volume to 250 sends address 3110 with data bytes 0x00, 0xFA and spins the volume row
     * until a later frame refreshes it.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int val) {
            if(id == 22) {
                SendReqSaveParam(3110, val);
                GlobalParam.param[22].SetState(1);
                RefreshStateParam();
                PoolValBass_disp(anim);
            } else if(id == 21) {
                SendReqSaveParam(3250, val);
                GlobalParam.param[21].SetState(1);
                RefreshStateParam();
                PoolLoad_disp(anim);
            } else if(id == 23) {
                SendReqSaveParam(200, val);
                GlobalParam.param[23].SetState(1);
                RefreshStateParam();
                PoolBL_BR_disp(anim);
            }
        }
        @Override
        public void callingBackString(int id, byte[] str) {
        }
        @Override
        public void callingBackCommand(int id, int comm) {
        }
        @Override
        public void callingBackGoto(int id) {
            // Each navigation row unbinds first, so the next screen can open its own connection to
            // the service.
            if(id == 27) {
                // Переход на фильтрацию и доливы
                ActivityDozBoxSetting.this.doUnbindService();
                Intent intent = new Intent(ActivityDozBoxSetting.this, ActivityDozBoxFiltDoliv.class);
                ActivityDozBoxSetting.this.startActivity(intent);
            } else if(id == 11) {
                // Переход на статистику дозации
                ActivityDozBoxSetting.this.doUnbindService();
                Intent intent = new Intent(ActivityDozBoxSetting.this, ActivityDozBoxStatLog.class);
                ActivityDozBoxSetting.this.startActivity(intent);
            }
        }
    } // public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    //===============================================================================================================================
    //                                                       Service
    //===============================================================================================================================
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] data_serv) {
            // Called by the service with each received frame, which must satisfy
            // ParsingAnswerServer's 31-byte minimum.
            ParsingAnswerServer(data_serv);
        }// void cb_SendToParse(byte[] data_serv)

        @Override
        public void cb_Finish() {
            // The service can end this screen: it unbinds first, then closes the activity.
            doUnbindService();
            finish();
        } // void cb_Finish()

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        } // void cb_IconState(int state)

        @Override
        public void cb_IsConn() {
            // Set here and cleared in onPause.
            fl_is_connected = true;
        }// void cb_IsConn()
    };
    /**
     * Starts true and is set again on every bind. doUnbindService clears it, so repeated unbind
     * calls become no-ops instead of reaching unbindService twice.
     */
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(ActivityDozBoxSetting.this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    } // void doBindService()

    void doUnbindService() {
        if (mIsBound) {
            // The BLE link is closed while the service reference is still valid, before the
            // connection is detached.
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    } // void doUnbindService()

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder cast assumes the service runs in this process. The callback is
            // registered before OpenBLE, so events caused by opening reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nulling the reference makes TimerTick and SendReqSaveParam skip the service until it
            // connects again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
}
