/*
 * Shows and edits three device settings held in GlobalParam.param slots 179, 180 and 181 over a
 * BLE link. onCreate builds one BtnParamString row per slot, starts a 100 ms UI tick and sets the
 * global read/write lengths and characteristic, while onResume binds BluetoothLeService. Incoming
 * frames reach ParsingAnswerServer through the cbBLEServ callback, which stores values into the
 * shared param array and redraws the rows through RefreshStateParam. A row edit goes through
 * BtnParamStringCallback to SendReqSaveParam, which queues a write frame and marks the slot as
 * waiting until a later frame brings a value. Leaving the screen unbinds the service and starts
 * the activity named by the "lastActivity" extra.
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

public class ActivityDetAlSens_Cl extends AppCompatActivity {
    public final String TAG = "ActivityDetAlSens_Cl";

    /**
     * Minimum accepted frame length: ParsingAnswerServer drops shorter frames, so reads up to
     * index 34 stay in bounds; onCreate also copies it into GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 35;
    private static final int LEN_WAIT_WRITE = 1;

    private Timer timer;
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;

    private boolean flDelayRefreshStatus;
    /**
     * Set true by cb_IsConn and cleared in onPause; nothing in this class reads it.
     */
    private boolean fl_is_connected = false;

    private TextView mTextView;
    AnimationDrawable mAnimation;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>(); // список checkbox

    private LinearLayout LL_DozBoxSetting_List;

    private BtnParamString btnParStrDetAlSensEn_Cl;
    private BtnParamString btnParStrDetAlSensDur_Cl;
    private BtnParamString btnParStrDetAlSensDelta_Cl;

    private Handler handler_tim; // обработчик таймера
    Animation anim;
    Animation anim_small;
    private int check_pos;
    private String mLastAct;

    /**
     * Setup order matters: the global lengths and characteristic are set before any binding
     * happens in onResume. Every slot is marked as awaiting data and drawn before the list is
     * shown. The list stays GONE until TimerTick sees a live connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);        // установим вид (файл activity_doz_box_setting.xml)

        Intent intent = getIntent();
        mLastAct = intent.getStringExtra("lastActivity");

        // These globals are shared with the service and other screens, so each screen overwrites
        // them with its own frame sizes when it is created.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DET_AL_SENS_CL;

        // The Handler is created on the main thread, so TimerTick runs there even though the Timer
        // fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        this.timer = new Timer();
        // Fires immediately and then every 100 ms until onStop cancels the timer.
        this.timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // заголовок с именем и адресом
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);


        // Each row carries the param index (179, 180 or 181) that callingBack later receives as
        // its id; the first row also gets GlobalParam.OnOffStr as its list of choices.
        btnParStrDetAlSensEn_Cl = new BtnParamString(this, 179, "Опр.неиспр:", 19, GlobalParam.OnOffStr);
        btnParStrDetAlSensDur_Cl = new BtnParamString(this, 180, "Период:", 2);
        btnParStrDetAlSensDelta_Cl = new BtnParamString(this, 181, "Дельта:", 2);


        LL_DozBoxSetting_List =  findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxSetting_List.addView(btnParStrDetAlSensEn_Cl);
        LL_DozBoxSetting_List.addView(btnParStrDetAlSensDur_Cl);
        LL_DozBoxSetting_List.addView(btnParStrDetAlSensDelta_Cl);

        // видимость скрыта, пока не соединимся с BLE
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        ActivityDetAlSens_Cl.BtnParamStringCallback ParamStringCB = new ActivityDetAlSens_Cl.BtnParamStringCallback();
        // Registers the handler that turns a row edit into a device write.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Puts every parameter into the waiting state, so the rows show spinners until the first
        // frame is parsed.
        GlobalParam.SetParamStateAllRCV(); // все параметры ждут получения, выключить управляющие кнопки
        RefreshStateParam();

        // кнопка стрелка назад
        ImageButton IB_DozBoxSetting_Back;
        IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // The back arrow repeats onBackPressed with the steps swapped: it unbinds first and then
        // picks the target from mLastAct, falling back to ActivityDozBoxDosingMode for any
        // unmatched name.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intentNext=null;
                    doUnbindService();
                    if (mLastAct.equalsIgnoreCase("ActivityDozBoxDosingMode"))
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityDozBoxDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityACCDosingMode"))
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityACCDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP5DosingMode"))
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivitySP5DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP3DosingMode"))
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivitySP3DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivitySP10DosingMode"))
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivitySP10DosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorProDosingMode"))
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityJuniorProDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityJuniorDosingMode"))
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityJuniorDosingMode.class);
                    else if (mLastAct.equalsIgnoreCase("ActivityDominatorDosingMode"))
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityDominatorDosingMode.class);
                    else
                        intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityDozBoxDosingMode.class);

                    startActivity(intentNext);

                } catch (Exception e) {

                }
            }
        });


    }

    /**
     * Instead of popping the back stack, this starts the screen named by the "lastActivity" extra,
     * matched without regard to case. Any name not in the chain falls back to
     * ActivityDozBoxDosingMode. The service is unbound first, and mIsBound keeps a later
     * doUnbindService in onDestroy from unbinding twice.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intentNext=null;
            if (mLastAct.equalsIgnoreCase("ActivityDozBoxDosingMode"))
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityDozBoxDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityACCDosingMode"))
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityACCDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP5DosingMode"))
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivitySP5DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP3DosingMode"))
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivitySP3DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivitySP10DosingMode"))
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivitySP10DosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorProDosingMode"))
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityJuniorProDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityJuniorDosingMode"))
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityJuniorDosingMode.class);
            else if (mLastAct.equalsIgnoreCase("ActivityDominatorDosingMode"))
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityDominatorDosingMode.class);
            else
                intentNext = new Intent(ActivityDetAlSens_Cl.this, ActivityDozBoxDosingMode.class);

            startActivity(intentNext);

        } catch (Exception e) {

        }
    }

    // иконка состояния соединения
    // аргумент: 0 - соединяемся, 1 - рвем связь, 2 - связь есть
    private synchronized void IconConnectStateDisp(int state) {
        // Any state other than 0, 1 or 2 leaves the icon unchanged; only state 0 uses an animated
        // drawable, which has to be started explicitly.
        ImageView IV_DozBoxSetting_StateConnect;

        IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (state == 0) {
            // устновка анимации соединения
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws slot 179 by its state code: 2 shows the received value, 1 shows a rotating wait icon,
     * and anything else shows dashes.
     */
    private void DetAlSensEn_Cl_disp(Animation anim)
    {
        if (GlobalParam.param[179].GetState() == 2)
        {
            // значение принято, убираем анимацию если она была
            int onOffIdx = GlobalParam.param[179].GetVal();
            if (onOffIdx >= 0 && onOffIdx < GlobalParam.OnOffStr.length)
                btnParStrDetAlSensEn_Cl.getTVParamVal().setText(GlobalParam.OnOffStr[onOffIdx]);
            else
                btnParStrDetAlSensEn_Cl.getTVParamVal().setText("---");
            btnParStrDetAlSensEn_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensEn_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensEn_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[179].GetState() == 1)
        {
            // ждем значение с устройства, запускаем анимацию ожидания приема
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDetAlSensEn_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDetAlSensEn_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDetAlSensEn_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            // значение не действительно, выводим прочерки
            btnParStrDetAlSensEn_Cl.getTVParamVal().setText("---");
            btnParStrDetAlSensEn_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensEn_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensEn_Cl.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * Same three-state drawing as slot 179, but the text comes from GetValStr and an invalid value
     * shows two dashes.
     */
    private void DetAlSensDur_Cl_disp(Animation anim)
    {
        if (GlobalParam.param[180].GetState() == 2)
        {
            // значение принято, убираем анимацию если она была
            btnParStrDetAlSensDur_Cl.getTVParamVal().setText(GlobalParam.param[180].GetValStr());
            btnParStrDetAlSensDur_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDur_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDur_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[180].GetState() == 1)
        {
            // ждем значение с устройства, запускаем анимацию ожидания приема
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDetAlSensDur_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDetAlSensDur_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDetAlSensDur_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            // значение не действительно, выводим прочерки
            btnParStrDetAlSensDur_Cl.getTVParamVal().setText("--");
            btnParStrDetAlSensDur_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDur_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDur_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing for slot 181, with text from GetValStr and two dashes when the
     * value is not valid.
     */
    private void DetAlSensDelta_Cl_disp(Animation anim)
    {
        if (GlobalParam.param[181].GetState() == 2)
        {
            // значение принято, убираем анимацию если она была
            btnParStrDetAlSensDelta_Cl.getTVParamVal().setText(GlobalParam.param[181].GetValStr());
            btnParStrDetAlSensDelta_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDelta_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDelta_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[181].GetState() == 1)
        {
            // ждем значение с устройства, запускаем анимацию ожидания приема
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDetAlSensDelta_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrDetAlSensDelta_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrDetAlSensDelta_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            // значение не действительно, выводим прочерки
            btnParStrDetAlSensDelta_Cl.getTVParamVal().setText("--");
            btnParStrDetAlSensDelta_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDetAlSensDelta_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDetAlSensDelta_Cl.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * Reloads both rotation animations on every call and redraws all three rows, so a row in state
     * 1 gets a fresh infinite spinner each time.
     */
    private void RefreshStateParam()
    {
        // подгрузим анимации ожидания приема
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // обновим состояние всех параметров за один проход
        DetAlSensEn_Cl_disp(anim);
        DetAlSensDur_Cl_disp(anim);
        DetAlSensDelta_Cl_disp(anim);
    }

    // отправка запроса на сохранение параметра
    private void SendReqSaveParam(int addr_elem, int value) {
        // The password must be at least five bytes long, or indexing it throws before any frame is
        // built.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];

        // формируем запрос
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR,
                0x00, 0x00,
                pass0, pass1, pass2, pass3, pass4,
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF), // Номер элемента
                (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)
        };


        if (mBluetoothLeService != null) {
            // The write is only queued while the link reports STATE_CONNECTED; when it is not, the
            // frame is dropped.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // ставим в очередь отправки запрос на запись
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // This flag is raised whenever the service exists, even if nothing was queued.
            // ParsingAnswerServer then skips one display refresh, so the slot keeps its waiting
            // state through the next frame.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }

    }


    private void SetDispParam() {

    }


    // обработчик таймера
    void TimerTick() {
        // The list is made visible once a connection is seen; nothing here hides it again if the
        // link drops.
        if (mBluetoothLeService != null)
        {
            // если есть подключение, покажем все параметры
            if (mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    // разбор данных, поступивших с сервера (расшифровка принятого кадра)
    private void ParsingAnswerServer(byte[] rx_mess) {
        // The layout is fixed. Bytes 8 to 10 are shown as a time in reverse order (10:9:8), and
        // byte 22 alone holds slot 179. Slots 180 and 181 each take six bytes: value, minimum and
        // maximum, as byte pairs passed to ConvByteToInt with the earlier byte first.
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (mess_len < LEN_WAIT_READ) return; // кадр короче ожидаемого, пропускаем

            byte byte15 = rx_mess[15];
            byte byte16 = rx_mess[16];
            byte byte17 = rx_mess[17];
            byte byte18 = rx_mess[18];
            byte byte19 = rx_mess[19];
            byte byte20 = rx_mess[20];

            TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
            TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                    MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                    MyConvert.ConvByteToStr(rx_mess[8]));

            // значение параметра
            GlobalParam.param[179].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
            GlobalParam.param[180].SetVal(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]));
            // минимальное значение параметра
            GlobalParam.param[180].SetValMin(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]));
            // максимальное значение параметра
            GlobalParam.param[180].SetValMax(MyConvert.ConvByteToInt(rx_mess[27], rx_mess[28]));

            GlobalParam.param[181].SetVal(MyConvert.ConvByteToInt(rx_mess[29], rx_mess[30]));
            // минимальное значение параметра
            GlobalParam.param[181].SetValMin(MyConvert.ConvByteToInt(rx_mess[31], rx_mess[32]));
            // максимальное значение параметра
            GlobalParam.param[181].SetValMax(MyConvert.ConvByteToInt(rx_mess[33], rx_mess[34]));


            // When no write is pending, every slot is marked received and all rows are redrawn.
            // When a write just happened, the values are still stored but the rows are not
            // redrawn; the flag is cleared so the next frame triggers the refresh.
            if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
                // все значения получены, обновим дисплей
                GlobalParam.SetParamStateAllYes();
                RefreshStateParam(); // обновим состояние всех параметров за один проход
            } else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops each row's own timer so none keeps running after the screen stops.
     */
    private void btnFinish() {
        btnParStrDetAlSensEn_Cl.TimerCancel();
        btnParStrDetAlSensDur_Cl.TimerCancel();
        btnParStrDetAlSensDelta_Cl.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is only true after onServiceConnected, and onPause resets it, so each resume
        // binds again.
        if (mIsBounding == false) doBindService();
        if (mBluetoothLeService != null) {
            // On the first resume the service is usually not connected yet, so this only takes
            // effect on later resumes.
            mBluetoothLeService.ResendResume(); // снимаем приостановку очереди отправки
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Both flags are dropped here, which makes the next onResume bind again and wait for a new
        // cb_IsConn.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause(); // приостанавливаем очередь отправки
        }
    }

    /**
     * The timer is cancelled and cannot be rescheduled, so the activity finishes itself here;
     * coming back to this screen always creates a new instance through onCreate.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Runs after the back paths as well; the mIsBound check in doUnbindService makes that
        // second call do nothing.
        super.onDestroy();
        doUnbindService();
    }


    // ==== управление сервисом BLE ====
    boolean mIsBound = true;
    /**
     * True only between onServiceConnected and the next onPause or service disconnect; onResume
     * reads it to decide whether to bind.
     */
    boolean mIsBounding = false;

    void doBindService() {

        // The service is created if needed, and its reference arrives later in onServiceConnected,
        // so mBluetoothLeService can still be null right after this call.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // The BLE link is closed through the service before unbinding, and clearing mIsBound turns
        // repeated calls into no-ops.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * These are the service's hooks into this screen: received frames go to the parser, connection
     * icon updates are drawn, the connected flag is set, and a finish request unbinds and closes
     * the activity.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] txValue) {
            // расшифровка кадра
            ParsingAnswerServer(txValue);
        }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is installed before OpenBLE, so frames and icon updates produced while
            // opening already reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes SendReqSaveParam and TimerTick skip their service calls
            // until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    // задача таймера, вызывающая TimerTick через handler_tim
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Views are not touched on the timer thread; an empty message is posted so that
            // handler_tim calls TimerTick on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    public class BtnParamStringCallback
            implements BtnParamString.InterfaceBtnParamString {

        public BtnParamStringCallback() {
        }

        /**
         * Maps each row id to a device register: 179 to 3775, 180 to 3776 and 181 to 3777. The new
         * value is sent, the slot is set to state 1 so its row spins, and the rows are redrawn.
         * Ids other than these three are ignored.
         */
        public void callingBack(int id, int val){
            // обработчик нажатия на любую кэпку
            if (id == 179)
            {
                SendReqSaveParam(3775, val);
                GlobalParam.param[179].SetState(1); // ждем ответа на посланный запрос
                RefreshStateParam();
                DetAlSensEn_Cl_disp(anim);
            }
            else if (id == 180)
            {
                SendReqSaveParam(3776, val);
                GlobalParam.param[180].SetState(1); // ждем ответа на посланный запрос
                RefreshStateParam();
                DetAlSensDur_Cl_disp(anim);
            }
            else if (id == 181)
            {
                SendReqSaveParam(3777, val);
                GlobalParam.param[181].SetState(1); // ждем ответа на посланный запрос
                RefreshStateParam();
                DetAlSensDelta_Cl_disp(anim);
            }

        }

        /**
         * Rows on this screen only report value changes, so the command, goto and string callbacks
         * do nothing.
         */
        public void callingBackCommand(int id, int cmd){}


        public void callingBackGoto(int id){}
        public void callingBackString(int id, byte[] str){}
    }

}
