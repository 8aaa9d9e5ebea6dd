/*
 * Checks that a planned usage of a regular medication sets an alarm and that editing it moves the
 * alarm. A Flutiform medication is added with a planned usage at hour 21, and its reminder's alarm
 * is matched to the next 21:00. The reminder is then opened from the medications tab through
 * ViewMedicationActivity into EditReminderActivity, set to 22:15 with new dose and switch values,
 * and saved. Storage, the alarm and the medication screen are then checked. FullScreenAllowed
 * makes the full-screen permission check return true.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAllowed.class)
public class EditReminderActivityTest {

    @Test
    public void plannedUsageSetsItsAlarmAndEditingItsSettingsMovesTheAlarm() throws Exception {
        Home home = AtHome.home().get();
        AtHome.allowReminders();
        AtHome.addMedication(home, false, "Flutiform 125", 21);
        // The medication is added as Flutiform 125, but its reminders and list row go by Flutiform
        // 125/5.
        ReminderDO planned = AtHome.reminders("Flutiform 125/5").get(0);
        // triggerAtTime is in milliseconds, so dividing by 60000 compares it at minute precision
        // with nextMinute(21, 0).
        assertEquals(AtHome.nextMinute(21, 0), AtHome.alarmOf(planned).triggerAtTime / 60000);

        RecyclerView regular = AtHome.layOut(AtHome.medicationsTab(home).findViewById(R.id.regular_medications_recycler_view));
        // Rows are matched by their texts rather than taken by position.
        for (int i = 0; i < regular.getChildCount(); i++) {
            List<String> row = AtHome.texts(regular.getChildAt(i));
            if (row.contains("Flutiform 125/5")) {
                // the medications tab shows the remaining doses and the planned usage's time
                assertTrue(row.toString(), row.containsAll(List.of("56/56", AtHome.time(home, 21))));
                regular.getChildAt(i).performClick();
            }
        }
        ViewMedicationActivity medication = AtHome.next(home, ViewMedicationActivity.class);
        AtHome.settle();
        AtHome.layOut(medication.findViewById(R.id.planned_usages_recycler_view)).findViewById(R.id.edit_reminder_button).performClick();
        EditReminderActivity edit = AtHome.next(medication, EditReminderActivity.class);
        TimePicker time = edit.findViewById(R.id.reminder_time_picker);
        time.setHour(22);
        time.setMinute(15);
        // After this single press, the dosage check below expects 2.0.
        edit.findViewById(R.id.plus).performClick();
        edit.<Switch>findViewById(R.id.sound).setChecked(true);
        edit.<Switch>findViewById(R.id.vibration).setChecked(true);
        edit.<Switch>findViewById(R.id.activity_rise_on_alarm).setChecked(false);
        edit.findViewById(R.id.save).performClick();
        // The edit screen's result is handed back to the medication screen before storage and the
        // list are read.
        AtHome.returnResult(edit, medication);

        List<ReminderDO> reminders = AtHome.reminders("Flutiform 125/5");
        // Editing replaces the reminder rather than adding one. One reminder remains, its alarm is
        // at the next 22:15, and the old reminder has no alarm left.
        assertEquals(1, reminders.size());
        ReminderDO edited = reminders.get(0);
        assertEquals(2.0, edited.getDosage(), 0);
        assertEquals(List.of(true, true, false, false), List.of(edited.isSound(), edited.isVibration(), edited.isFullScreen(), edited.isSilent()));
        assertEquals(AtHome.nextMinute(22, 15), AtHome.alarmOf(edited).triggerAtTime / 60000);
        assertNull(AtHome.alarmOf(planned));
        assertEquals(View.VISIBLE, medication.findViewById(R.id.planned_usages_recycler_view).getVisibility());
        // The list stays visible but no longer shows the 21 o'clock time.
        assertFalse(AtHome.texts(medication.findViewById(R.id.planned_usages_recycler_view)).contains(AtHome.time(home, 21)));
    }
}
