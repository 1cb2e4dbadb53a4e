/*
 * Tests location reports from MainActivity.onLocationChanged. The stub server records the
 * coordinates and the tribe ids sent for each handle. Disabling a tribe leaves its id out of the
 * report, and with every tribe disabled nothing is sent at all.
 */
package com.velroto.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.velroto.android.MainActivity;
import com.velroto.android.utilities.DBStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import greendao.Tribe;

@RunWith(RobolectricTestRunner.class)
public class LocationReportTest extends ServerCase {

    /**
     * Takes longitude first, as the server's coordinate string does; the provider name has no
     * effect on the tests.
     */
    private static Location at(double lon, double lat) {
        Location location = new Location("gps");
        location.setLongitude(lon);
        location.setLatitude(lat);
        return location;
    }

    @Test
    public void locationIsReportedWithTheEnabledTribes() throws Exception {
        MainActivity main = signedInMain();
        DBStorageManager storage = DBStorageManager.getInstance(main);
        storage.enableTribe(storage.findTribeByUuid("b8080948-aacf-4015-9a1a-8494647090e9"), false);
        // The report is sent in the background, so the test waits until the server holds an entry
        // for this handle.
        main.onLocationChanged(at(-157.8, 21.3));
        String handle = prefs().getString("username", null);
        waitFor(() -> server.locations.containsKey(handle));

        // Element 0 is the coordinate pair the server received, in longitude-latitude order;
        // element 1 is the tribe ids. The test expects one id and not the one that belongs to the
        // disabled tribe.
        assertEquals("[-157.8,21.3]", server.locations.get(handle)[0]);
        String tribes = server.locations.get(handle)[1];
        assertTrue(tribes, tribes.contains("1059ce6ad7128e799c1262e2"));
        assertTrue(tribes, !tribes.contains("59b93bd369959d40d6a52141"));
    }

    @Test
    public void noLocationIsSentWithoutAnEnabledTribe() throws Exception {
        MainActivity main = signedInMain();
        DBStorageManager storage = DBStorageManager.getInstance(main);
        for (Tribe tribe : storage.getTribes())
            storage.enableTribe(tribe, false);
        main.onLocationChanged(at(-157.8, 21.3));
        // Nothing arrives here to wait for, so pending work is drained before checking that the
        // server got no location at all.
        drain();

        assertTrue(server.locations.isEmpty());
    }
}
