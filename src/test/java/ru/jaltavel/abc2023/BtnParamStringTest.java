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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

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
        BtnParamString.BtnParamStringCBInit(new BtnParamString.InterfaceBtnParamString() {
            @Override public void callingBackGoto(int id) { got.add("goto " + id); }
            @Override public void callingBack(int id, int val) { got.add("val " + id + " " + val); }
            @Override public void callingBackCommand(int id, int val) { got.add("cmd " + id + " " + val); }
            @Override public void callingBackString(int id, byte[] str) { got.add("str " + id + " " + new String(str)); }
        });
    }

    private Dialog tap(BtnParamString row) {
        row.performClick();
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
        assertEquals(GlobalParam.StrFormat(20, p.GetPoint()),
                ((TextView) d.findViewById(R.id.btn_param_set_val)).getText().toString());
        press(d, R.id.btn_param_ok);
        assertFalse(d.isShowing());

        p.SetStep(30);
        d = tap(row);
        press(d, R.id.btn_param_minus);
        press(d, R.id.btn_param_minus);
        press(d, R.id.btn_param_ok);

        press(tap(row), R.id.btn_param_cancel);
        p.SetStep(0);   // GlobalParam outlives this test
        assertEquals(List.of("val 51 20", "val 51 -20"), got);
    }

    @Test
    public void listRowsSendIndexAndType35AlsoInverted() {
        String[] list = {"A", "B", "C"};
        Dialog d = tap(new BtnParamString(act, 75, "Насос 1:", 19, list));
        ListView lv = d.findViewById(R.id.btn_param_list);
        assertEquals(3, lv.getAdapter().getCount());
        lv.performItemClick(null, 2, 2);

        d = tap(new BtnParamString(act, 127, "Вход 1:", 35, list));
        lv = d.findViewById(R.id.btn_param_list);
        assertEquals("B(INV)", lv.getAdapter().getItem(4));
        lv.performItemClick(null, 4, 4);
        assertEquals(List.of("val 75 2", "val 127 101"), got);
    }

    @Test
    public void timeOfDayInMinutesAndDateTimeWritesParams40To45() {
        GlobalParam.param[202].SetVal(90);
        Dialog d = tap(new BtnParamString(act, 202, "СТАРТ Ц1:", 17));
        TimePicker tp = d.findViewById(R.id.btn_param_time);
        assertEquals(1, tp.getHour());
        tp.setHour(23);
        tp.setMinute(59);
        press(d, R.id.btn_param_ok);

        d = tap(new BtnParamString(act, 40, "", 8));
        ((DatePicker) d.findViewById(R.id.btn_param_date)).updateDate(2024, 2, 17); // a Sunday
        tp = d.findViewById(R.id.btn_param_time);
        tp.setHour(8);
        tp.setMinute(5);
        press(d, R.id.btn_param_ok);
        assertEquals(List.of("val 202 1439", "val 40 0"), got);
        int[] want = {5, 8, 7, 17, 3, 24};
        for (int i = 0; i < 6; i++) assertEquals(want[i], GlobalParam.param[40 + i].GetVal());
    }

    @Test
    public void calibrationKeepsCommandUntilSetPoolCmdZeroAndResetAsksFirst() {
        BtnParamString row = new BtnParamString(act, 46, "pH Low:", 12);
        press(tap(row), R.id.btn_param_act);
        Dialog d = tap(row);
        assertEquals("СТОП", ((Button) d.findViewById(R.id.btn_param_act)).getText().toString());
        press(d, R.id.btn_param_act);
        d = tap(row);
        assertEquals("СТОП", ((Button) d.findViewById(R.id.btn_param_act)).getText().toString());
        press(d, R.id.btn_param_cancel);
        row.setPoolCmd(0);
        d = tap(row);
        assertEquals("СТАРТ", ((Button) d.findViewById(R.id.btn_param_act)).getText().toString());
        GlobalParam.param[46].SetValMin(300);
        GlobalParam.param[46].SetValMax(500);
        GlobalParam.param[46].SetVal(400);
        press(d, R.id.btn_param_value);
        press(ShadowDialog.getLatestDialog(), R.id.btn_param_ok);

        d = tap(new BtnParamString(act, 54, "Ф. НАСОС1:", 12));
        assertEquals(View.GONE, d.findViewById(R.id.btn_param_value).getVisibility());
        press(d, R.id.btn_param_cancel);

        BtnParamString reset = new BtnParamString(act, 155, "Расход Cu,кг", 13);
        press(tap(reset), R.id.btn_param_cancel);
        press(tap(reset), R.id.btn_param_act);
        assertEquals(List.of("cmd 46 1", "cmd 46 0", "val 46 400", "cmd 155 1"), got);
    }

    @Test
    public void typedRowsSendPinTextAndNumberWithinLimits() {
        BtnParamString pin = new BtnParamString(act, 0, "Старый пароль:", 18, 10000,
                DigitsKeyListener.getInstance("0123456789"), 2, new InputFilter[]{new InputFilter.LengthFilter(4)});
        Dialog d = tap(pin);
        EditText et = d.findViewById(R.id.btn_param_edit);
        et.setText("12");
        press(d, R.id.btn_param_ok);
        assertTrue(d.isShowing());
        et.setText("0042");
        press(d, R.id.btn_param_ok);

        d = tap(new BtnParamString(act, 145, "Имя устройства:", 20,
                DigitsKeyListener.getInstance("0123456789abc._-"), 128, new InputFilter[]{new InputFilter.LengthFilter(50)}));
        ((EditText) d.findViewById(R.id.btn_param_edit)).setText("ab.c");
        press(d, R.id.btn_param_ok);

        GlobalParam.param[144].SetValMin(0);
        GlobalParam.param[144].SetValMax(65535);
        d = tap(new BtnParamString(act, 144, "Port:", 21,
                DigitsKeyListener.getInstance("0123456789"), 2, new InputFilter[]{new InputFilter.LengthFilter(6)}));
        et = d.findViewById(R.id.btn_param_edit);
        et.setText("70000");
        press(d, R.id.btn_param_ok);
        assertTrue(d.isShowing());
        et.setText("8080");
        press(d, R.id.btn_param_ok);
        assertEquals(List.of("val 0 42", "str 145 ab.c", "val 144 8080"), got);
    }

    @Test
    public void timerCancelClosesOpenEditorUnansweredAndIsSafeWhenIdle() {
        BtnParamString row = new BtnParamString(act, 56, "pH уст. мин:", 2);
        row.TimerCancel();
        Dialog d = tap(row);
        row.TimerCancel();
        assertFalse(d.isShowing());
        assertTrue(got.isEmpty());
    }
}
