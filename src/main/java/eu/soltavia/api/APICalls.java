/*
 * Wraps the API interface in asynchronous calls that report back through small callback interfaces
 * rather than Retrofit types. Each method enqueues one request and turns the outcome into a
 * success flag plus whatever data the body carried. A network failure yields false, with null or
 * zero data. Most methods judge success by an exact 200 status; terms accepts any 2xx.
 */
package eu.soltavia.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

public class APICalls {

    /**
     * Built once in the constructor and shared by every method.
     */
    API api;

    /**
     * The base URL comes from the eu.soltavia.url.service system property, with a fixed fallback,
     * so the property must be set before construction. Retrofit rejects a base URL whose path does
     * not end in a slash, so an override needs the trailing slash.
     */
    public APICalls() {
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("eu.soltavia.url.service", "https://service.example/api2.php/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(API.class);
    }

    /**
     * Reports true only for HTTP 200; any other code, including another 2xx, counts as failure,
     * and the body is ignored.
     */
    public void verify(String serial, OnComplete onVerifyComplete) {
        api.verify(serial).enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                onVerifyComplete.onComplete(response.code() == 200);
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                onVerifyComplete.onComplete(false);
            }
        });
    }

    /**
     * The address string becomes the request body through the Gson converter, which writes a
     * String as a quoted JSON string rather than raw text.
     */
    public void address(String serial, String address, OnComplete onVerifyComplete) {
        api.address(serial, address).enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                onVerifyComplete.onComplete(response.code() == 200);
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                onVerifyComplete.onComplete(false);
            }
        });
    }

    /**
     * The error argument fills the user path segment and message becomes the body; the result is
     * judged as in verify.
     */
    public void error(String serial, String error, String message, OnComplete onVerifyComplete) {
        api.error(serial, error, message).enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                onVerifyComplete.onComplete(response.code() == 200);
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                onVerifyComplete.onComplete(false);
            }
        });
    }

    /**
     * The flag and the data are independent. A 201 with a body gives false plus data, and a 200
     * whose JSON lacks "alergens" gives true plus null, so callers must check both.
     */
    public void alergens(int regionId, int dateId, OnAlergensComplete onAlergensComplete) {
        api.getAlergens(regionId, dateId).enqueue(new Callback<APIAlergensResponse>() {
            @Override
            public void onResponse(Call<APIAlergensResponse> call, Response<APIAlergensResponse> response) {
                onAlergensComplete.onComplete(response.code() == 200, response.body() == null ? null : response.body().getAlergens());
            }

            @Override
            public void onFailure(Call<APIAlergensResponse> call, Throwable t) {
                onAlergensComplete.onComplete(false, null);
            }
        });
    }

    public void alergens2(int regionId, int dateId, OnAlergens2Complete onAlergensComplete) {
        api.getAlergens2(regionId, dateId).enqueue(new Callback<APIAlergensResponse2>() {
            @Override
            public void onResponse(Call<APIAlergensResponse2> call, Response<APIAlergensResponse2> response) {
                // The body is read once, and both objects are taken from it; each may be null on
                // its own if its key is missing.
                APIAlergensResponse2 body = response.body();
                onAlergensComplete.onComplete(response.code() == 200, body == null ? null : body.getAlergens(), body == null ? null : body.getTimes());
            }

            @Override
            public void onFailure(Call<APIAlergensResponse2> call, Throwable t) {
                onAlergensComplete.onComplete(false, null, null);
            }
        });
    }

    /**
     * Unlike the other methods, this uses isSuccessful, so any 2xx counts. A missing body or a
     * failure reports a date of zero.
     */
    public void terms(OnTermsComplete onTermsComplete) {
        api.getTermsDate().enqueue(new Callback<APITermsDateResponse>() {
            @Override
            public void onResponse(Call<APITermsDateResponse> call, Response<APITermsDateResponse> response) {
                APITermsDateResponse body = response.body();
                onTermsComplete.onComplete(response.isSuccessful(), body == null ? 0 : body.getDate());
            }

            @Override
            public void onFailure(Call<APITermsDateResponse> call, Throwable t) {
                onTermsComplete.onComplete(false, 0);
            }
        });
    }

    public interface OnComplete {
        void onComplete(boolean success);
    }

    public interface OnAlergensComplete {
        void onComplete(boolean success, Alergens alergens);
    }

    /**
     * Either Alergens may be null independently of the flag.
     */
    public interface OnAlergens2Complete {
        void onComplete(boolean success, Alergens alergens, Alergens times);
    }

    /**
     * date is zero whenever no body was received.
     */
    public interface OnTermsComplete {
        void onComplete(boolean success, long date);
    }

}
