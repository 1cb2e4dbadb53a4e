/*
 * Robolectric tests of start-up routing and onboarding. LandingActivity sends a fresh install to
 * OnboardingActivity and an account saved in the "com.zoku.androidapp" preferences to
 * MainActivity. Given "exit" it finishes without starting anything, and a "logged_in" launch
 * forwards its extras to MainActivity. The onboarding tests step its pager to the
 * CreateAccountActivity button and check that the page survives recreation. Each started screen is
 * read with getNextStartedActivity, which removes it from the shadow's queue, so a second read
 * shows whether anything else was started.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void newInstallGoesToOnboarding() {
        // With no saved account in the preferences, the only expected destination is onboarding.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedAccountGoesToMainActivity() {
        // Both keys are committed before the activity is built, so they are already stored when
        // the landing screen's onCreate runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE).edit()
                .putString("cerificate", "cert").putString("username", "abcdefg").commit();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity must be told the user is logged in, and it must receive the stored
        // username.
        assertTrue(next.getBooleanExtra("logged_in", false));
        assertEquals("abcdefg", next.getStringExtra("username"));
    }

    @Test
    public void exitAndLoggedInLaunchesStartOneScreenAtMost() {
        Context app = RuntimeEnvironment.getApplication();
        // Only create() is run, so the checks see the state right after onCreate: the exit extra
        // alone must finish the activity and start nothing.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(app, LandingActivity.class).putExtra("exit", true)).create().get();
        assertTrue(landing.isFinishing());
        assertNull(shadowOf(landing).getNextStartedActivity());

        // The first pass runs with no saved account, and the second runs after the commit at the
        // end of the first pass. Either way, a logged_in launch must start exactly one
        // MainActivity.
        for (int saved = 0; saved < 2; saved++) {
            Intent created = new Intent(app, LandingActivity.class).putExtra("logged_in", true)
                    .putExtra("tribes", "[]").putExtra("username", "abcdefg");
            landing = Robolectric.buildActivity(LandingActivity.class, created).setup().get();
            Intent next = shadowOf(landing).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The "tribes" extra is passed on unchanged.
            assertEquals("[]", next.getStringExtra("tribes"));
            // A second read returning null proves only one screen was started.
            assertNull(shadowOf(landing).getNextStartedActivity());
            app.getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE).edit()
                    .putString("cerificate", "cert").putString("username", "abcdefg").commit();
        }
    }

    @Test
    public void onboardingMovesOnAndEndsInCreateAccount() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.pager);
        // Idling the main looper runs work posted during setup, so the pager's current item is
        // settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        onboarding.findViewById(R.id.understandbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The understand button only has to move past page 0; the exact page it lands on is not
        // fixed here.
        assertTrue(pager.getCurrentItem() > 0);

        // Jumps straight to page 5 without animation; the letsdoit button there must open account
        // creation.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        onboarding.findViewById(R.id.letsdoit).performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void onboardingOutlivesRecreation() {
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        // The page is set through the activity's own setCurrentItem, and after recreate the pager
        // must restore page 3.
        controller.get().setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        OnboardingActivity onboarding = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) onboarding.findViewById(R.id.pager)).getCurrentItem());
    }
}
