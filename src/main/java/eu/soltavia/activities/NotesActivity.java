/*
 * Runs the screen for writing a new health note or editing an existing one: free text, one day or
 * a day range, places, drugs, irritants and symptoms. onCreate reads the resource lists and, when
 * the "rewrite" extra is set, restores a note parsed from "noteJson" through loadNote before
 * building the NoteEditorAdapter. The public setup and bind methods take the section views and
 * wire them to selection state held in the activity's fields, and every change to that state calls
 * updateSaveButton. The calendar state sits in three shared Calendar objects that the date
 * listener, refreshCalendar and the day decorators all read. saveNote packs the state into a Note,
 * serializes it with Gson into an EventDO, adds, updates or deletes it through RemoteEventSync and
 * DrugReminderStore, and broadcasts on "noteReceiver".
 */
package eu.soltavia.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.data.DrugReminderStore;
import eu.soltavia.data.RemoteEventSync;
import eu.soltavia.utils.Note;
import eu.soltavia.utils.Symptom;
import eu.soltavia.utils.NoteAction;
import eu.soltavia.utils.NoteEditorAdapter;
import eu.soltavia.utils.DrugCheckListAdapter;
import eu.soltavia.utils.PlaceChipAdapter;
import eu.soltavia.utils.InputUtils;
import eu.soltavia.utils.ViewAnimator;
import eu.soltavia.utils.DimenUtils;
import eu.soltavia.utils.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class NotesActivity extends AppCompatActivity {

    /**
     * True while the calendar is in month mode; toggleCalendarMode flips it together with the mode
     * and the button colours.
     */
    boolean calendarExpanded = false;
    /**
     * When true, the note covers the span between startDate and tempDate rather than the single
     * day in startDate. loadNote sets it for a stored range, and refreshCalendar switches it on
     * date taps.
     */
    boolean rangeMode = false;

    /**
     * Always a fresh Note, even when editing; saveNote fills every field it stores before
     * serializing it.
     */
    Note note = new Note();
    /**
     * The day last chosen; after each date tap it is set equal to endDate, so it holds the newest
     * tap.
     */
    Calendar startDate = Calendar.getInstance();
    /**
     * The day just tapped, written by the date listener before the calendar is redrawn.
     */
    Calendar endDate = Calendar.getInstance();
    /**
     * The other end of a range: each date tap copies the previous startDate here, so it holds the
     * tap before the newest one.
     */
    Calendar tempDate = Calendar.getInstance();

    /**
     * One flag per collapsible section; each toggle method passes its flag to animateToggle and
     * stores the state it returns.
     */
    boolean placesExpanded = false;
    boolean symptomsExpanded = false;
    boolean irritantsExpanded = false;
    boolean drugsExpanded = false;

    RecyclerView symptomGrid;
    RecyclerView chipsRecycler;
    RecyclerView notesRecycler;

    TextView symptomsLabel;
    TextView saveButton;

    NotesActivity.ChosenSymptomsAdapter chosenAdapter;
    NotesActivity.SymptomPickerAdapter symptomAdapter;


    /**
     * Indexed by the same twelve positions as irritantFlags and the icon array in setupIrritants.
     */
    String[] irritantNames;
    /**
     * Every symptom in resource order; a symptom's index here is what gets saved and what decides
     * where it returns in the picker.
     */
    ArrayList<String> allSymptoms;
    /**
     * Four entries, paired by index with the first four entries of placeNames and handed to
     * PlaceChipAdapter.
     */
    boolean[] placeChecked;
    /**
     * Symptoms still offered in the picker grid; a symptom moves out of this list when it is added
     * to chosenSymptoms and back in when it is removed.
     */
    ArrayList<String> symptomChoices;
    ArrayList<String> chosenSymptoms;

    /**
     * String ids of the checked drugs; loadNote replaces this list with the stored note's list.
     */
    ArrayList<String> drugs = new ArrayList<>();
    boolean[] drugChecked;

    /**
     * One slot per irritant tile, 1 for selected and 0 otherwise; getSelectedIrritants turns it
     * into a list of indices.
     */
    int[] irritantFlags = new int[12];
    /**
     * Starting text handed to NoteEditorAdapter; it holds the stored note's text when editing.
     */
    String content = "";
    ArrayList<String> selectedPlaces = new ArrayList<>();
    ArrayList<String> placeNames = new ArrayList<>();
    /**
     * Always two epoch-millisecond values once filled, earlier first; two equal values mean a
     * single day.
     */
    ArrayList<Double> dates = new ArrayList<>();
    /**
     * Null until bindNoteText runs; updateSaveButton catches the NullPointerException an early
     * call hits.
     */
    EditText noteInput;

    /**
     * Taken from the "rewrite" extra; when true the save button is always fully opaque and
     * saveNote updates or deletes the event passed in "eventJson".
     */
    boolean rewriting = false;

    /**
     * Set when updateSaveButton ran before its views were bound, so bindSaveButton shows the
     * button at full opacity later.
     */
    boolean viewMissing = false;


    Note loadedNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so these two
        // calls have to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_notes);
        View root = this.findViewById(R.id.parent);
        // Walks the inflated tree once, so only views that exist at this point get the
        // keyboard-hiding touch listener.
        setupUI(root);

        chosenSymptoms = new ArrayList<String>();
        symptomChoices = new ArrayList<String>();
        allSymptoms = new ArrayList<String>();

        irritantNames = getResources().getStringArray(R.array.irritants_list);
        placeNames.addAll(Arrays.asList(getResources().getStringArray(R.array.places_list)));
        // All three calendars start at midnight today, so in single-day mode startDate and endDate
        // compare equal by millis.
        startDate.setTimeInMillis(DateUtils.startOfDay(new Date()).getTime());
        endDate.setTimeInMillis(DateUtils.startOfDay(new Date()).getTime());
        tempDate.setTimeInMillis(DateUtils.startOfDay(new Date()).getTime());

        rewriting = getIntent().getBooleanExtra("rewrite", false);

        chosenSymptoms = new ArrayList<String>();
        symptomChoices = new ArrayList<String>();
        allSymptoms = new ArrayList<String>();
        String[] symptomNames;
        symptomNames = getResources().getStringArray(R.array.symptoms_list);

        symptomChoices.addAll(Arrays.asList(symptomNames));
        allSymptoms.addAll(Arrays.asList(symptomNames));

        // loadNote indexes allSymptoms and removes from symptomChoices, so it has to run after
        // both lists are filled and before the adapter gets content.
        if (rewriting) {
            Gson gson = new Gson();
            // The parsed note is kept in loadedNote; the field note stays the empty Note that
            // saveNote fills.
            Note note = gson.fromJson(getIntent().getStringExtra("noteJson"), Note.class);
            loadedNote = note;
            loadNote(loadedNote);
        }

        // The adapter is built after loadNote so that, when editing, it receives the stored text
        // in content.
        NoteEditorAdapter adapter = new NoteEditorAdapter(this, content, rewriting);


        notesRecycler = (RecyclerView) this.findViewById(R.id.notesRecycler);

        notesRecycler.setLayoutManager(new LinearLayoutManager(this));

        notesRecycler.setAdapter(adapter);

        // All four start unchecked; setupPlacesGrid sets them later from selectedPlaces.
        placeChecked = new boolean[]{false, false, false, false};

    }

    /**
     * Request code 22 is the one onActivityResult checks for a picked symptom.
     */
    private void openSymptomPicker(View v) {
        Intent i = new Intent(this, SymptomsList.class);
        startActivityForResult(i, 22);
    }

    private void toggleDrugs(ImageView i, LinearLayout draw, FrameLayout button, View v) {
        drugsExpanded = animateToggle(i, draw, drugsExpanded, button);
    }

    private void togglePlaces(ImageView i, RelativeLayout draw, FrameLayout button, View v) {
        placesExpanded = animateToggle(i, draw, placesExpanded, button);
    }

    private void toggleIrritants(ImageView i, TableLayout draw, FrameLayout button, View v) {
        irritantsExpanded = animateToggle(i, draw, irritantsExpanded, button);
    }

    private void toggleSymptoms(ImageView i, RecyclerView draw, FrameLayout button, View v) {
        symptomsExpanded = animateToggle(i, draw, symptomsExpanded, button);
    }

    /**
     * Draws the current selection. With equal start and end millis it marks one day; otherwise it
     * orders the two calendars so RangeDayDecorator gets earlier then later, RangeEndDecorator the
     * earlier end and RangeStartDecorator the later end. For example, start on day 10 and end on
     * day 7 marks 7 as the earlier end, 10 as the later end, and the days between.
     */
    private void decorateCalendar(MaterialCalendarView widget) {

        DayViewDecorator d;
        if (endDate.getTimeInMillis() == startDate.getTimeInMillis()) {
            widget.a(new DefaultDayDecorator(this));
            d = new SingleDayDecorator(endDate, this);
            widget.a(d);
        } else {
            widget.a(new DefaultDayDecorator(this));

            if (startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
                DayViewDecorator d2 = new RangeDayDecorator(endDate, startDate, this);
                widget.a(d2);
                d = new RangeEndDecorator(endDate, this);
                widget.a(d);
                d = new RangeStartDecorator(startDate, this);
            } else {
                DayViewDecorator d2 = new RangeDayDecorator(startDate, endDate, this);
                widget.a(d2);
                d = new RangeEndDecorator(startDate, this);
                widget.a(d);
                d = new RangeStartDecorator(endDate, this);
            }
            widget.a(d);
        }
    }

    /**
     * Switches the calendar between month and week mode, recolours the button, then redraws the
     * selection with refreshCalendar in its non-tap form.
     */
    private void toggleCalendarMode(MaterialCalendarView widget, ImageView iv, View v) {
        if (!calendarExpanded) {
            widget.i().a().a(CalendarMode.MONTHS).a();


            calendarExpanded = true;

            iv.setColorFilter(getResources().getColor(R.color.findair_white));
            iv.setBackground(getResources().getDrawable(R.drawable.circle_blue));
        } else {
            widget.i().a().a(CalendarMode.WEEKS).a();

            calendarExpanded = false;
            iv.setColorFilter(getResources().getColor(R.color.findair_night));


            iv.setBackground(getResources().getDrawable(R.drawable.circle_grey2));
        }
        refreshCalendar(widget, false);
        notesRecycler.d(1);
    }

    /**
     * Swaps the section's plus/minus icon and collapses or expands the drawer view, returning the
     * new expanded state for the caller to store. On API 21 and above an animated vector is set
     * and started through whichever animated class it turns out to be; older versions get a static
     * plus or minus image.
     */
    private boolean animateToggle(ImageView i, View draw, boolean expanded, View button) {
        AtomicReference<AnimatedVectorDrawable> avd = new AtomicReference<>();
        AtomicReference<AnimatedVectorDrawableCompat> avdc = new AtomicReference<>();

        // Expanded means the drawer is closing, so the icon animates back to a plus.
        if (expanded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                i.setImageDrawable(getDrawable(R.drawable.avd_anim));

                Drawable d = i.getDrawable();

                if (d instanceof AnimatedVectorDrawableCompat) {
                    avdc.set((AnimatedVectorDrawableCompat) d);
                    avdc.get().start();
                } else {
                    if (d instanceof AnimatedVectorDrawable) {
                        avd.set((AnimatedVectorDrawable) d);
                        avd.get().start();
                    }
                }
            } else {
                i.setImageDrawable(getResources().getDrawable(R.drawable.plus_256));
            }


            ViewAnimator.collapse(draw);
            expanded = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                i.setImageDrawable(getDrawable(R.drawable.avd_p_to_min));


                Drawable d = i.getDrawable();

                if (d instanceof AnimatedVectorDrawableCompat) {
                    avdc.set((AnimatedVectorDrawableCompat) d);
                    avdc.get().start();
                } else {
                    if (d instanceof AnimatedVectorDrawable) {
                        avd.set((AnimatedVectorDrawable) d);
                        avd.get().start();
                    }
                }
            } else {
                i.setImageDrawable(getResources().getDrawable(R.drawable.minus_256));
            }

            // The drawer is made visible before ViewAnimator.expand runs on it.
            draw.setVisibility(View.VISIBLE);
            ViewAnimator.expand(draw);

            // On every expand, of whichever section, both symptom adapters are rebuilt from the
            // current symptomChoices and chosenSymptoms. This needs chipsRecycler and symptomGrid,
            // so setupSymptomPicker must have run first.
            symptomAdapter = new NotesActivity.SymptomPickerAdapter();
            chosenAdapter = new NotesActivity.ChosenSymptomsAdapter();

            chipsRecycler.setAdapter(chosenAdapter);
            symptomGrid.setAdapter(symptomAdapter);
            expanded = true;
        }

        return expanded;
    }

    /**
     * Shows the save button at full opacity when editing or when any input is present, and at 20%
     * otherwise. Text counts only if something other than whitespace remains after trim;
     * matches("") is true only for the empty string.
     */
    private void updateSaveButton() {
        try {
            if (rewriting ||
                    !noteInput.getText().toString().trim().matches("") ||
                    selectedPlaces.size() != 0 ||
                    drugs.size() != 0 ||
                    getSelectedIrritants().size() != 0 ||
                    chosenSymptoms.size() != 0

            ) {
                saveButton.setAlpha(1f);
            } else {
                saveButton.setAlpha(0.20f);
            }

        } catch (NullPointerException ex) {
            // Reached when the text field or the button is not bound yet; the flag lets
            // bindSaveButton make up for it.
            viewMissing = true;

        }
    }

    /**
     * Keeps the field for saveNote and updateSaveButton, and re-checks the save button after every
     * edit.
     */
    public void bindNoteText(EditText editText) {
        noteInput = editText;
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
     * Stores the chip list, the picker grid and the label, which the adapters, animateToggle and
     * onActivityResult use later, then sets up both lists and the button that opens the full
     * symptom list.
     */
    public void setupSymptomPicker(ImageView toggle, LinearLayout symptomDrawer, RecyclerView chips,
                                   RecyclerView symptoms, ImageButton addSymptom, FrameLayout toggleButton, TextView chipsLabel) {
        chipsRecycler = chips;
        symptomGrid = symptoms;
        symptomsLabel = chipsLabel;

        // A restored note already has chosen symptoms, so the label switches to its chosen form at
        // once.
        if (chosenSymptoms.size() > 0) {
            chipsLabel.setText(getResources().getString(R.string.chosen_symptoms));
        }


        // On API 21 and above the icon starts as the animated plus-to-minus drawable, scaled to
        // 70%.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            toggle.setImageDrawable(getResources().getDrawable(R.drawable.avd_p_to_min));
            toggle.setScaleX(.7f);
            toggle.setScaleY(.7f);
        }


        toggleButton.setOnClickListener(
                (v) -> toggleDrugs((ImageView) toggle,

                        symptomDrawer, toggleButton, v)
        );


        // The gravity resolver returns Gravity.LEFT for every position, so all chips align left.
        chips.setLayoutManager(ChipsLayoutManager.newBuilder(this)
                .a(3)
                .a(false)
                .c(5)
                .a(new IChildGravityResolver() {
                          @Override
                          public int getItemGravity(int position) {
                              return Gravity.LEFT;
                          }
                      }
                )
                .d(1)
                .b(1)
                .b(true)
                .a()
        );

        chosenAdapter = new NotesActivity.ChosenSymptomsAdapter();
        // The same item_space offset is passed for both spacing arguments.
        chips.a(new SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.item_space), getResources().getDimensionPixelOffset(R.dimen.item_space)));
        chips.setAdapter(chosenAdapter);

        symptoms.a(new SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.item_space2), getResources().getDimensionPixelOffset(R.dimen.item_space2)));
        // Four symptom tiles per row.
        symptoms.setLayoutManager(new GridLayoutManager(this, 4) {
            @Override
            public boolean f() {
                return false;
            }
        });

        c.a.a.a.b_2 animator = new c.a.a.a.b_2();
        animator.a(300);
        symptoms.setItemAnimator(animator);

        symptomAdapter = new NotesActivity.SymptomPickerAdapter();

        c.a.a.a.b_2 finalAnimator = new c.a.a.a.b_2();
        finalAnimator.c(400);
        symptoms.setItemAnimator(finalAnimator);
        symptoms.setAdapter(symptomAdapter);

        // Opens SymptomsList; the choice comes back through onActivityResult.
        addSymptom.setOnClickListener(
                (v) -> openSymptomPicker(v)
        );

    }

    /**
     * Builds the irritant grid by hand as three rows of four tiles, twelve in all, each tagged
     * with its index and showing its restored selection as a fog overlay.
     */
    public void setupIrritants(ImageView toggle, TableLayout irritantsGrid, LayoutInflater inflater, FrameLayout toggleButton) {
        LayoutInflater inflater1 = inflater;

        // The listener has to exist before the loop, because each tile is given the field's value
        // at the time it is built.
        createIrritantListener();

        // Paired by index with irritantNames and irritantFlags; all three need twelve entries,
        // since the loop reads k from 0 to 11.
        Drawable[] icons = new Drawable[]{
                getResources().getDrawable(R.drawable.grass),
                getResources().getDrawable(R.drawable.tree),
                getResources().getDrawable(R.drawable.activity),
                getResources().getDrawable(R.drawable.smoke),
                getResources().getDrawable(R.drawable.animals),
                getResources().getDrawable(R.drawable.dust),
                getResources().getDrawable(R.drawable.airquality),
                getResources().getDrawable(R.drawable.mold),
                getResources().getDrawable(R.drawable.stress),
                getResources().getDrawable(R.drawable.temperature),
                getResources().getDrawable(R.drawable.perfums),
                getResources().getDrawable(R.drawable.food)
        };

        int parentWidth;

        // Tile width is the screen width minus the 8 dp margins on both sides of four tiles, split
        // four ways. For example, 1080 px at density 3 gives (1080 − 8·24) / 4 = 222 px.
        parentWidth = (getResources().getDisplayMetrics().widthPixels - DimenUtils.dpToPx(this, 8) * 8) / 4;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            toggle.setImageDrawable(getResources().getDrawable(R.drawable.avd_p_to_min));
            toggle.setScaleX(.7f);
            toggle.setScaleY(.7f);
        }


        toggleButton.setOnClickListener(
                (v) -> toggleIrritants((ImageView) toggle,

                        irritantsGrid, toggleButton, v)
        );

        // Tile height is 100 dp turned into pixels with this density; at density 3 that is 300 px.
        float scale = getResources().getDisplayMetrics().density;
        int k = 0;
        for (int i = 0; i < 3; i++) {

            TableRow row = new TableRow(this);
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            row.setLayoutParams(rowParams);
            for (int j = 0; j < 4; j++) {

                FrameLayout irritantBlock = (FrameLayout) inflater1.inflate(R.layout.item_notes_single_place, row, false);

                Drawable icon = icons[k];
                TextView t = (TextView) irritantBlock.findViewById(R.id.place_name);
                ImageView iv = (ImageView) irritantBlock.findViewById(R.id.icon_place);
                LinearLayout fog = (LinearLayout) irritantBlock.findViewById(R.id.fog);

                // Tiles selected in a restored note start with the fog overlay shown.
                if (irritantFlags[k] == 1) {
                    fog.setVisibility(View.VISIBLE);
                } else {
                    fog.setVisibility(View.GONE);
                }

                String irritantName = irritantNames[k];
                // Capitalizes the first letter, so "dust" shows as "Dust"; an empty name would
                // throw StringIndexOutOfBoundsException here.
                String firstChar = irritantName.substring(0, 1);
                String rest = irritantName.substring(1);

                t.setText(firstChar.toUpperCase() + rest);
                // The boxed index is what the click listener casts back to int to find the flag.
                irritantBlock.setTag((Integer) k);
                iv.setImageDrawable(icon);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(Math.round(parentWidth), (int) (100 * scale), 1f);

                lp.setMargins(DimenUtils.dpToPx(this, 8), DimenUtils.dpToPx(this, 4), DimenUtils.dpToPx(this, 8), DimenUtils.dpToPx(this, 4));

                irritantBlock.setLayoutParams(lp);


                irritantBlock.setOnClickListener(irritantClickListener);

                row.addView(irritantBlock);
                k = k + 1;
            }
            // Zero height with weight 1 makes the three rows share the table's height equally.
            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f);
            irritantsGrid.addView(row, tableParams);

        }
    }

    /**
     * Sets up the four-column place grid and marks which of the first four places are already
     * selected before handing the flags to PlaceChipAdapter.
     */
    public void setupPlacesGrid(ImageView toggle, RecyclerView placeGrid, FrameLayout toggleButton) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            toggle.setImageDrawable(getResources().getDrawable(R.drawable.avd_p_to_min));
            toggle.setScaleX(.7f);
            toggle.setScaleY(.7f);
        }


        toggleButton.setOnClickListener(
                (v) -> toggleSymptoms((ImageView) toggle,
                        placeGrid, toggleButton, v)
        );


        placeGrid.a(new SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.item_space2), getResources().getDimensionPixelOffset(R.dimen.item_space2)));
        placeGrid.setLayoutManager(new GridLayoutManager(this, 4));

        // Only the first four place names are checked, matching the four-entry placeChecked array;
        // placeNames needs at least four entries.
        if (selectedPlaces.size() > 0) {
            for (int i = 0; i < 4; i++) {
                if (selectedPlaces.contains(placeNames.get(i))) {
                    placeChecked[i] = true;
                }
            }
        }

        PlaceChipAdapter adapter = new PlaceChipAdapter(this, placeChecked);
        placeGrid.setAdapter(adapter);
    }

    /**
     * Builds the drug choices from the profile's current drug and the drugs of the stored
     * reminders, without duplicates, then pre-checks those already in the drugs field.
     */
    public void setupDrugsList(ImageView toggle, RecyclerView drugs, FrameLayout toggleButton, TextView noDrugs, RelativeLayout drugsLayout) {
        List<String> allDrugs = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {



            toggle.setImageDrawable(getDrawable(R.drawable.avd_p_to_min));
            toggle.setScaleX(.7f);
            toggle.setScaleY(.7f);
        }


        toggleButton.setOnClickListener(
                (v) -> togglePlaces((ImageView) toggle,
                        drugsLayout, toggleButton, v)
        );


        drugs.setLayoutManager(new GridLayoutManager(this, 3));

        // The reminders are read into a list and the store is closed right away; the loop below
        // works on that list.
        DrugReminderStore store = new DrugReminderStore();
        List<ReminderDO> existingReminders = store.getReminders();
        store.close();

        ((MainApplication) getApplication()).getProfile(new MainApplication.ProfileCallback() {
            @Override
            public void onComplete(ProfilesDO profile) {
                // The profile's drug value is rounded to an int and kept as a string, so 12.0
                // becomes "12", the same form as the reminder ids.
                if (!allDrugs.contains(String.valueOf((int) Math.round(profile.getActualDrug())))) {
                    allDrugs.add(String.valueOf((int) Math.round(profile.getActualDrug())));
                }

            }
        });


        for (ReminderDO d : existingReminders) {
            if (!allDrugs.contains(d.getDrugId())) {
                allDrugs.add(d.getDrugId());
            }
        }
        // Every flag starts false; the array's length is the number of ids collected at this
        // point.
        drugChecked = new boolean[allDrugs.size()];


        // this.drugs is the field of selected ids, not the RecyclerView parameter that shares its
        // name.
        if (this.drugs.size() > 0) {
            for (int i = 0; i < allDrugs.size(); i++) {
                if (this.drugs.contains(allDrugs.get(i))) {
                    drugChecked[i] = true;
                }
            }
        }

        // An empty list, or one holding only the id "-1", shows the no-drugs message in place of
        // the list.
        if (allDrugs.size() == 0 || (allDrugs.size() == 1 && allDrugs.get(0).equals("-1"))) {
            noDrugs.setVisibility(View.VISIBLE);
            drugs.setVisibility(View.GONE);
        }
        DrugCheckListAdapter adapter = new DrugCheckListAdapter(this, allDrugs, drugChecked);

        drugs.setAdapter(adapter);
    }


    /**
     * Keeps the button for updateSaveButton and saveNote; editing, or an earlier failed update,
     * shows it at full opacity at once.
     */
    public void bindSaveButton(TextView save) {
        saveButton = save;
        if (rewriting || viewMissing) {
            save.setAlpha(1f);
        }
    }

    /**
     * Wires the calendar button and date taps, shows the current day or range in the short locale
     * date format, and draws the first decoration.
     */
    public void setupDatePicker(TextView datePreview, ImageView buttonCalendar, MaterialCalendarView widget) {
        buttonCalendar.setOnClickListener(
                (v) -> toggleCalendarMode(widget,
                        buttonCalendar, v)
        );

        if (!rangeMode) {
            datePreview.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(startDate.getTimeInMillis()));
        } else {
            datePreview.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(startDate.getTimeInMillis())
                    + "-" + DateFormat.getDateInstance(DateFormat.SHORT).format(endDate.getTimeInMillis()));
        }

        // Calendar.MONTH is zero-based, so it is shifted up by one for CalendarDay.from.
        widget.setSelectedDate(CalendarDay.from(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DATE)));
        widget.setCurrentDate(CalendarDay.from(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DATE)));

        DayViewDecorator todayDecorator = new DefaultDayDecorator(this);
        widget.a(todayDecorator);

        DayViewDecorator selectedDecorator = new SingleDayDecorator(startDate, this);
        widget.a(selectedDecorator);

        // Each tap moves the old start into tempDate, writes the tapped day into endDate, redraws,
        // then sets startDate to the tap. Only year, month and day are set, so endDate keeps its
        // time of day and stays comparable with startDate. The preview always puts the earlier day
        // first: in range mode, a tap on day 9 after day 5 shows day 5 then day 9.
        OnDateSelectedListener onDateChangedListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView calendarView, CalendarDay date, boolean selected) {
                tempDate.setTimeInMillis(startDate.getTimeInMillis());

                endDate.set(Calendar.YEAR, date.b());
                endDate.set(Calendar.MONTH, date.c() - 1);
                endDate.set(Calendar.DATE, date.d());

                refreshCalendar(widget, true);

                startDate.setTimeInMillis(endDate.getTimeInMillis());
                if (!rangeMode) {
                    datePreview.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(startDate.getTimeInMillis()));
                } else {
                    if (startDate.getTimeInMillis() > tempDate.getTimeInMillis()) {
                        datePreview.setText(
                                DateFormat.getDateInstance(DateFormat.SHORT).format(tempDate.getTimeInMillis())
                                        + "-" + DateFormat.getDateInstance(DateFormat.SHORT).format(startDate.getTimeInMillis()));
                    } else {
                        datePreview.setText(
                                DateFormat.getDateInstance(DateFormat.SHORT).format(startDate.getTimeInMillis())
                                        + "-" + DateFormat.getDateInstance(DateFormat.SHORT).format(tempDate.getTimeInMillis()));
                    }
                }
            }
        };
        widget.setOnDateChangedListener(onDateChangedListener);
        decorateCalendar(widget);
    }

    // When not called from a date selection, the range flag is flipped for the redraw and restored at the end
    void refreshCalendar(MaterialCalendarView widget, boolean fromUser) {
        // Saved so the temporary swap of startDate to tempDate can be undone after drawing.
        long selectedStart = startDate.getTimeInMillis();
        if (!fromUser) {
            if (rangeMode) {
                rangeMode = false;
            } else {
                rangeMode = true;
            }
            startDate.setTimeInMillis(tempDate.getTimeInMillis());

        }


        if (rangeMode) {
            DayViewDecorator d;
            d = new DefaultDayDecorator(this);
            widget.a(d);
            d = new SingleDayDecorator(endDate, this);
            widget.a(d);

            if (fromUser) {
                rangeMode = false;
            }

        } else {
            DayViewDecorator d;
            if (endDate.getTimeInMillis() == startDate.getTimeInMillis()) {
                widget.a(new DefaultDayDecorator(this));
                d = new SingleDayDecorator(endDate, this);
                widget.a(d);
            } else {
                widget.a(new DefaultDayDecorator(this));

                if (startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
                    DayViewDecorator d2 = new RangeDayDecorator(endDate, startDate, this);
                    widget.a(d2);
                    d = new RangeEndDecorator(endDate, this);
                    widget.a(d);
                    d = new RangeStartDecorator(startDate, this);
                } else {
                    DayViewDecorator d2 = new RangeDayDecorator(startDate, endDate, this);
                    widget.a(d2);
                    d = new RangeEndDecorator(startDate, this);
                    widget.a(d);
                    d = new RangeStartDecorator(endDate, this);
                }
                widget.a(d);
                if (fromUser) {
                    rangeMode = true;
                }
            }
        }

        // Undoes the temporary flip and restores startDate. For example, in range mode with
        // tempDate on day 5 and start and end on day 9, the redraw uses start 5 and end 9 with the
        // flag off, so it draws the range, and afterwards both the flag and startDate are back.
        if (!fromUser) {
            if (rangeMode) {
                rangeMode = false;
            } else {
                rangeMode = true;
            }
            startDate.setTimeInMillis(selectedStart);
        }
    }

    /**
     * Overwrites the text kept in content; saveNote reads the note text from noteInput.
     */
    public void setContent(String s) {
        this.content = s;
    }

    /**
     * Packs the screen state into a Note and sends it as an EventDO. Editing with every input
     * cleared deletes the original event; editing otherwise updates it; a new note is added,
     * unless every input is empty. The screen closes in every case except the empty new note.
     */
    public void saveNote(TextView button) {
        // Blocks repeat taps while saving; only the empty-new-note branch turns clicking back on.
        button.setClickable(false);

        dates = new ArrayList<>();

        // Always two entries, earlier first: a single day is stored twice, and a range is ordered
        // from startDate and tempDate.
        if (!rangeMode) {
            dates.add((double) startDate.getTimeInMillis());
            dates.add((double) startDate.getTimeInMillis());
        } else {
            if (startDate.getTimeInMillis() > tempDate.getTimeInMillis()) {
                dates.add((double) tempDate.getTimeInMillis());
                dates.add((double) startDate.getTimeInMillis());

            } else {
                dates.add((double) startDate.getTimeInMillis());
                dates.add((double) tempDate.getTimeInMillis());

            }
        }

        // Needs bindNoteText to have run, since noteInput is read directly.
        note.setContent(noteInput.getText().toString());
        note.setDate(dates);
        note.setDrugs(drugs);
        note.setIrritants(getSelectedIrritants());
        // Places and symptoms are stored as indices into placeNames and allSymptoms, so a chosen
        // symptom that sits third in allSymptoms is saved as 2.
        note.setPlaces(InputUtils.indicesOf(selectedPlaces, placeNames));
        note.setSymptoms(InputUtils.indicesOf(chosenSymptoms, allSymptoms));

        Gson gson = new Gson();
        String jsonTest = gson.toJson(note);


        EventDO eventObj = new EventDO();
        // The event's date is the moment of saving; the note's own days travel inside the JSON.
        eventObj.setDate((double) new Date().getTime());
        eventObj.setTitle("Note");
        eventObj.setJson(jsonTest);
        // Type 1 is sent with every note event saved here.
        eventObj.setType(1d);

        if (noteInput.getText().toString().trim().matches("")
                && drugs.size() == 0
                && getSelectedIrritants().size() == 0
                && chosenSymptoms.size() == 0
                && selectedPlaces.size() == 0
                && rewriting) {

            DrugReminderStore rs = new DrugReminderStore();
            // The original event is rebuilt from the "eventJson" extra so the store can delete it,
            // and the broadcast carries no note action.
            rs.deleteEvent(gson.fromJson(getIntent().getStringExtra("eventJson"), EventDO.class));
            rs.close();
            Intent i = new Intent("noteReceiver");
            sendBroadcast(i);
        } else if (rewriting) {
            EventDO ev = gson.fromJson(getIntent().getStringExtra("eventJson"), EventDO.class);

            // The local copy is replaced by the updated event only when the sync callback returns
            // a non-null event.

            eventObj.setEventId(ev.getEventId());
            // The new event takes over the original's event and user ids, so the update replaces
            // the same record.
            eventObj.setUserId(ev.getUserId());
            eventObj.setToSend(true);
            RemoteEventSync.getInstance(((MainApplication) this.getApplication())).updateEvent(eventObj, new RemoteEventSync.SyncCallback() {
                @Override
                public void onComplete(EventDO event) {
                    // A null event means the local copy is kept and no broadcast is sent.
                    if (event == null) {
                        return;
                    }
                    DrugReminderStore rs = new DrugReminderStore();
                    // The old local copy is removed before the returned event is stored.
                    rs.deleteEvent(ev);
                    rs.saveEvent(event);
                    rs.close();
                    Intent i = new Intent("noteReceiver");

                    i.putExtra("noteExtra", NoteAction.NOTE_UPDATED);
                    sendBroadcast(i);
                }
            });
        } else {

            // A new note with no text, places, drugs, irritants or symptoms is not saved. The button is
            // re-enabled and the screen stays open.
            if (noteInput.getText().toString().trim().matches("")
                    && drugs.size() == 0
                    && getSelectedIrritants().size() == 0
                    && chosenSymptoms.size() == 0
                    && selectedPlaces.size() == 0) {
                button.setClickable(true);
                return;
            }

            // The new event is stored locally and announced with NOTE_ADDED only after the sync
            // returns a non-null event.
            RemoteEventSync.getInstance(((MainApplication) this.getApplication())).addEvent(eventObj, new RemoteEventSync.SyncCallback() {
                @Override
                public void onComplete(EventDO eventObj) {

                    if (eventObj == null) {
                        return;
                    }
                    DrugReminderStore rs = new DrugReminderStore();
                    rs.saveEvent(eventObj);
                    rs.close();
                    Intent i = new Intent("noteReceiver");

                    i.putExtra("noteExtra", NoteAction.NOTE_ADDED);
                    sendBroadcast(i);
                }
            });
        }
        // Runs right after the request is started, so the sync callbacks complete after the screen
        // has begun closing.
        onBackPressed();
    }

    /**
     * Duplicates are ignored; every call re-checks the save button.
     */
    public void addPlace(String name) {
        if (!selectedPlaces.contains(name)) {
            selectedPlaces.add(name);
        }
        updateSaveButton();
    }

    /**
     * Removing a name that is not in the list changes nothing apart from the save button check.
     */
    public void removePlace(String name) {
        selectedPlaces.remove(name);
        updateSaveButton();
    }

    /**
     * Drug ids are kept as strings and duplicates are ignored.
     */
    public void addDrug(String name) {
        if (!drugs.contains(name)) {
            drugs.add(name);
        }
        updateSaveButton();
    }

    public void removeDrug(String name) {
        drugs.remove(name);
        updateSaveButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the symptom returned from SymptomsList. It is appended to the chosen chips and
        // removed from the picker; if it is no longer offered, indexOf gives -1, which
        // removeSymptomAt ignores. Both adapters must exist, so setupSymptomPicker must have run.
        if (requestCode == 22) {
            if (resultCode == RESULT_OK) {
                if (resultCode == RESULT_OK) {
                    String symptom = data.getStringExtra("symptom");
                    chosenAdapter.addChosenSymptom(symptom, chosenAdapter.getItemCount());
                    symptomAdapter.removeSymptomAt(symptomChoices.indexOf(symptom));
                    symptomChoices.remove(symptom);

                }
            }
        }
    }

    /**
     * Turns a stored note back into screen state: stored indices become names, and the two stored
     * dates set the calendars and range mode.
     */
    private void loadNote(Note note) {

        drugs = note.getDrugs();

        // Each stored irritant index has to be between 0 and 11 to fit irritantFlags.
        for (Integer i : note.getIrritants()) {
            irritantFlags[i] = 1;
        }

        for (Integer i : note.getPlaces()) {
            selectedPlaces.add(placeNames.get(i));
        }

        // Each restored symptom moves from the picker list to the chosen list, as a pick on screen
        // would.
        for (Integer i : note.getSymptoms()) {
            String symptom = allSymptoms.get(i);
            symptomChoices.remove(symptom);
            chosenSymptoms.add(symptom);
        }

        // The stored date list must hold at least two entries. tempDate takes the second one so a
        // reopened range keeps both ends.
        startDate.setTimeInMillis(Math.round(note.getDate().get(0)));
        endDate.setTimeInMillis(Math.round(note.getDate().get(1)));
        tempDate.setTimeInMillis(Math.round(note.getDate().get(1)));

        // Dates that round to different millis mean the note covers a range.
        if (Math.round(note.getDate().get(0)) != Math.round(note.getDate().get(1))) {
            rangeMode = true;
        }

        content = note.getContent();

        dates = note.getDate();

        content = note.getContent();
    }

    /**
     * Returns the selected irritant indices in ascending order; flags set at 2 and 7 give [2, 7],
     * and none set gives an empty list.
     */
    public ArrayList<Integer> getSelectedIrritants() {
        ArrayList<Integer> selected = new ArrayList<>();

        for (int i = 0; i < irritantFlags.length; i++) {
            if (irritantFlags[i] == 1) {
                selected.add(i);
            }
        }

        return selected;
    }

    /**
     * The shared tile listener reads the tile's index tag, flips that irritant's flag, shows or
     * hides the tile's fog overlay to match, and re-checks the save button.
     */
    void createIrritantListener() {
        irritantClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (irritantFlags[(int) v.getTag()] == 1) {
                    irritantFlags[(int) v.getTag()] = 0;
                    View fog = v.findViewById(R.id.fog);
                    fog.setVisibility(View.GONE);
                } else {
                    irritantFlags[(int) v.getTag()] = 1;
                    View fog = v.findViewById(R.id.fog);
                    fog.setVisibility(View.VISIBLE);
                }
                updateSaveButton();
            }
        };
    }


    /**
     * Gives every view except text fields a touch listener that hides the keyboard, walking child
     * groups recursively.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // A NullPointerException while hiding the keyboard is swallowed so a touch
                        // never crashes the screen.
                        InputUtils.hideKeyboard(NotesActivity.this);
                    } catch (NullPointerException ex) {
                    }
                    // Returning false leaves the touch unconsumed, so the view still handles it.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);


                setupUI(innerView);
            }
        }
    }

    /**
     * Null until createIrritantListener runs, which setupIrritants does before it builds any
     * tiles.
     */
    View.OnClickListener irritantClickListener;

    /**
     * Shows symptomChoices as a grid; a tap moves the symptom into the chosen chips and removes it
     * from this list.
     */
    class SymptomPickerAdapter extends RecyclerView.Adapter {
        @Override
        public NotesActivity.SymptomPickerAdapter.SymptomPickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSymptomHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSymptomItem((NotesActivity.SymptomPickerAdapter.SymptomPickerHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return symptomChoices.size();
        }

        public void bindSymptomItem(SymptomPickerHolder holder, int position) {
            String symptomName = symptomChoices.get(holder.e());
            // The symptom's index in allSymptoms is what picks its icon.
            Symptom symptom = new Symptom(symptomName, allSymptoms.indexOf(symptomName));

            // A reused holder may still show the fog from an earlier pick, so every bind hides it.
            holder.fogLayout.setVisibility(View.GONE);

            holder.nameView.setText(symptomName);
            holder.iconView.setImageDrawable(holder.itemView.getResources().getDrawable(symptom.getRecourceForSymptomIcon()));
            holder.itemView.setOnClickListener(
                    (v) -> onSymptomPicked(symptomName, holder, v)
            );
        }

        /**
         * Puts a symptom back at its resource position, clamped to the list's length; a symptom at
         * index 10 with only six still offered goes in at 6, the end. A name already offered is
         * ignored.
         */
        public void insertSymptom(String name, int position) {
            if (!symptomChoices.contains(name)) {
                position = Math.min(position, symptomChoices.size());
                symptomChoices.add(position, name);
                d(position);
            }
        }

        public SymptomPickerHolder createSymptomHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notes_single_place, parent, false);

            return new SymptomPickerHolder(root);
        }

        /**
         * A position of -1, from indexOf on a missing name, is ignored.
         */
        public void removeSymptomAt(int position) {
            if (position != -1) {
                symptomChoices.remove(position);
                e(position);
            }
        }

        /**
         * The chip is added before the tile is removed from this list.
         */
        private void onSymptomPicked(String symptomName, SymptomPickerHolder holder, View v) {
            chosenAdapter.addChosenSymptom(symptomName, chosenAdapter.getItemCount());
            holder.fogLayout.setVisibility(View.VISIBLE);
            removeSymptomAt(holder.e());
        }

        class SymptomPickerHolder extends RecyclerView.ViewHolder {
            public SymptomPickerHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.icon_place);
                nameView = (TextView) itemView.findViewById(R.id.place_name);
                fogLayout = (LinearLayout) itemView.findViewById(R.id.fog);
            }

            ImageView iconView;
            TextView nameView;
            LinearLayout fogLayout;
        }
    }

    /**
     * Shows chosenSymptoms as chips; removing one returns it to the picker and resets the label
     * when none are left.
     */
    class ChosenSymptomsAdapter extends RecyclerView.Adapter {

        @Override
        public NotesActivity.ChosenSymptomsAdapter.ChosenSymptomHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createChosenHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindChosenItem((NotesActivity.ChosenSymptomsAdapter.ChosenSymptomHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return chosenSymptoms.size();
        }

        public void bindChosenItem(NotesActivity.ChosenSymptomsAdapter.ChosenSymptomHolder holder, int position) {

            holder.removeButton.setOnClickListener(
                    (v) -> onRemoveClicked(holder, v)
            );
            holder.symptomName.setText(chosenSymptoms.get(holder.e()));
        }

        /**
         * Reads the chip's symptom before removing it, so it can go back into the picker at its
         * position in allSymptoms.
         */
        private void onRemoveClicked(ChosenSymptomHolder holder, View v) {
            int originalPosition = allSymptoms.indexOf(chosenSymptoms.get(holder.e()));
            symptomAdapter.insertSymptom(chosenSymptoms.get(holder.e()), originalPosition);
            removeChosenSymptom(chosenSymptoms.get(holder.e()));
        }

        /**
         * Does nothing for a name that is not chosen; the label goes back to its prompt once the
         * last chip is removed.
         */
        public void removeChosenSymptom(String name) {
            if (chosenSymptoms.contains(name)) {
                int position = chosenSymptoms.indexOf(name);
                chosenSymptoms.remove(name);
                e(position);
                symptomGrid.b(0);
                if (chosenSymptoms.size() == 0) {
                    symptomsLabel.setText(getResources().getString(R.string.choose_symptoms));
                }
                updateSaveButton();
            }
        }

        /**
         * The symptom is always appended; callers pass the current item count, which is the index
         * the new item gets.
         */
        public void addChosenSymptom(String symptomName, int position) {
            if (!chosenSymptoms.contains(symptomName)) {
                chosenSymptoms.add(symptomName);
                d(position);
                symptomGrid.b(0);
                symptomsLabel.setText(getResources().getString(R.string.chosen_symptoms));
                updateSaveButton();
            }
        }

        public ChosenSymptomHolder createChosenHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_symptom, parent, false);
            return new ChosenSymptomHolder(root);
        }

        class ChosenSymptomHolder extends RecyclerView.ViewHolder {
            TextView symptomName;
            FrameLayout removeButton;

            public ChosenSymptomHolder(View itemView) {
                super(itemView);
                removeButton = (FrameLayout) itemView.findViewById(R.id.btnRemoveSymptom);
                symptomName = (TextView) itemView.findViewById(R.id.symptom_name);
            }
        }
    }

    /**
     * Applies to every day: black bold text on a grey circle, drawn ahead of the selection
     * decorators.
     */
    public static class DefaultDayDecorator implements DayViewDecorator {

        /**
         * One span instance is reused for every decorated day.
         */
        final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);


        Context context;

        DefaultDayDecorator(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return true;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(Color.BLACK));
            view.addSpan(boldSpan);
            view.a(context.getResources().getDrawable(R.drawable.circle_grey));
        }
    }


    /**
     * Marks the single chosen day in blue with white text. It keeps the Calendar passed in rather
     * than a copy, so later changes to that calendar change which day matches.
     */
    public static class SingleDayDecorator implements DayViewDecorator {

        Calendar date;
        Context context;

        SingleDayDecorator(Calendar cal, Context context) {
            date = cal;
            this.context = context;

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Only month and day of month are compared; the zero-based Calendar month is matched
            // against the value of c() minus one.
            return date.get(Calendar.MONTH) == day.c() - 1 && date.get(Calendar.DATE) == day.d();
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.b(context.getResources().getDrawable(R.drawable.circle_blue_trans));
            view.addSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.findair_white)));
            view.a(context.getResources().getDrawable(R.drawable.circle_blue_trans));
        }
    }

    // Marks the later end of a selected range
    public static class RangeStartDecorator implements DayViewDecorator {

        Calendar date;
        Context context;

        RangeStartDecorator(Calendar cal, Context context) {
            date = cal;
            this.context = context;

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Matches on month and day of month against the Calendar reference it was given, as
            // SingleDayDecorator does.
            return date.get(Calendar.MONTH) == day.c() - 1 && date.get(Calendar.DATE) == day.d();
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.findair_white)));
            view.a(context.getResources().getDrawable(R.drawable.calendar_rect_blue));
        }
    }

    // Days strictly between the two ends of a range

    public static class RangeDayDecorator implements DayViewDecorator {

        Calendar endDate;
        Calendar startDate;
        Context context;

        /**
         * The arguments must come earlier end first; decorateCalendar and refreshCalendar order
         * them before calling.
         */
        RangeDayDecorator(Calendar startDate, Calendar endDate, Context context) {
            this.endDate = endDate;
            this.startDate = startDate;
            this.context = context;

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Builds a Calendar for the shown day and compares its millis with both stored ends.
            Calendar actualDay = Calendar.getInstance();
            actualDay.set(Calendar.YEAR, day.b());
            actualDay.set(Calendar.MONTH, day.c() - 1);
            actualDay.set(Calendar.DATE, day.d());

            return actualDay.getTimeInMillis() > startDate.getTimeInMillis() && actualDay.getTimeInMillis() < endDate.getTimeInMillis();
        }

        @Override
        public void decorate(DayViewFacade view) {

            view.a(context.getResources().getDrawable(R.drawable.calendar_selector));
        }
    }

    // Marks the earlier end of a selected range

    public static class RangeEndDecorator implements DayViewDecorator {

        Calendar date;
        Context context;

        RangeEndDecorator(Calendar cal, Context context) {
            date = cal;
            this.context = context;

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Compares month and day of month against the shared Calendar it was given, like the
            // other single-day decorators.
            return date.get(Calendar.MONTH) == day.c() - 1 && date.get(Calendar.DATE) == day.d();
        }

        @Override
        public void decorate(DayViewFacade view) {

            view.addSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.findair_white)));
            view.a(context.getResources().getDrawable(R.drawable.calendar_rect_blue_end));
        }
    }
}
