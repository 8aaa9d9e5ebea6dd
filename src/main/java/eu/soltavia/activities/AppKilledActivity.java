/*
 * Shows a full-screen prompt with two choices. Repair opens RunAppInBackground and closes this
 * screen; skip only closes it. The buttons are wired in onCreate after setContentView, because
 * findViewById needs the inflated layout.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import eu.soltavia.R;

public class AppKilledActivity extends AppCompatActivity {


    private void onRepairClicked(View v){
        // Finishing right after starting the next activity drops this prompt from the back stack.
        startActivity(new Intent(AppKilledActivity.this, RunAppInBackground.class));
        finish();
    }

    private void onSkipClicked(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_app_killed);

        findViewById(R.id.skip).setOnClickListener(this::onSkipClicked);
        findViewById(R.id.btnRepair).setOnClickListener(this::onRepairClicked);

    }
}
