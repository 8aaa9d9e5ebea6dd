package eu.soltavia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.onboarding.CareData;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.activities.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A user with a paired inhaler, whose device service runs while the app runs. A new start of the app process is
 * MainApplication.onCreate run again. The inhaler cannot connect here (the licence stand-in refuses), so the test
 * begins behind that check: the service's state and broadcast as it sets them when the inhaler connects.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutdownReceiverTest {

    @Test
    public void shutdownRecordsACleanStopAndTheNextStartShowsNoDeviceIssues() {
        Intent homeIntent = startWithDevice();
        assertFalse(user().getBoolean("properlyClosed", true));

        app().sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        TestUsers.idle();
        assertTrue(user().getBoolean("properlyClosed", false));

        app().onCreate();
        assertEquals(View.GONE, homeAfterDeviceConnects(homeIntent).findViewById(R.id.device_connection_notification_layout).getVisibility());
    }

    @Test
    public void stopThatWasNotCleanShowsTheDeviceIssuesBanner() {
        Intent homeIntent = startWithDevice();
        // the process is killed while the service runs, and the app starts again
        app().onCreate();
        assertTrue(user().getBoolean("showForceClose", false));

        Home home = homeAfterDeviceConnects(homeIntent);
        assertEquals(View.VISIBLE, home.findViewById(R.id.device_connection_notification_layout).getVisibility());
        assertEquals(home.getString(R.string.device_connection_issues_found),
                ((TextView) home.findViewById(R.id.device_connection_notification_text)).getText().toString());
    }

    /** Signs in a user with a paired inhaler; the app starts and Home starts the device service. */
    private static Intent startWithDevice() {
        Intent homeIntent = TestUsers.signIn();
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        user().edit().putString("deviceAddressBlue", "C0:FF:EE:00:00:01").commit();
        app().onCreate();
        Robolectric.buildActivity(Home.class, homeIntent).setup();
        CareData.idleFor(500);
        return homeIntent;
    }

    private static Home homeAfterDeviceConnects(Intent homeIntent) {
        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        CareData.idleFor(500);
        app().getService().primaryState = 2;
        app().sendBroadcast(new Intent("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_BLUE").setPackage(app().getPackageName()));
        CareData.idleFor(300);
        return home;
    }

    private static MainApplication app() {
        return ApplicationProvider.getApplicationContext();
    }

    private static SharedPreferences user() {
        return app().getSharedPreferences(CareData.userId(), Context.MODE_PRIVATE);
    }
}
