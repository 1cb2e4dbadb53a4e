/*
 * Holds one shared object that maps each alert type to a sound URI and a ready Ringtone, and plays
 * that sound together with a 500 ms vibration. getInstance creates the object on first use, either
 * from a supplied Context or, with no argument, from MainActivity.instance; later calls return the
 * same object and ignore any Context passed. loadSounds fills the map and fetches the Vibrator,
 * and get and play reload the map when a type is missing. The Context constructor also decodes the
 * static largeIcon, which the notification service uses with the LED timing constants when it
 * builds notifications.
 */
package com.velroto.android.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.velroto.android.MainActivity;
import com.velroto.android.R;

import java.util.concurrent.ConcurrentHashMap;

public class NotificationManager {
    private static String TAG = "NotificationManager";
    private static NotificationManager instance;
    /**
     * Set only by the Context constructor, so it stays null until some NotificationManager is
     * built with a Context.
     */
    public static Bitmap largeIcon;
    public enum SoundType {USER_DISCOVERY, MESSAGE_RECEIVED, LOCATION_REQUEST}
    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate on every play.
     */
    private static final int VIBRATE_DURATION = 500;
    private Context context;
    /**
     * Each loadSounds call replaces this field with a newly built map rather than adding to the
     * old one.
     */
    protected ConcurrentHashMap<NotificationManager.SoundType, SoundData> sounds;
    private Vibrator vibrator;
    /**
     * LED timing in milliseconds for posted notifications: lit for 750 ms, then dark for 400 ms,
     * repeating.
     */
    public static final int LED_NOTIF_ON_DURATION = 750;
    public static final int LED_NOTIF_OFF_DURATION = 400;

    public static NotificationManager getInstance() {
        if (instance == null) {
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "No NotificationManager Instance found, creating new instance");
            instance = new NotificationManager();
        } else {
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "NotificationManager Instance loaded");
        }
        return instance;
    }
    /**
     * The Context is used only when no instance exists yet; if one was already built by either
     * overload, that object and its original context are returned.
     */
    public static NotificationManager getInstance(Context c) {
        if (instance == null) {
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "No NotificationManager Instance found, creating new instance");
            instance = new NotificationManager(c);
        } else {
            BluetoothConstants.btLog(BluetoothConstants.L.i, TAG, "NotificationManager Instance loaded");
        }
        return instance;
    }

    public NotificationManager(Context c) {
        this.context = c;
        // On a new object both fields are still null here, so the sounds are loaded every time
        // this constructor runs.
        if (sounds == null || vibrator == null) {
            loadSounds();
        }
        // Decoded from the supplied context's resources and stored statically for the notification
        // builder.
        NotificationManager.largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_dark );

    }
    public NotificationManager() {
        // A new object has no context yet, so this always takes MainActivity.instance, which may
        // itself be null.
        if (context == null) {
            context = MainActivity.instance;
        }

        // With no context the map stays null; get then returns null and play only prints the
        // exception caught in its catch block.
        if (null == sounds && null != this.context) {
            loadSounds();
        }
    }

    protected void loadSounds() {
        try {
            sounds = new ConcurrentHashMap<NotificationManager.SoundType, SoundData>();
            vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
            sounds.put(SoundType.USER_DISCOVERY, new SoundData(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.user_connection_sound)));
            sounds.put(SoundType.MESSAGE_RECEIVED, new SoundData(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.user_connection_sound)));
            sounds.put(SoundType.LOCATION_REQUEST, new SoundData(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.user_connection_sound)));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the sound URI for a type, reloading all sounds once if the type is absent; returns
     * null on any exception, including a null type, which makes the switch throw.
     */
    public Uri get(SoundType type){
        try{
            switch (type) {
                case USER_DISCOVERY:
                    if (sounds.containsKey(SoundType.USER_DISCOVERY)) {
                        return sounds.get(SoundType.USER_DISCOVERY).uri;
                    } else {
                        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error loading User Discovery sound");
                        loadSounds();
                        return sounds.get(SoundType.USER_DISCOVERY).uri;
                    }
                case MESSAGE_RECEIVED:
                    if (sounds.containsKey(SoundType.MESSAGE_RECEIVED)) {
                        return sounds.get(SoundType.MESSAGE_RECEIVED).uri;
                    } else {
                        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error loading Message Received sound");
                        loadSounds();
                        return sounds.get(SoundType.MESSAGE_RECEIVED).uri;
                    }
                case LOCATION_REQUEST:
                    if (sounds.containsKey(SoundType.LOCATION_REQUEST)) {
                        return sounds.get(SoundType.LOCATION_REQUEST).uri;
                    } else {
                        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error loading Location Request sound");
                        loadSounds();
                        return sounds.get(SoundType.LOCATION_REQUEST).uri;
                    }
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * Plays the type's ringtone and then vibrates for VIBRATE_DURATION, reloading the sounds first
     * if the type is missing; exceptions are printed and swallowed, so the caller gets no sign of
     * failure.
     */
    public void play(SoundType type) {
        try {
            switch (type) {
                case USER_DISCOVERY:
                    if (sounds.containsKey(SoundType.USER_DISCOVERY)) {
                        sounds.get(SoundType.USER_DISCOVERY).ringtone.play();
                        vibrator.vibrate(VIBRATE_DURATION);
                    } else {
                        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error loading User Discovery sound");
                        loadSounds();
                        sounds.get(SoundType.USER_DISCOVERY).ringtone.play();
                        vibrator.vibrate(VIBRATE_DURATION);
                    }
                    break;
                case MESSAGE_RECEIVED:
                    if (sounds.containsKey(SoundType.MESSAGE_RECEIVED)) {
                        sounds.get(SoundType.MESSAGE_RECEIVED).ringtone.play();
                        vibrator.vibrate(VIBRATE_DURATION);
                    } else {
                        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error loading Message Received sound");
                        loadSounds();
                        sounds.get(SoundType.MESSAGE_RECEIVED).ringtone.play();
                        vibrator.vibrate(VIBRATE_DURATION);
                    }
                    break;
                case LOCATION_REQUEST:
                    if (sounds.containsKey(SoundType.LOCATION_REQUEST)) {
                        sounds.get(SoundType.LOCATION_REQUEST).ringtone.play();
                        vibrator.vibrate(VIBRATE_DURATION);
                    } else {
                        BluetoothConstants.btLog(BluetoothConstants.L.e, TAG, "Error loading Location Request sound");
                        loadSounds();
                        sounds.get(SoundType.LOCATION_REQUEST).ringtone.play();
                        vibrator.vibrate(VIBRATE_DURATION);
                    }
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pairs a URI with the Ringtone obtained for it through the outer object's context, so the
     * context must be set before any SoundData is built.
     */
    private class SoundData {
        public Uri uri;
        public Ringtone ringtone;

        SoundData(Uri u) {
            this.uri = u;
            this.ringtone = RingtoneManager.getRingtone(context, u);
        }
    }


}
