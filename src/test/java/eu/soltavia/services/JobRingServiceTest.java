/*
 * Runs JobRingService's work on its own thread, as a job would run. It checks that the
 * application's ringtone is playing while that work runs, and that the work ends within five
 * seconds once the ringtone is stopped. Robolectric has no system ringtone player. The test
 * therefore registers media info for the default alarm sound and puts in a player that only
 * remembers whether it was last told to play or to stop.
 */
package eu.soltavia.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.IRingtonePlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.VolumeShaper;
import android.net.Uri;
import android.os.IBinder;

import androidx.test.core.app.ApplicationProvider;

import eu.soltavia.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JobRingServiceTest {

    @Test
    public void ringJobRingsUntilTheAlarmStopsTheRingtone() throws Exception {
        MainApplication app = ApplicationProvider.getApplicationContext();
        // the phone's default alarm sound, and the system's ringtone player (Robolectric has none) that plays it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The player is swapped on this Ringtone instance, so the test relies on the service
        // ringing through the same object.
        Ringtone ringtone = app.getRingtone();
        ReflectionHelpers.setField(ringtone, "mRemotePlayer", new IRingtonePlayer.Default() {
            // volatile because the work thread sets the flag while the test thread reads it.
            private volatile boolean playing;

            @Override
            public void playWithVolumeShaping(IBinder token, Uri uri, AudioAttributes aa, float volume, boolean looping, VolumeShaper.Configuration config) {
                playing = true;
            }

            @Override
            public void stop(IBinder token) {
                playing = false;
            }

            @Override
            public boolean isPlaying(IBinder token) {
                return playing;
            }
        });

        // as JobIntentService runs a job: the work on a background thread, the service destroyed once it returns
        ServiceController<JobRingService> job = Robolectric.buildService(JobRingService.class).create();
        Thread work = new Thread(() -> job.get().onHandleWork(new Intent()));
        work.start();
        // After 300 ms the work is expected to still be running, since the ring lasts until it is
        // stopped.
        work.join(300);
        // If the work has already returned, the service is destroyed, as the job system would do.
        // The check that follows then asks whether the ring outlives that.
        if (!work.isAlive()) {
            job.destroy();
        }
        // isPlaying reads the flag that the play call set.
        assertTrue(ringtone.isPlaying());

        // the alarm screen or the notification's action stops the ring, and the job ends
        ringtone.stop();
        // Stopping clears the flag, and the work must notice this and return within 5 seconds.
        work.join(5000);
        assertFalse(work.isAlive());
        // The service is destroyed only after its work has returned, as a job would end.
        job.destroy();
    }
}
