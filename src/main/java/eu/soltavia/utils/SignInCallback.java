/*
 * Callback that receives whether sign-in succeeded, together with a SignInProvider.
 */
package eu.soltavia.utils;

import com.amazonaws.mobile.user.signin.SignInProvider;

public interface SignInCallback {
    void onSignInResult(boolean result, SignInProvider signInProvider);
}
