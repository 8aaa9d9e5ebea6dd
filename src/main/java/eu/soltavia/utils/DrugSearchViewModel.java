/*
 * Loads the user's drug catalogue on a background thread, removes repeated entries, and publishes
 * the list through a LiveData Resource that moves from loading to success or error. The same load
 * records which drug ids are already in use, meaning the profile's current drug plus every
 * reminder's drug. For each of those it also records the group of ids sharing the drug's name,
 * type and option, and isDrugAllowed reads those two lists. Name search runs an Android Filter
 * over the last loaded list and hands its matches to the callback given at construction, not to
 * the LiveData. Until a refresh finishes, the list is empty and search finds nothing.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;
import android.widget.Filter;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.data.DatabaseMigrations;
import eu.soltavia.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DrugSearchViewModel extends AndroidViewModel {

    private final MutableLiveData<Resource<List<NewDrugDO>>> results = new MutableLiveData<>();
    private final FirebaseAnalytics analytics;
    private final DrugSearchCallback callback;
    /**
     * Both volatile lists are replaced whole rather than edited, so a reader on another thread
     * sees either the old pair or the new one.
     */
    private volatile List<List<Integer>> drugGroups = new ArrayList<>();
    private volatile List<Integer> drugIds = new ArrayList<>();
    /**
     * The sorted, de-duplicated catalogue set by the last successful load; the filter reads it on
     * its worker thread.
     */
    private List<NewDrugDO> drugs = new ArrayList<>();
    private final Filter nameFilter = new Filter() {
        // Drugs whose lowercased name starts with the query are inserted at the front, in reverse
        // scan order, and drugs containing it elsewhere are appended. For example, with [Abc, Abd,
        // Xab] and the query "ab", the result is [Abd, Abc, Xab]. When nothing matches, the
        // fallback is the last drug whose id is 0.
        private List<NewDrugDO> findMatches(String query) {
            List<NewDrugDO> drugs = new ArrayList<>();
            NewDrugDO last = null;

            for (NewDrugDO drug : DrugSearchViewModel.this.drugs) {
                if (drug.getName().toLowerCase().startsWith(query)) {
                    drugs.add(0, drug);
                    // A prefix match skips the id-0 check, so only drugs that are not prefix
                    // matches can become the fallback.
                    continue;
                } else if (drug.getName().toLowerCase().contains(query)) {
                    drugs.add(drug);
                }
                if (drug.getDrugId().equals(0)) {
                    last = drug;
                }
            }

            if (drugs.isEmpty()) {
                drugs.add(last);
            }

            return drugs;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<NewDrugDO> filteredList;
            String filterPattern = constraint.toString().toLowerCase();
            // An empty query returns the loaded list itself, not a copy.
            if (constraint.length() == 0) {
                filteredList = DrugSearchViewModel.this.drugs;
            } else {
                filteredList = findMatches(filterPattern);
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android calls this on the UI thread after performFiltering has run on its worker
            // thread.
            callback.onDrugsFound((List<NewDrugDO>) results.values);
        }
    };

    public DrugSearchViewModel(Application application, DrugSearchCallback callback) {
        super(application);
        this.analytics = FirebaseAnalytics.getInstance(getApplication());
        this.callback = callback;
    }

    private static int compareByName(NewDrugDO drug1, NewDrugDO drug2) {
        return drug1.getName().compareTo(drug2.getName());
    }

    /**
     * A null profile posts an error carrying no exception and leaves the earlier catalogue and
     * in-use lists unchanged.
     */
    private void applyProfile(ProfilesDO pdo) {
        if (pdo == null) {
            results.postValue(new Resource<List<NewDrugDO>>().setError(null));
            return;
        }

        DatabaseMigrations dataSync = new DatabaseMigrations();
        List<NewDrugDO> userDrugs = new ArrayList<>();
        try {
        List<NewDrugDO> unique = dataSync.getAllNewDrugs();
        Map<String, NewDrugDO> uniquePrices = new HashMap<>();

        for (NewDrugDO drug : unique) {
            // Entries count as repeats when they share a name, an option and a type rounded to an
            // int. The first one seen is kept.
            String listKey = String.format(Locale.getDefault(), "%1s:%2s:%3d",
                    drug.getName(),
                    drug.getOption(),
                    (int) Math.round(drug.getType()));
            if (!uniquePrices.containsKey(listKey)) {
                uniquePrices.put(listKey, drug);
                // Each kept drug is copied out of the database so the list stays usable after the
                // handle is closed in the finally block.
                userDrugs.add((NewDrugDO) dataSync.realm.copyFromRealm(drug));
            }
        }
        Collections.sort(userDrugs, (drug1, drug2) -> compareByName(drug1, drug2));

        List<List<Integer>> drugGroups = new ArrayList<>();
        List<Integer> drugIds = new ArrayList<>();

        // The profile stores its current drug as a floating value, so it is rounded to an id
        // before the lookup.
        int actual = (int) Math.round(pdo.getActualDrug());
        NewDrugDO actualDrug = dataSync.findNewDrugById(actual);

        if (actualDrug != null) {
            drugIds.add(actual);
            List<NewDrugDO> actualDrugs = dataSync.findDrugs(actualDrug.getName(), actualDrug.getType(), actualDrug.getOption());
            List<Integer> actualUnique = new ArrayList<>();
            for (NewDrugDO d : actualDrugs) {
                actualUnique.add(d.getDrugId());
            }
            drugGroups.add(actualUnique);
        }

        List<ReminderDO> rs = dataSync.getAllReminders();

        // Each reminder's id joins drugIds even when no drug is found for it; such an id gets no
        // group. A drug with several reminders adds its id and group once per reminder.
        for (ReminderDO r : rs) {
            // A reminder id that is not an integer throws here, after which the database still
            // closes and no new results are posted.
            int drugId = Integer.parseInt(r.getDrugId());
            if (drugId == actual) {
                continue;
            }
            drugIds.add(drugId);
            NewDrugDO drug = dataSync.findNewDrugById(drugId);
            if (drug == null) {
                continue;
            }
            List<NewDrugDO> drugs = dataSync.findDrugs(drug.getName(), drug.getType(), drug.getOption());
            List<Integer> drugUnique = new ArrayList<>();
            for (NewDrugDO d : drugs) {
                drugUnique.add(d.getDrugId());
            }
            drugGroups.add(drugUnique);
        }

        // These are assigned inside the try, so a failure part way through keeps the previous
        // lists.
        this.drugGroups = drugGroups;
        this.drugIds = drugIds;
        } finally {
        dataSync.close();
        }

        // Only reached after the database has closed without error, so the catalogue and the
        // success value change together.
        drugs = userDrugs;
        results.postValue(new Resource<List<NewDrugDO>>().setSuccess(userDrugs));
    }

    private void fetchProfile() {
        results.postValue(new Resource<List<NewDrugDO>>().setLoading());
        try {
            // Loading is posted first so observers can show progress during this half-second wait.
            // An interrupt ends the load with an error.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            results.postValue(new Resource<List<NewDrugDO>>().setError(e));
            return;
        }
        ((MainApplication) getApplication()).getProfile(this::applyProfile);
    }

    // A drug already in use stays allowed only while its group still has a drug that is not in use.
    public boolean isDrugAllowed(NewDrugDO drug) {
        // For example, with in-use ids [5, 7] and groups [[5, 6], [7]], drug 5 is allowed because
        // 6 is free, drug 7 is refused, and any other id is allowed.
        if (!drugIds.contains(drug.getDrugId())) {
            return true;
        }

        // This loop only finds the in-use entry equal to the drug's id. The first group containing
        // that id decides the answer, and if no group contains it the drug is allowed.
        for (Integer drugId : drugIds) {
            if (!drugId.equals(drug.getDrugId())) {
                continue;
            }
            for (List<Integer> group : drugGroups) {
                if (group.contains(drugId)) {
                    for (Integer groupDrugId : group) {
                        if (!drugIds.contains(groupDrugId)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            break;
        }
        return true;
    }

    public void search(String query) {
        // Results arrive later through the callback, not through getResults.
        nameFilter.filter(query);
    }

    public LiveData<Resource<List<NewDrugDO>>> getResults() {
        return results;
    }

    public void logEvent(String event, Bundle bundle) {
        analytics.logEvent(event, bundle);
    }

    public void refresh() {
        // Every call starts its own thread, so overlapping refreshes can post results in any
        // order.
        new Thread(this::fetchProfile).start();
    }

    public static class DrugSearchViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final DrugSearchCallback callback;

        public DrugSearchViewModelFactory(Application application, DrugSearchCallback callback) {
            this.application = application;
            this.callback = callback;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always builds this view model with the stored application and
            // callback.
            return (T) new DrugSearchViewModel(application, callback);
        }
    }

    public interface DrugSearchCallback {
        void onDrugsFound(List<NewDrugDO> drugs);
    }
}
