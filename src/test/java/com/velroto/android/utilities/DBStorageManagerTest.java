/*
 * Tests DBStorageManager under Robolectric as a store for tribes, nearby users, their per-tribe
 * data, messages and contacts. Covered cases include reloading after a reopen, pruning, the three
 * resets, scan-count decay, update callbacks and notification banners. setUp cleans up whatever
 * manager getInstance() returns before fetching one bound to the test application, and tearDown
 * restores the static decay delay and cleans up again. Helpers build server-style tribes, add an
 * "Everyone" tribe, reopen the database, fill one row of each kind and count rows across all seven
 * DAOs. The tests share state only through that singleton and the static fields they change.
 */
package com.velroto.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velroto.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import greendao.Contact;
import greendao.CurrentUser;
import greendao.CurrentUserTribeData;
import greendao.NearbyUser;
import greendao.NearbyUserTribeData;
import greendao.Tribe;
import greendao.UserMessage;

/**
 * The data model through DBStorageManager, as the screens and the Bluetooth layer call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DBStorageManagerTest {
    /**
     * One day in milliseconds, 86,400,000; the pruning test backdates users by 6 * DAY and 8 *
     * DAY.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    Application app;
    /**
     * The manager under test; reopen() and some tests replace it with a newly fetched instance.
     */
    DBStorageManager storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleaning up the existing instance first keeps a manager left over from an earlier test
        // from being handed back unchanged.
        DBStorageManager.getInstance().cleanUp();
        storage = DBStorageManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // DECREMENT_DELAY is static, so the 10 ms set by the decay test would otherwise carry into
        // later tests.
        NearbyUser.DECREMENT_DELAY = 1000;
        storage.cleanUp();
    }

    /** A tribe as the server sends it. */
    static Tribe tribe(String name, String type, String uuid2, String fields) throws Exception {
        // Builds the JSON by concatenation with single-quoted values, which org.json's lenient
        // parser accepts; the name drives _id and url_alias, so "Hiking" gets "id-Hiking" and
        // "hiking", and fields is inserted as a raw array literal.
        return new Tribe(new JSONObject("{uuid:'" + UUID.randomUUID() + "', uuid2:'" + uuid2 + "', name:'" + name
                + "', _id:'id-" + name + "', url_alias:'" + name.toLowerCase() + "', type:'" + type
                + "', sideA:'A', sideB:'B', fields:" + fields + ", fields2:[]}"), true);
    }

    Tribe everyone() throws Exception {
        // One-sided with an empty uuid2 and no fields; most tests use it as the tribe a nearby
        // user joins.
        Tribe everyone = tribe("Everyone", "one-sided", "", "[]");
        storage.addTribe(everyone);
        return everyone;
    }

    /** Closes the database as the app does and opens it again in a new manager. */
    void reopen() {
        // Both steps are needed: the old manager is cleaned up before a new one is fetched and
        // loads from the stored rows.
        storage.cleanUp();
        storage = DBStorageManager.getInstance(app);
    }

    @Test
    public void addTribeStoresTheTribeWithItsOwnTribeData() throws Exception {
        // Loads the list before anything is added, so the later assertion checks that additions
        // still appear, in insertion order.
        storage.getTribes(); // the tribe store listed the joined tribes first
        Tribe tickets = tribe("Tickets", "two-sided", UUID.randomUUID().toString(), "['Event','Qty','Price']");
        Tribe hiking = tribe("Hiking", "one-sided", "", "['Trail']");
        Tribe coffee = tribe("Coffee", "one-sided", "", "['Drink']");
        storage.addTribe(tickets);
        storage.addTribe(hiking);
        storage.addTribe(coffee);

        CurrentUserTribeData data = tickets.getCurrentUserTribeData();
        assertEquals(tickets.getId(), data.getTribeId());
        // Three fields give three empty status strings, stored as a JSON array string.
        assertEquals("[\"\",\"\",\"\"]", data.getStatusArray());
        assertTrue(storage.verifyDB());
        assertEquals(Arrays.asList(tickets, hiking, coffee), storage.getTribes());
        // assertSame: lookups by uuid, global id and url suffix return the very objects that were
        // added.
        assertSame(tickets, storage.findTribeByUuid(tickets.getUuidString()));
        assertSame(hiking, storage.findTribeByGlobalId("id-Hiking"));
        assertSame(coffee, storage.findTribeByUrlSuffix("coffee"));
    }

    @Test
    public void twoSidedTribeAdvertisesItsOwnSideAndScansTheOther() throws Exception {
        // uuid2 is uppercase here, but both expected strings are lowercase: sideA is the tribe's
        // own uuid lowercased, sideB is uuid2 lowercased.
        Tribe tickets = tribe("Tickets", "two-sided", "E14C64E5-E6AB-4567-BF29-DCCC2C5081AA", "[]");
        String sideA = tickets.getUuidString().toLowerCase();
        String sideB = "e14c64e5-e6ab-4567-bf29-dccc2c5081aa";
        // Selecting side B advertises uuid2 and scans for the tribe's own uuid; deselecting swaps
        // the two back.
        tickets.setSideBSelected(true);
        assertEquals(sideB, tickets.getAdvertiseUuidString());
        assertEquals(sideA, tickets.getScanUuidString());
        tickets.setSideBSelected(false);
        assertEquals(sideA, tickets.getAdvertiseUuidString());
        assertEquals(sideB, tickets.getScanUuidString());

        Tribe hiking = tribe("Hiking", "one-sided", "", "[]");
        // A one-sided tribe advertises and scans the same uuid it reports.
        assertEquals(hiking.getUuidString(), hiking.getScanUuidString());
        assertEquals(hiking.getUuidString(), hiking.getAdvertiseUuidString());
    }

    @Test
    public void nearbyUserWithTribeDataIsListedInRange() throws Exception {
        Tribe everyone = everyone();
        NearbyUser user = storage.addNearbyUser("abcDefg", "AA:BB:CC:DD:EE:FF", -50, false);
        NearbyUserTribeData data = storage.addTribe(user, everyone);

        // Adding the same user and tribe again returns the existing data object instead of a
        // second one.
        assertSame(data, storage.addTribe(user, everyone));
        assertEquals(user.getId(), data.getNearbyUserId());
        assertSame(everyone, data.getTribe());
        assertEquals(Arrays.asList(everyone), user.getTribes());
        assertEquals(Arrays.asList(data), everyone.getNearbyUserTribeData());
        assertEquals(Arrays.asList(user), storage.getNearbyUsersInRange());
        assertEquals(Arrays.asList(user), storage.getNearbyUsersInRangeWithinMemory());
        // A user that was just added reports proximity 0.
        assertEquals(0, user.getProximity());
    }

    @Test
    public void tribeDataOfADeletedUserIsNotLoaded() throws Exception {
        NearbyUser user = storage.addNearbyUser("abcDefg", "AA:BB:CC:DD:EE:FF", -50, false);
        storage.addTribe(user, everyone());
        // Deletes only the user row through its DAO, bypassing removeNearbyUser, so after the
        // reload the tribe data that pointed at it must be skipped both by the query and by the
        // in-memory list.
        storage.nearbyUserDao.delete(user);
        storage.cleanUp();
        storage = DBStorageManager.getInstance(app);
        assertTrue(storage.getNearbyUserTribeData().isEmpty());
        assertTrue(storage.nearbyUserTribeData.isEmpty());
    }

    @Test
    public void scanCountDecayMarksALostUserOutOfRange() throws Exception {
        // A 10 ms delay makes decay fast; the loop polls every 20 ms, for up to five seconds,
        // until the lost user leaves the in-range list.
        NearbyUser.DECREMENT_DELAY = 10;
        NearbyUser lost = storage.addNearbyUser("lostOne", "AA:BB:CC:DD:EE:FF", -70, false);
        // A handle starting with "*" and an empty address give a user that reports itself as a
        // ghost and, per the assertions, stays in range while the other decays.
        NearbyUser ghost = storage.addNearbyUser("*GGGGG8", "", -10, false);
        storage.startScanCountDecay();
        long end = System.currentTimeMillis() + 5000;
        while (storage.getNearbyUsersInRange().contains(lost) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Stopping decay before asserting keeps the scheduled task from changing proximity during
        // the checks.
        storage.stopScanCountDecay();

        assertEquals(Arrays.asList(ghost), storage.getNearbyUsersInRange());
        // The user that dropped out ends at proximity 3.
        assertEquals(3, lost.getProximity());
        assertTrue(ghost.isGhost());
    }

    @Test
    public void removeNearbyUserRemovesItsTribeDataAndMessages() throws Exception {
        Tribe everyone = everyone();
        NearbyUser user = storage.addNearbyUser("abcDefg", "AA:BB:CC:DD:EE:FF", -50, false);
        NearbyUserTribeData data = storage.addTribe(user, everyone);
        UserMessage message = storage.addUserMessage(user, "hi", false, true, UserMessage.TYPE_BLUETOOTH);

        storage.removeNearbyUser(user);

        // All three lookups come back null: removeNearbyUser takes the user's tribe data and
        // messages with it.
        assertNull(storage.findUserByHandle("abcDefg"));
        assertNull(storage.findTribeDataById(data.getId()));
        assertNull(storage.findMessageById(message.getId()));
    }

    @Test
    public void messagesKeepTheirOrderAndOnlyTheLastIsLastInRow() throws Exception {
        NearbyUser user = storage.addNearbyUser("abcDefg", "", 1, false);
        UserMessage first = storage.addUserMessage(user, "one", false, true, UserMessage.TYPE_INTERNET);
        UserMessage second = storage.addUserMessage(user, "two", true, false, UserMessage.TYPE_INTERNET);

        // The second message of a user gets message id 1.
        assertEquals(1, second.getMessageId());
        assertEquals(Arrays.asList(first, second), user.getMessages());
        assertSame(second, storage.findMessageById(second.getId()));
        // Adding a message clears the last-in-row flag of the one before it, so only the newest
        // keeps it.
        assertFalse(first.getLastMessageInRow());
        assertTrue(second.getLastMessageInRow());
        assertEquals(2, user.getMessagesUnreadCount());
    }

    @Test
    public void addContactReplacesTheEarlierContactOfThatUser() throws Exception {
        NearbyUser user = storage.addNearbyUser("abcDefg", "", 1, false);
        // With no contact, the display name falls back to the handle.
        assertEquals("abcDefg", user.getDisplayName());
        storage.addContact(user, "Ann", null);
        // Adding Bob replaces Ann, so the store holds one contact and the user's display name
        // becomes "Bob".
        Contact bob = storage.addContact(user, "Bob", null);

        assertEquals(Arrays.asList(bob), storage.getContacts());
        assertSame(bob, user.getContact());
        assertEquals("Bob", user.getDisplayName());
    }

    @Test
    public void reopeningFindsEverythingAgainRelinked() throws Exception {
        Tribe everyone = everyone();
        NearbyUser user = storage.addNearbyUser("abcDefg", "AA:BB:CC:DD:EE:FF", -50, false);
        storage.addTribe(user, everyone);
        storage.addUserMessage(user, "one", false, true, UserMessage.TYPE_BLUETOOTH);
        storage.addUserMessage(user, "two", true, true, UserMessage.TYPE_BLUETOOTH);
        // Kept to prove that reloading reuses the stored current user instead of creating a second
        // one.
        Long me = storage.currentUser.getId();

        // Reopening twice checks that a second reload neither duplicates the current user nor
        // loses any links.
        reopen();
        reopen();

        assertEquals(me, storage.currentUser.getId());
        assertEquals(1, storage.currentUserDao.count());
        Tribe tribe = storage.findTribeByGlobalId("id-Everyone");
        // After a reload the tribe is a new object, so the identity checks below test that loaded
        // rows are linked to each other again.
        assertNotSame(everyone, tribe);
        assertSame(tribe, tribe.getCurrentUserTribeData().getTribe());
        NearbyUser again = storage.findUserByHandle("abcDefg");
        assertEquals(Arrays.asList(tribe), again.getTribes());
        NearbyUserTribeData data = storage.findTribeDataByTribe(again, tribe);
        assertEquals(Arrays.asList(data), tribe.getNearbyUserTribeData());
        List<UserMessage> messages = again.getMessages();
        assertEquals("one", messages.get(0).getText());
        assertFalse(messages.get(0).getLastMessageInRow());
        assertTrue(messages.get(1).getLastMessageInRow());
        assertEquals(2, again.getMessagesUnreadCount());
        // Reloaded users start out of range.
        assertFalse(again.getInRange());
    }

    @Test
    public void reopeningPrunesUsersUnseenForAWeek() throws Exception {
        Tribe everyone = everyone();
        NearbyUser old = storage.addNearbyUser("oldUser", "AA", -50, false);
        NearbyUser recent = storage.addNearbyUser("newUser", "BB", -50, false);
        NearbyUserTribeData oldData = storage.addTribe(old, everyone);
        // 8 days is past the pruning age and 6 days is not; the in-memory list already leaves out
        // the older user before the reopen.
        old.setInRangeDate(new Date(System.currentTimeMillis() - 8 * DAY));
        recent.setInRangeDate(new Date(System.currentTimeMillis() - 6 * DAY));
        storage.update(old);
        storage.update(recent);
        assertEquals(Arrays.asList(recent), storage.getNearbyUsersInRangeWithinMemory());

        reopen();

        // The reopen deleted the old user and its tribe data and kept the recent one.
        assertNull(storage.findUserByHandle("oldUser"));
        assertNull(storage.findTribeDataById(oldData.getId()));
        assertNotNull(storage.findUserByHandle("newUser"));
    }

    @Test
    public void aTribeKeepsTheNearbyUserItBelongsTo() throws Exception {
        everyone();
        NearbyUser user = storage.addNearbyUser("abcDefg", "AA", -50, false);
        Tribe tribe = storage.findTribeByGlobalId("id-Everyone");
        // Stores the user's id on the tribe row; clearing it in memory and refreshing from the DAO
        // proves it was written.
        tribe.setTribeId(user.getId());
        storage.update(tribe);
        tribe.setTribeId(null);
        storage.tribeDao.refresh(tribe);
        assertEquals(user.getId(), tribe.getTribeId());

        reopen();
        Tribe again = storage.findTribeByGlobalId("id-Everyone");
        assertEquals(user.getId(), again.getTribeId());
        // The user never joined through addTribe, so the tribe is linked to it only through the
        // stored tribe id.
        assertEquals(Arrays.asList(again), storage.findUserByHandle("abcDefg").getTribes());
    }

    @Test
    public void aHandleStoredTwiceIsFoundAndNotAddedAgain() throws Exception {
        NearbyUser first = storage.addNearbyUser("abcDefg", "AA", -50, false);
        // A second row with the same handle, inserted straight through the DAO.
        NearbyUser twin = new NearbyUser();
        twin.setHandle("abcDefg");
        twin.setInRange(true);
        storage.nearbyUserDao.insert(twin);

        // Both the lookup and addNearbyUser return the first user, and no third row is inserted,
        // so the count stays at 2.
        assertSame(first, storage.findUserByHandle("abcDefg"));
        assertSame(first, storage.addNearbyUser("abcDefg", "AA", -50, false));
        assertEquals(2, storage.nearbyUserDao.count());
    }

    @Test
    public void initAgainLeavesOneScanCountDecayRunning() throws Exception {
        storage.startScanCountDecay();
        ScheduleManager first = storage.scanDecayManager;
        // Calling init again must stop the decay manager started before it and leave a new one
        // running; the loop waits up to two seconds for the first to stop.
        storage.init(app);
        long end = System.currentTimeMillis() + 2000;
        while (first.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(first.isRunning());
        assertTrue(storage.scanDecayManager.isRunning());
    }

    @Test
    public void aCallbackSubscribingDuringAnAlertLetsTheOthersRun() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        storage.subscribeTo(UpdateManager.Table.TRIBE, new UpdateManager.UpdateCallback() {
            // Re-subscribes itself while the alert is being delivered; the second callback must
            // still be reached.
            @Override protected void run(long id, UpdateManager.Action action) { storage.subscribeTo(UpdateManager.Table.TRIBE, this); }
        });
        storage.subscribeTo(UpdateManager.Table.TRIBE, new UpdateManager.UpdateCallback() {
            @Override protected void run(long id, UpdateManager.Action action) { ran.countDown(); }
        });
        storage.alertUpdate(UpdateManager.Table.TRIBE, 1, UpdateManager.Action.UPDATE);
        // Waits up to five seconds rather than assuming the callback ran before alertUpdate
        // returned.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void anUnsetInviteFlagAndAOneLetterHandleRead() throws Exception {
        // With bypassInvite off, a row inserted with no invite flag set must read as false.
        DBStorageManager.bypassInvite = false;
        CurrentUserTribeData data = new CurrentUserTribeData();
        storage.currentUserTribeDataDao.insert(data);
        assertFalse(data.getHasInvited());

        CurrentUser me = new CurrentUser();
        me.setHandle("A");
        // A one-letter handle gives that letter as the initials.
        assertEquals("A", me.getInitials());
    }

    long rows() {
        // Total rows across all seven DAOs, used to check what each reset leaves behind.
        return storage.currentUserDao.count() + storage.tribeDao.count() + storage.currentUserTribeDataDao.count()
                + storage.nearbyUserDao.count() + storage.nearbyUserTribeDataDao.count()
                + storage.userMessageDao.count() + storage.contactDao.count();
    }

    void fill() throws Exception {
        // One user with tribe data in Everyone, one message and one contact, so every DAO has a
        // row.
        NearbyUser user = storage.addNearbyUser("abcDefg", "AA", -50, false);
        storage.addTribe(user, everyone());
        storage.addUserMessage(user, "hi", false, true, UserMessage.TYPE_BLUETOOTH);
        storage.addContact(user, "Ann", null);
    }

    @Test
    public void resetsClearWhatTheyName() throws Exception {
        fill();
        storage.softResetDB();
        // A soft reset keeps one row, and that row is the current user.
        assertEquals(1, rows());
        assertEquals(1, storage.currentUserDao.count());

        fill();
        // removeAll empties every table, including the current user.
        storage.removeAll();
        assertEquals(0, rows());

        fill();
        storage.hardResetDB();
        assertEquals(0, rows());
        // After a hard reset, the manager still accepts new users.
        assertNotNull(storage.addNearbyUser("newUser", "BB", -50, false));
    }

    @Test
    public void bannersNameTheSenderInEveryScreen() throws Exception {
        // A Robolectric activity supplies the context for the banner layout.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout banner = new LinearLayout(screen);
        NearbyUser user = storage.addNearbyUser("abcDefg", "AA", -50, false);
        storage.addContact(user, "Ann", null);

        storage.addUserMessage(user, "hi", false, true, UserMessage.TYPE_BLUETOOTH).showNotification(null, banner, "Nearby");
        // Idling the main looper runs work posted to it before the banner text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The banner names the sender by contact name, not by handle.
        assertEquals("Ann sent you a Message!\nhi", ((TextView) banner.findViewById(R.id.button_notification)).getText().toString());

        storage.addTribe(user, everyone()).showNotification(null, banner, "Nearby");
        shadowOf(Looper.getMainLooper()).idle();
        // The tribe banner also names the contact, along with the tribe name.
        assertEquals("Ann of the Everyone tribe is nearby!", ((TextView) banner.findViewById(R.id.button_notification)).getText().toString());
    }
}
