/*
 * Exercises the first-time account-details screen, opened with the extras a logged-in user brings.
 * The first test types a nickname and picks a picture through the stubbed picker. It presses
 * start, hands the resulting intent to MainActivity, and reopens the database to check the user
 * and the Everyone tribe. The other tests pick a picture from a provider that gives no file path,
 * and press Skip.
 */
package com.velroto.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import com.velroto.android.utilities.DBStorageManager;

import greendao.Tribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetAccountInfoTest extends ScreenCase {

    private SetAccountInfoActivity open() {
        // "tribes" is an empty JSON array, so the screen starts with no tribes.
        Intent intent = new Intent(app, SetAccountInfoActivity.class).putExtra("logged_in", true)
                .putExtra("tribes", "[]").putExtra("username", "ABCDEFG").putExtra("first time", true);
        return Robolectric.buildActivity(SetAccountInfoActivity.class, intent).setup().get();
    }

    @Test
    public void nicknamePictureAndEveryoneChoiceAreStoredByFirstTimeSetup() throws Exception {
        SetAccountInfoActivity details = open();
        ((EditText) details.findViewById(R.id.nickname)).setText("Robin");
        details.findViewById(R.id.imageUploadButton).performClick();
        Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
        // The gallery request is wrapped in a chooser, so its data sits in the EXTRA_INTENT of the
        // started intent.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // receiveResult calls onActivityResult with the stub provider's picture; the provider
        // keeps the cursor it gave out for the orientation query.
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, pickedPicture());
        // The screen must close the orientation cursor once it has read it.
        assertTrue(Pictures.orientationCursor.isClosed());
        details.findViewById(R.id.startButton).performClick();

        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals("Robin", next.getStringExtra("long name"));
        assertNotNull(next.getByteArrayExtra("img"));
        assertTrue(next.getBooleanExtra("share everyone", false));
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // drain lets MainActivity's background database writes finish before the database is
        // reopened.
        drain();

        // Reopening drops the in-memory manager, so the values below come from storage, not
        // memory.
        DBStorageManager storage = reopen();
        assertEquals("ABCDEFG", storage.currentUser.getHandle());
        assertEquals("Robin", storage.currentUser.getLongName());
        assertArrayEquals(next.getByteArrayExtra("img"), storage.currentUser.getImageData());
        Tribe everyone = storage.findTribeByGlobalId("_everyone");
        // The "share everyone" choice is stored as shareIdentity on the user's data for the
        // Everyone tribe.
        assertTrue(everyone.getCurrentUserTribeData().getShareIdentity());
    }

    @Test
    public void aPictureWithoutFilePathIsStillSent() {
        SetAccountInfoActivity details = open();
        details.findViewById(R.id.imageUploadButton).performClick();
        Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
        // The provider returns an empty path cursor for this picture, yet the image bytes must
        // still be sent.
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, pickedPictureWithoutPath());
        details.findViewById(R.id.startButton).performClick();
        assertNotNull(shadowOf(details).getNextStartedActivity().getByteArrayExtra("img"));
    }

    @Test
    public void skipPassesOnlyTheIncomingExtras() {
        SetAccountInfoActivity details = open();
        ((EditText) details.findViewById(R.id.nickname)).setText("Robin");
        // Skip forwards only the extras the screen received, so the nickname typed above is not
        // sent on.
        details.findViewById(R.id.skipButton).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ABCDEFG", next.getStringExtra("username"));
        assertTrue(next.getBooleanExtra("first time", false));
        assertFalse(next.hasExtra("long name"));
        assertFalse(next.hasExtra("share everyone"));
    }
}
