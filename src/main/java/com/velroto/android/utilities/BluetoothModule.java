/*
 * Runs this app's Bluetooth LE peer exchange on top of BluetoothController. It installs advertise,
 * GATT-server and scan callbacks into btUtility and subscribes to storage updates for tribes,
 * nearby users and the current user's tribe data. Scan results are split three ways: iOS devices
 * (found by a fixed service UUID or by Apple manufacturer data), message advertisements whose
 * single UUID packs an id, size, part and recipient, and Android devices advertising tribe UUIDs;
 * the first and last can queue a tribe read through newReadTribesTask and readTribes. Bytes
 * written to the GATT server and messages rebuilt from advertisement chunks both end in
 * handleReceivedJSON, and the maps scannedDevices, buffers, messageMap and completedMessages carry
 * state between these callbacks.
 */
package com.velroto.android.utilities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseArray;

import com.flurry.android.FlurryAgent;
import com.velroto.android.UserDetailActivity;
import com.velroto.android.appdata.FlurryConstants;

import greendao.CurrentUserTribeData;
import greendao.NearbyUser;
import greendao.NearbyUserTribeData;
import greendao.Tribe;
import greendao.UserMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.velroto.android.utilities.BluetoothConstants.*;

/**
 * Uses btUtility, storageManager, scannedDevices, scanUuids and the advertise and read-task
 * helpers from BluetoothController; the constructor is what registers every callback, so nothing
 * here reacts to Bluetooth or storage events before an instance exists.
 */
public class BluetoothModule extends BluetoothController{

    private final static String TAG = BluetoothModule.class.getSimpleName();

    /**
     * Static, yet reassigned on each constructor call; every scan result's service UUID list is
     * checked for this value to recognise a foregrounded iOS peer.
     */
    private static ParcelUuid iosUuid;

    public BluetoothModule(Context context) {
        super(context);
        iosUuid = ParcelUuid.fromString(IOS_UUID);

        // Advertise callbacks are installed only when storage reports advertising support, one new
        // callback object per advertiser slot reported by btUtility.getMaxAdvertisers(); all of
        // them share the controller's advertiseErrorCount.
        if(DBStorageManager.supportAdvertising) {
            for (int i = 0; i < btUtility.getMaxAdvertisers(); i++) {
                btUtility.setAdvertiseCallback(new AdvertiseCallback() {
                    @Override
                    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                        String errorMsg = "Advertisement command attempt successful - ";
                        // The settings may arrive as null, in which case the log shows the word
                        // null instead of calling toString on it.
                        if (settingsInEffect != null) {
                            errorMsg += settingsInEffect.toString();
                        } else {
                            errorMsg += "null";
                        }
                        btLog(BluetoothConstants.L.d, TAG, errorMsg);
                    }

                    @Override
                    public void onStartFailure(int errorCode) {
                        String errorMsg = "Advertisement command attempt failed: " + errorCode;
                        // Already-started, unsupported-feature, internal-error and
                        // too-many-advertisers failures each add one to the shared error count; a
                        // too-large payload and any unknown code are only logged, so they never
                        // move the count toward the reset below.
                        switch (errorCode) {
                            case ADVERTISE_FAILED_ALREADY_STARTED:
                                advertiseErrorCount++;
                                errorMsg += " Advertising already Started";
                                btLog(BluetoothConstants.L.e, TAG, errorMsg);
                                break;
                            case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                                advertiseErrorCount++;
                                errorMsg += " Feature not supported";
                                btLog(BluetoothConstants.L.e, TAG, errorMsg);
                                break;
                            case ADVERTISE_FAILED_DATA_TOO_LARGE:
                                errorMsg += " Data too large";
                                btLog(BluetoothConstants.L.e, TAG, errorMsg);
                                break;
                            case ADVERTISE_FAILED_INTERNAL_ERROR:
                                advertiseErrorCount++;
                                errorMsg += " Internal failure";
                                btLog(BluetoothConstants.L.e, TAG, errorMsg);
                                break;
                            case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                                advertiseErrorCount++;
                                errorMsg += " Too many advertisers";
                                btLog(BluetoothConstants.L.e, TAG, errorMsg);
                                // Running out of advertisers lowers the stored advertiser count,
                                // turns advertising support off and stops the advertise manager;
                                // the count is zeroed at this point so the threshold test below
                                // cannot also fire for this same failure.
                                storageManager.maxAdvertisers--;
                                advertiseErrorCount = 0;
                                storageManager.supportAdvertising = false;
                                advertiseManager.stop();
                                break;
                            default:
                                btLog(BluetoothConstants.L.e, TAG, errorMsg);
                                break;
                        }
                        // When counted failures exceed MAX_ADVERTISE_ERRORS, the code is reported
                        // to Flurry, advertising stops, the adapter is reset through btUtility,
                        // the count is cleared and advertising starts again, in that order, so the
                        // restart always follows the reset.
                        if (advertiseErrorCount > MAX_ADVERTISE_ERRORS) { //if a significant number of advertise errors have occurred
                            btLog(BluetoothConstants.L.e, TAG, "Error count peaked at: " + advertiseErrorCount);
                            FlurryAgent.logEvent("Bluetooth Error Received", FlurryConstants.params("gatt error code", (new Integer(errorCode)).toString()));
                            stopAdvertise();
                            btUtility.resetBluetooth();
                            advertiseErrorCount = 0;
                            startAdvertise();
                        }
                    }
                });
            }
        }
        // The server and scan callbacks are installed whether or not advertising is supported, so
        // reads, writes and scanning still work on devices that cannot advertise.
        btUtility.setGattServerCallback(gattServerCallback);
        btUtility.setScanCallback(scanCallback);

        // The three callbacks passed here are instance fields, and field initialisers run before
        // this constructor body, so none of them is null when subscribed.
        storageManager.subscribeTo(UpdateManager.Table.TRIBE, onTribeUpdate);
        storageManager.subscribeTo(UpdateManager.Table.NEARBYUSER, onNearbyUserUpdate);
        storageManager.subscribeTo(UpdateManager.Table.CURRENTUSERTRIBEDATA, onCurrentUserTribeDataUpdate);
    }

    /**
     * Keeps the scanned tribe UUIDs in step with the tribe table: an inserted tribe is added only
     * if enabled, and TRIBE_ENABLE adds or removes the tribe according to its current enable flag.
     * Any other action is ignored, and a tribe missing from storage on TRIBE_ENABLE is logged and
     * skipped.
     */
    private UpdateManager.UpdateCallback onTribeUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run (long id, UpdateManager.Action action) {
            Tribe mTribe;
            switch (action) {
                case INSERT:
                    mTribe = storageManager.findTribeById(id);
                    if(mTribe != null && mTribe.getEnable()) {
                        addUuid(mTribe);
                    }
                    break;
                case TRIBE_ENABLE:
                    mTribe = storageManager.findTribeById(id);
                    if(mTribe == null) {
                        btLog(BluetoothConstants.L.e, TAG, "Modified Tribe not found in db");
                        break;
                    }
                    if (mTribe.getEnable()) {
                        addUuid(mTribe);
                        btLog(BluetoothConstants.L.i, TAG, "Enabling Tribe: " + mTribe.getName());
                    } else {
                        removeUuid(mTribe);
                        btLog(BluetoothConstants.L.i, TAG, "Disabling Tribe: " + mTribe.getName());
                        // The count is logged before the loop below deletes those rows, so it
                        // shows how many NearbyUserTribeData entries are being cleared.
                        btLog(BluetoothConstants.L.i, TAG, "Number of UserData Found: " + mTribe.getNearbyUserTribeData().size());
                        // if the Tribe was disabled we need to clear out any NearbyUserTribeData that was created for the tribe
                        for (NearbyUserTribeData td : mTribe.getNearbyUserTribeData()) {
                            storageManager.removeTribeData(td);
                        }
                    }
                    break;
            }
        }
    };


    /**
     * When the current user's tribe data changes, the advertised tribe service is rebuilt every
     * time, but the GATT services are pushed to the server only while serviceBound is false, so a
     * client in the middle of an exchange keeps the services it started with.
     */
    private UpdateManager.UpdateCallback onCurrentUserTribeDataUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long id, UpdateManager.Action action) {
            switch (action) {
                case UPDATE:
                    updateTribeService();
                    if(serviceBound) //if a client has connected to our GATT
                        btLog(BluetoothConstants.L.w, TAG, "skipped call to refreshGattServices because client connected");
                    else
                        btUtility.refreshGattServices();
                    break;
            }
        }
    };

    /**
     * A nearby user update that leaves the user out of range drops each scanned-device entry whose
     * localName equals that user's handle, so the next sighting of the handle is treated as a new
     * device. Lookup or removal exceptions are printed and otherwise ignored.
     */
    private UpdateManager.UpdateCallback onNearbyUserUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long id, UpdateManager.Action action) {
            btLog(BluetoothConstants.L.d, TAG,  "Received NearbyUser Update Callback!");
            switch (action) {
                case UPDATE:
                    try {
                        NearbyUser user = storageManager.findUserById(id);
                        if(user != null)
                            if(!user.getInRange())
                                for(BTInfo info : scannedDevices.values())
                                    if(user.getHandle().equals(info.localName))
                                        scannedDevices.values().remove(info);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Buffer of the client whose write is being handled now; it is looked up again from buffers,
     * or freshly created, at the start of every write.
     */
    ByteBuffer buffer;
    /**
     * Largest attribute value Bluetooth LE GATT allows; each client's message buffer is allocated
     * at exactly this size, which caps one written message at 512 bytes.
     */
    static final int GATT_MAX_ATTR_LEN = 512;
    /**
     * bufferSize and message are static working copies of the current buffer's filled length and
     * backing array, recomputed on every write before they are read.
     */
    static int bufferSize;
    static byte[] message;
    // Each connected client's message in progress, by device address
    HashMap<String, ByteBuffer> buffers = new HashMap<>();

    /**
     * GATT server side: serves reads of the local characteristics, gating the connection
     * characteristic by the reader's identity, and assembles writes to writeCharUuid into one JSON
     * message per client address.
     */
    public BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

        private Timer timer = new Timer();

        // Answers with GATT_SUCCESS, trying until btUtility.sendResponse returns true or three
        // attempts are used. The log numbers the upcoming try, so the first failure reports
        // attempt 2 and the second reports attempt 3; after the third failure only a warning is
        // logged and the client receives nothing.
        private void sendResponse(BluetoothDevice device, int requestId, int offset, final byte[] value) {
            for (int attempt = 0; attempt < 3; attempt++) {          // do up to 3 attempts if sendResponse fails
                if (btUtility.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value))
                    break;       // success
                if (attempt < 2)
                    btLog(L.w, TAG, "Retrying sendResponse, attempt: "  + (attempt+2));  // failed, but will retry
                else
                    btLog(L.w, TAG, "sendResponse failed 3 times"); // failed on last attempt
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            // A device with no name is logged as "?" so the address is still shown.
            btLog(L.w, TAG, "Server: status=" + status + "->" + newState + " " + (device.getName() != null ? device.getName() : "?") + " " + device.getAddress());
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            btLog(BluetoothConstants.L.d, TAG, "Status: " + status + " Service UUID " + service.getUuid().toString() + " added to GATT Server");
        }

        @Override
        public void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, int offset, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            btLog(L.i, TAG, "onCharacteristicReadRequest requestId=" + requestId + " offset=" + Integer.toString(offset));

            // UUID.toString yields lower-case hex, so the constant is lowered before comparing.
            if (characteristic.getUuid().toString().equals(CONNECTION_SERVICE_UUID.toLowerCase())) {
                for (BTInfo dev : getScannedDevices().values()) {
                    if(dev != null && dev.device != null) { //make sure values for BTInfo aren't null
                        if (dev.device.getAddress().equals(device.getAddress())) {
                            final NearbyUser user = storageManager.findUserByHandle(dev.localName);

                            if (user != null) {
                                updateInRange(user, 0, "read request");
                                // This is an object identity test: only the very NearbyUser
                                // instance held by UserDetailActivity passes, not an equal copy
                                // loaded separately.
                                if (user != UserDetailActivity.nearbyUser) {
                                    btUtility.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, 0, null);
                                    return;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // A null value is replaced by an empty array so the offset check below and the copy
            // still have an array to work on.
            byte[] value = characteristic.getValue();
            if(value != null)
                btLog(L.i, TAG, "CharVal: " + BluetoothEncryption.decrypt(value));
            else {
                btLog(L.e, TAG, "local CharValue found null");
                value = new byte[0];
            }
            // Example: for a 10-byte value, offset 4 returns bytes 4 to 9, offset 10 returns an
            // empty array, and offset 11 is answered with GATT_INVALID_OFFSET; a client reading a
            // long value repeats the request with growing offsets to get the rest.
            if(offset > value.length) {
                btUtility.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                return;
            }
            sendResponse(device, requestId, offset, Arrays.copyOfRange(value, offset, value.length));
        }

        // Only writes to writeCharUuid are processed; a write to any other characteristic gets no
        // response from this method.
        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic,
                                                 final boolean preparedWrite, final boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            btLog(L.i, TAG, "onCharacteristicWriteRequest requestId=" + requestId + " preparedWrite=" + Boolean.toString(preparedWrite) +
                    " responseNeeded=" + Boolean.toString(responseNeeded) + " offset=" + Integer.toString(offset));

            if (characteristic.getUuid().equals(writeCharUuid)) {
                btLog(L.i, TAG, "Value size: " + value.length);
                btLog(L.i, TAG, value.toString());

                // a write at offset 0 starts a new message, later offsets append to it
                if(offset == 0) {
                    // A fresh 512-byte buffer replaces any unfinished message from the same
                    // address, so restarting at offset 0 discards earlier chunks.
                    buffer = ByteBuffer.wrap(new byte[GATT_MAX_ATTR_LEN]);
                    buffers.put(device.getAddress(), buffer);
                }
                else if((buffer = buffers.get(device.getAddress())) == null) {
                    btLog(L.e, TAG, "write at offset " + offset + " without a started message");
                    btUtility.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    return;
                }
                // message and bufferSize follow this client's buffer
                message = buffer.array();
                bufferSize = buffer.position();
                // Example: after a 200-byte first write the position is 200 and 312 bytes remain;
                // a following 400-byte write is refused with GATT_INVALID_ATTRIBUTE_LENGTH and the
                // 200 buffered bytes stay for later chunks.
                if(value.length > buffer.remaining()) {
                    btLog(L.e, TAG, "write exceeds maximum attribute length");
                    btUtility.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, offset, null);
                    return;
                }
                bufferSize += value.length;
                buffer.put(value);

                btLog(L.i, TAG, "buffer so far: " + message.toString() + ", Size: " + bufferSize);
                JSONObject data;
                // Every write tries to parse everything received so far. If decryption or JSON
                // parsing throws, or decrypt returns null and data.toString() then throws, the
                // chunk is taken as part of a longer message: it is acknowledged and the method
                // waits for the next write.
                try {
                    btLog(L.i, TAG, new String(Arrays.copyOfRange(message, 0, bufferSize-1)));

                    if (storageManager.encryption) {
                        // With encryption on, only the first bufferSize bytes, the ones actually
                        // written, go to BluetoothEncryption.decrypt.
                        data = BluetoothEncryption.decrypt(Arrays.copyOfRange(message, 0, bufferSize));
                    } else {
                        data = new JSONObject(new String(message));
                    }
                    btLog(L.i, TAG, "Received Data: " + data.toString() );
                } catch(Exception e) {
                    btLog(BluetoothConstants.L.i, TAG,  "partial message received");
                    sendResponse(device, requestId, offset, value);
                    return;
                }
                // Once a full message parses, its bytes become the characteristic value and the
                // write is acknowledged; the 500 ms sleep then separates that response from
                // cancelConnection, and the JSON is handled only after the link is cancelled.
                characteristic.setValue(message);
                sendResponse(device, requestId, offset, value);

                BluetoothConstants.sleep(500L);
                btUtility.cancelConnection(device);
                handleReceivedJSON(data, device);
            }
        }
    };

    /**
     * Applies one decoded message from a peer, whether it arrived as a GATT write or as
     * reassembled advertisements. The sender is found by its handle field, or stored with the
     * device address, RSSI -1 and not in range, then recorded in scannedDevices; tribe UUIDs it
     * lists that we also scan for go to updateScan, the write field picks the action, and the
     * user's in-range state is refreshed last. A missing required field throws JSONException,
     * which is printed and stops handling there, so the final in-range update is skipped too.
     */
    public void handleReceivedJSON(JSONObject data, BluetoothDevice device) {
        try {
            String deviceHandleStr = data.getString("handle");
            NearbyUser user = storageManager.findUserByHandle(deviceHandleStr);
            if (user == null) {
                dbLog(L.e, TAG, "Error finding user");
                user = storageManager.addNearbyUser(deviceHandleStr, device.getAddress(), -1, false);
            }

            AddUnadvertisedUserToScannedDevices(user, device);

            if (data.has("tribe_uuids")) {
                btLog(L.i, TAG, "Device sent UUIDs");
                JSONArray tribeUuids = data.getJSONArray("tribe_uuids");
                for (int j = 0; j < tribeUuids.length(); j++) {
                    // Only the membership test uses the lower-cased UUID; updateScan receives the
                    // string as sent, with RSSI 0 and the device's address.
                    if (scanUuids.contains(tribeUuids.getString(j).toLowerCase()))
                        updateScan(tribeUuids.getString(j), deviceHandleStr, 0,
                                device.getAddress(), device, true);
                }
            }

            String method = data.getString("write");
            // A message without image_id is stored as an incoming Bluetooth text message; with
            // image_id only the id is stored, through addReceivedImageMessage.
            if (method.equals("message")) {
                if (!data.has("image_id")) {
                    String message = data.getString("message");
                    btLog(L.i, TAG, "Text Received: " + message);
                    storageManager.addUserMessage(user, message, false, true, UserMessage.TYPE_BLUETOOTH);
                } else {
                    String imageId = data.getString("image_id");
                    btLog(L.i, TAG, "Image Message Received: " + imageId);
                    storageManager.addReceivedImageMessage(user, imageId);
                }
            } else if (method.equals("like")) {
                // A like is recorded only when both the tribe with this UUID and the sender's data
                // for that tribe already exist; otherwise it is dropped without a log.
                String tribeUuid = data.getString("uuid");
                btLog(L.i, TAG, "Like Received");
                Tribe tribe = storageManager.findTribeByUuid(tribeUuid);
                if (tribe != null) {
                    NearbyUserTribeData userData = storageManager.findTribeDataByTribe(user, tribe);
                    if (userData != null) {
                        userData.setIsLiked(true);
                        storageManager.update(userData);
                    }
                }
            } else if (method.equals("addTribe")) {
                // The sender is linked to the tribe if not yet linked, then its tribe data is
                // created or fetched through addTribeData, given the sent status array and marked
                // read so no further tribe read is queued for it.
                JSONObject tribeData = data.getJSONObject("tribe");
                String tribeUuid = tribeData.getString("uuid");
                Tribe tribe = storageManager.findTribeByUuid(tribeUuid);
                if (tribe != null) {
                    btLog(L.i, TAG, "addTribe Received: " + tribe.getName());
                    if (!user.getTribes().contains(tribe)) {
                        storageManager.addTribe(user, tribe);
                    }
                    NearbyUserTribeData localUserData = storageManager.addTribeData(user, tribe);
                    localUserData.setStatusArray(tribeData.getString("status"));
                    localUserData.isRead = true;
                    storageManager.update(localUserData);
                }
            } else if (method.equals("removeTribe")) {
            }
            updateInRange(user, 0, "write request");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the payload describing our own membership in one tribe: our handle, the data's
     * last-update time in milliseconds, whether image data exists, the status array, and the UUID
     * of whichever side is selected. Any exception, including a tribe with no current-user data or
     * an unparsable status array, yields null, so callers must check the result.
     */
    protected JSONObject generateTribeJSON(Tribe tribe) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("handle", currentUserHandle);
            CurrentUserTribeData localUserData = tribe.getCurrentUserTribeData();
            json.put("date", localUserData.getLastUpdated().getTime());
            json.put("image_available", localUserData.getImageData() != null);
            JSONArray statusArray = new JSONArray(localUserData.getStatusArray());
            dbLog(L.i, TAG, "Generated Status Array: " + statusArray.toString());
            json.put("status", statusArray);
            json.put("uuid", tribe.getSideBSelected() ? tribe.getUuidString2() : tribe.getUuidString());
            dbLog(L.i, TAG, "Generated JSON: " + json.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    int dirty;

    // Keyed by the sender's address and the message id; completed messages hold when they completed
    HashMap<String, TreeMap<Integer, byte[]>> messageMap = new HashMap<>();
    HashMap<String, Long> completedMessages = new HashMap<>();

    /**
     * Decides whether a device's tribes still need reading. It returns true for a device whose
     * name is still empty, for a stored user with no tribe data, or when any entry is neither read
     * nor being read; null info and an unknown handle return false. Example: a user with two
     * entries, one read and one with both flags false, returns true.
     */
    private boolean needToReadTribes (BTInfo btInfo) {
        if(btInfo == null) {
            btLog(L.e, TAG, "info found null in needToReadTribes");
            return false;
        }

        if(btInfo.localName.equals(""))
            return true;

        NearbyUser user = storageManager.findUserByHandle(btInfo.localName);
        if(user == null) {
            btLog(L.e, TAG, "nearbyUser found null in needToReadTribes");
            return false;
        }

        if(user.getUserTribeData().size() == 0)
            return true;

        for(NearbyUserTribeData data: user.getUserTribeData()) {
            if(!data.isRead && !data.isReading) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the message id portion of the advertised uuid
     * Starting hex (inclusive) : 14
     * Ending hex (exclusive): 16
     */
    private int getMessageId(String uuid) {
        // The two-character slice is parsed as hexadecimal, so "0a" gives 10 and two digits cover
        // 0 to 255; non-hex characters throw NumberFormatException.
        return Integer.parseInt(uuid.substring(ADV_MESSAGE_ID_POS, ADV_MESSAGE_SIZE_POS), 16);
    }

    /**
     * Returns the message size portion of the advertised uuid
     * Starting hex (inclusive) : 16
     * Ending hex (exclusive): 18
     */
    private int getMessageSize(String uuid) {
        // The receiver treats a message as complete once it holds this many distinct parts, so a
        // size of 3 means parts 0, 1 and 2.
        return Integer.parseInt(uuid.substring(ADV_MESSAGE_SIZE_POS, 18), 16);
    }

    /**
     * Returns the message part portion of the advertised uuid
     * Starting hex (inclusive) : 19
     * Ending hex (exclusive): 21
     */
    private int getMessagePart(String uuid) {
        // Reads the same slice as getMessageResponse; a packet for our own outgoing message id is
        // read as a response bitmask, any other packet as a part index.
        return Integer.parseInt(uuid.substring(ADV_MESSAGE_PART_POS, ADV_MESSAGE_USER_POS1), 16);
    }
    /**
     * converts the user portion of the advertised uuid from hex to a string
     * Starting hex (inclusive) : 21
     * Ending hex (exclusive): 23
     * Starting hex (inclusive) : 24
     * Ending hex (exclusive): end of the uuid
     * @return the converted string
     */
    private String getMessageUser(String uuid) {
        // The two ranges skip index 23, which in the standard UUID text form is a hyphen; the
        // joined hex is then turned into text by BluetoothEncryption.convertHexToString and
        // compared with our handle.
        String userHexStart = uuid.substring(ADV_MESSAGE_USER_POS1, 23);
        String userHexEnd =  uuid.substring(ADV_MESSAGE_USER_POS2, uuid.length());
        String userHex = userHexStart + userHexEnd;
        return BluetoothEncryption.convertHexToString(userHex);
    }

    /**
     * Returns the response portion of the advertised uuid
     * Starting hex (inclusive) : 19
     * Ending hex (exclusive): 21
     */
    private int getMessageResponse(String uuid) {
        return Integer.parseInt(uuid.substring(ADV_MESSAGE_PART_POS, ADV_MESSAGE_USER_POS1), 16);
    }

    /**
     * Routes each advertisement: no service UUIDs means a possible backgrounded iOS device, the
     * iOS UUID means a foregrounded iOS device, a single message-prefixed UUID is a chunk or
     * response of an advertised message, and anything else is matched against our tribe UUIDs by
     * local name.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            int rssi = result.getRssi();
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            List<ParcelUuid> uuids = record.getServiceUuids();
            String mapKey = device.getAddress();

            // Advertisements without UUIDs matter only when scanIos is on: a known address is
            // refreshed only if its entry is flagged iOS, and an unknown address is added with an
            // empty name only if it carries Apple manufacturer data.
            if(uuids == null) { //if no UUIDs were found in advertisement
                btLog(L.d, TAG, "No UUIDs found for device: " + device.getAddress());
                if(storageManager.scanIos) {
                    BTInfo deviceInfo = null;
                    if(scannedDevices.containsKey(mapKey)) {
                        deviceInfo = scannedDevices.get(mapKey);
                        if (deviceInfo == null || !deviceInfo.isIOS) return;

                        //this is an ios backgrounded device
                        updateIOSScan(mapKey, deviceInfo, rssi);
                        btLog(L.d, TAG, "Re-Scanned Backgrounded IOS device: " +
                                scannedDevices.get(mapKey).localName);
                    } else if(record.getManufacturerSpecificData(APPLE_MANUFACTURER_ID) != null) { //if data from advertisement was assigned to Apple Company Identifier
                        //this is now an UNKNOWN device from our scannedDevices list
                        btLog(L.i, TAG, "FOUND NEW BACKGROUNDED IOS DEVICE");
                        btLog(L.i, TAG, record.toString());
                        deviceInfo = new BTInfo("", device, rssi, true);
                        scannedDevices.put(mapKey, deviceInfo);
                    }
                    // deviceInfo can still be null here, for an unknown address without Apple
                    // data; needToReadTribes returns false for null, so no task is created.
                    if(needToReadTribes(deviceInfo)) {
                        Task task = newReadTribesTask(deviceInfo);
                        if(serviceAvailable(task)) readTribes(task);
                    }
                }
            } else { //if any UUIDs were found in the advertisement
                btLog(L.d, TAG, "UUIDs size: " + uuids.size() + " for: " + device.getAddress());
                if(uuids.contains(iosUuid)) {
                    if(storageManager.scanIos) {
                        btLog(L.d, TAG, "IOS DEVICE SCANNED");
                        // The handle comes from the advertised device name through
                        // filterIOSLocalName; a null result becomes an empty string so later
                        // equals calls have a value.
                        String iosUserName = filterIOSLocalName(record.getDeviceName());
                        if (iosUserName != null) {
                            btLog(L.d, TAG, "IOS Device handle: " + iosUserName);
                        }
                        else
                            iosUserName = "";

                        BTInfo deviceInfo = scannedDevices.get(mapKey);
                        // A new address whose name matches an existing entry replaces that entry,
                        // keeping one address per handle; the loop stops after the first match,
                        // and an empty name matches the first entry that also has an empty name.
                        if(deviceInfo == null) { //this is a new device so we will remove any matching devices and add it
                            btLog(L.i, TAG, "New IOS device: " + device.getAddress() + " registered");
                            btLog(L.i, TAG, "New IOS device: " + device + " detected");
                            for(BTInfo dev : scannedDevices.values()) {
                                if (dev.localName != null && dev.localName.equals(iosUserName)) {
                                    if(dev.device != null) {
                                        btLog(L.i, TAG, "Removing stale Device Address: " + dev.device.getAddress() +
                                                " for iOS User: " + iosUserName);
                                    }
                                    scannedDevices.values().remove(dev);
                                    break;
                                }
                            }
                            deviceInfo = new BTInfo(iosUserName, device, rssi, true);
                            scannedDevices.put(mapKey, deviceInfo);
                        } else {
                            // Entries created from Apple manufacturer data start with an empty
                            // name; the first foreground sighting fills it in and later sightings
                            // leave it unchanged.
                            if(deviceInfo.localName.equals("")) {   //set userName if this is the first time we discovered it
                                deviceInfo.localName = iosUserName;
                            }
                            btLog(L.d, TAG, "Re-Scanned Foregrounded IOS device: " +
                                    scannedDevices.get(mapKey).localName);
                            updateIOSScan(mapKey, scannedDevices.get(mapKey), rssi);
                        }
                        if(needToReadTribes(deviceInfo)) {
                            Task task = newReadTribesTask(deviceInfo);
                            if(serviceAvailable(task)) readTribes(task);
                        }
                    }
                } else {
                    // Message advertisements carry exactly one service UUID and are examined only
                    // while advertiseMessages is on; packets addressed to another handle, and
                    // UUIDs without the prefix, fall through to tribe matching below.
                    if(DBStorageManager.advertiseMessages && uuids.size() == 1) {
                        String messageUuid = uuids.get(0).toString().toLowerCase();

                        //if this device advertised in an acceptable message format
                        if (messageUuid.substring(0, ADV_MESSAGE_ID_POS).equals(MESSAGE_UUID_PREFIX)) {
                            String messageUser = getMessageUser(messageUuid);
                            final int messageId = getMessageId(messageUuid);

                            //if the content of this advertised message was the response packet to our last sent advertised message
                            if(currentAdvMessage == messageId) {
                                int newResponseData = getMessageResponse(messageUuid);
                                btLog(L.i, TAG, "Received Response Data: " + newResponseData);
                                if(skipPackets != null) {
                                    responseData = newResponseData;
                                    for(int i = 0; i < skipPackets.length; i++)
                                        skipPackets[i] = ((responseData >> i) & 1) > 0;
                                    if(responseData >= Math.pow(2, skipPackets.length) - 1) {
                                        //the message was successfully received
                                        btLog(L.i, TAG, "Complete Message successfully received");

                                        //reset once a successful message has been sent
                                        if(advMessageTimeout != null)
                                            advMessageTimeout.removeCallbacks(endMessageAdv);
                                        if(messageAdvertiser != null) {
                                            messageAdvertiser.stop();
                                            messageAdvertiser = null;
                                        }
                                        if(currentMessageCallback != null) {
                                            currentMessageCallback.onSuccess();
                                            currentMessageCallback = null;
                                        }
                                        currentAdvMessage = -1;
                                        skipPackets = null;
                                        startAdvertise();
                                    }
                                }
                                // Returns in every case, so a response packet never reaches
                                // message collection or tribe matching.
                                return;
                            }
                            // Pieces are keyed by sender address plus id, so two senders that use
                            // the same id never mix their parts.
                            final String messageKey = mapKey + "/" + messageId;
                            // A sender advertises a message for at most 40 seconds, so a later
                            // packet with the same id starts a new message.
                            Long completedAt = completedMessages.get(messageKey);
                            if(completedAt != null && SystemClock.elapsedRealtime() - completedAt < ADV_MESSAGE_TIMEOUT)
                                return;

                            //check if this advertised message is one directed to me
                            if (messageUser != null && messageUser.equals(currentUserHandle)) {

                                // Reached only for packets naming our handle. The chunk travels as
                                // manufacturer data: id 0 holds the first piece and id 1, when
                                // present, a second piece appended to it. Every part except the
                                // last must have a full-length id-0 piece, and a full-length id-1
                                // piece when one is sent, or the packet is dropped; the last part
                                // may be shorter.
                                SparseArray<byte[]> dataArray = record.getManufacturerSpecificData();
                                if(dataArray != null) {
                                    try {
                                        int messageSize = getMessageSize(messageUuid);
                                        int messagePart = getMessagePart(messageUuid);

                                        btLog(L.i, TAG, "ID: " + messageId + " Size: " + messageSize + ", Position: " + messagePart + " Data Size: " + dataArray.get(0).length);

                                        if (!messageMap.containsKey(messageKey))
                                            messageMap.put(messageKey, new TreeMap<Integer, byte[]>());

                                        byte[] data = dataArray.get(0);
                                        if (dataArray.get(1) != null) {
                                            //check length for packets expected to be 24 bytes long
                                            if (messagePart < messageSize - 1 && dataArray.get(1).length < ADV_MESSAGE_CHUNK_PART_B) {
                                                btLog(L.e, TAG, "Incorrect chunk size");
                                                return;
                                            }
                                            data = merge(dataArray.get(0), dataArray.get(1));
                                        }

                                        //check length for packets expected to be 30 bytes long
                                        if (messagePart < messageSize - 1 && dataArray.get(0).length < ADV_MESSAGE_CHUNK_PART_A) {
                                            btLog(L.e, TAG, "Incorrect chunk size");
                                            return;
                                        }

                                        TreeMap<Integer, byte[]> messagePieces = messageMap.get(messageKey);

                                        // A part already stored changes nothing and sends no
                                        // response, so repeated advertisements of the same chunk
                                        // are cheap.
                                        if (messagePieces.get(messagePart) == null) {
                                            btLog(L.i, TAG, messagePart + ": " + data.length);
                                            messagePieces.put(messagePart, data);

                                            //we have recorded all the pieces of the message
                                            if (messagePieces.size() == messageSize) {
                                                btLog(L.i, TAG, "COMPLETED MESSAGE COLLECTION");
                                                int overallSize = 0;
                                                for (Integer j = 0; j < messagePieces.size(); j++) {
                                                    overallSize += messagePieces.get(j).length;
                                                }

                                                byte[] overallTransmission = new byte[overallSize];

                                                int iteration = 0;
                                                for (int j = 0; j < messagePieces.size(); j++) {
                                                    byte[] pieceBytes = messagePieces.get(j);
                                                    for (int p = 0; p < pieceBytes.length; p++) {
                                                        overallTransmission[iteration + p] = pieceBytes[p];
                                                    }
                                                    iteration += pieceBytes.length;
                                                }

                                                // A null decryption result means the collected bytes
                                                // do not form a valid message: the pieces are
                                                // cleared and a response is built from the empty
                                                // map, which on the sending side clears every skip
                                                // flag.
                                                JSONObject resultMessage = BluetoothEncryption.decrypt(overallTransmission);
                                                if (resultMessage != null) {
                                                    btLog(L.i, TAG, "Message: " + resultMessage.toString());

                                                    handleReceivedJSON(resultMessage, device);
                                                    if (completedMessages == null)
                                                        completedMessages = new HashMap<>();
                                                    // Recording the completion time makes later repeats
                                                    // of this id from this address be ignored until
                                                    // ADV_MESSAGE_TIMEOUT has passed.
                                                    completedMessages.put(messageKey, SystemClock.elapsedRealtime());
                                                } else {
                                                    //the message was unsuccessfully received - clear out our partial message and send error response to sender
                                                    messagePieces = new TreeMap<Integer, byte[]>();
                                                    messageMap.put(messageKey, messagePieces);
                                                    sendResponseData(messageUuid, messagePieces, messageSize);
                                                }
                                                messageMap.remove(messageKey);
                                            }

                                            // Runs for every newly stored part, so the sender
                                            // learns progress after each chunk; after a successful
                                            // completion the local map still holds every part, so
                                            // this response reports the whole message as received.
                                            sendResponseData(messageUuid, messagePieces, messageSize);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        btLog(L.e, TAG, "Failed to collect Message Data");
                                    }
                                }
                                return;
                            }
                        }
                    }
                    String name;

                    // Remaining advertisements are treated as Android peers: the handle comes from
                    // getAndroidLocalName, each advertised UUID found in scanUuids goes to
                    // updateScan, and an advertisement without a readable name is ignored
                    // entirely.
                    name = getAndroidLocalName(record);
                    if(name != null) {
                        btLog(L.d, TAG, "Local Name: " + name + " Address: " + mapKey);
                        for(int i=0; i < uuids.size(); i++) {
                            String currentUuid = uuids.get(i).getUuid().toString();

                            if(scanUuids.contains(currentUuid)) {
                                if(name != null) {
                                    if(scannedDevices.get(mapKey) == null) { //this is a new UUID for a user already discovered via advertising
                                        // Only the connection-service UUID creates an entry for a
                                        // new address; userDevice is then always set, so the loop
                                        // drops at most one older entry of the same name that also
                                        // has a device. Tribe UUIDs from an address not yet in the
                                        // map create no entry here.
                                        if(currentUuid.equals(CONNECTION_SERVICE_UUID.toLowerCase())) {
                                            BluetoothDevice userDevice = null;
                                            if(currentUuid.equals(CONNECTION_SERVICE_UUID.toLowerCase())) userDevice = device;
                                            for (BTInfo dev : scannedDevices.values()) {
                                                if (dev.localName != null && dev.localName.equals(name)) {
                                                    if((dev.device == null && userDevice == null) ||
                                                            (dev.device != null && userDevice != null)) {
                                                            if (dev.device == null)
                                                                btLog(L.i, TAG, "Removing stale Tribe Uuid for User: " + name);
                                                            else
                                                                btLog(L.i, TAG, "Removing stale Device Address: " + dev.device.getAddress() +
                                                                        " for User: " + name);
                                                            scannedDevices.values().remove(dev);
                                                            break;
                                                    }
                                                }
                                            }
                                            scannedDevices.put(mapKey, new BTInfo(name, userDevice, rssi, false));
                                        }
                                    }

                                    NearbyUserTribeData userData;


                                    btLog(L.d, TAG, "rssi: " + rssi);
                                    // A non-null result from updateScan starts a read through the
                                    // first scanned entry with this name that has a device, but
                                    // only when that tribe data is not yet read and
                                    // serviceAvailable accepts the task.
                                    userData = updateScan(currentUuid, name, rssi,
                                            mapKey, device, false);
                                    if(userData != null) {
                                        //do a check here to see which matching BTInfo that contains our tribe uuid
                                        BTInfo info = null;
                                        for(BTInfo dev : getScannedDevices().values()) {
                                            if(dev != null && dev.localName.equals(name) && dev.device != null) {
                                                info = dev;
                                                break;
                                            }
                                        }
                                        if(info != null) {
                                            Task task = newReadTribesTask(info);
                                            if(serviceAvailable(task) && !userData.isRead) {
                                                readTribes(task);
                                            }
                                        }
                                    }

                                } else
                                    btLog(L.e, TAG, "Local currentUserHandle not found");
                            }
                        }
                    }
                }
            }
        }

        // Scan failures are only logged; scanning is not restarted from here.
        @Override
        public void onScanFailed(int errorCode) {
            btLog(L.e, TAG, "Scan attempt failed: " + errorCode);
        }
    };

    /**
     * Every tribe read started in this class uses this factory, so each Task it builds gets the
     * same fixed null, 3 and null arguments alongside the device info.
     */
    public Task newReadTribesTask(BTInfo info) {
        return new Task(info, null, 3, null);
    }

}
