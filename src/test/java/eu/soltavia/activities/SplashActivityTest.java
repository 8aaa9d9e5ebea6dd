/*
 * Covers the two launch paths of SplashActivity. With no signed-in user it opens Home in demo
 * mode, and with a signed-in user it opens Home with the session copied into preferences. launch
 * builds the splash, idles once and returns the intent the splash started.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;

import eu.soltavia.R;
import eu.soltavia.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUsers.idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launchWithoutUserOpensDemoHomeAndItsChooserLeadsToLogin() {
        // Signing out first makes the launch run with no user, so the splash sets the demo flag in
        // findairPrefs.
        CognitoUserPool.getInstance().signOut();
        Intent home = launch();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        SharedPreferences prefs = ApplicationProvider.getApplicationContext().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("demo", false));

        Home demoHome = Robolectric.buildActivity(Home.class, home).setup().get();
        TestUsers.idle();
        // Demo Home starts the demo-or-login chooser for a result. The chooser's result code and
        // intent are handed back to Home by hand, as the system would deliver them.
        IntentForResult chooserRequest = shadowOf(demoHome).getNextStartedActivityForResult();
        assertEquals(DemoOrLoginActivity.class.getName(), chooserRequest.intent.getComponent().getClassName());
        DemoOrLoginActivity chooser = Robolectric.buildActivity(DemoOrLoginActivity.class, chooserRequest.intent).setup().get();
        chooser.findViewById(R.id.login).performClick();
        shadowOf(demoHome).receiveResult(chooserRequest.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        Intent login = shadowOf(demoHome).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Login opens for signing in rather than registering: register_route reads false even
        // though the default given is true. The demo flag has been turned off by now.
        assertFalse(login.getBooleanExtra("register_route", true));
        assertFalse(prefs.getBoolean("demo", true));
    }

    @Test
    public void launchWithSignedInUserRestoresTheSessionToHome() {
        TestUsers.signIn();
        SharedPreferences prefs = ApplicationProvider.getApplicationContext().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        // Clearing the preferences after sign-in leaves only the user pool session, so the stored
        // user id must come from the splash writing it back.
        prefs.edit().clear().commit();

        Intent home = launch();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertFalse(prefs.getBoolean("demo", true));
        assertEquals(CognitoUserPool.getInstance().getCurrentUserId(), prefs.getString("userId", null));
    }
}
