/*
 * Robolectric tests that hand GCMReceiver push messages through push(), which starts the receiver
 * as a service with the message's fields as string extras. Alerts are checked in two cases. While
 * the app is paused they become system notifications, read back through posted(). While a screen
 * is showing they are queued on ZokuApplication. Chat and location pushes are checked through the
 * users, messages and tribes they leave in DBStorageManager, plus the banner, vibration and detail
 * screen a chat message brings up.
 */
package com.velroto.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.NotificationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import greendao.NearbyUser;
import greendao.Tribe;
import greendao.UserMessage;

/**
 * Messages the push service hands to GCMReceiver: an Intent whose extras are the message's data.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest extends ScreenCase {
    /**
     * The shared store, given the current user's handle before each test.
     */
    DBStorageManager storage;

    @Before
    public void setUp() {
        storage = DBStorageManager.getInstance(app);
        storage.setCurrentUserHandle("ME00001");
    }

    /**
     * data alternates key and value, so push("a", "1", "b", "2") adds the extras a=1 and b=2. An
     * odd count throws when data[i + 1] runs past the end. Every push also carries from=server.
     */
    static void push(String... data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GCMReceiver.class).putExtra("from", "server");
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        // create followed by startCommand, with flags 0 and start id 1, runs the receiver once for
        // this intent.
        Robolectric.buildService(GCMReceiver.class, intent).create().startCommand(0, 1);
    }

    /** A tribe as the server describes it; alerts are on. */
    static Tribe hiking() throws Exception {
        // Its _id becomes the tribe's global id, which the location test later finds as hike01.
        return new Tribe(new JSONObject("{\"_id\":\"hike01\",\"name\":\"Hiking\",\"uuid\":\"29b1dca8-73df-4ef1-9eb2-87dd23a8b6c5\",\"fields\":[\"Trail\"]}"));
    }

    /** The next NotificationManager is made anew, with a sound the media player stand-in can play. */
    static void newNotificationManager() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registers 500 ms of media for the sound resource so the media player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.user_connection_sound)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The static instance field is nulled through reflection so the next manager is built
        // fresh, after the media above exists.
        Field instance = NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    List<Notification> posted() {
        // Reads back every notification posted to the system notification service.
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void alertWithLinkWhilePausedIsNotifiedThenShownWithItsButtons() throws Exception {
        // While the app is paused, the alert goes to the system as one notification titled with
        // alert_title.
        ZokuApplication.pauseApplication();
        push("alert_title", "News", "alert_message", "A new tribe", "button1", "Later", "button2", "Open", "url", "http://127.0.0.1/news");

        assertEquals(1, posted().size());
        assertEquals("News", shadowOf(posted().get(0)).getContentTitle());

        // Opening the main screen then shows the held alert as a dialog, with button1 as the
        // neutral button and the positive button opening the url.
        MainActivity main = startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(dialog).getTitle());
        assertEquals("A new tribe", shadowOf(dialog).getMessage());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A pending layout pass holds back the dialog's click message until the clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Other activities may have started first, so the loop skips them until it finds the
        // ACTION_VIEW intent; if there is none, started becomes null and the test fails.
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals(Uri.parse("http://127.0.0.1/news"), started.getData());
    }

    @Test
    public void eachNotifiedAlertOpensWithItsOwnTitleAndItsOkayDismissesIt() throws Exception {
        ZokuApplication.pauseApplication();
        push("alert_title", "First", "alert_message", "one");
        push("alert_title", "Second", "alert_message", "two");

        assertEquals(2, posted().size());
        // A copy is iterated because acting on a notification removes it from posted().
        for (Notification alert : new ArrayList<>(posted())) {
            assertEquals(shadowOf(alert).getContentTitle(), shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("title"));
            // Action 0 is the okay action; sending it starts a service, and that intent is run
            // through a new GCMReceiver, which dismisses the notification.
            alert.actions[0].actionIntent.send();
            Robolectric.buildService(GCMReceiver.class, shadowOf((Application) app).getNextStartedService()).create().startCommand(0, 1);
        }
        assertTrue(posted().isEmpty());
    }

    @Test
    public void plainAlertWhileOnScreenIsQueuedWithoutSystemNotification() throws Exception {
        startMain();
        push("alert_title", "Hello", "alert_message", "Welcome");

        assertTrue(posted().isEmpty());
        // Only a title and a message were pushed; the queued entry holds them first, and its last
        // three slots are null.
        assertArrayEquals(new String[] {"Hello", "Welcome", null, null, null}, ((ZokuApplication) app).getFromQueue());
    }

    @Test
    public void chatMessageIsStoredBannerShownAndSoundPlayed() throws Exception {
        newNotificationManager();
        MainActivity.instance = null;
        MainActivity main = startMain();
        push("handle", "FRIEND1", "message", "Hello from afar");

        NearbyUser friend = storage.findUserByHandle("FRIEND1");
        List<UserMessage> messages = friend.getMessages();
        assertEquals(1, messages.size());
        UserMessage message = messages.get(0);
        assertEquals("Hello from afar", message.getText());
        assertFalse(message.getSentByCurrentUser());
        assertEquals(UserMessage.TYPE_INTERNET, message.getType());
        // A push from an unknown handle creates that user, and the one stored message counts as
        // unread.
        assertEquals(1, friend.getMessagesUnreadCount());

        View banner = main.findViewById(R.id.layout_main_notification);
        // The banner and the 500 ms vibration appear later on the main looper, so the test waits
        // for them instead of checking at once.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        TextView text = (TextView) banner.findViewById(R.id.button_notification);
        assertTrue(text.getText().toString().contains("Hello from afar"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor(() -> shadowOf(vibrator).getMilliseconds() == 500);

        text.performClick();
        // Tapping the banner opens the sender's detail screen, with the message among its views.
        UserDetailActivity detail = start(UserDetailActivity.class, main);
        assertEquals(friend.getId(), UserDetailActivity.nearbyUser.getId());
        assertTrue(shows(detail.findViewById(R.id.layout_messages), "Hello from afar"));
    }

    @Test
    public void chatMessageFromSomeoneNewIsStoredWhileNoScreenIsOpen() throws Exception {
        // No screen is started first, and the message must still be stored.
        push("handle", "FRIEND2", "message", "Are you near?");

        assertEquals("Are you near?", storage.findUserByHandle("FRIEND2").getMessages().get(0).getText());
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; a view that is
     * neither a TextView nor a ViewGroup ends its branch.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    @Test
    public void locationStoresThePersonInRangeWithTheSharedTribes() throws Exception {
        startMain();
        Tribe hiking = hiking();
        storage.addTribe(hiking);

        // Of the two tribe ids only hike01 is stored, so the unknown one is dropped and the hiker
        // ends up with one tribe.
        push("user", "HIKER01", "tribes", "[\"unknown\",\"hike01\"]");

        NearbyUser hiker = storage.findUserByHandle("HIKER01");
        assertTrue(hiker.getInRange());
        assertEquals(1, hiker.getTribes().size());
        assertEquals("hike01", hiker.getTribes().get(0).getGlobalId());

        // A tribe list that cannot be read leaves a trace.
        push("user", "HIKER02", "tribes", "hike01");
        // The bare string hike01 is not a JSON array, so the newest log entry under the GCM
        // Receiver tag must be an error.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GCM Receiver");
        assertEquals(Log.ERROR, logs.get(logs.size() - 1).type);
    }
}
