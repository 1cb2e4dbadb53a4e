/*
 * Builds SplashScreen with the choreographer paused. It checks that all three image views carry an
 * animation and that the screen finishes between 2.9 and 3.1 seconds of looper time.
 */
package com.velroto.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velroto.android.utilities.SplashScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void showsThreeTurningImagesAndClosesAfterThreeSeconds() {
        // Animation frames must not move the clock on their own.
        ShadowChoreographer.setPaused(true);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).create().get();
        for (int id : new int[] {R.id.close, R.id.medium, R.id.far}) {
            assertNotNull(splash.findViewById(id).getAnimation());
        }
        // idle runs only the tasks that are due now, so the delayed close has not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        // The clock is now at 3100 ms, so the close must be due after 2900 ms and no later than
        // 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
    }
}
