/*
 * Long-lived service that owns the Bluetooth controller. onCreate builds a BluetoothModule,
 * initializes it, configures its managers, starts advertising and scanning, and then registers a
 * receiver for GATT update broadcasts. Bound clients reach the service instance through
 * BluetoothBinder. On a GATT-disconnected broadcast, the receiver unbinds the controller's service
 * connection if it is marked bound. onDestroy releases the controller, the storage manager and the
 * receiver.
 */
package com.velroto.android.utilities;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public class BluetoothService extends Service {
    private final String TAG = "BluetoothService";
    public BluetoothModule btController;
    /**
     * Static, so the value is shared by every instance in the process; when true, onCreate skips
     * starting the scan.
     */
    public static boolean firstTime = false;
    private DBStorageManager storageManager;
    private boolean initialized = false;



    /***********************************
     * Purpose: Binder that gives bound clients access to this service.
     ***********************************/
    public class BluetoothBinder extends Binder {
        /**
         * Clients in the same process cast the IBinder from onBind to BluetoothBinder and call
         * this to reach the running service directly.
         */
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public BluetoothService() {
    }


    @Override
    public void onCreate() {
        // Fetched before the guard, so storageManager is set on every onCreate and onDestroy can
        // clean it up.
        storageManager = DBStorageManager.getInstance(this);
        // register BT stuff
        if (!initialized) {
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Initializing btController");
            // The steps run in this order: construct, initialize, configure managers with the
            // application context, advertise, scan, then register the receiver.
            this.btController = new BluetoothModule(this);
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Setting default tribes");
            btController.initialize();
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Initializing bt managers");
            btController.configureManagers(getApplicationContext());
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Starting advertising & scanning");
            // The fixed advertisement carrying currentUserHandle is started only when
            // startAdvertise reports true.
            if (btController.startAdvertise()) {
                btController.btUtility.startAdvertiseFixed(btController.currentUserHandle);
            }

            if (!firstTime) {
                btController.startScan();
            }
            // Registration comes last, after btController is fully set up. Only this app's own
            // broadcasts (BluetoothLeService) reach the receiver: before API 33, through the
            // app's signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Delivery is limited to senders holding this permission. The null scheduler means
                // onReceive runs on the main thread.
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.velroto.android.permission.GATT_UPDATE", null);
            }
            // Set only after every step above succeeds, so a throw partway through leaves the flag
            // false.
            initialized = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Received start id " + startId + ": " + intent);
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);
        // A null intent is what START_STICKY delivers when the system recreates the service after
        // its process was killed. In that case the service stops itself if background running is
        // switched off, with the same default of true as BluetoothBroadcastReceiver.
        if (intent == null && !mPrefs.getBoolean("RunInBackground", true)) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // unregister
        if (btController != null)
            btController.cleanUp();
        if (storageManager != null)
            storageManager.cleanUp();
        // Unregistered last, mirroring onCreate, where registration came after setup.
        unregisterReceiver(mGattUpdateReceiver);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the disconnected action is acted on; the other three actions in the filter
            // reach onReceive and are ignored.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, so the flag avoids a second unbind, and the catch logs any failure.
                if (btController.serviceBound) {
                    try {
                        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Unbinding mServiceConnection (iOS)");
                        unbindService(btController.mServiceConnection);
                        // Cleared only after the unbind succeeds; if unbindService throws,
                        // serviceBound stays true.
                        btController.serviceBound = false;
                    } catch (Exception e) {
                        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "unbindService failed: " + e.getMessage() + " (iOS)");
                    }
                } else {
                    BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Redundant service unbinding avoided (iOS)");
                }
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return mBinder;
    }

    public Context getContext() {
        return this;
    }

    /**
     * Field initializers run at construction, so mBinder is set before the system can call onBind
     * even though it is declared below it.
     */
    private final IBinder mBinder = new BluetoothBinder();

}
