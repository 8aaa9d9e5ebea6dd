/*
 * Declares the Retrofit endpoints that APICalls uses: two allergen lookups by region and decade, a
 * terms date fetch, a code check, and two POSTs that send a string body.
 */
package eu.soltavia.api;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.POST;

public interface API {


    /**
     * Both integers fill path segments, so region 3 and decade 2 request region/3/2.
     */
    @GET("region/{region}/{decade}")
    Call<APIAlergensResponse> getAlergens(@Path("region") Integer region, @Path("decade") Integer decade);

    @GET("region2/{region}/{decade}")
    Call<APIAlergensResponse2> getAlergens2(@Path("region") Integer region, @Path("decade") Integer decade);

    @GET("terms")
    Call<APITermsDateResponse> getTermsDate();

    @POST("address/{code}")
    Call<APIResponse> address(@Path("code") String code, @Body String json);

    @GET("code/{code}")
    Call<APIResponse> verify(@Path("code") String code);

    /**
     * The information argument fills the user path segment.
     */
    @POST("error/{mail}/{user}")
    Call<APIResponse> error(@Path("mail") String mail, @Path("user") String information, @Body String json);
}
