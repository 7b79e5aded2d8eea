package ru.jaltavel.abc2023;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyConvertTest {

    @Test
    public void byteToIntReadsHighByteFirstUnsignedOrSigned() {
        assertEquals(500, MyConvert.ConvByteToInt((byte) 0x01, (byte) 0xF4));
        assertEquals(65531, MyConvert.ConvByteToInt((byte) 0xFF, (byte) 0xFB));
        assertEquals(-5, MyConvert.ConvByteToSignInt((byte) 0xFF, (byte) 0xFB));
        assertEquals(32767, MyConvert.ConvByteToSignInt((byte) 0x7F, (byte) 0xFF));
    }

    @Test
    public void byteToStrAndPasswordGiveDigits() {
        assertEquals("07", MyConvert.ConvByteToStr((byte) 7));
        assertEquals("200", MyConvert.ConvByteToStr((byte) 200));
        assertEquals("0042", MyConvert.ConvInPassword((byte) 0, (byte) 0, (byte) 4, (byte) 2));
    }

    @Test
    public void bytesToStrStopsAtTheFirstZero() {
        assertEquals("ab", MyConvert.ConvBytesToStr(new byte[] {'a', 'b', 0, 'c'}));
        assertEquals("abc", MyConvert.ConvBytesToStr(new byte[] {'a', 'b', 'c'}));
    }

    @Test
    public void ipFormatFillsTheSixteenByteFieldAndReadsBack() {
        byte[] field = MyConvert.ConvIPFormat("127.0.0.10".getBytes());
        assertEquals(16, field.length);
        assertEquals("127.0.0.10", MyConvert.ConvBytesToStr(field));
        assertEquals("123456789012345", MyConvert.ConvBytesToStr(MyConvert.ConvIPFormat("1234567890123456".getBytes())));
    }

    @Test
    public void myFloatIsAHalfFloatScaledToTenthsOrThousandths() {
        assertEquals(10, MyConvert.ConvMyFloatToDWordAccuracy(0x3C00));   // 1.0
        assertEquals(-25, MyConvert.ConvMyFloatToDWordAccuracy(0xC100));  // -2.5
        assertEquals(3, MyConvert.ConvMyFloatToDWordAccuracy(0x3555));    // 0.333
        assertEquals(333, MyConvert.ConvMyFloatToDWord(0x3555));
        assertEquals(0, MyConvert.ConvMyFloatToDWord(0x0001));            // smallest subnormal
    }
}
