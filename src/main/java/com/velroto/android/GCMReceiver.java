package com.velroto.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.DBStorageManager;

import greendao.NearbyUser;
import greendao.Tribe;
import greendao.UserMessage;

import java.util.Random;

import org.json.JSONArray;

/**
 * Handles incoming cloud messages. An alert is queued and possibly shown as a notification.
 * Anything else is read as a chat message or as a user's tribe list.
 */
public class GCMReceiver extends GcmListenerService {
    private static final String TAG = "GCM Receiver";

    private NotificationManager mNM;
    private DBStorageManager storageManager;
    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        storageManager = DBStorageManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i(TAG, "MESSAGE RECEIVED");
        // The Okay action of a posted alert dismisses that alert's notification.
        if (data.containsKey("NOTIFICATION_ID")) {
            mNM.cancel(data.getInt("NOTIFICATION_ID"));
            return;
        }

        boolean notified = false;
        // Random notification id, so a new alert posted with notify() does not normally replace an
        // earlier one.
        int id = (new Random()).nextInt();
        try {
            String alert_title = data.getString("alert_title");
            String alert_message = data.getString("alert_message");
            String button_one = null, button_two = null;
            String url = null;
            try {
                button_one = data.getString("button1");
            } catch(Exception e) {}
            try {
                button_two = data.getString("button2");
            } catch(Exception e) {}
            try {
                url = data.getString("url");
            } catch(Exception e) {}

            // Anything that is not an alert leaves notified false and is read again by the message
            // and location branch below.
            if (alert_title != null || alert_message != null || url != null || button_two != null || button_one != null) {
                // queued entry: title, message, button1, button2, url
                String[] queuedAlert = new String[5];
                Intent startActivityIntent = new Intent(this, MainActivity.class);
                startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // In every branch, slots 2 to 4 end up holding button1, button2 and url as
                // received, with absent values left null.
                if (url != null) {
                    queuedAlert[2] = button_one;
                    queuedAlert[3] = button_two;
                    queuedAlert[4] = url;
                } else if (button_two != null) {
                    queuedAlert[2] = button_one;
                    queuedAlert[3] = button_two;
                    queuedAlert[4] = null;
                } else if (button_one != null) {
                    queuedAlert[2] = button_one;
                    queuedAlert[3] = null;
                    queuedAlert[4] = null;
                }
                ZokuApplication mApplication = (ZokuApplication)getApplicationContext();
                queuedAlert[0] = alert_title;
                queuedAlert[1] = alert_message;
                Log.i(TAG, "adding to notifications" + queuedAlert[0] + queuedAlert[1]);
                // The alert is queued whether or not a system notification is posted below.
                mApplication.addToQueue(queuedAlert);
                startActivityIntent.putExtra("title", alert_title);
                startActivityIntent.putExtra("message", alert_message);
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), id, startActivityIntent, 0);
                Intent caIntent = new Intent(this, GCMReceiver.class);
                caIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                caIntent.putExtra("NOTIFICATION_ID", id);
                PendingIntent cancelAction = PendingIntent.getService(this, id, caIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                ZokuApplication application = (ZokuApplication) getApplication();
                // The system notification is posted only when isPaused() returns true. Otherwise
                // notified stays false and the fallback branch also runs on this bundle.
                boolean appPaused = application.isPaused();

                if (appPaused) {
                    Notification notif = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.newzokuicon)
                            .setContentTitle(alert_title)
                            .setContentText(alert_message)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .addAction(R.drawable.ic_check_circle_black_24dp, "Okay", cancelAction)
                            .build();
                    //Notify
                    NotificationManager ntfMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    ntfMgr.notify(id, notif);

                    notified = true;
                }
            }
        } catch(Exception e) {}

        if (!notified) {
            String from_handle = data.getString("handle");
            String msg = data.getString("message");
            try {
                // "handle" plus "message" is a chat message. Otherwise "user" plus "tribes" is a
                // user's tribe list, given as a JSON array of tribe global ids.
                if (from_handle != null && msg != null) {
                    Log.i(TAG, "message from: " + from_handle);
                    NearbyUser user = findUserByHandle(from_handle);
                    storageManager.addUserMessage(user, msg, false, true, UserMessage.TYPE_INTERNET);
                } else {
                    String user = data.getString("user");
                    String tribes = data.getString("tribes");
                    if (user != null && tribes != null) {
                        Log.i(TAG, "location of: " + user);
                        NearbyUser n_user = findUserByHandle(user);
                        n_user.setDates();

                        // Example: ["a","b"] links the user to both tribes when this app has
                        // them; tribes it does not have are skipped, and an empty array links
                        // none. Malformed JSON throws and is logged by the catch below.
                        JSONArray js = new JSONArray(tribes);
                        for (int n = 0; n < js.length(); n++) {
                            Tribe tr = storageManager.findTribeByGlobalId(js.getString(n));
                            if (tr != null)
                                storageManager.addTribe(n_user, tr);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not store the pushed message", e);
            }
        }
    }
    /**
     * Returns the stored user for the handle. If there is none, it adds one with RSSI 1 and
     * registers it with the scanned-device list, when a Bluetooth controller exists.
     */
    NearbyUser findUserByHandle(String handle) {
        NearbyUser user = storageManager.findUserByHandle(handle);
        if (user == null) {
            BluetoothConstants.dbLog(BluetoothConstants.L.w, TAG, "Adding new user in onMessageReceived");
            user = storageManager.addNearbyUser(handle, "", 1, false);
            user.setRssi(1);
            // No screen has bound the Bluetooth service yet when a push starts the app.
            if (BluetoothActivity.btController != null)
                BluetoothActivity.btController.AddUnadvertisedUserToScannedDevices(user, null);
        }

        return user;
    }
}
