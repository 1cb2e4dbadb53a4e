/*
 * Robolectric tests for AccountInfoActivity that edit the user's long name, tick per-tribe sharing
 * boxes and answer the picture picker, then call reopen() and check that each choice reached
 * DBStorageManager. The second test sets up an unusual stored state first: a tribe whose
 * CurrentUserTribeDataId has been cleared, answered with a picked picture that has no path.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.ImageManager;

import greendao.CurrentUser;
import greendao.Tribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Options, then identity: the user's own name, picture and per-tribe sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountInfoTest extends ScreenCase {

    @Test
    public void identityShowsTheHandleAndStoresNameSharingAndPicture() throws Exception {
        MainActivity main = startMain();
        main.addTribe(MyTribesTest.EVERYONE, "Everyone", "_everyone");
        main.addTribe("00000000-0000-0000-0000-000000000001", "Hiking", "h1");
        // drain() runs before the identity screen is built, so both added tribes appear in its
        // list.
        drain();
        AccountInfoActivity identity = Robolectric.buildActivity(AccountInfoActivity.class,
                new Intent(main, AccountInfoActivity.class)).setup().get();
        idle();

        assertEquals("ABCDEFG", ((TextView) identity.findViewById(R.id.text_accountInfo_deviceName)).getText().toString());
        ((EditText) identity.findViewById(R.id.long_name_display)).setText("Robin Hiker");

        ListView list = (ListView) identity.findViewById(R.id.tribeIdentityList);
        // There is one row per tribe, in the order added: Everyone at position 0 and Hiking at 1.
        // Only Hiking's box is clicked.
        assertEquals(2, list.getChildCount());
        assertEquals("Hiking", ((TextView) list.getChildAt(1).findViewById(R.id.text_tribe_name)).getText().toString());
        ((CheckBox) list.getChildAt(1).findViewById(R.id.check_tribe_identity)).performClick();

        identity.findViewById(R.id.identity_image).performClick();
        // Tapping the picture starts an activity for result; the test answers that request with
        // pickedPicture(), as if the user had chosen an image.
        Intent picker = shadowOf(identity).getNextStartedActivityForResult().intent;
        shadowOf(identity).receiveResult(picker, Activity.RESULT_OK, pickedPicture());
        ImageView shown = (ImageView) identity.findViewById(R.id.identity_image);
        // The bitmap on screen is kept so it can be compared pixel for pixel, through sameAs, with
        // the bytes stored for the user.
        Bitmap picture = ((BitmapDrawable) shown.getDrawable()).getBitmap();

        DBStorageManager storage = reopen();
        CurrentUser user = storage.currentUser;
        assertEquals("Robin Hiker", user.getLongName());
        assertTrue(picture.sameAs(ImageManager.ConvertToImage(user.getImageData())));
        // Only the clicked tribe shares identity; Everyone was left alone and must stay false.
        assertTrue(storage.findTribeByGlobalId("h1").getCurrentUserTribeData().getShareIdentity());
        assertFalse(storage.findTribeByGlobalId("_everyone").getCurrentUserTribeData().getShareIdentity());
    }

    @Test
    public void identityOpensOnANewStartWithATribeWithoutItsDataAndAPictureWithoutPath() throws Exception {
        DBStorageManager storage = reopen();
        Tribe hiking = new Tribe();
        hiking.setName("Hiking");
        hiking.setFields(new org.json.JSONArray());
        storage.addTribe(hiking);
        // Clearing the link after addTribe and saving the tribe leaves it without its per-user
        // data, which is the state this test opens the screen with.
        hiking.setCurrentUserTribeDataId(null);
        storage.update(hiking);
        storage.cleanUp();

        // Built without an intent, as on a fresh start.
        AccountInfoActivity identity = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        idle();
        ListView list = (ListView) identity.findViewById(R.id.tribeIdentityList);
        // A tribe lacking its per-user data must still get a row, and that row is shown unchecked.
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.check_tribe_identity)).isChecked());
        ((EditText) identity.findViewById(R.id.long_name_display)).setText("Robin");
        identity.findViewById(R.id.identity_image).performClick();
        Intent picker = shadowOf(identity).getNextStartedActivityForResult().intent;
        shadowOf(identity).receiveResult(picker, Activity.RESULT_OK, pickedPictureWithoutPath());

        storage = reopen();
        assertEquals("Robin", storage.currentUser.getLongName());
        // Even a picture with no file path must end up as stored image bytes.
        assertTrue(storage.currentUser.getImageData() != null);
    }
}
