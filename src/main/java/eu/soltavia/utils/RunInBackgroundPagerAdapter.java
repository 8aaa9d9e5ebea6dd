package eu.soltavia.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.onboarding.RunInBackgroundFragment;

/**
 * Pages of the run-in-background tutorial. Page i is a RunInBackgroundFragment for step i of the
 * device's tutorial, named by deviceKey (for example "asuseng").
 */
public class RunInBackgroundPagerAdapter extends FragmentStatePagerAdapter {
    private final String deviceKey;
    private final int pageCount;

    public RunInBackgroundPagerAdapter(FragmentManager fm, String deviceKey, int pageCount) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.deviceKey = deviceKey;
        this.pageCount = pageCount;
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
        return pageCount;
    }
}
