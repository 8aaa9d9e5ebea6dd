/*
 * Tests the run-in-background guide that Settings opens, once for each of two device makers set
 * through ShadowBuild. openFromSettings builds Settings, taps its guide row and builds the guide
 * from the intent Settings started, then waits until the guide's pager has an adapter. page finds
 * the fragment whose pageIndex matches and returns one of its views, so only pages the pager has
 * already built can be read.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.onboarding.RunInBackgroundFragment;

import eu.soltavia.R;
import eu.soltavia.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RunAppInBackgroundTest {

    /** The guide opened from Settings shows an intro and the steps for the phone's maker, with the autostart page where the brand has one, and ends on the open-settings button. */
    @Test
    public void guideShowsTheStepsForThePhonesMaker() {
        ShadowBuild.setManufacturer("samsung");
        RunAppInBackground guide = openFromSettings();
        // This maker gets seven pages, and page 1 carries the generic tutorial text.
        assertEquals(7, guide.pager.getAdapter().getCount());
        assertEquals(guide.getString(R.string.s_others_tutorial1), page(guide, 1, R.id.txtRunAppInBackground).getText().toString());

        // For the second maker both the brand and the manufacturer are set; page 1 then has an
        // autostart button.
        ShadowBuild.setBrand("Honor");
        ShadowBuild.setManufacturer("HONOR");
        guide = openFromSettings();
        assertEquals(7, guide.pager.getAdapter().getCount());
        assertNotNull(page(guide, 1, R.id.btnRunInBackgroundAutostart));
        // The last page, index 6, is read only after the pager is moved to it. It must show the
        // final tutorial text and a visible OK button.
        guide.pager.setCurrentItem(6);
        TestUsers.idle();
        assertEquals(guide.getString(R.string.sa3_tutorial5), page(guide, 6, R.id.txtRunAppInBackground).getText().toString());
        assertEquals(View.VISIBLE, page(guide, 6, R.id.btnRunInBackgroundOK).getVisibility());
    }

    private static RunAppInBackground openFromSettings() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.runAppInBackground).performClick();
        RunAppInBackground guide = Robolectric.buildActivity(RunAppInBackground.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The maker is looked up in the device-name database on a background thread.
        for (int i = 0; i < 40 && guide.pager.getAdapter() == null; i++) {
            TestUsers.idle();
        }
        // Up to 40 idle passes run while no adapter is set, then this one more runs. If the lookup
        // never ends, the later getAdapter calls fail on null.
        TestUsers.idle();
        return guide;
    }

    private static TextView page(RunAppInBackground guide, int index, int viewId) {
        for (Fragment f : guide.getSupportFragmentManager().getFragments()) {
            // Every fragment in the manager is cast to RunInBackgroundFragment, so any other
            // fragment type there throws ClassCastException.
            if (((RunInBackgroundFragment) f).pageIndex == index) {
                return f.requireView().findViewById(viewId);
            }
        }
        // A page the pager has not created fails the test here rather than later as a null view.
        throw new AssertionError("page " + index + " not built");
    }
}
