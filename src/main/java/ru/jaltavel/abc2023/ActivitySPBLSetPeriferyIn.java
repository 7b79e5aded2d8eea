/*
 * Shows and edits one setting of the selected BLE device, the assignment of input 1 kept in
 * parameter slot 127, through the bound BluetoothLeService. onCreate sets the global reply lengths
 * and characteristic, builds a single BtnParamString row and keeps it hidden until the 100 ms
 * timer sees the service connected. Packets from the service arrive through cbBLEServ in
 * ParsingAnswerServer, which updates the clock text and slot 127 and then redraws the row unless a
 * write has just set the delay flag. A choice made in the row goes to SendReqSaveParam as a
 * 12-byte write to address 300, and the row is shown as waiting. The activity binds in onResume
 * and unbinds on back navigation or in onDestroy, with mIsBound making sure doUnbindService acts
 * only once per bind.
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

public class ActivitySPBLSetPeriferyIn extends AppCompatActivity {


	public final String TAG = "ActivitySPBLSetPeriferyIn";
	private TextView mTextView;
	private String mDeviceName;
	private String mDeviceAddress;

	private boolean fl_is_connected = false;

	/**
	 * Copied into GlobalParam in onCreate. ParsingAnswerServer reads up to index 26, so a 27-byte
	 * read reply is just enough.
	 */
	private static final int LEN_WAIT_READ = 27;
	private static final int LEN_WAIT_WRITE = 1;

	private boolean flDelayRefreshStatus;

	private LinearLayout LL_SPBLSetting_List;

	AnimationDrawable mAnimation;
	Animation anim;
	Animation anim_small;


	/**
	 * Labels indexed by the value of slot 127. A value of 100 or more shows the label at value
	 * minus 100 with "(INV)" added, so 101 shows the second label plus "(INV)".
	 */
	public static final String[] AssignInStr = {
			"НЕ ИСП.",
			"ВНЕШН. БЛ.",
			"ЗАП.ПРОМЫВКИ"
	};

	private BtnParamString btnParStrAggignIn1;

	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	private int check_pos;

	/**
	 * Hook through which the service hands this activity received packets, a finish request, the
	 * connection icon state and the connected event.
	 */
	private final BluetoothLeService.InterfaceBLEServ
			cbBLEServ =
			new BluetoothLeService.InterfaceBLEServ() {
				@Override
				public void cb_SendToParse(byte[] rxmsg) {
					ParsingAnswerServer(rxmsg);
				}

				@Override
				public void cb_Finish() {
					// Unbinding first makes the service close BLE before the activity goes away.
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

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spbl_setting);

		// These globals tell the shared service which characteristic to use and how long replies
		// are. They must be set before onResume binds the service.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;

		// A Handler created here posts to the UI thread, so TimerTick can touch views even though
		// the Timer fires on its own thread every 100 ms.
		handler_tim  = new Handler() {
			public void handleMessage(Message msg) { TimerTick(); };
		};
		timer = new Timer();
		timer.schedule(new UpdateTimeTask(), 0, 100);

		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
		TV_SPBLSetting_TopNamePool.setText(mDeviceName);

		TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
		TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

		// The id 127 passed here comes back as resId in BtnParamStringCallback and also selects
		// the GlobalParam slot.
		btnParStrAggignIn1 = new BtnParamString(this, 127, "Вход 1:", 35, AssignInStr);

		LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
		LL_SPBLSetting_List.addView(btnParStrAggignIn1);
		// TimerTick makes the list visible once the service reports a connection.
		LL_SPBLSetting_List.setVisibility(View.GONE);

		GlobalParam.param[127].SetValMin(0);
		// The selector range is 0 to the number of labels, here 3.
		GlobalParam.param[127].SetValMax(AssignInStr.length);

		BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		// The registration goes through a static method on BtnParamString, so this callback object
		// receives choices made in the row.
		BtnParamString.BtnParamStringCBInit(ParamStringCB);

		// Every parameter gets the receive state before the first draw, so the row starts in the
		// matching display state, not with stale data.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

/////////////////////// Нажали кнопку назад /////////////////////////
		ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
		IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The child settings screen is left by unbinding and opening the parent screen.
				// Any exception is swallowed, so navigation failures are silent.
				try { // отключимся от устройства
					doUnbindService();

					Intent intent = new Intent(ActivitySPBLSetPeriferyIn.this, ActivitySPBLSetPerifery.class);
					startActivity(intent);
				} catch (Exception ex) {
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		try { // Эмулируем нажатие кнопки назад
			doUnbindService();

			Intent intent = new Intent(ActivitySPBLSetPeriferyIn.this, ActivitySPBLSetPerifery.class);
			startActivity(intent);
		} catch (Exception ex) {
		}

	}

	// Изменение пиктограммы для Статуса Связи
	private synchronized void IconConnectStateDisp(int state)
	{
		ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
		// State 0 starts the animated connect drawable, 1 and 2 set still images, and any other
		// value leaves the icon unchanged.
		if(state == 0) {
			IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
			mAnimation.start();
		} else if(state == 1) {
			IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if(state == 2) {
			IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

	private void AssignIn1_disp(Animation anim)
	{
		// State 2 shows the value text, state 1 hides the text and spins the wait icon forever,
		// and any other state shows "---".
		if(GlobalParam.param[127].GetState() == 2){
			if (GlobalParam.param[127].GetVal() >= 100) {
				btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal() - 100] + "(INV)");
			} else {
				btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()]);
			}
			btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[127].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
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

	private void RefreshStateParam() {
		// The animations are reloaded on each refresh, so the wait icon restarts from a fresh
		// Animation.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		AssignIn1_disp(anim);
	}

	private
	void SendReqSaveParam(int addr_elem, int value)
	{
		// Frame layout: device code, two zero bytes, the first five password bytes, then address
		// and value, each as two big-endian bytes. For address 300 that gives 0x01, 0x2C. The
		// password needs at least five bytes.
		byte [] password_bytes = GlobalParam.ble_password.getBytes();
		byte pswr_0 = password_bytes[0];
		byte pswr_1 = password_bytes[1];
		byte pswr_2 = password_bytes[2];
		byte pswr_3 = password_bytes[3];
		byte pswr_4 = password_bytes[4];

		byte [] temp ={GlobalParam.BLE_CODE_DEV_CURR,0,0,
				pswr_0,pswr_1,pswr_2,pswr_3,pswr_4,
				(byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff),
				(byte) ((value >> 8) & 0xff), (byte) (value & 0xff) };

		if (mBluetoothLeService != null)
		{
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				// The write is queued only while the link is connected, but the delay flag below
				// is set either way.
				mBluetoothLeService.ResendsetDataToQueue(temp, temp.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}

			// The delay flag makes the next reply skip one redraw, so the waiting display set by
			// the callback is not overwritten by a reply sent before the write.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	private void SetDispParam()
	{
	}

	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
		public void callingBack(int resId, int val) {
			// Only slot 127 is handled. Its value goes to device address 300, and the slot is
			// marked waiting until a later reply refreshes it.
			if(resId == 127) {
				SendReqSaveParam(300, val);
				GlobalParam.param[127].SetState(1);
				RefreshStateParam();
				AssignIn1_disp(anim);
			}
		}

		public void callingBackGoto(int resId) { }
		public void callingBackCommand(int resId, int Command) { }
		public void callingBackString(int resId, byte[] Str) { }
	}


	private void ParsingAnswerServer(byte [] rx_mess ) {
		int len = rx_mess.length;
		// The clock text is built from bytes 10, 9 and 8 in that order. The slot value comes from
		// byte 26, so replies shorter than 27 bytes would throw.
		byte state_devise = rx_mess[15]; // 15
		byte state_param_0 = rx_mess[16]; // 16 0x10
		byte state_param_1 = rx_mess[17]; // 17 0x11
		byte state_param_2 = rx_mess[18]; // 18 0x12
		byte state_param_3 = rx_mess[19]; // 19 0x13
		byte state_param_4 = rx_mess[20]; // 20 0x14

		byte state_param_5 = rx_mess[21]; // 21 0x15
		byte state_param_6 = rx_mess[22]; // 22 0x16
		byte state_param_7 = rx_mess[23]; // 23 0x17
		byte state_param_8 = rx_mess[24]; // 24 0x18
		TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
		TV_SPBLSetting_Time.setText(
				MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
						MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
						MyConvert.ConvByteToStr(rx_mess[8])
		);
		// The value is built from a zero high byte and byte 26.
		GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26])); // 26

		// Without the flag, all parameters go to the received state and the row is redrawn. With
		// the flag, this reply only clears it, and the redraw comes with the next reply.
		if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else {
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
	}

///////////////////////// Приемник команд из сервиса BLE ///////////////////////////////
	private BluetoothLeService mBluetoothLeService;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// The callback is set before OpenBLE, so the first packets from the service already
			// reach this activity.
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.OpenBLE();
			}
			// Setting mIsBounding keeps onResume from binding again while the connection is alive.
			// onPause clears it, so the next resume binds afresh.
			mIsBounding = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

	boolean mIsBound = true;
	boolean mIsBounding = false;

	private void btnFinish()
	{
		btnParStrAggignIn1.TimerCancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		if (!mIsBounding) doBindService();
		// Paired with ResendPause in onPause, so queued resends stop while the screen is not in
		// front.
		if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		fl_is_connected = false;
		mIsBounding = false;
		if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both the screen timer and the row's timer are stopped, and the activity finishes.
		// Returning to this screen therefore always goes through onCreate again.
		timer.cancel();
		btnFinish();
		Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}

	@Override
	protected  void onDestroy()
	{
		super.onDestroy();
		doUnbindService();
	}

	void doBindService() {
		Intent intent = new Intent(this, BluetoothLeService.class);
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}
	void doUnbindService() {
		if (mIsBound) {
			if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE(); // !!! удалять нельзя
			unbindService(mServiceConnection);
			// Cleared so a second call from onDestroy or back navigation does not unbind twice.
			mIsBound = false;
			Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/////////// Таймер
	private Timer timer;
	class UpdateTimeTask extends TimerTask {
		/**
		 * Runs on the Timer thread, so it only posts an empty message and leaves the view work to
		 * the handler.
		 */
		public void run() { handler_tim.sendEmptyMessage(0); }
	}

	private Handler handler_tim;

	void TimerTick() {
		if (mBluetoothLeService != null) {
			// The list is only ever made visible here and is never hidden again after a
			// disconnect.
			if (mBluetoothLeService.isConnected()) { LL_SPBLSetting_List.setVisibility(View.VISIBLE); }
		}
	}
}
