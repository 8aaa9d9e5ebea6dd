/*
 * Checks that saveProfile writes the signed-in user's profile to the phone's database, that a
 * later save overwrites it, and that getProfile loads it back.
 */
package eu.soltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void profileIsStoredUpdatedAndLoadedBackFromTheDatabase() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        MainApplication app = ApplicationProvider.getApplicationContext();
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        ProfilesDO profile = new ProfilesDO();
        profile.setName("Anna");
        profile.setActualDrug(14.0);
        profile.setActualState(5.0);
        app.saveProfile(profile);
        assertTrue(TestUsers.until(() -> stored(userId) != null && "Anna".equals(stored(userId).getName())));

        // The second save is expected to take the state from counterState rather than from the
        // profile, so 9 is stored although the profile still holds 5.
        app.counterState = 9;
        profile.setName("Ola");
        app.saveProfile(profile);
        assertTrue(TestUsers.until(() -> "Ola".equals(stored(userId).getName())));
        assertEquals(9.0, stored(userId).getActualState(), 0);

        // Saving null must keep the stored profile, because the load that follows still yields Ola
        // with the user's id.
        app.saveProfile(null);
        // A one-slot array, because the callback lambda can only write into an effectively final
        // holder.
        ProfilesDO[] loaded = {null};
        app.getProfile(p -> loaded[0] = p);
        assertTrue(TestUsers.until(() -> loaded[0] != null));
        assertEquals("Ola", loaded[0].getName());
        assertEquals(userId, loaded[0].getUserId());
    }

    private static ProfilesDO stored(String userId) {
        DatabaseMigrations db = new DatabaseMigrations();
        ProfilesDO profile = db.findProfile(userId);
        // The copy is made before close, so the returned profile can still be read afterwards; the
        // result is null while no profile is stored.
        ProfilesDO copy = profile == null ? null : db.copyFromRealm(profile);
        db.close();
        return copy;
    }
}
