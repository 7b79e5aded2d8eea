/*
 * Reads a parameter block from a BLE device and shows parameter 52 and parameters 26 and 27, and
 * sends value writes and commands back to the device. onResume binds BluetoothLeService, and
 * onServiceConnected registers cbBLEServ and opens BLE. Each received packet goes through
 * cb_SendToParse to ParsingAnswerServer, which stores values in GlobalParam.param, sets the two
 * pump flags and redraws through RefreshStateParam. Button callbacks queue 12-byte packets and
 * raise the service's delay-refresh flag, so the next answer skips one redraw. A 100 ms timer
 * shows the parameter list once the service reports a connection.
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

public class ActivitySPBLCalibr extends AppCompatActivity {

    /**
     * ParsingAnswerServer reads up to rx_mess[35], so 36 bytes covers indices 0 to 35. Both
     * lengths are copied into GlobalParam in onCreate.
     */
    private static final int LEN_WAIT_READ = 36;
    private static final int LEN_WAIT_WRITE = 1;

    public final String TAG = "ActivitySPBLSetting";
    private TextView mTextView;
    private Timer timer;
    private Handler handler_tim;
    private LinearLayout LL_SPBLSetting_List;

    private String mDeviceAddress;
    private String mDeviceName;
    AnimationDrawable mAnimation;

    Animation anim, anim_small;
    private int check_pos;
    private BtnParamString btnParStrCalibrFiltPump1, btnParStrCalibrFiltPump2;
    private BtnParamString btnParStrTCorect;
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    /**
     * Taken from bit 0x20 of byte 19 of each answer. While false, the pump 1 line shows "--.-"
     * with no OK prefix.
     */
    private boolean fl_calibr_filt_pump1_is_ok = false;
    /**
     * Taken from bit 0x40 of byte 19 of each answer, and used by CalibrFiltPamp2_disp in the same
     * way.
     */
    private boolean fl_calibr_filt_pump2_is_ok = false;



    private   BluetoothLeService mBluetoothLeService;

    private boolean flDelayRefreshStatus;


    /**
     * Handed to the service in onServiceConnected. It routes received packets to the parser,
     * finish requests to unbind plus finish, and icon state codes to IconConnectStateDisp.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        public void cb_SendToParse(byte[] rx_mess)
        {
            ParsingAnswerServer(rx_mess);
        }

        public void cb_Finish()
        {
            doUnbindService();
            finish();
        }

        public void cb_IconState(int state)
        {
            IconConnectStateDisp(state);
        }

        public void cb_IsConn(){
            fl_is_connected = true;
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spbl_setting);


        // Set here in onCreate, before onResume binds the service. SendReqSaveParam and
        // SendReqSaveParamCmd later pass LEN_WAIT_WRITE_CURR to the send queue.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;

        // Created on the main thread, so handleMessage and TimerTick run there and may touch
        // views. The Timer thread only posts empty messages.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick comes at once (delay 0), then one every 100 ms until onStop cancels the
        // timer.
        timer.schedule(new ActivitySPBLCalibr.UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set before this activity starts, or this line
        // throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);

        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);


        // The ids 52, 54 and 55 must match the ids that BtnParamStringCallback and the _disp
        // methods check.
        btnParStrTCorect = new BtnParamString(this, 52, "Коррекция tC:",  2);
        btnParStrCalibrFiltPump1 = new BtnParamString(this, 54, "Ф. НАСОС1:", 12);
        btnParStrCalibrFiltPump2 = new BtnParamString(this, 55, "Ф. НАСОС2:", 12);



        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrTCorect);
        LL_SPBLSetting_List.addView(btnParStrCalibrFiltPump1);
        LL_SPBLSetting_List.addView(btnParStrCalibrFiltPump2);

        // Stays hidden until TimerTick sees a connected service.
        LL_SPBLSetting_List.setVisibility(View.GONE);


        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered once through BtnParamString itself and not per button, so the callback tells
        // the buttons apart by id.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Parameter states are reset before the first draw. What appears at first depends on how
        // that state maps to the branches in the three _disp methods.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    // Unbinding closes BLE before the service activity starts. Any exception here
                    // is swallowed, so the activity may stay in place.
                    doUnbindService();

                    Intent intent = new Intent(ActivitySPBLCalibr.this, ActivitySPBLService.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });



    }



    /**
     * Does not call super. Back starts ActivitySPBLService instead, and this activity ends when
     * onStop calls finish.
     */
    @Override
    public void onBackPressed() {
        try {

            doUnbindService();

            Intent intent = new Intent(ActivitySPBLCalibr.this, ActivitySPBLService.class);
            startActivity(intent);
        } catch (Exception e) {
        }

    }


    /**
     * Code 0 starts the animated connect drawable, code 1 and code 2 set static images, and any
     * other value leaves the icon as it is.
     */
    private synchronized void IconConnectStateDisp(int state)
    {
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);


        if (state == 0)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if (state == 2)
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }


    /**
     * State 2 shows the value text, state 1 hides the text and spins the wait image, and any other
     * state shows "-.-" and stops the spinner.
     */
    private void CalibrTCorect_disp(Animation anim) {
            if (GlobalParam.param[52].GetState() == 2) {
                btnParStrTCorect.getTVParamVal().setText(GlobalParam.param[52].GetValStr());
                btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrTCorect.getIVParamVal_wait().clearAnimation();
            } else if (GlobalParam.param[52].GetState() == 1) {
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
     * With the flag set and value string V, state 2 shows "OK   V" ("OK  " plus a joining space).
     * With the flag clear it shows " --.-". The state branch does not depend on the flag.
     */
    private void CalibrFiltPamp1_disp(Animation anim) {
        String str_ok="";
        if (fl_calibr_filt_pump1_is_ok) {str_ok="OK  ";}
        String str;
        if (!fl_calibr_filt_pump1_is_ok) {str = "--.-";}
        else {
            str = GlobalParam.param[26].GetValStr();
        }

        if (GlobalParam.param[26].GetState() == 2) {
            btnParStrCalibrFiltPump1.getTVParamVal().setText(str_ok+" "+str);
            btnParStrCalibrFiltPump1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[26].GetState() == 1) {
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
     * Same as the pump 1 method, but uses param[27] and fl_calibr_filt_pump2_is_ok.
     */
    private void CalibrFiltPamp2_disp(Animation anim) {
        String str_ok="";
        if (fl_calibr_filt_pump2_is_ok) {str_ok="OK  ";}
        String str;
        if (!fl_calibr_filt_pump2_is_ok) {
            str = "--.-";
        }
        else {
            str = GlobalParam.param[27].GetValStr();
        }

        if (GlobalParam.param[27].GetState() == 2) {
            btnParStrCalibrFiltPump2.getTVParamVal().setText(str_ok+" "+str);
            btnParStrCalibrFiltPump2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[27].GetState() == 1) {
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
     * Loads a fresh rotate animation on each call and passes it to all three lines, so each redraw
     * restarts any spinner with a new Animation object.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        CalibrTCorect_disp(anim);
        CalibrFiltPamp1_disp(anim);
        CalibrFiltPamp2_disp(anim);
    }




    /**
     * Runs on the Timer thread. It only posts a message, because views must be changed on the main
     * thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Shows the list once the service is bound and connected. In the shown code, only onCreate
     * ever hides it.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);

            }
        }

    }



    /**
     * Id 54 maps cmd 1 and 0 to command addresses 213 and 214, and id 55 maps them to 215 and 216.
     * Other ids and cmd values send nothing.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBackCommand(int id, int cmd)
        {
            if (id == 54 )
            {
                if (cmd==1) {
                    SendReqSaveParamCmd(213);
                } else if (cmd==0) {
                    SendReqSaveParamCmd(214);
                }
            }
            else if (id == 55)
            {
                if (cmd==1) {
                    SendReqSaveParamCmd(215);
                } else if (cmd==0) {
                    SendReqSaveParamCmd(216);
                }
            }
        }


        public void callingBackGoto(int id)
        {
        }


        /**
         * For id 52 it writes val to device address 3241, then sets state 1 so the spinner shows.
         * The spinner stays until an answer arrives with the delay flag clear.
         */
        public void callingBack(int id, int val)
        {

            if (id == 52) {
                SendReqSaveParam(3241, val);
                GlobalParam.param[52].SetState(1);
                RefreshStateParam();
                CalibrTCorect_disp(anim);

            }
        }

        public void callingBackString(int id, byte[] str)
        {
        }
    };


    // Packet: device code, two zero bytes, 5 password bytes, address and value (big-endian)
    private void SendReqSaveParam(int addressElem, int value) {
        // ble_password must give at least 5 bytes from getBytes(), or indexing throws. Only the
        // low 16 bits are sent. Address 3241 = 0x0CA9 becomes 0x0C, 0xA9, and value 70000 =
        // 0x11170 becomes 0x11, 0x70.
        byte[] TMes2;

        byte my_byte1 = GlobalParam.ble_password.getBytes()[0];
        byte my_byte2 = GlobalParam.ble_password.getBytes()[1];
        byte my_byte3 = GlobalParam.ble_password.getBytes()[2];
        byte my_byte4 = GlobalParam.ble_password.getBytes()[3];
        byte my_byte5 = GlobalParam.ble_password.getBytes()[4];

        TMes2 = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, my_byte1, my_byte2, my_byte3, my_byte4, my_byte5,
                (byte) ((addressElem >> 8) & 0xFF),
                (byte) (addressElem & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)};

        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                // Queued only while the link reports STATE_CONNECTED. Otherwise the packet is
                // dropped.
                mBluetoothLeService.ResendsetDataToQueue(TMes2, TMes2.length, 5, 20,
                                5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so the next answer still skips one redraw.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }



    /**
     * Same 12-byte layout as SendReqSaveParam, but the value bytes are always zero. For example,
     * 213 = 0x00D5 is sent as 0x00, 0xD5, 0x00, 0x00.
     */
    private void SendReqSaveParamCmd(int command_addr) {
        byte[] TMes2;


        byte my_byte1 = GlobalParam.ble_password.getBytes()[0];
        byte my_byte2 = GlobalParam.ble_password.getBytes()[1];
        byte my_byte3 = GlobalParam.ble_password.getBytes()[2];
        byte my_byte4 = GlobalParam.ble_password.getBytes()[3];
        byte my_byte5 = GlobalParam.ble_password.getBytes()[4];
        TMes2 = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, my_byte1, my_byte2, my_byte3, my_byte4, my_byte5,
                (byte) ((command_addr >> 8) & 0xFF), (byte) (command_addr & 0xFF),
                (byte) 0x00,
                (byte) 0x00};

        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(TMes2, TMes2.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);

            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam() {


    }


    /**
     * Needs at least 36 bytes. Bytes 10, 9 and 8 form the time text, bytes 19 and 20 are status
     * bits, and 26 to 31 are signed pairs for param 52's value, minimum and maximum. Bytes 32 to
     * 35 are unsigned pairs for params 26 and 27.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        byte val1_state3, val2_state3;

        val1_state3 = rx_mess[19]; val2_state3 = rx_mess[20];

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));


        int val_P52 = MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27]);
        int valmin_P52 = MyConvert.ConvByteToSignInt(rx_mess[28], rx_mess[29]);
        int valmax_P52 = MyConvert.ConvByteToSignInt(rx_mess[30], rx_mess[31]);

        int val_P26 = MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]);
        int val_P27 = MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]);

        GlobalParam.param[52].SetVal(val_P52);
        GlobalParam.param[52].SetValMin(valmin_P52);
        GlobalParam.param[52].SetValMax(valmax_P52);
        GlobalParam.param[26].SetVal(val_P26);
        GlobalParam.param[27].SetVal(val_P27);


        if ((val1_state3 & 0x20) != 0)
        {
          fl_calibr_filt_pump1_is_ok = true;
        } else {
          fl_calibr_filt_pump1_is_ok = false;
        }

        if ((val1_state3 & 0x40) != 0)
        {
            fl_calibr_filt_pump2_is_ok = true;
        } else {
            fl_calibr_filt_pump2_is_ok = false;
        }

        // Neither pump is being calibrated: reset the command state of both buttons
        if ((val2_state3 & 0x20) == 0 && (val2_state3 & 0x40) == 0)
        {
            btnParStrCalibrFiltPump1.setPoolCmd(0);
            btnParStrCalibrFiltPump2.setPoolCmd(0);
        }



        // If a write was just queued, this answer is not drawn and the flag is cleared. The
        // waiting spinner then stays for one more answer, and the next answer redraws everything.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);




    }





    /**
     * Stops each button's own timer. It is called from onStop together with the activity timer.
     */
    private void btnFinish() {
        btnParStrTCorect.TimerCancel();
        btnParStrCalibrFiltPump1.TimerCancel();
        btnParStrCalibrFiltPump2.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding becomes true only in onServiceConnected, and onPause clears it, so every
        // resume binds again.
        if (!mIsBounding) {
            doBindService();
        }

        // Right after binding this is usually still null, because onServiceConnected has not run
        // yet.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Clearing mIsBounding forces doBindService on the next onResume.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be scheduled again. This is fine here because the activity
        // finishes on every stop and a new one builds its own timer.
        timer.cancel();

        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The activity ends whenever it stops, so returning to it always goes through onCreate
        // again.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound inside doUnbindService, so it does nothing if the back paths already
        // unbound.
        doUnbindService();
    }



    /**
     * mIsBound records whether unbindService still has to be called. mIsBounding records whether
     * onServiceConnected has run since the last pause.
     */
    boolean mIsBound =true;
    boolean mIsBounding =false;


    void doBindService() {
        Intent intent = new Intent(this, BluetoothLeService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE in the service before unbinding, and only if a bound service object is known.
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


    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only with the service's local binder, so the service must run in this
            // process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();

            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the reference cleared, TimerTick and both send methods skip their work until
            // the next connection.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


}
