/*
 * Runs three Robolectric tests through JobDriver: the SP5 Settings screen, ACC filtration and
 * top-up, and ACC dosing statistics. Each test loads bytes and words into the fake controller's
 * characteristics and opens the screen. It then checks the shown row values, makes edits or
 * confirms commands, and idles the looper. Finally it compares the exact frames written in order.
 * The statistics test also checks that a screen fills its list only from an answer carrying its
 * own goto id.
 */
package ru.jaltavel.abc2023;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Settings screen, filtration and top-up, statistics. */
@RunWith(RobolectricTestRunner.class)
public class JobSettingsTest {
    /**
     * In the Settings characteristic, word 21 holds the pool volume in tenths and byte 27 holds
     * the load.
     */
    private static final String ADJ = SampleGattAttributes.UUID_CHARACT_ACON_WIN_ADJ;
    private static final String FILT = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FILT_DOLIV;

    @Test
    public void settingsShowAndWriteVolumeLoadBrightnessAndFirstStartAfterConfirm() {
        JobDriver app = new JobDriver("SP5");
        // 500 tenths shows as 50.0, and the plus button later sends 501.
        app.controller.setWord(ADJ, 21, 500);
        app.controller.setWord(ADJ, 23, 10);
        app.controller.setWord(ADJ, 25, 1000);
        // Load 2 shows as ВЫСОКАЯ. Byte 28 is the brightness 7, which the minus button lowers to
        // the 6 written at 200.
        app.controller.setByte(ADJ, 27, 2);
        app.controller.setByte(ADJ, 28, 7);
        app.controller.setByte(ADJ, 29, 1);
        app.controller.setByte(ADJ, 30, 10);
        assertEquals(ActivitySP5Setting.class, app.openSettings().getClass());
        assertEquals("50.0", app.rowValue("Объем бассейна:"));
        assertEquals("ВЫСОКАЯ", app.rowValue("Нагрузка:"));
        assertEquals("7", app.rowValue("Яркость дисплея:"));

        app.tapRow("Объем бассейна:");
        app.tapInDialog(R.id.btn_param_plus);
        app.tapInDialog(R.id.btn_param_ok);
        // The edited row shows its wait icon as soon as OK is pressed.
        assertEquals(View.VISIBLE, app.row("Объем бассейна:").getIVParamVal_wait().getVisibility());
        app.idle(1000);
        app.choose("Нагрузка:", 3);
        app.tapRow("Яркость дисплея:");
        app.tapInDialog(R.id.btn_param_minus);
        app.tapInDialog(R.id.btn_param_ok);
        app.tapRow("ПЕРВЫЙ ЗАПУСК");
        // Refusing the first-start prompt sends nothing, so only the three edits are expected.
        app.tapInDialog(R.id.button_confirm_no);
        app.idle(1000);
        app.assertWrites(app.writeFrame(3110, 501), app.writeFrame(3250, 3), app.writeFrame(200, 6));
        // The row still shows 50.0, because its value comes from the controller's frame, which
        // still holds 500.
        assertEquals("50.0", app.rowValue("Объем бассейна:"));

        app.tapRow("ПЕРВЫЙ ЗАПУСК");
        app.tapInDialog(R.id.button_confirm_yes);
        app.idle(1000);
        // Confirming first start writes a single command frame at 181.
        app.assertWrites(app.writeFrame(181, 0));

        assertEquals(ActivitySP5FiltDoliv.class, app.tapRow("ФИЛЬТРАЦИЯ И ДОЛИВ").getClass());
        // Each tap returns the screen it lands on, and back leads to the SP5 settings screen.
        assertEquals(ActivitySP5Setting.class, app.tap(R.id.IB_SP5Setting_Back).getClass());
        assertEquals(ActivitySP5StatLog.class, app.tapRow("СТАТИСТИКА ДОЗАЦИИ").getClass());
    }

    @Test
    public void filtrationAndTopUpShowFrameAndWriteEdits() {
        JobDriver app = new JobDriver("ACC");
        // Byte 26 = 1 shows pump 1 on, and byte 27 is left at 0, so pump 2 shows off.
        app.controller.setByte(FILT, 26, 1);
        // Word 43 is the top-up time 15, which plus raises to the 16 written at 3576.
        app.controller.setWord(FILT, 43, 15);
        app.controller.setWord(FILT, 45, 1);
        app.controller.setWord(FILT, 47, 60);
        app.controller.setByte(FILT, 56, 2);
        app.controller.setByte(FILT, 57, 3);
        app.openSettings();
        assertEquals(ActivityACCFiltDoliv.class, app.tapRow("ФИЛЬТРАЦИЯ И ДОЛИВ").getClass());
        assertEquals("ВКЛ", app.rowValue("Насос 1:"));
        assertEquals("ВЫКЛ", app.rowValue("Насос 2:"));
        assertEquals("15", app.rowValue("Долив длит.(мин):"));
        assertEquals("ОБР.ПРОМ.", app.rowValue("Положение:"));
        // The extra position shows only while status byte 58 reports auto-valve 2.
        assertEquals("---", app.rowValue("Положение доп.:"));
        // Once byte 58 is set to 0x02, the next frame shows byte 57's position 3 as УПЛОТНЕНИЕ.
        app.controller.setByte(FILT, 58, 0x02);
        app.idle(1000);
        assertEquals("УПЛОТНЕНИЕ", app.rowValue("Положение доп.:"));

        app.choose("Насос 2:", 1);
        app.plus("Долив длит.(мин):");
        app.choose("Положение:", 4);
        // Each edit writes one frame: pump 2's choice 1 at 3573, 16 minutes at 3576, and position
        // 4 at 3413.
        app.assertWrites(app.writeFrame(3573, 1), app.writeFrame(3576, 16), app.writeFrame(3413, 4));
        assertEquals(ActivityACCSetting.class, app.tap(R.id.IB_ACCSetting_Back).getClass());
    }

    /** StatLog row, characteristic, goto id, record size, the two records' values, how each screen shows a value. */
    private static final Object[][] STATS = {
            {"pH ДОЗ.ЗА ПОСЛ.30ДН.", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_DOSING_PH, 16, 5, 0x3E00, 0x4000, "pH 1.500л", "pH 2.000л"},
            {"Cl ДОЗ.ЗА ПОСЛ.30ДН.", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_DOSING_CL, 17, 5, 0x3E00, 0x4000, "Cl 1.500л", "Cl 2.000л"},
            {"pH ЗНАЧ.ЗА ПОСЛ.30ДН.", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_PARAM_PH, 18, 5, 725, 700, "pH 7.3", "pH 7.0"},
            {"Cl ЗНАЧ.ЗА ПОСЛ.30ДН.", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_PARAM_CL, 19, 5, 150, 95, "Cl 1.50", "Cl 0.95"},
            {"Rx ЗНАЧ.ЗА ПОСЛ.30ДН.", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_PARAM_RX, 20, 5, 650, 700, "Rx 650mV", "Rx 700mV"},
            {"tC ЗНАЧ.ЗА ПОСЛ.30ДН.", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_PARAM_T, 21, 5, 275, 268, "27.5tC", "26.8tC"},
            {"pH ЗНАЧ.ЗА ПОСЛ.24Ч", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_24_PARAM_PH, 22, 4, 725, 700, "pH 7.3", "pH 7.0"},
            {"Cl ЗНАЧ.ЗА ПОСЛ.24Ч", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_24_PARAM_CL, 23, 4, 150, 95, "Cl 1.50", "Cl 0.95"},
            {"Rx ЗНАЧ.ЗА ПОСЛ.24Ч", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_24_PARAM_RX, 24, 4, 650, 700, "Rx 650mV", "Rx 700mV"},
            {"tC ЗНАЧ.ЗА ПОСЛ.24Ч", SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_24_PARAM_T, 25, 4, 275, 268, "27.5tC", "26.8tC"},
    };

    @Test
    public void statisticsListRecordsNewestFirstOnlyForTheirWindow() {
        JobDriver app = new JobDriver("ACC");
        for (Object[] st : STATS) {
            String ch = (String) st[1];
            int size = (Integer) st[3];
            // Two records: the newest in slot 1, the one before it in the ring's last slot.
            app.controller.setByte(ch, 22, (Integer) st[2]);
            app.controller.setByte(ch, 23, 2);
            app.controller.setByte(ch, 24, 1);
            // Records start at byte 25. The last slot is 29 records on for the 30-day windows (25
            // + 29 * 5 = 170) and 23 records on for the 24-hour windows (25 + 23 * 4 = 117).
            int last = 25 + (size == 5 ? 29 : 23) * size;
            // Five-byte records carry day, month and year, and four-byte records carry minute and
            // hour, which show as 08:15 and 07:14.
            if (size == 5) {
                record(app, ch, 25, (Integer) st[4], 15, 6, 24);
                record(app, ch, last, (Integer) st[5], 14, 6, 24);
            } else {
                record(app, ch, 25, (Integer) st[4], 15, 8);
                record(app, ch, last, (Integer) st[5], 14, 7);
            }
        }
        // Byte 22 of the pH dosing characteristic is set to 17, the Cl dosing screen's id, so the
        // pH dosing screen first gets another window's answer.
        app.controller.setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_STAT_DOSING_PH, 22, 17);
        app.openSettings();
        assertEquals(ActivityACCStatLog.class, app.tapRow("СТАТИСТИКА ДОЗАЦИИ").getClass());
        for (Object[] st : STATS) {
            app.tapRow((String) st[0]);
            if ((Integer) st[2] == 16) {
                // Another window's answer (its clock shown) fills nothing; the screen's own does.
                assertTrue(((TextView) app.view(R.id.TV_DozBoxSetting_Time)).getText().toString().startsWith("12:00:"));
                assertEquals(List.of(), app.rowNames(R.id.LL_DozBoxSetting_List));
                // Restoring id 16 makes the next frame this screen's own, so its list fills.
                app.controller.setByte((String) st[1], 22, 16);
                app.idle(1000);
            }
            String when1 = (Integer) st[3] == 5 ? " - 15.06.2024" : " - 08:15";
            String when2 = (Integer) st[3] == 5 ? " - 14.06.2024" : " - 07:14";
            // The slot 1 record is listed before the last-slot record. Values are scaled for each
            // window: 0x3E00 shows as 1.500л, 725 as pH 7.3 and 275 as 27.5tC.
            assertEquals(st[0].toString(), List.of(st[6] + when1, st[7] + when2),
                    app.rowNames(R.id.LL_DozBoxSetting_List));
            // Back returns to the statistics menu before the next row is opened.
            assertEquals(ActivityACCStatLog.class, app.tap(R.id.IB_DozBoxSetting_Back).getClass());
        }
    }

    /** A record at index: the value in 2 bytes, then the given bytes (day, month, year or minute, hour). */
    private static void record(JobDriver app, String ch, int index, int val, int... when) {
        app.controller.setWord(ch, index, val);
        // The time bytes follow the 2-byte value in the order given.
        for (int i = 0; i < when.length; i++) app.controller.setByte(ch, index + 2 + i, when[i]);
    }
}
