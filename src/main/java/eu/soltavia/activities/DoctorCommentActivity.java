/*
 * Shows one interaction received in the intent extra "interaction": the doctor's name, the date,
 * the doctor's note, and for report comments the report number and date range. The view model
 * holds the interaction as LiveData, and every change redraws the screen through showInteraction.
 * When the doctor asked for an answer, the reply button first slides in the response field. A
 * second tap sends the typed text as a note on the report through ReportsAPICalls. When the call
 * completes, the interaction is marked as answered and drawn again, now showing the reply as
 * read-only text.
 */
package eu.soltavia.activities;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobile.user.signin.SignInProvider;

import eu.soltavia.R;
import eu.soltavia.api.ReportsAPICalls;
import eu.soltavia.model.ReportNotes;
import eu.soltavia.utils.DateFormats;
import eu.soltavia.utils.DoctorCommentViewModel;
import eu.soltavia.utils.Interaction;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DoctorCommentActivity extends AppCompatActivity {

    DoctorCommentViewModel viewModel;

    TextView doctorNameText;
    TextView interactionTypeText;
    TextView dateText;

    TextView reportNameText;
    TextView reportDatesText;

    TextView doctorCommentText;
    TextView answerStatusText;
    TextView replyButton;

    ImageView answerStatusIcon;

    LinearLayout reportLayout;

    EditText responseEdit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_doctor_comment);

        viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(DoctorCommentViewModel.class);

        // The observer is registered before the interaction is set. The first delivery then
        // happens once the activity starts, after bindViews has run.
        viewModel.getInteraction().observe(this, this::showInteraction );

        bindViews();

        viewModel.init(DoctorCommentActivity.this);

        // The extra is cast to Interaction; if it is missing, null is passed to the view model.
        Interaction interaction = (Interaction) getIntent().getSerializableExtra("interaction");
        viewModel.setInteraction(interaction);
    }

    /**
     * Also called again after a reply is sent. The reply button is hidden and the status icon
     * shown first, so each branch starts from the same baseline.
     */
    private void showInteraction(Interaction interaction){
        // Title, first and last name are joined with single spaces, for example "T", "F", "L"
        // gives "T F L". Without a doctor, the name text is left unchanged.
        if(interaction.doctor != null)
        doctorNameText.setText(interaction.doctor.getTitle().concat(" ").concat(interaction.doctor.getFirstName()).concat(" ").concat(interaction.doctor.getLastName()));


        replyButton.setVisibility(View.GONE);

        DateFormat dateFormat = DateFormats.getInteractionDateFormat(this, Locale.getDefault());
        String date = dateFormat.format(new Date(interaction.date));
        dateText.setText(date);

        answerStatusIcon.setVisibility(View.VISIBLE);

        // A teleconsultation invite has no report and needs no answer, so the response field, the
        // report block and the status icon are all hidden.
        if(interaction.type == Interaction.InteractionType.Teleconsultation){
            interactionTypeText.setText(getString(R.string.teleconsultation_ivite));

            answerStatusText.setText(getString(R.string.no_answer_required));

            responseEdit.setVisibility(View.GONE);
            reportLayout.setVisibility(View.GONE);
            answerStatusIcon.setVisibility(View.GONE);

        }
        else{
            interactionTypeText.setText(getString(R.string.comment_to_report));

            if(interaction.type == Interaction.InteractionType.CommentNoAnswer){

                answerStatusText.setText(getString(R.string.no_answer_required));

                responseEdit.setVisibility(View.GONE);
                answerStatusIcon.setVisibility(View.GONE);


            }else if( interaction.type == Interaction.InteractionType.CommentToAnswer){

                answerStatusText.setText(getString(R.string.doctor_asked_for_answer));
                answerStatusText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.fa_blue));

                // The corner radius is far larger than any side of the icon, so the rectangle is
                // drawn fully rounded: a circle for a square icon.
                GradientDrawable shape =  new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setCornerRadius( 10000 );
                shape.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.fa_blue));

                answerStatusIcon.setBackground(shape);
                answerStatusIcon.setImageResource(android.R.drawable.stat_notify_sync);


                replyButton.setVisibility(View.VISIBLE);

                // The response field stays hidden until the first tap on reply.
                responseEdit.setVisibility(View.GONE);

                replyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The button works in two steps. While the field is hidden, a tap reveals
                        // it and relabels the button as send. Once it is shown, a tap submits the
                        // text.
                        if (responseEdit.getVisibility() == View.GONE) {
                            Transition transition = new Slide(Gravity.BOTTOM);
                            transition.setDuration(600);
                            // Only the response field takes part in this slide.
                            transition.addTarget(R.id.response);

                            // beginDelayedTransition animates the visibility change made just
                            // after it, inside the field's parent.
                            TransitionManager.beginDelayedTransition((ViewGroup) responseEdit.getParent(), transition);

                            responseEdit.setVisibility(View.VISIBLE);

                            replyButton.setText(getString(R.string.send));

                        } else {
                            // The callbacks are left empty; the manager is obtained here only to
                            // read the provider the user last signed in with.
                            IdentityManager.SignInResultsHandler signinResultsHandler = new IdentityManager.SignInResultsHandler() {
                                @Override
                                public void onSuccess(IdentityProvider identityProvider) {

                                }

                                @Override
                                public void onCancel(IdentityProvider identityProvider) {
                                }

                                @Override
                                public void onError(IdentityProvider identityProvider, Exception ex) {

                                }
                            };

                            SignInManager signInManager = SignInManager.getInstance(view.getContext(), signinResultsHandler);
                            SignInProvider provider = signInManager.getPreviouslySignedInProvider();
                            // A note is sent only when a cached user id and a signed-in provider
                            // both exist. Otherwise the tap has no effect and the field stays
                            // open.
                            if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null && provider != null) {
                                ReportsAPICalls reportsAPICalls = new ReportsAPICalls();
                                // Sends the user id, the provider's token, the report id and the
                                // typed text.
                                reportsAPICalls.addNote(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID(), provider.getToken(), interaction.report.getId(), responseEdit.getText().toString(), new ReportsAPICalls.OnNotesComplete() {
                                    @Override
                                    public void onComplete(List<ReportNotes> notes) {

                                        // Expects at least one note in the returned list and takes
                                        // the last one as the new reply. Changing the type before
                                        // redrawing makes showInteraction take the answered
                                        // branch.
                                        interaction.type = Interaction.InteractionType.CommentWithAnswer;
                                        interaction.notes.add(notes.get(notes.size() - 1));

                                        showInteraction(interaction);

                                    }
                                });
                            }

                        }
                    }
                });

            }else if( interaction.type == Interaction.InteractionType.CommentWithAnswer){
                // An answered comment keeps the response field visible and shows the taken icon.
                responseEdit.setVisibility(View.VISIBLE);

                answerStatusText.setText(getString(R.string.you_sent_answer));
                answerStatusIcon.setImageResource(R.drawable.taken);

            }

            reportLayout.setVisibility(View.VISIBLE);

            // Report number 7 is shown as the report_nr string followed by ": 7".
            reportNameText.setText(getString(R.string.report_nr).concat(": ").concat(String.valueOf(interaction.report.getNumber())));

            // The report start and end are formatted from millisecond timestamps with the same
            // report date format.
            String dateBegin = DateFormats.getReportDateFormat(this, Locale.getDefault()).format(new Date(interaction.report.getStartDate()));
            String dateEnd = DateFormats.getReportDateFormat(this, Locale.getDefault()).format(new Date(interaction.report.getEndDate()));

            reportDatesText.setText(dateBegin.concat(" - ").concat(dateEnd));

        }

        // The first note is read as the doctor's comment, so notes must not be empty here.
        doctorCommentText.setText(interaction.notes.get(0).getNote());

        // A second note is taken as the user's reply. It is restyled, and TYPE_NULL makes the
        // field read-only; setPadding takes pixels.
        if(interaction.notes.size() > 1){

            responseEdit.setText(interaction.notes.get(1).getNote());
            responseEdit.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.findair_white));
            responseEdit.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.rounded_3corners_bg));
            responseEdit.setPadding(16,16,16,16);
            responseEdit.setInputType(InputType.TYPE_NULL);

        }

    }



    private void bindViews() {

        doctorNameText = findViewById(R.id.doctorName);
        interactionTypeText = findViewById(R.id.interactionType);
        dateText = findViewById(R.id.date);

        reportNameText = findViewById(R.id.reportName);
        reportDatesText = findViewById(R.id.reportDates);

        doctorCommentText = findViewById(R.id.doctorComment);
        answerStatusText = findViewById(R.id.answerStatusText);
        answerStatusIcon = findViewById(R.id.answerStatusImage);
        reportLayout = findViewById(R.id.reportLayout);
        responseEdit = findViewById(R.id.response);
        replyButton = findViewById(R.id.reply);

        // Back only finishes this activity.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
