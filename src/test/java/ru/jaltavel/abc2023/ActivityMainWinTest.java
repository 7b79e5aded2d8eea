/*
 * Robolectric tests of the controller list screen, run against the controllers that
 * PoolControllers installs for the app. A scan should list each model once by address, with its
 * name and address in the first two children of each row, and keep other LE devices out. Without
 * permissions the screen should ask for them and scan only once they are granted. A tap should
 * store the model's device code in GlobalParam.BLE_CODE_DEV_CURR and close the screen.
 */
package ru.jaltavel.abc2023;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.jaltavel.abc2023.controller.PoolControllers;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainWinTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before every test, so each activity that is built finds the controllers
        // already present.
        PoolControllers.install(app);
    }

    private static LinearLayout list(ActivityMainWin a) {
        return a.findViewById(R.id.LL_MainWin_List);
    }

    /** The list as address -> shown name. */
    private static Map<String, String> listed(ActivityMainWin a) {
        // A LinkedHashMap keeps the rows in screen order, which the tap test uses to turn an
        // address into a child index. Keying by address would merge two rows with the same
        // address, so the row counts checked below catch a duplicate.
        Map<String, String> shown = new LinkedHashMap<>();
        for (int i = 0; i < list(a).getChildCount(); i++) {
            ViewGroup item = (ViewGroup) list(a).getChildAt(i);
            shown.put(((TextView) item.getChildAt(1)).getText().toString(),
                    ((TextView) item.getChildAt(0)).getText().toString());
        }
        return shown;
    }

    /**
     * The expected address-to-model map. Map.equals ignores order, so the comparison checks the
     * contents only.
     */
    private static Map<String, String> modelsByAddress() {
        Map<String, String> expected = new LinkedHashMap<>();
        for (String model : PoolControllers.MODELS) {
            expected.put(PoolControllers.get(model).getAddress(), model);
        }
        return expected;
    }

    @Test
    public void scanListsEachControllerOnceAndSkipsOtherDevices() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Two devices that are not controllers, one named and one without a name. The exact-map
        // check below requires that both stay off the list.
        shadowOf(adapter.getRemoteDevice("C0:02:00:00:00:01")).setName("Phone");
        for (String addr : new String[]{"C0:02:00:00:00:01", "C0:02:00:00:00:02"}) {  // "Phone", no name
            shadowOf(adapter.getBluetoothLeScanner())
                    .addScanResult(new ScanResult(adapter.getRemoteDevice(addr), null, -50, 0L));
        }

        ActivityController<ActivityMainWin> c = Robolectric.buildActivity(ActivityMainWin.class).setup();
        assertEquals(modelsByAddress(), listed(c.get()));

        c.pause().resume();   // the scan starts again and reports every controller again
        // A second scan reports every controller again, but the count must stay at nine rather
        // than grow.
        assertEquals(9, list(c.get()).getChildCount());
    }

    @Test
    public void withoutPermissionsAsksForThemAndScansOnceGranted() {
        // On API 31+ fine location too: without it Android withholds the LE scan results.
        String[] perms = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).denyPermissions(perms);

        ActivityMainWin a = Robolectric.buildActivity(ActivityMainWin.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // All three permissions are requested together, in this order.
        assertArrayEquals(perms, req.requestedPermissions);
        // An empty list shows that no scan ran before the grant.
        assertEquals(0, list(a).getChildCount());

        shadowOf(app).grantPermissions(perms);
        // Each result is 0, which is PackageManager.PERMISSION_GRANTED. Idling the looper lets the
        // scan results that were posted reach the list.
        a.onRequestPermissionsResult(req.requestCode, perms, new int[]{0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, list(a).getChildCount());
    }

    @Test
    public void tapSetsTheModelsDeviceCodeAndFinishes() {
        Map<String, Integer> codes = new LinkedHashMap<>();
        // Dominator and SPBL share code 1, so a tap on either row must store 1.
        codes.put("ACC", 6); codes.put("Dominator", 1); codes.put("DozBox", 0);
        codes.put("Junior", 9); codes.put("JuniorPro", 8); codes.put("SP3", 2);
        codes.put("SP5", 3); codes.put("SP10", 4); codes.put("SPBL", 1);

        for (String model : PoolControllers.MODELS) {
            // A fresh activity for each model, because a tap finishes the one it was made on.
            ActivityMainWin a = Robolectric.buildActivity(ActivityMainWin.class).setup().get();
            int pos = new ArrayList<>(listed(a).keySet()).indexOf(PoolControllers.get(model).getAddress());
            list(a).getChildAt(pos).performClick();
            // The cast picks the assertEquals(String, long, long) overload; the stored byte widens
            // to match.
            assertEquals(model, (int) codes.get(model), GlobalParam.BLE_CODE_DEV_CURR);
            assertTrue(a.isFinishing());
        }
    }
}
