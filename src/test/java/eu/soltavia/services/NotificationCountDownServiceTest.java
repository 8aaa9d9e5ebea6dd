/*
 * Exercises the reminder countdown notification service under Robolectric: each test saves
 * reminders for one drug into the store, starts the service with a reminder id, runs the main
 * looper and reads back the titles of the posted notifications. Before each test a fresh random
 * user id is stored and given the drug and the inhaler address, notification permission is granted
 * and the drug catalogue is seeded. After each test every reminder it saved is deleted by id.
 */
package eu.soltavia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.receivers.alarm.AlarmReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCountDownServiceTest {
    private static final int DRUG = 5;

    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<String> reminderIds = new ArrayList<>();

    /** A signed-in user whose inhaler add-on is synced for the drug, with notifications allowed. */
    @Before
    public void syncedInhaler() {
        String user = "countdown-" + UUID.randomUUID();
        // commit writes before returning, so the user is in place when the service starts.
        app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).edit().putString("userId", user).commit();
        app.getSharedPreferences(user, Context.MODE_PRIVATE).edit()
                .putInt("drug", DRUG).putString("deviceAddressNew", TestInhaler.ADDRESS).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DatabaseMigrations db = new DatabaseMigrations();
        db.seedDrugs();
        db.close();
    }

    /** The store outlives the test: its reminders go, so that later tests' screens don't meet them. */
    @After
    public void forgetTheReminders() {
        DatabaseMigrations db = new DatabaseMigrations();
        // All deletions run inside one Realm write transaction, which Realm needs for any change.
        db.realm.beginTransaction();
        for (String id : reminderIds) {
            db.realm.where(ReminderDO.class).equalTo("_reminderId", id).findAll().deleteAllFromRealm();
        }
        db.realm.commitTransaction();
        db.close();
    }

    @Test
    public void startWithoutReminderShowsNothing() {
        // Neither a start without the extra nor one whose id matches no saved reminder may post a
        // notification.
        app.startService(new Intent(app, NotificationCountDownService.class));
        shadowOf(Looper.getMainLooper()).idle();
        app.startService(new Intent(app, NotificationCountDownService.class).putExtra("reminderId", "no-such-reminder"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, titles().size());
    }

    @Test
    public void missedCountdownClosesWithItsDidntTakeButton() throws Exception {
        ReminderDO reminder = reminder(120, 2.0);
        start(reminder);
        // The title joins the reminder's drug name and its dosage, shown as "Dosage: 2" for 2.0.
        assertEquals(List.of("Countdown drug Dosage: 2"), titles());

        // Sending the "deleteCountdown" action for this reminder through the alarm receiver must
        // cancel its notification.
        AlarmReceiver.createActionIntent(app, "deleteCountdown", reminder.getReminderId()).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, titles().size());
    }

    @Test
    public void secondCountdownLeavesTheFirstReminderItsOwnNotification() {
        start(reminder(20, 1.0));
        start(reminder(10, 2.0));
        // Advancing the clock 61 seconds lets delayed main-looper work run; afterwards each
        // reminder must still have its own notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        List<String> titles = titles();
        // sort(null) uses natural order, so the check does not depend on the order the manager
        // lists notifications in.
        titles.sort(null);
        assertEquals(List.of("Countdown drug Dosage: 1", "Countdown drug Dosage: 2"), titles);
    }

    /** A reminder for the synced drug, due the minutes ago. */
    private ReminderDO reminder(int minutesAgo, double dosage) {
        ReminderDO reminder = new ReminderDO();
        reminder.setReminderId(UUID.randomUUID().toString());
        reminder.setDrugId(String.valueOf(DRUG));
        reminder.setDrugName("Countdown drug");
        reminder.setDosage(dosage);
        // The date is stored as epoch milliseconds in a double; for 120 minutes ago that is now
        // minus 7,200,000.
        reminder.setDate((double) (System.currentTimeMillis() - minutesAgo * 60000L));
        reminder.setFullScreen(false);
        DatabaseMigrations db = new DatabaseMigrations();
        db.saveReminder(reminder);
        db.close();
        reminderIds.add(reminder.getReminderId());
        return reminder;
    }

    private void start(ReminderDO reminder) {
        app.startService(new Intent(app, NotificationCountDownService.class).putExtra("reminderId", reminder.getReminderId()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The title is read from the notification's extras, where the builder puts the content
            // title.
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }
}
