/*
 * Shows a searchable, name-sorted list of drugs read from ReminderRepository and opens DrugBottle
 * for the drug the user taps. loadDrugs drops entries that repeat the same name, option and
 * rounded type, then hands the rest to DrugAdapter. As the search text changes, the adapter's
 * Filter narrows what is shown. The adapter holds two references: allDrugs, the full sorted list,
 * and drugs, the list currently on screen. When DrugBottle returns RESULT_OK, this activity
 * returns RESULT_OK to its own caller and closes, so one pick ends the whole chain.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.models.nosql.NewDrugDO;

import eu.soltavia.R;
import eu.soltavia.data.ReminderRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrugsList extends Activity
{
    /**
     * Set by loadDrugs at the end of onCreate; the search listener calls into it, so it has to
     * exist before any query text changes.
     */
    DrugAdapter adapter;
    RecyclerView drugList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView( R.layout.activity_drug_list );

        drugList = findViewById(R.id.drugs);
        drugList.setHasFixedSize(true);
        drugList.setLayoutManager(new LinearLayoutManager(this));

        final SearchView searchView = findViewById(R.id.filter);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the SearchView when any part of it is tapped, not only its icon.
                searchView.onActionViewExpanded();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; filtering already happens
                // on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs the adapter's filter on each keystroke; the filtering runs off the main
                // thread and the results come back through publishResults.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        ImageView back = findViewById( R.id.back );
        back.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The back arrow behaves the same as the system back button.
                onBackPressed();
            }
        } );
        loadDrugs();
    }

    private void loadDrugs()
    {
        ReminderRepository store = new ReminderRepository();
        List<NewDrugDO> drugs = store.getDrugs();
        Map<String,NewDrugDO> drugMap = new HashMap<>();
        ArrayList<NewDrugDO> parsedDrugs = new ArrayList<>();
        // keep only one entry per name, option and type
        for( NewDrugDO drug : drugs )
        {
            // The widths in the format are minimum widths, not argument positions, so name "Drug
            // A", option "50" and type 1.6 give the key "Drug A:50:  2". The type is rounded to an
            // int first, so 1.6 and 2.4 both count as type 2.
            String key = String.format( "%1s:%2s:%3d",
                    drug.getName(), drug.getOption(),
                    (int) Math.round( drug.getType().doubleValue() ) );
            // The first drug seen for a key wins and later duplicates are skipped; the list keeps
            // repository order until the adapter sorts it.
            if ( !drugMap.containsKey( key ) )
            {
                drugMap.put( key, drug );
                // The list gets the value returned by store.realm.c for the drug, while drugMap
                // keeps the drug object itself.
                parsedDrugs.add( store.realm.c( drug ) );
            }
        }

        adapter = new DrugAdapter(parsedDrugs);
        drugList.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Reacts to RESULT_OK from any request code, and propagates it so that screens further
        // back can close as well.
        if ( resultCode == Activity.RESULT_OK )
        {
            setResult( Activity.RESULT_OK );
            finish();
        }
    }

    /**
     * Shows the drugs list and filters it by name; allDrugs stays fixed after construction, and
     * drugs is swapped out by each filter result.
     */
    public class DrugAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
    {
        List<NewDrugDO> allDrugs;
        List<NewDrugDO> drugs;

        public DrugAdapter(ArrayList<NewDrugDO> drugs)
        {
            // Sorts the caller's list in place with String.compareTo, which is case-sensitive, so
            // "Zeta" sorts before "alpha" because uppercase letters come first.
            Collections.sort(drugs, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName((NewDrugDO) o1 , (NewDrugDO) o2);
                }
                public int compareByName( NewDrugDO o1, NewDrugDO o2 )
                {
                    return o1.getName().compareTo( o2.getName() );
                }
            });

            // Both fields start as the same list object, so an empty query shows the sorted list
            // itself.
            this.drugs = drugs;
            allDrugs = drugs;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps in the filtered list and redraws every row; positions from before the
                    // swap no longer hold.
                    drugs  = (List<NewDrugDO>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<NewDrugDO> filteredDrugs;

                    // An empty query restores the full list without scanning it.
                    if (constraint.length() == 0)
                        filteredDrugs = allDrugs;
                    else
                        filteredDrugs = filterDrugs(constraint.toString().toLowerCase());

                    FilterResults filterResults = new FilterResults();

                    filterResults.values = filteredDrugs;
                    return filterResults;
                }
            };
        }

        // falls back to the drug with id 0 when no name matches
        protected List<NewDrugDO> filterDrugs(String query)
        {
            // A single pass collects the name matches and remembers the id-0 drug at the same
            // time.
            List<NewDrugDO> filteredDrugs = new ArrayList<>();
            NewDrugDO defaultDrug = null;
            for(NewDrugDO drug : allDrugs)
            {
                // Matches the query anywhere in the name, so "ol" matches both "Solvent" and
                // "Control".
                if(drug.getName().toLowerCase().contains(query))
                    filteredDrugs.add(drug);

                // If several drugs have id 0, the last one in sorted order is the one kept.
                if(drug.getDrugId().equals(0))
                    defaultDrug = drug;
            }

            // An empty match list is replaced by a single-entry list holding the id-0 drug, so a
            // search that finds nothing still shows that entry.
            if(filteredDrugs.size() == 0)
                filteredDrugs.add(defaultDrug);

            return filteredDrugs;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DrugViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_drug, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DrugViewHolder viewHolder = (DrugViewHolder) holder;
            // The position indexes the filtered list, not allDrugs.
            final NewDrugDO drug = drugs.get(position);
            viewHolder.icon.setImageResource(drug.getResourceForDrugIcon());
            // The widths 1 and 2 are minimums, so a non-empty name and option print unchanged,
            // joined by one space.
            viewHolder.name.setText(String.format("%1s %2s", drug.getName(), drug.getOption()));
            viewHolder.type.setText(drug.getTypeText(DrugsList.this));
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent( DrugsList.this, DrugBottle.class );
                    // Passes the rescue and combined flags on to DrugBottle, but only when they
                    // are true in this activity's own intent.
                    if ( getIntent().getBooleanExtra( "rescue", false ) )
                        intent.putExtra( "rescue", true );
                    if ( getIntent().getBooleanExtra( "combined", false ) )
                        intent.putExtra( "combined", true );
                    // DrugBottle receives only the drug id, not the drug object.
                    intent.putExtra( "drugId", drug.getDrugId() );
                    // onActivityResult does not check this request code; it acts on the result
                    // code alone.
                    startActivityForResult( intent, 269 );
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while no list is set.
            return drugs != null ? drugs.size() : 0;
        }
    }

    /**
     * Caches the icon, name and type views of one inflated row, so binding skips findViewById
     * calls.
     */
    private class DrugViewHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        TextView name, type;
        View rootView;

        public DrugViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.drug_icon);
            name = view.findViewById(R.id.drug_name);
            type = view.findViewById(R.id.drug_type);
            rootView = view;
        }
    }
}
