package com.amazonaws.mobile.user.signin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;

/**
 * An identity provider with its own sign-in flow: it binds the sign-in button and handles the
 * results of the screens it starts.
 */
public interface SignInProvider extends IdentityProvider {

    boolean isUserSignedIn();

    boolean isRequestCodeOurs(int requestCode);

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Binds the sign-in button of the activity and returns its click listener. Results go to
     * resultsHandler.
     */
    View.OnClickListener initializeSignInButton(Activity signInActivity, View buttonView,
            IdentityManager.SignInResultsHandler resultsHandler);
}
