package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.R;
import eu.soltavia.TestUsers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileSurveyTest {

    @Test
    public void newUserFillsTheSurveyFromHomeAndTheProfileIsSynced() {
        Home home = Robolectric.buildActivity(Home.class, TestUsers.signIn()).setup().get();
        TestUsers.idle();
        Intent survey = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileSurvey.class.getName(), survey.getComponent().getClassName());
        ProfileSurvey activity = Robolectric.buildActivity(ProfileSurvey.class, survey).setup().get();
        TestUsers.idle();
        ViewPager pager = activity.findViewById(R.id.pager);

        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.fill_all), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());

        ((EditText) activity.findViewById(R.id.nameEdit)).setText("Anna");
        activity.findViewById(R.id.msButton).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.birthdayEditText).performClick();
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.next).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.next).performClick();
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 100 && pager.getCurrentItem() == 2; i++) TestUsers.idle();
        System.out.println("waited " + (System.currentTimeMillis() - t0));
        if (pager.getCurrentItem() == 2) for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey()); for (StackTraceElement el : e.getValue()) System.out.println("   " + el); }
        assertEquals(3, pager.getCurrentItem());
        activity.findViewById(R.id.next).performClick();
        assertEquals(4, pager.getCurrentItem());
        activity.findViewById(R.id.finish_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ProfilesDO key = new ProfilesDO();
        key.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        List<ProfilesDO> saved = new DynamoDBMapper().query(ProfilesDO.class, new DynamoDBQueryExpression<ProfilesDO>().withHashKeyValues(key));
        assertEquals("Anna", saved.get(0).getName());
        assertEquals(Boolean.FALSE, saved.get(0).getMale());
    }
}
