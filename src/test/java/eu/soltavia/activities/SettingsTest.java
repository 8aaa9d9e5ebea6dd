/*
 * Checks that logging out from Settings clears what the session left behind. The test first plants
 * a token and a flag in findairPrefs, a premium entry in the per-user preferences and a puff row
 * in the local database. It then taps the navigation bar's right button and confirms logout in the
 * dialog. Finally it checks that each planted value is gone and the sign-in state is cleared.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.models.nosql.PuffsDO;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.designlibrary.FindAirNavigationBar;

import app.data.DatabaseMigrations;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void logOutClearsTheSessionTheUsersSettingsAndTheLocalStore() {
        TestUsers.signIn();
        Context app = ApplicationProvider.getApplicationContext();
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        // The puff flag is set to false here; after logout it is read with false as the default,
        // so a true result proves logout stores true.
        prefs.edit().putString("fcm_token", "token").putBoolean("get_puffs_from_server", false).commit();
        app.getSharedPreferences(userId, Context.MODE_PRIVATE).edit().putString("premium", "{}").commit();
        PuffsDO puff = new PuffsDO();
        puff.setPuffId(UUID.randomUUID().toString());
        puff.setDate((double) System.currentTimeMillis());
        DatabaseMigrations db = new DatabaseMigrations();
        db.savePuff(puff);
        // The puff is confirmed stored before logout, so the null lookup afterwards shows it was
        // removed rather than never saved. Each DatabaseMigrations instance is closed after use.
        assertNotNull(db.findPuffById(puff.getPuffId()));
        db.close();

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        TestUsers.idle();
        ((FindAirNavigationBar) settings.findViewById(R.id.navigation_bar)).getRightButton().performClick();
        Dialogs.click(Dialogs.latest(), settings.getString(R.string.logout));
        TestUsers.idle();

        // Settings ends with result code -5 on this logout path.
        assertEquals(-5, shadowOf(settings).getResultCode());
        assertNull(prefs.getString("userId", null));
        assertNull(prefs.getString("fcm_token", null));
        assertTrue(prefs.getBoolean("get_puffs_from_server", false));
        assertNull(app.getSharedPreferences(userId, Context.MODE_PRIVATE).getString("premium", null));
        assertNull(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        assertNull(CognitoUserPool.getInstance().getCurrentUserName());
        // A fresh instance reads the store after logout.
        db = new DatabaseMigrations();
        assertNull(db.findPuffById(puff.getPuffId()));
        db.close();
    }
}
