/*
 * Shows the settings screen built from the settings XML and stores the values in a private
 * preferences file named com.zoku.androidapp. Four entries open other screens or the app's store
 * page, and the version entry shows the installed version name as its summary. From onCreate until
 * onDestroy the fragment listens to that same file and copies each changed option into static
 * fields of DBStorageManager. It logs the toggles to Flurry, and when MainActivity.instance is set
 * it updates that activity's help button straight away.
 */
package com.velroto.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import com.flurry.android.FlurryAgent;
import com.velroto.android.appdata.FlurryConstants;
import com.velroto.android.utilities.DBStorageManager;

public class OptionsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	
	private int versionClick = 0;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        //Makes a new prefences file in this application's space. Makes custom SharedPreferences for the App.
		getPreferenceManager().setSharedPreferencesName("com.zoku.androidapp");
		getPreferenceManager().setSharedPreferencesMode(getActivity().MODE_PRIVATE);
        // The file name and mode must be set before addPreferencesFromResource, so the inflated
        // preferences read and write this file and not the default one.
        addPreferencesFromResource(R.xml.settings);
        
        // Each key comes from a string resource and must match a key in the settings XML, because
        // findPreference returns null for a key it cannot find.
        Preference identity_button = findPreference(getString(R.string.identity_button));
        identity_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), AccountInfoActivity.class);
		        startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}			
        });
        
        Preference report_button = findPreference(getString(R.string.report_button));
        report_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ReportAProblemActivity.class);
		        startActivity(intent);
				return true;
			}			
        });
            
        Preference feedback_button = findPreference(getString(R.string.feedback_button));
        feedback_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), SendFeedbackActivity.class);
		        startActivity(intent);
				return true;
			}			
        });
        
        Preference rate_button = findPreference(getString(R.string.rate_button));
        rate_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The market: scheme asks an installed store app to open the listing for this
				// app's own package name.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()));
				startActivity(intent);
				return true;
			}			
        });
        
        Preference version_button = findPreference(getString(R.string.version_display));
        version_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clicks on the version entry are consumed and do nothing.
				return true;
			}
        });
        
        //Change version number to reflect current version.
        PackageInfo pinfo;
        
		try {
			// Flag 0 asks for the basic package info, which already includes versionName.
			pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	        Preference versionDisplay = findPreference(getString(R.string.version_display));
	        versionDisplay.setSummary(( pinfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        //registers this fragment to observe changes in the shared preferences
        SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("com.zoku.androidapp", getActivity().MODE_PRIVATE);
        // The file name and mode match the ones set on the preference manager, so edits made on
        // this screen reach onSharedPreferenceChanged.
        settings.registerOnSharedPreferenceChangeListener(this);
       	
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Paints the preference list white whatever the hosting activity's background is.
		view.setBackgroundColor(getResources().getColor(android.R.color.white));
		
		return view;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		getActivity().getApplicationContext().getSharedPreferences("com.zoku.androidapp", getActivity().MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * This is called when the shared preferences file containing the user options has been changed, 
	 * this function is registered up to listen for such changes
	 * The change might be in the run in background option or helpButtonVisible.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not listed here change nothing.
		switch (key) {
		case "RunInBackground":
			// The default of true applies only when the key is absent; otherwise the stored
			// boolean is used.
			DBStorageManager.runInBackground = sharedPreferences.getBoolean(key, true);
			
			// Unticking the option stores false, sets runInBackground to false and logs the event
			// with the pair Toggled, OFF.
			Map<String, String> params = FlurryConstants.params("Toggled", (DBStorageManager.runInBackground ? "ON" : "OFF"));
			FlurryAgent.logEvent("Run in Background Toggled", params);
			break;
		case "helpButtonVisible":
			// The value is stored as a View visibility constant, so a ticked box becomes VISIBLE
			// and an unticked one GONE, ready to pass straight to setVisibility.
			DBStorageManager.helpButtonVisibility = (sharedPreferences.getBoolean(key, true) ? View.VISIBLE : View.GONE);
			// update the visibility of the MainActivity reference
			if(MainActivity.instance != null) {
				// MainActivity.instance is a static reference, and the null check covers the case
				// where none is set. Updating the view here shows the change without reopening
				// that screen.
				MainActivity.instance.findViewById(R.id.button_intersectionsHelp).setVisibility(DBStorageManager.helpButtonVisibility);
			}
			break;
		case "notifyTribeIntersections":
			DBStorageManager.notifyTribeIntersections = sharedPreferences.getBoolean(key, true);
			// This event, unlike the background one, logs the text "Toggled to: true" or "Toggled
			// to: false" under On/Off.
			FlurryAgent.logEvent("Intersections Alert Toggled", FlurryConstants.params("On/Off", "Toggled to: " + DBStorageManager.notifyTribeIntersections));
			break;
		case "notifyMessages":
			DBStorageManager.notifyMessages = sharedPreferences.getBoolean(key, true);
			FlurryAgent.logEvent("Messages Alert Toggled", FlurryConstants.params("On/Off", "Toggled to: " + DBStorageManager.notifyMessages));
		default:
			break;
		}
		
	}
	
	
}
