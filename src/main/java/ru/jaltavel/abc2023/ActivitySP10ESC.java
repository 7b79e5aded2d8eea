/*
 * Control screen for one selected Bluetooth LE device. It binds to BluetoothLeService and
 * registers a callback set; from each answer the service hands back it fills the time label, the
 * status strip and two passwords. A 100 ms Timer posts to a main-thread Handler, and each tick
 * reveals the four menu rows once the service reports a connection. The rows lead to the work,
 * settings and service screens, the last two behind a password dialog checked against values read
 * from the device, and to a dialog that renames the device. Each exit unbinds the service, which
 * also closes the BLE link, and onStop finishes the activity.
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ActivitySP10ESC extends AppCompatActivity  {

    public final String TAG = "ActivitySP10ESC";

    private StatusString mStatusString;
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Passwords taken from the latest parsed answer (bytes 21–24 and 25–28); until an answer is
     * parsed they keep their initial value.
     */
    private String pass_adj = "";
    private String pass_service = "";

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;
    private Timer timer;
    private Handler handler_tim;

    /**
     * Callbacks the service uses once SetInterfaceCB registers this object in onServiceConnected.
     * Answers go to ParsingAnswerServer, icon state changes go to IconConnectStateDisp, and
     * cb_Finish unbinds and closes this screen. cb_IsConn is left empty; the connection is instead
     * detected by TimerTick polling isConnected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }

        @Override
        public void cb_IsConn() { }

        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }
    };

    /**
     * Expected answer length for this device type: ParsingAnswerServer reads indices up to 28, so
     * an answer must hold at least 29 bytes. Both lengths are copied into GlobalParam in onCreate.
     */
    private static final int LEN_WAIT_READ = 29;
    private static final int LEN_WAIT_WRITE = 1;

    // флаг bindService
    boolean mIsBound = true;
    // флаг bindService
    boolean mIsBounding = false;
    /**
     * Never assigned in this class, so it is always 0 when passed as the last argument to
     * StatusString.StatusStringSP10.
     */
    private static int disinf_mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_esc);

        Log.v(TAG, "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Длина ответа для конкретного типа устройства
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        // These shared GlobalParam values are written in onCreate, which runs before onResume
        // binds the service.
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

        // The Handler is created on the main thread in onCreate, so TimerTick runs on the UI
        // thread even though the Timer fires on its own background thread, where touching views is
        // not allowed.
        handler_tim = new Handler() {
            public void handleMessage(Message mess) {
                TimerTick();
            }
        };
        timer = new Timer();
        // First tick at once, then every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Requires GlobalParam.BLE_Sel_Device to be set before this screen opens. The header name
        // comes from GetDeviceMyName for this address, with the advertised name passed in as well.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_SP10ESC_TopNamePool = findViewById(R.id.TV_SP10ESC_TopNamePool);
        TV_SP10ESC_TopNamePool.setText(mDeviceName);
        TextView TV_SP10ESC_TopAddrPool = findViewById(R.id.TV_SP10ESC_TopAddrPool);
        TV_SP10ESC_TopAddrPool.setText(mDeviceAddress);

        // Status strip that StatusStringSP10 fills on each answer and that onResume resets.
        mStatusString = new StatusString(this, 4);
        LinearLayout LL_SP10ESC_Status = findViewById(R.id.LL_SP10ESC_Status);
        LL_SP10ESC_Status.addView(mStatusString);

        // *********** установка обработчиков кнопок ***************
        // Работа
        final LinearLayout LL_SP10ESC_Item_Work = findViewById(R.id.LL_SP10ESC_Item_Work);
        // Установки
        final LinearLayout LL_SP10ESC_Item_Set = findViewById(R.id.LL_SP10ESC_Item_Set);
        // Сервис
        final LinearLayout LL_SP10ESC_Item_Service = findViewById(R.id.LL_SP10ESC_Item_Service);
        // Установить МОЕ имя устройства
        final LinearLayout LL_SP10ESC_Item_SetMyName = findViewById(R.id.LL_SP10ESC_Item_SetMyName);

        // Menu rows stay hidden until TimerTick sees a live connection; nothing in this class
        // hides them again afterwards.
        LL_SP10ESC_Item_Work.setVisibility(View.GONE);
        LL_SP10ESC_Item_Set.setVisibility(View.GONE);
        LL_SP10ESC_Item_Service.setVisibility(View.GONE);
        LL_SP10ESC_Item_SetMyName.setVisibility(View.GONE);

        LL_SP10ESC_Item_Work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Unbinding first closes the BLE link before the work screen starts. The empty
                    // catch swallows any failure, so a click may silently do nothing.
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10ESC.this, ActivitySP10Work.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        LL_SP10ESC_Item_Set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP10ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    // Keeps the soft keyboard shown so the password can be typed at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                dialog.cancel();
                            }
                            catch (Exception e) {
                            }
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);

                                // compareTo returning 0 means the typed text exactly equals the
                                // settings password from bytes 21–24 of the last answer, case
                                // included. On a match the link is closed and the settings screen
                                // opens; on a mismatch a toast is shown. Either way the dialog is
                                // dismissed afterwards.
                                if(pass_adj.compareTo(ET_dlg_input_password.getText().toString())==0) {
                                    doUnbindService();
                                    Intent intent = new Intent(ActivitySP10ESC.this, ActivitySP10Setting.class);
                                    startActivity(intent);
                                }
                                else {
                                    Toast.makeText(ActivitySP10ESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }

                                dialog.cancel();
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });

        LL_SP10ESC_Item_Service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP10ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                dialog.cancel();
                            }
                            catch (Exception e) {
                            }
                        }
                    });

                    Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);

                                // Same check as the settings dialog, but against the service
                                // password from bytes 25–28.
                                if(pass_service.compareTo(ET_dlg_input_password.getText().toString())==0) {
                                    doUnbindService();
                                    Intent intent = new Intent(ActivitySP10ESC.this, ActivitySP10Service.class);
                                    startActivity(intent);
                                }
                                else {
                                    Toast.makeText(ActivitySP10ESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }

                                dialog.cancel();
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });

        LL_SP10ESC_Item_SetMyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivitySP10ESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_my_name = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_my_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                dialog.cancel();
                            }
                            catch (Exception e) {
                            }
                        }
                    });

                    Button button_confirm_input_my_name = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_my_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                EditText ET_dlg_input_my_name = dialog.findViewById(R.id.ET_dlg_input_my_name);
                                // установка МОЕГО имени устройству
                                ActivityMainWin.SetDeviceMyName(mDeviceAddress, ET_dlg_input_my_name.getText().toString());
                                // The name is re-read through GetDeviceMyName after storing, so
                                // the header shows what lookup returns rather than the raw typed
                                // text.
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
                                // отображение в заголовке страницы нового имени
                                TextView TV_SP10ESC_TopNamePool = findViewById(R.id.TV_SP10ESC_TopNamePool);
                                TV_SP10ESC_TopNamePool.setText(mDeviceName);
                                dialog.cancel();
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });

        // *********** установка обработчиков кнопок ***************
        // кнопка Назад
        ImageButton IB_SP10ESC_Back = findViewById(R.id.IB_SP10ESC_Back);
        IB_SP10ESC_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Goes to the main list instead of only closing this screen; this activity
                    // then finishes itself in onStop.
                    doUnbindService();
                    Intent intent = new Intent(ActivitySP10ESC.this, ActivityMainWin.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySP10ESC.this, ActivityMainWin.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // управление отображением соединения в заголовке приложкухи
    private synchronized void IconConnectStateDisp(int state) {
        ImageView IV_SP10ESC_StateConnect = findViewById(R.id.IV_SP10ESC_StateConnect);
        // State 0 shows the looping connect animation, while 1 and 2 set static images; any other
        // value leaves the icon as it was. The cast requires anim_connect to be an animation-list
        // drawable.
        if( state==0 ) {
            IV_SP10ESC_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10ESC_StateConnect.getBackground();
            mAnimation.start();
        } else if( state==1 ) {
            IV_SP10ESC_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if( state==2 ) {
            IV_SP10ESC_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void SetDispParam()
    {
        ClearDispView();
    }

    void TimerTick()
    {
        // Polled every 100 ms, and does nothing until onServiceConnected has set
        // mBluetoothLeService. Setting VISIBLE again on later ticks leaves the rows unchanged, so
        // no flag tracks whether they are already shown.
        if( mBluetoothLeService != null ) {
            if (mBluetoothLeService.isConnected() == true) {
                final LinearLayout LL_SP10ESC_Item_Work = findViewById(R.id.LL_SP10ESC_Item_Work);
                final LinearLayout LL_SP10ESC_Item_Set = findViewById(R.id.LL_SP10ESC_Item_Set);
                final LinearLayout LL_SP10ESC_Item_Service = findViewById(R.id.LL_SP10ESC_Item_Service);
                final LinearLayout LL_SP10ESC_Item_SetMyName = findViewById(R.id.LL_SP10ESC_Item_SetMyName);

                LL_SP10ESC_Item_Work.setVisibility(View.VISIBLE);
                LL_SP10ESC_Item_Set.setVisibility(View.VISIBLE);
                LL_SP10ESC_Item_Service.setVisibility(View.VISIBLE);
                LL_SP10ESC_Item_SetMyName.setVisibility(View.VISIBLE);
            }
        }
    }

    // принят ответ сервера
    private void ParsingAnswerServer(byte[] rx_mess)
    {
        final int len = rx_mess.length;
        byte b1, b2, b3, b4, b5, b6, b7;

        // Fixed offsets: bytes 15–20 are the six status bytes for the status strip, with the
        // seventh slot fixed at 0. An answer shorter than 29 bytes makes this indexing throw.
        b1 = rx_mess[15];
        b2 = rx_mess[16];
        b3 = rx_mess[17];
        b4 = rx_mess[18];
        b5 = rx_mess[19];
        b6 = rx_mess[20];
        b7 = 0;

        TextView TV_SP10ESC_Time = findViewById(R.id.TV_SP10ESC_Time);
        // Three single bytes, each turned into text by ConvByteToStr, are joined with colons in
        // the order 10, 9, 8.
        TV_SP10ESC_Time.setText("" + MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Each password is built from four consecutive bytes and replaced on every answer, so the
        // dialogs check against the most recent values.
        pass_adj = MyConvert.ConvInPassword(rx_mess[21], rx_mess[22], rx_mess[23], rx_mess[24]);
        pass_service = MyConvert.ConvInPassword(rx_mess[25], rx_mess[26], rx_mess[27], rx_mess[28]);

        StatusString.StatusStringSP10(mStatusString, b1, b2, b3, b4, b5, b6, b7, disinf_mode);

        // The service flag suppresses GlobalParam.SetParamStateAllYes for exactly one answer: when
        // the flag is set it is cleared here, so the following answer calls SetParamStateAllYes
        // again. This assumes the service is still bound when the answer arrives.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false )
            GlobalParam.SetParamStateAllYes();
        else
            mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

    // очиста экрана
    public void ClearDispView() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // mIsBounding is cleared in onPause and set only in onServiceConnected, so each resume
        // after a pause binds again.
        if( mIsBounding == false) {
            // также слушаем из сервиса приходящие данные ...
            doBindService();
        }
        // On the first resume the bind is still pending and mBluetoothLeService is null, so only
        // later resumes restart the resend timer here.
        if( mBluetoothLeService != null ) {
            // будет запущен таймер повторных посылок в сервисе
            mBluetoothLeService.ResendResume();
        }
        if( mStatusString != null ) {
            mStatusString.resetState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Cleared so the next onResume binds the service again.
        mIsBounding = false;

        if( mBluetoothLeService != null ) {
            // останавливаем такймер повторных посылко
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled. finish() follows right after, so this instance
        // never needs it again; a new instance creates its own Timer in onCreate.
        timer.cancel();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guarded by mIsBound, so if a button already unbound the service this call does nothing.
        doUnbindService();

        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    // сервис
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder gives direct access to the service object. The callback set is
            // registered before OpenBLE, so answers from the newly opened link already have a
            // receiver.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if( mBluetoothLeService!=null )
                mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the connection is lost, not on unbindService; TimerTick and
            // onResume then see no service.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
        // mServiceConnection, not during this call.
        bindService(new Intent(ActivitySP10ESC.this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE );
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        // mIsBound starts as true and is cleared after the first unbind, so the service is unbound
        // once per bind even when several exits call this method.
        if( mIsBound ) {
            if( mBluetoothLeService!=null )
                // закрываем соединение
                mBluetoothLeService.CloseBLE();

            // отсоединяем сервис данных
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    // таймер
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's background thread and only posts an empty message, leaving all view
         * work to handler_tim.
         */
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
}
