package eu.soltavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.TimestampsDO;

import eu.soltavia.MainApplication;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;

import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {

    @Test
    public void recordIsStoredOnceUnderTheUserWithTheFetchedConditions() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        MainApplication app = ApplicationProvider.getApplicationContext();
        long start = System.currentTimeMillis();
        boolean[] finished = {false};
        new DataCollector(app).collectData(() -> finished[0] = true);
        await(() -> finished[0]);

        List<TimestampsDO> records = collected(start);
        assertEquals(1, records.size());
        assertEquals(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID(), records.get(0).getUserId());
        assertNotNull(records.get(0).getDistanceFromAirQualityStation());
    }

    private static List<TimestampsDO> collected(long start) {
        DatabaseMigrations db = new DatabaseMigrations();
        List<TimestampsDO> records = db.copyListFromRealm(db.findTimestampsInRange(start - 1, System.currentTimeMillis() + 1));
        db.close();
        return records;
    }

    private static void await(Supplier<Boolean> condition) {
        for (int i = 0; i < 40 && !condition.get(); i++) {
            TestUsers.idle();
        }
        assertEquals(true, condition.get());
    }
}
