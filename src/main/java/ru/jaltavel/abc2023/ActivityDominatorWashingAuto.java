/*
 * Shows and edits the automatic washing parameters of the selected BLE device. onCreate publishes
 * this screen's read/write lengths and characteristic into GlobalParam, builds one BtnParamString
 * row per GlobalParam.param slot and starts a 100 ms timer. Binding BluetoothLeService in onResume
 * opens BLE, and each frame received through cbBLEServ goes to ParsingAnswerServer, which stores
 * its fields in GlobalParam.param and redraws the rows. An edited row calls back into
 * BtnParamStringCallback, which sends a 12-byte write frame and marks that param pending (state 1)
 * so it shows a spinner. The service's delay-refresh flag, set on each write, makes the next frame
 * skip the redraw.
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

public class ActivityDominatorWashingAuto extends AppCompatActivity {
	public final String TAG = "ActivityDominatorAssignPump";
	/**
	 * Created in onCreate on the UI thread, so messages posted from the Timer thread are handled
	 * there and TimerTick may touch views.
	 */
	private Handler handler_tim;
	private Timer timer;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; both send methods check
	 * it before use.
	 */
	private BluetoothLeService mBluetoothLeService;

	private int check_pos;
	private TextView mTextView;
	AnimationDrawable mAnimation;
	Animation anim;
	Animation anim_small;
	private LinearLayout LL_DominatorSetting_List;
	/**
	 * Copied into GlobalParam in onCreate; 54 is one more than the highest frame index, 53, that
	 * ParsingAnswerServer reads.
	 */
	private static final int LEN_WAIT_READ = 54;
	private static final int LEN_WAIT_WRITE = 1;
	private boolean flDelayRefreshStatus;
	private BtnParamString btnParStrAutoWashFiltEn1;
	private BtnParamString btnParStrAutoWashFiltEn2;
	private BtnParamString btnParStrAutoWashPosition1;
	private BtnParamString btnParStrAutoWashPosition2;
	private BtnParamString btnParStrAutoWashStart;
	private BtnParamString btnParStrAutoBackwashDuration;
	private BtnParamString btnParStrAutoRinseDuration;
	private BtnParamString btnParStrGoSetCycleWashing;
	private BtnParamString btnParStrAutoPauseDuration;
	private BtnParamString btnParStrAutoWashingPulse;
	private BtnParamString btnParStrAutoWashDavlUst;
	private BtnParamString btnParStrAutoWashPumpEn1;
	private BtnParamString btnParStrAutoWashPumpEn2;

	/**
	 * Taken from bit 0x80 of frame byte 19 on every frame and shown only as "R" or a blank on the
	 * start row.
	 */
	private boolean fl_is_wash_starting = false;


	
	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * Bits 0x01 and 0x02 of frame byte 53; while a flag is clear, its position row shows "---"
	 * even when the param holds a received value.
	 */
	private boolean fl_is_connected_autokran1 = false;
	private boolean fl_is_connected_autokran2 = false;
	/**
	 * Set by cb_IsConn and cleared again in onPause.
	 */
	private boolean fl_is_connected = false;
	/**
	 * Indexed directly by the values of params 108 and 109: a received value of 1 shows the second
	 * entry.
	 */
	public static final String[] KranPositionStr = {"АВТО", "ФИЛЬТРАЦИЯ", "ОБР.ПРОМ.", "УПЛОТНЕНИЕ", "ЗАКРЫТО"};
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dominator_setting);

		// Written before onResume binds the service; SendReqSaveParam later reads
		// LEN_WAIT_WRITE_CURR back from here.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_AUTO;

		// The Timer thread cannot touch views, so each tick becomes an empty message handled on
		// the thread that made this Handler.
		handler_tim = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TimerTick();
			}
		};
		timer = new Timer();
		// First tick at once, then every 100 ms until onStop cancels the timer.
		timer.schedule(new ActivityDominatorWashingAuto.UpdateTimeTask(), 0, 100);



		// Requires GlobalParam.BLE_Sel_Device to have been set before this screen starts; the name
		// shown comes from ActivityMainWin's lookup, with the BLE name as a second argument.
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;


		TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
		TV_DominatorSetting_TopNamePool.setText(mDeviceName);
		TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
		TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);




		// The second argument is the GlobalParam.param index; it comes back as param_id in
		// BtnParamStringCallback and selects the write address. Rows given OnOffStr or
		// KranPositionStr pick from that list.
		btnParStrAutoWashFiltEn1 = new BtnParamString(this, 106, "Фильтр 1:", 19, GlobalParam.OnOffStr);
		btnParStrAutoWashFiltEn2 = new BtnParamString(this, 107, "Фильтр 2:", 19, GlobalParam.OnOffStr);
		btnParStrAutoWashPosition1 = new BtnParamString(this, 108, "Положение 1:", 19, KranPositionStr);
		btnParStrAutoWashPosition2 = new BtnParamString(this, 109, "Положение 2:", 19, KranPositionStr);

		// Id 110 has no param row display of its own; its press arrives through callingBackGoto,
		// which sends command 3499.
		btnParStrAutoWashStart = new BtnParamString(this, 110, "ЗАПУСК ПРОМЫВКИ", 22);

		btnParStrAutoBackwashDuration = new BtnParamString(this, 100, "Обратная промывка:", 2);
		btnParStrAutoRinseDuration = new BtnParamString(this, 101, "Уплотнение:", 2);
		btnParStrAutoPauseDuration = new BtnParamString(this, 105, "Пауза:", 2);
		btnParStrAutoWashingPulse = new BtnParamString(this, 103, "Имп. режим:", 19, GlobalParam.OnOffStr);
		// Id 28 is handled in callingBackGoto, which opens ActivityWashCycle.
		btnParStrGoSetCycleWashing = new BtnParamString(this, 28, "ЦИКЛЫ ПРОМЫВКИ", 0);
		btnParStrAutoWashDavlUst = new BtnParamString(this, 104, "Давление пром.:", 2);
		btnParStrAutoWashPumpEn1 = new BtnParamString(this, 98, "Насос 1:", 19, GlobalParam.OnOffStr);
		btnParStrAutoWashPumpEn2 = new BtnParamString(this, 99, "Насос 2:", 19, GlobalParam.OnOffStr);



		LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
		// The addView order is the on-screen order, which differs from the field order: pause
		// comes before the pulse row.
		LL_DominatorSetting_List.addView(btnParStrAutoWashFiltEn1);
		LL_DominatorSetting_List.addView(btnParStrAutoWashFiltEn2);
		LL_DominatorSetting_List.addView(btnParStrAutoWashPosition1);
		LL_DominatorSetting_List.addView(btnParStrAutoWashPosition2);
		LL_DominatorSetting_List.addView(btnParStrAutoWashStart);
		LL_DominatorSetting_List.addView(btnParStrAutoBackwashDuration);
		LL_DominatorSetting_List.addView(btnParStrAutoRinseDuration);
		LL_DominatorSetting_List.addView(btnParStrAutoPauseDuration);
		LL_DominatorSetting_List.addView(btnParStrAutoWashingPulse);
		LL_DominatorSetting_List.addView(btnParStrGoSetCycleWashing);
		LL_DominatorSetting_List.addView(btnParStrAutoWashDavlUst);
		LL_DominatorSetting_List.addView(btnParStrAutoWashPumpEn1);
		LL_DominatorSetting_List.addView(btnParStrAutoWashPumpEn2);
		// Kept hidden until TimerTick sees a connected service.
		LL_DominatorSetting_List.setVisibility(View.GONE);

		// Chooser ranges run from 0 to the list length, so 0 to 5 for positions; param 95 gets a
		// range here but has no row on this screen.
		GlobalParam.param[108].SetValMin(0);
		GlobalParam.param[108].SetValMax(KranPositionStr.length);

		GlobalParam.param[109].SetValMin(0);
		GlobalParam.param[109].SetValMax(KranPositionStr.length);

		GlobalParam.param[95].SetValMin(0);
		GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);

		// Edits from every row come back through this one callback, keyed by the row's param id.
		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
		// Draws the initial row states before any frame arrives; each param's state decides value,
		// spinner or "---".
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();





        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // Unbinding closes BLE before moving to ActivityDominatorService; any exception is
        // swallowed, leaving the user on this screen.
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				try {
					doUnbindService();
					Intent intent_pooldata = new Intent(ActivityDominatorWashingAuto.this, ActivityDominatorService.class);
					startActivity(intent_pooldata);
				} catch (Exception e) {
				}
            }
        });




		}
	@Override
	public void onBackPressed()
	{
		// Replaces the default back behaviour with the same unbind-and-navigate path as the
		// on-screen back button.
		try {
			doUnbindService();
			Intent intent_pooldata = new Intent(ActivityDominatorWashingAuto.this, ActivityDominatorService.class);
			startActivity(intent_pooldata);
		} catch (Exception e) {
		}
	}
		/**
		 * State 0 starts the animated connect drawable, 1 shows connecting, 2 shows connected; any
		 * other value leaves the icon unchanged. Called from cb_IconState.
		 */
		private synchronized void IconConnectStateDisp(int state_conn) {
			ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
			if(state_conn == 0) {
				IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
				mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
				mAnimation.start();
			}
			else if(state_conn == 1) IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
			else if(state_conn == 2) IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}





		//-----------------------------ParamDisp--------------------------
	private void AutoWashFiltEn1_disp(Animation anim)
	{
		// State 2 shows OnOffStr indexed by the value, state 1 hides the text and spins the wait
		// icon, any other state shows "---"; the other _disp methods follow this same three-way
		// pattern. Example: state 2 with value 1 shows OnOffStr[1].
		if(GlobalParam.param[106].GetState() == 2) {
			btnParStrAutoWashFiltEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[106].GetVal()]);
			btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashFiltEn1.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[106].GetState() == 1) {
			// This changes the Animation object passed in, which RefreshStateParam shares across
			// every row, so every spinning row gets infinite repeat.
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoWashFiltEn1.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoWashFiltEn1.getTVParamVal().setText("---");
			btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashFiltEn1.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoWashFiltEn2_disp(Animation anim)
	{
		// Same three-way display as filter 1, for param 107.
		if(GlobalParam.param[107].GetState() == 2) {
			btnParStrAutoWashFiltEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[107].GetVal()]);
			btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashFiltEn2.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[107].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoWashFiltEn2.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoWashFiltEn2.getTVParamVal().setText("---");
			btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashFiltEn2.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoWashPosition1_disp(Animation anim)
	{
		// Unlike the other rows, a received value is shown only while fl_is_connected_autokran1 is
		// set.
		if(GlobalParam.param[108].GetState() == 2)
		{
			// Example: value 2 with the kran bit set shows KranPositionStr[2]; with the bit clear
			// it shows "---" whatever the value.
			if(fl_is_connected_autokran1)btnParStrAutoWashPosition1.getTVParamVal().setText(KranPositionStr[GlobalParam.param[108].GetVal()]);
			else btnParStrAutoWashPosition1.getTVParamVal().setText("---");
			btnParStrAutoWashPosition1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashPosition1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashPosition1.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[108].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoWashPosition1.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoWashPosition1.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoWashPosition1.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoWashPosition1.getTVParamVal().setText("---");
			btnParStrAutoWashPosition1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashPosition1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashPosition1.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoWashPosition2_disp(Animation anim)
	{
		// Same rule as position 1, using fl_is_connected_autokran2 and param 109.
		if(GlobalParam.param[109].GetState() == 2) {
			if (fl_is_connected_autokran2)
				btnParStrAutoWashPosition2.getTVParamVal().setText(KranPositionStr[GlobalParam.param[109].GetVal()]);
			else btnParStrAutoWashPosition2.getTVParamVal().setText("---");

			btnParStrAutoWashPosition2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashPosition2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashPosition2.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[109].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoWashPosition2.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoWashPosition2.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoWashPosition2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoWashPosition2.getTVParamVal().setText("---");
			btnParStrAutoWashPosition2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashPosition2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashPosition2.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoWashStart_disp()
	{

		// The start row has no pending state; it only mirrors fl_is_wash_starting, so it changes
		// once a frame reports bit 0x80.
		if(fl_is_wash_starting)btnParStrAutoWashStart.getTVParamVal().setText("R");
		else btnParStrAutoWashStart.getTVParamVal().setText(" ");
		btnParStrAutoWashStart.getTVParamVal().setVisibility(View.VISIBLE);
		btnParStrAutoWashStart.getIVParamVal_wait().setVisibility(View.GONE);
		btnParStrAutoWashStart.getIVParamVal_wait().clearAnimation();
	}
	private void AutoBackwashDuration_disp(Animation anim)
	{
		if(GlobalParam.param[100].GetState() == 2) {
			// Numeric rows show the text produced by the param's own GetValStr, not the raw value.
			btnParStrAutoBackwashDuration.getTVParamVal().setText(GlobalParam.param[100].GetValStr());
			btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoBackwashDuration.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[100].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoBackwashDuration.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoBackwashDuration.getTVParamVal().setText("---");
			btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoBackwashDuration.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoRinseDuration_disp(Animation anim)
	{
		if(GlobalParam.param[101].GetState() == 2) {
			btnParStrAutoRinseDuration.getTVParamVal().setText(GlobalParam.param[101].GetValStr());
			btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoRinseDuration.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[101].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoRinseDuration.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoRinseDuration.getTVParamVal().setText("---");
			btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoRinseDuration.getIVParamVal_wait().clearAnimation();
		}
	}


	private void AutoPauseDuration_disp(Animation anim)
	{
		if(GlobalParam.param[105].GetState() == 2) {
			btnParStrAutoPauseDuration.getTVParamVal().setText(GlobalParam.param[105].GetValStr());
			btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoPauseDuration.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[105].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoPauseDuration.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoPauseDuration.getTVParamVal().setText("---");
			btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoPauseDuration.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoWashingPulse_disp(Animation anim)
	{
		if(GlobalParam.param[103].GetState() == 2) {
			btnParStrAutoWashingPulse.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[103].GetVal()]);
			btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashingPulse.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[103].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoWashingPulse.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoWashingPulse.getTVParamVal().setText("---");
			btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashingPulse.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoWashDavlUst_disp(Animation anim)
	{
		if(GlobalParam.param[104].GetState() == 2) {
			btnParStrAutoWashDavlUst.getTVParamVal().setText(GlobalParam.param[104].GetValStr());
			btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashDavlUst.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[104].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoWashDavlUst.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoWashDavlUst.getTVParamVal().setText("---");
			btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashDavlUst.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoWashPumpEn1_disp(Animation anim)
	{
		if(GlobalParam.param[98].GetState() == 2) {
			btnParStrAutoWashPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[98].GetVal()]);
			btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashPumpEn1.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[98].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoWashPumpEn1.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoWashPumpEn1.getTVParamVal().setText("---");
			btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashPumpEn1.getIVParamVal_wait().clearAnimation();
		}
	}

	private void AutoWashPumpEn2_disp(Animation anim)
	{
		if(GlobalParam.param[99].GetState() == 2) {
			btnParStrAutoWashPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[99].GetVal()]);
			btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashPumpEn2.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[99].GetState() == 1){
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrAutoWashPumpEn2.getIVParamVal_wait().startAnimation(anim);
			btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.GONE);
			btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else {
			btnParStrAutoWashPumpEn2.getTVParamVal().setText("---");
			btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrAutoWashPumpEn2.getIVParamVal_wait().clearAnimation();
		}
	}


	private void RefreshStateParam()
	{
		// Reloaded on every call, so each frame and each edit replaces the anim field; the single
		// _disp calls made after RefreshStateParam in callingBack use this new instance.
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
		AutoWashFiltEn1_disp(anim);
		AutoWashFiltEn2_disp(anim);
		AutoWashPosition1_disp(anim);
		AutoWashPosition2_disp(anim);
		// The start row takes no animation because it never shows the wait icon.
		AutoWashStart_disp();
		AutoBackwashDuration_disp(anim);
		AutoRinseDuration_disp(anim);
		AutoPauseDuration_disp(anim);
		AutoWashingPulse_disp(anim);
		AutoWashDavlUst_disp(anim);
		AutoWashPumpEn1_disp(anim);
		AutoWashPumpEn2_disp(anim);
	}

	// Writes a 16-bit value to a device register address
	private void SendReqSaveParam(int addr_elem, int val)
	{
		// Uses the first five bytes of ble_password.getBytes() in the platform default charset; a
		// password encoding to fewer than five bytes throws ArrayIndexOutOfBoundsException here.
		byte[] str_passw = GlobalParam.ble_password.getBytes();
		byte pass0 = str_passw[0];
		byte pass1 = str_passw[1];
		byte pass2 = str_passw[2];
		byte pass3 = str_passw[3];
		byte pass4 = str_passw[4];

		// Frame layout: byte 0 device code, bytes 1 and 2 zero, bytes 3 to 7 password, bytes 8 and
		// 9 address high then low, bytes 10 and 11 value high then low.
		byte[] data = new byte[12];
		data[0] = GlobalParam.BLE_CODE_DEV_CURR;
		data[1] = 0;
		data[2] = 0;
		data[3] = pass0;
		data[4] = pass1;
		data[5] = pass2;
		data[6] = pass3;
		data[7] = pass4;
		// Example: address 3531 is 0x0DCB, giving 0x0D then 0xCB.
		data[8] = (byte) ((addr_elem >> 8) & 0xff);;
		data[9] = (byte) ((addr_elem >> 0) & 0xff);;
		// Only the low 16 bits are sent: 300 becomes 0x01, 0x2C, and 70000 (0x11170) becomes 0x11,
		// 0x70.
		data[10] = (byte) ((val >> 8) & 0xff);
		data[11] = (byte) ((val >> 0) & 0xff);

		if ( mBluetoothLeService != null) {
			// Queued only while the link reports STATE_CONNECTED; otherwise the frame is dropped
			// without notice.
			if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			// Set whenever the service exists, even if nothing was queued, which makes
			// ParsingAnswerServer skip its next redraw.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	// Sends a command address with a zero value
	private void SendReqSaveParamCmd(int command_addr)
	{
		// Same framing as SendReqSaveParam with the value fixed at zero; example: 3499 is sent as
		// 0x0D, 0xAB, 0x00, 0x00.
		byte[] str_passw = GlobalParam.ble_password.getBytes();
		byte pass0 = str_passw[0];
		byte pass1 = str_passw[1];
		byte pass2 = str_passw[2];
		byte pass3 = str_passw[3];
		byte pass4 = str_passw[4];

		byte[] data = new byte[12];
		data[0] = GlobalParam.BLE_CODE_DEV_CURR;
		data[1] = 0;
		data[2] = 0;
		data[3] = pass0;
		data[4] = pass1;
		data[5] = pass2;
		data[6] = pass3;
		data[7] = pass4;
		data[8] = (byte) ((command_addr >> 8) & 0xff);
		data[9] = (byte) ((command_addr >> 0) & 0xff);
		data[10] = (byte) ((0 >> 8) & 0xff);
		data[11] = (byte) ((0 >> 0) & 0xff);

		if ( mBluetoothLeService != null) {
			if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

		private void SetDispParam() {
		}


			/**
			 * Runs on the UI thread every 100 ms; it only ever makes the list visible and does not
			 * hide it again.
			 */
			void TimerTick() {


			if((mBluetoothLeService != null)&&(mBluetoothLeService.isConnected()))LL_DominatorSetting_List.setVisibility(View.VISIBLE);

		}





	/**
	 * Installed on the service in onServiceConnected; frames go to ParsingAnswerServer, and
	 * cb_Finish unbinds and closes this screen.
	 */
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
		public void cb_SendToParse (byte[] rx_mess) {
			ParsingAnswerServer(rx_mess);
		}
		public void cb_IsConn(){
				fl_is_connected = true;
		}
		public void cb_Finish(){
			doUnbindService();
			finish();
		}
		public void cb_IconState(int state){
			IconConnectStateDisp(state);
		}
	};

	/**
	 * Reads fixed offsets up to 53, so a frame shorter than 54 bytes throws. The time text joins
	 * bytes 10, 9 and 8, in that order, with colons.
	 */
	private void ParsingAnswerServer(byte[] rx_mess) {

		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		byte autowash_state1 = rx_mess[15];
		byte autowash_state2 = rx_mess[16];
		byte autowash_state3 = rx_mess[17];
		byte autowash_state4 = rx_mess[18];
		byte state_wasw = rx_mess[19];
		byte error_wasw = rx_mess[20];
		byte autowash_stateAutoKran = rx_mess[53];

		TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
		TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));


			// Params 100, 101, 105 and 104 each take value, minimum and maximum from three
			// consecutive byte pairs: 22 to 27, 28 to 33, 34 to 39 and 45 to 50.
			GlobalParam.param[100].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
			GlobalParam.param[100].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
			GlobalParam.param[100].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

			GlobalParam.param[101].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
			GlobalParam.param[101].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
			GlobalParam.param[101].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

			GlobalParam.param[105].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
			GlobalParam.param[105].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
			GlobalParam.param[105].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

			// Single-byte params get a zero high byte: 103 from byte 40, 106 to 109 from bytes 41
			// to 44, 98 and 99 from bytes 51 and 52.
			GlobalParam.param[103].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[40]));
			GlobalParam.param[106].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[41]));
			GlobalParam.param[107].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[42]));
			GlobalParam.param[108].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[43]));
			GlobalParam.param[109].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[44]));

			GlobalParam.param[104].SetVal(MyConvert.ConvByteToInt(rx_mess[45], rx_mess[46]));
			GlobalParam.param[104].SetValMin(MyConvert.ConvByteToInt(rx_mess[47], rx_mess[48]));
			GlobalParam.param[104].SetValMax(MyConvert.ConvByteToInt(rx_mess[49], rx_mess[50]));

			GlobalParam.param[98].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[51]));
			GlobalParam.param[99].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[52]));

		// Example: byte 19 of 0x81 sets the flag, 0x01 clears it.
		if((state_wasw & 0x80)!= 0)fl_is_wash_starting = true;
		else fl_is_wash_starting = false;

		// Example: byte 53 of 0x03 marks both krans connected, 0x02 only the second.
		if((autowash_stateAutoKran & 0x01) != 0)fl_is_connected_autokran1 = true;
		else fl_is_connected_autokran1 = false;

		if((autowash_stateAutoKran & 0x02) != 0)fl_is_connected_autokran2 = true;
		else fl_is_connected_autokran2 = false;

		// After a write sets the delay flag, the first frame only clears it, so values are stored
		// but pending rows keep spinning; the next frame marks every param received and redraws
		// with the device's values.
		if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else mBluetoothLeService.setFlDelayRefreshStatus(false);
	}


	/**
	 * Called from onStop so no row's own timer outlives the activity.
	 */
	private void  btnFinish()
	{
		btnParStrAutoWashFiltEn1.TimerCancel();
		btnParStrAutoWashFiltEn2.TimerCancel();
		btnParStrAutoWashPosition1.TimerCancel();
		btnParStrAutoWashPosition2.TimerCancel();
		btnParStrAutoWashStart.TimerCancel();
		btnParStrAutoBackwashDuration.TimerCancel();
		btnParStrAutoRinseDuration.TimerCancel();
		btnParStrGoSetCycleWashing.TimerCancel();
		btnParStrAutoPauseDuration.TimerCancel();
		btnParStrAutoWashingPulse.TimerCancel();
		btnParStrAutoWashDavlUst.TimerCancel();
		btnParStrAutoWashPumpEn1.TimerCancel();
		btnParStrAutoWashPumpEn2.TimerCancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// mIsBounding is cleared in onPause, so every resume binds again; ResendResume runs only
		// if a service reference is still held.
		if (!mIsBounding) doBindService();
		if(mBluetoothLeService != null) mBluetoothLeService.ResendResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Clearing mIsBounding here is what makes the next onResume rebind.
		fl_is_connected = false;

		mIsBounding = false;
		if(mBluetoothLeService != null) mBluetoothLeService.ResendPause();
	}
	/**
	 * Timer.cancel is final for that Timer, and finish() ends this instance, so returning here
	 * creates a new activity whose onCreate starts a new timer.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		timer.cancel();
		btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded by mIsBound inside doUnbindService, so after the back path has already unbound,
		// this does nothing.
		doUnbindService();

	}

		/**
		 * mIsBound gates doUnbindService; mIsBounding tracks whether onServiceConnected has run
		 * since the last pause.
		 */
		boolean mIsBound = true;
		boolean mIsBounding = false;
	    void doBindService() {
			bindService(new Intent(ActivityDominatorWashingAuto.this,
					BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
			// Marks the binding so the next doUnbindService closes BLE and unbinds exactly once.
			mIsBound = true;
			Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	    }
	    void doUnbindService() {
	        if (mIsBound) {
				// BLE is closed through the service before the binding is dropped, while the
				// reference is still usable.
				if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
				unbindService(mServiceConnection);
	            mIsBound = false;
				Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	        }
	    }

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, IBinder service) {
			// The callback is set before OpenBLE is called, so cbBLEServ is already installed when
			// OpenBLE runs.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
			mIsBounding = true;
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // With the reference null, both send methods do nothing and TimerTick leaves the list
	        // as it is.
	        mBluetoothLeService = null;
	        mIsBounding = false;
	    }
	};
	    
/**
 * Runs on the Timer's own thread and only posts empty message 0 to handler_tim.
 */
class UpdateTimeTask extends TimerTask {
	public void run() {
		handler_tim.sendEmptyMessage(0);
	}
}
/**
 * Inner class so each branch can call this activity's send and display methods directly.
 */
public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
	@Override
		public void callingBack(int param_id, int val) {
		// Each id maps to one write address: 106 to 3531, 107 to 3532, 108 to 3533, 109 to 3534,
		// 100 to 3525, 101 to 3526, 105 to 3529, 103 to 3527, 104 to 3528, 98 to 3523, 99 to 3524;
		// any other id is ignored. Each branch then sets state 1 so the row spins until a later
		// frame marks it received.
		if(param_id == 106) {
			SendReqSaveParam(3531, val);
			GlobalParam.param[106].SetState(1);
			RefreshStateParam();
			AutoWashFiltEn1_disp(anim);
		}
		else if(param_id == 107) {
			SendReqSaveParam(3532, val);
			GlobalParam.param[107].SetState(1);
			RefreshStateParam();
			AutoWashFiltEn2_disp(anim);
		}
		else if(param_id == 108) {
			SendReqSaveParam(3533, val);
			GlobalParam.param[108].SetState(1);
			RefreshStateParam();
			AutoWashPosition1_disp(anim);
		}
		else if(param_id == 109) {
			SendReqSaveParam(3534, val);
			GlobalParam.param[109].SetState(1);
			RefreshStateParam();
			AutoWashPosition2_disp(anim);
		}
		else if(param_id == 100) {
			SendReqSaveParam(3525, val);
			GlobalParam.param[100].SetState(1);
			RefreshStateParam();
			AutoBackwashDuration_disp(anim);
		}
		else if(param_id == 101) {
			SendReqSaveParam(3526, val);
			GlobalParam.param[101].SetState(1);
			RefreshStateParam();
			AutoRinseDuration_disp(anim);
		}
		else if(param_id == 105) {
			SendReqSaveParam(3529, val);
			GlobalParam.param[105].SetState(1);
			RefreshStateParam();
			AutoPauseDuration_disp(anim);
		}
		else if(param_id == 103) {
			SendReqSaveParam(3527, val);
			GlobalParam.param[103].SetState(1);
			RefreshStateParam();
			AutoWashingPulse_disp(anim);
		}
		else if(param_id == 104) {
			SendReqSaveParam(3528, val);
			GlobalParam.param[104].SetState(1);
			RefreshStateParam();
			AutoWashDavlUst_disp(anim);
		}
		else if(param_id == 98) {
			SendReqSaveParam(3523, val);
			GlobalParam.param[98].SetState(1);
			RefreshStateParam();
			AutoWashPumpEn1_disp(anim);
		}
		else if(param_id == 99) {
			SendReqSaveParam(3524, val);
			GlobalParam.param[99].SetState(1);
			RefreshStateParam();
			AutoWashPumpEn2_disp(anim);
		}
		}
	@Override
		public void callingBackString(int param_id, byte[] value) {
		}
	@Override
		public void callingBackGoto(int param_id) {
			// Id 28 unbinds and opens ActivityWashCycle, passing this class name as
			// "lastActivity"; id 110 sends command 3499 with a zero value.
			if(param_id == 28){
			doUnbindService();
			Intent intent_setting_cycle = new Intent(ActivityDominatorWashingAuto.this, ActivityWashCycle.class);
				intent_setting_cycle.putExtra("lastActivity", "ActivityDominatorWashingAuto");
			startActivity(intent_setting_cycle);
		}
		else if(param_id == 110){
				SendReqSaveParamCmd(3499);
		}
		}
	@Override
		public void callingBackCommand(int param_id, int comand) {
		}


		}




}
