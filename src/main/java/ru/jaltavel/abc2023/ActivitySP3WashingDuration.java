/*
 * Shows a BLE-connected device's backwash duration, compaction duration and pulse mode (slots 93,
 * 94 and 95 of GlobalParam.param), and writes new values back to the device. onCreate sets the
 * shared globals for this device's characteristic and reply lengths, builds four BtnParamString
 * rows and starts a 100 ms timer. onResume binds BluetoothLeService, which gets cbBLEServ as its
 * callback. Each incoming reply goes through ParsingAnswerServer into GlobalParam.param and
 * redraws the rows. An edit comes back through BtnParamStringCallback, which sends a 12-byte write
 * packet and sets that parameter's state to 1, so its row shows a spinner until later replies
 * refresh the states.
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

public class ActivitySP3WashingDuration extends AppCompatActivity {
	/***************************** Доступ к службе BLE ********************************************/

	public final String TAG = "ActivitySP3WashingDuration";
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so most callers check it for
	 * null before use.
	 */
	private BluetoothLeService mBluetoothLeService;
	
	/**
	 * Set true by cb_IsConn and cleared again in onPause.
	 */
	private boolean fl_is_connected = false;    
	private Timer timer;
	/**
	 * Created in onCreate on the main thread, so messages sent from the Timer thread run TimerTick
	 * on the UI thread.
	 */
	private Handler handler_tim;
	private boolean flDelayRefreshStatus;
	
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();    
	private int check_pos; 
	    
	
	/**
	 * Handles edits from the rows. Each row id maps to a device register: 93 to 3500, 94 to 3510
	 * and 95 to 3520; id 28 is the navigation row.
	 */
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
		@Override
		public void callingBack(int id, int val) {
			// Example: backwash set to 12 sends SendReqSaveParam(3500, 12), so packet bytes 8 to
			// 11 are 0x0D, 0xAC, 0x00, 0x0C. State 1 then makes the row show the spinner instead
			// of the old value.
			if (id == 93) {
				SendReqSaveParam(3500, val);
				GlobalParam.param[93].SetState(1);
				// RefreshStateParam loads a fresh Animation into the anim field and redraws all
				// three rows before the single row is redrawn with it.
				RefreshStateParam();		
				BackwashDuration_disp(anim);
			}
			else if (id == 94) {
				SendReqSaveParam(3510, val);
				GlobalParam.param[94].SetState(1);
				RefreshStateParam();
				RinseDuration_disp(anim);
			}
			else if (id == 95) {
				SendReqSaveParam(3520, val);
				GlobalParam.param[95].SetState(1);
				RefreshStateParam();
				WashingPulse_disp(anim);
			}
		}
		@Override
		public void callingBackString(int id, byte[] str) {
		}
		@Override
		public void callingBackCommand(int id, int cmd) {
		}
		@Override
		public void callingBackGoto(int id) {
			// Unbinds before leaving, so the service connection is not left held by this screen,
			// and tags the intent with this screen's name under "lastActivity".
			if (id == 28) {
				doUnbindService();
				// Переход на экран "Задание цикла промывки"
				Intent intent = new Intent(ActivitySP3WashingDuration.this, ActivityWashCycle.class);
				intent.putExtra("lastActivity", "ActivitySP3WashingDuration");
				startActivity(intent);
			}
		}
		
	}
	
	// Callback по прочитанным данным
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		
		@Override
		public void cb_SendToParse(byte[] rx_mess) {
			// Raw reply bytes from the service go straight to the parser, which reads fixed
			// offsets.
			ParsingAnswerServer(rx_mess);		
		}
		
		@Override
		public void cb_Finish() {
			// The service asks this screen to close, so the binding is released before finish().
			doUnbindService();
			finish();
		}
		
		@Override
		public void cb_IconState(int connect_state) {
			// Отображение на экране картинки состояния соединения
			IconConnectStateDisp(connect_state);			
		}
		
		@Override
		public void cb_IsConn() {
			fl_is_connected = true;			
		}
	};

	
	/**
	 * mIsBound guards doUnbindService, which clears it after unbinding, so a second call does not
	 * unbind again; mIsBounding tracks whether the connection is actually established.
	 */
	boolean mIsBound = true;	
	boolean mIsBounding = false;
	
	// Обеспечение связи с сервисом
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to LocalBinder to reach the service in the same process. The
			// callback is registered before OpenBLE, so events from opening already reach this
			// screen.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
           
			if (mBluetoothLeService != null) 
				mBluetoothLeService.OpenBLE();
			    		
			// Marks a live connection; onResume binds again only while this is false.
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

    
    /********************************** Отображение константной и принятой информации *********************************************************/

    private TextView mTextView;    
    
    
	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour: it unbinds and opens ActivitySP3Service. Any
		// Exception from unbinding or starting is caught and ignored.
		try {
			doUnbindService();
			Intent intent = new Intent(this, ActivitySP3Service.class);
			startActivity(intent);
		}
		catch (Exception e) {
		
		}
	}

	private LinearLayout LL_SP3Setting_List;
	private String mDeviceName;
	private String mDeviceAddress;
	AnimationDrawable mAnimation; 
	Animation anim;
	Animation anim_small;
	private BtnParamString btnParStrBackwashDuration;	
	private BtnParamString btnParStrRinseDuration;
	private BtnParamString btnParStrWashingPulse;
	private BtnParamString btnParStrGoSetCycleWashing;
	/**
	 * ParsingAnswerServer reads up to index 34, which is exactly 35 bytes.
	 */
	private static final int LEN_WAIT_READ = 35;		///< Количество байт, которые ожидаются для приема
	private static final int LEN_WAIT_WRITE = 1;		///< Количество байт, которые ожидаются после посылки блока на запись
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);
		
		// Инициализация глобальных переменных для конкретного устройства
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_DURATION;
		
		handler_tim = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TimerTick();
			};
		};
		timer = new Timer();
		// First tick runs immediately, then every 100 ms until onStop cancels the timer.
		timer.schedule(new UpdateTimeTask(), 0, 100);
		
		// Сохранение адреса устройства
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		// Чтение наименования устройства
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		// The device's address is published globally as the current device.
		GlobalParam.currDeviceAddress = mDeviceAddress;
		
		TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
		TV_SP3Setting_TopNamePool.setText(mDeviceName);
		// Высвечивание адреса 
		TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
		TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);
		// Присвоение по default значений в элементы десплея, которые не будут меняться во время работы

		
    	btnParStrBackwashDuration = new BtnParamString(this, 93, "Обратная промывка:", 2);
    	btnParStrRinseDuration = new BtnParamString(this, 94, "Уплотнение:", 2);
    	// Pulse mode is chosen from GlobalParam.OnOffStr rather than typed as a number.
    	btnParStrWashingPulse = new BtnParamString(this, 95, "Имп. режим:", 19, GlobalParam.OnOffStr);
    	btnParStrGoSetCycleWashing = new BtnParamString(this, 28, "ЦИКЛЫ ПРОМЫВКИ", 0);
    	
    	LL_SP3Setting_List = (LinearLayout) findViewById (R.id.LL_SP3Setting_List);
    	
    	LL_SP3Setting_List.addView(btnParStrBackwashDuration);    	
    	LL_SP3Setting_List.addView(btnParStrRinseDuration);
    	LL_SP3Setting_List.addView(btnParStrWashingPulse);
    	LL_SP3Setting_List.addView(btnParStrGoSetCycleWashing);
    	
    	// The list stays hidden until TimerTick sees a connected service.
    	LL_SP3Setting_List.setVisibility(View.GONE);
    	
    	// Pulse mode is the only parameter whose range is set locally; the other two get min and
    	// max from each device reply.
    	GlobalParam.param[95].SetValMin(0);
   	
    	GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);
    	
    	BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
    	// The callback is registered through a static method of BtnParamString, not on each row.
    	BtnParamString.BtnParamStringCBInit(ParamStringCB);
    	
    	// Parameter states are set before the first redraw, so the initial display reflects them
    	// rather than stale states from another screen.
    	GlobalParam.SetParamStateAllRCV();
		
		// Обновить отображение данных
	    RefreshStateParam();
		ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                try {
                	doUnbindService();
        			Intent intent = new Intent(ActivitySP3WashingDuration.this, ActivitySP3Service.class);
        			startActivity(intent);
                }
                catch (Exception e) {
                
                }
            }
        });	
    }
           
    /**
     * State 0 starts the looping connect animation, 1 shows the connecting image and 2 the
     * connected image; any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int connect_state) {
    	ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
    	if (connect_state == 0) {
    		// При "Ожидание" высвечивается анимация
    		IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
    		mAnimation =(AnimationDrawable)IV_SP3Setting_StateConnect.getBackground();  // Callingthe background of the controller to start animation
    		mAnimation.start(); 
    	}
    	else if (connect_state == 1) {
    		IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
    	}
    	else if (connect_state == 2) {
    		IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    	}

    }    
    
    
    /**
     * State 2 shows the stored value, state 1 hides it behind an endlessly repeating spinner, and
     * any other state shows "---". Each branch that shows text also clears the spinner's
     * animation.
     */
    private void BackwashDuration_disp (Animation anim) {
    	// Замещение значения параметра или анимации ожидания записи/чтения на экране
        if (GlobalParam.param[93].GetState() == 2) {    	
        	btnParStrBackwashDuration.getTVParamVal().setText(GlobalParam.param[93].GetValStr());
        	btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
        	btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
        	btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[93].GetState() == 1) {
        	anim.setRepeatCount(Animation.INFINITE);
        	btnParStrBackwashDuration.getIVParamVal_wait().startAnimation(anim);
        	btnParStrBackwashDuration.getTVParamVal().setVisibility(View.GONE);
        	btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
        	btnParStrBackwashDuration.getTVParamVal().setText("---");
        	btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
        	btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
        	btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
    }
    
    /**
     * Same state-to-display rules as BackwashDuration_disp, applied to slot 94.
     */
    private void RinseDuration_disp (Animation anim) {
    	// Замещение значения параметра или анимации ожидания записи/чтения на экране
        if (GlobalParam.param[94].GetState() == 2) {    	
        	btnParStrRinseDuration.getTVParamVal().setText(GlobalParam.param[94].GetValStr());
        	btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
        	btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
        	btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[94].GetState() == 1) {
        	anim.setRepeatCount(Animation.INFINITE);
        	btnParStrRinseDuration.getIVParamVal_wait().startAnimation(anim);
        	btnParStrRinseDuration.getTVParamVal().setVisibility(View.GONE);
        	btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
        	btnParStrRinseDuration.getTVParamVal().setText("---");
        	btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
        	btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
        	btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
    }
    
	/**
	 * Same state rules, but the value is used as an index into OnOffStr, so it must lie within
	 * that array's bounds when the state is 2.
	 */
	private void WashingPulse_disp (Animation anim) {
		// Замещение значения параметра или анимации ожидания записи/чтения на экране
		if (GlobalParam.param[95].GetState() == 2) {    	
			btnParStrWashingPulse.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[95].GetVal()]);
			btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[95].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrWashingPulse.getIVParamVal_wait().startAnimation(anim);
			btnParStrWashingPulse.getTVParamVal().setVisibility(View.GONE);
			btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrWashingPulse.getTVParamVal().setText("---");
			btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
		}
	}
    
    
    // ***************************************************************
    // Обновление данных по состоянию параметров 
    private void RefreshStateParam() {
    	
  	  // New Animation objects are loaded on every refresh, and the anim field is replaced with the
  	  // new one.
  	  anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
  	  anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
  	  
	  BackwashDuration_disp(anim);
   	  RinseDuration_disp(anim);
   	  WashingPulse_disp(anim);
    }
    
	// ***************************************************************
	// Подготовка и посылка запроса на сохранение параметра
	private void SendReqSaveParam (int addr_elem, int val) {
		// Packet layout: byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to 7 are the
		// first five password bytes, 8 and 9 hold the register and 10 and 11 the value, high byte
		// first. The password must give at least five bytes, or the copy throws
		// ArrayIndexOutOfBoundsException. Only the low 16 bits of val are sent: 300 becomes 0x01,
		// 0x2C.
		byte[] data = new byte[12];
		byte[] password_bytes = GlobalParam.ble_password.getBytes();	

		data[0] = GlobalParam.BLE_CODE_DEV_CURR;
		data[1] = 0;
		data[2] = 0;
		data[3] = password_bytes[0];
		data[4] = password_bytes[1];
		data[5] = password_bytes[2];
		data[6] = password_bytes[3];
		data[7] = password_bytes[4];
		data[8] = (byte)((addr_elem >> 8) & 0xff); 
		data[9] = (byte) (addr_elem & 0xff);
		data[10] = (byte)((val >> 8) & 0xff); 
		data[11] = (byte) (val & 0xff);
		if (mBluetoothLeService != null) {
			// Постановка пакета на повтор передачи 
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) 
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 
						5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			// Set whenever the service exists, even if nothing was queued. The next reply then
			// only clears this flag, so the spinner stays until a further reply.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}	
	}
	
	// ***************************************************************
	// Установка на экране всех картинок и прочих компонент, пока просто констант, полученных при конфигурации
	private void SetDispParam () {
		
	}
	
	// ***************************************************************
	// Тик таймера 
	void TimerTick() {	
		// Once the service reports a connection, the parameter list is shown; nothing in this
		// class hides it again afterwards.
		if (mBluetoothLeService != null) { 
			if (mBluetoothLeService.isConnected() == true) {
				LL_SP3Setting_List.setVisibility(View.VISIBLE);
			}
		}

	} 

	// ***************************************************************
	// Парсинг сообщения, пришедшего через BLE
	private void ParsingAnswerServer (byte [] rx_mess) {
		
		// The reply must hold at least 35 bytes, because fixed offsets up to 34 are read without a
		// length check.
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		
		byte pos_len = rx_mess[15];
		byte pos_year = rx_mess[16];
		byte pos_month = rx_mess[17];
		byte pos_day = rx_mess[18];
		byte pos_hour = rx_mess[19];
		byte pos_min = rx_mess[20]; 
		
		// Отображение времени на экране
		TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
		// The clock is shown from bytes 10, 9 and 8, in that order, joined by colons.
		TV_SP3Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":"  + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));	

		// Each of the first two parameters takes three two-byte fields: value, min and max. Slot
		// 93 uses bytes 22 to 27 and slot 94 uses bytes 28 to 33.
		GlobalParam.param[93].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));	// Обратная промывка
		GlobalParam.param[93].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
		GlobalParam.param[93].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));
		
		GlobalParam.param[94].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));	// Уплотнение
		GlobalParam.param[94].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
		GlobalParam.param[94].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
		
		// Pulse mode is a single byte at offset 34, padded with a zero first byte.
		GlobalParam.param[95].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[34]));
		
		// Если обновили все значения с прибора, то сбросить признак задержки 
		if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
			GlobalParam.SetParamStateAllYes();
			// Обновить отображение данных
			RefreshStateParam();
		}
		else
			mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

	// ***************************************************************
	private void btnFinish() {
		// Остановка всех таймеров, запущенных из этой Activity
		btnParStrBackwashDuration.TimerCancel();
		btnParStrRinseDuration.TimerCancel();
		btnParStrWashingPulse.TimerCancel();
		btnParStrGoSetCycleWashing.TimerCancel();
	}
	
 
	/************************************************ Утилиты ******************************************************************/
	/**
	 * Собственно, работа со службой и оповещение о необходимых действиях
	 */
	
	@Override
	protected void onResume() {
	    super.onResume();	    
	    Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	    // Binds only when no connection is marked live. onPause clears that mark, so each resume
	    // after a pause binds again.
	    if (!mIsBounding) {
	    	doBindService();
	    }
	    if (mBluetoothLeService != null) { 
	    	// Resend control is resumed and paused in step with the activity's lifecycle.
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
	    // A cancelled Timer cannot be rescheduled, so this screen finishes itself instead of
	    // resuming; a new instance starts a new timer in onCreate.
	    timer.cancel();
	    btnFinish();
	    Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	    finish();
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Goes through the mIsBound guard, so it does nothing if back navigation or cb_Finish
	    // already unbound.
	    doUnbindService();
	}

	void doBindService() {
	    // BIND_AUTO_CREATE creates the service if it is not already running; the connection
	    // arrives later in onServiceConnected.
	    bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	    mIsBound = true;
	    Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}
	
	void doUnbindService() {
	    if (mIsBound) {
	    	if (mBluetoothLeService != null) {
	    		// BLE is closed through the service before the binding is dropped, while the
	    		// service reference is still valid.
	    		mBluetoothLeService.CloseBLE();
	    	}
	        unbindService(mServiceConnection);
	        mIsBound = false;
	        Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");     
	    }
	}
    
	// Задача по таймеру
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, so it only posts a message and leaves view
            // changes to handler_tim on the UI thread.
            handler_tim.sendEmptyMessage(0);
        }
    }
}
