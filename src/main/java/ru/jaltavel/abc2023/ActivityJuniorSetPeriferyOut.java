/*
 * Shows and edits which function each of a BLE device's two peripheral outputs is assigned to.
 * onCreate sets the read length, write length and characteristic in GlobalParam, starts a 100 ms
 * UI timer and builds two choice rows tied to parameters 135 and 136. onResume binds
 * BluetoothLeService; once it connects, the service's callbacks feed each answer to
 * ParsingAnswerServer. The parser shows the device clock, stores the two output codes in
 * GlobalParam.param and redraws the rows. A choice made in a row comes back through
 * BtnParamStringCallback, which queues a write to address 320 or 321 and shows a spinner until a
 * later answer marks the values received.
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

public class ActivityJuniorSetPeriferyOut extends AppCompatActivity {

    public final String TAG = "ActivityJuniorSetPeriferyOut";

    private TextView mTextView;


    /**
     * Set by the service's connected callback and cleared again in onPause.
     */
    private boolean fl_is_connected = false;

    private BluetoothLeService mBluetoothLeService;

    private String mDeviceAddress;
    private String mDeviceName;

    private Timer timer;


    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private int check_pos;

    /**
     * mIsBound guards doUnbindService so the back path and onDestroy do not both unbind;
     * mIsBounding becomes true only in onServiceConnected, and onResume binds only while it is
     * false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;


    AnimationDrawable mAnimation;

    /**
     * The index into this table is the raw output code: bytes 22 and 23 of an answer and the value
     * written to addresses 320 and 321. Both rows also use it as their choice list, and its length
     * sets the parameter maximum.
     */
    public static final String[]  AssignOutStr = new String[]
            {
                    "НЕ ИСПОЛЬЗУЕТСЯ",
                    "АВАРИЯ",
                    "ДОЗ. НАСОС pH",
                    "ДОЗ. НАСОС Cl",
                    "ДОЗ. НАСОС o2",
                    "ДОЗ. НАСОС Floc",
                    "ДОЗ. НАСОС Alg",
            };
    /**
     * The parser reads up to index 23 of an answer, so an answer must hold 24 bytes.
     */
    private static final int LEN_WAIT_READ = 24;
    private static final int LEN_WAIT_WRITE = 1;

    private Handler handler_tim;    // для таймера
    private LinearLayout LL_JuniorSetting_List;

    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrAggignOut1;
    private BtnParamString btnParStrAggignOut2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);

        // Published before the service is bound in onResume; SendReqSaveParam later reads
        // LEN_WAIT_WRITE_CURR back when it queues a write.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

        // Создаем Handler для таймера
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        // Создаем и запускаем таймер
        timer = new Timer();
        // Fires at once and then every 100 ms; it is cancelled in onStop.
        timer.schedule(new ActivityJuniorSetPeriferyOut.UpdateTimeTask(), 0, 100);


        // GlobalParam.BLE_Sel_Device must be set before this screen opens, or this line throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);


        // 135 and 136 are the codes the rows pass back to BtnParamStringCallback.callingBack, and
        // the indexes of their values in GlobalParam.param.
        btnParStrAggignOut1 = new BtnParamString(this, 135, "Выход 1:",19, AssignOutStr);
        btnParStrAggignOut2 = new BtnParamString(this, 136, "Выход 2:",19, AssignOutStr);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);

        // назначение выходов
        LL_JuniorSetting_List.addView(btnParStrAggignOut1);
        LL_JuniorSetting_List.addView(btnParStrAggignOut2);

        // Stays hidden until TimerTick sees a connected service.
        LL_JuniorSetting_List.setVisibility(View.GONE);


        // The bounds for both outputs come from the option table, so a string added to
        // AssignOutStr widens the range.
        GlobalParam.param[135].SetValMin(0);
        GlobalParam.param[135].SetValMax(AssignOutStr.length);

        GlobalParam.param[136].SetValMin(0);
        GlobalParam.param[136].SetValMax(AssignOutStr.length);

        // The registration is a static call, so one callback serves both rows, and it tells them
        // apart by code.
        BtnParamString.BtnParamStringCBInit(new ActivityJuniorSetPeriferyOut.BtnParamStringCallback());


        // Every parameter gets the RCV state before the first draw, so the rows show the matching
        // branch of AssignOut1_disp and AssignOut2_disp until an answer arrives.
        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unbinding also closes the BLE link before the parent screen starts; this
                // activity then ends in onStop, which calls finish.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorSetPeriferyOut.this, ActivityJuniorSetPerifery.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super is not called here, so the default finish does not run; onStop ends the activity
        // instead.
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivityJuniorSetPerifery.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //-------------------------------------------------------------------------
    //  ИНТЕРФЕЙС  С  СЕРВИСОМ BLE
    //-------------------------------------------------------------------------
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte [] data)
        {
            ParsingAnswerServer(data);

        }
        @Override
        public void cb_Finish()     // завершение работы
        {
            // Unbind first so the BLE link is closed before the activity finishes.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state)     // вывод текущего состояния BLE
        {
            IconConnectStateDisp (state);

        }
        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;     // флаг для обработки сигнала isConnected
        }
    };


    //-------------------------------------------------------------------------------------------
    //  Отображение состояния соединения
    //-------------------------------------------------------------------------------------------

    private synchronized void IconConnectStateDisp (int fl)
    {
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);

        if (fl == 0)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // получаем background, который является нашей анимацией, и запускаем
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (fl == 1)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (fl == 2)
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /////////////////////////////////////////////////////////

    private void AssignOut1_disp (Animation anim)
    {
        // State 0x02 shows the stored value as text, 0x01 shows a spinning wait icon, and any
        // other state shows "---". The value is used directly as an index, so a code outside 0..6
        // from the device throws ArrayIndexOutOfBoundsException.
        if (GlobalParam.param[135].GetState() == 0x02)
        {
            btnParStrAggignOut1.getTVParamVal().setText(AssignOutStr[GlobalParam.param[135].GetVal()]);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[135].GetState() == 0x01)
        {
            // Both rows receive the same Animation object, so this repeat setting applies to both
            // spinners.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim);

            btnParStrAggignOut1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrAggignOut1.getTVParamVal().setText("---");
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Same three-state display as AssignOut1_disp, but for parameter 136 and the second row.
     */
    private void AssignOut2_disp (Animation anim)
    {
        if (GlobalParam.param[136].GetState() == 0x02)
        {
            btnParStrAggignOut2.getTVParamVal().setText(AssignOutStr[GlobalParam.param[136].GetVal()]);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[136].GetState() == 0x01)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut2.getIVParamVal_wait().startAnimation(anim);

            btnParStrAggignOut2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrAggignOut2.getTVParamVal().setText("---");
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);

            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        }

    }

    /////////////////////////////////////////////////////////

//-------------------------------------------------------------------------------------------
//  обновление состояния параметров
//-------------------------------------------------------------------------------------------
    Animation anim;
    Animation anim_small;

    /**
     * Both animations are reloaded on every call, so the callback's later use of anim gets the
     * instance loaded here.
     */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignOut1_disp(anim);

        AssignOut2_disp(anim);
    }

    //-------------------------------------------------------------------------------------------
//  Передача запроса на сохр. данных
//-------------------------------------------------------------------------------------------
    private void SendReqSaveParam (int addrElem, int value)
    {
        // Uses the first five bytes of the platform-default encoding of the password; a password
        // shorter than five bytes throws here.
        byte[] pwd = GlobalParam.ble_password.getBytes();

        // A 12-byte frame: the device code, two zero bytes, five password bytes, then the address
        // and the value, each high byte first. For example, address 320 becomes 0x01, 0x40 and
        // value 3 becomes 0x00, 0x03. Only the low 16 bits of each are sent.
        byte[] MessToSend =
                {
                        GlobalParam.BLE_CODE_DEV_CURR,
                        0x00,
                        0x00,
                        pwd[0],                                     // byte 0 пароля
                        pwd[1],                                     // byte 1
                        pwd[2],                                     // byte 2
                        pwd[3],                                     // byte 3
                        pwd[4],                                     // byte 4
                        (byte)((addrElem >> 8) & 0x00FF),       // адрес элемента. ст.
                        (byte)(addrElem & 0x00FF),              // адрес элемента. мл.
                        (byte)((value >> 8) & 0x00FF),       // значение. ст.
                        (byte)(value & 0x00FF),              // значение. мл.
                };

        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                // The write is queued only while the link reports STATE_CONNECTED; the retry
                // arguments and queue type are handed to the service as they stand.
                mBluetoothLeService.ResendsetDataToQueue(MessToSend, MessToSend.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. The next parsed answer then skips marking the
            // states and redrawing and just clears the flag, so the spinner remains until the
            // answer after it.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }


//-------------------------------------------------------------------------------------------
//  Обработка событий ТАЙМЕРА
//-------------------------------------------------------------------------------------------
    void TimerTick()
    {
        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.isConnected())
            {
                // дождаться первого цикла запроса
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);
            }
        }

    }

//-------------------------------------------------------------------------------------------
//  Парсинг ответа сервера
//-------------------------------------------------------------------------------------------
    private void ParsingAnswerServer(byte [] rxMessage)
    {
        int mess_len = 0;

        mess_len = rxMessage.length;
        Log.v(TAG, String.format ("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // байты 15..20 читаются, но не используются
        byte cumulative_total_MCS_0 = rxMessage[15];
        byte cumulative_total_MCS_1 = rxMessage[16];
        byte cumulative_total_MCS_2 = rxMessage[17];
        byte cumulative_total_MCS_3 = rxMessage[18];

        byte cumulative_volume_pump_MCS_0 = rxMessage[19];
        byte cumulative_volume_pump_MCS_1 = rxMessage[20];

        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);

        TV_JuniorSetting_Time.setText(
                              MyConvert.ConvByteToStr(rxMessage[10]) + ":"
                            + MyConvert.ConvByteToStr(rxMessage[9]) + ":"
                            + MyConvert.ConvByteToStr(rxMessage[8])
        );

        // [22], [23] - назначение выходов 1 и 2
        GlobalParam.param[135].SetVal(MyConvert.ConvByteToInt((byte) 0, rxMessage[22]));
        GlobalParam.param[136].SetVal(MyConvert.ConvByteToInt((byte) 0, rxMessage[23]));



        // mBluetoothLeService is not null-checked here, because this method is reached only
        // through cbBLEServ, which is registered after the service reference is set.
        if (!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            // если был запрос
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else
        {
            // сброс отложенного запроса
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }


    /**
     * Stops each row's own timer; onStop calls it together with cancelling the activity timer.
     */
    private void btnFinish()
    {
        btnParStrAggignOut1.TimerCancel();
        btnParStrAggignOut2.TimerCancel();
    }


///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binding is asynchronous, so on the first resume the service is still null and
        // ResendResume is skipped until the next resume.
        if (!mIsBounding) {
            doBindService();        // привязываем службу BLE
        }
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendResume();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        // Clearing mIsBounding makes the next onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled, and finish() ends the activity here, so leaving
        // this screen always closes it and a return builds a fresh instance through onCreate.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Has no effect when the back path has already unbound, because mIsBound is then false.
        doUnbindService();
    }

//*****************************************************************************************
//    doBindService()
//    Привязываем службу BLE. Обработка через ServiceConnection mServiceConnection
//*****************************************************************************************
    void doBindService()
    {
        bindService( new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);     // привязываем службу BLE
        // Set as soon as bindService is called, before onServiceConnected has run.
        mIsBound = true;    // флаг действительно доп. к mIsBounding
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

//*****************************************************************************************
//    doUnbindService()
//    Отвязываем службу BLE
//*****************************************************************************************
    void doUnbindService()
    {
        if (mIsBound)           // флаг чтоб все не перезакрыть
        {
            // Detach our existing connection.
            if (mBluetoothLeService != null)
            {
                // The device link is closed while the service is still bound and reachable.
                mBluetoothLeService.CloseBLE();       // отключаем службу BLE от устройства
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

//*****************************************************************************************
//    Подключение и отключение службы BLE
//*****************************************************************************************
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast needs the service's LocalBinder, so the service must run in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callbacks are registered before OpenBLE, so events raised by opening the link
            // reach this activity.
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
            // Clearing the reference makes later null checks skip the service until it binds
            // again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    // ********************************************************************
//
// Обработчик таймера, вызывается каждые 0,1 сек
//
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
///////////////////////////////////////////////////////////////////////////
// Прием коллбэка от BtnParamString
///////////////////////////////////////////////////////////////////////////
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Code 135 writes address 320 and code 136 writes address 321, and any other code is
         * ignored. The parameter is set to 0x01 so its row shows the spinner until an answer
         * without a pending delay calls SetParamStateAllYes.
         */
        public void callingBack(int code, int value) {
            if (code == 135) {
                SendReqSaveParam(320, value);
                GlobalParam.param[135].SetState(0x01);
                RefreshStateParam();
                AssignOut1_disp(anim);
            } else
            if (code == 136) {
                SendReqSaveParam(321, value);
                GlobalParam.param[136].SetState(0x01);
                RefreshStateParam();
                AssignOut2_disp(anim);
            }

        }

        public void callingBackCommand(int code, int val) {
        }

        public void callingBackGoto(int id) {}

        @Override
        public void callingBackString(int id, byte[] str) {

        }
    }

}
