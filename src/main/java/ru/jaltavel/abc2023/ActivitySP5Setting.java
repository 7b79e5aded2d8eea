/*
 * Shows one selected BLE device's settings screen and keeps it in step with the device through a
 * bound BluetoothLeService. onCreate fixes the global reply length and characteristic, builds the
 * parameter rows and starts a 100 ms timer. onResume then binds the service, whose callbacks
 * deliver status packets to ParsingAnswerServer. That method stores values into
 * GlobalParam.param[21], [22] and [23] and redraws the rows. When the user edits a row,
 * BtnParamStringCallback sends a 12-byte write packet through SendReqSaveParam and shows a waiting
 * spinner until a later status packet refreshes the values.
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

public class ActivitySP5Setting extends AppCompatActivity {

  public final String TAG = ActivitySP5Setting.class.getSimpleName();

  /**
   * ParsingAnswerServer reads indices up to 30, so any packet shorter than 31 bytes is dropped;
   * the same value is published as the expected reply length.
   */
  private static final int LEN_WAIT_READ = 31;
  private static final int LEN_WAIT_WRITE = 1;

  /**
   * Null until onServiceConnected runs and again after onServiceDisconnected, so most uses check
   * it first.
   */
  private BluetoothLeService mBluetoothLeService;

  private TextView mTextView;

  private String mDeviceName;
  private String mDeviceAddress;

  private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
  private int check_pos;

  AnimationDrawable mAnimation;
  Animation anim, anim_small;

  private Timer timer;
  private Handler handler_tim;

  private BtnParamString btnParStrVolBass;
  private BtnParamString btnParStrLoadBass;
  private BtnParamString btnParStrGoFiltDoliv, btnParStrGoDosingInfo, btnParStrFirstStart;
  private BtnParamString btnParStrBL_BR;

  private LinearLayout LL_SP5Setting_List;

  private boolean flDelayRefreshStatus;

  /* *************************************************************************************************** */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sp5_setting);

    // настройка параметров приема/передачи
    GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
    // These globals are set before binding so the service reads and writes with this screen's
    // lengths and characteristic rather than those left by a previous screen.
    GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
    GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;

    // The Handler is built on the main thread and posts to its looper, so TimerTick touches views
    // on the UI thread even though the Timer fires on its own background thread.
    handler_tim = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        TimerTick();
      }
    };
    timer = new Timer();
    // No initial delay and a 100 ms period; the task only posts an empty message, and all the work
    // happens in TimerTick.
    timer.schedule(new UpdateTimeTask(), 0, 100);

    /*
     *   определяем текущий выбранный девайс и его имя
     */
    mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();        // адрес текущего выбранного устройства
    // The display name comes from ActivityMainWin.GetDeviceMyName, which is given the address and
    // the device's own name.
    mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

    GlobalParam.currDeviceAddress = mDeviceAddress;

    TextView TV_SP5Setting_TopNamePool = findViewById(R.id.TV_SP5Setting_TopNamePool);  // имя выбранного устройства
    TV_SP5Setting_TopNamePool.setText(mDeviceName);

    TextView TV_SP5Setting_TopAddrPool = findViewById(R.id.TV_SP5Setting_TopAddrPool);  // адрес выбранного устройства
    TV_SP5Setting_TopAddrPool.setText(mDeviceAddress);

    // создание элементов списка параметров
    btnParStrVolBass = new BtnParamString(ActivitySP5Setting.this, 22, "Объем бассейна:", 2);
    // The first number is the row id that comes back to BtnParamStringCallback and, for 21, 22 and
    // 23, also indexes GlobalParam.param; the load row also gets the LoadPool strings.
    btnParStrLoadBass = new BtnParamString(ActivitySP5Setting.this, 21, "Нагрузка:", 19, GlobalParam.LoadPool);
    // Ids 27, 11 and 201 are navigation rows handled in callingBackGoto rather than value rows.
    btnParStrGoFiltDoliv = new BtnParamString(ActivitySP5Setting.this, 27, "ФИЛЬТРАЦИЯ И ДОЛИВ", 0);
    btnParStrGoDosingInfo = new BtnParamString(ActivitySP5Setting.this, 11, "СТАТИСТИКА ДОЗАЦИИ", 0);
    btnParStrFirstStart = new BtnParamString(ActivitySP5Setting.this, 201, "ПЕРВЫЙ ЗАПУСК", 0);
    btnParStrBL_BR = new BtnParamString(ActivitySP5Setting.this, 23, "Яркость дисплея:", 2);

    // установка списка параметров
    LL_SP5Setting_List = findViewById(R.id.LL_SP5Setting_List);
    // The order of addView calls is the on-screen order of the rows.
    LL_SP5Setting_List.addView(btnParStrVolBass);
    LL_SP5Setting_List.addView(btnParStrLoadBass);
    LL_SP5Setting_List.addView(btnParStrGoFiltDoliv);
    LL_SP5Setting_List.addView(btnParStrGoDosingInfo);
    LL_SP5Setting_List.addView(btnParStrFirstStart);
    LL_SP5Setting_List.addView(btnParStrBL_BR);
    // пока нет соединения, не отображаем кнопки параметров
    LL_SP5Setting_List.setVisibility(View.GONE);

    // устанавливаем границы параметров
    GlobalParam.param[21].SetValMin(0);
    // The load value is an index into LoadPool, so its range is set locally, while the other two
    // ranges arrive in each status packet.
    GlobalParam.param[21].SetValMax(GlobalParam.LoadPool.length);

    // устанавливаем коллбэки
    BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
    // The callback is registered through the static BtnParamStringCBInit before any row can be
    // pressed.
    BtnParamString.BtnParamStringCBInit(ParamStringCB);

    // Resets the parameter states and draws every row once, so the rows show their placeholders
    // until the first packet arrives.
    GlobalParam.SetParamStateAllRCV();
    RefreshStateParam();

    ImageButton IB_SP5Setting_Back = findViewById(R.id.IB_SP5Setting_Back);
    IB_SP5Setting_Back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Unbinding closes the BLE link before the next screen starts; any exception is
          // swallowed, so a failure simply leaves the user on this screen.
          doUnbindService();
          Intent intent = new Intent(ActivitySP5Setting.this, ActivitySP5ESC.class);
          startActivity(intent);
        } catch (Exception e) {
        }
      }
    });
  }

  /* *************************************************************************************************** */
  @Override
  public void onBackPressed() {
    // super.onBackPressed is not called, so back always leads to ActivitySP5ESC; onStop then
    // finishes this activity.
    try {
      doUnbindService();
      Intent intent = new Intent(ActivitySP5Setting.this, ActivitySP5ESC.class);
      startActivity(intent);
    } catch (Exception e) {
    }
  }

  /* ************************************** IconConnectStateDisp ************************************* */
  private synchronized void IconConnectStateDisp(int m) {

    // m is 0 for no connection (looping animation), 1 while connecting and 2 when connected; any
    // other value leaves the icon unchanged.
    ImageView IV_SP5Setting_StateConnect = findViewById(R.id.IV_SP5Setting_StateConnect);

    if (m == 0) {  // соединение отсутсвует
      IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
      mAnimation = (AnimationDrawable) IV_SP5Setting_StateConnect.getBackground();
      mAnimation.start();
    } else if (m == 1) {  // Происходит соединение
      IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
    } else if (m == 2) {  // Соединение установлено
      IV_SP5Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
    }
  }

  /* *************************************************************************************************** */
  private void PoolValBass_disp(Animation anim) {
    // в зависимости от статуса настраиваемого параметра
    // выводим на экран - либо значение или анимацию ожидания ответа
    if (GlobalParam.param[22].GetState() == 2) {
      // State 2 shows the stored value and hides the spinner; clearAnimation is needed because a
      // state-1 pass left an infinite animation running on that view.
      btnParStrVolBass.getTVParamVal().setText(GlobalParam.param[22].GetValStr());
      btnParStrVolBass.getTVParamVal().setVisibility(TextView.VISIBLE);
      btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrVolBass.getIVParamVal_wait().clearAnimation();
    } else if (GlobalParam.param[22].GetState() == 1) {
      // The repeat count is infinite, so the spinner keeps turning until a later redraw sees a
      // state other than 1.
      anim.setRepeatCount(Animation.INFINITE);        // Устанавливаем количество повторов как бесконечность
      btnParStrVolBass.getIVParamVal_wait().startAnimation(anim);
      btnParStrVolBass.getTVParamVal().setVisibility(TextView.GONE);
      btnParStrVolBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
    }
    // значение параметра еще не принято
    else {
      btnParStrVolBass.getTVParamVal().setText("--.-");
      btnParStrVolBass.getTVParamVal().setVisibility(TextView.VISIBLE);
      btnParStrVolBass.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrVolBass.getIVParamVal_wait().clearAnimation();
    }
  }

  /* *************************************************************************************************** */
  private void PoolLoad_disp(Animation anim) {
    // в зависимости от статуса настраиваемого параметра
    // выводим на экран - либо значение или анимацию ожидания ответа
    if (GlobalParam.param[21].GetState() == 2) {
      // The load value is used as an index into LoadPool rather than shown as a number.
      int load_idx = GlobalParam.param[21].GetVal();
      // Any value outside 0..LoadPool.length-1 falls back to the placeholder text instead of
      // throwing.
      if (load_idx >= 0 && load_idx < GlobalParam.LoadPool.length)
        btnParStrLoadBass.getTVParamVal().setText(GlobalParam.LoadPool[load_idx]);
      else
        btnParStrLoadBass.getTVParamVal().setText("--.-");
      btnParStrLoadBass.getTVParamVal().setVisibility(TextView.VISIBLE);
      btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
    } else if (GlobalParam.param[21].GetState() == 1) {
      anim.setRepeatCount(Animation.INFINITE);        // Устанавливаем количество повторов как бесконечность
      btnParStrLoadBass.getIVParamVal_wait().startAnimation(anim);
      btnParStrLoadBass.getTVParamVal().setVisibility(TextView.GONE);
      btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.VISIBLE);
    }
    // значение параметра еще не принято
    else {
      btnParStrLoadBass.getTVParamVal().setText("--.-");
      btnParStrLoadBass.getTVParamVal().setVisibility(TextView.VISIBLE);
      btnParStrLoadBass.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrLoadBass.getIVParamVal_wait().clearAnimation();
    }
  }

  /* *************************************************************************************************** */
  private void PoolBL_BR_disp(Animation anim) {
    // в зависимости от статуса настраиваемого параметра
    // выводим на экран - либо значение или анимацию ожидания ответа
    if (GlobalParam.param[23].GetState() == 2) {
      btnParStrBL_BR.getTVParamVal().setText(GlobalParam.param[23].GetValStr());
      btnParStrBL_BR.getTVParamVal().setVisibility(TextView.VISIBLE);
      btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
    } else if (GlobalParam.param[23].GetState() == 1) {
      anim.setRepeatCount(Animation.INFINITE);        // Устанавливаем количество повторов как бесконечность
      btnParStrBL_BR.getIVParamVal_wait().startAnimation(anim);
      btnParStrBL_BR.getTVParamVal().setVisibility(TextView.GONE);
      btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.VISIBLE);
    }
    // значение параметра еще не принято
    else {
      // The brightness row uses "-" as its placeholder, while the other two value rows use "--.-".
      btnParStrBL_BR.getTVParamVal().setText("-");
      btnParStrBL_BR.getTVParamVal().setVisibility(TextView.VISIBLE);
      btnParStrBL_BR.getIVParamVal_wait().setVisibility(View.GONE);
      btnParStrBL_BR.getIVParamVal_wait().clearAnimation();
    }
  }

  /* *************************************************************************************************** */
  private void RefreshStateParam() {
    // The animations are reloaded on each call, so each redraw starts the spinners from a fresh
    // Animation object.
    anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
    anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

    PoolValBass_disp(anim);

    PoolLoad_disp(anim);
    PoolBL_BR_disp(anim);
  }

  /* *************************************************************************************************** */
  private void SendReqSaveParam(int addr_elem, int d) {

    int cnt;
    byte[] data;
    byte[] str_passw;

    // The password must encode to at least five bytes, because bytes 3 to 7 of the packet index it
    // directly.
    str_passw = GlobalParam.ble_password.getBytes();

    // формирую пакет данных
    cnt = 0;
    // With cnt at 0 the packet is always 12 bytes: a device code, two zero bytes, five password
    // bytes, a 16-bit address and a 16-bit value, both high byte first.
    data = new byte[12 + cnt];

    data[0] = GlobalParam.BLE_CODE_DEV_CURR;
    data[1] = (byte) 0x00;
    data[2] = (byte) 0x00;
    data[3] = str_passw[0];
    data[4] = str_passw[1];
    data[5] = str_passw[2];
    data[6] = str_passw[3];
    data[7] = str_passw[4];

    // Адрес элемента памяти на 8-битном сервере
    data[8] = (byte) ((addr_elem >> 8) & 0xFF);
    // Example: addr_elem 3110 is 0x0C26, giving data[8]=0x0C and data[9]=0x26; bits above the
    // lower 16 are dropped.
    data[9] = (byte) (addr_elem & 0xFF);
    // значение, которое записываем в память сервера
    data[10] = (byte) ((d >> 8) & 0xFF);
    // Example: d=300 is 0x012C, giving data[10]=0x01 and data[11]=0x2C; a negative d keeps only
    // its low 16 bits.
    data[11] = (byte) (d & 0xFF);

    // послали на сервер
    if (mBluetoothLeService != null) {

      // The write is queued only while the link reports STATE_CONNECTED; the retry and wait
      // arguments go to the service's resend queue as given.
      if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED)
        mBluetoothLeService.ResendsetDataToQueue(data, data.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);

      // The flag is set even when nothing was queued; the next status packet then skips its redraw
      // and clears the flag, so the spinner stays until the packet after it.
      mBluetoothLeService.setFlDelayRefreshStatus(true);
    }
  }

  /* *************************************************************************************************** */
  private void SetDispParam() {

  }

  /* ************************************** Таймер с периодом 100 мс ********************************** */
  void TimerTick() {
    // Once a connection is seen the list becomes visible, and nothing in this method hides it
    // again.
    if (mBluetoothLeService != null) {
      if (mBluetoothLeService.isConnected()) {
        LL_SP5Setting_List.setVisibility(View.VISIBLE);
      }
    }
  }

  /* *************************************************************************************************** */
  private void ParsingAnswerServer(byte[] rx_mess) {
    int len;
    int i_val;
    byte b = 0;

    // Null or short packets are ignored, so the fixed indices below cannot run past the end.
    if (rx_mess == null) return;
    len = rx_mess.length;
    if (len < LEN_WAIT_READ) return;

    // парсинг посылки ------------------------------------------
    b = rx_mess[15];
    b = rx_mess[16];
    b = rx_mess[17];
    b = rx_mess[18];
    b = rx_mess[19];
    b = rx_mess[20];

    // показываем время на сервере
    TextView TV_SP5Setting_Time = findViewById(R.id.TV_SP5Setting_Time);
    // Bytes 10, 9 and 8 are each converted with MyConvert.ConvByteToStr and joined with colons,
    // highest index first.
    TV_SP5Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]));

    // Объем бассейна
    i_val = MyConvert.ConvByteToInt(rx_mess[21], rx_mess[22]);
    GlobalParam.param[22].SetVal(i_val);
    i_val = MyConvert.ConvByteToInt(rx_mess[23], rx_mess[24]);
    GlobalParam.param[22].SetValMin(i_val);
    i_val = MyConvert.ConvByteToInt(rx_mess[25], rx_mess[26]);
    GlobalParam.param[22].SetValMax(i_val);

    // Нагрузка
    byte b_1 = 0;
    // The load and brightness fields are single bytes, passed to ConvByteToInt with a zero first
    // argument.
    i_val = MyConvert.ConvByteToInt(b_1, rx_mess[27]);
    GlobalParam.param[21].SetVal(i_val);

    // яркость дисплея
    i_val = MyConvert.ConvByteToInt(b_1, rx_mess[28]);
    GlobalParam.param[23].SetVal(i_val);

    i_val = MyConvert.ConvByteToInt(b_1, rx_mess[29]);
    GlobalParam.param[23].SetValMin(i_val);

    i_val = MyConvert.ConvByteToInt(b_1, rx_mess[30]);
    GlobalParam.param[23].SetValMax(i_val);

    // Unless a write just set the delay flag, all parameters are marked through
    // SetParamStateAllYes and redrawn; otherwise this one packet only clears the flag.
    // mBluetoothLeService is used unchecked here because this method is reached only through the
    // service callback.
    if (!mBluetoothLeService.isFlDelayRefreshStatus()) {
      GlobalParam.SetParamStateAllYes();
      RefreshStateParam();
    } else {
      mBluetoothLeService.setFlDelayRefreshStatus(false);
    }

  }

  /* *************************************************************************************************** */
  private void btnFinish() {
    // Stops the per-row timers before the activity goes away.
    btnParStrVolBass.TimerCancel();
    btnParStrLoadBass.TimerCancel();
    btnParStrGoFiltDoliv.TimerCancel();
    btnParStrGoDosingInfo.TimerCancel();
    btnParStrBL_BR.TimerCancel();
  }


  /* **************************************************************************************************
   * ************************************** СОБЫТИЯ *************************************************
   */

  /* *************************************************************************************************** */
  @Override
  protected void onResume() {
    super.onResume();
    Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    // соединяемся к сервису, если нет соединения
    if (!mIsBounding) {
      doBindService();
    }

    // возобновляем очередь сообщений
    if (mBluetoothLeService != null) {
      // Restarts the resend queue that onPause paused.
      mBluetoothLeService.ResendResume();
    }
  }

  /* *************************************************************************************************** */
  @Override
  protected void onPause() {
    super.onPause();
    Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    // Both flags are cleared so the state is rebuilt by the next bind and connection callbacks.
    fl_is_connected = false;
    mIsBounding = false;

    if (mBluetoothLeService != null) {
      mBluetoothLeService.ResendPause();
    }
  }

  /* *************************************************************************************************** */
  @Override
  protected void onStop() {
    super.onStop();
    // A cancelled Timer cannot be rescheduled; finish() makes sure a return to this screen creates
    // a new instance through onCreate.
    timer.cancel();
    btnFinish();
    Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    finish();
  }

  /* *************************************************************************************************** */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // doUnbindService does nothing once mIsBound is false, so an earlier unbind from a navigation
    // path is not repeated.
    doUnbindService();
  }

  /* ************************************** doBindService ******************************************** */
  void doBindService() {
    // mIsBound is set at once, not when the connection arrives, so an unbind right after this
    // still calls unbindService.
    bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
    Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
  }

  /* ************************************** doUnbindService ***************************************** */
  void doUnbindService() {
    if (mIsBound) {
      if (mBluetoothLeService != null) {
        // CloseBLE runs while the service is still bound; afterwards the reference may no longer
        // be valid.
        mBluetoothLeService.CloseBLE();
      }
      unbindService(mServiceConnection);
      mIsBound = false;

      Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
  }

  class UpdateTimeTask extends TimerTask {
    @Override
    public void run() {
      // Runs on the Timer thread and only posts message 0 to handler_tim.
      handler_tim.sendEmptyMessage(0);
    }
  }

  /* *************************************************************************************************** */
  boolean mIsBound = true;
  boolean mIsBounding = false;

  /**
   * The service drives the screen through these four callbacks: parsed packets, a request to
   * finish, icon state and a connected notice.
   */
  private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
    @Override
    public void cb_SendToParse(byte[] value) {
      ParsingAnswerServer(value);
    }

    @Override
    public void cb_Finish() {
      // The service can end this screen: it unbinds (closing BLE) and finishes.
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

  /* ************************************************************************************************ */
  private boolean fl_is_connected = false;

  private final ServiceConnection mServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      // The cast to LocalBinder assumes the service runs in this process; the callback is
      // registered before OpenBLE so no early packet is missed.
      mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

      mBluetoothLeService.SetInterfaceCB(cbBLEServ);

      if (mBluetoothLeService != null)
        mBluetoothLeService.OpenBLE();

      // Marks the connection as complete, so onResume will not bind again until onPause resets the
      // flag.
      mIsBounding = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      mBluetoothLeService = null;
      mIsBounding = false;
    }
  };


  /*
   *              КЛАСС  ПОЛЬЗОВАТЕЛЬСКИЙ
   * */
  public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {

    @Override
    public void callingBack(int id, int val) {
      // Each value row maps to a fixed device address passed to SendReqSaveParam; ids other than
      // 21, 22 and 23 send nothing.
      if (id == 22) SendReqSaveParam(3110, val);
      else if (id == 21) SendReqSaveParam(3250, val);
      else if (id == 23) SendReqSaveParam(200, val);

      // State 1 makes the row show the spinner until a status packet sets the states again through
      // SetParamStateAllYes.
      if (id == 22) {
        GlobalParam.param[id].SetState(1);
        RefreshStateParam();
        // показываем анимацию	ожидания ответа
        PoolValBass_disp(anim);
      } else if (id == 21) {
        GlobalParam.param[id].SetState(1);
        RefreshStateParam();
        // показываем анимацию	ожидания ответа
        PoolLoad_disp(anim);
      } else if (id == 23) {
        GlobalParam.param[id].SetState(1);
        RefreshStateParam();
        // показываем анимацию	ожидания ответа
        PoolBL_BR_disp(anim);
      }
    }

    @Override
    public void callingBackString(int id, byte[] val) {
    }

    @Override
    public void callingBackGoto(final int id) {
      if (id == 27) {
        doUnbindService();
        Intent intent = new Intent(ActivitySP5Setting.this, ActivitySP5FiltDoliv.class);
        startActivity(intent);
      } else if (id == 11) {
        doUnbindService();
        Intent intent = new Intent(ActivitySP5Setting.this, ActivitySP5StatLog.class);
        startActivity(intent);
      } else if (id == 201) {
        try {
          // Id 201 asks for confirmation first; no, back and yes all close the dialog, and only
          // yes sends anything.
          final Dialog dialog = new Dialog(ActivitySP5Setting.this, R.style.DialogStyle);
          dialog.setContentView(R.layout.dialog_first_start);

          final Button button_confirm_no = dialog.findViewById(R.id.button_confirm_no);
          final Button button_confirm_yes = dialog.findViewById(R.id.button_confirm_yes);

          dialog.show();
          button_confirm_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              try {
                dialog.cancel();
              } catch (Exception e) {
              }
            }
          });
          button_confirm_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              try {
                // Confirming writes value 0 to address 181 through the same packet format as the
                // value rows.
                SendReqSaveParam(181, 0);
                dialog.cancel();
              } catch (Exception e) {
              }
            }
          });

          ImageButton IB_Back = dialog.findViewById(R.id.IB_Back);
          IB_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                dialog.cancel();
              } catch (Exception e) {
              }
            }
          });

        } catch (Exception e) {
        }
      }
    }

    @Override
    public void callingBackCommand(int id, int cmd) {

    }
  }
}
