/*
 * Shows the statistics-log menu for the selected BLE device: it displays the device's name,
 * address and clock, and lists five entries that each open their own statistics screen. onCreate
 * sets the shared reply lengths and characteristic, builds the list hidden, and starts a 100 ms
 * timer. onResume binds BluetoothLeService. onServiceConnected registers the callback object and
 * opens the BLE link. Incoming packets reach ParsingAnswerServer through cb_SendToParse, and
 * TimerTick reveals the list once the service reports a connection. Every way out of the screen
 * unbinds first, which also closes the BLE link.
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

public class ActivitySP10StatLog extends AppCompatActivity {
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    public final String TAG = "ActivitySP10Setting";
    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;
    private boolean flDelayRefreshStatus;
    private TextView mTextView;
    private boolean fl_is_connected = false;

    /**
     * ParsingAnswerServer reads bytes up to index 20, so a 22-byte reply covers every index it
     * touches.
     */
    private final static int LEN_WAIT_READ = 22;   // общая длина ответа
    private final static int LEN_WAIT_WRITE = 1;   // общая длина ответа

    // массив указателей на все контролы
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int   check_pos;    // текущий чекед бокс

    private BtnParamString btnParStrStatDosing_pH;
    private BtnParamString btnParStrStatParam_pH;
    private BtnParamString btnParStrStatParam_T;
    private BtnParamString btnParStrStat24Param_pH;
    private BtnParamString btnParStrStat24Param_T;

    private Timer timer;    // таймер
    private Handler handler_tim;

    private LinearLayout LL_SP10Setting_List;

    /**
     * Handed to the service in onServiceConnected; these four methods are the only path by which
     * the service reports data, failure, icon state and connection back to this screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
        new BluetoothLeService.InterfaceBLEServ() {
            @Override
            public void cb_SendToParse(byte[] st) {    // вызывается при получении данных от сервера или от таймаута
                ParsingAnswerServer(st);
            }

            @Override
            public void cb_Finish() {    // вызывается при невозможности соединения - выходим
                // Unbinding goes through doUnbindService, which calls CloseBLE first, so the link
                // is closed before the activity ends.
                doUnbindService();
                finish();
            }

            @Override
            public void cb_IconState(int type) {    // изображение состояния коннекта
                IconConnectStateDisp(type);
            }

            @Override
            public void cb_IsConn() {    // отметка об установленном соединении
                // Cleared again in onPause.
                fl_is_connected = true;
            }
        };

    /**
     * Вызывается при создании активити
     *
     * @param savedInstanceState
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sp10_setting);

        // These shared globals select the expected read and write reply lengths and the
        // characteristic for this screen; they must be set before the service is bound in
        // onResume.
        GlobalParam.LEN_WAIT_READ_CURR = this.LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = this.LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so TimerTick can touch views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // The first tick fires immediately and then repeats every 100 ms until onStop cancels the
        // timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // получаем имя и адрес и отображаем
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // The numbers 16, 18, 21, 22 and 25 are the same ids that callingBackGoto dispatches on;
        // changing one here needs the matching branch changed there.
        btnParStrStatDosing_pH   = new BtnParamString(ActivitySP10StatLog.this, 16, "pH ДОЗ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_pH    = new BtnParamString(ActivitySP10StatLog.this, 18, "pH ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStatParam_T     = new BtnParamString(ActivitySP10StatLog.this, 21, "tC ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
        btnParStrStat24Param_pH  = new BtnParamString(ActivitySP10StatLog.this, 22, "pH ЗНАЧ.ЗА ПОСЛ.24Ч", 0);
        btnParStrStat24Param_T   = new BtnParamString(ActivitySP10StatLog.this, 25, "tC ЗНАЧ.ЗА ПОСЛ.24Ч", 0);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);

        LL_SP10Setting_List.addView(btnParStrStatDosing_pH);
        LL_SP10Setting_List.addView(btnParStrStatParam_pH);
        LL_SP10Setting_List.addView(btnParStrStatParam_T);
        LL_SP10Setting_List.addView(btnParStrStat24Param_pH);
        LL_SP10Setting_List.addView(btnParStrStat24Param_T);

        // Stays hidden until TimerTick sees the service connected, so no entry can be tapped
        // before the link exists.
        LL_SP10Setting_List.setVisibility(View.GONE);

        // Bounds parameter 21 to the range 0 to GlobalParam.LoadPool.length.
        GlobalParam.param[21].SetValMin(0);
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a class-level call rather than on each button
        // instance.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Marks every parameter with the RCV state, then loads the rotation animations.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SP10Setting_Back = this.findViewById(R.id.IB_SP10Setting_Back);
        // Behaves the same as the system back key: unbind, then open the settings screen. Any
        // exception is swallowed.
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10StatLog.this, ActivitySP10Setting.class);
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Вызывается при нажатии на системную кнопку "назад"
     */

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling never runs; this activity is finished
        // later by onStop once the new screen covers it.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP10StatLog.this, ActivitySP10Setting.class);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }
    /**
     * Отображает на иконке состояние коннекта
     * @param tp тип состояния
     */

    private synchronized void IconConnectStateDisp(int tp) {
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);

        if (tp == 0) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (tp == 1) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (tp == 2) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Only reloads the two rotation animations into anim and anim_small.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(ActivitySP10StatLog.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivitySP10StatLog.this, R.anim.rotate_small);
    }

    /**
     * Builds a 12-byte write frame: the device code, two zero bytes, the first five password
     * bytes, then the address and value, each as big-endian 16 bits. For example, addr_elem 21 and
     * value 300 give bytes 8 to 11 as 0x00, 0x15, 0x01, 0x2C. Bits above 16 are dropped. A
     * password shorter than five bytes throws ArrayIndexOutOfBoundsException.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte st[];
        int length = 12;
        byte pwd[] = GlobalParam.ble_password.getBytes();

        st= new byte[length];

        st[0] = GlobalParam.BLE_CODE_DEV_CURR;
        st[1] = 0;
        st[2] = 0;
        st[3] = pwd[0];
        st[4] = pwd[1];
        st[5] = pwd[2];
        st[6] = pwd[3];
        st[7] = pwd[4];
        st[8] = (byte)((addr_elem >> 8) & 0xFF);
        st[9] = (byte)(addr_elem & 0xFF);
        st[10] = (byte)((value >> 8) & 0xFF);
        st[11] = (byte)(value & 0xFF);

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The frame is queued only while the link is connected, and it expects a reply of
                // LEN_WAIT_WRITE_CURR bytes.
                mBluetoothLeService.ResendsetDataToQueue(st, length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The delay flag is set even when nothing was queued; ParsingAnswerServer consumes it
            // to skip exactly one status refresh.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Поллинг каждые 100 мс
     */

    void TimerTick() {
        // Only ever makes the list visible; nothing after onCreate hides it again.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SP10Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Parsing answer server
     *
     * @param rx_mess строка для разбора
     */

    private void ParsingAnswerServer(byte[] rx_mess) {
        // The packet must hold at least 21 bytes, because index 20 is read below; a shorter one
        // throws.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte DW = rx_mess[15];
        byte SW = rx_mess[16];
        byte FW = rx_mess[17];
        byte MM = rx_mess[18];
        byte HH = rx_mess[19];
        byte DD = rx_mess[20];

        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // The clock is built in reverse byte order: byte 10, then 9, then 8, joined by colons.
        TV_SP10Setting_Time.setText(
                MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                        MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                        MyConvert.ConvByteToStr(rx_mess[8]));

        // When the flag is set, this reply is treated as the answer to a write, and the flag is
        // cleared instead of marking all parameters Yes and reloading the animations.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops the timer each list row owns; called from onStop so none keeps running after the
     * screen ends.
     */
    private void btnFinish() {
        btnParStrStatDosing_pH.TimerCancel();
        btnParStrStatParam_pH.TimerCancel();
        btnParStrStatParam_T.TimerCancel();
        btnParStrStat24Param_pH.TimerCancel();
        btnParStrStat24Param_T.TimerCancel();
    }

    /**
     * вызывается при возвращении на активити
     */

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is set only in onServiceConnected and cleared in onPause, so every resume
        // after a pause binds again.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // On the first resume the bind has not completed yet, so the service is null here;
            // this branch matters only on later resumes.
            mBluetoothLeService.ResendResume();
        }
    }

    /**
     * Вызывается если на передней панели появилось другое активити
     */

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Clearing this forces a rebind on the next onResume.
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    /**
     * Вызывается если по другим причинам прервали работу - конец работы с сервером
     */

    protected void onStop() {
        // The Timer cannot be rescheduled once cancelled, so the activity finishes here rather
        // than waiting to be resumed.
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    /**
     * Вызывается при окончании работы активити
     */

    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Guards doUnbindService so that unbindService runs at most once per bind.
     */
    boolean mIsBound = true;     // выставляется в true при привязке
    boolean mIsBounding = false;     // выставляется в true при подключении к сервису

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Several exits call this; without the flag a second unbindService on the same connection
     * would throw IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only because the service runs in this process and returns its
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is installed before OpenBLE so the earliest connection events already
            // reach this screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);  // установка коллбэка для интерфейса

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service connection is lost unexpectedly, not after
            // unbindService.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Класс для таймера
     */

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // The empty message only wakes the main-thread handler, which runs TimerTick.
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Of the four callbacks, only callingBackGoto acts; the other three are empty.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int nmb) {
        }

        @Override
        public void callingBackString(int id, byte[] res) {
        }

        @Override
        public void callingBackCommand(int id, int comm) {
        }

        @Override
        public void callingBackGoto(int id) {
            // Each branch unbinds, which closes BLE, before starting its statistics screen, and
            // passes this screen's class name as the lastActivity extra. Ids with no branch are
            // ignored.
            if (id == 16) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10StatLog.this, ActivityStatDosing_pH.class);
                intent.putExtra("lastActivity","ActivitySP10StatLog");
                startActivity(intent);
            } else if (id == 18) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10StatLog.this, ActivityStatParam_pH.class);
                intent.putExtra("lastActivity","ActivitySP10StatLog");
                startActivity(intent);
            } else if (id == 21) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10StatLog.this, ActivityStatParam_T.class);
                intent.putExtra("lastActivity","ActivitySP10StatLog");
                startActivity(intent);
            } else if (id == 22) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10StatLog.this, ActivityStat24Param_pH.class);
                intent.putExtra("lastActivity","ActivitySP10StatLog");
                startActivity(intent);
            } else if (id == 25) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10StatLog.this, ActivityStat24Param_T.class);
                intent.putExtra("lastActivity","ActivitySP10StatLog");
                startActivity(intent);
            }
        }
    }
}
