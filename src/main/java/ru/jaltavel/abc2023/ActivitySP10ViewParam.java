/*
 * Shows and edits a single on/off device parameter (index 157) over BLE. onCreate publishes this
 * screen's reply lengths and characteristic into GlobalParam, builds the parameter button and
 * starts a 100 ms timer whose ticks reveal the hidden list once the service reports a connection.
 * onResume binds BluetoothLeService, and its callbacks hand each received frame to
 * ParsingAnswerServer, which updates the clock text and the parameter value. A user edit goes
 * through BtnParamStringCallback to SendReqSaveParam, which queues a write frame and keeps the
 * parameter in its waiting state until a later status frame refreshes it.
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

public class ActivitySP10ViewParam extends AppCompatActivity
{
    public final String TAG = "ActivitySP10ViewParam";

    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    private boolean fl_is_connected = false;

    private Timer timer;

    AnimationDrawable mAnimation;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    Animation anim, anim_small;

    private BtnParamString btnParStrViev_pH_En;

    private boolean flDelayRefreshStatus;

    private Handler handler_tim;  //обработчик сообщений, таймер
    private LinearLayout LL_SP10Setting_List;

    private TextView mTextView;
    /**
     * Smallest frame ParsingAnswerServer accepts: it reads indices up to 22, so 23 bytes is the
     * shortest frame holding byte 22; also published as the global read length.
     */
    private static  final int LEN_WAIT_READ = 23;
    private static  final int LEN_WAIT_WRITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sp10_setting);

        // Set before the service is bound, so the service picks up this screen's reply lengths and
        // characteristic when it opens BLE.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR =  SampleGattAttributes.UUID_CHARACT_ACON_WIN_VIEW_PARAM;

        //---------------------------------------------------------------------
        //Запуск таймера
        //---------------------------------------------------------------------
        handler_tim = new Handler() {//обработчик сообщений, таймер
            // The Handler is created on the main thread and uses its looper, so TimerTick runs on
            // the UI thread even though the Timer fires on its own thread.
            public void handleMessage(Message msg)  {
                TimerTick(); } //задача по таймеру
        };
        timer = new Timer();
        // Fires at once and then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //---------------------------------------------------------------------

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        //----------------------------------------------
        //содание массива кнопок для управления параметрами
        //----------------------------------------------
        btnParStrViev_pH_En = new BtnParamString(this, 157,
                                            "Отображ. pH:", 19, GlobalParam.OnOffStr);

        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        // The button is tied to parameter 157, the same index read in Viev_pH_En_disp and matched
        // in callingBack; its choices come from OnOffStr.
        LL_SP10Setting_List.addView(btnParStrViev_pH_En);

        // Stays hidden until TimerTick sees a connected service.
        LL_SP10Setting_List.setVisibility(View.GONE);

        //----------------------------------------------
        //Cоздание экземпляра класс для интерейса BtnParam для возврата в Activity результатов
        // от компонент BtnParam...
        //----------------------------------------------
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Edits made on the button are reported to callingBack on this instance.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        //----------------------------------------------
        //установка всем параметрам статуса принят
        //----------------------------------------------
        GlobalParam.SetParamStateAllRCV();

        //----------------------------------------------
        //Установка статуса принятия параметров в кнопки УП для картинок ожидания
        //----------------------------------------------
        RefreshStateParam();
//===============================================================
        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        // Unbinds (closing BLE first) and opens the service screen; any exception is caught and
        // ignored, so the tap does nothing further in that case.
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10ViewParam.this, ActivitySP10Service.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }
//===============================================================
    @Override
    public void onBackPressed()
    {
        // Same path as the on-screen back button, instead of the default finish.
        try
        {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySP10Service.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
        }
    }
//===============================================================
    //остановка экземпляра класса ввода параметра в кнопке BtnParam возвращающего данные в вызывающий Activity
    private void btnFinish()
    {
        // Stops the button's own timer; called from onStop so it does not outlive the screen.
        btnParStrViev_pH_En.TimerCancel();
    }

//===============================================================
    //Изображение состояния подключения- отключения к устройству
    private synchronized void  IconConnectStateDisp(int mode)
    {
        // Mode 0 starts the animated drawable, 1 and 2 set static images, and any other value
        // leaves the icon unchanged. Synchronized because the service callback cb_IconState drives
        // it.
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        if( mode==0 )
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if( mode==1 )
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if( mode==2 )
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }


//===============================================================
    private void Viev_pH_En_disp(Animation anim)
    {
        // State 2 shows the value as text, with a range check: val 1 with a two-entry OnOffStr
        // shows OnOffStr[1], while val 5 or -1 shows "---".
        if (GlobalParam.param[157].GetState() == 2) {
            int val = GlobalParam.param[157].GetVal();
            if (val >= 0 && val < GlobalParam.OnOffStr.length) {
                btnParStrViev_pH_En.getTVParamVal().setText(GlobalParam.OnOffStr[val]);
            } else {
                btnParStrViev_pH_En.getTVParamVal().setText("---");
            }
            btnParStrViev_pH_En.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrViev_pH_En.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[157].GetState() == 1) {
            // Repeats without end; only the other two branches stop it through clearAnimation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrViev_pH_En.getIVParamVal_wait().startAnimation(anim);

            btnParStrViev_pH_En.getTVParamVal().setVisibility(View.GONE);
            btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrViev_pH_En.getTVParamVal().setText("---");
            btnParStrViev_pH_En.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrViev_pH_En.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrViev_pH_En.getIVParamVal_wait().clearAnimation();
        }
    }

//==============================================================
    //Обобщенное обновление отображения состояния PARAM
    private void RefreshStateParam()
    {
        //анимация для кнопок управления
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // Both animations are reloaded on each refresh, and the display method gets the large
        // rotation.
        Viev_pH_En_disp(anim);
    }

//==============================================================
        //Передача команды в СП10 на сохранение параметра
    private void SendReqSaveParam( int  addr_elem, int value)
    {
        // Frame: device code, two zero bytes, the first five bytes of the password, then address
        // and value each as big-endian 16 bits. Example: addr 3340 = 0x0D0C gives 0x0D, 0x0C;
        // value 1 gives 0x00, 0x01; 12 bytes in all. A password shorter than five bytes throws
        // ArrayIndexOutOfBoundsException here.
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte str_passw0 =  str_passw[0];
        byte str_passw1 =  str_passw[1];
        byte str_passw2 =  str_passw[2];
        byte str_passw3 =  str_passw[3];
        byte str_passw4 =  str_passw[4];
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0,
                str_passw0, str_passw1, str_passw2, str_passw3, str_passw4,
                (byte)((addr_elem >> 8)&0xFF), (byte)(addr_elem&0xFF),
                (byte)((value >> 8)&0xFF), (byte)(value&0xFF)
        };

        if( mBluetoothLeService != null )
        {
            if( mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
            {
                // Queued only while the link reports STATE_CONNECTED; passes the write-reply
                // length and the write queue type.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5,  GlobalParam.LEN_WAIT_WRITE_CURR,
                                                            MyResendControl.QUEUE_TYPE_BLE_WRITE);        //len_req_reply не используется, при записи
            }

            // Set even when nothing was queued, so the next status frame skips one refresh in
            // ParsingAnswerServer and the waiting state is not overwritten at once.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam()
    {
    }
//--------------------------------------------------------------------------
//таймер
//--------------------------------------------------------------------------
class UpdateTimeTask extends TimerTask
{
    public void run() {
        // Runs on the Timer thread and only posts a message; the view work happens in handler_tim.
        handler_tim.sendEmptyMessage(0);
    }
}

//--------------------------------------------------------------------------
    void TimerTick()    //Обработка по таймеру
    {
        // Null until onServiceConnected runs. The list is only ever made visible here, never
        // hidden again.
        if(mBluetoothLeService != null)
        {
            if(mBluetoothLeService.isConnected())
            {
                LL_SP10Setting_List.setVisibility(View.VISIBLE);
            }
        }
    }

//--------------------------------------------------------------------------
//Указатель на программный интерфейс BluetoothLeService
BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ()
{
    // Each frame the service receives arrives here and is parsed on this screen.
    public void cb_SendToParse(final byte[] rx_mess)
    {
        ParsingAnswerServer(rx_mess);
    }

    public void cb_Finish()
    {
        // Unbinds (closing BLE) and closes the screen when the service asks to finish.
        doUnbindService();

        finish();
    }

        //Изображение состояния подключения/ отключения к устройству
    public void cb_IconState(final int state)
    {
        // Forwards the service's connection state code to the icon (0, 1 or 2).
        IconConnectStateDisp(state);
    }

    public void cb_IsConn()
    {
        fl_is_connected = true;
    }
};
//---------------------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * True only between onServiceConnected and onPause or a disconnect; onResume binds again
     * whenever it is false. mIsBound separately guards doUnbindService.
     */
    boolean mIsBounding = false;
//---------------------------------------------------------------------------------------
    //Вызывается при остановке работы Activity, но не обязательно вызывается доUnbindService
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(TAG,"onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding makes the next onResume bind again; pending resends are paused
        // meanwhile.
        fl_is_connected = false;
        mIsBounding = false;
        if( mBluetoothLeService != null)
        {
            mBluetoothLeService.ResendPause();
        }
    }
//--------------------------------------------------------------------------
    // Code to manage ServiceConnection lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast relies on the service returning its LocalBinder in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            //=======  Указатель на программный интерфейс
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            //=======
            if (mBluetoothLeService != null)
            {
                // The callback was installed just before, so frames and icon states produced once
                // OpenBLE starts reach this activity.
                mBluetoothLeService.OpenBLE();
            }

            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Dropping the reference makes the null checks in TimerTick, SendReqSaveParam and the
            // lifecycle methods skip the service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
//--------------------------------------------------------------------------
    void doUnbindService()
    {
        // unbindService on a connection that is no longer registered throws
        // IllegalArgumentException, so the flag lets it run once per bind.
        if (mIsBound)
        {
            if (mBluetoothLeService != null)
            {
                //--- закрываем BLE.......................
                mBluetoothLeService.CloseBLE();
            }

            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG,"doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v(TAG,"onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if(!mIsBounding) { //Если пришли сюда из перехода не при онСтоп то ничего не восстановится! То тогда заново
                           // созданим соединение с сервисом для blutooth
            doBindService();
        }
        if( mBluetoothLeService != null) {mBluetoothLeService.ResendResume();} //при неудаче соединения mBluetoothLeService может быть еще нулл!
    }
    //--------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();
        // A cancelled Timer cannot be scheduled again; the screen is finished right after, and
        // onDestroy then unbinds.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }
//---------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }
//---------------------------------------------------------------------------------------
void doBindService()
{
    Intent bindIntent = new Intent(this, BluetoothLeService.class);
    // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
    // onServiceConnected, so mBluetoothLeService can still be null right after this call.
    bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
    Log.v(TAG,"doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

}
//--------------------------------------------------------------------------

    //-----------------------------------------------------------------------
    //Обработка сообщений от сервера
    //-----------------------------------------------------------------------
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        int mess_len;

        // Null or short frames are ignored, so every index read below exists.
        if (rx_mess == null) {
            return;
        }
        mess_len = rx_mess.length;
        if (mess_len < LEN_WAIT_READ) {
            return;
        }
        String stmess = String.format("mess_len = %d", mess_len);
        Log.v(TAG, stmess + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        byte time_calibr_sec= rx_mess[15];
        byte time_calibr_min= rx_mess[16];
        byte time_calibr_hour= rx_mess[17];
        byte time_work_sec= rx_mess[18];
        byte time_work_min= rx_mess[19];
        byte time_work_hour= rx_mess[20];
        //Время
        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // Shown as byte 10 : byte 9 : byte 8, so byte 8 is the last field on screen.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])
                + ":" + MyConvert.ConvByteToStr(rx_mess[9])
                + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        //значение параметра отображения pH
        GlobalParam.param[157].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));

        //после записи параметра одно обновление статуса пропускается
        if (!mBluetoothLeService.isFlDelayRefreshStatus())
        {
            // Normally every parameter is marked and redrawn; right after a write, the flag set in
            // SendReqSaveParam makes one frame skip this and clears the flag, so the spinner stays
            // until the following frame.
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else
        {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }
//---------------------------------------------------------------------------------------
//интерфейс и класс для возврата в Activity результатов от компонент BtnParam...
//---------------------------------------------------------------------------------------
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString
    {
        public void callingBack(int id_pr, int val)
        {
            // Only parameter 157 is handled; its value is written to element address 3340.
            if( id_pr == 157 )
            {
                SendReqSaveParam(3340, val);
                // Set after queuing the write, then redrawn so the wait image replaces the old
                // value.
                GlobalParam.param[157].SetState(1); //оповестим все кнопки начать мигать
                RefreshStateParam();                //Установили в состояние snd- перерисуем
                Viev_pH_En_disp(anim);
            }
        }
        //Метод заглушка
        public void callingBackGoto(int id_pr) {}
        //Метод заглушка
        public void callingBackString(int id_pr, byte[] val) {}
        //Метод заглушка
        public void callingBackCommand(int id_pr, int val)
        {
        }
}
//---------------------------------------------------------------------------------------

}
