/*
 * Tests how Home handles a profile whose terms acceptance is older than the server's current
 * terms. homeAfterTermsChanged saves such a profile before building Home, which then shows a terms
 * dialog that cannot be cancelled. One test ticks both boxes and checks that the acceptance time
 * reaches both the preferences and the local database. The other cancels and logs out.
 * storedAcceptance reads the database copy and returns 0 when no profile is stored.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.server.StandInSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTermsTest {
    private final MainApplication app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);

    /** Home for a user whose profile accepted the terms a day before the server's terms in force. */
    private Home homeAfterTermsChanged() throws Exception {
        StandInServer.start();
        Intent intent = TestUsers.signIn();
        // The profile is saved before the activity is built, so the outdated date is in place when
        // Home starts.
        ProfilesDO profile = new ProfilesDO();
        profile.setUserId(prefs.getString("userId", null));
        profile.setActualDrug(-1.0);
        // 86400000 ms is one day, so the stored acceptance is exactly one day older than
        // StandInServer.termsDate.
        profile.setTermsAcceptanceDate((double) (StandInServer.termsDate - 86400000L));
        app.saveProfile(profile);
        return Robolectric.buildActivity(Home.class, intent).setup().get();
    }

    private double storedAcceptance() {
        DatabaseMigrations db = new DatabaseMigrations();
        ProfilesDO stored = db.findProfile(prefs.getString("userId", null));
        // A missing profile gives 0, which keeps the polled comparison with a current timestamp
        // false instead of throwing.
        double date = stored == null ? 0 : stored.getTermsAcceptanceDate();
        // Each call opens and closes its own handle, since TestUsers.until calls this method
        // repeatedly.
        db.close();
        return date;
    }

    @Test
    public void changedTermsBlockHomeUntilBothAreAcceptedThenTheDateIsStored() throws Exception {
        homeAfterTermsChanged();
        View terms = StandInSteps.dialog();
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        ((CheckBox) terms.findViewById(R.id.check_terms)).setChecked(true);
        // With only the terms box ticked, accepting must leave the dialog open; the privacy box is
        // also required.
        StandInSteps.tap(terms, app.getString(R.string.i_accept));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((CheckBox) terms.findViewById(R.id.check_privacy)).setChecked(true);
        // Taken just before the accepting tap, so the stored times can be checked against a lower
        // bound without knowing the exact clock value.
        long before = System.currentTimeMillis();
        StandInSteps.tap(terms, app.getString(R.string.i_accept));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs.getLong("terms_accepted", 0) >= before);
        // Unlike the preference, the database value is polled before the final check.
        TestUsers.until(() -> storedAcceptance() >= before);
        assertTrue(storedAcceptance() >= before);
    }

    @Test
    public void cancellingTheChangedTermsLogsOut() throws Exception {
        Home home = homeAfterTermsChanged();
        // Cancel opens a second dialog, and it is that dialog's logout button that ends the
        // session.
        StandInSteps.tap(StandInSteps.dialog(), app.getString(android.R.string.cancel));
        StandInSteps.tap(StandInSteps.dialog(), app.getString(R.string.logout));

        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(prefs.getString("userId", null));
        assertNull(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
    }
}
