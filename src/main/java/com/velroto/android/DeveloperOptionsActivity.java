/*
 * A developer settings screen that shows and edits switches and flags held as static fields on
 * DBStorageManager and NetworkTask. onCreate seeds the endpoint text and the switches from those
 * static fields. Each switch handler writes the checked state into both the static field and the
 * shared preferences editor and then commits, so the in-memory value and the stored value change
 * together. Button handlers run Bluetooth maintenance through static controller objects, push test
 * beacon advertisements through MainActivity.instance, and wipe local data before sending the user
 * to the landing or onboarding screen.
 */
package com.velroto.android;

import android.app.AlertDialog;
import android.bluetooth.le.AdvertiseData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velroto.android.http.NetworkTask;
import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.BluetoothController;
import com.velroto.android.utilities.BluetoothLeService;
import com.velroto.android.utilities.DBStorageManager;

import greendao.NearbyUser;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DeveloperOptionsActivity extends ZokuActivity {
        private static final String TAG = DeveloperOptionsActivity.class.getSimpleName();
        private static final ParcelUuid URI_BEACON_UUID =
        ParcelUuid.fromString("0000FED8-0000-1000-8000-00805F9B34FB");
        private static final ParcelUuid HEART_RATE_MEASUREMENT_UUID =
        ParcelUuid.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    private BluetoothLeService mBluetoothLeService;

    private String mDeviceAddress;

    TextView text_maxAdvertisers;
    TextView text_url;


    /**
     * Switch states come from the static fields, not from the preferences, so they reflect
     * whatever the process currently holds.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.developeroptions);
        setActionBarToView(R.id.toolbar_alternateURL);
        text_url = (TextView)findViewById(R.id.edit_url);
        text_url.setText(NetworkTask.endpoint);
        ((CompoundButton)findViewById(R.id.switch_options_tribeDecay)).setChecked(DBStorageManager.tribeDecay);
        ((CompoundButton)findViewById(R.id.switch_options_loopAdvertisers)).setChecked(DBStorageManager.loopAdvertisers);
        ((CompoundButton)findViewById(R.id.switch_options_scanIos)).setChecked(DBStorageManager.scanIos);
        ((CompoundButton)findViewById(R.id.switch_options_forceInternetMessaging)).setChecked(DBStorageManager.forceInternetMessaging);
        ((CompoundButton)findViewById(R.id.switch_options_supportAdvertising)).setChecked(DBStorageManager.supportAdvertising);
        ((CompoundButton)findViewById(R.id.switch_options_shakaNumbers)).setChecked(DBStorageManager.shakaNumbers);
        ((CompoundButton)findViewById(R.id.switch_options_initiateConnections)).setChecked(DBStorageManager.initiateConnections);
        ((CompoundButton)findViewById(R.id.switch_options_advertiseMessages)).setChecked(DBStorageManager.advertiseMessages);
        ((CompoundButton)findViewById(R.id.switch_options_showGhosts)).setChecked(DBStorageManager.showGhosts);
        ((CompoundButton)findViewById(R.id.switch_options_bypassInvite)).setChecked(DBStorageManager.bypassInvite);
    }

    @Override
    public void onBackPressed() {
        // The edited endpoint is stored only here, so leaving the screen any other way does not
        // save the text field.
        NetworkTask.endpoint = text_url.getText().toString();
        DBStorageManager.prefsEditor.putString("endPoint", NetworkTask.endpoint);
        // commit writes synchronously, so the stored endpoint is on disk before the activity
        // finishes.
        DBStorageManager.prefsEditor.commit();
        super.onBackPressed();
    }

    /**
     * Asks for confirmation first. YES wipes the database, marks the app as first-run and opens
     * LandingActivity with FLAG_ACTIVITY_CLEAR_TOP, which finishes any activities above an
     * existing LandingActivity on the stack. storageManager is final so the anonymous listener can
     * capture it.
     */
    public void onHardResetClick(View view) {
        final DBStorageManager storageManager = DBStorageManager.getInstance(this);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

        // set title
        alertDialogBuilder.setTitle("Are you sure?");

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("YES",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        storageManager.hardResetDB();
                        MainActivity.firstTime = true;
                        Intent intent = new Intent(getApplicationContext(), LandingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("NO",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();


    }

    /**
     * YES clears the "cerificate" key (spelled as stored) and the "username" key, because
     * putString with null on a SharedPreferences editor removes the key. It then opens onboarding.
     * Unlike the switch handlers, this uses apply, which writes asynchronously.
     */
    public void onNewUserClick(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

        // set title
        alertDialogBuilder.setTitle("Are you sure?");

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("YES",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        DBStorageManager.prefsEditor.putString("cerificate", null).putString("username",  null).apply();

                        Intent intent = new Intent(getApplicationContext(), OnboardingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("NO",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds a service-data advertisement under URI_BEACON_UUID and also lists that UUID as a
     * service UUID. Leaving out the TX power level keeps the payload smaller.
     * MainActivity.instance receives the result keyed by the same UUID.
     */
    public void onUriBeaconClick(View view) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeTxPowerLevel(false);
        byte[] beaconData = new byte[] {0x00, (byte)0xBA, 0x00, 0x7A, 0x6f, 0x6b, 0x75, 0x2e, 0x6d, 0x65};
        builder.addServiceData(URI_BEACON_UUID, beaconData);
        builder.addServiceUuid(URI_BEACON_UUID);
        MainActivity.instance.addAdvertiseData(builder.build(), URI_BEACON_UUID.getUuid());
    }

    /**
     * Produces 16 bytes in ByteBuffer's default big-endian order, most significant half first, so
     * UUID 00112233-4455-6677-8899-aabbccddeeff yields the bytes 00 11 22 … ff in that order.
     */
    public byte[] getIdAsByte(java.util.UUID uuid)
    {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Fills a 24-byte manufacturer-data payload: a two-byte prefix at 0–1, the UUID at 2–17, major
     * at 18–19, minor at 20–21 and tx power at 22. Byte 23 stays zero because allocate zero-fills
     * and nothing writes it. Absolute puts do not move the position, so array() returns all 24
     * bytes.
     */
    public void onIBeaconClick(View view) {
        AdvertiseData.Builder mBuilder = new AdvertiseData.Builder();

        ByteBuffer mManufacturerData = ByteBuffer.allocate(24);
      java.util.UUID u = java.util.UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
        byte[] uuid = getIdAsByte(u);

        mManufacturerData.put(0, (byte) 0xBE);
        mManufacturerData.put(1, (byte) 0xAC);
        // Index i maps to uuid[i - 2], so position 2 gets uuid[0] and position 17 gets uuid[15].
        for (int i = 2; i <= 17; i++) {
            mManufacturerData.put(i, uuid[i - 2]);
        }
        // Major

        mManufacturerData.put(18, (byte) 0);
        // Big-endian, so major reads as 0x0009 = 9. Minor below reads as 6.
        mManufacturerData.put(19, (byte) 0x9);

        // Minor
        mManufacturerData.put(20, (byte) 0);
        mManufacturerData.put(21, (byte) 0x06);

        // txPower

        mManufacturerData.put(22, (byte) 0xB5);

        mBuilder.addManufacturerData(224, mManufacturerData.array());

        // Registered under the beacon UUID, the same way the URI beacon is keyed by its own UUID.
        MainActivity.instance.addAdvertiseData(mBuilder.build(), u);
    }

    public void onTribeDecayButtonClick(View view) {
        // The assignment inside the argument updates the static field and the preference value in
        // one expression, as in every switch handler below.
        DBStorageManager.prefsEditor.putBoolean("tribeDecay", DBStorageManager.tribeDecay = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
        // With a uniquely activated tribe, re-activation runs right away so the new decay setting
        // takes effect without waiting.
        if(DBStorageManager.uniqueActivatedTribe)
            MyTribesFragment.activateUniqueTribe();
    }

    public void onRestartGattServerClick(View view) {
        // Stop comes before start so the server is rebuilt rather than started a second time.
        BluetoothController.btUtility.stopGattServer();
        BluetoothController.btUtility.startGattServer();
    }

    public void onClearScannedDevicesClick(View view) {
        // The scanned-device cache is emptied first, and then any connection in progress is ended.
        BluetoothActivity.btController.scannedDevices.clear();
        BluetoothActivity.btController.connectionManager.endConnect();
        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Cleared Scanned Devices");
    }

    public void onUpdateTribeServiceClick(View view) {
        BluetoothActivity.btController.updateTribeService();
    }

    public void onResetBluetoothClick(View view) {
        BluetoothController.btUtility.resetBluetooth();
        // Scanning is started again because the Bluetooth reset happens right before it.
        BluetoothActivity.btController.startScan();
    }

    public void onEnableBluetoothClick(View view) {
        BluetoothController.btUtility.enableDisabledBluetooth();
    }

    public void onMultipleAdvertisersButtonClick(View view) {
        // After saving, the user returns to LandingActivity with FLAG_ACTIVITY_CLEAR_TOP, as after
        // a hard reset.
        DBStorageManager.prefsEditor.putBoolean("multipleAdvertisers", DBStorageManager.multipleAdvertisers = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
        Intent intent = new Intent(getApplicationContext(), LandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    public void onLoopAdvertisersButtonClick(View view) {
        DBStorageManager.prefsEditor.putBoolean("loopAdvertisers", DBStorageManager.loopAdvertisers = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
        // The advertise manager starts or stops immediately to match the new value.
        if(DBStorageManager.loopAdvertisers)
            BluetoothController.advertiseManager.start(true);
        else
            BluetoothController.advertiseManager.stop();
    }
    public void onScanIosButtonClick(View view) {
        DBStorageManager.prefsEditor.putBoolean("scanIos", DBStorageManager.scanIos = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
    }
    public void onForceInternetMessagingButtonClick(View view) {
        DBStorageManager.prefsEditor.putBoolean("forceInternetMessaging", DBStorageManager.forceInternetMessaging = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
    }
    public void onAdvertiseMessagesButtonClick(View view) {
        DBStorageManager.prefsEditor.putBoolean("advertiseMessages", DBStorageManager.advertiseMessages = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
    }
    /**
     * Enabling adds 26 fake nearby users, one per letter from A to Z, and puts each into the
     * everyone tribe. Disabling removes every nearby user whose device id is an empty string, so
     * removal is keyed on the device id and not on the generated names.
     */
    public void onShowGhostsButtonClick(View view) {
        DBStorageManager.prefsEditor.putBoolean("showGhosts", DBStorageManager.showGhosts = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
        DBStorageManager storageManager = DBStorageManager.getInstance(this);
        if(DBStorageManager.showGhosts)
            for(char c = 'A'; c <= 'Z'; c++) {
                // For c = 'A' the id becomes "*AAAAA8", and for c = 'Z' it becomes "*ZZZZZ8".
                NearbyUser ghost = storageManager.addNearbyUser("*"+c+c+c+c+c+"8", "", -10, false);
                storageManager.addTribe(ghost, storageManager.findTribeByGlobalId(BluetoothConstants.EVERYONE_TRIBE_GLOBALID));
            }
        else
            for(NearbyUser nearbyUser : storageManager.getNearbyUsers()) {
                if (nearbyUser.getDeviceId().isEmpty())
                    storageManager.removeNearbyUser(nearbyUser);
            }
    }
    public void onSupportAdvertisingButtonClick(View view) {
        // Stored under the key "advertising", which differs from the field name
        // supportAdvertising, so code that reads it elsewhere must use this key.
        DBStorageManager.prefsEditor.putBoolean("advertising", DBStorageManager.supportAdvertising = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
    }
    public void onShakaNumbersButtonClick(View view) {
        DBStorageManager.prefsEditor.putBoolean("shakaNumbers", DBStorageManager.shakaNumbers = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
    }
    public void onInitiateConnectionsButtonClick(View view) {
        DBStorageManager.prefsEditor.putBoolean("initiateConnections", DBStorageManager.initiateConnections = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
    }
    public void onBypassInviteButtonClick(View view) {
        DBStorageManager.prefsEditor.putBoolean("bypassInvite", DBStorageManager.bypassInvite = ((CompoundButton)view).isChecked());
        DBStorageManager.prefsEditor.commit();
    }
    public void onDeleteAllUsersButtonClick(View view) {
        DBStorageManager storageManager = DBStorageManager.getInstance(this);
        // Removes each nearby user returned by the storage manager, one at a time.
        for(NearbyUser nu : storageManager.getNearbyUsers())
            storageManager.removeNearbyUser(nu);
    }

    public void onAdvertise(View view) {
        // The GATT server is stopped before advertising starts.
        BluetoothController.btUtility.stopGattServer();
        BluetoothActivity.btController.startAdvertise();
    }

    public void onRefreshGattServices(View view) {
        BluetoothController.btUtility.refreshGattServices();
    }
}
