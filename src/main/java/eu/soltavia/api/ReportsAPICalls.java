/*
 * Wraps the Retrofit reports service in callback methods. Each call is enqueued asynchronously,
 * and its outcome is reduced to a plain value for a one-method listener; on Android, Retrofit
 * delivers these callbacks on the main thread. Fetch calls pass the parsed list, or null when the
 * request fails or the response has no body. The doctor add and rename calls pass a boolean.
 */
package eu.soltavia.api;

import android.util.Log;

import eu.soltavia.model.ReportNotes;
import eu.soltavia.utils.PatientRecord;
import eu.soltavia.utils.Report;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ReportsAPICalls {

    /**
     * Built once per object when it is constructed, so the eu.soltavia.url.reports system property
     * must be set before then; a later change is not seen, and without the property the built-in
     * default base URL is used.
     */
    ReportsAPI api = new Retrofit.Builder()
            .baseUrl(System.getProperty("eu.soltavia.url.reports", "https://reports-api.example/dev/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ReportsAPI.class);

    /**
     * The listener gets null both on a transport or conversion failure and on a response without a
     * body, which Retrofit gives for non-2xx statuses, so callers cannot tell these apart; a
     * present body still yields null if its JSON had no reports key.
     */
    public void getReports(String userUuid, String authToken, final OnComplete onActivationComplete) {
        api.getReports(userUuid, authToken).enqueue(new Callback<ReportsAPIResponse>() {
            @Override
            public void onFailure(Call<ReportsAPIResponse> call, Throwable t) {
                onActivationComplete.onComplete(null);
            }

            @Override
            public void onResponse(Call<ReportsAPIResponse> call, Response<ReportsAPIResponse> response) {

                if (response.body() == null) {
                    onActivationComplete.onComplete(null);
                    return;
                }

                onActivationComplete.onComplete(response.body().getReports());

            }
        });
    }

    /**
     * A null argument means no usable result, while an empty list means the server returned no
     * reports.
     */
    public interface OnComplete {
        void onComplete(List<Report> reports);
    }

    public void getDoctors(String userUuid, String authToken, final OnDoctorsGetComplete onComplete) {
        api.getDoctors(userUuid, authToken).enqueue(new Callback<DoctorsAPIResponse>() {
            @Override
            public void onFailure(Call<DoctorsAPIResponse> call, Throwable t) {
                onComplete.onComplete(null);
            }

            @Override
            public void onResponse(Call<DoctorsAPIResponse> call, Response<DoctorsAPIResponse> response) {

                if (response.body() == null) {
                    onComplete.onComplete(null);
                    return;
                }

                onComplete.onComplete(response.body().getDoctors());
            }
        });
    }

    public interface OnDoctorsGetComplete {
        void onComplete(ArrayList<PatientRecord> patients);
    }

    /**
     * Reports true only when a body arrived and its status is exactly "ok": String.matches must
     * match the whole string, so "OK" or "ok " fail. Every other outcome, including a transport
     * failure, reports false.
     */
    public void addDoctors(String code, String userUuid, String nickname, final ReportsAPICalls.OnAddComplete onAddComplete) {
        api.addDoctor(code, userUuid, nickname).enqueue(new Callback<AddDoctorAPIResponse>() {
            @Override
            public void onFailure(Call<AddDoctorAPIResponse> call, Throwable t) {

                onAddComplete.onComplete(false);

            }

            @Override
            public void onResponse(Call<AddDoctorAPIResponse> call, Response<AddDoctorAPIResponse> response) {
                Log.d("Response", String.valueOf(response));

                if (response.body() == null) {
                    onAddComplete.onComplete(false);
                    return;
                }

                if (!response.body().getStatus().matches("ok")) {
                    onAddComplete.onComplete(false);
                    return;
                }
                // A non-null body already implies a 2xx status in Retrofit, so this passes true.
                onAddComplete.onComplete(response.isSuccessful());
            }
        });
    }

    /**
     * Unlike addDoctors, success depends only on the HTTP status and the body is never read, so a
     * 2xx carrying an error payload still reports true.
     */
    public void changeNameForDoctor(String code, String userUuid, String nickname, String doctorUuid, final ReportsAPICalls.OnAddComplete onAddComplete) {
        api.changeNameForDoctor(code, userUuid, nickname, doctorUuid).enqueue(new Callback<APIResponse>() {
            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {

                onAddComplete.onComplete(false);

            }

            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                Log.d("Response", String.valueOf(response));
                onAddComplete.onComplete(response.isSuccessful());
            }
        });
    }

    public interface OnAddComplete {
        void onComplete(boolean success);
    }

    public void addNote(String patientUuid, String doctorUuid, String authToken, String note, ReportsAPICalls.OnNotesComplete onComplete) {
        // The note is sent as a raw text/plain body instead of going through the Gson converter,
        // so the string is not wrapped in JSON quotes.
        RequestBody noteRequestBody = RequestBody.create(MediaType.parse("text/plain"), note);
        api.addNotes(patientUuid, doctorUuid, authToken, noteRequestBody).enqueue(new Callback<ReportsNotesAPIResponse>() {
            @Override
            public void onFailure(Call<ReportsNotesAPIResponse> call, Throwable t) {
                onComplete.onComplete(null);
            }

            @Override
            public void onResponse(Call<ReportsNotesAPIResponse> call, Response<ReportsNotesAPIResponse> response) {
                if (response.body() == null) {
                    onComplete.onComplete(null);
                    return;
                }
                onComplete.onComplete(response.body().getNotes());
            }
        });
    }

    public interface OnNotesComplete {
        void onComplete(List<ReportNotes> notes);
    }
}
