/*
 * Shows and edits two pump-assignment parameters of the selected BLE device through a bound
 * BluetoothLeService. onCreate stores this screen's exchange settings in GlobalParam, builds two
 * BtnParamString rows for param[75] and param[76], and starts a 100 ms timer. onResume binds the
 * service, and its callback object cbBLEServ passes answers to ParsingAnswerServer and connection
 * states to the icon. Parsed bytes go into GlobalParam.param, and each row is redrawn from its
 * parameter's state as a value, a spinner or "---". Choosing a value calls BtnParamStringCallback,
 * which queues a write packet and puts the row back into waiting until a later answer arrives.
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

public class ActivityJuniorAssignPump extends AppCompatActivity
{
    /**
     * onCreate copies both lengths into GlobalParam, and the write length is later passed to
     * ResendsetDataToQueue.
     */
    private static final int LEN_WAIT_READ = 26;
    private static final int LEN_WAIT_WRITE = 1;

    public final String TAG = "ActivityJuniorAssignPump";

    private BluetoothLeService mBluetoothLeService;

    private String mDeviceName;
    private String mDeviceAddress;

    private LinearLayout LL_JuniorSetting_List;

    private BtnParamString btnParStrAggignPump1;
    private BtnParamString btnParStrAggignPump2;

    private int check_pos;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private TextView mTextView;
    private Handler handler_tim;

    private boolean flDelayRefreshStatus = false; // если установлен, то одно обновление статусов при разборе ответа пропускается, после чего флаг сбрасывается

    Animation anim;
    Animation anim_small;

    AnimationDrawable mAnimation;

    /**
     * Registered with the service in onServiceConnected. Each callback only forwards to a method
     * of this activity.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] rx_mess)
        {
            ParsingAnswerServer(rx_mess); // вызов метода парсинга
        }

        @Override
        public void cb_Finish()
        {
            // запрошено завершение программы
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state)         // информация по состоянию иконки
        {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn()                     // устройство подключено
        {
            fl_is_connected = true;
        }
    };

    /**
     * mIsBound makes doUnbindService act once until doBindService runs again. mIsBounding becomes
     * true only in onServiceConnected and is cleared in onPause, so every resume binds again.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);

        setContentView(R.layout.activity_junior_setting);

        // параметры обмена и характеристика BLE для данного окна
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_AGGIGN_PUMP;

        // The Handler is built on the UI thread in onCreate, so TimerTick runs there even though
        // the Timer fires on its own thread, which must not touch views.
        handler_tim=new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        timer = new Timer();
        // This timer is cancelled in onStop.
        timer.schedule(new ActivityJuniorAssignPump.UpdateTimeTask(), 0, 100); // запуск сразу и потом каждые 0.1 секунды

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // постоение переменных для выбора Насосов
        btnParStrAggignPump1 = new BtnParamString(this, 75, "Насос 1:", 19, GlobalParam.AssignPump);
        btnParStrAggignPump2 = new BtnParamString(this, 76, "Насос 2:", 19, GlobalParam.AssignPump);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        LL_JuniorSetting_List.addView(btnParStrAggignPump1);
        LL_JuniorSetting_List.addView(btnParStrAggignPump2);
        // The list stays hidden until TimerTick finds the service connected.
        LL_JuniorSetting_List.setVisibility(View.GONE);

        // установка лимитов
        GlobalParam.param[75].SetValMin(0);
        GlobalParam.param[75].SetValMax(GlobalParam.AssignPump.length);
        GlobalParam.param[76].SetValMin(0);
        GlobalParam.param[76].SetValMax(GlobalParam.AssignPump.length);

        // A single callback object serves both rows and tells them apart by id.
        BtnParamString.BtnParamStringCBInit(new ActivityJuniorAssignPump.BtnParamStringCallback());

        // изначальная установка состояние параметров
        GlobalParam.SetParamStateAllRCV(); // выставляется на "Получение данных"
        // Draws both rows at once from the states just set, before any answer has arrived.
        RefreshStateParam();

        // обработка нажатия кнопки возврата
        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        // Returns to ActivityJuniorService after unbinding. Exceptions are swallowed, so a failure
        // leaves the user on this screen with no message.
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorAssignPump.this, ActivityJuniorService.class);
                    ActivityJuniorAssignPump.this.startActivity(intent);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Same path as the on-screen back button, in place of the default back behaviour.
        try
        {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorAssignPump.this, ActivityJuniorService.class);
            ActivityJuniorAssignPump.this.startActivity(intent);
        }
        catch (Exception e)
        {
        }
    }

    private synchronized void IconConnectStateDisp(int m)
    {
        // Выбор фона для ImageView
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);

        // Only state 0 starts the frame animation. Any value other than 0, 1 or 2 leaves the icon
        // as it was.
        if (m == 0)     // 0: идет процесс поиска сервера
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (m == 1) // 1: процесс соединения с сервером
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (m == 2)    // 2: устройство подключено
        {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * State 2 shows the AssignPump name at index GetVal(), with "---" for an index outside the
     * array. State 1 shows the spinning wait image. Any other state shows "---".
     */
    private void AssignPump1_disp(Animation anim)
    {
        if (GlobalParam.param[75].GetState() == 2)
        {
            int idx = GlobalParam.param[75].GetVal();
            if (idx >= 0 && idx < GlobalParam.AssignPump.length)
                btnParStrAggignPump1.getTVParamVal().setText(GlobalParam.AssignPump[idx]);
            else
                btnParStrAggignPump1.getTVParamVal().setText("---");
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[75].GetState() == 1)
        {
            // -1 is Animation.INFINITE, so the spinner turns until a later call takes the state-2
            // or other branch and calls clearAnimation.
            anim.setRepeatCount(-1);
            btnParStrAggignPump1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrAggignPump1.getTVParamVal().setText("---");
            btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same rules as AssignPump1_disp, applied to param[76] and the second row.
     */
    private void AssignPump2_disp(Animation anim)
    {
        if (GlobalParam.param[76].GetState() == 2)
        {
            int idx = GlobalParam.param[76].GetVal();
            if (idx >= 0 && idx < GlobalParam.AssignPump.length)
                btnParStrAggignPump2.getTVParamVal().setText(GlobalParam.AssignPump[idx]);
            else
                btnParStrAggignPump2.getTVParamVal().setText("---");
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[76].GetState() == 1)
        {
            anim.setRepeatCount(-1);
            btnParStrAggignPump2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else
        {
            btnParStrAggignPump2.getTVParamVal().setText("---");
            btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam()
    {
        // Both animations are loaded again on every refresh, and the freshly loaded anim is the
        // one later used by the callback.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignPump1_disp(anim);
        AssignPump2_disp(anim);

    }

    /**
     * Builds a 12-byte write packet: device code, two zero bytes, five password bytes, then the
     * element address and the value, each as two big-endian bytes. Example: addr_elem 3300 gives
     * 0x0C, 0xE4 and d 2 gives 0x00, 0x02. Only the low 16 bits of each are kept.
     */
    private void SendReqSaveParam(int addr_elem, int d)
    {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        // The password must encode to at least five bytes, or indexing throws.
        byte pass0 = str_passw[0], pass1 = str_passw[1], pass2 = str_passw[2], pass3 = str_passw[3], pass4 = str_passw[4];

        byte data[] = { GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, pass0, pass1, pass2, pass3, pass4, (byte)((addr_elem>>8)&0xFF), (byte)(addr_elem&0xFF), (byte)((d>>8)&0xFF), (byte)(d&0xFF) }; // посылка пакета на запись данных

        // Passed to the service's resend queue together with a portion length of 20. Their meaning
        // is defined by the service.
        int portion_ost = 5, max_attempt = 5;

        if (mBluetoothLeService != null)
        {
            // The packet is queued only while connected. The delay flag below is set whenever the
            // service exists.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, portion_ost, /*portion_len*/ 20, max_attempt, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }

    void TimerTick()
    {
        // Runs every 100 ms. It shows the list once the service reports a connection and never
        // hides it again.
        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.isConnected())
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);
        }
    }

    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d",mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // The highest index read is 24, so any shorter message is dropped before indexing.
        if (mess_len < 25)
            return;

        byte rx15 = rx_mess[15];
        byte rx16 = rx_mess[16];
        byte rx17 = rx_mess[17];
        byte rx18 = rx_mess[18];
        byte rx19 = rx_mess[19];
        byte rx20 = rx_mess[20];
        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // Shows bytes 10, 9 and 8 in that order, separated by colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // разбор параметров
        GlobalParam.param[75].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22]));
        GlobalParam.param[76].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[23]));
        GlobalParam.param[77].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[24]));

        // установка статусов полученного ответа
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
     * Stops the timers of both rows. It is called from onStop.
     */
    private void btnFinish()
    {
        btnParStrAggignPump1.TimerCancel();
        btnParStrAggignPump2.TimerCancel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection is in place. onServiceConnected sets mIsBounding and
        // onPause clears it.
        if (!mIsBounding)
            doBindService();
        // выполнение возможных задач resend-сервиса
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared so the screen does not treat the device as connected after a resume until
        // cb_IsConn fires again.
        fl_is_connected = false;
        mIsBounding = false;
        // остановка возможных задач resend-сервиса
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    private Timer timer;
    /**
     * Runs on the Timer thread and only posts an empty message, so the actual work happens in
     * TimerTick on the UI thread.
     */
    class UpdateTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stopping also finishes the activity, so leaving this screen ends it, and onDestroy then
        // unbinds if that has not already happened.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Does nothing if the back navigation or cb_Finish has already unbound.
        doUnbindService();
    }

    /**
     * Соединение с сервисом
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The callbacks are registered before OpenBLE, so answers that follow the opening
            // reach cbBLEServ.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.OpenBLE();
            }
            // Stops onResume from binding again until onPause clears this.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        // Closes BLE before unbinding. Clearing mIsBound keeps repeated calls from the back
        // button, cb_Finish and onDestroy from unbinding twice.
        if (mIsBound)
        {
            if (mBluetoothLeService != null)
            {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // **********************************************************************************************************
    // ***************   ФУНКЦИЯ ОБРАТНОГО ВЫЗОВА ДЛЯ СТРОКОВЫХ ПАРАМЕТРОВ   ********************************
    // **********************************************************************************************************
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        // *__________ BtnParamString ________________________
        public void callingBack(int id, int val)
        {
            // Id 75 writes element address 3300 and id 76 writes 3310. State 1 puts the row into
            // waiting. RefreshStateParam already redraws both rows, so the following single-row
            // call draws that row once more.
            if (id == 75)
            {
                // попытка записи параметра
                SendReqSaveParam(3300, val);
                // выставим признаки выполнения запроса на запись параметра (и обновим весь экран)
                GlobalParam.param[75].SetState(1);  // состояние параметра на значение требующее его получение от сервера
                RefreshStateParam(); // обновить
                AssignPump1_disp(anim);
            } else if (id == 76)
            {
                // попытка записи параметра
                SendReqSaveParam(3310, val);
                // выставим признаки выполнения запроса на запись параметра (и обновим весь экран)
                GlobalParam.param[76].SetState(1);  // состояние параметра на значение требующее его получение от сервера
                RefreshStateParam(); // обновить
                AssignPump2_disp(anim);
            }
        }

        /**
         * The navigation, command and string callbacks have no action on this screen.
         */
        public void callingBackGoto(int id)
        {
        }

        public void callingBackCommand(int id, int cmd)
        {
        }

        public void callingBackString(int id, byte[] str)
        {
        }
    }
}
