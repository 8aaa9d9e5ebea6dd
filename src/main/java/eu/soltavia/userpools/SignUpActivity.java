/*
 * Collects an email and a password for a new account and returns them to the caller once
 * validation passes. The password must be at least six characters after trimming, and both the
 * terms and privacy checkboxes must be ticked. On success, the acceptance time is written to
 * private shared preferences and the normalized email is returned as both username and email.
 * Failures animate in an error panel instead. The back arrow and system back both finish with an
 * empty RESULT_OK intent. The "login" and "pass" extras prefill the fields, and the terms and
 * privacy labels open web pages chosen by the device country.
 */
package eu.soltavia.userpools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.soltavia.R;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.ViewUtils;

import java.util.Date;
import java.util.Locale;

public class SignUpActivity extends AppCompatActivity
{
    /**
     * These four views are assigned in onCreate; showError and signUp dereference them, so they
     * work only after onCreate.
     */
    CheckBox termsCheckBox;
    CheckBox privacyCheckBox;
    LinearLayout errorLayout;
    TextView errorMessage;

    /**
     * Goes through the dispatcher, so the on-screen back arrow runs the same callback registered
     * in onCreate as the system back gesture.
     */
    private void onBackClicked(View view)
    {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * matches("PL") needs the whole country code to equal PL, so only that country gets the first
     * page. Any other code, or an empty one, falls through to the second.
     */
    private void openTermsLink(View view) {
        Intent intent = new Intent( Intent.ACTION_VIEW );

        if (Locale.getDefault().getCountry().matches("PL"))
            intent.setData( Uri.parse("https://vendor-pl.example/regulamin_aplikacji_pl/") );
        else
            intent.setData( Uri.parse("https://vendor.example/terms-and-conditions-mobile-app.html") );

        // If no installed app handles ACTION_VIEW, startActivity throws ActivityNotFoundException
        // and a toast is shown instead.
        try
        {
            startActivity( intent );
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText( this, R.string.could_not_find_browser, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Same country choice and browser fallback as openTermsLink, for the privacy page.
     */
    private void openPrivacyLink(View view) {
        Intent intent = new Intent( Intent.ACTION_VIEW );

        if (Locale.getDefault().getCountry().matches("PL"))
            intent.setData( Uri.parse("https://vendor-pl.example/polityka-prywatnosci-aplikacji_pl/") );
        else
            intent.setData( Uri.parse("https://vendor.example/privacy-policy-mobile-app.html") );

        try
        {
            startActivity( intent );
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText( this, R.string.could_not_find_browser, Toast.LENGTH_LONG ).show();
        }
    }

    private boolean hideKeyboardOnTouch(View view, MotionEvent motionEvent)
    {
        try
        {
            AppUtils.hideKeyboard( this );
        }
        catch (NullPointerException e) {}
        return false;
    }

    /**
     * The panel starts 400 px below its resting place and fully transparent, then slides up to
     * translation 0 and fades to alpha 1 over 400 ms. Calling this again restarts the animation
     * with the new text.
     */
    private void showError(String message)
    {
        errorMessage.setText( message );

        errorLayout.setTranslationY( 400 );
        errorLayout.setVisibility( View.VISIBLE );
        errorLayout.setAlpha( 0.f );
        errorLayout.animate().alpha( 1.f ).setDuration( 400 ).translationY( 0 ).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The result carries no extras, unlike the one built in signUp, so it holds no
        // credentials.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        setContentView(R.layout.fragment_signup_1);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets sysBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                v.setPadding(0, topInset, 0, sysBarInsets.bottom);

                return insets;
            }
        });

        setupUI(findViewById(R.id.parent));

        TextView terms = findViewById(R.id.checkBox_text);
        findViewById(R.id.back).setOnClickListener((view) -> onBackClicked(view));
        terms.setOnClickListener((view)->openTermsLink(view));

        termsCheckBox = findViewById(R.id.checkBox);
        privacyCheckBox = findViewById(R.id.check_privacy);
        errorLayout = findViewById(R.id.error_layout);
        errorMessage = findViewById(R.id.error_message);
        // Kept hidden until showError reveals it.
        errorLayout.setVisibility( View.GONE );

        TextView privacyText = findViewById(R.id.check_privacy_text);
        privacyText.setOnClickListener((view)-> openPrivacyLink(view));

        EditText login = findViewById(R.id.signup_email);
        EditText passwd = findViewById(R.id.signup_password);

        // Each field is prefilled only when its extra is present; otherwise the layout's own
        // content stays.
        String loginText = getIntent().getStringExtra( "login" );
        if (loginText != null)
            login.setText( loginText );

        String passwdText = getIntent().getStringExtra( "pass" );
        if (passwdText != null)
            passwd.setText( passwdText );
    }

    public void setupUI(View view)
    {
        if (!(view instanceof EditText))
        {
            view.setOnTouchListener((view1, motionEvent) -> hideKeyboardOnTouch(view1, motionEvent));
        }

        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                setupUI(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Takes a View so it can serve as a click handler. Checks run in order, and only the first
     * failure is shown. For example, " abc12 " trims to length 5, so the password error appears
     * even if the boxes are unticked. The password is returned untrimmed; only the length check
     * uses the trimmed form.
     */
    public void signUp(View view)
    {
        String passwd = ViewUtils.getEditTextText( this, R.id.signup_password );
        String email = ViewUtils.getEditTextText( this, R.id.signup_email );

        if (passwd.trim().length() < 6)
            showError(getResources().getString( R.string.register_error_passwd ));
        else if (!termsCheckBox.isChecked() || !privacyCheckBox.isChecked())
            showError(getResources().getString( R.string.register_error_terms ));
        else
        {
            SharedPreferences sharedPref = getApplication().getSharedPreferences(
                    "findairPrefs", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stores the current time in epoch milliseconds under "terms_accepted". apply() writes
            // asynchronously, so the activity can finish without waiting.
            editor.putLong( "terms_accepted", new Date().getTime() ).apply();

            email = email.replace( " ", "" ).toLowerCase( Locale.ROOT );
            Intent intent = new Intent();
            // The same normalized email is returned as both the username and the email.
            intent.putExtra("username", email);
            intent.putExtra("password", passwd);
            intent.putExtra("email", email);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
