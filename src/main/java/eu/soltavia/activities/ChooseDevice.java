/*
 * Runs a three-step device setup inside a NonSwipeableViewPager, moved by the back button and the
 * system back key. The start_screen intent extra picks the first page, step 0 or step 1.
 * onBackPressed uses the same flag as the lowest step it steps back to before leaving the
 * activity. The adapter creates each step's fragment on first request and keeps it in an array for
 * reuse.
 */
package eu.soltavia.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.w;

import eu.soltavia.R;
import eu.soltavia.fragments.DeviceChoiceFragment;
import eu.soltavia.fragments.DeviceDrugFragment;
import eu.soltavia.fragments.DeviceStartFragment;
import eu.soltavia.utils.NonSwipeableViewPager;

public class ChooseDevice extends AppCompatActivity {

    private ImageView backButton;
    public NonSwipeableViewPager viewPager;
    public DevicePagerAdapter pagerAdapter;
    boolean startOnDeviceScreen = false;

    private void onBackClicked(View v){
        onBackPressed();
    }

    @Override public void onBackPressed() {
        // Steps back one page until the starting page is reached. For example, without the flag,
        // back from step 2 goes to step 1 and back from step 1 leaves. With the flag, back goes
        // down to step 0 before leaving.
        if (startOnDeviceScreen ? viewPager.getCurrentItem() > 0 : viewPager.getCurrentItem() > 1) {

            // Select the previous step.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
        else
            super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_choose_device);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this::onBackClicked);

        viewPager = findViewById(R.id.contentVP);

        startOnDeviceScreen = getIntent().getBooleanExtra("start_screen", false);

        pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        if(startOnDeviceScreen)
            viewPager.setCurrentItem(0);
        else
            viewPager.setCurrentItem(1);
    }



    public class DevicePagerAdapter extends w {

        /**
         * Indexed by page position, so its length has to match the count of 3 returned by b().
         */
        public Fragment[] fragments = new Fragment[3];


        public DevicePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int a(Object object) {
            //POSITION_NONE, so the pages get recreated
            return -2;
        }

        /**
         * Creates the fragment for a position on its first request and returns the cached one
         * afterwards, so each page keeps a single instance: 0 is the start step, 1 the choice step
         * and 2 the drug step.
         */
        @Override public Fragment a(int position) {

            Fragment fragment;

            //reuse the fragment if it exists
            if(fragments[position] == null){

                switch (position){
                    case 0:
                        fragment = new DeviceStartFragment();
                        break;
                    case 1:
                        fragment = new DeviceChoiceFragment();
                        break;
                    case 2:
                        fragment = new DeviceDrugFragment();
                        break;
                    default:
                        fragment = new DeviceStartFragment();
                }


                fragments[position] = fragment;
            }
            else
                fragment = fragments[position];

            return fragment;
        }


        @Override
        public int b() {
            // Matches the three slots in fragments and the three cases handled in a(int).
            return 3;
        }
    }
}
