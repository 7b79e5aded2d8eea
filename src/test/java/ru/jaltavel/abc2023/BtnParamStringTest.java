/*
 * Robolectric tests of the BtnParamString row dialogs. The static callback records every call as a
 * string in got, so each test checks the exact sequence of calls. The tests cover: types 0 and 22
 * call goto at once; type 36 opens nothing; type 2 edits a number within the PoolParam limits read
 * at tap time; type 12 offers a value edit only for ids 46 to 50; and the typed rows 18 and 21
 * reject bad input.
 */
package ru.jaltavel.abc2023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtnParamStringTest {

    private Activity act;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback is static, so each setUp replaces the previous test's callback and got
        // starts empty.
        BtnParamString.BtnParamStringCBInit(new BtnParamString.InterfaceBtnParamString() {
            @Override public void callingBackGoto(int id) { got.add("goto " + id); }
            @Override public void callingBack(int id, int val) { got.add("val " + id + " " + val); }
            @Override public void callingBackCommand(int id, int val) { got.add("cmd " + id + " " + val); }
            @Override public void callingBackString(int id, byte[] str) { got.add("str " + id + " " + new String(str)); }
        });
    }

    private Dialog tap(BtnParamString row) {
        row.performClick();
        // The dialog the tap opened, or null when none was shown, as with type 36 below.
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog d, int viewId) {
        d.findViewById(viewId).performClick();
    }

    @Test
    public void gotoRowsCallAtOnceAndType36OnlyShows() {
        tap(new BtnParamString(act, 12, "ОЧИСТИТЬ", 0));
        tap(new BtnParamString(act, 173, "СТАРТ", 22));
        assertNull(tap(new BtnParamString(act, 210, "t2:", 36)));
        assertEquals(List.of("goto 12", "goto 173"), got);
    }

    @Test
    public void numericEditStaysWithinLimitsReadAtTapAndCancelSendsNothing() {
        // Limits are -20..20 and the value is 15, so six plus presses must stop at 20 whatever the
        // step. Step 0 is set on purpose.
        BtnParamString row = new BtnParamString(act, 51, "Коррекция pH:", 2);
        PoolParam p = GlobalParam.param[51];
        p.SetValMin(-20);
        p.SetValMax(20);
        p.SetVal(15);
        p.SetStep(0);
        Dialog d = tap(row);
        press(d, R.id.btn_param_plus);
        press(d, R.id.btn_param_plus);
        press(d, R.id.btn_param_plus);
        press(d, R.id.btn_param_plus);
        press(d, R.id.btn_param_plus);
        press(d, R.id.btn_param_plus);
        // Param 51 uses the pH format (code 5), so 20 shows as "0.2": (20 + 5) / 10 = 2 tenths.
        assertEquals(GlobalParam.StrFormat(20, p.GetPoint()),
                ((TextView) d.findViewById(R.id.btn_param_set_val)).getText().toString());
        press(d, R.id.btn_param_ok);
        assertFalse(d.isShowing());

        // With step 30, two minus presses from 20 would pass -40, but the value sent must stop at
        // the minimum, -20.
        p.SetStep(30);
        d = tap(row);
        press(d, R.id.btn_param_minus);
        press(d, R.id.btn_param_minus);
        press(d, R.id.btn_param_ok);

        // Cancel closes the dialog without a callback, so got holds only the two OK values.
        press(tap(row), R.id.btn_param_cancel);
        p.SetStep(10);  // GlobalParam outlives this test: param 51's own step
        assertEquals(List.of("val 51 20", "val 51 -20"), got);
    }

    @Test
    public void commandRowsOfferAValueEditOnlyForIds46To50() {
        // Id 46 is in 46..50, so the command dialog shows a value button that opens a numeric
        // edit. OK there sends 400 unchanged.
        GlobalParam.param[46].SetValMin(300);
        GlobalParam.param[46].SetValMax(500);
        GlobalParam.param[46].SetVal(400);
        press(tap(new BtnParamString(act, 46, "pH Low:", 12)), R.id.btn_param_value);
        press(ShadowDialog.getLatestDialog(), R.id.btn_param_ok);
        // Id 54 is outside that range, so the button is hidden, and opening the command dialog
        // alone calls nothing.
        Dialog d = tap(new BtnParamString(act, 54, "Ф. НАСОС1:", 12));
        assertEquals(View.GONE, d.findViewById(R.id.btn_param_value).getVisibility());
        assertEquals(List.of("val 46 400"), got);
    }

    @Test
    public void typedRowsKeepTheDialogOnAPinNotOfFourDigitsAndANumberOutOfLimits() {
        // 10000 is the password format's "nothing typed" value. Two typed digits are not four, so
        // OK must leave the dialog open.
        Dialog d = tap(new BtnParamString(act, 0, "Старый пароль:", 18, 10000,
                DigitsKeyListener.getInstance("0123456789"), 2, new InputFilter[]{new InputFilter.LengthFilter(4)}));
        ((EditText) d.findViewById(R.id.btn_param_edit)).setText("12");
        press(d, R.id.btn_param_ok);
        assertTrue(d.isShowing());

        // The port limits are 0..65535, so 70000 is over the maximum and the dialog stays open.
        GlobalParam.param[144].SetValMin(0);
        GlobalParam.param[144].SetValMax(65535);
        d = tap(new BtnParamString(act, 144, "Port:", 21,
                DigitsKeyListener.getInstance("0123456789"), 2, new InputFilter[]{new InputFilter.LengthFilter(6)}));
        ((EditText) d.findViewById(R.id.btn_param_edit)).setText("70000");
        press(d, R.id.btn_param_ok);
        assertTrue(d.isShowing());
        // Neither rejected entry reached any callback.
        assertTrue(got.isEmpty());
    }
}
