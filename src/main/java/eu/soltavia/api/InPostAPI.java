package eu.soltavia.api;

import com.points.PointsResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Call;

/**
 * getPoints sends zipCode and the second argument under the query names given in the annotations.
 * InPostAPICalls always passes "parcel_locker" as the second argument.
 */
public interface InPostAPI {
    @GET("points")
    Call<PointsResponse> getPoints(@Query("relative_post_code") String zipCode, @Query("type") String parcel_locker);
}
