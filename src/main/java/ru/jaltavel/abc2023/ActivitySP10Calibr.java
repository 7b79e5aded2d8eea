/*
 * Shows and edits five calibration settings of the selected BLE device. The settings live in
 * shared GlobalParam.param slots, and changes go out as 12-byte packets through a bound
 * BluetoothLeService. onResume binds the service, and every packet it passes back goes through
 * cbBLEServ to ParsingAnswerServer, which decodes fixed byte offsets into those slots and into
 * three calibration flags, then redraws the rows through RefreshStateParam. Row edits arrive in
 * BtnParamStringCallback, which sends a value or command and sets that slot's state to 1 so the
 * row shows a spinning wait icon until a later packet is applied. A 100 ms Timer posts to a
 * Handler so that TimerTick, on the main thread, reveals the list once the service reports a
 * connection.
 */
package ru.jaltavel.abc2023;

import android.app.Service;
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

public class ActivitySP10Calibr extends AppCompatActivity {
    /**
     * Copied into GlobalParam in onCreate; the write wait is then read back from GlobalParam for
     * every queued write.
     */
    private static final int LEN_WAIT_READ = 50;
    private static final int LEN_WAIT_WRITE = 1;
    private Timer timer;
    private Handler handler_tim;
    public final String TAG = "ActivitySP10Setting";
    AnimationDrawable mAnimation;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Set by cb_IsConn when the service reports a connection and cleared again in onPause.
     */
    private boolean fl_is_connected = false;            // Есть соединение
    private TextView mTextView;

    private ArrayList<CheckBox> check_box_list = new ArrayList ();
    private int check_pos;

    private boolean flDelayRefreshStatus; 	    // Если прошла установка состояния Write
    /**
     * One row per setting; the id given to each constructor is the id that the callbacks in
     * BtnParamStringCallback receive back.
     */
    private BtnParamString btnParStrCalibrpHLow;
    private BtnParamString btnParStrCalibrpHHi;
    private BtnParamString btnParStrpHCorect;
    private BtnParamString btnParStrTCorect;
    private BtnParamString btnParStrCalibrFiltPump;
    private LinearLayout LL_SP10Setting_List;		//Основной список Параметры

    /**
     * Decoded from byte 19 of each packet (bits 0x1, 0x2 and 0x20); when set, the matching row
     * prefixes its value with "OK  ".
     */
    private boolean fl_calibr_pH_Low_is_ok = false;
    private boolean fl_calibr_pH_Hi_is_ok = false;
    private boolean fl_calibr_filt_pump_is_ok = false;


    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so callers check it
     * before use.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * anim is the rotation shared by every row's wait icon; it is reloaded on each
     * RefreshStateParam call.
     */
    Animation anim;
    Animation anim_small;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // Publishes this screen's wait lengths and characteristic UUID through GlobalParam before
        // the service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_CALIBR;

        // The no-argument Handler attaches to the main thread's looper, so TimerTick can touch
        // views even though the Timer fires on its own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // Работает с интервалом 100 мс пропускает в handler
        timer = new Timer ();
        // First tick fires at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this activity starts.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // The filter pump row is created with id 53, but its display and value come from param
        // slot 25.
        btnParStrCalibrpHLow = new BtnParamString(this, 46, "pH Low:", 12);
        btnParStrCalibrpHHi = new BtnParamString(this, 47, "pH Hi:", 12);
        btnParStrpHCorect = new BtnParamString(this, 51, "Коррекция pH:", 2);
        btnParStrTCorect = new BtnParamString(this, 52, "Коррекция tC:", 2);
        btnParStrCalibrFiltPump = new BtnParamString(this, 53, "Ф. НАСОС:", 12);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrCalibrpHLow);
        LL_SP10Setting_List.addView(btnParStrCalibrpHHi);
        LL_SP10Setting_List.addView(btnParStrpHCorect);
        LL_SP10Setting_List.addView(btnParStrTCorect);
        LL_SP10Setting_List.addView(btnParStrCalibrFiltPump);

        // Stays hidden until TimerTick sees a connected service; it is never hidden again after
        // that.
        LL_SP10Setting_List.setVisibility(View.GONE);

        // Registered through the class rather than per row, so all five rows report to this one
        // callback object.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Resets every parameter's state through GlobalParam, then draws the rows once before any
        // packet has been parsed.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Unbinds before opening the service screen; any exception is swallowed so
                    // navigation is attempted without a crash, and onStop later finishes this
                    // activity.
                    doUnbindService();
                    Intent ActivSelFlag = new Intent(ActivitySP10Calibr.this, ActivitySP10Service.class);
                    startActivity(ActivSelFlag);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back opens ActivitySP10Service instead of popping the stack,
        // exactly as the on-screen back button does.
        try {
            doUnbindService();

            Intent ActivSelFlag = new Intent(ActivitySP10Calibr.this, ActivitySP10Service.class);
            startActivity(ActivSelFlag);
        } catch (Exception ex) {
        }
    }


    // Вывод состояния соединения значка моб устройства
    private synchronized void IconConnectStateDisp(int m)	// 0 - нет, 1 - Идет соединение, 2 - есть
    {
        // m is 0, 1 or 2; 0 starts the animated drawable, 1 and 2 set static images, and any other
        // value leaves the icon as it was.
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        if(m==0) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else  if(m==1) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else  if(m==2) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws the pH Low row from slot 46's state: 2 shows text, 1 shows the spinning wait icon, and
     * anything else shows "-.-". In state 2 the text also carries the current pH from slot 8; with
     * the flag set and slot 8 at 1200 it reads "OK  (Тек: -.-) " followed by slot 46's value
     * string.
     */
    private void CalibrpHLow_disp(Animation anim) {
        String str_ok = "";
        if(fl_calibr_pH_Low_is_ok)
            str_ok = "OK  ";
        String str;
        // Readings of 1000 and above in slot 8 are shown as "-.-" rather than as a number.
        if ((GlobalParam.param[8].GetVal() >= 1000 ))
            str = "-.-";
        else
            str = GlobalParam.param[8].GetValStr();               // значение

        if (GlobalParam.param[46].GetState() == 2) { // Установка прошла
            btnParStrCalibrpHLow.getTVParamVal().setText(str_ok+"(Тек: "+str+") "+GlobalParam.param[46].GetValStr());
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[46].GetState() == 1) { // Ожидание или Опрос
            // The same Animation object is shared by every row, so its repeat count is set again
            // before each start.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHLow.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {                                                  // STATE_UPDATE или всё остальное
            btnParStrCalibrpHLow.getTVParamVal().setText("-.-");
            btnParStrCalibrpHLow.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHLow.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHLow.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state pattern as the pH Low row, using slot 47, but without the current-reading
     * part.
     */
    private void CalibrpHHi_disp(Animation anim) {
        String str_ok = "";
        if(fl_calibr_pH_Hi_is_ok)
            str_ok = "OK  ";
        if (GlobalParam.param[47].GetState() == 2) { // Установка прошла
            btnParStrCalibrpHHi.getTVParamVal().setText(str_ok+GlobalParam.param[47].GetValStr());
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[47].GetState() == 1) { // Ожидание или Опрос
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrpHHi.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {                                                  // STATE_UPDATE или всё остальное
            btnParStrCalibrpHHi.getTVParamVal().setText("-.-");
            btnParStrCalibrpHHi.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrpHHi.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrpHHi.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * No OK prefix here; slot 51 is filled from signed byte pairs in the packet.
     */
    private void CalibrpHCorect_disp(Animation anim) {
        if (GlobalParam.param[51].GetState() == 2) { // Установка прошла
            btnParStrpHCorect.getTVParamVal().setText(GlobalParam.param[51].GetValStr());
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[51].GetState() == 1) { // Ожидание или Опрос
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrpHCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrpHCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {                                                  // STATE_UPDATE или всё остальное
            btnParStrpHCorect.getTVParamVal().setText("-.-");
            btnParStrpHCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrpHCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrpHCorect.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same as the pH correction row, for slot 52, which also holds signed values.
     */
    private void CalibrTCorect_disp(Animation anim) {
        if (GlobalParam.param[52].GetState() == 2) { // Установка прошла
            btnParStrTCorect.getTVParamVal().setText(GlobalParam.param[52].GetValStr());
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[52].GetState() == 1) { // Ожидание или Опрос
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrTCorect.getIVParamVal_wait().startAnimation(anim);
            btnParStrTCorect.getTVParamVal().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {                                                  // STATE_UPDATE или всё остальное
            btnParStrTCorect.getTVParamVal().setText("-.-");
            btnParStrTCorect.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrTCorect.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrTCorect.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Reads state and value from slot 25 rather than 53. The value is shown only once the filter
     * pump calibration flag is set: with the flag set the text is "OK   " plus the value (three
     * spaces, because a separator follows the prefix); with it clear the text is " --.-".
     */
    private void CalibrFiltPamp_disp(Animation anim) {
        String str_ok = "";
        if(fl_calibr_filt_pump_is_ok)
            str_ok = "OK  ";

        String str;
        if (!fl_calibr_filt_pump_is_ok)
            str = "--.-";
        else
            str = GlobalParam.param[25].GetValStr();               // значение


        if (GlobalParam.param[25].GetState() == 2) { // Установка прошла
            btnParStrCalibrFiltPump.getTVParamVal().setText(str_ok+" "+str);
            btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[25].GetState() == 1) { // Ожидание или Опрос
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().startAnimation(anim);
            btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.GONE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {                                                  // STATE_UPDATE или всё остальное
            btnParStrCalibrFiltPump.getTVParamVal().setText("--.-");
            btnParStrCalibrFiltPump.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCalibrFiltPump.getIVParamVal_wait().clearAnimation();
        }
    }

    // Обновление состояний параметров
    private void RefreshStateParam() {
        // New animations are loaded on every call, and all five rows receive the same anim
        // instance.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        CalibrpHLow_disp(anim);
        CalibrpHHi_disp(anim);
        CalibrpHCorect_disp(anim);
        CalibrTCorect_disp(anim);
        CalibrFiltPamp_disp(anim);

    }
    /**
     * callingBack handles value edits for ids 46, 47, 51 and 52; an edit from id 53 matches no
     * branch and is ignored. callingBackCommand handles cmd 1 or 0 for ids 46, 47 and 53; other
     * ids or cmd values send nothing.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        // Вызов из BtnParamString (id - код параметра, val - новое их значение)
        public void callingBack(int id, int val) {
            if(id==46) {
                // Each branch passes its own code as the address, sets state 1 so the row shows
                // the wait icon, redraws every row, and then redraws the edited row once more with
                // the anim just loaded.
                SendReqSaveParam(3230, val);
                // State 1 lasts until a parsed packet passes the delay-flag check and
                // GlobalParam.SetParamStateAllYes runs.
                GlobalParam.param[46].SetState(1);
                RefreshStateParam();	        // Обновление состояний параметров
                CalibrpHLow_disp(anim);
            }
            else if(id==47) {
                SendReqSaveParam(3240, val);
                GlobalParam.param[47].SetState(1);
                RefreshStateParam();	        // Обновление состояний параметров
                CalibrpHHi_disp(anim);
            }
            else if(id==51) {
                SendReqSaveParam(3205, val);
                GlobalParam.param[51].SetState(1);
                RefreshStateParam();	        // Обновление состояний параметров
                CalibrpHCorect_disp(anim);
            }
            else if(id==52) {
                SendReqSaveParam(3241, val);
                GlobalParam.param[52].SetState(1);
                RefreshStateParam();	        // Обновление состояний параметров
                CalibrTCorect_disp(anim);
            }
        }
        public void callingBackCommand(int id, int cmd) {
            // Commands carry no value; only the command code goes into bytes 8-9 of the packet.
            if(id==46) {
                if(cmd==1) {
                    SendReqSaveParamCmd(201);
                }
                else if(cmd==0) {
                    SendReqSaveParamCmd(206);
                }
            }
            else if(id==47) {
                if(cmd==1) {
                    SendReqSaveParamCmd(202);
                }
                else if(cmd==0) {
                    SendReqSaveParamCmd(207);
                }
            }
            else if(id==53) {
                if(cmd==1) {
                    SendReqSaveParamCmd(211);
                }
                else if(cmd==0) {
                    SendReqSaveParamCmd(212);
                }
            }
        }
        /**
         * Goto and string edits are accepted but do nothing on this screen.
         */
        public void callingBackGoto(int id) {}
        // Вызов из BtnParamString (id - код параметра, str_val - новая строка значения)
        public void callingBackString(int id, byte[] str_val) {    }
    }

    // Отсылает сохранение параметров
    private void SendReqSaveParam(int addr_elem, int d) {
        // Packet layout: byte 0 is the device code, bytes 1-2 are zero, bytes 3-7 are the first
        // five bytes of the password, bytes 8-9 are the address high byte first, and bytes 10-11
        // are the value high byte first. The password must encode to at least five bytes, or the
        // array indexing throws.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] data = {
                GlobalParam.BLE_CODE_DEV_CURR,
                0, 0,
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) (addr_elem >> 8 & 0xFF), (byte) (addr_elem & 0xFF),
                (byte) (d >> 8 & 0xFF), (byte) (d & 0xFF)
        };
        if (mBluetoothLeService != null) {
            // The packet is queued only while connected; the numbers 5, 20 and 5 and the write
            // wait are handed to the service's resend queue unchanged.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is set even when nothing was queued, so the next parsed packet only clears
            // it without redrawing, and the packet after that refreshes the row states.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    // Отсылает команду одно число на сервер
    private void SendReqSaveParamCmd(int command_addr) {
        // Same layout as SendReqSaveParam, with the value bytes fixed at zero; for example,
        // command 201 becomes address bytes 0x00, 0xC9.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] data = {
                GlobalParam.BLE_CODE_DEV_CURR,
                0, 0,
                str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4],
                (byte) (command_addr >> 8 & 0xFF), (byte) (command_addr & 0xFF), 0, 0
        };
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam(){
    }


    /**
     * Runs on the main thread through handler_tim every 100 ms; once the service is connected it
     * keeps setting the list visible on every tick.
     */
    void TimerTick() {
        if(mBluetoothLeService!=null) {
            if (mBluetoothLeService.isConnected()) {
                LL_SP10Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }
        // Парсинг ответа
    private void ParsingAnswerServer(byte[] rx_mess) {
        // The packet must be at least 50 bytes long, since offsets up to 49 are read; a shorter
        // array throws.
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        byte val_15=rx_mess[15];
        byte val_16=rx_mess[16];
        byte val_17=rx_mess[17];
        byte val_18=rx_mess[18];
        byte val_calibr_state=rx_mess[19];
        byte val_20_cmd=rx_mess[20];

        //********************** Время ************************
        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // Time is built from bytes 10, 9 and 8, in that order, joined with colons.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        //******************** Установки pH Коррекция с 22 по 27 ************************
        GlobalParam.param[51].SetVal(MyConvert.ConvByteToSignInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[51].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[51].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27]));

        //******************** Установки pH LOW с 28 по 33 ************************
        GlobalParam.param[46].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[46].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[46].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        //******************** Установки pH Hi с 34 по 39 ************************
        GlobalParam.param[47].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[47].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[47].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        //******************** Тек pH ************************
        GlobalParam.param[8].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));

        //******************** Тек Расход фильтр ************************
        GlobalParam.param[25].SetVal(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));

        //******************** Установки Коррекция tC с 42 по 47 ************************
        GlobalParam.param[52].SetVal(MyConvert.ConvByteToSignInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[52].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[44], rx_mess[45]));
        GlobalParam.param[52].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[46], rx_mess[47]));

        //******************** Признак Калибрации ************************
        if((val_calibr_state&0x1) !=0)
            fl_calibr_pH_Low_is_ok = true;
        else
            fl_calibr_pH_Low_is_ok = false;
        if((val_calibr_state&0x2) !=0)
            fl_calibr_pH_Hi_is_ok = true;
        else
            fl_calibr_pH_Hi_is_ok = false;
        if((val_calibr_state&0x20) !=0)
            fl_calibr_filt_pump_is_ok = true;
        else
            fl_calibr_filt_pump_is_ok = false;

        // When byte 20 is zero, the three rows that send commands are reset with setPoolCmd(0); a
        // nonzero value leaves them unchanged.
        if(val_20_cmd==0) {
            btnParStrCalibrpHLow.setPoolCmd(0);
            btnParStrCalibrpHHi.setPoolCmd(0);
            btnParStrCalibrFiltPump.setPoolCmd(0);
        }





        //***********************************************************************************************************************************
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();   // Устанавливаем - получены все параметры
            RefreshStateParam();						// Обновление состояний параметров
        } else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    /**
     * Stops each row's own timer; called from onStop.
     */
    private void btnFinish() {
        btnParStrCalibrpHLow.TimerCancel();
        btnParStrCalibrpHHi.TimerCancel();
        btnParStrpHCorect.TimerCancel();
        btnParStrTCorect.TimerCancel();
        btnParStrCalibrFiltPump.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume"+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // onPause clears mIsBounding, so every resume binds again; the resend queue is resumed
        // only if the service reference is still held.
        if(!mIsBounding)
            doBindService();        // For BLE
        if(mBluetoothLeService!=null)
            mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause"+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume call doBindService.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService!=null)
            mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled; because this method also finishes the activity,
        // the next visit runs onCreate and builds a new timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop"+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The screen finishes on every stop, so it does not stay in the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so a second call after the back button or cb_Finish
        // does nothing.
        doUnbindService();
    }


    // *****************************************************************************
    // Класс обработчика таймера
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's thread and only posts an empty message; the view work happens in
         * TimerTick.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }


    // *****************************************************************************************************
    // ********************** Работа с BLE ********************************************************
    // *****************************************************************************************************

    boolean mIsBound = true;	// Признак что выполнен bindService
    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;

    /**
     * The service reports through these four methods: received packets go to ParsingAnswerServer,
     * a finish request unbinds and closes the screen, icon changes go to IconConnectStateDisp, and
     * connection sets fl_is_connected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ () {
        public void cb_SendToParse(byte[] message) {
            ParsingAnswerServer(message);
        }
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        public void cb_IconState(int m) {          // Вывод состояния соединения значка моб устройства
            IconConnectStateDisp(m);
        }
        public void cb_IsConn() {
            fl_is_connected = true;       // Есть соединение
        }
    };

    //Code to manage Service lifecycle
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,   IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is installed before OpenBLE, so packets arriving on the newly opened
            // link already reach cbBLEServ.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);        // передает интерфейс cbBLEServ для callback
            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();

            mIsBounding = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes the null checks elsewhere skip service calls until the
            // next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; binding completes asynchronously, so
        // mBluetoothLeService stays null until onServiceConnected runs.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService"+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // The BLE link is closed before unbinding, and mIsBound is cleared so repeated calls do
        // nothing.
        if (mIsBound) {
            if(mBluetoothLeService!=null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService"+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
