package ru.jaltavel.abc2023;

import android.bluetooth.BluetoothDevice;

/**
 * State shared by every screen and the BLE service: the selected controller, the current screen's
 * read/write settings and the parameter table. Written from its callers (the screens and
 * PoolParam), whose use fixes every member here.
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

    // Format codes of StrFormat. The screens pass 1, 2, 3, 5, 6, 8 and 11 as literals; 0 and 7
    // are this table's own. Codes 1, 2 and 3 print tenths, hundredths and thousandths.
    private static final int FORMAT_INT = 0;            // plain integer
    private static final int FORMAT_TENTHS = 1;         // temperature and other tenths: 275 -> "27.5"
    private static final int FORMAT_HUNDREDTHS = 2;     // Cl: 150 -> "1.50"
    private static final int FORMAT_THOUSANDTHS = 3;    // dosed litres, kg: 2400 -> "2.400"
    private static final int FORMAT_PH = 5;             // hundredths shown rounded to tenths: 725 -> "7.3"
    private static final int FORMAT_RX = 6;             // mV, plain integer
    private static final int FORMAT_TIME = 7;           // minutes of the day: 510 -> "08:30"
    private static final int FORMAT_TWO_DIGITS = 8;     // 5 -> "05"
    private static final int FORMAT_PASSWORD = 11;      // 42 -> "0042"; 10000 (nothing typed) -> "----"

    public static PoolParam[] param = new PoolParam[211];
    static {
        for (int i = 0; i < param.length; i++) param[i] = new PoolParam(FORMAT_INT);
        build(FORMAT_TENTHS, 0, 1, 4, 5, 10, 11, 14, 16, 18, 19, 20, 22, 25, 26, 27, 52, 62, 63,
                64, 65, 66, 67, 68, 69, 70, 71, 149, 150, 151, 152, 210);
        build(FORMAT_HUNDREDTHS, 2, 3, 48, 49, 58, 59);
        build(FORMAT_THOUSANDTHS, 155, 156);
        build(FORMAT_PH, 8);
        build(FORMAT_RX, 6, 50, 60, 61);
        build(FORMAT_TIME, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124,
                171, 202, 203, 204, 205, 206, 207, 208, 209);
        build(FORMAT_TWO_DIGITS, 40, 41, 43, 44, 45);
        // The dialogs' +/- buttons move these by their step: 10 mV for the Work Rx setpoint, 0.1 pH
        // for the Work pH setpoint (9), calibration's pH Low, High and correction (46, 47, 51) and
        // the bands' pH min and max (56, 57).
        param[7] = new PoolParam(FORMAT_RX, 10);
        param[9] = new PoolParam(FORMAT_PH, 10);
        for (int i : new int[] {46, 47, 51, 56, 57}) param[i] = new PoolParam(FORMAT_PH, 10);
    }

    private static void build(int point, int... indexes) {
        for (int i : indexes) param[i] = new PoolParam(point);
    }

    public static final String[] OnOffStr = {"ВЫКЛ", "ВКЛ"};
    public static final String[] LoadPool = {"НИЗКАЯ", "СРЕДНЯЯ", "ВЫСОКАЯ", "ОЧЕНЬ ВЫСОКАЯ"};
    public static final String[] LoadPoolShort = {"НИЗКАЯ", "СРЕДНЯЯ", "ВЫСОКАЯ"};
    public static final String[] DosMode = {"ВЫКЛ", "ПРОПОРЦ.", "ВКЛ/ВЫКЛ"};
    public static final String[] AssignPump = {"НЕ ИСПОЛЬЗУЕТСЯ", "pH", "Cl", "o2", "Floc", "Alg"};
    public static final String[] ForseMode = {"АВТО", "ВКЛ", "ВЫКЛ"};
    public static final String[] ForseMode_pH = {"АВТО", "ВКЛ", "ВЫКЛ"};
    // Index = device value - 1; the screens shift it themselves.
    public static final String[] ForseModeDouble = {"АВТО", "ВКЛ", "ВЫКЛ"};
    public static final String[] DosPumpType = {"1.5", "3.0", "5.0", "10.0"};
    public static final String[] Language = {"РУССКИЙ", "ENGLISH"};
    // Both disinfection tables are indexed by the device's mode code (CL_RX 0, RX_CL 1, CL 2, RX 3,
    // O2 4, O2_CL 5), as ACC, Dominator and JuniorPro Service read it and as their minimum of 2
    // implies. DozBoxService shifts the code by 2 and indexes its own table of DozBox's four modes.
    public static final String[] DisinfMode = {"ХЛОР ПО CL, RX", "ХЛОР ПО RX, CL", "ХЛОР ПО CL",
            "ХЛОР ПО RX", "КИСЛОРОД", "КИСЛОРОД+ХЛОР"};
    public static final String[] DisinfModeShort = {"CL+RX", "RX+CL", "CL", "RX", "O2", "O2+CL"};
    public static final String[] StrPositionKran = {"АВТО", "ФИЛЬТРАЦИЯ", "ОБР.ПРОМ.", "УПЛОТНЕНИЕ", "ЗАКРЫТО"};
    public static final String[] ListDolivMode = {"ПОПЛАВК.", "5 ЭЛЕКТР."};

    /**
     * Display text of val under a format code; no units. Unknown codes print a plain integer.
     */
    public static String StrFormat(int val, int point) {
        switch (point) {
            case FORMAT_TENTHS: return decimals(val, 1);
            case FORMAT_HUNDREDTHS: return decimals(val, 2);
            case FORMAT_THOUSANDTHS: return decimals(val, 3);
            case FORMAT_PH:
                // Hundredths rounded half away from zero to tenths.
                int tenths = (Math.abs(val) + 5) / 10;
                return decimals(val < 0 ? -tenths : tenths, 1);
            case FORMAT_TIME: return pad(val / 60, 2) + ":" + pad(val % 60, 2);
            case FORMAT_TWO_DIGITS: return pad(val, 2);
            case FORMAT_PASSWORD: return val == 10000 ? "----" : pad(val, 4);
            default: return Integer.toString(val);
        }
    }

    private static String decimals(int val, int digits) {
        long abs = Math.abs((long) val);
        long unit = digits == 1 ? 10 : digits == 2 ? 100 : 1000;
        String frac = pad((int) (abs % unit), digits);
        return (val < 0 ? "-" : "") + abs / unit + "." + frac;
    }

    private static String pad(int val, int width) {
        String s = Integer.toString(val);
        while (s.length() < width) s = "0" + s;
        return s;
    }

    /** Every parameter waits for its first answer (state 1: the row shows the spinner). */
    public static void SetParamStateAllRCV() {
        for (PoolParam p : param) p.SetState(1);
    }

    /** Every parameter is marked received (state 2); values and limits stay as they are. */
    public static void SetParamStateAllYes() {
        for (PoolParam p : param) p.SetState(2);
    }
}
