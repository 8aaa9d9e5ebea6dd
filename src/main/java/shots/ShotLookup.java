package shots;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.amazonaws.models.nosql.PuffsDO;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.data.DatabaseMigrations;
import eu.soltavia.utils.ControlViewModel;
import eu.soltavia.utils.DateRangeUtils;
import eu.soltavia.utils.Prefs;

/**
 * Looks up the shots of the primary device's drug and rates the asthma control they give, the
 * same way the journal does, so that MainService can tell when a shot changed the control.
 */
public class ShotLookup {

    private final Context context;

    public ShotLookup(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Adds one item per 7-day period to state.items, newest first: the first ends today, each
     * next one a week earlier.
     */
    public static void lookup(Context context, ShotLookupResult state, DatabaseMigrations db, int periods) {
        int drugId = Prefs.getPrimaryDrug(context);
        Calendar today = Calendar.getInstance();
        today.setTime(DateRangeUtils.startOfDay(new Date()));
        for (int i = 0; i < periods; i++) {
            Calendar dayStart = (Calendar) today.clone();
            dayStart.add(Calendar.DAY_OF_YEAR, -7 * i);
            Calendar start = (Calendar) dayStart.clone();
            start.add(Calendar.DAY_OF_YEAR, -6);
            Calendar end = (Calendar) dayStart.clone();
            end.add(Calendar.DAY_OF_YEAR, 1);
            List<PuffsDO> shots = db.copyListFromRealm(db.findLongTermPuffsInRange(drugId, start.getTimeInMillis(), end.getTimeInMillis()));
            ControlViewModel.ControlLevel level = ControlViewModel.rateWeek(shots, dayStart.getTimeInMillis());
            state.items.add(new ShotLookupResult.Item(new ShotLookupResult.Record(level.ordinal(), dayStart.getTimeInMillis())));
        }
    }

    /**
     * Run when the device reports a new shot: once changed is set, the screens that show the
     * asthma control are told to reload it.
     */
    public class ShotLookupTask extends AsyncTask<Void, Void, Void> {

        public boolean changed;

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (changed) {
                Intent intent = new Intent("newControlViewIntent");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }
}
