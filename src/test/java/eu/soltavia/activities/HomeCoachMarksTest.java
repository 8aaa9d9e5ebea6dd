/*
 * Runs Home under Robolectric for a newly signed-in user and clicks through the whole coach-mark
 * sequence. It then checks that a pause and resume does not bring the marks back, and that the
 * tutorial preference is now stored as false.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.github.amlcurran.showcaseview.ShowcaseView;

import eu.soltavia.R;
import eu.soltavia.TestUsers;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeCoachMarksTest {

    /** A new user's first Home shows five coach marks, one after another; after the last one they are not shown again. */
    @Test
    public void coachMarksRunOnceThroughFiveSteps() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, TestUsers.signIn()).setup();
        Home home = controller.get();
        // Idles before the loop so the first mark is in place when tutorialShowcase is read.
        TestUsers.idle();
        for (int step = 0; step < 5; step++) {
            // Read again on each step, since each click may replace the showcase held in the
            // field.
            ShowcaseView mark = home.tutorialShowcase;
            assertTrue("step " + step, mark.isShowing());
            mark.findViewById(R.id.btn_end).performClick();
            // Advances the main looper two seconds so any delayed move to the next mark has run
            // before the next check.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        // The pause/resume cycle checks that resuming Home does not restart the finished sequence.
        controller.pause().resume();
        assertFalse(home.tutorialShowcase.isShowing());
        // The default of true means this passes only if the flag was actually written as false,
        // not merely left absent.
        assertFalse(home.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getBoolean("tutorial", true));
    }
}
