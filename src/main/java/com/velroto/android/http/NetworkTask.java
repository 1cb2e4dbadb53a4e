/*
 * Runs one server request off the main thread. doInBackground looks the request code up in CALLS,
 * builds a URL-encoded form from the saved credentials and the named arguments, posts it, and
 * wraps the status and parsed body into a JSON string. onPostExecute passes that string to the
 * delegate. Without a network, or on an I/O error, the status is NO_CONNECTION and the response is
 * empty, so callers get a status to check rather than an exception.
 */
package com.velroto.android.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One call to the app's server. execute(request code, arguments...) posts the arguments as a form to
 * endpoint + "/api/" + object + "/" + action, with the saved "username" and "cerificate", and hands
 * {"status", "object", "action", "request code", "response"} to the delegate on the main thread.
 */
public class NetworkTask extends AsyncTask<String, Void, String> {

    private static final String TAG = NetworkTask.class.getSimpleName();
    /**
     * This status is reported when no network is active or the connection fails.
     */
    public static final int NO_CONNECTION = 9090;

    /** Per request code: object, action, then the form name of each argument ("" is not sent). */
    private static final String[][] CALLS = {
            {"user", "create", "username", "token", "hash"},
            null, null, null, null,
            {"tribe", "join", "", "", "tribe"},
            {"message", "send", "message", "to"},
            null,
            {"user", "location", "location", "tribes"},
            {"user", "token", "token", ""}
    };

    /** The server's base URL, without a trailing slash. */
    public static String endpoint = "http://localhost:8080";

    /**
     * Set this before execute; if it is left null, the reply is dropped.
     */
    public NetworkTaskInterface delegate;
    private final Context context;

    public NetworkTask(Context context) {
        this.context = context;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when no network is active at all.
        return info != null && info.isConnected();
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] must index a non-null row of CALLS; rows 1 to 4 and 7 are null.
        int code = Integer.parseInt(params[0]);
        String[] call = CALLS[code];
        JSONObject reply = new JSONObject();
        try {
            reply.put("object", call[0]).put("action", call[1]).put("request code", code);
            SharedPreferences prefs = context.getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);
            StringBuilder form = new StringBuilder();
            append(form, "username", prefs.getString("username", null));
            append(form, "cerificate", prefs.getString("cerificate", null));
            // Argument i takes the form name call[i+1], and arguments beyond the row are ignored.
            // For code 5, arguments one and two have empty names and are skipped, and the third
            // goes out as "tribe".
            for (int i = 1; i < params.length && i + 1 < call.length; i++) {
                if (!call[i + 1].isEmpty())
                    append(form, call[i + 1], params[i]);
            }

            // These defaults are used as they are when offline, giving status 9090 and an empty
            // response besides the object, action and code.
            int status = NO_CONNECTION;
            String body = "{}";
            if (isNetworkAvailable(context)) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "/api/" + call[0] + "/" + call[1]).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(form.toString().getBytes("UTF-8"));
                    }
                    status = conn.getResponseCode();
                    // Codes of 400 and up carry their body in the error stream.
                    body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                } catch (IOException e) {
                    Log.w(TAG, "No connection to " + endpoint + ": " + e);
                    status = NO_CONNECTION;
                }
            }
            // A body that starts with "{" but is not valid JSON throws after the status is stored,
            // so the reply has a status but no response.
            reply.put("status", status).put("response", new JSONObject(body));
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.toString());
        }
        return reply.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread.
        if (delegate != null)
            delegate.networkFinish(result);
    }

    private static void append(StringBuilder form, String name, String value) throws IOException {
        if (value == null)
            return;
        // Null values, such as a username never saved, are left out, and only pairs after the
        // first get a leading "&".
        form.append(form.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        String body = out.toString("UTF-8");
        // Any body not starting with "{", an empty one included, becomes an empty object so the
        // parse in doInBackground succeeds.
        return body.startsWith("{") ? body : "{}";
    }
}
