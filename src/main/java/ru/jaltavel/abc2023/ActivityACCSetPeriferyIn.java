/*
 * Shows and edits three input-assignment settings of a Bluetooth LE device, held in
 * GlobalParam.param[127..129]. onCreate builds three BtnParamString rows, sets their value ranges
 * and starts a 100 ms timer. onResume binds BluetoothLeService, and its callbacks in cbBLEServ
 * pass each received frame to ParsingAnswerServer, which stores the three bytes and redraws the
 * rows. Picking a value in a row goes through BtnParamStringCallback to SendReqSaveParam, which
 * queues a write frame and puts the row into a waiting state until a later answer resets it. The
 * list stays hidden until the timer sees the service connected, and leaving the screen unbinds the
 * service and opens ActivityACCSetPerifery.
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

//*****************************************************************
// Настройки периферии БЛОК ВХОДОВ
//*****************************************************************
public class ActivityACCSetPeriferyIn extends AppCompatActivity {
    /**
     * Log tag used by every Log.v call in this activity.
     */
    public  final String TAG = "ActivityACCSetPeriferyIn";

    /**
     * Taken from the status icon's background when connection state 0 is shown, and started right
     * after it is assigned.
     */
    AnimationDrawable mAnimation;

    /**
     * Address of GlobalParam.BLE_Sel_Device, read once in onCreate and also stored in
     * GlobalParam.currDeviceAddress.
     */
    private String mDeviceAddress;
    private String mDeviceName;

    /**
     * Bound service instance, null before onServiceConnected and after onServiceDisconnected, so
     * most uses below check it first; ParsingAnswerServer does not, because it is reached only
     * through the service's own callback.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Container for the three rows; it is hidden in onCreate and made visible only by TimerTick
     * once the service reports a connection.
     */
    private LinearLayout LL_ACCSetting_List;

    private TextView mTextView;


    /**
     * Set by the service callback cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    /**
     * Copied into GlobalParam.LEN_WAIT_READ_CURR and LEN_WAIT_WRITE_CURR in onCreate;
     * SendReqSaveParam passes the write length to the resend queue.
     */
    private static int LEN_WAIT_READ = 27;    // длина буфера ожилания при чтении параметров
    private static int LEN_WAIT_WRITE = 1;		// длина буфера ожилания при записи параметров

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;


    Animation anim;
    Animation anim_small;

    private boolean flDelayRefreshStatus;

///////////////////////////////////////////////////////////////////////
    public static final String[] AssignInStr =	{"НЕ ИСП.",
                    "УР.В КАН.Н1",
                    "УР.В КАН.Н2",
                    "УР.В КАН.Н3",
                    "УР.В КАН.Н4",
                    "ВНЕШН. БЛ.",
                    "ВНЕШН.ПРОМЫВ"};


    /**
     * Rows for parameters 127, 128 and 129; each offers the AssignInStr labels and reports a
     * chosen value through BtnParamStringCallback, using its parameter number as the id.
     */
    private BtnParamString btnParStrAggignIn1;
    private BtnParamString btnParStrAggignIn2;
    private BtnParamString btnParStrAggignIn3;


    //-----------------------------TIMER------------------------------------------
    private Timer timer;
    /**
     * Created in onCreate on the UI thread, so messages posted from the timer thread run TimerTick
     * on the UI thread, where views may be changed.
     */
    private Handler handler_tim;

    //**************************************************************************
    //*******************  ОБРАБОТЧИК ОТВЕТОВ ОТ СЕРВЕРА ***********************
    //**************************************************************************
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ=new BluetoothLeService.InterfaceBLEServ(){
        // Every received frame goes straight to ParsingAnswerServer.
        public void cb_SendToParse(byte[] rx_mess){
            ParsingAnswerServer(rx_mess);
        }

        // Close requested by the service: the activity unbinds first so the connection is released
        // before it ends.
        public void cb_Finish(){
            doUnbindService();
            finish();
        }

        // Forwards the connection state code to the status icon; IconConnectStateDisp handles
        // codes 0, 1 and 2.
        public void cb_IconState(int state){
            IconConnectStateDisp(state);
        }
        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };

    //**************************************************************************
// Создание экрана
//**************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below can find anything.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);

        // Makes this screen's wait lengths and characteristic UUID the current values in
        // GlobalParam before the service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;

        //-----------------------------TIMER------------------------------------------
        handler_tim = new Handler() {
            // Each empty message from UpdateTimeTask triggers one TimerTick on the thread that
            // created this handler.
            public void handleMessage(Message msg) {
                TimerTick();

            }
        };


        timer = new Timer();
        // The first tick runs at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //-----------------------------TIMER E-----------------------------------------

        //************************************************************************
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The display name comes from ActivityMainWin.GetDeviceMyName, given the address and the
        // device's own name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,
                GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        //*********************
        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);
        //*********************
        int NAME_BUTTON_TEXT_SIZE = 35;
        // Each row gets its parameter number (127, 128 or 129), a caption, text size 35 and the
        // label list to choose from.
        btnParStrAggignIn1 = new BtnParamString(this, 127, "Вход 1:", NAME_BUTTON_TEXT_SIZE, AssignInStr);
        btnParStrAggignIn2 = new BtnParamString(this, 128, "Вход 2:", NAME_BUTTON_TEXT_SIZE, AssignInStr);
        btnParStrAggignIn3 = new BtnParamString(this, 129, "Вход 3:", NAME_BUTTON_TEXT_SIZE, AssignInStr);

                //*********************
        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
        // The order of addView sets the on-screen order: input 1, then 2, then 3.
        LL_ACCSetting_List.addView(btnParStrAggignIn1);
        LL_ACCSetting_List.addView(btnParStrAggignIn2);
        LL_ACCSetting_List.addView(btnParStrAggignIn3);
        //*********************
        LL_ACCSetting_List.setVisibility(View.GONE);


        //************************************************************************
// Запишем максимальные , минимальные величины параметров, если необходимо
        GlobalParam.param[127].SetValMin(0);
        // The range runs from 0 to AssignInStr.length, which is 0 to 7 for the seven labels; the
        // same range is set for each of the three parameters.
        GlobalParam.param[127].SetValMax(AssignInStr.length);

        GlobalParam.param[128].SetValMin(0);
        GlobalParam.param[128].SetValMax(AssignInStr.length);

        GlobalParam.param[129].SetValMin(0);
        GlobalParam.param[129].SetValMax(AssignInStr.length);

        //***************************************************************
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        //************************************************************************
        GlobalParam.SetParamStateAllRCV();
        // Also loads anim, which the display methods and the selection callback need; it stays
        // null until this first refresh.
        RefreshStateParam();


        //****************************
        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        // The back arrow does the same as the system back key: it unbinds and then opens
        // ActivityACCSetPerifery. Any exception is swallowed, so a failing tap does nothing
        // instead of crashing.
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    // запуск следующей задачи
                    Intent intent = new Intent(ActivityACCSetPeriferyIn.this, ActivityACCSetPerifery.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The default back handling is replaced, so this method does not call finish; onStop
        // finishes the activity once the next screen covers it.
        try {
            doUnbindService();
            // запуск следующей задачи
            Intent intent = new Intent(ActivityACCSetPeriferyIn.this, ActivityACCSetPerifery.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }



    //****************************************************************************************
// Customizes the BluetoothLeService connection
//**************************************************************************
private boolean mIsBound = true;
/**
 * True from onServiceConnected until onPause or onServiceDisconnected. onResume binds only when it
 * is false, so every resume after a pause binds again.
 */
private boolean mIsBounding = false;
private final ServiceConnection mServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast works only with the local binder that BluetoothLeService returns. Callbacks are
        // registered before OpenBLE so that replies reach this activity.
        mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        mBluetoothLeService.SetInterfaceCB(cbBLEServ);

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

    //**************************************************************************
//**************************************************************************
    private synchronized void IconConnectStateDisp(int state) {
        //*** показать иконку состояния соединения
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        //*********************************
        if (state == 0) {
            // State 0 sets an animated drawable and starts it at once; states 1 and 2 set static
            // drawables; any other value leaves the icon unchanged.
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //**************************************************************************
    //**************************************************************************
    private void AssignIn1_disp(Animation anim){
        // отобразим данные, если пришли
        if (GlobalParam.param[127].GetState() == 2) {
            // A value of 100 or more is shown as label (value − 100) followed by "(INV)": 103
            // gives AssignInStr[3] + "(INV)", while 3 gives AssignInStr[3]. The value must lie in
            // 0..6 or 100..106, or the array index throws.
            if (GlobalParam.param[127].GetVal() >= 100){
                btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal() - 100] + "(INV)");
            } else {
                btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()]);
            }
            // показуем, прячем иконки
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            // Stops the spinner started in state 1; without this it keeps rotating while hidden.
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[127].GetState() == 1) {
            // -1 is Animation.INFINITE, so the spinner keeps rotating until a later call clears
            // it.
            anim.setRepeatCount(-1);
            btnParStrAggignIn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            // Any state other than 1 or 2 shows "---" and hides the spinner.
            btnParStrAggignIn1.getTVParamVal().setText("---");
            // показуем, прячем иконки
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same logic as AssignIn1_disp, applied to parameter 128 and the second row.
     */
    private void AssignIn2_disp(Animation anim){
        // отобразим данные, если пришли
        if (GlobalParam.param[128].GetState() == 2) {
            if (GlobalParam.param[128].GetVal() >= 100){
                btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal() - 100] + "(INV)");
            } else {
                btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()]);
            }
            // показуем, прячем иконки
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[128].GetState() == 1) {
            anim.setRepeatCount(-1);
            btnParStrAggignIn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignIn2.getTVParamVal().setText("---");
            // показуем, прячем иконки
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
    }


    /**
     * Same logic as AssignIn1_disp, applied to parameter 129 and the third row.
     */
    private void AssignIn3_disp(Animation anim){
        // отобразим данные, если пришли
        if (GlobalParam.param[129].GetState() == 2) {
            if (GlobalParam.param[129].GetVal() >= 100){
                btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal() - 100] + "(INV)");
            } else {
                btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal()]);
            }
            // показуем, прячем иконки
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[129].GetState() == 1) {
            anim.setRepeatCount(-1);
            btnParStrAggignIn3.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignIn3.getTVParamVal().setText("---");
            // показуем, прячем иконки
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        }
    }




    //**************************************************************************
    //**************************************************************************
    private void RefreshStateParam(){

        // для иконок ожидания поворота
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // New animation objects are loaded on every refresh, and all three rows share the one anim
        // instance.
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        //************************************************************
        AssignIn1_disp(anim);
        AssignIn2_disp(anim);
        AssignIn3_disp(anim);

    }
/////////////////////////////////////////////////////////////////////////////////

    private void SendReqSaveParam(int addr_elem, int d) {
        // Password bytes 0 to 4 are copied into the frame, so the password must encode to at least
        // five bytes, or ArrayIndexOutOfBoundsException is thrown.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        // A 12-byte frame: device code, two zero register bytes, five password bytes, then the
        // address and the value, each big-endian in two bytes. For example, addr 300 and d 5 give
        // 0x01 0x2C 0x00 0x05; only the low 16 bits of each are sent.
        byte data[] = {
                GlobalParam.BLE_CODE_DEV_CURR,
                (byte)0, // register
                (byte)0, // register
                str_passw[0],
                str_passw[1],
                str_passw[2],
                str_passw[3],
                str_passw[4],
                (byte) ((addr_elem >> 8) & 0xff),
                (byte) (addr_elem & 0xff),
                (byte) ((d >> 8) & 0xff),
                (byte) (d & 0xff)
        };


        // сброс времени задержки получения данных

        if (mBluetoothLeService != null) {
            // The frame is queued only while connected; otherwise the write is dropped, but the
            // delay flag below is still set.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes the next ParsingAnswerServer call skip one redraw, so the edited row keeps its
            // spinner instead of being redrawn by the next incoming frame.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }

    }
/////////////////////////////////////////////////////////////////////////////////

    private void SetDispParam(){
    }



    //**************************************************************************
//**************************************************************************
    void TimerTick(){
        // The connection is checked on every 100 ms tick; the list is only ever shown here and
        // never hidden again.
        if ((mBluetoothLeService != null) && mBluetoothLeService.isConnected()) {
            LL_ACCSetting_List.setVisibility(View.VISIBLE);
        }
    }


    //**************************************************************************
//**************************************************************************
    private void ParsingAnswerServer(byte[] rx_mess) {
        // Bytes are read up to index 24, so a frame shorter than 25 bytes throws
        // ArrayIndexOutOfBoundsException.
        int mess_len = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        byte b15 = rx_mess[15];
        byte b16 = rx_mess[16];
        byte b17 = rx_mess[17];
        byte b18 = rx_mess[18];
        byte b19 = rx_mess[19];
        byte b20 = rx_mess[20];

        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        // Bytes 10, 9 and 8, in that order, are converted to text and joined with colons into the
        // time label.
        TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8])
        );
        // Bytes 22, 23 and 24 hold the three assignments; each is passed to ConvByteToInt with a
        // zero first byte and stored, even when the redraw below is skipped.
        GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
        GlobalParam.param[128].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));
        GlobalParam.param[129].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));
        //******************
        if (!mBluetoothLeService.isFlDelayRefreshStatus()){
            // With no pending write, every parameter state is reset through SetParamStateAllYes
            // and all rows are redrawn. With a pending write, this frame only clears the flag, so
            // the spinner stays until the next frame.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    //*******************************************************************************************
//   InterfaceBtnParamString, реализуем обработчики получения сообщений
//   (основной обработчик для этих объектов btnParStr в BtnParamString)
//   обрабатываем только сообщения выбора
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Goto, command and string messages are ignored; only value selections are handled.
         */
        public void callingBackGoto(int id){

        }
        public void callingBackCommand(int id, int cmd){

        }
        //---------------------
        public void callingBackString(int id, byte[] str){
        }
        //---------------------
        public void callingBack(int id, int val){
            // Parameter 127, 128 or 129 is written to device address 300, 301 or 302. The row is
            // set to state 1, so it shows the spinner until an answer without a pending delay
            // resets the states.
            if (id == 127) {
                SendReqSaveParam(300, val);
                GlobalParam.param[127].SetState(1);
                RefreshStateParam();
                AssignIn1_disp(anim);
            } else if (id == 128) {
                SendReqSaveParam(301, val);
                GlobalParam.param[128].SetState(1);
                RefreshStateParam();
                AssignIn2_disp(anim);
            } else if (id == 129) {
                SendReqSaveParam(302, val);
                GlobalParam.param[129].SetState(1);
                RefreshStateParam();
                AssignIn3_disp(anim);
            }
        }
        //---------------------
    }

    //**************************************************************************
//**************************************************************************
    private void btnFinish(){
        // Stops each row's own timer; this is called from onStop.
        btnParStrAggignIn1.TimerCancel();
        btnParStrAggignIn2.TimerCancel();
        btnParStrAggignIn3.TimerCancel();

    }





    //**************************************************************************
    //**************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binding happens here rather than in onCreate, so it is repeated after each pause, and
        // onServiceConnected then opens BLE again. Resends paused in onPause are resumed if the
        // service is still held.
        if (!mIsBounding) doBindService();

        // возобновим переотправку
        if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding makes the next onResume bind again; resends are paused while the
        // screen is not in front.
        fl_is_connected = false;
        mIsBounding = false;

        // приостановим переотправку
        if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stops the tick messages. A cancelled Timer cannot be scheduled again, and finish()
        // follows below.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The activity ends whenever it stops, so returning to this screen always creates a new
        // instance and runs onCreate again.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding; the mIsBound guard in doUnbindService makes this do nothing if
        // back or cb_Finish already unbound.
        doUnbindService();
    }

    //**************************************************************************
//**************************************************************************
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; mServiceConnection receives
        // the binder later, asynchronously.
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE while the service reference is still valid, then unbinds; mIsBound makes repeated
     * calls do nothing.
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

    //**************************************************************************
// расширение таймера
//**************************************************************************
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // A TimerTask runs on the Timer's own thread, so it only posts an empty message and
            // leaves all view work to handler_tim.
            handler_tim.sendEmptyMessage(0);
        }
    }
}
