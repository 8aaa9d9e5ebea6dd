/*
 * Lets the user pick manual or automatic mode and stores the choice as the boolean "manual" in the
 * "findairPrefs" preferences. Choosing manual just closes the screen, while choosing automatic
 * opens HowToConnect first and then closes.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import eu.soltavia.R;

public class AutoOrManualChooser extends Activity {
    View manualButton;
    View autoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_auto_manual_chooser);

        manualButton = findViewById(R.id.manual);
        autoButton = findViewById(R.id.auto);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Mode 0 is Context.MODE_PRIVATE, and it is the same preferences file that AddDevice
        // writes device addresses to.
        final SharedPreferences preferences = getSharedPreferences("findairPrefs", 0);

        // One listener serves both buttons and tells them apart by view identity. The stored flag
        // is the comparison itself, so the auto button stores false.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putBoolean("manual", v == manualButton).apply();
                if (v == manualButton) {
                    finish();
                } else {
                    startActivity(new Intent(AutoOrManualChooser.this, HowToConnect.class));
                    finish();
                }
            }
        };

        manualButton.setOnClickListener(listener);
        autoButton.setOnClickListener(listener);
    }
}
