package eu.soltavia.services;

import android.app.IntentService;
import android.content.Intent;

import eu.soltavia.MainApplication;
import eu.soltavia.R;

import app.data.BackgroundSync;

/**
 * Removes the geofences, stops tracking and notifies the user that the device may have been forgotten
 */
public class GeofenceService extends IntentService {
    public GeofenceService() {
        // IntentService uses this name for its worker thread.
        super("service");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        ((MainApplication) getApplication()).removeGeofences2();
        BackgroundSync sr = BackgroundSync.getInstance((MainApplication) getApplication());
        sr.stopTracking();
        sr.sendNotification(getString(R.string.app_name), getString(R.string.forgot_your_device), null);
    }
}
