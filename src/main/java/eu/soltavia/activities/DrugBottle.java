/*
 * Shows one drug bottle, lets the user pick a pack size and a fill level, and edits the reminders
 * stored for the drug. onCreate binds the views and builds a ReminderRepository, then refreshViews
 * reloads the drug, its reminders and, for rescue or combined screens, the user profile before
 * redrawing. The fields drug, selectedDrugId, currentState, reminders and profile are shared by
 * every click handler, and the save button writes them back. Saving updates each reminder, the
 * profile, the connected Bluetooth device's state characteristic, broadcasts a database-saved
 * intent and closes the screen, which also closes the repository.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.bluetooth.BleScanner;
import eu.soltavia.bluetooth.DatabaseManager;
import eu.soltavia.bluetooth.ReminderRepository;
import eu.soltavia.entities.CharacteristicKey;
import eu.soltavia.utils.DimensionUtils;
import eu.soltavia.utils.DosageDialog;
import eu.soltavia.utils.ReminderComparator;
import eu.soltavia.utils.ReminderEditDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apmem.tools.layouts.FlowLayout;

public class DrugBottle extends Activity {
    View underline1;
    View underline2;
    View underline3;
    View underline4;
    View underline5;

    LinearLayout remindersLayout;
    LinearLayout drugSizesLayout;

    ImageView bottleImage;
    ImageView stateRing1;
    ImageView stateRing2;
    ImageView stateRing3;
    ImageView stateRing4;
    ImageView stateRing5;

    TextView drugName;
    TextView drugType;
    TextView drugState;
    TextView editDrugButton;
    TextView saveButton;

    LinearLayout stateButton1;
    LinearLayout stateButton2;
    LinearLayout stateButton3;
    LinearLayout stateButton4;
    LinearLayout stateButton5;

    boolean active=false;

    /**
     * Starts null so the first refresh takes the id from the intent; a size click replaces it with
     * the tapped size.
     */
    NewDrugDO drug;

    /**
     * Counts from 0 up to the drug's dose total; the label shows the total minus this value over
     * the total.
     */
    int currentState =0;
    /**
     * The pack size on screen; save copies it into every reminder's drug id and into the profile's
     * actual drug.
     */
    int selectedDrugId = -1;

    /**
     * Stays null when the screen is opened with only the "rescue" extra, which hides the reminders
     * section.
     */
    ArrayList<ReminderDO> reminders;
    ReminderRepository repository;
    private ArrayList<ReminderDO> pendingReminders = new ArrayList<>();
    private ArrayList<ReminderDO> removedReminders = new ArrayList<>();

    ProfilesDO profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_new_bottle);

        bindViews();
        repository =new ReminderRepository();
        refreshViews();

    }

    /**
     * Rebuilds both dynamic lists from scratch; every size click and reminder edit calls it again,
     * so it must clear the old rows first.
     */
    private void refreshViews() {
        drugSizesLayout.removeAllViews();
        remindersLayout.removeAllViews();
        Intent nextIntent = getIntent();
        // After a size click the id comes from the tapped size, not from the intent.
        int drugId = drug == null ? nextIntent.getIntExtra("drugId", -1) : drug.getDrugId();
        drug = repository.getDrug(drugId);
        // Reminders are loaded unless "rescue" is present without "combined".
        if(!getIntent().hasExtra("rescue") || getIntent().hasExtra("combined")) {
            // Reminders stay with the drug the screen was opened for; save moves them to the chosen size.
            loadReminders(nextIntent.getIntExtra("drugId", -1));
            updateRings();
        }

        if(getIntent().hasExtra("rescue") || getIntent().hasExtra("combined")) {
            ((MainApplication) getApplication()).fetchProfile(new MainApplication.ProfileCallback() {
                @Override
                public void onComplete(ProfilesDO currentProfile) {
                    profile = currentProfile;
                    if(profile !=null) {
                        if(profile.getActualState() !=null) {
                            currentState = (int) Math.round(currentProfile.getActualState());
                            updateRings();
                        }
                    }
                }
            });

        }
        // Uses whatever currentState holds at this point.
        populateDrugViews();
    }

    /**
     * The fill level comes from the first reminder returned; an empty result leaves currentState
     * unchanged.
     */
    private void loadReminders(int drugId) {
        reminders = (ArrayList) repository.database.execute(repository.queryRemindersForDrug(String.valueOf(drugId)));
        if(reminders.size()>0) {
            currentState = (int) Math.round(reminders.get(0).getActualState());
        }
    }

    private void populateDrugViews() {
        bottleImage.setImageResource(drug.getResourceForDrugImage());
        selectedDrugId = drug.getDrugId();
        // With 200 doses and currentState 50 this shows "150/200".
        drugState.setText(String.format("%1d/%2d",(int) Math.round(drug.getDoses()) -currentState, (int) Math.round(drug.getDoses())));
        drugName.setText(String.format("%1s %1s", drug.getName(), drug.getOption()));
        drugType.setText(drug.getTypeText(this));

        // Lists every stored drug sharing this drug's name, type and option; each becomes one
        // button labelled with its rounded dose count.
        for (Object item : repository.getDrugSizes(drug.getName(),drug.getType(),drug.getOption())) {
            NewDrugDO size = (NewDrugDO) item;
            TextView sizeButton = new TextView(this);
            sizeButton.setGravity(Gravity.CENTER);
            sizeButton.setText(String.valueOf((int)Math.round(size.getDoses())));
            // The current size is drawn with inverted colours; the others get the white stroke
            // background.
            if(drug!=null && size.getDrugId().equals(drug.getDrugId())){
                sizeButton.setTextColor(ContextCompat.getColor(this, R.color.findair_blue));
                sizeButton.setBackgroundColor(ContextCompat.getColor(this, R.color.findair_white));
            } else {
                sizeButton.setTextColor(ContextCompat.getColor(this, R.color.findair_white));
                sizeButton.setBackgroundColor(ContextCompat.getColor(this, R.color.findair_blue));
                sizeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.white_stroke));
            }
            sizeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            // One 5 dp value, converted to pixels, is reused for elevation, margin and padding.
            final float elevation = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()
            );

            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sizeButton.setElevation(elevation);
            }
            sizeButton.setLines(1);
            layoutParams.setMargins((int)elevation,(int)elevation,(int)elevation,(int)elevation);
            sizeButton.setLayoutParams(layoutParams);
            sizeButton.setPadding((int)elevation,(int)elevation,(int)elevation,(int)elevation);
            // The tag carries the size so the click handler can make it the current drug without
            // another lookup.
            sizeButton.setTag(size);
            sizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drug = (NewDrugDO) view.getTag();
                    // Reminders are reloaded for the intent's drug, so they stay attached until
                    // save.
                    refreshViews();
                }
            });
            drugSizesLayout.addView(sizeButton, drugSizesLayout.getChildCount());
        }
        if(reminders!=null) {
            // Sorting happens in place on the shared list, so later code that reads
            // reminders.get(0) sees the sorted order.
            Collections.sort(reminders, new ReminderComparator());
            for (ReminderDO reminder : reminders) {
                addReminderRow(reminder);
            }
            // The add row always comes last, after the reminder rows.
            addAddReminderButton();

        } else {
            ((LinearLayout)this.findViewById(R.id.reminders_section)).setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        repository.close();
    }


    /**
     * Appends a row that creates a new reminder and opens the edit dialog for it; nothing is saved
     * unless the dialog returns a reminder.
     */
    void addAddReminderButton(){
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout reminderRow = (LinearLayout) inflater.inflate(R.layout.item_new_edit_drug_add_reminder, null, false);
        reminderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReminderDO reminder = new ReminderDO();
                reminder.setActualState((double)currentState);
                // The new reminder belongs to the drug the screen was opened for; save later moves
                // it to the chosen size.
                reminder.setDrugId(String.valueOf(getIntent().getIntExtra("drugId", -1)));
                reminder.setDrugName(drug.getName());
                reminder.setReminderId(UUID.randomUUID().toString());
                reminder.setDosage(1d);
                // Copies the fill level of the first existing reminder, or 0 when there is none,
                // replacing the currentState set above.
                if(reminders.size()>0) {
                    reminder.setActualState(reminders.get(0).getActualState());
                } else {
                    reminder.setActualState(0d);
                }
                reminder.setToSend(true);
                reminder.setRemoved(false);
                reminder.setLastBottleChangeDate((double)new Date().getTime());
                // Falls back to the "userId" preference when no cached identity exists; that can
                // leave the user id null.
                if(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() !=null) {
                    reminder.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
                } else {
                    final SharedPreferences pref = getApplication().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                    reminder.setUserId(pref.getString("userId", null));
                }

                ReminderEditDialog dialog = new ReminderEditDialog(DrugBottle.this, reminder,
                        new ReminderEditDialog.ReminderEditCallback() {
                            @Override
                            public void onReminderEdited(ReminderDO reminder) {
                                if(reminder!=null) {
                                    // The reminder is saved and its alarm scheduled at its date
                                    // before the views rebuild.
                                    repository.saveReminder(reminder);
                                    final MainApplication application = (MainApplication) getApplication();
                                    application.scheduleReminder(reminder,
                                            Math.round(reminder.getDate()));
                                    refreshViews();
                                    final SharedPreferences pref = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                                    // Sends the reminder time to the device only when a regular
                                    // device address is stored, the stored regular drug id equals
                                    // this reminder's drug id and a BLE service exists. The drug
                                    // id must parse as an int.
                                    if(pref.getString("regularDeviceAddress", null)!=null &&
                                            pref.getInt("regularDrugId", -1)!=-1 && pref.getInt("regularDrugId", -1) == Integer.parseInt(reminder.getDrugId()) &&
                                            application.getBleService()!=null) {
                                        application.getBleService().sendReminderTime(new Date(Math.round(reminder.getDate())));
                                    }
                                }
                            }
                        });
                dialog.show();
            }
        });
        remindersLayout.addView(reminderRow, remindersLayout.getChildCount());
    }

    /**
     * Adds one tappable row showing a reminder's time and rounded dosage.
     */
    void addReminderRow(ReminderDO reminder){
        // A German locale gives 24-hour "HH:mm", so 7 pm shows as 19:00.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout reminderRow = (LinearLayout) inflater.inflate(R.layout.item_new_edit_drug_reminder, null, false);
        final float bottom = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()
        );
        // Each row is 64 dp tall with an 8 dp bottom gap.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx((Context) this,64));
        layoutParams.setMargins(0, 0, 0, (int)bottom);
        reminderRow.setLayoutParams(layoutParams);
        TextView time = (TextView)reminderRow.findViewById(R.id.time);
        time.setText(timeFormat.format(new Date(Math.round(reminder.getDate()))));
        TextView dosage = (TextView)reminderRow.findViewById(R.id.dosage);
        dosage.setText(String.valueOf((int)Math.round(reminder.getDosage())));
        reminderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReminderEditDialog dialog = new ReminderEditDialog(DrugBottle.this, reminder,
                        new ReminderEditDialog.ReminderEditCallback() {
                            @Override
                            public void onReminderEdited(ReminderDO dialogReminder) {
                                if(dialogReminder!=null) {
                                    MainApplication application = (MainApplication) getApplication();
                                    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                                    // The old alarm is cancelled with the original reminder's date
                                    // before any rescheduling.
                                    alarmMgr.cancel(application.getReminderIntent(reminder,
                                            Math.round(reminder.getDate())));
                                    // A dosage of 0 marks the reminder removed and schedules
                                    // nothing; any other dosage schedules it at its new date. Both
                                    // cases are saved.
                                    if(dialogReminder.getDosage()==0d) {
                                        dialogReminder.setRemoved(true);
                                    } else {
                                        application.scheduleReminder(dialogReminder, Math.round(dialogReminder.getDate()));
                                    }
                                    repository.saveReminder(dialogReminder);
                                    refreshViews();
                                }
                            }
                        });
                dialog.show();
            }
        });
        remindersLayout.addView(reminderRow, remindersLayout.getChildCount());
    }

    /**
     * Looks up every view, hides all rings and underlines, and wires the state buttons, back, edit
     * and save handlers.
     */
    void bindViews(){
        bottleImage = (ImageView) findViewById(R.id.bottle);
        stateRing1 = (ImageView) findViewById(R.id.state_1_ring);
        stateRing2 = (ImageView) findViewById(R.id.state_2_ring);
        stateRing3 = (ImageView) findViewById(R.id.state_3_ring);
        stateRing4 = (ImageView) findViewById(R.id.state_4_ring);
        stateRing5 = (ImageView) findViewById(R.id.state_5_ring);
        drugName = (TextView) findViewById(R.id.drug_name);
        drugType = (TextView) findViewById(R.id.drug_type);
        drugState = (TextView) findViewById(R.id.drug_state);
        editDrugButton = (TextView) findViewById(R.id.edit_drug);
        saveButton = (TextView) findViewById(R.id.save);
        drugSizesLayout = (LinearLayout) findViewById(R.id.drug_sizes);
        remindersLayout = (LinearLayout) findViewById(R.id.reminders);

        stateButton1 = (LinearLayout) findViewById(R.id.state_1);
        stateButton2 = (LinearLayout) findViewById(R.id.state_2);
        stateButton3 = (LinearLayout) findViewById(R.id.state_3);
        stateButton4 = (LinearLayout) findViewById(R.id.state_4);
        stateButton5 = (LinearLayout) findViewById(R.id.state_5);

        underline1 = findViewById(R.id.underline_1);
        underline2 = findViewById(R.id.underline_2);
        underline3 = findViewById(R.id.underline_3);
        underline4 = findViewById(R.id.underline_4);
        underline5 = findViewById(R.id.underline_5);
        underline1.setVisibility(View.INVISIBLE);
        underline2.setVisibility(View.INVISIBLE);
        underline3.setVisibility(View.INVISIBLE);
        underline4.setVisibility(View.INVISIBLE);
        underline5.setVisibility(View.INVISIBLE);

        stateRing1.setVisibility(View.GONE);
        stateRing2.setVisibility(View.GONE);
        stateRing3.setVisibility(View.GONE);
        stateRing4.setVisibility(View.GONE);
        stateRing5.setVisibility(View.GONE);

        // One listener serves all five state buttons; the tag 1 to 5 chooses the fill level.
        StateClickListener stateClickListener = new StateClickListener();
        stateButton1.setOnClickListener(stateClickListener);
        stateButton1.setTag(1);
        stateButton2.setOnClickListener(stateClickListener);
        stateButton2.setTag(2);
        stateButton3.setOnClickListener(stateClickListener);
        stateButton3.setTag(3);
        stateButton4.setOnClickListener(stateClickListener);
        stateButton4.setTag(4);
        stateButton5.setOnClickListener(stateClickListener);
        stateButton5.setTag(5);

        (findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        editDrugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog starts at the remaining doses, total minus currentState.
                DosageDialog dialog = new DosageDialog(DrugBottle.this,
                        (int) Math.round(drug.getDoses()) - currentState, new DosageDialog.DosageCallback() {
                    @Override
                    public void onDosageSelected(Integer v) {
                        // A value above the total shows a toast and changes nothing. With 200
                        // doses, choosing 150 sets currentState to 50 and lights ring 2.
                        if(v > drug.getDoses()){
                            Toast.makeText(DrugBottle.this, "too much", Toast.LENGTH_SHORT).show();
                        } else {
                            currentState = (int) Math.round(drug.getDoses()) - v;
                            drugState.setText(String.format("%1d/%2d", (int) Math.round(drug.getDoses()) - currentState, (int) Math.round(drug.getDoses())));
                            updateRings();
                        }
                    }
                });
                    dialog.show();

                }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reminders are updated only when they were loaded.
                if(reminders !=null) {
                    // An empty list on a non-combined screen only shows the add-reminder prompt
                    // and saves nothing.
                    if (reminders.size() == 0 && !getIntent().getBooleanExtra("combined", false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DrugBottle.this);
                        builder.setTitle(R.string.add_reminder);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        Dialog alert = builder.create();
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    } else {
                        for (ReminderDO reminder : reminders) {
                            boolean modified = false;
                            // Each reminder takes the chosen fill level and size; only reminders
                            // that actually changed are saved.
                            if ((int) Math.round(reminder.getActualState()) != currentState) {
                                reminder.setActualState((double) currentState);
                                modified = true;
                            }
                            if (selectedDrugId != Integer.parseInt(reminder.getDrugId())) {
                                reminder.setDrugId(String.valueOf(selectedDrugId));
                                modified = true;
                            }
                            if (modified) {
                                repository.saveReminder(reminder);
                            }
                        }

                        // Synchronisation runs after the reminders are saved.
                        DatabaseManager.getInstance((MainApplication) (DrugBottle.this.getApplication())).synchronize();

                        // A combined screen skips this finish so the profile block below can run
                        // and finish once.
                        if (!getIntent().getBooleanExtra("combined", false)) {
                            saveAndFinish();
                        }
                    }
                }
                // These checks read the boolean value of the extras, while refreshViews only tests
                // whether they exist.
                if(getIntent().getBooleanExtra("rescue", false) ||
                        getIntent().getBooleanExtra("combined", false)) {
                    // The profile is written only when its state or drug is missing or differs
                    // from the screen; a null profile skips the update but still finishes.
                    if(profile !=null && (profile.getActualState() == null
                            || (int)Math.round(profile.getActualState()) != currentState ||
                            profile.getActualDrug() == null || (int)Math.round(profile.getActualDrug()) != selectedDrugId
                            )){
                        MainApplication application = (MainApplication)getApplication();

                        profile.setActualState((double) currentState);
                        profile.setActualDrug((double) selectedDrugId);
                        // saveAndFinish broadcasts this application value, so it is set before
                        // finishing.
                        application.actualState = currentState;
                        application.saveProfile(profile);

                        // 2 == connected
                        if(application.getBleService() != null && application.getBleService().connectionState == 2){
                            // Scans the cached characteristics by UUID; each match is fetched
                            // again with a key built from the UUID alone.
                            for(CharacteristicKey characteristicKey :application.getBleService().getCharacteristicCache().characteristics.keySet()) {
                                if(characteristicKey.uuid.equals(BleScanner.STATE_CHARACTERISTIC)){
                                    BluetoothGattCharacteristic characteristic=
                                            application.getBleService().getCharacteristicCache().characteristics.get(new CharacteristicKey(characteristicKey.uuid));
                                    // The hex round trip returns currentState unchanged; only its
                                    // low eight bits go in the first byte, so 300 would be sent as
                                    // 44, and the other three bytes are 0.
                                    characteristic.setValue(new byte[]{
                                            (byte)(Integer.parseInt(Integer.toHexString(currentState), 16) & 0xFF),
                                            0, 0,0});
                                    application.getBleService().writeCharacteristic(characteristic);
                                }
                                if(characteristicKey.uuid.equals(BleScanner.RESET_CHARACTERISTIC)) {
                                    BluetoothGattCharacteristic characteristic=
                                            application.getBleService().getCharacteristicCache().characteristics.get(new CharacteristicKey(characteristicKey.uuid));
                                    characteristic.setValue(new byte[]{-1, -1, -1, -1});
                                    application.getBleService().writeCharacteristic(characteristic);
                                }

                            }
                        }
                    }

                    saveAndFinish();
                }
            }
        });
    }

    /**
     * Broadcasts the application's actualState as saved, sets RESULT_OK for the caller and leaves
     * through onBackPressed, which also closes the repository.
     */
    private void saveAndFinish() {
        Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
        intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", ((MainApplication) DrugBottle.this.getApplication()).actualState);
        intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
        DrugBottle.this.getApplication().sendBroadcast(intent);
        setResult(RESULT_OK);
        onBackPressed();
    }

    /**
     * Lights the ring and underline matching currentState at 0, a quarter, half, three quarters or
     * all of the rounded dose total, using integer division. The checks run in order, so with 2
     * doses the levels are 0, 0, 1, 1, 2 and state 1 lights ring 3; a value matching none lights
     * nothing.
     */
    public void updateRings(){
        underline1.setVisibility(View.INVISIBLE);
        underline2.setVisibility(View.INVISIBLE);
        underline3.setVisibility(View.INVISIBLE);
        underline4.setVisibility(View.INVISIBLE);
        underline5.setVisibility(View.INVISIBLE);

        stateRing1.setVisibility(View.GONE);
        stateRing2.setVisibility(View.GONE);
        stateRing3.setVisibility(View.GONE);
        stateRing4.setVisibility(View.GONE);
        stateRing5.setVisibility(View.GONE);

        if(currentState ==0){
            stateRing1.setVisibility(View.VISIBLE);
            underline1.setVisibility(View.VISIBLE);
        } else if (currentState == (int)Math.round(drug.getDoses()) / 4) {
            stateRing2.setVisibility(View.VISIBLE);
            underline2.setVisibility(View.VISIBLE);
        } else if (currentState == (int)Math.round(drug.getDoses()) / 2) {
            stateRing3.setVisibility(View.VISIBLE);
            underline3.setVisibility(View.VISIBLE);
        } else if (currentState == (int)Math.round(drug.getDoses()) * 3 / 4) {
            stateRing4.setVisibility(View.VISIBLE);
            underline4.setVisibility(View.VISIBLE);
        } else if (currentState == (int)Math.round(drug.getDoses())) {
            stateRing5.setVisibility(View.VISIBLE);
            underline5.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets currentState straight from the tapped button's tag and lights that button's own ring,
     * even where the integer quarters of a small total coincide.
     */
    private class StateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            underline1.setVisibility(View.INVISIBLE);
            underline2.setVisibility(View.INVISIBLE);
            underline3.setVisibility(View.INVISIBLE);
            underline4.setVisibility(View.INVISIBLE);
            underline5.setVisibility(View.INVISIBLE);

            stateRing1.setVisibility(View.GONE);
            stateRing2.setVisibility(View.GONE);
            stateRing3.setVisibility(View.GONE);
            stateRing4.setVisibility(View.GONE);
            stateRing5.setVisibility(View.GONE);

            switch (((Integer)view.getTag())){
                case 1:
                    currentState =0;
                    stateRing1.setVisibility(View.VISIBLE);
                    underline1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // With 200 doses this gives 50; with 3 doses it gives 0.
                    currentState = (int)Math.round(drug.getDoses()) / 4;
                    stateRing2.setVisibility(View.VISIBLE);
                    underline2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    currentState = (int)Math.round(drug.getDoses()) / 2;
                    stateRing3.setVisibility(View.VISIBLE);
                    underline3.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    currentState = (int)Math.round(drug.getDoses()) * 3 / 4;
                    stateRing4.setVisibility(View.VISIBLE);
                    underline4.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    currentState = (int)Math.round(drug.getDoses());
                    stateRing5.setVisibility(View.VISIBLE);
                    underline5.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Only the label is refreshed here; the reminders and profile change only when the
            // user saves.
            drugState.setText(String.format("%1d/%2d",(int) Math.round(drug.getDoses()) -currentState, (int) Math.round(drug.getDoses())));
        }
    }
}
