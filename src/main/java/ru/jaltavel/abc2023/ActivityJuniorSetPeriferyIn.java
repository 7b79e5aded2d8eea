/*
 * Shows and edits four input-assignment parameters (slots 127–130 of the shared GlobalParam.param
 * table) of the selected BLE device. onCreate sets the shared read/write lengths and
 * characteristic, builds four BtnParamString rows and starts a 100 ms Timer whose ticks reach the
 * UI thread through a Handler. The service is bound in onResume. Once connected it opens BLE, and
 * received frames arrive through cbBLEServ at ParsingAnswerServer, which copies bytes 22–25 into
 * the four parameters and redraws them. Editing a row calls BtnParamStringCallback, which sends a
 * write frame, marks the parameter as waiting (state 1) and sets a service flag that skips the
 * redraw for the next received frame.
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

public class ActivityJuniorSetPeriferyIn extends AppCompatActivity
{
    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; 26 is one more than index 25, the
     * last byte ParsingAnswerServer reads from a frame.
     */
    private static final int LEN_WAIT_READ = 26;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the service's
     * resend queue as the wait length for a write.
     */
    private static final int LEN_WAIT_WRITE = 1;

    public final String TAG = "ActivityJuniorSetPeriferyIn";

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set true by cb_IsConn and cleared in onPause, so after a pause it stays false until the
     * service reports a connection again.
     */
    private boolean fl_is_connected = false;

    /**
     * Labels indexed by a parameter value; a value of 100 or more selects entry value-100 and
     * appends "(INV)". The array length, 4, is also written as the max of each parameter in
     * onCreate.
     */
    public static final String[] AssignInStr =
            {
                    "НЕ ИСП.",
                    "УР.В КАН.Н1",
                    "УР.В КАН.Н2",
                    "ВНЕШН. БЛ."
            };

    private TextView mTextView;
    AnimationDrawable mAnimation;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    /**
     * Holds the four rows; it stays hidden until TimerTick first sees a connected service.
     */
    private LinearLayout LL_JuniorSetting_List;
    private Timer timer;
    private Handler handler_tim;

    /**
     * Rows for inputs 1–4, created with ids 127–130 so that each id is both the GlobalParam.param
     * index and the id that comes back in callingBack.
     */
    private BtnParamString btnParStrAggignIn1, btnParStrAggignIn2, btnParStrAggignIn3, btnParStrAggignIn4;

    Animation anim;
    Animation anim_small;

    private boolean flDelayRefreshStatus;
    // ===============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);

        // These shared values are set for this screen here, before the service is bound in
        // onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;

        // Created on the main thread during onCreate, so handleMessage, and with it TimerTick,
        // runs on the UI thread even though the Timer fires on its own thread.
        handler_tim = new Handler()
        {
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick fires at once, then one tick every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // ---------------------------------------
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The display name comes from ActivityMainWin.GetDeviceMyName, which is given the address
        // and the device's own reported name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool= findViewById(R.id.TV_JuniorSetting_TopNamePool); //пул имя
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorSetting_TopAddrPool= findViewById(R.id.TV_JuniorSetting_TopAddrPool); //пул адрес
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row gets its parameter id, a caption and the shared label array, so its choices are
        // the four AssignInStr entries.
        btnParStrAggignIn1 = new BtnParamString(this, 127, "Вход 1:", 35, AssignInStr);
        btnParStrAggignIn2 = new BtnParamString(this, 128, "Вход 2:", 35, AssignInStr);
        btnParStrAggignIn3 = new BtnParamString(this, 129, "Вход 3:", 35, AssignInStr);
        btnParStrAggignIn4 = new BtnParamString(this, 130, "Вход 4:", 35, AssignInStr);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrAggignIn1);
        LL_JuniorSetting_List.addView(btnParStrAggignIn2);
        LL_JuniorSetting_List.addView(btnParStrAggignIn3);
        LL_JuniorSetting_List.addView(btnParStrAggignIn4);

        // Hidden here and made visible in TimerTick, so the rows cannot be edited before the
        // service is connected.
        LL_JuniorSetting_List.setVisibility(View.GONE);

        // Each of the four parameters gets the range 0 to AssignInStr.length (4).
        GlobalParam.param[127].SetValMin(0);
        GlobalParam.param[127].SetValMax(AssignInStr.length);
        GlobalParam.param[128].SetValMin(0);
        GlobalParam.param[128].SetValMax(AssignInStr.length);
        GlobalParam.param[129].SetValMin(0);
        GlobalParam.param[129].SetValMax(AssignInStr.length);
        GlobalParam.param[130].SetValMin(0);
        GlobalParam.param[130].SetValMax(AssignInStr.length);

        // Registers the handler for row edits; the id passed back picks which parameter and
        // controller address are written.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        // All parameter states are reset before the first draw, so RefreshStateParam shows the
        // rows from that starting state rather than from values left over from an earlier screen.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        // The back button mirrors onBackPressed: it releases the service and then opens the parent
        // settings screen, and any exception is ignored.
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorSetPeriferyIn.this, ActivityJuniorSetPerifery.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }
    // ---------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so the default back handling is replaced by an
        // explicit unbind and a start of the parent screen; this activity finishes itself later in
        // onStop.
        try
        {
            doUnbindService();
            Intent i = new Intent(ActivityJuniorSetPeriferyIn.this, ActivityJuniorSetPerifery.class);
            startActivity(i);
        }
        catch(Exception e){}
    }
    // ---------------------------------------------------------------------------------------------------
    // Анимация состояния соединения
    private synchronized void IconConnectStateDisp(int _state)
    {
        ImageView IV_JuniorSetting_StateConnect= findViewById(R.id.IV_JuniorSetting_StateConnect);
        if (_state==0)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (_state==1)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (_state==2)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Обновление состояния Входа1
    private void AssignIn1_disp(Animation _anim)
    {
        // State 2 shows the value as text, state 1 shows the spinning wait icon, and any other
        // state shows "---". Example: value 102 gives AssignInStr[2] + "(INV)" = "УР.В
        // КАН.Н2(INV)", and value 3 gives "ВНЕШН. БЛ.".
        if (GlobalParam.param[127].GetState() == 2)
        {
            if (GlobalParam.param[127].GetVal()>=100)
            {
                btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[(GlobalParam.param[127].GetVal() - 100)] + "(INV)");
            }
            else
            {
                btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()]);
            }
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[127].GetState() == 1)
        {
            // The wait icon spins with unlimited repeats until the state leaves 1 and one of the
            // other branches clears the animation.
            _anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn1.getIVParamVal_wait().startAnimation(_anim);

            btnParStrAggignIn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            // No confirmed value is known yet, so a placeholder is shown and any running wait
            // animation is stopped.
            btnParStrAggignIn1.getTVParamVal().setText("---");
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
    }
    // ---------------------------------------------------------------------------------------------------
    // Обновление состояния Входа2
    private void AssignIn2_disp(Animation _anim)
    {
        // Same three-state display as AssignIn1_disp, for parameter 128 and the second row.
        if (GlobalParam.param[128].GetState() == 2)
        {
            if (GlobalParam.param[128].GetVal()>=100)
            {
                btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[(GlobalParam.param[128].GetVal() - 100)] + "(INV)");
            }
            else
            {
                btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()]);
            }
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[128].GetState() == 1)
        {
            _anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn2.getIVParamVal_wait().startAnimation(_anim);

            btnParStrAggignIn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrAggignIn2.getTVParamVal().setText("---");
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
    }
    // ---------------------------------------------------------------------------------------------------
    // Обновление состояния Входа3
    private void AssignIn3_disp(Animation _anim)
    {
        // Same three-state display as AssignIn1_disp, for parameter 129 and the third row.
        if (GlobalParam.param[129].GetState() == 2)
        {
            if (GlobalParam.param[129].GetVal()>=100)
            {
                btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[(GlobalParam.param[129].GetVal() - 100)] + "(INV)");
            }
            else
            {
                btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal()]);
            }
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[129].GetState() == 1)
        {
            _anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn3.getIVParamVal_wait().startAnimation(_anim);

            btnParStrAggignIn3.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrAggignIn3.getTVParamVal().setText("---");
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        }
    }
    // ---------------------------------------------------------------------------------------------------
    // Обновление состояния Входа-4
    private void AssignIn4_disp(Animation _anim)
    {
        // Same three-state display as AssignIn1_disp, for parameter 130 and the fourth row.
        if (GlobalParam.param[130].GetState() == 2)
        {
            if (GlobalParam.param[130].GetVal()>=100)
            {
                btnParStrAggignIn4.getTVParamVal().setText(AssignInStr[(GlobalParam.param[130].GetVal() - 100)] + "(INV)");
            }
            else
            {
                btnParStrAggignIn4.getTVParamVal().setText(AssignInStr[GlobalParam.param[130].GetVal()]);
            }
            btnParStrAggignIn4.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn4.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[130].GetState() == 1)
        {
            _anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn4.getIVParamVal_wait().startAnimation(_anim);

            btnParStrAggignIn4.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrAggignIn4.getTVParamVal().setText("---");
            btnParStrAggignIn4.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn4.getIVParamVal_wait().clearAnimation();
        }
    }
    // ---------------------------------------------------------------------------------------------------
    // Обновление состояния параметров
    private void RefreshStateParam()
    {
        // Both animations are loaded again on each call and stored in fields, which callingBack
        // later reuses; only anim is passed on to the four row updates.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignIn1_disp(anim);
        AssignIn2_disp(anim);
        AssignIn3_disp(anim);
        AssignIn4_disp(anim);
    }

    // ---------------------------------------------------------------------------------------------------
    // отправляем запрос для сохранения значения в контроллере
    private void SendReqSaveParam(int addr_elem, int val)
    {
        // The first five bytes of the stored password are copied into the frame, so the password
        // must be at least five bytes long.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        // The 12-byte frame holds the device code, two zero bytes, five password bytes, then the
        // address and the value, each high byte first. Example: address 300 (0x012C) with value
        // 102 (0x0066) ends in 0x01, 0x2C, 0x00, 0x66.
        byte[] data =
                {
                        GlobalParam.BLE_CODE_DEV_CURR,
                        (byte) 0,
                        (byte) 0,
                        str_passw[0],                     // пароль[0]
                        str_passw[1],                     // пароль[1]
                        str_passw[2],                     // пароль[2]
                        str_passw[3],                     // пароль[3]
                        str_passw[4],                     // пароль[4]
                        (byte) ((addr_elem>>8) & 0xFF),   // адрес параметра[старшие 8 бит]
                        (byte) (addr_elem & 0xFF),        // адрес параметра[младшие 8 бит]
                        (byte) ((val>>8) & 0xFF),         // значение параметра[старшие 8 бит]
                        (byte) (val & 0xFF),              // значение параметра[младшие 8 бит]
                };

        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                // The frame is queued only while the link is connected; the write wait length
                // comes from the global set in onCreate.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so the next received frame only clears the flag
            // and the display keeps its waiting state for one more frame.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    // ---------------------------------------------------------------------------------------------------
    private void SetDispParam()
    {
    }
    // ---------------------------------------------------------------------------------------------------
    // Таймер
    void TimerTick()
    {
        // Runs on the UI thread every 100 ms; once the service reports a connection the row list
        // becomes visible, and no branch hides it again.
        if( (mBluetoothLeService != null) && (mBluetoothLeService.isConnected()) )
        {
            LL_JuniorSetting_List.setVisibility(View.VISIBLE);
        }
    }
    // ---------------------------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int len_mess = rx_mess.length;

        byte b_data1 = rx_mess[15];
        byte b_data2 = rx_mess[16];
        byte b_data3 = rx_mess[17];
        byte b_data4 = rx_mess[18];
        byte b_data5 = rx_mess[19];
        byte b_data6 = rx_mess[20];

        TextView TV_JuniorSetting_Time= findViewById(R.id.TV_JuniorSetting_Time);
        // Bytes 10, 9 and 8 of the frame, each converted to text, are shown joined by colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        // Bytes 22–25 become the values of parameters 127–130, each used as the low byte with a
        // zero high byte, so they fall in 0–255.
        GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[128].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));
        GlobalParam.param[129].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));
        GlobalParam.param[130].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));

        // Without a pending write the states are set for display and redrawn. With one pending,
        // this frame only clears the flag, so rows marked waiting by callingBack stay waiting
        // until the following frame.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
    // ---------------------------------------------------------------------------------------------------
    private void btnFinish()
    {
        // Stops each row's own timer; called from onStop alongside cancelling the activity timer.
        btnParStrAggignIn1.TimerCancel();
        btnParStrAggignIn2.TimerCancel();
        btnParStrAggignIn3.TimerCancel();
        btnParStrAggignIn4.TimerCancel();
    }
    // ---------------------------------------------------------------------------------------------------
    // Callback интерфейс нажатия кнопок
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val)
        {
            // Each branch sends the write first, then marks the parameter as waiting (state 1) and
            // redraws, so the row shows the spinner until a later frame confirms the value.
            if (id == 127)
            {
                // отправляем запрос для сохранения значения в контроллере
                SendReqSaveParam(300, val);
                GlobalParam.param[127].SetState(1);    // выставляем состояние параметру - ожидание связи
                RefreshStateParam();
                AssignIn1_disp(anim);
            }
            else if (id == 128)
            {
                // отправляем запрос для сохранения значения в контроллере
                SendReqSaveParam(301, val);
                GlobalParam.param[128].SetState(1);    // выставляем состояние параметру - ожидание связи
                RefreshStateParam();
                AssignIn2_disp(anim);
            }
            else if (id == 129)
            {
                // отправляем запрос для сохранения значения в контроллере
                SendReqSaveParam(302, val);
                GlobalParam.param[129].SetState(1);    // выставляем состояние параметру - ожидание связи
                RefreshStateParam();
                AssignIn3_disp(anim);
            }
            else if (id == 130)
            {
                // отправляем запрос для сохранения значения в контроллере
                SendReqSaveParam(303, val);
                GlobalParam.param[130].SetState(1);    // выставляем состояние параметру - ожидание связи
                RefreshStateParam();
                AssignIn4_disp(anim);
            }
        }

        @Override
        public void callingBackCommand(int id, int cmd)
        {

        }

        @Override
        public void callingBackString(int id, byte[] str)
        {

        }
        
        @Override
        public void callingBackGoto(int id)
        {

        }
    }
    // ---------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so after every pause this binds again; onServiceConnected
        // sets it back to true.
        if (mIsBounding == false)
        {
            doBindService();
        }
        if (mBluetoothLeService != null)
        {
            // Resuming the service's resend handling is the counterpart of the ResendPause call in
            // onPause.
            mBluetoothLeService.ResendResume();
        }
    }
    // ---------------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Connection and binding flags are cleared so that the next onResume rebinds and waits for
        // a new cb_IsConn.
        fl_is_connected = false;

        mIsBounding = false;
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }
    // ---------------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();
        // The timer is created only in onCreate; this is consistent because finish() below ends
        // the activity, so a new instance builds its own timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Ending the activity whenever it stops means a return to this screen always goes through
        // onCreate again.
        finish();
    }
    // ---------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mIsBound makes this a no-op if the back button or cb_Finish has already unbound.
        doUnbindService();
    }
    // -----------------------------------------------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * mIsBound guards doUnbindService so that unbinding happens once; mIsBounding records whether
     * onServiceConnected has arrived since the last pause.
     */
    boolean mIsBounding = false;
    void doBindService()
    {
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection result
        // arrives later in mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    // -----------------------------------------------------------------------------------------------------------------
    void doUnbindService()
    {
        if (mIsBound)
        {
            if (mBluetoothLeService != null)
            {
                // BLE is closed through the service before unbinding, while the reference is still
                // valid.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    // -----------------------------------------------------------------------------------------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is cast to the service's LocalBinder, so the service runs in this
            // process. The callback is registered before OpenBLE so that frames and icon states
            // from the new connection reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the reference makes SendReqSaveParam and TimerTick skip their service calls
            // until the next connection.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    // ================================================================================================
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] data)
        {
            // Each received frame goes straight to ParsingAnswerServer, which reads indices up to
            // 25.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish()
        {
            // The service asks the activity to end: BLE is released and the service unbound before
            // finish().
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state)
        {
            // Passes the service's connection state (0, 1 or 2) to the status icon.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };
    // -----------------------------------------------------------------------------------------------------------------
    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            // Runs on the Timer thread and only posts an empty message, so the handler does the
            // view work on the UI thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

}
