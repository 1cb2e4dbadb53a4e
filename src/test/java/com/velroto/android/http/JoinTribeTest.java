/*
 * Tests joining tribes from the ExploreActivity web store and from join deep links, against the
 * stub server. The WebView's client adds the ids of the active tribes to store links, and
 * following the store's Tickets link makes the tribe appear in storage and opens
 * TribeDetailActivity. An unknown id adds nothing, and a link whose id is its last parameter still
 * joins. The file chooser of the store page opens the image gallery.
 */
package com.velroto.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.velroto.android.ExploreActivity;
import com.velroto.android.MainActivity;
import com.velroto.android.R;
import com.velroto.android.TribeDetailActivity;
import com.velroto.android.utilities.DBStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import greendao.Tribe;

@RunWith(RobolectricTestRunner.class)
public class JoinTribeTest extends ServerCase {
    /**
     * The local UUID under which the joined Tickets tribe is stored; the server-side id of that
     * tribe is the one checked in server.joined and used in the second join link.
     */
    private static final String TICKETS_UUID = "bea80eb2-b280-472f-b235-99d578af811e";

    @Test
    public void joinLinkOfTheStorePageAddsTheTribeAndOpensIt() throws Exception {
        // Right after the sign-up, the loop below drains MainActivity's started intents, so the
        // next started activity read later is the one caused by the join.
        MainActivity main = signedInMain();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        WebView web = explore.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The first page is the server's root, with the ids of the signup tribes in active_tribes;
        // "_everyone" stands first.
        assertEquals(endpoint + "/?active_tribes=_everyone,1059ce6ad7128e799c1262e2,59b93bd369959d40d6a52141", url);
        // Store links keep their own query; links to other hosts get no tribe ids.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, endpoint + "/feedback?from=store");
        assertEquals(endpoint + "/feedback?from=store&active_tribes=_everyone,1059ce6ad7128e799c1262e2,59b93bd369959d40d6a52141",
                shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/page");
        assertEquals("https://elsewhere.example/page", shadowOf(web).getLastLoadedUrl());

        // The test fetches the same store page itself to find the join link, and checks that
        // Hiking, one of the signup tribes, is not offered there.
        String page = http(url, null);
        assertFalse(page.contains("Hiking"));
        // The regex captures the href of the anchor whose text is Tickets. Following that link
        // through the client is what makes the app join.
        Matcher link = Pattern.compile("href=\"([^\"]*)\">Tickets<").matcher(page);
        assertTrue(page, link.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));

        DBStorageManager storage = DBStorageManager.getInstance(main);
        waitFor(() -> storage.findTribeByUuid(TICKETS_UUID) != null);
        Tribe tickets = storage.findTribeByUuid(TICKETS_UUID);
        assertEquals("Tickets", tickets.getName());
        assertNotNull(tickets.getCurrentUserTribeData());
        // The server must have recorded the join under this account's handle, with the server-side
        // id of the Tickets tribe.
        assertTrue(server.joined.get(prefs().getString("username", null)).contains("220ed2b50def311aa054c297"));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TribeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(TICKETS_UUID, detail.getStringExtra("uuid"));
        // The debug toast stays off a build that is not debuggable.
        assertNotEquals("networkFinish", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownTribeIdAddsNothingAndALinkEndingInItsIdJoins() throws Exception {
        MainActivity main = signedInMain();
        DBStorageManager storage = DBStorageManager.getInstance(main);
        int before = storage.getTribes().size();
        // Debuggable, so the debug toast tells when the join has come back.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Here the id is not the last query parameter. The test only needs the request to
        // complete, which it learns from the debug toast.
        Intent link = new Intent(app, ExploreActivity.class).setData(Uri.parse("https://tribes.example/join?id=nosuchtribe&x=1"));
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, link).setup().get();
        waitFor(() -> "networkFinish".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(before, storage.getTribes().size());
        // A reply that is not a tribe is told to the user.
        explore.networkFinish("{\"status\":200}");
        assertEquals("Could not join the tribe. Please try again.", ShadowToast.getTextOfLatestToast());

        // A link whose id is its last parameter joins that tribe.
        link.setData(Uri.parse("https://tribes.example/join?x=1&id=220ed2b50def311aa054c297"));
        // The second activity is built from the same intent, now holding the link whose last
        // parameter is the id; the test waits until the Tickets tribe is stored.
        Robolectric.buildActivity(ExploreActivity.class, link).setup();
        waitFor(() -> storage.findTribeByUuid(TICKETS_UUID) != null);
    }

    @Test
    public void storePagePicksImagesFromTheGallery() throws Exception {
        signedInMain();
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        WebView web = explore.findViewById(R.id.webview);
        // The callback ignores what is chosen and the chooser parameters are null; only the intent
        // the activity starts is checked.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, null);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(explore).getNextStartedActivity().getData());
    }
}
