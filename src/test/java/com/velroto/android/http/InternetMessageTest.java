/*
 * Sends chat messages over the internet from UserDetailActivity to a nearby user who is out of
 * range, and reads each message's error code. The stub server's inbox shows what arrived. A known
 * peer gets the message with error 0, and an unknown handle gives error 1. The result is still
 * stored when the screen closes before the reply is read.
 */
package com.velroto.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.velroto.android.MainActivity;
import com.velroto.android.R;
import com.velroto.android.UserDetailActivity;
import com.velroto.android.utilities.DBStorageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import greendao.NearbyUser;
import greendao.UserMessage;

@RunWith(RobolectricTestRunner.class)
public class InternetMessageTest extends ServerCase {

    /**
     * Types text on the detail screen of the person with this handle (out of range) and sends it;
     * with leave, the screen closes once the server has the message and before its reply is read.
     */
    private UserMessage send(String handle, boolean leave) throws Exception {
        MainActivity main = signedInMain();
        // The user is added as not in range, and the intent says the same, so the message cannot
        // go over Bluetooth.
        NearbyUser user = DBStorageManager.getInstance(main).addNearbyUser(handle, "", 0, false);
        Intent intent = new Intent(app, UserDetailActivity.class).putExtra("id", user.getId()).putExtra("range", false);
        ActivityController<UserDetailActivity> screen = Robolectric.buildActivity(UserDetailActivity.class, intent).setup();
        UserDetailActivity detail = screen.get();
        ((EditText) detail.findViewById(R.id.edit_chat)).setText("Hello there");
        detail.onButtonSendClick(detail.findViewById(R.id.userdetail_send_message));
        // Only when leaving does this loop poll every 10 ms, for at most 1000 rounds (about 10
        // seconds), until the server's inbox has an entry for the handle. Only then does it close
        // the screen, so the request is already out.
        for (int i = 0; leave && i < 1000 && !server.inbox.containsKey(handle); i++) {
            Thread.sleep(10);
        }
        if (leave) {
            screen.pause().stop().destroy();
        }
        // The message just sent is the last one in the user's list; the wait ends once its error
        // code has been set.
        List<UserMessage> messages = user.getMessages();
        UserMessage message = messages.get(messages.size() - 1);
        waitFor(() -> message.getErrorCode() != null);
        return message;
    }

    @Test
    public void messageToAKnownUserIsSent() throws Exception {
        // Passing an empty form, which is not null, makes http POST, so the server creates a
        // second account to serve as the receiving peer.
        String peer = new JSONObject(http(endpoint + "/api/user/create", "")).getJSONObject("user").getString("username");
        UserMessage message = send(peer, false);

        assertEquals(0, (int) message.getErrorCode());
        assertEquals(prefs().getString("username", null) + ": Hello there", server.inbox.get(peer).get(0));
    }

    @Test
    public void messageToAnUnknownUserFails() throws Exception {
        UserMessage message = send("NOBODY1", false);

        assertEquals(1, (int) message.getErrorCode());
        assertNull(server.inbox.get("NOBODY1"));
    }

    @Test
    public void aReplyAfterTheScreenClosesStillMarksTheMessage() throws Exception {
        String peer = new JSONObject(http(endpoint + "/api/user/create", "")).getJSONObject("user").getString("username");
        UserMessage message = send(peer, true);

        assertEquals(0, (int) message.getErrorCode());
    }
}
