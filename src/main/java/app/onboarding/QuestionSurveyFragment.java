/*
 * Shows one question with five answer buttons for the hosting ACTSurvey activity. The host sets
 * questionId, questionText and answerTexts before the view is built. They are written to the
 * instance state bundle and read back in onCreate, so they survive recreation. A click maps its
 * button to a value from 1 to 5 and passes it to setAnswer with questionId. It then restyles the
 * buttons so only the clicked one looks selected, and enables the activity's next button.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.soltavia.R;
import eu.soltavia.activities.ACTSurvey;
import eu.soltavia.designlibrary.FindAirButton;

public class QuestionSurveyFragment extends Fragment {
    FindAirButton answerButton1;
    FindAirButton answerButton2;
    FindAirButton answerButton3;
    FindAirButton answerButton4;
    FindAirButton answerButton5;
    /**
     * Stays -1 until the host assigns it, and is also the fallback when a saved bundle lacks the
     * key.
     */
    public int questionId = -1;

    public String questionText;
    /**
     * Read by indexes 0 to 4 in onCreateView, so it needs at least five entries.
     */
    public String[] answerTexts;

    private void resetAnswerButtons() {
        deselectAnswerButton(answerButton1);
        deselectAnswerButton(answerButton2);
        deselectAnswerButton(answerButton3);
        deselectAnswerButton(answerButton4);
        deselectAnswerButton(answerButton5);
    }

    /**
     * The answer is recorded first. Resetting all five buttons and then selecting one leaves
     * exactly one highlighted: picking 4 after 2 clears button 2 and turns button 4 green.
     */
    private void onAnswerChosen(FindAirButton button, int value) {
        ((ACTSurvey) requireActivity()).setAnswer(questionId, value);
        resetAnswerButtons();
        selectAnswerButton(button);
        ((ACTSurvey) requireActivity()).enableNextButton();
    }

    /**
     * Each handler fixes a value equal to its button's position: answer1 gives 1 and answer5 gives
     * 5.
     */
    private void onAnswer1Click(View view) {
        onAnswerChosen((FindAirButton) view, 1);
    }

    private void onAnswer2Click(View view) {
        onAnswerChosen((FindAirButton) view, 2);
    }

    private void onAnswer3Click(View view) {
        onAnswerChosen((FindAirButton) view, 3);
    }

    private void onAnswer4Click(View view) {
        onAnswerChosen((FindAirButton) view, 4);
    }

    private void onAnswer5Click(View view) {
        onAnswerChosen((FindAirButton) view, 5);
    }

    /**
     * Selected style: border width 0, green background and white text.
     */
    private void selectAnswerButton(FindAirButton button) {
        button.setBorder(0, getResources().getColor(R.color.findair_white));
        button.setBackgroundDrawableColor(getResources().getColor(R.color.findair_green));
        button.setTextColor(getResources().getColor(R.color.findair_white));
    }

    /**
     * Unselected style: a light blue border of width 1, a white background and light blue text.
     */
    private void deselectAnswerButton(FindAirButton button) {
        button.setBorder(1, getResources().getColor(R.color.findair_blue_light));
        button.setBackgroundDrawableColor(getResources().getColor(R.color.findair_white));
        button.setTextColor(getResources().getColor(R.color.findair_blue_light));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are restored only on recreation; on first creation the values set by the host are
        // kept. The keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            questionId = savedInstanceState.getInt("questionId", questionId);
            questionText = savedInstanceState.getString("questionText");
            answerTexts = savedInstanceState.getStringArray("answerTexts");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("questionId", questionId);
        outState.putString("questionText", questionText);
        outState.putStringArray("answerTexts", answerTexts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // No button is styled as selected here, so a rebuilt view shows no previous answer
        // highlighted.
        View v = inflater.inflate(R.layout.fragment_act_question, container, false);
        TextView questionLabel = v.findViewById(R.id.question);
        questionLabel.setText(questionText);

        answerButton1 = v.findViewById(R.id.answer1);
        answerButton1.setText(answerTexts[0]);
        answerButton1.setOnClickListener(this::onAnswer1Click);

        answerButton2 = v.findViewById(R.id.answer2);
        answerButton2.setText(answerTexts[1]);
        answerButton2.setOnClickListener(this::onAnswer2Click);

        answerButton3 = v.findViewById(R.id.answer3);
        answerButton3.setText(answerTexts[2]);
        answerButton3.setOnClickListener(this::onAnswer3Click);

        answerButton4 = v.findViewById(R.id.answer4);
        answerButton4.setText(answerTexts[3]);
        answerButton4.setOnClickListener(this::onAnswer4Click);

        answerButton5 = v.findViewById(R.id.answer5);
        answerButton5.setText(answerTexts[4]);
        answerButton5.setOnClickListener(this::onAnswer5Click);

        return v;
    }
}
