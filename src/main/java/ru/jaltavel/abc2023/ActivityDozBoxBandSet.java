/*
 * Shows and edits eight band-set parameters (GlobalParam.param indexes 56 to 63) of the BLE device
 * chosen earlier. onResume binds BluetoothLeService. Its answers come back through cbBLEServ into
 * ParsingAnswerServer, which stores value, min and max for each parameter into GlobalParam.param
 * and redraws every row through the eight *_disp methods. A row edit arrives in
 * BtnParamStringCallback.callingBack, which queues a write frame through SendReqSaveParam and
 * shows a spinner until a later answer. A 100 ms Timer posts to a main-thread Handler whose
 * TimerTick reveals the list once the service reports a connection. onPause pauses resending,
 * onStop cancels timers and finishes the screen, and onDestroy unbinds.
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

public class ActivityDozBoxBandSet extends AppCompatActivity {
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Tag used by every Log.v call in this activity.
     */
    public final String TAG = "ActivityDozBoxBandSet";

    private BluetoothLeService mBluetoothLeService;
    /**
     * Set true by cb_IsConn when the service reports a connection, and reset in onPause.
     */
    private boolean fl_is_connected = false;
    private int check_pos;
    private TextView mTextView;

    private ArrayList<CheckBox>  check_box_list = new ArrayList<CheckBox>();
    /**
     * Built in onCreate; each row's id equals the GlobalParam.param index it displays, and
     * callingBack receives that same id.
     */
    private BtnParamString btnParStrBandSet_pH_min;
    private BtnParamString btnParStrBandSet_pH_max;
    private BtnParamString btnParStrBandSet_Cl_min;
    private BtnParamString btnParStrBandSet_Cl_max;
    private BtnParamString btnParStrBandSet_Rx_min;
    private BtnParamString btnParStrBandSet_Rx_max;
    private BtnParamString btnParStrBandSet_T_min;
    private BtnParamString btnParStrBandSet_T_max;
    private LinearLayout LL_DozBoxSetting_List;

    /**
     * Copied into GlobalParam's current wait lengths in onCreate; the write length then travels
     * with every queued write in SendReqSaveParam.
     */
    private static final int LEN_WAIT_READ = 70;
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Created in onCreate, so its handleMessage runs on the main thread.
     */
    private Handler handler_tim;
    private Timer timer;
    /**
     * Reloaded by every RefreshStateParam call and shared by all eight rows, including
     * callingBack's second redraw of the edited row.
     */
    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;
    private boolean flDelayRefreshStatus;

//***********************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doz_box_setting);

        // These are static GlobalParam fields shared with other code, so this screen overwrites
        // them each time it is created, before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;
        // A Handler built without a Looper argument attaches to the thread running onCreate, the
        // main thread, so TimerTick may touch views even though the Timer fires on its own
        // background thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        this.timer = new Timer();
        // First tick at once, then every 100 ms, until onStop cancels the timer.
        timer.schedule(new ActivityDozBoxBandSet.UpdateTimeTask(), 0, 100);

        // Requires GlobalParam.BLE_Sel_Device to be set before this screen starts; a null device
        // throws here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row gets its param index as id; the label text and the trailing 2 are passed to
        // BtnParamString as they stand.
        btnParStrBandSet_pH_min = new BtnParamString(this, 56, "pH уст. мин:", 2);
        btnParStrBandSet_pH_max = new BtnParamString(this, 57, "pH уст. макс:", 2);
        btnParStrBandSet_Cl_min = new BtnParamString(this, 58, "Cl уст. мин:", 2);
        btnParStrBandSet_Cl_max = new BtnParamString(this, 59, "Cl уст. макс:", 2);
        btnParStrBandSet_Rx_min = new BtnParamString(this, 60, "Rx уст. мин:", 2);
        btnParStrBandSet_Rx_max = new BtnParamString(this, 61, "Rx уст. макс:", 2);
        btnParStrBandSet_T_min = new BtnParamString(this, 62, "tC уст. мин:", 2);
        btnParStrBandSet_T_max = new BtnParamString(this, 63, "tC уст. макс:", 2);

        // Rows appear in the order added, pH first and tC last; the list stays hidden until
        // TimerTick sees a connected service.
        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrBandSet_pH_min);
        LL_DozBoxSetting_List.addView(btnParStrBandSet_pH_max);
        LL_DozBoxSetting_List.addView(btnParStrBandSet_Cl_min);
        LL_DozBoxSetting_List.addView(btnParStrBandSet_Cl_max);
        LL_DozBoxSetting_List.addView(btnParStrBandSet_Rx_min);
        LL_DozBoxSetting_List.addView(btnParStrBandSet_Rx_max);
        LL_DozBoxSetting_List.addView(btnParStrBandSet_T_min);
        LL_DozBoxSetting_List.addView(btnParStrBandSet_T_max);
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        // Registered through a static method of BtnParamString rather than per row, so edits from
        // any of the eight rows reach callingBack below.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit (ParamStringCB);
        // The first draw happens before any answer arrives and uses the states that
        // SetParamStateAllRCV leaves in GlobalParam.param.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // The on-screen back arrow takes the same path as onBackPressed.
        ImageButton IB_DozBoxSetting_Back =  (ImageButton) findViewById (R.id.IB_DozBoxSetting_Back);
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Unbinding first runs CloseBLE on the service before the next screen starts.
                    doUnbindService();

                    Intent intent = new Intent(ActivityDozBoxBandSet.this, ActivityDozBoxService.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }
//***********************************************************************************************************
    @Override
    public void onBackPressed() {
        // super is not called, so the press does not finish this activity here; the switch to
        // ActivityDozBoxService leads to onStop, which finishes it. Any exception from unbinding
        // or starting is caught and dropped.
        try {
            doUnbindService();

            Intent intent = new Intent(this, ActivityDozBoxService.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }
//***********************************************************************************************************
    private synchronized void IconConnectStateDisp(int  state) {
        // State 0 starts the animated drawable, 1 shows the connecting drawable and 2 the
        // connected one; any other value leaves the icon as it is. Synchronized on the activity
        // because cb_IconState reaches it from the service.
        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // Read after setBackgroundResource, because getBackground then returns the drawable
            // that was just set, and start() makes it run.
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        } else {
            if (state == 1) {
                IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
            } else {
                if (state == 2) {
                    IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
                }
            }
        }
    }
//***********************************************************************************************************
    private void BandSet_pH_min_disp(Animation anim){   //Адрес: 3000    Название: pH уст. мин:
        // Every *_disp method follows one pattern for its param index. State 2 shows GetValStr and
        // stops and hides the spinner. State 1, set by callingBack right after a write, starts the
        // infinite rotation on the spinner and hides the text. Any other state shows a
        // placeholder, which is "-.-" for pH, "-.--" for Cl and tC, and "---" for Rx.
        if (GlobalParam.param[56].GetState() == 2){
            btnParStrBandSet_pH_min.getTVParamVal().setText(GlobalParam.param[56].GetValStr());
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
            // Stops the rotation started by the state-1 branch, so a hidden spinner does not keep
            // animating.
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
        }else{
            if (GlobalParam.param[56].GetState() == 1){
                // The repeat count is set on the shared Animation object itself, so it applies to
                // every row that starts it.
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_pH_min.getIVParamVal_wait().startAnimation(anim);
                btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }else{
                btnParStrBandSet_pH_min.getTVParamVal().setText("-.-");
                btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();
            }
        }
    }
//***********************************************************************************************************
    private void BandSet_pH_max_disp(Animation anim){   //Адрес: 3010    Название: pH уст. макс:
        // The same pattern for param 57, with the "-.-" placeholder.
        if (GlobalParam.param[57].GetState() == 2){
            btnParStrBandSet_pH_max.getTVParamVal().setText(GlobalParam.param[57].GetValStr());
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
        }else{
            if (GlobalParam.param[57].GetState() == 1){
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_pH_max.getIVParamVal_wait().startAnimation(anim);
                btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }else{
                btnParStrBandSet_pH_max.getTVParamVal().setText("-.-");
                btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();
            }
        }
    }
//***********************************************************************************************************
    private void BandSet_Cl_min_disp(Animation anim){   //Адрес: 3020    Название: Cl уст. мин:
        // The same pattern for param 58; Cl uses a two-decimal placeholder.
        if (GlobalParam.param[58].GetState() == 2){
            btnParStrBandSet_Cl_min.getTVParamVal().setText(GlobalParam.param[58].GetValStr());
            btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().clearAnimation();
        }else{
            if (GlobalParam.param[58].GetState() == 1){
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_Cl_min.getIVParamVal_wait().startAnimation(anim);
                btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }else{
                btnParStrBandSet_Cl_min.getTVParamVal().setText("-.--");
                btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_Cl_min.getIVParamVal_wait().clearAnimation();
            }
        }
    }
//***********************************************************************************************************
    private void BandSet_Cl_max_disp(Animation anim){   //Адрес: 3030    Название: Cl уст. макс:
        // The same pattern for param 59.
        if (GlobalParam.param[59].GetState() == 2){
            btnParStrBandSet_Cl_max.getTVParamVal().setText(GlobalParam.param[59].GetValStr());
            btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().clearAnimation();
        }else{
            if (GlobalParam.param[59].GetState() == 1){
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_Cl_max.getIVParamVal_wait().startAnimation(anim);
                btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }else{
                btnParStrBandSet_Cl_max.getTVParamVal().setText("-.--");
                btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_Cl_max.getIVParamVal_wait().clearAnimation();
            }
        }
    }
//***********************************************************************************************************
    private void BandSet_Rx_min_disp(Animation anim){   //Адрес: 3040    Название: Rx уст. мин:
        // The same pattern for param 60; Rx uses "---" with no decimal point.
        if (GlobalParam.param[60].GetState() == 2){
            btnParStrBandSet_Rx_min.getTVParamVal().setText(GlobalParam.param[60].GetValStr());
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().clearAnimation();
        }else{
            if (GlobalParam.param[60].GetState() == 1){
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_Rx_min.getIVParamVal_wait().startAnimation(anim);
                btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }else{
                btnParStrBandSet_Rx_min.getTVParamVal().setText("---");
                btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_Rx_min.getIVParamVal_wait().clearAnimation();
            }
        }
    }
//***********************************************************************************************************
    private void BandSet_Rx_max_disp(Animation anim){   //Адрес: 3050    Название: Rx уст. макс:
        // The same pattern for param 61.
        if (GlobalParam.param[61].GetState() == 2){
            btnParStrBandSet_Rx_max.getTVParamVal().setText(GlobalParam.param[61].GetValStr());
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().clearAnimation();
        }else{
            if (GlobalParam.param[61].GetState() == 1){
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_Rx_max.getIVParamVal_wait().startAnimation(anim);
                btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }else{
                btnParStrBandSet_Rx_max.getTVParamVal().setText("---");
                btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_Rx_max.getIVParamVal_wait().clearAnimation();
            }
        }
    }
//***********************************************************************************************************
    private void BandSet_T_min_disp(Animation anim){   //Адрес: 3060    Название: tC уст. мин:
        // The same pattern for param 62.
        if (GlobalParam.param[62].GetState() == 2){
            btnParStrBandSet_T_min.getTVParamVal().setText(GlobalParam.param[62].GetValStr());
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
        }else{
            if (GlobalParam.param[62].GetState() == 1){
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_T_min.getIVParamVal_wait().startAnimation(anim);
                btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }else{
                btnParStrBandSet_T_min.getTVParamVal().setText("-.--");
                btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();
            }
        }
    }
//***********************************************************************************************************
    private void BandSet_T_max_disp(Animation anim){   //Адрес: 3070    Название: tC уст. макс:
        // The same pattern for param 63, the last row.
        if (GlobalParam.param[63].GetState() == 2){
            btnParStrBandSet_T_max.getTVParamVal().setText(GlobalParam.param[63].GetValStr());
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
        }else{
            if (GlobalParam.param[63].GetState() == 1){
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrBandSet_T_max.getIVParamVal_wait().startAnimation(anim);
                btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.GONE);
                btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.VISIBLE);
            }else{
                btnParStrBandSet_T_max.getTVParamVal().setText("-.--");
                btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();
            }
        }
    }
//***************************************************************************************************
    private void RefreshStateParam(){
        // Loads fresh Animation objects on each call, then redraws all eight rows from their
        // current GlobalParam.param states, so one refresh covers the whole list.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        BandSet_pH_min_disp(anim);
        BandSet_pH_max_disp(anim);
        BandSet_Cl_min_disp(anim);
        BandSet_Cl_max_disp(anim);
        BandSet_Rx_min_disp(anim);
        BandSet_Rx_max_disp(anim);
        BandSet_T_min_disp(anim);
        BandSet_T_max_disp(anim);
    }
//***********************************************************************************************************
    private void SendReqSaveParam(int addr_elem, int value){
        // Builds a 12-byte write frame: the current device code, two zero bytes, the first five
        // password bytes, then the address and the value, each as high byte then low byte. The
        // password must give at least five bytes from getBytes (platform default charset), or
        // building the frame throws.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        // Only the low 16 bits of address and value are kept. Address 3000 is 0x0BB8, giving bytes
        // 0x0B and 0xB8. A value of -1 gives 0xFF 0xFF.
        byte[] data = { GlobalParam.BLE_CODE_DEV_CURR,
                        0, 0,
                        str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                        (byte)( (addr_elem >> 8)  & 0xFF),
                        (byte)( addr_elem & 0xFF),
                        (byte)( (value >> 8)  & 0xFF),
                        (byte)( value & 0xFF)};
        // Without a bound service nothing is queued and the delay flag is not set either.
        if (mBluetoothLeService != null) {
            // The frame is queued only while connected, but the delay flag below is set in both
            // cases.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
                // Queued as a BLE write with resend arguments 5, 20 and 5 as they stand, and the
                // write wait length taken from GlobalParam.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                        5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes the next ParsingAnswerServer call skip its redraw, so the spinner from
            // callingBack survives the first answer after a write.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
//***********************************************************************************************************
    private void SetDispParam () {
    }
//***********************************************************************************************************
    void TimerTick(){
        // Runs on the main thread every 100 ms. It only makes the list visible once the service
        // says it is connected; no code here hides it again.
        if (mBluetoothLeService != null){
            if (mBluetoothLeService.isConnected()){
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }
//*****************************************************************************************************************************************
//  Разбор ответного сообщения от устройства
//  Функция вызывается из Класса BluetoothLeService по callback - cb_SendToParse()
//*****************************************************************************************************************************************
    private void ParsingAnswerServer(byte[] rx_mess){
        // Each call overwrites all eight parameters. The highest index read is 69, so rx_mess must
        // be at least 70 bytes long or an ArrayIndexOutOfBoundsException is thrown.
        String  str;

        // The length is logged only, not checked.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d",mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Header bytes 15 to 20 are read into locals; none of them affects the parsing below.
        byte rx_device       = rx_mess[15];
        byte rx_command      = rx_mess[16];
        byte rx_addr0        = rx_mess[17];
        byte rx_addr1        = rx_mess[18];
        byte rx_addr2        = rx_mess[19];
        byte rx_len          = rx_mess[20];

        // The time text takes bytes 10, 9 and 8 in that order, highest index first, and joins them
        // with colons.
        str = MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
              MyConvert.ConvByteToStr(rx_mess[9]) + ":" +
              MyConvert.ConvByteToStr(rx_mess[8]);
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        TV_DozBoxSetting_Time.setText(str);


        //================ id = BandSet_pH_min ===================================
        GlobalParam.param[56].SetVal    (MyConvert.ConvByteToInt(rx_mess[22],rx_mess[23]));
        // With the SetVal line above, each parameter takes six bytes starting at 22, holding
        // value, min and max as two-byte pairs; byte 21 is skipped. Param n starts at 22 +
        // 6*(n-56), so param 59 uses 40-41 for value, 42-43 for min and 44-45 for max.
        GlobalParam.param[56].SetValMin (MyConvert.ConvByteToInt(rx_mess[24],rx_mess[25]));
        GlobalParam.param[56].SetValMax (MyConvert.ConvByteToInt(rx_mess[26],rx_mess[27]));

        //================ id = BandSet_pH_max ===================================
        GlobalParam.param[57].SetVal    (MyConvert.ConvByteToInt(rx_mess[28],rx_mess[29]));
        GlobalParam.param[57].SetValMin (MyConvert.ConvByteToInt(rx_mess[30],rx_mess[31]));
        GlobalParam.param[57].SetValMax (MyConvert.ConvByteToInt(rx_mess[32],rx_mess[33]));

        //================ id = BandSet_Cl_min ===================================
        GlobalParam.param[58].SetVal    (MyConvert.ConvByteToInt(rx_mess[34],rx_mess[35]));
        GlobalParam.param[58].SetValMin (MyConvert.ConvByteToInt(rx_mess[36],rx_mess[37]));
        GlobalParam.param[58].SetValMax (MyConvert.ConvByteToInt(rx_mess[38],rx_mess[39]));

        //================ id = BandSet_Cl_max ===================================
        GlobalParam.param[59].SetVal    (MyConvert.ConvByteToInt(rx_mess[40],rx_mess[41]));
        GlobalParam.param[59].SetValMin (MyConvert.ConvByteToInt(rx_mess[42],rx_mess[43]));
        GlobalParam.param[59].SetValMax (MyConvert.ConvByteToInt(rx_mess[44],rx_mess[45]));

        //================ id = BandSet_Rx_min ===================================
        GlobalParam.param[60].SetVal    (MyConvert.ConvByteToInt(rx_mess[46],rx_mess[47]));
        GlobalParam.param[60].SetValMin (MyConvert.ConvByteToInt(rx_mess[48],rx_mess[49]));
        GlobalParam.param[60].SetValMax (MyConvert.ConvByteToInt(rx_mess[50],rx_mess[51]));

        //================ id = BandSet_Rx_max ===================================
        GlobalParam.param[61].SetVal    (MyConvert.ConvByteToInt(rx_mess[52],rx_mess[53]));
        GlobalParam.param[61].SetValMin (MyConvert.ConvByteToInt(rx_mess[54],rx_mess[55]));
        GlobalParam.param[61].SetValMax (MyConvert.ConvByteToInt(rx_mess[56],rx_mess[57]));

        //================ id = BandSet_T_min ===================================
        GlobalParam.param[62].SetVal    (MyConvert.ConvByteToInt(rx_mess[58],rx_mess[59]));
        GlobalParam.param[62].SetValMin (MyConvert.ConvByteToInt(rx_mess[60],rx_mess[61]));
        GlobalParam.param[62].SetValMax (MyConvert.ConvByteToInt(rx_mess[62],rx_mess[63]));

        //================ id = BandSet_T_max ===================================
        GlobalParam.param[63].SetVal    (MyConvert.ConvByteToInt(rx_mess[64],rx_mess[65]));
        // Param 63 ends at byte 69, the last byte this method reads.
        GlobalParam.param[63].SetValMin (MyConvert.ConvByteToInt(rx_mess[66],rx_mess[67]));
        GlobalParam.param[63].SetValMax (MyConvert.ConvByteToInt(rx_mess[68],rx_mess[69]));

        // The service-side flag set by SendReqSaveParam lets exactly one answer pass without a
        // redraw, then clears itself.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == true){
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }else {
            // Otherwise every parameter's state is reset and all rows are redrawn, which replaces
            // any spinner with the received value.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
    }
//***********************************************************************************************************
    private void btnFinish(){
        // Cancels each row's own timer; onStop calls this alongside cancelling the activity's
        // Timer.
        btnParStrBandSet_pH_min.TimerCancel();
        btnParStrBandSet_pH_max.TimerCancel();
        btnParStrBandSet_Cl_min.TimerCancel();
        btnParStrBandSet_Cl_max.TimerCancel();
        btnParStrBandSet_Rx_min.TimerCancel();
        btnParStrBandSet_Rx_max.TimerCancel();
        btnParStrBandSet_T_min.TimerCancel();
        btnParStrBandSet_T_max.TimerCancel();
    }
//***********************************************************************************************************
    @Override
    protected void onResume() {
        // onPause clears mIsBounding, so every resume after a pause binds again.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if (mIsBounding == false) {
            doBindService();
        }
        // ResendResume runs only when a service reference from an earlier connection is still
        // held; on the first resume the binding has not delivered one yet.
        if (mBluetoothLeService != null) {
            //Вернуться в Resend
            mBluetoothLeService.ResendResume();
        }
    }
//***********************************************************************************************************
    @Override
    protected void onPause() {
        // Clears both flags so the next onResume rebinds, and pauses the service's resending while
        // the screen is not in front.
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;
        mIsBounding = false;
        //Остановиться в Resend
        if (mBluetoothLeService != null){
            mBluetoothLeService.ResendPause();
        }
    }
//***********************************************************************************************************
    @Override
    protected void onStop() {
        // A cancelled java.util.Timer cannot be scheduled again, and the screen finishes here, so
        // a new visit always gets a freshly created activity and Timer.
        super.onStop();
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
//***********************************************************************************************************
    @Override
    protected void onDestroy() {
        // The mIsBound guard inside doUnbindService prevents a second unbind when the back path
        // has already unbound.
        super.onDestroy();
        doUnbindService();
    }


    /**
     * The service calls these after onServiceConnected registers this object with SetInterfaceCB.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] Data) {
            // Every answer frame from the service goes straight to the parser.
            ParsingAnswerServer(Data);
        }
        @Override
        public void cb_Finish() {
            // When the service asks to finish, it is unbound (closing BLE) before the activity
            // ends.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state) {
            // Passes the connection state code through to the icon.
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * doBindService sets it true and doUnbindService clears it, so a second doUnbindService call
     * does nothing.
     */
    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The LocalBinder cast holds for an in-process binding to BluetoothLeService.
            mBluetoothLeService
                    = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // The callback is registered before OpenBLE, so the first answers already reach this
            // screen.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            // Once set, further onResume calls skip binding until onPause clears it.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called by the system when the service connection is lost; clearing the reference
            // makes every null check here skip service calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }

    };
    void doBindService() {
        // Binding is asynchronous and BIND_AUTO_CREATE creates the service if needed; the service
        // reference arrives later in onServiceConnected.
        bindService(new Intent(this,
                        BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;

        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                // BLE is closed through the service before the binding is dropped, while the
                // reference is still valid.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;

            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
//*************************************************************************************************
// BtnParamString.InterfaceBtnParamString - интерфейс для класса BtnParamString
// объект данного класс нужно инициировать в OnCreate
//*************************************************************************************************
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackString (int id, byte[] val) {
        }
        @Override
        public void callingBack(int id, int val) {
            // Maps row id to device address as 3000 + 10*(id-56), so id 61 writes address 3050.
            // Ids outside 56 to 63 do nothing. The write is queued, the state set to 1 so the row
            // spins, and all rows are redrawn, then the edited row again with the animation that
            // refresh just loaded.
            if (id == 56){
                SendReqSaveParam( 3000, val);
                GlobalParam.param[56].SetState(1);
                RefreshStateParam();
                BandSet_pH_min_disp(anim);
            }else
            if (id == 57){
                SendReqSaveParam( 3010, val);
                GlobalParam.param[57].SetState(1);
                RefreshStateParam();
                BandSet_pH_max_disp(anim);
            }else
            if (id == 58){
                SendReqSaveParam( 3020, val);
                GlobalParam.param[58].SetState(1);
                RefreshStateParam();
                BandSet_Cl_min_disp(anim);
            }else
            if (id == 59){
                SendReqSaveParam( 3030, val);
                GlobalParam.param[59].SetState(1);
                RefreshStateParam();
                BandSet_Cl_max_disp(anim);
            }else
            if (id == 60){
                SendReqSaveParam( 3040, val);
                GlobalParam.param[60].SetState(1);
                RefreshStateParam();
                BandSet_Rx_min_disp(anim);
            }else
            if (id == 61){
                SendReqSaveParam( 3050, val);
                GlobalParam.param[61].SetState(1);
                RefreshStateParam();
                BandSet_Rx_max_disp(anim);
            }else
            if (id == 62){
                SendReqSaveParam( 3060, val);
                GlobalParam.param[62].SetState(1);
                RefreshStateParam();
                BandSet_T_min_disp(anim);
            }else
            if (id == 63){
                SendReqSaveParam( 3070, val);
                GlobalParam.param[63].SetState(1);
                RefreshStateParam();
                BandSet_T_max_disp(anim);
            }
        }
        @Override
        public void callingBackGoto(int id) {
        }
        @Override
        public void callingBackCommand(int id, int command) {
        }
    }
//************************************************************************************************************************
    class UpdateTimeTask extends TimerTask
    {
        /**
         * Runs on the Timer's background thread and only posts an empty message, so TimerTick runs
         * on the main thread.
         */
        public void run()
        {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
