/*
 * Checks the trends tab's statistics against reminders and usages written before Home opens. A
 * shared helper builds Home for the signed-in user, switches to trends and returns the statistics
 * view once its content is visible. The first test follows the summary into the statistics screen
 * and switches it from day to week to month. The second sets a dose to not taken directly in
 * Realm. The third marks a reminder as removed and reaches its statistics through the
 * deleted-medications list.
 */
package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.github.mikephil.charting.charts.BarChart;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.activities.DeletedMedicationStatisticsListActivity;
import eu.soltavia.activities.Home;
import eu.soltavia.activities.StatisticsActivity;
import eu.soltavia.server.StandInServer;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrendsFragmentTest {

    /** Two doses taken of a reminder of two a day and one rescue usage, all today. */
    @Test
    public void statisticsShowTheWeekThenDaysWeeksAndMonthsWithPlannedAgainstTaken() throws Exception {
        StandInServer.start();
        Intent homeIntent = TestUsers.signIn();
        long now = System.currentTimeMillis();
        CareData.profile(701);
        // Two doses a day starting three days ago, so the week covers four reminder days, or 8
        // planned doses.
        String reminder = CareData.reminder(701, 2, now - 3 * 86400000L);
        CareData.puff(701, now - 1000, reminder);
        CareData.puff(701, now - 2000, reminder);
        // A null reminder makes this the unplanned rescue usage.
        CareData.puff(701, now - 3000, null);

        View stats = openStatistics(homeIntent);
        // All three usages are today; the entry at x 6 must hold all 3.
        assertEquals(3f, ((BarChart) stats.findViewById(R.id.bar_chart)).getData().getDataSets().get(0).getEntryForXValue(6).getY(), 0);
        // over the reminder's four days in the last week, 2 of 8 doses
        assertEquals("25% weekly adherence", ((TextView) stats.findViewById(R.id.adherence_text)).getText().toString());

        stats.findViewById(R.id.rescue_medication_usage_chart).performClick();
        Intent open = CareData.nextStarted();
        assertEquals(StatisticsActivity.class.getName(), open.getComponent().getClassName());
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, open).setup().get();
        CareData.idleFor(1000);
        // The day view counts 3 usages, 1 of them rescue, and 2 of 2 planned doses taken, so 100%.
        assertEquals("3", text(activity, R.id.all_usages_count));
        assertEquals("1", text(activity, R.id.rescue_usages_count));
        assertEquals("2/2", text(activity, R.id.all_planned_usages_text));
        assertEquals("100% adherence", text(activity, R.id.adherence_text));
        // Kept so the week view can be shown to change the date label.
        String day = text(activity, R.id.date_text);

        activity.findViewById(R.id.week_button).performClick();
        CareData.idleFor(1000);
        assertEquals("3", text(activity, R.id.all_usages_count));
        // Only the taken part is fixed at 2; the planned total depends on how many reminder days
        // fall in the shown week.
        assertTrue(text(activity, R.id.all_planned_usages_text).startsWith("2/"));
        assertNotEquals(day, text(activity, R.id.date_text));

        activity.findViewById(R.id.month_button).performClick();
        CareData.idleFor(1000);
        assertEquals("3", text(activity, R.id.all_usages_count));
        // The month label ends with the current year.
        assertTrue(text(activity, R.id.date_text).endsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    /** A dose marked as not taken does not count towards the week's adherence. */
    @Test
    public void aSkippedDoseDoesNotCountAsTaken() throws Exception {
        StandInServer.start();
        Intent homeIntent = TestUsers.signIn();
        long now = System.currentTimeMillis();
        CareData.profile(709);
        String reminder = CareData.reminder(709, 2, now - 3 * 86400000L);
        CareData.puff(709, now - 1000, reminder);
        CareData.puff(709, now - 2000, reminder);
        DatabaseMigrations db = new DatabaseMigrations();
        // The puff is a managed Realm object, so changing it needs an open write transaction.
        db.realm.beginTransaction();
        // Finds the second dose by the id field, which equals the time passed to CareData.puff.
        db.realm.where(PuffsDO.class).equalTo("id", now - 2000).findFirst().setTaken(false);
        db.realm.commitTransaction();
        db.close();

        View stats = openStatistics(homeIntent);
        // over the reminder's four days in the last week, 1 of 8 doses
        assertEquals("13% weekly adherence", ((TextView) stats.findViewById(R.id.adherence_text)).getText().toString());
    }

    /** A medication whose reminder was removed is listed under deleted medications and opens its statistics. */
    @Test
    public void deletedMedicationIsListedAndOpensItsStatistics() throws Exception {
        StandInServer.start();
        Intent homeIntent = TestUsers.signIn();
        long now = System.currentTimeMillis();
        CareData.profile(703);
        String reminder = CareData.reminder(702, 1, now - 5 * 86400000L);
        CareData.puff(702, now - 4 * 86400000L, reminder);
        DatabaseMigrations db = new DatabaseMigrations();
        // copyFromRealm gives an unmanaged copy, so it can be changed without a transaction and
        // then written back through saveReminder.
        ReminderDO removed = db.realm.copyFromRealm(db.findReminder(reminder));
        removed.setRemoved(true);
        // Removed three days ago, after the usage four days ago, so that usage still belongs to
        // the medication.
        removed.setDeletedDate((double) (now - 3 * 86400000L));
        db.saveReminder(removed);
        db.close();

        View stats = openStatistics(homeIntent);
        db = new DatabaseMigrations();
        String name = db.findNewDrugById(702).getName();
        db.close();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.deleted_medications_button).getVisibility());
        stats.findViewById(R.id.deleted_medications_button).performClick();
        Intent list = CareData.nextStarted();
        DeletedMedicationStatisticsListActivity deleted = Robolectric.buildActivity(DeletedMedicationStatisticsListActivity.class, list).setup().get();
        CareData.idleFor(500);
        RecyclerView rows = deleted.findViewById(R.id.deleted_medications_recycler_view);
        View row = null;
        // Scans every row for the drug's name, because the shared store may list other users'
        // deleted medications.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.medication_name)).getText().toString())) {
                row = rows.getChildAt(i);
            }
        }
        // row is null when no row matches, so the test then fails here.
        row.performClick();
        Intent open = shadowOf(deleted).getNextStartedActivity();
        // The extra carries the drug id 702 that the statistics screen opens with.
        assertEquals(702, open.getIntExtra("eu.soltavia.isIndexOfRegularBottle", -1));
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, open).setup().get();
        CareData.idleFor(1000);
        assertEquals(name, text(activity, R.id.medication_name));
    }

    /** Home for the user, on its trends tab; returns the statistics view once loaded. */
    private static View openStatistics(Intent homeIntent) {
        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        TestUsers.idle();
        home.findViewById(R.id.action_trends).performClick();
        CareData.idleFor(1000);
        View stats = CareData.fragment(home, StatisticsFragment.class).getView();
        // The content layout is visible only once the statistics have loaded.
        assertEquals(View.VISIBLE, stats.findViewById(R.id.statistics_content_layout).getVisibility());
        return stats;
    }

    /**
     * Casts to TextView, so the id must belong to a TextView on the screen.
     */
    private static String text(StatisticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
