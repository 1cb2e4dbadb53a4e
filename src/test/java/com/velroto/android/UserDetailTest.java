/*
 * Tests the screen for a nearby person. peer stores a nearby user with a fixed Bluetooth address
 * and signal -50 and drains the database callbacks; open builds the screen from that user's id.
 * The tests check the shaka tint and that each tribe row's like button refers to that row's tribe.
 * They also check that a message with no route out gets an error code, and that destroying an old
 * screen after a newer one opened keeps the newer person in the static nearbyUser.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velroto.android.utilities.BluetoothController;
import com.velroto.android.utilities.DBStorageManager;

import greendao.NearbyUser;
import greendao.NearbyUserTribeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A person's details: their tribes and what is sent to them over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailTest extends ScreenCase {
    static final String SURF = "00000000-0000-0000-0000-000000000001";
    static final String CHESS = "00000000-0000-0000-0000-000000000002";

    private NearbyUser peer(MainActivity main, String handle) throws Exception {
        // The arguments are the handle, the Bluetooth address, the signal strength and false.
        NearbyUser peer = DBStorageManager.getInstance(main).addNearbyUser(handle, "00:11:22:33:44:55", -50, false);
        drain();
        return peer;
    }

    private ActivityController<UserDetailActivity> open(NearbyUser peer) {
        return Robolectric.buildActivity(UserDetailActivity.class,
                new Intent(app, UserDetailActivity.class).putExtra("id", peer.getId())).setup();
    }

    @Test
    public void eachTribeRowLikesItsOwnTribe() throws Exception {
        MainActivity main = startMain();
        main.addTribe(SURF, "Surfers", "surf");
        main.addTribe(CHESS, "Chess", "chess");
        DBStorageManager storage = DBStorageManager.getInstance(main);
        NearbyUser peer = peer(main, "PEER123");
        // The tribes are linked in the opposite order from their creation, so a like button
        // carrying another row's tribe would fail the check below.
        storage.addTribe(peer, storage.findTribeByUuid(CHESS));
        storage.addTribe(peer, storage.findTribeByUuid(SURF));
        drain();

        UserDetailActivity detail = open(peer).get();
        // The toolbar's shaka button shows its tint
        ImageView shaka = detail.findViewById(R.id.image_shaka);
        // The color filter must be this purple tint applied with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(0xffb17be1, PorterDuff.Mode.SRC_ATOP), shaka.getColorFilter());
        LinearLayout rows = (LinearLayout) detail.findViewById(R.id.linearLayout_user_tribes);
        // There is one row for each of the two tribes linked to the peer.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            // The like image's tag holds the peer's data for a tribe, and that tribe's name must
            // match the name shown in the same row.
            NearbyUserTribeData liked = (NearbyUserTribeData) row.findViewById(R.id.image_like).getTag();
            assertEquals(((TextView) row.findViewById(R.id.text_userTribe_name)).getText().toString(), liked.getTribe().getName());
        }
    }

    @Test
    public void aBluetoothMessageThatCannotGoOutIsMarkedFailed() throws Exception {
        MainActivity main = startMain();
        NearbyUser peer = peer(main, "PEER123");
        // The peer is put among the scanned devices under the same address, so the screen finds it
        // as a Bluetooth peer.
        BluetoothActivity.btController.AddUnadvertisedUserToScannedDevices(peer,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        for (BluetoothController.BTInfo info : BluetoothActivity.btController.getScannedDevices().values()) {
            info.rssi = -90; // too weak a signal to connect
        }
        // With internet messaging and advertising off, a direct connection is the only route, and
        // the weak signal blocks it.
        DBStorageManager.forceInternetMessaging = false;
        DBStorageManager.advertiseMessages = false;

        UserDetailActivity detail = open(peer).get();
        ((EditText) detail.findViewById(R.id.edit_chat)).setText("Paddle out?");
        detail.onButtonSendClick(detail.findViewById(R.id.userdetail_send_message));
        drain();
        // The first stored message carries error code 1.
        assertEquals(Integer.valueOf(1), peer.getMessages().get(0).getErrorCode());
    }

    @Test
    public void aScreenClosingAfterTheNextPersonsOpenedLeavesThatPerson() throws Exception {
        MainActivity main = startMain();
        ActivityController<UserDetailActivity> first = open(peer(main, "PEER123"));
        NearbyUser next = peer(main, "PEER456");
        // The first screen finishes, the next person's screen opens, and only then is the first
        // destroyed. That late destroy must not replace the newer person.
        first.get().finish();
        open(next);
        first.pause().stop().destroy();
        assertEquals(next.getId(), UserDetailActivity.nearbyUser.getId());
    }
}
