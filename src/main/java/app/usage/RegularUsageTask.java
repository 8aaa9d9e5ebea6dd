/*
 * Records a usage taken in response to a reminder. execute fills an Alarm.PuffSaveTask with the
 * task's device data. It then bumps the application's main or secondary counter, depending on
 * which stored device address applies. Finally it sets the reminder's time of day on today's date
 * and adds the scheduled time before running the save task. Nothing is saved when the application
 * has no service.
 */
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

    public RegularUsageTask(Boolean manualAdd, String mac, long deviceCounter, int faTime, double faUsageTime, UsageQueue queue, Calendar scheduledTime, ReminderDO reminder) {
        super(manualAdd, mac, deviceCounter, faTime, faUsageTime, queue);
        this.scheduledTime = scheduledTime;
        this.reminder = reminder;
    }

    @Override
    public void execute() {
        Log.d("findairone", "adding regular usage " + mac);
        MainApplication application = (MainApplication) queue.context.getApplicationContext();
        Alarm.PuffSaveTask saveTask = new Alarm.PuffSaveTask();
        saveTask.context = queue.context;
        saveTask.useCounter = true;
        saveTask.manualAdd = manualAdd;
        saveTask.note = mac;
        saveTask.faTime = faTime;
        saveTask.faValue = faUsageTime;
        saveTask.extraCounter = deviceCounter;
        // The service is checked only after the save task is filled in. Returning here leaves the
        // counters unchanged and never runs the save task.
        if (application.getService() == null) {
            return;
        }

        // The primary device's mac bumps the main counter. Otherwise a set red device bumps the
        // secondary one. If neither applies, no counter changes and saveTask.counterState is
        // not assigned.
        if ((mac).equals(application.getService().primaryAddress) && application.getService().primaryAddress != null) {
            application.counterState += 1L;
            saveTask.counterState = application.counterState;
        } else if (application.getService().redAddress != null) {
            application.counterStateSecondary += 1L;
            saveTask.counterState = application.counterStateSecondary;
        }
        // The reminder date is rounded to a long and read as epoch milliseconds by the Date below.
        long time = Math.round((reminder.getDate()));
        Calendar reminderDate = Calendar.getInstance();
        reminderDate.setTime(new Date(time));
        Calendar reminderToday = Calendar.getInstance();
        // Only the hour and minute are copied onto today's date. Seconds and milliseconds keep the
        // current time's values, so a reminder stored for 08:30 on any day becomes 08:30 today,
        // with the present seconds.
        reminderToday.set(Calendar.HOUR_OF_DAY, reminderDate.get(Calendar.HOUR_OF_DAY));
        reminderToday.set(Calendar.MINUTE, reminderDate.get(Calendar.MINUTE));
        saveTask.reminderTime = reminderToday.getTimeInMillis();
        // When there is no scheduled time, saveTask.date is left unset.
        if (scheduledTime != null) {
            saveTask.date = scheduledTime.getTime();
        }
        saveTask.reminderId = reminder.getReminderId();
        saveTask.taken = true;
        saveTask.execute();
    }
}
