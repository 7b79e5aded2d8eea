/*
 * Walks the Service sub-screens of several models through JobDriver: washing, ultraviolet, alarm
 * log, peripherals, passwords and remote control. Each test first places values in the
 * controller's frames at byte offsets and opens Service with its password. It then checks what the
 * rows show and edits rows. The frames the controller received are compared, in order, with frames
 * from JobDriver.writeFrame, or from stringFrame for text. After each edit the test waits
 * JobDriver.WRITE_MS so the write reaches the controller before assertWrites takes the received
 * list and empties it.
 */
package ru.jaltavel.abc2023;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.jaltavel.abc2023.controller.Controller;

import static org.junit.Assert.assertEquals;
import static ru.jaltavel.abc2023.SampleGattAttributes.*;

/** Washing, UV, alarm log, peripherals, passwords, remote control (Service sub-screens). */
@RunWith(RobolectricTestRunner.class)
public class JobServiceMoreTest {
    @Test
    public void washingManualAutoStartAndWeeklyTimes() {
        JobDriver app = new JobDriver("Dominator");
        Controller c = app.controller;
        // Sets the backwash value to 3; the next two words are its range, 1 to 10.
        c.setWord(UUID_CHARACT_ACON_WIN_WASHING_DURATION, 22, 3);   // backwash 3, range 1..10
        c.setWord(UUID_CHARACT_ACON_WIN_WASHING_DURATION, 24, 1);
        c.setWord(UUID_CHARACT_ACON_WIN_WASHING_DURATION, 26, 10);
        c.setByte(UUID_CHARACT_ACON_WIN_WASHING_DURATION, 34, 1);   // pulse mode on
        // Bit 0x80 of byte 19 marks a running wash, which the start row shows as R.
        c.setByte(UUID_CHARACT_ACON_WIN_WASHING_AUTO, 19, 0x80);    // a wash is running
        // 510 minutes is 08:30.
        c.setWord(UUID_CHARACT_ACON_WIN_WASH_CYCLE, 26, 510);       // Tuesday slot 1 at 08:30
        app.openService();

        assertEquals(ActivityDominatorWashingDuration.class, app.tapRow("РУЧНАЯ ПРОМЫВКА").getClass());
        assertEquals("3", app.rowValue("Обратная промывка:"));
        assertEquals("ВКЛ", app.rowValue("Имп. режим:"));
        // 3 plus one step is 4, sent to 3500. Насос2 position 1 is sent as 1 to 3522.
        app.plus("Обратная промывка:");
        app.choose("Насос2:", 1);
        app.assertWrites(app.writeFrame(3500, 4), app.writeFrame(3522, 1));

        app.tap(R.id.IB_DominatorSetting_Back);
        assertEquals(ActivityDominatorWashingAuto.class, app.tapRow("АВТОМАТИЧ. ПРОМЫВКА").getClass());
        assertEquals("R", app.rowValue("ЗАПУСК ПРОМЫВКИ"));
        // The start row opens no dialog: a tap alone writes 0 to 3499.
        app.tapRow("ЗАПУСК ПРОМЫВКИ");
        app.idle(JobDriver.WRITE_MS);
        app.assertWrites(app.writeFrame(3499, 0));

        assertEquals(ActivityWashCycle.class, app.tapRow("ЦИКЛЫ ПРОМЫВКИ").getClass());
        assertEquals("08:30", app.rowValue("ВТ1:"));
        // Sunday slot 2 is sent as 21 * 60 + 15 = 1275 minutes to 3643.
        app.pickTime("ВС2:", 21, 15);
        app.assertWrites(app.writeFrame(3643, 21 * 60 + 15));
        // Back from the wash cycles returns to the automatic wash screen.
        assertEquals(ActivityDominatorWashingAuto.class, app.tap(R.id.IB_DozBoxSetting_Back).getClass());
    }

    @Test
    public void ultravioletAndItsWash() {
        // Dominator's frame starts at byte 22, SPBL's at 26; both flag a running wash in byte 20.
        Object[][] models = {{"Dominator", 22}, {"SPBL", 26}};
        for (Object[] m : models) {
            JobDriver app = new JobDriver((String) m[0]);
            int at = (Integer) m[1];
            // Switches UV on at the model's first frame byte; the wash time word sits 8 bytes
            // further on.
            app.controller.setByte(UUID_CHARACT_ACON_WIN_ULTRAF, at, 1);
            app.controller.setWord(UUID_CHARACT_ACON_WIN_ULTRAF, at + 8, 21 * 60 + 30);
            app.controller.setByte(UUID_CHARACT_ACON_WIN_ULTRAF, 20, 0x80);
            app.openService();
            app.tapRow("УЛЬТРАФИОЛЕТ");
            assertEquals(m[0] + " UV", "ВКЛ", app.rowValue("Ультраф.обраб.:"));
            assertEquals(m[0] + " wash time", "21:30", app.rowValue("Время промывки:"));
            assertEquals(m[0] + " wash running", "R", app.rowValue("Активация пром."));
            // Both models use the same addresses. Position 1 sends 1 to 3660, and a tap on the
            // activation row sends 0 to 3701.
            app.choose("Ультраф.пром.:", 1);
            app.tapRow("Активация пром.");
            app.idle(JobDriver.WRITE_MS);
            app.assertWrites(app.writeFrame(3660, 1), app.writeFrame(3701, 0));
        }
    }

    @Test
    public void alarmLogListsNewestFirstAndClears() {
        JobDriver app = new JobDriver("Dominator");
        String log = UUID_CHARACT_ACON_WIN_CLEAR_LOG_AL;
        app.controller.setByte(log, 22, 12);   // window id of the log
        app.controller.setByte(log, 23, 2);    // two records, newest in ring slot 2
        app.controller.setByte(log, 24, 2);
        int[][] records = {{11, 7, 5, 3, 2, 24}, {13, 18, 45, 4, 2, 24}};   // code, hh, mm, dd, mm, yy
        for (int r = 0; r < 2; r++) {
            // Records begin at byte 25, six bytes each: field i of record r is at 25 + 6r + i.
            for (int i = 0; i < 6; i++) app.controller.setByte(log, 25 + r * 6 + i, records[r][i]);
        }
        app.openService();
        assertEquals(ActivityDominatorLogAlarm.class, app.tapRow("СПИСОК СОБЫТИЙ").getClass());
        // Newest first, so the record in slot 2 (code 13 at 18:45) leads. Year byte 24 is shown as
        // 2024, and each code is shown by its name.
        assertEquals("[Нет потока-18:45 04.02.2024, POWER ON-07:05 03.02.2024]",
                app.rowNames(R.id.LL_DominatorSetting_List).toString());

        assertEquals(View.VISIBLE, app.view(R.id.LL_DominatorClearLog).getVisibility());
        // Clearing writes 0 to address 9 and hides the clear row at once, before the controller's
        // count changes.
        app.tapRow("ОЧИСТИТЬ СПИСОК");
        app.idle(JobDriver.WRITE_MS);
        app.assertWrites(app.writeFrame(9, 0));
        assertEquals(View.GONE, app.view(R.id.LL_DominatorClearLog).getVisibility());
        // With the record count at 0, the next poll empties the list.
        app.controller.setByte(log, 23, 0);   // the controller's log is empty now
        app.idle(1000);
        assertEquals("[]", app.rowNames(R.id.LL_DominatorSetting_List).toString());
    }

    @Test
    public void peripheralsAutoValveInputsAndOutputs() {
        JobDriver app = new JobDriver("SP5");
        app.controller.setByte(UUID_CHARACT_ACON_WIN_SET_PERIFERY, 22, 1);      // auto-valve 2 on
        app.controller.setByte(UUID_CHARACT_ACON_WIN_SET_PERIFERY, 23, 0x02);   // and connected
        app.controller.setByte(UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN, 25, 103); // input 4: flow, inverted
        app.controller.setByte(UUID_CHARACT_ACON_WIN_SET_PERIFERY_IN, 26, 4);   // input 5: external wash
        app.controller.setByte(UUID_CHARACT_ACON_WIN_SET_PERIFERY_OUT, 24, 2);  // output 3: wash start
        app.openService();

        assertEquals(ActivitySP5SetPerifery.class, app.tapRow("НАСТРОЙКА ПЕРИФЕРИИ").getClass());
        // Byte 22 on and bit 0x02 of byte 23 together show as (OK)ВКЛ.
        assertEquals("(OK)ВКЛ", app.rowValue("Автокран 2:"));
        app.choose("Автокран 2:", 0);
        // Position 0 sends 0 to 351.
        app.assertWrites(app.writeFrame(351, 0));

        assertEquals(ActivitySP5SetPeriferyIn.class, app.tapRow("НАЗНАЧЕНИЕ ВХОДОВ").getClass());
        assertEquals("ДАТЧ.ПОТОКА(INV)", app.rowValue("Вход 4:"));
        assertEquals("ВНЕШН.ПРОМЫВ", app.rowValue("Вход 5:"));
        app.choose("Вход 5:", 5 + 2);   // the inverted half of the list: entry 2 sent as 102
        app.choose("Вход 1:", 3);
        // Input 5 goes to 304 and input 1 to 300, so input n is at 299 + n.
        app.assertWrites(app.writeFrame(304, 102), app.writeFrame(300, 3));

        // Back returns to the peripherals screen, where the outputs row is.
        app.tap(R.id.IB_SP5Setting_Back);
        assertEquals(ActivitySP5SetPeriferyOut.class, app.tapRow("НАЗНАЧЕНИЕ ВЫХОДОВ").getClass());
        assertEquals("ЗАПУСК ПРОМЫВКИ", app.rowValue("Выход 3:"));
        app.choose("Выход 3:", 3);
        app.assertWrites(app.writeFrame(322, 3));
    }

    @Test
    public void newPasswordWrittenOnlyWhenOldMatches() {
        JobDriver app = new JobDriver("ACC");
        app.controller.setWord(UUID_CHARACT_ACON_WIN_PASS_ADJ, 22, 1234);
        app.controller.setWord(UUID_CHARACT_ACON_WIN_PASS_SERVICE, 22, 4321);
        app.openService();
        Object[][] screens = {{"ПАРОЛЬ НАСТРОЙКИ", ActivitySetPassAdj.class, "1234", 3540},
                {"ПАРОЛЬ СЕРВИС", ActivitySetPassService.class, "4321", 3550}};
        for (Object[] s : screens) {
            assertEquals(s[1], app.tapRow((String) s[0]).getClass());
            // 1111 does not match the stored word, so ПРИНЯТЬ shows the error toast; the single
            // frame checked below shows nothing was sent for it.
            type(app, "Старый пароль:", "1111");
            // The typed 0042 keeps its leading zeros on screen but is sent as the number 42.
            type(app, "Новый пароль:", "0042");
            assertEquals("0042", app.rowValue("Новый пароль:"));
            app.tapRow("ПРИНЯТЬ");
            assertEquals("Ошибка!!!", ShadowToast.getTextOfLatestToast());
            type(app, "Старый пароль:", (String) s[2]);
            app.tapRow("ПРИНЯТЬ");
            app.idle(JobDriver.WRITE_MS);
            assertEquals("Пароль успешно изменен!!!", ShadowToast.getTextOfLatestToast());
            // Only the matching old password leads to a write: 42 to 3540 for settings and to 3550
            // for service.
            app.assertWrites(app.writeFrame((Integer) s[3], 42));
            assertEquals(ActivityACCService.class, app.tap(R.id.IB_DozBoxSetting_Back).getClass());
        }
    }

    @Test
    public void remoteControlAndNotificationStrings() {
        JobDriver app = new JobDriver("JuniorPro");
        // Text values are written one byte per character from the given offset.
        putString(app.controller, UUID_CHARACT_ACON_WIN_REMOTE_CONTROL, 22, "PoolNet");
        putString(app.controller, UUID_CHARACT_ACON_WIN_REMOTE_CONTROL, 56, "A1B2C3");
        putString(app.controller, UUID_CHARACT_ACON_WIN_REMOTE_CONTROL, 72, "127.0.0.10");
        // The port is a plain word, not a text field.
        app.controller.setWord(UUID_CHARACT_ACON_WIN_REMOTE_CONTROL, 88, 8080);
        putString(app.controller, UUID_CHARACT_ACON_WIN_NOTIFICATION, 22, "Pool-1");
        putString(app.controller, UUID_CHARACT_ACON_WIN_NOTIFICATION, 72, "a@b.ru");
        app.openService();

        assertEquals(ActivityRemoteControl.class, app.tapRow("УДАЛЕННОЕ УПРАВЛЕНИЕ").getClass());
        assertEquals("PoolNet", app.rowValue("AP user name:"));
        assertEquals("A1B2C3", app.rowValue("Device SN:"));
        assertEquals("127.0.0.10", app.rowValue("IP:"));
        assertEquals("8080", app.rowValue("Port:"));
        type(app, "IP:", "127.0.0.5");
        type(app, "Port:", "502");
        // The IP goes as a 16-byte text field to 3754; the port goes as an ordinary parameter
        // frame to 3755.
        app.assertWrites(stringFrame(app, 3754, "127.0.0.5", 16), app.writeFrame(3755, 502));

        assertEquals(ActivityNotification.class, app.tapRow("ОПОВЕЩЕНИЯ").getClass());
        assertEquals("Pool-1", app.rowValue("Имя устройства:"));
        assertEquals("a@b.ru", app.rowValue("E-mail 1:"));
        type(app, "E-mail 2:", "x@y.ru");
        // E-mail 2 is written to 3758 in a 6-byte field, the length of the typed text.
        app.assertWrites(stringFrame(app, 3758, "x@y.ru", 6));
        // Back passes the Service screen on: RemoteControl, then the model's Service.
        app.tap(R.id.IB_DozBoxSetting_Back);
        // The second Back lands on JuniorPro's own Service screen.
        assertEquals(ActivityJuniorProService.class, app.tap(R.id.IB_DozBoxSetting_Back).getClass());
    }

    // ---- the edits a person makes on a row ----

    private static void type(JobDriver app, String row, String text) {
        // Opens the row's dialog, replaces its text, confirms with OK and waits for the write.
        app.tapRow(row);
        ((EditText) app.dialog().findViewById(R.id.btn_param_edit)).setText(text);
        app.tapInDialog(R.id.btn_param_ok);
        app.idle(JobDriver.WRITE_MS);
    }

    /** A string write: the parameter frame's head with byte 2 = 1, then the text in a field of len bytes. */
    private static byte[] stringFrame(JobDriver app, int address, String text, int len) {
        // Copying to 10 + len bytes keeps the ten head bytes (code, two zeros, password, address)
        // and drops the two value bytes, so the text field starts zero-filled.
        byte[] frame = Arrays.copyOf(app.writeFrame(address, 0), 10 + len);
        // Byte 2 set to 1 is what marks the frame as a text write.
        frame[2] = 1;
        System.arraycopy(text.getBytes(), 0, frame, 10, text.length());
        return frame;
    }

    private static void putString(Controller c, String uuid, int at, String s) {
        // No terminator follows the characters; bytes after the text keep whatever the frame
        // already held.
        for (int i = 0; i < s.length(); i++) c.setByte(uuid, at + i, s.charAt(i));
    }
}
