/*
 * Checks that the wavatar drawing depends only on its seed: drawing the same seed twice gives
 * identical bitmaps, while a different seed and a blank bitmap both differ from it.
 */
package com.velroto.android.wavatar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Canvas calls actually set pixels, so that Bitmap.sameAs compares real
 * drawn output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WavatarGeneratorTest {

    private static Bitmap draw(String seed) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        new WavatarGenerator(RuntimeEnvironment.getApplication()).generate(new Canvas(bitmap), seed);
        return bitmap;
    }

    @Test
    public void sameSeedSameFaceOtherSeedOtherFace() throws Exception {
        Bitmap face = draw("ABCDEF1");
        assertTrue(face.sameAs(draw("ABCDEF1")));
        assertFalse(face.sameAs(draw("GHIJKL2")));
        assertFalse(face.sameAs(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
    }
}
