/*
 * Shows a settings screen for the selected BLE device with two navigation buttons and one on/off
 * parameter, kept in step with a bound BluetoothLeService. onCreate sets the shared GlobalParam
 * read/write lengths and characteristic, builds the buttons and starts a 100 ms timer whose ticks
 * reveal the list once the service reports a connection. onResume binds the service, which opens
 * BLE and hands packets back through cbBLEServ. Each packet updates the clock text and parameter
 * 175 in GlobalParam.param, then redraws its button unless a pending write asked to skip one
 * refresh. Button presses arrive through BtnParamStringCallback, which either sends a write
 * request or unbinds and opens another screen.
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

public class ActivityACCSetPerifery extends AppCompatActivity {

	public final String TAG = "ActivityACCSetPerifery";

	/**
	 * Rotation animation for the "waiting for answer" icon; reloaded on every RefreshStateParam
	 * call.
	 */
	Animation anim;
  Animation anim_small;

	private LinearLayout LL_ACCSetting_List;

	/**
	 * Set from bit 0x02 of byte 23 in each received packet; when true the Autokran 2 value is
	 * prefixed with "(OK)".
	 */
	private boolean fl_is_connected_autokran2;
	/**
	 * Set true by the service's cb_IsConn callback and cleared in onPause.
	 */
	private boolean fl_is_connected;

	private String mDeviceName;
	private String mDeviceAddress;

	private BluetoothLeService mBluetoothLeService;

	/**
	 * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate; ParsingAnswerServer reads up to
	 * index 23, so a packet of this length is the shortest it can handle.
	 */
	private static final int LEN_WAIT_READ  = 24;
	/**
	 * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the resend
	 * queue.
	 */
	private static final int LEN_WAIT_WRITE = 1;

	// Элементы управления
	private TextView mTextView;

	/**
	 * Built with number 175, the same number that BtnParamStringCallback.callingBack checks and
	 * that indexes GlobalParam.param.
	 */
	private BtnParamString btnParStrAutokranEn2;

	/**
	 * Built with number 30, which callingBackGoto maps to the inputs screen; number 31 on the next
	 * button maps to the outputs screen.
	 */
	private BtnParamString btnParStrSetPefiferyIn;
	private BtnParamString btnParStrSetPefiferyOut;

	private ArrayList<CheckBox> check_box_list = new ArrayList();
	private int check_pos;

	// AnimationDrawable
  AnimationDrawable mAnimation;

 	// Таймер и обработчик событий по таймеру
	private Handler handler_tim;
	private Timer timer;

	/**
	 * Set to true by SendReqSaveParam and cleared by ParsingAnswerServer, which skips exactly one
	 * display refresh while it is set.
	 */
	private boolean flDelayRefreshStatus;

	// Конструктор
	public ActivityACCSetPerifery() {
		fl_is_connected_autokran2 = false;
		fl_is_connected           = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_acc_setting);

		// These shared settings are written before the service is bound in onResume, so the
		// service sees this screen's lengths and characteristic when it opens BLE.
		GlobalParam.LEN_WAIT_READ_CURR      = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR     = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR        = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY;

		// The no-argument Handler attaches to the looper of the thread running onCreate, so
		// TimerTick runs on the UI thread even though the Timer fires on its own thread.
		handler_tim = new Handler() {
    	public void handleMessage(Message msg) {
      		// Проверка соединения
      		ActivityACCSetPerifery.this.TimerTick();
    	};
  	};

		// Запуск таймера
		timer = new Timer();
		// First tick at once, then every 100 ms until onStop cancels the timer.
		timer.schedule(new ActivityACCSetPerifery.UpdateTimeTask(), 0, 100);

		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

		// Текущий адрес устройства
		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
		TV_ACCSetting_TopNamePool.setText(mDeviceName);
		TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
		TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

		// The numbers 30, 31 and 175 come back as addressElem in the callbacks and select what
		// each press does.
		btnParStrSetPefiferyIn  = new BtnParamString(this, 30, "НАЗНАЧЕНИЕ ВХОДОВ", 0);
		btnParStrSetPefiferyOut = new BtnParamString(this, 31, "НАЗНАЧЕНИЕ ВЫХОДОВ", 0);
		btnParStrAutokranEn2    = new BtnParamString(this, 175, "Автокран 2:", 19, GlobalParam.OnOffStr);

		// Добавление в ScrollView параметров настройки
		LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
		LL_ACCSetting_List.addView(btnParStrSetPefiferyIn);
		LL_ACCSetting_List.addView(btnParStrSetPefiferyOut);
		LL_ACCSetting_List.addView(btnParStrAutokranEn2);
		// Stays hidden until TimerTick sees a connected service.
		LL_ACCSetting_List.setVisibility(View.GONE);

		// Создание callback для кнопок перехода к параметрам
    BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
    // Registered through the static BtnParamStringCBInit, so presses on the three buttons above
    // reach the handlers in BtnParamStringCallback.
    BtnParamString.BtnParamStringCBInit(ParamStringCB);

    // Запрос всех параметров
		GlobalParam.SetParamStateAllRCV();

		// Обновление состояния параметров
    RefreshStateParam();

		// Обработчик кнопки перехода к предыдущему окну
		ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener(){
            public  void onClick(View view){ // нажатие на кнопку "Back"
							try {
           			// Unbinding closes BLE before the next screen starts; any exception is
           			// swallowed and the screen simply stays.
           			doUnbindService();
	   						Intent intent = new Intent(ActivityACCSetPerifery.this, ActivityACCService.class);
		   					startActivity(intent);
							}	catch(Exception e) {
							}
        }});
	}

	// Кнопка BACK телефона
  public void onBackPressed() {
		// super.onBackPressed is not called, so the default back action does not run; leaving is
		// done only by starting ActivityACCService.
		try {
    	doUnbindService();
    	Intent intent = new Intent(ActivityACCSetPerifery.this, ActivityACCService.class);
    	startActivity(intent);
		}	catch(Exception e) {
			}
	}

	// Прием данных из потока
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

		// Разбор принятых данных
		@Override public void cb_SendToParse(byte[] data) {
      ParsingAnswerServer(data);
    }

		// Закрытие потока
		@Override public void cb_Finish() {
			// Закрыть поток (Service)
   			doUnbindService();
			// The service asked to end, so the BLE link is closed and this activity is finished.
			finish();
		}

		// Установка статуса соединения для значка соединения
  	@Override public void cb_IconState(int stateConn) {
			// 0 shows the blinking animation, 1 the connecting image, 2 the connected image; any
			// other value leaves the icon unchanged.
			IconConnectStateDisp (stateConn);
		}

		// Установка статуса соединения
  	@Override public void cb_IsConn() {
			fl_is_connected = true;
		}
	};

	// Установка статуса соединения
	private synchronized void IconConnectStateDisp (int stateConn) {
		// Поиск индикатора
		ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);

		if (stateConn == 0) {
			// Если соединения нет, то показывается мигающий значек
			IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
    		// The animated drawable set just above must be fetched back from the view to be
    		// started; setting it alone does not run it.
    		mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
    		mAnimation.start();
		} else {
			if (stateConn == 1) {
				// Если идет попытка установки соединения
				IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
			} else if (stateConn == 2) {
				// Если соединение установлено
				IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
			}
		}
	}

	// Дисплей значения Автокран 2
  private void AutokranEn2_disp(Animation anim) {
  	// State 2 means a value is present and shown as text, state 1 means a write is pending and a
  	// spinner is shown, any other state shows "---". GetVal indexes OnOffStr, so it must be a
  	// valid index into that array.
  	if (GlobalParam.param[175].GetState() == 2) {
    	if (fl_is_connected_autokran2) {
      	// Есть соединение
      	btnParStrAutokranEn2.getTVParamVal().setText("(OK)" + GlobalParam.OnOffStr[GlobalParam.param[175].GetVal()]);
    	} else {
      	// Нет соединения
      	btnParStrAutokranEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[175].GetVal()]);
			}
    	btnParStrAutokranEn2.getTVParamVal().setVisibility(View.VISIBLE);
    	btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.GONE);
    	// Stopping the animation along with hiding the icon keeps the spinner from running behind
    	// the text.
    	btnParStrAutokranEn2.getIVParamVal_wait().clearAnimation();
  	} else {
    	if (GlobalParam.param[175].GetState() == 1) {
      	// Ожидание ответа
      	anim.setRepeatCount(Animation.INFINITE);
      	btnParStrAutokranEn2.getIVParamVal_wait().startAnimation(anim);
      	btnParStrAutokranEn2.getTVParamVal().setVisibility(View.GONE);
      	btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
    	} else {
      	// Ошибка
      	btnParStrAutokranEn2.getTVParamVal().setText("---");
      	btnParStrAutokranEn2.getTVParamVal().setVisibility(View.VISIBLE);
      	btnParStrAutokranEn2.getIVParamVal_wait().setVisibility(View.GONE);
      	btnParStrAutokranEn2.getIVParamVal_wait().clearAnimation();
    	}
  	}
	}

  /**
   * Reloads both animations and redraws parameter 175; anim is then reused by callingBack.
   */
  private void RefreshStateParam() {
		anim       = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		AutokranEn2_disp(anim);
	}

	// Запись параметров
  private void SendReqSaveParam(int addressElem, int value) {
    // Заполнение массива и посылка его на сервер
		byte[] passwordBytes = GlobalParam.ble_password.getBytes();

		// Twelve bytes: device code, two zero bytes, the first five password bytes, then address
		// and value, each big-endian in two bytes. The password must give at least five bytes.
		// Example: address 351 and value 1 give 0x01 0x5F 0x00 0x01.
		byte[] reqArr = new byte[] {GlobalParam.BLE_CODE_DEV_CURR,
                   					0,
                   					0,
                   					passwordBytes[0],
                   					passwordBytes[1],
                   					passwordBytes[2],
                   					passwordBytes[3],
                   					passwordBytes[4],
                   					(byte) ((addressElem >> 8) & 0xFF),
                   					(byte) (addressElem & 0xFF),
                   					(byte) ((value >> 8) & 0xFF),
                   					(byte) (value & 0xFF)};

		// Сохранение значения
		if (mBluetoothLeService != null) {
			// Если соединение установлено
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				// Посылка запроса на запись параметров
				mBluetoothLeService.ResendsetDataToQueue(reqArr,
						                                     reqArr.length,
				                                         5,
				                                         20,
				                                         5,
				                                         GlobalParam.LEN_WAIT_WRITE_CURR,
				                                         MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Устанавливается флаг задержки обновления статуса на время сохранения параметра
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	// Установка значений параметров для дисплея
  private void SetDispParam() {

	}

	/** Обработчик таймера
 	* При наличии соединения показывается список параметров
 	*/
  void TimerTick() {
  // Обработчик вызывается каждые 0.1 сек
	if (mBluetoothLeService != null) {
		// При наличии сервиса
		if (mBluetoothLeService.isConnected()) {
		 	// Есть соединение
			LL_ACCSetting_List.setVisibility(View.VISIBLE);
		}
	}
  }

	/** Разбор пакета от сервера
 	* Входной параметр: принятая посылка
 	*/
  private void ParsingAnswerServer(byte[] rx_mess) {
  	int mess_len = rx_mess.length;
		// Logs the packet length; the packet is then read at fixed offsets 8, 9, 10, 22 and 23
		// without a length check.
		Log.v(TAG, String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    	byte InSS     = rx_mess[23];
    	TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
    	// Bytes 10, 9 and 8, in that order, are each converted to text and joined with colons.
    	TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":"
      	                         + MyConvert.ConvByteToStr(rx_mess[9])   + ":"
      	                         + MyConvert.ConvByteToStr(rx_mess[8]));
    	// Byte 22 is combined with a zero byte into the value of parameter 175.
    	GlobalParam.param[175].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
    	if ((InSS & (0x02)) != 0) {
      	// Признак наличия второго крана в сети
      	fl_is_connected_autokran2 = true;
    	} else {
      	// Отсутствие сигнала
      	fl_is_connected_autokran2 = false;
			}
    	// Normally every parameter is marked received and the button redrawn. After a write, the
    	// first packet only clears the flag, so the display waits for the next packet instead of
    	// showing a value read before the write was handled.
    	if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
      	// Флаг изменения состояния параметров
      	GlobalParam.SetParamStateAllYes();
				RefreshStateParam();
    	} else {
      	mBluetoothLeService.setFlDelayRefreshStatus(false);
			}
  }

	protected void onResume(){
  	super.onResume();

  	Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

  	// mIsBounding is false after onPause or a service disconnect, so every resume after a pause
  	// calls bindService again.
  	if (mIsBounding == false) {
    	doBindService();
  	}

	  // Возобновление повторной передачи данных
  	if (mBluetoothLeService != null) {
    	// Restarts retransmission that onPause stopped; on first resume the service is usually
    	// still null here and nothing happens.
    	mBluetoothLeService.ResendResume();
  	}
	}

	@Override
	protected void onPause(){
  		super.onPause();
  		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
  		// Clearing mIsBounding here makes the next onResume bind again.
  		fl_is_connected = false;
  		mIsBounding = false;
			// При скрытии экрана останавливается повторная передача данных
  		if (mBluetoothLeService != null) {
    		mBluetoothLeService.ResendPause();
			}
	}

	@Override
  protected void onStop() {
    super.onStop();
    // Останов timer
    timer.cancel();
    // Завершение работы кнопок перехода к параметрам
  	btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    finish();
	}

	@Override
	protected void onDestroy() {
  		super.onDestroy();
  		// Закрыть поток (Service)
  		doUnbindService();
	}

	/** Завершение работы кнопок перехода к параметрам
* Для всех кнопок останавливается таймер
*/
private void btnFinish(){
	// All three buttons own a timer that must stop before the activity ends.
	btnParStrSetPefiferyIn.TimerCancel();
	btnParStrSetPefiferyOut.TimerCancel();
	btnParStrAutokranEn2.TimerCancel();
}

	// Установка признака, что service инициализирован
	boolean mIsBound = true;
	// Признак того, что идет процедура инициализации
	boolean mIsBounding = false;

	// Установка сервиса службы Bluetooth
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

    	@Override
    	public void onServiceConnected(ComponentName componentName, IBinder service) {
      		// The binder is cast to the service's LocalBinder, so this works only with a service
      		// in the same process.
      		mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
      		// The callback is set before OpenBLE, so packets and state changes from the new
      		// connection reach cbBLEServ.
      		mBluetoothLeService.SetInterfaceCB(cbBLEServ);
      		if (mBluetoothLeService != null) {
      			mBluetoothLeService.OpenBLE();
      		}
      		mIsBounding = true;
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName componentName) {
      		// Dropping the reference makes TimerTick, SendReqSaveParam and the resume and pause
      		// hooks skip the service.
      		mBluetoothLeService = null;
      		mIsBounding = false;
    	}
	};

	// Установка/снятие сервиса
	void doBindService() {
		// Установка привязки сервиса
  		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
  		// Признак удачной установки
  		mIsBound = true;
  		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	  }

	/**
	 * Closes the GATT link before unbinding so the connection does not outlive this screen's
	 * binding; a second call does nothing until doBindService runs again.
	 */
	void doUnbindService() {
  		if (mIsBound) {
    		// Закрываем соединение с Gatt
    		if (mBluetoothLeService != null) {
      			mBluetoothLeService.CloseBLE();
    		}
    		// Снимем привязку сервиса
    		unbindService(mServiceConnection);
    		// Признак, что не привязан
    		mIsBound = false;
    		Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
  		}
	}

  // Обработчик таймера 100мс
	class UpdateTimeTask extends TimerTask {
    /**
     * Runs on the Timer thread and only posts a message, leaving all view work to handler_tim on
     * the UI thread.
     */
    public void run() {
      handler_tim.sendEmptyMessage(0);
    }
  }

  	// Callback для кнопок
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
		// Установка значения
		public void callingBack(int addressElem, int value) {
			// Only button 175 writes. The value goes to device address 351, then the state is set
			// to 1 so the redraw shows the spinner until a packet sets it back to received.
			if (addressElem == 175) {
				// Отправка команды на запись параметра
				SendReqSaveParam(351, value);
	  		// состояние выбора - ожидание ответа
				GlobalParam.param[175].SetState(1);
    		RefreshStateParam();
    		AutokranEn2_disp(anim);
			}
		}
		// Обработчик перехода
		public void callingBackGoto(int addressElem) {
				// Each goto unbinds first, so the next screen can bind the service afresh; numbers
				// other than 30 and 31 are ignored.
				if (addressElem == 30) {
						// Окно Назначение входов
						doUnbindService();
						Intent intent = new Intent(ActivityACCSetPerifery.this, ActivityACCSetPeriferyIn.class);
						startActivity(intent);
				} else if (addressElem == 31) {
						// Окно Назначение выходов
						doUnbindService();
						Intent intent = new Intent(ActivityACCSetPerifery.this, ActivityACCSetPeriferyOut.class);
						startActivity(intent);
				}
	  }

		// Обработчик передачи параметров
		public void callingBackCommand(int addressElem, int dataInt) {
		}

		public void callingBackString(int addressElem, byte[] dataStr) {
			//addressElem - адрес регистра для записи
			//dataStr[] - данные для записи
		}
	};
}
