// Stand-in for a phone running the app: launches ActivityMainWin under Robolectric with the pool
// controller stand-ins on (PoolControllers, AppHost), prints what the screen shows and takes simple
// commands from stdin:
//   N            tap clickable view N (a list row: an item click on its ListView)
//   type N value set text field N, or seek bar / number picker N to a number, time picker N to
//                HH:MM, date picker N to DD.MM.YYYY, as a finger would (the app's listeners fire)
//   back         press Back (closes a showing dialog first)
//   wait S       let S seconds pass
// The screen is printed again after each command, with each write a controller received since;
// at the end of the input it exits 0.
package ru.jaltavel.abc2023.controller;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.jaltavel.abc2023.ActivityMainWin;
import ru.jaltavel.abc2023.SampleGattAttributes;

public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Run by Robolectric's runner, so that the app runs in Robolectric's Android. */
    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        /** Looper time the app's scan is given before the first screen is printed. */
        private static final long SCAN_MS = 2000;

        private final List<View> numbered = new ArrayList<>();
        private int toastsSeen;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            PoolControllers.install(app);
            deviceState();
            AppHost.start(ActivityMainWin.class);
            AppHost.idle(SCAN_MS);
            AppHost.follow();
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while (AppHost.current() != null && (line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                String error = command(line);
                if (error != null) {
                    System.out.println(error);
                    continue;
                }
                print();
            }
        }

        /**
         * A controller never sends these bytes as zero: filter-pump modes count from 1, and the
         * disinfection mode of Junior from 3 and of DozBox from 2 (their screens subtract that);
         * nor a range's maximum: SP3's backwash time gets 0..300, so its seek bar moves.
         */
        private static void deviceState() {
            String forse = SampleGattAttributes.UUID_CHARACT_ACON_WIN_FORSE_MODE;
            for (String model : new String[]{"ACC", "Dominator"}) {
                PoolControllers.get(model).setByte(forse, 27, 1);
                PoolControllers.get(model).setByte(forse, 28, 1);
            }
            PoolControllers.get("SP5").setByte(forse, 25, 1);
            PoolControllers.get("SP5").setByte(forse, 26, 1);
            PoolControllers.get("SPBL").setByte(forse, 26, 1);
            PoolControllers.get("SPBL").setByte(forse, 27, 1);
            PoolControllers.get("SP3").setWord(SampleGattAttributes.UUID_CHARACT_ACON_WIN_WASHING_DURATION, 26, 300);
            PoolControllers.get("Junior").setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE, 21, 3);
            PoolControllers.get("DozBox").setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE, 21, 2);
            PoolControllers.get("ACC").setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE, 21, 2);
            for (String model : new String[]{"ACC", "DozBox"}) {
                PoolControllers.get(model).setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_WORK, 72, 2);
            }
        }

        /** Runs one command; returns an error text, or null when it ran. */
        private String command(String line) throws ReflectiveOperationException {
            String[] words = line.split("\\s+", 3);
            try {
                if (words[0].equals("back")) {
                    Dialog dialog = topDialog();
                    if (dialog != null) {
                        dialog.onBackPressed();
                        AppHost.idle(100);
                    } else {
                        AppHost.back();
                    }
                } else if (words[0].equals("wait") && words.length == 2) {
                    AppHost.idle((long) (Double.parseDouble(words[1]) * 1000));
                    AppHost.follow();
                } else if (words[0].equals("type") && words.length >= 2) {
                    View v = view(Integer.parseInt(words[1]));
                    String value = words.length == 3 ? words[2] : "";
                    String[] parts = value.split("[:.]");
                    if (v instanceof EditText) {
                        ((EditText) v).setText(value);
                    } else if (v instanceof SeekBar) {
                        ((SeekBar) v).setProgress(Integer.parseInt(value));
                    } else if (v instanceof NumberPicker) {
                        pick((NumberPicker) v, Integer.parseInt(value));
                    } else if (v instanceof TimePicker && value.matches("\\d+:\\d+")) {
                        ((TimePicker) v).setHour(Integer.parseInt(parts[0]));
                        ((TimePicker) v).setMinute(Integer.parseInt(parts[1]));
                    } else if (v instanceof DatePicker && value.matches("\\d+\\.\\d+\\.\\d+")) {
                        ((DatePicker) v).updateDate(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1,
                                Integer.parseInt(parts[0]));
                    } else {
                        return "view " + words[1] + " takes no such value";
                    }
                    AppHost.idle(100);
                } else if (words.length == 1) {
                    View v = view(Integer.parseInt(words[0]));
                    if (v == null) return "no view " + words[0];
                    if (v.getParent() instanceof ListView) {
                        ListView list = (ListView) v.getParent();
                        int position = list.getPositionForView(v);
                        list.performItemClick(v, position, list.getItemIdAtPosition(position));
                        AppHost.idle(100);
                        AppHost.follow();
                    } else {
                        AppHost.tap(v);
                    }
                } else {
                    return "commands: N | type N value | back | wait S";
                }
            } catch (NumberFormatException e) {
                return "commands: N | type N value | back | wait S";
            }
            return null;
        }

        /**
         * Sets a number picker as its own touch handling does (a method Android keeps to itself),
         * so that the app's value-change listener hears the change.
         */
        private static void pick(NumberPicker p, int value) throws ReflectiveOperationException {
            Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            m.setAccessible(true);
            m.invoke(p, value, true);
        }

        private View view(int n) {
            return n >= 1 && n <= numbered.size() ? numbered.get(n - 1) : null;
        }

        /** The texts the screen shows; clickable views and text fields get a number. */
        private void print() {
            numbered.clear();
            Activity activity = AppHost.current();
            String toast = ShadowToast.shownToastCount() > toastsSeen ? ShadowToast.getTextOfLatestToast() : null;
            toastsSeen = ShadowToast.shownToastCount();
            if (activity == null) {
                System.out.println("== the app has closed");
                return;
            }
            Dialog dialog = topDialog();
            System.out.println("== " + activity.getClass().getSimpleName());
            List<String> lines = new ArrayList<>();
            walk(activity.getWindow().getDecorView(), dialog == null, lines);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!showsOver(d, activity)) continue;
                lines.add("-- dialog");
                walk(d.getWindow().getDecorView(), d == dialog, lines);
            }
            for (String model : PoolControllers.MODELS) {
                for (byte[] w : PoolControllers.get(model).getWrites()) lines.add("-- write to " + model + ": " + written(w));
                PoolControllers.get(model).clearWrites();
            }
            if (toast != null) lines.add("-- toast: " + toast);
            for (String l : lines) System.out.println(l);
            System.out.println();
            System.out.flush();
        }

        /**
         * A write frame (device code, 0, 0, password, then address and value words): address=value
         * for each pair; a text frame (byte 2 is 1) as its bytes.
         */
        private static String written(byte[] w) {
            if (w.length < 12 || w[2] != 0) return Arrays.toString(w);
            StringBuilder sb = new StringBuilder();
            for (int i = 8; i + 3 < w.length; i += 4) {
                sb.append(((w[i] & 0xff) << 8) | (w[i + 1] & 0xff)).append('=')
                        .append(((w[i + 2] & 0xff) << 8) | (w[i + 3] & 0xff)).append(' ');
            }
            return sb.toString().trim();
        }

        /** The dialog on top: the last one shown that still shows over the current activity. */
        private static Dialog topDialog() {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                if (showsOver(dialogs.get(i), AppHost.current())) return dialogs.get(i);
            }
            return null;
        }

        /** A dialog left showing by an activity that has gone is not on the screen. */
        private static boolean showsOver(Dialog d, Activity activity) {
            return d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == activity);
        }

        private void walk(View v, boolean number, List<String> lines) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (number && works(v)) {
                numbered.add(v);
                lines.add("[" + numbered.size() + "] " + label(v));
                if (v instanceof ViewGroup && !setByNumber(v)) walkClickable((ViewGroup) v, lines);
                return;
            }
            String text = own(v);
            if (text != null) lines.add("    " + text);
            if (v instanceof ViewGroup && !setByNumber(v)) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), number, lines);
            }
        }

        /** A view a finger works: clickable, a text field, a seek bar or picker, a row of a list (not the list). */
        private static boolean works(View v) {
            return v.isEnabled() && !(v instanceof ListView)
                    && (v.isClickable() || v instanceof EditText || setByNumber(v) || v.getParent() instanceof ListView);
        }

        /** Set by `type N value`, shown as one value: its parts are not listed. */
        private static boolean setByNumber(View v) {
            return v instanceof SeekBar || v instanceof NumberPicker || v instanceof TimePicker || v instanceof DatePicker;
        }

        /** Inside a numbered group: only clickable descendants get their own line. */
        private void walkClickable(ViewGroup g, List<String> lines) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.getVisibility() != View.VISIBLE) continue;
                if (works(c)) walk(c, true, lines);
                else if (c instanceof ViewGroup) walkClickable((ViewGroup) c, lines);
            }
        }

        /** A numbered view's label: its own text and its plain descendants' texts, else its id. */
        private static String label(View v) {
            List<String> texts = new ArrayList<>();
            collect(v, texts, true);
            String label = String.join(" | ", texts);
            return label.isEmpty() ? "(" + idName(v) + ")" : label;
        }

        private static void collect(View v, List<String> texts, boolean root) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (!root && works(v)) return;
            String text = own(v);
            if (text != null) texts.add(text);
            if (v instanceof ViewGroup && !setByNumber(v)) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts, false);
            }
        }

        /** What a single view shows as text, or null. */
        private static String own(View v) {
            if (v instanceof EditText) {
                EditText e = (EditText) v;
                String hint = e.getHint() == null ? "" : " (" + e.getHint() + ")";
                return "edit \"" + e.getText() + "\"" + hint;
            }
            if (v instanceof CompoundButton) {
                CompoundButton b = (CompoundButton) v;
                return (b.isChecked() ? "[x] " : "[ ] ") + b.getText();
            }
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                return t == null || t.length() == 0 ? null : t.toString();
            }
            if (v instanceof SeekBar) {
                SeekBar s = (SeekBar) v;
                return "seek " + s.getProgress() + "/" + s.getMax();
            }
            if (v instanceof NumberPicker) {
                NumberPicker p = (NumberPicker) v;
                return "number " + p.getValue() + " (" + p.getMinValue() + ".." + p.getMaxValue() + ")";
            }
            if (v instanceof TimePicker) {
                return String.format("time %02d:%02d", ((TimePicker) v).getHour(), ((TimePicker) v).getMinute());
            }
            if (v instanceof DatePicker) {
                DatePicker d = (DatePicker) v;
                return String.format("date %02d.%02d.%d", d.getDayOfMonth(), d.getMonth() + 1, d.getYear());
            }
            return null;
        }

        private static String idName(View v) {
            if (v.getId() == View.NO_ID) return v.getClass().getSimpleName();
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                return v.getClass().getSimpleName();
            }
        }
    }
}
