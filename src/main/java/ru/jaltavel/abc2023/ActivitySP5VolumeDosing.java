/*
 * Android screen that shows and edits three dosing parameters (slots 64, 70 and 71 of
 * GlobalParam.param) on a device reached through a bound BluetoothLeService. onCreate points
 * shared GlobalParam settings at this screen and builds three BtnParamString rows in a hidden
 * list. It also starts a 100 ms timer that reveals the list once the service reports a connection.
 * Frames from the service arrive through cbBLEServ into ParsingAnswerServer, which stores value,
 * min and max in GlobalParam.param and redraws the rows. Edits come back through
 * BtnParamStringCallback, which sends a write frame and marks the parameter as pending so its row
 * shows a spinner. The service is bound in onResume and unbound on back, destroy or a finish
 * request from the service.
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

public class ActivitySP5VolumeDosing extends AppCompatActivity {
	public final String TAG = "ActivitySP5VolumeDosing";

	/**
	 * Copied into GlobalParam in onCreate so shared code uses this screen's read and write
	 * lengths; the write length is also passed with each queued write.
	 */
	private final static int LEN_WAIT_READ = 40;
	private final static int LEN_WAIT_WRITE = 1;


	private TextView mTextView;
	AnimationDrawable mAnimation;
	private String mDeviceName;
	private String mDeviceAddress;

	private boolean fl_is_connected = false;

	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

	private int check_pos;
	private boolean flDelayRefreshStatus;

	private Handler handler_tim;
	private Timer timer;


	private BluetoothLeService mBluetoothLeService;
	/**
	 * Handed to the service in onServiceConnected; the service reports received frames, finish
	 * requests, icon state and connection through these methods.
	 */
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		public void cb_SendToParse(byte[] ibuf) {
			ParsingAnswerServer(ibuf);
		}
		public void cb_Finish() {
			// Unbinding first closes BLE and releases the connection before the activity ends.
			doUnbindService();
			finish();
		}
		public void cb_IconState(int state) {
			IconConnectStateDisp(state);
		}
		public void cb_IsConn() {
			fl_is_connected = true;
		}
	};

	Animation anim;
	Animation anim_small;
	private BtnParamString btnParStrVolumeDosing_pH;
	private BtnParamString btnParStrVolumeDosing_Cu;
	private BtnParamString btnParStrVolumeDosing_Ag;
	private LinearLayout LL_SP5Setting_List;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sp5_setting);

// переопределение глобальных переменных
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		// Set in onCreate, before onResume binds the service, so the service already sees this
		// screen's characteristic.
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VOLUME_DOSING;

		// Created on the main thread, so handleMessage and TimerTick run there and may touch
		// views; the Timer thread only posts empty messages.
		handler_tim = new Handler()	{
			@Override
			public void handleMessage(Message msg) {
				TimerTick();
			}
		};
		timer = new Timer();
		// First tick at once, then every 100 ms until onStop cancels the timer.
		timer.schedule(new ActivitySP5VolumeDosing.UpdateTimeTask(), 0, 100);

		// GlobalParam.BLE_Sel_Device must already be set by the calling screen, or this line
		// throws.
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
		TV_SP5Setting_TopNamePool.setText(mDeviceName);
		TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
		TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

		// The number given to each row is the parameter index it later reports as map_ind in
		// BtnParamStringCallback.
		btnParStrVolumeDosing_pH = new BtnParamString(this, 64, "pH, л/10м3/сут:",2);
		btnParStrVolumeDosing_Cu = new BtnParamString(this, 70, "Cu, гр/10м3/сут:",2);
		btnParStrVolumeDosing_Ag = new BtnParamString(this, 71, "Ag, гр/10м3/сут:",2);

		LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
		LL_SP5Setting_List.addView(btnParStrVolumeDosing_pH);
		LL_SP5Setting_List.addView(btnParStrVolumeDosing_Cu);
		LL_SP5Setting_List.addView(btnParStrVolumeDosing_Ag);
        // Hidden until TimerTick finds the service connected.
        LL_SP5Setting_List.setVisibility(View.GONE);


		BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		BtnParamString.BtnParamStringCBInit(ParamStringCB);


		// All parameter states are set through GlobalParam before the first draw, so the rows
		// render from that state.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();


		ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
		IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unbinds and starts the service menu screen; this activity ends through the
				// finish call in onStop.
				try {
					doUnbindService();
					Intent intent = new Intent(ActivitySP5VolumeDosing.this, ActivitySP5Service.class);
					startActivity(intent);
				} catch (Exception ignored) {
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent intent = new Intent(ActivitySP5VolumeDosing.this, ActivitySP5Service.class);
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}


	/**
	 * State 0 starts the animated icon, 1 shows connecting, 2 shows connected; any other value
	 * leaves the icon unchanged.
	 */
	private synchronized void IconConnectStateDisp(int state) {
		ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);

		if (state == 0) {	// not connect
			IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
			mAnimation.start();
		} else if (state == 1) {	// connecting
			IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if (state == 2) {	// connect
			IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}


	/**
	 * State 2 shows the stored value, state 1 hides it behind an endlessly spinning wait icon, and
	 * any other state shows the "-.-" placeholder. The Cu and Ag methods below follow the same
	 * rule for slots 70 and 71.
	 */
	private void VolumeDosing_pH_disp(Animation anim) {
		if (GlobalParam.param[64].GetState() == 2) {
			btnParStrVolumeDosing_pH.getTVParamVal().setText(GlobalParam.param[64].GetValStr());
			btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[64].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_pH.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
		}
	}

	private void VolumeDosing_Cu_disp(Animation anim) {
		if (GlobalParam.param[70].GetState() == 2) {
			btnParStrVolumeDosing_Cu.getTVParamVal().setText(GlobalParam.param[70].GetValStr());
			btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cu.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[70].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_Cu.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_Cu.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_Cu.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Cu.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cu.getIVParamVal_wait().clearAnimation();
		}
	}

	private void VolumeDosing_Ag_disp(Animation anim) {
		if (GlobalParam.param[71].GetState() == 2) {
			btnParStrVolumeDosing_Ag.getTVParamVal().setText(GlobalParam.param[71].GetValStr());
			btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Ag.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[71].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_Ag.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_Ag.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_Ag.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Ag.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Ag.getIVParamVal_wait().clearAnimation();
		}
	}





	private void RefreshStateParam() {
		// A fresh animation is loaded on each call and the same instance is passed to all three
		// rows.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		VolumeDosing_pH_disp(anim);
		VolumeDosing_Cu_disp(anim);
		VolumeDosing_Ag_disp(anim);
	}






	/**
	 * Builds a 12-byte frame: device code, two zero bytes, the first five password bytes, then
	 * address and value as big-endian 16-bit numbers. For example, address 3430 (0x0D66) with
	 * value 500 (0x01F4) ends in 0x0D, 0x66, 0x01, 0xF4. Only the low 16 bits of each number are
	 * sent, and a password shorter than five bytes throws.
	 */
	private void SendReqSaveParam(int paramAddr, int paramVal) {
		byte[] message;
		// Формирование маркера
		byte[] str_passw = GlobalParam.ble_password.getBytes();
		byte ch0 = str_passw[0];
		byte ch1 = str_passw[1];
		byte ch2 = str_passw[2];
		byte ch3 = str_passw[3];
		byte ch4 = str_passw[4];

		message = new byte[]{
				GlobalParam.BLE_CODE_DEV_CURR,
				(byte) 0x00,
				(byte) 0x00,
				ch0, ch1, ch2, ch3, ch4,
				(byte) ((paramAddr >> 8) & 0xff),
				(byte) (paramAddr & 0xff),
				(byte) ((paramVal >> 8) & 0xff),
				(byte) (paramVal & 0xff)
		};
		// The write is queued only while connected, but the delay flag is set whenever the service
		// exists, so the next received frame skips its redraw.
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(message, message.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}



	private void SetDispParam() {}


	/**
	 * Runs on the Timer's own thread, so it only posts to handler_tim.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}


	// выполняется 1 раз в 100мс
	void TimerTick() {
		// Once shown, the list is not hidden again by this method.
		if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
				LL_SP5Setting_List.setVisibility(View.VISIBLE);
		}
	}



// Обработчик приема
//************************************************************************************************************
	private void ParsingAnswerServer(byte[] rx_mess) {
		int mess_len = rx_mess.length;

		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

	    byte temp1_5s = rx_mess[15];
	    byte temp1_5m = rx_mess[16];
	    byte temp2_5s = rx_mess[17];
	    byte temp2_5m= rx_mess[18];
		byte temp3_5s = rx_mess[19];
		byte temp3_5m= rx_mess[20];

		TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
		String str1 = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);
		TV_SP5Setting_Time.setText(str1);

		GlobalParam.param[64].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
		GlobalParam.param[64].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
		GlobalParam.param[64].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));
		GlobalParam.param[70].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
		GlobalParam.param[70].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
		GlobalParam.param[70].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
		GlobalParam.param[71].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
		GlobalParam.param[71].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
		GlobalParam.param[71].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

		// After a write, the first frame stores the values but keeps the rows as they are and
		// clears the flag. The following frame marks all states through SetParamStateAllYes and
		// redraws, so a pending spinner lasts at least one extra frame.
		if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		} else {
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
	}



	/**
	 * Stops each row's own timer; called from onStop.
	 */
	private void btnFinish() {
		btnParStrVolumeDosing_pH.TimerCancel();
		btnParStrVolumeDosing_Cu.TimerCancel();
		btnParStrVolumeDosing_Ag.TimerCancel();
	}


	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// mIsBounding becomes true only in onServiceConnected and onPause clears it, so every
		// resume calls doBindService again.
		if (!mIsBounding) doBindService();

		if (mBluetoothLeService != null) mBluetoothLeService.ResendResume();
	}

	/**
	 * mIsBound guards doUnbindService, so after the first call further unbind calls do nothing
	 * until the next bind.
	 */
	boolean mIsBound = true;
	boolean mIsBounding = false;
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
		mIsBounding = false;
		if (mBluetoothLeService != null) mBluetoothLeService.ResendPause();
	}

	protected void onStop() {
		super.onStop();
		// The activity finishes whenever it stops, so coming back always goes through onCreate
		// again.
		timer.cancel();
		btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
        // A no-op if the back button or cb_Finish has already unbound.
        doUnbindService();
	}

	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

		@Override
		public void callingBackGoto(int map_ind) {

		}
		@Override
		public void callingBackCommand(int map_ind, int command) {

		}

		@Override
		public void callingBack(int map_ind, int data) {
			int paramVal = data;

			// Row index to device address: 64 to 3430, 70 to 3481, 71 to 3482; any other index is
			// ignored. State 1 keeps the row spinning until a later frame marks it received.
			if (map_ind == 64) {
				SendReqSaveParam(3430, paramVal);
				GlobalParam.param[64].SetState(1);
				RefreshStateParam();
				VolumeDosing_pH_disp(anim);

			} else if (map_ind == 70) {
				SendReqSaveParam(3481, paramVal);
				GlobalParam.param[70].SetState(1);
				RefreshStateParam();
				VolumeDosing_Cu_disp(anim);

			} else if (map_ind == 71) {
				SendReqSaveParam(3482, paramVal);
				GlobalParam.param[71].SetState(1);
				RefreshStateParam();
				VolumeDosing_Ag_disp(anim);
			}
		}

		@Override
		public void callingBackString(int map_ind, byte[] data) {

		}	};



	/**
	 * mIsBound is set as soon as the bind is requested, before onServiceConnected delivers the
	 * service.
	 */
	void doBindService() {
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doUnbindService() {
		if (mIsBound) {
			// BLE is closed before unbinding, so the link is shut even if the service itself keeps
			// running.
			if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
			// Detach our existing connection.
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast works only for the local binder of a service in the same process. The
			// callback is registered before OpenBLE so events from opening already reach this
			// activity.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Nulling the reference makes SendReqSaveParam and TimerTick skip their service calls.
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

}
