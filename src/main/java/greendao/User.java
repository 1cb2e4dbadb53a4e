/*
 * Keeps a scan countdown that starts at MAX_COUNT (20), loses DECREMENT (1) per decrementScanCount
 * call, never drops below zero, counts as dead at zero and is reset to MAX_COUNT by
 * refreshScanCount.
 */
package greendao;

public class User {
    public static final int DEVICE_NAME_START = 3;
    public static int MAX_COUNT = 20;
    public static int DECREMENT_DELAY = 1 * 1000;
    private static int DECREMENT = 1;
    private int scanCount;
    
    public User() {
	scanCount = MAX_COUNT;
    }

    public void refreshScanCount(boolean isIos) {
		scanCount = MAX_COUNT;
    }

    public void decrementScanCount() {
	scanCount -= DECREMENT;
	if (getScanCount() < 0)
	    scanCount = 0;

    }

    public boolean isDead() {
	return getScanCount() <= 0;
    }

    public int getScanCount() {
        return scanCount;
    }

}
