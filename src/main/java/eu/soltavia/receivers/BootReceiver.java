/*
 * Runs on boot, package-replace and power-on broadcasts, and on any other action this receiver is
 * sent. It logs an analytics event and starts MainService when a device address is stored. For the
 * boot and replace actions it marks the per-user preferences as properly closed. A background
 * thread then runs one-off database clean-ups and re-arms reminder alarms for the user named in
 * "findairPrefs". Each reminder is rescheduled at its hour and minute, for today or tomorrow
 * depending on the action and on whether a puff was logged today. Alarms of removed reminders are
 * only cancelled.
 */
package eu.soltavia.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.services.MainService;
import eu.soltavia.utils.DateRangeUtils;
import eu.soltavia.utils.Prefs;

import java.util.Objects;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, final Intent intent) {

        String primaryDeviceAddress = Prefs.getBlueDeviceAddress(ctx);
        String secondaryDeviceAddress = Prefs.getRedDeviceAddress(ctx);

        Bundle params = new Bundle();
        params.putString("primary_device_address", primaryDeviceAddress);
        params.putString("secondary_device_address", secondaryDeviceAddress);
        params.putString("phone_manufacturer_and_model", Build.MANUFACTURER + " " + Build.MODEL);
        params.putString("context", "BootReceiver.onReceive");

        // The event is logged for every broadcast, before the action is checked, so its params
        // record the stored addresses whatever triggered it.
        FirebaseAnalytics.getInstance(ctx).logEvent("starting_main_service", params);

        Intent serviceIntent = new Intent(ctx, MainService.class);
        Log.d("#medapp", "bootreceiver");

        // Objects.equals tolerates null, so the service starts unless both stored addresses equal
        // the empty string; a null address counts as present.
        if (!Objects.equals(primaryDeviceAddress, "") || !Objects.equals(secondaryDeviceAddress, "")) {
            // From Android O the platform restricts background service starts, so
            // startForegroundService is used there; startService covers older versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ctx.startForegroundService(serviceIntent);
            } else {
                ctx.startService(serviceIntent);
            }
        }

        final String action = intent.getAction();
        // Only these actions set the flags below; a broadcast with any other action skips them but
        // still runs the background thread.
        if ( Objects.equals(action, "android.intent.action.MY_PACKAGE_REPLACED")
                || Objects.equals(action, "android.intent.action.BOOT_COMPLETED")
                || Objects.equals(action, "android.intent.action.ACTION_BOOT_COMPLETED")
                || Objects.equals(action, "android.intent.action.REBOOT")
                || Objects.equals(action, "android.intent.action.QUICKBOOT_POWERON")
                || Objects.equals(action, "com.htc.intent.action.QUICKBOOT_POWERON"))
        {
            SharedPreferences defaultPreference = ctx.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
            String userId = defaultPreference.getString("userId", "");
            // The per-user file is named by the userId read from "findairPrefs", so each account
            // keeps its own properlyClosed and showForceClose values.
            SharedPreferences preferences = ctx.getSharedPreferences(userId, Context.MODE_PRIVATE);
            preferences.edit().putBoolean("properlyClosed", true).putBoolean("showForceClose", false).apply();
        }

        // The database work, sync and alarm scheduling run off the main thread, on which onReceive
        // is called.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

               MainApplication app = (MainApplication) ctx.getApplicationContext();

               SharedPreferences preferences = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);

               // This clean-up runs only when puffs are not fetched from the server and the fix
               // flag still has its default true. After cleaning and resyncing it sets the flag
               // false, so it happens once per install.
               if(!preferences.getBoolean("get_puffs_from_server", true) && preferences.getBoolean("fix_for_duplicating_data_01", true)){
                 Log.d("medappdevice", "Cleaning from bootreceiver");
                   DatabaseMigrations database = new DatabaseMigrations();
                   database.cleanDatabase();
                   database.close();
                   DataSyncManager.getInstance(app).syncPuffs();
                   preferences.edit().putBoolean("fix_for_duplicating_data_01", false).apply();
               }

                // The try keeps an exception thrown while checking the account or starting the
                // profile fetch from stopping the alarm work below.
                try {
                    // one-time database reset for specific accounts
                    if(preferences.getString("userId", "").equals("eu-west-1:00000000-0000-0000-0000-000000000001") || preferences.getString("userId", "").equals("eu-west-1:00000000-0000-0000-0000-000000000002"))
                    {
                        // The local flag skips the fetch once the reset has run on this device. It
                        // is set only inside the callback's delete branch, so when the profile
                        // already holds 1 the fetch repeats on later runs.
                        if(!preferences.getBoolean("databaseReplaced", false))
                        {
                            Log.d("#medapp", "userId");
                            DataSyncManager.getInstance(app).fetchProfile(app.getApplicationContext(), new DataSyncManager.ProfileCallback() {
                                @Override
                                public void onProfile(ProfilesDO pdo) {
                                    Log.d("#medapp", "profile");
                                    // Deletion happens when the profile value is null or rounds to
                                    // anything but 1. For example, 0.0 rounds to 0 and deletes,
                                    // while 1.0 rounds to 1 and skips.
                                    if(pdo.getDatabaseReplaced() == null || Math.round(pdo.getDatabaseReplaced()) != 1) {
                                        DatabaseMigrations database = new DatabaseMigrations();
                                        database.deleteNonManualPuffs();
                                        database.close();
                                        Log.d("#medapp", "deleted");
                                        pdo.setDatabaseReplaced(1d);
                                        // commit writes synchronously, so the local flag is stored
                                        // before the profile save is sent.
                                        preferences.edit().putBoolean("databaseReplaced", true).commit();
                                        // The save result is not used; the callback does nothing.
                                        DataSyncManager.getInstance(app).saveProfile(pdo, new DataSyncManager.ProfileSaveCallback() {
                                            @Override
                                            public void onProfileSaved(ProfilesDO pdo) {

                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Alarms are handled only outside demo mode and only when puffs are not fetched
                // from the server.
                if (!ctx.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getBoolean("demo", false)) {
                    if (!ctx.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getBoolean("get_puffs_from_server", true)) {

                        DatabaseMigrations database = new DatabaseMigrations();
                        List<ReminderDO> reminderDOs = database.getAllReminders();

                        if (!reminderDOs.isEmpty()) {
                            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                            for (ReminderDO reminderDO : reminderDOs) {
                                // Only the current user's reminders are rescheduled; a reminder
                                // with a null userId is skipped.
                                if (reminderDO.getUserId() != null && reminderDO.getUserId().equals(ctx.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", ""))) {

                                    // The stored date is a double of epoch milliseconds, so it is
                                    // rounded to a long before use.
                                    final long reminderTime = Math.round(reminderDO.getDate());

                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(new Date(reminderTime));

                                    // This is today's date with the reminder's hour and minute.
                                    // Seconds and milliseconds are zero. For example, a
                                    // reminder stored for 3 March at 08:30, handled at 06:10:42,
                                    // gives today at 08:30:00.
                                    Calendar time = Calendar.getInstance();
                                    time.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                                    time.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                                    time.set(Calendar.SECOND, 0);
                                    time.set(Calendar.MILLISECOND, 0);

                                    Log.d("ALARMS", reminderDO.getDrugName() + " " + reminderDO.getDosage());

                                    // Any alarm already pending for the reminder is cancelled
                                    // first, so rescheduling does not leave an earlier one armed.
                                    // These are built from the reminder and its stored time.
                                    am.cancel(app.getReminderBroadcastIntent(reminderDO, Math.round(reminderDO.getDate())));
                                    am.cancel(app.getAlarmPendingIntent(reminderDO, Math.round(reminderDO.getDate())));
                                    am.cancel(app.getReminderPendingIntent(reminderDO, Math.round(reminderDO.getDate())));

                                    // After a package replace, today's time is used only if it is
                                    // still ahead and no puff was logged today. For example, at
                                    // 09:00 a reminder at 08:30 with no puff falls to the last
                                    // branch and is set for tomorrow at 08:30.
                                    if ("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())
                                            && time.getTime().after(new Date())
                                            && database.getPuffsForReminderInRange(reminderDO.getReminderId(),
                                            DateRangeUtils.startOfDay(new Date()).getTime(),
                                            DateRangeUtils.endOfDay(new Date()).getTime())
                                            .size() == 0) {

                                        app.scheduleAlarmClock(reminderDO, time.getTimeInMillis());
                                        Log.d("#medapp", "ACTION_REPLACED");
                                    } else if (!"android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())
                                            && database.getPuffsForReminderInRange(reminderDO.getReminderId(),
                                            DateRangeUtils.startOfDay(new Date()).getTime(),
                                            DateRangeUtils.endOfDay(new Date()).getTime())
                                            .size() == 0) {

                                        app.scheduleAlarmClock(reminderDO, time.getTimeInMillis());
                                        Log.d("ALARMS1", reminderDO.getDrugName() + " " + reminderDO.getDosage());
                                    } else {
                                        // Reached when a puff was already logged today, or after a
                                        // replace when today's time has passed. Calendar.add moves
                                        // the date by one day and keeps the hour and minute.
                                        time.add(Calendar.DATE, 1);
                                        app.scheduleAlarmClock(reminderDO, time.getTimeInMillis());
                                        Log.d("ALARMS2", reminderDO.getDrugName() + " " + reminderDO.getDosage());
                                    }
                                }
                            }
                        }

                        // Removed reminders get their alarms cancelled and are never rescheduled.
                        List<ReminderDO> removedRems = database.findRemovedReminders();
                        if (!removedRems.isEmpty()) {
                            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                            for (ReminderDO remDel : removedRems) {
                                if (remDel.getUserId() != null && remDel.getUserId().equals(ctx.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", ""))) {
                                    am.cancel(app.getReminderBroadcastIntent(remDel, Math.round(remDel.getDate())));
                                    am.cancel(app.getAlarmPendingIntent(remDel, Math.round(remDel.getDate())));
                                    // A NumberFormatException while building this intent is
                                    // swallowed so the loop goes on to the remaining removed
                                    // reminders.
                                    try {
                                        am.cancel(app.getReminderPendingIntent(remDel, Math.round(remDel.getDate())));
                                    } catch (NumberFormatException ignored) {
                                    }

                                }

                            }
                        }

                        // This database instance stays open across both loops and is closed after
                        // them; the others in this method are closed where they are opened.
                        database.close();
                    }
                }
            }
        });

        // start returns at once, so onReceive finishes while the thread is still working.
        task.start();



    }
}
