/*
 * Lets the user choose between connecting a rescue device and a regular one. The rescue button
 * opens AddDevice at once. The regular button swaps the choice layout for a list of the user's
 * drugs, filled only after the application hands back the active profile. Tapping a drug stores
 * its id in per-user preferences and opens AddDevice. Both paths finish this activity, so back
 * from AddDevice does not return here.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.database.DrugReminderStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChooseHowToConnectToFindair extends Activity{

    TextView rescueButton;
    TextView regularButton;

    LinearLayout layoutChooseType;
    RecyclerView regularRecyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_choose_how_to_connect_to_fa);


        layoutChooseType = findViewById(R.id.layoutChooseType);

        rescueButton = findViewById(R.id.btnRescue);
        regularButton = findViewById(R.id.btnRegular);

        regularRecyclerView = findViewById(R.id.regularRecyclerView);

        rescueButton.setOnClickListener(v -> onRescueClicked(v));
        regularButton.setOnClickListener(v -> onRegularClicked(v));
    }


    private void onRegularClicked(View v) {
        // The list is shown empty at first; it gets items only once loadDrugs sets an adapter.
        layoutChooseType.setVisibility(View.GONE);
        regularRecyclerView.setVisibility(View.VISIBLE);

        loadActiveProfile(); //fetch all other drugs and move on
    }


    void loadActiveProfile()
    {
        MainApplication mainApplication = ((MainApplication) getApplication());
        // loadDrugs runs inside the callback, so the list fills only when the profile is
        // delivered.
        mainApplication.getActiveProfile( pdo->{
            loadDrugs( pdo );
        } );
    }


    /**
     * Rebuilt on each loadDrugs call and handed by reference to the adapter; it holds each drug id
     * once, in the order first met.
     */
    ArrayList<Integer> drugIds;
    private void loadDrugs(ProfilesDO activeProfile) {
        DrugReminderStore drs = new DrugReminderStore();
        List<ReminderDO> all = drs.getAllReminders();

        drugIds = new ArrayList<>();
        for (ReminderDO reminderDO : all) {
            // Skips old reminders and those of other users; the user id is read from preferences
            // for each reminder, and an empty string is compared when none is stored.
            if (reminderDO.isOldReminder()) continue;
            if (!reminderDO.getUserId().equals(getSharedPreferences("findairPrefs", MODE_PRIVATE).getString("userId", "")))
                continue;

            // Leaves out the active profile's current drug: the value is rounded to an int and
            // compared as text, so 12.0 matches drug id "12". With no profile, drug "0" is left
            // out.
            if (!reminderDO.getDrugId().equals(String.valueOf((int) Math.round( activeProfile != null ? activeProfile.getActualDrug() : 0))) ) {
                boolean touched = false;
                // Missing fields get defaults: dosage 1, state 0, and last bottle change set to
                // now in milliseconds. Only a reminder that got a default is flagged to send and
                // saved again.
                if(reminderDO.getDosage() == null){ touched = true; reminderDO.setDosage(1d);}
                if(reminderDO.getActualState() == null){ touched = true; reminderDO.setActualState(0d);}
                if(reminderDO.getLastBottleChangeDate() == null){ touched = true; reminderDO.setLastBottleChangeDate((double) new Date().getTime());}

                if( touched ){
                    reminderDO.setToSend(true);
                    drs.saveReminder(reminderDO);
                }

                // Integer.parseInt throws NumberFormatException for a non-numeric drug id; the
                // contains check keeps the ids distinct.
                if(!drugIds.contains(Integer.parseInt(reminderDO.getDrugId())))   drugIds.add(Integer.parseInt(reminderDO.getDrugId()));
            }
        }

        // The store is closed here because the adapter opens its own store for each bound row.
        drs.close();

        regularRecyclerView.setAdapter(new DrugListAdapter(drugIds));
    }






    private void onRescueClicked(View view) {
        Intent addDevice = new Intent(this, AddDevice.class);
        // true marks the rescue path; the drug list path passes false.
        addDevice.putExtra("typeOfDevice", true);
        startActivity(addDevice);
        finish();
    }






    /**
     * An inner class, so its click handler can use the activity's preferences, startActivity and
     * finish.
     */
    public class DrugListAdapter extends RecyclerView.Adapter<DrugListAdapter.DrugViewHolder>{

        ArrayList<Integer> drugIds;

        public DrugListAdapter(ArrayList<Integer> drugIds){
            this.drugIds = drugIds;
        }


        @NonNull
        @Override
        public DrugViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_regular, parent, false);
            return new DrugViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DrugViewHolder holder, int position) {
            // Each bind opens a store, looks up the drug by its id from the list, fills the type
            // text, name and image, then closes the store.
            DrugReminderStore drs = new DrugReminderStore();
            NewDrugDO ndo = drs.getDrug(drugIds.get(holder.e()));

            holder.drugTypeText.setText(ndo.getTypeText(holder.itemView.getContext()));
            holder.drugNameText.setText(ndo.getName());
            holder.bottleImage.setImageResource(ndo.getResourceForDrugImage());

            drs.close();



            holder.itemLayout.setOnClickListener((view)->{
                // The preferences file name is the user id read from the other preferences file,
                // so each user keeps their own "drugRed" value.
                getSharedPreferences(getSharedPreferences("findairPrefs", MODE_PRIVATE).getString("userId", ""), MODE_PRIVATE).edit().putInt("drugRed", drugIds.get(holder.e())).apply(); //save the drug ID for the connection view
                Intent addDevice = new Intent(holder.itemView.getContext(), AddDevice.class);
                addDevice.putExtra("typeOfDevice", false);
                startActivity(addDevice);
                finish();
            });
        }

        @Override
        public int getItemCount() {
            return drugIds.size();
        }




        /**
         * Holds the row's views, looked up once when the row is created.
         */
        private class DrugViewHolder extends RecyclerView.ViewHolder{

            TextView drugNameText;
            TextView drugTypeText;
            ImageView bottleImage;

            ConstraintLayout itemLayout;


            public DrugViewHolder(@NonNull View itemView) {
                super(itemView);

                drugNameText = itemView.findViewById(R.id.drug_name);
                drugTypeText = itemView.findViewById(R.id.drug_type);
                bottleImage = itemView.findViewById(R.id.bottle);

                itemLayout = itemView.findViewById(R.id.main);
            }
        }
    }


}
