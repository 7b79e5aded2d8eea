/*
 * Shows and edits five force-mode settings of a Bluetooth LE device by way of a bound
 * BluetoothLeService and shared GlobalParam state. Status packets come in through the service
 * callback, ParsingAnswerServer decodes them at fixed byte offsets into GlobalParam.param entries,
 * and RefreshStateParam redraws each row from that entry's state: 2 shows the value, 1 shows a
 * spinning wait image, and any other state shows "---". Picking a value in a row reaches
 * BtnParamStringCallback, which sends a write packet, puts that parameter in state 1 and sets the
 * service's delay flag so that the next status packet leaves states alone. A 100 ms Timer posts to
 * a main-thread Handler so that TimerTick can reveal the list once the link is up. The service is
 * bound in onResume and unbound on back, finish or destroy, and onStop finishes the activity.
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

public class ActivitySP10ForseMode extends AppCompatActivity
{
    public final String TAG = "ActivitySP10ForseMode";

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; 33 is one more than the highest
     * index ParsingAnswerServer reads (rx_mess[32]).
     */
    private final static int LEN_WAIT_READ = 33;
    /**
     * Reaches ResendsetDataToQueue through GlobalParam.LEN_WAIT_WRITE_CURR when a parameter write
     * is queued.
     */
    private final static int LEN_WAIT_WRITE = 1;

    private LinearLayout LL_SP10Setting_List;

    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;

    private BtnParamString btnParStrForseMode_pH;
    private BtnParamString btnParStrForseMode_Cu;
    private BtnParamString btnParStrForseMode_Ag;
    private BtnParamString btnParStrForseMode_FiltPump;
    private BtnParamString btnParStrForseMode_Heater;

    private Handler handler_tim;
    private Timer timer;

    private boolean flDelayRefreshStatus;

    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private int check_pos;

    private BluetoothLeService mBluetoothLeService;
    /**
     * The service calls these hooks: received packets go to the parser, a finish request unbinds
     * and closes the screen, connection codes drive the icon, and a connect event sets
     * fl_is_connected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] data)
        {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish()
        {
            // Unbinding first lets doUnbindService call CloseBLE while mBluetoothLeService is
            // still set, before the activity goes away.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state)
        {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // These current values are stored globally before onResume binds the service, so code that
        // reads them sees this screen's lengths and characteristic.
        GlobalParam.LEN_WAIT_READ_CURR   = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR  = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR     = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;

        // The no-argument Handler binds to the thread running onCreate, the main thread, so
        // TimerTick can touch views even though the Timer fires on its own thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        timer =	new Timer();
        // First tick right away, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be chosen before this screen starts; a null
        // device throws here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName    = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // установка текста вверху Имя Адрес
        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // Each row's id (79, 91, 92, 84, 87) is the GlobalParam.param index that the display
        // methods and the callback use; pH takes its option names from ForseMode_pH, and the other
        // four share ForseMode.
        btnParStrForseMode_pH        = new BtnParamString(this, 79, "pH:",          19, GlobalParam.ForseMode_pH);
        btnParStrForseMode_Cu        = new BtnParamString(this, 91, "Cu:",          19, GlobalParam.ForseMode);
        btnParStrForseMode_Ag        = new BtnParamString(this, 92, "Ag:",          19, GlobalParam.ForseMode);
        btnParStrForseMode_FiltPump  = new BtnParamString(this, 84, "Фильт.насос:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Heater    = new BtnParamString(this, 87, "Нагрев:",      19, GlobalParam.ForseMode);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);

        LL_SP10Setting_List.addView(btnParStrForseMode_pH);
        LL_SP10Setting_List.addView(btnParStrForseMode_Cu);
        LL_SP10Setting_List.addView(btnParStrForseMode_Ag);
        LL_SP10Setting_List.addView(btnParStrForseMode_FiltPump);
        LL_SP10Setting_List.addView(btnParStrForseMode_Heater);
        // The list stays hidden until TimerTick sees a connected service.
        LL_SP10Setting_List.setVisibility(View.GONE);

        // Each parameter's range is set from 0 to the length of the option array the row displays.
        GlobalParam.param[79].SetValMin(0);
        GlobalParam.param[79].SetValMax(GlobalParam.ForseMode_pH.length);
        GlobalParam.param[91].SetValMin(0);
        GlobalParam.param[91].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[92].SetValMin(0);
        GlobalParam.param[92].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[84].SetValMin(0);
        GlobalParam.param[84].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[87].SetValMin(0);
        GlobalParam.param[87].SetValMax(GlobalParam.ForseMode.length);

        // строки параметров
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // The first RefreshStateParam draws every row from the state this call leaves, before any
        // packet has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Back
        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        // Behaves the same as onBackPressed: unbinds, opens ActivitySP10Service and ignores any
        // exception.
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    doUnbindService();

                    Intent intent = new Intent(ActivitySP10ForseMode.this, ActivitySP10Service.class);
                    startActivity(intent);
                }
                catch (Exception e)
                {

                }
            }
        });
    }

    // при нажатии back
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is never called, so this screen is not finished here; it ends when
        // onStop calls finish().
        try
        {
            doUnbindService();

            Intent intent = new Intent(ActivitySP10ForseMode.this, ActivitySP10Service.class);
            startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }

    AnimationDrawable mAnimation;

//=============================================================================
    private synchronized void IconConnectStateDisp(int state)
    {
        // Codes 0, 1 and 2 pick the animated, connecting and connected images; any other code
        // leaves the icon unchanged.
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);

        if(state == 0)  // идет анимация
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The cast holds only because the anim_connect resource loads as an AnimationDrawable;
            // it must be started after it is set as the background.
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1)   // идет подключение
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state == 2)    // уже подключен
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    //=============================================================================
    Animation anim;
    Animation anim_small;

    /**
     * GetVal is used directly as an index into ForseMode_pH, so a value of 1 shows
     * ForseMode_pH[1], and a value outside the array throws.
     */
    private void ForseMode_pH_disp(Animation anim)
    {
        if(GlobalParam.param[79].GetState() == 2)
        {
            // Форсирование pH
            btnParStrForseMode_pH.getTVParamVal().setText(GlobalParam.ForseMode_pH[GlobalParam.param[79].GetVal()]);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[79].GetState() == 1)
        {
            // INFINITE keeps the wait image spinning until a later state-2 or default branch calls
            // clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_pH.getTVParamVal().setText("---");
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * In state 2 the text is param 149's GetValStr, then "A  ", then the mode name indexed by
     * param 91's value.
     */
    private void ForseMode_Cu_disp(Animation anim)
    {
        if(GlobalParam.param[91].GetState() == 2)
        {
            // Форсирование Cu
            btnParStrForseMode_Cu.getTVParamVal().setText(GlobalParam.param[149].GetValStr() + "A  " + GlobalParam.ForseMode[GlobalParam.param[91].GetVal()]);
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[91].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Cu.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_Cu.getTVParamVal().setText("---");
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as the Cu row, but the current comes from param 150 and the mode from param 92.
     */
    private void ForseMode_Ag_disp(Animation anim)
    {
        if(GlobalParam.param[92].GetState() == 2)
        {
            // Форсирование Ag
            btnParStrForseMode_Ag.getTVParamVal().setText(GlobalParam.param[150].GetValStr() + "A  " + GlobalParam.ForseMode[GlobalParam.param[92].GetVal()]);
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[92].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Ag.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_Ag.getTVParamVal().setText("---");
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display for param 84, with no current prefix.
     */
    private void ForseMode_FiltPump_disp(Animation anim)
    {
        if(GlobalParam.param[84].GetState() == 2)
        {
            // Фильтр. нагнетательные насосы
            btnParStrForseMode_FiltPump.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[84].GetVal()]);
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[84].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_FiltPump.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way display for param 87, with no current prefix.
     */
    private void ForseMode_Heater_disp(Animation anim)
    {
        if(GlobalParam.param[87].GetState() == 2)
        {
            // Нагрев
            btnParStrForseMode_Heater.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[87].GetVal()]);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[87].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Heater.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            btnParStrForseMode_Heater.getTVParamVal().setText("---");
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam()
    {
        // A new animation is loaded on every refresh and kept in the fields, so the callback's
        // follow-up display call reuses the one loaded here.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        ForseMode_pH_disp(anim);
        ForseMode_Cu_disp(anim);
        ForseMode_Ag_disp(anim);
        ForseMode_FiltPump_disp(anim);
        ForseMode_Heater_disp(anim);
    }


    //*****************************************************************************
    private void SendReqSaveParam(int addr, int value)
    {
        byte[] tx_mess;
        byte addr_hi = (byte) ((addr >> 8) & 0xFF);
        byte addr_lo = (byte) ((addr) & 0xFF);
        byte val_hi = (byte) ((value >> 8) & 0xFF);
        byte val_lo = (byte) ((value) & 0xFF);

        // getBytes uses the platform default charset; a password shorter than five bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte par0 = str_passw[0];
        byte par1 = str_passw[1];
        byte par2 = str_passw[2];
        byte par3 = str_passw[3];
        byte par4 = str_passw[4];

        tx_mess = new byte[] {

                GlobalParam.BLE_CODE_DEV_CURR,
                0, 0,
                par0, par1, par2, par3, par4,
                addr_hi, addr_lo, val_hi, val_lo

        };

        if (mBluetoothLeService != null)
        {
            // The packet is queued only while the link reports STATE_CONNECTED; otherwise nothing
            // is sent.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(tx_mess, tx_mess.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);

            }

            // Set whenever the service exists, even if nothing was queued, so the next status
            // packet skips marking all parameters active and the edited row keeps its wait state.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //*****************************************************************************
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        /**
         * Maps the row id to a device address (79→3360, 91→3391, 92→3392, 84→3400, 87→3410), sends
         * the value, sets state 1 and redraws. RefreshStateParam already redraws every row, so the
         * row-specific call repeats it with the same anim. Other ids do nothing.
         */
        @Override
        public void callingBack(int id, int val)
        {
            // выбор режима форсирования pH
            if(id == 79)
            {
                SendReqSaveParam(3360, val);

                // выставим состояние параметра
                GlobalParam.param[79].SetState(1);
                RefreshStateParam();
                ForseMode_pH_disp(anim);
            }
            // выбор режима форсирования Cu
            else if(id == 91)
            {
                SendReqSaveParam(3391, val);

                // выставим состояние параметра
                GlobalParam.param[91].SetState(1);
                RefreshStateParam();
                ForseMode_Cu_disp(anim);
            }
            // выбор режима форсирования Ag
            else if(id == 92)
            {
                SendReqSaveParam(3392, val);

                // выставим состояние параметра
                GlobalParam.param[92].SetState(1);
                RefreshStateParam();
                ForseMode_Ag_disp(anim);
            }
            // выбор Фильт. нагнетательные насосы
            else if(id == 84)
            {
                SendReqSaveParam(3400, val);

                // выставим состояние параметра
                GlobalParam.param[84].SetState(1);
                RefreshStateParam();
                ForseMode_FiltPump_disp(anim);
            }
            // выбор нагрев
            else if(id == 87)
            {
                SendReqSaveParam(3410, val);

                // выставим состояние параметра
                GlobalParam.param[87].SetState(1);
                RefreshStateParam();
                ForseMode_Heater_disp(anim);
            }
        }

        /**
         * The rows here use only value selection, so goto, string and command events do nothing.
         */
        @Override
        public void callingBackGoto(int id)
        {}

        @Override
        public void callingBackString(int id, byte[] str)
        {}

        @Override
        public void callingBackCommand(int id, int cmd)
        {}
    }

    //*****************************************************************************
    private void SetDispParam()
    {
    }

    //*****************************************************************************
    void TimerTick()
    {
        // Runs every 100 ms; it only shows the list and never hides it again after a disconnect.
        if(mBluetoothLeService != null)
        {
            if(mBluetoothLeService.isConnected() == true)
            {
                // подключение усиновилось - покажем всё
                LL_SP10Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //*****************************************************************************
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Offsets are fixed, and a packet shorter than 33 bytes throws. Bytes 10, 9 and 8 form the
        // colon-separated time text, bytes 22–26 are the five unsigned mode values, and the pairs
        // 27–28, 29–30 and 31–32 are signed 16-bit values for params 25, 149 and 150.
        int par_dec;

        int len = rx_mess.length;

        byte code_screen_hi = rx_mess[15];
        byte code_screen_lo = rx_mess[16];

        byte val_hi = rx_mess[17];
        byte val_lo = rx_mess[18];

        byte val_ext_hi = rx_mess[19];
        byte val_ext_lo = rx_mess[20];


        // время
        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        String temp = "";
        temp = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SP10Setting_Time.setText(temp);

        // Форсирование pH
        par_dec = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
        GlobalParam.param[79].SetVal(par_dec);    // Режим форсирования pH

        // Форсирование Cu
        par_dec = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
        GlobalParam.param[91].SetVal(par_dec);    // Режим форсирования Cu

        // Форсирование Ag
        par_dec = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);
        GlobalParam.param[92].SetVal(par_dec);    // Режим форсирования Ag

        // Фильтр. нагнетательные насосы
        par_dec = MyConvert.ConvByteToInt((byte) 0, rx_mess[25]);
        GlobalParam.param[84].SetVal(par_dec);    // Фильтр. нагнетательные насосы

        // Нагрев
        par_dec = MyConvert.ConvByteToInt((byte) 0, rx_mess[26]);
        GlobalParam.param[87].SetVal(par_dec);    // Нагрев

        // Param 25 is stored but not shown on this screen.
        par_dec = MyConvert.ConvByteToSignInt(rx_mess[27], rx_mess[28]);
        GlobalParam.param[25].SetVal(par_dec);

        // ток Cu
        par_dec = MyConvert.ConvByteToSignInt(rx_mess[29], rx_mess[30]);
        GlobalParam.param[149].SetVal(par_dec);

        // ток Ag
        par_dec = MyConvert.ConvByteToSignInt(rx_mess[31], rx_mess[32]);
        GlobalParam.param[150].SetVal(par_dec);

        // делаем параметры активными
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    //*****************************************************************************
    private void btnFinish()
    {
        // Each row keeps its own timer, which has to be cancelled along with the activity's timer
        // in onStop.
        btnParStrForseMode_pH.TimerCancel();
        btnParStrForseMode_Cu.TimerCancel();
        btnParStrForseMode_Ag.TimerCancel();
        btnParStrForseMode_FiltPump.TimerCancel();
        btnParStrForseMode_Heater.TimerCancel();
    }

    /**
     * mIsBound lets doUnbindService unbind once even when back, cb_Finish and onDestroy all call
     * it. mIsBounding becomes true only once the service is connected, and onResume binds only
     * while it is false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume binds the service again.
        if(mIsBounding == false)
        {
            doBindService();
        }

        // Binding is asynchronous, so on the first resume the service is still null and
        // ResendResume is not called; that happens only on later resumes.
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();
        }
    }

    //*****************************************************************************
    // вызывается при выходе из экрана
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Cleared so that a connect event after resuming has to set it again.
        fl_is_connected = false;

        mIsBounding = false;

        if (mBluetoothLeService != null)
        {
            // Pauses the service's resend queue while the screen is not in front.
            mBluetoothLeService.ResendPause();
        }

    }

    // вызывается при выходе из экрана
    @Override
    protected void onStop()
    {
        super.onStop();

        // A cancelled java.util.Timer cannot be rescheduled; that is fine because finish() ends
        // the activity and a new instance builds a new timer in onCreate.
        timer.cancel();
        btnFinish();


        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Any move away from the screen that stops it also finishes it, so returning always goes
        // through onCreate.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Guarded by mIsBound, so this does nothing if back or cb_Finish already unbound.
        doUnbindService();
    }

    //=========================================================================
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The LocalBinder cast works only for a service running in this process. The callback
            // is set before OpenBLE so that events caused by opening reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }

            // Set only after connecting, so an onResume that runs before this callback can still
            // start another bind.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // TimerTick and SendReqSaveParam check for null, so they do nothing until the service
            // is bound again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService()
    {
        // BIND_AUTO_CREATE starts the service if it is not running; mIsBound is set whatever
        // bindService returns.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        if (mIsBound)
        {
            if (mBluetoothLeService != null)
            {
                // BLE is closed before unbinding, while the service reference is still usable.
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //*****************************************************************************
    // Таймер
    class UpdateTimeTask extends TimerTask
    {
        /**
         * Runs on the Timer's thread and only posts an empty message, so all view work stays in
         * TimerTick on the main thread.
         */
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    };
}
