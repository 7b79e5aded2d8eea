/*
 * Shows and edits six controller settings read over Bluetooth LE. Each setting lives in
 * GlobalParam.param at index 35, 29, 28, 36, 37 or 38 and is drawn by one BtnParamString row.
 * onCreate sets the shared BLE read length, write length and characteristic, builds the rows
 * hidden, and starts a 100 ms timer whose ticks reveal them once the bound BluetoothLeService
 * reports a connection. Received packets reach ParsingAnswerServer through cbBLEServ, which copies
 * fields into GlobalParam.param and redraws each row from its state. An edit returns through
 * BtnParamStringCallback and is sent by SendReqSaveParam; its row spins until a later packet marks
 * states received again.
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

public class ActivitySP3FiltDoliv extends AppCompatActivity
{
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;

    /**
     * The parser reads bytes up to index 44, so a 45-byte read covers every field it uses;
     * onCreate publishes this value through GlobalParam.
     */
    private static final int LEN_WAIT_READ = 45;
    /**
     * Passed as the expected answer length when SendReqSaveParam queues a write packet.
     */
    private static final int LEN_WAIT_WRITE = 1;

    private LinearLayout LL_SP3Setting_List;

	private TextView mTextView;  
    private Handler handler_tim;
    private Timer timer;

    private boolean flDelayRefreshStatus;

    public final String TAG = "ActivitySP3FiltDoliv";

    /**
     * Set by the service's cb_IsConn callback and cleared in onPause; whether the settings list is
     * shown is decided from the service's isConnected instead.
     */
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // These globals are shared with other screens, so this screen sets its own lengths and
        // characteristic before any binding happens.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;

        // A Handler built without a Looper argument binds to the thread running onCreate, the UI
        // thread, so TimerTick can touch views even though the Timer fires on its own background
        // thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // Ticks start at once and repeat every 100 ms until onStop cancels the timer.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Relies on GlobalParam.BLE_Sel_Device having been set before this screen opens; a null
        // device makes this line throw.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);


        // The second argument is the id that BtnParamStringCallback receives back, and it is also
        // the index into GlobalParam.param that the matching _disp method reads. Rows given
        // GlobalParam.OnOffStr display their value by indexing that array.
        btnParStrProtectFiltPumpEn = new BtnParamString(this, 35, "Защита:", 19, GlobalParam.OnOffStr);
        btnParStrDolivEn = new BtnParamString(this, 29, "Долив:", 19, GlobalParam.OnOffStr);
        btnParStrDolivAverage = new BtnParamString(this, 28, "Долив уср.(сек):", 2);
        btnParStrDolivDur = new BtnParamString(this, 36, "Долив длит.(мин):", 2);
        btnParStrDolivPause = new BtnParamString(this, 37, "Долив пауза(час):", 2);
        btnParStrHeatPrior = new BtnParamString(this, 38, "Приор.нагрев:", 19, GlobalParam.OnOffStr);

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);

        LL_SP3Setting_List.addView(btnParStrProtectFiltPumpEn);
        LL_SP3Setting_List.addView(btnParStrDolivEn);
        LL_SP3Setting_List.addView(btnParStrDolivAverage);
        LL_SP3Setting_List.addView(btnParStrDolivDur);
        LL_SP3Setting_List.addView(btnParStrDolivPause);
        LL_SP3Setting_List.addView(btnParStrHeatPrior);

        // Hidden until TimerTick sees a live connection, so rows cannot be tapped before a write
        // could be queued.
        LL_SP3Setting_List.setVisibility(View.GONE);

        // The callback is registered through a static method on BtnParamString, so the six rows
        // built above report edits to it.
        BtnParamString.BtnParamStringCBInit(new ActivitySP3FiltDoliv.BtnParamStringCallback());

        // Parameter states live in GlobalParam and are shared across screens, so they are set here
        // before the first RefreshStateParam draws the six rows.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //Кнопка НАЗАД
        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unbinds first so the service closes its BLE link before the settings screen
                // starts. An exception is swallowed, and if doUnbindService throws, the navigation
                // is skipped.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP3FiltDoliv.this, ActivitySP3Setting.class);
                    startActivity(intent);
                } catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Replaces the default back behaviour with the same unbind-then-open-ActivitySP3Setting
        // path as the on-screen back button; super is not called.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP3FiltDoliv.this, ActivitySP3Setting.class);
            startActivity(intent);
        } catch (Exception e)
        {
        }
    }

    /**
     * Maps the service's connection state to the status icon. 0 starts the looping anim_connect
     * animation, 1 and 2 set static images, and any other value leaves the icon unchanged. The
     * started animation is kept in mAnimation.
     */
    private synchronized void IconConnectStateDisp(int present)
    {
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        if (present == 0)
        {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // Get the background, which has been compiled to an AnimationDrawable object.
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            // Start the animation (looped playback by default).
            mAnimation.start();
        } else if (present == 1)
        {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (present == 2)
        {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    AnimationDrawable mAnimation;

    private BtnParamString btnParStrProtectFiltPumpEn;
    private BtnParamString btnParStrDolivEn;
    private BtnParamString btnParStrDolivAverage;
    private BtnParamString btnParStrDolivDur;
    private BtnParamString btnParStrDolivPause;
    private BtnParamString btnParStrHeatPrior;

    Animation anim;
    Animation anim_small;

    /**
     * Draws one row from its param state. State 2 shows the value as text, state 1 hides the text
     * and spins the wait image, and any other state shows dashes. The text is GlobalParam.OnOffStr
     * indexed by the stored value, so a value of 1 shows OnOffStr[1]; a value outside the array
     * throws.
     */
    private void ProtectFiltPumpEn_disp(Animation anim)
    {
        if (GlobalParam.param[35].GetState() == 2)
        {
            btnParStrProtectFiltPumpEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[35].GetVal()]);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[35].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrProtectFiltPumpEn.getTVParamVal().setText("---");
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state drawing as ProtectFiltPumpEn_disp, applied to param 29.
     */
    private void DolivEn_disp(Animation anim)
    {
        if (GlobalParam.param[29].GetState() == 2)
        {
            btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[29].GetVal()]);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[29].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrDolivEn.getTVParamVal().setText("---");
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row: in state 2 the text comes from GetValStr of param 28 rather than from OnOffStr.
     * The other states match the on/off rows but show two dashes.
     */
    private void DolivAverage_disp(Animation anim)
    {
        if (GlobalParam.param[28].GetState() == 2)
        {
            btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[28].GetValStr());
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[28].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivAverage.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrDolivAverage.getTVParamVal().setText("--");
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as DolivAverage_disp, applied to param 36.
     */
    private void DolivDur_disp(Animation anim)
    {
        if (GlobalParam.param[36].GetState() == 2)
        {
            btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[36].GetValStr());
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[36].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivDur.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivDur.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrDolivDur.getTVParamVal().setText("--");
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as DolivAverage_disp, applied to param 37.
     */
    private void DolivPause_disp(Animation anim)
    {
        if (GlobalParam.param[37].GetState() == 2)
        {
            btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[37].GetValStr());
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[37].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivPause.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivPause.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrDolivPause.getTVParamVal().setText("--");
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * On/off row for param 38, drawn like ProtectFiltPumpEn_disp except that any other state shows
     * two dashes instead of three.
     */
    private void HeatPrior_disp(Animation anim)
    {
        if (GlobalParam.param[38].GetState() == 2)
        {
            btnParStrHeatPrior.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[38].GetVal()]);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[38].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrHeatPrior.getIVParamVal_wait().startAnimation(anim);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrHeatPrior.getTVParamVal().setText("--");
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads the rotate animation on every call and hands one instance to all six rows, so every
     * waiting row spins with the same Animation object.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        ProtectFiltPumpEn_disp(anim);
        DolivEn_disp(anim);
        DolivAverage_disp(anim);
        DolivDur_disp(anim);
        DolivPause_disp(anim);
        HeatPrior_disp(anim);
    }

    /**
     * Receives a row's edited value. The id picks the parameter, the value is sent as a write, and
     * the row is set to state 1 so it shows a spinner until a later packet sets states again. Any
     * id other than the six listed is ignored.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        //id - параметра
        public void callingBack(int id, int val)
        {
            if (id == 35)//Защита долива
            {
                // The register address is the id plus an offset: 35 + 3540 = 3575, which is sent
                // as bytes 0x0D and 0xF7. Offsets differ by id: 29 + 3541 = 3570 and 28 + 3532 =
                // 3560, while 36, 37 and 38 use 3540.
                SendReqSaveParam(35 + 3540, val);
                GlobalParam.param[35].SetState(1);
                RefreshStateParam();
                ProtectFiltPumpEn_disp(anim);
            }else
            if (id == 29)//Долив
            {
                SendReqSaveParam(29 + 3541, val);
                GlobalParam.param[29].SetState(1);
                RefreshStateParam();
                DolivEn_disp(anim);
            }else
            if (id == 28)//Долив уср.
            {
                SendReqSaveParam(28 + 3532, val);
                GlobalParam.param[28].SetState(1);
                RefreshStateParam();
                DolivAverage_disp(anim);
            }else
            if (id == 36)//Длит.
            {
                SendReqSaveParam(36 + 3540, val);
                GlobalParam.param[36].SetState(1);
                RefreshStateParam();
                DolivDur_disp(anim);
            }else
            if (id == 37)//Пауза
            {
                SendReqSaveParam(37 + 3540, val);
                GlobalParam.param[37].SetState(1);
                RefreshStateParam();
                DolivPause_disp(anim);
            }else
            if (id == 38)//Приоритетный нагрев
            {
                SendReqSaveParam(38 + 3540, val);
                GlobalParam.param[38].SetState(1);
                RefreshStateParam();
                HeatPrior_disp(anim);
            }
        }

        @Override
        public void callingBackString(int id, byte[] str)
        {

        }

        @Override
        public void callingBackGoto(int id)
        {
        }

        @Override
        public void callingBackCommand(int id, int val)
        {
        }
    }

    /**
     * Builds a 12-byte write packet: the current device code, two zero bytes, the first five
     * password bytes, then the address and the value as two bytes each, high byte first. For
     * addr_elem 3575 and value 1 the last four bytes are 0x0D, 0xF7, 0x00, 0x01. Only the low 16
     * bits of each number are kept.
     */
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // The password must encode to at least five bytes, or building the array below throws
        // ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte[] data = new byte[]{
                GlobalParam.BLE_CODE_DEV_CURR,
                (byte) 0, (byte) 0,
                str_passw[0],            str_passw[1],            str_passw[2],            str_passw[3],            str_passw[4],
                (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem  & 0xff),
                (byte) ((value >> 8) & 0xff), (byte) (value & 0xff)
        };

        if (mBluetoothLeService != null)
        {
            // The packet is queued only while the link is connected; otherwise nothing is sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(
                        data,
                        data.length, 5, //5msec hard answer
                        20,//delay between mess
                        5,// 5 sec Hard Interval
                        GlobalParam.LEN_WAIT_WRITE_CURR,//len_ans_read,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set whether or not the packet was queued. The next parsed packet clears
            // it and skips its refresh, so a row's spinner stays through one more packet before
            // states are marked received.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    { }

    /**
     * Runs on the UI thread through handler_tim every 100 ms. It only ever shows the list, so a
     * later disconnect does not hide it again.
     */
    void TimerTick()
    {
        if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected()))
        {
            LL_SP3Setting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies one received packet into GlobalParam.param. The packet must hold at least 45 bytes
     * because index 44 is read; shorter input throws ArrayIndexOutOfBoundsException. Two-byte
     * fields pass their bytes in packet order, and one-byte fields pass 0 as the first argument.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte resp_data00 = rx_mess[15];
        byte resp_data01 = rx_mess[16];
        byte resp_data02 = rx_mess[17];
        byte resp_data03 = rx_mess[18];
        byte resp_data04 = rx_mess[19];
        byte resp_data05 = rx_mess[20];

        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // The time text joins bytes 10, 9 and 8 in that reversed order with colons, each converted
        // by MyConvert.ConvByteToStr.
        TV_SP3Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));



        //Установка полученых в пакете данных
        //Защита
        GlobalParam.param[35].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));
        //Долив
        GlobalParam.param[29].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));
        //Долив уср.
        GlobalParam.param[28].SetVal(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));
        // Numeric parameters also carry their limits in the byte pairs that follow. For param 28
        // the value is at 26-27, the minimum at 28-29 and the maximum at 30-31.
        GlobalParam.param[28].SetValMin(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[28].SetValMax(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        //Долив длит.
        GlobalParam.param[36].SetVal(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
        GlobalParam.param[36].SetValMin(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[36].SetValMax(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        //Долив пауза
        GlobalParam.param[37].SetVal(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));
        GlobalParam.param[37].SetValMin(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[37].SetValMax(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        //Приоритетный нагрев
        GlobalParam.param[38].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[44]));

        // When a write has set the flag, this packet's values are stored but the states and rows
        // are left as they are, so the spinners remain. The following packet marks every state
        // received and redraws all six rows.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Stops each row's own timer; onStop calls this so no row timer outlives the screen.
     */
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
	protected void onResume(){
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so every resume binds again. ResendResume runs only if a
        // service instance is still held from an earlier connection.
        if (!mIsBounding) doBindService();
        if( mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();
        }
	}


	@Override
	protected void onPause(){
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		fl_is_connected = false;

        // Cleared so the next onResume calls doBindService again.
        mIsBounding = false;

        if( mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }

    /**
     * Cancels the tick timer, stops the row timers and finishes the activity, so this screen never
     * resumes after it leaves view. A cancelled java.util.Timer takes no new tasks, and a new one
     * is made only in onCreate.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        timer.cancel();

        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    /**
     * Unbinds here as well; mIsBound makes this do nothing if the back path or cb_Finish already
     * unbound.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        doUnbindService();
    }

	/**
	 * Runs on the Timer thread and only posts an empty message, leaving view work to handler_tim
	 * on the UI thread.
	 */
	class UpdateTimeTask extends TimerTask {
		@Override
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}

    /**
     * mIsBound starts true and only doUnbindService clears it, so repeated unbind calls act once.
     * mIsBounding is true between onServiceConnected and the next onPause or service disconnect.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    /**
     * BIND_AUTO_CREATE starts the service if needed. The BluetoothLeService reference arrives
     * later in onServiceConnected, not when this call returns.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

    // Код для BLE!!!
    void doUnbindService() {
        // Closes the BLE link before unbinding, then clears mIsBound so later calls from onDestroy
        // or the service callbacks do nothing.
        if (mIsBound) {
            if(mBluetoothLeService!=null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Callbacks are registered before OpenBLE so that packets and state changes produced
            // by opening the link reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        // Android calls this when the service connection is lost, not on a normal unbind. Clearing
        // the reference makes SendReqSaveParam and TimerTick skip service calls.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Routes service events into the activity: received packets go to ParsingAnswerServer, state
     * codes go to IconConnectStateDisp, and a finish request unbinds and closes this screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish(){
            // Unbinds before finishing so the BLE link is closed through CloseBLE rather than left
            // open.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state_present) {
            IconConnectStateDisp(state_present);
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };
}
