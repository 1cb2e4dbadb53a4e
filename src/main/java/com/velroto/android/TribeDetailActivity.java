/*
 * Shows one tribe, found by the "uuid" extra, and lets the user edit its status text, status
 * image, activation, discovery alert, identity sharing and chosen side. Every change is written
 * through the shared DBStorageManager. The status field is saved from several hooks: focus loss,
 * key events, pre-IME keys and onStop. All of them go through one method, which writes only when
 * the text differs from stored status 0. When forceInviteTribes is set, activation is held back
 * until the user has invited someone, and a successful Branch share or an App Invite result
 * records hasInvited. While resumed, the screen subscribes to inserts of nearby-user tribe data
 * and messages to show notifications, and it unsubscribes in onStop.
 */
package com.velroto.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.velroto.android.appdata.FlurryConstants;
import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.Colors;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.ImageManager;
import com.velroto.android.utilities.UpdateManager;

import greendao.CurrentUserTribeData;
import greendao.Tribe;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.util.Calendar;

//Lets the user view and edit the settings and status of a particular tribe
public class TribeDetailActivity extends ZokuActivity {

    private Toolbar toolbar;
    private LinearLayout layoutTribeDetail;
    private LinearLayout statusLayout;
    /**
     * The current user's per-tribe data (status, status image, identity sharing, invite flag). It
     * can be null, and most uses check for that first.
     */
    private CurrentUserTribeData tribeData;
    /**
     * The status field. Its text is what updateTribeStatusInDB compares against stored status 0
     * and saves.
     */
    private ClearFocusEditText editText;
    private Tribe tribe;
    public final static String INVITE_KEY = "launch_invite";

    /**
     * Must stay distinct from ImageManager.RESULT_LOAD_IMAGE, the image result code checked in onActivityResult.
     */
    public static final int INVITE_REQUEST_CODE = 723;

    //Status image
    private byte[] image_byte;

    /**
     * Set in onCreate. Every read and write of tribe, tribe data and contact records here goes
     * through this instance.
     */
    DBStorageManager storageManager;

    /**
     * Loads the tribe, fills every control from stored values, wires the status field's save hooks
     * and may open the invite prompt straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribedetail);

        storageManager = DBStorageManager.getInstance(this);
        Intent intent = getIntent();
        // The tribe must exist for the given uuid, because the following lines dereference it
        // without a check.
        tribe = storageManager.findTribeByUuid(intent.getStringExtra("uuid"));
        // The tribe data may be null. The checkbox, status image, status text and invite prompt
        // below each handle that case.
        tribeData = tribe.getCurrentUserTribeData();

        layoutTribeDetail = (LinearLayout) findViewById(R.id.linearLayout_tribeDetail);
        toolbar = setActionBarToView(R.id.toolbar_tribeDetail);

        //Sets the check box to the current tribe's enable option
        ((CheckBox)findViewById(R.id.check_activate)).setChecked(tribe.getEnable());

        ((CheckBox)findViewById(R.id.check_alert_on_discovery)).setChecked(tribe.getAlert());

        ((CheckBox)findViewById(R.id.check_share_identity)).setChecked(tribeData != null && tribeData.getShareIdentity());

        //Layout holding the current status
        statusLayout = (LinearLayout) findViewById(R.id.linearLayout_tribeStatus);

        //Sets the image icon
        ImageView imageTribe = (ImageView) findViewById(R.id.image_tribe);
        // If ConvertToImage yields no bitmap, the layout's default icon stays in place.
        Bitmap bitmap = ImageManager.ConvertToImage(tribe.getIconData());
        if (bitmap != null) {
            imageTribe.setImageBitmap(bitmap);
        }

        //If the tribe data exist and it has an image then retrieve it
        if (tribeData != null && tribeData.getImageData() != null) {
            //Sets the image icon
            ImageButton statusImage = (ImageButton) findViewById(R.id.status_image);

            Bitmap statusBitmap = ImageManager.ConvertToImage(tribeData.getImageData());
            if (statusBitmap != null) {
                statusImage.setImageBitmap(statusBitmap);
            }
        }
        //Sets tribe name
        TextView textTribe = (TextView) findViewById(R.id.text_tribe);
        textTribe.setText(tribe.getName());

        // The status field is looked up inside the status layout rather than the whole window.
        editText = (ClearFocusEditText) statusLayout.findViewById(R.id.editText_status);
        // Turning off horizontal scrolling lets a long status wrap onto further lines instead of
        // scrolling sideways.
        editText.setHorizontallyScrolling(false);

        String status_suggestion = tribe.getStatusSuggestion();
        if(status_suggestion != null){
            editText.setHint(status_suggestion);
        }

        Log.i("TDA","CurrentTribeData: " + (tribeData==null ? "null" : tribeData.toString()));

        // Index 0 holds the current status. Without tribe data the field starts empty, and a null
        // stored status leaves the field as laid out.
        String status = tribeData==null ? "" : tribeData.getStatusAtIndex(0);
        // Check to see if the tribe has any status
        if(status != null) {
            editText.setText(status);
        } else {
            Log.e("TribeDetailActivity","status found null");
        }

        // Make the edit text for the current status clear of default text when pressed
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the field. Losing focus stores the text as status 0. The help
                // button is hidden while editing and restored to the global setting afterwards.
                if(hasFocus) {
                    editText.setText("");
                    FlurryAgent.logEvent("TribeSettings: Edit Status Button Pressed");
                } else {
                    updateTribeStatusInDB();
                }
                findViewById(R.id.button_tribeDetailHelp).setVisibility(hasFocus ? View.GONE : DBStorageManager.helpButtonVisibility);
            }
        });

        // Add functionality to the edit current status field
        editText.setOnKeyListener(new View.OnKeyListener(){
            // Saves on every key event. Returning false leaves the key for the EditText to handle
            // as usual.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                updateTribeStatusInDB();
                return false;
            }
        });

        // This hook runs before the input method handles a key, so a back press that only closes
        // the keyboard still saves the text.
        editText.setOnKeyPreImeListener(new ClearFocusEditText.OnKeyPreImeListener(){
            @Override
            public boolean onKeyPreIme(int keycode, KeyEvent event) {
                updateTribeStatusInDB();
                return false;
            }
        });

        // Overrides the hint set above, so a tribe without a suggestion still gets a default
        // prompt.
        editText.setHint(tribe.getStatusSuggestion()!=null? tribe.getStatusSuggestion(): "Write something to your tribe mates");
        // Type 0 tribes have no sides, so the whole two-sides button row is removed. Any other
        // type shows the side currently selected.
        if (tribe.getType() == 0L) {
            //Remove the two sides buttons
            LinearLayout scrollable_layout = (LinearLayout) findViewById(R.id.linearLayout_scrollableTribeDetail);
            LinearLayout two_sides_buttons = (LinearLayout) findViewById(R.id.linearLayout_twoSidesButtons);
            scrollable_layout.removeView(two_sides_buttons);
        } else {
            displaySelectedSide();
        }

        // The Everyone tribe cannot be deleted, so its delete button is hidden.
        findViewById(R.id.button_deleteTribe).setVisibility(tribe.getUuidString().equals(BluetoothConstants.EVERYONE_TRIBE_UUID)? View.GONE : View.VISIBLE);
        findViewById(R.id.button_tribeDetailHelp).setVisibility(DBStorageManager.helpButtonVisibility);

        FlurryAgent.logEvent("Tribe Settings Visited", FlurryConstants.params("Tribe Name", tribe.getName()));
        // The prompt reappears on each visit until hasInvited is set, either by a completed share
        // or by an invite result.
        if (tribeData != null && !tribeData.getHasInvited()) {
            launchInviteAlert();
        }
    }

    /**
     * Compares the field with stored status 0 and writes only on a change, stamping lastUpdated.
     * For example, stored "hi" with field "hi" does nothing, while field "hey" stores "hey". A
     * null stored status always counts as a change, even against an empty field. Without tribe
     * data nothing is stored.
     */
    private void updateTribeStatusInDB() {
        //Set the status in the database
        if(tribeData == null) {
            Log.e("TribeDetailActivity", "tribeData found null");
        } else {
            String old_value = tribeData.getStatusAtIndex(0);
            String new_value = editText.getText().toString();
            //Check if the status changed
            if (old_value == null || !old_value.contentEquals(new_value)) {
                tribeData.setStatusAtIndex(0, new_value);
                tribeData.setLastUpdated(Calendar.getInstance().getTime());
                storageManager.update(tribeData);
                FlurryAgent.logEvent("Tribe Settings: Status Updated");
            }

        }
    }

    @Override
    protected void onStop() {
        updateTribeStatusInDB(); // in case onKeyPreIme didn't trigger
        super.onStop();
        // These mirror the subscriptions in onResume, so the callbacks stop touching views while
        // the screen is not visible.
        storageManager.unsubscribeFrom(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
        storageManager.unsubscribeFrom(UpdateManager.Table.USERMESSAGE,onMessageUpdate);
    }

    @Override
    protected void onResume(){
        super.onResume();
        storageManager.subscribeTo(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
        storageManager.subscribeTo(UpdateManager.Table.USERMESSAGE, onMessageUpdate);
    }

    /**
     * Colours the chosen side with a purple background and white text, and the other side the
     * reverse. For example, with sideA "Cats", sideB "Dogs" and B selected, the seeking text reads
     * "Dogs seeking Cats".
     */
    private void displaySelectedSide(){
        TextView textSideA = (TextView) findViewById(R.id.button_tribeSideA);
        TextView textSideB = (TextView) findViewById(R.id.button_tribeSideB);
        TextView textSeeking = (TextView) findViewById(R.id.text_seeking);

        String sideA = tribe.getSideA();
        String sideB = tribe.getSideB();

        //Set the tribe text to the two side options
        textSideA.setText(sideA);
        textSideB.setText(sideB);

        //Check which side is selected
        if (tribe.getSideBSelected()) {
            //Right side is selected
            textSideA.setTextColor(Colors.LIGHT_PURPLE);
            textSideB.setTextColor(Colors.WHITE);
            textSideA.setBackgroundColor(Colors.WHITE);
            textSideB.setBackgroundColor(Colors.LIGHT_PURPLE);
            textSeeking.setText(sideB + " seeking " + sideA);
        } else {
            //Left side is selected
            textSideA.setTextColor(Colors.WHITE);
            textSideB.setTextColor(Colors.LIGHT_PURPLE);
            textSideA.setBackgroundColor(Colors.LIGHT_PURPLE);
            textSideB.setBackgroundColor(Colors.WHITE);
            textSeeking.setText(sideA + " seeking " + sideB);
        }
    }

    /**
     * When the box is being checked, forceInviteTribes is on, tribe data exists, nobody has been
     * invited yet and the tribe is not Everyone, the check is undone and the invite prompt shown.
     * Every other click, including unchecking, goes to toggleActivate with the box's new state.
     */
    public void onActivateClick(View v) {
        if(((CheckBox)v).isChecked() && DBStorageManager.forceInviteTribes && tribeData != null && !tribeData.getHasInvited() &&
                !tribeData.getTribe().getUuidString().equals(BluetoothConstants.EVERYONE_TRIBE_UUID)) {
            ((CheckBox) v).setChecked(false);
            launchInviteAlert();
        }else{
            toggleActivate(v);
        }
    }
    /**
     * "Invite" starts the share flow. "No Thanks" only closes the dialog, leaving the tribe as it
     * was.
     */
    protected void launchInviteAlert() {
        new AlertDialog.Builder(this)
                .setTitle("To Activate this Tribe:")
                .setMessage("Invite at least one other person to this tribe to activate it on your device.")
                .setPositiveButton("Invite", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        launchInviteIntent();
                    }
                })
                .setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Stores the new enable state. With uniqueActivatedTribe on, enabling this tribe disables the
     * tribe last recorded in MyTribesFragment.mLastActivatedTribe and records this one instead.
     * Disabling the recorded tribe clears the record whatever the setting. Tribes are compared by
     * reference. The analytics event is logged even after a caught exception.
     */
    protected void toggleActivate(View v){
        Boolean newEnable = ((CheckBox)v).isChecked();
        try {
            storageManager.enableTribe(tribe, newEnable);
            //Handle the singularly activated tribe
            if(DBStorageManager.uniqueActivatedTribe && newEnable && MyTribesFragment.mLastActivatedTribe != tribe){
                if(MyTribesFragment.mLastActivatedTribe != null)
                    storageManager.enableTribe(MyTribesFragment.mLastActivatedTribe, false);
                MyTribesFragment.mLastActivatedTribe = tribe;
            }else if(!newEnable && MyTribesFragment.mLastActivatedTribe == tribe){
                MyTribesFragment.mLastActivatedTribe = null;
            }
        } catch (IllegalStateException e) {
            Log.e("TribeDetailActivity","IllegalStateException in onLongClick for tribe: " + tribe.getName());
        }
        FlurryAgent.logEvent("Tribe Settings: Enabled Changed", FlurryConstants.params("Tribe Name", tribe.getName()));
    }

    public void onAlertOnDiscoveryClick(View v) {
        v.setFocusable(false);
        Boolean newAlert = ((CheckBox)v).isChecked();
        tribe.setAlert(newAlert);
        // The alert flag lives on the tribe itself, not on the per-user tribe data, so the tribe
        // record is saved.
        storageManager.update(tribe);
        FlurryAgent.logEvent("Tribe Settings: Alert on Discovery Changed", FlurryConstants.params("Tribe Name", tribe.getName()));
    }
    public void onShareIdentityClick(View v) {
        //Disable the check box from getting focus
        v.setFocusable(false);
        //Read the current check box state
        Boolean newShareIdentity = ((CheckBox)v).isChecked();
        // Without tribe data the choice is not stored, though the event is still logged.
        if (tribeData != null) {
            tribeData.setShareIdentity(newShareIdentity);
            storageManager.update(tribeData);
        }
        FlurryAgent.logEvent("Allow Identity Switched", FlurryConstants.params("Tribe Name", tribe.getName()));

    }

    public void onButtonTribeSideAClick(View v) {
        setSideBSelected(false);
    }
    public void onButtonTribeSideBClick(View v) {
        setSideBSelected(true);
    }
    /**
     * The tribe is removed from the Bluetooth controller before the flag changes and re-added
     * afterwards only if it is enabled, so a disabled tribe stays out of the controller's list.
     */
    private void setSideBSelected(boolean sideBSelected){

        //This updates sideBselected and makes the change in the database
        // We have to remove the tribe from the uuid list because the side just changed
        BluetoothActivity.btController.removeUuid(tribe);
        tribe.setSideBSelected(sideBSelected);
        if(tribe.getEnable()) BluetoothActivity.btController.addUuid(tribe);
        storageManager.update(tribe);
        //update the UI
        displaySelectedSide();

    }
    /**
     * Opens the image picker. The chosen image arrives in onActivityResult under
     * ImageManager.RESULT_LOAD_IMAGE.
     */
    public void onImageStatusUploadClick(View view){
        ImageManager.launchImageIntent(this);
    }
  
    /**
     * Handles two results. A picked image is compressed, stored as the status image and shown. An
     * invite result with at least one invitation id enables the tribe and records hasInvited.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ImageManager.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            try{
                // Compression or reading the URI may throw. Any exception is logged, and the
                // stored image and button stay unchanged.
                image_byte = ImageManager.compress(this, selectedImage);
                // Re-reads the tribe data from the tribe. This local variable shadows the field
                // only inside this branch.
                CurrentUserTribeData tribeData = tribe.getCurrentUserTribeData();

                if(image_byte != null && tribeData != null){
                    tribeData.setImageData(image_byte);
                    storageManager.update(tribeData);

                    //Update the image icon
                    ImageButton statusImage = (ImageButton) findViewById(R.id.status_image);
                    // The button is refreshed from the stored bytes, so it shows exactly what was
                    // saved.
                    Bitmap statusBitmap = ImageManager.ConvertToImage(tribeData.getImageData());
                    if(statusBitmap != null){
                        statusImage.setImageBitmap(statusBitmap);
                    }
                }

            }catch(Exception e){
                Log.e("TribeDetailActivity", "image path invalid");
            }
        }else if(requestCode == INVITE_REQUEST_CODE && resultCode == RESULT_OK){
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            // Acts only on the first successful invite. The box is re-checked from the tribe's new
            // enable value, then both the tribe and its data are saved.
            if(ids.length > 0 && !tribeData.getHasInvited()) {
                tribe.setEnable(true);
                ((CheckBox)findViewById(R.id.check_activate)).setChecked(tribe.getEnable());

                tribeData.setHasInvited(true);
                storageManager.update(tribe);
                storageManager.update(tribeData);
            }
        }
    }
    /**
     * Opens the help screen, with the extra telling it to show help for this screen.
     */
    public void onTribeDetailHelpClick(View view){
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra(HelpActivity.KEY_HELP_FOR, HelpActivity.HELP_FOR_TRIBEDETAIL);
        startActivity(intent);
    }
    /**
     * Asks for confirmation in a dialog that can only be closed by its buttons. "Yes" drops the
     * tribe's UUID from the Bluetooth controller, removes the tribe from storage and leaves the
     * screen.
     */
    public void onDeleteTribeClick(View view){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
        alertDialogBuilder.setTitle("Are you sure?");

        alertDialogBuilder
                .setMessage("You can always download this tribe sticker again.")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The name is read before removal, so the analytics event can still log it
                        // afterwards.
                        String name = tribe.getName();
                        BluetoothActivity.btController.removeUuid(tribe);
                        storageManager.removeTribe(tribe, true);
                        dialog.cancel();
                        onBackPressed();
                        FlurryAgent.logEvent("Tribe Settings: Tribe Deleted", FlurryConstants.params("Tribe Name", name));

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Only INSERT actions are handled. The new record's notification is shown in this screen's
     * notification layout, anchored on the toolbar. Other actions are ignored.
     */
    private UpdateManager.UpdateCallback onNearbyUserTribeDataUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long id, UpdateManager.Action action) {
            switch (action) {
                case INSERT:
                    storageManager.findTribeDataById(id).showNotification(toolbar,
                            (LinearLayout) findViewById(R.id.layout_tribedetail_notification), tribe.getName());
                    break;
            }
        }
    };
    /**
     * Does the same as the tribe-data callback, but for newly inserted messages.
     */
    private UpdateManager.UpdateCallback onMessageUpdate = new UpdateManager.UpdateCallback(){
        @Override
        protected void run(long id, UpdateManager.Action action){
            switch (action) {
                case INSERT:
                    storageManager.findMessageById(id).showNotification(toolbar,
                    (LinearLayout) findViewById(R.id.layout_tribedetail_notification), tribe.getName());
                    break;
            }
        }
    };
    public void onInviteClick(View view){
        launchInviteIntent();
    }

    /**
     * For example, "Chess" gives "Hey, join the Chess tribe on Zoku!".
     */
    private static String getTribeShareMessage(String tribeName){
        return "Hey, join the " + tribeName + " tribe on Zoku!";
    }

    /**
     * Builds a Branch object and link properties from the tribe's URL alias, then opens the share
     * sheet. Without an alias a fixed default URL is used.
     */
    public void launchInviteIntent(){
        String url = tribe.getUrlAlias();
        if(url == null) url = "tribes.example";
        // The suffix is the text after the last '/'. For example, "a/b/chess" gives "chess". With
        // no '/', lastIndexOf returns -1, so the suffix is the whole string. The suffix feeds the
        // canonical id, the "tribe" control parameter and the image path.
        String tribe_url_suffix = url.substring(url.lastIndexOf("/") + 1);

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("tribe/" + tribe_url_suffix)
                .setCanonicalUrl(url)
                .setTitle("Join the " + tribe.getName() + " Tribe on Zoku!")
                .setContentDescription("Come join this tribe I'm in!")
                .setContentImageUrl("http://media.example/d/tribes/" + tribe_url_suffix + "/icon_peeled.png")
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

        LinkProperties linkProperties = new LinkProperties()
                .setChannel("email")
                .addControlParameter("tribe", tribe_url_suffix)
                .addControlParameter("$desktop_url", url);


        // The short link created here is only logged. The share sheet below is called separately.
        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    Log.i("MyApp", "got my Branch link to share: " + url);
                }
            }
        });

        // Share sheet style -- Android  only
        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(this, "Share Tribe - " + tribe.getName(), "Come join this tribe I'm in!")
                .setCopyUrlStyle(getResources().getDrawable(android.R.drawable.ic_menu_send), "Copy", "Added to clipboard")
                .setMoreOptionStyle(getResources().getDrawable(android.R.drawable.ic_menu_search), "Show more")
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                .setAsFullWidthStyle(true)
                .setSharingTitle("Invite Your Friends!");

        // A link shared through an app counts as an invite, so activation is no longer refused.
        // The invite result in onActivityResult sets hasInvited too.
        branchUniversalObject.showShareSheet(this,
                linkProperties, shareSheetStyle, new Branch.BranchLinkShareListener() {
                    @Override
                    public void onShareLinkDialogLaunched() {
                    }

                    @Override
                    public void onShareLinkDialogDismissed() {
                    }

                    @Override
                    public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
                        // Only an error-free share sets hasInvited, and only once. Activation
                        // through onActivateClick is then no longer refused.
                        if (error == null && tribeData != null && !tribeData.getHasInvited()) {
                            tribeData.setHasInvited(true);
                            storageManager.update(tribeData);
                        }
                    }

                    @Override
                    public void onChannelSelected(String channelName) {
                    }
                });


        // Logged as soon as the sheet is requested, whether or not anything is shared.
        FlurryAgent.logEvent("Invite from contacts pressed", FlurryConstants.params("tribe", tribe.getName()));
    }
}
