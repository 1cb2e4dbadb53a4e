/*
 * Robolectric tests of the Options page inside MainActivity. Turning its four switches off must
 * clear DBStorageManager's static flags and hide the intersections help button. The version entry
 * must read "1.0", and each action entry must open its screen, with rate opening a market details
 * URI. After the page is removed, a preference change written straight to storage must no longer
 * reach the flags.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;

import com.velroto.android.utilities.DBStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Options tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends ScreenCase {

    /**
     * Finds the first OptionsFragment among the activity's fragments; the AssertionError makes a
     * missing page fail the test instead of returning null.
     */
    private static OptionsFragment options(MainActivity main) {
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof OptionsFragment) {
                return (OptionsFragment) fragment;
            }
        }
        throw new AssertionError("no Options page");
    }

    private static void click(OptionsFragment options, int key) {
        // Preferences are looked up by the string resource's value and clicked by calling their
        // listener directly.
        Preference preference = options.findPreference(options.getString(key));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void switchesSetTheFlagsAndEntriesOpenTheirScreens() throws Exception {
        MainActivity main = startMain();
        OptionsFragment options = options(main);
        for (String key : new String[] {"RunInBackground", "notifyTribeIntersections", "notifyMessages", "helpButtonVisible"}) {
            ((SwitchPreference) options.findPreference(key)).setChecked(false);
        }
        // Lets posted work run so the switch changes have reached the static flags and the help
        // button.
        idle();
        assertFalse(DBStorageManager.runInBackground);
        assertFalse(DBStorageManager.notifyTribeIntersections);
        assertFalse(DBStorageManager.notifyMessages);
        // helpButtonVisibility holds a View visibility constant, so turning the switch off gives
        // GONE.
        assertEquals(View.GONE, DBStorageManager.helpButtonVisibility);
        assertEquals(View.GONE, main.findViewById(R.id.button_intersectionsHelp).getVisibility());

        assertEquals("1.0", options.findPreference(options.getString(R.string.version_display)).getSummary());

        click(options, R.string.identity_button);
        started(AccountInfoActivity.class, main);
        click(options, R.string.feedback_button);
        started(SendFeedbackActivity.class, main);
        click(options, R.string.report_button);
        started(ReportAProblemActivity.class, main);
        click(options, R.string.rate_button);
        Intent rate = shadowOf(main).getNextStartedActivity();
        // The rate entry opens a market URI carrying this package's id.
        assertEquals("market://details?id=com.velroto.android", rate.getDataString());

        // A closed Options page no longer follows the preferences.
        main.getFragmentManager().beginTransaction().remove(options).commitNow();
        // The value is written straight to the shared preferences, bypassing the removed page's
        // switch; notifyMessages must stay false after idling.
        app.getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE).edit().putBoolean("notifyMessages", true).commit();
        idle();
        assertFalse(DBStorageManager.notifyMessages);
    }
}
