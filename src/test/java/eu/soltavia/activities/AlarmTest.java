/*
 * Rings a medication reminder over a locked screen, snoozes it by 15 minutes, fires the snooze,
 * and checks that OK stores the dose against that reminder. The ring helper holds the steps both
 * rings share: settle, lock the keyguard, build the Alarm activity the app started, then settle
 * again.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAllowed.class)
public class AlarmTest {

    @Test
    public void snoozedReminderRingsAgainFifteenMinutesLaterAndOkStoresTheDose() throws Exception {
        Home home = AtHome.home().get();
        AtHome.allowReminders();
        AtHome.addMedication(home, false, "Zafiron", 6);
        ReminderDO reminder = AtHome.reminders("Zafiron").get(0);
        Application app = ApplicationProvider.getApplicationContext();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Fires the reminder's own scheduled alarm, which AtHome.alarmOf finds by its reminderId
        // extra.
        shadowOf(alarms).fireAlarm(AtHome.alarmOf(reminder));
        Alarm alarm = ring(app);

        long pressed = System.currentTimeMillis();
        alarm.findViewById(R.id.min15).performClick();
        assertTrue(alarm.isFinishing());
        ShadowAlarmManager.ScheduledAlarm snooze = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms without the extra read as true here, so only an alarm carrying
            // shouldAddNewAlarm false counts as the snooze; if there are several, the last one
            // wins.
            if (!shadowOf(scheduled.operation).getSavedIntent().getBooleanExtra("shouldAddNewAlarm", true)) {
                snooze = scheduled;
            }
        }
        assertEquals(reminder.getReminderId(), shadowOf(snooze.operation).getSavedIntent().getStringExtra("reminderId"));
        // The bounds allow for the time the click takes: with the press at t, the trigger must lie
        // between t + 900000 ms and the current time + 900000 ms.
        assertTrue(snooze.triggerAtTime >= pressed + 15 * 60000 && snooze.triggerAtTime <= System.currentTimeMillis() + 15 * 60000);

        shadowOf(alarms).fireAlarm(snooze);
        ring(app).findViewById(R.id.ok).performClick();
        AtHome.settle();
        // The user is new, so the taken dose is expected to be the first stored usage.
        PuffsDO taken = AtHome.puffs().get(0);
        assertEquals(reminder.getReminderId(), taken.getReminderId());
        assertEquals(Boolean.TRUE, taken.getTaken());
    }

    /** The full-screen alarm the ringing reminder opens over the locked screen. */
    private static Alarm ring(Application app) {
        AtHome.settle();
        // The keyguard is locked after the alarm has fired but before Alarm is built, so the
        // activity is created over a locked screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Alarm.class.getName(), started.getComponent().getClassName());
        Alarm alarm = Robolectric.buildActivity(Alarm.class, started).setup().get();
        AtHome.settle();
        return alarm;
    }
}
