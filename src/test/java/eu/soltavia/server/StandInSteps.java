package eu.soltavia.server;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.MainApplication;
import eu.soltavia.TestUsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the tests of the jobs that reach the backend stand-in: waiting, dialogs, texts and taps. */
public final class StandInSteps {
    private StandInSteps() {
    }

    /** The last dialog shown, once it is showing. */
    public static View dialog() {
        TestUsers.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** The visible texts under the view, in order, each in brackets. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView text : all(view, TextView.class)) {
            if (text.getText().length() > 0) {
                out.append('[').append(text.getText()).append(']');
            }
        }
        return out.toString();
    }

    /** The visible views of the type under the root, in order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (type.isInstance(root)) {
                found.add(type.cast(root));
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(all(((ViewGroup) root).getChildAt(i), type));
                }
            }
        }
        return found;
    }

    /** Types the texts into the visible fields under the root, in order. */
    public static void type(View root, String... texts) {
        List<EditText> fields = all(root, EditText.class);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
    }

    /** A new user signed in, whose profile (terms accepted now) is saved as the survey saves it; returns the Home intent. */
    public static Intent signedInWithProfile() throws IOException {
        StandInServer.start();
        Intent home = TestUsers.signIn();
        MainApplication app = ApplicationProvider.getApplicationContext();
        ProfilesDO profile = new ProfilesDO();
        profile.setUserId(app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", null));
        profile.setActualDrug(-1.0);
        profile.setTermsAcceptanceDate((double) System.currentTimeMillis());
        app.saveProfile(profile);
        return home;
    }

    /** The phone's location providers report this place (the Play services stand-in asks them). */
    public static void phoneAt(double latitude, double longitude) {
        Context app = ApplicationProvider.getApplicationContext();
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);
    }

    /** What another party (the doctor, the report page) sends to the stand-in server; returns the answer's body. */
    public static String call(String method, String path, String body, String... headerPairs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.start() + path).openConnection();
        connection.setRequestMethod(method);
        for (int i = 0; i < headerPairs.length; i += 2) {
            connection.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The visible text view showing exactly this text. */
    public static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("No \"" + text + "\" in " + texts(root));
    }

    /** Taps the visible button (a text view with a click listener) of that text; a disabled one takes no tap. */
    public static void tap(View root, CharSequence text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.hasOnClickListeners() && view.getText().toString().equals(text.toString())) {
                if (view.isEnabled()) {
                    view.performClick();
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No \"" + text + "\" in " + texts(root));
    }
}
