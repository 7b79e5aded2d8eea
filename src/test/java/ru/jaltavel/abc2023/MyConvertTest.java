/*
 * Checks MyConvert's conversions of a byte, a byte field, IP text and its own float format, each
 * by feeding one value and comparing what comes back.
 */
package ru.jaltavel.abc2023;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyConvertTest {

    @Test
    public void byteToStrReadsTheByteUnsigned() {
        // (byte) 200 is -56 as a signed byte, so "200" shows the byte is read as 0..255.
        assertEquals("200", MyConvert.ConvByteToStr((byte) 200));
    }

    @Test
    public void bytesToStrWithoutAZeroTakesTheWholeField() {
        assertEquals("abc", MyConvert.ConvBytesToStr(new byte[] {'a', 'b', 'c'}));
    }

    @Test
    public void ipFormatCutsTheTextToKeepOneZeroByte() {
        // Sixteen digits go in, and only the first fifteen come back.
        assertEquals("123456789012345", MyConvert.ConvBytesToStr(MyConvert.ConvIPFormat("1234567890123456".getBytes())));
    }

    @Test
    public void myFloatWithTheSignBitIsNegative() {
        // The top bit is set, and the answer is in tenths.
        assertEquals(-25, MyConvert.ConvMyFloatToDWordAccuracy(0xC100));  // -2.5
    }
}
