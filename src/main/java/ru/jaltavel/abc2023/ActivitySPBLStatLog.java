/*
 * Shows the statistics menu for the selected Bluetooth LE device: two buttons that each open a
 * statistics screen, plus a clock updated from device replies. onCreate sets the global read
 * length, write length and characteristic, builds the buttons in a hidden list, and starts a 100
 * ms timer. The timer posts to a UI-thread handler, which shows the list once the bound service
 * reports a connection. onResume binds BluetoothLeService; onServiceConnected registers cbBLEServ
 * and opens the link, and received packets then reach ParsingAnswerServer. Every exit path (back,
 * button, service finish) calls doUnbindService before leaving.
 */
package ru.jaltavel.abc2023;

import android.content.ComponentName;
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

public class ActivitySPBLStatLog extends AppCompatActivity   {

    public final String TAG = "ActivitySPBLSetting";


    private TextView mTextView;
    private static final int LEN_WAIT_READ = 26;
    private static final int LEN_WAIT_WRITE = 1;
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;

    private Handler handler_tim;
    private Timer timer;

    AnimationDrawable mAnimation;
    Animation anim;
    Animation anim_small;

    private boolean flDelayRefreshStatus;

    /**
     * Set to true by the service's cb_IsConn callback and cleared in onPause.
     */
    private boolean fl_is_connected = false;

    private ArrayList<CheckBox> check_box_list = new ArrayList<>();
    private int check_pos;

    private LinearLayout LL_SPBLSetting_List;

    private BtnParamString btnParStrStatParam_T;
    private BtnParamString btnParStrStat24Param_T;


    /**
     * Callbacks the service invokes after SetInterfaceCB in onServiceConnected; cb_Finish unbinds
     * before finishing so the connection is not left bound.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ () {

        public void cb_SendToParse (byte[] rx_mess) {
            ParsingAnswerServer(rx_mess);
        }

        public void cb_Finish ( ) {
            doUnbindService();
            finish ();
        }

        public void cb_IconState (int m) {
            IconConnectStateDisp( m );
        }

        public void cb_IsConn( ) {
            fl_is_connected = true;
        }
    };





@Override
protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    setContentView (R.layout.activity_spbl_setting);


    // Set before the service is bound in onResume; a 26-byte reply covers indices 0..25, enough
    // for ParsingAnswerServer's reads up to index 24, and SendReqSaveParam passes
    // LEN_WAIT_WRITE_CURR to the queue.
    GlobalParam.LEN_WAIT_READ_CURR = 26;
    GlobalParam.LEN_WAIT_WRITE_CURR = 1;
    GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_LOG;


    // Created on the main thread, so TimerTick runs on the UI thread even though the Timer fires
    // on its own thread.
    handler_tim = new Handler () {
        @Override
        public void handleMessage (Message msg) {
            TimerTick ( );
        }
    };

    timer = new Timer ();
    // First tick runs immediately, then one every 100 ms until onStop cancels it.
    timer.schedule (new UpdateTimeTask (), 0, 100);

    // GlobalParam.BLE_Sel_Device must already be set by the previous screen, or this throws.
    mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress ();
    mDeviceName = ActivityMainWin.GetDeviceMyName (mDeviceAddress, GlobalParam.BLE_Sel_Device.getName ());
    GlobalParam.currDeviceAddress = mDeviceAddress;

    TextView TV_SPBLSetting_TopNamePool = (TextView) findViewById (R.id.TV_SPBLSetting_TopNamePool);
    TV_SPBLSetting_TopNamePool.setText (mDeviceName);

    TextView TV_SPBLSetting_TopAddrPool = (TextView) findViewById (R.id.TV_SPBLSetting_TopAddrPool);
    TV_SPBLSetting_TopAddrPool.setText (mDeviceAddress);


    // The ids 21 and 25 are the values callingBackGoto matches to choose the target screen.
    btnParStrStatParam_T = new BtnParamString (this, 21, "tC ЗНАЧ.ЗА ПОСЛ.30ДН.", 0);
    btnParStrStat24Param_T = new BtnParamString(this, 25, "tC ЗНАЧ.ЗА ПОСЛ.24Ч", 0);



    LL_SPBLSetting_List =  (LinearLayout) findViewById (R.id.LL_SPBLSetting_List);


    LL_SPBLSetting_List.addView (btnParStrStatParam_T);
    LL_SPBLSetting_List.addView (btnParStrStat24Param_T);

    // Stays hidden until TimerTick sees a live connection.
    LL_SPBLSetting_List.setVisibility (View.GONE);


    BtnParamStringCallback ParamStringCB = new BtnParamStringCallback ();
    // The callback is registered through a static BtnParamString method rather than per button.
    BtnParamString.BtnParamStringCBInit (ParamStringCB);

    GlobalParam.SetParamStateAllRCV ();
    RefreshStateParam ();


    ImageButton IB_SPBLSetting_Back = (ImageButton) findViewById (R.id.IB_SPBLSetting_Back);
    IB_SPBLSetting_Back.setOnClickListener (new View.OnClickListener () {
        public void onClick (View view) {
            try {
                doUnbindService();

                Intent intent = new Intent (ActivitySPBLStatLog.this, ActivitySPBLSetting.class);
                startActivity (intent);

            } catch (Exception e) {
            }
        }
    });
}


public void onBackPressed ( ) {
    try {
        doUnbindService();

        Intent intent = new Intent (ActivitySPBLStatLog.this, ActivitySPBLSetting.class);
        startActivity (intent);

    } catch (Exception e ) {
    }
}


/**
 * 0 starts the animated connecting drawable, 1 shows connecting, 2 shows connected; any other
 * value leaves the icon unchanged.
 */
private synchronized void IconConnectStateDisp (int m) {
    ImageView IV_SPBLSetting_StateConnect = (ImageView) findViewById (R.id.IV_SPBLSetting_StateConnect);

    if (m == 0) {
        IV_SPBLSetting_StateConnect.setBackgroundResource (R.drawable.anim_connect);
        mAnimation = (AnimationDrawable) IV_SPBLSetting_StateConnect.getBackground ();
        mAnimation.start ();
    } else if (m == 1) {
        IV_SPBLSetting_StateConnect.setBackgroundResource (R.drawable.connecting);
    } else if (m == 2) {
        IV_SPBLSetting_StateConnect.setBackgroundResource (R.drawable.is_connect);
    }
}




/**
 * Only reloads the two rotate animations into fields.
 */
private void RefreshStateParam ( )
{
    anim = AnimationUtils.loadAnimation (this, R.anim.rotate);
    anim_small = AnimationUtils.loadAnimation (this, R.anim.rotate_small);
}

/**
 * Builds a 12-byte write: device code, two zero bytes, the first five password bytes, then address
 * and value big-endian; e.g. addr_elem 0x0102 and d 300 give 0x01,0x02,0x01,0x2C. The password
 * must have at least five bytes or indexing throws.
 */
private void SendReqSaveParam (int addr_elem, int d ) {
    byte [] b = GlobalParam.ble_password.getBytes ();
    byte[] s = { GlobalParam.BLE_CODE_DEV_CURR, 0, 0,
                b[0], b[1], b[2], b[3], b[4],
                (byte) ((addr_elem>>8)&0xFF), (byte) (addr_elem&0xFF),
                (byte) ((d>>8)&0xFF),  (byte) (d&0xFF) };



    // The write is queued only when BLE_isConnected() returns 2, but the delay flag is set
    // whenever the service is bound.
    if (mBluetoothLeService != null) {
        if (mBluetoothLeService.BLE_isConnected () == 2) {
            mBluetoothLeService.ResendsetDataToQueue (s, s.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
        }
        mBluetoothLeService.setFlDelayRefreshStatus (true);
    }


}

private void SetDispParam ( ) {
}

/**
 * Only ever makes the list visible; nothing here hides it again once the link drops.
 */
void TimerTick ( ) {
    if (mBluetoothLeService != null) {
        if (mBluetoothLeService.isConnected ()) {
            LL_SPBLSetting_List.setVisibility (View.VISIBLE);

        }
    }
}




/**
 * Needs at least 25 bytes, since indices up to 24 are read; mBluetoothLeService is non-null here
 * because the packet arrives through its callback.
 */
private void ParsingAnswerServer (byte[] rx_mess) {
    int a;
    int b;
    int lgt;

    lgt = rx_mess.length;
    a = 0;
    b = a;

    a = rx_mess [15];
    a = rx_mess [16];
    a = rx_mess [17];
    a = rx_mess [18];
    a = rx_mess [19];
    a = rx_mess [20];
    a = rx_mess [21];
    a = rx_mess [22];
    a = rx_mess [23];
    a = rx_mess [24];

    TextView TV_SPBLSetting_Time = (TextView) findViewById (R.id.TV_SPBLSetting_Time);
    // Shown as rx_mess[10]:rx_mess[9]:rx_mess[8], in that order.
    TV_SPBLSetting_Time.setText (MyConvert.ConvByteToStr (rx_mess [10]) + ":" + MyConvert.ConvByteToStr (rx_mess [9]) + ":" + MyConvert.ConvByteToStr (rx_mess [8]));


    // After a write set the delay flag, one reply is skipped and the flag cleared; the next reply
    // marks all parameters and refreshes.
    if (! mBluetoothLeService.isFlDelayRefreshStatus()) {
        GlobalParam.SetParamStateAllYes ( );
        RefreshStateParam ( );
    } else
        mBluetoothLeService.setFlDelayRefreshStatus(false);

}



/**
 * Runs on the Timer thread and only posts a message, leaving view work to handler_tim.
 */
class UpdateTimeTask extends TimerTask {
    @Override
    public void run () {
        handler_tim.sendEmptyMessage (0);
    }
}






/**
 * Only the goto callback acts; value, command and string callbacks are ignored on this screen.
 */
public class BtnParamStringCallback implements  BtnParamString.InterfaceBtnParamString {

    public void callingBack (int id, int val) {

    }

    public void callingBackCommand (int id, int cmd) {


    }

    /**
     * Unbinds before starting the next screen and passes this activity's name as lastActivity.
     */
    public void callingBackGoto (int id) {
        if ( id == 21 ) {
            doUnbindService();

            Intent intent = new Intent(ActivitySPBLStatLog.this, ActivityStatParam_T.class);
            intent.putExtra("lastActivity", "ActivitySPBLStatLog");
            startActivity(intent);
        }
        else if ( id == 25 ) {              //24param_T
            doUnbindService();

            Intent intent1 = new Intent(ActivitySPBLStatLog.this, ActivityStat24Param_T.class);
            intent1.putExtra("lastActivity", "ActivitySPBLStatLog");
            startActivity(intent1);

        }

    }


    public void callingBackString (int id, byte [] txt) {

    }

}




/**
 * Called from onStop so the buttons' own timers stop along with the screen's timer.
 */
private void btnFinish() {
    btnParStrStatParam_T.TimerCancel();
    btnParStrStat24Param_T.TimerCancel();
}



@Override
protected void onResume() {
    super.onResume();
    Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    // mIsBounding is true only between onServiceConnected and onPause, so every resume after a
    // pause binds again.
    if (! mIsBounding)
        doBindService ();


    // On the first resume the service is still null, so this only runs when a previous binding
    // kept the reference.
    if (mBluetoothLeService != null) {
        mBluetoothLeService.ResendResume ();
    }

}


@Override
protected void onPause () {
    super.onPause();
    Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    fl_is_connected = false;
    mIsBounding = false;

    if (mBluetoothLeService != null) {
        mBluetoothLeService.ResendPause ();
    }
}

@Override
protected void onStop () {
    super.onStop ();
    // A cancelled Timer cannot be rescheduled and onCreate is the only place that starts it, so
    // finish() below keeps the screen from resuming without ticks.
    timer.cancel();
    btnFinish();
    Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    finish ();
}


@Override
protected  void onDestroy ( ) {
    super.onDestroy ( );
    doUnbindService ();
}

/**
 * mIsBound guards unbindService; mIsBounding records whether onServiceConnected has run since the
 * last pause.
 */
boolean mIsBound = true;
boolean mIsBounding = false;

void doBindService ( ) {
    bindService (new Intent (this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    mIsBound = true;
    Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
}

/**
 * Closes BLE before unbinding; clearing mIsBound makes later calls (for example the back button
 * followed by onDestroy) do nothing.
 */
void doUnbindService ( ) {
        if (mIsBound) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.CloseBLE();
        }

        unbindService(mServiceConnection);             // отсоединение от сервиса BLE
        mIsBound = false;
        Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
}


//Обработчики для серверной службы
private final ServiceConnection mServiceConnection = new ServiceConnection () {
    @Override
    public void onServiceConnected (ComponentName componentName, IBinder service) {
        // The cast works only because the service returns its LocalBinder within the same process.
        mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService ();
        mBluetoothLeService.SetInterfaceCB (cbBLEServ);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.OpenBLE ();
        }
        // Prevents onResume from binding a second time while this connection is live.
        mIsBounding = true;
    }

    @Override
    public void onServiceDisconnected (ComponentName componentName) {
        // Code that checks the service for null (TimerTick, SendReqSaveParam, onResume, onPause)
        // skips its work after this.
        mBluetoothLeService = null;
        mIsBounding = false;
    }
};





}
