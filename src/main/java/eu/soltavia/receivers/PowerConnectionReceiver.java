/*
 * For a connectivity change, hands off to NetworkChangeUtils.handleConnectivityChange. For power
 * connect and disconnect, it reads the plug type from the intent extras, with 8 as the default
 * when the extra is absent. Any other action does nothing.
 */
package eu.soltavia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import eu.soltavia.utils.NetworkChangeUtils;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) || intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 8);

            boolean usbCharge = false;
            if(chargePlug == BatteryManager.BATTERY_PLUGGED_USB)usbCharge = true;

            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 8);
        }

        else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
           NetworkChangeUtils.handleConnectivityChange(context);
        }


    }
}
