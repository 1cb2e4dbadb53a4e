/*
 * Base activity for the app's screens. It reports each pause and resume to ZokuApplication, routes
 * the toolbar home button and a back-button click handler to onBackPressed, and installs a layout
 * toolbar as the action bar with a purple-tinted up arrow.
 */
package com.velroto.android;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.velroto.android.utilities.Colors;

public class ZokuActivity extends FragmentActivity {
    @Override
    protected void onPause() {
        // The application is told about the pause before the framework handles it, and about the
        // resume before super.onResume runs.
        ZokuApplication.pauseApplication();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ZokuApplication.resumeApplication();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * Must run after setContentView, since it finds the toolbar by id. It returns the toolbar so
     * callers can use it, for example as the anchor for notifications.
     */
    public Toolbar setActionBarToView(int id) {
        Toolbar toolbar = (Toolbar) findViewById(id);
        setActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(Colors.DARK_PURPLE, PorterDuff.Mode.SRC_ATOP);
        getActionBar().setHomeAsUpIndicator(upArrow);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return toolbar;
    }
}
