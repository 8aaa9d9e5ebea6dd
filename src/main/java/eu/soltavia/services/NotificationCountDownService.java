/*
 * Shows a countdown notification for a reminder whose drug matches the one stored for a paired
 * device. Each start command cancels any running timer, loads the reminder and drug, and derives
 * the time, dosage and notification id. When the drug matches, it posts a notification that counts
 * down the minutes left in the hour after the reminder time, then shows a not-taken label. The
 * active flag and the notId preference link the timer to onDestroy, which stops sound and
 * vibration, cancels the recorded notification and broadcasts finish_activity.
 */
package eu.soltavia.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import app.data.DatabaseMigrations;
import eu.soltavia.receivers.alarm.AlarmReceiver;
import eu.soltavia.utils.DateFormatProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationCountDownService extends Service {

    String reminderId;
    Ringtone ringtone;
    ReminderDO reminder;
    long reminderTime;
    String timeText;
    String dosageText;
    NewDrugDO drug;
    /**
     * True from each start command until onDestroy; the timer callbacks and the past-the-hour path
     * post only while it is true, and otherwise cancel the notification.
     */
    public boolean active;
    CountDownTimer timer;

    /**
     * Fills two copies of the same layout, one passed as the heads-up view and one as the expanded
     * view, then either starts the countdown or posts the not-taken state at once.
     */
    private void showCountdownNotification(final NotificationManager mNotificationManager, int notID) {
        SharedPreferences findairPrefs = this.getSharedPreferences("findairPrefs", MODE_PRIVATE);
        // User preferences live in a file named by the stored userId; onDestroy reads the same
        // notId key from that file.
        final SharedPreferences userPrefs = this.getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        // Saved so that onDestroy can cancel this notification, because notID is not kept in a
        // field.
        editor.putInt("notId", notID);
        editor.apply();
        final RemoteViews expandedView = new RemoteViews(this.getPackageName(), R.layout.notification_countdown2);
        final RemoteViews headsUpView = new RemoteViews(this.getPackageName(), R.layout.notification_countdown2);
        expandedView.setOnClickPendingIntent(R.id.no_text, AlarmReceiver.createActionIntent(this, "deleteCountdown", reminderId)); // set no didnt take button

        expandedView.setImageViewResource(R.id.drug_image, drug.getResourceForDrugIcon());
        expandedView.setTextViewText(R.id.drug_name, reminder.getDrugName());
        expandedView.setTextViewText(R.id.time, timeText);
        expandedView.setTextViewText(R.id.dosage, dosageText);

        headsUpView.setOnClickPendingIntent(R.id.no_text, AlarmReceiver.createActionIntent(this, "deleteCountdown", reminderId)); // set no didnt take button
        headsUpView.setImageViewResource(R.id.drug_image, drug.getResourceForDrugIcon());
        headsUpView.setTextViewText(R.id.drug_name, reminder.getDrugName());
        headsUpView.setTextViewText(R.id.time, timeText);
        headsUpView.setTextViewText(R.id.dosage, dosageText);

        Log.d("alarmTime", String.valueOf(new Date(reminderTime)));
        if (new Date().getTime() - reminderTime < 3_600_000) { // if one hour skipped then mark it as missed immediately
            // Runs for the rest of the hour after the reminder time and ticks each minute: for a
            // reminder 10 minutes old, 3,600,000 - 600,000 = 3,000,000 ms.
            timer = new CountDownTimer((3_600_000 - (new Date().getTime() - reminderTime)), 60_000) {
                public void onTick(long millisUntilFinished) {
                    // The timer is cancelled only by a new start command. After onDestroy sets active
                    // to false, each remaining tick cancels the notification instead of reposting it.
                    if (active) {
                        // The label is the remain string, with its first letter upper-cased
                        // wherever that letter occurs, followed by the whole minutes left;
                        // 2,999,000 ms truncates to 49min.
                        expandedView.setTextViewText(R.id.no_text, getString(R.string.remain).replace(getString(R.string.remain).charAt(0), Character.toUpperCase(getString(R.string.remain).charAt(0))) + ": " + millisUntilFinished / 60_000 + "min");
                        // Reposting under the same notID updates the shown notification in place
                        // each minute.
                        mNotificationManager.notify(notID, AlarmReceiver.buildNotification(NotificationCountDownService.this, reminder, headsUpView, expandedView, dosageText, new Intent()));
                    } else {
                        mNotificationManager.cancel(notID);
                    }
                }

                public void onFinish() {
                    if (active) {
                        expandedView.setTextViewText(R.id.no_text, getString(R.string.didnt_take));
                        mNotificationManager.notify(notID, AlarmReceiver.buildNotification(NotificationCountDownService.this, reminder, headsUpView, expandedView, dosageText, new Intent()));
                    } else {
                        mNotificationManager.cancel(notID);
                    }
                }
            }.start();
        } else {
            if (active) {
                expandedView.setTextViewText(R.id.no_text, getString(R.string.didnt_take));
                // Past the hour no timer runs, and the not-taken state is posted once with no
                // heads-up view.
                mNotificationManager.notify(notID, AlarmReceiver.buildNotification(NotificationCountDownService.this, reminder, null, expandedView, dosageText, new Intent()));
            } else {
                mNotificationManager.cancel(notID);
            }
        }
    }

    @Override
    public void onDestroy() {
        active = false;
        Vibrator vibrator = ((MainApplication) getApplicationContext()).getVibrator();
        if (ringtone != null) {
            Log.d("Sound", "stop");
            ringtone.stop();
        }

        if (vibrator != null) {
            Log.d("Vibration", "cancel");
            vibrator.cancel();
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences findairPrefs = this.getSharedPreferences("findairPrefs", MODE_PRIVATE);
        final SharedPreferences userPrefs = this.getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        int notID;
        // -1 means no countdown notification is recorded; the key is reset after cancelling, so a
        // later destroy finds nothing to cancel.
        if ((notID = userPrefs.getInt("notId", -1)) != -1) {
            mNotificationManager.cancel(notID);
            editor.putInt("notId", -1);
            editor.apply();
        }
        // Sends the finish_activity broadcast on every destroy, whether or not a notification was
        // shown.
        sendBroadcast(new Intent("finish_activity"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A store is opened for each start and closed on both return paths below.
        DatabaseMigrations store = new DatabaseMigrations();
        // A new start replaces the countdown, so the old timer stops before the fields it reads change.
        if (timer != null) timer.cancel();
        active = true;
        SharedPreferences findairPrefs = this.getSharedPreferences("findairPrefs", MODE_PRIVATE);
        final SharedPreferences userPrefs = this.getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // -1 when no drug has been stored for the user, which blocks the countdown at the end.
        int syncedDrugID = userPrefs.getInt("drug", -1);
        ringtone = ((MainApplication) getApplication()).getRingtone();
        reminderId = intent.getStringExtra("reminderId");
        // instanceof is false for null, so the lookup runs only when the extra is present.
        if (reminderId instanceof String) {
            reminder = store.findReminder(reminderId);
            // Without a reminderTime extra, the reminder's own date is used, rounded to whole
            // milliseconds.
            if (reminder != null) reminderTime = intent.getLongExtra("reminderTime", Math.round(reminder.getDate()));
        }
        // Without the extra, or with no such reminder, there is nothing to count down.
        if (reminderId == null || reminder == null) {
            store.close();
            return START_NOT_STICKY;
        }

        // The displayed time comes from the reminder's date even when the intent supplied a
        // different reminderTime.
        timeText = DateFormatProvider.getTimeFormat(this, Locale.getDefault()).format(new Date(Math.round(reminder.getDate())));
        // drug is read later by showCountdownNotification, after the store is closed two lines
        // down.
        drug = store.copyFromRealm(store.findNewDrugById(Integer.parseInt(reminder.getDrugId())));
        // The dosage is shown rounded, so 1.6 becomes 2.
        dosageText = getResources().getString(R.string.dosage) + ": " + (int) Math.round(reminder.getDosage());
        store.close();
        // The id concatenates HHmm, the drug id and the rounded dosage, as AlarmReceiver and
        // NotificationService do. For 08:05, drug "3" and dosage 2.0: "0805"+"3"+"2" parses to 80532.
        int notID = (int) Long.parseLong((new SimpleDateFormat("HHmm", Locale.getDefault())).format(new Date(Math.round(reminder.getDate()))) + reminder.getDrugId() + Math.round(reminder.getDosage()));
        String syncedDeviceAddress = userPrefs.getString("deviceAddressNew", null);
        // The countdown is posted only when a drug and a device address are stored and the
        // reminder is for that drug; otherwise only the fields are refreshed.
        if ((syncedDrugID != -1) && (Integer.parseInt(reminder.getDrugId()) == syncedDrugID && syncedDeviceAddress != null)) {
            showCountdownNotification(mNotificationManager, notID);
        }
        return START_NOT_STICKY;
    }


}
