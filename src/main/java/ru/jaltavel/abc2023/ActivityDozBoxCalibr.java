/*
 * Shows and edits the calibration settings of a dosing device connected over Bluetooth LE. The
 * screen binds to BluetoothLeService in onResume and hands it cbBLEServ. Each answer frame comes
 * back through cb_SendToParse into ParsingAnswerServer, which copies fixed byte offsets into
 * GlobalParam.param slots and the calibration flags, then redraws the rows. Each *_disp method
 * draws one BtnParamString row from its slot's state: 2 shows the value, 1 shows a spinning wait
 * icon, and anything else shows dashes. When the user edits a row, BtnParamStringCallback sends a
 * write frame and sets the slot to state 1 until the next frame makes it 2 again.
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

/**
 * Each row's id is also the GlobalParam.param index its *_disp method reads and the id that
 * BtnParamStringCallback switches on, so adding a row means keeping those three in step.
 */
public class ActivityDozBoxCalibr extends AppCompatActivity {
    public final String TAG = "ActivityDozBoxSetting";
    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;

    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;

    private Timer timer;
    private Handler handler_tim;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    Animation anim;
    Animation anim_small;

    private boolean flDelayRefreshStatus;
    /**
     * Set from bits of the status byte in every parsed frame and read by the *_disp methods to put
     * an "OK  " prefix in front of a row.
     */
    private boolean fl_calibr_pH_Low_is_ok = false;
    private boolean fl_calibr_pH_Hi_is_ok = false;
    private boolean fl_calibr_Cl_Low_is_ok = false;
    private boolean fl_calibr_Cl_Hi_is_ok = false;
    private boolean fl_calibr_Rx_Hi_is_ok = false;
    private boolean fl_calibr_filt_pump_is_ok = false;

    /**
     * ParsingAnswerServer reads up to index 72, so a frame must hold at least 73 bytes; onCreate
     * copies this into GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 73;
    private static final int LEN_WAIT_WRITE = 1;

    private BtnParamString btnParStrCalibrpHLow;
    private BtnParamString btnParStrCalibrpHHi;
    private BtnParamString btnParStrpHCorect;
    private BtnParamString btnParStrCalibrClHi;
    private BtnParamString btnParStrCalibrRxHi;
    private BtnParamString btnParStrTCorect;
    private BtnParamString btnParStrCalibrFiltPump;
    private BtnParamString btnParStrClearCellCl;

    private LinearLayout LL_DozBoxSetting_List;

    AnimationDrawable mAnimation;

    /**
     * Given to the service in onServiceConnected, so service events reach this screen only after
     * binding and stop after unbind.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        public void cb_SendToParse(byte[] data)
        {
            ParsingAnswerServer(data);
        }
        public void cb_Finish()
        {
            // Unbinds before finishing so the service's BLE link is closed by doUnbindService and
            // is not left bound to a finished activity.
            doUnbindService();
            finish();
        }
        public void cb_IconState(int state) { IconConnectStateDisp(state); }
        // Only set true here and only cleared in onPause.
        public void cb_IsConn(){ fl_is_connected = true; }
    };

/* ********************************************************* */
    boolean mIsBound = true;
    boolean mIsBounding = false;

/* ********************************************************* */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These globals are set before onResume binds the service: the expected answer length, the
        // write length and the characteristic for this screen.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;

        // A Handler built without a Looper uses the thread that creates it, here the UI thread, so
        // TimerTick may touch views even though the Timer fires on its own thread.
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg){
                TimerTick();
            }
        };

        // creating timer task, timer
        timer = new Timer();
        // First tick at once, then every 100 ms, until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be chosen by an earlier screen; onCreate reads
        // it without a null check.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

        // The second argument matches the GlobalParam.param index that the row shows and the id
        // that the callbacks receive, for example 46 for pH Low.
        btnParStrCalibrpHLow = new BtnParamString(this, 46, "pH Low:", 12);
        btnParStrCalibrpHHi = new BtnParamString(this, 47, "pH Hi:", 12);
        btnParStrpHCorect = new BtnParamString(this, 51, "Коррекция pH:", 2);
        btnParStrCalibrClHi = new BtnParamString(this, 49, "Cl Hi:", 12);
        btnParStrCalibrRxHi = new BtnParamString(this, 50, "Rx Hi:", 12);
        btnParStrTCorect = new BtnParamString(this, 52, "Коррекция tC:", 2);
        btnParStrCalibrFiltPump = new BtnParamString(this,53,"Ф. НАСОС:", 12);
        btnParStrClearCellCl = new BtnParamString(this,159, "Очист. Cl яч. (сек):",2);

        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);

        LL_DozBoxSetting_List.addView(btnParStrCalibrpHLow);
        LL_DozBoxSetting_List.addView(btnParStrCalibrpHHi);
        LL_DozBoxSetting_List.addView(btnParStrpHCorect);
        LL_DozBoxSetting_List.addView(btnParStrCalibrClHi);
        LL_DozBoxSetting_List.addView(btnParStrCalibrRxHi);
        LL_DozBoxSetting_List.addView(btnParStrTCorect);
        LL_DozBoxSetting_List.addView(btnParStrCalibrFiltPump);
        LL_DozBoxSetting_List.addView(btnParStrClearCellCl);

        // Hidden until TimerTick sees that the service reports a connection, so rows are not
        // edited before a frame can arrive.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

/* ***************  Calibration buttons  ******************** */
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered through a static call, so edits on any row reach this one callback object,
        // which tells rows apart by id.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);
/* *********************************************************** */
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();
/* ********************************************************* */
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // Leaves through the service screen after unbinding, the same path as onBackPressed.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxCalibr.this, ActivityDozBoxService.class);
                    startActivity(intent);
                }
                catch (Exception e){
                }
            }
        });
    }
    /* ****************************************************************************************** */
    @Override public void onBackPressed()
    {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDozBoxCalibr.this, ActivityDozBoxService.class);
            startActivity(intent);
        }
        catch (Exception e){
        }
    }
    /* ****************************************************************************************** */
    private synchronized void IconConnectStateDisp(int state) {

        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if(state == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else {
            if(state == 1)IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
            else if(state == 2)IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
/* ****************************************************************************************** */
    private void CalibrpHLow_disp(Animation anim)
    {
        String str_ok = "";
        if(fl_calibr_pH_Low_is_ok) str_ok = "OK  ";
        String str;
        // param[8] is the live reading loaded from bytes 58–59 in the "current values" block of
        // ParsingAnswerServer; 1000 and above is shown as dashes.
        if(GlobalParam.param[8].GetVal() >= 1000) str = "-.-";
        else str = GlobalParam.param[8].GetValStr();

        if (GlobalParam.param[46].GetState() == 2) {
            btnParStrCalibrpHLow.getTVParamVal().setText(str_ok + "(Тек: " + str + ") " + GlobalParam.param[46].GetValStr());
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[46].GetState() == 1) {
                // The same Animation object is started on every waiting row, so all spinners share
                // one rotation.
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
    }
/* ****************************************************************************************** */
    private void CalibrpHHi_disp(Animation anim)
    {
        String str_ok = "";
        if(fl_calibr_pH_Hi_is_ok) str_ok = "OK  ";

        if (GlobalParam.param[47].GetState() == 2) {
            btnParStrCalibrpHHi.getTVParamVal().setText(str_ok + GlobalParam.param[47].GetValStr());
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[47].GetState() == 1) {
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
    }
/* ****************************************************************************************** */
    private void CalibrClHi_disp(Animation anim)
    {
        String str_ok = "";
        if(fl_calibr_Cl_Hi_is_ok) str_ok = "OK  ";
        String str;
        if(GlobalParam.param[2].GetVal() >= 1000) str = "-.--";
        else str = GlobalParam.param[2].GetValStr();

        if (GlobalParam.param[49].GetState() == 2) {
            btnParStrCalibrClHi.getTVParamVal().setText(str_ok + "(Тек: " + str + ") " + GlobalParam.param[49].GetValStr());
            btnParStrCalibrClHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrClHi.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[49].GetState() == 1) {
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
    }
/* ****************************************************************************************** */
    private void CalibrRxHi_disp(Animation anim)
    {
        String str_ok = "";
        if(fl_calibr_Rx_Hi_is_ok) str_ok = "OK  ";
        String str;
        if(GlobalParam.param[6].GetVal() >= 1000) str = "---";
        else str = GlobalParam.param[6].GetValStr();

        if (GlobalParam.param[50].GetState() == 2) {
            btnParStrCalibrRxHi.getTVParamVal().setText(str_ok + "(Тек: " + str + ") " + GlobalParam.param[50].GetValStr());
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[50].GetState() == 1) {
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
    }
/* ****************************************************************************************** */
    private void CalibrpHCorect_disp(Animation anim)
    {
        if (GlobalParam.param[51].GetState() == 2) {
            btnParStrpHCorect.getTVParamVal().setText(GlobalParam.param[51].GetValStr());
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[51].GetState() == 1) {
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
    }
/* ****************************************************************************************** */
    private void CalibrTCorect_disp(Animation anim)
    {
        if (GlobalParam.param[52].GetState() == 2) {
            btnParStrTCorect.getTVParamVal().setText(GlobalParam.param[52].GetValStr());
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[52].GetState() == 1) {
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
    }
/* ****************************************************************************************** */
    private void CalibrFiltPamp_disp(Animation anim)
    {
        String str_ok = "";
        if(fl_calibr_filt_pump_is_ok) str_ok = "OK  ";
        String str;
        if(!fl_calibr_filt_pump_is_ok) str = "--.-";
        else str = GlobalParam.param[25].GetValStr();

        if (GlobalParam.param[25].GetState() == 2) {
            btnParStrCalibrFiltPump.getTVParamVal().setText(str_ok + " " + str);
            btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[25].GetState() == 1) {
                anim.setRepeatCount(Animation.INFINITE);
                btnParStrCalibrFiltPump.getIVParamVal_wait().startAnimation(anim);
                btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.GONE);
                btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.VISIBLE);
            } else {
                btnParStrCalibrFiltPump.getTVParamVal().setText("--.-");
                btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.VISIBLE);
                btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.GONE);
                btnParStrCalibrFiltPump.getIVParamVal_wait().clearAnimation();
            }
        }
    }
/* ****************************************************************************************** */
    private void ClearCellCl_disp(Animation anim)
    {
        if (GlobalParam.param[159].GetState() == 2) {
            btnParStrClearCellCl.getTVParamVal().setText(GlobalParam.param[159].GetValStr());
            btnParStrClearCellCl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrClearCellCl.getIVParamVal_wait().clearAnimation();
        } else {
            if (GlobalParam.param[159].GetState() == 1) {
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
    }
/* ****************************************************************************************** */
    private void RefreshStateParam()
    {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        CalibrpHLow_disp(anim);
        CalibrpHHi_disp(anim);
        CalibrClHi_disp(anim);
        CalibrRxHi_disp(anim);
        CalibrpHCorect_disp(anim);
        CalibrTCorect_disp(anim);
        CalibrFiltPamp_disp(anim);
        ClearCellCl_disp(anim);
    }
/* ****************************************************************************************** */
    private void SendReqSaveParam(int addr_elem, int value)
    {
        // The password must give at least five bytes; the frame indexes password[0] to password[4]
        // directly.
        byte[] password = GlobalParam.ble_password.getBytes();
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR,0,0,
                password[0],password[1],password[2],password[3],password[4],
                (byte)((addr_elem >> 8) & 0xFF),(byte)(addr_elem & 0xFF),
                (byte)((value >> 8) & 0xFF),(byte)(value & 0xFF)};
        if(mBluetoothLeService != null) {
            // The frame is queued only while the link is connected; if it is not, the request is
            // not sent.
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // Set whenever the service exists, even if nothing was queued, so the next parsed
            // frame skips its redraw.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
/* ****************************************************************************************** */
    private void SendReqSaveParamCmd(int command_addr)
    {
        byte[] password = GlobalParam.ble_password.getBytes();
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR,0,0,
                password[0],password[1],password[2],password[3],password[4],
                (byte)((command_addr >> 8) & 0xFF),(byte)(command_addr & 0xFF),
                0,0};
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
/* ****************************************************************************************** */
    private void SetDispParam()
    {

    }
    /* ****************************************************************************************** */
    void TimerTick()
    {
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

/* ****************************************************************************************** */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

// ******************************************* STATUS  **********************************************
        byte stat_h = rx_mess[15];
        byte stat_m = rx_mess[16];
        byte stat_l = rx_mess[17];
        byte stat_temper = rx_mess[18];
        byte status = rx_mess[19];
        byte pool = rx_mess[20];

// ************************************** Time *****************************************************
        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // Bytes 10, 9 and 8 are printed in that order, separated by colons.
        TV_DozBoxSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" +
                MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
//------------- Коррекция рН --------------------------
        GlobalParam.param[51].SetVal(MyConvert.ConvByteToSignInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[51].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[51].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27]));
//------------- Калибр рН Low --------------------------
        GlobalParam.param[46].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[46].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[46].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
//------------- Калибр рН High --------------------------
        GlobalParam.param[47].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[47].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[47].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));
        // Slot 48 is filled from bytes 40–45 although no row shows it; callingBackCommand still
        // sends commands for id 48.
        GlobalParam.param[48].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[48].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[48].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));
//------------- Калибр Cl High --------------------------
        GlobalParam.param[49].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
        GlobalParam.param[49].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[49].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));
//------------- Калибр Rx High --------------------------
        GlobalParam.param[50].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
        GlobalParam.param[50].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
        GlobalParam.param[50].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));
//------------- Текущие значения pH, Rx, Cl --------------------------
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[58], rx_mess[59]));
        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[60], rx_mess[61]));
        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[62], rx_mess[63]));
//-------------    Коррекция tC   --------
        GlobalParam.param[52].SetVal(MyConvert.ConvByteToSignInt(rx_mess[64],rx_mess[65]));
        GlobalParam.param[52].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[66],rx_mess[67]));
        GlobalParam.param[52].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[68],rx_mess[69]));
//------------- Ф. НАСОС --------------------------
        GlobalParam.param[25].SetVal(MyConvert.ConvByteToInt(rx_mess[70],rx_mess[71]));
//-------------  Очист. Cl яч(сек):  --------
        GlobalParam.param[159].SetVal(MyConvert.ConvByteToInt((byte)0x00, rx_mess[72]));
        GlobalParam.param[159].SetValMin(0);
        GlobalParam.param[159].SetValMax(10);
//------------- Calibration complete ----------------------------------
        if ((status & 0x01) != 0) fl_calibr_pH_Low_is_ok = true;
        else fl_calibr_pH_Low_is_ok = false;
        if ((status & 0x02) != 0) fl_calibr_pH_Hi_is_ok = true;
        else fl_calibr_pH_Hi_is_ok = false;
        if ((status & 0x04) != 0) fl_calibr_Cl_Low_is_ok = true;
        else fl_calibr_Cl_Low_is_ok = false;
        if ((status & 0x08) != 0) fl_calibr_Cl_Hi_is_ok = true;
        else fl_calibr_Cl_Hi_is_ok = false;
        if ((status & 0x10) != 0) fl_calibr_Rx_Hi_is_ok = true;
        else fl_calibr_Rx_Hi_is_ok = false;
        if ((status & 0x20) != 0) fl_calibr_filt_pump_is_ok = true;
        else fl_calibr_filt_pump_is_ok = false;
// ----------------------------------------------------------------------------
        if(pool == 0) {
            btnParStrCalibrpHLow.setPoolCmd(0);
            btnParStrCalibrpHHi.setPoolCmd(0);
            btnParStrCalibrClHi.setPoolCmd(0);
            btnParStrCalibrRxHi.setPoolCmd(0);
            btnParStrCalibrFiltPump.setPoolCmd(0);
            btnParStrClearCellCl.setPoolCmd(0);
        }
// ----------------------------------------------------------------------------
        if(!mBluetoothLeService.isFlDelayRefreshStatus()){
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }
/* ****************************************************************************************** */
    private void btnFinish() {
        btnParStrCalibrpHLow.TimerCancel();
        btnParStrCalibrpHHi.TimerCancel();
        btnParStrpHCorect.TimerCancel();
        btnParStrCalibrClHi.TimerCancel();
        btnParStrCalibrRxHi.TimerCancel();
        btnParStrTCorect.TimerCancel();
        btnParStrCalibrFiltPump.TimerCancel();
        btnParStrClearCellCl.TimerCancel();

    }
    /* ****************************************************************************************** */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(!mIsBounding) doBindService();
        if(mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }
/* ****************************************************************************************************** */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) mBluetoothLeService.ResendPause ();
    }
/* ****************************************************************************************** */
    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
/* ****************************************************************************************** */
    @Override
    protected void onDestroy() {
        // Goes through the mIsBound guard, so it does nothing when the back button or cb_Finish
        // has already unbound.
        super.onDestroy();
        doUnbindService();
    }
/* ****************************************************************************************** */
    void doBindService() {
        bindService(new Intent(ActivityDozBoxCalibr.this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /* ****************************************************************************************** */
    void doUnbindService() {
        // The BLE link is closed before unbinding, while the service reference is still available.
        if (mIsBound) {
            if(mBluetoothLeService != null)mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
/* ****************************************************************************************** */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder means the service runs in this process and is used directly.
            // The callback is set before OpenBLE, so events from the new link already reach this
            // screen.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service is lost unexpectedly; clearing mIsBounding lets the next
            // onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
/* ****************************************************************************************** */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
/* ****************************************************************************************** */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackString(int id, byte[] str) {
        }

        @Override
        public void callingBackGoto(int id) {
        }

        /**
         * Maps an edited row's id to a register address, sends the new value and sets the slot to
         * state 1 so the row shows the spinner. The full redraw is followed by a second redraw of
         * that row. Ids not listed here, such as 53, send nothing.
         */
        @Override
        public void callingBack(int id, int val) {
            // For example, setting pH Low to 700 sends address 0x0C9E with 700 and shows param[46]
            // as waiting until a frame after the skipped one.
            if(id == 46) {
                SendReqSaveParam(0x0C9E, val);
                GlobalParam.param[46].SetState(1);
                RefreshStateParam();
                CalibrpHLow_disp(anim);
            }
            else if(id == 47) {
                SendReqSaveParam(0x0CA8, val);
                GlobalParam.param[47].SetState(1);
                RefreshStateParam();
                CalibrpHHi_disp(anim);
            }
            else if(id == 49) {
                SendReqSaveParam(0x0C8A, val);
                GlobalParam.param[49].SetState(1);
                RefreshStateParam();
                CalibrClHi_disp(anim);
            }
            else if(id == 50) {
                SendReqSaveParam(0x0C94, val);
                GlobalParam.param[50].SetState(1);
                RefreshStateParam();
                CalibrRxHi_disp(anim);
            }
            else if(id == 51) {
                SendReqSaveParam(0xC85, val);
                GlobalParam.param[51].SetState(1);
                RefreshStateParam();
                CalibrpHCorect_disp(anim);
            }
            else if(id == 52) {
                SendReqSaveParam(0xCA9, val);
                GlobalParam.param[52].SetState(1);
                RefreshStateParam();
                CalibrTCorect_disp(anim);
            }
            else if(id == 159) {
                SendReqSaveParam(0xCAA, val);
                GlobalParam.param[159].SetState(1);
                RefreshStateParam();
                ClearCellCl_disp(anim);
            }
        }

        @Override
        public void callingBackCommand(int id, int cmd) {
            // For each id, cmd 1 and cmd 0 send two different command addresses; any other cmd
            // value, or ids 51, 52 and 159, send nothing.
            if(id == 46) {
                if (cmd == 1) SendReqSaveParamCmd(0xC9);
                else if (cmd == 0) SendReqSaveParamCmd(0xCE);
            }
            else if(id == 47) {
                if (cmd == 1) SendReqSaveParamCmd(0xCA);
                else if (cmd == 0) SendReqSaveParamCmd(0xCF);
            }
            else if(id == 48) {
                if (cmd == 1) SendReqSaveParamCmd(0xCB);
                else if (cmd == 0) SendReqSaveParamCmd(0xD0);
            }
            else if(id == 49) {
                if (cmd == 1) SendReqSaveParamCmd(0xCC);
                else if (cmd == 0) SendReqSaveParamCmd(0xD1);
            }
            else if(id == 50) {
                if (cmd == 1) SendReqSaveParamCmd(0xCD);
                else if (cmd == 0) SendReqSaveParamCmd(0xD2);
            }
            else if(id == 53) {
                if (cmd == 1) SendReqSaveParamCmd(0xD3);
                else if (cmd == 0) SendReqSaveParamCmd(0xD4);
            }
        }
    }
}
