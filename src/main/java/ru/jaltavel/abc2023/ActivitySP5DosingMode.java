/*
 * Shows and edits two dosing settings of the selected Bluetooth LE device: the pH dosing mode in
 * parameter 72 and the adaptation switch in parameter 158. It also shows a row that opens the pH
 * sensor fault screen. The activity binds to BluetoothLeService, which delivers raw replies
 * through cbBLEServ; ParsingAnswerServer copies reply bytes into the shared GlobalParam.param
 * table and redraws the rows. A 100 ms Timer posts to a Handler so that TimerTick reveals the
 * settings list on the main thread once the service reports a connection. Edits from the rows
 * reach BtnParamStringCallback, which queues a write frame and holds the parameter in its waiting
 * state until a later reply refreshes it.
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

public class ActivitySP5DosingMode extends AppCompatActivity {
	public final String TAG = "ActivitySP5DosingMode";
	private Timer timer;
	
	private LinearLayout LL_SP5Setting_List;
    private BtnParamString btnParStrDosingMode_pH;
    private BtnParamString btnParStrModeAdapt;
    private BtnParamString btnParStrDetAlSens_pH;
	
	/**
	 * Minimum reply length that ParsingAnswerServer accepts, since it reads bytes up to index 23;
	 * it is also published to GlobalParam as the current read length.
	 */
	private static final int LEN_WAIT_READ = 24;
	/**
	 * Published to GlobalParam as the current write wait length, which SendReqSaveParam passes on
	 * to the resend queue.
	 */
	private static final int LEN_WAIT_WRITE = 1;
	private boolean flDelayRefreshStatus;
	
	private boolean fl_is_connected = false;
	private Handler handler_tim;
	
	private String mDeviceName;
	private String mDeviceAddress;

    private TextView        mTextView;
    private BluetoothLeService mBluetoothLeService;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

	AnimationDrawable 	mAnimation;
	Animation 	anim;
	Animation 	anim_small;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sp5_setting);

		// Sets the shared globals to this screen's read length, write length and characteristic
		// before onResume binds the service.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOSING_MODE;

        // This Handler is created on the main thread, so TimerTick can touch views even though the
        // Timer fires on its own thread.
        handler_tim = new Handler()
        {
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };
        //--- запуск таймера опроса состояния соединения
        timer = new Timer();
		// The first tick runs at once, then one runs every 100 ms until onStop cancels the timer.
		timer.schedule(new UpdateTimeTask(), 0, 100);

		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;
		
		TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
		TV_SP5Setting_TopNamePool.setText(mDeviceName);
		TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
		TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // The numbers 72, 158 and 41 are indexes into GlobalParam.param and come back as the id in
        // the callbacks; row 41 has no value list and acts only as navigation through
        // callingBackGoto.
        btnParStrDosingMode_pH = new BtnParamString(ActivitySP5DosingMode.this, 72, "pH:", 19, GlobalParam.DosMode);
        btnParStrModeAdapt = new BtnParamString(ActivitySP5DosingMode.this, 158, "Адаптация:", 19, GlobalParam.OnOffStr);
        btnParStrDetAlSens_pH = new BtnParamString(ActivitySP5DosingMode.this, 41, "ОПР. НЕИСПР. ДАТЧ. PH", 0);

        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrDosingMode_pH);
        LL_SP5Setting_List.addView(btnParStrModeAdapt);
        LL_SP5Setting_List.addView(btnParStrDetAlSens_pH);
        // Stays hidden until TimerTick sees a connected service.
        LL_SP5Setting_List.setVisibility(View.GONE);
  
        GlobalParam.param[72].SetValMin(0);
        // The maximum is the array length, one past the last valid index, so DosingMode_pH_disp
        // still guards the index itself.
        GlobalParam.param[72].SetValMax(GlobalParam.DosMode.length);

        //--- инициализация callback
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Until the first reply arrives, the rows show either the wait icon or "---".
        GlobalParam.SetParamStateAllRCV(); //--- всем параметрам выставить состояние RCV
        
        RefreshStateParam();
        
        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Unbinding here also closes the BLE link through doUnbindService before the
					// next screen starts.
					doUnbindService();
					//--- переходим в ActivitySP5Service
					Intent intent = new Intent(ActivitySP5DosingMode.this, ActivitySP5Service.class);
					startActivity(intent);
					}
				catch(Exception e) {;}
			}
		});
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySP5Service.class);
            startActivity(intent);
        }
        catch(Exception e) {;}
    }
		
    // Nos ligamos al servicio que mantiene la conexión
    boolean mIsBound = true;
    /**
     * Set when the service connects and cleared in onPause, so every onResume binds again.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE so that replies from the new connection
            // reach ParsingAnswerServer.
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

	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        public void cb_SendToParse(byte[] bS) {
                ParsingAnswerServer(bS);
        }

        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        public void cb_IconState(int state){
            IconConnectStateDisp(state);
        }
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * Only state 0 uses an animated drawable, which needs start(); any state other than 0, 1 or 2
     * leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);
        if (state == 0) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //--- вывод режима дозирования pH
    private void DosingMode_pH_disp(Animation anim) {
        // State 2 shows the received value, state 1 (set after a write) shows a spinning wait
        // icon, and any other state shows "---". For example, a value of 3 when DosMode has three
        // entries is out of range and prints "---".
        if (GlobalParam.param[72].GetState() == 2) {
            int val = GlobalParam.param[72].GetVal();
            btnParStrDosingMode_pH.getTVParamVal().setText((val >= 0 && val < GlobalParam.DosMode.length) ? GlobalParam.DosMode[val] : "---");
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[72].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDosingMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDosingMode_pH.getTVParamVal().setText("---");
            btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }
    //--- вывод режима адаптации
    private void ModeAdapt_disp(Animation anim) {
        // Same three-way display as the pH mode, with the value checked against OnOffStr.
        if (GlobalParam.param[158].GetState() == 2) {
            int val = GlobalParam.param[158].GetVal();
            btnParStrModeAdapt.getTVParamVal().setText((val >= 0 && val < GlobalParam.OnOffStr.length) ? GlobalParam.OnOffStr[val] : "---");
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[158].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrModeAdapt.getIVParamVal_wait().startAnimation(anim);
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrModeAdapt.getTVParamVal().setText("---");
            btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam()
	{
		// Both rows receive the same freshly loaded rotation animation on every refresh.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosingMode_pH_disp(anim);
        ModeAdapt_disp(anim);

  	}
    
	private void SendReqSaveParam(int addr_param, int val_param)
	{
		// The frame is 12 bytes: the device code, two zero bytes, the first five password bytes,
		// then the address and the value, each as big-endian 16 bits. The password must hold at
		// least five bytes, or the indexing throws. For example, address 3426 is 0x0D62, giving
		// 0x0D, 0x62, and a value of 1 gives 0x00, 0x01.
		byte tmpData[] = GlobalParam.ble_password.getBytes();
		byte dataToWrite[] = {
    			GlobalParam.BLE_CODE_DEV_CURR, (byte)0x00, (byte)0x00,
    			tmpData[0], tmpData[1], tmpData[2], tmpData[3], tmpData[4], 
    			(byte)((addr_param>>8)&0xFF), (byte)((addr_param>>0)&0xFF), (byte)((val_param>>8)&0xFF), (byte)((val_param>>0)&0xFF)
     	};
		
        if (mBluetoothLeService != null)
        {
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) 
			{
				mBluetoothLeService.ResendsetDataToQueue(dataToWrite, dataToWrite.length, 
														 5, 20, 
														 5, 
														 GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			} 
			// The flag is set even when the link is not connected, so the next reply skips its
			// refresh once.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
	}
	
	private void SetDispParam()
	{
	}

	/**
	 * The list is only ever made visible here and is never hidden again.
	 */
	void TimerTick() 
	{
    	if (mBluetoothLeService != null) 
    	{
        	if (mBluetoothLeService.isConnected() == true)
        	{
        		LL_SP5Setting_List.setVisibility(View.VISIBLE);
        	}
    	}
    }

    private void ParsingAnswerServer(final byte[] rxMess) {
		int messLen = rxMess.length;
		
		Log.v(TAG, String.format("mess_len = %d", messLen) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// Shorter replies are dropped without touching the display or the parameters.
		if (messLen < LEN_WAIT_READ) {
			return;
		}

		byte year = rxMess[15];
		byte month = rxMess[16];
		byte day = rxMess[17];
		byte hour = rxMess[18];
		byte min = rxMess[19];
		byte sec = rxMess[20];
		
		//Заполнение времени
		TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
		// The clock is built from bytes 10, 9 and 8 as hours, minutes and seconds.
		TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(rxMess[10]) + ":" + MyConvert.ConvByteToStr(rxMess[9]) + ":" + MyConvert.ConvByteToStr(rxMess[8]));			// ч.,м.,с.

		// Each value comes from a single reply byte, with zero passed as the high byte; byte 22
		// feeds parameter 72 and byte 23 feeds parameter 158.
		GlobalParam.param[72].SetVal(MyConvert.ConvByteToInt((byte)0x00, rxMess[22]));
		GlobalParam.param[158].SetVal(MyConvert.ConvByteToInt((byte)0x00, rxMess[23]));

		//--- после чтения прошлых данных - обновить весь status, чтобы все об-ные переменные значения
        //--- взять на вывод (выйти из анимации)
        if (!mBluetoothLeService.isFlDelayRefreshStatus())
        {
        	// With no write pending, every parameter is marked as received and the rows are
        	// redrawn.
        	GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            // After a write, the first reply only clears the flag, so the wait icon stays until
            // the following reply.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
	}

    /**
     * Stops the row timers so they do not keep running after the activity stops.
     */
    private void btnFinish()
    {
        btnParStrDosingMode_pH.TimerCancel();
        btnParStrModeAdapt.TimerCancel();
    }

	class UpdateTimeTask extends TimerTask
    {
		public void run() 
		{
			// Only posts an empty message; the real work runs in handleMessage on the main thread.
			handler_tim.sendEmptyMessage(0);
		}
	}
	
    //--- сохранение параметра по индексу i на человеческом уровне
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Command and string callbacks are ignored on this screen.
         */
        public void callingBackCommand(int id, int val) {
            ;
        }

        public void callingBackString(int id, byte bArr[]) {
            ;
        }

        public void callingBack(int id, int val) {
            // Parameter 72 is written to device address 3426 and parameter 158 to 3429. State 1
            // switches the row to the wait icon until a reply refreshes it.
            if (id == 72) {
                SendReqSaveParam(3426, val);
                GlobalParam.param[72].SetState(1);
                RefreshStateParam();
                DosingMode_pH_disp(anim);
            }
            else if (id == 158) {
            SendReqSaveParam(3429, val);
            GlobalParam.param[158].SetState(1);
            RefreshStateParam();
            ModeAdapt_disp(anim);
            }
        }
        public void callingBackGoto(int id) {
            if(id == 41)
            {
                doUnbindService();
                Intent intent = new Intent(ActivitySP5DosingMode.this, ActivityDetAlSens_pH.class);
                // Passes this activity's name under the key "lastActivity" to the sensor fault
                // screen.
                intent.putExtra("lastActivity", "ActivitySP5DosingMode");
                startActivity(intent);
            }
        }
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        
        // Because onPause clears mIsBounding, this binds again on every resume.
        if (!mIsBounding) {
            doBindService();
        }
                
        // On the first resume this reference is still null, because only onServiceConnected sets
        // it and binding completes later.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding here forces onResume to bind the service again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop(); 
        // A cancelled Timer cannot be scheduled again; finish() means any return to this screen
        // goes through onCreate, which creates a new timer.
        timer.cancel();
        btnFinish(); //--- отключаем обновление
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
     	finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Does nothing if the back button or the sensor-screen jump has already unbound.
        doUnbindService();
    }

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class),
                mServiceConnection,
                BIND_AUTO_CREATE);
        // Marks the binding so that doUnbindService closes BLE and unbinds exactly once.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // The flag makes repeated calls unbind only once, and CloseBLE runs before unbindService
        // while the service reference is still held.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
