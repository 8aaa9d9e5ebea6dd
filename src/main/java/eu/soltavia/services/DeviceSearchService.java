package eu.soltavia.services;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import eu.soltavia.MainApplication;

import exceptions.BluetoothException;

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
        // BLE manager.
        if (app.getService() != null && app.getService().getBleManager() != null) {
            app.getService().getBleManager().scanning = false;
            // With two devices: if neither is connected, it connects both together. Otherwise it
            // scans for whichever is still not connected, primary first. With one device, it scans
            // only while that device is fully disconnected. Every path passes the service's
            // premium check.
            try {
                if (app.getService().redAddress != null && app.getService().primaryAddress != null) {
                    if (app.getService().redState != BluetoothProfile.STATE_CONNECTED && app.getService().primaryState != BluetoothProfile.STATE_CONNECTED)
                        app.getService().autoConnectBoth(app.getService().primaryAddress);
                    else if (app.getService().primaryState != BluetoothProfile.STATE_CONNECTED)
                        app.getService().connectRegular(app.getService().primaryAddress);
                    else if (app.getService().redState != BluetoothProfile.STATE_CONNECTED)
                        app.getService().connectRegular(app.getService().redAddress);
                } else if (app.getService().primaryAddress != null && app.getService().primaryState == BluetoothProfile.STATE_DISCONNECTED) {
                    app.getService().connectRegular(app.getService().primaryAddress);
                } else if (app.getService().redAddress != null && app.getService().redState == BluetoothProfile.STATE_DISCONNECTED) {
                    app.getService().connectRegular(app.getService().redAddress);
                }
            } catch (BluetoothException e) {
                e.printStackTrace();
            }
            // Job 1 is cancelled once every known address is connected. An absent address counts
            // as satisfied.
            if ((app.getService().redAddress == null ||
                    (app.getService().redAddress != null && app.getService().redState == BluetoothProfile.STATE_CONNECTED)) &&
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
