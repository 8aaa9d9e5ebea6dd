/*
 * Lists deleted medications and opens statistics for one when it is tapped. onCreate builds the
 * views and adapter, then gets the DrugListViewModel, observes its drugs LiveData and calls load;
 * each emitted list reaches the adapter through showMedications. A row tap arrives as an index,
 * which openStatistics turns into a drug id, logs through the view model and passes to
 * StatisticsActivity as a deleted, non-rescue medication.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.DeletedMedicationAdapter;
import eu.soltavia.utils.DrugListViewModel;
import eu.soltavia.utils.ViewUtils;

import java.util.List;

public class DeletedMedicationStatisticsListActivity extends AppCompatActivity {

    private DrugListViewModel viewModel;
    private RecyclerView recyclerView;
    private DeletedMedicationAdapter adapter;

    /**
     * A null list hides the RecyclerView; any non-null list, even an empty one, makes it visible
     * and goes to the adapter.
     */
    private void showMedications(List medications){
        if (medications == null) {
            recyclerView.setVisibility(View.GONE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        adapter.submitList(medications);
    }

    private void onBackClick(View view)
    {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void observeMedications()
    {
        // With the activity as lifecycle owner, values arrive only while it is started, and the
        // observer is dropped on destroy.
        viewModel.getDrugs().observe(this, this::showMedications);
    }

    private void initViewModel()
    {
        // ViewModelProvider keeps the same view model across configuration changes, yet load is
        // called again on each recreation.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication())).get(DrugListViewModel.class);
        observeMedications();
        viewModel.load();
    }

    private void setupViews()
    {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClick);
        // The top margin is set to the system bars' top inset, so the bar sits below the status
        // bar.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar,(v,mgs) -> {
            Insets insets = mgs.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            layoutParams.topMargin = insets.top;
            v.setLayoutParams(layoutParams);
            return mgs;
        });
        recyclerView = findViewById(R.id.deleted_medications_recycler_view);
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView,(v,mgs) -> {
            Insets insets = mgs.getInsets(WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Keyboard closed gives just 12dp; an 800px keyboard gives 800px plus 12dp in pixels,
            // keeping the last row above it.
            layoutParams.bottomMargin = insets.bottom + ViewUtils.dpToPx(this,12);
            v.setLayoutParams(layoutParams);
            return mgs;
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeletedMedicationAdapter(this::openStatistics);
        recyclerView.setAdapter(adapter);
    }

    private void openStatistics(int idx)
    {

        // idx is the clicked adapter position. The extra named isIndexOfRegularBottle carries this
        // drug id, not a position, and the logged event carries the same id.
        int medicationID = adapter.getDrugAt(idx).getDrugId();
        Bundle bundle = new Bundle();
        bundle.putInt("medication_id", medicationID);
        viewModel.logEvent("show_detailed_statistics", bundle);
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.putExtra("eu.soltavia.isIndexOfRegularBottle",medicationID);
        intent.putExtra("eu.soltavia.isBottleRescue",false);
        intent.putExtra("eu.soltavia.isDeletedMedication",true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_deleted_medication_statistics_list);
        // Views and adapter are created first, so they exist before any list reaches
        // showMedications.
        setupViews();
        initViewModel();
    }
}
