/*
 * Shows a device's service menu and keeps it in step with the device over BLE through a bound
 * BluetoothLeService. onCreate builds the menu rows, sets the shared GlobalParam values the BLE
 * path reads, and starts a 100 ms timer; onResume binds the service, and the connection callback
 * registers cbBLEServ and opens the link. Each answer from the device arrives in
 * ParsingAnswerServer, which updates the clock, date and language values in GlobalParam.param and
 * redraws the language row. Row taps come back through BtnParamStringCallback, which either writes
 * values to the device as framed packets or unbinds and opens another screen.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySP10Service extends AppCompatActivity {
    public final String TAG = "ActivitySP10Service";

    /**
     * Set true by the service's cb_IsConn callback and cleared in onPause; nothing else in this
     * class reads it.
     */
    private boolean fl_is_connected = false;

    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;

    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrGoCalibr;
    private BtnParamString btnParStrGoBandSend;
    private BtnParamString btnParStrGoVolumeDosing;
    private BtnParamString btnParStrGoDosingMode;
    private BtnParamString btnParStrGoIonSet;
    private BtnParamString btnParStrGoViewParam;
    private BtnParamString btnParStrGoForseMode;
    private BtnParamString btnParStrGoDosPumpType;
    private BtnParamString btnParStrGoWashingDuration;
    private BtnParamString btnParStrDateTime;
    private BtnParamString btnParStrGoPassAdj;
    private BtnParamString btnParStrGoPassService;
    private BtnParamString btnParStrGoAlarmLog;
    private BtnParamString btnParStrLanguage;
    private BtnParamString btnParStrGoSetPerifery;
    private BtnParamString btnParStrGoRemoteControl;
    private BtnParamString btnParStrSetDefault;
    private LinearLayout LL_SP10Service_List;

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private TextView mTextView;

    /**
     * ParsingAnswerServer reads bytes up to index 21, so 22 bytes is the shortest answer it can
     * take; both lengths are copied into GlobalParam in onCreate.
     */
    private final static int LEN_WAIT_READ = 22;
    private final static int LEN_WAIT_WRITE = 1;

    /**
     * Timer fires on its own thread, so UpdateTimeTask only posts an empty message and TimerTick
     * then runs on the thread that created handler_tim in onCreate, where views may be changed.
     */
    private Handler handler_tim;
    private Timer timer;
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // Shared values are set here, before onResume binds the service, so they are in place
        // before the first packet is queued.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                ActivitySP10Service.this.TimerTick();
            }
        };

        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // BLE_Sel_Device must already be set by an earlier screen; a null here throws before any
        // view is filled.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Service_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Service_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Service_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Service_TopAddrPool.setText(mDeviceAddress);

        // The second argument is the id that BtnParamStringCallback receives; each navigation id
        // here has a branch in callingBackGoto, and ids 39 and 40 are handled in callingBack.
        btnParStrGoCalibr = new BtnParamString(this, 4, "КАЛИБРОВКА ЗОНДОВ", 0);
        btnParStrGoBandSend = new BtnParamString(this, 5, "ДИАПАЗОНЫ УСТАВОК", 0);
        btnParStrGoVolumeDosing = new BtnParamString(this, 6, "ОБЪЕМЫ ДОЗИРОВОК", 0);
        btnParStrGoDosingMode = new BtnParamString(this, 7, "РЕЖИМЫ ДОЗИРОВАНИЯ", 0);
        btnParStrGoIonSet = new BtnParamString(this, 32, "НАСТРОЙКА ИОНИЗ.", 0);
        btnParStrGoViewParam = new BtnParamString(this, 33, "ОТОБРАЖЕНИЕ ПАРАМ.", 0);
        btnParStrGoForseMode = new BtnParamString(this, 9, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.", 0);
        btnParStrGoDosPumpType = new BtnParamString(this, 34, "ТИП ДОЗ. НАСОСОВ", 0);
        btnParStrGoWashingDuration = new BtnParamString(this, 10, "ИНТЕРВАЛЫ ПРОМЫВКИ", 0);
        btnParStrDateTime = new BtnParamString(this, 40, "", 8);
        btnParStrGoPassAdj = new BtnParamString(this, 13, "ПАРОЛЬ НАСТРОЙКИ", 0);
        btnParStrGoPassService = new BtnParamString(this, 14, "ПАРОЛЬ СЕРВИС", 0);
        btnParStrGoAlarmLog = new BtnParamString(this, 12, "СПИСОК СОБЫТИЙ", 0);
        btnParStrLanguage = new BtnParamString(this, 39, "Language:", 19, GlobalParam.Language);
        btnParStrGoSetPerifery = new BtnParamString(this, 29, "НАСТРОЙКА ПЕРИФЕРИИ", 0);
        btnParStrGoRemoteControl = new BtnParamString(this, 26, "УДАЛЕННОЕ УПРАВЛЕНИЕ", 0);
        btnParStrSetDefault = new BtnParamString(this, 200, "УСТ. ПО УМОЛЧАНИЮ", 0);

        LL_SP10Service_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Service_List.addView(btnParStrGoCalibr);
        LL_SP10Service_List.addView(btnParStrGoBandSend);
        LL_SP10Service_List.addView(btnParStrGoVolumeDosing);
        LL_SP10Service_List.addView(btnParStrGoDosingMode);
        LL_SP10Service_List.addView(btnParStrGoIonSet);
        LL_SP10Service_List.addView(btnParStrGoViewParam);
        LL_SP10Service_List.addView(btnParStrGoForseMode);
        LL_SP10Service_List.addView(btnParStrGoDosPumpType);
        LL_SP10Service_List.addView(btnParStrGoWashingDuration);
        LL_SP10Service_List.addView(btnParStrDateTime);
        LL_SP10Service_List.addView(btnParStrGoPassAdj);
        LL_SP10Service_List.addView(btnParStrGoPassService);
        LL_SP10Service_List.addView(btnParStrGoAlarmLog);
        LL_SP10Service_List.addView(btnParStrGoSetPerifery);
        LL_SP10Service_List.addView(btnParStrGoRemoteControl);
        LL_SP10Service_List.addView(btnParStrSetDefault);
        // The list stays hidden until TimerTick finds the service connected.
        LL_SP10Service_List.setVisibility(View.GONE);

        // The language value's range comes from the size of the Language array, which
        // Language_disp indexes with that value.
        GlobalParam.param[39].SetValMin(0);
        GlobalParam.param[39].SetValMax(GlobalParam.Language.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // All parameter states are reset before the first draw, so the language row starts from
        // that state rather than from values left by another screen.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //====================== press BackButton  ===============

        ImageButton IB_SP10Service_Back = findViewById(R.id.IB_SP10Setting_Back);

        // Unbinding first closes the service's BLE link before the previous screen starts; any
        // exception in this block is swallowed.
        IB_SP10Service_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10ESC.class);
                    startActivity(intent);
                } catch (Exception ex){}
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10ESC.class);
            startActivity(intent);
        } catch (Exception ex){}
    }

    // Handles various events fired by the Service.
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        // Every answer the service passes on is decoded by ParsingAnswerServer.
        public void cb_SendToParse(byte[] rxMessage) {
            ParsingAnswerServer(rxMessage);
        }

        // The service can end this screen itself; unbinding comes before finish so the link is
        // closed first.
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
     * State 0 shows the animated connect drawable, 1 the connecting image and 2 the connected
     * image; any other value leaves the icon unchanged.
     */
    synchronized private void IconConnectStateDisp(int state) {
        ImageView IV_SP10Service_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);

        if(state == 0){
            IV_SP10Service_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable)IV_SP10Service_StateConnect.getBackground();
            mAnimation.start();
        } else if(state == 1){
            IV_SP10Service_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if(state == 2) {
            IV_SP10Service_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Three displays by state: 2 shows the language name picked by the parameter value, 1 hides
     * the text and spins the wait image forever, and any other state shows "-" with the spinner
     * stopped.
     */
    private void Language_disp(Animation anim){
		if(GlobalParam.param[39].GetState() == 2){
            btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[39].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLanguage.getIVParamVal_wait().startAnimation(anim);
            btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else{
            btnParStrLanguage.getTVParamVal().setText("-");
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Both animations are reloaded on every call, and only the rotate one is handed to
     * Language_disp.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        Language_disp(anim);
    }

    /**
     * The password must have at least five bytes or the indexing below throws. Address and value
     * are split big-endian into two bytes each; for addr_elem 3530 that gives 3530>>8 = 13 and
     * 3530 & 0xFF = 202, stored as (byte)-54.
     */
    private void SendReqSaveParam(int addr_elem, int value){
        byte[] byte_pass = GlobalParam.ble_password.getBytes();
        byte b0 = byte_pass[0];
        byte b1 = byte_pass[1];
        byte b2 = byte_pass[2];
        byte b3 = byte_pass[3];
        byte b4 = byte_pass[4];
        // device code, two zero bytes, password, element address (hi, lo), value (hi, lo)
        byte[] byte_send_loc = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, b0, b1, b2, b3, b4,
                (byte)(addr_elem>>8 & 0xFF), (byte)(addr_elem & 0xFF),
                (byte)(value>>8 & 0xFF), (byte)(value & 0xFF)};

        // When the link is not connected, nothing is queued, yet the delay flag is still set, so
        // the next answer still skips one refresh.
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
                mBluetoothLeService.ResendsetDataToQueue(byte_send_loc, byte_send_loc.length,
                        5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){

    }

    /**
     * This only ever makes the list visible; nothing in this class hides it again.
     */
    void TimerTick() {

        if (mBluetoothLeService != null){

            if(mBluetoothLeService.isConnected() == true){

                LL_SP10Service_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fixed offsets are read without a length check, so rx_mess must hold at least 22 bytes.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        byte b8 = rx_mess[8]; // seconds
        byte b9 = rx_mess[9]; // minutes
        byte b10 = rx_mess[10]; // hour
        byte b11 = rx_mess[11];
        byte b12 = rx_mess[12]; // day
        byte b13 = rx_mess[13]; // month
        byte b14 = rx_mess[14]; // year
        byte b15 = rx_mess[15];
        byte b21 = rx_mess[21]; // LANG_CURR

        TextView TV_SP10Service_Time = findViewById(R.id.TV_SP10Setting_Time);
        // The clock text is built in hour:minute:second order from bytes 10, 9 and 8.
        TV_SP10Service_Time.setText(MyConvert.ConvByteToStr(b10) + ":" + MyConvert.ConvByteToStr(b9) + ":" + MyConvert.ConvByteToStr(b8));

        // Each byte is widened with a zero high byte; param[40] to param[45] hold the fields that
        // callingBack sends back to the device for id 40.
        GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte) 0, b9)); // minutes
        GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte) 0, b10)); // hour
        GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte) 0, b11));
        GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte) 0, b12)); // day
        GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte) 0, b13)); // month
        GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte) 0, b14)); // year

        GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte) 0, b21));
        // The date row's label holds the whole reading. The year follows a literal ".20", so a
        // year value shown as "24" reads as 2024.
        btnParStrDateTime.getTVParamName().setText(GlobalParam.param[41].GetValStr() //hour
                + ":" + GlobalParam.param[40].GetValStr() // minutes
                + "   " + GlobalParam.param[42].GetValStr()
                + "   "
                + GlobalParam.param[43].GetValStr() //day
                + "." + GlobalParam.param[44].GetValStr() //month
                + ".20" + GlobalParam.param[45].GetValStr()); //year

        // After a write the service's flag is set, so the first answer that follows only clears it
        // and leaves parameter states (such as the language wait spinner) untouched; the answer
        // after that marks every parameter and redraws.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Receives row events from BtnParamString after BtnParamStringCBInit registers an instance in
     * onCreate.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        public void callingBack(int Id, int val){
            // A new language value is written to the device, and the row is put in waiting state 1
            // so it shows the spinner until a later answer marks it again.
            if(Id == 39) {
                SendReqSaveParam(3530, val);
                GlobalParam.param[39].SetState(1);
                RefreshStateParam();
                Language_disp(anim);
            }
            else if(Id == 40) {
                byte[] byte_pass = GlobalParam.ble_password.getBytes();
                byte b0 = byte_pass[0];
                byte b1 = byte_pass[1];
                byte b2 = byte_pass[2];
                byte b3 = byte_pass[3];
                byte b4 = byte_pass[4];
                // device code, two zero bytes, password, then address (hi, lo) and value (hi, lo) for each date/time parameter
                byte[] byte_send_loc = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, b0, b1, b2, b3, b4,
                        9, 116, (byte)(GlobalParam.param[40].GetVal()>>8 & 0xFF), (byte)(GlobalParam.param[40].GetVal() & 0xFF),
                        9, 106, (byte)(GlobalParam.param[41].GetVal()>>8 & 0xFF), (byte)(GlobalParam.param[41].GetVal() & 0xFF),
                        9, -100, (byte)(GlobalParam.param[42].GetVal()>>8 & 0xFF), (byte)(GlobalParam.param[42].GetVal() & 0xFF),
                        9, 126, (byte)(GlobalParam.param[43].GetVal()>>8 & 0xFF), (byte)(GlobalParam.param[43].GetVal() & 0xFF),
                        9, -120, (byte)(GlobalParam.param[44].GetVal()>>8 & 0xFF), (byte)(GlobalParam.param[44].GetVal() & 0xFF),
                        9, -110, (byte)(GlobalParam.param[45].GetVal()>>8 & 0xFF), (byte)(GlobalParam.param[45].GetVal() & 0xFF)};

                // Same guard as SendReqSaveParam: the packet is queued only while connected, but
                // the delay flag is set whenever the service exists.
                if(mBluetoothLeService != null) {
                    if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
                        mBluetoothLeService.ResendsetDataToQueue(byte_send_loc, byte_send_loc.length,
                                5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                    }
                    mBluetoothLeService.setFlDelayRefreshStatus(true);
                }
            }
        }

        /**
         * Each screen change unbinds first, which closes the BLE link, because the next screen
         * binds its own connection.
         */
        public void callingBackGoto(int Id){
            if(Id == 4){
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10Calibr.class);
                startActivity(intent);
            }
            else if(Id == 5) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10BandSet.class);
                startActivity(intent);
            }
            else if(Id == 6) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10VolumeDosing.class);
                startActivity(intent);
            }
            else if(Id == 7) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10DosingMode.class);
                startActivity(intent);
            }
            else if(Id == 32) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10IonSet.class);
                startActivity(intent);
            }
            else if(Id == 33) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10ViewParam.class);
                startActivity(intent);
            }
            else if(Id == 9) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10ForseMode.class);
                startActivity(intent);
            }
            else if(Id == 34) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10DosPumpType.class);
                startActivity(intent);
            }
            else if(Id == 10) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10WashingDuration.class);
                startActivity(intent);
            }
            else if(Id == 13) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySetPassAdj.class);
                // The target screen is told which screen opened it through the "lastActivity"
                // extra.
                intent.putExtra("lastActivity", "ActivitySP10Service");
                startActivity(intent);
            }
            else if(Id == 14) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySetPassService.class);
                intent.putExtra("lastActivity", "ActivitySP10Service");
                startActivity(intent);
            }
            else if(Id == 12) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10LogAlarm.class);
                startActivity(intent);
            }
            else if(Id == 29) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivitySP10SetPerifery.class);
                startActivity(intent);
            }
            else if(Id == 26) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Service.this, ActivityRemoteControl.class);
                intent.putExtra("lastActivity", "ActivitySP10Service");
                startActivity(intent);
            }
            else if(Id == 200) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP10Service.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_def_confirm);
                    Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);
                    dialog.show();

                    button_confirm_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex){}
                        }
                    });

                    button_confirm_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Address 180 fits in the low byte, so the packet carries 0 and
                                // (byte)180 = -76 as address, followed by value bytes 0, 0.
                                SendReqSaveParam(180, 0);
                                dialog.cancel();
                            } catch (Exception ex){}
                        }
                    });

                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex){}
                        }
                    });
                } catch (Exception ex){}
            }
        }

        /**
         * The two callbacks below do nothing on this screen.
         */
        public void callingBackCommand(int Id, int cmd){
        }

        public void callingBackString(int Id, byte[] byte_str){
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is false before the first connection and after every onPause, so each resume
        // that has no live connection binds again.
        if (!mIsBounding) doBindService();
        // Binding is asynchronous, so on the first resume the reference is still null and
        // ResendResume only runs on a later resume that kept the reference.
        if(mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }

    /**
     * Every row widget's own timer is stopped, the language row included.
     */
    private void btnFinish(){
        btnParStrGoCalibr.TimerCancel();
        btnParStrGoBandSend.TimerCancel();
        btnParStrGoVolumeDosing.TimerCancel();
        btnParStrGoDosingMode.TimerCancel();
        btnParStrGoIonSet.TimerCancel();
        btnParStrGoViewParam.TimerCancel();
        btnParStrGoForseMode.TimerCancel();
        btnParStrGoDosPumpType.TimerCancel();
        btnParStrGoWashingDuration.TimerCancel();
        btnParStrDateTime.TimerCancel();
        btnParStrGoPassAdj.TimerCancel();
        btnParStrGoPassService.TimerCancel();
        btnParStrGoAlarmLog.TimerCancel();
        btnParStrLanguage.TimerCancel();
        btnParStrGoSetPerifery.TimerCancel();
        btnParStrGoRemoteControl.TimerCancel();
        btnParStrSetDefault.TimerCancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the 100 ms ticks comes before finish, so leaving the screen in any way ends it
        // rather than keeping it in the background.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so a call here after the back button has already
        // unbound does nothing.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * mIsBound makes doUnbindService unbind at most once after each bind. mIsBounding is true only
     * from onServiceConnected until onPause or onServiceDisconnected, and it decides whether
     * onResume binds.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
        // mServiceConnection.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            // Cleared after unbinding, so a later call from onDestroy or a callback does not
            // unbind twice.
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is a LocalBinder, so the service object is used directly. The callback is
            // registered before OpenBLE so it is in place before the link starts reporting.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if(mBluetoothLeService != null) mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service is lost unexpectedly; clearing the reference
            // makes the null checks skip service calls, and clearing mIsBounding lets the next
            // onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

}
