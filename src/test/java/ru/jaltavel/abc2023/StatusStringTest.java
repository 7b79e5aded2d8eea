/*
 * Fills one StatusString through its static ACC and SPBL fillers under Robolectric, then reads
 * back the text and colour of each TextView child. Each test calls a filler twice on the same
 * instance, so the second call's lines must replace the first's. The ACC test also checks that
 * resetState leaves no children.
 */
package ru.jaltavel.abc2023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusStringTest {

    /**
     * Both calls in a test share this instance.
     */
    private final StatusString s = new StatusString(RuntimeEnvironment.getApplication(), 6);

    /**
     * Takes the children's texts in order; it assumes each child is a TextView.
     */
    private List<String> lines() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getChildCount(); i++) out.add(((TextView) s.getChildAt(i)).getText().toString());
        return out;
    }

    private int color(int line) {
        return ((TextView) s.getChildAt(line)).getCurrentTextColor();
    }

    @Test
    public void accShowsSetBitsInWarningColourAndModeThenNormalAndResetClears() {
        // 0x40/0x80 of byte 4 only show panels on the Work screen, so they give no line.
        StatusString.StatusStringACC(s, (byte) 0x04, (byte) 0, (byte) 0xC0, (byte) 0xC4, (byte) 0, (byte) 0, (byte) 0x20, 1);
        assertEquals(Arrays.asList("Датч. Cl выкл.", "Нет потока", "Кран заблокирован", "Недост.доз. Cl",
                "Авария датч. pH", "Дезинфекция: RX+CL"), lines());
        // Only checks that the first warning line and the mode line differ in colour, not which
        // colours they are.
        assertNotEquals(color(0), color(5));

        // With all status bytes clear there are no warning lines, and -3 gives the mode text ---.
        StatusString.StatusStringACC(s, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, -3);
        assertEquals(Arrays.asList("НОРМА", "Дезинфекция: ---"), lines());

        s.resetState();
        // resetState removes even the НОРМА line.
        assertEquals(0, s.getChildCount());
    }

    @Test
    public void spblReadsTenBytes() {
        StatusString.StatusStringSPBL(s, (byte) 0x80, (byte) 0, (byte) 0xC1, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0xFF);
        assertEquals(Arrays.asList("Кран заблокирован", "Внешняя блокировка", "Нет потока", "Авария фильтра"), lines());
        // Bytes 0 and 2 are the complements of the case above, and the rest are all ones. None of
        // these set bits adds a line.
        StatusString.StatusStringSPBL(s, (byte) 0x7F, (byte) 0xFF, (byte) 0x3E, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
        assertEquals(Arrays.asList("НОРМА"), lines());
    }
}
