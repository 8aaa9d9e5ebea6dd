/*
 * Lets the user log a dose at a past date and time. A CounterViewModel holds the selected date and
 * drug as LiveData, which the activity observes to fill the time and date labels and the
 * medication row. Tapping the underlined time or date opens a picker seeded from the current
 * selection, and the picker's result goes back to the view model. The add button stays disabled
 * until a drug is present and while a save is running; a successful save returns RESULT_OK and
 * finishes. setupViews must run before setupViewModel, because the observers write into the views
 * it looks up.
 */
package eu.soltavia.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.CounterViewModel;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.DoseEntry;
import eu.soltavia.utils.ViewUtils;

import java.util.Calendar;
import java.util.Locale;

public class HistoricalUsageActivity extends AppCompatActivity {

    /**
     * Created in setupViewModel; every picker callback and the save button go through it.
     */
    private CounterViewModel viewModel;
    private TextView timeText;
    private TextView dateText;
    private FindAirButton addUsageButton;
    private TextView emptyStateLayout;
    private TextView medicationName;
    private ImageView deviceIcon;
    private ImageView medicationIcon;
    private LinearLayout rescueMedicationLayout;

    /**
     * A null selection leaves both labels as they are. The same instant is formatted twice: the
     * time uses a format that depends on the context and locale, and the date uses a format that
     * depends only on the locale.
     */
    private void showSelectedDateTime(Calendar selectedDate) {
        if (selectedDate == null) return;
        java.text.DateFormat timeFormat = DateFormatProvider.getTimeFormat(this, Locale.getDefault());
        timeText.setText(timeFormat.format(selectedDate.getTimeInMillis()));

        java.text.DateFormat dateFormat = DateFormatProvider.getDateFormat(Locale.getDefault());
        dateText.setText(dateFormat.format(selectedDate.getTimeInMillis()));
    }

    /**
     * With no entry, the medication row is hidden, the empty-state text is shown and adding is
     * disabled. Otherwise, the icon resource comes from count(), and the device icon from color()
     * is shown only when enabled() is true.
     */
    private void updateDoseEntry(DoseEntry doseEntry) {
        if (doseEntry == null) {
            rescueMedicationLayout.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
            addUsageButton.setEnabled(false);
        } else {
            addUsageButton.setEnabled(true);
            medicationIcon.setImageResource(doseEntry.count());
            medicationName.setText(doseEntry.name());
            if (doseEntry.enabled()) {
                deviceIcon.setImageResource(doseEntry.color());
                deviceIcon.setVisibility(View.VISIBLE);
            } else {
                deviceIcon.setVisibility(View.GONE);
            }
            rescueMedicationLayout.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
        }
    }

    private void onBackClicked(View v) {
        this.getOnBackPressedDispatcher().onBackPressed();
    }

    private void onTimeSet(TimePicker timePicker, int hour, int minute) {
        viewModel.setTime(hour, minute);
    }

    /**
     * With no selection yet, no dialog opens.
     */
    private void showTimePicker(View v) {
        Calendar selectedDate = viewModel.getSelectedDate().getValue();
        if (selectedDate == null) return;
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                R.style.TimePickerDialog,
                this::onTimeSet,
                selectedDate.get(Calendar.HOUR_OF_DAY),
                selectedDate.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(this)
        );
        timePickerDialog.show();
    }

    /**
     * month is zero-based, like Calendar.MONTH, which showDatePicker uses to seed the dialog, so
     * it passes through unchanged.
     */
    private void onDateSet(DatePicker datePicker, int year, int month, int day) {
        viewModel.setDate(year, month, day);
    }

    private void showDatePicker(View v) {
        Calendar selectedDate = viewModel.getSelectedDate().getValue();
        if (selectedDate == null) return;
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                R.style.DatePickerDialog,
                this::onDateSet,
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DATE)
        );
        // The maximum is the moment the dialog opens, so future days cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialog.show();

    }

    /**
     * On failure the button is enabled again so the user can retry.
     */
    private void onUsageAdded(boolean successful) {
        if (successful) {
            this.setResult(RESULT_OK);
            this.finish();
        } else {
            addUsageButton.setEnabled(true);
        }
    }

    /**
     * Disabling first keeps repeat taps from starting a second save while one is running.
     */
    private void onAddUsageClicked(View v) {
        addUsageButton.setEnabled(false);
        viewModel.save(this::onUsageAdded);
    }

    private void setupViewModel() {
        // Built directly through the factory rather than through a ViewModelProvider, so each
        // onCreate gets a new instance.
        ViewModelProvider.AndroidViewModelFactory factory = new ViewModelProvider.AndroidViewModelFactory(this.getApplication());
        this.viewModel = factory.create(CounterViewModel.class);
        // Observers are tied to this activity's lifecycle; refresh fills the LiveData that they
        // react to.
        viewModel.getSelectedDate().observe(this, this::showSelectedDateTime);
        viewModel.getSelectedDrug().observe(this, this::updateDoseEntry);
        viewModel.refresh();
    }

    private void setupViews() {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClicked);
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
        addUsageButton = findViewById(R.id.add_usage_button);
        ViewCompat.setOnApplyWindowInsetsListener(addUsageButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = systemBars.bottom + ViewUtils.dpToPx(HistoricalUsageActivity.this, 16);
                v.setLayoutParams(mlp);
                return insets;
            }
        });
        timeText = findViewById(R.id.historical_usage_time_text);
        // Underlined so that the labels read as tappable links.
        timeText.setPaintFlags(timeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        timeText.setOnClickListener(this::showTimePicker);
        dateText = findViewById(R.id.hitorical_usage_date_text);
        dateText.setPaintFlags(dateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        dateText.setOnClickListener(this::showDatePicker);
        // Stays disabled until updateDoseEntry receives a non-null entry.
        addUsageButton.setEnabled(false);
        addUsageButton.setOnClickListener(this::onAddUsageClicked);
        emptyStateLayout = findViewById(R.id.empty_state_layout);
        medicationName = findViewById(R.id.medication_name);
        medicationIcon = findViewById(R.id.medication_icon);
        deviceIcon = findViewById(R.id.device_icon);
        rescueMedicationLayout = findViewById(R.id.rescue_medication_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_historical_usage);
        // Views come first because the view model's observers use the fields assigned here.
        setupViews();
        setupViewModel();
    }

}
