package eu.soltavia.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.receivers.alarm.AlarmReceiver;
import eu.soltavia.utils.DateFormatProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the countdown notification for the reminder whose id arrives in the "reminderId" extra.
 */
public class AlarmFindairOneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String reminderString = intent.getStringExtra("reminderId");
        ReminderDO reminderDO = null;
        NewDrugDO newDrugDO = null;

            DatabaseMigrations database = new DatabaseMigrations();

            if (reminderString instanceof String) {
                reminderDO = database.findReminder(reminderString);
            }
            if (reminderDO == null) {
                database.close();
                return;
            }
        if (reminderDO.isOldReminder()) {
            newDrugDO = null;
        } else {
            // Old reminders have no drug record, so the countdown gets a null drug. The drug
            // lookup has to run before database.close() below.
            newDrugDO = database.copyFromRealm(database.findNewDrugById(Integer.parseInt(reminderDO.getDrugId())));
        }

            database.close();

            SimpleDateFormat formatter = new SimpleDateFormat("HHmm", Locale.getDefault());

        String formattedTime = formatter.format(new Date((Math.round(reminderDO.getDate()))));

            // The notification id joins HHmm, drug id and rounded dosage as digits. For example,
            // 08:30, drug "5" and dosage 2 give "083052", which parses to 83052.
            // NotificationService builds the same id to cancel this notification. Digits that
            // exceed the int range are truncated to int, as in AlarmReceiver.
            AlarmReceiver.showCountdown(manager, context, DateFormatProvider.getTimeFormat(context, Locale.getDefault()).format(Math.round(reminderDO.getDate())), newDrugDO, reminderDO, (int) Long.parseLong(formattedTime + reminderDO.getDrugId() + Math.round(reminderDO.getDosage())), reminderString, true, intent, false);


    }
}
