/*
 * Collects the new password as the first step of the reset flow. The field takes focus and raises
 * the keyboard when the view is created. Submitting either shows an animated error or stores the
 * trimmed password on the host ForgotPasswordActivity and moves the host on to the code page. The
 * handlers use fields bound in onViewCreated, and the host must be a ForgotPasswordActivity for
 * the cast to succeed.
 */
package app.resetpassword;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import eu.soltavia.R;
import eu.soltavia.userpools.ForgotPasswordActivity;
import eu.soltavia.utils.AppUtils;

// Class for password reset form fragment
public class PasswordResetFragment extends Fragment {
    EditText passwordField;
    TextView errorMessage;
    LinearLayout errorLayout;

    // Back button clicked
    private void onBackClicked(View view) {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    // Open the keyboard for the password field
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordField, 0);
    }

    // Hide error message layout when the password field is clicked
    private void hideError(View view) { errorLayout.setVisibility(View.GONE); }

    // Button 'reset password' clicked
    private void onResetClicked(View view) {
        // Hides the keyboard opened in onViewCreated before validating.
        AppUtils.hideKeyboard(requireActivity());
        submitPassword();
    }

    // Show form Error
    private void showError(String message) {
        errorMessage.setText(message);
        // Starts 400 pixels lower and transparent, then slides up and fades in over 400 ms.
        errorLayout.setTranslationY(400);
        errorLayout.setVisibility(View.VISIBLE);
        errorLayout.setAlpha(0.0f);
        errorLayout.animate().alpha(1.0f).setDuration(400).translationY(0).start();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back button setup
        view.findViewById(R.id.back).setOnClickListener(v -> onBackClicked(v));

        // Password edit text. Requests focus and opens keyboard
        passwordField = (EditText)view.findViewById(R.id.signup_password);
        passwordField.requestFocus();
        // The keyboard is requested 200 ms later rather than at once, giving the just-created view
        // time to be attached and focused, since showSoftInput acts on a focused view in the
        // active window.
        passwordField.postDelayed(() -> showKeyboard(), 200);


        // Store error layout for display and hide
        errorLayout = view.findViewById(R.id.error_layout);
        errorMessage = view.findViewById(R.id.error_message);
        errorLayout.setVisibility(View.GONE);
        passwordField.setOnClickListener(v -> hideError(v));

        // Reset password button clicked
        view.findViewById(R.id.resetPasswd).setOnClickListener(v -> onResetClicked(v));
    }

    public void submitPassword() {
        ForgotPasswordActivity parentActivity = (ForgotPasswordActivity) requireActivity();
        // The stored value is the trimmed one, and the second trim below changes nothing; "  abc12
        // " becomes "abc12", five characters, so the error is shown.
        String password = passwordField.getText().toString().trim();

        // Password length check
        if(password.trim().length() < 6) {
            showError(getResources().getString(R.string.reset_passwd_error));
        } else {
            parentActivity.setPassword(password);; // Store the new password
            parentActivity.goToCodePage();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password_1, container, false);
        return view;
    }
}
