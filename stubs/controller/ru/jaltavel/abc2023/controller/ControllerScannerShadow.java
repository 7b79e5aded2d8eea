// Stand-in for the radio around the phone during an LE scan: Robolectric's BluetoothLeScanner shadow,
// joined to the controller stand-in. Each scan started gets one result per installed controller, in
// PoolControllers.MODELS order, on the main looper (as Android reports results after startScan
// returns). Named in robolectric.properties.
package ru.jaltavel.abc2023.controller;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ControllerScannerShadow extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        for (ScanResult result : PoolControllers.scanResults()) report(callback, result);
    }

    /** Reports a result to a scan, on the main looper, unless the scan has stopped by then. */
    void report(ScanCallback callback, ScanResult result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getScanCallbacks().contains(callback)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        });
    }
}
