/*
 * Runs one parameterized test for each activity declared in the app manifest, opening each one as
 * the app would for a signed-in user. activities reads the manifest source with a regex and turns
 * each relative name into a full class name. opensAndShowsItsViews grants location access, sets a
 * last known location, signs in through Home, cancels its survey and builds the target from
 * intentFor. intentFor adds the extras some screens need and, for several of them, first drives
 * earlier screens through startedBy so the data exists. shows then decides whether anything
 * visible is on screen.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.utils.IntentFilters.UserRole;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/** Every activity of the manifest opens for a signed-in user, as the app starts it, and shows its views. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * This medication id is used both for the rescue drug added in addRescue and for the device
     * connection flow extra.
     */
    private static final int VENTOLIN = 1;
    private final String name;

    public ScreensTest(String name) {
        this.name = name;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> activities() throws Exception {
        List<Object[]> names = new ArrayList<>();
        // Only names written relative to the package, with a leading dot, match; the reluctant
        // [^>]*? keeps each match inside one activity tag. For example,
        // android:name=".activities.Home" becomes the parameter eu.soltavia.activities.Home.
        Matcher m = Pattern.compile("<activity[^>]*?android:name=\"\\.([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml"))));
        while (m.find()) {
            names.add(new Object[] {"eu.soltavia." + m.group(1)});
        }
        return names;
    }

    @Test
    public void opensAndShowsItsViews() throws Exception {
        StandInServer.start();
        // a phone that knows where it is, as the weather and air-quality screens expect
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.23);
        here.setLongitude(21.01);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Home home = Robolectric.buildActivity(Home.class, TestUsers.signIn()).setup().get();
        TestUsers.idle();
        // the new user leaves the profile survey that Home opens, so Home saves a default profile
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        TestUsers.idle();
        Intent intent = intentFor(home);
        // getActivityInfo throws if the component is not declared, which checks the class name
        // built from the regex before it is loaded.
        assertNotNull(home.getPackageManager().getActivityInfo(intent.getComponent(), 0));
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        TestUsers.idle();
        // An activity that finishes at once passes only if it started another screen first; peek
        // leaves that intent in the queue.
        assertTrue("finishes without handing on", !activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue("shows no views", shows(activity.findViewById(android.R.id.content)));
    }

    /** The intent with the extras that the app's callers put, after the steps that make the data it shows. */
    private Intent intentFor(Home home) throws Exception {
        Intent intent = new Intent().setClassName(home, name);
        // The switch keys on the simple class name after the last dot; for example,
        // eu.soltavia.activities.StatisticsActivity gives StatisticsActivity.
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "AddEditMedicationActivity":
                return addRescue(intent);
            case "ViewMedicationActivity":
            case "StatisticsActivity":
                // A rescue drug is saved first by confirming the add screen, so these screens have
                // a medication to show. The intent returned by that step is ignored.
                startedBy(addRescue(new Intent(home, AddEditMedicationActivity.class)), R.id.confirm_button);
                return intent.putExtra("eu.soltavia.isBottleRescue", true);
            case "EditReminderActivity":
                startedBy(addRescue(new Intent(home, AddEditMedicationActivity.class)), R.id.confirm_button);
                // For the reminder editor, the intent under test is the one the medication view
                // starts from its add-planned-usage button, not the plain intent built above. If
                // nothing is started, the null fails at the component lookup.
                return startedBy(new Intent(home, ViewMedicationActivity.class), R.id.add_planned_usage_button);
            case "SymptomsListActivity":
                return startedBy(new Intent(home, SymptomsActivity.class), R.id.add_symptom_button);
            case "MyDeviceActivity":
                return intent.putExtra("eu.soltavia.deviceImportanceExtra", UserRole.PRIMARY);
            case "DeviceConnectionFlowActivity":
                return intent.putExtra("eu.soltavia.medicationIdExtra", VENTOLIN)
                        .putExtra("eu.soltavia.deviceImportanceExtra", UserRole.PRIMARY);
            default:
                return intent;
        }
    }

    /** As MedicationsListActivity opens the screen for a drug picked as rescue medication. */
    private static Intent addRescue(Intent intent) {
        // The four extras describe a new medication, marked as rescue and combined, for the id in
        // VENTOLIN.
        return intent.putExtra("isAddingNewMedication", true).putExtra("isRescue", true)
                .putExtra("medicationId", VENTOLIN).putExtra("isCombined", true);
    }

    /** Opens a screen, taps a view and returns what it started (null if nothing). */
    private static Intent startedBy(Intent screen, int view) throws Exception {
        // The class is loaded from the intent's component, so the screen intent must name its
        // class explicitly.
        Activity activity = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
        TestUsers.idle();
        activity.findViewById(view).performClick();
        TestUsers.idle();
        // getNextStartedActivity removes the intent it returns, so each later lookup sees only
        // newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean shows(View v) {
        // A null or hidden view counts as showing nothing.
        if (v == null || !v.isShown()) {
            return false;
        }
        // The search is depth first, and the first child that shows something ends it.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        // A visible leaf view counts, and so does a visible empty group. A group whose children
        // all show nothing does not count.
        return !(v instanceof ViewGroup) || ((ViewGroup) v).getChildCount() == 0;
    }
}
