/*
 * Shows the splash screen while sign-in is restored in the background, then opens Home. InitTask
 * rebuilds the SignInManager with a SignInCallback and releases signInLatch, and a touch on the
 * screen releases it too. On success or on most errors, the callback prepares the session and
 * starts a thread that waits on the latch before starting Home on the UI thread; a not-authorized
 * error starts Home at once in demo mode. The demo flag in the shared prefs records which path was
 * taken.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException;

import eu.soltavia.MainApplication;
import eu.soltavia.R;

import java.util.concurrent.CountDownLatch;

public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Count of one: it is released by InitTask after the sign-in manager is created or by any
     * touch, whichever comes first, and further countDown calls have no effect.
     */
    private final CountDownLatch signInLatch = new CountDownLatch(1);

    private void launchAfterDelay(Intent intent) {
        new Thread(new DelayedLaunchTask(this, intent)).start();
    }

    /**
     * Used when Cognito rejects the stored credentials: it sets demo mode and opens Home at once,
     * without waiting on the latch.
     */
    private void startDemoHome() {
        SharedPreferences globalPrefs = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        globalPrefs.edit().putBoolean("demo", true).apply();
        SharedPreferences prefs = getSharedPreferences(globalPrefs.getString("userId", ""), Context.MODE_PRIVATE);
        Intent ia = new Intent(SplashActivity.this, Home.class);
        startActivity(ia);
        finish();
    }

    /**
     * Starts Home once the sign-in latch has been released.
     */
    protected void launchMainActivity() {
        MainApplication app = (MainApplication) getApplication();
        app.prepareSession();
        SharedPreferences globalPrefs = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        SharedPreferences prefs = getSharedPreferences(globalPrefs.getString("userId", ""), Context.MODE_PRIVATE);
        Intent ia = new Intent(SplashActivity.this, Home.class);
        // Clears demo mode so later screens follow the signed-in flow.
        globalPrefs.edit().putBoolean("demo", false).apply();
        Log.d(TAG, "Launching Main Activity...");
        launchAfterDelay(ia);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ANDROID_TEST", "SPLASH");
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new InitTask().execute();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        signInLatch.countDown();
        return true;
    }

    static class DelayedLaunchTask implements Runnable {
        final SplashActivity activity;
        final Intent intent;

        DelayedLaunchTask(SplashActivity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                // Blocks this worker thread, not the UI thread; an interrupt ends the wait early,
                // and Home is still started.
                activity.signInLatch.await();
            } catch (InterruptedException e) {
            }
            activity.runOnUiThread(new StartIntentRunnable(this));
        }
    }

    static class StartIntentRunnable implements Runnable {
        final DelayedLaunchTask task;

        StartIntentRunnable(DelayedLaunchTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Runs on the UI thread, and then finishes the splash so Back does not return to it.
            task.activity.startActivity(task.intent);
            task.activity.finish();
        }
    }

    class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... ignored) {
            SignInCallback signInCallback = new SignInCallback();
            // The previous manager is disposed before getting one that reports to signInCallback.
            SignInManager.dispose();
            SignInManager.getInstance(SplashActivity.this, signInCallback);
            signInLatch.countDown();
            return null;
        }
    }

    private class SignInCallback implements IdentityManager.SignInResultsHandler {

        boolean signedIn;

        @Override
        public void onSuccess(IdentityProvider provider) {
            Log.d("ANDROID_TEST", "SIGN IN");
            launchMainActivity();
            signedIn = true;
        }

        @Override
        public void onCancel(IdentityProvider provider) {
            Log.wtf(TAG, "Cancel can't happen when handling a previously sign-in user.");
        }

        @Override
        public void onError(IdentityProvider provider, Exception ex) {
            Log.e(TAG, String.format("Cognito credentials refresh with %s provider failed. Error: %s",
                    provider.getDisplayName(), ex.getMessage()), ex);
            signedIn = true;
            // Only CognitoNotAuthorizedException leads to demo mode; other errors still continue
            // to the normal Home launch.
            if (!(ex instanceof CognitoNotAuthorizedException)) {
                launchMainActivity();
            } else {
                startDemoHome();
            }
        }
    }
}
