package com.velroto.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velroto.android.http.NetworkTask;
import com.velroto.android.http.NetworkTaskInterface;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.ImageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This creates an account creation activity where it creates a new user. After the account has been created it
 * starts the registration intent service and goes to MainActivity.
 *
 */
public class CreateAccountActivity extends Activity implements NetworkTaskInterface
{
    private static final String TAG = CreateAccountActivity.class.getSimpleName();
    String latestHash, latestUsername;
    TextView mUsername;
    Context context;
    ProgressDialog progressDialog;
    byte[] image_byte;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account);

        context = this;

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mUsername = (TextView) findViewById(R.id.ca_username);

        findViewById(R.id.ca_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueAccountCreation();
            }
        });

        final EditText nickname = (EditText)findViewById(R.id.nickname);
        nickname.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the ACTION_DOWN of Enter is consumed, to hide the keyboard. Every other key
                // event passes through to the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nickname.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        DBStorageManager.getInstance(this);
        // commit writes synchronously, so "complete" is already false on disk before any account
        // request can be sent.
        DBStorageManager.prefsEditor.putBoolean("complete", false);
        DBStorageManager.prefsEditor.commit();
    }

    public void continueAccountCreation(){
        NetworkTask netTask = new NetworkTask(this);
        netTask.delegate = this;
        Log.d(TAG, "About to execute ACTION_USER_CREATE");
        progressDialog.setMessage("Creating Account");
        progressDialog.show();
        // The first argument, "0", is the request code. networkFinish only acts on request code 0.
        netTask.execute(Integer.toString(0), latestUsername,
                "no token yet", latestHash);
    }

    /**
     * This handles the clicking of the upload image button. We want to launch an image picker to allow the user to
     * choose a photo.
     */
    public void uploadImageToUser(View v)
    {
        ImageManager.launchImageIntent(this);
    }

    // Allows for reference of the context.
    public Context getContext(){ return this; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The output must be JSON with status, object, action and request code. If a key is missing or
     * parsing fails, the user gets the server connection error message.
     */
    @Override
    public void networkFinish(String output) {
        Log.d(TAG, "A network thread has finished in " + TAG);
        progressDialog.dismiss();
        try
        {
            JSONObject jobj = new JSONObject(output);
            int status = jobj.getInt("status");
            String obj = jobj.getString("object");
            String action = jobj.getString("action");
            int requestCode = jobj.getInt("request code");
            Log.d(TAG, "Thread was " + obj + " " + action);
            Log.d(TAG, "Status> "+status);

            // NO_CONNECTION is checked before the request code, so it applies to every request.
            if (status == NetworkTask.NO_CONNECTION)
            {
                Toast.makeText(this, "This action requires an internet connection", Toast.LENGTH_SHORT).show();
            }
            else if(requestCode == 0)
            {
                if(status == 200) {
                    Log.d(TAG, "stuffs gonna go wild");
                    Intent intent = new Intent(this, MainActivity.class);
                    // "response" holds a JSON string that is parsed a second time here.
                    JSONObject inner = new JSONObject(jobj.getString("response"));
                    JSONArray tribes = inner.getJSONArray("tribes");
                    JSONObject user = inner.getJSONObject("user");
                    String cert = inner.getString("cert");
                    Log.d(TAG, "tribes=" + tribes.toString());
                    // The username returned by the server replaces any local value.
                    latestUsername = user.getString("username");

                    // Saving the username and the certificate it was issued.
                    SharedPreferences sp = getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    // apply writes in the background. These values are in memory at once but may
                    // not be on disk yet when MainActivity starts.
                    edit.putString("cerificate", cert).putString("username", latestUsername).apply();

                    //start the registration things
                    Intent i = new Intent(this, RegistrationIntentService.class);
                    startService(i);

                    intent.putExtra("logged_in", true);
                    intent.putExtra("tribes", tribes.toString());
                    intent.putExtra("username", latestUsername);
                    intent.putExtra("first time", true);

                    //get long name
                    String longn = ((EditText)findViewById(R.id.nickname)).getText().toString();
                    // The long name and image are added only when present, so MainActivity has to
                    // handle both extras being absent.
                    if(longn.length() > 0)
                        intent.putExtra("long name", longn);

                    if(image_byte != null){
                        intent.putExtra("img", image_byte);
                    }
                    //share everyone by the end of account creation
                    intent.putExtra("share everyone", true);

                    startActivity(intent);
                    Log.d(TAG, "about to start activity in intent");
                }
                else
                {
                    Toast.makeText(this, "Server Connection Error "+ status+". Please reset the application and try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch(Exception e)
        {
            Log.w(TAG, "Exception thrown in " + TAG);
            e.printStackTrace();
            Toast.makeText(this, "Server Connection Error. Please reset the application and try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only handles request code RESULT_LOAD_IMAGE with an OK result and a data intent.
        if(requestCode == ImageManager.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();

            try {
                // If compression throws, image_byte keeps the previous pick, or null if there was
                // none.
                image_byte = ImageManager.compress(this, selectedImage);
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
            ImageView imageView = (ImageView) findViewById(R.id.uploadedImage);
            imageView.setVisibility(View.VISIBLE);
            // The preview shows image_byte, which is what is passed to MainActivity as "img".
            imageView.setImageBitmap(ImageManager.ConvertToImage(image_byte));
        }
    }
}
