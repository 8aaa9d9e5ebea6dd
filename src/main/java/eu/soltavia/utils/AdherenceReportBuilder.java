/*
 * Turns a list of puff timeline entries into an adherence report for a date range split into
 * numSlots day slots. buildReport first counts days with no reminder-free puffs, then walks the
 * entries once. Puffs without a reminder id become day or night dose events grouped per slot and
 * raise slot alerts, while reminder-linked puffs fill one DrugAdherence per long-term drug id.
 * Afterwards it averages the per-drug rates from getAdherenceRate, scores seven-slot reports with
 * classifyWeek and gathers each DoseGroup's alerts.
 */
package eu.soltavia.utils;

import android.content.Context;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.R;
import eu.soltavia.entities.DateRange;

import app.data.DatabaseMigrations;

import report.Alert;
import report.DoseEvent;
import report.DoseGroup;
import report.PuffInfo;

import helpers.ResourceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AdherenceReportBuilder {

    /**
     * A one-slot report keeps one takenPerSlot entry per scheduled dose position and leaves
     * expectedPerSlot null; a multi-slot report gives both arrays one entry per day slot.
     */
    public static class DrugAdherence {
        public int[] takenPerSlot; // 1 = taken, -1 = missed, or taken count per slot
        public int[] expectedPerSlot; // 0 = none, 1+ = expected
        public int takenCount;
        public int totalCount;
        public int iconResId;
        public String drugName;

        public DrugAdherence() {
        }

        /**
         * Averages a per-slot score over every slot, empty ones included. For one day a taken slot
         * scores 1 and a missed or unset slot scores 0, so [1,-1,0] gives 1/3. For several days,
         * slots expecting nothing score 0 but stay in the divisor, and partial intake scores
         * taken/expected, so taken [2,1,0] with expected [2,2,0] gives (1 + 0.5 + 0)/3 = 0.5. An
         * empty array returns 0.
         */
        public double getAdherenceRate() {
            double adherence = 0;
            for (int i = 0; i < takenPerSlot.length; i++) {
                int taken = takenPerSlot[i];
                if (expectedPerSlot == null) {
                    //handles for 1 day
                    if (taken != 0) {
                        adherence += taken == -1 ? 0 : 1;
                    }
                } else {
                    //handles multiple days
                    int expected = expectedPerSlot[i];
                    if (expected == 0) continue;
                    if (taken >= expected) {
                        adherence += 1;
                    } else if (taken > 0) {
                        adherence += (double) taken / expected;
                    } else if (taken == -1) {
                        adherence += 0;
                    } else {
                        adherence += 0;
                    }
                }

            }
            return takenPerSlot.length == 0 ? 0 : adherence / takenPerSlot.length;
        }
        public DrugAdherence(boolean taken) {
            this.takenCount = taken ? 1 : 0;
            this.totalCount = 1;
        }
    }

    /**
     * Scores a week from its day and night dose counts.
     * Returns 0 when there are no doses at all; 5 when more than 3 nights have doses
     * or a single day has more than 3 doses.
     */
    private int classifyWeek(int[] daySlots, int[] nightSlots) {

        // Returns a score from 0 to 5; the night branch reads indexes 0 to 6, which buildReport
        // guarantees by calling this only for seven slots.
        int totalDayDoses   = 0;
        int totalNightDoses = 0;

        for (int d = 0; d < daySlots.length; d++){
            totalDayDoses += daySlots[d];
        }
        for (int n = 0; n < nightSlots.length; n++){
            totalNightDoses += nightSlots[n];
        }
        if(totalDayDoses + totalNightDoses == 0){
            // no doses at all
            return 0;

        }
        else{
            // With no night doses, at most two day doses score 1 and more score 2.
            if(totalNightDoses == 0){
                if(totalDayDoses <= 2){
                    //low usage
                    return 1;
                }
                else{
                    return 2;
                }
            }
            else{
                int[] total = new int[7];

                //inits
                int peakDailyLoad       = 0;
                int totalDaysMoreDoses  = 0;
                int totalDaysNotEmpty   = 0;

                //classifying days
                for(int d = 0; d < 7; d++){

                    if(nightSlots[d] > 0){
                        totalDaysMoreDoses++;
                    }
                    // A day is not empty when it has any day or night dose.
                    if(daySlots[d] + nightSlots[d] > 0){
                        totalDaysNotEmpty++;
                    }
                    total[d] = nightSlots[d] + daySlots[d];

                    if(daySlots[d] + nightSlots[d] > peakDailyLoad){
                        peakDailyLoad = daySlots[d] + nightSlots[d];
                    }

                }
                // Reached only when there is a night dose: more than three nights with doses, or
                // one day totalling over 3, scores 5; otherwise it is 4 if no day is empty and 3
                // if some day is. Night counts [1,0,0,0,0,0,0] plus one day dose each day give a
                // peak of 2 and seven non-empty days, so the score is 4.
                if(totalDaysMoreDoses > 3 || peakDailyLoad > 3){
                    return 5;
                }

                if(totalDaysNotEmpty == 7){
                    return 4;
                }
                else{
                    return 3;
                }
            }
        }
    }

    /**
     * takenDoses mixes reminder-free puff counts with every drug's taken count; the slot arrays
     * and doseGroups have numSlots entries.
     */
    public class AdherenceReport {
        public HashMap<String, DrugAdherence> drugStats = new HashMap<>();
        public double totalPuffs = 0;
        public int days = 0;
        public double averageAdherence = 0;
        // missed days => no puffs at all this date
        public int missedDays = 0;
        public int takenDoses = 0;
        public int nightPuffs = 0;
        public int dayPuffs = 0;
        public int weeklyScore;
        public ArrayList<Alert> alerts = new ArrayList<>();
        public int[] nightSlots;
        public int[] daySlots;
        public int totalNightDoses;
        public int totalDayDoses;
        public DoseGroup[] doseGroups;

    }

    /**
     * Entries must come in ascending date order: the slot index only moves forward, so an earlier
     * puff listed after a later one lands in the current slot.
     */
    public synchronized AdherenceReport buildReport(Context context, ArrayList<PuffTimelineEntry> entries, DateRange range, int numSlots, HashMap<String,ReminderDO> reminders){
        AdherenceReport report = new AdherenceReport();
        PuffSlotCounter puffSlotCounter = new PuffSlotCounter();
        if(numSlots == 1){
            report.days = 1;

        }
        else{
            Date d = DateRangeUtils.startOfDay(range.start);
            Date d2 = DateRangeUtils.endOfPreviousDay(range.start);
            Date d3 = DateRangeUtils.startOfDay(range.end);

            // Counts each day from the start day up to, but not including, the end day; a day with
            // no reminder-free puff between the previous day's end mark and the next midnight
            // counts as missed.
            while(d.before(d3)){
                int count = 0;
                for(PuffTimelineEntry e : entries){
                    if(e.getPuff() != null){
                        PuffsDO p = e.getPuff();
                        Date date = new Date(Math.round(p.getDate()));
                        if(p.getReminderId() == null && date.before(DateRangeUtils.addDays(d, 1)) && date.after(d2)) count++;
                    }
                }
                if(count == 0) report.missedDays++;
                report.days++;
                d2 = DateRangeUtils.addDays(d2, 1);
                d = DateRangeUtils.addDays(d, 1);
            }
        }
        // Closed in the finally block, so it is released on every exit below.
        DatabaseMigrations mS = new DatabaseMigrations();
        try {
        io.realm.g1_2<NewDrugDO> drugDOS = mS.getAllNewDrugs();
        HashMap<String, NewDrugDO> drugDOHashMap = new HashMap<>();
        for(NewDrugDO p : drugDOS){
            drugDOHashMap.put(String.valueOf(p.getDrugId()), p);
        }

        int dn = 0;
        // Slot 0 closes at the midnight after range.start and each later slot closes one day
        // further on; puffs past the start of day numSlots are skipped.
        Date start = DateRangeUtils.startOfDay(DateRangeUtils.addDays(range.start, 1));
        Date end = DateRangeUtils.startOfDay(DateRangeUtils.addDays(range.start, numSlots));
        report.nightSlots = new int[numSlots];
        report.daySlots = new int[numSlots];
        report.doseGroups = new DoseGroup[numSlots];
        Date currentEvent = null;
        DoseGroup d = null;
        DoseEvent e = null;
        for(PuffTimelineEntry entry : entries){
            if(entry.getPuff() == null) continue;
            PuffsDO p = entry.getPuff();
            Date date = new Date(Math.round(p.getDate()));
            if(date.after(end)){
                continue;
            }
            // Closes every slot the puff has passed, storing that slot's group (possibly null) and
            // clearing the event, so no dose event spans two days.
            while(date.after(start)){
                report.doseGroups[dn++] = d;
                d = null;
                currentEvent = null;
                e = null;
                start = DateRangeUtils.addDays(start, 1);
            }

            if(p.getReminderId() == null){
                if(d == null) d = new DoseGroup();
                report.totalPuffs++;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                // A puff opens a new dose event when none is open or when it comes more than 4
                // hours (14,400,000 ms) after the event began; the event counts once, as night if
                // it starts before 06:00.
                if(currentEvent == null || calendar.getTime().after(new Date(currentEvent.getTime() + 4 * 60 * 60 * 1000))){
                    e = new DoseEvent();
                    currentEvent = calendar.getTime();
                    if(calendar.get(Calendar.HOUR_OF_DAY) >=0 && calendar.get(Calendar.HOUR_OF_DAY) < 6){
                        report.nightSlots[dn]++;
                        report.totalNightDoses++;
                        e.isDay =false;
                        d.nightEvents.add(e);
                    }
                    else{
                        report.daySlots[dn]++;
                        report.totalDayDoses++;
                        e.isDay =true;
                        d.dayEvents.add(e);
                    }

                }
                // Each puff is classified by its own hour, so puffs at 05:30 and 07:00 make one
                // night event but add one night puff and one day puff.
                if(calendar.get(Calendar.HOUR_OF_DAY) >=0 && calendar.get(Calendar.HOUR_OF_DAY) < 6){
                    report.nightPuffs++;
                }
                else{
                    report.dayPuffs++;
                }
                e.puffs.add(new PuffInfo(p));

                // Indexes 0 to 13 of the counter result are read. Each index with a count of 2 or
                // more adds alert 6 with that slot's name plus flag-based alerts: 10 and 11 for
                // indexes 12 and 13, and 12 and 13 for the rest.
                int[] arr = puffSlotCounter.countSlots(p);
                for(int i = 0; i < 14; i++){
                    if(arr[i] >= 2) report.alerts.add(new Alert(context, 6, ResourceHelper.getSlotName(i, context)));
                    if(i == 12 || i == 13){
                        if(arr[i] >= 2) {
                            if(new PuffInfo(p).primaryFlag) report.alerts.add(new Alert(context, 10));
                            if(new PuffInfo(p).secondaryFlag) report.alerts.add(new Alert(context, 11));

                        }
                    }
                    if(i < 12){
                        if(arr[i] >= 2) {
                            if(new PuffInfo(p).primaryFlag) report.alerts.add(new Alert(context, 12));
                            if(new PuffInfo(p).secondaryFlag) report.alerts.add(new Alert(context, 13));

                        }
                    }

                }
                // The drugs' taken counts are added to this same field after the loop.
                report.takenDoses++;
                continue;
            }

            DrugAdherence drugAdherence;
            try {
                // Reminder-linked puffs are keyed by long-term drug id; a known id updates its
                // entry and ends this puff's handling.
                String id = p.getLongTermDrugId();
                drugAdherence = report.drugStats.get(id);
                if (drugAdherence != null) {
                    if (numSlots != 1) {
                        //keep the highest expected count of the slot
                        if (drugAdherence.expectedPerSlot[dn] < (int) Math.round(p.getLongTermDrugCounts())) {
                            drugAdherence.expectedPerSlot[dn] = (int) Math.round(p.getLongTermDrugCounts());
                        }
                        // Taken puffs add up per slot, so two taken puffs against an expected 3
                        // score 2/3 in getAdherenceRate.
                        drugAdherence.takenPerSlot[dn] += p.getTaken() ? 1 : 0;
                    } else {
                        //grow the slots when the dose count increases
                        if (drugAdherence.takenPerSlot.length < p.getLongTermDrugCounts()) {
                            int[] mew = new int[(int) Math.round(p.getLongTermDrugCounts())];
                            System.arraycopy(drugAdherence.takenPerSlot, 0, mew, 0, drugAdherence.takenPerSlot.length);
                            drugAdherence.takenPerSlot = mew;
                        }
                        if (drugAdherence.takenPerSlot.length > p.getLongTermDrugCounts()) {
                            // When the array is longer than this puff's count, the position counts
                            // from the end: length 4, count 2 and position 0 give diff 1 and index
                            // 2.
                            int diff = (int) Math.round(p.getLongTermDrugCounts() - (p.getLongTermDrugPosition() + 1));
                            drugAdherence.takenPerSlot[drugAdherence.takenPerSlot.length - 1 - diff] = p.getTaken() ? 1 : -1;
                        } else {
                            drugAdherence.takenPerSlot[(int) Math.round(p.getLongTermDrugPosition())] = p.getTaken() ? 1 : -1;
                        }
                    }
                    drugAdherence.totalCount++;
                    if (p.getTaken()) {
                        drugAdherence.takenCount++;
                    }
                    continue;
                }
                // First puff for this drug; an out-of-range index while creating or updating the
                // entry drops the puff.
                drugAdherence = new DrugAdherence(p.getTaken());

                if (numSlots == 1) {
                    //no expected counts for a single day
                    drugAdherence.takenPerSlot = new int[(int) Math.round(p.getLongTermDrugCounts())];
                } else {
                    drugAdherence.takenPerSlot = new int[numSlots];
                    drugAdherence.expectedPerSlot = new int[numSlots];
                }
            } catch (ArrayIndexOutOfBoundsException o) {
                continue;
            }

            // Any exception here leaves the entry unstored, so the drug's next puff creates it
            // afresh.
            try {
                if (numSlots == 1) {
                    drugAdherence.takenPerSlot[(int) Math.round(p.getLongTermDrugPosition())] = p.getTaken() ? 1 : -1;
                } else {
                    drugAdherence.takenPerSlot[dn] += p.getTaken() ? 1 : 0;
                    drugAdherence.expectedPerSlot[dn] = (int) Math.round(p.getLongTermDrugCounts());
                }


                // An unmatched reminder leaves drugName null and iconResId 0; a reminder whose
                // drug is not in the drug table gets the default icon.
                if (reminders.get(p.getReminderId()) != null) {
                    drugAdherence.drugName = reminders.get(p.getReminderId()).getDrugName();
                    if (drugDOHashMap.containsKey(reminders.get(p.getReminderId()).getDrugId())) {
                        drugAdherence.iconResId = drugDOHashMap.get(reminders.get(p.getReminderId()).getDrugId()).getResourceForDrugIcon();
                    } else {
                        drugAdherence.iconResId = R.drawable.ic_medication_1;
                    }
                }
                report.drugStats.put(p.getLongTermDrugId(), drugAdherence);
            }catch(Exception o){}
        }
        // Stores the group still open when the entries run out.
        report.doseGroups[dn] = d;
        for(String s : report.drugStats.keySet()){
            // Alert 9 for a drug rated below 0.7 is raised only when some reminder-free dose event
            // exists.
            if(report.totalDayDoses > 0 || report.totalNightDoses > 0)
                if(report.drugStats.get(s).getAdherenceRate() < 0.7) report.alerts.add(new Alert(context, 9, report.drugStats.get(s).drugName));
            report.averageAdherence += report.drugStats.get(s).getAdherenceRate();
            report.takenDoses += report.drugStats.get(s).takenCount;
        }
        // Other slot counts leave weeklyScore at 0.
        if(numSlots == 7){
            report.weeklyScore = classifyWeek(report.daySlots, report.nightSlots);
        }
        // With no drugs the average stays 0.
        if(!report.drugStats.isEmpty()) report.averageAdherence /= report.drugStats.size();
        // Alerts 15 and 16 are added once, after the group alerts.
        for(DoseGroup h : report.doseGroups){
            // Slots with no reminder-free puff hold null.
            if(h == null) continue;
            h.computeAlerts(context);
            report.alerts.addAll(h.alerts);
        }
        // Equal day and night event counts add neither alert.
        if(report.totalDayDoses > report.totalNightDoses) report.alerts.add(new Alert(context, 16));
        if(report.totalDayDoses < report.totalNightDoses) report.alerts.add(new Alert(context, 15));
        return report;
        } finally {
            mS.close();
        }
    }

}
