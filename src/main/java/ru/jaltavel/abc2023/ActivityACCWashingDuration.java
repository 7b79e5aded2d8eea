/*
 * Shows and edits a device's automatic washing settings over BLE: ten parameter rows backed by the
 * shared GlobalParam.param table, plus one row that opens the wash-cycle screen. Each packet from
 * BluetoothLeService goes through ParsingAnswerServer. That method copies values and limits into
 * param slots 98–107, then redraws each row through RefreshStateParam and the per-row _disp
 * methods. Editing a row calls BtnParamStringCallback.callingBack, which queues a 12-byte write
 * frame through SendReqSaveParam and marks that slot as waiting until a later packet resets all
 * states. A 100 ms timer reveals the list once the service reports a connection. The lifecycle
 * methods bind on resume, pause the resend queue on pause, and end the screen on stop.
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

public class ActivityACCWashingDuration  extends AppCompatActivity {

    /**
     * Log tag used by every Log.v call in this class; search logcat for this literal string, not
     * the class name.
     */
    public final String TAG = "ActivityACCAssignPump";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until binding
     * completes, so most uses check it first. ParsingAnswerServer uses it unchecked and is reached
     * only through the callback that the bound service holds.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Address of the selected device, read from GlobalParam.BLE_Sel_Device in onCreate and shown
     * in the header.
     */
    private String mDeviceAddress;
    /**
     * Display name from ActivityMainWin.GetDeviceMyName, given the address and the advertised
     * name.
     */
    private String mDeviceName;

    /**
     * Set true by cb_IsConn and reset to false in onPause.
     */
    private boolean fl_is_connected = false;

    private TextView mTextView;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private LinearLayout LL_ACCSetting_List;
    private BtnParamString  btnParStrGoSetCycleWashing;
    private BtnParamString  btnParStrAutoWashPumpEn1;
    private BtnParamString  btnParStrAutoWashPumpEn2;
    private BtnParamString  btnParStrAutoBackwashDuration;
    private BtnParamString  btnParStrAutoRinseDuration;
    private BtnParamString  btnParStrAutoWasteDuration;
    private BtnParamString  btnParStrAutoPauseDuration;
    private BtnParamString  btnParStrAutoWashingPulse;
    private BtnParamString  btnParStrAutoWashDavlUst;
    private BtnParamString  btnParStrAutoWashFiltEn1;
    private BtnParamString  btnParStrAutoWashFiltEn2;

    /**
     * Smallest packet ParsingAnswerServer can decode: it reads fixed indices up to 56, so it needs
     * 57 bytes.
     */
    private static final int LEN_WAIT_READ  = 57;
    /**
     * Write-wait length stored in GlobalParam.LEN_WAIT_WRITE_CURR and passed with every write
     * frame this screen queues.
     */
    private static final int LEN_WAIT_WRITE = 1;


    /**
     * Обратные вызовы сервиса связи с BLE
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){
        // Each received packet goes straight to ParsingAnswerServer, which expects at least 57
        // bytes.
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        // The service asks the screen to close. Unbinding first clears mIsBound, so the
        // doUnbindService call in onDestroy then does nothing.
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
            return;
        }

        // Forwards the service's connection state code to the header icon; IconConnectStateDisp
        // handles codes 0, 1 and 2.
        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
            return;
        }

        // Records that the service reports an established link.
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
            return;
        }
    };
    /** Track whether the service is bound and whether we are in the process of binding */
    boolean mIsBound    = true;
    /**
     * mIsBound is set by doBindService and cleared by doUnbindService, which guards against a
     * second unbindService call. mIsBounding becomes true in onServiceConnected and false in
     * onPause or on disconnect; onResume binds only while it is false.
     */
    boolean mIsBounding = false;


    /**
     * Receives the timer's empty messages on the thread that created it in onCreate, the UI
     * thread, so TimerTick can touch views.
     */
    private Handler handler_tim;
    /**
     * java.util.Timer runs UpdateTimeTask on its own background thread; it is cancelled in onStop.
     */
    private Timer timer;

    /**
     * Rotation animation loaded in RefreshStateParam and passed to every row's wait icon.
     */
    Animation anim;
    Animation anim_small;
    /**
     * Frame animation of the connect icon, started when state 0 is shown.
     */
    AnimationDrawable mAnimation;
    private boolean flDelayRefreshStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);

        // Stores this screen's read and write wait lengths and BLE characteristic in shared
        // GlobalParam fields, so code that reads those fields while this screen is open gets this
        // screen's values.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_AUTO;

        /** Инициализация таймера, с приёмом на Хендле */
        handler_tim = new Handler() {
            // Every message, whatever its what code, runs one TimerTick.
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick immediately, then every 100 ms; the task only posts a message, so the view
        // work stays on the handler's thread.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        /** Информация о подключаемом устройстве */
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The address is also kept in GlobalParam.currDeviceAddress; both name and address go into
        // the header text views.
        mDeviceName    = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_ACCSetting_TopNamePool    = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool    = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the id each button reports in callbacks. Ids 98–107 match the
        // GlobalParam.param slots filled by ParsingAnswerServer, and 28 is the navigation row
        // handled in callingBackGoto. Rows given GlobalParam.OnOffStr show their value as text
        // from that array.
        btnParStrGoSetCycleWashing  = new BtnParamString(this, 28,  "ЦИКЛЫ ПРОМЫВКИ",      0);
        btnParStrAutoWashPumpEn1    = new BtnParamString(this, 98,  "Насос 1:",            19, GlobalParam.OnOffStr);
        btnParStrAutoWashPumpEn2    = new BtnParamString(this, 99,  "Насос 2:",            19, GlobalParam.OnOffStr);
        btnParStrAutoBackwashDuration=new BtnParamString(this, 100, "Обратная промывка:",  2);
        btnParStrAutoRinseDuration  = new BtnParamString(this, 101, "Уплотнение:",         2);
        btnParStrAutoWasteDuration  = new BtnParamString(this, 102, "Опорожнение:",        2);
        btnParStrAutoPauseDuration  = new BtnParamString(this, 105, "Пауза:",              2);
        btnParStrAutoWashingPulse   = new BtnParamString(this, 103, "Имп. режим:",         19, GlobalParam.OnOffStr);
        btnParStrAutoWashDavlUst    = new BtnParamString(this, 104, "Давление пром.:",     2);
        btnParStrAutoWashFiltEn1    = new BtnParamString(this, 106, "Фильтр 1:",           19, GlobalParam.OnOffStr);
        btnParStrAutoWashFiltEn2    = new BtnParamString(this, 107, "Фильтр 2:",           19, GlobalParam.OnOffStr);

        // Rows appear in this order; the list stays hidden until TimerTick sees a connected
        // service.
        LL_ACCSetting_List     	    = findViewById(R.id.LL_ACCSetting_List);
        LL_ACCSetting_List.addView(btnParStrGoSetCycleWashing);
        LL_ACCSetting_List.addView(btnParStrAutoWashPumpEn1);
        LL_ACCSetting_List.addView(btnParStrAutoWashPumpEn2);
        LL_ACCSetting_List.addView(btnParStrAutoBackwashDuration);
        LL_ACCSetting_List.addView(btnParStrAutoRinseDuration);
        LL_ACCSetting_List.addView(btnParStrAutoWasteDuration);
        LL_ACCSetting_List.addView(btnParStrAutoPauseDuration);
        LL_ACCSetting_List.addView(btnParStrAutoWashingPulse);
        LL_ACCSetting_List.addView(btnParStrAutoWashDavlUst);
        LL_ACCSetting_List.addView(btnParStrAutoWashFiltEn1);
        LL_ACCSetting_List.addView(btnParStrAutoWashFiltEn2);
        LL_ACCSetting_List.setVisibility(View.GONE);

        // Slot 95 is bounded to 0 through OnOffStr.length; it is not one of the rows added to the
        // list.
        GlobalParam.param[95].SetValMin(0);
        GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);
        // Registers the callback object through the static BtnParamStringCBInit; edits and
        // navigation taps from the rows arrive in BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Resets every param state through SetParamStateAllRCV and draws once, so each row shows
        // what that state renders as (value, spinner or "---") before any packet arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        /** Обработчики нажатий на кнопки основных UI=элементов */
        final ImageButton IB_ACCSetting_Back  = findViewById(R.id.IB_ACCSetting_Back);
        // Header back button: same path as onBackPressed, which unbinds and then opens
        // ActivityACCService.
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityACCWashingDuration.this, ActivityACCService.class);
                    startActivity(intent);
                } catch (Exception e) { ; }
            }
        });
        return;
    }

    /**
     * обрабатывает нажатие аппаратной кнопки Back на телефоне
     * Event Trigger for HardWare Buttons
     */
    @Override
    public void onBackPressed() {
        // Replaces the default back action: the service is released and ActivityACCService is
        // opened explicitly, and onStop then finishes this screen. Any exception here is caught
        // and dropped.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityACCWashingDuration.this, ActivityACCService.class);
            startActivity(intent);
        } catch (Exception e) { ; }
    }

    /**
     * Code 0 shows the looping connect animation, 1 a connecting image and 2 a connected image;
     * any other code leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(final int state) {
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        if (state == 0) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // getBackground returns the drawable just set; the cast holds while anim_connect is an
            // animation list.
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
        return;
    }

    /**
     * Each _disp method renders one row from the state of its param slot: state 2 shows the value,
     * state 1 hides the text and spins the wait icon without end, and any other state shows "---".
     * Here slot 98's value indexes GlobalParam.OnOffStr, so it must lie between 0 and
     * OnOffStr.length-1.
     */
    private void AutoWashPumpEn1_disp(Animation anim) {
        if (GlobalParam.param[98].GetState() == 2) {
            // Example: a value of 1 shows OnOffStr[1].
            btnParStrAutoWashPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[98].GetVal()]);
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[98].GetState() == 1) {
            // The repeat count is set on the Animation object passed in, which RefreshStateParam
            // shares across every row.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoWashPumpEn1.getTVParamVal().setText("---");
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state rendering as AutoWashPumpEn1_disp, for slot 99 and its on/off text.
     */
    private void AutoWashPumpEn2_disp(Animation anim) {
        if (GlobalParam.param[99].GetState() == 2) {
            btnParStrAutoWashPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[99].GetVal()]);
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[99].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoWashPumpEn2.getTVParamVal().setText("---");
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Numeric row: in state 2 the text is slot 100's GetValStr rather than an OnOffStr entry.
     */
    private void AutoBackwashDuration_disp(Animation anim) {
        if (GlobalParam.param[100].GetState() == 2) {
            btnParStrAutoBackwashDuration.getTVParamVal().setText(GlobalParam.param[100].GetValStr());
            btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[100].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoBackwashDuration.getTVParamVal().setText("---");
            btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Numeric row for slot 101, rendered like AutoBackwashDuration_disp.
     */
    private void AutoRinseDuration_disp(Animation anim) {
        if (GlobalParam.param[101].GetState() == 2) {
            btnParStrAutoRinseDuration.getTVParamVal().setText(GlobalParam.param[101].GetValStr());
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[101].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoRinseDuration.getTVParamVal().setText("---");
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Numeric row for slot 102.
     */
    private void AutoWasteDuration_disp(Animation anim) {
        if (GlobalParam.param[102].GetState() == 2) {
            btnParStrAutoWasteDuration.getTVParamVal().setText(GlobalParam.param[102].GetValStr());
            btnParStrAutoWasteDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWasteDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWasteDuration.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[102].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWasteDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWasteDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWasteDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoWasteDuration.getTVParamVal().setText("---");
            btnParStrAutoWasteDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWasteDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWasteDuration.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Numeric row for slot 105; it sits after the slot 102 row in the list even though its index
     * is higher than 103 and 104.
     */
    private void AutoPauseDuration_disp(Animation anim) {
        if (GlobalParam.param[105].GetState() == 2) {
            btnParStrAutoPauseDuration.getTVParamVal().setText(GlobalParam.param[105].GetValStr());
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[105].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoPauseDuration.getTVParamVal().setText("---");
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * On/off row for slot 103, whose value indexes OnOffStr.
     */
    private void AutoWashingPulse_disp(Animation anim) {
        if (GlobalParam.param[103].GetState() == 2) {
            btnParStrAutoWashingPulse.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[103].GetVal()]);
            btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[103].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoWashingPulse.getTVParamVal().setText("---");
            btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashingPulse.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Numeric row for slot 104, shown through GetValStr.
     */
    private void AutoWashDavlUst_disp(Animation anim) {
        if (GlobalParam.param[104].GetState() == 2) {
            btnParStrAutoWashDavlUst.getTVParamVal().setText(GlobalParam.param[104].GetValStr());
            btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[104].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoWashDavlUst.getTVParamVal().setText("---");
            btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashDavlUst.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * On/off row for slot 106.
     */
    private void AutoWashFiltEn1_disp(Animation anim) {
        if (GlobalParam.param[106].GetState() == 2) {
            btnParStrAutoWashFiltEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[106].GetVal()]);
            btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[106].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoWashFiltEn1.getTVParamVal().setText("---");
            btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * On/off row for slot 107.
     */
    private void AutoWashFiltEn2_disp(Animation anim) {
        if (GlobalParam.param[107].GetState() == 2) {
            btnParStrAutoWashFiltEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[107].GetVal()]);
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[107].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAutoWashFiltEn2.getTVParamVal().setText("---");
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads the rotation animations, then redraws all ten parameter rows from their current
     * states; the navigation row has no state and is not touched.
     */
    private void RefreshStateParam() {
        // The field anim is replaced here, so callers that use anim after this call get the newly
        // loaded object.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AutoWashPumpEn1_disp(anim);
        AutoWashPumpEn2_disp(anim);
        AutoBackwashDuration_disp(anim);
        AutoRinseDuration_disp(anim);
        AutoWasteDuration_disp(anim);
        AutoPauseDuration_disp(anim);
        AutoWashingPulse_disp(anim);
        AutoWashDavlUst_disp(anim);
        AutoWashFiltEn1_disp(anim);
        AutoWashFiltEn2_disp(anim);

        return;
    }

    /**
     * Builds a 12-byte write frame and queues it on the service. Layout: [0]
     * GlobalParam.BLE_CODE_DEV_CURR; [1..2] zero; [3..7] first five bytes of
     * GlobalParam.ble_password; [8..9] device address, high byte then low byte; [10..11] value,
     * high byte then low byte.
     */
    private void SendReqSaveParam(int addr_elem, int val) {
        // getBytes uses the platform default charset; the password must encode to at least five
        // bytes, or the reads below throw ArrayIndexOutOfBoundsException.
        byte str_passw[] = GlobalParam.ble_password.getBytes();

        byte pass0   = str_passw[0];
        byte pass1   = str_passw[1];
        byte pass2   = str_passw[2];
        byte pass3   = str_passw[3];
        byte pass4   = str_passw[4];

        // Example: address 3525 (0x0DC5) and value 300 (0x012C) give bytes 8–11 as 0x0D, 0xC5,
        // 0x01, 0x2C. Only the low 16 bits of each are sent, so a value of 70000 goes out as 4464.
        byte[] data = new byte[]{
                GlobalParam.BLE_CODE_DEV_CURR, //[0]
                (byte) 0, (byte) 0,           //[1],[2]
                pass0, pass1, pass2, pass3, pass4,
                (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) ((val >> 8) & 0xFF), (byte) (val & 0xFF),
        };

        /**
         * Команда на запись параметров
         */
        if (mBluetoothLeService != null) {
            // The frame is queued only while the link reports STATE_CONNECTED; otherwise nothing
            // is sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Passes this screen's write-wait length and the write queue type along with the
                // retry settings.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5,
                        20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so ParsingAnswerServer skips the state refresh on
            // the next packet it receives.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
        return;
    }

    private void SetDispParam() {
        return;
    }

    /**
     * Периодический обработчик
     */
    void TimerTick() {
        // Runs every 100 ms on the handler's thread; shows the parameter list once the service
        // reports a connection and never hides it again.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected() == true) {
                LL_ACCSetting_List.setVisibility(View.VISIBLE);
            }
        }
        return;
    }

    /*
     * Получен ответ с БЛЕ-сервера
     *  - разобрать
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Decodes one status packet of at least LEN_WAIT_READ (57) bytes; a shorter packet throws
        // ArrayIndexOutOfBoundsException on the fixed indices below.
        int mess_len =  rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d",mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte rx15 = rx_mess[15];
        byte rx16 = rx_mess[16];
        byte rx17 = rx_mess[17];
        byte rx18 = rx_mess[18];
        byte rx19 = rx_mess[19];
        byte rx20 = rx_mess[20];


        // Bytes 10, 9 and 8, in that order, are each converted by MyConvert.ConvByteToStr and
        // joined with colons into the header clock text.
        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]));
        // Each numeric parameter takes six bytes: value, minimum and maximum, each a byte pair
        // passed to ConvByteToInt in packet order. Slot 100 uses bytes 22–27, 101 uses 28–33, 102
        // uses 34–39 and 105 uses 40–45.
        GlobalParam.param[100].SetVal   (MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[100].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[100].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[101].SetVal   (MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[101].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[101].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[102].SetVal   (MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[102].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[102].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        GlobalParam.param[105].SetVal   (MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[105].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[105].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

        // Flag parameters are single bytes, widened by passing zero as the first byte; only their
        // value is updated, not their limits.
        GlobalParam.param[103].SetVal   (MyConvert.ConvByteToInt((byte)0, rx_mess[46]));

        // Slot 104 takes bytes 47–52, right after the one-byte flag at 46.
        GlobalParam.param[104].SetVal   (MyConvert.ConvByteToInt(rx_mess[47], rx_mess[48]));
        GlobalParam.param[104].SetValMin(MyConvert.ConvByteToInt(rx_mess[49], rx_mess[50]));
        GlobalParam.param[104].SetValMax(MyConvert.ConvByteToInt(rx_mess[51], rx_mess[52]));

        // Bytes 53 to 56 carry slots 98, 99, 106 and 107, so 56 is the highest index read.
        GlobalParam.param[98].SetVal   (MyConvert.ConvByteToInt((byte)0, rx_mess[53]));

        GlobalParam.param[99].SetVal   (MyConvert.ConvByteToInt((byte)0, rx_mess[54]));

        GlobalParam.param[106].SetVal   (MyConvert.ConvByteToInt((byte)0, rx_mess[55]));

        GlobalParam.param[107].SetVal   (MyConvert.ConvByteToInt((byte)0, rx_mess[56]));


        // After a write, SendReqSaveParam has set the delay flag. This packet then only clears the
        // flag and leaves the waiting row's spinner; the next packet marks all slots with
        // SetParamStateAllYes and redraws. With no pending write, every packet redraws at once.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
        return;
    }
    /**
     * Остановка таймеров всех кнопок параметров
     */
    private void btnFinish(){
        // Called from onStop so that no button timer keeps firing after the screen finishes.
        btnParStrGoSetCycleWashing.TimerCancel();
        btnParStrAutoWashPumpEn1.TimerCancel();
        btnParStrAutoWashPumpEn2.TimerCancel();
        btnParStrAutoBackwashDuration.TimerCancel();
        btnParStrAutoRinseDuration.TimerCancel();
        btnParStrAutoWasteDuration.TimerCancel();
        btnParStrAutoPauseDuration.TimerCancel();
        btnParStrAutoWashingPulse.TimerCancel();
        btnParStrAutoWashDavlUst.TimerCancel();
        btnParStrAutoWashFiltEn1.TimerCancel();
        btnParStrAutoWashFiltEn2.TimerCancel();
        return;
    }


    /**
     * Восстановить работу (После всплывающей активити) - onResume
     */
    @Override
    protected  void onResume() {
        // Binds only while mIsBounding is false; onPause clears that flag, so each resume after a
        // pause calls bindService again.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(mIsBounding == false) {
            doBindService();
        }
        if(mBluetoothLeService != null) {
            // When the service is already bound, resumes its resend queue; this is the counterpart
            // of ResendPause in onPause.
            mBluetoothLeService.ResendResume();
        }
        return;
    }

    /**
     * Временная пауза - onPause
     */
    @Override
    protected  void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding     = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
        return;
    }

    /**
     * Окончание работы - onStop
     */
    @Override
    protected  void onStop() {
        super.onStop();
        // Stops the 100 ms tick and the button timers before finishing; a cancelled Timer cannot
        // schedule again, which matches finish() ending this instance.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Leaving the screen by any route ends it; coming back needs a new instance, which runs
        // onCreate again.
        finish();
        return;
    }

    /**
     * Уничтожение активити - onDestroy
     */
    @Override
    protected  void onDestroy(){
        super.onDestroy();
        // Unbinding is skipped when a back or navigation path already did it, because
        // doUnbindService checks mIsBound.
        doUnbindService();
        return;
    }
    /**
     * Запуск сервиса связи с BLE контроллером
     */
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; setup continues asynchronously in
        // onServiceConnected.
        bindService(new Intent(ActivityACCWashingDuration.this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        return;
    }

    void doUnbindService() {
        // Guarded so unbindService runs once per binding; unbinding a connection that is not bound
        // throws IllegalArgumentException.
        if (mIsBound == true) {
            if(mBluetoothLeService != null) {
                // CloseBLE is called before the unbind, while the service reference is still set.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        return;
    }

    /**
     * Runs on the Timer thread and only posts an empty message, so all UI work happens in
     * TimerTick on the handler's thread.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
            return;
        }
    }

    /**
     * Интерфейс связи с сервисом BLE
     *  - Подключиться к BLE
     *  - При отключении отключить сервис
     */
    private final ServiceConnection    mServiceConnection        = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Gets the service from its local binder and registers cbBLEServ so packets and state
            // changes reach this screen. It then opens the BLE link and marks the connection as
            // established for onResume.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
            return;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's process goes away unexpectedly, not on
            // unbindService; clearing the reference makes later null checks skip service calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    /**
     * Receives edits and navigation taps from all BtnParamString rows registered in onCreate.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Вызывается при вводе нового значения параметра на кнопке
         * @param addr идентификатор кнопки
         * @param val новое значение
         */
        @Override
        public void callingBack(int addr, int val) {
            // Each row id maps to the device address sent in frame bytes 8–9: 98→3523, 99→3524,
            // 100→3525, 101→3526, 102→3511, 105→3529, 103→3527, 104→3528, 106→3531, 107→3532.
            // After sending, the slot is put in state 1 so its row shows a spinner until a later
            // packet resets all states. Any other addr is ignored.
            if(addr == 98){
                SendReqSaveParam(3523, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoWashPumpEn1_disp(anim);
            }else if(addr == 99){
                SendReqSaveParam(3524, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoWashPumpEn2_disp(anim);
            }else if(addr == 100){
                SendReqSaveParam(3525, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoBackwashDuration_disp(anim);
            }else if(addr == 101){
                SendReqSaveParam(3526, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoRinseDuration_disp(anim);
            }else if(addr == 102){
                SendReqSaveParam(3511, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoWasteDuration_disp(anim);
            }else if(addr == 105){
                SendReqSaveParam(3529, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoPauseDuration_disp(anim);
            }else if(addr == 103){
                SendReqSaveParam(3527, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoWashingPulse_disp(anim);
            }else if(addr == 104){
                SendReqSaveParam(3528, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoWashDavlUst_disp(anim);
            }else if(addr == 106){
                SendReqSaveParam(3531, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoWashFiltEn1_disp(anim);
            }else if(addr == 107){
                SendReqSaveParam(3532, val);
                GlobalParam.param[addr].SetState(1);//Надо ждать
                RefreshStateParam();
                AutoWashFiltEn2_disp(anim);
            }
            return;
        }
        @Override
        public void callingBackCommand(int addr, int val) {
            return;
        }

        @Override
        public void callingBackString(int val, byte[] data) {
            return;
        }

        @Override
        public void callingBackGoto(int addr) {
            // Only row 28 navigates: it releases the service and opens ActivityWashCycle, tagging
            // the intent with this screen's name under the lastActivity key.
            if(addr == 28){
                doUnbindService();
                Intent intent = new Intent(ActivityACCWashingDuration.this, ActivityWashCycle.class);
                intent.putExtra("lastActivity", "ActivityACCWashingDuration");
                startActivity(intent);
            }
            return;
        }
    }
}
