package eu.soltavia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;

import eu.soltavia.activities.Login;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test users: a confirmed account in the user pool stand-in (its code read from the mail it logs), signed in
 * through the app's own Login screen. Each call makes a new user, as the stores live as long as the JVM.
 */
public final class TestUsers {
    public static final String PASSWORD = "Secret-123";

    private TestUsers() {
    }

    /** A new confirmed account; returns its e-mail. */
    public static String confirmedAccount() {
        String email = "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        CognitoUserPool.getInstance().signUp(email, PASSWORD, email);
        CognitoUserPool.getInstance().confirmSignUp(email, lastMailedCode(email));
        return email;
    }

    /** The last code the pool mailed to the address. */
    public static String lastMailedCode(String email) {
        String code = null;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CognitoUserPool");
        for (ShadowLog.LogItem item : logs) {
            Matcher m = Pattern.compile("Mail to " + Pattern.quote(email) + ": .* is (\\S+)").matcher(item.msg);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** Signs a new user in on the Login screen; returns the Home intent that Login starts. */
    public static Intent signIn() {
        return signIn(confirmedAccount(), PASSWORD);
    }

    public static Intent signIn(String email, String password) {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        idle();
        ((EditText) login.get().findViewById(R.id.login)).setText(email);
        ((EditText) login.get().findViewById(R.id.pass)).setText(password);
        login.get().findViewById(R.id.signIn).performClick();
        idle();
        return shadowOf(login.get()).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition holds (requests and loaders answer on other threads), at most 10 s;
     * returns whether it holds.
     */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idleOnce();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Runs the main looper until background tasks have posted their results. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            idleOnce();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleOnce() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
