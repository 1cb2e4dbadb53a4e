/*
 * Shows a nearby user, found by the "id" extra or else by the "handle" extra, and lets the local
 * user give that person a name and picture stored as a Contact. Name edits are saved on each text
 * change, and picked images arrive through onActivityResult. In both paths the Contact is created
 * through DBStorageManager the first time and updated afterwards. The user that was found is kept
 * in a public static field, and the screen closes if no user matches.
 */
package com.velroto.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velroto.android.utilities.BluetoothConstants;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.ImageManager;

import greendao.Contact;
import greendao.NearbyUser;

public class UserInfoActivity extends ZokuActivity {
    private final static String TAG = UserInfoActivity.class.getSimpleName();
    /**
     * A static field, so it is shared by every instance and keeps its last value after this screen
     * closes.
     */
    public static NearbyUser nearbyUser = null;
    private ImageView userImage;
    private EditText userName;
    private DBStorageManager storageManager;
    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearbyuser_info);
        setActionBarToView(R.id.toolbar_userInfo);

        Intent intent = getIntent();
        storageManager = DBStorageManager.getInstance(this);
        Long id = intent.getLongExtra("id", 0L);
        String handle = intent.getStringExtra("handle");

        // getLongExtra returns a primitive, so the boxed id is never null and the id lookup always
        // runs, using 0 when the extra is absent. The handle lookup runs only if that finds
        // nobody.
        if(id != null){
            nearbyUser = storageManager.findUserById(id);
        }
        if(nearbyUser == null){
            nearbyUser = storageManager.findUserByHandle(handle);
            // With neither an id nor a handle match there is nobody to show, so the screen closes.
            if(nearbyUser == null){
                finish();
                return;
            }
        }
        BluetoothConstants.dbLog(BluetoothConstants.L.e, TAG, "Nearby User ID: "+id);

        userImage = (ImageButton) findViewById(R.id.info_identity_image);
        userName = (EditText) findViewById(R.id.info_user_name);
        TextView userHandle = (TextView) findViewById(R.id.info_user_handle);
        // The displayed handle comes from the stored user, not from the extra.
        handle = nearbyUser.getHandle();
        if(handle!=null)
            userHandle.setText(handle);
        //Load the existing contact, if any
        contact = nearbyUser.getContact();
        if(contact != null){
            String longName = contact.getLongName();
            if(longName != null && longName.length() > 0)
                userName.setText(longName);


            Bitmap bitmap = ImageManager.ConvertToImage(contact.getImageData());
            if(bitmap != null){
                userImage.setImageBitmap(bitmap);
            }
        }
        // Show the cursor only while the userName has focus
        userName.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((EditText) v).setCursorVisible(hasFocus);
            }
        });

        // Save name changes to the contact, creating it if needed
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Runs after every edit. The first edit creates the contact with this name and no
                // image. Later edits write only when the text differs from the stored long name.
                String newName = userName.getText().toString();
                if(newName != null){

                    if(contact == null){
                        contact = storageManager.addContact(nearbyUser, newName, null);
                    }
                    else{
                        String oldName = contact.getLongName();
                        if(oldName == null || !oldName.equals(newName)) {
                            contact.setLongName(newName);
                            storageManager.update(contact);
                        }
                    }
                }
            }
        });
    }
    public void onEditImageClick(View v){
        ImageManager.launchImageIntent(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The first picked image creates the contact with no name. Any failure shows a toast and
        // leaves the stored image unchanged.
        if (requestCode == ImageManager.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            try{
                byte[] bitmap_byte = ImageManager.compress(this, selectedImage);

                if(bitmap_byte != null){

                    if(contact == null){
                        contact = storageManager.addContact(nearbyUser, null, bitmap_byte);
                    }else{
                        contact.setImageData(bitmap_byte);
                        storageManager.update(contact);
                    }

                    // The view is refreshed from the contact's stored bytes rather than the
                    // freshly compressed array.
                    Bitmap userBitmap = ImageManager.ConvertToImage(contact.getImageData());
                    if(userBitmap != null){
                        userImage.setImageBitmap(userBitmap);
                    }
                }

            } catch(Exception e){
                Toast.makeText(this,"Error uploading image",Toast.LENGTH_SHORT ).show();
            }
        }
    }
}
