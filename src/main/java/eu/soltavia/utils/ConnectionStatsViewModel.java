/*
 * Loads connection events for up to two device identifiers from the local database and publishes
 * them as LiveData, together with the total duration per connection state. loadForDevices stores
 * both identifiers and then calls loadEvents. For each non-empty identifier, loadEvents queries
 * the events, publishes the list, and publishes a map built by durationsByState, which sums
 * eventDuration per state. An empty identifier is skipped, so its LiveData keeps whatever value it
 * had. Both publishes use setValue, so loadForDevices has to be called on the main thread.
 */
package eu.soltavia.utils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.amazonaws.models.nosql.ConnectionEventDO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.data.DatabaseMigrations;

public class ConnectionStatsViewModel extends ViewModel {

    private MutableLiveData<List<ConnectionEventDO>> firstEvents;
    private MutableLiveData<List<ConnectionEventDO>> secondEvents;
    private MutableLiveData<HashMap<String, Float>> firstDurations;
    private MutableLiveData<HashMap<String, Float>> secondDurations;
    private String firstId;
    private String secondId;
    private float firstTotal;
    private float secondTotal;

    public ConnectionStatsViewModel() {
        this.firstEvents = new MutableLiveData<>();
        this.secondEvents = new MutableLiveData<>();
        this.firstDurations = new MutableLiveData<>();
        this.secondDurations = new MutableLiveData<>();
        this.firstId = "";
        this.secondId = "";
        this.firstTotal = 0;
        this.secondTotal = 0;
    }


    /**
     * Groups events by String.valueOf of their state and sums each group's duration. For example,
     * events of state 1 lasting 1000 and 500 and one of state 2 lasting 200 give {"1"=1500,
     * "2"=200}. An empty list gives an empty map.
     */
    private HashMap<String, Float> durationsByState(List<ConnectionEventDO> events) {
        HashMap<String, Float> byState = new HashMap<>();
        for (ConnectionEventDO evd : events) {
            String state = String.valueOf(evd.getState());
            Float value = byState.get(state);
            if (value == null) {
                value = 0f;
            }
            value += eventDuration(evd);
            byState.put(state, value);
        }
        return byState;
    }

    /**
     * An end value of zero or below marks an event that is still open, and it is measured up to
     * the current time. For example, start 1000, end 0 and now 5000 give 4000. Otherwise the
     * result is end minus start.
     */
    private float eventDuration(ConnectionEventDO evd) {
        long end;
        if (evd.getEndDate() <= 0) {
            Date endDate = new Date();
            end = endDate.getTime();
            return (end - evd.getStartDate());
        }
        return (evd.getEndDate() - evd.getStartDate());
    }

    private void loadEvents() {
        DatabaseMigrations db = new DatabaseMigrations();
        List<ConnectionEventDO> events;
        // The identifier is empty until loadForDevices sets it, so nothing is queried or published
        // for a device that was not asked for.
        if (!firstId.isEmpty()) {
            events =  db.getConnectionEventsForMac(firstId);
            firstEvents.setValue(events);
            firstDurations.setValue(durationsByState(events));
        }
        if (!secondId.isEmpty()) {
            events =  db.getConnectionEventsForMac(secondId);
            secondEvents.setValue(events);
            secondDurations.setValue(durationsByState(events));
        }
        // The database is closed only after both queries have finished, so one instance serves
        // both devices.
        db.close();
    }

    public LiveData<List<ConnectionEventDO>> getFirstEvents() {
        return firstEvents;
    }

    public LiveData<List<ConnectionEventDO>> getSecondEvents() {
        return secondEvents;
    }

    /**
     * type1 feeds the first pair of LiveData and type2 the second pair. Passing "" for either
     * leaves that side unchanged.
     */
    public void loadForDevices(String type1, String type2) {
        firstId = type1;
        secondId = type2;
        loadEvents();
    }

}
