package ru.jaltavel.abc2023;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.jaltavel.abc2023.controller.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: find a controller, open it, and its entry screen. */
@RunWith(RobolectricTestRunner.class)
public class JobEntryTest {
    @Test
    public void entryScreenShowsClockOpensWorkAndGuardsSettings() {
        JobDriver app = new JobDriver("ACC");
        assertEquals(ActivityACCESC.class, app.screen().getClass());
        assertEquals("ACC", ((TextView) app.view(R.id.TV_ACCESC_TopNamePool)).getText().toString());
        assertTrue(((TextView) app.view(R.id.TV_ACCESC_Time)).getText().toString().matches("12:00:0\\d"));

        app.enter(R.id.LL_ACCESC_Item_Set, "9999");
        assertEquals("неверный пароль!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityACCESC.class, app.screen().getClass());

        assertEquals(ActivityACCSetting.class, app.enter(R.id.LL_ACCESC_Item_Set, JobDriver.PASS_ADJ).getClass());
    }
}
