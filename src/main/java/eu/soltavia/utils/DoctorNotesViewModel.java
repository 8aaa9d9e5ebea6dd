/*
 * Loads a patient's note threads with one doctor and publishes them as a Resource through
 * LiveData. load starts a background thread that posts a loading state, waits half a second,
 * checks the doctor id and the cached sign-in, and then requests the reports. The reports callback
 * keeps only reports the doctor has written in and turns them into report threads. It then makes a
 * second request for doctor records, whose callback adds one video-consultation thread per
 * invitation note, sorts everything and posts success. Each failure on the way posts an error,
 * mostly with a null cause, and addNote reloads the whole list once its call completes.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobile.user.signin.SignInProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.api.ReportsAPICalls;
import eu.soltavia.model.ReportNotes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DoctorNotesViewModel extends androidx.lifecycle.AndroidViewModel {
    /**
     * Every write uses postValue, which is allowed off the main thread; the loading steps run on
     * the thread started by startLoading and in API callbacks.
     */
    private final MutableLiveData<Resource<List<ReportThreadItem>>> reports;
    /**
     * May be null, and loadInBackground then posts an error before making any network call.
     */
    private final String doctorId;
    private final FirebaseAnalytics analytics;

    public DoctorNotesViewModel(Application application, String doctorId) {
        super(application);

        this.reports = new MutableLiveData<>();
        this.doctorId = doctorId;
        this.analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    public LiveData<Resource<List<ReportThreadItem>>> getReports() {
        return this.reports;
    }

    public void logEvent(String event, Bundle params) {
        this.analytics.logEvent(event, params);
    }

    public void load() {
        startLoading();
    }

    /**
     * Orders threads by ascending thread id through Long.compare, so report threads and
     * video-consultation threads interleave by that id.
     */
    private static int compareByDate(ReportThreadItem o1, ReportThreadItem o2) {
        return Long.compare(o1.getThreadId(), o2.getThreadId());
    }

    /**
     * Notes written by this doctor become doctor messages, and notes whose doctor id equals the
     * signed-in user's id become user messages. Notes from anyone else, or with no doctor id, are
     * dropped. The thread date is read from the first note, so each report needs at least one
     * note; filterDoctorReports guarantees this because it keeps only reports that have a note
     * from this doctor.
     */
    private List<ReportThreadItem> buildThreads(List<Report> reportList, String userId) {
        List<ReportThreadItem> threads = new ArrayList<>();

        for (Report report : reportList) {
            List<ReportNotes> notes = report.getNotes();
            if (notes == null) continue;
            List<ReportNotesItem> threadItems = new ArrayList<>();

            for (ReportNotes note : notes) {
                if (note.getDoctorId() == null) continue;

                if (note.getDoctorId().equals(doctorId)) {
                    threadItems.add(
                            new ReportNotesItem(note, ReportNotesItem.MessageType.REPORT_DOCTOR_MESSAGE)
                    );
                } else if (note.getDoctorId().equals(userId)) {
                    threadItems.add(
                            new ReportNotesItem(note, ReportNotesItem.MessageType.REPORT_USER_MESSAGE)
                    );
                }
            }

            // The thread is dated by the first note in the report's list, whichever message type
            // that note produced.
            threads.add(
                    new ReportThreadItem(
                            report.getNotes().get(0).getDate(),
                            ReportThreadItem.ThreadType.REPORT_THREAD,
                            report,
                            threadItems
                    )
            );
        }

        return threads;
    }

    /**
     * Keeps a report only when at least one of its notes carries this view model's doctor id.
     * Reports with null or empty notes are dropped, and the original order is kept.
     */
    private List<Report> filterDoctorReports(List<Report> reportList) {
        List<Report> doctorReports = new ArrayList<>();

        for (Report report : reportList) {
            boolean doctorIsPresent = false;
            List<ReportNotes> notes = report.getNotes();

            if (notes != null && !notes.isEmpty()) {
                for (ReportNotes note : notes) {
                    if (note.getDoctorId() != null &&
                            note.getDoctorId().equals(this.doctorId)) {
                        doctorIsPresent = true;
                        break;
                    }
                }
            }

            if (doctorIsPresent) {
                doctorReports.add(report);
            }
        }

        return doctorReports;
    }

    /**
     * Uses only the first patient record whose id equals the doctor id; the break at the end of
     * the loop body stops after that match, so later matching records are ignored. Each of that
     * record's notes becomes a separate thread with a null report and a single invitation message
     * dated by the note. When nothing matches, the list is empty.
     */
    private List<ReportThreadItem> buildVideoConsultationThreads(List<PatientRecord> patientRecords) {
        List<ReportThreadItem> threadItems = new ArrayList<>();

        for (PatientRecord record : patientRecords) {
            if (!record.getId().equals(doctorId)) continue;
            List<ReportNotes> notes = record.getNotes();

            if (notes != null) {
                for (ReportNotes note : notes) {
                    List<ReportNotesItem> messages = new ArrayList<>();
                    messages.add(
                            new ReportNotesItem(note, ReportNotesItem.MessageType.VIDEOCONSULTATION_INVITATION)
                    );

                    threadItems.add(
                            new ReportThreadItem(
                                    note.getDate(),
                                    ReportThreadItem.ThreadType.VIDEOCONSULTATION_THREAD,
                                    null,
                                    messages
                            )
                    );
                }
            }

            break;
        }

        return threadItems;
    }

    /**
     * A null record list posts an error, and the report threads built so far are dropped.
     */
    private void onDoctorsLoaded(List<ReportThreadItem> reportThreads,
                                 ArrayList<PatientRecord> records) {
        if (records == null) {
            this.reports.postValue(new Resource<List<ReportThreadItem>>().setError(null));
            return;
        }

        // Appends to the list built in onReportsLoaded, then sorts the combined list in place
        // before posting it.
        reportThreads.addAll(buildVideoConsultationThreads(records));
        Collections.sort(reportThreads, DoctorNotesViewModel::compareByDate);
        this.reports.postValue(new Resource<List<ReportThreadItem>>().setSuccess(reportThreads));
    }

    /**
     * Runs as the getReports callback, so the user id, API client and provider come from
     * loadInBackground. The lambda below keeps the built report threads until the doctor records
     * arrive, and the second request reuses the same client and token.
     */
    private void onReportsLoaded(String userId, ReportsAPICalls reportsAPICalls,
                                 SignInProvider provider,
                                 List<Report> reportList) {
        if (reportList == null) {
            this.reports.postValue(new Resource<List<ReportThreadItem>>().setError(null));
            return;
        }

        reportList = filterDoctorReports(reportList);
        List<ReportThreadItem> reportThreads = buildThreads(reportList, userId);

        reportsAPICalls.getDoctors(userId, provider.getToken(), (ArrayList<PatientRecord> records) ->
                this.onDoctorsLoaded(reportThreads, records)
        );
    }

    /**
     * The loading state is posted before the 500 ms sleep, so observers always see it first. An
     * interrupt during the sleep posts an error that carries the InterruptedException.
     */
    private void loadInBackground() {
        this.reports.postValue(new Resource<List<ReportThreadItem>>().setLoading());

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            this.reports.postValue(new Resource<List<ReportThreadItem>>().setError(e));
            return;
        }

        if (this.doctorId == null) {
            this.reports.postValue(new Resource<List<ReportThreadItem>>().setError(null));
            return;
        }

        // Both the previously signed-in provider and the cached user id must be present; if either
        // is null, the load ends with an error and no request is made.
        final SignInManager signInManager = SignInManager.getInstance(getApplication(), new DoctorNotesSignInHandler(this));
        final SignInProvider signInProvider = signInManager.getPreviouslySignedInProvider();
        final String uuid = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();

        if (uuid == null ||
                signInProvider == null) {
            this.reports.postValue(new Resource<List<ReportThreadItem>>().setError(null));
            return;
        }

        final ReportsAPICalls reportsAPICalls = new ReportsAPICalls();
        reportsAPICalls.getReports(uuid,
                signInProvider.getToken(),
                (List<Report> reportList) ->
                    this.onReportsLoaded(uuid, reportsAPICalls, signInProvider, reportList)
        );
    }

    private void startLoading() {
        new Thread(this::loadInBackground).start();
    }

    /**
     * Does nothing, and posts no error, when there is no cached user id or no previously signed-in
     * provider. The cached user id is read twice: once for the check and once for the call.
     */
    public void addNote(Report report, String note) {
        IdentityProvider idProvider = SignInManager.getInstance(getApplication(), new IdentityManager.SignInResultsHandler() {
            @Override
            public void onSuccess(IdentityProvider identityProvider) {}

            @Override
            public void onCancel(IdentityProvider identityProvider) {}

            @Override
            public void onError(IdentityProvider identityProvider, Exception e) {}
        }).getPreviouslySignedInProvider();

        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null &&
                idProvider != null) {
            new ReportsAPICalls().addNote(
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID(),
                    idProvider.getToken(),
                    report.getReportId(),
                    note,
                    (List<ReportNotes> notes) -> this.onNoteAdded(notes)
            );
        }
    }

    /**
     * The returned notes are not used. Any completion simply reloads everything.
     */
    private void onNoteAdded(List<ReportNotes> notes) {
        this.load();
    }

    /**
     * Lets a ViewModelProvider build a DoctorNotesViewModel with a doctor id, which a no-argument
     * factory could not pass to the constructor.
     */
    public static class DoctorNotesViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final String doctorId;

        public DoctorNotesViewModelFactory(Application application, String doctorId) {
            this.application = application;
            this.doctorId = doctorId;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Unchecked cast: whatever class is requested, a DoctorNotesViewModel is returned.
            return (T)new DoctorNotesViewModel(application, doctorId);
        }

        /**
         * Falls back to the interface's default implementation, which in androidx calls the
         * single-argument create above.
         */
        @Override
        public ViewModel create(Class modelClass, androidx.lifecycle.viewmodel.CreationExtras extras) {
            return ViewModelProvider.Factory.super.create(modelClass, extras);
        }
    }
}
