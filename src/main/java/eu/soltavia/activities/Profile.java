/*
 * Shows the profile screen full-screen with a logout button that signs the user out of the
 * identity manager, opens the login screen and closes itself.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;

import eu.soltavia.R;

public class Profile extends Activity {

    private IdentityManager identityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pelny ekran
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // `requestWindowFeature` must be called before `setContentView`, so the full-screen setup
        // comes first.
        setContentView(R.layout.profile);

        final Button logout = findViewById(R.id.logout);
        identityManager = AWSMobileClient.defaultMobileClient().getIdentityManager();

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signs out before starting Login; `finish()` removes this screen so back does not
                // return to a logged-out profile.
                identityManager.signOut();
                startActivity(new Intent(Profile.this, Login.class));
                finish();
            }
        });
    }
}
