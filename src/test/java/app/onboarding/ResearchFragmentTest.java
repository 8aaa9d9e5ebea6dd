/*
 * Joins a research programme through the care tab's research list, online and then offline.
 * codeDialog opens the join dialog with code R2001 typed. After that, the first test accepts the
 * partner's terms and expects the programme in the list. The second test drops the network before
 * sending and expects the wrong-code answer, with the button usable again.
 */
package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import eu.soltavia.TestUsers;
import eu.soltavia.R;
import eu.soltavia.activities.Home;
import eu.soltavia.server.StandInSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResearchFragmentTest {

    @Test
    public void aProgrammeJoinedByCodeWithItsTermsAcceptedIsListed() throws Exception {
        Home home = Robolectric.buildActivity(Home.class, StandInSteps.signedInWithProfile()).setup().get();
        View code = codeDialog(home);
        StandInSteps.tap(code, home.getString(R.string.continue_));
        // Polls the current dialog until the terms text appears, because the terms arrive only
        // after the code is checked.
        TestUsers.until(() -> StandInSteps.texts(StandInSteps.dialog()).contains(home.getString(R.string.partner_terms)));
        View terms = StandInSteps.dialog();
        CheckBox accept = StandInSteps.all(terms, CheckBox.class).get(0);
        assertEquals("I agree to take part in Air and asthma study run by Lung Health Institute", accept.getText().toString());
        // Continue stays disabled until the agreement box is ticked.
        assertFalse(StandInSteps.text(terms, home.getString(R.string.continue_)).isEnabled());
        accept.setChecked(true);
        StandInSteps.tap(terms, home.getString(R.string.continue_));

        // The partner-added dialog must appear before the list is read.
        TestUsers.until(() -> StandInSteps.texts(StandInSteps.dialog()).contains(home.getString(R.string.partner_added)));
        View list = home.findViewById(R.id.researches_recycler_view);
        // The list refreshes after the join, so the test polls for the programme name before
        // checking the bracketed partner name.
        TestUsers.until(() -> StandInSteps.texts(list).contains("Air and asthma study"));
        assertTrue(StandInSteps.texts(list).contains("[Lung Health Institute]"));
    }

    /** A code sent while offline is answered as a wrong code, and the button can be pressed again. */
    @Test
    public void aCodeSentOfflineIsAnsweredAsWrongAndCanBeSentAgain() throws Exception {
        Home home = Robolectric.buildActivity(Home.class, StandInSteps.signedInWithProfile()).setup().get();
        View code = codeDialog(home);
        // With no active network info, the connectivity manager reports the device as offline for
        // the tap that follows.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StandInSteps.tap(code, home.getString(R.string.continue_));
        TestUsers.until(() -> StandInSteps.texts(code).contains(home.getString(R.string.wrong_code)));
        // The dialog's texts are the failure message, so a mismatch shows what the dialog said.
        assertTrue(StandInSteps.texts(code), StandInSteps.texts(code).contains(home.getString(R.string.wrong_code)));
        // The button being enabled again is what lets the code be resent.
        assertTrue(StandInSteps.text(code, home.getString(R.string.continue_)).isEnabled());
    }

    /** The care tab's research list, with the partner code "R2001" typed into its join dialog. */
    private static View codeDialog(Home home) {
        home.findViewById(R.id.action_care).performClick();
        // The care tab builds its views after loading, so each step waits for the next view before
        // tapping it.
        TestUsers.until(() -> home.findViewById(R.id.research_button) != null);
        home.findViewById(R.id.research_button).performClick();
        TestUsers.until(() -> home.findViewById(R.id.join_research_button).isShown());

        home.findViewById(R.id.join_research_button).performClick();
        View code = StandInSteps.dialog();
        StandInSteps.type(code, "R2001");
        return code;
    }
}
