/*
 * Shows one bottle screen: BottleRescueFragment when the "eu.soltavia.isBottleRescue" extra is
 * true or missing, RegularBottleFragment otherwise. The "eu.soltavia.isIndexOfRegularBottle"
 * string extra is passed on unchanged as the fragment's arguments.
 */
package eu.soltavia.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import eu.soltavia.R;
import eu.soltavia.fragments.BottleRescueFragment;
import eu.soltavia.fragments.RegularBottleFragment;

public class SingleBottleActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);      //Pentru scoaterea ActionBar-ului
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);     //Ca sa ocupe tot ecranul
        setContentView(R.layout.activity_drug_bottle);

        boolean isBottleRescue = getIntent().getBooleanExtra("eu.soltavia.isBottleRescue", true);

        Bundle bundle = new Bundle();
        // A missing extra puts null under the key, so the fragment receives the key either way.
        bundle.putString("eu.soltavia.isIndexOfRegularBottle", getIntent().getStringExtra("eu.soltavia.isIndexOfRegularBottle"));
        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment with its arguments, and adding again would stack a second copy in
        // bottleContainer.
        if (savedInstanceState == null)
        {
            if (isBottleRescue)
            {
                getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .add(R.id.bottleContainer, BottleRescueFragment.class, bundle)
                        .commit();
            }
            else
            {
                getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .add(R.id.bottleContainer, RegularBottleFragment.class, bundle)
                        .commit();
            }
        }
    }
}
