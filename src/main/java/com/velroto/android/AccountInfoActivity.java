/*
 * Shows and edits the current user's identity: the handle, the long name, the picture and a
 * share-identity flag for each tribe. onCreate fills the views from the storage manager's
 * currentUser and saves long-name edits as they are typed. A picked image comes back through
 * onActivityResult, which compresses and stores it, then redraws the picture from the stored data.
 * TribeIdentityAdapter lists the stored tribes, and each row's checkbox writes shareIdentity to
 * that tribe's CurrentUserTribeData.
 */
package com.velroto.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velroto.android.appdata.FlurryConstants;
import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.ImageManager;

import greendao.CurrentUserTribeData;
import greendao.Tribe;

import java.util.ArrayList;
import java.util.List;

public class AccountInfoActivity extends ZokuActivity{

    static final String TAG = AccountInfoActivity.class.getSimpleName();

    private TribeIdentityAdapter adapter;
    private DBStorageManager storageManager;
    private EditText longNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accountinfo);

        setActionBarToView(R.id.toolbar_accountInfo);

        storageManager = DBStorageManager.getInstance(this);

        // show the device name
        if(storageManager.currentUser != null)
            ((TextView) findViewById(R.id.text_accountInfo_deviceName)).setText(storageManager.currentUser.getHandle());

        // get the tribe list and show it to the listview with adapter
        final ListView listView = (ListView) findViewById(R.id.tribeIdentityList);
        // The adapter casts the list to ArrayList, so getTribes must return an ArrayList or
        // construction throws ClassCastException.
        adapter = new TribeIdentityAdapter(this, storageManager.getTribes());
        listView.setAdapter(adapter);

        //lock list view
        int dpInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        // The list is given a fixed height of 60dp per tribe instead of its own scroll height. For
        // example, three tribes at density 2.0 give 60 * 2 = 120 px each, so 360 px in total; the
        // dp value is truncated to an int first.
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = storageManager.getTribes().size()*dpInPx;
        listView.setLayoutParams(lp);

        //set up how to deal with keyboard focus
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        longNameEdit = (EditText) findViewById(R.id.long_name_display);
        // Opening the storage with this context loads the current user, or makes one.
        String longName = storageManager.currentUser.getLongName();
        if(longName != null)
            longNameEdit.setText(longName);

        // only show the cursor while the field has focus
        longNameEdit.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View v, boolean hasFocus){
                        ((EditText)v).setCursorVisible(hasFocus);
                    }

                }
        );

        // The watcher is added only after the stored name is placed in the field, so that first
        // fill does not trigger a save. After that, every keystroke reaches afterTextChanged.
        longNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //save the new long name in storage manager
                String oldLongName = storageManager.currentUser.getLongName();
                String newLongName = longNameEdit.getText().toString();

                //compare with the old one first
                if(oldLongName == null || !oldLongName.contentEquals(newLongName)){
                    // A null stored name always counts as changed, so even clearing the field
                    // saves an empty string. If the stored name is "Ann", typing "Anna" saves
                    // "Anna", and each later keystroke saves again.
                    storageManager.currentUser.setLongName(newLongName);
                    storageManager.update(storageManager.currentUser);
                    FlurryAgent.logEvent("Identity long name changed");
                }
            }
        });


        // The picture is shown only when the user has image data; otherwise the ImageView keeps
        // the visibility set in the layout.
        byte[] buff = storageManager.currentUser.getImageData();
        if(buff != null){
            ImageView imgView = (ImageView) findViewById(R.id.identity_image);
            imgView.setVisibility(View.VISIBLE);
            imgView.setImageBitmap(ImageManager.ConvertToImage(buff));
        }

        FlurryAgent.logEvent("Identity Page Visited");
    }


    /**
     * Opens the image picker through ImageManager. onActivityResult acts on the result only when
     * the request code is ImageManager.RESULT_LOAD_IMAGE.
     */
    public void onEditImageClick(View view){
        ImageManager.launchImageIntent(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only handles request code RESULT_LOAD_IMAGE with an OK result and a data intent. Every
        // other result goes to super only.
        if(requestCode == ImageManager.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            byte[] bitmap_byte = null;

            try {
                // If compress throws, a toast appears and nothing is stored, but the method still
                // continues and redraws the picture from the stored data below.
                bitmap_byte = ImageManager.compress(this, selectedImage);

                if(bitmap_byte != null && storageManager != null){
                    storageManager.setCurrentUserImage(bitmap_byte, true);
                    FlurryAgent.logEvent("Identity image changed");
                }
            }
            catch (Exception e) {
                Toast.makeText(this, "Error uploading image", Toast.LENGTH_SHORT).show();
            }

            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Get the cursor
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // A provider may give no cursor, no row or no path column; the path is then null.
            if (cursor != null) {
                // Move to first row
                boolean hasRow = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgDecodableString = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
            }
            ImageView imageView = (ImageView) findViewById(R.id.identity_image);
            imageView.setVisibility(View.VISIBLE);
            // The picture is read back from currentUser.getImageData() rather than bitmap_byte, so
            // it shows whatever the storage manager holds after the save attempt.
            imageView.setImageBitmap(ImageManager.ConvertToImage(storageManager.currentUser.getImageData()));
        }
    }

    /**
     * given the template for a listItem and a context it will show each item on the listview
     * takes a list of tribes to display
     */
    public class TribeIdentityAdapter extends ArrayAdapter {

        private final Context mContext;
        private final ArrayList<Tribe> tribeList;

        /**
         * tribeList is the same list object that is passed to ArrayAdapter, so a position in
         * getView matches the adapter's own items.
         */
        public TribeIdentityAdapter(Context context, List<Tribe> values) {
            super(context, R.layout.identity_list_item, values);
            this.mContext = context;
            this.tribeList = (ArrayList<Tribe>)values;
        }

        /**
         * Each call inflates a new row and ignores convertView, then binds the tribe at that
         * position into the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflator = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflator.inflate(R.layout.identity_list_item, parent,
                    false);
            TextView textView = (TextView) rowView
                    .findViewById(R.id.text_tribe_name);

            ImageView imageView = (ImageView) rowView
                    .findViewById(R.id.tribe_icon);

            final Tribe tribe = tribeList.get(position);
            // A null tribe is only logged, and its row is returned with the layout's default text,
            // icon and checkbox.
            if(tribe == null) {
                BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "tribe found null in TribeIdentityAdapter.getView");
            }
            else{
                final CurrentUserTribeData tribeData = tribe.getCurrentUserTribeData();

                textView.setText(tribe.getName());
                Bitmap icon = ImageManager.ConvertToImage(tribe.getIconData());
                // The icon is replaced only when ConvertToImage returns a bitmap; otherwise the
                // layout's default icon stays.
                if(icon != null)
                    imageView.setImageBitmap(icon);

                CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.check_tribe_identity);
                // A tribe without CurrentUserTribeData shows as unchecked. Toggling its box then
                // changes only the view, because the listener saves nothing when tribeData is
                // null.
                checkBox.setChecked(tribeData != null && tribeData.getShareIdentity());
                // The listener is attached after setChecked, so setting the initial state does not
                // write to storage or log an event.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                        if(tribeData != null){
                            tribeData.setShareIdentity(isChecked);
                            // The captured tribeData object is changed and then saved through the
                            // same storage manager that the activity uses.
                            storageManager.update(tribeData);
                            FlurryAgent.logEvent("Allow Identity Switched", FlurryConstants.params("Tribe Name", tribe.getName()));
                        }
                    }
                });
            }


            return rowView;
        }
    }


}
