/*
 * Tests the daily version check in MainActivity. The stored check date is moved back a day so that
 * resuming runs the check. The server's version then decides whether an update dialog appears: the
 * server's default reply leads to a dialog naming 1.0.0, and a version of 0.0.1 shows none.
 */
package com.velroto.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.TextView;

import com.velroto.android.MainActivity;
import com.velroto.android.ZokuApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest extends ServerCase {

    /** Resumes MainActivity the day after the last check and waits until the check has stored today. */
    private void resumeNextDay() throws Exception {
        ZokuApplication application = (ZokuApplication) app;
        // 24 hours in milliseconds; the long suffix keeps the product in long arithmetic.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        application.updateDate(yesterday);
        // The activity is built without an intent, so no sign-up extras are involved; only the
        // resume and its date check matter.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> application.getDate().after(yesterday));
        // The stored date has moved past yesterday once the check has run; idling then lets the
        // dialog that the reply triggers be shown before the assertions.
        idle();
    }

    @Test
    public void newerServerVersionAsksForAnUpdate() throws Exception {
        resumeNextDay();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0.0 is out. Please update the app.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void currentVersionShowsNoDialog() throws Exception {
        // Set before the activity starts, so the check sees this version in the reply.
        server.version = "0.0.1";
        resumeNextDay();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
