/*
 * Runs the screen for adding or editing a peak-flow measurement with a date and time. onCreate
 * reads the editing flag, builds the views, and then creates the view model from the
 * edited-measurement and event JSON extras. Observers on its date and measurement live data fill
 * the fields, and picker results are written back to the view model. The text watcher enables the
 * save button only for all-digit input. A save disables the button, and a failed result re-enables
 * it.
 */
package eu.soltavia.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.PeakflowViewModel;
import eu.soltavia.utils.ViewUtils;

import java.util.Calendar;
import java.util.Locale;

public class PEFActivity extends AppCompatActivity {
    private boolean isEditing = false;

    /**
     * Built directly with the factory's create rather than through ViewModelProvider, so each
     * onCreate gets a new instance and loads again.
     */
    private PeakflowViewModel pefViewModel;

    private TextView dateText;
    private TextView timeText;
    private FindAirButton addPefButton;
    private EditText pefEditText;

    /**
     * Only the date observer calls this; null is skipped. Time and date are formatted from the
     * same millisecond value in the default locale.
     */
    private void showDateTime(Calendar dt) {
        if (dt == null)
            return;

        timeText.setText(DateFormatProvider.getTimeFormat(this, Locale.getDefault()).format(dt.getTimeInMillis()));
        dateText.setText(DateFormatProvider.getDateFormat(Locale.getDefault()).format(dt.getTimeInMillis()));
    }

    /**
     * The parameter holds the measurement text. Setting it fires the text watcher, which then
     * validates the loaded value.
     */
    private void setPefText(String noteText) {
        if (noteText == null)
            return;

        pefEditText.setText(noteText);
    }

    /**
     * Uses the back dispatcher so that the bar's back button behaves like the system back action.
     */
    private void onBackClicked(View _v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onTimeSet(TimePicker view, int hour, int minute) {
        pefViewModel.setTime(hour, minute);
    }

    /**
     * getDate holds both the date and the time, so the picker starts from its hour and minute;
     * nothing opens before it has a value.
     */
    private void onTimeTextClicked(View _v) {
        Calendar dt = pefViewModel.getDate().getValue();
        if (dt == null)
            return;

        TimePickerDialog timePicker = new TimePickerDialog(this, R.style.TimePickerDialog,
                this::onTimeSet,
                dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
        timePicker.show();
    }

    private void onDateSet(DatePicker datePicker, int year, int month, int day) {
        pefViewModel.setDate(year, month, day);
    }

    /**
     * Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month passes through
     * unchanged.
     */
    private void onDateTextClicked(View _v ) {
        Calendar dt = pefViewModel.getDate().getValue();
        if (dt == null)
            return;

        DatePickerDialog datePicker = new DatePickerDialog(this, R.style.DatePickerDialog,
                this::onDateSet,
                dt.get(Calendar.YEAR), dt.get(Calendar.MONTH), dt.get(Calendar.DATE));
        // Dates after the current moment cannot be picked.
        datePicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        datePicker.show();
    }

    /**
     * Called back by saveMeasurement. Success leaves the screen; failure re-enables the button for
     * a retry.
     */
    private void onSaveResult(boolean success) {
        if (success) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            addPefButton.setEnabled(true);
        }
    }

    private void onSaveClicked(View _v) {
        addPefButton.setEnabled(false);
        // The raw text is passed on; only the text watcher checks its format.
        pefViewModel.saveMeasurement(pefEditText.getText().toString(), this::onSaveResult);
    }

    /**
     * Returns false so the touch is not consumed. A NullPointerException from hideKeyboard is
     * ignored.
     */
    private boolean hideKeyboardOnTouch(View view, MotionEvent _e) {
        try {
            AppUtils.hideKeyboard(this);
        } catch (NullPointerException ignored) { }

        return false;
    }

    private void setupViewModel() {
        // Intent extras that are absent arrive as null.
        pefViewModel = new PeakflowViewModel.Factory(getApplication(), isEditing,
                getIntent().getStringExtra("eu.soltavia.editedPEFJSONExtra"),
                getIntent().getStringExtra("eu.soltavia.editedPEFEventJSONExtra"))
                .create(PeakflowViewModel.class);

        final PEFActivity runningActivity = this;
        // Observers follow this activity's lifecycle.
        pefViewModel.getDate().observe(this,
                runningActivity::showDateTime);

        pefViewModel.getMeasurement().observe(this,
                runningActivity::setPefText);

        pefViewModel.load();
    }
    /**
     * Must run before setupViewModel, because the observers write into the fields assigned here.
     */
    private void setupViews() {
        setupTouchListeners(findViewById(R.id.root));

        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        final PEFActivity runningActivity = this;
        navigationBar.setLeftButtonClickListener(runningActivity::onBackClicked);

        // Keep the navigation bar below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                // The top margin equals the status-bar height; the insets are returned unconsumed.
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                mlp.topMargin = insets.top;
                view.setLayoutParams(mlp);

                return windowInsetsCompat;
            }
        });

        addPefButton = findViewById(R.id.add_pef_button);
        // Keep the button 16dp above the bottom inset
        ViewCompat.setOnApplyWindowInsetsListener(addPefButton, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                // For example, a 48px bottom inset plus 16dp converted to 32px gives 80px.
                mlp.bottomMargin = insets.bottom + ViewUtils.dpToPx(runningActivity, 16);
                view.setLayoutParams(mlp);

                return windowInsetsCompat;
            }
        });

        TextView screenTitleText = findViewById(R.id.pef_screen_title);
        screenTitleText.setText(isEditing ? R.string.edit_pef : R.string.add_pef);

        pefEditText = findViewById(R.id.pef_result_edit_text);
        pefEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence _seq, int _i, int _i1, int _i2) {}

            @Override
            public void onTextChanged(CharSequence _seq, int _i, int _i1, int _i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String pef = editable.toString();
                // matches requires the whole string to be one or more ASCII digits, which already
                // excludes empty and blank input: "350" is valid, while "35.0", " 350" and "" are
                // not.
                boolean isValid = !(pef.isEmpty() || pef.isBlank()) && pef.matches("\\d+");

                runningActivity.addPefButton.setEnabled(isValid);
            }
        });

        timeText = findViewById(R.id.pef_time_text);
        // OR-ing in the underline flag keeps the existing paint flags.
        timeText.setPaintFlags(timeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        timeText.setOnClickListener(runningActivity::onTimeTextClicked);

        dateText = findViewById(R.id.pef_date_text);
        dateText.setPaintFlags(dateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        dateText.setOnClickListener(runningActivity::onDateTextClicked);

        addPefButton = findViewById(R.id.add_pef_button);
        // In add mode the button stays disabled until valid digits are typed; in edit mode it
        // starts enabled.
        addPefButton.setEnabled(isEditing);
        addPefButton.setText(isEditing ? R.string.save : R.string.add_pef);
        addPefButton.setOnClickListener(this::onSaveClicked);
    }

    // Touching anything except an edit text hides the keyboard
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners(View view) {
        // Each non-EditText view, including ViewGroups, gets the listener, replacing any it had;
        // only views that exist now are covered.
        if (!(view instanceof EditText))
            view.setOnTouchListener(this::hideKeyboardOnTouch);

        if (view instanceof ViewGroup)
            for (int i=0; i<((ViewGroup)view).getChildCount(); i++)
                setupTouchListeners(((ViewGroup)view).getChildAt(i));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, and the title feature is requested before
        // setContentView, because window features must be requested before the content is added.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pef);

        // A missing extra means add mode; the flag is read before the setup calls that depend on
        // it.
        isEditing = getIntent().getBooleanExtra("eu.soltavia.isEditingPEFExtra", false);

        setupViews();
        setupViewModel();
    }
}
