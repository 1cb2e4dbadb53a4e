/*
 * Robolectric tests drive HelpActivity, opened with a "help_for" topic index, through its pager
 * using the single Next/Done button. One test walks every topic. It checks the label on each page
 * and checks that the click on the last page finishes the activity. The other test checks that the
 * current page survives recreation and that paging continues from it.
 */
package com.velroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void eachTopicShowsItsPagesThenDoneCloses() {
        // Expected page count for topic indexes 0 to 4; for example, topic 1 has three pages, so
        // the button must read Next, Next, Done.
        int[] pages = {2, 3, 3, 2, 1};
        for (int topic = 0; topic < pages.length; topic++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("help_for", topic);
            // setup() runs the activity through create, start and resume, so the pager and button
            // are laid out before they are read.
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
            TextView button = (TextView) help.findViewById(R.id.help_next_done);
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) help.findViewById(R.id.pager);
            for (int page = 0; page < pages[topic]; page++) {
                assertEquals(page, pager.getCurrentItem());
                assertTrue(pager.getChildCount() > 0);
                // Only the final index, pages[topic] - 1, may show Done; every earlier page shows
                // Next.
                assertEquals(page == pages[topic] - 1 ? "Done" : "Next", button.getText().toString());
                // The activity must still be open before each click, so only the click on the last
                // page may finish it.
                assertFalse(help.isFinishing());
                button.performClick();
            }
            assertTrue(help.isFinishing());
        }
    }

    @Test
    public void aHelpPageOutlivesRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("help_for", HelpActivity.HELP_FOR_MYTRIBES);
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        controller.get().findViewById(R.id.help_next_done).performClick();
        // recreate() tears the activity down and rebuilds it from saved state; the pager must come
        // back on page 1, where the single earlier click left it.
        HelpActivity help = controller.recreate().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) help.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildCount() > 0);
        help.findViewById(R.id.help_next_done).performClick();
        // One more click must reach this topic's last page, so the label turns to Done instead of
        // the activity finishing.
        assertEquals("Done", ((TextView) help.findViewById(R.id.help_next_done)).getText().toString());
    }
}
