/*
 * Lets the user pick which drug to monitor. `loadDrugs` reads every reminder, skips old ones,
 * fills missing dosage, state and bottle change date with defaults and saves those back, then
 * groups reminders by numeric drug id into `remindersByDrug`. The adapter shows one row per drug
 * id, with the drug's remaining doses and a chip for each reminder time. Tapping a row stores that
 * drug's id under `regularDrugId` in the shared preferences and closes the activity.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.R;
import app.data.DatabaseMigrations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SelectDrugForFAMonitoring extends Activity {

    RecyclerView drugsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pelny ekran
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_drug_select_for_fa);
        drugsList = findViewById(R.id.drugs);
        // Rows do not change the list's size, so the fixed-size optimisation applies.
        drugsList.setHasFixedSize(true);
        drugsList.setLayoutManager(new LinearLayoutManager(this));

        loadDrugs();
    }

    /**
     * Filled by `loadDrugs` and read directly by the adapter's constructor and `onBindViewHolder`,
     * so it must be the same map that is passed to the adapter.
     */
    HashMap<Integer, ArrayList<ReminderDO>> remindersByDrug;

    public void loadDrugs() {
        DatabaseMigrations reminderRepository = new DatabaseMigrations();
        List<ReminderDO> reminders = reminderRepository.getAllReminders();

        remindersByDrug = new HashMap<Integer, ArrayList<ReminderDO>>();
        for(ReminderDO reminderDO : reminders) {

            // Old reminders are neither defaulted, saved nor listed.
            if(reminderDO.isOldReminder())
                continue;

            // A reminder is written back only if at least one default was filled in, so complete
            // reminders cost no save.
            boolean update = false;
            if(reminderDO.getDosage() == null) {
                // Zalozmy ze sie zalozy tutaj o jedna dawke
                reminderDO.setDosage(1.0);
                update = true;
            }

            if(reminderDO.getActualState() == null) {
                reminderDO.setActualState(0.0);
                update = true;
            }

            if(reminderDO.getLastBottleChangeDate() == null) {
                reminderDO.setLastBottleChangeDate((double) new Date().getTime());
                update = true;
            }

            if(update) {
                reminderRepository.saveReminder(reminderDO);
            }

            // The string drug id is parsed to an int; a non-numeric id throws
            // `NumberFormatException` and stops the loading.
            ArrayList<ReminderDO> reminder = remindersByDrug.get(Integer.parseInt(reminderDO.getDrugId()));
            if(reminder != null) {
                reminder.add(reminderDO);
            } else {
                reminder = new ArrayList<ReminderDO>();
                reminder.add(reminderDO);

                remindersByDrug.put(Integer.parseInt(reminderDO.getDrugId()), reminder);
            }
        }

        // The repository is closed before the adapter binds; each bind opens its own repository.
        reminderRepository.close();

        DrugsAdapter drugsAdapter = new DrugsAdapter(remindersByDrug);
        drugsList.setAdapter(drugsAdapter);
    }

    public class DrugsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Four view types are declared, but `getItemViewType` returns only `TYPE_SINGLE_DRUG`, so
         * every row uses the single-drug layout.
         */
        final int TYPE_SINGLE_DRUG = 2;
        final int TYPE_ADD_DRUG = 1;
        final int TYPE_RESCUE_SECTION = 0;
        final int TYPE_REGULAR_SECTION = 3;

        private HashMap<Integer, ArrayList<ReminderDO>> drugReminders;
        Integer[] drugIds;

        public DrugsAdapter(HashMap<Integer, ArrayList<ReminderDO>> drugReminders) {
            this.drugReminders = drugReminders;
            // Keys come from the activity field, not the constructor argument; row order is the
            // map's iteration order.
            this.drugIds = remindersByDrug.keySet().toArray(new Integer[remindersByDrug.keySet().size()]);
        }

        @Override
        public int getItemCount() {
            // One row per distinct drug id, equal to the length of `drugIds`.
            return drugReminders.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Returns null for any type other than the four constants.
            if(viewType == TYPE_RESCUE_SECTION) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_section_rescue, parent, false);
                return new SectionViewHolder(view);
            }

            if(viewType == TYPE_REGULAR_SECTION) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_section_regular, parent, false);
                return new SectionViewHolder(view);
            }

            if(viewType == TYPE_ADD_DRUG) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_add, parent, false);
                return new AddDrugViewHolder(view);
            }

            if(viewType == TYPE_SINGLE_DRUG) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_single_drug, parent, false);
                return new SingleDrugViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Domyslny lek
            if(holder.getItemViewType() == TYPE_SINGLE_DRUG) {

                // Each bind opens a repository to look up the drug and closes it at the end.
                DatabaseMigrations reminderRepository = new DatabaseMigrations();

                SingleDrugViewHolder singleDrugViewHolder = (SingleDrugViewHolder) holder;

                // Aktualne id leku etc
                final NewDrugDO drug = reminderRepository.findNewDrugById(drugIds[position]);

                // Pobierz przypomnienia leku z remindersByDrug
                ArrayList<ReminderDO> drugReminders = remindersByDrug.get(drugIds[position]);
                // Used doses are read from the first reminder of the drug, rounded. Example: doses
                // 200.0 and actual state 37.4 give 37, shown as "163/200".
                int actualDosages = (int) Math.round(drugReminders.get(0).getActualState());

                // Lek dane i stan
                singleDrugViewHolder.bottleImage.setImageResource(drug.getResourceForDrugImage());
                singleDrugViewHolder.drugName.setText(drug.getName());
                singleDrugViewHolder.drugType.setText(drug.getTypeText(SelectDrugForFAMonitoring.this));
                singleDrugViewHolder.remainDosages.setText(String.format("%1d/%2d",
                        ((int) Math.round(drug.getDoses())) - actualDosages,
                        (int) Math.round(drug.getDoses())
                ));

                // Dodaj aktualne reminders
                for(int i = singleDrugViewHolder.remindersLayout.getChildCount() - 1; i >= 0; i--) {
                    if(singleDrugViewHolder.remindersLayout.getChildAt(i).getTag() instanceof ReminderDO) {
                        singleDrugViewHolder.remindersLayout.removeViewAt(i);
                    }
                }
                for(ReminderDO reminderDO : drugReminders) {
                    addReminderView(singleDrugViewHolder.remindersLayout, reminderDO);
                }

                singleDrugViewHolder.remindersSection.setVisibility(View.VISIBLE);

                // Wykryj klikniecie
                singleDrugViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sharedPreferences = getSharedPreferences("findairPrefs",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // `commit()` writes synchronously, so the id is stored before the activity
                        // finishes.
                        editor.putInt("regularDrugId", drug.getDrugId());
                        editor.commit();

                        SelectDrugForFAMonitoring.this.finish();
                    }
                });

                singleDrugViewHolder.removeButton.setVisibility(View.GONE);

                // Zakoncz baze
                reminderRepository.close();
            }
        }

        private void addReminderView(LinearLayout remindersLayout, ReminderDO reminderDO) {
            // Formats the reminder's millisecond date as a 24-hour "HH:mm" time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);

            TextView reminder = new TextView(SelectDrugForFAMonitoring.this);
            reminder.setText(simpleDateFormat.format(new Date(Math.round(reminderDO.getDate()))));

            // Converts 5dp to pixels for the margins; at density 2.0 this is 10px. The padding set
            // below is in raw pixels.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins((int)px, (int)px, (int)px, (int)px);

            reminder.setLayoutParams(layoutParams);
            // The tag marks this view as a reminder chip, which the cleanup loop in
            // `onBindViewHolder` relies on.
            reminder.setTag(reminderDO);
            reminder.setPadding(15,5,15,5);
            reminder.setTextColor(ContextCompat.getColor(SelectDrugForFAMonitoring.this, R.color.findair_blue));
            reminder.setGravity(Gravity.CENTER_VERTICAL);
            reminder.setBackground(ContextCompat.getDrawable(SelectDrugForFAMonitoring.this, R.drawable.rounded_white_bg_4dp));

            // Inserts before the last child, so that child stays at the end of the row; with no
            // children the index is -1, which appends.
            remindersLayout.addView(reminder, remindersLayout.getChildCount() - 1);
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_SINGLE_DRUG;
        }

        private class AddDrugViewHolder extends RecyclerView.ViewHolder {
            View mainView;

            public AddDrugViewHolder(View itemView) {
                super(itemView);

                mainView = itemView.findViewById(R.id.main);
            }
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {
            public SectionViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class SingleDrugViewHolder extends RecyclerView.ViewHolder {

            View rootView;
            ImageView removeButton;
            ImageView bottleImage;
            TextView drugName;
            TextView drugType;
            TextView remainDosages;
            LinearLayout remindersLayout;
            LinearLayout remindersSection;

            public SingleDrugViewHolder(View itemView) {
                super(itemView);

                rootView = itemView;

                removeButton = itemView.findViewById(R.id.remove);
                bottleImage = itemView.findViewById(R.id.bottle);
                drugName = itemView.findViewById(R.id.drug_name);
                drugType = itemView.findViewById(R.id.drug_type);
                remainDosages = itemView.findViewById(R.id.remain_dosages);
                remindersLayout = itemView.findViewById(R.id.reminders);
                remindersSection = itemView.findViewById(R.id.reminders_section);
            }
        }
    }
}
