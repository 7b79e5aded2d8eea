/*
 * An Android screen for viewing and changing three pump-assignment settings on a Bluetooth LE
 * device, kept in GlobalParam.param entries 75, 76 and 77. onResume binds to BluetoothLeService,
 * and cbBLEServ then passes each incoming answer to ParsingAnswerServer. That method copies bytes
 * 22–24 into the three parameters, sets every state to 2 and redraws the rows. When the user picks
 * a value, callingBack sends a write frame and marks that row state 1, which shows a spinner until
 * the next answer arrives. A 100 ms timer, run on the main thread through handler_tim, shows the
 * list once the service reports a connection.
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

public class ActivityJuniorProAssignPump extends AppCompatActivity
{
	public final String TAG = "ActivityJuniorProAssignPump";

    private LinearLayout LL_JuniorProSetting_List;

	private BtnParamString btnParStrAggignPump1;
	private BtnParamString btnParStrAggignPump2;
	private BtnParamString btnParStrAggignPump3;

	private Handler handler_tim;
	
    /**
     * Both lengths are copied into GlobalParam in onCreate. The write length is then passed with
     * every write request in SendReqSaveParam.
     */
    private static final int LEN_WAIT_READ = 26;
    private static final int LEN_WAIT_WRITE = 1;
    
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;	
	private String mDeviceName;
	
	private boolean flDelayRefreshStatus;
	private boolean fl_is_connected = false;

	private int check_pos;
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();


	AnimationDrawable mAnimation; 
	
	Animation anim;
	Animation anim_small;
	private Timer timer;
	private TextView mTextView;

	
	/**
	 * The service calls these hooks. cb_Finish unbinds and closes the screen, and cb_IconState
	 * updates the connection icon.
	 */
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() 
	{
		public void cb_SendToParse(byte[] data)
		{
			ParsingAnswerServer(data);
		}
		
		public void cb_Finish()
		{
			doUnbindService();
			finish();
		}

		public void cb_IconState(int conn_st){
			IconConnectStateDisp(conn_st);
		}
		public void cb_IsConn()
		{
			fl_is_connected = true;
		}
	};


	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junior_pro_setting);
		
		// These globals are set in onCreate, which runs before onResume binds the service. The
		// service is therefore opened with this screen's characteristic and reply lengths already
		// in place.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_AGGIGN_PUMP;

		// The no-argument Handler attaches to the looper of the thread that creates it, which is
		// the main thread here. TimerTick can therefore touch views even though the Timer fires on
		// its own thread.
		handler_tim = new Handler()
		{
	        public void handleMessage(Message msg) 
	        {
				TimerTick();
	        }
		};

		timer = new Timer();
		// The first tick runs at once, and later ticks follow every 100 ms until onStop cancels
		// the timer.
		timer.schedule(new UpdateTimeTask(),0,100);
		
		// GlobalParam.BLE_Sel_Device must already be set before this screen starts, because its
		// address and name are read here without a check.
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());  
		
		GlobalParam.currDeviceAddress = mDeviceAddress;


		TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
		TV_JuniorProSetting_TopNamePool.setText(mDeviceName);

		TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
		TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

		// Each row gets the id of the parameter it edits (75, 76 or 77) and the shared AssignPump
		// option labels.
		btnParStrAggignPump1 = new BtnParamString(this, 75, "Насос 1:", 19, GlobalParam.AssignPump);
		btnParStrAggignPump2 = new BtnParamString(this, 76, "Насос 2:", 19, GlobalParam.AssignPump);
		btnParStrAggignPump3 = new BtnParamString(this, 77, "Насос 3:", 19, GlobalParam.AssignPump);

		LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
		LL_JuniorProSetting_List.addView(btnParStrAggignPump1);
		LL_JuniorProSetting_List.addView(btnParStrAggignPump2);
		LL_JuniorProSetting_List.addView(btnParStrAggignPump3);
		// The list stays hidden until TimerTick sees a connected service.
		LL_JuniorProSetting_List.setVisibility(View.GONE);

		// Each of the three parameters accepts values from 0 to the number of entries in
		// AssignPump.
		GlobalParam.param[75].SetValMin(0);
		GlobalParam.param[75].SetValMax(GlobalParam.AssignPump.length);

		GlobalParam.param[76].SetValMin(0);
		GlobalParam.param[76].SetValMax(GlobalParam.AssignPump.length);

		GlobalParam.param[77].SetValMin(0);
		GlobalParam.param[77].SetValMax(GlobalParam.AssignPump.length);
		

	
		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
		
		// Set current state for all parameters
		GlobalParam.SetParamStateAllRCV();
		// Draws the rows in their starting state before any answer has been received.
		RefreshStateParam();

		ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
		// The back button and onBackPressed do the same thing: unbind first, then open
		// ActivityJuniorProService. Any exception is swallowed.
		IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					doUnbindService();
					Intent intent  = new Intent(ActivityJuniorProAssignPump.this,ActivityJuniorProService.class);
					startActivity(intent);
				} catch (Exception ignored) {}
			}
		});
	}
	@Override
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent intent = new Intent(ActivityJuniorProAssignPump.this,ActivityJuniorProService.class);
			startActivity(intent);
		} catch (Exception ignored) {}
	}

	/**
	 * State 0 shows an animated drawable, 1 the connecting image and 2 the connected image. Any
	 * other value leaves the icon unchanged.
	 */
	private synchronized void IconConnectStateDisp(int state){
		ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
		if (state == 0){
			IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
			mAnimation.start();
		} else if (state == 1){
			IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if (state == 2){
			IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

	/**
	 * State 2 shows the option label for the current value. State 1 hides the text and spins the
	 * wait image. Any other state shows "---" and stops the spinner.
	 */
	private void AssignPump1_disp(Animation anim){
		if (GlobalParam.param[75].GetState() == 2)
		{
			// The range check keeps the array index valid. For example, with three options a value
			// of 5 shows "---" instead of throwing an exception.
			if (GlobalParam.param[75].GetVal() >= 0 && GlobalParam.param[75].GetVal() < GlobalParam.AssignPump.length)
				btnParStrAggignPump1.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[75].GetVal()]);
			else
				btnParStrAggignPump1.getTVParamVal().setText("---");
			btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[75].GetState() == 1)
		{
			// The spinner repeats until a later redraw calls clearAnimation.
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignPump1.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignPump1.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrAggignPump1.getTVParamVal().setText("---");
			btnParStrAggignPump1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignPump1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignPump1.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Same display rules as AssignPump1_disp, applied to parameter 76 and the second row.
	 */
	private void AssignPump2_disp(Animation anim){
		if (GlobalParam.param[76].GetState() == 2){
			if (GlobalParam.param[76].GetVal() >= 0 && GlobalParam.param[76].GetVal() < GlobalParam.AssignPump.length)
				btnParStrAggignPump2.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[76].GetVal()]);
			else
				btnParStrAggignPump2.getTVParamVal().setText("---");
			btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[76].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignPump2.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignPump2.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else{
			btnParStrAggignPump2.getTVParamVal().setText("---");
			btnParStrAggignPump2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignPump2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignPump2.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Same display rules as AssignPump1_disp, applied to parameter 77 and the third row.
	 */
	private void AssignPump3_disp(Animation anim){
		if (GlobalParam.param[77].GetState() == 2)
		{
			if (GlobalParam.param[77].GetVal() >= 0 && GlobalParam.param[77].GetVal() < GlobalParam.AssignPump.length)
				btnParStrAggignPump3.getTVParamVal().setText(GlobalParam.AssignPump[GlobalParam.param[77].GetVal()]);
			else
				btnParStrAggignPump3.getTVParamVal().setText("---");
			btnParStrAggignPump3.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignPump3.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[77].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignPump3.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignPump3.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrAggignPump3.getTVParamVal().setText("---");
			btnParStrAggignPump3.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignPump3.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignPump3.getIVParamVal_wait().clearAnimation();
		}
	}

	private void RefreshStateParam() {
		// The animations are reloaded on every refresh, so the anim field always holds the
		// instance the rows were last given.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		AssignPump1_disp(anim);
		AssignPump2_disp(anim);
		AssignPump3_disp(anim);
	}

	/**
	 * Builds a 12-byte frame: device code, two zero bytes, the first five password bytes, then the
	 * address and the value, each as a big-endian 16-bit pair. For example, address 3300 (0x0CE4)
	 * with value 2 gives 0x0C 0xE4 0x00 0x02. The password must be at least five bytes long, or
	 * building the array throws.
	 */
	private void SendReqSaveParam(int addr_elem, int value)
	{
		byte str_passw[] = GlobalParam.ble_password.getBytes();
		byte data[] = new byte[] 
		{
			GlobalParam.BLE_CODE_DEV_CURR, (byte)0x00, (byte)0x00, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
			(byte)((addr_elem >> 8) & 0x0ff), (byte)(addr_elem & 0x0ff),
			(byte)((value >> 8) & 0x0ff), (byte)(value & 0x0ff)
		};

		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
				// The frame is queued only while the link is connected. The write length comes
				// from the global set in onCreate.
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// This flag is set even when nothing was queued. The next parsed answer then skips one
			// state refresh and clears the flag.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}
	
	private void SetDispParam()
	{

	}

    /**
     * This tick only ever makes the list visible; nothing here hides it again.
     */
    void TimerTick()
    {
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.isConnected()) {
				LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
			}
		}
    }

	/**
	 * Reads up to index 24, so shorter answers are dropped by the length check below. The time is
	 * shown from bytes 10, 9 and 8 in that order. The three parameter values come from bytes 22,
	 * 23 and 24, each with a zero high byte.
	 */
	private void ParsingAnswerServer(byte[] rx_mess)
	{
		int mess_len = rx_mess.length;

		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		if (mess_len < 25) return;

		byte time_1 = rx_mess[10];
		byte time_2 = rx_mess[9];
		byte time_3 = rx_mess[8];

		byte AssPump1 = rx_mess[15];
		byte AssPump2 = rx_mess[16];
		byte AssPump3 = rx_mess[17];

		byte AssPump4 = rx_mess[18];
		byte AssPump5 = rx_mess[19];
		byte AssPump6 = rx_mess[20];

		TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
		TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(time_1) + ":" + MyConvert.ConvByteToStr(time_2) + ":" + MyConvert.ConvByteToStr(time_3));

		GlobalParam.param[75].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
		GlobalParam.param[76].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));
		GlobalParam.param[77].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));

		// Right after a write, the first answer updates the values but leaves the rows in their
		// waiting state and clears the flag. The answer after that marks every parameter as
		// received and redraws the rows.
		if (!mBluetoothLeService.isFlDelayRefreshStatus())
		{
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else 	mBluetoothLeService.setFlDelayRefreshStatus(false);
	}
	

	/**
	 * Stops each row's own timer when the screen stops.
	 */
	private void btnFinish()
	{
		btnParStrAggignPump1.TimerCancel();
		btnParStrAggignPump2.TimerCancel();
		btnParStrAggignPump3.TimerCancel();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// mIsBounding is true only from onServiceConnected until onPause or a disconnect. This
		// makes each resume after a pause bind again.
		if (!mIsBounding) doBindService();
		if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Clearing these flags on pause is what makes the next onResume rebind.
		fl_is_connected = false;
		mIsBounding = false;
		if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
	}
	

	@Override
	protected void onStop()
	{
		super.onStop();
		// The timer is cancelled before finish, so no tick is posted after the screen goes away.
		// Calling finish means the screen does not survive being stopped.
		timer.cancel();
	 	btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		doUnbindService();
	}

	/**
	 * mIsBound guards doUnbindService. Repeated calls from the back button, cb_Finish and
	 * onDestroy therefore close and unbind only once until the next bind.
	 */
	boolean mIsBound = true;
	boolean mIsBounding = false;
	void doBindService()
	{
		bindService(new Intent(ActivityJuniorProAssignPump.this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doUnbindService()
	{
		// The BLE link is closed through the service before the binding is released.
		if (mIsBound) {
			if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The callbacks are registered before OpenBLE, so the hooks are already set when the
			// service starts working on the link.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.OpenBLE();
			}
			mIsBounding = true;
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

	/**
	 * Does no work on the timer thread. It only posts an empty message so TimerTick runs on the
	 * main thread.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}

	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString 
	{
		/**
		 * Each row id maps to a device address: 75 to 3300, 76 to 3310, 77 to 3320. After sending,
		 * the row is set to state 1, so it spins until a later answer sets every state back to 2.
		 * RefreshStateParam redraws all rows with a fresh anim, and the call after it redraws the
		 * edited row once more.
		 */
		public void callingBack(int id, int val)
		{
			if (id == 75)
			{
				SendReqSaveParam(3300, val);
				GlobalParam.param[75].SetState(1);
				RefreshStateParam();
				AssignPump1_disp(anim);
			}

			else if (id == 76)
			{
				SendReqSaveParam(3310, val);
				GlobalParam.param[76].SetState(1);
				RefreshStateParam();
				AssignPump2_disp(anim);
			}

			else if (id == 77)
			{
				SendReqSaveParam(3320, val);
				GlobalParam.param[77].SetState(1);
				RefreshStateParam();
				AssignPump3_disp(anim);
			}
		}
		/**
		 * These BtnParamString events are not used by this screen.
		 */
		public void callingBackGoto(int id)	{}
		public void callingBackCommand(int id, int cmd) {}
		public void callingBackString(int id, byte[] str) {}
	}

}
