/*
 * Drives the Service screen through JobDriver in one Robolectric test. It first loads the service
 * characteristic's bytes into the fake controller and opens the screen. It then sets the
 * disinfection mode, the controller's date and time, and the defaults command, and checks the
 * frames written in tap order. It also checks which screen each menu row starts, and that a DozBox
 * unit reads and writes its mode on a different scale.
 */
package ru.jaltavel.abc2023;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Service screen. */
@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {
    private static final String SERVICE = SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE;

    /** Each menu row and the screen it opens. */
    private static final Object[][] LINKS = {
            {"КАЛИБРОВКА ЗОНДОВ", ActivityACCCalibr.class},
            {"ДИАПАЗОНЫ УСТАВОК", ActivityACCBandSet.class},
            {"ОБЪЕМЫ ДОЗИРОВОК", ActivityACCVolumeDosing.class},
            {"РЕЖИМЫ ДОЗИРОВАНИЯ", ActivityACCDosingMode.class},
            {"НАЗНАЧЕНИЕ ДОЗ.НАС.", ActivityACCAssignPump.class},
            {"ПРИНУДИТЕЛЬНЫЕ ВКЛ.", ActivityACCForseMode.class},
            {"ТИП ДОЗ. НАСОСОВ", ActivityACCDosPumpType.class},
            {"ИНТЕРВАЛЫ ПРОМЫВКИ", ActivityACCWashingDuration.class},
            {"ПАРОЛЬ НАСТРОЙКИ", ActivitySetPassAdj.class},
            {"ПАРОЛЬ СЕРВИС", ActivitySetPassService.class},
            {"СПИСОК СОБЫТИЙ", ActivityACCLogAlarm.class},
            {"НАСТРОЙКА ПЕРИФЕРИИ", ActivityACCSetPerifery.class},
            {"УДАЛЕННОЕ УПРАВЛЕНИЕ", ActivityRemoteControl.class},
    };

    @Test
    public void serviceWritesDisinfectionDateTimeFrameAndDefaultsAfterConfirm() {
        JobDriver app = new JobDriver("ACC");
        // Bytes 11 to 14 make up the date part of the row label tapped below: weekday 3, then day
        // 15, month 6 and year 24, shown as 15.06.2024.
        app.controller.setByte(SERVICE, 11, 3);
        app.controller.setByte(SERVICE, 12, 15);
        app.controller.setByte(SERVICE, 13, 6);
        app.controller.setByte(SERVICE, 14, 24);
        // Byte 21 is the disinfection mode, which ACC shows as RX for 3.
        app.controller.setByte(SERVICE, 21, 3);
        assertEquals(ActivityACCService.class, app.openService().getClass());
        assertEquals("RX", app.rowValue("Дезинфекция:"));

        app.choose("Дезинфекция:", 4);
        // The date row's label is the controller's clock and date.
        app.tapRow("12:00   3   15.06.2024");
        ((DatePicker) app.dialog().findViewById(R.id.btn_param_date)).updateDate(2024, 2, 17);
        // DatePicker months count from 0, so the month 2 set above goes out as 3, and the year
        // goes out as 24.
        TimePicker time = app.dialog().findViewById(R.id.btn_param_time);
        time.setHour(8);
        time.setMinute(5);
        app.tapInDialog(R.id.btn_param_ok);
        app.idle(1000);
        app.tapRow("УСТ. ПО УМОЛЧАНИЮ");
        // Refusing the first defaults prompt writes nothing, so the expected writes hold only one
        // frame at 180.
        app.tapInDialog(R.id.button_confirm_no);
        app.tapRow("УСТ. ПО УМОЛЧАНИЮ");
        app.tapInDialog(R.id.button_confirm_yes);
        app.idle(1000);
        // Minute, hour, weekday (a Sunday), day, month, year as address/value pairs in one frame.
        byte[] head = Arrays.copyOf(app.writeFrame(0, 0), 8);
        // copyOf pads the 8 header bytes with zeros to a 32-byte frame, and the loop fills bytes 8
        // to 31.
        byte[] dateTime = Arrays.copyOf(head, 32);
        int[] pairs = {2420, 5, 2410, 8, 2460, 7, 2430, 17, 2440, 3, 2450, 24};
        for (int i = 0; i < pairs.length; i++) {
            // Each int goes out high byte first, so 2420 becomes 0x09, 0x74.
            dateTime[8 + 2 * i] = (byte) (pairs[i] >> 8);
            dateTime[9 + 2 * i] = (byte) pairs[i];
        }
        // Writes must arrive in tap order: mode 4 at 3260, then the date and time frame, then the
        // defaults command at 180.
        app.assertWrites(app.writeFrame(3260, 4), dateTime, app.writeFrame(180, 0));

        // The links, read from what each row starts (the jobs behind them follow them).
        for (Object[] link : LINKS) {
            app.row((String) link[0]).performClick();
            // getNextStartedActivity takes the intent that this click started, so each row is
            // checked against its own screen.
            Intent next = shadowOf(app.screen()).getNextStartedActivity();
            assertEquals(link[0].toString(), ((Class<?>) link[1]).getName(), next.getComponent().getClassName());
        }

        // DozBox counts its modes from CL (2): the row shows the controller's mode, and the last
        // mode it offers is one the controller has.
        JobDriver dozBox = new JobDriver("DozBox");
        // DozBox shows CL for byte 21 = 2, where ACC showed RX for 3.
        dozBox.controller.setByte(SERVICE, 21, 2);
        dozBox.openService();
        assertEquals("CL", dozBox.rowValue("Дезинфекция:"));
        dozBox.tapRow("Дезинфекция:");
        ListView modes = dozBox.dialog().findViewById(R.id.btn_param_list);
        // Clicking the list's last item must write mode 5 at 3260.
        modes.performItemClick(null, modes.getCount() - 1, 0);
        dozBox.idle(JobDriver.WRITE_MS);
        dozBox.assertWrites(dozBox.writeFrame(3260, 5));
    }
}
