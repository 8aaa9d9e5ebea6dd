/*
 * Loads the two saved devices from preferences on a background thread and publishes them as a
 * Resource wrapping a pair. startSearch spawns a thread that runs refreshState. refreshState first
 * posts a loading or reloading state and waits half a second. It then builds a DeviceCardKey for
 * each non-empty saved address and posts success with the pair, or an error when both are absent.
 * getResultCount reads the latest delivered value, while the count getters and isInitialized read
 * the application's service.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import eu.soltavia.MainApplication;

public class DeviceSearchViewModel extends androidx.lifecycle.AndroidViewModel {

    /**
     * Last published result: the first slot is built from the blue address and primary type, the
     * second from the red address and secondary type; either slot may be null.
     */
    private final MutableLiveData<Resource<Pair<DeviceCardKey, DeviceCardKey>>> resultLiveData;

    public DeviceSearchViewModel(Application application) {
        super(application);
        this.resultLiveData = new MutableLiveData<>();
    }

    /**
     * Runs on a worker thread, so every update uses postValue, since setValue is allowed only on
     * the main thread.
     */
    private void refreshState() {
        // With earlier data present it stays visible as RELOADING while the lookup runs; otherwise
        // the state is plain LOADING with no data.
        if (this.resultLiveData.getValue() == null ||
            this.resultLiveData.getValue().getData() == null) {
            this.resultLiveData.postValue(new Resource<Pair<DeviceCardKey, DeviceCardKey>>().setLoading());
        } else {
            this.resultLiveData.postValue(new Resource<Pair<DeviceCardKey, DeviceCardKey>>()
                    .setReloading(this.resultLiveData.getValue().getData()));
        }

        try {
            // Fixed 500 ms pause before preferences are read; an interrupt ends the run with an
            // ERROR carrying the InterruptedException.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            this.resultLiveData.postValue(new Resource<Pair<DeviceCardKey, DeviceCardKey>>()
                    .setError(ex));
            return;
        }

        final DeviceCardKey reserveDevice;
        String reserveAddress = Prefs.getBlueDeviceAddress(getApplication());
        // A null or empty saved address means no device; type and variant are read only when an
        // address exists.
        if (reserveAddress == null || reserveAddress.isEmpty()) {
            reserveDevice = null;
        } else {
            reserveDevice = new DeviceCardKey(Prefs.getPrimaryDeviceType(getApplication()),
                    Prefs.getPrimaryDeviceVariant(getApplication()),
                    reserveAddress, null, null, null);
        }

        final DeviceCardKey controlDevice;
        String controlAddress = Prefs.getRedDeviceAddress(getApplication());
        if (controlAddress == null || controlAddress.isEmpty()) {
            controlDevice = null;
        } else {
            controlDevice = new DeviceCardKey(Prefs.getSecondaryDeviceType(getApplication()),
                    Prefs.getSecondaryDeviceVariant(getApplication()),
                    controlAddress, null, null, null);
        }

        // ERROR with a null exception means no device is saved at all; one saved device is enough
        // for SUCCESS, with the other slot null.
        if (reserveDevice == null && controlDevice == null) {
            this.resultLiveData.postValue(new Resource<Pair<DeviceCardKey, DeviceCardKey>>()
                    .setError(null));
        } else {
            this.resultLiveData.postValue(new Resource<Pair<DeviceCardKey, DeviceCardKey>>()
                    .setSuccess(new Pair<>(reserveDevice, controlDevice)));
        }

    }

    /**
     * Counts non-null slots in the current result, e.g. a pair (device, null) gives 1; no value or
     * no data gives 0, which covers LOADING and ERROR, while RELOADING still counts the previous
     * data.
     */
    public int getResultCount() {
        if (this.resultLiveData.getValue() == null ||
                this.resultLiveData.getValue().getData() == null) return 0;
        return ((this.resultLiveData.getValue().getData().first != null) ? 1 : 0) +
                ((this.resultLiveData.getValue().getData().second != null) ? 1 : 0);
    }

    public LiveData<Resource<Pair<DeviceCardKey, DeviceCardKey>>> getState() {
        return this.resultLiveData;
    }

    /**
     * Reads the field straight from the application's service; isInitialized reports whether that
     * service exists yet.
     */
    public int getPrimaryCount() {
        return ((MainApplication)getApplication()).getService().primaryState;
    }

    public int getSecondaryCount() {
        return ((MainApplication)getApplication()).getService().redState;
    }

    /**
     * Each call starts its own thread, so two quick calls run two independent lookups that each
     * post their own states.
     */
    public void startSearch() {
        new Thread(this::refreshState).start();
    }

    public boolean isInitialized() {
        return ((MainApplication)getApplication()).getService() != null;
    }
}
