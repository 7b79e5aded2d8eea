/*
 * Shows five list-valued settings of the selected BLE device and writes them back. The settings
 * are GlobalParam.param 162 to 166, labelled pH, Cl, o2, Floc and Alg. Incoming packets from
 * BluetoothLeService arrive through cbBLEServ into ParsingAnswerServer, which stores one byte per
 * setting into the shared params and redraws their rows. A change made in a BtnParamString row
 * comes back through BtnParamStringCallback, which packs a write request in SendReqSaveParam and
 * shows a waiting spinner until a later reply is parsed. A 100 ms timer reveals the list once the
 * service reports a connection, and the lifecycle methods bind and unbind the service.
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

public class ActivityDominatorDosPumpType extends AppCompatActivity {

	public final String TAG = "ActivityDominatorDosPumpType";

	/**
	 * Expected reply length, published as GlobalParam.LEN_WAIT_READ_CURR. ParsingAnswerServer
	 * reads bytes up to index 26, so it relies on replies of at least these 27 bytes.
	 */
	private  static final int LEN_WAIT_READ =   27;
	/**
	 * Expected length after a write, published as GlobalParam.LEN_WAIT_WRITE_CURR and passed to
	 * the resend queue in SendReqSaveParam.
	 */
	private  static final int LEN_WAIT_WRITE =   1;

	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * Set true by cb_IsConn and cleared in onPause.
	 */
	private boolean fl_is_connected = false;
	private TextView mTextView;

	private LinearLayout LL_DominatorSetting_List;

    private BtnParamString btnParStrDosPumpType_pH;
    private BtnParamString btnParStrDosPumpType_Cl;
    private BtnParamString btnParStrDosPumpType_o2;
    private BtnParamString btnParStrDosPumpType_Floc;
    private BtnParamString btnParStrDosPumpType_Alg;

    private int check_pos;

	AnimationDrawable mAnimation;
	Animation anim;
	Animation anim_small;
	private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    private Timer timer;
    private Handler handler_tim;

	private boolean flDelayRefreshStatus;

	// Обработчик ble сервиса
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
	{
		// Every packet the service hands over goes straight to ParsingAnswerServer, which assumes
		// the fixed reply layout.
		@Override
		public void cb_SendToParse(byte [] string) {
			ParsingAnswerServer(string);
		};
		@Override
		public void cb_Finish() {
			// Unbinding comes before finish so the BLE link is closed and the connection released
			// even when the service ends the screen.
			doUnbindService();
			finish();
		};
		@Override
		public void cb_IconState(int state) {
			IconConnectStateDisp(state);
		};
		@Override
		public void cb_IsConn() {
			fl_is_connected = true;
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dominator_setting);

		// These globals are shared with the service and other screens, so they must be set here
		// before the service is bound in onResume and before any request is queued.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE;

        // создание обработчика и таймера
        handler_tim = new Handler() {//Так как oбновление таймера у нас происходит не в основной нити, тогда это нужно сделать
            // обработчиком.
            public void handleMessage(Message msg) {
                // показываем список параметров при наличии связи
                TimerTick();
            };
        };
        timer = new Timer();
        // Fires immediately and then every 100 ms until onStop cancels it; a cancelled Timer
        // cannot be rescheduled, which is fine because onStop also finishes the activity.
        timer.schedule(new UpdateTimeTask(), 0, 100);//сама задача для таймера

		// GlobalParam.BLE_Sel_Device must already be set by the screen that opened this one, since
		// it is dereferenced without a check.
		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName( mDeviceAddress, GlobalParam.BLE_Sel_Device.getName() );
		GlobalParam.currDeviceAddress = mDeviceAddress;

		TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
		TV_DominatorSetting_TopNamePool.setText(mDeviceName);

		TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
		TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // The numbers 162 to 166 are the same indices used in GlobalParam.param and matched in
        // BtnParamStringCallback.callingBack, so a row, its stored value and its write address
        // stay tied together.
        btnParStrDosPumpType_pH = new BtnParamString(this, 162, "pH (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Cl = new BtnParamString(this, 163, "Cl (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_o2 = new BtnParamString(this, 164, "o2 (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Floc = new BtnParamString(this, 165, "Floc (л/ч):", 19, GlobalParam.DosPumpType);
        btnParStrDosPumpType_Alg = new BtnParamString(this, 166, "Alg (л/ч):", 19, GlobalParam.DosPumpType);

        // Получение ссылки на LinearLayout списка параметров
        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);

        // Добавлением кнопок
        LL_DominatorSetting_List.addView( btnParStrDosPumpType_pH );
        LL_DominatorSetting_List.addView( btnParStrDosPumpType_Cl );
        LL_DominatorSetting_List.addView( btnParStrDosPumpType_o2 );
        LL_DominatorSetting_List.addView( btnParStrDosPumpType_Floc );
        LL_DominatorSetting_List.addView( btnParStrDosPumpType_Alg );

        // The list stays hidden until TimerTick sees a live connection. Nothing in this class
        // hides it again.
        LL_DominatorSetting_List.setVisibility( View.GONE );
        // Each setting is limited to choices from 0 up to the size of GlobalParam.DosPumpType,
        // which is also the array the display methods index with the stored value.
        GlobalParam.param[162].SetValMin(0);
        GlobalParam.param[162].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[163].SetValMin(0);
        GlobalParam.param[163].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[164].SetValMin(0);
        GlobalParam.param[164].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[165].SetValMin(0);
        GlobalParam.param[165].SetValMax(GlobalParam.DosPumpType.length);
        GlobalParam.param[166].SetValMin(0);
        GlobalParam.param[166].SetValMax(GlobalParam.DosPumpType.length);

        // The callback is registered through a static method, so from here on row events go to
        // this activity instance.
        BtnParamString.BtnParamStringCBInit(new ActivityDominatorDosPumpType.BtnParamStringCallback());

		// Runs before RefreshStateParam so the first draw reflects the states it sets.
		GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

		ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
		IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The service is released before the next screen starts; onStop then finishes
					// this activity.
					doUnbindService();
					Intent intent = new Intent(ActivityDominatorDosPumpType.this, ActivityDominatorService.class);
					startActivity(intent);
				} catch (Exception ex) {

				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		try {
			doUnbindService();
			Intent intent = new Intent(ActivityDominatorDosPumpType.this, ActivityDominatorService.class);
			startActivity(intent);
		} catch (Exception ex) {

		}
	}

	// Отображение иконки состояния подключения
	private synchronized void IconConnectStateDisp(int state) {
		ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        // State 0 plays the looping connect animation, 1 shows the connecting image and 2 the
        // connected image. Any other value leaves the icon unchanged.
        if( state == 0 ) {
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			// Get the background, which has been compiled to an AnimationDrawable object.
			mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
			// Start the animation (looped playback by default).
			mAnimation.start();
		} else if( state == 1 ) {
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		}
		else if( state == 2 ) {
			IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

    /**
     * Draws the pH row from param 162. State 2 shows the chosen text, state 1 hides the text and
     * spins the wait icon, and any other state shows "---" and stops the spinner.
     */
    private void DosPumpType_pH_disp( Animation anim ) {
		if (GlobalParam.param[162].GetState() == 2) {
			// The stored value is an index into DosPumpType. For example, a value of 2 displays
			// DosPumpType[2].
			btnParStrDosPumpType_pH.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[162].GetVal()]);
			btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[162].GetState() == 1) {
			// The spinner runs until a later redraw in state 2 or another state calls
			// clearAnimation.
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDosPumpType_pH.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrDosPumpType_pH.getTVParamVal().setText("---");
			btnParStrDosPumpType_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_pH.getIVParamVal_wait().clearAnimation();
		}
	}
	/**
	 * Same three-state drawing as the pH row, for param 163 and the Cl row.
	 */
	private void DosPumpType_Cl_disp( Animation anim ) {
		if (GlobalParam.param[163].GetState() == 2) {
			btnParStrDosPumpType_Cl.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[163].GetVal()]);
			btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[163].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDosPumpType_Cl.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrDosPumpType_Cl.getTVParamVal().setText("---");
			btnParStrDosPumpType_Cl.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_Cl.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_Cl.getIVParamVal_wait().clearAnimation();
		}
	}
	/**
	 * Same three-state drawing, for param 164 and the o2 row.
	 */
	private void DosPumpType_o2_disp( Animation anim ) {
		if (GlobalParam.param[164].GetState() == 2) {
			btnParStrDosPumpType_o2.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[164].GetVal()]);
			btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[164].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDosPumpType_o2.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrDosPumpType_o2.getTVParamVal().setText("---");
			btnParStrDosPumpType_o2.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_o2.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_o2.getIVParamVal_wait().clearAnimation();
		}
	}
	/**
	 * Same three-state drawing, for param 165 and the Floc row.
	 */
	private void DosPumpType_Floc_disp( Animation anim ) {
		if (GlobalParam.param[165].GetState() == 2) {
			btnParStrDosPumpType_Floc.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[165].GetVal()]);
			btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[165].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDosPumpType_Floc.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrDosPumpType_Floc.getTVParamVal().setText("---");
			btnParStrDosPumpType_Floc.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_Floc.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_Floc.getIVParamVal_wait().clearAnimation();
		}
	}
	/**
	 * Same three-state drawing, for param 166 and the Alg row.
	 */
	private void DosPumpType_Alg_disp( Animation anim ) {
		if (GlobalParam.param[166].GetState() == 2) {
			btnParStrDosPumpType_Alg.getTVParamVal().setText(GlobalParam.DosPumpType[GlobalParam.param[166].GetVal()]);
			btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
		}
		else if (GlobalParam.param[166].GetState() == 1) {
			anim.setRepeatCount(Animation.INFINITE);
			btnParStrDosPumpType_Alg.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {
			btnParStrDosPumpType_Alg.getTVParamVal().setText("---");
			btnParStrDosPumpType_Alg.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosPumpType_Alg.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosPumpType_Alg.getIVParamVal_wait().clearAnimation();
		}
	}
	private void RefreshStateParam()
	{
        // The rotate animation is reloaded on each refresh, and this one instance is shared by all
        // five rows passed below.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DosPumpType_pH_disp( anim );
        DosPumpType_Cl_disp( anim );
        DosPumpType_o2_disp( anim );
        DosPumpType_Floc_disp( anim );
        DosPumpType_Alg_disp( anim );
	}

	// добавить в очередь на посылку и отослать команду для записи на сервер значение параметра
	private void SendReqSaveParam( int addrElem, int val )
	{
		// The password must be at least 5 bytes long, or the copy below throws. Only its first
		// five bytes are sent.
		byte [] pswdPack = GlobalParam.ble_password.getBytes();
		// Packet layout: byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to 7 are the
		// password, bytes 8 and 9 are the address and bytes 10 and 11 are the value.
		byte msg[] = new byte[12];
		msg[0] = GlobalParam.BLE_CODE_DEV_CURR;
		msg[1] = 0;
		msg[2] = 0;
		msg[3] = pswdPack[0];
		msg[4] = pswdPack[1];
		msg[5] = pswdPack[2];
		msg[6] = pswdPack[3];
		msg[7] = pswdPack[4];
		// Address and value are sent high byte first. For example, addrElem 3394 is 0x0D42, giving
		// msg[8] = 0x0D and msg[9] = 0x42, and val 3 gives msg[10] = 0x00 and msg[11] = 0x03.
		msg[8] = (byte)((addrElem >> 8) &0xFF);
		msg[9] = (byte)(addrElem &0xFF);
		msg[10] = (byte)((val >> 8) &0xFF);
		msg[11] = (byte)(val &0xFF);

        //команда записи параметра
		if (mBluetoothLeService != null) {
			// The request is queued only while the GATT link is connected; otherwise nothing is
			// sent, though the delay flag below is still set.
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothLeService.ResendsetDataToQueue(msg, msg.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// Makes ParsingAnswerServer skip its next redraw, so a reply that may predate the
			// write does not replace the spinner with the old value.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}

	}
	private void SetDispParam()
	{

	}

    void TimerTick() {
        // Runs on the UI thread through handler_tim. Only the service's connection state is
        // checked, and the list is made visible on each tick once it is connected.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DominatorSetting_List.setVisibility( View.VISIBLE );
            }
        }
    }

	private void ParsingAnswerServer(byte [] rx_mess)
	{
		// Assumes a reply of at least 27 bytes. Shorter input throws on the indexed reads below.
		int mess_len = rx_mess.length;
		byte val_b, val_b_01, val_b_02, val_b_03, val_b_04, val_b_05;
		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		val_b_01 = rx_mess[15]; val_b_02 = rx_mess[16]; val_b_03 = rx_mess[17];
		val_b_04 = rx_mess[18]; val_b_05 = rx_mess[19]; val_b = rx_mess[20];
		// вывод времени
		TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
		// Bytes 10, 9 and 8 are shown in that order, separated by colons.
		TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // вывод типов дозирующей помпы
        GlobalParam.param[162].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[22])  );
        // Each setting is one unsigned byte, combined with a zero high byte. Bytes 22 to 26 map to
        // params 162 to 166.
        GlobalParam.param[163].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[23])  );
        GlobalParam.param[164].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[24])  );
        GlobalParam.param[165].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[25])  );
        GlobalParam.param[166].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[26])  );
        // Values are always stored, but the states and display update only when no write is
        // pending. After a write, the first reply just clears the flag and the next one marks
        // every param ready and redraws.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
	}

	// Обработчик событий на кнопках параметров
	public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
		public BtnParamStringCallback() {
			super();
		}
		@Override
        public void callingBackGoto( int numParam ) {
        }
		@Override
        public void callingBack( int numParam, int val ) {
			// Each row number maps to its own write address, and the addresses are not in row
			// order. For example, 162 goes to 3394, 163 to 3393 and 164 to 3396.
			if( numParam == 162 ) {
				SendReqSaveParam( 3394, val );
				// State 1 makes the row show the spinner until a reply is parsed with the delay
				// flag already cleared.
				GlobalParam.param[162].SetState(1);
				RefreshStateParam();
				DosPumpType_pH_disp( anim );
			}
			else if( numParam == 163 ) {
				SendReqSaveParam( 3393, val );
				GlobalParam.param[163].SetState(1);
				RefreshStateParam();
				DosPumpType_Cl_disp(anim);
			}
			else if( numParam == 164 ) {
				SendReqSaveParam( 3396, val );
				GlobalParam.param[164].SetState(1);
				RefreshStateParam();
				DosPumpType_o2_disp(anim);
			}
			else if( numParam == 165 ) {
				SendReqSaveParam( 3395, val );
				GlobalParam.param[165].SetState(1);
				RefreshStateParam();
				DosPumpType_Floc_disp(anim);
			}
			else if( numParam == 166 ) {
				SendReqSaveParam( 3397, val );
				GlobalParam.param[166].SetState(1);
				RefreshStateParam();
				DosPumpType_Alg_disp(anim);
			}
        }
		@Override
        public void callingBackCommand( int numParam, int cmd ) {
        }
		@Override
		public void callingBackString( int numParam, byte [] str ) {
        }
    }

	// Остановка таймеров в кнопках
	private void btnFinish() {
		// The row timers are stopped from onStop so they do not outlive the finished activity.
		btnParStrDosPumpType_pH.TimerCancel();
		btnParStrDosPumpType_Cl.TimerCancel();
		btnParStrDosPumpType_o2.TimerCancel();
		btnParStrDosPumpType_Floc.TimerCancel();
		btnParStrDosPumpType_Alg.TimerCancel();
	}

	// Управление сервисом BLE
	private BluetoothLeService mBluetoothLeService;
	// Code to manage Service lifecycle.

	boolean mIsBound = true;
	/**
	 * True once onServiceConnected has run. onPause clears it so the next onResume binds again.
	 */
	boolean mIsBounding = false;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The callback is set before OpenBLE so that events raised while opening already reach
			// this screen.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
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


	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Binding is asynchronous, so on the first resume mBluetoothLeService is still null and
		// ResendResume is skipped until a later resume.
		if( !mIsBounding ) doBindService();
		if( mBluetoothLeService != null ) mBluetoothLeService.ResendResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		fl_is_connected = false;
		// Clearing this forces a fresh bind on the next onResume.
		mIsBounding = false;
		if( mBluetoothLeService != null ) mBluetoothLeService.ResendPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
        // Stops the 100 ms tick, and finish below ends the screen whenever it is no longer
        // visible.
        timer.cancel();
		btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

	void doBindService() {

		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doUnbindService() {
		// Because of this guard, repeated calls from the back button, cb_Finish and onDestroy
		// close and unbind only once per bind.
		if (mIsBound) {
			if( mBluetoothLeService != null ) mBluetoothLeService.CloseBLE();
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

    class UpdateTimeTask extends TimerTask {
        public void run() {
                // Runs on the timer thread and only posts a message; the view work happens in
                // TimerTick on the UI thread.
                handler_tim.sendEmptyMessage(0);
        }
    }

}
