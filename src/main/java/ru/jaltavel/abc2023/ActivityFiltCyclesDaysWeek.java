/*
 * Shows seven day rows for the selected BLE device, binds to BluetoothLeService and turns each
 * received packet into GlobalParam values and a clock line. onCreate sets the GlobalParam read
 * length, write length and characteristic, builds the rows and starts a 100 ms timer. onResume
 * binds the service, and onServiceConnected registers cbBLEServ and opens the link. Packets reach
 * ParsingAnswerServer through cb_SendToParse, and TimerTick reveals the hidden list once the
 * service reports a connection. Tapping a day stores its index in
 * GlobalParam.filt_cycle_day_of_week and opens ActivityFiltCycles.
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

public class ActivityFiltCyclesDaysWeek extends AppCompatActivity {

    public final String TAG = "ActivityFiltCyclesDaysWeek";

    boolean mIsBounding;

    Animation anim;
    Animation anim_small;
    private BtnParamString btnParStrFiltCyclesMonday;
    private BtnParamString btnParStrFiltCyclesTuesday;
    private BtnParamString btnParStrFiltCyclesWednsday;
    private BtnParamString btnParStrFiltCyclesThurday;
    private BtnParamString btnParStrFiltCyclesFriday;
    private BtnParamString btnParStrFiltCyclesSaturday;
    private BtnParamString btnParStrFiltCyclesWashSunday;

    /**
     * 139 bytes is exactly what the largest day offset in ParsingAnswerServer reaches: for day 6
     * the block starts at 27 + 6 * 16 = 123, and its last byte is 123 + 15 = 138.
     */
    private static final int LEN_WAIT_READ = 137 + 2;
    private static final int LEN_WAIT_WRITE = 1;

    private Timer timer;
    private Handler handler_tim;

    private TextView mTextView;

    private boolean flDelayRefreshStatus;
    private String mDeviceName;
    private String mDeviceAddress;

    private BluetoothLeService mBluetoothLeService;

    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private int CYCLES_OF_DAY = 4;

    private class CycleDur{
        int start;
        int stop;
    }

    private class CycleDurDay{
        /**
         * The size is read from the outer CYCLES_OF_DAY when each CycleDurDay is constructed (4 by
         * default); the CycleDur objects themselves are not created, so every slot starts null.
         */
        CycleDur dur [] = new CycleDur[CYCLES_OF_DAY];
    }

    private LinearLayout LL_DozBoxSetting_List;


    AnimationDrawable mAnimation;

    private String mLastAct;
    private int check_pos;
    /**
     * One slot per day index 0..6, the same indices the day rows report; all slots are null until
     * assigned.
     */
    private CycleDurDay filt_cycles_day [] = new CycleDurDay[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        mLastAct = getIntent().getStringExtra("lastActivity");

        // These globals are set before onResume binds the service; LEN_WAIT_WRITE_CURR is later
        // passed into the write queue by SendReqSaveParam.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES;

        // The Handler is created on the UI thread here, so TimerTick runs on that thread even
        // though the Timer fires on its own background thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            };
        };

        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100); //Timer Init

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the id handed back to callingBackGoto: 0 for the first row
        // through 6 for the last, matching the 0..6 check there.
        btnParStrFiltCyclesMonday = new BtnParamString(ActivityFiltCyclesDaysWeek.this, 0, "ПН", 0);
        btnParStrFiltCyclesTuesday = new BtnParamString(ActivityFiltCyclesDaysWeek.this, 1, "ВТ", 0);
        btnParStrFiltCyclesWednsday = new BtnParamString(ActivityFiltCyclesDaysWeek.this, 2, "СР", 0);
        btnParStrFiltCyclesThurday = new BtnParamString(ActivityFiltCyclesDaysWeek.this, 3, "ЧТ", 0);
        btnParStrFiltCyclesFriday = new BtnParamString(ActivityFiltCyclesDaysWeek.this, 4, "ПТ", 0);
        btnParStrFiltCyclesSaturday = new BtnParamString(ActivityFiltCyclesDaysWeek.this, 5, "СБ", 0);
        btnParStrFiltCyclesWashSunday = new BtnParamString(ActivityFiltCyclesDaysWeek.this, 6, "ВС", 0);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxSetting_List.addView(btnParStrFiltCyclesMonday);
        LL_DozBoxSetting_List.addView(btnParStrFiltCyclesTuesday);
        LL_DozBoxSetting_List.addView(btnParStrFiltCyclesWednsday);
        LL_DozBoxSetting_List.addView(btnParStrFiltCyclesThurday);
        LL_DozBoxSetting_List.addView(btnParStrFiltCyclesFriday);
        LL_DozBoxSetting_List.addView(btnParStrFiltCyclesSaturday);
        LL_DozBoxSetting_List.addView(btnParStrFiltCyclesWashSunday);

        // Stays hidden until TimerTick sees a live connection.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // The callback is registered through a static method, so taps from all seven rows arrive
        // at this one BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        //  Всем параметрам выставляется состояние "не получено"
        GlobalParam.SetParamStateAllRCV();

        RefreshStateParam();

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Unbinds before leaving for the filtering screen; any exception is swallowed,
                    // so on failure the button simply does nothing.
                    doUnbindService();
                    Intent intent = new Intent(ActivityFiltCyclesDaysWeek.this, ActivitySPBLFiltering.class);
                    startActivity(intent);
                } catch (Exception e) {
                    //  Error
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        try{
            doUnbindService();

            Intent intent = new Intent(ActivityFiltCyclesDaysWeek.this, ActivitySPBLFiltering.class);
            startActivity(intent);
        }catch (Exception e){
                // Error
        }

    }

    /**
     * Values other than 0, 1 and 2 leave the icon unchanged. For state 0 the animation is started
     * after setting the background, because only then does getBackground return the
     * AnimationDrawable built from that resource.
     */
    private synchronized void IconConnectStateDisp(int state) { /* 0 - unconnected / 1 - connecting / 2 - connected */
        //  Иконка состояния подключения
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting); //connecting
        } else if (state == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect); //connected
        }
    }

    private void RefreshStateParam() {
        //  Анимация состояния параметров
            anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
            anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        }

        /**
         * Builds a 12-byte packet: device code, two zero bytes, five password bytes, then address
         * and value each split high byte first. For example, addr_elem 0x0102 and value 300 give
         * 0x01, 0x02, 0x01, 0x2C.
         */
        private void SendReqSaveParam(int addr_elem, int value) {

            // The password must have at least five bytes, or the packet construction throws
            // ArrayIndexOutOfBoundsException.
            byte [] str_passw = GlobalParam.ble_password.getBytes();
            byte [] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0, 0,
                    str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                    (byte) ((addr_elem >> 8) & 0x0FF), (byte) (addr_elem & 0x0FF),
                    (byte) ((value >> 8) & 0x0FF), (byte) (value & 0x0FF) };

            if(mBluetoothLeService != null){
                // The packet is queued only while connected, but the delay flag below is set
                // whenever the service is bound, even if nothing was sent.
                if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
                    mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                }
                mBluetoothLeService.setFlDelayRefreshStatus(true);
            }
        }

        private void SetDispParam() {

        }


/*  Список дней показывается после подключения по BLE  */
        void TimerTick() {
            // mBluetoothLeService is null until onServiceConnected. Nothing hides the list again,
            // so once shown it stays visible.
            if (mBluetoothLeService != null) {
                if (mBluetoothLeService.isConnected() == true){
                    LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
                }
            }
        }

        private void ParsingAnswerServer(byte[] rx_mess) {

            int lenMessage = rx_mess.length;

            byte f0 = rx_mess[15 + 0];
            byte f1 = rx_mess[15 + 1];
            byte f2 = rx_mess[15 + 2];
            byte f3 = rx_mess[15 + 3];
            byte f4 = rx_mess[15 + 4];
            byte f5 = rx_mess[15 + 5];
            byte f6 = rx_mess[15 + 6];
            byte f7 = rx_mess[15 + 7];
            byte f8 = rx_mess[15 + 8];
            byte f9 = rx_mess[15 + 9];

            TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
            // Bytes 10, 9 and 8 are converted in that order and joined with colons.
            TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

            int ind;
            // Each day owns a 16-byte block after a 27-byte lead. For day 2, sh = 59, and the loop
            // reads byte pairs 59/60 through 73/74.
            int sh = 27 + GlobalParam.filt_cycle_day_of_week * 16;
                for(int j=0;j<8;j++){
                    // j 0..3 maps to 202..205 and j 4..7 to 206..209, so the eight values fill
                    // parameters 202..209 contiguously.
                    if(j < 4)
                    ind = 202 + j;
                    else
                    ind = 206 + (j - 4);

                    GlobalParam.param[ind].SetVal(MyConvert.ConvByteToInt(rx_mess[sh + j * 2], rx_mess[sh + j * 2 + 1]));
                }

                // After a write, the first answer only clears the flag. Later answers mark every
                // parameter received and reload the state animations.
                if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
                    //  Всем параметрам выставляется состояние "получено"
                    GlobalParam.SetParamStateAllYes();
                    RefreshStateParam();
                }else {
                    mBluetoothLeService.setFlDelayRefreshStatus(false);
                }

        }


    /**
     * Called from onStop together with the activity timer, so no row timer outlives the screen.
     */
    private void btnFinish() {
        btnParStrFiltCyclesMonday.TimerCancel();
        btnParStrFiltCyclesTuesday.TimerCancel();
        btnParStrFiltCyclesWednsday.TimerCancel();
        btnParStrFiltCyclesThurday.TimerCancel();
        btnParStrFiltCyclesFriday.TimerCancel();
        btnParStrFiltCyclesSaturday.TimerCancel();
        btnParStrFiltCyclesWashSunday.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        //  если не было подключено и связано - то связываем
        if (!mIsBounding) {
            doBindService();
        }

        if(mBluetoothLeService != null){
            // On first resume the service is still null here, because binding completes
            // asynchronously in onServiceConnected.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;

        // Clearing this makes the next onResume call doBindService again.
        mIsBounding = false;
        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // After cancel no more ticks are posted. The activity then finishes, so returning to it
        // always goes through onCreate again.
        timer.cancel(); //Terminate the timer thread
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        doUnbindService();
    }

    /**
     * Guards doUnbindService so that the back button, a day tap or cb_Finish followed by onDestroy
     * unbinds only once.
     */
    boolean mIsBound = true;

    void doBindService() {
        //  Установка связи с сервисом BLE
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //  Функция отсоединения сервиса
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                // The BLE link is closed before unbinding, while the service reference is still
                // available.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);

            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);

        }
    }

    /**
     * The service calls these methods after SetInterfaceCB in onServiceConnected has registered
     * this object.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte [] rx_mess) {
            //  Парсинг полученных данных
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // Unbinds first so the guarded unbind in onDestroy becomes a no-op.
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

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val) {
        }

        @Override
        public void callingBackString(int id, byte [] str_1) {
        }

        @Override
        public void callingBackGoto(int id) {
            //  Click на расписание

            if ((id >= 0) && (id <= 6)) {
                // ParsingAnswerServer reads this same global to choose the day's byte offset, so
                // it must be set before the next screen starts reading.
                GlobalParam.filt_cycle_day_of_week = id;
                doUnbindService();
                Intent intent = new Intent(ActivityFiltCyclesDaysWeek.this, ActivityFiltCycles.class);
                intent.putExtra("lastActivity", "ActivityFiltCyclesDaysWeek");
                startActivity(intent);
            }
        }

        @Override
        public void callingBackCommand(int id, int cmd) {
        }
    }



    /*  Обнаружение начала соединения */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder holds only for a binder returned by the in-process
            // BluetoothLeService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            //  Установка интерфейсной функции
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            //  Установка подключеной характеристики
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes TimerTick and SendReqSaveParam skip their service calls
            // until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }

    };

}
