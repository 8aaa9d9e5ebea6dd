/*
 * Runs the screen for adding or editing a note with a date and time. onCreate reads the editing
 * flag from the intent, builds the views, and then creates the view model from the edited-note and
 * event JSON extras. The view model's date-time and note-text live data are observed and written
 * into the fields. Picker results go back into the view model and not straight into the text
 * views. Saving disables the button and passes the text to submitNote; isSaving is shared with the
 * text watcher so that typing cannot re-enable the button while a save is pending.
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
import androidx.lifecycle.ViewModelProvider;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.NoteEditViewModel;
import eu.soltavia.utils.ViewUtils;

import java.util.Calendar;
import java.util.Locale;

public class NoteActivity extends AppCompatActivity {
    /**
     * Set in onCreate from an intent extra before setupViews and setupViewModel read it, so it
     * decides the title, the button label, the button's initial state and the view model's mode.
     */
    private boolean isEditing = false;
    /**
     * True from a save tap until a failed result arrives; after a successful save it stays true
     * because the screen is left.
     */
    private boolean isSaving = false;

    private NoteEditViewModel noteViewModel;

    private TextView dateText;
    private TextView timeText;
    private FindAirButton addNoteButton;
    private EditText noteEditText;

    /**
     * Only the date-time observer calls this; a null value is skipped, so the fields keep their
     * previous text. Both fields are formatted from the same millisecond value in the default
     * locale.
     */
    private void showDateTime(Calendar dt) {
        if (dt == null)
            return;

        timeText.setText(DateFormatProvider.getTimeFormat(this, Locale.getDefault()).format(dt.getTimeInMillis()));
        dateText.setText(DateFormatProvider.getDateFormat(Locale.getDefault()).format(dt.getTimeInMillis()));
    }

    /**
     * Setting the text fires the text watcher, so loaded note text also updates whether the button
     * is enabled.
     */
    private void setNoteText(String noteText) {
        if (noteText == null)
            return;

        noteEditText.setText(noteText);
    }

    /**
     * Uses the back dispatcher so that the bar's back button behaves like the system back action.
     */
    private void onBackClicked(View _v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onTimeSet(TimePicker view, int hour, int minute) {
        noteViewModel.setTime(hour, minute);
    }

    /**
     * The picker starts at the view model's current hour and minute and follows the system
     * 12/24-hour setting; nothing opens before the view model has a value.
     */
    private void onTimeTextClicked(View _v) {
        Calendar dt = noteViewModel.getDateTime().getValue();
        if (dt == null)
            return;

        TimePickerDialog timePicker = new TimePickerDialog(this, R.style.TimePickerDialog,
            this::onTimeSet,
            dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
        timePicker.show();
    }

    private void onDateSet(DatePicker datePicker, int year, int month, int day) {
        noteViewModel.setDate(year, month, day);
    }

    /**
     * Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month passes through
     * unchanged here and into onDateSet.
     */
    private void onDateTextClicked(View _v ) {
        Calendar dt = noteViewModel.getDateTime().getValue();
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
     * Called back by submitNote. Success leaves the screen through the back dispatcher; failure
     * clears isSaving and re-enables the button so the user can retry.
     */
    private void onSaveResult(boolean success) {
        if (success) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            isSaving = false;
            addNoteButton.setEnabled(true);
        }
    }

    private void onSaveClicked(View _v) {
        isSaving = true;
        addNoteButton.setEnabled(false);
        // The raw text is passed as typed; the text watcher is what keeps the button disabled for
        // blank input.
        noteViewModel.submitNote(noteEditText.getText().toString(), this::onSaveResult);
    }

    /**
     * Returns false so the touch is not consumed and the view still handles it normally. A
     * NullPointerException from hideKeyboard is ignored so the touch still passes on.
     */
    private boolean hideKeyboardOnTouch(View view, MotionEvent _e) {
        try {
            AppUtils.hideKeyboard(this);
        } catch (NullPointerException ignored) { }

        return false;
    }

    private void setupViewModel() {
        // ViewModelProvider scoped to this activity returns the same view model across
        // configuration changes. The two JSON extras are null when the intent lacks them.
        noteViewModel = new ViewModelProvider(this,
            new NoteEditViewModel.NoteEditViewModelFactory(getApplication(), isEditing,
                getIntent().getStringExtra("eu.soltavia.editedNoteJSONExtra"),
                getIntent().getStringExtra("eu.soltavia.editedNoteEventJSONExtra"))).get(NoteEditViewModel.class);

        final NoteActivity runningActivity = this;
        // Observers are tied to this activity's lifecycle and stop receiving updates once it is
        // destroyed.
        noteViewModel.getDateTime().observe(this,
            runningActivity::showDateTime);

        noteViewModel.getNoteText().observe(this,
            runningActivity::setNoteText);

        // Runs on every onCreate, including after recreation, when the retained view model is
        // reused.
        noteViewModel.loadNote();
    }
    /**
     * Must run before setupViewModel, because the observers write into the fields assigned here.
     */
    private void setupViews() {
        setupTouchListeners(findViewById(R.id.root));

        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        final NoteActivity runningActivity = this;
        navigationBar.setLeftButtonClickListener(runningActivity::onBackClicked);

        // Keep the navigation bar below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                // The top margin equals the status-bar height, and the insets are returned
                // unconsumed so other views still receive them.
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                mlp.topMargin = insets.top;
                view.setLayoutParams(mlp);

                return windowInsetsCompat;
            }
        });

        addNoteButton = findViewById(R.id.add_note_button);
        // Keep the button 16dp above the bottom inset
        ViewCompat.setOnApplyWindowInsetsListener(addNoteButton, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                // For example, a 48px bottom inset plus 16dp converted to 32px gives an 80px
                // bottom margin.
                mlp.bottomMargin = insets.bottom + ViewUtils.dpToPx(runningActivity, 16);
                view.setLayoutParams(mlp);

                return windowInsetsCompat;
            }
        });

        TextView screenTitleText = findViewById(R.id.note_screen_title);
        screenTitleText.setText(isEditing ? R.string.edit_note : R.string.add_note);

        noteEditText = findViewById(R.id.note_edit_text);
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence _seq, int _i, int _i1, int _i2) {}

            @Override
            public void onTextChanged(CharSequence _seq, int _i, int _i1, int _i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Enabled only when no save is pending and the text has a non-whitespace
                // character; isBlank is also true for an empty string, so "   " disables the
                // button.
                runningActivity.addNoteButton.setEnabled(!runningActivity.isSaving && !(editable.toString().isEmpty() ||
                        editable.toString().isBlank()));
            }
        });

        timeText = findViewById(R.id.note_time_text);
        // OR-ing in the underline flag keeps the text view's existing paint flags.
        timeText.setPaintFlags(timeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        timeText.setOnClickListener(runningActivity::onTimeTextClicked);

        dateText = findViewById(R.id.note_date_text);
        dateText.setPaintFlags(dateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        dateText.setOnClickListener(runningActivity::onDateTextClicked);

        // In add mode the button starts disabled until the watcher sees text; in edit mode it is
        // enabled at once.
        addNoteButton.setEnabled(isEditing);
        addNoteButton.setText(isEditing ? R.string.save : R.string.add_note);
        addNoteButton.setOnClickListener(this::onSaveClicked);
    }

    // Touching anything except an edit text hides the keyboard
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners(View view) {
        // Each non-EditText view, ViewGroups included, gets the listener, replacing any touch
        // listener it already had. Only views that exist at this call are covered.
        if (!(view instanceof EditText))
            view.setOnTouchListener(this::hideKeyboardOnTouch);

        if (view instanceof ViewGroup)
            for (int i=0; i<((ViewGroup)view).getChildCount(); i++)
                setupTouchListeners(((ViewGroup)view).getChildAt(i));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, and the no-title feature is requested
        // before setContentView, because Android rejects window feature requests after the content
        // is added.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_note);

        // A missing extra means add mode.
        isEditing = getIntent().getBooleanExtra("eu.soltavia.isEditingNoteExtra", false);

        setupViews();
        setupViewModel();
    }
}
