/*
 * An image button that, once a seed string is set, draws a WavatarGenerator avatar for that seed
 * on top of its normal image during each draw pass.
 */
package com.velroto.android.wavatar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.io.IOException;

public class WavatarButton extends ImageButton {

    String mSeed;

    public WavatarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeed(String seed) {
        mSeed = seed;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Without a seed, only the standard button image is drawn.
        if (mSeed != null)
        {
            try {

                // A new generator is built on every draw, using the view's context.
                WavatarGenerator wavatar = new WavatarGenerator(getContext());
                wavatar.generate(canvas,mSeed);

            } catch (IOException e) {
                // A failed generation is only printed; drawing continues with whatever is already
                // on the canvas.
                e.printStackTrace();
            }
        }
    }

}
