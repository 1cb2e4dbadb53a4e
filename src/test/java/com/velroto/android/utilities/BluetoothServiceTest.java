/*
 * Runs a real BluetoothService on Robolectric shadows and plays the peer through the shadows'
 * inputs, with scan results fed to the registered scan callbacks, GATT connections given
 * discoverable services, and write and read requests delivered to the GATT server. The tests cover
 * discovery of peers in enabled tribes, reading a peer's tribe status, receiving long writes,
 * likes and advertised messages, sending messages and likes from UserDetailActivity, advertising
 * that follows the enabled tribes, and peers going out of range. Many controller and activity
 * fields are static, so tearDown sets them back after each test.
 */
package com.velroto.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Build;
import android.os.Looper;

import com.velroto.android.BluetoothActivity;
import com.velroto.android.MainActivity;
import com.velroto.android.R;
import com.velroto.android.UserDetailActivity;
import com.velroto.android.ZokuApplication;

import greendao.NearbyUser;
import greendao.NearbyUserTribeData;
import greendao.Tribe;
import greendao.User;
import greendao.UserMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each job of the Bluetooth layer from a running BluetoothService; the peer is made of the
 * shadows' inputs (scan results, GATT connection and server callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    /**
     * Two local tribes: Surfers is enabled in setUp and Chess is not, so scans for each show
     * whether disabled tribes are ignored.
     */
    static final String SURF_UUID = "0f6b1c1e-6a2b-4c11-9d3e-5a7b8c9d0e1f";
    static final String CHESS_UUID = "1a2b3c4d-5e6f-4a1b-8c2d-3e4f5a6b7c8d";
    static final String PEER = "PEER123";

    Application app;
    BluetoothAdapter adapter;
    DBStorageManager storage;
    ServiceController<BluetoothService> serviceController;
    BluetoothModule controller;
    Tribe surf;
    BluetoothDevice peer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        System.setProperty("robolectric.bindRealServices", "true");
        storage = DBStorageManager.getInstance(app);
        storage.setCurrentUserHandle("ME00001");
        surf = addTribe(SURF_UUID, "Surfers", true);
        addTribe(CHESS_UUID, "Chess", false);
        ZokuApplication.resumeApplication();
        // create is called but start is not; the service's onCreate alone sets up the controller
        // the tests use.
        BluetoothService.firstTime = false; // past the account's first start, which scans later
        serviceController = Robolectric.buildService(BluetoothService.class).create();
        // The running service is the one every BluetoothActivity binds to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothService.class),
                new ComponentName(app, BluetoothService.class), serviceController.get().onBind(null));
        // The controller and its utility are the service's own, so the tests can reach its GATT
        // server, scanned devices and tribe data directly.
        controller = serviceController.get().btController;
        // Peer messages are keyed by the handle PEER; this device is the peer's radio, and some
        // tests use a second device address that sends as the same handle.
        peer = adapter.getRemoteDevice("11:22:33:44:55:66");
    }

    @After
    public void tearDown() {
        if (serviceController != null) {
            // Null after a test that destroys the service itself, so it is not destroyed twice.
            serviceController.destroy();
        }
        BluetoothActivity.btController = null;
        UserDetailActivity.nearbyUser = null;
        UserDetailActivity.isOpen = false;
        System.clearProperty("robolectric.bindRealServices");
        ZokuApplication.pauseApplication();
        BluetoothController.serviceBound = false;
        BluetoothLeService.taskCurrent = null;
        BluetoothLeService.taskOnDeck = null;
        // Restored to 20 after the tests that change it.
        User.MAX_COUNT = 20;
    }

    @Test
    public void aConnectionTaskQueuedBeforeTheQueueWaitsRuns() throws Exception {
        // The queue's private lock is taken by reflection so the test can hold it.
        Field token = ConnectionManager.class.getDeclaredField("queueToken");
        token.setAccessible(true);
        ConnectionManager manager = new ConnectionManager();
        final boolean[] ran = new boolean[1];
        // While the test holds the lock, the queue's thread cannot reach its wait, so the task is
        // added before the wait starts; it must still run afterwards and not be lost.
        synchronized (token.get(manager)) { // the queue's thread cannot begin to wait yet
            manager.addTask(() -> ran[0] = true);
        }
        // The loop polls for up to 100 rounds of 20 ms (about 2 seconds), idling the main looper
        // each time in case the task's work is posted there.
        for (int i = 0; i < 100 && !ran[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.cleanUp();
        assertTrue(ran[0]);
        // cleanUp ends the queue's thread while it waits
        assertTrue(ReflectionHelpers.<ExecutorService>getField(manager, "executor").awaitTermination(5, TimeUnit.SECONDS));
    }

    /**
     * Stores a tribe with one status field, "Status", which is the single status a peer serves in
     * the read tests.
     */
    Tribe addTribe(String uuid, String name, boolean enable) {
        Tribe tribe = new Tribe();
        tribe.setEnable(enable);
        tribe.setAlert(true);
        tribe.setUuidString(uuid);
        tribe.setSideBSelected(false);
        tribe.setFields(new JSONArray().put("Status"));
        tribe.setName(name);
        tribe.setType(0L);
        storage.addTribe(tribe);
        return tribe;
    }

    /** What a peer's advertisement holds: one service UUID and "&handle" as manufacturer data 0. */
    static ScanResult advertisement(BluetoothDevice device, String uuid, String handle, int rssi) throws Exception {
        return advertisement(device, uuid, ("&" + handle).getBytes("UTF-8"), rssi);
    }

    static ScanResult advertisement(BluetoothDevice device, String uuid, byte[] name, int rssi) throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        UUID u = UUID.fromString(uuid);
        // 128-bit UUIDs go over the air little-endian, so the low 64 bits are written first and
        // each half is byte-reversed.
        ByteBuffer uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        // Advertising data is a sequence of length, type, value blocks. The first block is length
        // 2 and type 0x01 (flags), with value 0x06. The second is length 17, which is 1 type byte
        // plus 16 UUID bytes, with type 0x07, a complete list of 128-bit service UUIDs.
        record.write(new byte[] {2, 0x01, 0x06, 17, 0x07});
        record.write(uuidBytes.array());
        // The manufacturer-specific block, type 0xFF: its length counts the type byte, the
        // two-byte company id (both zero) and the name. For "&PEER123", 8 bytes, it is 11.
        record.write(new byte[] {(byte) (name.length + 3), (byte) 0xFF, 0, 0});
        record.write(name);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
    }

    void scan(ScanResult result) {
        // The result goes to every scan callback the service registered, as the scanner would
        // deliver it; idling then runs whatever the handling posted to the main looper.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** A peer as an Android phone advertises: its fixed packet, then one of its tribes. */
    void peerAdvertises(String tribeUuid) throws Exception {
        // Lower-cased because the advertisement's UUID is parsed back as a UUID, which prints in
        // lower case.
        scan(advertisement(peer, BluetoothConstants.CONNECTION_SERVICE_UUID.toLowerCase(), PEER, -50));
        scan(advertisement(peer, tribeUuid, PEER, -50));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first value that is neither null nor Boolean.FALSE, so a boolean condition
     * yields TRUE once it holds. Each of at most 3000 rounds moves the looper clock on by 20 ms
     * and sleeps 20 ms of real time, so background threads get about a minute. On timeout it
     * returns null, which the callers' assertNotNull turns into a failure.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The GATT connection the app opened to the peer, once its ConnectionManager ran it. */
    BluetoothGatt awaitGatt() throws Exception {
        return await(() -> {
            List<BluetoothGatt> gatts = shadowOf(peer).getBluetoothGatts();
            // The newest connection is used, since earlier tests steps may have left older ones on
            // the device.
            return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
        });
    }

    static BluetoothGattService service(String uuid, String charUuid, int properties, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(charUuid), properties, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return service;
    }

    @Test
    public void discoverStoresAPeerOfAnEnabledTribeAndMatchesShowsIt() throws Exception {
        // Chess is not enabled on this phone, so an advertisement for it alone must not store the
        // peer.
        scan(advertisement(peer, CHESS_UUID, PEER, -50));
        assertNull(storage.findUserByHandle(PEER));

        scan(advertisement(peer, SURF_UUID, PEER, -50));
        NearbyUser user = storage.findUserByHandle(PEER);
        assertTrue(user.getInRange());
        assertEquals(1, user.getUserTribeData().size());
        assertEquals("Surfers", user.getUserTribeData().get(0).getTribe().getName());

        // The list fills in asynchronously, so await checks its rows until one shows PEER's
        // handle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("logged_in", true).putExtra("username", "ME00001")).setup().get();
        View row = await(() -> {
            ListView list = main.findViewById(R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.text_user);
                if (name != null && name.getText().toString().equals(PEER)) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
        ViewGroup icons = row.findViewById(R.id.linearLayout_tribes);
        // The peer shares one tribe with this phone, so its row shows exactly one tribe icon, and
        // that icon has a drawable.
        assertEquals(1, icons.getChildCount());
        assertNotNull(((ImageView) ((ViewGroup) icons.getChildAt(0)).getChildAt(0)).getDrawable());
    }

    /** The peer's side of the read: it accepts the connection and serves its tribe's status. */
    BluetoothGatt peerServesTribe(String status) throws Exception {
        BluetoothGatt gatt = awaitGatt();
        // Clearing the list makes the next awaitGatt wait for a new connection instead of
        // returning this one.
        shadowOf(peer).getBluetoothGatts().clear();
        JSONObject peerTribe = new JSONObject().put("handle", PEER).put("date", 1L)
                .put("image_available", false).put("status", new JSONArray().put(status));
        // The peer serves a read characteristic whose UUID is the tribe's and whose value is its
        // encrypted status JSON, as the app expects to read it.
        shadowOf(gatt).addDiscoverableService(service(BluetoothConstants.TRIBE_SERVICE_UUID, SURF_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothEncryption.encrypt(peerTribe)));
        // Connecting the shadow lets the app's GATT callback see the peer accept; idling runs the
        // discovery, read and close that follow.
        gatt.connect();
        idle();
        return gatt;
    }

    @Test
    public void readTaskStoresThePeersTribeStatus() throws Exception {
        peerAdvertises(SURF_UUID);
        BluetoothGatt gatt = peerServesTribe("Waves are great");

        NearbyUserTribeData data = storage.findUserByHandle(PEER).getUserTribeData().get(0);
        // The stored status is the JSON text of the array the peer served.
        assertEquals("[\"Waves are great\"]", data.getStatusArray());
        assertTrue(data.isRead);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(BluetoothLeService.taskCurrent);
        // BluetoothLeService's broadcast unbound it; no other app's can
        assertFalse(BluetoothController.serviceBound);
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
            }
        }
    }

    @Test
    public void beforeAndroid13OnlyTheAppsOwnBroadcastsReachTheDisconnectReceiver() throws Exception {
        // The service from setUp is destroyed first, so only the one created under the older SDK
        // level is running.
        serviceController.destroy();
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is lowered to S_V2, below Android 13, only while the service is created,
        // so its receivers are registered the pre-13 way; finally restores the real level even if
        // create throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            serviceController = Robolectric.buildService(BluetoothService.class).create();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The binding and the controller field must point at the new service, or the test would
        // drive the destroyed one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothService.class),
                new ComponentName(app, BluetoothService.class), serviceController.get().onBind(null));
        controller = serviceController.get().btController;
        peerAdvertises(SURF_UUID);
        peerServesTribe("Waves are great");

        assertFalse(BluetoothController.serviceBound);
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                // Before Android 13 the receiver is guarded by the app's own permission instead of
                // the not-exported flag.
                assertEquals("com.velroto.android.permission.GATT_UPDATE", receiver.broadcastPermission);
            }
        }
    }

    @Test
    public void peersWriteStoresTheMessageAndALikeMarksTheTribe() throws Exception {
        scan(advertisement(peer, SURF_UUID, PEER, -50));
        NearbyUser user = storage.findUserByHandle(PEER);
        boolean[] messageUpdate = new boolean[1];
        storage.subscribeTo(UpdateManager.Table.USERMESSAGE, new UpdateManager.UpdateCallback() {
            protected void run(long id, UpdateManager.Action action) {
                // Records whether any message row was inserted, so the test can await the storage
                // update that the write causes.
                messageUpdate[0] |= action == UpdateManager.Action.INSERT;
            }
        });
        BluetoothGattCharacteristic write = controller.btUtility.getGattServer()
                .getService(UUID.fromString(BluetoothConstants.WRITE_SERVICE_UUID))
                .getCharacteristic(UUID.fromString(BluetoothConstants.WRITE_CHARACTERISITIC_UUID));

        // A long write arrives in parts; the message is handled once it is whole, each peer's apart.
        ShadowBluetoothGattServer server = shadowOf(controller.btUtility.getGattServer());
        BluetoothDevice other = adapter.getRemoteDevice("22:33:44:55:66:77");
        byte[] sealed = sealedMessage("Paddle out?"), otherSealed = sealedMessage("Me too");
        // Each part is a prepared write with a response needed: first the opening 18 bytes at
        // offset 0 from each device, then the rest at offset 18. The parts of the two devices are
        // interleaved.
        server.notifyOnCharacteristicWriteRequest(peer, 1, write, true, true, 0, Arrays.copyOf(sealed, 18));
        server.notifyOnCharacteristicWriteRequest(other, 1, write, true, true, 0, Arrays.copyOf(otherSealed, 18));
        assertTrue(user.getMessages().isEmpty());
        server.notifyOnCharacteristicWriteRequest(peer, 2, write, true, true, 18, Arrays.copyOfRange(sealed, 18, sealed.length));
        server.notifyOnCharacteristicWriteRequest(other, 2, write, true, true, 18, Arrays.copyOfRange(otherSealed, 18, otherSealed.length));
        // greenDAO caches a to-many list once it is loaded, so it is reset before reading the
        // messages again.
        user.resetMessages();
        // Both packets carry the handle PEER, so both messages land on the same user; the one from
        // the device whose parts finished first is at index 0.
        assertEquals("Me too", user.getMessages().get(1).getText());
        UserMessage message = user.getMessages().get(0);
        assertEquals("Paddle out?", message.getText());
        assertFalse(message.getSentByCurrentUser());
        assertNotNull(await(() -> messageUpdate[0]));

        byte[] like = BluetoothEncryption.encrypt(new JSONObject().put("handle", PEER).put("write", "like").put("uuid", SURF_UUID));
        // The like comes as a single write that is not prepared, at offset 0.
        server.notifyOnCharacteristicWriteRequest(peer, 3, write, false, true, 0, like);
        assertTrue(user.getUserTribeData().get(0).getIsLiked());
    }

    @Test
    public void peersRequestsForDataThisPhoneLacksAreAnswered() throws Exception {
        ShadowBluetoothGattServer server = shadowOf(controller.btUtility.getGattServer());
        BluetoothGattCharacteristic unset = new BluetoothGattCharacteristic(UUID.fromString(SURF_UUID), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // The first read is of a characteristic with no value at offset 0; the second asks for
        // offset 3 of a 2-byte value, past its end. The first response must be empty.
        controller.gattServerCallback.onCharacteristicReadRequest(peer, 1, 0, unset);
        unset.setValue(new byte[] {1, 2});
        controller.gattServerCallback.onCharacteristicReadRequest(peer, 2, 3, unset);
        assertEquals(0, server.getResponses().get(0).length);

        // A tribe this phone has not joined
        BluetoothGattCharacteristic write = controller.btUtility.getGattServer()
                .getService(UUID.fromString(BluetoothConstants.WRITE_SERVICE_UUID))
                .getCharacteristic(UUID.fromString(BluetoothConstants.WRITE_CHARACTERISITIC_UUID));
        byte[] add = BluetoothEncryption.encrypt(new JSONObject().put("handle", PEER).put("write", "addTribe")
                .put("tribe", new JSONObject().put("uuid", "2b3c4d5e-6f7a-4b1c-8d2e-3f4a5b6c7d8e").put("status", "[]")));
        // The peer announces a tribe whose UUID this phone does not have; the test expects the
        // peer to be stored and in range all the same.
        server.notifyOnCharacteristicWriteRequest(peer, 3, write, false, true, 0, add);
        assertTrue(storage.findUserByHandle(PEER).getInRange());
    }

    /** The peer's side of one GATT write: it accepts the connection and the write, or fails it. */
    JSONObject peerTakesWrite(int writeResult) throws Exception {
        BluetoothGatt gatt = awaitGatt();
        shadowOf(peer).getBluetoothGatts().clear();
        // On GATT_FAILURE the shadow reports the write as failed; the test expects no written
        // bytes then, so this returns null.
        shadowOf(gatt).setWriteCharacteristicResult(writeResult);
        shadowOf(gatt).addDiscoverableService(service(BluetoothConstants.WRITE_SERVICE_UUID,
                BluetoothConstants.WRITE_CHARACTERISITIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        gatt.connect();
        idle();
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        // Written packets are decrypted the way the peer would read them, so the assertions can
        // look at the JSON fields.
        return written == null ? null : BluetoothEncryption.decrypt(written);
    }

    @Test
    public void userDetailSendsMessagesAndLikesOverGatt() throws Exception {
        User.MAX_COUNT = 600; // the peer stays in range however slow the run
        // Both routes other than a direct GATT connection are off, so the message and the like
        // must be written over a connection.
        DBStorageManager.forceInternetMessaging = false;
        DBStorageManager.advertiseMessages = false;
        peerAdvertises(SURF_UUID);
        NearbyUser user = storage.findUserByHandle(PEER);
        // As MainActivity's binding to the service leaves it
        BluetoothActivity.btController = controller;
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent(app, UserDetailActivity.class).putExtra("id", user.getId())).setup().get();
        EditText text = activity.findViewById(R.id.edit_chat);
        // The send control is the second child of the send layout, so the test clicks it directly.
        View send = ((ViewGroup) activity.findViewById(R.id.layout_send_message)).getChildAt(1);

        // The message waits on deck while the read of the peer's tribes runs (the peer's next
        // advertisement does not push it off), then goes out.
        text.setText("Paddle out?");
        send.performClick();
        // The read of the peer's tribes goes first, so the message is held on deck instead of
        // running at once.
        assertNotNull(BluetoothLeService.taskOnDeck);
        scan(advertisement(peer, SURF_UUID, PEER, -50));
        peerServesTribe("Waves are great");
        JSONObject written = peerTakesWrite(BluetoothGatt.GATT_SUCCESS);
        assertEquals("message", written.getString("write"));
        assertEquals("Paddle out?", written.getString("message"));
        assertEquals("ME00001", written.getString("handle"));
        // The message is read again from storage by id, since the copy in the user's list may have
        // been loaded before the send finished.
        UserMessage sent = storage.findMessageById(user.getMessages().get(0).getId());
        assertTrue(sent.getHasBeenSent());
        assertEquals(0, (int) sent.getErrorCode());

        // A new connection task is started only after the previous one has finished and unbound
        // the service.
        assertNotNull(await(() -> !BluetoothController.serviceBound));
        activity.findViewById(R.id.image_like).performClick();
        written = peerTakesWrite(BluetoothGatt.GATT_SUCCESS);
        assertEquals("like", written.getString("write"));
        assertEquals(SURF_UUID, written.getString("uuid"));

        assertNotNull(await(() -> !BluetoothController.serviceBound));
        text.setText("Still there?");
        send.performClick();
        assertNull(peerTakesWrite(BluetoothGatt.GATT_FAILURE));
        user.resetMessages();
        // The second message is the one whose write failed; it is stored with error code 1.
        UserMessage failed = user.getMessages().get(1);
        assertEquals("Still there?", failed.getText());
        assertEquals(1, (int) failed.getErrorCode());
    }

    /** An advertised message to this phone's user, whole in one packet. */
    static ScanResult advertisedMessage(BluetoothDevice device, int id, byte[] data) throws Exception {
        String to = BluetoothEncryption.convertStringToHex("ME00001");
        // The UUID carries the message id and the receiver's handle in hex. Its third group is the
        // id as two hex digits followed by 01, so id 7 gives 0701. Its fourth group is 00 and the
        // first 2 of the 14 hex digits of ME00001, and the last group holds the other 12 digits.
        return advertisement(device, String.format("1455c900-4a8f-%02x01-00%s-%s", id, to.substring(0, 2), to.substring(2)), data, -50);
    }

    static byte[] sealedMessage(String text) throws Exception {
        return BluetoothEncryption.encrypt(new JSONObject().put("handle", PEER).put("write", "message").put("message", text));
    }

    @Test
    public void advertisedMessagesAreTakenFromEachSenderAndOneThatFailsIsAskedForAgain() throws Exception {
        DBStorageManager.advertiseMessages = true;
        scan(advertisedMessage(peer, 7, sealedMessage("Paddle out?")));
        // Same id, different device: the test expects each sender's messages to be kept apart, so
        // both are stored.
        scan(advertisedMessage(adapter.getRemoteDevice("22:33:44:55:66:77"), 7, sealedMessage("Me too")));
        // The same id from the same sender once its last message is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        scan(advertisedMessage(peer, 7, sealedMessage("Still there?")));
        NearbyUser user = storage.findUserByHandle(PEER);
        user.resetMessages();
        // Every message goes to PEER's user, since every packet carries that handle: two from the
        // first device and one from the second.
        assertEquals(3, user.getMessages().size());

        // Nothing counts as received, so the sender sends every packet again
        scan(advertisedMessage(peer, 8, new byte[] {1, 2, 3}));
        String response = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0).toString();
        // Characters 19 and 20 of a UUID string are the first two hex digits of its fourth group;
        // in the phone's reply advertisement the test expects them to be 00.
        assertEquals("00", response.substring(19, 21));
    }

    @Test
    public void advertisingFollowsTheTribesTurnedOnAndOff() throws Exception {
        Tribe chess = storage.findTribeByUuid(CHESS_UUID);
        // tribeDataList is keyed by tribe UUID and holds the enabled tribes; at the start only
        // Surfers is enabled.
        assertTrue(controller.tribeDataList.containsKey(UUID.fromString(SURF_UUID)));
        assertFalse(controller.tribeDataList.containsKey(UUID.fromString(CHESS_UUID)));

        storage.enableTribe(chess, true);
        assertNotNull(await(() -> controller.tribeDataList.containsKey(UUID.fromString(CHESS_UUID))));

        storage.enableTribe(surf, false);
        assertNotNull(await(() -> !controller.tribeDataList.containsKey(UUID.fromString(SURF_UUID))));
        // After both changes only Chess is left.
        assertEquals(1, controller.tribeDataList.size());
        // Peers read the status of the tribes turned on alone, once the GATT server is open again
        BluetoothGattService tribes = await(() -> {
            BluetoothGattService service = controller.btUtility.getGattServer().getService(UUID.fromString(BluetoothConstants.TRIBE_SERVICE_UUID));
            // The await waits until the GATT server offers the tribe service again and no longer
            // has the Surfers characteristic.
            return service != null && service.getCharacteristic(UUID.fromString(SURF_UUID)) == null ? service : null;
        });
        assertNotNull(tribes.getCharacteristic(UUID.fromString(CHESS_UUID)));

        // Stopping the service stops every advertisement, the fixed one with the handle too
        serviceController.destroy();
        // Set to null so that tearDown does not destroy the service a second time.
        serviceController = null;
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void advertisingAndGattServicesThatCannotStartAreSkipped() throws Exception {
        // Bluetooth was off when the utility was made, so it has no advertiser
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // The utility is created while the adapter is off, and the adapter is then turned back on,
        // so the advertiser it holds from creation stays missing.
        BluetoothUtility utility = new BluetoothUtility(app);
        shadowOf(adapter).setEnabled(true);
        utility.startAdvertise(new AdvertiseData.Builder().build());
        assertFalse(utility.isAdvertising());

        // A null entry in the list of GATT services stands for a service that could not be set up;
        // refreshing must skip it.
        controller.btUtility.gattServices.add(null);
        Thread refresh = new Thread(controller.btUtility::refreshGattServices);
        // The thread is a daemon so that, if the refresh hangs, it cannot keep the JVM running;
        // the join waits at most 10 seconds and the thread must have ended by then.
        refresh.setDaemon(true);
        refresh.start();
        refresh.join(10000);
        assertFalse(refresh.isAlive());
    }

    @Test
    public void aPeerNoLongerSeenGoesOutOfRange() throws Exception {
        // The count is set low; the test expects the peer to fall out of range within await's
        // limit with no further advertisement.
        User.MAX_COUNT = 2;
        peerAdvertises(SURF_UUID);
        assertTrue(storage.findUserByHandle(PEER).getInRange());
        // The device is remembered after the scan; the second await checks that it is forgotten
        // again.
        assertFalse(controller.scannedDevices.isEmpty());

        assertNotNull(await(() -> !storage.findUserByHandle(PEER).getInRange()));
        // and its device is forgotten, so that its next advertisement starts afresh
        assertNotNull(await(() -> controller.scannedDevices.isEmpty()));
    }
}
