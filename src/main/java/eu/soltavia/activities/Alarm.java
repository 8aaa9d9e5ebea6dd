/*
 * Full-screen reminder screen that turns the screen on over the lock screen and shows the due
 * drug, its dose and its time. The user can mark the dose taken or not taken, postpone it by 5, 15
 * or 30 minutes, or close it. onCreate loads the reminder named by the reminderId extra, wires the
 * buttons and three broadcast receivers, and starts a ten-minute auto-close. Leaving through the
 * back dispatcher removes that timeout, unregisters the receivers and stops the ringtone and
 * vibrator held by MainApplication. A taken or not-taken answer runs PuffSaveTask, which stores
 * puff records in the background and then starts PuffSaveLocationCallback to save them again with
 * weather and air quality data.
 */
package eu.soltavia.activities;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

import com.soltalix.AccuWeatherAPICalls;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Acts as the click listener for the ok and no buttons, and for the close button once its one-hour
 * window has passed; the view passed to onClick decides whether the dose is recorded as taken.
 */
public class Alarm extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by showPopup and dismissed by showHomeLayout; holds the most recent confirmation popup.
     */
    PopupWindow popupWindow;

    LinearLayout dosageLayout;
    LinearLayout notCombinedLayout;
    Ringtone ringtone;
    Vibrator vibrator;

    /**
     * Read from the launching intent; finishReceiver compares it with the reminderId of incoming
     * broadcasts.
     */
    String reminderId;
    /**
     * Scheduled time in epoch milliseconds, taken from the reminderTime extra or, if that is
     * absent, from the reminder's stored date; handed to PuffSaveTask.
     */
    long reminderTime;
    ReminderDO reminder;
    NotificationManager notificationManager;
    /**
     * Derived in onCreate from the reminder's time, drug id and dose; used to cancel the reminder
     * notification and to ask MainApplication whether it is still active.
     */
    int notificationId;
    Handler handler;
    /**
     * Ten-minute auto-close; each button handler removes it first, so a late timeout cannot run
     * the back press a second time.
     */
    Runnable timeoutRunnable;
    /**
     * Countdown shown on the close button for blue-device reminders; onDestroy cancels it so it
     * stops updating the button once the screen is gone.
     */
    CountDownTimer closeTimer;

    FindAirButton okButton;
    FindAirButton noButton;
    FindAirButton closeButton;
    ImageView drugImage;
    /**
     * Rounded reminder dose, written again to the dosage text by showPopup; it stays 0 for old
     * reminders, whose dosage row is hidden.
     */
    int dosage;

    /**
     * Closes this screen when a finish_activity broadcast carries the same reminder id; broadcasts
     * for other ids are ignored.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("reminderId").equals(reminderId)) {
                if (intent.getAction().equals("finish_activity")) {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered; that exception is swallowed here.
                    try {
                        notificationManager.cancel(notificationId);
                        unregisterReceiver(updateReceiver);
                        unregisterReceiver(screenOffReceiver);
                        unregisterReceiver(finishReceiver);
                        if (ringtone != null) ringtone.stop();
                    } catch (IllegalArgumentException iie) {
                    }
                    try {
                        if (vibrator != null) vibrator.cancel();

                        if (ringtone != null) ringtone.stop();
                    } catch (NullPointerException npe) {
                    }
                    // finishAndRemoveTask also removes the task from the recents list, which the
                    // plain finish in the back callback does not.
                    finishAndRemoveTask();
                }
            }
        }
    };

    /**
     * Registered for IntentFilters.regularCharacteristicChangedFilter. Passing null and -1 keeps
     * the popup layout's default text and image, and showPopup then closes the screen 1.5 seconds
     * later.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPopup(findViewById(R.id.drug_name), null, -1);
        }
    };

    /**
     * Only silences the alarm when the screen turns off; the activity stays open and its buttons
     * still work.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (vibrator != null) vibrator.cancel();

                if (ringtone != null) ringtone.stop();
            } catch (NullPointerException npe) {
            }
        }
    };

    /**
     * Close button for a reminder whose drug is paired with the blue device. It cancels the
     * reminder through MainApplication without saving a puff, then leaves through the back
     * callback, which does the cleanup.
     */
    private void onCloseBlueClicked(MainApplication application, View view) {
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        if (application != null) {
            application.cancelReminder(reminder);
        }
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Same steps as the blue variant, for the red device's drug; no countdown is attached in that
     * case.
     */
    private void onCloseRedClicked(MainApplication application, View view) {
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        if (application != null) {
            application.cancelReminder(reminder);
        }
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Works out the new alarm time from the tapped button: for example, min15 gives now + 15 * 60
     * * 1000, that is now + 900000 ms. It logs the chosen minutes to analytics and reschedules the
     * same reminder. A view that matches none of the three leaves the time at now and sends the
     * event without a time value.
     */
    private void onPostponeClicked(FindAirButton min5, FindAirButton min15, FindAirButton min30, FirebaseAnalytics analytics, MainApplication application, View view) {
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        // Only the ringtone is stopped here; the back press at the end cancels the vibrator.
        notificationManager.cancel(notificationId);
        if (ringtone != null) ringtone.stop();
        Long time;
        Bundle bundle = new Bundle();
        Date d = new Date();
        time = d.getTime();

        if (view == min5) {
            time += 5 * 60 * 1000;
            bundle.putInt("time", 5);
        } else if (view == min15) {
            time += 15 * 60 * 1000;
            bundle.putInt("time", 15);
        } else if (view == min30) {
            time += 30 * 60 * 1000;
            bundle.putInt("time", 30);
        }

        analytics.logEvent("btn_postpone_reminder", bundle);//send information to firebase

        application.scheduleReminderAlarm(reminder, time);
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Runs 1.5 seconds after showPopup. It swaps in the home layout, dismisses the popup and
     * leaves through the back callback, so popupWindow must already have been set by showPopup.
     */
    private void showHomeLayout() {
        setContentView(R.layout.activity_home);
        popupWindow.dismiss();
        getOnBackPressedDispatcher().onBackPressed();
    }

    //display popup after button click
    void showPopup(View view, String text, int imgRes) {

        // A 50 ms vibration gives tap feedback whenever the popup is shown.
        Vibrator vibrator_popup = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator_popup.vibrate(50);
        // A failure while inflating or showing the popup is only printed; the dosage refresh and
        // the delayed close below still run.
        try {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

            View customView = inflater.inflate(R.layout.popup, null);

            if (text != null)
                ((TextView) customView.findViewById(R.id.popup_text)).setText(text);

            if (imgRes != -1)
                ((ImageView) customView.findViewById(R.id.popup_image)).setImageResource(imgRes);

            // create the popup window
            int width = ViewUtils.dpToPx(this, 200);
            // 200 dp square, converted to pixels for the current display density.
            int height = ViewUtils.dpToPx(this, 200);
            boolean focusable = true; // lets taps outside the popup also dismiss it
            popupWindow = new PopupWindow(customView, width, height, focusable);

            // show the popup window
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rewrites the main screen's dosage text with the stored dose; for old reminders this is
        // 0, but the row is hidden.
        TextView dosageIndicator = findViewById(R.id.dosage);
        dosageIndicator.setText(String.valueOf(dosage));

        // new Handler() binds to the calling thread's looper, which is the main thread for both
        // click handlers and receivers registered without a handler, so showHomeLayout runs on the
        // UI thread 1500 ms later.
        new Handler().postDelayed(() -> showHomeLayout(), 1500);
    }

    /**
     * Handles ok, no, and close in its didn't-take state. All six answer and postpone buttons are
     * disabled first, so a second tap cannot start another PuffSaveTask and save the dose twice.
     */
    @Override
    public void onClick(View view) {
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        view.setClickable(false);//disable Ok/No button
        okButton.setClickable(false);
        noButton.setClickable(false);
        closeButton.setClickable(false);
        findViewById(R.id.min5).setClickable(false);
        findViewById(R.id.min15).setClickable(false);
        findViewById(R.id.min30).setClickable(false);
        //cancel reminder notification
        notificationManager.cancel(notificationId);

        //stop sound/vibration
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }

            if (ringtone != null) {
                ringtone.stop();
            }
        } catch (NullPointerException npe){}

        Log.d("findAir", "#test clicked: " + new Date());

        // The task receives the reminder's id and time, and doInBackground reloads the reminder
        // from the database, replacing the object given through setReminder. Only okButton counts
        // as taken; no and close record a not-taken dose.
        PuffSaveTask t = new PuffSaveTask();
        t.context = this;
        t.setReminder(reminder);
        t.reminderTime = reminderTime;
        t.reminderId = reminderId;
        t.taken = view == okButton;
        t.execute();

        //logs to firebase analytics
        Bundle bundle = new Bundle();
        // The analytics event carries the same taken flag that is stored on the puff.
        bundle.putBoolean("taken", t.taken);
        bundle.putBoolean("manual_add", false);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("btn_add_usage", bundle);

        if (view == okButton) {
            showPopup(view, getResources().getString(R.string.marked_taken), R.drawable.ic_tick);
        } else {
            showPopup(view, getResources().getString(R.string.marked_not_taken), R.drawable.ic_cross);
        }
    }

    /**
     * Edge-to-edge and the window features are set before super.onCreate and setContentView,
     * because supportRequestWindowFeature must run before any content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // From API 27 these activity-level calls show the screen over the lock screen and turn it
        // on; the window flags below are added on every version and cover earlier ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            keyguardManager.requestDismissKeyguard(this, null);
        }

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        super.onCreate(savedInstanceState);

        // Every path that calls onBackPressed ends here. The callback removes the timeout, cancels
        // the notification, unregisters the receivers and stops sound before finish. The catch
        // covers receivers that were never registered, for example when onCreate backs out before
        // reaching the registrations.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (handler != null && timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }
                try {
                    notificationManager.cancel(notificationId);
                    unregisterReceiver(updateReceiver);
                    unregisterReceiver(screenOffReceiver);
                    unregisterReceiver(finishReceiver);
                } catch (IllegalArgumentException iie) {
                }
                try {
                    if (vibrator != null) vibrator.cancel();

                    if (ringtone != null) ringtone.stop();
                } catch (NullPointerException npe){}
                finish();
            }
        });

        setContentView(R.layout.activity_alarm);

        notCombinedLayout = findViewById(R.id.layout_not_combined);
        // Pads the bottom of the normal answer layout by the system bar inset, so its buttons
        // clear the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(notCombinedLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);

                return insets;
            }
        });

        closeButton = findViewById(R.id.close);
        // The close button's bottom margin is the navigation inset plus 32 dp; for example, a 48
        // px bar at a density where 32 dp is 64 px gives 112 px.
        ViewCompat.setOnApplyWindowInsetsListener(closeButton, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.bottomMargin = navBarInsets.bottom + ViewUtils.dpToPx(Alarm.this, 32);
                v.setLayoutParams(params);

                return insets;
            }
        });

        // Pushes the findair view below the status bar, with 24 dp of extra space.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.findair), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sbInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.topMargin = sbInsets.top + ViewUtils.dpToPx(Alarm.this, 24);
                v.setLayoutParams(params);

                return insets;
            }
        });

        reminderId = getIntent().getStringExtra("reminderId");

        // The ringtone and vibrator are objects held by MainApplication; this activity only stops
        // or cancels them.
        MainApplication application = (MainApplication) getApplication();
        ringtone = application.getRingtone();
        vibrator = application.getVibrator();
        drugImage = findViewById(R.id.drug_image);
        dosageLayout = findViewById(R.id.dosage_layout);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The bundle is empty: the event only records that the alarm screen opened.
        Bundle bundle = new Bundle();

        mFirebaseAnalytics.logEvent("AlarmActivity", bundle);

        // dbHelper is closed both on the early exit and at the end of setup; only the lookups in
        // between use it.
        final DatabaseMigrations dbHelper = new DatabaseMigrations();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (reminderId != null) {
            reminder = dbHelper.findReminder(reminderId);
            if (reminder != null) {
                // The reminderTime extra takes precedence; the stored date, rounded to a long, is
                // the fallback.
                reminderTime = getIntent().getLongExtra("reminderTime", Math.round(reminder.getDate()));
            }
        }
        // No reminder for this id: silence the alarm and leave before any receiver or timeout is
        // set up, so the unregister calls in onDestroy fall into the caught
        // IllegalArgumentException.
        if (reminder == null) {
            if (ringtone != null) {
                ringtone.stop();
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
            finishAndRemoveTask();
            dbHelper.close();
            return;
        }

        // The userId stored in findairPrefs names the per-user preferences file that holds the
        // paired drugs and device addresses.
        SharedPreferences settings = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);

        SharedPreferences loginPref = getSharedPreferences(settings.getString("userId", ""), MODE_PRIVATE);

        // -1 means no drug is paired with that device.
        int drugBlue =  loginPref.getInt("drug", -1);
        int drugRed =  loginPref.getInt("drugRed", -1);

        // HHmm in the default locale; for example, 08:30 becomes 0830.
        SimpleDateFormat formatter = new SimpleDateFormat("HHmm", Locale.getDefault());
        String date = formatter.format(new Date(Math.round(reminder.getDate())));

        // The id is the time, drug id and rounded dose joined as text and parsed as a number:
        // 08:30, drug 12 and dose 2 give 0830122, which is 830122. The long is then narrowed to
        // int, keeping its low 32 bits.
        notificationId = (int) Long.parseLong(date + reminder.getDrugId() + Math.round(reminder.getDosage()));

        MainApplication mainApplication = (MainApplication) getApplication();

        // When the notification is no longer showing and the manual setting is false, the screen
        // backs out. finish only takes effect after onCreate returns, so the rest of the setup
        // still runs.
        if ( mainApplication != null && !mainApplication.isNotificationActive(notificationId) && !settings.getBoolean("manual", true)){
            getOnBackPressedDispatcher().onBackPressed();
        }

        String deviceAddressBlue = loginPref.getString("deviceAddressBlue", null);
        String deviceAddressRed = loginPref.getString("deviceAddressRed", null);

        // check whether the reminder's drug is the one paired with the blue device
        if (drugBlue != -1 && Integer.parseInt(reminder.getDrugId()) == drugBlue && deviceAddressBlue != null){
            // Blue-device reminder: the answer buttons are hidden and only the close button shows,
            // first as a countdown and, once the hour is over, as didn't take.
            notCombinedLayout.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener((view) -> onCloseBlueClicked(application, view));

            // reminder's time of day on today's date
            Calendar reminderCalendar = Calendar.getInstance();
            Calendar alarmCalendar = Calendar.getInstance();

            reminderCalendar.setTime(new Date(Math.round(reminder.getDate())));

            // Only the hour and minute are copied, so the date is today and the seconds and
            // milliseconds keep the current time's values.
            alarmCalendar.set(Calendar.HOUR_OF_DAY, reminderCalendar.get(Calendar.HOUR_OF_DAY));
            alarmCalendar.set(Calendar.MINUTE, reminderCalendar.get(Calendar.MINUTE));

            long alarmTime = alarmCalendar.getTimeInMillis();
            Log.d("alarmTime", String.valueOf(new Date(alarmTime)));

            // The time elapsed since the alarm decides the button, and under one hour starts a
            // countdown for the rest of that hour. For example, with the alarm at 08:00 and now at
            // 08:20, 1200000 ms have elapsed and the timer runs 3600000 - 1200000 = 2400000 ms (40
            // min), ticking each minute. A negative elapsed time, for an alarm later today, makes
            // the timer longer than an hour.
            if ((new Date()).getTime() - alarmTime < 60 * 60 * 1000) {
                closeTimer = new CountDownTimer(60 * 60 * 1000 - ((new Date()).getTime() - alarmTime), 60000) {

                    @Override
                    public void onFinish() {
                        closeButton.setText(getString(R.string.didnt_take));
                        closeButton.setOnClickListener(Alarm.this);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {

                        // Whole minutes left, by integer division: 119999 ms gives 1, and 59999 ms
                        // gives 0, which is shown as less than one minute.
                        long minutesToClose = millisUntilFinished / 60000;

                        if (minutesToClose > 0) {
                            closeButton.setText(getString(R.string.close) + " " + getString(R.string.remain) + ": " + minutesToClose + "min");
                        } else {
                            closeButton.setText(getString(R.string.close) + " " + getString(R.string.remain) + ": " + "< 1" + " min");
                        }
                    }
                }.start();

            } else {
                // An hour or more has already passed, so the button records not taken straight
                // away.
                closeButton.setText(getString(R.string.didnt_take));
                closeButton.setOnClickListener(this);
            }
        }

        // Red-device reminder: the same hidden layout with a plain close button. This runs after
        // the blue branch, so if both match, this listener replaces the blue one.
        if (drugRed != -1 && Integer.parseInt(reminder.getDrugId()) == drugRed && deviceAddressRed != null){
            notCombinedLayout.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener((view) -> onCloseRedClicked(application, view));
        }

        // New-style reminders look up their drug for the image and show the rounded dose; old
        // reminders hide the dosage row instead.
        if (!reminder.isOldReminder()) {
            NewDrugDO drugDO = dbHelper.findNewDrugById(Integer.parseInt(reminder.getDrugId()));
            drugImage.setImageResource(drugDO.getResourceForDrugImage());
            TextView dosageIndicator = findViewById(R.id.dosage);
            dosage = (int)Math.round(reminder.getDosage());
            dosageIndicator.setText(String.valueOf((int)Math.round(reminder.getDosage())));
        }else {
            dosageLayout.setVisibility(View.GONE);
        }

        okButton = findViewById(R.id.ok);
        noButton = findViewById(R.id.no);
        okButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        TextView drugName = findViewById(R.id.drug_name);
        TextView time = findViewById(R.id.time);

        drugName.setText(reminder.getDrugName());

        SimpleDateFormat sdf = DateFormatProvider.getTimeFormat(this, Locale.getDefault());
        String dateString = sdf.format(Math.round(reminder.getDate()));
        time.setText(dateString);

        FindAirButton min5 = findViewById(R.id.min5);
        FindAirButton min15 = findViewById(R.id.min15);
        FindAirButton min30 = findViewById(R.id.min30);

        // One listener serves all three postpone buttons; onPostponeClicked compares the tapped
        // view with each of them.
        View.OnClickListener listener = view -> onPostponeClicked(min5, min15, min30, mFirebaseAnalytics, application, view);

        min5.setOnClickListener(listener);
        min15.setOnClickListener(listener);
        min30.setOnClickListener(listener);

        // The update and finish receivers are not exported, so broadcasts from other apps do not
        // reach them; the screen-off receiver listens for the system broadcast.
        ContextCompat.registerReceiver(this, updateReceiver, IntentFilters.regularCharacteristicChangedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finish_activity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        dbHelper.close();

        // After ten minutes (600000 ms) without an answer, the screen closes through the back
        // callback and no puff is saved.
        timeoutRunnable = () -> getOnBackPressedDispatcher().onBackPressed();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutRunnable, 10 * 60 * 1000);

        // shouldForce is only read for logging.
        boolean restart =  getIntent().getBooleanExtra("shouldForce", true);
        if (restart)
            Log.d("RESTART", String.valueOf(restart));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown stops onTick and onFinish from touching the button after
        // destroy.
        if (closeTimer != null) closeTimer.cancel();

        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        // The receivers may already have been removed by the back callback or a finish broadcast;
        // the resulting IllegalArgumentException is swallowed.
        try {
            unregisterReceiver(updateReceiver);
            unregisterReceiver(screenOffReceiver);
            unregisterReceiver(finishReceiver);

        }catch (IllegalArgumentException iie) {}
        super.onDestroy();
    }

    /**
     * Saves the answer off the UI thread. The caller fills the public fields and then calls
     * execute. doInBackground writes the puffs locally, then hands off to
     * PuffSaveLocationCallback, which saves them again with weather data.
     */
    public static class PuffSaveTask extends AsyncTask<Void, Void, Void> {
        // data
        private ReminderDO reminder;
        // in
        public Context context;
        public String reminderId;
        public long reminderTime;
        public boolean taken;
        /**
         * true saves one puff instead of one for each unit of the reminder's rounded dose.
         */
        public boolean singleDose = false;
        /**
         * Puff time; null means now.
         */
        public Date date;
        /**
         * Counter reading, stored on the puff only when useCounter is set.
         */
        public double counterState;
        public double extraCounter;
        /**
         * Defaults of -1 are passed unchanged to buildPuff and savePuffForReminder.
         */
        public int faTime = -1;
        public double faValue = -1;

        //manual puff check
        public boolean manualAdd = true;
        // save a single puff with the given counter state
        public boolean useCounter = false;
        // add Note to puff
        public String note = null;

        public void setReminder(ReminderDO reminder) {
            this.reminder = reminder;
        }

        public ReminderDO getReminder() {
            return this.reminder;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final MainApplication application = (MainApplication) context.getApplicationContext();
            final AccuWeatherAPICalls apiCalls = new AccuWeatherAPICalls(application);

            final Date puffDate = date == null ? new Date() : date;

            final DatabaseMigrations dbHelper = new DatabaseMigrations();
            // The reminder is reloaded by id, replacing anything set through setReminder.
            this.reminder = dbHelper.findReminder(reminderId);

            // Local ids of the saved puffs in loop order; PuffUpdateThread reuses them so that the
            // enriched puff overwrites the same row.
            final ArrayList ids = new ArrayList();

            // Loop bounds: the end is the rounded dose, or 1 with singleDose, and useCounter moves
            // the start to dose - 1. For example, dose 2 gives indices 0 and 1 normally, but only
            // index 1 with the counter. savePuffs uses the same bounds, so its indices line up
            // with ids.
            int counter = 0;
            if (useCounter) {
                counter = (int)Math.round(reminder.getDosage()) - 1;
            }

            final int runtimes = singleDose ? 1 : (int)Math.round(reminder.getDosage());

            for (int wo = counter; wo < runtimes; wo++) {
                DatabaseMigrations dbInsideHelper = new DatabaseMigrations();

                PuffsDO puffsDO = DataSyncManager.getInstance(application).buildPuff(null, null, null, null, puffDate, useCounter ? (long)counterState : 0, -1.0, manualAdd, reminder, taken, new Date(reminderTime), note, faTime, faValue, (long)extraCounter);


                // These fields are set after buildPuff, so the record is not deleted, carries the
                // taken flag, is queued for sending and has a fresh random puff id.
                puffsDO.setDeleted(false);
                puffsDO.setTaken(taken);
                puffsDO.setToSend(true);
                puffsDO.setFaTime(faTime);
                // The user id comes from the cached identity when there is one, and otherwise from
                // the userId in findairPrefs.
                if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
                    puffsDO.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
                } else {
                    puffsDO.setUserId(application.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", null));
                }
                puffsDO.setManualAdd(manualAdd);
                puffsDO.setPuffId(UUID.randomUUID().toString());

                puffsDO.setDeleted(false);
                puffsDO.setTimezone(AppUtils.getTimeZoneOffset());

                // With a counter reading, the puff stores that reading; otherwise the app-wide
                // counterState goes up by one per saved puff, so dose 2 adds 2.
                if (useCounter) {
                    puffsDO.setCounterState(counterState);
                }else {
                    application.counterState += 1;
                }

                SharedPreferences settings = application.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);

                SharedPreferences loginPref = application.getSharedPreferences(settings.getString("userId", null), MODE_PRIVATE);

                int drugBlue =  loginPref.getInt("drug", -1);

                // For the blue device's drug, the profile's actual state is updated
                // asynchronously. The callback reads counterState when it runs, not its value at
                // this iteration, and skips a null profile.
                if (drugBlue != -1 && Integer.parseInt(reminder.getDrugId()) == drugBlue) {
                    application.getProfile(new MainApplication.ProfileCallback() {
                        @Override
                        public void onProfileLoaded(ProfilesDO profilesDO) {
                            if (profilesDO == null) return;
                            profilesDO.setActualState((double) application.counterState);
                            application.saveProfile(profilesDO);
                        }
                    });
                }

                dbInsideHelper.savePuff(puffsDO);
                ids.add(puffsDO.getId());

                dbInsideHelper.close();

                // The service notification is refreshed only when a counter reading was supplied.
                if (useCounter) {
                    if (application.getService() != null && application.getService().notification != null) {
                        application.getService().notification.update();
                    }
                }

                // Sent after each puff and limited to this app's package, so only its own
                // receivers get newControlViewIntent.
                Intent i = new Intent("newControlViewIntent");
                i.setPackage(context.getPackageName());
                context.sendBroadcast(i);

                Log.d("RegularDrug", "Saved puff");

            }

            // The weather chain starts last, so the puffs and their ids already exist when its
            // callbacks save them again.
            apiCalls.fetchLocationKey(new PuffSaveLocationCallback(this, apiCalls, application, puffDate, ids));

            dbHelper.close();
            return null;
        }
    }
}
