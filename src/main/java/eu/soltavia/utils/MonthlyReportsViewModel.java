/*
 * Fetches the signed-in user's reports and publishes them grouped by calendar month, newest month
 * first and newest report first within each month. load starts a thread that posts a loading or
 * reloading state, waits half a second, checks the cached sign-in and requests the reports. The
 * callback sorts the reports by creation time and starts a new group wherever a report reaches the
 * start of the next month. A null report list or a missing sign-in posts an error, and an empty
 * list posts success with no months.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.api.ReportsAPICalls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MonthlyReportsViewModel extends androidx.lifecycle.AndroidViewModel {
    private final MutableLiveData<Resource<List<Pair<java.util.Calendar, List<Report>>>>> reports;
    private final FirebaseAnalytics analytics;

    public MonthlyReportsViewModel(Application application) {
        super(application);

        this.reports = new MutableLiveData<>();
        this.analytics = FirebaseAnalytics.getInstance(this.getApplication());
    }

    public LiveData<Resource<List<Pair<java.util.Calendar, List<Report>>>>> getReports() {
        return this.reports;
    }

    public void logEvent(String event, Bundle params) {
        this.analytics.logEvent(event, params);
    }

    public void load() {
        this.loadInBackground();
    }

    /**
     * Sorts ascending by creation time; ties keep their order because Collections.sort is stable.
     */
    private static int compareByDate(Report report1, Report report2) {
        if (report1.getDateCreated() > report2.getDateCreated()) return 1;
        else if (report1.getDateCreated() < report2.getDateCreated()) return -1;
        return 0;
    }

    /**
     * firstDayOfMonth receives the exact timestamp, not a truncated date; only firstDayOfNextMonth
     * is moved to midnight on the 1st of the following month, in the Calendar's time zone. For a
     * report on 15 March at 10:30, the bound becomes 1 April at 00:00.
     */
    private void setMonthBounds(Calendar firstDayOfMonth, Calendar firstDayOfNextMonth, Long timestamp) {
        firstDayOfMonth.setTimeInMillis(timestamp);

        firstDayOfNextMonth.setTimeInMillis(firstDayOfMonth.getTimeInMillis());
        firstDayOfNextMonth.set(Calendar.MILLISECOND, 0);
        firstDayOfNextMonth.set(Calendar.SECOND, 0);
        firstDayOfNextMonth.set(Calendar.MINUTE, 0);
        firstDayOfNextMonth.set(Calendar.HOUR_OF_DAY, 0);
        firstDayOfNextMonth.set(Calendar.DAY_OF_MONTH, 1);
        firstDayOfNextMonth.add(Calendar.MONTH, 1);
    }

    /**
     * Posts one of three outcomes: an error for a null list, success with no groups for an empty
     * one, or the grouped months otherwise.
     */
    private void groupByMonth(List<Report> reportList) {
        if (reportList == null) {
            this.reports.postValue(new Resource<List<Pair<Calendar, List<Report>>>>().setError(null));
            return;
        }

        if (reportList.isEmpty()) {
            this.reports.postValue(new Resource<List<Pair<Calendar, List<Report>>>>().setSuccess(new ArrayList<Pair<Calendar, List<Report>>>()));
            return;
        }

        // Sorts the list handed over by the API callback in place.
        Collections.sort(reportList, (Report report1, Report report2) -> compareByDate(report1, report2));

        // Calendar.getInstance uses the default time zone, so month boundaries follow the device's
        // local time.
        Calendar currentMonth = java.util.Calendar.getInstance();
        Calendar firstDayOfNextMonth = java.util.Calendar.getInstance();
        this.setMonthBounds(currentMonth, firstDayOfNextMonth, reportList.get(0).getDateCreated());

        List<Pair<java.util.Calendar, List<Report>>> monthToReports = new ArrayList<>();
        List<Report> monthReports = new ArrayList<>();

        for (Report report : reportList) {
            final long endOfMonth = firstDayOfNextMonth.getTimeInMillis();
            // The comparison is inclusive, so a report stamped exactly at midnight on the 1st
            // starts the new month's group.
            if (report.getDateCreated() >= endOfMonth) {
                // Copies the reports before monthReports is cleared and clones currentMonth before
                // setMonthBounds overwrites it, because both objects are reused for the next
                // group.
                List<Report> reportsSnapshot = new ArrayList<>(monthReports);
                java.util.Calendar monthSnapshot = (java.util.Calendar) currentMonth.clone();
                Collections.reverse(reportsSnapshot);
                monthToReports.add(new Pair<>(monthSnapshot, reportsSnapshot));

                monthReports.clear();
                // A gap of several months with no reports produces no empty groups; the next group
                // simply starts in this report's month.
                this.setMonthBounds(currentMonth, firstDayOfNextMonth, report.getDateCreated());
            }

            monthReports.add(report);
        }

        // The last group is added without copies because nothing reuses these objects afterwards.
        // Each group was already reversed internally, so reversing the list of groups gives newest
        // first at both levels.
        Collections.reverse(monthReports);
        monthToReports.add(new Pair<>(currentMonth, monthReports));
        Collections.reverse(monthToReports);

        this.reports.postValue(new Resource<List<Pair<Calendar, List<Report>>>>().setSuccess(monthToReports));
    }

    /**
     * When data is already shown, a reloading state keeps that data visible; otherwise a plain
     * loading state is posted.
     */
    private void loadReports() {
        if (this.reports.getValue() != null &&
                this.reports.getValue().getData() != null) {
            this.reports.postValue(new Resource<List<Pair<java.util.Calendar, List<Report>>>>().setReloading(this.reports.getValue().getData()));
        } else {
            this.reports.postValue(new Resource<List<Pair<java.util.Calendar, List<Report>>>>().setLoading());
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            this.reports.postValue(new Resource<List<Pair<java.util.Calendar, List<Report>>>>().setError(e));
            return;
        }

        final SignInManager signInManager = SignInManager.getInstance(getApplication(), new MonthlyReportsSignInHandler(this));

        final IdentityProvider signInProvider = signInManager.getPreviouslySignedInProvider();
        final String uuid = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();

        if (uuid == null ||
                signInProvider == null) {
            this.reports.postValue(new Resource<List<Pair<java.util.Calendar, List<Report>>>>().setError(null));
            return;
        }

        final ReportsAPICalls repository = new ReportsAPICalls();
        repository.getReports(uuid, signInProvider.getToken(), (List<Report> reportList) -> this.groupByMonth(reportList));
    }

    private void loadInBackground() {
        new Thread(this::loadReports).start();
    }
}
