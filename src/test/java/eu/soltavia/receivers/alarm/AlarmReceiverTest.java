/*
 * Fires the alarm of a reminder for a newly added medication and checks what happens when it
 * rings. The app starts the Alarm screen with the reminder's id, posts a full-screen notification
 * on the reminders channel titled with the drug and dosage, and moves the alarm to the next day.
 * The test then sends the not_taken action. It checks that a dose record with taken set to false
 * is stored for the reminder and that the notification is gone.
 */
package eu.soltavia.receivers.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.activities.Alarm;
import eu.soltavia.activities.AtHome;
import eu.soltavia.activities.FullScreenAllowed;
import eu.soltavia.activities.Home;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAllowed.class)
public class AlarmReceiverTest {

    @Test
    public void reminderRingsWithNotificationAndAlarmScreenSetsTomorrowAndRecordsANotTakenDose() throws Exception {
        Home home = AtHome.home().get();
        AtHome.allowReminders();
        AtHome.addMedication(home, false, "Asmanex HFA", 7);
        ReminderDO reminder = AtHome.reminders("Asmanex HFA").get(0);
        Application app = ApplicationProvider.getApplicationContext();
        // fireAlarm runs the alarm's PendingIntent at once, without waiting for its trigger time.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(AtHome.alarmOf(reminder));
        AtHome.settle();

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Alarm.class.getName(), screen.getComponent().getClassName());
        assertEquals(reminder.getReminderId(), screen.getStringExtra("reminderId"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = reminderNotification(notifications);
        assertEquals("FindAirMedicationRemindersNotificationChannelId", notification.getChannelId());
        assertNotNull(notification.fullScreenIntent);
        // After ringing, the reminder holds a new alarm, and its time is compared in whole
        // minutes.
        assertEquals(AtHome.minute(1, 7, 0), AtHome.alarmOf(reminder).triggerAtTime / 60000);

        // Sends the same PendingIntent the notification's not-taken action would carry.
        AlarmReceiver.createActionIntent(app, "not_taken", reminder.getReminderId()).send();
        AtHome.settle();
        // Takes the first stored dose record as the one this action produced.
        PuffsDO recorded = AtHome.puffs().get(0);
        assertEquals(reminder.getReminderId(), recorded.getReminderId());
        assertEquals(Boolean.FALSE, recorded.getTaken());
        // A null result means no posted notification still has this title.
        assertNull(reminderNotification(notifications));
    }

    private static Notification reminderNotification(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // The literal comes first in the comparison, so a notification without a title is
            // skipped instead of failing.
            if ("Asmanex HFA Dosage: 1".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }
}
