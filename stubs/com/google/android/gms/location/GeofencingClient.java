// Stand-in for Play services geofencing (needs the Play services app): geofences are checked against the locations android.location.LocationManager reports.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    // Shared by all clients, as the Play services process holds the geofences for the app.
    private static final Map<PendingIntent, List<Watched>> geofences = new LinkedHashMap<>();
    private static LocationListener listener;

    private final LocationManager locationManager;

    GeofencingClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A geofence with the request id of one added before replaces it. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (geofences) {
            try {
                Location current = FusedLocationProviderClient.lastKnownLocation(locationManager);
                if (listener == null) {
                    LocationListener newListener = GeofencingClient::onLocation;
                    for (String provider : FusedLocationProviderClient.providers(locationManager)) {
                        locationManager.requestLocationUpdates(provider, 0, 0, newListener, Looper.getMainLooper());
                    }
                    listener = newListener;
                }
                for (Geofence geofence : request.geofences) {
                    removeRequestId(geofence.requestId);
                    List<Watched> watched = geofences.get(pendingIntent);
                    if (watched == null) {
                        watched = new ArrayList<>();
                        geofences.put(pendingIntent, watched);
                    }
                    // The starting side comes from the last known fix and no initial trigger is
                    // sent, unlike Play services, whose requests by default fire enter on adding
                    // when the device is already inside.
                    watched.add(new Watched(geofence, current == null ? null : geofence.contains(current)));
                }
                return Tasks.forResult(null);
            } catch (SecurityException e) {
                stopListeningIfEmpty();
                return Tasks.forException(e);
            }
        }
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (geofences) {
            geofences.remove(pendingIntent);
            stopListeningIfEmpty();
        }
        return Tasks.forResult(null);
    }

    private void stopListeningIfEmpty() {
        if (geofences.isEmpty() && listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    private static void removeRequestId(String requestId) {
        for (Iterator<List<Watched>> lists = geofences.values().iterator(); lists.hasNext(); ) {
            List<Watched> watched = lists.next();
            watched.removeIf(w -> w.geofence.requestId.equals(requestId));
            if (watched.isEmpty()) {
                lists.remove();
            }
        }
    }

    /** Sends the PendingIntent of each geofence that the location has just left. */
    private static void onLocation(Location location) {
        List<PendingIntent> exited = new ArrayList<>();
        synchronized (geofences) {
            long now = SystemClock.elapsedRealtime();
            for (Map.Entry<PendingIntent, List<Watched>> entry : geofences.entrySet()) {
                for (Iterator<Watched> it = entry.getValue().iterator(); it.hasNext(); ) {
                    Watched watched = it.next();
                    if (now >= watched.geofence.expiresAt) {
                        it.remove();
                        continue;
                    }
                    boolean inside = watched.geofence.contains(location);
                    // Only exits are reported here; Play services also sends enter and dwell
                    // transitions.
                    if (Boolean.TRUE.equals(watched.inside) && !inside
                            && (watched.geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0
                            && !exited.contains(entry.getKey())) {
                        exited.add(entry.getKey());
                    }
                    watched.inside = inside;
                }
            }
            geofences.values().removeIf(List::isEmpty);
        }
        for (PendingIntent pendingIntent : exited) {
            try {
                // The intent goes out with no extras here, unlike Play services, which adds the
                // triggering geofences, transition and location that GeofencingEvent reads.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                synchronized (geofences) {
                    geofences.remove(pendingIntent);
                }
            }
        }
    }

    private static final class Watched {
        final Geofence geofence;
        // Null until a location tells on which side the device is.
        Boolean inside;

        Watched(Geofence geofence, Boolean inside) {
            this.geofence = geofence;
            this.inside = inside;
        }
    }
}
