/*
 * Drives the SPBL settings screens and the SPBL entry screen's light and attraction screens
 * through JobDriver. Each test first writes bytes and words into the controller's frames at fixed
 * offsets, then opens a screen by taps and checks what its rows show. It then edits rows and
 * compares, in order, the parameter frames the controller received with frames built by
 * JobDriver.writeFrame.
 */
package ru.jaltavel.abc2023;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jaltavel.abc2023.controller.Controller;

import static org.junit.Assert.assertEquals;
import static ru.jaltavel.abc2023.SampleGattAttributes.*;

/** The SPBL-only screens (filtration cycles, heating and the rest, light and attractions). */
@RunWith(RobolectricTestRunner.class)
public class JobSPBLTest {
    @Test
    public void filtrationCyclesByWeekday() {
        JobDriver app = new JobDriver("SPBL");
        Controller c = app.controller;
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_FILTERING, 26, 1);   // pump 1 on
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_FILTERING, 36, 2);   // cycle type "24Ч": no cycles
        // Cycle words begin at byte 27 and each day takes 16 bytes, so day index 2 starts at 27 +
        // 32 = 59. Within a day, start and stop words of cycles 1 to 3 sit at +0, +2, +4, +6, +8
        // and +10.
        int wednesday = 27 + 2 * 16;
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES, wednesday, 8 * 60);
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES, wednesday + 2, 10 * 60);
        // 24 * 60 = 1440 minutes is shown and kept as 24:00.
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES, wednesday + 6, 24 * 60);
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES, wednesday + 10, 22 * 60);
        app.openSettings();

        assertEquals(ActivitySPBLFiltering.class, app.tapRow("ФИЛЬТРАЦИЯ").getClass());
        assertEquals("ВКЛ", app.rowValue("Насос 1:"));
        assertEquals("24Ч", app.rowValue("Тип цикл.фильт.:"));
        // While the type is 24Ч the cycles row is hidden.
        assertEquals(View.GONE, app.row("ЦИКЛЫ ФИЛЬТРАЦИИ").getVisibility());
        app.choose("Тип цикл.фильт.:", 1);
        // List position 1 is sent as value 1 to address 3569.
        app.assertWrites(app.writeFrame(3569, 1));
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_FILTERING, 36, 1);   // the controller takes "НЕДЕЛЯ"
        // One write interval lets the next poll bring the changed byte to the screen.
        app.idle(JobDriver.WRITE_MS);
        assertEquals("НЕДЕЛЯ", app.rowValue("Тип цикл.фильт.:"));

        assertEquals(ActivityFiltCyclesDaysWeek.class, app.tapRow("ЦИКЛЫ ФИЛЬТРАЦИИ").getClass());
        assertEquals(ActivityFiltCycles.class, app.tapRow("СР").getClass());
        assertEquals("08:00", app.rowValue("СТАРТ Ц1:"));
        assertEquals("10:00", app.rowValue("СТОП Ц1:"));
        assertEquals("22:00", app.rowValue("СТОП Ц3:"));
        // Time rows write minutes to 7000 + day * 8 + slot; the day's stop times are slots 1, 3
        // and 5. So 11:30 is 690 sent to 7017.
        app.pickTime("СТОП Ц1:", 11, 30);
        app.tapRow("СТОП Ц2:");   // opens at 24:00: OK keeps it
        app.tapInDialog(R.id.btn_param_ok);
        app.idle(JobDriver.WRITE_MS);
        app.pickTime("СТОП Ц3:", 24, 0);
        // OK on the unchanged 24:00 still sends a write, so three frames are expected, in tap
        // order.
        app.assertWrites(app.writeFrame(7000 + 2 * 8 + 1, 11 * 60 + 30), app.writeFrame(7000 + 2 * 8 + 3, 24 * 60),
                app.writeFrame(7000 + 2 * 8 + 5, 24 * 60));
        // Back from a day's cycles returns to the weekday list.
        assertEquals(ActivityFiltCyclesDaysWeek.class, app.tap(R.id.IB_DozBoxSetting_Back).getClass());
    }

    @Test
    public void heatingTopUpLightAndAttractionSettings() {
        JobDriver app = new JobDriver("SPBL");
        Controller c = app.controller;
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 26, 1);      // heating priority on
        // Sets the take-off delta to 5, with its range from 1 to 10.
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 28, 5);      // take-off delta 5, range 1..10
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 30, 1);
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 32, 10);
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 34, 253);    // t2 25.3
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_DOLIV, 27, 1);        // top-up mode "5 ЭЛЕКТР."
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_BASSLIGHT, 27, 2);    // light type "DMX"
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_ATTRACTION, 29, 2);   // auto-off "30МИН"
        app.openSettings();

        assertEquals(ActivitySPBLHeating.class, app.tapRow("ПОДОГРЕВ").getClass());
        assertEquals("ВКЛ", app.rowValue("Приор.нагрев:"));
        assertEquals("5", app.rowValue("Дельта.т.теплосъема:"));
        assertEquals("25.3", app.rowValue("Температура t2:"));
        app.plus("Дельта.т.теплосъема:");
        // One plus step takes the delta from 5 to 6, inside the 1..10 range, and sends it to 3567.
        app.assertWrites(app.writeFrame(3567, 6));

        // Setting's link, its screen, a list row, what it shows, the entry picked, the address it goes to.
        Object[][] screens = {
                {"ДОЛИВ", ActivitySPBLDoliv.class, "Долив реж.:", "5 ЭЛЕКТР.", 0, 3571},
                {"ПОДСВЕТКА", ActivitySPBLBasslight.class, "Вид подсветки:", "DMX", 1, 3794},
                {"АТТРАКЦИОНЫ", ActivitySPBLAttract.class, "Авт.отключение:", "30МИН", 3, 3806}};
        // In every row the picked list position is also the value written: positions 0, 1 and 3 go
        // to 3571, 3794 and 3806.
        for (Object[] s : screens) {
            // Each pass begins on the sub-screen the previous step left open and goes Back to
            // Settings first. The first pass leaves the heating screen.
            assertEquals(ActivitySPBLSetting.class, app.tap(R.id.IB_SPBLSetting_Back).getClass());
            assertEquals(s[1], app.tapRow((String) s[0]).getClass());
            assertEquals(s[3], app.rowValue((String) s[2]));
            app.choose((String) s[2], (Integer) s[4]);
            app.assertWrites(app.writeFrame((Integer) s[5], (Integer) s[4]));
        }
    }

    @Test
    public void lightAndAttractionsFromTheEntryScreen() {
        JobDriver app = new JobDriver("SPBL");
        Controller c = app.controller;
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT, 26, 1);    // light on
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT, 27, 5);    // red
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT, 28, 50);   // brightness 50 of 0..100
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT, 30, 100);
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_ATTRACTION, 27, 1);   // attraction 2 on

        assertEquals(ActivitySPBLESCBasslight.class, app.tap(R.id.LL_SPBLESC_Item_Basslight).getClass());
        assertEquals("ВКЛ", app.rowValue("Состояние:"));
        assertEquals("КРАСНЫЙ", app.rowValue("Цвет:"));
        assertEquals("50", app.rowValue("Яркость:"));
        // Colour position 8 is written as 8. One plus step on brightness 50 writes 51, and the two
        // frames arrive in tap order.
        app.choose("Цвет:", 8);
        app.plus("Яркость:");
        app.assertWrites(app.writeFrame(3791, 8), app.writeFrame(3792, 51));

        // Back from the light screen returns to the SPBL entry screen.
        assertEquals(ActivitySPBLESC.class, app.tap(R.id.IB_SPBLSetting_Back).getClass());
        assertEquals(ActivitySPBLESCAttract.class, app.tap(R.id.LL_SPBLESC_Item_Attract).getClass());
        // The test does not set attraction 1, and it reads ВЫКЛ.
        assertEquals("ВЫКЛ", app.rowValue("Аттракцион 1:"));
        assertEquals("ВКЛ", app.rowValue("Аттракцион 2:"));
        // Switching attraction 3 on writes 1 to 3802.
        app.choose("Аттракцион 3:", 1);
        app.assertWrites(app.writeFrame(3802, 1));
        assertEquals(ActivitySPBLESC.class, app.tap(R.id.IB_SPBLSetting_Back).getClass());
    }
}
