package com.velroto.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;

import com.velroto.android.utilities.DBStorageManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The screens over the database, reached as a user with a saved account reaches them. */
public abstract class ScreenCase {
    protected Context app;

    @Before
    public void bluetoothOn() {
        app = RuntimeEnvironment.getApplication();
        // A manager left over from an earlier test would still write to that test's database.
        DBStorageManager.getInstance().cleanUp();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        // bindService hands back the BluetoothService itself, as on a phone.
        System.setProperty("robolectric.bindRealServices", "true");
        // The Matches page spins forever while it finds nobody: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void closeDatabase() {
        System.clearProperty("robolectric.bindRealServices");
        BluetoothActivity.btController = null;
        DBStorageManager.getInstance().cleanUp();
    }

    /** The database as a new start of the app reads it. */
    DBStorageManager reopen() {
        DBStorageManager.getInstance().cleanUp();
        return DBStorageManager.getInstance(app);
    }

    /** LandingActivity with a saved account, then the MainActivity it starts. */
    MainActivity startMain() throws Exception {
        app.getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE).edit()
                .putString("cerificate", "cert").putString("username", "ABCDEFG").commit();
        Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        MainActivity main = start(MainActivity.class, landing);
        drain();
        return main;
    }

    /** The last activity of the given type that from started, built and shown. */
    static <T extends Activity> T start(Class<T> type, Activity from) {
        return Robolectric.buildActivity(type, started(type, from)).setup().get();
    }

    /** The next Intent from started for an activity of the given type. */
    static Intent started(Class<?> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertTrue("no " + type.getSimpleName() + " started", intent != null);
        return intent;
    }

    /** The Intent a picture picker hands back: a picture behind a content provider. */
    static Intent pickedPicture() {
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        return new Intent().setData(Uri.parse("content://pictures/1"));
    }

    /** The same, from a provider that knows no file path for it, as many pickers are. */
    protected static Intent pickedPictureWithoutPath() {
        return pickedPicture().setData(Uri.parse("content://pictures/nopath"));
    }

    /** Answers the picture's orientation and path; Robolectric's MediaStore supplies its pixels. */
    public static class Pictures extends ContentProvider {
        /** The last cursor handed out for the orientation. */
        static Cursor orientationCursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean orientation = projection[0].equals(MediaStore.Images.ImageColumns.ORIENTATION);
            if (orientation) orientationCursor = cursor;
            if (orientation || !uri.getPath().equals("/nopath"))
                cursor.addRow(new Object[] {orientation ? 0 : "/sdcard/picked.png"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the database update callbacks (AsyncTasks) run and post to the main looper. */
    protected static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
            idle();
        }
    }

    /** Runs the main looper until done holds, while other threads do their work. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }
}
