package eu.soltavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;

import eu.soltavia.activities.Home;
import eu.soltavia.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the Application named in the manifest, then the MAIN/LAUNCHER activity, and
 * each activity that one starts in turn, running the main looper until the screen waits for the user (3 s without a
 * new activity). Prints each activity's class and visible texts and saves target/screenshots/NN-Activity.png. Not in
 * the test set (its name matches none of Surefire's includes); run it with:  mvn -q test -Dtest=LaunchApp
 * With -Dstart.user=EMAIL the user registers, confirms and signs in first; on Home the coach marks, the four tabs and
 * the settings button are then tapped where they are drawn, and the Settings screen that opens is saved too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void start() throws IOException, InterruptedException, ClassNotFoundException {
        System.out.println("Stand-in server: " + StandInServer.start());
        Application app = ApplicationProvider.getApplicationContext();
        System.out.println("Application: " + app.getClass().getName());
        String user = System.getProperty("start.user");
        if (user != null) {
            // the user registers and confirms with the user pool stand-in, then signs in on the app's Login screen
            CognitoUserPool.getInstance().signUp(user, TestUsers.PASSWORD, user);
            CognitoUserPool.getInstance().confirmSignUp(user, TestUsers.lastMailedCode(user));
            TestUsers.signIn(user, TestUsers.PASSWORD);
            System.out.println("Signed in as " + user + " (password " + TestUsers.PASSWORD + ")");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent next = null;
            for (int i = 0; i < 30 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                next = shadowOf(app).getNextStartedActivity();
            }
            show(activity, String.format("%02d-%s", screen, type.getSimpleName()));
            if (activity instanceof Home && user != null) {
                // the first start's coach marks, tapped through on their button
                for (int step = 0; step < 5 && activity.findViewById(R.id.btn_end) != null; step++) {
                    tap(activity, activity.findViewById(R.id.btn_end));
                }
                for (String tab : new String[] {"action_main", "action_bottle", "action_trends", "action_care", "left_bar_button"}) {
                    tap(activity, activity.findViewById(activity.getResources().getIdentifier(tab, "id", app.getPackageName())));
                    show(activity, String.format("%02d-%s-%s", screen, type.getSimpleName(), tab));
                }
                Intent settings = shadowOf(app).getNextStartedActivity();
                show(Robolectric.buildActivity(Class.forName(settings.getComponent().getClassName()).asSubclass(Activity.class), settings)
                        .setup().get(), String.format("%02d-%s", screen, settings.getComponent().getShortClassName().replaceAll(".*\\.", "")));
            }
            intent = next;
        }
    }

    /** Taps the screen where the view is drawn, as a finger does, and lets the app answer. */
    private static void tap(Activity activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Prints the screen's visible texts and saves it as target/screenshots/NAME.png. */
    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + ": " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("  saved " + out);
    }

    private static void printTexts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
