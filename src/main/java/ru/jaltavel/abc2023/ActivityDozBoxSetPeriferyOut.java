/*
 * Shows and edits which function each of two device outputs, parameters 135 and 136, is assigned
 * to, talking to the device through a bound BluetoothLeService. onCreate sets shared wait lengths
 * and the characteristic, builds two BtnParamString rows and starts a 100 ms timer. onResume binds
 * the service, and its connection callback registers cbBLEServ and opens BLE. Each incoming
 * message goes through ParsingAnswerServer, which stores both values and, unless a write was just
 * sent, redraws the rows. Picking a value reaches BtnParamStringCallback, which queues a save
 * frame and shows a spinner on that row until a later answer redraws it.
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

public class ActivityDozBoxSetPeriferyOut extends AppCompatActivity {

  public final String TAG = ActivityDozBoxSetPeriferyOut.class.getSimpleName();
  /**
   * Copied into GlobalParam in onCreate; 24 equals the byte count ParsingAnswerServer needs, since
   * it reads up to index 23.
   */
  private static final int LEN_WAIT_READ = 24;
  private static final int LEN_WAIT_WRITE = 1;

  private BluetoothLeService mBluetoothLeService;
  private String mDeviceName;
  private String mDeviceAddress;

  private Timer timer;
  private Handler handler_tim;

  private boolean fl_is_connected = false;

  private BtnParamString btnParStrAggignOut1;
  private BtnParamString btnParStrAggignOut2;
  Animation anim, anim_small;
  private LinearLayout LL_DozBoxSetting_List;

  private TextView mTextView;
  AnimationDrawable mAnimation;
  private int check_pos;
  private ArrayList<CheckBox> check_box_list = new ArrayList<>();

  /**
   * Labels indexed by a parameter's stored value, so value 0 shows the first entry and value 8 the
   * last; onCreate also uses the length, 9, as both parameters' upper bound.
   */
  public static final String[] AssignOutStr = {
      "НЕ ИСПОЛЬЗУЕТСЯ", "АВАРИЯ", "ЗАПУСК ПРОМЫВКИ", "ДОЛИВ",
      "ДОЗ. НАСОС pH", "ДОЗ. НАСОС Cl", "ДОЗ. НАСОС o2",
      "ДОЗ. НАСОС Floc", "ДОЗ. НАСОС Alg"
      };

  private boolean flDelayRefreshStatus;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_doz_box_setting);

    // These globals are written before any bind happens in onResume, so whatever reads them while
    // this screen is open sees this screen's lengths and characteristic.
    GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
    GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
    GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT;

    // Created on the main thread in onCreate, so TimerTick runs on the UI thread even though the
    // Timer fires on its own thread.
    handler_tim = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        TimerTick(); //функция обработчика
      }
    };

    timer = new Timer();
    timer.schedule(new UpdateTimeTask(), 0, 100);

    // GlobalParam.BLE_Sel_Device must already be set when this activity starts, or this line
    // throws a NullPointerException.
    mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
    mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
    GlobalParam.currDeviceAddress = mDeviceAddress;

    TextView TV_DozBoxSetting_TopNamePool = findViewById(R.id.TV_DozBoxSetting_TopNamePool);
    TV_DozBoxSetting_TopNamePool.setText(mDeviceName);
    TextView TV_DozBoxSetting_TopAddrPool = findViewById(R.id.TV_DozBoxSetting_TopAddrPool);
    TV_DozBoxSetting_TopAddrPool.setText(mDeviceAddress);

    btnParStrAggignOut1 = new BtnParamString(this, 135, "Выход 1:",19, AssignOutStr);
    btnParStrAggignOut2 = new BtnParamString(this, 136, "Выход 2:",19, AssignOutStr);

    LL_DozBoxSetting_List = findViewById(R.id.LL_DozBoxSetting_List);
    LL_DozBoxSetting_List.addView(btnParStrAggignOut1);
    LL_DozBoxSetting_List.addView(btnParStrAggignOut2);
    // Stays hidden until TimerTick sees the service connected.
    LL_DozBoxSetting_List.setVisibility(View.GONE);

    // Bounds for both outputs run from 0 to AssignOutStr.length, which is 9.
    GlobalParam.param[135].SetValMin(0);
    GlobalParam.param[135].SetValMax(AssignOutStr.length);
    GlobalParam.param[136].SetValMin(0);
    GlobalParam.param[136].SetValMax(AssignOutStr.length);

    // A single callback object serves both rows; it tells them apart by the id passed as
    // nameParam, 135 or 136.
    BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

    GlobalParam.SetParamStateAllRCV();
    RefreshStateParam();

    ImageButton IB_DozBoxSetting_Back = findViewById(R.id.IB_DozBoxSetting_Back);  //BACK
    IB_DozBoxSetting_Back.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {
          // Unbinding first closes BLE through the service. Any exception from unbinding or
          // starting the parent screen is swallowed, so the click then does nothing visible.
          doUnbindService();
          Intent intent = new Intent(ActivityDozBoxSetPeriferyOut.this, ActivityDozBoxSetPerifery.class);
          startActivity(intent);
        } catch (Exception ex) {
          ;
        }
      }
    });

  } //onCreate

  /**
   * Super is not called, so the default back handling does not run. The parent screen is started
   * explicitly, and onStop then finishes this one.
   */
  public void onBackPressed() {
    try {
      doUnbindService();
      Intent intent = new Intent(ActivityDozBoxSetPeriferyOut.this, ActivityDozBoxSetPerifery.class);
      startActivity(intent);
    } catch (Exception ex) {
      ;
    }
  }

  /**
   * State 0 starts the animated connect drawable, 1 shows the connecting image and 2 the connected
   * image. Any other value leaves the icon unchanged.
   */
  private synchronized void IconConnectStateDisp(int connState)
  {
    ImageView IV_DozBoxSetting_StateConnect = findViewById(R.id.IV_DozBoxSetting_StateConnect);
    if(connState == 0)
    {
      IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
      mAnimation = (AnimationDrawable) IV_DozBoxSetting_StateConnect.getBackground();
      mAnimation.start();
    } else if (connState == 1)
    {
      IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
    } else if (connState == 2)
    {
      IV_DozBoxSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }
  }

  /**
   * Row state 2 shows the label for the stored value, state 1 hides the text and spins the wait
   * icon, and any other state shows "---" with the spinner stopped.
   */
  private void AssignOut1_disp(Animation anim)
  {
    if(GlobalParam.param[135].GetState() == 2){
      btnParStrAggignOut1.getTVParamVal().setText(AssignOutStr[ GlobalParam.param[135].GetVal()]);
      btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
      btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
    } else if (GlobalParam.param[135].GetState() == 1)
    {
      anim.setRepeatCount(Animation.INFINITE);
      btnParStrAggignOut1.getIVParamVal_wait().startAnimation(anim);
      btnParStrAggignOut1.getTVParamVal().setVisibility(View.GONE);
      btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.VISIBLE);
    } else
    {
      btnParStrAggignOut1.getTVParamVal().setText("---");
      btnParStrAggignOut1.getTVParamVal().setVisibility(View.VISIBLE);
      btnParStrAggignOut1.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrAggignOut1.getIVParamVal_wait().clearAnimation();
    }
  }

  private void AssignOut2_disp(Animation anim)
  {
    if(GlobalParam.param[136].GetState() == 2){
      btnParStrAggignOut2.getTVParamVal().setText(AssignOutStr[ GlobalParam.param[136].GetVal()]);
      btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
      btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
    } else if (GlobalParam.param[136].GetState() == 1)
    {
      anim.setRepeatCount(Animation.INFINITE);
      btnParStrAggignOut2.getIVParamVal_wait().startAnimation(anim);
      btnParStrAggignOut2.getTVParamVal().setVisibility(View.GONE);
      btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.VISIBLE);
    } else
    {
      btnParStrAggignOut2.getTVParamVal().setText("---");
      btnParStrAggignOut2.getTVParamVal().setVisibility(View.VISIBLE);
      btnParStrAggignOut2.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrAggignOut2.getIVParamVal_wait().clearAnimation();
    }
  }

  private void RefreshStateParam()
  {
    // Animations are reloaded on every refresh, and the same rotate animation drives both rows.
    anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
    anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

    AssignOut1_disp(anim);
    AssignOut2_disp(anim);
  }


  /**
   * Called when the user picks a value in a row. Output 1 is saved under index 320 and output 2
   * under 321. The row is then set to state 1 so it shows a spinner until ParsingAnswerServer
   * redraws it.
   */
  public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{
    @Override
    public void callingBack(int nameParam, int data) {

      if(nameParam == 135)
      {
        SendReqSaveParam(320, data);
        GlobalParam.param[135].SetState(1);
        RefreshStateParam();
        AssignOut1_disp(anim);
      }
      else if(nameParam == 136)
      {
        SendReqSaveParam(321, data);
        GlobalParam.param[136].SetState(1);
        RefreshStateParam();
        AssignOut2_disp(anim);
      }
    }

    @Override
    public void callingBackString(int nameParam, byte[] data) {
    }

    @Override
    public void callingBackGoto(int func) {
    }

    @Override
    public void callingBackCommand(int nameParam, int command) {
    }

  } //public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString{

  /**
   * Builds a 12-byte frame: the device code, two zero bytes, the first five password bytes, then
   * the index and value, each as two big-endian bytes. For example, index 320 (0x0140) with value
   * 3 ends in 0x01, 0x40, 0x00, 0x03.
   */
  private void SendReqSaveParam(int par_ind, int par_val) {

    // The password must encode to at least five bytes, or the reads below throw
    // ArrayIndexOutOfBoundsException.
    byte[] str_passw = GlobalParam.ble_password.getBytes();
    byte password0 = str_passw[0];
    byte password1 = str_passw[1];
    byte password2 = str_passw[2];
    byte password3 = str_passw[3];
    byte password4 = str_passw[4];

    byte data[] = {
        GlobalParam.BLE_CODE_DEV_CURR,
        (byte)0x00,(byte)0x00,
        password0, password1, password2, password3, password4,
        (byte)(par_ind >>> 8 & 0xFF), (byte)(par_ind & 0xFF),
        (byte)(par_val >>> 8 & 0xFF), (byte)(par_val & 0xFF)
    };

    // The frame is queued only while the link reports connected, but the delay flag is set
    // whenever the service is bound.
    if(mBluetoothLeService != null){
      if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
        mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
      }
      // With this flag set, the next parsed answer stores values without redrawing and clears the
      // flag, so only the answer after that redraws the rows.
      mBluetoothLeService.setFlDelayRefreshStatus(true);
    }
  }

  private void SetDispParam(){
  }

  /**
   * Runs every 100 ms on the UI thread. It only ever makes the list visible and never hides it
   * again.
   */
  void TimerTick()
  {
    if(mBluetoothLeService != null)
      if(mBluetoothLeService.isConnected()) {
        LL_DozBoxSetting_List.setVisibility(View.VISIBLE);  //показать список параметров
      }
  }

  /**
   * Reached through cbBLEServ.cb_SendToParse, which the service only holds after
   * onServiceConnected has set mBluetoothLeService.
   */
  private void ParsingAnswerServer(byte[] rx_mess)
  {
    int mess_len = rx_mess.length;
    Log.v(TAG, String.format("mess_len = %d",mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    byte rate_max_0 = rx_mess[15];
    byte rate_max_1 = rx_mess[16];
    byte rate_max_2 = rx_mess[17];
    byte rate_max_3 = rx_mess[18];
    byte rate_max_4 = rx_mess[19];
    byte rate_max_5 = rx_mess[20];

    TextView TV_DozBoxSetting_Time = findViewById(R.id.TV_DozBoxSetting_Time);
    // The time text is built from bytes 10, 9 and 8, in that order, joined by colons.
    TV_DozBoxSetting_Time.setText((MyConvert.ConvByteToStr(rx_mess[10])+":"+MyConvert.ConvByteToStr(rx_mess[9])+":"+MyConvert.ConvByteToStr(rx_mess[8])));

    // The output values are taken from bytes 22 and 23 on every answer, even when the redraw below
    // is skipped.
    GlobalParam.param[135].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[22]));
    GlobalParam.param[136].SetVal(MyConvert.ConvByteToInt((byte)0, rx_mess[23]));

    if(mBluetoothLeService.isFlDelayRefreshStatus() == false){
      GlobalParam.SetParamStateAllYes();
      RefreshStateParam();
    } else mBluetoothLeService.setFlDelayRefreshStatus(false);
  }


  /**
   * Called from onStop so that the timers of both rows stop along with the activity's own timer.
   */
  private void btnFinish()
  {
    btnParStrAggignOut1.TimerCancel();
    btnParStrAggignOut2.TimerCancel();
  }

  private final BluetoothLeService.InterfaceBLEServ cbBLEServ =
      new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] text) {
          ParsingAnswerServer(text);
        }
        @Override
        public void cb_Finish() {
          doUnbindService();
          finish();
        }
        public void cb_IconState(int connState) {
          IconConnectStateDisp(connState);
        }
        @Override
        public void cb_IsConn() {
          fl_is_connected = true;
        }
      };

  @Override
  protected void onResume() {
    super.onResume();
    Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    // onPause clears mIsBounding, so each resume after a pause binds again. On the first resume
    // mBluetoothLeService is still null because binding completes asynchronously, so ResendResume
    // is skipped.
    if (mIsBounding == false) {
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
    // Finishing here means the activity never restarts from stopped, which is consistent with the
    // timer having just been cancelled for good.
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The mIsBound guard makes this a no-op if the back button already unbound the service.
    doUnbindService();
  }

  private final ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      // The callback is registered before BLE is opened, so replies from OpenBLE can reach
      // cbBLEServ.
      mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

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

  /**
   * Starts as true, so doUnbindService will call unbindService even before doBindService has run.
   */
  boolean mIsBound = true;
  boolean mIsBounding = false;
  void doBindService() {
    bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
    Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
  }

  void doUnbindService() {
    if (mIsBound) {
      if (mBluetoothLeService != null) {mBluetoothLeService.CloseBLE();}
      unbindService(mServiceConnection);
      mIsBound = false;
      Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
  }

  class UpdateTimeTask extends TimerTask {
    public void run() {
      // Runs on the Timer thread, so it only posts an empty message and leaves the UI work to
      // handler_tim.
      handler_tim.sendEmptyMessage(0);
    }
  }

};
