package ru.jaltavel.abc2023;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.jaltavel.abc2023.controller.AppHost;
import ru.jaltavel.abc2023.controller.PoolControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Finding a controller and opening it; its entry screen. Also the wrong-password error path.
 */
@RunWith(RobolectricTestRunner.class)
public class JobEntryTest {
    /** Each model: listed, opened by a tap; clock and status line from its frame; Settings behind its password. */
    @Test
    public void eachModelOpensItsEntryScreenShowingItsFrameAndGuardingSettings() {
        for (String model : PoolControllers.MODELS) {
            JobDriver app = new JobDriver(model);
            String esc = "Activity" + model + "ESC";
            assertEquals(esc, name(app.screen()));
            assertEquals(model, text(app, "TV_%sESC_TopNamePool"));
            assertEquals(app.controller.getAddress(), text(app, "TV_%sESC_TopAddrPool"));
            assertTrue(model, text(app, "TV_%sESC_Time").matches("12:0\\d:\\d\\d"));   // the controller's clock

            View status = app.view(app.id("LL_%sESC_Status"));
            assertEquals(model, "НОРМА\n", JobDriver.texts(status).replaceAll("Дезинфекция.*\n", ""));
            app.controller.setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC, 17, 0x01);
            app.idle(1000);
            assertTrue(model, JobDriver.texts(status).startsWith("Внешняя блокировка\n"));

            // A wrong password (here the service one) is refused with a toast; the right one opens Settings.
            int toasts = ShadowToast.shownToastCount();
            assertEquals(esc, name(app.enter(app.id("LL_%sESC_Item_Set"), JobDriver.PASS_SERVICE)));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("неверный пароль!!!", ShadowToast.getTextOfLatestToast());
            assertEquals("Activity" + model + "Setting", name(app.enter(app.id("LL_%sESC_Item_Set"), JobDriver.PASS_ADJ)));
        }
    }

    /** Service behind its own password, Work freely, an own name shown in the header and, after Back, in the list; an empty one clears it. */
    @Test
    public void entryScreenOpensServiceAndWorkAndKeepsAnOwnName() {
        JobDriver app = new JobDriver("ACC");

        int toasts = ShadowToast.shownToastCount();
        assertEquals(ActivityACCESC.class, app.enter(R.id.LL_ACCESC_Item_Service, JobDriver.PASS_ADJ).getClass());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(ActivityACCService.class, app.enter(R.id.LL_ACCESC_Item_Service, JobDriver.PASS_SERVICE).getClass());
        assertEquals(ActivityACCESC.class, AppHost.back().getClass());
        assertEquals(ActivityACCWork.class, app.tap(R.id.LL_ACCESC_Item_Work).getClass());
        assertEquals(ActivityACCESC.class, AppHost.back().getClass());

        app.tap(R.id.LL_ACCESC_Item_SetMyName);
        ((EditText) app.dialog().findViewById(R.id.ET_dlg_input_my_name)).setText("Бассейн 1");
        app.tapInDialog(R.id.button_confirm_input_my_name);
        assertEquals("Бассейн 1", ((TextView) app.view(R.id.TV_ACCESC_TopNamePool)).getText().toString());

        // The list: the own name, else the advertised name, over the address.
        Activity main = app.tap(R.id.IB_ACCESC_Back);
        assertEquals(ActivityMainWin.class, main.getClass());
        for (String model : PoolControllers.MODELS) {
            String addr = PoolControllers.get(model).getAddress();
            String shown = model.equals("ACC") ? "Бассейн 1" : model;
            assertEquals(shown + "\n" + addr + "\n", JobDriver.texts(JobDriver.listEntry(main, addr)));
        }

        // An empty own name gives the advertised name back.
        AppHost.tap(JobDriver.listEntry(main, PoolControllers.get("ACC").getAddress()));
        app.tap(R.id.LL_ACCESC_Item_SetMyName);
        ((EditText) app.dialog().findViewById(R.id.ET_dlg_input_my_name)).setText("");
        app.tapInDialog(R.id.button_confirm_input_my_name);
        assertEquals("ACC", ((TextView) app.view(R.id.TV_ACCESC_TopNamePool)).getText().toString());
    }

    private static String text(JobDriver app, String pattern) {
        return ((TextView) app.view(app.id(pattern))).getText().toString();
    }

    private static String name(Activity a) {
        return a.getClass().getSimpleName();
    }
}
