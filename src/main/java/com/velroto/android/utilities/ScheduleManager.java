/*
 * Runs one Runnable repeatedly on a private single-thread scheduled executor. start cancels any
 * current schedule and begins a new fixed-rate one with no initial delay. The period is either a
 * background or foreground interval from BluetoothConstants or a given value. stop cancels the
 * schedule, and cleanUp shuts the executor down for good. isRunning reports whether a schedule was
 * started and has not been cancelled since.
 */
package com.velroto.android.utilities;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduleManager {
    private static final String TAG = ScheduleManager.class.getSimpleName();
    private ScheduledFuture<?> future;
    private Runnable runnable;
    private ScheduledThreadPoolExecutor executor;

    ScheduleManager(Runnable runnable){
        this.runnable = runnable;
        this.executor =  (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
    }

    /**
     * After shutdown the executor rejects any new schedule, so a later start only prints the
     * exception.
     */
    public void cleanUp(){
        if (this.executor != null){
            this.executor.shutdown();
        }

        Log.i(TAG, "Shut down schedule manager");
    }

    public boolean isRunning(){
        if(null == future) return false;
        return !future.isCancelled();
    }

    /**
     * cancel(false) lets a run already in progress finish; with one thread the old and new runs
     * never overlap.
     */
    public void start(boolean isBackgrounded){
        try{
            if (this.future != null && !future.isCancelled()){
                this.future.cancel(false);
            }
            if(isBackgrounded)
                this.future = executor.scheduleAtFixedRate(runnable, 0, BluetoothConstants.BACKGROUND_INTERVAL, TimeUnit.MILLISECONDS);
            else
                this.future = executor.scheduleAtFixedRate(runnable, 0, BluetoothConstants.FOREGROUND_INTERVAL, TimeUnit.MILLISECONDS);

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The period is in milliseconds; zero or a negative value makes scheduleAtFixedRate throw,
     * which is caught and printed, leaving the old schedule cancelled.
     */
    public void start(int time){
        try{
            if (this.future != null && !future.isCancelled()){
                this.future.cancel(false);
            }
            this.future = executor.scheduleAtFixedRate(runnable, 0, time, TimeUnit.MILLISECONDS);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void stop(){
        try{
            if (this.future == null){
                Log.i(TAG, "Schedule manager not configured");
            }
            else if (null != this.future){
                if(!this.future.isCancelled()){
                    this.future.cancel(false);
                }
                else{
                    Log.d(TAG, "Schedule thread pool already cancelled");
                }
                if(this.future.isCancelled()){
                    Log.d(TAG, "Schedule thread pool has been cancelled");
                }
            }

        }catch(Exception e){

            e.printStackTrace();
        }

    }
}
