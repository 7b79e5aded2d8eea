/*
 * Drives the screen for one Bluetooth LE device: it binds to BluetoothLeService, receives status
 * packets through the cbBLEServ callback, and shows the device clock, a status line and a
 * connection icon from them. A 100 ms Timer posts to handler_tim, so TimerTick runs on the main
 * thread, where it reveals the hidden menu items once the service reports a connection. Each
 * packet also carries the two passwords that gate the settings and service screens. Every exit
 * from the screen calls doUnbindService before starting the next activity, and mIsBound turns any
 * repeated unbind into a no-op.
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

public class ActivitySPBLESC extends AppCompatActivity {

    public final String TAG = "ActivitySPBLESC";
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    private Timer timer;
    private Handler handler_tim;
    Animation anim;
    Animation anim_small;
    AnimationDrawable mAnimation;
    private StatusString mStatusString;
    private String pass_adj = "";
    private String pass_service = "";
    /**
     * Copied into GlobalParam in onCreate, which runs before onResume binds the service, so the
     * shared values are already in place when the service starts working for this screen.
     */
    private static final int LEN_WAIT_READ = 35;
    private static final int LEN_WAIT_WRITE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spbl_esc);

        Log.v(TAG, "onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        // These GlobalParam fields are shared state that the service and other screens can read,
        // so they must be set before doBindService is reached in onResume.
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

        // Created on the main thread in onCreate, so handleMessage runs on the main thread;
        // TimerTick touches views and must not run on the Timer's own thread.
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick(); //Вызываем функцию по таймеру
            }
        };
        timer = new Timer();
        // The first tick fires immediately (delay 0), then every 100 ms until onStop cancels the
        // timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        //      Дополнительное имя берем из настроек, если нет то из меню передачи
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

            TextView TV_SPBLESC_TopNamePool = findViewById(R.id.TV_SPBLESC_TopNamePool);
            TV_SPBLESC_TopNamePool.setText(mDeviceName);

        TextView TV_SPBLESC_TopAddrPool = findViewById(R.id.TV_SPBLESC_TopAddrPool);
        TV_SPBLESC_TopAddrPool.setText(mDeviceAddress);

        mStatusString = new StatusString(this, 1);
        LinearLayout LL_SPBLESC_Status = findViewById(R.id.LL_SPBLESC_Status);
        LL_SPBLESC_Status.addView(mStatusString);

        final LinearLayout LL_SPBLESC_Item_Work = findViewById(R.id.LL_SPBLESC_Item_Work);
        final LinearLayout LL_SPBLESC_Item_Basslight = findViewById(R.id.LL_SPBLESC_Item_Basslight);
        final LinearLayout LL_SPBLESC_Item_Attract = findViewById(R.id.LL_SPBLESC_Item_Attract);
        final LinearLayout LL_SPBLESC_Item_Set = findViewById(R.id.LL_SPBLESC_Item_Set);
        final LinearLayout LL_SPBLESC_Item_Service = findViewById(R.id.LL_SPBLESC_Item_Service);
        final LinearLayout LL_SPBLESC_Item_SetMyName = findViewById(R.id.LL_SPBLESC_Item_SetMyName);
        // All menu items start hidden and stay hidden until a TimerTick finds a bound service that
        // reports it is connected.
        LL_SPBLESC_Item_Work.setVisibility(View.GONE);
        LL_SPBLESC_Item_Basslight.setVisibility(View.GONE);
        LL_SPBLESC_Item_Attract.setVisibility(View.GONE);
        LL_SPBLESC_Item_Set.setVisibility(View.GONE);
        LL_SPBLESC_Item_Service.setVisibility(View.GONE);
        LL_SPBLESC_Item_SetMyName.setVisibility(View.GONE);

        LL_SPBLESC_Item_Work.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Unbinding first makes doUnbindService call CloseBLE on the service before
                    // the next screen starts.
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLESC.this, ActivitySPBLWork.class);
                    startActivity(intent);
                } catch (Exception ex) {}
            }
        });

        LL_SPBLESC_Item_Basslight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLESC.this, ActivitySPBLESCBasslight.class);
                    startActivity(intent);
                } catch (Exception ex) {}
            }
        });

        LL_SPBLESC_Item_Attract.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLESC.this, ActivitySPBLESCAttract.class);
                    startActivity(intent);
                } catch (Exception ex) {}
            }
        });

        LL_SPBLESC_Item_Set.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                try {
                    // Вывод диалога ввода пароля настроек
                    final Dialog dialog = new Dialog(ActivitySPBLESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    // Keeps the soft keyboard open so the password can be typed at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                     IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) {}
                        }
                    });

                    final Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick (View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // compareTo returning 0 means an exact, case-sensitive match
                                // against pass_adj, which the latest parsed packet set from bytes
                                // 26 to 29.
                                if (pass_adj.compareTo(ET_dlg_input_password.getText().toString()) == 0) {
                                    doUnbindService();
                                    Intent intent = new Intent(ActivitySPBLESC.this, ActivitySPBLSetting.class);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ActivitySPBLESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }
                                // The dialog is closed whether or not the password matched, so a
                                // retry has to reopen it from the menu item.
                                dialog.cancel();
                            } catch (Exception ex) {}
                        }
                    });
                } catch (Exception ex) {}
            }
        });

        LL_SPBLESC_Item_Service.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                try {
                    // Вывод диалога ввода пароля сервиса
                    final Dialog dialog = new Dialog(ActivitySPBLESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_in_password);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_password = dialog.findViewById(R.id.IB_Back_input_password);
                    IB_Back_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) {}
                        }
                    });

                    final Button button_confirm_input_password = dialog.findViewById(R.id.button_confirm_input_password);
                    button_confirm_input_password.setOnClickListener(new View.OnClickListener() {
                        public void onClick (View v) {
                            try {
                                EditText ET_dlg_input_password = dialog.findViewById(R.id.ET_dlg_input_password);
                                // Same check as the settings dialog, but against pass_service,
                                // taken from bytes 30 to 33 of the latest packet.
                                if (pass_service.compareTo(ET_dlg_input_password.getText().toString()) == 0) {
                                    doUnbindService();
                                    Intent intent = new Intent(ActivitySPBLESC.this, ActivitySPBLService.class);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ActivitySPBLESC.this, "неверный пароль!!!", Toast.LENGTH_SHORT).show();
                                }
                                dialog.cancel();
                            } catch (Exception ex) {}
                        }
                    });
                } catch (Exception ex) {}
            }
        });

        LL_SPBLESC_Item_SetMyName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(ActivitySPBLESC.this, R.style.DialogStyle);
                    dialog.setContentView(R.layout.dialog_set_my_name);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                    ImageButton IB_Back_input_my_name = dialog.findViewById(R.id.IB_Back_input_my_name);
                    IB_Back_input_my_name.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) {
                            }
                        }
                    });

                    final Button button_confirm_input_my_name = dialog.findViewById(R.id.button_confirm_input_my_name);
                    button_confirm_input_my_name.setOnClickListener(new View.OnClickListener() {
                        public void onClick (View v) {
                            try {
                                EditText ET_dlg_input_my_name = dialog.findViewById(R.id.ET_dlg_input_my_name);
                                // The new name is saved first and then read back through the same
                                // lookup used in onCreate, so the header shows whatever that
                                // lookup now returns for this address.
                                ActivityMainWin.SetDeviceMyName(mDeviceAddress, ET_dlg_input_my_name.getText().toString());
                                mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
                                TextView TV_SPBLESC_TopNamePool = (TextView) ActivitySPBLESC.this.findViewById(R.id.TV_SPBLESC_TopNamePool);
                                TV_SPBLESC_TopNamePool.setText(mDeviceName);
                                dialog.cancel();
                            } catch (Exception ex) {}
                        }
                    });
                } catch (Exception ex) {}
            }
        });

        ImageButton IB_SPBLESC_Back = findViewById(R.id.IB_SPBLESC_Back);
        IB_SPBLESC_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLESC.this, ActivityMainWin.class);
                    startActivity(intent);
                } catch (Exception ex) {}
            }
        });

    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySPBLESC.this, ActivityMainWin.class);
            startActivity(intent);
        } catch (Exception ex) {}
    }

    //Подключаем callback - сервиса

    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        // Every packet the service hands over goes straight to ParsingAnswerServer, which updates
        // the views and the stored passwords.
        public void cb_SendToParse(final byte[] data ) {
            ParsingAnswerServer(data); //парсим пакет
        }

        // The service can close this screen itself; unbinding happens before finish so the
        // connection is released first.
        public void cb_Finish() {
            doUnbindService();
            ActivitySPBLESC.this.finish();
        }

        public void cb_IsConn() {
        }

        public void cb_IconState(final int state_icon) {
            IconConnectStateDisp(state_icon);
        }
    };

    /**
     * State 0 shows the animated connect drawable and starts it, 1 shows the connecting image, 2
     * shows the connected image; any other value leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int icon_conn) {
        ImageView IV_SPBLESC_StateConnect = findViewById(R.id.IV_SPBLESC_StateConnect);

        if (icon_conn == 0) {
            IV_SPBLESC_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLESC_StateConnect.getBackground();
            mAnimation.start();
        } else if (icon_conn == 1) {
            IV_SPBLESC_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (icon_conn == 2) {
            IV_SPBLESC_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    private void SetDispParam() {
        ClearDispView();
    }

    /**
     * Returns early while the service is not yet bound. Because it only ever sets items to
     * VISIBLE, once the items are revealed nothing in this class hides them again, even after a
     * later disconnect.
     */
    void TimerTick() {
        if (mBluetoothLeService == null) return;
        if (mBluetoothLeService.isConnected() == true) {
            final LinearLayout LL_SPBLESC_Item_Work = findViewById(R.id.LL_SPBLESC_Item_Work);
            final LinearLayout LL_SPBLESC_Item_Basslight = findViewById(R.id.LL_SPBLESC_Item_Basslight);
            final LinearLayout LL_SPBLESC_Item_Attract = findViewById(R.id.LL_SPBLESC_Item_Attract);
            final LinearLayout LL_SPBLESC_Item_Set = findViewById(R.id.LL_SPBLESC_Item_Set);
            final LinearLayout LL_SPBLESC_Item_Service = findViewById(R.id.LL_SPBLESC_Item_Service);
            final LinearLayout LL_SPBLESC_Item_SetMyName = findViewById(R.id.LL_SPBLESC_Item_SetMyName);
            LL_SPBLESC_Item_Work.setVisibility(View.VISIBLE);
            LL_SPBLESC_Item_Basslight.setVisibility(View.VISIBLE);
            LL_SPBLESC_Item_Attract.setVisibility(View.VISIBLE);
            LL_SPBLESC_Item_Set.setVisibility(View.VISIBLE);
            LL_SPBLESC_Item_Service.setVisibility(View.VISIBLE);
            LL_SPBLESC_Item_SetMyName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * rx_mess must hold at least 34 bytes, since indices up to 33 are read; a shorter array throws
     * on the first out-of-range index.
     */
    private void ParsingAnswerServer(final byte[] rx_mess) {
        int len_mess = rx_mess.length;

        // Bytes 15 to 24 are read as ten separate status values and passed together to
        // StatusStringSPBL for the status line.
        byte inv = rx_mess[15];
        byte chrg = rx_mess[16];
        byte line = rx_mess[17];
        byte kz = rx_mess[18];
        byte ventscrn = rx_mess[19];
        byte plug = rx_mess[20];
        byte time_start = rx_mess[21];
        byte time_start_rever = rx_mess[22];
        byte temp = rx_mess[23];
        byte not_cmd = rx_mess[24];

        TextView TV_SPBLESC_Time = findViewById(R.id.TV_SPBLESC_Time);
        // The clock is built from byte 10 first, then byte 9, then byte 8, each converted by
        // ConvByteToStr and joined with colons.
        TV_SPBLESC_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Both passwords are replaced on every packet, so each dialog checks against the value
        // from the most recent packet.
        pass_adj = MyConvert.ConvInPassword(rx_mess[26], rx_mess[27], rx_mess[28], rx_mess[29]);
        pass_service = MyConvert.ConvInPassword(rx_mess[30], rx_mess[31], rx_mess[32], rx_mess[33]);

        StatusString.StatusStringSPBL(mStatusString, inv, chrg, line, kz, ventscrn, plug, time_start, time_start_rever, temp, not_cmd);

        // The flag lets the service skip exactly one global refresh. For example, with the flag
        // set, the first packet only clears it and the second packet calls SetParamStateAllYes.
        if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    public void ClearDispView() {
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is cleared in onPause and set only in onServiceConnected, so every resume
        // after a pause calls doBindService again.
        if (mIsBounding == false) {
            doBindService();
        }
        // On the first resume this is skipped: bindService returns before onServiceConnected runs,
        // so mBluetoothLeService is still null, and OpenBLE in onServiceConnected starts the link
        // instead.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
       }
        if (mStatusString != null) {
            // The status line is reset on each resume, so it shows fresh state until the next
            // packet is parsed.
            mStatusString.resetState();
        }
    }

    /**
     * mIsBound guards doUnbindService against unbinding twice, and mIsBounding records whether
     * onServiceConnected has run since the last pause.
     */
    boolean mIsBound = true;
    boolean mIsBounding = false;
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared here so that the next onResume binds again.
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            // Called only when the service is bound, so the service hears about the pause only
            // while it is attached to this screen.
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is created only in onCreate and cannot be rescheduled once cancelled, so
        // finish follows to keep a stopped instance from coming back without a running tick.
        timer.cancel();

        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If a navigation handler has already unbound, mIsBound is false and this call does
        // nothing.
        doUnbindService();
        Log.v(TAG, "onDestroy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast to LocalBinder works only for an in-process binding to BluetoothLeService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The callback is registered before OpenBLE, so the service already holds this
            // screen's callback when the link is opened.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes TimerTick return early and lets the next resume bind
            // again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running. The binding is asynchronous,
        // and the service reference arrives later in onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class),mServiceConnection, Context.BIND_AUTO_CREATE );
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // CloseBLE runs only if the service is still attached; unbindService is called
                // either way while mIsBound is true.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound  = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Runs on the Timer's background thread, so it only posts an empty message and leaves
            // all view work to handler_tim on the main thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

}
