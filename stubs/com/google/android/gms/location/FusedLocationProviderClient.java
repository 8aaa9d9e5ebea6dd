// Stand-in for Play services location (needs the Play services app): hands location requests on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    // One registration per callback, shared by all clients as the Play services process would.
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of all providers, or null when none has one. */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(lastKnownLocation(locationManager));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        try {
            synchronized (listeners) {
                removeListener(callback);
                for (String provider : providers(locationManager)) {
                    // The request's priority is ignored here: every provider but the passive one
                    // is asked at its interval with no distance bound, whereas the fused provider
                    // chooses its sources by priority.
                    locationManager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
                }
                listeners.put(callback, listener);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            locationManager.removeUpdates(listener);
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (listeners) {
            removeListener(callback);
        }
        return Tasks.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    static List<String> providers(LocationManager locationManager) {
        List<String> providers = new ArrayList<>(locationManager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    static Location lastKnownLocation(LocationManager locationManager) {
        // Returns the provider fix with the latest getTime, rather than a fused estimate.
        Location newest = null;
        for (String provider : providers(locationManager)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
