/*
 * Routes each app launch: with a saved certificate and username it opens MainActivity, without
 * them it opens OnboardingActivity, and a launch flagged "logged_in" opens MainActivity with the
 * tribes and username it carries. On the way it picks the deeplink to forward, from the intent's
 * data, a deferred deeplink reported by MobileAppTracker, or an app invite referral. onStart opens
 * a Branch session, and onResume measures a tracker session and, for a Branch auto deep link
 * launch, keeps its canonical identifier in a static field.
 */
package com.velroto.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.mobileapptracker.MATDeeplinkListener;
import com.mobileapptracker.MobileAppTracker;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends Activity {
    private static final String TAG = LandingActivity.class.getSimpleName();
    Activity instance = this;
    ProgressDialog progressDialog;
    Context context;
    String username = null;
    private String link;
    /**
     * Static so other screens can read the canonical identifier of the latest Branch auto deep
     * link launch; it stays the empty string until onResume sees one.
     */
    public static String autoDeeplinkedValue = "";
    public MobileAppTracker mobileAppTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // A launch carrying the "exit" extra only closes this screen and skips all routing.
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
            return;
        }

        mobileAppTracker = MobileAppTracker.init(getApplicationContext(), "YOUR_ADVERTISER_ID",
                "YOUR_CONVERSION_KEY");

        // Catch the URL of a deferred deeplink
        mobileAppTracker.checkForDeferredDeeplink(new MATDeeplinkListener() {
            @Override
            public void didReceiveDeeplink(String deeplink) {
                // Deferred Deeplink is received as a string
                Log.i(TAG, "Received Deferred Deeplink: " + deeplink);
                // When set, link takes precedence over the intent's own data in both routing
                // branches below.
                if (deeplink != null) {
                    link = deeplink;
                }
            }

            @Override
            public void didFailDeeplink(String error) {
                // An error occurred
                Log.e(TAG, "Error receiving deferred deeplink: " + error);
            }
        });

        Intent intent = getIntent();

        Uri inviteUri = null;
        // Only an app invite referral supplies inviteUri; the logged_in branch alone uses it, and
        // there it outranks every other deeplink source.
        if (AppInviteReferral.hasReferral(intent)) {
            inviteUri = intent.getData();
        }

        // These keys must match the ones the values were saved under, including the "cerificate"
        // spelling.
        SharedPreferences prefs = this.getSharedPreferences("com.zoku.androidapp",Context.MODE_PRIVATE);
        String savedCert = prefs.getString("cerificate", null);
        String savedUsername = prefs.getString("username", null);

        // Both values must be present. If either is missing, onboarding starts instead. A
        // "logged_in" launch is routed by the block further down alone.
        if (!intent.getBooleanExtra("logged_in", false) && savedCert != null && savedUsername != null) {
            Intent intent2 = new Intent(this, MainActivity.class);
            Uri deepLinkedAppData = intent.getData();

            if (link != null) {
                deepLinkedAppData = Uri.parse(link);
            }
            if (deepLinkedAppData != null) {
                Log.i(TAG, "Received Intent Data: " + deepLinkedAppData);
                intent2.setData(deepLinkedAppData);
            }

            intent2.putExtra("logged_in", true);
            intent2.putExtra("cerificate", savedCert);
            intent2.putExtra("username", savedUsername);
            startActivity(intent2);
        } else if (!intent.getBooleanExtra("logged_in", false)) {
            Intent intent3 = new Intent(this, OnboardingActivity.class);
            startActivity(intent3);
        }

        Log.d(TAG, "Starting login activity");
        if (intent != null) {
            Log.d(TAG, "Intent not null");
            boolean logged_in = intent.getBooleanExtra("logged_in", false);
            if (logged_in) {
                Log.d(TAG, "Account created intent being passed down");
                String tribes = intent.getStringExtra("tribes");
                String username = intent.getStringExtra("username");
                Intent intent2 = new Intent(this, MainActivity.class);

                Uri deepLinkedAppData = getIntent().getData();

                if (link != null) {
                    deepLinkedAppData = Uri.parse(link);
                }

                if (inviteUri != null) {
                    deepLinkedAppData = inviteUri;
                }
                // Pass down deeplink data to MainActivity (if applicable)
                if (deepLinkedAppData != null) {
                    Log.i(TAG, "Received Intent Data: " + deepLinkedAppData);
                    intent2.setData(deepLinkedAppData);
                }

                intent2.putExtra("logged_in", logged_in);
                intent2.putExtra("tribes", tribes);
                intent2.putExtra("username", username);

                startActivity(intent2);
                Log.d(TAG, "about to start activity in intent");
            }
        }

        // The spinner dialog is created here but not shown by this method.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        context = this;

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Referral sources and the session are measured on every resume, not only on first
        // creation.
        mobileAppTracker.setReferralSources(this);

        mobileAppTracker.measureSession();

        boolean branch = Branch.isAutoDeepLinkLaunch(this);
        if (branch) {
            // A missing "$canonical_identifier" key throws JSONException, which is printed and
            // leaves autoDeeplinkedValue unchanged.
            try {
                autoDeeplinkedValue = Branch.getInstance().getLatestReferringParams().getString("$canonical_identifier");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onBackPressed() {
        Log.d(TAG, "back button pressed");
        Intent returnIntent = new Intent();
        // Sets a cancelled result for a caller that started this screen for a result, then closes
        // the activity.
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get the Branch instance
        Branch branch = Branch.getInstance();
        // Passes the current intent's data, which onNewIntent keeps up to date, so the session
        // sees the link of the newest launch.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
                }
            }
        }, this.getIntent().getData(), this);
    }


    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls, as in onStart, read the new
        // launch rather than the first.
        setIntent(intent);
    }
}
