/*
 * Declares two partner endpoints on the gateway. Each takes the caller's auth value and a partner
 * user id as request headers rather than as path segments or a body.
 */
package eu.soltavia.api;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface PartnersAPI {

    @POST("addusertopartner")
    Call<APIResponse> addUsertoPartner(
            @Header("auth") String userId,
            @Header("partnersuserid") String partnerId
    );

    @GET("gettermsforpartners")
    Call<PartnersAPIResponse> getTermsForPartners(
            @Header("auth") String userId,
            @Header("partnersuserid") String partnerId
    );

}
