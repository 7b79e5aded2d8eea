/*
 * Shows and edits the calibration values of the selected Bluetooth LE device on one screen.
 * onCreate copies the read and write waits and the characteristic into GlobalParam, builds nine
 * BtnParamString rows and starts a 100 ms Timer whose ticks reach the UI thread through a Handler.
 * onResume binds BluetoothLeService, and its callbacks pass each received answer to
 * ParsingAnswerServer. The parser fills GlobalParam.param with values, limits and done flags, and
 * the display methods redraw each row from its parameter's state: 2 shows the value, 1 a spinning
 * wait icon, anything else a placeholder. Row edits and commands arrive through
 * BtnParamStringCallback and leave as 12-byte write frames.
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

public class ActivityACCCalibr extends AppCompatActivity {

	/**
	 * Log tag used by every Log.v call in this activity.
	 */
	public final String TAG = "ActivityACCSetting";
	private boolean fl_is_connected = false;

	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	private int check_pos;

	private LinearLayout		LL_ACCSetting_List;
	Animation anim;
	Animation anim_small; 
	AnimationDrawable mAnimation;

	private TextView			mTextView;
	private Handler				handler_tim;  
	private Timer 				timer;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so the send methods,
	 * TimerTick and the lifecycle methods test it for null before use.
	 */
	private BluetoothLeService mBluetoothLeService = null;

	/**
	 * Each row is built with an id that comes back in BtnParamStringCallback, where it selects the
	 * write address or command to send.
	 */
	private BtnParamString btnParStrCalibrpHLow;
	private BtnParamString btnParStrCalibrpHHi;
	private BtnParamString btnParStrpHCorect;
	private BtnParamString btnParStrCalibrClHi;
	private BtnParamString btnParStrCalibrRxHi;
	private BtnParamString btnParStrTCorect;
	private BtnParamString btnParStrCalibrFiltPump1;
	private BtnParamString btnParStrCalibrFiltPump2;
	private BtnParamString btnParStrClearCellCl;

	/**
	 * Rebuilt from the state byte on every parsed answer; the display methods prefix a row's text
	 * with "OK  " when its flag is set.
	 */
	private boolean fl_calibr_pH_Low_is_ok = false;
	private boolean fl_calibr_pH_Hi_is_ok = false;
	private boolean fl_calibr_Cl_Low_is_ok = false;
	private boolean fl_calibr_Cl_Hi_is_ok = false;
	private boolean fl_calibr_Rx_Hi_is_ok = false;
	private boolean fl_calibr_filt_pump1_is_ok = false;
	private boolean fl_calibr_filt_pump2_is_ok = false;

	private String mDeviceAddress;
	private String mDeviceName;
	/**
	 * Copied into GlobalParam in onCreate, so these waits apply while this screen is active.
	 */
	private final static int LEN_WAIT_READ = 75;
	private final static int LEN_WAIT_WRITE = 1;
	private boolean flDelayRefreshStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acc_setting);

		// Set here, before onResume binds the service; the send methods read LEN_WAIT_WRITE_CURR
		// back when queueing writes.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;

		// Created on the UI thread in onCreate, so handleMessage and TimerTick run there even
		// though the Timer posts from its own thread.
		handler_tim = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TimerTick();
			}
		};

		timer = new Timer();
		// No start delay, then one tick every 100 ms until onStop cancels the Timer.
		timer.schedule(new UpdateTimeTask(), (long) 0, (long) 100);

		// GlobalParam.BLE_Sel_Device must already be set when this screen opens; its address also
		// becomes GlobalParam.currDeviceAddress.
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
		TV_ACCSetting_TopNamePool.setText(mDeviceName);
		TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
		TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

		// The pump rows use ids 54 and 55, while their display reads param[26] and param[27]; the
		// other rows show the param entry matching their id.
		btnParStrCalibrpHLow = new BtnParamString(this, 46, "pH Low:", 12);
		btnParStrCalibrpHHi = new BtnParamString(this, 47, "pH Hi:", 12);
		btnParStrpHCorect = new BtnParamString(this, 51, "Коррекция pH:", 2);
		btnParStrCalibrClHi = new BtnParamString(this, 49, "Cl Hi:", 12);
		btnParStrCalibrRxHi = new BtnParamString(this, 50, "Rx Hi:", 12);
		btnParStrTCorect = new BtnParamString(this, 52, "Коррекция tC:", 2);
		btnParStrCalibrFiltPump1 = new BtnParamString(this, 54, "Ф. НАСОС1:", 12);
		btnParStrCalibrFiltPump2 = new BtnParamString(this, 55, "Ф. НАСОС2:", 12);
		btnParStrClearCellCl = new BtnParamString(this, 159, "Очист. Cl яч. (сек):", 2);

		LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
		// Rows appear in the list in this order.
		LL_ACCSetting_List.addView(btnParStrCalibrpHLow);
		LL_ACCSetting_List.addView(btnParStrCalibrpHHi);
		LL_ACCSetting_List.addView(btnParStrpHCorect);
		LL_ACCSetting_List.addView(btnParStrCalibrClHi);
		LL_ACCSetting_List.addView(btnParStrCalibrRxHi);
		LL_ACCSetting_List.addView(btnParStrTCorect);
		LL_ACCSetting_List.addView(btnParStrCalibrFiltPump1);
		LL_ACCSetting_List.addView(btnParStrCalibrFiltPump2);
		LL_ACCSetting_List.addView(btnParStrClearCellCl);

		// Hidden until TimerTick finds the service connected; nothing in this class hides it
		// again.
		LL_ACCSetting_List.setVisibility(View.GONE);

		BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		// Registered through a static call on BtnParamString rather than on a row instance; edits
		// and commands then arrive in this one callback object.
		BtnParamString.BtnParamStringCBInit(ParamStringCB);
		// All parameter states are reset before the first redraw, so the rows start from those
		// states and not from values left by an earlier screen.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

		ImageButton IB_ACCSetting_Back 	= findViewById(R.id.IB_ACCSetting_Back);
		// Unbinds first, which also calls CloseBLE when the service is attached, then opens
		// ActivityACCService; if the unbind throws, the exception is swallowed and the new screen
		// is not started.
		IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					doUnbindService();
					Intent intent_BP = new Intent(ActivityACCCalibr.this, ActivityACCService.class);
					startActivity(intent_BP);
				} catch (Exception e) {
				}
			}
		}); 
	}

	@Override
	public void onBackPressed () {
		// Same path as the back image button; super.onBackPressed is not called, so this activity
		// ends through onStop, which calls finish.
		try {
			doUnbindService();
			Intent intent_BP = new Intent(ActivityACCCalibr.this, ActivityACCService.class);
			startActivity(intent_BP);
		} catch (Exception e) {
		}
	}

	/**
	 * Only modes 0, 1 and 2 change the icon; other values leave it as it is. Mode 0 casts the new
	 * background to AnimationDrawable and starts it, so anim_connect must be an animation
	 * drawable.
	 */
	private synchronized void IconConnectStateDisp(int m) { // 0 - поиск, 1- подключение, 2 - подключен
		ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
		if(m == 0) {
			IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
			mAnimation.start();
		} else if(m == 1) {
			IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		} else if(m == 2) {
			IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

	/**
	 * For state 2 the text combines the done prefix, the live reading from param[8] and the stored
	 * param[46] value; a reading of 1000 or more shows "-.-". For example, with the flag set and
	 * param[8] at 1000 the text is "OK  (Тек: -.-) " followed by param[46].GetValStr().
	 */
	private void CalibrpHLow_disp(Animation anim) {
		String str;
		String str_ok = "";

		if(fl_calibr_pH_Low_is_ok) str_ok = "OK  ";

		if(GlobalParam.param[8].GetVal() >= 1000) str = "-.-";
		else								str = GlobalParam.param[8].GetValStr();

		if(GlobalParam.param[46].GetState() == 2) {
			btnParStrCalibrpHLow.getTVParamVal().setText(str_ok+"(Тек: "+str+") "+GlobalParam.param[46].GetValStr());
			btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[46].GetState() == 1) {
			// The animation repeats without end until a later redraw in another state clears it.
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrCalibrpHLow.getIVParamVal_wait().startAnimation(anim);
			btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.GONE);
			btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrCalibrpHLow.getTVParamVal().setText("-.-");
			btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Like CalibrpHLow_disp but without a live reading: state 2 shows only the done prefix and
	 * param[47]'s value.
	 */
	private void CalibrpHHi_disp(Animation anim) {
		String str_ok = "";

		if(fl_calibr_pH_Hi_is_ok) str_ok = "OK  ";

		if(GlobalParam.param[47].GetState() == 2) {
			btnParStrCalibrpHHi.getTVParamVal().setText(str_ok+GlobalParam.param[47].GetValStr());
			btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[47].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrCalibrpHHi.getIVParamVal_wait().startAnimation(anim);
			btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.GONE);
			btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrCalibrpHHi.getTVParamVal().setText("-.-");
			btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * The live reading is param[2], shown as "-.--" at 1000 or more; the stored value is
	 * param[49].
	 */
	private void CalibrClHi_disp(Animation anim) {
		String str;
		String str_ok = "";

		if(fl_calibr_Cl_Hi_is_ok) str_ok = "OK  ";

		if(GlobalParam.param[2].GetVal() >= 1000) str = "-.--";
		else								str = GlobalParam.param[2].GetValStr();

		if(GlobalParam.param[49].GetState() == 2) {
			btnParStrCalibrClHi.getTVParamVal().setText(str_ok+"(Тек: "+str+") "+GlobalParam.param[49].GetValStr());
			btnParStrCalibrClHi.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrClHi.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[49].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrCalibrClHi.getIVParamVal_wait().startAnimation(anim);
			btnParStrCalibrClHi.getTVParamVal().setVisibility(View.GONE);
			btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrCalibrClHi.getTVParamVal().setText("-.--");
			btnParStrCalibrClHi.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrClHi.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * The live reading is param[6], shown as "---" at 1000 or more; the stored value is param[50].
	 */
	private void CalibrRxHi_disp(Animation anim) {
		String str;
		String str_ok = "";

		if(fl_calibr_Rx_Hi_is_ok) str_ok = "OK  ";

		if(GlobalParam.param[6].GetVal() >= 1000) str = "---";
		else								str = GlobalParam.param[6].GetValStr();

		if(GlobalParam.param[50].GetState() == 2) {
			btnParStrCalibrRxHi.getTVParamVal().setText(str_ok+"(Тек: "+str+") "+GlobalParam.param[50].GetValStr());
			btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[50].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrCalibrRxHi.getIVParamVal_wait().startAnimation(anim);
			btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.GONE);
			btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrCalibrRxHi.getTVParamVal().setText("---");
			btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Shows param[51] plainly, with no done prefix and no live reading.
	 */
	private void CalibrpHCorect_disp(Animation anim) {
		if(GlobalParam.param[51].GetState() == 2) {
			btnParStrpHCorect.getTVParamVal().setText(GlobalParam.param[51].GetValStr());
			btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[51].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrpHCorect.getIVParamVal_wait().startAnimation(anim);
			btnParStrpHCorect.getTVParamVal().setVisibility(View.GONE);
			btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrpHCorect.getTVParamVal().setText("-.-");
			btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Same pattern as CalibrpHCorect_disp, applied to param[52].
	 */
	private void CalibrTCorect_disp(Animation anim) {
		if(GlobalParam.param[52].GetState() == 2) {
			btnParStrTCorect.getTVParamVal().setText(GlobalParam.param[52].GetValStr());
			btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrTCorect.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[52].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrTCorect.getIVParamVal_wait().startAnimation(anim);
			btnParStrTCorect.getTVParamVal().setVisibility(View.GONE);
			btnParStrTCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrTCorect.getTVParamVal().setText("-.-");
			btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrTCorect.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * The state comes from param[26], and the value appears only when the pump1 done flag is set.
	 * With the flag clear and state 2 the text is " --.-" (empty prefix plus a space); with it set
	 * the text is "OK   " followed by param[26]'s value string.
	 */
	private void CalibrFiltPamp1_disp(Animation anim) {
		String str;
		String str_ok = "";

		if(fl_calibr_filt_pump1_is_ok) str_ok = "OK  ";

		if(!fl_calibr_filt_pump1_is_ok) str = "--.-";
		else								str = GlobalParam.param[26].GetValStr();

		if(GlobalParam.param[26].GetState() == 2) {
			btnParStrCalibrFiltPump1.getTVParamVal().setText(str_ok+" "+str);
			btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrFiltPump1.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[26].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrCalibrFiltPump1.getIVParamVal_wait().startAnimation(anim);
			btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.GONE);
			btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrCalibrFiltPump1.getTVParamVal().setText("--.-");
			btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrFiltPump1.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Mirrors CalibrFiltPamp1_disp, using param[27] and the pump2 flag.
	 */
	private void CalibrFiltPamp2_disp(Animation anim) {
		String str;
		String str_ok = "";

		if(fl_calibr_filt_pump2_is_ok) str_ok = "OK  ";

		if(!fl_calibr_filt_pump2_is_ok) str = "--.-";
		else								str = GlobalParam.param[27].GetValStr();

		if(GlobalParam.param[27].GetState() == 2) {
			btnParStrCalibrFiltPump2.getTVParamVal().setText(str_ok+" "+str);
			btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrFiltPump2.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[27].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrCalibrFiltPump2.getIVParamVal_wait().startAnimation(anim);
			btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.GONE);
			btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrCalibrFiltPump2.getTVParamVal().setText("--.-");
			btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrCalibrFiltPump2.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Shows param[159]; its fallback text is "--.-", unlike the "-.-" of the other plain rows.
	 */
	private void ClearCellCl_disp(Animation anim) {
		if(GlobalParam.param[159].GetState() == 2) {
			btnParStrClearCellCl.getTVParamVal().setText(GlobalParam.param[159].GetValStr());
			btnParStrClearCellCl.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrClearCellCl.getIVParamVal_wait().clearAnimation();
		} else if(GlobalParam.param[159].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrClearCellCl.getIVParamVal_wait().startAnimation(anim);
			btnParStrClearCellCl.getTVParamVal().setVisibility(View.GONE);
			btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrClearCellCl.getTVParamVal().setText("--.-");
			btnParStrClearCellCl.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrClearCellCl.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Loads fresh rotation animations on every call and stores them in the fields that
	 * BtnParamStringCallback also uses; the single anim instance is shared by all nine rows, so
	 * every waiting row spins on the same object.
	 */
	private void RefreshStateParam(){
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
		CalibrpHLow_disp(anim);
		CalibrpHHi_disp(anim);
		CalibrClHi_disp(anim);
		CalibrRxHi_disp(anim);
		CalibrpHCorect_disp(anim);
		CalibrTCorect_disp(anim);
		CalibrFiltPamp1_disp(anim);
		CalibrFiltPamp2_disp(anim);
		ClearCellCl_disp(anim);
	}

	/**
	 * Builds a 12-byte write frame: the device code, two zero bytes, the first five bytes of
	 * GlobalParam.ble_password (a shorter password throws), the address big-endian, then the low
	 * 16 bits of d big-endian. For addr_elem 3230, bytes 8 and 9 are 0x0C and 0x9E; d = -5 gives
	 * 0xFF and 0xFB.
	 */
	private void SendReqSaveParam(int addr_elem, int d) {
		byte b0, b1, b3, b4, b7, b8, b9, b10, b11;
		byte[]  str_passw = GlobalParam.ble_password.getBytes();

		b0 = (byte) 0;
		b1 = (byte) 0;
		b3 = str_passw[0];
		b4 = str_passw[1];
		b7 = str_passw[2];
		b8 = str_passw[3];
		b9 = str_passw[4];
		b10 = (byte) ((addr_elem >> 8) & 0xff);
		b11 = (byte) ((addr_elem & 0xff));

		byte[] data = new byte[12];
		data[0] = GlobalParam.BLE_CODE_DEV_CURR;
		data[1] = b0;
		data[2] = b1;
		data[3] = b3;
		data[4] = b4;
		data[5] = b7;
		data[6] = b8;
		data[7] = b9;
		data[8] = b10;
		data[9] = b11;
		data[10] = (byte) ((d >> 8) & 0xff);
		data[11] = (byte) (d & 0xff);

		// The frame is queued only while the link reports STATE_CONNECTED; otherwise it is
		// dropped. The values 5, 20 and 5 and the write wait are passed to the service queue
		// unchanged.
		if(mBluetoothLeService != null) {
			if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(data, data.length,
						5,
						20,
						5,
						GlobalParam.LEN_WAIT_WRITE_CURR,
						MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Set whenever the service exists, even when nothing was queued, so the next parsed
			// answer skips its redraw.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	/**
	 * Uses the same frame layout as SendReqSaveParam with both value bytes zero; index byte 2
	 * holds ind, which is also zero. command_addr 201 gives bytes 0x00 and 0xC9.
	 */
	private void SendReqSaveParamCmd(int command_addr) {
		byte[]  str_passw = GlobalParam.ble_password.getBytes();
		byte ind = 0;
		byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0,
				ind, str_passw[0],  str_passw[1], str_passw[2],  str_passw[3],  str_passw[4],
				(byte)((command_addr>>8)&0xff), (byte)(command_addr&0xff),  0, 0};

		if(mBluetoothLeService != null) {
			if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(data, data.length,
						5,
						20,
						5,
						GlobalParam.LEN_WAIT_WRITE_CURR,
						MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	private void SetDispParam() {

	}

	/**
	 * Runs every 100 ms on the UI thread. It only ever shows the list, so once shown the list
	 * stays visible for the life of the activity.
	 */
	void TimerTick() {
		if(mBluetoothLeService != null)
			if(mBluetoothLeService.isConnected()) {
				LL_ACCSetting_List.setVisibility(View.VISIBLE);
			}
	}

	/**
	 * Expects an answer of at least 75 bytes, since the highest index read is 74; a shorter array
	 * throws. Values are stored into GlobalParam.param before the flags and rows are updated, so
	 * the display methods at the end see this answer's data.
	 */
	private void ParsingAnswerServer(byte[] rx_mess) {
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		byte cl15 = rx_mess[16-1];
		byte cl16 = rx_mess[17-1];
		byte cl17 = rx_mess[18-1];
		byte cl18 = rx_mess[19-1];
		byte cl19 = rx_mess[20-1];
		byte cl20 = rx_mess[21-1];

		// флаги выполненных калибровок
		int state = cl19;

		// Bytes 10, 9 and 8 are joined with colons in that order, highest index first.
		TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
		TV_ACCSetting_Time.setText(""+MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

		// Each calibration takes six bytes, read as byte pairs for value, minimum and maximum. The
		// pH correction at 22..27 and the temperature correction at 64..69 are read as signed; the
		// others are read as unsigned.
		int val;

		// значения калибровок и их пределы
		val = MyConvert.ConvByteToSignInt(rx_mess[22], rx_mess[23]);
		GlobalParam.param[51].SetVal(val);
		GlobalParam.param[51].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[24], rx_mess[25]));
		GlobalParam.param[51].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27]));

		val = MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]);
		GlobalParam.param[46].SetVal(val);
		GlobalParam.param[46].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
		GlobalParam.param[46].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

		val = MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]);
		GlobalParam.param[47].SetVal(val);
		GlobalParam.param[47].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
		GlobalParam.param[47].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

		val = MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]);
		GlobalParam.param[48].SetVal(val);
		GlobalParam.param[48].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
		GlobalParam.param[48].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

		val = MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]);
		GlobalParam.param[49].SetVal(val);
		GlobalParam.param[49].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
		GlobalParam.param[49].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));

		val = MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]);
		GlobalParam.param[50].SetVal(val);
		GlobalParam.param[50].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
		GlobalParam.param[50].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));

		// текущие значения pH, Rx, Cl
		val = MyConvert.ConvByteToInt(rx_mess[58], rx_mess[59]);
		// The live readings at bytes 58..63 fill param[8], param[6] and param[2], which the
		// display methods compare against 1000.
		GlobalParam.param[8].SetVal(val);

		val = MyConvert.ConvByteToInt(rx_mess[60], rx_mess[61]);
		GlobalParam.param[6].SetVal(val);

		val = MyConvert.ConvByteToInt(rx_mess[62], rx_mess[63]);
		GlobalParam.param[2].SetVal(val);

		val = MyConvert.ConvByteToSignInt(rx_mess[64], rx_mess[65]);
		GlobalParam.param[52].SetVal(val);
		GlobalParam.param[52].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[66], rx_mess[67]));
		GlobalParam.param[52].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[68], rx_mess[69]));

		val = MyConvert.ConvByteToInt(rx_mess[70], rx_mess[71]);
		// The pump values at bytes 70..73 get no limits here.
		GlobalParam.param[26].SetVal(val);

		val = MyConvert.ConvByteToInt(rx_mess[72], rx_mess[73]);
		GlobalParam.param[27].SetVal(val);

		// Read from a single byte with a zero high byte, so the value lies in 0..255, while its
		// limits are fixed at 0 and 60 here rather than read from the answer.
		val = MyConvert.ConvByteToInt((byte) 0, rx_mess[74]);
		GlobalParam.param[159].SetVal(val);
		GlobalParam.param[159].SetValMin(0);
		GlobalParam.param[159].SetValMax(60);

		// Bits 0 through 6 of byte 19 set the seven done flags; for example, a state of 0x23 sets
		// pH Low, pH Hi and pump1. Sign extension of the byte affects only bits above the ones
		// tested.
		if((state & 0x0001) != 0) {
			fl_calibr_pH_Low_is_ok = true;
		} else {
			fl_calibr_pH_Low_is_ok = false;
		}
		if((state & 0x0002) != 0) {
			fl_calibr_pH_Hi_is_ok = true;
		} else {
			fl_calibr_pH_Hi_is_ok = false;
		}
		if((state & 0x0004) != 0) {
			fl_calibr_Cl_Low_is_ok = true;
		} else {
			fl_calibr_Cl_Low_is_ok = false;
		}
		if((state & 0x0008) != 0) {
			fl_calibr_Cl_Hi_is_ok = true;
		} else {
			fl_calibr_Cl_Hi_is_ok = false;
		}
		if((state & 0x0010) != 0) {
			fl_calibr_Rx_Hi_is_ok = true;
		} else {
			fl_calibr_Rx_Hi_is_ok = false;
		}
		if((state & 0x0020) != 0) {
			fl_calibr_filt_pump1_is_ok = true;
		} else {
			fl_calibr_filt_pump1_is_ok = false;
		}
		if((state & 0x0040) != 0) {
			fl_calibr_filt_pump2_is_ok = true;
		} else {
			fl_calibr_filt_pump2_is_ok = false;
		}



		// When byte 20 is zero, seven rows get pool command 0; the pH and temperature correction
		// rows are not touched.
		if(cl20 == 0) {
			btnParStrCalibrpHLow.setPoolCmd(0);
			btnParStrCalibrpHHi.setPoolCmd(0);
			btnParStrCalibrClHi.setPoolCmd(0);
			btnParStrCalibrRxHi.setPoolCmd(0);
			btnParStrCalibrFiltPump1.setPoolCmd(0);
			btnParStrCalibrFiltPump2.setPoolCmd(0);
			btnParStrClearCellCl.setPoolCmd(0);
		}

		// While the flag is set, this answer updates the values but does not mark parameters
		// received or redraw, and the flag is cleared so the next answer refreshes. It is the service
		// flag set in SendReqSaveParam.
		if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else {
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
	}
    
	/**
	 * Runs on the Timer thread and only posts an empty message, leaving all view work to
	 * handler_tim.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}

	/**
	 * Stops each row's own timer; called from onStop.
	 */
	private void btnFinish(){
		btnParStrCalibrpHLow.TimerCancel();
		btnParStrCalibrpHHi.TimerCancel();
		btnParStrpHCorect.TimerCancel();
		btnParStrCalibrClHi.TimerCancel();
		btnParStrCalibrRxHi.TimerCancel();
		btnParStrTCorect.TimerCancel();
		btnParStrCalibrFiltPump1.TimerCancel();
		btnParStrCalibrFiltPump2.TimerCancel();
		btnParStrClearCellCl.TimerCancel();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// onPause clears mIsBounding, so every resume binds again. Binding completes
		// asynchronously, so ResendResume below reaches only a service already attached by an
		// earlier bind.
		if(!mIsBounding) doBindService();

		if(mBluetoothLeService != null) {
			mBluetoothLeService.ResendResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// Clearing mIsBounding makes the next onResume call doBindService again.
		fl_is_connected = false;
		mIsBounding = false;

		if(mBluetoothLeService != null) {
			mBluetoothLeService.ResendPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled java.util.Timer cannot schedule again and only onCreate creates one; with
		// finish() below, the activity does not come back to the foreground with a cancelled
		// timer.
		timer.cancel();

		btnFinish();

		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding here also calls CloseBLE if the service is still attached.
		doUnbindService();
	}

	/**
	 * mIsBound starts true and is cleared by doUnbindService, which makes a second unbind call a
	 * no-op; mIsBounding becomes true only in onServiceConnected.
	 */
	boolean mIsBound = true;
	boolean mIsBounding = false;

	void doBindService() {
		// BIND_AUTO_CREATE starts the service if needed; mServiceConnection receives the binder
		// later, asynchronously.
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doUnbindService() {
		if (mIsBound) {
			// CloseBLE runs before unbinding, while the service reference is still held.
			if(mBluetoothLeService != null) {
				mBluetoothLeService.CloseBLE();
			}
			// Detach our existing connection.
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	// тут мы создаем соединение с сервисом
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The callback is installed before OpenBLE, so answers produced after opening already
			// have a receiver.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if(mBluetoothLeService != null) {
				mBluetoothLeService.OpenBLE();
			}
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so that later sends and ticks skip the service until a new bind completes.
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};

	/**
	 * The service calls back here: answers go to ParsingAnswerServer, a finish request unbinds and
	 * closes the screen, icon modes go to IconConnectStateDisp, and cb_IsConn sets
	 * fl_is_connected.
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
		public void cb_IconState(int state) {
			IconConnectStateDisp(state);
		}
		@Override
		public void cb_IsConn() {
			fl_is_connected = true;
		}
	};

	/**
	 * callingBack sends the new value to a fixed address chosen by id, marks that parameter
	 * waiting (state 1) and redraws, so the row shows the spinner until a later answer's
	 * SetParamStateAllYes redraw; ids 54 and 55 have no value address here.
	 */
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
		@Override
		public void callingBack(int id, int val) {
			// For example, id 46 with val 700 sends address 3230 and value bytes 0x02 and 0xBC;
			// the answer right after this write skips its redraw because of the delay flag.
			if(id == 46) {
				SendReqSaveParam(3230, val);
				GlobalParam.param[46].SetState(1);
				RefreshStateParam();
				CalibrpHLow_disp(anim);
			} else if(id == 47) {
				SendReqSaveParam(3240, val);
				GlobalParam.param[47].SetState(1);
				RefreshStateParam();
				CalibrpHHi_disp(anim);
			} else if(id == 49) {
				SendReqSaveParam(3210, val);
				GlobalParam.param[49].SetState(1);
				RefreshStateParam();
				CalibrClHi_disp(anim);
			} else if(id == 50) {
				SendReqSaveParam(3220, val);
				GlobalParam.param[50].SetState(1);
				RefreshStateParam();
				CalibrRxHi_disp(anim);
			} else if(id == 51) {
				SendReqSaveParam(3205, val);
				GlobalParam.param[51].SetState(1);
				RefreshStateParam();
				CalibrpHCorect_disp(anim);
			} else if(id == 52) {
				SendReqSaveParam(3241, val);
				GlobalParam.param[52].SetState(1);
				RefreshStateParam();
				CalibrTCorect_disp(anim);
			} else if(id == 159) {
				SendReqSaveParam(3242, val);
				GlobalParam.param[159].SetState(1);
				RefreshStateParam();
				ClearCellCl_disp(anim);
			}
		}

		@Override
		public void callingBackGoto(int id) {

		}

		@Override
		public void callingBackCommand(int id, int cmd) {
			// Each id maps cmd 1 and cmd 0 to two command addresses; for example, id 46 sends 201
			// for 1 and 206 for 0. Any other cmd value or id sends nothing.
			if(id == 46) {
				if(cmd == 1) {
					SendReqSaveParamCmd(201);
				} else if(cmd == 0) {
					SendReqSaveParamCmd(206);
				}
			} else if(id == 47) {
				if(cmd == 1) {
					SendReqSaveParamCmd(202);
				} else if(cmd == 0) {
					SendReqSaveParamCmd(207);
				}
			} else if(id == 48) {
				if(cmd == 1) {
					SendReqSaveParamCmd(203);
				} else if(cmd == 0) {
					SendReqSaveParamCmd(208);
				}
			} else if(id == 49) {
				if(cmd == 1) {
					SendReqSaveParamCmd(204);
				} else if(cmd == 0) {
					SendReqSaveParamCmd(209);
				}
			} else if(id == 50) {
				if(cmd == 1) {
					SendReqSaveParamCmd(205);
				} else if(cmd == 0) {
					SendReqSaveParamCmd(210);
				}
			} else if(id == 54) {
				if(cmd == 1) {
					SendReqSaveParamCmd(213);
				} else if(cmd == 0) {
					SendReqSaveParamCmd(214);
				}
			} else if(id == 55) {
				if(cmd == 1) {
					SendReqSaveParamCmd(215);
				} else if(cmd == 0) {
					SendReqSaveParamCmd(216);
				}
			}

		}

		@Override
		public void callingBackString(int id, byte[] str) {

		}
	}

}
