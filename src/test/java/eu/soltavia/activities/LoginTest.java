/*
 * Covers the sign-in screen and its account flows: plain sign-in, sign-up with consent and code
 * confirmation, wrong credentials, password reset, and late confirmation of an unconfirmed
 * account. Each flow builds the next screen from the intent Login started and clicks through it.
 * It then hands that screen's result code and intent back to Login with receiveResult, because
 * Robolectric does not chain activities by itself. TestUsers.idle runs queued work after each
 * hand-over, and lastMailedCode supplies the confirmation codes. Success means Login starts Home
 * and the stored user id matches the signed-in user.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.userpools.ForgotPasswordActivity;
import eu.soltavia.userpools.SignUpActivity;
import eu.soltavia.userpools.SignUpConfirmActivity;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInOpensHomeAsTheUser() {
        // signIn returns the intent Login started, or null when sign-in fails, as the later tests
        // rely on.
        Intent home = TestUsers.signIn();
        assertNotNull(home);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        Context app = ApplicationProvider.getApplicationContext();
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        assertNotNull(userId);
        // The identity manager and findairPrefs must hold the same id after sign-in.
        assertEquals(userId, app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", null));
    }

    @Test
    public void registerWithConsentConfirmWithTheCodeAndSignIn() {
        // A random eight-character suffix gives each run an unused account name.
        String email = "new-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TestUsers.idle();
        login.findViewById(R.id.newAccount).performClick();
        IntentForResult signUpRequest = shadowOf(login).getNextStartedActivityForResult();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpRequest.intent).setup().get();
        ((EditText) signUp.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.signup_password)).setText(TestUsers.PASSWORD);
        signUp.findViewById(R.id.sign_up).performClick();
        // The first click, with neither consent box ticked, is refused with the terms error.
        assertEquals(signUp.getString(R.string.register_error_terms), ((TextView) signUp.findViewById(R.id.error_message)).getText().toString());
        ((CheckBox) signUp.findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) signUp.findViewById(R.id.check_privacy)).setChecked(true);
        signUp.findViewById(R.id.sign_up).performClick();
        // The sign-up result is handed back to Login by hand; Login then starts the confirmation
        // screen taken below.
        shadowOf(login).receiveResult(signUpRequest.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        TestUsers.idle();

        IntentForResult confirmRequest = shadowOf(login).getNextStartedActivityForResult();
        SignUpConfirmActivity confirm = Robolectric.buildActivity(SignUpConfirmActivity.class, confirmRequest.intent).setup().get();
        ((EditText) confirm.findViewById(R.id.invisibleET)).setText(TestUsers.lastMailedCode(email));
        confirm.findViewById(R.id.confirm).performClick();
        shadowOf(login).receiveResult(confirmRequest.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        TestUsers.idle();

        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(email, CognitoUserPool.getInstance().getCurrentUserName());
        assertEquals(CognitoUserPool.getInstance().getCurrentUserId(),
                login.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", null));
    }

    @Test
    public void wrongPasswordAndEmptyEmailShowTheSignInFailedMessage() {
        String email = TestUsers.confirmedAccount();
        Context app = ApplicationProvider.getApplicationContext();
        // The expected text is the title and message joined by a newline; startsWith allows more
        // text after them.
        String expected = app.getString(R.string.wrong_user_pass) + "\n" + app.getString(R.string.wrong_user_pass_message);

        assertNull(TestUsers.signIn(email, "Wrong-123"));
        Dialog wrongPassword = Dialogs.latest();
        assertTrue(Dialogs.texts(wrongPassword), Dialogs.texts(wrongPassword).startsWith(expected));

        assertNull(TestUsers.signIn("", TestUsers.PASSWORD));
        // An empty email must open a new dialog rather than leave the earlier one as the latest.
        assertNotSame(wrongPassword, Dialogs.latest());
        assertTrue(Dialogs.texts(Dialogs.latest()), Dialogs.texts(Dialogs.latest()).startsWith(expected));
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeAndSignsInWithTheNewOne() {
        String email = TestUsers.confirmedAccount();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TestUsers.idle();
        ((EditText) login.findViewById(R.id.login)).setText(email);
        login.findViewById(R.id.forgot_password).performClick();
        IntentForResult resetRequest = shadowOf(login).getNextStartedActivityForResult();
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, resetRequest.intent).setup().get();
        TestUsers.idle();
        ((EditText) reset.findViewById(R.id.signup_password)).setText("Renewed-456");
        reset.findViewById(R.id.resetPasswd).performClick();
        TestUsers.idle();
        ((EditText) reset.findViewById(R.id.invisibleET)).setText(TestUsers.lastMailedCode(email));
        reset.findViewById(R.id.changePsw_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        shadowOf(login).receiveResult(resetRequest.intent, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        TestUsers.idle();
        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Clearing the queue keeps this flow's Home intent from being read by the sign-ins that
        // follow.
        shadowOf(login).clearNextStartedActivities();

        // The old password now fails and the new one works, which shows the reset changed the
        // stored password.
        assertNull(TestUsers.signIn(email, TestUsers.PASSWORD));
        assertNotNull(TestUsers.signIn(email, "Renewed-456"));
    }

    @Test
    public void signInOfAnUnconfirmedAccountAsksForTheCodeAgainAfterAWrongOne() {
        String email = "late-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        // Signing up directly through the user pool creates an account that is never confirmed.
        CognitoUserPool.getInstance().signUp(email, TestUsers.PASSWORD, email);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TestUsers.idle();
        ((EditText) login.findViewById(R.id.login)).setText(email);
        ((EditText) login.findViewById(R.id.pass)).setText(TestUsers.PASSWORD);
        login.findViewById(R.id.signIn).performClick();
        TestUsers.idle();

        IntentForResult firstRequest = shadowOf(login).getNextStartedActivityForResult();
        SignUpConfirmActivity first = Robolectric.buildActivity(SignUpConfirmActivity.class, firstRequest.intent).setup().get();
        ((EditText) first.findViewById(R.id.invisibleET)).setText("wrong!");
        // A wrong code makes Login ask for confirmation again instead of starting Home.
        first.findViewById(R.id.confirm).performClick();
        shadowOf(login).receiveResult(firstRequest.intent, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
        TestUsers.idle();

        IntentForResult againRequest = shadowOf(login).getNextStartedActivityForResult();
        SignUpConfirmActivity again = Robolectric.buildActivity(SignUpConfirmActivity.class, againRequest.intent).setup().get();
        // The new confirm screen comes with a dialog whose text starts with the
        // confirmation-failed message.
        assertTrue(Dialogs.texts(Dialogs.latest()).startsWith(again.getString(R.string.account_confirmation_failed)));
        ((EditText) again.findViewById(R.id.invisibleET)).setText(TestUsers.lastMailedCode(email));
        again.findViewById(R.id.confirm).performClick();
        shadowOf(login).receiveResult(againRequest.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        TestUsers.idle();
        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
