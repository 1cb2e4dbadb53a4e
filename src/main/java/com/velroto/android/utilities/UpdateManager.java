/*
 * Lets components subscribe callbacks to named tables and notifies them of row changes. The
 * constructor creates one copy-on-write callback list per Table, so subscribeTo and
 * unsubscribeFrom always find a list. alertUpdate wraps the table, row id and action in a params
 * object and runs an AsyncTask that calls every callback registered for that table. getInstance
 * lazily creates the shared object.
 */
package com.velroto.android.utilities;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// This is a singleton
public class UpdateManager {

    protected static UpdateManager instance;
    static final String TAG = UpdateManager.class.getSimpleName();

    public enum Table {
        TRIBE,
        NEARBYUSER,
        NEARBYUSERTRIBEDATA,
        CURRENTUSERTRIBEDATA,
        USERMESSAGE
    }

    public enum Action {
        INSERT,
        DELETE,
        UPDATE,
        TRIBE_ENABLE,
        INTERNET,
        SHAKA,
        POLL
    }

    /**
     * Subscribers implement run, which receives the changed row id and the kind of change.
     */
    public abstract static class UpdateCallback {
        protected abstract void run(long id, Action action);
    }


    /**
     * The keys are all filled in the constructor and never change afterwards; only the lists
     * inside the map change.
     */
    private HashMap<Table, List<UpdateCallback>> updateCallbacks = new HashMap<>();

    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public UpdateManager() {
        for (Table table : Table.values()) {
            updateCallbacks.put(table, new CopyOnWriteArrayList<UpdateCallback>());
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Generated callback list for Table: " + table);
        }
    }

    /**
     * Only logs; subscriptions stay registered.
     */
    public void cleanUp() {
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Terminating Update Manager Singleton");
    }

    public void subscribeTo(Table table, UpdateCallback callback) {
        updateCallbacks.get(table).add(callback);
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Adding callback to Table: " + table);
    }

    /**
     * Removes the first registered callback equal to the argument, so the caller must pass the
     * same object it subscribed; an unknown callback is ignored.
     */
    public void unsubscribeFrom(Table table, UpdateCallback callback) {
        updateCallbacks.get(table).remove(callback);
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Removing callback from Table: " + table);
    }

    public void alertUpdate(Table table, long id, Action action) {
        // Callbacks are run off the calling thread
        new alertUpdateTask().execute(new alertUpdateParams(table, id, action), null, null);
    }

    private class alertUpdateParams {
        private Table table;
        private long id;
        private Action action;

        private alertUpdateParams(Table table, long id, Action action){
            this.table = table;
            this.id = id;
            this.action = action;
        }

        public Table getTable() { return this.table; }
        public long getId() { return this.id; }
        public Action getAction() { return this.action; }
    }
    private class alertUpdateTask extends AsyncTask<alertUpdateParams, Void, Void>{
        @Override
        protected Void doInBackground(alertUpdateParams... params){
            try {
                List<UpdateCallback> callbacks = updateCallbacks.get(params[0].getTable());
                // The list is copied on write, so a subscribe or unsubscribe during this loop
                // leaves it running over the callbacks it started with.
                for (UpdateCallback callback : callbacks) {
                    try {
                        // A RuntimeException from one callback is logged and the loop moves on, so
                        // later subscribers still run.
                        callback.run(params[0].getId(), params[0].getAction());
                    } catch (RuntimeException e) {
                        BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "alertUpdateTask failed: " + e);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }
    }


}
