/*
 * Shows and edits eight paired lower and upper limits (pH, Cl, Rx and tC) of the selected device
 * over BLE, using a bound BluetoothLeService. onResume binds the service; onServiceConnected
 * registers cbBLEServ and opens the link, and every answer arrives through cb_SendToParse in
 * ParsingAnswerServer, which stores the values in GlobalParam.param[56..63] and redraws the rows.
 * When the user sets a value in a row, BtnParamStringCallback.callingBack sends a 12-byte write
 * frame, marks that parameter as waiting and redraws. A 100 ms timer reveals the list once the
 * service reports a connection. The service's delayed-refresh flag ties write and parse together:
 * a write sets it, and the next answer then leaves the displayed states untouched.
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

public class ActivityACCBandSet extends AppCompatActivity {

    public final String TAG = "ActivityACCBandSet";

    /**
     * Smallest answer length ParsingAnswerServer accepts. The highest byte it reads is index 69,
     * so 70 bytes is exactly enough; onCreate also copies this value into
     * GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ = 70;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR in onCreate and read back from there when
     * SendReqSaveParam queues a write.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Eight row controls. Each is built with an id from 56 to 63, and that id is also its index
     * into GlobalParam.param and the id_str value that callingBack receives.
     */
    private BtnParamString btnParStrBandSet_pH_min;
    private BtnParamString btnParStrBandSet_pH_max;
    private BtnParamString btnParStrBandSet_Cl_min;
    private BtnParamString btnParStrBandSet_Cl_max;
    private BtnParamString btnParStrBandSet_Rx_min;
    private BtnParamString btnParStrBandSet_Rx_max;
    private BtnParamString btnParStrBandSet_T_min;
    private BtnParamString btnParStrBandSet_T_max;

    /**
     * Holds the eight rows. It starts hidden, and TimerTick shows it once the service reports a
     * connection; nothing in this class hides it again.
     */
    private LinearLayout LL_ACCSetting_List;

    /**
     * Rotation animation reloaded by every RefreshStateParam call. One instance is shared by all
     * rows that are in the waiting state.
     */
    Animation anim;
    Animation anim_small;

    private int check_pos;
    private TextView mTextView;
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Kept so the connecting animation started by IconConnectStateDisp for state 0 stays
     * referenced.
     */
    AnimationDrawable mAnimation;		// анимация иконки состояния соединения

    /**
     * Timer and handler_tim form the periodic tick: the Timer thread posts an empty message and
     * handler_tim runs TimerTick on the thread that created it. onStop cancels the timer.
     */
    private Timer timer;
    private Handler handler_tim;
    private boolean flDelayRefreshStatus;
    /**
     * Set by cb_IsConn when the service reports a connection, and cleared again in onPause.
     */
    private boolean fl_is_connected = false;						// состояние: соединен с сервером или нет (Право на запрос/запись)

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();					// массив check-box

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so most uses test it
     * first.
     */
    private BluetoothLeService mBluetoothLeService;


    // функция обратного вызова сервиса по BLE
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {

        // Service callback: a raw answer from the device, handed unchanged to the parser.
        @Override
        public void cb_SendToParse(byte[] rx_mess) {			// Прием ответа от сервера
            ParsingAnswerServer(rx_mess);
        }

        // The service asks this screen to close, so the binding is released before the activity
        // finishes.
        @Override
        public void cb_Finish() {									// Уничтожение объекта
            doUnbindService();
            finish();
        }

        // The state code is passed through to IconConnectStateDisp, which maps 0, 1 and 2 to
        // icons.
        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);						// Вывод иконки состояния соединения по BLE в верхней части окна
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;							// Можно делать запросы/записи
        }
    };

    // -----------------------------------------------------------------------------
    // активация сервиса BLE и регистрация его интерфейса
    // -----------------------------------------------------------------------------
    boolean mIsBound = true;
    /**
     * mIsBounding is true only between onServiceConnected and either a disconnect or onPause, so
     * every onResume after a pause binds again. mIsBound is set by doBindService and cleared by
     * doUnbindService, and it guards the unbind call.
     */
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // The callbacks are registered before OpenBLE, so answers produced by opening the link
        // already reach this activity.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) rawBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);								// регистрация интерфейса в BluetoothLeService

            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }
        public void onServiceDisconnected(ComponentName classname) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_setting);

        // Shared globals read elsewhere, for example SendReqSaveParam reads LEN_WAIT_WRITE_CURR.
        // They are set here so this screen's answer length, write length and characteristic take
        // effect before any exchange.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR    = SampleGattAttributes.UUID_CHARACT_ACON_WIN_BAND_SET;

        // timer
        handler_tim = new Handler() {
            // The no-argument Handler is tied to the looper of the thread that runs onCreate, the
            // main thread. That lets TimerTick change views even though the Timer fires on its own
            // thread.
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Fires immediately and then every 100 ms until onStop cancels it.
        timer.schedule(new UpdateTimeTask(), 0, 100);			// управление таймером на заданное время или постоянно

        // GlobalParam.BLE_Sel_Device must be set before this activity starts. Its address is shown
        // in the header and stored as currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_ACCSetting_TopNamePool = findViewById(R.id.TV_ACCSetting_TopNamePool);				// вывод наименования бассейна
        TV_ACCSetting_TopNamePool.setText(mDeviceName);
        TextView TV_ACCSetting_TopAddrPool = findViewById(R.id.TV_ACCSetting_TopAddrPool);				// вывод адреса бассейна
        TV_ACCSetting_TopAddrPool.setText(mDeviceAddress);


        // The second argument links each row to GlobalParam.param[id] and to the id_str that
        // callingBack receives, so these numbers must match the indices used in the display
        // methods and in ParsingAnswerServer.
        btnParStrBandSet_pH_min = new BtnParamString(this, 56,  "pH уст. мин:",     2);
        btnParStrBandSet_pH_max = new BtnParamString(this, 57,  "pH уст. макс:",    2);
        btnParStrBandSet_Cl_min = new BtnParamString(this, 58,  "Cl уст. мин:",    2);
        btnParStrBandSet_Cl_max = new BtnParamString(this, 59,  "Cl уст. макс:",    2);
        btnParStrBandSet_Rx_min = new BtnParamString(this, 60,  "Rx уст. мин:",    2);
        btnParStrBandSet_Rx_max = new BtnParamString(this, 61,  "Rx уст. макс:",   2);
        btnParStrBandSet_T_min =  new BtnParamString(this, 62,  "tC уст. мин:",     2);
        btnParStrBandSet_T_max =  new BtnParamString(this, 63,  "tC уст. макс:",    2);

        LL_ACCSetting_List = findViewById(R.id.LL_ACCSetting_List);  //передаем в LinearLayout, куда будем добавлять кнопки
        LL_ACCSetting_List.addView(btnParStrBandSet_pH_min);
        LL_ACCSetting_List.addView(btnParStrBandSet_pH_max);
        LL_ACCSetting_List.addView(btnParStrBandSet_Cl_min);
        LL_ACCSetting_List.addView(btnParStrBandSet_Cl_max);
        LL_ACCSetting_List.addView(btnParStrBandSet_Rx_min);
        LL_ACCSetting_List.addView(btnParStrBandSet_Rx_max);
        LL_ACCSetting_List.addView(btnParStrBandSet_T_min);
        LL_ACCSetting_List.addView(btnParStrBandSet_T_max);
        // Kept hidden until TimerTick sees a connected service.
        LL_ACCSetting_List.setVisibility(View.GONE);

        // Registered through a static method of BtnParamString, so values entered in any row reach
        // callingBack below.
        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Resets every parameter's state through GlobalParam and draws all rows once before any
        // answer has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_ACCSetting_Back = findViewById(R.id.IB_ACCSetting_Back);
        IB_ACCSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button unbinds, which also closes the BLE link, before opening
                // ActivityACCService. Any exception in these steps is swallowed.
                try {
                    doUnbindService();

                    Intent intent = new Intent(ActivityACCBandSet.this, ActivityACCService.class);
                    startActivity(intent);
                } catch (Exception e2) {

                }

            }
        });

    }

    @Override
    public void onBackPressed() {
        try {
            doUnbindService();

            Intent intent = new Intent(this, ActivityACCService.class);
            startActivity(intent);
        } catch (Exception e2) {

        }
    }


    // Вывод иконки состояния соединения по BLE в верхней части окна
    private synchronized void IconConnectStateDisp(int State) {
        // State 0 starts the looping connecting animation, 1 shows a static connecting image and 2
        // shows the connected image. Any other value leaves the icon as it was.
        ImageView IV_ACCSetting_StateConnect = findViewById(R.id.IV_ACCSetting_StateConnect);
        if (State == 0) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_ACCSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (State == 1) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (State == 2) {
            IV_ACCSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }

    }


    /**
     * Draws one row from GlobalParam.param[56]. State 2 shows the stored value text and stops the
     * spinner. State 1 hides the text and spins the shared animation. Any other state shows a
     * placeholder. The seven methods below follow the same pattern for indices 57 to 63.
     */
    private void BandSet_pH_min_disp(Animation anim) {
        if (GlobalParam.param[56].GetState() == 2) {
            btnParStrBandSet_pH_min.getTVParamVal().setText(GlobalParam.param[56].GetValStr());		// вывод значения параметра
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);					// показать значение параметра
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);					// уберем изображение бегущих шестеренок
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        } else if (GlobalParam.param[56].GetState() == 1) {
            // The repeat count is set on the shared animation each time, so the spinner runs until
            // a later redraw clears it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_min.getIVParamVal_wait().startAnimation(anim);						// запуск анимации - бегущие шестеренки
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.GONE);						// уберем значение параметра
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.VISIBLE);				// вывод изображение бегущих шестеренок
        } else {
            btnParStrBandSet_pH_min.getTVParamVal().setText("-.-");									// нет данных
            btnParStrBandSet_pH_min.getTVParamVal().setVisibility(View.VISIBLE);					// выводим значение параметра
            btnParStrBandSet_pH_min.getIVParamVal_wait().setVisibility(View.GONE);					// убираем изображение бегущих шестеренок
            btnParStrBandSet_pH_min.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        }

    }

    /**
     * Same three-way display as the pH minimum row, for index 57 with the "-.-" placeholder.
     */
    private void BandSet_pH_max_disp(Animation anim) {
        if (GlobalParam.param[57].GetState() == 2) {
            btnParStrBandSet_pH_max.getTVParamVal().setText(GlobalParam.param[57].GetValStr());		// вывод значения параметра
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);					// показать значение параметра
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);					// уберем изображение бегущих шестеренок
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        } else if (GlobalParam.param[57].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_pH_max.getIVParamVal_wait().startAnimation(anim);						// запуск анимации - бегущие шестеренки
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.GONE);						// уберем значение параметра
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.VISIBLE);				// вывод изображение бегущих шестеренок
        } else {
            btnParStrBandSet_pH_max.getTVParamVal().setText("-.-");									// нет данных
            btnParStrBandSet_pH_max.getTVParamVal().setVisibility(View.VISIBLE);					// выводим значение параметра
            btnParStrBandSet_pH_max.getIVParamVal_wait().setVisibility(View.GONE);					// убираем изображение бегущих шестеренок
            btnParStrBandSet_pH_max.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        }

    }

    /**
     * Same pattern for index 58, but with a "-.--" placeholder instead of the pH rows' "-.-".
     */
    private void BandSet_Cl_min_disp(Animation anim) {
        if (GlobalParam.param[58].GetState() == 2) {
            btnParStrBandSet_Cl_min.getTVParamVal().setText(GlobalParam.param[58].GetValStr());		// вывод значения параметра
            btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.VISIBLE);					// показать значение параметра
            btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.GONE);					// уберем изображение бегущих шестеренок
            btnParStrBandSet_Cl_min.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        } else if (GlobalParam.param[58].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Cl_min.getIVParamVal_wait().startAnimation(anim);						// запуск анимации - бегущие шестеренки
            btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.GONE);						// уберем значение параметра
            btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.VISIBLE);				// вывод изображение бегущих шестеренок
        } else {
            btnParStrBandSet_Cl_min.getTVParamVal().setText("-.--");								// нет данных
            btnParStrBandSet_Cl_min.getTVParamVal().setVisibility(View.VISIBLE);					// выводим значение параметра
            btnParStrBandSet_Cl_min.getIVParamVal_wait().setVisibility(View.GONE);					// убираем изображение бегущих шестеренок
            btnParStrBandSet_Cl_min.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        }

    }

    /**
     * Same pattern for index 59 with the "-.--" placeholder.
     */
    private void BandSet_Cl_max_disp(Animation anim) {
        if (GlobalParam.param[59].GetState() == 2) {
            btnParStrBandSet_Cl_max.getTVParamVal().setText(GlobalParam.param[59].GetValStr());		// вывод значения параметра
            btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.VISIBLE);					// показать значение параметра
            btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.GONE);					// уберем изображение бегущих шестеренок
            btnParStrBandSet_Cl_max.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        } else if (GlobalParam.param[59].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Cl_max.getIVParamVal_wait().startAnimation(anim);						// запуск анимации - бегущие шестеренки
            btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.GONE);						// уберем значение параметра
            btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.VISIBLE);				// вывод изображение бегущих шестеренок
        } else {
            btnParStrBandSet_Cl_max.getTVParamVal().setText("-.--");								// нет данных
            btnParStrBandSet_Cl_max.getTVParamVal().setVisibility(View.VISIBLE);					// выводим значение параметра
            btnParStrBandSet_Cl_max.getIVParamVal_wait().setVisibility(View.GONE);					// убираем изображение бегущих шестеренок
            btnParStrBandSet_Cl_max.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        }

    }

    /**
     * Same pattern for index 60; the Rx rows use "---" as their placeholder.
     */
    private void BandSet_Rx_min_disp(Animation anim) {
        if (GlobalParam.param[60].GetState() == 2) {
            btnParStrBandSet_Rx_min.getTVParamVal().setText(GlobalParam.param[60].GetValStr());		// вывод значения параметра
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.VISIBLE);					// показать значение параметра
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.GONE);					// уберем изображение бегущих шестеренок
            btnParStrBandSet_Rx_min.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        } else if (GlobalParam.param[60].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Rx_min.getIVParamVal_wait().startAnimation(anim);						// запуск анимации - бегущие шестеренки
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.GONE);						// уберем значение параметра
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.VISIBLE);				// вывод изображение бегущих шестеренок
        } else {
            btnParStrBandSet_Rx_min.getTVParamVal().setText("---");									// нет данных
            btnParStrBandSet_Rx_min.getTVParamVal().setVisibility(View.VISIBLE);					// выводим значение параметра
            btnParStrBandSet_Rx_min.getIVParamVal_wait().setVisibility(View.GONE);					// убираем изображение бегущих шестеренок
            btnParStrBandSet_Rx_min.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        }

    }

    /**
     * Same pattern for index 61 with the "---" placeholder.
     */
    private void BandSet_Rx_max_disp(Animation anim) {
        if (GlobalParam.param[61].GetState() == 2) {
            btnParStrBandSet_Rx_max.getTVParamVal().setText(GlobalParam.param[61].GetValStr());		// вывод значения параметра
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.VISIBLE);					// показать значение параметра
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.GONE);					// уберем изображение бегущих шестеренок
            btnParStrBandSet_Rx_max.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        } else if (GlobalParam.param[61].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_Rx_max.getIVParamVal_wait().startAnimation(anim);						// запуск анимации - бегущие шестеренки
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.GONE);						// уберем значение параметра
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.VISIBLE);				// вывод изображение бегущих шестеренок
        } else {
            btnParStrBandSet_Rx_max.getTVParamVal().setText("---");									// нет данных
            btnParStrBandSet_Rx_max.getTVParamVal().setVisibility(View.VISIBLE);					// выводим значение параметра
            btnParStrBandSet_Rx_max.getIVParamVal_wait().setVisibility(View.GONE);					// убираем изображение бегущих шестеренок
            btnParStrBandSet_Rx_max.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        }

    }

    /**
     * Same pattern for index 62 with the "-.--" placeholder.
     */
    private void BandSet_T_min_disp(Animation anim) {
        if (GlobalParam.param[62].GetState() == 2) {
            btnParStrBandSet_T_min.getTVParamVal().setText(GlobalParam.param[62].GetValStr());		// вывод значения параметра
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);						// показать значение параметра
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);					// уберем изображение бегущих шестеренок
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        } else if (GlobalParam.param[62].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_T_min.getIVParamVal_wait().startAnimation(anim);						// запуск анимации - бегущие шестеренки
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.GONE);						// уберем значение параметра
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.VISIBLE);				// вывод изображение бегущих шестеренок
        } else {
            btnParStrBandSet_T_min.getTVParamVal().setText("-.--");									// нет данных
            btnParStrBandSet_T_min.getTVParamVal().setVisibility(View.VISIBLE);						// выводим значение параметра
            btnParStrBandSet_T_min.getIVParamVal_wait().setVisibility(View.GONE);					// убираем изображение бегущих шестеренок
            btnParStrBandSet_T_min.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        }

    }

    /**
     * Same pattern for index 63 with the "-.--" placeholder.
     */
    private void BandSet_T_max_disp(Animation anim) {
        if (GlobalParam.param[63].GetState() == 2) {
            btnParStrBandSet_T_max.getTVParamVal().setText(GlobalParam.param[63].GetValStr());		// вывод значения параметра
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);						// показать значение параметра
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);					// уберем изображение бегущих шестеренок
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        } else if (GlobalParam.param[63].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrBandSet_T_max.getIVParamVal_wait().startAnimation(anim);						// запуск анимации - бегущие шестеренки
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.GONE);						// уберем значение параметра
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.VISIBLE);				// вывод изображение бегущих шестеренок
        } else {
            btnParStrBandSet_T_max.getTVParamVal().setText("-.--");									// нет данных
            btnParStrBandSet_T_max.getTVParamVal().setVisibility(View.VISIBLE);						// выводим значение параметра
            btnParStrBandSet_T_max.getIVParamVal_wait().setVisibility(View.GONE);					// убираем изображение бегущих шестеренок
            btnParStrBandSet_T_max.getIVParamVal_wait().clearAnimation();							// сброс анимации - бегущие шестеренки
        }

    }

    /**
     * Redraws all eight rows from the current GlobalParam states. It is called after parsing an
     * answer and after each edit, and the animations are loaded again on every call.
     */
    private void RefreshStateParam() {
        anim       = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        BandSet_pH_min_disp(anim);
        BandSet_pH_max_disp(anim);
        BandSet_Cl_min_disp(anim);
        BandSet_Cl_max_disp(anim);
        BandSet_Rx_min_disp(anim);
        BandSet_Rx_max_disp(anim);
        BandSet_T_min_disp(anim);
        BandSet_T_max_disp(anim);
    }

    // сохранить значение параметра, адрес которого "addr_elem"
    private void SendReqSaveParam(int addr_elem, int d) {

        // получим пароль в виде байт
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        // The password must be at least five bytes long, or reading index 4 throws
        // ArrayIndexOutOfBoundsException. Only its first five bytes go into the frame.
        byte pass0 = str_passw[0];
        byte pass1 = str_passw[1];
        byte pass2 = str_passw[2];
        byte pass3 = str_passw[3];
        byte pass4 = str_passw[4];

        // Frame layout: device code, two zero bytes, five password bytes, a 16-bit parameter
        // address and a 16-bit value, each written high byte first.
        byte[] data = new byte[12];						// отправка данных на сервер при нажатии кнопки
        data[0]  = GlobalParam.BLE_CODE_DEV_CURR;		// код устройства
        data[1]  = (byte)(0x00);						// нулевой байт
        data[2]  = (byte)(0x00);						// нулевой байт
        data[3]  = pass0;								// пароль (c0)
        data[4]  = pass1;								// пароль (c1)
        data[5]  = pass2;								// пароль (c2)
        data[6]  = pass3;								// пароль (c3)
        data[7]  = pass4;								// пароль (c4)
        // Example: addr_elem 3030 is 0x0BD6, so data[8]=0x0B and data[9]=0xD6. A value of 725
        // (0x02D5) gives data[10]=0x02 and data[11]=0xD5. Only the low 16 bits of either number
        // are sent.
        data[8]  = (byte)(addr_elem >> 8 & 0xFF);		// адрес параметра (byte - старший)
        data[9]  = (byte)(addr_elem & 0xFF);			// адрес параметра (byte - младший)
        data[10] = (byte)(d >> 8 & 0xFF);				// данные для записи (byte - старший)
        data[11] = (byte)(d & 0xFF);					// данные для записи (byte - младший)

        // The frame is queued only while the link reports STATE_CONNECTED. The delayed-refresh
        // flag below is set even when nothing was queued.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }

            // Makes the next parsed answer leave the parameter states alone, so the row just
            // marked as waiting keeps its spinner for one more answer.
            mBluetoothLeService.setFlDelayRefreshStatus(true);								// отложенное обновление состояния параметров
        }
    }

    private void SetDispParam() {
    }


    /**
     * Runs every 100 ms on the main thread. It only ever shows the list, and once shown the list
     * stays visible.
     */
    void TimerTick(){
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_ACCSetting_List.setVisibility(View.VISIBLE);		// показать строки
            }
        }

    }


    /**
     * Parses one status answer. Null input and answers shorter than LEN_WAIT_READ are dropped
     * before any index is read.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        if (rx_mess == null) {
            return;
        }
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Byte 69 is the last one read, so any answer with at least 70 bytes is accepted and bytes
        // beyond that are ignored.
        if (mess_len < LEN_WAIT_READ) {
            return;
        }

        byte rx0 = rx_mess[15];
        byte rx1 = rx_mess[16];
        byte rx2 = rx_mess[17];
        byte rx3 = rx_mess[18];
        byte rx4 = rx_mess[19];
        byte rx5 = rx_mess[20];

        // вывод текущего времени
        TextView TV_ACCSetting_Time = findViewById(R.id.TV_ACCSetting_Time);
        // Bytes 10, 9 and 8 are each converted to text and joined with colons, in that order.
        TV_ACCSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8]));

        // значения параметров и их границы
        GlobalParam.param[56].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        // Each parameter occupies six bytes as three two-byte pairs: value, minimum and maximum.
        // Parameter 56 starts at byte 22, and each next index starts six bytes later.
        GlobalParam.param[56].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[56].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[57].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[57].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[57].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[58].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[58].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[58].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        GlobalParam.param[59].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[59].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[59].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

        GlobalParam.param[60].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
        GlobalParam.param[60].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[60].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));

        GlobalParam.param[61].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
        GlobalParam.param[61].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
        GlobalParam.param[61].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));

        GlobalParam.param[62].SetVal(MyConvert.ConvByteToInt(rx_mess[58], rx_mess[59]));
        GlobalParam.param[62].SetValMin(MyConvert.ConvByteToInt(rx_mess[60], rx_mess[61]));
        GlobalParam.param[62].SetValMax(MyConvert.ConvByteToInt(rx_mess[62], rx_mess[63]));

        // Index 63 starts at 22 + 7 × 6 = 64 and ends at byte 69, which is why the answer must
        // have at least 70 bytes.
        GlobalParam.param[63].SetVal(MyConvert.ConvByteToInt(rx_mess[64], rx_mess[65]));
        GlobalParam.param[63].SetValMin(MyConvert.ConvByteToInt(rx_mess[66], rx_mess[67]));
        GlobalParam.param[63].SetValMax(MyConvert.ConvByteToInt(rx_mess[68], rx_mess[69]));

        // The values above are always stored. If no write is pending, every state is marked
        // through GlobalParam.SetParamStateAllYes and all rows are redrawn. If a write set the
        // flag, this answer only clears it, so the next answer is the one that refreshes the rows.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }

    }

    /**
     * Stops the timer each row owns so none keeps running after this screen stops.
     */
    private void btnFinish() {
        btnParStrBandSet_pH_min.TimerCancel();
        btnParStrBandSet_pH_max.TimerCancel();
        btnParStrBandSet_Cl_min.TimerCancel();
        btnParStrBandSet_Cl_max.TimerCancel();
        btnParStrBandSet_Rx_min.TimerCancel();
        btnParStrBandSet_Rx_max.TimerCancel();
        btnParStrBandSet_T_min.TimerCancel();
        btnParStrBandSet_T_max.TimerCancel();
    }


    @Override
    protected void onResume() {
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

        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }

    }


    @Override
    protected void onStop() {
        super.onStop();

        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();        // отвязка от сервиса BLE
    }


    // ---------------------------------------------------------------------------------------
    // активация и деактивация сервиса BLE с его интерфейсом
    // ---------------------------------------------------------------------------------------
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Only works while mIsBound is set, so repeated calls from the back button, cb_Finish and
     * onDestroy unbind at most once per bind. The BLE link is closed before unbinding while the
     * service reference is still available.
     */
    void doUnbindService() {
        // Detach our existing connection.
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();         // отключимся от сервера
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }


    /**
     * Runs on the Timer's thread and only posts a message, leaving all view work to handler_tim on
     * the main thread.
     */
    class UpdateTimeTask extends TimerTask {

        public void run() {
            handler_tim.sendEmptyMessage(0);
        }

    }


    /**
     * Receives edits from the eight rows. Only callingBack does anything; the other callbacks are
     * ignored on this screen.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

        @Override
        public void callingBackCommand(int id_str, int key) {

        }

        /**
         * Called with the row id and the entered value. It sends the write, marks that row as
         * waiting (state 1) and redraws, so the spinner shows until a later answer sets the state
         * again.
         */
        @Override
        public void callingBack(int id_str, int set_val) {

            // Device addresses go up by 10 per row: id 56 writes to 3000 and id 63 to 3070, so id
            // 59 maps to 3000 + 3 × 10 = 3030. An id outside 56 to 63 is ignored.
            if (id_str == 56) {
                SendReqSaveParam(3000, set_val);
                GlobalParam.param[56].SetState(1);
                RefreshStateParam();
                BandSet_pH_min_disp(anim);
            } else if (id_str == 57) {
                SendReqSaveParam(3010, set_val);
                GlobalParam.param[57].SetState(1);
                RefreshStateParam();
                BandSet_pH_max_disp(anim);
            } else if (id_str == 58) {
                SendReqSaveParam(3020, set_val);
                GlobalParam.param[58].SetState(1);
                RefreshStateParam();
                BandSet_Cl_min_disp(anim);
            } else if (id_str == 59) {
                SendReqSaveParam(3030, set_val);
                GlobalParam.param[59].SetState(1);
                RefreshStateParam();
                BandSet_Cl_max_disp(anim);
            } else if (id_str == 60) {
                SendReqSaveParam(3040, set_val);
                GlobalParam.param[60].SetState(1);
                RefreshStateParam();
                BandSet_Rx_min_disp(anim);
            } else if (id_str == 61) {
                SendReqSaveParam(3050, set_val);
                GlobalParam.param[61].SetState(1);
                RefreshStateParam();
                BandSet_Rx_max_disp(anim);
            } else if (id_str == 62) {
                SendReqSaveParam(3060, set_val);
                GlobalParam.param[62].SetState(1);
                RefreshStateParam();
                BandSet_T_min_disp(anim);
            } else if (id_str == 63) {
                SendReqSaveParam(3070, set_val);
                GlobalParam.param[63].SetState(1);
                RefreshStateParam();
                BandSet_T_max_disp(anim);
            }

        }

        @Override
        public void callingBackString(int id_contr, byte[] buf_string_to_save) {

        }

        @Override
        public void callingBackGoto(int key) {

        }
    }

}
