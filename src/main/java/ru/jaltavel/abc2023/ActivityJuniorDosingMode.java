/*
 * Shows and edits the dosing-mode settings of the selected BLE device: the pH and Rx dosing modes,
 * adaptation, and links to the sensor-fault screens. onCreate points the shared globals at this
 * screen's read length, write length and characteristic. It builds the rows and starts a 100 ms
 * timer whose tick reveals the list once the bound BluetoothLeService reports a connection. Frames
 * received through the service callback go to ParsingAnswerServer, which stores their bytes in
 * GlobalParam.param and redraws the rows. A row edit arrives in BtnParamStringCallback, which
 * queues a write frame and shows that row as waiting until a later frame marks every parameter as
 * received.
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

public class ActivityJuniorDosingMode extends AppCompatActivity {
	public final String TAG = "ActivityJuniorDosingMode";
	
	Animation anim;
	Animation anim_small;
	private LinearLayout LL_JuniorSetting_List;
	private BtnParamString btnParStrDosingMode_pH;
	private BtnParamString btnParStrDosingMode_Rx;
	private BtnParamString btnParStrModeAdapt;
	private BtnParamString btnParStrDetAlSens_pH;
	private BtnParamString btnParStrDetAlSens_Cl;
	private BtnParamString btnParStrDetAlSens_Rx;
	
	private String mDeviceName;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	AnimationDrawable mAnimation;
	private TextView mTextView;
	private Handler handler_tim;
	private Timer timer;
	private boolean flDelayRefreshStatus;
	private boolean  fl_is_connected = false;

	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	private int check_pos;
	/**
	 * The read length of 26 bytes is the least that covers the highest index ParsingAnswerServer
	 * reads, rx_mess[25].
	 */
	private static final int LEN_WAIT_WRITE = 1;
	private static final int	LEN_WAIT_READ	=	26;

	/**
	 * Callbacks the service invokes; cb_Finish unbinds before finishing, and cb_IsConn only sets a
	 * flag that onPause clears again.
	 */
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		@Override
		public void cb_SendToParse(byte[] rx_message) {ParsingAnswerServer(rx_message);}
		@Override
		public void cb_Finish() {
			doUnbindService();
			finish();
		}
		@Override
		public void cb_IconState(int state) {IconConnectStateDisp(state);}
		@Override
		public void cb_IsConn() {
			fl_is_connected = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junior_setting);
		// These globals are shared with the service, so they are set here, before onResume binds,
		// so that reads and writes use this screen's lengths and characteristic.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;

		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOSING_MODE;

		// A Handler created in onCreate is tied to the main thread's looper, so TimerTick can
		// touch views even though the Timer posts from its own thread.
		handler_tim = new Handler() {
			public void handleMessage(Message msg) {
				TimerTick();
			}
		};
		timer = new Timer();
		// The first tick runs at once, then one every 100 ms until onStop cancels the timer.
		timer.schedule(new UpdateTimeTask(), 0, 100);

		// GlobalParam.BLE_Sel_Device must already hold the selected device; its address is also
		// published as currDeviceAddress for other screens.
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
		TV_JuniorSetting_TopNamePool.setText(mDeviceName);
		TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
		TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

		// 72 - pH dosing mode, 74 - Rx dosing mode, 158 - adaptation, 41/43 - sensor fault detection screens
		btnParStrDosingMode_pH = new BtnParamString(this, 72, "pH:", 19, GlobalParam.DosMode);
		btnParStrDosingMode_Rx = new BtnParamString(this, 74, "Rx:", 19, GlobalParam.DosMode);
		btnParStrModeAdapt = new BtnParamString(this, 158, "Адаптация:", 19, GlobalParam.OnOffStr);
		btnParStrDetAlSens_pH = new BtnParamString(this, 41, "ОПР. НЕИСПР. ДАТЧ. PH", 0);
		btnParStrDetAlSens_Rx = new BtnParamString(this, 43, "ОПР. НЕИСПР. ДАТЧ. RX", 0);
		LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
		LL_JuniorSetting_List.addView(btnParStrDosingMode_pH);
		LL_JuniorSetting_List.addView(btnParStrDosingMode_Rx);
		LL_JuniorSetting_List.addView(btnParStrModeAdapt);
		LL_JuniorSetting_List.addView(btnParStrDetAlSens_pH);
		LL_JuniorSetting_List.addView(btnParStrDetAlSens_Rx);
		// The list stays hidden until TimerTick sees a live connection, so no edits can be made
		// before the device answers.
		LL_JuniorSetting_List.setVisibility(View.GONE);

		// Both dosing-mode parameters take their limits from the DosMode labels, the same array
		// the rows index when they draw a value.
		GlobalParam.param[72].SetValMin(0);
		GlobalParam.param[72].SetValMax(GlobalParam.DosMode.length);
		GlobalParam.param[74].SetValMin(0);
		GlobalParam.param[74].SetValMax(GlobalParam.DosMode.length);

		// The callback is registered through a static method of BtnParamString, so every row
		// reports its edits to this activity's BtnParamStringCallback.
		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
		// The global state change runs before RefreshStateParam, so the first draw of the rows
		// reflects it.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

		ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
		IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			// Unbinding comes first so the next screen can open its own binding; exceptions
    			// are swallowed, and this activity is closed later by the finish() in onStop.
    			try {
					doUnbindService();
					Intent tmp_intent =  new Intent(ActivityJuniorDosingMode.this, ActivityJuniorService.class);
					startActivity(tmp_intent);
				} catch (Exception ignored) {}
			}
		});
	}
	@Override
	public void onBackPressed() {
    	// The system back key takes the same route as the on-screen back button instead of the
    	// default back behaviour.
    	try {
			doUnbindService();
			Intent tmp_intent =  new Intent(this, ActivityJuniorService.class);
			startActivity(tmp_intent);
		} catch (Exception ignored) {}
	}
	/**
	 * Synchronized because service callbacks may arrive from outside the UI flow; a state other
	 * than 0, 1 or 2 leaves the icon unchanged.
	 */
	private synchronized void IconConnectStateDisp(int m) {
		ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);
		if (m == 0) { // рассоединился
			IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
			mAnimation.start();
		} else if (m == 1) { // устанавливает соединение
			IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if (m == 2) { // соединился
			IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}
	//***************************************************************************************************
	private void DosingMode_pH_disp(Animation anim) {
		if (GlobalParam.param[72].GetState() == 2) { // принято
			btnParStrDosingMode_pH.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[72].GetVal()]);
			btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[72].GetState() == 1) { // ожидание
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDosingMode_pH.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else { // при запуске (изначально)
			btnParStrDosingMode_pH.getTVParamVal().setText("---");
			btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
		}
	}
	private void DosingMode_Rx_disp(Animation anim) {
		if (GlobalParam.param[74].GetState() == 2) { // принято
			btnParStrDosingMode_Rx.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[74].GetVal()]);
			btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[74].GetState() == 1) { // ожидание
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else { // при запуске (изначально)
			btnParStrDosingMode_Rx.getTVParamVal().setText("---");
			btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
		}
	}
	/**
	 * Same three-state rule as the dosing rows, but the value indexes OnOffStr.
	 */
	private void ModeAdapt_disp(Animation anim) {
		if (GlobalParam.param[158].GetState() == 2) { // принято
			btnParStrModeAdapt.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[158].GetVal()]);
			btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[158].GetState() == 1) { // ожидание
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrModeAdapt.getIVParamVal_wait().startAnimation(anim);
			btnParStrModeAdapt.getTVParamVal().setVisibility(View.GONE);
			btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else { // при запуске (изначально)
			btnParStrModeAdapt.getTVParamVal().setText("---");
			btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
		}
	}
	//***************************************************************************************************
	private void RefreshStateParam() {
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		DosingMode_pH_disp(anim);
		DosingMode_Rx_disp(anim);
		ModeAdapt_disp(anim);
	}
	//***************************************************************************************************
	private void SendReqSaveParam(int addr_elem, int d) { // адрес параметр, данные (только 2 байта значение в формате int)
		byte[] str_passw = GlobalParam.ble_password.getBytes();
		byte[] data =	new byte[] { GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
				(byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem  & 0xFF), (byte) ((d >> 8) & 0xFF), (byte) (d  & 0xFF)};
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) { // соединено
				// The frame is queued only while the link is connected; the retry arguments are
				// passed through to the service unchanged.
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// The delay flag is set even when nothing was queued, and it makes ParsingAnswerServer
			// skip one refresh so the row keeps its waiting state.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}
	//***************************************************************************************************
	private void SetDispParam() {

	}
	//*****************************************************************************************************
	void TimerTick() {
		// This only ever shows the list; a later disconnect does not hide it again.
		if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected())) { // соединение для BLE
			LL_JuniorSetting_List.setVisibility(View.VISIBLE);
		}
	}
	//*****************************************************************************************************
	class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}

	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
		@Override
		public void callingBack(final int addr_el, final int nn) {
			if(addr_el == 72) {
				SendReqSaveParam(3426, nn);
				GlobalParam.param[72].SetState(1);
				RefreshStateParam();
				DosingMode_pH_disp(anim);
			} else if(addr_el == 74) {
				SendReqSaveParam(3423, nn);
				GlobalParam.param[74].SetState(1);
				RefreshStateParam();
				DosingMode_Rx_disp(anim);
			} else if (addr_el == 158) {
				SendReqSaveParam(3429, nn);
				GlobalParam.param[158].SetState(1);
				RefreshStateParam();
				ModeAdapt_disp(anim);
			}
		}
		@Override
		public void callingBackCommand(int addr_el, int button_id) {
		}
		@Override
		public void callingBackString(int addr_el, byte[] message) {
		}
		@Override
		public void callingBackGoto(int addr_el) {
			// Each jump unbinds first and tags the intent with this screen's name under
			// "lastActivity"; an unknown address does nothing.
			if (addr_el == 41) {
				doUnbindService();
				Intent tmp_intent =  new Intent(ActivityJuniorDosingMode.this, ActivityDetAlSens_pH.class);
				tmp_intent.putExtra("lastActivity", "ActivityJuniorDosingMode");
				startActivity(tmp_intent);
			} else if (addr_el == 42) {
				doUnbindService();
				Intent tmp_intent =  new Intent(ActivityJuniorDosingMode.this, ActivityDetAlSens_Cl.class);
				tmp_intent.putExtra("lastActivity", "ActivityJuniorDosingMode");
				startActivity(tmp_intent);
			} else if (addr_el == 43) {
				doUnbindService();
				Intent tmp_intent =  new Intent(ActivityJuniorDosingMode.this, ActivityDetAlSens_Rx.class);
				tmp_intent.putExtra("lastActivity", "ActivityJuniorDosingMode");
				startActivity(tmp_intent);
			}
		}
	}
	//*****************************************************************************************************
	private void ParsingAnswerServer(byte[] rx_mess)
	{
		// Frame layout as read here: seconds, minutes and hours at indexes 8, 9 and 10; the dosing
		// parameters at 22 to 25. Indexes 15 to 20 are read into locals that nothing else uses.
		int mess_len = rx_mess.length;
		Log.v( TAG, String.format("mess_len = %d", mess_len) +
				" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		byte passw1 = rx_mess[15];
		byte passw2 = rx_mess[16];
		byte passw3 = rx_mess[17];
		byte passw4 = rx_mess[18];
		byte passw5 = rx_mess[19];
		byte passw6 = rx_mess[20];

		// время: часы, минуты, секунды
		TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
		TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
				MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
				MyConvert.ConvByteToStr(rx_mess[8]));

		// Each value is built from one byte with a zero high byte; parameter 73 is stored even
		// though no row on this screen shows it.
		GlobalParam.param[72].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22]));
		GlobalParam.param[73].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[23]));
		GlobalParam.param[74].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[24]));
		GlobalParam.param[158].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[25]));

		// After a write, the first frame only clears the flag and the rows stay waiting; the next
		// frame marks every parameter as received and redraws. For example: edit, frame A (flag
		// cleared), frame B (rows show the new values).
		if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		} else mBluetoothLeService.setFlDelayRefreshStatus(false);
	}
	//***************************************************************************************************
	private void btnFinish() {
		// Stops the row timers of the three editable rows; the sensor-fault rows are not included.
		btnParStrDosingMode_pH.TimerCancel();
		btnParStrDosingMode_Rx.TimerCancel();
		btnParStrModeAdapt.TimerCancel();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.v( TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		// onPause clears mIsBounding, so each resume binds again; if a service is already held,
		// its resend queue is resumed.
		if(!mIsBounding) doBindService();
		if(mBluetoothLeService != null) mBluetoothLeService.ResendResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v( TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		fl_is_connected = false;
		mIsBounding = false;
		// The service's resend queue is paused while the screen is not in front.
		if(mBluetoothLeService != null) mBluetoothLeService.ResendPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The screen does not stay in the back stack: once it stops, the timer is cancelled, the
		// row timers stop and the activity finishes.
		timer.cancel();
		btnFinish();
		Log.v( TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbind from the service
		doUnbindService();
	}
	/**
	 * mIsBound guards doUnbindService so that closing and unbinding run once per bind; mIsBounding
	 * becomes true only when onServiceConnected has run.
	 */
	boolean mIsBound = true;
	boolean mIsBounding = false;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The callback is installed before OpenBLE, so frames and state changes from the new
			// link reach this activity.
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
		// BIND_AUTO_CREATE starts the service if it is not already running; mService arrives later
		// in onServiceConnected.
		bindService (new Intent (this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v( TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
	}

	void doUnbindService() {
		if(mIsBound) {
			// The BLE link is closed before unbinding, but only if the service connection has
			// already been delivered.
			if(mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v( TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		}
	}
}
