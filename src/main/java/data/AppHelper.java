package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide values kept across restarts. The last sync time limits how often the guardian is
 * told about a usage.
 */
public class AppHelper {
    private static AppHelper instance;

    private final SharedPreferences prefs;

    private AppHelper(Context context) {
        prefs = context.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
    }

    public static synchronized AppHelper getInstance(Context context) {
        if (instance == null)
            instance = new AppHelper(context.getApplicationContext());
        return instance;
    }

    /** Time of the last sync in epoch milliseconds, 0 when there was none. */
    public long getLastSyncMillis() {
        return prefs.getLong("lastSyncMillis", 0);
    }

    public void setLastSyncMillis(long millis) {
        prefs.edit().putLong("lastSyncMillis", millis).apply();
    }
}
