package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.NewDrugDO;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.DrugSearchViewModel;
import eu.soltavia.utils.DrugListAdapter;
import eu.soltavia.utils.Resource;

import app.form.AlertDialogBuilder;

import java.util.List;

/**
 * List of drugs the user can choose from when adding a medication. It finishes with RESULT_OK once
 * the add screen reports success.
 */
public class MedicationsListActivity extends AppCompatActivity {

  private DrugSearchViewModel viewModel;
  private SearchView searchView;
  private DrugListAdapter adapter;
  private LinearLayout contentLayout;
  private LinearLayout errorLayout;
  private TextView loadingText;

  private final androidx.activity.result.ActivityResultLauncher<Intent> addMedicationLauncher =
      registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onAddMedicationResult);

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow()
        .setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_medications_list);
    setupViews();
    // Views must be set up first, because the view model's callbacks write to the adapter and to
    // the layouts found in setupViews.
    setupViewModel();
  }

  /**
   * Opens the screen for adding a new medication based on the selected drug from the list.
   * If the drug has already been added, shows an alert dialog instead.
   *
   * @param drug The drug selected by the user from the list.
   */
  private void openAddMedication(NewDrugDO drug) {
    // Tapping a drug that is not allowed shows a dialog and does not open the add screen.
    if (viewModel.isDrugAllowed(drug)) {
      Bundle bundle = new Bundle();
      // The logged id goes through intValue(), so the event holds the int value of the drug id
      // widened to long.
      bundle.putLong("medication_id", drug.getDrugId().intValue());
      viewModel.logEvent("add_new_medication_from_list", bundle);
      Intent intent = new Intent(this, AddEditMedicationActivity.class);
      intent.putExtra("isAddingNewMedication", true);
      // The rescue and combined flags are copied from the intent that opened this list. Each
      // defaults to false.
      intent.putExtra("isRescue", getIntent().getBooleanExtra("rescue", false));
      intent.putExtra("medicationId", drug.getDrugId());
      intent.putExtra("isCombined", getIntent().getBooleanExtra("combined", false));
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      addMedicationLauncher.launch(intent);
    } else {
      showAlreadyAddedDialog();
    }
  }

  /**
   * Handles the result returned after attempting to add a new medication.
   * If the medication was successfully added, sets the result as RESULT_OK and finishes the activity.
   *
   * @param result The result from the activity for adding a medication.
   */
  private void onAddMedicationResult(androidx.activity.result.ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    }
  }

  /**
   * Callback when the list of medications is updated.
   * Updates the adapter with the new list of medications.
   *
   * @param medications The updated list of medications.
   */
  private void onMedicationsChanged(List<NewDrugDO> medications) {
    // The adapter is updated both here and from renderState on SUCCESS.
    adapter.submitList(medications);
  }

  /**
   * Renders the UI based on the current state of the view model.
   * Shows the appropriate loading, error, or content layout based on the resource status.
   *
   * @param state The current state of the drug list.
   */
  private void renderState(Resource<List<NewDrugDO>> state) {
    // Each state makes exactly one of loadingText, contentLayout and errorLayout visible.
    switch (state.getStatus()) {
      case LOADING:
        loadingText.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        break;
      case SUCCESS:
        // A successful load with a null or empty list shows the error layout, the same as ERROR,
        // so the retry button is offered.
        if (state.getData() != null && !state.getData().isEmpty()) {
          adapter.submitList(state.getData());
          contentLayout.setVisibility(View.VISIBLE);
          errorLayout.setVisibility(View.GONE);
          loadingText.setVisibility(View.GONE);
        } else {
          errorLayout.setVisibility(View.VISIBLE);
          contentLayout.setVisibility(View.GONE);
          loadingText.setVisibility(View.GONE);
        }
        break;
      case ERROR:
        errorLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Handles the left navigation bar button click event.
   * Navigates back to the previous screen.
   *
   * @param view The clicked view.
   */
  private void onNavigationLeftClicked(View view) {
    getOnBackPressedDispatcher().onBackPressed();
  }

  /**
   * Handles the retry button click event.
   * Refreshes the drug list by retrying the data fetch.
   *
   * @param view The clicked view.
   */
  private void onRetryClicked(View view) {
    viewModel.refresh();
  }

  /**
   * Handles the search view click event.
   * Logs the filter event.
   *
   * @param view The clicked view.
   */
  private void onSearchClicked(View view) {
    viewModel.logEvent("filter_medications", null);
    searchView.onActionViewExpanded();
  }

  /**
   * Sets up the ViewModel for the activity.
   * Observes the state of the drug search results and refreshes the list.
   */
  private void setupViewModel() {
    DrugSearchViewModel.DrugSearchViewModelFactory factory =
        new DrugSearchViewModel.DrugSearchViewModelFactory(
            getApplication(), this::onMedicationsChanged);
    viewModel = new ViewModelProvider(this, factory).get(DrugSearchViewModel.class);
    viewModel.getResults().observe(this, this::renderState);
    // The first load starts only after the results observer is attached.
    viewModel.refresh();
  }

  /**
   * Sets up the views for the activity.
   * Configures the navigation bar, search view, and recycler view for displaying the drug list.
   */
  private void setupViews() {
    FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
    navigationBar.setLeftButtonClickListener(this::onNavigationLeftClicked);
    ViewCompat.setOnApplyWindowInsetsListener(
        navigationBar,
        new OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);
            return insets;
          }
        });

    RecyclerView recyclerView = findViewById(R.id.medications_recycler_view);
    ViewCompat.setOnApplyWindowInsetsListener(
        recyclerView,
        new OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, systemBars.bottom);
            return insets;
          }
        });

    contentLayout = findViewById(R.id.medications_list_content);
    loadingText = findViewById(R.id.loading_text);
    errorLayout = findViewById(R.id.error_layout);
    findViewById(R.id.try_again_after_error_button).setOnClickListener(this::onRetryClicked);
    searchView = findViewById(R.id.medications_search_view);
    searchView.setOnClickListener(this::onSearchClicked);
    searchView.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextChange(String query) {
            // Only this callback passes the query to the view model and returns false. The other
            // ignores the text.
            viewModel.search(query);
            return false;
          }

          @Override
          public boolean onQueryTextSubmit(String newText) {
            return false;
          }
        });

    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // Row taps go through openAddMedication, so the allowed-drug check applies to every selection.
    adapter = new DrugListAdapter(this::openAddMedication);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Shows an alert dialog indicating that the selected medication has already been added.
   */
  private void showAlreadyAddedDialog() {
    new AlertDialogBuilder(this)
        .setTitle(R.string.medication_already_added)
        .setMessage(R.string.medication_already_added_description)
        .setPositiveButton(R.string.ok, null)
        .show();
  }
}
