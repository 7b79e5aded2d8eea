/*
 * Shows and edits which function each of four device inputs is assigned to, over a BLE link held
 * by BluetoothLeService. onCreate sets the global read/write lengths and the characteristic,
 * builds four BtnParamString rows tied to GlobalParam.param[127..130], and hides the list;
 * onResume binds the service, whose callbacks in cbBLEServ pass each reply to ParsingAnswerServer.
 * A reply stores bytes 22–25 into the four params and redraws them. A user choice goes through
 * BtnParamStringCallback, which sends a write packet to device address 300–303 and marks that
 * param as waiting (state 1). A 100 ms timer shows the list once the service reports a connection.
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

public class ActivityDozBoxSetPeriferyIn extends AppCompatActivity {


    /**
     * Labels indexed by assignment code, 9 entries (codes 0–8). The display methods map a code of
     * 100 or more to entry code−100 and add "(INV)" after it.
     */
    public static final String[] AssignInStr={
            "НЕ ИСП.",
    		"УР.В КАН.Н1", 
    		"УР.В КАН.Н2", 
            "УР.В КАН.Н3", 
            "УР.В КАН.Н4", 
            "ВНЕШН. БЛ.",
            "ДАТЧ.ПОТОКА",
            "ДАТЧ.УРОВНЯ",
    		"ВНЕШН.ПРОМЫВ"
    };

	
	public final String TAG = "ActivityDozBoxSetPeriferyIn";

    private LinearLayout LL_DozBoxSetting_List;

    private BtnParamString btnParStrAggignIn1;
    private BtnParamString btnParStrAggignIn2;
    private BtnParamString btnParStrAggignIn3;
    private BtnParamString btnParStrAggignIn4;

    private TextView mTextView;
	private int check_pos;



	private boolean fl_is_connected = false;
	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private String mDeviceName;

	AnimationDrawable mAnimation;
    Animation anim;   
	Animation anim_small;   

	
    /**
     * onCreate copies this into GlobalParam.LEN_WAIT_READ_CURR. ParsingAnswerServer reads up to
     * rx_mess[25], and 26 bytes cover indices 0–25.
     */
    private static final int LEN_WAIT_READ = 26;
    private static final int LEN_WAIT_WRITE = 1;   

	/**
	 * Receives events from BluetoothLeService once SetInterfaceCB registers it. Each method passes
	 * straight to activity state. cb_Finish unbinds before finish() so the service connection is
	 * released first.
	 */
	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){			     			

		// Через интерфейс - приём ответа BLE
		public void 	cb_SendToParse(byte []mess){					
			ParsingAnswerServer(mess);
		}

		public void 	cb_Finish(){					
			doUnbindService();
			finish();
		}

		public void 	cb_IconState(int is_connect){
			IconConnectStateDisp(is_connect);
		}

		public void 	cb_IsConn(){   
			fl_is_connected = true;			
		}
		
	};

	/**
	 * mIsBound makes doUnbindService act only once per doBindService. mIsBounding becomes true
	 * when the service connects and is cleared by onPause and by a disconnect; onResume binds only
	 * while it is false.
	 */
	boolean mIsBound = true;
	boolean mIsBounding = false;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The callback is set before OpenBLE so replies produced by opening the link already
			// reach ParsingAnswerServer.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null) 
				mBluetoothLeService.OpenBLE(); 
			mIsBounding = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};
		
	private Handler handler_tim;	
	private Timer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);


		// These globals are set in onCreate, which always runs before the onResume that binds the
		// service.
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN;

        // This Handler is created on the UI thread in onCreate, so TimerTick runs there even
        // though the Timer fires on its own thread. View changes are allowed only on the UI
        // thread.
        handler_tim = new Handler(){
		  public void handleMessage(Message msg) {		      
		    TimerTick();
		  }
		};						 
		timer = new Timer();
		// The first tick fires at once and then one every 100 ms, until onStop cancels the timer.
		timer.schedule(new UpdateTimeTask(), 0, 100); 


		mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
		GlobalParam.currDeviceAddress = mDeviceAddress;
		TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
		TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
		TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
		TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);
	
		// The second argument is the index into GlobalParam.param that each row edits and the
		// callback reports back. Rows 1–4 use 127–130.
		btnParStrAggignIn1 = new BtnParamString(this, 127,"Вход 1:", 35, AssignInStr); 
		btnParStrAggignIn2 = new BtnParamString(this, 128,"Вход 2:", 35, AssignInStr); 
		btnParStrAggignIn3 = new BtnParamString(this, 129,"Вход 3:", 35, AssignInStr); 
		btnParStrAggignIn4 = new BtnParamString(this, 130,"Вход 4:", 35, AssignInStr); 
        
		// The rows are added in order, so input 1 appears at the top of the list.
		LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
		LL_DozBoxSetting_List.addView(btnParStrAggignIn1);
		LL_DozBoxSetting_List.addView(btnParStrAggignIn2);
		LL_DozBoxSetting_List.addView(btnParStrAggignIn3);
		LL_DozBoxSetting_List.addView(btnParStrAggignIn4);
		

		// Список скрыт до подключения к устройству
		LL_DozBoxSetting_List.setVisibility(View.GONE);	

        // Each range runs from 0 to AssignInStr.length, which is 9.
        GlobalParam.param[127].SetValMin(0);
        GlobalParam.param[127].SetValMax(AssignInStr.length);
        GlobalParam.param[128].SetValMin(0);
        GlobalParam.param[128].SetValMax(AssignInStr.length);
        GlobalParam.param[129].SetValMin(0);
        GlobalParam.param[129].SetValMax(AssignInStr.length);
        GlobalParam.param[130].SetValMin(0);
        GlobalParam.param[130].SetValMax(AssignInStr.length);

		// Routes a row selection to BtnParamStringCallback.callingBack with the row's param index
		// and the chosen value.
		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Sets all param states through GlobalParam before the first refresh, so each row starts
        // from the display branch for that state rather than from a state left by another screen.
        GlobalParam.SetParamStateAllRCV();
		RefreshStateParam(); 

        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
				// Unbinds before starting the parent screen so BLE is closed while this activity
				// still owns the connection. Any exception is swallowed and the screen stays open.
				try {
					doUnbindService();
						Intent intent = new Intent(ActivityDozBoxSetPeriferyIn.this, ActivityDozBoxSetPerifery.class);
						startActivity(intent);
				} catch (Exception e) {
				}
            }});
	}	
	
	@Override
	public void onBackPressed() {
		// Does the same as the on-screen back button. The default back behaviour is replaced
		// entirely.
		try {
			doUnbindService();
			Intent intent = new Intent(ActivityDozBoxSetPeriferyIn.this, ActivityDozBoxSetPerifery.class);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * State 0 shows a running frame animation, 1 the connecting image and 2 the connected image.
	 * Any other value leaves the icon unchanged.
	 */
	synchronized private void IconConnectStateDisp(int state){  
		ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
		if(state == 0) {	
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable)IV_DozBoxSetting_StateConnect.getBackground();                            
            mAnimation.start();
		}
		else if (state==1){
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		}
		else if (state==2){
			IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

  /**
   * Runs on the Timer thread and only posts message 0, so no view is touched there.
   */
  class UpdateTimeTask extends TimerTask {
    public void run() {
	  handler_tim.sendEmptyMessage(0); 
    }
  }

  /**
   * Only callingBack acts. The goto, command and string callbacks do nothing on this screen.
   */
  public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
  	public void callingBackGoto(int idParam){
  	}

    public void callingBackCommand(int idParam, int val){

	}

	public void callingBackString(int idParam, byte []val_str) {
	}

	@Override
	public void callingBack(int idParam, int val) {
		// The device address is the param index plus 173. For example, a choice on row 3 (param
		// 129) is written to 302. Setting state 1 before the refresh swaps the value text for the
		// spinning wait icon until a later reply.
		if (idParam == 127){
			SendReqSaveParam(300, val);
			GlobalParam.param[127].SetState(1);
			RefreshStateParam(); 
			AssignIn1_disp(anim);
		}
		else if (idParam == 128){
			SendReqSaveParam(301, val);
			GlobalParam.param[128].SetState(1);
			RefreshStateParam();
			AssignIn2_disp(anim);
		}
		else if (idParam == 129){
			SendReqSaveParam(302, val);
			GlobalParam.param[129].SetState(1);
			RefreshStateParam();
			AssignIn3_disp(anim);
		}
		else if (idParam == 130){
			SendReqSaveParam(303, val);
			GlobalParam.param[130].SetState(1);
			RefreshStateParam();
			AssignIn4_disp(anim);
		}
	}
  };


    // Состояние 2 - значение получено, 1 - ожидание ответа; значения от 100 показываются с пометкой (INV)
    private void AssignIn1_disp(Animation anim){
        // With state 2 and value 103, the text becomes AssignInStr[3] followed by "(INV)". With
        // value 3, it is AssignInStr[3] alone. The text is then shown and the spinner stopped and
        // hidden.
        if (GlobalParam.param[127].GetState() == 2){
        	if (GlobalParam.param[127].GetVal() >= 100)
	            btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal() - 100] + "(INV)");	
        	else	
	            btnParStrAggignIn1.getTVParamVal().setText(AssignInStr[GlobalParam.param[127].GetVal()]);	
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
        else 
        if (GlobalParam.param[127].GetState() == 1){
            // State 1 spins the wait icon without end and hides the value text until a reply
            // changes the state.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAggignIn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            // Any state other than 1 or 2 shows "---" with no spinner.
            btnParStrAggignIn1.getTVParamVal().setText("---");          
            btnParStrAggignIn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same logic as AssignIn1_disp for param 128 and row 2.
     */
    private void AssignIn2_disp(Animation anim){
        if (GlobalParam.param[128].GetState() == 2){
	        if (GlobalParam.param[128].GetVal() >= 100)
	            btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal() - 100] + "(INV)");	
	        else	
	            btnParStrAggignIn2.getTVParamVal().setText(AssignInStr[GlobalParam.param[128].GetVal()]);	
            btnParStrAggignIn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn2.getIVParamVal_wait().clearAnimation();
        }
        else 
        if (GlobalParam.param[128].GetState() == 1){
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
     * Same logic as AssignIn1_disp for param 129 and row 3.
     */
    private void AssignIn3_disp(Animation anim){
        if (GlobalParam.param[129].GetState() == 2){
	        if (GlobalParam.param[129].GetVal() >= 100)
	            btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal() - 100] + "(INV)");	
	        else	
	            btnParStrAggignIn3.getTVParamVal().setText(AssignInStr[GlobalParam.param[129].GetVal()]);	
            btnParStrAggignIn3.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn3.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn3.getIVParamVal_wait().clearAnimation();
        }
        else 
        if (GlobalParam.param[129].GetState() == 1){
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
     * Same logic as AssignIn1_disp for param 130 and row 4.
     */
    private void AssignIn4_disp(Animation anim){
        if (GlobalParam.param[130].GetState() == 2){
	        if (GlobalParam.param[130].GetVal() >= 100)
	            btnParStrAggignIn4.getTVParamVal().setText(AssignInStr[GlobalParam.param[130].GetVal() - 100] + "(INV)");	
	        else	
	            btnParStrAggignIn4.getTVParamVal().setText(AssignInStr[GlobalParam.param[130].GetVal()]);	
            btnParStrAggignIn4.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrAggignIn4.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrAggignIn4.getIVParamVal_wait().clearAnimation();
        }
        else 
        if (GlobalParam.param[130].GetState() == 1){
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
	 * Reloads the rotation animations on every call and stores them in the anim field, which
	 * callingBack then passes again to the single row it changed.
	 */
	private void RefreshStateParam(){
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
		
        AssignIn1_disp(anim);
        AssignIn2_disp(anim);
        AssignIn3_disp(anim);
        AssignIn4_disp(anim);
    }

	// Пакет записи: код устройства, два нуля, пароль (5 байт), адрес параметра, значение
	private void SendReqSaveParam(int addr_elem, int value){
	 	// Takes the first five bytes of the password string in the platform default charset.
	 	byte[] str_passw = GlobalParam.ble_password.getBytes();
	    byte val0 = str_passw[0];
	    byte val1 = str_passw[1];
	    byte val2 = str_passw[2];
	    byte val3 = str_passw[3];
	    byte val4 = str_passw[4];

		// 12-byte write packet. Address and value are each two bytes, high byte first. For
		// example, address 301 with value 103 gives data[8..11] = 0x01, 0x2D, 0x00, 0x67.
		byte[] data = new byte[12];		
		data[0] = GlobalParam.BLE_CODE_DEV_CURR;    
		data[1] = (byte)0;    
		data[2] = (byte)0;    
		data[3] = val0;  
		data[4] = val1;  
		data[5] = val2;  
		data[6] = val3;  
		data[7] = val4;  
		data[8] = (byte)(addr_elem>>8 & 0xff);  
		data[9] = (byte)(addr_elem & 0xff);  
		data[10] = (byte)(value >> 8 & 0xff);  
		data[11] = (byte)(value & 0xff);  

		if (mBluetoothLeService != null) {
            // The packet is queued for resend only while the GATT profile reports connected.
            // Otherwise it is dropped.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            	mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			// Set even when nothing was queued. It makes the next reply skip the state reset in
			// ParsingAnswerServer, so the row keeps its spinner through one reply.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
    }

	private void SetDispParam(){
	}

	private boolean flDelayRefreshStatus;

	/**
	 * Shows the list once the service reports a connection. Nothing here hides it again.
	 */
	void TimerTick(){
		if (mBluetoothLeService!=null)
			if (mBluetoothLeService.isConnected()) {	
				LL_DozBoxSetting_List.setVisibility(View.VISIBLE);	
			}
	}
	
	/**
	 * Reply layout as read here: bytes 8, 9 and 10 are shown as "b10:b9:b8" in the time field, and
	 * bytes 22–25 hold the assignment codes of inputs 1–4.
	 */
	private void ParsingAnswerServer(byte[] rx_mess) {

    	int mess_len = rx_mess.length;

		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		byte reg_ADC_1, reg_ADC_2, reg_ADC_3, reg_ADC_4, reg_ADC_5, reg_ADC_6;

        reg_ADC_1 = rx_mess[15];
        reg_ADC_2 = rx_mess[16];
        reg_ADC_3 = rx_mess[17];
        reg_ADC_4 = rx_mess[18];
        reg_ADC_5 = rx_mess[19];
        reg_ADC_6 = rx_mess[20];
        
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
		TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));		        

        // Each code is built by ConvByteToInt with a zero high byte, then stored into its param
        // for the display methods to read.
        GlobalParam.param[127].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[22]));
        GlobalParam.param[128].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[23]));
        GlobalParam.param[129].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[24]));
        GlobalParam.param[130].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[25]));

		// After a write, the first reply only clears the delay flag and leaves the rows waiting.
		// The next reply sets all states through SetParamStateAllYes and redraws with the new
		// values.
		if (!mBluetoothLeService.isFlDelayRefreshStatus()){
	        GlobalParam.SetParamStateAllYes();
			RefreshStateParam(); 
		}
		else
			mBluetoothLeService.setFlDelayRefreshStatus(false);
	}

    /**
     * Stops the timer inside each of the four rows. onStop calls it together with the screen's own
     * timer.
     */
    private void btnFinish(){
    	btnParStrAggignIn1.TimerCancel();
    	btnParStrAggignIn2.TimerCancel(); 
    	btnParStrAggignIn3.TimerCancel();
    	btnParStrAggignIn4.TimerCancel(); 
    }

	@Override
	protected void onResume() {
		super.onResume();
	
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Binds only when the connection flag is clear, which onPause guarantees. ResendResume
		// runs only if a service reference survives from an earlier bind.
		if (!mIsBounding)
			doBindService();
		if (mBluetoothLeService != null) 
			mBluetoothLeService.ResendResume(); 

	}

	@Override
	protected void onPause() {
		// Clears both flags so the next onResume binds again. The resend queue is paused, not
		// emptied.
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		fl_is_connected = false;
		mIsBounding = false;
		if (mBluetoothLeService != null) 
			mBluetoothLeService.ResendPause();
 	}

	@Override
	protected void onStop(){ 
		super.onStop();
		timer.cancel();
		btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}

	@Override
	protected void onDestroy(){ 
		super.onDestroy();
		// A no-op if the back button or cb_Finish has already unbound, because mIsBound is false
		// by then.
		doUnbindService(); 
	}

	void doBindService() {    
		// BIND_AUTO_CREATE starts the service if needed. onServiceConnected then registers the
		// callback and opens BLE.
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	/**
	 * Closes BLE before unbinding so the link is released while the service reference is still
	 * valid.
	 */
	void doUnbindService() {
		if (mIsBound) {
			if (mBluetoothLeService != null) 
				mBluetoothLeService.CloseBLE();
			
			unbindService(mServiceConnection);
			mIsBound = false;	
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

}
