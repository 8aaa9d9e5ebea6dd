package app.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import app.data.DatabaseMigrations;

import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/** Test data for the signed-in user, stored as the survey, the reminder editor and the usage log store it. */
public final class CareData {
    private CareData() {
    }

    public static String userId() {
        Context app = ApplicationProvider.getApplicationContext();
        return app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", null);
    }

    /** A filled profile whose rescue drug is drugId, saved as the profile survey saves it. */
    public static ProfilesDO profile(int drugId) {
        ProfilesDO profile = new ProfilesDO();
        profile.setUserId(userId());
        profile.setName("Anna");
        profile.setActualDrug((double) drugId);
        profile.setTermsAcceptanceDate((double) System.currentTimeMillis());
        // no trigger chosen yet, as the survey starts a profile
        profile.setGrass(-1.0);
        profile.setTree(-1.0);
        profile.setActivities(-1.0);
        profile.setSmoke(-1.0);
        profile.setAnimals(-1.0);
        profile.setMold(-1.0);
        profile.setPollution(-1.0);
        profile.setRagweed(-1.0);
        profile.setStress(-1.0);
        profile.setDust(-1.0);
        profile.setFoodAllergy(-1.0);
        profile.setTemperature(-1.0);
        profile.setPerfume(-1.0);
        ((MainApplication) ApplicationProvider.getApplicationContext()).saveProfile(profile);
        return profile;
    }

    /** A daily reminder of the drug, starting at the given time; returns its id. */
    public static String reminder(int drugId, int dosage, long start) {
        ReminderDO reminder = new ReminderDO();
        reminder.setReminderId(UUID.randomUUID().toString());
        reminder.setUserId(userId());
        reminder.setDrugId(String.valueOf(drugId));
        reminder.setDosage((double) dosage);
        reminder.setDate((double) start);
        reminder.setDeletedDate(-1.0);
        reminder.setSilent(false);
        reminder.setFullScreen(false);
        reminder.setRemoved(false);
        DatabaseMigrations db = new DatabaseMigrations();
        db.saveReminder(reminder);
        db.close();
        return reminder.getReminderId();
    }

    /** A taken usage of the drug at the given time, for the reminder or (null) as a rescue usage. */
    public static void puff(int drugId, long time, String reminderId) {
        PuffsDO puff = new PuffsDO();
        puff.setId(time);
        puff.setPuffId(UUID.randomUUID().toString());
        puff.setUserId(userId());
        puff.setDate((double) time);
        puff.setDrugType((double) drugId);
        puff.setReminderId(reminderId);
        puff.setTaken(true);
        puff.setDeleted(false);
        DatabaseMigrations db = new DatabaseMigrations();
        db.upsertPuff(puff);
        db.close();
    }

    /** The next activity the app started. */
    public static Intent nextStarted() {
        return shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
    }

    /** Runs the main looper for about the given time, for work that background threads post. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the dialog shown last whose text is the given one. */
    public static View inDialog(String text) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView
                && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString()));
    }

    /** The text fields of the dialog shown last, in order. */
    public static List<EditText> fieldsInDialog() {
        List<EditText> fields = new ArrayList<>();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText && !fields.add((EditText) v));
        return fields;
    }

    private static View find(View v, Predicate<View> test) {
        if (test.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity's fragment of the given type, at any depth. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
