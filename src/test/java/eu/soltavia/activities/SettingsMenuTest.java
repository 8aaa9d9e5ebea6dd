/*
 * Exercises the Settings screen reached from Home's left bar button. The tests cover the profile
 * summary and sharing, the legal and license pages, the debug screen and its device timeline, and
 * the support message list. Each test prepares its data and then calls open, which starts
 * StandInServer, builds Home, drains the screens Home started, taps the left bar button and builds
 * Settings from that start. Later screens are built from CareData.nextStarted, so each step reads
 * the intent the previous click produced.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.data.DeviceStatusReporter;
import app.onboarding.CareData;

import com.amazonaws.models.nosql.ProfilesDO;
import com.github.mikephil.charting.charts.LineChart;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.utils.ConnectionState;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings as the user opens them from Home's left bar button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @Test
    public void profileSummaryIsShownAndTheAppShared() throws Exception {
        String email = TestUsers.confirmedAccount();
        Intent homeIntent = TestUsers.signIn(email, TestUsers.PASSWORD);
        // The profile from CareData.profile(708) is changed and saved through the application
        // before Settings opens, so the summary reads these values.
        ProfilesDO profile = CareData.profile(708);
        profile.setBirthdate(631152000000.0);
        profile.setStress(1.0);
        profile.setGrass(1.0);
        ((MainApplication) ApplicationProvider.getApplicationContext()).saveProfile(profile);
        Settings settings = open(homeIntent);

        assertEquals("Anna", text(settings, R.id.settings_name));
        // The birthdate is stored as a double of milliseconds and shown in the default locale's
        // short date format, so the expected text is built from the same millis.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(631152000000L)), text(settings, R.id.settings_birthdate));
        assertEquals(email, text(settings, R.id.settings_mail));
        // Allergens are shown joined by a comma and a space, in the order stress then grass; these
        // are the two set to 1.0 above.
        assertEquals(settings.getString(R.string.stress) + ", " + settings.getString(R.string.grass), text(settings, R.id.settings_allergens));

        settings.findViewById(R.id.share_app).performClick();
        // Sharing goes through a chooser whose EXTRA_INTENT holds the send intent with the
        // recommend text.
        Intent share = CareData.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(settings.getString(R.string.recommend_app), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void legalPagesListTheLicensesOfTheAppsAsset() throws Exception {
        Settings settings = open(TestUsers.signIn());
        settings.findViewById(R.id.privacy_policy).performClick();
        Terms terms = Robolectric.buildActivity(Terms.class, CareData.nextStarted()).setup().get();
        terms.findViewById(R.id.licenses).performClick();
        Licenses licenses = Robolectric.buildActivity(Licenses.class, CareData.nextStarted()).setup().get();
        RecyclerView list = licenses.findViewById(R.id.licensesList);
        // The license list must have exactly 51 entries, the first labelled AndroidX Activity, so
        // any change to the listed licenses changes this count.
        assertEquals(51, list.getAdapter().getItemCount());
        assertEquals("AndroidX Activity", ((TextView) list.getChildAt(0).findViewById(R.id.btn_license)).getText().toString());
    }

    @Test
    public void fiveTapsOnTheTitleOpenTheDebugScreenAndItsTimeline() throws Exception {
        Intent homeIntent = TestUsers.signIn();
        MainApplication app = ApplicationProvider.getApplicationContext();
        // The paired device address is written to the preferences named after the user id, and the
        // same address is reported with the APP_START state, so the timeline has that one point to
        // show.
        app.getSharedPreferences(CareData.userId(), Context.MODE_PRIVATE).edit().putString("deviceAddressBlue", "C0:FF:EE:00:08:01").commit();
        // the app starts with the paired device
        DeviceStatusReporter.getInstance(app).setStatus(ConnectionState.APP_START.ordinal(), "C0:FF:EE:00:08:01");
        Settings settings = open(homeIntent);
        View title = settings.findViewById(R.id.findair_navBarTitle);
        // Four taps on the title start nothing; the fifth one opens Debug.
        for (int i = 0; i < 4; i++) {
            title.performClick();
        }
        assertEquals(null, CareData.nextStarted());
        title.performClick();
        Debug debug = Robolectric.buildActivity(Debug.class, CareData.nextStarted()).setup().get();
        debug.findViewById(R.id.timelineTV).performClick();
        DeviceTimeline timeline = Robolectric.buildActivity(DeviceTimeline.class, CareData.nextStarted()).setup().get();
        // the app start of the paired device is on its timeline
        assertEquals(1, ((LineChart) timeline.findViewById(R.id.timelinePrimary)).getData().getDataSets().get(1).getValues().size());
    }

    @Test
    public void supportMessageIsStoredAndListed() throws Exception {
        Settings settings = open(TestUsers.signIn());
        settings.findViewById(R.id.contact).performClick();
        Support support = Robolectric.buildActivity(Support.class, CareData.nextStarted()).setup().get();
        TestUsers.idle();
        support.findViewById(R.id.btn_send).performClick();
        // The first text field in the dialog takes the message, and send stores it. Idling 500
        // then lets the list update before it is counted.
        CareData.fieldsInDialog().get(0).setText("The counter skips a dose");
        CareData.inDialog(support.getString(R.string.send)).performClick();
        CareData.idleFor(500);
        RecyclerView messages = support.findViewById(R.id.recyclerView);
        assertEquals(1, messages.getAdapter().getItemCount());
        assertEquals("The counter skips a dose", ((TextView) messages.getChildAt(0).findViewById(R.id.tv_message)).getText().toString());
    }

    /** Home for the user, then its left bar button; returns Settings once its profile is shown. */
    private static Settings open(Intent homeIntent) throws Exception {
        StandInServer.start();
        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        TestUsers.idle();
        // The loop body is empty because the condition does the work: it relies on nextStarted
        // returning each started intent once and then null, so afterwards only the left bar
        // button's start is left.
        while (CareData.nextStarted() != null) {
            // the screens Home opened itself
        }
        home.findViewById(R.id.left_bar_button).performClick();
        Intent open = CareData.nextStarted();
        assertNotNull(open);
        Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
        // The caller reads the profile views right after this returns, so the wait comes before
        // Settings is handed back.
        CareData.idleFor(500);
        return settings;
    }

    private static String text(Settings settings, int id) {
        // A view with that id that is not a TextView throws ClassCastException.
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
