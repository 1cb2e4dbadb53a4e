/*
 * Shows the current user's tribes as a grid of tiles ending with an add tile, and keeps it fresh
 * through the storage manager's TRIBE update subscription. onCreateView builds the adapter and
 * subscribes, onDestroyView unsubscribes, and each update rebuilds the adapter's contents on the
 * UI thread. Long-pressing a tile toggles that tribe through the storage manager, or opens its
 * detail page to send an invite first. When DBStorageManager.uniqueActivatedTribe is set, the
 * static mLastActivatedTribe tracks the one enabled tribe, and a long-press enable switches off
 * the previous one.
 */
package com.velroto.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.velroto.android.appdata.FlurryConstants;
import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.UpdateManager;

import greendao.CurrentUserTribeData;
import greendao.Tribe;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class MyTribesFragment extends Fragment {
    /**
     * Shared placeholder tribe for the add tile, built once per process from the btn_addtribe
     * drawable and marked enabled so its icon draws as-is; listeners compare against it by
     * identity.
     */
    public static Tribe mAddTribe = null;
    /**
     * In unique mode, the one tribe currently enabled, or null when none is.
     */
    public static Tribe mLastActivatedTribe = null;

    /**
     * Static so activateUniqueTribe can run without an instance; it is only set in onCreateView,
     * so that method needs a view created first.
     */
    private static List<Tribe> tribes;

    private View layoutMyTribes;

    private DBStorageManager storageManager;
    private MyTribesAdapter adapter;
    public GridView mTribesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutMyTribes = inflater.inflate(R.layout.mytribes, container, false);

        mTribesView = (GridView)layoutMyTribes.findViewById(R.id.grid);
        mTribesView.setFocusable(false);
        mTribesView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mTribesView.clearFocus();

        storageManager = DBStorageManager.getInstance(getActivity());
        // Subscribed here and removed in onDestroyView, so the subscription lasts as long as the
        // view.
        storageManager.subscribeTo(UpdateManager.Table.TRIBE, onMyTribesUpdate);
        tribes = storageManager.currentUser.getTribes();

        if (DBStorageManager.uniqueActivatedTribe)
            activateUniqueTribe();

        adapter = new MyTribesAdapter(getActivity(), R.layout.mytribes_tribe, tribes);
        // The add tile is appended only on the first creation; later views get it back when
        // onMyTribesUpdate rebuilds the list.
        if (mAddTribe == null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.btn_addtribe);
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            mAddTribe = new Tribe();
            mAddTribe.setIconData(stream.toByteArray());
            mAddTribe.setEnable(true);
            adapter.add(mAddTribe);
        }

        mTribesView.setAdapter(adapter);

        // Signals a TRIBE update, the table onMyTribesUpdate listens to, so the grid is rebuilt
        // from storage.
        storageManager.alertUpdate(UpdateManager.Table.TRIBE, 0, UpdateManager.Action.UPDATE);

        return layoutMyTribes;
    }

    public static void activateUniqueTribe() {
        // keep only the first enabled tribe enabled

        mLastActivatedTribe = null;
        // Example: with tribes A, B, C where A and C are enabled, A becomes mLastActivatedTribe
        // and C is set disabled; with none enabled the field stays null. This changes the entities
        // only and does not call storageManager.enableTribe.
        for (Tribe tribe : tribes) {
            if (tribe.getEnable()) {
                if (mLastActivatedTribe == null) {
                    mLastActivatedTribe = tribe;
                } else {
                    tribe.setEnable(false);
                }
            }
        }
    }

    private UpdateManager.UpdateCallback onMyTribesUpdate = new UpdateManager.UpdateCallback() {
        @Override
        protected void run(long notificationId, UpdateManager.Action action) {
            // adapter is null until onCreateView has run, so updates arriving earlier are ignored.
            if (adapter != null) {
                Runnable doInUI = new Runnable() {
                    @Override
                    public void run() {
                        List<Tribe> t = storageManager.getTribes();

                        // Order matters: the cached tribe list on currentUser is reset, the
                        // adapter is refilled and sorted with MainActivity.tribeComparator, and
                        // the add tile is appended only after sorting so it stays last.
                        storageManager.currentUser.resetTribes();
                        adapter.clear();
                        adapter.addAll(t);
                        adapter.sort(MainActivity.tribeComparator);
                        adapter.add(mAddTribe);
                    }
                };

                Activity parentActivity = getActivity();
                // Adapter changes belong on the UI thread; once detached there is no activity, and
                // the rebuild runs on the calling thread instead.
                if (parentActivity != null)
                    parentActivity.runOnUiThread(doInUI);
                else
                    doInUI.run();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // helpButtonVisibility is a View visibility value, applied each time the fragment starts.
        layoutMyTribes.findViewById(R.id.button_myTribesHelp).setVisibility(DBStorageManager.helpButtonVisibility);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        storageManager.unsubscribeFrom(UpdateManager.Table.TRIBE, onMyTribesUpdate);
    }

    @Override
    public void onResume() {
        super.onResume();
        storageManager.alertUpdate(UpdateManager.Table.TRIBE, 0, UpdateManager.Action.UPDATE);
    }

    public static class MyTribesAdapter extends ArrayAdapter {

        private int mResource;
        private LayoutInflater mInflater;

        private DBStorageManager storageManager;

        public MyTribesAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);

            mResource = resource;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            storageManager = DBStorageManager.getInstance(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every cell is built by createViewFromResource, reusing convertView when the grid
            // offers one.
            return createViewFromResource(position, convertView, parent, mResource);
        }

        private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
            View view;
            final Tribe tribe = (Tribe)getItem(position);
            Button text = null;
            ImageButton image = null;

            if (convertView == null)
                view = mInflater.inflate(resource, parent, false);
            else
                view = convertView;

            // A null item leaves the reused or fresh cell unbound.
            if (tribe == null) {
                Log.e("MyTribesAdapter", "null tribe");
                return view;
            }

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    // The tribe is read from the tag, not captured, so a recycled cell acts on the
                    // tribe it shows now; this is also why the add tile check below is needed, as
                    // a recycled cell keeps the listener it got for a real tribe.
                    Tribe tribe = (Tribe)view.getTag();
                    if (tribe != mAddTribe) {
                        Boolean newEnable = !tribe.getEnable();
                        // Allowed toggles: any disable, an enable when the user's tribe data
                        // records an invitation, or an enable of the everyone tribe. Example:
                        // enabling a tribe with no invitation instead opens TribeDetailActivity
                        // with launch_invite true and returns false, leaving the long press
                        // unconsumed.
                        if (!newEnable || (tribe.getCurrentUserTribeData() != null && tribe.getCurrentUserTribeData().getHasInvited()) || tribe.getAdvertiseUuidString().equals(BluetoothConstants.EVERYONE_TRIBE_UUID)) {
                            try {
                                storageManager.enableTribe(tribe, newEnable);
                                // In unique mode, enabling a different tribe disables the
                                // previously active one. Disabling the active one clears
                                // mLastActivatedTribe.
                                if (DBStorageManager.uniqueActivatedTribe && newEnable && (mLastActivatedTribe != tribe)) {
                                    if (mLastActivatedTribe != null)
                                        storageManager.enableTribe(mLastActivatedTribe, false);
                                    mLastActivatedTribe = tribe;
                                } else if (!newEnable && mLastActivatedTribe == tribe)
                                    mLastActivatedTribe = null;
                            } catch (IllegalStateException e) {
                                // A failed enable is only logged; the Flurry event below is still
                                // sent and the press still counts as handled.
                                Log.e("MyTribesAdapter", "IllegalStateException in onLongClick for tribe: " + tribe.getName());
                            }
                        } else {
                            Intent tribeDetailsPage = new Intent(getContext(), TribeDetailActivity.class);
                            tribeDetailsPage.putExtra("uuid", tribe.getAdvertiseUuidString());
                            tribeDetailsPage.putExtra("launch_invite", true);
                            getContext().startActivity(tribeDetailsPage);

                            return false;
                        }
                    }
                    FlurryAgent.logEvent("Tribe Enable Toggled by Tap & Hold", FlurryConstants.params("Tribe Name", tribe.getName()));
                    return true;
                }
            };

            try {
                image = (ImageButton)view.findViewById(R.id.imageButton_tribe);
            } catch (ClassCastException e) {
                Log.e("MyTribesAdapter", "You must supply a resource ID for a ImageView");
                throw new IllegalStateException("MyTribesAdapter requires the resource ID to be a ImageView", e);
            } finally {
                // The tag is set on every bind so the long-click listener and later reuse see the
                // current tribe.
                image.setTag(tribe);
                if (tribe != mAddTribe)
                    image.setOnLongClickListener(longClickListener);

                // Enabled tribes show their plain icon; disabled ones show layer_tribeoff when an
                // invitation is recorded and layer_tribeinvite otherwise.
                if (tribe.getEnable()) {
                    tribe.setViewDrawableToIcon(image, false);
                } else {
                    CurrentUserTribeData t = tribe.getCurrentUserTribeData();
                    if (t != null && t.getHasInvited())
                        tribe.setViewDrawableToLayerDrawable(image, R.drawable.layer_tribeoff);
                    else
                        tribe.setViewDrawableToLayerDrawable(image, R.drawable.layer_tribeinvite);
                }
            }

            try {
                text = (Button)view.findViewById(R.id.button_tribe);
            } catch (ClassCastException e) {
                Log.e("MyTribesAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException("MyTribesAdapter requires the resource ID to be a TextView", e);
            } finally {
                // The label button carries the same tag and listener, so a long press on either
                // the icon or the name acts on the tribe.
                text.setText(tribe.getName());
                text.setTag(tribe);
                if (tribe != mAddTribe)
                    text.setOnLongClickListener(longClickListener);
            }

            return view;
        }
    }
}
