package com.velroto.android.utilities;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ConnectionManager acts as a queue to ensure that only one
 * task connects to a device at one time.
 *******************************************************************
 */

public class ConnectionManager {

    private ExecutorService executor;
    private boolean done, isConnected, isHibernating, notified;
    private ConcurrentLinkedQueue<Runnable> queue;
    private Object queueToken;
    private Handler handler;
    private String connectedDevice;

    private static final String TAG = ConnectionManager.class.getSimpleName();

    ConnectionManager(){
        isConnected = false;
        done = false;

        // addTask wakes the worker only while this flag is set; once a task has run, finishTask or
        // endConnect must be called to advance the queue.
        isHibernating = true;   // Assume Manager is hibernating until first task is added

        queueToken = new Object();

        // One worker thread waits on queueToken and releases at most one task each time it is
        // notified; a notification sent while it is not waiting is kept in notified.
        executor = Executors.newSingleThreadExecutor();
        queue = new ConcurrentLinkedQueue<>();
        handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {

            @Override
            public void run() {
                while (!done) {
                    try {

                        Log.d(TAG, "Waiting for manager to be notified");

                        synchronized (queueToken) {
                            if (!notified) queueToken.wait();
                            notified = false;
                        }

                        Log.i(TAG, "Manager has freed, next task being performed (size: "
                                + queue.size()+ ")");

                        if(!queue.isEmpty()){
                            Runnable task = queue.poll();
                            if (!getConnect()) {
                                // Tasks run on the main thread through the main-looper handler,
                                // not on the worker thread.
                                handler.post(task);
                            } else {
                                Log.e(TAG, "Connection busy");
                                // A task that meets an open connection goes back to the tail of
                                // the queue, behind any tasks added since.
                                addTask(task);
                            }
                        }else{
                            // addTask reads the flag under this lock, so a task it added since
                            // the check above is run now.
                            synchronized (queueToken) {
                                isHibernating = queue.isEmpty();
                                notified = !isHibernating;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void finishTask(){

        // Wake the queue thread so it can run the next task
        synchronized (queueToken) {
            notified = true;
            queueToken.notifyAll();
        }

    }

    public void startConnect(){
        isConnected = true;
    }

    public void endConnect(){
        isConnected = false;
        this.finishTask();
    }

    public void setConnectedDevice(String device){
        this.connectedDevice = device;
    }

    public String getConnectedDevice(){
        return this.connectedDevice;
    }

    public boolean getConnect(){
        return isConnected;
    }

    public void cleanUp(){
        // Interrupting the worker ends its wait, so it sees done and exits right away.
        done = true;
        if (executor != null) executor.shutdownNow();
        Log.i(TAG, "Shut down queue executor");
    }

    public void addTask(Runnable task)
    {

        queue.add(task);

        Log.i(TAG, "New Connection Task Queued ("+queue.size()+")");

        synchronized (queueToken) {
            if (isHibernating) {
                this.finishTask();
                isHibernating = false;
            }
        }

        Log.d(TAG, "New task added to queue manager queue (size: "+queue.size()+")");

    }

}
