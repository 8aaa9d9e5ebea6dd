/*
 * Loads the doctor list for reports into reportState, sets a default date range and the earliest
 * selectable date, and builds report URLs on request. refresh runs loadReportData on a new thread,
 * which posts loading, pauses, and then needs both a restored sign-in provider and a cached user
 * id. With both, it requests doctors, reads stored puffs to move earliestDate, posts a range
 * covering the last 90 days and posts sign-in true; otherwise it posts an error. requestReportUrl
 * refreshes credentials on another new thread and hands the callback the URL, or null. State
 * reaches observers only through LiveData posted from background threads.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobile.user.signin.SignInProvider;
import com.amazonaws.models.nosql.PuffsDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.api.ReportsAPICalls;

import io.realm.Sort;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.data.DatabaseMigrations;

public class ReportViewModel extends AndroidViewModel {

    private final MutableLiveData<Boolean> signInState = new MutableLiveData<>();
    private final MutableLiveData<Pair<Calendar, Calendar>> dateRange = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<PatientRecord>>> reportState = new MutableLiveData<>();

    /**
     * Starts at construction time and moves back only when active puffs exist. It is guarded by
     * its own monitor because the loader thread writes it while callers read it.
     */
    private final Calendar earliestDate = Calendar.getInstance();

    /**
     * Field initialisers run after super(application), so getApplication already returns the
     * application here.
     */
    private final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getApplication());

    public ReportViewModel(Application application) {
        super(application);
    }

    private void startLoad() {
        // Each call starts its own thread, so overlapping refreshes run concurrently and post to
        // the same LiveData.
        new Thread(this::loadReportData).start();
    }

    private String buildReportUrl(String code, CognitoUserPoolsSignInProvider provider) {
        final String identityId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        // The base URL is the system property eu.soltavia.url.report when set, otherwise the
        // built-in default. The token, cached user id and mobile=1 follow as query parameters.
        String reportUrl = System.getProperty("eu.soltavia.url.report", "https://app.example/platform/UsagesReport?") +
                "token=" + provider.getToken() + "&userid=" + identityId + "&mobile=1";

        final Pair<Calendar, Calendar> calendarRange = dateRange.getValue();
        // The Calendars stored in dateRange are changed in place, so the held range itself ends up
        // snapped to whole days.
        if (calendarRange != null) {
            final Calendar startDate = calendarRange.first;
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);
            final Calendar endDate = calendarRange.second;
            // An end time of 14:30 becomes 23:59:59.999 of the same day, so the end day counts in
            // full; the start is moved to 00:00:00.000.
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
            endDate.set(Calendar.MILLISECOND, 999);

            reportUrl = reportUrl + "&startDate=" + startDate.getTimeInMillis()
                    + "&endDate=" + endDate.getTimeInMillis();
        }
        // A null code leaves the parameter out entirely.
        if (code != null) {
            reportUrl = reportUrl + "&code=" + code;
        }
        return reportUrl;
    }

    private void deliverReportUrl(String code, ReportUrlCallback urlCallback, boolean signedIn, SignInProvider signInProvider) {
        final String userId =
                AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        // This path needs a cached user id and a non-null provider, else the callback gets null.
        // The cast means any provider other than a Cognito user pools provider throws
        // ClassCastException.
        if (userId != null && signInProvider != null) {
            urlCallback.onUrlReady(buildReportUrl(code, (CognitoUserPoolsSignInProvider) signInProvider));
        } else {
            urlCallback.onUrlReady(null);
        }
    }

    private void fetchReportUrl(MainApplication mainApplication, String code, ReportUrlCallback urlCallback) {
        // urlCallback runs from refreshCredentials' completion, on whichever thread that
        // completion uses.
        mainApplication.refreshCredentials((signedIn, signInProvider) ->
                deliverReportUrl(code, urlCallback, signedIn, signInProvider));
    }

    private void postDoctorList(ArrayList<PatientRecord> integers) {
        // A null list becomes an error with no exception attached; an empty list still counts as
        // success.
        if (integers == null) {
            reportState.postValue(new Resource<List<PatientRecord>>()
                    .setError(null));
            return;
        }
        reportState.postValue(new Resource<List<PatientRecord>>()
                .setSuccess(integers));
    }

    private void loadReportData() {
        reportState.postValue(new Resource<List<PatientRecord>>().setLoading());

        try {
            // The 500 ms pause comes after loading is posted. An interrupt ends the load, with the
            // exception as the error.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            reportState.postValue(new Resource<List<PatientRecord>>()
                    .setError(e));
            return;
        }

        final SignInManager signInManager = SignInManager.getInstance(getApplication(),
                new ReportSignInHandler(this));
        // The provider restored from an earlier sign-in supplies the token for the doctor request.
        final IdentityProvider identityProvider = signInManager.getPreviouslySignedInProvider();
        final String userId =
                AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        if (userId != null && identityProvider != null) {
            // Results go to postDoctorList, which turns them into a success or error state.
            new ReportsAPICalls().getDoctors(
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID(),
                    identityProvider.getToken(),
                    this::postDoctorList
            );

            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            RealmResults<PuffsDO> puffs = databaseMigrations.findActivePuffs();
            // Sorting ascending on "_date" puts the oldest active puff at index 0.
            puffs = puffs.sort("_date", Sort.ASCENDING);
            if (!puffs.isEmpty()) {
                final Calendar earliest = Calendar.getInstance();
                earliest.setTime(new Date(puffs.get(0).getDate().longValue()));
                // The earliest selectable date is 200 days before the oldest puff: a first puff 10
                // days ago gives 210 days ago.
                earliest.add(Calendar.DAY_OF_MONTH, -200);
                synchronized (earliestDate) {
                    earliestDate.setTimeInMillis(earliest.getTimeInMillis());
                }
            }
            databaseMigrations.close();

            final Calendar now = Calendar.getInstance();
            final Calendar start = Calendar.getInstance();
            // Going back 89 days from today gives a 90-day range counting both ends;
            // buildReportUrl later snaps it to whole days.
            start.add(Calendar.DAY_OF_MONTH, -89);
            dateRange.postValue(new Pair<>(start, now));

            signInState.postValue(true);
        } else {
            // Without a cached user or a restored provider, the state becomes an error with no
            // exception, and sign-in state is left unchanged.
            reportState.postValue(new Resource<List<PatientRecord>>()
                    .setError(null));
        }
    }

    public interface ReportUrlCallback {
        void onUrlReady(String reportUrl);
    }

    public void logEvent(String event, Bundle bundle) {
        analytics.logEvent(event, bundle);
    }

    public void refresh() {
        startLoad();
    }

    /**
     * Returns null until a value has been posted and applied, since postValue takes effect later
     * on the main thread.
     */
    public Boolean isSignedIn() {
        return signInState.getValue();
    }

    public void setSignedIn(Boolean signedIn) {
        signInState.postValue(signedIn);
    }

    public LiveData<Boolean> getSignInStateData() {
        return signInState;
    }

    public void setDateRange(Calendar start, Calendar end) {
        // Because of postValue, getStartDate and getEndDate see the new range only after the main
        // thread applies it.
        dateRange.postValue(new Pair<>(start, end));
    }

    public LiveData<Pair<Calendar, Calendar>> getDateRangeData() {
        return dateRange;
    }

    public Calendar getStartDate() {
        // Returns the stored Calendar itself, so changing it changes the held range.
        return dateRange.getValue() != null ? dateRange.getValue().first : null;
    }

    public Calendar getEndDate() {
        return dateRange.getValue() != null ? dateRange.getValue().second : null;
    }

    public Calendar getEarliestDate() {
        synchronized (earliestDate) {
            // The clone is taken under the lock, so a caller never sees the loader's write halfway
            // and cannot change the field.
            return (Calendar) earliestDate.clone();
        }
    }

    public void requestReportUrl(String code, ReportUrlCallback urlCallback) {
        // The cast requires the running Application to be a MainApplication.
        final MainApplication mainApplication = (MainApplication) getApplication();
        new Thread(() -> fetchReportUrl(mainApplication, code, urlCallback)).start();
    }

    public LiveData<Resource<List<PatientRecord>>> getReportStateData() {
        return reportState;
    }

    public List<PatientRecord> getItems() {
        // Null until the first state is posted and applied.
        if (reportState.getValue() == null) {
            return null;
        }
        return reportState.getValue().getData();
    }

    public int getItemCount() {
        return reportState.getValue() != null && reportState.getValue().getData() != null ?
                reportState.getValue().getData().size() : 0;
    }

    public PatientRecord findItemById(String id) {
        // This is a linear scan comparing ids with equals: the first match wins, and no match
        // returns null.
        for (PatientRecord record : getItems()) {
            if (record.getId().equals(id)) {
                return record;
            }
        }
        return null;
    }
}
