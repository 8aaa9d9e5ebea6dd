/*
 * Adds medications through AddEditMedicationActivity opened from Home and checks the result on
 * Home's medications tab, with the FullScreenAllowed shadow active for the class. A rescue drug
 * found in the catalogue is saved with a chosen container size and a planned time. A regular drug
 * with no planned usage is refused with a dialog and never reaches the tab.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAllowed.class)
public class MedicationsListActivityTest {

    @Test
    public void rescueMedicationFoundInTheCatalogueIsAddedWithItsSizeAndPlannedUsage() throws Exception {
        Home home = AtHome.home().get();
        AtHome.allowReminders();
        AddEditMedicationActivity add = AtHome.open(home, true, "Ventolin HFA");
        RecyclerView sizes = add.findViewById(R.id.container_size_recycler_view);
        assertEquals(List.of("60", "200"), AtHome.texts(sizes));
        // Index 1 is the 200 entry, so the remaining count starts full at 200/200.
        AtHome.tap(sizes.getChildAt(1));
        assertEquals("200/200", add.<TextView>findViewById(R.id.remaining_usages_text).getText().toString());
        // The hour 8 given here is checked on the tab as AtHome.time(home, 8).
        AtHome.plan(add, 8);
        AtHome.confirm(add);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        List<String> tab = AtHome.texts(AtHome.medicationsTab(home));
        // The name is matched with a trailing space, the form in which the tab's text holds it.
        assertTrue(tab.toString(), tab.containsAll(List.of("Ventolin HFA ", "200/200", AtHome.time(home, 8))));
    }

    @Test
    public void regularMedicationWithoutPlannedUsageIsRefusedWithTheAppsMessage() throws Exception {
        Home home = AtHome.home().get();
        AddEditMedicationActivity add = AtHome.open(home, false, "Atrovent");
        add.findViewById(R.id.confirm_button).performClick();
        AtHome.settle();
        // The activity staying open shows that the save was refused.
        assertFalse(add.isFinishing());
        List<String> dialog = AtHome.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog.toString(), dialog.contains(add.getString(R.string.add_reminder_message)));
        assertFalse(AtHome.texts(AtHome.medicationsTab(home)).contains("Atrovent"));
    }
}
