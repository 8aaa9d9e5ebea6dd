/*
 * Shows the profile's current drug together with the user's other drugs, grouped from locally
 * stored reminders, and lets the user open a drug for editing, remove it, or finish the step.
 * onCreateView and onResume both call loadProfile, which asks MainApplication for the profile;
 * onProfileLoaded moves the result to the UI thread, where populateDrugs splits the reminders into
 * selectedReminders (current drug) and drugReminders (every other drug) and installs a fresh
 * DrugListAdapter. The adapter reads the fragment's profile, both reminder collections,
 * combinedMode and popupShowing while binding, so these fields must be filled before rows bind. A
 * broadcast receiver, registered in onResume and unregistered in onPause, shows a confirmation
 * popup when a drug has been saved elsewhere.
 */
package app.onboarding;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;
import app.form.AlertDialogBuilder;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.activities.AddEditMedicationActivity;
import eu.soltavia.activities.MedicationsListActivity;
import eu.soltavia.activities.ProfileSurvey;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.Prefs;
import eu.soltavia.utils.DrugEvent;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.ReminderTimeComparator;
import eu.soltavia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DrugEditingFragment extends Fragment {
    private final boolean ready = false;
    RecyclerView drugList;
    ProfilesDO profile;
    /**
     * Maps the integer form of a reminder's drug id to that drug's reminders; the profile's
     * current drug and old reminders are never put here, and the map is rebuilt on every
     * populateDrugs call.
     */
    HashMap<Integer, ArrayList<ReminderDO>> drugReminders;
    /**
     * Created on the first registerDrugReceiver call and reused afterwards, so each resume
     * registers the same instance that onPause unregisters.
     */
    BroadcastReceiver drugReceiver;
    /**
     * Reminders whose drug id equals the profile's current drug; cleared in loadProfile and
     * refilled by populateDrugs, and read by the position-one row and by the rescue removal.
     */
    ArrayList<ReminderDO> selectedReminders;

    /*
     * In combined mode the profile's current drug is shown together with its reminders.
     */
    private boolean combinedMode = true;

    /**
     * Must run on the UI thread because it finishes by replacing the RecyclerView adapter;
     * onProfileLoaded guarantees that. The profile is stored first so the adapter and later
     * removals see the same object the rows were built from.
     */
    private void populateDrugs(ProfilesDO profile){
        /* Update the profile as soon as we have it */
        this.profile = profile;

        /* Load reminders from the local database */
        DatabaseMigrations db = new DatabaseMigrations();
        // Reads every stored reminder; the filtering below decides which list each one lands in.
        List<ReminderDO> databaseReminders = db.getAllReminders();

        /* Group them by drug id */
        drugReminders = new HashMap<>();
        selectedReminders = new ArrayList<>();
        for (ReminderDO rdo: databaseReminders){
            // Old reminders go into neither collection, so they never produce a row or a chip.
            if (rdo.isOldReminder()) continue;
            String userIdCurrent = rdo.getUserId();
            // The current user id comes from the shared "findairPrefs" file; reminders saved for
            // any other user are skipped.
            String userIdActual = requireContext().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", "");
            if (!userIdCurrent.equals(userIdActual)) continue;

            /* Reminders of the profile's current drug */
            if (rdo.getDrugId().equals(String.valueOf((int) Math.round(this.profile != null ? this.profile.getActualDrug() : 0)))){
                selectedReminders.add(rdo);
                continue;
            }

            /* Check bottle state */
            boolean toUpdate = false;
            // Missing bottle fields get defaults: dosage 1.0, used state 0.0 and a bottle-change
            // date of now in milliseconds, so maxActualState and the dose count never meet a null
            // state.
            if (rdo.getDosage() == null){
                toUpdate = true;
                rdo.setDosage(1.0);
            }
            if (rdo.getActualState() == null){
                toUpdate = true;
                rdo.setActualState(0.0);
            }
            if (rdo.getLastBottleChangeDate() == null){
                toUpdate = true;
                rdo.setLastBottleChangeDate((double) new Date().getTime());
            }

            /* Update (if needed) */
            if (toUpdate){
                /* Persist the filled-in defaults and mark the reminder for sending */
                rdo.setToSend(true);
                // Saved only when at least one default was filled in, so untouched reminders are
                // not rewritten or flagged for sending.
                db.saveReminder(rdo);
            }
            // Grouping uses Integer.parseInt on the drug id, so a non-numeric id throws
            // NumberFormatException and stops the whole load.
            final ArrayList<ReminderDO> existingReminders = this.drugReminders.get(Integer.parseInt(rdo.getDrugId()));
            if (existingReminders != null){
                existingReminders.add(rdo);
            } else {
                final ArrayList<ReminderDO> newRemindersList = new ArrayList<>();
                newRemindersList.add(rdo);
                drugReminders.put(Integer.parseInt(rdo.getDrugId()), newRemindersList);
            }
        }

        /* Close DB */
        db.close();
        // A new adapter is built on each load; it captures the drug ids at construction, so it
        // must be replaced rather than mutated when the map changes.
        drugList.setAdapter(new DrugListAdapter(drugReminders));
    }

        /**
         * Callback handed to MainApplication.getProfile; if the fragment is no longer attached the
         * profile is dropped, otherwise populateDrugs runs on the UI thread because it touches
         * views.
         */
        private void onProfileLoaded(ProfilesDO profile){
            Activity activity = getActivity();
            if (activity == null){
                return;
            }
            activity.runOnUiThread(() -> {
                populateDrugs(profile);
            });
        }

        /**
         * Logs an analytics event, asks DataSyncManager to sync reminders, broadcasts the
         * database-saved intent carrying the application's counterState, and only then sets
         * RESULT_OK and finishes the activity, so listeners get the broadcast before this screen
         * closes.
         */
        private void onNextClicked(View ignored){
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            /* Send intent to inform that data is saved */
            MainApplication mainApplication = (MainApplication) requireActivity().getApplication();

            final DataSyncManager dataSyncManager = DataSyncManager.getInstance(mainApplication);

            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("btn_choose_drug_next", bundle);

            dataSyncManager.syncReminders();
            // setPackage limits delivery to receivers inside this app.
            Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
            intent.setPackage(requireContext().getPackageName());
            intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", mainApplication.counterState);
            intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
            mainApplication.sendBroadcast(intent);

            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
        }

    private void onBackClicked(View ignored){
        // Routes through the dispatcher so the back arrow behaves exactly like the system back
        // gesture, including any registered callbacks.
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Registration happens on every resume and is undone in onPause; RECEIVER_NOT_EXPORTED means
     * only broadcasts sent from this app reach the receiver.
     */
    private void registerDrugReceiver(){
        if (drugReceiver == null) {
            drugReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Guards against intents without an action before calling equals on it.
                    if (intent.getAction() == null) return;
                    if (intent.getAction().equals("drugReceiver")) {
                        DrugEvent drugEvent = (DrugEvent) intent.getSerializableExtra("drugExtra");
                        // Only DRUG_SAVED shows the popup, anchored to the drug list; any other
                        // DrugEvent is ignored.
                        if (drugEvent == DrugEvent.DRUG_SAVED) {
                            String addDrugText = getResources().getString(R.string.edit_drug_confirm);
                            showPopup(drugList, addDrugText);
                        }
                    }
                }
            };
        }
        ContextCompat.registerReceiver(requireContext(), drugReceiver, new IntentFilter("drugReceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Inflates the popup layout with the message, shows a 200 by 200 dp non-focusable window
     * centered over the anchor's window, and schedules dismissal two seconds later; any failure
     * while building or showing it is printed and swallowed.
     */
    private void showPopup(View v, String message){
        PopupWindow popupWindow = null;
        try {
            // Initialize a new instance of LayoutInflater service
            LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.popup, null);
            // Initialize a new instance of popup window
            TextView textView = customView.findViewById(R.id.popup_text);
            textView.setText(message);

            popupWindow = new PopupWindow(
                    customView,
                    ViewUtils.dpToPx(requireActivity(), 200),
                    ViewUtils.dpToPx(requireActivity(), 200),
                    false
            );

            // Show the popup window at the center
            popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        } catch (Exception e){
            e.printStackTrace();
        }
        // A Handler built without a looper uses the calling thread's looper; onReceive of a
        // receiver registered without a handler runs on the main thread, so the dismissal runs
        // there too.
        final Handler handler = new Handler();
        final PopupWindow finalPopupWindow = popupWindow;
        // Dismiss the popup after two seconds
        handler.postDelayed(finalPopupWindow::dismiss, 2000);
    }
    /**
     * Shared by every row's remove button so only one confirmation dialog is open at a time; set
     * when a dialog is shown and cleared by each of its button handlers.
     */
    private boolean popupShowing = false;

    @Override
    public void onResume() {
        super.onResume();
        // Registering and reloading here means returning from the edit or list activities
        // refreshes the rows with whatever was saved there.
        registerDrugReceiver();

        loadProfile();
    }

        /**
         * Clears selectedReminders before the asynchronous profile request, and populateDrugs
         * fills it again when the profile arrives; does nothing while the fragment is detached.
         */
        public void loadProfile() {
            Activity activity = getActivity();
            if (activity == null){
                return;
            }

            selectedReminders = new ArrayList<>();

            final MainApplication mainApplication = (MainApplication) activity.getApplication();
            mainApplication.getProfile(this::onProfileLoaded);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first display loads the profile here and again in onResume, so populateDrugs runs
        // twice and the second adapter replaces the first.
        View root = inflater.inflate(R.layout.fragment_drug_editing, container, false);
        drugList = root.findViewById(R.id.drugs);
        drugList.setLayoutManager(new LinearLayoutManager(getContext()));

        FindAirButton nextButton = root.findViewById(R.id.next);
        // Inside ProfileSurvey the Next button is hidden, though its click listener is still
        // attached below.
        if (getActivity() instanceof ProfileSurvey){
            nextButton.setVisibility(View.GONE);
        }
        nextButton.setOnClickListener(this::onNextClicked);

        FindAirNavigationBar navigationBar = root.findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClicked);

        loadProfile();
        return root;
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume; both use the hosting activity as the context.
        if (drugReceiver != null) requireActivity().unregisterReceiver(drugReceiver);

        super.onPause();
    }

    /**
     * Row layout: 0 is the rescue or combined header, 1 is the current drug or an add row, 2 is
     * the regular header, 3 is the regular add row, and 4 onwards is one row per drug id in
     * drugIds. For example, two other drugs give six items, with rows 4 and 5 showing drugIds[0]
     * and drugIds[1].
     */
    public class DrugListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
         * onBindViewHolder.
         */
        final int TYPE_DRUG = 2;
        final int TYPE_ADD = 1;
        final int TYPE_SECTION_HEADER = 0;
        final int TYPE_SECTION_REGULAR = 3;
        /**
         * Order follows the HashMap's key iteration, not any sort, so regular drug rows appear in
         * hash order.
         */
        Integer[] drugIds;

        private final HashMap<Integer, ArrayList<ReminderDO>> drugReminders;

        public DrugListAdapter(HashMap<Integer, ArrayList<ReminderDO>> drugReminders){
            this.drugReminders = drugReminders;
            // The keys are read from the fragment's field rather than the constructor argument;
            // when built from populateDrugs both refer to the same map.
            this.drugIds = DrugEditingFragment.this.drugReminders.keySet().toArray(new Integer[DrugEditingFragment.this.drugReminders.keySet().size()]);
        }

        private class SectionHeaderHolder extends RecyclerView.ViewHolder{
            public SectionHeaderHolder(View itemView) {
                super(itemView);
            }
        }

        private class AddDrugHolder extends RecyclerView.ViewHolder {
            View mainLayout;
            public AddDrugHolder(View itemView) {
                super(itemView);
                mainLayout = itemView.findViewById(R.id.main_layout);
            }
        }

        private class DrugHolder extends RecyclerView.ViewHolder {
            ImageView removeButton;
            ImageView bottleImage;
            TextView drugName;
            TextView drugType;
            TextView remainingDoses;
            LinearLayout remindersLayout;
            LinearLayout remindersSection;
            View root;
            public DrugHolder(View itemView) {
                super(itemView);
                root = itemView;
                removeButton = itemView.findViewById(R.id.remove);
                bottleImage = itemView.findViewById(R.id.bottle);
                drugName = itemView.findViewById(R.id.drug_name);
                drugType = itemView.findViewById(R.id.drug_type);
                remainingDoses = itemView.findViewById(R.id.remain_dosages);
                remindersLayout = itemView.findViewById(R.id.reminders);
                remindersSection = itemView.findViewById(R.id.reminders_section);
            }
        }

        /**
         * Adds one time chip: the reminder's millisecond date, stored as a double, is rounded and
         * formatted with the locale's time format, given 5 dp margins, raw pixel padding and a
         * white rounded background.
         */
        private void addReminderView(LinearLayout toAdd, ReminderDO rdo){
            TextView tv = new TextView(getActivity());
            tv.setText(
                    DateFormatProvider.getTimeFormat(getActivity(), Locale.getDefault())
                    .format(Math.round(rdo.getDate())));

            int p5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvparams.setMargins(p5dp, p5dp, p5dp, p5dp);
            tv.setLayoutParams(tvparams);
            tv.setPadding(15, 5,15,5);
            tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
            tv.setGravity(Gravity.CENTER);
            // Text size is set in raw pixels: 32 px normally, dropped to 12 px when the screen
            // density is 240 dpi or lower, e.g. a 240 dpi device gets 12 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32);
            DisplayMetrics displayMetrics = requireContext().getResources().getDisplayMetrics();
            int dpi = displayMetrics.densityDpi;
            if (dpi <= 240) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            }
            tv.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.rect_findair_white_8dp));
            toAdd.addView(tv);
        }

        /**
         * Returns the highest used-dose state among the reminders; the list must be non-empty
         * because the first element seeds the maximum, and states must be non-null, which
         * populateDrugs guarantees for these reminders by filling 0.0.
         */
        private Double maxActualState(List<ReminderDO> rList){
            Double maxState = rList.get(0).getActualState();
            for (ReminderDO rdo : rList){
                if (maxState < (rdo.getActualState())) maxState = rdo.getActualState();
            }
            return maxState;
        }

        /**
         * Opens the medication list for request code 269. Only the position-one add row marks the
         * request as rescue, and in combined mode also as combined, which overrides the analytics
         * type; the regular add row at position three sends no extras and no drug type.
         */
        private void openRescueList(int position, View v){
            Intent intent = new Intent(getContext(), MedicationsListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            Bundle bundle = new Bundle();
            if (position == 1){
                intent.putExtra("rescue", true);
                bundle.putString("type_of_drug", "rescue");
                if (combinedMode){
                    intent.putExtra("combined", true);
                    bundle.putString("type_of_drug", "combined");
                }
            }
            mFirebaseAnalytics.logEvent("btn_choose_drug", bundle);
            startActivityForResult(intent, 269);
        }

        /**
         * Opens an existing medication for editing as the rescue drug; the combined flag mirrors
         * combinedMode.
         */
        private void openEditRescueDrug(int medicationId, View v){
            Intent intent = new Intent(requireContext(), AddEditMedicationActivity.class);
            intent.putExtra("isAddingNewMedication", false);
            intent.putExtra("isRescue", true);
            intent.putExtra("medicationId", medicationId);
            intent.putExtra("isCombined", combinedMode);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 269);
        }

        /**
         * Opens an existing regular medication for editing; combined is always false here.
         */
        private void openEditRegularDrug(int medicationId, View v){
            Intent intent = new Intent(requireContext(), AddEditMedicationActivity.class);
            intent.putExtra("isAddingNewMedication", false);
            intent.putExtra("isRescue", false);
            intent.putExtra("medicationId", medicationId);
            intent.putExtra("isCombined", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 269);
        }

        /**
         * For PRIMARY it tells the service the blue device disconnected, clears the service's
         * primary address, and erases the blue address, drug (set to -1), type and variant in the
         * per-user preferences plus the blue address in the shared preferences; SECONDARY does the
         * same for the red keys. Any other role changes nothing.
         */
        private void clearDevice(IntentFilters.UserRole role) {
            MainApplication mainApplication = (MainApplication) requireActivity().getApplication();
            SharedPreferences settings = mainApplication.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
            // Per-user settings live in a preferences file named after the user id stored in
            // "findairPrefs".
            SharedPreferences userSpecificSettings = mainApplication.getSharedPreferences(settings.getString("userId", ""), Context.MODE_PRIVATE);
            if (role == IntentFilters.UserRole.PRIMARY){
                // The address is read through Prefs before the preference edits below run, so the
                // service is told which device it was.
                mainApplication.getService().markDeviceDisconnected(Prefs.getBlueDeviceAddress(mainApplication));
                mainApplication.getService().primaryAddress = null;
                userSpecificSettings.edit()
                        .putString("deviceAddressBlue", null)
                        .putInt("drug", -1)
                        .putString("deviceTypePrimary", null)
                        .putString("deviceVariantPrimary", null)
                        .apply();
                settings.edit()
                        .putString("deviceAddressBlue", null)
                        .apply();
            } else if (role == IntentFilters.UserRole.SECONDARY){
                mainApplication.getService().markDeviceDisconnected(Prefs.getRedDeviceAddress(mainApplication));
                mainApplication.getService().redAddress = null;
                userSpecificSettings.edit()
                        .putString("deviceAddressRed", null)
                        .putInt("drugRed", -1)
                        .putString("deviceTypeSecondary", null)
                        .putString("deviceVariantSecondary", null)
                        .apply();
                settings.edit()
                        .putString("deviceAddressRed", null)
                        .apply();
            }
        }

        public boolean hasPrimaryDevice() {
            String primaryDevice = Prefs.getBlueDeviceAddress(requireContext());
            // True only for a non-null, non-empty stored blue address.
            return primaryDevice != null && !primaryDevice.isEmpty();
        }

        public boolean hasSecondaryDevice(int drugId) {
            String secondaryDevice = Prefs.getRedDeviceAddress(requireContext());
            int redDrug = Prefs.getRedDrug(requireContext());
            // Requires a stored red address and that the red device is tied to this drug, e.g. red
            // drug 7 and drugId 7 with an address gives true.
            return secondaryDevice != null && !secondaryDevice.isEmpty() && redDrug == drugId;
        }


        @Override
        public int getItemCount() {
            // Four fixed rows (two headers and two add or current-drug rows) plus one row per
            // other drug.
            return this.drugReminders.size() + 4;
        }

        @Override
        public int getItemViewType(int position) {
            switch (position){
                case 0:
                    return TYPE_SECTION_HEADER;
                case 1:
                    // Row one shows the current drug only once the profile is loaded and its drug,
                    // rounded, is not -1; an actual drug of -1.0 gives an add row instead.
                    if (profile != null && (int) Math.round(profile.getActualDrug()) != -1){
                        return TYPE_DRUG;
                    }
                    return TYPE_ADD;
                case 2:
                    return TYPE_SECTION_REGULAR;
                case 3:
                    return TYPE_ADD;
            }
            // Every position from four onwards is a regular drug row.
            return TYPE_DRUG;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            switch (viewType){
                case TYPE_ADD: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_add, parent, false);
                    return new AddDrugHolder(view);
                }
                case TYPE_SECTION_HEADER: {
                    View view;
                    // The first header changes with combinedMode; both header view types share
                    // SectionHeaderHolder because they carry no bound data.
                    if (combinedMode) {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_section_combined, parent, false);
                    } else {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_section_rescue, parent, false);
                    }
                    return new SectionHeaderHolder(view);
                }
                case TYPE_SECTION_REGULAR: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_section_regular, parent, false);
                    return new SectionHeaderHolder(view);
                }
                case TYPE_DRUG: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drugs_single_drug, parent, false);
                    return new DrugHolder(view);
                }
                // Codes outside the four constants return null; getItemViewType only produces
                // those four.
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            /* Configure add drug layout */
            if (holder.getItemViewType() == TYPE_ADD){
                ((AddDrugHolder) holder).mainLayout.setOnClickListener((v) -> {
                    // The add row passes its adapter position so openRescueList can tell the
                    // rescue slot from the regular one.
                    openRescueList(position, v);
                });
            }

            if (holder.getItemViewType() == TYPE_DRUG){
                /* Configure drug layout, with reminders */
                DatabaseMigrations db = new DatabaseMigrations();
                if (position == 1){
                    DrugHolder realHolder = (DrugHolder) holder;
                    // The current drug is looked up by the profile's drug rounded to an int.
                    NewDrugDO drug = db.findNewDrugById((int) Math.round(profile.getActualDrug()));
                    final int medicationId = drug.getDrugId();
                    int state = (int) Math.round(profile.getActualState());
                    realHolder.bottleImage.setImageResource(drug.getResourceForDrugImage());
                    realHolder.drugName.setText(drug.getName());
                    realHolder.drugType.setText(drug.getTypeText(getActivity()));
                    // The profile's state counts used doses, so remaining is total minus state
                    // rounded, e.g. 200 doses and state 30 shows "170/200".
                    int remainingDoses = (int) Math.round(drug.getDoses()) - state;
                    realHolder.remainingDoses.setText(String.format("%1d/%2d",
                            remainingDoses,
                            (int) Math.round(drug.getDoses())
                    ));
                    // The reminder section starts hidden and becomes visible only in combined mode
                    // below.
                    realHolder.remindersSection.setVisibility(View.GONE);
                    realHolder.root.setOnClickListener((v) -> {
                        openEditRescueDrug(medicationId, v);
                    });
                    if (combinedMode){
                        // Add reminders.
                        realHolder.remindersLayout.removeAllViews();
                        // Reminders are sorted by time so the chips appear in clock order.
                        Collections.sort(selectedReminders, new ReminderTimeComparator());
                        if (selectedReminders != null){
                            for (ReminderDO rdo : selectedReminders){
                                addReminderView(realHolder.remindersLayout, rdo);
                            }
                            realHolder.remindersSection.setVisibility(View.VISIBLE);
                        } else {
                            realHolder.remindersSection.setVisibility(View.GONE);
                        }
                    }

                    // The listener groups every dialog handler for the current drug; each handler
                    // clears popupShowing so the button can open a new dialog, and the confirm
                    // handlers run removeRescueDrug.
                    realHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                        private void confirmRemoveWithDevice(AlertDialogBuilder dialog) {
                            popupShowing = false;
                            removeRescueDrug();
                            dialog.dismiss();
                        }

                        private void cancelRemoveWithDevice(AlertDialogBuilder dialog) {
                            popupShowing = false;
                            dialog.dismiss();
                        }

                        private void confirmRemove(AlertDialogBuilder dialog) {
                            removeRescueDrug();
                            popupShowing = false;
                            dialog.dismiss();
                        }

                        private void cancelRemove(AlertDialogBuilder dialog) {
                            popupShowing = false;
                            dialog.dismiss();
                        }

                        private void confirmRemoveFallback(AlertDialogBuilder dialog) {
                            removeRescueDrug();
                            popupShowing = false;
                            dialog.dismiss();
                        }

                        private void cancelRemoveFallback(AlertDialogBuilder dialog) {
                            popupShowing = false;
                            dialog.dismiss();
                        }

                        // Callback for DataSyncManager.saveEvent that writes the returned event to
                        // the local database; a null result is skipped.
                        private static void saveEvent(EventDO event) {
                            if (event == null) return;
                            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
                            databaseMigrations.saveEvent(event);
                            databaseMigrations.close();
                        }

                        // Same local persistence as saveEvent, used for the per-reminder events in
                        // combined mode.
                        private static void storeEvent(EventDO event) {
                            if (event == null) return;
                            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
                            databaseMigrations.saveEvent(event);
                            databaseMigrations.close();
                        }

                        // Records a drug-change event for the old drug with no dosage and -1 hour
                        // and minute, clears the profile's drug to -1 and its state to 0, and
                        // saves the profile. In combined mode every current-drug reminder is also
                        // recorded, deleted, synced and its alarms cancelled. The list is then
                        // reloaded, the primary device cleared if one is stored, and a
                        // database-saved broadcast sent.
                        private void removeRescueDrug() {
                            // The old drug id is passed as the string of a double, e.g. 12.0
                            // becomes "12.0".
                            EventDO event = AppUtils.createChangeDrugEvent(String.valueOf(profile.getActualDrug()), null, (double) new Date().getTime(), 1, -1, -1);
                            final MainApplication mainApplication1 = (MainApplication) requireActivity().getApplication();

                            final DataSyncManager dataSyncManager = DataSyncManager.getInstance(mainApplication1);

                            dataSyncManager.saveEvent(event, savedEvent -> saveEvent(savedEvent));

                            profile.setActualDrug(-1.0);
                            profile.setActualState(0.0);
                            mainApplication1.saveProfile(profile);
                            Bundle params = new Bundle();
                            params.putString("type_of_drug", "rescue");
                            params.putInt("nr_of_reminders", 1);
                            if (combinedMode) {
                                params.putString("type_of_drug", "combined");
                                // Analytics reports the number of current-drug reminders removed
                                // instead of the default count of one.
                                params.putInt("nr_of_reminders", selectedReminders.size());
                                for (ReminderDO rdo : selectedReminders) {
                                    Date date = new Date(Math.round(rdo.getDate()));
                                    // Hour and minute come from the reminder's millisecond date in
                                    // the device's default time zone, e.g. a 07:30 reminder gives
                                    // 7 and 30.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(date);

                                    EventDO eventDO = AppUtils.createChangeDrugEvent(
                                            rdo.getDrugId(),
                                            rdo.getDosage(),
                                            (double) new Date().getTime(),
                                            1,
                                            calendar.get(Calendar.HOUR_OF_DAY),
                                            calendar.get(Calendar.MINUTE)
                                    );
                                    dataSyncManager.saveEvent(eventDO, savedEvent -> storeEvent(savedEvent));
                                    DatabaseMigrations databaseMigrations = new DatabaseMigrations();
                                    databaseMigrations.removeReminder(rdo);
                                    dataSyncManager.syncReminders();
                                    AlarmManager alarmManager = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
                                    // Cancels the alarms for each of the three pending intents
                                    // MainApplication builds from this reminder and its rounded
                                    // time.
                                    alarmManager.cancel(mainApplication1.getReminderBroadcastIntent(rdo, Math.round(rdo.getDate())));
                                    alarmManager.cancel(mainApplication1.getAlarmPendingIntent(rdo, Math.round(rdo.getDate())));
                                    alarmManager.cancel(mainApplication1.getReminderPendingIntent(rdo, Math.round(rdo.getDate())));
                                    databaseMigrations.close();
                                }
                            }

                            // Reloading rebuilds both reminder collections and the adapter, so row
                            // one turns into an add row now that the profile has no drug.
                            loadProfile();
                            // The primary device is cleared whenever a blue address is stored,
                            // without checking which drug it was tied to.
                            if (hasPrimaryDevice()) {
                                clearDevice(IntentFilters.UserRole.PRIMARY);
                            }

                            Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
                            intent.setPackage(requireContext().getPackageName());
                            intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", mainApplication1.counterState);
                            intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
                            mainApplication1.sendBroadcast(intent);
                        }

                        @Override
                        public void onClick(View view) {
                            try{
                                AlertDialogBuilder dialog;
                                if (!Prefs.getBlueDeviceAddress(requireContext()).isEmpty()) {
                                    dialog = new AlertDialogBuilder(requireContext())
                                            .setTitle(R.string.remove_medication_along_with_device)
                                            .setMessage(R.string.remove_medication_along_with_device_description)
                                            .setPositiveButton(R.string.remove, this::confirmRemoveWithDevice)
                                            .setNegativeButton(R.string.cancel, this::cancelRemoveWithDevice)
                                            .setCancelable(false);
                                } else {
                                    dialog = new AlertDialogBuilder(requireContext())
                                            .setTitle(R.string.delete_drug_confirm_title)
                                            .setMessage(R.string.delete_drug_confirm)
                                            .setPositiveButton(R.string.remove, this::confirmRemove)
                                            .setNegativeButton(android.R.string.cancel, this::cancelRemove)
                                            .setCancelable(false);
                                }
                                // The confirm button is tinted red to mark the destructive action.
                                dialog.getPositiveButton().setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));
                                if (!popupShowing) {
                                    dialog.show();
                                    popupShowing = true;
                                }
                            } catch (NullPointerException e) {
                                AlertDialogBuilder dialog = new AlertDialogBuilder(
                                        requireContext())
                                        .setTitle(R.string.delete_drug_confirm_title)
                                        .setMessage(R.string.delete_drug_confirm)
                                        .setPositiveButton(R.string.remove, this::confirmRemoveFallback)
                                        .setNegativeButton(android.R.string.cancel, this::cancelRemoveFallback)
                                        .setCancelable(false);
                                dialog.getPositiveButton().setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));
                                if (!popupShowing) {
                                    dialog.show();
                                    popupShowing = true;
                                }
                            }
                        }
                    });
                } else {
                    // Regular drugs start after the four fixed rows, e.g. position 5 maps to
                    // drugIds[1].
                    final int correctPosition = position - 4;
                    NewDrugDO drug = db.findNewDrugById(this.drugIds[correctPosition]);
                    DrugHolder realHolder = (DrugHolder) holder;
                    final int medicationId = drug.getDrugId();
                    // Add reminders, and get actual drug state.
                    ArrayList<ReminderDO> dedos = DrugEditingFragment.this.drugReminders.get(this.drugIds[correctPosition]);
                    Collections.sort(dedos, new ReminderTimeComparator());
                    // The drug's used state is the highest state among its reminders.
                    Double actualState = maxActualState(dedos);

                    realHolder.bottleImage.setImageResource(drug.getResourceForDrugImage());
                    realHolder.drugName.setText(drug.getName());
                    realHolder.drugType.setText(drug.getTypeText(getActivity()));
                    // Remaining doses truncate toward zero, e.g. 200 doses and state 30.0 show
                    // "170/200".
                    int remainingDoses = (int) (drug.getDoses() - actualState);
                    realHolder.remainingDoses.setText(String.format("%1d/%2d",
                            remainingDoses, (int) Math.round(drug.getDoses())));
                    // Add reminders.
                    realHolder.remindersLayout.removeAllViews();
                    for (ReminderDO rdo : dedos){
                        addReminderView(realHolder.remindersLayout, rdo);
                    }
                    realHolder.remindersSection.setVisibility(View.VISIBLE);
                    realHolder.root.setOnClickListener((v) -> {
                        openEditRegularDrug(medicationId, v);
                    });

                    // Same dialog pattern as the current-drug row; confirm handlers run
                    // removeRegularDrug for this row's reminders.
                    realHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                        private void confirmRemoveWithDevice(AlertDialogBuilder dialog) {
                            popupShowing = false;
                            removeRegularDrug();
                            dialog.dismiss();
                        }

                        private void cancelRemoveWithDevice(AlertDialogBuilder dialog) {
                            popupShowing = false;
                            dialog.dismiss();
                        }

                        private void confirmRemove(AlertDialogBuilder dialog) {
                            removeRegularDrug();
                            popupShowing = false;
                            dialog.dismiss();
                        }

                        private void cancelRemove(AlertDialogBuilder dialog) {
                            popupShowing = false;
                            dialog.dismiss();
                        }

                        // Writes the event returned by DataSyncManager to the local database,
                        // skipping null results.
                        private static void saveEvent(EventDO event) {
                            if (event == null) return;
                            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
                            databaseMigrations.saveEvent(event);
                            databaseMigrations.close();
                        }

                        @Override
                        public void onClick(View view) {
                            Context context = requireContext();
                            SharedPreferences settings = context.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                            SharedPreferences specificSettings = DrugEditingFragment.this.getContext().getSharedPreferences(settings.getString("userId", ""), Context.MODE_PRIVATE);
                            int redDrug = specificSettings.getInt("drugRed", -1);
                            AlertDialogBuilder dialog;
                            if (drugIds[correctPosition] == redDrug) {
                                dialog = new AlertDialogBuilder(requireContext())
                                        .setTitle(R.string.remove_medication_along_with_device)
                                        .setMessage(R.string.remove_medication_along_with_device_description)
                                        .setPositiveButton(R.string.remove, this::confirmRemoveWithDevice)
                                        .setNegativeButton(R.string.cancel, this::cancelRemoveWithDevice)
                                        .setCancelable(false);
                            } else {
                                dialog = new AlertDialogBuilder(requireContext())
                                        .setTitle(R.string.delete_drug_confirm_title)
                                        .setMessage(R.string.delete_drug_confirm)
                                        .setPositiveButton(R.string.remove, this::confirmRemove)
                                        .setNegativeButton(android.R.string.cancel, this::cancelRemove)
                                        .setCancelable(false);
                            }
                            dialog.getPositiveButton().setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));

                            if (!popupShowing) {
                                dialog.show();
                                popupShowing = true;
                            }
                        }

                        // Records a drug-change event for each reminder of this drug with its hour
                        // and minute, deletes it, syncs and cancels its alarms, all through one
                        // database handle closed after the loop. The drug has no separate delete:
                        // rows from position four exist only for drug ids with reminders, so after
                        // loadProfile the drug's row is gone. The red device is then cleared if
                        // tied to this drug and a database-saved broadcast is sent.
                        private void removeRegularDrug() {
                            final MainApplication mainApplication1 = (MainApplication) requireActivity().getApplication();

                            final DataSyncManager dataSyncManager = DataSyncManager.getInstance(mainApplication1);

                            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
                            for (ReminderDO rdo : dedos) {
                                Date date = new Date(Math.round(rdo.getDate()));
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                EventDO event = AppUtils.createChangeDrugEvent(
                                        rdo.getDrugId(),
                                        rdo.getDosage(),
                                        (double) new Date().getTime(),
                                        1,
                                        calendar.get(Calendar.HOUR_OF_DAY),
                                        calendar.get(Calendar.MINUTE)
                                );
                                dataSyncManager.saveEvent(event, savedEvent -> saveEvent(savedEvent));
                                databaseMigrations.removeReminder(rdo);
                                dataSyncManager.syncReminders();
                                AlarmManager alarmManager = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
                                alarmManager.cancel(mainApplication1.getReminderBroadcastIntent(rdo, Math.round(rdo.getDate())));
                                alarmManager.cancel(mainApplication1.getAlarmPendingIntent(rdo, Math.round(rdo.getDate())));
                                alarmManager.cancel(mainApplication1.getReminderPendingIntent(rdo, Math.round(rdo.getDate())));
                            }
                            databaseMigrations.close();
                            loadProfile();
                            // Checked after the reminders are gone; it depends only on stored
                            // preferences, so the order does not affect it.
                            if (hasSecondaryDevice(medicationId)) {
                                clearDevice(IntentFilters.UserRole.SECONDARY);
                            }

                            Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
                            intent.setPackage(requireContext().getPackageName());
                            intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", mainApplication1.counterState);
                            intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
                            // Unlike the other broadcasts, this one is sent through the activity
                            // context; setPackage keeps it inside the app either way.
                            requireActivity().sendBroadcast(intent);
                        }
                    });
                }
                db.close();
            }
        }
    }
}
