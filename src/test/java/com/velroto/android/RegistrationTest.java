/*
 * Checks that a push token reaches the stub server only once an account exists, and that a later
 * start of MainActivity does not register again. setUp starts a StubServer on a free port, points
 * NetworkTask and the stored endpoint at it, and counts REGISTRATION_COMPLETE broadcasts.
 * runRegistration takes the next started service, runs it, and waits for that count to rise. The
 * test registers twice: first before any account, when both "sent" flags stay false, then after
 * the create-account click, when the server holds the token under the new handle.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.velroto.android.http.NetworkTask;
import com.velroto.android.utilities.DBStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import server.StubServer;

/**
 * The token the push service hands over reaches the server once there is an account.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ScreenCase {
    StubServer server;
    SharedPreferences prefs;
    /**
     * Holds the number of REGISTRATION_COMPLETE broadcasts seen so far; waitFor reads it after
     * each looper idle.
     */
    final AtomicInteger completions = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reports.
        server = StubServer.start(0);
        NetworkTask.endpoint = "http://127.0.0.1:" + server.getPort();
        prefs = app.getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);
        // The same endpoint is written to the preferences, so reading it from there also reaches
        // the stub server.
        prefs.edit().putString(DBStorageManager.KEY_ENDPOINT, NetworkTask.endpoint).commit();
        // The receiver is registered before any service runs, so the first completion broadcast is
        // counted too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions.incrementAndGet();
            }
        }, new IntentFilter(MessagingPreferences.REGISTRATION_COMPLETE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the next started service, which must be RegistrationIntentService, until it reports. */
    void runRegistration() throws Exception {
        // getNextStartedService removes the oldest queued service start; the assert fails if that
        // start was not registration.
        Intent intent = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        // The count is taken before the run, so the wait passes only on this run's broadcast. On
        // the second call before is 1, and the wait ends at 2.
        int before = completions.get();
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        // waitFor idles the main looper every 10 ms for up to about 10 seconds, which is where the
        // local broadcast gets delivered.
        waitFor(() -> completions.get() > before);
    }

    @Test
    public void tokenIsSentOnceTheAccountExistsAndLaterStartsSkipIt() throws Exception {
        // The account screen is built first, so no account exists yet when the token arrives.
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();

        Intent token = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName()).putExtra("token", "tok-1");
        // The service is found by resolving the intent against the app's manifest, not by naming
        // its class.
        String listener = app.getPackageManager().resolveService(token, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(listener).asSubclass(Service.class), token).create().startCommand(0, 1);
        // The listener keeps the token in a static field and queues RegistrationIntentService,
        // which runRegistration then runs.
        assertEquals("tok-1", ZokuFirebaseInstanceIDService.refreshedToken);
        runRegistration();
        // The default is true, so these asserts pass only if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MessagingPreferences.SENT_TOKEN_TO_SERVER, true));
        assertFalse(prefs.getBoolean(DBStorageManager.KEY_REGISTRATION, true));

        create.findViewById(R.id.ca_start).performClick();
        // A started activity marks the account as created; only then is the username in the
        // preferences.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        String handle = prefs.getString("username", null);
        runRegistration();
        assertEquals("tok-1", server.tokens.get(handle));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MessagingPreferences.SENT_TOKEN_TO_SERVER, false));
        assertTrue(prefs.getBoolean(DBStorageManager.KEY_REGISTRATION, false));

        // The loop removes every queued service start and fails if any of them is registration.
        startMain();
        for (Intent started; (started = shadowOf((android.app.Application) app).getNextStartedService()) != null; )
            assertNotEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }
}
