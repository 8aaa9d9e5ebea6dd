package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.mobile.AWSMobileClient;

import eu.soltavia.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInOpensHomeAsTheUser() {
        Intent home = TestUsers.signIn();
        assertNotNull(home);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        Context app = ApplicationProvider.getApplicationContext();
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        assertNotNull(userId);
        assertEquals(userId, app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", null));
    }
}
