/*
 * Shows and edits the dosing-pump type for five channels (pH, Cl, o2, Floc, Alg) of the selected
 * Bluetooth LE device. onCreate sets shared GlobalParam values, builds one BtnParamString row per
 * channel and starts a 100 ms timer; onResume binds BluetoothLeService, whose connection callback
 * registers cbBLEServ and opens the link. Each reply from the device goes to ParsingAnswerServer,
 * which stores the five values in GlobalParam.param and redraws them through RefreshStateParam. A
 * user choice arrives in BtnParamStringCallback.callingBack, which sends a write frame through
 * SendReqSaveParam and shows a spinner until a later reply confirms the value. The delay flag kept
 * on the service links the two paths, so the first reply after a write does not end the wait too
 * early.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothGatt;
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
 * Lives only while visible: onStop cancels the timers and calls finish(), so returning to this
 * screen always builds a new instance through onCreate.
 */
public class ActivityJuniorProDosPumpType extends AppCompatActivity {
    public final String TAG = "ActivityJuniorProDosPumpType";

    /**
     * Copied into GlobalParam in onCreate; 27 is one more than the highest index
     * ParsingAnswerServer reads (rx_mess[26]).
     */
    private static final int LEN_WAIT_READ = 27; // Уст ожидание принятого сообщения
    private static final int LEN_WAIT_WRITE = 1; // Уст ожидание ответной записи

    private LinearLayout LL_JuniorProSetting_List;

    /**
     * Each row holds a value TextView and a wait ImageView, reached through getTVParamVal and
     * getIVParamVal_wait, and is tied to one index in GlobalParam.param.
     */
    private BtnParamString btnParStrDosPumpType_pH;    // Тип насоса pH
    private BtnParamString btnParStrDosPumpType_Cl;    // Тип насоса Cl
    private BtnParamString btnParStrDosPumpType_o2;    // Тип насоса o2
    private BtnParamString btnParStrDosPumpType_Floc;  // Тип насоса Floc
    private BtnParamString btnParStrDosPumpType_Alg;   // Тип насоса Alg

    private boolean flDelayRefreshStatus;

    //  Переменные обработчика таймера
    private Handler handler_tim;
    /**
     * Created in onCreate and cancelled in onStop; a cancelled java.util.Timer cannot be scheduled
     * again, which is one more reason the activity finishes on stop.
     */
    private Timer timer;

    /**
     * Taken from GlobalParam.BLE_Sel_Device, so a device must be selected before this activity
     * starts, otherwise onCreate fails on the getAddress call.
     */
    private String mDeviceAddress;
    private String mDeviceName;
    private int check_pos;
    private TextView mTextView;

    //  Переменные по работе с задачами BluetoothLeService
    private boolean fl_is_connected;

    private ArrayList<CheckBox> check_box_list;

    /**
     * Holds the running connect animation from IconConnectStateDisp state 0; it is replaced
     * whenever state 0 is shown again.
     */
    AnimationDrawable mAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_junior_pro_setting);
        //**************************************************************************************************************************************************************************************************************************************************************
        //  Инициализация параметров модуля.

        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        // Set in onCreate, before onResume binds the service, so the shared GlobalParam values
        // already describe this screen when the link opens.
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE;  //  Bluetooth характеристика текущего модуля

        //**************************************************************************************************************************************************************************************************************************************************************

        //  Установка обработчика таймера
        handler_tim = new Handler() {
            // The no-argument Handler binds to the looper of the thread that creates it, here the
            // main thread, so TimerTick can touch views even though the Timer thread triggers it.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // Zero delay and a 100 ms period: the first tick comes at once, then about ten times a
        // second until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        //  Получение и установка имени и mac адреса БК
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The shown name comes from ActivityMainWin, given the address and the name the device
        // reports.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Published globally so other screens and the service can see which device this screen
        // talks to.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        // Creates
        btnParStrDosPumpType_pH    = new BtnParamString(this, D_PARAM_NUM_PH, "pH (л/ч):", 19, GlobalParam.DosPumpType); // Тип насоса pH
        // All five rows use the same DosPumpType list as their choices; only the parameter index
        // and label differ. The index is passed back as id in callingBack, so it must match the
        // D_PARAM_NUM constants below.
        btnParStrDosPumpType_Cl    = new BtnParamString(this, D_PARAM_NUM_CL, "Cl (л/ч):", 19, GlobalParam.DosPumpType); // Тип насоса Cl
        btnParStrDosPumpType_o2    = new BtnParamString(this, D_PARAM_NUM_O2, "o2 (л/ч):", 19, GlobalParam.DosPumpType); // Тип насоса o2
        btnParStrDosPumpType_Floc  = new BtnParamString(this, D_PARAM_NUM_FLOC, "Floc (л/ч):", 19, GlobalParam.DosPumpType); // Тип насоса Floc
        btnParStrDosPumpType_Alg   = new BtnParamString(this, D_PARAM_NUM_ALG, "Alg (л/ч):", 19, GlobalParam.DosPumpType); // Тип насоса Alg

        // Adding
        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        // Rows are added in the order pH, Cl, o2, Floc, Alg, which sets their order on screen.
        LL_JuniorProSetting_List.addView(btnParStrDosPumpType_pH);   // Тип насоса pH
        LL_JuniorProSetting_List.addView(btnParStrDosPumpType_Cl);   // Тип насоса Cl
        LL_JuniorProSetting_List.addView(btnParStrDosPumpType_o2);   // Тип насоса o2
        LL_JuniorProSetting_List.addView(btnParStrDosPumpType_Floc); // Тип насоса Floc
        LL_JuniorProSetting_List.addView(btnParStrDosPumpType_Alg);  // Тип насоса Alg
        // The list stays hidden until TimerTick finds the service connected, so the user cannot
        // pick a value before a write could be sent.
        LL_JuniorProSetting_List.setVisibility(View.GONE);

        // Установка границ значений параметров
        GlobalParam.param[D_PARAM_NUM_PH].SetValMin(0);
        // Each of the five parameters gets a range from 0 up to the number of DosPumpType entries;
        // for a list of 4 entries the maximum is 4.
        GlobalParam.param[D_PARAM_NUM_PH].SetValMax(GlobalParam.DosPumpType.length);

        GlobalParam.param[D_PARAM_NUM_CL].SetValMin(0);
        GlobalParam.param[D_PARAM_NUM_CL].SetValMax(GlobalParam.DosPumpType.length);

        GlobalParam.param[D_PARAM_NUM_O2].SetValMin(0);
        GlobalParam.param[D_PARAM_NUM_O2].SetValMax(GlobalParam.DosPumpType.length);

        GlobalParam.param[D_PARAM_NUM_FLOC].SetValMin(0);
        GlobalParam.param[D_PARAM_NUM_FLOC].SetValMax(GlobalParam.DosPumpType.length);

        GlobalParam.param[D_PARAM_NUM_ALG].SetValMin(0);
        GlobalParam.param[D_PARAM_NUM_ALG].SetValMax(GlobalParam.DosPumpType.length);

        //  Инициализация класса обратной связи
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // The state of every parameter is reset before the first draw, so RefreshStateParam starts
        // from that reset state and not from what an earlier screen left in GlobalParam.
        GlobalParam.SetParamStateAllRCV();

        // The first draw also loads anim, which callingBack reuses; it must run before any
        // callback can fire.
        RefreshStateParam();

        //***************************************************************************************************
        //  Обработка нажатия на кнопку "Назад"
        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        // The header back button does the same as the system back key: release the service, then
        // open ActivityJuniorProService.
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any exception from unbinding or starting the activity is swallowed, so a failed
                // unbind still leaves the user on this screen without a crash.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProDosPumpType.this, ActivityJuniorProService.class);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
        //***************************************************************************************************

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so leaving happens only through the explicit intent;
        // onStop then finishes this activity.
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivityJuniorProService.class);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Отображение (анимация) состояния подключения bluetooth в текущем активити
    private synchronized void IconConnectStateDisp(int state) {

        //  find the image view that showing the image
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);

        // 0 starts the looping connect animation, 1 shows the connecting image, 2 the connected
        // image; any other value leaves the icon as it is.
        if (state == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast needs R.drawable.anim_connect to be an animation-list drawable, otherwise
            // it throws ClassCastException.
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }
    //**************************************************************************************************************************************************************************************************************************************************************

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  Callback управление BLE сервисом
    private BluetoothLeService mBluetoothLeService;

    /**
     * Callbacks the service calls into this activity; set on the service in onServiceConnected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] data) {   // Call back Пришла посылка от BLE для парсинга
            // Every frame the service hands over is parsed as this screen's reply layout; see
            // ParsingAnswerServer for the byte positions it needs.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {   // Call back опрос окончен
            // When the service reports the session over, the activity releases the service and
            // closes itself.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {   // Call back на отображение иконки состояния соединения
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {   // Call back на проверку соединения
            // Set here and cleared in onPause.
            fl_is_connected = true;
        }
    };
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Управление служебной BLE задачей
    boolean mIsBound = true;         // Привязан или нет сервис
    /**
     * True between onServiceConnected and onServiceDisconnected or onPause; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;     // Подключение или отключение от сервиса

    /**
     * Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected runs, so
     * every use of it elsewhere checks for null first.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();  // Связываемся с сервисом.
            // Callbacks are set before OpenBLE so no reply from the new link can arrive before
            // this activity is listening.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);     // Установка callback интерфейсов

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            // Marks the binding done; onResume reads this to avoid binding twice.
            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes SendReqSaveParam, TimerTick and the lifecycle methods
            // skip the service until it is bound again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    //**************************************************************************************************************************************************************************************************************************************************************

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Функция заполнения состояния параметров
    private static final int D_PARAM_NUM_PH    = 162;
    /**
     * Indexes into GlobalParam.param and ids given to the row buttons; callingBack tells the rows
     * apart by these values.
     */
    private static final int D_PARAM_NUM_CL    = 163;
    private static final int D_PARAM_NUM_O2    = 164;
    private static final int D_PARAM_NUM_FLOC  = 165;
    private static final int D_PARAM_NUM_ALG   = 166;

    /**
     * Spinner animation loaded in RefreshStateParam and reused by callingBack.
     */
    Animation anim;
    Animation anim_small;

    /**
     * Draws one row from its parameter state; the Cl, o2, Floc and Alg methods below repeat this
     * logic for their own row and index.
     */
    private void DosPumpType_pH_disp(Animation anim) {

        // State 2 shows the value as text and stops the spinner.
        if (GlobalParam.param[D_PARAM_NUM_PH].GetState() == 2) {
            // GetVal is used as an index into DosPumpType, so the stored value must lie between 0
            // and the list length minus one, or this throws ArrayIndexOutOfBoundsException.
            btnParStrDosPumpType_pH.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[D_PARAM_NUM_PH].GetVal()]);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[D_PARAM_NUM_PH].GetState() == 1) {
            // State 1 means a write is pending: the spinner repeats without end until a later
            // redraw clears it.
            anim.setRepeatCount(Animation.INFINITE);

            btnParStrDosPumpType_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            // Any state other than 1 or 2 shows "---" with no spinner.
            btnParStrDosPumpType_pH.getTVParamVal().setText("---");
            btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Same as the pH method, for the Cl row and D_PARAM_NUM_CL.
     */
    private void DosPumpType_Cl_disp(Animation anim) {

        if (GlobalParam.param[D_PARAM_NUM_CL].GetState() == 2) {
            btnParStrDosPumpType_Cl.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[D_PARAM_NUM_CL].GetVal()]);
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[D_PARAM_NUM_CL].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);

            btnParStrDosPumpType_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Cl.getTVParamVal().setText("---");
            btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Same as the pH method, for the o2 row and D_PARAM_NUM_O2.
     */
    private void DosPumpType_o2_disp(Animation anim) {

        if (GlobalParam.param[D_PARAM_NUM_O2].GetState() == 2) {
            btnParStrDosPumpType_o2.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[D_PARAM_NUM_O2].GetVal()]);
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[D_PARAM_NUM_O2].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);

            btnParStrDosPumpType_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_o2.getTVParamVal().setText("---");
            btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Same as the pH method, for the Floc row and D_PARAM_NUM_FLOC.
     */
    private void DosPumpType_Floc_disp(Animation anim) {

        if (GlobalParam.param[D_PARAM_NUM_FLOC].GetState() == 2) {
            btnParStrDosPumpType_Floc.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[D_PARAM_NUM_FLOC].GetVal()]);
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[D_PARAM_NUM_FLOC].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);

            btnParStrDosPumpType_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Floc.getTVParamVal().setText("---");
            btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Same as the pH method, for the Alg row and D_PARAM_NUM_ALG.
     */
    private void DosPumpType_Alg_disp(Animation anim) {

        if (GlobalParam.param[D_PARAM_NUM_ALG].GetState() == 2) {
            btnParStrDosPumpType_Alg.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[D_PARAM_NUM_ALG].GetVal()]);
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[D_PARAM_NUM_ALG].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);

            btnParStrDosPumpType_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosPumpType_Alg.getTVParamVal().setText("---");
            btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    //**************************************************************************************************************************************************************************************************************************************************************
    private void RefreshStateParam() {

        // The animation is reloaded on each call and stored in the anim field, so the callback
        // path always draws with the latest loaded instance.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // Тип насоса pH
        DosPumpType_pH_disp(anim);

        // Тип насоса Cl
        DosPumpType_Cl_disp(anim);

        // Тип насоса o2
        DosPumpType_o2_disp(anim);

        // Тип насоса Floc
        DosPumpType_Floc_disp(anim);

        // Тип насоса Alg
        DosPumpType_Alg_disp(anim);

    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  Callback
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Only callingBack acts; the string, command and goto callbacks do nothing on this screen.
         */
        @Override
        public void callingBackString(int id, byte[] value) {

        }

        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackGoto(int id) {

        }

        @Override
        public void callingBack(int id, int val) {
            // For the row picked, the new value is sent to its device address, the row is marked
            // pending (state 1) and redrawn so its spinner shows until a reply confirms the value.
            if (id == D_PARAM_NUM_PH) { // Тип насоса pH
                // Device addresses are not in the order of the indices: pH is 3394, Cl 3393, o2
                // 3396, Floc 3395, Alg 3397.
                SendReqSaveParam(3394, val);
                // State 1 is set after the send so the redraw below shows the spinner, not the old
                // value.
                GlobalParam.param[D_PARAM_NUM_PH].SetState(1);
                RefreshStateParam();
                DosPumpType_pH_disp(anim);  // Refresh
            } else if (id == D_PARAM_NUM_CL) {  // Тип насоса Cl
                SendReqSaveParam(3393, val);
                GlobalParam.param[D_PARAM_NUM_CL].SetState(1);
                RefreshStateParam();
                DosPumpType_Cl_disp(anim);  // Refresh
            } else if (id == D_PARAM_NUM_O2) {  // Тип насоса o2
                SendReqSaveParam(3396, val);
                GlobalParam.param[D_PARAM_NUM_O2].SetState(1);
                RefreshStateParam();
                DosPumpType_o2_disp(anim);  // Refresh
            } else if (id == D_PARAM_NUM_FLOC) {  // Тип насоса Floc
                SendReqSaveParam(3395, val);
                GlobalParam.param[D_PARAM_NUM_FLOC].SetState(1);
                RefreshStateParam();
                DosPumpType_Floc_disp(anim);  // Refresh
            } else if (id == D_PARAM_NUM_ALG) {  // Тип насоса Alg
                SendReqSaveParam(3397, val);
                GlobalParam.param[D_PARAM_NUM_ALG].SetState(1);
                RefreshStateParam();
                DosPumpType_Alg_disp(anim);  // Refresh
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    //**************************************************************************************************************************************************************************************************************************************************************
    // Вернем значение выбора
    private void SendReqSaveParam(int addr_elem, int value) {

        //  Отправка запроса на сохранение значения
        String BLE_password = GlobalParam.ble_password;
        // A 12-byte frame: device code, two zero bytes, five password bytes, then address and
        // value as big-endian 16-bit numbers. For addr_elem 3394 (0x0D42) and value 2 the last
        // four bytes are 0x0D, 0x42, 0x00, 0x02. The password must give at least five bytes, or
        // getBytes()[4] throws.
        byte data[] = new byte[]{GlobalParam.BLE_CODE_DEV_CURR,
                (byte) 0x00,
                (byte) 0x00,
                BLE_password.getBytes()[0],
                BLE_password.getBytes()[1],
                BLE_password.getBytes()[2],
                BLE_password.getBytes()[3],
                BLE_password.getBytes()[4],
                (byte) (addr_elem >> 8 & 0xFF),       // Адрес элемента (параметра)
                (byte) (addr_elem & 0xFF),            // Адрес элемента (параметра)
                (byte) (value >> 8 & 0xFF),           // Значение параметра
                (byte) (value & 0xFF),                // Значение параметра
        };

        // With no bound service nothing is sent and the delay flag is not set.
        if (mBluetoothLeService != null) {

            // The frame is queued only when the GATT link is connected; otherwise the choice is
            // dropped, but the flag below is still set.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothGatt.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // ParsingAnswerServer reads this flag: the next reply clears it without marking values
            // received, so a reply sent before the write was handled cannot stop the spinner with
            // an old value.
            mBluetoothLeService.setFlDelayRefreshStatus(true);  // Устанавливаем флаг - не обновлять статус контроллера, т.к. еще не были обработаны новые значения.
        }

    }
    //**************************************************************************************************************************************************************************************************************************************************************

    //**************************************************************************************************************************************************************************************************************************************************************
    //**************************************************************************************************************************************************************************************************************************************************************
    private void SetDispParam() {

    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Таймер
    void TimerTick() {

        // Runs on the main thread every 100 ms; once the service reports a connection the list is
        // shown, and nothing in this class hides it again.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
            }
        }

    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Задача для инициализации и обновления значений таймера
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread, which must not touch views, so it only posts an empty message
         * to handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Разбор посылки параметров от сервера
    private void ParsingAnswerServer(byte[] rx_mess) {

        // The frame needs at least 27 bytes, since indexes up to 26 are read; a shorter frame
        // throws ArrayIndexOutOfBoundsException here.
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte dig_davl0 = rx_mess[15];
        byte dig_temp0 = rx_mess[16];
        byte dig_pH = rx_mess[17];
        byte dig_Cl = rx_mess[18];
        byte dig_FTU = rx_mess[19];
        byte dig_mV = rx_mess[20];

        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // Shows bytes 10, 9 and 8 in that order, each turned to text by MyConvert and joined with
        // colons.
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        //  Сохранение параметров
        GlobalParam.param[D_PARAM_NUM_PH].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22])); // Тип насоса pH
        // Bytes 22 to 26 hold the pump types in the order pH, Cl, o2, Floc, Alg; each is passed to
        // ConvByteToInt with a zero first byte before being stored.
        GlobalParam.param[D_PARAM_NUM_CL].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23])); // Тип насоса Cl
        GlobalParam.param[D_PARAM_NUM_O2].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24])); // Тип насоса o2
        GlobalParam.param[D_PARAM_NUM_FLOC].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25])); // Тип насоса Floc
        GlobalParam.param[D_PARAM_NUM_ALG].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26])); // Тип насоса Alg

        // Example: after a write sets the flag, the first reply only clears it and the spinners
        // keep running; the second reply finds it false, marks all values received and redraws
        // them with the new types.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Завершение работы кнопки
    private void btnFinish() {

        // Тип насоса pH
        btnParStrDosPumpType_pH.TimerCancel();

        // Тип насоса Cl
        btnParStrDosPumpType_Cl.TimerCancel();

        // Тип насоса o2
        btnParStrDosPumpType_o2.TimerCancel();

        // Тип насоса Floc
        btnParStrDosPumpType_Floc.TimerCancel();

        // Тип насоса Alg
        btnParStrDosPumpType_Alg.TimerCancel();

    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Возобновление
    @Override
    protected void onResume() {
        // Binds again after any pause, because onPause clears mIsBounding.
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Skipped while a binding is already done, so onServiceConnected, which opens the link,
        // runs once per binding.
        if (!mIsBounding) {
            doBindService();
        }

        if(mBluetoothLeService != null){
            // When the service is still bound from before, its resend work is restarted here,
            // matching ResendPause in onPause.
            mBluetoothLeService.ResendResume();
        }

    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Приостановка
    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Cleared so the next onResume binds again.
        fl_is_connected = false;
        mIsBounding = false;

        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }

    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Останавливаем
    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the 100 ms tick, then the timer inside each row button.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Ends the activity on every stop, so onDestroy follows and releases the service.
        finish();
    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Удаление
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinding here covers every way out of the screen; doUnbindService does nothing when
        // mIsBound is already false, so a second call after the back button does no harm.
        doUnbindService();
    }

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Навязывание BLE сервиса данной форме
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
        // mServiceConnection.
        bindService(new Intent(this,
                        BluetoothLeService.class), mServiceConnection,
                BIND_AUTO_CREATE);

        // Set at once, before onServiceConnected runs, so doUnbindService can release a binding
        // that is still pending.
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }
    //**************************************************************************************************************************************************************************************************************************************************************

    //**************************************************************************************************************************************************************************************************************************************************************
    //  Отсоединение от сервиса (если подключен). Закрытие подключений к BLE..
    void doUnbindService() {

        // The flag guards unbindService, which throws IllegalArgumentException when the connection
        // is not bound.
        if (mIsBound) {

            if (mBluetoothLeService != null) {
                // The BLE link is closed before unbinding, while the service reference is still
                // set.
                mBluetoothLeService.CloseBLE();
            }

            // After this, onServiceDisconnected is not called for a normal unbind, so
            // mBluetoothLeService keeps its last reference until the activity goes.
            unbindService(mServiceConnection);  // Detach our existing connection.

            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        }

    }
    //**************************************************************************************************************************************************************************************************************************************************************

}
