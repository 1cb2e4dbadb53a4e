/*
 * Shows nearby users who share at least one tribe in a sortable list, with a spinning
 * Bluetooth-ring scanning screen and a Bluetooth-off screen. onCreateView wires everything up: it
 * subscribes onNearbyUserUpdate to the storage manager's NEARBYUSER and NEARBYUSERTRIBEDATA
 * tables, builds the adapter and the shared divider sentinel, and registers a receiver for
 * Bluetooth adapter state changes. Each storage update reloads users on the UI thread, refills the
 * adapter, keeps the divider only when both in-range and out-of-range users exist, and re-sorts
 * using the mode set by the two sort buttons. The bluetoothDisabled flag, changed by the receiver
 * and by a cancelled enable request, decides whether the disabled screen or the scan animation and
 * pull-to-refresh are active.
 */
package com.velroto.android;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.Colors;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.ImageManager;
import com.velroto.android.utilities.UpdateManager;
import com.velroto.android.wavatar.WavatarButton;

import greendao.Contact;
import greendao.NearbyUser;
import greendao.NearbyUserTribeData;
import greendao.Tribe;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class IntersectionsFragment extends Fragment {
    public static final String TAG = IntersectionsFragment.class.getSimpleName();

    /**
     * Sentinel row placed in the adapter between in-range and out-of-range users. Both the
     * comparator and the adapter recognise it by reference identity (==), not by field values. A
     * new instance is created on each onCreateView, and it is static so the static adapter class
     * can compare against it.
     */
    public static NearbyUser dividerUser = null;
    private List<NearbyUser> nearbyUsers;
    private IntersectionsAdapter adapter;
    private TextView scanningText;
    private ImageView range_close;
    private ImageView range_medium;
    private ImageView range_far;
    private ImageView bluetooth_logo;
    private RelativeLayout bluetoothRings;
    private View background;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Stays false when the device has no Bluetooth adapter at all, so the scan UI is shown in that
     * case. It is set true by onDisableBluetooth and reset by the STATE_ON broadcast.
     */
    private boolean bluetoothDisabled = false;
    /**
     * Read on every compare call, so it must be set before adapter.sort is called.
     */
    private int sortBy = MOST_RECENT;
    private Button sortRecentButton;
    private Button sortIntersectionsButton;

    private View usersView;
    private View noUsersView;
    /**
     * Public and static; the root of the inflated layout, replaced on each onCreateView and used
     * by the other methods to look up views.
     */
    public static RelativeLayout layoutIntersections;
    private LinearLayout layout_users;
    /**
     * Static and package-visible so the static IntersectionsAdapter can call findTribeDataByTribe
     * while binding rows.
     */
    static DBStorageManager storageManager;

    private final static int MOST_RECENT = 0;
    private final static int MOST_INTERSECTIONS = 1;

    /**
     * Orders rows for adapter.sort. Both modes first compute a base order, then let proximity 3
     * (out of range) push a user after any user not at proximity 3. The divider goes after
     * in-range users; out-of-range users are tested first, so they land after the divider.
     */
    private Comparator intersectionsComparator = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            NearbyUser nearbyUserLhs = (NearbyUser) lhs;
            NearbyUser nearbyUserRhs = (NearbyUser) rhs;

            boolean isDividerLhs = (nearbyUserLhs == dividerUser);
            boolean isDividerRhs = (nearbyUserRhs == dividerUser);

            // Proximity 3 is treated as out of range here, in the update callback and in the
            // adapter.
            boolean isOutOfRangeLhs = (nearbyUserLhs.getProximity() == 3);
            boolean isOutOfRangeRhs = (nearbyUserRhs.getProximity() == 3);

            int returnVal = 0;
            // Ascending id. Example: lhs id 5 in range, rhs id 3 out of range gives a base of 1,
            // then the isOutOfRangeRhs branch gives -1, so lhs comes first.
            if (sortBy == MOST_RECENT) {
                if (nearbyUserLhs.getId() < nearbyUserRhs.getId())
                    returnVal = -1;
                else if (nearbyUserLhs.getId() == nearbyUserRhs.getId())
                    returnVal = 0;
                else
                    returnVal = 1;

                if (isOutOfRangeLhs) {
                    // When both users are out of range, the id order stands; otherwise an
                    // out-of-range lhs sorts after rhs.
                    returnVal = isOutOfRangeRhs ? returnVal : 1;
                } else if (isOutOfRangeRhs) {
                    returnVal = -1;
                } else if (isDividerLhs) {
                    returnVal = 1;
                } else if (isDividerRhs) {
                    returnVal = -1;
                }
            }
            else if (sortBy == MOST_INTERSECTIONS) {
                // Pairs that involve the divider or a null tribe list skip the size comparison.
                // Two non-divider users, either of them with null tribes, compare equal (0).
                if (isDividerLhs || isDividerRhs ||
                        nearbyUserLhs.getTribes() == null || nearbyUserRhs.getTribes() == null) {
                    if (isDividerRhs) {
                        // When rhs is the divider, lhs comes before it unless lhs is out of range,
                        // so out-of-range users fall below the divider.
                        returnVal = isOutOfRangeLhs ? 1 : -1;
                    } else if (isDividerLhs) {
                        returnVal = isOutOfRangeRhs ? -1 : 1;
                    }

                } else {
                    // Descending by tribe count. Example: lhs has 4 tribes and rhs has 2, so 4 is
                    // neither less than nor equal to 2, giving -1 and lhs first.
                    int sizeLhs = nearbyUserLhs.getTribes().size();
                    int sizeRhs = nearbyUserRhs.getTribes().size();
                    if (sizeLhs < nearbyUserRhs.getTribes().size())
                        returnVal = 1;
                    else if (sizeLhs == sizeRhs)
                        returnVal = 0;
                    else
                        returnVal = -1;

                    // The same proximity override as in the recent mode, applied after the size
                    // order.
                    if (isOutOfRangeLhs) {
                        returnVal = isOutOfRangeRhs ? returnVal : 1;
                    } else if (isOutOfRangeRhs) {
                        returnVal = -1;
                    } else if (isDividerLhs) {
                        returnVal = 1;
                    } else if (isDividerRhs) {
                        returnVal = -1;
                    }
                }

            }
            return returnVal;
        }
    };

    /**
     * Called by the storage manager for changes to either subscribed table. rowID and action are
     * ignored, and the whole list is rebuilt on every call.
     */
    private UpdateManager.UpdateCallback onNearbyUserUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long rowID, UpdateManager.Action action) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        ((ZokuApplication) getActivity().getApplication()).getRange();
                    } catch (Exception ex) {}
                    Log.d("IntersectionsFragment", "nearby update callback called");
                    // Reloads from storage on every call, so the adapter reflects the latest
                    // in-memory set rather than applying incremental changes.
                    nearbyUsers = storageManager.getNearbyUsersInRangeWithinMemory();
                    Log.d("IntersectionsFragment", "NearbyUsers List Size: " + nearbyUsers.size());
                    if (adapter != null) {
                        adapter.clear();
                        for (NearbyUser user : nearbyUsers) {
                            // Only users with at least one tribe are listed, and getTribes() must
                            // return non-null here.
                            if (user.getTribes().size() > 0)
                                adapter.add(user);
                        }
                        // An empty list starts the scanning animation, which keeps restarting
                        // itself while the adapter stays empty.
                        if (adapter.isEmpty())
                        {
                            runSpinAnimation();
                        }

                        // With users listed, the divider is appended and removed below unless
                        // both groups exist. It only shows when it actually separates something.
                        if (adapter.getCount() == 0) {
                            usersView.setVisibility(View.GONE);
                            noUsersView.setVisibility(View.VISIBLE);
                        } else {
                            adapter.add(dividerUser);
                            usersView.setVisibility(View.VISIBLE);
                            noUsersView.setVisibility(View.GONE);
                            boolean outOfRangeUserPresent = false;
                            boolean inRangeUserPresent = false;
                            // The presence check walks the full list read from storage, including
                            // users left out of the adapter for having no tribes.
                            for (int i = 0; i < nearbyUsers.size(); i++) {
                                NearbyUser user = nearbyUsers.get(i);
                                if (user == dividerUser) {
                                    continue;
                                }
                                if (user.getProximity() == 3) {
                                    // OUT OF RANGE
                                    outOfRangeUserPresent = true;
                                } else {
                                    // IN RANGE
                                    inRangeUserPresent = true;
                                }
                            }
                            if (!inRangeUserPresent || !outOfRangeUserPresent)
                                adapter.remove(dividerUser);

                            // The divider's position comes entirely from the comparator, so it is
                            // added before sorting.
                            adapter.sort(intersectionsComparator);
                        }

                    } else {
                        Log.e("IntersectionsFragment", "No adapter found");
                    }
                }
            };
            // Posts to the UI thread when the fragment is attached; when it is detached, the work
            // runs on the calling thread.
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(r);
            else
                r.run();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutIntersections = (RelativeLayout) inflater.inflate(R.layout.intersections, container, false);
        // Paired with unregisterReceiver in onDestroy.
        getActivity().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        storageManager = DBStorageManager.getInstance(getActivity());
        // The same callback serves both tables; both subscriptions are removed in onDestroyView.
        storageManager.subscribeTo(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserUpdate);
        storageManager.subscribeTo(UpdateManager.Table.NEARBYUSER, onNearbyUserUpdate);
        nearbyUsers = storageManager.getNearbyUsersInRangeWithinMemory();
        List<NearbyUser> noDeviceUsers = storageManager.getNearbyUsers();
        // Stored users with an empty device id are deleted from storage before the list is shown.
        for (NearbyUser user : noDeviceUsers) {
            if (user.getDeviceId().isEmpty()) {
                storageManager.removeNearbyUser(user);
            }
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null)
            bluetoothDisabled = !btAdapter.isEnabled();

        layout_users = (LinearLayout) layoutIntersections.findViewById(R.id.layout_users);
        bluetoothRings = (RelativeLayout) layoutIntersections.findViewById(R.id.bluetoothRingLayout);
        bluetooth_logo = (ImageView) layoutIntersections.findViewById(R.id.bluetoothOff);
        range_close = (ImageView) layoutIntersections.findViewById(R.id.bluetoothclose);
        range_medium = (ImageView) layoutIntersections.findViewById(R.id.bluetoothmedium);
        range_far = (ImageView) layoutIntersections.findViewById(R.id.bluetoothfar);
        background = layoutIntersections.findViewById(R.id.background);
        scanningText = (TextView) layoutIntersections.findViewById(R.id.bluetoothscanning);
        usersView = layoutIntersections.findViewById(R.id.layout_users);
        noUsersView = layoutIntersections.findViewById(R.id.layout_noUsers);

        ListView listView = (ListView) layoutIntersections.findViewById(R.id.list);
        listView.setDivider(null);
        // The adapter is created over the list just loaded; later updates clear it and refill it
        // through add().
        adapter = new IntersectionsAdapter(getActivity(), R.layout.intersections_user, nearbyUsers);
        listView.setAdapter(adapter);

        // Built after the adapter and before alertUpdate below, because the update callback
        // appends this instance to the adapter.
        dividerUser = new NearbyUser();
        dividerUser.setHandle("divider");
        dividerUser.setDeviceId("");
        dividerUser.setInRange(true);
        dividerUser.setDates();
        dividerUser.setRssi(1);
        dividerUser.setId(new Long(0));

        sortRecentButton = (Button) layoutIntersections.findViewById(R.id.button_recent);
        sortRecentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is set first because the comparator reads sortBy during the sort.
                sortBy = MOST_RECENT;
                if (adapter != null)
                    adapter.sort(intersectionsComparator);

                sortRecentButton.setTextColor(Color.WHITE);
                // The selected sort button is white text on LIGHT_PURPLE, and the other uses the
                // inverse colours.
                sortIntersectionsButton.setTextColor(Colors.LIGHT_PURPLE);
                sortRecentButton.setBackgroundColor(Colors.LIGHT_PURPLE);
                sortIntersectionsButton.setBackgroundColor(Color.WHITE);
            }
        });
        sortIntersectionsButton = (Button) layoutIntersections.findViewById(R.id.button_intersections);
        sortIntersectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the recent button, with the colours swapped.
                sortBy = MOST_INTERSECTIONS;
                if (adapter != null)
                    adapter.sort(intersectionsComparator);

                sortRecentButton.setTextColor(Colors.LIGHT_PURPLE);
                sortIntersectionsButton.setTextColor(Color.WHITE);
                sortRecentButton.setBackgroundColor(Color.WHITE);
                sortIntersectionsButton.setBackgroundColor(Colors.LIGHT_PURPLE);
            }
        });

        layoutIntersections.findViewById(R.id.button_intersectionsHelp).setVisibility(DBStorageManager.helpButtonVisibility);

        storageManager.loadTribeData();
        // Signals an update on the NEARBYUSER table, which onNearbyUserUpdate is subscribed to,
        // with row id 0 and action UPDATE, so the initial list goes through the same path as later
        // changes.
        storageManager.alertUpdate(UpdateManager.Table.NEARBYUSER, 0, UpdateManager.Action.UPDATE);


        refreshLayout = (SwipeRefreshLayout) layoutIntersections.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeColors(Colors.DARK_PURPLE, Colors.DARK_PURPLE, Colors.DARK_PURPLE);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull-to-refresh indicator is dismissed after 100 ms; the 3-second ring spin
                // below stands in for progress. Handler() binds to the looper of the thread
                // running onRefresh.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 100);


                layout_users.setVisibility(View.INVISIBLE);
                scanningText.setVisibility(View.VISIBLE);
                bluetoothRings.setVisibility(View.VISIBLE);
                range_close.setColorFilter(null);
                range_medium.setColorFilter(null);
                range_far.setColorFilter(null);
                background.setVisibility(View.VISIBLE);


                // One 3000 ms linear turn from -10 to 350 degrees around each ring's centre. The
                // single Animation object is shared by all three rings.
                RotateAnimation anim = new RotateAnimation(-10, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(0);
                anim.setDuration(3000);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scanningText.setVisibility(View.INVISIBLE);
                        bluetoothRings.setVisibility(View.INVISIBLE);
                        background.setVisibility(View.INVISIBLE);
                        layout_users.setVisibility(View.VISIBLE);
                        Log.i("refreshlayout", refreshLayout.isEnabled() + "");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                range_close.startAnimation(anim);
                range_medium.startAnimation(anim);
                range_far.startAnimation(anim);

            }
        });

        final ListView lv = listView;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                boolean enable = false;

                if (lv != null && lv.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = lv.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = lv.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                // While Bluetooth is disabled the scroll state leaves refreshLayout untouched, so
                // the disabling done by showDisabledScreen holds.
                if (!bluetoothDisabled) {
                    refreshLayout.setEnabled(enable);
                }
            }
        });

        // The disabled screen is applied first; the scan spin starts only when Bluetooth is not
        // disabled.
        showDisabledScreen();
        if (!bluetoothDisabled)
            runSpinAnimation();

        return layoutIntersections;
    }

    /**
     * Shows the ring scanning screen and spins the rings for 3 seconds. When the spin ends and the
     * adapter is still empty, it calls itself again, so the spin repeats until at least one user
     * is listed or the adapter is absent.
     */
    public void runSpinAnimation()
    {
        LinearLayout layout_users = (LinearLayout) layoutIntersections.findViewById(R.id.layout_users);
        if (layout_users == null)
            Log.e(TAG, "layout_users found null");
        layout_users.setVisibility(View.INVISIBLE);
        scanningText.setVisibility(View.VISIBLE);
        bluetoothRings.setVisibility(View.VISIBLE);
        // Clears any grey tint that showDisabledScreen applied to the rings.
        range_close.setColorFilter(null);
        range_medium.setColorFilter(null);
        range_far.setColorFilter(null);
        background.setVisibility(View.VISIBLE);


        RotateAnimation anim = new RotateAnimation(-10, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
        anim.setDuration(3000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarts the scan cycle; otherwise the scanning overlay is hidden and the list
                // is shown.
                if (adapter != null && adapter.isEmpty())
                    runSpinAnimation();
                else {
                    LinearLayout layout_users = (LinearLayout) layoutIntersections.findViewById(R.id.layout_users);
                    scanningText.setVisibility(View.INVISIBLE);
                    bluetoothRings.setVisibility(View.INVISIBLE);
                    background.setVisibility(View.INVISIBLE);
                    layout_users.setVisibility(View.VISIBLE);
                    Log.i("refreshlayout", refreshLayout.isEnabled() + "");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        range_close.startAnimation(anim);
        range_medium.startAnimation(anim);
        range_far.startAnimation(anim);

    }

    /**
     * Binds NearbyUser rows. The fields view, nearbyUser and outOfRange are scratch state for the
     * row being bound, and setOnClickListener reads view and nearbyUser, so it may only be called
     * during createViewFromResource.
     */
    public static class IntersectionsAdapter extends ArrayAdapter {

        private int mResource;
        private LayoutInflater mInflater;
        private View view;
        private Context mContext;
        private NearbyUser nearbyUser;
        private boolean outOfRange;

        public IntersectionsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
            mContext = context;
            mResource = resource;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, mResource);
        }

        private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                            int resource) {
            // Divider rows are always freshly inflated and never reused. User rows reuse
            // convertView only when it contains linearLayout_user, which keeps a recycled divider
            // view from being used as a user row.
            nearbyUser = (NearbyUser) getItem(position);
            try {
                if (nearbyUser == dividerUser) {
                    view = mInflater.inflate(R.layout.intersections_divider, parent, false);
                } else {
                    if (convertView == null || convertView.findViewById(R.id.linearLayout_user) == null)
                        view = mInflater.inflate(resource, parent, false);
                    else
                        view = convertView;
                    outOfRange = nearbyUser.getProximity() == 3;

                    // Each of the three clickable areas opens the user's detail screen.
                    setOnClickListener(R.id.card_view);
                    setOnClickListener(R.id.linearLayout_tribes);
                    setOnClickListener(R.id.intersections_user_image);

                    LinearLayout linearLayout;
                    List<Tribe> tribes = nearbyUser.getTribes();
                    // Sorts the user's own tribe list in place, so the icons below appear in
                    // tribeComparator order.
                    Collections.sort(tribes, MainActivity.tribeComparator);

                    ImageView tribeView;

                    // --------- LAYOUT NEARBY USER PROFILE IMAGE INIT/HANDLING
                    linearLayout = (LinearLayout) view.findViewById(R.id.layout_nearby_user_initials);
                    WavatarButton userWavatar = (WavatarButton) view.findViewById(R.id.intersections_user_image);
                    // Reset
                    userWavatar.setImageDrawable(null);
                    userWavatar.setSeed(null);
                    // Load contact image
                    byte[] contactImage = null;
                    Contact contact = nearbyUser.getContact();
                    if (contact != null) {
                        contactImage = contact.getImageData();
                        if (contactImage != null) {
                            Bitmap bitmap = ImageManager.ConvertToImage(contactImage);
                            if (bitmap != null) {
                                // Adopt picture and show it
                                userWavatar.setImageBitmap(bitmap);
                                userWavatar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Default to wavatar
                    if (contactImage == null) {
                        // The seed joins both handles, each with its first three characters
                        // dropped. A handle shorter than three characters throws, and the catch
                        // below rethrows it as IllegalStateException.
                        String seed = MainActivity.handle.substring(3) + nearbyUser.getHandle().substring(3);
                        userWavatar.setSeed(seed);
                        userWavatar.invalidate();
                    }

                    // --------- LAYOUT NEARBY USER DATA
                    nearbyUser.isContacted();

                    ImageView image_unreadMessages ;
                    image_unreadMessages= (ImageView) view.findViewById(R.id.image_unreadMessages);
                    Integer unreadmessages = nearbyUser.getMessagesUnreadCount();
                    // The red unread marker shows only for users who have unread messages and are
                    // in range.
                    image_unreadMessages.setBackgroundColor(((unreadmessages > 0 && !outOfRange) ? Color.RED : Color.TRANSPARENT));

                    TextView userView = (TextView) view.findViewById(R.id.text_user);
                    userView.setText(nearbyUser.getIntersectionsDisplayName());


                    ImageView imageProximity = (ImageView) view.findViewById(R.id.image_proximity);
                    TextView text_minutesagoinrange = (TextView) view.findViewById(R.id.text_minutesagoinrange);

                    // Alpha is reset to 1 because recycled rows may carry an earlier value.
                    view.findViewById(R.id.linearLayout_user).setAlpha(1);


                    // Proximities 0 to 2 pick the matching range icon; 3 swaps the icon for a
                    // countdown text. Other values match no case, so the row keeps whatever
                    // visibility a recycled view had.
                    switch (nearbyUser.getProximity()) {
                        case 0:
                            imageProximity.setImageResource(R.drawable.range_close);
                            imageProximity.setVisibility(View.VISIBLE);
                            text_minutesagoinrange.setVisibility(View.GONE);
                            break;
                        case 1:
                            imageProximity.setImageResource(R.drawable.range_medium);
                            imageProximity.setVisibility(View.VISIBLE);
                            text_minutesagoinrange.setVisibility(View.GONE);
                            break;
                        case 2:
                            imageProximity.setImageResource(R.drawable.range_far);
                            imageProximity.setVisibility(View.VISIBLE);
                            text_minutesagoinrange.setVisibility(View.GONE);
                            break;
                        case 3:
                            long millis;
                            imageProximity.setVisibility(View.GONE);
                            text_minutesagoinrange.setVisibility(View.VISIBLE);
                            Date inRangeDate = nearbyUser.getInRangeDate();
                            if (inRangeDate == null)
                                millis = 0;
                            else
                                millis = inRangeDate.getTime() + DBStorageManager.NEARBY_USER_DELETE_TIME - System.currentTimeMillis();
                            if (millis < 1000)
                                text_minutesagoinrange.setText("Bye!");
                            else if (millis < 60000)
                                text_minutesagoinrange.setText("" + millis/1000 + " seconds remaining");
                            else if (millis < 120000)
                                text_minutesagoinrange.setText("1 min remaining");
                            else if (millis < 3600000)
                                text_minutesagoinrange.setText("" + millis/60000 + " mins remaining");
                            else if (millis < 7200000)
                                text_minutesagoinrange.setText("1 hr remaining");
                            else if (millis < 86400000)
                                text_minutesagoinrange.setText("" + millis/3600000 + " hrs remaining");
                            else if (millis < 172800000)
                                text_minutesagoinrange.setText("1 day remaining");
                            else
                                text_minutesagoinrange.setText("" + millis/86400000 + " days remaining");
                            break;
                    }

                    linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout_tribes);
                    // Clears the previous binding's tribe icons before one icon per tribe is
                    // inflated and added.
                    linearLayout.removeAllViewsInLayout();
                    for (int i = 0; i < tribes.size(); i++) {
                        LinearLayout newTribe = (LinearLayout) mInflater.inflate(R.layout.intersections_user_tribe, linearLayout, false);
                        linearLayout.addView(newTribe);
                        tribeView = (ImageView) newTribe.getChildAt(0);
                        Tribe tribe = tribes.get(i);
                        NearbyUserTribeData tribeData = IntersectionsFragment.storageManager.findTribeDataByTribe(nearbyUser, tribe);
                        // A liked tribe for this user gets the layered liked drawable; otherwise
                        // the tribe's icon is drawn, varied by the user's ghost flag.
                        if (tribeData != null && tribeData.getIsLiked())
                            tribe.setViewDrawableToLayerDrawable(tribeView, R.drawable.layer_tribeliked);
                        else
                            tribe.setViewDrawableToIcon(tribeView, nearbyUser.isGhost());
                    }
                }
            } catch (Exception ex) {
                Log.e("IntersectionsAdapter", "Exception in createViewFromResource");
                // Any failure while binding is logged and rethrown with the original as its cause,
                // so it is not swallowed.
                throw new IllegalStateException("IntersectionsAdapter.createViewFromResource", ex);
            }

           return view;
        }

        /**
         * The user is stored as the view's tag, and the click handler reads it from v.getTag(), so
         * a recycled view always opens the user it was last bound to.
         */
        void setOnClickListener(int layoutID) {
            View layoutUser = view.findViewById(layoutID);
            layoutUser.setTag(nearbyUser);
            layoutUser.setClickable(true);
            layoutUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    intent = new Intent(mContext, UserDetailActivity.class);
                    NearbyUser user = (NearbyUser) v.getTag();
                    intent.putExtra("id", user.getId());
                    // The "range" extra comes from getInRange(), not from the proximity value used
                    // for display.
                    if (user.getInRange()) {
                        intent.putExtra("range", true);
                        Log.i(TAG, "starting userdetail: in range");
                    } else {
                        intent.putExtra("range", false);
                        Log.i(TAG, "starting userdetail: out of range");
                    }
                    // Started from the adapter's context, which the fragment creates from
                    // getActivity().
                    mContext.startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast picks the update overload that takes a NearbyUser; the argument is null.
        storageManager.update((NearbyUser)null);

        showDisabledScreen();
    }

    /**
     * Does nothing while bluetoothDisabled is true. It does not clear the grey ring tint;
     * runSpinAnimation does that.
     */
    public void hideDisabledScreen() {
        if (!bluetoothDisabled) {
            refreshLayout.setEnabled(true);
            TextView bluetoothOff = (TextView) layoutIntersections.findViewById(R.id.bluetoothOfftext);
            TextView bluetoothOffTextSubtitle = (TextView) layoutIntersections.findViewById(R.id.bluetoothbottomtext);


            layout_users.setVisibility(View.VISIBLE);
            bluetoothOff.setVisibility(View.INVISIBLE);
            bluetoothOffTextSubtitle.setVisibility(View.INVISIBLE);
            bluetoothRings.setVisibility(View.INVISIBLE);

            background.setVisibility(View.INVISIBLE);

        }
    }
    /**
     * Acts only when bluetoothDisabled is set. It greys the rings with a MEDIUM_GRAY SRC_IN tint,
     * and any exception while updating the views is swallowed.
     */
    public void showDisabledScreen() {
        if (bluetoothDisabled) {
            refreshLayout.setEnabled(false);
            TextView bluetoothOff = (TextView) layoutIntersections.findViewById(R.id.bluetoothOfftext);
            TextView bluetoothOffTextSubtitle = (TextView) layoutIntersections.findViewById(R.id.bluetoothbottomtext);

            try {

                // The user list is hidden so that only the Bluetooth-off texts and the greyed
                // rings show.
                layout_users.setVisibility(View.INVISIBLE);
                bluetoothOff.setVisibility(View.VISIBLE);
                bluetoothOffTextSubtitle.setVisibility(View.VISIBLE);
                range_close.setColorFilter(Colors.MEDIUM_GRAY, PorterDuff.Mode.SRC_IN);
                range_medium.setColorFilter(Colors.MEDIUM_GRAY, PorterDuff.Mode.SRC_IN);
                range_far.setColorFilter(Colors.MEDIUM_GRAY, PorterDuff.Mode.SRC_IN);
                bluetoothRings.setVisibility(View.VISIBLE);
                background.setVisibility(View.VISIBLE);
            } catch (Exception ex) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume, so the screen follows bluetoothDisabled as it was changed by
        // the receiver or by onActivityResult.
        showDisabledScreen();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the two subscriptions made in onCreateView.
        storageManager.unsubscribeFrom(UpdateManager.Table.NEARBYUSERTRIBEDATA, onNearbyUserUpdate);
        storageManager.unsubscribeFrom(UpdateManager.Table.NEARBYUSER, onNearbyUserUpdate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(mBluetoothStateReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BluetoothConstants.REQUEST_ENABLE_BT) {
            Activity activity = getActivity();
            // A cancelled Bluetooth enable request is handled the same way as Bluetooth being
            // turned off.
            if (resultCode == Activity.RESULT_CANCELED)
                onDisableBluetooth();
        }
    }

    private void onDisableBluetooth() {
        refreshLayout.setEnabled(false);
        // The flag is set before showDisabledScreen, which acts only when it is true.
        bluetoothDisabled = true;

        // Requires the host activity to be MainActivity; the cast throws otherwise. Advertising
        // and scanning stop, and stored nearby users are cleared.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.btController.stopAdvertise();
        mainActivity.btController.stopScan();
        storageManager.clearNearbyUsers(true);

        showDisabledScreen();
    }

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra falls back to ERROR. ERROR and any state other than OFF or
                // ON, such as the turning states, are ignored.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (btState) {
                    case BluetoothAdapter.STATE_OFF: {
                        refreshLayout.setEnabled(false);
                        onDisableBluetooth();
                        break;
                    }

                    case BluetoothAdapter.STATE_ON: {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // The controller is restarted and the flag cleared before
                        // hideDisabledScreen, which does nothing while the flag is still true.
                        mainActivity.btController.restart();
                        bluetoothDisabled = false;

                        hideDisabledScreen();
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    };

}
