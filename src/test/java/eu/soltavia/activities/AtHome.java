package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;
import app.onboarding.MedicationsFragment;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;
import eu.soltavia.utils.DateFormatProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** A new user at Home (survey skipped, tutorial seen, history downloaded) and the screens that user opens next. */
public final class AtHome {
    private AtHome() {
    }

    public static ActivityController<Home> home() throws IOException {
        return home(TestUsers.confirmedAccount());
    }

    public static ActivityController<Home> home(String email) throws IOException {
        ActivityController<Home> controller = pastCoachMarks(email);
        Home home = controller.get();
        TestUsers.until(() -> !home.getSharedPreferences("findairPrefs", 0).getBoolean("get_puffs_from_server", true));
        return controller;
    }

    /** Home's first start up to the end of its coach marks, with the history download it starts still running. */
    public static ActivityController<Home> pastCoachMarks(String email) throws IOException {
        StandInServer.start();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, TestUsers.signIn(email, TestUsers.PASSWORD)).setup();
        Home home = controller.get();
        TestUsers.idle();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        TestUsers.idle();
        ShadowDialog.getLatestDialog().dismiss();
        for (int step = 0; step < 5; step++) {
            home.tutorialShowcase.findViewById(R.id.btn_end).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return controller;
    }

    /** The user allows notifications and exact alarms. */
    public static void allowReminders() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** From the Medications tab: searches the catalogue for the name and opens the first drug found. */
    public static AddEditMedicationActivity open(Home home, boolean rescue, String name) {
        home.findViewById(rescue ? R.id.add_now_rescue : R.id.add_now_regular).performClick();
        MedicationsListActivity list = next(home, MedicationsListActivity.class);
        RecyclerView drugs = list.findViewById(R.id.medications_recycler_view);
        TestUsers.until(() -> drugs.getAdapter().getItemCount() > 0);
        ((SearchView) list.findViewById(R.id.medications_search_view)).setQuery(name, false);
        TestUsers.until(() -> drugs.getAdapter().getItemCount() < 10);
        layOut(drugs).getChildAt(0).performClick();
        AddEditMedicationActivity add = next(list, AddEditMedicationActivity.class);
        TestUsers.until(() -> add.<TextView>findViewById(R.id.remaining_usages_text).length() > 0);
        return add;
    }

    /** Adds a planned usage at the full hour in the reminder editor with its defaults. */
    public static void plan(AddEditMedicationActivity add, int hour) {
        add.findViewById(R.id.add_planned_usage_button).performClick();
        EditReminderActivity edit = next(add, EditReminderActivity.class);
        TimePicker time = edit.findViewById(R.id.reminder_time_picker);
        time.setHour(hour);
        time.setMinute(0);
        edit.findViewById(R.id.save).performClick();
        returnResult(edit, add);
    }

    public static void confirm(AddEditMedicationActivity add) {
        add.findViewById(R.id.confirm_button).performClick();
        TestUsers.until(add::isFinishing);
        settle();
    }

    /** Adds a medication with one planned usage at the hour, or none when hour is null. */
    public static void addMedication(Home home, boolean rescue, String name, Integer hour) {
        AddEditMedicationActivity add = open(home, rescue, name);
        if (hour != null) {
            plan(add, hour);
        }
        confirm(add);
    }

    /** A finger tap on a child of a list (selection lists react to touches, not clicks). */
    public static void tap(View child) {
        ViewGroup list = (ViewGroup) child.getParent();
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The activity that {@code from} started last, built and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestUsers.idle();
        return activity;
    }

    /** Hands the finished activity's result to the one that started it. */
    public static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        TestUsers.idle();
    }

    /** The texts of the shown text views under the root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.isShown() && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /** Lays the list out tall enough to hold all its rows. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    /** The Medications tab of Home. */
    public static View medicationsTab(Home home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MedicationsFragment) {
                return fragment.requireView();
            }
        }
        throw new AssertionError("no Medications tab");
    }

    /** Presses the button of the shown dialog that reads the text. */
    public static void press(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        settle();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The signed-in user's usages in the phone's store. */
    public static List<PuffsDO> puffs() {
        String me = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        DatabaseMigrations db = new DatabaseMigrations();
        List<PuffsDO> mine = new ArrayList<>();
        for (PuffsDO puff : db.copyListFromRealm(db.getAllPuffs())) {
            if (me.equals(puff.getUserId())) {
                mine.add(puff);
            }
        }
        db.close();
        return mine;
    }

    /** The signed-in user's usages in the cloud table. */
    public static List<PuffsDO> cloudPuffs() {
        PuffsDO key = new PuffsDO();
        key.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        return new ArrayList<>(new DynamoDBMapper().query(PuffsDO.class, new DynamoDBQueryExpression<PuffsDO>().withHashKeyValues(key)));
    }

    /** The signed-in user's active reminders for the drug. */
    public static List<ReminderDO> reminders(String drugName) {
        String me = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        DatabaseMigrations db = new DatabaseMigrations();
        List<ReminderDO> mine = new ArrayList<>();
        for (ReminderDO reminder : db.getAllReminders()) {
            if (me.equals(reminder.getUserId()) && drugName.equals(reminder.getDrugName())) {
                mine.add(reminder);
            }
        }
        db.close();
        return mine;
    }

    /** The alarm set for the reminder, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmOf(ReminderDO reminder) {
        AlarmManager alarms = ApplicationProvider.getApplicationContext().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (reminder.getReminderId().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminderId"))) {
                return alarm;
            }
        }
        return null;
    }

    /** hour:minute on the day (0 today, 1 tomorrow), counted in minutes since 1970, as the alarms are compared. */
    public static long minute(int day, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, day);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at.getTimeInMillis() / 60000;
    }

    /** The next time the clock shows hour:minute, in minutes. */
    public static long nextMinute(int hour, int minute) {
        return minute(0, hour, minute) > System.currentTimeMillis() / 60000 ? minute(0, hour, minute) : minute(1, hour, minute);
    }

    /** The reminder time as the app shows it. */
    public static String time(Context context, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        return DateFormatProvider.getTimeFormat(context, Locale.getDefault()).format(calendar.getTime());
    }

    /** Lets the screens' background loaders (which sleep 500 ms) post their results. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            TestUsers.idle();
        }
    }
}
