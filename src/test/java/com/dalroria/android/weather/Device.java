package com.dalroria.android.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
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
 * The device's part for the start (see README): runs the app under Robolectric, the launcher
 * activity of the manifest or the one named, with the manifest's permissions granted, and
 * carries out one action a line from standard input. Tests use its waiting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    /** The arguments reach the sandbox's copy of this class through a system property. */
    private static final String ARGUMENTS = "device.arguments";
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();
    private int toastsShown;

    /** Arguments: [activity class [key=value extras...]]. */
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty(ARGUMENTS, String.join("\n", args));
        try (WeatherService service = new WeatherService()) {
            service.load(Path.of("stubs/service/data/rules.txt"));
            JUnitCore.runClasses(Device.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
        }
        System.exit(0);
    }

    /** Runs the main looper, its clock going with the wall clock, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        SystemClock.sleep(0);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] arguments = System.getProperty(ARGUMENTS, "").isEmpty() ? new String[0]
                : System.getProperty(ARGUMENTS).split("\n");
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        Intent first = arguments.length > 0
                ? new Intent().setClassName(app, app.getPackageName() + "." + arguments[0])
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 1; i < arguments.length; i++) {
            String[] pair = arguments[i].split("=", 2);
            first.putExtra(pair[0], pair[1]);
        }
        first.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(first, null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !screens.isEmpty() && (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                act(words);
            } catch (RuntimeException e) {
                System.out.println("! " + line + ": " + e);
            }
            follow();
        }
        System.out.println(screens.isEmpty() ? "(the app has closed)" : "(end of input)");
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void act(String[] words) throws Exception {
        switch (words[0].toLowerCase()) {
            case "type" -> ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
            case "tap" -> tap(words.length > 2 ? words[1] + " " + words[2] : words[1]);
            case "menu" -> key(KeyEvent.KEYCODE_MENU);
            case "back" -> key(KeyEvent.KEYCODE_BACK);
            case "location" -> {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                fix.setTime(System.currentTimeMillis());
                LocationManager manager = (LocationManager) top().getSystemService(Context.LOCATION_SERVICE);
                for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    shadowOf(manager).setProviderEnabled(provider, true);
                    shadowOf(manager).simulateLocation(provider, fix);
                }
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end && !screens.isEmpty()) {
                    step();
                    follow();
                }
            }
            case "print" -> print();
            case "screenshot" -> {
                List<View> roots = windows();
                View root = roots.get(roots.size() - 1);
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shot);
                for (int i = roots.size() - 1; i >= 0; i--) {
                    View window = roots.get(i);
                    canvas.save();
                    canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                    window.draw(canvas);
                    canvas.restore();
                }
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("(screenshot " + words[1] + ")");
            }
            default -> System.out.println("? type ID TEXT | tap ID-or-TEXT | menu | back | location LAT LON"
                    + " | wait SECONDS | print | screenshot FILE");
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
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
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

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(String name) {
        View view;
        try {
            view = find(name);
        } catch (IllegalArgumentException none) {
            int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
            if (id == 0 || !shadowOf(top()).clickMenuItem(id)) {
                throw none;
            }
            return;
        }
        touch(view);
    }

    /** A finger's tap on the middle of the view, as the screen would deliver it. */
    static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print() {
        System.out.println("== " + top().getClass().getSimpleName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i < roots.size() - 1) {
                System.out.println("-- dialog");
            }
            texts(roots.get(i));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println(text.getText());
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i));
            }
        }
    }

    private void launch(Intent intent, Intent request) {
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(type, intent).setup());
            requests.push(request == null ? intent : request);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts what the app started, and closes what it finished, as the system would. */
    private void follow() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!screens.isEmpty()) {
            ShadowActivity shadow = shadowOf(top());
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                launch(next.intent, next.requestCode >= 0 ? next.intent : null);
            } else if (top().isFinishing()) {
                ActivityController<? extends Activity> done = screens.pop();
                Intent request = requests.pop();
                done.pause().stop().destroy();
                if (!screens.isEmpty()) {
                    shadowOf(top()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                    screens.peek().restart().start().resume();
                }
            } else {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
