/*
 * Walks from Settings to the Asthma AI reports, requests a prediction for a set phone position,
 * saves it, and opens it again from the list. The list count read before the request lets the test
 * confirm that exactly one report was added.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInSteps;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AsthmaAiReportsActivityTest {

    @Test
    public void aPredictionForTheWeatherAndAirHereIsShownAndSavedAsAReport() throws Exception {
        StandInSteps.signedInWithProfile();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        StandInSteps.phoneAt(52.25, 20.95);
        // A paired device opens the Asthma AI row in Settings.
        settings.getSharedPreferences(settings.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", null), Context.MODE_PRIVATE)
                .edit().putString("deviceAddressBlue", "00:11:22:33:44:55").commit();

        // The device address was written to the prefs file named by the userId kept in
        // findairPrefs, and with commit, so it is stored before this click.
        settings.findViewById(R.id.asthma_ai_button).performClick();
        ActivityController<AsthmaAiReportsActivity> reports = Robolectric.buildActivity(AsthmaAiReportsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        TestUsers.idle();
        RecyclerView saved = reports.get().findViewById(R.id.ai_reports_recycler_view);
        int before = saved.getAdapter().getItemCount();
        reports.get().findViewById(R.id.create_report_button).performClick();
        AsthmaAiActivity prediction = Robolectric.buildActivity(AsthmaAiActivity.class, shadowOf(reports.get()).getNextStartedActivity()).setup().get();
        TextView percent = prediction.findViewById(R.id.probability_percent_text);
        // The prediction arrives from a request answered on another thread, so polling stops once
        // the percent text is filled.
        TestUsers.until(() -> percent.getText().length() > 0);
        assertEquals("22%", percent.getText().toString());
        assertEquals(prediction.getString(R.string.low), ((TextView) prediction.findViewById(R.id.probability_name_text)).getText().toString());

        prediction.findViewById(R.id.save_button).performClick();
        // Advances 1.5 s of main-looper time, so posts delayed after Save run before the check
        // that the screen is finishing.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        TestUsers.idle();
        assertTrue(prediction.isFinishing());
        // The test relies on pausing and resuming the reports screen, as on returning to it, to
        // reload the list.
        reports.pause().resume();
        TestUsers.until(() -> saved.getAdapter().getItemCount() > before);
        assertEquals(before + 1, saved.getAdapter().getItemCount());
        // Opens the row at position 0 and expects it to show the same 22% as the new prediction.
        saved.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_report_button).performClick();
        AsthmaAiActivity report = Robolectric.buildActivity(AsthmaAiActivity.class, shadowOf(reports.get()).getNextStartedActivity()).setup().get();
        TestUsers.idle();
        assertEquals("22%", ((TextView) report.findViewById(R.id.probability_percent_text)).getText().toString());
    }
}
