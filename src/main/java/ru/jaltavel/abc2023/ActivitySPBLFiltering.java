/*
 * Screen that shows and edits the filtration pump settings of a BLE device. onCreate publishes
 * this screen's frame lengths and characteristic in GlobalParam, builds the rows and starts a 100
 * ms timer. onResume binds BluetoothLeService, and its connection callback registers cbBLEServ and
 * opens the link. Incoming frames go through cb_SendToParse to ParsingAnswerServer, which stores
 * values in GlobalParam.param slots and redraws each row from its state: 2 shows the value, 1
 * shows a spinner, anything else shows "---". A row edit goes through BtnParamStringCallback,
 * which queues a write frame, marks the slot as waiting and sets the service's delay flag so the
 * next frame does not wipe the spinner.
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

public class ActivitySPBLFiltering extends AppCompatActivity {

    public final String TAG = "ActivitySPBLFiltering";

    /**
     * Expected length of a status frame. ParsingAnswerServer reads up to byte 36, so 37 bytes is
     * the least it can handle. The value is copied into GlobalParam.LEN_WAIT_READ_CURR in
     * onCreate.
     */
    private static final int LEN_WAIT_READ = 37;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the resend
     * queue with every write.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Background timer firing every 100 ms. It only posts to handler_tim, so TimerTick runs on the
     * main thread, where views may be touched. It is cancelled in onStop.
     */
    private Timer timer;
    private Handler handler_tim;

    Animation anim, anim_small;
    private int check_pos;
    private boolean flDelayRefreshStatus;
    private boolean fl_is_connected = false;

    /**
     * The device value is used directly as the index into this list. Its length, 2, is also set as
     * the parameter maximum in onCreate.
     */
    public static final String ListFiltPumpVoltage[] = {"220V", "380V"};
    /**
     * The device value indexes this list. Value 2, the third entry, hides the filtering-cycles row
     * in ParsingAnswerServer.
     */
    public static final String ListFiltCycleType[] = {"ДЕНЬ", "НЕДЕЛЯ", "24Ч"};

    private LinearLayout LL_SPBLSetting_List;
    private BtnParamString btnParStrFiltPumpEn1;
    private BtnParamString btnParStrFiltPumpEn2;
    private BtnParamString btnParStrFiltPumpChange;
    private BtnParamString btnParStrProtectFiltPumpEn;
    private BtnParamString btnParStrFiltCycleType;
    private BtnParamString btnParStrFilteringCycles;
    private BtnParamString btnParStrFiltPumpVoltage;

    private TextView mTextView;
    private String mDeviceName;
    private String mDeviceAddress;
    AnimationDrawable mAnimation;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    /**
     * Last cycle type received. It is static, so it outlives this screen instance and stays 0
     * until the first frame is parsed. callingBackGoto reads it to choose which cycles screen to
     * open.
     */
    private static int filt_cycle_type = 0;

    private BluetoothLeService mBluetoothLeService;

    /**
     * mIsBound lets doUnbindService run only once across all exit paths: the back button,
     * onBackPressed, cb_Finish, onDestroy and the cycles row. doBindService sets it again.
     */
    boolean mIsBound = true;
    /**
     * mIsBounding becomes true once the service has connected. It is cleared in onPause and on
     * disconnect, so each onResume after a pause binds again.
     */
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE so that frames and state changes from the
            // newly opened link reach this screen.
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

    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            // Each frame the service delivers is parsed as a full status frame of at least
            // LEN_WAIT_READ bytes.
            ParsingAnswerServer(data);
        }
        @Override
        public void cb_Finish() {
            // The service asked to end the screen, so the connection is released before the
            // activity finishes.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_setting);      
        TextView TV_SPBLSetting_TopNamePool;
        TextView TV_SPBLSetting_TopAddrPool;

        // These are set before the service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ_FILTERING;

        // The handler is created on the main thread, so messages posted from the Timer thread run
        // TimerTick there. The timer starts at once and repeats every 100 ms.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set, otherwise this throws.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row's id is the index of its GlobalParam.param slot, and callingBack and
        // callingBackGoto dispatch on that id. The 0x33 row only navigates and has no display
        // method.
        btnParStrFiltPumpEn1 = new BtnParamString(this, 0x20, "Насос 1:", 19, GlobalParam.OnOffStr);
        btnParStrFiltPumpEn2 = new BtnParamString(this, 0x21, "Насос 2:", 19, GlobalParam.OnOffStr);
        btnParStrFiltPumpChange = new BtnParamString(this, 0x22, "Смена нас.:", 2);
        btnParStrProtectFiltPumpEn = new BtnParamString(this, 0x23, "Защита:", 19, GlobalParam.OnOffStr);
        btnParStrFiltPumpVoltage = new BtnParamString(this, 0xbb, "Напряж.насоса:", 19, ListFiltPumpVoltage);
        btnParStrFiltCycleType = new BtnParamString(this, 0xbc, "Тип цикл.фильт.:", 19, ListFiltCycleType);
        btnParStrFilteringCycles = new BtnParamString(this, 0x33, "ЦИКЛЫ ФИЛЬТРАЦИИ", 0);

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrFiltPumpEn1);
        LL_SPBLSetting_List.addView(btnParStrFiltPumpEn2);
        LL_SPBLSetting_List.addView(btnParStrFiltPumpChange);
        LL_SPBLSetting_List.addView(btnParStrProtectFiltPumpEn);
        LL_SPBLSetting_List.addView(btnParStrFiltPumpVoltage);
        LL_SPBLSetting_List.addView(btnParStrFiltCycleType);
        LL_SPBLSetting_List.addView(btnParStrFilteringCycles);
        // The rows stay hidden until TimerTick sees that the service is connected.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // The maximum is set to the list length, 2 for voltage and 3 for cycle type, so the bounds
        // match the text arrays the display methods index.
        GlobalParam.param[0xbb].SetValMin(0); GlobalParam.param[0xbb].SetValMax(ListFiltPumpVoltage.length);
        GlobalParam.param[0xbc].SetValMin(0); GlobalParam.param[0xbc].SetValMax(ListFiltCycleType.length);

        // Rows report edits and navigation requests through this callback.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback ());

        // Every parameter state is reset before any frame arrives, and the rows are then drawn
        // from those states.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        // The service is unbound before the settings screen starts. onStop then finishes this
        // activity.
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLFiltering.this, ActivitySPBLSetting.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * super is not called, so the default back action does not run. The screen instead unbinds and
     * opens ActivitySPBLSetting, and onStop finishes it.
     */
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySPBLSetting.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Maps the service connection state to the status icon. State 0 starts the animated drawable,
     * 1 and 2 show static images, and any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if (state == 0) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Each row display method follows the same three states. State 2 shows the value text and
     * stops the spinner. State 1 hides the text and spins the wait image without end, since a
     * repeat count of -1 is Animation.INFINITE. Any other state shows "---". Here the value
     * indexes GlobalParam.OnOffStr, so it must be a valid index into it.
     */
    private void FiltPumpEn1_disp(Animation anim) {
        if (GlobalParam.param[0x20].GetState() == 2) { //если значение вернулось сервером
            btnParStrFiltPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x20].GetVal()]);
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[0x20].GetState() == 1) {  //если ожидаем ответ от сервера
            anim.setRepeatCount(-1);
            btnParStrFiltPumpEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltPumpEn1.getTVParamVal().setText("---");
            btnParStrFiltPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for slot 0x21.
     */
    private void FiltPumpEn2_disp(Animation anim) {
        if (GlobalParam.param[0x21].GetState() == 2) { //если значение вернулось сервером
            btnParStrFiltPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x21].GetVal()]);
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[0x21].GetState() == 1) {  //если ожидаем ответ от сервера
            anim.setRepeatCount(-1);
            btnParStrFiltPumpEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltPumpEn2.getTVParamVal().setText("---");
            btnParStrFiltPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpEn2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Unlike the on/off rows, this shows the number text from GetValStr. The value is two bytes,
     * and its bounds arrive with each frame.
     */
    private void FiltPumpChange_disp(Animation anim) {
        if (GlobalParam.param[0x22].GetState() == 2) { //если значение вернулось сервером
            btnParStrFiltPumpChange.getTVParamVal().setText(GlobalParam.param[0x22].GetValStr());
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[0x22].GetState() == 1) {  //если ожидаем ответ от сервера
            anim.setRepeatCount(-1);
            btnParStrFiltPumpChange.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltPumpChange.getTVParamVal().setText("---");
            btnParStrFiltPumpChange.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpChange.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpChange.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same on/off pattern for slot 0x23.
     */
    private void ProtectFiltPumpEn_disp(Animation anim) {
        if (GlobalParam.param[0x23].GetState() == 2) { //если значение вернулось сервером
            btnParStrProtectFiltPumpEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[0x23].GetVal()]);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[0x23].GetState() == 1) {  //если ожидаем ответ от сервера
            anim.setRepeatCount(-1);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrProtectFiltPumpEn.getTVParamVal().setText("---");
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Indexes ListFiltPumpVoltage, so the value must be 0 or 1 to display.
     */
    private void FiltPumpVoltage_disp(Animation anim) {
        if (GlobalParam.param[0xbb].GetState() == 2) { //если значение вернулось сервером
            btnParStrFiltPumpVoltage.getTVParamVal().setText(ListFiltPumpVoltage[GlobalParam.param[0xbb].GetVal()]);
            btnParStrFiltPumpVoltage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpVoltage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpVoltage.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[0xbb].GetState() == 1) {  //если ожидаем ответ от сервера
            anim.setRepeatCount(-1);
            btnParStrFiltPumpVoltage.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltPumpVoltage.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltPumpVoltage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltPumpVoltage.getTVParamVal().setText("---");
            btnParStrFiltPumpVoltage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltPumpVoltage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltPumpVoltage.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Indexes ListFiltCycleType, so the value must be 0, 1 or 2.
     */
    private void FiltCycleType_disp(Animation anim) {
        if (GlobalParam.param[0xbc].GetState() == 2) { //если значение вернулось сервером
            btnParStrFiltCycleType.getTVParamVal().setText(ListFiltCycleType[GlobalParam.param[0xbc].GetVal()]);
            btnParStrFiltCycleType.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltCycleType.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltCycleType.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[0xbc].GetState() == 1) {  //если ожидаем ответ от сервера
            anim.setRepeatCount(-1);
            btnParStrFiltCycleType.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltCycleType.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltCycleType.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltCycleType.getTVParamVal().setText("---");
            btnParStrFiltCycleType.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltCycleType.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltCycleType.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Reloads both rotation animations and redraws all six value rows from their states.
     * BtnParamStringCallback relies on this call setting anim before it redraws a single row.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        FiltPumpEn1_disp(anim);
        FiltPumpEn2_disp(anim);
        FiltPumpChange_disp(anim);
        ProtectFiltPumpEn_disp(anim);
        FiltPumpVoltage_disp(anim);
        FiltCycleType_disp(anim);
    }


    /**
     * Builds a 12-byte write frame in this order: the device code, two zero bytes, the first five
     * password bytes, then the address and the value, each as a big-endian 16-bit number. For
     * example, address 3572 (0x0DF4) with value 1 gives the bytes 0x0D, 0xF4, 0x00, 0x01. The
     * password must have at least five bytes.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte [] str_passw = GlobalParam.ble_password.getBytes();
        byte passw_0 = str_passw[0];
        byte passw_1 = str_passw[1];
        byte passw_2 = str_passw[2];
        byte passw_3 = str_passw[3];
        byte passw_4 = str_passw[4];
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, passw_0, passw_1, passw_2, passw_3, passw_4, // длинная команда с соп.
                (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff), // начальный адрес
                (byte) ((value >> 8) & 0xff), (byte) (value & 0xff), // значение
        };
        // The frame is queued only while connected. The delay flag is set whenever the service is
        // bound, so ParsingAnswerServer skips one refresh and the edited row keeps its spinner.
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
     * Runs every 100 ms on the main thread. In this file it only makes the list visible and never
     * hides it again.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SPBLSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decodes a status frame of at least 37 bytes. Bytes 8 to 10 hold the clock, shown as
     * rx[10]:rx[9]:rx[8], and bytes 26 to 36 hold the filtering parameters stored into
     * GlobalParam.param.
     */
    private void ParsingAnswerServer(byte [] rx_mess) {
        int len_resp = rx_mess.length;

        byte b_15 = rx_mess[15];
        byte b_16 = rx_mess[16];
        byte b_17 = rx_mess[17];
        byte b_18 = rx_mess[18];
        byte b_19 = rx_mess[19];
        byte b_20 = rx_mess[20];
        byte b_21 = rx_mess[21];
        byte b_22 = rx_mess[22];
        byte b_23 = rx_mess[23];
        byte b_24 = rx_mess[24];

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Single-byte values pass a zero high byte. Slot 0x22 is two bytes (28 and 29), with its
        // minimum in bytes 30 and 31 and its maximum in bytes 32 and 33, so its range follows the
        // device.
        GlobalParam.param[0x20].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[26]));
        GlobalParam.param[0x21].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[27]));
        GlobalParam.param[0x22].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[0x22].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));                             // коррекция минимума
        GlobalParam.param[0x22].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));                             // коррекция максимума
        GlobalParam.param[0x23].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[34]));
        GlobalParam.param[0xbb].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[35]));
        GlobalParam.param[0xbc].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[36]));

        // The value is stored statically for callingBackGoto. For type 2 the cycles row is hidden
        // and callingBackGoto opens nothing, while types 0 and 1 show the row.
        filt_cycle_type = GlobalParam.param[0xbc].GetVal();

        if (filt_cycle_type != 2) {
            btnParStrFilteringCycles.setVisibility(View.VISIBLE);
        } else {
            btnParStrFilteringCycles.setVisibility(View.GONE);
        }

        // After a write, the first frame only clears the flag, so a row edited just before keeps
        // its spinner instead of being reset. The frame after that resets every state and redraws.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {  // если не вызвали отправку параметра
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops each row's own timer. It is called from onStop together with timer.cancel, so no timer
     * keeps running after the screen ends.
     */
    private void btnFinish() {
        btnParStrFiltPumpEn1.TimerCancel();
        btnParStrFiltPumpEn2.TimerCancel();
        btnParStrFiltPumpChange.TimerCancel();
        btnParStrProtectFiltPumpEn.TimerCancel();
        btnParStrFiltPumpVoltage.TimerCancel();
        btnParStrFiltCycleType.TimerCancel();
        btnParStrFilteringCycles.TimerCancel();
    }

    /**
     * Binds only when no service connection is active (mIsBounding false). It then resumes the
     * service's resend queue if the service is already known.
     */
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (mIsBounding == false) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }

    /**
     * Pauses resending and clears mIsBounding, so the next onResume binds again.
     */
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    /**
     * Stopping ends this screen for good. Both timers are cancelled, and a cancelled Timer cannot
     * be rescheduled, so finish is called and returning always creates a new instance.
     */
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    /**
     * Unbinds if no exit path has done so yet. The mIsBound check makes a repeat call do nothing.
     */
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * mIsBound is set right after the bind request, before the connection callback arrives.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * The BLE link is closed before unbinding. mIsBound stops unbindService from being called
     * twice, which would throw IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Receives row edits. Each known id maps to a device address, for example 0x20 to 3572, 0x23
     * to 3575 and 0xbc to 3569. The steps run in order: send, mark waiting (state 1), then
     * RefreshStateParam, so anim is loaded before the row is redrawn with its spinner. Unknown ids
     * are ignored.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        public void callingBack(int id, int val) {
            if (id == 0x20) {
                SendReqSaveParam(3572, val);
                GlobalParam.param[0x20].SetState(1);
                RefreshStateParam();
                FiltPumpEn1_disp(anim);
            } else
            if (id == 0x21) {
                SendReqSaveParam(3573, val);
                GlobalParam.param[0x21].SetState(1);
                RefreshStateParam();
                FiltPumpEn2_disp(anim);
            } else
            if (id == 0x22) {
                SendReqSaveParam(3574, val);
                GlobalParam.param[0x22].SetState(1);
                RefreshStateParam();
                FiltPumpChange_disp(anim);
            } else
            if (id == 0x23) {
                SendReqSaveParam(3575, val);
                GlobalParam.param[0x23].SetState(1);
                RefreshStateParam();
                ProtectFiltPumpEn_disp(anim);
            } else
            if (id == 0xbb) {
                SendReqSaveParam(3566, val);
                GlobalParam.param[0xbb].SetState(1);
                RefreshStateParam();
                FiltPumpVoltage_disp(anim);
            } else
            if (id == 0xbc) {
                SendReqSaveParam(3569, val);
                GlobalParam.param[0xbc].SetState(1);
                RefreshStateParam();
                FiltCycleType_disp(anim);
            }
        }

        /**
         * String edits are ignored on this screen.
         */
        public void callingBackString(int id, byte val[]) {
        }

        /**
         * Command edits are ignored on this screen.
         */
        public void callingBackCommand(int id, int cmd) {
        }

        /**
         * Only the cycles row (0x33) navigates. It unbinds first, then picks the screen by the
         * last received cycle type. Type 0 resets the day-of-week index to 0 and opens
         * ActivityFiltCycles, passing this screen's name as lastActivity. Type 1 opens
         * ActivityFiltCyclesDaysWeek.
         */
        public void callingBackGoto(int id) {
            if (id == 0x33) {
                doUnbindService();
                if (filt_cycle_type == 0) {
                    GlobalParam.filt_cycle_day_of_week = 0;
                    Intent intent = new Intent(ActivitySPBLFiltering.this, ActivityFiltCycles.class);
                    intent.putExtra("lastActivity", "ActivitySPBLFiltering");
                    startActivity(intent);
                } else if (filt_cycle_type == 1) {
                    Intent intent = new Intent(ActivitySPBLFiltering.this, ActivityFiltCyclesDaysWeek.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The timer task does no UI work itself. It only posts an empty message to the main-thread
     * handler.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

}
