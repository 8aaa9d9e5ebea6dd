/*
 * Shows a profile's drugs and their reminders in a RecyclerView, split into a rescue section and a
 * regular section. loadReminders asks MainApplication for the profile asynchronously, then on the
 * UI thread reads reminders from ReminderRepository. It keeps reminders of the profile's actual
 * drug in currentDrugReminders, groups the rest by drug id in remindersByDrug, and installs a
 * fresh DrugsAdapter. The adapter gives positions 0–3 to fixed headers and add buttons and maps
 * later positions onto drug ids. The remove handlers delete reminders, cancel their alarms, reload
 * and broadcast ACTION_DATABASE_SAVED, while the next button saves the database, broadcasts and
 * finishes with RESULT_OK.
 */
package eu.soltavia.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.activities.DrugBottle;
import eu.soltavia.activities.DrugsList;
import eu.soltavia.activities.ProfileSurvey;
import eu.soltavia.database.DatabaseManager;
import eu.soltavia.database.ReminderRepository;
import eu.soltavia.utils.ReminderComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DrugEditingFragment extends Fragment {
    RecyclerView recyclerView;
    /**
     * Keyed by Integer.parseInt of each reminder's drug id and rebuilt on every load. The rescue
     * drug's reminders are not in it.
     */
    HashMap<Integer, ArrayList<ReminderDO>> remindersByDrug;
    /**
     * Set only inside the profile callback and may be null if the callback delivers null. Later
     * binding code reads it directly.
     */
    ProfilesDO profile;
    /**
     * Replaced by an empty list at the start of each load and filled only once the profile
     * callback runs.
     */
    ArrayList<ReminderDO> currentDrugReminders;
    /**
     * Nothing in this class reassigns it, so the combined layouts and the "combined" extras are
     * always used.
     */
    private boolean combined = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drug_editing, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.drugs);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        TextView nextButton = (TextView) view.findViewById(R.id.next);
        ImageView backButton = (ImageView) view.findViewById(R.id.back);

        // Only the buttons are hidden; their listeners below are still attached.
        if (getActivity() instanceof ProfileSurvey) {
            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save runs before the broadcast and finish, so receivers are told only after
                // save() has been called.
                DatabaseManager databaseManager = DatabaseManager.getInstance(((MainApplication) getActivity().getApplication()));
                databaseManager.save();

                // The same intent, with the app's broadcastData and CHAR_NAME "data_saved", is
                // built again in both remove handlers below.
                final Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
                intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", ((MainApplication) getActivity().getApplication()).broadcastData);
                intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");

                getActivity().getApplication().sendBroadcast(intent);
                // The result is set before finish so the starting activity receives RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Also called after each removal; every call swaps in a new adapter once the profile
        // arrives.
        loadReminders();
        return view;
    }

    /**
     * Rebuilds both reminder collections from the repository and replaces the adapter. The work
     * runs in the profile callback, so the list stays unchanged until that callback fires.
     */
    public void loadReminders() {
        currentDrugReminders = new ArrayList<>();
        ((MainApplication) getActivity().getApplication()).getProfile(new MainApplication.ProfileCallback() {
            @Override
            public void onComplete(final ProfilesDO profiles) {
                // The body touches recyclerView and the shared fields, so it is moved onto the UI
                // thread whatever thread the callback uses.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profile = profiles;

                        ReminderRepository repository = new ReminderRepository();
                        List<ReminderDO> reminders = repository.getReminders();
                        remindersByDrug = new HashMap<>();

                        for (ReminderDO r : reminders) {
                            // Old reminders are dropped before any grouping or defaulting, so they
                            // are neither shown nor written back.
                            if (r.isOldReminder()) continue;
                            // Reminders of the profile's current rescue drug are kept apart from the regular drugs
                            if (r.getDrugId().equals(String.valueOf((int) Math.round(profile != null ? profile.getActualDrug() : 0)))) {
                                currentDrugReminders.add(r);
                                continue;
                            }
                            boolean modified = false;

                            // Missing values get defaults: dosage 1, actual state 0, and last
                            // bottle change set to now in milliseconds stored as a double.
                            if (r.getDosage() == null) {
                                r.setDosage(1d);
                                modified = true;
                            }
                            if (r.getActualState() == null) {
                                r.setActualState(0d);
                                modified = true;
                            }
                            if (r.getLastBottleChangeDate() == null) {
                                r.setLastBottleChangeDate((double) new Date().getTime());
                                modified = true;
                            }

                            // Only reminders that received a default are written back, which
                            // avoids an update for each unchanged row.
                            if (modified)
                                repository.updateReminder(r);

                            // Throws NumberFormatException if a drug id is not an integer string.
                            // The first reminder of a drug creates its list, and later ones append
                            // to it.
                            ArrayList<ReminderDO> list = remindersByDrug.get(Integer.parseInt(r.getDrugId()));
                            if (list != null) {
                                list.add(r);
                                continue;
                            }
                            list = new ArrayList<>();
                            list.add(r);
                            remindersByDrug.put(Integer.parseInt(r.getDrugId()), list);
                        }
                        // The repository is closed only after the loop, because updateReminder may
                        // run inside it.
                        repository.close();

                        // A new adapter is built each time, so drugIds and every row are
                        // recomputed from the new map.
                        recyclerView.setAdapter(new DrugsAdapter(remindersByDrug));
                    }
                });
            }
        });
    }

    /**
     * Lays out a fixed four-row frame plus one row per regular drug. The rescue row and every
     * remove handler read the fragment's profile, currentDrugReminders and combined fields
     * directly.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The same map object the fragment holds when built from loadReminders.
         */
        private HashMap<Integer, ArrayList<ReminderDO>> remindersByDrug;
        /**
         * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
         * onBindViewHolder.
         */
        final int combinedSectionType = 0;
        final int addType = 1;
        final int singleDrugType = 2;
        final int regularSectionType = 3;

        Integer[] drugIds;

        public DrugsAdapter(HashMap<Integer, ArrayList<ReminderDO>> remindersByDrug) {
            this.remindersByDrug = remindersByDrug;

            // Read from the outer field rather than the parameter; from loadReminders both are the
            // same map. The order follows HashMap key iteration and is fixed for this adapter, so
            // position p ≥ 4 maps to drugIds[p - 4].
            drugIds = DrugEditingFragment.this.remindersByDrug.keySet().toArray(new Integer[DrugEditingFragment.this.remindersByDrug.keySet().size()]);
        }

        // Rows: rescue section header, rescue drug or add button, regular section header, add button, regular drugs
        @Override
        public int getItemViewType(int position) {

            // Position 0 is the rescue or combined header, 2 is the regular header, and 3 is the
            // regular add button.
            if (position == 0)
                return combinedSectionType;
            if (position == 1) {
                // -1 is the value the rescue remove handler stores, so after removal position 1
                // turns back into an add button.
                if (profile == null || (int) Math.round(profile.getActualDrug()) == -1)
                    return addType;
                return singleDrugType;
            }
            if (position == 2)
                return regularSectionType;

            if (position == 3)
                return addType;

            // Both remaining branches return the drug row type, so every position from 4 onward is
            // a regular drug.
            if (position >= remindersByDrug.size() + 3)
                return singleDrugType;

            return singleDrugType;
        }

        @Override
        public int getItemCount() {
            // Four fixed rows plus one per drug id. For example, two regular drugs give 6 rows,
            // with the drugs at positions 4 and 5.
            return remindersByDrug.size() + 4;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;

            // The header layout depends on combined, and an unknown view type yields a null
            // holder.
            if (viewType == combinedSectionType) {
                View view;
                if (combined) view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_section_combined, parent, false);
                else view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_section_rescue, parent, false);

                vh = new SectionViewHolder(view);
            } else if (viewType == regularSectionType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_section_regular, parent, false);
                vh = new SectionViewHolder(view);
            } else if (viewType == addType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_add, parent, false);
                vh = new AddDrugViewHolder(view);
            } else if (viewType == singleDrugType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_single_drug, parent, false);
                vh = new DrugViewHolder(view);
            } else return null;

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Position 1 opens DrugsList in rescue mode, while position 3 opens it with no extras.
            // Every launch in this adapter uses request code 269.
            if (holder.getItemViewType() == addType) {
                AddDrugViewHolder actualHolder = (AddDrugViewHolder) holder;
                actualHolder.mainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), DrugsList.class);
                        if (position == 1) {
                            intent.putExtra("rescue", true);
                            if (combined) intent.putExtra("combined", true);
                        }
                        startActivityForResult(intent, 269);
                    }
                });
            }

            // Opened for each drug-row bind and closed at the end of this branch.
            if (holder.getItemViewType() == singleDrugType) {
                ReminderRepository repository = new ReminderRepository();
                // getItemViewType returns the drug type at position 1 only when profile is
                // non-null and actualDrug is not -1, so profile can be dereferenced here.
                if (position == 1) {
                    final DrugViewHolder actualHolder = (DrugViewHolder) holder;
                    final NewDrugDO nddo = repository.getDrug((int) Math.round(profile.getActualDrug()));
                    final int actualState = (int) Math.round(profile.getActualState());

                    actualHolder.bottleImage.setImageResource(nddo.getResourceForDrugImage());
                    actualHolder.drugName.setText(nddo.getName());
                    final int intValue = nddo.getDrugId();
                    actualHolder.drugType.setText(nddo.getTypeText(getActivity()));
                    // Remaining doses equal total doses minus the profile's state. For example,
                    // 200 doses and state 30 show "170/200", and 5 doses with state 2 show "3/ 5"
                    // because %2d pads to two characters.
                    actualHolder.remainingDoses.setText(String.format("%1d/%2d", ((int) Math.round(nddo.getDoses()) - actualState), (int) Math.round(nddo.getDoses())));

                    // The reminders section is hidden first and shown again only in combined mode.
                    actualHolder.remindersSection.setVisibility(View.GONE);
                    actualHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), DrugBottle.class);
                            intent.putExtra("rescue", true);
                            if (combined) intent.putExtra("combined", true);
                            intent.putExtra("drugId", intValue);
                            startActivityForResult(intent, 269);
                        }
                    });

                    if (combined) {
                        actualHolder.remindersContainer.removeAllViews();

                        // Sorting with ReminderComparator before adding the chips makes them
                        // appear in that order.
                        Collections.sort(currentDrugReminders, new ReminderComparator());

                        if (currentDrugReminders != null) {
                            for (ReminderDO r : currentDrugReminders) {
                                addReminderView(actualHolder.remindersContainer, r);
                            }

                            actualHolder.remindersSection.setVisibility(View.VISIBLE);
                        } else {
                            actualHolder.remindersSection.setVisibility(View.GONE);
                        }
                    }


                    actualHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setMessage(R.string.delete_drug_confirm)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Resetting actualDrug to -1 makes the reload show the
                                            // add button at position 1.
                                            profile.setActualDrug(-1d);
                                            profile.setActualState(0d);
                                            ((MainApplication) getActivity().getApplication()).saveProfile(profile);

                                            // Each rescue reminder is deleted and its alarm is
                                            // cancelled by the intent from getReminderIntent for
                                            // its rounded date, so no alarm outlives its reminder.
                                            if (combined) {
                                                MainApplication app = (MainApplication)getActivity().getApplication();

                                                for (ReminderDO r : currentDrugReminders) {
                                                    // A repository is opened and closed for each
                                                    // reminder.
                                                    ReminderRepository rr = new ReminderRepository();

                                                    rr.deleteReminder(r);
                                                    AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                                    alarmMgr.cancel(app.getReminderIntent(r, Math.round(r.getDate())));

                                                    rr.close();
                                                }
                                            }

                                            // Runs after saveProfile and fetches the profile again
                                            // through getProfile before rebuilding rows.
                                            loadReminders();

                                            final Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
                                            intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", ((MainApplication) getActivity().getApplication()).broadcastData);
                                            intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");

                                            getActivity().getApplication().sendBroadcast(intent);
                                        }
                                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });

                            AlertDialog dialog = alert.create();
                            dialog.show();
                        }
                    });
                } else {
                    // Positions start at 4 here, so the index ranges from 0 to drugIds.length - 1.
                    int adapterPosition = position - 4;
                    final DrugViewHolder actualHolder = (DrugViewHolder) holder;
                    final NewDrugDO nddo = repository.getDrug(drugIds[adapterPosition]);
                    final int intValue = nddo.getDrugId();
                    final ArrayList<ReminderDO> list = DrugEditingFragment.this.remindersByDrug.get(drugIds[adapterPosition]);
                    // Sorted in place in the shared map. The list is never empty, because a key is
                    // created only together with its first reminder, so get(0) below has an
                    // element.
                    Collections.sort(list, new ReminderComparator());

                    // The displayed remaining doses come from the actual state of the first
                    // reminder after sorting.
                    int actualState = (int) Math.round(list.get(0).getActualState());

                    actualHolder.bottleImage.setImageResource(nddo.getResourceForDrugImage());
                    actualHolder.drugName.setText(nddo.getName());
                    actualHolder.drugType.setText(nddo.getTypeText(getActivity()));
                    actualHolder.remainingDoses.setText(String.format("%1d/%2d", ((int) Math.round(nddo.getDoses()) - actualState), (int) Math.round(nddo.getDoses())));
                    // Holders are recycled, so old chips are cleared before the current drug's
                    // chips are added.
                    actualHolder.remindersContainer.removeAllViews();

                    for (ReminderDO r : list) {
                        addReminderView(actualHolder.remindersContainer, r);
                    }
                    actualHolder.remindersSection.setVisibility(View.VISIBLE);

                    // A regular drug opens DrugBottle with only drugId and no rescue or combined
                    // extras.
                    actualHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), DrugBottle.class);
                            intent.putExtra("drugId", intValue);
                            startActivityForResult(intent, 269);
                        }
                    });

                    actualHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setMessage(R.string.delete_drug_confirm)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Unlike the rescue handler, this one leaves the
                                            // profile alone and uses a single repository for all
                                            // deletions, closed after the loop.
                                            MainApplication app = (MainApplication)getActivity().getApplication();

                                            ReminderRepository rr = new ReminderRepository();
                                            for (ReminderDO r : list) {
                                                rr.deleteReminder(r);

                                                AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                                alarmMgr.cancel(app.getReminderIntent(r, Math.round(r.getDate())));
                                            }
                                            rr.close();
                                            loadReminders();

                                            final Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
                                            intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", app.broadcastData);
                                            intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");

                                            // Sent through the activity, whereas the other two
                                            // broadcasts go through the application.
                                            getActivity().sendBroadcast(intent);
                                        }
                                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });

                            AlertDialog dialog = alert.create();
                            dialog.show();
                        }
                    });
                }
                // Closes the repository opened for either branch.
                repository.close();
            }
        }

        // Adds a chip showing the reminder time at the end of the container
        private void addReminderView(LinearLayout container, ReminderDO r) {
            // Formats the reminder's millisecond timestamp, a rounded double, as 24-hour HH:mm in
            // the default time zone. For example, 08:05 local time prints "08:05".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMANY);

            TextView reminderView = new TextView(getActivity());
            String timeStr = sdf.format(new Date(Math.round(r.getDate())));
            reminderView.setText(timeStr);
            // Converts 5dp to pixels for the margins. At density 2 this gives 10, and the int cast
            // truncates fractions.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins((int) px, (int) px, (int) px, (int) px);
            reminderView.setLayoutParams(layoutParams);
            // Padding and text size are raw pixels, so unlike the margins they do not scale with
            // density.
            reminderView.setPadding(15, 5, 15, 5);
            reminderView.setTextColor(ContextCompat.getColor(getActivity(), R.color.findair_blue));
            reminderView.setGravity(Gravity.CENTER_VERTICAL);
            reminderView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f);
            reminderView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_white_bg_4dp));

            // The chip is appended, so the chips keep the order in which they are added.
            container.addView(reminderView);
        }

        /**
         * The click listener is attached to the R.id.main child, not to the whole item view.
         */
        private class AddDrugViewHolder extends RecyclerView.ViewHolder {
            View mainView;

            public AddDrugViewHolder(View itemView) {
                super(itemView);
                mainView = itemView.findViewById(R.id.main);
            }
        }

        private class DrugViewHolder extends RecyclerView.ViewHolder {
            /**
             * Holds the same view passed to super, which is also the inherited itemView.
             */
            View itemView;

            ImageView removeButton;
            ImageView bottleImage;
            TextView drugName;
            TextView drugType;
            TextView remainingDoses;
            LinearLayout remindersContainer;
            LinearLayout remindersSection;

            public DrugViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                removeButton = (ImageView) itemView.findViewById(R.id.remove);
                bottleImage = (ImageView) itemView.findViewById(R.id.bottle);
                drugName = (TextView) itemView.findViewById(R.id.drug_name);
                drugType = (TextView) itemView.findViewById(R.id.drug_type);
                remainingDoses = (TextView) itemView.findViewById(R.id.remain_dosages);
                remindersContainer = (LinearLayout) itemView.findViewById(R.id.reminders);
                remindersSection = (LinearLayout) itemView.findViewById(R.id.reminders_section);
            }
        }

        /**
         * Header rows bind no data, so the holder only keeps the inflated view.
         */
        private class SectionViewHolder extends RecyclerView.ViewHolder {

            public SectionViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
