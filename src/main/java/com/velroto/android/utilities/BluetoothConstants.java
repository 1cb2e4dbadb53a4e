/*
 * Shared constants and helpers for the Bluetooth code. These include broadcast action keys, BLE
 * service and characteristic UUIDs, timing and retry values, advertisement chunk sizes and
 * offsets, and the L log-level enum that btLog and dbLog take. The class is final with a private
 * constructor, so it is used only through its static members.
 */
package com.velroto.android.utilities;

/*******************************************
 * Purpose: Location of all global BT variables.
 * L: enumeration class is used for log types.
 * btLog or dbLog is used for printing.
 *******************************************/
public final class BluetoothConstants {
    public static final String STATUS_ARRAY_KEY = "status";
    public static final int BT_ATTEMPTS = 20;
    public static final int TRIBE_DISCOVERY_ATTEMPTS = 10;
    public static final boolean LOG_BLUETOOTH = false;
    public static final boolean LOG_DATABASE = false;
    public static final String ANDROID_MESSAGE_IDENTIFIER = "%";
    public static final String ANDROID_IDENTIFIER = "&";
    public static final String IOS_IDENTIFIER = ",";
    public static final String CHARACTERISTIC_ENCRYPTION_KEY = "E335D3E8-DD6C-4C3B-BBBA-B3BB26AED4D1";
    /**
     * ISO-8859-1 maps each byte value 0 to 255 to exactly one char and back, so byte arrays
     * survive a round trip through String; the utf-8 charset declared further down does not give
     * that guarantee for arbitrary bytes.
     */
    public static final String MESSAGE_ENCODING = "ISO8859-1";
    public static final String BT_TERMINATE_UPDATE = "bt_terminate_update";


    // Bluetooth logging is disabled (LOG_BLUETOOTH is false).
    public static void btLog(L type, String tag, String msg) {
    }

    // Database logging is disabled (LOG_DATABASE is false).
    public static void dbLog(L type, String tag, String msg) {
    }


    /**
     * If interrupted, this prints the stack trace and returns early. Thread.sleep has already
     * cleared the interrupt status by then, and it is not set again, so callers cannot see that
     * the wait was cut short.
     */
    public static void sleep(long duration){
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private BluetoothConstants() {}

    /*****
     * Start BT Constants
     ****/
    public static final String BT_SCAN_UPDATE = "bt_scan_update";
    public static final String BT_ERROR_UPDATE= "bt_error_update";
    public static final int TRIBE_STATUS_INDEX = 0;
    public static final String TRIBE_STATUS_KEY=  "status";
    public static final int APPLE_MANUFACTURER_ID = 76;
    public static final int ADVERTISE_DURATION = 500;
    public static final String TRIBE_SERVICE_UUID = "6C2BD086-7940-4C62-8ED1-E8B5021570BE";
    public static final String DOWNLOAD_SERVICE_UUID = "BC26A701-A9D9-46BE-B1A7-C8C59555D1FA";
    public static final String CONNECTION_SERVICE_UUID = "67D06409-D1F8-450D-974E-7E77578E99D2";
    /**
     * Follows the Bluetooth base UUID pattern (xxxxxxxx-0000-1000-8000-00805f9b34fb), the 128-bit
     * form of a 16-bit short UUID.
     */
    public static final String LOCAL_NAME_SERVICE_DATA = "000058f5-0000-1000-8000-00805f9b34fb";
    public static final int CONNECT_DURATION = 30000;
    public static final int LIST_REMOVE_DELAY = 25000;
    public static final int[] appleAdvID = {0x14, 0xFF, 0x4C, 0x00, 0x01};
    /**
     * The prefix is 14 characters, leaving 22 of a 36-character UUID string to be filled in.
     */
    public static final String MESSAGE_UUID_PREFIX = "1455c900-4a8f-";
    public static final String charset = "utf-8";
    public static final String EVERYONE_TRIBE_GLOBALID = "_everyone";
    public static final String EVERYONE_TRIBE_UUID = "096dafda-a8cb-4e96-a57b-8e183c78e60c";
    public static final String EVERYONE_TRIBE_NAME = "Everyone";
    public static final int PERIOD_BETWEEN_MESSAGEPOLLS = 20000;
    public static final int PERIOD_BETWEEN_SCANREFRESHES = 1000;
    public static final int INTERVAL_OF_USER_ABSENCE_BEFORE_ALERT_ON_RETURN = 600000;
    public static final int FOREGROUND_INTERVAL = 2000;
    public static final int BACKGROUND_INTERVAL = 10000;
    public static final int LOCATION_REQUEST_INTERVAL = 300000;
    public static final int LOCATION_REQUEST_FASTEST_INTERVAL = 5000;
    public static final int DELAY_BEFORE_BINDSERVICE = 1000;
    public static final int DELAY_BEFORE_WEB_ADD_TRIBE = 100;
    public static final int DELAY_BEFORE_CLIENT_CLOSE = 500;
    public static final int DELAY_BEFORE_CLIENT_CONNECT = 500;
    public static final int DELAY_BEFORE_LAST_RESPONSE = 500;
    public static final int DATA_SEND_WAIT = 2000;
    public static final float LOCATION_REQUEST_SMALLEST_DISPLACEMENT = 10;
    public static final int IDLE_DURATION_MULTIPLIER = 1;
    public static final int FIRST_IDLE_DURATION = 5000;
    public static final int MESSAGE_RESPONSE_TIMEOUT = 15000;
    public static final int ADV_MESSAGE_DURATION = 250;
    /**
     * The chunk size equals PART_A plus PART_B (6 + 26 = 32); keep the three consistent when
     * changing any of them.
     */
    public static final int ADV_MESSAGE_CHUNK_SIZE = 32;
    public static final int ADV_MESSAGE_CHUNK_PART_A = 6;
    public static final int ADV_MESSAGE_CHUNK_PART_B = 26;
    public static final int ADV_MESSAGE_ID_POS = 14;
    public static final int ADV_MESSAGE_PART_POS = 19;
    public static final int ADV_MESSAGE_SIZE_POS = 16;
    public static final int ADV_MESSAGE_USER_POS1 = 21;
    public static final int ADV_MESSAGE_USER_POS2 = 24;
    public static final int ADV_MESSAGE_TIMEOUT = 40000;
    public static final int REQUEST_ENABLE_BT = 15;
    public static final String WRITE_SERVICE_UUID = "7533A61A-D277-4EBF-836F-EAA8749CF1E4";
    public static final String WRITE_CHARACTERISITIC_UUID = "A103356B-3C65-4181-AC1E-2D4E3F222D63";
    public static final int DELAY_BEFORE_SERVER_DISCONNECT = 100;
    public static final int DELAY_BEFORE_SHAKA = 300;
    public static final int CONNECTION_ATTEMPTS = 1;
    public static final String BT_UPDATE_CHARACTERISTIC_UUID = "DA0F651A-F631-4D7D-9FD7-EFE7F8862489";
    public static final int MAX_ADVERTISE_ERRORS = 5;
    /**
     * RSSI is reported in negative dBm, so -80 is a weak signal and nearer devices read closer to
     * zero.
     */
    public static final int RSSI_THRESHOLD_TO_INITIATE_CONNECTIONS = -80;
    /**
     * Same value, 76, as the manufacturer id constant declared earlier; change both together.
     */
    public static final int IOS_MANU_ID = 76;
    public static final String IOS_UUID = "A296770A-FD2E-4667-A8B1-77B2831AB196";

    //Enumeration for various log states
    public enum L {
        e,
        d,
        i,
        w
    };
}
