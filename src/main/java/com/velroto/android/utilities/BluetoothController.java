/*
 * Runs this device's Bluetooth LE role in both directions. It builds GATT services and advertise
 * packets from the enabled tribes' UUIDs, cycles those packets through the advertiser, keeps the
 * scan filters matched to the same lists, and turns scan results into nearby-user records through
 * the storage manager. The lists advertiseUuids and scanUuids are the source from which the tribe
 * service, tribeDataList and the filters are rebuilt, so addUuid and removeUuid change a list
 * first and rebuild afterwards. Data for another device goes either as a run of advertise packets
 * whose service UUIDs carry message id, packet count, packet number and receiver handle, or over a
 * GATT connection made by binding BluetoothLeService through the single mServiceConnection.
 * configureManagers must run before looping advertising starts, because startAdvertise and
 * advertiseTribes read the managers it creates.
 */
package com.velroto.android.utilities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.flurry.android.FlurryAgent;
import com.velroto.android.ZokuApplication;
import com.velroto.android.appdata.FlurryConstants;

import de.greenrobot.event.EventBus;

import greendao.CurrentUser;
import greendao.CurrentUserTribeData;
import greendao.NearbyUser;
import greendao.NearbyUserTribeData;
import greendao.Tribe;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * btUtility, storageManager and the managers are static, so each new controller replaces the
 * objects that every instance reads.
 */
public class BluetoothController {

    // Bluetooth Related
    public Context context;

    /**
     * Filled by setGattServices, so it stays null until initialize has run.
     */
    public static UUID writeServiceUuid;
    protected static UUID writeCharUuid;

    /**
     * tribeServiceUuid is reassigned on every updateTribeService call, and connectionServiceUuid
     * is set once in setGattServices.
     */
    public static UUID tribeServiceUuid;
    public static UUID connectionServiceUuid;

    /**
     * tribeService is replaced on every updateTribeService call, which first removes the old
     * object from btUtility. writeService and connectionService are built once in setGattServices.
     */
    private BluetoothGattService writeService;
    private BluetoothGattService tribeService;
    private BluetoothGattService connectionService;

    /**
     * The cast runs in a field initializer, so construction succeeds only for instances that are
     * also a BluetoothModule. onServiceConnected passes this reference to
     * BluetoothLeService.initialize.
     */
    protected BluetoothModule mController = (BluetoothModule) this;

    public BluetoothLeService mBluetoothLeService;
    /**
     * Static flag shared by every controller: discoverServices sets it to true before binding and
     * then to the result of bindService. serviceAvailable reports a free service only while it is
     * false and no task is current.
     */
    public static boolean serviceBound = false;

    /**
     * Created in configureManagers. advertiseTribes asks it whether a connection is in progress
     * and skips starting packets while one is.
     */
    public ConnectionManager connectionManager;

    private static final String TAG = BluetoothController.class.getSimpleName();
    // Stores bt interactions
    public static DBStorageManager storageManager;
    /**
     * Wraps advertiseTribes. It is used only when DBStorageManager.loopAdvertisers is set;
     * otherwise startAdvertise calls the runnable directly.
     */
    public static ScheduleManager advertiseManager;

    /**
     * Replaced for every advertised message in sendUserData and set to null by endMessageAdv.
     * stopAdvertise stops it whenever it exists.
     */
    public static ScheduleManager messageAdvertiser;

    /**
     * Reset to zero by handleBtError after the utility resets Bluetooth.
     */
    protected int advertiseErrorCount;

    public static BluetoothUtility btUtility;

    // Key = device address, value used as cache for name
    public ConcurrentHashMap<String, BTInfo> scannedDevices;
    public ConcurrentLinkedQueue<UuidNode> scanUpdates;
    /**
     * Holds one packet per advertise UUID, keyed by that UUID. updateTribeDataList rebuilds it and
     * addUuidData adds to or replaces one entry.
     */
    protected ConcurrentHashMap<UUID, AdvertisePacket> tribeDataList;
    protected ConcurrentHashMap<UUID, AdvertisePacket> temporaryAdvertiseList;
    // Keep timers for each tribe uuid - key = uuid, value = timer for that uuid
    protected ConcurrentHashMap<String, Timer> scannedTribeUuids;
    /**
     * Both lists are kept free of duplicate tribe entries by the contains checks in initialize and
     * addUuid. They are plain ArrayLists, unlike the concurrent maps beside them.
     */
    protected ArrayList<String> advertiseUuids;
    protected ArrayList<String> scanUuids;
    private Timer scanTimer = null;
    private Timer messageTimer = null;

    /**
     * Stays -1 until a message advertiser first runs, and then holds the id of the message being
     * advertised.
     */
    protected int currentAdvMessage = -1;

    // Event bus
    protected EventBus eventBus;
    /**
     * Loaded lazily by initHandle and then kept for the rest of the controller's life.
     */
    public String currentUserHandle;
    /**
     * Passed to advertiseManager.start, so a change only takes effect when that method is called
     * again.
     */
    protected boolean isBackgrounded;

    // Advertises the temporary packets and then each tribe packet in turn
    public Runnable advertiseTribes = new Runnable() {
        @Override
        public void run() {
            // Both maps are read while other threads may add to them. Iterating a
            // ConcurrentHashMap does not throw on concurrent change, though new entries may or may
            // not be seen in this run.
            try {
                BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Advertise manager running - " + tribeDataList.size());
                // With no advertiser the run only logs and returns; nothing is started.
                if (btUtility.getAdvertiser() == null) {
                    BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error device does not appear to be supported");
                } else if (tribeDataList.isEmpty() && temporaryAdvertiseList.isEmpty()) {
                    // With nothing to advertise, any running advertisement is stopped. That call
                    // also stops advertiseManager when looping, so the schedule stays idle until
                    // startAdvertise is called again.
                    if (btUtility.isAdvertising()) {
                        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Stopping advertisement from empty tribe data list");
                        stopAdvertise();
                    }
                } else {
                    // The order of this list sets the priority: temporary message packets go on
                    // air before the regular tribe packets in each run.
                    ArrayList<ConcurrentHashMap<UUID, AdvertisePacket>> packetLists = new ArrayList<ConcurrentHashMap<UUID, AdvertisePacket>>();
                    packetLists.add(temporaryAdvertiseList);
                    packetLists.add(tribeDataList);
                    for (ConcurrentHashMap<UUID, AdvertisePacket> packetList : packetLists) {
                        for (Map.Entry<UUID, AdvertisePacket> entry : packetList.entrySet()) {
                            // Do not advertise while a connection is in progress
                            if (!connectionManager.getConnect()) {
                                // For example, two temporary packets and three tribe packets give
                                // five stop/start pairs in one run.
                                AdvertisePacket advertisePacket = entry.getValue();
                                // The utility's stopNextAdvertise is called before every
                                // startAdvertise, so each packet takes over from the one before
                                // it.
                                btUtility.stopNextAdvertise();
                                BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Tribe UUID Advertising: " + advertisePacket.ad.getServiceUuids());
                                btUtility.startAdvertise(advertisePacket);
                            }
                            // The sleep also runs for entries skipped during a connection, so a
                            // looped run lasts ADVERTISE_DURATION times the number of packets
                            // either way. Without looping, all packets are started back to back.
                            if (DBStorageManager.loopAdvertisers) {
                                BluetoothConstants.sleep(BluetoothConstants.ADVERTISE_DURATION);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so a failure in one run does not propagate
                // to the scheduler or the caller.
                e.printStackTrace();
            }
        }
    };

    /**
     * Inner, non-static class, so instances can only be created through a controller instance. It
     * pairs a UUID string with an int status.
     */
    public class UuidNode {
        public int status;
        public String uuid;

        UuidNode(String uuid, int status) {
            this.uuid = uuid;
            this.status = status;
        }
    }

    /**
     * Cached per device in scannedDevices under the device address. Its attempts and rssi fields
     * are the inputs serviceAvailable checks before a connection.
     */
    public class BTInfo {
        public String localName;
        public BluetoothDevice device;
        public boolean isIOS;
        public boolean servicesDiscovered;
        /**
         * Incremented by serviceAvailable each time a check reaches the attempts gate, whether or
         * not that check then succeeds.
         */
        public int attempts = 0;
        public int discoveryAttempts;
        /**
         * Boxed. newDiscoveredBTInfo and AddUnadvertisedUserToScannedDevices start it at 0, and
         * updateIOSScan overwrites it for iOS users who have tribes.
         */
        public Integer rssi;
        public boolean cacheNeedsRefresh;

        BTInfo(String localName, BluetoothDevice device, Integer rssi, boolean isIOS) {
            this.localName = localName;
            this.device = device;
            this.isIOS = isIOS;
            servicesDiscovered = false;
            discoveryAttempts = 0;
            this.rssi = rssi;
        }
    }

    /**
     * One unit of outgoing work: the target device, the JSON payload and the callback.
     * sendUserData reports a failed advertised message to that callback with onFailure.
     */
    public static class Task {
        public BTInfo btInfo;
        public JSONObject data;
        public boolean success = false;
        /**
         * Only stored here; this class never reads it.
         */
        public int gattService;
        public BluetoothLeService.DataSentCallback callback;

        public Task(BTInfo i, JSONObject o, int gattService, BluetoothLeService.DataSentCallback c) {
            this.btInfo = i;
            this.data = o;
            this.gattService = gattService;
            this.callback = c;
        }
    }

    /**
     * Status codes for UuidNode.status.
     */
    public static final int FOUND_UUID = 0;
    public static final int LOST_UUID = 1;

    //advertisement packets
    protected boolean[] skipPackets;
    /**
     * Rebuilt for every advertised message, one packet per encrypted chunk and in chunk order.
     * skipPackets uses the same index.
     */
    protected ArrayList<AdvertisePacket> messagePackets;
    protected BluetoothLeService.DataSentCallback currentMessageCallback;
    /**
     * Reset to 0 at the start of every advertised message.
     */
    protected int responseData = 0;
    /**
     * Created on first use in sendResponseData and kept for later calls.
     */
    protected Handler responseTimeout;

    /**
     * Each construction overwrites the static btUtility with a new BluetoothUtility. The managers
     * are not created here; configureManagers does that, so it must be called before advertising
     * loops.
     */
    public BluetoothController(Context ctx) {
        this.context = ctx;
        eventBus = EventBus.getDefault();
        // Create the bt utility
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Initializing btUtility");
        btUtility = new BluetoothUtility(ctx);
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Verifying bt enabled");
        scannedDevices = new ConcurrentHashMap<String, BTInfo>();
        scannedTribeUuids = new ConcurrentHashMap<String, Timer>();
        tribeDataList = new ConcurrentHashMap<UUID, AdvertisePacket>();
        temporaryAdvertiseList = new ConcurrentHashMap<UUID, AdvertisePacket>();
        scanUpdates = new ConcurrentLinkedQueue<UuidNode>();
        advertiseUuids = new ArrayList<String>();
        scanUuids = new ArrayList<String>();
        storageManager = DBStorageManager.getInstance();
    }

    /**
     * Unlike the BTInfo constructor, this marks services as already discovered and starts rssi at
     * 0.
     */
    public BTInfo newDiscoveredBTInfo(String localName, BluetoothDevice device, boolean iOS) {
        BTInfo discoveredDevice = new BTInfo(localName, device, 0, iOS);
        discoveredDevice.servicesDiscovered = true;
        return discoveredDevice;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes reach the next
     * updateScanFilter.
     */
    public ArrayList<String> getScanUuids() {
        return scanUuids;
    }

    /**
     * Radio activity is stopped before the caches and managers are cleared, and btUtility.cleanUp
     * runs last because stopAdvertise and stopScan still use the utility. cleanUpManagers also
     * cleans up the shared storage manager.
     */
    public void cleanUp() {
        //turn off advertise and turn everything off
        stopAdvertise();
        stopScan();
        this.scannedDevices.clear();
        cleanUpNearbyUsers();
        cleanUpManagers();
        btUtility.cleanUp();
    }

    /**
     * Stops both roles, has the utility set Bluetooth up again, then starts both roles. startScan
     * also clears scannedDevices and scannedTribeUuids.
     */
    public void restart() {
        stopAdvertise();
        stopScan();
        if (btUtility != null) {
            btUtility.setBluetooth();
        }
        startAdvertise();
        startScan();
    }
    public boolean isEnabled() {
        return btUtility.isEnabled();
    }

    /**
     * Gives the lowercase string form used as keys and list entries elsewhere in this class.
     */
    public String stringify(UUID uuid) {
        return uuid.toString().toLowerCase();
    }

    /**
     * The context parameter is not read. Also starts the storage manager's scan count decay.
     */
    public void configureManagers(Context context) {
        advertiseManager = new ScheduleManager(advertiseTribes);
        connectionManager = new ConnectionManager();
        storageManager.startScanCountDecay();
    }

    /**
     * The null checks let cleanUp run before configureManagers has created anything.
     */
    protected void cleanUpManagers() {
        if (advertiseManager != null) {
            advertiseManager.cleanUp();
        }
        if (connectionManager != null) {
            connectionManager.cleanUp();
        }
        if (storageManager != null) {
            storageManager.cleanUp();
        }
    }

    protected void cleanUpNearbyUsers() {
        storageManager.clearNearbyUsers(false);
    }

    /**
     * Must run after the constructor. It fills the UUID lists from the enabled tribes and then
     * builds the filters, GATT services and packets from those lists, so every later step sees the
     * loaded tribes.
     */
    public void initialize() {
        // Populate UUIDs to scan
        for (Tribe tribe : storageManager.findEnabledTribes()) {
            String advertiseUuid = tribe.getAdvertiseUuidString();
            String scanUuid = tribe.getScanUuidString();
            if (!advertiseUuids.contains(advertiseUuid)) {
                this.advertiseUuids.add(advertiseUuid);
            }
            if (!scanUuids.contains(scanUuid)) {
                this.scanUuids.add(scanUuid);
            }
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Tribe " + tribe.getName() + " initially loaded.");
        }
        // Added after the loop without a contains check. It is lowercased to match the form of the
        // other entries.
        scanUuids.add(BluetoothConstants.CONNECTION_SERVICE_UUID.toLowerCase());
        updateScanFilter();
        // setGattServices builds one tribe characteristic per advertise UUID and
        // updateTribeDataList one packet per UUID, so both need the lists filled above. Each
        // packet calls initHandle, so storageManager.currentUser must be loaded.
        setGattServices();
        updateTribeDataList();
    }

    /**
     * Keep track of advertise 'packets'
     * One packet per tribe
     *
     */
    private void updateTribeDataList() {
        // Clear the tribe data list
        tribeDataList.clear();
        // Add a packet for each tribe uuid
        for (int j = 0; j < advertiseUuids.size(); j++) {
            // The list holds no duplicates, so the rebuilt map holds exactly one packet per
            // advertise UUID.
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Adding " + this.advertiseUuids.get(j) + " to tribe data list");
            // A malformed UUID string throws IllegalArgumentException, which ends the rebuild with
            // the remaining UUIDs left out.
            UUID uuid = UUID.fromString(this.advertiseUuids.get(j));
            // addUuidData puts the packet under this UUID, replacing any earlier entry with the
            // same key.
            addUuidData(uuid);
        }
    }

    // Set up the GATT Service to use
    private void setGattServices() {
        // Create the write service
        // IMPORTANT: The uuid here is the PRIMARY SERVICE UUID
        writeServiceUuid = UUID.fromString(BluetoothConstants.WRITE_SERVICE_UUID);
        // The write service is built once per setGattServices call and registered with the utility
        // together with the connection service.
        writeService = new BluetoothGattService(writeServiceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Create the properties, permissions for the characteristic
        int properties = BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_READ;
        // The characteristic declares both read and write properties, but it is granted only the
        // write permission.
        int permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;

        // Create the writeCharacteristic
        writeCharUuid = UUID.fromString(BluetoothConstants.WRITE_CHARACTERISITIC_UUID);
        // Value-less characteristic on the write service that remote devices write to.
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
                writeCharUuid, properties, permissions);

        // Must be added before the service is handed to btUtility below.
        writeService.addCharacteristic(writeCharacteristic);

        // create the connection service
        connectionServiceUuid = UUID.fromString(BluetoothConstants.CONNECTION_SERVICE_UUID);
        // Created empty here. addMessageCharacteristic adds one characteristic to it for every
        // message sent over GATT.
        connectionService = new BluetoothGattService(connectionServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Create the tribe service
        updateTribeService();

        // Add the services to the bluetooth module
        btUtility.addService(writeService);
        // The tribe service is not added here, because updateTribeService above already registers
        // it.
        btUtility.addService(connectionService);
    }

    /**
     * Public so the tribe service can be rebuilt whenever the current user's tribe data changes.
     * Each characteristic carries the encrypted JSON built at the moment of the call.
     */
    public void updateTribeService() {
        // Remove the tribe service and recreate it with updated tribe data
        btUtility.removeService(tribeService);
        // On the first call, from setGattServices, tribeService is still null when it is passed to
        // removeService.
        tribeServiceUuid = UUID.fromString(BluetoothConstants.TRIBE_SERVICE_UUID);
        // A new service object is built every time rather than changing the old one. The old one
        // has already been removed from the utility.
        tribeService = new BluetoothGattService(
                tribeServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Add each Tribe's Characteristic to the service
        for (String tribeUuid : advertiseUuids) {
            // Add new tribe characteristic
            UUID uuid = UUID.fromString(tribeUuid);
            // A UUID with no matching tribe in storage gets no characteristic, so the count logged
            // below can be less than advertiseUuids.size().
            addTribeCharacteristic(uuid);
        }
        // Logs how many characteristics the new service actually received.
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Number of tribe service characteristics: " +
                tribeService.getCharacteristics().size());
        // IMPORTANT: Re-add the tribe service
        btUtility.addService(tribeService);
    }

    /**
     * Only the first call reads storage; later calls keep the cached handle even if the stored one
     * changes. storageManager.currentUser must be non-null on that first call.
     */
    protected void initHandle() {
        // The lookup runs only while no handle is cached yet.
        if (currentUserHandle == null) {
            currentUserHandle = storageManager.currentUser.getHandle();
            if (currentUserHandle != null) {
                BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Current User Handle: " + currentUserHandle);
            } else {
                BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "CurrentUser Handle returned null");
                // A fixed fallback handle, so packets and JSON still carry a value when storage
                // returns none.
                currentUserHandle = "Zoku01";
            }
        }
    }

    /**
     * Builds one regular advertise packet. The main advertisement carries only the tribe's service
     * UUID, and the scan response carries the handle.
     */
    protected void addUuidData(UUID uuid) {
        // One builder for the advertisement and one for the scan response; AdvertisePacket keeps
        // both.
        AdvertiseData.Builder adB = new AdvertiseData.Builder();
        AdvertiseData.Builder srB = new AdvertiseData.Builder();
        // Adds the tribes uuid to the advertise packet
        adB.addServiceUuid(new ParcelUuid(uuid));
        // Adds the user handle to the manufacturer data (or scan response)
        initHandle();
        // getAndroidLocalName on a receiving device reads manufacturer id 0 and, when the text
        // starts with ANDROID_IDENTIFIER, returns it without its first character.
        String handle = BluetoothConstants.ANDROID_IDENTIFIER + currentUserHandle;
        // The handle bytes go in manufacturer-specific data with id 0, which getAndroidLocalName
        // looks up on the receiving side.
        srB.addManufacturerData(0, handle.getBytes());
        // Built once per UUID; a later handle change is not reflected until the packet is rebuilt.
        AdvertisePacket advertisePacket = new AdvertisePacket(adB.build(), srB.build());
        // Putting into the tribeDataList with uuid as key
        this.tribeDataList.put(uuid, advertisePacket);
    }

    // Tribes Characteristics (2nd Service Characteristic)
    private void addTribeCharacteristic(UUID uuid) {
        // Same property pair as the write characteristic, but with the read permission only.
        int properties = BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_READ;
        // Read-only permission: remote devices read the encrypted tribe JSON from this
        // characteristic.
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ;
        // The characteristic UUID is the tribe's advertise UUID, so a reader can match it to the
        // tribe it scanned.
        BluetoothGattCharacteristic tribeChar = new BluetoothGattCharacteristic(uuid, properties, permissions);

        // Get this user's tribe data
        Tribe tribe = storageManager.findTribeByUuid(uuid.toString());
        // With no tribe the characteristic is never added to the service. With tribe data missing
        // it is added without a value.
        if (tribe == null) {
            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "tribe found null in addTribeCharacteristic");
        } else {
            BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "FOUND THE TRIBE: " + tribe.getName());
            BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "fields: " + tribe.getFields());
            // The current user's own data for this tribe supplies the date, image flag, status and
            // share setting for the JSON.
            CurrentUserTribeData tribeData = tribe.getCurrentUserTribeData();
            // A missing record still ends in an empty characteristic being added below.
            if (tribeData == null) {
                BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "tribeData found null in addTribeCharacteristic");
            } else {
                BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "status: " + tribeData.getStatusArray());
                // The handle must be loaded before it goes into the JSON.
                initHandle();
                CurrentUser user = storageManager.currentUser;
                // This is always true, so the flag that is sent is really whether the tribe data
                // has image data.
                boolean imageAvailable = true;
                JSONObject dataJSON = null;
                String imageKey = null;
                // The image key is sent only when the user record has image data.
                if (user != null && user.getImageData() != null) {
                    imageKey = user.getImageKey();
                }

                // Without identity sharing the JSON carries no name. With sharing it carries the
                // long name, but only when a user record exists; otherwise dataJSON stays null.
                if (!tribeData.getShareIdentity()) {
                    dataJSON = generateTribeJSON(currentUserHandle, tribeData.getLastUpdated(), tribeData.getImageData() == null ? false : imageAvailable, tribe.getFields(), tribeData.getStatusArray(), null, imageKey);
                } else if (user != null) {
                    // Same call as above, but with the user's long name added to the JSON.
                    dataJSON = generateTribeJSON(currentUserHandle, tribeData.getLastUpdated(), tribeData.getImageData() == null ? false : imageAvailable, tribe.getFields(), tribeData.getStatusArray(), user.getLongName(), imageKey);
                }
                // A null JSON, either from a failed generateTribeJSON or from sharing with no
                // user, leaves the characteristic without a value, but it is still added.
                if (dataJSON != null) {
                    tribeChar.setValue(BluetoothEncryption.encrypt(dataJSON));
                }
            }
            tribeService.addCharacteristic(tribeChar);
        }
    }
    /**
     * Each call adds another characteristic to connectionService. Every one of them reuses the
     * connection service UUID as its own UUID. A null json adds nothing.
     */
    public void addMessageCharacteristic(JSONObject json) {
        if (json != null) {
            // The message characteristic takes the connection service UUID, not a UUID of its own.
            UUID uuid = UUID.fromString(BluetoothConstants.CONNECTION_SERVICE_UUID);
            int properties = BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_READ;
            int permissions = BluetoothGattCharacteristic.PERMISSION_READ;
            BluetoothGattCharacteristic messageCharacteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
            messageCharacteristic.setValue(BluetoothEncryption.encrypt(json));
            // The encrypted JSON becomes the value a remote device can read.
            connectionService.addCharacteristic(messageCharacteristic);
        }
    }

    /**
     * Builds the payload for a tribe characteristic. For handle "abc", image flag false, no name
     * or key and status "[1,2]" it returns
     * {"handle":"abc","date":<ms>,"image_available":false,"status":[1,2]}. Any exception,
     * including a null lastUpdated, makes it return null.
     */
    protected JSONObject generateTribeJSON(String handle, Date lastUpdated, boolean imageAvailable, String fields, String statusArray, String name, String imageKey) {
        JSONObject dataJSON;
        try {
            dataJSON = new JSONObject();
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "CurrentUserHandle: " + handle);
            dataJSON.put("handle", handle);
            // The date is stored as epoch milliseconds.
            dataJSON.put("date", lastUpdated.getTime());
            dataJSON.put("image_available", imageAvailable);
            if (name != null) {
                dataJSON.put("name", name);
            }
            if (imageKey != null) {
                dataJSON.put("img", imageKey);
            }
            // Parsed only to validate the fields
            new JSONArray(fields);
            // statusArray must be JSON array text; otherwise the JSONException is caught and the
            // method returns null.
            JSONArray statusJSON = new JSONArray(statusArray);
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Generated Status Array: " + statusJSON.toString());
            dataJSON.put("status", statusJSON);
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Generated JSON: " + dataJSON.toString());
        } catch (Exception e) {
            // Callers treat null as "no value" and skip setting the characteristic.
            dataJSON = null;
            e.printStackTrace();
        }
        return dataJSON;
    }

    /**
     * Rebuilds every filter from scratch, so it must run after each change to scanUuids.
     */
    protected void updateScanFilter() {
        // Filter for each uuid I'm scanning for
        btUtility.clearFilters();
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Updating Scan Filters, List Size: " + scanUuids.size());
        // Add filters for the fixed service uuids
        btUtility.addScanFilter(UUID.fromString(BluetoothConstants.IOS_UUID));
        // The connection service UUID is also in scanUuids after initialize, so the loop below
        // adds it a second time.
        btUtility.addScanFilter(UUID.fromString(BluetoothConstants.CONNECTION_SERVICE_UUID.toLowerCase()));
        // Add filter for null uuids
        btUtility.addEmptyScanFilter();
        // Adds one filter per scan UUID.
        for (String uuidString : scanUuids) {
            // A malformed entry throws here and stops the loop with later UUIDs left unfiltered.
            UUID uuid = UUID.fromString(uuidString);
            btUtility.addScanFilter(uuid);
        }
    }

    // add for prefs
    public void addUuid(Tribe tribe) {
        // The advertise UUID and the scan UUID of a tribe are handled separately below.
        String advertiseUuid = tribe.getAdvertiseUuidString();
        String scanUuid = tribe.getScanUuidString();
        // A new advertise UUID gets its GATT characteristic, its packet and an advertising
        // restart. A new scan UUID only refreshes the filters.
        if (!advertiseUuids.contains(advertiseUuid)) {
            // The UUID is appended before updateTribeService so the rebuilt tribe service includes
            // its characteristic.
            advertiseUuids.add(advertiseUuid);
            // Rebuilding the whole tribe service also refreshes the values of the characteristics
            // for the other tribes.
            updateTribeService();
            // Only the new packet is added; existing packets in tribeDataList are kept.
            addUuidData(UUID.fromString(advertiseUuid));
            // The stop then start makes the advertiser begin again with the enlarged
            // tribeDataList.
            stopAdvertise();
            startAdvertise();
        }
        if (!scanUuids.contains(scanUuid)) {
            scanUuids.add(scanUuid);
            updateScanFilter();
        }
    }

    // For sending messages
    public void addAdvertiseData(AdvertiseData data, UUID uuid) {
        // Message packets have no scan response. A packet under the same uuid replaces the earlier
        // one.
        AdvertisePacket advertisePacket = new AdvertisePacket(data, null);
        // Putting into the temporaryAdvertiseList with uuid as key
        temporaryAdvertiseList.put(uuid, advertisePacket);
        // Called on every add; with looping this calls advertiseManager.start again.
        startAdvertise();
    }

    /**
     * Always returns true, whether or not either UUID was present.
     */
    public boolean removeUuid (Tribe tribe) {
        String advertiseUuid = tribe.getAdvertiseUuidString();
        String scanUuid = tribe.getScanUuidString();
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Removing uuid: " + advertiseUuid + "/" + scanUuid);
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Advertise UUIDS: " + advertiseUuids.toString());
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Scan UUIDS: " + scanUuids.toString());
        if (advertiseUuids.contains(advertiseUuid)) {
            // The GATT server is stopped while the tribe is removed and the tribe service and the
            // advertise packets are rebuilt from the remaining UUIDs, then started again.
            btUtility.stopGattServer();
            stopAdvertise();
            // List.remove(Object) removes the first matching entry, which is the only one because
            // additions are deduplicated.
            advertiseUuids.remove(advertiseUuid);
            updateTribeService();

            // Recreate the tribeDataList
            updateTribeDataList();

            // Advertising restarts from the rebuilt tribeDataList before the GATT server is
            // started again.
            startAdvertise();
            btUtility.startGattServer();
        }
        // Scan filters are rebuilt only when the scan UUID was actually in the list.
        if (scanUuids.contains(scanUuid)) {
            scanUuids.remove(scanUuid);
            updateScanFilter();
        }
        // Callers get true even when nothing was removed.
        return true;
    }

    /**
     * Handle enabling bluetooth
     */
    public boolean checkBluetooth(Activity activity) {
        // When the utility is missing or Bluetooth cannot be enabled, listeners get the terminate
        // broadcast and the controller tears down advertising, scanning and the managers.
        if (btUtility == null || !btUtility.enableBluetooth(activity)) {
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Waiting for bluetooth to be enabled");
            sendUpdateBroadcast(BluetoothConstants.BT_TERMINATE_UPDATE);
            cleanUp();
            return false;
        } else {
            return true;
        }
    }

    /**
     * advertiseManager is restarted only when it is looping and already running, so the new mode
     * applies at once. Otherwise it applies at the next startAdvertise.
     */
    public void startBackground() {
        this.isBackgrounded = true;
        // Restarting the manager passes the new background flag to it.
        if (DBStorageManager.loopAdvertisers && advertiseManager.isRunning()) {
            advertiseManager.start(isBackgrounded);
        }
        BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Switching to background mode");
    }

    /**
     * Mirror of startBackground with the flag cleared.
     */
    public void stopBackground() {
        this.isBackgrounded = false;
        if (DBStorageManager.loopAdvertisers && advertiseManager.isRunning()) {
            advertiseManager.start(isBackgrounded);
        }
        BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Switching to foreground mode");
    }

    // Start advertising my uuid and name
    public boolean startAdvertise() {
        // Returns false when Bluetooth is disabled, without starting the GATT server.
        if (!btUtility.isEnabled()) {
            // Bluetooth is not enabled
            return false;
        }
        // start the gatt server
        btUtility.startGattServer();
        // Start advertising
        if (btUtility.getAdvertiser() != null) {
            // The GATT server is started even when no advertiser exists; only then does the method
            // return false.
            if (DBStorageManager.loopAdvertisers) {
                advertiseManager.start(isBackgrounded);
            } else {
                // Without looping the runnable runs once, synchronously on the caller's thread,
                // with no sleep between packets.
                advertiseTribes.run();
            }
            return true;
        } else {
            BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Advertising not started as bluetoothLeAdvertiser found null");
        }
        return false;
    }

    // Stop advertise the UUIDs currently being advertised by this device
    public void stopAdvertise() {
        // advertiseManager is stopped only when looping; without looping it was never started.
        if (DBStorageManager.loopAdvertisers) {
            if (advertiseManager != null) {
                advertiseManager.stop();
            }
        }
        // Any message advertisement is always stopped as well, so sending a message and normal
        // advertising never overlap.
        if (messageAdvertiser != null) {
            messageAdvertiser.stop();
        }
        // Disabled BLE is only logged; the steps below still run.
        if (!btUtility.isEnabled()) {
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "BLE not enabled");
        }
        // The utility is told to stop only when it reports that it is advertising.
        if (btUtility.isAdvertising()) {
            btUtility.stopAdvertise();
        }
        BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Stopping advertisement");
    }

    /**
     * Clearing both caches makes the next scan rediscover every device and tribe UUID.
     */
    public void refreshScan() {
        scannedDevices.clear();
        scannedTribeUuids.clear();
    }

    /**
     * A scan starts only when Bluetooth is enabled, and it always starts from empty caches.
     */
    public void startScan() {
        // Cannot scan if bluetooth is not enabled
        if (btUtility.isEnabled()) {
            // Clears the device and tribe UUID caches before the scan starts.
            refreshScan();
            btUtility.startScan();
        }
    }

    /**
     * Delegates directly to the utility, with no enabled check.
     */
    public void stopScan() {
        btUtility.stopScan();
    }

    /**
     * Package-private entry point used when an error calls for a Bluetooth reset.
     */
    void handleBtError() {
        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error identified: restarting bluetooth service");
        btUtility.resetBluetooth();
        // The error count is cleared only after the reset has been requested.
        advertiseErrorCount = 0;
    }

    protected void sendUpdateBroadcast(String updateType) {
        // Only BT_TERMINATE_UPDATE is broadcast, and other types are ignored. btUtility must be
        // set, because its context is used.
        if (updateType.equals(BluetoothConstants.BT_TERMINATE_UPDATE)) {
            BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Sending TERMINATE update broadcast");
            Intent i = new Intent(updateType);
            LocalBroadcastManager.getInstance(btUtility.getContext()).sendBroadcast(i);
        }
    }

    /**
     * Returns the tribe data linking user and tribe, or null for a null handle, the literal text
     * "null", a failed user insert, an unknown tribe or an IllegalStateException from storage. The
     * user record is added or refreshed even when the tribe is unknown.
     */
    protected NearbyUserTribeData updateScan(String tribeUuid, String handle, int rssi, String address, BluetoothDevice device, boolean iosUser) {
        NearbyUserTribeData userData = null;
        if (handle != null) {
            // A handle sent as the four-character text "null" is treated as absent.
            if (handle.equals("null")) {
                BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "handle found = \"null\"");
            } else {
                try {
                    NearbyUser user = storageManager.findUserByHandle(handle);
                    if (user == null) {
                        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "New User found for db: " + handle);
                        // New users are stored directly from scan values; updateInRange is not
                        // called for them here.
                        user = storageManager.addNearbyUser(handle, address, rssi, iosUser);
                        if (user == null) {
                            // userData is still null at this point.
                            return userData;
                        }
                        // Flurry User in Range event
                        FlurryAgent.logEvent("User in range", FlurryConstants.params("User", user.getHandle()));
                    } else {
                        // A known user is refreshed and marked in range, with "scan" as the logged
                        // source.
                        updateInRange(user, rssi, "scan");
                    }
                    // The UUID is tried against both lookups, so a match by either one links the
                    // tribe.
                    Tribe tribe = storageManager.findTribeByUuid(tribeUuid);
                    if (tribe == null) {
                        // findTribeByUuid2 is the second lookup, tried only when the first finds
                        // nothing.
                        tribe = storageManager.findTribeByUuid2(tribeUuid);
                    }
                    if (tribe == null) {
                        // Cannot add the tribe data without the tribe existing
                        BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Tribe not found in db: " + tribeUuid);
                    } else {
                        // The result links this user to the tribe and becomes the return value.
                        userData = storageManager.addTribe(user, tribe);
                    }
                } catch (IllegalStateException ise) {
                    BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "IllegalStateException in updateScan for user: " + handle);
                }
            }
        }
        return userData;
    }

    /**
     * Only iOS devices with a non-empty local name are handled. The local name serves as the
     * handle.
     */
    protected void updateIOSScan(String address, BTInfo info, int rssi) {
        if (info.isIOS) {
            // The local name is used directly as the user's handle.
            String localName = info.localName; // currently the iOS handle
            if (localName != null && !localName.equals("")) {
                BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "running ios update scan: " + localName);
                NearbyUser user = storageManager.findUserByHandle(localName);
                // An unknown handle creates a user record, marked as iOS, and nothing else.
                if (user == null) {
                    // Adds user to db
                    BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "No IOS User found with handle: " + localName);
                    // The new user is not marked in range here.
                    storageManager.addNearbyUser(localName, address, rssi, true);
                } else {
                    // Increments scan count
                    user.refreshScanCount(user.getIsIOS());
                    // Users with no tribes are not marked in range and keep their cached rssi.
                    if (user.getTribes().isEmpty()) {
                        // Does not have any tribes associated with this user
                        BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "No tribes found for user: " + localName);
                    } else {
                        updateInRange(user, rssi, "iOS scan");
                        // The cached device rssi is updated only after the user has been marked in
                        // range.
                        info.rssi = rssi;
                    }
                }
            }
        }
    }

    /**
     * Always refreshes the scan count and saves the user. An rssi of 0 means no reading: the
     * stored value is kept, except that a user newly set in range gets -100.
     */
    public void updateInRange(NearbyUser user, int rssi, String type) {
        user.refreshScanCount(user.getIsIOS());
        // An rssi of 0 never overwrites a stored reading.
        if (rssi != 0) {
            user.setRssi(rssi);
        }
        // Only the transition from out of range to in range marks the user, may alert, updates the
        // dates and logs the analytics event.
        if (!user.getInRange()) {
            BluetoothConstants.btLog(BluetoothConstants.L.w, TAG, "User " + user.getHandle() + " set in range by " + type);
            user.setInRange(true);
            // For example, a user returning with rssi 0 is stored with -100 rather than 0.
            if (rssi == 0) {
                user.setRssi(-100);
            }
            // Only alert when the user was last in range more than ten minutes ago
            if (System.currentTimeMillis() - user.getInRangeDate().getTime() > BluetoothConstants.INTERVAL_OF_USER_ABSENCE_BEFORE_ALERT_ON_RETURN) {
                // Create a results insert update for the first tribe data in the list that has an alert
                for (Tribe tribe : user.getTribes()) {
                    // The loop stops at the first alerting tribe that has tribe data for this
                    // user, so at most one insert update is sent.
                    if (tribe.getAlert()) {
                        // We want this user to be brought to the front of the result screen, pass it update
                        NearbyUserTribeData tribeData = storageManager.findTribeDataByTribe(user, tribe);
                        // An alerting tribe without data for this user is skipped and the loop
                        // continues.
                        if (tribeData != null) {
                            storageManager.alertUpdate(UpdateManager.Table.NEARBYUSERTRIBEDATA, tribeData.getId(), UpdateManager.Action.INSERT);
                            break;
                        }
                    }
                }
            }
            // getInRangeDate is read above, before setDates runs.
            user.setDates();
            //Flurry user in range
            FlurryAgent.logEvent("User in range", FlurryConstants.params("User", user.getHandle(), "set in range by", type));
        }
        // Reached on every call, including for users already in range.
        storageManager.update(user);
    }

    /*
     * Beginning of public util functions
     */
    public ConcurrentHashMap<String, BTInfo> getScannedDevices() { return scannedDevices; }

    /**
     * Returns a key-set view backed by the map, not a copy, so later scans and refreshScan change
     * what the caller sees.
     */
    public Set<String> getScannedUuids() {
        BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Scanned + Timers: " + scannedTribeUuids.toString());
        // The key set comes from the same map that refreshScan clears.
        return ((AbstractMap<String, Timer>) scannedTribeUuids).keySet();
    }
    /*
     * Start of formatting functions
     */

    public String filterIOSLocalName(String localName) {
        // Returns null unless the name starts with IOS_IDENTIFIER.
        String ret = null;
        if (localName != null) {
            // Only the leading IOS_IDENTIFIER.length() characters are compared with the
            // identifier.
            String result = localName.substring(0, BluetoothConstants.IOS_IDENTIFIER.length());
            // On a match the handle is everything after the first character.
            if (result.equals(BluetoothConstants.IOS_IDENTIFIER)) {
                //localname is formatted in the iOS style and we want the handle
                ret = localName.substring(1);
            }
        }
        return ret;
    }

    protected String getAndroidLocalName(ScanRecord scanRecord) {
        String localName = null;
        // Manufacturer-specific data from the scan record, keyed by manufacturer id.
        SparseArray<byte[]> mData = scanRecord.getManufacturerSpecificData();
        if (mData != null) {
            BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Found manu data");
            try {
                // A missing id 0 entry passes null to the String constructor, which throws; the
                // catch below turns that into null.
                localName = new String (mData.get(0), "UTF-8");
                if (localName != null) {
                    // The prefix is compared first, and then only the first character is stripped,
                    // mirroring how addUuidData builds the handle.
                    if (localName.substring(0, BluetoothConstants.ANDROID_IDENTIFIER.length()).equals(BluetoothConstants.ANDROID_IDENTIFIER)) {
                        return localName.substring(1);
                    }
                }
            } catch (Exception e) {
                // Any failure while decoding or checking the name gives a null handle.
                BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "No local currentUserHandle found in manu data");
                return null;
            }
        }
        return null;
    }


    /**
     * There is one connection object, so every bind works on the task held in
     * BluetoothLeService.taskCurrent. discoverServices sets that task before binding.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            String address = null;
            // A missing task, device info or device stops the method before the service is even
            // taken.
            if (BluetoothLeService.taskCurrent == null) {
                BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "BluetoothActivity.taskCurrent found null");
            } else if (BluetoothLeService.taskCurrent.btInfo == null) {
                BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "BluetoothActivity.taskCurrent.btInfo found null");
            } else if (BluetoothLeService.taskCurrent.btInfo.device == null) {
                BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "BluetoothActivity.taskCurrent.btInfo.device found null");
            } else {
                // The service is taken from the local binder only after the task checks have
                // passed.
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
                // mController is the controller handed to the service so it can call back.
                if (!mBluetoothLeService.initialize(mController)) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    // The service is unbound before the flag and the task are cleared.
                    context.unbindService(mServiceConnection);
                    // The task is dropped so that later tasks can bind again.
                    serviceBound = false;
                    BluetoothLeService.taskCurrent = null;
                    return;
                }
                // The device address comes from the task that was current when the bind completed.
                address = BluetoothLeService.taskCurrent.btInfo.device.getAddress();
                mBluetoothLeService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service reference is cleared; serviceBound and taskCurrent keep their
            // values.
            mBluetoothLeService = null;
        }
    };

    /**
     * Concatenates array1 then array2; for example [1,2] and [3] give [1,2,3].
     */
    protected byte[] merge(byte[] array1, byte[] array2) {
        byte[] mergedOutput = new byte[array1.length + array2.length];
        for (int i = 0; i < mergedOutput.length; i++) {
            mergedOutput[i] = i < array1.length ? array1[i] : array2[i-array1.length];
        }
        return mergedOutput;
    }

    /**
     * Lowercase hex padded to at least two digits: 5 gives "05", 171 gives "ab", and 300 gives
     * "12c".
     */
    private static String formatHex(int value) {
        StringBuilder builder = new StringBuilder();
        builder.append(Integer.toHexString(value));
        if (builder.length() < 2) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }

    /**
     * Accepts only a hex form of exactly 14 characters and splits it after the first two, so
     * "aabbccddeeff00" becomes "aa-bbccddeeff00". Anything else, or a conversion error, yields
     * null.
     */
    private static String formatHex(String value) {
        String formatted = null;
        try {
            String hexString = BluetoothEncryption.convertStringToHex(value);
            // Any other length is rejected and the method returns null.
            if (hexString.length() == 14) {
                formatted = hexString.substring(0,2) + "-" + hexString.substring(2,hexString.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatted;
    }

    /**
     * Builds MESSAGE_UUID_PREFIX + id + total + "-" + number + handle part; id 10, total 3 and
     * packet 0 give prefix + "0a03-00" + "aa-bbccddeeff00". A handle that cannot be formatted
     * gives null.
     */
    private static ParcelUuid generateMessageUuid(int messageId, int totalPackets, int packetNumber, String handle) {
        // Each number is formatted to at least two hex digits before the pieces are joined.
        String messageUuid = BluetoothConstants.MESSAGE_UUID_PREFIX + formatHex(messageId) + formatHex(totalPackets) + "-" + formatHex(packetNumber);
        String formattedHandle = formatHex(handle);
        if (formattedHandle != null) {
            messageUuid = messageUuid + formattedHandle;
            // The string is lowercased and then parsed; ParcelUuid.fromString throws if the result
            // is not a valid UUID.
            return ParcelUuid.fromString(messageUuid.toLowerCase());
        }
        return null;
    }

    // Start advertising a message to a user with matching handle
    public void sendUserData(BluetoothController.Task taskCurrent) {
        // Advertised messages are used only when enabled and the receiver is not iOS. Every other
        // case goes over GATT via a message characteristic and a service bind.
        if (DBStorageManager.advertiseMessages && !taskCurrent.btInfo.isIOS) {
            //set up a callback
            BluetoothLeService.DataSentCallback callback = taskCurrent.callback;
            //end all advertisements
            stopAdvertise();
            // Any earlier message advertisement is stopped before the new packets are built.
            if (messageAdvertiser != null && messageAdvertiser.isRunning()) {
                //stop existing message advertisements
                messageAdvertiser.stop();
            }
            // The messageId below comes from a generator seeded with the current time, with a
            // range of 0 to 254, so it always formats as two hex digits.
            int packetCount;

            //generate message ID
            final int messageId = new Random(System.currentTimeMillis()).nextInt(255);

            //create file to send (encrypt)
            byte[] encryptedMessage = BluetoothEncryption.encrypt(taskCurrent.data);
            // packetCount is a ceiling division: with a 32-byte chunk size, a 70-byte message
            // gives 70 / 32 = 2 full chunks plus 1 for the 6-byte remainder, so 3 packets.
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "MESSAGE SIZE: " + encryptedMessage.length);

            //number of 32 byte packets needed for the encrypted message
            packetCount = encryptedMessage.length / BluetoothConstants.ADV_MESSAGE_CHUNK_SIZE + (encryptedMessage.length % BluetoothConstants.ADV_MESSAGE_CHUNK_SIZE == 0 ? 0 : 1);

            //create message packets. 6 bytes in ADV, the rest of each 32 bytes in scan response.
            messagePackets = new ArrayList<AdvertisePacket>();

            //set up skipPackets
            skipPackets = new boolean[packetCount];
            // All skip flags start false, so every packet is advertised until a flag is set.
            responseData = 0;
            // A new boolean array already holds false; the loop sets it again explicitly.
            for (int j = 0; j < skipPackets.length; j++) {
                skipPackets[j] = false;
            }

            //loop through generating packets, i = start index for copying encrypted message
            int i = 0;
            // Packet numbers run from 0 to packetCount - 1, matching the indices of skipPackets
            // and messagePackets.
            int packetNumber = 0;
            // Each pass takes one chunk and moves i to its end, so the chunks cover the message in
            // order with no overlap.
            while (i < encryptedMessage.length) {
                //set end of copied string. Length of copyOfRange is endIndex - startIndex
                int end = i + BluetoothConstants.ADV_MESSAGE_CHUNK_SIZE;
                // Only the last chunk can be shorter than the chunk size.
                if (end > encryptedMessage.length) {
                    end = encryptedMessage.length;
                }
                // One builder for the advertisement and one for the scan response of this packet.
                AdvertiseData.Builder advertiseBuilder = new AdvertiseData.Builder();
                AdvertiseData.Builder scanBuilder = new AdvertiseData.Builder();
                // The device name and transmit power are left out of the advertisement.
                advertiseBuilder.setIncludeDeviceName(false);
                advertiseBuilder.setIncludeTxPowerLevel(false);

                //uuid holds the message id, packet count, packet number and the receiver's handle
                ParcelUuid advertiseUuid = generateMessageUuid(messageId, packetCount, packetNumber, taskCurrent.btInfo.localName);
                // A receiver handle that cannot be formatted fails the whole send on the first
                // packet, before any message advertiser is created.
                if (advertiseUuid == null) {
                    callback.onFailure();
                    return;
                }
                // The packet's service UUID encodes the message id, packet count, packet number
                // and receiver handle.
                advertiseBuilder.addServiceUuid(advertiseUuid);
                BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Byte Array " + packetNumber + ": " + Arrays.copyOfRange(encryptedMessage, i, end).length);
                // Chunks longer than ADV_MESSAGE_CHUNK_PART_A are split: the head goes in
                // manufacturer id 0 of the advertisement and the rest in manufacturer id 1 of the
                // scan response. In the 70-byte example the last 6-byte chunk fits whole in the
                // advertisement.
                if (end - i > BluetoothConstants.ADV_MESSAGE_CHUNK_PART_A) {
                    //first six bytes in the advertisement manu data
                    advertiseBuilder.addManufacturerData(0, Arrays.copyOfRange(encryptedMessage, i, i + BluetoothConstants.ADV_MESSAGE_CHUNK_PART_A));
                    //manu data 1
                    scanBuilder.addManufacturerData(1, Arrays.copyOfRange(encryptedMessage, i + BluetoothConstants.ADV_MESSAGE_CHUNK_PART_A, end));
                } else {
                    //everything fits in the advertisement manu data
                    advertiseBuilder.addManufacturerData(0, Arrays.copyOfRange(encryptedMessage, i, end));
                }
                //add message to messagePackets
                messagePackets.add(new AdvertisePacket(advertiseBuilder.build(), scanBuilder.build()));
                //advance packet number and start index
                packetNumber++;
                // The loop ends once end reaches the message length.
                i = end;
            }

            //generate message advertiser - runnable that advertises every message packet
            messageAdvertiser = new ScheduleManager(new Runnable() {
                @Override
                public void run() {
                    // Exceptions are printed and swallowed, so one failed run does not reach the
                    // scheduler.
                    try {
                        //set advertising message status
                        currentAdvMessage = messageId;
                        //set current callback
                        currentMessageCallback = callback;
                        //if advertiser is null
                        if (btUtility.getAdvertiser() == null) {
                            BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error device does not appear to be supported");
                        } else {
                            // rand is created but not used below.
                            Random rand = new Random(System.currentTimeMillis());
                            //for each advertisedata in messagePackets
                            for (int j = 0; j < messagePackets.size(); j++) {
                                //if not skip packet
                                if (!skipPackets[j]) {
                                    BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, "Advertising Message part " + j + " of " + messagePackets.size());
                                    // As with tribe packets, each start is preceded by
                                    // stopNextAdvertise.
                                    btUtility.stopNextAdvertise();
                                    btUtility.startAdvertise(messagePackets.get(j));
                                    // With looping each packet stays on air for
                                    // ADV_MESSAGE_DURATION; skipped packets add no time.
                                    if (DBStorageManager.loopAdvertisers) {
                                        BluetoothConstants.sleep(BluetoothConstants.ADV_MESSAGE_DURATION);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //add message advertisement timeout to end advertising
            if (advMessageTimeout != null) {
                // Cancels the timeout of any earlier message, so only the newest message's timeout
                // is pending.
                advMessageTimeout.removeCallbacks(endMessageAdv);
            }
            // Always started with false, whatever the background state.
            messageAdvertiser.start(false);
            // Once ADV_MESSAGE_TIMEOUT elapses without the post being removed, endMessageAdv
            // reports failure and restores normal advertising.
            advMessageTimeout.postDelayed(endMessageAdv, BluetoothConstants.ADV_MESSAGE_TIMEOUT);

        } else {
            // GATT path: the payload becomes a readable characteristic and the service bind begins
            // the connection.
            addMessageCharacteristic(taskCurrent.data);
            // Sets the task current and binds the service.
            discoverServices(taskCurrent);
        }
    }

    /**
     * Created when the controller is constructed, so it posts to the Looper of the thread that
     * constructed it.
     */
    Handler advMessageTimeout = new Handler();

    /**
     * Runs on advMessageTimeout when a message is not finished in time.
     */
    protected Runnable endMessageAdv = new Runnable() {
        @Override
        public void run() {
            BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Message Advertisement Timed Out");
            // Stops both normal advertising and the message advertiser.
            stopAdvertise();
            //stop any existing message advertisers
            messageAdvertiser = null;
            // Failure goes to the callback stored by the last message advertiser run, if it ran at
            // all.
            if (currentMessageCallback != null) {
                currentMessageCallback.onFailure();
            }
            // Normal tribe advertising resumes after the failure is reported.
            startAdvertise();
        }
    };

    /**
     * Builds a bitmask of received packet indices; with 3 packets where 0 and 2 arrived, the mask
     * is 0b101 = 5, formatted "05". The mask replaces the part of the identifier between
     * ADV_MESSAGE_PART_POS and ADV_MESSAGE_USER_POS1, and the result is advertised in place of
     * normal advertising.
     */
    protected void sendResponseData(String identifier, TreeMap<Integer, byte[]> data, int packetSize) {
        int dataReceived = 0;
        // Only indices below packetSize are checked.
        for (int i = 0; i < packetSize; i++) {
            // A key present in data marks that packet as received.
            if (data.containsKey(i)) {
                //set the ith bit to on
                dataReceived = dataReceived | (1<<i);
            }
        }

        //creating new uuid by using old, padding
        String uuidString = identifier.substring(0, BluetoothConstants.ADV_MESSAGE_PART_POS) + formatHex(dataReceived) + identifier.substring(BluetoothConstants.ADV_MESSAGE_USER_POS1, identifier.length());
        // The response packet carries only the rebuilt service UUID.
        AdvertiseData.Builder advertiseBuilder = new AdvertiseData.Builder();
        // ParcelUuid.fromString throws if the spliced string is not a valid UUID.
        advertiseBuilder.addServiceUuid(ParcelUuid.fromString(uuidString));

        //cancel all other advertiser
        stopAdvertise();

        //verbose log for debugging
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Advertising Response Data: " + dataReceived);

        //advertise
        btUtility.startAdvertise(advertiseBuilder.build());

        //restart normal advertising after 15 seconds
        if (responseTimeout == null) {
            // Created once; later calls reuse the same Handler.
            responseTimeout = new Handler();
        }
        // Each call posts its own delayed restart; earlier posts are not removed.
        responseTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAdvertise();
                startAdvertise();
            }
        }, BluetoothConstants.MESSAGE_RESPONSE_TIMEOUT);
    }

    /**
     * Same path as discoverServices, with a log of whose services are read.
     */
    public void readTribes(Task task) {
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Retrieving services for: " + task.btInfo.localName);
        // Init bluetoothGatt
        discoverServices(task);
    }

    /**
     * Skips users whose handle matches a cached local name. A null device is stored under the
     * empty-string key, so at most one such entry exists and a later one replaces it.
     */
    public void AddUnadvertisedUserToScannedDevices(NearbyUser nearbyUser, BluetoothDevice device) {
        // Skip users that are already among the scanned devices
        for (BTInfo info : scannedDevices.values()) {
            // Matching is by handle, not by address.
            if (info != null && info.localName.equals(nearbyUser.getHandle())) {
                return;
            }
        }
        // The map key is the device address, or the empty string when no device is given.
        String address = device == null ? "" : device.getAddress();
        // The new entry starts with rssi 0 and is marked not iOS.
        scannedDevices.put(address, new BTInfo(nearbyUser.getHandle(), device, 0, false));
    }

    /**
     * Returns true only when connections are enabled, the app is not paused, the rssi exceeds the
     * threshold, attempts remain, no service is bound and no task is current. When busy, the task
     * may be put on deck instead, and false is returned.
     */
    public static boolean serviceAvailable(BluetoothController.Task task) {

        // Connections must be enabled in storage settings before anything else is checked.
        if (DBStorageManager.initiateConnections) {
            if (!ZokuApplication.isPaused()) {
                // Only devices with an rssi above RSSI_THRESHOLD_TO_INITIATE_CONNECTIONS go
                // further.
                if (task.btInfo.rssi > BluetoothConstants.RSSI_THRESHOLD_TO_INITIATE_CONNECTIONS) {
                    // The post-increment counts every check that reaches here; with a limit of 3,
                    // the first three checks pass and the fourth does not.
                    if (task.btInfo.attempts++ < BluetoothConstants.BT_ATTEMPTS) {
                        //service is bound or there is a current task
                        if (serviceBound || BluetoothLeService.taskCurrent != null) {
                            // Tasks without a local name are never put on deck.
                            if (task.btInfo.localName != null) {
                                // The task replaces the one on deck when nothing is current,
                                // nothing is on deck yet, or newTaskPriority ranks it higher.
                                if ((BluetoothLeService.taskCurrent == null || BluetoothLeService.taskOnDeck == null || BluetoothLeService.newTaskPriority(task))) {
                                    BluetoothConstants.btLog(BluetoothConstants.L.d, TAG, task.btInfo.localName + ": " + task.btInfo.device.getAddress() + " on deck");
                                    BluetoothLeService.taskOnDeck = task;
                                }
                            }
                        } else {
                            // A free service: the caller may start this task at once.
                            return true;
                        }
                    }
                }
            }
        }
        // Every failed gate, and every task put on deck, returns false.
        return false;
    }

    /**
     * Blocks the caller for DELAY_BEFORE_BINDSERVICE. If a bind is still marked active, the GATT
     * connection is closed and the service unbound before the new task is bound.
     */
    public void discoverServices(Task task) {
        //service cycling for iOS
        if (BluetoothController.serviceBound) {
            // A bind is still marked active, so the earlier GATT connection is cleaned up first.
            BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Service not unbound normally (iOS)");
            //unbind the current gatt
            if (mBluetoothLeService != null && mBluetoothLeService.mBluetoothGatt != null) {
                //close gatt
                mBluetoothLeService.close();
            }
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // that case is only logged.
            try {
                //unbind service
                context.unbindService(mServiceConnection);
            } catch (IllegalArgumentException iae) {
                BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "unbindService failed (iOS)");
            }
        }

        // Set before the sleep so concurrent serviceAvailable checks see the service as busy.
        serviceBound = true;
        // Sleeps on the calling thread.
        BluetoothConstants.sleep(BluetoothConstants.DELAY_BEFORE_BINDSERVICE);
        // The intent targets the local BluetoothLeService.
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        //assign task to taskCurrent
        BluetoothLeService.taskCurrent = task;

        //there is only ONE serviceConnection object. serviceConnection takes in state
        serviceBound = context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
}
