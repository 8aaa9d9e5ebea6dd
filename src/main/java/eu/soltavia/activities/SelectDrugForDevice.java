/*
 * Hosts a drug-picker fragment chosen by the "eu.soltavia.isBottleRescue" extra:
 * BottleRescueDrugFragment when the extra is true or missing, DeviceDrugFragment otherwise.
 * selectForDevice is set on the fragment instance before it is added to select_drug_fragment, so
 * the flag is already in place when the fragment starts.
 */
package eu.soltavia.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import eu.soltavia.R;
import eu.soltavia.fragments.BottleRescueDrugFragment;
import eu.soltavia.fragments.DeviceDrugFragment;

public class SelectDrugForDevice extends AppCompatActivity
{
    /**
     * Starts as true; onCreate replaces it with the intent extra, which also defaults to true.
     */
    boolean isBottleRescue = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);      //Pentru scoaterea ActionBar-ului
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);     //Ca sa ocupe tot ecranul
        setContentView(R.layout.activity_select_drug_for_device);

        isBottleRescue = getIntent().getBooleanExtra("eu.soltavia.isBottleRescue", true);
        Fragment fragment;
        if (isBottleRescue)
        {
            fragment = new BottleRescueDrugFragment();
            ((BottleRescueDrugFragment) fragment).selectForDevice = true;
        }
        else
        {
            fragment = new DeviceDrugFragment();
            ((DeviceDrugFragment) fragment).selectForDevice = true;
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.select_drug_fragment, fragment)
                .commit();
    }
}
