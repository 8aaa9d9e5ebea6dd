/*
 * Checks the care tab end to end against the StandInServer calls server: one doctor is added by
 * code before Home opens, the doctor list must show that doctor, and joining the video
 * consultation must load the user's room page and let the user end the call. The user is signed in
 * and given data first, then Home is built, so Home's first load already finds the doctor.
 * Robolectric starts no activity or page by itself, so the test builds the started video screen
 * from its intent and fetches the loaded page over HTTP.
 */
package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.activities.Home;
import eu.soltavia.activities.VideoChatActivity;
import eu.soltavia.server.StandInServer;
import eu.soltavia.utils.ReportsViewModel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CareFragmentTest {

    /** The care tab lists the user's doctor; its video consultation page is the calls server's room of the user. */
    @Test
    public void doctorIsListedAndVideoConsultationOpensTheUsersRoomAndEnds() throws Exception {
        StandInServer.start();
        Intent homeIntent = TestUsers.signIn();
        CareData.profile(707);
        // The callback is empty, so the test waits a fixed 500 ms on the next line for the add to
        // land before building Home.
        new ReportsViewModel(ApplicationProvider.getApplicationContext()).addDoctor("D1002", ok -> { });
        CareData.idleFor(500);
        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        TestUsers.idle();
        home.findViewById(R.id.action_care).performClick();
        CareData.idleFor(1000);
        RecyclerView list = CareData.fragment(home, DoctorListFragment.class).getView().findViewById(R.id.doctors_recycler_view);
        // Exactly one row, because this user has only the doctor of code D1002.
        assertEquals(1, list.getChildCount());
        assertEquals("dr hab. Jan Kowalski", ((TextView) list.getChildAt(0).findViewById(R.id.doctor_name_text)).getText().toString());

        // Camera and microphone are granted before the join tap, so the flow runs with both
        // allowed.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        list.getChildAt(0).findViewById(R.id.join_videoconsultation_button).performClick();
        CareData.inDialog(home.getString(R.string.enter)).performClick();
        // The intent Home started is taken and built by hand into the video screen.
        VideoChatActivity video = Robolectric.buildActivity(VideoChatActivity.class, CareData.nextStarted()).setup().get();
        WebView web = video.findViewById(R.id.webView);
        // The expected URL is the calls server base from the system property with the user id
        // appended directly, adding no separator.
        assertEquals(System.getProperty("eu.soltavia.url.calls") + CareData.userId(), shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView only records the URL, so the page is read over HTTP here to check
        // what the room shows.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("waiting for your doctor") && page.contains("dr hab. Jan Kowalski"));
        }
        // the page's end button calls the app's bridge; the user confirms
        ((VideoChatActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("closebtn")).performClick();
        // Idles so the dialog raised through the bridge is showing before its end button is looked
        // up.
        TestUsers.idle();
        CareData.inDialog(home.getString(R.string.end)).performClick();
        assertTrue(video.isFinishing());
    }
}
