/*
 * Tests account creation in CreateAccountActivity against the stub server that ServerCase starts
 * on a free port for each test. A successful sign-up stores the server's handle and certificate,
 * and MainActivity then registers the push token, sets up the signup tribes and opens
 * ExploreActivity. A 404 reply, an unreadable reply and a refused connection each end in a toast,
 * and no screen is started. Picking a picture whose result carries no file path still shows the
 * image.
 */
package com.velroto.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velroto.android.CreateAccountActivity;
import com.velroto.android.ExploreActivity;
import com.velroto.android.MainActivity;
import com.velroto.android.R;
import com.velroto.android.ZokuFirebaseInstanceIDService;
import com.velroto.android.utilities.DBStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import greendao.Tribe;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends ServerCase {

    /**
     * Every test that signs up goes through here: a fresh activity, the nickname "Robin", then a
     * click on the start button. The request is asynchronous, so callers wait for its result
     * afterwards.
     */
    private CreateAccountActivity startAndClick() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.nickname)).setText("Robin");
        activity.findViewById(R.id.ca_start).performClick();
        return activity;
    }

    @Test
    public void createsTheServersUserAndSetsUpMainActivity() throws Exception {
        CreateAccountActivity activity = startAndClick();
        // The click only starts the request, so the test waits until the reply has led to a
        // started activity before it reads that activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String handle = prefs().getString("username", null);
        // The test expects the server to hand out seven-character handles, and the activity to
        // store the handle under "username" and pass the same value to MainActivity.
        assertEquals(7, handle.length());
        assertEquals(handle, next.getStringExtra("username"));
        // The stored certificate must be the one the server recorded for this handle; the
        // "cerificate" key is the key the app writes.
        assertEquals(server.certificates.get(handle), prefs().getString("cerificate", null));

        // The static token is set before MainActivity is built, so that its setup finds a token to
        // send; the wait then checks that the server stored it for this handle.
        ZokuFirebaseInstanceIDService.refreshedToken = "token-1";
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> "token-1".equals(server.tokens.get(handle)));

        DBStorageManager storage = DBStorageManager.getInstance(main);
        List<String> names = new ArrayList<>();
        for (Tribe tribe : storage.getTribes())
            names.add(tribe.getName());
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Everyone", "Hiking", "Coffee")));
        assertEquals("Robin", storage.currentUser.getLongName());
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent as it returns it, so this loop empties
        // MainActivity's queue; intents without a component are skipped.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null)
                started.add(intent.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(ExploreActivity.class.getName()));
    }

    @Test
    public void serverErrorShowsConnectionErrorToast() throws Exception {
        // Pointing the stored endpoint at a path the stub server does not serve makes the sign-up
        // request fail with 404.
        prefs().edit().putString(DBStorageManager.KEY_ENDPOINT, endpoint + "/missing").commit();
        CreateAccountActivity activity = startAndClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Server Connection Error 404"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(prefs().getString("username", null));
        // A reply that cannot be read is told too.
        activity.networkFinish("{}");
        assertEquals("Server Connection Error. Please reset the application and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPictureWithoutFilePathIsShown() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // With a null argument the activity starts a picker for a result; the test answers that
        // request with a picked picture that has no file path.
        activity.uploadImageToUser(null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pickedPictureWithoutPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadedImage).getVisibility());
    }

    @Test
    public void noServerShowsInternetConnectionToast() throws Exception {
        // Binding port 0 gets a free port, and try-with-resources closes the socket before the
        // click, so the request meets a port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            prefs().edit().putString(DBStorageManager.KEY_ENDPOINT, "http://127.0.0.1:" + closed.getLocalPort()).commit();
        }
        CreateAccountActivity activity = startAndClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("This action requires an internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
