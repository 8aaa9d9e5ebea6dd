/*
 * Covers the profile survey on both routes into it: opened by Home for a freshly signed-in user,
 * and opened from the user row in Settings for a user who already has a profile. Both tests walk
 * the pager with answerUpToTheDrugPage, which fills the name, gender, birthday and first-trigger
 * pages and leaves the pager at index 3. The answers are checked by reading the profile back
 * through cloudProfile, which queries the profiles table by the cached user id.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.onboarding.JournalScreen;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.R;
import eu.soltavia.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileSurveyTest {

    /** The survey Home opens for a new user: an empty name is refused; the answers are saved to the cloud table. */
    @Test
    public void newUserFillsTheSurveyFromHomeAndTheProfileIsSynced() {
        Home home = Robolectric.buildActivity(Home.class, TestUsers.signIn()).setup().get();
        TestUsers.idle();
        // Home starts the survey itself for a user without a profile. Its intent is reused so that
        // the survey is built exactly as Home started it.
        Intent survey = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileSurvey.class.getName(), survey.getComponent().getClassName());
        ProfileSurvey activity = Robolectric.buildActivity(ProfileSurvey.class, survey).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        View next = activity.findViewById(R.id.next);

        // Pressing next with nothing filled shows the fill-all toast and keeps the pager on the
        // first page, index 0.
        next.performClick();
        assertEquals(activity.getString(R.string.fill_all), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());
        answerUpToTheDrugPage(activity, "Anna", R.id.msButton);
        assertEquals(3, pager.getCurrentItem());
        RecyclerView drugs = activity.findViewById(R.id.drugs);
        // The drug at adapter position 1 starts its screen with the rescue extra set to true.
        drugs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_layout).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("rescue", false));
        // The holder at position 3 may not be laid out yet, so the list is scrolled to it and
        // idled before it is looked up. That drug's intent carries no rescue extra at all.
        drugs.scrollToPosition(3);
        TestUsers.idle();
        drugs.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.main_layout).performClick();
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("rescue"));
        next.performClick();
        assertEquals(4, pager.getCurrentItem());
        // Finishing on the last page, index 4, ends the survey with RESULT_OK. The saved row must
        // then hold the entered name, male set to false because msButton was picked, a positive
        // birthdate and grass at 1.0.
        activity.findViewById(R.id.finish_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ProfilesDO saved = cloudProfile();
        assertEquals("Anna", saved.getName());
        assertEquals(Boolean.FALSE, saved.getMale());
        assertTrue(saved.getBirthdate() > 0);
        assertEquals(1.0, saved.getGrass(), 0);
    }

    /** Skipped at Home, the survey opened from the Settings user row loads the stored profile and saves the changes. */
    @Test
    public void surveyFromSettingsSavesTheChangedProfile() {
        Home home = JournalScreen.home();
        home.findViewById(R.id.left_bar_button).performClick();
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.user_fields).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        ProfileSurvey survey = Robolectric.buildActivity(ProfileSurvey.class, open).setup().get();
        TestUsers.idle();
        // survey.profile is read directly after idling, so the stored profile must be loaded by
        // then; its actual drug is expected to be -1.0.
        assertEquals(-1.0, survey.profile.getActualDrug(), 0);

        // No finish button is pressed on this route: answering up to the drug page is already
        // enough to set RESULT_OK and write the new name and a male gender to the table.
        answerUpToTheDrugPage(survey, "Jan", R.id.mrButton);
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        assertEquals("Jan", cloudProfile().getName());
        assertEquals(Boolean.TRUE, cloudProfile().getMale());
        // Handing RESULT_OK back to Settings for the same intent makes it show a dialog containing
        // the profile-changed text.
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, null);
        assertTrue(JournalScreen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(settings.getString(R.string.profile_changed)));
    }

    /** Name and gender, a birthday from the date picker and the first trigger, then next on the triggers page. */
    static void answerUpToTheDrugPage(ProfileSurvey activity, String name, int genderButton) {
        // Both lookups run against the activity passed in, so the helper works for either route
        // into the survey.
        ViewPager pager = activity.findViewById(R.id.pager);
        View next = activity.findViewById(R.id.next);
        ((EditText) activity.findViewById(R.id.nameEdit)).setText(name);
        activity.findViewById(genderButton).performClick();
        next.performClick();
        // The second next comes on the birthday page with no date picked yet, so it must not
        // advance and the pager stays at index 1.
        next.performClick();
        assertEquals("birthday not picked", 1, pager.getCurrentItem());
        activity.findViewById(R.id.birthdayEditText).performClick();
        // Pressing OK in the date picker accepts the date the picker shows, which is enough for
        // next to move on.
        JournalScreen.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.ok));
        next.performClick();
        // The first trigger is the view tagged 0 inside the symptoms container; picking one
        // trigger lets next reach the drug page.
        activity.findViewById(R.id.symptoms).findViewWithTag(0).performClick();
        next.performClick();
        TestUsers.idle();
    }

    static ProfilesDO cloudProfile() {
        // Only the hash key is set, so the query returns the rows for the cached user id and the
        // first one is taken. get(0) throws if there are none.
        ProfilesDO key = new ProfilesDO();
        key.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        return new DynamoDBMapper().query(ProfilesDO.class, new DynamoDBQueryExpression<ProfilesDO>().withHashKeyValues(key)).get(0);
    }
}
