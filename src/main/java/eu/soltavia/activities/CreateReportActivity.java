/*
 * Builds the screen for requesting a usage report and choosing whether it is private or for one
 * doctor. The report state, report type and date range live in ReportViewModel, and three LiveData
 * observers redraw the loading, error and content views, the two type cards and the date labels
 * from them. Doctor rows are single-select through a SelectionTracker keyed by record id; when the
 * report is generated, the chosen record's code goes to the view model. The view model sends back
 * a report URL, and the screen then opens ReportActivity or shows an error dialog. A calendar
 * dialog edits copies of the start and end dates and writes them back only when Set is tapped.
 */
package eu.soltavia.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import app.form.AlertDialogBuilder;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.designlibrary.FindAirSquircleImageView;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.DoctorSelectionAdapter;
import eu.soltavia.utils.PatientRecord;
import eu.soltavia.utils.ReportViewModel;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;

import java.util.Objects;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;

public class CreateReportActivity extends AppCompatActivity {
    /**
     * Shared by every handler: holds the sign-in flag used as the report type (true means
     * private), the date range, the report load state and the doctor records; assigned in
     * initViewModel, after the views exist.
     */
    private ReportViewModel viewModel;

    private FrameLayout mainFrame;
    private LinearLayout doctorsSelectionLayout, privateReportSelectionLayout, doctorReportSelectionLayout, errorLayout;
    private ImageView privateReportSelectionIcon, doctorReportSelectionIcon, doctorReportSubIcon;
    private FindAirSquircleImageView doctorReportIcon;
    private TextView dateFromText, dateToText, forDoctorText, loadingText;
    private FindAirButton generateButton;
    private RecyclerView doctorsRecyclerView;
    private DoctorSelectionAdapter doctorsAdapter;
    /**
     * Created in initViews; the tracker's keys are PatientRecord ids taken from the adapter's
     * current list, so rows exist only after renderReportState has submitted one.
     */
    private DoctorKeyProvider keyProvider;
    private SelectionTracker<String> selectionTracker;

    /**
     * Formats both ends of the range with the locale-aware format from DateFormatProvider; the
     * pair's first element is the start date and its second is the end date.
     */
    private void showDateRange(Pair<Calendar, Calendar> dateRange) {
        DateFormat dateFormat = DateFormatProvider.getDateFormat(Locale.getDefault());
        String dateFrom = dateFormat.format(dateRange.first.getTime());
        String dateTo = dateFormat.format(dateRange.second.getTime());
        dateFromText.setText(dateFrom);
        dateToText.setText(dateTo);
    }

    /**
     * True draws the private card as chosen and hides the doctor check mark. The doctor card is
     * only reset to its plain look when at least one doctor exists, so with none it keeps the look
     * renderReportState gave it. False draws the doctor card as chosen.
     */
    private void updateReportTypeSelection(Boolean inSignedInMode) {
        if (inSignedInMode) {
            privateReportSelectionLayout.setBackgroundResource(R.drawable.rect_findair_white_8dp_stroke_findair_blue_light_1dp);
            if (viewModel.getItemCount() > 0) {
                doctorReportSelectionLayout.setBackgroundResource(R.drawable.rect_findair_white_8dp);
                doctorReportSubIcon.setBackgroundResource(R.drawable.oval_findair_grey_light);
            }

            privateReportSelectionIcon.setVisibility(View.VISIBLE);
            doctorReportSelectionIcon.setVisibility(View.GONE);
        } else {
            privateReportSelectionLayout.setBackgroundResource(R.drawable.rect_findair_white_8dp);
            doctorReportSelectionLayout.setBackgroundResource(R.drawable.rect_findair_white_8dp_stroke_findair_blue_light_1dp);
            doctorReportSubIcon.setBackgroundResource(R.drawable.oval_findair_blue_light);

            privateReportSelectionIcon.setVisibility(View.GONE);
            doctorReportSelectionIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of errorLayout, loadingText and mainFrame is left visible for each known status;
     * any other status leaves the views untouched.
     */
    private void renderReportState(Resource<List<PatientRecord>> reportState) {
        switch (reportState.getStatus()) {
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                mainFrame.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                break;
            case LOADING:
                loadingText.setVisibility(View.VISIBLE);
                mainFrame.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                break;
            case SUCCESS:
                // A successful load with no data is shown the same way as an error.
                if (reportState.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    mainFrame.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                } else {
                    // With at least one doctor, the doctor card gets its normal colors. The rows
                    // are only filled when there are two or more, because with exactly one,
                    // onGenerateClicked takes the first item from the view model and needs no
                    // selection.
                    if (viewModel.getItemCount() > 0) {
                        forDoctorText.setTextColor(getResources().getColor(R.color.findair_grey_dark));
                        doctorReportSelectionLayout.setBackgroundResource(R.drawable.rect_findair_white_8dp);
                        doctorReportIcon.setSquircleColor(getResources().getColor(R.color.findair_grey_background));

                        if (viewModel.getItemCount() > 1) {
                            doctorsAdapter.submitList(reportState.getData());
                        }
                    }

                    mainFrame.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Only logs an analytics event with the tapped record's id; the selected row itself is tracked
     * by selectionTracker.
     */
    private void onDoctorSelected(PatientRecord patient) {
        Bundle bundle = new Bundle();
        bundle.putString("doctor_id", patient.getId());
        viewModel.logEvent("change_usages_report_doctor", bundle);
    }

    /**
     * A null URL means the request failed: the error dialog re-enables the Generate button once OK
     * is tapped. On success the activity finishes after starting ReportActivity, so going back
     * skips this screen.
     */
    private void openReport(String reportUrl) {
        if (reportUrl != null) {
            Intent intent = new Intent(this, ReportActivity.class);
            intent.putExtra("eu.soltavia.reportUrlExtra", reportUrl);
            intent.putExtra("eu.soltavia.isGeneratingReportExtra", true);
            startActivity(intent);
            finish();
        } else {
            showErrorDialog();
        }
    }

    /**
     * Moves openReport onto the main thread so the view model's callback may arrive on any thread;
     * runOnUiThread runs it at once when already on the main thread.
     */
    private void openReportOnUiThread(String reportUrl) {
        runOnUiThread(() -> openReport(reportUrl));
    }

    /**
     * The event is logged before the button is disabled. The button stays off until the error
     * dialog's OK, so repeated taps cannot send overlapping requests.
     */
    private void onGenerateClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("report_type", viewModel.isSignedIn() ? "private" : "doctor");
        viewModel.logEvent("create_usages_report", bundle);

        generateButton.setEnabled(false);

        // Stays null for a private report. For a doctor report it becomes the code of the only
        // doctor, or of the selected one when there are several.
        String doctorId = null;
        if (!viewModel.isSignedIn()) {
            int count = viewModel.getItemCount();
            if (count == 1) {
                doctorId = viewModel.getItems().get(0).getCode();
            } else if (count > 1) {
                // Needs a non-empty selection; onDoctorReportSelected selects the first doctor
                // when the list is shown, and the predicate refuses deselection, so one key stays
                // selected.
                doctorId = viewModel.findItemById(selectionTracker.getSelection().iterator().next()).getCode();
            }
        }

        viewModel.requestReportUrl(doctorId, this::openReportOnUiThread);
    }

    /**
     * Switches the view model to private mode and hides the doctor list; any current row selection
     * is kept for a later switch back.
     */
    private void onPrivateReportSelected(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("report_type", "private");
        viewModel.logEvent("change_usages_report_privacy", bundle);

        viewModel.setSignedIn(true);
        doctorsSelectionLayout.setVisibility(View.GONE);
    }

    /**
     * With no doctors the tap is ignored and nothing is logged. With one doctor only the mode
     * changes. With two or more the list is shown and the first row is selected.
     */
    private void onDoctorReportSelected(View view) {
        int count = viewModel.getItemCount();

        if (count > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("report_type", "doctor");
            viewModel.logEvent("change_usages_report_privacy", bundle);

            viewModel.setSignedIn(false);
            if (count > 1) {
                doctorsSelectionLayout.setVisibility(View.VISIBLE);

                // Reads position 0 of the adapter's current list, so it depends on
                // renderReportState having submitted the records first.
                String firstDoctorId = keyProvider.getKey(0);
                // select first doctor by default
                Objects.requireNonNull(firstDoctorId);
                selectionTracker.select(firstDoctorId);
            }
        }
    }

    private void onChangeRangeClicked(View view) {
        showRangePicker();
    }

    /**
     * Asks the view model to load again; the new status reaches renderReportState through the
     * observer.
     */
    private void onRetryClicked(View view) {
        viewModel.refresh();
    }

    /**
     * Moves the picker's range so that it ends on the tapped day and starts 89 days before it, a
     * 90-day span counting both ends. Only year, month and day are set, so each calendar keeps its
     * earlier time of day. Both calendars are the clones made in showRangePicker, so decorators
     * holding them follow the change.
     */
    private void onCalendarDateChanged(
        Calendar maxDate,
        Calendar minDate,
        MaterialCalendarView materialCalendarView,
        Calendar clickedDate,
        MaterialCalendarView widget,
        CalendarDay date,
        boolean selected
    ) {
        //reset dates
        maxDate.set(Calendar.YEAR, date.getYear());
        maxDate.set(Calendar.MONTH, date.getMonth());
        maxDate.set(Calendar.DAY_OF_MONTH, date.getDay());

        minDate.set(Calendar.YEAR, date.getYear());
        minDate.set(Calendar.MONTH, date.getMonth());
        minDate.set(Calendar.DAY_OF_MONTH, date.getDay());
        // Example: tapping 31 March of a non-leap year gives a start of 1 January, since 30 + 28 +
        // 31 days back add up to 89.
        minDate.add(Calendar.DAY_OF_MONTH, -89);

        //change range
        materialCalendarView.addDecorator(
            new SelectedRangeDecorator(maxDate, minDate, clickedDate, this)
        );
        // Draws the start cap of the moved range, either on the start day or on the earliest date
        // when the range is cut there.
        materialCalendarView.addDecorator(
            new RangeEndDecorator(minDate, maxDate, clickedDate, this)
        );
    }

    /**
     * Adds a range decorator built from the current picker calendars, then cancels the dialog.
     * Cancelling also runs the dismiss listener, so onCalendarDismissed runs after this.
     */
    private void onCalendarCancelClicked(
        MaterialCalendarView materialCalendarView,
        Calendar maxDate,
        Calendar minDate,
        Calendar clickedDate,
        Dialog rangePickerDialog,
        View view
    ) {
        //reset range decorators
        materialCalendarView.addDecorator(new SelectedRangeDecorator(maxDate, minDate, clickedDate, CreateReportActivity.this));
        rangePickerDialog.cancel();
    }

    /**
     * Called with minDate as start and maxDate as end. The picker copies reach the view model only
     * here, and the observer in observeDateRange then updates the labels.
     */
    private void onCalendarSetClicked(Calendar dateStart, Calendar dateEnd, Dialog rangePickerDialog, View v) {
        viewModel.logEvent("change_usages_report_range", null);

        viewModel.setDateRange(dateStart, dateEnd);
        rangePickerDialog.cancel();
    }

    /**
     * Runs on every way of closing the dialog, including the Set and Cancel buttons and tapping
     * outside it.
     */
    private void onCalendarDismissed(
        MaterialCalendarView materialCalendarView,
        Calendar maxDate,
        Calendar minDate,
        Calendar clickedDate,
        DialogInterface dialogInterface
    ) {
        //reset range decorators
        materialCalendarView.addDecorator(new SelectedRangeDecorator(maxDate, minDate, clickedDate, CreateReportActivity.this));
        dialogInterface.cancel();
    }

    /**
     * Re-enables Generate, which onGenerateClicked turned off, so the user can try again.
     */
    private void onErrorDialogOkClicked(AlertDialogBuilder dialogBuilder) {
        generateButton.setEnabled(true);
        dialogBuilder.dismiss();
    }

    /**
     * The three observe methods tie each LiveData in the view model to its render method for this
     * activity's lifecycle. Their callbacks use the view fields, so they must be registered after
     * initViews.
     */
    private void observeDateRange() {
        viewModel.getDateRangeData().observe(this, this::showDateRange);
    }

    private void observeReportType() {
        viewModel.getSignInStateData().observe(this, this::updateReportTypeSelection);
    }

    private void observeReportState() {
        viewModel.getReportStateData().observe(this, this::renderReportState);
    }

    /**
     * AndroidViewModelFactory builds a ReportViewModel tied to the application, and the provider
     * keeps the same instance for this activity across configuration changes.
     */
    private void initViewModel() {
        viewModel = new ViewModelProvider(this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
            .get(ReportViewModel.class);

        observeReportType();
        observeDateRange();
        observeReportState();

        // Starts the first load once all observers are in place; its result arrives through
        // renderReportState.
        viewModel.refresh();
    }

    /**
     * Looks up every view, sets up the doctor list with its single-select tracker and attaches all
     * click handlers. It must run before initViewModel, whose observers write to these fields.
     */
    private void initViews() {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClicked);
        // With edge-to-edge drawing the bar would sit under the status bar, so its top margin is
        // set to the status bar height. The insets are returned unconsumed so other views still
        // get them.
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
        generateButton = findViewById(R.id.generate_button);
        ViewCompat.setOnApplyWindowInsetsListener(generateButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                // Lifts the button above the system bars plus 16 dp of spacing; for example a 48
                // px navigation bar gives a margin of 48 px plus 16 dp in pixels.
                mlp.bottomMargin = systemBars.bottom + ViewUtils.dpToPx(CreateReportActivity.this, 16);

                v.setLayoutParams(mlp);
                return insets;
            }
        });
        mainFrame = findViewById(R.id.main_frame_layout);
        loadingText = findViewById(R.id.loading_text);
        errorLayout = findViewById(R.id.error_layout);
        privateReportSelectionLayout = findViewById(R.id.private_report_selection_layout);
        doctorReportSelectionLayout = findViewById(R.id.doctor_report_selection_layout);
        doctorReportIcon = findViewById(R.id.doctor_report_icon);

        privateReportSelectionIcon = findViewById(R.id.private_report_selection_icon);
        doctorReportSelectionIcon = findViewById(R.id.doctor_report_selection_icon);
        doctorReportSubIcon = findViewById(R.id.doctor_report_sub_icon);

        dateFromText = findViewById(R.id.date_from_text);
        dateToText = findViewById(R.id.date_to_text);
        forDoctorText = findViewById(R.id.for_doctor_text);

        doctorsSelectionLayout = findViewById(R.id.doctors_selection_layout);
        doctorsRecyclerView = findViewById(R.id.doctors_recycler_view);
        doctorsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Row taps reach onDoctorSelected for logging; the selected state itself comes from the
        // tracker attached further down.
        doctorsAdapter = new DoctorSelectionAdapter(this::onDoctorSelected);
        doctorsRecyclerView.setAdapter(doctorsAdapter);

        keyProvider = new DoctorKeyProvider();
        DoctorItemDetailsLookup itemDetailsLookup = new DoctorItemDetailsLookup();

        // The tracker stores string keys with the id "none". Keys come from DoctorKeyProvider and
        // touches are mapped to rows by DoctorItemDetailsLookup.
        selectionTracker = new SelectionTracker.Builder<>(
            "none",
            doctorsRecyclerView,
            keyProvider,
            itemDetailsLookup,
            androidx.recyclerview.selection.StorageStrategy.createStringStorage()
        ).withSelectionPredicate(new SelectionTracker.SelectionPredicate<String>() {
            @Override
            public boolean canSelectMultiple() {
                // Single-select, so selecting one doctor replaces the previous one.
                return false;
            }

            @Override
            public boolean canSetStateAtPosition(int position, boolean nextState) {
                // Refuses any change to a row whose holder is on screen and already flagged as
                // selected; rows with no bound holder are allowed.
                DoctorSelectionAdapter.DoctorSelectionViewHolder holder = (DoctorSelectionAdapter.DoctorSelectionViewHolder) doctorsRecyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    return !holder.selected;
                }
                return true;
            }

            @Override
            public boolean canSetStateForKey(@NonNull String key, boolean nextState) {
                // Only requests to select are allowed, so a doctor cannot be deselected, and the
                // placeholder key made for touches outside any row is always refused.
                return nextState && !key.equals(String.valueOf(itemDetailsLookup.noSelectionKey));
            }
        }).build();

        // The adapter needs the tracker to draw each row's selected state.
        doctorsAdapter.setSelectionTracker(selectionTracker);

        generateButton.setOnClickListener(this::onGenerateClicked);

        privateReportSelectionLayout.setOnClickListener(this::onPrivateReportSelected);

        doctorReportSelectionLayout.setOnClickListener(this::onDoctorReportSelected);

        TextView changeRangeButton = findViewById(R.id.change_report_range_button);
        changeRangeButton.setOnClickListener(this::onChangeRangeClicked);

        // Removes the layout's background drawable so the error view draws without one.
        errorLayout.setBackground(null);

        FindAirButton tryAgainButton = findViewById(R.id.try_again_after_error_button);

        tryAgainButton.setOnClickListener(this::onRetryClicked);
    }

    /**
     * Not cancelable, so OK is the only way out; that keeps the Generate button from staying
     * disabled after the dialog closes.
     */
    private void showErrorDialog() {
        new AlertDialogBuilder(this)
            .setCancelable(false)
            .setTitle(R.string.cannot_generate_report)
            .setMessage(R.string.make_sure_internet_connected)
            .setPositiveButton(R.string.ok, this::onErrorDialogOkClicked)
            .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge is enabled before super.onCreate and the window feature before
        // setContentView, because window features must be requested before content is added.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_create_report);

        // Views first, then the view model, because the observers and the first refresh write to
        // the views.
        initViews();
        initViewModel();
    }

    /**
     * Shows a dialog calendar in which only days from the earliest date up to today can be picked.
     * The range decorators and the date-change listener are only attached when the earliest date
     * is not today.
     */
    public void showRangePicker() {
        Dialog rangePickerDialog = new Dialog(this);
        rangePickerDialog.setContentView(R.layout.dialog_report_range);

        MaterialCalendarView materialCalendarView = rangePickerDialog.findViewById(R.id.calendarView);
        TextView cancelButton = rangePickerDialog.findViewById(R.id.btnCalendarCancel);
        TextView setButton = rangePickerDialog.findViewById(R.id.btnCalendarSet);

        // Used as the lowest selectable day and as the anchor that cuts the drawn range. It is not
        // cloned, and nothing in the picker writes to it.
        Calendar clickedDate = viewModel.getEarliestDate();

        // The end and start are cloned so that taps in the calendar change only these copies until
        // Set writes them back.
        Calendar maxDate = (Calendar) viewModel.getEndDate().clone();

        Calendar minDate = (Calendar) viewModel.getStartDate().clone();

        CalendarDay minCalendarDay = CalendarDay.from(clickedDate.get(Calendar.YEAR), clickedDate.get(Calendar.MONTH), clickedDate.get(Calendar.DAY_OF_MONTH));
        CalendarDay maxCalendarDay = CalendarDay.from(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));

        materialCalendarView.setSelectedDate(CalendarDay.from(maxCalendarDay.getYear(), maxCalendarDay.getMonth(), maxCalendarDay.getDay()));
        // The calendar opens on the current end date and cannot be moved before the earliest date.
        materialCalendarView.state().edit().setMinimumDate(CalendarDay.from(minCalendarDay.getYear(), minCalendarDay.getMonth(), minCalendarDay.getDay()));

        // Every day starts disabled and grey; PastDayDecorator, added next, enables the days from
        // the earliest date through today.
        materialCalendarView.addDecorator(new DefaultDayDecorator(this));
        materialCalendarView.addDecorator(new PastDayDecorator(clickedDate, this));

        Calendar todayDate = Calendar.getInstance();
        // Compares year, month and day only, so times of day are ignored; if the earliest date is
        // today, there is no range to draw.
        if ((todayDate.get(Calendar.DAY_OF_MONTH) != (clickedDate.get(Calendar.DAY_OF_MONTH)) ||
            (todayDate.get(Calendar.MONTH) != clickedDate.get(Calendar.MONTH)) ||
            (todayDate.get(Calendar.YEAR) != clickedDate.get(Calendar.YEAR)))) {
            // Set initial date range
            materialCalendarView.addDecorator(new SelectedRangeDecorator(maxDate, minDate, clickedDate, this));

            // Show end date
            materialCalendarView.addDecorator(new DayViewDecorator() {
                // Marks the end day of the range; since maxDate is shared with
                // onCalendarDateChanged, the mark follows each tap.
                @Override
                public void decorate(@NonNull DayViewFacade view) {
                    view.addSpan(new ForegroundColorSpan(getResources().getColor(R.color.findair_white)));
                    view.setSelectionDrawable(Objects.requireNonNull(ResourcesCompat.getDrawable(getResources(), R.drawable.calendar_rect_blue_start, null)));
                    view.setBackgroundDrawable(Objects.requireNonNull(ResourcesCompat.getDrawable(getResources(), R.drawable.calendar_rect_blue_start, null)));
                }

                @Override
                public boolean shouldDecorate(@NonNull CalendarDay day) {
                    // A fresh Calendar with the shown day's year, month and day, compared with
                    // maxDate by those three fields only.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, day.getYear());
                    cal.set(Calendar.MONTH, day.getMonth());
                    cal.set(Calendar.DAY_OF_MONTH, day.getDay());

                    return cal.get(Calendar.DAY_OF_MONTH) == (maxDate.get(Calendar.DAY_OF_MONTH)) &&
                        (cal.get(Calendar.MONTH) == maxDate.get(Calendar.MONTH)) &&
                        (cal.get(Calendar.YEAR) == maxDate.get(Calendar.YEAR));
                }
            });
            // Show start date
            materialCalendarView.addDecorator(new RangeEndDecorator(minDate, maxDate, clickedDate, this));

            // Tapping a day rebuilds the range ending on that day and adds new range decorators.
            materialCalendarView.setOnDateChangedListener((widget, date, selected) ->
                this.onCalendarDateChanged(maxDate, minDate, materialCalendarView, clickedDate, widget, date, selected)
            );
        }

        cancelButton.setOnClickListener(v -> this.onCalendarCancelClicked(materialCalendarView, maxDate, minDate, clickedDate, rangePickerDialog, v));
        // The argument order puts minDate as the start and maxDate as the end, matching
        // onCalendarSetClicked's parameters.
        setButton.setOnClickListener(v -> this.onCalendarSetClicked(minDate, maxDate, rangePickerDialog, v));

        rangePickerDialog.setOnDismissListener(dialogInterface -> this.onCalendarDismissed(materialCalendarView, maxDate, minDate, clickedDate, dialogInterface));

        rangePickerDialog.show();
    }

    /**
     * Maps adapter positions to record ids and back by reading the adapter's current list. Scope 1
     * is ItemKeyProvider.SCOPE_CACHED.
     */
    class DoctorKeyProvider extends ItemKeyProvider<String> {

        public DoctorKeyProvider() {
            super(1);
        }

        @Nullable
        @Override
        public String getKey(int position) {
            return doctorsAdapter.getCurrentList().get(position).getId();
        }

        /**
         * A linear scan over the list; a key that is not found returns position 0, the same as the
         * first doctor.
         */
        @Override
        public int getPosition(@NonNull String key) {
            int position = 0;
            for (PatientRecord doctor : doctorsAdapter.getCurrentList()) {
                if (doctor.getId().equals(key)) {
                    return position;
                }
                position++;
            }

            return 0;
        }
    }

    /**
     * Turns a touch into item details for the tracker. A touch on a row uses that row's holder,
     * and any other touch gets placeholder details.
     */
    class DoctorItemDetailsLookup extends ItemDetailsLookup<String> {
        /**
         * Used as both the position and the string key of the placeholder details, so the
         * predicate can spot and refuse them.
         */
        private final long noSelectionKey = 10000;

        DoctorItemDetailsLookup() {
            super();
        }

        @Nullable
        @Override
        public ItemDetailsLookup.ItemDetails<String> getItemDetails(@NonNull MotionEvent e) {
            // A touch that hits a row takes that row's details from its holder.
            View view = doctorsRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                DoctorSelectionAdapter.DoctorSelectionViewHolder holder = (DoctorSelectionAdapter.DoctorSelectionViewHolder) doctorsRecyclerView.getChildViewHolder(view);
                return holder.createItemDetails();
            }

            // Placeholder for touches that hit no row; it reports position 10000 and key "10000".
            return new ItemDetailsLookup.ItemDetails<String>() {
                @Override
                public int getPosition() {
                    return (int) noSelectionKey;
                }

                @Override
                public String getSelectionKey() {
                    return String.valueOf(noSelectionKey);
                }
            };
        }
    }

    /**
     * shouldDecorate accepts every day, so each day starts disabled and grey.
     */
    public static class DefaultDayDecorator implements DayViewDecorator {
        Context context;

        public DefaultDayDecorator(Context context) {
            this.context = context;
        }

        @Override
        public void decorate(@NonNull DayViewFacade view) {
            // Marks every day disabled; later decorators, such as PastDayDecorator, enable the
            // days the picker allows.
            view.setDaysDisabled(true);
            view.addSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.findair_grey)));
            view.setBackgroundDrawable(Objects.requireNonNull(ResourcesCompat.getDrawable(context.getResources(), R.drawable.oval_findair_grey_background_stroke_transparent_4dp, null)));
        }

        @Override
        public boolean shouldDecorate(@NonNull CalendarDay day) {
            return true;
        }
    }

    /**
     * shouldDecorate accepts days from minDate up to now, plus today.
     */
    public static class PastDayDecorator implements DayViewDecorator {
        /**
         * The earliest selectable date, read but never changed.
         */
        private final Calendar minDate;
        Context context;

        PastDayDecorator(Calendar calendar, Context context) {
            minDate = calendar;
            this.context = context;
        }


        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(false);
            view.addSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.findair_grey_light)));
            view.setBackgroundDrawable(Objects.requireNonNull(ResourcesCompat.getDrawable(context.getResources(), R.drawable.oval_findair_grey_background_stroke_transparent_4dp, null)));
        }

        @Override
        public boolean shouldDecorate(@NonNull CalendarDay day) {
            // cal gets the shown date with the current time of day and is made after todayDate, so
            // its millis for today are never below todayDate's. That is why today is matched by
            // the separate day, month and year check.
            Calendar todayDate = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, day.getYear());
            cal.set(Calendar.MONTH, day.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, day.getDay());

            return cal.getTimeInMillis() >= minDate.getTimeInMillis() && cal.getTimeInMillis() < todayDate.getTimeInMillis() ||
                (cal.get(Calendar.DAY_OF_MONTH) == todayDate.get(Calendar.DAY_OF_MONTH) &&
                    (cal.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH)) &&
                    (cal.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR)));
        }
    }

    /**
     * shouldDecorate accepts days strictly between rangeStart and rangeEnd that are also after anchorDate, so
     * the drawn range is cut at the earliest date. Nothing matches when rangeEnd falls on the
     * anchor's day. Comparisons use milliseconds, so the time of day in each calendar counts.
     */
    public static class SelectedRangeDecorator implements DayViewDecorator {
        /**
         * The calendars are held by reference, not copied, so changes to the passed calendars
         * change what this decorator matches when it is next checked.
         */
        private final Calendar rangeEnd;
        private final Calendar rangeStart;
        Calendar anchorDate;
        Context context;

        SelectedRangeDecorator(Calendar rangeEnd, Calendar rangeStart, Calendar anchorDate, Context context) {
            this.rangeEnd = rangeEnd;
            this.rangeStart = rangeStart;
            this.anchorDate = anchorDate;
            this.context = context;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(Objects.requireNonNull(ResourcesCompat.getDrawable(context.getResources(), R.drawable.calendar_selector, null)));
        }

        @Override
        public boolean shouldDecorate(@NonNull CalendarDay day) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, day.getYear());
            cal.set(Calendar.MONTH, day.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, day.getDay());

            return cal.getTimeInMillis() > rangeStart.getTimeInMillis() && cal.getTimeInMillis() < rangeEnd.getTimeInMillis() &&
                cal.getTimeInMillis() > anchorDate.getTimeInMillis() &&
                ((rangeEnd.get(Calendar.DAY_OF_MONTH) != (anchorDate.get(Calendar.DAY_OF_MONTH))) ||
                    (rangeEnd.get(Calendar.MONTH) != anchorDate.get(Calendar.MONTH)) ||
                    (rangeEnd.get(Calendar.YEAR) != anchorDate.get(Calendar.YEAR)));
        }
    }

    /**
     * Draws the start cap of the range. When the anchor is later than the start, the cap goes on
     * the anchor's day, unless the end falls on that same day. When the anchor is earlier, the cap
     * goes on the start day. If the anchor and start are exactly equal in milliseconds, nothing is
     * marked.
     */
    public static class RangeEndDecorator implements DayViewDecorator {
        Calendar startDate;
        Calendar anchorDate;
        Context context;
        Calendar endDate;

        RangeEndDecorator(Calendar startDate, Calendar endDate, Calendar anchorDate, Context context) {
            this.startDate = startDate;
            this.anchorDate = anchorDate;
            this.context = context;
            this.endDate = endDate;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.findair_white)));
            view.setBackgroundDrawable(Objects.requireNonNull(ResourcesCompat.getDrawable(context.getResources(), R.drawable.calendar_rect_blue_end, null)));
        }

        @Override
        public boolean shouldDecorate(@NonNull CalendarDay day) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, day.getYear());
            cal.set(Calendar.MONTH, day.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, day.getDay());

            // Example: with the earliest date on 10 February and a range from 1 January to 31
            // March, the anchor is after the start, so 10 February gets the cap. With an earliest
            // date of 1 December, 1 January gets it.
            return anchorDate.getTimeInMillis() > startDate.getTimeInMillis() && ((cal.get(Calendar.DAY_OF_MONTH) == anchorDate.get(Calendar.DAY_OF_MONTH)) &&
                (cal.get(Calendar.MONTH) == anchorDate.get(Calendar.MONTH)) &&
                (cal.get(Calendar.YEAR) == anchorDate.get(Calendar.YEAR)) &&
                ((endDate.get(Calendar.DAY_OF_MONTH) != (anchorDate.get(Calendar.DAY_OF_MONTH))) ||
                    (endDate.get(Calendar.MONTH) != anchorDate.get(Calendar.MONTH)) ||
                    (endDate.get(Calendar.YEAR) != anchorDate.get(Calendar.YEAR)))) ||
                ((anchorDate.getTimeInMillis() < startDate.getTimeInMillis() &&
                    cal.get(Calendar.DAY_OF_MONTH) == (startDate.get(Calendar.DAY_OF_MONTH)) &&
                    (cal.get(Calendar.MONTH) == startDate.get(Calendar.MONTH)) &&
                    (cal.get(Calendar.YEAR) == startDate.get(Calendar.YEAR))));
        }
    }
}
