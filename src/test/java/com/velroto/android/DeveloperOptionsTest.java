/*
 * Robolectric tests of DeveloperOptionsActivity, each opened by open() over a MainActivity that
 * already holds the Everyone tribe. They click switches and buttons, then check the static flags
 * on DBStorageManager, the advertiser loop's running state, the stored users and tribes, and the
 * number of ghosts in the main screen's list.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velroto.android.utilities.BluetoothController;
import com.velroto.android.utilities.DBStorageManager;

import greendao.NearbyUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** DeveloperOptionsActivity, started by intent over the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest extends ScreenCase {
    /**
     * Set by open() so that ghostsListed can read the main screen's list later.
     */
    private MainActivity main;

    private DeveloperOptionsActivity open() throws Exception {
        main = startMain();
        main.addTribe(MyTribesTest.EVERYONE, "Everyone", "_everyone");
        // drain() runs after Everyone is added, so the tribe is in place before the options screen
        // opens.
        drain();
        return Robolectric.buildActivity(DeveloperOptionsActivity.class, new Intent(main, DeveloperOptionsActivity.class)).setup().get();
    }

    private int ghostsListed() {
        // Every item in the main list is cast to NearbyUser, and the result counts the items whose
        // isGhost is true.
        ListAdapter matches = ((ListView) main.findViewById(R.id.list)).getAdapter();
        int ghosts = 0;
        for (int i = 0; i < matches.getCount(); i++) {
            ghosts += ((NearbyUser) matches.getItem(i)).isGhost() ? 1 : 0;
        }
        return ghosts;
    }

    @Test
    public void ghostsJoinEveryoneAndShowInMatchesThenDeleteAllUsersEmptiesIt() throws Exception {
        DeveloperOptionsActivity developer = open();
        developer.findViewById(R.id.switch_options_showGhosts).performClick();
        drain();
        assertTrue(DBStorageManager.showGhosts);
        DBStorageManager storage = DBStorageManager.getInstance(developer);
        // Showing ghosts puts 26 ghost users into Everyone, and all 26 show up in the main
        // screen's list.
        assertEquals(26, storage.findTribeByGlobalId("_everyone").getNearbyUsers().size());
        assertEquals(26, ghostsListed());

        // The handler is called directly with a null view rather than through a click.
        developer.onDeleteAllUsersButtonClick(null);
        drain();
        assertEquals(0, storage.getNearbyUsers().size());
        assertEquals(0, ghostsListed());
    }

    @Test
    public void hardResetClearsTheDatabaseAndReturnsToLanding() throws Exception {
        DeveloperOptionsActivity developer = open();
        // The hard reset only runs once the confirmation dialog's positive button is pressed.
        developer.onHardResetClick(developer.findViewById(R.id.edit_url));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the reset the app is back at LandingActivity, and a reopened store holds no
        // tribes.
        started(LandingActivity.class, developer);
        assertEquals(0, reopen().getTribes().size());
    }

    @Test
    public void loopAdvertisersOffThenOnRunsTheLoopAgain() throws Exception {
        DeveloperOptionsActivity developer = open();
        View loop = developer.findViewById(R.id.switch_options_loopAdvertisers);
        // Each click flips the loop: the first click stops advertiseManager and the second starts
        // it again.
        loop.performClick();
        assertFalse(BluetoothController.advertiseManager.isRunning());
        loop.performClick();
        assertTrue(BluetoothController.advertiseManager.isRunning());
    }

    @Test
    public void eachSwitchSetsItsFlag() throws Exception {
        DeveloperOptionsActivity developer = open();
        int[] ids = {R.id.switch_options_tribeDecay, R.id.switch_options_scanIos, R.id.switch_options_forceInternetMessaging,
                R.id.switch_options_supportAdvertising, R.id.switch_options_shakaNumbers, R.id.switch_options_initiateConnections,
                R.id.switch_options_advertiseMessages, R.id.switch_options_bypassInvite};
        // Each switch is clicked exactly once; afterwards each flag is compared with its own
        // switch's checked state.
        for (int id : ids) {
            developer.findViewById(id).performClick();
        }
        boolean[] flags = {DBStorageManager.tribeDecay, DBStorageManager.scanIos, DBStorageManager.forceInternetMessaging,
                DBStorageManager.supportAdvertising, DBStorageManager.shakaNumbers, DBStorageManager.initiateConnections,
                DBStorageManager.advertiseMessages, DBStorageManager.bypassInvite};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(((CompoundButton) developer.findViewById(ids[i])).isChecked(), flags[i]);
        }
        // A click toggles its switch, so these two fix the direction: tribeDecay's switch ends
        // unchecked and shakaNumbers' ends checked.
        assertEquals(false, DBStorageManager.tribeDecay);
        assertEquals(true, DBStorageManager.shakaNumbers);
    }
}
