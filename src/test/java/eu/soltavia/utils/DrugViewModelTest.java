package eu.soltavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import app.usage.SendPuffTask;
import app.usage.UsageQueue;

import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.gson.Gson;

import eu.soltavia.MainApplication;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DrugViewModelTest {
    /**
     * Each test uses its own drug id, so reminders and puffs that one test leaves in the store do
     * not show up in another's checks.
     */
    private static final int DRUG = 861;
    private static final int SCREEN_DRUG = 860;

    @Test
    public void remindersAreSavedUpdatedRemovedAndStayUnsentUntilSynced() throws Exception {
        DrugViewModel model = signedInModel(DRUG);
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on a paused executor, so uploads wait for runAll and the unsent
        // state can be checked in between.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ReminderDO morning = edit(model, template(model, 8), 2.0);
        ReminderDO evening = edit(model, template(model, 20), 1.0);
        // Both edits are stored locally, but neither has been sent yet.
        assertEquals(Set.of(morning.getReminderId(), evening.getReminderId()), unsent(morning, evening));
        // Running the queued tasks and then idling the main thread completes the uploads, which
        // must clear the unsent flag.
        background.runAll();
        TestUsers.idle();
        assertEquals(Set.of(), unsent(morning, evening));

        edit(model, morning, 3.0);
        // A dosage of 0 removes the reminder: it stays in the store flagged removed but drops out
        // of getRemindersForDrug.
        edit(model, evening, 0.0);
        assertEquals(Set.of(morning.getReminderId(), evening.getReminderId()), unsent(morning, evening));
        background.runAll();
        TestUsers.idle();
        assertEquals(Set.of(), unsent(morning, evening));
        DatabaseMigrations db = new DatabaseMigrations();
        assertEquals(3.0, db.findReminder(morning.getReminderId()).getDosage(), 0);
        assertTrue(db.findReminder(evening.getReminderId()).getRemoved());
        Set<String> active = db.getRemindersForDrug(String.valueOf(DRUG)).stream().map(ReminderDO::getReminderId).collect(Collectors.toSet());
        assertTrue(active.contains(morning.getReminderId()) && !active.contains(evening.getReminderId()));
        db.close();
    }

    @Test
    public void drugScreenShowsActiveRemindersAndTheDrugsPuffsAndABottleChangeResetsEveryReminder() throws Exception {
        DrugViewModel model = signedInModel(SCREEN_DRUG);
        ReminderDO removed = template(model, 6);
        removed.setActualState(12.0);
        // Saved with dosage 1, then edited to 0, so this reminder exists in the store but is
        // removed.
        edit(model, edit(model, removed, 1.0), 0.0);
        ReminderDO kept = template(model, 8);
        kept.setActualState(15.0);
        edit(model, kept, 2.0);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        // Only the hour is set to 0, so minutes and seconds stay as now; the first puff falls 84
        // hours (3.5 days) before that.
        usage(model, midnight.getTimeInMillis() - 84 * 3600 * 1000L);
        usage(model, System.currentTimeMillis());
        // Waits until both queued puffs are in the store and each has an added date set.
        assertTrue(TestUsers.until(() -> puffs().size() == 2 && puffs().stream().allMatch(p -> p.getDateAdded() != null)));

        model.refreshAsync();
        // refreshAsync posts its result later, so this waits until the live data holds a state
        // with data.
        assertTrue(TestUsers.until(() -> model.getStateLiveData().getValue() != null && model.getStateLiveData().getValue().getData() != null));
        ReminderState2 state = model.getStateLiveData().getValue().getData();
        assertEquals(Set.of(kept.getReminderId()), state.occurrences().keySet().stream().map(ReminderDO::getReminderId).collect(Collectors.toSet()));
        // level from the earliest reminder of all (the removed one): 12 of 30 doses used
        assertEquals(6000, state.minute());
        // The usage count covers exactly the two puffs queued above.
        assertEquals(2, state.schedule().getUsageCount());
        // 2 puffs over the 3 whole days from the oldest one to today
        assertEquals(2 / 3.0, state.schedule().getAverageUsage(), 0.001);

        // The bottle change must reset the actual state of the removed reminder as well as the
        // active one.
        model.replaceBottle(() -> { });
        DatabaseMigrations db = new DatabaseMigrations();
        assertEquals(0.0, db.findReminder(kept.getReminderId()).getActualState(), 0);
        assertEquals(0.0, db.findReminder(removed.getReminderId()).getActualState(), 0);
        db.close();
    }

    /** A drug whose only reminder was removed finishes loading with an error instead of loading forever. */
    @Test
    public void drugWhoseOnlyReminderWasRemovedLoadsAsAnError() throws Exception {
        DrugViewModel model = signedInModel(863);
        edit(model, edit(model, template(model, 6), 1.0), 0.0);

        model.refreshAsync();
        // With no active reminder the state must reach ERROR rather than stay without data.
        assertTrue(TestUsers.until(() -> model.getStateLiveData().getValue() != null && model.getStateLiveData().getValue().getStatus() == Resource.Status.ERROR));
    }

    private static void usage(DrugViewModel model, long time) {
        UsageQueue queue = new UsageQueue(model.getApplication());
        queue.enqueue(new SendPuffTask(true, null, queue, 1, -1, -1.0, new Date(time), SCREEN_DRUG, () -> { }));
    }

    private static List<PuffsDO> puffs() {
        DatabaseMigrations db = new DatabaseMigrations();
        // copyListFromRealm gives unmanaged copies, which stay readable after the Realm is closed.
        List<PuffsDO> puffs = db.copyListFromRealm(db.findLongTermPuffsSortedByDate(SCREEN_DRUG));
        db.close();
        return puffs;
    }

    private static DrugViewModel signedInModel(int drug) throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        MainApplication app = ApplicationProvider.getApplicationContext();
        DatabaseMigrations db = new DatabaseMigrations();
        db.seedDrugs();
        db.close();
        ProfilesDO profile = new ProfilesDO();
        profile.setActualDrug(-1.0);
        app.saveProfile(profile);
        return new DrugViewModel(app, false, drug);
    }

    private static ReminderDO template(DrugViewModel model, int hour) {
        // A one-element array lets the callback hand out the reminder; made[0] is used right
        // after, so the callback must run before fetchFirstReminder returns.
        ReminderDO[] made = new ReminderDO[1];
        model.fetchFirstReminder(reminder -> made[0] = reminder);
        Calendar at = Calendar.getInstance();
        // Only the hour changes; the day, minutes and seconds stay as now.
        at.set(Calendar.HOUR_OF_DAY, hour);
        made[0].setDate((double) at.getTimeInMillis());
        return made[0];
    }

    private static ReminderDO edit(DrugViewModel model, ReminderDO reminder, double dosage) {
        reminder.setDosage(dosage);
        model.updateReminderFromJson(new Gson().toJson(reminder));
        return reminder;
    }

    private static Set<String> unsent(ReminderDO... reminders) {
        DatabaseMigrations db = new DatabaseMigrations();
        Set<String> ids = db.getUnsentReminders().stream().map(ReminderDO::getReminderId).collect(Collectors.toSet());
        db.close();
        // Keeps only those of the given reminders that are unsent, so unsent reminders left by
        // other tests do not change the result.
        return Set.of(reminders).stream().map(ReminderDO::getReminderId).filter(ids::contains).collect(Collectors.toSet());
    }
}
