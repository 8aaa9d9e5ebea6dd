/*
 * Holds the form state for adding or editing one peak-flow measurement: a measurement string and a
 * Calendar, both exposed as LiveData. load fills them either with an empty value and the current
 * time, or by decoding the JSON strings passed in through Factory; setDate and setTime then change
 * that Calendar in place. saveMeasurement checks the input and runs saveEvent on a new thread,
 * which wraps a Peakflow JSON in an EventDO and hands it to DataSyncManager. The sync callback
 * stores the returned event locally, broadcasts a change notice and reports the outcome through
 * ResultCallback. Values are posted, so getValue can still return the previous value until the
 * main thread applies the update.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.models.nosql.EventDO;
import com.google.gson.Gson;

import eu.soltavia.MainApplication;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

public class PeakflowViewModel extends AndroidViewModel
{
    /**
     * Chooses both paths: when true, load decodes the two JSON fields and saveEvent replaces the
     * old event instead of adding a new one.
     */
    private final boolean editing;
    /**
     * JSON of the existing Peakflow and of its EventDO; both are read only when editing is true.
     */
    private final String peakflowJson;
    private final String eventJson;
    private final MutableLiveData<String> measurement = new MutableLiveData<>();
    private final MutableLiveData<Calendar> date = new MutableLiveData<>();
    private final Gson gson;

    /**
     * Runs with the event the sync layer returns, or null. Null reports failure with no local
     * write and no broadcast. Otherwise the event is written locally, the helper is closed,
     * PEF_UPDATED is broadcast and success is reported last.
     */
    private void onEventUpdated(ResultCallback onSaved, EventDO event) {
        if (event == null) {
            onSaved.onResult(false);
            return;
        }

        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.saveEvent(event);

        migrations.close();

        Intent recordReceiver = new Intent("noteReceiver");
        // Restricting the intent to this package keeps the "noteReceiver" broadcast inside the
        // app.
        recordReceiver.setPackage(getApplication().getPackageName());
        recordReceiver.putExtra("noteExtra", RecordChangeType.PEF_UPDATED);
        getApplication().sendBroadcast(recordReceiver);

        onSaved.onResult(true);
    }

    /**
     * Same sequence as onEventUpdated, except that the broadcast carries PEF_ADDED.
     */
    private void onEventAdded(ResultCallback onSaved, EventDO event) {
        if (event == null) {
            onSaved.onResult(false);
            return;
        }

        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.saveEvent(event);

        migrations.close();

        Intent recordReceiver = new Intent("noteReceiver");
        recordReceiver.setPackage(getApplication().getPackageName());
        recordReceiver.putExtra("noteExtra", RecordChangeType.PEF_ADDED);
        getApplication().sendBroadcast(recordReceiver);

        onSaved.onResult(true);

    }

    /**
     * Runs on the thread started by saveMeasurement. It reads the current date, so it relies on
     * the null check made there.
     */
    private void saveEvent(String measurement, ResultCallback onSaved) {
        Peakflow peakflow = new Peakflow();
        ArrayList<Long> peakFlowTime = new ArrayList<>();
        // Cloned so that zeroing the time fields below does not change the Calendar the UI is
        // observing.
        Calendar measurementDay = (Calendar) date.getValue().clone();

        // Captured before zeroing, so the event keeps the full instant. For example, 08:30 stays
        // 08:30 in the event date, while both list entries below hold 00:00:00.000 of the same
        // day.
        long dbKey = measurementDay.getTimeInMillis();

        measurementDay.set(Calendar.HOUR_OF_DAY, 0);
        measurementDay.set(Calendar.MINUTE, 0);
        measurementDay.set(Calendar.SECOND, 0);
        measurementDay.set(Calendar.MILLISECOND, 0);

        // The same midnight value is stored twice; load reads only index 0.
        peakFlowTime.add(measurementDay.getTimeInMillis());
        peakFlowTime.add(measurementDay.getTimeInMillis());

        peakflow.setDate(peakFlowTime);
        peakflow.setMeasurement(measurement);

        String peakflowJson = gson.toJson(peakflow);
        EventDO peakflowEvent = new EventDO();

        peakflowEvent.setDate((double) dbKey);
        peakflowEvent.setTitle("PEF");
        peakflowEvent.setJson(peakflowJson);
        peakflowEvent.setType(1.0);
        peakflowEvent.setRemoved(false);

        DataSyncManager saveManager = DataSyncManager.getInstance((MainApplication)getApplication());
        // Editing deletes the old event locally before saving the replacement. It copies eventId
        // and userId so the new record keeps the old identity, marks it toSend, and saves it
        // through saveEventWithoutUser.
        if (editing) {
            EventDO oldEvent = gson.fromJson(eventJson, EventDO.class);

            DatabaseMigrations migrations = new DatabaseMigrations();
            migrations.deleteEvent(oldEvent);
            migrations.close();

            peakflowEvent.setEventId(oldEvent.getEventId());
            peakflowEvent.setUserId(oldEvent.getUserId());
            peakflowEvent.setToSend(true);
            saveManager.saveEventWithoutUser(peakflowEvent, event -> onEventUpdated(onSaved, event));
        } else {
            saveManager.saveEvent(peakflowEvent, event -> onEventAdded(onSaved, event));
        }
    }

    /**
     * editing selects the load and save paths; the two JSON strings are needed only when editing
     * is true.
     */
    public PeakflowViewModel(Application application, boolean editing, String peakflowJson, String eventJson) {
        super(application);

        this.editing = editing;
        this.peakflowJson = peakflowJson;
        this.eventJson = eventJson;

        gson = new Gson();
    }

    /**
     * Carries the constructor arguments that the default provider cannot pass; create builds a
     * PeakflowViewModel whatever class is requested.
     */
    public static class Factory implements ViewModelProvider.Factory
    {
        private final Application application;
        private final boolean editing;
        private final String peakflowJson;
        private final String eventJson;

        public Factory(Application application, boolean editMode, String peakflowJson, String eventJson) {
            this.application = application;
            this.editing = editMode;
            this.peakflowJson = peakflowJson;
            this.eventJson = eventJson;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> type)
        {
            //noinspection unchecked
            return (T) new PeakflowViewModel(application, editing, peakflowJson, eventJson);
        }
    }

    /**
     * false arrives on the caller's thread when validation fails; otherwise it comes from inside
     * the asynchronous save path, possibly off the main thread.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    public LiveData<String> getMeasurement() {
        return measurement;
    }
    public LiveData<Calendar> getDate() { return date; }

    /**
     * Must run before setDate, setTime or saveMeasurement, since all three need a posted date.
     */
    public void load() {
        if (!editing) {
            measurement.postValue("");
            date.postValue(Calendar.getInstance());
        } else {
            Peakflow peakflow = gson.fromJson(peakflowJson, Peakflow.class);
            EventDO event = gson.fromJson(eventJson, EventDO.class);

            // Day comes from the peakflow entry, time of day from the event
            Calendar dbKey = Calendar.getInstance();
            dbKey.setTimeInMillis(peakflow.getDate().get(0));

            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(event.getDate().longValue());

            Calendar out = Calendar.getInstance();
            out.set(Calendar.YEAR, dbKey.get(Calendar.YEAR));
            out.set(Calendar.MONTH, dbKey.get(Calendar.MONTH));
            out.set(Calendar.DAY_OF_MONTH, dbKey.get(Calendar.DAY_OF_MONTH));
            out.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            out.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            out.set(Calendar.SECOND, time.get(Calendar.SECOND));
            out.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));

            measurement.postValue(peakflow.getMeasurement());
            date.postValue(out);
        }
    }

    /**
     * month uses Calendar's zero-based MONTH. The same instance is changed and reposted; nothing
     * happens if no date has been loaded yet.
     */
    public void setDate(int year, int month, int dayOfMonth) {
        Calendar out = date.getValue();
        if (out == null) return;

        out.set(Calendar.YEAR, year);
        out.set(Calendar.MONTH, month);
        out.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        date.postValue(out);
    }

    /**
     * Seconds and milliseconds keep their previous values.
     */
    public void setTime(int hourOfDay, int minute) {
        Calendar out = date.getValue();
        if (out == null) return;

        out.set(Calendar.HOUR_OF_DAY, hourOfDay);
        out.set(Calendar.MINUTE, minute);
        date.postValue(out);
    }

    public void saveMeasurement(String pefValue, ResultCallback onSaved) {
        // Whitespace-only input, or no date yet, fails immediately without starting a thread.
        if (pefValue.isEmpty() || pefValue.isBlank() || date.getValue() == null) {
            onSaved.onResult(false);
            return;
        }

        // Database and sync calls run on a plain new thread, so they leave the caller's thread
        // free.
        new Thread(() -> {
            saveEvent(pefValue, onSaved);
        }).start();
    }
}
