/*
 * Shows and edits five input-assignment parameters of the selected Bluetooth LE device, held in
 * GlobalParam.param slots 127 to 131. On creation it sets the shared read and write lengths and
 * characteristic for this screen. It then builds one BtnParamString row per slot and starts a 100
 * ms timer that reveals the rows once the bound BluetoothLeService reports a connection. Status
 * frames from the service arrive through cbBLEServ, are unpacked into the five slots by
 * ParsingAnswerServer, and are drawn by the AssignInN_disp methods. A row edit returns through
 * BtnParamStringCallback, which queues a write frame via SendReqSaveParam and marks that slot as
 * waiting until a later frame arrives.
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

/**
 * The service reference stays null until onServiceConnected, so the methods that use it check for
 * null first. ParsingAnswerServer skips that check because it is only reached through cbBLEServ,
 * which is registered on the service once it is connected.
 */
public class ActivitySP5SetPeriferyIn extends AppCompatActivity {

    public final String TAG = "ActivitySP5SetPeriferyIn";
    private BluetoothLeService mBluetoothLeService;

    /**
     * Byte 26, which holds slot 131, is the highest index ParsingAnswerServer reads, so a frame
     * needs at least 27 bytes.
     */
    private static final int LEN_WAIT_READ			= 	27;							          //Кол-во принимаемых данных
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR in onCreate and passed from there to each write
     * queued in SendReqSaveParam.
     */
    private static final int LEN_WAIT_WRITE 		    =   1;

    private String mDeviceName;
    private BtnParamString          btnParStrAggignIn1;
    private BtnParamString          btnParStrAggignIn2;
    private BtnParamString          btnParStrAggignIn3;
    private BtnParamString          btnParStrAggignIn4;
    private BtnParamString          btnParStrAggignIn5;
    private TextView mTextView;
    private boolean         fl_is_connected     = false;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list  = new ArrayList<CheckBox>();
    private String mDeviceAddress;
    private LinearLayout LL_SP5Setting_List;
    Animation anim, anim_small;

    /**
     * Bridge from the Timer thread to the UI thread, so that TimerTick can touch views.
     */
    private Handler handler_tim;
    /**
     * Ticks from onCreate until onStop cancels it. A cancelled Timer cannot be scheduled again,
     * and onStop also finishes the activity.
     */
    private Timer timer;

    //============================================
    // Обработчик сообщения от блютуз сервиса
    private final BluetoothLeService.InterfaceBLEServ
            cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }

        @Override
        public void cb_SendToParse(byte[] data) {
            // Every status frame from the service goes through here into ParsingAnswerServer,
            // which expects at least LEN_WAIT_READ bytes.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Unbinding first lets CloseBLE run while the service reference is still set, then the
            // screen closes.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int m) {
            IconConnectStateDisp (m);
        }
    };
    AnimationDrawable mAnimation;
    private boolean flDelayRefreshStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_setting);
        // These shared globals select the reply lengths and characteristic for this screen, and
        // LEN_WAIT_WRITE_CURR is read back in SendReqSaveParam. They are set here, before onResume
        // binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;

        // A Handler built without a looper argument uses the looper of the current thread, which
        // here is the main thread, so TimerTick runs on the UI thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
                };
        };
        timer = new Timer();
        // The first tick comes at once, then one every 100 ms, and each tick only posts message 0
        // to handler_tim.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set, because it is dereferenced here. Its
        // address is also stored as currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName (mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // Each row's id equals its GlobalParam slot, 127 to 131, and comes back as the id argument
        // of BtnParamStringCallback.callingBack. All five rows share the AssignInStr labels and
        // the argument 35.
        btnParStrAggignIn1 = new BtnParamString(this, 127,
                "Вход 1:", 35, AssignInStr);
        btnParStrAggignIn2 = new BtnParamString(this, 128,
                "Вход 2:", 35, AssignInStr);
        btnParStrAggignIn3 = new BtnParamString(this, 129,
                "Вход 3:", 35, AssignInStr);
        btnParStrAggignIn4 = new BtnParamString(this, 130,
                "Вход 4:", 35, AssignInStr);
        btnParStrAggignIn5 = new BtnParamString(this, 131,
                "Вход 5:", 35, AssignInStr);
        LL_SP5Setting_List = this.findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrAggignIn1);
        LL_SP5Setting_List.addView(btnParStrAggignIn2);
        LL_SP5Setting_List.addView(btnParStrAggignIn3);
        LL_SP5Setting_List.addView(btnParStrAggignIn4);
        LL_SP5Setting_List.addView(btnParStrAggignIn5);
        // The list stays hidden until TimerTick sees a live connection, so no row can be edited
        // before the service is connected.
        LL_SP5Setting_List.setVisibility(LinearLayout.GONE);

        // Limits each slot to the range 0 to 5, where 5 is the number of AssignInStr labels.
        GlobalParam.param[127].SetValMin(0);
        GlobalParam.param[127].SetValMax(AssignInStr.length);
        GlobalParam.param[128].SetValMin(0);
        GlobalParam.param[128].SetValMax(AssignInStr.length);
        GlobalParam.param[129].SetValMin(0);
        GlobalParam.param[129].SetValMax(AssignInStr.length);
        GlobalParam.param[130].SetValMin(0);
        GlobalParam.param[130].SetValMax(AssignInStr.length);
        GlobalParam.param[131].SetValMin(0);
        GlobalParam.param[131].SetValMax(AssignInStr.length);
        // Registered through the BtnParamString class rather than per row, so edits from all five
        // rows reach the single callback object defined at the end of this class.
        BtnParamString.BtnParamStringCBInit
                (new BtnParamStringCallback()  );
        // Sets every slot's state through GlobalParam before the first draw, so the rows show that
        // state until a status frame arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // The back arrow and the system back key follow the same path: unbind, then open
        // ActivitySP5SetPerifery. Exceptions are swallowed, and this activity is later finished by
        // onStop.
        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP5SetPeriferyIn.this, ActivitySP5SetPerifery.class);
                    startActivity(intent);
                }
                catch (Exception e) {}
            }
        });
    }

    //===============================
    @Override
    public void onBackPressed() {
        // Same path as the back arrow in onCreate. There is no super call, so finishing is left to
        // onStop.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP5SetPeriferyIn.this, ActivitySP5SetPerifery.class);
            startActivity(intent);
        }
        catch (Exception e) {}
    }

    //=====================================================================================================
    private synchronized void IconConnectStateDisp(int m)
    {
        // The view is looked up on every call. State 0 swaps in the animated drawable and starts
        // it, states 1 and 2 set static images, and any other m leaves the icon unchanged.
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);
        if (m == 0) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        if (m == 1)
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        if (m == 2)
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }

    //================================
    public static final String [] AssignInStr =
            {"НЕ ИСП.",
                    "УР.В КАН.Н1",
                    "ВНЕШН. БЛ.",
                    "ДАТЧ.ПОТОКА",
                    "ВНЕШН.ПРОМЫВ"};

    //=======================================================================
    // Состояние параметра: 2 - значение получено, 1 - ожидание ответа
    private void AssignIn1_disp(Animation anim)
    {
        // Values of 100 and above are shown as inverted: 100 is subtracted to pick the label and
        // "(INV)" is appended. For example, 102 shows AssignInStr[2] + "(INV)", while 3 shows
        // AssignInStr[3].
        if (GlobalParam.param[127].GetState() == 2){
            if (GlobalParam.param[127].GetVal() >= 100) {
                btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()-100] + "(INV)");
            }
            else {
                btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()]);
            }
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[127].GetState() == 1){
            // The spinner loops with no limit and hides the value text. The other two branches
            // stop it with clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            // Any other state shows "---" in place of a value.
            btnParStrAggignIn1.getTVParamVal().setText("---");
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
    }

    //========================================================================
    private void AssignIn2_disp(Animation anim)
    {
        // Same rendering as AssignIn1_disp, applied to slot 128 and the second row.
        if (GlobalParam.param[128].GetState() == 2){
            if (GlobalParam.param[128].GetVal() >= 100) {
                btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()-100] + "(INV)");
            }
            else {
                btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()]);
            }
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[128].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAggignIn2.getTVParamVal().setText("---");
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
    }


    //========================================================================
    private void AssignIn3_disp(Animation anim)
    {
        // Same rendering as AssignIn1_disp, applied to slot 129 and the third row.
        if (GlobalParam.param[129].GetState() == 2){
            if (GlobalParam.param[129].GetVal() >= 100) {
                btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal()-100] + "(INV)");
            }
            else {
                btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal()]);
            }
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[129].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn3.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAggignIn3.getTVParamVal().setText("---");
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        }
    }


    //========================================================================
    private void AssignIn4_disp(Animation anim)
    {
        // Same rendering as AssignIn1_disp, applied to slot 130 and the fourth row.
        if (GlobalParam.param[130].GetState() == 2){
            if (GlobalParam.param[130].GetVal() >= 100) {
                btnParStrAggignIn4.getTVParamVal().setText(AssignInStr[GlobalParam.param[130].GetVal()-100] + "(INV)");
            }
            else {
                btnParStrAggignIn4.getTVParamVal().setText(AssignInStr[GlobalParam.param[130].GetVal()]);
            }
            btnParStrAggignIn4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn4.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[130].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn4.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn4.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAggignIn4.getTVParamVal().setText("---");
            btnParStrAggignIn4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn4.getIVParamVal_wait().clearAnimation();
        }
    }


    //========================================================================
    private void AssignIn5_disp(Animation anim)
    {

        // Same rendering as AssignIn1_disp, applied to slot 131 and the fifth row.
        if (GlobalParam.param[131].GetState() == 2){
            if (GlobalParam.param[131].GetVal() >= 100) {
                btnParStrAggignIn5.getTVParamVal().setText(AssignInStr[GlobalParam.param[131].GetVal()-100] + "(INV)");
            }
            else {
                btnParStrAggignIn5.getTVParamVal().setText(AssignInStr[GlobalParam.param[131].GetVal()]);
            }
            btnParStrAggignIn5.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn5.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn5.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[131].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn5.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn5.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn5.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrAggignIn5.getTVParamVal().setText("---");
            btnParStrAggignIn5.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn5.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn5.getIVParamVal_wait().clearAnimation();
        }
    }

    //========================================================================
    private void RefreshStateParam(){
        // The animations are reloaded on every refresh, and one anim instance is shared by all
        // five rows. The field keeps the latest instance, which BtnParamStringCallback then passes
        // to the single-row redraws.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        AssignIn1_disp(anim);
        AssignIn2_disp(anim);
        AssignIn3_disp(anim);
        AssignIn4_disp(anim);
        AssignIn5_disp(anim);
    }


    //=================================================
    private void SendReqSaveParam(int addr_elem, int d)
    {
        // Takes the first five bytes of ble_password in the platform default charset. A password
        // shorter than five bytes makes these index reads throw.
        byte[] passw_byte = new byte[5];
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        passw_byte[0] =   str_passw[0];
        passw_byte[1] =   str_passw[1];
        passw_byte[2] =   str_passw[2];
        passw_byte[3] =   str_passw[3];
        passw_byte[4] =   str_passw[4];

        // Builds a 12-byte frame: the device code, two zero bytes, five password bytes, then
        // addr_elem and d, each as a big-endian 16-bit value. For addr_elem 300 and d 103 the last
        // four bytes are 0x01 0x2C 0x00 0x67.
        byte[] s_new = {
                GlobalParam.BLE_CODE_DEV_CURR,
                0,0, passw_byte[0],passw_byte[1],passw_byte[2],passw_byte[3],passw_byte[4],
                (byte) (((addr_elem >> 8) & 0xff)), (byte) (addr_elem & 0xff),    //addr
                (byte) (((d >> 8) & 0xff)), (byte) (d & 0xff)        //value
        };
        if (mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // The frame is queued only while the link is in STATE_CONNECTED. It is queued as a
                // write, with its reply length taken from LEN_WAIT_WRITE_CURR.
                mBluetoothLeService.ResendsetDataToQueue(s_new, s_new.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // This flag is set even when nothing was queued. It makes ParsingAnswerServer skip its
            // next full redraw, so the edited row keeps its waiting spinner through one more
            // frame.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //==================================
    private void SetDispParam()
    {

    }


    //================
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread, which must not touch views, so it only posts to
            // handler_tim.
            handler_tim.sendEmptyMessage(0);  // запускаем обработчик
        }
    }

    //==========================================
    void TimerTick(){
        // Once the service is connected the list is shown on every tick. Nothing here hides it
        // again.
        if (mBluetoothLeService != null){
            if (mBluetoothLeService.isConnected()){
                LL_SP5Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //============================================
    // Парсинг принятых сообщений о статусе
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // Bytes 8 to 10 hold the time fields and bytes 22 to 26 hold the five slot values. Reading
        // up to index 26 needs a frame of at least 27 bytes.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte b1 = rx_mess[15];
        byte b2 = rx_mess[16];
        byte b3 = rx_mess[17];
        byte b4 = rx_mess[18];
        byte b5 = rx_mess[19];
        byte b6 = rx_mess[20];

        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
        // Shown with byte 10 first and byte 8 last, each converted by MyConvert.ConvByteToStr and
        // joined with colons.
        String s = MyConvert.ConvByteToStr(rx_mess[10]) + ":"
                + MyConvert.ConvByteToStr(rx_mess[9]) + ":"
                + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SP5Setting_Time.setText(s);
        // Each value is built from a zero first byte and one frame byte, mapping bytes 22, 23, 24,
        // 25 and 26 to slots 127, 128, 129, 130 and 131.
        GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
        GlobalParam.param[128].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));
        GlobalParam.param[129].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));
        GlobalParam.param[130].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));
        GlobalParam.param[131].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        // Normally every slot is marked received and redrawn. Right after a write the service flag
        // is set, so this frame only clears it. The values are still stored, but states and views
        // stay as they were until the next frame redraws them.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }


    //================================================
    private void btnFinish(){
        // Stops each row's own timer. It is called from onStop together with cancelling the screen
        // timer.
        btnParStrAggignIn1.TimerCancel();
        btnParStrAggignIn2.TimerCancel();
        btnParStrAggignIn3.TimerCancel();
        btnParStrAggignIn4.TimerCancel();
        btnParStrAggignIn5.TimerCancel();
    }


    //=====================================================
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is true only from onServiceConnected until the next onPause or disconnect,
        // so each resume after a pause calls doBindService again. ResendResume reaches the service
        // only if a reference from an earlier connection is still held.
        if (!mIsBounding) doBindService();
        if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }

    //=======================================================
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here forces a new bind on the next onResume. The service's resend
        // queue is paused while the screen is not in front.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }

    //=======================================================
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the screen timer and the row timers, then finishes, so the activity is not kept in
        // the back stack once it is hidden.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    //=========================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound, so after an unbind from back navigation this call does nothing.
        doUnbindService();
    }

    //====================================================================
    boolean mIsBound = true;
    /**
     * mIsBound tells whether unbindService is still owed and is cleared after unbinding.
     * mIsBounding tells whether the service connection has completed since the last pause.
     */
    boolean mIsBounding = false;

    //----------------------------------
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set right away,
        // before onServiceConnected is called.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //----------------------------------
    void doUnbindService() {
        if (mIsBound) {
            // Детач. и сообщаем сервису, что мы отсоединяемся.
            if (mBluetoothLeService != null) {
                // CloseBLE runs before unbindService, while the reference is still valid.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //===================================================
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works because the service runs in the same process.
            // cbBLEServ is registered before OpenBLE so that the first state changes and frames
            // reach this screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        // Called when the connection to the service is lost. Clearing the reference makes the null
        // checks in SendReqSaveParam, TimerTick, onResume and onPause skip the service.
        public void onServiceDisconnected(ComponentName componentName) {
            // Связь с сервисом потеряна
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //===================================
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val) {
            // Row ids 127 to 131 map to device addresses 300 to 304, that is id + 173, so a choice
            // on row 129 is sent to address 302. The slot is then set to waiting, so its spinner
            // shows until a status frame marks it received.
            if (id == 127) {
                SendReqSaveParam(300, val);
                GlobalParam.param[127].SetState(1);
                RefreshStateParam();
                AssignIn1_disp(anim);
            }
            else if (id == 128) {
                SendReqSaveParam(301, val);
                GlobalParam.param[128].SetState(1);
                RefreshStateParam();
                AssignIn2_disp(anim);
            }
            else if (id == 129) {
                SendReqSaveParam(302, val);
                GlobalParam.param[129].SetState(1);
                RefreshStateParam();
                AssignIn3_disp(anim);
            }
            else if (id == 130) {
                SendReqSaveParam(303, val);
                GlobalParam.param[130].SetState(1);
                RefreshStateParam();
                AssignIn4_disp(anim);
            }
            else if (id == 131) {
                SendReqSaveParam(304, val);
                GlobalParam.param[131].SetState(1);
                RefreshStateParam();
                AssignIn5_disp(anim);
            }
        }

        /**
         * Only value changes are handled on this screen. The command, goto and string callbacks do
         * nothing.
         */
        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackGoto(int id) {

        }
        @Override
        public void callingBackString(int id, byte[] str) {

        }
    };
}
