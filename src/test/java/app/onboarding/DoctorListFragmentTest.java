/*
 * Adds a doctor through the care tab's dialogs and checks that the new doctor appears in the list.
 * The flow runs as three dialogs in turn: the code, then the full name, then the confirmation.
 * Each dialog is taken from StandInSteps.dialog() right after the tap that opens it.
 */
package app.onboarding;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import eu.soltavia.TestUsers;
import eu.soltavia.R;
import eu.soltavia.activities.Home;
import eu.soltavia.server.StandInSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoctorListFragmentTest {

    @Test
    public void aDoctorAddedByCodeIsListed() throws Exception {
        Home home = Robolectric.buildActivity(Home.class, StandInSteps.signedInWithProfile()).setup().get();
        home.findViewById(R.id.action_care).performClick();
        // The care tab loads after the tap, so the test polls until its add button exists.
        TestUsers.until(() -> home.findViewById(R.id.add_doctor_button) != null);
        View doctors = home.findViewById(R.id.doctors_recycler_view);

        home.findViewById(R.id.add_doctor_button).performClick();
        View code = StandInSteps.dialog();
        StandInSteps.type(code, "D1001");
        // Ticks the first check box in the code dialog before OK is tapped.
        StandInSteps.all(code, CheckBox.class).get(0).setChecked(true);
        StandInSteps.tap(code, home.getString(R.string.ok));
        View fullName = StandInSteps.dialog();
        StandInSteps.type(fullName, "Ewa", "Lis");
        StandInSteps.tap(fullName, home.getString(android.R.string.ok));
        View added = StandInSteps.dialog();
        assertTrue(StandInSteps.texts(added).contains(home.getString(R.string.doctors_code_has_been_added)));

        // Waits on the plain name, then checks the bracketed form that StandInSteps.texts returns
        // for the list.
        TestUsers.until(() -> StandInSteps.texts(doctors).contains("dr Anna Nowak"));
        assertTrue(StandInSteps.texts(doctors).contains("[dr Anna Nowak]"));
    }
}
