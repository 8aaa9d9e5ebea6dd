/*
 * Checks that a usage sent through the usage queue is stored once in the phone's store as already
 * sent, and that deleting it keeps it among the usages to send until the next sync. Both helpers
 * open a new DatabaseMigrations on each call and close it, so each poll inside TestUsers.until
 * reads the current state.
 */
package app.usage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.PuffsDO;

import eu.soltavia.MainApplication;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.utils.ControlViewModel;
import eu.soltavia.utils.TimedEntry;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendPuffTaskTest {
    /**
     * Drug key shared by the enqueued task and the store query, so the query returns only this
     * test's usages.
     */
    private static final double DRUG = 862;

    @Test
    public void usageIsStoredOnceAndItsDeletionStaysUnsentUntilSynced() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        MainApplication app = ApplicationProvider.getApplicationContext();
        UsageQueue queue = new UsageQueue(app);
        Date when = new Date();
        queue.enqueue(new SendPuffTask(true, null, queue, 1, -1, -1.0, when, DRUG, () -> { }));

        // A non-null date added is taken as the sign that the entry is complete; the count of one
        // shows it was stored only once.
        assertTrue(TestUsers.until(() -> stored(when).size() == 1 && stored(when).get(0).getDateAdded() != null));
        PuffsDO puff = stored(when).get(0);
        assertFalse(puff.isToSend());
        assertFalse(puff.getDeleted());

        new ControlViewModel(app).deletePuff(new TimedEntry.ReminderEntry(puff.getPuffId(), 1, when.getTime()));
        // Deleting removes the usage from the long-term list at once but leaves it among the
        // usages still to send.
        assertTrue(TestUsers.until(() -> unsent().contains(puff.getPuffId())));
        assertTrue(stored(when).isEmpty());
        app.resetAlarms();
        // After resetAlarms the entry must leave the unsent list, while its row stays in the store
        // with the deleted flag set.
        assertTrue(TestUsers.until(() -> !unsent().contains(puff.getPuffId())));
        DatabaseMigrations db = new DatabaseMigrations();
        assertTrue(db.findPuffById(puff.getPuffId()).getDeleted());
        db.close();
    }

    private static List<PuffsDO> stored(Date when) {
        DatabaseMigrations db = new DatabaseMigrations();
        // Matching the date to the exact millisecond picks out this usage among any others stored
        // for the drug.
        List<PuffsDO> puffs = db.findLongTermPuffsSortedByDate(DRUG).stream()
                .filter(p -> p.getDate() == when.getTime()).collect(Collectors.toList());
        db.close();
        return puffs;
    }

    private static List<String> unsent() {
        DatabaseMigrations db = new DatabaseMigrations();
        List<String> ids = db.findPuffsToSend().stream().map(PuffsDO::getPuffId).collect(Collectors.toList());
        db.close();
        return ids;
    }
}
