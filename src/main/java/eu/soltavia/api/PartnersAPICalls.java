/*
 * Asynchronous wrapper over PartnersAPI that reports results through its own callback interfaces.
 * Adding a user succeeds on any 2xx. Fetching terms hands back the status and both term texts when
 * a body arrived, and false with all nulls otherwise.
 */
package eu.soltavia.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

public class PartnersAPICalls {

    PartnersAPI api;

    /**
     * The base URL comes from eu.soltavia.url.gateway, with a fixed fallback. PremiumAPICalls
     * reads the same property, so both clients target one gateway.
     */
    public PartnersAPICalls() {
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("eu.soltavia.url.gateway", "https://gateway.example/dev/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PartnersAPI.class);
    }

    /**
     * The reply body is ignored; success is isSuccessful(), so any 2xx status counts.
     */
    public void addUsertoPartner(String authKey, String partnersUserId, OnComplete onComplete) {
        api.addUsertoPartner(authKey, partnersUserId).enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                onComplete.onComplete(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                onComplete.onComplete(false);
            }
        });
    }

    public void getTermsForPartners(String authKey, String partnersUserId, OnPartnerTermsComplete onComplete) {
        api.getTermsForPartners(authKey, partnersUserId).enqueue(new Callback<PartnersAPIResponse>() {
            @Override
            public void onResponse(Call<PartnersAPIResponse> call, Response<PartnersAPIResponse> response) {
                // Retrofit gives a body only for 2xx replies, so the else branch covers error
                // codes and empty 2xx replies. Status and terms may still be null here if their
                // keys were missing.
                if(response.body() != null) {
                    onComplete.onComplete(response.isSuccessful(), response.body().getStatus(), response.body().getShortTerms(), response.body().getLongTerms());
                }
                else {
                    onComplete.onComplete(false, null, null, null);
                }
            }

            @Override
            public void onFailure(Call<PartnersAPIResponse> call, Throwable t) {
                onComplete.onComplete(false, null, null, null);
            }
        });
    }

    public interface OnComplete {
        void onComplete(boolean success);
    }

    public interface OnPartnerTermsComplete {
        void onComplete(boolean success, String status, String shortTerms, String longTerms);
    }

}
