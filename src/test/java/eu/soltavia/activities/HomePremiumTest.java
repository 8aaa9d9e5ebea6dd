/*
 * Checks what happens when the premium answer from StandInServer holds an empty license list. Home
 * should store that answer in the user's own preferences and turn off the data-collecting
 * preference. No alarm should target DataCollectingReceiver, and Settings, opened from Home,
 * should hide the guardian row. The premium answer arrives asynchronously, so the test polls for
 * it before asserting.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.receivers.DataCollectingReceiver;
import eu.soltavia.server.StandInServer;
import eu.soltavia.server.StandInSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HomePremiumTest {

    @Test
    public void premiumLoadsAsRefusedSoDataCollectionAndTheGuardianRowStayLocked() throws Exception {
        StandInServer.start();
        MainApplication app = ApplicationProvider.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        Home home = Robolectric.buildActivity(Home.class, TestUsers.signIn()).setup().get();
        // The per-user preferences file is named by the userId in findairPrefs, so this lookup
        // depends on signIn having written that id.
        SharedPreferences userPrefs = app.getSharedPreferences(prefs.getString("userId", null), Context.MODE_PRIVATE);
        // Polls until the premium answer has been stored; asserting earlier would read null.
        TestUsers.until(() -> userPrefs.getString("premium", null) != null);

        assertEquals("{\"licenses\":[]}", userPrefs.getString("premium", null));
        // With a default of true, this fails unless the flag was explicitly stored as false.
        assertFalse(prefs.getBoolean("data_collecting_system", true));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // An alarm with a null operation is checked against an empty Intent, whose null
            // component lets it pass.
            Intent fired = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            assertFalse(fired.getComponent() != null && fired.getComponent().getClassName().equals(DataCollectingReceiver.class.getName()));
        }

        home.findViewById(R.id.left_bar_button).performClick();
        // Robolectric does not launch the started activity itself, so the intent recorded from the
        // click is used to build Settings.
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TestUsers.idle();
        assertEquals(View.GONE, settings.findViewById(R.id.guardian_view).getVisibility());
    }
}
