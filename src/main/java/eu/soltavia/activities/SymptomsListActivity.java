/*
 * Presents a searchable list of symptoms for selection and returns the chosen ids to the caller.
 * SymptomViewModel starts from the ids passed in, tracks each entry's selected state and applies
 * the search filter. Its list is observed to refresh the adapter and the add button. Tapping an
 * entry updates it in the view model, and the add button sends the view model's selected ids back
 * as an OK result before finishing.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.ViewUtils;
import eu.soltavia.utils.SymptomsAdapter;
import eu.soltavia.utils.SymptomEntry;
import eu.soltavia.utils.SymptomViewModel;

import functions.SelectedSymptomPredicate;

import java.util.List;

public class SymptomsListActivity extends AppCompatActivity {
    private SymptomViewModel viewModel;
    private SymptomsAdapter symptomsListAdapter;
    private FindAirButton addButton;

    /**
     * Counts the selected entries in the delivered list to label and enable the add button. For
     * example, 3 selected gives the add_selected text formatted with 3 and an enabled button,
     * while 0 disables it.
     */
    private void onSymptomsLoaded(List<SymptomEntry> symptoms) {
        symptomsListAdapter.submitList(symptoms);
        int selectedCount = (int) symptoms.stream()
                .filter(new SelectedSymptomPredicate()).count();
        addButton.setText(getString(R.string.add_selected, selectedCount));
        addButton.setEnabled(selectedCount != 0);
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Expands the search view when it is tapped anywhere on it, not only on its icon.
     */
    private static void onSearchClicked(SearchView searchBar, View view) {
        searchBar.onActionViewExpanded();
    }

    /**
     * Uses the same extra key that SymptomsActivity reads in its result callback.
     */
    private void onAddSelectedClicked(View view) {
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra("eu.soltavia.selectedSymptomIdsExtra", viewModel.getSelectedIds());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onSymptomSelected(SymptomEntry symptom) {
        viewModel.updateSymptom(symptom);
    }

    /**
     * Preselected ids come from the launching intent, and if the extra is missing the factory
     * receives null. resetSymptoms runs after the observer is attached, so its list reaches
     * onSymptomsLoaded.
     */
    private void setupViewModel() {
        viewModel = new ViewModelProvider(this, new SymptomViewModel.Factory(getApplication(),
                getIntent().getIntegerArrayListExtra("eu.soltavia.selectedSymptomIdsExtra"))).get(SymptomViewModel.class);
        viewModel.getSymptoms().observe(this, this::onSymptomsLoaded);
        viewModel.resetSymptoms();
    }

    private void setupViews() {
        FindAirNavigationBar findAirNavigationBar = findViewById(R.id.navigation_bar);
        findAirNavigationBar.setLeftButtonClickListener(this::onBackClicked);
        // Moves the navigation bar down by the status bar height through its top margin.
        ViewCompat.setOnApplyWindowInsetsListener(findAirNavigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemInsets = insets
                        .getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = systemInsets.top;
                v.setLayoutParams(mlp);
                return insets;
            }
        });
        // Keeps the add button above the system bars, with an extra 16dp converted to pixels.
        ViewCompat.setOnApplyWindowInsetsListener(addButton = findViewById(R.id.add_selected_symptoms_button), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemInsets = insets
                        .getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = systemInsets.bottom
                        + ViewUtils.dpToPx(SymptomsListActivity.this, 16);
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        SearchView searchBar = findViewById(R.id.symptoms_search_view);
        searchBar.setOnClickListener(v -> onSearchClicked(searchBar, v));
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Every text change, including clearing the field, refilters through the view
                // model. Returning false leaves the SearchView's default handling in place.
                viewModel.filterSymptoms(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submitting does nothing extra, since filtering already follows each change.
                return false;
            }
        });

        // Starts disabled with a zero count until the first list arrives from the view model.
        addButton = findViewById(R.id.add_selected_symptoms_button);
        addButton.setEnabled(false);
        addButton.setText(getString(R.string.add_selected, 0));
        addButton.setOnClickListener(this::onAddSelectedClicked);

        RecyclerView recyclerView = findViewById(R.id.symptoms_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Taps go to the view model, whose updated list returns through onSymptomsLoaded.
        symptomsListAdapter = new SymptomsAdapter(this::onSymptomSelected);
        recyclerView.setAdapter(symptomsListAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_symptoms_list);

        // Views are set up before the view model because onSymptomsLoaded uses the adapter and the
        // add button.
        setupViews();
        setupViewModel();
    }
}
