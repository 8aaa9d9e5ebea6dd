/*
 * Robolectric test of DeviceStatusReporter, run after StandInServer.start and TestUsers.signIn. It
 * reports connection states for one device, checks the events stored in the local database, then
 * calls resetAlarms and waits until every event is marked as sent.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.models.nosql.ConnectionEventDO;

import eu.soltavia.MainApplication;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.utils.ConnectionState;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusReporterTest {

    @Test
    public void aNewStateEndsTheOpenEventAndEventsStayUnsentUntilSynced() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        MainApplication app = ApplicationProvider.getApplicationContext();
        // A random MAC keeps these events apart from any others stored in the database.
        String mac = UUID.randomUUID().toString();
        DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(app);
        reporter.setStatus(ConnectionState.SEARCHING.ordinal(), mac);
        // The repeated SEARCHING report must add no event, so three calls are expected to leave
        // two events.
        reporter.setStatus(ConnectionState.SEARCHING.ordinal(), mac);
        reporter.setStatus(ConnectionState.CONNECTED.ordinal(), mac);

        List<ConnectionEventDO> events = events(mac);
        assertEquals(2, events.size());
        for (ConnectionEventDO event : events) {
            // Only the CONNECTED event may keep endDate 0, meaning still open; the SEARCHING event
            // must have been given an end when CONNECTED arrived.
            assertEquals(event.getState() == ConnectionState.CONNECTED.ordinal(), event.getEndDate() == 0);
            assertTrue(event.isToSend());
        }
        DatabaseMigrations db = new DatabaseMigrations();
        assertEquals(ConnectionState.CONNECTED.ordinal(), db.findLatestConnectionEvent(mac).getState());
        db.close();

        app.resetAlarms();
        // Passes only once no event of this MAC still has its toSend flag set.
        assertTrue(TestUsers.until(() -> events(mac).stream().noneMatch(ConnectionEventDO::isToSend)));
    }

    private static List<ConnectionEventDO> events(String mac) {
        // Each call opens and closes its own DatabaseMigrations, so every poll reads the database
        // anew.
        DatabaseMigrations db = new DatabaseMigrations();
        List<ConnectionEventDO> events = db.getConnectionEventsForMac(mac);
        db.close();
        return events;
    }
}
