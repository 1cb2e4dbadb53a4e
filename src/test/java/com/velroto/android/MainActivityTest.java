/*
 * Robolectric tests of MainActivity's three-page screen, rendered with native graphics so drawn
 * pixels can be sampled. They check tab titles and widths, and that the indicator is painted only
 * under the selected tab. Alerts queued on ZokuApplication must show one at a time with the right
 * buttons. Fragments that leave the screen must keep a single update subscription each. The
 * matches page must show its empty state, and stopping must unbind the service connection even
 * after a disconnect. Helpers such as startMain, idle, drain and the app field are inherited from
 * ScreenCase.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velroto.android.utilities.BluetoothService;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.UpdateManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends ScreenCase {

    @Test
    public void opensOnMatchesAndEachTabTitleShowsItsPageUnderTheIndicator() throws Exception {
        MainActivity main = startMain();
        // The tab strip is the first child of the tabs view and holds one title view per page.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        // titles is indexed by page constant, so the assertions below pin OPTIONS_PAGE,
        // INTERSECTIONS_PAGE and MY_TRIBES_PAGE to 0, 1 and 2.
        String[] titles = {"Options", "Matches", "My Tribes"};
        assertEquals(MainActivity.INTERSECTIONS_PAGE, MainActivity.mViewPager.getCurrentItem());
        for (int page : new int[] {MainActivity.MY_TRIBES_PAGE, MainActivity.OPTIONS_PAGE, MainActivity.INTERSECTIONS_PAGE}) {
            TextView tab = (TextView) strip.getChildAt(page);
            assertEquals(titles[page], tab.getText().toString());
            // Each tab takes a third of the strip, allowing one pixel of rounding; a 1080-pixel
            // strip gives tabs of 360.
            assertEquals(strip.getWidth() / 3, tab.getWidth(), 1);
            tab.performClick();
            // Frames of the page's slide, as the screen draws them.
            for (int i = 0; i < 50; i++) {
                idle();
                // computeScroll steps the pager's scroller once per frame, so after 50 rounds the
                // smooth slide has ended before the current item is checked.
                MainActivity.mViewPager.computeScroll();
            }
            assertEquals(page, MainActivity.mViewPager.getCurrentItem());
            Bitmap drawn = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
            strip.draw(new Canvas(drawn));
            for (int other = 0; other < 3; other++) {
                // Samples the strip's bottom row 5 pixels inside each tab. Only the selected tab's
                // sample may match TabScrollColor.
                int under = drawn.getPixel(strip.getChildAt(other).getLeft() + 5, strip.getHeight() - 1);
                assertEquals(other == page, under == main.getResources().getColor(R.color.TabScrollColor));
            }
        }
    }

    @Test
    public void queuedAlertsShowOneAfterAnotherWithTheirButtons() throws Exception {
        ZokuApplication application = (ZokuApplication) app;
        // Slot 0 is the title. When slot 3 is set it labels the positive button and slot 2 the
        // neutral one. When only slot 2 is set it labels the positive button, and with neither set
        // the positive button reads Okay.
        application.addToQueue(new String[] {"First", "one", "Later", "Sure", null});
        application.addToQueue(new String[] {"Second", "two", "Got it", null, null});
        application.addToQueue(new String[] {"Third", "three", null, null, null});
        startMain();

        // Each row gives the title, the positive label, and the neutral label or null.
        String[][] expected = {{"First", "Sure", "Later"}, {"Second", "Got it", null}, {"Third", "Okay", null}};
        for (String[] alert : expected) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(alert[0], title(dialog));
            assertEquals(alert[1], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            if (alert[2] != null) {
                assertEquals(alert[2], dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            }
            // Dismisses each alert with its neutral button when there is one, otherwise positive;
            // after idling, the next queued alert must be the latest dialog.
            dialog.getButton(alert[2] != null ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(true, application.isQueueEmpty());
    }

    @Test
    public void pagesThatLeaveTheScreenTakeNoMoreUpdates() throws Exception {
        MainActivity main = startMain();
        // My Tribes is visited twice, so a page shown again must not leave a second subscription
        // behind.
        for (int page : new int[] {MainActivity.MY_TRIBES_PAGE, MainActivity.OPTIONS_PAGE, MainActivity.MY_TRIBES_PAGE}) {
            MainActivity.mViewPager.setCurrentItem(page);
            drain();
        }
        // A matches fragment that is added and removed at once must drop its callbacks again,
        // leaving only the on-screen page's.
        IntersectionsFragment matches = new IntersectionsFragment();
        main.getFragmentManager().beginTransaction().add(matches, "matches").commitNow();
        main.getFragmentManager().beginTransaction().remove(matches).commitNow();

        // Exactly one callback per table is expected from each page class.
        assertEquals(1, subscribed(UpdateManager.Table.TRIBE, MyTribesFragment.class));
        assertEquals(1, subscribed(UpdateManager.Table.NEARBYUSER, IntersectionsFragment.class));
        assertEquals(1, subscribed(UpdateManager.Table.NEARBYUSERTRIBEDATA, IntersectionsFragment.class));
    }

    @Test
    public void matchesShowsItsEmptyStateWhenAnUpdateFindsNobody() throws Exception {
        MainActivity main = startMain();
        // The test stores no nearby users, so an update alert for row 1 must leave the matches
        // page showing its no-users layout.
        DBStorageManager.getInstance().alertUpdate(UpdateManager.Table.NEARBYUSER, 1, UpdateManager.Action.UPDATE);
        drain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_noUsers).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_users).getVisibility());
    }

    private static long subscribed(UpdateManager.Table table, Class<?> page) {
        // Reads DBStorageManager's private updateCallbacks map by reflection.
        Map<UpdateManager.Table, List<Object>> callbacks = ReflectionHelpers.getField(DBStorageManager.getInstance(), "updateCallbacks");
        // Counts callbacks whose class is declared inside the given page class, which is how
        // anonymous callbacks a page registers are traced back to it.
        return callbacks.get(table).stream().filter(c -> c.getClass().getEnclosingClass() == page).count();
    }

    private static String title(AlertDialog dialog) {
        // The shadow keeps the title that was set on the dialog.
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void stoppingReleasesTheServiceBindingAfterTheServiceDisconnected() throws Exception {
        startMain();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("logged_in", true).putExtra("username", "ABCDEFG")).setup();
        // Takes the activity's private mConnection by reflection and reports the service
        // disconnected. The later stop must still unbind that same connection object.
        ServiceConnection connection = ReflectionHelpers.getField(controller.get(), "mConnection");
        connection.onServiceDisconnected(new ComponentName(app, BluetoothService.class));
        controller.pause().stop();
        assertTrue(shadowOf((Application) app).getUnboundServiceConnections().contains(connection));
    }
}
