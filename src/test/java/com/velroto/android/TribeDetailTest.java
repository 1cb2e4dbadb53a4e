/*
 * Tests the tribe detail screen against what it stores. open starts MainActivity with a saved
 * account and adds three tribes: Everyone, a one-sided Hiking tribe with two fields, and a
 * two-sided Tickets tribe. It then drains and opens the screen for one uuid. stored reads a tribe
 * back from a reopened database, so each assert checks what was persisted. The tests cover the
 * checkboxes and the status text, side switching, the invite sheet, deletion, a tribe with no user
 * data, activation that waits for an invite, and activation of only one tribe at a time.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velroto.android.utilities.DBStorageManager;

import greendao.Tribe;

import io.branch.referral.Branch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TribeDetailTest extends ScreenCase {
    /**
     * Shared with MyTribesTest, so both tests use the same uuid for the Everyone tribe.
     */
    static final String EVERYONE = MyTribesTest.EVERYONE;
    static final String HIKING = "29b1dca8-73df-4ef1-9eb2-87dd23a8b6c5";
    static final String TICKETS = "bea80eb2-b280-472f-b235-99d578af811e";

    /** The tribe screen as My Tribes opens it, with the tribes a user joined. */
    private ActivityController<TribeDetailActivity> open(String uuid) throws Exception {
        MainActivity main = startMain();
        // The global id "_everyone" is the one findTribeByGlobalId looks up for the Everyone
        // tribe.
        main.addTribe(EVERYONE, "Everyone", "_everyone");
        // The JSON form lists the tribe's field names under "fields".
        main.addTribe(new JSONObject().put("uuid", HIKING).put("name", "Hiking").put("_id", "h1")
                .put("type", "one-sided").put("fields", new JSONArray().put("Trail").put("Pace")));
        // A two-sided tribe has a second uuid, a name for each side, and a field list for each
        // side ("fields" and "fields2").
        main.addTribe(new JSONObject().put("uuid", TICKETS).put("uuid2", "e14c64e5-e6ab-4567-bf29-dccc2c5081aa")
                .put("name", "Tickets").put("_id", "t1").put("type", "two-sided").put("sideA", "Buyers").put("sideB", "Sellers")
                .put("fields", new JSONArray().put("Event")).put("fields2", new JSONArray().put("Event")));
        drain();
        // Forgets the activities MainActivity asked to start while the tribes were added.
        shadowOf(main).clearNextStartedActivities();
        return detail(uuid);
    }

    private ActivityController<TribeDetailActivity> detail(String uuid) {
        // The controller is returned, not just the activity, so tests can later pause and stop the
        // screen and make it save.
        return Robolectric.buildActivity(TribeDetailActivity.class, new Intent(app, TribeDetailActivity.class).putExtra("uuid", uuid)).setup();
    }

    private Tribe stored(String uuid) {
        // Returns null once the tribe has been deleted.
        return reopen().findTribeByUuid(uuid);
    }

    @Test
    public void checkboxesAndStatusAreStored() throws Exception {
        ActivityController<TribeDetailActivity> controller = open(HIKING);
        TribeDetailActivity detail = controller.get();
        // Each box's state is recorded after its click rather than assumed, so the asserts compare
        // against what the screen showed.
        boolean[] checked = new boolean[3];
        int[] boxes = {R.id.check_activate, R.id.check_alert_on_discovery, R.id.check_share_identity};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = (CheckBox) detail.findViewById(boxes[i]);
            box.performClick();
            checked[i] = box.isChecked();
        }
        TextView status = (TextView) detail.findViewById(R.id.editText_status);
        status.requestFocus();
        status.setText("Ridge loop, slow pace");
        // The status was set while the field was focused and was never unfocused, so the pause and
        // stop path must store it.
        controller.pause().stop();

        Tribe tribe = stored(HIKING);
        assertEquals(checked[0], tribe.getEnable());
        assertEquals(checked[1], tribe.getAlert());
        assertEquals(checked[2], tribe.getCurrentUserTribeData().getShareIdentity());
        // One click leaves Activate off, so Hiking was active when the screen opened.
        assertFalse(checked[0]);
        assertEquals("Ridge loop, slow pace", tribe.getCurrentUserTribeData().getStatusAtIndex(0));
    }

    @Test
    public void sidesOfATwoSidedTribeSwitch() throws Exception {
        TribeDetailActivity detail = open(TICKETS).get();
        TextView seeking = (TextView) detail.findViewById(R.id.text_seeking);
        // The text reads "<side A> seeking <side B>"; choosing side B reverses it and is stored as
        // sideBSelected.
        assertEquals("Buyers seeking Sellers", seeking.getText().toString());
        detail.findViewById(R.id.button_tribeSideB).performClick();
        assertEquals("Sellers seeking Buyers", seeking.getText().toString());
        assertTrue(stored(TICKETS).getSideBSelected());
    }

    @Test
    public void inviteOpensTheShareSheet() throws Exception {
        TribeDetailActivity detail = open(HIKING).get();
        detail.onInviteClick(null);
        idle();
        // The share sheet comes from the Branch library, so the assert checks only the package of
        // the dialog's class.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertTrue(sheet.getClass().getName().startsWith("io.branch."));
    }

    @Test
    public void deleteAsksThenRemovesTheTribeAndGoesBack() throws Exception {
        TribeDetailActivity detail = open(HIKING).get();
        // Adding Hiking put its uuid among the Bluetooth scan uuids, and deleting it must take it
        // out.
        assertTrue(BluetoothActivity.btController.getScanUuids().contains(HIKING));
        detail.findViewById(R.id.button_deleteTribe).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work that the confirm button posts.
        idle();
        assertTrue(detail.isFinishing());
        assertNull(stored(HIKING));
        // Three tribes were added and one was deleted, which leaves two.
        assertEquals(2, DBStorageManager.getInstance().getTribes().size());
        assertFalse(BluetoothActivity.btController.getScanUuids().contains(HIKING));
        assertTrue(BluetoothActivity.btController.getScanUuids().contains(EVERYONE));

        detail = detail(EVERYONE).get();
        // The Everyone tribe cannot be deleted, so its delete button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.button_deleteTribe).getVisibility());
    }

    @Test
    public void statusIsStoredOnLeavingTheField() throws Exception {
        ActivityController<TribeDetailActivity> controller = open(HIKING);
        TextView status = (TextView) controller.get().findViewById(R.id.editText_status);
        status.requestFocus();
        status.setText("Ridge loop, slow pace");
        // Leaving the field alone must store the status, before the screen is stopped.
        status.clearFocus();
        controller.pause().stop();
        assertEquals("Ridge loop, slow pace", stored(HIKING).getCurrentUserTribeData().getStatusAtIndex(0));
    }

    @Test
    public void aTribeWithoutItsOwnDataOpensAndSwitches() throws Exception {
        open(HIKING);
        DBStorageManager storage = DBStorageManager.getInstance();
        Tribe hiking = storage.findTribeByUuid(HIKING);
        // Removing the user's own data for the tribe checks that the screen still opens and that
        // its boxes still work.
        hiking.setCurrentUserTribeData(null);
        storage.update(hiking);
        TribeDetailActivity detail = detail(HIKING).get();
        assertFalse(((CheckBox) detail.findViewById(R.id.check_share_identity)).isChecked());
        detail.findViewById(R.id.check_share_identity).performClick();
        CheckBox box = (CheckBox) detail.findViewById(R.id.check_activate);
        box.performClick();
        // Off then on again ends with Hiking active.
        box.performClick();
        assertTrue(stored(HIKING).getEnable());
    }

    @Test
    public void sharingTheInviteLetsTheTribeBeActivated() throws Exception {
        TribeDetailActivity detail = open(HIKING).get();
        // Activation now waits for the invite to be shared. The second click asks first and leaves
        // the box unchecked.
        DBStorageManager.bypassInvite = false;
        CheckBox box = (CheckBox) detail.findViewById(R.id.check_activate);
        box.performClick();
        box.performClick();
        assertFalse(box.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // What the share sheet reports once its server made the link and an app took it.
        Branch.BranchLinkShareListener sheet = ReflectionHelpers.getField(ReflectionHelpers.getField(Branch.getInstance(), "shareLinkManager_"), "callback_");
        sheet.onLinkShareResponse("https://tribes.example/hiking", "Mail", null);
        // After the share, the same click activates the tribe.
        box.performClick();
        assertTrue(box.isChecked());
        assertTrue(stored(HIKING).getEnable());
    }

    @Test
    public void uniqueActivationTurnsOffTheActiveTribeAfterAnotherIsTurnedOff() throws Exception {
        TribeDetailActivity hiking = open(HIKING).get();
        // With uniqueActivatedTribe set, reactivating Tickets turns Hiking off.
        // mLastActivatedTribe is cleared first, so a tribe left there by an earlier test is not
        // the one turned off.
        DBStorageManager.uniqueActivatedTribe = true;
        MyTribesFragment.mLastActivatedTribe = null;
        CheckBox box = (CheckBox) hiking.findViewById(R.id.check_activate);
        box.performClick();
        box.performClick();
        detail(EVERYONE).get().findViewById(R.id.check_activate).performClick();
        box = (CheckBox) detail(TICKETS).get().findViewById(R.id.check_activate);
        box.performClick();
        box.performClick();
        assertTrue(box.isChecked());
        assertFalse(stored(HIKING).getEnable());
        assertTrue(stored(TICKETS).getEnable());
    }
}
