/*
 * Shows the user's contact history with three tabs: all, doctor comments and invitations. The
 * activity keeps no list of its own. HistoryViewModel exposes the current filter and the
 * interactions as LiveData, and this activity observes both. A tab click only sets the filter in
 * the view model, and the filter observer then restyles the tabs. Each list that arrives is sorted
 * newest first and given to a fresh InteractionAdapter.
 */
package eu.soltavia.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.utils.HistoryViewModel;
import eu.soltavia.utils.Interaction;
import eu.soltavia.utils.InteractionAdapter;
import eu.soltavia.utils.NonScrollableLinearLayoutManager;
import eu.soltavia.utils.SpacingItemDecoration;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactHistory extends AppCompatActivity {

    HistoryViewModel viewModel;

    RelativeLayout allRow;
    RelativeLayout doctorCommentRow;
    RelativeLayout invitationsRow;

    TextView allText;
    TextView doctorCommentText;
    TextView invitationsText;

    RecyclerView historyList;

    LinearLayout emptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_contact_history);

        // NewInstanceFactory builds the view model with its no-argument constructor; the provider
        // keeps the same instance for this activity across configuration changes.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(HistoryViewModel.class);

        //Observe state and filter change
        viewModel.getFilter().observe(this, this::updateFilter);

        // LiveData delivers only to a started owner, so both observers run after initViews has
        // bound the views, even though they are registered first.
        viewModel.getInteractions().observe(this, this::showInteractions);

        initViews();
        viewModel.loadHistory(ContactHistory.this);
    }

    /**
     * Each call highlights one tab and greys the other two. Any filter other than All or
     * DoctorComments falls to the last branch, which styles the Invitations tab.
     */
    private void updateFilter(HistoryViewModel.HistoryFilter historyFilter) {
        if(historyFilter == HistoryViewModel.HistoryFilter.All){
            highlightTab(allText);
            unhighlightTab(doctorCommentText);
            unhighlightTab(invitationsText);

        }else if(historyFilter == HistoryViewModel.HistoryFilter.DoctorComments){
            highlightTab(doctorCommentText);
            unhighlightTab(allText);
            unhighlightTab(invitationsText);

        }else {
            highlightTab(invitationsText);
            unhighlightTab(allText);
            unhighlightTab(doctorCommentText);
        }

    }

    /**
     * The selected tab gets white text on the blue rounded background; unhighlightTab restores
     * grey text on a grey background.
     */
    private void highlightTab(TextView textView){
        textView.setTextColor(getResources().getColor(R.color.findair_white));
        textView.setBackgroundResource(R.drawable.rounded_rect_12dp_fablue);
    }

    private void unhighlightTab(TextView textView){
        textView.setTextColor(getResources().getColor(R.color.medium_grey));
        textView.setBackgroundResource(R.drawable.rounded_rect_12dp_grey);

    }

    /**
     * The list is sorted in place, so the list object the view model delivered is itself
     * reordered.
     */
    private void showInteractions(List<Interaction> interactions) {
        //sort based on date(newest first)
        Collections.sort(interactions, new Comparator<Interaction>() {
            @Override
            public int compare(Interaction interaction, Interaction t1) {
                // The arguments are swapped so later dates come first: dates 100 and 200 sort as
                // 200, then 100.
                return Long.compare(t1.date, interaction.date);
            }
        });


        // The adapter is still replaced when the list is empty, so no old rows stay under the
        // empty-state view.
        emptyState.setVisibility(interactions.isEmpty()? View.VISIBLE : View.GONE);
        InteractionAdapter adapter = new InteractionAdapter(interactions);
        historyList.setAdapter(adapter);

    }

    private void initViews() {
        allRow = findViewById(R.id.allRL);
        doctorCommentRow = findViewById(R.id.doctorCommentRL);
        invitationsRow = findViewById(R.id.invitationsRL);

        historyList = findViewById(R.id.historyRV);
        historyList.setLayoutManager(new NonScrollableLinearLayoutManager(ContactHistory.this));


        allText = findViewById(R.id.allTV);
        doctorCommentText = findViewById(R.id.doctorCommentTV);
        invitationsText = findViewById(R.id.invitationsTV);

        emptyState = findViewById(R.id.empty_state);

        // Row clicks only change the filter; the tab styling follows through the filter observer.
        allRow.setOnClickListener(this::showAll);
        doctorCommentRow.setOnClickListener(this::showDoctorComments);
        invitationsRow.setOnClickListener(this::showInvitations);
        findViewById(R.id.back).setOnClickListener(this::goBack);

        historyList.setLayoutManager(new LinearLayoutManager(this));
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(16);
        historyList.addItemDecoration(itemDecoration);

    }

    private void goBack(View view) {
        // Same effect as the system back button.
        onBackPressed();
    }


    private void showAll(View v){
        viewModel.setFilter(HistoryViewModel.HistoryFilter.All);
    }

    private void showDoctorComments(View v){
        viewModel.setFilter(HistoryViewModel.HistoryFilter.DoctorComments);
    }

    private void showInvitations(View v){
        viewModel.setFilter(HistoryViewModel.HistoryFilter.Invitations);
    }
}
