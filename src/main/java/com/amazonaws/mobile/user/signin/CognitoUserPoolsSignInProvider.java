/*
 * initializeSignInButton must run before any sign-in or reset step, since it stores the activity
 * that typedText reads from and that starts the follow-up screens. Each outcome goes to
 * resultsHandler as onSuccess or onError. handleActivityResult picks up a screen's result by its
 * request code. A sign-up result registers the user and opens the confirmation screen. A
 * confirmation result resends the code or confirms it and signs in. A reset result resends the
 * code, asks again for the password, or sets the new password and signs in. A wrong code reopens
 * the same screen with incorrectCode set.
 */
package com.amazonaws.mobile.user.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;

import eu.soltavia.R;
import eu.soltavia.userpools.ForgotPasswordActivity;
import eu.soltavia.userpools.SignUpConfirmActivity;

/**
 * Signs in with e-mail and password against the Cognito user pool. It binds the sign-in and
 * forgot-password views of the sign-in activity and carries on the sign-up, account confirmation
 * and password reset screens from their results.
 */
public class CognitoUserPoolsSignInProvider implements SignInProvider {
    /** Request codes: the sign-up screen, the password reset screen and the confirmation screen. */
    private static final int SIGN_UP_REQUEST_CODE = 10651;
    /**
     * isRequestCodeOurs recognises exactly these three codes.
     */
    private static final int FORGOT_PASSWORD_REQUEST_CODE = 10652;
    private static final int CONFIRM_REQUEST_CODE = 10653;

    private final CognitoUserPool userPool = CognitoUserPool.getInstance();
    private IdentityManager.SignInResultsHandler resultsHandler;
    /** The sign-in activity; it starts the screens and holds the typed user name and password. */
    private Activity activity;
    /** The user whose password is being reset. */
    private String resetUserName;

    /**
     * resultsHandler stays null here until setResultHandler or initializeSignInButton sets it, so
     * every outcome report needs one of them first.
     */
    public CognitoUserPoolsSignInProvider(Context context) {
    }

    /**
     * Reports to resultsHandler at once whether the previous session goes on: onSuccess, or
     * onError with CognitoNotAuthorizedException when nobody is signed in.
     */
    public CognitoUserPoolsSignInProvider(Context context, IdentityManager.SignInResultsHandler resultsHandler) {
        this(context);
        this.resultsHandler = resultsHandler;
        if (isUserSignedIn()) {
            // refresh stores this provider and its user id in the IdentityManager before onSuccess
            // runs, so the handler can already read getCachedUserID.
            AWSMobileClient.defaultMobileClient().getIdentityManager().refresh(this,
                    () -> resultsHandler.onSuccess(this));
        } else {
            resultsHandler.onError(this, new CognitoNotAuthorizedException("No user is signed in."));
        }
    }

    public void setResultHandler(IdentityManager.SignInResultsHandler resultsHandler) {
        this.resultsHandler = resultsHandler;
    }

    @Override
    public String getDisplayName() {
        return "Cognito User Pools";
    }

    @Override
    public String getToken() {
        return userPool.getIdToken();
    }

    @Override
    public String getUserName() {
        return userPool.getCurrentUserName();
    }

    @Override
    public String getUserId() {
        return userPool.getCurrentUserId();
    }

    @Override
    public void signOut() {
        userPool.signOut();
    }

    @Override
    public boolean isUserSignedIn() {
        // A user counts as signed in whenever the pool has a current user name.
        return userPool.getCurrentUserName() != null;
    }

    @Override
    public boolean isRequestCodeOurs(int requestCode) {
        // Lets the sign-in activity pass only these results to handleActivityResult.
        return requestCode == SIGN_UP_REQUEST_CODE || requestCode == FORGOT_PASSWORD_REQUEST_CODE
                || requestCode == CONFIRM_REQUEST_CODE;
    }

    @Override
    public View.OnClickListener initializeSignInButton(Activity signInActivity, View buttonView,
            IdentityManager.SignInResultsHandler resultsHandler) {
        this.activity = signInActivity;
        this.resultsHandler = resultsHandler;
        signInActivity.findViewById(R.id.forgot_password).setOnClickListener(view -> startPasswordReset());
        // The fields are read at click time, so the latest typed text is used.
        View.OnClickListener listener = view -> signIn(typedText(R.id.login), typedText(R.id.pass));
        buttonView.setOnClickListener(listener);
        return listener;
    }

    /**
     * A screen left with back returns no user name, code or password, and nothing follows.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled screen or one with no data ends the flow silently.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == SIGN_UP_REQUEST_CODE) {
            String userName = data.getStringExtra("username");
            if (userName == null) {
                return;
            }
            try {
                userPool.signUp(userName, data.getStringExtra("password"), data.getStringExtra("email"));
                // The confirmation screen gets the user as "login" and returns it as "username".
                startConfirmation(new Intent().putExtra("login", userName));
            } catch (Exception e) {
                resultsHandler.onError(this, e);
            }
        } else if (requestCode == CONFIRM_REQUEST_CODE) {
            String userName = data.getStringExtra("username");
            if (data.getBooleanExtra("requested_resend", false)) {
                // Status 1: the code was sent again, 2: sending failed.
                int status = 1;
                try {
                    userPool.resendConfirmationCode(userName);
                } catch (Exception e) {
                    status = 2;
                }
                startConfirmation(new Intent().putExtra("login", userName).putExtra("code_resend_status", status));
            } else if (data.getStringExtra("verification_code") != null) {
                try {
                    userPool.confirmSignUp(userName, data.getStringExtra("verification_code"));
                    // The confirmation screen returns no password, so the one still typed in the
                    // sign-in activity's pass field is used.
                    signIn(userName, typedText(R.id.pass));
                } catch (CodeMismatchException e) {
                    // CodeMismatchException is caught before the general catch, so a wrong code
                    // reopens the screen instead of reporting an error.
                    startConfirmation(new Intent().putExtra("login", userName).putExtra("incorrectCode", true));
                } catch (Exception e) {
                    resultsHandler.onError(this, e);
                }
            }
        } else if (requestCode == FORGOT_PASSWORD_REQUEST_CODE) {
            // Null when the reset screen came back without a new password, such as after a resend.
            String password = data.getStringExtra("password");
            if (data.getBooleanExtra("requested_resend", false)) {
                try {
                    // Resends to resetUserName, which startPasswordReset stored when the reset
                    // began.
                    userPool.forgotPassword(resetUserName);
                    startPasswordResetScreen(new Intent().putExtra("code_resend_status", 1));
                } catch (Exception e) {
                    resultsHandler.onError(this, e);
                }
            } else if (password == null) {
                // The new password was typed before a resend and is not returned: ask for it again.
                startPasswordResetScreen(new Intent());
            } else if (data.getStringExtra("verification_code") != null) {
                try {
                    // The arguments go in this order: user, new password, code.
                    userPool.confirmForgotPassword(resetUserName, password, data.getStringExtra("verification_code"));
                    signIn(resetUserName, password);
                } catch (CodeMismatchException e) {
                    // The typed password goes back to the screen, so only the code has to be
                    // entered again.
                    startPasswordResetScreen(new Intent().putExtra("password", password).putExtra("incorrectCode", true));
                } catch (Exception e) {
                    resultsHandler.onError(this, e);
                }
            }
        }
    }

    /**
     * The return in the catch keeps onError and onSuccess from both being reported for one
     * attempt.
     */
    private void signIn(String userName, String password) {
        try {
            userPool.signIn(userName, password);
        } catch (Exception e) {
            resultsHandler.onError(this, e);
            return;
        }
        resultsHandler.onSuccess(this);
    }

    /** Mails a reset code to the user typed in the sign-in activity and opens the reset screens. */
    private void startPasswordReset() {
        String userName = typedText(R.id.login);
        try {
            userPool.forgotPassword(userName);
        } catch (Exception e) {
            resultsHandler.onError(this, e);
            return;
        }
        // resetUserName is set only after forgotPassword succeeds, so a failed request leaves the
        // earlier user in place.
        resetUserName = userName;
        startPasswordResetScreen(new Intent());
    }

    private void startPasswordResetScreen(Intent extras) {
        // setClass keeps the extras already put on the given intent.
        activity.startActivityForResult(extras.setClass(activity, ForgotPasswordActivity.class),
                FORGOT_PASSWORD_REQUEST_CODE);
    }

    private void startConfirmation(Intent extras) {
        activity.startActivityForResult(extras.setClass(activity, SignUpConfirmActivity.class),
                CONFIRM_REQUEST_CODE);
    }

    private String typedText(int fieldId) {
        // The field must be an EditText in the stored activity, so activity must have been set by
        // initializeSignInButton.
        return ((EditText) activity.findViewById(fieldId)).getText().toString();
    }
}
