// Stand-in for one pool controller (a Bluetooth LE device): it offers the GATT service
// SampleGattAttributes.SERVICE_ACON_PARAM with every characteristic of SampleGattAttributes, answers
// each read with that characteristic's frame and records each write. Reached by the app only through
// Robolectric's Bluetooth classes (ControllerDeviceShadow, ControllerGattShadow).
package ru.jaltavel.abc2023.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.jaltavel.abc2023.SampleGattAttributes;

public class Controller {
    /** The longest frame a screen reads (NOTIFICATION). */
    static final int FRAME_LEN = 222;
    /** The clock reads 12:00:00 at install and runs with the main looper's clock. */
    private static final long CLOCK_START_S = 12 * 3600;

    private final String name;
    private final BluetoothDevice device;
    private final long clockBase = SystemClock.uptimeMillis();
    private final Map<String, byte[]> frames = new HashMap<>();
    private final Map<String, Integer> lengths = new HashMap<>();
    private final List<byte[]> writes = new ArrayList<>();
    private boolean answering = true;

    Controller(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
        for (String uuid : characteristicUuids()) {
            frames.put(uuid, new byte[FRAME_LEN]);
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setByte(String charUuid, int index, int value) {
        frame(charUuid)[index] = (byte) value;
    }

    /** Big-endian: hi at index, lo at index + 1. */
    public void setWord(String charUuid, int index, int value) {
        frame(charUuid)[index] = (byte) (value >> 8);
        frame(charUuid)[index + 1] = (byte) value;
    }

    public void setFrameLength(String charUuid, int len) {
        lengths.put(key(charUuid), len);
    }

    public List<byte[]> getWrites() {
        return writes;
    }

    public void clearWrites() {
        writes.clear();
    }

    public void setAnswering(boolean on) {
        answering = on;
    }

    /** The link is lost: every open connection to this controller reports STATE_DISCONNECTED. */
    public void dropLink() {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        for (BluetoothGatt gatt : new ArrayList<>(shadowDevice.getBluetoothGatts())) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            if (shadowGatt.isConnected() && !shadowGatt.isClosed()) {
                shadowGatt.notifyDisconnection(getAddress());
            }
        }
    }

    boolean isAnswering() {
        return answering;
    }

    /** The frame a read of this characteristic gets now, its clock filled in; null if unknown. */
    byte[] read(String charUuid) {
        byte[] frame = frames.get(key(charUuid));
        if (frame == null) return null;
        long s = CLOCK_START_S + (SystemClock.uptimeMillis() - clockBase) / 1000;
        frame[8] = (byte) (s % 60);
        frame[9] = (byte) (s / 60 % 60);
        frame[10] = (byte) (s / 3600 % 24);
        Integer len = lengths.get(key(charUuid));
        byte[] answer = new byte[len == null ? FRAME_LEN : len];
        System.arraycopy(frame, 0, answer, 0, Math.min(answer.length, FRAME_LEN));
        return answer;
    }

    void write(byte[] value) {
        writes.add(value == null ? new byte[0] : value.clone());
    }

    /** A fresh copy of the controller's GATT service, one per connection. */
    BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(SampleGattAttributes.SERVICE_ACON_PARAM),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristicUuids()) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    private byte[] frame(String charUuid) {
        byte[] frame = frames.get(key(charUuid));
        if (frame == null) throw new IllegalArgumentException("no characteristic " + charUuid);
        return frame;
    }

    private static String key(String uuid) {
        return uuid.toLowerCase();
    }

    /** Every UUID_CHARACT_* field of SampleGattAttributes. */
    private static List<String> characteristicUuids() {
        List<String> uuids = new ArrayList<>();
        for (Field f : SampleGattAttributes.class.getFields()) {
            if (f.getName().startsWith("UUID_CHARACT_") && Modifier.isStatic(f.getModifiers())) {
                try {
                    uuids.add(key((String) f.get(null)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return uuids;
    }
}
