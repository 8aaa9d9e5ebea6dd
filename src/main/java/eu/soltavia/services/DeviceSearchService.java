package eu.soltavia.services;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import eu.soltavia.MainApplication;

/**
 * Job that connects to or scans for the known devices
 */
public class DeviceSearchService extends JobService {
    /**
     * Connects to or scans for the known devices and cancels the job once all of them are connected
     */
    public void runSearch(MainApplication app) {
        Log.d("medappone", " Search service invoked");
        // Nothing happens, and the job is not cancelled, while the application has no service or
        // scanner.
        if (app.getService() != null && app.getService().getScanner() != null) {
            app.getService().getScanner().scanning = false;
            // With two devices: if neither is connected, it connects directly to the primary.
            // Otherwise it scans for whichever is still not connected, primary first. With one
            // device, it scans only while that device is fully disconnected.
            if (app.getService().secondaryAddress != null && app.getService().primaryAddress != null) {
                if (app.getService().secondaryState != BluetoothProfile.STATE_CONNECTED && app.getService().primaryState != BluetoothProfile.STATE_CONNECTED)
                    app.getService().connectToDevice(app.getService().primaryAddress);
                else if (app.getService().primaryState != BluetoothProfile.STATE_CONNECTED)
                    app.getService().getScanner().scanDevice(app.getService().primaryAddress);
                else if (app.getService().secondaryState != BluetoothProfile.STATE_CONNECTED)
                    app.getService().getScanner().scanDevice(app.getService().secondaryAddress);
            } else if (app.getService().primaryAddress != null && app.getService().primaryState == BluetoothProfile.STATE_DISCONNECTED) {
                app.getService().getScanner().scanDevice(app.getService().primaryAddress);
            } else if (app.getService().secondaryAddress != null && app.getService().secondaryState == BluetoothProfile.STATE_DISCONNECTED) {
                app.getService().getScanner().scanDevice(app.getService().secondaryAddress);
            }
            // Job 1 is cancelled once every known address is connected. An absent address counts
            // as satisfied.
            if ((app.getService().secondaryAddress == null ||
                    (app.getService().secondaryAddress != null && app.getService().secondaryState == BluetoothProfile.STATE_CONNECTED)) &&
                    (app.getService().primaryAddress == null ||
                            (app.getService().primaryAddress != null && app.getService().primaryState == BluetoothProfile.STATE_CONNECTED)
                    )
            ) {
                JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                scheduler.cancel(1);
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        runSearch((MainApplication) getApplication());
        // All work finishes inside this call, so no jobFinished call is needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means the job is not rescheduled when stopped early.
        return false;
    }
}
