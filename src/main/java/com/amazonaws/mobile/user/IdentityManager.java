package com.amazonaws.mobile.user;

import com.amazonaws.mobile.user.signin.SignInProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException;

/**
 * Keeps the provider the user is signed in with and the user id the app stores its records
 * under.
 */
public class IdentityManager {

    /**
     * Receives the outcome of a sign-in.
     */
    public interface SignInResultsHandler {
        void onSuccess(IdentityProvider provider);

        void onCancel(IdentityProvider provider);

        void onError(IdentityProvider provider, Exception ex);
    }

    private IdentityProvider currentIdentityProvider;
    private String cachedUserID;
    private SignInResultsHandler resultsHandler;

    /** The signed-in user's id, or null when nobody is signed in. */
    public synchronized String getCachedUserID() {
        return cachedUserID;
    }

    public synchronized IdentityProvider getCurrentIdentityProvider() {
        return currentIdentityProvider;
    }

    public synchronized String getUserName() {
        return currentIdentityProvider == null ? null : currentIdentityProvider.getUserName();
    }

    public void setResultsHandler(SignInResultsHandler resultsHandler) {
        this.resultsHandler = resultsHandler;
    }

    public SignInResultsHandler getResultsAdapter() {
        return resultsHandler;
    }

    /**
     * Takes up the provider's signed-in user as the current identity, then runs onRefreshed.
     */
    public void refresh(IdentityProvider provider, Runnable onRefreshed) {
        synchronized (this) {
            currentIdentityProvider = provider;
            cachedUserID = provider.getUserId();
        }
        onRefreshed.run();
    }

    /**
     * Resumes the provider's session. The results handler hears onSuccess, or onError when the
     * provider has nobody signed in.
     */
    public void loginWithProvider(SignInProvider provider) {
        if (provider.isUserSignedIn()) {
            refresh(provider, () -> resultsHandler.onSuccess(provider));
        } else {
            resultsHandler.onError(provider, new CognitoNotAuthorizedException("No user is signed in."));
        }
    }

    public void signOut() {
        IdentityProvider provider;
        synchronized (this) {
            provider = currentIdentityProvider;
            currentIdentityProvider = null;
            cachedUserID = null;
        }
        if (provider != null) {
            provider.signOut();
        }
    }
}
