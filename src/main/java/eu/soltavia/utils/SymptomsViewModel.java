/*
 * Backs a screen that records or edits one symptoms entry: a date-time and a chosen subset of a
 * fixed symptom list read from a string array resource. load must run first. It posts an empty
 * selection and the current time for a new entry, or in edit mode the symptoms and date parsed
 * from two JSON strings. The setters then change the selection, date and time. save wraps the
 * state in an EventDO holding a SymptomsRecord as JSON and passes it to DataSyncManager on a
 * worker thread; the sync callback stores the event locally, broadcasts a change note and reports
 * through ResultCallback.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.models.nosql.EventDO;
import com.google.gson.Gson;

import eu.soltavia.MainApplication;
import eu.soltavia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import app.data.DatabaseMigrations;
import app.data.DataSyncManager;

public class SymptomsViewModel extends androidx.lifecycle.AndroidViewModel {

    /**
     * Selects both the load path and the save path; in edit mode the two JSON strings must be
     * present and parseable.
     */
    private final boolean editMode;
    private final String savedSymptomsJson;
    private final String eventJson;

    /**
     * Every symptom in resource order, where a symptom's id is its list index; setSelectedSymptoms
     * relies on this when it maps ids back with get.
     */
    private final List<Symptom> symptomList;

    private final MutableLiveData<Calendar> dateLiveData;

    private final MutableLiveData<List<Symptom>> symptomsLiveData;

    private final Gson gson;

    public SymptomsViewModel(Application application,
                             boolean editMode,
                             String savedSymptomsJson,
                             String eventJson) {
        super(application);
        this.dateLiveData = new MutableLiveData<>();
        this.symptomsLiveData = new MutableLiveData<>();
        this.editMode = editMode;
        this.savedSymptomsJson = savedSymptomsJson;
        this.eventJson = eventJson;
        this.gson = new Gson();
        String[] options = getApplication().getResources().getStringArray(R.array.symptoms_list);
        // Ids are array positions: a resource array of three strings yields ids 0, 1 and 2.
        this.symptomList = IntStream.range(0, options.length)
                .mapToObj(i -> SymptomsViewModel.createSymptom(options, i))
                .collect(Collectors.toList());
    }

    public LiveData<List<Symptom>> getSymptoms() {
        return this.symptomsLiveData;
    }

    public LiveData<Calendar> getDate() {
        return this.dateLiveData;
    }

    /**
     * The record's symptom list must be non-null, as contains is called on it directly.
     */
    public static boolean isSymptomSaved(SymptomsRecord filter,
                                         Symptom symptom) {
        return containsSymptom(filter, symptom);
    }

    public void load() {
        // postValue delivers on the main thread later, so a setter called right after load can
        // still see null from getValue and return without effect.
        if(!editMode) {
            this.symptomsLiveData.postValue(Collections.emptyList());
            this.dateLiveData.postValue(Calendar.getInstance());
        } else {
            // In edit mode both strings must parse, and the filter must hold at least one date
            // because the first one is read below.
            SymptomsRecord filter = this.gson.fromJson(this.savedSymptomsJson, SymptomsRecord.class);
            EventDO eventDO = this.gson.fromJson(this.eventJson, EventDO.class);
            // Keeps resource order, not the saved order: saved ids [2, 0] yield symptom 0 and then
            // symptom 2.
            List<Symptom> savedSymptoms = this.symptomList.stream()
                    .filter(symptom -> containsSymptom(filter, symptom))
                    .collect(Collectors.toList());
            this.symptomsLiveData.postValue(savedSymptoms);

            Calendar filterDate = Calendar.getInstance();
            filterDate.setTimeInMillis(filter.getDates().get(0));

            Calendar eventDate = Calendar.getInstance();
            eventDate.setTimeInMillis(eventDO.getDate().longValue());

            // Day from the saved filter, time of day from the event
            Calendar merged = Calendar.getInstance();
            // Fields are copied one by one onto a Calendar created now, e.g. filter day D and
            // event time 09:30:15.250 give day D at 09:30:15.250.
            merged.set(Calendar.YEAR, filterDate.get(Calendar.YEAR));
            merged.set(Calendar.MONTH, filterDate.get(Calendar.MONTH));
            merged.set(Calendar.DAY_OF_MONTH, filterDate.get(Calendar.DAY_OF_MONTH));
            merged.set(Calendar.HOUR_OF_DAY, eventDate.get(Calendar.HOUR_OF_DAY));
            merged.set(Calendar.MINUTE, eventDate.get(Calendar.MINUTE));
            merged.set(Calendar.SECOND, eventDate.get(Calendar.SECOND));
            merged.set(Calendar.MILLISECOND, eventDate.get(Calendar.MILLISECOND));

            this.dateLiveData.postValue(merged);
        }
    }

    /**
     * Works on a copy so a new list object is posted and observers see a change; List.remove drops
     * only the first element equal to symptom by equals. Does nothing before load has delivered a
     * list.
     */
    public void removeSymptom(Symptom symptom) {
        List<Symptom> source = this.symptomsLiveData.getValue();
        if(source != null) {
            List<Symptom> copy = new ArrayList<>(source);
            copy.remove(symptom);
            this.symptomsLiveData.postValue(copy);
        }
    }

    public void setDate(int year,
                        int month,
                        int dayOfMonth) {
        // Changes the current Calendar in place and reposts the same object; month is zero-based
        // as in Calendar, and the call is ignored until load has delivered a date.
        Calendar calendar = this.dateLiveData.getValue();
        if(calendar == null) return;
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        this.dateLiveData.postValue(calendar);
    }

    public void setTime(int hourOfDay,
                        int minute) {
        // Seconds and milliseconds are left untouched, so an edited time keeps the seconds set by
        // load.
        Calendar calendar = this.dateLiveData.getValue();
        if(calendar == null) return;
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        this.dateLiveData.postValue(calendar);
    }

    /**
     * Reports false at once, on the caller's thread, when load has not yet delivered both values;
     * otherwise the save runs on a new thread.
     */
    public void save(ResultCallback callback) {
        if(this.dateLiveData.getValue() == null ||
                this.symptomsLiveData.getValue() == null) {
            callback.onResult(false);
            return;
        }
        new Thread(() -> saveSymptomEvent(callback)).start();
    }

    /**
     * The collector builds an ArrayList, so the cast matches the runtime type; ids keep the
     * current selection order.
     */
    private ArrayList<Integer> toIdList(List<Symptom> symptoms) {
        return (ArrayList<Integer>) symptoms.stream()
                .map(Symptom::getId)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private static Symptom createSymptom(String[] options,
                                        int id) {
        return new Symptom(options[id], id);
    }

    private static boolean containsSymptom(SymptomsRecord usageFilter,
                                           Symptom symptom) {
        return usageFilter.getSymptoms().contains(symptom.getId());
    }

    private void saveSymptomEvent(ResultCallback callback) {
        SymptomsRecord usageFilter = new SymptomsRecord();
        ArrayList<Long> dates = new ArrayList<>();
        Calendar calendar = (Calendar) this.dateLiveData.getValue().clone();
        // Read before the fields below are zeroed; the zeroing changes only a copy of the Calendar
        // held in dateLiveData.
        long startDate = calendar.getTimeInMillis();
        // Both ends of the filter range are the chosen day at midnight
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The event keeps the exact picked moment while the record keeps only the day: picking
        // 14:25 on day D gives an event time of D 14:25 and two entries of D 00:00.
        dates.add(calendar.getTimeInMillis());
        dates.add(calendar.getTimeInMillis());
        usageFilter.setDates(dates);
        usageFilter.setSymptoms(toIdList(this.symptomsLiveData.getValue()));

        String symptomsJson = this.gson.toJson(usageFilter);
        EventDO eventDO = new EventDO();
        // The date is stored as a double of the epoch milliseconds read before the clock fields
        // were zeroed.
        eventDO.setDate((double)startDate);
        eventDO.setTitle("Symptom");
        eventDO.setJson(symptomsJson);
        eventDO.setType(1.0);
        eventDO.setRemoved(false);

        final DataSyncManager manager = DataSyncManager
                .getInstance((MainApplication) getApplication());
        // Editing deletes the old local row first, then saves a new event that carries the old
        // event and user ids and is flagged to send, through saveEventWithoutUser; a new entry
        // goes through saveEvent instead.
        if(this.editMode) {
            EventDO source = this.gson.fromJson(this.eventJson, EventDO.class);
            // A DatabaseMigrations instance is opened and closed around each single operation.
            DatabaseMigrations dbManager = new DatabaseMigrations();
            dbManager.deleteEvent(source);
            dbManager.close();
            eventDO.setEventId(source.getEventId());
            eventDO.setUserId(source.getUserId());
            eventDO.setToSend(true);
            manager.saveEventWithoutUser(eventDO,
                    event -> onSymptomUpdated(callback, event));
        } else {
            manager.saveEvent(eventDO,
                    event -> onSymptomAdded(callback, event));
        }

    }

    /**
     * A null event from the sync manager means the save failed: report false and skip both the
     * local write and the broadcast.
     */
    private void onSymptomAdded(ResultCallback callback,
                                EventDO eventDO) {
        if(eventDO == null) {
            callback.onResult(false);
            return;
        }
        // The local write comes before the broadcast and the success callback, so both happen only
        // after the event is stored.
        DatabaseMigrations dbManager = new DatabaseMigrations();
        dbManager.saveEvent(eventDO);
        dbManager.close();

        // setPackage limits delivery to this app; receivers for the noteReceiver action read the
        // change type from noteExtra.
        Intent intent = new Intent("noteReceiver");
        intent.setPackage(getApplication().getPackageName());
        intent.putExtra("noteExtra", RecordChangeType.SYMPTOMS_ADDED);
        getApplication().sendBroadcast(intent);

        callback.onResult(true);
    }

    /**
     * Same steps as onSymptomAdded; only the broadcast change type differs, SYMPTOMS_UPDATED.
     */
    private void onSymptomUpdated(ResultCallback callback,
                                  EventDO eventDO) {
        if(eventDO == null) {
            callback.onResult(false);
            return;
        }
        DatabaseMigrations dbManager = new DatabaseMigrations();
        dbManager.saveEvent(eventDO);
        dbManager.close();

        Intent intent = new Intent("noteReceiver");
        intent.setPackage(getApplication().getPackageName());
        intent.putExtra("noteExtra", RecordChangeType.SYMPTOMS_UPDATED);
        getApplication().sendBroadcast(intent);

        callback.onResult(true);
    }

    /**
     * Replaces the selection with symptoms in the given id order; every id must be a valid index
     * into the full list or get throws IndexOutOfBoundsException, and the call is ignored until
     * load has delivered a list.
     */
    public void setSelectedSymptoms(ArrayList<Integer> selectedIds) {
        if(this.symptomsLiveData.getValue() == null) return;
        List<Symptom> result = selectedIds.stream()
                .map(this.symptomList::get)
                .collect(Collectors.toList());
        this.symptomsLiveData.postValue(result);
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Supplies the extra constructor arguments that a default factory cannot pass; create ignores
     * modelClass and always builds a SymptomsViewModel.
     */
    public static class SymptomsViewModelFactory
            implements ViewModelProvider.Factory {
        private final Application application;
        private final boolean editModeFlag;
        private final String savedSymptomsJson;
        private final String eventJson;

        public SymptomsViewModelFactory(Application application,
                                        boolean editMode,
                                        String savedSymptomsJson,
                                        String eventJson) {
            this.application = application;
            this.editModeFlag = editMode;
            this.savedSymptomsJson = savedSymptomsJson;
            this.eventJson = eventJson;
        }

        @Override
        public <T extends androidx.lifecycle.ViewModel> T create(Class<T> modelClass) {
            return (T)new SymptomsViewModel(this.application,
                    this.editModeFlag,
                    this.savedSymptomsJson,
                    eventJson);
        }
    }

}
