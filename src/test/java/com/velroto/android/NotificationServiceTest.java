/*
 * Robolectric tests of NotificationService, run with user handle "ME00001" and one nearby user,
 * FRIEND1, prepared before each test. They check a message notification's title, text, sound and
 * large icon. They check that its content intent leads through MainActivity to the sender's
 * UserDetailActivity. They also check the notification for an intersection in the Hiking tribe.
 * Nothing must be posted after the service is destroyed, for the user's own messages, or with the
 * notifyMessages switch off.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import greendao.NearbyUser;
import greendao.Tribe;
import greendao.UserMessage;

/**
 * NotificationService turns stored messages and intersections into system notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest extends ScreenCase {
    DBStorageManager storage;
    NearbyUser friend;
    ServiceController<NotificationService> service;

    @Before
    public void setUp() throws Exception {
        storage = DBStorageManager.getInstance(app);
        // Static state from other tests is cleared so it cannot leak in: MainActivity.instance and
        // UserDetailActivity.nearbyUser must start null for opens() to show that the tap set them.
        storage.setCurrentUserHandle("ME00001");
        ZokuApplication.pauseApplication();
        MainActivity.instance = null;
        UserDetailActivity.nearbyUser = null;
        GCMReceiverTest.newNotificationManager();
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // FRIEND1 is added after the service starts, so messages linked to it reach a running
        // service.
        friend = storage.addNearbyUser("FRIEND1", "00:11:22:33:44:55", -50, false);
    }

    @After
    public void tearDown() {
        // Each test ends with the service destroyed; the third test destroys it early and builds a
        // new one, which this destroys in turn.
        service.destroy();
    }

    List<Notification> posted() {
        // Every notification Robolectric's shadow notification manager has recorded.
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void eachMessageNotificationWithSoundOpensItsPerson() throws Exception {
        storage.addUserMessage(friend, "Coffee?", false, true, UserMessage.TYPE_INTERNET);
        drain();

        // One incoming message must give exactly one notification.
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("FRIEND1 sent you a message!", shadowOf(n).getContentTitle());
        assertEquals("Coffee?", shadowOf(n).getContentText());
        assertNotNull(n.sound);
        assertNotNull(n.getLargeIcon());

        NearbyUser surfer = storage.addNearbyUser("SURFER1", "00:11:22:33:44:66", -50, false);
        storage.addUserMessage(surfer, "Waves?", false, true, UserMessage.TYPE_INTERNET);
        drain();
        // After SURFER1's message the entry at index 0 must be SURFER1's, and the earlier one must
        // still lead to FRIEND1.
        Notification second = posted().get(0);
        opens(n, friend);
        opens(second, surfer);
    }

    private void opens(Notification n, NearbyUser person) {
        // The saved intent is the one wrapped by the pending intent. Launching MainActivity with
        // it must start UserDetailActivity for that person.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        start(UserDetailActivity.class, main);
        assertEquals(person.getId(), UserDetailActivity.nearbyUser.getId());
    }

    @Test
    public void intersectionInAlertingTribeIsNotified() throws Exception {
        Tribe hiking = GCMReceiverTest.hiking();
        storage.addTribe(hiking);
        // Linking FRIEND1 to the stored tribe is the intersection; the notification text names the
        // tribe.
        storage.addTribe(friend, hiking);
        drain();

        assertEquals(1, posted().size());
        assertEquals("A user in the Hiking tribe is nearby!", shadowOf(posted().get(0)).getContentText());
    }

    @Test
    public void aDestroyedServiceNotifiesNoMoreAndARecreatedOneOnce() throws Exception {
        service.destroy();
        // With the service destroyed, a stored message must post nothing, so listening stops on
        // destroy.
        storage.addUserMessage(friend, "Coffee?", false, true, UserMessage.TYPE_INTERNET);
        drain();
        assertTrue(posted().isEmpty());

        // Only create() is run, with no start command; creation alone must be enough to post one
        // notification.
        service = Robolectric.buildService(NotificationService.class).create();
        storage.addUserMessage(friend, "Tea?", false, true, UserMessage.TYPE_INTERNET);
        drain();
        assertEquals(1, posted().size());
    }

    @Test
    public void ownMessagesAndSwitchedOffNotificationsPostNothing() throws Exception {
        // Unlike the other messages, this one passes true as the third argument and must post
        // nothing.
        storage.addUserMessage(friend, "Mine", true, true, UserMessage.TYPE_INTERNET);
        drain();
        assertTrue(posted().isEmpty());

        MainActivity main = startMain();
        // Switches notifyMessages off on the Options page of a live MainActivity before the next
        // message arrives.
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof OptionsFragment)
                ((SwitchPreference) ((PreferenceFragment) f).findPreference("notifyMessages")).setChecked(false);
        storage.addUserMessage(friend, "Theirs", false, true, UserMessage.TYPE_INTERNET);
        drain();
        assertTrue(posted().isEmpty());
    }
}
