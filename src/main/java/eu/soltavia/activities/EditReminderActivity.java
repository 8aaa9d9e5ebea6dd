/*
 * Lets the user edit one reminder passed in as JSON under the "reminderjson" extra. onCreate
 * parses it into a single ReminderDO that is shared by the time picker, the dosage buttons and the
 * sound, vibration, full-screen and silent switches, and it wires listeners so that the silent
 * switch excludes the other three. Pressing save runs saveReminder. It first checks the
 * exact-alarm, notification and full-screen-intent permissions; if one the chosen mode needs is
 * missing, it shows a dialog that leads to RemindersSetupActivity instead of saving. Otherwise it
 * writes the switch states and the next occurrence of the picked time into the reminder and
 * returns it as JSON under "resultjson" with RESULT_OK. When the "drugActionType" extra is 2, it
 * also saves a change event, removes the stored reminder and cancels that reminder's alarms before
 * returning a copy.
 */
package eu.soltavia.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;
import app.form.AlertDialogBuilder;

import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.ViewUtils;

import java.util.Calendar;
import java.util.Date;

public class EditReminderActivity extends AppCompatActivity {

    /**
     * Keeps only the hour and minute of date, read in the default time zone; for example, a date
     * at 14:30 gives hour 14 and minute 30. The event is built from the reminder's drug and dosage
     * and is stamped with the current time in milliseconds as a double. The save callback hands
     * the response to the static saveEvent, which stores it locally.
     */
    private void scheduleEvent(Date date, ReminderDO reminder) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        EventDO event = AppUtils.createChangeDrugEvent(
                        reminder.getDrugId(),
                        reminder.getDosage(),
                        (double) new Date().getTime(),
                        1,
                        hour,
                        minute
                );
        DataSyncManager dataSyncManager = DataSyncManager.getInstance((MainApplication) getApplication());
        dataSyncManager.saveEvent(event, eventResponse -> EditReminderActivity.saveEvent(eventResponse));
    }

    /**
     * The non-silent flag is always true; only the full-screen flag varies, taken from the caller.
     */
    private Intent createRemindersSetupIntent(boolean shouldBeFullScreen) {
        Intent reminderSetup = new Intent(this, RemindersSetupActivity.class);
        reminderSetup.putExtra("eu.soltavia.areNonSilentRemindersActiveExtra", true);
        reminderSetup.putExtra("eu.soltavia.areFullScreenRemindersActiveExtra", shouldBeFullScreen);
        return reminderSetup;
    }

    /**
     * The system is asked only on API 31 and 32; on every other level this reports true without a
     * check.
     */
    private boolean canScheduleExactAlarms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) { // API 31-32
            AlarmManager am = (AlarmManager) getSystemService(AppCompatActivity.ALARM_SERVICE);
            return am.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    /**
     * Full-screen intent permission is only queried from API 34; lower levels report true.
     */
    private boolean canUseFullScreenIntent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.canUseFullScreenIntent();
    }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so lower levels report true.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Static so that the DataSyncManager callback can call it without the activity; a null
     * response is ignored. Each call opens its own DatabaseMigrations and closes it after saving.
     */
    private static void saveEvent(EventDO event){
        if (event != null){
            DatabaseMigrations dbMigrations = new DatabaseMigrations();
            dbMigrations.saveEvent(event);
            dbMigrations.close();
        }
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Listener on the silent switch. Turning it on clears sound, vibration and full-screen.
     * Turning it off restores all three from the reminder's stored flags, not from what the user
     * last set. The cleared switches fire their own listeners with checked false, which do
     * nothing, so the two sides never loop.
     */
    private static void syncReminderSwitches(
            Switch sound, Switch vibration, Switch fullscreen,
            ReminderDO reminder, CompoundButton button, boolean checked) {

        if (checked) {
            sound.setChecked(false);
            vibration.setChecked(false);
            fullscreen.setChecked(false);
        } else {
            sound.setChecked(reminder.isSound());
            vibration.setChecked(reminder.isVibration());
            fullscreen.setChecked(reminder.isFullScreen());
        }
    }

    /**
     * Turning vibration on while silent is on unchecks silent, which runs syncReminderSwitches
     * with false and so resets all three switches from the reminder's stored flags.
     */
    private static void unsilenceOnVibration(Switch silent, CompoundButton button, boolean checked) {
        if (checked && silent.isChecked()) {
            silent.setChecked(false);
        }
    }

    /**
     * Same rule as unsilenceOnVibration, for the full-screen switch.
     */
    private static void unsilenceOnFullScreen(Switch silent, CompoundButton button, boolean checked) {
        if (checked && silent.isChecked()) {
            silent.setChecked(false);
        }
    }

    /**
     * Same rule as unsilenceOnVibration, for the sound switch.
     */
    private static void unsilenceOnSound(Switch silent, CompoundButton button, boolean checked) {
        if (checked && silent.isChecked()) {
            silent.setChecked(false);
        }
    }

    /**
     * Changes the shared reminder in place, so saveReminder later serialises the new value. The
     * cap is 99: 98 becomes 99, and at 99 a press changes nothing. The label shows the rounded
     * value.
     */
    private static void increaseDosage(ReminderDO reminder, TextView dosagesTextView, View view) {
        if (reminder.getDosage() < 99) {
            reminder.setDosage(reminder.getDosage() + 1);
            int toInt= (int) (Math.round(reminder.getDosage()));
            dosagesTextView.setText(String.valueOf(toInt));
        }
    }

    /**
     * The floor is 1: 2 becomes 1, and at 1 a press changes nothing.
     */
    private static void decreaseDosage(ReminderDO reminder, TextView dosagesTextView, View view) {
        if (reminder.getDosage() > 1) {
            reminder.setDosage(reminder.getDosage() - 1);
            int toInt= (int) (Math.round(reminder.getDosage()));
            dosagesTextView.setText(String.valueOf(toInt));
        }
    }

    private void saveReminder(Switch silentReminder, Switch activityRiseOnAlarm, TimePicker timePicker, ReminderDO reminder, Switch sound, Switch vibration, Gson gson, View view) {
        boolean muted = silentReminder.isChecked();
        boolean shouldBeFullScreen = activityRiseOnAlarm.isChecked();

        // Exact alarms and notification permission only block a reminder that is not muted; the
        // dialog passes on the full-screen choice so the setup screen opens in the matching mode.
        if (!canScheduleExactAlarms() && !muted) {
            showPermissionDialog(shouldBeFullScreen);
            return;
        }
        if (!hasNotificationPermission() && !muted) {
            showPermissionDialog(shouldBeFullScreen);
            return;
        }
        // Applies whether muted or not, and always asks for full-screen, because that is the
        // missing capability.
        if (!canUseFullScreenIntent() && shouldBeFullScreen) {
            showPermissionDialog(true);
            return;
        }


        // Applies the picked hour and minute to today with seconds zeroed; milliseconds keep the
        // current value.
        Bundle bundle = new Bundle();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        calendar.set(Calendar.SECOND, 0);
        long selectedTimeInMillis = calendar.getTimeInMillis();
        Calendar currentTime = Calendar.getInstance();
        long currentTimeInMillis = currentTime.getTimeInMillis();
        // A time that has already passed rolls to tomorrow. At 18:00, picking 07:30 gives tomorrow
        // 07:30 and picking 20:00 gives today 20:00. Picking the current minute after its first
        // second also rolls over, because the seconds were zeroed.
        if (selectedTimeInMillis < currentTimeInMillis) {
            calendar.add(Calendar.DATE, 1);
        }
        // Written before the branch, so both the edit path and the plain path carry the switch
        // states and the send flag.
        reminder.setSound(sound.isChecked());
        reminder.setVibration(vibration.isChecked());
        reminder.setFullScreen(shouldBeFullScreen);
        reminder.setSilent(muted);
        reminder.setToSend(true);
        // Edit path: runs only for drugActionType 2 with a dosage above zero.
        if (getIntent().getIntExtra("drugActionType", 0) == 2 && reminder.getDosage() > 0) {
            String datajson = getIntent().getStringExtra("reminderjson");
            ReminderDO reminderOld = gson.fromJson(datajson, ReminderDO.class);

            // The event takes its hour and minute from the date in the original JSON, not from the
            // newly picked time.
            scheduleEvent(new Date((long) Math.round(reminderOld.getDate())), reminder);

            DatabaseMigrations dbMigrations = new DatabaseMigrations();
            String reminderId = reminder.getReminderId();
            // The stored reminder is looked up by id; only when it exists is the edited object
            // flagged removed, removed from the database, and its alarms cancelled.
            ReminderDO oldReminder = dbMigrations.findReminder(reminderId);
            if (oldReminder != null)
            {
                reminder.setRemoved(true);
                dbMigrations.removeReminder(reminder);
                dbMigrations.close();
                MainApplication mainApplication = (MainApplication) getApplicationContext();
                AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // All three cancels use the stored reminder, whose date and dosage built its alarms.
                // In this branch only the copy receives the new date.
                mAlarmManager.cancel(mainApplication.getReminderBroadcastIntent(oldReminder, Math.round(oldReminder.getDate())));
                mAlarmManager.cancel(mainApplication.getAlarmPendingIntent(oldReminder, Math.round(oldReminder.getDate())));
                mAlarmManager.cancel(mainApplication.getReminderPendingIntent(oldReminder, Math.round(oldReminder.getDate())));
            }

            // The returned reminder is a copy that carries the newly picked date; the object
            // passed to removeReminder keeps the date it was opened with.
            ReminderDO newReminder = ReminderDO.copy(reminder);
            newReminder.setDate((double) calendar.getTimeInMillis());

            // Analytics records only the sound and vibration choices.
            bundle.putBoolean("sound",sound.isChecked());
            bundle.putBoolean("vibration",vibration.isChecked());
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("btn_add_reminder_save", bundle);

            String result = new Gson().toJson(newReminder);
            Intent intent = new Intent();
            intent.putExtra("resultjson", result);
            setResult(RESULT_OK, intent);
            finish();
            // Returning here stops the plain save below from also setting a result.
            return;
        }
        // Plain path: the picked date goes straight onto the reminder parsed in onCreate, with no
        // event, no database change and no alarm cancels here.
        reminder.setDate((double) calendar.getTimeInMillis());

        bundle.putBoolean("sound",sound.isChecked());
        bundle.putBoolean("vibration",vibration.isChecked());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("btn_add_reminder_save", bundle);

        String result = new Gson().toJson(reminder);
        Intent intent = new Intent();
        intent.putExtra("resultjson", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the setup screen first and then closes the dialog.
     */
    private void openSettingsAndDismiss(boolean fullscreen, AlertDialogBuilder dialog) {
        startActivity(createRemindersSetupIntent(fullscreen));
        dialog.dismiss();
    }




    /**
     * Neither button saves; after visiting settings or pressing Skip, the user has to press save
     * again.
     */
    private void showPermissionDialog(boolean fullscreen) {
        new AlertDialogBuilder(this)
                .setTitle(R.string.allow_application_to_display_reminders)
                .setMessage(getString(R.string.allow_application_to_display_reminders_message))
                .setPositiveButton(R.string.set_now, (dialog) -> openSettingsAndDismiss(fullscreen, dialog))
                .setNegativeButton("Skip", null)
                .show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge layout means content draws under the system bars; the inset listeners below
        // move the navigation bar and the save button clear of them.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the call fails.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_edit_reminder2);

        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClicked);
        // Top margin equals the status bar height, so the bar sits just below it.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = statusBars.top;
                v.setLayoutParams(mlp);
                return insets;
            }
        });
        FindAirButton saveButton = findViewById(R.id.save);
        // Bottom margin is the system bar inset plus 16 dp; for example, a 48 px bar at density 3
        // gives 48 + 48 = 96 px.
        ViewCompat.setOnApplyWindowInsetsListener(saveButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = systemBars.bottom + ViewUtils.dpToPx(EditReminderActivity.this, 16);
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        Gson gson = new Gson();
        String datajson = getIntent().getStringExtra("reminderjson");
        // This one object is mutated by the dosage buttons and the switch sync and then saved. If
        // the extra is missing, Gson returns null and the next setChecked call throws.
        ReminderDO reminder = gson.fromJson(datajson, ReminderDO.class);
        TimePicker timePicker = findViewById(R.id.reminder_time_picker);

        Switch vibration = findViewById(R.id.vibration);
        vibration.setChecked(reminder.isVibration());
        Switch sound = findViewById(R.id.sound);
        sound.setChecked(reminder.isSound());
        Switch activityRiseOnAlarm = findViewById(R.id.activity_rise_on_alarm);
        activityRiseOnAlarm.setChecked(reminder.isFullScreen());
        Switch silentReminder = findViewById(R.id.silent_reminder);
        // The sync listener is attached before the initial setChecked, so a reminder stored as
        // silent opens with the other three switches cleared.
        silentReminder.setOnCheckedChangeListener((button, isChecked) -> syncReminderSwitches(sound, vibration, activityRiseOnAlarm, reminder, button, isChecked));
        silentReminder.setChecked(reminder.isSilent());
        // These are attached after the silent state is applied, so loading the initial state
        // cannot trigger them.
        vibration.setOnCheckedChangeListener((button, isChecked) -> unsilenceOnVibration(silentReminder, button, isChecked));
        activityRiseOnAlarm.setOnCheckedChangeListener((button, isChecked) -> unsilenceOnFullScreen(silentReminder, button, isChecked));
        sound.setOnCheckedChangeListener((button, isChecked) -> unsilenceOnSound(silentReminder, button, isChecked));

        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        // A null date leaves the picker at its default time. The stored date is in milliseconds,
        // rounded to a long and read in the local time zone.
        if(reminder.getDate() != null)
        {
            Date date = new Date((long) Math.round(reminder.getDate()));
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        ImageView plus = findViewById(R.id.plus);
        TextView dosages = findViewById(R.id.dosages);
        ImageView minus = findViewById(R.id.minus);
        plus.setOnClickListener(view -> increaseDosage(reminder, dosages, view));
        minus.setOnClickListener(view -> decreaseDosage(reminder, dosages, view));

        int toInt = (int) (Math.round(reminder.getDosage()));
        dosages.setText(String.valueOf(toInt));
        // gson is passed on so that the edit path can re-parse the original JSON.
        saveButton.setOnClickListener(view -> saveReminder(silentReminder, activityRiseOnAlarm, timePicker, reminder, sound, vibration, gson, view));
    }
}
