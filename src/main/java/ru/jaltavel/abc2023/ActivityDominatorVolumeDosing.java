/*
 * Shows six dosing-volume settings of one BLE device and lets the user change them. The activity
 * binds to BluetoothLeService, which hands back each answer from the device through cbBLEServ to
 * ParsingAnswerServer. The parser stores value, minimum and maximum in GlobalParam.param[64..69],
 * and the *_disp methods draw each row from that entry's state. An edit in a BtnParamString row
 * reaches BtnParamStringCallback, which queues a 12-byte write frame and marks the row as waiting.
 * A 100 ms timer reveals the settings list once the service reports a connection.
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

public class ActivityDominatorVolumeDosing extends AppCompatActivity {
    /**
     * Log tag used by every Log.v call in this activity.
     */
    public final String TAG = "ActivityDominatorVolumeDosing";

    /**
     * Ticks every 100 ms from onCreate until onStop cancels it; a cancelled Timer cannot be
     * rescheduled, so each new instance of the activity creates its own.
     */
    private Timer timer;
    /**
     * Created in onCreate on the UI thread, so messages posted from the Timer thread run TimerTick
     * on the UI thread, where views may be changed.
     */
    private Handler handler_tim;

    private TextView mTextView;
    /**
     * Set true by the service through cb_IsConn and cleared in onPause.
     */
    private boolean fl_is_connected = false;
    private LinearLayout LL_DominatorSetting_List;
    private ArrayList<CheckBox> check_box_list = new ArrayList<CheckBox>();
    private int check_pos;

    /**
     * One row per parameter; the ids 64..69 passed to their constructors are also the
     * GlobalParam.param indices and the id_param values that come back in callingBack.
     */
    private BtnParamString
            btnParStrVolumeDosing_pH,
            btnParStrVolumeDosing_Cl,
            btnParStrVolumeDosing_o2,
            btnParStrVolumeDosing_Floc,
            btnParStrVolumeDosing_Alg,
            btnParStrVolumeDosing_Cl_Shock;

    //----------Animation for connect btn ------------------//
    AnimationDrawable mAnimation;
    /**
     * Rotating spinner loaded again by each RefreshStateParam call and shared by all six rows.
     */
    Animation anim;
    Animation anim_small;
    // ---------- BLE ----------------------------------------------//
    private BluetoothLeService mBluetoothLeService;
    /**
     * Expected reply length for a read: ParsingAnswerServer reads up to index 57, so 58 bytes are
     * the minimum it can handle.
     */
    private static final int LEN_WAIT_READ = 58;
    /**
     * Expected reply length after a write; it is copied into GlobalParam and passed to the write
     * queue.
     */
    private static final int LEN_WAIT_WRITE = 1;

    /**
     * Bridge from the service to this activity; it is registered in onServiceConnected, so no
     * callback arrives before the bind completes.
     */
    private final BluetoothLeService.InterfaceBLEServ cbBLEServ = new BluetoothLeService.InterfaceBLEServ() {
        @Override
        public void cb_SendToParse(byte[] msg) {
            // Every incoming message is treated as a full settings answer at fixed offsets.
            ParsingAnswerServer(msg);
        }

        @Override
        public void cb_Finish() {
            // Unbinds first so the BLE link is closed before the activity goes away.
            doUnbindService();
            finish();
        }

        @Override
        public void cb_IconState(int state) {
            // Forwards the connection state (0 idle, 1 connecting, 2 connected) to the icon.
            IconConnectStateDisp(state);
        }

        @Override
        public void cb_IsConn() { fl_is_connected = true; }
    };
    // for connect ---------------------------------------------//
    private String mDeviceAddress;
    private String mDeviceName;
    //------------flags-----------------------------------
    boolean mIsBound = true;
    /**
     * True between onServiceConnected and onPause or onServiceDisconnected; onResume binds only
     * while it is false, which stops a second bind while one connection is live.
     */
    boolean mIsBounding = false;
    private boolean flDelayRefreshStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dominator_setting);

        // These globals select the read length, write length and characteristic for the current
        // screen; they are set before the service is bound in onResume, so they are in place when
        // the service starts talking to the device.
        GlobalParam.LEN_WAIT_READ_CURR = LEN_WAIT_READ;
        GlobalParam.LEN_WAIT_WRITE_CURR = LEN_WAIT_WRITE;
        GlobalParam.BLE_CHARACT_CURR = SampleGattAttributes.UUID_CHARACT_ACON_WIN_VOLUME_DOSING;
        //  -----------  Timer ---------------------------------------------------//
        handler_tim = new Handler() {
            public void handleMessage(Message msg) {
                TimerTick();
            }
        };
        timer = new Timer();
        // Starts at once, then repeats every 100 ms.
        timer.schedule(new UpdateTimeTask(), 0, 100);

        //----------Get Devise name ------------------//
        mDeviceAddress = GlobalParam.BLE_Sel_Device.getAddress();
        // The display name is resolved from the selected device's address and its advertised name.
        mDeviceName = ActivityMainWin.GetDeviceMyName(mDeviceAddress, GlobalParam.BLE_Sel_Device.getName());
        // Records the current address in GlobalParam for other screens.
        GlobalParam.currDeviceAddress = mDeviceAddress;
        //----------TOP name, mac ------------------//
        TextView TV_DominatorSetting_TopNamePool = findViewById(R.id.TV_DominatorSetting_TopNamePool);
        TV_DominatorSetting_TopNamePool.setText(mDeviceName);
        TextView TV_DominatorSetting_TopAddrPool = findViewById(R.id.TV_DominatorSetting_TopAddrPool);
        TV_DominatorSetting_TopAddrPool.setText(mDeviceAddress);

        // Arguments are the context, the param id, the label and 2, kept as given for all six
        // rows.
        btnParStrVolumeDosing_pH =                new BtnParamString(this, 64,           "pH, л/10м3/сут:",         2);
        btnParStrVolumeDosing_Cl =                new BtnParamString(this, 65,           "Cl, л/10м3/сут:",         2);
        btnParStrVolumeDosing_o2 =                new BtnParamString(this, 66,           "o2, л/10м3/сут:",         2);
        btnParStrVolumeDosing_Floc =              new BtnParamString(this, 67,           "Floc, л/10м3/сут:",       2);
        btnParStrVolumeDosing_Alg =               new BtnParamString(this, 68,           "Alg, л/10м3/сут:",        2);
        btnParStrVolumeDosing_Cl_Shock =          new BtnParamString(this, 69,           "Cl Shock, литров:",       2);

        // Rows are added in the fixed order pH, Cl, o2, Floc, Alg, Cl Shock.
        LL_DominatorSetting_List = findViewById(R.id.LL_DominatorSetting_List);
        LL_DominatorSetting_List.addView(btnParStrVolumeDosing_pH);
        LL_DominatorSetting_List.addView(btnParStrVolumeDosing_Cl);
        LL_DominatorSetting_List.addView(btnParStrVolumeDosing_o2);
        LL_DominatorSetting_List.addView(btnParStrVolumeDosing_Floc);
        LL_DominatorSetting_List.addView(btnParStrVolumeDosing_Alg);
        LL_DominatorSetting_List.addView(btnParStrVolumeDosing_Cl_Shock);
        // The list stays hidden until TimerTick sees a live connection.
        LL_DominatorSetting_List.setVisibility(View.GONE);

        BtnParamStringCallback ParamStringCB = new BtnParamStringCallback();
        // Registers the callback through a static method, so whichever BtnParamStringCBInit call
        // came last receives the edits from every row.
        BtnParamString.BtnParamStringCBInit(ParamStringCB);

        // Resets the state of every parameter before the first draw, so the rows start in the
        // state SetParamStateAllRCV gives them.
        GlobalParam.SetParamStateAllRCV();
        RefreshStateParam();

        //-----------  (arrow back)  ---------------------------------------------------//
        ImageButton IB_DominatorSetting_Back = findViewById(R.id.IB_DominatorSetting_Back);
        // The back arrow does the same as the system back key: it closes the link and opens the
        // service screen.
        IB_DominatorSetting_Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Unbinding happens before the next activity starts; onStop will then finish
                    // this one.
                    doUnbindService();
                    // Next screen
                    Intent intent = new Intent(ActivityDominatorVolumeDosing.this, ActivityDominatorService.class);
                    startActivity(intent);
                } catch (Exception ex) {}
            }
        });
    }  // ------------ end onCreate() ---------------------------------------------------//
    //----------------- back button  ---------------------------------//
    @Override
    public void onBackPressed() {
        // Overrides the default back action, so the activity is left through
        // ActivityDominatorService instead of simply being popped.
        try {
            doUnbindService();
            // Next screen
            Intent intent = new Intent(this, ActivityDominatorService.class);
            startActivity(intent);
        } catch (Exception ex) {}
    }
    //----------------- working with icon  ---------------------------------//
    private synchronized void IconConnectStateDisp(int state) {
        // Looks up the icon on each call; any state other than 0, 1 or 2 leaves the icon
        // unchanged. State 0 loads an animation drawable and starts it, while 1 and 2 replace the
        // background with a static image.
        ImageView IV_DominatorSetting_StateConnect = findViewById(R.id.IV_DominatorSetting_StateConnect);
        if(state == 0) {  // default
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.anim_connect);
            mAnimation = (AnimationDrawable) IV_DominatorSetting_StateConnect.getBackground();
            mAnimation.start();
        }
        else if(state == 1) {  // connecting
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.connecting);
        }
        else if(state == 2) {  // is connect
            IV_DominatorSetting_StateConnect.setBackgroundResource(R.drawable.is_connect);
        }
    }

    /**
     * Draws one row from GlobalParam.param[64]: state 2 shows the stored value, state 1 hides the
     * text and spins the wait icon, and any other state shows the placeholder "-.-". The five
     * methods that follow do the same for indices 65..69 and their rows.
     */
    private void VolumeDosing_pH_disp(Animation anim)
    {
        // The value branch also clears the spinner's animation, so a row that leaves state 1 stops
        // rotating.
        if( GlobalParam.param[64].GetState() == 2) {
            btnParStrVolumeDosing_pH.getTVParamVal().setText(GlobalParam.param[64].GetValStr());
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[64].GetState() == 1)  {
            // The repeat count is set on the shared Animation object, so it applies to every row
            // that uses it.
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrVolumeDosing_pH.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_pH.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_pH.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display as the pH row, for param 65 and the Cl row.
     */
    private void VolumeDosing_Cl_disp(Animation anim)
    {
        if( GlobalParam.param[65].GetState() == 2) {
            btnParStrVolumeDosing_Cl.getTVParamVal().setText(GlobalParam.param[65].GetValStr());
            btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[65].GetState() == 1)  {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrVolumeDosing_Cl.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Cl.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display for param 66 and the o2 row.
     */
    private void VolumeDosing_o2_disp(Animation anim)
    {
        if( GlobalParam.param[66].GetState() == 2) {
            btnParStrVolumeDosing_o2.getTVParamVal().setText(GlobalParam.param[66].GetValStr());
            btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[66].GetState() == 1)  {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrVolumeDosing_o2.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_o2.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_o2.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display for param 67 and the Floc row.
     */
    private void VolumeDosing_Floc_disp(Animation anim)
    {
        if( GlobalParam.param[67].GetState() == 2) {
            btnParStrVolumeDosing_Floc.getTVParamVal().setText(GlobalParam.param[67].GetValStr());
            btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[67].GetState() == 1)  {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrVolumeDosing_Floc.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Floc.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Floc.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display for param 68 and the Alg row.
     */
    private void VolumeDosing_Alg_disp(Animation anim)
    {
        if( GlobalParam.param[68].GetState() == 2) {
            btnParStrVolumeDosing_Alg.getTVParamVal().setText(GlobalParam.param[68].GetValStr());
            btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[68].GetState() == 1)  {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrVolumeDosing_Alg.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Alg.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Alg.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Same three-state display for param 69 and the Cl Shock row.
     */
    private void VolumeDosing_Cl_Shock_disp(Animation anim)
    {
        if( GlobalParam.param[69].GetState() == 2) {
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setText(GlobalParam.param[69].GetValStr());
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().clearAnimation();
        }
        else if( GlobalParam.param[69].GetState() == 1)  {
            anim.setRepeatCount(Animation.INFINITE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().startAnimation(anim);
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.VISIBLE);
        }
        else  {
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setText("-.-");
            btnParStrVolumeDosing_Cl_Shock.getTVParamVal().setVisibility(View.VISIBLE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().setVisibility(View.GONE);
            btnParStrVolumeDosing_Cl_Shock.getIVParamVal_wait().clearAnimation();
        }
    }

    /**
     * Redraws all six rows from GlobalParam; it is called after the state reset in onCreate, after
     * each edit and after each parsed answer.
     */
    private void RefreshStateParam()
    {
        // Loading a fresh Animation each time gives the rows a new spinner object with its own
        // start time.
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim_small = AnimationUtils.loadAnimation(this, R.anim.rotate_small);

        // Each row gets the same Animation instance, so spinning rows rotate together.
        VolumeDosing_pH_disp(anim);
        VolumeDosing_Cl_disp(anim);
        VolumeDosing_o2_disp(anim);
        VolumeDosing_Floc_disp(anim);
        VolumeDosing_Alg_disp(anim);
        VolumeDosing_Cl_Shock_disp(anim);
    }


    /**
     * Receives edits from the BtnParamString rows and maps each param id to the device address its
     * value is written to.
     */
    public class BtnParamStringCallback implements BtnParamString.InterfaceBtnParamString {
        /**
         * For a known id it queues the write, sets that param to state 1 so its row spins until an
         * answer arrives, and redraws. For example, id 64 with value 150 sends address 3430 and
         * value 150. Ids outside 64..69 are ignored.
         */
        public void callingBack(int id_param, int new_val)
        {
            if(id_param == 64) {
                SendReqSaveParam(3430, new_val);
                GlobalParam.param[64].SetState(1);
                RefreshStateParam();
                VolumeDosing_pH_disp(anim);
            }
            else if (id_param == 65) {
                SendReqSaveParam(3440, new_val);
                GlobalParam.param[65].SetState(1);
                RefreshStateParam();
                VolumeDosing_Cl_disp(anim);
            }
            else if( id_param == 66){
                SendReqSaveParam(3450, new_val);
                GlobalParam.param[66].SetState(1);
                RefreshStateParam();
                VolumeDosing_o2_disp(anim);
            }
            else if( id_param == 67){
                SendReqSaveParam(3460, new_val);
                GlobalParam.param[67].SetState(1);
                RefreshStateParam();
                VolumeDosing_Floc_disp(anim);
            }else if( id_param == 68){
                SendReqSaveParam(3470, new_val);
                GlobalParam.param[68].SetState(1);
                RefreshStateParam();
                VolumeDosing_Alg_disp(anim);
            }else if( id_param == 69){
                SendReqSaveParam(3480, new_val);
                GlobalParam.param[69].SetState(1);
                RefreshStateParam();
                VolumeDosing_Cl_Shock_disp(anim);
            }

        }
        /**
         * Command, goto and string events from the rows do nothing on this screen.
         */
        public void callingBackCommand(int id_param, int command){
        }
        public void callingBackGoto(int id_param) {

        }
        public void callingBackString(int id_param, byte[] addr) {
        }
    }


    /**
     * Builds the 12-byte write frame and queues it only while the link is connected. Addresses and
     * values go high byte first: address 3430 (0x0D66) becomes bytes 0x0D and 0x66, and value 150
     * becomes 0x00 and 0x96. Only the low 16 bits of value are sent.
     */
    private void SendReqSaveParam(int addr_elem, int value)
    {
        byte arr_set_works[] = { 0,0,0,0,0, 0,0,0,0,0, 0,0 };
        byte arr_password[];
        // Set string bytes
        // obj_num = GlobalParam.BLE_CODE_DEV_CURR  0
        // zero 1-2
        //  message - password 3-7
        //  addr_param 8-9
        //  value 10-11
        arr_set_works[0] = GlobalParam.BLE_CODE_DEV_CURR;
        arr_set_works[1] = 0;
        arr_set_works[2] = 0;

        // Takes the first five bytes of the stored password in the platform default charset; a
        // password shorter than five bytes would not fill these slots.
        arr_password = GlobalParam.ble_password.getBytes();
        arr_set_works[3] = arr_password[0];
        arr_set_works[4] = arr_password[1];
        arr_set_works[5] = arr_password[2];
        arr_set_works[6] = arr_password[3];
        arr_set_works[7] = arr_password[4];

        arr_set_works[8] = (byte) ((addr_elem >> 8) & 0xFF);
        arr_set_works[9] = (byte) (addr_elem & 0xFF);

        arr_set_works[10] = (byte) ((value >> 8) & 0xFF);
        arr_set_works[11] = (byte) (value & 0xFF);

        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.BLE_isConnected()== BluetoothProfile.STATE_CONNECTED) {
                // The frame is queued as a BLE write with the retry settings 5, 20 and 5 as given,
                // and the reply length set in onCreate.
                mBluetoothLeService.ResendsetDataToQueue(arr_set_works, arr_set_works.length, 5, 20, 5,
                        GlobalParam.LEN_WAIT_WRITE_CURR, MyResendControl.QUEUE_TYPE_BLE_WRITE);
            }
            // Set even when the link is not connected; it makes the next parsed answer keep the
            // waiting state instead of marking every parameter as received.
            mBluetoothLeService.setFlDelayRefreshStatus(true);
        }
    }


    private void SetDispParam()
    {
    }


    /**
     * Парсер.
     */
    private void ParsingAnswerServer(final byte[] rx_mess) {
        // The message length is only logged; all reads below use fixed indices up to 57.
        final int mess_len = rx_mess.length;
        Log.v(TAG, String.format("mess_len = %d", mess_len) + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // These six bytes are read into locals but are not used later in this method.
        byte rx_byte1 = rx_mess[15];
        byte rx_byte2 = rx_mess[16];
        byte rx_byte3 = rx_mess[17];

        byte rx_byte4 = rx_mess[18];
        byte rx_byte5 = rx_mess[19];
        byte rx_byte6 = rx_mess[20];

        // time hh:mm:ss from bytes 10, 9, 8
        TextView TV_DominatorSetting_Time = findViewById(R.id.TV_DominatorSetting_Time);
        String str;
        str = MyConvert.ConvByteToStr(rx_mess[10]);
        str += ":";
        str += MyConvert.ConvByteToStr(rx_mess[9]);
        str += ":";
        str += MyConvert.ConvByteToStr(rx_mess[8]);
        TV_DominatorSetting_Time.setText(str);

        // value, min and max of each parameter as byte pairs starting at byte 22
        GlobalParam.param[64].SetVal(MyConvert.ConvByteToInt(rx_mess[22], rx_mess[23]));
        GlobalParam.param[64].SetValMin(MyConvert.ConvByteToInt(rx_mess[24], rx_mess[25]));
        GlobalParam.param[64].SetValMax(MyConvert.ConvByteToInt(rx_mess[26], rx_mess[27]));

        GlobalParam.param[65].SetVal(MyConvert.ConvByteToInt(rx_mess[28], rx_mess[29]));
        GlobalParam.param[65].SetValMin(MyConvert.ConvByteToInt(rx_mess[30], rx_mess[31]));
        GlobalParam.param[65].SetValMax(MyConvert.ConvByteToInt(rx_mess[32], rx_mess[33]));

        GlobalParam.param[66].SetVal(MyConvert.ConvByteToInt(rx_mess[34], rx_mess[35]));
        GlobalParam.param[66].SetValMin(MyConvert.ConvByteToInt(rx_mess[36], rx_mess[37]));
        GlobalParam.param[66].SetValMax(MyConvert.ConvByteToInt(rx_mess[38], rx_mess[39]));

        GlobalParam.param[67].SetVal(MyConvert.ConvByteToInt(rx_mess[40], rx_mess[41]));
        GlobalParam.param[67].SetValMin(MyConvert.ConvByteToInt(rx_mess[42], rx_mess[43]));
        GlobalParam.param[67].SetValMax(MyConvert.ConvByteToInt(rx_mess[44], rx_mess[45]));

        GlobalParam.param[68].SetVal(MyConvert.ConvByteToInt(rx_mess[46], rx_mess[47]));
        GlobalParam.param[68].SetValMin(MyConvert.ConvByteToInt(rx_mess[48], rx_mess[49]));
        GlobalParam.param[68].SetValMax(MyConvert.ConvByteToInt(rx_mess[50], rx_mess[51]));

        GlobalParam.param[69].SetVal(MyConvert.ConvByteToInt(rx_mess[52], rx_mess[53]));
        GlobalParam.param[69].SetValMin(MyConvert.ConvByteToInt(rx_mess[54], rx_mess[55]));
        GlobalParam.param[69].SetValMax(MyConvert.ConvByteToInt(rx_mess[56], rx_mess[57]));

        // Just after a write, the first answer only clears the delay flag, so the edited row keeps
        // spinning and the values just stored are not drawn yet; the following answer marks every
        // parameter with SetParamStateAllYes and redraws. This assumes the service is bound, which
        // is true while its callbacks arrive.
        if(mBluetoothLeService.isFlDelayRefreshStatus() == false) {
            GlobalParam.SetParamStateAllYes();
            RefreshStateParam();
        }
        else mBluetoothLeService.setFlDelayRefreshStatus(false);
    } // parsing_answer_server()


    /**
     * Runs on the Timer's background thread, so it only posts a message and leaves the view work
     * to handler_tim.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            handler_tim.sendEmptyMessage(0);
        }
    }

    /**
     * Shows the settings list once the service reports a connection; nothing here hides it again.
     */
    void TimerTick()
    {
        if(mBluetoothLeService != null) {
            if(mBluetoothLeService.isConnected()) {
                LL_DominatorSetting_List.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Stops the timers owned by each row so they do not keep running after the activity stops.
     */
    private void btnFinish()
    {
        btnParStrVolumeDosing_pH.TimerCancel();
        btnParStrVolumeDosing_Cl.TimerCancel();
        btnParStrVolumeDosing_o2.TimerCancel();
        btnParStrVolumeDosing_Floc.TimerCancel();
        btnParStrVolumeDosing_Alg.TimerCancel();
        btnParStrVolumeDosing_Cl_Shock.TimerCancel();
    }

    /**
     * The service is bound on each resume unless a connection is already in place; it resumes the
     * service's resend queue when the service is already known.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if(mIsBounding == false) doBindService();
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendResume();
        }
    }
    /**
     * Clears the bound-connection flag so the next onResume binds again, and pauses the resend
     * queue.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fl_is_connected = false;
        mIsBounding = false;
        if(mBluetoothLeService != null) {
            mBluetoothLeService.ResendPause();
        }
    }
    /**
     * Stopping always ends the activity: the tick timer and row timers are cancelled and finish()
     * is called, so the activity is never restarted from the stopped state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        btnFinish();
        Log.v(TAG, "onStop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        finish();
    }
    /**
     * Unbinds in case neither back path nor cb_Finish already did; doUnbindService does nothing on
     * a second call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }
    //---------------------------  BLE service------------------------------//

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Gets the service from its local binder, registers the callbacks, then opens the BLE
        // link; the callbacks are registered before OpenBLE so early answers reach this activity.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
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
     * BIND_AUTO_CREATE creates the service if it is not already running; the connection arrives
     * later through onServiceConnected.
     */
    void doBindService() {
        // Привязать сервис
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.v(TAG, "doBindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
    /**
     * Closes the BLE link before unbinding, and the mIsBound guard makes repeated calls from back,
     * cb_Finish and onDestroy harmless.
     */
    void doUnbindService() {
        // Если имеется связь с сервисом...
        if (mIsBound) {
            // Отсоединить существующее соединение
            // с сервисом
            if (mBluetoothLeService != null) {
                mBluetoothLeService.CloseBLE();
            }

            unbindService(mServiceConnection);
            mIsBound = false;
            Log.v(TAG, "doUnbindService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

}
