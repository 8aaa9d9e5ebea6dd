package eu.soltavia.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.api.APICalls;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.entities.ApiError;
import eu.soltavia.entities.premium.Premium;
import eu.soltavia.model.Reminder;
import eu.soltavia.model.ReminderTime;
import eu.soltavia.receivers.DataCollectingReceiver;
import eu.soltavia.receivers.alarm.AlarmReceiver;
import eu.soltavia.services.MainService;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.DateRangeUtils;
import eu.soltavia.utils.Prefs;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.ReminderAdapter;
import eu.soltavia.utils.ViewUtils;

import exceptions.BluetoothException;

import app.form.AlertDialogBuilder;

import app.data.DatabaseMigrations;
import app.data.DataSyncManager;
import app.data.PremiumManager;

import app.onboarding.CareFragment;
import app.onboarding.JournalFragment;
import app.onboarding.MedicationsFragment;
import app.onboarding.TrendsFragment;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

import app.usage.SendPuffTask;
import app.usage.UsageQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Home extends AppCompatActivity {

    /**
     * Compared against resultCode, not requestCode, in onActivityResult: a child started with
     * request 0 or 99 that returns 2 makes the pager switch to page 1.
     */
    public static int reloadRequestCode = 2;
    /**
     * Used only by showParameterAddedNotification, which calls removeCallbacksAndMessages(null) on
     * it, so anything else posted here would be dropped along with the pending hide.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when either device reports connected; showParameterAddedNotification stays silent for
     * 500 ms after that. Starting at 0 means the first banner is never suppressed by it.
     */
    private long lastMessageTime = 0;
    /**
     * Set in onCreate from the persisted showForceClose flag and in onResume when battery
     * optimization is on; cleared by onDeviceIssuesClick. While true, a hidden connection banner
     * is replaced by the device-issues banner.
     */
    private boolean forceCloseRequested = false;
    /**
     * Set only in onCreate from the persisted showForceClose flag, and handed to
     * DeviceConnectionIssuesActivity as an extra before being cleared.
     */
    private boolean improperShutdownReported = false;

    /**
     * Registered on the manual-add filter in onCreate. It bumps one of the two counters on
     * MainApplication, stores both, updates the profile and queues a SendPuffTask with the new
     * counter value.
     */
    BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainApplication applicationContext = ((MainApplication) Home.this.getApplication());
            UsageQueue usageQueue = new UsageQueue(applicationContext);
            boolean isExtraDataOfRedType;
            SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
            SharedPreferences userSpecificSharedPreferences = getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE);
            // The primary counter is chosen when the intent's drugType equals the per-user drug;
            // any other value counts as secondary. For example, stored drug 5 and drugType 5 is
            // primary, drugType 7 is secondary, and with neither set both sides are -1, so it is
            // primary.
            if (intent.getIntExtra("drugType", -1) == userSpecificSharedPreferences.getInt("drug", -1)) {
                isExtraDataOfRedType = false;
            } else isExtraDataOfRedType = true;
            // skipCounterAdding only stops the increment; the profile update, the stored counters
            // and the queued upload below still run.
            if (intent.getBooleanExtra("skipCounterAdding", false) == false && isExtraDataOfRedType == false) {
                applicationContext.counterState++;
            } else if (intent.getBooleanExtra("skipCounterAdding", false) == false && isExtraDataOfRedType == true) {
                applicationContext.counterStateSecondary++;
            }
            // The rest runs in the profile callback, so it happens after onReceive returns and the
            // profile may be null.
            applicationContext.getProfile(profile -> {
                Date now = new Date();
                // A missing time extra reads as the -1 sentinel and the usage is dated now.
                Date date = intent.getLongExtra("time", -1) != -1 ? new Date(intent.getLongExtra("time", -1)) : now;
                Intent counterChangedIntent = new Intent("eu.soltavia.ACTION_COUNTER_CHANGED");
                Intent characteristicChangedIntent = new Intent("eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED");
                characteristicChangedIntent.setPackage(Home.this.getPackageName());
                characteristicChangedIntent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", applicationContext.counterState);
                characteristicChangedIntent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "counter");
                counterChangedIntent.setPackage(Home.this.getPackageName());
                counterChangedIntent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", applicationContext.counterState);
                // The counter-changed broadcast carries the primary counter even when the
                // secondary one was incremented.
                Home.this.sendBroadcast(counterChangedIntent);
                // With no profile the counters are still written to preferences and the upload is
                // still queued.
                if (profile != null) {
                    profile.setActualState((double) applicationContext.counterState);
                    profile.setActualStateSecondary((double) applicationContext.counterStateSecondary);
                }
                // The secondary counter is stored under counterStateRed; anything reading the
                // counters back must use these two keys.
                userSpecificSharedPreferences.edit().putLong("counterState", applicationContext.counterState).apply();
                userSpecificSharedPreferences.edit().putLong("counterStateRed", applicationContext.counterStateSecondary).apply();
                // The value sent is the running counter of the chosen type after the increment,
                // not a per-use amount; for example a primary counter going from 41 to 42 sends
                // 42. The cast keeps only the low 32 bits of the long.
                int doseAmount = isExtraDataOfRedType == false ? (int) applicationContext.counterState : (int) applicationContext.counterStateSecondary;
                // The drug id defaults to 0 here, while the comparison above used -1. The last
                // argument broadcasts newControlViewIntent inside the package.
                usageQueue.enqueue(new SendPuffTask(true, "", usageQueue, doseAmount, -1, -1.0d, date, userSpecificSharedPreferences.getInt("drug", 0), () -> {
                    Intent broadcast = new Intent("newControlViewIntent");
                    broadcast.setPackage(applicationContext.getPackageName());
                    applicationContext.sendBroadcast(broadcast);
                }));
                applicationContext.saveProfile(profile);
            });
        }
    };
    /**
     * Assigned in initializeFAB, which onCreate calls before bindViews because bindViews attaches
     * the menu listener to it.
     */
    private FloatingActionsMenu fabMenu;

    /**
     * Created in bindViews. onPremiumRefreshed clears its slot 3 so the care page is rebuilt, and
     * refreshAfterUsageAdded reads its slot 0.
     */
    private HomePagerAdapter pagerAdapter;
    /**
     * Assigned in initializeMainPager; bindViews sets its adapter, so that call order in onCreate
     * must hold.
     */
    private ViewPager2 viewPager;


    /**
     * Page 2 holds TrendsFragment; the page-change callback then highlights the trends icon.
     */
    private void selectTrendsTab(View view) {
        viewPager.setCurrentItem(2);
    }

    /**
     * Page 3 holds CareFragment, the one onPremiumRefreshed rebuilds.
     */
    private void selectCareTab(View view) {
        viewPager.setCurrentItem(3);
    }

    /**
     * Hidden once views are bound. In demo mode the page callback shows it on pages 1 to 3 and
     * hides it on page 0.
     */
    private LinearLayout fogLayout;

    /**
     * Assigned in initializeButtonsLayout; it slides and fades when the floating menu expands or
     * collapses and is hidden at the end of the collapse.
     */
    private LinearLayout buttonsLayout;


    /**
     * Overlay shown while the floating menu is open. Tapping it collapses the menu, and it is
     * hidden again when the closing animation ends.
     */
    private View addFogView;
    /**
     * Assigned in initializeJournalView; it gets a new layout manager and adapter each time the
     * floating menu expands.
     */
    private RecyclerView usagesRecycler;


    private LinearLayout addUsageLayout;
    private LinearLayout addManualLayout;
    private LinearLayout symptomLayout;
    private TextView symptomsText;
    private LinearLayout pefLayout;
    private TextView peakflowText;
    private LinearLayout noteLayout;
    private TextView noteText;
    /**
     * One banner serves three states: connecting, no connection and device issues. The last show
     * call decides its text, color and click target, and its visibility decides whether the
     * device-issues banner may appear.
     */
    private LinearLayout connectionNotificationLayout;
    private FloatingActionButton addFab;
    private FloatingActionButton addNoteFab;
    private FloatingActionButton addPeakflowFab;
    private FloatingActionButton addSymptomsFab;
    private View locationPrimaryView;
    private View locationSecondaryView;
    private TextView connectionNotificationText;
    private TextView addFabText;
    private TextView parameterAddedText;
    private ImageView trendsIcon;
    private ImageView mainIcon;
    private ImageView bottleIcon;
    private ImageView careIcon;
    private ImageView secondaryStatusIcon;
    private ImageView primaryStatusIcon;
    private FrameLayout addFabFrame;
    /**
     * Holds the last showcase built; onResume detaches it from its parent before restarting the
     * tutorial at step 0, so a resume does not stack a second overlay.
     */
    ShowcaseView tutorialShowcase;
    /**
     * Written by both premium callbacks; showTutorialStep also reads it when the tutorial ends.
     */
    Premium premium;
    /**
     * Non-null means a historical-download dialog exists, which stops downloadHistoricalPuffs from
     * starting another download.
     */
    private Dialog progressDialog;
    /**
     * Created once in bindViews and unregistered in onDestroy.
     */
    BroadcastReceiver usageAddedReceiver;
    /**
     * Rebuilt on every menu expansion from the reminders that are still pending today.
     */
    private ReminderAdapter journalAdapter;
    private FirebaseAnalytics analytics;
    private ImageView primaryDeviceIcon;
    private ImageView secondaryDeviceIcon;

    /**
     * A null profile, while the tutorial flag is still true (its default), opens ProfileSurvey
     * with request 99; cancelling it makes onActivityResult save the default profile. Past the
     * tutorial, the default profile is saved at once. With a profile, it sets the add button,
     * stores the drug, checks the terms, resets alarms, re-saves on an FCM token mismatch and
     * fills a missing email.
     */
    private void onProfileLoaded(SharedPreferences findairPrefs, MainApplication applicationContext, ProfilesDO profile) {
        if (profile == null) {
            boolean isOnTutorial = findairPrefs.getBoolean("tutorial", true);
            if (isOnTutorial) {
                Intent intent = new Intent(this, ProfileSurvey.class);
                intent.putExtra("noProfile", true);
                startActivityForResult(intent, 99);
            } else {
                saveDefaultProfile(findairPrefs);
            }
        } else {
            // A drug of -1 means none chosen, which is what saveDefaultProfile writes; the
            // comparison unboxes the Double.
            boolean hasCurrentDrug = profile.getActualDrug() != null && profile.getActualDrug() != -1;
            if (hasCurrentDrug) {
                DatabaseMigrations databaseMigrations = new DatabaseMigrations();
                // The stored drug id is a Double and is rounded before lookup, so 12.0 finds drug
                // 12. An unknown id hides the add button exactly as having no drug does.
                if (databaseMigrations.findNewDrugById((int) Math.round(profile.getActualDrug())) != null) {
                    addFab.setTitle(databaseMigrations.findNewDrugById((int) Math.round(profile.getActualDrug())).getName());
                    addFabText.setText(databaseMigrations.findNewDrugById((int) Math.round(profile.getActualDrug())).getName());
                    addFab.setVisibility(View.VISIBLE);
                    addFabText.setVisibility(View.VISIBLE);
                    addFabFrame.setVisibility(View.VISIBLE);
                } else {
                    addFab.setVisibility(View.GONE);
                    addFabText.setVisibility(View.GONE);
                    addFabFrame.setVisibility(View.GONE);
                }
                // The helper is opened for each lookup and closed here on both branches.
                databaseMigrations.close();
            } else {
                addFab.setVisibility(View.GONE);
                addFabText.setVisibility(View.GONE);
                addFabFrame.setVisibility(View.GONE);
            }
            if (profile.getActualDrug() != null) {
                // Only a null drug is skipped, so -1 is copied into the app-wide preferences as
                // well.
                findairPrefs.edit().putInt("drug", (int) Math.round(profile.getActualDrug())).apply();
            }
            // The terms check runs asynchronously and shows a dialog only when the server reports
            // terms newer than the profile's acceptance date.
            fetchTermsStatus(profile);
            // Demo mode skips starting the mobile client and the alarm and timestamp resets.
            boolean isDemo = findairPrefs.getBoolean("demo", false);
            if (!isDemo) {
                AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
                applicationContext.resetAlarms();
                applicationContext.syncTimestamps();
            }
            // A null server token skips the check; otherwise any difference from the device token
            // (empty when none is stored) makes the profile save again.
            String fcmTokenOnServer = profile.getFcmToken();
            if (fcmTokenOnServer != null) {
                String fcmTokenOnDevice = findairPrefs.getString("fcm_token", "");
                if (!fcmTokenOnServer.equals(fcmTokenOnDevice)) {
                    applicationContext.saveProfile(profile);
                }
            }
        }
        // Runs for any non-null profile without an email, whichever branch above was taken; the
        // user name of the previous sign-in provider becomes the email and is saved through
        // DataSyncManager with an empty callback.
        if (profile != null && profile.getEmail() == null) {
            if (SignInManager.getInstance(this).getPreviouslySignedInProvider() != null) {
                profile.setEmail(SignInManager.getInstance(this).getPreviouslySignedInProvider().getUserName());
                DataSyncManager.getInstance(applicationContext).saveProfile(profile, (x) -> onProfileSaved(x));
            }
        }
    }

    /**
     * Only a premium with a non-null isActive() enables the hourly data-collecting alarm and
     * raises the note, peak flow and symptom buttons to full opacity; otherwise the alarm is
     * cancelled and the flag cleared.
     */
    private void onPremiumLoaded(Premium w0, ApiError d_) {
        premium = w0;
        if (premium != null && premium.isActive() != null) {
            enableDataCollecting();
            addNoteFab.setAlpha(1f);
            addPeakflowFab.setAlpha(1f);
            addSymptomsFab.setAlpha(1f);
            noteText.setAlpha(1f);
            peakflowText.setAlpha(1f);
            symptomsText.setAlpha(1f);
        } else {
            disableDataCollecting();
        }
    }

    /**
     * Outside demo mode it sends the in-package manual-add broadcast with the per-user drug as
     * drugType, so when it reaches controlReceiver the drug comparison there matches and the
     * primary counter rises.
     */
    private void onAddRescueClick(SharedPreferences findairPrefs, View view) {
        analytics.logEvent("btn_add_rescue_drug_usage", new Bundle());
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        if (isDemo) {
            showDemoDialog();
        } else {
            Intent broadcast = new Intent("eu.soltavia.ACTION_MANUAL_ADD");
            broadcast.setPackage(getPackageName());
            broadcast.putExtra("drugType", getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE).getInt("drug", -1));
            sendBroadcast(broadcast);
            fabMenu.collapse();
        }
    }

    /**
     * Request code 700 has no branch of its own in onActivityResult; only a result code of -5 from
     * it is acted on.
     */
    private void onAddAtTimeClick(SharedPreferences findairPrefs, View view) {
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        if (isDemo) {
            showDemoDialog();
        } else {
            Intent intent = new Intent(this, HistoricalUsageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 700);
            fabMenu.collapse();
        }
    }

    /**
     * The same demo-or-open pattern as the other add buttons; these three use startActivity, so
     * they return no result to this activity.
     */
    private void onAddNoteClick(SharedPreferences findairPrefs, View view) {
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        if (isDemo) {
            showDemoDialog();
        } else {
            Intent intent = new Intent(this, NoteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            fabMenu.collapse();
        }
    }

    private void onAddPeakflowClick(SharedPreferences findairPrefs, View view) {
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        if (isDemo) {
            showDemoDialog();
        } else {
            Intent intent = new Intent(this, PEFActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            fabMenu.collapse();
        }
    }

    private void onAddSymptomsClick(SharedPreferences findairPrefs, View view) {
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        if (isDemo) {
            showDemoDialog();
        } else {
            Intent intent = new Intent(this, SymptomsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            fabMenu.collapse();
        }
    }

    /**
     * Tap on the primary device area. Request code 0 means a result equal to reloadRequestCode
     * switches the pager to page 1.
     */
    private void onAddClick(SharedPreferences findairPrefs, View view) {
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        if (isDemo) {
            showDemoDialog();
        } else {
            startActivityForResult(new Intent(this, MyDevicesActivity.class), 0);
        }
    }

    /**
     * Repeats the add-button logic of onProfileLoaded, but also handles a null profile by hiding
     * the button; onResume calls it each time.
     */
    private void updateDrugDisplay(ProfilesDO profile) {
        boolean hasCurrentDrug = profile != null && profile.getActualDrug() != null && profile.getActualDrug() != -1;
        if (hasCurrentDrug) {
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            if (databaseMigrations.findNewDrugById((int) Math.round(profile.getActualDrug())) != null) {
                addFab.setTitle(databaseMigrations.findNewDrugById((int) Math.round(profile.getActualDrug())).getName());
                addFabText.setText(databaseMigrations.findNewDrugById((int) Math.round(profile.getActualDrug())).getName());
                addFab.setVisibility(View.VISIBLE);
                addFabText.setVisibility(View.VISIBLE);
                addFabFrame.setVisibility(View.VISIBLE);
            } else {
                addFab.setVisibility(View.GONE);
                addFabText.setVisibility(View.GONE);
                addFabFrame.setVisibility(View.GONE);
            }
            databaseMigrations.close();
        } else {
            addFab.setVisibility(View.GONE);
            addFabText.setVisibility(View.GONE);
            addFabFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing slot 3 makes createFragment build a new CareFragment the next time the adapter asks
     * for position 3; without an active premium nothing changes.
     */
    private void onPremiumRefreshed(Premium w0, ApiError d_) {
        premium = w0;
        if (premium != null && premium.isActive() != null) {
            pagerAdapter.fragments[3] = null;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The demo flag is cleared before Login starts so the next launch is not treated as demo.
     */
    private void onDemoSignIn(AlertDialogBuilder dialogBuilder) {
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        findairPrefs.edit().putBoolean("demo", false).apply();
        startActivity(new Intent(Home.this, Login.class));
        Home.this.finish();
        dialogBuilder.dismiss();
    }

    /**
     * Opens the issues screen without the improper-shutdown extra, unlike onDeviceIssuesClick.
     */
    private void onConnectingNotificationClick(View view) {
        Intent intent = new Intent(this, DeviceConnectionIssuesActivity.class);
        startActivity(intent);
    }

    private void onNoConnectionNotificationClick(View view) {
        Intent intent = new Intent(this, DeviceConnectionIssuesActivity.class);
        startActivity(intent);
    }

    private void onFillProfileClick(AlertDialogBuilder dialogBuilder) {
        Intent intent = new Intent(this, ProfileSurvey.class);
        intent.putExtra("noProfile", true);
        startActivity(intent);
        dialogBuilder.dismiss();
    }

    private void hideParameterNotification() {
        parameterAddedText.setVisibility(View.GONE);
    }

    /**
     * Reads improperShutdownReported into the extra before clearing it. Clearing the persisted
     * showForceClose flag stops onCreate from setting both flags again, although onResume can set
     * forceCloseRequested again while battery optimization is on.
     */
    private void onDeviceIssuesClick(View view) {
        Intent i = new Intent(this, DeviceConnectionIssuesActivity.class);
        i.putExtra("eu.soltavia.hasApplicationDetectedImproperShutdownExtra", improperShutdownReported);
        forceCloseRequested = false;
        improperShutdownReported = false;
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        SharedPreferences userSpecificSharedPreferences = getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE);
        userSpecificSharedPreferences.edit().putBoolean("showForceClose", false).apply();
        startActivity(i);
    }

    /**
     * Before API 23 there is no battery-optimization setting, so the result is always false there.
     */
    private boolean isBatteryOptimized() {
        boolean isOptimized = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            isOptimized = !powerManager.isIgnoringBatteryOptimizations(getApplication().getPackageName());
        }
        return isOptimized;
    }

    private void openRemindersSetup(boolean areNonSilentRemindersActive, boolean areFullScreenRemindersActive, AlertDialogBuilder dialogBuilder) {
        startActivity(createRemindersSetupIntent(areNonSilentRemindersActive, areFullScreenRemindersActive));
        dialogBuilder.dismiss();
    }

    /**
     * Rebuilds each reminder time's alarm PendingIntent with request code getTime() / 1000 and
     * cancels it. For example 1,700,000,000,000 gives 1,700,000,000, which fits an int; a quotient
     * above 2,147,483,647 wraps when cast. A cancel only hits an alarm scheduled with the same
     * request code and receiver.
     */
    private void cancelAlarms() {
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        List<Reminder> reminders = databaseMigrations.findAllReminderModels();
        for (Reminder reminder : reminders) {
            for (ReminderTime time : reminder.getTimes()) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(this, AlarmReceiver.class);
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, (int) (time.getTime() / 1000L), alarmIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                alarmManager.cancel(alarmPendingIntent);
            }
        }
        databaseMigrations.close();
    }

    /**
     * Hands the profile through to showTermsDialogIfNeeded once the terms call answers.
     */
    private void fetchTermsStatus(ProfilesDO profile) {
        new APICalls().terms((success, termsDate) -> {
            showTermsDialogIfNeeded(profile, success, termsDate);
        });
    }

    /**
     * Uses request code 2554 and the same flags as enableDataCollecting, so both build a matching
     * PendingIntent and this cancel reaches the alarm that method scheduled.
     */
    private void disableDataCollecting() {
        Log.d("DATACOLLECTING", "no premium");
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        findairPrefs.edit().putBoolean("data_collecting_system", false).apply();
        Intent intent = new Intent(Home.this, DataCollectingReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent broadcast = PendingIntent.getBroadcast(Home.this, 2554, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(broadcast);
    }

    /**
     * Cancels any pending data alarm and schedules one at the next whole hour. For example
     * 14:37:22 becomes 14:00:00 and then 15:00:00; milliseconds are left as they were.
     */
    private void enableDataCollecting() {
        Log.d("DATACOLLECTING", "premium");
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        findairPrefs.edit().putBoolean("data_collecting_system", true).apply();
        Intent intent = new Intent(Home.this, DataCollectingReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent broadcast = PendingIntent.getBroadcast(Home.this, 2554, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(broadcast);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.HOUR, 1);
        ((MainApplication) getApplicationContext()).scheduleDataAlarm(calendar.getTimeInMillis(), 2554);
    }

    /**
     * The field is nulled only when the dialog is showing; a dialog that exists but is not showing
     * stays in the field and keeps blocking a new download.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Every preference field is set to -1, the unset value that the drug check also relies on. The
     * acceptance date is copied from terms_accepted; its default of 0 makes any positive server
     * terms date count as newer.
     */
    private void saveDefaultProfile(SharedPreferences findairPrefs) {
        ProfilesDO defaultProfile = new ProfilesDO();
        defaultProfile.setActualDrug(-1.0);
        defaultProfile.setGrass(-1.0);
        defaultProfile.setTree(-1.0);
        defaultProfile.setActivities(-1.0);
        defaultProfile.setSmoke(-1.0);
        defaultProfile.setAnimals(-1.0);
        defaultProfile.setMold(-1.0);
        defaultProfile.setPollution(-1.0);
        defaultProfile.setRagweed(-1.0);
        defaultProfile.setStress(-1.0);
        defaultProfile.setDust(-1.0);
        defaultProfile.setFoodAllergy(-1.0);
        defaultProfile.setTemperature(-1.0);
        defaultProfile.setPerfume(-1.0);
        defaultProfile.setTermsAcceptanceDate((double) findairPrefs.getLong("terms_accepted", 0));
        ((MainApplication) getApplication()).saveProfile(defaultProfile);
    }

    /**
     * Carries the current primary counter under the data-saved action; onHistoryLoaded sends it
     * once the download finishes.
     */
    private Intent createDatabaseSavedIntent(MainApplication applicationContext) {
        Intent i = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
        i.setPackage(getPackageName());
        i.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", applicationContext.counterState);
        i.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
        return i;
    }

    /**
     * Grey connecting banner; each show call replaces the click listener, so the banner always
     * opens the screen matching its current text.
     */
    private void showConnectingNotification() {
        connectionNotificationText.setText(R.string.connecting_with_device_s);
        connectionNotificationLayout.setBackgroundResource(R.color.findair_grey);
        connectionNotificationLayout.setVisibility(View.VISIBLE);
        connectionNotificationLayout.setOnClickListener(view -> {
            onConnectingNotificationClick(view);
        });
    }

    /**
     * Red banner for a device that is not connected.
     */
    private void showNoConnectionNotification() {
        connectionNotificationText.setText(R.string.no_connection_with_device_s);
        connectionNotificationLayout.setBackgroundResource(R.color.findair_red);
        connectionNotificationLayout.setVisibility(View.VISIBLE);
        connectionNotificationLayout.setOnClickListener(view -> {
            onNoConnectionNotificationClick(view);
        });
    }

    /**
     * The two flags tell the setup screen which reminder kinds are in use.
     */
    private Intent createRemindersSetupIntent(boolean areNonSilentRemindersActive, boolean areFullScreenRemindersActive) {
        Intent intent = new Intent(this, RemindersSetupActivity.class);
        intent.putExtra("eu.soltavia.areNonSilentRemindersActiveExtra", areNonSilentRemindersActive);
        intent.putExtra("eu.soltavia.areFullScreenRemindersActiveExtra", areFullScreenRemindersActive);
        return intent;
    }

    /**
     * Skipping only closes the dialog; onActivityResult saves the default profile whatever the
     * user picks here.
     */
    private void showProfileNotFilledDialog() {
        new AlertDialogBuilder(this).setTitle(R.string.profile_not_filled_in).setMessage(R.string.fill_profile_to_use_full_application).setPositiveButton(
                R.string.fill_in_now, (dialogBuilder -> onFillProfileClick(dialogBuilder))
        ).setNegativeButton(R.string.skip, null).show();
    }

    /**
     * Only API 31 and 32 (S and S_V2) ask the AlarmManager; below 31 and above 32 the result is
     * true without a query. For example API 33 returns true.
     */
    private boolean canScheduleAlarms() {
        int canScheduleAlarmsFromApiLevel = Build.VERSION_CODES.S;
        int lastVersionBeforeAddingScheduledExactPermissionCheck = Build.VERSION_CODES.S_V2;
        return Build.VERSION.SDK_INT < canScheduleAlarmsFromApiLevel || Build.VERSION.SDK_INT > lastVersionBeforeAddingScheduledExactPermissionCheck || ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /**
     * Orange banner; tapping it goes through onDeviceIssuesClick, which clears the force-close
     * state.
     */
    private void showDeviceIssuesNotification() {
        connectionNotificationText.setText(R.string.device_connection_issues_found);
        connectionNotificationLayout.setBackgroundResource(R.color.findair_orange);
        connectionNotificationLayout.setVisibility(View.VISIBLE);
        connectionNotificationLayout.setOnClickListener(view -> {
            onDeviceIssuesClick(view);
        });
    }

    /**
     * Only API 34 and above can deny full-screen intents, so older versions always return true.
     */
    private boolean canShowFullScreenReminders() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).canUseFullScreenIntent();
        }
        return true;
    }

    private void showReminderPermissionDialog(boolean areNonSilentRemindersActive, boolean areFullScreenRemindersActive) {
        new AlertDialogBuilder(this).setTitle(R.string.allow_application_to_display_reminders).setMessage(getString(R.string.allow_application_to_display_reminders_message)).setPositiveButton(
                R.string.set_now, (dialogBuilder -> openRemindersSetup(areNonSilentRemindersActive, areFullScreenRemindersActive, dialogBuilder))
        ).setNegativeButton(R.string.skip, null).show();
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; below that the check is skipped
     * and the result is true.
     */
    private boolean hasNotificationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Steps 0 to 4 are showcase screens. Each one's onShowcaseViewDidHide shows the next step. Step 5 ends
     * the tutorial and starts the historical download.
     */
    private void showTutorialStep(int step) {
        // Step 5 is reached from the listener of step 4, so the first branch runs once per
        // completed tutorial.
        int tutorialStepsTotal = 5;
        if (step == tutorialStepsTotal) {
            SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
            SharedPreferences.Editor e = findairPrefs.edit();
            e.putBoolean("tutorial", false);
            try {
                // If the package lookup fails, the stack trace is printed and the tutorial flag is
                // still written by apply below.
                e.putInt("whats_new_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException error) {
                error.printStackTrace();
            }
            e.apply();
            // The historical download starts right after the tutorial flag is cleared, so a later
            // onResume takes the non-tutorial path.
            this.downloadHistoricalPuffs();
            // The service's startInitialize runs only when premium is active, the per-user
            // deviceAddressNew is not empty, manual mode is already on, and the service exists.
            if (premium != null && premium.isActive() != null
                    && !getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE).getString("deviceAddressNew", "").matches("")
                    && findairPrefs.getBoolean("manual", false)) {
                findairPrefs.edit().putBoolean("manual", true).apply();
                MainApplication applicationContext = ((MainApplication) this.getApplication());
                if (applicationContext.getService() != null) {
                    applicationContext.getService().startInitialize();
                }
            }
        } else {
            // Steps 0 to 3 share this builder setup; step 4 below reapplies the style with a
            // different end button and its own listener.
            ShowcaseView.Builder oneClickShowcaseBuilder = new ShowcaseView.Builder(this);

            TextPaint detailsTitleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            detailsTitleTextPaint.setColor(ContextCompat.getColor(this, R.color.findair_grey_background));
            detailsTitleTextPaint.setTextSize(ViewUtils.spToPx(this, 20));
            Typeface metropolisSemiBoldTypeface = ResourcesCompat.getFont(this, R.font.metropolis_semi_bold);
            detailsTitleTextPaint.setTypeface(metropolisSemiBoldTypeface);

            TextPaint titleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            titleTextPaint.setColor(ContextCompat.getColor(this, R.color.findair_white));
            titleTextPaint.setTextSize(ViewUtils.spToPx(this, 30));
            titleTextPaint.setTypeface(metropolisSemiBoldTypeface);

            // The button takes the same id as the showcase's default end button, as
            // replaceEndButton expects.
            FindAirButton okButton = new FindAirButton(this);
            okButton.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.dpToPx(this, 164), ViewUtils.dpToPx(this, 48)));
            okButton.setBackgroundDrawableColor(getResources().getColor(R.color.findair_green));
            okButton.setText(getString(R.string.got_it));
            okButton.setTextColor(getResources().getColor(R.color.findair_white));
            okButton.setAnimation(1);
            okButton.setId(R.id.btn_end);

            oneClickShowcaseBuilder.setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitlePaint(titleTextPaint)
                    .setContentTextPaint(detailsTitleTextPaint)
                    .withMaterialShowcase()
                    .replaceEndButton(okButton)
                    .hideOnTouchOutside()
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent e) {

                        }

                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showCaseView) {
                            // Any hide, by the button or a touch outside, moves the tutorial to
                            // the next step.
                            showTutorialStep(step + 1);
                        }
                    });
            switch (step) {
                case 0:
                    ViewTarget targetView;
                    SharedPreferences findairPrefs = this.getSharedPreferences("findairPrefs", MODE_PRIVATE);
                    // In device mode the first step points at the device area, in manual mode at
                    // the floating menu.
                    if (!findairPrefs.getBoolean("manual", false)) {
                        targetView = new ViewTarget(R.id.location, this);
                        oneClickShowcaseBuilder.setContentText(R.string.tutorial1b);
                        oneClickShowcaseBuilder.setContentTitle(R.string.tutorial1btitle);
                    } else {
                        targetView = new ViewTarget(R.id.fab, this);
                        oneClickShowcaseBuilder.setContentText(R.string.tutorial1);
                        oneClickShowcaseBuilder.setContentTitle(R.string.tutorial1title);
                    }
                    oneClickShowcaseBuilder.setTarget(targetView);
                    break;
                case 1:
                    oneClickShowcaseBuilder.setTarget(new ViewTarget(R.id.action_main, this)).setContentText(R.string.tutorial3);
                    oneClickShowcaseBuilder.setContentTitle(R.string.tutorial3title);
                    break;
                case 2:
                    oneClickShowcaseBuilder.setTarget(new ViewTarget(R.id.action_trends, this)).setContentText(R.string.tutorial4);
                    oneClickShowcaseBuilder.setContentTitle(R.string.tutorial4title);
                    break;
                case 3:
                    oneClickShowcaseBuilder.setTarget(new ViewTarget(R.id.action_bottle, this)).setContentText(R.string.tutorial5);
                    oneClickShowcaseBuilder.setContentTitle(R.string.tutorial5title);
                    break;
                case 4:
                    // The last screen gets a start_now button, and its listener also calls the
                    // next step, which is the finishing step 5.
                    FindAirButton endButton = new FindAirButton(this);
                    endButton.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.dpToPx(this, 164), ViewUtils.dpToPx(this, 48)));
                    endButton.setBackgroundDrawableColor(getResources().getColor(R.color.findair_green));
                    endButton.setText(getString(R.string.start_now));
                    endButton.setTextColor(getResources().getColor(R.color.findair_white));
                    endButton.setAnimation(1);
                    endButton.setId(R.id.btn_end);

                    oneClickShowcaseBuilder.setStyle(R.style.CustomShowcaseTheme)
                            .setContentTitlePaint(titleTextPaint)
                            .setContentTextPaint(detailsTitleTextPaint)
                            .withMaterialShowcase()
                            .replaceEndButton(endButton)
                            .hideOnTouchOutside()
                            .setShowcaseEventListener(new OnShowcaseEventListener() {
                                @Override
                                public void onShowcaseViewTouchBlocked(MotionEvent e) {

                                }

                                @Override
                                public void onShowcaseViewHide(ShowcaseView showcaseView) {

                                }

                                @Override
                                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                }

                                @Override
                                public void onShowcaseViewDidHide(ShowcaseView showCaseView) {
                                    showTutorialStep(step + 1);
                                }
                            });
                    oneClickShowcaseBuilder.setContentText(R.string.tutorial6);
                    oneClickShowcaseBuilder.setContentTitle(R.string.tutorial6title);
            }

            // Kept in the field so onResume can remove it from its parent.
            tutorialShowcase = oneClickShowcaseBuilder.build();

            RelativeLayout.LayoutParams buttonPos = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(Home.this, 200), RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonPos.addRule(RelativeLayout.CENTER_HORIZONTAL);
            buttonPos.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // A 12 dp margin in pixels; at density 3 that is 36 px.
            int margin = Float.valueOf(getResources().getDisplayMetrics().density * 12).intValue();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The bottom margin lifts the 200 dp button to about the middle of the screen; for
            // example 2400 px height at density 3 gives 1200 − 300 = 900 px.
            buttonPos.setMargins(margin, margin, margin, dm.heightPixels / 2 - ViewUtils.dpToPx(Home.this, 100));
            tutorialShowcase.setButtonPosition(buttonPos);
        }
    }

    /**
     * With no app able to open the link, a toast is shown instead of letting the exception escape.
     */
    private void openTermsLink(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://vendor.example/regulamin_aplikacji_pl/"));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Home.this, R.string.could_not_find_browser, Toast.LENGTH_LONG).show();
        }
    }

    private void openPrivacyLink(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://vendor.example/polityka-prywatnosci-aplikacji_pl/"));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Home.this, R.string.could_not_find_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null profile leaves only the preferences record written by onTermsAccepted.
     */
    private static void recordTermsAccepted(MainApplication applicationContext, ProfilesDO profile) {
        if (profile != null) {
            profile.setTermsAcceptanceDate((double) new Date().getTime());
            applicationContext.saveProfile(profile);
        }
    }

    /**
     * The acceptance time goes to preferences at once and to the profile when it loads; the dialog
     * is dismissed without waiting for the save.
     */
    private void onTermsAccepted(SharedPreferences findairPrefs, AlertDialogBuilder dialogBuilder) {
        SharedPreferences.Editor e = findairPrefs.edit();
        e.putLong("terms_accepted", new Date().getTime());
        e.apply();
        MainApplication applicationContext = ((MainApplication) Home.this.getApplication());
        applicationContext.getProfile(profile -> recordTermsAccepted(applicationContext, profile));
        dialogBuilder.dismiss();
    }

    /**
     * Putting null for a key removes it, so later per-user lookups use the default userId. The
     * identity manager is signed out before Login starts and Home finishes.
     */
    private void performLogout(SharedPreferences findairPrefs, AlertDialogBuilder dialogBuilder) {
        findairPrefs.edit().putString("userId", null).apply();
        findairPrefs.edit().putString("fcm_token", null).apply();

        AWSMobileClient.defaultMobileClient().getIdentityManager().signOut();
        startActivity(new Intent(this, Login.class));
        dialogBuilder.dismiss();
        finish();
    }

    /**
     * Cancelling the terms dialog leads here; declining the logout only closes this confirmation.
     */
    private void confirmLogout(SharedPreferences findairPrefs, AlertDialogBuilder dialogBuilder) {
        new AlertDialogBuilder(Home.this)
                .setTitle(R.string.logout)
                .setMessage(R.string.sure_to_logout)
                .setPositiveButton(R.string.logout, (dialogBuilder2 -> performLogout(findairPrefs, dialogBuilder2)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The changed box passes its own state and the other box's is read, so accept is enabled only
     * when both are checked; for example terms checked and privacy unchecked gives false.
     */
    private static void updateAcceptFromTerms(AlertDialogBuilder dialogBuilder, CheckBox check, CompoundButton x, boolean isChecked) {
        dialogBuilder.getPositiveButton().setEnabled(isChecked && check.isChecked());
    }

    private static void updateAcceptFromPrivacy(AlertDialogBuilder dialogBuilder, CheckBox check, CompoundButton x, boolean isChecked) {
        dialogBuilder.getPositiveButton().setEnabled(isChecked && check.isChecked());
    }

    /**
     * A failed terms call shows nothing. The dialog appears when the profile has no acceptance
     * date or the server date is later; for example accepted 1000 and terms 2000 shows it, while
     * 2000 and 2000 does not.
     */
    private void showTermsDialogIfNeeded(ProfilesDO profile, boolean success, long termsDate) {
        if (!success) {
            return;
        }
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        if (profile != null && (profile.getTermsAcceptanceDate() == null || termsDate > Math.round(profile.getTermsAcceptanceDate()))) {
            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(Home.this);
            LayoutInflater i = getLayoutInflater();
            View linkView = i.inflate(R.layout.dialog_terms, null);

            TextView termsLink = linkView.findViewById(R.id.check_terms_text);
            termsLink.setOnClickListener(view -> Home.this.openTermsLink(view));
            Spannable spannable = new SpannableString(this.getString(R.string.i_accept_terms));
            // The colored part runs from where the terms word first appears in the sentence to its
            // end, so that word must occur inside the sentence in every translation.
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.findair_green)), this.getString(R.string.i_accept_terms).indexOf(this.getString(R.string.terms)), spannable.length(), 0);
            termsLink.setText(spannable);

            TextView privacyLink = linkView.findViewById(R.id.check_privacy_text);
            privacyLink.setOnClickListener(view -> Home.this.openPrivacyLink(view));
            Spannable spannablePrivacy = new SpannableString(this.getString(R.string.i_accept_privacy));
            spannablePrivacy.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.findair_green)), this.getString(R.string.i_accept_privacy).indexOf(this.getString(R.string.policy)), spannablePrivacy.length(), 0);
            privacyLink.setText(spannablePrivacy);

            CheckBox checkPrivacy = linkView.findViewById(R.id.check_privacy);
            CheckBox checkTerms = linkView.findViewById(R.id.check_terms);

            dialogBuilder.setView(linkView);
            dialogBuilder.setPositiveButton(R.string.i_accept, d -> Home.this.onTermsAccepted(findairPrefs, d));
            // The positive button is disabled until both boxes are checked, and
            // setCancelable(false) keeps back and outside taps from dismissing the dialog.
            dialogBuilder.getPositiveButton().setEnabled(false);
            dialogBuilder.setNegativeButton(android.R.string.cancel, d -> confirmLogout(findairPrefs, d));
            dialogBuilder.setCancelable(false);
            checkTerms.setOnCheckedChangeListener((x, y) -> updateAcceptFromTerms(dialogBuilder, checkPrivacy, x, y));
            checkPrivacy.setOnCheckedChangeListener((x, y) -> updateAcceptFromPrivacy(dialogBuilder, checkTerms, x, y));
            dialogBuilder.show();
        }
    }

    /**
     * Last stage of the historical download. It refreshes views, clears the download flag, runs
     * the one-time duplicate cleanup, closes the dialog, checks reminder permissions and
     * broadcasts that the data is saved and that the journal must refresh.
     */
    private void onHistoryLoaded(SharedPreferences findairPrefs, MainApplication applicationContext, PaginatedQueryList events) {
        Intent i = new Intent("newControlViewIntent");
        i.setPackage(getPackageName());
        sendBroadcast(i);
        SharedPreferences.Editor edit = findairPrefs.edit();
        // Clearing this flag is what stops onResume from starting the download again.
        edit.putBoolean("get_puffs_from_server", false).apply();
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        // The flag defaults to true, so the cleanup and puff sync run on the first completed
        // download and then never again.
        boolean isInMigrationMode = findairPrefs.getBoolean("fix_for_duplicating_data_01", true);
        if (isInMigrationMode) {
            Log.d("deviceone", "Cleaning from home");
            databaseMigrations.cleanDatabase();
            DataSyncManager.getInstance(applicationContext).syncPuffs();
            findairPrefs.edit().putBoolean("fix_for_duplicating_data_01", false).apply();
        }
        // The preference writes and cleanup above still happen after the activity is gone; only
        // the dialog work and broadcasts below are skipped.
        if (isDestroyed()) {
            return;
        }
        dismissProgressDialog();

        // A reminder that is not silent, or one that is full screen, marks that kind as in use;
        // one of each is enough.
        boolean areNonSilentRemindersActive = false;
        boolean areFullScreenRemindersActive = false;
        for (ReminderDO reminder : databaseMigrations.getAllReminders()) {
            if (reminder.isSilent() == false) {
                areNonSilentRemindersActive = true;
            }
            if (reminder.isFullScreen()) {
                areFullScreenRemindersActive = true;
            }
        }
        databaseMigrations.close();

        // The dialog appears only when some reminder needs alerts and at least one of notification
        // permission, full-screen intent or exact alarms is missing.
        if ((areFullScreenRemindersActive || areNonSilentRemindersActive) && (hasNotificationPermission() == false || canShowFullScreenReminders() == false || canScheduleAlarms() == false)) {
            showReminderPermissionDialog(areNonSilentRemindersActive, areFullScreenRemindersActive);
        }

        Intent intent = createDatabaseSavedIntent(applicationContext);
        applicationContext.sendBroadcast(intent);

        Intent refreshHistoryIntent = new Intent("eu.soltavia.ACTION_REFRESH_JOURNAL_HISTORY");
        refreshHistoryIntent.setPackage(getPackageName());
        sendBroadcast(refreshHistoryIntent);
    }

    /**
     * Progress is a fraction from 0 to 1 mapped onto the 0..100 bar; 0.375 becomes 37.
     */
    private static void updateProgressBar(ProgressBar puffSendProgress, float progress) {
        puffSendProgress.setProgress((int) (progress * 100));
    }

    /**
     * Event progress reuses the same bar, so it restarts from the value of this stage.
     */
    private void loadHistory(DataSyncManager dataSyncManager, SharedPreferences findairPrefs, MainApplication applicationContext, ProgressBar puffSendProgress) {
        dataSyncManager.fetchEvents(
                (events) -> onHistoryLoaded(findairPrefs, applicationContext, events),
                progress -> updateProgressBar(puffSendProgress, progress)
        );
    }

    /**
     * Reminders are loaded before events are fetched, so onHistoryLoaded counts reminders from an
     * updated store.
     */
    private void syncHistoryAndLoad(MainApplication applicationContext, DataSyncManager dataSyncManager, SharedPreferences findairPrefs, ProgressBar puffSendProgress, PaginatedQueryList puffs) {
        applicationContext.loadReminders(() -> this.loadHistory(dataSyncManager, findairPrefs, applicationContext, puffSendProgress));
    }

    /**
     * Same 0..1 to percent scale as updateProgressBar; this one drives the puff stage.
     */
    private static void updateHistoryProgress(ProgressBar puffSendProgress, float progress) {
        puffSendProgress.setProgress((int) (progress * 100));
    }

    private void onSignInClick(View view) {
        startLogin(false);
    }

    private static void onProfileSaved(ProfilesDO pdo) {

    }

    /**
     * Tap on the secondary device area; it behaves like the primary one and shares request code 0.
     */
    private void onSecondaryLocationClick(SharedPreferences findairPrefs, View view) {
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        if (isDemo) {
            showDemoDialog();
        } else {
            startActivityForResult(new Intent(Home.this, MyDevicesActivity.class), 0);
        }
    }

    /**
     * Request code 0 lets a result equal to reloadRequestCode switch the pager to page 1.
     */
    private void openSettings(View view) {
        Intent intent = new Intent(this, Settings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 0);
    }

    private void selectMainTab(View view) {
        viewPager.setCurrentItem(0);
    }

    private void selectBottleTab(View view) {
        viewPager.setCurrentItem(1);
    }

    /**
     * Slot 0 is filled only after the adapter has created the journal page; before that it is null
     * and only premium is refreshed.
     */
    public void refreshAfterUsageAdded() {
        Fragment[] fragments = pagerAdapter.getFragments();
        Fragment mainFragment = fragments[0];
        if (mainFragment instanceof JournalFragment) {
            ((JournalFragment) mainFragment).refreshData();
        }
        refreshPremium();
    }

    public void refreshPremium() {
        PremiumManager.getInstance(Home.this).loadPremium((x, y) -> onPremiumRefreshed(x, y));
    }

    /**
     * Runs only in device mode with a live service. Addresses come from per-user preferences with
     * app-wide fallbacks. It colors each device dot, picks the banner from both states, and starts
     * a reconnect for whichever device reports 0.
     */
    public void updateDeviceStatus() {
        MainApplication applicationContext = ((MainApplication) this.getApplication());
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        if (!findairPrefs.getBoolean("manual", false) && applicationContext.getService() != null) {
            SharedPreferences userSpecificSharedPreferences = getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE);
            boolean isPrimaryDeviceDisconnected = false, isSecondaryDeviceDisconnected = false;
            // The blue and red keys fall back to the app-wide preferences, while
            // primaryAddressPresent also counts deviceAddressNew and deviceAddress; with only
            // those keys set, the state is read but the primary dot block below is skipped.
            String primaryAddress = userSpecificSharedPreferences.getString("deviceAddressBlue", findairPrefs.getString("deviceAddressBlue", null)), secondaryAddress = userSpecificSharedPreferences.getString("deviceAddressRed", findairPrefs.getString("deviceAddressRed", null));
            boolean primaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressBlue", null) != null || findairPrefs.getString("deviceAddressNew", null) != null || findairPrefs.getString("deviceAddress", null) != null;
            boolean secondaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressRed", null) != null;
            Integer primaryStatus = null, secondaryStatus = null;
            if (applicationContext.getService() != null && (primaryAddressPresent || secondaryAddressPresent)) {
                if (primaryAddressPresent) {
                    primaryStatus = applicationContext.getService().primaryState;
                }
                if (secondaryAddressPresent) {
                    secondaryStatus = applicationContext.getService().redState;
                }

                // device states: 0 disconnected, 1 connecting, 2 connected
                boolean hasBluetoothAdapter = applicationContext.getService().getBleManager() != null;
                // The secondary block runs after this one, so when both addresses exist its banner
                // call is the one that remains.
                if (hasBluetoothAdapter && primaryAddress != null) {
                    isPrimaryDeviceDisconnected = Objects.equals(primaryStatus, 0);
                    if (Objects.equals(primaryStatus, 1)) {
                        primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_orange));
                        if (Objects.equals(secondaryStatus, 0)) {
                            showNoConnectionNotification();
                        } else {
                            showConnectingNotification();
                        }
                    } else if (Objects.equals(primaryStatus, 2)) {
                        primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_green));
                        if (Objects.equals(secondaryStatus, 0)) {
                            showNoConnectionNotification();
                        } else if (Objects.equals(secondaryStatus, 1)) {
                            showConnectingNotification();
                        } else {
                            connectionNotificationLayout.setVisibility(View.GONE);
                        }
                    } else if (Objects.equals(primaryStatus, 0)) {
                        primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_red));
                        showNoConnectionNotification();
                    }
                }
                if (hasBluetoothAdapter && secondaryAddress != null) {
                    isSecondaryDeviceDisconnected = Objects.equals(secondaryStatus, 0);
                    if (Objects.equals(secondaryStatus, 1)) {
                        secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_orange));
                        if (Objects.equals(primaryStatus, 0)) {
                            showNoConnectionNotification();
                        } else {
                            showConnectingNotification();
                        }
                    } else if (Objects.equals(secondaryStatus, 2)) {
                        secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_green));
                        if (Objects.equals(primaryStatus, 0)) {
                            showNoConnectionNotification();
                        } else if (Objects.equals(primaryStatus, 1)) {
                            showConnectingNotification();
                        } else {
                            connectionNotificationLayout.setVisibility(View.GONE);
                        }
                    } else if (Objects.equals(secondaryStatus, 0)) {
                        secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_red));
                        showNoConnectionNotification();
                    }
                }
                // A device counts as disconnected only for state exactly 0; a null state, from a
                // missing address, never triggers a reconnect. With both at 0 a single
                // autoConnectBoth call gets the secondary address.
                if (applicationContext.getService() != null && applicationContext.getService().getBleManager() != null) {
                    if (isPrimaryDeviceDisconnected && isSecondaryDeviceDisconnected) {
                        applicationContext.getService().autoConnectBoth(secondaryAddress);
                    } else if (isPrimaryDeviceDisconnected) {
                        try {
                            applicationContext.getService().connectRegular(primaryAddress);
                        } catch (BluetoothException e) {
                            e.printStackTrace();
                        }
                    } else if (isSecondaryDeviceDisconnected) {
                        try {
                            applicationContext.getService().connectRegular(secondaryAddress);
                        } catch (BluetoothException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives every connect, connecting and disconnect action. States are read from the service
     * when the event arrives, the dot named by the action is recolored, and the banner is chosen
     * against the other device's state.
     */
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
            SharedPreferences userSpecificSharedPreferences = getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE);
            // Recomputed on each event so an address saved or removed elsewhere takes effect at
            // once.
            boolean primaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressBlue", null) != null || findairPrefs.getString("deviceAddressNew", null) != null || findairPrefs.getString("deviceAddress", null) != null;
            boolean secondaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressRed", null) != null;
            MainApplication applicationContext = ((MainApplication) Home.this.getApplication());
            if (applicationContext.getService() != null) {
                if (primaryAddressPresent || secondaryAddressPresent) {
                    Integer primaryStatus = null, secondaryStatus = null;
                    if (primaryAddressPresent) {
                        primaryStatus = applicationContext.getService().primaryState;
                    }
                    if (secondaryAddressPresent) {
                        secondaryStatus = applicationContext.getService().redState;
                    }

                    // A connect event records its time so the usage-added banner is held back for
                    // the next 500 ms.
                    if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_BLUE")) {
                        lastMessageTime = System.currentTimeMillis();
                        primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_green));
                        if (Objects.equals(secondaryStatus, 0)) {
                            showNoConnectionNotification();
                        } else if (Objects.equals(secondaryStatus, 1)) {
                            showConnectingNotification();
                        } else {
                            connectionNotificationLayout.setVisibility(View.GONE);
                        }
                    }
                    if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_BLUE")) {
                        primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_red));
                        showNoConnectionNotification();
                    }
                    if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_BLUE")) {
                        primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_orange));
                        if (Objects.equals(secondaryStatus, 0)) {
                            showNoConnectionNotification();
                        } else {
                            showConnectingNotification();
                        }
                    }

                    if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_RED")) {
                        lastMessageTime = System.currentTimeMillis();
                        secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_green));
                        if (Objects.equals(primaryStatus, 0)) {
                            showNoConnectionNotification();
                        } else if (Objects.equals(primaryStatus, 1)) {
                            showConnectingNotification();
                        } else {
                            connectionNotificationLayout.setVisibility(View.GONE);
                        }
                    }
                    if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_RED")) {
                        secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_red));
                        showNoConnectionNotification();
                    }
                    if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_RED")) {
                        secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_orange));
                        if (Objects.equals(primaryStatus, 0)) {
                            showNoConnectionNotification();
                        } else {
                            showConnectingNotification();
                        }
                    }

                    // The action without a color marks every configured device as connecting.
                    if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING")) {
                        if (primaryAddressPresent) {
                            primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_orange));
                            if (Objects.equals(secondaryStatus, 0)) {
                                showNoConnectionNotification();
                            } else {
                                showConnectingNotification();
                            }
                        }
                        if (secondaryAddressPresent) {
                            secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_orange));
                            if (Objects.equals(primaryStatus, 0)) {
                                showNoConnectionNotification();
                            } else {
                                showConnectingNotification();
                            }
                        }
                    }

                    // Runs after all action checks, so the device-issues banner appears only if no
                    // connection banner is left showing.
                    if (connectionNotificationLayout.getVisibility() == View.GONE && forceCloseRequested) {
                        showDeviceIssuesNotification();
                    }
                }
            }
        }
    };

    /**
     * Gives anonymous listeners, where this is the listener, a reference to the activity;
     * onMenuExpanded passes it to ReminderAdapter.
     */
    public Home getHomeActivity() {
        return Home.this;
    }

    public void showDemoDialog() {
        new AlertDialogBuilder(this).setTitle(R.string.demo_title).setMessage(R.string.demo).setPositiveButton(R.string.button_text_sign_in, d -> {
            onDemoSignIn(d);
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Pages 0 to 3 are journal, medications, trends and care. Each fragment is cached in
     * fragments[position] when first created, and only that cached instance is returned for its
     * position.
     */
    class HomePagerAdapter extends FragmentStateAdapter {

        private final Fragment[] fragments = new Fragment[4];

        public HomePagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        private void selectBottleTab() {
            // Used by the journal's retry listener to show page 1 with a smooth scroll.
            viewPager.setCurrentItem(1, true);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = fragments[position];
            if (fragment == null) {
                switch (position) {
                    case 0:
                        JournalFragment mainFragment = new JournalFragment();
                        mainFragment.setRetryListener(() -> {
                            selectBottleTab();
                        });
                        fragment = mainFragment;
                        break;
                    case 1:
                        fragment = new MedicationsFragment();
                        break;
                    case 2:
                        fragment = new TrendsFragment();
                        break;

                    // Only position 3 reaches the default branch, since getItemCount is 4.
                    default:
                        fragment = new CareFragment();
                        break;
                }
                // Caching lets refreshAfterUsageAdded reach the live journal; a null slot, as
                // onPremiumRefreshed sets, means the next call builds a new fragment.
                fragments[position] = fragment;
            }
            return fragment;
        }

        public Fragment[] getFragments() {
            return this.fragments;
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }


    /**
     * The spacer's height follows the status bar's top inset; for example 24 dp at density 3 gives
     * 72 px. Insets are returned unchanged.
     */
    private void initializeCutoutView() {
        View cutout = findViewById(R.id.top_display_cutout_spacer);
        ViewCompat.setOnApplyWindowInsetsListener(cutout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInset = insets.getInsets(WindowInsetsCompat.Type.statusBars());

                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = sysBarInset.top;
                v.setLayoutParams(layoutParams);
                return insets;

            }
        });
    }

    /**
     * Padding rather than margin keeps the bar's background behind the navigation area while its
     * content sits above it.
     */
    private void initializeBottomBar() {
        View bottomBar = findViewById(R.id.bottomBar);
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                v.setPadding(0, 0, 0, sysBarInset.bottom);
                return insets;
            }
        });
    }

    /**
     * Also assigns fabMenu; its bottom margin equals the system bars' bottom inset.
     */
    private void initializeFAB() {
        fabMenu = findViewById(R.id.fab);
        ViewCompat.setOnApplyWindowInsetsListener(fabMenu, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.bottomMargin = sysBarInset.bottom;
                v.setLayoutParams(layoutParams);
                return insets;
            }
        });
    }

    private void initializeButtonsLayout() {
        buttonsLayout = findViewById(R.id.buttons_layout);
        ViewCompat.setOnApplyWindowInsetsListener(buttonsLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.bottomMargin = sysBarInset.bottom;
                v.setLayoutParams(layoutParams);
                return insets;
            }
        });
    }

    private void initializeMainPager() {
        viewPager = findViewById(R.id.pager);
        ViewCompat.setOnApplyWindowInsetsListener(viewPager, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.bottomMargin = sysBarInset.bottom;
                v.setLayoutParams(layoutParams);
                return insets;
            }
        });
    }

    /**
     * The banner sits 68 dp above the bottom inset; at density 3 with a 48 px inset that is 48 +
     * 204 = 252 px.
     */
    private void initializeNotificationsLayout() {
        View notificationsLayout = findViewById(R.id.home_notifications_layout);
        ViewCompat.setOnApplyWindowInsetsListener(notificationsLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.bottomMargin = sysBarInset.bottom + ViewUtils.dpToPx(Home.this, 68);
                v.setLayoutParams(layoutParams);

                return insets;
            }
        });
    }

    /**
     * The reminder list keeps 280 dp plus the bottom inset free below it; at density 2.5 that is
     * 700 px plus the inset.
     */
    private void initializeJournalView() {
        usagesRecycler = findViewById(R.id.recycler_usages);
        ViewCompat.setOnApplyWindowInsetsListener(usagesRecycler, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.bottomMargin = sysBarInset.bottom + ViewUtils.dpToPx(Home.this, 280);
                v.setLayoutParams(layoutParams);
                return insets;
            }
        });
    }

    /**
     * Needs fabMenu, viewPager, buttonsLayout and usagesRecycler from the initialize methods. It
     * creates the pager, binds views and listeners, loads the profile and premium, and registers
     * usageAddedReceiver.
     */
    private void bindViews() {
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(pagerAdapter);
        // Swiping is off, so pages change only through setCurrentItem from the icons and
        // callbacks.
        viewPager.setUserInputEnabled(false);
        addUsageLayout = findViewById(R.id.layout_add_usage);
        addManualLayout = findViewById(R.id.addManualLayout);
        symptomLayout = findViewById(R.id.symptomLayout);
        pefLayout = findViewById(R.id.pefLayout);
        noteLayout = findViewById(R.id.noteLayout);
        connectionNotificationLayout = findViewById(R.id.device_connection_notification_layout);
        parameterAddedText = findViewById(R.id.parameter_added_notification_text);
        addFabFrame = findViewById(R.id.add_fab_frame);
        fogLayout = findViewById(R.id.fog);
        fogLayout.setVisibility(View.GONE);
        addFogView = findViewById(R.id.add_fog);
        trendsIcon = findViewById(R.id.action_trends);
        mainIcon = findViewById(R.id.action_main);
        bottleIcon = findViewById(R.id.action_bottle);
        careIcon = findViewById(R.id.action_care);
        secondaryStatusIcon = findViewById(R.id.statusSecondary);
        primaryStatusIcon = findViewById(R.id.statusPrimary);
        ImageView leftMenuButton = findViewById(R.id.left_bar_button);
        FindAirButton signIn = findViewById(R.id.signIn);
        addFabText = findViewById(R.id.add_fab_txt);
        noteText = findViewById(R.id.txtNote);
        peakflowText = findViewById(R.id.txtPeakflow);
        symptomsText = findViewById(R.id.txtSymptoms);
        connectionNotificationText = findViewById(R.id.device_connection_notification_text);

        addNoteFab = findViewById(R.id.add_note);
        addPeakflowFab = findViewById(R.id.add_peakflow);
        addSymptomsFab = findViewById(R.id.add_symptoms);
        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                float screenWidth = displayMetrics.widthPixels;
                float screenHeight = displayMetrics.heightPixels;
                // Rows slide toward the screen center less 80 px; for example width 1080 and a row
                // at x 100 gives 540 − 100 − 80 = 360.
                float leavePositionHorizontal = screenWidth / 2;

                AnimatorSet closingAnimation = new AnimatorSet();
                closingAnimation.playTogether(
                        Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(buttonsLayout, "translationY", 0, screenHeight / 8 - buttonsLayout.getX())),
                        Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(addManualLayout, "translationX", 0, leavePositionHorizontal - (int) addManualLayout.getX() - 80)),
                        Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(noteLayout, "translationX", 0, leavePositionHorizontal - (int) noteLayout.getX() - 80)),
                        Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(symptomLayout, "translationX", 0, leavePositionHorizontal - (int) symptomLayout.getX() - 80)),
                        Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(pefLayout, "translationX", 0, leavePositionHorizontal - (int) pefLayout.getX() - 80)),
                        Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(addUsageLayout, "translationY", 0, 600)),
                        Glider.glide(Skill.CircEaseIn, 400, ObjectAnimator.ofFloat(buttonsLayout, "alpha", 1, 0.2f))
                );
                // Views stay visible until the slide ends and are hidden only then.
                closingAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        addFogView.setVisibility(View.GONE);
                        addUsageLayout.setVisibility(View.GONE);
                        buttonsLayout.setVisibility(View.GONE);
                    }
                });
                // setDuration on the set overrides the 400 ms given to each child, so the whole
                // collapse lasts 200 ms.
                closingAnimation.setDuration(200);
                closingAnimation.start();
            }

            @Override
            public void onMenuExpanded() {
                analytics.logEvent("btn_expand_usages_menu", new Bundle());
                DatabaseMigrations databaseMigrations = new DatabaseMigrations();
                SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
                String userId = findairPrefs.getString("userId", "");
                ArrayList<ReminderDO> remindersInRange = new ArrayList<>();
                HashMap<String, PuffsDO> puffsMap = new HashMap<>();

                List<ReminderDO> reminders = databaseMigrations.getAllReminders();
                if (!reminders.isEmpty()) {
                    List<PuffsDO> puffs = databaseMigrations.findPuffsWithReminderInRange(DateRangeUtils.startOfDay(new Date()).getTime(), DateRangeUtils.endOfDay(new Date()).getTime());
                    for (PuffsDO puff : puffs) {
                        // Only the current user's puffs are mapped by reminder id; for two puffs
                        // on one reminder, the later one in the list overwrites the earlier.
                        if (puff.getUserId() != null && puff.getUserId().equals(userId)) {
                            puffsMap.put(puff.getReminderId(), puff);
                        }
                    }
                }

                for (ReminderDO reminder : reminders) {
                    if (puffsMap.get(reminder.getReminderId()) == null && reminder.getUserId() != null && reminder.getUserId().equals(userId)) {
                        remindersInRange.add(reminder);
                    }
                }

                remindersInRange.sort((lhs, rhs) -> {
                    if (lhs.getDate() > rhs.getDate()) {
                        return 0;
                    }
                    return 1;
                });
                Collections.reverse(remindersInRange);

                // Mode 0 lists pending reminders. Mode 1 with false means reminders exist but none
                // is pending for this user today; mode 1 with true means none exist.
                if (!remindersInRange.isEmpty()) {
                    journalAdapter = new ReminderAdapter(remindersInRange, getHomeActivity(), 0, false);
                } else {
                    if (!reminders.isEmpty()) {
                        journalAdapter = new ReminderAdapter(remindersInRange, getHomeActivity(), 1, false);
                    } else {
                        journalAdapter = new ReminderAdapter(remindersInRange, getHomeActivity(), 1, true);
                    }
                }

                addFogView.setVisibility(View.VISIBLE);
                // The panel starts 600 px below its place and moves up by 600 over 300 ms;
                // collapse later moves it from 0 back to 600.
                addUsageLayout.setTranslationY(600);
                addUsageLayout.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                float screenWidth = displayMetrics.widthPixels;
                float leavePositionHorizontal = screenWidth / 2;
                AnimatorSet opening = new AnimatorSet();
                // Rows are placed at their start offsets before the animation runs, so no frame
                // shows them in their final spot.
                addManualLayout.setTranslationX(leavePositionHorizontal - (int) addManualLayout.getX() - 80);
                noteLayout.setTranslationX(leavePositionHorizontal - (int) noteLayout.getX() - 80);
                symptomLayout.setTranslationX(leavePositionHorizontal - (int) symptomLayout.getX() - 80);
                pefLayout.setTranslationX(leavePositionHorizontal - (int) pefLayout.getX() - 80);
                buttonsLayout.setTranslationY(200);
                buttonsLayout.setAlpha(1);
                opening.playTogether(Glider.glide(Skill.BackEaseOut, 500, ObjectAnimator.ofFloat(buttonsLayout, "translationY", 200, 0)),
                        Glider.glide(Skill.BackEaseOut, 500, ObjectAnimator.ofFloat(addManualLayout, "translationX", leavePositionHorizontal - (int) addManualLayout.getX() - 80, 0)),
                        Glider.glide(Skill.BackEaseOut, 500, ObjectAnimator.ofFloat(noteLayout, "translationX", leavePositionHorizontal - (int) noteLayout.getX() - 80, 0)),
                        Glider.glide(Skill.BackEaseOut, 500, ObjectAnimator.ofFloat(symptomLayout, "translationX", leavePositionHorizontal - (int) symptomLayout.getX() - 80, 0)),
                        Glider.glide(Skill.BackEaseOut, 500, ObjectAnimator.ofFloat(pefLayout, "translationX", leavePositionHorizontal - (int) pefLayout.getX() - 80, 0))
                );
                opening.start();
                addUsageLayout.animate().translationYBy(-600).setDuration(300).start();
                LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false) {

                    @Override
                    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(Home.this.getApplicationContext()) {

                            //This returns the milliseconds it takes to
                            //scroll one pixel.
                            @Override
                            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // At 480 dpi this gives about 1.04 ms per pixel, so scrolling 480
                                // px takes about half a second.
                                return 500f / displayMetrics.densityDpi;
                            }
                        };

                        smoothScroller.setTargetPosition(position);
                        startSmoothScroll(smoothScroller);
                    }

                };
                usagesRecycler.setLayoutManager(layoutManager);
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(usagesRecycler.getContext(), R.anim.layout_animation_slide_from_bottom);
                usagesRecycler.setAdapter(journalAdapter);
                usagesRecycler.setLayoutAnimation(controller);
                // The zero delay puts the layout animation and scroll after this callback, once
                // the new adapter is set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        usagesRecycler.scheduleLayoutAnimation();
                        usagesRecycler.smoothScrollToPosition(remindersInRange.size());
                    }
                }, 0);

                addFogView.setOnClickListener(view -> {
                    fabMenu.collapse();
                });

                databaseMigrations.close();
            }
        });

        // Matches the page-0 highlight from the page callback, because the starting page is set
        // before that callback is registered.
        mainIcon.setColorFilter(ContextCompat.getColor(this, R.color.findair_blue_light));
        mainIcon.setScaleX(1);
        mainIcon.setScaleY(1);

        locationPrimaryView = findViewById(R.id.location);
        locationSecondaryView = findViewById(R.id.locationSecondary);
        primaryDeviceIcon = findViewById(R.id.connected_primary_device_icon);
        secondaryDeviceIcon = findViewById(R.id.connected_secondary_device_icon);
        addFab = findViewById(R.id.add_fab);
        FloatingActionButton addForTimeFab = findViewById(R.id.add_at_time_fab);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        analytics.logEvent("HomeActivity", bundle);
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        MainApplication applicationContext = ((MainApplication) getApplication());
        // Called here before onCreate registers the connection receiver, and before onResume may
        // start the service; without a service it does nothing.
        updateDeviceStatus();
        signIn.setOnClickListener(view -> Home.this.onSignInClick(view));

        boolean databaseReplaced = findairPrefs.getBoolean("databaseReplaced", false);
        boolean databaseReplacedDialogShowed = findairPrefs.getBoolean("databaseReplacedDialogShowed", false);
        // The synchronized-data notice is shown once; the shown flag is written right after the
        // dialog opens.
        if (databaseReplaced && !databaseReplacedDialogShowed) {
            new AlertDialogBuilder(this).setTitle(getString(R.string.data_synchronized)).setMessage(getString(R.string.data_synchronized_message)).setPositiveButton(android.R.string.ok, null).show();
            findairPrefs.edit().putBoolean("databaseReplacedDialogShowed", true).apply();
        }

        // Drugs are seeded before the profile loads, so the drug lookup in onProfileLoaded finds
        // them.
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        databaseMigrations.seedDrugs();
        databaseMigrations.normalizeCounterStates();
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        // Demo mode skips loading the profile and opens DemoOrLoginActivity with request 0.
        if (isDemo) {
            startActivityForResult(new Intent(this, DemoOrLoginActivity.class), 0);
        } else {
            applicationContext.getProfile(profile -> Home.this.onProfileLoaded(findairPrefs, applicationContext, profile));
        }
        if (usageAddedReceiver == null) {
            usageAddedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Home.this.showParameterAddedNotification(getString(R.string.usage_added));
                    Home.this.refreshAfterUsageAdded();
                }
            };
        }

        // Not exported, so only in-app broadcasts reach it; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, usageAddedReceiver, IntentFilters.counterChangedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        databaseMigrations.close();
        PremiumManager.getInstance(this.getApplicationContext()).loadPremium((x, y) -> onPremiumLoaded(x, y));

        addFab.setOnClickListener(view -> onAddRescueClick(findairPrefs, view));

        addForTimeFab.setOnClickListener(view -> onAddAtTimeClick(findairPrefs, view));

        addNoteFab.setOnClickListener(view -> Home.this.onAddNoteClick(findairPrefs, view));

        addPeakflowFab.setOnClickListener(view -> Home.this.onAddPeakflowClick(findairPrefs, view));

        addSymptomsFab.setOnClickListener(view -> Home.this.onAddSymptomsClick(findairPrefs, view));

        locationPrimaryView.setOnClickListener(view -> Home.this.onAddClick(findairPrefs, view));

        locationSecondaryView.setOnClickListener(view -> Home.this.onSecondaryLocationClick(findairPrefs, view));

        leftMenuButton.setOnClickListener(view -> Home.this.openSettings(view));

        if (findairPrefs.getBoolean("demo", false)) {
            fogLayout.setVisibility(View.GONE);
        }

        mainIcon.setOnClickListener(view -> Home.this.selectMainTab(view));
        bottleIcon.setOnClickListener(view -> Home.this.selectBottleTab(view));
        trendsIcon.setOnClickListener(view -> Home.this.selectTrendsTab(view));
        careIcon.setOnClickListener(view -> selectCareTab(view));
        // A limit of 3 with four pages keeps every page alive when away from it.
        viewPager.setOffscreenPageLimit(3);
        // Every icon is reset to tint, no background and 0.8 scale, then the selected one is
        // colored and set to full size. In demo mode the fog covers every page but the journal.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageSelected(int position) {
                trendsIcon.setColorFilter(ContextCompat.getColor(Home.this, R.color.icons_tint));
                mainIcon.setColorFilter(ContextCompat.getColor(Home.this, R.color.icons_tint));
                bottleIcon.setColorFilter(ContextCompat.getColor(Home.this, R.color.icons_tint));
                careIcon.setColorFilter(ContextCompat.getColor(Home.this, R.color.icons_tint));
                trendsIcon.setBackground(null);
                bottleIcon.setBackground(null);
                mainIcon.setBackground(null);
                careIcon.setBackground(null);
                trendsIcon.setScaleX(0.8f);
                trendsIcon.setScaleY(0.8f);
                bottleIcon.setScaleX(0.8f);
                bottleIcon.setScaleY(0.8f);
                mainIcon.setScaleX(0.8f);
                mainIcon.setScaleY(0.8f);
                careIcon.setScaleX(0.8f);
                careIcon.setScaleY(0.8f);
                switch (position) {
                    case 0:
                        if (findairPrefs.getBoolean("demo", false)) {
                            fogLayout.setVisibility(View.GONE);
                        }
                        mainIcon.setColorFilter(ContextCompat.getColor(Home.this, R.color.findair_blue_light));
                        mainIcon.setScaleX(1);
                        mainIcon.setScaleY(1);
                        break;
                    case 1:
                        if (findairPrefs.getBoolean("demo", false)) {
                            fogLayout.setVisibility(View.VISIBLE);
                        }
                        bottleIcon.setColorFilter(ContextCompat.getColor(Home.this, R.color.findair_blue_light));
                        bottleIcon.setScaleX(1);
                        bottleIcon.setScaleY(1);
                        break;
                    case 2:
                        if (findairPrefs.getBoolean("demo", false)) {
                            fogLayout.setVisibility(View.VISIBLE);
                        }
                        trendsIcon.setColorFilter(ContextCompat.getColor(Home.this, R.color.findair_blue_light));
                        trendsIcon.setScaleX(1);
                        trendsIcon.setScaleY(1);
                        break;
                    case 3:
                        if (findairPrefs.getBoolean("demo", false)) {
                            fogLayout.setVisibility(View.VISIBLE);
                        }
                        careIcon.setColorFilter(ContextCompat.getColor(Home.this, R.color.findair_blue_light));
                        careIcon.setScaleX(1);
                        careIcon.setScaleY(1);
                        break;
                }

            }
        });

        viewPager.setCurrentItem(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge runs before super.onCreate, and the title feature is requested before
        // setContentView, as the window needs.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        // These must run before bindViews, which uses the fields they assign.
        initializeCutoutView();
        initializeBottomBar();
        initializeFAB();
        initializeButtonsLayout();
        initializeMainPager();
        initializeNotificationsLayout();
        initializeJournalView();
        bindViews();

        // The connection receiver is registered once for each connection filter; all registrations
        // are not exported.
        ContextCompat.registerReceiver(this, controlReceiver, IntentFilters.manualAddFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattConnectedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattDisconnectedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattConnectingFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattConnectedBlueFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattDisconnectedBlueFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattConnectingBlueFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattConnectedRedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattDisconnectedRedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionStateReceiver, IntentFilters.gattConnectingRedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        SharedPreferences sharedPreferences = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        SharedPreferences userSpecificSharedPreferences = getSharedPreferences(sharedPreferences.getString("userId", ""), MODE_PRIVATE);
        boolean primaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressBlue", null) != null || sharedPreferences.getString("deviceAddressNew", null) != null || sharedPreferences.getString("deviceAddress", null) != null;
        boolean secondaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressRed", null) != null;
        // The persisted force-close flag is honored only while some device address is stored.
        if (userSpecificSharedPreferences.getBoolean("showForceClose", false)) {
            if (primaryAddressPresent || secondaryAddressPresent) {
                forceCloseRequested = true;
                improperShutdownReported = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the window goes away; the three receivers registered in
        // onCreate and bindViews are then removed.
        dismissProgressDialog();
        unregisterReceiver(connectionStateReceiver);
        unregisterReceiver(controlReceiver);
        unregisterReceiver(usageAddedReceiver);
        super.onDestroy();
    }

    /**
     * Restores the secondary address into the service, decides manual or device mode, updates the
     * device area and banner, runs the tutorial or the download, checks reminder permissions and
     * refreshes the add button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication applicationContext = ((MainApplication) getApplication());
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        SharedPreferences userSpecificSharedPreferences = getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE);
        if (applicationContext.getService() != null) {
            // local bluetooth service exists
            if (applicationContext.getService().redAddress == null) {
                applicationContext.getService().redAddress = userSpecificSharedPreferences.getString("deviceAddressRed", null);
                if (applicationContext.getService().redAddress == null) {
                    applicationContext.getService().redAddress = findairPrefs.getString("deviceAddressRed", null);
                    if (applicationContext.getService().redAddress != null) {
                        userSpecificSharedPreferences.edit().putString("deviceAddressRed", applicationContext.getService().redAddress).apply();
                    }
                }
            }
        }
        // Any stored address, including the secondary one, means device mode; the service is
        // started only when not already running and is bound through MainApplication's connection.
        boolean primaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressBlue", null) != null || userSpecificSharedPreferences.getString("deviceAddressRed", null) != null || findairPrefs.getString("deviceAddressNew", null) != null || findairPrefs.getString("deviceAddress", null) != null;
        if (!primaryAddressPresent) {
            SharedPreferences.Editor e = findairPrefs.edit();
            e.putBoolean("manual", true);
            e.apply();
        } else {
            findairPrefs.edit().putBoolean("manual", false).apply();
            if (!AppUtils.isServiceRunning(this, MainService.class)) {
                Intent start = new Intent(this, MainService.class);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(start);
                } else {
                    startService(start);
                }
                this.bindService(start, applicationContext.getMainServiceConnection(), Context.BIND_AUTO_CREATE);
            }
        }
        // Recomputed without the secondary key, so from here on primary means only the blue, new
        // or legacy address.
        primaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressBlue", null) != null || findairPrefs.getString("deviceAddressNew", null) != null || findairPrefs.getString("deviceAddress", null) != null;
        boolean secondaryAddressPresent = userSpecificSharedPreferences.getString("deviceAddressRed", null) != null;
        if (findairPrefs.getBoolean("manual", false)) {
            fabMenu.setVisibility(View.VISIBLE);
            locationPrimaryView.setVisibility(View.INVISIBLE);
            locationSecondaryView.setVisibility(View.INVISIBLE);
            connectionNotificationLayout.setVisibility(View.GONE);
            // In manual mode a running service gets the stopForeground action through the same
            // start call.
            if (AppUtils.isServiceRunning(this, MainService.class)) {
                Intent start = new Intent(this, MainService.class);
                start.setAction("stopForeground");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(start);
                } else {
                    this.startService(start);
                }
            }
        } else {
            if (primaryAddressPresent) {
                locationPrimaryView.setVisibility(View.VISIBLE);
                IntentFilters.InhalerType primaryModel = Prefs.getPrimaryDeviceType(this);
                IntentFilters.InhalerColor primaryRaw = Prefs.getPrimaryDeviceVariant(this);
                int primaryDrawable = Prefs.getDeviceIcon(primaryModel, primaryRaw);
                primaryDeviceIcon.setImageResource(primaryDrawable);
            } else {
                locationPrimaryView.setVisibility(View.GONE);
            }
            if (secondaryAddressPresent) {
                locationSecondaryView.setVisibility(View.VISIBLE);
                IntentFilters.InhalerType secondaryModel = Prefs.getSecondaryDeviceType(this);
                IntentFilters.InhalerColor secondaryRaw = Prefs.getSecondaryDeviceVariant(this);
                int secondaryDrawable = Prefs.getDeviceIcon(secondaryModel, secondaryRaw);
                secondaryDeviceIcon.setImageResource(secondaryDrawable);
                locationPrimaryView.setTranslationX(0);
            } else {
                // With only a primary device, its view is shifted 28 px.
                locationPrimaryView.setTranslationX(28);
                locationSecondaryView.setVisibility(View.GONE);
            }
        }
        if (applicationContext.getService() != null) {
            // local bluetooth service exists
            Integer primaryStatus = null, secondaryStatus = null;
            // Here any state other than 1 or 2, including null, turns the dot red and shows the
            // no-connection banner.
            if (primaryAddressPresent) {
                primaryStatus = applicationContext.getService().primaryState;
            }
            if (secondaryAddressPresent) {
                secondaryStatus = applicationContext.getService().redState;
            }

            if (primaryAddressPresent) {
                if (Objects.equals(primaryStatus, 1)) {
                    primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_orange));
                    if (Objects.equals(secondaryStatus, 0)) {
                        showNoConnectionNotification();
                    } else {
                        showConnectingNotification();
                    }
                } else if (Objects.equals(primaryStatus, 2)) {
                    // green icon
                    primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_green));
                    if (Objects.equals(secondaryStatus, 0)) {
                        showNoConnectionNotification();
                    } else if (Objects.equals(secondaryStatus, 1)) {
                        showConnectingNotification();
                    } else {
                        connectionNotificationLayout.setVisibility(View.GONE);
                    }
                } else {
                    // red icon
                    primaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_red));
                    showNoConnectionNotification();
                }
            }
            if (secondaryAddressPresent) {
                if (Objects.equals(secondaryStatus, 1)) {
                    secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_orange));
                    if (Objects.equals(primaryStatus, 0)) {
                        showNoConnectionNotification();
                    } else {
                        showConnectingNotification();
                    }
                } else if (Objects.equals(secondaryStatus, 2)) {
                    // green icon
                    secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_green));
                    if (Objects.equals(primaryStatus, 0)) {
                        showNoConnectionNotification();
                    } else if (Objects.equals(primaryStatus, 1)) {
                        showConnectingNotification();
                    } else {
                        connectionNotificationLayout.setVisibility(View.GONE);
                    }
                } else {
                    // red icon
                    secondaryStatusIcon.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.oval_findair_red));
                    showNoConnectionNotification();
                }
            }

            // Battery optimization with a configured device raises the force-close state, which
            // shows the device-issues banner when no other banner is visible.
            if (primaryAddressPresent || secondaryAddressPresent) {
                if (isBatteryOptimized()) {
                    forceCloseRequested = true;
                }
            }
            if (connectionNotificationLayout.getVisibility() == View.GONE && forceCloseRequested) {
                showDeviceIssuesNotification();
            }
        }

        boolean areFullScreenRemindersActive = false;
        boolean isDemo = findairPrefs.getBoolean("demo", false);
        if (!isDemo) {
            boolean isOnTutorial = findairPrefs.getBoolean("tutorial", true);
            // While the tutorial flag is true, each resume restarts it at step 0 after removing
            // the old overlay.
            if (isOnTutorial) {
                if (tutorialShowcase != null) {
                    ((ViewGroup) tutorialShowcase.getParent()).removeView(tutorialShowcase);
                    tutorialShowcase = null;
                }
                this.showTutorialStep(0);
            } else {
                // Past the tutorial, reminder alarms are cancelled and the download is tried on
                // every resume; the download's own flag keeps it from repeating.
                this.cancelAlarms();
                this.downloadHistoricalPuffs();
            }
        }

        boolean areNonSilentRemindersActive = false;
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        for (ReminderDO reminder : databaseMigrations.getAllReminders()) {
            if (reminder.isSilent() == false) {
                areNonSilentRemindersActive = true;
            }
            if (reminder.isFullScreen()) {
                areFullScreenRemindersActive = true;
            }
        }
        databaseMigrations.close();

        // Same check as onHistoryLoaded, so both may show the dialog during one session.
        if ((areFullScreenRemindersActive || areNonSilentRemindersActive) && (hasNotificationPermission() == false || canShowFullScreenReminders() == false || canScheduleAlarms() == false)) {
            showReminderPermissionDialog(areNonSilentRemindersActive, areFullScreenRemindersActive);
        }

        applicationContext.getProfile(profile -> Home.this.updateDrugDisplay(profile));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of -5 from any request leads to login; the data's register_route extra
        // chooses the register path.
        if (resultCode == -5) {
            boolean isRegisterRoute = data.getBooleanExtra("register_route", false);
            startLogin(isRegisterRoute);
        } else if (requestCode == 99 && resultCode == RESULT_CANCELED) {
            showProfileNotFilledDialog();
            SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
            saveDefaultProfile(findairPrefs);
        } else if ((requestCode == 0 || requestCode == 99) && resultCode == Home.reloadRequestCode) {
            viewPager.setCurrentItem(1, true);
        }
    }

    public void downloadHistoricalPuffs() {
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        // The flag defaults to true and is cleared only in onHistoryLoaded, once the whole chain
        // has finished. While a download's dialog is up, a resume starts no second one.
        boolean shouldShowSync = findairPrefs.getBoolean("get_puffs_from_server", true);
        if (shouldShowSync && progressDialog == null) {
            // The bar is shared by both download stages, each reporting 0..1 progress that is
            // scaled to 0..100.
            ProgressBar puffSendProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            puffSendProgress.setIndeterminate(false);
            puffSendProgress.setProgress(0);
            puffSendProgress.setMax(100);

            // The dialog cannot be cancelled, so it stays until onHistoryLoaded dismisses it.
            progressDialog = new AlertDialogBuilder(this).setCancelable(false).setTitle(R.string.downloading_historical_data).setMessage(R.string.downloading_historical_data_message).setView(puffSendProgress).create();
            progressDialog.show();

            MainApplication applicationContext = ((MainApplication) getApplication());
            DataSyncManager dataSyncManager = DataSyncManager.getInstance(applicationContext);
            dataSyncManager.fetchPuffsFromCloud(
                    puffs -> syncHistoryAndLoad(applicationContext, dataSyncManager, findairPrefs, puffSendProgress, puffs),
                    progress -> updateHistoryProgress(puffSendProgress, progress)
            );
        }
    }

    public void startLogin(boolean isRegisterRoute) {
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        // The demo flag is cleared while Login still gets a demo extra of true and the register
        // choice; Home then finishes.
        findairPrefs.edit().putBoolean("demo", false).apply();
        Intent startLogin = new Intent(Home.this, Login.class);
        startLogin.putExtra("demo", true);
        startLogin.putExtra("register_route", isRegisterRoute);
        startActivity(startLogin);
        Home.this.finish();
    }

    public void showParameterAddedNotification(String txt) {
        // The absolute value also suppresses the banner if the clock moved back to within 500 ms
        // of the last connect.
        if (Math.abs(System.currentTimeMillis() - lastMessageTime) < 500) return;
        // Removing the pending hide lets a new banner restart the 3 s timer; banners at 0 s and 2
        // s hide at 5 s.
        handler.removeCallbacksAndMessages(null);
        parameterAddedText.setText(txt);
        parameterAddedText.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> hideParameterNotification(), 3000);
    }

    @Override
    protected void onStop() {
        // Collapsing without animation means the menu is closed when the activity comes back.
        fabMenu.collapseImmediately();
        super.onStop();
    }

    public void handleReminderAction(Context context, ReminderDO reminder, boolean isTaken, boolean isInPlannedMode) {
        // The task is filled field by field before execute; reminderTime is the reminder's date
        // rounded to whole milliseconds.
        Alarm.PuffSaveTask task = new Alarm.PuffSaveTask();
        task.context = context;
        task.manualAdd = isInPlannedMode;
        task.reminderTime = new Date(Math.round(reminder.getDate())).getTime();
        task.reminderId = reminder.getReminderId();
        task.taken = isTaken;
        task.execute();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(Math.round(reminder.getDate())));
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        alarmCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        alarmCal.set(Calendar.SECOND, 0);
        alarmCal.set(Calendar.MILLISECOND, 0);
        // The next alarm has zero seconds and milliseconds and moves one day ahead. Only hour
        // and minute come from the reminder. For example, a reminder at 08:30 handled at 21:10:42
        // schedules 08:30:00 tomorrow.
        alarmCal.add(Calendar.DATE, 1);
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        ((MainApplication) context.getApplicationContext()).scheduleAlarmClock(databaseMigrations.findReminder(reminder.getReminderId()), alarmCal.getTimeInMillis());
        databaseMigrations.close();
        // The notification id is the reminder time as "HHmm", then the drug id, then the rounded
        // dosage, joined as text and parsed. For example 08:30, drug 12 and dosage 2 give
        // "0830122", which is 830122. A concatenation longer than the int range, such as
        // "23591234567", is truncated to int, as in AlarmReceiver. cancel only reaches a
        // notification posted under exactly this id.
        int id = (int) Long.parseLong((new SimpleDateFormat("HHmm", Locale.getDefault())).format(new Date(Math.round(reminder.getDate()))) + reminder.getDrugId() + Math.round(reminder.getDosage()));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
        // Both come from MainApplication and may be null; each is stopped only when present.
        Ringtone ringtone = ((MainApplication) context.getApplicationContext()).getRingtone();
        Vibrator vibrator = ((MainApplication) context.getApplicationContext()).getVibrator();
        {
            if (ringtone != null) ringtone.stop();
            if (vibrator != null) vibrator.cancel();
        }
    }
}
