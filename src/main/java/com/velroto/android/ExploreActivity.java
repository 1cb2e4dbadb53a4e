/*
 * Hosts a web view of the tribe store loaded from NetworkTask.endpoint and turns tribe links into
 * join requests. Links arrive three ways: clicked inside the page and caught by the WebViewClient,
 * carried by the intent that started the activity, or left in LandingActivity.autoDeeplinkedValue
 * and picked up on resume. Each path starts a NetworkTask with request code 5 and this activity as
 * delegate, and networkFinish passes the returned tribe to MainActivity. A chrome client routes
 * the page's file pickers to the image gallery and delivers the choice in onActivityResult.
 * Database update subscriptions are held from onResume to onStop so new rows can show
 * notifications.
 */
package com.velroto.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;

import com.flurry.android.FlurryAgent;
import com.velroto.android.http.NetworkTask;
import com.velroto.android.http.NetworkTaskInterface;
import com.velroto.android.http.ZokuWebViewClient;
import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.UpdateManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shows the Tribe Store webview and handles the tribe deeplinks opened from it or from an intent.
 */
public class ExploreActivity extends ZokuActivity implements NetworkTaskInterface {

    private static String TAG = ExploreActivity.class.getCanonicalName();


    private DBStorageManager storageManager;

    /**
     * Taken from the static MainActivity.instance, which must be non-null before onCreate reaches
     * getTribeIds.
     */
    MainActivity activity = null;
    ExploreActivity thisActivity;
    View view = null;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore);
        Log.d(TAG, "onCreate");
        toolbar = setActionBarToView(R.id.toolbar_explore);
        toolbar.setTitle("Explore Tribes");

        view = this.findViewById(R.id.webview);
        activity = MainActivity.instance;
        // Captured so the anonymous client below can show its toast using MainActivity's context.
        Activity finAct = this.activity;
        WebView TribeStore = (WebView) view.findViewById(R.id.webview);
        // Network availability is checked only once, when the screen is created.
        TribeStore.setNetworkAvailable(NetworkTask.isNetworkAvailable(this.activity));

        WebSettings websettings = TribeStore.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        thisActivity = this;
        TribeStore.setWebChromeClient(mWebChromeClient);

        // Returns true on every path, so the web view never loads a link on its own. The code
        // either shows an offline message, starts an old-format join, or reloads the URL itself
        // with the query added.
        TribeStore.setWebViewClient(new ZokuWebViewClient(activity) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //Make sure we have an internet connection
                if (!NetworkTask.isNetworkAvailable(activity)) {
                    Toast.makeText(finAct, "No internet!", Toast.LENGTH_SHORT).show();
                    view.loadData("<html> This action requires internet </html>", "text/html", "utf-8");
                } else {

                    Log.d(TAG, "Got url=" + url);
                    String host = Uri.parse(url).getHost();
                    Log.d(TAG, "Got host=" + host);
                    // The host "TribeJoined" marks old-format join links.
                    if ("TribeJoined".equals(host)) {
                        oldHandleAddTribe(url);
                    } else {
                        Log.d(TAG, "Got authority=" + Uri.parse(url).getAuthority());
                        // The tribe ids go to the app's own server alone, after any query the link has.
                        String activeTribesQuery = (url.contains("?") ? "&" : "/?") + "active_tribes=" + activity.getTribeIds();
                        if (host == null || !host.equals(Uri.parse(NetworkTask.endpoint).getHost()))
                            activeTribesQuery = "";
                        Log.w(TAG, "About to add: " + activeTribesQuery);
                        view.loadUrl(url + activeTribesQuery);
                    }
                }
                return true;
            }
        });

        String activeTribesQuery = "/?active_tribes=" + activity.getTribeIds();
        Log.w(TAG, "About to add: " + activeTribesQuery);

        //Check for deeplink when starting activity
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {

            String dataStr = data.toString();
            //Old format
            if(dataStr.contains("TribeJoined")){
                oldHandleAddTribe(dataStr);
            }
            //New format
            else {
                handleAddTribe(dataStr);
            }
        } else {
            // The store loads only when no deep link is present, because both join handlers close
            // the screen.
            TribeStore.loadUrl(NetworkTask.endpoint + activeTribesQuery);
        }

        // onResume always runs after onCreate, so the storage manager is set before any
        // subscription is made.
        storageManager = DBStorageManager.getInstance(this);

        FlurryAgent.logEvent("Visited Tribe Store");
    }

    /**
     *
     * @param url
     *
     * Old format: the tribe id follows the '#' in the link.
     */
    private void oldHandleAddTribe(String url) {
        String[] temp = url.split("#");
        for (int i = 0; i < temp.length; i++) {
            Log.d(TAG, "i=" + i + " str=" + temp[i]);
        }

        String tribeJoining = temp[1];

        NetworkTask nt = new NetworkTask(activity);

        //Set delegate
        nt.delegate = thisActivity;
        //We want to show the loading icon while the task is running.
        MainActivity.loading = true;
        // Request code 5 comes first and the tribe id fourth. networkFinish acts only on code 5.
        nt.execute(Integer.toString(5), "", "", tribeJoining);
        //Doing this to exit the webview after joining.
        onBackPressed();

    }

    /**
     *
     * @param url
     * New format
     */
    private void handleAddTribe(String url){
        Pattern pattern = Pattern.compile("id=([^&]*)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find())
        {
            String tribeJoining = matcher.group(1);

            NetworkTask nt = new NetworkTask(activity);

            //Set delegate
            nt.delegate = thisActivity;
            //We want to show the loading icon while the task is running.
            MainActivity.loading = true;
            nt.execute(Integer.toString(5), "", "", tribeJoining);
        }
        //Doing this to exit the webview after joining.
        onBackPressed();


    }

    ValueCallback<Uri[]> mFilePathCallback;
    String mCameraPhotoPath;
    private static final int INPUT_FILE_REQUEST_CODE = 18;

    /**
     * Any pending callback gets null first, so the page's earlier chooser is settled before a new
     * one replaces it. Returning true tells the WebView the app handles the chooser.
     */
    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            // Always opens the image gallery, whatever fileChooserParams asks for.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), INPUT_FILE_REQUEST_CODE);

            return true;
        }
    };

    /**
     * results stay null on cancel or when no data comes back, and that null is still delivered so
     * the page's chooser ends. The callback is then cleared so the next chooser starts fresh. When
     * the intent has no data, mCameraPhotoPath is used if set.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {

            Uri[] results = null;

            // Check that the response is a good one
            if(resultCode == Activity.RESULT_OK) {
                if(data == null) {
                    // If there is not data, then we may have taken a photo
                    if(mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * File.createTempFile adds random digits between the prefix and ".jpg", giving a name like
     * JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg in the public Pictures directory. The file is created
     * empty.
     */
    private File createImageFile() throws Exception{
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile(imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */);
        return imageFile;
    }



    /**
     * Called when a network task is done.
     *
     * @param output Returned thread object
     */
    @Override
    public void networkFinish(String output) {
        // A debug toast, shown on debuggable builds alone.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            Toast.makeText(this, "networkFinish", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "A network thread has finished in " + TAG);

        // Any parse failure or missing key jumps to the catch block and shows the join-failure
        // toast, whatever the request code was.
        try {
            JSONObject wrapper = new JSONObject(output);
            Log.d(TAG, "output> " + wrapper.toString());
            int status = wrapper.getInt("status");
            String object = wrapper.getString("object");
            String action = wrapper.getString("action");
            int code = wrapper.getInt("request code");

            Log.d(TAG, "Thread was " + object + " " + action);
            Log.d(TAG, "Status> " + status);

            //Check for success
            if (code == 5 && status == 200) {
                // Blocks the current thread for DELAY_BEFORE_WEB_ADD_TRIBE before the tribe is
                // added.
                BluetoothConstants.sleep(BluetoothConstants.DELAY_BEFORE_WEB_ADD_TRIBE);
                Log.d(TAG, "Ya boi is about to add a tribe off the webview!!");

                JSONObject tj = wrapper.getJSONObject("response");

                // The "response" object is handed as-is to MainActivity, which does the adding.
                activity.addTribe(tj);

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception thrown");
            e.printStackTrace();
            Toast.makeText(this, "Could not join the tribe. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Matches the two subscriptions made in onResume.
        storageManager.unsubscribeFrom(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
        storageManager.unsubscribeFrom(UpdateManager.Table.USERMESSAGE, onMessageUpdate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        storageManager.subscribeTo(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
        storageManager.subscribeTo(UpdateManager.Table.USERMESSAGE, onMessageUpdate);
        if (!LandingActivity.autoDeeplinkedValue.isEmpty()) {
            final String tribe_url_suffix = LandingActivity.autoDeeplinkedValue.substring(LandingActivity.autoDeeplinkedValue.lastIndexOf("/") + 1);
            LandingActivity.autoDeeplinkedValue = "";
            Toast.makeText(this, tribe_url_suffix, Toast.LENGTH_SHORT).show();
            NetworkTask nt = new NetworkTask(activity);
            //Set delegate
            nt.delegate = thisActivity;
            //We want to show the loading icon while the task is running.
            MainActivity.loading = true;

            nt.execute(Integer.toString(5), "", "", tribe_url_suffix);
            onBackPressed();
            // After this screen closes, MainActivity's pager moves to the my-tribes page.
            MainActivity.mViewPager.setCurrentItem(MainActivity.MY_TRIBES_PAGE);
        }
    }
    private UpdateManager.UpdateCallback onNearbyUserTribeDataUpdate = new UpdateManager.UpdateCallback() {
        // Only INSERT is handled: the new tribe-data row is looked up by id and shows its
        // notification in this screen's toolbar area. Other actions are ignored.
        protected void run(long id, UpdateManager.Action action) {
            switch (action) {
                case INSERT:
                    storageManager.findTribeDataById(id).showNotification(toolbar, (LinearLayout) findViewById(R.id.layout_explore_notification), "Explore Tribes");
                    break;
            }
        }
    };
    private UpdateManager.UpdateCallback onMessageUpdate = new UpdateManager.UpdateCallback() {
        // Same as the tribe-data callback, but for newly inserted messages.
        protected void run(long id, UpdateManager.Action action) {
            switch (action) {
                case INSERT:
                    storageManager.findMessageById(id).showNotification(toolbar, (LinearLayout) findViewById(R.id.layout_explore_notification), "Explore Tribes");
                    break;
            }
        }
    };

}
