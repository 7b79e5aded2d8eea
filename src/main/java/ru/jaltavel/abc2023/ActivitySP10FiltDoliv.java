/*
 * Shows and edits six settings of the selected BLE device, kept in GlobalParam.param slots 35, 29,
 * 28, 36, 37 and 38. onCreate sets the shared GlobalParam values for this screen, builds one
 * BtnParamString row per slot and starts a 100 ms UI timer. onResume binds BluetoothLeService, and
 * cbBLEServ sends each received frame to ParsingAnswerServer, which decodes fixed byte offsets
 * into the shared slots and redraws the rows. A row edit comes back through
 * BtnParamStringCallback.callingBack, which queues a write frame with SendReqSaveParam and puts
 * that slot into the waiting state. Leaving unbinds the service before starting
 * ActivitySP10Setting, and onStop finishes the activity.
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

public class ActivitySP10FiltDoliv  extends AppCompatActivity {

    public final String TAG = "ActivitySP10FiltDoliv";
    private String mDeviceName;
    private String mDeviceAddress;
    private TextView mTextView;
    Animation anim, anim_small;
    private LinearLayout LL_SP10Setting_List;
    private boolean fl_is_connected = false;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list= new ArrayList<CheckBox>();
    AnimationDrawable mAnimation;
    private Timer timer;
    private Handler handler_tim;
    private static final int LEN_WAIT_READ = 45;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR in onCreate, which SendReqSaveParam then passes
     * with every queued write.
     */
    private static final int LEN_WAIT_WRITE = 1;
    private boolean flDelayRefreshStatus;
    /**
     * The row widgets; each is built with the GlobalParam.param index it shows, and that index
     * comes back as idelem in callingBack.
     */
    private BtnParamString btnParStrDolivEn, btnParStrDolivAverage, btnParStrDolivDur, btnParStrDolivPause, btnParStrHeatPrior;
    private BtnParamString btnParStrProtectFiltPumpEn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);
        //параметры для MyResendControl
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        // Selects the characteristic for this screen in onCreate, before onResume binds the
        // service.
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;
        //таймер периодического обновления экрана
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick is immediate and then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100); //in milliseconds

        //запоминаем выбранное устройство
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName =ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        //Имя пула
        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        //Адрес пула
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);
        //инициализируем  список параметров и заполняем входными данными
        btnParStrProtectFiltPumpEn = new BtnParamString(this, 35,  "Защита:", 19, GlobalParam.OnOffStr);
        btnParStrDolivEn = new BtnParamString(this, 29,  "Долив:", 19, GlobalParam.OnOffStr);
        btnParStrDolivAverage = new BtnParamString(this, 28,  "Долив уср.(сек):", 2); //модифицируем в получении значений
        btnParStrDolivDur = new BtnParamString(this, 36,  "Долив длит.(мин):", 2); //модифицируем в получении значений
        btnParStrDolivPause = new BtnParamString(this, 37,  "Долив пауза(час):", 2);
        btnParStrHeatPrior = new BtnParamString(this, 38,  "Приор.нагрев:", 19, GlobalParam.OnOffStr);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        //заполняем лист установками параметров
        LL_SP10Setting_List.addView(btnParStrProtectFiltPumpEn);
        LL_SP10Setting_List.addView(btnParStrDolivEn);
        LL_SP10Setting_List.addView(btnParStrDolivAverage);
        LL_SP10Setting_List.addView(btnParStrDolivDur);
        LL_SP10Setting_List.addView(btnParStrDolivPause);
        LL_SP10Setting_List.addView(btnParStrHeatPrior);
        // Hidden until TimerTick finds a connected service, so the user cannot edit rows before a
        // write could be queued.
        LL_SP10Setting_List.setVisibility(View.GONE);
        //обратный вызов (клик на кнопке кнопке строк)
        BtnParamString.BtnParamStringCBInit(new ActivitySP10FiltDoliv.BtnParamStringCallback());
        // Resets the shared parameter states before the first draw; RefreshStateParam then chooses
        // a spinner, a value or a dash for each row from those states.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam(); // рисуем полученные данные
        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        // The back button unbinds before leaving; any exception is swallowed, and the navigation
        // is then skipped as well.
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10FiltDoliv.this, ActivitySP10Setting.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }


    @Override
    public void onBackPressed(){
        // Same path as the on-screen back button: unbind, then open ActivitySP10Setting instead of
        // the default back behaviour.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP10FiltDoliv.this, ActivitySP10Setting.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Maps the service's connection state to the status icon: 0 starts the looping waiting
     * animation, 1 shows connecting, 2 shows connected; any other value leaves the icon as it is.
     */
    private synchronized void IconConnectStateDisp(int state)
    {
        //определяем объект
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        //состояние ожидания
        if (state == 0)
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // Keeps the started AnimationDrawable in mAnimation; the background must be set first,
            // because getBackground returns that drawable.
            mAnimation = (AnimationDrawable)IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if (state == 1) {IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);}
        else if (state == 2) {IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);}
    }

    //состояние параметра: 2 - значение получено, 1 - ожидание ответа
    private void ProtectFiltPumpEn_disp(Animation anim)
    {
        // For on/off slots the received value indexes OnOffStr directly, so a value outside that
        // array's range throws here.
        if(GlobalParam.param[35].GetState() == 2)
        {
            btnParStrProtectFiltPumpEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[35].GetVal()]);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            // clearAnimation stops a spinner left from an earlier waiting state; hiding the view
            // alone would not stop it.
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[35].GetState() == 1)
        {
            // anim is shared by all rows, so setting INFINITE here affects every spinner started
            // from the same object.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            //пришла ошибка
            btnParStrProtectFiltPumpEn.getTVParamVal().setText("---");
            btnParStrProtectFiltPumpEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrProtectFiltPumpEn.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same three-state pattern for slot 29.
     */
    private void DolivEn_disp(Animation anim)
    {
        if(GlobalParam.param[29].GetState() == 2)
        {
            btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[29].GetVal()]);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[29].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            //пришла ошибка
            btnParStrDolivEn.getTVParamVal().setText("---");
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Numeric slot 28 is shown through GetValStr rather than OnOffStr; on error it shows "--",
     * unlike the "---" used by the first two on/off rows.
     */
    private void DolivAverage_disp(Animation anim)
    {
        if(GlobalParam.param[28].GetState() == 2)
        {
            btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[28].GetValStr());
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[28].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivAverage.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            //пришла ошибка
            btnParStrDolivAverage.getTVParamVal().setText("--");
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same numeric pattern for slot 36.
     */
    private void DolivDur_disp(Animation anim)
    {
        if(GlobalParam.param[36].GetState() == 2)
        {
            btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[36].GetValStr());
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[36].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivDur.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivDur.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            //пришла ошибка
            btnParStrDolivDur.getTVParamVal().setText("--");
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same numeric pattern for slot 37.
     */
    private void DolivPause_disp(Animation anim)
    {
        if(GlobalParam.param[37].GetState() == 2)
        {
            btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[37].GetValStr());
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[37].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivPause.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivPause.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            //пришла ошибка
            btnParStrDolivPause.getTVParamVal().setText("--");
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * On/off pattern for slot 38, but its error text is "--", matching the numeric rows.
     */
    private void HeatPrior_disp(Animation anim)
    {
        if(GlobalParam.param[38].GetState() == 2)
        {
            btnParStrHeatPrior.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[38].GetVal()]);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[38].GetState() == 1)
        {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrHeatPrior.getIVParamVal_wait().startAnimation(anim);
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else
        {
            //пришла ошибка
            btnParStrHeatPrior.getTVParamVal().setText("--");
            btnParStrHeatPrior.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrHeatPrior.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrHeatPrior.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Redraws all six rows from the current slot states; callingBack and ParsingAnswerServer both
     * call it after changing states.
     */
    private void RefreshStateParam()
    {
        // A fresh rotate animation is loaded on each call and shared by all rows, so every spinner
        // shown in one redraw runs from one object.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        ProtectFiltPumpEn_disp(anim);
        DolivEn_disp(anim);
        DolivAverage_disp(anim);
        DolivDur_disp(anim);
        DolivPause_disp(anim);
        HeatPrior_disp(anim);
    }

    /**
     * Builds a 12-byte write frame: device code, two zero bytes, the first five password bytes,
     * then the address and the value, each big-endian in 16 bits. Example: addr 3575 = 0x0DF7
     * gives bytes 0x0D, 0xF7, and val 1 gives 0x00, 0x01. Only the low 16 bits of each value are
     * sent, so 70000 would go out as 4464.
     */
    private void SendReqSaveParam(int addr_elem, int d)
    {
        // The password must encode to at least five bytes, or building the frame throws an
        // ArrayIndexOutOfBoundsException.
        byte[] str_passw =  GlobalParam.ble_password.getBytes();
        //сообщение : slave, 0, 0, str_passw[5], addr_h, addr_l, d_h, d_l
        byte mess[] = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, str_passw[0], str_passw[1],str_passw[2],str_passw[3],str_passw[4],
                (byte) ((addr_elem >> 8) & 0xff), (byte) (addr_elem & 0xff), (byte) ((d >> 8) & 0xff), (byte) (d & 0xff)
        };
        if(mBluetoothLeService !=null)
        {
            // The frame is queued only while the link is connected; otherwise it is dropped, but
            // the delay flag below is still set.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                //добавление в очередь на запить в BLE
                mBluetoothLeService.ResendsetDataToQueue(mess, mess.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Makes ParsingAnswerServer skip the redraw for the next frame, so the row keeps its
            // spinner instead of showing a value read before the write.
            mBluetoothLeService.setFlDelayRefreshStatus(true); //ожидаем обновление параметров
        }
    }

    private void SetDispParam()
    {

    }
    /**
     * Called every 100 ms; it only ever shows the list and never hides it again, even if the link
     * drops.
     */
    void TimerTick()
    {
        if(mBluetoothLeService != null && mBluetoothLeService.isConnected()) //флаг что у нас есь серврис
        {
            LL_SP10Setting_List.setVisibility(View.VISIBLE);
        }
    }

    /**подключаем интерфейс колбека сервиса*/
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] rx) {
            ParsingAnswerServer(rx);
        }
        @Override
        public void cb_Finish() {
            // Unbinds before finish so CloseBLE and unbindService run while the connection object
            // is still valid.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(final int state) {
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * Decodes a status frame at fixed offsets: bytes 8 to 10 hold the time shown in the title,
     * single bytes 24, 25 and 44 give slots 35, 29 and 38, and byte pairs 26 to 43 give the value,
     * minimum and maximum of slots 28, 36 and 37. The frame must be at least 45 bytes long, or
     * indexing throws.
     */
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        //длина массива
        final int mess_len = rx_mess.length;
        //сообщение
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        byte mess15 = rx_mess[15];
        byte mess16 = rx_mess[16];
        byte mess17 = rx_mess[17];
        byte mess18 = rx_mess[18];
        byte mess19 = rx_mess[19];
        byte mess20 = rx_mess[20];
        //заголовок экрана
        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // The time is printed in the order byte 10, byte 9, byte 8, separated by colons.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));
        //сохраняем данные
        GlobalParam.param[35].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));
        GlobalParam.param[29].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));

        // Slots 28, 36 and 37 get their value, minimum and maximum from three consecutive byte
        // pairs; for example, slot 28 uses bytes 26 to 27, 28 to 29 and 30 to 31.
        GlobalParam.param[28].SetVal(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));
        GlobalParam.param[28].SetValMin(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[28].SetValMax(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));

        GlobalParam.param[36].SetVal(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));
        GlobalParam.param[36].SetValMin(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[36].SetValMax(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));

        GlobalParam.param[37].SetVal(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));
        GlobalParam.param[37].SetValMin(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[37].SetValMax(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));

        GlobalParam.param[38].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[44]));

        //параметрыпришли и обновляем
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false); //обсулнвили задержку (1 ский лоступ пропустили);
    }
    //останавливаем таймеры кнопок
    private void btnFinish()
    {
        btnParStrProtectFiltPumpEn.TimerCancel();
        btnParStrDolivEn.TimerCancel();
        btnParStrDolivAverage.TimerCancel();
        btnParStrDolivDur.TimerCancel();
        btnParStrDolivPause.TimerCancel();
        btnParStrHeatPrior.TimerCancel();
    }



    //блок создание запуска и остановки сервиса
    @Override
    protected void onResume() {
        // Binding is asynchronous, so on a first resume mBluetoothLeService is still null and
        // ResendResume is skipped until a later resume.
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        //панель BLE
        if(mIsBounding == false)doBindService();
        //возобновляем повторные запросы
        if(mBluetoothLeService != null)mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause() {
        // Clears mIsBounding so the next onResume binds again, and pauses the service's resend
        // queue while the screen is not visible.
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        //панель BLE
        fl_is_connected =false;
        mIsBounding = false;
        if(mBluetoothLeService != null)mBluetoothLeService.ResendPause();
    }
    @Override
    protected void onStop() {
        // A cancelled java.util.Timer cannot be scheduled again, so the activity finishes here
        // instead of resuming with a dead timer; a new instance makes a new Timer in onCreate.
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        this.finish();
    }
    @Override
    protected void onDestroy() {
        // doUnbindService checks mIsBound, so a back button press that already unbound does not
        // unbind a second time here.
        super.onDestroy();
        doUnbindService();
    }

    //блок установки параметров сервиса

    boolean mIsBound = true;
    /**
     * True from onServiceConnected until onServiceDisconnected or onPause; onResume binds only
     * while it is false.
     */
    boolean mIsBounding = false;
    private BluetoothLeService mBluetoothLeService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The callback is attached before OpenBLE, so anything the service reports after
            // opening reaches cbBLEServ.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ); //подключаем callback
            if (mBluetoothLeService != null) { //блок обеспесения существования сервиса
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

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; mBluetoothLeService stays null
     * until onServiceConnected runs.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes the BLE link before unbinding and clears mIsBound, so later calls from onDestroy or
     * cb_Finish do nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Runs on the Timer thread, so it only posts message 0 to handler_tim instead of touching
     * views.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    //интерфейсы обратного вызовочерез кнопку
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBackCommand(int idelem, int command)
        {
        }
        @Override
        public void callingBack(int idelem, int val)
        {
            int addr;
            if( idelem == 35){ //здесь сохранения !!!!
                addr = 3575;
                //запись в бл
                SendReqSaveParam(addr, val);
                //изменяем состояние
                GlobalParam.param[35].SetState(1);
                //обновляем отображение
                RefreshStateParam();
                ProtectFiltPumpEn_disp(anim);
            }
            else if(idelem == 29){ //здесь сохранения !!!!
                addr = 3570;
                //запись в бл
                SendReqSaveParam(addr, val);
                //изменяем состояние
                GlobalParam.param[29].SetState(1);
                //обновляем отображение
                RefreshStateParam();
                DolivEn_disp(anim);
            }
            else if(idelem == 28){ //здесь сохранения !!!!
                addr = 3560;
                //запись в бл
                SendReqSaveParam(addr, val);
                //изменяем состояние
                GlobalParam.param[28].SetState(1);
                //обновляем отображение
                RefreshStateParam();
                DolivAverage_disp(anim);
            }
            else if(idelem == 36){ //здесь сохранения !!!!
                addr = 3576;
                //запись в бл
                SendReqSaveParam(addr, val);
                //изменяем состояние
                GlobalParam.param[36].SetState(1);
                //обновляем отображение
                RefreshStateParam();
                DolivDur_disp(anim);
            }
            else if(idelem == 37){ //здесь сохранения !!!!
                addr = 3577;
                //запись в бл
                SendReqSaveParam(addr, val);
                //изменяем состояние
                GlobalParam.param[37].SetState(1);
                //обновляем отображение
                RefreshStateParam();
                DolivPause_disp(anim);
            }
            else if(idelem == 38){ //здесь сохранения !!!!
                addr = 3578;
                //запись в бл
                SendReqSaveParam(addr, val);
                //изменяем состояние
                GlobalParam.param[38].SetState(1);
                //обновляем отображение
                RefreshStateParam();
                HeatPrior_disp(anim);
            }
        }
        @Override
        public void callingBackGoto(int idelem)
        {
        }
        @Override
        public void callingBackString(int idelem, byte[] str)
        {
        }
    }
}
