/*
 * Screen for entering or editing a peak-flow measurement. onCreate sets the dates and place names,
 * and in rewrite mode copies in a Peakflow parsed from the intent, then hands itself to a
 * PeakflowListAdapter on the recycler. The public bind methods take row views and wire them to the
 * shared fields: dates, rangeMode, beforeDrug and the selected drugs and places. The add and
 * remove methods update those selections. savePeakflow packs the fields into a Peakflow, stores it
 * as JSON in an EventDO, adds, updates or deletes that event, and sends a "noteReceiver"
 * broadcast. loadPeakflow needs placeNames filled first, which onCreate does.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.data.DrugReminderStore;
import eu.soltavia.data.RemoteEventSync;
import eu.soltavia.utils.DateUtils;
import eu.soltavia.utils.DrugCheckListAdapter;
import eu.soltavia.utils.InputUtils;
import eu.soltavia.utils.NoteAction;
import eu.soltavia.utils.PeakflowListAdapter;
import eu.soltavia.utils.PlaceChipAdapter;
import eu.soltavia.utils.Peakflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PeakflowActivity extends AppCompatActivity {
    /**
     * True while the calendar shows whole months; toggleCalendarMode flips it together with the
     * widget's display mode and the icon's colors.
     */
    boolean monthView = false;
    Peakflow loadedPeakflow;
    /**
     * Inside updateDateRange's branches this is read as the mode before a tap. True means the last
     * selection was a range, so the next tap starts a single day.
     */
    boolean rangeMode = false;
    /**
     * Which of the before/after drug tabs is active; it is set from a loaded Peakflow and by the
     * tab click handlers, and saved as it stands.
     */
    boolean beforeDrug = false;
    /**
     * The last picked day; each tap copies the tapped day here after drawing. Declared final, so
     * it only changes through setTimeInMillis.
     */
    final Calendar startDate = Calendar.getInstance();
    /**
     * Day of the latest tap. onDateSelected changes only its year, month and day, so it keeps the
     * time of day it already had (start of day from onCreate, or the loaded millis).
     */
    Calendar endDate = Calendar.getInstance();
    /**
     * The other end of a range. onDateSelected copies the previous startDate here before handling
     * a tap, so a range runs between the previous pick and the latest one.
     */
    Calendar anchorDate = Calendar.getInstance();
    ArrayList<String> selectedDrugs = new ArrayList<String>();
    ArrayList<String> selectedPlaces = new ArrayList<String>();
    /**
     * Place labels from R.array.places_list. A stored Peakflow keeps places as indices into this
     * list, and bindPlaceChips reads its first four entries.
     */
    ArrayList<String> placeNames = new ArrayList<String>();
    /**
     * One flag per entry of the drug list built in bindDrugChips, sized when that list is built.
     */
    boolean[] drugChecked;
    /**
     * Four flags matching the first four placeNames; bindPlaceChips sets the ones already
     * selected.
     */
    boolean[] placeChecked;
    /**
     * True when the intent carries "rewrite". A blank measurement then still enables saving,
     * because saving blank deletes the edited event.
     */
    boolean isRewrite = false;
    /**
     * Set when a text change reached updateSaveButton before saveButton was bound, so that
     * bindSaveButton shows the button fully opaque.
     */
    boolean textWatcherFailed = false;
    ArrayList<Double> dates = new ArrayList<>();

    RecyclerView peakflowRecycler;
    EditText measurementInput;
    String measurement;
    TextView saveButton;
    Peakflow peakflow;

    /**
     * Marks the before-drug tab as chosen. b1 is the tab being activated and gets the blue-stroke
     * background and active text color; b2 gets the plain look. selectAfterDrug does the same with
     * the flag cleared.
     */
    private void selectBeforeDrug(TextView b1, TextView b2, View v) {
        beforeDrug = true;
        b1.setBackground(getResources().getDrawable(R.drawable.rounded_rect_16dp_bluestroke_grey));
        b1.setTextColor(getResources().getColor(R.color.active_tab));
        b2.setTextColor(getResources().getColor(R.color.font_daily_nightly));
        b2.setBackground(getResources().getDrawable(R.drawable.rounded_rect_16dp));
    }

    /**
     * Draws the current selection: one day when startDate equals endDate, otherwise a range whose
     * first RangeDayDecorator argument is always the earlier date. Example: startDate on day 10
     * and endDate on day 5 give RangeDayDecorator(day 5, day 10), with day 5 going to
     * RangeEndDecorator and day 10 to RangeStartDecorator.
     */
    private void applyDecorators(MaterialCalendarView widget) {
        if (endDate.getTimeInMillis() == startDate.getTimeInMillis()) {
            widget.a(new NotesActivity.DefaultDayDecorator(this));
            widget.a(new NotesActivity.SingleDayDecorator(endDate, this));
        } else {
            widget.a(new NotesActivity.DefaultDayDecorator(this));
            if(startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
                widget.a(new NotesActivity.RangeDayDecorator(endDate, startDate, this));
                widget.a(new NotesActivity.RangeEndDecorator(endDate, this));
                widget.a(new NotesActivity.RangeStartDecorator(startDate, this));
            } else {
                widget.a(new NotesActivity.RangeDayDecorator(startDate, endDate, this));
                widget.a(new NotesActivity.RangeEndDecorator(startDate, this));
                widget.a(new NotesActivity.RangeStartDecorator(endDate, this));
            }
        }
    }

    /**
     * Switches the calendar between month and week display and recolors the mode icon's tint and
     * circle background to match.
     */
    private void toggleCalendarMode(MaterialCalendarView widget, ImageView mode, View view) {
        if(!monthView) {
            widget.state()
                    .edit()
                    .setCalendarDisplayMode(CalendarMode.MONTHS)
                    .commit();
            monthView = true;
            mode.setColorFilter(getResources().getColor(R.color.findair_white));
            mode.setBackground(getResources().getDrawable(R.drawable.circle_blue));
        } else {
            widget.state()
                    .edit()
                    .setCalendarDisplayMode(CalendarMode.WEEKS)
                    .commit();
            monthView = false;
            mode.setColorFilter(getResources().getColor(R.color.findair_night));
            mode.setBackground(getResources().getDrawable(R.drawable.circle_grey2));
        }
        // Redraws the decorators for the new display mode. rangeMode and startDate are left
        // unchanged.
        updateDateRange(widget, false);
        peakflowRecycler.b(1);
    }

    /**
     * Copies a stored Peakflow into the screen's fields. Place indices become names through
     * placeNames, and the two stored dates set startDate, endDate and anchorDate. The dates are
     * doubles rounded to millis, and range mode turns on only when they differ: [1000.0, 1000.0]
     * stays a single day, while [1000.0, 90000.0] is a range.
     */
    private void loadPeakflow(Peakflow peakflow) {
        for(Integer index: peakflow.getPlaces()) {
            selectedPlaces.add(placeNames.get(index));
        }

        selectedDrugs = peakflow.getDrugs();

        startDate.setTimeInMillis((Math.round(peakflow.getDate().get(0))));
        endDate.setTimeInMillis((Math.round(peakflow.getDate().get(1))));
        anchorDate.setTimeInMillis((Math.round(peakflow.getDate().get(0))));
        if(Math.round(peakflow.getDate().get(0)) != Math.round(peakflow.getDate().get(1))) {
            rangeMode = true;
        }

        measurement = peakflow.getMeasurement();
        dates = peakflow.getDate();
        beforeDrug = peakflow.getBeforeOrAfterDrug();
    }

    private void selectAfterDrug(TextView b1, TextView b2, View v) {
        beforeDrug = false;
        b1.setBackground(getResources().getDrawable(R.drawable.rounded_rect_16dp_bluestroke_grey));
        b1.setTextColor(getResources().getColor(R.color.active_tab));
        b2.setTextColor(getResources().getColor(R.color.font_daily_nightly));
        b2.setBackground(getResources().getDrawable(R.drawable.rounded_rect_16dp));
    }

    /**
     * The button is dimmed to 0.2 only for a new entry whose measurement is blank. In rewrite mode
     * it stays fully opaque, because saving blank deletes the event. A NullPointerException means
     * saveButton is still unbound; the flag lets bindSaveButton apply full opacity later.
     */
    private void updateSaveButton() {
        try {
            // matches("") is true only for the empty string, so after trim input made only of
            // spaces also counts as blank.
            if (!isRewrite && measurementInput.getText().toString().trim().matches("")) {
                saveButton.setAlpha((float) 0.2);
            } else {
                saveButton.setAlpha((float) 1);
            }
        } catch (NullPointerException e) {
            //saveButton not yet initialized
            textWatcherFailed = true;
        }
    }

    /**
     * Only afterTextChanged does any work: each edit rechecks the save button's opacity. The
     * EditText is kept in measurementInput, which savePeakflow reads for the value to store.
     */
    public void bindMeasurementInput(EditText editText) {
        measurementInput = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        });
    }

    /**
     * Full opacity when rewriting, or when an earlier text change could not style the button.
     * Otherwise the button keeps its current alpha until updateSaveButton next runs.
     */
    public void bindSaveButton(TextView save) {
        saveButton = save;
        if(isRewrite || textWatcherFailed) {
            save.setAlpha((float) 1);
        }
    }

    /**
     * Wires the calendar. The mode icon toggles month/week view, the label and selection start at
     * startDate, and each tap updates the three dates before rewriting the label. The final
     * applyDecorators call redraws from the loaded dates, so a loaded range is shown as a range.
     */
    public void bindDatePicker(TextView currentDate, ImageView calMode, MaterialCalendarView widget) {
        calMode.setOnClickListener((view) ->
        {
            toggleCalendarMode(widget, calMode, view);
        });

        if(!rangeMode) {
            currentDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(startDate.getTimeInMillis()));
        } else {
            currentDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(startDate.getTimeInMillis()) + "-" +
                    java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(endDate.getTimeInMillis()));
        }
        currentDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(startDate.getTimeInMillis()));
        widget.setSelectedDate(CalendarDay.from(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DAY_OF_MONTH)));  //So pentru MONTH + 1, ca altfel setează luna precedentă
        widget.setCurrentDate(CalendarDay.from(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DAY_OF_MONTH)));
        widget.a(new NotesActivity.DefaultDayDecorator(this));
        widget.a(new NotesActivity.SingleDayDecorator(startDate, PeakflowActivity.this));

        widget.setOnDateChangedListener(new OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(MaterialCalendarView calendarView, CalendarDay date, boolean selected) {
                // Each tap anchors on the previous pick and puts the tapped day in endDate;
                // updateDateRange then chooses between a single day and a range. Example from a
                // single pick on day 5: tapping day 9 draws days 5–9 and turns range mode on.
                // Tapping day 12 next anchors on day 9, but because range mode was on it draws day
                // 12 alone and turns range mode off.
                anchorDate.setTimeInMillis(startDate.getTimeInMillis());
                endDate.set(Calendar.YEAR, date.getYear());
                endDate.set(Calendar.MONTH, date.getMonth() - 1);  //-1 ca verifică cu valori de la 0-11 si nu de la 1-12
                endDate.set(Calendar.DATE, date.getDay());
                updateDateRange(widget, true);
                // startDate follows the tap only after updateDateRange, which still needs the
                // previous value to compare with endDate.
                startDate.setTimeInMillis(endDate.getTimeInMillis());
                if(!rangeMode) {
                    currentDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(startDate.getTimeInMillis()));
                } else {
                    // The label shows the earlier day first, in whichever direction the range was
                    // picked.
                    if(startDate.getTimeInMillis() > anchorDate.getTimeInMillis()) {
                        currentDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(anchorDate.getTimeInMillis()) +
                                "-" + java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(startDate.getTimeInMillis()));
                    } else {
                        currentDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(startDate.getTimeInMillis()) +
                                "-" + java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(anchorDate.getTimeInMillis()));
                    }
                }
            }
        });
        applyDecorators(widget);
    }

    /**
     * Only the before-drug look is applied here, for a loaded Peakflow with beforeDrug set. After
     * that, each tab's click activates that tab and deactivates the other.
     */
    public void bindBeforeAfterTabs(TextView afterDrugButton, TextView beforeDrugButton) {
        if(beforeDrug) {
            beforeDrugButton.setBackground(getResources().getDrawable(R.drawable.rounded_rect_16dp_bluestroke_grey));
            beforeDrugButton.setTextColor(getResources().getColor(R.color.active_tab));
            afterDrugButton.setTextColor(getResources().getColor(R.color.font_daily_nightly));
            afterDrugButton.setBackground(getResources().getDrawable(R.drawable.rounded_rect_16dp));
        }
        afterDrugButton.setOnClickListener((view) -> {
            selectAfterDrug(afterDrugButton, beforeDrugButton, view);
        });
        beforeDrugButton.setOnClickListener((view) -> {
            selectBeforeDrug(beforeDrugButton, afterDrugButton, view);
        });
    }

    /**
     * Marks the stored places among the first four names, lays out four chips per row and hands
     * placeChecked to PlaceChipAdapter. This needs placeNames to hold at least four entries and
     * placeChecked to exist already.
     */
    public void bindPlaceChips(RecyclerView recyclerView) {
        if(selectedPlaces.size() > 0) {
            for(int i=0; i<4; i++) {
                if(selectedPlaces.contains(placeNames.get(i))) {
                    placeChecked[i] = true;
                }
            }
        }

        recyclerView.a(new com.beloo.widget.chipslayoutmanager.SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.item_space2), getResources().getDimensionPixelOffset(R.dimen.item_space2)));
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(new PlaceChipAdapter(PeakflowActivity.this, placeChecked));
    }

    /**
     * Collects drug ids from the profile's current drug and from the saved reminders without
     * duplicates, then flags the ones already in selectedDrugs. Example: a profile drug of 3.0
     * becomes "3", and reminders with "3" and "7" then add only "7".
     */
    public void bindDrugChips(RecyclerView recyclerView, TextView emptyListMsg) {
        List<String> drugs = new ArrayList<>();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        DrugReminderStore drugReminderStore = new DrugReminderStore();
        // The reminders are read and the store closed before the loop below walks the returned
        // list.
        List<ReminderDO> remindersResults = drugReminderStore.getReminders();
        drugReminderStore.close();

        ((MainApplication) getApplication()).getProfile(new MainApplication.ProfileCallback() {
            @Override
            public void onComplete(ProfilesDO profilesDO) {
                if (!drugs.contains(String.valueOf((int) Math.round(profilesDO.getActualDrug())))) {
                    drugs.add(String.valueOf((int) Math.round(profilesDO.getActualDrug())));
                }
            }
        });

        for (ReminderDO reminder : remindersResults) {
            if (!drugs.contains(reminder.getDrugId())) {
                drugs.add(reminder.getDrugId());
            }
        }

        // One flag per drug, matched by position to the list given to DrugCheckListAdapter.
        drugChecked = new boolean[drugs.size()];
        if(selectedDrugs.size() > 0) {
            for(int i=0; i<drugs.size(); i++) {
                if(selectedDrugs.contains(drugs.get(i))) {
                    drugChecked[i] = true;
                }
            }
        }
        // An empty list, or one holding only "-1", shows the empty message instead of the chips;
        // the adapter is still set.
        if(drugs.size() == 0 || (drugs.size() == 1 && drugs.get(0).equals(("-1")))) {
            emptyListMsg.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        recyclerView.setAdapter(new DrugCheckListAdapter(this, drugs, drugChecked));
    }

    /**
     * Redraws the calendar for a tap (clicked true) or for a view-mode toggle (clicked false). The
     * branches are written for a tap: rangeMode there still holds the mode before it. True means
     * the last selection was a range, so this tap becomes a single day; false means a different
     * day starts a range. After a tap, rangeMode holds the new mode.
     */
    void updateDateRange(MaterialCalendarView widget, boolean clicked) {
        long selectedStart = startDate.getTimeInMillis();
        if(!clicked) {
            // On a toggle, flipping rangeMode first makes the branches draw the current mode
            // instead of the next one. Example: in range mode with the anchor on day 5 and the end
            // on day 9, the flip sends control to the range branch, which draws days 5–9.
            if(rangeMode) {
                rangeMode = false;
            } else {
                rangeMode = true;
            }
            // On a toggle the range is redrawn from the anchor, so startDate matches anchorDate
            // for the comparisons below and is restored at the end.
            startDate.setTimeInMillis(anchorDate.getTimeInMillis());
        }
        if (rangeMode) {
            widget.a(new NotesActivity.DefaultDayDecorator(this));
            widget.a(new NotesActivity.SingleDayDecorator(endDate, PeakflowActivity.this));
            if(clicked) {
                rangeMode = false;
            }
        } else {
            // Tapping the day already picked keeps a single day and leaves range mode off.
            if (endDate.getTimeInMillis() == startDate.getTimeInMillis()) {
                widget.a(new NotesActivity.DefaultDayDecorator(this));
                widget.a(new NotesActivity.SingleDayDecorator(endDate, PeakflowActivity.this));
            } else {
                widget.a(new NotesActivity.DefaultDayDecorator(this));
                if(startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
                    widget.a(new NotesActivity.RangeDayDecorator(endDate, startDate, PeakflowActivity.this));
                    widget.a(new NotesActivity.RangeEndDecorator(endDate, PeakflowActivity.this));
                    widget.a(new NotesActivity.RangeStartDecorator(startDate, PeakflowActivity.this));
                } else {
                    widget.a(new NotesActivity.RangeDayDecorator(startDate, endDate, PeakflowActivity.this));
                    widget.a(new NotesActivity.RangeEndDecorator(startDate, PeakflowActivity.this));
                    widget.a(new NotesActivity.RangeStartDecorator(endDate, PeakflowActivity.this));
                }
                if(clicked) {
                    rangeMode = true;
                }
            }
        }
        // Undoes the flip made for the toggle, so a toggle never changes rangeMode, and restores
        // the real startDate.
        if(!clicked) {
            if(rangeMode) {
                rangeMode = false;
            } else {
                rangeMode = true;
            }
            startDate.setTimeInMillis(selectedStart);
        }
    }

    /**
     * Removes the first equal entry; nothing happens when the drug is absent.
     */
    public void removeDrug(String drug) {
        selectedDrugs.remove(drug);
    }

    /**
     * Only updates the field; savePeakflow takes the value to store from measurementInput.
     */
    public void setMeasurement(String text) {
        measurement = text;
    }

    /**
     * Keeps selectedDrugs free of repeats, so the same drug reported twice is stored once.
     */
    public void addDrug(String drug) {
        if(!selectedDrugs.contains(drug)) {
            selectedDrugs.add(drug);
        }
    }

    /**
     * Places are kept by name here and are turned into indices only when saving.
     */
    public void addPlace(String place) {
        if(!selectedPlaces.contains(place)) {
            selectedPlaces.add(place);
        }
    }

    public void removePlace(String place) {
        selectedPlaces.remove(place);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);      //Pentru scoaterea ActionBar-ului
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);     //Ca sa ocupe tot ecranul
        setContentView(R.layout.activity_peakflow);

        // Applied from the root of the layout, so every tap outside a text field hides the
        // keyboard.
        setupUI(findViewById(R.id.parent));

        peakflowRecycler = findViewById(R.id.peakflowRecycler);

        // All three dates start at the beginning of today, so a new entry shows a single day;
        // loadPeakflow may overwrite them.
        startDate.setTimeInMillis(DateUtils.startOfDay(new Date()).getTime());
        endDate.setTimeInMillis(DateUtils.startOfDay(new Date()).getTime());
        anchorDate.setTimeInMillis(DateUtils.startOfDay(new Date()).getTime());

        // Filled before loadPeakflow runs, because it looks places up in this list by index.
        placeNames.addAll(Arrays.asList(getResources().getStringArray(R.array.places_list)));

        // The assignment inside the condition stores the flag in isRewrite for later use by the
        // save button and savePeakflow.
        if (isRewrite = getIntent().getBooleanExtra("rewrite", false)) {
            loadedPeakflow = new Gson().fromJson(getIntent().getStringExtra("peakflowJson"), Peakflow.class);
            loadPeakflow(loadedPeakflow);
        }

        PeakflowListAdapter peakflowListAdapter = new PeakflowListAdapter(PeakflowActivity.this, isRewrite);
        peakflowRecycler.setLayoutManager(new LinearLayoutManager(this));
        peakflowRecycler.setAdapter(peakflowListAdapter);

        // All four places start unchecked; bindPlaceChips then sets the ones already selected.
        placeChecked = new boolean[]{false, false, false, false};
    }

    /**
     * In rewrite mode this holds the loaded value until setMeasurement replaces it.
     */
    public String getMeasurement() {
        return measurement;
    }

    /**
     * Builds the event from the current fields and takes one of three paths. A blank measurement
     * in rewrite mode deletes the edited event. A rewrite with a value updates the event remotely
     * and replaces the local copy. A new entry is added remotely and saved locally, except when
     * blank: then nothing is sent and the screen stays open.
     */
    public void savePeakflow() {
        // Disabled so a second tap cannot start another save; only the blank new-entry path turns
        // it back on.
        saveButton.setClickable(false);
        peakflow = new Peakflow();
        ArrayList<Double> date = new ArrayList<>();
        // Dates are stored as [earlier, later] epoch millis as doubles. A single day stores the
        // same value twice, which is what loadPeakflow checks to restore single mode. A range is
        // the one the calendar draws, from anchorDate to endDate.
        if(!rangeMode) {
            date.add((double) startDate.getTimeInMillis());
            date.add((double) startDate.getTimeInMillis());
        } else {
            if(endDate.getTimeInMillis() > anchorDate.getTimeInMillis()) {
                date.add((double) anchorDate.getTimeInMillis());
                date.add((double) endDate.getTimeInMillis());
            } else {
                date.add((double) endDate.getTimeInMillis());
                date.add((double) anchorDate.getTimeInMillis());
            }
        }
        peakflow.setBeforeOrAfterDrug(beforeDrug);
        peakflow.setDate(date);
        peakflow.setDrugs(selectedDrugs);
        // Places are stored as indices into placeNames, the form loadPeakflow reads back.
        peakflow.setPlaces(InputUtils.indicesOf(selectedPlaces, placeNames));
        peakflow.setMeasurement(measurementInput.getText().toString());

        Gson gson = new Gson();
        String peakflowJson = gson.toJson(peakflow);

        EventDO event = new EventDO();
        // The event's date is the time of saving; the measured day or range lives only in the
        // JSON.
        event.setDate((double) (new Date()).getTime());
        event.setTitle("PEF");
        event.setJson(peakflowJson);
        event.setType(1d);

        // The original event comes from the "eventJson" extra. The delete broadcast carries no
        // noteExtra, unlike the update and add paths.
        if(measurementInput.getText().toString().trim().matches("") && isRewrite) {
            DrugReminderStore drugReminderStore = new DrugReminderStore();
            drugReminderStore.deleteEvent(gson.fromJson(getIntent().getStringExtra("eventJson"), EventDO.class));
            drugReminderStore.close();
            Intent deleteIntent = new Intent("noteReceiver");
            sendBroadcast(deleteIntent);
        } else if(isRewrite) {
            EventDO currentJson = gson.fromJson(getIntent().getStringExtra("eventJson"), EventDO.class);
            // Keeping the old eventId and userId makes the remote update target the same record.
            // The local copy is replaced only if the callback returns a non-null event.
            event.setEventId(currentJson.getEventId());
            event.setUserId(currentJson.getUserId());
            event.setToSend(true);
            RemoteEventSync.getInstance((MainApplication) getApplication()).updateEvent(event, new RemoteEventSync.SyncCallback()
            {
                @Override
                public void onComplete(EventDO event)
                {
                    // A null event means the update gave no result; the local copy is then left as
                    // it was and nothing is broadcast.
                    if (event == null) return;

                    final DrugReminderStore dbStore = new DrugReminderStore();
                    // The old local row is removed and the returned event saved, so the edited
                    // record is replaced rather than duplicated.
                    dbStore.deleteEvent(currentJson);
                    dbStore.saveEvent(event);
                    dbStore.close();
                    Intent intent = new Intent("noteReceiver");
                    intent.putExtra("noteExtra", NoteAction.PEF_UPDATED);
                    sendBroadcast(intent);
                }
            });
        } else {
            // A blank new entry re-enables the button and returns before onBackPressed, so the
            // screen stays open.
            if(measurementInput.getText().toString().trim().matches("")) {
                saveButton.setClickable(true);
                return;
            }
            RemoteEventSync.getInstance((MainApplication) getApplication()).addEvent(event, new RemoteEventSync.SyncCallback()
            {
                @Override
                public void onComplete(EventDO event)
                {
                    // Only a non-null result is saved locally and announced with PEF_ADDED.
                    if (event == null) return;

                    final DrugReminderStore dbStore = new DrugReminderStore();
                    dbStore.saveEvent(event);
                    dbStore.close();
                    Intent intent = new Intent("noteReceiver");
                    intent.putExtra("noteExtra", NoteAction.PEF_ADDED);
                    sendBroadcast(intent);
                }
            });
        }
        // Runs right after the request is started, without waiting for either callback.
        onBackPressed();
    }

    /**
     * Walks the view tree depth-first and attaches the listener to every view that is not an
     * EditText, view groups included.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A NullPointerException from hiding the keyboard is swallowed, so the touch
                    // still goes on to the view.
                    try {
                        InputUtils.hideKeyboard(PeakflowActivity.this);
                    } catch (NullPointerException nullEx) {
                    }
                    // Returning false leaves the touch unconsumed, so the view's own clicks and
                    // scrolling still work.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
}
