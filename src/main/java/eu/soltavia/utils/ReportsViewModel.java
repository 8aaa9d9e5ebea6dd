/*
 * Loads the user's doctors and, for each one, the latest note tied to them, publishing the result
 * as one Resource list through LiveData. reload runs loadDoctors on a new thread. That method
 * posts loading or reloading, pauses 500 ms and needs a cached user id and a previously signed-in
 * provider. It then fetches doctors, then reports, through chained ReportsAPICalls callbacks, and
 * buildReportItems turns the replies into ScheduleKey rows. addDoctor sends a doctor code off the
 * calling thread and reports through a BooleanCallback. editName hands the profile's current name
 * to a ProfileNameEditor and saves what comes back.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobile.user.signin.SignInProvider;
import com.amazonaws.models.nosql.ProfilesDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.api.ReportsAPICalls;
import eu.soltavia.model.ReportNotes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.onboarding.DoctorListFragment;

public class ReportsViewModel extends AndroidViewModel {
    private final MutableLiveData
            <Resource<List<ScheduleKey>>> stateData = new MutableLiveData<>();
    private final FirebaseAnalytics analytics;

    /**
     * Marks where the latest note came from: a comment on one of the reports, or the doctor's own
     * note list.
     */
    enum NoteKind {REPORT_COMMENT, VIDEOCONSULTATION_INVITE}

    /**
     * Checks this doctor's notes on every report first, then the doctor's own notes, keeping the
     * note with the greatest date. The comparison is strict, so on equal dates a report comment
     * wins over a doctor note. Dates at or below 0 are never chosen, because lastDate starts at 0.
     * For example, a report note at 100 and a doctor note at 250 give (VIDEOCONSULTATION_INVITE,
     * (250, text)). A null note text becomes an empty string.
     */
    private Pair<NoteKind, Pair<Long, String>> findLatestNote(List<ReportNotes> doctorNotes,
                                                              List<Report> reports, String doctorId) {
        Calendar lastDate = Calendar.getInstance();
        lastDate.setTimeInMillis(0);
        ReportNotes lastNote = null;
        NoteKind lastKind = null;
        for (Report report : reports) {
            List<ReportNotes> notes = report.getNotes();
            if (notes == null)
                continue;
            for (ReportNotes note : notes) {
                if (note.getDoctorId() == null)
                    continue;
                if (note.getDoctorId().equals(doctorId)) {
                    if (lastDate.getTimeInMillis() < note.getDate()) {
                        lastDate.setTimeInMillis(note.getDate());
                        lastNote = note;
                        lastKind = NoteKind.REPORT_COMMENT;
                    }
                }
            }
        }
        if (doctorNotes != null) {
            // The doctor's own notes are not filtered by doctor id, unlike the report notes above.
            for (ReportNotes note : doctorNotes) {
                if (lastDate.getTimeInMillis() < note.getDate()) {
                    lastDate.setTimeInMillis(note.getDate());
                    lastNote = note;
                    lastKind = NoteKind.VIDEOCONSULTATION_INVITE;
                }
            }
        }
        if (lastNote == null) {
            return new Pair<>(null, null);
        }
        if (lastNote.getNote() == null) {
            return new Pair<>(lastKind, new Pair<>(lastNote.getDate(), ""));
        }
        return new Pair<>(lastKind, new Pair<>(lastNote.getDate(), lastNote.getNote()));
    }

    /**
     * Runs on the thread started by addDoctor. With no cached user id or no earlier provider it
     * returns without calling booleanCallback.
     */
    private void addDoctorWorker(String code, BooleanCallback booleanCallback) {
        IdentityProvider provider = SignInManager.getInstance(this.getApplication(),
                new ReportsSignInHandler(this)).getPreviouslySignedInProvider();
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        if (userId != null && provider != null) {
            ReportsAPICalls reportsAPICalls = new ReportsAPICalls();
            userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
            reportsAPICalls.addDoctors(userId, provider.getToken(), code,
                    booleanCallback::onComplete);
        }
    }

    private static void saveProfileName(ProfilesDO pdo, MainApplication application, String name, String surname) {
        pdo.setName(name);
        pdo.setSurname(surname);
        application.saveProfile(pdo);
    }

    private static void editProfileName(ProfileNameEditor editor, MainApplication application, ProfilesDO pdo) {
        // The editor receives the current name and surname, and whatever it submits is written to
        // the profile and saved.
        editor.edit(pdo.getName(), pdo.getSurname(), (name, surname) -> saveProfileName(pdo, application, name, surname));
    }

    /**
     * A null report list posts an error. Otherwise there is exactly one item per doctor, in the
     * order of doctors.
     */
    private void buildReportItems(ArrayList<PatientRecord> doctors, List<Report> reports) {
        if (reports == null) {
            stateData.postValue(new Resource<List<ScheduleKey>>().setError(null));
            return;
        }
        List<ScheduleKey> items = new ArrayList<>();
        for (PatientRecord doctor : doctors) {
            Pair<NoteKind, Pair<Long, String>> maybeNote = findLatestNote(doctor.getNotes(), reports, doctor.getId());
            // second is null exactly when findLatestNote found no note, and the row then carries
            // only the doctor.
            if (maybeNote.second != null) {
                items.add(new ScheduleKey(doctor, maybeNote.second.second, maybeNote.first, maybeNote.second.first));
            } else {
                items.add(new ScheduleKey(doctor, null, null, null));
            }
        }
        stateData.postValue(new Resource<List<ScheduleKey>>().setSuccess(items));

    }

    /**
     * Second step of the chain. A null doctor list posts an error. Otherwise reports are fetched
     * with the same id and token, and buildReportItems runs in that callback.
     */
    private void loadReports(ReportsAPICalls reportsAPICalls, String id, SignInProvider provider, ArrayList<PatientRecord> doctors) {
        if (doctors == null)
            stateData.postValue(new Resource<List<ScheduleKey>>().setError(null));
        else
            reportsAPICalls.getReports(id, provider.getToken(), reports -> buildReportItems(doctors, reports));
    }

    private void loadDoctors() {
        // An existing list is passed on as reloading, so the screen can keep it while new data
        // loads.
        if (stateData.getValue() == null || stateData.getValue().getData() == null) {
            stateData.postValue(new Resource<List<ScheduleKey>>().setLoading());
        } else {
            stateData.postValue(new Resource<List<ScheduleKey>>().setReloading(stateData.getValue().getData()));
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            stateData.postValue(new Resource<List<ScheduleKey>>().setError(e));
            return;
        }
        SignInProvider provider = SignInManager.getInstance(this.getApplication(),
                new DoctorsSignInHandler(this)).getPreviouslySignedInProvider();
        String id = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        // Without a cached user id or a remembered provider no request is made, and an error is
        // posted instead.
        if (id == null || provider == null) {
            stateData.postValue(new Resource<List<ScheduleKey>>().setError(null));
            return;
        }
        ReportsAPICalls reportsAPICalls = new ReportsAPICalls();
        reportsAPICalls.getDoctors(id, provider.getToken(), doctors -> loadReports(reportsAPICalls, id, provider, doctors));
    }

    private void loadInBackground() {
        new Thread(this::loadDoctors).start();
    }

    public void addDoctor(String code, BooleanCallback booleanCallback) {
        // The request runs on a new thread, so addDoctor returns before any outcome is known.
        new Thread(() -> addDoctorWorker(code, booleanCallback)).start();
    }

    public LiveData<Resource<List<ScheduleKey>>> getStateLiveData() {
        return stateData;
    }

    public void editName(ProfileNameEditor editor) {
        MainApplication application = getApplication();
        application.getProfile(pdo -> editProfileName(editor, application, pdo));
    }

    public void logEvent(String text, Bundle bundle) {
        analytics.logEvent(text, bundle);
    }

    public void reload() {
        this.loadInBackground();
    }

    public interface ProfileNameEditor {
        void edit(String currentName, String currentSurname, DoctorListFragment.NameSubmitCallback callback);
    }

    public interface BooleanCallback {
        void onComplete(boolean ok);
    }

    /**
     * Nothing is loaded here, so stateData stays empty until reload is called.
     */
    public ReportsViewModel(@NonNull Application application) {
        super(application);
        this.analytics = FirebaseAnalytics.getInstance(getApplication());
    }
}
