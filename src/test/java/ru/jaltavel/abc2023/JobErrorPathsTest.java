package ru.jaltavel.abc2023;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jaltavel.abc2023.controller.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The error paths the jobs rest on: a link that is lost, a frame that is too short. (A wrong password on
 * an entry screen: JobEntryTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class JobErrorPathsTest {
    private static final String WORK = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;

    @Test
    public void aLostLinkClosesTheScreen() {
        JobDriver app = new JobDriver("ACC");
        Activity work = app.tap(R.id.LL_ACCESC_Item_Work);
        assertEquals(ActivityACCWork.class, work.getClass());
        assertFalse(work.isFinishing());
        assertEquals(R.drawable.is_connect, icon(work));

        app.controller.dropLink();
        app.idle(100);
        assertEquals(R.drawable.anim_connect, icon(work));   // not connected
        assertTrue(work.isFinishing());
        assertNotSame(work, AppHost.follow());
    }

    private static int icon(Activity work) {
        return shadowOf(work.findViewById(R.id.IV_ACCWork_StateConnect).getBackground()).getCreatedFromResId();
    }

    /** The Work screen of ACC reads 74 bytes; 73 are answered: nothing is shown, and after ~10 s the screen ends. */
    @Test
    public void aShortFrameIsNotShownAndTheScreenEndsWhenNoFullFrameComes() {
        JobDriver app = new JobDriver("ACC");
        app.controller.setFrameLength(WORK, 73);
        app.controller.setWord(WORK, 61, 275);   // temperature 27.5
        Activity work = app.tap(R.id.LL_ACCESC_Item_Work);
        assertEquals(ActivityACCWork.class, work.getClass());

        app.idle(6000);   // polls keep getting the short frame; the screen does not crash
        assertEquals("--:--:--", ((TextView) app.view(R.id.TV_ACCWork_Time)).getText().toString());
        assertEquals(View.GONE, app.view(R.id.LL_ACCWork_btn_T_main).getVisibility());   // rows hidden: no link yet
        assertFalse(JobDriver.texts(work.getWindow().getDecorView()).contains("27.5"));
        assertFalse(work.isFinishing());

        app.idle(5000);
        assertTrue(work.isFinishing());
        assertNotSame(work, AppHost.follow());
    }
}
