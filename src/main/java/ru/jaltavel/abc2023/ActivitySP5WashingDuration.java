/*
 * Android screen that shows and edits the automatic washing settings of the selected BLE device:
 * on/off rows and numeric rows, plus one row that opens the wash-cycle screen. It binds to
 * BluetoothLeService in onResume, and once connected each received packet goes through cbBLEServ
 * to ParsingAnswerServer, which stores values and limits in the shared GlobalParam.param table and
 * redraws every row from its state. Editing a row sends a 12-byte write frame through
 * SendReqSaveParam, marks that row pending and sets the service's delay flag, so the next packet
 * skips one redraw. A 100 ms Timer, moved onto the UI thread by a Handler, reveals the list once
 * the link is up.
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

public class ActivitySP5WashingDuration extends AppCompatActivity {
    public ActivitySP5WashingDuration() {
    }

    public final String TAG = "ActivitySP5AssignPump";
    private String mDeviceName;
    private String mDeviceAddress;

    //////////////////////////////////////////////////////////////////////////
    AnimationDrawable mAnimation;
    private TextView mTextView;

    /**
     * Receives the empty messages posted by UpdateTimeTask. It is created in onCreate on the UI
     * thread, so TimerTick runs there and may touch views.
     */
    private Handler handler_tim;
    /**
     * Fires UpdateTimeTask every 100 ms from its own background thread. It is cancelled in onStop
     * and only created in onCreate.
     */
    private Timer timer;

    /**
     * Expected read packet length. ParsingAnswerServer reads bytes up to index 56, so 57 is the
     * smallest packet it can parse. The value is published through GlobalParam in onCreate.
     */
    private static final int  LEN_WAIT_READ = 57;
    /**
     * Write wait length, published as GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam
     * passes to the service queue.
     */
    private static final int  LEN_WAIT_WRITE = 1;

    private boolean flDelayRefreshStatus;

    /**
     * Set true by cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. Callers
     * below check it first, except ParsingAnswerServer, which is only reached through the callback
     * registered on the service.
     */
    private BluetoothLeService mBluetoothLeService;

    // поля на форме
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private LinearLayout LL_SP5Setting_List;

    /**
     * Rotating animation shared by the pending-value gear of every row. Each RefreshStateParam
     * call replaces it with a freshly loaded one.
     */
    Animation anim;
    Animation anim_small;

    //Параметр---------------------------------------------------------------------------------------------------
    private BtnParamString btnParStrGoSetCycleWashing;

    //Параметры на форме
    private BtnParamString btnParStrAutoWashPumpEn1;
    private BtnParamString btnParStrAutoWashPumpEn2;
    private BtnParamString btnParStrAutoBackwashDuration;
    private BtnParamString btnParStrAutoRinseDuration;
    private BtnParamString btnParStrAutoWasteDuration;
    private BtnParamString btnParStrAutoPauseDuration;
    private BtnParamString btnParStrAutoWashingPulse;
    private BtnParamString btnParStrAutoWashDavlUst;
    private BtnParamString btnParStrAutoWashFiltEn1;
    private BtnParamString btnParStrAutoWashFiltEn2;
    // ---------------------------------------------------------------------------------------------------
    // методы для работы с активностью и интерфейсом
    // ---------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp5_setting);

        // Screen-wide BLE settings: the read and write wait lengths and the auto-washing
        // characteristic. They are stored in shared state before the service is bound in onResume.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_AUTO;

        // A Handler built without a Looper argument binds to the looper of the creating thread,
        // here the UI thread. So TimerTick runs on the UI thread even though the Timer posts from
        // a background thread.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // First tick immediately, then every 100 ms.
        timer.schedule(new ActivitySP5WashingDuration.UpdateTimeTask(), 0, 100);

        // Requires GlobalParam.BLE_Sel_Device to be set by the screen that opened this one. A null
        // device throws here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The shown name comes from ActivityMainWin.GetDeviceMyName, given the address and the
        // device's own name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        // устанавливаем имя и адрес устройства
        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        //Параметры на форме
        btnParStrGoSetCycleWashing = new BtnParamString(this, 28, "ЦИКЛЫ ПРОМЫВКИ", 0);

        // The second argument is the row ID, which is also the GlobalParam.param index and the ID
        // passed back to BtnParamStringCallback. On/off rows pass 19 and the OnOffStr labels;
        // numeric rows pass 2. Display order comes from the addView calls below, not from the IDs,
        // so row 105 sits before 103.
        btnParStrAutoWashPumpEn1      = new BtnParamString(this, 98, "Насос 1:", 19, GlobalParam.OnOffStr);
        btnParStrAutoWashPumpEn2      = new BtnParamString(this, 99, "Насос 2:", 19, GlobalParam.OnOffStr);
        btnParStrAutoBackwashDuration = new BtnParamString(this, 100, "Обратная промывка:", 2);

        btnParStrAutoRinseDuration    = new BtnParamString(this, 101, "Уплотнение:", 2);
        btnParStrAutoWasteDuration    = new BtnParamString(this, 102, "Опорожнение:", 2);
        btnParStrAutoPauseDuration    = new BtnParamString(this, 105, "Пауза:", 2);

        btnParStrAutoWashingPulse     = new BtnParamString(this, 103, "Имп. режим:", 19, GlobalParam.OnOffStr);
        btnParStrAutoWashDavlUst      = new BtnParamString(this, 104, "Давление пром.:", 2);

        btnParStrAutoWashFiltEn1    = new BtnParamString(this, 106, "Фильтр 1:", 19, GlobalParam.OnOffStr);
        btnParStrAutoWashFiltEn2    = new BtnParamString(this, 107, "Фильтр 2:", 19, GlobalParam.OnOffStr);

        //Параметры дописывваем на экран
        // находим указатель на LinearLayout
        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);

        // Rows appear in the list in exactly this order.
        LL_SP5Setting_List.addView(btnParStrGoSetCycleWashing);
        LL_SP5Setting_List.addView(btnParStrAutoWashPumpEn1);
        LL_SP5Setting_List.addView(btnParStrAutoWashPumpEn2);
        LL_SP5Setting_List.addView(btnParStrAutoBackwashDuration);
        LL_SP5Setting_List.addView(btnParStrAutoRinseDuration);
        LL_SP5Setting_List.addView(btnParStrAutoWasteDuration);
        LL_SP5Setting_List.addView(btnParStrAutoPauseDuration);
        LL_SP5Setting_List.addView(btnParStrAutoWashingPulse);
        LL_SP5Setting_List.addView(btnParStrAutoWashDavlUst);
        LL_SP5Setting_List.addView(btnParStrAutoWashFiltEn1);
        LL_SP5Setting_List.addView(btnParStrAutoWashFiltEn2);


        // пока скрываем линейлаут с параметрами
        LL_SP5Setting_List.setVisibility(View.GONE);
        // устанавливаем значения для параметров
        GlobalParam.param[95].SetValMin(0);
        // Sets the limits of shared entry 95: minimum 0, maximum the number of OnOffStr labels.
        GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);

        // Installs the receiver for row events, both value changes and navigation, handled by
        // BtnParamStringCallback below.
        BtnParamString.BtnParamStringCBInit(new ActivitySP5WashingDuration.BtnParamStringCallback());

        // устанавливаем информацию о состоянии параметров ВСЕ НЕПРОЧИТАННЫЕ
        GlobalParam.SetParamStateAllRCV();
        // обновляем состояние на форме
        RefreshStateParam();

        // обработка нажатия на кнопку назад ****************************************
        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        // The back button does the same as onBackPressed: unbind, then open ActivitySP5Service.
        // Any exception thrown inside is swallowed.
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // закрываемся
                    doUnbindService();
                    // возвращаемся назад
                    Intent intent = new Intent(ActivitySP5WashingDuration.this, ActivitySP5Service.class);
                    startActivity(intent);

                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * super is not called, so the system does not pop this activity here. The screen goes away
     * when ActivitySP5Service covers it, because onStop calls finish().
     */
    @Override
    public void onBackPressed()
    {
        try {
            // закрываемся
            doUnbindService();
            // возвращаемся назад
            Intent intent = new Intent(ActivitySP5WashingDuration.this, ActivitySP5Service.class);
            startActivity(intent);

        } catch (Exception e) {
        }
    }

    // функция статуса соединения
    private synchronized void IconConnectStateDisp(int state)
    {
        // The view is looked up on every call. For state 0 the background must be an
        // AnimationDrawable, or the cast throws. States 1 and 2 set static images, and any other
        // value leaves the icon unchanged.
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);
        // если 0 - нет связи
        // если 1 - идет соединение
        // если 2 - есть связь
        if(state == 0) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else
        if(state == 1) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else
        if(state == 2) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Handed to the service in onServiceConnected. It routes received packets, finish requests,
     * connection-icon changes and the connected event back into this activity.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        // **************************************************************
        // реализация всех функций интерфейса
        // **************************************************************
        @Override
        public void cb_SendToParse(byte[] data)
        {
            // Each packet goes straight to the parser, so it must be at least 57 bytes long.
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish()
        {
            // Unbinds before finish(), so the mIsBound guard keeps onDestroy from unbinding a
            // second time.
            doUnbindService();
            // закрываемся
            finish();
        }

        @Override
        public void cb_IconState(int connect_state)
        {
            IconConnectStateDisp(connect_state);
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };

    //События от  соединения попадающие сюда
    // Функция-обработчик нажатий на кнопку "+" или "-" из окна параметра
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        /**
         * Command and string events are ignored on this screen.
         */
        @Override
        public void callingBackCommand(int ID_Param, int Command) { }
        @Override
        public void callingBackString(int ID_Param, byte[] str) { }

        @Override
        public void callingBackGoto(int ID_Param) {
            // Only the navigation row, ID 28, leads anywhere. The BLE link is closed before
            // ActivityWashCycle starts, and this activity's name is passed in the "lastActivity"
            // extra.
            if(ID_Param == 28)
            {
                // пока закрываемся
                doUnbindService();
                // переходим на следующую форму
                Intent intent = new Intent(ActivitySP5WashingDuration.this, ActivityWashCycle.class);
                intent.putExtra("lastActivity", "ActivitySP5WashingDuration");
                startActivity(intent);
            }
        }

        @Override
        public void callingBack(int ID_Param, int value)
        {
            // Each editable row maps to one device address: 98→3523, 99→3524, 100→3525, 101→3526,
            // 102→3511, 105→3529, 103→3527, 104→3528, 106→3531, 107→3532. On a match, the new
            // value is sent and the row is marked pending (state 1), so it shows the spinning gear
            // until a later packet confirms it. All rows are then redrawn and the edited row is
            // drawn once more. IDs outside this set do nothing.
            if(ID_Param == 98) {
                SendReqSaveParam(3523, value);
                GlobalParam.param[ID_Param].SetState(1);
                // обновляем состояние на форме
                RefreshStateParam();
                AutoWashPumpEn1_disp(anim);
            }
            else
                if(ID_Param == 99) {
                    SendReqSaveParam(3524, value);
                    GlobalParam.param[ID_Param].SetState(1);
                    // обновляем состояние на форме
                    RefreshStateParam();
                    AutoWashPumpEn2_disp(anim);
                }
                else
                    if(ID_Param == 100) {
                        // Example: setting this row to 300 sends address 3525 with value 300, as
                        // bytes 0x0D 0xC5 0x01 0x2C; see SendReqSaveParam.
                        SendReqSaveParam(3525, value);
                        GlobalParam.param[ID_Param].SetState(1);
                        // обновляем состояние на форме
                        RefreshStateParam();
                        AutoBackwashDuration_disp(anim);
                    }
                    else
                        if(ID_Param == 101) {
                            SendReqSaveParam(3526, value);
                            GlobalParam.param[ID_Param].SetState(1);
                            // обновляем состояние на форме
                            RefreshStateParam();
                            AutoRinseDuration_disp(anim);
                        }
                        else
                            if(ID_Param == 102) {
                                // ID 102 uses address 3511, outside the 3523–3532 run used by the
                                // other rows.
                                SendReqSaveParam(3511, value);
                                GlobalParam.param[ID_Param].SetState(1);
                                // обновляем состояние на форме
                                RefreshStateParam();
                                AutoWasteDuration_disp(anim);
                            }
                            else
                                if(ID_Param == 105) {
                                    SendReqSaveParam(3529, value);
                                    GlobalParam.param[ID_Param].SetState(1);
                                    // обновляем состояние на форме
                                    RefreshStateParam();
                                    AutoPauseDuration_disp(anim);
                                }
                                else
                                    if(ID_Param == 103) {
                                        SendReqSaveParam(3527, value);
                                        GlobalParam.param[ID_Param].SetState(1);
                                        // обновляем состояние на форме
                                        RefreshStateParam();
                                        AutoWashingPulse_disp(anim);
                                    }
                                    else
                                        if(ID_Param == 104) {
                                            SendReqSaveParam(3528, value);
                                            GlobalParam.param[ID_Param].SetState(1);
                                            // обновляем состояние на форме
                                            RefreshStateParam();
                                            AutoWashDavlUst_disp(anim);
                                        }
            // A separate if rather than another else: it is checked for every ID, but only 106 and
            // 107 match, so no ID takes two branches.
            if(ID_Param == 106)
            {
                SendReqSaveParam(3531, value);
                GlobalParam.param[ID_Param].SetState(1);
                // обновляем состояние на форме
                RefreshStateParam();
                AutoWashFiltEn1_disp(anim);
            }
            else if(ID_Param == 107)
            {
                SendReqSaveParam(3532, value);
                GlobalParam.param[ID_Param].SetState(1);
                // обновляем состояние на форме
                RefreshStateParam();
                AutoWashFiltEn2_disp(anim);
            }
        }
    }


    /**
     * Draws one row from its GlobalParam state. State 2 (received) shows the OnOffStr label at
     * index GetVal(), so the stored value must be a valid index into OnOffStr. State 1 (pending)
     * hides the text and spins the gear, with the shared animation set to repeat forever. Any
     * other state shows "---" and stops the gear. Example: state 2 with value 1 shows OnOffStr[1].
     */
    private void AutoWashPumpEn1_disp(Animation anim)
    {
        //Параметры на форме
        if(GlobalParam.param[98].GetState() == 2)
        {
            btnParStrAutoWashPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[98].GetVal()]);
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[98].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
        }
        else
        {
            btnParStrAutoWashPumpEn1.getTVParamVal().setText("---");
            btnParStrAutoWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashPumpEn1.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
    }

    /**
     * Same three-state drawing as AutoWashPumpEn1_disp, for ID 99, whose value comes from byte 54
     * of a packet.
     */
    private void AutoWashPumpEn2_disp(Animation anim)
    {
        //Параметры на форме
        if(GlobalParam.param[99].GetState() == 2)
        {
            btnParStrAutoWashPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[99].GetVal()]);
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[99].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
        }
        else
        {
            btnParStrAutoWashPumpEn2.getTVParamVal().setText("---");
            btnParStrAutoWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashPumpEn2.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        }

    /**
     * Numeric row for ID 100. In state 2 the text is GetValStr() rather than an OnOffStr label.
     * The pending and other states work as in AutoWashPumpEn1_disp.
     */
    private void AutoBackwashDuration_disp(Animation anim)
    {
        // Паарметры на форме
        if(GlobalParam.param[100].GetState() == 2)
        {
            btnParStrAutoBackwashDuration.getTVParamVal().setText(GlobalParam.param[100].GetValStr());
            btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoBackwashDuration.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[100].GetState() == 1)
          {
              anim.setRepeatCount(Animation.INFINITE);
              btnParStrAutoBackwashDuration.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
              btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
              btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
          }
        else
          {
              btnParStrAutoBackwashDuration.getTVParamVal().setText("---");
              btnParStrAutoBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
              btnParStrAutoBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
              btnParStrAutoBackwashDuration.getIVParamVal_wait().clearAnimation(); // убираем анимацию
          }
       }

    /**
     * Numeric row for ID 101, drawn like AutoBackwashDuration_disp. Its value, min and max come
     * from packet bytes 28–33.
     */
    private void AutoRinseDuration_disp(Animation anim)
    {
       //Параметры на форме
        if(GlobalParam.param[101].GetState() == 2)
        {
            btnParStrAutoRinseDuration.getTVParamVal().setText(GlobalParam.param[101].GetValStr());
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoRinseDuration.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if (GlobalParam.param[101].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoRinseDuration.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
        }
        else
        {
            btnParStrAutoRinseDuration.getTVParamVal().setText("---");
            btnParStrAutoRinseDuration.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
            btnParStrAutoRinseDuration.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoRinseDuration.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
       }

    /**
     * Numeric row for ID 102, drawn like AutoBackwashDuration_disp, from packet bytes 34–39.
     */
    private void AutoWasteDuration_disp(Animation anim)
    {
        //Параметры на форме
        if(GlobalParam.param[102].GetState() == 2)
        {
            btnParStrAutoWasteDuration.getTVParamVal().setText(GlobalParam.param[102].GetValStr());
            btnParStrAutoWasteDuration.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoWasteDuration.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWasteDuration.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[102].GetState() == 1)

        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWasteDuration.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
            btnParStrAutoWasteDuration.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
            btnParStrAutoWasteDuration.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
        }
        else
        {
            btnParStrAutoWasteDuration.getTVParamVal().setText("---");
            btnParStrAutoWasteDuration.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
            btnParStrAutoWasteDuration.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWasteDuration.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
       }

    /**
     * Numeric row for ID 105, drawn like AutoBackwashDuration_disp, from packet bytes 40–45.
     */
    private void AutoPauseDuration_disp(Animation anim)
    {
        //Параметры на форме
        if(GlobalParam.param[105].GetState() == 2)
        {
            btnParStrAutoPauseDuration.getTVParamVal().setText(GlobalParam.param[105].GetValStr());
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoPauseDuration.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[105].GetState() == 1)

        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoPauseDuration.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
        }
        else
        {
            btnParStrAutoPauseDuration.getTVParamVal().setText("---");
            btnParStrAutoPauseDuration.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
            btnParStrAutoPauseDuration.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoPauseDuration.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        }

    /**
     * On/off row for ID 103. Its value is the single byte 46, so in state 2 that byte must index
     * OnOffStr.
     */
    private void AutoWashingPulse_disp(Animation anim)
    {
       //Параметры на форме
        if(GlobalParam.param[103].GetState() == 2)
        {
            btnParStrAutoWashingPulse.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[103].GetVal()]);
            btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashingPulse.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[103].GetState() == 1)
           {
               anim.setRepeatCount(Animation.INFINITE);
               btnParStrAutoWashingPulse.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
               btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
               btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
           }
            else
           {
              btnParStrAutoWashingPulse.getTVParamVal().setText("---");
              btnParStrAutoWashingPulse.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
              btnParStrAutoWashingPulse.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
              btnParStrAutoWashingPulse.getIVParamVal_wait().clearAnimation(); // убираем анимацию
           }
        }

    /**
     * Numeric row for ID 104, drawn like AutoBackwashDuration_disp, from packet bytes 47–52.
     */
    private void AutoWashDavlUst_disp(Animation anim)
    {
        //Параметры на форме
        if(GlobalParam.param[104].GetState() == 2)
        {
            btnParStrAutoWashDavlUst.getTVParamVal().setText(GlobalParam.param[104].GetValStr());
            btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashDavlUst.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[104].GetState() == 1)
           {
              anim.setRepeatCount(Animation.INFINITE);
              btnParStrAutoWashDavlUst.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
              btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
              btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
           }
        else
           {
              btnParStrAutoWashDavlUst.getTVParamVal().setText("---");
              btnParStrAutoWashDavlUst.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
              btnParStrAutoWashDavlUst.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
              btnParStrAutoWashDavlUst.getIVParamVal_wait().clearAnimation(); // убираем анимацию
           }
        }

    /**
     * On/off row for ID 106, whose value comes from packet byte 55 and must index OnOffStr in
     * state 2.
     */
    private void AutoWashFiltEn1_disp(Animation anim)
    {
        //Параметры на форме
        if(GlobalParam.param[106].GetState() == 2)
        {
            btnParStrAutoWashFiltEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[106].GetVal()]);
            btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashFiltEn1.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[106].GetState() == 1)

           {
              anim.setRepeatCount(Animation.INFINITE);
              btnParStrAutoWashFiltEn1.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
              btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
              btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
           }
        else
           {
              btnParStrAutoWashFiltEn1.getTVParamVal().setText("---");
              btnParStrAutoWashFiltEn1.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
              btnParStrAutoWashFiltEn1.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
              btnParStrAutoWashFiltEn1.getIVParamVal_wait().clearAnimation(); // убираем анимацию
           }
        }

    /**
     * On/off row for ID 107, whose value comes from packet byte 56 and must index OnOffStr in
     * state 2.
     */
    private void AutoWashFiltEn2_disp(Animation anim)
    {
        //Параметры на форме
        if(GlobalParam.param[107].GetState() == 2)
        {
            btnParStrAutoWashFiltEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[107].GetVal()]);
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр получен)
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        else
        if(GlobalParam.param[107].GetState() == 1)

        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().startAnimation(anim); // запускаем анимацию
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.GONE); // скрываем надпись (параметр еще ждем)
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.VISIBLE); // делаем видимой шестеренку
        }
        else
        {
            btnParStrAutoWashFiltEn2.getTVParamVal().setText("---");
            btnParStrAutoWashFiltEn2.getTVParamVal().setVisibility(View.VISIBLE); // обновляем надпись (параметр не получен)
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().setVisibility(View.GONE); // скрываем шестеренку
            btnParStrAutoWashFiltEn2.getIVParamVal_wait().clearAnimation(); // убираем анимацию
        }
        }

    /**
     * Reloads the rotate animation on each call, so rows drawn afterwards share a new Animation
     * object. Then it redraws all ten rows from their current GlobalParam state. Called from
     * onCreate, after each edit, and after a packet marks all parameters received.
     */
    private void RefreshStateParam()
    {
        // загружаем анимацию обновления
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);


        //Параметры на форме
        AutoWashPumpEn1_disp(anim);
        AutoWashPumpEn2_disp(anim);
        AutoBackwashDuration_disp(anim);
        AutoRinseDuration_disp(anim);
        AutoWasteDuration_disp(anim);
        AutoPauseDuration_disp(anim);
        AutoWashingPulse_disp(anim);
        AutoWashDavlUst_disp(anim);
        AutoWashFiltEn1_disp(anim);
        AutoWashFiltEn2_disp(anim);
    }

    /**
     * Builds a 12-byte write frame. Byte 0 is the device code and bytes 1–2 are zero. Bytes 3–7
     * are the first five bytes of GlobalParam.ble_password; a shorter password throws
     * ArrayIndexOutOfBoundsException. Bytes 8–9 hold the address and bytes 10–11 the value, each
     * high byte first.
     */
    private void SendReqSaveParam(int addr_elem, int val)
    {
        // формирование запроса на запись параметра
        byte[] str_passw =  GlobalParam.ble_password.getBytes();      // преобразуем пароль в байты
        byte data[] = new byte[12];
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;
        data[3] = str_passw[0];
        data[4] = str_passw[1];
        data[5] = str_passw[2];
        data[6] = str_passw[3];
        data[7] = str_passw[4];
        // Only the low 16 bits survive. Example: address 3525 = 0x0DC5 gives 0x0D then 0xC5. Value
        // 300 = 0x012C gives 0x01 then 0x2C. A value of 70000 keeps only 0x1170.
        data[8] = (byte)(addr_elem>>8 & 0xff);
        data[9] = (byte)(addr_elem    & 0xff);
        data[10] = (byte)(val>>8 & 0xff);
        data[11] = (byte)(val & 0xff);

        // посылаем запрос на запись параметра
        if (mBluetoothLeService != null) {
            // Queued only while the link reports STATE_CONNECTED. The write uses the current write
            // wait length and the BLE-write queue type.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                    mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set whenever a service is bound, even if nothing was queued. ParsingAnswerServer
            // then skips the redraw for the next packet and clears the flag, so the edited row
            // keeps its gear until the packet after that.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }

    // обновление по таймеру
    void TimerTick()
    {
        // Runs every 100 ms on the UI thread and reveals the parameter list once a bound service
        // reports a connection. Nothing in this class hides the list again after onCreate.
        if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected())) {
            // отображаем параметры на форме
            LL_SP5Setting_List.setVisibility(View.VISIBLE);
        }
     }


    // парсинг принимаемых пактов
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // The packet must hold at least 57 bytes, because the highest index read is 56; a shorter
        // one throws. Fixed offsets: bytes 8–10 time; 22–45 four numeric parameters; 46 pulse
        // flag; 47–52 pressure value, min and max; 53–56 four on/off flags.
        int mess_len = rx_mess.length;

        // хранилище вспомогательной информации для работы
        byte[] aux_data = new byte[6];

        Log.v("ActivitySP5AssignPump", String.format("mess_len = %d", mess_len)+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // парсинг пакета
        byte data[] = rx_mess;

        ///////////////////////////////////// 1-й пакет ///////////////////////////////////
        // передаем время
        // копируем вспомогательную информацию
        System.arraycopy(data, 15, aux_data, 0, 6);
        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
        // Shows byte 10, byte 9 and byte 8 in that order, separated by colons.
        TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(data[10])+":"+
                                   MyConvert.ConvByteToStr(data[9])+":"+
        MyConvert.ConvByteToStr(data[8]));
        // Параметр В УЗ УЗ - " Обратная промывка"
        GlobalParam.param[100].SetVal(MyConvert.ConvByteToInt(data[22], data[23]));
        // Each numeric parameter takes six bytes: value, min and max, each a two-byte pair given
        // to ConvByteToInt first byte first. IDs 100, 101, 102 and 105 start at offsets 22, 28, 34
        // and 40.
        GlobalParam.param[100].SetValMin(MyConvert.ConvByteToInt(data[24], data[25]));
        GlobalParam.param[100].SetValMax(MyConvert.ConvByteToInt(data[26], data[27]));

        // Параметр В УЗ УЗ - " Уплотнение"
        GlobalParam.param[101].SetVal(MyConvert.ConvByteToInt(data[28], data[29]));
        GlobalParam.param[101].SetValMin(MyConvert.ConvByteToInt(data[30], data[31]));
        GlobalParam.param[101].SetValMax(MyConvert.ConvByteToInt(data[32], data[33]));

        // Параметр В УЗ УЗ - " Опорожнение"
        GlobalParam.param[102].SetVal(MyConvert.ConvByteToInt(data[34], data[35]));
        GlobalParam.param[102].SetValMin(MyConvert.ConvByteToInt(data[36], data[37]));
        GlobalParam.param[102].SetValMax(MyConvert.ConvByteToInt(data[38], data[39]));

        // Параметр В УЗ УЗ - " Пауза"
        GlobalParam.param[105].SetVal(MyConvert.ConvByteToInt(data[40], data[41]));
        GlobalParam.param[105].SetValMin(MyConvert.ConvByteToInt(data[42], data[43]));
        GlobalParam.param[105].SetValMax(MyConvert.ConvByteToInt(data[44], data[45]));

        // Параметр В УЗ УЗ - " Имп. режим"
        GlobalParam.param[103].SetVal(MyConvert.ConvByteToInt((byte)0, data[46]));

        // Параметр В УЗ УЗ - " Давление пром."
        GlobalParam.param[104].SetVal(MyConvert.ConvByteToInt(data[47], data[48]));
        // The pressure block has the same six-byte layout, starting at 47, right after the single
        // pulse byte at 46. The on/off flags that follow pass a zero first byte with their one
        // data byte.
        GlobalParam.param[104].SetValMin(MyConvert.ConvByteToInt(data[49], data[50]));
        GlobalParam.param[104].SetValMax(MyConvert.ConvByteToInt(data[51], data[52]));

        // Параметр В УЗ УЗ - "Нaсос 1"
        GlobalParam.param[98].SetVal(MyConvert.ConvByteToInt((byte)0, data[53]));

        // Параметр В УЗ УЗ - "Нaсос 2"
        GlobalParam.param[99].SetVal(MyConvert.ConvByteToInt((byte)0, data[54]));

        // Параметр В УЗ УЗ - "Фильтр 1"
        GlobalParam.param[106].SetVal(MyConvert.ConvByteToInt((byte)0, data[55]));

        // Параметр В УЗ УЗ - "Фильтр 2"
        GlobalParam.param[107].SetVal(MyConvert.ConvByteToInt((byte)0, data[56]));

        // все параметры получены
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false)
        {
             // Runs only when the delay flag is clear. Every parameter is marked received (state
             // 2) and all rows are redrawn with the values just stored. Example: after an edit
             // sets the flag, the first packet only clears it, and the second replaces the pending
             // gear with the device's value.
             GlobalParam.SetParamStateAllYes();
             RefreshStateParam();
        }
        else
        {
           // Values are still stored above; only the state change and the redraw wait one packet.
           mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Stops the internal timer of each row. Called from onStop just before the activity finishes.
     */
    private void btnFinish()
    {
        //Параметр на форме
        btnParStrGoSetCycleWashing.TimerCancel();
        //Параметры на форме
        btnParStrAutoWashPumpEn1.TimerCancel();
        btnParStrAutoWashPumpEn2.TimerCancel();
        btnParStrAutoBackwashDuration.TimerCancel();
        btnParStrAutoRinseDuration.TimerCancel();
        btnParStrAutoWasteDuration.TimerCancel();
        btnParStrAutoPauseDuration.TimerCancel();
        btnParStrAutoWashingPulse.TimerCancel();
        btnParStrAutoWashDavlUst.TimerCancel();
        btnParStrAutoWashFiltEn1.TimerCancel();
        btnParStrAutoWashFiltEn2.TimerCancel();

    }


    // возобновление активности
    @Override
    protected void onResume() {
        super.onResume();
        Log.v("ActivitySP5AssignPump", "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


        // Binds unless a connection is already established. mIsBounding is set in
        // onServiceConnected and cleared in onPause and onServiceDisconnected, so every resume
        // after a pause binds again.
        if (!mIsBounding) {
            doBindService();
        }

        if (mBluetoothLeService != null) {
            // Runs only if a service is already bound. On the first resume the reference is still
            // null, because binding completes asynchronously.
            mBluetoothLeService.ResendResume();

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("ActivitySP5AssignPump", "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Resetting the connection flags makes the next onResume bind again.
        fl_is_connected = false;

        mIsBounding = false;

        if (mBluetoothLeService != null) {
            // Pauses the service's resend queue; onResume resumes it.
            mBluetoothLeService.ResendPause();
        }
    }


    // функция закрытия
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot be rescheduled, and the timer is only created in
        // onCreate. The finish() below means this instance is not resumed without its timer.
        timer.cancel();
        btnFinish();
        Log.v("ActivitySP5AssignPump", "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The mIsBound guard inside doUnbindService makes this do nothing when the back button,
        // navigation or cb_Finish has already unbound.
        doUnbindService();

    }

    /**
     * mIsBound means an unbindService is still owed; it starts true and only doUnbindService
     * clears it. mIsBounding means onServiceConnected has run since the last pause or disconnect.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;


    void doBindService() {
        // забиндиться к сервису
        bindService(new Intent(ActivitySP5WashingDuration.this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v("ActivitySP5AssignPump", "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Works once per bind. If a service is bound, it closes the BLE link through it, then
        // unbinds and clears mIsBound. Repeated calls from back, navigation, cb_Finish and
        // onDestroy then do nothing.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v("ActivitySP5AssignPump", "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a BluetoothLeService.LocalBinder, or the cast throws.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // назначаем коллбэк
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                // The callback was set just before, so events raised while the link opens already
                // reach this activity.
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding= true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes the null checks skip service calls, and clearing
            // mIsBounding lets the next onResume bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * Runs on the Timer thread, so it only posts an empty message. The view work happens in
     * TimerTick on the UI thread.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

}
