/*
 * Robolectric tests of the My Tribes grid in MainActivity, which lists stored tribes and then a
 * plus tile. Tapping a tribe opens its detail and tapping plus opens explore, unless nine tribes
 * already exist, when a limit toast shows instead. Long presses turn a tribe's enable flag off and
 * on, respect unique activation across several tribes, and open an invite for a disabled tribe
 * with no user data of its own. mainWithTribes builds the starting screen and the tile and tap
 * helpers reach adapter items and their buttons.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.UpdateManager;

import greendao.Tribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTribesTest extends ScreenCase {
    /**
     * Uuid given to the first tribe that mainWithTribes adds.
     */
    static final String EVERYONE = "096dafda-a8cb-4e96-a57b-8e183c78e60c";

    /**
     * Adds one named tribe plus count - 1 numbered ones, so count is the number of tribes before
     * the plus tile. For example, count 2 gives "Everyone" and "Tribe 1" with a uuid ending in 1.
     */
    private MainActivity mainWithTribes(int count) throws Exception {
        MainActivity main = startMain();
        main.addTribe(EVERYONE, "Everyone", "_everyone");
        for (int i = 1; i < count; i++) {
            main.addTribe("00000000-0000-0000-0000-00000000000" + i, "Tribe " + i, "t" + i);
        }
        // Discards any activity started while adding tribes, so later checks see only what a tap
        // starts.
        shadowOf(main).getNextStartedActivity();
        MainActivity.mViewPager.setCurrentItem(MainActivity.MY_TRIBES_PAGE);
        drain();
        return main;
    }

    private static Tribe tile(MainActivity main, int position) {
        // Each adapter item is a Tribe, including the plus tile's item.
        return (Tribe) ((GridView) main.findViewById(R.id.grid)).getAdapter().getItem(position);
    }

    private static void tap(MainActivity main, int position) {
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // getView with no recycled view builds a fresh tile for the position, so tiles not
        // currently laid out can be clicked too.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.button_tribe).performClick();
    }

    @Test
    public void gridShowsStoredTribesThenPlusAndTapsOpenTheirScreens() throws Exception {
        MainActivity main = mainWithTribes(2);
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // Two tribes plus the plus tile.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Everyone", tile(main, 0).getName());
        assertEquals("Tribe 1", tile(main, 1).getName());
        // The plus tile is recognised by identity with the shared mAddTribe object.
        assertTrue(tile(main, 2) == MyTribesFragment.mAddTribe);

        tap(main, 1);
        Intent detail = started(TribeDetailActivity.class, main);
        assertEquals("00000000-0000-0000-0000-000000000001", detail.getStringExtra("uuid"));

        tap(main, 2);
        started(ExploreActivity.class, main);
    }

    @Test
    public void plusWithNineTribesShowsTheLimitToast() throws Exception {
        MainActivity main = mainWithTribes(9);
        // With nine tribes, plus sits at position 9. Tapping it must start nothing and show the
        // limit toast.
        tap(main, 9);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are limited in the number of tribes"));

        // Removing the ninth tribe moves plus to position 8, and it opens explore again.
        DBStorageManager.getInstance(main).removeTribe(tile(main, 8), true);
        drain();
        tap(main, 8);
        started(ExploreActivity.class, main);
    }

    @Test
    public void longPressTurnsATribeOffAndOn() throws Exception {
        MainActivity main = mainWithTribes(1);
        final List<UpdateManager.Action> actions = new CopyOnWriteArrayList<>();
        DBStorageManager storage = DBStorageManager.getInstance(main);
        // Records every action storage reports for the TRIBE table, in a list that can be written
        // from callbacks while the test reads it.
        storage.subscribeTo(UpdateManager.Table.TRIBE, new UpdateManager.UpdateCallback() {
            @Override
            protected void run(long id, UpdateManager.Action action) {
                actions.add(action);
            }
        });
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // getChildAt reads the on-screen tile for position 0, the only tribe.
        grid.getChildAt(0).findViewById(R.id.imageButton_tribe).performLongClick();
        drain();
        assertFalse(storage.findTribeByUuid(EVERYONE).getEnable());
        assertTrue(actions.contains(UpdateManager.Action.TRIBE_ENABLE));

        grid.getChildAt(0).findViewById(R.id.imageButton_tribe).performLongClick();
        drain();
        // The second long press must turn the tribe back on, as seen through reopen().
        assertTrue(reopen().findTribeByUuid(EVERYONE).getEnable());
    }

    @Test
    public void uniqueActivationByLongPressTurnsOffTheActiveTribeAfterAnotherIsTurnedOff() throws Exception {
        MainActivity main = mainWithTribes(3);
        // These are static, so they are set after setup and the last activated tribe is cleared so
        // no earlier state carries over.
        DBStorageManager.uniqueActivatedTribe = true;
        MyTribesFragment.mLastActivatedTribe = null;
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // Long presses on positions 1, 1, 0, 2, 2 must end with tribe 1 off and tribe 2 on.
        for (int position : new int[] {1, 1, 0, 2, 2}) {
            grid.getChildAt(position).findViewById(R.id.imageButton_tribe).performLongClick();
            drain();
        }
        assertFalse(tile(main, 1).getEnable());
        assertTrue(tile(main, 2).getEnable());
    }

    @Test
    public void longPressOnAnOffTribeWithoutItsOwnDataOpensTheInvite() throws Exception {
        MainActivity main = mainWithTribes(2);
        Tribe tribe = tile(main, 1);
        tribe.setEnable(false);
        // The tribe is changed only in memory before the long press, which must start
        // TribeDetailActivity with launch_invite true.
        tribe.setCurrentUserTribeData(null);
        ((GridView) main.findViewById(R.id.grid)).getChildAt(1).findViewById(R.id.imageButton_tribe).performLongClick();
        assertTrue(started(TribeDetailActivity.class, main).getBooleanExtra("launch_invite", false));
    }
}
