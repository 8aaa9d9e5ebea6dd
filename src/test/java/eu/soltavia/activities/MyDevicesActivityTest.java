/*
 * Lists a paired inhaler on the devices screen and follows its connection state from disconnected
 * to connected. The inhaler and MainService are prepared through TestInhaler before the screen
 * opens. The test then asks the service's BLE manager to connect and lets the simulated inhaler
 * complete the link. @After forgets the inhaler so later tests start unpaired.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.services.MainService;
import eu.soltavia.services.TestInhaler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDevicesActivityTest {

    @After
    public void forgetTheInhaler() {
        TestInhaler.forget();
    }

    @Test
    public void listsThePairedDeviceWithItsConnectionState() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        TestInhaler.rescueMedication(1);
        TestInhaler inhaler = TestInhaler.nearby().paired(1);
        MainService service = TestInhaler.runningService();
        MyDevicesActivity screen = Robolectric.buildActivity(MyDevicesActivity.class).setup().get();
        // Idles up to 10 rounds until the devices layout becomes visible.
        for (int i = 0; i < 10 && !screen.findViewById(R.id.my_devices_layout).isShown(); i++) {
            TestUsers.idle();
        }
        View card = screen.findViewById(R.id.primary_findair_one_device_card);
        assertEquals(TestInhaler.ADDRESS, text(card, R.id.mac_address_not_expanded));
        assertEquals(screen.getString(R.string.pmdi), text(card, R.id.device_type_name));
        assertEquals(screen.getString(R.string.status_disconnected), text(card, R.id.connection_state_text));
        // Only one device was paired, so the secondary card stays hidden.
        assertFalse(screen.findViewById(R.id.secondary_findair_one_device_card).isShown());

        // Behind the licence check (the stand-in refuses every licence): the inhaler connects.
        service.getBleManager().connectByAddress(TestInhaler.ADDRESS);
        TestUsers.idle();
        // The inhaler's side of the connection is completed and idled through before the state
        // text is read.
        inhaler.connects();
        TestUsers.idle();
        assertEquals(screen.getString(R.string.status_connected), text(card, R.id.connection_state_text));
    }

    /**
     * Reads the text of a view inside a card; the cast throws if the id does not name a TextView.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
