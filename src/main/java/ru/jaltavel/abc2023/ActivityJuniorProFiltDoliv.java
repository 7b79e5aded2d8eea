/*
 * Shows and edits a fixed set of on/off and numeric device parameters over a Bluetooth LE link
 * held by BluetoothLeService. onCreate writes this screen's read wait, write wait and
 * characteristic into GlobalParam, builds one BtnParamString row per parameter and starts a 100 ms
 * timer. onResume binds the service, and its connection callback registers cbBLEServ and opens the
 * link. Each answer packet arrives through cb_SendToParse, is unpacked by ParsingAnswerServer into
 * GlobalParam.param entries and drawn by the per-parameter _disp methods. An edit reported through
 * BtnParamStringCallback is sent by SendReqSaveParam and marks that entry as waiting until a later
 * answer redraws it.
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

public class ActivityJuniorProFiltDoliv extends AppCompatActivity {
    public final String TAG = ActivityJuniorProFiltDoliv.class.getSimpleName();
    private String mDeviceAddress;
    private String mDeviceName;
    private Timer timer;
    private Handler handler_tim;
    private TextView mTextView;
    private LinearLayout LL_JuniorProSetting_List;
    private boolean fl_is_connected = false;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Copied into GlobalParam in onCreate; the write length reaches every save request through
     * GlobalParam.LEN_WAIT_WRITE_CURR.
     */
    private static final int LEN_WAIT_READ = 45;
    private static final int LEN_WAIT_WRITE = 1;
    private boolean flDelayRefreshStatus;
    /**
     * Each row's first constructor number is both its index into GlobalParam.param and the id
     * checked in BtnParamStringCallback.
     */
    private BtnParamString btnParStrFiltControl;
    private BtnParamString btnParStrFiltTime;
    private BtnParamString btnParStrInPotokInv;
    private BtnParamString btnParStrDolivEn;
    private BtnParamString btnParStrDolivAverage;
    private BtnParamString btnParStrDolivDur;
    private BtnParamString btnParStrDolivPause;
    /**
     * Loaded again on each RefreshStateParam call and shared by the wait spinners of all rows.
     */
    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_junior_pro_setting);

        // Set here so the globals describe this screen before onResume binds the service.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;

        // Created on the UI thread, so TimerTick, which touches views, runs there even though the
        // Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Fires at once and then every 100 ms until onStop cancels it.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must be non-null here, or this throws before any view is
        // filled.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,
                GlobalParam.BLE_Sel_Device.getName()); // настраиваемое имя

        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
        TV_JuniorProSetting_TopNamePool.setText(mDeviceName);

        TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
        TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);


        // Rows given GlobalParam.OnOffStr show on/off text; their _disp methods index that array
        // with the parameter value, so such values must stay within its bounds.
        btnParStrFiltControl = new BtnParamString(ActivityJuniorProFiltDoliv.this, 160, "Фильтр.контроль:", 19, GlobalParam.OnOffStr);
        btnParStrFiltTime    = new BtnParamString(ActivityJuniorProFiltDoliv.this, 161, "Фильтр.сут.:(ч):", 2);
        btnParStrInPotokInv  = new BtnParamString(ActivityJuniorProFiltDoliv.this, 167, "Инв.датч.потока:", 19, GlobalParam.OnOffStr);
        btnParStrDolivEn     = new BtnParamString(ActivityJuniorProFiltDoliv.this, 29,  "Долив:", 19, GlobalParam.OnOffStr);
        btnParStrDolivAverage= new BtnParamString(ActivityJuniorProFiltDoliv.this, 28,  "Долив ср.(сек):", 2);
        btnParStrDolivDur    = new BtnParamString(ActivityJuniorProFiltDoliv.this, 36,  "Долив длит.(мин):", 2);
        btnParStrDolivPause  = new BtnParamString(ActivityJuniorProFiltDoliv.this, 37,  "Долив пауза(час):", 2);


        // Only the first three rows are added to the list, which stays hidden until TimerTick sees
        // a connected service.
        LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
        LL_JuniorProSetting_List.addView(btnParStrFiltControl);
        LL_JuniorProSetting_List.addView(btnParStrFiltTime);
        LL_JuniorProSetting_List.addView(btnParStrInPotokInv);
        LL_JuniorProSetting_List.setVisibility(View.GONE);

        // The callback is registered before the first refresh, so edits on the rows reach
        // callingBack.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());
        GlobalParam.SetParamStateAllRCV();

        // This first draw happens before any answer arrives, so rows reflect the states
        // SetParamStateAllRCV left.
        RefreshStateParam();

        ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
        IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Unbinds before opening the settings screen; any exception is swallowed so
                    // the click does not crash the activity.
                    try {
                        doUnbindService();
                        Intent intent = new Intent(ActivityJuniorProFiltDoliv.this, ActivityJuniorProSetting.class);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Same path as the on-screen back button; super.onBackPressed is not called, so leaving
        // relies on the new activity and on onStop finishing this one.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityJuniorProFiltDoliv.this, ActivityJuniorProSetting.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // функция отображения иконки соединения
    private synchronized void IconConnectStateDisp(int state)
    {
        // State 0 starts the anim_connect frame animation, 1 shows a static connecting image, 2
        // the connected image; any other value leaves the icon unchanged.
        ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
        if (state == 0) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // callback-функция от блютуз для посылки считанных параметров
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            // Each packet the service reports is parsed and drawn here.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish() {
            // Unbinding before finish clears mIsBound, so the later call from onDestroy does
            // nothing.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            // Cleared again in onPause.
            fl_is_connected = true;
        }
    };

    /**
     * Draws the row by entry state: 2 shows OnOffStr indexed by the value, 1 hides the text and
     * spins the wait image with infinite repeat, any other state shows a three-dash placeholder
     * and stops the spinner; for example state 2 with value 1 shows OnOffStr[1].
     */
    private void FiltControl_disp(Animation a)
    {
        if (GlobalParam.param[160].GetState() == 2) {
            btnParStrFiltControl.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[160].GetVal()]);
            btnParStrFiltControl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltControl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltControl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[160].GetState() == 1){
            a.setRepeatCount(Animation.INFINITE);
            btnParStrFiltControl.getIVParamVal_wait().startAnimation(a);
            btnParStrFiltControl.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltControl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltControl.getTVParamVal().setText("---");
            btnParStrFiltControl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltControl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltControl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-way drawing as FiltControl_disp, but state 2 shows the value text from GetValStr,
     * and the placeholder has two dashes.
     */
    private void FiltTime_disp(Animation a)
    {
        if (GlobalParam.param[161].GetState() == 2) {
            btnParStrFiltTime.getTVParamVal().setText(GlobalParam.param[161].GetValStr());
            btnParStrFiltTime.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltTime.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltTime.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[161].GetState() == 1){
            a.setRepeatCount(Animation.INFINITE);
            btnParStrFiltTime.getIVParamVal_wait().startAnimation(a);
            btnParStrFiltTime.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltTime.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltTime.getTVParamVal().setText("--");
            btnParStrFiltTime.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltTime.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltTime.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same drawing as FiltControl_disp for entry 167: state 2 looks up OnOffStr with the value, 1
     * spins, anything else shows three dashes.
     */
    private void InPotokInv_disp(Animation a)
    {
        if (GlobalParam.param[167].GetState() == 2) {
            btnParStrInPotokInv.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[167].GetVal()]);
            btnParStrInPotokInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrInPotokInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrInPotokInv.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[167].GetState() == 1){
            a.setRepeatCount(Animation.INFINITE);
            btnParStrInPotokInv.getIVParamVal_wait().startAnimation(a);
            btnParStrInPotokInv.getTVParamVal().setVisibility(View.GONE);
            btnParStrInPotokInv.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrInPotokInv.getTVParamVal().setText("---");
            btnParStrInPotokInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrInPotokInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrInPotokInv.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same drawing as FiltControl_disp for entry 29, including the OnOffStr lookup that needs the
     * value to be a valid index.
     */
    private void DolivEn_disp(Animation a)
    {
        if (GlobalParam.param[29].GetState() == 2) {
            btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[29].GetVal()]);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[29].GetState() == 1){
            a.setRepeatCount(Animation.INFINITE);
            btnParStrDolivEn.getIVParamVal_wait().startAnimation(a);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivEn.getTVParamVal().setText("---");
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Numeric row for entry 28: state 2 shows GetValStr, 1 starts the infinite spinner, any other
     * state shows two dashes and clears the animation.
     */
    private void DolivAverage_disp(Animation a)
    {
        if (GlobalParam.param[28].GetState() == 2) {
            btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[28].GetValStr());
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[28].GetState() == 1){
            a.setRepeatCount(Animation.INFINITE);
            btnParStrDolivAverage.getIVParamVal_wait().startAnimation(a);
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivAverage.getTVParamVal().setText("--");
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Numeric row for entry 36, drawn the same way as DolivAverage_disp.
     */
    private void DolivDur_disp(Animation a)
    {
        if (GlobalParam.param[36].GetState() == 2) {
            btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[36].GetValStr());
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[36].GetState() == 1){
            a.setRepeatCount(Animation.INFINITE);
            btnParStrDolivDur.getIVParamVal_wait().startAnimation(a);
            btnParStrDolivDur.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivDur.getTVParamVal().setText("--");
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Numeric row for entry 37, drawn the same way as DolivAverage_disp.
     */
    private void DolivPause_disp(Animation a)
    {
        if (GlobalParam.param[37].GetState() == 2) {
            btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[37].GetValStr());
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[37].GetState() == 1){
            a.setRepeatCount(Animation.INFINITE);
            btnParStrDolivPause.getIVParamVal_wait().startAnimation(a);
            btnParStrDolivPause.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivPause.getTVParamVal().setText("--");
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }

    }


    // обновление отображения всех параметров
    private void RefreshStateParam()
    {
        // A new Animation is loaded on each call and the same object is handed to all seven rows.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        FiltControl_disp(anim);
        FiltTime_disp(anim);
        InPotokInv_disp(anim);
        DolivEn_disp(anim);
        DolivAverage_disp(anim);
        DolivDur_disp(anim);
        DolivPause_disp(anim);
    }

    /**
     * Sends one parameter write for the element address addr_elem with value val.
     */
    private void SendReqSaveParam(int addr_elem, int val)
    {
        // getBytes must yield at least five bytes, or the indexing below throws.
        byte []str_passw = GlobalParam.ble_password.getBytes();

        byte byt0 = str_passw[0]; // pass1
        byte byt1 = str_passw[1]; // pass2
        byte byt2 = str_passw[2]; // pass3
        byte byt3 = str_passw[3]; // pass4
        byte byt4 = str_passw[4]; // pass5

        // The 12-byte frame is the current device code, two zero bytes, five password bytes, then
        // addr_elem and val each as high byte then low byte; for example addr_elem 0xdeb with val
        // 300 ends the frame with 0x0d, 0xeb, 0x01, 0x2c.
        byte[] data_snd_save = new byte[] { GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, byt0, byt1, byt2, byt3, byt4, (byte)(addr_elem >> 8 & 0xff), (byte)(addr_elem & 0xff), (byte)(val >> 8 & 0xff), (byte)(val & 0xff) };

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Queued as a write with the retry numbers 5, 20 and 5 and the current write wait
                // length, but only while the link reports connected.
                mBluetoothLeService.ResendsetDataToQueue(data_snd_save, data_snd_save.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued, so the parser drops the next answer without
            // redrawing.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }


    // таймер, для показа основного списка настроек после соединения
    void TimerTick()
    {
        // Runs every 100 ms; once the service reports a connection the list is shown, and later
        // ticks change nothing more.
        if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected())) {
            LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
        }

    }

    // глобальный разбор ответа сервера с данными
    private void ParsingAnswerServer(byte[] mess)
    {
        // mess must hold at least 45 bytes because index 44 is read below; a shorter packet
        // throws.
        int mess_len = mess.length;

        Log.v(TAG, String.format("mess_len = %d",mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte byt15 = mess[15];
        byte byt16 = mess[16];

        byte byt17 = mess[17];
        byte byt18 = mess[18];

        byte byt19 = mess[19];
        byte byt20 = mess[20];

        TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
        // Bytes 10, 9 and 8 are shown in that order, each formatted by ConvByteToStr and joined
        // with colons.
        TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(mess[10]) + ":" + MyConvert.ConvByteToStr(mess[9]) + ":" + MyConvert.ConvByteToStr(mess[8]));
// текстовое оформление времени

        GlobalParam.param[160].SetVal(MyConvert.ConvByteToInt((byte)0, mess[22])); // чтение фильтрации контроля
        GlobalParam.param[161].SetVal(MyConvert.ConvByteToInt((byte)0, mess[23])); // чтение фильтрации суток
        // This entry's range is fixed at 1 to 24, unlike the entries below, whose limits come from
        // the packet.
        GlobalParam.param[161].SetValMin(1);
        GlobalParam.param[161].SetValMax(24);

        GlobalParam.param[29].SetVal(MyConvert.ConvByteToInt((byte)0, mess[25])); // чтение в долив включен

        // Two-byte fields pass two adjacent bytes to ConvByteToInt, while single-byte fields pass
        // zero as the first argument.
        GlobalParam.param[28].SetVal(MyConvert.ConvByteToInt(mess[26], mess[27])); // чтение долив средн. секунды

        // Limits follow the value as byte pairs: value at 26 and 27, minimum at 28 and 29, maximum
        // at 30 and 31; the next two parameters repeat this six-byte layout from 32 and from 38.
        GlobalParam.param[28].SetValMin (MyConvert.ConvByteToInt(mess[28], mess[29]));
        GlobalParam.param[28].SetValMax (MyConvert.ConvByteToInt(mess[30], mess[31]));

        GlobalParam.param[36].SetVal(MyConvert.ConvByteToInt(mess[32], mess[33])); // чтение долив длит. минуты

        GlobalParam.param[36].SetValMin(MyConvert.ConvByteToInt(mess[34], mess[35]));
        GlobalParam.param[36].SetValMax(MyConvert.ConvByteToInt(mess[36], mess[37]));

        GlobalParam.param[37].SetVal(MyConvert.ConvByteToInt(mess[38], mess[39])); // чтение долив пауза часы
        GlobalParam.param[37].SetValMin(MyConvert.ConvByteToInt(mess[40], mess[41]));
        GlobalParam.param[37].SetValMax(MyConvert.ConvByteToInt(mess[42], mess[43]));


        GlobalParam.param[167].SetVal(MyConvert.ConvByteToInt((byte)0, mess[44])); // чтение инверсии датчика потока


        // After a save request the first answer only clears the flag, so rows still waiting keep
        // their spinner; any later answer runs SetParamStateAllYes and redraws all rows.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Cancels the timer of each of the seven rows; called from onStop.
     */
    private void btnFinish()
    {
        btnParStrFiltControl.TimerCancel();
        btnParStrFiltTime.TimerCancel();
        btnParStrInPotokInv.TimerCancel();
        btnParStrDolivEn.TimerCancel();
        btnParStrDolivAverage.TimerCancel();
        btnParStrDolivDur.TimerCancel();
        btnParStrDolivPause.TimerCancel();

    }

    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is true only from onServiceConnected until onPause or a disconnect, so each
        // resume after a pause binds again.
        if (!mIsBounding) {
            doBindService();
        }
        // The resend queue is resumed here and paused in onPause; on the first resume the service
        // is still null because binding completes later, so the call is skipped.
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendResume();
    }

    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        // Cleared so the next onResume calls doBindService again.
        mIsBounding = false;
        if (mBluetoothLeService != null)
            mBluetoothLeService.ResendPause();
    }

    protected void onStop() {
        super.onStop();
        // The screen timer and row timers stop and the activity finishes on each stop, so coming
        // back starts a new instance through onCreate.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mIsBound, so after an unbind from back navigation or cb_Finish this does
        // nothing.
        doUnbindService();
    }

    /**
     * Set by doBindService and cleared by doUnbindService; it gates the unbind path.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The callback is registered before OpenBLE, so packets from the newly opened link
            // reach cbBLEServ.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the reference cleared, the null-checked service calls in this class are skipped
            // until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed; the result arrives later in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        if (mIsBound) {
            // CloseBLE runs before unbinding, while the service reference is still valid.
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer thread and only posts an empty message, leaving the view work to
            // handler_tim on the UI thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    // процедура, возвращаемая при изменении в выбранном виде и типе состояния
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val) { // обратный вызов для установки нового значения
            // Each id maps to a fixed element address sent to the device, then the entry goes to
            // state 1 so its row spins until a later answer; for example id 161 with val 12 sends
            // address 0xdeb and value 12.
            if (id == 160) {
                SendReqSaveParam(0xdea, val); // передача параметра в МК
                GlobalParam.param[160].SetState(1);
                RefreshStateParam();
                FiltControl_disp(anim);
            } else if (id == 161) {
                SendReqSaveParam(0xdeb, val); // передача параметра в МК
                GlobalParam.param[161].SetState(1);
                RefreshStateParam();
                FiltTime_disp(anim);
            } else if (id == 167) {
                SendReqSaveParam(0xde7, val); // передача параметра в МК
                GlobalParam.param[167].SetState(1);
                RefreshStateParam();
                InPotokInv_disp(anim);
            } else if (id == 29) {
                SendReqSaveParam(0xdf2, val); // передача параметра в МК
                GlobalParam.param[29].SetState(1);
                RefreshStateParam();
                DolivEn_disp(anim);
            } else if (id == 28) {
                SendReqSaveParam(0xde8, val); // передача параметра в МК
                GlobalParam.param[28].SetState(1);
                RefreshStateParam();
                DolivAverage_disp(anim);
            } else if (id == 36) {
                SendReqSaveParam(0xdf8, val); // передача параметра в МК
                GlobalParam.param[36].SetState(1);
                RefreshStateParam();
                DolivDur_disp(anim);
            } else if (id == 37) {
                SendReqSaveParam(0xdf9, val); // передача параметра в МК
                GlobalParam.param[37].SetState(1);
                RefreshStateParam();
                DolivPause_disp(anim);
            }
        }

        /**
         * Commands, navigation and string edits from the rows have no effect on this screen.
         */
        @Override
        public void callingBackCommand(int id, int command) {
        }

        @Override
        public void callingBackGoto(int id) {
        }

        @Override
        public void callingBackString(int id, byte[] str) {
        }
    }

}
