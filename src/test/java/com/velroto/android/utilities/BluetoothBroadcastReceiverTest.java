/*
 * Sends a boot-completed broadcast with the "RunInBackground" preference set one way or the other,
 * and checks which services the receiver starts.
 */
package com.velroto.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * At boot the services start only when "RunInBackground" is on.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBroadcastReceiverTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    void boot(boolean runInBackground) {
        app.getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE).edit().putBoolean("RunInBackground", runInBackground).commit();
        // The broadcast goes to every receiver registered for boot completion; the preference must
        // already be committed when the receiver reads it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so it is idled before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsBothServicesWhenRunInBackground() {
        boot(true);
        // Each getNextStartedService call removes the intent it returns, so the two assertions
        // also check the order: BluetoothService first, then NotificationService.
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWhenOff() {
        boot(false);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
