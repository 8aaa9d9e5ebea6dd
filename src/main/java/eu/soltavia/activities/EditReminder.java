/*
 * Edits or creates a Reminder, which holds a drug name, sound and vibration flags, and a set of
 * daily times. Each time is backed by a repeating AlarmManager alarm aimed at AlarmReceiver. Times
 * the user adds or removes are only staged in newTimes and deletedTimes, and nothing reaches the
 * store or AlarmManager until the save button is pressed. Saving cancels the alarms of removed
 * times, then does one of three things: deletes the reminder if no times remain, updates it in a
 * Realm transaction if it already has an id, or saves it as new. createAlarmIntent builds each
 * alarm's PendingIntent from the current switches and name view, so alarms carry what is on screen
 * at save time.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import eu.soltavia.R;
import app.data.DatabaseMigrations;
import eu.soltavia.model.Reminder;
import eu.soltavia.model.ReminderTime;
import eu.soltavia.receivers.alarm.AlarmReceiver;

import io.realm.Realm;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditReminder extends Activity
{
    private Switch vibrationSwitch, soundSwitch;
    private TextView drugNameView;
    private TimePicker timePicker;
    private LinearLayout timesContainer;
    /**
     * Times already on the reminder that the user removed in this session; they are cleared from
     * the store only on save.
     */
    private ArrayList<ReminderTime> deletedTimes = new ArrayList<>();
    /**
     * Times added in this session that are not stored yet; on save they are scheduled and attached
     * to the reminder.
     */
    private ArrayList<ReminderTime> newTimes = new ArrayList<>();
    /**
     * Opened in onCreate and used for every read and write; closed in onDestroy.
     */
    private DatabaseMigrations store;
    private Reminder reminder;
    Reminder[] reminders = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView( R.layout.activity_edit_reminder );

        // An id of 0 means no reminder was passed in and a new one is created.
        long reminderId = getIntent().getLongExtra("reminder", 0);

        store = new DatabaseMigrations();


        drugNameView = findViewById(R.id.drug_name);
        vibrationSwitch = findViewById(R.id.vibration);
        soundSwitch = findViewById(R.id.sound);
        timePicker = findViewById(R.id.reminder_time_picker);
        timesContainer = findViewById(R.id.times_scroll);
        // The 24-hour picker matches the HH:mm labels built in addTimeView.
        timePicker.setIs24HourView(true);

        ((ImageView) findViewById( R.id.left_bar_button ))
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        onBackPressed();
                    }
                } );

        ((TextView) findViewById( R.id.right_bar_button ))
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                        for(ReminderTime time : deletedTimes)
                        {
                            // Only times with a nonzero id have their alarm cancelled and are
                            // removed from the store.
                            if(time.getId() != 0) {
                                // AlarmManager.cancel matches PendingIntents by request code and
                                // intent target and ignores extras, so the current switch values
                                // do not need to match those used when the alarm was set.
                                alarmManager.cancel(createAlarmIntent(time));
                                store.removeTime(reminder, time);
                            }
                        }

                        // reminder.getTimes() is read after the removals above; if no stored or
                        // new times remain, the whole reminder is deleted.
                        if(reminder.getTimes().size() + newTimes.size() == 0)
                            store.deleteReminder(reminder);
                        else if(reminder.getId() != 0) {
                            // A stored Realm object can only be modified inside a write
                            // transaction, so one is opened on a Realm instance from a fresh
                            // DatabaseMigrations and closed right after the commit.
                            Realm realm = new DatabaseMigrations().realm;
                            realm.beginTransaction();
                            reminder.setDrugName((String) drugNameView.getText());
                            reminder.setSound(soundSwitch.isChecked());
                            reminder.setVibration(vibrationSwitch.isChecked());
                            realm.commitTransaction();
                            realm.close();
                            // Refreshes the extras of the alarms already scheduled for stored times.
                            for(ReminderTime time : reminder.getTimes())
                                createAlarmIntent(time);
                            for(ReminderTime time : newTimes) {
                                // The first alarm fires at the stored time and then repeats every
                                // INTERVAL_DAY; being inexact, the system may shift it to batch
                                // alarms.
                                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTime(), AlarmManager.INTERVAL_DAY, createAlarmIntent(time));
                                store.addTime(reminder, time);
                            }
                        }
                        else {
                            // A reminder built with new is not yet stored, so its fields are set
                            // without a transaction and saveReminder writes everything at once.
                            reminder.setDrugName((String) drugNameView.getText());
                            reminder.setSound(soundSwitch.isChecked());
                            reminder.setVibration(vibrationSwitch.isChecked());
                            for(ReminderTime time : newTimes) {
                                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTime(), AlarmManager.INTERVAL_DAY, createAlarmIntent(time));
                                // New times join the RealmList set in onCreate and are saved with
                                // the reminder.
                                reminder.getTimes().add(time);
                            }
                            store.saveReminder(reminder);
                        }

                        // The store is closed in onDestroy.
                        onBackPressed();
                    }
                } );

        drugNameView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                showDrugNameDialog();
            }
        } );

        if(reminderId != 0)
        {
            // Takes the first match for the id passed in the intent.
            reminder = store.findReminder( reminderId ).first();
            drugNameView.setText(reminder.getDrugName());
            soundSwitch.setChecked(reminder.isSound());
            vibrationSwitch.setChecked(reminder.isVibration());
            // The container is shown even when the loaded reminder has no times.
            timesContainer.setVisibility(View.VISIBLE);

            for( ReminderTime reminderTime : reminder.getTimes() )
                addTimeView(reminderTime);
        }
        else
        {
            reminder = new Reminder();
            // Gives the new reminder a non-null times list, which the save code and the row click
            // handler count and append to.
            reminder.setTimes(new RealmList<ReminderTime>());
            // A new reminder opens the name dialog at once; cancelling it leaves the name view
            // unchanged.
            showDrugNameDialog();
        }

        ((TextView)findViewById(R.id.add_reminder)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderTime reminderTime = new ReminderTime();
                Calendar calendar = Calendar.getInstance();
                // Only hour and minute are set, so seconds and milliseconds keep the current clock
                // values.
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                // a time already past today goes to tomorrow
                if(calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
                    calendar.add(Calendar.DATE, 1);
                // With the clock at 14:30, picking 09:00 first gives a time earlier than now, so
                // it moves to 09:00 tomorrow; picking 16:00 stays today.
                reminderTime.setTime(calendar.getTime().getTime());
                // The id comes from the current time in milliseconds and later supplies the alarm
                // request code in createAlarmIntent.
                reminderTime.setId(new Date().getTime());
                newTimes.add(reminderTime);
                addTimeView(reminderTime);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Only defers to the default, which finishes the activity and so leads to onDestroy.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Every exit path ends here, so the store is closed once.
        store.close();
    }

    private void showDrugNameDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.give_drug_name));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.findair_blue),
                PorterDuff.Mode.SRC_IN);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK writes the entered text into the name view; the reminder itself takes
                // the name on save.
                drugNameView.setText(input.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void addTimeView(final ReminderTime reminderTime)
    {
        // Labels use 24-hour HH:mm, matching the picker.
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout params are set by hand below.
        final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.reminder_single_time, null, false);
        Resources r = getResources();
        float sides = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every side gets a 10dp margin, converted to pixels for the current screen density.
        params.setMargins((int)sides, (int)sides, (int)sides, (int)sides);
        row.setLayoutParams(params);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView time = row.findViewById(R.id.time);
        ImageView delete = row.findViewById(R.id.delete);
        time.setText(format.format(new Date(reminderTime.getTime())));
        // The tag carries the ReminderTime so the click handler knows which time the row belongs
        // to.
        row.setTag(reminderTime);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timesContainer.removeView(row);
                // A time added this session is simply unstaged; a stored time is queued for
                // removal on save.
                if(newTimes.contains(v.getTag()))
                    newTimes.remove(v.getTag());
                else
                    deletedTimes.add((ReminderTime) v.getTag());
                // Hides the container once every time is gone: with 2 stored times and 1 new one,
                // removing the new one gives 2 + 0 against 0, and then removing both stored ones
                // gives 2 + 0 == 2.
                if(reminder.getTimes().size() + newTimes.size() == deletedTimes.size())
                    timesContainer.setVisibility(View.GONE);
            }
        });
        timesContainer.setVisibility(View.VISIBLE);
        timesContainer.addView(row);
        // After the row is added, its margins are reset to 15dp left and 20dp top with no right or
        // bottom margin, replacing the 10dp set above.
        setViewMargins(row, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics()),
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics()), 0, 0);
    }

    public PendingIntent createAlarmIntent(ReminderTime reminderTime)
    {
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Extras are read from the views when the intent is built, so they reflect the switches
        // and name shown at that moment.
        intent.putExtra("vibration", vibrationSwitch.isChecked());
        intent.putExtra("sound", soundSwitch.isChecked());
        intent.putExtra("drug", drugNameView.getText().toString());
        // The request code is the id divided by 1000, so id 1600000000500 gives 1600000000, which
        // fits in an int. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
        // with the same request code, which is how the loop over stored times refreshes them.
        return PendingIntent.getBroadcast(this, (int) (reminderTime.getId() / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setViewMargins(View v, int left, int top, int right, int bottom) {
        // Layout params that are not MarginLayoutParams are left unchanged.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(left, top, right, bottom);
            v.requestLayout();
        }
    }
}
