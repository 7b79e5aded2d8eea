package ru.jaltavel.abc2023;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.jaltavel.abc2023.controller.AppHost;
import ru.jaltavel.abc2023.controller.Controller;
import ru.jaltavel.abc2023.controller.PoolControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Runs the app as a person does: from ActivityMainWin, by taps, against one stand-in controller.
 * The controller's ESC frame carries settings password 1111 and service password 2222.
 */
class JobDriver {
    static final String PASS_ADJ = "1111";
    static final String PASS_SERVICE = "2222";
    /** A write waits for the poll read in flight and the queue's 0.5 s gap: 1 s brings it to the controller. */
    static final long WRITE_MS = 1000;

    final String model;
    final Controller controller;

    /** Starts the app, taps the model's controller in the list: its entry screen is current. */
    JobDriver(String model) {
        this.model = model;
        PoolControllers.install(RuntimeEnvironment.getApplication());
        controller = PoolControllers.get(model);
        boolean spbl = model.equals("SPBL");
        for (int i = 0; i < 4; i++) {
            controller.setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC, (spbl ? 26 : 21) + i, 1);
            controller.setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_ESC, (spbl ? 30 : 25) + i, 2);
        }
        Activity main = AppHost.start(ActivityMainWin.class);
        AppHost.tap(listEntry(main, controller.getAddress()));
    }

    static View listEntry(Activity main, String address) {
        LinearLayout list = main.findViewById(R.id.LL_MainWin_List);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(address)) return list.getChildAt(i);
        }
        throw new AssertionError("not listed: " + address);
    }

    Activity screen() {
        return AppHost.current();
    }

    <T extends View> T view(int id) {
        T v = screen().findViewById(id);
        assertNotNull(v);
        return v;
    }

    Activity tap(int id) {
        return AppHost.tap(id);
    }

    Activity tap(View v) {
        return AppHost.tap(v);
    }

    void idle(long ms) {
        AppHost.idle(ms);
    }

    /** Opens a password-guarded entry item and types the password into its dialog. */
    Activity enter(int itemId, String password) {
        tap(itemId);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.ET_dlg_input_password)).setText(password);
        return tap(d.findViewById(R.id.button_confirm_input_password));
    }

    /** The id named by pattern with the model put in, e.g. "TV_%sESC_Time". */
    int id(String pattern) {
        try {
            return R.id.class.getField(String.format(pattern, model)).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the entry screen: Settings, with the settings password. */
    Activity openSettings() {
        return enter(id("LL_%sESC_Item_Set"), PASS_ADJ);
    }

    /** From the entry screen: Service, with the service password. */
    Activity openService() {
        return enter(id("LL_%sESC_Item_Service"), PASS_SERVICE);
    }

    /** The row whose name is name on the current screen. */
    BtnParamString row(String name) {
        List<BtnParamString> rows = new ArrayList<>();
        collect(screen().getWindow().getDecorView(), rows);
        for (BtnParamString r : rows) {
            if (r.getTVParamName().getText().toString().trim().equals(name.trim())) return r;
        }
        throw new AssertionError("no row " + name + " on " + screen().getClass().getSimpleName());
    }

    Activity tapRow(String name) {
        return tap(row(name));
    }

    /** The value the named row shows. */
    String rowValue(String name) {
        return row(name).getTVParamVal().getText().toString();
    }

    /** The names of the rows in the list with that id. */
    List<String> rowNames(int listId) {
        ViewGroup list = view(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((BtnParamString) list.getChildAt(i)).getTVParamName().getText().toString());
        }
        return names;
    }

    /** A list row: pick entry position, then wait for the write. */
    void choose(String name, int position) {
        tapRow(name);
        ((ListView) dialog().findViewById(R.id.btn_param_list)).performItemClick(null, position, position);
        idle(WRITE_MS);
    }

    /** A numeric row: one step up, OK, then wait for the write. */
    void plus(String name) {
        tapRow(name);
        tapInDialog(R.id.btn_param_plus);
        tapInDialog(R.id.btn_param_ok);
        idle(WRITE_MS);
    }

    /** A time row: set hour and minute, OK, then wait for the write. */
    void pickTime(String name, int hour, int minute) {
        tapRow(name);
        ((NumberPicker) dialog().findViewById(R.id.btn_param_hour)).setValue(hour);
        ((NumberPicker) dialog().findViewById(R.id.btn_param_minute)).setValue(minute);
        tapInDialog(R.id.btn_param_ok);
        idle(WRITE_MS);
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    /** Taps the view of the latest dialog with that id. */
    Activity tapInDialog(int id) {
        return tap(dialog().findViewById(id));
    }

    /** The write frames the controller received since the last call. */
    List<byte[]> takeWrites() {
        List<byte[]> w = new ArrayList<>(controller.getWrites());
        controller.clearWrites();
        return w;
    }

    /** The writes the controller received since the last call are exactly these frames, in this order. */
    void assertWrites(byte[]... frames) {
        List<String> want = new ArrayList<>();
        for (byte[] f : frames) want.add(Arrays.toString(f));
        List<String> got = new ArrayList<>();
        for (byte[] f : takeWrites()) got.add(Arrays.toString(f));
        assertEquals(model, want, got);
    }

    /** The 12-byte parameter write that a screen of this model sends: code, 0, 0, password, address, value. */
    byte[] writeFrame(int address, int value) {
        byte[] pw = GlobalParam.ble_password.getBytes();
        return new byte[]{GlobalParam.BLE_CODE_DEV_CURR, 0, 0, pw[0], pw[1], pw[2], pw[3], pw[4],
                (byte) (address >> 8), (byte) address, (byte) (value >> 8), (byte) value};
    }

    /** Every text shown under v, joined by newlines. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        appendTexts(v, sb);
        return sb.toString();
    }

    private static void appendTexts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) appendTexts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static void collect(View v, List<BtnParamString> rows) {
        if (v instanceof BtnParamString) rows.add((BtnParamString) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), rows);
        }
    }
}
