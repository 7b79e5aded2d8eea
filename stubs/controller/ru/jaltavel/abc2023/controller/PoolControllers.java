// Stand-in for the pool controllers around the phone: one controller per model, advertised under the
// model's name, found by the app's LE scan. install() also does Android's part of binding the app's
// BluetoothLeService, which Robolectric leaves out.
package ru.jaltavel.abc2023.controller;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.jaltavel.abc2023.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

public class PoolControllers {
    public static final String[] MODELS = {"ACC", "Dominator", "DozBox", "Junior", "JuniorPro", "SP3", "SP5", "SP10", "SPBL"};

    private static final Map<String, Controller> byModel = new LinkedHashMap<>();
    private static final Map<String, Controller> byAddress = new HashMap<>();
    /** The run the controllers were installed for: Robolectric makes a new Application per test. */
    private static Application installedFor;

    public static void install(Application app) {
        byModel.clear();
        byAddress.clear();
        installedFor = app;
        AppHost.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ControllerScannerShadow scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (int i = 0; i < MODELS.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice(String.format("C0:01:00:00:00:%02X", i + 1));
            ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
            shadowDevice.setName(MODELS[i]);
            shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
            Controller controller = new Controller(MODELS[i], device);
            byModel.put(MODELS[i], controller);
            byAddress.put(device.getAddress(), controller);
        }
        // a scan already running finds them too
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            for (ScanResult result : scanResults()) scanner.report(callback, result);
        }
        bindServiceGlue(app);
    }

    public static Controller get(String model) {
        return installed() ? byModel.get(model) : null;
    }

    /** What the app's LE scan finds: one advertisement per controller, in MODELS order. */
    static List<ScanResult> scanResults() {
        List<ScanResult> results = new ArrayList<>();
        if (!installed()) return results;
        for (Controller c : byModel.values()) {
            results.add(new ScanResult(c.getDevice(), advertisement(c.getName()), -50, 0L));
        }
        return results;
    }

    static Controller byAddress(String address) {
        return installed() ? byAddress.get(address) : null;
    }

    private static boolean installed() {
        return installedFor == RuntimeEnvironment.getApplication();
    }

    /** Flags (LE general discoverable) and the complete local name. */
    private static ScanRecord advertisement(String name) {
        byte[] bytes = new byte[3 + 2 + name.length()];
        bytes[0] = 2;
        bytes[1] = 0x01;
        bytes[2] = 0x06;
        bytes[3] = (byte) (1 + name.length());
        bytes[4] = 0x09;
        for (int i = 0; i < name.length(); i++) bytes[5 + i] = (byte) name.charAt(i);
        return ScanRecord.parseFromBytes(bytes);
    }

    /** Android's part of bindService: one BluetoothLeService, its binder handed to every bind. */
    private static void bindServiceGlue(Application app) {
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
    }
}
