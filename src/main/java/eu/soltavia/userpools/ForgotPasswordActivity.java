/*
 * Hosts a two-page password-reset flow in a ViewPager2 whose swiping is turned off, so pages
 * change only through goToCodePage or the intent extras read in onCreate. Page 0 holds a
 * PasswordResetFragment and page 1 a CodeVerificationFragment, both created lazily and cached by
 * the nested adapter. The password and verificationCode fields, filled through the public setters,
 * are packed into a RESULT_OK intent by returnResultWithCode. returnResendRequest instead returns
 * only a resend flag.
 */
package eu.soltavia.userpools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import eu.soltavia.R;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.ViewUtils;

import app.form.AlertDialogBuilder;

import app.resetpassword.PasswordResetFragment;
import app.resetpassword.CodeVerificationFragment;

public class ForgotPasswordActivity extends AppCompatActivity
{
    private static final String TAG = "ForgotPasswordActivity";

    /**
     * Seeded from the "password" intent extra in onCreate and overwritten by setPassword. It is
     * returned as-is, so it is null if neither supplied a value.
     */
    private String password;
    /**
     * Set only through setVerificationCode; it stays null in the result if that was never called.
     */
    private String verificationCode;

    /**
     * Null until onCreate assigns it, which is why goToCodePage checks it first.
     */
    private ViewPager2 pager;

    /**
     * Returns false so the touch is not consumed and the touched view still handles it normally. A
     * NullPointerException from the keyboard helper is ignored so a touch never ends the activity.
     */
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
     * Both branches that finish this activity use RESULT_OK. The caller tells them apart by the
     * extras present: "password" and "verification_code" here, "requested_resend" in
     * returnResendRequest.
     */
    public void returnResultWithCode()
    {
        // Only the arrival of the code is logged, never its value.
        Log.d(TAG, "verificationCode received");

        Intent intent = new Intent();
        intent.putExtra("password", password);
        intent.putExtra("verification_code", verificationCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Index 1 is the CodeVerificationFragment page in the adapter.
     */
    public void goToCodePage()
    {
        if (pager != null)
            pager.setCurrentItem( 1 );
    }

    public void returnResendRequest()
    {
        Intent intent = new Intent();
        intent.putExtra("requested_resend", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void setVerificationCode(String verificationCode)
    {
        this.verificationCode = verificationCode;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Enabled before super.onCreate; the insets listener below then pads the root so content
        // clears the system bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_reset_passwd);

        // Pads the root by the status bar height at the top and the system bars' bottom inset,
        // with left and right at 0. For example, a 24 px status bar and a 48 px navigation bar
        // give padding (0, 24, 0, 48). Returning the insets unchanged lets child views still
        // receive them.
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

        password = getIntent().getStringExtra( "password" );

        pager = (ViewPager2) findViewById(R.id.viewPager);
        ForgotPasswordPagerAdapter adapter = new ForgotPasswordPagerAdapter(getSupportFragmentManager(), getLifecycle());
        pager.setAdapter(adapter);
        // Without this, a swipe could move between the two pages and skip the flow.
        pager.setUserInputEnabled(false);

        // With incorrectCode set in the launching intent, an alert is shown and the pager opens
        // straight on the code page.
        if (getIntent().getBooleanExtra("incorrectCode", false))
        {
            ViewUtils.showAlert(this,
                    getString( R.string.forgot_password_failed_title ),
                    getString( R.string.incorrect_confirmation_code_message ));
            pager.setCurrentItem(1);
        }

        // Only status 1 is handled here; the default 0 and any other value leave the pager on page
        // 0.
        int resendStatus = getIntent().getIntExtra( "code_resend_status", 0 );
        if (resendStatus == 1) // resend successful
        {
            new AlertDialogBuilder(this).setTitle( R.string.code_sent_successfully )
                    .setMessage( R.string.confirmation_code_successfully_sent_no_addressee)
                    .setPositiveButton( R.string.continue_, null ).show();
            pager.setCurrentItem(1);
        }
    }

    /**
     * Recursive walk over the whole view tree. Every view that is not an EditText, containers
     * included, gets the keyboard-hiding touch listener, so tapping outside a text field closes
     * the keyboard. Tapping a field keeps it open.
     */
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

    static class ForgotPasswordPagerAdapter extends FragmentStateAdapter
    {
        /**
         * Cache indexed by page position, so repeated calls for the same position return the same
         * instance.
         */
        Fragment[] fragments = new Fragment[2];

        public ForgotPasswordPagerAdapter(FragmentManager fm, Lifecycle lifecycle)
        {
            super(fm, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment f = fragments[position];
            if (f == null)
            {
                // Any position other than 1 yields the reset page; with getItemCount at 2, only 0
                // and 1 are requested.
                if (position == 1)
                {
                    f = new CodeVerificationFragment();
                }
                else
                {
                    f = new PasswordResetFragment();
                }
                fragments[position] = f;
            }

            return f;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
