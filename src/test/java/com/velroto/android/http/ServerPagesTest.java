/*
 * Checks that the feedback and bug-report buttons in OptionsFragment open screens whose WebViews
 * load pages from the stub server. Each page's form posts back, and the server records the posted
 * text. A plain Activity hosts the fragment, and the started screen is built from the intent that
 * the click produced.
 */
package com.velroto.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;

import com.velroto.android.OptionsFragment;
import com.velroto.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerPagesTest extends ServerCase {

    /** Options' button opens a screen whose WebView loads the server page; its form posts back to the server. */
    private void check(int button, int webViewId, String page) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OptionsFragment options = new OptionsFragment();
        // commitNow adds the fragment at once, so its preferences can be looked up on the next
        // line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, options).commitNow();
        Preference preference = options.findPreference(host.getString(button));
        // The click listener is called directly, the way a tap would call it, and the started
        // intent is then read from the host.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent next = shadowOf(host).getNextStartedActivity();
        // The screen class is loaded by the name in the intent's component, so the same check
        // works for both buttons.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        String url = shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
        assertEquals(endpoint + "/" + page, url);
        assertTrue(http(url, null).contains("<form method=\"post\" action=\"/" + page + "\">"));
        // The form is URL-encoded, so "+" decodes to a space and the server records "It works" as
        // the first post for that page.
        http(url, "text=It+works");
        assertEquals("It works", server.posts.get(page).get(0));
    }

    @Test
    public void feedbackAndBugReportPagesComeFromTheServer() throws Exception {
        check(R.string.feedback_button, R.id.sendFeedbackWebview, "feedback");
        check(R.string.report_button, R.id.reportProbWebview, "bugreport");
    }
}
