/*
 * Acts as a Bluetooth LE client for BluetoothController, which binds it, calls initialize and then
 * calls connect with the static taskCurrent set. connect queues a runnable on the controller's
 * ConnectionManager; when the runnable runs, it opens a GATT link. The callbacks then discover
 * services and either write the task's encrypted data or read each matching tribe characteristic
 * in turn, ending with a disconnect. disconnected then frees the ConnectionManager, broadcasts
 * ACTION_GATT_DISCONNECTED and starts taskOnDeck after a delay.
 */
package com.velroto.android.utilities;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import greendao.NearbyUser;
import greendao.NearbyUserTribeData;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * GATT client bound by BluetoothController for one task at a time (taskCurrent): gattService 1
 * writes the task's encrypted data to the peer's write characteristic, 3 reads the peer's tribe
 * characteristics. A task that arrives meanwhile waits in taskOnDeck.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = BluetoothLeService.class.getSimpleName();
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";

    /**
     * These are static and shared with BluetoothController: the task being run and at most one
     * waiting task.
     */
    public static BluetoothController.Task taskCurrent, taskOnDeck;

    /**
     * Null when no link is open; close releases it.
     */
    public BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothController mController;
    /**
     * Holds the tribe characteristics still to be read on the current link.
     */
    private ArrayList<BluetoothGattCharacteristic> tribeReads = new ArrayList<>();
    /**
     * Keeps a write task's callback from being called twice in one connection.
     */
    private boolean reported;

    public interface DataSentCallback {
        void onSuccess();
        void onFailure();
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases any open link.
        close();
        return super.onUnbind(intent);
    }

    /**
     * A waiting message is never displaced; any other waiting task gives way to the new one.
     */
    public static boolean newTaskPriority(BluetoothController.Task task) {
        // True when nothing waits or the waiting task is a read, so a waiting write is kept in
        // place.
        return taskOnDeck == null || taskOnDeck.gattService != 1;
    }

    public boolean initialize(BluetoothController controller) {
        mController = controller;
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        // This must succeed before connect, which returns false without an adapter.
        return mBluetoothAdapter != null;
    }

    /**
     * Queues the connection with the ConnectionManager, which runs it once no other is open.
     */
    public boolean connect(final String address) {
        // Captures the task now, so the queued runnable and its error path use it even if
        // taskCurrent changes before the runnable runs.
        final BluetoothController.Task task = taskCurrent;
        if (mBluetoothAdapter == null || address == null || task == null) {
            return false;
        }
        mController.connectionManager.addTask(new Runnable() {
            @Override
            public void run() {
                // Reset for each connection so this task can report once.
                reported = false;
                mController.connectionManager.startConnect();
                mController.connectionManager.setConnectedDevice(address);
                // For a read task, marks the peer's tribe data as being read.
                setReading(task, true);
                // With autoConnect false, the connection is attempted directly rather than waited
                // for.
                mBluetoothGatt = task.btInfo.device.connectGatt(BluetoothLeService.this, false, mGattCallback);
                if (mBluetoothGatt == null) {
                    // Without a GATT object no callbacks will come, so the task is ended here.
                    disconnected(task);
                }
            }
        });
        return true;
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Connected to GATT server");
                // The results arrive in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Disconnected from GATT server");
                // Uses taskCurrent, which disconnected clears, so a second disconnect event
                // reports nothing for the old task.
                disconnected(taskCurrent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothController.Task task = taskCurrent;
            if (task == null || status != BluetoothGatt.GATT_SUCCESS) {
                // This disconnect lands in onConnectionStateChange, which ends the task through
                // disconnected.
                gatt.disconnect();
            } else if (task.gattService == 1) {
                BluetoothGattService service = gatt.getService(UUID.fromString(BluetoothConstants.WRITE_SERVICE_UUID));
                BluetoothGattCharacteristic characteristic = service == null ? null
                        : service.getCharacteristic(UUID.fromString(BluetoothConstants.WRITE_CHARACTERISITIC_UUID));
                if (characteristic == null) {
                    // The peer lacks the write service or characteristic, so the write fails now
                    // and the link is dropped.
                    finish(gatt, task, false);
                } else {
                    characteristic.setValue(BluetoothEncryption.encrypt(task.data));
                    // The write could not be queued, so no write callback will follow.
                    if (!gatt.writeCharacteristic(characteristic)) {
                        finish(gatt, task, false);
                    }
                }
            } else {
                // Drops leftovers from an earlier link.
                tribeReads.clear();
                BluetoothGattService service = gatt.getService(UUID.fromString(BluetoothConstants.TRIBE_SERVICE_UUID));
                if (service != null) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        // Only tribes the controller scans for are read.
                        if (mController.getScanUuids().contains(characteristic.getUuid().toString())) {
                            tribeReads.add(characteristic);
                        }
                    }
                }
                // With nothing to read, this disconnects at once.
                readNext(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The peer's answer to the write decides success.
            finish(gatt, taskCurrent, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // A failed read stores nothing and the next read is started.
            if (status == BluetoothGatt.GATT_SUCCESS && taskCurrent != null) {
                storeTribe(taskCurrent, characteristic.getUuid().toString(), value);
            }
            readNext(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Older platforms call this form; it forwards the characteristic's cached value to the
            // newer overload.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }
    };

    private void readNext(BluetoothGatt gatt) {
        // Starts one read at a time, and the read callback starts the next. A characteristic whose
        // read cannot be started is skipped.
        while (!tribeReads.isEmpty()) {
            if (gatt.readCharacteristic(tribeReads.remove(0))) {
                return;
            }
        }
        gatt.disconnect();
    }

    private void finish(BluetoothGatt gatt, BluetoothController.Task task, boolean success) {
        report(task, success);
        gatt.disconnect();
    }

    // A write task's callback hears once how it went
    private void report(BluetoothController.Task task, boolean success) {
        // A write already reported successful by finish is not turned into a failure when
        // disconnected later calls report with false.
        if (task != null && task.gattService == 1 && !reported) {
            reported = true;
            task.success = success;
            if (task.callback != null) {
                if (success) {
                    task.callback.onSuccess();
                } else {
                    task.callback.onFailure();
                }
            }
        }
    }

    /**
     * The peer's tribe JSON (handle, date, image_available, status, name, img) stores the peer in
     * range with that tribe's status.
     */
    private void storeTribe(BluetoothController.Task task, String uuid, byte[] value) {
        // Data that cannot be decrypted or parsed, or JSON without a handle, is ignored.
        JSONObject json = value == null ? null : BluetoothEncryption.decrypt(value);
        if (json == null || !json.has("handle")) {
            return;
        }
        String handle = json.optString("handle");
        BluetoothController.BTInfo info = task.btInfo;
        // A peer with no name takes its handle, which setReading later looks the user up by.
        if (info.localName == null || info.localName.equals("")) {
            info.localName = handle;
        }
        // A missing signal strength counts as 0.
        int rssi = info.rssi == null ? 0 : info.rssi;
        NearbyUserTribeData tribeData = mController.updateScan(uuid, handle, rssi, info.device.getAddress(), info.device, info.isIOS);
        // updateScan may return null; then nothing more is saved.
        if (tribeData != null) {
            if (json.has(BluetoothConstants.STATUS_ARRAY_KEY)) {
                // The status array is kept as its JSON text.
                tribeData.setStatusArray(json.opt(BluetoothConstants.STATUS_ARRAY_KEY).toString());
            }
            tribeData.isRead = true;
            tribeData.isReading = false;
            BluetoothController.storageManager.update(tribeData);
        }
    }

    private void setReading(BluetoothController.Task task, boolean reading) {
        // Only read tasks for a named peer touch tribe data.
        if (task.gattService != 3 || task.btInfo.localName == null) {
            return;
        }
        NearbyUser user = BluetoothController.storageManager.findUserByHandle(task.btInfo.localName);
        if (user != null) {
            for (NearbyUserTribeData tribeData : user.getUserTribeData()) {
                tribeData.isReading = reading;
            }
        }
    }

    /**
     * Ends the task (a write that was not answered fails), frees the ConnectionManager, tells
     * BluetoothService to unbind and then starts the task on deck.
     */
    private void disconnected(BluetoothController.Task task) {
        // Null when a disconnect arrives with no task running.
        if (task != null) {
            report(task, false);
            setReading(task, false);
        }
        close();
        // Cleared here so a later disconnect event cannot end this task again.
        taskCurrent = null;
        mController.connectionManager.endConnect();
        sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
        final BluetoothController.Task next = taskOnDeck;
        // Taken and cleared so the waiting task starts only once.
        taskOnDeck = null;
        if (next != null) {
            final BluetoothController controller = mController;
            // Runs on the main looper after DELAY_BEFORE_CLIENT_CONNECT milliseconds.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // gattService 1 goes back through sendUserData; any other value goes through
                    // readTribes.
                    if (next.gattService == 1) {
                        controller.sendUserData(next);
                    } else {
                        controller.readTribes(next);
                    }
                }
            }, BluetoothConstants.DELAY_BEFORE_CLIENT_CONNECT);
        }
    }
}
