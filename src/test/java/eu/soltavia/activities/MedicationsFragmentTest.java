package eu.soltavia.activities;

import static org.junit.Assert.assertTrue;

import android.view.View;

import eu.soltavia.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAllowed.class)
public class MedicationsFragmentTest {

    @Test
    public void tabShowsRescueAndRegularMedicationsWithRemainingDosesAndReminderTimes() throws Exception {
        Home home = AtHome.home().get();
        AtHome.allowReminders();
        AtHome.addMedication(home, true, "Easyhaler Salbutamol", 9);
        AtHome.addMedication(home, false, "Symbicort Turbuhaler 160", 20);
        View tab = AtHome.medicationsTab(home);
        List<String> rescue = AtHome.texts(tab.findViewById(R.id.rescue_medication_layout));
        assertTrue(rescue.toString(), rescue.containsAll(List.of("Easyhaler Salbutamol 100mcg", "200/200", AtHome.time(home, 9))));
        List<String> regular = AtHome.texts(AtHome.layOut(tab.findViewById(R.id.regular_medications_recycler_view)));
        int row = regular.indexOf("Symbicort Turbuhaler 160");
        assertTrue(regular.toString(), row >= 0 && regular.subList(row, row + 6).containsAll(List.of("60/60", AtHome.time(home, 20))));
    }
}
