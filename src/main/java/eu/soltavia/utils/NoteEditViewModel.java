/*
 * Edits or creates a note whose text and date-time are held in LiveData for the screen. Loading
 * fills both values, either with empty text and the current time or from the JSON of an existing
 * note and its event. Saving runs on a new thread: it builds a Note and wraps it in an EventDO,
 * saves that through DataSyncManager, then stores the returned event in the local database. When
 * the returned event is non-null, it broadcasts an added or updated change inside the app's own
 * package. The NoteSaveCallback reports the outcome.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.content.Intent;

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

import app.data.DatabaseMigrations;
import app.data.DataSyncManager;

public class NoteEditViewModel extends AndroidViewModel {

    /**
     * When isEdit is true, both JSON strings must hold the note and event being edited; they are
     * not read otherwise.
     */
    private final boolean isEdit;
    private final String existingNoteJson;
    private final String existingEventJson;
    private final Gson gson;
    private final MutableLiveData<String> noteText = new MutableLiveData<>();
    private final MutableLiveData<Calendar> dateTime = new MutableLiveData<>();

    public NoteEditViewModel(Application application, boolean isEdit, String existingNoteJson, String existingEventJson) {
        super(application);
        this.isEdit = isEdit;
        this.existingNoteJson = existingNoteJson;
        this.existingEventJson = existingEventJson;
        this.gson = new Gson();
    }

    public LiveData<String> getNoteText() {
        return noteText;
    }

    public LiveData<Calendar> getDateTime() {
        return dateTime;
    }

    /**
     * In edit mode the date comes from the note's first stored date and the clock time from the
     * event. For example, the note's day at midnight combined with an event at 14:35:20.500 gives
     * that day at 14:35:20.500.
     */
    public void loadNote() {
        if (!isEdit) {
            noteText.postValue("");
            dateTime.postValue(Calendar.getInstance());
        } else {
            Note note = gson.fromJson(existingNoteJson, Note.class);
            EventDO event = gson.fromJson(existingEventJson, EventDO.class);

            Calendar noteCal = Calendar.getInstance();
            noteCal.setTimeInMillis(note.getDate().get(0));

            Calendar eventCal = Calendar.getInstance();
            eventCal.setTimeInMillis(event.getDate().longValue());

            Calendar newCal = Calendar.getInstance();
            newCal.set(Calendar.YEAR, noteCal.get(Calendar.YEAR));
            newCal.set(Calendar.MONTH, noteCal.get(Calendar.MONTH));
            newCal.set(Calendar.DAY_OF_MONTH, noteCal.get(Calendar.DAY_OF_MONTH));
            newCal.set(Calendar.HOUR_OF_DAY, eventCal.get(Calendar.HOUR_OF_DAY));
            newCal.set(Calendar.MINUTE, eventCal.get(Calendar.MINUTE));
            newCal.set(Calendar.SECOND, eventCal.get(Calendar.SECOND));
            newCal.set(Calendar.MILLISECOND, eventCal.get(Calendar.MILLISECOND));

            noteText.postValue(note.getContent());
            dateTime.postValue(newCal);
        }
    }

    public void setDate(int year, int month, int day) {
        // postValue delivers on the main thread later, so right after loadNote this can still be
        // null, and the change is then dropped.
        Calendar cal = dateTime.getValue();
        if (cal == null) return;
        // month uses Calendar's numbering, which starts at 0 for January.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // The same Calendar instance is changed in place and posted again, so observers receive an
        // object they may already hold.
        dateTime.postValue(cal);
    }

    public void setTime(int hour, int minute) {
        Calendar cal = dateTime.getValue();
        if (cal == null) return;
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        dateTime.postValue(cal);
    }

    public void submitNote(String text, NoteSaveCallback callback) {
        // Blank text or a missing date fails at once on the caller's thread. Otherwise the
        // callback runs later from the save path.
        if (text.isEmpty() || text.isBlank() || dateTime.getValue() == null) {
            callback.onComplete(false);
            return;
        }
        Thread saveThread = new Thread(() -> saveNoteInBackground(text, callback));
        saveThread.start();
    }

    private void saveNoteInBackground(String text, NoteSaveCallback callback) {
        Note note = new Note();
        ArrayList<Long> dates = new ArrayList<>();

        Calendar c = (Calendar) dateTime.getValue().clone();
        // The full timestamp is read before truncation. The event keeps it and the note keeps only
        // the day. A copy of the Calendar held by dateTime is changed to midnight by the next lines.
        long total = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long day = c.getTimeInMillis();

        // The midnight value is stored twice, as the note's first and second dates.
        dates.add(day);
        dates.add(day);
        note.setDate(dates);
        note.setContent(text);

        String json = gson.toJson(note);

        EventDO event = new EventDO();
        event.setDate((double) total);
        event.setTitle("Note");
        event.setJson(json);
        // Notes are stored as events with the title "Note" and type 1.0 and carry the serialised
        // note as their JSON.
        event.setType(1.0d);
        event.setRemoved(false);

        DataSyncManager dataSync = DataSyncManager.getInstance((MainApplication) getApplication());
        // Once the sync save succeeds, the old local event is deleted before the replacement is
        // saved locally under the same event id and user id and flagged to be sent.
        if (isEdit) {
            EventDO oldEvent = gson.fromJson(existingEventJson, EventDO.class);

            event.setEventId(oldEvent.getEventId());
            event.setUserId(oldEvent.getUserId());
            event.setToSend(true);

            dataSync.saveEventWithoutUser(event, savedEvent -> {
                if (savedEvent != null) {
                    DatabaseMigrations database = new DatabaseMigrations();
                    database.deleteEvent(oldEvent);
                    database.close();
                }
                onNoteUpdated(callback, savedEvent);
            });
        } else {
            // A new note is saved through saveEvent, not through saveEventWithoutUser, and gets no
            // event id or user id here.
            dataSync.saveEvent(event, savedEvent -> {
                onNoteAdded(callback, savedEvent);
            });
        }
    }

    /**
     * A null event means the sync save returned nothing, so false is reported and nothing is
     * stored or broadcast.
     */
    private void onNoteAdded(NoteSaveCallback callback, EventDO event) {
        if (event == null) {
            callback.onComplete(false);
            return;
        }

        DatabaseMigrations database = new DatabaseMigrations();
        database.saveEvent(event);
        database.close();

        Intent intent = new Intent("noteReceiver");
        // Setting the package limits the broadcast to receivers inside this app.
        intent.setPackage(getApplication().getPackageName());
        intent.putExtra("noteExtra", RecordChangeType.NOTE_ADDED);
        getApplication().sendBroadcast(intent);

        callback.onComplete(true);
    }

    /**
     * Same steps as onNoteAdded, but the broadcast carries NOTE_UPDATED.
     */
    private void onNoteUpdated(NoteSaveCallback callback, EventDO event) {
        if (event == null) {
            callback.onComplete(false);
            return;
        }

        DatabaseMigrations database = new DatabaseMigrations();
        database.saveEvent(event);
        database.close();

        Intent intent = new Intent("noteReceiver");
        intent.setPackage(getApplication().getPackageName());
        intent.putExtra("noteExtra", RecordChangeType.NOTE_UPDATED);
        getApplication().sendBroadcast(intent);

        callback.onComplete(true);
    }

    public interface NoteSaveCallback {
        void onComplete(boolean success);
    }

    public static class NoteEditViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final boolean isEdit;
        private final String noteJson;
        private final String eventJson;

        public NoteEditViewModelFactory(Application application, boolean isEdit, String noteJson, String eventJson) {
            this.application = application;
            this.isEdit = isEdit;
            this.noteJson = noteJson;
            this.eventJson = eventJson;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always builds this view model from the stored arguments.
            return (T) new NoteEditViewModel(application, isEdit, noteJson, eventJson);
        }
    }
}
