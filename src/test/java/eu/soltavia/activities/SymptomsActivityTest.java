/*
 * Drives the symptom flow twice from Home. Each pass opens SymptomsActivity, launches
 * SymptomsListActivity for a result, taps one symptom row, passes the list's result back and
 * presses save. The first pass checks that the journal shows the symptom and that one cloud event
 * titled "Symptom" exists. The second pass starts from that row's edit button and checks that the
 * journal holds both symptoms while the cloud still has a single event with the same id.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.onboarding.JournalScreen;

import com.amazonaws.models.nosql.EventDO;

import eu.soltavia.R;
import eu.soltavia.TestUsers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SymptomsActivityTest {

    /** Symptoms picked from the list show in today's journal and in the cloud; one added in an edit replaces the entry. */
    @Test
    public void symptomsArePickedSavedAndEditedThroughTheJournal() {
        Home home = JournalScreen.home();
        String[] names = home.getResources().getStringArray(R.array.symptoms_list);
        home.findViewById(R.id.add_symptoms).performClick();
        // The two passes use names[1] and names[3], so the symptoms array needs at least four
        // entries.
        SymptomsActivity add = pickAndSave(shadowOf(home).getNextStartedActivity(), names[1]);
        assertTrue(add.isFinishing());
        assertTrue(JournalScreen.texts(JournalScreen.parameters(home)).contains(names[1]));
        List<EventDO> cloud = JournalScreen.cloudEvents();
        assertEquals(1, cloud.size());
        assertEquals("Symptom", cloud.get(0).getTitle());

        JournalScreen.row(JournalScreen.parameters(home), names[1]).findViewById(R.id.edit_button).performClick();
        pickAndSave(shadowOf(home).getNextStartedActivity(), names[3]);
        String journal = JournalScreen.texts(JournalScreen.parameters(home));
        assertTrue(journal.contains(names[1]) && journal.contains(names[3]));
        List<EventDO> edited = JournalScreen.cloudEvents();
        assertEquals(1, edited.size());
        // A matching event id shows that the edit overwrote the stored event instead of adding a
        // second one.
        assertEquals(cloud.get(0).getEventId(), edited.get(0).getEventId());
    }

    private static SymptomsActivity pickAndSave(Intent intent, String symptom) {
        SymptomsActivity symptoms = Robolectric.buildActivity(SymptomsActivity.class, intent).setup().get();
        TestUsers.idle();
        View save = symptoms.findViewById(R.id.add_symptoms_button);
        symptoms.findViewById(R.id.add_symptom_button).performClick();
        // The list screen is built from the exact intent SymptomsActivity started for a result, so
        // the same request can be answered later.
        Intent pick = shadowOf(symptoms).getNextStartedActivityForResult().intent;
        SymptomsListActivity list = Robolectric.buildActivity(SymptomsListActivity.class, pick).setup().get();
        TestUsers.idle();
        JournalScreen.row(list.findViewById(R.id.symptoms_list_recycler_view), symptom).performClick();
        TestUsers.idle();
        list.findViewById(R.id.add_selected_symptoms_button).performClick();
        // Robolectric does not carry a finished activity's result back to its caller. The list's
        // result intent is delivered by hand, against the same request intent.
        shadowOf(symptoms).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        TestUsers.idle();
        save.performClick();
        TestUsers.idle();
        return symptoms;
    }
}
