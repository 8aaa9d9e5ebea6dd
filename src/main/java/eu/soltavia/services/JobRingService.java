package eu.soltavia.services;

import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;

import androidx.core.app.JobIntentService;

import eu.soltavia.MainApplication;

/**
 * Plays the ringtone as a job that lasts while it rings; stops ringtone and vibration when stopped or destroyed
 */
public class JobRingService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        ((MainApplication) getApplication()).getRingtone().stop();
        ((MainApplication) getApplication()).getRingtone().play();
        // The work ends, and the service with it, only once the ring is over or stopped elsewhere (Alarm, NotificationService).
        while (((MainApplication) getApplication()).getRingtone().isPlaying()) {
            SystemClock.sleep(500);
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        ((MainApplication) getApplication()).getRingtone().stop();
        Vibrator vibrator = ((MainApplication) getApplication()).getVibrator();
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (NullPointerException ex) {}
        }

        // Ringtone and vibration stop when the system interrupts the work. The superclass result
        // decides whether the work is retried.
        return super.onStopCurrentWork();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainApplication) getApplication()).getRingtone().stop();
        Vibrator vibrator = ((MainApplication) getApplication()).getVibrator();
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (NullPointerException ignored) {
            }
        }
    }
}
