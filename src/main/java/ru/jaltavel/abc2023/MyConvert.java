package ru.jaltavel.abc2023;

/**
 * Conversions between the controller's frame bytes and the values and texts the screens use.
 * Written from its callers, whose use fixes every member here.
 */
public class MyConvert {

    /** Unsigned 16-bit value, high byte first: 0..65535. */
    public static int ConvByteToInt(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /** Signed 16-bit value (two's complement), high byte first: 0xFF, 0xFB gives -5. */
    public static int ConvByteToSignInt(byte hi, byte lo) {
        return (short) ConvByteToInt(hi, lo);
    }

    /** A clock byte (binary, unsigned) as at least two digits: 7 gives "07". */
    public static String ConvByteToStr(byte b) {
        return GlobalParam.StrFormat(b & 0xFF, 8);
    }

    /** A stored password: four bytes holding one digit each (0..9), as the four typed digits. */
    public static String ConvInPassword(byte b0, byte b1, byte b2, byte b3) {
        return new String(new char[] {(char) ('0' + b0), (char) ('0' + b1), (char) ('0' + b2), (char) ('0' + b3)});
    }

    /** A fixed-size text field: its bytes up to the first zero byte (or the whole field). */
    public static String ConvBytesToStr(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) len++;
        return new String(data, 0, len);
    }

    /**
     * The typed IP text as the device's 16-byte IP field: the text unchanged, then zero bytes, so
     * the field reads back as the same text. Text beyond 15 bytes is cut to keep one zero byte.
     */
    public static byte[] ConvIPFormat(byte[] val) {
        byte[] field = new byte[16];
        System.arraycopy(val, 0, field, 0, Math.min(val.length, 15));
        return field;
    }

    /**
     * "MyFloat" is read as an IEEE 754 half-precision number (1 sign bit, 5 exponent bits with
     * bias 15, 10 fraction bits; 0x3C00 is 1.0), the plainest 16-bit float. The callers never
     * describe it. This variant gives tenths, rounded, as the dose fields show ("---.-").
     */
    public static int ConvMyFloatToDWordAccuracy(int u16) {
        return Math.round(myFloat(u16) * 10);
    }

    /** The same MyFloat in thousandths, rounded: litres printed by StrFormat code 3. */
    public static int ConvMyFloatToDWord(int u16) {
        return Math.round(myFloat(u16) * 1000);
    }

    private static float myFloat(int u16) {
        int exp = (u16 >> 10) & 0x1F;
        int frac = u16 & 0x3FF;
        float v = exp == 0 ? Math.scalb((float) frac, -24) : Math.scalb((float) (frac | 0x400), exp - 25);
        return (u16 & 0x8000) != 0 ? -v : v;
    }
}
