/*
 * Lets the user choose what each of two peripheral inputs of a Bluetooth LE device is assigned to,
 * and sends the choice to the device. onCreate stores the exchange settings in shared GlobalParam
 * fields, adds two BtnParamString rows for parameters 127 and 128, and keeps the list hidden.
 * onResume binds BluetoothLeService, whose callbacks pass received packets to ParsingAnswerServer
 * and connection states to IconConnectStateDisp. A 100 ms Timer, routed through a Handler to the
 * UI thread, shows the list once the service reports a connection. Picking a value calls
 * BtnParamStringCallback, which queues a write packet and shows the row as waiting until a later
 * device answer is parsed.
 */
package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothGatt;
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

public class ActivitySP3SetPeriferyIn extends AppCompatActivity   {

    public	final	String	TAG	=	"ActivitySP3SetPeriferyIn";

    /**
     * Expected answer length: ParsingAnswerServer reads up to index 23, so an answer needs at
     * least 24 bytes.
     */
    static private final	int		LEN_WAIT_READ = 24;
    static private final	int		LEN_WAIT_WRITE	=1;

    private TextView	mTextView;

    private boolean fl_is_connected = false;

    private LinearLayout LL_SP3Setting_List;
    private BtnParamString	btnParStrAggignIn1;
    private BtnParamString	btnParStrAggignIn2;

    /**
     * Labels for the input assignments; a parameter value indexes this array directly, or after
     * subtracting 100 for the inverted form, so values must stay within its seven entries.
     */
    public static final String[] AssignInStr	=   { 	"НЕ ИСП.", "УР.В КАН.Н1", "ВНЕШН. БЛ.", "ДАТЧ.ПОТОКА",
            "ДАТЧ.УРОВНЯ", "ВНЕШН.ПРОМЫВ","ПРЕРЫВ.ФИЛЬТ" };

    private String	mDeviceName;				//  переменная для хранения имени устройства Bluetooth к которому произошло присоединение
    private String	mDeviceAddress;				//  переменная для хранения адреса устройства Bluetooth к которому произошло присоединение

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int		check_pos;

    private BluetoothLeService mBluetoothLeService;		//      сервис поддержки соединения Bluetooth
    /**
     * Callbacks the service calls once it is bound and SetInterfaceCB has registered them; they
     * are the only path by which answers and connection changes reach this screen.
     */
    private final BluetoothLeService.InterfaceBLEServ  cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public	void cb_SendToParse(byte[]	data) {
            ParsingAnswerServer(data);
        }

        @Override
        public	void cb_Finish() {
            // The service asked to end the session, so the binding is released before the activity
            // closes.
            doUnbindService();
            finish();
        }

        @Override
        public	void cb_IconState(int	m) {
            IconConnectStateDisp(m);	// обработка и вывод текущего состояния соединения по Bluetooth
        }

        @Override
        public	void cb_IsConn() {
            fl_is_connected = true;	//  связь с сервером Bluetooth установена - можно передавать байты данных
        }
    };

    private Handler handler_tim;	//  обработчик таймера для прорисовки меню кнопок
    private	Timer	timer;				//  таймер для прорисовки меню кнопок

    AnimationDrawable mAnimation;		//  анимация связи с устройством

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // These shared values are set before the service is bound in onResume, so the exchange for
        // this screen uses the 24-byte read length and this screen's characteristic.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR	=	LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;

        // TimerTick runs through this Handler because TimerTask.run executes on the Timer thread,
        // where views must not be touched.
        handler_tim	=	new Handler() {
            @Override
            public	void	handleMessage(Message	msg) {
                TimerTick();
            }
        };
        timer	=	new Timer();
        // Ticks start at once and repeat every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        mDeviceAddress =  GlobalParam.BLE_Sel_Device.getAddress(); //  адрес выбранного блютуз устройства
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;  //  адрес устройства, с которым идет обмен

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);   //  название устройства к которому идет подключение
        TV_SP3Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);   //  адрес устройства к которому идет подключение
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // 127 and 128 are the GlobalParam indices that the rows report back in callingBack, and
        // they select which device element gets written.
        btnParStrAggignIn1	= new BtnParamString(ActivitySP3SetPeriferyIn.this,127,"Вход 1:",35,AssignInStr);
        btnParStrAggignIn2	= new BtnParamString(ActivitySP3SetPeriferyIn.this,128,"Вход 2:",35,AssignInStr);

        LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
        LL_SP3Setting_List.addView(btnParStrAggignIn1);
        LL_SP3Setting_List.addView(btnParStrAggignIn2);

        // The list stays hidden until TimerTick sees a live connection, so no value can be picked
        // before a write could be sent.
        LL_SP3Setting_List.setVisibility(View.GONE);

        // Each parameter's range runs from 0 up to the number of labels; with seven labels, the
        // maximum is 7.
        GlobalParam.param[127].SetValMin(0);
        GlobalParam.param[127].SetValMax(AssignInStr.length);

        GlobalParam.param[128].SetValMin(0);
        GlobalParam.param[128].SetValMax(AssignInStr.length);

        // Registers the callback that receives choices from both rows.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Parameter states are reset before the first drawing, so the rows show the state
        // GlobalParam.SetParamStateAllRCV gives until a device answer arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();       //  обновляем информацию в кнопке

        // возврат в окно настройки периферии по кнопке назад
        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                try {
                    // The service is unbound before switching screens so that the connection is
                    // closed first; any exception is ignored and the screen stays open.
                    doUnbindService();
                    Intent intent  = new Intent(ActivitySP3SetPeriferyIn.this, ActivitySP3SetPerifery.class);
                    startActivity(intent);
                } catch (Exception x) { }
            }
        });
    };
    //  enp onCreate

    //  ---------------------------------------------------------
//======  обработчик кнопки НАЗАД	========================
    @Override
    public	void	onBackPressed(){
        // Back goes to the peripheral settings screen by starting it, not by popping the stack;
        // onStop then finishes this activity.
        try {
            doUnbindService();
            Intent intent  = new Intent(this, ActivitySP3SetPerifery.class);
            startActivity(intent);
        } catch (Exception x) { }
    }

    //  ---------------------------------------------------------
//  получить	и	вывести	иконку	текущего	соединения с Bluetooth
    private	synchronized	void	IconConnectStateDisp(int	m)	{
        ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        // m is 0 while waiting, 1 while connecting and 2 when connected; any other value leaves
        // the icon unchanged. State 0 loads an AnimationDrawable background and starts it.
        if	(m	==	0)	{
            //  рисуем анимацию в виде вспыхивающим красно зеленых кружков ожидания соединения
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation	=	(AnimationDrawable)	IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        }	else if	(m	==	1)	{   //  рисуем иконку соединение устанавливается
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }	else if	(m	==	2)	{   //  рисуем иконку соединение установлено
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    };

    // ---------------------------------------------------------
    private void AssignIn1_disp(Animation anim )
    {
        //=== Назначение 1
        if (GlobalParam.param[127].GetState() == 2) {
            // State 2 shows the value. A value of 100 or more marks an inverted input: for
            // example, 103 shows AssignInStr[3] followed by "(INV)", while 3 shows AssignInStr[3]
            // alone.
            if(GlobalParam.param[127].GetVal() >= 100) {
                btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()-100] + "(INV)");
            } else {
                btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()]);
            }
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[127].GetState() == 1) {
            // State 1 (write in progress) hides the text and spins the wait icon endlessly; a
            // repeat count of -1 means infinite.
            anim.setRepeatCount(-1);
            btnParStrAggignIn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignIn1.getTVParamVal().setText("---");
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
    }

    // ---------------------------------------------------------
    private void AssignIn2_disp(Animation anim)
    {
        //=== Назначение 2
        if (GlobalParam.param[128].GetState() == 2) {
            // Same decoding as for input 1: a value v of 100 or more shows AssignInStr[v-100] with
            // "(INV)".
            if(GlobalParam.param[128].GetVal() >= 100) {
                btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()-100] + "(INV)");
            } else {
                btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()]);
            }
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[128].GetState() == 1) {
            anim.setRepeatCount(-1);
            btnParStrAggignIn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrAggignIn2.getTVParamVal().setText("---");
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
    }

    // ---------------------------------------------------------
    Animation anim;
    Animation anim_small;
    private	void	RefreshStateParam()
    {
        // Animations are reloaded on each refresh and passed to both rows, so both rows spin the
        // same Animation instance.
        anim = AnimationUtils.loadAnimation( this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation( this, R.anim.rotate_small);

        AssignIn1_disp(anim);       //  Назначение 1
        AssignIn2_disp(anim);       //  Назначение 2
    };


    // ---------------------------------------------------------
    private void SendReqSaveParam(int addr_elem, int d) {

        // Write packet: device code, two zero bytes, the first five bytes of the BLE password,
        // then the element address and the value, each big-endian in two bytes. For example,
        // address 300 and value 5 give 0x01 0x2C 0x00 0x05. The password must be at least five
        // bytes long.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] dst = {
                GlobalParam.BLE_CODE_DEV_CURR,			// byte 0
                0x00,
                0x00,
                str_passw[0],
                str_passw[1],
                str_passw[2],
                str_passw[3],
                str_passw[4],
                (byte) (addr_elem >> 8 & 0xFF),
                (byte) (addr_elem & 0xFF),
                (byte) (d >> 8 & 0xFF),
                (byte) (d & 0xFF),
        };

        // The packet is queued only when the GATT link is connected, using the write answer
        // length; otherwise the choice is not sent.
        if (mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothGatt.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(dst, dst.length
                        , 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
                        MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so the next parsed answer skips refreshing the
            // rows.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }

    };

    // ---------------------------------------------------------
    private void SetDispParam() {
    }

    /// обработчик тика таймера: показывает список после соединения
    void TimerTick() {

        // Only shows the list; nothing here hides it again if the connection drops.
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected() == true) {
                LL_SP3Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //  тик таймера передается в основной поток через handler_tim
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Only posts a message; the work runs in handler_tim on the UI thread.
            handler_tim.sendEmptyMessage(0);
        }
    }


    private boolean	flDelayRefreshStatus;
    private void ParsingAnswerServer(byte[]	rx_mess)	{
        int	mess_len	=rx_mess.length;        			//  длина полученного сообщения
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Indexes up to 23 are read without a length check, so a shorter packet throws
        // ArrayIndexOutOfBoundsException.
        byte	flag_err = rx_mess[15];
        byte	addr_elem_hi= rx_mess[16];
        byte	addr_elem_lo = rx_mess[17];
        byte	addr_state_lo = rx_mess[18];
        byte	state_hi = rx_mess[19];
        byte	state_lo = rx_mess[20];
        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);

        // Bytes 10, 9 and 8 are shown as three colon-separated fields, in that order.
        TV_SP3Setting_Time.setText( MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[8]));

        // The values for both inputs come from single bytes with a zero high byte, giving 0 to 255
        // (a value such as 103 carries the inverted flag).
        GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt( (byte)0, rx_mess[22]));
        GlobalParam.param[128].SetVal(MyConvert.ConvByteToInt( (byte)0, rx_mess[23]));

        //  обновляем параметры читая из сообщения
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            // When no write is pending, all parameters are marked as received and redrawn.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            // The first answer after a write is skipped and the flag cleared, so the answer after
            // that redraws the rows.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
    //  enp ParsingAnswerServer()
    //  ---------------------------------------------------------

    //  остановка таймеров кнопок
    private	void	btnFinish() {
        // The row timers are stopped together with the screen timer in onStop.
        btnParStrAggignIn1.TimerCancel();
        btnParStrAggignIn2.TimerCancel();
    };

    //  ---------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is cleared in onPause and set again in onServiceConnected, so every resume
        // after a pause binds anew.
        if(!mIsBounding) { doBindService(); }               //  связываем сервис с программой
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    //  ---------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Pausing marks the link as down and drops the bound flag, so onResume will rebind.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    //  ---------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled, which fits finishing the activity right after.
        timer.cancel();     //  отключаем таймер
        btnFinish();        //  отменяем таймера кнопок
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The screen never survives going to the background; returning to it creates a new
        // instance.
        finish();
    }

    //  ---------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after Back or the button already unbound; the mIsBound check prevents a second
        // unbindService.
        doUnbindService();      //  окончательно отсоединяем сервис bluetooth от программы
    }

    //  ---------------------------------------------------------
    // состояние связи с сервисом Bluetooth
    boolean  mIsBound = true;
    /**
     * True from onServiceConnected until a pause or disconnection; onResume uses it to decide
     * whether to bind.
     */
    boolean	mIsBounding = false;
    //  ---------------------------------------------------------

    void doBindService() {
        bindService(new Intent(this,
                BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // Set at once, before the connection callback, so doUnbindService will unbind even if
        // onServiceConnected has not run yet.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //  ---------------------------------------------------------
    //  этот метод закрывает физически соединение с устройством Bluetooth
    void doUnbindService() {
        // The BLE link is closed before unbinding, while the service reference is still valid.
        if (mIsBound) {
            // Detach our existing connection.
            if(mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //  ---------------------------------------  подключение к сервису Bluetooth --------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callbacks are registered before OpenBLE, so events from the new connection reach
            // this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();                   //  инициализация Bluetooth и соединение
            }
            mIsBounding = true;         //      службы Bluetooth связались правильно
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes TimerTick, SendReqSaveParam and onResume skip service
            // calls until a new binding.
            mBluetoothLeService = null;
            mIsBounding = false;        //    службы Bluetooth  рассоединились
        }
    };

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int val) {
            // Row 127 writes device element 300 and row 128 writes element 301.
            if (id == 127) {
                SendReqSaveParam(300, val);
                // State 1 shows the waiting spinner in place of the value until a later answer is
                // parsed and sets the states again.
                GlobalParam.param[127].SetState(1);
                RefreshStateParam();
                AssignIn1_disp(anim);
            } else if (id == 128) {
                SendReqSaveParam(301, val);
                GlobalParam.param[128].SetState(1);
                RefreshStateParam();
                AssignIn2_disp(anim);
            }
        }

        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackGoto(int id) {

        }


        @Override
        public void callingBackString(int id, byte[] str) {

        }

    }

}
