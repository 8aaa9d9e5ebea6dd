/*
 * Wraps InPostAPI behind a single asynchronous call. The constructor builds an s from s.a_2, given
 * a base address and a_2.a(), and obtains the InPostAPI from it. getPoints always sends the fixed
 * type "parcel_locker" and hands pointsCall.a a d_2 whose two methods both report to
 * OnPointsComplete: onResponse passes on response.d(), while onFailure passes null. Every listener
 * therefore has to handle a null PointsResponse.
 */
package eu.soltavia.api;

import com.points.PointsResponse;

import f.a.a.a_2;
import f.b_2;
import f.d_2;
import f.r;
import f.s;

public class InPostAPICalls {
    /**
     * Set once in the constructor, so getPoints can run only on a constructed instance.
     */
    InPostAPI api;

    public InPostAPICalls() {
        s retrofit = new s.a_2()
                .a("https://api-shipx-pl.easypack24.net/v1/")
                .a(a_2.a())
                .a()
                ;

        api = retrofit.a(InPostAPI.class);
    }

    public void getPoints(String postCode, final OnPointsComplete onPointsComplete) {
        b_2<PointsResponse> pointsCall = api.getPoints(postCode, "parcel_locker");
        pointsCall.a(new d_2<PointsResponse>() {
            @Override
            public void onResponse(b_2<PointsResponse> call, r<PointsResponse> response) {
                onPointsComplete.onComplete(response.d());
            }

            @Override
            public void onFailure(b_2<PointsResponse> call, Throwable t) {
                onPointsComplete.onComplete(null);
            }
        });
    }

    public interface OnPointsComplete {
        void onComplete(PointsResponse root);
    }
}
