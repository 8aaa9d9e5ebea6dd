/*
 * Builds the list of drugs that appear in removed reminders or in per-reminder puff records, minus
 * those still held by an active reminder and the profile's current drug, and publishes it through
 * LiveData. load starts a thread that asks the application for the profile. When the profile
 * arrives, buildDrugList reads these records from one DatabaseMigrations instance and reduces them
 * to one entry per drug id or drug type. It then looks up each remaining drug and posts copies of
 * the drugs it finds.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;

import java.util.ArrayList;
import java.util.List;

import app.data.DatabaseMigrations;

public class DrugListViewModel extends androidx.lifecycle.AndroidViewModel {
    private final MutableLiveData<List<NewDrugDO>> drugs;
    private final FirebaseAnalytics analytics;

    public DrugListViewModel(Application application) {
        super(application);

        this.drugs = new MutableLiveData<>();
        this.analytics = FirebaseAnalytics.getInstance(this.getApplication());
    }

    public LiveData<List<NewDrugDO>> getDrugs() {
        return this.drugs;
    }

    public void logEvent(String event, Bundle params) {
        this.analytics.logEvent(event, params);
    }

    public void load() {
        this.loadInBackground();
    }

    /**
     * Returns false when the reminder's drug id is null or matches any listed reminder's id. The
     * null check sits inside the loop, so against an empty list even a null id counts as unique.
     */
    private boolean isUniqueDrugId(ReminderDO reminder, List<ReminderDO> reminders) {
        for (ReminderDO r : reminders) {
            if (reminder.getDrugId() == null ||
                    reminder.getDrugId().equals(r.getDrugId())) return false;
        }

        return true;
    }

    /**
     * Returns false when any listed usage has the same drug type as this one, null included. An
     * empty list always gives true.
     */
    private boolean isUniqueDrugType(PuffsDO usage, List<PuffsDO> usages) {
        for (PuffsDO u : usages) {
            if (usage.getDrugType() == null ? u.getDrugType() == null :
                    usage.getDrugType().equals(u.getDrugType())) return false;
        }

        return true;
    }

    /**
     * Keeps only reminders whose drug id appears in none of uniqueReminders and rewrites the
     * passed list in place. For example, removed reminders with ids "3" and "5" checked against
     * active ones with "5" leave only "3".
     */
    private void retainUniqueReminders(List<ReminderDO> reminders, List<ReminderDO> uniqueReminders) {
        List<ReminderDO> tmp = new ArrayList<>();

        for (ReminderDO reminder : reminders) {
            if (this.isUniqueDrugId(reminder, uniqueReminders)) {
                tmp.add(reminder);
            }
        }

        reminders.clear();
        reminders.addAll(tmp);
    }

    /**
     * Keeps the first reminder for each drug id, in order, and rewrites the list in place.
     */
    private void removeDuplicateReminders(List<ReminderDO> reminders) {
        List<ReminderDO> uniqueReminders = new ArrayList<>();

        for (ReminderDO reminder : reminders) {
            if (this.isUniqueDrugId(reminder, uniqueReminders)) {
                uniqueReminders.add(reminder);
            }
        }

        reminders.clear();
        reminders.addAll(uniqueReminders);
    }

    /**
     * Keeps the first usage for each drug type, treating null as a type of its own, and rewrites
     * the list in place.
     */
    private void removeDuplicatePuffs(List<PuffsDO> usages) {
        List<PuffsDO> uniqueUsages = new ArrayList<>();

        for (PuffsDO usage : usages) {
            if (this.isUniqueDrugType(usage, uniqueUsages)) {
                uniqueUsages.add(usage);
            }
        }

        usages.clear();
        usages.addAll(uniqueUsages);
    }

    /**
     * -1 means there is no drug to exclude. The loop iterates over a copy so that removing from
     * the real list cannot break it. Ids that do not parse as integers stay in the list.
     */
    private void removeRemindersOfDrug(int drugId, List<ReminderDO> reminders) {
        if (drugId == -1) return;

        for (ReminderDO reminder : new ArrayList<>(reminders)) {
            try {
                if (Integer.parseInt(reminder.getDrugId()) == drugId) {
                    reminders.remove(reminder);
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }
    }

    /**
     * Drug types are rounded to the nearest int before comparing, so 2.6 matches drug 3. Usages
     * with a null type stay in the list.
     */
    private void removePuffsOfDrug(int drugId, List<PuffsDO> usages) {
        if (drugId == -1) return;

        for (PuffsDO usage : new ArrayList<>(usages)) {
            try {
                if (usage.getDrugType() != null && ((int) Math.round(usage.getDrugType())) == drugId) {
                    usages.remove(usage);
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }
    }

    /**
     * Reminder ids come first, in list order, and ids that do not parse are skipped. Puff drug
     * types are truncated with intValue and added only when not already present, so 4.0 adds drug
     * 4 unless a reminder already named it.
     */
    private List<Integer> collectDrugIds(List<ReminderDO> reminderList, List<PuffsDO> puffsList) {
        List<Integer> drugIds = new ArrayList<>();

        for (ReminderDO reminder : reminderList) {
            try {
                drugIds.add(Integer.parseInt(reminder.getDrugId()));
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        for (PuffsDO puffs : puffsList) {
            if (puffs.getDrugType() == null) continue;
            Integer drugId = puffs.getDrugType().intValue();
            if (!drugIds.contains(drugId)) {
                drugIds.add(drugId);
            }
        }

        return drugIds;
    }

    /**
     * Reads profile.getActualDrug() without a null check, so a non-null profile must carry a
     * current drug.
     */
    private void buildDrugList(ProfilesDO profile) {
        if (profile != null) {
            List<NewDrugDO> drugs = new ArrayList<>();
            int actualDrug = profile.getActualDrug().intValue();

            DatabaseMigrations migrations = new DatabaseMigrations();
            // The filtering below edits the list returned by copyListFromRealm in place; the
            // active reminders are only read.
            List<ReminderDO> removedReminders = migrations.copyListFromRealm(migrations.findRemovedReminders());
            List<ReminderDO> activeReminders = migrations.getAllReminders();
            // Duplicates are removed first, so one reminder per drug is checked against the active
            // set; the profile's current drug is removed last.
            this.removeDuplicateReminders(removedReminders);
            this.retainUniqueReminders(removedReminders, activeReminders);
            this.removeRemindersOfDrug(actualDrug, removedReminders);

            List<PuffsDO> usages = migrations.copyListFromRealm(migrations.findPuffsDistinctByReminder());
            this.removeDuplicatePuffs(usages);
            this.removePuffsOfDrug(actualDrug, usages);

            for (Integer drugId : this.collectDrugIds(removedReminders, usages)) {
                NewDrugDO drug = migrations.findNewDrugById(drugId);
                if (drug != null) {
                    drugs.add(migrations.copyFromRealm(drug));
                }
            }

            // Closed only after the loop, because every lookup and copyFromRealm call goes through
            // this instance.
            migrations.close();
            this.drugs.postValue(drugs);
        } else {
            // A null profile posts null rather than an empty list, so observers have to handle
            // both.
            this.drugs.postValue(null);
        }
    }

    private void fetchProfile() {
        ((MainApplication) this.getApplication()).getProfile(this::buildDrugList);
    }

    /**
     * getProfile is called from a new thread, and the result is posted with postValue on whichever
     * thread the callback runs.
     */
    private void loadInBackground() {
        new Thread(this::fetchProfile).start();
    }
}
