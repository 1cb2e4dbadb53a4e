/*
 * Reads the hash as hex characters, turns each into a digit from 0 to 15, and uses fixed digits to
 * choose sizes, shapes and colours. Everything is scaled to the shorter side of the canvas clip
 * and centred on it, so the same hash and canvas size draw the same face. It draws the background,
 * the face, then for each eye the white, pupil and brow, then the mouth, reusing one Paint whose
 * style and stroke width carry over between steps.
 */
package com.velroto.android.wavatar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws a face over the whole canvas: background, face shape, brows, eyes and mouth, and their
 * colours, are each picked by digits of the seed's MD5.
 */
public class WavatarGenerator extends Md5AvatarGenerator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WavatarGenerator(Context context) {
    }

    @Override
    protected void generate(Canvas canvas, HashCode hashCode) {
        byte[] hex = hashCode.asBytes();
        int[] d = new int[hex.length];
        for (int i = 0; i < hex.length; i++) {
            // Indices up to 21 are read below, so at least 22 hex characters are needed; a non-hex
            // character gives -1.
            d[i] = Character.digit(hex[i], 16);
        }
        Rect r = canvas.getClipBounds();
        float s = Math.min(r.width(), r.height());
        float cx = r.exactCenterX(), cy = r.exactCenterY();

        paint.setStyle(Paint.Style.FILL);
        // Two digits make a hue from 0 to 255: d0=10 and d1=4 give 164, which hsv maps to 230.625
        // degrees.
        paint.setColor(hsv(d[0] * 16 + d[1], 0.35f, 0.95f));
        canvas.drawRect(r, paint);

        // Face
        paint.setColor(hsv(d[2] * 16 + d[3], 0.6f, 0.85f));
        // The half-width and half-height each range from 0.36 to 0.42 of s, in steps of 0.02.
        float w = s * (0.36f + d[4] % 4 * 0.02f), h = s * (0.36f + d[5] % 4 * 0.02f);
        RectF face = new RectF(cx - w, cy - h, cx + w, cy + h);
        switch (d[6] % 3) {
            case 0: canvas.drawOval(face, paint); break;
            case 1: canvas.drawRoundRect(face, s * 0.12f, s * 0.12f, paint); break;
            default: canvas.drawRoundRect(face, s * 0.3f, s * 0.12f, paint); break;
        }

        // Eyes and pupils
        float ey = cy - s * (0.06f + d[7] % 3 * 0.02f), ex = s * (0.12f + d[8] % 3 * 0.02f);
        // shift is -0.4, 0 or 0.4 eye radii, moving both pupils left, to the centre or right
        // together.
        float er = s * (0.05f + d[9] % 4 * 0.012f), pr = er * 0.5f, shift = (d[10] % 3 - 1) * er * 0.4f;
        // side -1 draws the left eye and brow, and side 1 the right.
        for (int side = -1; side <= 1; side += 2) {
            float x = cx + side * ex;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            if (d[11] % 2 == 0) {
                canvas.drawCircle(x, ey, er, paint);
            } else {
                canvas.drawOval(new RectF(x - er * 1.3f, ey - er * 0.8f, x + er * 1.3f, ey + er * 0.8f), paint);
            }
            paint.setColor(hsv(d[12] * 16 + d[13], 0.8f, 0.3f));
            canvas.drawCircle(x + shift, ey, pr, paint);

            // Brows
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.03f);
            paint.setColor(hsv(d[14] * 16 + d[15], 0.7f, 0.25f));
            float by = ey - er - s * 0.04f, tilt = (d[16] % 3 - 1) * s * 0.04f;
            // The tilt is mirrored by side, so both brows slope toward or away from the centre
            // together.
            canvas.drawLine(x - er, by - side * tilt, x + er, by + side * tilt, paint);
        }

        // Mouth
        paint.setColor(hsv(d[17] * 16 + d[18], 0.75f, 0.45f));
        float my = cy + s * (0.14f + d[19] % 3 * 0.03f), mw = s * (0.1f + d[20] % 4 * 0.03f);
        Path mouth = new Path();
        mouth.moveTo(cx - mw, my);
        // Canvas y grows downward, so a control point below the corners gives a smile and one
        // above gives a frown; case 2 is a straight line.
        switch (d[21] % 4) {
            case 0: mouth.quadTo(cx, my + mw, cx + mw, my); break;
            case 1: mouth.quadTo(cx, my - mw * 0.6f, cx + mw, my); break;
            case 2: mouth.lineTo(cx + mw, my); break;
            default:
                // The other cases keep the stroke style and width set for the brows.
                paint.setStyle(Paint.Style.FILL);
                mouth.quadTo(cx, my + mw * 1.2f, cx + mw, my);
                mouth.close();
                break;
        }
        canvas.drawPath(mouth, paint);
    }

    private static int hsv(int hue, float saturation, float value) {
        // Scales 0 to 255 onto the 360-degree hue circle.
        return Color.HSVToColor(new float[] {hue * 360f / 256f, saturation, value});
    }
}
