/*
 * Drives the settings screen: onCreate binds the layout views to click handlers, and each resume
 * reloads the profile through the application, which fills the user fields and then fetches
 * premium status to decide whether the guardian row shows. Handlers log a "btn_settings" analytics
 * event, toggle sections, open other screens, or finish with a result code the calling screen
 * reads: Home.reloadRequestCode to go connect a device, -5 after logout, RESULT_OK on back. Device
 * addresses live both in the shared "findairPrefs" file and in a per-user file named after the
 * stored userId, and logout clears the per-user state before that id is erased. Demo mode, a flag
 * in the shared file, hides or shortens several of these flows.
 */
package eu.soltavia.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.entities.ApiError;
import eu.soltavia.entities.premium.Premium;
import eu.soltavia.services.MainService;
import eu.soltavia.utils.Prefs;
import eu.soltavia.utils.TextCallback;
import eu.soltavia.utils.ViewUtils;

import app.form.AlertDialogBuilder;
import app.form.FormInputField;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.DatabaseMigrations;
import app.data.PremiumManager;

public class Settings extends AppCompatActivity {

    /**
     * Application object set in onCreate; it supplies the profile, the running service and the
     * reminder intents.
     */
    MainApplication app;
    FindAirNavigationBar navigationBar;
    /**
     * Last premium status handed over by PremiumManager; null until that fetch answers.
     */
    Premium premium;
    FirebaseAnalytics analytics;
    /**
     * Profile from the last showProfile call; it stays null until the first load answers, and the
     * guardian and connect handlers read it.
     */
    ProfilesDO profile;
    LinearLayout userSettingsLayout;
    LinearLayout userFieldsLayout;
    LinearLayout deviceFieldsLayout;
    LinearLayout connectLayout;
    LinearLayout guardianLayout;
    TextView nameView;
    TextView birthdateView;
    TextView mailView;
    TextView allergensView;
    TextView privacyPolicyView;
    TextView deviceView;
    TextView runInBackgroundView;
    /**
     * Counts taps on the navigation bar title toward the debug screen; it runs from 0 to 4 and
     * then wraps back to 0.
     */
    int clickCount = 0;

    /**
     * Called from both onCreate and onResume, so the profile views are filled again each time the
     * screen returns, for example after the survey.
     */
    private void refreshProfile() {
        app.getProfile(this::showProfile);
    }

    /**
     * Each reminder has three alarm PendingIntents, all rebuilt from the reminder and its date
     * rounded to a long, so AlarmManager can match and cancel each of them.
     */
    private void cancelReminders() {
        DatabaseMigrations database = new DatabaseMigrations();
        List<ReminderDO> reminders = database.getAllReminders();
        if (reminders.isEmpty() == false) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            for (ReminderDO reminder : reminders) {
                alarmManager.cancel(app.getReminderBroadcastIntent(reminder, Math.round(reminder.getDate())));
                alarmManager.cancel(app.getAlarmPendingIntent(reminder, Math.round(reminder.getDate())));
                alarmManager.cancel(app.getReminderPendingIntent(reminder, Math.round(reminder.getDate())));
            }
        }
        // The database is closed whether or not any reminders were found.
        database.close();
    }

    /**
     * Shown by onConnectClicked when there is no device drug and no reminders; confirming still
     * sends the user back to Home with the reload code.
     */
    private void showAddMedicationDialog() {
        new AlertDialogBuilder(this)
                .setTitle(getString(R.string.add_medication_before_connecting_to_device))
                .setMessage(getString(R.string.add_medication_before_connecting_to_device_description))
                .setPositiveButton(R.string.add_now, dialog -> onAddMedicationConfirmed(dialog))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The callback receives null when the user confirms; cancel only closes the dialog.
     */
    private void showLogoutDialog(TextCallback onComplete) {
        Bundle bundle = new Bundle();
        bundle.putString("setting", "log_out");
        analytics.logEvent("btn_settings", bundle);
        new AlertDialogBuilder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.sure_to_logout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.logout, dialog -> confirmLogout(onComplete, dialog))
                .show();
    }

    /**
     * Title and message depend only on profileChanged, which onActivityResult derives from the
     * survey's result code.
     */
    private void showProfileChangedDialog(TextCallback openMain, boolean profileChanged) {
        new AlertDialogBuilder(this)
                .setTitle(profileChanged ? R.string.profile_changed : R.string.profile_not_changed)
                .setMessage(profileChanged ? R.string.profile_changed_message : R.string.profile_not_changed_message)
                .setPositiveButton(android.R.string.ok, dialog -> confirmProfileChange(openMain, dialog))
                .show();
    }

    private void clearLocalData() {
        DatabaseMigrations database = new DatabaseMigrations();
        database.deleteAll();
        database.close();
    }

    /**
     * Device data is split: the per-user prefs, found through the userId in the shared file, hold
     * each address with its drug (reset to -1), type and variant, while the shared file keeps its
     * own copy of the address. The blue and red slots are cleared independently, and only a slot
     * whose per-user address is set touches the service.
     */
    private void clearDeviceAddresses() {
        SharedPreferences globalPrefs = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        SharedPreferences prefs = getSharedPreferences(globalPrefs.getString("userId", ""), Context.MODE_PRIVATE);
        if (prefs.getString("deviceAddressBlue", null) != null) {
            app.getService().markDeviceDisconnected(Prefs.getBlueDeviceAddress(app));
            // The service's in-memory address is cleared along with the stored one, so memory and
            // prefs agree after this slot is emptied.
            app.getService().primaryAddress = null;
            prefs.edit()
                    .putString("deviceAddressBlue", null)
                    .putInt("drug", -1)
                    .putString("deviceTypePrimary", null)
                    .putString("deviceVariantPrimary", null)
                    .apply();
            globalPrefs.edit().putString("deviceAddressBlue", null).apply();
        }
        if (prefs.getString("deviceAddressRed", null) != null) {
            app.getService().markDeviceDisconnected(Prefs.getRedDeviceAddress(app));
            app.getService().redAddress = null;
            prefs.edit()
                    .putString("deviceAddressRed", null)
                    .putInt("drugRed", -1)
                    .putString("deviceTypeSecondary", null)
                    .putString("deviceVariantSecondary", null)
                    .apply();
            globalPrefs.edit().putString("deviceAddressRed", null).apply();
        }
    }

    /**
     * Relies on profile already being loaded by showProfile; a drug value of -1 means no device,
     * and any stored reminder also counts.
     */
    private boolean hasDeviceOrReminders() {
        boolean hasDevice = profile.getActualDrug() != -1;
        DatabaseMigrations database = new DatabaseMigrations();
        boolean hasReminders = database.getAllReminders().isEmpty() == false;
        database.close();
        return hasDevice || hasReminders;
    }

    /**
     * Builds a comma list of the selected triggers: each flag equal to 1 adds its localized label
     * plus ", ". For example, with stress and dust set the text is the stress label, ", ", the
     * dust label, ", ", and the last two characters are cut so only the separator between them
     * remains. No flags, or a null profile, give an empty string.
     */
    private String buildAllergenSummary(ProfilesDO profile) {
        String result = "";
        if (profile == null)
            return result;
        if (profile.getStress() == 1) {
            result += getResources().getString(R.string.stress);
            result += ", ";
        }
        if (profile.getActivities() == 1) {
            result += getResources().getString(R.string.activities);
            result += ", ";
        }
        if (profile.getAnimals() == 1) {
            result += getResources().getString(R.string.animals);
            result += ", ";
        }
        if (profile.getGrass() == 1) {
            result += getResources().getString(R.string.grass);
            result += ", ";
        }
        if (profile.getMold() == 1) {
            result += getResources().getString(R.string.mold);
            result += ", ";
        }
        if (profile.getPollution() == 1) {
            result += getResources().getString(R.string.pollution);
            result += ", ";
        }
        if (profile.getSmoke() == 1) {
            result += getResources().getString(R.string.smoke);
            result += ", ";
        }
        if (profile.getTree() == 1) {
            result += getResources().getString(R.string.tree);
            result += ", ";
        }
        if (profile.getDust() == 1) {
            result += getResources().getString(R.string.dust);
            result += ", ";
        }
        // The last three flags may be unset, so they are null-checked first and an unset value
        // counts as not selected. Two labels have line breaks replaced with spaces so the summary
        // stays on one line.
        if (profile.getFoodAllergy() != null && profile.getFoodAllergy() == 1) {
            result += getResources().getString(R.string.food_alergy).replace("\n", " ");
            result += ", ";
        }
        if (profile.getPerfume() != null && profile.getPerfume() == 1) {
            result += getResources().getString(R.string.perfumes);
            result += ", ";
        }
        if (profile.getTemperature() != null && profile.getTemperature() == 1) {
            result += getResources().getString(R.string.temperature_humidity).replace("\n", " ");
            result += ", ";
        }
        // drop the trailing ", "
        if (result.length() > 0)
            result = result.substring(0, result.length() - 2);
        return result;
    }

    /**
     * The guardian row only becomes visible here, when a premium object with a non-null isActive
     * value arrives; the error argument is not read.
     */
    private void onPremiumLoaded(Premium premium, ApiError error) {
        this.premium = premium;
        if (premium != null && premium.isActive() != null)
            guardianLayout.setVisibility(View.VISIBLE);
    }

    private void openTerms(View view) {
        Intent intent = new Intent(Settings.this, Terms.class);
        // REORDER_TO_FRONT brings an existing Terms instance forward instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openSupport(SharedPreferences globalPrefs, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("setting", "support_chat");
        analytics.logEvent("btn_settings", bundle);
        // Demo users get an e-mail chooser instead of the in-app support screen.
        boolean demo = globalPrefs.getBoolean("demo", false);
        if (demo) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:office@breathly.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Breathly App");
            startActivity(Intent.createChooser(intent, "Breathly App Contact"));
        } else {
            Intent intent = new Intent(Settings.this, Support.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    private void openProfileSurvey(View view) {
        Intent intent = new Intent(Settings.this, ProfileSurvey.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 100 is what onActivityResult checks before showing the profile-changed
        // dialog.
        startActivityForResult(intent, 100);
    }

    /**
     * With a device drug or reminders, the screen finishes with Home.reloadRequestCode and leaves
     * Home to react; otherwise the user is first asked to add medication.
     */
    private void onConnectClicked(View view) {
        if (hasDeviceOrReminders() == false) {
            showAddMedicationDialog();
        } else {
            setResult(Home.reloadRequestCode);
            finish();
        }
    }

    private void openAsthmaTest(View v) {
        Intent intent = new Intent(Settings.this, ACTSurvey.class);
        startActivity(intent);
    }

    private void onLeftButtonClicked(View view) {
        // Goes through the dispatcher so the back callback registered in onCreate sets RESULT_OK
        // before finishing.
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Callback passed to the profile-changed dialog when nothing needs to happen after it closes.
     */
    private static void noOp(String text) {
    }

    /**
     * Runs after the logout dialog is confirmed. The order matters: device slots are cleared while
     * userId still points at the per-user prefs, and the premium entry is wiped in that same file
     * before userId is set to null.
     */
    private void logOutAndClear(SharedPreferences globalPrefs, String text) {
        clearDeviceAddresses();
        String id = null;
        // Prefers the cached identity id and falls back to the stored userId to locate the
        // per-user prefs file.
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null)
            id = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        else
            id = globalPrefs.getString("userId", null);
        getSharedPreferences(id, Context.MODE_PRIVATE).edit().putString("premium", null).apply();
        globalPrefs.edit()
                .putString("userId", null)
                .putString("fcm_token", null)
                .putBoolean("get_puffs_from_server", true)
                .apply();
        AWSMobileClient.defaultMobileClient().getIdentityManager().signOut();
        // Reminders are read from the database to cancel their alarms, so this must run before
        // clearLocalData deletes them.
        cancelReminders();
        clearLocalData();
        // -5 is the result code the caller receives after logout; the application's saved profile
        // is then cleared.
        setResult(-5, new Intent());
        app.saveProfile(null);
        finish();
    }

    private void onLogoutClicked(SharedPreferences globalPrefs, View view) {
        boolean demo = globalPrefs.getBoolean("demo", false);
        // Demo logout skips the dialog and the device and premium cleanup, clears userId and
        // fcm_token, and leaves demo mode.
        if (demo) {
            globalPrefs.edit().putString("userId", null).apply();
            globalPrefs.edit().putString("fcm_token", null).apply();
            globalPrefs.edit().putBoolean("demo", false).apply();
            AWSMobileClient.defaultMobileClient().getIdentityManager().signOut();
            cancelReminders();
            clearLocalData();
            setResult(-5, new Intent());
            app.saveProfile(null);
            finish();
        } else {
            showLogoutDialog(text -> logOutAndClear(globalPrefs, text));
        }
    }

    /**
     * Dismisses first, then hands null to the callback; the logout callback ignores that text.
     */
    private void confirmLogout(TextCallback onComplete, AlertDialogBuilder alert) {
        alert.dismiss();
        onComplete.onText(null);
    }

    private void openAsthmaReports(View v) {
        Intent intent = new Intent(Settings.this, AsthmaAiReportsActivity.class);
        startActivity(intent);
    }

    private void saveGuardianNumber(FormInputField textInput, AlertDialogBuilder alert) {
        // Accepts a plus sign followed by three or more digits and nothing else: "+48123" passes,
        // while "48123" and "+12" fail. An empty field is accepted too and stored as the empty
        // string.
        Pattern pattern = Pattern.compile("^\\+\\d{3,}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(textInput.getText().toString());
        if (textInput.getText().toString().isEmpty() || matcher.matches()) {
            profile.setGuardianNumber(textInput.getText().toString());
            // The profile is saved and alert.dismiss runs only on valid input; otherwise the field
            // shows the error and a toast repeats it.
            app.saveProfile(profile);
            alert.dismiss();
        } else {
            textInput.setError(getString(R.string.wrong_phone_number));
            Toast.makeText(Settings.this, R.string.wrong_phone_number, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a phone-number input prefilled with the current guardian number; saveGuardianNumber
     * checks it when OK is pressed. Needs profile to be loaded already.
     */
    private void editGuardianNumber(View v) {
        FormInputField textInput = new FormInputField(this);
        textInput.setInputType(InputType.TYPE_CLASS_PHONE);
        textInput.setHint("+48123456789");
        textInput.showClearIcon();
        if (profile.getGuardianNumber() != null) {
            textInput.setText(profile.getGuardianNumber());
        }
        new AlertDialogBuilder(this)
                .setTitle(getString(R.string.set_guardian))
                .setMessage(getString(R.string.set_guardian_message))
                .setNegativeButton(getString(android.R.string.cancel), null)
                .setView(textInput)
                .setPositiveButton(android.R.string.ok, alert -> saveGuardianNumber(textInput, alert))
                .show();
    }

    /**
     * Fills the user section from the loaded profile and keeps it for the other handlers. A null
     * profile leaves the views as they are, but premium status is fetched in either case.
     */
    private void showProfile(ProfilesDO profile) {
        if (profile != null) {
            this.profile = profile;
            try {
                nameView.setText(profile.getName());
                Double birthdate = profile.getBirthdate();
                if (birthdate != null) {
                    // The birthdate is a Double of milliseconds, so it is rounded to a long for
                    // Date and shown in the locale's short date format.
                    String date = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(Math.round(birthdate)));
                    birthdateView.setText(date);
                }
                SignInManager signInManager = SignInManager.getInstance(this);
                if (signInManager.getPreviouslySignedInProvider() != null)
                    mailView.setText(signInManager.getPreviouslySignedInProvider().getUserName());
                DatabaseMigrations database = new DatabaseMigrations();
                allergensView.setText(buildAllergenSummary(profile));
                // A summary longer than 10 characters switches the view to 12sp text.
                if (buildAllergenSummary(profile).length() > 10)
                    allergensView.setTextSize(12);
                database.close();
            } catch (NullPointerException e) {
            }
        }
        PremiumManager.getInstance(this).fetchPremium((premium, error) -> onPremiumLoaded(premium, error));
    }

    /**
     * Logs the tap, then lets the user pick which app sends the localized recommendation text.
     */
    private void shareApp(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("setting", "share_app");
        analytics.logEvent("btn_settings", bundle);
        String recommendation = getString(R.string.recommend_app);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject/Title");
        sendIntent.putExtra(Intent.EXTRA_TEXT, recommendation);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.choose_sharing_options)));
    }

    // the fifth tap on the title opens the debug screen
    private void onTitleClicked(View view) {

        // Taps one to four raise clickCount from 0 to 4; the fifth finds 4, resets it to 0 so
        // another five taps work again, and opens Debug.
        if (clickCount == 4) {
            clickCount = 0;
            Intent intent = new Intent(this, Debug.class);
            startActivity(intent);
        } else
            clickCount++;
    }

    private void openRunInBackground(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("setting", "run_in_background");
        analytics.logEvent("btn_settings", bundle);
        Intent intent = new Intent(Settings.this, RunAppInBackground.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Confirming the add-medication dialog ends settings with the same reload code as a direct
     * connect.
     */
    private void onAddMedicationConfirmed(AlertDialogBuilder alert) {
        alert.dismiss();
        setResult(Home.reloadRequestCode);
        finish();
    }

    /**
     * In demo mode the tap is logged, but the user fields are not toggled.
     */
    private void openUserSettings(SharedPreferences globalPrefs, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("setting", "user");
        analytics.logEvent("btn_settings", bundle);
        boolean demo = globalPrefs.getBoolean("demo", false);
        if (!demo)
            ViewUtils.toggleVisibility(userFieldsLayout);
    }

    private void openDeviceSettings(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("setting", "device");
        analytics.logEvent("btn_settings", bundle);
        ViewUtils.toggleVisibility(deviceFieldsLayout);
    }

    /**
     * Runs the callback before dismissing, the reverse of the order in confirmLogout.
     */
    private void confirmProfileChange(TextCallback openMain, AlertDialogBuilder alert) {
        openMain.onText(null);
        alert.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the survey means the profile changed; any other code shows the
        // not-changed dialog.
        if (requestCode == 100) {
            showProfileChangedDialog(Settings::noOp, resultCode == RESULT_OK);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate and the content view, so the insets
        // listeners below receive system bar sizes to pad with.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // The title feature is removed before setContentView, as Android requires for window
        // features.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Back always finishes with RESULT_OK and an empty Intent.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        setContentView(R.layout.activity_settings);
        View bottomEdgeSpacer = findViewById(R.id.bottom_edge_spacer);
        // Pushes the bottom spacer above the system bars by using their bottom inset as its
        // margin; the insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(bottomEdgeSpacer, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = insets.bottom;
                v.setLayoutParams(mlp);
                return windowInsets;
            }
        });
        navigationBar = findViewById(R.id.navigation_bar);
        // Same idea at the top: the navigation bar's top margin equals the status bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = insets.top;
                v.setLayoutParams(mlp);
                return windowInsets;
            }
        });
        analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        nameView = findViewById(R.id.settings_name);
        birthdateView = findViewById(R.id.settings_birthdate);
        mailView = findViewById(R.id.settings_mail);
        userFieldsLayout = findViewById(R.id.user_fields);
        deviceView = findViewById(R.id.device);
        deviceFieldsLayout = findViewById(R.id.device_fields);
        privacyPolicyView = findViewById(R.id.privacy_policy);
        allergensView = findViewById(R.id.settings_allergens);
        connectLayout = findViewById(R.id.connect);
        runInBackgroundView = findViewById(R.id.runAppInBackground);
        userSettingsLayout = findViewById(R.id.userSettings);
        TextView contactView = findViewById(R.id.contact);
        TextView shareAppView = findViewById(R.id.share_app);
        TextView asthmaAiButton = findViewById(R.id.asthma_ai_button);
        LinearLayout asthmaAiFieldLayout = findViewById(R.id.asthma_ai_field);
        app = (MainApplication) getApplication();
        // Shared prefs file used for all users; the per-user file is named after its userId entry.
        SharedPreferences globalPrefs = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        privacyPolicyView.setOnClickListener(this::openTerms);
        contactView.setOnClickListener(v -> openSupport(globalPrefs, v));
        // The asthma reports entry appears only when a blue or red device address is stored.
        asthmaAiFieldLayout.setVisibility(
                Prefs.getBlueDeviceAddress(this).isEmpty() && Prefs.getRedDeviceAddress(this).isEmpty()
                        ? View.GONE : View.VISIBLE);
        asthmaAiButton.setOnClickListener(this::openAsthmaReports);
        guardianLayout = findViewById(R.id.guardian_view);
        guardianLayout.setOnClickListener(this::editGuardianNumber);
        shareAppView.setOnClickListener(this::shareApp);
        navigationBar.setTitleClickListener(this::onTitleClicked);
        runInBackgroundView.setOnClickListener(this::openRunInBackground);
        refreshProfile();
        boolean demo = globalPrefs.getBoolean("demo", false);
        // Demo mode hides device connection and forces manual mode with notifications off.
        if (demo) {
            connectLayout.setVisibility(View.GONE);
            globalPrefs.edit().putBoolean("notification", false).apply();
            globalPrefs.edit().putBoolean("manual", true).apply();
        }
        // On Android 8.0 and later, notification is set to true, so on those versions the demo
        // value written above is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            globalPrefs.edit().putBoolean("notification", true).apply();
        userSettingsLayout.setOnClickListener(v -> openUserSettings(globalPrefs, v));
        deviceView.setOnClickListener(this::openDeviceSettings);
        userFieldsLayout.setOnClickListener(this::openProfileSurvey);
        connectLayout.setOnClickListener(this::onConnectClicked);
        View asthmaTest = findViewById(R.id.asthma_test_button);
        asthmaTest.setOnClickListener(this::openAsthmaTest);
        navigationBar.setLeftButtonClickListener(this::onLeftButtonClicked);
        // The right navigation button is the logout entry.
        navigationBar.setRightButtonClickListener(v -> onLogoutClicked(globalPrefs, v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshProfile();
        SharedPreferences globalPrefs = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        // manual defaults to true, so unless it was stored as false, each resume sends MainService
        // an intent with the stopForeground action.
        boolean manual = globalPrefs.getBoolean("manual", true);
        if (manual) {
            Intent stopForeground = new Intent(this, MainService.class);
            stopForeground.setAction("stopForeground");
            startService(stopForeground);
        }
    }

}
