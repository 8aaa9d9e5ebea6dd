/*
 * Bound service that hands itself to clients through LocalBinder, so they can put it in the
 * foreground with their own notification and later read back that notification's id. When
 * destroyed it stops the ringtone and vibrator held by the application.
 */
package eu.soltavia.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;

import eu.soltavia.MainApplication;

public class AlarmRingService extends Service {

    private final IBinder binder = new LocalBinder();
    private int notificationId;

    public int getNotificationId() { return notificationId; }

    /**
     * The id is kept so a holder of the service can later refer to the same notification.
     */
    public void startForegroundNotification(int id, Notification notification) {
        notificationId = id;
        startForeground(id, notification);
    }

    public void stopForegroundNotification() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (((MainApplication) getApplication()).getRingtone() != null) {
            ((MainApplication) getApplication()).getRingtone().stop();
        }
        Vibrator vibrator = ((MainApplication) getApplication()).getVibrator();
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (NullPointerException ex) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: after killing the service, the system does not recreate it unless a
        // new start arrives.
        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
        public AlarmRingService getService() {
            return AlarmRingService.this;
        }
    }
}
