/*
 * Drives one device screen where seven "forced mode" settings are shown and changed over Bluetooth
 * LE. The activity binds to BluetoothLeService, registers cbBLEServ, and opens the link. Each
 * incoming packet reaches ParsingAnswerServer, which decodes fixed byte offsets into entries of
 * the shared GlobalParam.param table and then redraws every button from that table. A selection on
 * a button goes through BtnParamStringCallback to SendReqSaveParam, which queues a 12-byte write
 * and marks the parameter as waiting (state 1) until a later packet refreshes it. A 100 ms timer
 * only reveals the list once the service reports a connection.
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

public class ActivitySP5ForseMode extends AppCompatActivity {
    /**
     * Highest byte index read in ParsingAnswerServer is 36, so an incoming packet must hold at
     * least 37 bytes, which equals this value; onCreate copies it into
     * GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 37;
    private static final int LEN_WAIT_WRITE = 1;
    private LinearLayout LL_SP5Setting_List;
    private TextView mTextView;
    private Handler handler_tim;
    AnimationDrawable mAnimation;
    public final String TAG = ActivitySP5ForseMode.class.getSimpleName();
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean fl_is_connected = false;
    /**
     * Null until onServiceConnected and reset to null in onServiceDisconnected; every access in
     * this class checks for null first, except ParsingAnswerServer, which is only reached through
     * the service's own callback.
     */
    private BluetoothLeService mBluetoothLeService;

    Animation anim;
    Animation anim_small;
    private Timer timer;
    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<>();

    // пропуск одного обновления статуса параметров
    private boolean flDelayRefreshStatus;

    /**
     * Each button is built with an id equal to its index in GlobalParam.param (79, 91, 92, 85, 86,
     * 87, 88); the display methods and the callback dispatch use those same numbers.
     */
    private BtnParamString btnParStrForseMode_pH;
    private BtnParamString btnParStrForseMode_Cu;
    private BtnParamString btnParStrForseMode_Ag;
    private BtnParamString btnParStrForseMode_FiltPump1;
    private BtnParamString btnParStrForseMode_FiltPump2;
    private BtnParamString btnParStrForseMode_Heater;
    private BtnParamString btnParStrForseMode_Doliv;

    /**
     * Runs on the Timer's background thread, so it only posts an empty message and leaves all view
     * work to handler_tim on the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read and write lengths and the characteristic UUID are stored in shared GlobalParam
        // fields here, before onResume binds the service.
        setContentView(R.layout.activity_sp5_setting);
        // сервис
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;

        // запуск обновления меток интерфейса
        handler_tim = new Handler(){
            // The no-argument Handler is tied to the looper of the thread that created it, the
            // main thread in onCreate, so TimerTick may touch views.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick fires at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // данные выбранного устройства
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Stored globally as the address of the device this screen works with.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);
        TV_SP5Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);
        TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

        // создание кнопок параметров
        btnParStrForseMode_pH = new BtnParamString(this, 79, "pH:", 19, GlobalParam.ForseMode_pH);
        // The fourth argument is passed unchanged to each button. The last argument is the label
        // array that both the button and the matching _disp method index with the parameter value.
        // Both filter pumps use ForseModeDouble; pH has its own array.
        btnParStrForseMode_Cu = new BtnParamString(this, 91, "Cu:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Ag = new BtnParamString(this, 92, "Ag:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_FiltPump1 = new BtnParamString(this, 85, "Фильт.насос1:", 19, GlobalParam.ForseModeDouble);
        btnParStrForseMode_FiltPump2 = new BtnParamString(this, 86, "Фильт.насос2:", 19, GlobalParam.ForseModeDouble);
        btnParStrForseMode_Heater = new BtnParamString(this, 87, "Нагрев:", 19, GlobalParam.ForseMode);
        btnParStrForseMode_Doliv = new BtnParamString(this, 88, "Долив:", 19, GlobalParam.ForseMode);

        // Views appear in the order of the addView calls below; the whole list stays hidden until
        // TimerTick sees a live connection.
        LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
        LL_SP5Setting_List.addView(btnParStrForseMode_pH);
        LL_SP5Setting_List.addView(btnParStrForseMode_Cu);
        LL_SP5Setting_List.addView(btnParStrForseMode_Ag);
        LL_SP5Setting_List.addView(btnParStrForseMode_FiltPump1);
        LL_SP5Setting_List.addView(btnParStrForseMode_FiltPump2);
        LL_SP5Setting_List.addView(btnParStrForseMode_Heater);
        LL_SP5Setting_List.addView(btnParStrForseMode_Doliv);
        // скрываем до подключения к устройству
        LL_SP5Setting_List.setVisibility(LinearLayout.GONE);

        // Задаем границы
        GlobalParam.param[79].SetValMin( 0 ); GlobalParam.param[79].SetValMax( GlobalParam.ForseMode_pH.length );
        // Each parameter is bounded from 0 up to the length of the label array used to show it, so
        // the limits follow the arrays if they change.
        GlobalParam.param[91].SetValMin( 0 ); GlobalParam.param[91].SetValMax( GlobalParam.ForseMode.length );
        GlobalParam.param[92].SetValMin( 0 ); GlobalParam.param[92].SetValMax( GlobalParam.ForseMode.length );
        GlobalParam.param[85].SetValMin( 0 ); GlobalParam.param[85].SetValMax( GlobalParam.ForseModeDouble.length );
        GlobalParam.param[86].SetValMin( 0 ); GlobalParam.param[86].SetValMax( GlobalParam.ForseModeDouble.length );
        GlobalParam.param[87].SetValMin( 0 ); GlobalParam.param[87].SetValMax( GlobalParam.ForseMode.length );
        GlobalParam.param[88].SetValMin( 0 ); GlobalParam.param[88].SetValMax( GlobalParam.ForseMode.length );
        // Добавляем интерфейс к кнопке
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback() );
        // Gives the buttons an initial state, which RefreshStateParam renders before the first
        // packet arrives.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // задаем слушатель для кнопки возврата
        ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
        // Unbinds, which also closes the BLE link, before opening ActivitySP5Service; any
        // exception is swallowed, so a failed unbind also skips the navigation.
        IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP5ForseMode.this, ActivitySP5Service.class);
                    startActivity(intent);
                } catch (Exception exception) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back moves to ActivitySP5Service instead of simply
        // popping this screen; onStop then finishes this activity.
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySP5Service.class);
            startActivity(intent);
        } catch (Exception exception) {
        }
    }

    /**
     * Maps the service's connection code to the status icon: 0 starts the animated anim_connect
     * drawable, 1 shows connecting, 2 shows is_connect, and any other value leaves the icon
     * unchanged.
     */
    private synchronized void IconConnectStateDisp(int state){
        ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);
        if (state == 0){
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
            mAnimation.start();
        }else if(state == 1) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }else if(state == 2) {
            IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void ForseMode_pH_disp(Animation anim){
        // Same three-way pattern in every _disp method: state 2 shows the label indexed by the
        // value, state 1 hides the text and spins the wait icon forever, and any other state shows
        // "---". In state 2, GetVal must be a valid index into the label array, or the lookup
        // throws.
        if(GlobalParam.param[79].GetState() == 2){
            btnParStrForseMode_pH.getTVParamVal().setText(GlobalParam.ForseMode_pH[GlobalParam.param[79].GetVal()]);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[79].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_pH.getTVParamVal().setVisibility(TextView.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(ImageView.VISIBLE);
        }else{
            btnParStrForseMode_pH.getTVParamVal().setText("---");
            btnParStrForseMode_pH.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_pH.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Cu_disp(Animation anim){
        if(GlobalParam.param[91].GetState() == 2){
            // Prefixes the copper current (param 149) with "A" and two spaces. For example, a
            // current string "1.5" and mode index 0 give "1.5A  " followed by ForseMode[0].
            btnParStrForseMode_Cu.getTVParamVal().setText(""+GlobalParam.param[149].GetValStr() + "A  "+GlobalParam.ForseMode[GlobalParam.param[91].GetVal()]);
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[91].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Cu.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(TextView.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(ImageView.VISIBLE);
        }else{
            btnParStrForseMode_Cu.getTVParamVal().setText("---");
            btnParStrForseMode_Cu.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_Cu.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_Cu.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Ag_disp(Animation anim){
        if(GlobalParam.param[92].GetState() == 2){
            // Same layout as Cu, but with the silver current from param 150.
            btnParStrForseMode_Ag.getTVParamVal().setText(""+GlobalParam.param[150].GetValStr()+"A  "+GlobalParam.ForseMode[GlobalParam.param[92].GetVal()]);
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[92].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Ag.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(TextView.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(ImageView.VISIBLE);
        }else{
            btnParStrForseMode_Ag.getTVParamVal().setText("---");
            btnParStrForseMode_Ag.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_Ag.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_Ag.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_FiltPump1_disp(Animation anim){
        if(GlobalParam.param[85].GetState() == 2){
            // Shows the pump 1 load current (param 26) in front of the label from ForseModeDouble.
            btnParStrForseMode_FiltPump1.getTVParamVal().setText(""+GlobalParam.param[26].GetValStr()+"A  "+GlobalParam.ForseModeDouble[GlobalParam.param[85].GetVal()]);
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[85].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(TextView.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(ImageView.VISIBLE);
        }else{
            btnParStrForseMode_FiltPump1.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump1.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_FiltPump1.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_FiltPump2_disp(Animation anim){
        if(GlobalParam.param[86].GetState() == 2){
            // Shows only the ForseModeDouble label, without a current prefix.
            btnParStrForseMode_FiltPump2.getTVParamVal().setText(GlobalParam.ForseModeDouble[GlobalParam.param[86].GetVal()]);
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[86].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(TextView.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(ImageView.VISIBLE);
        }else{
            btnParStrForseMode_FiltPump2.getTVParamVal().setText("---");
            btnParStrForseMode_FiltPump2.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_FiltPump2.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Heater_disp(Animation anim){
        if(GlobalParam.param[87].GetState() == 2){
            btnParStrForseMode_Heater.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[87].GetVal()]);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[87].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Heater.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(TextView.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(ImageView.VISIBLE);
        }else{
            btnParStrForseMode_Heater.getTVParamVal().setText("---");
            btnParStrForseMode_Heater.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_Heater.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_Heater.getIVParamVal_wait().clearAnimation();
        }
    }

    private void ForseMode_Doliv_disp(Animation anim){
        if(GlobalParam.param[88].GetState() == 2){
            btnParStrForseMode_Doliv.getTVParamVal().setText(GlobalParam.ForseMode[GlobalParam.param[88].GetVal()]);
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().clearAnimation();
        }else if(GlobalParam.param[88].GetState() == 1){
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().startAnimation(anim);
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(TextView.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(ImageView.VISIBLE);
        }else{
            btnParStrForseMode_Doliv.getTVParamVal().setText("---");
            btnParStrForseMode_Doliv.getTVParamVal().setVisibility(TextView.VISIBLE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().setVisibility(ImageView.GONE);
            btnParStrForseMode_Doliv.getIVParamVal_wait().clearAnimation();
        }
    }

    private void RefreshStateParam(){
        // Both animations are reloaded on every refresh; only anim is passed to the display
        // methods.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        ForseMode_pH_disp(anim);
        ForseMode_Cu_disp(anim);
        ForseMode_Ag_disp(anim);
        ForseMode_FiltPump1_disp(anim);
        ForseMode_FiltPump2_disp(anim);
        ForseMode_Heater_disp(anim);
        ForseMode_Doliv_disp(anim);
    }

    /**
     * Builds the 12-byte write request: byte 0 is the device code, bytes 1 and 2 are command and
     * source (both 0), bytes 3–7 hold the password, bytes 8–9 the address, and bytes 10–11 the
     * value.
     */
    private void SendReqSaveParam(int addr_elem, int value){
        // отправка данных с сохранением в еепром модуля
        byte data[] = new byte[12];
        // Only the first five bytes of the password are copied; a password shorter than five bytes
        // throws ArrayIndexOutOfBoundsException at indexing.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        // код прикладного пакета
        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        // код команды
        data[1] = 0x00;
        // код источника запроса
        data[2] = 0x00;
        // пароль чслами
        data[3] = str_passw[0];
        data[4] = str_passw[1];
        data[5] = str_passw[2];
        data[6] = str_passw[3];
        data[7] = str_passw[4];
        // адрес запроса
        data[8] = (byte)((addr_elem >> 8) & 0xFF);
        // Address is written high byte first; for example 3360 = 0x0D20 gives data[8] = 0x0D and
        // data[9] = 0x20.
        data[9] = (byte)(addr_elem & 0xFF);
        // значение запроса
        data[10] = (byte)((value >> 8) & 0xFF);
        // Value is written high byte first as well; only its low 16 bits are kept, so 0x1_0002
        // goes out as 0x0002.
        data[11] = (byte)(value & 0xFF);
        // The request is queued only while the link reports STATE_CONNECTED; when disconnected it
        // is dropped without retry.
        if(mBluetoothLeService != null){
            if(mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED){
                // отправляем в очередь запросов
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when nothing was queued. The next parsed packet then skips its state
            // refresh, which keeps the spinner from being replaced by a reading taken before the
            // write.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    void TimerTick(){
        // Only ever makes the list visible; a later disconnect does not hide it again.
        if((mBluetoothLeService != null) && (mBluetoothLeService.isConnected())){
            // показываем список параметров после подключения
            LL_SP5Setting_List.setVisibility(LinearLayout.VISIBLE);
        }
    }

    // Обработка входящего пакета
    private void ParsingAnswerServer(byte[] rx_mess) {
        // разбираем для отображения данных
        int rx_len = rx_mess.length;

        // Packet layout as decoded below. Bytes 8–10 are the clock. Bytes 22–28 are one unsigned
        // byte per mode (pH, Cu, Ag, pump 1, pump 2, heater, top-up). Bytes 29–36 are four signed
        // 16-bit currents (pump 1, pump 2, Cu, Ag), each as a byte pair passed to
        // ConvByteToSignInt. Both pump-mode bytes are reduced by 1 to get a zero-based index into
        // ForseModeDouble; for example a received 2 becomes index 1.
        byte byte0 = rx_mess[15];
        byte byte1 = rx_mess[16];
        byte byte2 = rx_mess[17];
        byte byte3 = rx_mess[18];
        byte byte4 = rx_mess[19];
        byte byte5 = rx_mess[20];

        TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
        // Joins bytes 10, 9 and 8 with colons, in that descending order.
        final String str_time = MyConvert.ConvByteToStr(rx_mess[10]) + ":"
                + MyConvert.ConvByteToStr(rx_mess[9]) + ":"
                + MyConvert.ConvByteToStr(rx_mess[8]);
        TV_SP5Setting_Time.setText(str_time);

        // 3360 - 22 : Ф/ф. Режим pH
        GlobalParam.param[79].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
        // 3391 - 23 : Ф/ф. Режим Медь
        GlobalParam.param[91].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));
        // 3392 - 24 : Ф/ф. Режим Серебро
        GlobalParam.param[92].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[24]));

        // 3401 - 25 : Ф/ф. Двойной режим 1
        GlobalParam.param[85].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[25]) - 1);
        // 3402 - 26 : Ф/ф. Двойной режим 2
        GlobalParam.param[86].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[26]) - 1);

        // 3410 - 27 : Ф/ф. Режим Нагрев
        GlobalParam.param[87].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[27]));
        // 3411 - 28 : Ф/ф. Режим Долив
        GlobalParam.param[88].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[28]));

        // 26    29-30   I нагрузки фильтр. насос 1
        GlobalParam.param[26].SetVal(MyConvert.ConvByteToSignInt(rx_mess[29], rx_mess[30]));
        // 27    31-32   I нагрузки фильтр. насос 2
        GlobalParam.param[27].SetVal(MyConvert.ConvByteToSignInt(rx_mess[31], rx_mess[32]));

        // Ток Cu
        GlobalParam.param[149].SetVal(MyConvert.ConvByteToSignInt(rx_mess[33], rx_mess[34]));
        // Ток Ag
        GlobalParam.param[150].SetVal(MyConvert.ConvByteToSignInt(rx_mess[35], rx_mess[36]));

        // Обновляем статус параметров если нет защиты
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false){
            // Values are always stored, but states are promoted and redrawn only when no write is
            // pending. A write therefore costs exactly one skipped refresh: the packet after
            // SendReqSaveParam clears the flag, and the one after that redraws.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }else{
            // Clearing here means the skip applies to a single packet, however many writes were
            // queued before it.
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    private void btnFinish(){
        // Stops each button's own timer; called from onStop so no button timer outlives the
        // screen.
        btnParStrForseMode_pH.TimerCancel();
        btnParStrForseMode_Cu.TimerCancel();
        btnParStrForseMode_Ag.TimerCancel();
        btnParStrForseMode_FiltPump1.TimerCancel();
        btnParStrForseMode_FiltPump2.TimerCancel();
        btnParStrForseMode_Heater.TimerCancel();
        btnParStrForseMode_Doliv.TimerCancel();
    }

    /**************************************************************************
     * Процедуры для работы BLE
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is true only between onServiceConnected and onPause or
        // onServiceDisconnected, so every resume after a pause calls bindService again.
        if( ! mIsBounding){
            doBindService();
        }
        if(mBluetoothLeService != null) {
            // Lets the service resume its request queue when the binding from a previous resume
            // still holds the service reference.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding here forces a fresh bind on the next onResume.
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // The timer cannot be restarted after cancel, and finish() below ends the activity, so
        // leaving the screen always destroys it rather than keeping it for a later return.
        timer.cancel();
        btnFinish();
        Log.v(TAG,"onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds if still bound; after the back button or cb_Finish this does nothing, because
        // mIsBound is already false.
        doUnbindService();
    }

    void doBindService() {
        // mIsBound is set right after the request, before onServiceConnected delivers the service.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // Guards against a second unbindService call, which Android rejects with
        // IllegalArgumentException for a connection that is no longer bound.
        if (mIsBound) {
            if(mBluetoothLeService != null) {
                // закрываем соединение
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    boolean mIsBound = true;
    boolean mIsBounding = false;
    /**
     * Callback set handed to the service in onServiceConnected; these are the only entry points
     * through which the service drives this screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){
        @Override
        public void cb_SendToParse(byte[] cb_data){

            // Every packet delivered here goes straight to parsing; the length checks are left to
            // the service side.
            ParsingAnswerServer(cb_data);
        }

        @Override
        public void cb_Finish(){
            // Lets the service close this screen; the link is closed and unbound before finishing.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int cb_state){
            IconConnectStateDisp(cb_state);
        }

        @Override
        public void cb_IsConn(){
            // Recorded but not read by the display; visibility is driven by
            // mBluetoothLeService.isConnected() in TimerTick instead.
            fl_is_connected = true;
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE, so packets and icon updates from the new
            // link already reach this activity.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                // открываем BLE-соединение
                mBluetoothLeService.OpenBLE();
            }
            // Marks the binding live, so onResume does not bind a second time.
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes TimerTick and SendReqSaveParam skip all service calls
            // until the next bind.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    /*****************************************************************
     * Обработка интерфейсных кнопок параметров принудительного режима
     **/
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack( int rx_id, int rx_sel){
            int val_send=0;
            // Dispatches on the button id. Each branch sends the selection to a fixed device
            // address (3360, 3391, 3392, 3401, 3402, 3410 or 3411), sets that parameter to state
            // 1, and redraws it so the spinner shows until a later packet confirms. An id outside
            // the seven does nothing.
            if(rx_id == 79){
                // режим pH
                // отправляем
                val_send = rx_sel;
                SendReqSaveParam(3360, val_send);
                // меняем статус параметра
                GlobalParam.param[79].SetState(1);
                RefreshStateParam();
                ForseMode_pH_disp(anim);
            }else if(rx_id == 91){
                // режим Cu
                // отправляем
                val_send = rx_sel;
                SendReqSaveParam(3391, val_send);
                // меняем статус параметра
                GlobalParam.param[91].SetState(1);
                RefreshStateParam();
                ForseMode_Cu_disp(anim);
            }else if(rx_id == 92){
                // режим Ag
                // отправляем
                val_send = rx_sel;
                SendReqSaveParam(3392, val_send);
                // меняем статус параметра
                GlobalParam.param[92].SetState(1);
                RefreshStateParam();
                ForseMode_Ag_disp(anim);
            }else if(rx_id == 85){
                // режим Фильтр Насос 1
                // отправляем
                val_send = 1 + rx_sel;
                // Adds 1 to the selection before sending, the inverse of the minus 1 in
                // ParsingAnswerServer; for example selecting index 0 sends 1, and a returned 1
                // maps back to index 0.
                SendReqSaveParam(3401, val_send);
                // меняем статус параметра
                GlobalParam.param[85].SetState(1);
                RefreshStateParam();
                ForseMode_FiltPump1_disp(anim);
            }else if(rx_id == 86){
                // режим Фильтр Насос 2
                // отправляем
                val_send = 1 + rx_sel;
                SendReqSaveParam(3402, val_send);
                // меняем статус параметра
                GlobalParam.param[86].SetState(1);
                RefreshStateParam();
                ForseMode_FiltPump2_disp(anim);
            }else if(rx_id == 87){
                // Нагрев
                // отправляем
                val_send = rx_sel;
                SendReqSaveParam(3410, val_send);
                // меняем статус параметра
                GlobalParam.param[87].SetState(1);
                RefreshStateParam();
                ForseMode_Heater_disp(anim);
            }else if(rx_id == 88){
                // Долив
                // отправляем
                val_send = rx_sel;
                SendReqSaveParam(3411, val_send);
                // меняем статус параметра
                GlobalParam.param[88].SetState(1);
                RefreshStateParam();
                ForseMode_Doliv_disp(anim);
            }
        }
        @Override
        public void callingBackString(int id, byte strNum[]){
        }
        @Override
        public void callingBackGoto(int id){ }
        @Override
        public void callingBackCommand(int id, int cmd){ }
    }
}
