package eu.soltavia.utils;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.v_2;

import eu.soltavia.MainApplication;

/**
 * Reads the saved reserve and control devices from Prefs on a background thread and publishes them
 * as a Resource of the pair (reserve, control).
 */
public class DeviceSearchViewModel extends androidx.lifecycle.a_2 {

    private final v_2<Resource<Pair<DeviceInfo, DeviceInfo>>> resultLiveData;

    public DeviceSearchViewModel(Application application) {
        super(application);
        this.resultLiveData = new v_2<>();
    }

    private void refreshState() {
        // With no earlier pair the state becomes LOADING; otherwise RELOADING, carrying the
        // previous pair.
        if (this.resultLiveData.e() == null ||
            this.resultLiveData.e().b() == null) {
            this.resultLiveData.j(new Resource<Pair<DeviceInfo, DeviceInfo>>().setLoading());
        } else {
            this.resultLiveData.j(new Resource<Pair<DeviceInfo, DeviceInfo>>()
                    .setReloading(this.resultLiveData.e().b()));
        }

        // An interrupt during the 500 ms pause ends the refresh with ERROR, before Prefs is read.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            this.resultLiveData.j(new Resource<Pair<DeviceInfo, DeviceInfo>>()
                    .setError(ex));
            return;
        }

        final DeviceInfo reserveDevice;
        String reserveAddress = Prefs.getReserveAddress(f());
        // A null or empty saved address means no device; name and type are read only when an
        // address exists.
        if (reserveAddress == null || reserveAddress.isEmpty()) {
            reserveDevice = null;
        } else {
            reserveDevice = new DeviceInfo(Prefs.getReserveName(f()),
                    Prefs.getReserveType(f()),
                    reserveAddress, null, null, null);
        }

        final DeviceInfo controlDevice;
        String controlAddress = Prefs.getControlAddress(f());
        if (controlAddress == null || controlAddress.isEmpty()) {
            controlDevice = null;
        } else {
            controlDevice = new DeviceInfo(Prefs.getControlName(f()),
                    Prefs.getControlType(f()),
                    controlAddress, null, null, null);
        }

        // With neither device saved the result is ERROR with a null exception, not SUCCESS with an
        // empty pair.
        if (reserveDevice == null && controlDevice == null) {
            this.resultLiveData.j(new Resource<Pair<DeviceInfo, DeviceInfo>>()
                    .setError(null));
        } else {
            this.resultLiveData.j(new Resource<Pair<DeviceInfo, DeviceInfo>>()
                    .setSuccess(new Pair<>(reserveDevice, controlDevice)));
        }

    }

    /**
     * Counts the non-null members of the pair, so 0, 1 or 2. LOADING and ERROR carry null data and
     * give 0.
     */
    public int getResultCount() {
        if (this.resultLiveData.e() == null ||
                this.resultLiveData.e().b() == null) return 0;
        return ((this.resultLiveData.e().b().first != null) ? 1 : 0) +
                ((this.resultLiveData.e().b().second != null) ? 1 : 0);
    }

    public LiveData<Resource<Pair<DeviceInfo, DeviceInfo>>> getState() {
        return this.resultLiveData;
    }

    /**
     * Throws if getService() returns null; check isInitialized() first.
     */
    public int getPrimaryCount() {
        return ((MainApplication)f()).getService().primaryCount;
    }

    public int getSecondaryCount() {
        return ((MainApplication)f()).getService().secondaryCount;
    }

    /**
     * Each call starts its own thread; overlapping calls all run and publish.
     */
    public void startSearch() {
        new Thread(this::refreshState).start();
    }

    public boolean isInitialized() {
        return ((MainApplication)f()).getService() != null;
    }
}
