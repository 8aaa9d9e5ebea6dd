package base;

import android.content.BroadcastReceiver;

/**
 * Common superclass of the app's alarm receivers.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
}
