/*
 * Second stage of saving a reminder answer: it gathers the current weather condition, the forecast
 * and the air quality for the puff's location, then saves each puff again through DataSyncManager
 * with that data. onLocationKeyReady starts the chain, fetching the condition, then the forecast,
 * then the air quality, with each callback starting the next. A zero location key skips all the
 * lookups. Each save's callback starts a PuffUpdateThread, which writes the puff over the row that
 * PuffSaveTask saved.
 */
package eu.soltavia.activities;

import android.location.Location;

import com.soltalix.AccuWeatherAPICalls;
import com.soltalix.AccuWeatherCurrentCondition;
import com.soltalix.AccuWeatherForecast;
import com.amazonaws.models.nosql.PuffsDO;
import com.valnerex.AQICNAPICalls;
import com.valnerex.CurrentAirQuality;

import eu.soltavia.MainApplication;

import java.util.ArrayList;
import java.util.Date;

import app.data.DatabaseMigrations;
import app.data.DataSyncManager;

class PuffSaveLocationCallback implements AccuWeatherAPICalls.OnLocationKeyReady {
    /**
     * task is package-visible because PuffUpdateThread reads its fields through this parent.
     */
    final Alarm.PuffSaveTask task;
    private final AccuWeatherAPICalls calls;
    final MainApplication application;
    final Date date;
    private final ArrayList ids;

    PuffSaveLocationCallback(Alarm.PuffSaveTask task, AccuWeatherAPICalls calls, MainApplication application, Date date, ArrayList ids) {
        this.task = task;
        this.calls = calls;
        this.application = application;
        this.date = date;
        this.ids = ids;
    }

    /**
     * Non-private entry point for AirQualityCallback, a separate class, since savePuffs is
     * private.
     */
    static void completeWithConditions(PuffSaveLocationCallback parent, CurrentAirQuality currentAirQuality, AccuWeatherForecast forecast, AccuWeatherCurrentCondition condition) {
        parent.savePuffs(currentAirQuality, forecast, condition);
    }

    private void queryAirQuality(MainApplication application, Location location, AccuWeatherCurrentCondition condition, AccuWeatherForecast forecast) {
        AQICNAPICalls apicalls = new AQICNAPICalls(application);
        apicalls.requestCurrentAirQuality(location, new AirQualityCallback(this, forecast, condition));
    }

    private void queryForecast(AccuWeatherAPICalls accuWeatherAPICalls, MainApplication application, Location location, AccuWeatherCurrentCondition condition) {
        accuWeatherAPICalls.fetchForecast(weatherForecast -> queryAirQuality(application, location, condition,  weatherForecast));
    }

    private void startUpdateThread(MainApplication application, java.util.ArrayList db, int index, PuffsDO puffsDO) {
        (new PuffUpdateThread(this, application, puffsDO, db, index)).start();
    }

    private void savePuffs(CurrentAirQuality currentAirQuality, AccuWeatherForecast forecast, AccuWeatherCurrentCondition condition) {

        DatabaseMigrations dbHelper = new DatabaseMigrations();
        task.setReminder(dbHelper.findReminder(task.reminderId));

        int counter = 0;
        if (task.useCounter) {
            counter = (int)Math.round(task.getReminder().getDosage()) - 1;
        }

        // Uses the same loop bounds as PuffSaveTask, recomputed from the reloaded reminder, so
        // each index matches the position of that puff's id in ids.
        int runtimes = task.singleDose ? 1 : (int)Math.round(task.getReminder().getDosage());
        dbHelper.close();

        for (int wo = counter; wo < runtimes; wo++) {

            // index is a final copy so the lambda can capture the loop position.
            final int index = wo;

            DataSyncManager.getInstance(application).savePuffForReminder(forecast, condition, currentAirQuality, date, task.useCounter ? (long)task.counterState : 0, task.getReminder(), task.manualAdd, task.taken, new Date(task.reminderTime), task.note, task.faTime, task.faValue, (long)task.extraCounter, (puffsDO) -> startUpdateThread(application, ids, index, puffsDO) );
        }
    }

    @Override
    public void onLocationKeyReady(Location location, int locationKey) {
        // A zero key skips all three lookups and saves with null weather and air data.
        if (locationKey != 0) {
            calls.fetchCurrentCondition(condition -> queryForecast(calls, application, location, condition));
        }else {
            savePuffs(null, null, null);
        }
    }
}
