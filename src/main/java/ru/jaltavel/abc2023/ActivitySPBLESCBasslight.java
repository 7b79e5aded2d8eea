/*
 * Shows and edits three settings of a Bluetooth LE device: an on/off switch, a colour from a fixed
 * list and a brightness value, kept in GlobalParam.param slots 189, 190 and 191. On resume the
 * activity binds to BluetoothLeService and registers a callback, and each status packet the
 * service passes back is decoded into those slots before the rows are redrawn. Edits from the
 * BtnParamString rows return through BtnParamStringCallback, are packed into a 12-byte write
 * request and queued on the service. The edited row shows a spinner until a later status packet is
 * accepted, and a 100 ms timer reveals the list once connected.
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

public class ActivitySPBLESCBasslight extends AppCompatActivity {
    public final String TAG = "ActivitySPBLESCBasslight";

    /**
     * Minimum length of a status packet; ParsingAnswerServer drops shorter ones, and 31 covers
     * byte 30, the highest index it reads. onCreate copies it, and the write length below, into
     * GlobalParam.
     */
    private static final int LEN_WAIT_READ = 31;
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Colour labels indexed by the value in slot 190: an index from 0 to 9 picks a label, and
     * anything else shows "---". onCreate sets the slot's maximum to this array's length.
     */
    public static final String[] ListBasslightColors = {"БЕЛЫЙ", "ГОЛУБОЙ", "СИНИЙ", "ФИОЛЕТОВЫЙ", "РОЗОВЫЙ", "КРАСНЫЙ", "ОРАНЖЕВЫЙ", "ЖЕЛТЫЙ", "ЗЕЛЕНЫЙ", "ПЕРЕЛИВ"};
    private String mDeviceAddress;
    private String mDeviceName;

    private int check_pos;

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;
    private LinearLayout LL_SPBLSetting_List;

    private BtnParamString btnParStrESCBasslightOn;
    private BtnParamString btnParStrESCBasslightColor;
    private BtnParamString btnParStrESCBasslightBright;

    private TextView mTextView;
    private Handler handler_tim;
    private Timer timer;

    private boolean flDelayRefreshStatus;

    private BluetoothLeService mBluetoothLeService;
    /**
     * Set true by the service through cb_IsConn and cleared again in onPause.
     */
    private boolean fl_is_connected = false;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

    /**
     * Handlers the service calls once SetInterfaceCB has registered this object: received packets
     * go to ParsingAnswerServer, connection codes go to the status icon, and a finish request
     * unbinds before closing the activity.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override public void cb_SendToParse(byte[] rx_mess)    {ParsingAnswerServer(rx_mess);}
        @Override public void cb_Finish() {
            doUnbindService();
            finish();
        }
        @Override public void cb_IconState(int iconState) {
            IconConnectStateDisp(iconState);
        }
        @Override public void cb_IsConn() {
            fl_is_connected = true;
        }
    };

    boolean mIsBound = true;
    /**
     * mIsBounding is true from onServiceConnected until onPause or onServiceDisconnected clears
     * it; onResume requests a new bind whenever it is false.
     */
    boolean mIsBounding = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The callback is registered before OpenBLE, so this activity's handlers are already
            // in place when the link is opened.
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spbl_setting);

        // These are static globals, so they keep this screen's read length, write length and
        // characteristic UUID until some other assignment replaces them.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT;

        // The handler is created on the main thread in onCreate, so TimerTick runs there and may
        // touch views; the timer fires immediately and then every 100 ms.
        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        timer.schedule(new UpdateTimeTask(), 0, 100);

        // BLE_Sel_Device is dereferenced here, so it must be set before this activity starts; its
        // address is also published in GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress,GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;
        TextView TV_SPBLSetting_TopNamePool = findViewById(R.id.TV_SPBLSetting_TopNamePool);
        TV_SPBLSetting_TopNamePool.setText(mDeviceName);
        TextView TV_SPBLSetting_TopAddrPool = findViewById(R.id.TV_SPBLSetting_TopAddrPool);
        TV_SPBLSetting_TopAddrPool.setText(mDeviceAddress);

        // Each row is tied to its slot number: the 189 row offers GlobalParam.OnOffStr, the 190
        // row offers ListBasslightColors, and the 191 brightness row takes no list.
        btnParStrESCBasslightOn = new BtnParamString(this, 189, "Состояние:", 19, GlobalParam.OnOffStr);
        btnParStrESCBasslightColor = new BtnParamString(this, 190, "Цвет:", 19, ListBasslightColors);
        btnParStrESCBasslightBright = new BtnParamString(this, 191, "Яркость:", 2);

        LL_SPBLSetting_List = findViewById(R.id.LL_SPBLSetting_List);
        LL_SPBLSetting_List.addView(btnParStrESCBasslightOn);
        LL_SPBLSetting_List.addView(btnParStrESCBasslightColor);
        LL_SPBLSetting_List.addView(btnParStrESCBasslightBright);

        // The list stays hidden until TimerTick sees a connected service.
        LL_SPBLSetting_List.setVisibility(View.GONE);

        // The colour slot's range is 0 to 10, the array's length. Brightness instead takes its
        // minimum and maximum from bytes 29 and 30 of each status packet.
        GlobalParam.param[190].SetValMin(0);
        GlobalParam.param[190].SetValMax(ListBasslightColors.length);

        BtnParamString.BtnParamStringCBInit(new ActivitySPBLESCBasslight.BtnParamStringCallback());

        // Resets every parameter's state through GlobalParam and draws the three rows once, before
        // any packet has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SPBLSetting_Back = findViewById(R.id.IB_SPBLSetting_Back);
        IB_SPBLSetting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is unbound before the parent settings screen is started, and any
                // exception is swallowed. This activity is not finished here; onStop finishes it
                // once it is no longer visible.
                try {
                    doUnbindService();
                    Intent intent = new Intent(ActivitySPBLESCBasslight.this, ActivitySPBLESC.class);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back action does not run; this follows the same path
        // as the on-screen back button.
        try {
            doUnbindService();
            Intent intent = new Intent(ActivitySPBLESCBasslight.this, ActivitySPBLESC.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Codes come from the service: 0 loads and starts the frame animation, 1 shows the connecting
     * image and 2 the connected image. Any other code leaves the icon unchanged.
     */
    private synchronized void IconConnectStateDisp(int val) {
        ImageView IV_SPBLSetting_StateConnect = findViewById(R.id.IV_SPBLSetting_StateConnect);
        if (val == 0) //не подключено
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground();
            mAnimation.start();
        } else if (val == 1) //подключаемся
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        } else if (val == 2) //подключено
        {
            IV_SPBLSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }
    /**
     * Each _disp method draws one row from its slot's state. State 2 shows the value and stops the
     * spinner, 1 hides the text and spins the wait icon with the given animation forever, and any
     * other state shows dashes. Here the value indexes OnOffStr, so a value of -1 or
     * OnOffStr.length shows "---".
     */
    private void ESCBasslightOn_disp(Animation anim) {
        if (GlobalParam.param[189].GetState() == 2) {
            int onOffInd = GlobalParam.param[189].GetVal();
            if (onOffInd >= 0 && onOffInd < GlobalParam.OnOffStr.length) {
                btnParStrESCBasslightOn.getTVParamVal().setText(GlobalParam.OnOffStr[onOffInd]);
            } else {
                btnParStrESCBasslightOn.getTVParamVal().setText("---");
            }
            btnParStrESCBasslightOn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCBasslightOn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCBasslightOn.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[189].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrESCBasslightOn.getIVParamVal_wait().startAnimation(anim);
            btnParStrESCBasslightOn.getTVParamVal().setVisibility(View.GONE);
            btnParStrESCBasslightOn.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrESCBasslightOn.getTVParamVal().setText("---");
            btnParStrESCBasslightOn.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCBasslightOn.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCBasslightOn.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Same three states. A colour value of 9 shows the last label, but 10, which the maximum set
     * in onCreate allows, falls outside the array and shows "---".
     */
    private void ESCBasslightColor_disp(Animation anim) {
        if (GlobalParam.param[190].GetState() == 2) {
            int colorInd = GlobalParam.param[190].GetVal();
            if (colorInd >= 0 && colorInd < ListBasslightColors.length) {
                btnParStrESCBasslightColor.getTVParamVal().setText(ListBasslightColors[colorInd]);
            } else {
                btnParStrESCBasslightColor.getTVParamVal().setText("---");
            }
            btnParStrESCBasslightColor.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCBasslightColor.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCBasslightColor.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[190].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrESCBasslightColor.getIVParamVal_wait().startAnimation(anim);
            btnParStrESCBasslightColor.getTVParamVal().setVisibility(View.GONE);
            btnParStrESCBasslightColor.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrESCBasslightColor.getTVParamVal().setText("---");
            btnParStrESCBasslightColor.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCBasslightColor.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCBasslightColor.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Brightness shows the slot's own string form rather than a list label, and shows two dashes
     * when not in state 2.
     */
    private void ESCBasslightBright_disp(Animation anim) {
        if (GlobalParam.param[191].GetState() == 2) {
            btnParStrESCBasslightBright.getTVParamVal().setText(GlobalParam.param[191].GetValStr());
            btnParStrESCBasslightBright.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCBasslightBright.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCBasslightBright.getIVParamVal_wait().clearAnimation();
        } else if (GlobalParam.param[191].GetState() == 1) {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrESCBasslightBright.getIVParamVal_wait().startAnimation(anim);
            btnParStrESCBasslightBright.getTVParamVal().setVisibility(View.GONE);
            btnParStrESCBasslightBright.getIVParamVal_wait().setVisibility(View.VISIBLE);
        } else {
            btnParStrESCBasslightBright.getTVParamVal().setText("--");
            btnParStrESCBasslightBright.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrESCBasslightBright.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrESCBasslightBright.getIVParamVal_wait().clearAnimation();
        }
    }
    /**
     * Reloads both rotate animations from resources on every call and redraws all three rows with
     * the fresh anim. callingBack relies on this call to set anim before it redraws a single row.
     */
    private void RefreshStateParam() {
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        ESCBasslightOn_disp(anim);
        ESCBasslightColor_disp(anim);
        ESCBasslightBright_disp(anim);
    }
    /**
     * Layout of the 12 bytes: the device code, two zero bytes, the first five bytes of
     * GlobalParam.ble_password, then the register address and the value, each as a big-endian
     * 16-bit number. The password's byte form must be at least five bytes long, or the indexing
     * below throws.
     */
    private void SendReqSaveParam(int addr, int val) {
        byte[] data = new byte[12];

        byte[] psw = GlobalParam.ble_password.getBytes();

        data[0] = GlobalParam.BLE_CODE_DEV_CURR;
        data[1] = 0;
        data[2] = 0;

        data[3] = psw[0];
        data[4] = psw[1];
        data[5] = psw[2];
        data[6] = psw[3];
        data[7] = psw[4];

        // Only the low 16 bits survive the masks. Address 3790 is 0x0ECE and gives bytes 0x0E,
        // 0xCE; value 70000 is 0x11170 and gives 0x11, 0x70.
        data[8] = (byte) (addr >> 8 & 0xff);
        data[9] = (byte) (addr & 0xff);
        data[10] = (byte) (val >> 8 & 0xff);
        data[11] = (byte) (val & 0xff);

        if (mBluetoothLeService != null) {
            // The request is queued only while the link reports STATE_CONNECTED, with a repeat
            // count of 5 and the wait values 20 and 5.
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
                // Запись в чарактеристику ---> Server
                int num_rep = 5;
                int wait_it = 20;
                int wait_return = 5;
                mBluetoothLeService.ResendsetDataToQueue(data, data.length, num_rep, wait_it, wait_return, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // The flag is raised whenever the service exists, even if nothing was queued.
            // ParsingAnswerServer then skips its state reset and redraw for one packet and clears
            // the flag.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }
    private void SetDispParam() {
    }

    /**
     * Only ever makes the list visible; a later disconnect does not hide it again.
     */
    void TimerTick() {
        if( mBluetoothLeService!=null && mBluetoothLeService.isConnected()) {
            LL_SPBLSetting_List.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads fixed offsets. Bytes 10, 9 and 8, in that order, form the time line. Bytes 26, 27 and
     * 28 are the values of slots 189, 190 and 191, and bytes 29 and 30 are the brightness minimum
     * and maximum, each widened with a zero high byte.
     */
    private void ParsingAnswerServer (byte[] rx_mess)
    {
        int pnt_rx_mess=0;
        int lenPack =0;

        byte b0;
        byte b1;
        byte b2;
        byte b3;
        byte b4;

        if (rx_mess == null) return;
        lenPack = rx_mess.length;
        // A null packet, or one shorter than 31 bytes, is ignored whole and the rows stay as they
        // were.
        if (lenPack < LEN_WAIT_READ) return;
        pnt_rx_mess += 15;
        b0 = rx_mess[pnt_rx_mess++];
        b1 = rx_mess[pnt_rx_mess++];
        b2 = rx_mess[pnt_rx_mess++];
        b3 = rx_mess[pnt_rx_mess++];
        b4 = rx_mess[pnt_rx_mess++];

        b0 = rx_mess[pnt_rx_mess++];
        b1 = rx_mess[pnt_rx_mess++];
        b2 = rx_mess[pnt_rx_mess++];
        b3 = rx_mess[pnt_rx_mess++];
        b4 = rx_mess[pnt_rx_mess++];

        TextView TV_SPBLSetting_Time = findViewById(R.id.TV_SPBLSetting_Time);
        TV_SPBLSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        GlobalParam.param[189].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[26]));

        GlobalParam.param[190].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[27]));

        GlobalParam.param[191].SetVal(MyConvert.ConvByteToInt((byte)0,rx_mess[28]));
        GlobalParam.param[191].SetValMin(MyConvert.ConvByteToInt((byte)0,rx_mess[29]));
        GlobalParam.param[191].SetValMax(MyConvert.ConvByteToInt((byte)0,rx_mess[30]));

        // With no write pending, every slot is marked received and all rows are redrawn. With a
        // write pending, this packet only stores values and clears the flag, so the spinner lasts
        // until the following packet.
        if(mBluetoothLeService.isFlDelayRefreshStatus()==false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        } else mBluetoothLeService.setFlDelayRefreshStatus(false);

    }

    /**
     * Runs on the Timer's own thread; only the empty message crosses to the main thread.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }
    /**
     * Stops each row's own timer; onStop calls it.
     */
    private void btnFinish() {
        btnParStrESCBasslightOn.TimerCancel();
        btnParStrESCBasslightColor.TimerCancel();
        btnParStrESCBasslightBright.TimerCancel();
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // onPause clears mIsBounding, so every resume requests a bind. ResendResume runs only
        // while a service reference is still held from an earlier connection.
        if(mIsBounding==false) doBindService();
        if(mBluetoothLeService!=null) mBluetoothLeService.ResendResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        fl_is_connected = false;
        // Clearing this makes the next onResume bind again.
        mIsBounding=false;
        if(mBluetoothLeService!=null) mBluetoothLeService.ResendPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be rescheduled and finish() follows, so a stopped screen is
        // never shown again; returning creates a new instance.
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so an unbind already done by a back path or by
        // cb_Finish is not repeated.
        doUnbindService();
    }

    void doBindService() {
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // Marked bound as soon as the bind is requested, before onServiceConnected arrives.
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                // CloseBLE runs before unbinding, while the service reference is still held.
                mBluetoothLeService.CloseBLE();
            }
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }
    /**
     * Maps a row's chosen value to a device register: slot 189 to 3790, 190 to 3791 and 191 to
     * 3792. After queuing the write, the slot is put in state 1 so its row spins until an accepted
     * packet marks every slot received again.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        @Override
        public void callingBack(int indParam, int val) {
            if (indParam == 189) {
                SendReqSaveParam(3790, val);
                GlobalParam.param[189].SetState(1);
                RefreshStateParam();
                ESCBasslightOn_disp(anim);
            } else    if (indParam == 190) {
                SendReqSaveParam(3791, val);
                GlobalParam.param[190].SetState(1);
                RefreshStateParam();
                ESCBasslightColor_disp(anim);
            } else    if (indParam == 191) {
                SendReqSaveParam(3792, val);
                GlobalParam.param[191].SetState(1);
                RefreshStateParam();
                ESCBasslightBright_disp(anim);
            }
        }


        /**
         * The goto, string and command callbacks do nothing on this screen.
         */
        @Override
        public void callingBackGoto(int indParam) {
        }

        @Override
        public void callingBackString(int indParam, byte[] byBuf) {
        }

        @Override
        public void callingBackCommand(int indParam, int indCommand) {
        }
    }

}
