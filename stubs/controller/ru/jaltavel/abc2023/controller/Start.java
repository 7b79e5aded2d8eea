// Stand-in for a phone running the app: launches ActivityMainWin under Robolectric with the pool
// controller stand-ins on (PoolControllers, AppHost), prints what the screen shows and takes simple
// commands from stdin:
//   N            tap clickable view N
//   type N text  set the text of EditText N
//   back         press Back (closes a showing dialog first)
//   wait S       let S seconds pass
// The screen is printed again after each command; at the end of the input it exits 0.
package ru.jaltavel.abc2023.controller;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.util.ArrayList;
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
         * disinfection mode of Junior from 3 and of DozBox from 2 (their screens subtract that).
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
            PoolControllers.get("Junior").setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE, 21, 3);
            PoolControllers.get("DozBox").setByte(SampleGattAttributes.UUID_CHARACT_ACON_WIN_SERVICE, 21, 2);
        }

        /** Runs one command; returns an error text, or null when it ran. */
        private String command(String line) {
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
                    if (!(v instanceof EditText)) return "view " + words[1] + " is not a text field";
                    ((EditText) v).setText(words.length == 3 ? words[2] : "");
                    AppHost.idle(100);
                } else if (words.length == 1) {
                    View v = view(Integer.parseInt(words[0]));
                    if (v == null) return "no view " + words[0];
                    AppHost.tap(v);
                } else {
                    return "commands: N | type N text | back | wait S";
                }
            } catch (NumberFormatException e) {
                return "commands: N | type N text | back | wait S";
            }
            return null;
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
            if (toast != null) lines.add("-- toast: " + toast);
            for (String l : lines) System.out.println(l);
            System.out.println();
            System.out.flush();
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
            boolean target = number && v.isEnabled() && (v.isClickable() || v instanceof EditText);
            if (target) {
                numbered.add(v);
                lines.add("[" + numbered.size() + "] " + label(v));
                if (v instanceof ViewGroup) walkClickable((ViewGroup) v, lines);
                return;
            }
            String text = own(v);
            if (text != null) lines.add("    " + text);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), number, lines);
            }
        }

        /** Inside a numbered group: only clickable descendants get their own line. */
        private void walkClickable(ViewGroup g, List<String> lines) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.getVisibility() != View.VISIBLE) continue;
                if (c.isEnabled() && (c.isClickable() || c instanceof EditText)) walk(c, true, lines);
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
            if (!root && v.isEnabled() && (v.isClickable() || v instanceof EditText)) return;
            String text = own(v);
            if (text != null) texts.add(text);
            if (v instanceof ViewGroup) {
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
