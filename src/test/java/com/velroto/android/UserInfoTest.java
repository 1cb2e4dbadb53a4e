/*
 * Follows a person's details to their contact card. It checks that a name and picture set on the
 * card are stored at once and shown the next time the card opens. A second test opens a card for
 * an id and handle that are not stored and expects it to finish straight away. Native graphics
 * mode gives bitmaps real pixels, so the shown picture can be compared with the stored bytes.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.ImageManager;

import greendao.Contact;
import greendao.NearbyUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A person's details, then their contact card: the name and picture kept for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoTest extends ScreenCase {

    @Test
    public void contactNameAndPictureAreStoredAndShownNextTime() throws Exception {
        MainActivity main = startMain();
        DBStorageManager storage = DBStorageManager.getInstance(main);
        NearbyUser peer = storage.addNearbyUser("PEER123", "00:11:22:33:44:55", -50, false);
        drain();
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent(main, UserDetailActivity.class).putExtra("id", peer.getId())).setup().get();
        // onUserInfoClick queues the card's intent, and start finds it among the activities the
        // detail screen started.
        detail.onUserInfoClick(null);
        UserInfoActivity card = start(UserInfoActivity.class, detail);

        assertEquals("PEER123", ((TextView) card.findViewById(R.id.info_user_handle)).getText().toString());
        ((EditText) card.findViewById(R.id.info_user_name)).setText("Sam from the trail");
        card.findViewById(R.id.info_identity_image).performClick();
        Intent picker = shadowOf(card).getNextStartedActivityForResult().intent;
        shadowOf(card).receiveResult(picker, Activity.RESULT_OK, pickedPicture());

        // The contact is read while the card is still open, so the name and picture must be saved
        // without leaving it.
        Contact contact = storage.findUserByHandle("PEER123").getContact();
        assertEquals("Sam from the trail", contact.getLongName());
        assertNotNull(contact.getImageData());

        detail.onUserInfoClick(null);
        card = start(UserInfoActivity.class, detail);
        assertEquals("Sam from the trail", ((EditText) card.findViewById(R.id.info_user_name)).getText().toString());
        ImageView picture = (ImageView) card.findViewById(R.id.info_identity_image);
        // sameAs compares pixels, so the shown bitmap must decode from the very bytes that were
        // stored.
        assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(ImageManager.ConvertToImage(contact.getImageData())));
    }

    @Test
    public void aCardForNobodyStoredCloses() throws Exception {
        startMain();
        // No user with id 999 or this handle exists after startMain.
        Intent intent = new Intent(app, UserInfoActivity.class).putExtra("id", 999L).putExtra("handle", "NOBODY1");
        assertTrue(Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get().isFinishing());
    }
}
