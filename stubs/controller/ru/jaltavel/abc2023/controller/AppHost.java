// Stand-in for the part of Android that Robolectric leaves out: starting activities. It keeps the
// task's back stack, follows each startActivity and moves the activities through their lifecycle in
// Android's order (old paused, new created/started/resumed, old stopped, destroyed if finishing).
package ru.jaltavel.abc2023.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    /** How long start() and follow() let the app run: the service binds, connects and hands on frames. */
    private static final long SETTLE_MS = 1000;
    /** Real time given to the screens' java.util.Timer (100 ms UI timer) to post its ticks. */
    private static final long TIMER_MS = 150;

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static Application app;

    public static Activity start(Class<? extends Activity> cls) {
        if (app != RuntimeEnvironment.getApplication()) reset();
        stack.add(Robolectric.buildActivity(cls).setup());
        idle(SETTLE_MS);
        return follow();
    }

    public static Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /** Advances the main looper's clock by ms, then gives the screens' timers real time to tick. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(TIMER_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows what the current activity did: an activity it started becomes current; if it only
     * finished, it is taken down and the one below it (if any) comes back.
     */
    public static Activity follow() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> old = top();
            Intent intent = shadowOf(old.get()).getNextStartedActivity();
            if (intent != null) {
                old.pause();
                stack.add(Robolectric.buildActivity(activityClass(old.get(), intent), intent).setup());
                old.stop();
                if (old.get().isFinishing()) {
                    old.destroy();
                    stack.remove(old);
                }
            } else if (old.get().isFinishing()) {
                old.pause();
                stack.remove(old);
                if (!stack.isEmpty()) top().restart().start().resume().visible();
                old.stop().destroy();
            } else {
                break;
            }
            idle(SETTLE_MS);
        }
        return current();
    }

    public static Activity tap(View v) {
        v.performClick();
        idle(100);
        return follow();
    }

    public static Activity tap(int viewId) {
        return tap(current().findViewById(viewId));
    }

    /** The Back key on the current activity. */
    public static Activity back() {
        current().onBackPressed();
        idle(100);
        return follow();
    }

    /**
     * Finishes and forgets every activity. Activities of an earlier run (another Application) are
     * only forgotten.
     */
    public static void reset() {
        if (app == RuntimeEnvironment.getApplication()) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                c.get().finish();
                if (i == stack.size() - 1) c.pause().stop();
                c.destroy();
            }
        }
        stack.clear();
        app = RuntimeEnvironment.getApplication();
    }

    private static ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Activity from, Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true,
                    from.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
