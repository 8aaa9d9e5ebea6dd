package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobile.AWSMobileClient;
import com.google.gson.Gson;

import eu.soltavia.MainApplication;
import eu.soltavia.api.PremiumAPICalls;
import eu.soltavia.entities.ApiError;
import eu.soltavia.entities.premium.License;
import eu.soltavia.entities.premium.Premium;
import eu.soltavia.utils.CompletionListener;

/**
 * The user's premium licences, asked from the gateway with the signed-in user's id and token.
 * The last licences the server gave are kept in the user's preferences under "premium", which
 * Settings clears on log-out. The callback gets a Premium and a null error, or null and the error.
 */
public class PremiumManager {

    public interface PremiumCallback {
        void onReady(Premium premium, ApiError error);
    }

    private interface AuthorizedCall {
        void run(String userId, String token);
    }

    private final MainApplication application;

    private PremiumManager(MainApplication application) {
        this.application = application;
    }

    /**
     * The state lives in the preferences, so each instance is bound to the current application.
     */
    public static PremiumManager getInstance(Context context) {
        return new PremiumManager((MainApplication) context.getApplicationContext());
    }

    /**
     * Always asks the server and keeps its answer.
     */
    public void loadPremium(PremiumCallback callback) {
        withCredentials((userId, token) -> new PremiumAPICalls().getPremiumStatus(userId, token,
                (success, licenses, error) -> onLicenses(userId, success, licenses, error, callback)), callback);
    }

    /**
     * Answers from the kept licences, and asks the server only when none are kept.
     */
    public void fetchPremium(PremiumCallback callback) {
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        String kept = userId == null ? null : userPrefs(userId).getString("premium", null);
        if (kept != null) {
            callback.onReady(new Gson().fromJson(kept, Premium.class), null);
        } else {
            loadPremium(callback);
        }
    }

    /**
     * Asks the server for the licence of the device with this code (its MAC address). The server
     * answers with the user's licences, or with an error whose code tells why there is none.
     */
    public void verifyLicense(String code, PremiumCallback callback) {
        withCredentials((userId, token) -> new PremiumAPICalls().activatePremium(userId, code, token,
                (success, licenses, error) -> onLicenses(userId, success, licenses, error, callback)), callback);
    }

    /**
     * Asks the server to text the usage date to the guardian number of the user's profile.
     */
    public void sendToGuardian(String usageDate, CompletionListener listener) {
        withCredentials((userId, token) -> new PremiumAPICalls().sendSMS(userId, token, usageDate,
                (success, licenses, error) -> listener.onComplete(success)), (premium, error) -> listener.onComplete(false));
    }

    private void onLicenses(String userId, boolean success, License[] licenses, ApiError error, PremiumCallback callback) {
        if (!success) {
            callback.onReady(null, error);
            return;
        }
        Premium premium = new Premium();
        premium.licenses = licenses;
        userPrefs(userId).edit().putString("premium", new Gson().toJson(premium)).apply();
        callback.onReady(premium, null);
    }

    /**
     * Without a provider (offline or never signed in) the error is a server error, as for no
     * connection; a failed refresh or no cached user is an expired token.
     */
    private void withCredentials(AuthorizedCall call, PremiumCallback onError) {
        application.refreshCredentials((signedIn, provider) -> {
            String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
            if (provider == null) {
                onError.onReady(null, ApiError.createServerError());
            } else if (!signedIn || userId == null) {
                onError.onReady(null, ApiError.createTokenExpired());
            } else {
                call.run(userId, provider.getToken());
            }
        });
    }

    private SharedPreferences userPrefs(String userId) {
        return application.getSharedPreferences(userId, Context.MODE_PRIVATE);
    }
}
