/*
 * Builds a master list of SymptomEntry from a string-array resource, using each string's index as
 * its id and marking the entries whose ids the Factory passed in. The displayed list lives in
 * LiveData and stays empty until resetSymptoms or filterSymptoms posts one. Filtering goes through
 * an android.widget.Filter, so matching runs on its worker thread and the result is posted back.
 * getSelectedIds and updateSymptom both work on the displayed list, not on the master list.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.soltavia.R;

import functions.SelectedSymptomPredicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SymptomViewModel extends AndroidViewModel {
    /**
     * Null until resetSymptoms or a filter result posts a list.
     */
    private final MutableLiveData<List<SymptomEntry>> symptoms = new MutableLiveData<>();

    private final Filter symptomFilter = new Filter() {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence query) {
            final List<SymptomEntry> result;
            // An empty query yields the master list itself, not a copy.
            if(query.length() == 0) {
                result = allSymptoms;
            } else {
                // Both the query and the names are lowercased, so matching ignores case.
                result = matchSymptoms(query.toString().toLowerCase());
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = result;
            return filterResults;
        }

        // Prefix matches go to the front, other substring matches to the end
        private List<SymptomEntry> matchSymptoms(String query) {
            List<SymptomEntry> database = new ArrayList<>();
            for (SymptomEntry symptom : allSymptoms) {

                if (symptom.getSymptom().getName().toLowerCase().startsWith(query)) {
                    database.add(0, symptom);

                } else if (symptom.getSymptom().getName().toLowerCase().contains(query)) {
                    database.add(symptom);
                }
            }

            return database;
        }

        @Override
        protected void publishResults(CharSequence query, Filter.FilterResults filterResults) {
            symptoms.postValue((List<SymptomEntry>)filterResults.values);
        }
    };

    /**
     * The identity and id helpers all go through getSymptom().getId().
     */
    private static boolean hasSameId(SymptomEntry firstOne, SymptomEntry item) {
        return item.getSymptom().getId() == firstOne.getSymptom().getId();
    }

    private static Integer idOf(SymptomEntry Symptom) {
        return Symptom.getSymptom().getId();
    }

    public static boolean isSameSymptom(SymptomEntry firstSymptom, SymptomEntry secondSymptom) {
        return hasSameId(firstSymptom, secondSymptom);
    }

    public static Integer getSymptomId(SymptomEntry symptom) {
        return idOf(symptom);
    }

    /**
     * Carries the application and preselected ids that the default provider cannot pass; create
     * builds a SymptomViewModel whatever class is requested.
     */
    public static class Factory implements ViewModelProvider.Factory
    {
        private final List<Integer> selectedIds;
        private final Application application;

        public Factory(Application application, List<Integer> selectedIds) {
            this.application = application;
            this.selectedIds = selectedIds;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> type)
        {
            //noinspection unchecked
            return (T) new SymptomViewModel(application, selectedIds);
        }
    }

    /**
     * Master list in resource order; updateSymptom never replaces entries here.
     */
    private final List<SymptomEntry> allSymptoms = new ArrayList<>();

    public SymptomViewModel(Application application, List<Integer> selectedIds) {
        super(application);

        List<String> symptomsList = Arrays.asList(getApplication().getResources().getStringArray(R.array.symptoms_list));
        for (String symptom : symptomsList) {
            // indexOf returns the first occurrence, so duplicate strings share an id. For example,
            // "A", "B", "A" gives ids 0, 1, 0.
            int id = symptomsList.indexOf(symptom);
            allSymptoms.add(new SymptomEntry(new Symptom(symptom, id), selectedIds.contains(id)));
        }
    }

    /**
     * Asynchronous; the result arrives later through getSymptoms.
     */
    public void filterSymptoms(String query) {
        symptomFilter.filter(query);
    }

    /**
     * Reads only the displayed list, so selected entries that the current filter hides are left
     * out; if nothing has been posted, the list is empty.
     */
    public ArrayList<Integer> getSelectedIds() {
        if (symptoms.getValue() == null) return new ArrayList<>();

        return symptoms.getValue().stream()
                .filter(new SelectedSymptomPredicate())
                .map(new SymptomIdMapper())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public LiveData<List<SymptomEntry>> getSymptoms() {
        return symptoms;
    }

    /**
     * Posts the master list itself, which removes any filter.
     */
    public void resetSymptoms() {
        this.symptoms.postValue(allSymptoms);
    }

    /**
     * Replaces the first displayed entry that CriteriaPredicate matches. With no match,
     * indexOf(null) gives -1 and the list is left unchanged.
     */
    public void updateSymptom(SymptomEntry updatedSymptom) {
        if (symptoms.getValue() == null) return;

        // Copied so that the posted list is a new instance and the previous value is not changed.
        List<SymptomEntry> currentAllSymptoms = new ArrayList<>(symptoms.getValue());
        SymptomEntry oldSymptom = currentAllSymptoms.stream()
                    .filter(new CriteriaPredicate(updatedSymptom))
                    .findFirst().orElse(null);

        int index = currentAllSymptoms.indexOf(oldSymptom);
        if (index == -1) return;

        currentAllSymptoms.set(index, updatedSymptom);
        symptoms.postValue(currentAllSymptoms);
    }
}
