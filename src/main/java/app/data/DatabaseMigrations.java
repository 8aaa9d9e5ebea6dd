package app.data;

import android.content.Context;

import com.amazonaws.models.nosql.ConnectionEventDO;
import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.amazonaws.models.nosql.TimestampsDO;

import eu.soltavia.MainApplication;
import eu.soltavia.model.Reminder;
import eu.soltavia.utils.ReminderTimeComparator;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.a1_2;
import io.realm.d1_2;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Realm setup and the query and save methods for puffs, events, drugs, reminders and profiles.
public class DatabaseMigrations {
    /**
     * Realm instances are tied to the thread that opened them, so each object must be used and
     * closed on the thread that created it.
     */
    public Realm realm;

    /**
     * Demo mode keeps its data in a separate Realm named "demo". Each configuration is built once
     * and cached under "demo" or "default", so later instances reuse the same RealmConfiguration
     * object. Every instance opened here must be released with close().
     */
    public DatabaseMigrations() {
        boolean demo = MainApplication.getStaticContext().getSharedPreferences("findairPrefs",
                Context.MODE_PRIVATE).getBoolean("demo", false);
        if (demo) {
            RealmConfiguration config = ((MainApplication) MainApplication.getStaticContext()).cacheByUser.get("demo");
            if (config == null) {
                config = createRealmConfig().name("demo").build();
                ((MainApplication) MainApplication.getStaticContext()).cacheByUser.put("demo", config);
            }
            realm = Realm.getInstance(config);
        } else {
            RealmConfiguration config = ((MainApplication) MainApplication.getStaticContext()).cacheByUser.get("default");
            if (config == null) {
                config = createRealmConfig().build();
                ((MainApplication) MainApplication.getStaticContext()).cacheByUser.put("default", config);
            }
            realm = Realm.getInstance(config);
        }
    }

    /**
     * Groups by exact Double equality with no tolerance, and a null usage time becomes its own
     * key. Each group keeps the input order, e.g. times 5.0, 5.0, 7.0 give {5.0: [p1, p2], 7.0:
     * [p3]}.
     */
    private Map<Double, List<PuffsDO>> groupPuffsByUsageTime(List<PuffsDO> puffs) {
        Map<Double, List<PuffsDO>> puffGroups = new HashMap<>();

        for(PuffsDO puff : puffs) {
            if (puffGroups.containsKey(puff.getFaUsageTime())) {
                List<PuffsDO> puffsForNearbyKey = puffGroups.get(puff.getFaUsageTime());
                puffsForNearbyKey.add(puff);
            } else {
                List<PuffsDO> puffsForKey = new ArrayList<>();
                puffsForKey.add(puff);
                puffGroups.put(puff.getFaUsageTime(), puffsForKey);
            }
        }

        return puffGroups;
    }

    public RealmResults<PuffsDO> findPuffsByReminderInRange(String reminderId, double start, double end) {
        return realm.where(PuffsDO.class)
                .q("_date", start)
                .w("_date", end)
                .k("_reminderId", reminderId)
                .m();
    }

    public RealmResults<PuffsDO> findPuffsWithReminderInRange(double start, double end) {
        return realm.where(PuffsDO.class)
                .q("_date", start)
                .w("_date", end)
                .t("_reminderId")
                .m();
    }

    public RealmResults<PuffsDO> findActivePuffsFrom(double date, double startDate) {
        return realm.where(PuffsDO.class)
                .p("_date", date)
                .w("_date", startDate)
                .g("_deleted", false)
                .m();
    }

    public RealmResults<PuffsDO> findActivePuffsUpTo(double date, double endDate) {
        return realm.where(PuffsDO.class)
                .q("_date", date)
                .x("_date", endDate)
                .g("_deleted", false)
                .m();
    }

    /**
     * The drug id string is the truncated integer part of type, e.g. 3.7 gives "3", while
     * _drugType is compared with the full double.
     */
    public RealmResults<PuffsDO> findLongTermPuffsInRange(double type, double startDate, double endDate) {
        return realm.where(PuffsDO.class)
                .g("_deleted", false)
                .w("_date", endDate)
                .q("_date", startDate)
                .a()
                    .k("_longTermDrugId", Integer.toString((int)type))
                    .y()
                    .h("_drugType", type)
                .e()
                .m();
    }

    public PuffsDO findPuffById(String puffId) {
        return (PuffsDO) realm.where(PuffsDO.class).k("_puffId", puffId).n();
    }

    public RealmResults<PuffsDO> findLongTermPuffsAfter(double type, double startDate) {
        return realm.where(PuffsDO.class)
                .a()
                    .k("_longTermDrugId", Integer.toString((int)type))
                    .y()
                    .h("_drugType", type)
                .e()
                .p("_date", startDate)
                .g("_deleted", false)
                .m();
    }

    public RealmResults<PuffsDO> findActivePuffs() {
        return realm.where(PuffsDO.class)
                .g("_deleted", false)
                .m();
    }

    public RealmResults<PuffsDO> findActivePuffsDistinctByReminder() {
        return realm.where(PuffsDO.class)
                .g("_deleted", false)
                .u("_reminderId")
                .m();
    }

    public RealmResults<PuffsDO> findPuffsToSend() {
        return realm.where(PuffsDO.class)
                .g("toSend", true)
                .m();
    }

    /**
     * Uses the same fixed dateAdded bound as findAutomaticPuffsDistinctByDevice, so change both
     * together. The usage time must match exactly as a double.
     */
    public RealmResults<PuffsDO> findAutomaticPuffsAtUsageTime(double usageTime) {
        return realm.where(PuffsDO.class)
                .g("_manualAdd", false)
                .t("_deviceCounterState")
                .h("_faUsageTime", usageTime)
                .p("dateAdded", 1608249600000.0D)
                .m();
    }

    public RealmResults<PuffsDO> findLongTermPuffsSortedByDate(double type) {
        return realm.where(PuffsDO.class)
                .a()
                    .k("_longTermDrugId", Integer.toString((int)type))
                    .y()
                    .h("_drugType", type)
                .e()
                .g("_deleted", false)
                .z("_date")
                .m();
    }

    public RealmResults<PuffsDO> findAutomaticPuffsDistinctByDevice() {
        return realm.where(PuffsDO.class)
                .g("_manualAdd", false)
                .u("_deviceCounterState")
                .p("dateAdded", 1608249600000.0D)
                .m();
    }

    public List<PuffsDO> findPuffsForReminderAndDrug(String drugId, double lastAutomaticHistoricDate) {
        return realm.p0(realm.where(PuffsDO.class)
                .p("_date", lastAutomaticHistoricDate)
                .t("_reminderId")
                .k("_longTermDrugId", drugId)
                .g("_deleted", false)
                .m());
    }

    public RealmResults<Reminder> findAllReminderModels() {
        return realm.where(Reminder.class).m();
    }

    public List<ReminderDO> findRemovedReminders() {
        return realm.where(ReminderDO.class)
                .g("_removed", true)
                .m();
    }

    public RealmResults<PuffsDO> findPuffsDistinctByReminder() {
        return realm.where(PuffsDO.class)
                .u("_reminderId")
                .m();
    }

    public RealmResults<PuffsDO> findPuffsDistinctByReminderInRange(double start, double end) {
        return realm.where(PuffsDO.class)
                .u("_reminderId")
                .g("_deleted", false)
                .x("_date", end)
                .q("_date", start)
                .m();
    }

    /**
     * Despite the name, this queries TimestampsDO rather than EventDO.
     */
    public RealmResults<TimestampsDO> findAllEvents() {
        return realm.where(TimestampsDO.class)
                .g("toSend", true)
                .m();
    }

    public List<EventDO> findAllEventsList() {
        RealmResults events = realm.where(EventDO.class)
                .h("type", 3D)
                .m();

        return realm.p0(events);
    }

    public <E extends d1_2> E copyFromRealm(E object) {
        return (E) realm.j0(object);
    }

    public NewDrugDO findNewDrugById(Integer drugId) {
        return (NewDrugDO) realm.where(NewDrugDO.class)
                .i("_drugId", drugId)
                .n();
    }

    public RealmResults<NewDrugDO> findDrugsByNameAndOptionSortedByDoses(String name, Double type, String option) {
        return realm.where(NewDrugDO.class)
                .h("_type", type)
                .k("_name", name)
                .k("_option", option)
                .z("_doses")
                .m();
    }

    public EventDO findFirstUsageEvent() {
        return (EventDO) realm.where(EventDO.class)
                .g("removed", false)
                .h("type", 1D)
                .A("date", Sort.ASCENDING)
                .n();
    }

    public PuffsDO findFirstPuff() {
        return (PuffsDO) realm.where(PuffsDO.class)
                .g("_deleted", false)
                .A("_date", Sort.ASCENDING)
                .n();
    }

    /**
     * Returns null when nothing matches.
     */
    public ConnectionEventDO findLatestConnectionEvent(String macAddress) {
        final ConnectionEventDO result = (ConnectionEventDO) realm.where(ConnectionEventDO.class)
                .k("mac", macAddress)
                .i("endDate", 0)
                .A("startDate", Sort.DESCENDING)
                .n();

        if (result == null) {
            return null;
        } else {
            return realm.j0(result);
        }
    }

    public ArrayList<EventDO> findUsageEventsNewestFirst() {
        RealmResults events = realm.where(EventDO.class)
                .h("type", 1D)
                .A("date", Sort.DESCENDING)
                .m();

        ArrayList<EventDO> results = new ArrayList();
        results.addAll(realm.p0(events));

        return results;
    }

    /**
     * The whole list is written in one transaction. An empty list still opens and commits a
     * transaction.
     */
    public void saveDrugs(ArrayList<NewDrugDO> drugs) {
        realm.beginTransaction();

        for (NewDrugDO drug : drugs) {
            realm.s0(drug);
        }

        realm.commitTransaction();
    }

    public NewDrugDO findDrug(String drugName, Double type, String option, Double doses) {
        return (NewDrugDO) realm.where(NewDrugDO.class)
                .k("_name", drugName)
                .h("_type", type)
                .k("_option", option)
                .h("_doses", doses)
                .n();
    }

    public void saveEvent(EventDO event) {
        realm.beginTransaction();
        realm.s0(event);
        realm.commitTransaction();
    }

    public List<NewDrugDO> findDrugs(String drugName, Double type, String option) {
        return realm.where(NewDrugDO.class)
                .k("_name", drugName)
                .h("_type", type)
                .k("_option", option)
                .m();
    }

    public EventDO upsertEvent(EventDO event) {
        realm.beginTransaction();
        EventDO managed = realm.t0(event);
        realm.commitTransaction();

        return managed;
    }

    public RealmMigration createMigration() {
        return new EmptyMigration();
    }

    /**
     * Any id already set is replaced with the current time in milliseconds, so two puffs saved
     * within the same millisecond get the same id.
     */
    public void savePuff(PuffsDO puffsDO) {
        realm.beginTransaction();

        puffsDO.setId(new Date().getTime());
        realm.s0(puffsDO);

        realm.commitTransaction();
    }

    /**
     * Returns null when no reminder has this id. If several match, only the first is used.
     */
    public ReminderDO findReminder(String reminderId) {
        RealmResults<ReminderDO> resultList = realm.where(ReminderDO.class)
                .k("_reminderId", reminderId)
                .m();

        if (!resultList.isEmpty()) {
            ReminderDO firstResult = resultList.first();
            Objects.requireNonNull(firstResult);
            return realm.j0(firstResult);
        } else {
            return null;
        }
    }

    /**
     * A puff whose puffId is already stored is skipped entirely, with no update.
     */
    public void savePuffIfNew(PuffsDO puff) {
        RealmResults resultsById = realm.where(PuffsDO.class)
                .k("_puffId", puff.getPuffId())
                .m();

        if (!resultsById.isEmpty()) {
            return;
        }

        // An id of 0 counts as unset.
        if (puff.getId() == 0L) {
            // Start from the puff date and take the first id not yet in use
            long id = Math.round(puff.getDate());

            // For example, date 1000.4 rounds to 1000. If 1000 and 1001 are taken, the id becomes
            // 1002.
            while (!realm.where(PuffsDO.class)
                    .j("id", id)
                    .m().isEmpty()) {
                id += 1;
            }

            puff.setId(id);
        }

        // Null flags are stored as false, so queries on _deleted and _manualAdd also see these
        // puffs.
        if (puff.getDeleted() == null) {
            puff.setDeleted(false);
        }

        if (puff.getManualAdd() == null) {
            puff.setManualAdd(false);
        }

        // The duplicate and id checks above run before the transaction begins.
        realm.beginTransaction();
        realm.t0(puff);
        realm.commitTransaction();
    }

    /**
     * Removed reminders are left out. Sorting happens in memory with ReminderTimeComparator after
     * the query, not in Realm.
     */
    public List<ReminderDO> findRemindersByDrugSorted(String drugId) {
        RealmResults reminders = realm.where(ReminderDO.class)
                .k("_drugId", drugId)
                .g("_removed", false)
                .m();

        List<ReminderDO> results = realm.p0(reminders);
        Collections.sort(results, new ReminderTimeComparator());

        return results;
    }

    /**
     * The id is set inside the transaction, just before the write.
     */
    public void saveTimestamp(TimestampsDO timestamps) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm transactionRealm) {
                timestamps.setId(new Date().getTime());
                transactionRealm.s0(timestamps);
            }
        });
    }

    /**
     * A null userId returns null without running a query.
     */
    public ProfilesDO findProfile(String userId) {
        if (userId == null) {
            return null;
        }

        return (ProfilesDO) realm.where(ProfilesDO.class)
                .k("_userId", userId)
                .n();
    }

    public void deleteAll() {
        realm.beginTransaction();
        realm.u();
        realm.commitTransaction();
    }

    /**
     * Rows are looked up again by eventId inside the transaction, so only the id is read from the
     * argument.
     */
    public void deleteConnectionEvent(ConnectionEventDO connectionEvent) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm transactionRealm) {
                RealmResults <ConnectionEventDO> temp = transactionRealm.where(ConnectionEventDO.class)
                        .k("eventId", connectionEvent.getEventId())
                        .m();

                temp.b();
            }
        });
    }

    public void close() {
        realm.close();
    }

    /**
     * When the schema version on disk is lower than 27, Realm runs the migration returned by
     * createMigration. Any change to the stored model classes needs this number raised.
     */
    public RealmConfiguration.Builder createRealmConfig() {
        return new RealmConfiguration.Builder()
                .a(true)
                .c()
                .schemaVersion(27)
                .migration(createMigration());
    }

    public <E extends a1_2> List<E> copyListFromRealm(Iterable<E> object) {
        return realm.q0(object, Integer.MAX_VALUE);
    }

    public RealmResults<TimestampsDO> findTimestampsInRange(double start, double end) {
        return realm.where(TimestampsDO.class)
                .p("_date", start)
                .w("_date", end)
                .m();
    }
}
