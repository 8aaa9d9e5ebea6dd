/*
 * Drives the main service end to end against a simulated Bluetooth inhaler: after sign-in and
 * pairing, a connection reads the inhaler's usage history into the store, a press adds one usage,
 * and losing the connection stores the last location and adds a geofence.
 */
package eu.soltavia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.PuffsDO;

import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @After
    public void forgetTheInhaler() {
        // Clears the static Bluetooth manager, so the next test's service builds its own.
        TestInhaler.forget();
    }

    @Test
    public void connectedInhalerUsesBecomeUsagesAndLosingItMarksWhereItWasLeft() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        TestInhaler.rescueMedication(1);
        TestInhaler inhaler = TestInhaler.nearby().paired(1);
        MainService service = TestInhaler.runningService();

        // Behind the licence check (the stand-in refuses every licence): what runs once it has passed.
        service.getBleManager().connectByAddress(TestInhaler.ADDRESS);
        TestUsers.idle();
        inhaler.connects();
        TestUsers.idle();
        DatabaseMigrations db = new DatabaseMigrations();
        List<PuffsDO> usages = db.copyListFromRealm(db.getAutoPuffsForMac(TestInhaler.ADDRESS));
        // The inhaler's history holds three uses, 10, 100 and 200 minutes before its clock; each
        // is stored that many minutes before now, within a minute.
        assertEquals(3, usages.size());
        assertEquals(System.currentTimeMillis() - 10 * 60000, usages.get(0).getDate(), 60000);
        assertEquals(System.currentTimeMillis() - 200 * 60000, usages.get(2).getDate(), 60000);

        inhaler.press();
        TestUsers.idle();
        // press raises the counter from 3 to 4 and notifies it, which must give exactly one more
        // usage.
        assertEquals(4, db.getAutoPuffsForMac(TestInhaler.ADDRESS).size());
        db.close();

        inhaler.leaves();
        TestUsers.idle();
        SharedPreferences prefs = ApplicationProvider.getApplicationContext().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        // The stored value must begin with the latitude and longitude of the shadow's last known
        // location.
        assertTrue(prefs.getString("lastLocationBlue", "").startsWith("52.23;21.01;"));
        assertTrue(ShadowLog.getLogsForTag("#test").stream().anyMatch(log -> log.msg.equals("geofence added")));
    }
}
