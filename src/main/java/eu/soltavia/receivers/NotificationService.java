/*
 * Handles notification actions whose action string has the form "<command>;<reminderId>". It looks
 * up the reminder, derives the notification id and reminder time, then for each known command
 * stops the app's ringtone and vibrator, broadcasts finish_activity for the reminder and removes
 * and cancels the notification. For taken, not_taken and deleteCountdownAndSendUsage it also
 * records the outcome through Alarm.PuffSaveTask.
 */
package eu.soltavia.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Vibrator;
import android.util.Log;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;
import eu.soltavia.activities.Alarm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationService extends BroadcastReceiver {
    /**
     * Both are fetched from MainApplication on each receive and may be null, which each case
     * checks.
     */
    Ringtone r;
    Vibrator v;

    /**
     * With a null reminder no puff is saved; the task's fields are filled before execute so it has
     * the context, time, reminder id and outcome.
     */
    private void runAlarmAction(final Context context, final ReminderDO reminder, final boolean taken, final long time)
    {
        if(reminder == null)
        {
            return;
        }


        Alarm.PuffSaveTask task = new Alarm.PuffSaveTask();

        task.context = context;
        task.reminderTime = time;
        task.reminderId = reminder.getReminderId();
        task.taken = taken;
        task.execute();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();

        MainApplication app = (MainApplication)context.getApplicationContext();

        // For example, "taken;r42" splits into "taken" and "r42". An action with no ';' gives one
        // part and returns below before anything else runs.
        String[] splittedAction = action.split(";");

        NotificationManager m = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


        DatabaseMigrations database = new DatabaseMigrations();

        if (splittedAction.length < 2) {
            return;
        }

        String reminderString = splittedAction[1];
        // setPackage keeps the broadcast inside this app, and the extra lets the listener match
        // the reminder.
        Intent finishIntent = new Intent("finish_activity");
        finishIntent.setPackage(context.getPackageName());
        finishIntent.putExtra("reminderId", reminderString);

        r = ((MainApplication)context.getApplicationContext()).getRingtone();
        v = ((MainApplication)context.getApplicationContext()).getVibrator();

        ReminderDO reminderDO = null;

        if (reminderString instanceof String) {
            reminderDO = database.findReminder(reminderString);
        }

        database.close();

        SimpleDateFormat formatter = new SimpleDateFormat("HHmm", Locale.getDefault());

        // Defaults are the current time and id 0. They stay if the reminder is missing, since the
        // resulting NullPointerException is caught.
        long time = new Date().getTime();
        int notificationId = 0;
        try {
         if(reminderDO.getDate() != null)
         {
             String formattedTime = formatter.format(new Date((Math.round(reminderDO.getDate()))));
             Date calendar = new Date((Math.round(reminderDO.getDate())));
             time = calendar.getTime();
             // The id joins HHmm, drug id and rounded dosage. For example, 21:05, drug "12" and
             // dosage 1.4 give "2105121". A non-numeric drug id throws here, leaving id 0 but
             // keeping the reminder's time from the line above.
             notificationId = (int) Long.parseLong(formattedTime + reminderDO.getDrugId() + Math.round(reminderDO.getDosage()));
         }

        } catch(NullPointerException | NumberFormatException ignored) {
        }

        // An unknown command does nothing, though the reminder lookup has already run.
        switch(splittedAction[0]) {
            case "taken":
                Log.d("Notifications2", reminderString);
                runAlarmAction(context, reminderDO, true, time);

                if (r != null) {
                    Log.d("Sound", "stop");

                    r.stop();
                }

                if (v != null) {
                    v.cancel();
                }

                context.sendBroadcast(finishIntent);
                if (app != null) {
                    app.removeNotificationId(notificationId);
                }

                m.cancel(notificationId);

                break;
            case "not_taken":
                runAlarmAction(context, reminderDO, false, time);

                if (r != null) {
                    r.stop();
                }

                if (v != null) {
                    v.cancel();
                }

                context.sendBroadcast(finishIntent);
                if (app != null) {
                    app.removeNotificationId(notificationId);
                }

                m.cancel(notificationId);
                break;
            // Dismisses without recording a puff.
            case "delete":
                if (r != null) {
                    r.stop();
                }

                if (v != null) {
                    v.cancel();
                }

                context.sendBroadcast(finishIntent);
                if (app != null) {
                    app.removeNotificationId(notificationId);
                }

                m.cancel(notificationId);
                break;
            // Same effect as delete, with the notification cancelled before the finish broadcast.
            case "deleteCountdown":
                if (r != null) {
                    r.stop();
                }

                if (v != null) {
                    v.cancel();
                }

                m.cancel(notificationId);
                context.sendBroadcast(finishIntent);

                if (app != null) {
                    app.removeNotificationId(notificationId);
                }
                break;
            case "deleteCountdownAndSendUsage":
                if (r != null) {
                    r.stop();
                }

                if (v != null) {
                    v.cancel();
                }

                m.cancel(notificationId);
                context.sendBroadcast(finishIntent);

                // Records a not-taken puff after the notification has been dismissed.
                runAlarmAction(context, reminderDO, false, time);

                if (app != null) {
                    app.removeNotificationId(notificationId);
                }
                break;
            case "quit_action":
                if (r != null) {
                    r.stop();
                }

                if (v != null) {
                    v.cancel();
                }

                context.sendBroadcast(finishIntent);

                m.cancel(notificationId);

                if (app != null) {
                    app.removeNotificationId(notificationId);
                }

                break;
        }

    }
}
