/*
 * Android screen that reads and sets five forced-mode settings of the selected BLE device, kept in
 * GlobalParam.param slots 79, 91, 92, 84 and 87. onCreate points the shared exchange settings in
 * GlobalParam at this screen, builds one BtnParamString row per slot and starts a 100 ms timer
 * whose ticks are posted to a Handler, so TimerTick can touch views and reveal the list once the
 * service is connected. onResume binds BluetoothLeService, and onServiceConnected registers
 * cbBLEServ and opens BLE. After that, each received frame is unpacked into the global params and
 * redrawn. A value the user picks is sent as a write frame, and its slot is marked state 1 so its
 * row shows a spinner until a later reply refreshes all states.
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

public class ActivitySP3ForseMode extends AppCompatActivity {

    /**
     * Minimum reply length ParsingAnswerServer accepts: the highest index it reads is 32, so 33
     * bytes covers indices 0 to 32; also copied into GlobalParam.LEN_WAIT_READ_CURR for the
     * service.
     */
    private static final int LEN_WAIT_READ = 33;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes as the wait
     * length of every queued write.
     */
    private static final int LEN_WAIT_WRITE = 1;
	public final String TAG = "ActivitySP3ForseMode";
    private int check_pos;
    private boolean fl_is_connected = false;
    /**
     * Ticks every 100 ms from onCreate until onStop cancels it.
     */
    private Timer timer;
    private boolean flDelayRefreshStatus;	// признак отложенного обновления статусов
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
 	private LinearLayout LL_SP3Setting_List;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so every use is guarded by a
     * null check except in ParsingAnswerServer, which is only reached through the service's own
     * callback.
     */
    private BluetoothLeService mBluetoothLeService; // Объект связи с BLE
	private BtnParamString btnParStrForseMode_pH;
	private BtnParamString btnParStrForseMode_Cu;
	private BtnParamString btnParStrForseMode_Ag;
	private BtnParamString btnParStrForseMode_FiltPump;
	private BtnParamString btnParStrForseMode_Heater;

 	/**
 	 * Connection icon animation, started when the service reports icon state 0.
 	 */
 	AnimationDrawable mAnimation; 
    /**
     * Reloaded on every RefreshStateParam; only anim is handed to the row display methods.
     */
    Animation anim, anim_small;
    /**
     * Created in onCreate, so its messages are handled on the main thread; the Timer thread cannot
     * touch views itself and only posts an empty message here.
     */
    private Handler handler_tim;    
    private String mDeviceName;
    private String mDeviceAddress;
	private TextView mTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp3_setting);

        // переинициализация параметров обмена для этого экрана
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;

        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                TimerTick();
            }
        };
        
        timer = new Timer();
        // Delay 0, so the first tick comes before the service is bound, which is why TimerTick
        // checks for null.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        
        // GlobalParam.BLE_Sel_Device must already be set by the previous screen, or this line
        // throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName( mDeviceAddress, GlobalParam.BLE_Sel_Device.getName() );
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP3Setting_TopNamePool = findViewById(R.id.TV_SP3Setting_TopNamePool);
        TV_SP3Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP3Setting_TopAddrPool = findViewById(R.id.TV_SP3Setting_TopAddrPool);
        TV_SP3Setting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the GlobalParam.param index that the row reports back as i in
        // callingBack. The pH row takes its labels from ForseMode_pH, while the other four rows
        // share the ForseMode list.
        btnParStrForseMode_pH = new BtnParamString(ActivitySP3ForseMode.this, 79, "pH:", 19, GlobalParam.ForseMode_pH);
        btnParStrForseMode_Cu = new BtnParamString(ActivitySP3ForseMode.this, 91, "Cu:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Ag = new BtnParamString(ActivitySP3ForseMode.this, 92, "Ag:", 19, GlobalParam.ForseMode);

        btnParStrForseMode_FiltPump = new BtnParamString(ActivitySP3ForseMode.this, 84, "Фильт.насос:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Heater = new BtnParamString(ActivitySP3ForseMode.this, 87, "Нагрев:", 19, GlobalParam.ForseMode);


    	LL_SP3Setting_List = findViewById(R.id.LL_SP3Setting_List);

    	LL_SP3Setting_List.addView(btnParStrForseMode_pH);
        LL_SP3Setting_List.addView(btnParStrForseMode_Cu);
        LL_SP3Setting_List.addView(btnParStrForseMode_Ag);

        LL_SP3Setting_List.addView(btnParStrForseMode_FiltPump);
        LL_SP3Setting_List.addView(btnParStrForseMode_Heater);

        // Stays hidden until TimerTick sees a connected service, so no row can be edited before a
        // write can be sent.
        LL_SP3Setting_List.setVisibility(View.GONE);


        // Each slot's range runs from 0 to the length of its label array. The display methods only
        // look up a label for 0 to length minus 1, so with a 3-entry list a value of 3 shows
        // "---".
        GlobalParam.param[79].SetValMin(0);
        GlobalParam.param[79].SetValMax(GlobalParam.ForseMode_pH.length);
        GlobalParam.param[91].SetValMin(0);
        GlobalParam.param[91].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[92].SetValMin(0);
        GlobalParam.param[92].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[84].SetValMin(0);
        GlobalParam.param[84].SetValMax(GlobalParam.ForseMode.length);
        GlobalParam.param[87].SetValMin(0);
        GlobalParam.param[87].SetValMax(GlobalParam.ForseMode.length);


        // Registered before the first refresh, so edits made in any row reach
        // BtnParamStringCallback.callingBack.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Делаю по умолчанию все статусы - УСПЕШНОЕ ЧТЕНИЕ
        GlobalParam.SetParamStateAllRCV();
        
		RefreshStateParam();

        ImageButton IB_SP3Setting_Back = findViewById(R.id.IB_SP3Setting_Back);
        // Unbinds first, which also closes BLE, then opens ActivitySP3Service. Any exception is
        // swallowed, so a failed unbind still leaves the user on this screen without a message.
        IB_SP3Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();   //отсоединяемся от блютуз-сервиса
                    Intent intent = new Intent(ActivitySP3ForseMode.this, ActivitySP3Service.class);
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
        });
    }




    /**
     * Only callingBack acts. It maps each row's param index to a device address and starts that
     * parameter's write.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{

        @Override
        public void callingBackCommand(int id, int command) {
        }

        @Override
        public void callingBack(int i, int val_new) {
            // Index to address: 79 to 3360, 91 to 3391, 92 to 3392, 84 to 3400 and 87 to 3410. The
            // write is sent first, then state 1 is set so the redraw shows the spinner. Example:
            // picking entry 2 in the Cu row calls SendReqSaveParam(3391, 2) and puts param[91]
            // into state 1.
            if (i==79) {
                SendReqSaveParam(3360, val_new);
                GlobalParam.param[i].SetState(1);
                RefreshStateParam();
                ForseMode_pH_disp(anim);
            } else if (i==91) {
                SendReqSaveParam(3391, val_new);
                GlobalParam.param[i].SetState(1);
                RefreshStateParam();
                ForseMode_Cu_disp(anim);
            } else if (i==92) {
                SendReqSaveParam(3392, val_new);
                GlobalParam.param[i].SetState(1);
                RefreshStateParam();
                ForseMode_Ag_disp(anim);
            } else if (i==84) {
                SendReqSaveParam(3400, val_new);
                GlobalParam.param[i].SetState(1);
                RefreshStateParam();
                ForseMode_FiltPump_disp(anim);
            } else if (i==87) {
                SendReqSaveParam(3410, val_new);
                GlobalParam.param[i].SetState(1);
                RefreshStateParam();
                ForseMode_Heater_disp(anim);
            }

        }

        @Override
        public void callingBackGoto(int i) {
        }

        @Override
        public void callingBackString(int id, byte[] data_in) {
        }

    }


    @Override
    public void onBackPressed() {
        try {
            doUnbindService();   //отсоединяемся от блютуз-сервиса
            Intent intent = new Intent(this, ActivitySP3Service.class);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    // Callbacks
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new  BluetoothLeService.InterfaceBLEServ() {
        // The service hands each received frame here, and ParsingAnswerServer ignores frames
        // shorter than LEN_WAIT_READ.
        public void cb_SendToParse(byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        // The service asks this screen to close, so it unbinds first so that BLE is closed before
        // finish.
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
     * Looks the icon up on each call. State 0 starts the animated drawable, 1 and 2 show static
     * images, and any other value leaves the icon as it was.
     */
    private synchronized void IconConnectStateDisp(int state) {
		ImageView IV_SP3Setting_StateConnect = findViewById(R.id.IV_SP3Setting_StateConnect);
        if ( state == 0 ) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
        	mAnimation = (AnimationDrawable)IV_SP3Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else
        if ( state == 1 ) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else
        if ( state == 2 ) {
            IV_SP3Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    } 



    /**
     * Every row display method follows one pattern. State 2 shows the value's label, state 1 hides
     * the text and spins the wait image, and any other state shows "---" and stops the spinner.
     */
    private void ForseMode_pH_disp(Animation anim){
        if (GlobalParam.param[79].GetState() == 2) {
            int v = GlobalParam.param[79].GetVal();
            // Guards the array lookup, so a value of -1 or one at least the list length shows
            // "---" instead of throwing.
            btnParStrForseMode_pH.getTVParamVal().setText((v >= 0 && v < GlobalParam.ForseMode_pH.length) ? GlobalParam.ForseMode_pH[v] : "---"); // Выводим значение на экран
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        } else
        if (GlobalParam.param[79].GetState() == 1) {
            // The animation repeats until a later redraw in state 2 or another state calls
            // clearAnimation on the wait image.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_pH.getTVParamVal().setText("---"); // Выводим значение на экран
            btnParStrForseMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Cu_disp(Animation anim){
        if (GlobalParam.param[91].GetState() == 2) {
            int v = GlobalParam.param[91].GetVal();
            // Shows the text of param[149], then "A", then the mode label. param[149] is filled
            // from bytes 29 and 30 of each reply.
            btnParStrForseMode_Cu.getTVParamVal().setText(GlobalParam.param[149].GetValStr()+"A  "+((v >= 0 && v < GlobalParam.ForseMode.length) ? GlobalParam.ForseMode[v] : "---")); // Выводим значение на экран
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().clearAnimation();
        } else
        if (GlobalParam.param[91].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Cu.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Cu.getTVParamVal().setText("---"); // Выводим значение на экран
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Ag_disp(Animation anim){
        if (GlobalParam.param[92].GetState() == 2) {
            int v = GlobalParam.param[92].GetVal();
            // Same layout as the Cu row, but the prefix comes from param[150], which is filled
            // from bytes 31 and 32.
            btnParStrForseMode_Ag.getTVParamVal().setText(GlobalParam.param[150].GetValStr()+"A  "+((v >= 0 && v < GlobalParam.ForseMode.length) ? GlobalParam.ForseMode[v] : "---")); // Выводим значение на экран
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().clearAnimation();
        } else
        if (GlobalParam.param[92].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Ag.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Ag.getTVParamVal().setText("---"); // Выводим значение на экран
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_FiltPump_disp(Animation anim){
        if (GlobalParam.param[84].GetState() == 2) {
            int v = GlobalParam.param[84].GetVal();
            btnParStrForseMode_FiltPump.getTVParamVal().setText((v >= 0 && v < GlobalParam.ForseMode.length) ? GlobalParam.ForseMode[v] : "---"); // Выводим значение на экран
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().clearAnimation();
        } else
        if (GlobalParam.param[84].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_FiltPump.getTVParamVal().setText("---"); // Выводим значение на экран
            btnParStrForseMode_FiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_FiltPump.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Heater_disp(Animation anim){
        if (GlobalParam.param[87].GetState() == 2) {
            int v = GlobalParam.param[87].GetVal();
            btnParStrForseMode_Heater.getTVParamVal().setText((v >= 0 && v < GlobalParam.ForseMode.length) ? GlobalParam.ForseMode[v] : "---"); // Выводим значение на экран
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        } else
        if (GlobalParam.param[87].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Heater.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrForseMode_Heater.getTVParamVal().setText("---"); // Выводим значение на экран
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }
    }




    /**
     * Loads fresh Animation objects, then redraws all five rows from their current states.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(ActivitySP3ForseMode.this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(ActivitySP3ForseMode.this, R.anim.rotate_small);

        ForseMode_pH_disp(anim);
        ForseMode_Cu_disp(anim);
        ForseMode_Ag_disp(anim);
        ForseMode_FiltPump_disp(anim);
        ForseMode_Heater_disp(anim);

    }


    /**
     * Builds a 12-byte frame: byte 0 is the device code, bytes 1 and 2 are zero, bytes 3 to 7 are
     * the first five password bytes, bytes 8 and 9 are the address (high byte first) and bytes 10
     * and 11 are the value (high byte first). Example: address 3391 is 0x0D3F, so byte 8 is 0x0D
     * and byte 9 is 0x3F; value 2 gives 0x00, 0x02. Only the low 16 bits of each are sent.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] data;
        int i;
        int ikey_len;
        byte[] key_ar;

        // getBytes uses the platform default charset; the password must give at least five bytes,
        // or the copy loop throws ArrayIndexOutOfBoundsException.
        key_ar = GlobalParam.ble_password.getBytes();
        ikey_len = 5;   // в посылку идут первые 5 байт пароля

        data = new byte[1 + 2 + ikey_len + 2 + 2 ];

        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0x00;
        data[2] = 0x00;

        for (i=0;i<ikey_len;i++)
            data[3+i] = key_ar[i];

        data[3+5] = (byte)((addr_elem>>8)&0x00ff);
        data[4+5] = (byte)(addr_elem&0x00ff);
        data[5+5] = (byte)((value>>8)&0x00ff);
        data[6+5] = (byte)(value&0x00ff);

        if ( mBluetoothLeService!=null ) {
            // Queues the frame only while connected; otherwise the frame is dropped and the row
            // stays in state 1 until a reply resets all states.
            if ( mBluetoothLeService.BLE_isConnected()==BluetoothProfile.STATE_CONNECTED )
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,5,20,5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Set even when nothing was queued. The next parsed reply then skips the status reset
            // and refresh and only clears this flag, so the edited row keeps its spinner until the
            // reply after that.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }





    private void SetDispParam() {
    }


    


    // Таймер периодически вызывает эту функцию
    void TimerTick() {
        
        // Only ever makes the list visible; nothing in this screen hides it again after a
        // disconnect.
        if ( mBluetoothLeService!=null ) {
                if ( mBluetoothLeService.isConnected()==true) {
                    LL_SP3Setting_List.setVisibility(View.VISIBLE);
                }
        }
    }




    /**
     * Reply layout used here: bytes 8 to 10 are shown as time in the order 10, 9, 8. Bytes 22 to
     * 26 hold the five mode indices, and bytes 27 to 32 hold three signed two-byte values.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        if (rx_mess == null || rx_mess.length < LEN_WAIT_READ)
            return;
    	int rx_mess_len = rx_mess.length;
        byte pw0 = rx_mess[5+10];
        byte pw1 = rx_mess[6+10];
        byte pw2 = rx_mess[7+10];
        byte pw3 = rx_mess[8+10];
        byte pw4 = rx_mess[9+10];
        byte pw5 = rx_mess[10+10];

        TextView TV_SP3Setting_Time = findViewById(R.id.TV_SP3Setting_Time);
        // Example: bytes 10, 9 and 8 converted to "12", "05" and "30" would show "12:05:30",
        // assuming ConvByteToStr gives two digits.
        String sTime = MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SP3Setting_Time.setText(sTime);


        // Each index is one byte, passed with a zero high byte. The order of the slots matches the
        // order of the rows.
        GlobalParam.param[79].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[22]) );
        GlobalParam.param[91].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[23]) );
        GlobalParam.param[92].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[24]) );
        GlobalParam.param[84].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[25]) );
        GlobalParam.param[87].SetVal( MyConvert.ConvByteToInt((byte)0, rx_mess[26]) );

        // First byte is passed as the high byte. param[149] and param[150] supply the prefixes of
        // the Cu and Ag rows on the next redraw.
        GlobalParam.param[25].SetVal( MyConvert.ConvByteToSignInt(rx_mess[27], rx_mess[28]) );
        GlobalParam.param[149].SetVal( MyConvert.ConvByteToSignInt(rx_mess[29], rx_mess[30]) );
        GlobalParam.param[150].SetVal( MyConvert.ConvByteToSignInt(rx_mess[31], rx_mess[32]) );


        // When no write is pending, all states are reset and every row is redrawn. When a write is
        // pending, this reply only clears the flag, and its stored values are shown on the next
        // refresh.
        if ( mBluetoothLeService.isFlDelayRefreshStatus() == false ) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    } 
    
    
    
    
    /**
     * Cancels each row's own timer. It is called from onStop, so the rows do not keep running
     * after this screen stops.
     */
    private void  btnFinish() {
        btnParStrForseMode_pH.TimerCancel();
        btnParStrForseMode_Cu.TimerCancel();
        btnParStrForseMode_Ag.TimerCancel();
        btnParStrForseMode_FiltPump.TimerCancel();
        btnParStrForseMode_Heater.TimerCancel();
    }

    
    // Выполняется при разворачивании приложения
    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is true only after onServiceConnected and is reset in onPause, so each
        // resume binds again.
        if ( mIsBounding==false )
            doBindService();
        // Null on the first resume because binding is asynchronous; on later resumes it restarts
        // the service's resend queue that onPause paused.
        if ( mBluetoothLeService!=null )
            mBluetoothLeService.ResendResume();
        
    }

    // Выполняется при сворачивании приложения
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared here and set again by the service's cb_IsConn.
        fl_is_connected = false;
        mIsBounding = false;
        if ( mBluetoothLeService!=null )
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot schedule again, so this screen finishes on stop
        // rather than being kept for a later restart.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so an unbind already done by Back or cb_Finish is not
        // repeated.
        doUnbindService();
    }


    // Привязка к сервису
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed. mIsBound is set at once, before
        // onServiceConnected arrives.
        Intent gattServiceIntent = new Intent(ActivitySP3ForseMode.this,  BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    
    
    // Отвязка от сервиса
    void doUnbindService() {
    	// Closes BLE before unbinding while the service reference is still valid, then clears
    	// mIsBound so later calls do nothing.
    	if (mIsBound) {
            if ( mBluetoothLeService!=null )
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);  
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }    	
    }   


    /**
     * mIsBound decides whether doUnbindService acts. mIsBounding records that onServiceConnected
     * has run since the last pause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {  
        public void onServiceConnected(ComponentName className, IBinder service) {    	  
        	// The cast works only for the service's in-process LocalBinder. The callback is
        	// registered before OpenBLE, so frames produced after opening reach this screen.
        	mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService(); 
        	mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null) // Если можем получить объект, открываем его
                  mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }   

        // Clearing the reference makes the null checks in TimerTick, SendReqSaveParam and the
        // lifecycle methods skip service calls.
        public void onServiceDisconnected(ComponentName className) {  
        	mBluetoothLeService = null;
        	mIsBounding = false;
        }  
    }; 

    /**
     * Runs on the Timer's own thread, so it only posts message 0 for handler_tim to run TimerTick
     * on the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
     	   handler_tim.sendEmptyMessage(0);
        }
    }
    
}
