/*
 * Runs a calibration screen for a device reached over Bluetooth LE. It binds to
 * BluetoothLeService, and the service hands raw status packets to ParsingAnswerServer through
 * cbBLEServ. That method unpacks values, min/max limits and calibration OK bits into
 * GlobalParam.param slots, then redraws seven BtnParamString rows through RefreshStateParam. User
 * edits come back through BtnParamStringCallback and are packed by SendReqSaveParam or
 * SendReqSaveParamCmd into 12-byte write frames queued on the service; the touched slot is set to
 * state 1 so its row spins until a later packet redraws it. A 100 ms Timer posts to a Handler so
 * TimerTick runs on the UI thread and reveals the list once the service reports a connection.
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

public class ActivityJuniorProCalibr extends AppCompatActivity {
    /**
     * Tag for every Log.v call in this activity, covering lifecycle, bind and packet-length
     * messages.
     */
    public final String TAG = "ActivityJuniorProSetting";

    private BluetoothLeService mBluetoothLeService;
    /**
     * Each row is built with an ID equal to the GlobalParam.param index it displays (46, 47, 49,
     * 50, 51, 52, 159). BtnParamStringCallback switches on the same ID to choose the write
     * address.
     */
    private BtnParamString btnParStrCalibrpHLow, btnParStrCalibrpHHi, btnParStrCalibrClHi, btnParStrCalibrRxHi;
    private BtnParamString btnParStrpHCorect, btnParStrTCorect;
    private BtnParamString btnParStrClearCellCl;
    private String mDeviceAddress;
    private LinearLayout LL_JuniorProSetting_List;
    private Handler handler_tim;

    private Timer timer;
    private boolean flDelayRefreshStatus;

    /**
     * ParsingAnswerServer reads up to index 72, so 73 bytes is the exact minimum it accepts;
     * shorter packets are dropped. LEN_WAIT_WRITE is published as the expected answer length
     * passed with every write frame.
     */
    private static final int LEN_WAIT_READ = 73;
    private static final int LEN_WAIT_WRITE = 1;

    private TextView mTextView;
    private String mDeviceName;
    /**
     * Set true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    /**
     * Rebuilt from bits 0x01..0x20 of packet byte 19 on every accepted packet. The pH Low, pH Hi,
     * Cl Hi and Rx Hi flags add an "OK  " prefix to their rows.
     */
    private boolean fl_calibr_pH_Low_is_ok = false;
    private boolean fl_calibr_pH_Hi_is_ok = false;
    private boolean fl_calibr_Cl_Low_is_ok = false;
    private boolean fl_calibr_Cl_Hi_is_ok = false;
    private boolean fl_calibr_Rx_Hi_is_ok = false;
    private boolean fl_calibr_filt_pump_is_ok = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_pro_setting);

        // These globals are set before onResume calls doBindService. SendReqSaveParam then passes
        // LEN_WAIT_WRITE_CURR with each queued frame.
        GlobalParam.LEN_WAIT_READ_CURR = ActivityJuniorProCalibr.LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = ActivityJuniorProCalibr.LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;

        // The Handler is created in onCreate on the main thread, so TimerTick runs there and may
        // touch views. The Timer thread only posts an empty message to it.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick fires at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new ActivityJuniorProCalibr.UpdateTimeTask(), 0, 100);

        // Relies on GlobalParam.BLE_Sel_Device having been set before this screen opens. The
        // address is also stored globally and shown in the header with the display name.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the param index the row reads and the ID reported back through
        // the callback. Labels are shown as written.
        btnParStrCalibrpHLow = new BtnParamString(this, 46, "pH Low:", 12);
        btnParStrCalibrpHHi = new BtnParamString(this, 47, "pH Hi:", 12);
        btnParStrpHCorect = new BtnParamString(this, 51, "Коррекция pH:", 2);
        btnParStrCalibrClHi = new BtnParamString(this, 49, "Cl Hi:", 12);
        btnParStrCalibrRxHi = new BtnParamString(this, 50, "Rx Hi:", 12);
        btnParStrTCorect = new BtnParamString(this, 52, "Коррекция tC:", 2);
        btnParStrClearCellCl = new BtnParamString(this, 159, "Очист. Cl яч. (сек):", 2);

        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProSetting_List.addView(btnParStrCalibrpHLow);
        LL_JuniorProSetting_List.addView(btnParStrCalibrpHHi);
        LL_JuniorProSetting_List.addView(btnParStrpHCorect);
        LL_JuniorProSetting_List.addView(btnParStrCalibrClHi);
        LL_JuniorProSetting_List.addView(btnParStrCalibrRxHi);
        LL_JuniorProSetting_List.addView(btnParStrTCorect);
        LL_JuniorProSetting_List.addView(btnParStrClearCellCl);
        // Stays hidden until TimerTick sees the service report a connection.
        LL_JuniorProSetting_List.setVisibility(View.GONE);

        // Registered through a call on the BtnParamString class itself, so every row routes clicks
        // and edits to this activity's callback instance.
        ActivityJuniorProCalibr.BtnParamStringCallback ParamStringCB = new ActivityJuniorProCalibr.BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // RefreshStateParam right after draws every row in the state these calls leave, before any
        // packet has arrived.
        GlobalParam.SetParamStateAllRCV(); //Все параметры имеют состояние "ожидание"
        RefreshStateParam();

        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        // Unbinding also closes BLE. Any exception aborts the navigation silently and leaves the
        // user on this screen.
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityJuniorProCalibr.this, ActivityJuniorProService.class);
                    startActivity(intent);
                } catch (Exception ex) {
                    return;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorProCalibr.this, ActivityJuniorProService.class);
            startActivity(intent);
        } catch (Exception ex) {
            return;
        }
    }


    /**
     * Runs on the Timer's background thread. It only posts message 0, so all view work stays on
     * the Handler's thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            //Отсылаем сообщение handler'у
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Service-to-activity bridge: packets go to the parser, a finish request unbinds and closes
     * the screen, icon states go to IconConnectStateDisp, and the connected signal sets
     * fl_is_connected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] mess) {
            ParsingAnswerServer(mess);
        }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int type_state) {
            IconConnectStateDisp(type_state);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    AnimationDrawable mAnimation;

    /**
     * Maps 0 to the animated connect drawable, 1 to the connecting image and 2 to the connected
     * image. Any other value leaves the icon unchanged. Synchronized on the activity, so two
     * callers cannot interleave the background swap.
     */
    private synchronized void IconConnectStateDisp(int type_state) {
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
        if (type_state == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (type_state == 1) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (type_state == 2) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    Animation anim, anim_small;

    /**
     * Chooses one of three looks from param[46]'s state. State 2 shows the value with the OK
     * prefix and the live reading from param[8]. State 1 hides the text and spins the wait image.
     * Any other state shows "-.-". Example: OK bit set, param[8] string "7.2", param[46] string
     * "7.0" gives "OK  (Тек: 7.2) 7.0".
     */
    private void CalibrpHLow_disp(Animation anim) {
        String str_is_ok = "";
        if (fl_calibr_pH_Low_is_ok) str_is_ok = "OK  ";
        String cur_val_str;

        if (GlobalParam.param[8].GetVal() >= 1000) { //Code - значит нет действительного значения, вывод пусто "-.-"
            cur_val_str = "-.-"; //Еще нет действительного значения
        } else {
            cur_val_str = GlobalParam.param[8].GetValStr();
        }


        if (GlobalParam.param[46].GetState() == 2) //Если с сервера пришел ответ о новом значении данного параметра, нужно отобразить его на экране
        {
            btnParStrCalibrpHLow.getTVParamVal().setText(str_is_ok + "(Тек: " + cur_val_str + ") " + GlobalParam.param[46].GetValStr());
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[46].GetState() == 1) //В данный момент ожидется получение ответа о новом значении параметра
        {
            // The same Animation object is shared by every row and by callingBack, so its repeat
            // count is set again on each use.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHLow.getIVParamVal_wait().startAnimation(anim);

            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //Нет отображения значения на экране
            btnParStrCalibrpHLow.getTVParamVal().setText("-.-");
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Unlike pH Low, this row shows only the OK prefix and the stored value, with no live reading.
     */
    private void CalibrpHHi_disp(Animation anim) {
        String str_is_ok = "";
        if (fl_calibr_pH_Hi_is_ok) str_is_ok = "OK  ";

        if (GlobalParam.param[47].GetState() == 2) //Если с сервера пришел ответ о новом значении данного параметра, нужно отобразить его на экране
        {
            btnParStrCalibrpHHi.getTVParamVal().setText(str_is_ok + GlobalParam.param[47].GetValStr());
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[47].GetState() == 1) //В данный момент ожидется получение ответа о новом значении параметра
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHHi.getIVParamVal_wait().startAnimation(anim);

            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //Нет отображения значения на экране
            btnParStrCalibrpHHi.getTVParamVal().setText("-.-");
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern as pH Low, but the live reading comes from param[2] and both placeholders use
     * "-.--".
     */
    private void CalibrClHi_disp(Animation anim) {
        String str_is_ok = "";
        if (fl_calibr_Cl_Hi_is_ok) str_is_ok = "OK  ";
        String cur_val_str;

        if (GlobalParam.param[2].GetVal() >= 1000) { //Code - значит нет действительного значения, вывод пусто "-.--"
            cur_val_str = "-.--"; //Еще нет действительного значения
        } else {
            cur_val_str = GlobalParam.param[2].GetValStr();
        }

        if (GlobalParam.param[49].GetState() == 2) //Если с сервера пришел ответ о новом значении данного параметра, нужно отобразить его на экране
        {
            btnParStrCalibrClHi.getTVParamVal().setText(str_is_ok + "(Тек: " + cur_val_str + ") " + GlobalParam.param[49].GetValStr());
            btnParStrCalibrClHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrClHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[49].GetState() == 1) //В данный момент ожидется получение ответа о новом значении параметра
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrClHi.getIVParamVal_wait().startAnimation(anim);

            btnParStrCalibrClHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //Нет отображения значения на экране
            btnParStrCalibrClHi.getTVParamVal().setText("-.--");
            btnParStrCalibrClHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrClHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrClHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Live reading comes from param[6]; both the missing-reading and no-value placeholders are
     * "---".
     */
    private void CalibrRxHi_disp(Animation anim) {
        String str_is_ok = "";
        if (fl_calibr_Rx_Hi_is_ok) str_is_ok = "OK  ";
        String cur_val_str;

        if (GlobalParam.param[6].GetVal() >= 1000) { //Code - значит нет действительного значения, вывод пусто "---"
            cur_val_str = "---"; //Еще нет действительного значения
        } else {
            cur_val_str = GlobalParam.param[6].GetValStr();
        }

        if (GlobalParam.param[50].GetState() == 2) //Если с сервера пришел ответ о новом значении данного параметра, нужно отобразить его на экране
        {
            btnParStrCalibrRxHi.getTVParamVal().setText(str_is_ok + "(Тек: " + cur_val_str + ") " + GlobalParam.param[50].GetValStr());
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[50].GetState() == 1) //В данный момент ожидется получение ответа о новом значении параметра
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrRxHi.getIVParamVal_wait().startAnimation(anim);

            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //Нет отображения значения на экране
            btnParStrCalibrRxHi.getTVParamVal().setText("---");
            btnParStrCalibrRxHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrRxHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrRxHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * No OK prefix and no live reading: state 2 shows param[51] alone, and any state other than 1
     * or 2 shows "-.-".
     */
    private void CalibrpHCorect_disp(Animation anim) {

        if (GlobalParam.param[51].GetState() == 2) //Если с сервера пришел ответ о новом значении данного параметра, нужно отобразить его на экране
        {
            btnParStrpHCorect.getTVParamVal().setText(GlobalParam.param[51].GetValStr());
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[51].GetState() == 1) //В данный момент ожидется получение ответа о новом значении параметра
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrpHCorect.getIVParamVal_wait().startAnimation(anim);

            btnParStrpHCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //Нет отображения значения на экране
            btnParStrpHCorect.getTVParamVal().setText("-.-");
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way pattern for param[52], with "-.-" as its placeholder.
     */
    private void CalibrTCorect_disp(Animation anim) {
        if (GlobalParam.param[52].GetState() == 2) //Если с сервера пришел ответ о новом значении данного параметра, нужно отобразить его на экране
        {
            btnParStrTCorect.getTVParamVal().setText(GlobalParam.param[52].GetValStr());
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[52].GetState() == 1) //В данный момент ожидется получение ответа о новом значении параметра
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrTCorect.getIVParamVal_wait().startAnimation(anim);

            btnParStrTCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //Нет отображения значения на экране
            btnParStrTCorect.getTVParamVal().setText("-.-");
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for param[159]. Its placeholder is "--.-", and its value comes from the single
     * byte 72 of each packet.
     */
    private void ClearCellCl_disp(Animation anim) {

        if (GlobalParam.param[159].GetState() == 2) //Если с сервера пришел ответ о новом значении данного параметра, нужно отобразить его на экране
        {
            btnParStrClearCellCl.getTVParamVal().setText(GlobalParam.param[159].GetValStr());
            btnParStrClearCellCl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrClearCellCl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[159].GetState() == 1) //В данный момент ожидется получение ответа о новом значении параметра
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrClearCellCl.getIVParamVal_wait().startAnimation(anim);

            btnParStrClearCellCl.getTVParamVal().setVisibility(View.GONE);
            btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else { //Нет отображения значения на экране
            btnParStrClearCellCl.getTVParamVal().setText("--.-");
            btnParStrClearCellCl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrClearCellCl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrClearCellCl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both animations on every call, so each refresh hands the rows a fresh rotate
     * animation stored in anim. callingBack reuses anim right after calling this.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        CalibrpHLow_disp(anim);
        CalibrpHHi_disp(anim);
        CalibrClHi_disp(anim);
        CalibrRxHi_disp(anim);
        CalibrpHCorect_disp(anim);
        CalibrTCorect_disp(anim);
        ClearCellCl_disp(anim);

    }

    /**
     * Builds a 12-byte frame: the device code, two zero bytes, the first five password bytes, the
     * address big-endian, then the low 16 bits of value big-endian. Example: address 3230 is
     * 0x0C9E, giving 0x0C, 0x9E; value 700 gives 0x02, 0xBC. A password with fewer than five bytes
     * throws ArrayIndexOutOfBoundsException. getBytes uses the platform default charset.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] ble_password_arr = GlobalParam.ble_password.getBytes();

        byte[] bytes = {
                GlobalParam.BLE_CODE_DEV_CURR,
                (byte) 0x00,
                (byte) 0x00,
                ble_password_arr[0],
                ble_password_arr[1],
                ble_password_arr[2],
                ble_password_arr[3],
                ble_password_arr[4],
                (byte)((addr_elem >> 8) & 0xFF),
                (byte)((addr_elem) & 0xFF),
                (byte)((value >> 8) & 0xFF),
                (byte)((value) & 0xFF)
        };

        // The frame is queued only while the GATT profile reports STATE_CONNECTED. The delay flag
        // below is set whenever the service is bound, even if nothing was queued.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(bytes, bytes.length, (byte) 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // ParsingAnswerServer sees this flag and skips redrawing for the next packet, then
            // clears it. The edited row keeps spinning for one packet, and the packet after that
            // redraws it.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    /**
     * Same frame layout as SendReqSaveParam, but the two value bytes are always zero; only the
     * command address varies.
     */
    private void SendReqSaveParamCmd(int command_addr) {
        byte[] ble_password_arr = GlobalParam.ble_password.getBytes();

        byte[] bytes = {
                GlobalParam.BLE_CODE_DEV_CURR,
                (byte) 0x00,
                (byte) 0x00,
                ble_password_arr[0],
                ble_password_arr[1],
                ble_password_arr[2],
                ble_password_arr[3],
                ble_password_arr[4],
                (byte)((command_addr >> 8) & 0xFF),
                (byte)((command_addr) & 0xFF),
                    (byte) 0x00,
                    (byte) 0x00
        };

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(bytes, bytes.length, (byte) 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Only ever shows the list; nothing here hides it again after a disconnect.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Copies fixed offsets of a status packet into GlobalParam. Bytes 10, 9 and 8 form the
     * displayed time, in that order. Pairs from 22 to 57 are value/min/max triplets for params 51,
     * 46, 47, 48, 49 and 50. Pairs 58 to 63 are live readings for 8, 6 and 2. Pairs 64 to 69 are a
     * signed triplet for 52. Byte 72 is param 159, with fixed limits 0..10.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (mess_len < LEN_WAIT_READ) {
            return;
        }

        byte color_byte = rx_mess[15];
        byte mode_work0 = rx_mess[16];
        byte mode_work1 = rx_mess[17];
        byte mode_work2 = rx_mess[18];
        byte okflags_calibr = rx_mess[19];
        // Byte 20: when it is zero, five rows get setPoolCmd(0). The pH and temperature correction
        // rows are not reset.
        byte cmd_pool = rx_mess[20];

        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        // Slots 51 and 52 are decoded with ConvByteToSignInt; the other slots use ConvByteToInt.
        GlobalParam.param[51].SetVal(MyConvert.ConvByteToSignInt(rx_mess[22], rx_mess[23])); //pH коррект.
        GlobalParam.param[51].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[24], rx_mess[25])); //pH коррект.
        GlobalParam.param[51].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27])); //pH коррект.
        GlobalParam.param[46].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[46].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[46].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
        GlobalParam.param[47].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[47].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[47].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));
        GlobalParam.param[48].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[48].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[48].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));
        GlobalParam.param[49].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
        GlobalParam.param[49].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[49].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));
        GlobalParam.param[50].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
        GlobalParam.param[50].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
        GlobalParam.param[50].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));

        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[58], rx_mess[59]));
        GlobalParam.param[6].SetVal(MyConvert.ConvByteToInt(rx_mess[60], rx_mess[61]));
        GlobalParam.param[2].SetVal(MyConvert.ConvByteToInt(rx_mess[62], rx_mess[63]));
        GlobalParam.param[52].SetVal(MyConvert.ConvByteToSignInt(rx_mess[64], rx_mess[65])); //t коррект.
        GlobalParam.param[52].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[66], rx_mess[67])); //t коррект.
        GlobalParam.param[52].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[68], rx_mess[69])); //t коррект.
        // Only one byte is sent for this value, so it is padded with a zero first byte before
        // conversion.
        GlobalParam.param[159].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[72]));
        GlobalParam.param[159].SetValMin(0);
        GlobalParam.param[159].SetValMax(10);

        // Each bit sets or clears its flag on every packet, so a flag cleared by the device drops
        // its "OK  " prefix on the next redraw.
        if ((okflags_calibr & 0x01) != 0) fl_calibr_pH_Low_is_ok = true;
        else fl_calibr_pH_Low_is_ok = false;
        if ((okflags_calibr & 0x02) != 0) fl_calibr_pH_Hi_is_ok = true;
        else fl_calibr_pH_Hi_is_ok = false;
        if ((okflags_calibr & 0x04) != 0) fl_calibr_Cl_Low_is_ok = true;
        else fl_calibr_Cl_Low_is_ok = false;
        if ((okflags_calibr & 0x08) != 0) fl_calibr_Cl_Hi_is_ok = true;
        else fl_calibr_Cl_Hi_is_ok = false;
        if ((okflags_calibr & 0x10) != 0) fl_calibr_Rx_Hi_is_ok = true;
        else fl_calibr_Rx_Hi_is_ok = false;
        if ((okflags_calibr & 0x20) != 0) fl_calibr_filt_pump_is_ok = true;
        else fl_calibr_filt_pump_is_ok = false;

        if(cmd_pool == 0){
            btnParStrCalibrpHLow.setPoolCmd(0);
            btnParStrCalibrpHHi.setPoolCmd(0);
            btnParStrCalibrClHi.setPoolCmd(0);
            btnParStrCalibrRxHi.setPoolCmd(0);
            btnParStrClearCellCl.setPoolCmd(0);
        }

        // No write pending: every param is marked as received and all rows redraw. A write
        // pending: this packet's values are stored but not shown, and the flag is cleared.
        // Example: an edit to pH Low sets state 1 and the flag; packet A stores values while the
        // row keeps spinning; packet B redraws it.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Cancels the timer owned by each of the seven rows; called from onStop so no row timer
     * outlives the screen.
     */
    private void btnFinish() {
        btnParStrCalibrpHLow.TimerCancel();
        btnParStrCalibrpHHi.TimerCancel();
        btnParStrpHCorect.TimerCancel();
        btnParStrCalibrClHi.TimerCancel();
        btnParStrCalibrRxHi.TimerCancel();
        btnParStrTCorect.TimerCancel();
        btnParStrClearCellCl.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is reset in onPause, so each resume binds again. ResendResume runs only if a
        // service reference already exists, which is not the case on the first resume.
        if (!this.mIsBounding) doBindService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here makes the next onResume call doBindService again.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot be rescheduled. Because finish follows, the activity
        // never resumes with a dead timer.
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

    /**
     * Guards doUnbindService: set true by doBindService and false after unbinding, so repeated
     * unbind calls after the first do nothing.
     */
    boolean mIsBound = true;
    /**
     * Reset in onPause and onServiceDisconnected so onResume knows to bind again.
     */
    boolean mIsBounding = false;  //становится true, когда сервис подключился после doBindService()


    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed; the reference arrives later in
        // onServiceConnected, not here.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, this.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes BLE on the service before unbinding. Back, cb_Finish and onDestroy can all reach
     * this, and after the first call the mIsBound check makes the others no-ops. The service
     * reference itself is not cleared here.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }

            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Registers cbBLEServ before OpenBLE, so packets and state changes produced once BLE opens
     * already have this activity as their target.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ); //Для общения между классами
            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the send methods and onResume skip their service calls
            // until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }

    };

    /**
     * Routes row events by ID. No row here is created with ID 48, although the command and value
     * switches below still handle it.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackCommand(int ID, int command) {
            // For IDs 46 to 50, command 1 sends addresses 201 to 205 and command 0 sends 206 to
            // 210. Example: ID 49 with command 1 sends 204. Other IDs or command values send
            // nothing.
            if (ID == 46) {
                if(command == 1)
                    SendReqSaveParamCmd(201);
                else if (command == 0)
                    SendReqSaveParamCmd(206);
            } else if (ID == 47) {
                if(command == 1)
                    SendReqSaveParamCmd(202);
                else if (command == 0)
                    SendReqSaveParamCmd(207);
            } else if (ID == 48) {
                if(command == 1)
                    SendReqSaveParamCmd(203);
                else if (command == 0)
                    SendReqSaveParamCmd(208);
            } else if (ID == 49) {
                if(command == 1)
                    SendReqSaveParamCmd(204);
                else if (command == 0)
                    SendReqSaveParamCmd(209);
            } else if (ID == 50) {
                if(command == 1)
                    SendReqSaveParamCmd(205);
                else if (command == 0)
                    SendReqSaveParamCmd(210);
            }
        }

        @Override
        public void callingBackGoto(int number_page) {
            return;
        }

        @Override
        public void callingBack(int ID, int value) {
            if (ID == 46) {
                SendReqSaveParam(3230, value);
                GlobalParam.param[46].SetState(1);
                RefreshStateParam();
                CalibrpHLow_disp(anim);
            } else if (ID == 47) {
                SendReqSaveParam(3240, value);
                GlobalParam.param[47].SetState(1);
                RefreshStateParam();
                CalibrpHHi_disp(anim);
            } else if (ID == 49) {
                SendReqSaveParam(3210, value);
                GlobalParam.param[49].SetState(1);
                RefreshStateParam();
                CalibrClHi_disp(anim);
            } else if (ID == 50) {
                SendReqSaveParam(3220, value);
                GlobalParam.param[50].SetState(1);
                RefreshStateParam();
                CalibrRxHi_disp(anim);
            } else if (ID == 51) {
                SendReqSaveParam(3205, value);
                GlobalParam.param[51].SetState(1);
                RefreshStateParam();
                CalibrpHCorect_disp(anim);
            } else if (ID == 52) {
                SendReqSaveParam(3241, value);
                GlobalParam.param[52].SetState(1);
                RefreshStateParam();
                CalibrTCorect_disp(anim);
            } else if (ID == 159) {
                SendReqSaveParam(3242, value);
                GlobalParam.param[159].SetState(1);
                RefreshStateParam();
                ClearCellCl_disp(anim);
            }
        }

        @Override
        public void callingBackString(int number_flash, byte[] str_byte) {
            return;
        }
    }
}
