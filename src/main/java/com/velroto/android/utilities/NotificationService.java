/*
 * Runs as an Android service that turns database changes into alerts. On creation it subscribes
 * two callbacks through the storage manager, one for messages and one for nearby tribe data, and
 * fetches the shared sound helper and the system notification manager. Each callback looks up the
 * changed row and passes a title, text and action label to onUpdate. onUpdate either just plays
 * the message sound when that user's detail screen is in front, or posts a notification for
 * inserts. The static notifier is shared with cancelMessageNotification and cleared in onDestroy,
 * after the callbacks are unsubscribed.
 */
package com.velroto.android.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velroto.android.MainActivity;
import com.velroto.android.R;
import com.velroto.android.UserDetailActivity;
import com.velroto.android.ZokuApplication;

import greendao.NearbyUserTribeData;
import greendao.UserMessage;

public class NotificationService extends Service {


    /**
     * Returned from onBind so clients in the same process can reach this object through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Static so cancelMessageNotification can use it without a service reference; null before
     * onCreate and after onDestroy.
     */
    public static android.app.NotificationManager notifier;
    public static String MESSAGE_ACTION = "Message_Notification";
    private android.app.NotificationManager mNM;

    private final String TAG = "LOCAL SERVICE";
    public class LocalBinder extends Binder {
        NotificationService getService() {
            // Return this instance of LocalService so clients can call public methods
            return NotificationService.this;
        }
    }

    DBStorageManager storageManager;

    NotificationManager notificationManager;
    /**
     * Both kinds of alert are posted under MESSAGE_NOTIFICATION_ID, so a new one replaces the one
     * on screen; NEARBYUSER_NOTIFICATION_ID is only cancelled in onDestroy.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 0;
    public static final int NEARBYUSER_NOTIFICATION_ID = 1;
    public static final String CANCEL_NOTIF = "cancel notification";
    /**
     * Action-button labels: messages get REPLY_ACTION, tribe alerts get VISIT_ACTION.
     */
    public static final String REPLY_ACTION = "Reply";
    public static final String VISIT_ACTION = "See this user";

    @Override
    public void onCreate() {
        // Instatiate storage manager as well as other manager references
        storageManager = DBStorageManager.getInstance(this);
        // The callbacks live in fields so the same objects can be handed to unsubscribeFrom in
        // onDestroy.
        storageManager.subscribeTo(UpdateManager.Table.USERMESSAGE, onMessageUpdate);
        storageManager.subscribeTo(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
        notificationManager = NotificationManager.getInstance(getApplicationContext());
        notifier = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("NotificationService", "Received start id " + startId + ": " + intent);
        // RunInBackground defaults to true, so when no value is stored the service keeps running
        // after a restart.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);
        final Boolean inBackground = settings.getBoolean("RunInBackground", true);

        // A null intent means the system restarted the service
        if (intent == null && !inBackground) {
            this.stopSelf();
        }
        // START_STICKY makes the system recreate the service if it kills the process; an explicit
        // stopSelf above still ends it.
        return START_STICKY;
    }

    /**
     * Removes the shown message notification; does nothing before onCreate or after onDestroy.
     */
    public static void cancelMessageNotification(){
        if(null != notifier){
            notifier.cancel(MESSAGE_NOTIFICATION_ID);
        }
    }
    @Override
    public void onDestroy() {
        storageManager.unsubscribeFrom(UpdateManager.Table.USERMESSAGE, onMessageUpdate);
        storageManager.unsubscribeFrom(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
        // Clears both notification ids, then nulls the static field so later static calls skip the
        // cancel.
        notifier.cancel(MESSAGE_NOTIFICATION_ID);
        notifier.cancel(NEARBYUSER_NOTIFICATION_ID);
        notifier = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public UpdateManager.UpdateCallback onMessageUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long id, UpdateManager.Action action) {
            // Send a Notification when we receive a message in the background
            if (DBStorageManager.notifyMessages) {
                // A missing row, or a message the current user sent, produces nothing. The title
                // is built from the sender's display name, so a name X gives "X sent you a
                // message!".
                UserMessage message = storageManager.findMessageById(id);
                if (message != null && !message.getSentByCurrentUser()) {
                    onUpdate(action, message.getNearbyUserId(), storageManager.findUserById(message.getNearbyUserId()).getNotificationServiceDisplayName() + " sent you a message!", message.getText(), REPLY_ACTION);
                }
            }
        }
    };
    private UpdateManager.UpdateCallback onNearbyUserTribeDataUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long id, UpdateManager.Action action) {
            // Send a Notification when a user of an alerting tribe is nearby
            if (DBStorageManager.notifyTribeIntersections) {
                // Fires only for tribe data whose tribe has alerts switched on; a tribe named
                // Hikers gives "A user in the Hikers tribe is nearby!".
                NearbyUserTribeData tribeData = storageManager.findTribeDataById(id);
                if (tribeData != null && tribeData.getTribe().getAlert()){
                    onUpdate(action, tribeData.getNearbyUserId(), "New Intersection", "A user in the " + tribeData.getName() + " tribe is nearby!", VISIT_ACTION);
                }
            }
        }
    };

    /**
     * If UserDetailActivity is showing the user this update concerns and the app is not paused,
     * only the message sound plays, whatever the action. Otherwise only INSERT posts a
     * notification; UPDATE, DELETE and the other actions are ignored.
     */
    void onUpdate(UpdateManager.Action action, Long userId, String title, String text, String actionText) {
        if (UserDetailActivity.nearbyUser != null && ( UserDetailActivity.nearbyUser.getId().equals(userId)) && !ZokuApplication.isPaused()) {
            notificationManager.play(NotificationManager.SoundType.MESSAGE_RECEIVED);
        } else {
            if (action == UpdateManager.Action.INSERT) {
                if (action.equals(UpdateManager.Action.INSERT)) {
                    Intent intent = new Intent(this.getContext(), MainActivity.class);
                    intent.setAction(MESSAGE_ACTION);
                    // The request code below is userId.intValue(), which keeps only the low 32
                    // bits, so ids 1 and 4294967297 get the same code.
                    intent.putExtra("id",userId);

                    intent.putExtra(CANCEL_NOTIF, true);

                    // The user id is the request code, so each person's PendingIntent keeps its own
                    // extras. With FLAG_ONE_SHOT, and the same PendingIntent serving both the tap and
                    // the action button, it fires only once.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), userId.intValue(), intent, PendingIntent.FLAG_ONE_SHOT);
                    // Every notification type uses the message sound; this is null if the helper
                    // never loaded its sounds.
                    Uri sound = notificationManager.get(NotificationManager.SoundType.MESSAGE_RECEIVED);
                    int ARGB = Color.argb(255, 130, 0, 255);

                    // The action button reuses the content PendingIntent, so tapping either opens
                    // MainActivity with the same extras.
                    Notification.Action.Builder replyActionBuilder = new Notification.Action.Builder(R.drawable.ic_reply_white_24dp, actionText, resultPendingIntent);

                    // Auto-cancel removes the notification once it is tapped; vibration comes from
                    // the system default, while the sound and the purple LED are set explicitly.
                    Notification notif = new Notification.Builder(this.getContext())
                            .setSmallIcon(R.drawable.newzokuicon)
                            .setLargeIcon(NotificationManager.largeIcon)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSound(sound)
                            .setLights(ARGB, NotificationManager.LED_NOTIF_ON_DURATION, NotificationManager.LED_NOTIF_OFF_DURATION)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setShowWhen(false)
                            .addAction(replyActionBuilder.build())
                            .build();

                    // onDestroy clears the static field, so it is read once and fetched again here.
                    android.app.NotificationManager manager = notifier;
                    if (null == manager) {
                        manager = notifier = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    }
                    manager.notify(MESSAGE_NOTIFICATION_ID, notif);
                }
            }
        }
    }
    public Context getContext() {
        return this;
    }
}
