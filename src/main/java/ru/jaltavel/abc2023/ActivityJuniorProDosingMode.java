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

public class ActivityJuniorProDosingMode  extends AppCompatActivity {

	public final String TAG = "ActivityJuniorProDosingMode";

	/**
	 * Reply length expected from the device for this screen; it must cover the highest byte index
	 * parsed in ParsingAnswerServer.
	 */
	private static final int LEN_WAIT_READ = 26; 		// Переменная для ключения приема и таймаут на ожидание окончания диалога
	private static final int LEN_WAIT_WRITE = 1;		// Переменная для ключения записи и таймаут на ожидание окончания диалога

	private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();

	private boolean fl_is_connected = false;
	private boolean flDelayRefreshStatus;
	Animation anim;
	Animation anim_small;

	private BtnParamString btnParStrDosingMode_pH;		// Создаем переменную для кнопки настройки из списка
	private BtnParamString btnParStrDosingMode_Cl;		// Создаем переменную для кнопки настройки из списка
	private BtnParamString btnParStrDosingMode_Rx;		// Создаем переменную для кнопки настройки из списка
	private BtnParamString btnParStrModeAdapt;			// Создаем переменную для кнопки настройки из списка
	private BtnParamString btnParStrDetAlSens_pH; 		// Создаем переменную для кнопки настройки из списка
	private BtnParamString btnParStrDetAlSens_Cl;		// Создаем переменную для кнопки настройки
	private BtnParamString btnParStrDetAlSens_Rx;		// Создаем переменную для кнопки настройки

	private TextView mTextView;
	private LinearLayout LL_JuniorProSetting_List;
	private String mDeviceAddress;								// Адрес устройства
	private String mDeviceName;									// Имя устройства
	private int check_pos;	// Текущий список чекбоксов

	AnimationDrawable mAnimation;

	// Обновлялка индикаторов с периодом 100мс
	private Timer timer;
	private Handler handler_tim;
	/**
	 * Runs on the Timer's own thread and only posts an empty message to handler_tim.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() {
			handler_tim.sendEmptyMessage(0);
		}
	}


	// ========================================================================
	// ========================================================================
	// ========================================================================
	// ========================================================================
	// ========================================================================
	/** Этот метод вызывается при первом создании активити. (Объект Bundle содержит предыдущее состояние активити, если таковое имеется.)  */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junior_pro_setting);

		// These globals are shared by every screen, so this screen sets its own read length, write
		// length and characteristic on creation, before onResume binds the service. A read length
		// of 26 is one more than the highest reply index read (25).
		GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ; 		// Длина приема текущая: Задаем для FSW
		GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;		// Длина записи текущая: Задаем для FSW
		GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_DOSING_MODE; 	// Задаем для FSW Режим дозирования и Доп. параметры

		// Обработка тиков таймера в потоке UI
		handler_tim = new Handler() {
			public void handleMessage(Message msg) {
				TimerTick();
			}
		};

		// Шлепаем сообщение каждые 100мс
		timer = new Timer();
		// Fires every 100 ms with no initial delay, until onStop cancels it.
		timer.schedule(new UpdateTimeTask(), 0, 100);

		// Получить выбранное в списке устройство из главной программы и запомнить
		mDeviceAddress   = GlobalParam.BLE_Sel_Device.getAddress();
		mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());

		GlobalParam.currDeviceAddress = mDeviceAddress;

		// Отобразить вверху выбранное в списке устройство из главной программы
		TextView TV_JuniorProSetting_TopNamePool = findViewById(R.id.TV_JuniorProSetting_TopNamePool);
		TV_JuniorProSetting_TopNamePool.setText(mDeviceName);

		// Отобразить вверху выбранное в списке устройство из главной программы
		TextView TV_JuniorProSetting_TopAddrPool = findViewById(R.id.TV_JuniorProSetting_TopAddrPool);
		TV_JuniorProSetting_TopAddrPool.setText(mDeviceAddress);

		btnParStrDosingMode_pH = new BtnParamString(this, 72, "pH:", 19, GlobalParam.DosMode);		// Создаем кнопку настройки для вывода текста в списке
		btnParStrDosingMode_Cl = new BtnParamString(this, 73, "Cl:", 19, GlobalParam.DosMode);		// Создаем кнопку настройки для вывода текста в списке
		btnParStrDosingMode_Rx = new BtnParamString(this, 74, "Rx:", 19, GlobalParam.DosMode);		// Создаем кнопку настройки для вывода текста в списке
		btnParStrModeAdapt = new BtnParamString(this, 158, "Адаптация:", 19, GlobalParam.OnOffStr);		// Создаем кнопку настройки для вывода текста в списке
		btnParStrDetAlSens_pH = new BtnParamString(this, 41, "ОПР. НЕИСПР. ДАТЧ. PH", 0); 		// Создаем кнопку настройки для вывода текста в списке
		btnParStrDetAlSens_Cl = new BtnParamString(this, 42, "ОПР. НЕИСПР. ДАТЧ. CL", 0);		// Создаем кнопку настройки для вывода текста в списке
		btnParStrDetAlSens_Rx = new BtnParamString(this, 43, "ОПР. НЕИСПР. ДАТЧ. RX", 0);		// Создаем кнопку настройки для вывода текста в списке

		// Находим LinearLayout в XML
		LL_JuniorProSetting_List = findViewById(R.id.LL_JuniorProSetting_List);
		// Привязываем в LinearLayout к методу
		LL_JuniorProSetting_List.addView(btnParStrDosingMode_pH);
		LL_JuniorProSetting_List.addView(btnParStrDosingMode_Cl);
		LL_JuniorProSetting_List.addView(btnParStrDosingMode_Rx);
		LL_JuniorProSetting_List.addView(btnParStrModeAdapt);
		LL_JuniorProSetting_List.addView(btnParStrDetAlSens_pH);
		LL_JuniorProSetting_List.addView(btnParStrDetAlSens_Cl);
		LL_JuniorProSetting_List.addView(btnParStrDetAlSens_Rx);

		// The list stays hidden until TimerTick sees a bound, connected service.
		LL_JuniorProSetting_List.setVisibility(View.GONE);

		// Задаем границы для диалогов ввода
		GlobalParam.param[72].SetValMin(0);
		// The dialog limits for the three dosing modes are set from the DosMode table length, so
		// they change if that table grows or shrinks.
		GlobalParam.param[72].SetValMax(GlobalParam.DosMode.length);
		GlobalParam.param[73].SetValMin(0);
		GlobalParam.param[73].SetValMax(GlobalParam.DosMode.length);
		GlobalParam.param[74].SetValMin(0);
		GlobalParam.param[74].SetValMax(GlobalParam.DosMode.length);

		// Registered through a static call, so this callback serves every BtnParamString created
		// here.
		BtnParamString.BtnParamStringCBInit(new BtnParamStringCallback());

		// Before any reply arrives, all states are set through SetParamStateAllRCV and drawn once.
		GlobalParam.SetParamStateAllRCV();
		RefreshStateParam();

		// Возврат назад в меню
		ImageButton IB_JuniorProSetting_Back = findViewById(R.id.IB_JuniorProSetting_Back);
		IB_JuniorProSetting_Back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any exception from unbinding or starting the next screen is ignored, and the
				// user stays on this screen.
				try {
					doUnbindService();
					Intent myIntent = null;
					myIntent = new Intent(ActivityJuniorProDosingMode.this, ActivityJuniorProService.class);
					ActivityJuniorProDosingMode.this.startActivity(myIntent);
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Back does not pop the stack; it unbinds and explicitly starts ActivityJuniorProService, and
	 * onStop then finishes this screen.
	 */
	public void onBackPressed() {
		// Возврат назад через кнопку назад
		try {
			doUnbindService();
			Intent myIntent = null;
			myIntent = new Intent(ActivityJuniorProDosingMode.this, ActivityJuniorProService.class);
			ActivityJuniorProDosingMode.this.startActivity(myIntent);
		} catch (Exception ex){}
	}




	// Отображаем надпись отобр. состояния соединения с прибором
	synchronized private void IconConnectStateDisp(int state){
		// State 0 starts the frame animation. States 1 and 2 replace the background, and any other
		// value leaves the icon unchanged.
		ImageView IV_JuniorProSetting_StateConnect = findViewById(R.id.IV_JuniorProSetting_StateConnect);
		if (state == 0){	// Идет поиск данного устройства в списке доступных - анимация
			IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
			mAnimation = (AnimationDrawable) IV_JuniorProSetting_StateConnect.getBackground();
			mAnimation.start();
		}else if (state == 1){	// Устройство найдено в списке. Реализуется попытка установить соединение
			IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
		}else if (state == 2){	// Соединение установлено
			IV_JuniorProSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
		}
	}

	// Отображение на кнопке режим pH
	private void DosingMode_pH_disp(Animation anim){
		// State 2 shows the value, state 1 shows a spinning wait icon, and any other state shows
		// "---". GetVal() must be a valid index into DosMode.
		if ((GlobalParam.param[72].GetState() == 2 )){
			btnParStrDosingMode_pH.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[72].GetVal()]);
			btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
		}else if (GlobalParam.param[72].GetState() == 1 ){
			// The spinner repeats until a later redraw clears it in the state 2 or the "---"
			// branch.
			anim.setRepeatCount(Animation.INFINITE);	// Задаем количество повторов
			btnParStrDosingMode_pH.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {  // Нет связи ....
			btnParStrDosingMode_pH.getTVParamVal().setText("---");
			btnParStrDosingMode_pH.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_pH.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_pH.getIVParamVal_wait().clearAnimation();
		}
	}

	// Отображение на кнопке режим Cl
	private void DosingMode_Cl_disp(Animation anim){
		if ((GlobalParam.param[73].GetState() == 2 )){
			btnParStrDosingMode_Cl.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[73].GetVal()]);
			btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_Cl.getIVParamVal_wait().clearAnimation();
		}else if (GlobalParam.param[73].GetState() == 1 ){
			anim.setRepeatCount(Animation.INFINITE);	// Задаем количество повторов
			btnParStrDosingMode_Cl.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {  // Нет связи ....
			btnParStrDosingMode_Cl.getTVParamVal().setText("---");
			btnParStrDosingMode_Cl.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_Cl.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_Cl.getIVParamVal_wait().clearAnimation();
		}
	}

	// Отображение на кнопке режим Rx
	private void DosingMode_Rx_disp(Animation anim){
		if ((GlobalParam.param[74].GetState() == 2 )){
			btnParStrDosingMode_Rx.getTVParamVal().setText(GlobalParam.DosMode[GlobalParam.param[74].GetVal()]);
			btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
		}else if (GlobalParam.param[74].GetState() == 1 ){
			anim.setRepeatCount(Animation.INFINITE);	// Задаем количество повторов
			btnParStrDosingMode_Rx.getIVParamVal_wait().startAnimation(anim);
			btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.GONE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {  // Нет связи ....
			btnParStrDosingMode_Rx.getTVParamVal().setText("---");
			btnParStrDosingMode_Rx.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrDosingMode_Rx.getIVParamVal_wait().clearAnimation();
		}
	}

	// Отображение на кнопке Адаптация
	private void ModeAdapt_disp(Animation anim){
		// Same three-state display as the dosing modes, but the value indexes OnOffStr.
		if ((GlobalParam.param[158].GetState() == 2 )){
			btnParStrModeAdapt.getTVParamVal().setText(GlobalParam.OnOffStr[GlobalParam.param[158].GetVal()]);
			btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
		}else if (GlobalParam.param[158].GetState() == 1 ){
			anim.setRepeatCount(Animation.INFINITE);	// Задаем количество повторов
			btnParStrModeAdapt.getIVParamVal_wait().startAnimation(anim);
			btnParStrModeAdapt.getTVParamVal().setVisibility(View.GONE);
			btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.VISIBLE);
		} else {  // Нет связи ....
			btnParStrModeAdapt.getTVParamVal().setText("---");
			btnParStrModeAdapt.getTVParamVal().setVisibility(View.VISIBLE);
			btnParStrModeAdapt.getIVParamVal_wait().setVisibility(View.GONE);
			btnParStrModeAdapt.getIVParamVal_wait().clearAnimation();
		}
	}


	// -----------------------------------------------------
	// Отображение состояния параметров
	private void RefreshStateParam(){
		// Animations are reloaded on every refresh, so each redraw starts the spinners from a
		// fresh Animation object.
		anim = AnimationUtils.loadAnimation(this,R.anim.rotate);
		anim_small = AnimationUtils.loadAnimation(this,R.anim.rotate_small);

		// ==== Режимы дозирования pH, Cl, Rx =======================================
		DosingMode_pH_disp(anim);
		DosingMode_Cl_disp(anim);
		DosingMode_Rx_disp(anim);

		ModeAdapt_disp(anim);
	}


	// ========================================================================
	// ========================================================================
	// ========================================================================
	// ========================================================================
	// ========================================================================
	// Отправка нового значения параметра в прибор
	private void SendReqSaveParam(int addr_elem, int value){
		// Precondition: ble_password must encode to at least five bytes, or the indexing below
		// throws ArrayIndexOutOfBoundsException.
		byte str_passw[] = GlobalParam.ble_password.getBytes();

		// Байты пароля сделать индивидуально
		byte str0 = str_passw[0];
		byte str1 = str_passw[1];
		byte str2 = str_passw[2];
		byte str3 = str_passw[3];
		byte str4 = str_passw[4];

		// Код устройства, пароль, адрес параметра и значение
		byte DataDateTime[] = {GlobalParam.BLE_CODE_DEV_CURR,0,0,str0,str1,str2,str3,str4,(byte)((addr_elem>>8)&0xff),(byte)(addr_elem&0xff),(byte)((value>>8)&0xff),(byte)(value&0xff)};
		if (mBluetoothLeService != null) {
			// Если устройство соединено
			if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) {
				// Шлепаем данные в очередь на отпрпавку
				mBluetoothLeService.ResendsetDataToQueue(DataDateTime, DataDateTime.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
			}
			// ParsingAnswerServer reads this flag back from the service.
			mBluetoothLeService.setFlDelayRefreshStatus(true);
		}
	}

	// Обработчик кнопок параметров из списка
        public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
                /**
                 * List ids 72, 73, 74 and 158 are sent to device addresses 3426, 3420, 3423 and
                 * 3429. After sending, the state is set to 1, so the spinner shows until the next
                 * reply resets the states.
                 */
                public void callingBack(int addr, int val){
						if (addr == 72) {
                                // Шлепаем данные в очередь на отправку
                                SendReqSaveParam(3426, val);
                                GlobalParam.param[72].SetState(1);
                                RefreshStateParam();
                                DosingMode_pH_disp(anim);
                        }
                else if (addr == 73) {
                                // Шлепаем данные в очередь на отпрпавку
                                SendReqSaveParam(3420, val);
                                GlobalParam.param[73].SetState(1);
                                RefreshStateParam();
                                DosingMode_Cl_disp(anim);
                        }
                else if (addr == 74) {
                                // Шлепаем данные в очередь на отпрпавку
                                SendReqSaveParam(3423, val);
                                GlobalParam.param[74].SetState(1);
                                RefreshStateParam();
                                DosingMode_Rx_disp(anim);
                        }
                else if (addr == 158) {
                                // Шлепаем данные в очередь на отпрпавку
                                SendReqSaveParam(3429, val);
                                GlobalParam.param[158].SetState(1);
                                RefreshStateParam();
                                ModeAdapt_disp(anim);
                        }
                }
		public void callingBackString(int addr, byte[] str){

                }
		public void callingBackCommand(int addr, int cmd){

                }
                public void callingBackGoto(int addr){
                    // Ids 41 to 43 open the sensor fault screens. The service is unbound first,
                    // and "lastActivity" names this screen so the next one can tell where it came
                    // from.
                    if (addr == 41) {
                        // Отключаемся от службы
                        doUnbindService();
                        Intent myIntent = null;
                        // Переход в окно определения неисправности датчика pH
                        myIntent = new Intent(ActivityJuniorProDosingMode.this, ActivityDetAlSens_pH.class);
                        myIntent.putExtra("lastActivity", "ActivityJuniorProDosingMode");
                        ActivityJuniorProDosingMode.this.startActivity(myIntent);
                    }else if (addr == 42) {
                        // Отключаемся от службы
                        doUnbindService();
                        Intent myIntent = null;
                        // Переход в окно определения неисправности датчика Cl
                        myIntent = new Intent(ActivityJuniorProDosingMode.this, ActivityDetAlSens_Cl.class);
                        myIntent.putExtra("lastActivity", "ActivityJuniorProDosingMode");
                        ActivityJuniorProDosingMode.this.startActivity(myIntent);
                    }else if (addr == 43) {
                        // Отключаемся от службы
                        doUnbindService();
                        Intent myIntent = null;
                        // Переход в окно определения неисправности датчика Rx
                        myIntent = new Intent(ActivityJuniorProDosingMode.this, ActivityDetAlSens_Rx.class);
                        myIntent.putExtra("lastActivity", "ActivityJuniorProDosingMode");
                        ActivityJuniorProDosingMode.this.startActivity(myIntent);
                    }
                }
}

	private void SetDispParam(){
	}

	void TimerTick() {		// Каждые 100мс обрабатываем подпрограммы
		// Checked on every tick; once connected, the list stays visible because nothing here hides
		// it again.
		if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected() == true) ) {
			// Если рисуем сразу оба списка, то вроде все в порядке !!!
			LL_JuniorProSetting_List.setVisibility(View.VISIBLE);
		}
	}

	private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ(){
		public void cb_SendToParse(byte[] data_param){
			// Данные пришли. Анализируем кому предназначены....
			ParsingAnswerServer(data_param);
		}
		// The service asks this screen to close; it unbinds before finishing.
		public void cb_Finish(){
			doUnbindService();
			finish();
		}
		public void cb_IconState(int state){
			// Индикация состояния соединения...
			IconConnectStateDisp(state);
		}
                // Set only here and cleared in onPause.
                public void cb_IsConn(){
                        fl_is_connected = true;
                }
        };




	// ================================================================================
	// Парсинг ответа от сервера
	private void ParsingAnswerServer(byte [] rx_mess){
		// rx_mess must hold at least 26 bytes, because indices up to 25 are read below; this
		// matches LEN_WAIT_READ.
		int mess_len = rx_mess.length;
		Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// Обновляем время на экране
		TextView TV_JuniorProSetting_Time = findViewById(R.id.TV_JuniorProSetting_Time);
		// Bytes 10, 9 and 8 are shown in that order, joined by colons.
		TV_JuniorProSetting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9]) + ":" + MyConvert.ConvByteToStr(rx_mess[8]) );

		// Переприсваиваемые данные для отображения на экране
		GlobalParam.param[72].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[22]));
		GlobalParam.param[73].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[23]));
		GlobalParam.param[74].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[24]));
		GlobalParam.param[158].SetVal(MyConvert.ConvByteToInt((byte) 0, rx_mess[25]));

		// When the flag is false, every parameter state is reset and the list is redrawn. When it
		// is true, this answer only clears it, and the next answer redraws.
		if (mBluetoothLeService.isFlDelayRefreshStatus() == false) {
			GlobalParam.SetParamStateAllYes();
			RefreshStateParam();
		}else{
			mBluetoothLeService.setFlDelayRefreshStatus(false);
		}
	}
	// Принудительно закрыть все таймеры кнопок
	private void btnFinish(){
		btnParStrDosingMode_pH.TimerCancel();
		btnParStrDosingMode_Cl.TimerCancel();
		btnParStrDosingMode_Rx.TimerCancel();
		btnParStrModeAdapt.TimerCancel();
	}


	// ========================================================================
	// ========================================================================
	// ========================================================================
	// ========================================================================
	// ========================================================================
	/** Вызывается при возврате в приложение. */
	@Override
	protected void onResume(){
		super.onResume();
		// Присоединиться к службе
		Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		// onPause clears mIsBounding, so every resume binds again.
		if (mIsBounding == false){
			doBindService();
		}
		// Восстанавливаем соединение с сервером
		if (mBluetoothLeService != null) {
			// Binding completes asynchronously, so on the first resume the service is still null
			// and this is skipped. It takes effect only on later resumes.
			mBluetoothLeService.ResendResume();
		}
	}



	@Override
	protected void onPause(){
		super.onPause();
		Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		fl_is_connected = false;
		mIsBounding = false;
		if (mBluetoothLeService != null) {
			mBluetoothLeService.ResendPause();
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		// The timer is cancelled here and the activity finishes in the same call, so a stopped
		// screen is never resumed with a dead timer.
		timer.cancel();
		btnFinish();
		Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		finish();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// doUnbindService is guarded by mIsBound, so calling it again after Back or a jump to
		// another screen does nothing.
		doUnbindService();
	}



	// -------------------------------------------------------------------------
	// ---------- ПРИСОЕДИНЯЕМСЯ К БЛЮТУС СЕРВРУ --------------------------------
	// Соединение с сервером блютус
	boolean mIsBound = true;
	boolean mIsBounding = false;
	private BluetoothLeService mBluetoothLeService; 				//Сервер
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the service to return its LocalBinder, that is, to run in this
			// process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// Назначения callback для обработки инф., передаваемой в контролллер
			mBluetoothLeService.SetInterfaceCB(cbBLEServ);
			if (mBluetoothLeService != null){
				mBluetoothLeService.OpenBLE();
			}
			// Set only once the service callback has been installed and OpenBLE has been called.
			mIsBounding = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			mBluetoothLeService = null;
			mIsBounding = false;
		}
	};
	void doBindService() {
		// Запуск блютус устройств
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	}

	void doUnbindService() {
		// The guard keeps unbindService from being called twice; Android throws
		// IllegalArgumentException when the connection is not registered.
		if (mIsBound) {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.CloseBLE();
			}
			// Detach our existing connection.
			unbindService(mServiceConnection);
			mIsBound = false;
			Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

}
