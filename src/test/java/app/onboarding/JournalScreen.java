package app.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.EventDO;

import eu.soltavia.TestUsers;
import eu.soltavia.activities.Home;
import eu.soltavia.server.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.robolectric.Robolectric;

/** Home with its journal tab for a new signed-in user who skipped the profile survey, and what the user sees on it. */
public final class JournalScreen {
    private JournalScreen() {
    }

    public static Home home() {
        try {
            StandInServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Home home = Robolectric.buildActivity(Home.class, TestUsers.signIn()).setup().get();
        TestUsers.idle();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        TestUsers.idle();
        return home;
    }

    public static JournalFragment journal(Home home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof JournalFragment) {
                return (JournalFragment) f;
            }
        }
        throw new AssertionError("no journal tab");
    }

    /** The day's notes, peak-flow readings and symptoms as the journal lists them. */
    public static View parameters(Home home) {
        return journal(home).requireView().findViewById(eu.soltavia.R.id.additional_parameters_recycler_view);
    }

    /** The texts under root, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView) {
            out.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Clicks the first view under root that shows the text. */
    public static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row of the list that shows the text (the local store may hold other test users' rows too). */
    public static View row(View list, String text) {
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text + "\n")) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The signed-in user's events in the cloud table. */
    public static List<EventDO> cloudEvents() {
        EventDO key = new EventDO();
        key.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        return new DynamoDBMapper().query(EventDO.class, new DynamoDBQueryExpression<EventDO>().withHashKeyValues(key));
    }
}
