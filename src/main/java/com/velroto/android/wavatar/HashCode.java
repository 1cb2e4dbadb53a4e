/*
 * Wraps a string and returns its bytes in the platform's default charset.
 */
package com.velroto.android.wavatar;

public class HashCode {

    private final String code;

    public HashCode(String code) {
        this.code = code;
    }

    public byte[] asBytes() {
        return code.getBytes();
    }
}
