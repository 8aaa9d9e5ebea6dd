/*
 * Shows a screen of legal and account entries. Licenses and account removal open other activities,
 * while the privacy policy and terms open web pages, choosing localized pages when the default
 * locale's country is PL. Each of the three logged taps records the same analytics event, with a
 * setting name placed in one shared bundle.
 */
package eu.soltavia.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;

import java.util.Locale;

public class Terms extends AppCompatActivity {
    TextView privacyPolicyView;
    TextView licensesView;
    TextView termsView;
    TextView removeAccountView;
    /**
     * Country code of the default locale, read once in onCreate; both link handlers depend on it.
     */
    private String country;
    FirebaseAnalytics analytics;

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * The bundle is shared by all three logging handlers, and each overwrites the setting key
     * before logging, so no stale value is sent.
     */
    private void onLicensesClicked(Bundle bundle, View view) {
        bundle.putString("setting", "licenses");
        analytics.logEvent("btn_settings", bundle);
        startActivity(new Intent(this, Licenses.class));
    }

    private void onPrivacyPolicyClicked(Bundle bundle, View v) {
        bundle.putString("setting", "privacy_policy");
        analytics.logEvent("btn_settings", bundle);
        final Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
        // matches requires the whole string to be PL, so it acts as an exact comparison. Any other
        // country, or an empty one, gets the general page.
        if(country.matches("PL")) {
            privacyPolicyIntent.setData(Uri.parse("https://company-pl.example/polityka-prywatnosci-aplikacji_pl/"));
        } else {
            privacyPolicyIntent.setData(Uri.parse("https://company.example/privacy-policy-mobile-app.html"));
        }
        // When no app handles ACTION_VIEW, a toast is shown instead of letting the exception
        // escape.
        try {
            startActivity(privacyPolicyIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Terms.this,
                    R.string.could_not_find_browser, Toast.LENGTH_LONG).show();
        }
    }

    private void onTermsClicked(Bundle bundle, View view) {
        bundle.putString("setting", "terms_and_conditions");
        analytics.logEvent("btn_settings", bundle);
        final Intent termsIntent = new Intent(Intent.ACTION_VIEW);
        // Same locale choice as the privacy policy link.
        if (country.matches("PL")) {
            termsIntent.setData(Uri.parse("https://company-pl.example/regulamin_aplikacji_pl/"));
        } else {
            termsIntent.setData(Uri.parse("https://company.example/terms-and-conditions-mobile-app.html"));
        }
        try {
            startActivity(termsIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Terms.this,
                    R.string.could_not_find_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the account removal screen without logging an event.
     */
    private void onRemoveAccountClicked(View view) {
        startActivity(new Intent(this, RemoveAccountActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_terms);

        // Raises the bottom spacer by the bottom system bar height through its margin, while the
        // listener below pads the root at the top by the status bar height.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottom_edge_spacer), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets bottomSystemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = bottomSystemInsets.bottom;
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets topSystemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(0, topSystemInsets.top, 0, 0);

                return insets;
            }
        });

        privacyPolicyView = findViewById(R.id.privacy_policy);
        licensesView = findViewById(R.id.licenses);
        termsView = findViewById(R.id.terms_and_conditions);
        removeAccountView = findViewById(R.id.remove_account);

        FindAirNavigationBar findAirNavigationBar =
                findViewById(R.id.navigation_bar);
        findAirNavigationBar.setLeftButtonClickListener(this::onBackClicked);

        // Read once here, so a locale change is only picked up when the activity is created again.
        country = Locale.getDefault().getCountry();
        analytics = FirebaseAnalytics.getInstance(this);
        // One bundle shared by the three logging listeners below.
        Bundle bundle = new Bundle();

        licensesView.setOnClickListener(v -> onLicensesClicked(bundle, v));
        privacyPolicyView.setOnClickListener(v -> onPrivacyPolicyClicked(bundle, v));
        termsView.setOnClickListener(v -> onTermsClicked(bundle, v));
        removeAccountView.setOnClickListener(this::onRemoveAccountClicked);
    }
}
