/*
 * Shows six ion-unit parameters of the selected BLE device and sends edits back over
 * BluetoothLeService. onResume binds the service; onServiceConnected registers cbBLEServ and opens
 * BLE, and each received frame arrives in ParsingAnswerServer. That parser decodes fixed byte
 * offsets into GlobalParam.param[151..156] and redraws the rows through the *_disp methods, which
 * pick value, spinner or placeholder from each parameter's state. Edits from the BtnParamString
 * rows come back through BtnParamStringCallback, which builds a 12-byte frame, queues it and marks
 * the row as waiting. A 100 ms Timer, routed through a Handler, reveals the list once the service
 * reports a connection.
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

public class ActivitySP5IonSet extends AppCompatActivity {
    /**
     * Tag for the Log.v lifecycle and binding traces below.
     */
    public final String TAG = "ActivitySP5IonSet";

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Copied into GlobalParam in onCreate; 54 bytes cover indices 0..53, and index 53 is the last
     * byte ParsingAnswerServer reads.
     */
    private static final int LEN_WAIT_READ = 54;
    /**
     * Copied into GlobalParam in onCreate and passed as the expected reply length for every write
     * queued by SendReqSaveParam and SendReqSaveParamCmd.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * One row per parameter; each row's id (151..156) is also its index in GlobalParam.param.
     */
    private BtnParamString btnParStrCurrCu;
    private BtnParamString btnParStrCurrAg;
    private BtnParamString btnParStrKRegCu;
    private BtnParamString btnParStrKRegAg;
    private BtnParamString btnParStrSpendCu;
    private BtnParamString btnParStrSpendAg;

    private boolean flDelayRefreshStatus;                       // если flag true - то не надо анимировать, а просто перечитать состояние параметров
    private TextView mTextView;

    /**
     * Kept GONE from onCreate until TimerTick sees a connected service.
     */
    private LinearLayout LL_SP5Setting_List;

    /**
     * The Timer runs on its own thread, so its ticks are posted to handler_tim to reach the UI
     * thread.
     */
    private Timer timer;
    private Handler handler_tim;

    private int check_pos;
    /**
     * Set by cb_IsConn and cleared in onPause; TimerTick checks the service's isConnected instead.
     */
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * anim is reloaded by every RefreshStateParam call and is the rotating wait icon for rows in
     * state 1.
     */
    Animation anim, anim_small;
    /**
     * Frame animation on the connection icon, started for connection state 0.
     */
    AnimationDrawable mAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_setting);


        // These shared values are set before onResume binds BluetoothLeService.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ION_SET;

        // The no-argument Handler binds to the Looper of the thread running onCreate, the UI
        // thread, so TimerTick may touch views.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick runs at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this screen starts, or this line
        // throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);

        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // The ids given here are the values callingBack and callingBackCommand switch on and the
        // indices the *_disp methods read.
        btnParStrCurrCu = new BtnParamString(this, 151, "Ток Cu,A:", 2);
        btnParStrCurrAg = new BtnParamString(this, 152, "Ток Ag,A:", 2);
        btnParStrKRegCu = new BtnParamString(this, 153, "К рег Cu:", 2);
        btnParStrKRegAg = new BtnParamString(this, 154, "К рег Ag:", 2);
        btnParStrSpendCu = new BtnParamString(this, 155, "Расход Cu,кг:", 13);
        btnParStrSpendAg = new BtnParamString(this, 156, "Расход Ag,кг:", 13);

        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrCurrCu);
        LL_SP5Setting_List.addView(btnParStrCurrAg);
        LL_SP5Setting_List.addView(btnParStrKRegCu);
        LL_SP5Setting_List.addView(btnParStrKRegAg);
        LL_SP5Setting_List.addView(btnParStrSpendCu);
        LL_SP5Setting_List.addView(btnParStrSpendAg);

        LL_SP5Setting_List.setVisibility(View.GONE);

        //-------------------------------------------------------------------------
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registered through a static BtnParamString method, not on a single row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Resets the shared parameter states through GlobalParam.SetParamStateAllRCV, then draws
        // all six rows from them.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //--------------------------------------------------------------------------------------
        //нажатие на кнопочку Back
        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        // Unbinds first, which also closes BLE, then opens ActivitySP5Service; any exception is
        // swallowed.
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivitySP5IonSet.this, ActivitySP5Service.class);
                    startActivity(intent);
                } catch (Exception ex) {
                }

            }
        });

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; this screen ends through the finish in onStop once
        // the new activity covers it.
        try {
            doUnbindService();

            Intent intent = new Intent(ActivitySP5IonSet.this, ActivitySP5Service.class);

            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    // 0 - анимация поиска, 1 - идет соединение, 2 - соединено
    private synchronized void IconConnectStateDisp(int state) {
        // Any state other than 0, 1 or 2 leaves the icon unchanged; called from cb_IconState.
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);

        if (state == 0) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // The AnimationDrawable must be read back from the background after
            // setBackgroundResource, then started explicitly.
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();

        } else if (state == 1) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //******************************************************************************************************************
    //**** Анимация ****
    private void CurrCu_disp(Animation anim){
        // State 2 shows the value text, state 1 shows the spinning wait icon, anything else shows
        // the "-.-" placeholder; the other *_disp methods differ only in row, index and
        // placeholder.
        if (GlobalParam.param[151].GetState() == 2) {
            //пришли данные
            btnParStrCurrCu.getTVParamVal().setText(GlobalParam.param[151].GetValStr());
            btnParStrCurrCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.GONE);
            // Without clearAnimation the infinitely repeating rotation would keep running on the
            // hidden icon.
            btnParStrCurrCu.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[151].GetState() == 1) {
            //ждем ответ
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCurrCu.getIVParamVal_wait().startAnimation(anim);

            btnParStrCurrCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrCurrCu.getTVParamVal().setText("-.-");
            btnParStrCurrCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrCu.getIVParamVal_wait().clearAnimation();
        }
    }


    private void CurrAg_disp(Animation anim){
        // Same three-way choice for index 152, with placeholder "-.--".
        if (GlobalParam.param[152].GetState() == 2) {
            //пришли данные
            btnParStrCurrAg.getTVParamVal().setText(GlobalParam.param[152].GetValStr());
            btnParStrCurrAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[152].GetState() == 1) {
            //ждем ответ
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCurrAg.getIVParamVal_wait().startAnimation(anim);

            btnParStrCurrAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrCurrAg.getTVParamVal().setText("-.--");
            btnParStrCurrAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().clearAnimation();
        }
    }

    private void KRegCu_disp(Animation anim){
        // Same choice for index 153, with placeholder "--".
        if (GlobalParam.param[153].GetState() == 2) {
            //пришли данные
            btnParStrKRegCu.getTVParamVal().setText(GlobalParam.param[153].GetValStr());
            btnParStrKRegCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[153].GetState() == 1) {
            //ждем ответ
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrKRegCu.getIVParamVal_wait().startAnimation(anim);

            btnParStrKRegCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrKRegCu.getTVParamVal().setText("--");
            btnParStrKRegCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().clearAnimation();
        }
    }

    private void KRegAg_disp(Animation anim){
        // Same choice for index 154, with placeholder "--".
        if (GlobalParam.param[154].GetState() == 2) {
            //пришли данные
            btnParStrKRegAg.getTVParamVal().setText(GlobalParam.param[154].GetValStr());
            btnParStrKRegAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[154].GetState() == 1) {
            //ждем ответ
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrKRegAg.getIVParamVal_wait().startAnimation(anim);

            btnParStrKRegAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrKRegAg.getTVParamVal().setText("--");
            btnParStrKRegAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().clearAnimation();
        }
    }

    private void SpendCu_disp(Animation anim){
        // Same choice for index 155, with placeholder "-.---".
        if (GlobalParam.param[155].GetState() == 2) {
            //пришли данные
            btnParStrSpendCu.getTVParamVal().setText(GlobalParam.param[155].GetValStr());
            btnParStrSpendCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[155].GetState() == 1) {
            //ждем ответ
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrSpendCu.getIVParamVal_wait().startAnimation(anim);

            btnParStrSpendCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrSpendCu.getTVParamVal().setText("-.---");
            btnParStrSpendCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().clearAnimation();
        }
    }

    private void SpendAg_disp(Animation anim){
        // Same choice for index 156, with placeholder "-.---".
        if (GlobalParam.param[156].GetState() == 2) {
            //пришли данные
            btnParStrSpendAg.getTVParamVal().setText(GlobalParam.param[156].GetValStr());
            btnParStrSpendAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[156].GetState() == 1) {
            //ждем ответ
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrSpendAg.getIVParamVal_wait().startAnimation(anim);

            btnParStrSpendAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrSpendAg.getTVParamVal().setText("-.---");
            btnParStrSpendAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().clearAnimation();
        }
    }

    // посмотреть состояние параметров и обновить значения/анимацию
    private void RefreshStateParam() {
        // loadAnimation returns a new Animation on each call, so every redraw hands fresh
        // instances to the rows before all six are redrawn in order.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        CurrCu_disp(anim);
        CurrAg_disp(anim);
        KRegCu_disp(anim);
        KRegAg_disp(anim);
        SpendCu_disp(anim);
        SpendAg_disp(anim);
    }

    /**
     * Builds a 12-byte write frame: [0] device code, [1..2] zero length bytes, [3..7] first five
     * bytes of ble_password, [8..9] address high then low, [10..11] value high then low; e.g.
     * address 3490 (0x0DA2) gives 0x0D,0xA2.
     */
    private void SendReqSaveParam(int addr_elem, int d) {
        byte len1, len2;
        byte pass0, pass1, pass2, pass3, pass4;         //пароль
        byte var_data0, var_data1;

        byte[] str_passw;

        // ble_password must encode to at least five bytes, or the indexing below throws.
        str_passw = GlobalParam.ble_password.getBytes();
        pass0 = str_passw[0];
        pass1 = str_passw[1];
        pass2 = str_passw[2];
        pass3 = str_passw[3];
        pass4 = str_passw[4];

        len1 = 0;
        len2 = 0;

        // Only the low 16 bits of d are sent: d = -5 gives 0xFF,0xFB and d = 250 gives 0x00,0xFA.
        var_data0 = (byte) ((d >> 8) & 0xFF);
        var_data1 = (byte) (d & 0xFF);

        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, len1, len2, pass0, pass1, pass2, pass3, pass4, (byte) ((addr_elem >> 8) & 0xFF), (byte) (addr_elem & 0xFF), var_data0, var_data1};

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued as a BLE write expecting LEN_WAIT_WRITE_CURR reply bytes.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when the frame was not queued, so the next frame ParsingAnswerServer
            // receives only clears this flag and skips the redraw.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    /**
     * Same frame layout as SendReqSaveParam, with command_addr in the address bytes and both value
     * bytes zero.
     */
    private void SendReqSaveParamCmd(int command_addr) {
        byte len1, len2;
        byte pass0, pass1, pass2, pass3, pass4;         //пароль
        byte var_data0, var_data1;

        byte[] str_passw;

        str_passw = GlobalParam.ble_password.getBytes();
        pass0 = str_passw[0];
        pass1 = str_passw[1];
        pass2 = str_passw[2];
        pass3 = str_passw[3];
        pass4 = str_passw[4];

        len1 = 0;
        len2 = 0;

        // Both shifts of 0 give 0x00, so the value field is always 0x00,0x00.
        var_data0 = (byte) ((0 >> 8) & 0xFF);
        var_data1 = (byte) (0 & 0xFF);

        byte[] data = new byte[]{GlobalParam.BLE_CODE_DEV_CURR, len1, len2, pass0, pass1, pass2, pass3, pass4, (byte) ((command_addr >> 8) & 0xFF), (byte) (command_addr & 0xFF), var_data0, var_data1};

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {

    }

    /**
     * Runs every 100 ms on the UI thread; it only ever shows the list and never hides it again.
     */
    void TimerTick() {
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            LL_SP5Setting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects at least 54 bytes; each field is read from a fixed offset, so a shorter frame throws
     * ArrayIndexOutOfBoundsException.
     */
    private void ParsingAnswerServer(byte rx_mess[]) {
        //отработка ответа
        int len = rx_mess.length;

        byte[] rcv_data = rx_mess;

        byte Cu_Arabian_2, Cu_Factor_2,  Cu_Correct2_2;
        byte Ag_Arabian_2, Ag_Factor_2, Ag_Correct2_2;

        int param_val;
        int param_val_min;
        int param_val_max;

        Cu_Factor_2 = rcv_data[15];
        Cu_Arabian_2 = rcv_data[16];
        Cu_Correct2_2 = rcv_data[17];

        Ag_Factor_2 = rcv_data[18];
        Ag_Arabian_2 = rcv_data[19];
        Ag_Correct2_2 = rcv_data[20];

        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
        // Bytes 10, 9 and 8 are joined with colons in that order.
        TV_SP5Setting_Time.setText(("") + MyConvert.ConvByteToStr(rcv_data[10]) + ":"+ MyConvert.ConvByteToStr(rcv_data[9]) + ":"+ MyConvert.ConvByteToStr(rcv_data[8]));

        //Ток меди
        param_val = MyConvert.ConvByteToSignInt(rcv_data[22], rcv_data[23]);
        param_val_min = MyConvert.ConvByteToSignInt(rcv_data[24], rcv_data[25]);
        param_val_max = MyConvert.ConvByteToSignInt(rcv_data[26], rcv_data[27]);

        GlobalParam.param[151].SetVal(param_val);
        GlobalParam.param[151].SetValMin(param_val_min);
        GlobalParam.param[151].SetValMax(param_val_max);

        //Ток серебра
        param_val = MyConvert.ConvByteToSignInt(rcv_data[28], rcv_data[29]);
        param_val_min = MyConvert.ConvByteToSignInt(rcv_data[30], rcv_data[31]);
        param_val_max = MyConvert.ConvByteToSignInt(rcv_data[32], rcv_data[33]);

        GlobalParam.param[152].SetVal(param_val);
        GlobalParam.param[152].SetValMin(param_val_min);
        GlobalParam.param[152].SetValMax(param_val_max);

        //К рег меди
        param_val = MyConvert.ConvByteToInt(rcv_data[34], rcv_data[35]);
        param_val_min = MyConvert.ConvByteToInt(rcv_data[36], rcv_data[37]);
        param_val_max = MyConvert.ConvByteToInt(rcv_data[38], rcv_data[39]);

        GlobalParam.param[153].SetVal(param_val);
        GlobalParam.param[153].SetValMin(param_val_min);
        GlobalParam.param[153].SetValMax(param_val_max);

        //К рег серебра
        param_val = MyConvert.ConvByteToInt(rcv_data[40], rcv_data[41]);
        param_val_min = MyConvert.ConvByteToInt(rcv_data[42], rcv_data[43]);
        param_val_max = MyConvert.ConvByteToInt(rcv_data[44], rcv_data[45]);

        GlobalParam.param[154].SetVal(param_val);
        GlobalParam.param[154].SetValMin(param_val_min);
        GlobalParam.param[154].SetValMax(param_val_max);

        //расход меди
        param_val = MyConvert.ConvByteToInt(rcv_data[46], rcv_data[47]) * 65536 + MyConvert.ConvByteToInt(rcv_data[48], rcv_data[49]);

        GlobalParam.param[155].SetVal(param_val);

        //расход серебра
        param_val = MyConvert.ConvByteToInt(rcv_data[50], rcv_data[51]) * 65536 + MyConvert.ConvByteToInt(rcv_data[52], rcv_data[53]);

        GlobalParam.param[156].SetVal(param_val);

        // A frame arriving while a write has just set the flag only clears the flag; otherwise
        // every parameter is marked received and the rows are redrawn.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false){
            //обычный запрос данных
            //сэтим что пришли все данные param
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            //не анимировать параметры, только сбросить флаг
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    // коллбэки от класса BluetoothLeService
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte data[]) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Unbinding first closes BLE before the activity ends.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            //событие, чтобы отобразить статус соединения с BLE
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            //соединение с BLE установлено
            fl_is_connected = true;
        }
    };

    //класс - сборник коллбэков от кнопок параметров BtnParamString
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBack(int id, int val) {

            if(id == 151){
                SendReqSaveParam(110, val);
                GlobalParam.param[151].SetState(1);
                RefreshStateParam();
                CurrCu_disp(anim);
            }else if(id == 152){
                SendReqSaveParam(150, val);
                GlobalParam.param[152].SetState(1);
                RefreshStateParam();
                CurrAg_disp(anim);
            }else if(id == 153){
                SendReqSaveParam(3490, val);
                GlobalParam.param[153].SetState(1);
                RefreshStateParam();
                KRegCu_disp(anim);
            }else if(id == 154){
                SendReqSaveParam(3491, val);
                GlobalParam.param[154].SetState(1);
                RefreshStateParam();
                KRegAg_disp(anim);
            }

        }

        @Override
        public void callingBackCommand(int id, int cmd) {
            if (id == 155) {
                if (cmd == 1) {
                    SendReqSaveParamCmd(220);
                }
            } else if (id == 156) {
                if (cmd == 1) {
                    SendReqSaveParamCmd(221);
                }
            }
        }

        @Override
        public void callingBackString(int id, byte[] str) {
        }

        @Override
        public void callingBackGoto(int id) {
        }
    }

    //*****************************************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no live connection is recorded; on the first resume the service
        // reference is still null because binding completes asynchronously.
        if(mIsBounding==false){
            doBindService();
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Cleared so the next onResume binds again.
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    /**
     * Stops each row's own timer; called from onStop.
     */
    private void btnFinish() {
        btnParStrCurrCu.TimerCancel();
        btnParStrCurrAg.TimerCancel();
        btnParStrKRegCu.TimerCancel();
        btnParStrKRegAg.TimerCancel();
        btnParStrSpendCu.TimerCancel();
        btnParStrSpendAg.TimerCancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot be rescheduled, so this screen must be recreated to
        // tick again; finish below ensures that.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound, so an earlier unbind from Back or cb_Finish makes this a no-op.
        doUnbindService();
    }

    //*****************************************************************************************************
    //
    // подключение к сервису BluetoothLeService
    //
    boolean mIsBound = true;
    boolean mIsBounding = false;
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        // BLE is closed before unbinding so the service drops the link while this screen still
        // holds it.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder cast works only because the service runs in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Callbacks are registered before OpenBLE so the first connection events reach this
            // activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the null checks in the send and lifecycle methods skip
            // the service until it binds again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Runs on the Timer thread and only posts an empty message, leaving view work to handler_tim
     * on the UI thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

}
