/*
 * Lets the user pick one symptom from a searchable list sorted by name and returns that name to
 * the calling activity. onCreate sets up the search box and back button, then builds the adapter
 * from a string-array resource. Typing runs the adapter's Filter, which replaces the displayed
 * list while a second full list stays as it was. Tapping a row puts its name into the "symptom"
 * extra of the launching intent, sets RESULT_OK and finishes.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.R;
import eu.soltavia.utils.Symptom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SymptomsList extends Activity {
    RecyclerView symptomsRecycler;
    LinearLayout searchContainer;
    /**
     * Created in loadSymptoms at the end of onCreate; the query listener uses it on every
     * keystroke, so it must exist before the search box can take input.
     */
    SymptomsList.SymptomAdapter adapter;
    /**
     * A child activity that returns RESULT_OK makes this screen finish with RESULT_OK too, but
     * with no result intent, so no symptom extra is passed on; any other result code leaves the
     * screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView or the framework throws; the
        // flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_symptom_list);

        symptomsRecycler = findViewById(R.id.drugs);
        searchContainer = findViewById(R.id.linearLayout);
        symptomsRecycler.setHasFixedSize(true);
        symptomsRecycler.setLayoutManager(new LinearLayoutManager(this));

        final SearchView searchView = findViewById(R.id.filter);
        // A tap logs an analytics event with an empty bundle, expands the field and switches the
        // container to the stroked background; the close listener below restores the grey one.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("filter_drugs", bundle);

                searchView.onActionViewExpanded();
                searchContainer.setBackground(getResources().getDrawable(R.drawable.rounded_white_bg_stroke));
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchContainer.setBackground(getResources().getDrawable(R.drawable.rounded_rect_grey_16dp));
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Runs on every change, including the empty string after clearing, which
                // performFiltering maps back to the full list.
                adapter.getFilter().filter(s);
                return false;
            }
        });

        ImageView buttonBack = findViewById(R.id.back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadSymptoms();
    }

    private void loadSymptoms(){
        ArrayList<Symptom> symptoms = new ArrayList<>();
        String[] symptomsList = getResources().getStringArray(R.array.symptoms_list);
        // Each id is the symptom's position in the resource array, assigned before sorting: for an
        // array of Headache then Anxiety, Headache gets id 0 and keeps it after sorting puts
        // Anxiety first. Id 0, the first array entry, is the fallback used by filterSymptoms.
        int index = 0;
        for(String s : symptomsList){
            symptoms.add(new Symptom(s,index));
            index++;
        }
        adapter = new SymptomsList.SymptomAdapter(symptoms);
        symptomsRecycler.setAdapter(adapter);
    }

    private class SymptomViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText;
        View rowView;

        public SymptomViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.symptom_icon);
            nameText = itemView.findViewById(R.id.symptom_name);
            rowView = itemView;
        }
    }

    public class SymptomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        List<Symptom> symptoms;
        List<Symptom> allSymptoms;

        public SymptomAdapter(ArrayList<Symptom> symptoms) {
            // Sorts the caller's list in place with String.compareTo, which is case-sensitive, so
            // every uppercase initial sorts before any lowercase one.
            Collections.sort(symptoms, new Comparator<Symptom>() {
                @Override
                public int compare(Symptom o1, Symptom o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            // Both fields start as the same list; filtering only reassigns symptoms, so
            // allSymptoms keeps every entry for later searches.
            this.symptoms = symptoms;
            this.allSymptoms = symptoms;
        }

        @Override
        public int getItemCount() {
            return symptoms.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new SymptomsList.SymptomViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_single_symptom, viewGroup, false));
        }

        // Falls back to the symptom with id 0 when nothing matches.
        protected List<Symptom> filterSymptoms(String selectedCategory) {
            // Expects a query that is already lowercase, because only the names are lowercased
            // here. The loop visits every entry, even after matches, so the id-0 symptom is found
            // wherever sorting placed it. For example, "ache" keeps Headache and Backache, while
            // "zzz" gives a one-element list holding the id-0 symptom.
            Symptom notKnownDrug = null;
            List<Symptom> filteredSymptoms = new ArrayList<>();
            for (Symptom s : allSymptoms) {
                if (s.getName().toLowerCase().contains(selectedCategory)) {
                    filteredSymptoms.add(s);
                }
                if(s.getId() == 0){
                    notKnownDrug = s;
                }
            }
            if(filteredSymptoms.size() == 0){
                filteredSymptoms.add(notKnownDrug);
            }
            return filteredSymptoms;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            SymptomsList.SymptomViewHolder horizontalViewHolder = (SymptomsList.SymptomViewHolder) holder;
            final Symptom symptom = symptoms.get(i);
            try{
                // If the icon lookup throws NumberFormatException, the image is cleared so a
                // recycled holder does not keep the previous row's icon.
                horizontalViewHolder.icon.setImageResource(symptom.getResourceForSymptomIcon());
            }
            catch (NumberFormatException e){
                horizontalViewHolder.icon.setImageDrawable(null);

            }

            horizontalViewHolder.nameText.setText(symptom.getName());
            horizontalViewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the intent that started this activity as the result and adds the
                    // chosen name under "symptom" before returning RESULT_OK.
                    Intent intent = getIntent();
                    intent.putExtra("symptom", symptom.getName());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. Filter runs performFiltering on a worker thread
            // and publishResults on the UI thread, so only publishResults swaps the adapter's list
            // and notifies the RecyclerView.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Symptom> filteredResults = null;
                    if(constraint.length() == 0){
                        filteredResults = allSymptoms;
                    }else{
                        // The query is lowercased here to match the lowercased names in
                        // filterSymptoms, which makes the search case-insensitive.
                        filteredResults = filterSymptoms(constraint.toString().toLowerCase());
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredResults;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    symptoms = (List<Symptom>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
