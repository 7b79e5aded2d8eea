/*
 * Runs a screen where the user types an old and a new four-digit password and, if the old one
 * matches a value read from the selected BLE device, sends the new one to that device as a write
 * request. onCreate sets the global read/write lengths and characteristic, builds three
 * BtnParamString rows and keeps them hidden until a 100 ms timer tick finds the bound
 * BluetoothLeService connected. onResume binds the service, and its callbacks pass incoming
 * packets to ParsingAnswerServer, which updates a clock and stores the device's current password
 * in GlobalParam.param[125]. The confirm row checks both values and packs a write frame for
 * address 3540. Going back unbinds and starts the activity named by the "lastActivity" extra.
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
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySetPassAdj extends AppCompatActivity {

    /**
     * ParsingAnswerServer ignores packets shorter than 24 bytes, because it reads indexes up to
     * b[23]; onCreate also copies this value into GlobalParam.LEN_WAIT_READ_CURR.
     */
    private static final int LEN_WAIT_READ  = 24;
    /**
     * Copied into GlobalParam.LEN_WAIT_WRITE_CURR, which SendReqSaveParam passes as the wait
     * length when it queues a write.
     */
    private static final int LEN_WAIT_WRITE = 1;

    public final String TAG = "ActivitySetPassAdj";

    /**
     * Set by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;

    /**
     * Guards doUnbindService, so the service is unbound once until doBindService sets the flag
     * again.
     */
    boolean mIsBound = true;
    /**
     * True once onServiceConnected has run; onResume binds only while it is false, and onPause and
     * onServiceDisconnected clear it, so each resume after a pause binds again.
     */
    boolean mIsBounding = false;

    private int check_pos;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    private Timer timer;
    private Handler handler_tim;
    private boolean flDelayRefreshStatus;

    private LinearLayout LL_DozBoxSetting_List;
    //------------------------------
    private static final int ID_PASS_OLD  = 0;
    private static final int ID_PASS_NEW  = 1;

    private BtnParamString btnParStrPassAdjOld;
    private BtnParamString btnParStrPassAdjNew;
    private BtnParamString btnParStrGoPassAdjConfirm;
    /**
     * Static, so the value is shared by all instances; onCreate resets both to 10000, which is
     * outside 0..9999, so confirm fails until the user enters a value.
     */
    private static int entered_pass_old;
    private static int entered_pass_new;

    private String mLastAct;
    private TextView mTextView;
    AnimationDrawable mAnimation;

    Animation anim;
    Animation anim_small;

    /**
     * Callbacks the service calls after onServiceConnected registers them with SetInterfaceCB.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] b) {
            ParsingAnswerServer(b);
        }

        @Override
        public void cb_Finish() {
            // Unbinds before finishing, so the BLE link is closed and the connection released
            // before the activity goes away.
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

        setContentView(R.layout.activity_doz_box_setting);

        mLastAct = getIntent().getStringExtra("lastActivity");


        // These globals are set before onResume binds the service; SendReqSaveParam later reads
        // LEN_WAIT_WRITE_CURR back from them.
        GlobalParam.LEN_WAIT_READ_CURR   = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR  = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR     = SampleGattAttributes.UUID_CHARACT_ACON_WIN_PASS_ADJ;

        // 10000 marks "not entered yet": it fails the 0..9999 range check in callingBackGoto.
        entered_pass_old = 10000;
        entered_pass_new = 10000;

        // Start handler
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };

        timer = new Timer();
        // No initial delay, then a tick every 100 ms until onStop cancels the timer.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set by an earlier screen; if it is null,
        // onCreate throws here.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName    = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
        TV_DozBoxSetting_TopNamePool.setText(mDeviceName);

        TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
        TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

//0-9 = \x30-\x39
        btnParStrPassAdjOld = new BtnParamString(this, ID_PASS_OLD, "Старый пароль:", 18, entered_pass_old, DigitsKeyListener.getInstance("0123456789"), 2, new InputFilter[] { new InputFilter.LengthFilter(4) });
        // Both password rows accept only digits and at most four characters, so typed values fall
        // in 0..9999; their ids 0 and 1 are how callingBack tells them apart.
        btnParStrPassAdjNew = new BtnParamString(this, ID_PASS_NEW, "Новый пароль:", 18, entered_pass_new, DigitsKeyListener.getInstance("0123456789"), 2, new InputFilter[] { new InputFilter.LengthFilter(4) });
        // Id 125 is the value callingBackGoto checks to run the password change.
        btnParStrGoPassAdjConfirm = new BtnParamString(this, 125, "ПРИНЯТЬ", 0);

        //----------------------------------------------------------
        LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
        LL_DozBoxSetting_List.addView(btnParStrPassAdjOld);
        LL_DozBoxSetting_List.addView(btnParStrPassAdjNew);
        LL_DozBoxSetting_List.addView(btnParStrGoPassAdjConfirm);

        // Hidden until TimerTick sees the service connected, so the user cannot submit before a
        // link exists.
        LL_DozBoxSetting_List.setVisibility(View.GONE);

        //----------------------------------------------------------

        BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

        //----------------------------------------------------------
//-- Write StateRcv-ALL
        GlobalParam.SetParamStateAllRCV();

        //----------------------------------------------------------
        RefreshStateParam();

        //----------------------------------------------------------
        ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);
        // Same navigation as onBackPressed; if the extra is missing, equalsIgnoreCase throws on
        // null, the catch swallows it, and no activity is started.
        IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent intent;
                    // Unbinding first closes the BLE link before the next screen starts.
                    doUnbindService();
                    if (mLastAct.equalsIgnoreCase("ActivityDozBoxService")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivityDozBoxService.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityACCService")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivityACCService.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP5Service")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivitySP5Service.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP3Service")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivitySP3Service.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySP10Service")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivitySP10Service.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityJuniorProService")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivityJuniorProService.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityJuniorService")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivityJuniorService.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivityDominatorService")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivityDominatorService.class);
                    } else if (mLastAct.equalsIgnoreCase("ActivitySPBLService")) {
                        intent = new Intent(ActivitySetPassAdj.this, ActivitySPBLService.class);
                    } else {
                        // Any unrecognised name falls back to ActivityDozBoxService.
                        intent = new Intent(ActivitySetPassAdj.this, ActivityDozBoxService.class);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        try {
            Intent intent;

            doUnbindService();

            // super.onBackPressed is not called, so the activity is not finished here; onStop
            // finishes it once the new screen covers it.
            if (mLastAct.equalsIgnoreCase("ActivityDozBoxService")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivityDozBoxService.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityACCService")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivityACCService.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP5Service")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivitySP5Service.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP3Service")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivitySP3Service.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySP10Service")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivitySP10Service.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityJuniorProService")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivityJuniorProService.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityJuniorService")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivityJuniorService.class);
            } else if (mLastAct.equalsIgnoreCase("ActivityDominatorService")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivityDominatorService.class);
            } else if (mLastAct.equalsIgnoreCase("ActivitySPBLService")) {
                intent = new Intent(ActivitySetPassAdj.this, ActivitySPBLService.class);
            } else {
                intent = new Intent(ActivitySetPassAdj.this, ActivityDozBoxService.class);
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //******************************************************************//
    private synchronized void IconConnectStateDisp(int mode) {
        // Mode 0 shows an animated background, 1 the connecting image, 2 the connected image; any
        // other value leaves the icon as it is.
        int connStat = mode;

        ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);

        if (connStat == 0) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
            // The cast needs R.drawable.anim_connect to give an AnimationDrawable background.
            mAnimation.start();
        } else if (connStat == 1) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (connStat == 2) {
            IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    //******************************************************************//
    private void SetPassOld_disp(Animation a) {

        // Shows the stored value, including the 10000 placeholder before entry, then hides the
        // wait spinner and stops its animation.
        btnParStrPassAdjOld.getTVParamVal().setText(GlobalParam.StrFormat(entered_pass_old, 11));
        btnParStrPassAdjOld.getTVParamVal().setVisibility(View.VISIBLE);
        btnParStrPassAdjOld.getIVParamVal_wait().setVisibility(View.GONE);
        btnParStrPassAdjOld.getIVParamVal_wait().clearAnimation();
    }

    //******************************************************************//
    private void SetPassNew_disp(Animation a) {

        btnParStrPassAdjNew.getTVParamVal().setText(GlobalParam.StrFormat(entered_pass_new, 11));
        btnParStrPassAdjNew.getTVParamVal().setVisibility(View.VISIBLE);
        btnParStrPassAdjNew.getIVParamVal_wait().setVisibility(View.GONE);
        btnParStrPassAdjNew.getIVParamVal_wait().clearAnimation();
    }

    //******************************************************************//
    private void RefreshStateParam() {
        // Both rotate animations are loaded again on every refresh.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        SetPassOld_disp(anim);
        SetPassNew_disp(anim);
    }

    //******************************************************************//
    private void SendReqSaveParam(int addr_elem, int value) {
        byte pwd0, pwd1, pwd2, pwd3, pwd4;
        // The stored BLE password must give at least five bytes, or the indexing below throws
        // ArrayIndexOutOfBoundsException.
        byte[] str_passw = GlobalParam.ble_password.getBytes();

        pwd0 = str_passw[0];
        pwd1 = str_passw[1];
        pwd2 = str_passw[2];
        pwd3 = str_passw[3];
        pwd4 = str_passw[4];

        // 12-byte frame with 16-bit fields sent high byte first; for example addr 3540 = 0x0DD4
        // gives 0x0D, 0xD4, and value 1234 = 0x04D2 gives 0x04, 0xD2.
        byte[] data = {
                GlobalParam.BLE_CODE_DEV_CURR,            //address BLE dev

                0,                                        //fn
                0,                                        //stat

                pwd0,
                pwd1,
                pwd2,
                pwd3,                                     // password
                pwd4,

                (byte) ((addr_elem >> 8) & 0xFF),         //addr
                (byte) ((addr_elem) & 0xFF),

                (byte) ((value >> 8) & 0xFF),             //val
                (byte) ((value) & 0xFF),
        };

        if (mBluetoothLeService != null) {
            // The frame is queued only while the link reports STATE_CONNECTED; otherwise nothing
            // is sent.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            // The flag is set even when nothing was queued, so the next parsed packet skips one
            // display refresh.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }

    //******************************************************************//
    private void SetDispParam() {
    }

    //******************************************************************//
    void TimerTick() {
        // Only ever makes the list visible; a later disconnect does not hide it again.
        if (mBluetoothLeService != null)
        {
            if (mBluetoothLeService.isConnected()) {
                LL_DozBoxSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }

    //******************************************************************//
    private void ParsingAnswerServer(byte[] b) {
        // b is a device packet; bytes 8..10 hold the clock and 22..23 the current password.
        int mess_len = b.length;

        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Shorter packets would index past the end of the array, so they are dropped.
        if (mess_len < LEN_WAIT_READ)
            return;

        //--- param
        byte byte15 = b[15];
        byte byte16 = b[16];
        byte byte17 = b[17];

        byte byte18 = b[18];
        byte byte19 = b[19];
        byte byte20 = b[20];

        TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
        String TmpStrS, TmpStrH, TmpStrM;

        // Bytes 8, 9 and 10 are shown as seconds, minutes and hours, in H:M:S order.
        TmpStrS = MyConvert.ConvByteToStr(b[8]);
        TmpStrM = MyConvert.ConvByteToStr(b[9]);
        TmpStrH = MyConvert.ConvByteToStr(b[10]);

        TV_DozBoxSetting_Time.setText(TmpStrH + ":" + TmpStrM + ":" + TmpStrS);

        // This is the value callingBackGoto compares the entered old password against.
        GlobalParam.param[125].SetVal(MyConvert.ConvByteToInt(b[22], b[23]));

        // After SendReqSaveParam, one packet is skipped for refresh and the flag is cleared;
        // otherwise every parameter state is marked received and both rows are redrawn.
        if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else {
            mBluetoothLeService.setFlDelayRefreshStatus(false);
        }
    }

    private void btnFinish()
    {
        // Stops each row's own timer; onStop calls this along with cancelling the activity timer.
        btnParStrPassAdjOld.TimerCancel();
        btnParStrPassAdjNew.TimerCancel();
        btnParStrGoPassAdjConfirm.TimerCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // The first resume binds; later resumes bind again only after onPause has cleared
        // mIsBounding.
        if (!mIsBounding)
            doBindService();

        if (mBluetoothLeService != null) {
            // On the first resume the service is still null, because binding is asynchronous, so
            // ResendResume is skipped.
            mBluetoothLeService.ResendResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Clearing mIsBounding makes the next onResume bind again.
        fl_is_connected = false;
        mIsBounding = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled Timer cannot be rescheduled; onStop then calls finish, so this instance does
        // not come back.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Does nothing if the back path or cb_Finish has already unbound, because mIsBound is then
        // false.
        doUnbindService();
    }

    //******************************************************************//
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Registers the callbacks before OpenBLE, so packets that arrive once the link opens
            // reach ParsingAnswerServer.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);

            if (mBluetoothLeService != null)
                mBluetoothLeService.OpenBLE();
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };

    //******************************************************************//
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the service reference arrives
        // later in onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    //******************************************************************//
    void doUnbindService() {
        // Closes the BLE link before unbinding, while the service reference is still usable.
        if (mIsBound) {
            // Detach our existing connection.
            if (mBluetoothLeService != null)
                mBluetoothLeService.CloseBLE();
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    //******************************************************************//
    class UpdateTimeTask extends TimerTask {
        public void run() {
            // Posts to handler_tim, so TimerTick runs on the main thread and not on the Timer
            // thread.
            handler_tim.sendEmptyMessage(0);
        }
    }

    // ---
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBackGoto(int id) {
            if (id == 125) {
                // Both values must lie in 0..9999, which rejects the 10000 placeholder; for
                // example old 1234 with param[125] = 1234 and new 5678 queues a write of 5678 to
                // address 3540.
                if (entered_pass_old >= 0 && entered_pass_old <= 9999 && entered_pass_new >= 0 && entered_pass_new <= 9999) {
                    if (entered_pass_old == GlobalParam.param[125].GetVal()) {
                        SendReqSaveParam(3540, entered_pass_new);
                        // The success message is shown right after the write is queued, not after
                        // the device confirms it.
                        Toast.makeText(ActivitySetPassAdj.this, "Пароль успешно изменен!!!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ActivitySetPassAdj.this, "Ошибка!!!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ActivitySetPassAdj.this, "Ошибка!!!", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void callingBackCommand(int id, int cmd) {
        }

        @Override
        public void callingBack(int id, int val) {
            // val is the number entered in the row; it is stored and both rows are redrawn to show
            // it.
            if (id == ID_PASS_OLD) {
                entered_pass_old = val;
                RefreshStateParam();
            }
            if (id == ID_PASS_NEW) {
                entered_pass_new = val;
                RefreshStateParam();
            }
        }

        @Override
        public void callingBackString(int id, byte[] bytes) {

        }
    }
}
