/*
 * Opens the device screen for a paired inhaler while the server grants no licence, and checks that
 * the screen ends in its error layout. TestInhaler sets up the rescue medication, the pairing and
 * the running service before the screen is built. The @After hook forgets the inhaler so the next
 * test starts without it.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.services.TestInhaler;
import eu.soltavia.utils.IntentFilters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceActivityTest {

    @After
    public void forgetTheInhaler() {
        TestInhaler.forget();
    }

    @Test
    public void withoutALicenceForTheDeviceItsScreenShowsTheNoLicenceState() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        TestInhaler.rescueMedication(1);
        TestInhaler.nearby().paired(1);
        TestInhaler.runningService();

        // The extra marks the device as the primary one.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MyDeviceActivity.class)
                .putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.PRIMARY);
        MyDeviceActivity screen = Robolectric.buildActivity(MyDeviceActivity.class, intent).setup().get();
        // Idles up to 20 rounds while the loading text is visible, so the checks read the state
        // after loading ends.
        for (int i = 0; i < 20 && screen.findViewById(R.id.loading_text).isShown(); i++) {
            TestUsers.idle();
        }
        assertTrue(screen.findViewById(R.id.error_layout).isShown());
        assertFalse(screen.findViewById(R.id.my_device_layout).isShown());
    }
}
