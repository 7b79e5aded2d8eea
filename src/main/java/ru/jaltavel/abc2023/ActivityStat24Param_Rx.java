/*
 * Android screen that binds to BluetoothLeService and shows a list of readings parsed from the
 * connected device's reply. Before binding in onResume, onCreate stores this screen's wait lengths
 * and characteristic in GlobalParam. Bytes reach the screen through cbBLEServ.cb_SendToParse and
 * go to ParsingAnswerServer, which updates a time label and, on the first reply with window id 24,
 * fills LL_DozBoxSetting_List with BtnParamString rows. A Timer posts to a main-thread Handler
 * every 100 ms, and the back button and back key unbind and then open the activity named in the
 * "lastActivity" extra.
 */
package ru.jaltavel.abc2023;

import android.annotation.SuppressLint;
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

public class ActivityStat24Param_Rx extends AppCompatActivity {

	public final String TAG = "ActivityStat24Param_Rx";

	/**
	 * 121 matches the layout parsed below: a 25-byte header plus 24 four-byte records, the last of
	 * which ends at index 120. Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate.
	 */
	private static final int LEN_WAIT_READ = 121;
	private static final int LEN_WAIT_WRITE = 1;

	/**
	 * This list is static and so shared by every instance. It is cleared when the list view is
	 * rebuilt and when the activity is destroyed.
	 */
	public static ArrayList <BtnParamString> btnParStrLog = new ArrayList<BtnParamString>(); 
    private LinearLayout LL_DozBoxSetting_List, LL_DozBoxClearLog;
    private String mDeviceName;
    private String mDeviceAddress;
    private String mLastAct;
	/**
	 * Record count taken from byte 23 of each reply and reset to 0 in onCreate; it is static, so
	 * it is shared by every instance.
	 */
	private static int log_amount_str;
	
    private TextView mTextView;
    private Timer timer;
    private Handler handler_tim;
    /**
     * Set true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private boolean flDelayRefreshStatus;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    /**
     * Ensures the list is built only once per activity instance; later replies only refresh the
     * time label.
     */
    private boolean flHasGot;
    
    /**
     * Bluetooth Service
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Handlers the service calls: it sends data to the parser, changes the connection icon, and on
     * cb_Finish unbinds before finishing so the connection is released first.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
    	@Override
        public void cb_SendToParse(byte[] data) {
    		ParsingAnswerServer(data);
    	}
    	@Override
        public void cb_Finish() {
    		doUnbindService();
    		finish();
    	}
    	@Override
        public void cb_IconState(int mod) {
    		IconConnectStateDisp(mod);
    	}
   		@Override
        public void cb_IsConn() {
       		fl_is_connected = true;
        }
    };

    /**
     * mIsBound lets doUnbindService run once until the next doBindService; mIsBounding is set on
     * connect and cleared in onPause, and onResume binds whenever it is false.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE so that events raised while opening
            // already reach this activity.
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

	AnimationDrawable mAnimation;
    Animation anim, anim_small;
	
    @SuppressLint("HandlerLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_log);

        Intent i = getIntent();
        mLastAct = i.getStringExtra("lastActivity");
        // These globals are written here, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_24_PARAM_RX;
		log_amount_str = 0;

		flHasGot = false;
				
        //Получение указателя на Handler
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {               
                TimerTick();   
            }
       };    
        timer = new Timer();
        // First tick right away, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxClearLog = findViewById(R.id.LL_DozBoxClearLog);
        LL_DozBoxClearLog.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		// Registers the callback with BtnParamString before any row is created in the parser.
		BtnParamString.BtnParamStringCBInit(ParamStringCB);
        
        GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();
        
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					doUnbindService();
					
					Intent intent;
					// The match ignores case, and unknown names fall back to
					// ActivityDozBoxStatLog. If the extra is missing, mLastAct is null and the
					// call throws; the empty catch swallows it, so the click only unbinds.
					if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivityDozBoxStatLog.class);
					} else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivityACCStatLog.class);
					} else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivitySP5StatLog.class);
					} else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivitySP3StatLog.class);
					} else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivitySP10StatLog.class);
					} else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivityJuniorProStatLog.class);
					} else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivityJuniorStatLog.class);
					} else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivityDominatorStatLog.class);
					} else {
						intent = new Intent(ActivityStat24Param_Rx.this, ActivityDozBoxStatLog.class);
					} 
					startActivity(intent);					
				} catch (Exception e) {}
			}
		});   
    }

    @Override
    public void onBackPressed() {
        // Uses the same mapping as the back button; super.onBackPressed is not called, so this
        // activity closes later through finish() in onStop.
        try {
			doUnbindService();
        
            Intent intent;
        	if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivityDozBoxStatLog.class);
        	} else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivityACCStatLog.class);
        	} else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivitySP5StatLog.class);
        	} else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivitySP3StatLog.class);
        	} else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivitySP10StatLog.class);
        	} else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivityJuniorProStatLog.class);
        	} else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivityJuniorStatLog.class);
        	} else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivityDominatorStatLog.class);
        	} else {
        		intent = new Intent(ActivityStat24Param_Rx.this, ActivityDozBoxStatLog.class);
        	} 
        	startActivity(intent);					
        } catch (Exception e) {}
    }

    /**
	 * Установка иконок состояния BLE
	*/
	private synchronized void IconConnectStateDisp(int mode) {

		ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);

		// Mode 0 starts the animated connect drawable, 1 shows connecting, 2 shows connected; any
		// other value leaves the icon unchanged.
		if(mode == 0) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
    	    mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
        	mAnimation.start();
		} else if(mode == 1) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if(mode == 2) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

    private void RefreshStateParam() {
		// Only reloads the two rotation animations into fields.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
    }

    private void SendReqSaveParam(int elem, int type) {
        // 12-byte frame: device code, two zero bytes, five password bytes, then elem and type as
        // big-endian 16-bit values, e.g. elem 0x0123 gives bytes 0x01, 0x23.
        byte[] array = new byte[12];
        
        // The password must yield at least five bytes, or indexing throws
        // ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte passw_0 = str_passw[0];
        byte passw_1 = str_passw[1];
        byte passw_2 = str_passw[2];
        byte passw_3 = str_passw[3];
        byte passw_4 = str_passw[4];
        
		// код прибора, 0x00, 0x00, пароль (5 байт), № пар-ра (2), значение (2)
		array[ 0] = GlobalParam.BLE_CODE_DEV_CURR; 		//slave_id
		array[ 1] = 0x00;
		array[ 2] = 0x00;
		array[ 3] = passw_0;			//password:
		array[ 4] = passw_1;
		array[ 5] = passw_2;
		array[ 6] = passw_3;
		array[ 7] = passw_4;
		
        array[ 8] = (byte)((elem>>8)  & 0xFF);
        array[ 9] = (byte)((elem)     & 0xFF);
        array[10] = (byte)((type>>8)  & 0xFF);
        array[11] = (byte)((type)     & 0xFF);

        if (mBluetoothLeService != null) {
            // The frame is queued only while connected, but the delay flag below is set even when
            // it was not sent.
            if(mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(array, array.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes the next parsed reply skip the state refresh once.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }
    
    // Callback для отображения принятого или изменения выделения
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackString(int index, byte[] value) { }
        @Override
        public void callingBack(int index, int type_alarm) { }
        @Override
        public void callingBackCommand(int index, int command) { }
        @Override
        public void callingBackGoto(int index) { }
    }
    
	void TimerTick() {
	}

	/**
	 * Разбор пришедшего сообщения
	 */
	private void ParsingAnswerServer(byte[] rx_mess) {
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Replies shorter than 25 bytes are ignored, because the header fields are read from
		// indexes up to 24.
		if (mess_len < 25) {
			return;
		}

		byte time_sec_yy = rx_mess[15];							// Год
		byte time_sec_mn = rx_mess[16];							// месяц
		byte time_sec_dd = rx_mess[17];							// день
		byte time_sec_hh = rx_mess[18];							// час
		byte time_sec_mm = rx_mess[19];							// минута
		byte time_sec_ss = rx_mess[20];							// секунды

		TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
		// The label shows bytes 10, 9 and 8 in that order, separated by colons.
		String date_time = MyConvert.ConvByteToStr(rx_mess[10]) + ":"
						 + MyConvert.ConvByteToStr(rx_mess[ 9]) + ":"
						 + MyConvert.ConvByteToStr(rx_mess[ 8]);
		TV_DozBoxSetting_Time.setText(date_time);
        int win_id = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]);
		log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]);
		int log_ptr = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]);
		// Rows are built only for window id 24 and only on the first such reply, so the list keeps
		// its first snapshot.
		if(win_id==24 && !flHasGot) {
			flHasGot = true;
			LL_DozBoxSetting_List.removeAllViews();
			btnParStrLog.clear();
			for(int i=0; i<log_amount_str; i++) {
				// Records run newest first from log_ptr. For example, log_ptr 5 with i 0 gives
				// slot 5 and adr 41; with i 6 it wraps to slot 23 and adr 113.
				int adr = (StatLogCalkPtr(log_ptr, i) - 1) * 4 + 25;
				// Skips slots that fall before the record area or whose four bytes would run past
				// the reply, so a short reply yields fewer rows.
				if (adr < 25 || adr + 3 >= mess_len) {
					continue;
				}
				// Each record holds the value in two bytes, then minutes, then hours, and is shown
				// as "Rx <value>mV - hours:minutes".
				int val = MyConvert.ConvByteToInt(rx_mess[adr+0], rx_mess[adr+1]);
				int min = MyConvert.ConvByteToInt((byte) 0, rx_mess[adr+2]);
				int hours = MyConvert.ConvByteToInt((byte) 0, rx_mess[adr+3]);
				String str = 	"Rx " + GlobalParam.StrFormat(val, 6)+"mV - " 
									+ GlobalParam.StrFormat(hours, 8)+":" 
									+ GlobalParam.StrFormat(min, 8);
	    	    BtnParamString tmpBtnParam = new BtnParamString(ActivityStat24Param_Rx.this, 0, str, 0);
	    	    btnParStrLog.add(tmpBtnParam);
	    	    LL_DozBoxSetting_List.addView(tmpBtnParam);		// добавить параметр
			}
		}

        // The service is always set here, because this method is reached only through its
        // callback. If a write set the delay flag, this reply just clears the flag; otherwise all
        // parameters are marked and the animations reloaded.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
        } else {
			mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
	}		

    /**
     * Steps back through slots numbered 1 to 24 with a single wrap: log_ptr 3 and offset 5 give -2
     * + 24 = 22. An offset larger than log_ptr + 23 still gives a value below 1, which the
     * caller's adr < 25 check skips.
     */
    int StatLogCalkPtr(int log_ptr, int offset) {
		int tmp_ptr = log_ptr - offset;
		if (tmp_ptr < 1) {
			tmp_ptr += 24;
		}
		return tmp_ptr;
	}
	
	private void btnFinish() {
		
	}
	
    @Override
    protected void onResume() {
        super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume calls doBindService again.
        if(!mIsBounding) {
        	doBindService();
        }
        // On the first resume the connection is not yet made and this is skipped; on later resumes
        // the service's resend queue is resumed.
        if(mBluetoothLeService != null) {
			mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected=false;
        mIsBounding = false;
        
        if(mBluetoothLeService != null) {
			mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cancelled Timer cannot be rescheduled, and finishing here means the screen is never
        // shown again with a dead timer.
        timer.cancel();
        btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      	finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        // The list is static, so it is cleared to stop rows from one instance outliving it.
        btnParStrLog.clear();
    }
    
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // Marks the activity as bound regardless of bindService's result, so a later
        // doUnbindService calls unbindService.
        mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    
    /**
     * Closes BLE before unbinding. A second call, such as back press followed by onDestroy, does
     * nothing because mIsBound is already false.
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

    //Обработка нашего таймера
    class UpdateTimeTask extends TimerTask {
        @SuppressWarnings("deprecation")
        public void run() {
			// Runs on the Timer's thread and only posts an empty message, leaving the work to the
			// main-thread Handler.
			handler_tim.sendEmptyMessage(0);
        }
    }    
}
