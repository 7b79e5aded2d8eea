/*
 * Collects the string UUIDs of one GATT service and its characteristics, plus single-bit
 * characteristic flag masks, as public static fields with no methods.
 */
package ru.jaltavel.abc2023;

public class SampleGattAttributes {
    /**
     * The service UUID does not share the common prefix used by every characteristic UUID below,
     * so it cannot be derived from them.
     */
    public static String SERVICE_ACON_PARAM = "59462f12-9543-9999-12c8-58b459a2712d";


    /**
     * Characteristic UUIDs differ only in their last group, which rises by one in hex per entry
     * starting at ...6df8. The value identifies the characteristic, and the field name is only a
     * local label.
     */
    public static String UUID_CHARACT_ACON_WIN_WORK = "5c3a659e-897e-45e1-b016-007107c96df8";
    public static String UUID_CHARACT_ACON_WIN_ESC = "5c3a659e-897e-45e1-b016-007107c96df9";
    public static String UUID_CHARACT_ACON_WIN_ADJ = "5c3a659e-897e-45e1-b016-007107c96dfa";
    public static String UUID_CHARACT_ACON_WIN_SERVICE = "5c3a659e-897e-45e1-b016-007107c96dfb";
    public static String UUID_CHARACT_ACON_WIN_CALIBR = "5c3a659e-897e-45e1-b016-007107c96dfc";

    public static String UUID_CHARACT_ACON_WIN_BAND_SET = "5c3a659e-897e-45e1-b016-007107c96dfd";
    public static String UUID_CHARACT_ACON_WIN_VOLUME_DOSING = "5c3a659e-897e-45e1-b016-007107c96dfe";
    public static String UUID_CHARACT_ACON_WIN_DOSING_MODE = "5c3a659e-897e-45e1-b016-007107c96dff";
    public static String UUID_CHARACT_ACON_WIN_AGGIGN_PUMP = "5c3a659e-897e-45e1-b016-007107c96e00";
    public static String UUID_CHARACT_ACON_WIN_FORSE_MODE = "5c3a659e-897e-45e1-b016-007107c96e01";
    public static String UUID_CHARACT_ACON_WIN_WASHING_DURATION = "5c3a659e-897e-45e1-b016-007107c96e02";
    public static String UUID_CHARACT_ACON_WIN_WASH_CYCLE = "5c3a659e-897e-45e1-b016-007107c96e03";
    public static String UUID_CHARACT_ACON_WIN_PASS_ADJ = "5c3a659e-897e-45e1-b016-007107c96e04";
    public static String UUID_CHARACT_ACON_WIN_PASS_SERVICE = "5c3a659e-897e-45e1-b016-007107c96e05";
    public static String UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL = "5c3a659e-897e-45e1-b016-007107c96e06";
    public static String UUID_CHARACT_ACON_WIN_SET_PERIFERY = "5c3a659e-897e-45e1-b016-007107c96e07";
    public static String UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN = "5c3a659e-897e-45e1-b016-007107c96e08";
    public static String UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT = "5c3a659e-897e-45e1-b016-007107c96e09";
    public static String UUID_CHARACT_ACON_WIN_REMOTE_CONTROL = "5c3a659e-897e-45e1-b016-007107c96e0a";
    public static String UUID_CHARACT_ACON_WIN_FILT_DOLIV = "5c3a659e-897e-45e1-b016-007107c96e0b";
    public static String UUID_CHARACT_ACON_WIN_STAT_DOSING_PH = "5c3a659e-897e-45e1-b016-007107c96e0c";
    public static String UUID_CHARACT_ACON_WIN_STAT_DOSING_CL = "5c3a659e-897e-45e1-b016-007107c96e0d";
    public static String UUID_CHARACT_ACON_WIN_STAT_PARAM_PH = "5c3a659e-897e-45e1-b016-007107c96e0e";
    public static String UUID_CHARACT_ACON_WIN_STAT_PARAM_CL = "5c3a659e-897e-45e1-b016-007107c96e0f";
    public static String UUID_CHARACT_ACON_WIN_STAT_PARAM_RX = "5c3a659e-897e-45e1-b016-007107c96e10";
    public static String UUID_CHARACT_ACON_WIN_STAT_PARAM_T = "5c3a659e-897e-45e1-b016-007107c96e11";
    public static String UUID_CHARACT_ACON_WIN_STAT_24_PARAM_PH = "5c3a659e-897e-45e1-b016-007107c96e12";
    public static String UUID_CHARACT_ACON_WIN_STAT_24_PARAM_CL = "5c3a659e-897e-45e1-b016-007107c96e13";
    public static String UUID_CHARACT_ACON_WIN_STAT_24_PARAM_RX = "5c3a659e-897e-45e1-b016-007107c96e14";
    public static String UUID_CHARACT_ACON_WIN_STAT_24_PARAM_T = "5c3a659e-897e-45e1-b016-007107c96e15";
    public static String UUID_CHARACT_ACON_WIN_STAT_LOG = "5c3a659e-897e-45e1-b016-007107c96e16";
    public static String UUID_CHARACT_ACON_WIN_WASHING_AUTO = "5c3a659e-897e-45e1-b016-007107c96e17";
    public static String UUID_CHARACT_ACON_WIN_ION_SET = "5c3a659e-897e-45e1-b016-007107c96e18";
    public static String UUID_CHARACT_ACON_WIN_VIEW_PARAM = "5c3a659e-897e-45e1-b016-007107c96e19";
    /**
     * The sequence is not fully consecutive here: ...6e1a is followed by ...6e1c, with no field
     * holding ...6e1b. A new entry therefore cannot be assumed to be the last value plus one.
     */
    public static String UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE = "5c3a659e-897e-45e1-b016-007107c96e1a";
    public static String UUID_CHARACT_ACON_WIN_ULTRAF = "5c3a659e-897e-45e1-b016-007107c96e1c";
    public static String UUID_CHARACT_ACON_WIN_NOTIFICATION = "5c3a659e-897e-45e1-b016-007107c96e1d";
    public static String UUID_CHARACT_ACON_WIN_DET_AL_SENS_PH = "5c3a659e-897e-45e1-b016-007107c96e1e";
    public static String UUID_CHARACT_ACON_WIN_DET_AL_SENS_CL = "5c3a659e-897e-45e1-b016-007107c96e1f";
    public static String UUID_CHARACT_ACON_WIN_DET_AL_SENS_RX = "5c3a659e-897e-45e1-b016-007107c96e20";

    /**
     * The count carries on across the blank-line groups, from ...6e21 through ...6e28. Every
     * string stays unique, and a new entry must not reuse any value above, or two characteristics
     * would become indistinguishable.
     */
    public static String UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT = "5c3a659e-897e-45e1-b016-007107c96e21";
    public static String UUID_CHARACT_ACON_WIN_ESC_ATTRACTION = "5c3a659e-897e-45e1-b016-007107c96e22";

    public static String UUID_CHARACT_ACON_WIN_ADJ_FILTERING = "5c3a659e-897e-45e1-b016-007107c96e23";
    public static String UUID_CHARACT_ACON_WIN_ADJ_HEATING = "5c3a659e-897e-45e1-b016-007107c96e24";
    public static String UUID_CHARACT_ACON_WIN_ADJ_DOLIV = "5c3a659e-897e-45e1-b016-007107c96e25";
    public static String UUID_CHARACT_ACON_WIN_ADJ_BASSLIGHT = "5c3a659e-897e-45e1-b016-007107c96e26";
    public static String UUID_CHARACT_ACON_WIN_ADJ_ATTRACTION = "5c3a659e-897e-45e1-b016-007107c96e27";
    public static String UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES = "5c3a659e-897e-45e1-b016-007107c96e28";

    /**
     * Each flag is a distinct power of two, so flags combine with | and are tested with &. For
     * example, READ | NOTIFY is 0x0012, and (props & BLE_GATT_CHR_F_WRITE) != 0 checks the 0x0008
     * bit.
     */
    public static int BLE_GATT_CHR_F_BROADCAST = 0x0001;
    public static int BLE_GATT_CHR_F_READ = 0x0002;
    public static int BLE_GATT_CHR_F_WRITE_NO_RSP = 0x0004;
    public static int BLE_GATT_CHR_F_WRITE = 0x0008;
    public static int BLE_GATT_CHR_F_NOTIFY = 0x0010;
    public static int BLE_GATT_CHR_F_INDICATE = 0x0020;
    public static int BLE_GATT_CHR_F_AUTH_SIGN_WRITE = 0x0040;
    public static int BLE_GATT_CHR_F_RELIABLE_WRITE = 0x0080;
    public static int BLE_GATT_CHR_F_AUX_WRITE = 0x0100;
    /**
     * The entries from 0x0200 to 0x4000 take bits 9 to 14. The whole set spans bits 0 to 14, so
     * any combination fits in the low 16 bits of an int without clashing.
     */
    public static int BLE_GATT_CHR_F_READ_ENC = 0x0200;
    public static int BLE_GATT_CHR_F_READ_AUTHEN = 0x0400;
    public static int BLE_GATT_CHR_F_READ_AUTHOR = 0x0800;
    public static int BLE_GATT_CHR_F_WRITE_ENC = 0x1000;
    public static int BLE_GATT_CHR_F_WRITE_AUTHEN = 0x2000;
    public static int BLE_GATT_CHR_F_WRITE_AUTHOR = 0x4000;

}
