/*
 * Shows and edits eleven controller settings (FiltPump, Doliv and HeatPrior values) through a
 * bound BluetoothLeService. onCreate builds one BtnParamString row per setting, each tied to an
 * index in the shared GlobalParam.param table, and starts a 100 ms timer that reveals the list
 * once the service reports a connection. Incoming frames reach ParsingAnswerServer through
 * cbBLEServ, which decodes them into GlobalParam.param and redraws the rows with RefreshStateParam
 * and the per-row _disp methods. An edit goes through BtnParamStringCallback, which sends a
 * 12-byte write frame and puts that row into the waiting state until a later frame refreshes the
 * states. onResume binds the service and onStop always finishes the activity.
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

public class ActivityDominatorFiltDoliv extends AppCompatActivity {

	public final String TAG = "ActivityDominatorFiltDoliv";

	private boolean fl_is_connected = false;
	private String mDeviceName;
	private String mDeviceAddress;
	AnimationDrawable mAnimation;
	/**
	 * mIsBound only guards doUnbindService. mIsBounding is set in onServiceConnected and cleared
	 * in onPause and onServiceDisconnected, and while it is true onResume does not bind again.
	 */
	boolean mIsBound = true, mIsBounding = false;		// управление подключением - BLE сервис, активити подключена
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected. SendReqSaveParam,
	 * TimerTick, onResume, onPause and doUnbindService check it before use.
	 */
	private BluetoothLeService mBluetoothLeService;

	/**
	 * The Handler is created on the thread that runs onCreate, so TimerTick runs there and not on
	 * the Timer's background thread.
	 */
	private Handler handler_tim;
	/**
	 * Created only in onCreate and cancelled in onStop.
	 */
	private Timer timer;
	private int check_pos;
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	private TextView mTextView;

	private LinearLayout LL_DominatorSetting_List;
	Animation anim;
	Animation anim_small;
	/**
	 * Copied into GlobalParam in onCreate. SendReqSaveParam reads the write length back as
	 * GlobalParam.LEN_WAIT_WRITE_CURR.
	 */
	private static final int LEN_WAIT_READ = 57;
	private static final int LEN_WAIT_WRITE = 1;

	/**
	 * Each row is built with the GlobalParam.param index it shows. BtnParamStringCallback matches
	 * on the same index.
	 */
	private BtnParamString btnParStrFiltPumpEn1;
	private BtnParamString btnParStrFiltPumpEn2;
	private BtnParamString btnParStrFiltPumpChange;
	private BtnParamString btnParStrProtectFiltPumpEn;

	private BtnParamString btnParStrDolivEn;
	private BtnParamString btnParStrDolivAverage;
	private BtnParamString btnParStrDolivMode;
	private BtnParamString btnParStrDolivModeInv;
	private BtnParamString btnParStrDolivDur;
	private BtnParamString btnParStrDolivPause;

	private BtnParamString btnParStrHeatPrior;

	private boolean flDelayRefreshStatus;

	//======================================================================================
	//======================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dominator_setting);

		// These are static GlobalParam fields, so this screen overwrites whatever values were
		// there before it started.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
	    GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
	    GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;

		// With no Looper argument, Handler() binds to the current thread's Looper, which here is
		// the UI thread, so TimerTick may touch views.
		handler_tim = new Handler()
		{
			public void handleMessage(Message msg)
			{
				TimerTick();
			}
		};

		// Обновления по таймеру
		timer = new Timer();
		// The first tick fires at once and then every 100 ms. UpdateTimeTask only posts an empty
		// message, so all view work happens on the handler's thread.
		timer.schedule(new UpdateTimeTask(), 0, 100);

		// определяем устройство к которому подключаемся
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
		TV_DominatorSetting_TopNamePool.setText(mDeviceName);

		TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
		TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

		// The second argument is the GlobalParam.param index. Rows given a string array (OnOffStr,
		// ListDolivMode) have their _disp method index that array with the value. Rows without one
		// show GetValStr().
		btnParStrFiltPumpEn1 = new BtnParamString(this, 0x0020, "Насос 1:", 19, GlobalParam.OnOffStr);
		btnParStrFiltPumpEn2 = new BtnParamString(this, 0x0021, "Насос 2:", 19, GlobalParam.OnOffStr);
		btnParStrFiltPumpChange = new BtnParamString(this, 0x0022, "Смена нас.:", 2);
		btnParStrProtectFiltPumpEn = new BtnParamString(this, 0x0023, "Защита:", 19, GlobalParam.OnOffStr);


		btnParStrDolivEn = new BtnParamString(this, 0x001D, "Долив:", 19, GlobalParam.OnOffStr);
		btnParStrDolivAverage = new BtnParamString(this, 0x001C, "Долив уср.(сек):", 2);
		btnParStrDolivMode = new BtnParamString(this, 0x001E, "Долив реж.:", 19, GlobalParam.ListDolivMode);
		btnParStrDolivModeInv = new BtnParamString(this, 0x001F, "Долив INV:", 19, GlobalParam.OnOffStr);

		btnParStrDolivDur = new BtnParamString(this, 0x0024, "Долив длит.(мин):", 2);
		btnParStrDolivPause = new BtnParamString(this, 0x0025, "Долив пауза(час):", 2);

		btnParStrHeatPrior = new BtnParamString(this, 0x0026, "Приор.нагрев:", 19, GlobalParam.OnOffStr);

		// Rows are added in this order. The list stays GONE until TimerTick sees a connected
		// service.
		LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
		LL_DominatorSetting_List.addView(btnParStrFiltPumpEn1);
		LL_DominatorSetting_List.addView(btnParStrFiltPumpEn2);
		LL_DominatorSetting_List.addView(btnParStrFiltPumpChange);
		LL_DominatorSetting_List.addView(btnParStrProtectFiltPumpEn);

		LL_DominatorSetting_List.addView(btnParStrDolivEn);
		LL_DominatorSetting_List.addView(btnParStrDolivAverage);
		LL_DominatorSetting_List.addView(btnParStrDolivMode);
		LL_DominatorSetting_List.addView(btnParStrDolivModeInv);
		LL_DominatorSetting_List.addView(btnParStrDolivDur);
		LL_DominatorSetting_List.addView(btnParStrDolivPause);
		LL_DominatorSetting_List.addView(btnParStrHeatPrior);
		LL_DominatorSetting_List.setVisibility(View.GONE);

		// The callback is registered through a static method of BtnParamString, not passed to each
		// row.
		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

		// Parameter states are set before any frame arrives, and the rows are drawn from them.
		// Each row therefore shows whichever of its three _disp branches that state selects until
		// ParsingAnswerServer runs.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

		ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
		// Unbinds and starts ActivityDominatorSetting. This activity itself ends in onStop, which
		// calls finish(). Any exception is swallowed, so a failure simply leaves the user here.
		IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// back button
				try 
				{
					doUnbindService();
					Intent returnIntent = new Intent(ActivityDominatorFiltDoliv.this, ActivityDominatorSetting.class);
					startActivity(returnIntent);
				}
				catch(Exception ex)
				{
				}
			}
		});
	}


	//===========================================================================
	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed() is not called, so the default finish is replaced by the same
		// unbind-and-navigate path as the on-screen back button.
		try 
		{
			doUnbindService();
			Intent returnIntent = new Intent(ActivityDominatorFiltDoliv.this, ActivityDominatorSetting.class);
			startActivity(returnIntent);
		}
		catch(Exception ex)
		{
		}
	}

	// Вывод на экран дисплее состояние связи с модулем BLE
	//========================================================================================
	private synchronized void IconConnectStateDisp(int ble_status)        // 0 - не подключено, 1 - идет поиск, 2 - подключено
	{
		// Codes other than 0, 1 and 2 leave the current image unchanged. Only code 0 casts the
		// background to AnimationDrawable, so R.drawable.anim_connect must be an animation
		// drawable or the cast throws ClassCastException.
		ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);

		if(ble_status == 0)
		{
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
			mAnimation.start();
		}
		else if(ble_status == 1 )
		{
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		}
		else if(ble_status == 2 )
		{
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}


	//===========================================================================
	private void FiltPumpEn1_disp(final Animation anim)
	{
		// Three display states per parameter: state 2 shows the value text, state 1 hides the text
		// and spins the wait icon, and any other state shows "---". GetVal() indexes OnOffStr
		// directly, so a value outside that array throws ArrayIndexOutOfBoundsException.
		if(GlobalParam.param[0x0020].GetState() == 2)
		{
			btnParStrFiltPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x0020].GetVal()]);
			btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
			// clearAnimation detaches the rotation started in the waiting branch. Setting the view
			// to GONE alone leaves the animation attached.
			btnParStrFiltPumpEn1.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x0020].GetState() == 1)
		{
			// The repeat count is set on the Animation instance that RefreshStateParam passes to
			// every row, so all spinners share one object.
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrFiltPumpEn1.getIVParamVal_wait().startAnimation(anim);
			btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.GONE);
			btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrFiltPumpEn1.getTVParamVal().setText("---");
			btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrFiltPumpEn1.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void FiltPumpEn2_disp(final Animation anim)
	{
		// Same three-state pattern as FiltPumpEn1_disp, for index 0x0021.
		if(GlobalParam.param[0x0021].GetState() == 2)
		{
			btnParStrFiltPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x0021].GetVal()]);
			btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrFiltPumpEn2.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x0021].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrFiltPumpEn2.getIVParamVal_wait().startAnimation(anim);
			btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.GONE);
			btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrFiltPumpEn2.getTVParamVal().setText("---");
			btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrFiltPumpEn2.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void FiltPumpChange_disp(final Animation anim)
	{
		if(GlobalParam.param[0x0022].GetState() == 2)
		{
			// Numeric parameter, so the text comes from GetValStr() rather than from a lookup
			// array.
			btnParStrFiltPumpChange.getTVParamVal().setText(GlobalParam.param[0x0022].GetValStr());
			btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrFiltPumpChange.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x0022].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrFiltPumpChange.getIVParamVal_wait().startAnimation(anim);
			btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.GONE);
			btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrFiltPumpChange.getTVParamVal().setText("---");
			btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrFiltPumpChange.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void ProtectFiltPumpEn_disp(final Animation anim)
	{
		if(GlobalParam.param[0x0023].GetState() == 2)
		{
			// On/off parameter: a value of 0 or 1 selects an entry from OnOffStr.
			btnParStrProtectFiltPumpEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x0023].GetVal()]);
			btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x0023].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrProtectFiltPumpEn.getIVParamVal_wait().startAnimation(anim);
			btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.GONE);
			btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrProtectFiltPumpEn.getTVParamVal().setText("---");
			btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void DolivEn_disp(final Animation anim)
	{
		if(GlobalParam.param[0x001D].GetState() == 2)
		{
			// Same pattern, for index 0x001D.
			btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x001D].GetVal()]);
			btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x001D].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDolivEn.getIVParamVal_wait().startAnimation(anim);
			btnParStrDolivEn.getTVParamVal().setVisibility(View.GONE);
			btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrDolivEn.getTVParamVal().setText("---");
			btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void DolivAverage_disp(final Animation anim)
	{
		if(GlobalParam.param[0x001C].GetState() == 2)
		{
			// Numeric row. Its "no data" branch writes "--" instead of the "---" used by the
			// on/off rows.
			btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[0x001C].GetValStr());
			btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x001C].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDolivAverage.getIVParamVal_wait().startAnimation(anim);
			btnParStrDolivAverage.getTVParamVal().setVisibility(View.GONE);
			btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrDolivAverage.getTVParamVal().setText("--");
			btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void DolivMode_disp(final Animation anim)
	{
		if(GlobalParam.param[0x001E].GetState() == 2)
		{
			// The value indexes ListDolivMode, so a mode number beyond that array's length throws.
			btnParStrDolivMode.getTVParamVal().setText(GlobalParam.ListDolivMode[GlobalParam.param[0x001E].GetVal()]);
			btnParStrDolivMode.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivMode.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivMode.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x001E].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDolivMode.getIVParamVal_wait().startAnimation(anim);
			btnParStrDolivMode.getTVParamVal().setVisibility(View.GONE);
			btnParStrDolivMode.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrDolivMode.getTVParamVal().setText("---");
			btnParStrDolivMode.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivMode.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivMode.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void DolivModeInv_disp(final Animation anim)
	{
		if(GlobalParam.param[0x001F].GetState() == 2)
		{
			// Same pattern, for index 0x001F, using OnOffStr.
			btnParStrDolivModeInv.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x001F].GetVal()]);
			btnParStrDolivModeInv.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivModeInv.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x001F].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDolivModeInv.getIVParamVal_wait().startAnimation(anim);
			btnParStrDolivModeInv.getTVParamVal().setVisibility(View.GONE);
			btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrDolivModeInv.getTVParamVal().setText("---");
			btnParStrDolivModeInv.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivModeInv.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivModeInv.getIVParamVal_wait().clearAnimation();
		}
	}


	//===========================================================================
	private void DolivDur_disp(final Animation anim)
	{
		if(GlobalParam.param[0x0024].GetState() == 2)
		{
			// Numeric row, drawn from GetValStr(), with "--" when there is no data.
			btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[0x0024].GetValStr());
			btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x0024].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDolivDur.getIVParamVal_wait().startAnimation(anim);
			btnParStrDolivDur.getTVParamVal().setVisibility(View.GONE);
			btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrDolivDur.getTVParamVal().setText("--");
			btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void DolivPause_disp(final Animation anim)
	{
		if(GlobalParam.param[0x0025].GetState() == 2)
		{
			// Same numeric pattern, for index 0x0025.
			btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[0x0025].GetValStr());
			btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x0025].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDolivPause.getIVParamVal_wait().startAnimation(anim);
			btnParStrDolivPause.getTVParamVal().setVisibility(View.GONE);
			btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrDolivPause.getTVParamVal().setText("--");
			btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void HeatPrior_disp(final Animation anim)
	{
		if(GlobalParam.param[0x0026].GetState() == 2)
		{
			// HeatPrior is an on/off row, but its "no data" branch writes "--".
			btnParStrHeatPrior.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x0026].GetVal()]);
			btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
		}
		else if(GlobalParam.param[0x0026].GetState() == 1)
		{
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrHeatPrior.getIVParamVal_wait().startAnimation(anim);
			btnParStrHeatPrior.getTVParamVal().setVisibility(View.GONE);
			btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.VISIBLE);
		}
		else
		{
			btnParStrHeatPrior.getTVParamVal().setText("--");
			btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
		}
	}

	//===========================================================================
	private void RefreshStateParam()
	{
		// Fresh Animation objects are loaded on every call, so each refresh hands the rows a new
		// shared spinner. Only anim is passed on. The calls follow the order in which the rows
		// were added to the list.
		anim = AnimationUtils.loadAnimation (this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation (this, R.anim.rotate_small);

		FiltPumpEn1_disp(anim);
		FiltPumpEn2_disp(anim);
		FiltPumpChange_disp(anim);
		ProtectFiltPumpEn_disp(anim);

		DolivEn_disp(anim);
		DolivAverage_disp(anim);
		DolivMode_disp(anim);
		DolivModeInv_disp(anim);
		DolivDur_disp(anim);
		DolivPause_disp(anim);

		HeatPrior_disp(anim);
	}

	// Послать запрос на запись параметра
	//========================================================================================
	private void SendReqSaveParam(int addr_elem, int value)
	{
		// Builds a 12-byte write frame: [0] the current device code, [1..2] zero, [3..7] the first
		// five password bytes, [8..9] the parameter address high then low, and [10..11] the value
		// high then low. For address 0x0DF4 and value 1, bytes 8..11 are 0x0D 0xF4 0x00 0x01.
		byte[] data;
		// getBytes() uses the platform default charset. A password shorter than five bytes throws
		// ArrayIndexOutOfBoundsException when bytes 3..7 are filled.
		byte[] str_passw = GlobalParam.ble_password.getBytes();

		data = new byte[12];					// передача данных на сервер
		data[0] = GlobalParam.BLE_CODE_DEV_CURR;
		data[1] = (byte) (0x00);
		data[2] = (byte) (0x00);
		data[3] = str_passw[0];
		data[4] = str_passw[1];
		data[5] = str_passw[2];
		data[6] = str_passw[3];
		data[7] = str_passw[4];
		data[8] = (byte) ((addr_elem >> 8) & 0xff);
		data[9] = (byte) (addr_elem & 0xff);
		// Only the low 16 bits of value are sent. For example, 70000 (0x11170) goes out as 0x11
		// 0x70.
		data[10] = (byte) ((value >> 8) & 0xff);
		data[11] = (byte) (value & 0xff);

		if (mBluetoothLeService != null)
		{
			// The frame is queued only while the GATT state is STATE_CONNECTED. Otherwise nothing
			// is sent and nothing is retried later.
			if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
			{
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}

			// Set whenever the service exists, even if no frame was queued, so the next parsed
			// frame skips the state refresh.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}


	// ============================================================================================================
	private void SetDispParam()
	{
	}


	// Событие  таймера
	//============================================================================
	void TimerTick()
	{
		// если подключились, то включаем список
		if((mBluetoothLeService != null) && (mBluetoothLeService.isConnected() == true)) 
		{
			// Only ever shows the list. Nothing in this class hides it again after a disconnect.
			LL_DominatorSetting_List.setVisibility(View.VISIBLE);
		}
	}


	// Разбор ответного сообщения от сервера
	//========================================================================================
	private void ParsingAnswerServer(byte[] rx_mess)
	{
		// Reads fixed offsets up to index 56, so any frame shorter than 57 bytes throws
		// ArrayIndexOutOfBoundsException partway through the decoding.
		int mess_len = rx_mess.length;

		byte ptr;

		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// байты 15..20 на этом экране не используются
		byte reserved15 = rx_mess[15];
		byte reserved16 = rx_mess[16];
		byte reserved17 = rx_mess[17];
		byte reserved18 = rx_mess[18];
		byte reserved19 = rx_mess[19];
		byte reserved20 = rx_mess[20];

		// Bytes 8, 9 and 10 hold seconds, minutes and hour. They are shown as hour:min:sec.
		ptr = 8;

		// Время короткое
		byte devtimes;
		byte devtimemin;
		byte devtimehour;             // Время на устройстве
		if(true)
		{
			devtimes = rx_mess[ptr++];
			devtimemin = rx_mess[ptr++];
			devtimehour = rx_mess[ptr++];

			String time_string = String.format("%s:%s:%s",
					MyConvert.ConvByteToStr(devtimehour),
					MyConvert.ConvByteToStr(devtimemin),
					MyConvert.ConvByteToStr(devtimes));           // Текущее время на устройстве в строковом виде

			// Вывод текущего времени на устройстве
			TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
			TV_DominatorSetting_Time.setText(time_string);
		}

		// From offset 26 the layout is: 26 and 27 are pump 1 and pump 2, and 28..33 are the
		// pump-change value, minimum and maximum as high/low byte pairs.
		ptr = 26;

		// Single-byte values are passed with a zero first byte and the status byte second.
		GlobalParam.param[0x0020].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr++]));        // Насос 1 вкл/выкл
		GlobalParam.param[0x0021].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr++]));        // Насос 2 вкл/выкл

		byte FiltPumpChangeHi = rx_mess[ptr++];
		byte FiltPumpChangeLo = rx_mess[ptr++];
		GlobalParam.param[0x0022].SetVal(MyConvert.ConvByteToInt(FiltPumpChangeHi, FiltPumpChangeLo));       // Смена насосов

		byte FiltPumpChangeMin_hi = rx_mess[ptr++];
		byte FiltPumpChangeMin_lo = rx_mess[ptr++];
		GlobalParam.param[0x0022].SetValMin(MyConvert.ConvByteToInt(FiltPumpChangeMin_hi, FiltPumpChangeMin_lo));

		byte FiltPumpChangeMax_hi = rx_mess[ptr++];
		byte FiltPumpChangeMax_lo = rx_mess[ptr++];
		GlobalParam.param[0x0022].SetValMax(MyConvert.ConvByteToInt(FiltPumpChangeMax_hi, FiltPumpChangeMax_lo));

		// Offset 34 is the protection flag and 35 is the Doliv enable flag.
		GlobalParam.param[0x0023].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr++]));        // Защита насосов вкл/выкл

		GlobalParam.param[0x001D].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr++]));        // Долив вкл/выкл

		// Read from fixed index 56 without advancing ptr, so the next read continues at offset 36.
		// Offsets 36..41 are the Doliv average value, minimum and maximum.
		GlobalParam.param[0x001F].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[56]));        // Долив INV вкл/выкл

		byte DolivAverage_hi = rx_mess[ptr++];
		byte DolivAverage_lo = rx_mess[ptr++];
		GlobalParam.param[0x001C].SetVal(MyConvert.ConvByteToInt(DolivAverage_hi, DolivAverage_lo));     // Долив средний

		byte DolivAverage_min_hi = rx_mess[ptr++];
		byte DolivAverage_min_lo = rx_mess[ptr++];
		GlobalParam.param[0x001C].SetValMin(MyConvert.ConvByteToInt(DolivAverage_min_hi, DolivAverage_min_lo));     // Долив средний

		byte DolivAverage_max_hi = rx_mess[ptr++];
		byte DolivAverage_max_lo = rx_mess[ptr++];
		GlobalParam.param[0x001C].SetValMax(MyConvert.ConvByteToInt(DolivAverage_max_hi, DolivAverage_max_lo));     // Долив средний

		// Read from fixed index 55. At this point ptr is 42.
		GlobalParam.param[0x001E].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[55]));        // Режим долива

		// Java evaluates arguments left to right, so the first ptr++ supplies the high byte.
		// Offsets 42..47 are the duration value, minimum and maximum, 48..53 the pause triple, and
		// 54 HeatPrior.
		GlobalParam.param[0x0024].SetVal(MyConvert.ConvByteToInt(rx_mess[ptr++], rx_mess[ptr++]));         // FiltDolivDur (длит)
		GlobalParam.param[0x0024].SetValMin(MyConvert.ConvByteToInt(rx_mess[ptr++], rx_mess[ptr++]));
		GlobalParam.param[0x0024].SetValMax(MyConvert.ConvByteToInt(rx_mess[ptr++], rx_mess[ptr++]));

		GlobalParam.param[0x0025].SetVal(MyConvert.ConvByteToInt(rx_mess[ptr++], rx_mess[ptr++]));         // FiltDolivPause (пауза)
		GlobalParam.param[0x0025].SetValMin(MyConvert.ConvByteToInt(rx_mess[ptr++], rx_mess[ptr++]));
		GlobalParam.param[0x0025].SetValMax(MyConvert.ConvByteToInt(rx_mess[ptr++], rx_mess[ptr++]));

		GlobalParam.param[0x0026].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[ptr++]));        // FiltDolivPriorNagrev вкл/выкл

		// Values are always stored, but states refresh only when no write is pending. Example:
		// after an edit sets the flag, the first frame updates the values, keeps the rows spinning
		// and clears the flag. The second frame then marks all states and redraws.
		if(mBluetoothLeService.isFlDelayRefreshStatus() == false)
		{
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else
		{
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
	}


	/**
	 * Maps each row index to the address sent to the device, for example 0x0020 to 0x0DF4 and
	 * 0x001C to 0x0DE8. An index not listed here is ignored.
	 */
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
	{
		@Override
		public void callingBack(int param_id, int cmd)
		{
			if(param_id == 0x0020)
			{
				SendReqSaveParam(0x0DF4, cmd);
				// State 1 is set after the send. SendReqSaveParam has already raised the delay
				// flag, so the next frame will not overwrite this waiting state.
				GlobalParam.param[0x0020].SetState(1);
				RefreshStateParam();
				FiltPumpEn1_disp(anim);
			}
			else if(param_id == 0x0021)
			{
				SendReqSaveParam(0x0DF5, cmd);
				GlobalParam.param[0x0021].SetState(1);
				RefreshStateParam();
				FiltPumpEn2_disp(anim);
			}
			else if(param_id == 0x0022)
			{
				SendReqSaveParam(0x0DF6, cmd);
				GlobalParam.param[0x0022].SetState(1);
				RefreshStateParam();
				FiltPumpChange_disp(anim);
			}
			else if(param_id == 0x0023)
			{
				SendReqSaveParam(0x0DF7, cmd);
				GlobalParam.param[0x0023].SetState(1);
				RefreshStateParam();
				ProtectFiltPumpEn_disp(anim);
			}
			else if(param_id == 0x001D)
			{
				SendReqSaveParam(0x0DF2, cmd);
				GlobalParam.param[0x001D].SetState(1);
				RefreshStateParam();
				DolivEn_disp(anim);
			}
			else if(param_id == 0x001E)
			{
				SendReqSaveParam(0x0DF3, cmd);
				GlobalParam.param[0x001E].SetState(1);
				RefreshStateParam();
				DolivMode_disp(anim);
			}
			else if(param_id == 0x001C)
			{
				SendReqSaveParam(0x0DE8, cmd);
				GlobalParam.param[0x001C].SetState(1);
				RefreshStateParam();
				DolivAverage_disp(anim);
			}
			else if(param_id == 0x001F)
			{
				SendReqSaveParam(0x0DFB, cmd);
				GlobalParam.param[0x001F].SetState(1);
				RefreshStateParam();
				DolivModeInv_disp(anim);
			}
			else if(param_id == 0x0024)
			{
				SendReqSaveParam(0x0DF8, cmd);
				GlobalParam.param[0x0024].SetState(1);
				RefreshStateParam();
				DolivDur_disp(anim);
			}
			else if(param_id == 0x0025)
			{
				SendReqSaveParam(0x0DF9, cmd);
				GlobalParam.param[0x0025].SetState(1);
				RefreshStateParam();
				DolivPause_disp(anim);
			}
			else if(param_id == 0x0026)
			{
				SendReqSaveParam(0x0DFA, cmd);
				GlobalParam.param[0x0026].SetState(1);
				RefreshStateParam();
				HeatPrior_disp(anim);
			}
		}

		/**
		 * Commands, string values and goto events from the rows are ignored on this screen.
		 */
		@Override
		public void callingBackCommand(int param_id, int cmd)
		{

		}

		@Override
		public void callingBackString(int param_id, byte[] cmd_str)
		{

		}

		@Override
		public void callingBackGoto(int param_id)
		{

		}
	}


	/**
	 * Cancels each row's own timer. Called from onStop alongside cancelling the screen timer.
	 */
	private void btnFinish()          // Освобождения таймеров
	{
		btnParStrFiltPumpEn1.TimerCancel();
		btnParStrFiltPumpEn2.TimerCancel();
		btnParStrFiltPumpChange.TimerCancel();
		btnParStrProtectFiltPumpEn.TimerCancel();

		btnParStrDolivEn.TimerCancel();
		btnParStrDolivAverage.TimerCancel();
		btnParStrDolivMode.TimerCancel();
		btnParStrDolivModeInv.TimerCancel();
		btnParStrDolivDur.TimerCancel();
		btnParStrDolivPause.TimerCancel();

		btnParStrHeatPrior.TimerCancel();
	}


	protected void onResume() 
	{
		super.onResume();
		
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		
		// чтобы не было повторного подключения если уже подключены по BLE
		if(mIsBounding == false)
		{
			doBindService();
		}

		if (mBluetoothLeService != null)
		{
			mBluetoothLeService.ResendResume();
		}
	}

	
	//=========================================================
	//=========================================================
	@Override
	protected void onPause() 
	{
		super.onPause();

		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		fl_is_connected = false;
		// Clearing mIsBounding makes the next onResume bind again, even though mIsBound may still
		// be true.
		mIsBounding = false;
		
		if (mBluetoothLeService != null)
		{
			mBluetoothLeService.ResendPause();
		}
	}


	//=========================================================
	//=========================================================
	protected void onStop() 
	{
		super.onStop();

		// A cancelled java.util.Timer cannot be rescheduled, and only onCreate creates one.
		// finish() ensures a later visit starts from onCreate with a working timer.
		timer.cancel();

		btnFinish();

		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		
		finish();
	}


	//===========================================================================
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// doUnbindService is guarded by mIsBound, so a call here after the back button already
		// unbound does nothing.
		doUnbindService();
	}


	//========================================================================================
	// Code to manage Service lifecycle
	//========================================================================================
	private final ServiceConnection mServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// Casting to LocalBinder works only for a service running in this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			// The callback is registered before OpenBLE, so frames and icon updates caused by
			// opening already reach this screen.
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			
			if (mBluetoothLeService != null)
			{
				mBluetoothLeService.OpenBLE();
			}

			// Set only after the service is ready. Until then onResume may bind again.
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

	
	// ============================================================================
	void doBindService() 
	{
		// BIND_AUTO_CREATE starts the service if it is not running. mIsBound is set at once,
		// without waiting for onServiceConnected.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		mIsBound = true;

		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	
	// ============================================================================
	void doUnbindService() 
	{
		// The mIsBound check makes repeated calls harmless: only the first closes BLE and unbinds.
		if (mIsBound) 
		{
			if (mBluetoothLeService != null)
			{
				// CloseBLE runs before unbinding, while the service reference is still valid.
				mBluetoothLeService.CloseBLE();
			}
			
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	
	//========================================================================================
	//========================================================================================
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
	{
		// Passes each raw frame from the service to ParsingAnswerServer.
		@Override
		public void cb_SendToParse(byte[] mess)						// Пришло сообщение с сервера
		{
			ParsingAnswerServer(mess);
		}

		@Override
		public void cb_Finish() 									// Сервис запросил закрытие экрана
		{
			// The service asks this screen to close: the binding is released first, then the
			// activity finishes.
			doUnbindService();

			finish();
		}

		@Override
		public void cb_IconState(int state) 	// Вывести значок состояние BLE
		{
			IconConnectStateDisp(state);
		}

		@Override
		public void cb_IsConn()								// Пришло оповещение о подключении
		{
			fl_is_connected = true;
		}
	};


	// Класс таймера
	class UpdateTimeTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread and only posts message 0. handleMessage ignores the message
		 * contents.
		 */
		public void run() 
		{
        	handler_tim.sendEmptyMessage(0);
		}
	}


}
