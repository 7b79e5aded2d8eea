/*
 * Checks GlobalParam.StrFormat, which turns a raw integer and a format code into display text,
 * through plain assertions on sample values for each code.
 */
package ru.jaltavel.abc2023;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalParamTest {

    @Test
    public void strFormatPrintsTheDecimalsOfEachCodeWithSign() {
        assertEquals("27.5", GlobalParam.StrFormat(275, 1));
        assertEquals("-0.5", GlobalParam.StrFormat(-5, 1));
        assertEquals("0.05", GlobalParam.StrFormat(5, 2));
        assertEquals("66.036", GlobalParam.StrFormat(66036, 3));
        // Code 5 divides by a hundred and rounds to one decimal: 725 is 7.25, shown as 7.3, while
        // 720 stays 7.2.
        assertEquals("7.2", GlobalParam.StrFormat(720, 5));
        assertEquals("7.3", GlobalParam.StrFormat(725, 5));
        assertEquals("-0.1", GlobalParam.StrFormat(-10, 5));
        assertEquals("-650", GlobalParam.StrFormat(-650, 6));
    }

    @Test
    public void strFormatPadsClockFieldsTimesAndPasswords() {
        assertEquals("05", GlobalParam.StrFormat(5, 8));
        assertEquals("23", GlobalParam.StrFormat(23, 8));
        // Code 7 reads the value as minutes: 510 is 8 hours 30 minutes, padded to 08:30.
        assertEquals("08:30", GlobalParam.StrFormat(510, 7));
        assertEquals("0042", GlobalParam.StrFormat(42, 11));
        // 10000, past four digits, comes back as dashes.
        assertEquals("----", GlobalParam.StrFormat(10000, 11));
    }
}
