/*
 * Shows a device's pH dosing log, received over Bluetooth LE, as a list of text rows, with the
 * device name, address and clock above it. onCreate sets the global read and write wait lengths
 * and the characteristic for this screen, starts a 100 ms timer and fills the header. onResume
 * binds BluetoothLeService, and the service then sends each received frame to ParsingAnswerServer
 * through cbBLEServ. The list is built from the first frame whose window id is 16. The back button
 * and the system back key both unbind and then open the screen named by the "lastActivity" extra.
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

public class ActivityStatDosing_pH extends AppCompatActivity {
	public final String TAG = "ActivityStatDosing_pH";
	private String mDeviceAddress;
	private String mDeviceName;
	private BluetoothLeService mBluetoothLeService;
	private LinearLayout LL_DozBoxSetting_List;
	private LinearLayout LL_DozBoxClearLog;
	private Timer timer;
	private Handler handler_tim;
	private boolean fl_is_connected = false;
	private TextView mTextView;
	AnimationDrawable mAnimation;

	/**
	 * Copied into GlobalParam in onCreate as the current wait lengths, which the service reads
	 * while this screen is shown.
	 */
	private static final int LEN_WAIT_READ = 175;
	private static final int LEN_WAIT_WRITE = 1;

	/**
	 * Static, so every instance shares it; it is cleared before each rebuild and in onDestroy.
	 */
	public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    /**
     * Record count taken from byte 23 of the latest frame that is at least 25 bytes long.
     */
    private static int log_amount_str;
	Animation anim;
	Animation anim_small;
	private int check_pos;
	private boolean flHasGot;
	private boolean flDelayRefreshStatus;
	private String mLastAct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stat_log);

		Intent intent = getIntent();
		// Both back handlers call equalsIgnoreCase on this value, so the extra has to be set by
		// whoever starts this screen.
		mLastAct = intent.getStringExtra("lastActivity");

		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_DOSING_PH;
        log_amount_str = 0;

		flHasGot = false;
		// The no-argument Handler binds to the creating thread's looper, so TimerTick runs on the
		// UI thread even though the TimerTask fires on the Timer's own thread.
		handler_tim = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TimerTick();
			}
		};
		timer = new Timer();
		// First tick at once, then every 100 ms, until onStop cancels the timer.
		timer.schedule(new UpdateTimeTask(), 0, 100);

		// GlobalParam.BLE_Sel_Device has to be chosen before this activity starts, or this line
		// throws.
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
		// Every method of this callback is empty, so events from the log rows have no effect.
		BtnParamString.BtnParamStringCBInit(ParamStringCB);

		GlobalParam.SetParamStateAllRCV();
        // Only loads the rotation animations; the rows here do not use the parameter states set on
        // the line above.
        RefreshStateParam();

		ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
		IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				try {
					// Unbinding first also closes the BLE link through CloseBLE before the next
					// screen opens.
					doUnbindService();
					Intent intent = null;
					if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
						intent = new Intent(ActivityStatDosing_pH.this, ActivityDozBoxStatLog.class);
					} else
					if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
						intent = new Intent(ActivityStatDosing_pH.this, ActivityACCStatLog.class);
					} else
					if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
						intent = new Intent(ActivityStatDosing_pH.this, ActivitySP5StatLog.class);
					} else
					if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
						intent = new Intent(ActivityStatDosing_pH.this, ActivitySP3StatLog.class);
					} else
					if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
						intent = new Intent(ActivityStatDosing_pH.this, ActivitySP10StatLog.class);
					} else
					if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
						intent = new Intent(ActivityStatDosing_pH.this, ActivityJuniorProStatLog.class);
					} else
                    if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                        intent = new Intent(ActivityStatDosing_pH.this, ActivityJuniorStatLog.class);
                    } else
                    if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                        intent = new Intent(ActivityStatDosing_pH.this, ActivityDominatorStatLog.class);
                    } else {
						// An unknown name falls back to ActivityDozBoxStatLog. For example,
						// "activitysp3statlog" matches the third branch, because the comparison
						// ignores case.
						intent = new Intent(ActivityStatDosing_pH.this, ActivityDozBoxStatLog.class);
					}
					startActivity(intent);
				} catch (Exception ex) {
				}
        	}
        });
	}

	/**
	 * Uses the same mapping as the on-screen back button and does not call super, so the default
	 * back action never runs. This activity is closed by onStop instead.
	 */
	@Override
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent intent = null;
			if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) {
				intent = new Intent(ActivityStatDosing_pH.this, ActivityDozBoxStatLog.class);
			} else
			if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) {
				intent = new Intent(ActivityStatDosing_pH.this, ActivityACCStatLog.class);
			} else
			if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) {
				intent = new Intent(ActivityStatDosing_pH.this, ActivitySP5StatLog.class);
			} else
			if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) {
				intent = new Intent(ActivityStatDosing_pH.this, ActivitySP3StatLog.class);
			} else
			if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) {
				intent = new Intent(ActivityStatDosing_pH.this, ActivitySP10StatLog.class);
			} else
			if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) {
				intent = new Intent(ActivityStatDosing_pH.this, ActivityJuniorProStatLog.class);
			} else
            if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) {
                intent = new Intent(ActivityStatDosing_pH.this, ActivityJuniorStatLog.class);
            } else
            if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) {
                intent = new Intent(ActivityStatDosing_pH.this, ActivityDominatorStatLog.class);
            } else {
				intent = new Intent(ActivityStatDosing_pH.this, ActivityDozBoxStatLog.class);
			}
			startActivity(intent);
		} catch (Exception ex) {
		}
	}

	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
		public void callingBack(int id, int val) {
		}
		public void callingBackGoto(int id) {
		}
		public void callingBackCommand(int id, int cmd) {
		}

		public void callingBackString(int id, byte[] outchar) {
		}
	}

	void TimerTick() {
	}

	/**
	 * State 0 starts the looping connect animation, 1 shows the connecting image and 2 shows the
	 * connected image. Any other value leaves the icon as it is.
	 */
	private synchronized void IconConnectStateDisp(int state)
	{
		ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
		if(state == 0) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
			mAnimation.start();
		} else
		if(state == 1) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else
		if(state == 2) {
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

	private void btnFinish()
	{
	}

	private void RefreshStateParam()
	{
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
	}

	private void SetDispParam() {
	}

	/**
	 * Builds a 12-byte write frame: the device code, two zero bytes, the first five password
	 * bytes, then the address and the value, each big-endian. For example, addr_elem 0x0102 and
	 * value 300 give 0x01 0x02 0x01 0x2C. The password must be at least 5 bytes long.
	 */
	private void SendReqSaveParam(int addr_elem, int value) {
		byte[] password_byte = GlobalParam.ble_password.getBytes();
		byte password_3 = password_byte[0];
		byte password_2 = password_byte[1];
		byte password_1 = password_byte[2];
		byte password_0 = password_byte[3];
		byte password_tail = password_byte[4];

		byte[] bytes = new byte[]{
					GlobalParam.BLE_CODE_DEV_CURR, (byte) 0x00, (byte) 0x00,
				password_3, password_2, password_1, password_0, password_tail,
				(byte)((addr_elem >> 8) & 0xff), (byte)(addr_elem & 0xff),
				(byte)((value >> 8) & 0xff), (byte)(value & 0xff),
		};
		if (mBluetoothLeService != null) {
			if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				// The frame is queued only while the link reports STATE_CONNECTED.
				mBluetoothLeService.ResendsetDataToQueue(bytes, bytes.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Set even when nothing was queued; ParsingAnswerServer then skips one state refresh
			// and clears the flag.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	private void ParsingAnswerServer(byte[] rx_mess) {
		int lght = rx_mess.length;
		// Frames shorter than the 25-byte header are ignored entirely.
		if (lght < 25) {
			return;
		}
		byte curr_time_s_d = rx_mess[15];
		byte curr_time_m_d = rx_mess[16];
		byte curr_time_h_d = rx_mess[17];
		byte curr_time_s_w = rx_mess[18];
		byte curr_time_m_w = rx_mess[19];
		byte curr_time_h_w = rx_mess[20];

		TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
		// Shows bytes 10, 9 and 8 as a three-part time.
		TV_DozBoxSetting_Time.setText(
			MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
			MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
			MyConvert.ConvByteToStr(rx_mess[8]));

        // The header gives the window id in byte 22, the record count in byte 23 and the 1-based
        // slot of the newest record in byte 24.
        int win_id = MyConvert.ConvByteToInt((byte)0, rx_mess[22]);
        log_amount_str = MyConvert.ConvByteToInt((byte)0, rx_mess[23]);
		int log_ptr = MyConvert.ConvByteToInt((byte)0, rx_mess[24]);
        // flHasGot makes sure the list is built from the first matching frame only. Later frames
        // still update the clock and the refresh state.
        if(win_id == 16 && !flHasGot) {
        	flHasGot = true;
			LL_DozBoxSetting_List.removeAllViews();
			btnParStrLog.clear();
			for(int i=0; i<log_amount_str; i++) {
				// each log record is 5 bytes, records start at byte 25
				int offset_beg = StatLogCalkPtr(log_ptr, i) - 1;
				// Goes back from the newest slot through a ring of 30 slots. For example, log_ptr
				// 3 with i 0 gives slot 3, offset 35; with i 3 it wraps to slot 30, offset 170.
				offset_beg = offset_beg * 5 + 25;
				// Skips any record whose five bytes do not all fit inside the received frame.
				if (offset_beg < 25 || offset_beg + 4 >= lght) {
					continue;
				}
				int val = MyConvert.ConvByteToInt(rx_mess[offset_beg+0], rx_mess[offset_beg+1]);
				val = MyConvert.ConvMyFloatToDWord(val);
				int date = MyConvert.ConvByteToInt((byte) 0, rx_mess[offset_beg + 2]);
				int month = MyConvert.ConvByteToInt((byte) 0, rx_mess[offset_beg + 3]);
				int year = MyConvert.ConvByteToInt((byte) 0, rx_mess[offset_beg + 4]);
				// The year byte is printed after a literal "20", so the device sends only the last
				// two digits.
				String strTmp = "pH " + GlobalParam.StrFormat(val, 3) + "л - " +
                    GlobalParam.StrFormat(date, 8) + "." +
					GlobalParam.StrFormat(month, 8) + ".20" +
					GlobalParam.StrFormat(year, 8);
				BtnParamString tmpBtnParam = new BtnParamString(ActivityStatDosing_pH.this, 0, strTmp, 0);
				btnParStrLog.add(tmpBtnParam);
				LL_DozBoxSetting_List.addView(tmpBtnParam);
			}
        }

		// No null check on the service; this method is reached only through the service's own
		// callback.
		if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		} else {
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
	}

	/**
	 * Maps a backwards offset onto slots 1 to 30 by adding 30 once. For example, log_ptr 2 and
	 * offset 5 give -3 + 30 = 27. This holds for offsets up to log_ptr + 29.
	 */
	int StatLogCalkPtr(int log_ptr, int offset) {
		int tmp_ptr = log_ptr - offset;
		if(tmp_ptr < 1) {
			tmp_ptr = tmp_ptr + 30;
		}
		return tmp_ptr;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// mIsBounding is cleared in onPause, so each resume binds again.
		if (mIsBounding == false) {doBindService();}
		if(mBluetoothLeService != null) {
			mBluetoothLeService.ResendResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		fl_is_connected = false;
		// Clearing this makes the next onResume call doBindService again.
		mIsBounding = false;
		if(mBluetoothLeService != null) {
			mBluetoothLeService.ResendPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled Timer cannot be scheduled again; finishing here keeps a stopped instance
		// from coming back without its timer.
		timer.cancel();
		btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
		// Empties the shared static list so no rows stay behind for the next instance.
		btnParStrLog.clear();
	}

	// Code to manage Service lifecycle.
	boolean mIsBound = true;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onPause; onResume binds only
	 * when it is false.
	 */
	boolean mIsBounding = false;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// The callback is set before OpenBLE so that frames from the link reach this activity.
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

	/**
	 * Called by the service to pass frames, close this screen, show the link state and report a
	 * connection.
	 */
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		// здесь неоходимо обработать полученную строку
		public void cb_SendToParse(byte[] Txstr) {
			ParsingAnswerServer(Txstr);
		}
		public void cb_Finish() {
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

	/**
	 * BIND_AUTO_CREATE starts the service if it is not already running.
	 */
	void doBindService() {
		bindService(new Intent(this, BluetoothLeService.class),
			mServiceConnection,
			Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doUnbindService() {
		// The flag makes repeat calls do nothing until doBindService sets it again.
		if (mIsBound == true) {
			if(mBluetoothLeService != null) {
				mBluetoothLeService.CloseBLE();
			}
		// Detach our existing connection.
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

    /**
     * Does no work on the Timer thread; it only posts a message for handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}
}
