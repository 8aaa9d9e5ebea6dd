/*
 * Loads the signed-in user's partner list over HTTP into LiveData wrapped in Resource. It also
 * offers callback-based calls to add the user to a partner and to load a partner's terms. Each
 * path first calls MainApplication.refreshCredentials and continues only when a sign-in provider
 * and a cached AWS user id exist; the provider token is sent as the auth value. refresh starts a
 * thread that posts a loading or reloading state, waits 500 ms and then fetches. Results are
 * posted with postValue because they can come from a background thread.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.signin.SignInProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import eu.soltavia.MainApplication;
import eu.soltavia.api.PartnersAPICalls;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PartnersViewModel extends AndroidViewModel {
    private final MutableLiveData<Resource<List<Partner>>> partnersLiveData;
    private final FirebaseAnalytics analytics;

    public PartnersViewModel(Application application) {
        super(application);
        this.partnersLiveData = new MutableLiveData<>();
        this.analytics = FirebaseAnalytics.getInstance(application);
    }

    public interface TermsCallback {
        void onTerms(String longTerms, String title, String shortTerms);
    }

    public interface CompletionCallback {
        void onComplete(boolean success);
    }


    /**
     * The callback receives false when there is no provider or cached user id; otherwise it
     * receives the result from addUsertoPartner.
     */
    public void addUser(String mId, CompletionCallback callback) {
        MainApplication application = (MainApplication) getApplication();
        application.refreshCredentials((proceedToApp, signInProvider) -> addUserToPartner(mId, callback, proceedToApp, signInProvider));
    }

    private static void addUserToPartner(String mId, CompletionCallback callback, boolean proceedToApp, SignInProvider signInProvider) {
        // proceedToApp is not checked here, unlike in fetchPartners; only the provider and the
        // cached id decide.
        if (signInProvider != null && AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
            (new PartnersAPICalls()).addUsertoPartner(
                    signInProvider.getToken(),
                    mId,
                    callback::onComplete
            );
        } else {
            callback.onComplete(false);
        }
    }

    public LiveData<Resource<List<Partner>>> getPartners() {
        return partnersLiveData;
    }

    public void logEvent(String event, Bundle params) {
        this.analytics.logEvent(event, params);
    }

    public void refresh() {
        startFetchThread();
    }

    public void loadTerms(String id, TermsCallback callback) {
        ((MainApplication) getApplication())
                .refreshCredentials((proceedToApp, signInProvider) -> fetchTerms(id, callback, proceedToApp, signInProvider));
    }

    /**
     * With no cached user ID or no provider nothing is requested, and the callback gets null
     * terms, as after a failed request.
     */
    private static void fetchTerms(String mId, TermsCallback callback, boolean proceedToApp, SignInProvider signInProvider) {
        if (signInProvider != null && AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
            (new PartnersAPICalls()).getTermsForPartners(
                    signInProvider.getToken(),
                    mId,
                    (result, longTerms, title, shortTerms) -> notifyTerms(callback, result, longTerms, title, shortTerms)
            );
        } else {
            callback.onTerms(null, null, null);
        }
    }

    /**
     * The success flag from the API call is not passed on, so the callback sees only the three
     * strings.
     */
    private static void notifyTerms(TermsCallback callback, boolean result, String longTerms, String title, String shortTerms) {
        callback.onTerms(longTerms, title, shortTerms);
    }

    private void startFetchThread() {
        // Each call starts its own thread, with no check for a fetch that is already running.
        new Thread(this::fetchPartnersDelayed).start();
    }

    private void fetchPartnersDelayed() {
        // If earlier data exists, reloading carries it along so it can stay visible; otherwise a
        // plain loading state is posted.
        if (partnersLiveData.getValue() == null || partnersLiveData.getValue().getData() == null) {
            partnersLiveData.postValue(new Resource<List<Partner>>().setLoading());
        } else {
            partnersLiveData.postValue(new Resource<List<Partner>>().setReloading(partnersLiveData.getValue().getData()));
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // An interrupted wait posts an error carrying the exception and skips the request.
            partnersLiveData.postValue(new Resource<List<Partner>>().setError(e));
            return;
        }
        MainApplication application = (MainApplication) getApplication();
        application.refreshCredentials((proceedToApp, signInProvider) -> fetchPartners(proceedToApp, signInProvider));
    }

    private void fetchPartners(boolean proceedToApp, SignInProvider signInProvider) {
        // A refused sign-in or a missing provider is reported as an error with a null cause.
        if (!proceedToApp || signInProvider == null) {
            partnersLiveData.postValue(new Resource<List<Partner>>().setError(null));
            return;
        }
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            // The request body is empty text; the user is identified only by the token in the auth
            // header.
            RequestBody emptyBody = RequestBody.create(MediaType.parse("text/plain"), "");
            Request request = new Request.Builder()
                    .url(System.getProperty("eu.soltavia.url.partners", "https://partners-api.example/dev/getUsersPartners"))
                    .method("POST", emptyBody)
                    .addHeader("auth", signInProvider.getToken())
                    .build();
            Response response;
            try {
                // A blocking call that runs on whichever thread refreshCredentials uses to call
                // back.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                partnersLiveData.postValue(new Resource<List<Partner>>().setError(e));
                return;
            }
            // An unsuccessful response or one without a body is reported as an error with a null cause.
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                partnersLiveData.postValue(new Resource<List<Partner>>().setError(null));
                return;
            }
            try {
                // string() reads the whole body and closes it. For a body such as
                // {"partners":[...]} the list is posted as success. If the JSON parses to null,
                // success is posted with null data.
                PartnersResponse partnersResponse = new Gson().fromJson(response.body().string(), PartnersResponse.class);
                partnersLiveData.postValue(new Resource<List<Partner>>().setSuccess(partnersResponse == null ? null : partnersResponse.partners));
            } catch (IOException | com.google.gson.JsonParseException e) {
                partnersLiveData.postValue(new Resource<List<Partner>>().setError(e));
            }
        } else {
            // A missing cached user id is reported as an error with a null cause.
            partnersLiveData.postValue(new Resource<List<Partner>>().setError(null));
        }
    }

    /**
     * Mirrors the response shape {"partners":[...]}. If the key is missing, partners stays null.
     */
    private static class PartnersResponse {
        @SerializedName("partners")
        List<Partner> partners;
    }
}
