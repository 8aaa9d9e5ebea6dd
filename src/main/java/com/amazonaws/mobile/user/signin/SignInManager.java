package com.amazonaws.mobile.user.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sign-in manager to manage sign in flows and token refresh for the application.
 */
public class SignInManager {
    /**
     * Shared instance. It is set by the constructor, cleared by dispose(), and read or created
     * only through the synchronized static methods.
     */
    private static SignInManager singleton;
    private static final String LOG_TAG = "SignInManager";

    private final int HTTP_CODE_SERVICE_UNAVAILABLE = 503;

    /**
     * Map between sign in provider class and provider object.
     */
    private final Map<Class<? extends SignInProvider>, SignInProvider> signInProviders = new HashMap<>();

    private SignInResultsAdapter resultsAdapter;
    /**
     * Application context.
     */
    private Context context = null;


    /**
     * Private constructor for SignInManager.
     *
     * @param context Application context.
     */
    private SignInManager(final Context context, final IdentityManager.SignInResultsHandler resultsHandler) {
        // The constructor registers itself as the singleton before adding the provider.
        // getInstance then assigns the same object again.
        singleton = this;
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // Activity passed in by a caller.
        this.context = context.getApplicationContext();
        // Runs before any sign-in provider is created below.
        AWSMobileClient.initializeMobileClientIfNecessary(context);

        // The handler is passed to the Cognito provider only when one is given. Later getInstance
        // calls cannot add it, because they return the existing instance.
        if (resultsHandler != null) {
            addSignInProvider(new CognitoUserPoolsSignInProvider(context, resultsHandler));
        } else {
            addSignInProvider(new CognitoUserPoolsSignInProvider(context));
        }
    }


    /**
     * Dispose the singleton for SignInManager.
     */
    public static synchronized void dispose() {
        // The next getInstance call builds a new manager with a freshly created provider. Any
        // instance already handed out keeps its own providers.
        singleton = null;
    }

    /**
     * Lookup from providers map.
     *
     * @param signInProviderKey Class of the sign-in provider to lookup.
     * @return The provider (exception thrown if not found).
     */
    private SignInProvider findProvider(final Class<? extends SignInProvider> signInProviderKey) {
        // Lookup is by exact runtime class, so a subclass or superclass key does not find a
        // registered provider.
        final SignInProvider signInProviderValue = signInProviders.get(signInProviderKey);

        // An unregistered provider class is a caller error and throws IllegalArgumentException.
        if (signInProviderValue == null) {
            throw new IllegalArgumentException("No such provider : " + signInProviderKey.getCanonicalName());
        }

        return signInProviderValue;
    }

    /**
     * Get a handle to the SignInManager using application context.
     *
     * @param context The application context to use.
     * @return The SignInManager.
     */
    public static synchronized SignInManager getInstance(final Context context) {
        // Once an instance exists, the context argument is ignored.
        if (singleton == null) {
            singleton = new SignInManager(context, null);
        }

        return singleton;
    }

    /**
     * Add a sign-in provider for flows and token refresh.
     *
     * @param signInProvider The sign-in provider to add.
     */
    public void addSignInProvider(final SignInProvider signInProvider) {
        // Keyed by runtime class. Adding a second provider of the same class replaces the first.
        signInProviders.put(signInProvider.getClass(), signInProvider);
    }

    /**
     * Get the first registered provider, or null if there is none.
     */
    public SignInProvider getPreviouslyProvider() {
        // HashMap iteration order decides which provider comes back, not the order of
        // registration. Returns null when the map is empty.
        Iterator<SignInProvider> providers = signInProviders.values().iterator();
        if (providers.hasNext()) {
            return providers.next();
        }
        return null;
    }

    /**
     * Get the first provider whose user is signed in, or null if there is none.
     */
    public SignInProvider getPreviouslySignedInProvider() {
        // Providers are checked one by one and the first signed-in one wins. With several signed
        // in, HashMap order decides which is returned.
        final Iterator<SignInProvider> iterator = signInProviders.values().iterator();
        while (iterator.hasNext()) {
            final SignInProvider signInObj = iterator.next();

            if (signInObj.isUserSignedIn()) {
                return signInObj;
            }
        }

        return null;
    }

    /**
     * Helper API that allows sign-in providers
     * to continue processing an activity started
     * by another sign-in provider.
     *
     * @param requestCode The request code to identify originator request.
     * @param resultCode The result code sent by the activity.
     * @param data The result data set by the activity.
     * @return true if the originating request was processed.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only the first provider that claims the request code sees the result. The rest are not
        // consulted.
        final Iterator<SignInProvider> iterator = signInProviders.values().iterator();
        while (iterator.hasNext()) {
            final SignInProvider signInObj = iterator.next();

            if (signInObj.isRequestCodeOurs(requestCode)) {
                signInObj.handleActivityResult(requestCode, resultCode, data);
                return true;
            }
        }

        return false;
    }

    /**
     * Helper API that allows auth providers to initialize their
     * custom sign-in button.
     *
     * @param signInProviderKey Class of the signInProvider to use.
     * @param signInButton The sign-in button to initialize.
     * @return The click listener returned by the provider.
     */
    public View.OnClickListener initializeSignInButton(final Class<? extends SignInProvider> signInProviderKey,
            final View signInButton) {

        final AWSMobileClient awsMobileClient = AWSMobileClient.defaultMobileClient();
        final IdentityManager identityManager = awsMobileClient.getIdentityManager();

        final SignInProvider signInProviderValue = findProvider(signInProviderKey);

        // resultsAdapter must already be set by setResultsHandler or
        // refreshCredentialsWithProvider, because peekActivity reads from it directly. The button
        // gets the activity of the most recent adapter.
        return signInProviderValue.initializeSignInButton(
                SignInResultsAdapter.peekActivity(resultsAdapter), signInButton, identityManager.getResultsAdapter());
    }

    /**
     * Throws IllegalArgumentException for a null provider. A provider without a token is reported
     * through resultsHandler.onError, so resultsHandler must not be null in that case.
     */
    public void refreshCredentialsWithProvider(Activity activity, SignInProvider signInProvider, IdentityManager.SignInResultsHandler resultsHandler) {
        if (signInProvider == null) {
            throw new IllegalArgumentException("The sign-in provider cannot be null.");
        }
        if (signInProvider.getToken() == null) {
            resultsHandler.onError(signInProvider,
                    new IllegalArgumentException("Given provider not previously logged in."));
            return;
        }
        final AWSMobileClient awsMobileClient = AWSMobileClient.defaultMobileClient();
        final IdentityManager identityManager = awsMobileClient.getIdentityManager();
        // Replaces any earlier adapter, so later callbacks and initializeSignInButton use this
        // activity and handler.
        resultsAdapter = new SignInResultsAdapter(activity, resultsHandler);
        // The handler is installed before loginWithProvider, so results of this login pass through
        // the adapter.
        identityManager.setResultsHandler(resultsAdapter);
        identityManager.loginWithProvider(signInProvider);
    }

    /**
     * Replaces the stored adapter without starting a sign-in. Later results are delivered to this
     * handler on the activity's UI thread.
     */
    public void setResultsHandler(Activity activity, IdentityManager.SignInResultsHandler resultsHandler){
        final AWSMobileClient awsMobileClient = AWSMobileClient.defaultMobileClient();
        final IdentityManager identityManager = awsMobileClient.getIdentityManager();
        resultsAdapter = new SignInResultsAdapter(activity, resultsHandler);
         identityManager.setResultsHandler(resultsAdapter);
    }

    /**
     * Forwards sign-in results to the wrapped handler on the UI thread of the activity.
     */
    private static class SignInResultsAdapter implements IdentityManager.SignInResultsHandler{
        /**
         * Wraps a handler so each callback reaches it on the main thread when an activity is
         * known. With a null activity, callbacks run on whatever thread raised them.
         */
        private final IdentityManager.SignInResultsHandler handler;
        private final Activity activity;

        public SignInResultsAdapter(final Activity activity, IdentityManager.SignInResultsHandler handler){
            this.handler=handler;
            this.activity=activity;
        }

        static IdentityManager.SignInResultsHandler peekHandler(final SignInResultsAdapter adapter){
            return adapter.handler;
        }
        static Activity peekActivity(final SignInResultsAdapter adapter){return adapter.getActivity();}

        private Activity getActivity(){
            return activity;
        }

        /**
         * Looper.myLooper() is null on a thread without a looper, so this is false there.
         */
        private boolean runningFromMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onCancel(final IdentityProvider provider) {
            // Already on the main thread, or no activity to post to: call the handler directly and
            // synchronously.
            if (runningFromMainThread() || activity == null) {
                handler.onCancel(provider);
                return;
            }

            // Posted callbacks run later, after this method has returned.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    peekHandler(SignInResultsAdapter.this).onCancel(provider);
                }
            });
        }

        @Override
        public void onError(final IdentityProvider provider, final Exception ex) {
            if (runningFromMainThread() || activity == null) {
                handler.onError(provider, ex);
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    peekHandler(SignInResultsAdapter.this).onError(provider, ex);
                }
            });
        }

        @Override
        public void onSuccess(final IdentityProvider provider) {
            if (runningFromMainThread() || activity == null) {
                handler.onSuccess(provider);
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    peekHandler(SignInResultsAdapter.this).onSuccess(provider);
                }
            });
        }

    }

    /**
     * Get previously logged in provider.
     */
    public SignInProvider getPreviouslySignedInProvider(final IdentityManager.SignInResultsHandler resultsHandler) {
        // Hands resultsHandler to each Cognito provider it visits, stopping at the first signed-in
        // one. Providers after that keep their old handler. A null handler leaves all providers
        // unchanged.
        final Iterator<SignInProvider> iterator = signInProviders.values().iterator();

        while (iterator.hasNext()) {
            final SignInProvider signInObj = iterator.next();
            if (signInObj instanceof CognitoUserPoolsSignInProvider && resultsHandler!=null) {
                ((CognitoUserPoolsSignInProvider) signInObj).setResultHandler(resultsHandler);
            }
            if (signInObj.isUserSignedIn()) {
                return signInObj;
            }

        }

        return null;
    }


    /**
     * resultsHandler only takes effect if this call creates the instance. An existing singleton
     * keeps the handler its provider already has.
     */
    public static synchronized SignInManager getInstance(final Context applicationContext, final IdentityManager.SignInResultsHandler resultsHandler) {
        if (singleton == null) {
            singleton = new SignInManager(applicationContext, resultsHandler);
        }

        return singleton;
    }
}
