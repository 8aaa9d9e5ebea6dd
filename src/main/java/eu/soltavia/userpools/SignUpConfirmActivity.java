/*
 * Asks for an account confirmation code and returns it, with the username from the "login" extra,
 * to the caller. The code is typed into one hidden EditText, and PinTextWatcher mirrors its
 * characters into six separate TextView cells. confirmAccount reads the hidden field and finishes
 * with the username and the code. The resend link, and the retry button of a failed-resend dialog,
 * both finish with a "requested_resend" flag instead. On arrival, the extras incorrectCode, resend
 * and code_resend_status each choose an alert to show.
 */
package eu.soltavia.userpools;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.soltavia.R;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.ViewUtils;

import app.form.AlertDialogBuilder;

public class SignUpConfirmActivity extends AppCompatActivity
{
    private static final String TAG = "SignUpConfirmActivity";

    /**
     * Read from the "login" extra. onResendClicked and the status-1 dialog call username.length(),
     * so the extra must be supplied.
     */
    String username;
    TextView resendCodeButton;

    /**
     * Holds the actual code; the six letter views only display it.
     */
    EditText invisibleInput;
    LinearLayout pinsLayout;
    TextView letter1, letter2, letter3, letter4, letter5, letter6;

    private void onBackClicked(View view)
    {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * On each change, every cell i takes character i-1 of the text when it is long enough;
     * otherwise that cell and all later ones are cleared. For example, "48" puts 4 and 8 in cells
     * 1 and 2 and clears cells 3 to 6. Characters after the sixth are never shown.
     */
    public class PinTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0) {
                letter1.setText(s.charAt(0) + "");
            } else {
                letter1.setText("");
                letter2.setText("");
                letter3.setText("");
                letter4.setText("");
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 1) {
                letter2.setText(s.charAt(1) + "");
            } else {
                letter2.setText("");
                letter3.setText("");
                letter4.setText("");
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 2) {
                letter3.setText(s.charAt(2) + "");
            } else {
                letter3.setText("");
                letter4.setText("");
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 3) {
                letter4.setText(s.charAt(3) + "");
            } else {
                letter4.setText("");
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 4) {
                letter5.setText(s.charAt(4) + "");
            } else {
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 5) {
                letter6.setText(s.charAt(5) + "");
            } else {
                letter6.setText("");
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Dismisses the dialog before finishing, with the username and requested_resend set to true.
     */
    private void finishWithResendRequest(AlertDialogBuilder dialog)
    {
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("requested_resend", true);
        setResult(RESULT_OK, intent);
        dialog.dismiss();
        finish();
    }

    private void onResendClicked(View view)
    {
        String message = getString( R.string.didnt_receive_the_code_message, username );
        SpannableString spanString = new SpannableString(message);
        int start = message.indexOf(username);
        int end = start + username.length();
        spanString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        new AlertDialogBuilder(this)
                .setTitle( R.string.didnt_receive_the_code )
                .setMessage( spanString )
                .setNegativeButton( R.string.cancel, null )
                .setPositiveButton( R.string.resend_code,
                        (dialog) -> finishWithResendRequest(dialog)).show();
    }

    /**
     * Builds the same result as finishWithResendRequest; the resend-failed dialog in onCreate uses
     * it.
     */
    private void dismissAndResend(AlertDialogBuilder dialog)
    {
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("requested_resend", true);
        setResult(RESULT_OK, intent);
        dialog.dismiss();
        finish();
    }

    private boolean hideKeyboardOnTouch(View view, MotionEvent motionEvent)
    {
        try
        {
            AppUtils.hideKeyboard( this );
        }
        catch (NullPointerException e) {}
        return false;
    }

    /**
     * Takes a View so it can serve as a click handler. The trimmed text is returned with no length
     * check, so an empty or partial code goes back as-is.
     */
    public void confirmAccount(View view)
    {
        String verificationCode = invisibleInput.getText().toString().trim();
        Log.d(TAG, "username = " + username);
        Log.d(TAG, "verificationCode received");

        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("verification_code", verificationCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.fragment_signup_2);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                v.setPadding(0, topInset, 0, sysBarInsets.bottom);

                return insets;
            }
        });

        setupUI(findViewById(R.id.parent));

        username = getIntent().getStringExtra( "login" );
        findViewById(R.id.back).setOnClickListener(this::onBackClicked);

        invisibleInput = findViewById(R.id.invisibleET);
        // The cursor is hidden because the letter cells show the progress.
        invisibleInput.setCursorVisible(false);
        pinsLayout = findViewById(R.id.pinsLayout);

        letter1 = findViewById(R.id.etLetter1);
        letter2 = findViewById(R.id.etLetter2);
        letter3 = findViewById(R.id.etLetter3);
        letter4 = findViewById(R.id.etLetter4);
        letter5 = findViewById(R.id.etLetter5);
        letter6 = findViewById(R.id.etLetter6);
        // Attached only after all six letter views are assigned, since the watcher writes to each
        // of them on the first change.
        invisibleInput.addTextChangedListener(new PinTextWatcher());

        resendCodeButton = findViewById(R.id.resend_confirmation_code_button);
        String text = getString( R.string.didnt_receive_the_code );
        SpannableString spanString = new SpannableString(text);
        // Underlines the whole label so it reads as a link.
        spanString.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resendCodeButton.setText(spanString);
        resendCodeButton.setOnClickListener((view)-> onResendClicked(view));

        username = getIntent().getStringExtra( "login" );

        if (getIntent().getBooleanExtra("incorrectCode", false))
        {
            ViewUtils.showAlert(this,
                    getString( R.string.account_confirmation_failed ),
                    getString( R.string.incorrect_confirmation_code_message ));
        }

        // This check is independent of incorrectCode, so both alerts appear if both extras are
        // set.
        if (getIntent().getBooleanExtra( "resend", false ) == true)
        {
            ViewUtils.showAlert(this,
                    getString( R.string.sign_up_confirm_resend ),
                    getString( R.string.sign_up_confirm_resend_message ));
        }

        // Status 1 shows a success dialog with the username in bold. Status 2 offers a retry that
        // finishes with a resend request, and 3 reports the message limit. The default 0 and any
        // other value show nothing.
        int resendStatus = getIntent().getIntExtra( "code_resend_status", 0 );
        if (resendStatus == 1) // resend successful
        {
            String text1 = getString( R.string.confirmation_code_successfully_sent, username );
            SpannableString spanString1 = new SpannableString(text1);
            int start = text1.indexOf(username);
            int end = start + username.length();
            spanString1.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            new AlertDialogBuilder(this).setTitle( R.string.code_sent_successfully )
                    .setMessage( spanString1 )
                    .setPositiveButton( R.string.continue_, null ).show();
        }
        else if (resendStatus == 2) // resend failed
        {
            new AlertDialogBuilder(this).setTitle( R.string.failed_to_send_code )
                    .setMessage( R.string.please_check_the_internet_connection_and_try_again )
                    .setNegativeButton( R.string.cancel, null )
                    .setPositiveButton( R.string.resend_code,
                            (dialog) -> dismissAndResend( dialog ) ).show();
        }
        else if (resendStatus == 3) // resend failed
        {
            new AlertDialogBuilder(this).setTitle( R.string.message_limit_exceeded )
                    .setMessage( R.string.wait_and_try_again )
                    .setPositiveButton( R.string.continue_, null )
                    .show();
        }
    }

    /**
     * Same recursive walk as elsewhere: non-EditText views get the keyboard-hiding listener. The
     * hidden input is an EditText and keeps normal touch handling.
     */
    public void setupUI(View view)
    {
        if (!(view instanceof EditText))
        {
            view.setOnTouchListener((view1, motionEvent) -> hideKeyboardOnTouch(view1, motionEvent));
        }

        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                setupUI(((ViewGroup) view).getChildAt(i));
    }
}
