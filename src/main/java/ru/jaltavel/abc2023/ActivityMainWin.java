/*
 * Scans for BLE devices while the screen is resumed and Bluetooth permissions are granted. It
 * lists each device whose advertised name contains a known model substring, once per address. A
 * tap stores the device and its model code in GlobalParam, opens that model's ESC screen and
 * finishes this one. Scanning starts from onResume or the permission result and stops on pause and
 * before opening a device. Custom names are kept per address in SharedPreferences through a static
 * application context, so other screens can read and change them after this one is gone.
 */
package ru.jaltavel.abc2023;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;

public class ActivityMainWin extends AppCompatActivity
{
    public final String TAG = "ActivityMainWin";

    /**
     * Request code checked in onRequestPermissionsResult so that only this request's answer can
     * start the scan.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String PREFS_MY_NAMES = "my_names";

    // Модели: часть рекламируемого имени BLE и код устройства (байт 0 каждой записи).
    // Более длинные имена проверяются раньше (JuniorPro раньше Junior).
    private static final String[] MODEL_NAMES = {"JuniorPro", "Dominator", "DozBox", "Junior", "SP10", "SPBL", "ACC", "SP3", "SP5"};
    /**
     * Parallel to MODEL_NAMES and MODEL_ESC by index. Codes can repeat: Dominator and SPBL are
     * both 1, so the screen to open is chosen by index, never by code.
     */
    private static final byte[] MODEL_CODES =   {8,           1,           0,        9,        4,      1,      6,     2,     3};
    private static final Class<?>[] MODEL_ESC = {ActivityJuniorProESC.class, ActivityDominatorESC.class, ActivityDozBoxESC.class,
            ActivityJuniorESC.class, ActivitySP10ESC.class, ActivitySPBLESC.class, ActivityACCESC.class, ActivitySP3ESC.class, ActivitySP5ESC.class};

    // Контекст приложения для GetDeviceMyName/SetDeviceMyName (их вызывают ESC-экраны, когда MainWin уже закрыт)
    private static Context mAppContext;

    /**
     * Null until StartScan finds an adapter. StopScan uses it only while mScanning is true, which
     * is set only after a non-null scanner has started.
     */
    private BluetoothLeScanner mScanner;
    /**
     * Keeps StartScan from starting a second scan, since both onResume and the permission result
     * call it.
     */
    private boolean mScanning = false;
    /**
     * Only ever added to, so a device stays listed across pause and resume for the life of this
     * activity.
     */
    private final HashSet<String> mFound = new HashSet<String>();   // адреса уже в списке

//-----------------------------------------------------------------------------------------------
	/* Результаты сканирования		*/
//-----------------------------------------------------------------------------------------------
    private final ScanCallback mScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Reports for the same device keep arriving while the scan runs. AddDevice drops
            // repeats and unknown models.
            ActivityMainWin.this.AddDevice(result.getDevice());
        }
    };

//-----------------------------------------------------------------------------------------------
	/* Создание активити		*/
//-----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_win);

        Log.v(TAG, "onCreate");

        // The application context outlives this activity, so the static name helpers keep working
        // after finish().
        mAppContext = getApplicationContext();

        // Разрешения Bluetooth; сканирование начнется в onRequestPermissionsResult
        if(!HasPermissions())
        {
            // If the permissions are already granted, onResume starts the scan instead.
            requestPermissions(NeededPermissions(), REQUEST_PERMISSIONS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(HasPermissions()){ StartScan(); }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        StopScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When onResume has already started the scan, the mScanning guard makes this second call
        // do nothing.
        if(requestCode == REQUEST_PERMISSIONS && HasPermissions()){ StartScan(); }
    }

//-----------------------------------------------------------------------------------------------
	/* Разрешения: с API 31 BLUETOOTH_SCAN, BLUETOOTH_CONNECT и ACCESS_FINE_LOCATION (без него нет результатов сканирования), раньше ACCESS_FINE_LOCATION	*/
//-----------------------------------------------------------------------------------------------
    private String[] NeededPermissions()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean HasPermissions()
    {
        for(String perm : NeededPermissions())
        {
            // One missing permission is enough to return false, and then no scan is started.
            if(checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED){ return false; }
        }
        return true;
    }

//-----------------------------------------------------------------------------------------------
	/* Сканирование BLE		*/
//-----------------------------------------------------------------------------------------------
    private void StartScan()
    {
        if(mScanning){ return; }

        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // без адаптера или при выключенном Bluetooth сканера нет - список остается пустым
        mScanner = (adapter != null) ? adapter.getBluetoothLeScanner() : null;
        // mScanning stays false here, so a later onResume tries again.
        if(mScanner == null){ return; }

        mScanner.startScan(mScanCallback);
        mScanning = true;
    }

    private void StopScan()
    {
        // Also covers a StartScan that returned early without a scanner, because mScanning was
        // never set.
        if(!mScanning){ return; }

        mScanner.stopScan(mScanCallback);
        mScanning = false;
    }

//-----------------------------------------------------------------------------------------------
	/* Добавить найденный контроллер в список (один раз на адрес)		*/
//-----------------------------------------------------------------------------------------------
    private void AddDevice(final BluetoothDevice device)
    {
        String address = device.getAddress();
        String bleName = device.getName();
        final int model = ModelOf(bleName);

        // A model of -1 means the name is null or unknown. Checking the address keeps one row per
        // device despite repeated scan reports.
        if(model < 0 || mFound.contains(address)){ return; }

        LinearLayout LL_Item = new LinearLayout(this);
        LL_Item.setOrientation(LinearLayout.VERTICAL);
        LL_Item.setPadding(20, 20, 20, 20);

        TextView TV_Name = new TextView(this);
        TV_Name.setTextSize(20);
        // The custom name saved for the address if there is one, else the advertised name.
        TV_Name.setText(GetDeviceMyName(address, bleName));
        LL_Item.addView(TV_Name);

        TextView TV_Addr = new TextView(this);
        TV_Addr.setText(address);
        LL_Item.addView(TV_Addr);

        LL_Item.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The model index is captured when the row is built, so a tap opens the screen of
                // the model matched then.
                ActivityMainWin.this.OpenDevice(device, model);
            }
        });

        LinearLayout LL_MainWin_List = findViewById(R.id.LL_MainWin_List);
        LL_MainWin_List.addView(LL_Item);
        mFound.add(address);
    }

    // Номер модели по рекламируемому имени, -1 - не наш контроллер
    private static int ModelOf(String bleName)
    {
        if(bleName == null){ return -1; }

        // The first match in array order wins. For example, "JuniorPro-1" contains both
        // "JuniorPro" (index 0) and "Junior" (index 3), so it returns 0, which maps to code 8.
        for(int i = 0; i < MODEL_NAMES.length; i++)
        {
            if(bleName.contains(MODEL_NAMES[i])){ return i; }
        }
        return -1;
    }

//-----------------------------------------------------------------------------------------------
	/* Выбор контроллера: открыть экран ESC его модели		*/
//-----------------------------------------------------------------------------------------------
    private void OpenDevice(BluetoothDevice device, int model)
    {
        // The scan must stop before this screen closes, or its callback could keep adding rows.
        StopScan();

        GlobalParam.BLE_Sel_Device = device;
        // For example, model index 5 (SPBL) sets code 1, the same code as Dominator, but still
        // opens ActivitySPBLESC.
        GlobalParam.BLE_CODE_DEV_CURR = MODEL_CODES[model];

        Intent intent = new Intent(this, MODEL_ESC[model]);
        startActivity(intent);
        // Only this list screen closes. mAppContext stays set for the ESC screen.
        finish();
    }

//-----------------------------------------------------------------------------------------------
	/* Собственные имена контроллеров (по адресу), хранятся в SharedPreferences		*/
//-----------------------------------------------------------------------------------------------
    public static String GetDeviceMyName(String address, String bleName)
    {
        // MainWin еще не создавался (экран открыт без него) - собственных имен не знаем
        if(mAppContext == null){ return bleName; }

        // The empty default stands for "no custom name". SetDeviceMyName removes the key instead
        // of storing an empty value.
        String myName = mAppContext.getSharedPreferences(PREFS_MY_NAMES, Context.MODE_PRIVATE).getString(address, "");
        if(myName.isEmpty()){ return bleName; }
        return myName;
    }

    // Пустое имя удаляет собственное имя: снова показывается рекламируемое
    public static void SetDeviceMyName(String address, String name)
    {
        // Without a context, nothing is saved and the advertised name stays in use.
        if(mAppContext == null){ return; }

        SharedPreferences.Editor editor = mAppContext.getSharedPreferences(PREFS_MY_NAMES, Context.MODE_PRIVATE).edit();
        if(name.isEmpty()){ editor.remove(address); }
        else{ editor.putString(address, name); }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next GetDeviceMyName already sees the new name.
        editor.apply();
    }
}
