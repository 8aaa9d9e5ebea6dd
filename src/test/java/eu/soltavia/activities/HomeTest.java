/*
 * Drives Home through start-up and everyday flows: seeding the drug catalogue, normalizing a
 * stored device counter, logging a rescue puff with location-based weather data, marking a pending
 * reminder as taken, and leaving and returning during the history download. Tests sign in through
 * TestUsers or AtHome helpers, with StandInServer answering remote calls. Results are then read
 * back from the local database, the cloud copy or the views. Asynchronous work is awaited with
 * TestUsers.idle, TestUsers.until or AtHome.settle before each assertion.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;
import app.onboarding.CareData;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startSeedsTheDrugCatalogueOnce() throws Exception {
        StandInServer.start();
        Intent home = TestUsers.signIn();
        Robolectric.buildActivity(Home.class, home).setup();
        TestUsers.idle();
        // Home starts a second time with the same sign-in intent, so any re-seeding would show up
        // as extra rows.
        Robolectric.buildActivity(Home.class, home).setup();
        TestUsers.idle();

        DatabaseMigrations db = new DatabaseMigrations();
        Set<Integer> ids = db.getAllNewDrugs().stream().map(NewDrugDO::getDrugId).collect(Collectors.toCollection(TreeSet::new));
        // Ids 0 to 896 without 11 give 897 minus 1 = 896 values; the size check below catches
        // duplicates that a set would hide.
        Set<Integer> expected = IntStream.rangeClosed(0, 896).filter(id -> id != 11).boxed().collect(Collectors.toSet());
        assertEquals(expected, ids);
        assertEquals(896, db.getAllNewDrugs().size());
        // Id 0 is the entry named by the app's "other" string.
        assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.other), db.findNewDrugById(0).getName());
        db.close();
    }

    /** A counter state the device stored in its highest band is brought back to the 256-wide band above 1536. */
    @Test
    public void startNormalizesAStoredDeviceCounterIntoItsBand() throws Exception {
        StandInServer.start();
        Intent home = TestUsers.signIn();
        // One day back; the same timestamp is the puff's id, used below to find its row.
        long time = System.currentTimeMillis() - 86400000L;
        CareData.puff(710, time, null);
        DatabaseMigrations db = new DatabaseMigrations();
        // The counter state is overwritten straight in the database, so Home finds the out-of-band
        // value when it starts.
        db.realm.beginTransaction();
        db.realm.where(PuffsDO.class).equalTo("id", time).findFirst().setDeviceCounterState(458700.0);
        db.realm.commitTransaction();
        db.close();

        Robolectric.buildActivity(Home.class, home).setup();
        TestUsers.idle();
        // 458700 leaves 204 after division by 256, and 1536 + 204 = 1740, matching the band in the
        // doc comment.
        assertEquals(1740.0, AtHome.puffs().get(0).getDeviceCounterState(), 0);
    }

    @Test
    public void rescuePuffLoggedNowIsStoredCountedAndSyncedWithTheWeatherAtTheUsersPlace() throws Exception {
        ActivityController<Home> controller = AtHome.home();
        Home home = controller.get();
        AtHome.addMedication(home, true, "Aspulmo", null);
        // The pause/resume lets Home refresh with the newly added rescue drug before the add
        // button is used.
        controller.pause().resume();
        // Fine location is granted before the fix is simulated, so Home is allowed to read it.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // near Berlin, not the stand-in's first station: the nearest one must be chosen
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.40);
        here.setLongitude(13.06);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Lower bound for the puff's date; the upper bound is the clock at the time of the check.
        long before = System.currentTimeMillis();

        assertEquals(View.VISIBLE, home.findViewById(R.id.add_fab).getVisibility());
        home.findViewById(R.id.add_fab).performClick();
        // Syncing runs asynchronously after the click, so this polls until the single puff appears
        // in the cloud list.
        TestUsers.until(() -> AtHome.cloudPuffs().size() == 1);

        PuffsDO stored = AtHome.puffs().get(0);
        assertTrue(stored.getDate() >= before && stored.getDate() <= System.currentTimeMillis());
        assertEquals(Boolean.TRUE, stored.getManualAdd());
        PuffsDO synced = AtHome.cloudPuffs().get(0);
        assertEquals(stored.getPuffId(), synced.getPuffId());
        assertEquals(14.0, synced.getTemp(), 0);
        assertEquals(65.0, synced.getHumidity(), 0);
        assertEquals(42.0, synced.getAirQuality(), 0);
        // A tolerance of 100 around 26690 allows for small differences in the distance
        // calculation.
        assertEquals(26690, synced.getDistanceFromAirQualityStation(), 100);
        AtHome.settle();
        List<String> rescue = AtHome.texts(AtHome.medicationsTab(home).findViewById(R.id.rescue_medication_layout));
        // containsAll ignores order and any other texts in the layout; the whole list is printed
        // on failure.
        assertTrue(rescue.toString(), rescue.containsAll(List.of("Aspulmo", "1", "199/200")));
    }

    @Test
    @Config(shadows = FullScreenAllowed.class)
    public void pendingReminderMarkedTakenOnHomeStoresTheDoseAndSetsTomorrowsAlarm() throws Exception {
        Home home = AtHome.home().get();
        AtHome.allowReminders();
        AtHome.addMedication(home, false, "Rolenium", 13);
        ReminderDO reminder = AtHome.reminders("Rolenium").get(0);
        // Expanding the floating menu brings up the pending-usage list that the following checks
        // read.
        home.<FloatingActionsMenu>findViewById(R.id.fab).expand();
        AtHome.settle();
        RecyclerView pending = AtHome.layOut(home.findViewById(R.id.recycler_usages));
        // The 13 passed to addMedication reappears here as the shown reminder time.
        assertEquals(List.of("Rolenium", AtHome.time(home, 13), "Dosage: 1"), AtHome.texts(pending));

        pending.findViewById(R.id.drug_taken).performClick();
        AtHome.settle();
        PuffsDO taken = AtHome.puffs().get(0);
        assertEquals(reminder.getReminderId(), taken.getReminderId());
        assertEquals(Boolean.TRUE, taken.getTaken());
        // The list is laid out again because the click changed its contents.
        TextView done = AtHome.layOut(pending).findViewById(R.id.no_more_reminders_today);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(home.getString(R.string.no_more_reminders1), done.getText().toString());
        // triggerAtTime is in milliseconds; integer division by 60000 compares whole minutes and
        // drops seconds.
        assertEquals(AtHome.minute(1, 13, 0), AtHome.alarmOf(reminder).triggerAtTime / 60000);
    }

    /** The user leaves Home and comes back while the first start's history download runs: no download dialog stays open after it. */
    @Test
    public void leavingAndReturningDuringTheHistoryDownloadLeavesNoDownloadDialogOpen() throws Exception {
        ActivityController<Home> controller = AtHome.pastCoachMarks(TestUsers.confirmedAccount());
        Home home = controller.get();
        String downloading = home.getString(R.string.downloading_historical_data);
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && Dialogs.texts(ShadowDialog.getLatestDialog()).contains(downloading));

        // A full stop and restart cycle while the download is still running.
        controller.pause().stop().restart().start().resume();
        // The download counts as finished once get_puffs_from_server is false; the default of true
        // keeps the poll waiting if the flag was never written.
        TestUsers.until(() -> !home.getSharedPreferences("findairPrefs", 0).getBoolean("get_puffs_from_server", true));
        TestUsers.idle();
        // Every dialog shown so far is checked, not only the latest, because one from the first
        // start could stay open behind a newer dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && Dialogs.texts(dialog).contains(downloading));
        }
    }
}
