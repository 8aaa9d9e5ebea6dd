/*
 * Lets the user log a past usage by choosing a date and a time and then saving it. A RecyclerView
 * with four fixed rows (title, drug, calendar, time) serves as the form. Each view holder's
 * constructor stores its widgets in the activity's fields and wires them up, so those fields stay
 * null until the matching row is created. The calendar and time picker listeners write into the
 * shared selectedDate. When the profile callback arrives, onSaveClicked reads selectedDate, queues
 * a SendPuffTask, stores the counters and saves the profile. onSaveClicked calls onBackPressed
 * without waiting for that callback.
 */
package eu.soltavia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import app.data.DatabaseMigrations;
import eu.soltavia.utils.Action;
import eu.soltavia.utils.DateRangeUtils;
import app.usage.SendPuffTask;
import app.usage.UsageQueue;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddPreviousUsage extends AppCompatActivity {

    /**
     * View types equal row positions because getItemViewType returns the position: row 0 is the
     * title, 1 the drug, 2 the calendar and 3 the time.
     */
    final int TYPE_TITLE = 0;
    final int TYPE_DRUG = 1;
    final int TYPE_CALENDAR = 2;
    final int TYPE_TIME = 3;

    UsageAdapter usageAdapter;
    UsageQueue usageStore;

    /**
     * False means the next toggleCalendarMode call switches to month display; the toggle keeps it
     * in step with the mode it applies.
     */
    boolean isMonthMode = false;

    RecyclerView recyclerView;
    ImageView backButton, calendarModeButton;
    TextView dateText;
    TextView nextButton;
    RelativeLayout medicationLayout;
    TextView emptyStateText;
    TextView drugNameText;
    ImageView drugIconView;
    MaterialCalendarView calendarView;
    TimePicker timePicker;
    /**
     * Starts at the current moment, so fields the user leaves alone keep today's values; e.g.
     * picking only a time of 14:30 logs today at 14:30.
     */
    Calendar selectedDate = Calendar.getInstance();

    private int selectedDrug;


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_add_previous_usage);

        recyclerView = findViewById(R.id.recyclerView);
        nextButton = findViewById(R.id.next_btn);
        // Rows are created by the adapter later, and setupCalendar, setupTimePicker and
        // loadProfile run only from the view holder constructors, so the row widgets are not yet
        // assigned here.
        usageAdapter = new UsageAdapter();
        recyclerView.setAdapter(usageAdapter);
        usageStore = new UsageQueue(getApplicationContext());




        nextButton.setOnClickListener(this::onSaveClicked);
    }


    /**
     * Needs dateText, calendarModeButton and calendarView assigned first, which CalendarViewHolder
     * does just before calling this.
     */
    void setupCalendar(){

        //make the date color blue
        dateText.setTextColor(getResources().getColor(R.color.register_light_blue));

        //make the calendar mode button switch between weeks and month
        calendarModeButton.setOnClickListener(this::toggleCalendarMode);

        //format the date for display
        dateText.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate.getTimeInMillis()));

        //make the calendar's selection blue
        calendarView.setSelectionColor(getResources().getColor(R.color.register_light_blue));

        //show the selected day in the calendar
        calendarView.setCurrentDate(CalendarDay.from(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH)));

        //select the selected day in the calendar
        calendarView.setSelectedDate(CalendarDay.from(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH)));

        //make the calendar look nicer
        calendarView.addDecorator(new AllDaysDecorator());
        // AllDaysDecorator, added just before, disables and greys every day; this one marks today
        // and every earlier day as enabled in black, so only dates up to today are meant to be
        // pickable. SelectedDateDecorator then shows the chosen day in white.
        calendarView.addDecorator(new PastDateDecorator(Calendar.getInstance(), this));
        calendarView.addDecorator(new SelectedDateDecorator(CalendarDay.from(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH))));

        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

                // Only the date fields are replaced, so an hour and minute already set from the
                // time picker are kept.
                selectedDate.set(Calendar.YEAR, date.getYear());
                selectedDate.set(Calendar.MONTH, date.getMonth());
                selectedDate.set(Calendar.DAY_OF_MONTH, date.getDay());

                dateText.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate.getTimeInMillis()));

                //make the calendar look nicer
                calendarView.addDecorator(new AllDaysDecorator());
                calendarView.addDecorator(new PastDateDecorator(Calendar.getInstance(), AddPreviousUsage.this));
                // Targets the tapped day, so the new selection is drawn in white.
                calendarView.addDecorator(new SelectedDateDecorator(date));
            }
        });
    }



    /**
     * Flips between month and week display, updates isMonthMode to match and restyles the button:
     * white on a blue circle in month mode, dark on a grey circle in week mode.
     */
    private void toggleCalendarMode(View v){
        if(!isMonthMode){
            calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
            isMonthMode = true;
            calendarModeButton.setColorFilter(getResources().getColor(R.color.findair_white));
            calendarModeButton.setBackground(getResources().getDrawable(R.drawable.circle_blue));
        }
        else{
            calendarView.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
            isMonthMode = false;
            calendarModeButton.setColorFilter(getResources().getColor(R.color.findair_night));
            calendarModeButton.setBackground(getResources().getDrawable(R.drawable.circle_grey2));

        }
        recyclerView.stopNestedScroll(1);
    }


    /**
     * Requires timePicker to be assigned, as TimeViewHolder does before calling this. Only the
     * hour and minute are written; the date part of selectedDate is left unchanged.
     */
    void setupTimePicker() {
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // HOUR_OF_DAY takes 0 to 23, matching the picker's hourOfDay, so 2 pm is stored as
                // 14 in either display format.
                selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selectedDate.set(Calendar.MINUTE, minute);
            }
        });
    }


    /**
     * Colors the past dates for the calendar
     */
    public class PastDateDecorator implements DayViewDecorator {
        Context context;
        Calendar currentCalendar;


        PastDateDecorator(Calendar currentCalendar, Context context) {
            this.context = context;

            this.currentCalendar = currentCalendar;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {


            // currentCalendar is reset to the start of today on every call, so the cutoff follows
            // the real date and not the moment the decorator was built. The date under test starts
            // from now and has its year, month and day overwritten. For example, with today as the
            // 10th of a month, the 10th qualifies and the 11th does not.
            final Calendar calendarDay = Calendar.getInstance();
            currentCalendar.setTime(DateRangeUtils.startOfDay(new Date()));


            // The month value is copied between CalendarDay and Calendar without conversion here
            // and in setupCalendar, so both sides must use the same month numbering.
            calendarDay.set(Calendar.MONTH, day.getMonth());
            calendarDay.set(Calendar.DAY_OF_MONTH, day.getDay());
            calendarDay.set(Calendar.YEAR, day.getYear());



            // Compares the start of each day, so today and every earlier day are decorated.
            return DateRangeUtils.startOfDay(calendarDay.getTime()).getTime() <= currentCalendar.getTimeInMillis();
        }

        @Override
        public void decorate(DayViewFacade view) {

            //let the user select past dates
            view.setDaysDisabled(false);
            view.addSpan(new ForegroundColorSpan(Color.BLACK));
        }
    }

    /**
     * Matches every day, disabling and greying it, so that the decorators added after it only need
     * to restyle past and selected days.
     */
    public class AllDaysDecorator implements DayViewDecorator {

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return true;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
            view.addSpan(new ForegroundColorSpan(getResources().getColor(R.color.pale_grey)));
        }
    }

    /**
     * Matches the single day given at construction by comparing day, month and year; each date
     * selection adds a new instance for the newly tapped day.
     */
    public class SelectedDateDecorator implements  DayViewDecorator{

        CalendarDay selectedDate;

        SelectedDateDecorator(CalendarDay selectedDate){
            this.selectedDate = selectedDate;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return day.getDay() == selectedDate.getDay() && day.getMonth() == selectedDate.getMonth() && day.getYear() == selectedDate.getYear();
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(Color.WHITE));
        }
    }


    //get the profile, check the selected drug
    void loadProfile(){

        //load the information about the drug
        ((MainApplication) getApplicationContext()).getProfile(this::onProfileLoaded);
    }

    /**
     * Unlike showEmptyState, this leaves the empty-state text and the next button as they were.
     */
    private void hideMedication(){
        medicationLayout.setVisibility(View.GONE);
    }

    private void showMedication(){
        medicationLayout.setVisibility(View.VISIBLE);
        emptyStateText.setVisibility(View.GONE);
        nextButton.setBackground(getResources().getDrawable(R.drawable.rounded_rect_create_blue));
        nextButton.setEnabled(true);
    }

    /**
     * Disables the next button, so a profile with no drug set cannot save a usage from this
     * screen.
     */
    private void showEmptyState(){
        medicationLayout.setVisibility(View.GONE);
        emptyStateText.setVisibility(View.VISIBLE);
        nextButton.setBackground(getResources().getDrawable(R.drawable.rounded_rect_12dp_grey));
        nextButton.setEnabled(false);
    }

    /**
     * Receives the profile from MainApplication.getProfile. It shows the profile's drug, rounded
     * to an int, or falls back to drug 0 when the profile is missing or holds -1. Visibility
     * changes are posted to the UI thread.
     */
    private void onProfileLoaded(ProfilesDO profile) {
        //if we can't get the profile, fall back to drug 0
        int actualDrug = 0;
        DatabaseMigrations store = new DatabaseMigrations();

        if(profile == null){
            runOnUiThread(this::hideMedication);
            actualDrug = 0;
        }
        else {
            //round the number to nearest int
            actualDrug = (int) Math.round(profile.getActualDrug());
            selectedDrug = actualDrug;
            //-1 means no drug is set
            if(actualDrug != -1 ) runOnUiThread(this::showMedication);
            else{
                runOnUiThread(this::showEmptyState);
                // Drug 0 is still looked up, so the name and icon views get values even while the
                // empty state hides them.
                actualDrug = 0;
            }
        }

        NewDrugDO drugObject = store.findNewDrugById(Integer.valueOf(actualDrug));
        // A width of 1 in each %1s pads only empty strings, so the result is the name, a space and
        // then the option, e.g. "Drug 100".
        drugNameText.setText(String.format("%1s %1s", drugObject.getName(), drugObject.getOption()));
        drugIconView.setImageResource(drugObject.getResourceForDrugIcon());

        store.close();
    }

    /**
     * Saves the usage and finishes the activity
     */
    private void onSaveClicked(View v) {

        // Counter values go to a preferences file named by the userId stored in the app-wide
        // preferences file.
        SharedPreferences preferences = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        MainApplication application = (MainApplication) getApplicationContext();
        SharedPreferences userPreferences = getSharedPreferences(preferences.getString("userId", ""), Context.MODE_PRIVATE);

        final int actualDrug = userPreferences.getInt("drug", -1);
        // All the saving happens in this callback, which can run after onSaveClicked has already
        // returned and called onBackPressed.
        application.getProfile(new MainApplication.ProfileCallback() {
            @Override
            public void onProfileLoaded(ProfilesDO profile) {

                double actualState = 0;
                final int drugType;
                //State when we should ignore the state
                long ignoreStateValue = -1;
                if (profile != null) {
                    actualState = profile.getActualDrug();
                }

                Date usageTime;
                // Uses selectedDate's time in milliseconds unless that value equals -1, in which
                // case the current time is used instead.
                if(selectedDate.getTime().getTime() != ignoreStateValue)
                     usageTime = new Date(selectedDate.getTime().getTime());
                else
                    usageTime = new java.util.Date();

                Intent counterChanged = new Intent("eu.soltavia.ACTION_COUNTER_CHANGED");
                Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED");
                intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", application.counterState);
                intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "counter");
                counterChanged.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", application.counterState);
                // Broadcasts the application's counterState under the counter-changed action so
                // that receivers of that action can react.
                sendBroadcast(counterChanged);

                {

                    // The profile's counters are updated only when a profile exists, but both
                    // preference values are written either way.
                    if (profile != null) {
                        profile.setActualState((double) application.counterState);
                        profile.setActualStateSecondary((double) application.counterStateSecondary);
                    }
                    // Each value is written in its own editor and committed synchronously before
                    // the task is queued.
                    userPreferences.edit().putLong("counterState", application.counterState).commit();
                    userPreferences.edit().putLong("counterStateRed", application.counterStateSecondary).commit();


                    // The cast keeps only the low 32 bits of the long counter; the result is
                    // passed as the task's fourth argument.
                    drugType = (int) application.counterState;

                    // Queues the usage with the chosen time and the drug id from preferences,
                    // defaulting to 0; the Action passed in does nothing when executed.
                    usageStore.enqueue(new SendPuffTask(true, null, usageStore, drugType, -1, -1.0, usageTime, userPreferences.getInt("drug", 0), new Action() {
                        @Override
                        public void execute() {
                        }
                    }));
                    application.saveProfile(profile);
                }
            }
        });


        // Set immediately, without waiting for the profile callback above to queue the usage.
        setResult(RESULT_OK, new Intent());
        AddPreviousUsage.this.onBackPressed();
    }

    /**
     * Always reports four rows and binds nothing. All setup happens once, in each view holder's
     * constructor, which writes into the activity's fields.
     */
    class UsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        @Override
        public int getItemCount() {
            return 4;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // getItemViewType returns its argument unchanged, so type ends up equal to viewType.
            int type = getItemViewType(viewType);;

            RecyclerView.ViewHolder viewHolder;

            switch (type){

                case TYPE_CALENDAR:
                    viewHolder = new CalendarViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notes_calendar, parent, false));
                    break;
                case TYPE_DRUG:
                    viewHolder = new DrugViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prevous_usage_drug, parent, false));
                    break;
                case TYPE_TITLE:
                    viewHolder = new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prevous_usage_title, parent, false));
                    break;
                case TYPE_TIME:
                    viewHolder = new TimeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prevous_usage_time, parent, false));
                    break;
                    default:
                        viewHolder = new DrugViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prevous_usage_drug, parent, false));
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        class DrugViewHolder extends RecyclerView.ViewHolder{

            public DrugViewHolder(@NonNull View itemView) {
                super(itemView);
                // Assigned before loadProfile, because onProfileLoaded and the show and hide
                // methods read these fields.
                medicationLayout = itemView.findViewById(R.id.medication_layout);
                emptyStateText = itemView.findViewById(R.id.empty_state);
                drugNameText = itemView.findViewById(R.id.drugName);
                drugIconView = itemView.findViewById(R.id.drugIcon);

                loadProfile();

            }
        }

        class TitleViewHolder extends RecyclerView.ViewHolder{

            public TitleViewHolder(@NonNull View itemView) {
                super(itemView);
                backButton = itemView.findViewById(R.id.back);
                backButton.setOnClickListener(this::onBackClicked);
            }

            private void onBackClicked(View v){
                AddPreviousUsage.this.onBackPressed();
            }
        }

        class CalendarViewHolder extends RecyclerView.ViewHolder{

            public CalendarViewHolder(@NonNull View itemView) {
                super(itemView);

                // Assigns the three widgets that setupCalendar uses, before it is called at the
                // end of this constructor.
                calendarView = itemView.findViewById(R.id.calendarView);
                dateText = itemView.findViewById(R.id.date);
                calendarModeButton = itemView.findViewById(R.id.change_calendar_state);
                calendarView.setTopbarVisible(false);

                TextView calendarTitle = itemView.findViewById(R.id.calendar_title);
                calendarTitle.setText(itemView.getResources().getString(R.string.usage_date));

                setupCalendar();
            }
        }

        class TimeViewHolder extends RecyclerView.ViewHolder{

            public TimeViewHolder(@NonNull View itemView) {
                super(itemView);

                timePicker = itemView.findViewById(R.id.time_picker);
                // Follows the device's 12-hour or 24-hour setting instead of the picker's default.
                timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(itemView.getContext()));
                setupTimePicker();
            }
        }
    }
}
