/*
 * A settings screen for six device values, kept in GlobalParam.param[151] to [156] and exchanged
 * through a bound BluetoothLeService. onCreate sets the global reply lengths and characteristic,
 * builds one BtnParamString row per value inside a hidden list, and starts a 100 ms timer that
 * shows the list once the service reports a connection. onResume binds the service, and
 * onServiceConnected registers cbBLEServ. Each reply then goes through cb_SendToParse into
 * ParsingAnswerServer, which stores values and limits in GlobalParam.param and redraws the rows.
 * User edits arrive in BtnParamStringCallback, which sends a 12-byte write frame and puts the row
 * into the waiting state until a later reply resets the states.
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

public class ActivitySP10IonSet extends AppCompatActivity {
    public final String TAG = "ActivitySP10IonSet";
    private TextView mTextView;

    private LinearLayout	LL_SP10Setting_List;
    private	int	check_pos;
    private boolean fl_is_connected = false;
    private boolean flDelayRefreshStatus;
    private	ArrayList<CheckBox>	check_box_list =  new ArrayList<CheckBox>();

    private String	mDeviceAddress;
    private String	mDeviceName;

    private BtnParamString  btnParStrCurrCu;
    private BtnParamString  btnParStrCurrAg;
    private BtnParamString  btnParStrKRegCu;
    private BtnParamString  btnParStrKRegAg;
    private BtnParamString  btnParStrSpendCu;
    private BtnParamString  btnParStrSpendAg;

    private BluetoothLeService    mBluetoothLeService;

    /**
     * ParsingAnswerServer reads bytes up to rx_mess[53], so a reply of this length covers every
     * index it uses; the value goes to GlobalParam.LEN_WAIT_READ_CURR in onCreate.
     */
    private static final int LEN_WAIT_READ = 54;
    private static final int LEN_WAIT_WRITE = 1;

    AnimationDrawable mAnimation;

    Animation anim;
    Animation anim_small;

    /**
     * The TimerTask runs on the timer's own thread, so it only posts to handler_tim, which was
     * created on the UI thread in onCreate; TimerTick therefore runs where it may touch views.
     */
    private Timer timer;
    private Handler handler_tim;

    @Override
    protected	void	onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp10_setting);


        // These are set in onCreate, before onResume binds the service. SendReqSaveParam reads
        // LEN_WAIT_WRITE_CURR back when it queues a frame.
        GlobalParam.LEN_WAIT_READ_CURR  = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR	= SampleGattAttributes.UUID_CHARACT_ACON_WIN_ION_SET;

        handler_tim = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        // First tick at once, then every 100 ms: UpdateTimeTask posts an empty message and
        // handleMessage calls TimerTick.
        this.timer = new Timer();
        this.timer.schedule(new UpdateTimeTask(), 0, 100);

        // GlobalParam.BLE_Sel_Device must already be set when this activity is created. Its
        // address is also copied to GlobalParam.currDeviceAddress.
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        GlobalParam.currDeviceAddress = mDeviceAddress;

        TextView  TV_SP10Setting_TopNamePool = findViewById(R.id.TV_SP10Setting_TopNamePool);
        TV_SP10Setting_TopNamePool.setText(mDeviceName);
        TextView  TV_SP10Setting_TopAddrPool = findViewById(R.id.TV_SP10Setting_TopAddrPool);
        TV_SP10Setting_TopAddrPool.setText(mDeviceAddress);

        // The number passed to each row (151 to 156) is the GlobalParam.param index its *_disp
        // method reads. It is also the id that BtnParamStringCallback switches on.
        btnParStrCurrCu = new BtnParamString(this, 151,  "Ток Cu,A:", 2);
        btnParStrCurrAg  = new BtnParamString(this, 152, "Ток Ag,A:", 2);
        btnParStrKRegCu  = new BtnParamString(this, 153, "К рег Cu:", 2);
        btnParStrKRegAg  = new BtnParamString(this, 154, "К рег Ag:", 2);
        btnParStrSpendCu  = new BtnParamString(this, 155, "Расход Cu,кг:", 13);
        btnParStrSpendAg  = new BtnParamString(this, 156, "Расход Ag,кг:", 13);


        LL_SP10Setting_List = findViewById(R.id.LL_SP10Setting_List);
        LL_SP10Setting_List.addView(btnParStrCurrCu);
        LL_SP10Setting_List.addView(btnParStrCurrAg);
        LL_SP10Setting_List.addView(btnParStrKRegCu);
        LL_SP10Setting_List.addView(btnParStrKRegAg);
        LL_SP10Setting_List.addView(btnParStrSpendCu);
        LL_SP10Setting_List.addView(btnParStrSpendAg);
        // The list stays hidden until TimerTick sees a bound and connected service.
        LL_SP10Setting_List.setVisibility(View.GONE);

        // One callback object is registered through a static method on BtnParamString, not per
        // row, so all six rows report to the same BtnParamStringCallback.
        BtnParamString.InterfaceBtnParamString ParamStringCB = new BtnParamStringCallback();
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // The states are reset through GlobalParam before the first redraw, so the rows show that
        // state before any reply has arrived.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        ImageButton IB_SP10Setting_Back = findViewById(R.id.IB_SP10Setting_Back);
        // Unbinding first closes the BLE link through doUnbindService before moving to
        // ActivitySP10Service. Any exception is swallowed, so the screen change is skipped
        // silently if one is thrown.
        IB_SP10Setting_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doUnbindService();

                    Intent intent  = new Intent(ActivitySP10IonSet.this, ActivitySP10Service.class);
                    startActivity(intent);
                }
                catch (Exception ex){

                }
            }
        });

    }

    /**
     * super is not called, so Back does not finish this activity directly; it unbinds and starts
     * ActivitySP10Service, and onStop then calls finish.
     */
    @Override
    public void onBackPressed() {
        try {
            doUnbindService();

            Intent intent  = new Intent(ActivitySP10IonSet.this, ActivitySP10Service.class);
            startActivity(intent);
        }
        catch (Exception ex){

        }
    }

    /**
     * 0 starts the anim_connect animation, 1 shows the connecting image and 2 the connected image.
     * Any other value leaves the icon unchanged. The method is synchronized on the activity.
     */
    private  synchronized void  IconConnectStateDisp(int connect_state){

        ImageView IV_SP10Setting_StateConnect =  findViewById(R.id.IV_SP10Setting_StateConnect);
        if(connect_state == 0)
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_SP10Setting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(connect_state == 1)
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(connect_state == 2)
        {
            IV_SP10Setting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * State 2 shows the stored value text and stops the spinner. State 1 hides the text and spins
     * the wait image. Any other state shows the placeholder "-.-". The five methods that follow
     * use the same three-way pattern on their own index.
     */
    private void CurrCu_disp(Animation amin )
    {
        if(GlobalParam.param[151].GetState() == 2){
            btnParStrCurrCu.getTVParamVal().setText(GlobalParam.param[151].GetValStr());
            btnParStrCurrCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrCu.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[151].GetState() == 1){
            // The Animation passed in is shared by every row in state 1, so the repeat count is
            // set on that one instance.
            amin.setRepeatCount(Animation.INFINITE);
            btnParStrCurrCu.getIVParamVal_wait().startAnimation(amin);
            btnParStrCurrCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrCurrCu.getTVParamVal().setText("-.-");
            btnParStrCurrCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrCu.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for param[152], with placeholder "-.--".
     */
    private void CurrAg_disp(Animation amin )
    {
        if(GlobalParam.param[152].GetState() == 2){
            btnParStrCurrAg.getTVParamVal().setText(GlobalParam.param[152].GetValStr());
            btnParStrCurrAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[152].GetState() == 1){
            amin.setRepeatCount(Animation.INFINITE);
            btnParStrCurrAg.getIVParamVal_wait().startAnimation(amin);
            btnParStrCurrAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrCurrAg.getTVParamVal().setText("-.--");
            btnParStrCurrAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrCurrAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrCurrAg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for param[153], with placeholder "--".
     */
    private void KRegCu_disp(Animation amin )
    {
        if(GlobalParam.param[153].GetState() == 2){
            btnParStrKRegCu.getTVParamVal().setText(GlobalParam.param[153].GetValStr());
            btnParStrKRegCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[153].GetState() == 1){
            amin.setRepeatCount(Animation.INFINITE);
            btnParStrKRegCu.getIVParamVal_wait().startAnimation(amin);
            btnParStrKRegCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrKRegCu.getTVParamVal().setText("--");
            btnParStrKRegCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegCu.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for param[154], with placeholder "--".
     */
    private void KRegAg_disp(Animation amin )
    {
        if(GlobalParam.param[154].GetState() == 2){
            btnParStrKRegAg.getTVParamVal().setText(GlobalParam.param[154].GetValStr());
            btnParStrKRegAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[154].GetState() == 1){
            amin.setRepeatCount(Animation.INFINITE);
            btnParStrKRegAg.getIVParamVal_wait().startAnimation(amin);
            btnParStrKRegAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrKRegAg.getTVParamVal().setText("--");
            btnParStrKRegAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrKRegAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrKRegAg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for param[155], with placeholder "-.---".
     */
    private void SpendCu_disp(Animation amin )
    {
        if(GlobalParam.param[155].GetState() == 2){
            btnParStrSpendCu.getTVParamVal().setText(GlobalParam.param[155].GetValStr());
            btnParStrSpendCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[155].GetState() == 1){
            amin.setRepeatCount(Animation.INFINITE);
            btnParStrSpendCu.getIVParamVal_wait().startAnimation(amin);
            btnParStrSpendCu.getTVParamVal().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrSpendCu.getTVParamVal().setText("-.---");
            btnParStrSpendCu.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendCu.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendCu.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same pattern for param[156], with placeholder "-.---".
     */
    private void SpendAg_disp(Animation amin )
    {
        if(GlobalParam.param[156].GetState() == 2){
            btnParStrSpendAg.getTVParamVal().setText(GlobalParam.param[156].GetValStr());
            btnParStrSpendAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().clearAnimation();
        }
        else if(GlobalParam.param[156].GetState() == 1){
            amin.setRepeatCount(Animation.INFINITE);
            btnParStrSpendAg.getIVParamVal_wait().startAnimation(amin);
            btnParStrSpendAg.getTVParamVal().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else {
            btnParStrSpendAg.getTVParamVal().setText("-.---");
            btnParStrSpendAg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrSpendAg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrSpendAg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Loads the rotate animation anew on each call and replaces the anim field. It then redraws
     * all six rows with that one instance, so later callers that pass anim use the fresh one.
     */
    private  void  RefreshStateParam(){

        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        CurrCu_disp( anim);
        CurrAg_disp(anim );
        KRegCu_disp(anim );
        KRegAg_disp(anim );
        SpendCu_disp(anim);
        SpendAg_disp(anim );


    }

    /**
     * Builds the write frame. Byte 0 is the device code and bytes 1 and 2 are zero. Bytes 3 to 7
     * are the first five bytes of ble_password, so the password must encode to at least five
     * bytes. Bytes 8 and 9 hold addr_elem and bytes 10 and 11 hold d, each high byte first.
     * Example: addr_elem 3490 = 0x0DA2 gives 0x0D, 0xA2, and d 300 = 0x012C gives 0x01, 0x2C. Only
     * the low 16 bits are sent, so d = -1 becomes 0xFF, 0xFF.
     */
    private void SendReqSaveParam(int addr_elem, int d)
    {

        byte[] ble_password_byte = GlobalParam.ble_password.getBytes();

        byte buffer[] = new byte[12];
        buffer[0] = GlobalParam.BLE_CODE_DEV_CURR;
        buffer[1] = 0;
        buffer[2] = 0;// Номер запроса
        buffer[3] = ble_password_byte[0];
        buffer[4] = ble_password_byte[1];
        buffer[5] = ble_password_byte[2];
        buffer[6] = ble_password_byte[3];
        buffer[7] = ble_password_byte[4];
        buffer[8] = (byte) (0xff & (addr_elem >> 8));
        buffer[9] = (byte) (0xff & addr_elem);
        buffer[10] = (byte) (0xff & (d >> 8));
        buffer[11] = (byte) (0xff & d);

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) // Здесь обрабатываем только если есть коннект
            {
                // The frame is queued only while the link is connected. The delay flag below is
                // set whenever the service is bound, connected or not, so the next parsed reply
                // skips the blanket state refresh.
                mBluetoothLeService.ResendsetDataToQueue(buffer, buffer.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true); // Запрещаем обновление Статуса
        }

    }

    /**
     * Same frame as SendReqSaveParam, but with a command address and zero data bytes. Example: 220
     * = 0x00DC gives bytes 8 and 9 of 0x00, 0xDC, and bytes 10 and 11 of 0, 0.
     */
    private void SendReqSaveParamCmd(int command_addr)
    {

        byte[] ble_password_byte = GlobalParam.ble_password.getBytes();

        byte buffer[] = new byte[12];
        buffer[0] = GlobalParam.BLE_CODE_DEV_CURR;
        buffer[1] = 0;
        buffer[2] = 0;// Номер запроса
        buffer[3] = ble_password_byte[0];
        buffer[4] = ble_password_byte[1];
        buffer[5] = ble_password_byte[2];
        buffer[6] = ble_password_byte[3];
        buffer[7] = ble_password_byte[4];
        buffer[8] = (byte) (0xff & (command_addr >> 8));
        buffer[9] = (byte) (0xff & command_addr);
        buffer[10] = 0;
        buffer[11] = 0;

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.BLE_isConnected() == BluetoothProfile.STATE_CONNECTED) // Здесь обрабатываем только если есть коннект
            {
                mBluetoothLeService.ResendsetDataToQueue(buffer, buffer.length, 5, 20, 5, GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            mBluetoothLeService.setFlDelayRefreshStatus(true); // Запрещаем обновление Статуса
        }

    }

    /**
     * Maps row ids to device addresses: 151 to 110, 152 to 150, 153 to 3490 and 154 to 3491. Rows
     * 155 and 156 only send commands, 220 and 221. Ids not listed are ignored.
     */
    public class  BtnParamStringCallback implements  BtnParamString.InterfaceBtnParamString
    {
        @Override
        public void callingBack(int id, int val) {
            if(id == 151){
                SendReqSaveParam(110,val );
                // The state is set to 1 before the redraw so this row shows the spinner. It
                // remains until a reply parsed with the delay flag cleared resets the states.
                GlobalParam.param[151].SetState(1);
                RefreshStateParam();
                CurrCu_disp(anim );
            }
            else if(id == 152){
                SendReqSaveParam(150,val );
                GlobalParam.param[152].SetState(1);
                RefreshStateParam();
                CurrAg_disp(anim );
            }
            else if(id == 153){
                SendReqSaveParam(3490,val );
                GlobalParam.param[153].SetState(1);
                RefreshStateParam();
                KRegCu_disp(anim);
            }
            else if(id == 154){
                SendReqSaveParam(3491,val );
                GlobalParam.param[154].SetState(1);
                RefreshStateParam();
                KRegAg_disp(anim);
            }
        }

        @Override
        public void callingBackCommand(int id, int transition) {
            if(id == 155){
                if(transition == 1){
                    SendReqSaveParamCmd(220);
                }
            }
            else if(id == 156){
                if(transition == 1){
                    SendReqSaveParamCmd(221);
                }
            }

        }

        /**
         * Rows on this screen take no action for goto or string events.
         */
        @Override
        public void callingBackGoto(int id)
        {
        }
        @Override
        public void callingBackString(int id, byte[] value) {

        }
    };
    private void	SetDispParam() {


    }
    /**
     * Runs on the Timer thread; it must not touch views, hence the hand-off to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Only ever makes the list visible; this method never hides it again.
     */
    void TimerTick(){
        if ((mBluetoothLeService!=null) && mBluetoothLeService.isConnected()) {
            LL_SP10Setting_List.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fixed-offset reply decoding. Bytes 10, 9 and 8 are shown in that order, joined by colons.
     * Bytes 22 to 33 are signed value, min and max pairs for 151 and 152. Bytes 34 to 45 are
     * unsigned triples for 153 and 154. Bytes 46 to 53 form two 32-bit values for 155 and 156. The
     * reply must be at least LEN_WAIT_READ bytes long.
     */
    private void	 ParsingAnswerServer(byte rx_mess[]){
        int len_message = rx_mess.length;

        byte	version_0 = rx_mess[15];
        byte	version_1 = rx_mess[16];
        byte	version_2 = rx_mess[17];
        byte	version_3 = rx_mess[18];
        byte	version_4 = rx_mess[19];
        byte	version_5 = rx_mess[20];

        TextView TV_SP10Setting_Time = findViewById(R.id.TV_SP10Setting_Time);
        TV_SP10Setting_Time.setText(MyConvert.ConvByteToStr(rx_mess[10]) + ":" + MyConvert.ConvByteToStr(rx_mess[9])+ ":" + MyConvert.ConvByteToStr(rx_mess[8]));

        GlobalParam.param[151].SetVal(MyConvert.ConvByteToSignInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[151].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[151].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[152].SetVal(MyConvert.ConvByteToSignInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[152].SetValMin(MyConvert.ConvByteToSignInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[152].SetValMax(MyConvert.ConvByteToSignInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[153].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[153].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[153].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        GlobalParam.param[154].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[154].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[154].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

        // Each total is built from two 16-bit halves. Example: if the first pair converts to 1 and
        // the second to 2, the value is 1 * 0x10000 + 2 = 65538.
        GlobalParam.param[155].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47])*0x10000 + MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[156].SetVal(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51])*0x10000 + MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));

        // Values above are stored on every reply. After a write, though, the first reply only
        // clears the delay flag, so the edited row keeps its spinner until the following reply
        // marks all states and redraws.
        if(!mBluetoothLeService.isFlDelayRefreshStatus()){ // Существуют задержки на обновление статуса в случае приема данных меняющиясяя при ручном задании
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else{
            mBluetoothLeService.setFlDelayRefreshStatus(false); // Разрешаем обновление статуса при следующем приеме данных
        }

    }

    /**
     * Stops every row's own timer; called from onStop together with the screen timer.
     */
    private void btnFinish()
    {
        btnParStrCurrCu.TimerCancel();
        btnParStrCurrAg.TimerCancel();
        btnParStrKRegCu.TimerCancel();
        btnParStrKRegAg.TimerCancel();
        btnParStrSpendCu.TimerCancel();
        btnParStrSpendAg.TimerCancel();
    }
    //------------------------------------------------
    @Override
    protected	void	onResume() {
        super.onResume();
        Log.v ( TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
        // mIsBounding is set in onServiceConnected and cleared in onPause and
        // onServiceDisconnected, so doBindService runs on each resume after a pause. The resume
        // call reaches the service only when it is already bound.
        if(!mIsBounding)doBindService();
        if(mBluetoothLeService != null)mBluetoothLeService.ResendResume();
    }
    @Override
    protected	void	onPause() {
        super.onPause();
        Log.v ( TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
        // The connection flags are cleared here; cbBLEServ sets fl_is_connected again and
        // onServiceConnected sets mIsBounding.
        this.fl_is_connected = false;
        this.mIsBounding = false;
        if(mBluetoothLeService != null)mBluetoothLeService.ResendPause();

    }
    @Override
    protected	void	onStop(){
        super.onStop();
        // A cancelled java.util.Timer cannot schedule again, and a new one is made only in
        // onCreate. For that reason the activity finishes itself here instead of staying stopped.
        this.timer.cancel();// Отдаем таймеру указание на отмену.
        btnFinish();
        Log.v ( TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
        this.finish();
    }
    @Override
    protected	void	onDestroy() {
        super.onDestroy();
        // doUnbindService checks mIsBound, so an unbind already done by Back or cb_Finish is not
        // repeated here.
        doUnbindService();
    }




    /**
     * mIsBound gates doUnbindService and is set again by each doBindService. mIsBounding records
     * whether onServiceConnected has run since the last pause or disconnect.
     */
    boolean mIsBound = true; // Для отслеживания того, привязано ли Activity к сервису
    boolean mIsBounding = false; // Для отслеживания того, привязано ли Activity к сервису


    void doBindService() {
        Intent intentConnect = new Intent(this, BluetoothLeService.class);
        bindService(intentConnect, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v ( TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
    }

    /**
     * Closes the BLE link before unbinding, then clears mIsBound so a second call does nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v ( TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
        }

    }


    /**
     * Routes service events into the activity. Replies go to ParsingAnswerServer, icon states go
     * to IconConnectStateDisp, and a finish request unbinds and closes the screen.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte rx_buffer[]) {
            ParsingAnswerServer(rx_buffer);
        }
        @Override
        public void cb_Finish() {
            doUnbindService();
            finish();

        }

        @Override
        public void cb_IconState(int numb) {
            IconConnectStateDisp(numb);
        }

        @Override
        public void cb_IsConn() {
            fl_is_connected = true;
        }

    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The callback is registered before OpenBLE, so replies and icon changes have a
            // receiver as soon as the link starts producing them.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.SetInterfaceCB(cbBLEServ);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.OpenBLE();
            }
            mIsBounding = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the null checks in the send methods, TimerTick and the
            // lifecycle methods skip the service until it binds again.
            mBluetoothLeService = null;
            mIsBounding = false;
        }
    };


};
