/*
 * On any broadcast it receives, reads the RunInBackground flag from the app's private preferences.
 * Unless that flag has been stored as false, it starts both BluetoothService and
 * NotificationService.
 */
package com.velroto.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/****************************************
 * Purpose: Broadcast receiver which, when the "RunInBackground" preference is enabled,
 * starts the Bluetooth and Notification Services.
 *****************************************/
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("BTBroadcastReceiver", "Bluetooth Service Starting...");

        // BluetoothService.onStartCommand reads the same preferences file and key, so both agree
        // on whether background running is allowed.
        SharedPreferences mPrefs = context.getApplicationContext().getSharedPreferences("com.zoku.androidapp", Context.MODE_PRIVATE);

        // The default of true means a device with no stored preference still starts both services.
        boolean bkgrndPref = mPrefs.getBoolean("RunInBackground", true);
        if(bkgrndPref) {
            Intent i = new Intent(context, BluetoothService.class);
            context.startService(i);

            Intent ii = new Intent(context, NotificationService.class);
            context.startService(ii);
        }
    }
}
