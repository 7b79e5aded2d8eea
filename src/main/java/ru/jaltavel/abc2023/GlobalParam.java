package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothDevice;

/**
 * State shared by every screen and the BLE service: the selected controller, the current screen's
 * read/write settings and the parameter table.
 */
public class GlobalParam {
    public static BluetoothDevice BLE_Sel_Device;
    public static byte BLE_CODE_DEV_CURR;
    public static String ble_password = "00000";
    public static int LEN_WAIT_READ_CURR;
    public static int LEN_WAIT_WRITE_CURR;
    public static String BLE_CHARACT_CURR;
    public static String currDeviceAddress;
    public static int filt_cycle_day_of_week = 0;

    public static PoolParam[] param = new PoolParam[211];
    static {
        for (int i = 0; i < param.length; i++) param[i] = new PoolParam(0);
    }

    public static String StrFormat(int val, int point) {
        return Integer.toString(val);
    }
}
