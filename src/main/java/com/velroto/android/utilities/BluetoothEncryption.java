package com.velroto.android.utilities;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the JSON that peers exchange over Bluetooth: AES-GCM with a key made from
 * CHARACTERISTIC_ENCRYPTION_KEY, a random 12-byte IV in front of the ciphertext (28 bytes more than
 * the JSON). Plain JSON when DBStorageManager.encryption is off.
 */
public final class BluetoothEncryption {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private BluetoothEncryption() {}

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(
                BluetoothConstants.CHARACTERISTIC_ENCRYPTION_KEY.getBytes(BluetoothConstants.MESSAGE_ENCODING));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    public static byte[] encrypt(JSONObject json) {
        try {
            byte[] plain = json.toString().getBytes(BluetoothConstants.charset);
            if (!DBStorageManager.encryption) {
                return plain;
            }
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for a packet that is cut short, altered or not made by encrypt.
     */
    public static JSONObject decrypt(byte[] data) {
        try {
            byte[] plain = data;
            if (DBStorageManager.encryption) {
                plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH))
                        .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            }
            return new JSONObject(new String(plain, BluetoothConstants.charset));
        } catch (Exception e) {
            return null;
        }
    }

    // Two lower-case hex digits a character, e.g. "ab" -> "6162"
    public static String convertStringToHex(String value) {
        StringBuilder hex = new StringBuilder();
        for (char c : value.toCharArray()) {
            hex.append(String.format("%02x", c & 0xff));
        }
        return hex.toString();
    }

    public static String convertHexToString(String hex) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            value.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return value.toString();
    }
}
