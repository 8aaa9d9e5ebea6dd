package eu.soltavia.utils;

import android.content.Context;

import eu.soltavia.MainApplication;

import app.data.DataSyncManager;

public class NetworkChangeUtils {

    /**
     * When the device is back online, sends the records still waiting for upload.
     */
    public static void handleConnectivityChange(Context context) {
        if (!ConnectivityUtils.isOnline(context)) {
            return;
        }
        DataSyncManager sync = DataSyncManager.getInstance((MainApplication) context.getApplicationContext());
        sync.syncPuffs();
        sync.syncConnectionEvents();
        sync.syncTimestamps();
        sync.syncReminders();
    }
}
