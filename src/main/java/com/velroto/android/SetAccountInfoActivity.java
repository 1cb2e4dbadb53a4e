/*
 * Collects optional profile details: a nickname, a visibility choice and a picked image. It sends
 * them to MainActivity together with the values this screen received. The start button forwards
 * everything entered, while the skip link forwards only the received values. uploadImageToUser
 * starts the picker through ImageManager, and onActivityResult compresses the chosen image into
 * image_byte and shows a preview. The start button reads image_byte when it is clicked, so any
 * image picked before that tap is included.
 */
package com.velroto.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velroto.android.utilities.ImageManager;

public class SetAccountInfoActivity extends Activity {

	/**
	 * Holds the compressed bytes of the picked image. It is null until a compression succeeds and
	 * keeps its earlier value if compression throws.
	 */
	byte[] image_byte;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountdetail);

		// Each intent is built once and reused across clicks, so extras added on an earlier click
		// stay on it.
		final Intent startIntent = new Intent(this, MainActivity.class);
		final Intent skipIntent = new Intent(this, MainActivity.class);

		Intent intent = getIntent();

		// These defaults apply when the caller left an extra out: logged_in and first time fall
		// back to true, and the string extras to null.
		final boolean loggedIn = intent.getBooleanExtra("logged_in", true);
		final String tribes = intent.getStringExtra("tribes");
		final String username = intent.getStringExtra("username");
		final boolean firstTime = intent.getBooleanExtra("first time", true);

		final EditText nickname = (EditText) findViewById(R.id.nickname);

		final RadioGroup group = (RadioGroup) findViewById(R.id.buttonGroup);

		final Button startButton = (Button) findViewById(R.id.startButton);

		TextView skipButton = (TextView) findViewById(R.id.skipButton);

		final ImageButton button = (ImageButton) findViewById(R.id.imageUploadButton);

		// Enter on the nickname field only hides the soft keyboard. The key-down is consumed by
		// returning true, so no newline is added.
		nickname.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nickname.getWindowToken(), 0);

					return true;
				}
				return false;

			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The views are looked up again on every click, so the current text and the
				// current checked radio button are read.
				EditText nickname = (EditText) findViewById(R.id.nickname);

				String longName = nickname.getText().toString();

				RadioGroup visibleTo = (RadioGroup) findViewById(R.id.buttonGroup);

				// getCheckedRadioButtonId returns -1 when nothing is checked, which makes share
				// everyone false below.
				int showEveryone = visibleTo.getCheckedRadioButtonId();
				startIntent.putExtra("logged_in", loggedIn);
				startIntent.putExtra("tribes", tribes);
				startIntent.putExtra("username", username);
				startIntent.putExtra("first time", firstTime);
				// An empty nickname adds no long name extra.
				if (longName.length() > 0) {
					startIntent.putExtra("long name", longName);
				}
				if (image_byte != null) {
					startIntent.putExtra("img", image_byte);
				}

				// This is true only when the checked button is the everyone option.
				startIntent.putExtra("share everyone",
						showEveryone == R.id.everyoneSelected);

				startActivity(startIntent);
			}

		});

		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText nickname = (EditText) findViewById(R.id.nickname);

				String longName = nickname.getText().toString();

				// Skipping forwards only the four received values; the nickname, image and
				// visibility choice are not sent.
				skipIntent.putExtra("logged_in", loggedIn);
				skipIntent.putExtra("tribes", tribes);
				skipIntent.putExtra("username", username);
				skipIntent.putExtra("first time", firstTime);

				startActivity(skipIntent);

			}

		});

	}

	/**
	 * Starts the image picker through ImageManager; onActivityResult accepts results only with
	 * request code ImageManager.RESULT_LOAD_IMAGE.
	 */
	public void uploadImageToUser(View v) {
		ImageManager.launchImageIntent(this);

	}

	/**
	 * The key listener uses this to reach the activity as a Context, because inside the listener
	 * this refers to the listener itself.
	 */
	public Context getContext() {
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results with other request codes, cancelled picks and null data are ignored.
		if (requestCode == ImageManager.RESULT_LOAD_IMAGE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri selectedImage = data.getData();
					try {
						// If compression fails, only a toast is shown and image_byte keeps any
						// earlier image.
						image_byte = ImageManager.compress(this, selectedImage);
					} catch (Exception e) {
						Toast.makeText(this, "Error uploading image", Toast.LENGTH_SHORT).show();
					}
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Asks the content resolver for the MediaStore DATA column of the picked URI.
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// A provider may give no cursor, no row or no path column; the path is then
					// null.
					if (cursor != null) {
						boolean hasRow = cursor.moveToFirst();
						int columnIndex = cursor
								.getColumnIndex(filePathColumn[0]);
						String filePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
						cursor.close();
					}
					ImageView newImage = (ImageView) findViewById(R.id.uploadedImage);
					newImage.setVisibility(View.VISIBLE);
					// The preview is decoded from image_byte and not from the URI, so it shows the
					// same compressed bytes that the start button sends.
					newImage.setImageBitmap(ImageManager.ConvertToImage(
							image_byte));
				}
			}
		}
	}

}
