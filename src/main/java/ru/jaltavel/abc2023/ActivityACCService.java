/*
 * Builds a settings menu screen for the currently selected BLE device and keeps its displayed
 * values in step with the device. On resume it binds BluetoothLeService; the service passes each
 * incoming reply to ParsingAnswerServer, which stores the fields in GlobalParam.param and redraws
 * the clock, the date row and the two option rows. Menu rows built from BtnParamString report taps
 * to BtnParamStringCallback. That callback either opens another screen after closing the BLE link,
 * or builds a password-prefixed write frame that is queued on the service. A 100 ms timer reveals
 * the menu list once the service reports a connection, and the activity finishes itself in onStop.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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

public class ActivityACCService extends AppCompatActivity
{
    public final String TAG = "ActivityACCService";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the write paths check it for
     * null before queueing anything.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;
    /**
     * Holds the frame animation started for connection state 0, taken from the status icon's
     * background after that background is set.
     */
    AnimationDrawable mAnimation;
    /**
     * Rotating wait animation shared by both option rows; RefreshStateParam reloads it on every
     * call.
     */
    Animation anim;
    Animation anim_small;
    /**
     * Set by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected =false;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    /**
     * Published as GlobalParam.LEN_WAIT_READ_CURR in onCreate; ParsingAnswerServer reads rx_mess
     * up to index 22, so it depends on replies being at least this many bytes long.
     */
    private final static int LEN_WAIT_READ = 23;
    private final static int LEN_WAIT_WRITE = 1;
    private boolean flDelayRefreshStatus;

    private BtnParamString btnParStrGoCalibr;
    private BtnParamString btnParStrGoBandSend;
    private BtnParamString btnParStrGoVolumeDosing;
    private BtnParamString btnParStrGoDosingMode;
    private BtnParamString btnParStrGoAssignPump;
    private BtnParamString btnParStrGoForseMode;
    private BtnParamString btnParStrDisinfMode;
    private BtnParamString btnParStrGoDosPumpType;
    private BtnParamString btnParStrGoWashingDuration;
    private BtnParamString btnParStrDateTime;
    private BtnParamString btnParStrGoPassAdj;
    private BtnParamString btnParStrGoPassService;
    private BtnParamString btnParStrGoAlarmLog;
    private BtnParamString btnParStrLanguage;
    private BtnParamString btnParStrSetDefault;
    private BtnParamString btnParStrGoSetPerifery;
    private BtnParamString btnParStrGoRemoteControl;
    private LinearLayout LL_ACCService_List;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);   //запускается главное окно;
        setContentView(R.layout.activity_acc_setting);
        // These globals are set before the timer starts and the service is bound; SendReqSaveParam
        // and the date-time write pass LEN_WAIT_WRITE_CURR to the service queue.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

        //**************************************
        handler_tim = new Handler()
        {
            @Override
            public void handleMessage(Message msg) { TimerTick(); }
        };
        // The Handler is created on the UI thread in onCreate, so it runs there. The Timer thread
        // fires at once and then every 100 ms, and only posts an empty message, so TimerTick can
        // touch views safely.
        timer = new Timer();
        timer.schedule(new ActivityACCService.UpdateTimeTask(), 0, 100);
        //**************************************

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // The chosen address is stored globally as well as in this activity.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCService_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);
        TV_ACCService_TopNamePool.setText(mDeviceName);
        TextView TV_ACCService_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);
        TV_ACCService_TopAddrPool.setText(mDeviceAddress);

        //*******************************************************************
        //*******************************************************************
        btnParStrGoCalibr = new BtnParamString(ActivityACCService.this, 4, "КАЛИБРОВКА ЗОНДОВ", 0);
        // The second constructor argument is the id that BtnParamString reports back. Rows whose
        // last argument is 0 are handled by callingBackGoto. Ids 24 and 39 take an option array
        // and are written through callingBack, and id 40 is the date-time row.
        btnParStrGoBandSend = new BtnParamString(ActivityACCService.this, 5, "ДИАПАЗОНЫ УСТАВОК", 0);
        btnParStrGoVolumeDosing = new BtnParamString(ActivityACCService.this, 6, "ОБЪЕМЫ ДОЗИРОВОК", 0);
        btnParStrGoDosingMode = new BtnParamString(ActivityACCService.this, 7, "РЕЖИМЫ ДОЗИРОВАНИЯ", 0);
        btnParStrGoAssignPump = new BtnParamString(ActivityACCService.this, 8, "НАЗНАЧЕНИЕ ДОЗ.НАС.", 0);
        btnParStrDisinfMode = new BtnParamString(ActivityACCService.this, 24, "Дезинфекция:", 19  , GlobalParam.DisinfModeShort);
        btnParStrGoForseMode = new BtnParamString(ActivityACCService.this, 9, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.", 0);
        btnParStrGoDosPumpType = new BtnParamString(ActivityACCService.this, 34, "ТИП ДОЗ. НАСОСОВ", 0);
        btnParStrGoWashingDuration = new BtnParamString(ActivityACCService.this, 10, "ИНТЕРВАЛЫ ПРОМЫВКИ", 0);
        // This row starts with an empty name; ParsingAnswerServer later writes the received date
        // and time into its name text.
        btnParStrDateTime = new BtnParamString(ActivityACCService.this, 40, "", 8);
        btnParStrGoPassAdj = new BtnParamString(ActivityACCService.this, 13, "ПАРОЛЬ НАСТРОЙКИ", 0);
        btnParStrGoPassService = new BtnParamString(ActivityACCService.this, 14, "ПАРОЛЬ СЕРВИС", 0);
        btnParStrGoAlarmLog = new BtnParamString(ActivityACCService.this, 12, "СПИСОК СОБЫТИЙ", 0);
        btnParStrLanguage = new BtnParamString(ActivityACCService.this, 39, "Language:", 19  , GlobalParam.Language);
        btnParStrGoSetPerifery = new BtnParamString(ActivityACCService.this, 29, "НАСТРОЙКА ПЕРИФЕРИИ", 0);
        btnParStrGoRemoteControl = new BtnParamString(ActivityACCService.this, 26, "УДАЛЕННОЕ УПРАВЛЕНИЕ", 0);
        btnParStrSetDefault = new BtnParamString(ActivityACCService.this, 200, "УСТ. ПО УМОЛЧАНИЮ", 0);


        // The order of the addView calls sets the order of the rows on screen.
        LL_ACCService_List = findViewById(R.id.LL_ACCSetting_List);
        LL_ACCService_List.addView(btnParStrGoCalibr);
        LL_ACCService_List.addView(btnParStrGoBandSend);
        LL_ACCService_List.addView(btnParStrGoVolumeDosing);
        LL_ACCService_List.addView(btnParStrGoDosingMode);
        LL_ACCService_List.addView(btnParStrGoAssignPump);
        LL_ACCService_List.addView(btnParStrDisinfMode);
        LL_ACCService_List.addView(btnParStrGoForseMode);
        LL_ACCService_List.addView(btnParStrGoDosPumpType);
        LL_ACCService_List.addView(btnParStrGoWashingDuration);
        LL_ACCService_List.addView(btnParStrDateTime);
        LL_ACCService_List.addView(btnParStrGoPassAdj);
        LL_ACCService_List.addView(btnParStrGoPassService);
        LL_ACCService_List.addView(btnParStrGoAlarmLog);
        LL_ACCService_List.addView(btnParStrGoSetPerifery);
        LL_ACCService_List.addView(btnParStrGoRemoteControl);
        LL_ACCService_List.addView(btnParStrSetDefault);

        // TimerTick makes the list visible once the service reports isConnected(); nothing in this
        // class hides it again.
        LL_ACCService_List.setVisibility(View.GONE);    //  до получения данных не видно списка


        // Sets the editing bounds for the two option parameters. Disinfection starts at 2,
        // Language starts at 0, and each upper bound is the length of its option array.
        GlobalParam.param[24].SetValMin(2);
        GlobalParam.param[24].SetValMax(GlobalParam.DisinfModeShort.length);

        GlobalParam.param[39].SetValMin(0);
        GlobalParam.param[39].SetValMax(GlobalParam.Language.length);


        // Hands the callback object to BtnParamString, so row taps arrive at callingBack,
        // callingBackGoto and the other methods of BtnParamStringCallback.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);


        // The parameter states are reset before the first draw, so the two option rows show a
        // state that matches GlobalParam rather than any stale value.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();



        ImageButton IB_ACCService_Back = findViewById(R.id.IB_ACCSetting_Back);    //кнопка ВЫХОД;
        // Leaving by the header button closes the BLE link and opens ActivityACCESC; onStop then
        // finishes this activity. Any exception is swallowed, so a failed unbind is ignored.
        IB_ACCService_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent forward = new Intent(ActivityACCService.this, ActivityACCESC.class);
                    startActivity(forward);
                } catch (final Exception ex) {        }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Same exit path as the header back button: unbind and close BLE, then go to
        // ActivityACCESC instead of popping the back stack.
        try {
            doUnbindService();                                       //закрыть Bluetooth сервис
            Intent forward = new Intent(ActivityACCService.this, ActivityACCESC.class);
            startActivity(forward);
        } catch (final Exception ex) {        }
    }

    /**
     * *****************************************************************************************************
     */
    private synchronized void IconConnectStateDisp(int state){
        // State 0 sets the animated drawable and starts it from the view's background, 1 and 2 set
        // static drawables, and any other value leaves the icon unchanged.
        ImageView IV_ACCService_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        switch (state){
            case 0: //  трубка нет трубки
                IV_ACCService_StateConnect.setBackgroundResource(R.drawable.anim_connect);
                mAnimation = (AnimationDrawable) IV_ACCService_StateConnect.getBackground();
                mAnimation.start();
                break;
            case 1: //  подключение
                IV_ACCService_StateConnect.setBackgroundResource(R.drawable.connecting);
                break;
            case 2: //  подключен
                IV_ACCService_StateConnect.setBackgroundResource(R.drawable.is_connect);
                break;
        }// end switch(state){
    }

    /**
     * Draws the Disinfection row from parameter 24. State 2 shows the text DisinfModeShort[value],
     * state 1 hides the text and spins the wait icon, and any other state shows "-".
     */
    private void DisinfMode_disp(Animation anim){

        if(GlobalParam.param[24].GetState() == 2) {
            btnParStrDisinfMode.getTVParamVal().setText(GlobalParam.DisinfModeShort[GlobalParam.param[24].GetVal()]);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[24].GetState() == 1) {
            // The repeat count is forced to infinite, so the spinner keeps turning until a later
            // redraw of state 2 or another state clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDisinfMode.getIVParamVal_wait().startAnimation(anim);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            // Clearing the animation here, as in the state 2 branch, stops a spinner left over
            // from a pending write.
            btnParStrDisinfMode.getTVParamVal().setText("-");
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Same three-state drawing as DisinfMode_disp, applied to parameter 39 and the Language option
     * array.
     */
    private void Language_disp(Animation anim){
        if(GlobalParam.param[39].GetState() == 2) {
            btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[39].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLanguage.getIVParamVal_wait().startAnimation(anim);
            btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrLanguage.getTVParamVal().setText("-");
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }

    }

    private void SetDispParam(){
    }

    /**
     * Reloads both rotation animations and redraws the two option rows from the current
     * GlobalParam states. It is called after every write request and after replies that are not
     * delayed.
     */
    private void RefreshStateParam(){
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DisinfMode_disp(anim);      //Дезинфекция
        Language_disp(anim);      //Language

    }

    /**
     * Builds a 12-byte single-write frame: byte 0 is the device code, bytes 1 and 2 are zero,
     * bytes 3 to 7 hold the first five password bytes, then the element address and the value
     * follow as 16-bit big-endian pairs.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        byte[] pass_val = new byte[5];
        // ble_password must give at least five bytes, or the indexing below throws
        // ArrayIndexOutOfBoundsException; only the low 16 bits of addr_elem and value are sent.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        pass_val[0] = str_passw[0];
        pass_val[1] = str_passw[1];
        pass_val[2] = str_passw[2];
        pass_val[3] = str_passw[3];
        pass_val[4] = str_passw[4];
        byte[] data = new byte[12];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;
        data[3] = pass_val[0];
        data[4] = pass_val[1];
        data[5] = pass_val[2];
        data[6] = pass_val[3];
        data[7] = pass_val[4];
          // Example: addr_elem 3260 is 0x0CBC, so data[8] is 0x0C (12) and data[9] is 0xBC, stored
          // as the signed byte -68.
          data[8]  = (byte)((addr_elem>>8)&0xFF);
          data[9]  = (byte)(addr_elem&0xFF);
          data[10] = (byte)((value>>8)&0xFF);
          data[11] = (byte)(value&0xFF);

        // The frame is only queued when BLE_isConnected() returns 2; otherwise it is dropped
        // without notice, although the delay flag below is still set.
        if (mBluetoothLeService != null) {
            final int connect = mBluetoothLeService.BLE_isConnected();
            if (connect == 2) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes ParsingAnswerServer skip marking all parameters as received for one reply, so
            // the wait spinner on the edited row is not replaced at once by a reply that may
            // predate the write.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }



    /**
     * Receives row events from BtnParamString; the id passed in is the one given to each row's
     * constructor in onCreate.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackString(int id, byte[] value){

        }

        @Override
        public void callingBack(int id, int val){
            // For Disinfection, the chosen value is written to element 3260 and the parameter is
            // set to state 1, so the row shows the spinner until a reply is later accepted.
            if(id == 24) {
                SendReqSaveParam(3260, val);
                GlobalParam.param[24].SetState(1);
                RefreshStateParam();
                DisinfMode_disp(anim);
            }
              else if(id == 39) {
                // Language follows the same pattern with element 3530 and parameter 39.
                SendReqSaveParam(3530, val);
                GlobalParam.param[39].SetState(1);
                RefreshStateParam();
                Language_disp(anim);
            }
            else if(id == 40) {
                // The date-time row sends the six values 40 to 45 from GlobalParam in one 32-byte
                // frame, instead of six separate writes.
                byte[] pass_val = new byte[5];
                byte[] str_passw = GlobalParam.ble_password.getBytes();
                pass_val[0] = str_passw[0];
                pass_val[1] = str_passw[1];
                pass_val[2] = str_passw[2];
                pass_val[3] = str_passw[3];
                pass_val[4] = str_passw[4];
                // Each value is split into a high byte and a low byte, big-endian, in the same way
                // as SendReqSaveParam.
                byte val_h = (byte) ((GlobalParam.param[40].GetVal() >> 8) & 0xFF);
                byte val_l = (byte) (GlobalParam.param[40].GetVal() & 0xFF);
                byte val_m_h = (byte) ((GlobalParam.param[41].GetVal() >> 8) & 0xFF);
                byte val_m_l = (byte) (GlobalParam.param[41].GetVal() & 0xFF);
                byte val_h_h = (byte) ((GlobalParam.param[42].GetVal() >> 8) & 0xFF);
                byte val_h_l = (byte) (GlobalParam.param[42].GetVal() & 0xFF);
                byte val_d_h = (byte) ((GlobalParam.param[43].GetVal() >> 8) & 0xFF);
                byte val_d_l = (byte) (GlobalParam.param[43].GetVal() & 0xFF);
                byte val_M_h = (byte) ((GlobalParam.param[44].GetVal() >> 8) & 0xFF);
                byte val_M_l = (byte) (GlobalParam.param[44].GetVal() & 0xFF);
                byte val_Y_h = (byte) ((GlobalParam.param[45].GetVal() >> 8) & 0xFF);
                byte val_Y_l = (byte) (GlobalParam.param[45].GetVal() & 0xFF);

                // 32 bytes: the 8-byte header (device code, two zeros, five password bytes) plus
                // six 4-byte groups, each an address followed by a value.
                byte[] data = new byte[32];
                data[0] = GlobalParam.BLE_CODE_DEV_CURR;
                data[1] = 0;
                data[2] = 0;
                //                                                                 пароль
                data[3] = pass_val[0];
                data[4] = pass_val[1];
                data[5] = pass_val[2];
                data[6] = pass_val[3];
                data[7] = pass_val[4];
                // пары: адрес элемента (2 байта) + значение (2 байта)
                data[8] = (byte) 9;
                data[9] = (byte) 116;
                data[10] = val_h;
                data[11] = val_l;

                data[12] = (byte) 9;
                data[13] = (byte) 106;
                data[14] = val_m_h;
                data[15] = val_m_l;

                data[16] = (byte) 9;
                data[17] = (byte) -100;
                data[18] = val_h_h;
                data[19] = val_h_l;

                data[20] = (byte) 9;
                data[21] = (byte) 126;
                data[22] = val_d_h;
                data[23] = val_d_l;

                data[24] = (byte) 9;
                data[25] = (byte) -120;
                data[26] = val_M_h;
                data[27] = val_M_l;

                data[28] = (byte) 9;
                data[29] = (byte) -110;
                data[30] = val_Y_h;
                data[31] = val_Y_l;

                //***************************************************************
                if (mBluetoothLeService != null) {
                    final int connect = mBluetoothLeService.BLE_isConnected();
                    if (connect == 2) {
                        mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                    }
                    mBluetoothLeService.setFlDelayRefreshStatus(true);
                }
            }
        }

        @Override
        public void callingBackGoto(int id){
            // Every navigation id closes the BLE link through doUnbindService before starting its
            // target screen; this activity then finishes in onStop. Ids that no branch matches do
            // nothing.
            if(id == 4) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCCalibr.class);
                startActivity(forward);
            }
            else if(id == 5) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCBandSet.class);
                startActivity(forward);
            }
            else if(id == 6) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCVolumeDosing.class);
                startActivity(forward);
            }
            else if(id == 7) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCDosingMode.class);
                startActivity(forward);
            }
            else if(id == 8) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCAssignPump.class);
                startActivity(forward);
            }
            else if(id == 9) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCForseMode.class);
                startActivity(forward);
            }
            else if(id == 34) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCDosPumpType.class);
                startActivity(forward);
            }
            else if(id == 10) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCWashingDuration.class);
                startActivity(forward);

            }
            else if(id == 13) {
                // The password and remote-control screens are given "lastActivity" so they know
                // which screen opened them.
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivitySetPassAdj.class);
                forward.putExtra("lastActivity","ActivityACCService");
                startActivity(forward);
            }
            else if(id == 14) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivitySetPassService.class);
                forward.putExtra("lastActivity","ActivityACCService");
                startActivity(forward);
            }
            else if(id == 12) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCLogAlarm.class);
                startActivity(forward);
            }
            else if(id == 29) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityACCSetPerifery.class);
                startActivity(forward);
            }
            else if(id == 26) {
                doUnbindService();
                Intent forward = new Intent(ActivityACCService.this, ActivityRemoteControl.class);
                forward.putExtra("lastActivity","ActivityACCService");
                startActivity(forward);
            }
            else if(id == 200) {       //установить значения по умолчанию
                try {
                    final Dialog dialog = new Dialog(ActivityACCService.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_def_confirm);
                    final Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    final Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);
                    dialog.show();
                    button_confirm_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception e){}
                        }
                    });

                    button_confirm_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                  // Sends value 0 to element 180, using the same frame and
                                  // connection rule as the option writes.
                                  SendReqSaveParam(180, 0);

                                dialog.cancel();
                            } catch (Exception e){}
                        }
                    });


                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception e){}
                        }
                    });
                } catch (final Exception ex) {        }

            }

        }

        @Override
        public void callingBackCommand(int id, int command){
        }

    }       //public class BtnParamStringCallback implements BtnParamStr

    /**
     * *****************************************************************************************************
     */

    /**
     * Timer section
     * ******************************************************
     */
    private Timer timer;
    /**
     * Passes timer ticks from the background Timer thread to the UI thread.
     */
    private Handler handler_tim;
    //Обработчик
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer thread, so it only posts a message; the view work happens in
            // TimerTick on the UI thread.
            handler_tim.sendEmptyMessage(0);
        }
    }
    /**
     * Polls the service every 100 ms. Until mBluetoothLeService is bound and reports a connection,
     * the list stays hidden.
     */
    void TimerTick() {
        boolean connected = false;
        if (mBluetoothLeService != null) {
            connected = mBluetoothLeService.isConnected();
            if(connected) {
                LL_ACCService_List.setVisibility(View.VISIBLE);     //после получения данных весь видно
            }
        }
    }



    /**
     * Cancels the timers that each menu row keeps, so none of them run after the activity stops.
     */
    private void btnFinish() {
        btnParStrGoCalibr.TimerCancel();
        btnParStrGoBandSend.TimerCancel();
        btnParStrGoVolumeDosing.TimerCancel();
        btnParStrGoDosingMode.TimerCancel();
        btnParStrGoAssignPump.TimerCancel();
        btnParStrDisinfMode.TimerCancel();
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
    protected void onResume() {   //закончилась пауза
        super.onResume();
        Log.v("ActivityACCService", "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Binds only when no connection has been recorded since the last pause; onPause clears
        // mIsBounding, so every resume after a pause binds again.
        if(!mIsBounding) doBindService();
        if(mBluetoothLeService != null) mBluetoothLeService.ResendResume();
    }
    @Override
    protected void onPause() {                            //установили паузу
        super.onPause();
        Log.v("ActivityACCService", "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what makes the next onResume call doBindService.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) mBluetoothLeService.ResendPause();
    }
    @Override
    protected void onStop() {                         //выброс из экрана или закрылся
        super.onStop();
        // Stopping the activity cancels the activity timer and the row timers, then finishes the
        // activity, so this screen never stays in the back stack once it is hidden.
        timer.cancel();
        btnFinish();
        Log.v("ActivityACCService", "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    @Override
    protected void onDestroy() {    //уже выкинуло
        super.onDestroy();
        // doUnbindService is guarded by mIsBound, so this call does nothing if a navigation path
        // or the back button has already unbound.
        doUnbindService();
        Log.v("ActivityACCService", "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Code to manage Service lifecycle.
     */
    boolean mIsBound = true;
    /**
     * Set to true when onServiceConnected runs and cleared on disconnect or pause; onResume uses
     * it to decide whether to bind.
     */
    boolean mIsBounding = false;

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set at once,
        // before the connection callback arrives.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v("ActivityACCService", "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    void doUnbindService() {
        // Closes BLE through the service if it is bound, then unbinds, and clears mIsBound so
        // later calls return without doing anything.
        if (mIsBound) {
            if(mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v("ActivityACCService", "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Registers cbBLEServ before OpenBLE, so replies and state changes from the newly
            // opened link reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The reference is dropped so the write paths skip sending, and the next resume binds
            // again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
    // События от Bluetooth сервиса
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Each reply delivered by the service is parsed on the thread that the service calls back
        // on.
        @Override
        public void cb_SendToParse(byte[] data) {ParsingAnswerServer(data);}
        @Override
        public void cb_Finish() {
            doUnbindService();           //закрыть Bluetooth сервис
            finish();                                       //если соединение разорвали то finish
        }
        @Override
        public void cb_IconState(int state) { IconConnectStateDisp(state);}                    //надо менять иконку
        @Override
        public void cb_IsConn() {fl_is_connected=true;}

    };
    /**
     * Reads fixed byte offsets from the reply: bytes 8 to 10 for the clock text, 9 to 14 for
     * parameters 40 to 45, 21 for Disinfection and 22 for Language. Each byte is stored as an int
     * with a zero high byte.
     */
    private void ParsingAnswerServer(byte[] rx_mess){
        byte addr_elem_LD_byte;
        byte addr_elem_HD_byte;
        byte val_HD_byte;
        byte val_LD_byte;
        int data_len = rx_mess.length;

        val_HD_byte = rx_mess[10];
        val_LD_byte = rx_mess[11];
        addr_elem_HD_byte = rx_mess[12];
        addr_elem_LD_byte = rx_mess[13];

        addr_elem_LD_byte = rx_mess[14];
        addr_elem_LD_byte = rx_mess[15];

        TextView TV_ACCService_Time = findViewById(R.id.TV_ACCSetting_Time);
        // The clock is shown as byte 10, byte 9 and byte 8, separated by colons.
        TV_ACCService_Time.setText( MyConvert.ConvByteToStr(rx_mess[10]) + ":" +  MyConvert.ConvByteToStr(rx_mess[9])+ ":" +  MyConvert.ConvByteToStr(rx_mess[8]));

        GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte)0x00,rx_mess[9]));
        GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte)0x00,rx_mess[10]));
        GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte)0x00,rx_mess[11]));
        GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte)0x00,rx_mess[12]));
        GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte)0x00,rx_mess[13]));
        GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte)0x00,rx_mess[14]));
        GlobalParam.param[24].SetVal(MyConvert.ConvByteToInt((byte)0x00,rx_mess[21]));
        GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte)0x00,rx_mess[22]));

        // The date-time row name is built from the parameter values in the order 41:40, then 42,
        // then 43.44, then ".20" followed by 45.
        btnParStrDateTime.getTVParamName().setText(GlobalParam.param[41].GetValStr() + ":" + GlobalParam.param[40].GetValStr() + "   " +
                GlobalParam.param[42].GetValStr() + "   " + GlobalParam.param[43].GetValStr() + "." + GlobalParam.param[44].GetValStr()
                + ".20" + GlobalParam.param[45].GetValStr());




        // If a write has just set the delay flag, this reply only clears the flag. Only a later
        // reply marks all parameters as received and redraws the option rows, so the spinner stays
        // for at least one reply.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }       //private void ParsingAnswerServer


}
