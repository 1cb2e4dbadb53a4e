package com.velroto.android.wavatar;

import android.graphics.Canvas;

import java.io.IOException;

/**
 * Implementations paint directly onto the caller's canvas and may throw IOException.
 */
public interface AvatarGenerator {
    /**
     * Draws an avatar for the given plaintext onto the canvas.
     */
    void generate(Canvas canvas, String plaintext) throws IOException;
}
