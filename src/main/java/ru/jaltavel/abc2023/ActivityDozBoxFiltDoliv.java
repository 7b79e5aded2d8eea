/*
 * Android screen for viewing and changing six settings of the selected BLE device, using the
 * shared GlobalParam.param table as its model. It binds to BluetoothLeService and registers
 * callbacks with it. Replies arrive through cb_SendToParse into ParsingAnswerServer, which decodes
 * fixed byte offsets into param entries 35, 29, 28, 36, 37 and 38 and then redraws the rows. Each
 * row shows its value when the entry's state is 2, a spinning wait image when it is 1, and dashes
 * otherwise. An edit made in a row reaches callingBack, which queues a 12-byte write request and
 * marks that entry as waiting. A 100 ms Timer posts to a main-thread Handler that reveals the list
 * once the service reports a connection.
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

public class ActivityDozBoxFiltDoliv extends AppCompatActivity {

    public final String TAG = "ActivityDozBoxFiltDoliv";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so SendReqSaveParam,
     * TimerTick and the lifecycle methods test it before use.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Holds the six parameter rows. It is hidden in onCreate and made visible by TimerTick once
     * the service is connected.
     */
    private LinearLayout LL_DozBoxSetting_List;

    /**
     * The second constructor argument of each row is the same number used as the GlobalParam.param
     * index in its *_disp method and tested as the id in callingBack.
     */
    private BtnParamString btnParStrProtectFiltPumpEn;
    private BtnParamString btnParStrDolivEn;
    private BtnParamString btnParStrDolivAverage;
    private BtnParamString btnParStrDolivDur;
    private BtnParamString btnParStrDolivPause;
    private BtnParamString btnParStrHeatPrior;

    /**
     * Set true by cb_IsConn and reset to false in onPause.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;
    private boolean flDelayRefreshStatus;   // признак, что данные получены еще не надо отображать, считаннные из глобальных параметров

    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper. This lets TimerTick touch views even though the Timer fires on its own
     * thread.
     */
    private Handler handler_tim;      // Handler для обновления на основном потоке от циклического таймера
    private Timer timer;              //основной таймер
    AnimationDrawable mAnimation;     //анимация
    Animation anim;                   //анимация большая
    Animation anim_small;                 //анимация маленькая

    /**
     * Copied into GlobalParam in onCreate. The write value is read back from GlobalParam when
     * SendReqSaveParam queues a request.
     */
    private static final int LEN_WAIT_READ = 45;
    private static final int LEN_WAIT_WRITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These globals are set before any bind happens, so code that reads them afterwards sees
        // this screen's wait lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;

        // инициализация Handler, который вызывает TimerTick на основном потоке
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        //основной таймер
        timer = new Timer();
        // The first run happens at once, then one every 100 ms. Each run only posts an empty
        // message, which ends up in TimerTick.
        timer.schedule(new ActivityDozBoxFiltDoliv.UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this screen starts, because its
        // address and name are read here without a check.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        // Показать имя и адрес выбранного пультка
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Создаем элементы управления на лету
        btnParStrProtectFiltPumpEn = new BtnParamString(this, 35, "Защита:", 19, GlobalParam.OnOffStr);
        btnParStrDolivEn = new BtnParamString(this, 29, "Долив:", 19, GlobalParam.OnOffStr);
        btnParStrDolivAverage = new BtnParamString(this, 28, "Долив уср.(сек):", 2);
        btnParStrDolivDur = new BtnParamString(this, 36, "Долив длит.(мин):", 2);
        btnParStrDolivPause = new BtnParamString(this, 37, "Долив пауза(час):", 2);
        btnParStrHeatPrior = new BtnParamString(this, 38, "Приор.нагрев:", 19, GlobalParam.OnOffStr);

        // заносим кнопки с парамтрами LL_DozBoxSetting_List
        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrProtectFiltPumpEn);
        LL_DozBoxSetting_List.addView(btnParStrDolivEn);
        LL_DozBoxSetting_List.addView(btnParStrDolivAverage);
        LL_DozBoxSetting_List.addView(btnParStrDolivDur);
        LL_DozBoxSetting_List.addView(btnParStrDolivPause);
        LL_DozBoxSetting_List.addView(btnParStrHeatPrior);

        // Kept hidden so no row can be edited before TimerTick sees an open connection.
        LL_DozBoxSetting_List.setVisibility(View.GONE);              // не виден пока не присоединились

        // регистрируем callback нажатия на кнопку для кнопок с параметрами
        BtnParamString.BtnParamStringCBInit(new ActivityDozBoxFiltDoliv.BtnParamStringCallback());

        // запросим все параметры
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // на кнопку назад
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);;
        // The back button unbinds first and then opens ActivityDozBoxSetting. This screen does not
        // finish here; it finishes itself in onStop once the new screen covers it. Any exception
        // is swallowed.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxFiltDoliv.this, ActivityDozBoxSetting.class);
                    startActivity(intent);
                } catch(Exception e) {}
            }
        });
    }

    //отработка кнопки НАЗАД
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default back behaviour does not run.
        // Navigation goes explicitly to ActivityDozBoxSetting, the same as the on-screen button.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDozBoxFiltDoliv.this, ActivityDozBoxSetting.class);
            startActivity(intent);
        } catch(Exception e) {}
    }

    /**
     * Called through cb_IconState. 0 starts the animated connect drawable, 1 shows the connecting
     * image and 2 shows the connected image; any other value leaves the icon unchanged. The cast
     * of getBackground requires anim_connect to be an animation drawable.
     */
    private synchronized void IconConnectStateDisp(int ret) {
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        // в зависимости от состояния соединения изменяем рисунок
        if(ret == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(ret == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(ret == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void ProtectFiltPumpEn_disp(Animation anim) {
        // State 2 means the value is known and is shown as OnOffStr[value], so the value must be a
        // valid index of that array. State 1 shows the spinning wait image. Any other state shows
        // "---".
        if(GlobalParam.param[35].GetState() == 2) {
            btnParStrProtectFiltPumpEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[35].GetVal()]);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[35].GetState() == 1) {
            // The repeat count is set on the shared Animation object that every row receives, so a
            // spinner keeps turning until its row leaves state 1 and clearAnimation runs.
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

    private void DolivEn_disp(Animation anim) {
        if(GlobalParam.param[29].GetState() == 2) {
            btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[29].GetVal()]);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[29].GetState() == 1) {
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
     * Numeric rows show the entry's GetValStr text in state 2 and "--" when there is no value.
     * Otherwise they follow the same three-state rule as the on/off rows.
     */
    private void DolivAverage_disp(Animation anim) {
        if(GlobalParam.param[28].GetState() == 2) {
            btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[28].GetValStr());
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[28].GetState() == 1) {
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

    private void DolivDur_disp(Animation anim) {
        if(GlobalParam.param[36].GetState() == 2) {
            btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[36].GetValStr());
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[36].GetState() == 1) {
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

    private void DolivPause_disp(Animation anim) {
        if(GlobalParam.param[37].GetState() == 2) {
            btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[37].GetValStr());
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[37].GetState() == 1) {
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
     * Shows the heating-priority flag as an OnOffStr index like the other on/off rows, but uses
     * "--" rather than "---" as its placeholder.
     */
    private void HeatPrior_disp(Animation anim) {
        if(GlobalParam.param[38].GetState() == 2) {
            btnParStrHeatPrior.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[38].GetVal()]);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[38].GetState() == 1) {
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

    private void RefreshStateParam() {
        // Each refresh loads a new rotate Animation and hands that one object to all six rows.
        // Rows in state 1 therefore spin in step, and rows in other states clear it.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        ProtectFiltPumpEn_disp(anim);
        DolivEn_disp(anim);
        DolivAverage_disp(anim);
        DolivDur_disp(anim);
        DolivPause_disp(anim);
        HeatPrior_disp(anim);
    }

    // послать запрос на сохранение параметра
    // addr_elem - адрес в памяти модуля
    // val - новое значение
    private void SendReqSaveParam(int addr_elem, int val)
    {
        // The password string is converted with the platform default charset, and its first five
        // bytes go into data[3..7], so it must give at least five bytes.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte len_ans = 0;
        // Request layout: device code, answer length 0, a zero byte, five password bytes, then a
        // two-byte module address and a two-byte value, each high byte first.
        byte len_req = 12;
        byte cr = 0;
        //создаем массив байтов на передачу из очереди
        byte []data = new byte[len_req];

        data[0] = GlobalParam.BLE_CODE_DEV_CURR;       //код устройства
        data[1] = len_ans;
        data[2] = cr;
        data[3] = str_passw[0];                        //пароль [0]
        data[4] = str_passw[1];                        //пароль [1]
        data[5] = str_passw[2];                        //пароль [2]
        data[6] = str_passw[3];                        //пароль [3]
        data[7] = str_passw[4];                        //пароль [4]
        // Example: address 3575 is 0x0DF7, so data[8]=0x0D and data[9]=0xF7. Value 300 is 0x012C,
        // giving 0x01 and 0x2C. Only the low 16 bits of each are sent, so 70000 (0x11170) goes out
        // as 0x1170.
        data[8] = (byte)((addr_elem >> 8) & 0x000000FF);              //адрес
        data[9] = (byte)(addr_elem & 0x000000FF);                     //адрес
        data[10] = (byte)((val >> 8) & 0x000000FF);                  //значение H
        data[11] = (byte)(val & 0x000000FF);                         //значение L

        if(mBluetoothLeService != null) {
            // The request is only queued while the link is STATE_CONNECTED. If it is not, the edit
            // is dropped, but the delay flag below is still set.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Together with ParsingAnswerServer, this flag makes the next reply skip the redraw.
            // Example: after an edit the row is in state 1 and the flag is true. The first reply
            // clears the flag and the spinner stays. The second reply marks all entries received
            // and redraws the rows with the stored values.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Runs on the main thread every 100 ms through handler_tim. It only ever makes the list
     * visible; nothing in this screen hides it again after the connection drops.
     */
    void TimerTick() {
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);            // виден когда присоединились
            }
        }
    }

    /**
     * Called from cb_SendToParse with a raw reply. Fixed offsets up to index 44 are read, so the
     * message must be at least 45 bytes long.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {

        int rx15, rx16, rx17, rx18, rx19, rx20;
        TextView TV_DozBoxSetting_Time;

        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        rx15 = rx_mess[15];
        rx16 = rx_mess[16];
        rx17 = rx_mess[17];
        rx18 = rx_mess[18];
        rx19 = rx_mess[19];
        rx20 = rx_mess[20];

        TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // Bytes 10, 9 and 8, in that order, are each converted and joined with colons for the time
        // label.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // сохраним
        GlobalParam.param[35].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));		// Защита
        GlobalParam.param[29].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[25]));		// Долив вкл
        GlobalParam.param[28].SetVal(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));	// Долив уср.(сек)
        GlobalParam.param[28].SetValMin(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[28].SetValMax(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[36].SetVal(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));	// Долив длит.(мин)
        GlobalParam.param[36].SetValMin(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[36].SetValMax(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[37].SetVal(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));	// Долив пауза(час)
        GlobalParam.param[37].SetValMin(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[37].SetValMax(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[38].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[44]));		// Приоритет нагрева

        //флаг отложенного обновления параметров
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false){
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    //отработака кнопки ВЫХОД
    private void btnFinish()
    {
        btnParStrProtectFiltPumpEn.TimerCancel();
        btnParStrDolivEn.TimerCancel();
        btnParStrDolivAverage.TimerCancel();
        btnParStrDolivDur.TimerCancel();
        btnParStrDolivPause.TimerCancel();
        btnParStrHeatPrior.TimerCancel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding becomes true only in onServiceConnected and is cleared in onPause, so every
        // resume that follows a pause calls bindService again. ResendResume runs only if a service
        // reference is already held.
        if(mIsBounding == false) {
            doBindService();
        }
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume bind again. ResendPause runs
        // on the service only if it is known.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A java.util.Timer cannot be rescheduled after cancel, so the screen calls finish here
        // rather than staying in the back stack without ticks.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // doUnbindService checks mIsBound, so if the back button already unbound, this second call
        // does nothing.
        doUnbindService();
    }

    /**
     * mIsBounding records that onServiceConnected has run since the last pause. mIsBound decides
     * whether doUnbindService calls unbindService and is set back to true by doBindService.
     */
    boolean mIsBounding = false, mIsBound = true;

    // настраиваем сервис соединения
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast to LocalBinder requires the service to run in this process. The callbacks
            // are registered before OpenBLE, so connection events and replies from that call can
            // reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                // call functions on service to check connection and connect to devices
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // unInitialize the bluetooth services
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    // настраиваем интерфейс callback
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] message)
        {
            ActivityDozBoxFiltDoliv.this.ParsingAnswerServer(message);
        }

        @Override
        public void cb_Finish()
        {
            ActivityDozBoxFiltDoliv.this.doUnbindService();
            ActivityDozBoxFiltDoliv.this.finish();
        }

        @Override
        public void cb_IconState(int ret)
        {
            ActivityDozBoxFiltDoliv.this.IconConnectStateDisp(ret);
        }

        @Override
        public void cb_IsConn()
        {
            ActivityDozBoxFiltDoliv.this.fl_is_connected = true;
        }
    };

    void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not already running. The reference itself
        // arrives later, in onServiceConnected.
        bindService(new Intent(ActivityDozBoxFiltDoliv.this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        // CloseBLE runs before unbindService, and mIsBound is cleared so that repeated calls from
        // the back button, onDestroy and cb_Finish unbind only once.
        if (mIsBound == true) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer's own thread, so it touches no views and only posts message 0 to
     * handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    //внутренний класс для вызова метода от BtnParamString
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBackGoto(int id) {
        }

        @Override
        public void callingBackCommand(int id, int val) {
        }

        @Override
        public void callingBackString(int id, byte[] val) {
        }

        @Override
        public void callingBack(int id, int val) {
            // Each row id maps to a module address: 35 to 3575, 29 to 3570, 28 to 3560, 36 to
            // 3576, 37 to 3577 and 38 to 3578. State 1 makes the row show its spinner until a
            // reply marks the entry received. Ids with no match are ignored.
            if(id == 35){   // Защита:
                SendReqSaveParam(3575, val);
                GlobalParam.param[35].SetState(1);
                RefreshStateParam();
                ProtectFiltPumpEn_disp(anim);
            }
            else if(id == 29){   // Долив:
                ActivityDozBoxFiltDoliv.this.SendReqSaveParam(3570, val);
                GlobalParam.param[29].SetState(1);
                RefreshStateParam();
                DolivEn_disp(anim);
            }
            else if(id == 28){   // Долив уср.(сек):
                ActivityDozBoxFiltDoliv.this.SendReqSaveParam(3560, val);
                GlobalParam.param[28].SetState(1);
                RefreshStateParam();
                DolivAverage_disp(anim);
            }
            else if(id == 36){   // Долив длит.(мин):
                ActivityDozBoxFiltDoliv.this.SendReqSaveParam(3576, val);
                GlobalParam.param[36].SetState(1);
                RefreshStateParam();
                DolivDur_disp(anim);
            }
            else if(id == 37){   // Долив пауза(час):
                ActivityDozBoxFiltDoliv.this.SendReqSaveParam(3577, val);
                GlobalParam.param[37].SetState(1);
                RefreshStateParam();
                DolivPause_disp(anim);
            }
            else if(id == 38){   // Приор.нагрев:
                ActivityDozBoxFiltDoliv.this.SendReqSaveParam(3578, val);
                GlobalParam.param[38].SetState(1);
                RefreshStateParam();
                HeatPrior_disp(anim);
            }
        }
    }
}
