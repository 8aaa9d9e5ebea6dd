/*
 * Walks the user through a three-page device connection tutorial for one inhaler type, which is
 * read from the fragment arguments. A ViewPager2 with swiping turned off holds the pages, so only
 * the next and back buttons move between them. Each move also recolours three page dots to mark
 * the current page. Tapping next on the last page, or back on the first, hands control to the
 * TutorialListener, which must be set with setListener before either button is tapped.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import eu.soltavia.R;
import eu.soltavia.utils.IntentFilters;

public class DeviceTutorialFragment extends Fragment {
    /**
     * Read once in onCreate and passed unchanged to every page the adapter creates. It stays null
     * when the fragment has no arguments.
     */
    private IntentFilters.InhalerType deviceType;
    private ViewPager2 tutorialPager;
    private View firstDot, secondDot, thirdDot;
    /**
     * Only assigned through setListener. With none set, tapping next on index 2 or back on index 0
     * throws NullPointerException.
     */
    private TutorialListener listener;

    /**
     * Greys all three dots so goToPage can then highlight just one.
     */
    private void resetDots() {
        firstDot.setBackgroundResource(R.drawable.oval_findair_grey);
        secondDot.setBackgroundResource(R.drawable.oval_findair_grey);
        thirdDot.setBackgroundResource(R.drawable.oval_findair_grey);
    }

    /**
     * Index 2 is the last of the three pages reported by getItemCount, so next there finishes
     * instead of advancing.
     */
    private void onNextClick(View view) {
        if (tutorialPager.getCurrentItem() == 2) {
            listener.onFinish();
        } else {
            goToPage(tutorialPager.getCurrentItem() + 1);
        }
    }

    private void onBackClick(View view) {
        if (tutorialPager.getCurrentItem() == 0) {
            listener.onBack();
        } else {
            goToPage(tutorialPager.getCurrentItem() - 1);
        }
    }

    private void setupViews(View view) {
        // Keep the buttons above the system bars
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.buttons_layout), new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
                Insets insetsAll = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Only the bottom margin follows the system bar inset. The insets are returned
                // unchanged rather than consumed.
                params.bottomMargin = insetsAll.bottom;
                view.setLayoutParams(params);
                return insets;
            }
        });
        tutorialPager = view.findViewById(R.id.device_connection_tutorial_pager);
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(this);
        tutorialPager.setAdapter(pagerAdapter);
        // Swiping is blocked because a swipe would change pages without going through goToPage,
        // leaving the dots out of step.
        tutorialPager.setUserInputEnabled(false);

        firstDot = view.findViewById(R.id.first_page_dot);
        secondDot = view.findViewById(R.id.second_page_dot);
        thirdDot = view.findViewById(R.id.third_page_dot);

        (view.findViewById(R.id.next_button)).setOnClickListener((buttonView) -> {
            this.onNextClick(buttonView);
        });
        (view.findViewById(R.id.back_button)).setOnClickListener((buttonView) -> {
            this.onBackClick(buttonView);
        });
    }

    /**
     * smoothScroll true animates the move. Callers only pass 0 to 2; any other index matches no
     * case and leaves every dot grey.
     */
    private void goToPage(int pageIndex) {
        tutorialPager.setCurrentItem(pageIndex, true);
        resetDots();
        switch (pageIndex) {
            case 0:
                firstDot.setBackgroundResource(R.drawable.oval_findair_blue_light);
                break;
            case 1:
                secondDot.setBackgroundResource(R.drawable.oval_findair_blue_light);
                break;
            case 2:
                thirdDot.setBackgroundResource(R.drawable.oval_findair_blue_light);
                break;
        }
    }

    public void setListener(TutorialListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            // The key must match the one TutorialPagerAdapter writes, so each page receives the
            // same type.
            deviceType = (IntentFilters.InhalerType) this.getArguments().getSerializable("eu.soltavia.deviceTypeExtra");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_connection_tutorial, container, false);
        setupViews(root);
        return root;
    }

    private class TutorialPagerAdapter extends FragmentStateAdapter {
        public TutorialPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment page = new TutorialPageFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("eu.soltavia.deviceTypeExtra", deviceType);
            // Pages are numbered from 1 on the receiving side: position 0 becomes page 1, which
            // TutorialPageFragment matches against its cases 1 to 3.
            arguments.putInt("eu.soltavia.tutorialPageExtra", position + 1);
            page.setArguments(arguments);
            return page;
        }

        @Override
        public int getItemCount() {
            // Fixed at three to match the three dots and the index checks in onNextClick and
            // onBackClick.
            return 3;
        }
    }

    public interface TutorialListener {
        void onFinish();

        void onBack();
    }
}
