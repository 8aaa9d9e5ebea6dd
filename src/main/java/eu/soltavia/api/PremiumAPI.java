/*
 * Declares the premium gateway endpoints; every argument travels as a header. activatePremium and
 * activateSample share one POST path and differ only in sending a "code" or a "sample" header.
 */
package eu.soltavia.api;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface PremiumAPI {

    @POST("premium")
    Call<PremiumAPIResponse> activatePremium(@Header("userid") String itemId, @Header("Auth") String Auth, @Header("code") String code);

    @POST("premium")
    Call<PremiumAPIResponse> activateSample(@Header("userid") String itemId, @Header("Auth") String Auth, @Header("sample") String sample);

    /**
     * Same path as the two POSTs, but a GET carrying only the identity headers.
     */
    @GET("premium")
    Call<PremiumAPIResponse> checkPremium(@Header("userid") String itemId, @Header("Auth") String Auth);

    /**
     * The date goes out exactly as the caller formatted it.
     */
    @GET("sendsms")
    Call<PremiumAPIResponse> sendSMS(@Header("userid") String itemId, @Header("Auth") String Auth, @Header("date_of_usage") String date, @Header("lang") String language);

}
