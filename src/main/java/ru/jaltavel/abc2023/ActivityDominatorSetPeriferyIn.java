/*
 * Shows and edits the assignment of eight device inputs over a bound Bluetooth LE service.
 * onCreate builds eight selector rows for parameters 127 to 134, sets their range and the
 * service's read and write timings and characteristic in GlobalParam, and starts a 100 ms timer
 * that reveals the list once the service reports a connection. The service hands each answer
 * packet to ParsingAnswerServer, which stores bytes 22 to 29 into those parameters and redraws
 * them. A user choice goes the other way, through BtnParamStringCallback into a 12-byte write
 * request for device addresses 300 to 307.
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

public class ActivityDominatorSetPeriferyIn extends AppCompatActivity {

	public final String TAG = "ActivityDominatorSetPeriferyIn";
	
	/**
	 * Copied into GlobalParam.LEN_WAIT_READ_CURR in onCreate, so the service's read wait length is
	 * the one set for this screen.
	 */
	private static final int LEN_WAIT_READ = 30;
	/**
	 * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam then passes as
	 * len_req_wait for each write request.
	 */
	private static final int LEN_WAIT_WRITE = 1;

	/**
	 * Names shown for an input's assignment, indexed by the parameter value. Its length (8) is
	 * also the maximum set on parameters 127 to 134 in onCreate.
	 */
	public static final String[] AssignInStr = {
		"НЕ ИСП.", 
		"УР.В КАН.Н1", 
		"УР.В КАН.Н2", 
		"УР.В КАН.Н3", 
		"УР.В КАН.Н4", 
		"ВНЕШН. БЛ.", 
		"ВНЕШН.ПРОМЫВ", 
		"ЗАП.ПРОМЫВКИ",
	};
	
	/**
	 * Callbacks the service calls once SetInterfaceCB has registered them in onServiceConnected.
	 * Incoming packets go to ParsingAnswerServer, connection state goes to the header icon, and a
	 * finish request unbinds and closes the screen.
	 */
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		@Override
		public void cb_SendToParse(byte[] rx_mess) {
			ParsingAnswerServer(rx_mess);
		}
		@Override
		public void cb_Finish() {
			// Unbinding comes before finish() so the BLE link is closed through CloseBLE while the
			// service reference is still held.
			doUnbindService();
			finish();
		}
		@Override
		public void cb_IconState(int connect) {
			IconConnectStateDisp(connect);
		}
		@Override
		public void cb_IsConn() {
			fl_is_connected = true;
		}
	};
	
	/**
	 * Set by the service's cb_IsConn callback and cleared in onPause, so it only reflects
	 * connections made since the last resume.
	 */
	private boolean fl_is_connected = false;
	/**
	 * Starts true, so doUnbindService acts even if it runs before doBindService. doBindService
	 * sets it and doUnbindService clears it, which keeps unbindService from being called twice.
	 */
	boolean mIsBound = true;
	/**
	 * True between onServiceConnected and the next onPause or disconnect. onResume binds again
	 * only while it is false.
	 */
	boolean mIsBounding = false;
	private BluetoothLeService mBluetoothLeService;
	private boolean flDelayRefreshStatus;

	private LinearLayout LL_DominatorSetting_List; 
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	private int check_pos;
	private String mDeviceAddress;
	private String mDeviceName;
	AnimationDrawable mAnimation;
	Animation anim;
	Animation anim_small;
	private TextView mTextView;
	private Handler handler_tim;
	private Timer timer;

	private BtnParamString btnParStrAggignIn1;
	private BtnParamString btnParStrAggignIn2;
	private BtnParamString btnParStrAggignIn3;
	private BtnParamString btnParStrAggignIn4;
	private BtnParamString btnParStrAggignIn5;
	private BtnParamString btnParStrAggignIn6;
	private BtnParamString btnParStrAggignIn7;
	private BtnParamString btnParStrAggignIn8;

	/**
	 * Runs on the Timer's background thread and only posts message 0, so TimerTick runs on the
	 * thread that owns handler_tim, the UI thread.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dominator_setting);
		
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		// The write and read paths use this characteristic while this screen is active, so it must
		// be set before the service is bound in onResume.
		GlobalParam.BLE_CHARACT_CURR = ru.jaltavel.abc2023.SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;
		
		// Created in onCreate, so the handler is tied to the main looper and TimerTick may touch
		// views.
		handler_tim = new Handler(){
			public void handleMessage(Message msg){
				TimerTick(); 
			}
		};
		timer = new Timer(); 	//Создаем новый таймер
		// First tick at once, then every 100 ms, until onStop cancels the timer.
		timer.schedule(new UpdateTimeTask(), 0, 100);
	
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		// The address chosen before this screen opens is also published as the current device for
		// other code reading GlobalParam.
		GlobalParam.currDeviceAddress = mDeviceAddress;

		// Шапка
		TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
		TV_DominatorSetting_TopNamePool.setText(mDeviceName);
		TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
		TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

		// Выбор назначения входов
		btnParStrAggignIn1 = new BtnParamString(this, 127, "Вход 1:", 35, AssignInStr );
		btnParStrAggignIn2 = new BtnParamString(this, 128, "Вход 2:", 35, AssignInStr );
		btnParStrAggignIn3 = new BtnParamString(this, 129, "Вход 3:", 35, AssignInStr );
		btnParStrAggignIn4 = new BtnParamString(this, 130, "Вход 4:", 35, AssignInStr );
		btnParStrAggignIn5 = new BtnParamString(this, 131, "Вход 5:", 35, AssignInStr );
		btnParStrAggignIn6 = new BtnParamString(this, 132, "Вход 6:", 35, AssignInStr );
		btnParStrAggignIn7 = new BtnParamString(this, 133, "Вход 7:", 35, AssignInStr );
		btnParStrAggignIn8 = new BtnParamString(this, 134, "Вход 8:", 35, AssignInStr );
		LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
		LL_DominatorSetting_List.addView(btnParStrAggignIn1);
		LL_DominatorSetting_List.addView(btnParStrAggignIn2);
		LL_DominatorSetting_List.addView(btnParStrAggignIn3);
		LL_DominatorSetting_List.addView(btnParStrAggignIn4);
		LL_DominatorSetting_List.addView(btnParStrAggignIn5);
		LL_DominatorSetting_List.addView(btnParStrAggignIn6);
		LL_DominatorSetting_List.addView(btnParStrAggignIn7);
		LL_DominatorSetting_List.addView(btnParStrAggignIn8);
		// The list stays hidden until TimerTick sees a connected service, so rows can't be edited
		// before a link exists.
		LL_DominatorSetting_List.setVisibility(View.GONE);
		
		// With eight names the range is 0..8. A value of 100 or more is taken as inverted in the
		// display methods, and that value lies outside this range.
		int max_cou = AssignInStr.length;
		GlobalParam.param[127].SetValMin( 0 );
		GlobalParam.param[127].SetValMax( max_cou );
		GlobalParam.param[128].SetValMin( 0 );
		GlobalParam.param[128].SetValMax( max_cou );
		GlobalParam.param[129].SetValMin( 0 );
		GlobalParam.param[129].SetValMax( max_cou );
		GlobalParam.param[130].SetValMin( 0 );
		GlobalParam.param[130].SetValMax( max_cou );
		GlobalParam.param[131].SetValMin( 0 );
		GlobalParam.param[131].SetValMax( max_cou );
		GlobalParam.param[132].SetValMin( 0 );
		GlobalParam.param[132].SetValMax( max_cou );
		GlobalParam.param[133].SetValMin( 0 );
		GlobalParam.param[133].SetValMax( max_cou );
		GlobalParam.param[134].SetValMin( 0 );
		GlobalParam.param[134].SetValMax( max_cou );
		
		// The callback is registered once, statically, so every row's choice reaches this
		// activity's SendReqSaveParam.
		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());  
		
		GlobalParam.SetParamStateAllRCV();
		// Draws the rows at once using the states just set, before any answer packet has arrived.
		RefreshStateParam();
		
		// Клик кнопка Назад
		ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
		// The back button and onBackPressed do the same thing: unbind, then open the parent
		// peripheral settings screen. Any exception is swallowed, so a failed unbind still leaves
		// the user on this screen without a crash.
		IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					doUnbindService();
					Intent mSetPerifirnJ = new Intent(ActivityDominatorSetPeriferyIn.this, ActivityDominatorSetPerifery.class);
					startActivity(mSetPerifirnJ);
				} catch (Exception e) {
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent mSetPerifirnJ = new Intent(ActivityDominatorSetPeriferyIn.this, ActivityDominatorSetPerifery.class);
			startActivity(mSetPerifirnJ);
		} catch (Exception e) {
		}
	};
	
	// Отображение состояния коннекта на экране
	private synchronized void IconConnectStateDisp(int state)
	{
		ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
		
		if( state == 0 ) {
			// Нет связи
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
		    mAnimation.start();
		}
		else if( state == 1 ) {
			// Соединение
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		}
		else if( state == 2 ) {
			// Установлена связь
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
		
	}

	// Вывод параметра выбора назначения входов
	private void AssignIn1_disp (Animation anim)
	{
		if (GlobalParam.param[127].GetState() == 2) {
			// Values 0..7 index AssignInStr directly and 100..107 index it after subtracting 100.
			// Any value outside those ranges would fall outside the array.
			if( GlobalParam.param[127].GetVal() >= 100 )
				btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()-100] + "(INV)");
			else
				btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()]);
			btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[127].GetState() == 1) {
			// The passed animation is set to repeat without end, so the wait icon turns until a
			// later state 2 or other state clears it.
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignIn1.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignIn1.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAggignIn1.getTVParamVal().setText("---");
			btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
		}
	}
	
	/**
	 * Same three-way display as input 1, for parameter 128.
	 */
	private void AssignIn2_disp (Animation anim)
	{
		if (GlobalParam.param[128].GetState() == 2) {
			if( GlobalParam.param[128].GetVal() >= 100 )
				btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()-100] + "(INV)");
			else
				btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()]);
			btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[128].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignIn2.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignIn2.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAggignIn2.getTVParamVal().setText("---");
			btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
		}
	}
	
	/**
	 * Same display for parameter 129, input 3.
	 */
	private void AssignIn3_disp (Animation anim)
	{
		if (GlobalParam.param[129].GetState() == 2) {
			if( GlobalParam.param[129].GetVal() >= 100 )
				btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal()-100] + "(INV)");
			else
				btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal()]);
			btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[129].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignIn3.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignIn3.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAggignIn3.getTVParamVal().setText("---");
			btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
		}
	}
	
	/**
	 * Same display for parameter 130, input 4.
	 */
	private void AssignIn4_disp (Animation anim)
	{
		if (GlobalParam.param[130].GetState() == 2) {
			if( GlobalParam.param[130].GetVal() >= 100 )
				btnParStrAggignIn4.getTVParamVal().setText(AssignInStr[GlobalParam.param[130].GetVal()-100] + "(INV)");
			else
				btnParStrAggignIn4.getTVParamVal().setText(AssignInStr[GlobalParam.param[130].GetVal()]);
			btnParStrAggignIn4.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn4.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[130].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignIn4.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignIn4.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAggignIn4.getTVParamVal().setText("---");
			btnParStrAggignIn4.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn4.getIVParamVal_wait().clearAnimation();
		}
	}
	
	/**
	 * Same display for parameter 131, input 5.
	 */
	private void AssignIn5_disp (Animation anim)
	{
		if (GlobalParam.param[131].GetState() == 2) {
			if( GlobalParam.param[131].GetVal() >= 100 )
				btnParStrAggignIn5.getTVParamVal().setText(AssignInStr[GlobalParam.param[131].GetVal()-100] + "(INV)");
			else
				btnParStrAggignIn5.getTVParamVal().setText(AssignInStr[GlobalParam.param[131].GetVal()]);
			btnParStrAggignIn5.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn5.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn5.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[131].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignIn5.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignIn5.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignIn5.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAggignIn5.getTVParamVal().setText("---");
			btnParStrAggignIn5.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn5.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn5.getIVParamVal_wait().clearAnimation();
		}
	}
	
	/**
	 * Same display for parameter 132, input 6.
	 */
	private void AssignIn6_disp (Animation anim)
	{
		if (GlobalParam.param[132].GetState() == 2) {
			if( GlobalParam.param[132].GetVal() >= 100 )
				btnParStrAggignIn6.getTVParamVal().setText(AssignInStr[GlobalParam.param[132].GetVal()-100] + "(INV)");
			else
				btnParStrAggignIn6.getTVParamVal().setText(AssignInStr[GlobalParam.param[132].GetVal()]);
			btnParStrAggignIn6.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn6.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn6.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[132].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignIn6.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignIn6.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignIn6.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAggignIn6.getTVParamVal().setText("---");
			btnParStrAggignIn6.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn6.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn6.getIVParamVal_wait().clearAnimation();
		}
	}
	
	/**
	 * Same display for parameter 133, input 7.
	 */
	private void AssignIn7_disp (Animation anim)
	{
		if (GlobalParam.param[133].GetState() == 2) {
			if( GlobalParam.param[133].GetVal() >= 100 )
				btnParStrAggignIn7.getTVParamVal().setText(AssignInStr[GlobalParam.param[133].GetVal()-100] + "(INV)");
			else
				btnParStrAggignIn7.getTVParamVal().setText(AssignInStr[GlobalParam.param[133].GetVal()]);
			btnParStrAggignIn7.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn7.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn7.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[133].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignIn7.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignIn7.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignIn7.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAggignIn7.getTVParamVal().setText("---");
			btnParStrAggignIn7.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn7.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn7.getIVParamVal_wait().clearAnimation();
		}
	}
	
	/**
	 * Same display for parameter 134, input 8.
	 */
	private void AssignIn8_disp (Animation anim)
	{
		if (GlobalParam.param[134].GetState() == 2) {
			if( GlobalParam.param[134].GetVal() >= 100 )
				btnParStrAggignIn8.getTVParamVal().setText(AssignInStr[GlobalParam.param[134].GetVal()-100] + "(INV)");
			else
				btnParStrAggignIn8.getTVParamVal().setText(AssignInStr[GlobalParam.param[134].GetVal()]);
			btnParStrAggignIn8.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn8.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn8.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[134].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAggignIn8.getIVParamVal_wait().startAnimation(anim);
			btnParStrAggignIn8.getTVParamVal().setVisibility(View.GONE);
			btnParStrAggignIn8.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAggignIn8.getTVParamVal().setText("---");
			btnParStrAggignIn8.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAggignIn8.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAggignIn8.getIVParamVal_wait().clearAnimation();
		}
	}
	
	
	/**
	 * Loads fresh rotation animations on each call and redraws all eight rows from the current
	 * parameter states, so the same anim object is shared by every row that is waiting.
	 */
	private void RefreshStateParam()
	{
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
		
		AssignIn1_disp(anim);
		AssignIn2_disp(anim);
		AssignIn3_disp(anim);
		AssignIn4_disp(anim);
		AssignIn5_disp(anim);
		AssignIn6_disp(anim);
		AssignIn7_disp(anim);
		AssignIn8_disp(anim);
		
	}
	
	/**
	 * Builds a 12-byte write frame: device code, two zero bytes, the first five password bytes,
	 * the address big-endian, then the value big-endian. The password must encode to at least five
	 * bytes. The frame is queued only while the link is connected.
	 */
	private void SendReqSaveParam(int addr_elem, int value) {
		byte[] data;
		byte[] str_passw = GlobalParam.ble_password.getBytes();
		data = new byte[12];
		
		data[0] = GlobalParam.BLE_CODE_DEV_CURR;
		data[1] = 0;
		data[2] = 0;
		data[3] = str_passw[0];
		data[4] = str_passw[1];
		data[5] = str_passw[2];
		data[6] = str_passw[3];
		data[7] = str_passw[4];
		// Address 300 = 0x012C gives data[8]=0x01 and data[9]=0x2C. Value 103 gives data[10]=0x00
		// and data[11]=0x67.
		data[8] = (byte)((addr_elem >> 8)&0xFF);
		data[9] = (byte)(addr_elem&0xFF);
		data[10] = (byte)((value >> 8)&0xFF);
		data[11] = (byte)(value&0xFF);
		
		if(mBluetoothLeService != null) {
			if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				// Отправка данных монитору
				int delay_ms_req = 5;
				int delay_ms_answ = 20;
				int count_req = 5;
				int len_req_wait = GlobalParam.LEN_WAIT_WRITE_CURR;
				int type_repeat = MyResendControl.QUEUE_TYPE_BLE_WRITE;
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, delay_ms_req, delay_ms_answ, count_req, len_req_wait, type_repeat);
			}
			// Set even when not connected, so ParsingAnswerServer skips the state refresh for the
			// next packet and the row just set to state 1 keeps its spinner instead of being
			// overwritten.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}
	 
	/**
	 * Maps a row's parameter id to its device address (id + 173, so 127 goes to 300 and 134 to
	 * 307). It sends the chosen value, marks that parameter as waiting (state 1) and redraws.
	 * Other ids and the command, goto and string callbacks do nothing.
	 */
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id_param, int data) {
  		    // Sending first, then setting state 1, means the redraw shows the spinner for the
  		    // value just requested.
  		    if(id_param == 127) {
  	  		    SendReqSaveParam(300, data);
       	        GlobalParam.param[127].SetState(1);
       		    RefreshStateParam();
       		    AssignIn1_disp(anim);
        	}
        	else if(id_param == 128) {
  	  		    SendReqSaveParam(301, data);
       	        GlobalParam.param[128].SetState(1);
       		    RefreshStateParam();
       		    AssignIn2_disp(anim);
        	}
        	else if(id_param == 129) {
  	  		    SendReqSaveParam(302, data);
       	        GlobalParam.param[129].SetState(1);
       		    RefreshStateParam();
       		    AssignIn3_disp(anim);
        	}
        	else if(id_param == 130) {
  	  		    SendReqSaveParam(303, data);
       	        GlobalParam.param[130].SetState(1);
       		    RefreshStateParam();
       		    AssignIn4_disp(anim);
        	}
        	else if(id_param == 131) {
  	  		    SendReqSaveParam(304, data);
       	        GlobalParam.param[131].SetState(1);
       		    RefreshStateParam();
       		    AssignIn5_disp(anim);
        	}
        	else if(id_param == 132) {
  	  		    SendReqSaveParam(305, data);
       	        GlobalParam.param[132].SetState(1);
       		    RefreshStateParam();
       		    AssignIn6_disp(anim);
        	}
        	else if(id_param == 133) {
  	  		    SendReqSaveParam(306, data);
       	        GlobalParam.param[133].SetState(1);
       		    RefreshStateParam();
       		    AssignIn7_disp(anim);
        	}
        	else if(id_param == 134) {
  	  		    SendReqSaveParam(307, data);
       	        GlobalParam.param[134].SetState(1);
       		    RefreshStateParam();
       		    AssignIn8_disp(anim);
        	}
  		}
        @Override
  		public void callingBackCommand(int id_param, int command) {
  		}
        @Override
  		public void callingBackGoto(int id_param) {
        	
  		}
        @Override
  		public void callingBackString(int id_param, byte[] data_arr) {
  		}

	}

	private void SetDispParam()
	{
	}
	
	// Тактирование, обработка таймера
	void TimerTick()
	{
		if(mBluetoothLeService != null) {
			if( mBluetoothLeService.isConnected() ) {
				// Подключение
				LL_DominatorSetting_List.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Handles one answer packet from the service. It needs at least 30 bytes, because it reads up
	 * to index 29. It shows the device time from bytes 10, 9 and 8, joined with colons, and loads
	 * input assignments from bytes 22 to 29 into parameters 127 to 134.
	 */
	private void ParsingAnswerServer(byte[] rx_mess) 
	{
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		byte ver_soft = rx_mess[15];
		byte cont_parameters_in_dev = rx_mess[16];
		byte cont_parameters_in_assembly = rx_mess[17];
		byte days_from_last_prod_work = rx_mess[18];
		byte days_after_install = rx_mess[19];
		byte count_battery_state = rx_mess[20];
		
		
		// Настоящее время
		TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
		String str_time = MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]);
		TV_DominatorSetting_Time.setText(str_time);

		// Назначения входов
		GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
		GlobalParam.param[128].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));
		GlobalParam.param[129].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));
		GlobalParam.param[130].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[25]));
		GlobalParam.param[131].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[26]));
		GlobalParam.param[132].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[27]));
		GlobalParam.param[133].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[28]));
		GlobalParam.param[134].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[29]));
		
		
		// Состояние переменных
		if( !mBluetoothLeService.isFlDelayRefreshStatus() ) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else {
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
		
	}



	/**
	 * Stops each row's own timer. It is called from onStop together with the screen's timer.
	 */
	private void btnFinish() {
		btnParStrAggignIn1.TimerCancel();
		btnParStrAggignIn2.TimerCancel();
		btnParStrAggignIn3.TimerCancel();
		btnParStrAggignIn4.TimerCancel();
		btnParStrAggignIn5.TimerCancel();
		btnParStrAggignIn6.TimerCancel();
		btnParStrAggignIn7.TimerCancel();
		btnParStrAggignIn8.TimerCancel();
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Binds only if no live connection exists since the last onPause, so a resume after a
		// pause binds again.
		if( !mIsBounding ) {
			doBindService();
		}
		if(mBluetoothLeService != null) {
			mBluetoothLeService.ResendResume();
		}
	}	

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		fl_is_connected = false;
		// Clearing this forces onResume to call doBindService again the next time the screen comes
		// back.
		mIsBounding = false;
		if(mBluetoothLeService != null) {
			// Pauses the service's resend queue while the screen is not in front. onResume
			// restarts it with ResendResume.
			mBluetoothLeService.ResendPause();
		}
	}	

	@Override
	protected void onStop() {
		super.onStop();
		// Once cancelled, a Timer can't be restarted, and finish() follows, so this screen never
		// resumes after a stop.
		timer.cancel();
		btnFinish();
		
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds at the end unless the back button or cb_Finish already cleared mIsBound.
		doUnbindService();
	}

	
	/**
	 * On connect it keeps the service, registers cbBLEServ so packets and state reach this
	 * activity, opens BLE and marks the connection as live. On loss it drops the reference, which
	 * stops sends in SendReqSaveParam and checks in TimerTick.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

	        public void onServiceConnected(ComponentName className, IBinder service) {
	            // Connection with the service established, get the service object
	            mBluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
	    	    // Сопрягаюсь с сервисом по интерфейсу функций обратного вызова
	    	    mBluetoothLeService.SetInterfaceCB(cbBLEServ);
	            if(mBluetoothLeService != null){
	            	mBluetoothLeService.OpenBLE();
	            }
	            mIsBounding = true;
	        }

	        public void onServiceDisconnected(ComponentName className) {
	            // Connection with the service was lost
	            mBluetoothLeService = null;
	            mIsBounding = false;
	        }
	    };

		/**
		 * BIND_AUTO_CREATE starts the service if needed. mIsBound is set at once, before
		 * onServiceConnected arrives.
		 */
		void doBindService() {
			bindService(new Intent(this, 
					BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
			Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}

		/**
		 * Closes BLE through the service if it is connected, then unbinds. The mIsBound guard
		 * makes repeat calls from back, cb_Finish and onDestroy do nothing after the first.
		 */
		void doUnbindService() {
			if (mIsBound) {
		        if(mBluetoothLeService != null){
		        	mBluetoothLeService.CloseBLE();
		        }
		        // Detach our existing connection.
		        unbindService(mServiceConnection);
		        mIsBound = false;
				Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		    }
		}

}
