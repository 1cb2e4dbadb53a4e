/*
 * Walks the app's launch chain under Robolectric. It starts StubServer on a free port, turns
 * Bluetooth on and writes the server endpoint, plus an optional account, into shared preferences.
 * It then repeatedly builds the activity named by the last explicit intent the previous activity
 * started. save draws each screen reached to a bitmap, and findPager decides whether a screen
 * gives one picture or one per pager page. idle moves the main looper's clock between steps,
 * because the Choreographer is paused.
 */
package com.velroto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.velroto.android.utilities.DBStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import server.StubServer;

/**
 * The app's start, as the phone's launcher does it: the application, then the launcher activity
 * and each activity that one starts, with Bluetooth on and the server stand-in on 127.0.0.1.
 * Prints each screen reached and saves a PNG of it (one a page for pagers) under target/screens/.
 * Run with: mvn test -Dtest=AppStart   (add -Dusername=H -Dcerificate=C for a saved account)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Upper bound on the activities visited, so screens that keep starting each other still let
     * the test end.
     */
    private static final int MAX_SCREENS = 8;
    /**
     * Relative to the working directory the test runs in.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; getPort reads it back for the endpoint below.
        StubServer server = StubServer.start(0);
        try {
            Context app = RuntimeEnvironment.getApplication();
            BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            // Both the adapter state and the enabled flag are set, so code that checks either one
            // sees Bluetooth on.
            shadowOf(manager.getAdapter()).setState(BluetoothAdapter.STATE_ON);
            shadowOf(manager.getAdapter()).setEnabled(true);
            android.content.SharedPreferences.Editor prefs =
                    app.getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE).edit()
                            .putString(DBStorageManager.KEY_ENDPOINT, "http://127.0.0.1:" + server.getPort());
            String username = System.getProperty("username");
            if (username != null) {
                // A saved account, which the server knows.
                String cerificate = System.getProperty("cerificate", "saved");
                server.certificates.put(username, cerificate);
                prefs.putString("username", username).putString("cerificate", cerificate);
            }
            // commit writes synchronously, so the preferences are in place before the first
            // activity reads them.
            prefs.commit();
            screens.mkdirs();
            // As on a phone: binding BluetoothService hands back the service; the Matches page's
            // endless spin only moves with the clock.
            System.setProperty("robolectric.bindRealServices", "true");
            ShadowChoreographer.setPaused(true);

            // Uses the action and category a launcher sends to open the app's entry activity.
            Intent next = new Intent(app, LandingActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            for (int i = 0; next != null && i < MAX_SCREENS; i++) {
                // The class comes from the intent's component; asSubclass throws if that class is
                // not an Activity.
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                idle();
                String name = type.getSimpleName();
                System.out.println("Screen reached: " + name);
                ViewPager pager = findPager(activity.getWindow().getDecorView());
                // A pager without an adapter has no pages to step through, so it is saved as a
                // single screen.
                if (pager == null || pager.getAdapter() == null) {
                    save(activity, name);
                } else {
                    for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                        // Passing false switches pages without animation, so the idle below is
                        // enough to settle the page before it is drawn.
                        pager.setCurrentItem(page, false);
                        idle();
                        save(activity, name + "-" + page);
                    }
                }
                // Only the first intent that has a component is followed. Intents with only an
                // action are aimed at the system, so they are printed and skipped. If none is
                // left, next is null and the loop stops.
                next = shadowOf(activity).getNextStartedActivity();
                while (next != null && next.getComponent() == null) {
                    System.out.println("  asks the system for: " + next.getAction());
                    next = shadowOf(activity).getNextStartedActivity();
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Advances the main looper by one second in 50 steps of 20 ms, running whatever falls due at
     * each step; with the Choreographer paused, frames and animations only progress this way.
     */
    private static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Depth-first search that returns the first ViewPager in child order, counting the root
     * itself, or null if there is none.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager pager = findPager(group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A zero width means the window was never laid out, so it is measured and placed at 480 by
        // 800 to give createBitmap a nonzero size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getPath());
    }
}
