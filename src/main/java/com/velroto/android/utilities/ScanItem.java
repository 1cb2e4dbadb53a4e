/*
 * Keeps, for one numeric id, an ordered list of uuid entries that can be added, found by linear
 * search and removed.
 */
package com.velroto.android.utilities;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScanItem {
    public static final int IOS_ID = 0;
    public static final int ANDROID_ID = 1;
    private static final int REMOVE_UUID_DELAY = 10000;
    private static final int UPDATE_CHECK_DELAY = 5000;
    public int id;
    public ArrayList<TimedUuid> timedUuids;

    ScanItem(int id) {
        this.id = id;
        this.timedUuids = new ArrayList<TimedUuid>();
    }

    /**
     * Appends without a duplicate check, so a uuid can appear twice and removeUuid then drops only
     * the first copy.
     */
    public void addUuid(String uuid, TimerTask timerTask) {
        timedUuids.add(new TimedUuid(uuid));
    }

    public void removeUuid(String uuid) {
        int position = getPosition(uuid);
        if (position != -1) timedUuids.remove(position);
    }

    /**
     * Returns the index of the first entry whose uuid equals the argument, or -1 when none does.
     */
    public int getPosition(String uuid) {
        for (int i = 0; i < timedUuids.size(); i++)
            if (timedUuids.get(i).uuid.equals(uuid))
                return i;
        return -1;
    }

    public boolean containsUuid(String uuid) {
        return getPosition(uuid) != -1;
    }

    public class TimedUuid {
        public String uuid;
        public String update;
        public Timer updateTimer;

        TimedUuid(String u) {
            uuid = u;
        }
    }
}
