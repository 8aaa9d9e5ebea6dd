/*
 * Raises the alert for a medication reminder when its alarm broadcast arrives. onReceive loads the
 * reminder named by the intent's reminderId and stops in any of these cases: demo mode is on, the
 * reminder is missing, or it is silent. It can schedule the same hour and minute for tomorrow, and
 * it skips the alert when today's puffs already reach the dosage. Otherwise it may open the
 * full-screen Alarm activity, posts the notification through showReminder, and starts the ringtone
 * and vibration. showReminder fills custom views whose buttons broadcast "action;reminderId"
 * strings to NotificationService, and switches to showCountdown when the drug is linked to a
 * paired blue or red device. onReceive sets the fields that showReminder reads, so it must run
 * first.
 */
package eu.soltavia.receivers.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.activities.Alarm;
import eu.soltavia.activities.SplashActivity;
import eu.soltavia.receivers.AlarmFindairOneReceiver;
import eu.soltavia.receivers.NotificationService;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.DateRangeUtils;

import base.BaseReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.data.DatabaseMigrations;

public class AlarmReceiver extends BaseReceiver {
    /**
     * Assigned in onReceive; showReminder logs an event through it.
     */
    FirebaseAnalytics analytics;
    /**
     * Filled by onReceive from the database; the early returns there stop showReminder from
     * running when no reminder was found.
     */
    ReminderDO reminder = null;
    Ringtone ringtone;
    Intent splashIntent;
    Vibrator vibrator;
    /**
     * Derived in showReminder from the reminder's time, drug and dosage, so the same dose slot
     * always maps to the same id and a later post replaces the earlier notification.
     */
    int notificationId;

    /**
     * Tapping the notification opens the Alarm activity with the incoming intent's extras. The
     * same PendingIntent also serves as the full-screen intent when the reminder asks for one.
     * headsUpView is used when peeking and contentView in the shade.
     */
    public static Notification buildNotification(Context context, ReminderDO reminder, RemoteViews headsUpView, RemoteViews contentView, String dosage, Intent intent) {
        Intent alarm = new Intent(context, Alarm.class);
        alarm.putExtras(intent);
        // FLAG_IMMUTABLE exists from API 23, so below that the flags stay 0.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Intents that differ only in extras count as the same PendingIntent. The request code is
        // derived from the reminder id, so each reminder keeps its own PendingIntent and extras,
        // while FLAG_UPDATE_CURRENT refreshes the extras for the same reminder.
        PendingIntent contentIntent = PendingIntent.getActivity(context, String.valueOf(reminder.getReminderId()).hashCode(), alarm, PendingIntent.FLAG_UPDATE_CURRENT | flags);

        // With setOngoing the user cannot swipe the notification away, but setAutoCancel still
        // removes it on tap. The delete intent broadcasts the action "delete" with the literal
        // reminder id "null".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "FindAirMedicationRemindersNotificationChannelId")
                .setContentTitle(reminder.getDrugName() + " " + dosage)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCustomHeadsUpContentView(headsUpView)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setGroup("Findair")
                .setCustomContentView(contentView)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(createActionIntent(context, "delete", "null"));
        if (reminder.isFullScreen()) {
            builder.setFullScreenIntent(contentIntent, true);
        }
        if (headsUpView != null) {
            builder.setCustomHeadsUpContentView(headsUpView);
        }
        return builder.build();
    }

    /**
     * Packs the action and the reminder id into one action string, e.g. "taken" and "42" give
     * "taken;42". Request code 0 and no extras mean that two PendingIntents differ only by this
     * string, so each action and reminder pair gets its own.
     */
    public static PendingIntent createActionIntent(Context ctx, String action, String reminderId) {
        Intent intent = new Intent(ctx, NotificationService.class);
        // Restricts the broadcast to this app's package.
        intent.setPackage(ctx.getPackageName());
        intent.setAction(action + ";" + reminderId);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(ctx, 0, intent, flags);
    }

    /**
     * Posts a countdown view under the same notificationId, which replaces the reminder
     * notification, and its close button sends "deleteCountdown". It then cancels any pending
     * one-shot alarm for this dose. Unless isRed is set, it either schedules a new alarm for one
     * hour after today's reminder time, or, when that hour has passed or turnOff is set, reposts
     * with a "didn't take" button that sends "deleteCountdownAndSendUsage".
     */
    public static void showCountdown(NotificationManager notificationManager, Context ctx, String time, NewDrugDO mapping, ReminderDO reminder, int notificationId, String reminderId, boolean turnOff, Intent intent, boolean isRed) {
        RemoteViews viewsCollapsed2 = new RemoteViews(ctx.getPackageName(), R.layout.notification_countdown2);
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        // Only the hour and minute of the stored date are used. They are moved onto today so the
        // one-hour window is measured from today's dose time.
        Date date = new Date(Math.round(reminder.getDate()));
        calendar.setTime(date);
        // Only hour and minute come from the stored date. The day is today, and seconds and
        // milliseconds are zero.
        calendar2.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        calendar2.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);
        long timeReminderInMillis = calendar2.getTimeInMillis();
        String dosage = ctx.getResources().getString(R.string.dosage) + ": " + (int) Math.round(reminder.getDosage());
        viewsCollapsed2.setOnClickPendingIntent(R.id.closeLL, createActionIntent(ctx, "deleteCountdown", reminderId));
        viewsCollapsed2.setImageViewResource(R.id.drug_image, mapping.getResourceForDrugIcon());
        viewsCollapsed2.setTextViewText(R.id.drug_name, reminder.getDrugName());
        viewsCollapsed2.setTextViewText(R.id.time, time);
        viewsCollapsed2.setTextViewText(R.id.dosage, dosage);
        viewsCollapsed2.setTextViewText(R.id.no_text, ctx.getResources().getString(R.string.close));
        // The single countdown view serves as both the heads-up view and the content view.
        Notification countdownNotification = buildNotification(ctx, reminder, viewsCollapsed2, viewsCollapsed2, dosage, intent);
        notificationManager.notify(notificationId, countdownNotification);

        long timeTaken = Math.round(reminder.getDate()) / 1000;
        // The id is the sum drugId + reminder time in seconds + rounded dosage, cast to int. For
        // example, drug 12 at 1000000 s with dosage 2 gives 1000014. The cancel below only matches
        // an alarm registered with this same request code and receiver.
        int oneAlarmId = (int) (Integer.parseInt(reminder.getDrugId()) + timeTaken + (reminder.getDosage() != null ? Math.round(reminder.getDosage()) : 0));
        Date currentTime = new Date();
        // Delay is one hour minus the time elapsed since today's dose time. For a dose at 08:00,
        // calling at 08:20 gives 40 minutes. Calling at 09:10 gives a negative value, which takes
        // the else branch.
        long delay = 1000 * 60 * 60 //(ms, s, min)
                - (currentTime.getTime() - timeReminderInMillis);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Intent oneAlarmIntent = new Intent(ctx, AlarmFindairOneReceiver.class);
        oneAlarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent alarmIntentCancel = PendingIntent.getBroadcast(ctx, oneAlarmId, oneAlarmIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        // Runs before the isRed return, so a red-device countdown still clears any pending
        // one-shot alarm.
        alarmManager.cancel(alarmIntentCancel);
        // For the red device the countdown is shown but no follow-up alarm is scheduled.
        if (isRed) {
            return;
        }
        // The follow-up fires at now + delay, which is one hour after today's dose time.
        if (delay >= 0 && !turnOff) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cal.getTimeInMillis() + delay);
            MainApplication app = (MainApplication) ctx.getApplicationContext();
            app.scheduleOneAlarm(cal.getTimeInMillis(), oneAlarmId, reminderId);
        } else {
            // The button text and action change, and the view is posted again under the same id so
            // it replaces the countdown above.
            viewsCollapsed2.setTextViewText(R.id.no_text, ctx.getResources().getString(R.string.didnt_take));
            viewsCollapsed2.setOnClickPendingIntent(R.id.closeLL, createActionIntent(ctx, "deleteCountdownAndSendUsage", reminderId));
            Notification notification = buildNotification(ctx, reminder, viewsCollapsed2, viewsCollapsed2, dosage, intent);
            notificationManager.notify(notificationId, notification);
        }
    }

    private void showReminder(Context context, Intent intent) {
        // Two instances of the same layout are built because one becomes the heads-up view and the
        // other the content view; both receive identical text and actions.
        RemoteViews viewsCollapsed = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed2);
        RemoteViews viewsCollapsed2 = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed2);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id digits are "HHmm" + drugId + rounded dosage. E.g. 08:05, drug 12, dosage
        // 2 gives "0805122", which parses to 805122. Digits that exceed the int range are
        // truncated to int.
        String time = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date(Math.round(reminder.getDate())));
        String timeAMPM = DateFormatProvider.getTimeFormat(context, Locale.getDefault()).format(Math.round(reminder.getDate()));
        AlarmReceiver.this.notificationId = (int) Long.parseLong(time + reminder.getDrugId() + Math.round(reminder.getDosage()));
        String reminderId = intent.getStringExtra("reminderId");
        // The vibrator is read again here so the reminder == null branch can cancel it.
        vibrator = ((MainApplication) context.getApplicationContext()).getVibrator();

        Bundle params = new Bundle();
        analytics.logEvent("AlarmNotification", params);
        DatabaseMigrations db = new DatabaseMigrations();
        // Clears any sound, vibration and posted notification for this id, and releases the
        // database before leaving.
        if (reminder == null) {
            if (ringtone != null)
                ringtone.stop();
            if (vibrator != null)
                vibrator.cancel();
            notificationManager.cancel(notificationId);
            db.close();
            return;
        }

        String dosage = "";
        NewDrugDO mapping = null;
        // Old reminders get no drug mapping and no dosage text, and any notification already
        // posted under this id is cancelled before the new one is posted.
        if (!reminder.isOldReminder()) {
            mapping = db.copyFromRealm(db.findNewDrugById(Integer.parseInt(reminder.getDrugId())));
            dosage = context.getResources().getString(R.string.dosage) + ": " + (int) Math.round(reminder.getDosage());
        } else {
            notificationManager.cancel(notificationId);
        }
        db.close();

        SharedPreferences prefs = context.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        // The per-user preferences file is named after the userId stored in the shared file; it
        // holds the drug linked to each device.
        SharedPreferences userPrefs = context.getSharedPreferences(prefs.getString("userId", ""), Context.MODE_PRIVATE);
        int deviceBlueDrugId = userPrefs.getInt("drug", -1);
        int deviceRedDrugId = userPrefs.getInt("drugRed", -1);

        String deviceAddressBlue = userPrefs.getString("deviceAddressBlue", null);
        // The red address falls back to the shared file when the per-user file lacks it; the blue
        // address has no fallback.
        String deviceAddressRed = userPrefs.getString("deviceAddressRed", prefs.getString("deviceAddressRed", null));

        // mapping is null for old reminders, so the layout's default image stays.
        if (mapping != null) {
            viewsCollapsed.setImageViewResource(R.id.drug_image, mapping.getResourceForDrugIcon());
            viewsCollapsed2.setImageViewResource(R.id.drug_image, mapping.getResourceForDrugIcon());
        }

        // Fill both notification layouts with the reminder details and actions
        viewsCollapsed.setTextViewText(R.id.drug_name, reminder.getDrugName());
        viewsCollapsed.setTextViewText(R.id.dosage, dosage);
        viewsCollapsed.setTextViewText(R.id.time, timeAMPM);
        viewsCollapsed.setOnClickPendingIntent(R.id.ok_text, createActionIntent(context, "taken", reminderId));
        viewsCollapsed.setOnClickPendingIntent(R.id.no_text, createActionIntent(context, "not_taken", reminderId));

        viewsCollapsed2.setTextViewText(R.id.drug_name, reminder.getDrugName());
        viewsCollapsed2.setTextViewText(R.id.dosage, dosage);
        viewsCollapsed2.setTextViewText(R.id.time, timeAMPM);
        viewsCollapsed2.setOnClickPendingIntent(R.id.ok_text, createActionIntent(context, "taken", reminderId));
        viewsCollapsed2.setOnClickPendingIntent(R.id.no_text, createActionIntent(context, "not_taken", reminderId));

        // viewsCollapsed2 becomes the heads-up view and viewsCollapsed the content view.
        Notification notification = buildNotification(context, reminder, viewsCollapsed2, viewsCollapsed, dosage, intent);
        MainApplication app = (MainApplication) context.getApplicationContext();
        notificationManager.notify(notificationId, notification);
        // Registers the posted id with the application.
        if (app != null)
            app.addNotificationId(notificationId);

        // When the reminder's drug is the one linked to the blue device and a blue address is
        // known, the countdown replaces the reminder notification. If the drug matches both
        // devices, the red call runs second, so its notification is the one that remains.
        if (deviceBlueDrugId != -1 && Integer.parseInt(reminder.getDrugId()) == deviceBlueDrugId && deviceAddressBlue != null) {
            showCountdown(notificationManager, context, timeAMPM, mapping, reminder, notificationId, reminderId, false, intent, false);
        }
        if (deviceRedDrugId != -1 && Integer.parseInt(reminder.getDrugId()) == deviceRedDrugId && deviceAddressRed != null) {
            showCountdown(notificationManager, context, timeAMPM, mapping, reminder, notificationId, reminderId, false, intent, true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fields are assigned first because showReminder and the sound and vibration steps read
        // them.
        Log.d("medappAlarms", "Received");
        analytics = FirebaseAnalytics.getInstance(context);
        splashIntent = new Intent(context, SplashActivity.class);
        // The extra defaults to true, so a broadcast without it reschedules for tomorrow.
        boolean shouldAddNewAlarm = intent.getBooleanExtra("shouldAddNewAlarm", true);
        MainApplication app = (MainApplication) context.getApplicationContext();
        ringtone = app.getRingtone();
        vibrator = ((MainApplication) context.getApplicationContext()).getVibrator();

        SharedPreferences prefs = context.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        Boolean demo = prefs.getBoolean("demo", false);
        // In demo mode nothing happens, not even rescheduling.
        if (demo) {
            return;
        }

        String reminderId = intent.getStringExtra("reminderId");
        DatabaseMigrations db = new DatabaseMigrations();
        // A null extra fails instanceof, so reminder stays null and the next check returns.
        if (reminderId instanceof String) {
            reminder = db.findReminder(reminderId);
        }
        if (reminder == null || reminder.isSilent()) {
            db.close();
            return;
        }
        // Tomorrow's alarm keeps the stored hour and minute on today's date plus one day. For
        // example, a stored 08:05 gives tomorrow at 08:05:00.000. This runs before the puff check,
        // so the next day is scheduled even when today's dose is complete.
        if (shouldAddNewAlarm) {
            Calendar calendar = Calendar.getInstance();
            Date date = new Date(Math.round(reminder.getDate()));
            calendar.setTime(date);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DATE, 1);
            app.scheduleAlarmClock(db.findReminder(reminder.getReminderId()), c.getTimeInMillis());
        }

        // The alert is skipped when today's puffs exceed dosage − 1, that is, when they reach the
        // dosage. For dosage 2, two puffs give 2 > 1, so there is no alert; one puff gives 1 > 1,
        // which is false, so the alert proceeds.
        if (db.findPuffsByReminderInRange(reminder.getReminderId(),
                DateRangeUtils.startOfDay(new Date()).getTime(),
                DateRangeUtils.endOfDay(new Date()).getTime()
        ).size() > reminder.getDosage() - 1) {
            db.close();
            return;
        }
        db.close();

        if (reminder.isFullScreen()) {
            Intent alarmIntent = new Intent(context, Alarm.class);
            alarmIntent.putExtras(intent);
            // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start one.
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alarmIntent);
        }
        showReminder(context, intent);

        if (reminder.isSound()) {
            Log.d("Sound", "First");
            if (ringtone != null) {
                // Stopping first makes the ringtone restart from the beginning.
                ringtone.stop();
                ringtone.play();
            }
        }
        if (reminder.isVibration() && vibrator != null) {
            Log.d("Sound", "vibrate");
            // The pattern is no delay, 100 ms on and 1000 ms off; repeat index 0 loops it until
            // the vibrator is cancelled.
            vibrator.vibrate(new long[]{0, 100, 1000}, 0);
        }
    }
}
