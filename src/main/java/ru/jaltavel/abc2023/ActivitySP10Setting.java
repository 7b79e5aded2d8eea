/*
 * Runs the settings screen for the BLE device picked earlier. It binds to BluetoothLeService,
 * decodes each status packet the service delivers into GlobalParam.param entries 21 (load), 22
 * (pool volume) and 23 (display brightness), and draws each entry as a value, a placeholder or a
 * spinning wait icon. When the user edits a row, BtnParamStringCallback sends a write packet and
 * sets that entry's state to 1, so the row spins until later packets arrive. A 100 ms timer shows
 * the parameter list once the service reports a connection. Each exit path calls doUnbindService,
 * which closes BLE and releases the connection.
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

public class ActivitySP10Setting extends AppCompatActivity {

    public final String TAG = "ActivitySP10Setting";

    /**
     * Minimum accepted packet length. ParsingAnswerServer reads up to index 30, so 31 bytes are
     * needed; the value is also published as GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 31;
    /**
     * Published as GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes to the service
     * as the answer length it waits for after a write.
     */
    private static final int LEN_WAIT_WRITE = 1;

    // TimerTask/////////////////////////////////////////////////////////////////////
    private Timer timer;
    /**
     * Runs on the Timer's background thread, so it only posts an empty message; handler_tim then
     * runs TimerTick on the main thread, where views may be changed.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
    private Handler handler_tim;
    //////////////////////////////////////////////////////////////////////////////////

    private BluetoothLeService mBluetoothLeService;
    /**
     * Set by the service through cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    private String mDeviceAddress;
    private String mDeviceName;

    private TextView mTextView ;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private LinearLayout LL_SP10Setting_List; // Список Параметров

    private boolean flDelayRefreshStatus;  // Флаг отложенного обновления отображения после записи значения

    /**
     * Installed on the service in onServiceConnected; the service uses it to pass raw packets,
     * request a close, and report the icon state (0, 1 or 2).
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }
        @Override
        public void cb_Finish() {
            // Unbinding first also closes BLE through CloseBLE before the activity ends.
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int val) {
            IconConnectStateDisp(val);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    /**
     * mAnimation holds the looping connection animation; anim and anim_small are reloaded on every
     * RefreshStateParam call.
     */
    AnimationDrawable mAnimation;
    Animation anim = null;
    Animation anim_small = null;

    /**
     * Registered through the static BtnParamStringCBInit in onCreate; the ids it tests must match
     * the ids passed to the BtnParamString constructors there.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackCommand(int id, int val) { }
        @Override
        public void callingBackString(int id, byte [] str) { }

        // BtnParamString callback
        @Override
        public void callingBack(int id, int val) {
            // Each row id maps to a device address: 22 to 3110, 21 to 3250, 23 to 200. State 1
            // marks the write as pending, so the redraw shows the spinner for that row.
            if( id == 22 ) {
                SendReqSaveParam(3110, val);  // Объем бассейна
                GlobalParam.param[22].SetState(1);
                RefreshStateParam();
                // RefreshStateParam has just loaded a new anim and redrawn all rows; this call
                // redraws the edited row with that same new anim.
                PoolValBass_disp(anim);  // Объем бассейна
            } else if( id == 21 ) {
                SendReqSaveParam(3250, val);  // Нагрузка
                GlobalParam.param[21].SetState(1);
                RefreshStateParam();
                PoolLoad_disp(anim);  // Нагрузка
            } else if( id == 23 ) {
                SendReqSaveParam(200, val);  // BL-BR
                GlobalParam.param[23].SetState(1);
                RefreshStateParam();
                PoolBL_BR_disp(anim);  // BL-BR
            }
        }
        // BtnParamString callbackGoto
        @Override
        public void callingBackGoto(int id) {
            // Ids 27 and 11 open other screens; the service connection is released before the new
            // activity starts.
            if( id == 27 ) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Setting.this, ActivitySP10FiltDoliv.class);
                startActivity(intent);
            }
            else if( id == 11 ) {
                doUnbindService();
                Intent intent = new Intent(ActivitySP10Setting.this, ActivitySP10StatLog.class);
                startActivity(intent);
            }
            else if( id == 201 ) {  // первый запуск
                try {
                    Dialog dialog = new Dialog(ActivitySP10Setting.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_first_start);
                    Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
                    Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);
                    dialog.show();
                    button_confirm_no.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try{ dialog.cancel(); }
                            catch (Exception e2){}
                        }});
                    button_confirm_yes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try{ SendReqSaveParam(181, 0); dialog.cancel(); }
                            catch (Exception e2){}
                        }});
                    ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
                    IB_Back.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try{ dialog.cancel(); }
                            catch (Exception e2){}
                        }
                    });
                }
                catch (Exception e) {}
            }
        }
    }

    private BtnParamString btnParStrVolBass;  // Объем бассейна
    private BtnParamString btnParStrLoadBass;  // Нагрузка бассейна
    private BtnParamString btnParStrGoFiltDoliv;  // перейти
    private BtnParamString btnParStrGoDosingInfo;  // перейти
    private BtnParamString btnParStrFirstStart;  // перейти
    private BtnParamString btnParStrBL_BR;  // BL-BR

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);

        // These GlobalParam values are shared with other code, and SendReqSaveParam reads
        // LEN_WAIT_WRITE_CURR back, so they are set before any write can be queued.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;

        // TimerTask/////////////////////////////////////////////////////////////////////
        handler_tim = new Handler(){
            public void handleMessage(Message msg) {
            TimerTick();
            }
        };
        timer = new Timer();
        // First tick fires at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);
        //////////////////////////////////////////////////////////////////////////////////

        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Exposes the selected address to other code through GlobalParam.
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // The first int argument is the row id that the callback dispatches on; the load row also
        // gets the GlobalParam.LoadPool strings.
        btnParStrVolBass = new BtnParamString(this, 22, "Объем бассейна:", 2);
        btnParStrLoadBass = new BtnParamString(this, 21, "Нагрузка:", 19, GlobalParam.LoadPool);
        btnParStrGoFiltDoliv = new BtnParamString(this, 27, "ФИЛЬТРАЦИЯ И ДОЛИВ", 0);
        btnParStrGoDosingInfo = new BtnParamString(this, 11, "СТАТИСТИКА ДОЗАЦИИ", 0);
        btnParStrFirstStart = new BtnParamString(this, 201, "ПЕРВЫЙ ЗАПУСК", 0);
        btnParStrBL_BR = new BtnParamString(this, 23, "Яркость дисплея:", 2);

        // Список Параметров
        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrVolBass);
        LL_SP10Setting_List.addView(btnParStrLoadBass);
        LL_SP10Setting_List.addView(btnParStrGoFiltDoliv);
        LL_SP10Setting_List.addView(btnParStrGoDosingInfo);
        LL_SP10Setting_List.addView(btnParStrFirstStart);
        LL_SP10Setting_List.addView(btnParStrBL_BR);
        // Kept hidden until TimerTick finds the service connected.
        LL_SP10Setting_List.setVisibility(View.GONE);

        // The load value is an index into LoadPool; the max is set to the array length, and
        // PoolLoad_disp shows a placeholder for any index equal to or above that length.
        GlobalParam.param[21].SetValMin(0);  // Нагрузка
        GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Resets the state of every parameter through GlobalParam before the first draw; each row
        // shows its placeholder for any state other than 1 or 2.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        // Back Button
        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        // Exceptions during unbinding or navigation are swallowed, so a failed tap leaves the user
        // on this screen.
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10Setting.this, ActivitySP10ESC.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }  // onCreate

    /**
     * super is not called, so the activity is not finished here; leaving triggers onStop, which
     * calls finish.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(this, ActivitySP10ESC.class);
            startActivity(intent);
        } catch (Exception e) {  }
    }

    /**
     * Value 0 starts the looping connect animation, 1 shows the connecting image, 2 the connected
     * image; any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int val) {
        ImageView IV_SP10Setting_StateConnect = findViewById(R.id.IV_SP10Setting_StateConnect);
        if( val == 0 ) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground(); // Get the background, which has been compiled to an AnimationDrawable object.
            mAnimation.start(); // Start the animation (looped playback by default).
        } else if( val == 1 ) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if( val == 2 ) {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    // Обновить отображение Объема бассейна
    private void PoolValBass_disp(Animation anim) {
        // State 2 means a value is known and is shown as text; state 1 means a write is pending
        // and shows the spinner; any other state shows the "--.-" placeholder and stops the
        // spinner.
        if (GlobalParam.param[22].GetState() == 2) {  // Объем бассейна
            btnParStrVolBass.getTVParamVal().setText(GlobalParam.param[22].GetValStr()); // Заполняем Объем бассейна
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[22].GetState() == 1) {  // ждем команду Pool
            // Infinite repeat keeps the spinner turning until a later redraw clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {  // ждем ответ
            btnParStrVolBass.getTVParamVal().setText("--.-");
            btnParStrVolBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolBass.getIVParamVal_wait().clearAnimation();
        }
    }
    // Обновить отображение Нагрузка бассейна
    private void PoolLoad_disp(Animation anim) {
        if (GlobalParam.param[21].GetState() == 2) {  // Нагрузка
            // The value is shown as a LoadPool label, so a value of 2 shows LoadPool[2]; a
            // negative value or one at or past the array length shows "--.-".
            int load_idx = GlobalParam.param[21].GetVal();
            if (load_idx >= 0 && load_idx < GlobalParam.LoadPool.length)
                btnParStrLoadBass.getTVParamVal().setText(GlobalParam.LoadPool[load_idx]); // Заполняем Нагрузка бассейна
            else
                btnParStrLoadBass.getTVParamVal().setText("--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[21].GetState() == 1) {  // ждем команду Pool
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrLoadBass.getIVParamVal_wait().startAnimation(anim);
            btnParStrLoadBass.getTVParamVal().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {  // ждем ответ
            btnParStrLoadBass.getTVParamVal().setText("--.-");
            btnParStrLoadBass.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
        }
    }
    // Обновить отображение BL-BR -  Light Brightness
    private void PoolBL_BR_disp(Animation anim) {
        // Same three-state rule as the volume row, but the placeholder here is a single "-".
        if (GlobalParam.param[23].GetState() == 2) {  // BL-BR -  Яркость дисплея
            btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr()); // Заполняем Яркость дисплея
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
        else if (GlobalParam.param[23].GetState() == 1) {  // ждем команду Pool
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBL_BR.getIVParamVal_wait().startAnimation(anim);
            btnParStrBL_BR.getTVParamVal().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {  // ждем ответ
            btnParStrBL_BR.getTVParamVal().setText("-");
            btnParStrBL_BR.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Loads the rotate animations each time it runs, then redraws all three parameter rows from
     * their current GlobalParam state.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);
        PoolValBass_disp(anim);
        PoolLoad_disp(anim);
        PoolBL_BR_disp(anim);
    }

    // Отвравить запрос Сохранить значение Параметра – параметр, новое значение
    private void SendReqSaveParam(int addr_elem, int value) {
        byte []str_passw = GlobalParam.ble_password.getBytes();
        // Only the low 16 bits of value are sent. The password must be at least five bytes long,
        // or building the array throws ArrayIndexOutOfBoundsException.
        final byte data[] = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, str_passw[0], str_passw[1], str_passw[2], str_passw[3], str_passw[4], (byte)((addr_elem>>8)&0xFF), (byte)(addr_elem&0xFF), (byte)((value>>8)&0xFF), (byte)(value&0xFF)};
        if (mBluetoothLeService != null) {
            // The packet is queued only while the link is connected; otherwise it is dropped and
            // never resent.
            if( mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // The delay flag is set whenever the service exists, even if nothing was queued, so
            // the next received packet is not redrawn.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Called on the main thread every 100 ms; it only ever makes the list visible and never hides
     * it again.
     */
    void TimerTick() {
        if( (mBluetoothLeService != null) && (mBluetoothLeService.isConnected()) ) {
            LL_SP10Setting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called through the service callback with a raw packet; packets shorter than LEN_WAIT_READ
     * are ignored.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        byte b;

        int size_pack = rx_mess.length;
        if( size_pack < LEN_WAIT_READ )
            return;

        b = rx_mess[15];
        b = rx_mess[16];
        b = rx_mess[17];
        b = rx_mess[18];
        b = rx_mess[19];

        b = rx_mess[20];

        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        // The time text is built from bytes 10, 9 and 8, in that order, joined by colons.
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        // Заполняем параметры
        GlobalParam.param[22].SetVal(MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]) ); // Объем бассейна
        GlobalParam.param[22].SetValMin(MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]) );
        GlobalParam.param[22].SetValMax(MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]) );
        GlobalParam.param[21].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[27]) ); // Нагрузка
        GlobalParam.param[23].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[28]) ); // Яркость дисплея
        GlobalParam.param[23].SetValMin(MyConvert.ConvByteToInt((byte)0, rx_mess[29]) );
        GlobalParam.param[23].SetValMax(MyConvert.ConvByteToInt((byte)0, rx_mess[30]) );

        // With no write pending, every parameter state is reset through GlobalParam and all rows
        // are redrawn. The first packet after a write only clears the flag, so the edited row
        // keeps spinning until the packet after it. This relies on the service field being set,
        // which holds while its callback is delivering packets.
        if( !mBluetoothLeService.isFlDelayRefreshStatus() ) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Stops the internal timers of the parameter rows; onStop calls it after cancelling this
     * screen's own timer.
     */
    private void btnFinish() {
        btnParStrVolBass.TimerCancel();
        btnParStrLoadBass.TimerCancel();
        btnParStrGoFiltDoliv.TimerCancel();
        btnParStrGoDosingInfo.TimerCancel();
        btnParStrBL_BR.TimerCancel();
    }

    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared in onPause, so each resume binds again; ResendResume restarts the
        // service's send queue if the service is already known.
        if (! mIsBounding)
            doBindService();
        if( mBluetoothLeService != null )
            mBluetoothLeService.ResendResume();
    }
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding makes the next onResume bind again; ResendPause holds the service's
        // send queue while the screen is in the background.
        fl_is_connected = false;
        mIsBounding = false;
        if( mBluetoothLeService != null )
            mBluetoothLeService.ResendPause();
    }
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot be scheduled again, and the activity finishes here,
        // so coming back creates a new instance that runs onCreate again.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so calling it here after an earlier unbind does
        // nothing.
        doUnbindService();
    }

    /**
     * mIsBound gates doUnbindService; mIsBounding is true only between onServiceConnected and
     * onServiceDisconnected or onPause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Gets the service through its LocalBinder, installs the callbacks before opening BLE so
        // that early packets reach ParsingAnswerServer, and then marks the connection as
        // established.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the service makes TimerTick, SendReqSaveParam and the lifecycle methods
            // skip service calls.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {  // Bind to LocalService.
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later,
        // asynchronously, in onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    void doUnbindService() {
        // Closes BLE before unbinding while the service is still reachable, then clears mIsBound,
        // so repeated calls from navigation, cb_Finish and onDestroy unbind only once.
        if (mIsBound) {
            if (mBluetoothLeService != null) mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);  // Detach existing connection.
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
}
