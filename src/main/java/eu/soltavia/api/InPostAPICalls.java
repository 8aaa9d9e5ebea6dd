package eu.soltavia.api;

import com.points.PointsResponse;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Wraps InPostAPI. Each instance builds its own client against the fixed v1 base URL.
 */
public class InPostAPICalls {
    InPostAPI api;

    public InPostAPICalls() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api-shipx-pl.easypack24.net/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                ;

        api = retrofit.create(InPostAPI.class);
    }

    /**
     * Always asks for parcel_locker points. A failed call reports null to onPointsComplete, so the
     * callback must accept a null PointsResponse.
     */
    public void getPoints(String postCode, final OnPointsComplete onPointsComplete) {
        Call<PointsResponse> pointsCall = api.getPoints(postCode, "parcel_locker");
        pointsCall.enqueue(new Callback<PointsResponse>() {
            @Override
            public void onResponse(Call<PointsResponse> call, Response<PointsResponse> response) {
                onPointsComplete.onComplete(response.body());
            }

            @Override
            public void onFailure(Call<PointsResponse> call, Throwable t) {
                onPointsComplete.onComplete(null);
            }
        });
    }

    public interface OnPointsComplete {
        void onComplete(PointsResponse root);
    }
}
