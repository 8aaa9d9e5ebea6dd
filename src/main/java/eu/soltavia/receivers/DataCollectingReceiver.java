/*
 * Each time it fires, stores the current time in "findairPrefs" as lastTimeStampCollected and arms
 * the next run one hour ahead. It then starts data collecting through MainApplication when no
 * service is held, or asks the running service to start its timestamp thread.
 */
package eu.soltavia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import eu.soltavia.MainApplication;

import java.util.Calendar;
import java.util.Date;

public class DataCollectingReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // The Handler uses the current thread's looper, so the runnable runs on that thread after
        // onReceive returns.
        Handler handler = new Handler();

        SharedPreferences prefs = context.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        prefs.edit().putLong("lastTimeStampCollected", new Date().getTime()).apply();
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainApplication app = (MainApplication)context.getApplicationContext();
                Calendar cal = Calendar.getInstance();
                // Calendar.HOUR adds one hour; for example, a run at 14:20 schedules the next at
                // 15:20, which keeps the hourly chain going.
                cal.add(Calendar.HOUR, 1);
                app.scheduleDataAlarm(cal.getTimeInMillis(), 2554);


                if(app.getService() == null)
                {
                    app.startDataCollecting();
                }
                else
                {

                    app.getService().startTimestampThread();
                }

            }
        });

    }
}
