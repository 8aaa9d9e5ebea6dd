package eu.soltavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.EventDO;
import com.google.gson.Gson;

import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteEditViewModelTest {

    @Test
    public void noteIsStoredAndAnEditReplacesItUnderTheSameId() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        String first = UUID.randomUUID().toString();
        submit(new NoteEditViewModel(ApplicationProvider.getApplicationContext(), false, null, null), first);
        List<EventDO> added = notes(first);
        assertEquals(1, added.size());

        EventDO event = added.get(0);
        String second = UUID.randomUUID().toString();
        submit(new NoteEditViewModel(ApplicationProvider.getApplicationContext(), true, event.getJson(), new Gson().toJson(event)), second);
        assertTrue(notes(first).isEmpty());
        List<EventDO> edited = notes(second);
        assertEquals(1, edited.size());
        assertEquals(event.getEventId(), edited.get(0).getEventId());
    }

    private static void submit(NoteEditViewModel model, String text) {
        model.loadNote();
        TestUsers.idle();
        boolean[] saved = {false};
        model.submitNote(text, ok -> saved[0] = ok);
        for (int i = 0; i < 40 && !saved[0]; i++) {
            TestUsers.idle();
        }
        assertTrue(saved[0]);
    }

    private static List<EventDO> notes(String text) {
        DatabaseMigrations db = new DatabaseMigrations();
        List<EventDO> events = db.findUsageEventsNewestFirst().stream()
                .filter(e -> e.getJson() != null && e.getJson().contains(text)).collect(Collectors.toList());
        db.close();
        return events;
    }
}
