/*
 * Reports whether Wi-Fi or mobile data is connected, using ConnectivityManager's per-type
 * NetworkInfo lookup.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    @SuppressWarnings({ "deprecation", "deprecation" })
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetwork = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Either network in CONNECTED state is enough; a network type missing on the device
        // returns null and counts as not connected.
        if ((wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED) ||
                (mobileNetwork != null && mobileNetwork.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        }
        return false;
    }

}
