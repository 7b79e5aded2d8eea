package ru.jaltavel.abc2023;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static ru.jaltavel.abc2023.SampleGattAttributes.*;

/** The Service menu's tools, each reached from the entry screen through Service. */
@RunWith(RobolectricTestRunner.class)
public class JobServiceToolsTest {

    /** From the entry screen: Service with the service password, then the menu row. */
    private static void service(JobDriver app, String menuRow) {
        // Junior's disinfection modes start at 3 (RX); its Service screen shows the mode less 3.
        if (app.model.equals("Junior")) app.controller.setByte(UUID_CHARACT_ACON_WIN_SERVICE, 21, 3);
        app.openService();
        app.tapRow(menuRow);
    }

    /**
     * The writes the controller got after an edit: exactly the one frame of address and value. The
     * service leaves 500 ms after each frame, so a write waits out at most a read and two gaps.
     */
    private static void assertSent(JobDriver app, int address, int value) {
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        app.assertWrites(app.writeFrame(address, value));
    }

    /** A button of the open editor; the editors start nothing, so no idling is needed. */
    private static void press(JobDriver app, int id) {
        app.dialog().findViewById(id).performClick();
    }

    /**
     * A numeric row: drag its bar by delta from the shown value, then OK. (The +/- buttons move by
     * the parameter's step, which is not the job's concern here.)
     */
    private static void edit(JobDriver app, String row, int delta) {
        app.tapRow(row);
        SeekBar bar = app.dialog().findViewById(R.id.btn_param_seek_bar);
        bar.setProgress(bar.getProgress() + delta);
        press(app, R.id.btn_param_ok);
    }

    /** A command row (calibration start/stop, counter reset): its action button. */
    private static void command(JobDriver app, String row) {
        app.tapRow(row);
        press(app, R.id.btn_param_act);
    }

    @Test
    public void pumpAssignmentWithTwoThreeAndFourPumps() {
        // model, its number of pumps: pump n is frame byte 21 + n and is written to 3290 + 10 n.
        // DozBox and JuniorPro repeat Dominator's and ACC's screens; left out to keep the run short.
        String[][] models = {{"ACC", "3"}, {"Dominator", "4"}, {"Junior", "2"}};
        for (String[] m : models) {
            int pumps = Integer.parseInt(m[1]);
            JobDriver app = new JobDriver(m[0]);
            for (int i = 0; i < pumps; i++) app.controller.setByte(UUID_CHARACT_ACON_WIN_AGGIGN_PUMP, 22 + i, i + 1);
            service(app, "НАЗНАЧЕНИЕ ДОЗ.НАС.");
            for (int i = 0; i < pumps; i++) assertEquals(m[0], GlobalParam.AssignPump[i + 1], app.rowValue("Насос " + (i + 1) + ":"));
            app.choose("Насос " + pumps + ":", 5);
            assertSent(app, 3290 + 10 * pumps, 5);
        }
    }

    @Test
    public void setpointBands() {
        JobDriver app = new JobDriver("ACC");
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 22, 680);  // pH min 6.8 within 6.5..7.5
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 24, 650);
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 26, 750);
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 64, 350);  // tC max 35.0 within 200..400
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 66, 200);
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 68, 400);
        service(app, "ДИАПАЗОНЫ УСТАВОК");
        assertEquals("6.8", app.rowValue("pH уст. мин:"));
        assertEquals("35.0", app.rowValue("tC уст. макс:"));
        edit(app, "tC уст. макс:", 2);
        assertSent(app, 3070, 352);
        app.tapRow("pH уст. мин:");                 // plus moves pH by 0.1: shown and sent alike
        press(app, R.id.btn_param_plus);
        assertEquals("6.9", ((TextView) app.dialog().findViewById(R.id.btn_param_set_val)).getText().toString());
        press(app, R.id.btn_param_ok);
        assertSent(app, 3000, 690);
    }

    @Test
    public void calibrationCommandsCorrectionsCellCleaningAndPumpFlow() {
        JobDriver app = new JobDriver("ACC");
        String cal = UUID_CHARACT_ACON_WIN_CALIBR;
        app.controller.setByte(cal, 19, 0x21);        // done: pH Low and filter pump 1
        app.controller.setByte(cal, 20, 1);           // a command is running on the controller
        app.controller.setWord(cal, 22, -20);         // pH correction -0.2 within -0.2..0.2
        app.controller.setWord(cal, 24, -20);
        app.controller.setWord(cal, 26, 20);
        app.controller.setWord(cal, 28, 400);         // pH Low 4.0
        app.controller.setWord(cal, 58, 712);         // pH now 7.1
        app.controller.setWord(cal, 70, 125);         // filter pump 1: 12.5
        app.controller.setByte(cal, 74, 30);          // Cl cell cleaning 30 s
        service(app, "КАЛИБРОВКА ЗОНДОВ");
        assertEquals("OK  (Тек: 7.1) 4.0", app.rowValue("pH Low:"));
        assertEquals("-0.2", app.rowValue("Коррекция pH:"));
        assertEquals("30", app.rowValue("Очист. Cl яч. (сек):"));
        assertEquals("OK   12.5", app.rowValue("Ф. НАСОС1:"));

        command(app, "pH Low:");
        assertSent(app, 201, 0);
        command(app, "pH Low:");                      // still running: the row offers stop
        assertSent(app, 206, 0);
        app.controller.setByte(cal, 20, 0);           // the controller is idle again: start once more
        app.idle(500);
        command(app, "pH Low:");
        assertSent(app, 201, 0);

        edit(app, "Коррекция pH:", 1);
        assertSent(app, 3205, -19);
        edit(app, "Очист. Cl яч. (сек):", -1);
        assertSent(app, 3242, 29);
        command(app, "Ф. НАСОС1:");
        assertSent(app, 213, 0);
    }

    @Test
    public void dosingPumpCapacity() {
        JobDriver app = new JobDriver("ACC");
        for (int i = 0; i < 5; i++) app.controller.setByte(UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE, 22 + i, i % 4);
        service(app, "ТИП ДОЗ. НАСОСОВ");
        String[] rows = {"pH (л/ч):", "Cl (л/ч):", "o2 (л/ч):", "Floc (л/ч):", "Alg (л/ч):"};
        for (int i = 0; i < 5; i++) assertEquals(GlobalParam.DosPumpType[i % 4], app.rowValue(rows[i]));
        app.choose("Cl (л/ч):", 3);
        assertSent(app, 3393, 3);
    }

    @Test
    public void dosingModeAdaptationAndSensorFaultDetection() {
        JobDriver app = new JobDriver("ACC");
        app.controller.setByte(UUID_CHARACT_ACON_WIN_DOSING_MODE, 22, 1);
        app.controller.setByte(UUID_CHARACT_ACON_WIN_DOSING_MODE, 23, 2);
        app.controller.setByte(UUID_CHARACT_ACON_WIN_DOSING_MODE, 25, 1);
        String det = UUID_CHARACT_ACON_WIN_DET_AL_SENS_CL;
        app.controller.setByte(det, 22, 1);
        app.controller.setWord(det, 23, 30);          // period 30 within 10..60
        app.controller.setWord(det, 25, 10);
        app.controller.setWord(det, 27, 60);
        service(app, "РЕЖИМЫ ДОЗИРОВАНИЯ");
        assertEquals("ПРОПОРЦ.", app.rowValue("pH:"));
        assertEquals("ВКЛ/ВЫКЛ", app.rowValue("Cl:"));
        assertEquals("ВКЛ", app.rowValue("Адаптация:"));
        app.choose("pH:", 2);
        assertSent(app, 3426, 2);
        app.choose("Адаптация:", 0);
        assertSent(app, 3429, 0);

        app.tapRow("ОПР. НЕИСПР. ДАТЧ. CL");
        assertEquals(ActivityDetAlSens_Cl.class, app.screen().getClass());
        assertEquals("ВКЛ", app.rowValue("Опр.неиспр:"));
        assertEquals("30", app.rowValue("Период:"));
        edit(app, "Период:", 3);
        assertSent(app, 3776, 33);
        assertEquals(ActivityACCDosingMode.class, app.tap(R.id.IB_DozBoxSetting_Back).getClass());
    }

    @Test
    public void forcedOutputs() {
        JobDriver app = new JobDriver("ACC");
        app.controller.setByte(UUID_CHARACT_ACON_WIN_FORSE_MODE, 23, 1);   // Cl on
        app.controller.setByte(UUID_CHARACT_ACON_WIN_FORSE_MODE, 27, 3);   // filter pumps count from 1
        app.controller.setByte(UUID_CHARACT_ACON_WIN_FORSE_MODE, 28, 1);
        service(app, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.");
        assertEquals("ВКЛ", app.rowValue("Cl:"));
        assertEquals("ВЫКЛ", app.rowValue("Фильт.насос1:"));
        assertEquals("АВТО", app.rowValue("Фильт.насос2:"));
        app.choose("Cl:", 2);
        assertSent(app, 3350, 2);
        app.choose("Фильт.насос1:", 1);
        assertSent(app, 3401, 2);
    }

    @Test
    public void dailyDoseVolumes() {
        JobDriver app = new JobDriver("SP5");
        String vol = UUID_CHARACT_ACON_WIN_VOLUME_DOSING;
        app.controller.setWord(vol, 28, 15);          // Cu 1.5 within 0..5.0
        app.controller.setWord(vol, 32, 50);
        app.controller.setWord(vol, 34, 7);           // Ag 0.7
        service(app, "ОБЪЕМЫ ДОЗИРОВОК");
        assertEquals("1.5", app.rowValue("Cu, гр/10м3/сут:"));
        assertEquals("0.7", app.rowValue("Ag, гр/10м3/сут:"));
        edit(app, "Cu, гр/10м3/сут:", 1);
        assertSent(app, 3481, 16);
    }

    @Test
    public void ionisationCurrentsCoefficientsAndConsumptionReset() {
        JobDriver app = new JobDriver("SP5");
        String ion = UUID_CHARACT_ACON_WIN_ION_SET;
        app.controller.setWord(ion, 22, 25);          // I Cu 2.5 A within 0..5.0
        app.controller.setWord(ion, 26, 50);
        app.controller.setWord(ion, 34, 4);           // coefficient Cu 4 within 1..9
        app.controller.setWord(ion, 36, 1);
        app.controller.setWord(ion, 38, 9);
        app.controller.setWord(ion, 46, 1);           // Cu used: 1 * 65536 + 34464, in thousandths: 100.000 kg
        app.controller.setWord(ion, 48, 34464);
        service(app, "НАСТРОЙКА ИОНИЗ.");
        assertEquals("2.5", app.rowValue("Ток Cu,A:"));
        assertEquals("4", app.rowValue("К рег Cu:"));
        assertEquals("100.000", app.rowValue("Расход Cu,кг:"));
        edit(app, "Ток Cu,A:", -1);
        assertSent(app, 110, 24);
        edit(app, "К рег Cu:", 1);
        assertSent(app, 3490, 5);
        command(app, "Расход Ag,кг:");
        assertSent(app, 221, 0);
    }

    @Test
    public void phDisplayOnEverySPModel() {
        for (String model : new String[]{"SP3", "SP5", "SP10"}) {
            JobDriver app = new JobDriver(model);
            app.controller.setByte(UUID_CHARACT_ACON_WIN_VIEW_PARAM, 22, 1);
            service(app, "ОТОБРАЖЕНИЕ ПАРАМ.");
            assertEquals(model, "ВКЛ", app.rowValue("Отображ. pH:"));
            app.choose("Отображ. pH:", 0);
            assertSent(app, 3340, 0);
        }
    }
}
