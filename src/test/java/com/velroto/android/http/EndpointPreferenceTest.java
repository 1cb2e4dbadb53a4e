/*
 * Checks that an endpoint typed into DeveloperOptionsActivity is saved and then read back into
 * NetworkTask.endpoint when storage is created again. No server runs here; the test only compares
 * strings.
 */
package com.velroto.android.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.velroto.android.DeveloperOptionsActivity;
import com.velroto.android.R;
import com.velroto.android.utilities.DBStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EndpointPreferenceTest {

    @Test
    public void endpointSavedInDeveloperOptionsIsUsedOnTheNextStart() {
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes the next getInstance build storage afresh, as on a new app
        // start.
        ReflectionHelpers.setStaticField(DBStorageManager.class, "instance", null);
        DBStorageManager.getInstance(app);
        DeveloperOptionsActivity options = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup().get();
        ((TextView) options.findViewById(R.id.edit_url)).setText("http://127.0.0.1:9999");
        options.onBackPressed();

        DBStorageManager.getInstance().cleanUp();
        // NetworkTask.endpoint is set to a different value first, so the assertion can only pass
        // if the new storage reloads the saved value.
        NetworkTask.endpoint = "http://localhost:8080";
        DBStorageManager.getInstance(app);
        assertEquals("http://127.0.0.1:9999", NetworkTask.endpoint);
        DBStorageManager.getInstance().cleanUp();
    }
}
