/*
 * Checks that a medication reminder's alarm is set again after each of four events: the
 * exact-alarm permission change, boot completed, package replaced and a new sign-in. The reminder
 * is created before exact alarms are allowed, so it starts with no alarm. For each event,
 * armedAfter cancels any alarm, runs the event and waits for one to appear. It returns that
 * alarm's trigger time in whole minutes, which is compared with the minute AtHome computes.
 */
package eu.soltavia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.TestUsers;
import eu.soltavia.activities.AtHome;
import eu.soltavia.activities.FullScreenAllowed;
import eu.soltavia.activities.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAllowed.class)
public class BootReceiverTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void remindersAreArmedAgainOnExactAlarmPermissionBootUpdateAndSignIn() throws Exception {
        String email = TestUsers.confirmedAccount();
        Home home = AtHome.home(email).get();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AtHome.addMedication(home, false, "Elebrato Ellipta", 10);
        ReminderDO reminder = AtHome.reminders("Elebrato Ellipta").get(0);
        // Exact alarms are allowed only later, and at this point the new reminder has no alarm at
        // all.
        assertNull(AtHome.alarmOf(reminder));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(AtHome.minute(0, 10, 0), armedAfter(reminder, () -> send(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)));
        assertEquals(AtHome.minute(0, 10, 0), armedAfter(reminder, () -> send(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals(AtHome.nextMinute(10, 0), armedAfter(reminder, () -> send(Intent.ACTION_MY_PACKAGE_REPLACED)));
        assertEquals(AtHome.minute(0, 10, 0), armedAfter(reminder, () -> TestUsers.signIn(email, TestUsers.PASSWORD)));
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
    }

    /** The reminder's alarm is gone, then the event happens; returns the minute the alarm is set for again. */
    private long armedAfter(ReminderDO reminder, Runnable event) {
        // The alarm is cancelled first so the wait below can only end on an alarm the event itself
        // sets. Without this, the earlier alarm would satisfy the wait at once.
        if (AtHome.alarmOf(reminder) != null) {
            app.getSystemService(AlarmManager.class).cancel(AtHome.alarmOf(reminder).operation);
        }
        event.run();
        TestUsers.until(() -> AtHome.alarmOf(reminder) != null);
        // Integer division turns milliseconds into whole minutes. For example, 600,059,999 ms
        // gives 10000, the same as 600,000,000 ms.
        return AtHome.alarmOf(reminder).triggerAtTime / 60000;
    }
}
