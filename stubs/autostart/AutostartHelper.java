// Stand-in for the auto-start permission helper library (not served): opens the system screen for the app's background run.
package autostart;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AutostartHelper {

    public static final Companion Companion = new Companion();

    private static final AutostartHelper MANAGER = new AutostartHelper();

    public static final class Companion {

        private Companion() {
        }

        public AutostartHelper getManager() {
            return MANAGER;
        }
    }

    /**
     * Opens (when open is true) the app's system settings page, where its background run is allowed;
     * returns whether such a page exists.
     */
    public boolean enableBackgroundRun(Context context, boolean open, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) return false;
        if (!open) return true;
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
