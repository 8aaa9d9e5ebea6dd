package app.data;

import android.util.Log;

import com.amazonaws.models.nosql.ConnectionEventDO;
import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.amazonaws.models.nosql.TimestampsDO;
import eu.soltavia.utils.ReminderTimeComparator;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DatabaseMigrations {
    public Realm realm;

    public void deleteNonManualPuffs() {
        realm.y0(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                RealmResults<PuffsDO> puffsToDelete =
                        r.where(PuffsDO.class).g("_manualAdd", Boolean.FALSE).m();
                // Runs on the r passed to execute, not on the realm field.
                puffsToDelete.b();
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
        Log.d("puffapp", "Database cleaning");
        RealmResults<PuffsDO> allAutoPuffs = findAutomaticPuffsDistinctByDevice();
        List<PuffsDO> failedAutoPuffs = new ArrayList<>();
        for (PuffsDO p : allAutoPuffs) {
            // The difference is in milliseconds: 1800000 ms is 30 minutes, and exactly 30 minutes
            // counts as failed.
            if (p.getDateAdded() - p.getDate() >= 1800000)
                failedAutoPuffs.add(p);
        }
        List<PuffsDO> puffsToDelete = new ArrayList<>();
        List<PuffsDO> puffsToKeep = new ArrayList<>();
        Map<Double, List<PuffsDO>> failedAutoGroupedPuffs = groupPuffsByUsageTime(failedAutoPuffs);
        for (List<PuffsDO> puffsSameUsageTime : failedAutoGroupedPuffs.values()) {
            Collections.sort(puffsSameUsageTime, new Comparator<PuffsDO>() {
                @Override
                public int compare(PuffsDO t, PuffsDO t1) {
                    return t.getFaTime().compareTo(t1.getFaTime());
                }
            });
            // After the ascending sort the first entry has the lowest faTime; the list is never
            // empty because each group is built from at least one puff.
            Integer correctFaTime = puffsSameUsageTime.get(0).getFaTime();
            // Every puff sharing the lowest faTime is kept, so ties leave more than one kept puff
            // in a group.
            for (PuffsDO p1 : puffsSameUsageTime) {
                if (!p1.getFaTime().equals(correctFaTime))
                    puffsToDelete.add(p1);
                else
                    puffsToKeep.add(p1);
            }
        }
        Map<Double, List<PuffsDO>> puffsToSaveGrouped = groupPuffsByUsageTime(puffsToKeep);
        List<PuffsDO> puffsToReplace = new ArrayList<>();
        for (List<PuffsDO> g : puffsToSaveGrouped.values()) {
            // All puffs in a group share one usage time, so the first one stands for the whole
            // group.
            RealmResults<PuffsDO> existingPuffs = findAutomaticPuffsAtUsageTime(g.get(0).getFaUsageTime());
            if (existingPuffs == null || existingPuffs.isEmpty())
                puffsToReplace.addAll(g);
            else if (existingPuffs.size() < g.size()) {
                // Example: 5 kept puffs and 2 existing ones leave 3 to reset and the last 2 to
                // delete.
                int i=0;
                for (i = 0; i<g.size()-existingPuffs.size(); i++) //puffs missing from the database are kept with a reset counter state
                    puffsToReplace.add(g.get(i));
                // Starts where the first loop stopped, so every puff in the group lands in exactly
                // one list.
                for (int j = i; j< g.size(); j++) //the remaining puffs are deleted
                    puffsToDelete.add(g.get(j));
            }
            else //enough puffs already exist at this usage time, so all of these are deleted
                puffsToDelete.addAll(g);
        }
        // Each puff's flags are committed before savePuff2 is called, because savePuff2 opens its
        // own transaction and Realm does not allow a second beginTransaction while one is open.
        for (PuffsDO p : puffsToDelete) {
            realm.beginTransaction();
            p.setDeleted(true);
            p.setSysRemoved(true);
            p.setToSend(true);
            realm.commitTransaction();
            savePuff2(p);
        }
        // Puffs kept for replacement get a counter state of -1 in place of their device value.
        for (PuffsDO p : puffsToReplace) {
            realm.beginTransaction();
            p.setDeviceCounterState(-1d);
            p.setToSend(true);
            realm.commitTransaction();
            savePuff2(p);
        }
    }

    public void normalizeCounterStates() {
        RealmResults<PuffsDO> unnormalizedCounterPuffs = realm.where(PuffsDO.class).p("_deviceCounterState", 65409.0).g("_deleted", Boolean.FALSE).m();
        for (PuffsDO up : unnormalizedCounterPuffs) {
            // Bands are tested from the highest threshold down, so a value only ever takes the
            // largest band it exceeds; reordering them would send high values to a lower band.
            // Values of 130945 or less keep the default offset, e.g. 65500 + 256 - 65536 = 220,
            // while 131000 falls in the lowest band: 131000 + 512 - 131072 = 440.
            double normalizedCounterState = up.getDeviceCounterState() + 256d - 65536d;
                if (up.getDeviceCounterState() > 458625)
                    normalizedCounterState = up.getDeviceCounterState() + 2048 - 458752;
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

            realm.beginTransaction();
            // If any puff already holds the normalized value, this one is flagged deleted instead
            // of producing a duplicate counter state.
            if (!realm.where(PuffsDO.class).h("_deviceCounterState", normalizedCounterState).m().isEmpty())
                up.setDeleted(true);
            else
                up.setDeviceCounterState(normalizedCounterState);
            // Set in both branches, so deleted and renumbered puffs are both marked to send.
            up.setToSend(true);
            realm.commitTransaction();
        }
    }

    public void deleteEvent(EventDO e) {
        realm.beginTransaction();
        realm.where(EventDO.class).k("eventId", e.getEventId()).m().b();
        realm.commitTransaction();
    }

    public RealmResults<ConnectionEventDO> getUnsentConnectionEvents() {
        return realm.where(ConnectionEventDO.class).g("toSend", Boolean.TRUE).m();
    }

    public void saveConnectionEvent(ConnectionEventDO c) {
        realm.beginTransaction();
        // Both null and empty ids get a fresh UUID, before the object is handed to t0.
        if (c.getEventId() == null || c.getEventId().isEmpty())
            c.setEventId(UUID.randomUUID().toString());
        realm.t0(c);
        realm.commitTransaction();
    }

    public List<ConnectionEventDO> getConnectionEventsForMac(String mac) {
        final RealmResults<ConnectionEventDO> events = realm.where(ConnectionEventDO.class).k("mac", mac).m()
                .sort("startDate", Sort.DESCENDING);
        return realm.p0(events);
    }

    public void saveReminder(ReminderDO r) {
        realm.beginTransaction();
        // Only a null id is replaced here; an empty string id is kept as it is.
        if (r.getReminderId() == null)
            r.setReminderId(UUID.randomUUID().toString());
        realm.t0(r);
        realm.commitTransaction();
    }

    public RealmResults<NewDrugDO> getAllNewDrugs() {
        return realm.where(NewDrugDO.class).m();
    }

    public void saveProfile(ProfilesDO p) {
        realm.beginTransaction();
        realm.t0(p);
        realm.commitTransaction();
    }

    public RealmResults<ReminderDO> getRemindersInRange(double start, double end) {
        RealmResults<ReminderDO> allReminders = realm.where(ReminderDO.class).w("_date", end).a().g("_removed", Boolean.FALSE).y().a().g("_removed", Boolean.TRUE).q("deletedDate", start).e().e().m();
        return allReminders;
    }

    public RealmResults<ReminderDO> getRemindersForDrugInRange(int drugId, double start, double end) {
        RealmResults<ReminderDO> allReminders = realm.where(ReminderDO.class).w("_date", end).a().g("_removed", Boolean.FALSE).y().a().g("_removed", Boolean.TRUE).q("deletedDate", start).e().e().k("_drugId", String.valueOf(drugId)).m();
        return allReminders;
    }

    public void removeReminder(ReminderDO r) {
        realm.beginTransaction();
        // The removal time is stored as epoch milliseconds in a double, the same type as the start
        // and end bounds the range queries take.
        r.setDeletedDate((double) Calendar.getInstance().getTimeInMillis());
        // Reminders are flagged removed, not erased, and marked to send.
        r.setRemoved(true);
        r.setToSend(true);
        realm.t0(r);
        realm.commitTransaction();
    }

    public RealmResults<ReminderDO> getUnsentReminders() {
        return realm.where(ReminderDO.class).g("toSend", Boolean.TRUE).m();
    }

    public void savePuff2(PuffsDO p) {
        realm.beginTransaction();
        realm.t0(p);
        realm.commitTransaction();
    }

    public RealmResults<PuffsDO> getPuffsForReminderInRange(String reminderId, double start, double end) {
        return realm.where(PuffsDO.class).p("_date", start).w("_date", end).k("_reminderId", reminderId).g("_deleted", Boolean.FALSE).m();
    }

    public void saveTimestamps(TimestampsDO t) {
        realm.beginTransaction();
        realm.t0(t);
        realm.commitTransaction();
    }

    public List<ReminderDO> getAllReminders() {
        RealmResults<ReminderDO> rdo = realm.where(ReminderDO.class).g("_removed", Boolean.FALSE).m();
        List<ReminderDO> allReminders = realm.p0(rdo);
        Collections.sort(allReminders, new ReminderTimeComparator());
        return allReminders;
    }

    public RealmResults<ReminderDO> getRemindersForDrug(String drugId) {
        final RealmResults<ReminderDO> reminders = realm.where(ReminderDO.class).k("_drugId", drugId).g("_removed", Boolean.FALSE).m();
        return reminders;
    }

    public List<ReminderDO> getRemindersForDrugId(int drugId) {
        RealmResults<ReminderDO> reminders = realm.where(ReminderDO.class).g("_removed", Boolean.FALSE).k("_drugId", String.valueOf(drugId)).m();
        List<ReminderDO> copiedReminders = realm.p0(reminders);
        Collections.sort(copiedReminders, new ReminderTimeComparator());
        return copiedReminders;
    }

    public RealmResults<PuffsDO> getAllPuffs() {
        RealmResults<PuffsDO> allPuffs = realm.where(PuffsDO.class).m();
        return allPuffs;
    }

    public RealmResults<PuffsDO> getAutoPuffs() {
        RealmResults<PuffsDO> puffs = realm.where(PuffsDO.class).g("_manualAdd", Boolean.FALSE).m();
        return puffs;
    }

    public List<PuffsDO> getAutoPuffsForMac(String mac) {
        RealmResults<PuffsDO> puffs = realm.where(PuffsDO.class).g("_manualAdd", Boolean.FALSE).k("_mac", mac).A("_date", Sort.DESCENDING).m();
        return puffs;
    }

    public RealmResults<PuffsDO> findPuffsForCounter(double startTime, double endTime, String mac, double counterStateFrom, double faUsageTime, double faTime) {
        Log.d("puffapp", "Time start: " + startTime + " Time end: " + endTime + " mac: " + mac + " counter: " + counterStateFrom + " faUsageTime: " + faUsageTime);
        RealmResults<PuffsDO> possibleMultiplesOnCounter = realm.where(PuffsDO.class)
                .h("_faUsageTime", faUsageTime).k("_mac", mac).h("_deviceCounterState", -1.0).y()
                .h("_faUsageTime", faUsageTime).h("_deviceCounterState", faTime).k("_mac", mac).y()
                .t("_faUsageTime").h("_deviceCounterState", 0.0).h("_faUsageTime", faUsageTime).h("_counterState", faTime).k("_mac", mac).y()
                .u("_faUsageTime").p("_date", startTime).w("_date", endTime).g("_manualAdd", Boolean.FALSE).k("_mac", mac).h("_counterState", counterStateFrom).y().u("_faUsageTime")
                .p("_date", startTime).w("_date", endTime).g("_manualAdd", Boolean.FALSE).h("_counterState", counterStateFrom)
                .u("_mac").m();
        return possibleMultiplesOnCounter;
    }
}
