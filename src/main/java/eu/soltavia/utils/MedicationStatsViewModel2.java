/*
 * Builds the medication schedule summary that is published through a LiveData stream, and loads it
 * on a worker thread. startLoading starts a thread that runs loadInitialData. That method posts a
 * loading or reloading state, reads preference values into the fields, then asks MainApplication
 * for the profile and hands it to postDrugState. postDrugState combines one entry for the
 * profile's current drug (buildDrugUsage) with one entry per other drug that has reminders
 * (buildDrugUsages), then posts both as a success. The preference fields must be filled before
 * either builder runs, because both read them to set the selected flag.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.data.DatabaseMigrations;

public class MedicationStatsViewModel2 extends AndroidViewModel {

    /**
     * Written with postValue, which LiveData accepts from any thread. loadInitialData writes to it
     * from the thread that startLoading creates.
     */
    private final MutableLiveData<Resource<ScheduleItems>> resourceState = new MutableLiveData<>();

    private String userName;
    private int selectedDrugId;
    private String profileName;
    private int activeDrugId;
    private final FirebaseAnalytics analytics;

    public MedicationStatsViewModel2(Application application)
    {
        super(application);

        analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    /**
     * Returns the largest actual state among the reminders. The list must be non-empty, because
     * its first element seeds the result; every group from groupByDrug holds at least one
     * reminder.
     */
    private Double maxActualState(List<ReminderDO> rems)
    {
        Double res = rems.get(0).getActualState();

        for(ReminderDO rem: rems)
        {
            if(res < rem.getActualState())
            {
                res = rem.getActualState();
            }
        }

        return res;
    }

    private List<Long> getReminderDates(List<ReminderDO> reminders)
    {
        List<Long> result = new ArrayList<>();

        for(ReminderDO r: reminders)
        {
            result.add(r.getDate().longValue());
        }

        return result;
    }

    /**
     * Builds one entry per drug that has reminders, leaving out the profile's current drug so that
     * drug appears only as buildDrugUsage's entry. With a null profile the id stays -1 and no
     * reminders are removed. Drugs not found in the database are skipped, and the database is
     * closed only after the loop.
     */
    private List<ScheduleEntry> buildDrugUsages(ProfilesDO activeProfile) {
        DatabaseMigrations db = new DatabaseMigrations();

        int activeDrugId = -1;
        if (activeProfile != null) {
            activeDrugId = activeProfile.getActualDrug().intValue();
        }

        List<ReminderDO> reminders = db.getAllReminders();
        removeRemindersForDrug(reminders, activeDrugId);

        HashMap<String, List<ReminderDO>> groupReminders = groupByDrug(reminders);
        List<ScheduleEntry> result = new ArrayList<>();

        for (List<ReminderDO> rems : groupReminders.values()) {
            // Every reminder in a group shares one drug id, so the first reminder supplies it; the
            // id string must parse as an int.
            int drugId = Integer.parseInt(rems.get(0).getDrugId());
            NewDrugDO drug = db.findNewDrugById(drugId);
            if (drug == null) continue;
            // Start of today in local time, passed to the puff lookup for this drug.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            List<PuffsDO> puffs = db.findPuffsForReminderAndDrug(rems.get(0).getDrugId(), calendar.getTimeInMillis());

            // Only puffs whose taken flag is explicitly true are counted here; a null flag counts
            // as not taken, unlike in buildDrugUsage.
            int puffsTaken = 0;
            for (PuffsDO puff : puffs) {
                if (puff.getTaken() != null && puff.getTaken()) {
                    puffsTaken += 1;
                }

            }

            List<Long> dates = getReminderDates(rems);

            // Remaining doses are truncated while the maximum is rounded: doses of 200.0 and a
            // highest actual state of 37.5 give remaining 162 and max 200. The selected flag reads
            // the profileName and activeDrugId fields, not the local activeDrugId above.
            ScheduleEntry entry = new ScheduleEntry(drugId, drug.getName(), drug.getTypeText(getApplication()), drug.getResourceForLevelableDrugImage(), !profileName.isEmpty() && this.activeDrugId == drug.getDrugId().intValue(), puffsTaken, (int)(drug.getDoses() - maxActualState(rems)), (int) Math.round(drug.getDoses()), dates);
            result.add(entry);
        }

        db.close();

        return result;
    }

    /**
     * Groups reminders by their drug id string, keeping each group in input order. HashMap
     * iteration order is unspecified, so the order of the entries built from it is unspecified
     * too.
     */
    private HashMap<String, List<ReminderDO>> groupByDrug(List<ReminderDO> reminders)
    {
        HashMap<String, List<ReminderDO>> result = new HashMap<>();
        for(ReminderDO r: reminders)
        {
            if(result.get(r.getDrugId()) == null)
            {
                List<ReminderDO> lst = new ArrayList<>();
                lst.add(r);
                result.put(r.getDrugId(), lst);
            } else
            {
                List<ReminderDO> lst = result.get(r.getDrugId());
                Objects.requireNonNull(lst).add(r);
            }
        }

        return result;
    }

    /**
     * Builds the entry for the profile's current drug, or returns null when that drug is missing,
     * closing the database on both paths. Here remaining uses the profile's actual state (0 when
     * null), and a puff with a null taken flag counts as taken.
     */
    private ScheduleEntry buildDrugUsage(ProfilesDO profile) {
        int activeDrugId = profile.getActualDrug().intValue();
        DatabaseMigrations db = new DatabaseMigrations();

        NewDrugDO drug = db.findNewDrugById(activeDrugId);
        if(drug == null) {
            db.close();
            return null;
        }

        List<ReminderDO> reminders = db.findRemindersByDrugSorted(String.valueOf(activeDrugId));

        List<Long> dates = getReminderDates(reminders);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        List<PuffsDO> puffs = db.findLongTermPuffsAfter(profile.getActualDrug(), calendar.getTimeInMillis());
        int puffsTaken = 0;
        for(PuffsDO puff: puffs) {
            if(puff.getTaken() == null || puff.getTaken()) {
                puffsTaken++;
            }
        }

        Double actualState = profile.getActualState();
        String name = drug.getName();
        String type = drug.getTypeText(getApplication());
        int imageId = drug.getResourceForLevelableDrugImage();
        // selected is true when the userName field is non-empty and the selectedDrugId field
        // matches this drug.
        boolean selected = !userName.isEmpty() && selectedDrugId == drug.getDrugId().intValue();
        int remaining = (int)(drug.getDoses() - (actualState != null ? actualState : 0));
        int maxDoses = (int)Math.round(drug.getDoses());
        ScheduleEntry currentDose = new ScheduleEntry(activeDrugId, name, type, imageId, selected, puffsTaken, remaining, maxDoses, dates);
        db.close();

        return currentDose;
    }

    private void postDrugState(ProfilesDO profile) {
        // currentDose stays null when there is no profile or no matching drug; the usages list is
        // built either way.
        ScheduleEntry currentDose = profile == null ? null : buildDrugUsage(profile);
        List<ScheduleEntry> usages = buildDrugUsages(profile);
        resourceState.postValue(new Resource<ScheduleItems>().setSuccess(new ScheduleItems(currentDose, usages)));
    }

    private void loadInitialData() {
        // With no earlier data a plain loading state is posted; otherwise the previous
        // ScheduleItems are carried in the reloading state.
        if (resourceState.getValue() == null || resourceState.getValue().getData() == null) {
            resourceState.postValue(new Resource<ScheduleItems>().setLoading());
        } else {
            resourceState.postValue(new Resource<ScheduleItems>().setReloading(resourceState.getValue().getData()));
        }
        try{
            // Fixed 500 ms pause. An interrupt posts the exception as an error and stops the load.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            resourceState.postValue(new Resource<ScheduleItems>().setError(e));
            return;
        }

        // These four fields are read by both builders and by hasProfileName, so they are set
        // before getProfile triggers postDrugState.
        userName = Prefs.getBlueDeviceAddress(getApplication());
        selectedDrugId = Prefs.getPrimaryDrug(getApplication());
        profileName = Prefs.getRedDeviceAddress(getApplication());
        activeDrugId = Prefs.getRedDrug(getApplication());
        ((MainApplication)getApplication()).getProfile(this::postDrugState);
    }

    /**
     * -1 means there is no active drug, so nothing is removed. The loop walks a copy, because
     * removing from the list being iterated would throw ConcurrentModificationException.
     */
    private void removeRemindersForDrug(List<ReminderDO> reminders, int activeDrugId) {
        if(activeDrugId == -1) {
            return;
        }

        List<ReminderDO> copy = new ArrayList<>(reminders);
        for(ReminderDO reminder: copy) {
            int reminderDrugId = Integer.parseInt(reminder.getDrugId());
            if(reminderDrugId == activeDrugId) {
                reminders.remove(reminder);
            }
        }
    }

    public LiveData<Resource<ScheduleItems>> getResourceState() {
        return resourceState;
    }
    /**
     * Returns false until a load has read profileName.
     */
    public boolean hasProfileName() {
        return profileName != null && !profileName.isEmpty();
    }

    public void logEvent(final String event, final Bundle params) {
        analytics.logEvent(event, params);
    }

    /**
     * Each call starts a new thread, so overlapping calls each post their own states.
     */
    public void startLoading() {
        new Thread(this::loadInitialData).start();
    }
}
