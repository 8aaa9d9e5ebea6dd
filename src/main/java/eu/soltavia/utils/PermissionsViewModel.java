/*
 * Records which of three permission kinds a screen requires and answers whether all of them are
 * currently granted. requestPermission only appends the kind to a list. hasRequiredPermissions
 * then checks just the recorded kinds: notification permission, full-screen-intent permission and
 * exact-alarm scheduling. Each check is gated on the Android versions where it applies. The system
 * managers are fetched once, at construction, from the application.
 */
package eu.soltavia.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;
import java.util.List;

public class PermissionsViewModel extends AndroidViewModel {

    public enum RequiredPermission {
        NOTIFICATIONS_PERMISSION,
        FULL_SCREEN_INTENT_PERMISSION,
        ALARMS_PERMISSION
    }

    private final NotificationManager notificationManager;
    private final AlarmManager alarmManager;

    /**
     * Duplicates do no harm because the list is only queried with contains. Nothing here clears
     * it, so a kind stays required for the view model's lifetime.
     */
    private final List<RequiredPermission> pendingPermissions = new ArrayList<>();

    public PermissionsViewModel(Application application) {
        super(application);
        notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    }

    public void requestPermission(RequiredPermission permission) {
        pendingPermissions.add(permission);
    }

    public boolean hasRequiredPermissions() {
        // Each clause is true when its kind was never requested, so an empty list returns true
        // without querying the system.
        return (!pendingPermissions.contains(RequiredPermission.NOTIFICATIONS_PERMISSION)
                || hasNotificationPermission())
                && (!pendingPermissions.contains(RequiredPermission.FULL_SCREEN_INTENT_PERMISSION)
                || canUseFullScreenIntent())
                && (!pendingPermissions.contains(RequiredPermission.ALARMS_PERMISSION)
                || canScheduleExactAlarms());
    }

    public boolean canScheduleExactAlarms() {
        // The check runs only on API 31 and 32 (S and S_V2); every other level returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            return alarmManager.canScheduleExactAlarms();
        }
        return true; // Nothing to check on other versions.
    }

    public boolean canUseFullScreenIntent() {
        // NotificationManager.canUseFullScreenIntent is queried only from API 34
        // (UPSIDE_DOWN_CAKE) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return notificationManager.canUseFullScreenIntent();
        }
        return true; // Always True for older versions.
    }

    public boolean hasNotificationPermission() {
        // Runtime notification permission exists since Android 13.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getApplication().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

}
