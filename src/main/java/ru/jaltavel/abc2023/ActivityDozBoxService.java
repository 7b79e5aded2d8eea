/*
 * Shows the service menu for a selected DozBox device over Bluetooth LE as a list of
 * BtnParamString rows. Most rows open another settings screen; three edit a device parameter in
 * place: disinfection mode, language, and date and time. The activity binds to BluetoothLeService
 * in onResume and registers cbBLEServ with it. Each packet the service forwards goes through
 * ParsingAnswerServer into GlobalParam.param and then onto the rows. Edits queue a
 * password-prefixed write packet and put the parameter into state 1, so its row spins until a
 * later answer calls SetParamStateAllYes. A 100 ms timer reveals the list once the service reports
 * a connection.
 */
package ru.jaltavel.abc2023;

import android.app.Dialog;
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

/**
 * Lifecycle order matters here: onCreate builds the rows and starts the timer, onResume binds the
 * service, and the service callbacks then drive parsing and the connection icon. onStop finishes
 * the activity, so the timer scheduled only in onCreate is never restarted.
 */
public class ActivityDozBoxService extends AppCompatActivity {
    public final String TAG = "ActivityDozBoxService";

    private static final int LEN_WAIT_WRITE = 1;      // длина ответа на write
    private static final int LEN_WAIT_READ = 23;      // длина ответа на read

    /**
     * Taken from GlobalParam.BLE_Sel_Device in onCreate and copied into
     * GlobalParam.currDeviceAddress for other screens.
     */
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Set by cb_IsConn and cleared in onPause; TimerTick asks the service for the connection state
     * rather than reading this flag.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;
    private boolean flDelayRefreshStatus;

    /**
     * The timer thread never touches views; it only posts to handler_tim so that TimerTick runs on
     * the UI thread.
     */
    private Timer timer;
    private Handler handler_tim;
    /**
     * Held so the connection animation started in IconConnectStateDisp stays referenced after the
     * background is swapped.
     */
    AnimationDrawable mAnimation;
    private TextView mTextView;
    /**
     * Rotation animation shared by both value rows while they wait for an answer; it is reloaded
     * on every RefreshStateParam call.
     */
    Animation anim;
    Animation anim_small;

    /**
     * Container for every row; it starts hidden and only TimerTick makes it visible, so rows
     * cannot be pressed before the service is connected.
     */
    private LinearLayout LL_DozBoxService_List;

    // DozBox modes start at CL (2): the index is the device mode minus 2, as in ParsingAnswerServer.
    public static final String[] DisinfModeDozBox = { "CL", "RX", "O2", "O2+CL" };

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use outside
     * the parse path checks it first.
     */
    private BluetoothLeService mBluetoothLeService;   // Мост между системной службой BLE и UI
    private BtnParamString btnParStrGoCalibr;         // id 4
    private BtnParamString btnParStrGoBandSend;       // id 5
    private BtnParamString btnParStrGoVolumeDosing;   // id 6
    private BtnParamString btnParStrGoDosingMode;     // id 7
    private BtnParamString btnParStrGoAssignPump;     // id 8
    private BtnParamString btnParStrDisinfMode;       // id 24
    private BtnParamString btnParStrGoForseMode;      // id 9
    private BtnParamString btnParStrGoDosPumpType;    // id 34
    private BtnParamString btnParStrGoWashingDuration;// id 10
    private BtnParamString btnParStrDateTime;         // id 40
    private BtnParamString btnParStrGoPassAdj;        // id 13
    private BtnParamString btnParStrGoPassService;    // id 14
    private BtnParamString btnParStrGoAlarmLog;       // id 12
    private BtnParamString btnParStrLanguage;         // id 39
    private BtnParamString btnParStrGoSetPerifery;    // id 29
    private BtnParamString btnParStrGoRemoteControl;  // id 26
    private BtnParamString btnParStrSetDefault;       // id 200

    /**
     * Sets up shared protocol globals, the timer, the header text, the rows and the parameter
     * ranges, then draws the initial row state. The service is bound later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doz_box_setting);

        // These globals are shared with the service and the write path: SendReqSaveParam passes
        // LEN_WAIT_WRITE_CURR to the queue, and the read length of 23 covers byte indices 0 to 22
        // used by ParsingAnswerServer.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

        // тик таймера обрабатывается в UI-потоке
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        // With a delay of 0 and a period of 100, the first tick comes at once and then about ten
        // per second until onStop cancels the timer.
        timer = new Timer();    // инициализируем таймер
        // планируем выполнение задачи (запускаем таймер)
        // timer.schedule (TimerTask task,long delay ,long period)
        // задача, задержка запуска, период между запусками
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Получаем адрес выбранного устройства
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The displayed name comes from ActivityMainWin's lookup, given the address and the name
        // the BLE device advertised.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Stored globally so that screens opened from this menu refer to the same device.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        // Показываем найденное имя и адрес устройства
        TextView TV_DozBoxService_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxService_TopNamePool.setText(mDeviceName);
        TextView TV_DozBoxService_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxService_TopAddrPool.setText(mDeviceAddress);

        //-----------------------------------------------
        // создаем кнопки переходов на другой экран
        btnParStrGoCalibr = new BtnParamString(this, 4, "КАЛИБРОВКА ЗОНДОВ", 0);
        // The integer passed to each row is the id later given to callingBackGoto or callingBack,
        // so it must match a branch there. Row ids 24, 39 and 40 are also indices into
        // GlobalParam.param.
        btnParStrGoBandSend = new BtnParamString(this, 5, "ДИАПАЗОНЫ УСТАВОК", 0);
        btnParStrGoVolumeDosing = new BtnParamString(this, 6, "ОБЪЕМЫ ДОЗИРОВОК", 0);
        btnParStrGoDosingMode = new BtnParamString(this, 7, "РЕЖИМЫ ДОЗИРОВАНИЯ", 0);
        btnParStrGoAssignPump = new BtnParamString(this, 8, "НАЗНАЧЕНИЕ ДОЗ.НАС.", 0);
        btnParStrDisinfMode = new BtnParamString(this, 24, "Дезинфекция:", 19, DisinfModeDozBox);
        btnParStrGoForseMode = new BtnParamString(this, 9, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.", 0);
        btnParStrGoDosPumpType = new BtnParamString(this, 34, "ТИП ДОЗ. НАСОСОВ", 0);
        btnParStrGoWashingDuration = new BtnParamString(this, 10, "НАСТР.ПРОМЫВ.ФИЛЬТРА", 0);
        btnParStrDateTime = new BtnParamString(this, 40, "", 8);
        btnParStrGoPassAdj = new BtnParamString(this, 13, "ПАРОЛЬ НАСТРОЙКИ", 0);
        btnParStrGoPassService = new BtnParamString(this, 14, "ПАРОЛЬ СЕРВИС", 0);
        btnParStrGoAlarmLog = new BtnParamString(this, 12, "СПИСОК СОБЫТИЙ", 0);
        btnParStrLanguage = new BtnParamString(this, 39, "Language:", 19, GlobalParam.Language);
        btnParStrGoSetPerifery = new BtnParamString(this, 29, "НАСТРОЙКА ПЕРИФЕРИИ", 0);
        btnParStrGoRemoteControl = new BtnParamString(this, 26, "УДАЛЕННОЕ УПРАВЛЕНИЕ", 0);
        btnParStrSetDefault = new BtnParamString(this, 200, "УСТ. ПО УМОЛЧАНИЮ", 0);

        // Rows appear in the order they are added; the language row is created but never added to
        // this list.
        LL_DozBoxService_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxService_List.addView(btnParStrGoCalibr);
        LL_DozBoxService_List.addView(btnParStrGoBandSend);
        LL_DozBoxService_List.addView(btnParStrGoVolumeDosing);
        LL_DozBoxService_List.addView(btnParStrGoDosingMode);
        LL_DozBoxService_List.addView(btnParStrGoAssignPump);
        LL_DozBoxService_List.addView(btnParStrDisinfMode);
        LL_DozBoxService_List.addView(btnParStrGoForseMode);
        LL_DozBoxService_List.addView(btnParStrGoDosPumpType);
        LL_DozBoxService_List.addView(btnParStrGoWashingDuration);
        LL_DozBoxService_List.addView(btnParStrDateTime);
        LL_DozBoxService_List.addView(btnParStrGoPassAdj);
        LL_DozBoxService_List.addView(btnParStrGoPassService);
        LL_DozBoxService_List.addView(btnParStrGoAlarmLog);
        LL_DozBoxService_List.addView(btnParStrGoSetPerifery);
        LL_DozBoxService_List.addView(btnParStrGoRemoteControl);
        LL_DozBoxService_List.addView(btnParStrSetDefault);
        LL_DozBoxService_List.setVisibility(View.GONE);

        //=============================================

        GlobalParam.param[24].SetValMin(2);
        // Bounds for the two list-valued parameters are set here, before the rows can edit them;
        // language runs from 0 up to the length of GlobalParam.Language.
        GlobalParam.param[24].SetValMax(DisinfModeDozBox.length);
        GlobalParam.param[39].SetValMin(0);
        GlobalParam.param[39].SetValMax(GlobalParam.Language.length);

        // Registers the callback object whose callingBackGoto and callingBack receive the row
        // presses handled below.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        //=========================================================
        GlobalParam.SetParamStateAllRCV();
        // Draws the two value rows from the state that SetParamStateAllRCV just set, before any
        // answer has arrived.
        RefreshStateParam();

        //-------------------------------------------------------------------
        // create listener back button
        ImageButton IB_DozBoxService_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // The header back button and the phone back key do the same thing: unbind the service,
        // then return to ActivityDozBoxESC. Any exception is swallowed, so a failed unbind also
        // skips the navigation.
        IB_DozBoxService_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxESC.class);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
    }


    // Create listener back button phone
    @Override
    public void onBackPressed() {
        // Overrides the default back behaviour; the activity is not finished here, but onStop will
        // finish it once the next screen covers it.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxESC.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }


    //----------------------------------------------------
    // обновлям состояние в картинку соединения
    private synchronized void IconConnectStateDisp(int state) {
        // The view is looked up on every call. State 0 plays the animated drawable, 1 shows the
        // connecting image and 2 the connected image; any other value leaves the icon unchanged.
        ImageView IV_DozBoxService_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
        if (state == 0) {
            IV_DozBoxService_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxService_StateConnect.getBackground();
            mAnimation.start();
        } else if (state == 1) {
            IV_DozBoxService_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (state == 2) {
            IV_DozBoxService_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //----------------------------------------------------
    // Обновляем состояние DisinfMode
    private void DisinfMode_disp(Animation anim) {
        // State 2 shows the stored value as text, state 1 shows the spinning wait image, and any
        // other state shows a dash.
        if (GlobalParam.param[24].GetState() == 2) {
            // A stored value outside 0 to 3 shows a dash instead of indexing the array. For
            // example, a device byte of 1 parses to -1 and is shown as "-".
            if (GlobalParam.param[24].GetVal() >= 0 && GlobalParam.param[24].GetVal() < DisinfModeDozBox.length) {
                btnParStrDisinfMode.getTVParamVal().setText(DisinfModeDozBox[GlobalParam.param[24].GetVal()]);
            } else {
                btnParStrDisinfMode.getTVParamVal().setText("-");
            }
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[24].GetState() == 1) {
            // Infinite repeat keeps the spinner turning until a later refresh reaches state 2 or
            // the default branch and clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDisinfMode.getIVParamVal_wait().startAnimation(anim);
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrDisinfMode.getTVParamVal().setText("-");
            btnParStrDisinfMode.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDisinfMode.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDisinfMode.getIVParamVal_wait().clearAnimation();
        }
    }


    //----------------------------------------------------
    // Обновляем состояние Language
    private void Language_disp(Animation anim) {
        // Same three-state display as DisinfMode_disp, but indexing GlobalParam.Language with the
        // raw parameter value, with no offset.
        if (GlobalParam.param[39].GetState() == 2) {
            if (GlobalParam.param[39].GetVal() >= 0 && GlobalParam.param[39].GetVal() < GlobalParam.Language.length) {
                btnParStrLanguage.getTVParamVal().setText(GlobalParam.Language[GlobalParam.param[39].GetVal()]);
            } else {
                btnParStrLanguage.getTVParamVal().setText("-");
            }
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();

        } else if (GlobalParam.param[39].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLanguage.getIVParamVal_wait().startAnimation(anim);
            btnParStrLanguage.getTVParamVal().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.VISIBLE);

        } else {
            btnParStrLanguage.getTVParamVal().setText("-");
            btnParStrLanguage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLanguage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLanguage.getIVParamVal_wait().clearAnimation();
        }
    }

    //----------------------------------------------------
    private void RefreshStateParam() {

        // Both display methods receive the same freshly loaded rotate animation; anim is kept in a
        // field so the callbacks can pass it again.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        DisinfMode_disp(anim);
        Language_disp(anim);

    }

    /**
     * Builds a 12-byte write packet: the device code, two zero bytes, five password bytes, then
     * the element address and the value, each as a big-endian 16-bit pair. Only the low 16 bits of
     * each argument are sent.
     */
    private void SendReqSaveParam(int addr_elem, int value) {
        // Precondition: the password string encodes to at least five bytes, because exactly bytes
        // 0 to 4 are copied.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        byte b0 = str_passw[0];
        byte b1 = str_passw[1];
        byte b2 = str_passw[2];
        byte b3 = str_passw[3];
        byte b4 = str_passw[4];

        // Example: addr_elem 3260 gives hi 3260 >> 8 = 12 (0x0C) and lo 3260 & 0xFF = 188 (0xBC).
        byte addr_elem_hi = (byte) ((addr_elem >> 8) & 0xFF);
        byte addr_elem_lo = (byte) (addr_elem & 0xFF);

        byte val_hi = (byte) ((value >> 8) & 0xFF);
        byte val_lo = (byte) (value & 0xFF);

        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00, b0, b1, b2, b3, b4, addr_elem_hi, addr_elem_lo, val_hi, val_lo};
        if (mBluetoothLeService != null) {
            // The packet is queued only while the link is connected; otherwise nothing is sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // Set even when nothing was queued. ParsingAnswerServer then skips the refresh on the
            // next answer and clears the flag, so a row in state 1 keeps spinning through that one
            // answer.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //======================================================
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * Receives press events from every row, keyed by the ids given in onCreate;
         * callingBackCommand and callingBackString do nothing here.
         */
        @Override
        public void callingBackCommand(int id, int cmd) {

        }

        @Override
        public void callingBackGoto(int id) {

            // Each navigation branch unbinds first, which also closes the BLE link through
            // doUnbindService, before starting the target screen.
            if (id == 4) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxCalibr.class);
                startActivity(intent);

            } else if (id == 5) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxBandSet.class);
                startActivity(intent);

            } else if (id == 6) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxVolumeDosing.class);
                startActivity(intent);

            } else if (id == 7) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxDosingMode.class);
                startActivity(intent);

            } else if (id == 8) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxAssignPump.class);
                startActivity(intent);

            } else if (id == 9) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxForseMode.class);
                startActivity(intent);

            } else if (id == 34) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxDosPumpType.class);
                startActivity(intent);

            } else if (id == 10) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxWashingDuration.class);
                startActivity(intent);

            } else if (id == 13) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivitySetPassAdj.class);
                // The extra holds this activity's name, so the password screen can tell which
                // screen opened it.
                intent.putExtra("lastActivity", "ActivityDozBoxService");
                startActivity(intent);

            } else if (id == 14) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivitySetPassService.class);
                intent.putExtra("lastActivity", "ActivityDozBoxService");
                startActivity(intent);

            } else if (id == 12) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxLogAlarm.class);
                startActivity(intent);

            } else if (id == 29) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityDozBoxSetPerifery.class);
                startActivity(intent);

            } else if (id == 26) {
                doUnbindService();
                Intent intent = new Intent(ActivityDozBoxService.this, ActivityRemoteControl.class);
                intent.putExtra("lastActivity", "ActivityDozBoxService");
                startActivity(intent);

            } else if (id == 200) {
                // установка по умолчанию
                try {
                    // Reading data from Layout XML file
                    final Dialog dialog = new Dialog(ActivityDozBoxService.this, R.style.DialogStyle);

                    // Shows a yes/no confirmation; the dialog, its buttons and the back icon are
                    // all set up inside one try, and any failure just leaves no dialog.
                    dialog.setContentView(R.layout.dialog_def_confirm);

                    Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);

                    dialog.show();

                    button_confirm_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {

                                dialog.cancel();

                            } catch (Exception ignored) {
                            }
                        }
                    });

                    button_confirm_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // Only the yes button writes; the dialog closes after the request
                                // is queued, and a failure in either step is swallowed.
                                SendReqSaveParam(180, 0);
                                dialog.cancel();

                            } catch (Exception ignored) {
                            }
                        }
                    });

                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {

                                dialog.cancel();

                            } catch (Exception ignored) {
                            }
                        }
                    });

                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void callingBack(int id, int value) {
            // Value rows write the new value, mark the parameter as waiting (state 1) and redraw
            // at once, so the spinner appears before the device answers.
            if (id == 24) {
                // The row hands over the chosen list index and the device expects the mode number.
                // Example: picking index 1 ("RX") sends 3, which ParsingAnswerServer turns back
                // into 1.
                SendReqSaveParam(3260, value + 2);
                // State 1 holds the spinner; it changes only when a later answer reaches
                // SetParamStateAllYes in ParsingAnswerServer.
                GlobalParam.param[24].SetState(1);
                RefreshStateParam();
                DisinfMode_disp(anim);

            } else if (id == 39) {
                // The language index is sent unchanged, with no offset.
                SendReqSaveParam(3530, value);
                GlobalParam.param[39].SetState(1);
                RefreshStateParam();

                Language_disp(anim);

            } else if (id == 40) {
                // посылаем время
                byte[] str_passw = GlobalParam.ble_password.getBytes();
                byte b0 = str_passw[0];
                byte b1 = str_passw[1];
                byte b2 = str_passw[2];
                byte b3 = str_passw[3];
                byte b4 = str_passw[4];

                // The date-time row sends the six values already held in param[40] to param[45],
                // not values read from the row. ParsingAnswerServer fills them from the last
                // answer, and the row's own code sets any change.
                byte addr_elem40_hi = (byte) ((GlobalParam.param[40].GetVal() >> 8) & 0xFF);
                byte addr_elem40_lo = (byte) (GlobalParam.param[40].GetVal() & 0xFF);

                byte addr_elem41_hi = (byte) ((GlobalParam.param[41].GetVal() >> 8) & 0xFF);
                byte addr_elem41_lo = (byte) (GlobalParam.param[41].GetVal() & 0xFF);

                byte addr_elem42_hi = (byte) ((GlobalParam.param[42].GetVal() >> 8) & 0xFF);
                byte addr_elem42_lo = (byte) (GlobalParam.param[42].GetVal() & 0xFF);

                byte addr_elem43_hi = (byte) ((GlobalParam.param[43].GetVal() >> 8) & 0xFF);
                byte addr_elem43_lo = (byte) (GlobalParam.param[43].GetVal() & 0xFF);

                byte addr_elem44_hi = (byte) ((GlobalParam.param[44].GetVal() >> 8) & 0xFF);
                byte addr_elem44_lo = (byte) (GlobalParam.param[44].GetVal() & 0xFF);

                byte addr_elem45_hi = (byte) ((GlobalParam.param[45].GetVal() >> 8) & 0xFF);
                byte addr_elem45_lo = (byte) (GlobalParam.param[45].GetVal() & 0xFF);

                // A 32-byte packet: the same 8-byte header as SendReqSaveParam, then six 4-byte
                // groups, each a fixed 16-bit address (high byte 0x09) followed by one value as a
                // big-endian pair.
                byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0x00, 0x00,
                        b0, b1, b2, b3, b4,
                        0x09, 0x74, addr_elem40_hi, addr_elem40_lo,
                        0x09, 0x6A, addr_elem41_hi, addr_elem41_lo,
                        0x09, (byte) 0x9C, addr_elem42_hi, addr_elem42_lo,
                        0x09, 0x7E, addr_elem43_hi, addr_elem43_lo,
                        0x09, (byte) 0x88, addr_elem44_hi, addr_elem44_lo,
                        0x09, (byte) 0x92, addr_elem45_hi, addr_elem45_lo,
                };

                // Same connection gate and delayed-refresh flag as SendReqSaveParam, so the next
                // answer does not redraw the rows.
                if (mBluetoothLeService != null) {
                    if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
                    }

                    mBluetoothLeService.setFlDelayRefreshStatus(true);
                }
            }
        }

        @Override
        public void callingBackString(int id, byte[] val) {

        }
    }

    //======================================================
    private void SetDispParam() {
    }

    //======================================================
    void TimerTick() {

        // Only reveals the list; nothing in this activity hides it again, so it stays visible
        // after a disconnect.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {

                LL_DozBoxService_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //----------------------------------------------------
    // This manages the lifecycle of the BLE service.
    // When the service starts we get the service object
    //
    boolean mIsBound = true;
    /**
     * Set when the service connects and cleared in onPause, so onResume binds again after any
     * pause. mIsBound, which starts true, is instead what gates doUnbindService.
     */
    boolean mIsBounding = false;

    /**
     * The binder is cast to BluetoothLeService.LocalBinder, so this works only for the in-process
     * service started by doBindService.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is registered before OpenBLE, so the first packets and icon states
            // already reach this activity.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            // Automatically connects to the device upon successful start-up initialization.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the send paths, TimerTick and the lifecycle methods
            // skip the service until it is bound again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    //-----------------------------------------------------------------
    // обработчик сообщений от службы BluetoothLeService
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx_mess) {
            // Packets arrive through the service callback and are parsed here.
            ParsingAnswerServer(rx_mess);
        }

        @Override
        public void cb_Finish() {
            // The service can end this screen; unbinding first closes the BLE link before finish.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            // Passes the service's connection state straight to the icon.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() {
            // Cleared again in onPause.
            fl_is_connected = true;
        }
    };

    //-----------------------------------------------------------
    // парсинг сообщения от сервера
    private void ParsingAnswerServer(byte[] rx_mess) {

        // Shorter or null packets are dropped whole; at least 23 bytes are needed because indices
        // up to 22 are read.
        if (rx_mess == null || rx_mess.length < LEN_WAIT_READ) {
            return;
        }

        int len_mess = rx_mess.length;

        byte b10 = rx_mess[10];    // время
        byte b11 = rx_mess[11];
        byte b12 = rx_mess[12];
        byte b13 = rx_mess[13];
        byte b14 = rx_mess[14];
        byte b15 = rx_mess[15];

        TextView TV_DozBoxService_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        // The clock label shows bytes 10, 9 and 8 as two-digit pairs joined by colons.
        TV_DozBoxService_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Each time field is one unsigned byte widened with a zero high byte, so param[40] to
        // param[45] hold bytes 9 to 14 in that order. callingBack 40 sends these same six values
        // back.
        GlobalParam.param[40].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[9]));
        GlobalParam.param[41].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[10]));
        GlobalParam.param[42].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[11]));
        GlobalParam.param[43].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[12]));    // значение число
        GlobalParam.param[44].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[13]));    // значение месяц
        GlobalParam.param[45].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[14]));    // значение год

        // The device byte is stored minus 2, so a received 3 becomes index 1 into DisinfModeDozBox.
        // callingBack adds the 2 back before sending.
        GlobalParam.param[24].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[21]) - 2);       // DisinfMode
        // Stored as received, with no offset, matching the raw index that callingBack 39 sends.
        GlobalParam.param[39].SetVal(MyConvert.ConvByteToInt((byte) 0x00, rx_mess[22]));    // Language

        // Example: bytes 9 to 14 of 30, 14, 2, 5, 6 and 24 show as "14:30   2   5.6.2024", using
        // GetValStr for each value.
        btnParStrDateTime.getTVParamName().setText(GlobalParam.param[41].GetValStr() + ":" + GlobalParam.param[40].GetValStr() + "   " + GlobalParam.param[42].GetValStr() + "   " +
                GlobalParam.param[43].GetValStr() + "." + GlobalParam.param[44].GetValStr() + ".20" + GlobalParam.param[45].GetValStr());

        // устанавливаем значения на экран
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            // No write is pending, so every parameter state is set to shown and the rows redraw.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            // Skips one refresh after a write and clears the flag, so the next answer refreshes
            // normally.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops each row's internal timer; it is called from onStop, just before the activity
     * finishes.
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

    //**************************************************************************
    // lifecycle phones
    //**************************************************************************
    @Override
    protected void onResume() {
        // Binds only when no connection was recorded since the last pause. The resend queue is
        // resumed at once if a service is still attached from an earlier bind.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (!mIsBounding) {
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
        // Clearing mIsBounding here means the next onResume binds again even if the old connection
        // is still alive.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again; this is safe only because finish() below
        // ends the activity.
        timer.cancel();
        btnFinish();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing on stop means leaving this screen for any reason destroys it, and the next
        // visit runs onCreate again.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds here in case no navigation path already did; mIsBound keeps the unbind from
        // running twice.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; the service reference arrives later in
        // onServiceConnected, not when this call returns.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // The service is asked to close BLE before unbinding. mIsBound turns false afterwards, so
        // repeated calls from the navigation paths, cb_Finish and onDestroy unbind once per bind.
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    //===========================================================
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the timer thread; the empty message makes handler_tim call TimerTick on the
            // thread that created the handler.
            handler_tim.sendEmptyMessage(0);
        }
    }

}
