/*
 * Checks the connection-issues screen on a phone with Bluetooth off, location off and background
 * location denied. Those three sections must be shown, while the Bluetooth-permission section, the
 * location-permission section and the no-issues text must not be, and finish must stay disabled.
 * The test then turns the adapter on and sends the state-change broadcast. Only the Bluetooth
 * button turns to done, and finish stays disabled while location is still off and background
 * location still denied.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import eu.soltavia.R;
import eu.soltavia.services.TestInhaler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionIssuesActivityTest {

    @Test
    public void showsWhatIsOffAndMarksBluetoothDoneOnceItIsOn() {
        TestInhaler.nearby();
        Application app = ApplicationProvider.getApplicationContext();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // All three conditions are set on the shadows before the activity is built, so the
        // screen's first check already sees them off or denied.
        shadowOf(adapter).setEnabled(false);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        DeviceConnectionIssuesActivity screen = Robolectric.buildActivity(DeviceConnectionIssuesActivity.class).setup().get();

        assertTrue(screen.findViewById(R.id.bluetooth_layout).isShown());
        assertTrue(screen.findViewById(R.id.location_layout).isShown());
        assertTrue(screen.findViewById(R.id.background_location_permission_layout).isShown());
        // Only the permissions that were explicitly denied or turned off get a section, so the
        // Bluetooth and location permission sections stay hidden.
        assertFalse(screen.findViewById(R.id.bluetooth_permission_layout).isShown());
        assertFalse(screen.findViewById(R.id.location_permission_layout).isShown());
        assertFalse(screen.findViewById(R.id.no_issues_detected_text).isShown());
        assertFalse(screen.findViewById(R.id.finish_button).isEnabled());

        // The broadcast carries STATE_ON in EXTRA_STATE. Idling the main looper delivers it before
        // the button text is read.
        shadowOf(adapter).setEnabled(true);
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.done), ((TextView) screen.findViewById(R.id.bluetooth_button)).getText().toString());
        assertFalse(screen.findViewById(R.id.finish_button).isEnabled());
    }
}
