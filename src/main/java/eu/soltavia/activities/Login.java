/*
 * Runs the sign-in screen: onCreate sets up a full-screen, edge-to-edge window, a back handler
 * that only acts in demo mode, hint toggling on the two text fields and keyboard hiding on taps
 * outside them, then starts InitSignInTask. That task gets the SignInManager off the main thread,
 * registers a SignInResultsListener, and then wires the sign-in button on the UI thread. On
 * success the listener refreshes the identity and opens Home; on failure it picks a confirm screen
 * or an alert. Results from the sign-up and confirm screens come back through onActivityResult,
 * which refills the fields and forwards every result to the SignInManager.
 */
package eu.soltavia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.userpools.SignUpActivity;
import eu.soltavia.userpools.SignUpConfirmActivity;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.ViewUtils;

public class Login extends AppCompatActivity {
    private static final String TAG = Login.class.getSimpleName();
    /**
     * The sign-in manager currently in use.
     */
    private SignInManager signInManager;
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Read from the "demo" intent extra in onCreate; while false, the enabled back callback takes
     * the back press and does nothing with it.
     */
    boolean demoMode;
    /**
     * Read from the "register_route" extra; when true, onCreate clicks the new-account button at
     * once, so the screen goes straight to sign-up.
     */
    boolean registerRoute = false;

    /**
     * Handles the "New account" button click.
     */
    private void openSignUp(View view) {
        Intent intent = new Intent(this, SignUpActivity.class);
        // Passes whatever the user has typed so far, which may be empty strings. The sign-up
        // screen's reply comes back through onActivityResult as "username" and "password" extras.
        intent.putExtra("login", usernameField.getText().toString());
        intent.putExtra("pass", passwordField.getText().toString());
        startActivityForResult(intent, 10651);
    }

    private void onUsernameFocusChanged(View view, boolean hasFocus) {
        // Clears the hint while the field has focus and puts the string resource back when focus
        // leaves; the password handler below does the same.
        if (hasFocus) {
            usernameField.setHint("");
        } else {
            usernameField.setHint(R.string.sign_in_username);
        }
    }

    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            passwordField.setHint("");
        } else {
            passwordField.setHint(R.string.sign_in_password);
        }
    }

    private boolean hideKeyboardOnTouch(View view, MotionEvent motionEvent) {
        try {
            AppUtils.hideKeyboard(this);
        } catch (NullPointerException npe) {
        }
        // Returning false leaves the touch unconsumed, so the view's own click and scroll handling
        // still runs after the keyboard is hidden.
        return false;
    }

    private void setupUI(View view) {
        // EditTexts are skipped so that tapping a field does not close the keyboard it just
        // opened. Every other view, ViewGroups included, gets the listener, and the recursion
        // reaches views at any depth.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> hideKeyboardOnTouch(v, event));
        }
        if (view instanceof ViewGroup) {
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String receivedUsername = data.getStringExtra("username");
            String password = data.getStringExtra("password");
            // Each field is overwritten only when its extra is present, so a reply carrying just a
            // username keeps the typed password.
            if (receivedUsername != null) {
                usernameField.setText(receivedUsername);
            }
            if (password != null) {
                passwordField.setText(password);
            }
        }
        // The manager can be null if a result arrives before InitSignInTask has assigned it. The
        // fallback gets the instance here so that every result, sign-up and confirm included,
        // reaches handleActivityResult.
        if (signInManager == null) {
            signInManager = SignInManager.getInstance(this);
        }
        signInManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call
        // precedes it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (demoMode) {
                            SharedPreferences preferences =
                                    getSharedPreferences("findairPrefs", MODE_PRIVATE);
                            // Saves the demo flag before going to Home; this is the only way the
                            // back press leaves this screen.
                            preferences.edit().putBoolean("demo", true).apply();
                            Intent goHome = new Intent(Login.this, Home.class);
                            startActivity(goHome);
                            finish();
                        }

                    }
                });
        setContentView(R.layout.activity_login);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent),
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        Insets systemBars =
                                insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        // Pads the root by the status-bar height at the top and the system-bar
                        // height at the bottom; with a 24px status bar and a 48px navigation bar
                        // this gives padding (0, 24, 0, 48). The insets are returned unchanged so
                        // that child views still get them.
                        v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0,
                                systemBars.bottom);
                        return insets;
                    }
                });
        // Must run after setContentView, because it walks the inflated view tree.
        setupUI(findViewById(R.id.parent));
        demoMode = getIntent().getBooleanExtra("demo", false);
        registerRoute = getIntent().getBooleanExtra("register_route", false);
        FindAirButton newAccountBtn = findViewById(R.id.newAccount);
        newAccountBtn.setOnClickListener((f) -> {
            openSignUp(f);
        });
        usernameField = findViewById(R.id.login);
        usernameField.setOnFocusChangeListener(
                (v, h) -> onUsernameFocusChanged(v, h));
        passwordField = findViewById(R.id.pass);
        passwordField.setOnFocusChangeListener(
                (v, h) -> onPasswordFocusChanged(v, h));
        // Placed after both fields are assigned, because openSignUp reads their text; clicking
        // earlier would hit unassigned fields.
        if (registerRoute) {
            newAccountBtn.callOnClick();
        }
        // Initial sign-in manager and set UI for different options.
        new InitSignInTask().execute();
    }

    private class SignInResultsListener implements IdentityManager.SignInResultsHandler {

        /**
         * Invoked when a sign-in of an identity provider was successful.
         *
         * @param provider the identity provider used for sign-in.
         */
        @Override
        public void onSuccess(final IdentityProvider provider) {
            // The manager is disposed before the identity refresh. navigateToHome runs as the
            // refresh callback, so Home opens only once the refresh is done.
            SignInManager.dispose();
            AWSMobileClient.defaultMobileClient().getIdentityManager().refresh(provider,
                    this::navigateToHome);
        }

        /**
         * Creates and navigate to Home activity.
         */
        private void navigateToHome() {
            String cachedUserId =
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
            // The cached user id is stored under "userId" only when it is not null; navigation to
            // Home happens either way.
            if (cachedUserId != null) {
                SharedPreferences.Editor editor =
                        getSharedPreferences("findairPrefs", MODE_PRIVATE).edit();
                editor.putString("userId",
                        AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
                editor.apply();
            }
            ((MainApplication) getApplication()).saveProfile(null);
            ((MainApplication) getApplication()).registerReceivers();
            // CLEAR_TOP together with finish() removes this screen, so going back from Home does
            // not return to sign-in.
            final Intent intent = new Intent(Login.this, Home.class).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        /**
         * Invoked when a sign-in with the identity provider has canceled.
         */
        @Override
        public void onCancel(final IdentityProvider provider) {
            // A cancel is only logged; the screen stays as it is for another try.
            Log.d(TAG, String.format("User sign-in with %s canceled.",
                    provider.getDisplayName()));
        }

        /**
         * Invoked when a sign-in with the identity provider has failed.
         *
         * @param ex the exception that indicates the cause of failure.
         */
        @Override
        public void onError(final IdentityProvider provider, final Exception ex) {
            Log.e(TAG, String.format("User Sign-in failed for %s : %s",
                    provider.getDisplayName(),
                    ex.getMessage()), ex);
            WifiManager wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Failures are checked in order. An unconfirmed user is sent to the confirm screen
            // with the typed login, and its result returns through onActivityResult. A wrong
            // password or unknown user gets the wrong-credentials alert. Any other error shows a
            // connection alert only when Wi-Fi is switched off; with Wi-Fi on, it is only logged.
            if (ex instanceof UserNotConfirmedException) {
                Intent intent = new Intent(Login.this, SignUpConfirmActivity.class);
                intent.putExtra("login", usernameField.getText().toString());
                startActivityForResult(intent, 10653);
            } else
            if (ex instanceof NotAuthorizedException || ex instanceof UserNotFoundException) {
                ViewUtils.showAlert(Login.this, getString(R.string.wrong_user_pass),
                        getString(R.string.wrong_user_pass_message));
            } else if (!wifiManager.isWifiEnabled()) {
                ViewUtils.showAlert(Login.this, getString(R.string.internet_problem_title),
                        getString(R.string.internet_problem));
            }
        }
    }

    private class InitSignInTask extends AsyncTask<Void, Void, Void> {
        /**
         * Initialize the signin manager and register the sign-in results handler.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            // Assigned on a background thread; onPostExecute runs after this on the UI thread, so
            // the manager is set by the time the button is wired.
            signInManager = SignInManager.getInstance(Login.this);
            signInManager.setResultsHandler(Login.this, new Login.SignInResultsListener());
            return null;
        }

        /**
         * Sets up the sign-in button.
         *
         * @param result the result of void.
         */
        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Binds the Cognito user-pools provider to the signIn view; sign-in results then reach
            // the listener registered in doInBackground.
            signInManager.initializeSignInButton(CognitoUserPoolsSignInProvider.class,
                    Login.this.findViewById(R.id.signIn));
        }
    }
}
