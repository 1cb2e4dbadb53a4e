/*
 * Sends the saved messaging token to the server through a NetworkTask with request code 9. When
 * the task calls back with its JSON reply, it records whether the server answered status 200,
 * marks the registration done on success, broadcasts REGISTRATION_COMPLETE to local listeners and
 * stops itself.
 */
package com.velroto.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velroto.android.http.NetworkTask;
import com.velroto.android.http.NetworkTaskInterface;
import com.velroto.android.utilities.DBStorageManager;

import org.json.JSONObject;

/**
 * Sends the messaging token to the server (action 9). Once the server has it, the registration is
 * complete, so later starts of MainActivity skip it. Either way, listeners hear that it ended.
 */
public class RegistrationIntentService extends Service implements NetworkTaskInterface {
    private static final String TAG = "RegIntentService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NetworkTask netTask = new NetworkTask(this);
        netTask.delegate = this;
        Log.d(TAG, "About to execute ACTION_GCM_TOKEN");
        // Row 9 of NetworkTask's table names only the first argument, so the token goes out as
        // "token" and the third argument is dropped. A null token is left out of the form
        // altogether.
        netTask.execute(Integer.toString(9), ZokuFirebaseInstanceIDService.refreshedToken, "dummy");
        return START_NOT_STICKY;
    }

    @Override
    public void networkFinish(String output) {
        boolean sent = false;
        try {
            // A reply with status NO_CONNECTION, any other code, or no status at all leaves sent
            // false.
            sent = new JSONObject(output).getInt("status") == 200;
        } catch (Exception e) {
            Log.e(TAG, "Bad reply to the token request: " + output);
        }
        // This is written on failure too, so a failed attempt clears an earlier true.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(MessagingPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        if (sent) {
            // This is only ever set true here, so this service never clears a finished
            // registration.
            getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE).edit()
                    .putBoolean(DBStorageManager.KEY_REGISTRATION, true).apply();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MessagingPreferences.REGISTRATION_COMPLETE));
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
