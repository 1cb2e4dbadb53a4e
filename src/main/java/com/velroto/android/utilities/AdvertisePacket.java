/*
 * Pairs two BLE AdvertiseData objects in package-private fields, which the constructor sets once.
 */
package com.velroto.android.utilities;

import android.bluetooth.le.AdvertiseData;

public class AdvertisePacket {
    AdvertiseData ad;
    AdvertiseData sr;

    AdvertisePacket(AdvertiseData AD, AdvertiseData SR) {
        ad = AD;
        sr = SR;
    }
}
