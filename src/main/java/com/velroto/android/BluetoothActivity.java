package com.velroto.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.BluetoothModule;
import com.velroto.android.utilities.BluetoothService;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.NotificationManager;

import greendao.Tribe;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This abstract class contains functionality that is common to activities that
 * make use of bluetooth functionality.
 *
 * All activities that use bluetooth should extend this activity.
 */

public abstract class BluetoothActivity extends ZokuActivity {

    private static final String TAG = BluetoothActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every Bluetooth activity. It is reset to false whenever a tribe
     * is added from JSON.
     */
    public static boolean loading = false;

    /**
     * Set when the service connects and set to null when it disconnects. Callers such as
     * addAdvertiseData need an active binding.
     */
    public static BluetoothModule btController;
    protected BluetoothService bluetoothService;
    protected boolean mBound = false;
    /**
     * Static and replaced in every onCreate. It always posts to the main looper of the most
     * recently created activity.
     */
    public static Handler handler;

    protected ProgressDialog progress;

    /**
     * Inside the ServiceConnection below, "this" is the connection, so this field keeps a
     * reference to the activity.
     */
    private Activity mActivity = this;

    BluetoothAdapter mBluetoothAdapter;
    static NotificationManager notificationManager;
    DBStorageManager storageManager;


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        storageManager = DBStorageManager.getInstance(this);

        notificationManager = NotificationManager.getInstance(getApplicationContext());


        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        handler = new Handler(this.getMainLooper());


    }


    @Override
    protected void onStart() {
        super.onStart();

        // Start and bind to BluetoothService
        Intent intent = new Intent(this, BluetoothService.class);
        // The service is started before it is bound, so it keeps running after onStop unbinds. A
        // service that is only bound would be destroyed once no client is left.
        startService(intent);
        mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both onStop and onDestroy unbind. mBound is set as soon as bindService succeeds, so a
        // binding whose connection has not arrived yet, or whose service disconnected, is released
        // too. The check makes sure unbindService runs only once, because calling it while not
        // bound throws IllegalArgumentException.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        Log.i(TAG, "Bluetooth Activity destroyed");
        if(storageManager != null)
            storageManager.cleanUp();

        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }


    /**
     * Defines callbacks for service binding, passed to bindService
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to BluetoothService, cast the IBinder and get the BluetoothService instance
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "BluetoothService Connected...");

            // The binder must be a BluetoothService.BluetoothBinder, which means the service runs
            // in the same process.
            BluetoothService.BluetoothBinder binder = (BluetoothService.BluetoothBinder) service;
            bluetoothService = binder.getService();
            mBound = true;

            //grab the bluetooth controller from the service
            btController = bluetoothService.btController;
            btController.btUtility.enableBluetooth(mActivity);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays until unbindService; the service comes back through it.
            btController = null;
        }
    };

    /**
     * Creates a tribe that is enabled and has alerts on, with type 0 and an empty fields array. A
     * null name or id leaves that field unset.
     */
    public Tribe addTribe(String uuid, String name, String id){
        Tribe tribe = new Tribe();

        tribe.setEnable(true);
        tribe.setAlert(true);
        tribe.setUuidString(uuid);
        tribe.setSideBSelected(false);
        tribe.setFields(new JSONArray());

        if(name != null)
            tribe.setName(name);
        tribe.setType(Long.valueOf(0));

        if(id != null)
            tribe.setGlobalId(id);

        storageManager.addTribe(tribe);
        return tribe;
    }

    /**
     * Given a JSONArray of tribes, add them all to the database.
     * @param tribes a JSONArray of tribes. The caller of this method should
     *               make sure the format of the JSONArray is correct.
     */
    protected void addTribes(JSONArray tribes) {
        // A JSONException skips only that entry. Each successful addTribe opens a
        // TribeDetailActivity, so n tribes start n activities.
        for (int i = 0; i < tribes.length(); ++i) {
            try {
                addTribe(tribes.getJSONObject(i));
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    protected boolean isTribeInDatabase(String uuid){
        if(storageManager.findTribeByUuid(uuid) != null)
            return true;
        else
            return false;
    }

    protected String getTribeIds(){
        String ids = "";
        List<String> tribeList = storageManager.getTribeIds();

        for(int i = 0; i < tribeList.size() - 1; i++)
            ids += tribeList.get(i) + ",";

        if(tribeList.size() > 0)
            ids += tribeList.get(tribeList.size() - 1);

        return ids;
    }

    /**
     * Adds a tribe to the list of tribes that can be viewed.
     * @param tribeJson a JSONObject that contains all the information of a tribe.
     */
    public void addTribe(JSONObject tribeJson) {
        Tribe tribe;

        // If the tribe already exists, it is saved again unchanged, and the JSON is not applied to
        // it.
        String uuid = Tribe.getSafeString(tribeJson, "uuid");

        //if exists update the tribe
        if(isTribeInDatabase(uuid)){
            tribe = storageManager.findTribeByUuid(uuid);
            storageManager.update(tribe);
        }

        //else make a new one
        else{

            // The second argument is true only when forceInviteTribes is false.
            tribe = new Tribe(tribeJson, storageManager.forceInviteTribes == false);
            tribe.setEnable(true);

            if(tribe.getSideBSelected() == null)
                tribe.setSideBSelected(false);

            storageManager.addTribe(tribe);

            // In unique-activation mode, the tribe activated before is disabled and the new one
            // becomes the last activated tribe. That field is static on MyTribesFragment.
            if(storageManager.uniqueActivatedTribe){
                if( MyTribesFragment.mLastActivatedTribe != null){
                    storageManager.enableTribe(MyTribesFragment.mLastActivatedTribe, false );
                }

                MyTribesFragment.mLastActivatedTribe = tribe;
            }
        }


        // Both branches reach this point. The progress dialog is closed, loading is cleared, and
        // the tribe's detail view opens.
        if(progress != null)
            progress.dismiss();

        //reset the loading boolean in case scanning
        loading = false;

        //launch the detail view immediately for that tribe, also tell the Tribe view to immediately open the edit popup for share identity
        Intent intent = new Intent(BluetoothActivity.this, TribeDetailActivity.class);
        intent.putExtra("uuid", tribe.getUuidString());
        // Tells TribeDetailActivity to open the share-identity popup at once.
        intent.putExtra("launch_invite", true);
        startActivity(intent);
    }


    /**
     * Remove a tribe from the list of tribes that can be viewed.
     * @param uuid Identifies the tribe.
     */
    public void removeTribe(String uuid) {
        Tribe tribe = storageManager.findTribeByUuid(uuid);
        if (tribe != null) {
            storageManager.removeTribe(tribe, true);
        }
        else{
            Log.e(TAG, "null tribe attempted removal");
        }
    }

    public void printTribes(JSONArray tribes) {
        try {
            Log.d(TAG, "Printing tribes in array");
            for (int i = 0; i < tribes.length(); ++i) {
                Log.d(TAG, "Tribe " + i + " >\n");
                printTribe(tribes.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.d(TAG, "Exception thrown");
            e.printStackTrace();
        }
    }

    /**
     * getString turns every value into text. The first exception stops printing the rest of the
     * keys.
     */
    public void printTribe(JSONObject tribe) {
        try {
            Log.d(TAG, "{");
            String key, value;
            Iterator<String> keys = tribe.keys();
            while (keys.hasNext()) {
                key = keys.next();
                value = tribe.getString(key);
                Log.d(TAG, "\t\"" + key + "\":" + value);
            }
            Log.d(TAG, "}");
        } catch (Exception e) {
            Log.d(TAG, "Exception thrown");
            e.printStackTrace();
        }
    }

    /**
     * btController is static and null while no service is bound.
     */
    public void addAdvertiseData(AdvertiseData advdata, UUID serviceUuid){
        btController.addAdvertiseData(advdata, serviceUuid);
    }
}
