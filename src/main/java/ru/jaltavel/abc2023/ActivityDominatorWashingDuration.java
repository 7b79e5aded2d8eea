/*
 * Shows five washing settings of a BLE-connected controller and lets the user change them.
 * onCreate publishes the read/write lengths and characteristic to GlobalParam, starts a 100 ms UI
 * timer and builds a hidden list of BtnParamString rows whose ids 93–97 are also indexes into
 * GlobalParam.param. onResume binds BluetoothLeService; the connection callback registers
 * cbBLEServ, and each received packet goes through ParsingAnswerServer into GlobalParam.param and
 * is then redrawn by the *_disp methods. A button edit arrives in
 * BtnParamStringCallback.callingBack, which sends a 12-byte write frame, marks that parameter as
 * waiting (state 1) and redraws it. Leaving the screen unbinds the service and opens
 * ActivityDominatorService, and onStop always finishes the activity.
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

/*
 ЭКРАН ДЛИТЕЛЬНОСТИ ПРОМЫВКИ
 */

public class ActivityDominatorWashingDuration extends AppCompatActivity 
{
    public  final String TAG                = "ActivityDominatorAssignPump";
    /**
     * Each received packet is read up to index 36 in ParsingAnswerServer, so 37 is the smallest
     * length that covers every byte it reads; onCreate copies this into
     * GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int    LEN_WAIT_READ    = 37;
    /**
     * Copied to GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the resend queue
     * with each write frame.
     */
    private static final int    LEN_WAIT_WRITE   = 1;

    /**
     * Both are filled once in onCreate from GlobalParam.BLE_Sel_Device, and they are only shown in
     * the header.
     */
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set by cb_IsConn when the service reports a connection and cleared again in onPause.
     */
    private boolean fl_is_connected     = false;

    /**
     * Holds the frame animation of the connection icon, which is started when IconConnectStateDisp
     * receives state 0.
     */
    AnimationDrawable mAnimation;
    /**
     * The rotate animation for the waiting spinners; RefreshStateParam reloads it, and the button
     * callback reuses this field, which onCreate's first RefreshStateParam call fills before any
     * button can be pressed.
     */
    Animation         anim;
    Animation         anim_small;
    private TextView  mTextView;
    
    private ArrayList<CheckBox> check_box_list  = new ArrayList<>();
    private int         check_pos;
    private LinearLayout LL_DominatorSetting_List;              // основной список на экране
    private BtnParamString btnParStrBackwashDuration;           // 3500 - Обратная промывка
    private BtnParamString btnParStrRinseDuration;              // 3510 - Упленнение
    private BtnParamString btnParStrWashingPulse;               // 3520 - Импульсный режим
    private BtnParamString btnParStrWashPumpEn1;                // 3521 - Насос1
    private BtnParamString btnParStrWashPumpEn2;                // 3522 - Насос2

    private boolean flDelayRefreshStatus;                       // Пропуск одного обновления экрана после приёма данных

    // **********************************************************
    // * Таймер
    // **********************************************************

    private Timer timer;
    /**
     * The Timer runs its task on its own background thread, which may not touch views.
     * UpdateTimeTask therefore only posts an empty message here, and TimerTick then runs on the
     * thread that created this Handler, the main thread in onCreate.
     */
    private Handler handler_tim;

    /**
     * Fired every 100 ms by timer; it does no work itself and only hands control to handler_tim.
     */
    class UpdateTimeTask extends TimerTask 
    {   public void run() 
        {   handler_tim.sendEmptyMessage(0);
        }
    }

    // **********************************************************
    // * BLUETOOTH SERVICE
    // **********************************************************
    private  BluetoothLeService mBluetoothLeService;             // BLE сервис

    // ----------------------------------------------------------
    // - Вход в активити, срабатывает только при старте
    // ----------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // setContentView must come before any findViewById below, or the lookups return null.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dominator_setting);

        // These globals are set before the service is bound in onResume, so the write path
        // (SendReqSaveParam reads LEN_WAIT_WRITE_CURR) sees this screen's lengths and
        // characteristic.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_DURATION;

        // **********************************************************
        // * Таймер
        // **********************************************************

        handler_tim = new Handler() 
        {   @Override
            public void handleMessage(Message msg)  { TimerTick(); }  
        };
        // The delay is 0, so the first tick comes right away; the period is 100 ms. onStop cancels
        // this timer, and because onStop also finishes the activity, a new Timer is only ever made
        // by a fresh onCreate.
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);  // две команды - пауза в начале и частота

        // ***********************************
        // * Получаю данные из объекта
        // ***********************************

        mDeviceAddress  = GlobalParam.BLE_Sel_Device.getAddress();
        // The header name is taken from ActivityMainWin.GetDeviceMyName, given the address and the
        // device's own BLE name.
        mDeviceName     = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // The address is also stored globally as the current controller.
        GlobalParam.currDeviceAddress   = mDeviceAddress;           // Текущий выбранный контроллер

        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // **********************************************************
        // * Формирую список кнопок
        // **********************************************************

        btnParStrBackwashDuration   = new BtnParamString(this, 93, "Обратная промывка:"     , 2); // 3500 - Обратная промывка
        btnParStrRinseDuration      = new BtnParamString(this, 94, "Уплотнение:"      , 2); // 3510 - Упленнение
        // The three on/off rows get GlobalParam.OnOffStr as their choices, and their *_disp
        // methods use the stored value as an index into that array.
        btnParStrWashingPulse       = new BtnParamString(this, 95, "Имп. режим:"      , 19,GlobalParam.OnOffStr); // 3520 - Импульсный режим
        btnParStrWashPumpEn1        = new BtnParamString(this, 96, "Насос1:"      , 19,GlobalParam.OnOffStr); // 3521 - Насос1
        btnParStrWashPumpEn2        = new BtnParamString(this, 97, "Насос2:"      , 19,GlobalParam.OnOffStr); // 3522 - Насос2

        LL_DominatorSetting_List    = findViewById(R.id.LL_DominatorSetting_List);  // основной список

        LL_DominatorSetting_List.addView(btnParStrBackwashDuration);    // 3500 - Обратная промывка
        LL_DominatorSetting_List.addView(btnParStrRinseDuration);       // 3510 - Упленнение
        LL_DominatorSetting_List.addView(btnParStrWashingPulse);        // 3520 - Импульсный режим
        LL_DominatorSetting_List.addView(btnParStrWashPumpEn1);         // 3521 - Насос1
        LL_DominatorSetting_List.addView(btnParStrWashPumpEn2);         // 3522 - Насос2

        // TimerTick makes the list visible once the service reports a connection, so rows cannot
        // be edited before a link exists.
        LL_DominatorSetting_List.setVisibility(View.GONE);             // Список скрываю до подключения к контроллеру

        // ********************************************************
        // - Настройка максимальных и минимальных параметров
        // ********************************************************

        GlobalParam.param[95].SetValMin(0);
        // Only parameter 95 gets local bounds. The range is 0 to the number of on/off strings,
        // while 93 and 94 take their min and max from each received packet in ParsingAnswerServer.
        GlobalParam.param[95].SetValMax(GlobalParam.OnOffStr.length);

        // The handler is registered through a static BtnParamString method before the first
        // redraw, so taps on any row reach BtnParamStringCallback.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());  // Регистрация обработчика нажатия на кнопку
        GlobalParam.SetParamStateAllRCV();  // После старта все данные от контроллера получаем
        // This first call also loads anim, which the button callback needs later.
        RefreshStateParam();                // И отображаем их на экране

        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // The back arrow does the same as onBackPressed: it unbinds the BLE service and then opens
        // ActivityDominatorService. Any exception, for example from unbinding, is swallowed so the
        // navigation attempt never crashes the screen.
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    doUnbindService();                      // Разрываю соединение с BLE сервером
                    Intent stepService = new Intent(ActivityDominatorWashingDuration.this, ActivityDominatorService.class);
                    startActivity(stepService);
                }
                catch(Exception ex){}
            }
        });
    }

    /**
     * super is not called, so the default finish does not happen here. The activity instead goes
     * to ActivityDominatorService, and this screen is closed by the finish() in onStop once it is
     * no longer visible.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            doUnbindService();                      // Разрываю соединение с BLE сервером
            Intent stepService = new Intent(this, ActivityDominatorService.class);
            startActivity(stepService);
        }
        catch(Exception ex){}
    }

    /**
     * Maps the state code passed by cb_IconState to the icon background: 0 shows and starts the
     * animated drawable, 1 a static connecting image, 2 a connected image. Any other value leaves
     * the icon as it is.
     */
    private synchronized void IconConnectStateDisp(int stateProc)
    {
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
            if(stateProc == 0)                             // 0 - Процедура соединения
            {   IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
                // The AnimationDrawable has to be taken from the view after setBackgroundResource,
                // because that call creates a new background instance.
                mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
                mAnimation.start();
            }
            else if(stateProc == 1)           // 1 - Соединение с сервером
            {   IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
            }
            else if(stateProc == 2)           // 2 - Соединение установлено
            {   IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);

            }
    }

    // ******************************************************************
    // * ПОКАЗАТЬ НОВОЕ ЗНАЧЕНИЕ В ЭЛЕМЕНТЕ
    // ******************************************************************

    private  void BackwashDuration_disp(Animation anim)         // 3500 - Обратная промывка
    {
        // The state works as three cases. With 2 the value is shown as text and the spinner is
        // stopped; with 1 the text is hidden and an endlessly repeating spinner is shown; any
        // other state shows "---". Every *_disp method follows this scheme for its own parameter.
        if(GlobalParam.param[93].GetState() == 2)             // Когда параметр изменился
        {   btnParStrBackwashDuration.getTVParamVal().setText(GlobalParam.param[93].GetValStr());
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);          // Показываю значение, убираю рисунок ожидания
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);        // Изображение ожидания скрываю
            btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[93].GetState() == 1)   // Когда ожидание данных
        {   anim.setRepeatCount(Animation.INFINITE);
            btnParStrBackwashDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.GONE);             // Значение убираю, показываю ожидание
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else    // Параметр отсутствует
        {   btnParStrBackwashDuration.getTVParamVal().setText("---");
            btnParStrBackwashDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBackwashDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBackwashDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display as BackwashDuration_disp, applied to parameter 94, whose text comes
     * from GetValStr.
     */
    private  void RinseDuration_disp(Animation anim)
    {
        if(GlobalParam.param[94].GetState() == 2)                  // Когда параметр изменился
        {   btnParStrRinseDuration.getTVParamVal().setText(GlobalParam.param[94].GetValStr());
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);                 // Показываю значение, убираю рисунок ожидания
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);               // Изображение ожидания скрываю
            btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[94].GetState() == 1)  // Когда ожидание данных
        {   anim.setRepeatCount(Animation.INFINITE);
            btnParStrRinseDuration.getIVParamVal_wait().startAnimation(anim);
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else    // Параметр отсутствует
        {   btnParStrRinseDuration.getTVParamVal().setText("---");
            btnParStrRinseDuration.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrRinseDuration.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrRinseDuration.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * For parameter 95 the text is not GetValStr. It is OnOffStr indexed by the numeric value, so
     * for example a value of 1 shows the second on/off string. The value must lie within 0 to
     * OnOffStr.length - 1.
     */
    private  void WashingPulse_disp(Animation anim)
    {
        if(GlobalParam.param[95].GetState() == 2)
        {   btnParStrWashingPulse.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[95].GetVal()]);
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[95].GetState() == 1)
        {   anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashingPulse.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else    // Параметр отсутствует
        {   btnParStrWashingPulse.getTVParamVal().setText("---");
            btnParStrWashingPulse.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashingPulse.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashingPulse.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same on/off lookup as WashingPulse_disp, for parameter 96.
     */
    private  void WashPumpEn1_disp(Animation anim)
    {
        if(GlobalParam.param[96].GetState() == 2)
        {   btnParStrWashPumpEn1.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[96].GetVal()]);
            btnParStrWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashPumpEn1.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[96].GetState() == 1)
        {   anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashPumpEn1.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashPumpEn1.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashPumpEn1.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else    // Параметр отсутствует
        {   btnParStrWashPumpEn1.getTVParamVal().setText("---");
            btnParStrWashPumpEn1.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashPumpEn1.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashPumpEn1.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same on/off lookup as WashingPulse_disp, for parameter 97.
     */
    private  void WashPumpEn2_disp(Animation anim)
    {
        if(GlobalParam.param[97].GetState() == 2)
        {   btnParStrWashPumpEn2.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[97].GetVal()]);
            btnParStrWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashPumpEn2.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[97].GetState() == 1)
        {   anim.setRepeatCount(Animation.INFINITE);
            btnParStrWashPumpEn2.getIVParamVal_wait().startAnimation(anim);
            btnParStrWashPumpEn2.getTVParamVal().setVisibility(View.GONE);
            btnParStrWashPumpEn2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else    // Параметр отсутствует
        {   btnParStrWashPumpEn2.getTVParamVal().setText("---");
            btnParStrWashPumpEn2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrWashPumpEn2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrWashPumpEn2.getIVParamVal_wait().clearAnimation();
        }

    }

    /**
     * Redraws all five rows from the current GlobalParam.param states. The packet parser calls it
     * after received data, onCreate calls it once, and the button callback calls it after each
     * edit.
     */
    private void RefreshStateParam()
    {
        // This reloads the animation on every redraw, which replaces the anim field that the
        // callbacks pass to single-row redraws.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);         // определена последовательность анимации для состояния ожидания
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);         // определена последовательность анимации для состояния ожидания

        BackwashDuration_disp(anim);        // Обратная промывка
        RinseDuration_disp(anim);           // Упленнение
        WashingPulse_disp(anim);            // Импульсный режим
        WashPumpEn1_disp(anim);             // Насос1
        WashPumpEn2_disp(anim);             // Насос2
    }

    // ********************************************************
    // ** ПРИНЯТА КНОПКА
    // ********************************************************

    private void SendReqSaveParam(int addr_elem, int d)
    {
        // The password must give at least five bytes, because exactly five are copied into the
        // frame; a shorter password throws ArrayIndexOutOfBoundsException here.
        byte[] str_passw    = GlobalParam.ble_password.getBytes();

        byte n1             = str_passw[0];                                                     // Пароль
        byte n2             = str_passw[1];
        byte n3             = str_passw[2];
        byte n4             = str_passw[3];
        byte n5             = str_passw[4];

        // The frame is 12 bytes in this order: command code, two zero bytes, five password bytes,
        // address high and low, and data high and low.
        byte addr_cmd0  = GlobalParam.BLE_CODE_DEV_CURR;                             // Код команды
        byte mess0      = (byte) 0x00;
        byte mess1      = (byte) 0x00;

        // Example: address 3500 is 0x0DAC, so param1 = 0x0D and param0 = 0xAC. In the frame the
        // high byte goes first.
        byte param0     = (byte) addr_elem;                             // Адрес, младший байт
        byte param1     = (byte) (addr_elem >> 8);                     // Адрес, старший байт

       // Only the low 16 bits of d are sent. Example: d = 300 = 0x012C gives msb 0x01 and lsb
       // 0x2C, while d = 70000 would be sent as 0x1170.
       byte addr_dat_msb = (byte) (d >> 8 & 0xFF);
       byte addr_dat_lsb = (byte) (d & 0xFF);

        byte[] data =
        { addr_cmd0, mess0, mess1,
          n1, n2, n3, n4, n5, param1, param0, addr_dat_msb, addr_dat_lsb};

        // The frame is queued only while the link state is STATE_CONNECTED (2); otherwise nothing
        // is sent and no error is reported.
        if(mBluetoothLeService != null)
        {   if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)      // Если соединение =  2 - Отдаю данные на запись
            {   mBluetoothLeService.ResendsetDataToQueue(data, data.length,
                                            5, //* MESS_OFFSET
                                            20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // This runs even when nothing was queued. The next packet that ParsingAnswerServer
            // handles then skips its redraw and clears the flag, so the row just marked as waiting
            // keeps its spinner instead of being overwritten at once by the old value.
            mBluetoothLeService.setFlDelayRefreshStatus(true);  // Блокирую считывание текущих значений
        }
    }

    // ******************************************************************
    // * УСТАНОВКА ДАННЫХ НА ЭКРАНЕ
    // ******************************************************************

    private void SetDispParam()
    {
    }

    // ******************************************************************
    // * ОБРАБОТЧИК ТАЙМЕРА  интервал 100 мс
    // ******************************************************************

    void TimerTick()
    {
        // Nothing here hides the list again, so once a connection is seen the list stays shown
        // until the activity is finished.
        if(mBluetoothLeService != null )
        {   if(mBluetoothLeService.isConnected())
            {   LL_DominatorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    // ******************************************************************
    // * РАЗОБРАТЬ ДАННЫЕ, РАСПРЕДЕЛИТЬ ПО СТРУКТУРЕ ЭЛЕМЕНТОВ
    // ******************************************************************


    private void ParsingAnswerServer(byte[] rx_mess)
    {
        // The length is only logged; there is no check of it against the offsets read below. A
        // packet shorter than 37 bytes would throw ArrayIndexOutOfBoundsException.
        int mess_len    = rx_mess.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte 	n1                  = rx_mess[15];
        byte 	n2                  = rx_mess[16];
        byte 	n3                  = rx_mess[17];
        byte 	n4                  = rx_mess[18];
        byte 	n5                  = rx_mess[19];
        byte 	n6                  = rx_mess[20];

        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        // Shows bytes 10, 9 and 8, in that order, joined by colons, each converted with
        // MyConvert.ConvByteToStr.
        TV_DominatorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // **********************************************************************
        // * ЗАТЕМ БАЙТЫ ДОПОЛНИТЕЛЬНЫХ ДАННЫХ
        // **********************************************************************
        GlobalParam.param[  93].SetVal(
                            MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));     // Обратная промывка: 3500
        // For parameters 93 and 94 each packet carries value, min and max as three consecutive
        // byte pairs (22–27 and 28–33), so the device's current limits replace the old ones on
        // every packet.
        GlobalParam.param[  93].SetValMin(
                            MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));     // Обратная промывка: 3500
        GlobalParam.param[  93].SetValMax(
                            MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));     // Обратная промывка: 3500

        GlobalParam.param[  94].SetVal(
                            MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));     // Уплотнение: 3510
        GlobalParam.param[  94].SetValMin(
                            MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));     // Уплотнение: 3510
        GlobalParam.param[  94].SetValMax(
                            MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));     // Уплотнение: 3510

        // The on/off parameters take one byte each, at offsets 34, 35 and 36; a zero byte is
        // passed alongside each received byte.
        GlobalParam.param[  95].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[34]));          // 	Имп. режим: 3520
        GlobalParam.param[  96].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[35]));          // Насос1: 3521
        GlobalParam.param[  97].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[36]));          // Насос2: 3522

        // Normally every parameter is marked as received (SetParamStateAllYes) and redrawn. If a
        // write was just queued, this packet is skipped once and the flag is reset, so the redraw
        // resumes from the following packet.
        if(!mBluetoothLeService.isFlDelayRefreshStatus())
        {   GlobalParam.SetParamStateAllYes();
            RefreshStateParam();                    // И отображаем их на экране (обновляю)
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);              // Повторную установку значений отключил
    }

    /**
     * Stops each row's own timer so that none fires after the screen has stopped. It is called
     * only from onStop.
     */
    private void btnFinish()
    {
        btnParStrBackwashDuration.TimerCancel();
        btnParStrRinseDuration.TimerCancel();
        btnParStrWashingPulse.TimerCancel();
        btnParStrWashPumpEn1.TimerCancel();
        btnParStrWashPumpEn2.TimerCancel();
    }

    @Override
    protected void onResume()
    {   super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is false on first start and after every onPause, so each resume binds again
        // and triggers a new OpenBLE through onServiceConnected.
        if(!mIsBounding) doBindService();
        // On the first resume the service is still null because binding is asynchronous, so only
        // later resumes restart the resend logic here.
        if(mBluetoothLeService != null)  mBluetoothLeService.ResendResume();    // Восстановить процедуру дозапросов и ошибок
    }

    @Override
    protected void onPause()
    {   super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here is what forces onResume to bind again after the screen comes
        // back.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) mBluetoothLeService.ResendPause();    // Остановить процедуру дозапросов и ошибок
    }

    @Override
    protected void onStop()
    {   super.onStop();
        // A cancelled Timer cannot be scheduled again; this is consistent with the finish() below,
        // which ends this instance.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // The screen is finished whenever it stops, so it never comes back from the background and
        // always restarts through onCreate.
        finish();               // Закрываю Activity
    }

    // ******************************************************************
    // * BLUETOOTH НАЧАЛО
    // ******************************************************************

    @Override
    protected void onDestroy()
    {   super.onDestroy();
        // doUnbindService does nothing if mIsBound is already false, so a back navigation that
        // unbinds first leads to no second unbind here.
        doUnbindService();          // Закрываю подключение BLE
    }

    /**
     * mIsBound controls doUnbindService, which closes the BLE link and unbinds only while it is
     * true and then clears it. mIsBounding is true between onServiceConnected and the next onPause
     * or disconnect.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;

    void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not already running; the result arrives
        // later in mServiceConnection.onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService()
    {
        if (mIsBound)
        {   if(mBluetoothLeService != null)                 // Если не null
            {   mBluetoothLeService.CloseBLE();             // Закрываю подключение BLE
            }
            // The Android unbindService call throws IllegalArgumentException if the connection is
            // not bound. The try blocks in the back navigation absorb that.
            this.unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast to LocalBinder works only because the service runs in this process and
            // returns that binder type.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();  // Получаю сервис
            // The callback is registered before OpenBLE, so no packet, icon state or finish event
            // from the new connection is missed.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);  // Регистрирую обработчик событий

            if(mBluetoothLeService != null) mBluetoothLeService.OpenBLE();  // Если есть сервис, то запускаю подключение к BLE контроллеру
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) 
        {   mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /**
     * The service's events flow into the screen through these methods: packets to
     * ParsingAnswerServer, icon states to IconConnectStateDisp, the connected signal to
     * fl_is_connected, and a finish request to unbind and close.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
    {
        @Override
        public void cb_SendToParse(byte[] data)
        {   ParsingAnswerServer(data);
        }

        @Override
        public void cb_Finish()
        {
            // Unbinding before finish() means the BLE link is closed even if the service asked
            // this screen to end.
            doUnbindService();                                  // Разрываю соединение с BLE сервером
            finish();
        }

        @Override
        public void cb_IconState(int state)
        {
            IconConnectStateDisp(state);                  // Показываю состояние на экране
        }

        @Override
        public void cb_IsConn()
        {
            fl_is_connected = true;
        }
    };
    // ******************************************************************
    // * BLUETOOTH КОНЕЦ
    // ******************************************************************

    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val)
        {
            // Row ids 93–97 map to controller addresses 3500, 3510, 3520, 3521 and 3522. Each
            // branch sends the new value, marks the parameter as waiting (state 1) so its spinner
            // shows until a later packet sets the state back to received, and redraws. An unknown
            // id does nothing.
            if(id == 93)  //-------------- ОБРАТНАЯ ПРОМЫВКА ------------------------------
            {
                SendReqSaveParam(3500, val);
                GlobalParam.param[93].SetState(1);              // Параметр ожидает записи
                RefreshStateParam();                                     // И новое состояние на экране
                BackwashDuration_disp(anim);
            }
            else if(id == 94)   //-------------- УПЛОТНЕНИЕ -------------------------------
            {
                SendReqSaveParam(3510, val);
                GlobalParam.param[94].SetState(1);              // Параметр ожидает записи
                RefreshStateParam();                                     // И новое состояние на экране
                RinseDuration_disp(anim);

            }
            else if(id == 95)   //-------------- ИМПУЛЬСНЫЙ РЕЖИМ --------------------------
            {
                SendReqSaveParam(3520, val);
                GlobalParam.param[95].SetState(1);              // Параметр ожидает записи
                RefreshStateParam();
                WashingPulse_disp(anim);
            }
            else if(id == 96)   //-------------- НАСОС 1 -----------------------------------
            {
                SendReqSaveParam(3521, val);
                GlobalParam.param[96].SetState(1);              // Параметр ожидает записи
                RefreshStateParam();                                                         // И новое состояние на экране
                WashPumpEn1_disp(anim);

            }
            else if(id == 97)   //-------------- НАСОС 2 -----------------------------------
            {
                SendReqSaveParam(3522, val);
                GlobalParam.param[97].SetState(1);              // Параметр ожидает записи
                RefreshStateParam();                                                        // И новое состояние на экране
                WashPumpEn2_disp(anim);

            }
        }

        /**
         * Commands, string values and navigation requests from the rows are ignored on this
         * screen; only numeric value changes reach the controller.
         */
        @Override
        public void callingBackCommand(int id, int cmd)
        {
        }

        @Override
        public void callingBackString(int id, byte[] str)
        {

        }

        @Override
        public void callingBackGoto(int id)
        {
        }

    }

}
