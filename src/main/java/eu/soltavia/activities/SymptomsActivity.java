/*
 * Lets the user add or edit a set of symptoms with a date and time. SymptomsViewModel holds the
 * date and the symptom list; the activity observes both and refreshes the labels, the list and the
 * save button state. Symptoms are picked in SymptomsListActivity, which receives the currently
 * selected ids and returns the new ids under the same extra key. Views are set up before the view
 * model so the observers find their views, and saving disables the button until the view model
 * reports the result.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.Symptom;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.ViewUtils;
import eu.soltavia.utils.SymptomAdapter;
import eu.soltavia.utils.SymptomsViewModel;

import functions.SymptomToIdFunction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class SymptomsActivity extends AppCompatActivity {
    /**
     * Registered in the constructor, before the activity reaches STARTED, as the Activity Result
     * API requires. Results go to onSymptomsResult.
     */
    private final ActivityResultLauncher<Intent> symptomsLauncher;
    /**
     * Read from the intent in onCreate before either setup method runs. It selects the title, the
     * button text, the initial button state and the view model's mode.
     */
    private boolean isEditing = false;
    private SymptomsViewModel viewModel;
    private SymptomAdapter symptomsAdapter;
    private TextView dateText;
    private TextView timeText;
    private FindAirButton saveButton;

    public SymptomsActivity() {
        super();
        symptomsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSymptomsResult);
    }

    /**
     * Only an OK result carrying data replaces the selection; a cancel or back press keeps the
     * current symptoms.
     */
    private void onSymptomsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            viewModel.setSelectedSymptoms(
                    result.getData().getIntegerArrayListExtra("eu.soltavia.selectedSymptomIdsExtra"));
        }
    }

    /**
     * Observer of the view model's date, and a null value leaves the labels unchanged. Both labels
     * format the same instant in the default locale.
     */
    private void updateDateTimeLabels(Calendar newDate) {
        if (newDate == null) {
            return;
        }

        java.text.Format timeFormat = DateFormatProvider.getTimeFormat(this, Locale.getDefault());
        timeText.setText(timeFormat.format(newDate.getTimeInMillis()));
        java.text.Format dateFormat = DateFormatProvider.getDateFormat(Locale.getDefault());
        dateText.setText(dateFormat.format(newDate.getTimeInMillis()));
    }

    /**
     * Save is enabled only while at least one symptom is listed; for example, removing the last
     * one disables it.
     */
    private void onSymptomsChanged(List<Symptom> symptoms) {
        symptomsAdapter.submitList(symptoms);
        saveButton.setEnabled(symptoms.size() != 0);
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onTimeSet(TimePicker timePicker, int hour, int minute) {
        viewModel.setTime(hour, minute);
    }

    /**
     * The picker starts at the stored time and follows the device's 12- or 24-hour setting.
     * Nothing opens until the view model has a date.
     */
    private void onTimeClicked(View view) {
        Calendar calendar = viewModel.getDate().getValue();
        if (calendar == null) {
            return;
        }
        new TimePickerDialog(this, R.style.TimePickerDialog, this::onTimeSet,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    /**
     * month is zero-based, as in Calendar, so it is passed on unchanged.
     */
    private void onDateSet(DatePicker datePicker, int year, int month, int day) {
        viewModel.setDate(year, month, day);
    }

    private void onDateClicked(View view) {
        Calendar calendar = viewModel.getDate().getValue();
        if (calendar == null) {
            return;
        }
            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                R.style.DatePickerDialog, this::onDateSet,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // Caps the picker at the present moment, so no future day can be chosen.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
    }

    /**
     * On success the screen closes through the back dispatcher; on failure the button is
     * re-enabled so the user can retry.
     */
    private void onSaveResult(boolean success) {
        if (success) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            saveButton.setEnabled(true);
        }
    }

    private void onSaveClicked(View view) {
        // Disabled first so a second tap cannot start another save while one is pending.
        saveButton.setEnabled(false);
        viewModel.save(this::onSaveResult);
    }

    private void onSymptomRemoved(Symptom symptom) {
        viewModel.removeSymptom(symptom);
    }

    /**
     * Passes the ids of the currently listed symptoms so the list screen can start with them
     * selected. If the list has no value yet, nothing is launched.
     */
    private void onAddSymptomClicked(View view) {
        Intent intent = new Intent(this, SymptomsListActivity.class);
        List<Symptom> symptoms = viewModel.getSymptoms().getValue();
        if (symptoms == null) {
            return;
        }
        ArrayList<Integer> selectedIds = new ArrayList<>(
                symptoms.stream().map(new SymptomToIdFunction()).collect(Collectors.toList()));
        intent.putIntegerArrayListExtra("eu.soltavia.selectedSymptomIdsExtra", selectedIds);
        symptomsLauncher.launch(intent);
    }

    /**
     * The factory receives the editing flag and the two JSON extras describing what is edited, and
     * ViewModelProvider keeps the same instance across configuration changes. Observers are
     * registered before load() so the loaded values reach the views.
     */
    private void setupViewModel() {
        viewModel = new ViewModelProvider(this, new SymptomsViewModel.SymptomsViewModelFactory(getApplication(), isEditing,
                getIntent().getStringExtra("eu.soltavia.editedSymptomsJSONExtra"),
                getIntent().getStringExtra("eu.soltavia.editedSymptomsEventJSONExtra"))).get(SymptomsViewModel.class);
        viewModel.getDate().observe(this, this::updateDateTimeLabels);
        viewModel.getSymptoms().observe(this, this::onSymptomsChanged);
        viewModel.load();
    }

    private void setupViews() {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClicked);
        // Moves the navigation bar down by the status bar height through its top margin.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemInsets = insets
                        .getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = systemInsets.top;
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        saveButton = findViewById(R.id.add_symptoms_button);
        ViewCompat.setOnApplyWindowInsetsListener(saveButton, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemInsets = insets
                        .getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // The bottom margin is the bottom system bar height plus 16dp converted to pixels,
                // which keeps the button above the system navigation area.
                mlp.bottomMargin = systemInsets.bottom + ViewUtils.dpToPx(SymptomsActivity.this, 16);
                v.setLayoutParams(mlp);
                return insets;
            }
        });
        TextView titleText = findViewById(R.id.symptoms_screen_title);
        titleText.setText(isEditing ? R.string.edit_symptoms : R.string.add_symptoms);

        timeText = findViewById(R.id.symptoms_time_text);
        timeText.setPaintFlags(timeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        timeText.setOnClickListener(this::onTimeClicked);

        dateText = findViewById(R.id.symptoms_date_text);
        dateText.setPaintFlags(dateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        dateText.setOnClickListener(this::onDateClicked);

        // Starts enabled only when editing; the symptoms observer later sets it from the list
        // size.
        saveButton.setEnabled(isEditing);
        saveButton.setText(isEditing ? R.string.save : R.string.add_symptoms);
        saveButton.setOnClickListener(this::onSaveClicked);

        RecyclerView symptomsList = findViewById(R.id.selected_symptoms_recycler_view);
        // Removals from the adapter go to the view model, whose updated list comes back through
        // onSymptomsChanged.
        symptomsAdapter = new SymptomAdapter(this::onSymptomRemoved);
        symptomsList.setLayoutManager(new LinearLayoutManager(this));
        symptomsList.setAdapter(symptomsAdapter);

        findViewById(R.id.add_symptom_button).setOnClickListener(this::onAddSymptomClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_symptoms);

        // Must be read before setupViews and setupViewModel, since both depend on it.
        isEditing = getIntent().getBooleanExtra("eu.soltavia.isEditingSymptomsExtra", false);
        // Views come first because the observers registered in setupViewModel write to the text
        // views, the adapter and the save button.
        setupViews();
        setupViewModel();
    }
}
