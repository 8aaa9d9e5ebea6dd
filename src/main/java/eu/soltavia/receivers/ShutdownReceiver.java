/*
 * On shutdown or quick power-off, sets properlyClosed to true in the per-user preferences file
 * named by the userId stored in "findairPrefs". BootReceiver sets the same flag in the same file.
 */
package eu.soltavia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ShutdownReceiver extends BroadcastReceiver {
    String shutdownAction = "android.intent.action.ACTION_SHUTDOWN";
    String quickBootPowerOffAction = "android.intent.action.QUICKBOOT_POWEROFF";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences defaultPreference = context.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        String userId = defaultPreference.getString("userId", "");
        // With no stored userId the file name is the default value of the read above.
        SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
        String action = intent.getAction();
        if(action.equals(shutdownAction) || action.equals(quickBootPowerOffAction)) {
            // commit writes synchronously, so the flag is stored before onReceive returns and the
            // device goes down.
            preferences.edit().putBoolean("properlyClosed", true).commit();
        }
    }
}
