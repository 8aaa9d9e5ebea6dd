/*
 * Declares report and doctor endpoints; all take a user id and an auth value as headers. The notes
 * POST also sends a report id header and a raw OkHttp body.
 */
package eu.soltavia.api;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import okhttp3.RequestBody;

public interface ReportsAPI {

    /**
     * RequestBody bypasses the Gson converter, so the caller picks both the content and the media
     * type.
     */
    @POST("notes")
    Call<ReportsNotesAPIResponse> addNotes(
            @Header("usr") String usr,
            @Header("auth") String Auth,
            @Header("reportid") String reportid,
            @Body RequestBody body
    );

    @GET("reports")
    Call<ReportsAPIResponse> getReports(@Header("usr") String itemId, @Header("Auth") String Auth);

    /**
     * Header names mix "Auth" and "auth", which HTTP treats alike, but "usr" and "userId" are
     * different headers.
     */
    @POST("adddoctor")
    Call<AddDoctorAPIResponse> addDoctor(
            @Header("userId") String itemId,
            @Header("Auth") String auth,
            @Header("code") String doctorCode
    );

    @POST("changenamefordoctor")
    Call<APIResponse> changeNameForDoctor(
            @Header("userId") String itemId,
            @Header("auth") String auth,
            @Header("name") String name,
            @Header("surname") String surname
    );


    @POST("getdoctors")
    Call<DoctorsAPIResponse> getDoctors(
            @Header("userId") String itemId,
            @Header("auth") String auth
    );
}
