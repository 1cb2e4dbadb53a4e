/*
 * Base class for the tests that talk HTTP: before each test it starts a StubServer, points both
 * the stored preference and NetworkTask's static endpoint at it, and clears the DBStorageManager
 * singleton; after the test it stops the server. It also offers a signed-in MainActivity, made the
 * way a finished sign-up makes one, and a small blocking HTTP helper for calling the server
 * directly.
 */
package com.velroto.android.http;

import android.content.Context;
import android.content.Intent;

import com.velroto.android.MainActivity;
import com.velroto.android.ScreenCase;
import com.velroto.android.utilities.DBStorageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import server.StubServer;

/** Starts the server stand-in on a free port and points the app at it. */
abstract class ServerCase extends ScreenCase {
    StubServer server;
    String endpoint;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the stub server pick a free port, so tests do not collide on a fixed one.
        server = StubServer.start(0);
        endpoint = "http://127.0.0.1:" + server.getPort();
        prefs().edit().putString(DBStorageManager.KEY_ENDPOINT, endpoint).commit();
        // The endpoint is set in two places: in preferences for storage that is created later, and
        // in the static field for requests sent before storage reloads it.
        NetworkTask.endpoint = endpoint;
        // A new start: no storage left from an earlier test.
        ReflectionHelpers.setStaticField(DBStorageManager.class, "instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);
    }

    /** Makes an account on the server, saves it as CreateAccountActivity does and runs MainActivity's first-time setup. */
    MainActivity signedInMain() throws Exception {
        JSONObject account = new JSONObject(http(endpoint + "/api/user/create", ""));
        String handle = account.getJSONObject("user").getString("username");
        // The same preference keys the sign-up screen writes, so code that reads the stored handle
        // and certificate finds this account.
        prefs().edit().putString("username", handle).putString("cerificate", account.getString("cert")).commit();
        Intent intent = new Intent(app, MainActivity.class).putExtra("logged_in", true).putExtra("username", handle)
                .putExtra("first time", true).putExtra("tribes", account.getJSONArray("tribes").toString());
        // The extras mark a first start and carry the tribes from the create reply, so
        // MainActivity runs its first-time setup; idle then runs what that setup posted to the
        // main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** GET, or POST when form is not null; returns the body. */
    static String http(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // Asking for output makes HttpURLConnection send a POST; without a form it stays a
            // GET.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws for an HTTP error status, so a failing call ends the test with an
        // exception instead of returning an error page.
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }
}
