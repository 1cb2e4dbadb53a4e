/*
 * Turns a string into a hex MD5 HashCode and passes it to the subclass's generate overload, so
 * equal strings give equal hashes to draw from.
 */
package com.velroto.android.wavatar;

import android.graphics.Canvas;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the plaintext (MD5, as hex) and draws the avatar from that hash.
 */
public abstract class HashAvatarGenerator implements AvatarGenerator {

    @Override
    public void generate(Canvas canvas, String plaintext) throws IOException {
        generate(canvas, hash(plaintext));
    }

    protected abstract void generate(Canvas canvas, HashCode hashCode) throws IOException;

    protected HashCode hash(String plaintext) throws IOException {
        try {
            // The string is encoded as UTF-8 before hashing, so non-ASCII text hashes the same
            // everywhere.
            byte[] digest = MessageDigest.getInstance("MD5").digest(plaintext.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lower-case digits: byte 0xFF gives "ff", and the 16 digest
                // bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return new HashCode(hex.toString());
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 is reported as an IOException, the only checked exception generate
            // declares.
            throw new IOException(e);
        }
    }
}
