/*
 * An Android screen that binds to BluetoothLeService, receives device replies through a callback,
 * and lists one log of records as read-only BtnParamString rows. onCreate writes the read length,
 * write length and characteristic into GlobalParam, and starts a 100 ms timer whose ticks reach
 * TimerTick on the main thread. onResume binds the service, and onServiceConnected registers
 * cbBLEServ and opens BLE. Each reply then flows through cb_SendToParse into ParsingAnswerServer,
 * which fills the list once, from the first reply whose page byte is 23. Leaving through the back
 * button or hardware back unbinds, which closes BLE, then starts the activity named by the
 * lastActivity extra.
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

public class ActivityStat24Param_Cl extends AppCompatActivity
{
	public final String TAG = "ActivityStat24Param_Cl";

	private BluetoothLeService mBluetoothLeService;
	private int check_pos;
	private boolean fl_is_connected = false;

	private String mDeviceAddress;
	private String mDeviceName;
	private String mLastAct;

	private LinearLayout LL_DozBoxSetting_List;
	private LinearLayout LL_DozBoxClearLog;
	Animation anim;
	Animation anim_small;
	private boolean flDelayRefreshStatus;


	private TextView mTextView;
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	/**
	 * Static, so it is shared by every instance; it is cleared before each rebuild of the list and
	 * in onDestroy.
	 */
	public static ArrayList<BtnParamString> btnParStrLog = new ArrayList<BtnParamString>();

	AnimationDrawable mAnimation;

	private Handler handler_tim;


	private Timer timer;
	/**
	 * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate, so the service reads with the length
	 * this screen sets.
	 */
	private static final int LEN_WAIT_READ = 121;
	private static final int LEN_WAIT_WRITE = 1;
	private static int log_amount_str;

	/**
	 * Set by the first parsed reply with page 23, so later replies never rebuild the list during
	 * this creation.
	 */
	private boolean flHasGot;


	/**
	 * Runs on the Timer's own thread, so it does no UI work and only posts an empty message to
	 * handler_tim.
	 */
	class UpdateTimeTask extends TimerTask
	{
		public void run()
		{
			//тик таймера передаётся в основной поток через handler
			handler_tim.sendEmptyMessage(0);
		}
	}

	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
	{

		@Override
		public void cb_SendToParse(byte data[])
		{
			// Runs ParsingAnswerServer directly, so any view access inside it depends on the
			// thread the service calls back on.
			ParsingAnswerServer(data);
		}        // данные с сервера преобразуются

		@Override
		public void cb_Finish()
		{
			// Unbinds before finishing, so the service connection is released and BLE is closed
			// even if onDestroy's second call finds mIsBound already false.
			doUnbindService();
			finish();
		}

		@Override
		public void cb_IconState(int state)
		{
			IconConnectStateDisp(state);
		}

		@Override
		public void cb_IsConn()
		{
			fl_is_connected = true;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stat_log);


		mLastAct = getIntent().getStringExtra("lastActivity");

		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_24_PARAM_CL;

		log_amount_str = 0;
		flHasGot = false;


		// Created in onCreate, so the no-argument Handler attaches to the main looper, and
		// TimerTick runs where views may be touched.
		handler_tim = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				TimerTick();
			}
		};
		timer = new Timer(); // Создаем таймер
		// Starts with no delay and repeats every 100 ms until onStop cancels it; a cancelled Timer
		// cannot be rescheduled.
		timer.schedule(new UpdateTimeTask(), 0L, 100L); // Определяем задачу


		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;

		//заголовок
		TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
		TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
		TextView TV_DozBoxSetting_TopAddrPool;
		TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
		TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);


		LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

		LL_DozBoxClearLog = findViewById(R.id.LL_DozBoxClearLog);
		LL_DozBoxClearLog.setVisibility(View.GONE);


		BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		BtnParamString.BtnParamStringCBInit(ParamStringCB);

		// Marks all parameters as received before any data arrives, and RefreshStateParam then
		// only loads the rotation animations.
		GlobalParam.SetParamStateAllRCV();


		RefreshStateParam();

		ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
		IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					Intent intent;

					doUnbindService();

					// Each match is case-insensitive; an unknown name falls back to
					// ActivityDozBoxStatLog. If the extra is absent, mLastAct is null, the call
					// throws, and the empty catch leaves the screen without starting anything.
					if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityDozBoxStatLog.class);
					else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityACCStatLog.class);
					else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivitySP5StatLog.class);
					else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivitySP3StatLog.class);
					else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivitySP10StatLog.class);
					else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityJuniorProStatLog.class);
					else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityJuniorStatLog.class);
					else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityDominatorStatLog.class);
					else intent = new Intent(ActivityStat24Param_Cl.this, ActivityDozBoxStatLog.class);

					startActivity(intent);

				}catch(Exception e)
				{

				}
			}
		});
	}

	public void onBackPressed()
	{
		try
		{
			Intent intent;

			// Unbinding first closes BLE, so the target activity opens with no live connection
			// from this screen.
			doUnbindService();

			if(mLastAct.equalsIgnoreCase("ActivityDozBoxStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityDozBoxStatLog.class);
			else if(mLastAct.equalsIgnoreCase("ActivityACCStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityACCStatLog.class);
			else if(mLastAct.equalsIgnoreCase("ActivitySP5StatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivitySP5StatLog.class);
			else if(mLastAct.equalsIgnoreCase("ActivitySP3StatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivitySP3StatLog.class);
			else if(mLastAct.equalsIgnoreCase("ActivitySP10StatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivitySP10StatLog.class);
			else if(mLastAct.equalsIgnoreCase("ActivityJuniorProStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityJuniorProStatLog.class);
			else if(mLastAct.equalsIgnoreCase("ActivityJuniorStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityJuniorStatLog.class);
			else if(mLastAct.equalsIgnoreCase("ActivityDominatorStatLog")) intent = new Intent(ActivityStat24Param_Cl.this, ActivityDominatorStatLog.class);
			else intent = new Intent(ActivityStat24Param_Cl.this, ActivityDozBoxStatLog.class);

			startActivity(intent);

		}catch(Exception e)
		{

		}
	}

	/**
	 * State 0 shows the looping anim_connect drawable, 1 shows connecting, and 2 shows is_connect;
	 * any other value leaves the image as it was.
	 */
	private synchronized void IconConnectStateDisp(int state)
	{
		ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);

		if (state == 0)
		{
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
			mAnimation.start();
		} else if (state == 1)
		{
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if (state == 2)
		{
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}


	/**
	 * Every callback is empty, so tapping a log row does nothing; the instance is still passed to
	 * BtnParamString.BtnParamStringCBInit so rows have a callback to call.
	 */
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
	{
		@Override
		public void callingBack(int tab, int id_param)
		{
		}
		@Override
		public void callingBackGoto(int id_param)
		{
		}
		@Override
		public void callingBackCommand(int tab, int id_param)
		{
		}
		@Override
		public void callingBackString(int tab, byte[] id_param)
		{
		}
	}

	private void RefreshStateParam()
	{
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate); //анимация вращения
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small); //малая анимация вращения

	}

	/**
	 * Builds a 12-byte write: device code, two zero bytes, the first five password bytes, then
	 * addr_elem and value each as big-endian 16 bits. For example, addr_elem 0x0102 gives bytes
	 * 0x01 and 0x02. A password shorter than five bytes throws ArrayIndexOutOfBoundsException.
	 */
	private void SendReqSaveParam(int addr_elem, int value)
	{
		byte[] str_passw = GlobalParam.ble_password.getBytes();

		byte password0 = str_passw[0];
		byte password1 = str_passw[1];
		byte password2 = str_passw[2];
		byte password3 = str_passw[3];
		byte password4 = str_passw[4];

		byte code_dev = GlobalParam.BLE_CODE_DEV_CURR;

		byte[] mess = {code_dev, 0, 0, password0, password1, password2, password3, password4, (byte) (addr_elem >> 8 & 0x00ff), (byte) (addr_elem & 0x00ff), (byte) (value >> 8 & 0x00ff), (byte) (value & 0x00ff)};

		if (mBluetoothLeService != null)
		{
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
			{
				mBluetoothLeService.ResendsetDataToQueue(mess, mess.length, 5, 40, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Set whenever the service exists, even if the write was not queued, so the next
			// parsed reply skips the status refresh.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}

	}

	private void SetDispParam()
	{
	}

	void TimerTick()
	{
		return;
	}

	private void ParsingAnswerServer(byte rx_mess[])
	{   //обработка входящих сообщений от сервера
		//парсинг данных
		int mess_len = rx_mess.length;
		String str_log;

		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// A reply shorter than 25 bytes is dropped before any view or delay flag is touched, since
		// the header runs through byte 24.
		if(mess_len < 25) return;

		byte byte_id_version = rx_mess[15];
		byte byte_id_version_min = rx_mess[16];
		byte yy = rx_mess[17];
		byte mm = rx_mess[18];
		byte dd = rx_mess[19];
		byte hh_current = rx_mess[20];

		TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
		// Shows bytes 10, 9 and 8 in that order, joined by colons.
		str_log = MyConvert.ConvByteToStr(rx_mess[10]) + ":"
				+ MyConvert.ConvByteToStr(rx_mess[9]) + ":"
				+ MyConvert.ConvByteToStr(rx_mess[8]);
		TV_DozBoxSetting_Time.setText(str_log);

		int win_id = MyConvert.ConvByteToInt((byte) 0, rx_mess[22]); //номер выбранной страницы

		log_amount_str = MyConvert.ConvByteToInt((byte) 0, rx_mess[23]); //количество строк лога
		int log_ptr = MyConvert.ConvByteToInt((byte) 0, rx_mess[24]); //указатель на последнюю запись лога

		int val, min, hours;

		if(win_id == 23)
		{
			if(!flHasGot)
			{
				flHasGot = true;

				LL_DozBoxSetting_List.removeAllViews();
				btnParStrLog.clear();

				for(int i = 0; i < log_amount_str; ++i)
				{
					// Record k of the newest-first walk starts at 25 + (slot - 1) * 4. With
					// log_ptr 3, i = 0 gives slot 3 and index 33; i = 5 gives slot 22 and index
					// 109.
					int index = (25 + ((StatLogCalkPtr(log_ptr, i) - 1) * 4));

					// Skips a record whose four bytes would run past the reply, so a short reply
					// yields fewer rows than log_amount_str.
					if(index < 25 || index + 3 >= mess_len) continue;

					// The first two bytes form val; the next two bytes are read singly as min and
					// hours, and the row shows hours before min.
					val = MyConvert.ConvByteToInt(rx_mess[index + 0], rx_mess[index + 1]);
					min = MyConvert.ConvByteToInt((byte)0, rx_mess[index + 2]);
					hours = MyConvert.ConvByteToInt((byte)0, rx_mess[index + 3]);

					str_log = "Cl " + GlobalParam.StrFormat(val, 2) + " - " + GlobalParam.StrFormat(hours, 8) + ":" + GlobalParam.StrFormat(min, 8);

					BtnParamString tmpBtnParam = new BtnParamString(this, 0, str_log, 0);
					btnParStrLog.add(tmpBtnParam);
					LL_DozBoxSetting_List.addView(tmpBtnParam);
				}
			}
		}

		// A pending delay flag, set after a write, makes this reply skip the refresh and clear the
		// flag, so only the reply after it refreshes.
		if(!mBluetoothLeService.isFlDelayRefreshStatus())
		{
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else
		{
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}

		return;
	}

	// кольцевой буфер на 24 записи: шаг назад от log_ptr с переходом через начало
	int StatLogCalkPtr(int log_ptr, int c)
	{
		// Walks c steps back from log_ptr in slots 1 to 24, adding 24 once when it drops below 1.
		// For example, log_ptr 3 and c 5 give -2, then 22. A log_ptr of 0 with c 0 gives 24. A
		// log_ptr above 24 is returned as it is.
		int tmp_ptr = log_ptr - c;
		if(tmp_ptr < 1) tmp_ptr += 24;
		return tmp_ptr;
	}

	private void btnFinish()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// mIsBounding is cleared in onPause, so every resume rebinds the service, and ResendResume
		// below only runs when a service reference is still held.
		if (!mIsBounding)
			doBindService();

		if (mBluetoothLeService != null)
		{
			mBluetoothLeService.ResendResume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		fl_is_connected = false;
		mIsBounding = false;

		if (mBluetoothLeService != null)
		{
			mBluetoothLeService.ResendPause();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Stops the ticks, and finish() ends the screen, so it never comes back from the stopped
		// state with a dead timer.
		timer.cancel();

		btnFinish();

		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		btnParStrLog.clear();

		doUnbindService();
	}

	/**
	 * doUnbindService acts only while this is true and then clears it, so its several callers
	 * (back, cb_Finish, onDestroy) unbind at most once per bind.
	 */
	boolean mIsBound = true;
	boolean mIsBounding = false;

	void doBindService()
	{
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doUnbindService()
	{
		if (mIsBound)
		{

			if (mBluetoothLeService != null)
			{
				// Closes BLE before unbinding, while the service reference is still valid.
				mBluetoothLeService.CloseBLE();
			}

			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// Registers the callbacks before OpenBLE, so replies and state changes from opening
			// already reach this activity.
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null)
			{
				mBluetoothLeService.OpenBLE();
			}
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Clearing the reference makes SendReqSaveParam, onResume and onPause skip the service
			// until it reconnects.
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};
}
