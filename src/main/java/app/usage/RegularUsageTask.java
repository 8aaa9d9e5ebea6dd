package app.usage;

import android.util.Log;

import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;
import eu.soltavia.activities.Alarm;

import java.util.Calendar;
import java.util.Date;

public class RegularUsageTask extends UsageTask {
    Calendar scheduledTime;
    ReminderDO reminder;

    public RegularUsageTask(Boolean manualAdd, String mac, long deviceCounter, int faTime, double faUsageTime, UsageQueue queue, Calendar _scheduledTime, ReminderDO _reminder) {
        super(manualAdd, mac, deviceCounter, faTime, faUsageTime, queue);
        scheduledTime = _scheduledTime;
        reminder = _reminder;
    }

    @Override
    public void execute() {
        Log.d("findairone", "adding regular usage " + mac);
        // The application context must be MainApplication.
        MainApplication application = (MainApplication) queue.context.getApplicationContext();
        Alarm.PuffSaveTask add = new Alarm.PuffSaveTask();
        add.context = queue.context;
        add.useCounter = true;
        add.manualAdd = manualAdd;
        add.note = mac;
        add.faTime = faTime;
        add.faValue = faUsageTime;
        add.extraCounter = deviceCounter;
        // Without the service nothing is saved and no counter changes.
        if (application.getService() == null) {
            return;
        }

        // The primary device's mac bumps the main counter. Otherwise a set red device bumps the
        // secondary one. If neither applies, no counter changes and add.counterState is
        // not assigned.
        if ((mac).equals(application.getService().primaryAddress) && application.getService().primaryAddress != null) {
            application.counterState += 1L;
            add.counterState = application.counterState;
        } else if (application.getService().redAddress != null) {
            application.counterStateSecondary += 1L;
            add.counterState = application.counterStateSecondary;
        }
        // The reminder date is a double read as epoch milliseconds and rounded to a long.
        long time = Math.round((reminder.getDate()));
        Calendar calen = Calendar.getInstance();
        calen.setTime(new Date(time));
        // Today's date with the reminder's hour and minute; seconds come from the current time. A
        // reminder at 08:30 gives today at 08:30.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calen.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calen.get(Calendar.MINUTE));
        add.reminderTime = calendar.getTimeInMillis();
        // When there is no scheduled time, add.date is left unset.
        if (scheduledTime != null) {
            add.date = scheduledTime.getTime();
        }
        add.reminderId = reminder.getReminderId();
        // Regular usages are always recorded as taken.
        add.taken = true;
        add.execute();
    }
}
