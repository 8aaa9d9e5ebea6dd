/*
 * Retrofit interface that POSTs a raw string body to the relative path "initpayu", with
 * caller-supplied headers, and returns a TokenResponse.
 */
package eu.soltavia.api;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.Call;

import java.util.Map;

public interface ShopAPI {
    @POST("initpayu")
    Call<TokenResponse> init(@HeaderMap Map<String, String> header, @Body String token);
}
