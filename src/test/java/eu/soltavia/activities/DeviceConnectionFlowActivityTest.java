/*
 * Drives the add-device pairing flow end to end under Robolectric. Home is opened from a signed-in
 * intent, its medications tab's add-device button is pressed, and the DeviceConnectionFlowActivity
 * that Home starts is stepped through type, variant, three next_button pages, the location
 * permission and the search, until the nearby TestInhaler is found. The helpers look views up only
 * in the last fragment of the flow's fragment manager, so each tap targets the step on top. After
 * the device is accepted, the test waits for a dialog showing device_not_found_in_database and
 * checks that no device address was stored.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.onboarding.MedicationsFragment;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.services.TestInhaler;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionFlowActivityTest {

    /**
     * Runs after every test in this class, whether it passed or failed, so the TestInhaler state a
     * test set up is cleared before the next one.
     */
    @After
    public void forgetTheInhaler() {
        TestInhaler.forget();
    }

    @Test
    public void addDeviceWalksThePairingStepsToTheLicenceCheckWhichRefuses() throws Exception {
        // The flow is built from the intent Home itself started, not from a fresh intent, so it
        // carries whatever extras Home put on it for the rescue medication.
        StandInServer.start();
        Intent home = TestUsers.signIn();
        TestInhaler inhaler = TestInhaler.nearby();
        DeviceConnectionFlowActivity flow = Robolectric.buildActivity(DeviceConnectionFlowActivity.class,
                addDeviceToRescueMedication(home)).setup().get();

        // The first device type and the first variant are picked. tapRow lays each list out first,
        // so its rows have view holders to click.
        tapRow(flow, R.id.device_types_recycler_view, 0);
        tapRow(flow, R.id.device_variants_recycler_view, 0);
        // Three presses pass the pages between the variant and the continue step. With a different
        // page count, continue_button would not be in the top fragment, top would return null, and
        // the click would fail.
        for (int page = 0; page < 3; page++) {
            tap(flow, R.id.next_button);
        }
        assertTrue(top(flow, R.id.continue_button).isEnabled());
        tap(flow, R.id.continue_button);
        // The search screen asks for the location permission, which the phone already holds.
        flow.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The search step starts here. Only then does inhaler.connects run, and an idle round
        // follows before the found screen's title and address are compared with
        // TestInhaler.ADDRESS.
        tap(flow, R.id.next_connection_step_button);
        inhaler.connects();
        TestUsers.idle();
        assertEquals(flow.getString(R.string.device_found), ((TextView) top(flow, R.id.device_found_title)).getText().toString());
        assertEquals(TestInhaler.ADDRESS, ((TextView) top(flow, R.id.device_address)).getText().toString());

        // The refusal is polled for up to 40 idle rounds rather than asserted at once, because the
        // dialog can appear only after several rounds of pending work.
        tap(flow, R.id.device_found_positive_button);
        String refusal = flow.getString(R.string.device_not_found_in_database);
        for (int i = 0; i < 40 && !shows(ShadowDialog.getLatestDialog(), refusal); i++) {
            TestUsers.idle();
        }
        assertTrue(shows(ShadowDialog.getLatestDialog(), refusal));
        // Device settings live in a preferences file named after the user id from findairPrefs.
        // deviceAddressBlue staying null there shows the refused device was not saved.
        String userId = flow.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", "");
        assertNull(flow.getSharedPreferences(userId, Context.MODE_PRIVATE).getString("deviceAddressBlue", null));
    }

    /** Home's medications tab, with the profile's drug as rescue medication: its "add device" button. */
    private static Intent addDeviceToRescueMedication(Intent homeIntent) {
        // Called before Home is built, so the medications tab loads with the rescue medication
        // already set.
        TestInhaler.rescueMedication(1);
        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        TestUsers.idle();
        // action_bottle switches Home to the medications tab. The MedicationsFragment is then
        // picked from Home's fragments by type, not by position.
        home.findViewById(R.id.action_bottle).performClick();
        TestUsers.idle();
        View medications = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MedicationsFragment).findFirst().get().requireView();
        // Waits up to ten idle rounds for drugNameTV to be filled, so the add-device click follows
        // the medication's loading. After ten rounds it clicks anyway.
        for (int i = 0; i < 10 && ((TextView) medications.findViewById(R.id.drugNameTV)).getText().length() == 0; i++) {
            TestUsers.idle();
        }
        medications.findViewById(R.id.add_device_button).performClick();
        // Home may have started other activities first, so started intents are taken one by one
        // until the one for DeviceConnectionFlowActivity.
        Intent next = shadowOf(home).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(DeviceConnectionFlowActivity.class.getName())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        return next;
    }

    /** The view of the step on top. */
    private static View top(DeviceConnectionFlowActivity flow, int id) {
        // The last fragment in the manager's list is taken as the visible step. Lookups therefore
        // assume each step is added above the previous ones, and an id missing from that step
        // yields null.
        List<Fragment> steps = flow.getSupportFragmentManager().getFragments();
        return steps.get(steps.size() - 1).requireView().findViewById(id);
    }

    private static void tap(DeviceConnectionFlowActivity flow, int id) {
        top(flow, id).performClick();
        TestUsers.idle();
    }

    private static void tapRow(DeviceConnectionFlowActivity flow, int id, int position) {
        RecyclerView list = (RecyclerView) top(flow, id);
        // Measuring and laying the list out at 1000 by 2000 pixels binds its visible rows. Without
        // this, findViewHolderForAdapterPosition can return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestUsers.idle();
    }

    private static boolean shows(Dialog dialog, String text) {
        // A dialog counts only while it is still showing and a visible TextView in its window has
        // exactly this text.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // A TextView with matching text decides at once through isShown, which is false if it or
        // any ancestor is hidden. Other views search their children depth first.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
