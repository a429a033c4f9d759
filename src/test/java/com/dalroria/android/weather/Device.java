package com.dalroria.android.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import weatherservice.WeatherService;

/**
 * The device's part for the start (see README): runs the app under Robolectric with the
 * manifest's permissions granted, starts activities and closes them as the system would, and
 * carries out actions given one a line. The start reads them from standard input; tests call
 * {@link #act} themselves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    /** The start's arguments reach the sandbox's copy of this class through a system property. */
    private static final String ARGUMENTS = "device.arguments";
    /**
     * screens and requests are pushed and popped together. The top request is the intent whose
     * result goes back to the screen below.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counts the toasts already reported, so screen() prints each toast only once.
     */
    private int toastsShown;
    /**
     * The last position given by "location". While it is set, step() reports it again each second.
     */
    private Location fix;

    /** Arguments: [activity class [key=value extras...]]. */
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // A system property holds one string, so the arguments are joined with newlines and run()
        // splits them back. An argument therefore cannot contain a newline.
        System.setProperty(ARGUMENTS, String.join("\n", args));
        try (WeatherService service = new WeatherService()) {
            service.load(Path.of("stubs/service/data/rules.txt"));
            // Failures are only printed. System.exit(0) ends the process whatever the outcome.
            JUnitCore.runClasses(Device.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
        }
        System.exit(0);
    }

    @Test
    public void run() throws IOException {
        String[] arguments = System.getProperty(ARGUMENTS, "").isEmpty() ? new String[0]
                : System.getProperty(ARGUMENTS).split("\n");
        if (arguments.length == 0) {
            start();
        } else {
            Intent first = new Intent().setClassName(app, app.getPackageName() + "." + arguments[0]);
            for (int i = 1; i < arguments.length; i++) {
                // The split is at the first '=' only, so a value may contain '='. An argument with
                // no '=' fails with an index error. Extras are always strings.
                String[] pair = arguments[i].split("=", 2);
                first.putExtra(pair[0], pair[1]);
            }
            // A start from outside any activity needs NEW_TASK.
            launch(first.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Taken before the action, so the closing note is printed only when this line closed
            // the last screen.
            boolean open = !screens.isEmpty();
            try {
                // A RuntimeException is reported and the loop carries on, listing only the app's
                // frames outside Device. The AssertionError from waitFor is an Error, so it ends
                // the run.
                act(line);
            } catch (RuntimeException e) {
                System.out.println("! " + line + ": " + e);
                for (StackTraceElement frame : e.getStackTrace()) {
                    if (frame.getClassName().startsWith(app.getPackageName()) && !frame.getClassName().endsWith("Device")) {
                        System.out.println("!   at " + frame);
                    }
                }
            }
            if (open && screens.isEmpty()) {
                System.out.println("(the app has closed: start opens it again)");
            }
        }
    }

    /**
     * Opens the app from its launcher icon, the manifest's permissions granted as at install; a
     * running app comes back to its top screen, as the launcher brings its task to the front.
     */
    void start() {
        // A second start neither grants permissions again nor pushes a new screen.
        if (!screens.isEmpty()) {
            restart();
            return;
        }
        try {
            String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Every requested permission is granted, so no permission prompt appears.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
    }

    Activity top() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** Carries out one action, then lets the app start or close screens as it asks. */
    void act(String line) {
        // At most 3 words, so the third keeps its spaces. rest is everything after the verb: "tap
        // Portland, ME (04101)" gives "Portland, ME (04101)".
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 1 ? line.trim().substring(words[0].length()).trim() : "";
        switch (words[0].toLowerCase()) {
            case "start" -> start();
            // "type ID" with no text clears the field.
            case "type" -> ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
            case "tap" -> tap(rest);
            case "hold" -> hold(find(rest));
            case "swipe" -> swipe(words[1].equalsIgnoreCase("right"));
            case "menu" -> key(KeyEvent.KEYCODE_MENU);
            case "back" -> key(KeyEvent.KEYCODE_BACK);
            case "home" -> home();
            case "location" -> {
                fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                locate();
            }
            case "wait" -> {
                // "wait 1.5" runs for 1500 ms, stopping early once the app has closed.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end && !screens.isEmpty()) {
                    step();
                }
            }
            case "print" -> System.out.print(screen());
            case "screenshot" -> screenshot(words[1]);
            default -> System.out.println("? type ID TEXT | tap ID-or-TEXT-or-X-Y | hold ID-or-TEXT | swipe left|right"
                    + " | menu | back | home | location LAT LON | wait SECONDS | print | screenshot FILE | start");
        }
        // Runs after every line, unknown ones included.
        follow();
    }

    /** Runs the app, its clock going with the wall clock, until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // A 30 s wall-clock limit. The timeout message includes the screen.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on:\n" + screen());
            }
            step();
        }
    }

    private void step() {
        // The looper advances 20 ms while the thread sleeps 20 ms, so the app's clock keeps pace
        // with the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        SystemClock.sleep(20);
        // The fix is sent again once more than 1000 ms have passed since its last report.
        if (fix != null && System.currentTimeMillis() - fix.getTime() > 1000) {
            locate();
        }
        follow();
    }

    /** The receiver reports the device's position, once a second while it has one. */
    private void locate() {
        // Stamped before sending, so step() measures the next second from this report.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Both providers are enabled and get the same fix, whichever one the app listens to.
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(provider, fix);
        }
    }

    private void key(int code) {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The windows from the top down: shown dialogs, then the activity. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the last shown dialog back, so the newest comes first. Dialogs of other
        // activities are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && owner(dialogs.get(i).getContext()) == top()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** The activity a dialog belongs to: its windows go when that activity goes. */
    private static Context owner(Context context) {
        // Unwraps ContextWrappers until it reaches an Activity or a context that wraps nothing.
        while (!(context instanceof Activity) && context instanceof ContextWrapper wrapper) {
            context = wrapper.getBaseContext();
        }
        return context;
    }

    private View find(String name) {
        // getIdentifier returns 0 for an unknown name. In each window, from the top down, an id
        // match wins over a text match.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : windows()) {
            View found = id != 0 ? root.findViewById(id) : null;
            if (found == null) {
                found = withText(root, name);
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no view " + name);
    }

    /** The topmost (last drawn) visible view showing the text. */
    private static View withText(View view, String text) {
        // Views that are not visible are skipped, and their children with them.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup group) {
            // Children are searched last to first, since later children are drawn on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof TextView && ((TextView) view).getText().toString().equals(text) ? view : null;
    }

    private void tap(String name) {
        // "tap 120 300" taps that point of the window. Only two non-negative integers separated by
        // one space match.
        if (name.matches("\\d+ \\d+")) {
            String[] at = name.split(" ");
            touch(top().getWindow().getDecorView(), Float.parseFloat(at[0]), Float.parseFloat(at[1]));
            return;
        }
        View view;
        try {
            view = find(name);
        } catch (IllegalArgumentException none) {
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            // Falls back to an options-menu item with that id. If there is none, the original
            // error is thrown.
            if (id == 0 || !shadowOf(top()).clickMenuItem(id)) {
                throw none;
            }
            return;
        }
        // A label under an icon taps the icon beside it, as a finger aims at the control.
        if (!view.isClickable() && view.getParent() instanceof ViewGroup group) {
            // When several siblings are clickable, the last one is used.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).isClickable()) {
                    view = group.getChildAt(i);
                }
            }
        }
        touch(view);
    }

    /** A finger's tap on the middle of the view, as the screen would deliver it. */
    static void touch(View view) {
        // First scrolled into sight, as a finger brings a control on a strip or a list into reach.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // Lets the scroll settle before the view's position is measured.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap on this point of the window (a map's place, say). */
    static void touch(View root, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Both events share one down time, and the UP comes 60 ms after it.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0));
        // the screen answers within a few frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger held on the view past the long-press time. */
    private void hold(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles past the tap and long-press timeouts plus a 200 ms margin, so the long press fires
        // before the UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 200));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A quick stroke across the middle of the screen, towards the right or the left. */
    private void swipe(boolean right) {
        View root = top().getWindow().getDecorView();
        // From 10% to 90% of the width (or back) at mid height, in five moves 10 ms apart. For a
        // width of 1000 the x values are 100, 260, 420, 580, 740 and 900.
        float from = root.getWidth() * (right ? 0.1f : 0.9f), to = root.getWidth() * (right ? 0.9f : 0.1f), y = root.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of the top screen and its dialogs, and the toasts shown since last asked. */
    String screen() {
        StringBuilder out = new StringBuilder();
        if (top() != null) {
            out.append("== ").append(top().getClass().getSimpleName()).append('\n');
        }
        List<View> roots = windows();
        // Windows go bottom up: the activity first, then each dialog under a "-- dialog" line.
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i < roots.size() - 1) {
                out.append("-- dialog\n");
            }
            texts(roots.get(i), out);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast's text is read by reflection from the shadow's "text" field.
            out.append("-- toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text")).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView text && text.getText().length() > 0) {
            out.append(text.getText()).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private void screenshot(String file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            render().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("(screenshot " + file + ")");
    }

    /** What the display shows: the screen drawn, its dialogs over it. */
    Bitmap render() {
        List<View> roots = windows();
        // The last root is the activity's window, and the bitmap takes its size.
        View root = roots.get(roots.size() - 1);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View window = roots.get(i);
            canvas.save();
            // Each dialog window is centred over the activity.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        return shot;
    }

    private void launch(Intent intent, Intent request) {
        String name = intent.getComponent().getClassName();
        // FLAG_ACTIVITY_CLEAR_TOP closes the running copy of the activity and all above it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && screens.stream().anyMatch(c -> c.get().getClass().getName().equals(name))) {
            // Pops down to the matching screen and then that screen too. Each pop drops its
            // request, so the two stacks stay paired.
            while (!screens.peek().get().getClass().getName().equals(name)) {
                screens.pop().pause().stop().destroy();
                requests.pop();
            }
            screens.pop().pause().stop().destroy();
            requests.pop();
        } else if (!screens.isEmpty()) {
            // Otherwise the old top is stopped but stays on the stack.
            screens.peek().pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            // setup() takes the new activity through to resumed and visible.
            screens.push(Robolectric.buildActivity(type, intent).setup());
            requests.push(request == null ? intent : request);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HOME: the app goes to the background, its top screen stopped and its window hidden. */
    private void home() {
        // The screen stays on the stack, and start brings it back through restart().
        screens.peek().pause().stop();
        showWindow(false);
    }

    /** The app back in front: its top screen starts again and its window shows again. */
    private void restart() {
        screens.peek().restart().resume();
        showWindow(true);
    }

    private void showWindow(boolean shown) {
        ViewRootImpl root = top().getWindow().getDecorView().getViewRootImpl();
        // A window not yet attached has no ViewRootImpl, so no visibility change is dispatched.
        if (root != null) {
            root.dispatchAppVisibility(shown);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts what the app started, and closes what it finished, as the system would. */
    private void follow() {
        // Each round handles one started activity or one finished screen, and stops once neither
        // is left.
        shadowOf(Looper.getMainLooper()).idle();
        while (!screens.isEmpty()) {
            ShadowActivity shadow = shadowOf(top());
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            // An intent without a component is not launched.
            if (next != null && next.intent.getComponent() != null) {
                launch(next.intent, next.requestCode >= 0 ? next.intent : null);
            } else if (top().isFinishing()) {
                ActivityController<? extends Activity> done = screens.pop();
                Intent request = requests.pop();
                done.pause().stop().destroy();
                if (!screens.isEmpty()) {
                    // shadow was taken before the pop, so the result code and data come from the
                    // finished screen.
                    shadowOf(top()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                    screens.peek().restart().resume();
                }
            } else {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
