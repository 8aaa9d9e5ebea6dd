/*
 * Shows the doctors linked to the signed-in user and lets the user open a web report for a date
 * range and an access code. onCreate reads the range from the "timeFrom" and "timeTo" extras,
 * defaulting to the last 90 days. If a restored sign-in provider and a cached user id exist, it
 * fetches the doctors and sets up the list and the add-code button. The add-code path goes from
 * showCodeDialog to showNameDialog, which saves the profile name, then signs in and opens a report
 * URL in an external viewer. openReport takes a code directly and finishes this screen; both URL
 * builders read fromDate and toDate.
 */
package eu.soltavia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobile.user.signin.SignInProvider;
import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.api.ReportsAPICalls;
import eu.soltavia.utils.AccessCodeListener;
import eu.soltavia.utils.DimenUtils;
import eu.soltavia.utils.Doctor;
import eu.soltavia.utils.DoctorsAdapter;
import eu.soltavia.utils.SignInCallback;

import java.util.ArrayList;
import java.util.Calendar;

public class YourDoctors extends AppCompatActivity {
    /**
     * Assigned only when the fetch returns a non-null list.
     */
    ArrayList<Doctor> doctors;
    /**
     * fromDate and toDate bound the report range; their epoch milliseconds become the from and to
     * URL parameters.
     */
    Calendar fromDate;
    Calendar toDate;
    /**
     * Both overlays stay hidden until openReport shows them during sign-in; openReport finishes
     * the activity on both branches, so nothing hides them again.
     */
    RelativeLayout loadingLayout;
    LinearLayout fogLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_your_doctors);
        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();
        ImageView back = findViewById(R.id.back);
        loadingLayout = findViewById(R.id.loading);
        fogLayout = findViewById(R.id.fog);
        back.setOnClickListener(this::onBackClicked);
        // Defaults when the extras are absent: without extras, from is now minus 90 days
        // (Calendar.add handles month and year roll-over) and to is now.
        Calendar currentDate = Calendar.getInstance();
        Calendar previousDate = Calendar.getInstance();
        previousDate.add(Calendar.DATE,-90);
        fromDate.setTimeInMillis(getIntent().getLongExtra("timeFrom", previousDate.getTimeInMillis()));
        toDate.setTimeInMillis(getIntent().getLongExtra("timeTo",currentDate.getTimeInMillis()));
        // The handler's callbacks are empty; SignInManager is used here only to look up a provider
        // restored from an earlier session, which may be null.
        SignInProvider provider = SignInManager.getInstance(this, new IdentityManager.SignInResultsHandler() {
            @Override
            public void onSuccess(final IdentityProvider provider) {

            }

            @Override
            public void onCancel(final IdentityProvider provider) {


            }

            /**
             * Receives an error bubbled up from a <code>IdentityProvider</code>
             * @param provider that encountered the error
             * @param ex exception the provider encountered
             */
            @Override
            public void onError(final IdentityProvider provider, final Exception ex) {

            }

        }).getPreviouslySignedInProvider();
        // A cached user id and a restored provider are both required; without them no request is
        // made, the list stays empty and the add-code button gets no listener here.
        if(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null && provider != null) {
            new ReportsAPICalls().getDoctors(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID(), provider.getToken(), new ReportsAPICalls.OnDoctorsGetComplete() {
                @Override
                public void onComplete(ArrayList<Doctor> doctors) {
                    // A null list leaves the recycler and the add-code button unset.
                    if (doctors != null) {
                        YourDoctors.this.doctors = doctors;
                        RecyclerView recyclerView = findViewById(R.id.doctorsRecycler);
                        DoctorsAdapter doctorsAdapter = new DoctorsAdapter(YourDoctors.this.doctors, YourDoctors.this);
                        ImageButton addDoctorButton = findViewById(R.id.btnDodajKodLekarza);
                        // Here this is the anonymous callback, so the reference points to its
                        // private onAddCodeClicked below, which opens the code dialog.
                        addDoctorButton.setOnClickListener(this::onAddCodeClicked);
                        recyclerView.setLayoutManager(new LinearLayoutManager(YourDoctors.this));
                        recyclerView.setAdapter(doctorsAdapter);
                    }
                }
                private void onAddCodeClicked(View v){
                    showCodeDialog();
                }
            });
        }
    }

    private void onBackClicked(View v){
        onBackPressed();
    }

    /**
     * Loads the stored profile asynchronously and fills a name dialog from it. Once both fields
     * are filled, it passes the combined name to listener, writes the two fields back to the
     * profile and saves it. The dialog is built inside the profile callback, so it appears only
     * after getProfile completes.
     */
    private void showNameDialog(AccessCodeListener listener){
        MainApplication mainApplication = (MainApplication) getApplicationContext();
        mainApplication.getProfile(new MainApplication.ProfileCallback() {
            @Override
            public void onComplete(ProfilesDO profile) {
                AlertDialog.Builder builder = new AlertDialog.Builder(YourDoctors.this);
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View dialogView = inflater.inflate(R.layout.dialog_full_name, null);
                EditText nameText,surnameText;
                TextView alertText;
                nameText = dialogView.findViewById(R.id.name);
                surnameText = dialogView.findViewById(R.id.surname);
                alertText = dialogView.findViewById(R.id.alert);
                nameText.setText(profile.getName());
                surnameText.setText(profile.getSurname());
                builder.setView(dialogView)
                        // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The positive button's View listener is replaced after show(), once the button
                // exists. The builder's DialogInterface listener would close the dialog on any
                // tap; this one keeps it open until both fields are filled.
                alertDialog.getButton(
                        AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Boolean close = true;
                                // Name and surname are joined with a semicolon, so name X and
                                // surname Y give "X;Y". An empty field sets close to false, shows
                                // the alert text and keeps the dialog open.
                                StringBuilder fullName = new StringBuilder();
                                fullName.append("");
                                if(nameText.getText().toString().length() > 0){
                                    fullName.append(nameText.getText().toString());
                                }else{
                                    close = false;
                                }
                                if(surnameText.getText().toString().length() > 0){
                                    fullName.append(";");
                                    fullName.append(surnameText.getText().toString());
                                }else{
                                    close = false;
                                }
                                if(close) {
                                    // The listener is called first; then the profile is updated
                                    // and saved, and the dialog is dismissed.
                                    listener.onNameEntered(fullName.toString());
                                    profile.setName(nameText.getText().toString());
                                    profile.setSurname(surnameText.getText().toString());
                                    mainApplication.saveProfile(profile);
                                    alertDialog.dismiss();
                                }else{
                                    alertText.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            }
        });

    }

    /**
     * Shows the overlays and signs in through MainApplication. It then opens the report for code,
     * or just finishes if there is no cached user id. The provider is cast to
     * CognitoUserPoolsSignInProvider to get its access token, so sign-in must supply that type.
     */
    public void openReport(String code){
        loadingLayout.setVisibility(View.VISIBLE);
        fogLayout.setVisibility(View.VISIBLE);
        MainApplication app = (MainApplication) getApplicationContext();
        app.signIn(new SignInCallback() {
            @Override
            public void onComplete(boolean isFromOnResume, SignInProvider provider) {
                if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.add(Calendar.DATE, -90);
                    // The URL joins the access token, the range in epoch milliseconds, the cached
                    // user id and the code as query parameters, concatenated exactly as given.
                    String url = "https://reports.example/report?key="
                            + ((CognitoUserPoolsSignInProvider) provider).getAccessToken() + "&from="
                            + String.valueOf(fromDate.getTime().getTime()) + "&to="
                            + String.valueOf(toDate.getTime().getTime()) + "&user="
                            + AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()
                            + "&code=" + code;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // This screen finishes before the viewer starts, so going back from the report
                    // skips it.
                    finish();
                    startActivity(intent);
                }else{
                    finish();
                }
            }
        });
    }

    /**
     * Asks for an access code in a dialog whose message has clickable links. On OK it moves to
     * showNameDialog and, once a name is confirmed, signs in and opens the report for the typed
     * code. Unlike openReport, it shows no overlay and leaves this screen open.
     */
    void showCodeDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            SpannableString spannableString = new SpannableString(getResources().getString(R.string.give_code));
            // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the
            // message into link spans; they respond to taps only after the movement method set at
            // the end.
            Linkify.addLinks(spannableString, Linkify.ALL);
            builder
                    .setMessage(spannableString);

            final EditText input = new EditText(this);

            // Plain text input
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            FrameLayout container = new FrameLayout(this);
            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The input sits in a FrameLayout so it can have 15dp side margins, converted to
            // pixels for the layout params.
            params.rightMargin = params.leftMargin = DimenUtils.dpToPx(this,15);
            input.setLayoutParams(params);
            container.addView(input);

            MainApplication app = (MainApplication) getApplicationContext();

            builder.setView(container);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The builder's listener dismisses the code dialog before the name dialog
                    // appears; input can still be read later because this callback keeps a
                    // reference to the EditText.
                    showNameDialog(new AccessCodeListener() {
                        @Override
                        public void onNameEntered(String code) {
                            // The code in the URL comes from input. An empty input skips sign-in
                            // and the report, but showNameDialog still saves the entered name.
                            if(!input.getText().toString().isEmpty()){
                                app.signIn(new SignInCallback() {
                                    @Override
                                    public void onComplete(boolean isFromOnResume, SignInProvider provider) {
                                        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
                                            Calendar endCalendar = Calendar.getInstance();
                                            endCalendar.add(Calendar.DATE, -90);
                                            String url = "https://reports.example/report?key="
                                                    + ((CognitoUserPoolsSignInProvider) provider).getAccessToken() + "&from="
                                                    + String.valueOf(fromDate.getTime().getTime()) + "&to="
                                                    + String.valueOf(toDate.getTime().getTime()) + "&user="
                                                    + AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()
                                                    + "&code=" + input.getText().toString();
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(url));
                                            // The viewer starts only when a cached user id exists;
                                            // otherwise nothing visible happens and this screen
                                            // stays open.
                                            startActivity(intent);
                                        }
                                    }
                                });

                            }
                        }
                    });
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            // The message TextView can be looked up only after show(), so focus and link handling
            // are set here rather than on the builder.
            input.requestFocus();

            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }


}
