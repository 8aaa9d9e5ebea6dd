/*
 * Adds a note from the Home menu and then edits it from the journal, checking the journal rows and
 * the cloud events each time. The save helper builds NoteActivity from the intent Home started and
 * checks that blank text keeps the save button disabled. It then saves the given text. The edit
 * must replace the single cloud event rather than add a second one.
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
public class NoteActivityTest {

    /** A note added from the Home menu shows in today's journal and in the cloud; edited from the journal, it is replaced in both. */
    @Test
    public void noteIsAddedAndEditedThroughTheJournal() {
        Home home = JournalScreen.home();
        home.findViewById(R.id.add_note).performClick();
        NoteActivity add = save(shadowOf(home).getNextStartedActivity(), "Coughing at night");
        assertTrue(add.isFinishing());
        JournalScreen.row(JournalScreen.parameters(home), "Coughing at night");
        List<EventDO> cloud = JournalScreen.cloudEvents();
        assertEquals(1, cloud.size());
        assertTrue(cloud.get(0).getJson().contains("Coughing at night"));

        JournalScreen.row(JournalScreen.parameters(home), "Coughing at night").findViewById(R.id.edit_button).performClick();
        save(shadowOf(home).getNextStartedActivity(), "Coughing at night, better now");
        JournalScreen.row(JournalScreen.parameters(home), "Coughing at night, better now");
        List<EventDO> edited = JournalScreen.cloudEvents();
        assertEquals(1, edited.size());
        // The edit keeps the same event id, which shows the cloud entry was replaced.
        assertEquals(cloud.get(0).getEventId(), edited.get(0).getEventId());
        assertTrue(edited.get(0).getJson().contains("better now"));
    }

    /**
     * Builds NoteActivity from the given intent, types the text, saves, and idles so the save has
     * finished before the caller checks.
     */
    private static NoteActivity save(Intent intent, String text) {
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        TestUsers.idle();
        View save = note.findViewById(R.id.add_note_button);
        ((EditText) note.findViewById(R.id.note_edit_text)).setText("  ");
        assertFalse(save.isEnabled());
        ((EditText) note.findViewById(R.id.note_edit_text)).setText(text);
        save.performClick();
        TestUsers.idle();
        return note;
    }
}
