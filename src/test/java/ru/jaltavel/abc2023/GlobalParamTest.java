package ru.jaltavel.abc2023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobalParamTest {

    @Test
    public void strFormatPrintsTheDecimalsOfEachCodeWithSign() {
        assertEquals("27.5", GlobalParam.StrFormat(275, 1));
        assertEquals("-0.5", GlobalParam.StrFormat(-5, 1));
        assertEquals("0.05", GlobalParam.StrFormat(5, 2));
        assertEquals("66.036", GlobalParam.StrFormat(66036, 3));
        assertEquals("7.2", GlobalParam.StrFormat(720, 5));
        assertEquals("7.3", GlobalParam.StrFormat(725, 5));
        assertEquals("-0.1", GlobalParam.StrFormat(-10, 5));
        assertEquals("-650", GlobalParam.StrFormat(-650, 6));
    }

    @Test
    public void strFormatPadsClockFieldsTimesAndPasswords() {
        assertEquals("05", GlobalParam.StrFormat(5, 8));
        assertEquals("23", GlobalParam.StrFormat(23, 8));
        assertEquals("08:30", GlobalParam.StrFormat(510, 7));
        assertEquals("0042", GlobalParam.StrFormat(42, 11));
        assertEquals("----", GlobalParam.StrFormat(10000, 11));
    }

    @Test
    public void paramTableGivesEachQuantityItsFormatAndTheSetpointsTheirStep() {
        assertEquals(211, GlobalParam.param.length);
        for (PoolParam p : GlobalParam.param) assertNotNull(p);
        assertEquals(10, GlobalParam.param[9].GetStep());
        assertTrue(GlobalParam.param[7].GetStep() > 0);
        GlobalParam.param[0].SetVal(275);
        GlobalParam.param[51].SetVal(-10);
        GlobalParam.param[111].SetVal(1440);
        assertEquals("27.5", GlobalParam.param[0].GetValStr());
        assertEquals("-0.1", GlobalParam.param[51].GetValStr());
        assertEquals("24:00", GlobalParam.param[111].GetValStr());
    }

    @Test
    public void stateSettersMarkEveryParamAndKeepItsValue() {
        GlobalParam.param[210].SetVal(7);
        GlobalParam.SetParamStateAllRCV();
        assertEquals(1, GlobalParam.param[0].GetState());
        assertEquals(1, GlobalParam.param[210].GetState());
        GlobalParam.SetParamStateAllYes();
        assertEquals(2, GlobalParam.param[0].GetState());
        assertEquals(2, GlobalParam.param[210].GetState());
        assertEquals(7, GlobalParam.param[210].GetVal());
    }

    @Test
    public void tablesHaveTheLengthsTheScreensIndexBy() {
        assertEquals(2, GlobalParam.OnOffStr.length);
        assertEquals(4, GlobalParam.LoadPool.length);
        assertEquals(3, GlobalParam.LoadPoolShort.length);
        assertEquals(6, GlobalParam.DisinfMode.length);
        assertEquals(6, GlobalParam.DisinfModeShort.length);
    }
}
