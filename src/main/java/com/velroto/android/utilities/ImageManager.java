/*
 * Turns stored image bytes back into bitmaps for views, and turns a picked photo into a small JPEG
 * byte array. compress reads the photo's orientation, scales the bitmap with Dimensions so its
 * shorter side becomes 300 pixels, center-crops a square, rotates it if needed and encodes it.
 * launchImageIntent opens a gallery-or-camera chooser whose result the caller receives under
 * RESULT_LOAD_IMAGE.
 */
package com.velroto.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * ImageManager contains methods to simplify the compression of images
 * to store them efficiently in the database and display them back out,
 * as well as to launch the Android image choosing intent.
 ******************************************************************************
 */

public class ImageManager {

    /**
     * Request code passed to startActivityForResult by launchImageIntent, so callers match it in
     * onActivityResult.
     */
    public static final int RESULT_LOAD_IMAGE = 2435;

    public static Bitmap ConvertToImage(byte[] imageBytes){

        Bitmap image = null;
        // Any failure, such as null bytes, is swallowed and leaves image null; decodeStream also
        // returns null for data it cannot decode.
        try {
            Log.d("ImageManager", "About to attempt image conversion");
            InputStream temp = new ByteArrayInputStream(imageBytes);
            image = BitmapFactory.decodeStream(temp);
            Log.d("ImageManager", "Image Converted");
        }catch (Exception x){
        }

        return image;
    }


    public static boolean SetViewImage(ImageView view, byte[] imageBytes){

        Bitmap image = ConvertToImage(imageBytes);

        // A null bitmap leaves the view unchanged and reports false.
        if(image != null){
            view.setImageBitmap(image);
            return true;
        }else{
            return false;
        }
    }

    private static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        // Anything other than exactly one row yields -1, which compress treats as no rotation.
        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    public static byte[] compress(Context appContext, Uri imageUri){

        try{

            // The orientation is in degrees; only values above zero trigger the rotation below.
            int rotationRequired = getOrientation(appContext, imageUri);

            Bitmap bMap = MediaStore.Images.Media.getBitmap(appContext.getContentResolver(), imageUri);
            ByteArrayOutputStream convertedBytes = new ByteArrayOutputStream();
            Bitmap scaledBitmap;
            // Dimensions picks the scaled size and the square crop window; e.g. a 600x400 image
            // scales to 300x200 and is cropped to 200x200 at (50, 0).
            Dimensions dims = new Dimensions(bMap);

            // Compress the image by scaling it, then create bitmap from data.
            scaledBitmap = Bitmap.createScaledBitmap(bMap, dims.scaledW, dims.scaledH, false);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap,
                    dims.x , dims.y, dims.size, dims.size);

            Bitmap rotatedBitmap = scaledBitmap;

            // Rotate the scaled bitmap to correct angle (-1 means unknown orientation)
            if(rotationRequired > 0){
                Matrix m = new Matrix();
                m.postRotate(rotationRequired);
                rotatedBitmap = Bitmap.createBitmap(scaledBitmap , 0, 0,
                        scaledBitmap.getWidth(), scaledBitmap.getHeight(), m, true);
            }

            if (rotatedBitmap != null){

                // Compress the chosen bitmap to store in database
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, convertedBytes);
                // Intermediate bitmaps are recycled after encoding; without rotation,
                // rotatedBitmap and scaledBitmap are the same object.
                bMap.recycle();
                scaledBitmap.recycle();
                rotatedBitmap.recycle();

                return convertedBytes.toByteArray();

            }

        }catch (Exception io){
            io.printStackTrace();
        }

        // Reached when any step throws, so callers must handle a null result.
        return null;

    }

    public static void launchImageIntent(Activity origin) {
        Intent getIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent chooserIntent = Intent.createChooser(getIntent, "Upload an Image");

        // Camera capture is offered alongside the gallery picker in the same chooser.
        Intent[] intentArray =  {new Intent(MediaStore.ACTION_IMAGE_CAPTURE)};

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        origin.startActivityForResult(chooserIntent, RESULT_LOAD_IMAGE);

    }

    public static class Dimensions{

        public int scaledW, scaledH, x, y, size;
        public static final int USER_IMAGE_SIZE = 300;

        public Dimensions(Bitmap src){

            // Determine if image is landscape
            float w = src.getWidth();
            float h = src.getHeight();
            // A square image counts as portrait and becomes 300x300 with no crop offset.
            boolean isLandscape = (h<w);

            // Neat little mathematical trick to be able to easily scale images to the correct size.
            float val = w / USER_IMAGE_SIZE;
            // val scales the longer side to exactly 300 while the shorter side keeps the aspect
            // ratio; e.g. portrait 400x800 gives val of about 2.67 and a 150x300 result.
            if(!isLandscape)
                val = h / USER_IMAGE_SIZE;

            // Determine scaled dimensions
            if(isLandscape){
                this.scaledW = USER_IMAGE_SIZE;
                this.scaledH = Math.round(h / val);
                this.size = this.scaledH;
            }else{
                this.scaledH = USER_IMAGE_SIZE;
                this.scaledW = Math.round(w / val);
                this.size = this.scaledW;
            }

            // Determine center crop coordinates
            this.x = (this.scaledW / 2) - (this.size / 2);
            // The offset centers the square along the longer side; along the shorter side the crop
            // spans the full length, so its offset is zero.
            if(this.x < 0) this.x = 0;
            this.y = (this.scaledH / 2) - (this.size / 2);
            if(this.y < 0) this.y = 0;
        }
    }

}
