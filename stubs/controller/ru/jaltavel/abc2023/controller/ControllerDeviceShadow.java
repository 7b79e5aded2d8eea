// Stand-in for the radio link to a pool controller: Robolectric's BluetoothDevice shadow, joined to
// the controller stand-in. connectGatt to a stand-in controller offers its GATT service and connects
// (onConnectionStateChange(gatt, GATT_SUCCESS, STATE_CONNECTED) arrives on the main looper). Other
// devices behave as Robolectric's shadow does. Named in robolectric.properties.
package ru.jaltavel.abc2023.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothDevice.class)
public class ControllerDeviceShadow extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return joined(super.connectGatt(context, autoConnect, callback));
    }

    private BluetoothGatt joined(BluetoothGatt gatt) {
        Controller controller = PoolControllers.byAddress(realDevice.getAddress());
        if (controller != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.addDiscoverableService(controller.newService());
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowGatt.isClosed()) gatt.connect();
            });
        }
        return gatt;
    }
}
