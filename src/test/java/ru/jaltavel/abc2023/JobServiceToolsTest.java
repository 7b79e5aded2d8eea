package ru.jaltavel.abc2023;

import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ru.jaltavel.abc2023.SampleGattAttributes.*;

/** Jobs 8 to 16: the Service menu's tools, each reached from the entry screen through Service. */
@RunWith(RobolectricTestRunner.class)
public class JobServiceToolsTest {

    /** From the entry screen: Service with the service password, then the menu row. */
    private static void service(JobDriver app, String menuRow) {
        // Junior's disinfection modes start at 3 (RX); its Service screen shows the mode less 3.
        if (app.model.equals("Junior")) app.controller.setByte(UUID_CHARACT_ACON_WIN_SERVICE, 21, 3);
        int item = app.screen().getResources().getIdentifier("LL_" + app.model + "ESC_Item_Service", "id",
                app.screen().getPackageName());
        app.enter(item, JobDriver.PASS_SERVICE);
        app.tapRow(menuRow);
    }

    private static String shown(JobDriver app, String row) {
        return app.row(row).getTVParamVal().getText().toString();
    }

    /**
     * The writes the controller got after an edit: exactly the one frame of address and value. The
     * service leaves 500 ms after each frame, so a write waits out at most a read and two gaps.
     */
    private static void assertSent(JobDriver app, int address, int value) {
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        List<byte[]> w = app.takeWrites();
        assertEquals(app.model + " " + address, 1, w.size());
        assertArrayEquals(app.model + " " + address, app.writeFrame(address, value), w.get(0));
    }

    /** A button of the open editor; the editors start nothing, so no idling is needed. */
    private static void press(JobDriver app, int id) {
        app.dialog().findViewById(id).performClick();
    }

    /** A list row: pick entry pos. */
    private static void choose(JobDriver app, String row, int pos) {
        app.tapRow(row);
        ((ListView) app.dialog().findViewById(R.id.btn_param_list)).performItemClick(null, pos, pos);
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
    public void job8PumpAssignmentWithTwoThreeAndFourPumps() {
        // model, its number of pumps: pump n is frame byte 21 + n and is written to 3290 + 10 n.
        // DozBox and JuniorPro repeat Dominator's and ACC's screens; left out to keep the run short.
        String[][] models = {{"ACC", "3"}, {"Dominator", "4"}, {"Junior", "2"}};
        for (String[] m : models) {
            int pumps = Integer.parseInt(m[1]);
            JobDriver app = new JobDriver(m[0]);
            for (int i = 0; i < pumps; i++) app.controller.setByte(UUID_CHARACT_ACON_WIN_AGGIGN_PUMP, 22 + i, i + 1);
            service(app, "НАЗНАЧЕНИЕ ДОЗ.НАС.");
            for (int i = 0; i < pumps; i++) assertEquals(m[0], GlobalParam.AssignPump[i + 1], shown(app, "Насос " + (i + 1) + ":"));
            choose(app, "Насос " + pumps + ":", 5);
            assertSent(app, 3290 + 10 * pumps, 5);
        }
    }

    @Test
    public void job9SetpointBands() {
        JobDriver app = new JobDriver("ACC");
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 22, 680);  // pH min 6.8
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 64, 350);  // tC max 35.0 within 200..400
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 66, 200);
        app.controller.setWord(UUID_CHARACT_ACON_WIN_BAND_SET, 68, 400);
        service(app, "ДИАПАЗОНЫ УСТАВОК");
        assertEquals("6.8", shown(app, "pH уст. мин:"));
        assertEquals("35.0", shown(app, "tC уст. макс:"));
        edit(app, "tC уст. макс:", 2);
        assertSent(app, 3070, 352);
    }

    @Test
    public void job10CalibrationCommandsCorrectionsCellCleaningAndPumpFlow() {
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
        assertEquals("OK  (Тек: 7.1) 4.0", shown(app, "pH Low:"));
        assertEquals("-0.2", shown(app, "Коррекция pH:"));
        assertEquals("30", shown(app, "Очист. Cl яч. (сек):"));
        assertEquals("OK   12.5", shown(app, "Ф. НАСОС1:"));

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
    public void job11DosingPumpCapacity() {
        JobDriver app = new JobDriver("ACC");
        for (int i = 0; i < 5; i++) app.controller.setByte(UUID_CHARACT_ACON_WIN_DOS_PUMP_TYPE, 22 + i, i % 4);
        service(app, "ТИП ДОЗ. НАСОСОВ");
        String[] rows = {"pH (л/ч):", "Cl (л/ч):", "o2 (л/ч):", "Floc (л/ч):", "Alg (л/ч):"};
        for (int i = 0; i < 5; i++) assertEquals(GlobalParam.DosPumpType[i % 4], shown(app, rows[i]));
        choose(app, "Cl (л/ч):", 3);
        assertSent(app, 3393, 3);
    }

    @Test
    public void job12DosingModeAdaptationAndSensorFaultDetection() {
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
        assertEquals("ПРОПОРЦ.", shown(app, "pH:"));
        assertEquals("ВКЛ/ВЫКЛ", shown(app, "Cl:"));
        assertEquals("ВКЛ", shown(app, "Адаптация:"));
        choose(app, "pH:", 2);
        assertSent(app, 3426, 2);
        choose(app, "Адаптация:", 0);
        assertSent(app, 3429, 0);

        app.tapRow("ОПР. НЕИСПР. ДАТЧ. CL");
        assertEquals(ActivityDetAlSens_Cl.class, app.screen().getClass());
        assertEquals("ВКЛ", shown(app, "Опр.неиспр:"));
        assertEquals("30", shown(app, "Период:"));
        edit(app, "Период:", 3);
        assertSent(app, 3776, 33);
        assertEquals(ActivityACCDosingMode.class, app.tap(R.id.IB_DozBoxSetting_Back).getClass());
    }

    @Test
    public void job13ForcedOutputs() {
        JobDriver app = new JobDriver("ACC");
        app.controller.setByte(UUID_CHARACT_ACON_WIN_FORSE_MODE, 23, 1);   // Cl on
        app.controller.setByte(UUID_CHARACT_ACON_WIN_FORSE_MODE, 27, 3);   // filter pumps count from 1
        app.controller.setByte(UUID_CHARACT_ACON_WIN_FORSE_MODE, 28, 1);
        service(app, "ПРИНУДИТЕЛЬНЫЕ ВКЛ.");
        assertEquals("ВКЛ", shown(app, "Cl:"));
        assertEquals("ВЫКЛ", shown(app, "Фильт.насос1:"));
        assertEquals("АВТО", shown(app, "Фильт.насос2:"));
        choose(app, "Cl:", 2);
        assertSent(app, 3350, 2);
        choose(app, "Фильт.насос1:", 1);
        assertSent(app, 3401, 2);
    }

    @Test
    public void job14DailyDoseVolumes() {
        JobDriver app = new JobDriver("SP5");
        String vol = UUID_CHARACT_ACON_WIN_VOLUME_DOSING;
        app.controller.setWord(vol, 28, 15);          // Cu 1.5 within 0..5.0
        app.controller.setWord(vol, 32, 50);
        app.controller.setWord(vol, 34, 7);           // Ag 0.7
        service(app, "ОБЪЕМЫ ДОЗИРОВОК");
        assertEquals("1.5", shown(app, "Cu, гр/10м3/сут:"));
        assertEquals("0.7", shown(app, "Ag, гр/10м3/сут:"));
        edit(app, "Cu, гр/10м3/сут:", 1);
        assertSent(app, 3481, 16);
    }

    @Test
    public void job15IonisationCurrentsCoefficientsAndConsumptionReset() {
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
        assertEquals("2.5", shown(app, "Ток Cu,A:"));
        assertEquals("4", shown(app, "К рег Cu:"));
        assertEquals("100.000", shown(app, "Расход Cu,кг:"));
        edit(app, "Ток Cu,A:", -1);
        assertSent(app, 110, 24);
        edit(app, "К рег Cu:", 1);
        assertSent(app, 3490, 5);
        command(app, "Расход Ag,кг:");
        assertSent(app, 221, 0);
    }

    @Test
    public void job16PhDisplayOnEverySPModel() {
        for (String model : new String[]{"SP3", "SP5", "SP10"}) {
            JobDriver app = new JobDriver(model);
            app.controller.setByte(UUID_CHARACT_ACON_WIN_VIEW_PARAM, 22, 1);
            service(app, "ОТОБРАЖЕНИЕ ПАРАМ.");
            assertEquals(model, "ВКЛ", shown(app, "Отображ. pH:"));
            choose(app, "Отображ. pH:", 0);
            assertSent(app, 3340, 0);
        }
    }
}
