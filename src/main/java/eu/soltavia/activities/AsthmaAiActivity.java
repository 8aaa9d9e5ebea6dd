/*
 * Shows one asthma report. The report comes either from a stored response passed in the launching
 * intent or from a fresh fetch by the view model. onCreate binds every view field in initViews and
 * then, in initViewModel, subscribes renderState to the view model's result and starts loadReport.
 * Each later state change flows back through renderState, which shows exactly one of the loading
 * text, the report scroll view or the error layout. Saving logs and uploads an event, shows an
 * animated loading icon and closes the screen after a fixed delay.
 */
package eu.soltavia.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.AsthmaAiViewModel;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.UsageSnapshot;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;

import java.text.Format;
import java.util.Locale;
import java.util.Map;

public class AsthmaAiActivity extends AppCompatActivity {


    private AsthmaAiViewModel viewModel;
    private FindAirButton saveButton;
    private LinearLayout errorLayout;
    private TextView probabilityNameText;
    private TextView probabilityPercentText;
    private TextView probabilityPercentBarText;
    private TextView locationText;
    private TextView conditionsFromText;
    private TextView riskFactor1Text;
    private TextView riskFactor2Text;
    private TextView riskFactor3Text;
    private TextView loadingText;
    private ImageView riskFactor1Icon;
    private ImageView riskFactor2Icon;
    private ImageView riskFactor3Icon;
    /**
     * Rotated by renderState so the gauge thumb points at the reported percentage.
     */
    private FrameLayout thumbFrame;
    private ScrollView scrollView;

    /**
     * Called by LiveData on the main thread for every new state, including the cached one a
     * retained view model delivers when the observer is registered.
     */
    private void renderState(Resource<UsageSnapshot> state) {
        switch (state.getStatus()) {
            case LOADING:
                loadingText.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                break;
            case SUCCESS: {
                // A success that lacks data, the percentage or the counts map is rendered like an
                // error, because every step below reads these values and unboxes the percentage.
                if (state.getData() == null || state.getData().getDrugId() == null || state.getData().getCounts() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    return;
                }
                // The same getDrugId value fills two percent labels through a format string, and
                // it also picks the level label and the gauge angle below.
                probabilityPercentBarText.setText(getString(R.string.number_with_percent, state.getData().getDrugId()));
                probabilityPercentText.setText(getString(R.string.number_with_percent, state.getData().getDrugId()));
                locationText.setText(state.getData().getLabel() != null ? state.getData().getLabel() : "-");
                Format format = DateFormatProvider.getDateFormat(Locale.getDefault());
                conditionsFromText.setText(state.getData().getTimestamp() != null ? format.format(state.getData().getTimestamp()) : "-");
                // Safe to unbox because the null check above returned early for a missing value.
                int drugId = state.getData().getDrugId();
                String probabilityName;
                // Inclusive bands: 33 gives low, 34 and 66 give medium, 67 or more gives high.
                if (drugId <= 33) {
                    probabilityName = getString(R.string.low);
                } else if (drugId <= 66) {
                    probabilityName = getString(R.string.medium);
                } else {
                    probabilityName = getString(R.string.high);
                }
                probabilityNameText.setText(probabilityName);
                // Slots are filled in the map's iteration order. Keys are used as string resource
                // ids and values as drawable ids. With one entry all three slots show it, with two
                // entries slot three repeats the second, and entries after the third are ignored.
                int i = 1;
                for (Map.Entry<Integer, Integer> entry : state.getData().getCounts().entrySet()) {
                    switch (i) {
                        case 1:
                            riskFactor1Text.setText(getString(entry.getKey()));
                            riskFactor1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), entry.getValue(), null));
                            // also fill slots 2 and 3
                            riskFactor2Text.setText(getString(entry.getKey()));
                            riskFactor2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), entry.getValue(), null));
                            riskFactor3Text.setText(getString(entry.getKey()));
                            riskFactor3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), entry.getValue(), null));
                            break;
                        case 2:
                            riskFactor2Text.setText(getString(entry.getKey()));
                            riskFactor2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), entry.getValue(), null));
                            // also fill slot 3
                            riskFactor3Text.setText(getString(entry.getKey()));
                            riskFactor3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), entry.getValue(), null));
                            break;
                        case 3:
                            riskFactor3Text.setText(getString(entry.getKey()));
                            riskFactor3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), entry.getValue(), null));
                            break;
                    }
                    i++;
                }
                // The content only becomes visible once every label and icon is set.
                scrollView.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                // maps the percentage onto the gauge's 285 degree arc
                int angle = Math.round((drugId / 100f) * 285f);
                // Animates over 500 ms from the thumb's current rotation, so a repeated render
                // moves it smoothly instead of jumping.
                thumbFrame.animate().rotation(angle).setDuration(500).start();
                break;
            }
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The back button, the close action and the delayed close after saving all go through the back
     * dispatcher, so any registered back callbacks run before the activity finishes.
     */
    private void onBackClicked(final View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void closeScreen() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Logs and uploads the save event, then closes the screen on a timer. The upload result is not
     * awaited before closing.
     */
    private void onSaveClicked(final View view) {
        viewModel.logEvent("save_asthma_ai_report", null);
        viewModel.uploadEvent();
        // Disabled right away so a second tap during the delay cannot log and upload again.
        saveButton.setEnabled(false);
        saveButton.setText(R.string.saving);
        saveButton.setButtonIcon(R.drawable.loading_animation);
        // The cast holds only while the loading_animation drawable is an animation list. Any other
        // drawable type throws here.
        AnimationDrawable frameAnimation =
                (AnimationDrawable) saveButton.getButtonIcon();
        frameAnimation.start();
        // The Handler is bound to the main looper because this runs in a click callback. The
        // screen closes 1.5 s later.
        new Handler().postDelayed(this::closeScreen, 1500);
    }

    private void onCloseClicked(final View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Runs loadReport again with the same intent, so a passed-in response is parsed again rather
     * than fetched.
     */
    private void onRetryClicked(final View view) {
        loadReport();
    }

    private void observeState() {
        viewModel.getResult().observe(this, this::renderState);
    }

    /**
     * Must run after initViews, because renderState and loadReport use the view fields.
     */
    private void initViewModel() {
        viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication())).get(AsthmaAiViewModel.class);
        observeState();
        // A view model kept across a configuration change already holds a result, so no new fetch
        // starts. A passed-in response is still parsed on every creation.
        if (viewModel.getResult().getValue() == null
                || getIntent().getStringExtra("eu.soltavia.asthmaAiReadyResponse") != null) {
            loadReport();
        }
    }

    private void initViews() {
        View closeButton = findViewById(R.id.close_button);
        // Keeps the close button 16 dp above the system bars when the layout draws edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(closeButton, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = systemBars.bottom + ViewUtils.dpToPx(AsthmaAiActivity.this, 16);
                v.setLayoutParams(mlp);
                // Returning the insets unconsumed lets the other views' listeners receive them
                // too.
                return insets;
            }
        });
        FindAirNavigationBar navBar = findViewById(R.id.navigation_bar);
        ViewCompat.setOnApplyWindowInsetsListener(navBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // Pushes the navigation bar below the status bar.
                mlp.topMargin = statusBars.top;
                v.setLayoutParams(mlp);
                return insets;
            }
        });
        navBar.setLeftButtonClickListener(this::onBackClicked);
        saveButton = findViewById(R.id.save_button);
        errorLayout = findViewById(R.id.error_layout);
        probabilityNameText = findViewById(R.id.probability_name_text);
        probabilityPercentText = findViewById(R.id.probability_percent_text);
        probabilityPercentBarText= findViewById(R.id.probability_percent_bar_text);
        locationText = findViewById(R.id.location_text);
        conditionsFromText = findViewById(R.id.conditions_from_text);
        riskFactor1Text = findViewById(R.id.risk_factor_1_text);
        riskFactor2Text = findViewById(R.id.risk_factor_2_text);
        riskFactor3Text = findViewById(R.id.risk_factor_3_text);
        riskFactor1Icon = findViewById(R.id.risk_factor_1_icon);
        riskFactor2Icon = findViewById(R.id.risk_factor_2_icon);
        riskFactor3Icon = findViewById(R.id.risk_factor_3_icon);
        thumbFrame = findViewById(R.id.thumb_frame);
        loadingText = findViewById(R.id.loading_text);
        scrollView = findViewById(R.id.asthma_ai_scroll_view);
        // The save button stays enabled and visible unless loadReport hides it for a passed-in
        // report.
        saveButton.setOnClickListener(this::onSaveClicked);
        errorLayout.setBackground(null);
        // Same view id as the inset target above, so that view gets both the bottom margin and the
        // close handler.
        FindAirButton closeAfterError = findViewById(R.id.close_button);
        closeAfterError.setOnClickListener(this::onCloseClicked);
        FindAirButton tryAgainAfterError = findViewById(R.id.try_again_after_error_button);
        tryAgainAfterError.setOnClickListener(this::onRetryClicked);
    }

    /**
     * If the intent carries a stored response, it is parsed locally and the save button is hidden.
     * Otherwise the view model fetches a new report. Either path reports back through the observed
     * result.
     */
    private void loadReport() {
        String asthmaAiReadyResponse = getIntent().getStringExtra("eu.soltavia.asthmaAiReadyResponse");
        if (asthmaAiReadyResponse != null) {
            saveButton.setVisibility(View.GONE);
            viewModel.parseResponse(asthmaAiReadyResponse);
            return;
        }
        viewModel.refresh();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Called before super.onCreate so the window is set up for edge-to-edge drawing before any
        // content exists.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, because features cannot be
        // requested once content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_asthma_ai);
        initViews();
        initViewModel();
    }
}
