/*
 * Tests the packet format of BluetoothEncryption in both settings of the static
 * DBStorageManager.encryption flag. With the flag on, a sealed packet hides the JSON, fits the
 * 512-byte GATT limit and decrypts back to the same JSON, while altered, shortened, plain or tiny
 * input decrypts to null. With the flag off, the packet is plain UTF-8 JSON. It also checks the
 * hex conversion used for handles.
 */
package com.velroto.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothEncryptionTest {

    /**
     * 40 repeats of a 10-character phrase give a 400-character message, so together with the other
     * fields the JSON is long enough to test the size limit.
     */
    private static JSONObject message() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("Surf's up ");
        }
        return new JSONObject().put("handle", "AbCdEf1").put("write", "message").put("message", text.toString());
    }

    /**
     * The flag is static, so it is set back after each test to keep later tests in plain mode.
     */
    @After
    public void tearDown() {
        DBStorageManager.encryption = false;
    }

    @Test
    public void roundTripHidesTheJsonAndFitsTheGattBuffer() throws Exception {
        DBStorageManager.encryption = true;
        JSONObject json = message();
        byte[] sealed = BluetoothEncryption.encrypt(json);

        // A GATT attribute value can hold at most 512 bytes, so a sealed packet must fit in one.
        assertTrue(sealed.length <= 512);
        // ISO-8859-1 maps each byte to exactly one char, so indexOf searches the raw bytes for the
        // handle's text.
        assertEquals(-1, new String(sealed, "ISO8859-1").indexOf("AbCdEf1"));
        assertEquals(json.toString(), BluetoothEncryption.decrypt(sealed).toString());
    }

    @Test
    public void tamperedCutOrForeignPacketsAreRejected() throws Exception {
        DBStorageManager.encryption = true;
        byte[] sealed = BluetoothEncryption.encrypt(message());
        byte[] tampered = sealed.clone();
        // Flipping one bit of byte 20 must make the whole packet fail to decrypt; the next checks
        // do the same for a packet cut to 100 bytes, plain JSON sent while encryption is on, and 5
        // zero bytes.
        tampered[20] ^= 1;

        assertNull(BluetoothEncryption.decrypt(tampered));
        assertNull(BluetoothEncryption.decrypt(Arrays.copyOf(sealed, 100)));
        assertNull(BluetoothEncryption.decrypt(message().toString().getBytes("UTF-8")));
        assertNull(BluetoothEncryption.decrypt(new byte[5]));
    }

    @Test
    public void encryptionOffSendsPlainJson() throws Exception {
        DBStorageManager.encryption = false;
        JSONObject json = message();
        byte[] plain = BluetoothEncryption.encrypt(json);

        assertEquals(json.toString(), new String(plain, "UTF-8"));
        assertEquals(json.toString(), BluetoothEncryption.decrypt(plain).toString());
    }

    @Test
    public void handleHexFillsTheMessageUuid() {
        String hex = BluetoothEncryption.convertStringToHex("AbCdEf1");
        // Each character becomes the two hex digits of its code, so 7 characters give 14 digits,
        // for example 'A' gives 41 and '1' gives 31.
        assertEquals("41624364456631", hex);
        assertEquals("AbCdEf1", BluetoothEncryption.convertHexToString(hex));
    }
}
