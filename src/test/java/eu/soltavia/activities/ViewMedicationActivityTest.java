/*
 * Adds a rescue medication on Home, opens its view screen from the medications tab and checks the
 * remaining-uses counter through a refill, an edit and a delete. The counter reads "199/200" right
 * after adding and "200/200" once the refill is confirmed. The edit screen must show the same
 * counter and a title with the full product name. Deleting finishes the view screen, and Home's
 * tab then shows its no-rescue-medication info.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import eu.soltavia.TestUsers;
import eu.soltavia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewMedicationActivityTest {

    @Test
    public void rescueMedicationShowsRemainingDosesAndIsRefilledEditedAndDeleted() throws Exception {
        ActivityController<Home> controller = AtHome.home();
        Home home = controller.get();
        AtHome.addMedication(home, true, "Ventilastin", null);
        controller.pause().resume();
        home.findViewById(R.id.add_fab).performClick();
        AtHome.settle();
        AtHome.medicationsTab(home).findViewById(R.id.rescue_medication_layout).performClick();
        ViewMedicationActivity screen = AtHome.next(home, ViewMedicationActivity.class);
        AtHome.settle();
        TextView remaining = screen.findViewById(R.id.remaining_usages_text);
        assertEquals("199/200", remaining.getText().toString());

        screen.findViewById(R.id.reset_medication_package_button).performClick();
        AtHome.press(screen.getString(R.string.confirm_restart_bottle));
        // The same TextView object is read again, so the refill updates the open screen in place.
        assertEquals("200/200", remaining.getText().toString());

        screen.findViewById(R.id.edit_medication_button).performClick();
        AddEditMedicationActivity edit = AtHome.next(screen, AddEditMedicationActivity.class);
        AtHome.settle();
        assertEquals("200/200", edit.<TextView>findViewById(R.id.remaining_usages_text).getText().toString());
        // The title expects "Ventilastin Novolizer" although only "Ventilastin" was entered, so
        // the shown name is not simply the typed text.
        assertTrue(AtHome.texts(edit.findViewById(R.id.navigation_bar)).contains(edit.getString(R.string.edit) + " Ventilastin Novolizer"));

        // The delete runs on the view screen, which is still alive beneath the edit screen.
        screen.findViewById(R.id.delete_medication_button).performClick();
        AtHome.press(screen.getString(R.string.remove));
        TestUsers.until(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals(View.VISIBLE, AtHome.medicationsTab(home).findViewById(R.id.no_rescue_medication_info).getVisibility());
    }
}
