/*
 * Shows and edits three settings of a device reached over BLE: pool water volume (param 22), pool
 * load (param 21, an index into GlobalParam.LoadPool) and display brightness (param 23), plus two
 * rows that open other screens. onCreate builds the rows, publishes this screen's frame lengths
 * and characteristic through GlobalParam, and starts a 100 ms timer. onResume binds
 * BluetoothLeService; once it connects, the service's callbacks deliver frames to
 * ParsingAnswerServer, which decodes them into GlobalParam.param and redraws. An edited row calls
 * BtnParamStringCallback.callingBack, which sends a 12-byte write through SendReqSaveParam and
 * shows a spinner until a later frame brings the value back. Each row has three display states: 2
 * shows the value, 1 shows a spinner, and any other state shows dashes.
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

public class ActivityDominatorSetting extends AppCompatActivity {
    public final String TAG = "ActivityDominatorSetting";
    private Timer timer;
    private Handler handler_tim;
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;
    private TextView mTextView;
    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;
    /**
     * Shortest frame ParsingAnswerServer accepts: the highest index it reads is 30, so 31 bytes
     * are exactly enough.
     */
    private static final int LEN_WAIT_READ = 31;
    private static final int LEN_WAIT_WRITE = 1;
    private BluetoothLeService mBluetoothLeService;
    private LinearLayout LL_DominatorSetting_List;

    private BtnParamString btnParStrVolBass;
    private BtnParamString btnParStrLoadBass;
    private BtnParamString btnParStrGoFiltDoliv;
    private BtnParamString btnParStrGoDosingInfo;
    private BtnParamString btnParStrBL_BR;


    private String mDeviceAddress;
    private String mDeviceName;

    /**
     * Handles row events by id, with each id equal to the GlobalParam.param index of its row.
     * onCreate registers it statically through BtnParamString.BtnParamStringCBInit.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        public void callingBackString(int id, byte[] val) {}

        /**
         * Maps the row id to a device address (22→3110, 21→3250, 23→200) and sends the new value.
         * State 1 is set before the redraw so the row switches to the spinner at once.
         * RefreshStateParam reloads anim and redraws all three rows, then the edited row is drawn
         * again with that fresh anim.
         */
        public void callingBack(int id, int val) {
            if (id == 22) {
                SendReqSaveParam(3110,val);
                GlobalParam.param[22].SetState(1);
                RefreshStateParam();
                PoolValBass_disp(anim);
            } else if (id == 21) {
                SendReqSaveParam(3250,val);
                GlobalParam.param[21].SetState(1);
                RefreshStateParam();
                PoolLoad_disp(anim);
            } else if (id == 23) {
                SendReqSaveParam(200,val);
                GlobalParam.param[23].SetState(1);
                RefreshStateParam();
                PoolBL_BR_disp(anim);
            }
        }

        public void callingBackCommand(int id, int val) {}
        /**
         * Unbinds first, which also closes BLE, so the next screen starts with the link released.
         * Id 27 opens filtration and top-up, id 11 opens dosing statistics, and other ids do
         * nothing.
         */
        public void callingBackGoto(int id) {
            if (id == 27) {
                doUnbindService();
                Intent tent = new Intent(ActivityDominatorSetting.this, ActivityDominatorFiltDoliv.class);
                startActivity(tent);
            } else if (id == 11) {
                doUnbindService();
                Intent tent = new Intent(ActivityDominatorSetting.this, ActivityDominatorStatLog.class);
                startActivity(tent);
            }
        }

    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Called when the connection with the system is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // The callback is registered before OpenBLE so frames and state changes produced by
            // opening are delivered here.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            //Call opening BLE
            if( mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Marks a live connection so onResume does not bind again while it lasts.
            mIsBounding = true;
        }

        // Called when system connection drops
        public void onServiceDisconnected(ComponentName className) {
            mBluetoothLeService = null;
            // Cleared so that the next onResume binds again.
            mIsBounding = false;
        }
    };

    /**
     * Routes service events to this activity: received frames, a finish request, connection-icon
     * state and the connected notice.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] m_rx_mess) { ParsingAnswerServer(m_rx_mess); }
        // Releases the service, closing BLE, before the activity finishes.
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int val_conn_state) { IconConnectStateDisp(val_conn_state); }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * Back goes to ActivityDominatorESC instead of the default pop, since super is not called.
     * This activity still ends in onStop, which calls finish. Any exception is swallowed.
     */
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent tent_ESC = new Intent(ActivityDominatorSetting.this, ActivityDominatorESC.class);
            startActivity(tent_ESC);
        } catch (Exception e) { }
    }

    /*
       Управление значками состояния интерфейса
     */
    private synchronized void IconConnectStateDisp(int val_conn_state) {
        // Icon states: 0 runs an animation, 1 shows connecting, 2 shows connected. Any other value
        // leaves the icon unchanged.
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if (val_conn_state == 0) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // Setting the background resource alone does not run the frames, so the new background
            // is fetched back as an AnimationDrawable and started.
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (val_conn_state == 1) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (val_conn_state == 2) {
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Volume row: in state 2 it shows the text from GetValStr, in state 1 a spinner, and otherwise
     * "--.-".
     */
    private void PoolValBass_disp(Animation anim) {
        if (GlobalParam.param[22].GetState() == 2) {
            btnParStrVolBass.getTVParamVal().setText(GlobalParam.param[22].GetValStr());
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[22].GetState() == 1) {
            // An infinite repeat keeps the spinner turning until a later call with state 2 or
            // another state clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrVolBass.getTVParamVal().setText("--.-");
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * The load value is an index into LoadPool. With LoadPool of length 5, a value of 3 shows
     * LoadPool[3], while 7 or -1 shows "--.-".
     */
    private void PoolLoad_disp (Animation anim) {
        if (GlobalParam.param[21].GetState() == 2) {
            int load_idx = GlobalParam.param[21].GetVal();
            if (load_idx >= 0 && load_idx < GlobalParam.LoadPool.length) {
                btnParStrLoadBass.getTVParamVal().setText(GlobalParam.LoadPool[load_idx]);
            } else {
                btnParStrLoadBass.getTVParamVal().setText("--.-");
            }
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[21].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLoadBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrLoadBass.getTVParamVal().setText("--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Brightness row: same three states as the volume row, but its placeholder is "-".
     */
    private void PoolBL_BR_disp(Animation anim) {
        if (GlobalParam.param[23].GetState() == 2) {
            btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr());
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[23].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBL_BR.getIVParamVal_wait().startAnimation(anim);
            btnParStrBL_BR.getTVParamVal().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrBL_BR.getTVParamVal().setText("-");
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
    }


    // Обновление состояния параметров
    private void RefreshStateParam() {
        // Fresh Animation objects are loaded on every refresh, and all three rows share anim.
        // anim_small is loaded but none of the three display methods uses it.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        PoolValBass_disp(anim);
        PoolLoad_disp(anim);
        PoolBL_BR_disp(anim);
    }

    /**
     * Builds the write frame: device code, two zero bytes, five password bytes, a 16-bit
     * big-endian address, then a 16-bit big-endian value. Example: addr 3110 = 0x0C26 gives 0x0C,
     * 0x26, and Val 300 = 0x012C gives 0x01, 0x2C. Only the low 16 bits of Val are sent. The
     * password must yield at least 5 bytes.
     */
    private void SendReqSaveParam(int addr_elem, int Val) {
        byte[] pass_byte = GlobalParam.ble_password.getBytes();
        byte[] ble_mess = new byte[12];
        ble_mess[0] = GlobalParam.BLE_CODE_DEV_CURR;
        ble_mess[1] = (byte) 0x00;
        ble_mess[2] = (byte) 0x00;
        ble_mess[3] = pass_byte[0];
        ble_mess[4] = pass_byte[1];
        ble_mess[5] = pass_byte[2];
        ble_mess[6] = pass_byte[3];
        ble_mess[7] = pass_byte[4];
        ble_mess[8] = (byte) ((addr_elem >> 8) & 0xFF);
        ble_mess[9] = (byte) ((addr_elem >> 0) & 0xFF);
        ble_mess[10] = (byte) ((Val >> 8) & 0xFF);
        ble_mess[11] = (byte) ((Val >> 0) & 0xFF);

        if (mBluetoothLeService != null) {
            // The frame is queued only while the profile reports STATE_CONNECTED, and it is queued
            // as a write that expects a reply of LEN_WAIT_WRITE_CURR bytes.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(ble_mess, ble_mess.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so the next parsed frame skips the refresh and
            // clears this flag.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Runs on the main thread through handler_tim. It reveals the list once the service reports a
     * connection and never hides it again.
     */
    void TimerTick() {
        if( mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DominatorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean flDelayRefreshStatus;
    //Парсинг ответа сам сервера
    private void ParsingAnswerServer( byte[] m_rx_mess ) {
        if (m_rx_mess == null) {
            return;
        }
        int m_rx_mess_len = m_rx_mess.length;
        if (m_rx_mess_len < LEN_WAIT_READ) {
            return;
        }
        int m_B15 = m_rx_mess[15];
        int m_B16 = m_rx_mess[16];
        int m_B17 = m_rx_mess[17];
        int m_B18 = m_rx_mess[18];
        int m_B19 = m_rx_mess[19];
        int m_B20 = m_rx_mess[20];
        //Time
        byte seconds = m_rx_mess[8];
        byte minutes = m_rx_mess[9];
        byte hours = m_rx_mess[10];
        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        // Displayed as hours:minutes:seconds. The ':' chars join as text because the left operand
        // is already a String.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(hours)+':'+MyConvert.ConvByteToStr(minutes)+':'+MyConvert.ConvByteToStr(seconds));
        //Waterval in the pool //Обьем воды в бассейне
        GlobalParam.param[22].SetVal(MyConvert.ConvByteToInt(m_rx_mess[21],m_rx_mess[22]));
        GlobalParam.param[22].SetValMin(MyConvert.ConvByteToInt(m_rx_mess[23],m_rx_mess[24]));
        GlobalParam.param[22].SetValMax(MyConvert.ConvByteToInt(m_rx_mess[25],m_rx_mess[26]));
        //Загрузка бассейна
        GlobalParam.param[21].SetVal(MyConvert.ConvByteToInt((byte)0,m_rx_mess[27]));
        //Яркость дисплея
        GlobalParam.param[23].SetVal(MyConvert.ConvByteToInt((byte)0,m_rx_mess[28]));
        // Load and brightness fields are single bytes, passed with a zero high byte.
        GlobalParam.param[23].SetValMin(MyConvert.ConvByteToInt((byte)0,m_rx_mess[29]));
        GlobalParam.param[23].SetValMax(MyConvert.ConvByteToInt((byte)0,m_rx_mess[30]));

        // A normal frame marks every param as received (state 2) and redraws. The first frame
        // after a write only clears the delay flag, leaving the edited row's spinner up for one
        // more frame.
        if( mBluetoothLeService.isFlDelayRefreshStatus() == false ) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * mIsBound is set as soon as the bind is requested, before onServiceConnected runs.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * The mIsBound guard makes repeated calls from back, goto, finish and onDestroy unbind only
     * once per bind. BLE is closed before unbinding while the service reference still exists.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Должно быть вызвано завершение работы
            //Call closing BLE bluetooth receiver
            if( mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // onResume onPause вызываются при сворачивании отображении другого приложения и при сворачивании своего
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared in onPause, so each resume after a pause requests a new bind.
        if (!mIsBounding) {
            doBindService();
        }
        if( mBluetoothLeService != null) {
            // Runs only if an earlier connection already set the service. On a first resume the
            // bind is still pending here.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Forces onResume to bind again after the pause.
        mIsBounding = false;
        if( mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer and the row timers are stopped, and the activity finishes whenever it leaves
        // the screen. Coming back goes through onCreate again.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() { super.onDestroy();
        doUnbindService();
    }

    /**
     * mIsBound tracks the bind request, and mIsBounding tracks an established connection.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);
        // Publishes the read and write reply lengths and the characteristic used by this screen
        // into shared GlobalParam fields.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR =   SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;
        // The Handler is created on the main thread. Timer ticks post empty messages to it, so
        // TimerTick touches views on the UI thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick runs immediately, then every 100 ms.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        //Имя и адрес устройства
        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);



        // Each row's id equals its GlobalParam.param index and the id tested in the callback.
        btnParStrVolBass = new BtnParamString(this, 22, "Объем бассейна:", 2);
        btnParStrLoadBass = new BtnParamString(this, 21, "Нагрузка:", 19, GlobalParam.LoadPool);
        btnParStrGoFiltDoliv = new BtnParamString(this, 27, "ФИЛЬТРАЦИЯ И ДОЛИВ", 0);
        btnParStrGoDosingInfo = new BtnParamString(this, 11, "СТАТИСТИКА ДОЗАЦИИ", 0);
        btnParStrBL_BR = new BtnParamString(this, 23, "Яркость дисплея:", 2);



        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
        LL_DominatorSetting_List.addView(btnParStrVolBass);
        LL_DominatorSetting_List.addView(btnParStrLoadBass);
        LL_DominatorSetting_List.addView(btnParStrGoFiltDoliv);
        LL_DominatorSetting_List.addView(btnParStrGoDosingInfo);
        LL_DominatorSetting_List.addView(btnParStrBL_BR);
        // Kept hidden until TimerTick sees a connected service.
        LL_DominatorSetting_List.setVisibility(View.GONE);





        //Диапазон нагрузки бассейна
        GlobalParam.param[21].SetValMin(0);
        // The load range runs from 0 to LoadPool.length, so the maximum is one past the last valid
        // index.
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);


        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
        //Определяем, что параметры ведут прием с DEV контроллера
        GlobalParam.SetParamStateAllRCV();

        // Draws the rows after all params were set to receiving, so they start as spinners or
        // dashes according to the state that call sets.
        RefreshStateParam();



        //Back button
        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // Same action as onBackPressed.
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent tent_ESC = new Intent(ActivityDominatorSetting.this, ActivityDominatorESC.class);
                    startActivity(tent_ESC);
                } catch (Exception e) { }
            }
        });

    }

    /**
     * Stops each row's own timer. This is called from onStop.
     */
    private void btnFinish() {
        btnParStrVolBass.TimerCancel();
        btnParStrLoadBass.TimerCancel();
        btnParStrGoFiltDoliv.TimerCancel();
        btnParStrGoDosingInfo.TimerCancel();
        btnParStrBL_BR.TimerCancel();
    }

    /**
     * Runs on the Timer thread and only signals handler_tim, which does the work on the main
     * thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() { handler_tim.sendEmptyMessage(0); }
    }


}
