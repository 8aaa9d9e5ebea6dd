/*
 * Shows a reminders setup screen listing the permission rows (notifications, full-screen intent,
 * exact alarms) that still need the user's action, chosen from two boolean intent extras and the
 * running API level. onCreate reads the extras, creates a PermissionsViewModel, then setupViews
 * attaches click handlers and shows each row only when its API range matches, a reminder kind that
 * needs it is active, and the view model reports the permission missing. onResume re-reads the
 * view model each time the screen comes back, for example from a system settings page, turning
 * each row button into a green done state or an underlined set-now state and enabling the finish
 * button.
 */
package eu.soltavia.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import app.form.AlertDialogBuilder;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.PermissionsViewModel;
import eu.soltavia.utils.ViewUtils;

public class RemindersSetupActivity extends AppCompatActivity {
    /**
     * registerForActivityResult has to be called before the activity reaches STARTED; as a field
     * initializer it runs at construction, ahead of onCreate.
     */
    private final ActivityResultLauncher<String> permissionRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onNotificationPermissionResult);
    /**
     * Both flags are filled from intent extras in onCreate and default to false; with both false
     * no permission row is shown.
     */
    private boolean nonSilentRemindersActive = false;
    private boolean fullScreenRemindersActive = false;
    private PermissionsViewModel viewModel;
    private FindAirButton finishButton;
    private TextView notificationsPermissionButton;
    private TextView fullScreenIntentPermissionButton;
    private TextView alarmsPermissionButton;

    /**
     * A granted result needs no work here because onResume refreshes the button. On a denial, an
     * API level below 33 or a pending rationale leads to the ask-again dialog, and any other case
     * leads to the dialog that points to the app settings page.
     */
    private void onNotificationPermissionResult(Boolean hasPermission) {
        if (!hasPermission) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                showNotificationsRefusedDialog();
            else
                showNotificationsSettingsDialog();
        }
    }

    /**
     * Both the back arrow and the finish button go through the back dispatcher, so any registered
     * back callback still runs before the activity closes.
     */
    private void onLeftButtonClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onFinishButtonClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * This listener is only attached on API 33 and later, where POST_NOTIFICATIONS is a runtime
     * permission; the request is skipped if it is already granted.
     */
    private void onNotificationsPermissionClick(View v) {
        if (!viewModel.hasNotificationPermission())
            permissionRequestLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Opens this app's full-screen intent page, picked by the package: URI; the page returns no
     * result, so onResume shows any change when the user comes back.
     */
    private void onFullScreenIntentPermissionClick(View v) {
        if (!viewModel.canUseFullScreenIntent()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * Same pattern for exact alarms; this listener is only attached on API 31 and 32.
     */
    private void onAlarmsPermissionClick(View v) {
        if (!viewModel.canScheduleExactAlarms()) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * Positive button of the settings dialog: it opens the app details page, then closes the
     * dialog.
     */
    private void onOpenSettingsClick(AlertDialogBuilder builder) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        builder.dismiss();
    }

    /**
     * On levels below 33 nothing is launched and the dialog just closes.
     */
    private void onAskAgainClick(AlertDialogBuilder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissionRequestLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        builder.dismiss();
    }

    /**
     * Reads viewModel and both reminder flags, so it must run after onCreate has set them.
     */
    private void setupViews() {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onLeftButtonClick);
        // With edge-to-edge drawing the bar would sit under the status bar, so its top margin is
        // set to the status bar height; the insets are returned so they still reach other
        // listeners.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets insets1 = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.topMargin = insets1.top;
                v.setLayoutParams(layoutParams);
                return insets;
            }
        });

        finishButton = findViewById(R.id.finish_button);
        // Bottom margin is the system bar inset plus 16dp in pixels, e.g. a 48px bar gives 48 plus
        // that value, keeping the button above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(finishButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets insets1 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                lp.bottomMargin = insets1.bottom + ViewUtils.dpToPx(RemindersSetupActivity.this, 16);
                v.setLayoutParams(lp);
                return insets;
            }
        });
        finishButton.setOnClickListener(this::onFinishButtonClick);

        LinearLayout notificationsPermissionLayout = findViewById(R.id.notifications_permission_layout);
        LinearLayout fullScreenPermissionLayout = findViewById(R.id.full_screen_intent_permission_layout);
        LinearLayout alarmsPermissionLayout = findViewById(R.id.alarms_permission_layout);

        notificationsPermissionButton = findViewById(R.id.notifications_permission_button);
        fullScreenIntentPermissionButton = findViewById(R.id.full_screen_intent_permission_button);
        alarmsPermissionButton = findViewById(R.id.alarms_permission_button);

        // Each button gets a listener only on the API levels where its request or settings page
        // applies; on other levels the buttons have no click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notificationsPermissionButton.setOnClickListener(this::onNotificationsPermissionClick);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            fullScreenIntentPermissionButton.setOnClickListener(this::onFullScreenIntentPermissionClick);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
            alarmsPermissionButton.setOnClickListener(this::onAlarmsPermissionClick);

        // Example: on API 34 with non-silent reminders on, full-screen off and notifications
        // denied, this row shows and the full-screen row below stays hidden. Each shown row is
        // passed to requestPermission before hasRequiredPermissions is asked at the end.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && (nonSilentRemindersActive || fullScreenRemindersActive)
                && !viewModel.hasNotificationPermission()) {
            viewModel.requestPermission(PermissionsViewModel.RequiredPermission.NOTIFICATIONS_PERMISSION);
            notificationsPermissionLayout.setVisibility(View.VISIBLE);
        }
        else {
            notificationsPermissionLayout.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && fullScreenRemindersActive && !viewModel.canUseFullScreenIntent()) {
            viewModel.requestPermission(PermissionsViewModel.RequiredPermission.FULL_SCREEN_INTENT_PERMISSION);
            fullScreenPermissionLayout.setVisibility(View.VISIBLE);
        }
        else {
            fullScreenPermissionLayout.setVisibility(View.GONE);
        }

        // Exact alarm row only for API 31 to 32 and only when some reminder kind is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && (nonSilentRemindersActive || fullScreenRemindersActive) && !viewModel.canScheduleExactAlarms()) {
            viewModel.requestPermission(PermissionsViewModel.RequiredPermission.ALARMS_PERMISSION);
            alarmsPermissionLayout.setVisibility(View.VISIBLE);
        }
        else {
            alarmsPermissionLayout.setVisibility(View.GONE);
        }

        // The text is only ever made visible here; otherwise it keeps the visibility set in the
        // layout.
        if (viewModel.hasRequiredPermissions())
            findViewById(R.id.no_issues_detected_text).setVisibility(View.VISIBLE);
    }

    /**
     * Marks a row as granted: green text, not clickable, leading tick. setBounds is needed because
     * setCompoundDrawablesRelative uses the drawable's current bounds instead of its intrinsic
     * size.
     */
    private void setDoneButtonState(TextView permissionButton) {
        String text = getString(R.string.done);
        permissionButton.setText(text);
        permissionButton.setClickable(false);
        permissionButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_green, getTheme()));
        Drawable tickDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tick_bold, getTheme());
        if (tickDrawable != null) {
            tickDrawable.setBounds(0, 0, tickDrawable.getIntrinsicWidth(), tickDrawable.getIntrinsicHeight());
            permissionButton.setCompoundDrawablesRelative(tickDrawable, null, null, null);
        }
    }

    /**
     * Restores the actionable look: whole text underlined, blue, tick removed and clickable again,
     * so a permission revoked after being granted can be set once more.
     */
    private void setSetNowButtonState(TextView permissionButton) {
        String text = getString(R.string.set_now);
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        permissionButton.setText(content);
        permissionButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_blue_light, getTheme()));
        permissionButton.setCompoundDrawablesRelative(null, null, null, null);
        permissionButton.setClickable(true);
    }

    /**
     * Shown when a further system prompt is not offered, so the user is sent to the app settings
     * page instead.
     */
    private void showNotificationsSettingsDialog() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.allow_notifications)
                .setMessage(R.string.to_display_reminders_app_needs_notifications_permission_go_to_settings)
                .setNegativeButton(R.string.skip, null)
                .setPositiveButton(R.string.go_to_settings, this::onOpenSettingsClick)
                .show();
    }

    /**
     * Shown after a denial while asking again is still offered.
     */
    private void showNotificationsRefusedDialog() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.notifications_permission_refused)
                .setMessage(R.string.to_display_reminders_app_needs_notifications_permission_click_ask_again)
                .setNegativeButton(R.string.skip, null)
                .setPositiveButton(R.string.ask_again, this::onAskAgainClick)
                .show();
    }

    /**
     * EdgeToEdge is enabled before super.onCreate, and the no-title feature is requested before
     * setContentView, since window features cannot be requested once content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reminders_setup);

        nonSilentRemindersActive = getIntent().getBooleanExtra("eu.soltavia.areNonSilentRemindersActiveExtra", false);
        fullScreenRemindersActive = getIntent().getBooleanExtra("eu.soltavia.areFullScreenRemindersActiveExtra", false);
        // The factory's create builds a new instance directly instead of going through a
        // ViewModelProvider bound to this activity, so the object is not kept across recreation.
        viewModel = new ViewModelProvider.AndroidViewModelFactory(getApplication()).create(PermissionsViewModel.class);
        setupViews();
    }

    /**
     * Runs on first display and after returning from the permission prompt or a settings page, so
     * the buttons follow the current grants; all three buttons are updated, including those in
     * hidden rows.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (viewModel.hasNotificationPermission())
            setDoneButtonState(notificationsPermissionButton);
        else
            setSetNowButtonState(notificationsPermissionButton);

        if (viewModel.canUseFullScreenIntent())
            setDoneButtonState(fullScreenIntentPermissionButton);
        else
            setSetNowButtonState(fullScreenIntentPermissionButton);

        if (viewModel.canScheduleExactAlarms())
            setDoneButtonState(alarmsPermissionButton);
        else
            setSetNowButtonState(alarmsPermissionButton);

        // The finish button stays disabled until the view model's hasRequiredPermissions check
        // passes.
        finishButton.setEnabled(viewModel.hasRequiredPermissions());
    }
}
