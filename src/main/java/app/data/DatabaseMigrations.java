/*
 * Opens one Realm database per instance, choosing the demo or default file from a stored
 * preference and a configuration cached on the application, and serves queries, writes, drug
 * seeding, cleanup and schema migration through that one instance. Query methods return either
 * live RealmResults bound to the instance and its thread or, where copyFromRealm is called,
 * detached copies that outlive close(). Each write method opens and commits its own transaction,
 * so none may run while another transaction on the same instance is open. The nested migration
 * upgrades older files to schema version 27 when the constructor opens them; seedDrugs,
 * cleanDatabase and normalizeCounterStates then fill or rewrite stored records.
 */
package app.data;

import android.content.Context;
import android.util.Log;

import com.amazonaws.models.nosql.ConnectionEventDO;
import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.amazonaws.models.nosql.TimestampsDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.model.Reminder;
import eu.soltavia.model.ReminderTime;
import eu.soltavia.utils.ReminderTimeComparator;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmModel;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

// Realm setup and the query and save methods for puffs, events, drugs, reminders and profiles.
public class DatabaseMigrations {
    /**
     * Opened by the constructor and used by every method below; being public, callers can also run
     * their own queries or transactions on it directly. A Realm instance may only be used on the
     * thread that opened it, so this object, and every live result or managed object it hands out,
     * belongs to the constructing thread. close() must be called on that same thread once the
     * caller is done, or the file stays referenced.
     */
    public Realm realm;

    /**
     * Every construction opens a new Realm reference, so each one needs a matching close(). The
     * configuration for a file is built on first use and stored in the application's realmConfigs
     * map under "demo" or "default", which keeps later instances for that file on the very same
     * RealmConfiguration object instead of building an equivalent one each time.
     */
    public DatabaseMigrations() {
        // A missing key reads as false, so the default file is used unless the demo flag has been
        // stored as true in that preferences file. The flag is read once here; changing it later
        // does not move an already built instance to the other file.
        boolean demo = MainApplication.getContext().getSharedPreferences("findairPrefs",
                Context.MODE_PRIVATE).getBoolean("demo", false);
        if (demo) {
            // Realm refuses to open one file with two configurations that are not equal, and
            // handing back the cached object keeps every instance on a configuration that matches
            // the one already in use.
            RealmConfiguration config = ((MainApplication) MainApplication.getContext()).realmConfigs.get("demo");
            if (config == null) {
                // name("demo") points the configuration at a separate file, so demo records never
                // mix with the user's own data; everything else, including write rules,
                // compaction, schema version and migration, comes from createRealmConfig.
                config = createRealmConfig().name("demo").build();
                ((MainApplication) MainApplication.getContext()).realmConfigs.put("demo", config);
            }
            // getInstance opens the file and, when its stored schema version is below the
            // configured one, runs the migration before returning. No exception is caught here, so
            // a failure while opening or migrating propagates out of the constructor and realm
            // stays unset.
            realm = Realm.getInstance(config);
        } else {
            RealmConfiguration config = ((MainApplication) MainApplication.getContext()).realmConfigs.get("default");
            if (config == null) {
                // Without a name() call the builder keeps Realm's default file name, which is the
                // file the non-demo mode reads and writes.
                config = createRealmConfig().build();
                ((MainApplication) MainApplication.getContext()).realmConfigs.put("default", config);
            }
            realm = Realm.getInstance(config);
        }
    }

    /**
     * Buckets puffs by their faUsageTime value for cleanDatabase. Keys compare with Double.equals,
     * and HashMap accepts a null key, so all puffs without a usage time share one bucket. Each
     * list keeps the input order, while the order of the buckets themselves is unspecified.
     * Example: usage times 5.0, 7.0, 5.0 and null give {5.0: [first, third], 7.0: [second], null:
     * [fourth]}. An empty input gives an empty map.
     */
    private Map<Double, List<PuffsDO>> groupPuffsByUsageTime(List<PuffsDO> puffs) {
        Map<Double, List<PuffsDO>> puffGroups = new HashMap<>();

        for(PuffsDO puff : puffs) {
            // The first puff with a given key creates its list in the else branch; later puffs
            // with an equal key are appended to that same list object, so no second put is needed
            // after the append.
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

    /**
     * Matches puffs linked to one reminder whose _date lies in [start, end): start included, end
     * excluded. Soft-deleted puffs are not filtered out, unlike getPuffsForReminderInRange, which
     * also excludes start. The result is live, updates after later commits, and is tied to this
     * instance's thread.
     */
    public RealmResults<PuffsDO> findPuffsByReminderInRange(String reminderId, double start, double end) {
        return realm.where(PuffsDO.class)
                .greaterThanOrEqualTo("_date", start)
                .lessThan("_date", end)
                .equalTo("_reminderId", reminderId)
                .findAll();
    }

    /**
     * Returns every puff in [start, end) that carries any reminder id, deleted ones included, as
     * live results; puffs whose _reminderId is null are the ones
     * findPuffsDistinctByReminderInRange returns instead.
     */
    public RealmResults<PuffsDO> findPuffsWithReminderInRange(double start, double end) {
        return realm.where(PuffsDO.class)
                .greaterThanOrEqualTo("_date", start)
                .lessThan("_date", end)
                .isNotNull("_reminderId")
                .findAll();
    }

    /**
     * date is the lower bound and startDate the upper one, and both are exclusive: with date 10
     * and startDate 20, puffs dated 10 or 20 are left out and one dated 15 is returned. Only puffs
     * whose _deleted equals false match, so rows where that flag is null are skipped as well.
     */
    public RealmResults<PuffsDO> findActivePuffsFrom(double date, double startDate) {
        return realm.where(PuffsDO.class)
                .greaterThan("_date", date)
                .lessThan("_date", startDate)
                .equalTo("_deleted", false)
                .findAll();
    }

    /**
     * Both bounds are inclusive here, so a puff dated exactly at date or at endDate is returned;
     * only non-deleted puffs match. Compare findActivePuffsFrom, which leaves out both ends.
     */
    public RealmResults<PuffsDO> findActivePuffsUpTo(double date, double endDate) {
        return realm.where(PuffsDO.class)
                .greaterThanOrEqualTo("_date", date)
                .lessThanOrEqualTo("_date", endDate)
                .equalTo("_deleted", false)
                .findAll();
    }

    /**
     * type is matched two ways inside one group: as a string against _longTermDrugId after
     * truncating to int, and as an exact double against _drugType. Example: type 4.0 matches
     * _longTermDrugId "4" or _drugType 4.0; type 4.6 still tests "4" but needs _drugType 4.6
     * exactly. The date window is [startDate, endDate) and deleted puffs are excluded.
     */
    public RealmResults<PuffsDO> findLongTermPuffsInRange(double type, double startDate, double endDate) {
        return realm.where(PuffsDO.class)
                .equalTo("_deleted", false)
                .lessThan("_date", endDate)
                .greaterThanOrEqualTo("_date", startDate)
                .beginGroup()
                    .equalTo("_longTermDrugId", Integer.toString((int)type))
                    .or()
                    .equalTo("_drugType", type)
                .endGroup()
                .findAll();
    }

    /**
     * Looks up by the string _puffId and returns the managed object, or null when nothing matches;
     * if several puffs share the id, only the first in Realm's order comes back.
     */
    public PuffsDO findPuffById(String puffId) {
        return realm.where(PuffsDO.class).equalTo("_puffId", puffId).findFirst();
    }

    /**
     * Same two-way drug match as findLongTermPuffsInRange, but with only a strict lower bound:
     * non-deleted puffs dated after startDate, with no upper limit.
     */
    public RealmResults<PuffsDO> findLongTermPuffsAfter(double type, double startDate) {
        return realm.where(PuffsDO.class)
                .beginGroup()
                    .equalTo("_longTermDrugId", Integer.toString((int)type))
                    .or()
                    .equalTo("_drugType", type)
                .endGroup()
                .greaterThan("_date", startDate)
                .equalTo("_deleted", false)
                .findAll();
    }

    /**
     * All puffs whose _deleted is exactly false, as live results; rows where the flag is null are
     * not included, which is why savePuffIfNew fills that flag in before storing a puff.
     */
    public RealmResults<PuffsDO> findActivePuffs() {
        return realm.where(PuffsDO.class)
                .equalTo("_deleted", false)
                .findAll();
    }

    /**
     * No distinct step is applied: this returns the non-deleted puffs whose _reminderId is null,
     * as live results.
     */
    public RealmResults<PuffsDO> findActivePuffsDistinctByReminder() {
        return realm.where(PuffsDO.class)
                .equalTo("_deleted", false)
                .isNull("_reminderId")
                .findAll();
    }

    /**
     * Puffs flagged toSend, live. cleanDatabase and normalizeCounterStates set this flag on each
     * puff they change, so their edits show up here.
     */
    public RealmResults<PuffsDO> findPuffsToSend() {
        return realm.where(PuffsDO.class)
                .equalTo("toSend", true)
                .findAll();
    }

    /**
     * Puffs that already hold a device counter state for one usage time: automatic (_manualAdd
     * false), non-null _deviceCounterState, equal _faUsageTime, and dateAdded above the fixed
     * threshold. cleanDatabase compares the size of this result with the size of its own group of
     * kept puffs to decide how many of them are still needed.
     */
    public RealmResults<PuffsDO> findAutomaticPuffsAtUsageTime(double usageTime) {
        return realm.where(PuffsDO.class)
                .equalTo("_manualAdd", false)
                .isNotNull("_deviceCounterState")
                .equalTo("_faUsageTime", usageTime)
                .greaterThan("dateAdded", 1608249600000.0D)
                .findAll();
    }

    /**
     * Same drug match as the range queries, non-deleted only, sorted by _date ascending with no
     * date limits, so the first element is the earliest such puff and the last the newest.
     */
    public RealmResults<PuffsDO> findLongTermPuffsSortedByDate(double type) {
        return realm.where(PuffsDO.class)
                .beginGroup()
                    .equalTo("_longTermDrugId", Integer.toString((int)type))
                    .or()
                    .equalTo("_drugType", type)
                .endGroup()
                .equalTo("_deleted", false)
                .sort("_date")
                .findAll();
    }

    /**
     * Nothing is made distinct: this returns automatic puffs whose _deviceCounterState is null and
     * whose dateAdded is above the same fixed threshold used by findAutomaticPuffsAtUsageTime. The
     * schema step at version 19 gave existing puffs 0 rather than null, and step 13 gave them
     * dateAdded 0, so puffs carried over by those steps are never returned here.
     */
    public RealmResults<PuffsDO> findAutomaticPuffsDistinctByDevice() {
        return realm.where(PuffsDO.class)
                .equalTo("_manualAdd", false)
                .isNull("_deviceCounterState")
                .greaterThan("dateAdded", 1608249600000.0D)
                .findAll();
    }

    /**
     * Returns detached copies, so callers may read and change them after close() without touching
     * the database. The drug is matched only through _longTermDrugId, not _drugType, and only
     * puffs dated strictly after lastAutomaticHistoricDate that carry some reminder id and are not
     * deleted are kept.
     */
    public List<PuffsDO> findPuffsForReminderAndDrug(String drugId, double lastAutomaticHistoricDate) {
        return realm.copyFromRealm(realm.where(PuffsDO.class)
                .greaterThan("_date", lastAutomaticHistoricDate)
                .isNotNull("_reminderId")
                .equalTo("_longTermDrugId", drugId)
                .equalTo("_deleted", false)
                .findAll());
    }

    /**
     * Reminder and ReminderTime are the classes created by the first migration step; this returns
     * every Reminder row as live results.
     */
    public RealmResults<Reminder> findAllReminderModels() {
        return realm.where(Reminder.class).findAll();
    }

    /**
     * id is the primary key of Reminder, so this holds at most one row, yet it comes back as
     * RealmResults; an empty result means no reminder has that id.
     */
    public RealmResults<Reminder> findReminder(long id) {
        return realm.where(Reminder.class).equalTo("id", id).findAll();
    }

    /**
     * copyToRealmOrUpdate inserts the reminder or overwrites the stored one with the same id, and
     * copies the ReminderTime objects in its times list along with it.
     */
    public void saveReminder(Reminder reminder) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(reminder);
        realm.commitTransaction();
    }

    /**
     * Deletes by id rather than through the passed object, so an unmanaged copy with the right id
     * works as well. Only Reminder rows are deleted; the ReminderTime rows its times list pointed
     * to remain in the database.
     */
    public void deleteReminder(Reminder reminder) {
        realm.beginTransaction();
        realm.where(Reminder.class).equalTo("id", reminder.getId()).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * The list is changed inside the transaction because a managed list may only be modified
     * during a write; copyToRealmOrUpdate then stores the reminder and its times, which also
     * covers a reminder that was never stored before.
     */
    public void addTime(Reminder reminder, ReminderTime time) {
        realm.beginTransaction();
        reminder.getTimes().add(time);
        realm.copyToRealmOrUpdate(reminder);
        realm.commitTransaction();
    }

    /**
     * Three writes share one transaction: the time leaves the reminder's list, the reminder is
     * stored, and every ReminderTime row with the time's id is deleted, so the time disappears
     * from both the list and its own table in a single commit.
     */
    public void removeTime(Reminder reminder, ReminderTime time) {
        realm.beginTransaction();
        reminder.getTimes().remove(time);
        realm.copyToRealmOrUpdate(reminder);
        realm.where(ReminderTime.class).equalTo("id", time.getId()).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Reminders soft-deleted through removeReminder, typed as List but still the live results; the
     * elements are managed objects, not copies.
     */
    public List<ReminderDO> findRemovedReminders() {
        return realm.where(ReminderDO.class)
                .equalTo("_removed", true)
                .findAll();
    }

    /**
     * All puffs with a null _reminderId, deleted or not, as live results; no distinct step is
     * applied.
     */
    public RealmResults<PuffsDO> findPuffsDistinctByReminder() {
        return realm.where(PuffsDO.class)
                .isNull("_reminderId")
                .findAll();
    }

    /**
     * Non-deleted puffs with a null _reminderId whose _date lies in [start, end], both bounds
     * included.
     */
    public RealmResults<PuffsDO> findPuffsDistinctByReminderInRange(double start, double end) {
        return realm.where(PuffsDO.class)
                .isNull("_reminderId")
                .equalTo("_deleted", false)
                .lessThanOrEqualTo("_date", end)
                .greaterThanOrEqualTo("_date", start)
                .findAll();
    }

    /**
     * Reads TimestampsDO, not EventDO: every timestamp still flagged toSend, as live results.
     */
    public RealmResults<TimestampsDO> findAllEvents() {
        return realm.where(TimestampsDO.class)
                .equalTo("toSend", true)
                .findAll();
    }

    /**
     * Copies of every EventDO whose type equals 3; copyFromRealm detaches them, so the returned
     * list stays readable after close(). The raw RealmResults type skips generic checks but the
     * query only yields EventDO rows.
     */
    public List<EventDO> findAllEventsList() {
        RealmResults events = realm.where(EventDO.class)
                .equalTo("type", 3D)
                .findAll();

        return realm.copyFromRealm(events);
    }

    /**
     * Detached copy of one managed object with its links followed. Realm only accepts a valid
     * managed object here, so passing an unmanaged or already deleted object raises an exception.
     */
    public <E extends RealmModel> E copyFromRealm(E object) {
        return realm.copyFromRealm(object);
    }

    /**
     * _drugId is the NewDrugDO primary key from migration step 7, so at most one row matches; null
     * is returned when the id was never seeded or saved.
     */
    public NewDrugDO findNewDrugById(Integer drugId) {
        return realm.where(NewDrugDO.class)
                .equalTo("_drugId", drugId)
                .findFirst();
    }

    /**
     * Returns all catalogue entries with equal type, name and option, sorted by _doses ascending,
     * as live results, so the entry with the fewest doses comes first.
     */
    public RealmResults<NewDrugDO> findDrugsByNameAndOptionSortedByDoses(String name, Double type, String option) {
        return realm.where(NewDrugDO.class)
                .equalTo("_type", type)
                .equalTo("_name", name)
                .equalTo("_option", option)
                .sort("_doses")
                .findAll();
    }

    /**
     * Earliest EventDO of type 1 that is not removed, or null when there is none. Events stored
     * before migration step 26 got removed set to false, so they remain eligible.
     */
    public EventDO findFirstUsageEvent() {
        return realm.where(EventDO.class)
                .equalTo("removed", false)
                .equalTo("type", 1D)
                .sort("date", Sort.ASCENDING)
                .findFirst();
    }

    /**
     * Earliest non-deleted puff by _date, or null when none exists; the object returned is
     * managed, not a copy.
     */
    public PuffsDO findFirstPuff() {
        return realm.where(PuffsDO.class)
                .equalTo("_deleted", false)
                .sort("_date", Sort.ASCENDING)
                .findFirst();
    }

    /**
     * Among the events for this mac whose endDate equals 0, the one with the largest startDate is
     * picked.
     */
    public ConnectionEventDO findLatestConnectionEvent(String macAddress) {
        final ConnectionEventDO result = realm.where(ConnectionEventDO.class)
                .equalTo("mac", macAddress)
                .equalTo("endDate", 0)
                .sort("startDate", Sort.DESCENDING)
                .findFirst();

        // copyFromRealm rejects null, so the empty case returns null before copying; otherwise the
        // caller gets a detached copy it can edit and pass back to saveConnectionEvent or
        // deleteConnectionEvent.
        if (result == null) {
            return null;
        } else {
            return realm.copyFromRealm(result);
        }
    }

    /**
     * All type 1 events, newest date first and including removed ones, copied out of Realm into a
     * mutable ArrayList that keeps the sort order.
     */
    public ArrayList<EventDO> findUsageEventsNewestFirst() {
        RealmResults events = realm.where(EventDO.class)
                .equalTo("type", 1D)
                .sort("date", Sort.DESCENDING)
                .findAll();

        ArrayList<EventDO> results = new ArrayList();
        results.addAll(realm.copyFromRealm(events));

        return results;
    }

    /**
     * The whole list is written in one transaction, so a batch from seedDrugs is stored completely
     * or not at all. insertOrUpdate overwrites any row with the same _drugId and, unlike
     * copyToRealmOrUpdate, returns no managed objects.
     */
    public void saveDrugs(ArrayList<NewDrugDO> drugs) {
        realm.beginTransaction();

        for (NewDrugDO drug : drugs) {
            realm.insertOrUpdate(drug);
        }

        realm.commitTransaction();
    }

    /**
     * Exact match on all four fields; the first matching row is returned, or null. Several
     * catalogue rows can share these four values and differ only in id, in which case just one of
     * them comes back.
     */
    public NewDrugDO findDrug(String drugName, Double type, String option, Double doses) {
        return realm.where(NewDrugDO.class)
                .equalTo("_name", drugName)
                .equalTo("_type", type)
                .equalTo("_option", option)
                .equalTo("_doses", doses)
                .findFirst();
    }

    /**
     * The event is inserted or replaces the row with the same eventId, and the caller's object
     * stays unmanaged; use upsertEvent when the managed instance is needed afterwards.
     */
    public void saveEvent(EventDO event) {
        realm.beginTransaction();
        realm.insertOrUpdate(event);
        realm.commitTransaction();
    }

    /**
     * Like findDrugsByNameAndOptionSortedByDoses but unsorted and typed as a List; the elements
     * are still live managed rows.
     */
    public List<NewDrugDO> findDrugs(String drugName, Double type, String option) {
        return realm.where(NewDrugDO.class)
                .equalTo("_name", drugName)
                .equalTo("_type", type)
                .equalTo("_option", option)
                .findAll();
    }

    /**
     * Returns the managed instance produced by copyToRealmOrUpdate, bound to this Realm and its
     * thread, so later changes to it need a transaction; the passed object itself stays unmanaged.
     */
    public EventDO upsertEvent(EventDO event) {
        realm.beginTransaction();
        EventDO managed = realm.copyToRealmOrUpdate(event);
        realm.commitTransaction();

        return managed;
    }

    /**
     * A fresh migration object per call; the migration's equals and hashCode make every instance
     * compare equal, so configurations built at different times still match each other.
     */
    public RealmMigration createMigration() {
        return new EmptyMigration();
    }

    /**
     * Overwrites any id the puff had with the current time in milliseconds before inserting,
     * inside the transaction; unlike savePuffIfNew, no check is made for an id already in use and
     * no null flags are filled in.
     */
    public void savePuff(PuffsDO puffsDO) {
        realm.beginTransaction();

        puffsDO.setId(new Date().getTime());
        realm.insertOrUpdate(puffsDO);

        realm.commitTransaction();
    }

    /**
     * _reminderId is the ReminderDO primary key, so at most one row matches. first() on a
     * non-empty result yields an element, and requireNonNull states that before copyFromRealm,
     * which cannot take null; the caller gets a detached copy or null.
     */
    public ReminderDO findReminder(String reminderId) {
        RealmResults<ReminderDO> resultList = realm.where(ReminderDO.class)
                .equalTo("_reminderId", reminderId)
                .findAll();

        if (!resultList.isEmpty()) {
            ReminderDO firstResult = resultList.first();
            Objects.requireNonNull(firstResult);
            return realm.copyFromRealm(firstResult);
        } else {
            return null;
        }
    }

    /**
     * Stores a puff only when no puff with the same _puffId exists yet; otherwise the call returns
     * without writing anything. Before saving it picks a free numeric id when none is set and
     * fills null flags with false, so the puff matches queries that test _deleted or _manualAdd
     * for false.
     */
    public void savePuffIfNew(PuffsDO puff) {
        RealmResults resultsById = realm.where(PuffsDO.class)
                .equalTo("_puffId", puff.getPuffId())
                .findAll();

        if (!resultsById.isEmpty()) {
            return;
        }

        if (puff.getId() == 0L) {
            // Start from the puff date and take the first id not yet in use
            long id = Math.round(puff.getDate());

            // Example: date 5000.6 rounds to 5001; if puffs with ids 5001 and 5002 already exist,
            // the loop stops at 5003. Each probe is its own query, run before the transaction
            // opens.
            while (!realm.where(PuffsDO.class)
                    .equalTo("id", id)
                    .findAll().isEmpty()) {
                id += 1;
            }

            puff.setId(id);
        }

        // equalTo("_deleted", false) does not match null, so without this default the puff would
        // be absent from every active-puff query.
        if (puff.getDeleted() == null) {
            puff.setDeleted(false);
        }

        // Same reason for _manualAdd: the automatic-puff queries test it for false, and
        // deleteNonManualPuffs deletes only rows where it is false.
        if (puff.getManualAdd() == null) {
            puff.setManualAdd(false);
        }

        realm.beginTransaction();
        realm.copyToRealmOrUpdate(puff);
        realm.commitTransaction();
    }

    /**
     * Active reminders for one drug id string, copied out of Realm and then sorted with
     * ReminderTimeComparator; the copy is needed because live RealmResults cannot be reordered in
     * place.
     */
    public List<ReminderDO> findRemindersByDrugSorted(String drugId) {
        RealmResults reminders = realm.where(ReminderDO.class)
                .equalTo("_drugId", drugId)
                .equalTo("_removed", false)
                .findAll();

        List<ReminderDO> results = realm.copyFromRealm(reminders);
        Collections.sort(results, new ReminderTimeComparator());

        return results;
    }

    /**
     * executeTransaction begins, runs the block and commits, cancelling the transaction if the
     * block throws, so no transaction is left open. The id is taken from the current time inside
     * the block, just before the insert, replacing whatever id the object held.
     */
    public void saveTimestamp(TimestampsDO timestamps) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm transactionRealm) {
                timestamps.setId(new Date().getTime());
                transactionRealm.insertOrUpdate(timestamps);
            }
        });
    }

    /**
     * A null userId returns null at once instead of building a query with a null value; otherwise
     * the managed profile, or null when none matches, is returned.
     */
    public ProfilesDO findProfile(String userId) {
        if (userId == null) {
            return null;
        }

        return realm.where(ProfilesDO.class)
                .equalTo("_userId", userId)
                .findFirst();
    }

    /**
     * Removes every object of every class in this file, including the drug catalogue and
     * reminders; a later seedDrugs call then sees an empty drug table and writes every batch
     * again.
     */
    public void deleteAll() {
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    /**
     * Deletes by eventId inside executeTransaction, so the passed object may be an unmanaged copy
     * such as one from findLatestConnectionEvent; when no row matches, nothing is deleted.
     */
    public void deleteConnectionEvent(ConnectionEventDO connectionEvent) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm transactionRealm) {
                RealmResults <ConnectionEventDO> matchingEvents = transactionRealm.where(ConnectionEventDO.class)
                        .equalTo("eventId", connectionEvent.getEventId())
                        .findAll();

                matchingEvents.deleteAllFromRealm();
            }
        });
    }

    /**
     * Releases this instance; live results and managed objects obtained through it are unusable
     * afterwards, while copies made with copyFromRealm stay readable.
     */
    public void close() {
        realm.close();
    }

    /**
     * Shared base for both files: writes are allowed on the UI thread, the file may be compacted
     * when opened, and schema version 27 with the nested migration is declared. The constructor
     * adds a name only for the demo file. Raising the version needs a matching migration block,
     * because migrate walks from the file's stored version up to this one.
     */
    public RealmConfiguration.Builder createRealmConfig() {
        return new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .compactOnLaunch()
                .schemaVersion(27)
                .migration(createMigration());
    }

    /**
     * Copies a whole collection out of Realm with no depth limit, so linked objects are copied
     * too; every element must be a valid managed object.
     */
    public <E extends RealmModel> List<E> copyListFromRealm(Iterable<E> object) {
        return realm.copyFromRealm(object, Integer.MAX_VALUE);
    }

    /**
     * Both bounds are exclusive: timestamps dated exactly at start or at end are not returned.
     */
    public RealmResults<TimestampsDO> findTimestampsInRange(double start, double end) {
        return realm.where(TimestampsDO.class)
                .greaterThan("_date", start)
                .lessThan("_date", end)
                .findAll();
    }

    /**
     * Seeds the drug catalogue in the Realm database. The ids form one sequence that runs from 0 to
     * 896 across every batch. Each batch after the first is guarded only by the id of its first entry.
     * A new entry therefore needs a new batch whose first id has never been used. Appending to an
     * existing batch does nothing on databases that already hold that batch's first id.
     */
    // Seeds the drug catalogue in the local Realm database, adding each batch of drugs
    // only when its first entry is missing.
    public void seedDrugs(){
        //if there are no drugs in the database add the default entries
        List<NewDrugDO> drugs = realm.where(NewDrugDO.class).findAll();
        // The first batch is guarded by emptiness of the whole table rather than by one id, so any
        // existing drug row, whatever its id, skips it.
        if(drugs.isEmpty()) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();

            // The name is the localized label resolved at this moment, so the stored text stays in
            // whichever language the app used when seeding ran; later locale changes do not rename
            // it. Ids 135 and 136 further down use the same label.
            drug = new NewDrugDO(0, MainApplication.getContext().getString(R.string.other), 1, 1, 200, "", 1, "", "");
            drugs2save.add(drug);

            drug = new NewDrugDO(1, "VENTOLIN", 1, 1, 200, "100 ug", 1, "GlaxoSmithKline", "salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(2, "Aspulmo", 1, 1, 200, "100 ug", 1, "Exeltis Poland", "salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(3, "Berotec N 100", 1, 7, 200, "100 ug", 1, "Boehringer Ingelheim", "fenoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(4, "Airomir", 1, 5, 200, "100 ug", 1, "TEVA", "salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(5, "Atrovent",1,7,200,"20 µg",1,"Boehringer Ingelheim","ipratropium (bromek ipratropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(6, "Becloforte",1,5,200,"250 µg",3,"GlaxoSmithKline","Beklometazon");
            drugs2save.add(drug);

            drug = new NewDrugDO(7, "Beclovent",1,5,200,"",3,"GlaxoSmithKline","Beklometazon");
            drugs2save.add(drug);

            drug = new NewDrugDO(8, "Combivent",6,12,120,"2.5 ml",5,"Boehringer Ingelheim","salbutamol + ipratropium (bromek ipratropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(9, "Flovent",1,2,120,"44 mcg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(10, "Tilade",1,2,112,"2 mg",7,"Sanofi","Nedokromil");
            drugs2save.add(drug);

            drug = new NewDrugDO(12, "Intal",1,2,112,"1 mg",7,"Sanofi","Kwas kromoglikanowy");
            drugs2save.add(drug);

            drug = new NewDrugDO(13,"Vanceril",1,2,120,"100 µg",3,"Schering-Plough","Beklometazon");
            drugs2save.add(drug);

            drug = new NewDrugDO(14, "QVAR",1,1,200,"100 µg",3,"TEVA","Beklometazon");
            drugs2save.add(drug);

            drug = new NewDrugDO(15, "ProAir",1,2,200,"90 µg",1,"TEVA","salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(16, "Proventil",1,2,200,"100 ug",1,"Schering-Plough","salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(17, "Xoponex",1,1,200,"45 mcg",1,"Sunovion","levalbuterol tartrate");
            drugs2save.add(drug);

            drug = new NewDrugDO(18, "Foramed",3,10,60,"12 ug",2,"Lek-AM","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(19, "Foramed PLUS",1,1,200,"100 ug",2,"Lek-AM","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(20, "Foramed PLUS",1,1,200,"200 ug",2,"Lek-AM","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(21, "Forastmin",3,10,60,"12 ug",2,"PharmaSwiss","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(22, "Forastmin",3,10,120,"12 ug",2,"PharmaSwiss","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(23, "Forastmin",3,10,180,"12 ug",2,"PharmaSwiss","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(24, "Formoterol Easyhaler",2,8,120,"12 ug",2,"Orion","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(25, "Oxis Turbuhaler",2,9,60,"4,5 µg",2,"AstraZeneca","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(26, "Oxis Turbuhaler",2,9,60,"9 µg",2,"AstraZeneca","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(27, "Oxodil PPH",3,10,120,"12 ug",2,"Polpharma","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(28, "Oxodil PPH",3,10,60,"12 ug",2,"Polpharma","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(29, "Zafiron",3,10,120,"12 ug",2,"Adamed","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(30, "Zafiron",3,10,60,"12 ug",2,"Adamed","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(31, "Pulmoterol",3,10,120,"50 µg",2,"Lek-AM","salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(32, "Pulmoterol",3,10,90,"50 µg",2,"Lek-AM","salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(33, "Pulmoterol",3,10,60,"50 µg",2,"Lek-AM","salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(34, "Pulveril",1,1,120,"25 µg",2,"Sandoz","salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(35, "Buventol",2,8,200,"100 ug",1,"Orion","salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(36, "Serevent Dysk",2,3,60,"50 µg",2,"GlaxoSmithKline","salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(37, "Seebri Breezhaler",3,10,30,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(38, "Spiriva ",3,11,30,"18 µg",2,"Boehringer Ingelheim","tiotropium (bromek tiotropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(39, "Spiriva  Respimat",6,12,60,"2,5 µg",2,"Boehringer Ingelheim","tiotropium (bromek tiotropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(40, "Asmenol",5,20,28,"4 mg",6,"Polpharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(41, "Asmenol",5,20,28,"5 mg",6,"Polpharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(42, "Astmodil",5,20,28,"10 mg",6,"Polfarmex","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(43, "Milukante",5,20,28,"4 mg",6,"Adamed","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(44, "Milukante",5,20,28,"5 mg",6,"Adamed","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(45, "Monkasta",5,20,28,"4 mg",6,"Krka","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(46, "Monkasta",5,20,28,"5 mg",6,"Krka","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(47, "Montelukast Aurobindo",5,20,28,"10 mg",6,"Aurobindo Pharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(48, "Montelukast Bluefish",5,20,28,"10 mg",6,"Bluefish","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(49, "Montelukast Sandoz",5,20,28,"4 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(50, "Montelukast Sandoz",5,20,28,"5 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(51, "Orilukast",5,20,28,"4 mg",6,"Orion","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(52, "Orilukast",5,20,28,"5 mg",6,"Orion","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(53, "Promonta",5,20,28,"10 mg",6,"PharmaSwiss/Valeant","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(54, "Symlukast",5,20,28,"10 mg",6,"SymPhar","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(55, "Singulair",5,20,28,"4 mg",6,"MSD Polska (Merck&Co. Inc.)","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(56, "Budelin Novolizer",2,13,200,"200 µg",3,"MEDA Pharma","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(57, "Budesonide Easyhaler",2,8,200,"100 µg",3,"Orion","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(58, "Budesonide Easyhaler",2,8,200,"200 µg",3,"Orion","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(59, "Budesonide Easyhaler",2,8,100,"400 µg",3,"Orion","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(60, "Budezonid LEK-AM",3,10,60,"200 µg",3,"Lek-AM","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(61, "Budezonid LEK-AM",3,10,60,"400 µg",3,"Lek-AM","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(62, "Budiair",1,1,200,"200 µg",3,"Chiesi","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(63, "Miflonide Breezhaler",3,10,60,"200 µg",3,"Novartis ","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(64, "Miflonide Breezhaler",3,10,60,"400 µg",3,"Novartis ","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(65, "Nebbud",4,4,20,"0,125 mg/ml",3,"TEVA","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(66, "Nebbud",4,4,10,"0,25 mg/ml",3,"TEVA","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(67, "Nebbud",4,4,20,"0,25 mg/ml",3,"TEVA","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(68, "Nebbud",4,4,10,"0,5 mg/ml",3,"TEVA","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(69, "Nebbud",4,4,20,"0,5 mg/ml",3,"TEVA","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(70, "Pulmicort",4,4,20,"0,125 mg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(71, "Pulmicort",4,4,20,"0,25 mg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(72, "Pulmicort",4,4,5,"0,25 mg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(73, "Pulmicort",4,4,20,"0,5 mg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(74, "Pulmicort",4,4,5,"0,5 mg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            // This row and the rows with ids 73 and 76 pass identical arguments and differ only in
            // id, so a lookup such as findDrug on the other fields may return any one of the
            // three.
            drug = new NewDrugDO(75, "Pulmicort",4,4,20,"0,5 mg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(76, "Pulmicort",4,4,20,"0,5 mg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(77, "Pulmicort Turbuhaler ",2,9,200,"100 µg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(78, "Pulmicort Turbuhaler ",2,9,100,"200 µg",3,"AstraZeneca","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(79, "Ribuspir",1,1,200,"200 µg",3,"Chiesi","Budezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(80, "VENTOLIN",1,2,120,"100 ug",1,"GlaxoSmithKline","salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(81, "Cortare",1,1,200,"100 µg",3,"TEVA","Beklometazon");
            drugs2save.add(drug);

            drug = new NewDrugDO(82, "Cortare",1,1,200,"250 µg",3,"TEVA","Beklometazon");
            drugs2save.add(drug);

            drug = new NewDrugDO(83, "Alvesco",1,1,120,"160 µg",3,"AstraZeneca","cyklezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(84, "Alvesco",1,2,60,"160 µg",3,"AstraZeneca","cyklezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(85, "Flixotide",4,4,10,"1 mg/ml",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(86, "Flixotide",4,4,10,"0,25 mg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(87, "Flutixon",3,10,120,"125 µg",3,"Adamed","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(88, "Flutixon",3,10,60,"125 µg",3,"Adamed","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(89, "Flutixon",3,10,120,"250 µg",3,"Adamed","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(90, "Flutixon",3,10,60,"250 µg",3,"Adamed","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(91, "Advair",2,3,60,"100 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(92, "Advair",2,3,60,"250 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(93, "Advair",2,3,60,"500 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(94, "Advair",1,2,120,"115 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(95, "Seroflo",1,2,120,"125 µg",4,"CIPLA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(96, "Seroflo",1,2,120,"250 µg",4,"CIPLA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(97, "Seretide",2,3,60,"100 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(98, "Seretide",2,3,60,"250 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(99,"Seretide",2,3,60,"500 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(100, "Seretide",1,2,120,"50 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(101, "Seretide",1,2,120,"125 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(102, "Seretide",1,2,120,"250 µg",4,"GlaxoSmithKline","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(103, "Salmex",2,3,60,"100 µg",4,"Celon Pharma","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(104, "Salmex",2,3,60,"250 µg",4,"Celon Pharma","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(105, "Salmex",2,3,60,"500 µg",4,"Celon Pharma","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(106, "Comboterol",1,2,120,"125 µg",4,"Lek-AM","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(107, "Comboterol",1,2,120,"250 µg",4,"Lek-AM","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(108, "Asaris",2,3,60,"100 µg",4,"Polpharma","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(109, "Asaris",2,3,60,"250 µg",4,"Polpharma","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(110, "Asaris",2,3,60,"500 µg",4,"Polpharma","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(111, "AirFluSal Forspiro",2,15,60,"250 µg",4,"Sandoz","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(112, "AirFluSal Forspiro",2,15,60,"500 µg",4,"Sandoz","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(113, "Fostex",1,1,180,"100 µg + 6 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(114, "Fostex",1,1,180,"200 µg + 6 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(115, "Foster",2,16,120,"100 µg + 6 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(116, "Bufomix Easyhaler 160",2,8,60,"160 µg + 4,5 µg",4,"Orion","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(117, "Bufomix Easyhaler 160",2,8,120,"160 µg + 4,5 µg",4,"Orion","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(118, "Bufomix Easyhaler 320",2,8,60,"320 µg + 9 µg",4,"Orion","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(119, "Symbicort Turbuhaler 160",2,9,60,"160 µg + 4,5 µg",4,"AstraZeneca","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(120, "Symbicort Turbuhaler 320",2,9,60,"320 µg + 9 µg",4,"AstraZeneca","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(121, "Symbicort Turbuhaler 80",2,9,60,"80 µg + 4,5 µg",4,"AstraZeneca","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(122, "Berodual",4,4,20,"0,5 mg + 0,25 mg",5,"Boehringer Ingelheim","fenoterol + ipratropium (bromek ipratropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(123, "Berodual N",1,7,200,"50 µg  + 20 µg ",5,"Boehringer Ingelheim","fenoterol + ipratropium (bromek ipratropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(124, "VENTOLIN",4,4,20,"1 mg/ml",1,"GlaxoSmithKline","salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(125, "Airomir",1,6,200,"100 ug",1,"TEVA","salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(126, "VENTOLIN",4,4,20,"2 mg/ml",1,"GlaxoSmithKline","salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(127, "VENTOLIN DYSK",2,3,60,"200 µg",1,"GlaxoSmithKline","salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(128, "Atrovent",4,4,60,"250 ug",1,"Boehringer Ingelheim","ipratropium (bromek ipratropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(129, "BRICANYL",2,9,100,"0,5 mg",1,"AstraZeneca","terbutalina");
            drugs2save.add(drug);

            drug = new NewDrugDO(130, "ATRODIL",1,1,200,"20 µg",1,"Polpharma","ipratropium (bromek ipratropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(131, "Atimos",1,1,120,"12 ug",2,"Chiesi","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(132, "Foradil",3,10,60,"12 ug",2,"Novartis ","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(133, "Foramed",3,10,120,"12 ug",2,"Lek-AM","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(134, "Serevent",1,2,120,"25 µg",2,"GlaxoSmithKline","salmeterol");
            drugs2save.add(drug);

            // Stores this first batch, which ends at id 134, in one transaction.
            saveDrugs(drugs2save);
        }

        // Guarded by id 135; adds ids 135 and 136, both using the same localized label as id 0
        // with different arguments.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 135).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(135, MainApplication.getContext().getString(R.string.other), 1, 1, 120, "", 1, "", "");
            drugs2save.add(drug);
            drug = new NewDrugDO(136, MainApplication.getContext().getString(R.string.other), 1, 1, 60, "", 1, "", "");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Adds ids 137 through 506, 370 rows. Because saveDrugs commits a batch as one
        // transaction, a batch is either fully stored or fully absent, which is why checking its
        // first id is enough.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 137).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(137, "Sabumalin", 1, 1, 200, "100 ug", 1, "Sandoz", "salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(138, "Salbutamol Hasco  (syrop)", 7, 21, 100, "0,4 mg/ml", 1, "Hasco-Lek", "salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(139, "Salbutamol WZF", 5, 20, 30, "2 mg", 1, "Polfa", "salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(140, "Salbutamol WZF", 5, 20, 25, "4 mg", 1, "Polfa", "salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(141, "Ventilastin Novolizer", 1, 17, 200, "100 ug", 1, "MEDA Pharma", "salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(142, "Asmenol",5,20,28,"10 mg",6,"Polpharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(143, "Astmodil",5,20,28,"4 mg",6,"Polfarmex","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(144, "Astmodil",5,20,28,"5 mg",6,"Polfarmex","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(145, "Milukante",5,20,28,"10 mg",6,"Adamed","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(146, "Monkasta",5,20,28,"10 mg",6,"Krka","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(147, "Montelukast Bluefish",5,20,28,"4 mg",6,"Bluefish","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(148, "Montelukast Bluefish",5,20,28,"5 mg",6,"Bluefish","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(149, "Montelukast Sandoz",5,20,28,"10 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(150, "Montelukast Sandoz",5,20,60,"10 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(151, "Montelukastum 123ratio",5,20,28,"4 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(152, "Montelukastum 123ratio",5,20,28,"5 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(153, "Montelukastum 123ratio",5,20,28,"10 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(154, "Orilukast",5,20,28,"10 mg",6,"Orion","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(155, "Promonta 4",5,20,28,"4 mg",6,"PharmaSwiss/Valeant","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(156, "Promonta 5",5,20,28,"5 mg",6,"PharmaSwiss/Valeant","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(157, "Romilast",5,20,28,"10 mg",6,"Ranbaxy","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(158, "Romilast",5,20,28,"4 mg",6,"Ranbaxy","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(159, "Romilast",5,20,28,"5 mg",6,"Ranbaxy","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(160, "Singulair 4",5,20,28,"4 mg",6,"MSD Polska (Merck&Co. Inc.)","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(161, "Singulair 5",5,20,28,"5 mg",6,"MSD Polska (Merck&Co. Inc.)","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(162, "Singulair 10",5,20,28,"10 mg",6,"MSD Polska (Merck&Co. Inc.)","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(163, "Symlukast 4",5,20,28,"4 mg",6,"SymPhar","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(164, "Symlukast 5",5,20,28,"5 mg",6,"SymPhar","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(165, "Flixotide",1,2,60,"50 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(166, "Flixotide",1,2,60,"125 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(167, "Flixotide",1,2,60,"250 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(168, "Flixotide",1,2,120,"50 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(169, "Flixotide",1,2,120,"125 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(170, "Flixotide",1,2,120,"250 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(171, "Flixotide Diskus",2,3,60,"50 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(172, "Flixotide Diskus",2,3,60,"100 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(173, "Flixotide Diskus",2,3,60,"250 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(174, "Flixotide Diskus",2,3,60,"500 µg",3,"GlaxoSmithKline","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(175, "Brimica Genuair 340",2,17,30,"340 µg  + 12 µg ",7,"AstraZeneca","Aclidinium/formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(176, "Brimica Genuair 340",2,17,60,"340 µg  + 12 µg ",7,"AstraZeneca","Aclidinium/formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(177, "Duaklir Genuair 340", 2, 17, 30, "340 µg  + 12 µg ", 7, "AstraZeneca", "Aclidinium/formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(178, "Duaklir Genuair 340", 2, 17, 60, "340 µg  + 12 µg ", 7, "AstraZeneca", "Aclidinium/formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(179,"Bretaris Genuair 322", 2, 17, 30, "322 µg", 7, "AstraZeneca", "Aclidinium/formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(180,"Bretaris Genuair 322", 2, 17, 60, "322 µg", 7, "AstraZeneca", "Aclidinium/formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(181,"Eklira Genuair 322", 2, 17, 30, "322 µg", 7, "AstraZeneca", "Aclidinium/formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(182,"Eklira Genuair 322", 2, 17, 60, "322 µg", 7, "AstraZeneca", "Aclidinium/formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(183,"Symbicort Turbuhaler 200",2,9,60,"200 µg + 6 µg",4,"AstraZeneca","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(184,"Symbicort Turbuhaler 200",2,9,120,"200 µg + 6 µg",4,"AstraZeneca","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(185,"Symbicort Turbuhaler 100",2,9,60,"100 µg + 6 µg",4,"AstraZeneca","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(186, "Symbicort Turbuhaler 100",2,9,120,"100 µg + 6 µg",4,"AstraZeneca","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(187, "Symbicort Turbuhaler 400",2,9,60,"400 µg + 12 µg",4,"AstraZeneca","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(188, "Alvesco 160",1,1,30,"160 µg",3,"AstraZeneca","cyklezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(189, "Alvesco 160",1,1,60,"160 µg",3,"AstraZeneca","cyklezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(190, "Alvesco 160",1,1,120,"160 µg",3,"AstraZeneca","cyklezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(191, "Alvesco 80",1,1,30,"80 µg",3,"AstraZeneca","cyklezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(192, "Alvesco 80",1,1,60,"80 µg",3,"AstraZeneca","cyklezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(193, "Alvesco 80",1,1,120,"80 µg",3,"AstraZeneca","cyklezonid");
            drugs2save.add(drug);

            drug = new NewDrugDO(194, "Spiolto Respimat",6,12,60,"2,5 µg + 2,5 µg",7,"Boehringer Ingelheim","olodaterol + tiotropium (bromek tiotropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(195, "Yanimo Respimat",6,12,60,"2,5 µg + 2,5 µg",7,"Boehringer Ingelheim","olodaterol + tiotropium (bromek tiotropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(196, "Spiriva ",3,11,60,"18 µg",2,"Boehringer Ingelheim","tiotropium (bromek tiotropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(197, "Spiriva ",3,11,90,"18 µg",2,"Boehringer Ingelheim","tiotropium (bromek tiotropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(198, "Spiriva ",3,11,10,"18 µg",2,"Boehringer Ingelheim","tiotropium (bromek tiotropium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(199, "Riarify ",1,1,60,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(200, "Riarify ",1,1,120,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(201, "Riarify ",1,1,180,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(202, "Trydonis ",1,1,60,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(203, "Trydonis ",1,1,120,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(204, "Trydonis ",1,1,180,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(205, "Trimbow",1,1,60,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(206, "Trimbow",1,1,120,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(207, "Trimbow",1,1,180,"87 µg + 5 µg + 9 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol + Bromek glikopironium");
            drugs2save.add(drug);

            drug = new NewDrugDO(208, "Formostad",3,10,60,"12 µg",2,"STADA","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(209, "Formoterol Sandoz",3,10,60,"12 µg",2,"Sandoz","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(210, "BiResp Spiromax 320",2,6,60,"320 µg + 9 µg",4,"TEVA","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(211, "BiResp Spiromax 160",2,6,120,"160 µg + 4,5 µg",4,"TEVA","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(212, "DuoResp Spiromax 320",2,6,60,"320 µg + 9 µg",4,"TEVA","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(213, "DuoResp Spiromax 160",2,6,120,"160 µg + 4,5 µg",4,"TEVA","budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(214, "Rolufta",2,15,30,"55 µg",7,"GlaxoSmithKline","umeclidinium (umeclidinii bromidum)");
            drugs2save.add(drug);

            drug = new NewDrugDO(215, "Rolufta",2,15,7,"55 µg",7,"GlaxoSmithKline","umeclidinium (umeclidinii bromidum)");
            drugs2save.add(drug);

            drug = new NewDrugDO(216, "Elebrato Ellipta",2,15,30,"92 µg + 55 µg + 22 µg",7,"GlaxoSmithKline","flutykazonu furoinianu + umeclidinium (umeclidinii bromidum) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(217, "Elebrato Ellipta",2,15,14,"92 µg + 55 µg + 22 µg",7,"GlaxoSmithKline","flutykazonu furoinianu + umeclidinium (umeclidinii bromidum) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(218, "Trelegy Ellipta Ellipta",2,15,30,"92 µg + 55 µg + 22 µg",7,"GlaxoSmithKline","flutykazonu furoinianu + umeclidinium (umeclidinii bromidum) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(219, "Trelegy Ellipta Ellipta",2,15,14,"92 µg + 55 µg + 22 µg",7,"GlaxoSmithKline","flutykazonu furoinianu + umeclidinium (umeclidinii bromidum) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(220, "Inhafort",3,10,180,"12 µg",2,"LADEEPHARMA","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(221, "Inhafort",3,10,120,"12 µg",2,"LADEEPHARMA","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(222, "Inhafort",3,10,60,"12 µg",2,"LADEEPHARMA","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(223, "Inhafort",3,10,30,"12 µg",2,"LADEEPHARMA","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(224, "Inhafort",3,10,10,"12 µg",2,"LADEEPHARMA","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(225, "Atimos",1,1,50,"12 ug",2,"Chiesi","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(226, "Atimos",1,1,100,"12 ug",2,"Chiesi","formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(227, "Anoro",2,15,30,"55 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(228, "Anoro",2,15,7,"55 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(229, "LAVENTAIR",2,15,30,"55 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(230, "LAVENTAIR",2,15,7,"55 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(231, "Revinty Ellipta",2,15,30,"184 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(232, "Revinty Ellipta",2,15,30,"92 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(233, "Incruse",2,15,30,"55 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(234, "Incruse",2,15,7,"55 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(235, "Relvar Ellipta",2,15,30,"184 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(236, "Relvar Ellipta",2,15,14,"184 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(237, "Relvar Ellipta",2,15,30,"92 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(238, "Relvar Ellipta",2,15,14,"92 µg + 22 µg",7,"GlaxoSmithKline","umeklidynium (bromek umeklidynium) + wilanterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(239, "Arquist",1,2,120,"125 µg",3,"S&D Pharma","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(240, "Arquist",1,2,120,"250 µg",3,"S&D Pharma","flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            drug = new NewDrugDO(241, "INOmax",6,4,10,"800 ppm",7,"Linde Healthcare","gas");
            drugs2save.add(drug);

            drug = new NewDrugDO(242, "INOmax",6,4,2,"800 ppm",7,"Linde Healthcare","gas");
            drugs2save.add(drug);

            drug = new NewDrugDO(243, "INOmax",6,4,10,"400 ppm",7,"Linde Healthcare","gas");
            drugs2save.add(drug);

            drug = new NewDrugDO(244, "INOmax",6,4,2,"400 ppm",7,"Linde Healthcare","gas");
            drugs2save.add(drug);

            drug = new NewDrugDO(245, "Aerivio Spiromax 50",2,6,60,"50 µg + 500 µg",4,"TEVA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(246, "Colobreathe",3,10,56,"125 mg",7,"TEVA","kolistymetat sodu");
            drugs2save.add(drug);

            drug = new NewDrugDO(247, "Colobreathe",3,10,14,"125 mg",7,"TEVA","kolistymetat sodu");
            drugs2save.add(drug);

            drug = new NewDrugDO(248, "Enurev Breezhaler",3,10,6,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(249, "Enurev Breezhaler",3,10,12,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(250, "Enurev Breezhaler",3,10,10,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(251, "Enurev Breezhaler",3,10,30,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(252, "Tovanor Breezhaler",3,10,6,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(253, "Tovanor Breezhaler",3,10,10,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(254, "Tovanor Breezhaler",3,10,12,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(255, "Tovanor Breezhaler",3,10,30,"55 µg",2,"Novartis ","glikopironium (bromek glikopironium)");
            drugs2save.add(drug);

            drug = new NewDrugDO(256, "Ultibro Breezhaler",3,10,6,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(257, "Ultibro Breezhaler",3,10,10,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(258, "Ultibro Breezhaler",3,10,12,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(259, "Ultibro Breezhaler",3,10,30,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(260, "Xoterna Breezhaler",3,10,6,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(261, "Xoterna Breezhaler",3,10,10,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(262, "Xoterna Breezhaler",3,10,12,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(263, "Xoterna Breezhaler",3,10,30,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(264, "Hirobriz Breezhaler",3,10,10,"300 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(265, "Hirobriz Breezhaler",3,10,30,"300 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(266, "Hirobriz Breezhaler",3,10,10,"150 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(267, "Hirobriz Breezhaler",3,10,30,"150 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(268, "Bronchitol",3,10,10,"40 mg",7,"Pharmaxis Pharmaceuticals Limited","mannitol");
            drugs2save.add(drug);

            drug = new NewDrugDO(269, "Bronchitol",3,10,28,"40 mg",7,"Pharmaxis Pharmaceuticals Limited","mannitol");
            drugs2save.add(drug);

            drug = new NewDrugDO(270, "FULLHALE",1,1,120,"25 µg + 250 µg",2,"CIPLA","");
            drugs2save.add(drug);

            drug = new NewDrugDO(271, "FULLHALE",1,1,120,"25 µg + 125 µg",2,"CIPLA","");
            drugs2save.add(drug);

            drug = new NewDrugDO(272, "Ulunar Breezhaler",3,10,10,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(273, "Ulunar Breezhaler",3,10,12,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(274, "Ulunar Breezhaler",3,10,30,"85 µg + 43 µg",2,"Novartis ","glikopironium (bromek glikopironium) + indakaterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(275, "Onbrez Breezhaler",3,10,10,"300 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(276, "Onbrez Breezhaler",3,10,30,"300 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(277, "Onbrez Breezhaler",3,10,10,"150 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(278, "Onbrez Breezhaler",3,10,30,"150 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(279, "Oslif Breezhaler",3,10,10,"300 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(280, "Oslif Breezhaler",3,10,30,"300 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(281, "Oslif Breezhaler",3,10,10,"150 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(282, "Oslif Breezhaler",3,10,30,"150 µg",2,"Novartis ","Indacaterolum");
            drugs2save.add(drug);

            drug = new NewDrugDO(283, "Montelukast STADA 4 mg (10)",5,20,250,"4 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(284, "Montelukast STADA 4 mg (10)",5,20,100,"4 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(285, "Montelukast STADA 4 mg (10)",5,20,10,"4 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(286, "Montelukast STADA 4 mg (10)",5,20,30,"4 mg",6,"STADA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(287, "Montelukast STADA 4 mg (7)",5,20,28,"4 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(288, "Montelukast STADA 4 mg (7)",5,20,14,"4 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(289, "Montelukast STADA 4 mg (7)",5,20,154,"4 mg",6,"STADA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(290, "Montelukast STADA 5 mg (10)",5,20,250,"5 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(291, "Montelukast STADA 5 mg (10)",5,20,100,"5 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(292, "Montelukast STADA 5 mg (10)",5,20,10,"5 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(293, "Montelukast STADA 5 mg (10)",5,20,30,"5 mg",6,"STADA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(294, "Montelukast STADA 5 mg (10)",5,20,28,"5 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(295, "Montelukast STADA 5 mg (10)",5,20,14,"5 mg",6,"STADA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(296, "Montelukast STADA 5 mg (10)",5,20,154,"5 mg",6,"STADA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(297, "Montelukast MSD 10 mg (10)",5,20,90,"10 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(298, "Montelukast MSD 10 mg (10)",5,20,30,"10 mg",6,"MSD","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(299, "Montelukast MSD 10 mg (7)",5,20,14,"10 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(300, "Montelukast MSD 10 mg (7)",5,20,28,"10 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(301, "Montelukast MSD 10 mg (7)",5,20,56,"10 mg",6,"MSD","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(302, "Montelukast MSD 5 mg (10)",5,20,90,"5 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(303, "Montelukast MSD 5 mg (10)",5,20,30,"5 mg",6,"MSD","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(304, "Montelukast MSD 5 mg (7)",5,20,14,"5 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(305, "Montelukast MSD 5 mg (7)",5,20,28,"5 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(306, "Montelukast MSD 5 mg (7)",5,20,56,"5 mg",6,"MSD","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(307, "Montelukast MSD 4 mg (10)",5,20,90,"4 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(308, "Montelukast MSD 4 mg (10)",5,20,30,"4 mg",6,"MSD","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(309, "Montelukast MSD 4 mg (7)",5,20,14,"4 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(310, "Montelukast MSD 4 mg (7)",5,20,28,"4 mg",6,"MSD","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(311, "Montelukast MSD 4 mg (7)",5,20,56,"4 mg",6,"MSD","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(312, "Montelukast Farmax 5 mg (10)",5,20,100,"5 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(313, "Montelukast Farmax 5 mg (10)",5,20,30,"5 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(314, "Montelukast Farmax 5 mg (10)",5,20,10,"5 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(315, "Montelukast Farmax 5 mg (7)",5,20,14,"5 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(316, "Montelukast Farmax 5 mg (7)",5,20,28,"5 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(317, "Montelukast Farmax 5 mg (7)",5,20,56,"5 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(318, "Montelukast Farmax 4 mg (10)",5,20,100,"4 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(319, "Montelukast Farmax 4 mg (10)",5,20,30,"4 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(320, "Montelukast Farmax 4 mg (10)",5,20,10,"4 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(321, "Montelukast Farmax 4 mg (7)",5,20,14,"4 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(322, "Montelukast Farmax 4 mg (7)",5,20,28,"4 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(323, "Montelukast Farmax 4 mg (7)",5,20,56,"4 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(324, "Montelukast Farmax 10 mg (10)",5,20,100,"10 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(325, "Montelukast Farmax 10 mg (10)",5,20,30,"10 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(326, "Montelukast Farmax 10 mg (10)",5,20,10,"10 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(327, "Montelukast Farmax 10 mg (7)",5,20,14,"10 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(328, "Montelukast Farmax 10 mg (7)",5,20,28,"10 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(329, "Montelukast Farmax 10 mg (7)",5,20,56,"10 mg",6,"SVUS Pharma","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(330, "Montelukast TEVA 5 mg (10)",5,20,100,"5 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(331, "Montelukast TEVA 5 mg (10)",5,20,30,"5 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(332, "Montelukast TEVA 5 mg (10)",5,20,10,"5 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(333, "Montelukast TEVA 5 mg (7)",5,20,14,"5 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(334, "Montelukast TEVA 5 mg (7)",5,20,28,"5 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(335, "Montelukast TEVA 5 mg (7)",5,20,56,"5 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(336, "Montelukast TEVA 4 mg (10)",5,20,100,"4 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(337, "Montelukast TEVA 4 mg (10)",5,20,30,"4 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(338, "Montelukast TEVA 4 mg (10)",5,20,10,"4 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(339, "Montelukast TEVA 4 mg (7)",5,20,14,"4 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(340, "Montelukast TEVA 4 mg (7)",5,20,28,"4 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(341, "Montelukast TEVA 4 mg (7)",5,20,56,"4 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(342, "Montelukast TEVA 10 mg (10)",5,20,100,"10 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(343, "Montelukast TEVA 10 mg (10)",5,20,30,"10 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(344, "Montelukast TEVA 10 mg (10)",5,20,10,"10 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(345, "Montelukast TEVA 10 mg (7)",5,20,14,"10 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(346, "Montelukast TEVA 10 mg (7)",5,20,28,"10 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(347, "Montelukast TEVA 10 mg (7)",5,20,56,"10 mg",6,"TEVA","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(348, "Montelukast MEDREG 5 mg (10)",5,20,100,"5 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(349, "Montelukast MEDREG 5 mg (10)",5,20,30,"5 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(350, "Montelukast MEDREG 5 mg (10)",5,20,10,"5 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(351, "Montelukast MEDREG 5 mg (7)",5,20,14,"5 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(352, "Montelukast MEDREG 5 mg (7)",5,20,28,"5 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(353, "Montelukast MEDREG 5 mg (7)",5,20,56,"5 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(354, "Montelukast MEDREG 4 mg (10)",5,20,100,"4 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(355, "Montelukast MEDREG 4 mg (10)",5,20,30,"4 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(356, "Montelukast MEDREG 4 mg (10)",5,20,10,"4 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(357, "Montelukast MEDREG 4 mg (7)",5,20,14,"4 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(358, "Montelukast MEDREG 4 mg (7)",5,20,28,"4 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(359, "Montelukast MEDREG 4 mg (7)",5,20,56,"4 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(360, "Montelukast MEDREG 10 mg (10)",5,20,100,"10 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(361, "Montelukast MEDREG 10 mg (10)",5,20,30,"10 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(362, "Montelukast MEDREG 10 mg (10)",5,20,10,"10 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(363, "Montelukast MEDREG 10 mg (7)",5,20,14,"10 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(364, "Montelukast MEDREG 10 mg (7)",5,20,28,"10 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(365, "Montelukast MEDREG 10 mg (7)",5,20,56,"10 mg",6,"MEDREG","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(366, "Montelukast Mylan 10 mg (10)",5,20,100,"10 mg",6,"Mylan","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(367, "Montelukast Mylan 10 mg (10)",5,20,30,"10 mg",6,"Mylan","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(368, "Montelukast Mylan 10 mg (10)",5,20,10,"10 mg",6,"Mylan","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(369, "Montelukast Mylan 10 mg (7)",5,20,14,"10 mg",6,"Mylan","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(370, "Montelukast Mylan 10 mg (7)",5,20,28,"10 mg",6,"Mylan","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(371, "Montelukast Mylan 10 mg (7)",5,20,56,"10 mg",6,"Mylan","montelukast");
            drugs2save.add(drug);

            drug = new NewDrugDO(372, "Hitaxa",5,20,30,"2,5 mg",8,"Adamed","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(373, "Hitaxa",5,20,10,"2,5 mg",8,"Adamed","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(374, "Hitaxa",5,20,30,"5 mg",8,"Adamed","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(375, "Hitaxa",5,20,10,"5 mg",8,"Adamed","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(376, "Hitaxa Fast",5,20,10,"5 mg",8,"Adamed","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(377, "Hitaxa Fast Junior",5,20,10,"2,5 mg",8,"Adamed","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(378, "Hitaxa (syrop)",7,21,150,"0,5 mg/ml",8,"Adamed","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(379, "Hitaxa (syrop)",7,21,60,"0,5 mg/ml",8,"Adamed","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(380, "Aerius",5,20,30,"5 mg",8,"Merck Sharp & Dohme","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(381, "Aerius",5,20,10,"5 mg",8,"Merck Sharp & Dohme","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(382, "Aerius (syrop)",7,21,150,"0,5 mg/ml",8,"Merck Sharp & Dohme","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(383, "Aerius (syrop)",7,21,60,"0,5 mg/ml",8,"Merck Sharp & Dohme","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(384, "Alerdes",5,20,10,"5 mg",8,"SymPhar","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(385, "Alerdes (syrop)",7,21,60,"0,5 mg/ml",8,"SymPhar","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(386, "Aleric Deslo Active",5,20,10,"2,5 mg",8,"US Pharmacia","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(387, "Aleric Deslo Active",5,20,10,"5 mg",8,"US Pharmacia","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(388, "Aleric Deslo Active (syrop)",7,21,60,"0,5 mg/ml",8,"US Pharmacia","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(389, "Dasselta",5,20,10,"5 mg",8,"Krka","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(390, "Dasselta",5,20,30,"5 mg",8,"Krka","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(391, "Dasselta",5,20,90,"5 mg",8,"Krka","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(392, "Dehistar",5,20,10,"5 mg",8,"Galena","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(393, "Dehistar",5,20,30,"5 mg",8,"Galena","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(394, "Dehistar (syrop)",7,21,150,"0,5 mg/ml",8,"Galena","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(395, "Dehistar (syrop)",7,21,60,"0,5 mg/ml",8,"Galena","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(396, "Delorissa (syrop)",7,21,150,"0,5 mg/ml",8,"Apotex ","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(397, "Delorissa (syrop)",7,21,60,"0,5 mg/ml",8,"Apotex ","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(398, "Delortan",5,20,10,"5 mg",8,"Polfa ","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(399, "Delortan",5,20,30,"5 mg",8,"Polfa ","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(400, "Delortan",5,20,90,"5 mg",8,"Polfa ","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(401, "Delortan (syrop)",7,21,150,"0,5 mg/ml",8,"Polfa ","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(402, "Delortan (syrop)",7,21,60,"0,5 mg/ml",8,"Polfa ","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(403, "Delortan Allergy",5,20,10,"5 mg",8,"Polfa ","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(404, "Deslodyna",5,20,10,"5 mg",8,"Hasco-Lek","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(405, "Deslodyna",5,20,30,"5 mg",8,"Hasco-Lek","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(406, "Deslodyna (syrop)",7,21,150,"0,5 mg/ml",8,"Hasco-Lek","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(407, "Deslodyna (syrop)",7,21,60,"0,5 mg/ml",8,"Hasco-Lek","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(408, "Desloratadine Actavis",5,20,30,"5 mg",8,"Actavis Polska","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(409, "Desloratadine Genoptim",5,20,30,"5 mg",8,"Synoptis Pharma","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(410, "Desloratadine Genoptim (syrop)",7,21,150,"0,5 mg/ml",8,"Synoptis Pharma","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(411, "Desloratadine Genoptim (syrop)",7,21,60,"0,5 mg/ml",8,"Synoptis Pharma","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(412, "Desloratadine Mylan ",5,20,30,"5 mg",8,"Mylan","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(413, "Desloratadine Mylan (syrop)",7,21,150,"0,5 mg/ml",8,"Mylan","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(414, "Desloratadine Mylan (syrop)",7,21,60,"0,5 mg/ml",8,"Mylan","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(415, "Desloratadyna Apotex",5,20,10,"5 mg",8,"Apotex ","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(416, "Desloratadyna Apotex",5,20,30,"5 mg",8,"Apotex ","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(417, "Dynid",5,20,10,"5 mg",8,"Glenmark","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(418, "Dynid",5,20,30,"5 mg",8,"Glenmark","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(419, "Dynid (syrop)",7,21,150,"0,5 mg/ml",8,"Glenmark","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(420, "Dynid (syrop)",7,21,60,"0,5 mg/ml",8,"Glenmark","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(421, "Flynise",5,20,10,"5 mg",8,"Actavis Polska","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(422, "Jovesto",5,20,10,"5 mg",8,"Sandoz","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(423, "Jovesto",5,20,30,"5 mg",8,"Sandoz","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(424, "Jovesto",5,20,60,"5 mg",8,"Sandoz","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(425, "Jovesto",5,20,90,"5 mg",8,"Sandoz","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(426, "Jovesto (syrop)",7,21,150,"0,5 mg/ml",8,"Sandoz","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(427, "Jovesto (syrop)",7,21,60,"0,5 mg/ml",8,"Sandoz","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(428, "ALERGO MAX",5,20,10,"5 mg",8,"Bio-Profil Polska","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(429, "Symdes",5,20,10,"5 mg",8,"SymPhar","desloratadyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(430, "Symdes",5,20,30,"5 mg",8,"SymPhar","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(431, "Symdes (syrop)",7,21,150,"0,5 mg/ml",8,"SymPhar","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(432, "Teslor",5,20,30,"5 mg",8,"Aflofarm","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(433, "Teslor (syrop)",7,21,150,"0,5 mg/ml",8,"Aflofarm","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(434, "Goldesin",5,20,30,"5 mg",8,"Tactica Pharmaceuticals","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(435, "Goldesin (syrop)",7,21,150,"0,5 mg/ml",8,"Tactica Pharmaceuticals","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(436, "Suprodeslon (syrop)",7,21,150,"0,5 mg/ml",8,"S-Lab","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(437, "Suprodeslon",5,20,30,"5 mg",8,"S-Lab","desloratadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(438, "Ahist",5,20,28,"5 mg",8,"Magna","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(439, "Aleric Lora",5,20,7,"10 mg",8,"US Pharmacia","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(440, "Aleric Lora",5,20,30,"10 mg",8,"US Pharmacia","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(441, "Aleric Lora",5,20,60,"10 mg",8,"US Pharmacia","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(442, "Alermed",5,20,20,"10 mg",8,"Lek-AM","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(443, "Alermed",5,20,30,"10 mg",8,"Lek-AM","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(444, "Allertec Krople",7,22,10,"10 mg/ml",8,"Polfa ","Cetirizinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(445, "Allertec Krople",7,22,20,"10 mg/ml",8,"Polfa ","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(446, "Allertec (syrop)",7,21,100,"10 mg/ml",8,"Polfa ","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(447, "Allertec",5,20,20,"10 mg",8,"Polfa ","Cetirizinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(448, "Allertec",5,20,30,"10 mg",8,"Polfa ","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(449, "Amertil",5,20,20,"10 mg",8,"Biofarm","Cetirizinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(450, "Amertil",5,20,30,"10 mg",8,"Biofarm","Cetirizinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(451, "Amertil",5,20,60,"10 mg",8,"Biofarm","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(452, "Cetirizine Genoptim",5,20,20,"10 mg",8,"Synoptis Pharma","Cetirizinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(453, "Cetirizine Genoptim",5,20,30,"10 mg",8,"Synoptis Pharma","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(454, "Cezera",5,20,20,"5 mg",8,"Krka","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(455, "Cezera",5,20,28,"5 mg",8,"Krka","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(456, "Cezera",5,20,30,"5 mg",8,"Krka","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(457, "Cezera",5,20,90,"5 mg",8,"Krka","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(458, "Contrahist (syrop)",7,21,200,"0,5 mg/ml",8,"Adamed","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(459, "Contrahist",5,20,28,"5 mg",8,"Adamed","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(460, "Contrahist",5,20,56,"5 mg",8,"Adamed","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(461, "Contrahist",5,20,84,"5 mg",8,"Adamed","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(462, "Flonidan",5,20,30,"10 mg",8,"Sandoz","Loratadinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(463, "Flonidan",5,20,60,"10 mg",8,"Sandoz","Loratadinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(464, "Flonidan",5,20,90,"10 mg",8,"Sandoz","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(465, "Flonidan Control",5,20,10,"10 mg",8,"Sandoz","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(466, "Flonidan (syrop)",7,21,120,"1 mg/ml",8,"Sandoz","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(467, "Lecetax",5,20,28,"5 mg",8,"Axxon","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(468, "Letizen",5,20,20,"10 mg",8,"Krka","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(469, "Levocedo (syrop)",7,21,200,"0,5 mg/ml",8,"Polfarmex","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(470, "Levocetirizine Genoptim",5,20,28,"5 mg",8,"Synoptis Pharma","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(471, "Lirra Gem",5,20,7,"5 mg",8,"Glenmark","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(472, "Lirra",5,20,56,"5 mg",8,"Glenmark","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(473, "Lirra",5,20,84,"5 mg",8,"Glenmark","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(474, "Loratadyna Galena",5,20,30,"10 mg",8,"Galena","Loratadinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(475, "Loratadyna Galena",5,20,60,"10 mg",8,"Galena","Loratadinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(476, "Loratadyna Galena",5,20,90,"10 mg",8,"Galena","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(477, "Loratan",5,20,30,"10 mg",8,"Hasco-Lek","Loratadinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(478, "Loratan (syrop)",7,21,125,"5 mg/5 ml",8,"Hasco-Lek","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(479, "Nossin",5,20,28,"5 mg",8,"Apotex ","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(480, "Votrezin",5,20,28,"5 mg",8,"Sandoz","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(481, "Xyzal (syrop)",7,21,200,"0,5 mg/ml",8,"Vedim","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(482, "Xyzal",5,20,7,"5 mg",8,"Vedim","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(483, "Xyzal",5,20,28,"5 mg",8,"Vedim","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(484, "Zenaro",5,20,28,"5 mg",8,"Zentiva","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(485, "Zyrtec Krople",7,22,20,"10 mg/ml",8,"Vedim","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(486, "Zyrtec (syrop)",7,21,75,"1 mg/ml",8,"Vedim","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(487, "Zyrtec",5,20,30,"10 mg",8,"Vedim","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(488, "Zyrtec UCB",5,20,7,"10 mg",8,"Vedim","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(489, "Zyx",5,20,28,"5 mg",8,"Biofarm","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);
            drug = new NewDrugDO(490, "Zyx",5,20,56,"5 mg",8,"Biofarm","Levocetirizini dihydrochloridum");
            drugs2save.add(drug);

            drug = new NewDrugDO(491, "Allegra",5,20,10,"120 mg",8,"Sanofi","feksofenadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(492, "Fexofast",5,20,20,"120 mg",8,"Galena","feksofenadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(493, "Fexofast",5,20,20,"180 mg",8,"Galena","feksofenadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(494, "FexoGen",5,20,20,"120 mg",8,"Generics","feksofenadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(495, "FexoGen",5,20,20,"180 mg",8,"Generics","feksofenadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(496, "Telfast",5,20,20,"180 mg",8,"Sanofi","feksofenadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(497, "Telfexo",5,20,20,"120 mg",8,"Polpharma","feksofenadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(498, "Telfexo",5,20,20,"180 mg",8,"Polpharma","feksofenadyna");
            drugs2save.add(drug);

            drug = new NewDrugDO(499, "Claritine",5,20,30,"10 mg",8,"Bayer","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(500, "Claritine (syrop)",7,21,120,"1 mg/ml",8,"Bayer","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(501, "Claritine Allergy (syrop)",7,21,60,"1 mg/ml",8,"Bayer","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(502, "Claritine Allergy",5,20,7,"10 mg",8,"Bayer","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(503, "Loratan PRO",5,20,10,"10 mg",8,"Hasco-Lek","Loratadinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(504, "Alerzina",5,20,10,"10 mg",8,"Lek-AM","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(505, "Amertil Bio",5,20,10,"10 mg",8,"Biofarm","Cetirizinum");
            drugs2save.add(drug);

            drug = new NewDrugDO(506, "Allerin",5,20,15,"10 mg",8,"Pharmacy Laboratories","preparat ziołowy");
            drugs2save.add(drug);

            saveDrugs(drugs2save);
        }

        // Ids 507 through 712, 206 rows. Each batch commits separately, so if the process stops
        // between batches the earlier ones stay stored and the next run resumes at the first
        // absent batch.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 507).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(507,"Budamate 100 ",3,10,30,"6 mcg+100 mcg",4,"Lupin","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(508,"Budamate 200 ",3,10,30,"6 mcg+200 mcg",4,"Lupin","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(509,"Budamate 400 ",3,10,30,"6 mcg+400 mcg",4,"Lupin","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(510,"Budamate Forte",3,10,30,"12 mcg+400 mcg",4,"Lupin","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(511,"Budamate 100 HFA",1,2,120,"6 mcg+100 mcg",4,"Lupin","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(512,"Budamate 200 HFA",1,2,120,"6 mcg+200 mcg",4,"Lupin","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(513,"Budamate 400 HFA",1,2,120,"6 mcg+400 mcg",4,"Lupin","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(514,"Budate 100 ",3,10,30,"100 mcg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(515,"Budate 200 ",3,10,30,"200 mcg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(516,"Budate 400 ",3,10,30,"400 mcg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(517,"Budate 100 HFA",1,2,120,"100 mcg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(518,"Budate 100 HFA",1,2,200,"100 mcg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(519,"Budate 200 HFA",1,2,120,"200 mcg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(520,"Budate 200 HFA",1,2,200,"200 mcg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(521,"Budate Transpule",4,4,20,"0,5 mg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(522,"Budate Transpule Forte",4,4,20,"1 mg",3,"Lupin","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(523,"Budecort 100 HFA",1,2,120,"100 mcg",3,"Cipla","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(524,"Budecort 100 HFA",1,2,200,"100 mcg",3,"Cipla","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(525,"Budecort 200 HFA",1,2,120,"200 mcg",3,"Cipla","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(526,"Budecort 200 HFA",1,2,200,"200 mcg",3,"Cipla","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(527,"Budecort Respules",4,4,20,"0,5 mg",3,"Cipla","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(528,"Budecort Respules",4,4,20,"1 mg",3,"Cipla","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(529,"Esiflo 100",3,10,30,"50 mcg+100 mcg",4,"Lupin","Salmeterol Xinafoate + Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(530,"Esiflo 250",3,10,30,"50 mcg+250 mcg",4,"Lupin","Salmeterol Xinafoate + Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(531,"Esiflo 500",3,10,30,"50 mcg+500 mcg",4,"Lupin","Salmeterol Xinafoate + Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(532,"Esiflo 125 HFA",1,2,120,"25 mcg+125 mcg",4,"Lupin","Salmeterol Xinafoate + Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(533,"Esiflo 250 HFA",1,2,120,"25 mcg+250 mcg",4,"Lupin","Salmeterol Xinafoate + Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(534,"Flutiflo",7,22,10,"50 mcg",8,"Lupin","Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(535,"Flutiflo",7,22,20,"50 mcg",8,"Lupin","Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(536,"Flutiflo-FT",7,22,10,"27.5 mcg",8,"Lupin","Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(537,"Flutiflo-FT",7,22,20,"27.5 mcg",8,"Lupin","Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(538,"Ipneb 15ml",4,4,15,"250 mcg/ml",1,"Lupin","Ipratropium Bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(539,"Momeflo",7,22,10,"50 mcg",8,"Lupin","Mometasone Furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(540,"Salbair 15ml",4,4,15,"5mg/ml",1,"Lupin","salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(541,"Salbair HFA",1,1,250,"50 mcg",1,"Lupin","Levo-Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(542,"Salbair Transcaps",3,10,30,"100 mcg",1,"Lupin","Levo-Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(543,"Salbair Transcaps",3,10,30,"50mcg",1,"Lupin","Levo-Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(544,"Salbair-I Transcaps",3,10,30,"100 mcg+40 mcg",5,"Lupin","Levosalbutamol+Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(545,"Salbair-I HFA",1,1,200,"50 mcg+20 mcg",5,"Lupin","Levosalbutamol+Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(546,"Salbair-B HFA",1,1,200,"50 mcg+50 mcg",5,"Lupin","Levosalbutamol+Beclomethasone");
            drugs2save.add(drug);
            drug = new NewDrugDO(547,"Salbair-B Forte HFA",1,1,200,"100 mcg+200 mcg",5,"Lupin","Levosalbutamol+Beclomethasone");
            drugs2save.add(drug);
            drug = new NewDrugDO(548,"Salbair-B Transcaps",3,10,30,"100 mcg+100 mcg",5,"Lupin","Levosalbutamol+Beclomethasone");
            drugs2save.add(drug);
            drug = new NewDrugDO(549,"Salbair NEB 0,31",4,4,21,"0,31 mg/2,5 ml",9,"Lupin","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(550,"Salbair NEB 0,63",4,4,21,"0,63 mg/2,5 ml",9,"Lupin","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(551,"Salbair NEB 1,25",4,4,21,"1,25 mg/2,5 ml",9,"Lupin","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(552,"Salbair NEB Transpules 0,31",4,4,21,"0,31 mg/2,5 ml",9,"Lupin","Levosalbutamol+Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(553,"Salbair NEB Transpules 0,63",4,4,21,"0,63 mg/2,5 ml",9,"Lupin","Levosalbutamol+Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(554,"Salbair NEB Transpules 1,25",4,4,21,"1,25 mg/2,5 ml",9,"Lupin","Levosalbutamol+Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(555,"Salbair I NEB 0,63",4,4,21,"0,63 mg/2,5 ml",9,"Lupin","Levosalbutamol+Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(556,"Salbair I NEB 1,25",4,4,21,"1,25 mg/2,5 ml",9,"Lupin","Levosalbutamol+Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(557,"Tiate",3,10,15,"18 mcg",10,"Lupin","Tiotropium Bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(558,"Tiate MDI",1,1,180,"9 mcg",10,"Lupin","Tiotropium Bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(559,"Tiomate",3,10,15,"18 mcg+12 mcg",10,"Lupin","Tiotropium Bromide+Formoterol Fumarate");
            drugs2save.add(drug);
            drug = new NewDrugDO(560,"Tiomate MDI",1,1,180,"9 mcg+6 mcg",10,"Lupin","Tiotropium Bromide+Formoterol Fumarate");
            drugs2save.add(drug);
            drug = new NewDrugDO(561,"Azeflo",7,22,70,"140mcg+50mcg",8,"Lupin","Azelastine Hydrochloride+Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(562,"Telekast 4",5,20,10,"4 mg",6,"Lupin","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(563,"Telekast 4",5,20,100,"4 mg",6,"Lupin","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(564,"Telekast 5",5,20,10,"5 mg",6,"Lupin","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(565,"Telekast 5",5,20,100,"5 mg",6,"Lupin","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(566,"Telekast 10",5,20,10,"10 mg",6,"Lupin","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(567,"Telekast 10",5,20,100,"10 mg",6,"Lupin","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(568,"Telekast PLUS",5,20,10,"10 mg+10 mg",6,"Lupin","montelukast+bambuterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(569,"Telekast PLUS",5,20,100,"10 mg+10 mg",6,"Lupin","montelukast+bambuterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(570,"Telekast L",5,20,10,"10 mg+5 mg",6,"Lupin","montelukast+levocetirizine");
            drugs2save.add(drug);
            drug = new NewDrugDO(571,"Telekast L",5,20,100,"10 mg+5 mg",6,"Lupin","montelukast+levocetirizine");
            drugs2save.add(drug);
            drug = new NewDrugDO(572,"Telekast L KID",5,20,10,"10 mg+2,5 mg",6,"Lupin","montelukast+levocetirizine");
            drugs2save.add(drug);
            drug = new NewDrugDO(573,"Telekast L KID",5,20,100,"10 mg+2,5 mg",6,"Lupin","montelukast+levocetirizine");
            drugs2save.add(drug);
            drug = new NewDrugDO(574,"Telekast A",5,20,10,"10 mg+200 mg",6,"Lupin","montelukast+acebrophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(575,"Telekast A",5,20,100,"10 mg+200 mg",6,"Lupin","montelukast+acebrophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(576,"Telekast F",5,20,10,"10 mg+120 mg",6,"Lupin","montelukast+fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(577,"Telekast F",5,20,100,"10 mg+120 mg",6,"Lupin","montelukast+fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(578,"Sterio 4",5,20,10,"4 mg",-1,"Lupin","Methyl Prednisolone");
            drugs2save.add(drug);
            drug = new NewDrugDO(579,"Sterio 4",5,20,100,"4 mg",-1,"Lupin","Methyl Prednisolone");
            drugs2save.add(drug);
            drug = new NewDrugDO(580,"Sterio 8",5,20,10,"8 mg",-1,"Lupin","Methyl Prednisolone");
            drugs2save.add(drug);
            drug = new NewDrugDO(581,"Sterio 8",5,20,100,"8 mg",-1,"Lupin","Methyl Prednisolone");
            drugs2save.add(drug);
            drug = new NewDrugDO(582,"Sterio 16",5,20,10,"16 mg",-1,"Lupin","Methyl Prednisolone");
            drugs2save.add(drug);
            drug = new NewDrugDO(583,"Sterio 16",5,20,100,"16 mg",-1,"Lupin","Methyl Prednisolone");
            drugs2save.add(drug);
            drug = new NewDrugDO(584,"AB-Flo 100",5,20,10,"100 mg",-1,"Lupin","Acebrophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(585,"Formoflo 100",3,10,30,"6 mcg+100 mcg",4,"Lupin","Formoterol Fumarate+Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(586,"Formoflo 250",3,10,30,"6 mcg+250 mcg",4,"Lupin","Formoterol Fumarate+Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(587,"Formoflo Forte",3,10,30,"12 mcg+500 mcg",4,"Lupin","Formoterol Fumarate+Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(588,"Formoflo 125",1,2,120,"6 mcg+125 mcg",4,"Lupin","Formoterol Fumarate+Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(589,"Formoflo 250",1,2,120,"6 mcg+250 mcg",4,"Lupin","Formoterol Fumarate+Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(590,"Duomate Transcaps",3,10,30,"6 mcg+200 mcg",4,"Lupin","Formoterol Fumarate + Beclomathasone Dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(591,"Duomate Forte",3,10,30,"6 mcg+400 mcg",4,"Lupin","Formoterol Fumarate + Beclomathasone Dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(592,"Duomate MDI",1,2,120,"6 mcg+200 mcg",4,"Lupin","Formoterol Fumarate + Beclomathasone Dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(593,"Aptivate",7,21,175,"175ml",7,"Lupin","");
            drugs2save.add(drug);
            drug = new NewDrugDO(594,"Aptivate",7,21,450,"450ml",7,"Lupin","");
            drugs2save.add(drug);
            drug = new NewDrugDO(595,"Defnalone 1mg",5,20,10,"1 mg",-1,"Lupin","Deflazacort");
            drugs2save.add(drug);
            drug = new NewDrugDO(596,"Defnalone 6mg",5,20,10,"6 mg",-1,"Lupin","Deflazacort");
            drugs2save.add(drug);
            drug = new NewDrugDO(597,"Defnalone 24mg",5,20,10,"24 mg",-1,"Lupin","Deflazacort");
            drugs2save.add(drug);
            drug = new NewDrugDO(598,"Defnalone 30mg",5,20,10,"30 mg",-1,"Lupin","Deflazacort");
            drugs2save.add(drug);
            drug = new NewDrugDO(599,"LCF Expectorant",7,21,100,"2.5mg+50mg+15mg+1mg",7,"Lupin","COUGH FORMULA");
            drugs2save.add(drug);
            drug = new NewDrugDO(600,"LCF Expectorant",7,21,60,"2.5mg+50mg+15mg+1mg",7,"Lupin","COUGH FORMULA");
            drugs2save.add(drug);
            drug = new NewDrugDO(601,"LCF Tuss",7,21,60,"4mg+10mg",7,"Lupin","Chlorpheniramine Maleate + Codeine Phosphate ");
            drugs2save.add(drug);
            drug = new NewDrugDO(602,"Fexy 120",5,20,10,"120 mg",-1,"Lupin","Fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(603,"Fexy 180",5,20,10,"180 mg",-1,"Lupin","Fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(604,"Fexy Suspension",7,21,60,"30 mg/5 ml",-1,"Lupin","Fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(605,"Foracort Rotacaps",3,10,30,"6 mcg + 100mcg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(606,"Foracort Rotacaps",3,10,30,"6 mcg + 200mcg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(607,"Foracort Rotacaps",3,10,30,"6 mcg + 400mcg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(608,"Foracort Rotacaps",3,10,30,"12 mcg + 400mcg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(609,"Foracort Inhaler 200",1,2,120,"6mcg + 200mcg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(610,"Foracort Inhaler 400",1,2,120,"6mcg + 400mcg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(611,"Foracort Inhaler Forte",1,2,120,"12mcg + 400mcg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(612,"Foracort Autohaler",1,5,200,"6mcg + 200mcg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(613,"Foracort Respules",4,4,20,"20 mcg + 0,5 mg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(614,"Foracort Respules",4,4,20,"20 mcg + 1 mg",4,"Cipla","budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(615,"Aerocort HFA",1,1,200,"50 mcg+50 mcg",5,"Cipla","Levosalbutamol+Beclomethasone");
            drugs2save.add(drug);
            drug = new NewDrugDO(616,"Aerocort Rotacaps",3,10,30,"100 mcg+100 mcg",5,"Cipla","Levosalbutamol+Beclomethasone");
            drugs2save.add(drug);
            drug = new NewDrugDO(617,"Aerocort Rotacaps Forte",3,10,30,"200 mcg+200 mcg",5,"Cipla","Levosalbutamol+Beclomethasone");
            drugs2save.add(drug);
            drug = new NewDrugDO(618,"Assurans",5,20,10,"20 mg",-1,"Cipla","Sildenafil citrate");
            drugs2save.add(drug);
            drug = new NewDrugDO(619,"Asthalin HFA",1,1,200,"100 mcg",1,"Cipla","salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(620,"Asthalin Respules",4,4,20,"2,5 mg",1,"Cipla","salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(621,"Asthalin Rotacaps",3,10,30,"200 mcg",1,"Cipla","salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(622,"Asthalin Respirator Solution",4,4,15,"5 mg",1,"Cipla","salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(623,"Axalin Expectorant",7,21,60,"15 mg+1.25 mg+50 mg+1 mg",-1,"Cipla","Ambroxol hydrochloride + Terbutaline sulphate + Guaiphenesin");
            drugs2save.add(drug);
            drug = new NewDrugDO(624,"Axalin Expectorant",7,21,100,"15 mg+1.25 mg+50 mg+1 mg",-1,"Cipla","Ambroxol hydrochloride + Terbutaline sulphate + Guaiphenesin");
            drugs2save.add(drug);
            drug = new NewDrugDO(625,"Beclate Inhaler 100",1,1,200,"100 mcg",3,"Cipla","Beclomethasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(626,"Beclate Inhaler 200",1,1,200,"200 mcg",3,"Cipla","Beclomethasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(627,"Beclate 100 Rotacaps",3,10,30,"100 mcg",3,"Cipla","Beclomethasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(628,"Beclate 200 Rotacaps",3,10,30,"200 mcg",3,"Cipla","Beclomethasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(629,"Beclate 400 Rotacaps",3,10,30,"400 mcg",3,"Cipla","Beclomethasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(630,"Bosentas 62.5 mg",5,20,10," 62.5 mg",-1,"Cipla","Bosentan");
            drugs2save.add(drug);
            drug = new NewDrugDO(631,"Bosentas 125 mg",5,20,10,"125 mg",-1,"Cipla","Bosentan");
            drugs2save.add(drug);
            drug = new NewDrugDO(632,"Budenase AQ",7,22,150,"100 mcg",3,"Cipla","budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(633,"Budesal Respules",4,4,2,"1.25 mg + 0,5 mg",5,"Cipla","Budesonide + Levalbuterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(634,"Budesal Respules",4,4,2,"1.25 mg + 1 mg",5,"Cipla","Budesonide + Levalbuterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(635,"Duolin Inhaler",1,1,200,"50 mcg+20 mcg",3,"Cipla","Levosalbutamol sulphate + Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(636,"Duolin Respules",4,4,20,"1.25 mg + 500 mcg",3,"Cipla","Levosalbutamol sulphate + Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(637,"Duolin Rotacaps",3,10,30,"100 mcg + 40 mcg",3,"Cipla","Levosalbutamol sulphate + Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(638,"Duolin Forte Rotacaps",3,10,30,"100 mcg + 80 mcg",3,"Cipla","Levosalbutamol sulphate + Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(639,"Duolin LD Respules",4,4,20,"0.63mg + 500 mcg",3,"Cipla","Levosalbutamol sulphate + Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(640,"Duonase",7,22,70,"140mcg + 50 mcg",3,"Cipla","Azelastine hydrochloride + Fluticasone propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(641,"Duova Inhaler",1,1,200,"9 mcg + 6 mcg",-1,"Cipla","Tiotropium bromide monohydrate + Formoterol fumarate");
            drugs2save.add(drug);
            drug = new NewDrugDO(642,"Duova Rotacaps",3,10,15,"18 mcg + 12 mcg",-1,"Cipla","Tiotropium bromide monohydrate + Formoterol fumarate");
            drugs2save.add(drug);
            drug = new NewDrugDO(643,"Flohale Respules",4,4,20,"0,5 mg + 2 mg",-1,"Cipla","Fluticasone propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(644,"Flomist Aqueous",7,22,70,"50 mcg",-1,"Cipla","Fluticasone propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(645,"Fullform 200 Rotacaps",3,10,30,"200 mcg + 6 mcg",-1,"Cipla","Beclomethasone dipropionate + Formoterol fumarate");
            drugs2save.add(drug);
            drug = new NewDrugDO(646,"Furamist",7,22,120,"27.5 mcg",-1,"Cipla","Fluticasone furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(647,"Furamist AZ",7,22,70,"140 mcg + 27.5 mcg",-1,"Cipla","Fluticasone furoate + Azelastine hydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(648,"Inhalex Respules",4,4,10,"15 mg",-1,"Cipla","Ambroxol hydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(649,"Ipravent Inhaler",1,1,200,"20 mcg",-1,"Cipla","Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(650,"Ipravent Inhaler",1,1,200,"40 mcg",-1,"Cipla","Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(651,"Ipravent Respules",4,4,20,"500 mcg",-1,"Cipla","Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(652,"Ipravent Respirator Solution",4,4,20,"500 mcg",-1,"Cipla","Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(653,"Ipravent Rotacaps",3,10,30,"40 mcg",-1,"Cipla","Ipratropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(654,"Levolin Inhaler",1,1,200,"50 mcg",-1,"Cipla","Levosalbutamol tartarate");
            drugs2save.add(drug);
            drug = new NewDrugDO(655,"Levolin Respules",4,4,20,"0.31 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(656,"Levolin Respules",4,4,20,"0.63 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(657,"Levolin Respules",4,4,20,"1,25 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(658,"Levolin Rotacaps",3,10,30,"100 mcg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(659,"Levolin Tablets",3,10,10,"1 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(660,"Levolin Tablets",3,10,100,"1 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(661,"Levolin Tablets",3,10,10,"2 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(662,"Levolin Tablets",3,10,100,"2 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(663,"Levolin Syrup",7,22,60,"1 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(664,"Levolin Syrup",7,22,100,"1 mg",-1,"Cipla","Levosalbutamol sulphate");
            drugs2save.add(drug);
            drug = new NewDrugDO(665,"Levorid Tablets",3,10,10,"5 mg",-1,"Cipla","Levocetirizine dihydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(666,"Levorid Tablets",3,10,100,"5 mg",-1,"Cipla","Levocetirizine dihydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(667,"Levorid Syrup",7,22,60,"2,5 mg",-1,"Cipla","Levocetirizine dihydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(668,"Levorid Syrup",7,22,100,"2,5 mg",-1,"Cipla","Levocetirizine dihydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(669,"Levorid D Tablets",3,10,10,"2,5 mg + 10 mg",-1,"Cipla","Levocetirizine hydrochloride + Phenylephrine hydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(670,"Levorid D Tablets",3,10,100,"2,5 mg + 10 mg",-1,"Cipla","Levocetirizine hydrochloride + Phenylephrine hydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(671,"Maxiflo Inhaler",1,2,120,"6 mcg + 125 mcg",-1,"Cipla","Formoterol fumarate + Fluticasone propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(672,"Maxiflo Inhaler",1,2,120,"6 mcg + 250 mcg",-1,"Cipla","Formoterol fumarate + Fluticasone propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(673,"Maxiflo Rotacaps",3,10,30,"6 mcg + 100 mcg",-1,"Cipla","Formoterol fumarate + Fluticasone propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(674,"Maxiflo Rotacaps",3,10,30,"6 mcg + 250 mcg",-1,"Cipla","Formoterol fumarate + Fluticasone propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(675,"Metaspray",7,21,100,"50 mcg",-1,"Cipla","Mometasone furoate monohydrate");
            drugs2save.add(drug);
            drug = new NewDrugDO(676,"Montair 4",5,20,10,"4 mg",6,"Cipla","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(677,"Montair 5",5,20,10,"5 mg",6,"Cipla","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(678,"Montair 5",5,20,10,"10 mg",6,"Cipla","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(679,"Montair FX",5,20,10,"10 mg + 120 mg",6,"Cipla","montelukast + Fexofenadine hydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(680,"Montair LC",5,20,10,"10 mg + 5 mg",6,"Cipla","montelukast + Levocetirizine dihydrochloride ");
            drugs2save.add(drug);
            drug = new NewDrugDO(681,"Montair LC KID",5,20,10,"4 mg + 2,5 mg",6,"Cipla","montelukast + Levocetirizine dihydrochloride ");
            drugs2save.add(drug);
            drug = new NewDrugDO(682,"Montair LC KID Syrup",7,22,60,"4 mg + 2,5 mg",6,"Cipla","montelukast + Levocetirizine dihydrochloride ");
            drugs2save.add(drug);
            drug = new NewDrugDO(683,"Montair Plus",5,20,10,"10 mg + 10 mg",6,"Cipla","montelukast + Bambuterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(684,"Montair Plus KID",5,20,10,"4 mg + 5 mg",6,"Cipla","montelukast + Bambuterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(685,"Mucinac Respules 2ml",4,4,5,"200mg",-1,"Cipla","Acetylcysteine");
            drugs2save.add(drug);
            drug = new NewDrugDO(686,"Mucinac Respules 5ml",4,4,5,"200mg",-1,"Cipla","Acetylcysteine");
            drugs2save.add(drug);
            drug = new NewDrugDO(687,"Mucinac 600",5,20,10,"600 mg",-1,"Cipla","Acetylcysteine");
            drugs2save.add(drug);
            drug = new NewDrugDO(688,"Mucinac 200",5,20,10,"200 mg",-1,"Cipla","Acetylcysteine");
            drugs2save.add(drug);
            drug = new NewDrugDO(689,"Mucophylin Capsules",5,20,10,"100 mg",-1,"Cipla","Acebrophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(690,"Nistami Inhaler",3,10,30,"110 mcg + 50 mcg",-1,"Novartis","Indacaterol maleate + Glycopyrronium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(691,"Opsutan",5,20,10,"10mg",-1,"Cipla","Macitentan");
            drugs2save.add(drug);
            drug = new NewDrugDO(692,"Pirfenex",5,20,10,"200 mg",-1,"Cipla","Pirfenidone");
            drugs2save.add(drug);
            drug = new NewDrugDO(693,"Pulmigen",5,20,10,"50 mg",-1,"Cipla","Polyvalent mechanical bacteria");
            drugs2save.add(drug);
            drug = new NewDrugDO(694,"Pulmigen",5,20,30,"50 mg",-1,"Cipla","Polyvalent mechanical bacteria");
            drugs2save.add(drug);
            drug = new NewDrugDO(695,"Pulmopres",5,20,10,"20 mg",-1,"Cipla","Tadalafil");
            drugs2save.add(drug);
            drug = new NewDrugDO(696,"Rid-AR",5,20,10,"10mg",-1,"Cipla","montelukast + Levocetirizine dihydrochloride ");
            drugs2save.add(drug);
            drug = new NewDrugDO(697,"Rid-AR KID",5,20,10,"4 mg",-1,"Cipla","montelukast + Levocetirizine dihydrochloride ");
            drugs2save.add(drug);
            drug = new NewDrugDO(698,"Rid-AR KID Syrup",7,22,30,"4 mg",-1,"Cipla","montelukast + Levocetirizine dihydrochloride ");
            drugs2save.add(drug);
            drug = new NewDrugDO(699,"Roflair",5,20,10,"500 mcg",-1,"Cipla","Roflumilast");
            drugs2save.add(drug);
            drug = new NewDrugDO(700,"Serobid",1,2,120,"25 mcg",-1,"Cipla","Salmeterol xinafoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(701,"Serobid Rotacaps",3,10,30,"50 mcg",-1,"Cipla","Salmeterol xinafoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(702,"Seroflo 250 Autohaler",1,5,200,"25 mcg + 250 mcg",4,"CIPLA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(703,"Seroflo 250 Multihaler",2,3,30,"50 mcg + 250 mcg",4,"CIPLA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(704,"Seroflo 500 Multihaler",2,3,30,"50 mcg + 500 mcg",4,"CIPLA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(705,"Seroflo 100 Rotacaps",3,10,30,"50 mcg + 100 mcg",4,"CIPLA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(706,"Seroflo 250 Rotacaps",3,10,30,"50 mcg + 250 mcg",4,"CIPLA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(707,"Seroflo 500 Rotacaps",3,10,30,"50 mcg + 500 mcg",4,"CIPLA","flutykazon (propionian flutykazonu) + salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(708,"Tiova Inhaler",1,1,200,"9 mcg",-1,"CIPLA","Tiotropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(709,"Tiova Rotacaps",3,10,15,"18 mcg",-1,"CIPLA","Tiotropium bromide");
            drugs2save.add(drug);
            drug = new NewDrugDO(710,"Triohale Inhaler",1,2,120,"9 mcg + 6mcg + 200 mcg",-1,"CIPLA","Tiotropium bromide + Formoterol fumarate + Ciclesonide");
            drugs2save.add(drug);
            drug = new NewDrugDO(711,"Triohale Rotacaps",3,10,15,"18 mcg + 12 mcg + 400 mcg",-1,"CIPLA","Tiotropium bromide + Formoterol fumarate + Ciclesonide");
            drugs2save.add(drug);
            drug = new NewDrugDO(712,"Virenza Capsules",3,10,20,"5 mg",-1,"CIPLA","Zanamivir");
            drugs2save.add(drug);

            saveDrugs(drugs2save);
        }

        // Ids 713 through 736, 24 rows, guarded by 713.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 713).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(713, "Flutiform 50/5", 1, 2, 56, "50 mcg + 5 mcg", 1, "Kyorin Pharmaceutical Co.", "Fluticasone propionate + Formoterol fumarate dihydrate");
            drugs2save.add(drug);
            drug = new NewDrugDO(714, "Flutiform 50/5", 1, 2, 120, "50 mcg + 5 mcg", 1, "Kyorin Pharmaceutical Co.", "Fluticasone propionate + Formoterol fumarate dihydrate");
            drugs2save.add(drug);
            drug = new NewDrugDO(715, "Flutiform 125/5", 1, 2, 56, "125 mcg + 5 mcg", 1, "Kyorin Pharmaceutical Co.", "Fluticasone propionate + Formoterol fumarate dihydrate");
            drugs2save.add(drug);
            drug = new NewDrugDO(716, "Flutiform 125/5", 1, 2, 120, "125 mcg + 5 mcg", 1, "Kyorin Pharmaceutical Co.", "Fluticasone propionate + Formoterol fumarate dihydrate");
            drugs2save.add(drug);
            drug = new NewDrugDO(717, "Flutiform 250/10", 1, 2, 56, "125 mcg + 10 mcg", 1, "Kyorin Pharmaceutical Co.", "Fluticasone propionate + Formoterol fumarate dihydrate");
            drugs2save.add(drug);
            drug = new NewDrugDO(718, "Flutiform 250/10", 1, 2, 120, "125 mcg + 5 mcg", 1, "Kyorin Pharmaceutical Co.", "Fluticasone propionate + Formoterol fumarate dihydrate");
            drugs2save.add(drug);
            drug = new NewDrugDO(719, "Fostair", 1, 1, 120, "100 µg + 6 µg", 4, "Chiesi", "Beclometasone + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(720, "Fostair NEXThaler", 2, 16, 120, "100 µg + 6 µg", 4, "Chiesi", "Beclometasone + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(721, "Salbulin", 2, 13, 200, "100 mcg", 1, "Meda", "Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(722, "Salamol", 1, 2, 200, "100 mcg", 1, "IVAX", "Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(723, "Salamol Easi-Breathe", 1, 1, 200, "100 mcg", 1, "IVAX", "Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(724, "Pulvinal", 2, 9, 100, "100 mcg", 1, "Chiesi", "Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(725, "Steri-Neb Ipratropium", 4, 4, 20, "500 mcg/ 2 ml", 3, "IVAX", "Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(726, "Steri-Neb Salmanol", 4, 4, 20, "500 mcg/ 2 ml", 1, "IVAX", "Salmanol");
            drugs2save.add(drug);
            drug = new NewDrugDO(727, "Steri-Neb Ipratropium", 4, 4, 20, "250 mcg/ 2 ml", 3, "IVAX", "Ipratropium");
            drugs2save.add(drug);
            drug = new NewDrugDO(728, "Steri-Neb Salmanol", 4, 4, 20, "250 mcg/ 2 ml", 1, "IVAX", "Salmanol");
            drugs2save.add(drug);
            drug = new NewDrugDO(729, "Fexofenadine 120mg", 5, 20, 10, "120mg", -1, "", "Fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(730, "Fexofenadine 120mg", 5, 20, 30, "120mg", -1, "", "Fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(731, "Fexofenadine 180mg", 5, 20, 10, "180mg", -1, "", "Fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(732, "Fexofenadine 180mg", 5, 20, 30, "180mg", -1, "", "Fexofenadine");
            drugs2save.add(drug);
            drug = new NewDrugDO(733, "Flixonase Nasule", 7, 22, 28, "400 µg", -1, "GlaxoSmithKline ", "flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(734, "Fanipos", 7, 22, 60, "50 µg", -1, "TEVA", "flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(735, "Fanipos", 7, 22, 120, "50 µg", -1, "TEVA", "flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(736, "Fanipos", 7, 22, 240, "50 µg", -1, "TEVA", "flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);

            saveDrugs(drugs2save);
        }

        // Ids 737 through 740, 4 rows, guarded by 737.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 737).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(737, "Symbicort Turbuhaler 80", 2, 9, 120, "80 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(738, "Symbicort Turbuhaler 160", 2, 9, 120, "160 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(739, "Symbicort Turbuhaler 320", 2, 9, 120, "320 µg + 9 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(740, "Symbicort Turbuhaler 400", 2, 9, 120, "400 µg + 12 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);

            saveDrugs(drugs2save);
        }

        // Ids 741 through 748, 8 rows, guarded by 741.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 741).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(741, "Sultanol N", 1, 1, 200, "100 mcg", 1, "GlaxoSmithKline ", "Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(742, "Flovent HFA", 1, 2, 120, "44 mcg", 3, "GlaxoSmithKline ", "flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(743, "Flovent HFA", 1, 2, 120, "110 mcg", 3, "GlaxoSmithKline ", "flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(744, "Flovent HFA", 1, 2, 120, "220 mcg", 3, "GlaxoSmithKline ", "flutykazon (propionian flutykazonu)");
            drugs2save.add(drug);
            drug = new NewDrugDO(745, "Symbicort", 1, 2, 60, "80 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(746, "Symbicort", 1, 2, 60, "160 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(747, "Symbicort", 1, 2, 60, "320 µg + 9 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(748, "Symbicort", 1, 2, 60, "400 µg + 12 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 749 through 766, 18 rows, guarded by 749.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 749).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(749, "BREO Ellipta", 2, 15, 30, "100/25mcg", 7, "GlaxoSmithKline", "Fluticasone furoate + vilanterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(750, "BREO Ellipta", 2, 15, 30, "200/25mcg", 7, "GlaxoSmithKline", "Fluticasone furoate + vilanterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(751, "Asmanex HFA", 1, 1, 120, "100 mcg", 2, "Merck", "Mometasone Furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(752, "Asmanex HFA", 1, 1, 120, "200 mcg", 2, "Merck", "Mometasone Furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(753, "Asmanex Twisthaler", 2, 9, 30, "110 mcg", 2, "Merck", "Mometasone Furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(754, "Asmanex Twisthaler", 2, 9, 30, "220 mcg", 2, "Merck", "Mometasone Furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(755, "Clatra", 5, 20, 10, "20 mg", 8, "Berlin-Chemie/Menarini", "Bilastyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(756, "Clatra", 5, 20, 30, "20 mg", 8, "Berlin-Chemie/Menarini", "Bilastyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(757, "Bilaxten", 5, 20, 10, "20 mg", 8, "Menarini", "Bilastyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(758, "Bilaxten", 5, 20, 30, "20 mg", 8, "Menarini", "Bilastyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(759, "Clatra Roztwór", 7, 21, 120, "2,5 mg/ml", 8, "Berlin-Chemie/Menarini", "Bilastyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(760, "Clatra Roztwór", 7, 21, 60, "2,5 mg/ml", 8, "Berlin-Chemie/Menarini", "Bilastyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(761, "Clatra Roztwór", 7, 21, 30, "2,5 mg/ml", 8, "Berlin-Chemie/Menarini", "Bilastyna");
            drugs2save.add(drug);
            drug = new NewDrugDO(762, "Spiolto Respimat", 6, 12, 30, "2,5 µg + 2,5 µg", 7, "Boehringer Ingelheim", "olodaterol + tiotropium (bromek tiotropium)");
            drugs2save.add(drug);
            drug = new NewDrugDO(763, "Symbicort", 1, 2, 120, "80 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(764, "Symbicort", 1, 2, 120, "160 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(765, "Symbicort", 1, 2, 120, "320 µg + 9 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(766, "Symbicort", 1, 2, 120, "400 µg + 12 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 767 through 770, 4 rows, guarded by 767.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 767).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(767, "Clenil Modulite", 1, 1, 200, "50 ug", 1, "Chiesi", "Beclometasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(768, "Clenil Modulite", 1, 1, 200, "100 mcg", 1, "Chiesi", "Beclometasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(769, "Clenil Modulite", 1, 1, 200, "200 mcg", 1, "Chiesi", "Beclometasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(770, "Clenil Modulite", 1, 1, 200, "250 mcg", 1, "Chiesi", "Beclometasone dipropionate");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 771 through 792, 22 rows, guarded by 771.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 771).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(771,"Bricanyl Turbohaler",2,9,120,"500 mcg",1,"AstraZeneca","terbutalina");
            drugs2save.add(drug);
            drug = new NewDrugDO(772,"Azelastine HCI",7,22,200,"137 mcg",8,"Apotex Corp.","Azelastine");
            drugs2save.add(drug);
            drug = new NewDrugDO(773,"Flonase",7,22,120,"50 mcg",8,"GlaxoSmithKline","Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(774,"Theophylline",5,20,20,"100 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(775,"Theophylline",5,20,10,"100 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(776,"Theophylline",5,20,100,"100 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(777,"Theophylline",5,20,20,"200 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(778,"Theophylline",5,20,10,"200 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(779,"Theophylline",5,20,100,"200 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(780,"Theophylline",5,20,20,"300 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(781,"Theophylline",5,20,10,"300 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(782,"Theophylline",5,20,100,"300 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(783,"Theophylline",5,20,20,"400 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(784,"Theophylline",5,20,10,"400 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(785,"Theophylline",5,20,100,"400 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(786,"Theophylline",5,20,20,"450 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(787,"Theophylline",5,20,10,"450 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(788,"Theophylline",5,20,100,"450 mg",7,"Alembic","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(789,"Breathlin SR Tablets",5,20,10,"200 mg",7,"Beximco Pharmaceuticals Ltd.","Theophylline");
            drugs2save.add(drug);
            drug = new NewDrugDO(790,"Olopatadine",7,22,5,"5 ml",8,"Apotex Corp.","Olopatadine Hydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(791,"Olopatadine",7,22,25,"5 ml",8,"Apotex Corp.","Olopatadine Hydrochloride");
            drugs2save.add(drug);
            drug = new NewDrugDO(792,"Olopatadine",7,22,100,"5 ml",8,"Apotex Corp.","Olopatadine Hydrochloride");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 793 through 814, 22 rows, guarded by 793.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 793).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(793,"Salbutamol Teva",1,2,120,"100 mcg",1,"TEVA","SALBUTAMOLSULFAAT");
            drugs2save.add(drug);
            drug = new NewDrugDO(794,"Salbutamol Teva",1,2,200,"100 mcg",1,"TEVA","SALBUTAMOLSULFAAT");
            drugs2save.add(drug);
            drug = new NewDrugDO(795,"AirFluSal Aërosol",1,1,120,"25 mcg + 125 mcg",4,"Sandoz","Salmeterolum+ Fluticasoni propionas");
            drugs2save.add(drug);
            drug = new NewDrugDO(796,"AirFluSal Aërosol",1,1,200,"25 mcg + 125 mcg",4,"Sandoz","Salmeterolum+ Fluticasoni propionas");
            drugs2save.add(drug);
            drug = new NewDrugDO(797,"Levocetirizine diHCL",5,20,10,"5 mg",6,"Sandoz","LEVOCETIRIZINE");
            drugs2save.add(drug);
            drug = new NewDrugDO(798,"Levocetirizine diHCL",5,20,20,"5 mg",6,"Sandoz","LEVOCETIRIZINE");
            drugs2save.add(drug);
            drug = new NewDrugDO(799,"Levocetirizine diHCL",5,20,30,"5 mg",6,"Sandoz","LEVOCETIRIZINE");
            drugs2save.add(drug);
            drug = new NewDrugDO(800,"Montelukast Sandoz",5,20,10,"4 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(801,"Montelukast Sandoz",5,20,20,"4 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(802,"Montelukast Sandoz",5,20,30,"4 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(803,"Montelukast Sandoz",5,20,14,"4 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(804,"Montelukast Sandoz",5,20,28,"4 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(805,"Montelukast Sandoz",5,20,10,"5 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(806,"Montelukast Sandoz",5,20,20,"5 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(807,"Montelukast Sandoz",5,20,30,"5 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(808,"Montelukast Sandoz",5,20,14,"5 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(809,"Montelukast Sandoz",5,20,28,"5 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(810,"Montelukast Sandoz",5,20,10,"10 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(811,"Montelukast Sandoz",5,20,20,"10 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(812,"Montelukast Sandoz",5,20,30,"10 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(813,"Montelukast Sandoz",5,20,14,"10 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            drug = new NewDrugDO(814,"Montelukast Sandoz",5,20,28,"10 mg",6,"Sandoz","montelukast");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 815 through 823, 9 rows, guarded by 815.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 815).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(815, "Vannair 80/4,5", 1, 2, 60, "80 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(816, "Vannair 160/4,5", 1, 2, 60, "160 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(817, "Vannair 320/9", 1, 2, 60, "320 µg + 9 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(818, "Vannair 400/12", 1, 2, 60, "400 µg + 12 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(819, "Vannair 200/6", 1, 2, 60, "200 µg + 6 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(820, "Innovair ®", 1, 1, 180, "100 µg + 6 µg", 4, "Chiesi", "beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(821, "Innovair ®", 1, 1, 180, "200 µg + 6 µg", 4, "Chiesi", "beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(822, "Innovair ®", 2, 16, 120, "100 µg + 6 µg", 4, "Chiesi", "beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(823, "Innovair ® NEXThaler", 2, 16, 120, "100 µg + 6 µg", 4, "Chiesi", "Beclometasone + Formoterol");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 824 through 840, 17 rows, guarded by 824.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 824).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(824, "Vannair 80/4,5", 1, 2, 120, "80 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(825, "Vannair 160/4,5", 1, 2, 120, "160 µg + 4,5 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(826, "Vannair 320/9", 1, 2, 120, "320 µg + 9 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(827, "Vannair 400/12", 1, 2, 120, "400 µg + 12 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(828, "Vannair 200/6", 1, 2, 120, "200 µg + 6 µg", 4, "AstraZeneca", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(829, "Fobumix Easyhaler 160/4,5", 2, 8, 60, "160 µg + 4,5 µg", 4, "Orion", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(830, "Fobumix Easyhaler 160/4,5", 2, 8, 120, "160 µg + 4,5 µg", 4, "Orion", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(831, "Fobumix Easyhaler 320/9", 2, 8, 60, "320 µg + 9 µg", 4, "Orion", "budezonid + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(832, "Fobumix Easyhaler 320/9", 2, 8, 120, "320 µg + 9 µg", 4, "Orion", "budezonid + formoterol");
            drugs2save.add(drug);

            drug = new NewDrugDO(833, "Soprobec 50", 1, 1, 200, "50 ug", 3, "Glenmark", "beclometasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(834, "Soprobec 100", 1, 1, 200, "100 ug", 3, "Glenmark", "beclometasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(835, "Soprobec 200", 1, 1, 200, "200 ug", 3, "Glenmark", "beclometasone dipropionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(836, "Soprobec 250", 1, 1, 200, "250 ug", 3, "Glenmark", "beclometasone dipropionate");
            drugs2save.add(drug);

            drug = new NewDrugDO(837, "Aerolin®", 1, 1, 200, "100 ug", 1, "GlaxoSmithKline", "salbutamol");
            drugs2save.add(drug);

            drug = new NewDrugDO(838,"Foster",1,1,180,"100 µg + 6 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(839,"Foster",1,1,180,"200 µg + 6 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(840,"Pulmicort",1,1,120,"200 ug",3,"AstraZeneca","Budesonide");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 841 through 856, 16 rows, guarded by 841.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 841).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(841, "Fluticomb 250 mcg+25", 1, 1, 120, " 250 mcg+25", 4, "Polpharma", "Salmeterolum+ Fluticasoni propionas");
            drugs2save.add(drug);
            drug = new NewDrugDO(842, "Fluticomb 250 mcg+50", 1, 1, 120, " 50 mcg+25", 4, "Polpharma", "Salmeterolum+ Fluticasoni propionas");
            drugs2save.add(drug);
            drug = new NewDrugDO(843, "Duexom", 1, 1, 120, "125 µg + 25 µg", 4, "Adamed", "Salmeterol+Flutykazon");
            drugs2save.add(drug);
            drug = new NewDrugDO(844, "Duexon Pro", 2, 3, 60, "50 µg + 100 µg", 4, "Adamed", "Salmeterol+Flutykazon");
            drugs2save.add(drug);
            drug = new NewDrugDO(845, "Duexon Pro", 2, 3, 60, "50 µg + 250 µg", 4, "Adamed", "Salmeterol+Flutykazon");
            drugs2save.add(drug);
            drug = new NewDrugDO(846, "Duexon Pro", 2, 3, 60, "50 µg + 500 µg", 4, "Adamed", "Salmeterol+Flutykazon");
            drugs2save.add(drug);
            drug = new NewDrugDO(847, "Easyhaler Salbutamol 100mcg", 2, 8, 200, "100 ug", 1, "Orion", "Orion");
            drugs2save.add(drug);
            drug = new NewDrugDO(848, "Easyhaler Salbutamol 100mcg", 2, 8, 200, "200 ug", 1, "Orion", "Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(849, "Axotide 50", 1, 1, 120, "50 ug", 3, "GlaxoSmithKline", "Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(850, "Axotide 125", 1, 1, 120, "125 ug", 3, "GlaxoSmithKline", "Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(851, "Axotide 250", 1, 1, 120, "250 ug", 3, "GlaxoSmithKline", "Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(852, "Axotide 100 Diskus", 2, 3, 60, "100 ug", 3, "GlaxoSmithKline", "Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(853, "Axotide 250 Diskus", 2, 3, 60, "250 ug", 3, "GlaxoSmithKline", "Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(854, "Axotide 500 Diskus", 2, 3, 60, "500 ug", 3, "GlaxoSmithKline", "Fluticasone Propionate");
            drugs2save.add(drug);
            drug = new NewDrugDO(855, "Rupaller 10 mg", 5, 20, 10, "10 mg", 7, "Farmak", "Rupatadinum");
            drugs2save.add(drug);
            drug = new NewDrugDO(856, "Rupaller 10 mg", 5, 20, 30, "10 mg", 7, "Farmak", "Rupatadinum");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 857 and 858, guarded by 857.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 857).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(857,"Foster",1,1,120,"100 µg + 6 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(858,"Foster",1,1,120,"200 µg + 6 µg",4,"Chiesi","beklometazon (dipropionian beklometazonu) + formoterol");
            drugs2save.add(drug);
            saveDrugs(drugs2save);
        }

        // Ids 859 through 896, 38 rows, guarded by 859; a new batch after this one would start at
        // 897 and be guarded by that id.
        if(realm.where(NewDrugDO.class).equalTo("_drugId", 859).count() == 0) {
            NewDrugDO drug;
            ArrayList<NewDrugDO> drugs2save = new ArrayList<>();
            drug = new NewDrugDO(859,"Atectura",3,14,30,"125 µg + 127,5 µg",4,"Novartis Europharm","indakaterol + mometasone furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(860,"Atectura",3,14,30,"125 µg + 260 µg",4,"Novartis Europharm","indakaterol + mometasone furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(861,"Atectura",3,14,30,"124 µg + 62,5 µg",4,"Novartis Europharm","indakaterol + mometasone furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(862,"Atectura",3,14,10,"125 µg + 127,5 µg",4,"Novartis Europharm","indakaterol + mometasone furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(863,"Atectura",3,14,10,"125 µg + 260 µg",4,"Novartis Europharm","indakaterol + mometasone furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(864,"Atectura",3,14,10,"124 µg + 62,5 µg",4,"Novartis Europharm","indakaterol + mometasone furoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(865, "Salflutin",2,3,60,"100 ug",4,"Glenmark","Salmeterol + Fluticason");
            drugs2save.add(drug);
            drug = new NewDrugDO(866, "Salflutin",2,3,60,"250 ug",4,"Glenmark","Salmeterol + Fluticason");
            drugs2save.add(drug);
            drug = new NewDrugDO(867, "Salflutin",2,3,60,"500 ug",4,"Glenmark","Salmeterol + Fluticason");
            drugs2save.add(drug);
            drug = new NewDrugDO(868, "Bufar",2,8,60,"80ug + 4,5 ug",4,"Orion Pharma","Budesonide + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(869, "Bufar",2,8,120,"80ug + 4,5 ug",4,"Orion Pharma","Budesonide + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(870, "Bufar",2,8,60,"160 ug + 4,5 ug",4,"Orion Pharma","Budesonide + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(871, "Bufar",2,8,120,"160 ug + 4,5 ug",4,"Orion Pharma","Budesonide + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(872, "Busalair", 3, 10, 60, "120 µg + 20 ug", 4, "Laboratoires SMB", "Budesonide + Salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(873, "Busalair", 3, 10, 60, "240 µg + 20 ug", 4, "Laboratoires SMB", "Budesonide + Salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(874, "Busalair", 3, 10, 60, "300 ug +25 ug", 4, "Laboratoires SMB", "Budesonide + Salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(875, "Busalair", 3, 10, 60, "150 ug + 25 ug", 4, "Laboratoires SMB", "Budesonide + Salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(876, "Busalair", 3, 10, 120, "120 µg + 20 ug", 4, "Laboratoires SMB", "Budesonide + Salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(877, "Busalair", 3, 10, 120, "240 µg + 20 ug", 4, "Laboratoires SMB", "Budesonide + Salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(878, "Busalair", 3, 10, 120, "300 ug +25 ug", 4, "Laboratoires SMB", "Budesonide + Salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(879, "Busalair", 3, 10, 120, "150 ug + 25 ug", 4, "Laboratoires SMB", "Budesonide + Salmeterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(880, "Rolenium", 2, 11, 60, "250 ug + 50 ug", 4, "Medico healthcare", "Fluticasone Propionate + Salmeterol Xinafoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(881, "Rolenium", 2, 11, 60, "500 ug + 50 ug", 4, "Medico healthcare", "Fluticasone Propionate + Salmeterol Xinafoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(882, "Symflusal", 2,11,60,"250 µg + 50 µg",4,"SymPhar","Fluticasone Propionate + Salmeterol Xinafoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(883, "Symflusal", 2,11,60,"500 µg + 50 µg",4,"SymPhar","Fluticasone Propionate + Salmeterol Xinafoate");
            drugs2save.add(drug);
            drug = new NewDrugDO(884, "Budesonidum", 2,13,200,"200 µg",3,"MEDA Pharma","Budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(885, "Budelin", 2,13,200,"200 µg",3,"Mylan Healthcare","Budezonid");
            drugs2save.add(drug);
            drug = new NewDrugDO(886, "Ventolin®", 2, 3, 60, "100 ug", 1, "GlaxoSmithKline", "Salbutamol");
            drugs2save.add(drug);
            drug = new NewDrugDO(887, "Dulera", 1,1,60,"100 µg + 5 µg ",4,"Organon inc","Mometasone + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(888, "Dulera", 1,1,60,"200 µg + 5 µg ",4,"Organon inc","Mometasone + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(889, "Dulera", 1,1,120,"100 µg + 5 µg ",4,"Organon inc","Mometasone + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(890, "Dulera", 1,1,120,"200 µg + 5 µg ",4,"Organon inc","Mometasone + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(891, "Dulera", 1,1,120,"50 µg + 5 µg ",4,"Organon inc","Mometasone + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(892, "Dulera", 1,1,60,"50 µg + 5 µg ",4,"Organon inc","Mometasone + Formoterol");
            drugs2save.add(drug);
            drug = new NewDrugDO(893, "ProAir HFA ", 1,1,200,"90 µg ",1,"Teva Respiratory LLC","Albuterol Sulfate");
            drugs2save.add(drug);
            drug = new NewDrugDO(894, "Proventil HFA ", 1,1,200,"90 µg ",1,"Merck & Co","Albuterol Sulfate");
            drugs2save.add(drug);
            drug = new NewDrugDO(895, "Ventolin HFA ", 1,1,200,"90 µg ",1,"GlaxoSmithKline plc","Albuterol Sulfate");
            drugs2save.add(drug);
            drug = new NewDrugDO(896, "Ventolin HFA ", 1,1,60,"90 µg ",1,"GlaxoSmithKline plc","Albuterol Sulfate");
            drugs2save.add(drug);

            saveDrugs(drugs2save);
        }
    }

    /**
     * Hard-deletes every puff whose _manualAdd is false rather than flagging it; rows with a null
     * flag are kept, because equalTo false does not match null.
     */
    public void deleteNonManualPuffs() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                RealmResults<PuffsDO> puffsToDelete =
                        r.where(PuffsDO.class).equalTo("_manualAdd", Boolean.FALSE).findAll();
                puffsToDelete.deleteAllFromRealm();
            }
        });
    }

    /**
     * -> get all auto adds that are failed auto adds (date added - date >= 30 minutes)
     * -> group them by usage time, keep those with the lowest faTime and delete all others
     * -> group the kept puffs by usage time again
     * -> if no puffs exist yet at that usage time, set the device counter state of all kept puffs to -1
     * -> if fewer puffs exist than were kept, set it to -1 for as many as are missing and delete the rest
     * -> else delete all kept puffs
     */
    public void cleanDatabase() {
        // Logged under the "puffapp" tag also used by findPuffsForCounter.
        Log.d("puffapp", "Database cleaning");
        // Starts from automatic puffs that still have no device counter state and a dateAdded
        // above the fixed threshold; these are the only puffs this method edits.
        RealmResults<PuffsDO> allAutoPuffs = findAutomaticPuffsDistinctByDevice();
        List<PuffsDO> failedAutoPuffs = new ArrayList<>();
        for (PuffsDO p : allAutoPuffs) {
            // A puff counts as failed when dateAdded is at least 1800000 above its date. Example:
            // date 1000000 and dateAdded 2900000 give 1900000, so the puff is taken; dateAdded
            // 2000000 gives 1000000 and it is skipped.
            if (p.getDateAdded() - p.getDate() >= 1800000)
                failedAutoPuffs.add(p);
        }
        List<PuffsDO> puffsToDelete = new ArrayList<>();
        List<PuffsDO> puffsToKeep = new ArrayList<>();
        // Within each usage-time bucket only the puffs with the lowest faTime survive this step;
        // all others go straight to the delete list.
        Map<Double, List<PuffsDO>> failedAutoGroupedPuffs = groupPuffsByUsageTime(failedAutoPuffs);
        for (List<PuffsDO> puffsSameUsageTime : failedAutoGroupedPuffs.values()) {
            // Sorts each bucket in place by faTime ascending; compareTo is called on every puff's
            // faTime, so each candidate needs a non-null faTime.
            Collections.sort(puffsSameUsageTime, new Comparator<PuffsDO>() {
                @Override
                public int compare(PuffsDO t, PuffsDO t1) {
                    return t.getFaTime().compareTo(t1.getFaTime());
                }
            });
            // Ties stay together: faTimes 3, 5, 3 sort to 3, 3, 5, so both puffs with 3 are kept
            // and the one with 5 is deleted.
            Integer correctFaTime = puffsSameUsageTime.get(0).getFaTime();
            for (PuffsDO p1 : puffsSameUsageTime) {
                if (!p1.getFaTime().equals(correctFaTime))
                    puffsToDelete.add(p1);
                else
                    puffsToKeep.add(p1);
            }
        }
        // Kept puffs are bucketed again by usage time and each bucket is compared with the puffs
        // at that usage time that already carry a counter state.
        Map<Double, List<PuffsDO>> puffsToSaveGrouped = groupPuffsByUsageTime(puffsToKeep);
        List<PuffsDO> puffsToReplace = new ArrayList<>();
        for (List<PuffsDO> g : puffsToSaveGrouped.values()) {
            Double usageTime = g.get(0).getFaUsageTime();
            // findAutomaticPuffsAtUsageTime takes a primitive double, so a null usage time would
            // fail when unboxed; the ternary treats that bucket as having no existing puffs, so
            // all of it is reset and kept.
            RealmResults<PuffsDO> existingPuffs = usageTime == null ? null : findAutomaticPuffsAtUsageTime(usageTime);
            // No existing puffs at this usage time: every kept puff gets counter state -1 and
            // stays.
            if (existingPuffs == null || existingPuffs.isEmpty())
                puffsToReplace.addAll(g);
            else if (existingPuffs.size() < g.size()) {
                int i=0;
                for (i = 0; i<g.size()-existingPuffs.size(); i++) //puffs missing from the database are kept with a reset counter state
                    puffsToReplace.add(g.get(i));
                for (int j = i; j< g.size(); j++) //the remaining puffs are deleted
                    puffsToDelete.add(g.get(j));
            }
            else //enough puffs already exist at this usage time, so all of these are deleted
                puffsToDelete.addAll(g);
        }
        // Each puff's flags are committed before upsertPuff is called, because upsertPuff opens its
        // own transaction and Realm does not allow a second beginTransaction while one is open.
        for (PuffsDO p : puffsToDelete) {
            // These puffs come from live results, so they are managed objects and their setters
            // only work inside a write transaction.
            realm.beginTransaction();
            // Soft delete: the row stays but drops out of every query that tests _deleted for
            // false, and toSend makes findPuffsToSend return it.
            p.setDeleted(true);
            p.setSysRemoved(true);
            p.setToSend(true);
            realm.commitTransaction();
            upsertPuff(p);
        }
        for (PuffsDO p : puffsToReplace) {
            realm.beginTransaction();
            // -1 gives the puff a non-null counter state, so it is no longer a candidate on the
            // next run, and it can match the first condition group of findPuffsForCounter.
            p.setDeviceCounterState(-1d);
            p.setToSend(true);
            realm.commitTransaction();
            upsertPuff(p);
        }
    }

    /**
     * Rewrites counter states above 65409 on non-deleted puffs into a small range, one puff per
     * transaction. A value in band k, that is above k times 65536 minus 127, loses k times 65536
     * and gains k times 256, for k from 1 to 7.
     */
    public void normalizeCounterStates() {
        RealmResults<PuffsDO> unnormalizedCounterPuffs = realm.where(PuffsDO.class).greaterThan("_deviceCounterState", 65409.0).equalTo("_deleted", Boolean.FALSE).findAll();
        for (PuffsDO up : unnormalizedCounterPuffs) {
            // Band 1 is the default, kept when none of the tests below matches. Example: 65500
            // becomes 65500 + 256 - 65536 = 220, and 70000 becomes 4720.
            double normalizedCounterState = up.getDeviceCounterState() + 256d - 65536d;
                // Tests run from the highest band down, so the first match wins, and values above
                // 458625 always use band 7 however large they are. Example: 200000 passes the test
                // against 196481 and becomes 200000 + 768 - 196608 = 4160.
                if (up.getDeviceCounterState() > 458625)
                    normalizedCounterState = up.getDeviceCounterState() + 1792 - 458752;
                else if (up.getDeviceCounterState() > 393089)
                    normalizedCounterState = up.getDeviceCounterState() + 1536 - 393216;
                else if (up.getDeviceCounterState() > 327553)
                    normalizedCounterState = up.getDeviceCounterState() + 1280 - 327680;
                else if (up.getDeviceCounterState() > 262017)
                    normalizedCounterState = up.getDeviceCounterState() + 1024 - 262144;
                else if (up.getDeviceCounterState() > 196481)
                    normalizedCounterState = up.getDeviceCounterState() + 768 - 196608;
                else if (up.getDeviceCounterState() > 130945)
                    normalizedCounterState = up.getDeviceCounterState() + 512 - 131072;

            // Each puff gets its own transaction because the setters need one, and each commit
            // makes the value just stored visible to the duplicate check for the next puff in the
            // loop.
            realm.beginTransaction();
            // If any puff, deleted or not and from any mac, already holds the normalized value,
            // this one is soft-deleted and keeps its old counter state; only otherwise is the new
            // value written.
            if (!realm.where(PuffsDO.class).equalTo("_deviceCounterState", normalizedCounterState).findAll().isEmpty())
                up.setDeleted(true);
            else
                up.setDeviceCounterState(normalizedCounterState);
            // toSend is set in both branches, so either change shows up in findPuffsToSend.
            up.setToSend(true);
            realm.commitTransaction();
        }
    }

    /**
     * Deletes by eventId, so an unmanaged copy works as the argument; this removes the row
     * outright instead of setting the removed flag that migration step 26 gives EventDO.
     */
    public void deleteEvent(EventDO e) {
        realm.beginTransaction();
        realm.where(EventDO.class).equalTo("eventId", e.getEventId()).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Connection events still flagged toSend, as live results.
     */
    public RealmResults<ConnectionEventDO> getUnsentConnectionEvents() {
        return realm.where(ConnectionEventDO.class).equalTo("toSend", Boolean.TRUE).findAll();
    }

    public void saveConnectionEvent(ConnectionEventDO c) {
        realm.beginTransaction();
        // Both null and empty ids get a fresh UUID, before the object is handed to copyToRealmOrUpdate.
        if (c.getEventId() == null || c.getEventId().isEmpty())
            c.setEventId(UUID.randomUUID().toString());
        // copyToRealmOrUpdate replaces any stored event with the same eventId, so passing back an
        // edited copy from findLatestConnectionEvent updates that row instead of adding a new one.
        realm.copyToRealmOrUpdate(c);
        realm.commitTransaction();
    }

    /**
     * findAll followed by sort yields a new result ordered by startDate, newest first, which is
     * then copied out so the list outlives close().
     */
    public List<ConnectionEventDO> getConnectionEventsForMac(String mac) {
        final RealmResults<ConnectionEventDO> events = realm.where(ConnectionEventDO.class).equalTo("mac", mac).findAll()
                .sort("startDate", Sort.DESCENDING);
        return realm.copyFromRealm(events);
    }

    public void saveReminder(ReminderDO r) {
        realm.beginTransaction();
        // Only a null id gets a generated UUID here; an empty string is kept as the key, unlike
        // saveConnectionEvent, which also replaces empty ids.
        if (r.getReminderId() == null)
            r.setReminderId(UUID.randomUUID().toString());
        realm.copyToRealmOrUpdate(r);
        realm.commitTransaction();
    }

    /**
     * The whole drug catalogue as live results.
     */
    public RealmResults<NewDrugDO> getAllNewDrugs() {
        return realm.where(NewDrugDO.class).findAll();
    }

    /**
     * Inserts or overwrites the profile stored under the same _userId key.
     */
    public void saveProfile(ProfilesDO p) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(p);
        realm.commitTransaction();
    }

    /**
     * Reminders dated before end that were not yet removed by start: _date < end and either not
     * removed, or removed with deletedDate at or after start. Example with start 100 and end 200:
     * a reminder dated 150 and removed at 120 is returned; one removed at 90 is not, nor is one
     * dated 200.
     */
    public RealmResults<ReminderDO> getRemindersInRange(double start, double end) {
        RealmResults<ReminderDO> allReminders = realm.where(ReminderDO.class).lessThan("_date", end).beginGroup().equalTo("_removed", Boolean.FALSE).or().beginGroup().equalTo("_removed", Boolean.TRUE).greaterThanOrEqualTo("deletedDate", start).endGroup().endGroup().findAll();
        return allReminders;
    }

    /**
     * Same window as getRemindersInRange, narrowed to one drug; the int id is turned into a string
     * with String.valueOf, so 7 matches "7" but not "07".
     */
    public RealmResults<ReminderDO> getRemindersForDrugInRange(int drugId, double start, double end) {
        RealmResults<ReminderDO> allReminders = realm.where(ReminderDO.class).lessThan("_date", end).beginGroup().equalTo("_removed", Boolean.FALSE).or().beginGroup().equalTo("_removed", Boolean.TRUE).greaterThanOrEqualTo("deletedDate", start).endGroup().endGroup().equalTo("_drugId", String.valueOf(drugId)).findAll();
        return allReminders;
    }

    /**
     * Soft delete: deletedDate gets the current time in milliseconds, removed and toSend are set,
     * and the row is written back. The setters run inside the transaction so they also work on a
     * managed reminder, and getRemindersInRange uses deletedDate to keep it visible for windows
     * that begin before its removal.
     */
    public void removeReminder(ReminderDO r) {
        realm.beginTransaction();
        r.setDeletedDate((double) Calendar.getInstance().getTimeInMillis());
        r.setRemoved(true);
        r.setToSend(true);
        realm.copyToRealmOrUpdate(r);
        realm.commitTransaction();
    }

    /**
     * Reminders still flagged toSend, live; removeReminder sets this flag.
     */
    public RealmResults<ReminderDO> getUnsentReminders() {
        return realm.where(ReminderDO.class).equalTo("toSend", Boolean.TRUE).findAll();
    }

    /**
     * Inserts or overwrites the stored puff in its own transaction; a caller holding an open
     * transaction, as cleanDatabase does around its setters, must commit it before calling this.
     */
    public void upsertPuff(PuffsDO p) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(p);
        realm.commitTransaction();
    }

    /**
     * Unlike findPuffsByReminderInRange, both bounds are exclusive here and deleted puffs are left
     * out.
     */
    public RealmResults<PuffsDO> getPuffsForReminderInRange(String reminderId, double start, double end) {
        return realm.where(PuffsDO.class).greaterThan("_date", start).lessThan("_date", end).equalTo("_reminderId", reminderId).equalTo("_deleted", Boolean.FALSE).findAll();
    }

    /**
     * Unlike saveTimestamp, the id is left as given, so the object's own id decides whether a row
     * is inserted or overwritten.
     */
    public void saveTimestamps(TimestampsDO t) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(t);
        realm.commitTransaction();
    }

    /**
     * Active reminders only, copied out and then sorted with ReminderTimeComparator.
     */
    public List<ReminderDO> getAllReminders() {
        RealmResults<ReminderDO> activeReminders = realm.where(ReminderDO.class).equalTo("_removed", Boolean.FALSE).findAll();
        List<ReminderDO> allReminders = realm.copyFromRealm(activeReminders);
        Collections.sort(allReminders, new ReminderTimeComparator());
        return allReminders;
    }

    /**
     * Unlike getAllReminders(), removed reminders are included. The results are copies, sorted the
     * same way.
     */
    public List<ReminderDO> getAllReminders(String drugId) {
        List<ReminderDO> allReminders = realm.copyFromRealm(realm.where(ReminderDO.class).equalTo("_drugId", drugId).findAll());
        Collections.sort(allReminders, new ReminderTimeComparator());
        return allReminders;
    }

    /**
     * Keeps the reminders that are not removed and the puffs that are not deleted, in their order.
     */
    public <T> List<T> filterActive(List<T> items) {
        // Builds a new list and leaves the input untouched; an empty input gives an empty list.
        List<T> active = new ArrayList<>();
        for (T item : items) {
            // ReminderDO items are kept when getRemoved is false; PuffsDO items are kept unless
            // getDeleted is exactly TRUE, so a null flag counts as active; items of any other type
            // are always kept.
            if (item instanceof ReminderDO ? !((ReminderDO) item).getRemoved()
                    : !(item instanceof PuffsDO) || !Boolean.TRUE.equals(((PuffsDO) item).getDeleted())) {
                active.add(item);
            }
        }
        return active;
    }

    /**
     * Live active reminders for a drug id string, unsorted.
     */
    public RealmResults<ReminderDO> getRemindersForDrug(String drugId) {
        final RealmResults<ReminderDO> reminders = realm.where(ReminderDO.class).equalTo("_drugId", drugId).equalTo("_removed", Boolean.FALSE).findAll();
        return reminders;
    }

    /**
     * Active reminders for an int drug id, compared as its decimal string; copied out, then
     * sorted.
     */
    public List<ReminderDO> getRemindersForDrugId(int drugId) {
        RealmResults<ReminderDO> reminders = realm.where(ReminderDO.class).equalTo("_removed", Boolean.FALSE).equalTo("_drugId", String.valueOf(drugId)).findAll();
        List<ReminderDO> copiedReminders = realm.copyFromRealm(reminders);
        Collections.sort(copiedReminders, new ReminderTimeComparator());
        return copiedReminders;
    }

    /**
     * Every puff, deleted ones included, as live results.
     */
    public RealmResults<PuffsDO> getAllPuffs() {
        RealmResults<PuffsDO> allPuffs = realm.where(PuffsDO.class).findAll();
        return allPuffs;
    }

    /**
     * All automatic puffs, deleted ones included; rows with a null _manualAdd are not matched.
     */
    public RealmResults<PuffsDO> getAutoPuffs() {
        RealmResults<PuffsDO> puffs = realm.where(PuffsDO.class).equalTo("_manualAdd", Boolean.FALSE).findAll();
        return puffs;
    }

    /**
     * Declared as a List but returns the live results, newest first; the elements are managed and
     * the list itself cannot be modified.
     */
    public List<PuffsDO> getAutoPuffsForMac(String mac) {
        RealmResults<PuffsDO> puffs = realm.where(PuffsDO.class).equalTo("_manualAdd", Boolean.FALSE).equalTo("_mac", mac).sort("_date", Sort.DESCENDING).findAll();
        return puffs;
    }

    /**
     * Returns puffs that match one device reading by usage time, counter values and mac, as live
     * results. faUsageTime, faTime and counterStateFrom are compared exactly, while startTime and
     * endTime bound _date exclusively and apply only to puffs without a usage time. faTime is
     * tested against both _deviceCounterState and _counterState, and it is not part of the log
     * line.
     */
    public RealmResults<PuffsDO> findPuffsForCounter(double startTime, double endTime, String mac, double counterStateFrom, double faUsageTime, double faTime) {
        Log.d("puffapp", "Time start: " + startTime + " Time end: " + endTime + " mac: " + mac + " counter: " + counterStateFrom + " faUsageTime: " + faUsageTime);
        // Realm joins the conditions between or() calls with AND, giving five alternatives: same
        // usage time and mac with device state -1; same usage time and mac with device state equal
        // to faTime; same usage time, device state 0 and _counterState equal to faTime; no usage
        // time, automatic, inside the window, same mac and counter; the same again but with a null
        // mac.
        RealmResults<PuffsDO> possibleMultiplesOnCounter = realm.where(PuffsDO.class)
                .equalTo("_faUsageTime", faUsageTime).equalTo("_mac", mac).equalTo("_deviceCounterState", -1.0).or()
                .equalTo("_faUsageTime", faUsageTime).equalTo("_deviceCounterState", faTime).equalTo("_mac", mac).or()
                .isNotNull("_faUsageTime").equalTo("_deviceCounterState", 0.0).equalTo("_faUsageTime", faUsageTime).equalTo("_counterState", faTime).equalTo("_mac", mac).or()
                .isNull("_faUsageTime").greaterThan("_date", startTime).lessThan("_date", endTime).equalTo("_manualAdd", Boolean.FALSE).equalTo("_mac", mac).equalTo("_counterState", counterStateFrom).or().isNull("_faUsageTime")
                .greaterThan("_date", startTime).lessThan("_date", endTime).equalTo("_manualAdd", Boolean.FALSE).equalTo("_counterState", counterStateFrom)
                .isNull("_mac").findAll();
        return possibleMultiplesOnCounter;
    }

    // Upgrades the schema step by step, one version per block, until it is current.
    private static class EmptyMigration implements RealmMigration {
        /**
         * Sets the new EventDO removed column to false on one existing row; used as the transform
         * of the final schema step.
         */
        private static void setRemovedDefault(DynamicRealmObject object) {
            object.setBoolean("removed", false);
        }

        /**
         * Realm calls this when the file's stored version is below the configured one. Each block
         * handles exactly one version and then advances oldVersion, so a file falls through every
         * later block in order: a file at version 15 runs the blocks for 15 through 26 in one
         * call. newVersion is not read.
         */
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            // All changes go through the dynamic schema, because the typed model classes describe
            // only the newest layout and cannot read an older file.
            RealmSchema schema = realm.getSchema();

            // Version 0 had no reminder classes; this creates ReminderTime and Reminder, each
            // keyed by a long id, with Reminder holding a list link to ReminderTime.
            if (oldVersion == 0) {
                schema.create("ReminderTime")
                    .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("time", long.class);

                schema.create("Reminder")
                    .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("drugName", String.class)
                    .addRealmListField("times", schema.get("ReminderTime"))
                    .addField("vibration", boolean.class)
                    .addField("sound", boolean.class);

                // Advancing oldVersion lets the same call fall into the next block, which is how
                // one migration run covers several versions.
                oldVersion++;
            }

            // From here on each step assumes PuffsDO already exists in the file and changes it
            // through schema.get; this one adds a nullable Double with no transform, so existing
            // puffs hold null.
            if (oldVersion == 1) {
                schema.get("PuffsDO")
                    .addField("_weatherIcon", Double.class);

                oldVersion++;
            }

            // Adds the nullable _manualAdd flag and sets it to false on every existing puff, so
            // older puffs count as automatic in queries that test for false.
            if (oldVersion == 2) {
                schema.get("PuffsDO")
                    .addField("_manualAdd", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_manualAdd", false);
                        }
                    });

                oldVersion++;
            }

            // Existing puffs get _deleted false so they stay visible to every query that filters
            // on _deleted being false.
            if (oldVersion == 3) {
                schema.get("PuffsDO")
                    .addField("_deleted", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_deleted", false);
                        }
                    });

                oldVersion++;
            }

            // Creates ReminderDO keyed by _reminderId; toSend, _vibration, _sound and _removed use
            // primitive boolean and therefore cannot hold null.
            if (oldVersion == 4) {
                schema.create("ReminderDO")
                    .addField("_reminderId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("toSend", boolean.class)
                    .addField("_userId", String.class)
                    .addField("_drugId", String.class)
                    .addField("_date", Double.class)
                    .addField("_vibration", boolean.class)
                    .addField("_sound", boolean.class)
                    .addField("_drugName", String.class)
                    .addField("_removed", boolean.class)
                ;

                // The transforms in this step run on every existing puff; _longTermDrugId and
                // _reminderId are written as null, so older puffs carry no drug or reminder link
                // and fall into queries that test _reminderId for null.
                schema.get("PuffsDO")
                    .addField("_longTermDrugId", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("_longTermDrugId", null);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_reminderId", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("_reminderId", null);
                        }
                    });

                // Existing puffs get _longTermDrugCounts 0, _longTermDrugPosition -1, _taken true
                // and _reminderAddDate 0 from the transforms that follow.
                schema.get("PuffsDO")
                    .addField("_longTermDrugCounts", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_longTermDrugCounts", 0.0);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_longTermDrugPosition", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_longTermDrugPosition", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_taken", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_taken", true);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_reminderAddDate", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_reminderAddDate", 0);
                        }
                    });

                oldVersion++;
            }

            // Adds five nullable Double fields to PuffsDO and sets each one to -1 on every
            // existing puff.
            if (oldVersion == 5) {
                schema.get("PuffsDO")
                    .addField("_pm25", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_pm25", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_pm10", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_pm10", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_no2", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_no2", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_so2", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_so2", -1);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_o3", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_o3", -1);
                        }
                    });

                oldVersion++;
            }

            // Makes the ReminderDO primary key nullable; the guard skips the call when ReminderDO
            // is absent or _reminderId already accepts null.
            if (oldVersion == 6) {
                if(schema.get("ReminderDO") != null &&  !schema.get("ReminderDO").isNullable("_reminderId")) {
                    schema.get("ReminderDO").setNullable("_reminderId", true);
                }

                oldVersion++;
            }

            // Creates NewDrugDO keyed by the Integer _drugId, the key seedDrugs and
            // findNewDrugById rely on; later in this step ProfilesDO is created keyed by _userId,
            // with nullable Double, String and Boolean fields only.
            if (oldVersion == 7) {
                schema.create("NewDrugDO")
                    .addField("_drugId", Integer.class, FieldAttribute.PRIMARY_KEY)
                    .addField("_name", String.class)
                    .addField("_userId", String.class)
                    .addField("_type", Double.class)
                    .addField("_package", Double.class)
                    .addField("_doses", Double.class)
                    .addField("_drugType", Double.class)
                    .addField("_company", String.class)
                    .addField("_substance", String.class)
                    .addField("_option", String.class);

                schema.get("ReminderDO")
                    .addField("_actualState", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_actualState", 0);
                        }
                    });

                schema.get("ReminderDO")
                    .addField("_lastBottleChangeDate", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            // Every existing reminder gets the same value, the time at which this
                            // migration runs, in milliseconds; _actualState starts at 0 and
                            // _dosage at 1.
                            object.setDouble("_lastBottleChangeDate", (new Date()).getTime());
                        }
                    });

                schema.get("ReminderDO")
                    .addField("_dosage", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_dosage", 1);
                        }
                    });

                schema.create("ProfilesDO")
                    .addField("_userId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("_activities", Double.class)
                    .addField("_actualDrug", Double.class)
                    .addField("_animals", Double.class)
                    .addField("_birthdate", Double.class)
                    .addField("_grass", Double.class)
                    .addField("_mold", Double.class)
                    .addField("_pollution", Double.class)
                    .addField("_ragweed", Double.class)
                    .addField("_smoke", Double.class)
                    .addField("_termsAcceptanceDate", Double.class)
                    .addField("_perfume", Double.class)
                    .addField("_temperature", Double.class)
                    .addField("_foodAllergy", Double.class)
                    .addField("_tree", Double.class)
                    .addField("_dust", Double.class)
                    .addField("_stress", Double.class)
                    .addField("_lastBottleChangeDate", Double.class)
                    .addField("_actualState", Double.class)
                    .addField("_name", String.class)
                    .addField("_male", Boolean.class)
                    .addField("_surname", String.class)
                    .addField("_email", String.class)
                    .addField("_emailForFA", String.class)
                    .addField("_others", String.class);

                oldVersion++;
            }

            // Creates EventDO keyed by the String eventId; its removed field only arrives in step
            // 26.
            if (oldVersion == 8) {
                schema.create("EventDO")
                    .addField("eventId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("userId", String.class)
                    .addField("date", Double.class)
                    .addField("type", Double.class)
                    .addField("json", String.class)
                    .addField("toSend", Boolean.class)
                    .addField("title", String.class);

                oldVersion++;
            }

            // Steps 9 and 10 each add one nullable String to ProfilesDO with no transform, so
            // existing profiles hold null there.
            if (oldVersion == 9) {
                schema.get("ProfilesDO")
                    .addField("fcmToken", String.class);

                oldVersion++;
            }

            if (oldVersion == 10) {
                schema.get("ProfilesDO")
                    .addField("guardianNumber", String.class);

                oldVersion++;
            }

            // Step 11 adds _fullScreen as a primitive boolean set to true; step 12 drops it and
            // adds it again as a nullable Boolean.
            if (oldVersion == 11) {
                schema.get("ReminderDO")
                    .addField("_fullScreen", boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_fullScreen", true);
                        }
                    });

                oldVersion++;
            }

            // Re-adding the field turns it from required into nullable; the values are lost with
            // the removal, so the transform sets every existing reminder to true again.
            if (oldVersion == 12) {
                schema.get("ReminderDO")
                    .removeField("_fullScreen");

                schema.get("ReminderDO")
                    .addField("_fullScreen", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_fullScreen", true);
                        }
                    });

                oldVersion++;
            }

            // Creates TimestampsDO keyed by a long id, the key saveTimestamp fills from the
            // current time; its many fields are nullable apart from id and toSend.
            if (oldVersion == 13) {
                schema.create("TimestampsDO")
                    .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("toSend", boolean.class)
                    .addField("_userId", String.class)
                    .addField("_timestampId", String.class)
                    .addField("_airQuality", Double.class)
                    .addField("_date", Double.class)
                    .addField("_grass", Double.class)
                    .addField("_humidity", Double.class)
                    .addField("_latitude", Double.class)
                    .addField("_longitude", Double.class)
                    .addField("_mold", Double.class)
                    .addField("_pressure", Double.class)
                    .addField("_ragweed", Double.class)
                    .addField("_temp", Double.class)
                    .addField("_tree", Double.class)
                    .addField("_uv", Double.class)
                    .addField("_windDirections", Double.class)
                    .addField("_windSpeed", Double.class)
                    .addField("_counterState", Double.class)
                    .addField("_drugType", Double.class)
                    .addField("_weatherIcon", Double.class)
                    .addField("_longTermDrugId", String.class)
                    .addField("_reminderId", String.class)
                    .addField("_longTermDrugCounts", Double.class)
                    .addField("_longTermDrugPosition", Double.class)
                    .addField("_reminderAddDate", Double.class)
                    .addField("_deleted", Boolean.class)
                    .addField("_manualAdd", Boolean.class)
                    .addField("_taken", Boolean.class)
                    .addField("_pm25", Double.class)
                    .addField("_pm10", Double.class)
                    .addField("_o3", Double.class)
                    .addField("_no2", Double.class)
                    .addField("_so2", Double.class);

                // dateAdded 0 on existing puffs keeps them below the dateAdded threshold used by
                // the automatic-puff queries, so older puffs are never cleaned by cleanDatabase.
                schema.get("PuffsDO").addField("dateAdded", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("dateAdded", 0);
                        }
                    });

                schema.get("PuffsDO").addField("distanceFromAirQualityStation", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("distanceFromAirQualityStation", 0);
                        }
                    });

                oldVersion++;
            }

            // The distance field given to PuffsDO in step 13 is added to TimestampsDO here, again
            // set to 0 on existing rows.
            if (oldVersion == 14) {
                schema.get("TimestampsDO").addField("distanceFromAirQualityStation", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("distanceFromAirQualityStation", 0);
                        }
                    });

                oldVersion++;
            }

            // Adds nullable strings to PuffsDO, TimestampsDO and ProfilesDO; each transform writes
            // null, so every existing row holds null in them.
            if (oldVersion == 15) {
                schema.get("PuffsDO").addField("timezone", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("timezone", null);
                        }
                    });

                schema.get("TimestampsDO").addField("timezone", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("timezone", null);
                        }
                    });

                schema.get("ProfilesDO").addField("school", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("school", null);
                        }
                    });

                schema.get("ProfilesDO").addField("work", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("work", null);
                        }
                    });

                schema.get("ProfilesDO").addField("home", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("home", null);
                        }
                    });

                schema.get("ProfilesDO").addField("gym", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setString("gym", null);
                        }
                    });

                oldVersion++;
            }

            // _mac has no transform, so older puffs keep a null mac; the last condition group of
            // findPuffsForCounter matches such puffs through isNull on _mac.
            if (oldVersion == 16) {
                schema.get("ProfilesDO").addField("_actualStateRed", Double.class);

                schema.get("PuffsDO").addField("_mac", String.class);

                oldVersion++;
            }

            // The fields added to PuffsDO and TimestampsDO here have no transform, so existing
            // rows hold null; ReminderDO's timezone is written as null by the separate transform
            // call below.
            if (oldVersion == 17) {
                schema.get("PuffsDO").addField("_faTime", Integer.class);

                schema.get("TimestampsDO").addField("_lastTimeConnectionStateChanged", Double.class);
                schema.get("TimestampsDO").addField("_lastTimeAppStarted", Double.class);
                schema.get("TimestampsDO").addField("_connectionState", Integer.class);

                schema.get("ReminderDO").addField("timezone", String.class);
                // transform is called on the class in its own statement after addField; it still
                // visits every existing ReminderDO.
                schema.get("ReminderDO").transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject object) {
                        object.setString("timezone", null);
                    }
                });

                oldVersion++;
            }

            // _faUsageTime starts null on older puffs; groupPuffsByUsageTime puts such puffs into
            // its null bucket, and cleanDatabase treats that bucket as having no existing puffs.
            if (oldVersion == 18) {
                schema.get("PuffsDO").addField("_faUsageTime", Double.class);

                oldVersion++;
            }

            // Existing puffs get _deviceCounterState 0, not null, so they are never among the
            // null-state candidates of cleanDatabase; the third condition group of
            // findPuffsForCounter tests for this 0.
            if (oldVersion == 19) {
                schema.get("PuffsDO").addField("_deviceCounterState", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_deviceCounterState", 0);
                        }
                    });

                oldVersion++;
            }

            // Version 20 needs no schema change; the block only advances oldVersion so step 21
            // runs.
            if (oldVersion == 20) {
                oldVersion++;
            }

            // deletedDate starts at -1 on existing reminders; removeReminder later writes the real
            // removal time.
            if (oldVersion == 21) {
                schema.get("ReminderDO").addField("deletedDate", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("deletedDate", -1);
                        }
                    });

                // Creates ConnectionEventDO keyed by the String eventId, which is why
                // saveConnectionEvent fills a UUID before storing; startDate and endDate are
                // required longs, and findLatestConnectionEvent tests endDate against 0.
                schema.create("ConnectionEventDO")
                    .addField("eventId", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("toSend", boolean.class)
                    .addField("state", int.class)
                    .addField("problemType", int.class)
                    .addField("startDate", long.class)
                    .addField("endDate", long.class)
                    .addField("date", String.class)
                    .addField("userId", String.class)
                    .addField("ios", int.class)
                    .addField("mac", String.class)
                ;

                oldVersion++;
            }

            // silent starts false on every existing reminder.
            if (oldVersion == 22) {
                schema.get("ReminderDO").addField("silent", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("silent", false);
                        }
                    });

                oldVersion++;
            }

            // addField and transform are chained twice on the same class; each transform runs
            // right after its own field is added, setting it to 0.
            if (oldVersion == 23) {
                schema.get("PuffsDO")
                    .addField("_altitude", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_altitude", 0);
                        }
                    })
                    .addField("_speed", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_speed", 0);
                        }
                    });

                oldVersion++;
            }

            // Same two fields and defaults as step 23, now for TimestampsDO.
            if (oldVersion == 24) {
                schema.get("TimestampsDO")
                    .addField("_altitude", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_altitude", 0);
                        }
                    })
                    .addField("_speed", Double.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setDouble("_speed", 0);
                        }
                    });

                oldVersion++;
            }

            // Adds _WiFiOn to both TimestampsDO and PuffsDO, false on every existing row.
            if (oldVersion == 25) {
                schema.get("TimestampsDO")
                    .addField("_WiFiOn", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_WiFiOn", false);
                        }
                    });

                schema.get("PuffsDO")
                    .addField("_WiFiOn", Boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            object.setBoolean("_WiFiOn", false);
                        }
                    });

                oldVersion++;
            }

            // Last step, reached by every upgrade. It does not advance oldVersion because nothing
            // follows; a new step needs this block to advance it, a new block for 27, and the
            // schema version in createRealmConfig raised to match.
            if (oldVersion == 26) {
                schema.get("EventDO").addField("removed", Boolean.class)
                    .transform(EmptyMigration::setRemovedDefault);
            }


        }

        /**
         * Realm compares configurations, migration included, when a file is opened more than once;
         * any two instances of this class count as equal, so configurations built with fresh
         * migration objects still match.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof EmptyMigration;
        }

        /**
         * A constant hash keeps hashCode consistent with equals, which treats every instance as
         * equal.
         */
        @Override
        public int hashCode() {
            return 42;
        }
    }
}
