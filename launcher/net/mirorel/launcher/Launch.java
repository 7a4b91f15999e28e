/*
 * Starts the app's launch activity under Robolectric, replays the actions named in a system
 * property one by one, then prints the visible labels and writes a PNG of the window. The
 * controller field is the shared state. It is set once, and each step asks it for the current
 * activity, because rotate, night and day may replace that activity. The main looper is idled
 * after setup and after every action, so posted work is done before the next step reads views.
 */
package net.mirorel.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of either app: builds the launcher activity that the module's manifest names, applies the
 * actions in the system property "actions", then prints the labels on the screen and saves a
 * screenshot to target/screen.png. Run from the root, for example:
 * mvn -q -pl dark-calculator test -Dtest=Launch -Dactions="num_1 add_column num_2"
 * An action is an id to tap, long:id to hold a control for two seconds, swipe:up, swipe:down,
 * swipe:left or swipe:right, rotate, night or day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Set once in launch; get() returns whichever activity it holds now, which recreate and
     * configurationChange may have swapped.
     */
    private ActivityController<? extends Activity> controller;

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views are laid out before any action.
        controller = Robolectric.buildActivity(launcher, intent).setup();
        idle();

        String actions = System.getProperty("actions", "").trim();
        // A blank property yields no actions; splitting on whitespace runs means "a  b" gives two
        // actions, not an empty one between them.
        for (String action : actions.isEmpty() ? new String[0] : actions.split("\\s+")) {
            act(action);
            idle();
        }

        // Fetched again rather than reused, since an action may have recreated the activity.
        View decor = controller.get().getWindow().getDecorView();
        printLabels(decor);
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // Resolved against the working directory; FileOutputStream does not create the target
        // directory.
        File file = new File("target", "screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private void act(String action) {
        Activity activity = controller.get();
        if (action.equals("rotate")) {
            controller.recreate();
        } else if (action.equals("night") || action.equals("day")) {
            // The leading "+" adds the night or notnight qualifier to the current ones instead of
            // replacing them all; the copied configuration then carries the new mode into the
            // activity.
            RuntimeEnvironment.setQualifiers(action.equals("night") ? "+night" : "+notnight");
            controller.configurationChange(
                    new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        } else if (action.startsWith("swipe:")) {
            swipe(activity, action.substring("swipe:".length()));
        } else if (action.startsWith("long:")) {
            View view = find(activity, action.substring("long:".length()));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The centre in window coordinates: a 200 by 100 view at (40, 300) is pressed at (140,
            // 350).
            float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            touch(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
            // Advancing the paused looper by two seconds lets the long-press timeout run between
            // DOWN and UP; uptimeMillis moves with it, so the UP is stamped two seconds later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        } else {
            find(activity, action).performClick();
        }
    }

    /** A finger flung across the middle of the screen, a third of its size in 50 ms. */
    private void swipe(Activity activity, String direction) {
        View decor = activity.getWindow().getDecorView();
        float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
        float dx = 0, dy = 0;
        switch (direction) {
            case "up": dy = -decor.getHeight() / 3f; break;
            case "down": dy = decor.getHeight() / 3f; break;
            case "left": dx = -decor.getWidth() / 3f; break;
            case "right": dx = decor.getWidth() / 3f; break;
            default: throw new IllegalArgumentException("no such swipe: " + direction);
        }
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Steps 1 to 4 send MOVE and step 5 sends UP at the full offset, each 10 ms apart; on a
        // 1080-pixel-high screen, swiping up moves y by -72, -144, -216, -288, then -360.
        for (int step = 1; step <= 5; step++) {
            int action = step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(activity, down, down + step * 10, action, x + dx * step / 5, y + dy * step / 5);
        }
    }

    private static void touch(Activity activity, long downTime, long time, int action, float x, float y) {
        // The event is taken from a pool, dispatched synchronously with meta state 0, then
        // recycled, so nothing keeps it past this call.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static View find(Activity activity, String name) {
        // getIdentifier returns 0 when the app has no id of that name; an existing id not in the
        // current hierarchy also ends in the exception.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no control with the id " + name + " on the screen");
        }
        return view;
    }

    private static void printLabels(View view) {
        // Buttons are left out so only labels and displays print; isShown also needs every
        // ancestor visible.
        if (view instanceof TextView && !(view instanceof Button) && view.getId() != View.NO_ID
                && view.isShown()) {
            String id = view.getResources().getResourceEntryName(view.getId());
            System.out.println(id + ": " + ((TextView) view).getText());
        }
        // Children are visited depth first in their drawing order, so output follows the layout
        // tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printLabels(group.getChildAt(i));
            }
        }
    }

    private static void idle() {
        // Runs every task due now without moving the clock; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
