/*
 * Shows a service-settings screen for a selected BLE pool controller: a list of parameter rows
 * that either open other screens or send new values to the device. The activity binds to
 * BluetoothLeService in onResume, and the service reports back through cbBLEServ with parsed
 * answers, connection icon states and finish requests. Each answer refreshes the clock, date and
 * language display, while writes go out as password-prefixed packets through the service's resend
 * queue. A 100 ms timer reveals the list once the link is up, and every navigation unbinds the
 * service first so the next screen can bind its own connection.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

////////////////////// Сервис ////////////////////////////////////////
public class ActivitySPBLService extends AppCompatActivity {

	public final String TAG = "ActivitySPBLService";
	private LinearLayout LL_SPBLService_List;
	private String mDeviceName;
	private String mDeviceAddress;
	private TextView mTextView;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Expected answer length for this screen; ParsingAnswerServer reads bytes up to index 25, so
	 * an answer needs at least these 26 bytes.
	 */
	private static final int LEN_WAIT_READ  = 26;
	/**
	 * Expected length of the acknowledgement after a write, passed to the resend queue through
	 * GlobalParam.LEN_WAIT_WRITE_CURR.
	 */
	private static final int LEN_WAIT_WRITE = 1;
	private BtnParamString btnParStrGoCalibr;
	private BtnParamString btnParStrGoBandSend;
	private BtnParamString btnParStrGoForseMode;
	private BtnParamString btnParStrGoWashingDuration;
	private BtnParamString btnParStrGoWashingAuto;
	private BtnParamString btnParStrGoUltraf;
	private BtnParamString btnParStrGoAlarmLog;
	private BtnParamString btnParStrGoPassAdj;
	private BtnParamString btnParStrGoPassService;
	/**
	 * Language row; it is driven by Language_disp from parameter 39 and, like every row, has its
	 * timer stopped in btnFinish.
	 */
	private BtnParamString btnParStrLanguage;
	/**
	 * Row whose title text is rewritten with the device clock and date on every parsed answer.
	 */
	private BtnParamString btnParStrDateTime;
	private BtnParamString btnParStrGoSetPerifery;
	private BtnParamString btnParStrGoRemoteControl;
	private BtnParamString btnParStrSetDefault;
	private int check_pos;
	private boolean fl_is_connected = false;
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	private boolean flDelayRefreshStatus;

	AnimationDrawable mAnimation;//анимация
	Animation anim, anim_small;

	private Timer timer;
	private Handler handler_tim;
	/**
	 * Runs on the Timer thread, so it only posts an empty message; handler_tim then calls
	 * TimerTick on the thread that created the handler, where views may be touched.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() { handler_tim.sendEmptyMessage(0); }
	}

	/**
	 * Guards doUnbindService so repeated exits (back, navigation, onDestroy) call unbindService
	 * only once per bind.
	 */
	boolean mIsBound = true;
	/**
	 * Set true once the service connection arrives and false again in onPause, so the next
	 * onResume binds again.
	 */
	boolean mIsBounding = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spbl_setting);
		//длины ожидаемых ответов и характеристика BLE для этого окна
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

		handler_tim = new Handler() { @Override public void handleMessage(Message msg) { TimerTick();} };//создаем хандлер для вызова функции таймера	 из другого потока
		timer = new Timer();
		// Fires immediately and then every 100 ms until onStop cancels it.
		timer.schedule(new UpdateTimeTask(),0L,100);// запускаем таймер

		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		// Other screens and the service read the current device address from this global.
		GlobalParam.currDeviceAddress = mDeviceAddress;

		//прорисовываем неизменные параметры на экране
		TextView TV_SPBLService_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
		TV_SPBLService_TopNamePool.setText(mDeviceName);
		TextView TV_SPBLService_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
		TV_SPBLService_TopAddrPool.setText(mDeviceAddress);

		// прорисовываем кнопки в соответствии с позицией и заполняем структуру кнопок//
		btnParStrGoCalibr 		    = new BtnParamString(this,  4,    "КАЛИБРОВКА ЗОНДОВ",0);
		btnParStrGoBandSend 	    = new BtnParamString(this,  5,    "ДИАПАЗОНЫ УСТАВОК",0);
		btnParStrGoForseMode 	    = new BtnParamString(this,  9,    "ПРИНУДИТЕЛЬНЫЕ ВКЛ.",0);
		btnParStrGoWashingDuration  = new BtnParamString(this,  10,   "РУЧНАЯ ПРОМЫВКА",0);
		btnParStrGoWashingAuto      = new BtnParamString(this,  36,   "АВТОМАТИЧ. ПРОМЫВКА",0);
		btnParStrGoUltraf			= new BtnParamString(this,  35,   "УЛЬТРАФИОЛЕТ",0);
		btnParStrDateTime           = new BtnParamString(this,  40,   "",8);		             // редактируется командой запроса параметров
		btnParStrGoPassAdj          = new BtnParamString(this,  13,   "ПАРОЛЬ НАСТРОЙКИ",0);
		btnParStrGoPassService      = new BtnParamString(this,  14,   "ПАРОЛЬ СЕРВИС",0);
		btnParStrGoAlarmLog         = new BtnParamString(this,  12,   "СПИСОК СОБЫТИЙ",0);
		btnParStrLanguage			= new BtnParamString(this,  39,   "Language:",19, GlobalParam.Language);
		btnParStrGoSetPerifery		= new BtnParamString(this,  29,   "НАСТРОЙКА ПЕРИФЕРИИ",0);
		btnParStrGoRemoteControl	= new BtnParamString(this,  26,   "УДАЛЕННОЕ УПРАВЛЕНИЕ",0);
		btnParStrSetDefault			= new BtnParamString(this,  200,  "УСТ. ПО УМОЛЧАНИЮ",0);
		LL_SPBLService_List = findViewById(R.id.LL_SPBLSetting_List);
		LL_SPBLService_List.addView(btnParStrGoCalibr);
		LL_SPBLService_List.addView(btnParStrGoBandSend);
		LL_SPBLService_List.addView(btnParStrGoForseMode);
		LL_SPBLService_List.addView(btnParStrGoWashingDuration);
		LL_SPBLService_List.addView(btnParStrGoWashingAuto);
		LL_SPBLService_List.addView(btnParStrGoUltraf);
		LL_SPBLService_List.addView(btnParStrDateTime);
		LL_SPBLService_List.addView(btnParStrGoPassAdj);
		LL_SPBLService_List.addView(btnParStrGoPassService);
		LL_SPBLService_List.addView(btnParStrGoAlarmLog);
		LL_SPBLService_List.addView(btnParStrGoSetPerifery);
		LL_SPBLService_List.addView(btnParStrGoRemoteControl);
		LL_SPBLService_List.addView(btnParStrSetDefault);
		// The list stays hidden until TimerTick sees a live connection.
		LL_SPBLService_List.setVisibility(View.GONE);

		//заполняем временные минимумы и максимумы для параметров
		GlobalParam.param[24].SetValMin(2);
		GlobalParam.param[24].SetValMax(GlobalParam.DisinfModeShort.length);
		GlobalParam.param[39].SetValMin(0);
		GlobalParam.param[39].SetValMax(GlobalParam.Language.length);

		// запускаем кнопки, если есть
		BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		// Registers the callback through a static method, so row events reach this activity's
		// BtnParamStringCallback.
		BtnParamString.BtnParamStringCBInit(ParamStringCB);

		// Marks every parameter as awaiting data, so the first RefreshStateParam shows the
		// language row with a spinner rather than a stale value.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

		// закрываем окно настроек, и открываем окно списка устройств
		ImageButton IB_SPBLService_Back = findViewById(R.id.IB_SPBLSetting_Back);
		IB_SPBLService_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Unbinding before leaving closes BLE here so the next activity can open its
					// own connection.
					doUnbindService();
					Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLESC.class);
					startActivity(intent);
				} catch (Exception e) {}
			}
		});
	}

	@Override
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLESC.class);
			startActivity(intent);
		}catch (Exception e){}
	}

	//функция коллбек BLE сервиса
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		@Override
		public void cb_SendToParse(byte[] mess) { ParsingAnswerServer(mess); }
		@Override
		public void cb_Finish() { doUnbindService(); finish(); }
		@Override
		public void cb_IconState(int state) { IconConnectStateDisp(state); }
		@Override
		public void cb_IsConn() { fl_is_connected = true; }
	};

	//метод поддержки соединения BLE
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The callback is set before OpenBLE so no answer or state change from the opened link
			// is missed.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null) {mBluetoothLeService.OpenBLE();}
			mIsBounding=true;
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			mIsBounding=false;
		}
	};

	////////////////     прорисовка режима соединения с контроллером, вид рижима соединения на экране  ///////////////////////////////
	private synchronized void IconConnectStateDisp(int state) {
		ImageView IV_SPBLService_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
		if (state == 0) {
			IV_SPBLService_StateConnect.setBackgroundResource(R.drawable.anim_connect);//устанавливаем анимацию
			mAnimation = (AnimationDrawable) IV_SPBLService_StateConnect.getBackground();
				mAnimation.start(); //запускаем анимацию
		} else if (state == 1) {
			IV_SPBLService_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if (state == 2) {
			IV_SPBLService_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

	/**
	 * Shows parameter 39 by state: 2 shows the language name at index GetVal, 1 hides the text and
	 * spins the wait icon forever, and any other state shows "-" and stops the spinner.
	 */
	private void Language_disp(Animation anim) {
		if(GlobalParam.param[39].GetState() == 2) {
			btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
			btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrLanguage.getIVParamVal_wait().clearAnimation();
		}else if(GlobalParam.param[39].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrLanguage.getIVParamVal_wait().startAnimation(anim);
			btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
			btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}else{
			btnParStrLanguage.getTVParamVal().setText("-");
			btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrLanguage.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Animations are reloaded on every call, so each refresh hands Language_disp a fresh rotate
	 * animation.
	 */
	private void RefreshStateParam(){
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		Language_disp(anim);
	}

	//// функция отправки в контроллер изменененного параметра и настройка таймера времени ожидания ответа на функцию
	private void SendReqSaveParam(int addr_elem, int value){
		// пакет: код устройства, 0, 0, пароль (5 байт), адрес (старший, младший), значение (старший, младший)
		byte[] str_passw = GlobalParam.ble_password.getBytes();

		// Both address and value are split high byte first; for example address 3530 (0x0DCA) with
		// value 2 ends the packet with 0x0D, 0xCA, 0x00, 0x02, giving 12 bytes in all.
		byte[] data = new byte[] {GlobalParam.BLE_CODE_DEV_CURR,  (byte)0,                         (byte)0,
								  str_passw[0],                   str_passw[1],                    str_passw[2], str_passw[3],  str_passw[4],
							      (byte) ((addr_elem>>8) & 0xff), (byte) ((addr_elem)    & 0xff),
							      (byte) ((value>>8)     & 0xff), (byte) ((value)        & 0xff) };
		if(mBluetoothLeService!=null) {
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				// Queued with retry settings only while the GATT link reports connected; otherwise
				// nothing is sent.
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Set even when nothing was queued, so the next parsed answer skips its refresh and
			// keeps the waiting state on screen.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	private void SetDispParam() {
	}

	// Таймер
	void TimerTick(){
		if(mBluetoothLeService != null) {
			// Only ever shows the list; nothing here hides it again if the link drops.
			if (mBluetoothLeService.isConnected()) { LL_SPBLService_List.setVisibility(View.VISIBLE); }
		}
	}

	// прием и парсинг вводной команды
	private void ParsingAnswerServer(byte[] rx_mess) {
		int leng = rx_mess.length;
		byte rx15 = rx_mess[15];
		byte rx16 = rx_mess[16];
		byte rx17 = rx_mess[17];
		byte rx18 = rx_mess[18];
		byte rx19 = rx_mess[19];
		byte rx20 = rx_mess[20];
		byte rx21 = rx_mess[21];
		byte rx22 = rx_mess[22];
		byte rx23 = rx_mess[23];
		byte rx24 = rx_mess[24];

		TextView TV_SPBLService_Time = findViewById(R.id.TV_SPBLSetting_Time);
		// Bytes 10, 9 and 8 are shown as a clock, while parameters 40 to 45 are filled from bytes
		// 9 to 14 for the date-time row and for a later date-time write.
		TV_SPBLService_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
		GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[9]));
		GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[10]));
		GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[11]));
		GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[12]));
		GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[13]));
		GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[14]));
		// Byte 25 is the language index read by Language_disp, and it is the last index this
		// parser needs.
		GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));//			 язык
		// Title is built as param41:param40, then param42, then param43.param44.20 followed by
		// param45, so a value of 24 in param45 shows as 2024.
		btnParStrDateTime.getTVParamName().setText(GlobalParam.param[41].GetValStr() + ":" + GlobalParam.param[40].GetValStr() + "   " +  GlobalParam.param[42].GetValStr() + "   " + GlobalParam.param[43].GetValStr() + "." + GlobalParam.param[44].GetValStr() + ".20" + GlobalParam.param[45].GetValStr());

		///////////////////////////////////////////////////// установка состояния режима загрузки  и новых значений  //////////////
		if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}else{ mBluetoothLeService.setFlDelayRefreshStatus(false); }

	}

	// действия при завершении активности
	private void btnFinish() {
		btnParStrGoCalibr.TimerCancel();
		btnParStrGoBandSend.TimerCancel();
		btnParStrGoForseMode.TimerCancel();
		btnParStrGoWashingDuration.TimerCancel();
		btnParStrGoWashingAuto.TimerCancel();
		btnParStrGoUltraf.TimerCancel();
		btnParStrDateTime.TimerCancel();
		btnParStrGoPassAdj.TimerCancel();
		btnParStrGoPassService.TimerCancel();
		btnParStrGoAlarmLog.TimerCancel();
		btnParStrLanguage.TimerCancel();
		btnParStrGoSetPerifery.TimerCancel();
		btnParStrGoRemoteControl.TimerCancel();
		btnParStrSetDefault.TimerCancel();
	}

	///////////// Управление активностью при пороли и остановке активности                   /////////////////////
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Binds only when no connection is recorded; onPause clears the flag, so each return to
		// the foreground binds again.
		if(mIsBounding == false){
			doBindService();
		}

		if(mBluetoothLeService != null) {
			// Resumes the service's resend queue if the service survived the pause.
			mBluetoothLeService.ResendResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Clearing these lets onResume rebind and makes the screen wait for a fresh connected
		// callback.
		fl_is_connected = false;
		mIsBounding=false;
		if(mBluetoothLeService != null) {
			mBluetoothLeService.ResendPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled Timer cannot be rescheduled, and onStop also finishes the activity, so
		// leaving the foreground always ends this screen.
		timer.cancel();
		btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only if no navigation path already did, because of the mIsBound guard.
		doUnbindService();
		Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doBindService() {
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		// Marked bound as soon as the request is made, before onServiceConnected arrives.
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doUnbindService() {
		if (mIsBound) {
			if (mBluetoothLeService != null) {
				// Closes the BLE link before unbinding while the service reference is still valid.
				mBluetoothLeService.CloseBLE();
			}
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/////////  ***** Обработка событий от кнопок параметров *****  //////////////////////////////
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

		@Override
		public void callingBackCommand(int id, int command) {}

		   // обработка изменения параметров
		@Override
		public void callingBack(int id, int val) {
			// Language change: the value goes to device address 3530, parameter 39 is marked
			// waiting (state 1), and the row shows the spinner until an answer after the
			// acknowledgement refreshes it.
			if (id == 39)  // язык
			{
				SendReqSaveParam(3530,val);  // запускаем отправку
				GlobalParam.param[39].SetState(1);
				RefreshStateParam();
				Language_disp(anim);
			}else if (id == 40) // время и дата
			{
				byte[] str_passw = GlobalParam.ble_password.getBytes();
				// Date and time go out as one 32-byte packet: the 8-byte header, then six groups
				// of a two-byte address followed by a two-byte value for parameters 40 to 45 in
				// order.
				byte data[] = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, (byte) 0, (byte) 0, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
						(byte) 0x09, (byte)0x74, (byte) ((GlobalParam.param[40].GetVal() >> 8) & 0xff), (byte) ((GlobalParam.param[40].GetVal()) & 0xff),
						(byte) 0x09, (byte)0x6A, (byte) ((GlobalParam.param[41].GetVal() >> 8) & 0xff), (byte) ((GlobalParam.param[41].GetVal()) & 0xff),
						(byte) 0x09, (byte)0x9C, (byte) ((GlobalParam.param[42].GetVal() >> 8) & 0xff), (byte) ((GlobalParam.param[42].GetVal()) & 0xff),
						(byte) 0x09, (byte)0x7E, (byte) ((GlobalParam.param[43].GetVal() >> 8) & 0xff), (byte) ((GlobalParam.param[43].GetVal()) & 0xff),
						(byte) 0x09, (byte)0x88, (byte) ((GlobalParam.param[44].GetVal() >> 8) & 0xff), (byte) ((GlobalParam.param[44].GetVal()) & 0xff),
						(byte) 0x09, (byte)0x92, (byte) ((GlobalParam.param[45].GetVal() >> 8) & 0xff), (byte) ((GlobalParam.param[45].GetVal()) & 0xff) };
			if (mBluetoothLeService != null) {
					if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
						mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
					}
				    // As in SendReqSaveParam, one answer after this write skips the refresh.
				    mBluetoothLeService.setFlDelayRefreshStatus(true);
				}
		    }
		}

		@Override
		public void callingBackString(int id, byte[] str) {

		}

		// обработка перехода на другие акивности- объявляем здесь только используемые другие активности
		@Override
		public void callingBackGoto(int id) {
			// Each navigation branch unbinds first so the target activity can bind its own BLE
			// connection.
			if (id == 4) {  // РЕЖИМ КАЛИБРОВКИ ЗОНДОВ - calibration
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLCalibr.class);
				startActivity(intent);

			}else if (id == 5) { 	// ДИАПАЗОНЫ УСТАВОК - BandSet
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLBandSet.class);
				startActivity(intent);
			}else if (id == 9)   { // ПРИНУДИТЕЛЬНЫЕ ВКЛЮЧЕНИЯ - Forsemode
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLForseMode.class);
				startActivity(intent);
			}else if (id == 10) {	// РУЧНАЯ ПРОМЫВКА - manual
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLWashingDuration.class);
				startActivity(intent);
			}else if (id == 36) {	// Автоматические режимы промывок
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLWashingAuto.class);
				startActivity(intent);
			}else if (id == 35) {	// УЛЬТРАФИОЛЕТ
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLUltraf.class);
				startActivity(intent);
			}else if (id == 13) { // ПАРОЛЬ НАСТРОЙКИ - pass adj
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySetPassAdj.class);
				// The password and remote screens receive this activity's tag so they know which
				// screen opened them.
				intent.putExtra("lastActivity", TAG);
				startActivity(intent);
			}else if (id == 14) { // ПАРОЛЬ СЕРВИСА - pass service
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySetPassService.class);
				intent.putExtra("lastActivity", TAG);
				startActivity(intent);
			}else if (id == 12) {   // ЖУРНАЛ АВАРИЙ - Alarm Log
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLLogAlarm.class);
				startActivity(intent);
			}else if(id == 29){
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivitySPBLSetPerifery.class);
				startActivity(intent);
			}else if(id == 26){
				doUnbindService();
				Intent intent = new Intent(ActivitySPBLService.this, ActivityRemoteControl.class);
				intent.putExtra("lastActivity", TAG);
				startActivity(intent);
			}else if(id == 200){
				try{
					final Dialog dialog_confirm = new Dialog(ActivitySPBLService.this, R.style.DialogStyle);
					dialog_confirm.setContentView(R.layout.dialog_def_confirm);
					Button button_confirm_no = dialog_confirm.findViewById(R.id.button_confirm_no);
					Button button_confirm_yes = dialog_confirm.findViewById(R.id.button_confirm_yes);

					// The listeners are attached after show(), which works because they are not
					// needed until the user taps.
					dialog_confirm.show();

					button_confirm_no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								dialog_confirm.cancel();
							} catch (Exception e) {
							}
						}
					});
					button_confirm_yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								// Uses the same write path, so one answer after this also skips
								// the refresh.
								SendReqSaveParam(180,0);
								dialog_confirm.cancel();

							} catch (Exception e) {
							}
						}
					});
					ImageButton IB_Back = dialog_confirm.findViewById(R.id.IB_Back);
					IB_Back.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								dialog_confirm.cancel();
							} catch (Exception e) {
							}
						}
					});
				}catch (Exception e){}
			}
		}
	}

}

//////////////////// Сервис END ////////////////////////////////////////////
