/*
 * Final step for one puff, run on its own thread. When the dose was taken, it raises the actual
 * state of each reminder for the same drug; it then syncs reminders, upserts the enriched puff
 * under the local id saved by PuffSaveTask, and broadcasts that the database was saved. One thread
 * starts per saved puff, so the reminder update runs once per puff.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.util.Log;

import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;

import java.util.ArrayList;
import java.util.Date;

import app.data.DatabaseMigrations;
import app.data.DataSyncManager;

class PuffUpdateThread extends Thread {

    private final PuffSaveLocationCallback parent;
    private final MainApplication application;
    private final PuffsDO puff;
    private final ArrayList ids;
    private final int index;

    PuffUpdateThread(PuffSaveLocationCallback parent, MainApplication application, PuffsDO puff, ArrayList ids, int index) {
        this.parent = parent;
        this.application = application;
        this.puff = puff;
        this.ids = ids;
        this.index = index;
    }

    @Override
    public void run() {
        DatabaseMigrations dbInsideHelper = new DatabaseMigrations();

        Log.d("findAir", "#test completed: " + new Date());

        parent.task.setReminder(dbInsideHelper.findReminder(parent.task.reminderId));

        if (parent.task.getReminder() != null) {
            java.util.List<ReminderDO> reminders = dbInsideHelper.findRemindersByDrugSorted(parent.task.getReminder().getDrugId());
            for (ReminderDO r : reminders) {
                if (parent.task.taken) {
                    if (r.getActualState() != null && parent.task.getReminder().getDosage() != null) {
                        // With two puffs taken, two threads each add one, so each reminder of that
                        // drug gains 2; a null state or a null dose sets it to 1 instead.
                        r.setActualState(r.getActualState() + 1);
                    } else {
                        r.setActualState(1.0);
                    }
                }
                // Marked for sending even when the dose was not taken.
                r.setToSend(true);
                dbInsideHelper.saveReminder(r);
            }

            DataSyncManager.getInstance(application).syncReminders();
        }

        // With a counter, only one id was collected, at position 0, while index is dose - 1;
        // otherwise indices 0 and 1 map to ids[0] and ids[1].
        if (parent.task.useCounter) {
            puff.setId((long) ids.get(0));
        } else {
            puff.setId((long) ids.get(index));
        }

        dbInsideHelper.upsertPuff(puff);
        dbInsideHelper.close();

        Log.d("findAir", "#test send: " + new Date());

        Intent i = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
        i.setPackage(parent.task.context.getPackageName());
        i.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", application.counterState);
        i.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
        parent.task.context.sendBroadcast(i);

        Log.d("RegularDrug", "Updated Puff");
    }
}
