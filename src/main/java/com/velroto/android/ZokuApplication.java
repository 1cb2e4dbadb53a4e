package com.velroto.android;

import android.app.Application;
import android.content.SharedPreferences;

import com.velroto.android.utilities.DBStorageManager;

import io.branch.referral.Branch;

import java.util.Date;
import java.util.LinkedList;

/**
 * Application object. Knows whether any ZokuActivity is on screen, queues server alerts until
 * MainActivity shows them, and keeps the day of the last version check.
 */
public class ZokuApplication extends Application {
    private static final String KEY_LAST_VERSION_CHECK = "lastVersionCheck";
    private static boolean paused = true;
    private final LinkedList<String[]> notificationQueue = new LinkedList<String[]>();

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
    }

    public static void pauseApplication() {
        paused = true;
    }

    public static void resumeApplication() {
        paused = false;
    }

    /**
     * True while no ZokuActivity is resumed.
     */
    public static boolean isPaused() {
        return paused;
    }

    /**
     * Queues an alert: title, message, first button, second button, url.
     */
    public synchronized void addToQueue(String[] notification) {
        notificationQueue.add(notification);
    }

    public synchronized boolean isQueueEmpty() {
        return notificationQueue.isEmpty();
    }

    public synchronized String[] getFromQueue() {
        return notificationQueue.poll();
    }

    /**
     * The day of the last version check, or null before the first.
     */
    public Date getDate() {
        long time = getPrefs().getLong(KEY_LAST_VERSION_CHECK, 0);
        return time == 0 ? null : new Date(time);
    }

    public void updateDate(Date date) {
        getPrefs().edit().putLong(KEY_LAST_VERSION_CHECK, date.getTime()).apply();
    }

    /**
     * The proximity of the nearest user in range, as NearbyUser.getProximity gives it.
     */
    public int getRange() {
        int range = 3;
        for (greendao.NearbyUser user : DBStorageManager.getInstance(this).getNearbyUsersInRange()) {
            range = Math.min(range, user.getProximity());
        }
        return range;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zoku.androidapp", MODE_PRIVATE);
    }
}
