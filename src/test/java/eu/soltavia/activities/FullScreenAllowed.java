package eu.soltavia.activities;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The user has let the app show full-screen reminders (Robolectric's notification service always refuses). */
@Implements(NotificationManager.class)
public class FullScreenAllowed extends ShadowNotificationManager {
    @Implementation(minSdk = 34)
    protected boolean canUseFullScreenIntent() {
        return true;
    }
}
