/*
 * Shows and edits four band set-points of a BLE device, two for pH and two for temperature, held
 * in GlobalParam.param slots 56, 57, 62 and 63. onResume binds BluetoothLeService, which hands
 * each received frame through cbBLEServ to ParsingAnswerServer. That method stores the value,
 * lower limit and upper limit of every slot, then redraws the buttons from each slot's state. An
 * edit on a button comes back through BtnParamStringCallback, which queues a write frame, marks
 * the slot as waiting and sets a service flag so the next frame is stored but not redrawn. A 100
 * ms timer reveals the parameter list once the service reports a connection, and onStop finishes
 * the activity, so leaving the screen ends it.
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

public class ActivitySP3BandSet extends AppCompatActivity {
    public final String TAG = "ActivitySP3BandSet";

    private TextView mTextView;

    /**
     * ParsingAnswerServer reads up to frame index 45 (37 plus the data offset of 8), so an answer
     * must carry 46 bytes; the write answer is one byte.
     */
    private static final int LEN_WAIT_READ = 46;
    private static final int LEN_WAIT_WRITE = 1;

    private boolean fl_is_connected = false;

    private int check_pos;
    private Timer timer;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private LinearLayout LL_SP3Setting_List;
    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrBandSet_pH_min;
    private BtnParamString btnParStrBandSet_pH_max;
    private BtnParamString btnParStrBandSet_T_min;
    private BtnParamString btnParStrBandSet_T_max;

    private Handler handler_tim;

    // Для BLE
    private BluetoothLeService mBluetoothLeService;

    /**
     * Registered on the service in onServiceConnected, so nothing reaches this activity before
     * binding; cb_Finish unbinds before finishing so the BLE link is closed first.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] mess) {
            ParsingAnswerServer(mess);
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

    AnimationDrawable mAnimation;

    Animation anim;
    Animation anim_small;

    /**
     * mIsBound guards doUnbindService so the service is unbound at most once per bind; mIsBounding
     * is true only from onServiceConnected until the next onPause or disconnect, and onResume
     * binds only while it is false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private String mDeviceName;
    private String mDeviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // Параметры работы сервиса BLE для текущего активити
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;

        // Таймер с периодом 100 мсек
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message message) {
                TimerTick();
            }
        };
        // The handler is created in onCreate on the UI thread, so TimerTick, which touches views,
        // runs there; the Timer thread only posts an empty message every 100 ms, starting at once.
        timer = new Timer();
        timer.schedule(new ActivitySP3BandSet.UpdateTimeTask(), 0, 100);

        // Address and name come from the device chosen earlier in GlobalParam.BLE_Sel_Device; the
        // address is also published as GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // Кнопки параметров
        btnParStrBandSet_pH_min = new BtnParamString(this,56,"pH уст. мин:",2);
        btnParStrBandSet_pH_max = new BtnParamString(this,57,"pH уст. макс:",2);
        
        btnParStrBandSet_T_min = new BtnParamString(this,62,"tC уст. мин:",2);
        btnParStrBandSet_T_max = new BtnParamString(this,63,"tC уст. макс:",2);

        // The second constructor argument of each button is the slot number that callingBack later
        // receives; the list stays hidden until TimerTick sees a connected service.
        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3Setting_List.addView(btnParStrBandSet_pH_min);
        LL_SP3Setting_List.addView(btnParStrBandSet_pH_max);
        LL_SP3Setting_List.addView(btnParStrBandSet_T_min);
        LL_SP3Setting_List.addView(btnParStrBandSet_T_max);
        LL_SP3Setting_List.setVisibility(View.GONE);

        // Инициализация будущих callback событий кнопки параметра
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers the handler that the parameter buttons call when the user edits a value; see
        // BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Sets the initial state of all slots and draws the buttons from it before any frame
        // arrives; the refresh also loads anim, which the edit callback later passes to the
        // per-slot draw methods.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam(); // Изменить вывод состояния кнопок параметров в зависимости от состояния

        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        // The back arrow and the system back key do the same thing: unbind, closing BLE first,
        // then open ActivitySP3Service; any exception is swallowed.
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivitySP3BandSet.this, ActivitySP3Service.class);
                    startActivity(intent);
                } catch (Exception ignored) {}
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity is left to onStop, which finishes it
        // once the new activity covers it.
        try {
            doUnbindService();

            Intent intent = new Intent(this, ActivitySP3Service.class);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Maps the service's link state to the icon: 0 starts the looping connect animation, 1 shows
     * connecting, 2 shows connected; any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int isConnectState) {
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        if (isConnectState == 0) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();

        } else if (isConnectState == 1) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (isConnectState == 2) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // В зависимоти от состояния принетого пакета настройка отображения на кнопке параметра значения
    private void BandSet_pH_min_disp(Animation anim) {
        // State 2 shows the received value as text; state 1 hides the text and spins the wait
        // icon; any other state shows a placeholder. The three other draw methods repeat this for
        // their own slot and button.
        if(GlobalParam.param[56].GetState() == 2) {
            btnParStrBandSet_pH_min.getTVParamVal().setText(GlobalParam.param[56].GetValStr());
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        } else {
            if(GlobalParam.param[56].GetState() == 1) {
                // With an infinite repeat the rotation keeps going until clearAnimation is called,
                // which is why the other two branches clear it when they hide the icon.
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_pH_min.getIVParamVal_wait().startAnimation(anim);

                btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrBandSet_pH_min.getTVParamVal().setText("-.-");
                btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    private void BandSet_pH_max_disp(Animation anim) {
        if(GlobalParam.param[57].GetState() == 2) {
            btnParStrBandSet_pH_max.getTVParamVal().setText(GlobalParam.param[57].GetValStr());
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        } else {
            if(GlobalParam.param[57].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_pH_max.getIVParamVal_wait().startAnimation(anim);

                btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrBandSet_pH_max.getTVParamVal().setText("-.-");
                btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    // В зависимоти от состояния принетого пакета настройка отображения на кнопке параметра значения
    private void BandSet_T_min_disp(Animation anim) {
        if(GlobalParam.param[62].GetState() == 2) {
            btnParStrBandSet_T_min.getTVParamVal().setText(GlobalParam.param[62].GetValStr());
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
        } else {
            if(GlobalParam.param[62].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_T_min.getIVParamVal_wait().startAnimation(anim);

                btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                // Temperature placeholders show two digits after the point, while pH placeholders
                // show one.
                btnParStrBandSet_T_min.getTVParamVal().setText("-.--");
                btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    private void BandSet_T_max_disp(Animation anim) {
        if(GlobalParam.param[63].GetState() == 2) {
            btnParStrBandSet_T_max.getTVParamVal().setText(GlobalParam.param[63].GetValStr());
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
        } else {
            if(GlobalParam.param[63].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_T_max.getIVParamVal_wait().startAnimation(anim);

                btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrBandSet_T_max.getTVParamVal().setText("-.--");
                btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
            }
        }
    }

    // В зависимоти от состояния принетого пакета настройка отображения на кнопке параметра значения
    private void RefreshStateParam() {
        // Each refresh loads a fresh rotate animation that all four buttons share; it is kept in
        // the anim field for BtnParamStringCallback.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BandSet_pH_min_disp(anim);
        BandSet_pH_max_disp(anim);
        BandSet_T_min_disp(anim);
        BandSet_T_max_disp(anim);
    }

    private void SendReqSaveParam(int addr, int val) {
        // Builds a 12-byte write frame: the device code, two zero bytes, the first five bytes of
        // ble_password, then the register address and the value, each high byte first. Only the
        // low 16 bits of each are sent. For addr 0x0BB8 and val 725 the last four bytes are 0x0B,
        // 0xB8, 0x02, 0xD5. The password must have at least five bytes.
        byte[] pass = GlobalParam.ble_password.getBytes();
        byte[] outData_sp3_hdr = {GlobalParam.BLE_CODE_DEV_CURR,
                (byte) 0x00, (byte) 0x00, pass[0], pass[1], pass[2], pass[3], pass[4],
                (byte) ((addr >> 8) & 0xFF), (byte) (addr & 0xFF),
                (byte) ((val >> 8) & 0xFF), (byte) (val & 0xFF)};

        if (mBluetoothLeService != null) {
            // The frame is queued only while the link is connected, but the delay flag is set
            // whenever the service is bound, so the next parsed frame skips one redraw either way.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(outData_sp3_hdr, outData_sp3_hdr.length,
                        5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Runs on the UI thread every 100 ms; once the service is bound and connected it shows the
     * parameter list that onCreate hid.
     */
    void TimerTick() {
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            LL_SP3Setting_List.setVisibility(View.VISIBLE);
        }
    }

    private void ParsingAnswerServer(byte[] inData_mess_full) {
        int inData_len_full = inData_mess_full.length;

        Log.v(TAG, String.format("mess_len = %d"
                ,inData_len_full) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Offsets are relative to byte 8 of the frame. From index 22, each slot takes six bytes:
        // value, lower limit and upper limit, two bytes each, in the order 56, 57, 62, 63. For
        // example, slot 62 reads its value from bytes 34 and 35, its lower limit from 36 and 37
        // and its upper limit from 38 and 39.
        int data_offset = 8; //начало данных
        byte server_UNIT_STAT1 = inData_mess_full[7 + data_offset];
        byte server_UNIT_STAT2 = inData_mess_full[8 + data_offset];

        byte server_UNIT_STAT3 = inData_mess_full[9 + data_offset];
        byte server_UNIT_STAT4 = inData_mess_full[10 + data_offset];
        byte server_UNIT_STAT5 = inData_mess_full[11 + data_offset];
        byte server_UNIT_STAT6 = inData_mess_full[12 + data_offset];

        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        byte h;
        byte m;
        byte s;
        // The clock arrives seconds first at frame bytes 8, 9 and 10 and is shown as h:m:s using
        // MyConvert's byte-to-text conversion.
        h = inData_mess_full[2 + data_offset];
        m = inData_mess_full[1 + data_offset];
        s = inData_mess_full[0 + data_offset];
        String Time = MyConvert.ConvByteToStr(h) + ":" + MyConvert.ConvByteToStr(m) + ":" + MyConvert.ConvByteToStr(s);
        TV_SP3Setting_Time.setText(Time);

        // pH уст. мин
        GlobalParam.param[56].SetVal(MyConvert.ConvByteToInt(inData_mess_full[14 + data_offset], inData_mess_full[ 15 + data_offset]));
        GlobalParam.param[56].SetValMin(MyConvert.ConvByteToInt(inData_mess_full[16 + data_offset], inData_mess_full[ 17 + data_offset]));
        GlobalParam.param[56].SetValMax(MyConvert.ConvByteToInt(inData_mess_full[18 + data_offset], inData_mess_full[ 19 + data_offset]));

        // pH уст. макс
        GlobalParam.param[57].SetVal(MyConvert.ConvByteToInt(inData_mess_full[20 + data_offset], inData_mess_full[ 21 + data_offset]));
        GlobalParam.param[57].SetValMin(MyConvert.ConvByteToInt(inData_mess_full[22 + data_offset], inData_mess_full[ 23 + data_offset]));
        GlobalParam.param[57].SetValMax(MyConvert.ConvByteToInt(inData_mess_full[24 + data_offset], inData_mess_full[ 25 + data_offset]));

        // tC уст. мин
        GlobalParam.param[62].SetVal(MyConvert.ConvByteToInt(inData_mess_full[26 + data_offset], inData_mess_full[ 27 + data_offset]));
        GlobalParam.param[62].SetValMin(MyConvert.ConvByteToInt(inData_mess_full[28 + data_offset], inData_mess_full[ 29 + data_offset]));
        GlobalParam.param[62].SetValMax(MyConvert.ConvByteToInt(inData_mess_full[30 + data_offset], inData_mess_full[ 31 + data_offset]));

        // tC уст. макс
        GlobalParam.param[63].SetVal(MyConvert.ConvByteToInt(inData_mess_full[32 + data_offset], inData_mess_full[ 33 + data_offset]));
        GlobalParam.param[63].SetValMin(MyConvert.ConvByteToInt(inData_mess_full[34 + data_offset], inData_mess_full[ 35 + data_offset]));
        GlobalParam.param[63].SetValMax(MyConvert.ConvByteToInt(inData_mess_full[36 + data_offset], inData_mess_full[ 37 + data_offset]));

        // After a write the flag is set, so the first frame afterwards only stores the numbers and
        // clears the flag. The written slot keeps state 1 and its spinner until the following
        // frame sets every slot to the received state and redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            // Дать команду вывода на экран
            RefreshStateParam(); // Изменить вывод состояния кнопок параметров в зависимости от состояния
        } else {
            // Командой записи обновление запрещено, сбрасываю флаг запрета
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    private void btnFinish() {
        // Stops the timers owned by the parameter buttons; onStop calls it right after cancelling
        // the 100 ms timer.
        btnParStrBandSet_pH_min.TimerCancel();
        btnParStrBandSet_pH_max.TimerCancel();
        btnParStrBandSet_T_min.TimerCancel();
        btnParStrBandSet_T_max.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so each resume after a pause calls doBindService again, and
        // onServiceConnected reopens BLE.
        if(!mIsBounding)
            doBindService();

        // Pairs with ResendPause in onPause; on the first resume the service is usually not bound
        // yet, so this is skipped.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled java.util.Timer cannot take new tasks, and only onCreate schedules one;
        // finish() below closes the screen, so it is not resumed without the 100 ms tick.
        timer.cancel();

        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If back navigation or cb_Finish already unbound, mIsBound makes this call do nothing.
        doUnbindService();
    }

    // Служебные функции
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is set before OpenBLE so that frames and state changes from the newly
            // opened link reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                // Запускаю BLE
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing mIsBounding lets the next onResume bind again, and the null reference stops
            // TimerTick and SendReqSaveParam from using the service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        bindService(new Intent(ActivitySP3BandSet.this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // CloseBLE runs while the service reference is still set. The connection is then released
        // and mIsBound cleared, so later calls skip both steps.
        if (mIsBound) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int param,int val) {
            // Each branch writes the new value to the slot's register, sets the slot to state 1
            // and redraws. RefreshStateParam runs first because it reloads anim, which the
            // per-slot draw call then uses to start that slot's spinner. Slot numbers other than
            // these four are ignored.
            if(param == 56) {
                SendReqSaveParam(0x0BB8, val); // 3000
                GlobalParam.param[56].SetState(1);
                RefreshStateParam(); // Изменить вывод состояния кнопок параметров в зависимости от состояния
                BandSet_pH_min_disp(anim);

            } else if(param == 57) {
                SendReqSaveParam(0x0BC2, val); // 3010
                GlobalParam.param[57].SetState(1);
                RefreshStateParam(); // Изменить вывод состояния кнопок параметров в зависимости от состояния
                BandSet_pH_max_disp(anim);

            } else if(param == 62) {
                SendReqSaveParam(0x0BF4, val); // 3060
                GlobalParam.param[62].SetState(1);
                RefreshStateParam(); // Изменить вывод состояния кнопок параметров в зависимости от состояния
                BandSet_T_min_disp(anim);

            } else if(param == 63) {
                SendReqSaveParam(0x0BFE, val); // 3070
                GlobalParam.param[63].SetState(1);
                RefreshStateParam(); // Изменить вывод состояния кнопок параметров в зависимости от состояния
                BandSet_T_max_disp(anim);
            }
        }

        /**
         * String, goto and command events are accepted and dropped.
         */
        @Override
        public void callingBackString(int param,byte[] str) {
        }

        @Override
        public void callingBackGoto(int param) {
        }

        @Override
        public void callingBackCommand(int param, int command) {
        }
    }

    /**
     * Runs on the Timer's background thread, so it only posts to handler_tim instead of touching
     * views.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
