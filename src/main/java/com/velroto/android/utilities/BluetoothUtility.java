package com.velroto.android.utilities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.velroto.android.utilities.BluetoothConstants.btLog;
import static com.velroto.android.utilities.BluetoothConstants.L.d;
import static com.velroto.android.utilities.BluetoothConstants.L.e;
import static com.velroto.android.utilities.BluetoothConstants.L.i;

/**
 * BluetoothUtility acts as a wrpper class for Android's default
 * Bluetooth managment API, to simplify advertising, scanning
 * and gatt server, simplifying their use and starting/stoping
 * caused by state changes between Zoku's fragments and activities.
 *******************************************************************
 */

public class BluetoothUtility {

	// Context and user info.
	private Context context;

	// Data ArrayList
	private boolean scanning, advertising;
	private List<ScanFilter> scanFilters;
	public ArrayList<BluetoothGattService> gattServices;

	private String name;

	// Bluetooth API data
	private BluetoothLeScanner bluetoothLeScanner;
	private BluetoothLeAdvertiser bluetoothLeAdvertiser;
	private BluetoothGattServer gattServer;
	private BluetoothGattServerCallback gattServerCallback;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;
	private ScanCallback scanCallback;

	// Advertising configuration and callback
	private AdvertiseSettings advertiseSettings;
	private ArrayList<AdvertiseCallback> advertiseCallbacks;

	// Debugging codes
	private static final String TAG = BluetoothUtility.class.getSimpleName();

    // Constructor Method
    // ---------------------------------------------------

	BluetoothUtility(Context context){
		// setBluetooth runs here, so the manager, adapter, scanner and advertiser exist before any
		// other method is called.
		this.context = context;
		scanning = false;
		advertising = false;
		setBluetooth();

		gattServices = new ArrayList<>();
		scanFilters = new ArrayList<>();

		AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
		settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
		// Connectable advertising lets centrals that find this device open a connection to the
		// GATT server.
		settingsBuilder.setConnectable(true);
		advertiseSettings = settingsBuilder.build();
		advertiseCallbacks = new ArrayList<>();

	}


    // Bluetooth API Methods
    // ---------------------------------------------------


	/**
	 * Returns the bluetooth devices that are currently connected to
     * local device, uses bluetooth GATT profile.
	 *
	 * @return List of connected devices
	 */

	List<BluetoothDevice> getConnectedDevices(){
		// Returns null, not an empty list, when no manager is available, so callers must check for
		// null.
		if(bluetoothManager != null){
			List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
			return devices;
		}
		return null;
	}

	/**
	 * Used to clean up and remove screens from cache to ensure
     * no running bluetooth connections remain active.
	 */

	public void cleanUp(){

		// The GATT server is closed first, then advertising and scanning are stopped only if their
		// flags say they are running. The fixed advertisement, which stopAdvertise leaves running,
		// is stopped too.
		this.stopGattServer();
		if(isAdvertising()) {
			this.stopAdvertise();
		}
		if(bluetoothLeAdvertiser != null && advertiseCallbacks.size() > 1) {
			try {
				bluetoothLeAdvertiser.stopAdvertising(advertiseCallbacks.get(1));
			}catch (IllegalStateException x){
				x.printStackTrace();
			}
		}

		if(getScanning()) {
			this.stopScan();
		}
	}

	public BluetoothLeAdvertiser getAdvertiser(){
		// Returns null unless DBStorageManager.supportAdvertising is set, even when an advertiser
		// exists.
		if(DBStorageManager.supportAdvertising){
			return bluetoothLeAdvertiser;
		}
		else{
			return null;
		}
	}

    // Setup Methods
    // ---------------------------------------------------

	public void setBluetooth(){

		// This can be called again after the adapter changes state, to refresh the scanner and
		// advertiser references.
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		if(bluetoothAdapter != null) {
			btLog(i, TAG, "BluetoothAdapter: " + bluetoothAdapter);
			try{
				// The advertiser can be null when the adapter is off or the hardware lacks LE
				// advertising, which is logged below.
				bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
				btLog(i, TAG, "BluetoothAdvertiser: " + bluetoothLeAdvertiser);
			}catch (Exception x){
				x.printStackTrace();
			}

			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

		}else{
			btLog(e, TAG, "Error, BluetoothAdapter found null");
		}

		if(bluetoothLeAdvertiser == null){
			btLog(e, TAG, "Error, bluetooth LE Advertiser found null");
		}

	}


	/**
	 * THIS METHOD SHOULD ONLY BE USED AS A LAST RESORT TO FIX BLUETOOTH ISSUES
	 * Resetting the bluetooth could cause issue with other device connectivity
	 * and the bluetooth functionality of Zoku.
	 */
	public void resetBluetooth(){
		btLog(i, TAG, "Reset bluetooth");
		// enable() returns before the adapter is back on, so setBluetooth may pick up references
		// from an adapter that is not ready yet.
		bluetoothAdapter.disable();
		bluetoothAdapter.enable();
		setBluetooth();
	}

	/**
	 * Enabled Zoku's bluetooth during certain scenarios where the
	 * user switched off bluetooth before launching Zoku.
	 *
	 * @return boolean, was bluetooth disabled
	 */

	public boolean enableDisabledBluetooth(){
		boolean wasDisabled = false;
		if (!bluetoothAdapter.isEnabled()) {
			wasDisabled = true;
		}
		// enable() is called even when the adapter is already on; the result only reports whether
		// it was off beforehand.
		bluetoothAdapter.enable();

		if(wasDisabled) btLog(BluetoothConstants.L.i, TAG, "Re-enabled disabled bluetooth");
		return wasDisabled;
	}

	/**
	 * Enables bluetooth by sending the bluetooth intent
	 *
	 * @return boolean, has BLE been enabled
	 */

	public boolean enableBluetooth(Activity origin) {

		boolean success = false;

		// Ensures Bluetooth is available on the device
		if (bluetoothAdapter == null) {
			btLog(e, TAG, "Bluetooth NOT supported");
		}else{
			// Enables Bluetooth
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Returns false after launching the request; the user's answer arrives in origin's
				// onActivityResult with request code REQUEST_ENABLE_BT.
				origin.startActivityForResult(enableBtIntent, BluetoothConstants.REQUEST_ENABLE_BT);
			}else{
				success = true;
			}
		}

		return success;
	}

	public boolean isEnabled(){
    	if(bluetoothAdapter != null) return bluetoothAdapter.isEnabled();
		return false;
	}

	public Context getContext(){
		return context;
	}

    // ChatBluetooth Server Methods
    // ---------------------------------------------------

	public boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value){
		if(gattServer != null) {
			try {
				// Returns false when the server is not open or the call throws a
				// NullPointerException.
				boolean success = gattServer.sendResponse(device, requestId, status, offset, value);
				return success;
			}catch (NullPointerException s){
				btLog(e, TAG, "sendResponse failed for device: "+device.getAddress());
			}
		}
		return false;
	}

	public void cancelConnection(BluetoothDevice device) {

		// Requires startGattServer to have run first, because gattServer is still null before
		// that.
		gattServer.cancelConnection(device);

	}

	public boolean isAdvertising(){
		return advertising;
	}


    // Advertising Methods
    // ---------------------------------------------------

	public void setAdvertiseCallback(AdvertiseCallback callback) {
		advertiseCallbacks.add(callback);
	}

	public void setGattServerCallback(BluetoothGattServerCallback callback) {
		gattServerCallback = callback;
	}

	/**
	 * Matches the two callback slots used by startAdvertise (0) and startAdvertiseFixed (1).
	 */
	public int getMaxAdvertisers() {
		return 2;
	}

	public void startAdvertise(AdvertisePacket adPacket){
		if(bluetoothLeAdvertiser == null){
			return;
		}
		try{
			// Without a callback registered, get(0) throws IndexOutOfBoundsException, which this
			// catch does not handle.
			bluetoothLeAdvertiser.startAdvertising(advertiseSettings, adPacket.ad, adPacket.sr, advertiseCallbacks.get(0));
			advertising = true;
		}catch (IllegalArgumentException xx){
			xx.printStackTrace();
			btLog(BluetoothConstants.L.i, TAG, "Error on advertise attempt");
		}
	}

	public void startAdvertise(AdvertiseData adPacket){
		if(bluetoothLeAdvertiser == null){
			return;
		}
		try{
			bluetoothLeAdvertiser.startAdvertising(advertiseSettings, adPacket, advertiseCallbacks.get(0));
			advertising = true;
		}catch (IllegalArgumentException xx){
			xx.printStackTrace();
			btLog(BluetoothConstants.L.i, TAG, "Error on advertise attempt");
		}
	}

	public void startAdvertiseFixed(String name){
		if(bluetoothLeAdvertiser == null){
			return;
		}

		try{

			AdvertiseData.Builder adDataBuilderFixed = new AdvertiseData.Builder();    // Fixed data advertisements
			AdvertiseData.Builder srDataBuilderFixed = new AdvertiseData.Builder();    // Fixed data scan response

			ParcelUuid connectionServiceUuid = new ParcelUuid(UUID.fromString(BluetoothConstants.CONNECTION_SERVICE_UUID));
			adDataBuilderFixed.addServiceUuid(connectionServiceUuid);
			// Legacy scan responses hold 31 bytes, so after 2 header bytes and the 2-byte company
			// id, 27 bytes remain: "&" plus up to 26 bytes of name.
			String localName = BluetoothConstants.ANDROID_IDENTIFIER+name;
			srDataBuilderFixed.addManufacturerData(0x0000, localName.getBytes());

			bluetoothLeAdvertiser.startAdvertising(advertiseSettings,
					adDataBuilderFixed.build(), srDataBuilderFixed.build(), advertiseCallbacks.get(1));
			advertising = true;

		}catch (IllegalArgumentException xx){
			xx.printStackTrace();
			btLog(BluetoothConstants.L.i, TAG, "Error on advertise attempt");
		}
	}

	public void stopAdvertise() {
		if(bluetoothLeAdvertiser != null){
			try {
				// Only the advertisement started with callback 0 stops here; one started by
				// startAdvertiseFixed on callback 1 keeps running.
				bluetoothLeAdvertiser.stopAdvertising(advertiseCallbacks.get(0));
			}catch (IllegalStateException x){
				x.printStackTrace();
				resetBluetooth();
			}
		}
		advertising = false;
	}

	public void stopNextAdvertise() {
		if(bluetoothLeAdvertiser == null){
			return;
		}
		try {
			bluetoothLeAdvertiser.stopAdvertising(advertiseCallbacks.get(0));
		}catch (IllegalStateException x){
			x.printStackTrace();
			resetBluetooth();
		}
	}

    // BluetoothGattServer Methods
    // ---------------------------------------------------
	public BluetoothGattServer getGattServer(){
		return gattServer;
	}

	public void refreshGattServices(){
		try {
			// All services are removed and the whole list is added again, so edits made through
			// addService or removeService take effect only here or in startGattServer.
			gattServer.clearServices();
			int retried = -1;
			for (int j = 0; j < gattServices.size(); j++) {
				btLog(BluetoothConstants.L.d, TAG, "#" + (j + 1) + " SERVICE ADDED TO GATT SERVER");
				try{
					gattServer.addService(gattServices.get(j));
				}catch (NullPointerException ex){
					// Stepping j back makes the loop try the same service once more before moving on.
					if (retried != j) {
						retried = j--;
					}
					btLog(BluetoothConstants.L.e, TAG, "Error adding service, retrying");
				}
			}
			btLog(BluetoothConstants.L.i, TAG, "Number of Gatt Services: " + gattServer.getServices().size());
		}catch (Exception ex){
			ex.printStackTrace();
		}

	}

	public void startGattServer() {
		// Uses whatever callback is set at this moment, so setGattServerCallback must be called
		// first.
		gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
		if (gattServer == null){
			btLog(BluetoothConstants.L.e, TAG, "GATT SERVER HAS RETURNED NULL!");
		}else{
			refreshGattServices();
		}
	}

	public void stopGattServer() {
    	if(gattServer != null) {
			try {

				List<BluetoothDevice> connectedDevices =
						bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);

				gattServer.clearServices();
				gattServer.close();

				btLog(BluetoothConstants.L.i, TAG, "Gatt Server closed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addService(BluetoothGattService service){
		// Changes only the local list; the open server is unchanged until refreshGattServices
		// runs.
		gattServices.add(service);
	}

	public void removeService(BluetoothGattService service){
		gattServices.remove(service);
	}


    // Scan Methods
    // ---------------------------------------------------

	public boolean getScanning(){
    	return scanning;
	}

	public void setScanCallback(ScanCallback callback) {
		scanCallback = callback;
	}

	public void clearFilters(){
		scanFilters.clear();
	}

	public void addScanFilter(UUID uuid) {

		// Wrapper object to get ScanFilter object
		ParcelUuid pUuid = new ParcelUuid(uuid);
		ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
		filterBuilder.setServiceUuid(pUuid);

		// API requires the use of a list of scan filters
		scanFilters.add(filterBuilder.build());
		btLog(BluetoothConstants.L.d, TAG, "Service UUID " + uuid.toString() + " added to scan filters");
	}

	public void addScanFilter(int id) {

		ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
		// Null data matches any manufacturer payload carrying this company id.
		filterBuilder.setManufacturerData(id, null);

		// API requires the use of a list of scan filters
		scanFilters.add(filterBuilder.build());
	}

	public void addEmptyScanFilter() {

		// A filter with no criteria matches every advertisement, which lets startScan run without
		// narrowing results.
		ScanFilter.Builder filterBuilder = new ScanFilter.Builder();

		// API requires the use of a list of scan filters
		scanFilters.add(filterBuilder.build());
	}

	public void refreshScan(){
		// startScan does nothing while scanning is set, so it has to be stopped first for new
		// filters to apply.
		stopScan();
		startScan();
	}

	/**
	 * Starts the actual device scan listener
	 */

	public void startScan(){

		// Scanning needs at least one filter; use addEmptyScanFilter to scan everything.
		if(scanFilters.isEmpty()){
			btLog(e, TAG, "No Scan Filters added, not scanning");
		}
		else{
			if (!bluetoothAdapter.isEnabled()) {
				btLog(i, TAG, "Bluetooth disabled: scanning stopped");
			}
			else {
				if (!getScanning()) {

					if(bluetoothLeScanner == null){
						btLog(i, TAG, "bluetoothLeScanner found null in startScan");
					}else {
						// The flag is set before the platform call, so a repeated startScan is
						// skipped even while this one is starting.
						scanning = true;

						// ScanSettings.SCAN_MODE_LOW_POWER is used, the default scan mode if not set.
						ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
						settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
						ScanSettings scanSettings = settingsBuilder.build();

						btLog(BluetoothConstants.L.d, TAG, "Scan result type: "+scanSettings.getScanResultType());

						bluetoothLeScanner.startScan(scanFilters, settingsBuilder.build(), scanCallback);
						btLog(BluetoothConstants.L.d, TAG, "Bluetooth is currently scanning...");

					}
				}
			}
		}
	}

	/**
	 * Stop the scan listener
	 */
	public void stopScan(){

		if(getScanning()) {
			// The flag is cleared before the stop call, so the state reads as stopped even if the
			// call fails.
			scanning = false;
			try {
				if (bluetoothLeScanner == null) {
					btLog(i, TAG, "bluetoothLeScanner found null in stopScan");
				} else {
					bluetoothLeScanner.stopScan(scanCallback);
				}
			}catch (RuntimeException ex){
				btLog(e, TAG, "stopScan failed");
			}
			btLog(d, TAG, "Scanning has been stopped");
		}
	}

}
