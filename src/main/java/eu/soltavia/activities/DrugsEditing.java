/*
 * Hosts the drug-editing fragment full screen with no title bar. Leaving broadcasts the same
 * database-saved intent as the bottle screen, carrying the application's actualState, and slides
 * out. When a started screen returns RESULT_OK, it asks the fragment to reload its reminders.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.fragments.DrugEditingFragment;

public class DrugsEditing extends FragmentActivity {

    DrugEditingFragment drugEditingFragment ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_drug_editing);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The broadcast is sent after super.onBackPressed, so it fires as the screen is finishing.
        Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
        intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", ((MainApplication) DrugsEditing.this.getApplication()).actualState);
        intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
        DrugsEditing.this.getApplication().sendBroadcast(intent);

        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            // The fragment is looked up on each result rather than kept from onCreate; this is the
            // only place the field is set.
            drugEditingFragment = (DrugEditingFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.drug_editing_fragment);
            drugEditingFragment.loadReminders();
        }
    }
}
