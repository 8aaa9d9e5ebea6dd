/*
 * Checks the journal tab against usages written straight into the local database before Home
 * opens: two rescue usages today and one at 23:00 the day before. The test saves a profile whose
 * actual drug is DRUG and puffs of that drug, then builds Home and reads the journal fragment
 * found by JournalScreen. It then checks the day label, the control indicator and chart, the
 * counts and the medication name. Tapping the second entry in the row of days must switch the view
 * to the day before.
 */
package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.github.mikephil.charting.charts.HorizontalBarChart;

import app.data.DatabaseMigrations;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.activities.AtHome;
import eu.soltavia.activities.Home;
import eu.soltavia.server.StandInServer;

import java.util.Calendar;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalFragmentTest {
    /** A rescue drug of the catalogue that no other test takes: the local store is shared by all test users. */
    private static final int DRUG = 126;

    /** Two rescue usages today and one last night: the journal opens on today, a week partly controlled, today's usages listed; the day before opens from the row of days. */
    @Test
    public void journalShowsTheDaysTheControlChartAndTodaysRescueUsages() throws Exception {
        StandInServer.start();
        Intent intent = TestUsers.signIn();
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        DatabaseMigrations db = new DatabaseMigrations();
        ProfilesDO profile = new ProfilesDO();
        profile.setUserId(userId);
        profile.setActualDrug((double) DRUG);
        db.saveProfile(profile);
        // Each puff gets a random id in rescuePuff, so savePuffIfNew stores all three.
        db.savePuffIfNew(rescuePuff(userId, 0, 10));
        db.savePuffIfNew(rescuePuff(userId, 0, 11));
        db.savePuffIfNew(rescuePuff(userId, -1, 23));
        // Closed before Home is built, so the app's own reads see the saved rows.
        db.close();

        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        TestUsers.idle();
        View journal = JournalScreen.journal(home).requireView();
        TestUsers.idle();
        // At least two entries, today and the day before; the list may hold more because the store
        // is shared.
        assertTrue(((RecyclerView) journal.findViewById(R.id.journal_days_recycler_view)).getAdapter().getItemCount() >= 2);
        Calendar today = Calendar.getInstance();
        // The label begins with the day of month and a space, for example "7 " on the 7th.
        assertTrue(text(journal, R.id.current_journal_day_text).startsWith(today.get(Calendar.DAY_OF_MONTH) + " "));
        assertEquals(home.getString(R.string.partly_controlled), text(journal, R.id.asthma_control_text_indicator));
        assertEquals(2, ((HorizontalBarChart) journal.findViewById(R.id.asthma_control_horizontal_bar_chart)).getData().getDataSets().size());
        // The 23:00 usage of the day before counts as today's night usage, while the all-usages
        // count on the next line stays at today's two.
        assertEquals("1", text(journal, R.id.night_rescue_usages_count));
        assertEquals("2", text(journal, R.id.all_usages_count));
        db = new DatabaseMigrations();
        assertEquals(db.findNewDrugById(DRUG).getName(), text(journal, R.id.medication_name));
        db.close();

        // the day before, tapped in the row of days, opens with last night's usage alone
        AtHome.tap(((RecyclerView) journal.findViewById(R.id.journal_days_recycler_view)).getLayoutManager().findViewByPosition(1));
        // Calendar rolls the month over, so on the 1st the expected label starts with the last day
        // of the previous month.
        today.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(text(journal, R.id.current_journal_day_text).startsWith(today.get(Calendar.DAY_OF_MONTH) + " "));
        // Only the 23:00 usage belongs to that day.
        assertEquals("1", text(journal, R.id.all_usages_count));
    }

    /**
     * Casts to TextView, so the id must belong to a TextView in the view tree.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static PuffsDO rescuePuff(String userId, int dayOffset, int hour) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, dayOffset);
        // Only the hour is set, so minutes and seconds keep the current time; a run at 14:37 with
        // hour 10 gives 10:37.
        time.set(Calendar.HOUR_OF_DAY, hour);
        PuffsDO puff = new PuffsDO();
        puff.setUserId(userId);
        puff.setPuffId(UUID.randomUUID().toString());
        puff.setDate((double) time.getTimeInMillis());
        // Matching the profile's actual drug ties the usage to the medication the journal names.
        puff.setDrugType((double) DRUG);
        puff.setTaken(true);
        puff.setDeleted(false);
        return puff;
    }
}
