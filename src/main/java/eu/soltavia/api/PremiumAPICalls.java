/*
 * Asynchronous wrapper over PremiumAPI that reduces each reply to a success flag, an optional
 * license array and an ApiError. Success means the body's status equals "ok". Otherwise an
 * ApiError is built from the body's message and code, or a server error is reported when no usable
 * body came back. Only activatePremium maps a bodyless 401 to a token-expired error. All four
 * methods share the OnComplete callback.
 */
package eu.soltavia.api;

import eu.soltavia.entities.ApiError;
import eu.soltavia.entities.premium.License;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import java.util.Locale;

public class PremiumAPICalls {

    PremiumAPI api;

    /**
     * Uses the same gateway base URL property as PartnersAPICalls.
     */
    public PremiumAPICalls() {
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("eu.soltavia.url.gateway", "https://gateway.example/dev/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PremiumAPI.class);
    }

    /**
     * The wrapper takes the code before the auth key, but the interface wants auth and then code,
     * so the call reorders them. Swapping them here would send the auth key in the code header.
     */
    public void activatePremium(String userId, String premiumCode, String authKey, OnComplete onActivationComplete) {
        api.activatePremium(userId, authKey, premiumCode).enqueue(new Callback<PremiumAPIResponse>() {
            @Override
            public void onResponse(Call<PremiumAPIResponse> call, Response<PremiumAPIResponse> response) {
                // Retrofit gives a body only for 2xx replies, so a 401 always reaches the second
                // branch.
                if(response.body() != null) {
                    // For {"Status":"ok","Licenses":[...]} the callback gets true, the array and a
                    // null error. For {"Status":"fail","Message":m,"Code":5} it gets false, any
                    // licenses present and ApiError(m, 5).
                    onActivationComplete.onComplete(response.body().getStatus().equals("ok"), response.body().getLicenses(),
                            response.body().getStatus().equals("ok") ? null : new ApiError(response.body().getMessage(), response.body().getCode()));
                } else if(response.code() == 401) {
                    onActivationComplete.onComplete(false, null, ApiError.createTokenExpired());
                } else {
                    onActivationComplete.onComplete(false, null, ApiError.createServerError());
                }
            }

            @Override
            public void onFailure(Call<PremiumAPIResponse> call, Throwable t) {
                onActivationComplete.onComplete(false, null, ApiError.createServerError());
            }
        });
    }

    public void activateSample(String userId, String premiumCode, String authKey, OnComplete onActivationComplete) {
        api.activateSample(userId, authKey, premiumCode).enqueue(new Callback<PremiumAPIResponse>() {
            @Override
            public void onResponse(Call<PremiumAPIResponse> call, Response<PremiumAPIResponse> response) {
                // A body without "Status" falls to the server-error branch, as does any non-2xx
                // reply; a 401 is not treated separately here.
                if(response != null && response.body() != null && response.body().getStatus() != null) {
                    onActivationComplete.onComplete(response.body().getStatus().equals("ok"), response.body().getLicenses(),
                        response.body().getStatus().equals("ok") ? null : new ApiError(response.body().getMessage(), response.body().getCode()));
                }
                else {
                    onActivationComplete.onComplete(false, null, ApiError.createServerError());
                }
            }

            @Override
            public void onFailure(Call<PremiumAPIResponse> call, Throwable t) {
                onActivationComplete.onComplete(false, null, ApiError.createServerError());
            }
        });
    }

    /**
     * Reply handling matches activateSample; the licenses array is passed on as received and is
     * null if the key is missing.
     */
    public void getPremiumStatus(String userId, String authKey, OnComplete onActivationComplete) {
        api.checkPremium(userId, authKey).enqueue(new Callback<PremiumAPIResponse>() {
            @Override
            public void onResponse(Call<PremiumAPIResponse> call, Response<PremiumAPIResponse> response) {
                if(response != null && response.body() != null && response.body().getStatus() != null) {
                    onActivationComplete.onComplete(response.body().getStatus().equals("ok"), response.body().getLicenses(),
                            response.body().getStatus().equals("ok") ? null : new ApiError(response.body().getMessage(), response.body().getCode()));
                }
                else {
                    onActivationComplete.onComplete(false, null, ApiError.createServerError());
                }
            }

            @Override
            public void onFailure(Call<PremiumAPIResponse> call, Throwable t) {
                onActivationComplete.onComplete(false, null, ApiError.createServerError());
            }
        });
    }

    /**
     * The lang header is the default locale's ISO language code, such as "en", read at call time.
     * dateTime is sent unchanged in date_of_usage.
     */
    public void sendSMS(String userId, String authKey, String dateTime, OnComplete onActivationComplete) {
        api.sendSMS(userId, authKey, dateTime, Locale.getDefault().getLanguage()).enqueue(new Callback<PremiumAPIResponse>() {
            @Override
            public void onResponse(Call<PremiumAPIResponse> call, Response<PremiumAPIResponse> response) {
                if(response != null && response.body() != null && response.body().getStatus() != null) {
                    // Licenses are always null here, whatever the body holds.
                    onActivationComplete.onComplete(response.body().getStatus().equals("ok"), null,
                            response.body().getStatus().equals("ok") ? null : new ApiError(response.body().getMessage(), response.body().getCode()));
                }
                else {
                    onActivationComplete.onComplete(false, null, ApiError.createServerError());
                }
            }

            @Override
            public void onFailure(Call<PremiumAPIResponse> call, Throwable t) {
                onActivationComplete.onComplete(false, null, ApiError.createServerError());
            }
        });
    }

    /**
     * On success, error is null. licenses is null on every failure path and may also be null on
     * success if the reply omits them.
     */
    public interface OnComplete {
        void onComplete(boolean success, License[] licenses, ApiError error);
    }

}
