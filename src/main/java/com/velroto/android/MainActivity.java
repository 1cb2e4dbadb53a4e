/*
 * The app's main tabbed screen. On a first sign-in, onCreate resets and seeds the local database,
 * then builds a three-page ViewPager with sliding tabs and wires up the deep-link, location and
 * database-change listeners. The lifecycle methods come in pairs so registrations stay balanced:
 * onStart and onStop connect and disconnect the location client and the deep-link receiver, and
 * onResume and onPause subscribe and unsubscribe the message and tribe-data callbacks. Those
 * callbacks use the static showNotification helper to show a banner, which a shared static timer
 * hides after NOTIFICATION_TIMEOUT ms. onResume also shows queued dialogs one at a time and, once
 * a day, asks the server for a version message; location fixes are sent to the server with the
 * enabled tribes.
 */
package com.velroto.android;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.velroto.android.appearance.SlidingTabLayout;
import com.velroto.android.http.NetworkTask;
import com.velroto.android.http.NetworkTaskInterface;
import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.BluetoothService;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.MyHttpClient;
import com.velroto.android.utilities.NotificationService;
import com.velroto.android.utilities.UpdateManager;

import greendao.CurrentUserTribeData;
import greendao.NearbyUser;
import greendao.Tribe;
import greendao.UserMessage;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// main activity for the entire app (except when user not logged in) including entire tabbed layout and various guiding functionalities.
public class MainActivity extends BluetoothActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener, NetworkTaskInterface {

	private TabHost mTabHost;

	private GoogleCloudMessaging gcm;
	private String regid;
	/**
	 * Holds the JSON array parsed from the login intent's "tribes" extra in onCreate.
	 */
	private JSONArray tribes;

	/**
	 * Indexes must match OPTIONS_PAGE, INTERSECTIONS_PAGE and MY_TRIBES_PAGE. The pager's getCount
	 * returns this length, so adding a page needs both a title here and a case in getItem.
	 */
	CharSequence Titles[] = { "Options", "Matches", "My Tribes" };

	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Assigned in onCreate once the pager, tabs and receivers exist, so it points to the most
	 * recently created instance.
	 */
	public static MainActivity instance;

	/**
	 * Shows a tappable banner inside notificationLayout. The layout's context must be an Activity,
	 * because it is cast to one to reach the UI thread. When replacedView is given, it is hidden
	 * while the banner shows and restored when the banner goes away. notificationTimerTask is
	 * static, so only one auto-hide is pending across all screens at any time.
	 */
	public static void showNotification(final View replacedView, final LinearLayout notificationLayout, final NearbyUser nearbyUser,
                                        final String text, final UserDetailActivity prevUserDetail, final String prevPageName) {
		((Activity) notificationLayout.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final boolean replace = replacedView != null; // if not given a view to replace, display the notification alone
				final Context context = notificationLayout.getContext();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with a root attaches the layout to notificationLayout and returns that
				// root, so the findViewById below searches the newly inserted content.
				notificationLayout.removeAllViews(); // in case there's another notification currently displayed
				View v = inflater.inflate(R.layout.notification, notificationLayout);

				TextView notificationButton = (TextView) v.findViewById(R.id.button_notification);
				notificationButton.setText(text);

				notificationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// if a UserDetailActivity exists of that same userId, do nothing. Else, launch to that userId (whether or not one existed prior to this)
						if (prevUserDetail == null || UserDetailActivity.nearbyUser == null || UserDetailActivity.nearbyUser.getId() != nearbyUser.getId()) {
							// Stops the pending auto-hide so it cannot flip visibilities later,
							// after the tap has already navigated away.
							if (notificationTimerTask != null) {
								notificationTimerTask.cancel();
							}
							// When the banner came from a detail screen, that screen is finished
							// instead of restoring views, so the new detail screen replaces it
							// rather than stacking on top of it.
							if (prevUserDetail != null) {
								prevUserDetail.finish();
							} else {
								if (replace) {
									replacedView.setVisibility(View.VISIBLE);
								}
								notificationLayout.setVisibility(View.GONE);
							}

							// The detail screen receives the user id under "id" and, only when
							// given, the caller's page name under "prevName".
							Intent intent = new Intent(context, UserDetailActivity.class);
							intent.putExtra("id", nearbyUser.getId());
							if (prevPageName != null) {
								intent.putExtra("prevName", prevPageName);
							}
							context.startActivity(intent);
						}
					}
				});

				if (replace) {
					replacedView.setVisibility(View.GONE);
				}
				notificationLayout.setVisibility(View.VISIBLE);

				// Cancels the previous banner's auto-hide so an older timer cannot cut this banner
				// short. A cancelled TimerTask cannot be scheduled again, so a new one is created
				// on every call, while the Timer itself stays usable.
				if (notificationTimerTask != null) { notificationTimerTask.cancel(); }
				notificationTimer.schedule(notificationTimerTask = new TimerTask() { // launch timer to take away the notification automatically
					@Override
					public void run() {
						((Activity) notificationLayout.getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (replace) {
									replacedView.setVisibility(View.VISIBLE);
								}
								notificationLayout.setVisibility(View.GONE);
							}
						});
					}
				}, NOTIFICATION_TIMEOUT);
			}
		});
	}

	/**
	 * Reacts to USERMESSAGE table changes between onResume and onPause. Deletes are ignored.
	 * Inserts and updates look the message up by id and show its banner, labelled with the current
	 * page. For example, page 1 gives "Nearby", not the tab text "Matches". A message that the
	 * lookup does not find is skipped.
	 */
	public UpdateManager.UpdateCallback onMessageUpdate = new UpdateManager.UpdateCallback() {
		@Override
		protected void run(long id, UpdateManager.Action action) {
			switch (action) {
				case DELETE:
					break;
				default: { // INSERT, UPDATE
					String title = "";
					switch (mViewPager.getCurrentItem()) {
						case OPTIONS_PAGE:
							title = "Options";
							break;
						case INTERSECTIONS_PAGE:
							title = "Nearby";
							break;
						case MY_TRIBES_PAGE:
							title = "My Tribes";
							break;
					}
					UserMessage message = storageManager.findMessageById(id);
					if (message != null) {
						message.showNotification(null, (LinearLayout) findViewById(R.id.layout_main_notification), title);
					}
					break;
				}
			}
		}
	};

	/**
	 * Reacts to NEARBYUSERTRIBEDATA changes. Only inserts show a banner, and only while
	 * DBStorageManager.notifyTribeIntersections is set. Updates and deletes do nothing.
	 */
	private UpdateManager.UpdateCallback onNearbyUserTribeDataUpdate = new UpdateManager.UpdateCallback() {
		@Override
		protected void run(long id, UpdateManager.Action action) {
			switch (action) {
				case INSERT:
					if (DBStorageManager.notifyTribeIntersections) {
						String title = "";
						switch (mViewPager.getCurrentItem()) {
							case OPTIONS_PAGE:
								title = "Options";
								break;
							case INTERSECTIONS_PAGE:
								title = "Nearby";
								break;
							case MY_TRIBES_PAGE:
								title = "My Tribes";
								break;
						}
						storageManager.findTribeDataById(id)
								.showNotification(null, (LinearLayout) findViewById(R.id.layout_main_notification), title);
					}
					break;
				case DELETE:
					break;
				case UPDATE:
					break;
			}
		}
	};

	/**
	 * Page positions. They must agree with the order of Titles and with the cases in the adapter's
	 * getItem.
	 */
	public static final int MY_TRIBES_PAGE = 2;
	public static final int INTERSECTIONS_PAGE = 1;
	public static final int OPTIONS_PAGE = 0;
	private int mPageNumber = INTERSECTIONS_PAGE;
	/**
	 * Static so the update callbacks and other classes can read the current page. It is reassigned
	 * on every onCreate.
	 */
	public static ViewPager mViewPager;
	/**
	 * Only ever cleared, in the first onStart.
	 */
	public static boolean firstOpen = true;
	/**
	 * Static switch that forces the first-time database setup in onCreate even without the "first
	 * time" extra. It is reset to false as soon as that setup has run.
	 */
	public static boolean firstTime = false;
	private boolean loggedIn;
	private TimerTask ghostTimerTask;
	private Timer ghostTimer = new Timer();
	public static String handle;
	private final Handler ghostHandler = new Handler();
	private final int GHOST_COUNT = 2;
	public static final int DUMMY_TRIBE_COUNT = 10;
	private boolean runSimulation = false;
	private Random random = new Random();
	private String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	/**
	 * One static Timer shared by every showNotification call. onDestroy does not cancel it, so
	 * other screens can keep scheduling banners.
	 */
	public static Timer notificationTimer = new Timer();
	public static TimerTask notificationTimerTask = null;
	/**
	 * Milliseconds a banner stays visible before the timer hides it.
	 */
	public static final int NOTIFICATION_TIMEOUT = 3000;
	public static SlidingTabLayout tabs;
	ActionBar mActionBar;
	public static View decorView;

	/**
	 * Raw Comparator that orders Tribe objects by ascending id. Passing any other type makes the
	 * casts throw ClassCastException.
	 */
	public static Comparator tribeComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			Tribe tribe1 = (Tribe) o1;
			Tribe tribe2 = (Tribe) o2;
			return tribe1.getId() < tribe2.getId() ? -1 : 1;
		}
	};

	BroadcastReceiver mDeepLinkReceiver;
	BroadcastReceiver mRegistrationBroadcastReceiver;

	/**
	 * The order matters here: setContentView must run before the findViewById calls, and the pager
	 * must exist before launchDeepLinkActivity switches its page.
	 */
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = getApplicationContext().getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);
		DBStorageManager.prefsEditor.putString("version", "0.0.1");

		Intent servIntent = new Intent(this, NotificationService.class);
		startService(servIntent);

		// The default is true, so the registration service only starts when "complete" was
		// explicitly stored as false.
		if (!pref.getBoolean("complete", true)) {
			Intent app_intent = new Intent(this, RegistrationIntentService.class);
			startService(app_intent);
		}

		setContentView(R.layout.main);

		decorView = getWindow().getDecorView();

		Intent myIntent = getIntent();
		// Only a launch carrying "logged_in" sets the handle, runs first-time setup or imports
		// tribes; otherwise only the UI is built.
		loggedIn = myIntent.getBooleanExtra("logged_in", false);
		if (loggedIn) {
			handle = myIntent.getStringExtra("username");
			if (handle != null) {
				Log.i(TAG, "User Handle: " + handle);
				storageManager.setCurrentUserHandle(handle);
			}

			if (myIntent.getBooleanExtra("first time", false) || firstTime) { // first time setup of db, including default tribe join and current user set-up
				Log.i(TAG, "First time setup initiated");

				// The database is reset before the default tribe is added and before the login
				// tribes are imported further down, so the reset cannot wipe them.
				storageManager.softResetDB();

				// The default tribe's current-user data is marked as invited and, when the "share
				// everyone" extra is set, as sharing identity. It is then saved with a single
				// update.
				Tribe everyone = addTribe(BluetoothConstants.EVERYONE_TRIBE_UUID, BluetoothConstants.EVERYONE_TRIBE_NAME, BluetoothConstants.EVERYONE_TRIBE_GLOBALID);
				CurrentUserTribeData td = everyone.getCurrentUserTribeData();
				td.setHasInvited(true);
				if (myIntent.getBooleanExtra("share everyone", false)) {
					td.setShareIdentity(true);
				}
				storageManager.update(td);

				String longName = myIntent.getStringExtra("long name");
				byte[] img = myIntent.getByteArrayExtra("img");
				// The current user is written only when a name or an image arrived, and both
				// changes go out in one update.
				if (longName != null || img != null) {
					if (longName != null) {
						storageManager.currentUser.setLongName(longName);
					}
					if (img != null) {
						storageManager.setCurrentUserImage(img, false);
					}
					storageManager.update(storageManager.currentUser);
				}

				firstTime = false;
				Log.e(TAG, "DB Verification Result: " + storageManager.verifyDB());

				// Sends the refreshed push token to the server; the code 9 comes first, as this
				// request's preceding log labels it. The reply goes to networkFinish, which
				// ignores it.
				NetworkTask netTask = new NetworkTask(this);
				netTask.delegate = this;
				Log.d(TAG, "About to execute ACTION_GCM_TOKEN");
				netTask.execute(new String[]{
						Integer.toString(9),
						ZokuFirebaseInstanceIDService.refreshedToken, "dummy"});

				// After first-time setup, ExploreActivity opens on top of this screen.
				Intent myIntent2 = new Intent(this, ExploreActivity.class);
				startActivity(myIntent2);

				BluetoothService.firstTime = true;
			}

			// An absent or empty extra is skipped. A parse or import failure is logged and does
			// not stop the activity from being built.
			String tribeStr = myIntent.getStringExtra("tribes");
			if (tribeStr != null && !tribeStr.equals("")) {
				try {
					tribes = new JSONArray(tribeStr);
					addTribes(tribes);
					printTribes(tribes);
				} catch (Exception e) {
					Log.d(TAG, "Error turning tribeStr from login into a JSONArray");
					e.printStackTrace();
				}
			}
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter creates fragments by position. getItem returns null for any index without a
		// case, which can only be reached if Titles grows without a matching case.
		mViewPager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
			@Override
			public int getCount() {
				return Titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return Titles[position];
			}

			@Override
			public Fragment getItem(int i) {
				Fragment frag = null;
				switch (i) {
					case OPTIONS_PAGE:
						frag = new OptionsFragment();
						break;
					case INTERSECTIONS_PAGE:
						frag = new IntersectionsFragment();
						break;
					case MY_TRIBES_PAGE:
						frag = new MyTribesFragment();
						break;
					default:
						Log.e(TAG, "error, out of index bounds");
						break;
				}
				return frag;
			}
		});
		// Opens on the Matches page (index 1) rather than the first tab.
		mViewPager.setCurrentItem(INTERSECTIONS_PAGE);

		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		tabs.setDistributeEvenly(true);

		// Setting Custom Color for the Scroll bar indicator of the Tab View
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				// Every tab gets the same indicator color, whatever its position.
				return getResources().getColor(R.color.TabScrollColor);
			}
		});

		// Setting the ViewPager For the SlidingTabsLayout
		tabs.setViewPager(mViewPager);

		// Registered in onResume for the "registrationComplete" action and unregistered in
		// onPause.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
			}
		};

		instance = this;

		final String action = myIntent.getAction();
		// For a launch from a message notification, every extra of the launch intent is copied
		// into the UserDetailActivity intent.
		if (action != null && action.equals(NotificationService.MESSAGE_ACTION)) {
			Intent intent = new Intent(getContext(), UserDetailActivity.class);
			Long id = myIntent.getLongExtra("id", 0);
			if (id != null) {
				intent.putExtras(myIntent);
				startActivity(intent);
			}
		}

		// Scales the icon size with screen density: 480 dpi gives 480 * 300 / 480 = 300, and 320
		// dpi gives 200. The multiplication comes first so that integer division keeps precision.
		Tribe.iconSize = getResources().getDisplayMetrics().densityDpi * 300 / 480;

		launchDeepLinkActivity(myIntent); // handle deep linking
		// Built here but only connected in onStart. onConnected then requests location updates.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		// Asks for fine location at runtime. If it is refused, onConnected catches the resulting
		// SecurityException and no updates are requested.
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, }, REQUEST_CODE_ASK_PERMISSIONS);
	}

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Only identifies this permission request in the result callback.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

	public void startLoadingProgress() {
	}

	public void onStart() {
		super.onStart();
		if (firstOpen) {
			firstOpen = false;
		}

		// Shows a non-cancelable spinner for a pending sticker download and dismisses it after
		// 5000 ms.
		if (loading) {
			progress = new ProgressDialog(this);
			progress.setTitle("Loading Sticker");
			progress.setMessage("Please wait while your new tribe sticker is downloaded.");
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// dismiss the progress dialog after 5000ms
					loading = false;
					if (progress != null) {
						progress.dismiss();
					}
				}
			}, 5000);

			// The flag is cleared straight away, so a later onStart does not show the dialog
			// again. The delayed runnable clears it too.
			loading = false;
		}

		// Creates a new receiver on each start; onStop unregisters it.
		registerDeepLinkReceiver(); // Add deep link receiver when activity starts
		mGoogleApiClient.connect();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only replaces the stored intent. onCreate's handling does not run again, but later
		// getIntent calls return this new intent.
		setIntent(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterDeepLinkReceiver(); // Unregister when activity stops
		// Pairs with connect() in onStart, whose onConnected requests the updates again.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
		mGoogleApiClient.disconnect();
	}

	/** Register a receiver that handles incoming deep links
	 *
	 */
	private void registerDeepLinkReceiver() {
		//register this receiver for whenever MainActivity receives a deep link
		mDeepLinkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AppInviteReferral.hasReferral(intent)) {
					launchDeepLinkActivity(intent);
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(getString(R.string.action_deep_link));
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeepLinkReceiver, intentFilter);
	}

	private void unregisterDeepLinkReceiver() {
		// Skips unregistering when no receiver has been registered yet.
		if (mDeepLinkReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeepLinkReceiver);
		}
	}

	/**
	 * Acts only when the intent carries a data URI. It switches to My Tribes and hands the URI to
	 * ExploreActivity.
	 */
	private void launchDeepLinkActivity(Intent intent) {
		Uri data = intent.getData();
		if (data  != null) {
			Log.i(TAG, "DATA URI: " + data);
			mViewPager.setCurrentItem(MY_TRIBES_PAGE); // Once processed, return to the My Tribes page
			Intent dActivity = new Intent(this, ExploreActivity.class);
			dActivity.setData(data);
			startActivity(dActivity);
		}
	}

	/** Show queued notifications as dialogs, one after another
	 *
	 */
	public void showNotifications() {
            // Each call takes one queue entry, laid out as title, message, buttonOne, buttonTwo
            // and url. An entry shorter than five elements throws ArrayIndexOutOfBoundsException.
            // Every button that dismisses calls this method again, so the queue drains one dialog
            // at a time and stops when it is empty.
            ZokuApplication mApplication = (ZokuApplication) getApplicationContext();
            if (!mApplication.isQueueEmpty()) {

                String[] notification = mApplication.getFromQueue();

                String title = notification[0];
                String message = notification[1];
                String buttonOne = notification[2];
                String buttonTwo = notification[3];
                final String url = notification[4];

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                // For notifications with a link
                if (url != null) {
                    Log.i(TAG, "URL, BUTTONTWO, BUTTONONE");
                    alertDialogBuilder.setMessage(message)
                            .setTitle(title)
                            .setPositiveButton(buttonTwo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);
                                }
                            })
                            .setNeutralButton(buttonOne, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel the dialog
                                    dialog.cancel();

                                    // enter recursive function
                                    showNotifications();
                                }
                            });
                }
                // For notifications with two buttons
                else if (buttonTwo != null) {
                    Log.i(TAG, "BUTTONTWO, BUTTONONE");
                    alertDialogBuilder.setMessage(message)
                            .setTitle(title)
                            .setPositiveButton(buttonTwo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // enter recursive function
                                    showNotifications();
                                }
                            })
                            .setNeutralButton(buttonOne, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel the dialog
                                    dialog.cancel();

                                    // enter recursive function
                                    showNotifications();
                                }
                            });
                } else if (buttonOne != null) {
                    Log.i(TAG, "BUTTONONE");
                    alertDialogBuilder.setMessage(message)
                        .setTitle(title)
                        .setPositiveButton(buttonOne, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel the dialog
                                dialog.cancel();

                                // enter recursive function
                                showNotifications();
                            }
                    });
                } else  {
                    // Else notification for when only have the message
                    alertDialogBuilder.setMessage(message)
                        .setTitle(title)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel the dialog
                                dialog.cancel();

                                // enter recursive function
                                showNotifications();
                            }
                    });
                }
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
	}

	// potentially not hold up garbage collection but just taking care of GreenDAO listeners
	protected void onDestroy() {
		// Clears the static sentinel tribe so its image is not kept alive after this activity.
		MyTribesFragment.mAddTribe = null; // disable static rendering image that will be garbage collected

		super.onDestroy();

		storageManager.cleanUp();

		// Cancelling the Timer ends its thread; it cannot be scheduled again afterwards.
		ghostTimer.cancel();
	}

	/**
	 * Starts tasks that should be completed when coming back into focus.
	 * For example, Bluetooth scanning restarts if there is a Bluetooth controller
	 * Also checks whether the last version check was on an earlier day to see if the app should be updated
	 */
	protected void onResume() {
		super.onResume();

		// These subscriptions are mirrored by the unsubscriptions in onPause, so the callbacks
		// only run while the activity is in the foreground.
		storageManager.subscribeTo(UpdateManager.Table.USERMESSAGE, onMessageUpdate);
		storageManager.subscribeTo(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));

		showNotifications();

		ZokuApplication mApplication = (ZokuApplication) getApplicationContext();
		Date lastUpdate = mApplication.getDate();

		// With no stored date, today's date is stored and no check runs. If the stored day is
		// earlier than today, the server is queried. Otherwise only the date is refreshed. For
		// example, last day of one month versus the first of the next gives a month difference of
		// -1, so the check runs.
		if (lastUpdate != null) {
			// Checks to compare to see if it has been a day and informs the user
			Date d2 = new Date();
			Log.i("LAST DATE", lastUpdate.toString());
			Log.i("CURR DATE", d2.toString());
			Calendar cal1 = DateToCalendar(lastUpdate);
			Calendar cal2 = DateToCalendar(d2);

			if (compare(cal1, cal2) < 0) {
				// The HTTP call runs on a plain thread, off the UI thread. The dialog is posted
				// back with runOnUiThread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						ZokuApplication mApplication = (ZokuApplication) getApplicationContext();

						try {
							MyHttpClient httpClient = new MyHttpClient(getContext());

                            SharedPreferences pref = getApplicationContext().getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);

							final String path = "/api/version";
                            final String query = "os=android&version=" + pref.getString("version", "0.0.1");
							// The request URL is NetworkTask.endpoint +
							// "/api/version?os=android&version=" + the stored version, which
							// defaults to "0.0.1".
							String full_url = NetworkTask.endpoint + path + "?" + query;


							HttpGet newGet = new HttpGet(full_url);

							try {
								HttpResponse response = httpClient.execute(newGet);
								final HttpEntity entity = response.getEntity();
								if (entity != null)  {
                                                                    final String appPackageName = getPackageName();

									String responseText = EntityUtils.toString(entity);
                                                                    // A response whose JSON has no "text" field throws
                                                                    // JSONException inside the runnable. That is logged,
                                                                    // and no dialog is shown.
                                                                    final JSONObject versionResponse = new JSONObject(responseText);
                                                                    runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    String alert_message = versionResponse.getString("text");
                                                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                                                                                    alertDialogBuilder.setMessage(alert_message)
                                                                                            .setTitle("Update needed")
                                                                                            // Link to Google Play Store
                                                                                            .setPositiveButton("Open in Google Play", new DialogInterface.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                                                                                    startActivity(browserIntent);
                                                                                            }
                                                                                            })
                                                                                            .setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                                    // Cancel the dialog
                                                                                                    dialog.cancel();
                                                                                                }
                                                                                            });
                                                                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                                                                    alertDialog.show();
                                                                                } catch (Exception e) {
                                                                                    Log.e(TAG, e.toString());
                                                                            }
                                                                        }
                                                                    });
									// The date is only refreshed after a response with a body. A
									// thrown exception skips this line, so the check runs again on
									// the next resume.
									mApplication.updateDate(new Date());
								}

							} catch (Exception e) {
                                                        Log.e(TAG, e.toString());
					   		}
					   	} catch(Exception e) {
		                   	e.printStackTrace();
				   		}
					}
				});
				t.start();
			} else {
				mApplication.updateDate(new Date());
			}
		} else {
			mApplication.updateDate(new Date());
		}

		// Opens ExploreActivity on every resume for as long as LandingActivity.autoDeeplinkedValue
		// is non-empty.
		if (!LandingActivity.autoDeeplinkedValue.isEmpty()) {
			Intent myIntent = new Intent(this, ExploreActivity.class);
			startActivity(myIntent);
		}

		// Scanning restarts only when a Bluetooth controller exists.
		if (btController != null) {
			btController.startScan();
		}
	}

	/** Compare the dates of the two calendar instances
	 *
	 * @return int indicating if the first is greater than second or less than
	 */
	public int compare(Calendar c1, Calendar c2) {
		if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR))
			return c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
		if (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH))
			return c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
		return c1.get(Calendar.DAY_OF_MONTH) - c2.get(Calendar.DAY_OF_MONTH);
	}

	/** Convert a date into a calendar
	 *
	 * @return calendar object set to the given date
	 */
	public Calendar DateToCalendar(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/** Tasks to perform when activity loses focus
	 *
	 */
	@Override
	protected void onPause() {
        // The unregistrations mirror the registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		storageManager.unsubscribeFrom(UpdateManager.Table.USERMESSAGE, onMessageUpdate);
		storageManager.unsubscribeFrom(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserTribeDataUpdate);

		super.onPause();
	}

	/** Intent to go to tribe detail page
	 *
	 * @param view - the View corresponding to the textButton clicked
	 */
	public void onTribeButtonClick(View view) {
		// Each tribe button carries its Tribe as the view tag. The add button is recognised by
		// identity with MyTribesFragment.mAddTribe. With 9 or more joined tribes, a toast is shown
		// instead of opening ExploreActivity.
		Tribe tribe = (Tribe) view.getTag();
		if (tribe == MyTribesFragment.mAddTribe) {
			if (storageManager.getTribes().size() >= 9) {
				Toast.makeText(this, "You are limited in the number of tribes you can join so people only join the tribes they are most passionate about.", Toast.LENGTH_SHORT).show();
			} else {
				Intent myIntent = new Intent(this, ExploreActivity.class);
				startActivity(myIntent);
			}
		} else {
			Intent intent = new Intent(this, TribeDetailActivity.class);
			intent.putExtra("uuid", tribe.getUuidString());
			startActivity(intent);
		}
	}

	/**
	 * Does not call super, so the back button does nothing on this screen.
	 */
	public void onBackPressed() {
		// Prevents back button in Android from returning user to a logged out state.
	}

	public void onIntersectionsHelpClick(View view) {
		FlurryAgent.logEvent("Help button pressed");

		List<NearbyUser> nearbyUsersInRangeWithinMemory = storageManager.getNearbyUsersInRangeWithinMemory();
		Intent intent = new Intent(this, HelpActivity.class);
		// The scanning help shows when no nearby users are in range (null or empty list), the
		// intersections help otherwise.
		intent.putExtra(HelpActivity.KEY_HELP_FOR, nearbyUsersInRangeWithinMemory == null || nearbyUsersInRangeWithinMemory.size() == 0
				? HelpActivity.HELP_FOR_SCANNING : HelpActivity.HELP_FOR_INTERSECTIONS);
		startActivity(intent);
	}

	public void onMyTribesHelpClick(View view) {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra(HelpActivity.KEY_HELP_FOR, HelpActivity.HELP_FOR_MYTRIBES);
		startActivity(intent);
	}

	/**
	 * Gives anonymous inner classes the activity as a Context, where their own "this" would be the
	 * inner object.
	 */
	public Context getContext() {
		return this;
	}

	/**
	 * Requests high-accuracy updates using the interval, fastest interval and displacement
	 * constants. If location permission is missing, the SecurityException is printed and no
	 * updates are requested.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		try {
			LocationRequest mLocationRequest = new LocationRequest();
			mLocationRequest.setInterval(BluetoothConstants.LOCATION_REQUEST_INTERVAL); // Update location every five minutes
			mLocationRequest.setFastestInterval(BluetoothConstants.LOCATION_REQUEST_FASTEST_INTERVAL); // 5 seconds
			mLocationRequest.setSmallestDisplacement(BluetoothConstants.LOCATION_REQUEST_SMALLEST_DISPLACEMENT); // 10 meters
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		} catch(SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onLocationChanged(Location location) {
		// Collects the global ids of enabled tribes. With none enabled, no request is sent.
		List<Tribe> tribes = storageManager.getTribes();
		JSONArray _tribes = new JSONArray();
		boolean anyTribeEnabled = false; // default false, if at least one true, make server call
		for (Tribe tribe : tribes) {
			if (tribe.getEnable()) {
				anyTribeEnabled = true;
				_tribes.put(tribe.getGlobalId());
			}
		}
		if (anyTribeEnabled) {
			// Coordinates go longitude first, then latitude. JSONArray.put(double) throws
			// JSONException for NaN or infinite values, which is printed and leaves the array
			// short.
			JSONArray loc = new JSONArray();
			try {
				loc.put(location.getLongitude());
				loc.put(location.getLatitude());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			NetworkTask netTask = new NetworkTask(this);
			netTask.delegate = this;
			Log.d(TAG, "About to execute ACTION_USER_LOCATION");
			// Sends the code 8, then the coordinate pair, then the tribe id array. For example,
			// enabled tribes "a" and "b" give [lng,lat] and ["a","b"].
			netTask.execute(new String[]{
					Integer.toString(8),
					loc.toString(),
					_tribes.toString()
			});
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void networkFinish(String json) {

	}

}
