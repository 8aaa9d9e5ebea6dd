/*
 * Runs a five-question survey in a six-page ViewPager2 whose first page is an intro. Swiping is
 * disabled, so pages advance only through goNextOrSubmit. setAnswer records a score by question
 * index, and enableNextButton unlocks the next button, which the page callback disables on every
 * page after the intro. On the last page the five answers are summed and packed into an Answer,
 * serialized with Gson inside an EventDO, and handed to DataSyncManager with a local-database save
 * callback. The sum is then passed to ACTResult, and this activity finishes. The answers array
 * survives recreation through the saved instance state.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.amazonaws.models.nosql.EventDO;
import com.google.gson.Gson;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;
import app.onboarding.ActIntroFragment;
import app.onboarding.QuestionSurveyFragment;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.entities.Answer;

import java.util.Arrays;
import java.util.Date;

public class ACTSurvey extends AppCompatActivity {

    private FindAirButton nextButton;
    private TextView titleView;
    private ViewPager2 pager;
    /**
     * One score per question, indexed by questionId (page minus one); after onCreate, -1 marks an
     * unanswered question.
     */
    private final int[] answers = new int[5];

    /**
     * Static accessors the page-change callback uses to reach the button and title of the given
     * activity.
     */
    static FindAirButton getNextButton(ACTSurvey actActivity) {
        return actActivity.nextButton;
    }

    static TextView getTitleView(ACTSurvey actActivity) {
        return actActivity.titleView;
    }

    /**
     * Inner, non-static class, so it can read the enclosing activity's string resources.
     */
    class SurveyPagerAdapter extends FragmentStateAdapter {

        /**
         * Caches one fragment per page, so a repeat request for a position returns the same
         * instance with its preset question data.
         */
        private final Fragment[] fragments = new Fragment[6];

        public SurveyPagerAdapter(
                FragmentManager fragmentManager,
                Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public int getItemCount() {
            // Page 0 is the intro; pages 1 to 5 hold the five questions.
            return 6;
        }

        @Override
        public Fragment createFragment(int position) {
            if (fragments[position] == null) {
                QuestionSurveyFragment fragment = new QuestionSurveyFragment();
                // Page n maps to question n-1, the index used by the answers array.
                fragment.questionId = position - 1;
                switch (position) {
                    case 0:
                        fragments[position] = new ActIntroFragment();
                        break;
                    case 1:
                        fragment.questionText = getString(R.string.act_question1);
                        fragment.answerTexts = getResources().getStringArray(R.array.act_answers_1);
                        fragments[position] = fragment;
                        break;
                    case 2:
                        fragment.questionText = getString(R.string.act_question2);
                        fragment.answerTexts = getResources().getStringArray(R.array.act_answers_2);
                        fragments[position] = fragment;
                        break;
                    case 3:
                        fragment.questionText = getString(R.string.act_question3);
                        fragment.answerTexts = getResources().getStringArray(R.array.act_answers_3);
                        fragments[position] = fragment;
                        break;
                    case 4:
                        fragment.questionText = getString(R.string.act_question4);
                        fragment.answerTexts = getResources().getStringArray(R.array.act_answers_4);
                        fragments[position] = fragment;
                        break;
                    case 5:
                        fragment.questionText = getString(R.string.act_question5);
                        fragment.answerTexts = getResources().getStringArray(R.array.act_answers_5);
                        fragments[position] = fragment;
                        break;
                }
            }
            return fragments[position];
        }

    }

    /**
     * Callback given to DataSyncManager.saveEvent. It ignores a null event and writes the event
     * through a short-lived DatabaseMigrations, which it closes right after.
     */
    private static void saveEvent(EventDO event) {
        if (event == null) {
            return;
        }
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        databaseMigrations.saveEvent(event);
        databaseMigrations.close();
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onNextClicked(View view) {
        goNextOrSubmit();
    }

    private void setupViews() {
        android.view.View parent = findViewById(R.id.parent);
        // Pads the root so content sits between the status bar and the bottom system bars, using
        // the sizes from the insets.
        ViewCompat.setOnApplyWindowInsetsListener(parent, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat i) {
                Insets systemBars = i.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets statusBars = i.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(0, statusBars.top, 0, systemBars.bottom);
                return i;
            }
        });

        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClicked);

        titleView = findViewById(R.id.title);

        // Set next button click
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this::onNextClicked);

        SurveyPagerAdapter pagerAdapter = new SurveyPagerAdapter(
                getSupportFragmentManager(),
                getLifecycle()
        );

        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Every question page shows the next button disabled, so it stays off until
                // enableNextButton is called for that page.
                if (position > 0) {
                    getNextButton(ACTSurvey.this).setVisibility(android.view.View.VISIBLE);
                    getNextButton(ACTSurvey.this).setEnabled(false);
                    getTitleView(ACTSurvey.this).setVisibility(android.view.View.VISIBLE);
                }
                // Formats the question string with the page number and total. For example, page 3
                // gives the arguments 3 and 5; the intro page also sets it, with 0.
                getTitleView(ACTSurvey.this).setText(
                        getString(
                                R.string.question,
                                position,
                                5
                        )
                );
            }
        });
        // Swiping is off, so only goNextOrSubmit moves between pages.
        pager.setUserInputEnabled(false);
    }

    public void enableNextButton() {
        nextButton.setEnabled(true);
    }

    public void goNextOrSubmit() {
        // Page 5 is the last question page.
        if (pager.getCurrentItem() == 5) { // last question, let's submit

            // Fill answers to Answer object
            Answer answer = new Answer();
            int score = 0;
            // Copies each stored score into its Answer field and sums them; a question still at -1
            // lowers the sum by one. For example, answers 5, 4, 3, 5, 4 give 21, which ACTResult
            // places in its 20 to 24 band.
            for (int i = 0; i < 5; i++) {
                switch (i) {
                    case 0:
                        answer.question1 = answers[i];
                        break;
                    case 1:
                        answer.question2 = answers[i];
                        break;
                    case 2:
                        answer.question3 = answers[i];
                        break;
                    case 3:
                        answer.question4 = answers[i];
                        break;
                    case 4:
                        answer.question5 = answers[i];
                        break;
                }
                score += answers[i];
            }

            EventDO eventDO = new EventDO();
            // Stores the submission time as epoch milliseconds in a double; the title carries the
            // total as text and the JSON carries the single answers.
            eventDO.setDate((double)(new Date()).getTime());
            eventDO.setTitle("" + score);
            Gson gson = new Gson();
            eventDO.setJson(gson.toJson(answer));
            eventDO.setType(0d);

            DataSyncManager dataSyncManager = DataSyncManager.getInstance((MainApplication)ACTSurvey.this.getApplication());
            // DataSyncManager receives the event together with saveEvent as its local-save
            // callback.
            dataSyncManager.saveEvent(eventDO, ACTSurvey::saveEvent);

            Intent intent = new Intent(ACTSurvey.this, ACTResult.class);
            intent.putExtra("result", score);
            // finish() removes the survey from the back stack, so going back from the result does
            // not reopen it.
            startActivity(intent);
            finish();
        } else {
            // Advances one page with a smooth scroll; the page callback then disables the next
            // button again.
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    /**
     * questionId must be in 0..4; any other index throws ArrayIndexOutOfBoundsException.
     */
    public void setAnswer(int questionId, int score) {
        answers[questionId] = score;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the answers so onCreate can restore them after recreation.
        outState.putIntArray("answers", answers);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_act_survey);

        // Marks every question as unanswered, then restores any saved answers, before the views
        // and pager start.
        Arrays.fill(answers, -1);
        // Copies at most five entries, so a saved array of another length neither overflows
        // answers nor removes the -1 defaults beyond its end.
        if (savedInstanceState != null) {
            int[] saved = savedInstanceState.getIntArray("answers");
            if (saved != null) {
                System.arraycopy(saved, 0, answers, 0, Math.min(saved.length, answers.length));
            }
        }
        // Builds the views and pager last, once answers holds its restored or default values.
        setupViews();
    }

}
