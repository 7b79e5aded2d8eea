/*
 * Shows a service menu for the Bluetooth LE device picked on an earlier screen, keeps the device
 * clock and the language setting on screen, and sends write requests for them. onResume binds
 * BluetoothLeService. The connection callback registers cbBLEServ and opens the link, and from
 * then on every received frame goes to ParsingAnswerServer, which fills shared GlobalParam entries
 * and redraws the clock row and the language row. A 100 ms timer reveals the menu once the service
 * reports a connection. Row taps arrive through BtnParamStringCallback, which either builds a
 * write frame or unbinds the service and opens another activity.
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

public class ActivitySP3Service extends AppCompatActivity {

    ///////////////////////////////////////////////////////////////////////
    // виджеты для настройки
    private BtnParamString btnParStrGoCalibr;
    private BtnParamString btnParStrGoBandSend;
    private BtnParamString btnParStrGoVolumeDosing;
    private BtnParamString btnParStrGoDosingMode;
    private BtnParamString btnParStrGoIonSet;
    private BtnParamString btnParStrGoViewParam;
    private BtnParamString btnParStrGoForseMode;
    private BtnParamString btnParStrGoDosPumpType;
    private BtnParamString btnParStrGoWashingDuration;
    /**
     * Row id 40: its name text is overwritten with the device time and date on every received
     * frame, and a tap on it sends params 40 to 45 back to the device.
     */
    private BtnParamString btnParStrDateTime;

    private BtnParamString btnParStrGoPassAdj;
    private BtnParamString btnParStrGoPassService;
    private BtnParamString btnParStrGoAlarmLog;
    private BtnParamString btnParStrGoSetPerifery;
    private BtnParamString btnParStrGoRemoteControl;

    /**
     * Row id 39 lists the GlobalParam.Language names; its value is the index of the selected name.
     */
    private BtnParamString btnParStrLanguage;
    private BtnParamString btnParStrSetDefault;
    ///////////////////////////////////////////////////////////////////////

    private static final int LEN_WAIT_READ = 22;
    /**
     * Both lengths are copied into GlobalParam in onCreate. The read length of 22 matches the
     * parser, which reads up to rx_mess[21], so a frame must hold at least 22 bytes.
     */
    private static final int LEN_WAIT_WRITE = 1;

    private boolean flDelayRefreshStatus;

    /**
     * Stays GONE until TimerTick sees a connected service, so rows cannot be tapped before a link
     * exists.
     */
    private LinearLayout LL_SP3Service_List;

    /**
     * The Timer thread only posts an empty message here; the Handler then runs TimerTick on the
     * thread that created it.
     */
    private Handler handler_tim;
    private Timer timer;

    private TextView mTextView;

    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;

    /**
     * anim is reloaded by every RefreshStateParam and drives the language row's waiting spinner.
     */
    AnimationDrawable mAnimation;
    Animation anim, anim_small;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    public final String TAG = "ActivitySP3Service";

    //-------------------------------------------------------------
    // сервис
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] bt) {
            // Every frame the service hands over is parsed at once; the parser reads fixed
            // offsets, so the frame must be at least 22 bytes long.
            ParsingAnswerServer(bt);
        }
        @Override
        public void cb_Finish() {
            // Unbinding before finish() also closes the BLE link, through doUnbindService.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int icon_state) {
            // Forwards the service's connection state to the header icon; the mapping of values is
            // in IconConnectStateDisp.
            IconConnectStateDisp(icon_state);
        }
        @Override
        public void cb_IsConn() {
            // Set by the service callback and cleared again in onPause.
            fl_is_connected = true;
        }
    };

    /**
     * Cleared in onPause; the shown code does not read it elsewhere.
     */
    private boolean fl_is_connected = false;
    /**
     * mIsBound guards doUnbindService so unbindService runs once per bind; doBindService sets it
     * again. mIsBounding tells onResume whether a new bind is needed.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    /**
     * Binding happens in onResume, so this runs after onCreate has already filled GlobalParam and
     * built the rows.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The local binder hands back the service instance, and the activity calls it directly
            // from here on.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE, so frames that arrive right after
            // opening already reach ParsingAnswerServer.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                // open BLE
                mBluetoothLeService.OpenBLE();
            }
            // Marks that a bind succeeded, so onResume does not bind a second time until onPause
            // clears this flag.
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes the null checks in TimerTick and the send paths skip
            // their work until the service is connected again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    //-------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // задаются константы для контроля надежности приема и передачи данных
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        // These globals are set before onResume binds the service, so they are already in place
        // when the connection opens. BLE_CHARACT_CURR selects the GATT characteristic used by this
        // screen.
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

        // таймер
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Runs at once and then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // BLE_Sel_Device must already be set by the screen that opened this one; its address also
        // becomes the shared currDeviceAddress.
        String address = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceAddress = address;
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Service_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Service_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Service_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Service_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the row id. callingBackGoto receives ids 4 to 34 and 200, and
        // callingBack receives 39 and 40, so every id here must match a branch in
        // BtnParamStringCallback.
        btnParStrGoCalibr = new BtnParamString(this, 4, "КАЛИБРОВКА ЗОНДОВ", 0);
        btnParStrGoBandSend = new BtnParamString(this, 5, "ДИАПАЗОНЫ УСТАВОК", 0);
        btnParStrGoVolumeDosing = new BtnParamString(this, 6, "ОБЪЕМЫ ДОЗИРОВОК", 0);
        btnParStrGoDosingMode = new BtnParamString(this, 7, "РЕЖИМЫ ДОЗИРОВАНИЯ", 0);
        btnParStrGoIonSet = new BtnParamString(this, 32, "НАСТРОЙКА ИОНИЗ.", 0);
        btnParStrGoViewParam = new BtnParamString(this, 33, "ОТОБРАЖЕНИЕ ПАРАМ.", 0);
        btnParStrGoForseMode = new BtnParamString(this, 9, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.", 0);
        btnParStrGoDosPumpType = new BtnParamString(this, 34, "ТИП ДОЗ. НАСОСОВ", 0);
        btnParStrGoWashingDuration = new BtnParamString(this, 10, "ИНТЕРВАЛЫ ПРОМЫВКИ", 0);
        // Empty label because ParsingAnswerServer writes the time and date into the name text
        // after each frame.
        btnParStrDateTime = new BtnParamString(this, 40, "", 8);

        btnParStrGoPassAdj = new BtnParamString(this, 13, "ПАРОЛЬ НАСТРОЙКИ", 0);
        btnParStrGoPassService = new BtnParamString(this, 14, "ПАРОЛЬ СЕРВИС", 0);
        btnParStrGoAlarmLog = new BtnParamString(this, 12, "СПИСОК СОБЫТИЙ", 0);
        // This constructor form also takes the Language array, which the row uses as its list of
        // choices.
        btnParStrLanguage = new BtnParamString(this, 39, "Language:", 19, GlobalParam.Language);
        btnParStrGoSetPerifery = new BtnParamString(this, 29, "НАСТРОЙКА ПЕРИФЕРИИ", 0);
        btnParStrGoRemoteControl = new BtnParamString(this, 26, "УДАЛЕННОЕ УПРАВЛЕНИЕ", 0);
        btnParStrSetDefault = new BtnParamString(this, 200, "УСТ. ПО УМОЛЧАНИЮ", 0);

        LL_SP3Service_List = findViewById(R.id.LL_SP3Setting_List);
        // Rows appear in the order they are added here.
        LL_SP3Service_List.addView(btnParStrGoCalibr);
        LL_SP3Service_List.addView(btnParStrGoBandSend);
        LL_SP3Service_List.addView(btnParStrGoVolumeDosing);
        LL_SP3Service_List.addView(btnParStrGoDosingMode);
        LL_SP3Service_List.addView(btnParStrGoIonSet);
        LL_SP3Service_List.addView(btnParStrGoViewParam);
        LL_SP3Service_List.addView(btnParStrGoForseMode);
        LL_SP3Service_List.addView(btnParStrGoDosPumpType);
        LL_SP3Service_List.addView(btnParStrGoWashingDuration);
        LL_SP3Service_List.addView(btnParStrDateTime);
        LL_SP3Service_List.addView(btnParStrGoPassAdj);
        LL_SP3Service_List.addView(btnParStrGoPassService);
        LL_SP3Service_List.addView(btnParStrGoAlarmLog);
        LL_SP3Service_List.addView(btnParStrGoSetPerifery);
        LL_SP3Service_List.addView(btnParStrGoRemoteControl);
        LL_SP3Service_List.addView(btnParStrSetDefault);
        // Hidden until connected; TimerTick makes it visible and nothing in this class hides it
        // again.
        LL_SP3Service_List.setVisibility(View.GONE);

        // формирование данных
        GlobalParam.param[39].SetValMin(0);
        GlobalParam.param[39].SetValMax(GlobalParam.Language.length);

        // функция callback для виджета данных
        BtnParamString.InterfaceBtnParamString ParamStringCB = new BtnParamStringCallback();
        // Registers the handler for all row events. Taps on any row end up in the methods of
        // BtnParamStringCallback below.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Puts every parameter into the state set by SetParamStateAllRCV before the first draw,
        // and RefreshStateParam then shows the language row according to that state.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam(); // работа с параметрами, которые должны отобразиться

        ImageButton IB_SP3Service_Back = findViewById(R.id.IB_SP3Setting_Back);
        // Same path as the system back key: the service is unbound first and ActivitySP3ESC is
        // opened. Exceptions are swallowed so a failed unbind does not block navigation.
        IB_SP3Service_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService(); // передаю на unkBind to another activity
                    Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3ESC.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }


    /**
     * super.onBackPressed is not called, so back does not finish this screen directly; onStop
     * calls finish once the next activity covers it.
     */
    @Override
    public void onBackPressed()
    {
        try {
        // goto next activity
        doUnbindService(); // передаю на unkBind to another activity
        Intent intent = new Intent(this, ActivitySP3ESC.class);
        startActivity(intent);

        } catch (Exception e) {
        }
    }



    // состояние соединения
    private synchronized void IconConnectStateDisp(int icon_state) {
        // 0 starts the animated connecting drawable, 1 and 2 set static images, and any other
        // value leaves the icon as it is.
        ImageView IV_SP3Service_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        if (icon_state == 0) {
            IV_SP3Service_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP3Service_StateConnect.getBackground();
            mAnimation.start();
        } else if (icon_state == 1) {
            IV_SP3Service_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (icon_state == 2) {
            IV_SP3Service_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }


    // фунция отображения названий языка
    private void Language_disp (Animation  anim) {
        // обновление списка
        if (GlobalParam.param[39].GetState() == 2) {
            // получено, отображается нормально
            btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
            // State 2 uses the parameter value as an index into Language, so that value must stay
            // within 0 to length minus 1. Example: a value of 1 shows Language[1].
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation(); // анимация не нужна
        } else if (GlobalParam.param[39].GetState() == 1) {
            // ожидание получени
            anim.setRepeatCount(Animation.INFINITE);
            // The spinner repeats without end until a later call reaches a branch that runs
            // clearAnimation.
            btnParStrLanguage.getIVParamVal_wait().startAnimation(anim);
            btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            // дисплей тире, можжно исчезнуть
            btnParStrLanguage.getTVParamVal().setText("-");
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation(); // анимация не нужна
        }
    }

    /**
     * Loads fresh animation objects on each call and passes the new anim to Language_disp, so the
     * spinner restarts from its first frame.
     */
    private void RefreshStateParam() {
        // анимация
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // формирование выводимых данных на дисплей
        Language_disp(anim);
    }

    // посылкв запроса о записи параметра
    private void SendReqSaveParam(int id_reg, int val2) {
        // Frame layout: byte 0 device code, bytes 1 and 2 zero, bytes 3 to 7 the first five
        // password bytes (the password must hold at least five bytes), bytes 8 and 9 the register,
        // bytes 10 and 11 the value.
        byte data_save[] = new byte[12];
        byte str_passw[] = GlobalParam.ble_password.getBytes();
        data_save[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data_save[1] = 0;
        data_save[2] = 0;
        data_save[3] = str_passw[0];
        data_save[4] = str_passw[1];
        data_save[5] = str_passw[2];
        data_save[6] = str_passw[3];
        data_save[7] = str_passw[4];
        // The shift runs before the mask, so bytes 8 and 9 hold the high and low byte. Example:
        // 3530 is 0x0DCA, giving 0x0D then 0xCA; a value of 2 gives 0x00 then 0x02.
        data_save[8] = (byte)(id_reg >> 8 & 0x00ff);
        data_save[9] = (byte)(id_reg & 0x00ff);
        data_save[10] = (byte)(val2 >> 8 & 0x00ff);
        data_save[11] = (byte)(val2 & 0x00ff);
        // The frame is queued only while the link is connected. The delay flag is set even when it
        // is not, so in that case the next received frame still skips one redraw.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data_save, data_save.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // задержка дальнейшего обновления данных
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    // заполнение данных на дислей
    private void SetDispParam () {
    }

    // таймер, показ списка после подключения
    void TimerTick() {
        // Called every 100 ms; once the service reports a connection the list is shown, and later
        // ticks only repeat that.
        if ((mBluetoothLeService != null && mBluetoothLeService.isConnected() == true)) {
                LL_SP3Service_List.setVisibility(View.VISIBLE);
        }
    }

    // ответ
    // анализ принимаемых данных с сервиса
    private void ParsingAnswerServer(byte rx_mess[]) {
        byte b0 = rx_mess[10];
        byte b1 = rx_mess[11];
        byte b2 = rx_mess[12];
        byte b3 = rx_mess[13];
        byte b4 = rx_mess[14];
        byte b5 = rx_mess[15];

        // The time label joins bytes 10, 9 and 8 in that order, each converted by ConvByteToStr
        // and separated by colons.
        TextView TV_SP3Service_Time = findViewById(R.id.TV_SP3Setting_Time);
        TV_SP3Service_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9])
                + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Bytes 9 to 14 go to params 40 to 45 with a zero high byte, so each value lies within 0
        // to 255. Byte 21 becomes the language index in param 39.
        GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[9]));
        GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[10]));
        GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[11]));
        GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[12]));
        GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[13]));
        GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[14]));
        GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[21]));

        // Builds the row text as param41:param40, then param42, then param43.param44.20param45.
        // Example: if the six params give 12, 30, 3, 15, 6 and 24, the text reads "12:30   3
        // 15.6.2024".
        btnParStrDateTime.getTVParamName().setText(GlobalParam.param[41].GetValStr() + ":" + GlobalParam.param[40].GetValStr()
                + "   " + GlobalParam.param[42].GetValStr() + "   " + GlobalParam.param[43].GetValStr() + "." + GlobalParam.param[44].GetValStr() + ".20" + GlobalParam.param[45].GetValStr());

        // обличчя, что данные получены - можно заполнить дисплей контроля
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            // обновление списка
            GlobalParam.SetParamStateAllYes();
            // Without a pending write, all params are set to the state from SetParamStateAllYes
            // and the language row is redrawn. After a write, this frame only clears the flag, so
            // the spinner stays until the frame after it.
            RefreshStateParam(); // работа с параметрами, которые должны отобразиться
        } else {
            // сбросить задержку
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }


    // таймер
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, so it only sends a message and leaves all view work to
         * handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0x00);
        };
    }

    /**
     * Each row owns a timer of its own; onStop calls this to cancel all seventeen before the
     * activity finishes.
     */
    private void btnFinish () {
        btnParStrGoCalibr.TimerCancel();
        btnParStrGoBandSend.TimerCancel();
        btnParStrGoVolumeDosing.TimerCancel();
        btnParStrGoDosingMode.TimerCancel();
        btnParStrGoIonSet.TimerCancel();
        btnParStrGoViewParam.TimerCancel();
        btnParStrGoForseMode.TimerCancel();
        btnParStrGoDosPumpType.TimerCancel();
        btnParStrGoWashingDuration.TimerCancel();
        btnParStrDateTime.TimerCancel();
        btnParStrGoPassAdj.TimerCancel();
        btnParStrGoPassService.TimerCancel();
        btnParStrGoAlarmLog.TimerCancel();
        btnParStrLanguage.TimerCancel();
        btnParStrGoSetPerifery.TimerCancel();
        btnParStrGoRemoteControl.TimerCancel();
        btnParStrSetDefault.TimerCancel();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection is marked, so a resume after onPause (which clears the
        // flag) binds again.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // Lets the service restart its resend queue once the screen is back in front.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing both flags makes the next onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            // Lets the service pause its resend queue while the screen is not in front.
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer takes no new tasks; this is harmless here because finish()
        // below ends the activity.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Every route away from this screen therefore destroys it, and returning means a new
        // activity with a fresh bind.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mIsBound is false here if navigation already unbound the service, so unbindService is
        // not called a second time.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected completes
        // the setup asynchronously.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // Set right away, before the connection callback, so doUnbindService will unbind even if
        // the connection has not arrived yet.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // The flag guard lets the back button, navigation, cb_Finish and onDestroy all call this
        // without unbinding twice.
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                // The BLE link is closed while the service reference is still valid, before
                // unbindService releases it.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    // callback
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Row command events carry no action on this screen.
         */
        @Override
        public void callingBackCommand(int command_exe, int init_val) {
        }
        public void callingBack(int param_exe, int val_return) {
            // Language change: the chosen index is written at once to register 3530, and state 1
            // shows the spinner until the write has gone through. After the next frame clears the
            // delay flag, the frame after that redraws the row with the new value.
            if (param_exe == 39) {
                // Language
                SendReqSaveParam(3530, val_return); // мгновенная запись
                // устанавливаю флаг - ожидание приема
                GlobalParam.param[39].SetState(1);
                // вызываю отображение обновленных данных
                RefreshStateParam(); // работа с параметрами, которые должны отобразиться
                Language_disp(anim);

            } else if (param_exe == 40) {
                // DateTime
                // формирование запроса о записи на время
                byte data_save[] = new byte[32];
                byte str_passw[] = GlobalParam.ble_password.getBytes();
                data_save[0] = GlobalParam.BLE_CODE_DEV_CURR;
                data_save[1] = 0;
                data_save[2] = 0;
                data_save[3] = str_passw[0];
                data_save[4] = str_passw[1];
                data_save[5] = str_passw[2];
                data_save[6] = str_passw[3];
                data_save[7] = str_passw[4];
                // запись минут
                byte val_s = (byte)(GlobalParam.param[40].GetVal() >> 8 & 0x00ff);
                // Each group is the register high byte 9, a register low byte, then the value as
                // high and low byte. Example: param 40 equal to 30 gives 9, 0x74, 0x00, 0x1E in
                // bytes 8 to 11.
                byte val_p = (byte)(GlobalParam.param[40].GetVal() & 0x00ff);
                data_save[8] = 9;
                data_save[9] = 0x74;
                data_save[10] = val_s;
                data_save[11] = val_p;
                // запись часов
                byte val_min_s = (byte)(GlobalParam.param[41].GetVal() >> 8 & 0x00ff);
                byte val_min_p = (byte)(GlobalParam.param[41].GetVal() & 0x00ff);
                // Param 41 takes register 9 and 0x6A in the second group.
                data_save[12] = 9;
                data_save[13] = 0x6A;
                data_save[14] = val_min_s;
                data_save[15] = val_min_p;
                // день недели
                byte val_day_s = (byte)(GlobalParam.param[42].GetVal() >> 8 & 0x00ff);
                byte val_day_p = (byte)(GlobalParam.param[42].GetVal() & 0x00ff);
                // Param 42 takes register 9 and 0x9C in the third group.
                data_save[16] = 9;
                data_save[17] = (byte)0x9C;
                data_save[18] = val_day_s;
                data_save[19] = val_day_p;
                // запись день
                byte val_month_s = (byte)(GlobalParam.param[43].GetVal() >> 8 & 0x00ff);
                byte val_month_p = (byte)(GlobalParam.param[43].GetVal() & 0x00ff);
                // Param 43 takes register 9 and 0x7E in the fourth group.
                data_save[20] = 9;
                data_save[21] = (byte)0x7e;
                data_save[22] = val_month_s;
                data_save[23] = val_month_p;
                // запись месяц
                byte val_year_s = (byte)(GlobalParam.param[44].GetVal() >> 8 & 0x00ff);
                byte val_year_p = (byte)(GlobalParam.param[44].GetVal() & 0x00ff);
                // Param 44 takes register 9 and 0x88 in the fifth group.
                data_save[24] = 9;
                data_save[25] = (byte)0x88;
                data_save[26] = val_year_s;
                data_save[27] = val_year_p;
                // запись год
                byte val_week_s = (byte)(GlobalParam.param[45].GetVal() >> 8 & 0x00ff);
                byte val_week_p = (byte)(GlobalParam.param[45].GetVal() & 0x00ff);
                // Param 45 takes register 9 and 0x92 in the last group, which fills bytes 28 to 31
                // and so the whole 32-byte frame.
                data_save[28] = 9;
                data_save[29] = (byte)0x92;
                data_save[30] = val_week_s;
                data_save[31] = val_week_p;

                // Same rule as SendReqSaveParam: the frame is queued only while connected, and the
                // delay flag is set either way.
                if (mBluetoothLeService != null) {
                    if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothLeService.ResendsetDataToQueue(data_save, data_save.length, 5, 20, 5,
                                GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                    }
                    // задержка дальнейшего обновления данных
                    mBluetoothLeService.setFlDelayRefreshStatus(true);
                }


            }
        }

        /**
         * Each id matches a row built in onCreate. The service is unbound before the next activity
         * starts, and onStop then finishes this one. Unknown ids do nothing.
         */
        public void callingBackGoto(int goto_form) {
            if (goto_form == 4) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3Calibr.class);
                startActivity(intent);
            } else if (goto_form == 5) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3BandSet.class);
                startActivity(intent);
            } else if (goto_form == 6) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3VolumeDosing.class);
                startActivity(intent);
            } else if (goto_form == 7) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3DosingMode.class);
                startActivity(intent);
            } else if (goto_form == 32) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3IonSet.class);
                startActivity(intent);
            } else if (goto_form == 33) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3ViewParam.class);
                startActivity(intent);
            } else if (goto_form == 9) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3ForseMode.class);
                startActivity(intent);
            } else if (goto_form == 34) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3DosPumpType.class);
                startActivity(intent);
            } else if (goto_form == 10) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3WashingDuration.class);
                startActivity(intent);
            } else if (goto_form == 13) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySetPassAdj.class);
                // The password and remote control screens get a lastActivity extra naming this
                // screen.
                intent.putExtra("lastActivity", "ActivitySP3Service");
                startActivity(intent);
            } else if (goto_form == 14) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySetPassService.class);
                intent.putExtra("lastActivity", "ActivitySP3Service");
                startActivity(intent);
            } else if (goto_form == 12) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3LogAlarm.class);
                startActivity(intent);
            } else if (goto_form == 29) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivitySP3SetPerifery.class);
                startActivity(intent);

            } else if (goto_form == 26) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP3Service.this, ActivityRemoteControl.class);
                intent.putExtra("lastActivity", "ActivitySP3Service");
                startActivity(intent);

            } else if (goto_form == 200) {
                // Id 200 stays on this screen and keeps the service bound. It only opens a
                // confirmation dialog, and any exception while building the dialog is swallowed.
                try {
                    Dialog dialog = new Dialog(ActivitySP3Service.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_def_confirm);
                    Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);

                    // настройка обработчиков событий
                    dialog.show();
                    button_confirm_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });
                    button_confirm_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Confirming writes 0 to register 180 through the same frame path
                                // as other writes, so nothing is queued while the link is down;
                                // the delay flag is still set.
                                SendReqSaveParam(180, 0); // установка по умолчанию
                                dialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                    });

                    // The dialog's back button closes it like "no" and sends nothing.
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
         * String-valued row results carry no action on this screen.
         */
        public void callingBackString(int param_exe, byte[] val_return) {
        }

    }


}
