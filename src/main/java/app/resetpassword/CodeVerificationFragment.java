/*
 * Collects the verification code through a hidden input field and mirrors each typed character
 * into six letter boxes, one character per box. onCreateView inflates the layout, and
 * onViewCreated binds every view field and listener that the handlers use. Submitting trims the
 * input and then either shows an animated error or hands the code to the host
 * ForgotPasswordActivity. The resend link asks for confirmation before calling the host's resend
 * request. Every hand-off casts requireActivity() to ForgotPasswordActivity, so the host must be
 * one.
 */
package app.resetpassword;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import eu.soltavia.R;
import eu.soltavia.userpools.ForgotPasswordActivity;
import eu.soltavia.utils.AppUtils;

import app.form.AlertDialogBuilder;

// Fragment for 6 digit code verification (Change password) form
public class CodeVerificationFragment extends Fragment {
    /**
     * The letter views only display characters; the text itself lives in codeInput, and all of
     * these are assigned in onViewCreated.
     */
    TextView letter1, letter2, letter3, letter4, letter5, letter6, resendButton;
    EditText codeInput;
    LinearLayout errorLayout;
    TextView errorMessage;

    // Back button clicked
    private void onBackClicked(View view) {
        // Goes through the activity's back dispatcher, so registered back callbacks get the same
        // chance to handle this as with the system back key.
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Runs only from the dialog's positive button; the dialog is dismissed before the host is
     * asked to resend.
     */
    private void onResendConfirmed(AlertDialogBuilder answer) {
        answer.dismiss();
        ForgotPasswordActivity parentActivity = (ForgotPasswordActivity)requireActivity();
        parentActivity.returnResendRequest();
    }
    // Resend request button clicked
    private void onResendClicked(View view) {
        // The dialog passes itself to the positive listener, which is how onResendConfirmed can
        // dismiss it.
        AlertDialogBuilder alert = new AlertDialogBuilder(requireContext())
                .setTitle(R.string.didnt_receive_the_code)
                .setMessage(R.string.didnt_receive_the_code_message_no_addressee)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.resend_code, answer -> onResendConfirmed(answer));
        alert.show();
    }

    // Hide error message layout when the code field is clicked
    private void hideError(View view) { errorLayout.setVisibility(View.GONE); }

    // Button 'change password' clicked
    private void onChangeClicked(View view) {
        AppUtils.hideKeyboard(requireActivity());
        submitCode();
    }

    // Show form Error
    private void showError(String message) {
        errorMessage.setText(message);
        // Each call restarts 400 pixels below the resting spot and fully transparent, then slides
        // up and fades in over 400 ms, so repeated errors animate again.
        errorLayout.setTranslationY(400);
        errorLayout.setVisibility(View.VISIBLE);
        errorLayout.setAlpha(0.0f);
        errorLayout.animate().alpha(1.0f).setDuration(400).translationY(0).start();
    }

    // Letter - CodeVerification Edit Text logic
    public class LetterWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Redraws all six boxes from the full current text on every change, so pasting or deleting
         * several characters at once still leaves the boxes matching the input.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Show each typed character in its letter box and clear the boxes past the input
            if(s.length() > 0) {
                // Each block shows character i or clears box i and every later box; for input
                // "12", box 1 shows 1, box 2 shows 2, and the third block clears boxes 3 to 6.
                letter1.setText("" + s.charAt(0));
            } else {
                letter1.setText("");
                letter2.setText("");
                letter3.setText("");
                letter4.setText("");
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 1) {
                letter2.setText("" + s.charAt(1));
            } else {
                letter2.setText("");
                letter3.setText("");
                letter4.setText("");
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 2) {
                letter3.setText("" + s.charAt(2));
            } else {
                letter3.setText("");
                letter4.setText("");
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 3) {
                letter4.setText("" + s.charAt(3));
            } else {
                letter4.setText("");
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 4) {
                letter5.setText("" + s.charAt(4));
            } else {
                letter5.setText("");
                letter6.setText("");
            }
            if(s.length() > 5) {
                // Characters past the sixth appear in no box, though they stay in codeInput.
                letter6.setText("" + s.charAt(5));
            } else {
                letter6.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set back button behavior
        view.findViewById(R.id.back).setOnClickListener(v -> onBackClicked(v));

        // Set hidden code input field and letters
        codeInput = view.findViewById(R.id.invisibleET);
        letter1 = view.findViewById(R.id.etLetter1);
        letter2 = view.findViewById(R.id.etLetter2);
        letter3 = view.findViewById(R.id.etLetter3);
        letter4 = view.findViewById(R.id.etLetter4);
        letter5 = view.findViewById(R.id.etLetter5);
        letter6 = view.findViewById(R.id.etLetter6);
        // The watcher is attached only after all six letter fields are bound, because its callback
        // writes to them.
        codeInput.addTextChangedListener(new LetterWatcher());

        // Set resend request button
        resendButton = view.findViewById(R.id.resend_confirmation_code_button);
        String resendText = getString(R.string.didnt_receive_the_code);
        SpannableString resendSpannable = new SpannableString(resendText);
        UnderlineSpan resendUnderline = new UnderlineSpan();
        // Underlines the whole label, from index 0 to its length.
        resendSpannable.setSpan(resendUnderline, 0, resendText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        resendButton.setText(resendSpannable);
        resendButton.setOnClickListener(v -> onResendClicked(v));

        // Store error layout for display and hide
        errorLayout = view.findViewById(R.id.error_layout);
        errorMessage = view.findViewById(R.id.error_message);
        // The panel starts hidden; only showError makes it visible, and tapping the code field
        // hides it again.
        errorLayout.setVisibility(View.GONE);
        codeInput.setOnClickListener(v -> hideError(v));

        // Button 'change password' clicked
        view.findViewById(R.id.changePsw_button).setOnClickListener(v -> onChangeClicked(v));
    }

    public void submitCode() {
        ForgotPasswordActivity parentActivity = (ForgotPasswordActivity)requireActivity();
        // Trimming comes before the length check, so "12345 " counts as five characters and is
        // rejected; only a lower bound is checked.
        String verificationCode = codeInput.getText().toString().trim();

        // Verification code length check
        if(verificationCode.length() < 6) {
            showError(requireContext().getString(R.string.reset_passwd_error_code));
        } else {
            // The code is stored on the host before returnResultWithCode is called.
            parentActivity.setVerificationCode(verificationCode);
            parentActivity.returnResultWithCode();
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_reset_password_2, container, false);
        return view;
    }


}
