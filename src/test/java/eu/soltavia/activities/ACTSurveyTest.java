/*
 * Drives the asthma control survey from Home through Settings, answers its five questions, and
 * checks both the stored event and the result screen. Each screen is built from the intent that
 * the screen before it started.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.onboarding.JournalScreen;
import app.onboarding.QuestionSurveyFragment;

import com.amazonaws.models.nosql.EventDO;

import eu.soltavia.R;
import eu.soltavia.TestUsers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ACTSurveyTest {
    /**
     * An answer value v is picked with ANSWER_BUTTONS[v - 1], so an answer of 4 taps answer4.
     */
    private static final int[] ANSWER_BUTTONS = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4, R.id.answer5};

    /** Five answers from Settings give their sum as the score: stored as an event, shown with the texts of its band (20 to 24). */
    @Test
    public void fiveAnswersGiveTheScoreShownAndStored() {
        Home home = JournalScreen.home();
        home.findViewById(R.id.left_bar_button).performClick();
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.asthma_test_button).performClick();
        ACTSurvey survey = Robolectric.buildActivity(ACTSurvey.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        View next = survey.findViewById(R.id.next);
        // This first press comes before any answer is chosen; after it, each question keeps Next
        // disabled until a button is tapped.
        next.performClick();
        // 5 + 5 + 5 + 5 + 4 = 24, the score expected below.
        int[] answers = {5, 5, 5, 5, 4};
        for (int q = 0; q < 5; q++) {
            TestUsers.idle();
            assertFalse(next.isEnabled());
            question(survey, q).findViewById(ANSWER_BUTTONS[answers[q] - 1]).performClick();
            next.performClick();
        }
        TestUsers.idle();
        assertTrue(survey.isFinishing());
        // Exactly one event must reach the cloud table, titled with the score; the test expects
        // type 0 for it.
        List<EventDO> cloud = JournalScreen.cloudEvents();
        assertEquals(1, cloud.size());
        assertEquals("24", cloud.get(0).getTitle());
        assertEquals(0.0, cloud.get(0).getType(), 0);

        Intent result = shadowOf(survey).getNextStartedActivity();
        ACTResult screen = Robolectric.buildActivity(ACTResult.class, result).setup().get();
        // Advances the main looper by 3 s, so posts delayed on the result screen run before its
        // texts are read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("24", ((TextView) screen.findViewById(R.id.result)).getText().toString());
        assertEquals("Well controlled", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Score 20 to 24", ((TextView) screen.findViewById(R.id.subtitle)).getText().toString());
    }

    private static View question(ACTSurvey survey, int id) {
        for (Fragment f : survey.getSupportFragmentManager().getFragments()) {
            // Matched by questionId rather than by position, so the order in which getFragments
            // returns them does not matter.
            if (f instanceof QuestionSurveyFragment && ((QuestionSurveyFragment) f).questionId == id) {
                return f.requireView();
            }
        }
        // Fails the test, naming the question that no fragment shows.
        throw new AssertionError("question " + id + " not shown");
    }
}
