/*
 * Checks that saving a planned-usage reminder for a new medication is held back while permissions
 * are not granted. The path runs from Home through the add-medication and edit-reminder screens
 * into the reminders setup screen. The AtHome helpers open each screen from the one before.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.View;

import eu.soltavia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemindersSetupActivityTest {

    @Test
    public void reminderIsNotSavedUntilTheMissingPermissionsAreAskedFor() throws Exception {
        Home home = AtHome.home().get();
        AddEditMedicationActivity add = AtHome.open(home, false, "Bufomix Easyhaler 160");
        add.findViewById(R.id.add_planned_usage_button).performClick();
        EditReminderActivity edit = AtHome.next(add, EditReminderActivity.class);
        // Save leaves the edit screen open; the set-now choice is pressed next to go on to the
        // setup screen.
        edit.findViewById(R.id.save).performClick();
        assertFalse(edit.isFinishing());
        AtHome.press(edit.getString(R.string.set_now));

        RemindersSetupActivity setup = AtHome.next(edit, RemindersSetupActivity.class);
        // Both permission rows are shown and finish stays disabled. Each button is then checked
        // for what it asks for: a runtime request to post notifications, and a settings intent for
        // full-screen intents.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.notifications_permission_layout).getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.full_screen_intent_permission_layout).getVisibility());
        assertFalse(setup.findViewById(R.id.finish_button).isEnabled());
        setup.findViewById(R.id.notifications_permission_button).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        setup.findViewById(R.id.full_screen_intent_permission_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(setup).getNextStartedActivity().getAction());
    }
}
