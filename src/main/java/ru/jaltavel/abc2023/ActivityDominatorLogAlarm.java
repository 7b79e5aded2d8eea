/*
 * Shows the alarm log read from the selected Bluetooth LE device and lets the user clear it.
 * onCreate points the process-wide GlobalParam read/write settings at the log characteristic, and
 * onResume binds BluetoothLeService. Once the service connects, each received frame goes through
 * cbBLEServ into ParsingAnswerServer, which rebuilds the on-screen list from a 30-slot ring of
 * six-byte records. Pressing the clear button sends a write request and makes the parser redraw
 * only after the device reports a different record count. The back button and system back unbind
 * the service and open ActivityDominatorService.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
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

public class ActivityDominatorLogAlarm extends AppCompatActivity {

    // constants
    private static final int	LEN_WAIT_READ = 205;
    private static final int	LEN_WAIT_WRITE = 1;

    /**
     * Record count from the last parsed frame, and the count saved when the log was last cleared;
     * the list is rebuilt only while the two differ. Static fields outlive an activity instance,
     * which is why onCreate zeroes both.
     */
    private static int	log_amount_str = 0;
    private static int	log_amount_str_old = 0;
    /**
     * Rows shown in LL_DominatorSetting_List; refilled on each accepted log frame and emptied in
     * onDestroy.
     */
    public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();

    /**
     * Event names indexed by the first byte of each log record; any index past the end falls back
     * to entry 0.
     */
    public static final String[] LogAlarmStr = new String[]{"НОРМА pH", "Недост.доз. pH", "НОРМА Cl", "Недост.доз. Cl",
            "НОРМА Cl", "Недост.доз. Cl", "Фильтрация1 с/х", "Фильтрация1 перегруз.", "Внешняя блокировка",
            "Фильтрация2 с/х", "Фильтрация2 перегруз.", "POWER ON", "Долив", "Нет потока",
            "Промывка", "Авария датч. pH", "Авария датч. Cl", "Авария датч. Rx"};
    /**
     * Runs on the Timer's own thread, so it only posts a message; handler_tim then calls TimerTick
     * on the thread that created it.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);   // вызов метода
        }
    }


    public final String TAG = "ActivityDominatorLogAlarm";

    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;

    private LinearLayout 	LL_DominatorSetting_List;
    private LinearLayout 	LL_DominatorClearLog;
    private boolean			flDelayRefreshStatus;
    /**
     * Set once a log frame has been turned into rows, blocking further rebuilds until the clear
     * callback resets it.
     */
    private boolean			flHasGot;

    // --------------------------------- action bar ----------------------------
    private TextView mTextView;
    private String mDeviceAddress;
    private String mDeviceName;

    // --------------------------------- timer ----------------------------
    private Timer 			timer;
    private Handler			handler_tim;

    // ---------------------------- IndicatorMode -------------------
    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;

    // ---------------------------- check ---------------------------

    private int	check_pos;
    private ArrayList<CheckBox>	check_box_list = new ArrayList<CheckBox>();
    private BtnParamString	btnParStrLogAlarmClear;

    // ----------------------------------- ble ----------------------------
    private final BluetoothLeService.InterfaceBLEServ  cbBLEServ = new BluetoothLeService.InterfaceBLEServ (){
        public void  cb_SendToParse(byte[] rx_BLE_Mess) {
            ParsingAnswerServer( rx_BLE_Mess);
        }
        // Unbinds first so doUnbindService can close the BLE link before the activity ends.
        public void  cb_Finish() {
            doUnbindService();
            finish();
        }
        public void  cb_IconState(int state_icon) {
            IconConnectStateDisp( state_icon);
        }
        public void  cb_IsConn() {
            fl_is_connected = true;
        }
    };

    // ---------------------------- service ------------------------------------------
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // получаем экземпляр BluetoothLeService через объект связи
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is installed before OpenBLE so frames and icon states from the new link
            // reach this activity.
            mBluetoothLeService.SetInterfaceCB( cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_log_alarm);

        // GlobalParam holds process-wide values, so this screen overwrites the current wait
        // lengths and target characteristic with its own.
        GlobalParam.LEN_WAIT_READ_CURR 	= LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR 	= LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR 	= SampleGattAttributes.UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;

        log_amount_str = 0;
        log_amount_str_old = 0;
        // Cleared so the first matching frame fills the list.
        flHasGot = false;

        // Created on the main thread in onCreate, so its messages, and with them TimerTick, run on
        // the main thread.
        handler_tim = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);


        mDeviceAddress 			= GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName				= ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress= mDeviceAddress;
        TextView TV_DominatorSetting_TopNamePool 			= findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorSetting_TopAddrPool 			= findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // Id 12 is what callingBackGoto checks to recognise this button. It stays hidden until a
        // frame reports a non-empty log.
        btnParStrLogAlarmClear		= new BtnParamString(this, 12, "ОЧИСТИТЬ СПИСОК",0);
        LL_DominatorSetting_List 	= findViewById(R.id.LL_DominatorSetting_List);
        LL_DominatorClearLog 		= findViewById(R.id.LL_DominatorClearLog);
        LL_DominatorClearLog.addView(btnParStrLogAlarmClear);
        LL_DominatorClearLog.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent_1 = new Intent(ActivityDominatorLogAlarm.this, ActivityDominatorService.class);
                    startActivity(intent_1);
                } catch (Exception e) {}
            }
        });

    }

    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent_1 = new Intent(this, ActivityDominatorService.class);
            startActivity(intent_1);
        } catch (Exception e) {}

    }
    /**
     * 0 starts the animated connect drawable, 1 and 2 set static images; any other value leaves
     * the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state_disp) {
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if(state_disp == 0){
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();

        }else if(state_disp == 1){
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if(state_disp == 2){
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }

    private void RefreshStateParam(){
        anim   = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small   = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }


    /**
     * Builds a 12-byte frame: current device code, two zero bytes, the first five password bytes,
     * then address and value, each as two big-endian bytes. For example, address 0x0009 with value
     * 0 ends in 0x00, 0x09, 0x00, 0x00.
     */
    private void SendReqSaveParam(int addr_elem, int value){

        byte[] passwordBytes 	= GlobalParam.ble_password.getBytes();
        byte[] data 			= {GlobalParam.BLE_CODE_DEV_CURR, (byte)0,(byte)0,
                passwordBytes[0],passwordBytes[1],passwordBytes[2],passwordBytes[3],passwordBytes[4],
                (byte)(addr_elem >>8), (byte)(addr_elem&0xFF),
                (byte)((value  >>8)&0xFF), (byte)(value & 0xFF)

        };

        if(mBluetoothLeService != null){
            // The request is queued only while connected, but the delayed-refresh flag is set
            // either way so the next parsed frame skips the state refresh.
            if (mBluetoothLeService.BLE_isConnected()==  BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam(){

    }

    void TimerTick(){


    }

    private void ParsingAnswerServer(byte[] rx_mess){

        int 		mess_len 			= rx_mess.length;
        String 		tmpStr;
        tmpStr = String.format("mess_len = %d",mess_len);Log.v(TAG, tmpStr + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Header fields are read up to offset 24, so any frame shorter than 25 bytes is ignored.
        if (mess_len < 25) return;

	 	// принимаемые значения из ячеек
        byte rxByte15 	= rx_mess[15];
        byte rxByte16 	= rx_mess[16];
        byte rxByte17 	= rx_mess[17];
        byte rxByte18 	= rx_mess[18];
        byte rxByte19 	= rx_mess[19];
        byte rxByte20 	= rx_mess[20];

        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);

        // Bytes 10, 9 and 8 are shown in that order, joined by colons.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])  + ":" + MyConvert.ConvByteToStr(rx_mess[9])  + ":" + MyConvert.ConvByteToStr( rx_mess[8]));

        int		win_id;
        int 	log_ptr;

         win_id = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
         log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
         log_ptr = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);

        Log.v(TAG, String.format("log_amount_str = %d",log_amount_str) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.v(TAG, String.format("(int)rx_mess[22] = %d",win_id) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.v(TAG, String.format("log_ptr = %d",log_ptr) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        // Rebuilds only for window id 12, once per clear cycle, and only when the count differs
        // from the one saved at the last clear. This keeps repeated frames from redrawing the
        // list.
        if(win_id==12 && !flHasGot && log_amount_str != log_amount_str_old){
            flHasGot = true;
            LL_DominatorSetting_List.removeAllViews();
            btnParStrLog.clear();
            // The clear button appears only for a non-empty log; callingBackGoto hides it again.
            if(log_amount_str != 0) LL_DominatorClearLog.setVisibility(View.VISIBLE);
            for(int i=0; i<log_amount_str; i++){
                // each log record takes 6 bytes starting at offset 25
                int 	ptr = (AlarmLogCalkPtr(log_ptr, i) - 1)*6 + 25;
                Log.v(TAG, String.format("i = %d; ptr = %d",i, ptr) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // A record needs bytes ptr through ptr+5, so any record that would run past the
                // frame is skipped. A full 30-slot log therefore needs a 205-byte frame, covering
                // offsets 25 to 204.
                if (ptr < 0 || ptr + 5 >= mess_len) continue;
               int  	indx = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 0]);
                int		hour = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 1]);
                int		min = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 2]);
                int		date = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 3]);
                int		month = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 4]);
                int		year = MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr + 5]);
                if(indx >= LogAlarmStr.length) indx = 0;

                // Gives "name-HH:MM DD.MM.20YY"; the year byte supplies only the last part after
                // "20".
                String 	log_string = LogAlarmStr[indx]
                        + "-" + GlobalParam.StrFormat(hour, 8) + ":" + GlobalParam.StrFormat(min, 8)
                        + " " + GlobalParam.StrFormat(date, 8) + "." + GlobalParam.StrFormat(month, 8) + ".20" + GlobalParam.StrFormat(year, 8);

                BtnParamString 	tmpBtnParam = new BtnParamString(this, 0, log_string, 0);
                btnParStrLog.add(tmpBtnParam);
                LL_DominatorSetting_List.addView(tmpBtnParam);

            }
        }

        // SendReqSaveParam sets the service's delayed-refresh flag, so the first frame after a
        // write skips SetParamStateAllYes and the animation reload, and clears the flag here
        // instead.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()){
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    // the log is a ring buffer of 30 records, positions 1..30
    int AlarmLogCalkPtr(int log_ptr, int offs){
        int		tmp_ptr;

        tmp_ptr = log_ptr - offs;
        // A single wrap into 1..30: log_ptr 5 with offs 7 gives -2, then 28. The result lands in
        // range only for log_ptr 1..30 and offs 0..29.
        if(tmp_ptr < 1) tmp_ptr += 30;

        return tmp_ptr;
    }


    private void btnFinish(){
        // Stops the clear button's own timer along with the activity's.
        btnParStrLogAlarmClear.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds on first resume and again after every pause, since onPause clears mIsBounding.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // Resumes the service's resend queue paused in onPause.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Clearing this makes the next onResume call doBindService again.
        mIsBounding=false;
        if(mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 100 ms ticks; a cancelled Timer cannot be rescheduled, so this instance gets
        // no ticks after a stop.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The activity ends whenever it stops, so a later visit creates a new instance and runs
        // onCreate again.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        // Static, so without this the rows would outlive this activity.
        btnParStrLog.clear();
    }

    void doBindService() {
        // установка связи с сервисом BluetoothLeService
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                BIND_AUTO_CREATE);
        // Set right after the bind request, before onServiceConnected runs, so an early
        // doUnbindService still unbinds.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Closes BLE only when the service is connected, then unbinds; the flag makes repeat calls
        // do nothing.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            // разрыв связи с сервисом BluetoothLeService
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    // ------------------------------------------------------------------------------------------------------------
    // ----------------------------------obrabotka-pressed-of-BtnParamString-------------------------
    // ------------------------------------------------------------------------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void  callingBack(int id, int in) {

        }

        @Override
        public void  callingBackString(int id, byte[] in) {

        }

        @Override
        public void  callingBackCommand(int id, int in) {
        }

        @Override
        public void  callingBackGoto(int id) {

            // Writes 0 to address 0x0009 for the clear button (id 12).
            if(id == 12){
                SendReqSaveParam(0x0009, 0);
                // Saving the current count means the list is not rebuilt until the device reports
                // a different count after clearing. Resetting flHasGot allows that rebuild.
                log_amount_str_old = log_amount_str;
                LL_DominatorClearLog.setVisibility(View.GONE);
                flHasGot = false;
            }
        }
    }

}
