package eu.soltavia.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.onboarding.RunInBackgroundFragment;

/**
 * Pages of the run-in-background tutorial: the intro page 0, then one page for each of the
 * stepCount steps of the device's tutorial, named by deviceKey (for example "asuseng"). Page i is a
 * RunInBackgroundFragment for step i.
 */
public class RunInBackgroundPagerAdapter extends FragmentStatePagerAdapter {
    private final String deviceKey;
    private final int stepCount;

    public RunInBackgroundPagerAdapter(FragmentManager fm, String deviceKey, int stepCount) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.deviceKey = deviceKey;
        this.stepCount = stepCount;
    }

    @Override
    public Fragment getItem(int position) {
        RunInBackgroundFragment fragment = new RunInBackgroundFragment();
        fragment.pageIndex = position;
        fragment.deviceKey = deviceKey;
        return fragment;
    }

    @Override
    public int getCount() {
        return stepCount + 1;
    }
}
