/*
 * Declares one lookup on "points" that takes a postal code and a type and returns a b_2 of
 * PointsResponse.
 */
package eu.soltavia.api;

import com.points.PointsResponse;

import f.b.f_2;
import f.b.t;
import f.b_2;

public interface InPostAPI {
    @f_2(a = "points")
    b_2<PointsResponse> getPoints(@t(a = "relative_post_code") String zipCode, @t(a = "type") String parcel_locker);
}
