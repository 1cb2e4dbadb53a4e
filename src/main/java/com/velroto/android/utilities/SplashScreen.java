/*
 * Shows the splash layout, spins its three images continuously and closes itself after three
 * seconds.
 */
package com.velroto.android.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.velroto.android.R;

public class SplashScreen extends Activity {

    private static int SPLASH_TIME_OUT = 3000;
    private final String TAG = "SPLASHSCREEN";
    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ImageView close = (ImageView) findViewById(R.id.close);
        ImageView medium = (ImageView) findViewById(R.id.medium);
        ImageView far = (ImageView) findViewById(R.id.far);


        // Rotates from -10 to 350 degrees, one full turn, around each view's centre; with linear
        // speed, 3000 ms per turn and infinite repeats, the images spin steadily. One Animation
        // object is shared by all three views.
        RotateAnimation anim = new RotateAnimation(-10, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(3000);

        close.startAnimation(anim);
        medium.startAnimation(anim);
        far.startAnimation(anim);

        // The Handler is bound to the thread running onCreate, so finish runs there after
        // SPLASH_TIME_OUT, 3000 ms.
        new Handler().postDelayed(new Runnable(){
            public void run(){
                SplashScreen.this.finish();
            }
        }, SPLASH_TIME_OUT);

    }

}
