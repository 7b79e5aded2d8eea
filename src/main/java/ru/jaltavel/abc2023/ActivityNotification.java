/*
 * Shows and edits four string settings of the selected Bluetooth LE device: a device name and
 * three e-mail addresses. onCreate points the global read and write settings at this screen,
 * builds the four edit rows in a hidden list and binds BluetoothLeService on resume. A 100 ms
 * timer reveals the list once the service reports a connection. Each incoming answer is unpacked
 * by ParsingAnswerServer into GlobalParam.param[145..148] and redrawn, while an edited row is sent
 * as a write request and shown with a spinner until a later answer refreshes it.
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
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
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

public class ActivityNotification extends AppCompatActivity {

	public final String TAG = ActivityNotification.class.getSimpleName();

	private String mLastAct;

	/**
	 * Minimum answer length ParsingAnswerServer accepts; the last string field spans bytes 172 to
	 * 221, so 222 is exactly the end of it.
	 */
	private static final int LEN_WAIT_READ = 222;
	private static final int LEN_WAIT_WRITE = 1;

	private String mDeviceName;
	private String mDeviceAddress;
	private TextView mTextView;

	private Timer timer;
	private Handler handler_tim;

	private int check_pos;

	private boolean fl_is_connected = false;

	private LinearLayout LL_DozBoxSetting_List;

	private BtnParamString btnParStrDevName;
	private BtnParamString btnParStrEmail1;
	private BtnParamString btnParStrEmail2;
	private BtnParamString btnParStrEmail3;

	Animation anim;
	Animation anim_small;
	AnimationDrawable mAnimation;

	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

	private BluetoothLeService mBluetoothLeService;
	private boolean flDelayRefreshStatus;

	/**
	 * Routes service events into the activity: answers go to the parser, a finish request unbinds
	 * and closes the screen, icon codes go to IconConnectStateDisp, and a connect event raises
	 * fl_is_connected, which onPause clears again.
	 */
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		@Override
		public void cb_SendToParse(byte[] mess) {
			ParsingAnswerServer(mess);
		}
		@Override
		public void cb_Finish() {
			doUnbindService();
			finish();
		}
		@Override
		public void cb_IconState(int val) {
			IconConnectStateDisp(val);
		}
		@Override
		public void cb_IsConn() {
			fl_is_connected = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doz_box_setting);

		mLastAct = getIntent().getStringExtra("lastActivity");      // activity


		// Published through GlobalParam so the service expects this screen's answer length, write
		// length and characteristic rather than another screen's.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR =LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_NOTIFICATION;

		// The Handler is created on the thread running onCreate, so TimerTick runs there and may
		// touch views, while UpdateTimeTask only posts an empty message from the Timer thread.
		handler_tim = new Handler() {
			public void handleMessage(Message msg) {
				TimerTick();
			}
		};
		timer = new Timer();
		timer.schedule(new UpdateTimeTask(), 0, 100L);

		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
		TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

		TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
		TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);


		// The name row accepts letters, digits, '.', '_' and '-', and the e-mail rows also accept
		// '@'; each LengthFilter of 50 matches the 50-byte field that ParsingAnswerServer reads
		// back.
		btnParStrDevName = new BtnParamString(this, 145, "Имя устройства:", 20, DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz._-"), 128, new InputFilter[]{new InputFilter.LengthFilter(50),});
		btnParStrEmail1 = new BtnParamString(this, 146, "E-mail 1:", 20, DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz._-@"), 128, new InputFilter[]{new InputFilter.LengthFilter(50),});
		btnParStrEmail2 = new BtnParamString(this, 147, "E-mail 2:", 20, DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz._-@"), 128, new InputFilter[]{new InputFilter.LengthFilter(50),});
		btnParStrEmail3 = new BtnParamString(this, 148, "E-mail 3:", 20, DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz._-@"), 128, new InputFilter[]{new InputFilter.LengthFilter(50),});

		LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
		LL_DozBoxSetting_List.addView(btnParStrDevName);
		LL_DozBoxSetting_List.addView(btnParStrEmail1);
		LL_DozBoxSetting_List.addView(btnParStrEmail2);
		LL_DozBoxSetting_List.addView(btnParStrEmail3);
		// Stays hidden until TimerTick sees a connected service; nothing here hides it again.
		LL_DozBoxSetting_List.setVisibility(View.GONE);

		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

		// Sets every parameter state in GlobalParam before the first draw, so the rows start from
		// that state rather than from whatever an earlier screen left.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

		ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
		IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unbinding before starting ActivityRemoteControl closes the BLE link; any
				// exception is caught and dropped, leaving this screen in place.
				try {
					doUnbindService();
					Intent intent = new Intent(ActivityNotification.this, ActivityRemoteControl.class);
					intent.putExtra("lastActivity", mLastAct);      // activity
					startActivity(intent);
				} catch (Exception ex) {
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent intent = new Intent(ActivityNotification.this, ActivityRemoteControl.class);
			intent.putExtra("lastActivity", mLastAct);      // activity
			startActivity(intent);
		} catch (Exception ex) {
		}
	}

	/**
	 * Code 0 starts the frame animation, which needs anim_connect to be an animation drawable for
	 * the cast; 1 and 2 set static images, and any other code leaves the icon unchanged.
	 */
	private synchronized void IconConnectStateDisp(int val) {
		ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
		if (val == 0) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
			mAnimation.start();
		} else if (val == 1) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if (val == 2) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

	/**
	 * State 2 shows the received text, state 1 hides the text and spins the wait image, and any
	 * other state shows dashes; clearAnimation stops a spinner left from state 1.
	 */
	private void DevName_disp(Animation anim) {

		if (GlobalParam.param[145].GetState() == 2) { // value received
			btnParStrDevName.getTVParamVal().setText(GlobalParam.param[145].GetValString());
			btnParStrDevName.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDevName.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDevName.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[145].GetState() == 1) { // waiting
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDevName.getIVParamVal_wait().startAnimation(anim);
			btnParStrDevName.getTVParamVal().setVisibility(View.GONE);
			btnParStrDevName.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else { // no value
			btnParStrDevName.getTVParamVal().setText("-----");
			btnParStrDevName.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDevName.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDevName.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Same three-state display as DevName_disp, for parameter 146 and the first e-mail row.
	 */
	private void Email1_disp(Animation anim) {

		if (GlobalParam.param[146].GetState() == 2) { // value received
			btnParStrEmail1.getTVParamVal().setText(GlobalParam.param[146].GetValString());
			btnParStrEmail1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrEmail1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrEmail1.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[146].GetState() == 1) { // waiting
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrEmail1.getIVParamVal_wait().startAnimation(anim);
			btnParStrEmail1.getTVParamVal().setVisibility(View.GONE);
			btnParStrEmail1.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else { // no value
			btnParStrEmail1.getTVParamVal().setText("-----");
			btnParStrEmail1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrEmail1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrEmail1.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Same three-state display, for parameter 147 and the second e-mail row.
	 */
	private void Email2_disp(Animation anim) {

		if (GlobalParam.param[147].GetState() == 2) { // value received
			btnParStrEmail2.getTVParamVal().setText(GlobalParam.param[147].GetValString());
			btnParStrEmail2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrEmail2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrEmail2.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[147].GetState() == 1) { // waiting
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrEmail2.getIVParamVal_wait().startAnimation(anim);
			btnParStrEmail2.getTVParamVal().setVisibility(View.GONE);
			btnParStrEmail2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else { // no value
			btnParStrEmail2.getTVParamVal().setText("-----");
			btnParStrEmail2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrEmail2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrEmail2.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Same three-state display, for parameter 148 and the third e-mail row.
	 */
	private void Email3_disp(Animation anim) {

		if (GlobalParam.param[148].GetState() == 2) { // value received
			btnParStrEmail3.getTVParamVal().setText(GlobalParam.param[148].GetValString());
			btnParStrEmail3.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrEmail3.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrEmail3.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[148].GetState() == 1) { // waiting
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrEmail3.getIVParamVal_wait().startAnimation(anim);
			btnParStrEmail3.getTVParamVal().setVisibility(View.GONE);
			btnParStrEmail3.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else { // no value
			btnParStrEmail3.getTVParamVal().setText("-----");
			btnParStrEmail3.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrEmail3.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrEmail3.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Reloads the rotate animations on every call and redraws all four rows from GlobalParam.param
	 * states.
	 */
	private void RefreshStateParam() {

		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		DevName_disp(anim);
		Email1_disp(anim);
		Email2_disp(anim);
		Email3_disp(anim);
	}

	/**
	 * Builds a 12-byte write: device code, two zero bytes, the first five password bytes, then
	 * address and value big-endian. For address 3756 and value 300, bytes 8..11 are 0x0E, 0xAC,
	 * 0x01, 0x2C. The password must be at least five bytes long or indexing throws.
	 */
	private void SendReqSaveParam(int addr_elem, int value) {
		byte[] data; // байты на отправку
		byte[] str_passw;

		str_passw = GlobalParam.ble_password.getBytes();

		data = new byte[12];
		data[0] = GlobalParam.BLE_CODE_DEV_CURR;
		data[1] = 0x00;
		data[2] = 0x00;

		data[3] = str_passw[0];
		data[4] = str_passw[1];
		data[5] = str_passw[2];
		data[6] = str_passw[3];
		data[7] = str_passw[4];

		data[8] = (byte) ((addr_elem >> 8) & 0xff); // адрес старший !!!!
		data[9] = (byte) (addr_elem & 0xff);        // адрес младший
		data[10] = (byte) ((value >> 8) & 0xff);    // значение старший
		data[11] = (byte) (value & 0xff);           // значение младший

		// The packet is queued only while connected, but the delay flag is raised whenever the
		// service is bound, so the next answer's refresh is skipped either way.
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(
						data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR,
						MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	/**
	 * Same header as SendReqSaveParam but with 0x01 in byte 2, and the raw string bytes follow the
	 * address instead of a two-byte value; a 5-byte name gives a 15-byte packet.
	 */
	private void SendReqSaveParamString(int addr_elem, byte[] value) {
		byte[] data; // байты на отправку
		byte[] str_passw;

		str_passw = GlobalParam.ble_password.getBytes();

		data = new byte[10 + value.length];
		int ptr = 0;
		data[0 + ptr] = GlobalParam.BLE_CODE_DEV_CURR;
		data[1 + ptr] = 0x00;
		data[2 + ptr] = 0x01;

		data[3 + ptr] = str_passw[0];
		data[4 + ptr] = str_passw[1];
		data[5 + ptr] = str_passw[2];
		data[6 + ptr] = str_passw[3];
		data[7 + ptr] = str_passw[4];

		data[8 + ptr] = (byte) ((addr_elem >> 8) & 0xff); // адрес старший !!!!
		data[9 + ptr] = (byte) (addr_elem & 0xff);        // адрес младший

		ptr = 10;
		for (int i = 0; i < value.length; i++) {
			data[i + ptr] = value[i];
		}
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	private void SetDispParam() {
	}

	/**
	 * Called every 100 ms through handler_tim.
	 */
	void TimerTick() {
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.isConnected()) {
				LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Answers shorter than 222 bytes are ignored. The time text joins bytes 10, 9 and 8 with
	 * colons, and four 50-byte fields at offsets 22, 72, 122 and 172 fill parameters 145 to 148.
	 */
	private void ParsingAnswerServer(byte[] rx_mess)
	{
		int ptr;

		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		if (mess_len < LEN_WAIT_READ) {
			return;
		}

		byte b_TR_IN = rx_mess[15];
		byte b_TR_OUT = rx_mess[16];

		byte b_M1 = rx_mess[17];
		byte b_M2 = rx_mess[18];
		byte b_SYNC = rx_mess[19];
		byte b_SOUND = rx_mess[20];

		TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
		TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

		// 50 bytes per string field; the extra trailing byte stays zero
		ptr = 22;
		byte[] data50 = new byte[51];
		// Each copy overwrites all 50 bytes of the reused buffer, so no bytes of the previous
		// field remain.
		for (int i = 0; i < 50; i++)
			data50[i] = rx_mess[ptr + i];
		GlobalParam.param[145].SetValString(MyConvert.ConvBytesToStr(data50));

		ptr = 72;
		for (int i = 0; i < 50; i++)
			data50[i] = rx_mess[ptr + i];
		GlobalParam.param[146].SetValString(MyConvert.ConvBytesToStr(data50));

		ptr = 122;
		for (int i = 0; i < 50; i++)
			data50[i] = rx_mess[ptr + i];
		GlobalParam.param[147].SetValString(MyConvert.ConvBytesToStr(data50));

		ptr = 172;
		for (int i = 0; i < 50; i++)
			data50[i] = rx_mess[ptr + i];
		GlobalParam.param[148].SetValString(MyConvert.ConvBytesToStr(data50));

		// After a write the flag is set, so the first answer that follows only clears it and keeps
		// the waiting spinners; the answer after that marks all states and redraws with the stored
		// values.
		if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		} else {
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
	}

	/**
	 * Stops the timers held by the four rows; called from onStop together with the activity's own
	 * timer.
	 */
	private void btnFinish() {
		btnParStrDevName.TimerCancel();
		btnParStrEmail1.TimerCancel();
		btnParStrEmail2.TimerCancel();
		btnParStrEmail3.TimerCancel();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// onPause clears mIsBounding, so every resume binds again and OpenBLE runs again in
		// onServiceConnected.
		if (!mIsBounding) {
			doBindService();
		}
		if (mBluetoothLeService != null) {
			mBluetoothLeService.ResendResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		fl_is_connected = false;
		mIsBounding = false;

		if (mBluetoothLeService != null) {
			mBluetoothLeService.ResendPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled Timer cannot be rescheduled, and finish follows, so a stopped screen is
		// closed instead of being resumed.
		timer.cancel();
		btnFinish();

		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Safe to reach after an earlier unbind because mIsBound guards the second call.
		doUnbindService();
	}

	/**
	 * mIsBound guards unbinding, while mIsBounding records that onServiceConnected has run and is
	 * cleared in onPause and on disconnect.
	 */
	boolean mIsBound = true;
	boolean mIsBounding = false;

	void doBindService() {
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;

		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	/**
	 * Closes the BLE link before unbinding; repeated calls do nothing until doBindService sets
	 * mIsBound again.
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
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.OpenBLE();
			}
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Later calls check mBluetoothLeService for null before use, except in
			// ParsingAnswerServer.
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

	/**
	 * Runs on the Timer thread and only posts to handler_tim, so view work stays on the handler's
	 * thread.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}

	/**
	 * Only string edits are acted on; the other row events are ignored.
	 */
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

		@Override
		public void callingBack(int code, int val) {
		}

		@Override
		public void callingBackCommand(int type_obj, int code) {
		}

		@Override
		public void callingBackGoto(int code) {
		}

		/**
		 * Maps row codes 145..148 to device addresses 3756..3759 (code plus 3611), sends the
		 * bytes, marks the parameter as waiting and redraws so its spinner appears at once; codes
		 * outside that range do nothing.
		 */
		@Override
		public void callingBackString(int code, byte[] val) {
			if (code == 145) {
				SendReqSaveParamString(3756, val);
				GlobalParam.param[145].SetState(1); // ожидание
				RefreshStateParam();
				DevName_disp(anim);
			} else if (code == 146) {
				SendReqSaveParamString(3757, val);
				GlobalParam.param[146].SetState(1); // ожидание
				RefreshStateParam();
				Email1_disp(anim);
			} else if (code == 147) {
				SendReqSaveParamString(3758, val);
				GlobalParam.param[147].SetState(1); // ожидание
				RefreshStateParam();
				Email2_disp(anim);
			} else if (code == 148) {
				SendReqSaveParamString(3759, val);
				GlobalParam.param[148].SetState(1); // ожидание
				RefreshStateParam();
				Email3_disp(anim);
			}
		}
	}


}
