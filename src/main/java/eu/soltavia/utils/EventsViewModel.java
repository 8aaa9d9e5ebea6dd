package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.models.nosql.EventDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;

import app.data.DatabaseMigrations;

/**
 * A view model which collects data about a patients usage events.
 */
public class EventsViewModel extends AndroidViewModel {
    private final MutableLiveData<Resource<List<EventDO>>> events = new MutableLiveData<>();
    private final FirebaseAnalytics analytics;

    /**
     * Create a new view model with the given application context.
     * @param application the application to obtain context from.
     */
    public EventsViewModel(@NonNull Application application) {
        super(application);
        this.analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    /**
     * Compares instead of subtracting, so the sign is right however far apart the dates are.
     * Example: dates 200 and 100 give -1, which puts 200 first.
     */
    private static int compareByDateDesc(@NonNull EventDO event1, @NonNull EventDO event2) {
        if (event1.getDate() > event2.getDate()) {
            return -1;
        } else if (event1.getDate() < event2.getDate()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Load all events, newest first, and publish them
     * to {@link #getEvents()}.
     */
    private void loadEvents() {
        // Runs on a background thread. The repository is closed before sorting, because only the
        // loaded list is needed after that.
        DatabaseMigrations repository = new DatabaseMigrations();
        List<EventDO> events = repository.findAllEventsList();
        repository.close();
        // Sorts in place, so findAllEventsList must return a modifiable list. The sort is stable, so
        // events with equal dates keep the repository's order.
        Collections.sort(events, EventsViewModel::compareByDateDesc);
        this.events.postValue(new Resource<List<EventDO>>().setSuccess(events));
    }

    /**
     * Load events asynchronously.
     */
    private void loadEventsAsync() {
        // Every call starts a new thread. Overlapping refreshes are not merged.
        new Thread(this::loadEvents).start();
    }

    /**
     * Gets {@link LiveData} of valid {@link EventDO} instances from an observable {@link Resource}.
     * @return reactive {@link LiveData} of valid {@link EventDO} instances.
     */
    public LiveData<Resource<List<EventDO>>> getEvents() {
        return events;
    }

    /**
     * Tracks an analytics event.
     * @param type the analytics type.
     * @param argument additional argument to track.
     */
    public void logEvent(String type, Bundle argument) {
        analytics.logEvent(type, argument);
    }

    /**
     * Refresh events.
     */
    public void refresh() {
        loadEventsAsync();
    }
}
