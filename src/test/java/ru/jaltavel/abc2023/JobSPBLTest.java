package ru.jaltavel.abc2023;

import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.jaltavel.abc2023.controller.Controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ru.jaltavel.abc2023.SampleGattAttributes.*;

/** Jobs 23-25: the SPBL-only screens (filtration cycles, heating and the rest, light and attractions). */
@RunWith(RobolectricTestRunner.class)
public class JobSPBLTest {
    /** A write waits for the poll read in flight and the queue's 0.5 s gap: 1 s brings it to the controller. */
    private static final long WRITE_MS = 1000;

    @Test
    public void job23_filtrationCyclesByWeekday() {
        JobDriver app = new JobDriver("SPBL");
        Controller c = app.controller;
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_FILTERING, 26, 1);   // pump 1 on
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_FILTERING, 36, 2);   // cycle type "24Ч": no cycles
        int wednesday = 27 + 2 * 16;
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES, wednesday, 8 * 60);
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_FILTERING_CYCLES, wednesday + 2, 10 * 60);
        app.enter(R.id.LL_SPBLESC_Item_Set, JobDriver.PASS_ADJ);

        assertEquals(ActivitySPBLFiltering.class, app.tapRow("ФИЛЬТРАЦИЯ").getClass());
        assertEquals("ВКЛ", shown(app, "Насос 1:"));
        assertEquals("24Ч", shown(app, "Тип цикл.фильт.:"));
        assertEquals(View.GONE, app.row("ЦИКЛЫ ФИЛЬТРАЦИИ").getVisibility());
        choose(app, "Тип цикл.фильт.:", 1);
        assertWrites(app, app.writeFrame(3569, 1));
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_FILTERING, 36, 1);   // the controller takes "НЕДЕЛЯ"
        app.idle(WRITE_MS);
        assertEquals("НЕДЕЛЯ", shown(app, "Тип цикл.фильт.:"));

        assertEquals(ActivityFiltCyclesDaysWeek.class, app.tapRow("ЦИКЛЫ ФИЛЬТРАЦИИ").getClass());
        assertEquals(ActivityFiltCycles.class, app.tapRow("СР").getClass());
        assertEquals("08:00", shown(app, "СТАРТ Ц1:"));
        assertEquals("10:00", shown(app, "СТОП Ц1:"));
        time(app, "СТОП Ц1:", 11, 30);
        assertWrites(app, app.writeFrame(7000 + 2 * 8 + 1, 11 * 60 + 30));
        assertEquals(ActivityFiltCyclesDaysWeek.class, app.tap(R.id.IB_DozBoxSetting_Back).getClass());
    }

    @Test
    public void job24_heatingTopUpLightAndAttractionSettings() {
        JobDriver app = new JobDriver("SPBL");
        Controller c = app.controller;
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 26, 1);      // heating priority on
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 28, 5);      // take-off delta 5, range 1..10
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 30, 1);
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 32, 10);
        c.setWord(UUID_CHARACT_ACON_WIN_ADJ_HEATING, 34, 253);    // t2 25.3
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_DOLIV, 27, 1);        // top-up mode "5 ЭЛЕКТР."
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_BASSLIGHT, 27, 2);    // light type "DMX"
        c.setByte(UUID_CHARACT_ACON_WIN_ADJ_ATTRACTION, 29, 2);   // auto-off "30МИН"
        app.enter(R.id.LL_SPBLESC_Item_Set, JobDriver.PASS_ADJ);

        assertEquals(ActivitySPBLHeating.class, app.tapRow("ПОДОГРЕВ").getClass());
        assertEquals("ВКЛ", shown(app, "Приор.нагрев:"));
        assertEquals("5", shown(app, "Дельта.т.теплосъема:"));
        assertEquals("25.3", shown(app, "Температура t2:"));
        plus(app, "Дельта.т.теплосъема:");
        assertWrites(app, app.writeFrame(3567, 6));

        // Setting's link, its screen, a list row, what it shows, the entry picked, the address it goes to.
        Object[][] screens = {
                {"ДОЛИВ", ActivitySPBLDoliv.class, "Долив реж.:", "5 ЭЛЕКТР.", 0, 3571},
                {"ПОДСВЕТКА", ActivitySPBLBasslight.class, "Вид подсветки:", "DMX", 1, 3794},
                {"АТТРАКЦИОНЫ", ActivitySPBLAttract.class, "Авт.отключение:", "30МИН", 3, 3806}};
        for (Object[] s : screens) {
            assertEquals(ActivitySPBLSetting.class, app.tap(R.id.IB_SPBLSetting_Back).getClass());
            assertEquals(s[1], app.tapRow((String) s[0]).getClass());
            assertEquals((String) s[3], shown(app, (String) s[2]));
            choose(app, (String) s[2], (Integer) s[4]);
            assertWrites(app, app.writeFrame((Integer) s[5], (Integer) s[4]));
        }
    }

    @Test
    public void job25_lightAndAttractionsFromTheEntryScreen() {
        JobDriver app = new JobDriver("SPBL");
        Controller c = app.controller;
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT, 26, 1);    // light on
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT, 27, 5);    // red
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT, 28, 50);   // brightness 50 of 0..100
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_BASSLIGHT, 30, 100);
        c.setByte(UUID_CHARACT_ACON_WIN_ESC_ATTRACTION, 27, 1);   // attraction 2 on

        assertEquals(ActivitySPBLESCBasslight.class, app.tap(R.id.LL_SPBLESC_Item_Basslight).getClass());
        assertEquals("ВКЛ", shown(app, "Состояние:"));
        assertEquals("КРАСНЫЙ", shown(app, "Цвет:"));
        assertEquals("50", shown(app, "Яркость:"));
        choose(app, "Цвет:", 8);
        plus(app, "Яркость:");
        assertWrites(app, app.writeFrame(3791, 8), app.writeFrame(3792, 51));

        assertEquals(ActivitySPBLESC.class, app.tap(R.id.IB_SPBLSetting_Back).getClass());
        assertEquals(ActivitySPBLESCAttract.class, app.tap(R.id.LL_SPBLESC_Item_Attract).getClass());
        assertEquals("ВЫКЛ", shown(app, "Аттракцион 1:"));
        assertEquals("ВКЛ", shown(app, "Аттракцион 2:"));
        choose(app, "Аттракцион 3:", 1);
        assertWrites(app, app.writeFrame(3802, 1));
        assertEquals(ActivitySPBLESC.class, app.tap(R.id.IB_SPBLSetting_Back).getClass());
    }

    // ---- the edits a person makes on a row ----

    private static String shown(JobDriver app, String row) {
        return app.row(row).getTVParamVal().getText().toString();
    }

    private static void plus(JobDriver app, String row) {
        app.tapRow(row);
        app.tapInDialog(R.id.btn_param_plus);
        app.tapInDialog(R.id.btn_param_ok);
        app.idle(WRITE_MS);
    }

    private static void choose(JobDriver app, String row, int position) {
        app.tapRow(row);
        ListView list = app.dialog().findViewById(R.id.btn_param_list);
        list.performItemClick(null, position, position);
        app.idle(WRITE_MS);
    }

    private static void time(JobDriver app, String row, int hour, int minute) {
        app.tapRow(row);
        TimePicker picker = app.dialog().findViewById(R.id.btn_param_time);
        picker.setHour(hour);
        picker.setMinute(minute);
        app.tapInDialog(R.id.btn_param_ok);
        app.idle(WRITE_MS);
    }

    /** The writes the controller received since the last check are exactly these frames. */
    private static void assertWrites(JobDriver app, byte[]... frames) {
        List<byte[]> writes = app.takeWrites();
        assertEquals(frames.length, writes.size());
        for (int i = 0; i < frames.length; i++) assertArrayEquals(frames[i], writes.get(i));
    }
}
