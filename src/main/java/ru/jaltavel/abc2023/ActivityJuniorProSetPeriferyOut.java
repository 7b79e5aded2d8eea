/*
 * Shows and edits which function each of a BLE device's two peripheral outputs is assigned to.
 * onCreate copies this screen's read length, write length and characteristic into GlobalParam. It
 * builds two selector buttons tied to GlobalParam.param[135] and [136] and starts a 100 ms timer.
 * onResume binds BluetoothLeService, whose callbacks pass each received packet to
 * ParsingAnswerServer; that method stores bytes 22 and 23 into the two parameters and redraws
 * them. A user choice goes through BtnParamStringCallback to SendReqSaveParam, which queues a
 * 12-byte write and sets the service's delayed-refresh flag so the next reply does not redraw.
 */
package ru.jaltavel.abc2023;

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

public class ActivityJuniorProSetPeriferyOut extends AppCompatActivity {

    public final String TAG = "ActivityJuniorProSetPeriferyOut";

    private TextView mTextView;

    /**
     * Index in this array is the parameter value: the display methods use GetVal() directly as the
     * index, so value 2 shows the third label. Its length, 7, is also passed as the maximum for
     * params 135 and 136.
     */
    public static final String[] AssignOutStr = {
            "НЕ ИСПОЛЬЗУЕТСЯ",
            "АВАРИЯ",
            "ДОЗ. НАСОС pH",
            "ДОЗ. НАСОС Cl",
            "ДОЗ. НАСОС o2",
            "ДОЗ. НАСОС Floc",
            "ДОЗ. НАСОС Alg",
    };

    private BtnParamString btnParStrAggignOut1;
    private BtnParamString btnParStrAggignOut2;
    private LinearLayout LL_JuniorProSetting_List;
    private Timer timer;
    private Handler handler_tim;

    private String mDeviceName;
    private String mDeviceAddress;

    private int check_pos;
    private boolean flDelayRefreshStatus;

    AnimationDrawable mAnimation;
    /**
     * Starts true, and doUnbindService uses it as its guard, so only the first unbind call in a
     * lifetime does any work.
     */
    boolean mIsBound = true;
    /**
     * Set true once the service connects and false on pause or disconnect; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;

    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();



    /**
     * ParsingAnswerServer reads indices up to 23, so a 24-byte reply covers every byte it uses;
     * onCreate copies this value and LEN_WAIT_WRITE into GlobalParam.
     */
    private static final int LEN_WAIT_READ = 24;
    private static final int LEN_WAIT_WRITE = 1;

    Animation anim, anim_small;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_setting);

        // These globals are written here, before onResume binds the service, so they hold this
        // screen's values by the time the service is running.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

        // The no-argument Handler attaches to the looper of the thread that creates it, here the
        // UI thread, so TimerTick can touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        //обновление данных с периодом 100 мс
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this activity starts, or
        // getAddress() throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName()); //(мое имя)
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);


        //инициализация 2-х строчных кнопок
        btnParStrAggignOut1 = new BtnParamString(this, 135, "Выход 1:", 19, AssignOutStr);
        btnParStrAggignOut2 = new BtnParamString(this, 136, "Выход 2:", 19, AssignOutStr);

        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProSetting_List.addView(btnParStrAggignOut1);
        LL_JuniorProSetting_List.addView(btnParStrAggignOut2);
        // The list stays hidden until TimerTick sees a live connection.
        LL_JuniorProSetting_List.setVisibility(View.GONE);

        //мин и мах значения параметров для проверки
        GlobalParam.param[135].SetValMin(0);
        GlobalParam.param[135].SetValMax(AssignOutStr.length);
        GlobalParam.param[136].SetValMin(0);
        GlobalParam.param[136].SetValMax(AssignOutStr.length);
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        // Every parameter's state is reset before the first draw; RefreshStateParam then shows a
        // value only for state 2, a spinner for state 1 and "---" for anything else.
        GlobalParam.SetParamStateAllRCV();
        // обновление вида 2-х строчных кнопок
        RefreshStateParam();

        //назад
        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    // Для перехода на другое активити
                    Intent intent = new Intent(ActivityJuniorProSetPeriferyOut.this, ActivityJuniorProSetPerifery.class);
                    // Запускаем Активити
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            // Для перехода на другое активити
            Intent intent = new Intent(ActivityJuniorProSetPeriferyOut.this, ActivityJuniorProSetPerifery.class);
            // Запускаем Активити
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Receives events from the bound service: parsed packets, a finish request, icon state changes
     * and the connected notice.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] saveData) {
            ParsingAnswerServer(saveData);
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
            fl_is_connected=true;
        }
    };

    /**
     * Icon codes: 0 starts the animated search drawable, 1 shows connecting, 2 shows connected;
     * any other code leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int iconState) {
        //bluetooth иконка
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
        if (iconState == 0) {
            //поиск
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (iconState == 1) {
            //идет подключение
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (iconState == 2) {
            //подключено
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Three display cases keyed on the state of param 135: state 2 shows the label for the stored
     * value, state 1 hides the text and spins the wait icon indefinitely, and any other state
     * shows "---" and stops the spinner.
     */
    private void AssignOut1_disp(Animation anim) {
        if (GlobalParam.param[135].GetState() == 2) {
            btnParStrAggignOut1.getTVParamVal().setText(AssignOutStr[GlobalParam.param[135].GetVal()]);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[135].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignOut1.getTVParamVal().setText("---");
            btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three cases as AssignOut1_disp, applied to param 136 and the second button.
     */
    private void AssignOut2_disp(Animation anim) {
        if (GlobalParam.param[136].GetState() == 2) {
            btnParStrAggignOut2.getTVParamVal().setText(AssignOutStr[GlobalParam.param[136].GetVal()]);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[136].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignOut2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignOut2.getTVParamVal().setText("---");
            btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
        }
    }

    // обновление вида 2-х строчных кнопок
    private void RefreshStateParam() {
        // Animations are loaded again on every refresh; only anim is passed on to the display
        // methods.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        AssignOut1_disp(anim);
        AssignOut2_disp(anim);
    }

    //посылка команды
    private void SendReqSaveParam(int addrElem, int param) {
        // Only the first five password bytes are sent, so ble_password must encode to at least
        // five bytes or the indexing below throws.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];
        // Layout: byte 0 device code, bytes 1–2 zero, bytes 3–7 password, bytes 8–9 element
        // address big-endian, bytes 10–11 value big-endian. For example, address 320 becomes 0x01
        // 0x40, and value 3 becomes 0x00 0x03.
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, (byte) 0, (byte) 0, pass0, pass1, pass2, pass3, pass4, (byte) (addrElem >> 8 & 0xFF), (byte) (addrElem & 0xFF), (byte) (param >> 8 & 0xFF), (byte) (param & 0xFF)};
        if (mBluetoothLeService != null) {
            int isConn = mBluetoothLeService.BLE_isConnected();
            // The write is queued only when BLE_isConnected reports 2.
            if (isConn == 2) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5,
                        20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set whenever the service exists, even if nothing was queued, so the next
            // ParsingAnswerServer call skips one redraw.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {

    }



    //класс таймера обновления
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer thread and only posts a message; the UI work happens in TimerTick
         * through handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    //обновление интерфейса вкладки
    void TimerTick() {

        //по подключении
        if (mBluetoothLeService != null) {
            // The list is shown once the service reports a connection and is never hidden again
            // here.
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //действия после принятия сообщения
    private void ParsingAnswerServer(byte[] rxmess) {
        int len = rxmess.length;
        Log.v(TAG, String.format("mess_len = %d",len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // These six bytes are read but not used further.
        byte rx_addr_var0 = rxmess[15];
        byte rx_addr_var1 = rxmess[16];
        byte rx_addr_var2 = rxmess[17];
        byte rx_addr_var3 = rxmess[18];
        byte rx_addr_var4 = rxmess[19];
        byte rx_addr_var5 = rxmess[20];

        //время сервера
        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, separated by colons.
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rxmess[10]) + ":" + MyConvert.ConvByteToStr(rxmess[9]) + ":" + MyConvert.ConvByteToStr(rxmess[8]));

        // Each output setting is a single byte widened to an int with a zero high byte, so values
        // range from 0 to 255.
        GlobalParam.param[135].SetVal(MyConvert.ConvByteToInt((byte) 0, rxmess[22]));
        GlobalParam.param[136].SetVal(MyConvert.ConvByteToInt((byte) 0, rxmess[23]));

        // When no write is pending, every parameter is marked as received and both buttons redraw
        // with their new values. Right after a write, this one packet only clears the flag, so the
        // spinner set in callingBack stays until a later packet.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    // остановка таймеров кнопок
    private void btnFinish() {
        // Stops the timers owned by the two buttons so they do not keep running after the screen
        // stops.
        btnParStrAggignOut1.TimerCancel();
        btnParStrAggignOut2.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (!mIsBounding)
            doBindService();
        // Resumes the service's resend queue if the service is already bound; on a first resume it
        // is still null here.
        if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding lets the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The Timer is scheduled only in onCreate and cannot run again once cancelled. The
        // activity finishes here, so returning to this screen always goes through a fresh
        // onCreate.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs after the back button or a service finish request may already have unbound;
        // the mIsBound guard makes that second call do nothing.
        doUnbindService();
    }

    private BluetoothLeService mBluetoothLeService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works only for an in-process binding. The callback is
            // registered before OpenBLE so that events raised while opening reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();

            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // BLE is closed before unbinding, while the service reference is still usable.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Maps each button id to a device element address: 135 writes element 320 and 136 writes
     * element 321. The parameter is put into state 1 so its button shows the spinner until a reply
     * is parsed.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        //установка значения
        @Override
        public void callingBack(int id, int val) {
            if (id == 135) {
                SendReqSaveParam(320, val);
                GlobalParam.param[135].SetState(1);
                RefreshStateParam();
                AssignOut1_disp(anim);
            } else if (id == 136) {
                SendReqSaveParam(321, val);
                GlobalParam.param[136].SetState(1);
                RefreshStateParam();
                AssignOut2_disp(anim);
            }
        }

        //переход по константам
        @Override
        public void callingBackGoto(int id) {
        }

        @Override
        public void callingBackCommand(int id, int command) {

        }

        @Override
        public void callingBackString(int id, byte[] str_byte) {

        }
    }

}
