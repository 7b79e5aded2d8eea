/*
 * Shows a peripheral-settings menu for the selected Bluetooth LE device and keeps the menu hidden
 * until the bound BluetoothLeService reports a connection. onCreate writes the active
 * characteristic and expected reply lengths into GlobalParam, builds two menu entries and starts a
 * 100 ms Timer. onResume then binds the service, which sends received frames, connection-icon
 * states and finish requests back through cbBLEServ. On each timer tick the Timer thread posts to
 * a main-thread Handler, and TimerTick reveals the menu once the service is connected. Leaving
 * through the back button or a menu entry unbinds the service before starting the next activity,
 * and onStop cancels the timer and finishes the activity.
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

public class ActivitySP3SetPerifery extends AppCompatActivity {
	public final String TAG = "ActivitySP3SetPerifery";

	/**
	 * Copied into GlobalParam in onCreate; the write length is later passed as the wait length in
	 * SendReqSaveParam.
	 */
	private final static int LEN_WAIT_READ = 22;
	private final static int LEN_WAIT_WRITE = 1;

	private BluetoothLeService mBluetoothLeService;

	private String mDeviceAddress;
	private String mDeviceName;

	private boolean flDelayRefreshStatus;
	AnimationDrawable mAnimation;
	Animation anim, anim_small;
	private boolean  fl_is_connected = false;
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	private Timer timer = null;
	private int check_pos;
	private Handler handler_tim;
	private TextView mTextView;
	private BtnParamString btnParStrSetPefiferyIn;
	private BtnParamString btnParStrSetPefiferyOut;
	private LinearLayout LL_SP3Setting_List;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sp3_setting);

		// These shared values are written in onCreate, before onResume binds the service, so they
		// are already set when the connection opens.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY;

		// The no-argument Handler attaches to the looper of the thread that creates it, here the
		// main thread, so TimerTick can touch views even though the Timer fires on its own thread.
		handler_tim = new Handler() {
			public void handleMessage(Message msg)
			{
				TimerTick();
			}
		};
		timer = new Timer();
		// The first tick fires at once, then one every 100 ms, until onStop cancels the timer.
		timer.schedule(new UpdateTimeTask(), 0, 100);  // Таймер 100ms

		// Set Device Info
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

		GlobalParam.currDeviceAddress = mDeviceAddress;	//ble address текущей панели

		TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
		TV_SP3Setting_TopNamePool.setText(mDeviceName);
		TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
		TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

		String str_s = "НАЗНАЧЕНИЕ ВХОДОВ";
		// The ids 30 and 31 given here are the values callingBackGoto compares to choose which
		// screen to open.
		btnParStrSetPefiferyIn = new BtnParamString(ActivitySP3SetPerifery.this, 30, str_s, 0);
		str_s = "НАЗНАЧЕНИЕ ВЫХОДОВ";
		btnParStrSetPefiferyOut = new BtnParamString(ActivitySP3SetPerifery.this, 31, str_s, 0);
		LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);
		LL_SP3Setting_List.addView(btnParStrSetPefiferyIn);
		LL_SP3Setting_List.addView(btnParStrSetPefiferyOut);
		// Stays hidden until TimerTick finds a connected service.
		LL_SP3Setting_List.setVisibility(View.GONE);
		BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		// The callback is registered through a static call on BtnParamString, so button navigation
		// events arrive in BtnParamStringCallback.
		BtnParamString.BtnParamStringCBInit(ParamStringCB);

		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

		//************* Нажать Выход
		ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
		IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Unbinding first lets CloseBLE run before the next screen starts; any
					// exception is swallowed and the screen stays put.
					doUnbindService();
					Intent intent = new Intent(ActivitySP3SetPerifery.this, ActivitySP3Service.class);
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});

	}//onCreate

	//---------------------------------------------------------------------------
	// Системная кнопка назад
	@Override
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent intent = new Intent(ActivitySP3SetPerifery.this, ActivitySP3Service.class);
			startActivity(intent);
		} catch (Exception e) {
		}
	}//onBackPressed

	/**
	 * State 0 starts the animated icon, 1 shows connecting, 2 shows connected; any other value
	 * leaves the background unchanged.
	 */
	private synchronized void IconConnectStateDisp(int state) {
		ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
		if (state == 0) {
			IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_SP3Setting_StateConnect.getBackground();
			mAnimation.start();
		}
		else if (state == 1)
			IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
		else if (state == 2)
			IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
	}
	//=================================================================================================================
	//-----------------------------------------------------------------------------
	// Обновляем состояние параметров
	private void RefreshStateParam(){
		// Only reloads the two rotation animations; nothing here starts them.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

	}

	//=================================================================================================================
	// Готовим данные и посылаем запрос ресурса записи
	private void SendReqSaveParam(int addr_elem, int value){
		byte[] pass_byte;
		byte[] data;

		// The frame copies the first five password bytes, so a password whose encoded length is
		// under five bytes throws ArrayIndexOutOfBoundsException.
		pass_byte = GlobalParam.ble_password.getBytes();

		// Twelve bytes: device code, two zero bytes, five password bytes, then address and value,
		// each as big-endian 16 bits; for example addr 258 gives 0x01,0x02 and value 1000 gives
		// 0x03,0xE8, and bits above 16 are dropped.
		data = new byte[]{
				GlobalParam.BLE_CODE_DEV_CURR,
				0x00,0x00,
				pass_byte[0],pass_byte[1],pass_byte[2],pass_byte[3],pass_byte[4],
				(byte)((addr_elem >> 8) & 0xFF),(byte)(addr_elem & 0xFF),
				(byte)((value >> 8) & 0xFF),(byte)(value & 0xFF)
		};

		if (mBluetoothLeService != null) {
			// The frame is queued only while the link is connected, but the delay flag below is
			// set whenever a service reference exists.
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// The next ParsingAnswerServer call then skips its refresh once and clears the flag.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}


	//=================================================================================================================
	private void SetDispParam(){
	}
	//=================================================================================================================
	// Таймер 100мс
	void TimerTick(){
		// Only ever makes the list visible; nothing here hides it again after a disconnect.
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.isConnected()) {
				LL_SP3Setting_List.setVisibility(View.VISIBLE);
			}
		}
	}


	//=================================================================================================================
	// Здесь приходит ответ от сервера (символ как массив приходит)
	//=================================================================================================================
	private void ParsingAnswerServer(byte[] rx_mess) {
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// These reads need at least 21 bytes, so a shorter frame throws before anything is shown.
		byte b1 = rx_mess[15];
		byte b2 = rx_mess[16];
		byte b3 = rx_mess[17];
		byte b4 = rx_mess[18];
		byte b5 = rx_mess[19];
		byte b6 = rx_mess[20];

		TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
		// The text is built from bytes 10, 9 and 8, in that order, joined by colons.
		TV_SP3Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

		// With the flag clear, every parameter is marked and the view refreshed; with it set, this
		// answer only clears the flag, so the first answer after a write does not refresh.
		if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		} else {
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
	}

	//=================================================================================================================
	private void btnFinish(){
		// Stops the timers held by both menu entries; called from onStop.
		btnParStrSetPefiferyIn.TimerCancel();
		btnParStrSetPefiferyOut.TimerCancel();
	}
	//=================================================================================================================
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		// onPause clears mIsBounding, so each resume calls doBindService again; ResendResume runs
		// only when a service reference is already held.
		if (mIsBounding == false) {
			doBindService();
		}
		if (mBluetoothLeService != null) {
			mBluetoothLeService.ResendResume();
		}

	}

	//=================================================================================================================
	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		fl_is_connected=false;
		mIsBounding = false;
		if (mBluetoothLeService != null) {
			mBluetoothLeService.ResendPause();
		}

	}

	//=================================================================================================================
	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled Timer cannot be rescheduled; that is acceptable because the activity
		// finishes right after and a new instance builds a new timer.
		timer.cancel();    // закрыть таймер
		btnFinish();    //Закрываем кнопки
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		// Finishing in onStop means leaving the screen ends it, and coming back goes through
		// onCreate again.
		finish();
	}

	//=================================================================================================================
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// doUnbindService checks mIsBound, so a call here after a back press or menu jump does
		// nothing.
		doUnbindService();

	}

	//=================================================================================================================
	// сервис как интерфейс
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		@Override
		public void cb_SendToParse(byte[] dat) {
			ParsingAnswerServer(dat);
		}

		@Override
		public void cb_Finish() {
			doUnbindService();
			finish();
		}

		@Override
		public void cb_IconState(int par) {
			IconConnectStateDisp(par);
		}

		@Override
		public void cb_IsConn() {
			// Cleared again in onPause.
			fl_is_connected=true;
		}
	};


	//=================================================================================================================
	boolean mIsBound = true;

	/**
	 * True once onServiceConnected has run; cleared on disconnect and in onPause.
	 */
	boolean mIsBounding = false;

	//=================================================================================================================
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast works only for a binder returned by BluetoothLeService in this process; the
			// callback is set before OpenBLE so events raised while opening already reach this
			// screen.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.OpenBLE();
			}
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes TimerTick and SendReqSaveParam skip the service until
			// it connects again.
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

	//=================================================================================================================
	void doBindService() {
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
	}

	//=================================================================================================================
	void doUnbindService() {
		if (mIsBound) {

			if (mBluetoothLeService != null) {
				// The link is closed before unbinding, while the service reference is still
				// usable.
				mBluetoothLeService.CloseBLE();
			}

			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
		}
	}

	//============= Таймер 100мс  =========================================================

	class UpdateTimeTask extends TimerTask {
		public void run() {
			// Runs on the Timer thread and only posts a message, so the work happens in the
			// Handler on the main thread.
			handler_tim.sendEmptyMessage(0);
		}
	}

	//=============================================================================================================
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
		@Override
		public void callingBack(int btn, int par) {
		}

		@Override
		public void callingBackCommand(int btn, int par) {        }

		@Override
		public void callingBackString(int btn, byte[] par) {        }

		@Override
		public void callingBackGoto(int par) {
			// Id 30 opens the inputs screen and 31 the outputs screen; any other id is ignored,
			// and the service is unbound before either screen starts.
			if (par == 30) {
				doUnbindService();
				Intent intent = new Intent(ActivitySP3SetPerifery.this, ActivitySP3SetPeriferyIn.class);
				startActivity(intent);
			} else if (par == 31) {
				doUnbindService();
				Intent intent = new Intent(ActivitySP3SetPerifery.this, ActivitySP3SetPeriferyOut.class);
				startActivity(intent);
			}
		}
	}



}
