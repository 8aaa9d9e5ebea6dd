/*
 * When exact-alarm permission changes, re-arms the current user's reminders unless the app is in
 * demo mode. Each reminder's three pending intents are cancelled, then it is scheduled for today
 * at its hour and minute, or tomorrow if a puff was already logged today. Alarms of removed
 * reminders belonging to the user are cancelled and not rescheduled. One database instance serves
 * both loops and is closed at the end.
 */
package eu.soltavia.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;
import eu.soltavia.utils.DateRangeUtils;

import java.util.Objects;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExactAlarmPermissionEnabledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

            // Any other action is ignored, and no database is opened.
            if (Objects.equals(intent.getAction(), "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) {
                MainApplication app = (MainApplication) context.getApplicationContext();

                SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);

                // The demo check returns before the database is created, so nothing needs closing
                // on this path.
                if (prefs.getBoolean("demo", false)) {
                    return;
                }

                DatabaseMigrations database = new DatabaseMigrations();
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                List<ReminderDO> reminderDOs = database.getAllReminders();

                String currentUserId = prefs.getString("userId", "");

                if (!reminderDOs.isEmpty()) {
                    for (ReminderDO reminder : reminderDOs) {

                        // equals(null) is false, so reminders with a null userId are skipped.
                        if (!currentUserId.equals(reminder.getUserId())) {
                            continue;
                        }

                        final long reminderTime = Math.round(reminder.getDate());

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(reminderTime));

                        // This is today at the reminder's hour and minute, with seconds and
                        // milliseconds zero. For example, a reminder at 19:45 handled at
                        // 10:02:15 gives today at 19:45:00.
                        Calendar time = Calendar.getInstance();
                        time.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                        time.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                        time.set(Calendar.SECOND, 0);
                        time.set(Calendar.MILLISECOND, 0);

                        // Cancelling with the same reminder and time as the stored alarm removes
                        // any earlier schedule before the new one is set.
                        am.cancel(app.getReminderBroadcastIntent(reminder, reminderTime));
                        am.cancel(app.getAlarmPendingIntent(reminder, reminderTime));
                        am.cancel(app.getReminderPendingIntent(reminder, reminderTime));

                        Log.d("ALARMS", reminder.getDrugName() + " " + reminder.getDosage());

                        // Unlike the boot path, a time already past today is still scheduled for
                        // today when no puff was logged. For example, at 10:00 an 08:00 reminder
                        // with no puff is set for today at 08:00; with a puff, for tomorrow at
                        // 08:00.
                        if (!database.getPuffsForReminderInRange(reminder.getReminderId(), DateRangeUtils.startOfDay(new Date()).getTime(), DateRangeUtils.endOfDay(new Date()).getTime()).isEmpty()) {
                            time.add(Calendar.DATE, 1);
                        }

                        app.scheduleAlarmClock(reminder, time.getTimeInMillis());

                    }

                }
                List<ReminderDO> removedRems = database.findRemovedReminders();
                if (!removedRems.isEmpty()) {
                    for (ReminderDO remDel : removedRems) {

                        if (!currentUserId.equals(remDel.getUserId())) {
                            continue;
                        }

                        double remDate = remDel.getDate();
                        long remMillis = Math.round(remDate);

                        am.cancel(app.getReminderBroadcastIntent(remDel, remMillis));
                        am.cancel(app.getAlarmPendingIntent(remDel, remMillis));
                        // A NumberFormatException from building this intent is swallowed so the
                        // other removed reminders are still cancelled.
                        try {
                            am.cancel(app.getReminderPendingIntent(remDel, remMillis));
                        } catch (NumberFormatException ignored) {
                        }

                    }
                }

                database.close();
            }


    }
}
