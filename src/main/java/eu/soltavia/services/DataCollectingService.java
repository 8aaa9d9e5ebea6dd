/*
 * Keeps the app running as a foreground service while data is collected, and lets clients bind to
 * reach the running instance through LocalBinder. onStartCommand posts a minimal ongoing
 * notification and enters the foreground, with the data-sync type on Android 10 and later.
 * stopWhenIdle starts a DataCollector run and passes stopCollecting as its callback, which leaves
 * the foreground, stops the service and asks the application to unbind.
 */
package eu.soltavia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.activities.SplashActivity;
import eu.soltavia.utils.DataCollector;

public class DataCollectingService extends Service {
    /**
     * A single binder instance is returned to every client.
     */
    private final IBinder binder = new LocalBinder();

    // Class used for the client Binder.
    public class LocalBinder extends Binder {
        public DataCollectingService getService() {
            // Return this instance so clients can call public methods
            return DataCollectingService.this;
        }
    }

    /**
     * A service that is both started and bound ends only once it is stopped and every client has
     * unbound, so stopCollecting stops the service and also unbinds through the application.
     */
    private void stopCollecting() {
        stopForeground(true);
        stopSelf();
        stopService(new Intent(getApplicationContext(), DataCollectingService.class));
        ((MainApplication) getApplicationContext()).unbindDataCollecting();
    }

    public void stopWhenIdle() {
        DataCollector dc = new DataCollector(getApplicationContext());
        dc.collectData(this::stopCollecting);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Create an explicit intent for an Activity in the app
        Intent intentCase = new Intent(this, SplashActivity.class);
        intentCase.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flags1 = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags1 |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Tapping the notification opens SplashActivity in a fresh task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentCase, flags1);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "FindAirForegroundSServicesNotificationChannelId")
                        .setOngoing(true)
                        .setPriority(-2)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Foreground notification id 6; on Android 10 and later the data-sync type is declared
            // here.
            startForeground(6,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(6, notification);
        }
        // START_NOT_STICKY means the system does not recreate the service if it kills the process.
        return Service.START_NOT_STICKY;
    }
}
