/*
 * Binds BluetoothLeService the way the ACC Work screen does. The GlobalParam device, read length,
 * write length and characteristic are all set before OpenBLE, and SetInterfaceCB is called first
 * so that the first icon states are recorded. A Screen object counts every callback. The tests
 * check that polled frames arrive intact, that ResendPause stops polling and ResendResume restarts
 * it, and that after CloseBLE a new screen with its own length and characteristic can reuse the
 * bound service.
 */
package ru.jaltavel.abc2023;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.jaltavel.abc2023.controller.Controller;
import ru.jaltavel.abc2023.controller.PoolControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private static final String WORK = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;
    private static final String ESC = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC;

    /** A screen's InterfaceBLEServ that records what the service calls. */
    private static class Screen implements BluetoothLeService.InterfaceBLEServ {
        final List<byte[]> frames = new ArrayList<>();
        final List<Integer> icons = new ArrayList<>();
        int finishes, isConns;
        public void cb_SendToParse(byte[] data) { frames.add(data); }
        public void cb_Finish() { finishes++; }
        public void cb_IconState(int state) { icons.add(state); }
        public void cb_IsConn() { isConns++; }
    }

    private Controller acc;
    private BluetoothLeService svc;
    private final Screen screen = new Screen();

    @Before
    public void openAsTheAccWorkScreenDoes() {
        Application app = RuntimeEnvironment.getApplication();
        PoolControllers.install(app);
        acc = PoolControllers.get("ACC");
        GlobalParam.BLE_Sel_Device = acc.getDevice();
        // A Work frame is 74 bytes long. Marking its last byte, index 73, with 0x5A shows that the
        // whole frame reached the screen.
        GlobalParam.LEN_WAIT_READ_CURR = 74;
        GlobalParam.LEN_WAIT_WRITE_CURR = 1;
        GlobalParam.BLE_CHARACT_CURR = WORK;
        acc.setByte(WORK, 73, 0x5A);
        app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                svc = ((BluetoothLeService.LocalBinder) binder).getService();
                svc.SetInterfaceCB(screen);
                svc.OpenBLE();
            }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // One second of main-looper time covers the bind, the connection and at least one poll.
        idle(1000);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void polledFramesReachTheScreenUntilPaused() {
        // The icon goes to state 1 and then 2, and 2 is also what BLE_isConnected reports once the
        // link is up.
        assertEquals(Arrays.asList(1, 2), screen.icons);
        assertEquals(2, svc.BLE_isConnected());
        assertTrue(svc.isConnected());
        assertEquals(1, screen.isConns);
        assertFalse(screen.frames.isEmpty());
        // 0x5A is 90, which fits a signed byte, so the byte read back widens to the same int.
        assertEquals(0x5A, screen.frames.get(0)[73]);

        int n = screen.frames.size();
        idle(2000);
        assertTrue(screen.frames.size() > n);

        svc.ResendPause();
        // Idling before taking the count lets a frame that was already under way land, so only
        // later polls are ruled out.
        idle(500);
        n = screen.frames.size();
        idle(2000);
        assertEquals(n, screen.frames.size());

        svc.ResendResume();
        idle(1000);
        assertTrue(screen.frames.size() > n);
        assertEquals(0, screen.finishes);
    }

    @Test
    public void theNextScreenReusesTheServiceAfterCloseAndALatePause() {
        svc.CloseBLE();
        // A pause that arrives after the close must neither fail nor restart polling.
        svc.ResendPause();
        assertEquals(0, svc.BLE_isConnected());
        assertFalse(svc.isConnected());
        int n = screen.frames.size();
        idle(3000);
        assertEquals(n, screen.frames.size());

        Screen esc = new Screen();
        // An ESC frame is 31 bytes long, so index 30 is its last byte.
        GlobalParam.LEN_WAIT_READ_CURR = 31;
        GlobalParam.BLE_CHARACT_CURR = ESC;
        acc.setByte(ESC, 30, 7);
        svc.SetInterfaceCB(esc);
        svc.OpenBLE();
        idle(1000);
        assertEquals(Arrays.asList(1, 2), esc.icons);
        assertFalse(esc.frames.isEmpty());
        assertEquals(7, esc.frames.get(0)[30]);
        // Only the callback set last receives frames; the old screen gets none.
        assertEquals(n, screen.frames.size());
        assertEquals(0, screen.finishes + esc.finishes);
    }
}
