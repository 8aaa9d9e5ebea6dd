package app.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.activities.Home;

/**
 * Posts the notifications raised in the background: alerts about the medication and about a
 * device left behind, and the Bluetooth monitoring ("tracker") notification.
 */
public class BackgroundSync {
    private static final String WARNINGS_CHANNEL = "FindAirWarningsNotificationChannelId";
    private static final String MONITORING_CHANNEL = "FindAirForegroundSServicesNotificationChannelId";
    /** Id of the alert about a device left behind; alerts count up from FIRST_ALERT_ID. */
    private static final int LEFT_BEHIND_ID = 29;
    private static final int FIRST_ALERT_ID = 1000;

    private static BackgroundSync instance;

    private final MainApplication app;
    private final NotificationManager notificationManager;
    private int nextAlertId = FIRST_ALERT_ID;
    /** Id of the monitoring notification shown last, or -1. */
    private int monitoringId = -1;

    private BackgroundSync(MainApplication app) {
        this.app = app;
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized BackgroundSync getInstance(MainApplication app) {
        if (instance == null)
            instance = new BackgroundSync(app);
        return instance;
    }

    /**
     * Posts an alert of its own. Tapping it runs contentIntent, or opens Home when that is null.
     */
    public synchronized void showAlert(String title, String text, PendingIntent contentIntent) {
        notificationManager.notify(nextAlertId++, buildAlert(title, text, contentIntent));
    }

    /**
     * Posts the alert that a device was left behind, replacing an earlier one.
     */
    public void sendNotification(String title, String text, PendingIntent contentIntent) {
        notificationManager.notify(LEFT_BEHIND_ID, buildAlert(title, text, contentIntent));
    }

    /**
     * A device is connected again, so the alert that it was left behind no longer holds.
     */
    public void onDeviceConnected() {
        notificationManager.cancel(LEFT_BEHIND_ID);
    }

    /**
     * Shows the silent Bluetooth monitoring notification under the given id.
     */
    public synchronized void showNotification(String title, String text, int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, MONITORING_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setContentIntent(openHome());
        notificationManager.notify(id, builder.build());
        monitoringId = id;
    }

    /**
     * Removes the monitoring notification; a device connecting again shows it anew.
     */
    public synchronized void stopTracking() {
        if (monitoringId != -1) {
            notificationManager.cancel(monitoringId);
            monitoringId = -1;
        }
    }

    private Notification buildAlert(String title, String text, PendingIntent contentIntent) {
        return new NotificationCompat.Builder(app, WARNINGS_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(contentIntent != null ? contentIntent : openHome())
                .build();
    }

    private PendingIntent openHome() {
        Intent intent = new Intent(app, Home.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(app, 0, intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
