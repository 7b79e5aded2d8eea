// Stand-in for the GATT exchange with a pool controller: Robolectric's BluetoothGatt shadow, joined to
// the controller stand-in. A read gets the characteristic's current frame, a write is recorded; each
// is answered with GATT_SUCCESS on the main looper, unless the controller is not answering. GATT
// clients of other devices behave as Robolectric's shadow does. Named in robolectric.properties.
package ru.jaltavel.abc2023.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ControllerGattShadow extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt realGatt;

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        Controller controller = controller();
        if (controller == null) return super.readCharacteristic(ch);
        if (!usable(ch, BluetoothGattCharacteristic.PROPERTY_READ)) return false;
        if (controller.isAnswering()) {
            later(() -> {
                byte[] frame = controller.read(ch.getUuid().toString());
                ch.setValue(frame);
                getGattCallback().onCharacteristicRead(realGatt, ch, frame, BluetoothGatt.GATT_SUCCESS);
            });
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        Controller controller = controller();
        if (controller == null) return super.writeCharacteristic(ch);
        if (!usable(ch, BluetoothGattCharacteristic.PROPERTY_WRITE)) return false;
        if (controller.isAnswering()) {
            controller.write(ch.getValue());
            later(() -> getGattCallback().onCharacteristicWrite(realGatt, ch, BluetoothGatt.GATT_SUCCESS));
        }
        return true;
    }

    private Controller controller() {
        return PoolControllers.byAddress(realGatt.getDevice().getAddress());
    }

    /** As on Android: only on an open, connected link, for a characteristic of a discovered service. */
    private boolean usable(BluetoothGattCharacteristic ch, int property) {
        return getGattCallback() != null && isConnected() && !isClosed()
                && ch.getService() != null && (ch.getProperties() & property) != 0;
    }

    /** Answers come later, on the main looper, and not after the client closed. */
    private void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isClosed() && isConnected()) answer.run();
        });
    }
}
