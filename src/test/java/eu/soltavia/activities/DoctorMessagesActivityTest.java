/*
 * Follows a doctor's comment through to the user's reply. Home is opened for a signed-in user with
 * a profile, and StandInSteps server calls add the doctor, request the report and post a comment
 * on it. The care tab must then list the comment, and a click on it leads to
 * DoctorMessagesActivity. A reply typed into that screen's dialog must appear in the thread and be
 * stored as the report's second note.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.soltavia.TestUsers;
import eu.soltavia.R;
import eu.soltavia.server.StandInSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoctorMessagesActivityTest {
    private static final String COMMENT = "Use the spacer with each dose.";
    private static final String REPLY = "I will, thank you.";

    @Test
    public void aDoctorsCommentIsReadAndAnsweredWithANote() throws Exception {
        Home home = Robolectric.buildActivity(Home.class, StandInSteps.signedInWithProfile()).setup().get();
        // The user id from findairPrefs serves as the user in every call below, and with a token-
        // prefix as its auth token.
        String user = home.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", null);
        // The doctor D1001 is added, gets the user's report (as the report page sends it) and comments on it.
        StandInSteps.call("POST", "reports/adddoctor", "", "userId", user, "Auth", "token-" + user, "code", "D1001");
        StandInSteps.call("GET", "platform/UsagesReport?mobile=1&code=D1001&token=token-" + user + "&userid=" + user, null);
        // The comment is attached to the first report listed for this user.
        String reportId = report(user).get("reportId").getAsString();
        StandInSteps.call("POST", "reports/notes", COMMENT, "usr", "doctor-1001", "auth", "doctor-token", "reportid", reportId);

        home.findViewById(R.id.action_care).performClick();
        // until polls this condition. The recycler view is null-checked first, since it may not
        // exist right after the tab click.
        TestUsers.until(() -> home.findViewById(R.id.doctors_recycler_view) != null
                && StandInSteps.texts(home.findViewById(R.id.doctors_recycler_view)).contains(COMMENT));
        ((View) StandInSteps.text(home.findViewById(R.id.doctors_recycler_view), COMMENT).getParent()).performClick();
        // Home may have started other activities first, so started intents are skipped until the
        // one for DoctorMessagesActivity.
        Intent opened = shadowOf(home).getNextStartedActivity();
        while (!opened.getComponent().getClassName().equals(DoctorMessagesActivity.class.getName())) {
            opened = shadowOf(home).getNextStartedActivity();
        }
        DoctorMessagesActivity messages = Robolectric.buildActivity(DoctorMessagesActivity.class, opened).setup().get();
        View threads = messages.findViewById(R.id.message_threads_recycler_view);
        TestUsers.until(() -> StandInSteps.texts(threads).contains(COMMENT));

        ((View) StandInSteps.text(threads, COMMENT).getParent()).performClick();
        // The reply is typed into the dialog's view and sent with the button labelled by
        // R.string.send.
        View reply = StandInSteps.dialog();
        StandInSteps.type(reply, REPLY);
        StandInSteps.tap(reply, messages.getString(R.string.send));

        TestUsers.until(() -> StandInSteps.texts(threads).contains(REPLY));
        // Each message appears in the thread wrapped in square brackets.
        assertTrue(StandInSteps.texts(threads).contains("[" + COMMENT + "]"));
        assertTrue(StandInSteps.texts(threads).contains("[" + REPLY + "]"));
        // The reply is at index 1, after the doctor's comment at index 0, and its toAnswer field
        // must read 1.
        JsonObject note = report(user).getAsJsonArray("notes").get(1).getAsJsonObject();
        assertEquals(REPLY, note.get("note").getAsString());
        assertEquals(1L, note.get("toAnswer").getAsLong());
    }

    /**
     * Uses the same token-prefixed auth and returns only the first report, so the checks rely on
     * the user having a single report.
     */
    private static JsonObject report(String user) throws Exception {
        String reports = StandInSteps.call("GET", "reports/reports", null, "usr", user, "Auth", "token-" + user);
        return JsonParser.parseString(reports).getAsJsonObject().getAsJsonArray("reports").get(0).getAsJsonObject();
    }
}
