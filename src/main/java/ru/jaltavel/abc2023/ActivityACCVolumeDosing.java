/*
 * Shows and edits six dosing-volume settings of a Bluetooth device, held in
 * GlobalParam.param[64..69], each drawn by one BtnParamString row. onResume binds
 * BluetoothLeService, which delivers raw answers through cbBLEServ to ParsingAnswerServer; the
 * parser fills the shared param entries and redraws the rows. Edits come back through
 * BtnParamStringCallback, which builds a write frame in SendReqSaveParam and puts the row into its
 * waiting state. A 100 ms Timer reveals the list once the service reports a connection, and onStop
 * ends the timer, the row timers and the activity.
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

public class ActivityACCVolumeDosing extends AppCompatActivity {
	public final String TAG = "ActivityACCVolumeDosing";
	private TextView mTextView;
	private BluetoothLeService mBluetoothLeService;							// сервис связи по Bluetooth
	private boolean fl_is_connected = false;								// состояние подключения 
	private String mDeviceAddress;
	private String mDeviceName;
	/**
	 * Also the minimum answer length accepted by ParsingAnswerServer, whose last field ends at
	 * index 57, so 58 bytes are needed.
	 */
	private static final int LEN_WAIT_READ    = 58;     // Время ожидания после приема запроса на чтение
	private static final int LEN_WAIT_WRITE   = 1;      // Время ожидания после приема запроса на запись

	/**
	 * Row row state: all six rows share the anim instance created by the last RefreshStateParam
	 * call.
	 */
	private int check_pos;
	private ArrayList <CheckBox> check_box_list = new ArrayList<CheckBox>();
	
	AnimationDrawable mAnimation;
	Animation anim;
	Animation anim_small;

	/**
	 * Delay flag logic lives in the service (setFlDelayRefreshStatus / isFlDelayRefreshStatus),
	 * not in this field.
	 */
	private boolean flDelayRefreshStatus;

	private Handler handler_tim;
	private Timer timer;

	private BtnParamString btnParStrVolumeDosing_pH;
	private BtnParamString btnParStrVolumeDosing_Cl;
	private BtnParamString btnParStrVolumeDosing_o2;
	private BtnParamString btnParStrVolumeDosing_Floc;
	private BtnParamString btnParStrVolumeDosing_Alg;
	private BtnParamString btnParStrVolumeDosing_Cl_Shock;

	private LinearLayout LL_ACCSetting_List;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);

        // Written to GlobalParam before the service is bound in onResume; SendReqSaveParam later
        // passes LEN_WAIT_WRITE_CURR to the service with every write.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VOLUME_DOSING;

		// Receives the empty message posted by UpdateTimeTask and runs TimerTick on this handler's
		// thread, so the timer thread itself never touches views.
		handler_tim = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TimerTick();
			}
		};
		// Cancelled in onStop; a Timer cannot be rescheduled after cancel, which matches onStop
		// also finishing the activity.
		timer = new Timer();
		timer.schedule(new UpdateTimeTask(), 0, 100);	// период = 100 мс

		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName    = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
		TV_ACCSetting_TopNamePool.setText(mDeviceName);

		TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
		TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);

		// The second argument is the param index, and it returns as val_id in
		// BtnParamStringCallback.callingBack, so 64..69 must stay aligned across the constructor,
		// GlobalParam.param and the callback branches.
		btnParStrVolumeDosing_pH        = new BtnParamString(this, 64, "pH, л/10м3/сут:",        2);
		btnParStrVolumeDosing_Cl        = new BtnParamString(this, 65, "Cl, л/10м3/сут:",        2);
		btnParStrVolumeDosing_o2        = new BtnParamString(this, 66, "o2, л/10м3/сут:",        2);
		btnParStrVolumeDosing_Floc      = new BtnParamString(this, 67, "Floc, л/10м3/сут:",      2);
		btnParStrVolumeDosing_Alg       = new BtnParamString(this, 68, "Alg, л/10м3/сут:",       2);
		btnParStrVolumeDosing_Cl_Shock  = new BtnParamString(this, 69, "Cl Shock, литров:",      2);

		LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);
		LL_ACCSetting_List.addView(btnParStrVolumeDosing_pH);
		LL_ACCSetting_List.addView(btnParStrVolumeDosing_Cl);
		LL_ACCSetting_List.addView(btnParStrVolumeDosing_o2);
		LL_ACCSetting_List.addView(btnParStrVolumeDosing_Floc);
		LL_ACCSetting_List.addView(btnParStrVolumeDosing_Alg);
		LL_ACCSetting_List.addView(btnParStrVolumeDosing_Cl_Shock);

		// The rows stay hidden until TimerTick sees a live connection.
		LL_ACCSetting_List.setVisibility(View.GONE);

		BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
		// Registers the one callback object through a static BtnParamString method rather than per
		// row.
		BtnParamString.BtnParamStringCBInit(ParamStringCB);

		// Resets every param state before the first draw, so the rows start from GlobalParam's
		// state and not from values left by another screen.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

		ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
		IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					doUnbindService();
					Intent intent = new Intent(ActivityACCVolumeDosing.this, ActivityACCService.class);
					startActivity(intent);
				} catch (Exception e) { }
			}
		});
    }

	/**
	 * Leaves for ActivityACCService without calling super, so the default back handling never
	 * runs. The service is unbound first, and any exception is swallowed.
	 */
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent intent = new Intent(this, ActivityACCService.class);
			startActivity(intent);
		} catch (Exception e) { }
	}

	/**
	 * Maps the service's icon code to the connection image: 0 starts the animated drawable, 1
	 * shows the connecting image, 2 shows the connected image, and any other value leaves the
	 * image as it was.
	 */
	private synchronized void IconConnectStateDisp(int state) {
		ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
		if(state==0) {
			IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
			mAnimation.start();
		}
		else if(state==1) {
			IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		}
		else if(state==2) {
			IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}	

	/**
	 * Each row has three views by param state: 2 shows the value text and stops the spinner; 1
	 * hides the text and spins the wait image forever; any other state shows "-.-". The five
	 * methods below repeat this pattern for params 65..69.
	 */
	private void VolumeDosing_pH_disp(Animation anim) {
		if (GlobalParam.param[64].GetState()==2) {
			btnParStrVolumeDosing_pH.getTVParamVal().setText(GlobalParam.param[64].GetValStr());
			btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[64].GetState()==1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_pH.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
		}
	}

	private void VolumeDosing_Cl_disp(Animation anim) {
		if (GlobalParam.param[65].GetState()==2) {
			btnParStrVolumeDosing_Cl.getTVParamVal().setText(GlobalParam.param[65].GetValStr());
			btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cl.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[65].GetState()==1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_Cl.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_Cl.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cl.getIVParamVal_wait().clearAnimation();
		}
	}	

	private void VolumeDosing_o2_disp(Animation anim) {
		if (GlobalParam.param[66].GetState()==2) {
			btnParStrVolumeDosing_o2.getTVParamVal().setText(GlobalParam.param[66].GetValStr());
			btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_o2.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[66].GetState()==1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_o2.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_o2.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_o2.getIVParamVal_wait().clearAnimation();
		}
	}	

	private void VolumeDosing_Floc_disp(Animation anim) {
		if (GlobalParam.param[67].GetState()==2) {
			btnParStrVolumeDosing_Floc.getTVParamVal().setText(GlobalParam.param[67].GetValStr());
			btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Floc.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[67].GetState()==1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_Floc.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_Floc.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Floc.getIVParamVal_wait().clearAnimation();
		}
	}	

	private void VolumeDosing_Alg_disp(Animation anim) {
		if (GlobalParam.param[68].GetState()==2) {
			btnParStrVolumeDosing_Alg.getTVParamVal().setText(GlobalParam.param[68].GetValStr());
			btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Alg.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[68].GetState()==1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_Alg.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_Alg.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Alg.getIVParamVal_wait().clearAnimation();
		}
	}	

	private void VolumeDosing_Cl_Shock_disp(Animation anim) {
		if (GlobalParam.param[69].GetState()==2) {
			btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setText(GlobalParam.param[69].GetValStr());
			btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().clearAnimation();
		} else if (GlobalParam.param[69].GetState()==1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().startAnimation(anim);
			btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setText("-.-");
			btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().clearAnimation();
		}
	}

	/**
	 * Loads fresh animation objects on every call and redraws all six rows from GlobalParam.param,
	 * so one call brings the whole list in line with the shared state.
	 */
	private void RefreshStateParam() {
		// --- анимация ---
		// Загрузка подключенной анимации 
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

		VolumeDosing_pH_disp(anim);
		VolumeDosing_Cl_disp(anim);
		VolumeDosing_o2_disp(anim);
		VolumeDosing_Floc_disp(anim);
		VolumeDosing_Alg_disp(anim);
		VolumeDosing_Cl_Shock_disp(anim);
	}

	/**
	 * Builds a 12-byte write frame: device code, two zero bytes, the first five password bytes,
	 * then address and value, each as two big-endian bytes. For addr 3430 = 0x0D66 the address
	 * bytes are 0x0D, 0x66. Only the low 16 bits of value are sent, so 70000 (0x11170) goes out as
	 * 0x1170. The password must have at least five bytes.
	 */
	private void SendReqSaveParam(int addr_elem, int value) {
		byte str_passw[] = GlobalParam.ble_password.getBytes();
		byte[] data = {
			GlobalParam.BLE_CODE_DEV_CURR,
			(byte)0,
			(byte)0,
			str_passw[0],
			str_passw[1],
			str_passw[2],
			str_passw[3],
			str_passw[4],
			(byte)((addr_elem>>8) & 0xFF),
			(byte)(addr_elem & 0xFF),
			(byte)((value>>8) & 0xFF),
			(byte)(value & 0xFF)
		};
		// With no bound service, nothing is queued and the flag is not set.
		if(mBluetoothLeService!=null) {
			// 2 - подключен
			if(mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Set even when the frame was not queued. The next parsed answer then clears the flag
			// instead of marking all params received, so the waiting spinner outlives one poll
			// that may still hold the old value.
			mBluetoothLeService.setFlDelayRefreshStatus(true);	// задержка при следующем опросе
		}
	}

	/**
	 * Receives a row's new value and maps its id to a device address, 3430 + 10 * (val_id - 64).
	 * For example, 66 gives 3450. Ids outside 64..69 are ignored.
	 */
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
		@Override
		public void callingBack(int val_id, int value) {
			if(val_id==64) {
				SendReqSaveParam(3430, value);
				// State 1 makes the row show its spinner until a later answer changes the state.
				GlobalParam.param[64].SetState(1);
				// RefreshStateParam already redraws this row, so the row-specific call after it
				// draws the same state again.
				RefreshStateParam();
				VolumeDosing_pH_disp(anim);
			}
			else if(val_id==65) {
				SendReqSaveParam(3440, value);
				GlobalParam.param[65].SetState(1);
				RefreshStateParam();
				VolumeDosing_Cl_disp(anim);
			} else if(val_id==66) {
				SendReqSaveParam(3450, value);
				GlobalParam.param[66].SetState(1);
				RefreshStateParam();
				VolumeDosing_o2_disp(anim);
			} else if(val_id==67) {
				SendReqSaveParam(3460, value);
				GlobalParam.param[67].SetState(1);
				RefreshStateParam();
				VolumeDosing_Floc_disp(anim);
			} else if(val_id==68) {
				SendReqSaveParam(3470, value);
				GlobalParam.param[68].SetState(1);
				RefreshStateParam();
				VolumeDosing_Alg_disp(anim);
			} else if(val_id==69) {
				SendReqSaveParam(3480, value);
				GlobalParam.param[69].SetState(1);
				RefreshStateParam();
				VolumeDosing_Cl_Shock_disp(anim);
			}
		}
		@Override
		public void callingBackGoto(int val_id) {
		}
		@Override
		public void callingBackCommand(int val_id, int value) {
		}
		@Override
		public void callingBackString(int id, byte[] value) {
		}
	}

	private void SetDispParam() {
	}

	/**
	 * Runs every 100 ms through handler_tim. It only ever makes the list visible and never hides
	 * it again, even after a disconnect.
	 */
	void TimerTick()
	{
		// заполнение состояния Bluetooth
		if(mBluetoothLeService!=null)
		{
			if(mBluetoothLeService.isConnected()) {
				LL_ACCSetting_List.setVisibility(View.VISIBLE);
			}
		}
	}

	// парсинг запроса от сервера
	private void ParsingAnswerServer(byte[] rx_mess) {
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Shorter answers are dropped whole, so no param is partly updated.
		if (mess_len < LEN_WAIT_READ)
			return;

		byte _dd   = rx_mess[15];
		byte _mm   = rx_mess[16];
		byte _yy   = rx_mess[17];
		byte _b18  = rx_mess[18];
		byte _HH   = rx_mess[19];
		byte _MM   = rx_mess[20];
		TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
		TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+
			MyConvert.ConvByteToStr(rx_mess[9])+":"+
			MyConvert.ConvByteToStr(rx_mess[8])
		);

		GlobalParam.param[64].SetVal(MyConvert.ConvByteToInt(rx_mess[22],rx_mess[23])); 		        GlobalParam.param[64].SetValMin(MyConvert.ConvByteToInt(rx_mess[24],rx_mess[25]));	            GlobalParam.param[64].SetValMax(MyConvert.ConvByteToInt(rx_mess[26],rx_mess[27]));
   		GlobalParam.param[65].SetVal(MyConvert.ConvByteToInt(rx_mess[28],rx_mess[29])); 		        GlobalParam.param[65].SetValMin(MyConvert.ConvByteToInt(rx_mess[30],rx_mess[31]));	            GlobalParam.param[65].SetValMax(MyConvert.ConvByteToInt(rx_mess[32],rx_mess[33]));
    	GlobalParam.param[66].SetVal(MyConvert.ConvByteToInt(rx_mess[34],rx_mess[35])); 		        GlobalParam.param[66].SetValMin(MyConvert.ConvByteToInt(rx_mess[36],rx_mess[37]));	            GlobalParam.param[66].SetValMax(MyConvert.ConvByteToInt(rx_mess[38],rx_mess[39]));
   		GlobalParam.param[67].SetVal(MyConvert.ConvByteToInt(rx_mess[40],rx_mess[41])); 		        GlobalParam.param[67].SetValMin(MyConvert.ConvByteToInt(rx_mess[42],rx_mess[43]));	            GlobalParam.param[67].SetValMax(MyConvert.ConvByteToInt(rx_mess[44],rx_mess[45]));
   		GlobalParam.param[68].SetVal(MyConvert.ConvByteToInt(rx_mess[46],rx_mess[47])); 		        GlobalParam.param[68].SetValMin(MyConvert.ConvByteToInt(rx_mess[48],rx_mess[49]));	            GlobalParam.param[68].SetValMax(MyConvert.ConvByteToInt(rx_mess[50],rx_mess[51]));
    	GlobalParam.param[69].SetVal(MyConvert.ConvByteToInt(rx_mess[52],rx_mess[53])); 		        GlobalParam.param[69].SetValMin(MyConvert.ConvByteToInt(rx_mess[54],rx_mess[55]));	            GlobalParam.param[69].SetValMax(MyConvert.ConvByteToInt(rx_mess[56],rx_mess[57]));

		// A write since the last answer leaves the states untouched for this one answer and clears
		// the flag. Otherwise all params are marked through GlobalParam.SetParamStateAllYes and
		// the rows are redrawn.
		if(!mBluetoothLeService.isFlDelayRefreshStatus()) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}
		else
			mBluetoothLeService.setFlDelayRefreshStatus(false);
	}
	/**
	 * Posts an empty message each tick so the UI work runs through handler_tim.
	 */
	private class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}

	/**
	 * Stops each row's own timer. It is called from onStop so no row timer outlives the activity.
	 */
	private void btnFinish() {
		btnParStrVolumeDosing_pH.TimerCancel();
		btnParStrVolumeDosing_Cl.TimerCancel();
		btnParStrVolumeDosing_o2.TimerCancel();
		btnParStrVolumeDosing_Floc.TimerCancel();
		btnParStrVolumeDosing_Alg.TimerCancel();
		btnParStrVolumeDosing_Cl_Shock.TimerCancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// mIsBounding is true only between onServiceConnected and onPause or a disconnect, so a
		// resume after a pause binds again.
		if(!mIsBounding)
			doBindService();
		if (mBluetoothLeService!=null) {
			// The service is still null on the first resume, because binding completes later in
			// onServiceConnected.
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
		if (mBluetoothLeService!=null) {
			mBluetoothLeService.ResendPause();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		timer.cancel();
		btnFinish();		
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// The activity ends whenever it stops, so returning to it always runs onCreate again.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();

	}

	// отработка сервиса
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {	
		@Override
		public void cb_SendToParse(byte[] mess)
		{
			ParsingAnswerServer(mess);
		}

		@Override
		public void cb_Finish() {
			// Unbinds before finishing, so the later onDestroy finds mIsBound false and does not
			// unbind a second time.
			doUnbindService();
			finish();
		}
		@Override
		public void cb_IconState(int icon_state) {
			IconConnectStateDisp(icon_state);
		}

		@Override
		public void cb_IsConn()
		{
			fl_is_connected = true;
		}

	};

	/**
	 * Starts true, so doUnbindService will call unbindService even when no doBindService call has
	 * run.
	 */
	boolean mIsBound = true;
	boolean mIsBounding = false;
	// отработка сервиса
	private final ServiceConnection mServiceConnection = new ServiceConnection() {	

		// в UI потоке		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to the service's LocalBinder, which works only while the service
			// runs in this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			// The callbacks are registered before OpenBLE, so any answer produced by opening
			// already reaches ParsingAnswerServer.
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			// open BLE
			if (mBluetoothLeService != null) 
				mBluetoothLeService.OpenBLE();
			mIsBounding = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the reference is dropped here; mIsBound stays true, so a later doUnbindService
			// still calls unbindService.
			if(mBluetoothLeService!=null)
				mBluetoothLeService = null;

			mIsBounding = false;
		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if needed. The service object arrives asynchronously in
	 * onServiceConnected.
	 */
	void doBindService() {
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	/**
	 * The mIsBound guard keeps repeated calls from the back button, cb_Finish and onDestroy down
	 * to one unbindService. CloseBLE runs first, while the service reference is still held.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			if (mBluetoothLeService != null) 
				mBluetoothLeService.CloseBLE();
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

}
