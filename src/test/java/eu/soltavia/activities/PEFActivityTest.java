/*
 * Drives the peak-flow screen end to end from the journal on Home. One test adds a reading and
 * then edits it. The save helper builds PEFActivity from the intent Home started, checks that an
 * entry with a letter leaves save disabled, then types the value and taps save. After each save
 * the test reads both the Home journal and the cloud event list. The edit pass depends on the
 * journal row and the event that the add pass created.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
public class PEFActivityTest {

    /** Only a whole number is taken; the reading shows in today's journal and in the cloud, and an edit replaces it. */
    @Test
    public void peakFlowIsAddedAndEditedThroughTheJournal() {
        Home home = JournalScreen.home();
        home.findViewById(R.id.add_peakflow).performClick();
        // The intent that Home started for the add button becomes the screen's input, and a save
        // of 350 must show in the journal as the text 350 L/min.
        save(shadowOf(home).getNextStartedActivity(), "350");
        assertTrue(JournalScreen.texts(JournalScreen.parameters(home)).contains("350 L/min"));
        List<EventDO> cloud = JournalScreen.cloudEvents();
        assertEquals(1, cloud.size());
        assertEquals("PEF", cloud.get(0).getTitle());

        // The edit starts from the journal row that shows the first reading. The cloud check below
        // expects the same event id again, so an edit replaces the one event rather than adding a
        // second one.
        JournalScreen.row(JournalScreen.parameters(home), "350 L/min").findViewById(R.id.edit_button).performClick();
        PEFActivity edit = save(shadowOf(home).getNextStartedActivity(), "420");
        assertTrue(edit.isFinishing());
        assertTrue(JournalScreen.texts(JournalScreen.parameters(home)).contains("420 L/min"));
        List<EventDO> edited = JournalScreen.cloudEvents();
        assertEquals(1, edited.size());
        assertEquals(cloud.get(0).getEventId(), edited.get(0).getEventId());
        assertTrue(edited.get(0).getJson().contains("420"));
    }

    private static PEFActivity save(Intent intent, String value) {
        PEFActivity pef = Robolectric.buildActivity(PEFActivity.class, intent).setup().get();
        TestUsers.idle();
        View save = pef.findViewById(R.id.add_pef_button);
        ((EditText) pef.findViewById(R.id.pef_result_edit_text)).setText("35a");
        // The entry with a letter is typed first and must leave save disabled; only then is the
        // real value typed over it.
        assertFalse(save.isEnabled());
        ((EditText) pef.findViewById(R.id.pef_result_edit_text)).setText(value);
        save.performClick();
        TestUsers.idle();
        return pef;
    }
}
