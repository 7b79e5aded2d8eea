package ru.jaltavel.abc2023;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jaltavel.abc2023.controller.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Work screen (ACC, Junior's O2+CL mode, and SP3's other layout): the frame's values, setpoint edits and the pool load. */
@RunWith(RobolectricTestRunner.class)
public class JobWorkTest {
    private static final String WORK = SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK;

    @Test
    public void workShowsTheFrameAndWritesSetpointsAndLoad() {
        JobDriver app = new JobDriver("ACC");
        Controller c = app.controller;
        c.setWord(WORK, 45, 725);      // pH reading, setpoint, min, max (hundredths)
        c.setWord(WORK, 21, 720);
        c.setWord(WORK, 29, 650);
        c.setWord(WORK, 31, 850);
        c.setWord(WORK, 49, 150);      // Cl reading, setpoint, min, max (hundredths)
        c.setWord(WORK, 25, 120);
        c.setWord(WORK, 37, 50);
        c.setWord(WORK, 39, 300);
        c.setWord(WORK, 23, 650);      // Rx setpoint, min, max (mV)
        c.setWord(WORK, 33, 400);
        c.setWord(WORK, 35, 900);
        c.setWord(WORK, 61, 275);      // temperature, setpoint, min, max (tenths)
        c.setWord(WORK, 27, 280);
        c.setWord(WORK, 41, 100);
        c.setWord(WORK, 43, 400);
        c.setWord(WORK, 53, 0x3C00);   // dosed pH in all and today, Cl in all (16-bit floats: 1.0, 0.5, 2.0)
        c.setWord(WORK, 69, 0x3800);
        c.setWord(WORK, 51, 0x4000);
        c.setByte(WORK, 71, 2);        // load: high
        c.setByte(WORK, 17, 0x80);     // no flow
        c.setByte(WORK, 18, 0x01);     // pH level low
        c.setByte(WORK, 73, 0x40);     // Cl sensor fault
        c.setByte(WORK, 72, 2);        // disinfection: CL
        app.tap(R.id.LL_ACCESC_Item_Work);
        assertEquals(ActivityACCWork.class, app.screen().getClass());

        assertEquals("7.3 7.2 1.0 0.5 1.50 1.20 2.0 27.5 28.0 ВЫСОКАЯ", texts(app, R.id.TV_ACCWork_pH_val,
                R.id.TV_ACCWork_pH_ust, R.id.TV_ACCWork_pH_norm, R.id.TV_ACCWork_pH_today, R.id.TV_ACCWork_Cl_val,
                R.id.TV_ACCWork_Cl_ust, R.id.TV_ACCWork_Cl_norm, R.id.TV_ACCWork_T_val, R.id.TV_ACCWork_T_ust,
                R.id.TV_ACCWork_Load));
        // Disinfection CL (byte 72 = 2): pH and Cl panels, no Rx or O2 panel.
        assertEquals("VGVG", shown(app, R.id.LL_ACCWork_btn_pH_main, R.id.LL_ACCWork_btn_Rx_main, R.id.LL_ACCWork_btn_Cl_main,
                R.id.LL_ACCWork_btn_o2_main));
        assertEquals("VVVGG", shown(app, R.id.LL_ACCWork_alarm_potok, R.id.LL_ACCWork_alarm_level_pH,
                R.id.LL_ACCWork_al_sens_Cl, R.id.LL_ACCWork_alarm_ext, R.id.LL_ACCWork_al_sens_pH));
        assertEquals("Нет потока\nНедост.доз. pH\nАвария датч. Cl\nДезинфекция: CL\n",
                JobDriver.texts(app.view(R.id.LL_ACCWork_Status)));

        // Each setpoint's seek-bar dialog sends min + progress to its own address; + moves pH by 0.1, Rx by 10 mV.
        int[][] edits = {   // edit button, address, progress, value
                {R.id.IB_ACCWork_Edit_pH, 20, 80, 740},
                {R.id.IB_ACCWork_Edit_Cl, 40, 100, 150},
                {R.id.IB_ACCWork_Edit_Rx, 60, 290, 700},
                {R.id.IB_ACCWork_Edit_T, 790, 200, 300}};
        for (int[] e : edits) {
            app.tap(e[0]);
            ((SeekBar) app.dialog().findViewById(R.id.seekBar)).setProgress(e[2]);
            if (e[1] == 20 || e[1] == 60) app.tapInDialog(R.id.btn_plus);
            app.tapInDialog(R.id.button_confirm);
            if (e[1] == 20) {   // the written row spins until the next frame
                assertEquals("GV", shown(app, R.id.TV_ACCWork_pH_ust, R.id.IV_ACCWork_wait_pH_ust));
            }
            app.idle(1000);
            app.assertWrites(app.writeFrame(e[1], e[3]));
        }

        app.tap(R.id.LL_ACCWork_editPoolLoad);   // four boxes, the frame's load ticked
        assertTrue(((CheckBox) withText(app.dialog().getWindow().getDecorView(), "   ВЫСОКАЯ")).isChecked());
        app.tap(withText(app.dialog().getWindow().getDecorView(), "   ОЧЕНЬ ВЫСОКАЯ"));
        app.tapInDialog(R.id.button_confirm);
        app.idle(1000);
        app.assertWrites(app.writeFrame(3250, 3));

        // Closed by a touch outside, then opened again: the new dialog's boxes are named and ticked.
        app.tap(R.id.LL_ACCWork_editPoolLoad);
        touchOutside(app);
        app.tap(R.id.LL_ACCWork_editPoolLoad);
        assertTrue(((CheckBox) withText(app.dialog().getWindow().getDecorView(), "   ВЫСОКАЯ")).isChecked());

        // Disinfection O2 (byte 72 = 4), then CL+RX (0): pH, Cl and Rx panels, the O2 panel hidden again.
        c.setByte(WORK, 72, 4);
        app.idle(1000);
        c.setByte(WORK, 72, 0);
        app.idle(1000);
        assertEquals("VVVG", shown(app, R.id.LL_ACCWork_btn_pH_main, R.id.LL_ACCWork_btn_Rx_main, R.id.LL_ACCWork_btn_Cl_main,
                R.id.LL_ACCWork_btn_o2_main));
        // Disinfection O2+CL (5): pH, Cl and O2 panels, no Rx panel.
        c.setByte(WORK, 72, 5);
        app.idle(1000);
        assertEquals("VGVV", shown(app, R.id.LL_ACCWork_btn_pH_main, R.id.LL_ACCWork_btn_Rx_main, R.id.LL_ACCWork_btn_Cl_main,
                R.id.LL_ACCWork_btn_o2_main));
    }

    /** Junior's Work screen in disinfection O2+CL (byte 72 = 5) shows the Cl panel beside pH and O2. */
    @Test
    public void juniorWorkShowsClInO2ClMode() {
        JobDriver app = new JobDriver("Junior");
        app.controller.setByte(WORK, 72, 5);
        app.tap(R.id.LL_JuniorESC_Item_Work);
        assertEquals("VGVV", shown(app, R.id.LL_JuniorWork_btn_pH_main, R.id.LL_JuniorWork_btn_Rx_main,
                R.id.LL_JuniorWork_btn_Cl_main, R.id.LL_JuniorWork_btn_o2_main));
    }

    /** SP3's own frame layout: temperature and pH at other bytes, temperature setpoint and load written. */
    @Test
    public void sp3WorkShowsItsFrameAndWritesTemperatureAndLoad() {
        JobDriver app = new JobDriver("SP3");
        Controller c = app.controller;
        c.setWord(WORK, 57, 262);      // temperature, setpoint, min, max (tenths)
        c.setWord(WORK, 23, 270);
        c.setWord(WORK, 29, 100);
        c.setWord(WORK, 31, 400);
        c.setWord(WORK, 45, 710);      // pH reading and setpoint
        c.setWord(WORK, 21, 700);
        c.setByte(WORK, 65, 1);        // load: medium
        app.tap(R.id.LL_SP3ESC_Item_Work);
        assertEquals(ActivitySP3Work.class, app.screen().getClass());
        assertEquals("26.2 27.0 7.1 7.0 СРЕДНЯЯ", texts(app, R.id.TV_SP3Work_T_val, R.id.TV_SP3Work_T_ust,
                R.id.TV_SP3Work_pH_val, R.id.TV_SP3Work_pH_ust, R.id.TV_SP3Work_Load));

        app.tap(R.id.IB_SP3Work_Edit_T);
        ((SeekBar) app.dialog().findViewById(R.id.seekBar)).setProgress(190);
        app.tapInDialog(R.id.button_confirm);
        app.idle(1000);
        app.assertWrites(app.writeFrame(790, 290));

        app.tap(R.id.LL_SP3Work_editPoolLoad);
        touchOutside(app);
        app.tap(R.id.LL_SP3Work_editPoolLoad);
        app.tap(withText(app.dialog().getWindow().getDecorView(), "   НИЗКАЯ"));
        app.tapInDialog(R.id.button_confirm);
        app.idle(1000);
        app.assertWrites(app.writeFrame(3250, 0));
    }

    /** A touch outside the showing dialog. */
    private static void touchOutside(JobDriver app) {
        app.dialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        app.idle(0);
    }

    /** The texts of the views, joined by spaces. */
    private static String texts(JobDriver app, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(sb.length() > 0 ? " " : "").append(((TextView) app.view(id)).getText());
        return sb.toString();
    }

    /** V for each visible view, G for each other. */
    private static String shown(JobDriver app, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(app.view(id).getVisibility() == View.VISIBLE ? 'V' : 'G');
        return sb.toString();
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
