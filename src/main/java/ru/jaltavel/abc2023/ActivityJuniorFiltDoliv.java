/*
 * Shows and edits seven device parameters over Bluetooth LE, kept in the shared GlobalParam.param
 * table at indices 160, 161, 167, 29, 28, 36 and 37. Each parameter has a BtnParamString row, and
 * a matching *_disp method redraws that row from the parameter's state: 2 shows the value, 1 shows
 * a spinning wait icon, and any other state shows dashes. The bound BluetoothLeService passes
 * replies through cbBLEServ to ParsingAnswerServer, which fills the table and redraws the rows.
 * Edits come back through BtnParamStringCallback, which queues a write frame with SendReqSaveParam
 * and marks the row as waiting. A 100 ms timer shows the row list once the service is connected,
 * and the lifecycle methods bind, pause, resume and release the service.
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

public class ActivityJuniorFiltDoliv extends AppCompatActivity {
    public final String TAG = "ActivityJuniorFiltDoliv";
    /**
     * Smallest reply length that ParsingAnswerServer accepts; it is also published as
     * GlobalParam.LEN_WAIT_READ_CURR. The parser reads up to index 44, so 45 bytes is the shortest
     * reply that keeps every read in range.
     */
    private static final int LEN_WAIT_READ = 45;
    /**
     * Published as GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes with each queued
     * write.
     */
    private static final int LEN_WAIT_WRITE = 1;
    private LinearLayout LL_JuniorSetting_List;

    /**
     * One row per parameter. The id given to each constructor is its GlobalParam.param index, and
     * it comes back as the id in callingBack.
     */
    private BtnParamString btnParStrFiltControl;
    private BtnParamString btnParStrFiltTime;
    private BtnParamString btnParStrInPotokInv;
    private BtnParamString btnParStrDolivEn;
    private BtnParamString btnParStrDolivAverage;
    private BtnParamString btnParStrDolivDur;
    private BtnParamString btnParStrDolivPause;

    Animation anim;
    Animation anim_small;

    AnimationDrawable mAnimation;

    private TextView mTextView;
    private Timer timer;
    private Handler handler_tim;

    private String mDeviceAddress;
    private String mDeviceName;
    private boolean fl_is_connected = false;

    private BluetoothLeService mBluetoothLeService;

    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private int check_pos;
    private boolean flDelayRefreshStatus;

    /**
     * Handed to the service in onServiceConnected. Received data goes to the parser, a finish
     * request unbinds and closes the screen, state codes drive the connection icon, and cb_IsConn
     * sets fl_is_connected.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] data) {
            ParsingAnswerServer(data);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override
        public void cb_IconState(int state) {
            IconConnectStateDisp(state);
        }
        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junior_setting);

        // These globals are set before the service is bound, because binding only starts in
        // onResume, which runs after onCreate.
        GlobalParam.LEN_WAIT_READ_CURR =  LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR =  LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;

        // Timer runs its tasks on its own background thread. This Handler is created on the thread
        // running onCreate, so each tick reaches TimerTick on that thread, where views may be
        // touched.
        handler_tim = new Handler() {
            public void handleMessage(android.os.Message msg) {
                TimerTick();
            }
        };

        timer = new java.util.Timer();
        // First tick comes at once, then one every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // Address and display name come from GlobalParam.BLE_Sel_Device. The address is also
        // stored in GlobalParam.currDeviceAddress for other code that reads the globals.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName (mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_JuniorSetting_TopNamePool = findViewById(R.id.TV_JuniorSetting_TopNamePool);
        TV_JuniorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_JuniorSetting_TopAddrPool = findViewById(R.id.TV_JuniorSetting_TopAddrPool);
        TV_JuniorSetting_TopAddrPool.setText(mDeviceAddress);

        // Rows given GlobalParam.OnOffStr show their value as an entry of that array (see
        // FiltControl_disp). The other rows show the parameter's value string.
        btnParStrFiltControl = new BtnParamString(this, 160, "Фильтр.контроль:", 19, GlobalParam.OnOffStr);
        btnParStrFiltTime = new BtnParamString(this, 161, "Фильтр.сут.:(ч):", 2);
        btnParStrInPotokInv = new BtnParamString(this, 167, "Инв.датч.потока:", 19, GlobalParam.OnOffStr);
        btnParStrDolivEn = new BtnParamString(this, 29, "Долив:", 19, GlobalParam.OnOffStr);
        btnParStrDolivAverage = new BtnParamString(this, 28, "Долив уср.(сек):", 2);
        btnParStrDolivDur = new BtnParamString(this, 36, "Долив длит.(мин):", 2);
        btnParStrDolivPause = new BtnParamString(this, 37, "Долив пауза(час):", 2);

        LL_JuniorSetting_List = findViewById(R.id.LL_JuniorSetting_List);
        // Only these three rows are placed in the list layout.
        LL_JuniorSetting_List.addView(btnParStrFiltControl);
        LL_JuniorSetting_List.addView(btnParStrFiltTime);
        LL_JuniorSetting_List.addView(btnParStrInPotokInv);

        // Kept hidden until TimerTick finds the service connected, so no row is shown before a
        // link exists.
        LL_JuniorSetting_List.setVisibility(View.GONE);

        // Registered through a static call on BtnParamString, not on any one row. Edits from every
        // row arrive in the single callingBack, which tells them apart by id.
        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        // Parameter states are reset before the first draw, so the rows start from a known state
        // and not from values left by another screen.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_JuniorSetting_Back = findViewById(R.id.IB_JuniorSetting_Back);
        IB_JuniorSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Service is unbound before the next screen starts. Any exception from either step
                // is ignored, so the click never crashes.
                try {
                    doUnbindService();
                    Intent OtherProgram = new Intent(ActivityJuniorFiltDoliv.this, ActivityJuniorSetting.class);
                    startActivity(OtherProgram);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity here. It ends later, when
        // onStop calls finish.
        try {
            doUnbindService();
            Intent OtherProgram = new Intent(ActivityJuniorFiltDoliv.this, ActivityJuniorSetting.class);
            startActivity(OtherProgram);
        } catch (Exception ex) {
        }
    }

    /**
     * m selects the icon: 0 is an animated drawable, 1 is connecting, 2 is connected. Any other
     * value leaves the current icon in place.
     */
    private synchronized void IconConnectStateDisp(int m) {
        ImageView IV_JuniorSetting_StateConnect = findViewById(R.id.IV_JuniorSetting_StateConnect);

        if (m == 0) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            // An AnimationDrawable set as a background does not run by itself and must be started
            // explicitly.
            mAnimation = (AnimationDrawable) IV_JuniorSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (m == 1) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (m == 2) {
            IV_JuniorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Example: with state 2 and value 1, the row shows OnOffStr[1]. A negative value or one at or
     * past the array length shows "---", so a bad byte from the device cannot throw an index
     * error.
     */
    private void FiltControl_disp(Animation anim) {
        // Фильтр.КОНТРОЛЬ
        if (GlobalParam.param[160].GetState() == 2) {
            int v = GlobalParam.param[160].GetVal();
            if (v >= 0 && v < GlobalParam.OnOffStr.length) {
                btnParStrFiltControl.getTVParamVal().setText(GlobalParam.OnOffStr[v]);
            } else {
                btnParStrFiltControl.getTVParamVal().setText("---");
            }
            btnParStrFiltControl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltControl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltControl.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[160].GetState() == 1) {
            // Infinite repeat keeps the icon spinning until a later call in another state clears
            // the animation.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltControl.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltControl.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltControl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltControl.getTVParamVal().setText("---");
            btnParStrFiltControl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltControl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltControl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row: shows the parameter's value string. Its unknown-state placeholder is "--", not
     * the "---" used by the on/off rows.
     */
    private void FiltTime_disp(Animation anim) {
        // Фильтр.СУТ.ЧАСЫ
        if (GlobalParam.param[161].GetState() == 2) {
            btnParStrFiltTime.getTVParamVal().setText(GlobalParam.param[161].GetValStr());
            btnParStrFiltTime.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltTime.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltTime.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[161].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrFiltTime.getIVParamVal_wait().startAnimation(anim);
            btnParStrFiltTime.getTVParamVal().setVisibility(View.GONE);
            btnParStrFiltTime.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrFiltTime.getTVParamVal().setText("--");
            btnParStrFiltTime.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrFiltTime.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrFiltTime.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same on/off handling as FiltControl_disp, applied to parameter 167.
     */
    private void InPotokInv_disp(Animation anim) {
        // ИНВ.ДАТЧ.ПОТОКА
        if (GlobalParam.param[167].GetState() == 2) {
            int v = GlobalParam.param[167].GetVal();
            if (v >= 0 && v < GlobalParam.OnOffStr.length) {
                btnParStrInPotokInv.getTVParamVal().setText(GlobalParam.OnOffStr[v]);
            } else {
                btnParStrInPotokInv.getTVParamVal().setText("---");
            }
            btnParStrInPotokInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrInPotokInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrInPotokInv.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[167].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrInPotokInv.getIVParamVal_wait().startAnimation(anim);
            btnParStrInPotokInv.getTVParamVal().setVisibility(View.GONE);
            btnParStrInPotokInv.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrInPotokInv.getTVParamVal().setText("---");
            btnParStrInPotokInv.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrInPotokInv.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrInPotokInv.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same on/off handling as FiltControl_disp, applied to parameter 29.
     */
    private void DolivEn_disp(Animation anim) {
        // ДОЛИВ
        if (GlobalParam.param[29].GetState() == 2) {
            int v = GlobalParam.param[29].GetVal();
            if (v >= 0 && v < GlobalParam.OnOffStr.length) {
                btnParStrDolivEn.getTVParamVal().setText(GlobalParam.OnOffStr[v]);
            } else {
                btnParStrDolivEn.getTVParamVal().setText("---");
            }
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[29].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivEn.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivEn.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivEn.getTVParamVal().setText("---");
            btnParStrDolivEn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivEn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivEn.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row for parameter 28, drawn the same way as FiltTime_disp.
     */
    private void DolivAverage_disp(Animation anim) {
        // ДОЛИВ УСРЕДНЕНИЕ(сек)
        if (GlobalParam.param[28].GetState() == 2) {
            btnParStrDolivAverage.getTVParamVal().setText(GlobalParam.param[28].GetValStr());
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[28].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivAverage.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivAverage.getTVParamVal().setText("--");
            btnParStrDolivAverage.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivAverage.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivAverage.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row for parameter 36, drawn the same way as FiltTime_disp.
     */
    private void DolivDur_disp(Animation anim) {
        // ДОЛИВ ДЛИТ.(мин)
        if (GlobalParam.param[36].GetState() == 2) {
            btnParStrDolivDur.getTVParamVal().setText(GlobalParam.param[36].GetValStr());
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[36].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivDur.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivDur.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivDur.getTVParamVal().setText("--");
            btnParStrDolivDur.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivDur.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivDur.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Numeric row for parameter 37, drawn the same way as FiltTime_disp.
     */
    private void DolivPause_disp(Animation anim) {
        // ДОЛИВ ПАУЗА(час)
        if (GlobalParam.param[37].GetState() == 2) {
            btnParStrDolivPause.getTVParamVal().setText(GlobalParam.param[37].GetValStr());
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[37].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrDolivPause.getIVParamVal_wait().startAnimation(anim);
            btnParStrDolivPause.getTVParamVal().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrDolivPause.getTVParamVal().setText("--");
            btnParStrDolivPause.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrDolivPause.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrDolivPause.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Both animations are loaded again on every call, so each refresh replaces the fields, and all
     * seven rows are redrawn from the current table.
     */
    private void RefreshStateParam() {

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        FiltControl_disp(anim);
        FiltTime_disp(anim);
        InPotokInv_disp(anim);
        DolivEn_disp(anim);
        DolivAverage_disp(anim);
        DolivDur_disp(anim);
        DolivPause_disp(anim);
    }

    /**
     * Maps each row id to the device address that stores it. Example: an edit on row 161 with
     * value 12 sends address 3563 with 12, then sets state 1 so the row spins until a reply is
     * applied.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int id, int val) {
            if (id == 160) {
                SendReqSaveParam(3562, val);
                GlobalParam.param[160].SetState(1);
                RefreshStateParam();
                FiltControl_disp(anim);
            } else if (id == 161) {
                SendReqSaveParam(3563, val);
                GlobalParam.param[161].SetState(1);
                RefreshStateParam();
                FiltTime_disp(anim);
            } else if (id == 167) {
                SendReqSaveParam(3559, val);
                GlobalParam.param[167].SetState(1);
                RefreshStateParam();
                InPotokInv_disp(anim);
            } else if (id == 29) {
                SendReqSaveParam(3570, val);
                GlobalParam.param[29].SetState(1);
                RefreshStateParam();
                DolivEn_disp(anim);
            } else if (id == 28) {
                SendReqSaveParam(3560, val);
                GlobalParam.param[28].SetState(1);
                RefreshStateParam();
                DolivAverage_disp(anim);
            } else if (id == 36) {
                SendReqSaveParam(3576, val);
                GlobalParam.param[36].SetState(1);
                RefreshStateParam();
                DolivDur_disp(anim);
            } else if (id == 37) {
                SendReqSaveParam(3577, val);
                GlobalParam.param[37].SetState(1);
                RefreshStateParam();
                DolivPause_disp(anim);
            }
        }
        @Override
        public void callingBackGoto(int id) {
        }
        @Override
        public void callingBackCommand(int id, int cmd) {
        }
        @Override
        public void callingBackString(int id, byte[] str) {
        }
    }

    /**
     * Builds a 12-byte frame: the device code, two zero bytes, the first five password bytes, the
     * address as high then low byte, and the value as high then low byte. Example: address 3562 is
     * 0x0DEA, giving 0x0D, 0xEA; value 24 gives 0x00, 0x18. Only the low 16 bits of d are sent,
     * and the password must have at least five bytes.
     */
    private void SendReqSaveParam(int addr_elem, int d) {
        byte[] str_passw = GlobalParam.ble_password.getBytes();
        byte[] data = {GlobalParam.BLE_CODE_DEV_CURR, 0, 0, str_passw[0], str_passw[1], str_passw[2], str_passw[3],
                str_passw[4], (byte)((addr_elem >> 8) & 0xff), (byte)(addr_elem & 0x00ff), (byte)((d >> 8) & 0xff), (byte)(d & 0x00ff)};
        // With no bound service, nothing is queued and the delay flag is not set.
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Frame is queued with the service's resend logic, using the shared write-wait
                // length and the BLE write queue type.
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20,
                        5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Flag is set even when the link is down. The next reply will then skip its redraw
            // (see ParsingAnswerServer).
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    private void SetDispParam() {
    }

    /**
     * Only ever makes the list visible; nothing here hides it again after a disconnect.
     */
    void TimerTick() {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.isConnected()) {
                LL_JuniorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the Timer's thread and only posts a message, so no view work is done off the
     * handler's thread.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Reads a device reply into GlobalParam.param and redraws the rows, unless a write has just
     * been queued.
     */
    private void ParsingAnswerServer(byte[] rx_mess) {
        int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Shorter messages are ignored, so every fixed index read below stays inside the array.
        if (mess_len < LEN_WAIT_READ) {
            return;
        }
        int id_constr = ((0x00ff & rx_mess[15]) << 24) | ((0x00ff & rx_mess[16]) << 16) | ((0x00ff & rx_mess[17]) << 8) | (0x00ff & rx_mess[18]);
        int num = ((0x00ff & rx_mess[19]) << 8) | (0x00ff & rx_mess[20]);

        // device time from bytes 10, 9, 8
        TextView TV_JuniorSetting_Time = findViewById(R.id.TV_JuniorSetting_Time);
        // Clock shown as byte 10, byte 9 and byte 8, each converted to text and joined with
        // colons.
        TV_JuniorSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        // Single-byte fields get a zero high byte. Parameter 160 comes from byte 22, 161 from 23,
        // 167 from 44 and 29 from 25.
        GlobalParam.param[160].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));// write address 3562
        GlobalParam.param[161].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));// write address 3563
        // Parameter 161 always gets a fixed range of 1 to 24 here. The two-byte parameters instead
        // take their limits from the reply.
        GlobalParam.param[161].SetValMin(1);
        GlobalParam.param[161].SetValMax(24);
        GlobalParam.param[167].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[44]));// write address 3559
        GlobalParam.param[29].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));// write address 3570
        // Each two-byte parameter uses three byte pairs in a row: value, minimum, maximum.
        // Parameter 28 uses bytes 26 to 31, parameter 36 uses 32 to 37, and parameter 37 uses 38
        // to 43.
        GlobalParam.param[28].SetVal(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));// write address 3560
        GlobalParam.param[28].SetValMin(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[28].SetValMax(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[36].SetVal(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));// write address 3576
        GlobalParam.param[36].SetValMin(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[36].SetValMax(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[37].SetVal(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));// write address 3577
        GlobalParam.param[37].SetValMin(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[37].SetValMax(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));

        // Values are always stored. With the delay flag clear, all states are set and the rows
        // redrawn. With it set, this reply only clears the flag, so a row just marked waiting
        // keeps spinning until the next reply. Example: send, reply A (no redraw), reply B
        // (redraw).
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    /**
     * Cancels each row's own timer. onStop calls this for all seven rows, including the ones not
     * placed in the list.
     */
    private void btnFinish() {
        btnParStrFiltControl.TimerCancel();
        btnParStrFiltTime.TimerCancel();
        btnParStrInPotokInv.TimerCancel();
        btnParStrDolivEn.TimerCancel();
        btnParStrDolivAverage.TimerCancel();
        btnParStrDolivDur.TimerCancel();
        btnParStrDolivPause.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // mIsBounding is set true only once the service connects, so a bind is requested on each
        // resume until a connection arrives. It is set false again in onPause.
        if (!mIsBounding) {
            doBindService();
        }
        if (mBluetoothLeService != null) {
            // Restarts the service's resend processing that onPause stopped. On the first resume
            // the service is not bound yet, so this is skipped.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared here so the next onResume requests a new bind.
        fl_is_connected = false;
        mIsBounding = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot schedule tasks again. The activity is finished below anyway, so
        // a new instance creates a new timer.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Finishing in onStop means that leaving this screen in any way ends the activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service when the activity is destroyed. The guard in doUnbindService
        // prevents a second unbind after an earlier one.
        doUnbindService();
    }

    /**
     * mIsBound controls whether doUnbindService acts, and mIsBounding controls whether onResume
     * binds.
     */
    boolean mIsBound=true;
    boolean mIsBounding=false;

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set right away,
     * before onServiceConnected arrives, and whatever bindService returns.
     */
    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Closes the BLE link through the service before unbinding, then clears mIsBound so repeated
     * calls do nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Binder is cast to the service's LocalBinder to get the service object directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Callback is registered before OpenBLE, so replies from the new link reach
            // ParsingAnswerServer.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service connection is lost unexpectedly. Null service checks then
            // skip sends and timer work, and onResume will bind again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };
}
