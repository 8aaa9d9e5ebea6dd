/*
 * Reports whether the device has a usable network connection. On Android 10 and below it asks
 * ConnectivityManager through the older NetworkInfo API, and on later releases through
 * NetworkCapabilities.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class ConnectivityUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return !(networkInfo == null || !networkInfo.isConnected());
        } else {
            NetworkCapabilities nwk = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (nwk != null) {
                // Only cellular, Wi-Fi or Ethernet transports count, so a network with only
                // another transport, such as Bluetooth, returns false. Null capabilities, as when
                // no network is active, also give false.
                return nwk.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nwk.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nwk.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            } else {
                return false;
            }
        }
    }
}
