package eu.soltavia.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/** Every activity of the manifest opens for a signed-in user, as the app starts it, and shows its views. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private final String name;

    public ScreensTest(String name) {
        this.name = name;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> activities() throws Exception {
        List<Object[]> names = new ArrayList<>();
        Matcher m = Pattern.compile("<activity[^>]*?android:name=\"\\.([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml"))));
        while (m.find()) {
            names.add(new Object[] {"eu.soltavia." + m.group(1)});
        }
        return names;
    }

    @Test
    public void opensAndShowsItsViews() throws Exception {
        StandInServer.start();
        TestUsers.signIn();
        Context app = ApplicationProvider.getApplicationContext();
        ComponentName component = new ComponentName(app, name);
        assertNotNull(app.getPackageManager().getActivityInfo(component, 0));
        Intent intent = new Intent().setComponent(component);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        TestUsers.idle();
        assertTrue("finishes without handing on", !activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue("shows no views", shows(activity.findViewById(android.R.id.content)));
    }

    private static boolean shows(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }
        return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
    }
}
