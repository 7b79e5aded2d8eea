/*
 * Runs the screen for a BLE-connected controller's peripheral settings. It shows two buttons that
 * open the input and output assignment screens, plus one on/off parameter
 * (GlobalParam.param[175]). onCreate writes the reply lengths and characteristic into shared
 * GlobalParam fields and starts a 100 ms Timer whose task posts to a UI-thread Handler. onResume
 * binds BluetoothLeService, and the service calls back through cbBLEServ with received frames,
 * connection icon states and finish requests. A button change sends a 12-byte write frame and
 * marks the parameter as waiting until a later reply refreshes it. Leaving by back, a button or a
 * service finish request unbinds first, which also closes BLE.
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

public class ActivitySP5SetPerifery extends AppCompatActivity {

	public final String TAG = "ActivitySP5SetPerifery"; // Для тестовых сообщений в лог

	// Длина ожидания сообщения (int) 
	final private static int LEN_WAIT_READ = 24; 
	/**
	 * Both lengths are copied into GlobalParam in onCreate. The read length of 24 matches
	 * ParsingAnswerServer, which reads up to rx_mess[23]. The write length is passed to the resend
	 * queue in SendReqSaveParam.
	 */
	final private static int LEN_WAIT_WRITE = 1; 

	private String mDeviceAddress;							// Адрес BLE устройства (MAC)
	private String mDeviceName;
	private TextView mTextView;

	Animation anim;
	Animation anim_small;
	AnimationDrawable mAnimation;

	private BtnParamString btnParStrSetPefiferyIn;
	private BtnParamString btnParStrSetPefiferyOut;
	private BtnParamString btnParStrAutokranEn2;

	private Timer timer;
	private Handler handler_tim;

	/**
	 * Set from bit 0x02 of the reply status byte; when true, the displayed value gets an "(OK)"
	 * prefix.
	 */
	private boolean fl_is_connected_autokran2 = false;
	private boolean fl_is_connected = false;
	private boolean flDelayRefreshStatus;

	private LinearLayout LL_SP5Setting_List;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sp5_setting);

		// Kept in shared GlobalParam fields. onCreate runs before onResume binds the service, so
		// they are in place before OpenBLE is called.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ; 
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE; 

		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY; 

		// The Handler is built on the UI thread, so TimerTick runs there even though the Timer
		// fires on its own thread.
		handler_tim = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				TimerTick();
			}
		};

		timer = new Timer();
		// No initial delay and a 100 ms period, so roughly ten ticks per second.
		timer.schedule(new UpdateTimeTask(), 0, 100);

		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,  GlobalParam.BLE_Sel_Device.getName());

		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
		TV_SP5Setting_TopNamePool.setText(mDeviceName);

		TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
		TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);
		
		btnParStrSetPefiferyIn = new BtnParamString(this, 30, "НАЗНАЧЕНИЕ ВХОДОВ", 0); 
		btnParStrSetPefiferyOut = new BtnParamString(this, 31, "НАЗНАЧЕНИЕ ВЫХОДОВ", 0); 
		// Id 175 is used both as the GlobalParam.param index and as the id checked in callingBack.
		btnParStrAutokranEn2 = new BtnParamString(this, 175, "Автокран 2:", 19, GlobalParam.OnOffStr); 

		// Добавляем параметры в список
		LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
		LL_SP5Setting_List.addView(btnParStrSetPefiferyIn);
		LL_SP5Setting_List.addView(btnParStrSetPefiferyOut);
		LL_SP5Setting_List.addView(btnParStrAutokranEn2);
		// Stays hidden until TimerTick finds the bound service connected.
		LL_SP5Setting_List.setVisibility(View.GONE); // Активация происходит после подключения к устройству

		// Настройка callback и параметров
		BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		// Button clicks arrive in the BtnParamStringCallback below, which dispatches on the button
		// id.
		BtnParamString.BtnParamStringCBInit(ParamStringCB);

		// Установка признака выполнения запроса получения всех параметров с контроллера
		GlobalParam.SetParamStateAllRCV();
		// Until the first reply arrives, this shows either the spinner (state 1) or "---",
		// depending on the state left by SetParamStateAllRCV.
		RefreshStateParam();

		ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
		IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					// Unbinding first also calls CloseBLE, so the link is closed before the next
					// screen starts. Any exception is swallowed and the screen stays.
					doUnbindService();

					Intent intent = new Intent(ActivitySP5SetPerifery.this, ActivitySP5Service.class);
					startActivity(intent);
				} catch (Exception e)	{
				}
			}
		});

	}

	//============== КНОПКА BACK =============================
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so this screen is not finished here; onStop finishes
		// it once the new activity covers it.
		try
		{
			doUnbindService();

			Intent intent = new Intent(ActivitySP5SetPerifery.this, ActivitySP5Service.class);
			startActivity(intent);
		} catch (Exception e)	{
		}

	}


	// ==========================================================================
	private synchronized void IconConnectStateDisp(int stateDisp)
	{

		ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);

		// 0 starts the looping frame animation, while 1 and 2 set static drawables. Any other
		// value leaves the current background unchanged.
		if(stateDisp == 0)
		{
			IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect); // он еще не анимированный
			// Get the background, which has been compiled to an AnimationDrawable object.
			mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();

			// Start the animation (looped playback by default).
			mAnimation.start();
		}
		else if(stateDisp == 1)
			IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
		else if(stateDisp == 2)
			IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);


	}

	// ========================================================================
	private void AutokranEn2_disp(Animation _anim) {

		// Three display cases, chosen by parameter state: 2 shows the value text, 1 shows a
		// spinning wait icon, anything else shows "---". GetVal is used directly as the OnOffStr
		// index, so it must lie within that array. Example: state 2, value 1, bit 0x02 set gives
		// "(OK)" + OnOffStr[1].
		if (GlobalParam.param[175].GetState() == 2) { // Параметр считан и актуальный
			
			if(fl_is_connected_autokran2)
				btnParStrAutokranEn2.getTVParamVal().setText("(OK)" + GlobalParam.OnOffStr[GlobalParam.param[175].GetVal()]);
			else
				btnParStrAutokranEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[175].GetVal()]);

			
			btnParStrAutokranEn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutokranEn2.getIVParamVal_wait().clearAnimation();
		} // END if (GlobalParam.param[175].GetState() == 2)
		else if (GlobalParam.param[175].GetState() == 1) { // Ожидание заданного состояния
			// The wait animation repeats until one of the other branches calls clearAnimation.
			_anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutokranEn2.getIVParamVal_wait().startAnimation(_anim);
			btnParStrAutokranEn2.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} // END  else if (GlobalParam.param[175].GetState() == 1) {
		else {
			btnParStrAutokranEn2.getTVParamVal().setText("---");
			btnParStrAutokranEn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutokranEn2.getIVParamVal_wait().clearAnimation();
		} // END if (GlobalParam.param[175].GetState() == 2) else
	}

	// ========================================================================
	private void RefreshStateParam() {
		// Fresh Animation objects are loaded on each call and stored in the fields, which
		// callingBack then passes to AutokranEn2_disp.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		AutokranEn2_disp(anim);
	}
	
	
	
	// ===============  ============
	private void SendReqSaveParam(int param_addr, int param_val)
	{

		byte[] mess_bytes;
		byte[] byteArrayPassword = GlobalParam.ble_password.getBytes();


		// Frame layout: [0] device code, [1..2] zero, [3..7] the first five password bytes, [8..9]
		// address, [10..11] value, both big-endian. The password must have at least five bytes or
		// indexing throws. Example: address 351 = 0x015F gives bytes 0x01, 0x5F, and value 1 gives
		// 0x00, 0x01. Only the low 16 bits of each are sent.
		mess_bytes = new byte[12];
		
		mess_bytes[0] = GlobalParam.BLE_CODE_DEV_CURR;
		mess_bytes[1] = 0;
		mess_bytes[2] = 0;

		// Пароль 5 байт
		mess_bytes[3] = byteArrayPassword[0];// param
		mess_bytes[4] = byteArrayPassword[1];
		mess_bytes[5] = byteArrayPassword[2];
		mess_bytes[6] = byteArrayPassword[3];// param
		mess_bytes[7] = byteArrayPassword[4];

		mess_bytes[8] =  (byte)((param_addr >> 8) & 0xFF); // param_addr
		mess_bytes[9] = (byte)(param_addr & 0xFF); // 
		//
		mess_bytes[10] =  (byte)((param_val >> 8) & 0xFF); // param_val
		mess_bytes[11] = (byte)(param_val & 0xFF); // 

		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {

				// The frame is queued only while the link reports STATE_CONNECTED; otherwise
				// nothing is sent.
				mBluetoothLeService.ResendsetDataToQueue(mess_bytes, mess_bytes.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Set even when nothing was queued. It makes the next ParsingAnswerServer skip one
			// refresh, so the reply already in flight cannot overwrite the waiting state.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}
	
	//======= Соответствие виджетов и параметров для кнопок переключения в тексте заданное параметрами
	private void SetDispParam(){

		
	}

	// =======================================================
	void TimerTick() {

		// Once shown, the list is not hidden again here, even if the connection drops.
		if (mBluetoothLeService != null)
		{
			if (mBluetoothLeService.isConnected()) {
				LL_SP5Setting_List.setVisibility(View.VISIBLE);
			}
		}


	}
	
	// ======== ОБРАБОТКА СООБЩЕНИЯ ======
	private void ParsingAnswerServer(byte[] rx_mess) {

		// Fixed offsets up to 23 are read, so a reply shorter than 24 bytes throws
		// ArrayIndexOutOfBoundsException.
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


		byte v1 = rx_mess[15];
		byte v2 = rx_mess[16];
		byte v3 = rx_mess[17];
		byte v4 = rx_mess[18];
		byte v5 = rx_mess[19];
		byte v6 = rx_mess[20];

		//
		byte statusRS = rx_mess[23];
		//

		// Время
		TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
		// Bytes 10, 9 and 8 are printed in that order, joined by colons.
		TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9])+ ":" + MyConvert.ConvByteToStr(rx_mess[8]));

		// The value of parameter 175 comes from reply byte 22 and is stored on every reply. The
		// on-screen text only changes when a refresh runs.
		GlobalParam.param[175].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));

		// Example: statusRS 0x03 sets the flag and 0x01 clears it; only bit 1 matters.
		if ((statusRS & 0x02) != 0) { // Флаг подключения автокрана 2
			fl_is_connected_autokran2 = true;
		} else {
			fl_is_connected_autokran2 = false;
		}
		
		// When the delay flag is clear, all parameters are marked read and redrawn. When it is
		// set, this reply only clears the flag, so the following reply performs the refresh.
		if(!mBluetoothLeService.isFlDelayRefreshStatus()){
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else//задержка исчезнет при следующем ответе
			mBluetoothLeService.setFlDelayRefreshStatus(false);

	} // END 	private void ParsingAnswerServer(byte[] rx_mess) {

	//==========   Нужно при закрытии потоков ======================================
	private void 	btnFinish() { // Нужно при закрытии потоков

		// Stops each button's own timer so it does not outlive the screen.
		btnParStrSetPefiferyIn.TimerCancel();
		btnParStrSetPefiferyOut.TimerCancel();
		btnParStrAutokranEn2.TimerCancel();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// onPause clears mIsBounding, so every resume binds again.
		if (!mIsBounding) {
			doBindService();
		}
		if (mBluetoothLeService != null) {
			// On the first resume the binding is still pending and the reference is null, so
			// ResendResume only runs on later resumes.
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

		// The Timer cannot be restarted once cancelled. This is consistent with finish() below,
		// because a stopped screen never resumes.
		timer.cancel();

		btnFinish(); // Очистим поля класса
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		finish(); // Вернемся назад
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mIsBound guards the call, so it does nothing if back or a button already unbound.
		doUnbindService();
	}

	//============ Интерфейс с ServiceBLE ==========================================
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

		@Override
		public void cb_SendToParse(byte[] rx_mess) { // Пришло сообщение
			// Every received frame goes straight to ParsingAnswerServer.
			ParsingAnswerServer(rx_mess);

		}

		@Override
		public void cb_Finish() { // Нужно закрыть текущий класс

			// Unbinds, which closes BLE, before finishing at the service's request.
			doUnbindService();

			finish();

		}

		@Override
		public void cb_IconState(int _stateDisp){ // Функция вызываемая из BLEserv для отображения статуса подключения

			IconConnectStateDisp(_stateDisp);

		}

		@Override
		public void cb_IsConn(){  // Функция вызывается когда пришло 1й сообщение

			fl_is_connected = true;

		}

	};

	//========== Управление сервисом  bluetoothle ======================================
	boolean mIsBound = true;
	boolean mIsBounding = false;
	private BluetoothLeService mBluetoothLeService;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The callback is registered before OpenBLE, so replies from the new connection reach
			// this screen.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);

			// Automatically connects to the device upon successful start-up initialization.
			if (mBluetoothLeService != null) {
				mBluetoothLeService.OpenBLE();
			}
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes SendReqSaveParam and TimerTick skip the service until
			// the next bind.
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

	//============================================================================
	void doBindService() {
		// BIND_AUTO_CREATE starts the service if it is not already running. The connection is
		// reported later in onServiceConnected.
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	//============================================================================
	void doUnbindService() {
		// CloseBLE runs before unbindService while the reference is still valid. mIsBound prevents
		// a second unbind.
		if (mIsBound) {
			if (mBluetoothLeService != null) 	{
				mBluetoothLeService.CloseBLE();
			}
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		} // END if (mIsBound) {
	}

	// ======================================================================
	// Класс запуска таймера обновления экрана
	// ======================================================================
	class UpdateTimeTask extends TimerTask
	{
		public void run()
		{
			// Runs on the Timer thread and only posts message 0, leaving all view work to
			// handler_tim on the UI thread.
			handler_tim.sendEmptyMessage(0);
		} // END public void run()
	} // END class UpdateTimeTask extends TimerTask	

	// ========================================================================
	// БЛОК РАБОТЫ С КНОПКАМИ ПАРАМЕТРОВ
	// ========================================================================
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
{

	@Override
	public void callingBack(int btnParamId, int paramVal) {
		// Колбэк из компонента
		if (btnParamId == 175)
		{ // Автокран 2

			// Button id 175 is written to controller address 351.
			SendReqSaveParam(351, paramVal);

			// State 1 makes AutokranEn2_disp show the spinner until a reply after the skipped one
			// marks parameters as read.
			GlobalParam.param[btnParamId].SetState(1); // Ожидание считывания
			RefreshStateParam();
			
			AutokranEn2_disp(anim);
		}

	}

	@Override
	public void callingBackCommand(int btnParamId, int paramVal) {

	}


	@Override
	public void callingBackString(int btnParamId, byte[] rxByteData) {

	}

		//=====================================================================
		@Override
		public void callingBackGoto(int btnParamId) // Переход в другую Activity
		{
			// Ids 30 and 31 are the two navigation buttons created in onCreate. Each unbinds
			// before opening its screen.
			if (btnParamId == 30)
			{ // Назначение входов

				doUnbindService();

				Intent intent = new Intent(ActivitySP5SetPerifery.this, ActivitySP5SetPeriferyIn.class);
				startActivity(intent);
			}

			else if (btnParamId == 31)
			{ // Назначение выходов

				doUnbindService();

				Intent intent = new Intent(ActivitySP5SetPerifery.this, ActivitySP5SetPeriferyOut.class);
				startActivity(intent);
			}

		}
}

} // END public class ActivitySP5SetPerifery extends AppCompatActivity {
