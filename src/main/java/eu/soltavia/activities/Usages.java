/*
 * Shows a browsable timeline of recorded usages and events, one page per entry in a list of date
 * ranges. The static start() parks the data in the PendingUsages enum singleton and launches the
 * activity; onCreate takes it back out, or restores it from the instance retained across a
 * configuration change. The index position selects both the range in days and the list in
 * usagesByDay. Buttons and swipes move that index within bounds and call updateView, which sets
 * the title and builds a fresh UsagesAdapter. The adapter inflates a usage row or an event row per
 * item and keeps each row's expanded flag in a list parallel to the items.
 */
package eu.soltavia.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.R;
import eu.soltavia.data.ReminderRepository;
import eu.soltavia.helpers.WeatherIcons;
import eu.soltavia.entities.DateRange;
import eu.soltavia.utils.SwipeListener;
import eu.soltavia.utils.TimelineItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Usages extends AppCompatActivity {


    /**
     * Timeline items per page, keyed by the same index used for days; a missing key yields null,
     * which the adapter turns into an empty list.
     */
    HashMap<Integer, ArrayList<TimelineItem>> usagesByDay;
    ArrayList<DateRange> days;

    // Holds the data handed to the activity by start(); the take* methods clear what they return.
    private enum PendingUsages {

        INSTANCE;

        private HashMap<Integer, ArrayList<TimelineItem>> usages;
        private HashMap<String, ReminderDO> reminders;
        private ArrayList<DateRange> days;
        private int mode;
        private int position;
        private ArrayList<EventDO> events;

        public static ArrayList<EventDO> getPendingEvents() {
            return INSTANCE.events;
        }


        public static int getPendingMode() {
            return INSTANCE.mode;
        }

        public static void setPendingMode(int pendingMode) {
            INSTANCE.mode = pendingMode;
        }

        public static int getPendingPosition() {
            return INSTANCE.position;
        }

        public static void setPendingPosition(int pendingPosition) {
            INSTANCE.position = pendingPosition;
        }


        /**
         * Returns the stored list and clears the slot, so a second call before the next
         * setPendingDays returns null.
         */
        public static ArrayList<DateRange> takePendingDays() {
            ArrayList<DateRange> pendingDays = INSTANCE.days;
            INSTANCE.days = null;
            return pendingDays;
        }

        public static void setPendingDays(ArrayList<DateRange> pendingDays) {
            INSTANCE.days = pendingDays;
        }


        public static void setPendingUsages(HashMap<Integer, ArrayList<TimelineItem>> pendingUsages) {
            INSTANCE.usages = pendingUsages;
        }

        public static void setPendingReminders(HashMap<String, ReminderDO> pendingReminders) {
            INSTANCE.reminders = pendingReminders;
        }

        public static HashMap<Integer, ArrayList<TimelineItem>> takePendingUsages() {
            HashMap<Integer, ArrayList<TimelineItem>> pendingUsages =  INSTANCE.usages;
            INSTANCE.usages = null;
            return pendingUsages;
        }

        public static HashMap<String, ReminderDO> takePendingReminders() {
            HashMap<String, ReminderDO> pendingReminders =  INSTANCE.reminders;
            INSTANCE.reminders = null;
            return pendingReminders;
        }
    }

    HashMap<String, ReminderDO> reminders;




    /**
     * Stores all arguments in the singleton before startActivity, because onCreate of the new
     * activity reads them from there rather than from the Intent, which carries no extras.
     */
    public static void start(Context context, HashMap<Integer, ArrayList<TimelineItem>> usagesByDay,
                             HashMap<String, ReminderDO> reminders,  ArrayList<DateRange> days, int mode, int position) {
        Intent starter = new Intent(context, Usages.class);
        PendingUsages.setPendingUsages(usagesByDay);
        PendingUsages.setPendingReminders(reminders);
        PendingUsages.setPendingDays(days);
        PendingUsages.setPendingMode(mode);
        PendingUsages.setPendingPosition(position);
        context.startActivity(starter);
    }

    RecyclerView usagesList;

    /**
     * 1 means each page is a single day: the title shows one date and rows hide their own date.
     * Any other value shows a range title and a date on each row.
     */
    int displayMode = 1;

    TextView titleView;
    /**
     * Page title format, two-digit day then month; built with the default locale and time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
    int position;

    /**
     * Drug records by id, filled in onCreate from the repository; the adapter reads it for names
     * and icons, and id 0 serves as the fallback drug.
     */
    HashMap<Integer, NewDrugDO> drugsById = new HashMap<>();

    /**
     * Opened in onCreate and closed in onBackPressed.
     */
    ReminderRepository drugStore;
    ArrayList<EventDO> events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calls must precede setContentView, since a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_usages);

        titleView = (TextView) findViewById(R.id.title);

        ((ImageView)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Taking reminders, days and usages clears their slots; mode and position are only read.
        reminders = PendingUsages.takePendingReminders();

        position = PendingUsages.getPendingPosition();
        days = PendingUsages.takePendingDays();
        usagesByDay = PendingUsages.takePendingUsages();
        displayMode = PendingUsages.getPendingMode();
        events = PendingUsages.getPendingEvents();
        // Recreated after a configuration change, the activity finds the slots already cleared, so
        // the data and the day shown come back from the instance the previous one retained.
        Object[] retained = (Object[]) getLastCustomNonConfigurationInstance();
        if (retained != null) {
            reminders = (HashMap<String, ReminderDO>) retained[0];
            days = (ArrayList<DateRange>) retained[1];
            usagesByDay = (HashMap<Integer, ArrayList<TimelineItem>>) retained[2];
            position = (Integer) retained[3];
        }

        usagesList = (RecyclerView) findViewById(R.id.usages_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false);
        usagesList.setLayoutManager(layoutManager);
        ImageView previous = (ImageView) findViewById(R.id.previous);
        ImageView next = (ImageView) findViewById(R.id.next);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the last page the index stays put, but the view is still rebuilt.
                if(position < days.size() - 1)
                    position++;
                updateView();
            }
        });
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(position != 0)
                    position--;
                updateView();
            }
        });

        // Binding of rows happens during layout after onCreate returns, by which point the loop
        // below has filled drugsById.
        updateView();

        drugStore = new ReminderRepository();
        for (NewDrugDO drugDO: drugStore.getDrugs()) {
            drugsById.put(drugDO.getDrugId(), drugDO);
        }


        // Swiping left moves forward and swiping right moves back, with the same bounds checks as
        // the next and previous buttons.
        usagesList.setOnTouchListener(new SwipeListener(Usages.this) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                if(position < days.size() - 1)
                    position++;
                updateView();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                if(position != 0)
                    position--;
                updateView();
            }
        });

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return new Object[]{reminders, days, usagesByDay, position};
    }

    @Override
    public void onBackPressed() {
        // The repository is closed after the default back handling has started finishing the
        // activity.
        super.onBackPressed();
        drugStore.close();
    }

    /**
     * Rebuilds the whole list for the current page instead of updating the old adapter, so
     * expansion states reset on every page change. In mode 1 the title is the start date alone;
     * otherwise it is the start and end of the range joined by a dash.
     */
    private void updateView() {
        String title = displayMode == 1 ? dateFormat.format(days.get(position).start) :  dateFormat.format(days.get(position).start) + "-" +  dateFormat.format(days.get(position).end);

        titleView.setText(title);
        usagesList.setAdapter(new UsagesAdapter(usagesByDay.get(position)));

    }

    /**
     * Binds the items of one page; view type 0 is a usage row and 1 an event row, decided by
     * whether the item carries a usage.
     */
    private class UsagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One flag per item at the same index, so a recycled holder can restore whether its row
         * was expanded.
         */
        private ArrayList<Boolean> expandedStates;
        private ArrayList<TimelineItem> items;
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        /**
         * A null list becomes an empty one, giving an empty page instead of a crash in
         * getItemCount.
         */
        public UsagesAdapter(ArrayList<TimelineItem> items) {
            if(items == null)
                this.items = new ArrayList<>();
            else
                this.items = items;
            expandedStates = new ArrayList<>(this.items.size());
            for (int i = 0; i < this.items.size(); i++) {
                expandedStates.add(false);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_usage, parent, false);
                return new UsageViewHolder(itemView);
            }else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
                return new EventViewHolder(itemView);
            }
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if(holder.getItemViewType() == 0) {
                final UsageViewHolder usageHolder = (UsageViewHolder) holder;
                // The holder's flag is reloaded from the list because the holder may have last
                // shown a different row.
                usageHolder.expanded = expandedStates.get(position);
                final PuffsDO usage = items.get(position).getUsage();
                // The stored date is a number of milliseconds since the epoch, shown as hour and
                // minute.
                String time =timeFormat.format(new Date(usage.getDate().longValue()));
                if( time == null || time.length() <= 0) {
                    usageHolder.timeView.setText("");
                }else {
                    usageHolder.timeView.setText(time);
                }
                if (displayMode != 1) {
                    usageHolder.dateView.setText(dayFormat.format(new Date(Math.round(usage.getDate()))));
                } else {
                    usageHolder.dateView.setText("");
                }
                // The drug type is stored as a floating number and rounded to an int id; -1 marks
                // a usage tied to a reminder, whose drug comes from the reminder.
                int drugTypeId = (int) Math.round(usage.getDrugType());
                NewDrugDO drug = null;
                usageHolder.drugNameView.setTypeface(usageHolder.drugNameView.getTypeface(), Typeface.BOLD);
                if (drugTypeId == -1) {
                    if (reminders.get(usage.getReminderId()) != null) {
                        try {
                            // The reminder keeps its drug id as text; if it does not parse, the
                            // drug with id 0 supplies the icon while the reminder's drug name is
                            // still shown.
                            drug = drugsById.get(Integer.parseInt(reminders.get(usage.getReminderId()).getDrugId()));
                        } catch (NumberFormatException nfe) {
                            drug = drugsById.get(0);
                        }
                        usageHolder.drugNameView.setText(reminders.get(usage.getReminderId()).getDrugName());
                    } else {
                        // No matching reminder: the row uses drug 0's icon and the generic "other"
                        // label.
                        drug = drugsById.get(0);
                        usageHolder.drugNameView.setText(getString(R.string.other));
                    }
                } else {
                    drug = drugsById.get((int) Math.round(usage.getDrugType()));
                    usageHolder.drugNameView.setText(drugsById.get((int) Math.round(usage.getDrugType())).getName());
                }
                usageHolder.drugIcon.setImageResource(drug.getResourceForDrugIcon());

                final Resources r = getResources();
                int px;
                // On bind the row jumps straight to its state without animation; 150 dp and 55 dp
                // are the expanded and collapsed heights also used by the click animation.
                if (usageHolder.expanded) {
                    px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());
                    usageHolder.bottomSection.setVisibility(View.VISIBLE);
                    expandItem(usageHolder, px);
                } else {
                    px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics());
                    usageHolder.bottomSection.setVisibility(View.GONE);
                    collapseItem(usageHolder, px);
                }
                // Reminder rows show the reminder time when it was recorded, a taken or not-taken
                // badge on a green or red ring, and no expand arrow, since clicks on them are
                // ignored.
                if(usage.getReminderId() != null) {
                    if(usage.getReminderAddDate() != null)
                        usageHolder.reminderTimeView.setText(timeFormat.format(new Date(Math.round(usage.getReminderAddDate()))));
                    usageHolder.takenIcon.setVisibility(View.VISIBLE);
                    if(usage.getTaken()) {
                        usageHolder.takenIcon.setImageResource(R.drawable.taken);
                        usageHolder.takenIcon.setBackground(ContextCompat.getDrawable(Usages.this,R.drawable.ring_green));
                    }else {
                        usageHolder.takenIcon.setImageResource(R.drawable.not_taken);
                        usageHolder.takenIcon.setBackground(ContextCompat.getDrawable(Usages.this,R.drawable.ring_red));
                    }
                    usageHolder.reminderSection.setVisibility(View.VISIBLE);
                    usageHolder.expandIcon.setVisibility(View.GONE);
                    usageHolder.takenIcon.setVisibility(View.VISIBLE);
                }else {
                    usageHolder.reminderSection.setVisibility(View.GONE);
                    usageHolder.expandIcon.setVisibility(View.VISIBLE);
                    usageHolder.takenIcon.setVisibility(View.GONE);
                }

                usageHolder.mainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows tied to a reminder cannot be expanded.
                        if (usage.getReminderId() != null)
                            return;
                        // The new state is stored before animating so a rebind during or after the
                        // animation shows the row in its new state.
                        expandedStates.set(position, !usageHolder.expanded);
                        if (!usageHolder.expanded) {
                            usageHolder.bottomSection.setVisibility(View.VISIBLE);
                            // Runs a linear 0 to 1 value over 200 ms and maps it to 55 + 95·v dp,
                            // so halfway gives 102.5 dp and the end gives 150 dp.
                            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
                            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {

                                    float interpolatedValue = ((Float) animation.getAnimatedValue()).floatValue();
                                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55f + 95f * interpolatedValue, r.getDisplayMetrics());
                                    expandItem(usageHolder, px);
                                }
                            });
                            va.setInterpolator(new LinearInterpolator());
                            va.setDuration(200);
                            va.start();
                        } else {
                            // Mirror of the expand animation: 150 − 95·v dp, shrinking from 150 dp
                            // to 55 dp over the same 200 ms.
                            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
                            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {

                                    float interpolatedValue = ((Float) animation.getAnimatedValue()).floatValue();
                                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f - 95f * interpolatedValue, r.getDisplayMetrics());
                                    usageHolder.bottomSection.setVisibility(View.INVISIBLE);
                                    collapseItem(usageHolder, px);
                                }
                            });
                            va.setInterpolator(new LinearInterpolator());
                            va.setDuration(200);
                            va.start();
                        }
                    }
                });
                // Bold is reapplied on every bind since holders are recycled.
                usageHolder.humidityView.setTypeface(usageHolder.humidityView.getTypeface(), Typeface.BOLD);
                usageHolder.temperatureView.setTypeface(usageHolder.temperatureView.getTypeface(), Typeface.BOLD);
                usageHolder.airQualityView.setTypeface(usageHolder.airQualityView.getTypeface(), Typeface.BOLD);
                usageHolder.pressureView.setTypeface(usageHolder.pressureView.getTypeface(), Typeface.BOLD);

                // A humidity of null or zero counts as missing weather data: all four values show
                // the same placeholder string and icon 0 is used.
                if(usage.getHumidity() == null || usage.getHumidity() == 0) {
                    usageHolder.temperatureView.setText(R.string.bd);
                    usageHolder.humidityView.setText(R.string.bd);
                    usageHolder.airQualityView.setText(R.string.bd);
                    usageHolder.pressureView.setText(R.string.bd);
                    usageHolder.weatherIcon.setImageDrawable(WeatherIcons.getIcon(0, Usages.this));
                }else {
                    // Temperature, humidity and pressure are rounded while air quality is
                    // truncated by intValue; for example 21.6, 45.4, 42.9 and 1013.2 show as 22°C,
                    // 45%, 42 and 1013hPa.
                    usageHolder.temperatureView.setText(String.valueOf(Math.round(usage.getTemp())) + "°C");
                    usageHolder.humidityView.setText(String.valueOf(Math.round(usage.getHumidity())) + "%");
                    usageHolder.airQualityView.setText(String.valueOf(usage.getAirQuality().intValue()));
                    usageHolder.pressureView.setText(String.valueOf(Math.round(usage.getPressure())) + "hPa");
                    if (usage.getWeatherIcon() != null)
                        usageHolder.weatherIcon.setImageDrawable(WeatherIcons.getIcon(usage.getWeatherIcon().intValue(), Usages.this));
                }
            }else {
                EventViewHolder eventHolder = (EventViewHolder) holder;
                // Event rows reuse the time and date rules of usage rows and show the event title
                // as their text.
                final EventDO event = items.get(position).getEvent();
                String time =timeFormat.format(new Date(event.getDate().longValue()));
                if( time == null || time.length() <= 0) {
                    eventHolder.timeView.setText("");
                }else {
                    eventHolder.timeView.setText(time);
                }
                if (displayMode != 1) {
                    eventHolder.dateView.setText(dayFormat.format(new Date(Math.round(event.getDate()))));
                } else {
                    eventHolder.dateView.setText("");
                }
                eventHolder.resultView.setText(event.getTitle());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Items without a usage are treated as events.
            if(items.get(position).getUsage() == null)
                return 1;
            else
                return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Only sets the flag, hides the bottom section and points the arrow back to 0 degrees; the
         * height in px is passed by both bind and animation.
         */
        private void collapseItem(UsageViewHolder usageHolder, int px) {
            usageHolder.expanded = false;
            usageHolder.bottomSection.setVisibility(View.GONE);
            usageHolder.expandIcon.setRotation(0);
        }

        /**
         * Sets the flag, shows the bottom section and turns the arrow 180 degrees.
         */
        private void expandItem(UsageViewHolder usageHolder, int px) {
            usageHolder.expanded = true;
            usageHolder.bottomSection.setVisibility(View.VISIBLE);
            usageHolder.expandIcon.setRotation(180);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Looks up the event row's views once so binding does not search the layout again.
     */
    static class EventViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView timeView;
        TextView resultView;
        View mainView;


        public EventViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            timeView = (TextView) itemView.findViewById(R.id.time);
            mainView = itemView.findViewById(R.id.main);
            resultView = (TextView) itemView.findViewById(R.id.result);
        }
    }

    /**
     * Caches every view of a usage row; expanded mirrors the adapter's state for whichever row
     * this holder shows.
     */
    static class UsageViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView timeView;
        ImageView drugIcon;
        ImageView airQualityIcon;
        ImageView humidityIcon;
        ImageView weatherIcon;
        TextView temperatureView;
        TextView humidityView;
        TextView airQualityView;
        TextView pressureView;
        View mainView;
        /**
         * Reset from expandedStates on each bind and flipped by expandItem and collapseItem.
         */
        boolean expanded = false;
        TextView drugNameView;
        TextView reminderTimeView;
        LinearLayout reminderSection;
        ImageView expandIcon;
        ImageView takenIcon;
        ImageView bellIcon;
        LinearLayout bottomSection;

        public UsageViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            timeView = (TextView) itemView.findViewById(R.id.time);
            mainView = itemView.findViewById(R.id.main);

            drugIcon = (ImageView) itemView.findViewById(R.id.drug_icon);

            temperatureView = (TextView) itemView.findViewById(R.id.temp);
            humidityView = (TextView) itemView.findViewById(R.id.humidity);
            airQualityView = (TextView) itemView.findViewById(R.id.air_quality);
            weatherIcon = (ImageView) itemView.findViewById(R.id.weather_icon);
            humidityIcon = (ImageView) itemView.findViewById(R.id.humidity_icon);
            airQualityIcon = (ImageView) itemView.findViewById(R.id.airquality_icon);
            pressureView = (TextView) itemView.findViewById(R.id.pressure);
            drugNameView = (TextView) itemView.findViewById(R.id.drug_name);

            takenIcon = (ImageView) itemView.findViewById(R.id.taken);

            bottomSection = (LinearLayout) itemView.findViewById(R.id.bottom);

            expandIcon = (ImageView) itemView.findViewById(R.id.expand);
            bellIcon = (ImageView) itemView.findViewById(R.id.bell);
            reminderTimeView = (TextView) itemView.findViewById(R.id.remider_time);
            reminderSection = (LinearLayout) itemView.findViewById(R.id.reminder_section);
        }
    }



}
