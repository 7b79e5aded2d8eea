/*
 * Shows one device setting, the pH display on/off flag kept as parameter 157, and sends the user's
 * changes to the device over BLE. Each resume binds BluetoothLeService and registers cbBLEServ, so
 * incoming packets reach ParsingAnswerServer, which stores the time and parameter 157 and then
 * redraws the button. A change made on the button arrives in BtnParamStringCallback, which queues
 * a write through SendReqSaveParam and marks the parameter as waiting. A 100 ms Timer, relayed
 * through a Handler to the UI thread, shows the list once the service is connected. Parameter
 * values and states are shared through GlobalParam.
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

//==============================================
// Основное окно отображения параметров
public class ActivitySP5ViewParam extends AppCompatActivity
{
    public final String TAG = "ActivitySP5ViewParam";

	/**
	 * anim is reloaded on every RefreshStateParam call and spins the button's wait icon.
	 */
	Animation anim, anim_small;
	/**
	 * Frame animation started only for connection state 0.
	 */
	AnimationDrawable mAnimation;

	private TextView mTextView;

	private Timer timer;
	/**
	 * Created in onCreate on the main thread, so TimerTick runs there even though the Timer fires
	 * on its own thread.
	 */
	private Handler handler_tim;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * Set by cb_IsConn and cleared in onPause.
	 */
	private boolean fl_is_connected = false;
	private String mDeviceAddress;
	private String mDeviceName;

	private int check_pos;
	private ArrayList<CheckBox> check_box_list = new ArrayList<>();

	private BtnParamString btnParStrViev_pH_En;

	private boolean flDelayRefreshStatus;

	/**
	 * Both lengths are copied to GlobalParam in onCreate; the write length is passed back in
	 * SendReqSaveParam.
	 */
	private static final int LEN_WAIT_READ = 23;	// длина wait-символа при приеме
	private static final int LEN_WAIT_WRITE = 1;	// длина wait-символа при записи

	private LinearLayout LL_SP5Setting_List;

	// задача таймера: отправляет сообщение в handler_tim
	class UpdateTimeTask extends TimerTask {
		/**
		 * Runs on the Timer thread, so it only posts message 0 and touches no views.
		 */
		public void run()
		{handler_tim.sendEmptyMessage(0);}
	}

	/**
	 * State 0 starts an animated icon, while 1 and 2 set still images; any other value leaves the
	 * icon as it was.
	 */
	private synchronized void IconConnectStateDisp(int state)
	{
		ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect); // иконка состояния подключения
		if (state == 0)
		{
			IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			// After setBackgroundResource the background is the drawable from the resource, which
			// is cast so its frames can be started.
			mAnimation =(AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
			mAnimation.start();
		}
		else if ((state == 1))
		{ IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting); } // белый кружок
		else if (state == 2)
		{ IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect); } // зеленая галочка
	}	// IconConnectStateDisp

	//----------------------------------------------
	// Интерфейс, через который получаем данные от класса BLEServ
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

		public void cb_SendToParse(byte[] val) {
			ParsingAnswerServer(val);
		}

		// Unbinds before finishing so the service connection is released while the activity still
		// exists.
		public void cb_Finish() {
			doUnbindService();
			finish();
		};

		public void cb_IconState(int state) {
			IconConnectStateDisp(state);
		};
		public void cb_IsConn() {
			fl_is_connected = true;
		};
	}; // Interface BLEServ

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sp5_setting);

		// The write length stored here is read back when a save request is queued.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR= LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VIEW_PARAM;

		// --------------- начало таймера ------------------
		handler_tim = new Handler() {	public void handleMessage(Message msg)
		{
			TimerTick(); }
		};

		timer = new Timer();
		// First tick at once, then every 100 ms until onStop cancels the timer.
		timer.schedule(new UpdateTimeTask(), 0, 100);	// 100 ms
		// --------------- конец таймера ------------------
		// получение данных о выбранном устройстве
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;
		TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool); // строка сверху
		TV_SP5Setting_TopNamePool.setText(mDeviceName);

		TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool); // строка сверху
		TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

		//   157   ADDR_SET_EN_VIEW_PH_READ           //  pH считанное отображать на табло
		btnParStrViev_pH_En = new BtnParamString (this, 157, "Отображ. pH:", 19, GlobalParam.OnOffStr);

		LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
		LL_SP5Setting_List.addView(btnParStrViev_pH_En);

		// Hidden until TimerTick sees a connected service, so nothing can be edited before the
		// link is up.
		LL_SP5Setting_List.setVisibility(View.GONE);

		// Routes the button's change events to callingBack below.
		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

		// сначала статистика считывания
		GlobalParam.SetParamStateAllRCV();
		// Before the first packet the button shows whatever state SetParamStateAllRCV left: 2
		// shows the value, 1 a spinner, anything else "---".
		RefreshStateParam(); // обновление состояний считывания элементов

		ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back); // возврат к рабочему окну
		//==============================================
		IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Unbinds before switching activities; any exception is swallowed.
					doUnbindService();
					Intent intent = new Intent(ActivitySP5ViewParam.this, ActivitySP5Service.class);
					startActivity(intent);
				} catch (Exception e)
				{
				}
			}
		});
	}   // onCreate

	//---------------------------------------------
	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called, so Back opens ActivitySP5Service instead of the
		// default pop.
		try
		{
			doUnbindService();
			Intent intent = new Intent(this, ActivitySP5Service.class);
			startActivity(intent);

		} catch (Exception e)
		{
		}
	}

	//---------------------------------------------

	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
	{
		@Override
		public void callingBackString(int idCode, byte[] val) {
		}
		@Override
		public void callingBackCommand(int idCode, int val) {
		}
		@Override
		public void callingBackGoto(int idCode) {
		}
		/**
		 * Only idCode 157 is handled: its new value is written to device address 3340, and the
		 * parameter is set to state 1 so the spinner shows until a packet confirms it.
		 */
		@Override
		public void callingBack(int idCode, int val)
		{
			//// параметр 157   ADDR_SET_EN_VIEW_PH_READ           //  pH считанное отображать на табло
			if (idCode == 157)
			{
				SendReqSaveParam(3340, val);
				// признак ожидания
				GlobalParam.param[idCode].SetState(1);
				RefreshStateParam();
				Viev_pH_En_disp(anim);
				return;
			}
		}
	}

	/**
	 * The value is an index into OnOffStr; for example, state 2 with value 1 shows OnOffStr[1], so
	 * values outside that array would throw.
	 */
	private void Viev_pH_En_disp(Animation anim)
	{
		if (GlobalParam.param[157].GetState() == 2)
		{
			btnParStrViev_pH_En.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[157].GetVal()]);
			btnParStrViev_pH_En.getTVParamVal().setVisibility(View.VISIBLE);

			btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrViev_pH_En.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[157].GetState() == 1)
		{
			// Repeats forever so the icon keeps turning until a packet moves the state on.
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrViev_pH_En.getIVParamVal_wait().startAnimation(anim);
			btnParStrViev_pH_En.getTVParamVal().setVisibility(View.GONE);
			btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else
		{
			btnParStrViev_pH_En.getTVParamVal().setText("---");
			btnParStrViev_pH_En.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrViev_pH_En.getIVParamVal_wait().clearAnimation();
		}
	}

	private void RefreshStateParam()
	{
		// Fresh Animation objects are loaded on each call instead of reusing the old ones.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		Viev_pH_En_disp(anim);
	}   // RefreshStateParam

	//==================================================================================
	// отсылка сообщения на сохранение одного параметра.
	// сделана задержка переопроса
	private void SendReqSaveParam(int addr_elem, int value)
	{
		// The password needs at least five bytes; only the first five are sent.
		byte[] str_passw = GlobalParam.ble_password.getBytes();

		// Layout: byte 0 device code, 1–2 zero, 3–7 password, 8–9 address big-endian, 10–11 value
		// big-endian; e.g. address 3340 = 0x0D0C gives 0x0D, 0x0C, and value 1 gives 0x00, 0x01.
		byte[] data = new byte[12];
		data[0] = GlobalParam.BLE_CODE_DEV_CURR; // код прибора
		data[1] = data[2] = 0; // cnt_param_read

		data[3] = str_passw[0]; // PASSWORD
		data[4] = str_passw[1];
		data[5] = str_passw[2];
		data[6] = str_passw[3];
		data[7] = str_passw[4];

		data[8] = (byte)((addr_elem >> 8) & 0xFF); // addr_elem
		data[9] = (byte)((addr_elem) & 0xFF);

		data[10] = (byte)((value >> 8) & 0xFF); // value_int_be
		data[11] = (byte)((value) & 0xFF);

		// отсылка запроса на сохранение одного значеня параметра
		if (mBluetoothLeService != null)
		{
			// The write is queued only while the link reports STATE_CONNECTED.
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Set whenever the service is bound, even if nothing was queued; the next parsed
			// packet then keeps states unchanged for one round.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	private void SetDispParam()
	{
	} // SetDispParam

	/**
	 * Once shown, the list is never hidden again by this method.
	 */
	void TimerTick()
	{
		if (mBluetoothLeService != null)
		{
			if (mBluetoothLeService.isConnected())
			{
				LL_SP5Setting_List.setVisibility(View.VISIBLE);
			}
		}
	}

	//==================================================================================
	// парсинг принятой пачки телеметрии
	private void ParsingAnswerServer(byte[] rx_mess)
	{
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// Packets must hold at least 23 bytes, since byte 22 is read below.
		byte TimeSec = rx_mess[15];
		byte TimeMin = rx_mess[16];
		byte TimeHour = rx_mess[17];
		byte TimeDay = rx_mess[18];
		byte TimeMonth = rx_mess[19];
		byte TimeYear = rx_mess[20];

		TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time); // время
		// The time text is built from bytes 10, 9 and 8 in that order, joined by colons.
		TV_SP5Setting_Time.setText( MyConvert.ConvByteToStr( rx_mess[10] )
							+ ":" + MyConvert.ConvByteToStr( rx_mess[9] )
							+ ":" + MyConvert.ConvByteToStr( rx_mess[8] ));

		// The value is stored on every packet, whatever the parameter's state, and only the
		// display depends on the delay flag.
		GlobalParam.param[157].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[22]) );

		// без задержки переопроса - все параметры считаны, обновление отображения
        if (mBluetoothLeService.isFlDelayRefreshStatus() != true)
		{
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam(); // обновление состояний считывания элементов
		}
		else { mBluetoothLeService.setFlDelayRefreshStatus(false); }
	} // ParsingAnswerServer

	private void btnFinish()
	{
		// Stops the button's own timer so it doesn't outlive the activity.
		btnParStrViev_pH_En.TimerCancel();
	}


	//==============================================
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v("ActivitySP5ViewParam", "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Binding is asynchronous, so on a first resume the service is still null and ResendResume
		// is skipped.
		if (mIsBounding != true) { doBindService(); }
		if (mBluetoothLeService != null) { mBluetoothLeService.ResendResume(); }
	} // onResume
	
	//==============================================
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.v("ActivitySP5ViewParam", "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		fl_is_connected = false;
		// Cleared so the next onResume binds again.
		mIsBounding = false;
		if (mBluetoothLeService != null)
		{
			mBluetoothLeService.ResendPause();
		}
	} // onPause
	
	//==============================================
	@Override
	protected void onStop()
	{
		super.onStop();
		// finish() below closes the activity whenever it leaves the screen, so the timer is not
		// restarted anywhere.
		timer.cancel(); // завершаем таймер отображения
		btnFinish();
		Log.v("ActivitySP5ViewParam", "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	} // onStop
	
	//==============================================
	@Override
	protected void onDestroy() {  super.onDestroy();
		// doUnbindService checks mIsBound, so Back, cb_Finish and this call together unbind only
		// once.
		doUnbindService();
	}

	// --------------- начало обслуживания подключения BluetoothLeService к сервису phone-------------
	boolean mIsBound = true;		// признак сервис-соединения
	/**
	 * True from onServiceConnected until disconnect or onPause; onResume uses it to decide whether
	 * to bind.
	 */
	boolean mIsBounding = false;	// признак сервис-соединения

	// ----------------------------------------------------------------------

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// The callback is set before OpenBLE so events raised while opening reach this
			// activity.
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);		// назначение callback от BluetoothLeService

			if (mBluetoothLeService != null) {
				mBluetoothLeService.OpenBLE();
			}
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Android calls this only when the service connection is lost unexpectedly, not on
			// unbindService.
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

	// ---------------------------------------------------------------------------
	void doBindService() {
		// BIND_AUTO_CREATE starts the service if needed; the service reference arrives later in
		// onServiceConnected.
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v("ActivitySP5ViewParam", "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	// ---------------------------------------------------------------------------
	void doUnbindService() {
		if (mIsBound) {
			if (mBluetoothLeService != null)
			{
				// The BLE link is closed before the binding is released, while the service
				// reference is still valid.
				mBluetoothLeService.CloseBLE();
			}
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v("ActivitySP5ViewParam", "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}
    // --------------- конец обслуживания подключения BluetoothLeService к сервису phone-------------
}   //  main class
