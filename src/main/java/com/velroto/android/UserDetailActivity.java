/*
 * Shows one nearby user's profile and message thread, and sends that user messages, ice-breaker
 * greetings and tribe likes over Bluetooth or through a network task. onCreate resolves the user
 * from the intent's id or handle into static fields and builds the header. onResume rebuilds the
 * message and tribe lists and subscribes to storage updates for users, tribe data and messages,
 * and onPause drops those subscriptions. Outgoing text is stored first, then sent as a Bluetooth
 * task to the scanned device whose name matches the user's handle, or routed through an INTERNET
 * update that the message callback turns into a network request, whose reply networkFinish records
 * as an error code. Send results drive a ring animation and a SENT or FAILED label, and failed
 * messages of the current user get a resend dialog.
 */
package com.velroto.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.flurry.android.FlurryAgent;
import com.velroto.android.appdata.FlurryConstants;
import com.velroto.android.http.NetworkTask;
import com.velroto.android.http.NetworkTaskInterface;
import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.BluetoothController;
import com.velroto.android.utilities.BluetoothLeService;
import com.velroto.android.utilities.Colors;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.ImageManager;
import com.velroto.android.utilities.NotificationService;
import com.velroto.android.utilities.UpdateManager;
import com.velroto.android.wavatar.WavatarButton;

import greendao.Contact;
import greendao.NearbyUser;
import greendao.NearbyUserTribeData;
import greendao.Tribe;
import greendao.UserMessage;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailActivity extends ZokuActivity implements NetworkTaskInterface {
    private static final String TAG = UserDetailActivity.class.getSimpleName();

    /**
     * These fields are static, so they are shared by every instance of this activity. The nested
     * static classes at the bottom reach the views through them, which means those views must be
     * set in onCreate before either class is used. nearbyUser is set back to null in onDestroy of
     * the screen opened last, and every callback checks for that.
     */
    public static NearbyUser nearbyUser = null;
    /**
     * The peer's contact record, read again in onCreate and onResume so a contact photo can
     * replace the generated avatar.
     */
    public static Contact contact = null;
    /**
     * Greeting counter used when numbered greetings are switched on. Being static, it keeps
     * growing across every opening of this screen while the class stays loaded, e.g. a second
     * screen's first greeting can be "4" if three were sent before.
     */
    private static Integer shakaNumber = 0;

    /**
     * Set true only at the end of a successful onCreate and false in onDestroy, as nearbyUser is.
     * An early finish() for an unknown user leaves it unchanged.
     */
    public static boolean isOpen = false;
    private static View relativeLayout;
    private static ScrollView messagesScroll;
    private static View buttonbar;
    private static View userTribesScroll;

    /**
     * Scanned-device entry for the peer, refreshed by updateDevice. Every Bluetooth task built in
     * sendMessage and like targets this entry, so updateDevice must have returned true first.
     */
    private BluetoothController.BTInfo btInfo;

    private DBStorageManager storageManager;

    private LayoutInflater inflater;
    private LinearLayout sendMessageLayout, layoutUserDetail;
    private EditText editText;

    private Toolbar toolbar;

    private String prevName;

    private WavatarButton userImage;
    private ImageView imageView;
    private TextView textInitials;

    /**
     * Chooses the route for new messages. It starts from the intent's "range" extra and is then
     * flipped by each nearby-user update; forceInternetMessaging overrides it at send time.
     */
    private boolean sendByInternet;

    private Tribe twoSidedTribe;
    private NearbyUserTribeData twoSidedData;
    private LinearLayout twoSidedTribeStatusLayout = null;

    /**
     * The message whose internet send result networkFinish writes back. sendMessageByInternet sets
     * it, and a successful Bluetooth send clears it.
     */
    private UserMessage internetMessage = null;

    private int prevHeightDiff = 0;

    /**
     * Posted to the UI thread by both storage callbacks because they can run off the main thread,
     * while the rings, RSSI text and tribe rows are views.
     */
    private Runnable nearbyUserRunnable = new Runnable() {

        @Override
        public void run() {
            updateRangeIndicator();
            updateTribes(false);
        }
    };

    /**
     * Runs on every NEARBYUSER change while subscribed. It refreshes the range rings and tribes,
     * then chooses the transport: getInRange needs both the stored in-range flag and a matching
     * scanned device, so a user marked in range but missing from the scan still switches to
     * internet sending.
     */
    private UpdateManager.UpdateCallback onNearbyUserUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long id, UpdateManager.Action action) {
            if (nearbyUser == null) {
                BluetoothConstants.dbLog(BluetoothConstants.L.d, TAG, "nearbyUser found null in onNearbyUserUpdate");
            } else {
                runOnUiThread(nearbyUserRunnable);
                ImageView wifi = null;
                ImageView bluetooth = null;
                ImageButton ice_breaker = null;
                try {
                    wifi = (ImageView) findViewById(R.id.wifi);
                    bluetooth = (ImageView) findViewById(R.id.bluetooth);
                    ice_breaker = (ImageButton) findViewById(R.id.image_shaka);
                } catch (RuntimeException e) {
                    BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "findViewById failed: " + e.getMessage());
                }

                // getInRange also refreshes btInfo as a side effect, so the next Bluetooth send
                // targets the latest scan entry.
                if (getInRange()) {
                    sendByInternet = false;
                    runOnUiThread(setInRange);
                } else {
                    sendByInternet = true;
                    runOnUiThread(setOutOfRange);
                }
            }

        }
    };

    /**
     * Shows the Bluetooth icon and hides the Wi-Fi icon. onCreate makes the same choice directly
     * from the intent's range flag.
     */
    private Runnable setInRange = new Runnable() {
        @Override
        public void run() {
            ImageView wifi = (ImageView) findViewById(R.id.wifi);
            ImageView bluetooth = (ImageView) findViewById(R.id.bluetooth);

            wifi.setVisibility(View.INVISIBLE);
            bluetooth.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Mirror of setInRange: shows the Wi-Fi icon and hides the Bluetooth icon, meaning messages
     * will go through the network task.
     */
    private Runnable setOutOfRange = new Runnable() {
        @Override
        public void run() {
            ImageView wifi = (ImageView) findViewById(R.id.wifi);
            ImageView bluetooth = (ImageView) findViewById(R.id.bluetooth);

            wifi.setVisibility(View.VISIBLE);
            bluetooth.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * UPDATE rebuilds the tribe rows. INSERT loads the new record and shows a banner for it,
     * passing prevName and this activity along. Other actions are ignored.
     */
    private UpdateManager.UpdateCallback onNearbyUserTribeDataUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long id, UpdateManager.Action action) {
            switch (action) {
                case UPDATE:
                    runOnUiThread(nearbyUserRunnable);
                    break;
                case INSERT:
                    NearbyUserTribeData userTribeData = storageManager.findTribeDataById(id);
                    userTribeData.showNotification(toolbar, (LinearLayout) findViewById(R.id.layout_userdetail_notification), userDetail, prevName);
                    break;
            }
        }
    };


    /**
     * Reference to this activity for the anonymous callbacks, where a bare this would mean the
     * callback object; NetworkTask takes it both as context and as delegate.
     */
    final UserDetailActivity userDetail = this;

    /**
     * Message-table dispatcher. UPDATE and INSERT redraw the thread, INTERNET starts the network
     * send for the message stored with that id, and SHAKA sends a greeting from this screen.
     */
    private UpdateManager.UpdateCallback onMessageUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long id, UpdateManager.Action action) {
            if (nearbyUser == null)
                BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "nearbyUser found null in onMessageUpdate");
            else
                switch (action) {
                    // Any insert or change to a message redraws the whole thread, since
                    // updateMessages always rebuilds it from the user's message list.
                    case UPDATE:
                    case INSERT:
                        UserMessage userMessage = storageManager.findMessageById(id);
                        if (userMessage == null)
                            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "userMessage found null in onMessageUpdate");

                        if (!userMessage.getIsImage()) {
                        }

                        updateMessages();
                        break;
                    // Reached through sendMessageByInternet, which raises this action for the
                    // message id; the request therefore starts only while the callback is
                    // subscribed, between onResume and onPause.
                    case INTERNET:
                        userMessage = storageManager.findMessageById(id);
                        if (userMessage == null)
                            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "userMessage found null in onMessageUpdate");

                        // The reply comes back through networkFinish because delegate is this
                        // activity. The arguments are the action code string, the message text and
                        // the peer's handle.
                        NetworkTask netTask = new NetworkTask(userDetail);

                        //Delegate the response to this class
                        netTask.delegate = userDetail;

                        Log.d(TAG, "About to execute ACTION_SEND_MESSAGE");
                        netTask.execute(Integer.toString(6), userMessage.getText(), nearbyUser.getHandle());
                        break;
                    // Lets a SHAKA alert raised for the message table send a greeting through the
                    // same path as the toolbar button.
                    case SHAKA:
                        sendShaka();
                        break;
                }
        }
    };

    @Override
    public void networkFinish(String output) {
        BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Internet message send output: " + output);

        if (internetMessage != null) {
            try {
                JSONObject wrapper = new JSONObject(output);

                if (wrapper.getInt("status") != 200)    // server couldn't receive message
                    internetMessage.setErrorCode(1);
                else
                    internetMessage.setErrorCode(0);

                // Writing to storage raises a USERMESSAGE UPDATE, which redraws the thread through
                // onMessageUpdate while subscribed.
                storageManager.update(internetMessage);

                // Tag method to track internet message result
                FlurryAgent.logEvent("Internet Message failed",
                        FlurryConstants.params("has photo", internetMessage.getIsImage().toString(), "to user",
                                nearbyUser != null ? nearbyUser.getHandle() : "?", "type", "0"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout has to be set before any findViewById below, and the static view fields used
        // by the nested classes are filled from it further down.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.userdetail);

        Intent intent = getIntent();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        storageManager = DBStorageManager.getInstance(this);

        // Lets a notification tap open this screen and dismiss the message notification in the
        // same step.
        if (intent.getBooleanExtra("cancel notification", false)) {
            NotificationService.cancelMessageNotification();
        }

        // Looks the user up by id first and falls back to the handle. When neither matches, the
        // screen closes at once, leaving isOpen and the static view fields as they were.
        Long id = intent.getLongExtra("id", 0);
        String handle = intent.getStringExtra("handle");
        if (id != null) {
            nearbyUser = storageManager.findUserById(id);
        }

        if (nearbyUser == null) {
            nearbyUser = storageManager.findUserByHandle(handle);
            if (nearbyUser == null) {
                finish();
                return;
            }
        }

        BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "Nearby User ID: " + id);
        // The range extra defaults to true, so an intent without it starts in Bluetooth mode;
        // later nearby-user updates may flip the choice.
        boolean inRange = intent.getBooleanExtra("range", true);
        if(inRange)
            sendByInternet = false;
        else
            sendByInternet = true;
        Log.i(TAG, "Send by internet: "+sendByInternet);
        prevName = intent.getStringExtra("prevName");

        // Marks this user as contacted as soon as the screen opens, before any message is sent.
        nearbyUser.setContacted(true);  // mark this user as contacted

        layoutUserDetail = (LinearLayout) findViewById(R.id.linearLayout_userDetail);

        // Set action bar view to our custom layout, and set the title of action bar
        toolbar = setActionBarToView(R.id.toolbar_userDetail);
        toolbar.setTitle(nearbyUser.getUserDetailDisplayName());

        // The greeting button lives inside the toolbar view, so it is looked up there after the
        // toolbar is attached.
        ImageButton shakaButton = (ImageButton) toolbar.findViewById(R.id.image_shaka);
        shakaButton.setColorFilter(Colors.MEDIUM_PURPLE);
        shakaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nearbyUser == null) {
                    BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "nearbyUser found null in shakaButton click listener");
                } else {
                    sendShaka();
                    // Tag method to track ice breaker send
                    FlurryAgent.logEvent("Ice Breaker Send",
                            FlurryConstants.params("to user", nearbyUser.getHandle()));
                }
            }
        });


        textInitials = (TextView) findViewById(R.id.text_userDetail_initials);
        textInitials.setText(nearbyUser.getInitials());

        TextView textIntersections = (TextView) findViewById(R.id.text_userDetail_intersected);

        Date date = nearbyUser.getDiscoveryDate();
        // Age since discovery in milliseconds; a missing discovery date counts as 0 and reads
        // "just now".
        final long elapsed = date == null ? 0 : System.currentTimeMillis() - date.getTime();
        // Picks the largest fitting unit with singular forms below twice the unit, e.g. 1,500 ms
        // gives "1 second", 90,000 ms gives "1 minute", 150,000 ms gives "2 minutes" and
        // 10,000,000 ms gives "2 hours". Division truncates, so 119 s still reads "1 minute".
        String intersectedTime =
                elapsed < 2000 ? "1 second" :
                        elapsed < 60000 ? (elapsed / 1000) + " seconds" :
                                elapsed < 120000 ? "1 minute" :
                                        elapsed < 60 * 60 * 1000 ? (elapsed / 60000) + " minutes" :
                                                elapsed < 2 * 60 * 60 * 1000 ? "1 hour" :
                                                        elapsed < 24 * 60 * 60 * 1000 ? (elapsed / (60 * 60 * 1000)) + " hours" :
                                                                elapsed < 2 * 24 * 60 * 60 * 1000 ? "1 day" :
                                                                        (elapsed / (24 * 60 * 60 * 1000)) + " days";

        // Anything under one second overrides the computed text, so 0 and 999 ms both give "just
        // now"; every other value gets "ago" appended.
        intersectedTime = elapsed < 1000 ? "just now" : intersectedTime + " ago";

        textIntersections.setText("Intersected " + intersectedTime);
        imageView = (ImageView) findViewById(R.id.userdetail_image_proximity);

        Drawable drawable = getDrawable(R.drawable.layer_userdetail_range);
        imageView.setImageDrawable(drawable);

        sendMessageLayout = (LinearLayout) findViewById(R.id.layout_send_message);
        // The compose area starts hidden, and onButtonMessageClick reveals it.
        sendMessageLayout.setVisibility(LinearLayout.GONE);

        relativeLayout = findViewById(R.id.relativeLayout_userDetail);
        messagesScroll = (ScrollView) findViewById(R.id.scroll_messages);
        buttonbar = findViewById(R.id.layout_userdetail_buttonbar);
        userTribesScroll = findViewById(R.id.scroll_user_tribes);
        // The help button follows a global visibility setting shared with other screens.
        findViewById(R.id.button_userDetailHelp).setVisibility(DBStorageManager.helpButtonVisibility);

        editText = (EditText) findViewById(R.id.edit_chat);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // While the chat box has focus the send button shows its outline image and the
                // help button is hidden; losing focus restores the solid image and the global help
                // visibility.
                if(hasFocus)
                    ((ImageButton) findViewById(R.id.userdetail_send_message)).setImageResource(R.drawable.btn_chat);
                else
                    ((ImageButton) findViewById(R.id.userdetail_send_message)).setImageResource(R.drawable.btn_chat_solid);

                findViewById(R.id.button_userDetailHelp).setVisibility(hasFocus ? View.GONE : DBStorageManager.helpButtonVisibility);
            }
        });

        userImage = (WavatarButton) findViewById(R.id.userdetail_user_image);
        // Clears any seed first, so a contact photo shown below is not replaced by a generated
        // avatar.
        userImage.setSeed(null);

        byte[] contactImage = null;
        contact = nearbyUser.getContact();
        if (contact != null) {
            contactImage = contact.getImageData();
            if (contactImage != null) {
                Bitmap bitmap = ImageManager.ConvertToImage(contactImage);
                if (bitmap != null) {
                    userImage.setImageBitmap(bitmap);
                    userImage.setVisibility(View.VISIBLE);
                }
            }
        }
        if (contactImage == null) {
            // Without a contact photo the avatar seed joins both handles after their first three
            // characters, current user first, so each pair of users gets its own generated
            // picture.
            userImage.setSeed(storageManager.currentUser.getHandle().substring(3) + nearbyUser.getHandle().substring(3));
        }

        updateRangeIndicator();

        // Tag method to track that user opened detail view
        FlurryAgent.logEvent("User Detail Visited",
                FlurryConstants.params("User Tapped", nearbyUser.getHandle()));

        ImageView bluetooth = (ImageView) findViewById(R.id.bluetooth);
        ImageView wifi = (ImageView) findViewById(R.id.wifi);

        // Sets the transport icons from the intent's range flag until the first nearby-user update
        // decides again.
        if (sendByInternet) {
            wifi.setVisibility(View.VISIBLE);
            bluetooth.setVisibility(View.INVISIBLE);
        }
        else
        {
            wifi.setVisibility(View.INVISIBLE);
            bluetooth.setVisibility(View.VISIBLE);
        }

        // isOpen becomes true only here, after the user was found and the views were wired.
        isOpen = true;
        // Restarts the GATT server each time this screen opens; any failure is printed and the
        // screen stays open.
        try{
            BluetoothController.btUtility.stopGattServer();
            BluetoothController.btUtility.startGattServer();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a greeting to the current peer. It is stored as a message sent by the current user and
     * then routed the same way as typed text: through the internet path when forced or when
     * sendByInternet is set, otherwise over Bluetooth.
     */
    public void sendShaka() {
        String msg = "Hi!";
        // With numbered greetings on, the text is just the running counter and the calling thread
        // sleeps for the configured delay before sending, e.g. a third numbered greeting sends
        // "3".
        if (DBStorageManager.shakaNumbers) {
            shakaNumber += 1;
            msg = shakaNumber.toString();

            BluetoothConstants.sleep(BluetoothConstants.DELAY_BEFORE_SHAKA);
        } else {
            // nextInt(12) gives 0 to 11. Values 1 to 11 pick their own phrase and 0 falls to the
            // default "Hi!", so each of the twelve texts has the same chance.
            int shakaNumberRandom = new Random().nextInt(12);

            switch (shakaNumberRandom) {
                default:
                    msg = "Hi!";
                    break;
                case 1:
                    msg = "Howzit?";
                    break;
                case 2:
                    msg = "Cheers!";
                    break;
                case 3:
                    msg = "What's up?";
                    break;
                case 4:
                    msg = "Hola";
                    break;
                case 5:
                    msg = "G'day!";
                    break;
                case 6:
                    msg = "Howdy!";
                    break;
                case 7:
                    msg = "Sup homie?";
                    break;
                case 8:
                    msg = "How's it going?";
                    break;
                case 9:
                    msg = "Yo!";
                    break;
                case 10:
                    msg = "Hey!";
                    break;
                case 11:
                    msg = "Greetings!";
                    break;
            }
        }
        // The stored type follows getInRange, which may differ from the route chosen below,
        // because forceInternetMessaging and sendByInternet decide the actual sending path.
        UserMessage userMessage = storageManager.addUserMessage(nearbyUser, msg, true, false,
                getInRange() ? UserMessage.TYPE_BLUETOOTH : UserMessage.TYPE_INTERNET);

        // Nothing is sent when storage returns no message.
        if (userMessage != null)
            if(DBStorageManager.forceInternetMessaging || sendByInternet)
                sendMessageByInternet(userMessage);
            else
                sendMessage(userMessage);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds both lists on every resume, then subscribes so later changes arrive as callbacks;
     * these subscriptions pair with the unsubscriptions in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateMessages();
        updateTribes(true);

        storageManager.subscribeTo(UpdateManager.Table.NEARBYUSER, onNearbyUserUpdate);
        storageManager.subscribeTo(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
        storageManager.subscribeTo(UpdateManager.Table.USERMESSAGE, onMessageUpdate);

        if (nearbyUser == null) {
            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "nearbyUser found null in onResume");
        } else {
            // Reapplies the title and the contact photo so a name or photo changed while this
            // screen was hidden shows up; when a photo is found the initials are hidden behind it.
            if (toolbar != null) toolbar.setTitle(nearbyUser.getUserDetailDisplayName());
            contact = nearbyUser.getContact();
            if (contact != null) {
                byte[] contactImage = contact.getImageData();
                if (contactImage != null) {
                    Bitmap bitmap = ImageManager.ConvertToImage(contactImage);
                    if (bitmap != null) {
                        userImage.setImageBitmap(bitmap);
                        userImage.setVisibility(View.VISIBLE);
                        textInitials.setVisibility(View.INVISIBLE);
                    }
                }
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        storageManager.unsubscribeFrom(UpdateManager.Table.NEARBYUSER, onNearbyUserUpdate);
        storageManager.unsubscribeFrom(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
        storageManager.unsubscribeFrom(UpdateManager.Table.USERMESSAGE, onMessageUpdate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A screen that closes after another person's screen opened (the in-app banner finishes
        // this one and opens that one) leaves the shared fields to the newer screen.
        if (relativeLayout == findViewById(R.id.relativeLayout_userDetail)) {
            nearbyUser = null;
            isOpen = false;
        }
    }

    /**
     * Rebuilds the whole thread on the UI thread from the user's message list each time it is
     * called. Any exception inside, including a missing user, is printed and leaves the thread as
     * it is.
     */
    private void updateMessages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final LinearLayout messagesLayout = (LinearLayout) findViewById(R.id.layout_messages);
                    messagesLayout.removeAllViews();

                    boolean userPosted = false; // user has just posted
                    boolean nearbyUserPosted = false;   // someone else has just posted on this thread
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // show messages in reverse so we can add to the top of the layout instead of bottom
                    for (int i = nearbyUser.getMessages().size() - 1; i >= 0; --i) {
                        final UserMessage userMessage = nearbyUser.getMessages().get(i);

                        final boolean sentByCurrentUser = userMessage.getSentByCurrentUser();
                        final Integer errorCode = userMessage.getErrorCode();

                        RelativeLayout messageLayout = (RelativeLayout) inflater.inflate(userMessage.getIsImage()
                                        ? R.layout.userdetail_photo
                                        : R.layout.userdetail_message,
                                messagesLayout, false);

                        // chat bubble with message and background
                        LinearLayout chatbubbleLayout = (LinearLayout) messageLayout.findViewById(R.id.layout_chatbubble);

                        if (userMessage.getImageData() == null) {    // the message doesn't have an image attached
                            // Bubble shape level: walking from newest to oldest, the newest
                            // message of the current user gets level 1 and older ones 0, the
                            // peer's newest gets 3 and older ones 2. E.g. for A (me), B (peer), C
                            // (me), oldest first, C is 1, B is 3 and A is 0.
                            chatbubbleLayout.getBackground().setLevel(sentByCurrentUser ? (userPosted ? 0 : 1) : (nearbyUserPosted ? 2 : 3));
                            chatbubbleLayout.getBackground().setColorFilter(
                                    sentByCurrentUser
                                            ? Colors.DARK_PURPLE
                                            : Colors.LIGHT_PURPLE,
                                    PorterDuff.Mode.SRC_IN);
                            ((TextView) chatbubbleLayout.getChildAt(0)).setText(userMessage.getText());
                        }

                        // timestamp under chatbubble
                        LinearLayout messageTimeLayout = (LinearLayout) messageLayout.findViewById(R.id.layout_messageTime);
                        RelativeLayout.LayoutParams mtlLp = (RelativeLayout.LayoutParams) messageTimeLayout.getLayoutParams();

                        if (sentByCurrentUser) {    // on the left of message
                            mtlLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        } else {    // if message was sent by someone else
                            mtlLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        }
                        messageTimeLayout.setLayoutParams(mtlLp);

                        TextView dateTextView = (TextView) messageTimeLayout.getChildAt(0);
                        // Date.toString starts with day name, month and day of month, so
                        // characters 11 to 15 are the hour and minute, e.g. "14:07".
                        dateTextView.setText(userMessage.getDate().toString().substring(11, 16));

                        // chat bubble with message and error image
                        LinearLayout chatandfailLayout = (LinearLayout) messageLayout.findViewById(R.id.layout_chatandfail);
                        RelativeLayout.LayoutParams cafLp = (RelativeLayout.LayoutParams) chatandfailLayout.getLayoutParams();

                        if (sentByCurrentUser) {    // on the right of message
                            cafLp.addRule(RelativeLayout.RIGHT_OF, R.id.layout_messageTime);
                            chatandfailLayout.setGravity(Gravity.RIGHT);
                            // Only the current user's messages with error code 1 get a resend
                            // path; both the fail icon and the bubble open the retry dialog.
                            if (errorCode != null && errorCode == 1) {
                                ImageButton messageFailButton = (ImageButton) messageLayout.findViewById(R.id.image_messagefail);
                                messageFailButton.setVisibility(View.VISIBLE);
                                messageFailButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onResendClick(v, userMessage);
                                    }
                                });

                                LinearLayout resendTextButton = (LinearLayout) messageLayout.findViewById(R.id.layout_chatbubble);
                                resendTextButton.setClickable(true);
                                resendTextButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onResendClick(v, userMessage);
                                    }
                                });

                                cafLp.addRule(RelativeLayout.LEFT_OF, R.id.image_messagefail);  // move chat bubble left
                            } else {
                                cafLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);  // move chat bubble right
                            }
                        } else {    // if message was sent by someone else
                            cafLp.addRule(RelativeLayout.LEFT_OF, R.id.layout_messageTime);
                            cafLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        }
                        chatandfailLayout.setLayoutParams(cafLp);


                        // Inserting at index 0 while walking backwards leaves the oldest message
                        // on top and the newest at the bottom.
                        messagesLayout.addView(messageLayout, 0);

                        if (sentByCurrentUser) {
                            userPosted = true;
                        } else {
                            nearbyUserPosted = true;
                        }
                    }

                    messagesLayout.invalidate();
                    // Viewing the thread clears the unread count for this user.
                    nearbyUser.setMessagesUnreadCount(0);
                    messagesScroll.invalidate();

                    // Asks the scroll view to bring the last, newest message into view.
                    messagesScroll.requestChildFocus(null, messagesLayout.getChildAt(messagesLayout.getChildCount() - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The dialog's positive button is labelled Cancel and only closes it. Retry marks the message
     * as resent and sends it over Bluetooth again; if that attempt fails, the failure callback in
     * sendMessage hands the message to the internet path instead of marking it failed.
     */
    public void onResendClick(View v, final UserMessage userMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        userMessage.resent = true;
                        sendMessage(userMessage);
                        dialog.cancel();

                        // Tag method to track message resend
                        FlurryAgent.logEvent("Message retried",
                                FlurryConstants.params("has photo", userMessage.getIsImage().toString(), "to user",
                                        nearbyUser.getHandle(), "type", "0"));
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Rebuilds the tribe rows from the user's tribes, sorted with the main screen's comparator,
     * each with icon, name, first status and a like button. The rebuild flag does not change what
     * is drawn.
     */
    private void updateTribes(final boolean rebuild) {

        if (nearbyUser != null) {

            List<NearbyUserTribeData> tribeDataList = nearbyUser.getUserTribeData();
            List<Tribe> tribes = nearbyUser.getTribes();
            LinearLayout tribesLayout = (LinearLayout) findViewById(R.id.linearLayout_user_tribes);

            tribesLayout.removeAllViews();

            // Sorting happens on each rebuild, so row order follows the comparator and not the
            // order the tribes were stored in.
            Collections.sort(tribes, MainActivity.tribeComparator);

            for (int i = 0; i < tribes.size(); ++i) {
                final Tribe tribe = tribes.get(i);

                final LinearLayout tribeLayout = (LinearLayout) inflater.inflate(R.layout.userdetail_tribe, tribesLayout, false);
                tribesLayout.addView(tribeLayout);

                ImageView tribeView = (ImageView) tribeLayout.findViewById(R.id.image_userTribe);

                tribe.setViewDrawableToIcon(tribeView, nearbyUser.isGhost());

                TextView textView = (TextView) tribeLayout.findViewById(R.id.text_userTribe_name);
                textView.setText(tribe.getName());

                TextView textStatus = (TextView) tribeLayout.findViewById(R.id.text_userTribe_status);

                String status;
                NearbyUserTribeData likeData = null;

                // Finds the data for this tribe by tribe id. Only the first status entry is
                // shown, and only when it is not empty, so otherwise the layout's default text
                // stays.
                for(NearbyUserTribeData tribeData: tribeDataList){
                    if(tribe.getId().equals(tribeData.getTribeId())){
                        likeData = tribeData;
                        if (tribeData != null && tribeData.getStatusArray() != null) {
                            if((status = tribeData.getStatusAtIndex(0)) != null && status.length() > 0) {
                                textStatus.setText(status);
                            }
                        }
                        break;
                    }
                }


                ImageButton likeButton = (ImageButton) tribeLayout.findViewById(R.id.image_like);
                // A red heart means this user's data for the tribe is already liked by the current
                // user; tribes without matching data show gray and carry a null tag.
                likeButton.setImageResource(likeData != null && likeData.getIsLikedByCurrentUser() ? R.drawable.heartred : R.drawable.heartgray);
                likeButton.setTag(likeData);
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NearbyUserTribeData tribeData = (NearbyUserTribeData) v.getTag();
                        // A like is sent at most once per drawn row: the flag is set and the
                        // button disabled before sending. The row data is written to storage only
                        // in the Bluetooth success callback, so a failed send leaves the flag set
                        // in memory only.
                        if (tribeData != null && !tribeData.getIsLikedByCurrentUser()) {
                            tribeData.setIsLikedByCurrentUser(true);
                            ((ImageView) v).setImageResource(R.drawable.heartred);
                            v.setClickable(false);
                            like(tribeData);
                        }
                    }
                });
            }
        }
    }


    /**
     * Colors the proximity rings from the stored proximity value and shows the raw RSSI number.
     * Proximity 0 leaves only the close ring in color, 1 the close and medium rings, and 2 or 3
     * all three; other values leave the filters as they were.
     */
    private void updateRangeIndicator() {
        if (nearbyUser != null) {
            ImageView ringClose = (ImageView) findViewById(R.id.close);
            ImageView ringMed = (ImageView) findViewById(R.id.medium);
            ImageView ringFar = (ImageView) findViewById(R.id.far);

            switch (nearbyUser.getProximity()) {
                case 0:
                    ringClose.setColorFilter(null);
                    ringMed.setColorFilter(Colors.MEDIUM_GRAY, PorterDuff.Mode.SRC_IN);
                    ringFar.setColorFilter(Colors.MEDIUM_GRAY, PorterDuff.Mode.SRC_IN);
                    break;
                case 1:
                    ringClose.setColorFilter(null);
                    ringMed.setColorFilter(null);
                    ringFar.setColorFilter(Colors.MEDIUM_GRAY, PorterDuff.Mode.SRC_IN);
                    break;
                case 2:
                    ringClose.setColorFilter(null);
                    ringMed.setColorFilter(null);
                    ringFar.setColorFilter(null);
                case 3:
                    ringClose.setColorFilter(null);
                    ringMed.setColorFilter(null);
                    ringFar.setColorFilter(null);
                    break;
            }

            buttonbar.invalidate();
            imageView.invalidate();

            TextView textRssi = (TextView) findViewById(R.id.text_rssi);
            // The RSSI is shown as a plain number, e.g. -67, with no unit.
            textRssi.setText(String.valueOf(nearbyUser.getRssi()));

            textRssi.invalidate();
        }
    }

    /**
     * True only when the stored user is marked in range and a matching device is in the current
     * scan results; the scan lookup also refreshes btInfo.
     */
    private boolean getInRange() {
        return nearbyUser != null && nearbyUser.getInRange() && updateDevice();
    }

    /**
     * Bluetooth send of a stored message. It first needs a scanned device for the peer; without
     * one it returns before the animation and leaves the stored message untouched. Otherwise it
     * builds a JSON payload with the sender's handle, a "message" write type and either the text
     * or the image id, and wraps it in a task whose callbacks update the stored message and end
     * the animation.
     */
    private void sendMessage(final UserMessage userMessage) {
        if (!updateDevice()) {
            return;
        }

        // Starts the rotating rings; endAnimation in either callback stops them, and otherwise
        // they stop once their repeat count runs out.
        startAnimation();

        if (nearbyUser == null) {
            BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "NearbyUser with ID: " + userMessage.getNearbyUserId() + " not found");
        } else {
            BluetoothConstants.dbLog(BluetoothConstants.L.i, TAG, "Sending message: " +
                    "\"" + userMessage.getText() + "\" to User: " + nearbyUser.getHandle());
            JSONObject data = new JSONObject();
            try {
                data.put("handle", BluetoothActivity.btController.currentUserHandle);
                data.put("write", "message");

                // if message has image
                if (userMessage.getIsImage()) {
                    data.put("image_id", userMessage.getId());
                } else {
                    data.put("message", userMessage.getText());
                }

                // On success the message is marked sent with error code 0 and stored, which
                // redraws the thread through the update callback. On failure a retried message
                // moves to the internet path, while a first attempt gets error code 1 so the
                // redraw shows the resend button.
                BluetoothController.Task task = new BluetoothController.Task(btInfo, data, 1, new BluetoothLeService.DataSentCallback() {
                    @Override
                    public void onSuccess() {
                        endAnimation(true);

                        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Message sent successfully!");

                        userMessage.setHasBeenSent(true);

                        userMessage.setErrorCode(0);
                        storageManager.update(userMessage);

                        userMessage.resent = false;
                        internetMessage = null;

                        // Tag method to track that message was successful send
                        FlurryAgent.logEvent("Message send successful",
                                FlurryConstants.params("has photo", userMessage.getIsImage().toString(), "to user",
                                        nearbyUser != null ? nearbyUser.getHandle() : "?", "type", "0"));
                    }

                    @Override
                    public void onFailure() {
                        if (userMessage.resent) {
                            sendMessageByInternet(userMessage);
                            userMessage.resent = false;
                        } else {
                            endAnimation(false);

                            BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Message sending failure!");

                            userMessage.setErrorCode(1);
                            storageManager.update(userMessage);

                            // Tag method to track that message send failed
                            FlurryAgent.logEvent("Message failed",
                                    FlurryConstants.params("has photo", userMessage.getIsImage().toString(), "to user",
                                            nearbyUser != null ? nearbyUser.getHandle() : "?", "type", "0"));
                        }
                    }
                });

                // The data goes out when advertising mode is on and the peer is not iOS, or when
                // the task's service is available. Otherwise it waits on deck for the service, or
                // fails at once when it is not on deck.
                if ((DBStorageManager.advertiseMessages && !nearbyUser.getIsIOS()) || BluetoothController.serviceAvailable(task)) {
                    BluetoothActivity.btController.sendUserData(task);
                } else if (BluetoothLeService.taskOnDeck != task) {
                    task.callback.onFailure();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Tag method to log message sent
            FlurryAgent.logEvent("Text Message Sent",
                    FlurryConstants.params("to user", nearbyUser.getHandle()));
        }
    }

    /**
     * Does not send anything itself: it records the message for networkFinish and raises an
     * INTERNET update, which onMessageUpdate turns into the network request.
     */
    private void sendMessageByInternet(UserMessage userMessage) {
        internetMessage = userMessage;
        storageManager.alertUpdate(UpdateManager.Table.USERMESSAGE, userMessage.getId(), UpdateManager.Action.INTERNET);
    }

    /**
     * Sends a like for one tribe of the peer over Bluetooth. Without a scanned device for the peer
     * nothing is sent or logged. The task goes out only when advertising mode is on or its service
     * is available; otherwise nothing happens and no failure callback runs.
     */
    public void like(NearbyUserTribeData tribeData) {
        if (updateDevice()) {
            JSONObject data = new JSONObject();
            try {
                data.put("handle", BluetoothActivity.btController.currentUserHandle);
                data.put("write", "like");
                data.put("uuid", tribeData.getTribe().getUuidString());

                final NearbyUserTribeData nearbyUserTribeData = tribeData;
                // On success the tribe data, already flagged as liked by the click handler, is
                // written to storage; a failure is only logged.
                BluetoothController.Task task = new BluetoothController.Task(btInfo, data, 1, new BluetoothLeService.DataSentCallback() {
                    @Override
                    public void onSuccess() {
                        BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "Like sent successfully!");
                        storageManager.update(nearbyUserTribeData);
                    }

                    @Override
                    public void onFailure() {
                        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Like sending failure!");
                    }
                });

                if (DBStorageManager.advertiseMessages || BluetoothController.serviceAvailable(task))
                    BluetoothActivity.btController.sendUserData(task);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Tag method to log like pressed
            FlurryAgent.logEvent("Like Pressed",
                    FlurryConstants.params("For User", nearbyUser.getHandle(), "For Tribe",
                            tribeData.getName()));
        }
    }

    /**
     * Looks for the peer among the scanned devices by comparing each entry's local name with the
     * peer's handle, skipping entries without a device. The first match becomes btInfo and the
     * method returns true; with no match btInfo keeps its previous value and false is returned.
     */
    private boolean updateDevice() {
        if (nearbyUser != null) {
            for (BluetoothController.BTInfo i : BluetoothActivity.btController.getScannedDevices().values()) {
                if (i != null && i.localName.equals(nearbyUser.getHandle()) && i.device != null) {
                    btInfo = i;
                    return true;
                }
            }

            BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "No Info Found for User: " + nearbyUser.getHandle());
            return false;
        } else {
            BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "nearbyUser found null in updateDevice");
            return false;
        }
    }

    /**
     * Spins the three proximity rings about their centers on the UI thread. Each RotateAnimation
     * covers one full turn of 360 degrees in 2,000 ms and repeats 15 times, so a ring spins for up
     * to 16 turns, 32 seconds, unless endAnimation clears it first.
     */
    public void startAnimation() {
        runOnUiThread(new Runnable() {
            public void run() {
                Animation androidRanger = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
                androidRanger.setDuration(2000);
                androidRanger.setRepeatCount(15);

                final Animation rotateRight = new RotateAnimation(-10, 350,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotateRight.setInterpolator(new LinearInterpolator());
                rotateRight.setRepeatCount(15);
                rotateRight.setDuration(2000);

                final Animation rotateLeft = new RotateAnimation(350, -10,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotateLeft.setInterpolator(new LinearInterpolator());
                rotateLeft.setRepeatCount(15);
                rotateLeft.setDuration(2000);

                final ImageView ring5 = (ImageView) findViewById(R.id.close);
                final ImageView ring10 = (ImageView) findViewById(R.id.medium);
                final ImageView ring15 = (ImageView) findViewById(R.id.far);
                final ImageView bt = (ImageView) findViewById(R.id.bluetooth);
                final ImageView text = (ImageView) findViewById(R.id.background);
                final ImageButton im = (ImageButton) findViewById(R.id.userdetail_image_proximity);

                // The outer and inner rings share the clockwise animation and the middle ring
                // turns the other way.
                ring15.startAnimation(rotateRight);
                ring10.startAnimation(rotateLeft);
                ring5.startAnimation(rotateRight);
            }
        });
    }

    /**
     * Ends the send animation on the UI thread. It sets the status label to a bold purple SENT or
     * a red FAILED, stops the rings, redraws their range colors, then runs two chains: the
     * Bluetooth icon fades out over 800 ms and fades back in over 900 ms after a 300 ms offset,
     * while the label fades in over 900 ms after 200 ms and then fades out over 800 ms and is
     * hidden.
     */
    public void endAnimation(final boolean sendSuccessful) {
        runOnUiThread(new Runnable() {
            public void run() {
                final ImageView ring5 = (ImageView) findViewById(R.id.close);
                final ImageView ring10 = (ImageView) findViewById(R.id.medium);
                final ImageView ring15 = (ImageView) findViewById(R.id.far);
                final ImageView bt = (ImageView) findViewById(R.id.bluetooth);
                final ImageView text = (ImageView) findViewById(R.id.background);
                final ImageButton im = (ImageButton) findViewById(R.id.userdetail_image_proximity);
                final TextView msgSent = (TextView) findViewById(R.id.msgSent);
                msgSent.setTypeface(null, Typeface.BOLD);
                msgSent.setText(sendSuccessful ? "SENT" : "FAILED");
                msgSent.setTextColor(sendSuccessful ? Colors.LIGHT_PURPLE : Colors.ERROR_RED);


                ring5.clearAnimation();
                ring10.clearAnimation();
                ring15.clearAnimation();

                // Clearing the rotations alone would leave the old filters, so the range colors
                // are applied again for the current proximity.
                updateRangeIndicator();

                final Animation fadeOut = new AlphaAnimation(1, 0);  // Fade from opaque to transparent
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setDuration(800);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bt.setVisibility(View.INVISIBLE);

                        Animation fadeIn = new AlphaAnimation(0, 1);   // Fade from transparent to opaque
                        fadeIn.setInterpolator(new AccelerateInterpolator());
                        fadeIn.setDuration(900);
                        fadeIn.setStartOffset(300);

                        bt.setVisibility(View.INVISIBLE);
                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Makes the icon visible again only after the fade-in ends, since
                                // it was set invisible when the fade-out finished.
                                bt.setVisibility(View.VISIBLE);
                            }
                        });
                        bt.startAnimation(fadeIn);
                    }
                });

                final Animation fadeInText = new AlphaAnimation(0, 1);   // Fade from transparent to opaque
                fadeInText.setInterpolator(new AccelerateInterpolator());
                fadeInText.setDuration(900);
                fadeInText.setStartOffset(200);
                fadeInText.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        msgSent.setVisibility(View.INVISIBLE);
                        msgSent.setVisibility(View.VISIBLE);

                        Animation fadeOutText = new AlphaAnimation(1, 0);
                        fadeOutText.setInterpolator(new AccelerateInterpolator());
                        fadeOutText.setDuration(800);
                        fadeOutText.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The label ends hidden, so it shows only during the fade sequence
                                // after each send.
                                msgSent.setVisibility(View.INVISIBLE);
                            }
                        });

                        msgSent.startAnimation(fadeOutText);
                    }
                });

                bt.startAnimation(fadeOut);
                msgSent.startAnimation(fadeInText);
            }
        });
    }

    /**
     * Returns the activity itself, used as the context for loading the rotate animation.
     */
    public Context getContext() {
        return this;
    }

    public void onUserInfoClick(View v) {
        if (nearbyUser != null) {
            // Tag method to log user info pressed
            FlurryAgent.logEvent("Edit User Pressed",
                    FlurryConstants.params("nearby user", nearbyUser.getHandle()));

            // Passes only the user id; the info screen looks the user up on its own.
            Intent intent = new Intent(this, UserInfoActivity.class);
            intent.putExtra("id", nearbyUser.getId());
            startActivity(intent);
        }
    }

    public void onButtonMessageClick(View v) {
        // show sending message layout, or hide the keyboard if it is already open
        if (editText.hasFocus()) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
            // Moving focus to the button bar clears the chat box's focus, so the edit text's
            // clearFocus override hides the compose area and shows the tribes again.
            findViewById(R.id.layout_userdetail_buttonbar).requestFocus();
        } else {
            userTribesScroll.setVisibility(View.GONE);
            sendMessageLayout.setVisibility(View.VISIBLE);
            editText.requestFocus();
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
            relativeLayout.requestLayout();
        }
    }

    /**
     * Sends the typed text with the same storage and routing steps as sendShaka. An empty box does
     * nothing at all, so the compose area and keyboard stay as they are.
     */
    public void onButtonSendClick(View v) {
        if (editText.length() > 0) {
            UserMessage userMessage = storageManager.addUserMessage(nearbyUser, editText.getText().toString(), true, false, getInRange() ? UserMessage.TYPE_BLUETOOTH : UserMessage.TYPE_INTERNET);
            if (userMessage != null)
                if(DBStorageManager.forceInternetMessaging || sendByInternet)
                    sendMessageByInternet(userMessage);
                else
                    sendMessage(userMessage);
            sendMessageLayout.setVisibility(LinearLayout.GONE);
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // Scrolls to the bottom, where updateMessages places the newest message.
            messagesScroll.fullScroll(View.FOCUS_DOWN);
            editText.setText("");   // not so necessary because it is cleared on focus off
            relativeLayout.requestLayout();
        }
    }

    /**
     * Only shows a notice and logs the tap; no image is chosen or sent.
     */
    public void onButtonPhotoClick(View v) {
        Toast.makeText(this, "Image sending feature not yet available.", Toast.LENGTH_SHORT).show();

        // Tag method to track photo button pressed
        FlurryAgent.logEvent("Photo button pressed",
                FlurryConstants.params("to user", nearbyUser.getHandle()));
    }

    /**
     * Opens the help screen with the key that selects the user-detail help content.
     */
    public void onUserDetailHelpClick(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra(HelpActivity.KEY_HELP_FOR, HelpActivity.HELP_FOR_USERDETAIL);

        startActivity(intent);

    }

    /**
     * Chat box that resets the compose area when it loses focus. It reaches the tribes list and
     * messages scroll through the static fields, so it works only after onCreate has set them.
     */
    public static class UserDetailEditText extends ClearFocusEditText {
        public UserDetailEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Points the next downward focus at the chat box itself.
            setNextFocusDownId(R.id.edit_chat);
        }

        @Override
        public void clearFocus() {
            super.clearFocus();
            // hide the send message layout and show the tribes again
            ((View) getParent()).setVisibility(View.GONE);
            setText("");
            // Shows the tribes list again and scrolls the thread to its newest message.
            userTribesScroll.setVisibility(View.VISIBLE);
            messagesScroll.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Scroll view that resizes the tribes list while the user overscrolls it, through the static
     * tribes-list field set in onCreate.
     */
    public static class ScrollUserDetail extends ScrollView {
        public ScrollUserDetail(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                       int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // resize the tribes list while overscrolling, kept between 500 and 1000
            ViewGroup.LayoutParams layoutParams = userTribesScroll.getLayoutParams();
            // The bound check uses the full delta but the resize adds only half of it, e.g. height
            // 700 and deltaY 40 gives 720, while height 480 with deltaY 10 is clamped to 500 and
            // height 990 with deltaY 20 becomes 1000.
            if (layoutParams.height + deltaY < 500) {
                layoutParams.height = 500;
            } else if (layoutParams.height + deltaY > 1000) {
                layoutParams.height = 1000;
            } else {
                layoutParams.height += deltaY / 2;
            }
            userTribesScroll.setLayoutParams(layoutParams);
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

}
