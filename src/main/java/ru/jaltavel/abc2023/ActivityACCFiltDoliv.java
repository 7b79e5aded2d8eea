/*
 * Shows and edits twelve numbered device parameters over Bluetooth LE, with each parameter drawn
 * as a BtnParamString row in one scrolling list. The activity binds to BluetoothLeService, and the
 * service's callback hands each received packet to ParsingAnswerServer. That method copies fixed
 * byte offsets into the shared GlobalParam.param entries and redraws every row through
 * RefreshStateParam. Each row shows its value, a spinning wait icon or dashes, depending on
 * whether the entry's state is 2, 1 or anything else. A user edit arrives in
 * BtnParamStringCallback, which queues a write packet, sets the row to waiting and makes the next
 * status packet skip its redraw.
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
 * Each instance lives only while visible: onStop cancels its timers and calls finish, so every
 * visit to this screen goes through onCreate again.
 */
public class ActivityACCFiltDoliv extends AppCompatActivity {

    public final String TAG = "ActivityACCFiltDoliv";

    /**
     * Container for all parameter rows. It is hidden in onCreate and made visible by TimerTick
     * once the service reports a connection.
     */
    private LinearLayout LL_ACCSetting_List;
    /**
     * One row per parameter, in display order. The numeric id passed at construction is the
     * GlobalParam.param index that the row's _disp method and the edit callback use.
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
     * Created on the main thread in onCreate. The Timer thread only posts empty messages to it, so
     * TimerTick runs where views may be touched.
     */
    private Handler handler_tim;
    /**
     * Scheduled once in onCreate and cancelled in onStop. A cancelled java.util.Timer cannot be
     * scheduled again, so this timer serves one instance only.
     */
    private Timer timer;

    private TextView mTextView;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Send, pause and resume paths
     * test it before use.
     */
    private BluetoothLeService mBluetoothLeService;
    AnimationDrawable mAnimation;
    /**
     * Rotating wait animation shared by every row in state 1. RefreshStateParam reloads it on each
     * call.
     */
    Animation anim;
    Animation anim_small;
    private String mDeviceAddress;
    private String mDeviceName;

    /**
     * Refreshed from bit 0x02 of the status byte of every packet. While it is false, the extra
     * position row shows dashes even after a value has been received.
     */
    private boolean fl_is_connected_autokran2 = false;
    /**
     * Set by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected=false;
    private boolean flDelayRefreshStatus;

    /**
     * Expected status packet length. ParsingAnswerServer reads offsets 8 through 58, so a packet
     * must be at least this long.
     */
    private static final int LEN_WAIT_READ = 59;
    /**
     * Write wait length, published together with the read length in onCreate.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Labels for parameter 109, indexed directly by its received value, so values 0 to 4 have a
     * label. onCreate derives that parameter's max from this array's length.
     */
    public static final String KranPositionStr[] = {"АВТО", "ФИЛЬТРАЦИЯ", "ОБР.ПРОМ.", "УПЛОТНЕНИЕ", "ЗАКРЫТО"};


    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {

        // Replaces the default back handling without calling super. The service is unbound, which
        // closes BLE, and the settings activity is started. Exceptions from either step are
        // ignored.
        try {
            doUnbindService();

            // Starting the settings screen moves this one to onStop, and onStop finishes it.
            Intent acc_set = new Intent(ActivityACCFiltDoliv.this, ActivityACCSetting.class);
            startActivity(acc_set);
        } catch (Exception e) {
        }
    }

    //==============================================================================================
    // обработчик событий BLE Service
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] rx_data) {
            // Every packet the service delivers goes straight to ParsingAnswerServer, which
            // updates GlobalParam and the views.
            ParsingAnswerServer(rx_data);
        }

        @Override
        public void cb_Finish() {
            // The service asked this screen to close. Unbinding first lets doUnbindService close
            // BLE while the service reference is still held.
            ActivityACCFiltDoliv.this.doUnbindService();   // отключение от Bluetooth
            ActivityACCFiltDoliv.this.finish();
        }

        @Override
        public void cb_IconState(int icon_state) {
            IconConnectStateDisp(icon_state);   // отображение иконки состояния подключения Bluetooth
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected=true;   // признак что связь с BLE установлена
        }
    };


    //==============================================================================================
    boolean mIsBound = true;
    /**
     * Controls rebinding in onResume. It is set once the service connects and cleared on
     * disconnect and in onPause, so each resume after a pause binds again. mIsBound, just above,
     * starts true and gates doUnbindService.
     */
    boolean mIsBounding = false;
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, so the service must run in this
            // process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE, so packets and state changes reported
            // after opening reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);   // Set interface for callback events (finish Activity)
            if (mBluetoothLeService != null) {
                // call function in Service
                mBluetoothLeService.OpenBLE();  // open BLE, check BLE enables
            }
            // Marks the service as bound, so the next onResume skips doBindService unless onPause
            // cleared this flag first.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Later calls see null and skip their service work until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //----------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread. The message carries no data and only triggers TimerTick on
            // the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the activity_acc_setting layout. The list container, title views, time view, status
        // icon and back button are looked up from it by id.
        setContentView(R.layout.activity_acc_setting);

        // These values are written to GlobalParam here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;

        // The no-argument Handler attaches to the looper of the creating thread, which is the main
        // thread in onCreate.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ActivityACCFiltDoliv.this.TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires at once, then one fires every 100 ms.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        // GlobalParam.BLE_Sel_Device must already hold the chosen device when this activity
        // starts.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The shown name comes from ActivityMainWin.GetDeviceMyName, given the address and the
        // device's own name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        // Records this device's address as the current one in shared GlobalParam state.
        GlobalParam.currDeviceAddress = mDeviceAddress;     // уст. текущий подключенный интерфейс

        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

        // создание обработчиков кнопок с изменяемыми значениями. Параметры: 1 - ID параметра
        //    2 - строка названия ; 3 - код вида (19 - выбор из списка, 2 - число); 4 - массив значений

        btnParStrFiltPumpEn1 = new BtnParamString(this, 32,
                "Насос 1:", 19, GlobalParam.OnOffStr);
        btnParStrFiltPumpEn2 = new BtnParamString(this, 33,
                "Насос 2:", 19, GlobalParam.OnOffStr);
        // Kind 2 rows take no label array, and their _disp methods show GetValStr text. Kind 19
        // rows index the array they are given with the received value.
        btnParStrFiltPumpChange = new BtnParamString(this, 34,
                "Смена нас.:", 2);
        btnParStrProtectFiltPumpEn = new BtnParamString(this, 35,
                "Защита:", 19, GlobalParam.OnOffStr);
        btnParStrDolivEn = new BtnParamString(this, 29,
                "Долив:", 19, GlobalParam.OnOffStr);
        btnParStrDolivAverage = new BtnParamString(this, 28,
                "Долив уср.(сек):", 2);
        btnParStrDolivModeInv = new BtnParamString(this, 31,
                "Долив INV:", 19, GlobalParam.OnOffStr);
        btnParStrDolivDur = new BtnParamString(this, 36,
                "Долив длит.(мин):", 2);
        btnParStrDolivPause = new BtnParamString(this, 37,
                "Долив пауза(час):", 2);
        btnParStrHeatPrior = new BtnParamString(this, 38,
                "Приор.нагрев:", 19, GlobalParam.OnOffStr);
        // Parameter 90 uses GlobalParam.StrPositionKran, while parameter 109 below uses this
        // class's KranPositionStr.
        btnParStrPositionKran = new BtnParamString(this, 90,
                "Положение:", 19, GlobalParam.StrPositionKran);
        btnParStrPositionKranDop = new BtnParamString(this, 109,
                "Положение доп.:", 19, KranPositionStr);

        // добавление кнопок в LinearLayout LL_ACCSetting_List
        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
        // Rows appear top to bottom in the order they are added.
        LL_ACCSetting_List.addView(btnParStrFiltPumpEn1);
        LL_ACCSetting_List.addView(btnParStrFiltPumpEn2);
        LL_ACCSetting_List.addView(btnParStrFiltPumpChange);
        LL_ACCSetting_List.addView(btnParStrProtectFiltPumpEn);
        LL_ACCSetting_List.addView(btnParStrDolivEn);
        LL_ACCSetting_List.addView(btnParStrDolivAverage);
        LL_ACCSetting_List.addView(btnParStrDolivModeInv);
        LL_ACCSetting_List.addView(btnParStrDolivDur);
        LL_ACCSetting_List.addView(btnParStrDolivPause);
        LL_ACCSetting_List.addView(btnParStrHeatPrior);
        LL_ACCSetting_List.addView(btnParStrPositionKran);
        LL_ACCSetting_List.addView(btnParStrPositionKranDop);
        LL_ACCSetting_List.setVisibility(View.GONE);    // список скрыт до установления связи

        // The packet carries no bounds for the two position parameters, so their picker range is
        // taken from their label arrays here. Parameters 34, 28, 36 and 37 instead get min and max
        // from every packet.
        GlobalParam.param[90].SetValMin(0);
        GlobalParam.param[90].SetValMax(GlobalParam.StrPositionKran.length);
        GlobalParam.param[109].SetValMin(0);
        GlobalParam.param[109].SetValMax(KranPositionStr.length);

        // Class-level registration: one callback object serves every BtnParamString row.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());    // инициализация Callback

        // Sets every entry's state through GlobalParam before the first draw, so the rows start
        // from that state.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        // The on-screen back button repeats the onBackPressed path: unbind, then open the settings
        // screen, ignoring exceptions.
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();

                    Intent acc_set = new Intent(ActivityACCFiltDoliv.this, ActivityACCSetting.class);
                    startActivity(acc_set);
                } catch (Exception e) {
                }
            }
        });
    }

    //==============================================================================================
    private synchronized void IconConnectStateDisp(int new_state) {

        // Icon codes: 0 starts the frame animation, 1 shows connecting and 2 shows connected. Any
        // other code leaves the icon unchanged.
        ImageView pr_bar = findViewById(R.id.IV_ACCSetting_StateConnect);

        if (new_state == 0) {
            pr_bar.setBackgroundResource(R.drawable.anim_connect);
            // The AnimationDrawable exists only after the background resource is set, so it is
            // read back from the view and then started.
            mAnimation = (AnimationDrawable) pr_bar.getBackground();
            mAnimation.start();
        } else if (new_state == 1)
            pr_bar.setBackgroundResource(R.drawable.connecting);
        else if (new_state == 2)
            pr_bar.setBackgroundResource(R.drawable.is_connect);
    }

    //==============================================================================================
    private void FiltPumpEn1_disp(Animation anim) {

        // Pattern shared by every _disp method. State 2 shows the value and hides the spinner,
        // state 1 hides the text and spins the wait icon without end, and any other state shows
        // dashes. Here the value indexes GlobalParam.OnOffStr, so value 1 shows OnOffStr[1].
        if (GlobalParam.param[32].GetState() == 2) {
            btnParStrFiltPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[32].GetVal()]);
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            // Stops the spinner that state 1 started, so it does not keep running behind the shown
            // text.
            btnParStrFiltPumpEn1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[32].GetState() == 1) {
            // The repeat count is set on the shared animation object, so it applies to every row
            // started with that object.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltPumpEn1.getTVParamVal().setText("---");
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void FiltPumpEn2_disp(Animation anim) {

        // Same on/off pattern as FiltPumpEn1_disp, here for parameter 33.
        if (GlobalParam.param[33].GetState() == 2) {
            btnParStrFiltPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[33].GetVal()]);
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[33].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltPumpEn2.getTVParamVal().setText("---");
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void FiltPumpChange_disp(Animation anim) {

        // Numeric row: the text comes from GetValStr, which shows the value received at offsets 28
        // and 29.
        if (GlobalParam.param[34].GetState() == 2) {
            btnParStrFiltPumpChange.getTVParamVal().setText(GlobalParam.param[34].GetValStr());
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[34].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltPumpChange.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltPumpChange.getTVParamVal().setText("---");
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void ProtectFiltPumpEn_disp(Animation anim) {

        // On/off row for parameter 35, read from offset 34 of the packet.
        if (GlobalParam.param[35].GetState() == 2) {
            btnParStrProtectFiltPumpEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[35].GetVal()]);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[35].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrProtectFiltPumpEn.getTVParamVal().setText("---");
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void DolivEn_disp(Animation anim) {

        // On/off row for parameter 29, read from offset 35.
        if (GlobalParam.param[29].GetState() == 2) {
            btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[29].GetVal()]);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[29].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivEn.getTVParamVal().setText("---");
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void DolivAverage_disp(Animation anim) {

        // Numeric row for parameter 28, whose value, min and max come from offsets 37 to 42. An
        // unknown state shows two dashes.
        if (GlobalParam.param[28].GetState() == 2) {
            btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[28].GetValStr());
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[28].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivAverage.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivAverage.getTVParamVal().setText("--");
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void DolivModeInv_disp(Animation anim) {

        // On/off row for parameter 31, read from offset 36.
        if (GlobalParam.param[31].GetState() == 2) {
            btnParStrDolivModeInv.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[31].GetVal()]);
            btnParStrDolivModeInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivModeInv.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[31].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivModeInv.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivModeInv.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivModeInv.getTVParamVal().setText("---");
            btnParStrDolivModeInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivModeInv.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void DolivDur_disp(Animation anim) {

        // Numeric row for parameter 36, with value and bounds from offsets 43 to 48.
        if (GlobalParam.param[36].GetState() == 2) {
            btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[36].GetValStr());
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[36].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivDur.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivDur.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivDur.getTVParamVal().setText("--");
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void DolivPause_disp(Animation anim) {

        // Numeric row for parameter 37, with value and bounds from offsets 49 to 54.
        if (GlobalParam.param[37].GetState() == 2) {
            btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[37].GetValStr());
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[37].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivPause.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivPause.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivPause.getTVParamVal().setText("--");
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void HeatPrior_disp(Animation anim) {

        // On/off row for parameter 38, read from offset 55.
        if (GlobalParam.param[38].GetState() == 2) {
            btnParStrHeatPrior.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[38].GetVal()]);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[38].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrHeatPrior.getIVParamVal_wait().startAnimation(anim);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrHeatPrior.getTVParamVal().setText("--");
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void PositionKran_disp(Animation anim) {

        // Position row: the value, from offset 56, indexes GlobalParam.StrPositionKran.
        if (GlobalParam.param[90].GetState() == 2) {
            btnParStrPositionKran.getTVParamVal().setText(GlobalParam.StrPositionKran[GlobalParam.param[90].GetVal()]);
            btnParStrPositionKran.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrPositionKran.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrPositionKran.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[90].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrPositionKran.getIVParamVal_wait().startAnimation(anim);
            btnParStrPositionKran.getTVParamVal().setVisibility(View.GONE);
            btnParStrPositionKran.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrPositionKran.getTVParamVal().setText("--");
            btnParStrPositionKran.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrPositionKran.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrPositionKran.getIVParamVal_wait().clearAnimation();
        }
    }


    //----------------------------------------------------------------------------------------------
    private void PositionKranDop_disp(Animation anim) {

        // Even in state 2, the label is shown only when the last packet's status byte had bit 0x02
        // set. A status of 0x01, for example, leaves the text at "---".
        if (GlobalParam.param[109].GetState() == 2) {
            if (fl_is_connected_autokran2)
                btnParStrPositionKranDop.getTVParamVal().setText(KranPositionStr[GlobalParam.param[109].GetVal()]);
            else
                btnParStrPositionKranDop.getTVParamVal().setText("---");

            btnParStrPositionKranDop.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrPositionKranDop.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrPositionKranDop.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[109].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrPositionKranDop.getIVParamVal_wait().startAnimation(anim);
            btnParStrPositionKranDop.getTVParamVal().setVisibility(View.GONE);
            btnParStrPositionKranDop.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrPositionKranDop.getTVParamVal().setText("---");
            btnParStrPositionKranDop.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrPositionKranDop.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrPositionKranDop.getIVParamVal_wait().clearAnimation();
        }
    }


    //**********************************************************************************************
//**********************************************************************************************
//             Отрисовка
//**********************************************************************************************
    private void RefreshStateParam() {

        // New animation objects are loaded on every call. Each row in state 1 is then restarted
        // with the new object by its _disp method.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // Rows are redrawn in the same order they were added to the list.
        FiltPumpEn1_disp(anim);
        FiltPumpEn2_disp(anim);
        FiltPumpChange_disp(anim);
        ProtectFiltPumpEn_disp(anim);
        DolivEn_disp(anim);
        DolivAverage_disp(anim);
        DolivModeInv_disp(anim);
        DolivDur_disp(anim);
        DolivPause_disp(anim);
        HeatPrior_disp(anim);

        PositionKran_disp(anim);
        PositionKranDop_disp(anim);
    }
//**********************************************************************************************
//**********************************************************************************************
//             Конец Отрисовка
//**********************************************************************************************


    //==============================================================================================
    private void SendReqSaveParam(int param_number, int param_value) {

        // Builds a 12-byte packet: the device code, two zero bytes, five password bytes, then the
        // parameter number and the value, each high byte first. For example, number 3572 (0x0DF4)
        // with value 1 gives 0x0D, 0xF4, 0x00, 0x01. The password is encoded with the default
        // charset and must give at least five bytes.
        byte[] ble_pass_byte = GlobalParam.ble_password.getBytes();
        // параметры пакета Запроса настройки Записи параметра:
        byte[] save_param_cmd = {GlobalParam.BLE_CODE_DEV_CURR,
                0x00,
                0x00,
                ble_pass_byte[0], ble_pass_byte[1], ble_pass_byte[2], ble_pass_byte[3], ble_pass_byte[4],
                (byte) (param_number >> 8), (byte) param_number,
                (byte) (param_value >> 8), (byte) param_value};

        // Without a bound service nothing is sent and the delay flag stays as it was.
        if (mBluetoothLeService != null) {

            // The packet is queued only while the GATT profile state is connected. Otherwise
            // nothing is sent, but the flag below is still set.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(save_param_cmd, save_param_cmd.length,
                        5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);   // BLE Send Save Param command

            // Makes the next parsed packet skip its state reset and redraw. The row that the
            // callback set to waiting therefore keeps its spinner for at least one more packet.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void SetDispParam() {
    }


    //----------------------------------------------------------------------------------------------
    void TimerTick() {

        // Runs every 100 ms on the main thread. Once the service reports a connection the list is
        // shown; this method never hides it again.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_ACCSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //==============================================================================================
    private void ParsingAnswerServer(byte[] rx_mess) {

        //parsing data
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte pr_id_byte_h = rx_mess[15];
        byte pr_id_byte_l = rx_mess[16];
        byte pr_val_byte_h = rx_mess[17];
        byte pr_val_byte_l = rx_mess[18];
        byte pr_byte_19 = rx_mess[19];
        byte pr_byte_20 = rx_mess[20];

        // Last byte of a 59-byte packet. Its bit 0x02 drives fl_is_connected_autokran2.
        byte param_status = rx_mess[58];
        //======================================================================================================================================================================
        // обработка пакета из 59 байт
        //======================================================================================================================================================================
        // Часы
        byte clk_hour = rx_mess[10];  // часы
        // Clock bytes run in reverse order: seconds at 8, minutes at 9 and hours at 10.
        byte clk_min = rx_mess[9];  // минуты
        byte clk_sec = rx_mess[8];  // секунды
        String my_str;
        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        // Each clock field is converted by MyConvert.ConvByteToStr and the three are joined as
        // hours:minutes:seconds.
        my_str = MyConvert.ConvByteToStr(clk_hour) + ":" + MyConvert.ConvByteToStr(clk_min) + ":" + MyConvert.ConvByteToStr(clk_sec);
        TV_ACCSetting_Time.setText(my_str);



        // Status
        GlobalParam.param[32].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        // Single-byte values pass zero as the first argument of ConvByteToInt. Two-byte values
        // pass the lower offset in that same first position, then the next offset.
        GlobalParam.param[33].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[27]));
        // Each numeric parameter takes six bytes: value, min and max. Its picker bounds therefore
        // follow the device on every packet.
        GlobalParam.param[34].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[34].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[34].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
        GlobalParam.param[35].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[34]));

        GlobalParam.param[29].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[35]));
        GlobalParam.param[31].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[36]));
        GlobalParam.param[28].SetVal(MyConvert.ConvByteToInt(rx_mess[37], rx_mess[38]));
        GlobalParam.param[28].SetValMin(MyConvert.ConvByteToInt(rx_mess[39], rx_mess[40]));
        GlobalParam.param[28].SetValMax(MyConvert.ConvByteToInt(rx_mess[41], rx_mess[42]));
        GlobalParam.param[36].SetVal(MyConvert.ConvByteToInt(rx_mess[43], rx_mess[44]));
        GlobalParam.param[36].SetValMin(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]));
        GlobalParam.param[36].SetValMax(MyConvert.ConvByteToInt(rx_mess[47], rx_mess[48]));
        GlobalParam.param[37].SetVal(MyConvert.ConvByteToInt(rx_mess[49], rx_mess[50]));
        GlobalParam.param[37].SetValMin(MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52]));
        GlobalParam.param[37].SetValMax(MyConvert.ConvByteToInt(rx_mess[53], rx_mess[54]));
        GlobalParam.param[38].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[55]));

        // Both position values index label arrays directly in their _disp methods.
        GlobalParam.param[90].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[56]));
        GlobalParam.param[109].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[57]));

        // Only bit 0x02 counts: a status of 0x03 gives true, 0x01 gives false.
        if ((param_status & 0x02) != 0x00)
            fl_is_connected_autokran2 = true;
        else
            fl_is_connected_autokran2 = false;

        //------------------------------------------------------------------------------------------

        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            // Normal path: mark every entry's state through GlobalParam and redraw all rows. If a
            // write just set the delay flag, this packet only clears the flag, so one packet is
            // skipped per flag. Its values are still stored by the SetVal calls above.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    //**********************************************************************************************
//**********************************************************************************************
//              Обработчики событий
//**********************************************************************************************
    //----------------------------------------------------------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        /**
         * Called when a row reports a new user value. Maps the row id to the number sent in the
         * write packet (32 to 3572, 90 to 3413 and so on), sets that row to waiting and redraws.
         * Ids without a branch are ignored.
         */
        @Override
        public void callingBack(int id_param, int param_new) {

            if (id_param == 32) {
                // Queued before the state change, so SendReqSaveParam also sets the service's
                // delay flag for the coming packet.
                SendReqSaveParam(3572, param_new);
                // State 1 makes this row show the spinner until a later packet resets the states.
                GlobalParam.param[32].SetState(1);
                // RefreshStateParam redraws every row with fresh animations, then the single _disp
                // call draws this row once more.
                RefreshStateParam();
                FiltPumpEn1_disp(anim);
            } else if (id_param == 33) {
                SendReqSaveParam(3573, param_new);
                GlobalParam.param[33].SetState(1);
                RefreshStateParam();
                FiltPumpEn2_disp(anim);
            } else if (id_param == 34) {
                SendReqSaveParam(3574, param_new);
                GlobalParam.param[34].SetState(1);
                RefreshStateParam();
                FiltPumpChange_disp(anim);
            } else if (id_param == 35) {
                SendReqSaveParam(3575, param_new);
                GlobalParam.param[35].SetState(1);
                RefreshStateParam();
                ProtectFiltPumpEn_disp(anim);
            } else if (id_param == 29) {
                SendReqSaveParam(3570, param_new);
                GlobalParam.param[29].SetState(1);
                RefreshStateParam();
                DolivEn_disp(anim);
            } else if (id_param == 28) {
                SendReqSaveParam(3560, param_new);
                GlobalParam.param[28].SetState(1);
                RefreshStateParam();
                DolivAverage_disp(anim);
            } else if (id_param == 31) {
                SendReqSaveParam(3579, param_new);
                GlobalParam.param[31].SetState(1);
                RefreshStateParam();
                DolivModeInv_disp(anim);
            } else if (id_param == 36) {
                SendReqSaveParam(3576, param_new);
                GlobalParam.param[36].SetState(1);
                RefreshStateParam();
                DolivDur_disp(anim);
            } else if (id_param == 37) {
                SendReqSaveParam(3577, param_new);
                GlobalParam.param[37].SetState(1);
                RefreshStateParam();
                DolivPause_disp(anim);
            } else if (id_param == 38) {
                SendReqSaveParam(3578, param_new);
                GlobalParam.param[38].SetState(1);
                RefreshStateParam();
                HeatPrior_disp(anim);
            } else if (id_param == 90) {
                SendReqSaveParam(3413, param_new);
                GlobalParam.param[90].SetState(1);
                RefreshStateParam();
                PositionKran_disp(anim);
            } else if (id_param == 109) {
                SendReqSaveParam(3534, param_new);
                GlobalParam.param[109].SetState(1);
                RefreshStateParam();
                PositionKranDop_disp(anim);
            }
        }

        /**
         * Left empty: this screen acts only on value edits reported through callingBack.
         */
        @Override
        public void callingBackGoto(int id_param) {
        }

        @Override
        public void callingBackCommand(int id_param, int param_new) {
        }

        @Override
        public void callingBackString(int id_param, byte[] rx_bytes) {
        }
    }

    //==============================================================================================
    private void btnFinish() {
        // Stops each row's own timer. Called from onStop together with cancelling the activity's
        // timer.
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

//==============================================================================================
// обработчики событий Activity

    @Override
    protected void onResume() {
        // Runs on first start and after every pause.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is false on the first resume and after every pause, so a bind is requested
        // each time.
        if (!mIsBounding)
            doBindService();

        // After a pause the earlier service reference is still held, so the resend queue is
        // resumed on it. On the first resume it is usually still null, because binding is
        // asynchronous.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding here makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;
        // Pauses the service's resend queue while the screen is not in front.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the ticks; the timer cannot restart, and finish below ends this instance anyway.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Finishing on stop means returning to this screen always creates a new instance.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds again if needed. mIsBound makes this do nothing when the back path has already
        // unbound.
        doUnbindService();
    }

//==============================================================================================
// Методы для Service

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later through
        // mServiceConnection.
        bindService(new Intent(ActivityACCFiltDoliv.this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        // Set before the connection callback, so doUnbindService will unbind even if the service
        // never connected.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //----------------------------------------------------------------------------------------------
    void doUnbindService() {
        // Guards against a second unbindService call, which Android rejects with
        // IllegalArgumentException for a connection that is no longer registered.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // BLE is closed while the service reference is still set, before the connection is
                // released.
                mBluetoothLeService.CloseBLE();  // close BLE
            }
            unbindService(mServiceConnection);
            // Cleared so that later calls from onDestroy or the back paths skip the unbind.
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
//**********************************************************************************************
//**********************************************************************************************
//              КОНЕЦ  Обработчики событий
//**********************************************************************************************
}
