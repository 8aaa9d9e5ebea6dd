/*
 * On a logout broadcast, clears the user id, messaging token and demo flag in "findairPrefs" and
 * signs out of the AWS identity manager. It then cancels the reminder broadcast alarm of every
 * stored reminder, for all users, and clears the profile saved in MainApplication.
 */
package eu.soltavia.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.data.DatabaseMigrations;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;

import java.util.List;

public class LogOutReceiver extends BroadcastReceiver {

    /**
     * Set at the start of onReceive; cancelAllAlarms reads it, so it must be assigned before that
     * call.
     */
    MainApplication app;

    private void cancelAllAlarms(Context context) {
        DatabaseMigrations database = new DatabaseMigrations();
        List<ReminderDO> reminderDOs = database.getAllReminders();

        if (!reminderDOs.isEmpty()) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (ReminderDO reminder : reminderDOs) {
                am.cancel(app.getReminderBroadcastIntent(reminder, Math.round(reminder.getDate())));
            }
        }

        database.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        app = (MainApplication)context.getApplicationContext();

        // Clear user data
        SharedPreferences defaultPrefs = context.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        // Putting null through SharedPreferences.Editor removes the key, so later reads return
        // their default.
        defaultPrefs.edit().putString("userId", null).apply();
        defaultPrefs.edit().putString("fcm_token", null).apply();
        defaultPrefs.edit().putBoolean("demo", false).apply();

        Log.d("LogOutReceiver", "Logged out");

        AWSMobileClient.defaultMobileClient().getIdentityManager().signOut();

        // Cancel all alarms
        cancelAllAlarms(context);

        // Runs after the alarms are cancelled.
        app.saveProfile(null);
    }
}
