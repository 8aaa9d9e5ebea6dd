/*
 * Runs a five-page onboarding survey that fills in a profile object and saves it. The activity
 * either gets an existing profile from the application asynchronously or, with the noProfile
 * extra, starts a blank one. Only then does initProfile build the pager, the adapter and the Next
 * button, so those fields stay null until a profile arrives. Next advances one page once the
 * current page reports its data ready, saves the profile when leaving the symptoms page, and on
 * the drug page sends a saved broadcast and then either shows the final page or finishes. A back
 * callback steps pages backward and mirrors the colour scheme that Next applies.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.NonSwipeableViewPager;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.BaseFragment;

import app.onboarding.NameSurveyFragment;
import app.onboarding.SymptomsSurveyFragment;
import app.onboarding.BirthdaySurveyFragment;
import app.onboarding.DrugEditingFragment;
import app.onboarding.SurveyFinalFragment;

import app.data.DataSyncManager;

public class ProfileSurvey extends AppCompatActivity {
    /**
     * Profile edited across the pages; set once by initProfile and handed to the sync manager on
     * save.
     */
    public ProfilesDO profile;
    private FrameLayout parentLayout;
    private RelativeLayout waitLayout;
    private FindAirButton nextButton;

    private NonSwipeableViewPager pager;
    private SurveyPagerAdapter adapter;
    /**
     * Starts disabled so back on the first page goes to the system; it is enabled whenever the
     * pager moves forward and disabled again once it returns to page 0.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // Steps one page back; from page 1 this lands on 0 and disables the callback, so the
            // next back press leaves the activity.
            int newPage = getPager(ProfileSurvey.this).getCurrentItem() - 1;
            setEnabled(newPage != 0);
            getPager(ProfileSurvey.this).setCurrentItem(newPage);
            // The button is shown again because the final page hides it.
            getNextButton(ProfileSurvey.this).setVisibility(View.VISIBLE);
            // Pages 2 and up use a white background with a blue button, pages 0 and 1 the reverse;
            // goNext applies the same split, so going back from page 3 to page 2 keeps white.
            if(newPage >= 2){
                getParentLayout(ProfileSurvey.this).setBackgroundColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_white));
                getNextButton(ProfileSurvey.this).setBackgroundDrawableColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_blue));
                getNextButton(ProfileSurvey.this).setTextColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_white));
            }
            else{
                getParentLayout(ProfileSurvey.this).setBackgroundColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_blue));
                getNextButton(ProfileSurvey.this).setBackgroundDrawableColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_white));
                getNextButton(ProfileSurvey.this).setTextColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_blue));
            }
        }
    };
    private void onProfileSaved(MainApplication application, ProgressDialog dialog, ProfilesDO profile) {
        // Stores the profile in the application, marks the result OK so the caller sees success,
        // and starts a reminder sync; when the profile is null these are skipped but the pager
        // still advances.
        if(this.profile != null) {
            application.saveProfile(this.profile);

            setResult(Activity.RESULT_OK);

            DataSyncManager.getInstance(application).syncReminders();
        }

        dialog.dismiss();

        // Page 3 is the drug page; back is enabled so the user can return to the symptoms page.
        pager.setCurrentItem(3);
        backCallback.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Save path used after request 269: the same local store and OK result as onProfileSaved, but
     * it closes the survey instead of advancing.
     */
    private void onProfileSavedForResult(MainApplication application, ProfilesDO profile) {
        if(this.profile != null) {
            application.saveProfile(this.profile);

            setResult(Activity.RESULT_OK);
        }

        // An IllegalStateException from finish is caught and dropped so the save callback returns
        // normally.
        try {
            this.finish();
        }
        catch (IllegalStateException ex) {
        }
    }

    /**
     * Static accessors that let the back callback reach the views through an explicit activity
     * reference.
     */
    static NonSwipeableViewPager getPager(ProfileSurvey survey) {
        return survey.pager;
    }
    static FindAirButton getNextButton(ProfileSurvey survey) {
        return survey.nextButton;
    }
    static FrameLayout getParentLayout(ProfileSurvey survey) {
        return survey.parentLayout;
    }

    private void onProfileLoaded(ProfilesDO profile) {
        initProfile(profile);
    }

    private void postProfileLoaded(final ProfilesDO profile) {
        // Posts the loaded profile to the main looper so initProfile, which touches views, runs on
        // the UI thread whatever thread the loader calls back on.
        new Handler(getMainLooper()).post(() -> onProfileLoaded(profile));
    }

    private void onNextClicked(View v) {
        goNext();
    }

    private boolean onSurveyTouch(View view, MotionEvent event) {
        // Hides the soft keyboard on a touch outside a text field; a NullPointerException from
        // hideKeyboard is ignored, and returning false leaves the touch to the view's own
        // handling.
        try {
            AppUtils.hideKeyboard(this);
        } catch (NullPointerException e) {
        }
        return false;
    }

    private void initProfile(ProfilesDO profile) {
        // Hides the waiting overlay shown while the profile loads.
        waitLayout.setVisibility(View.GONE);

        // A missing profile becomes a new one with each of the listed numeric fields set to -1
        // rather than left null.
        if (profile == null) {
            this.profile = new ProfilesDO();
            this.profile.setActualDrug((double) -1);
            this.profile.setGrass((double) -1);
            this.profile.setTree((double) -1);
            this.profile.setActivities((double) -1);
            this.profile.setSmoke((double) -1);
            this.profile.setAnimals((double) -1);
            this.profile.setMold((double) -1);
            this.profile.setPollution((double) -1);
            this.profile.setRagweed((double) -1);
            this.profile.setStress((double) -1);
            this.profile.setDust((double) -1);
            this.profile.setFoodAllergy((double) -1);
            this.profile.setTemperature((double) -1);
            this.profile.setPerfume((double) -1);
        } else {
            this.profile = profile;
        }

        // The pager, adapter and button exist only from here on, and goNext and the back callback
        // rely on them.
        adapter = new SurveyPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this::onNextClicked);

        pager.setCurrentItem(0);

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Supplies the five survey pages in a fixed order: name, birthday, symptoms, drugs, final.
     */
    static class SurveyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages currently instantiated by the pager, filled in instantiateItem and cleared in
         * destroyItem, so getFragmentAt returns null for a page that is not attached.
         */
        SparseArray<Fragment> fragmentsByPosition = new SparseArray<Fragment>();
        /**
         * Lazily created page per position, kept so that getItem returns the same instance when it
         * is asked for a position again.
         */
        Fragment[] fragments;

        public SurveyPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragments = new Fragment[5];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            this.fragmentsByPosition.remove(position);

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records whatever the base class returns, which can be a fragment restored from saved
            // state rather than one built by getItem.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);

            this.fragmentsByPosition.put(position, fragment);

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates the page only on first request; for example, position 3 builds a
            // DrugEditingFragment once, and later calls return that same instance.
            if (fragments[position] == null) {
                switch(position) {
                    case 0: {
                        NameSurveyFragment fragment = new NameSurveyFragment();
                        fragments[position] = fragment;
                        break;
                    }
                    case 1: {
                        BirthdaySurveyFragment fragment = new BirthdaySurveyFragment();
                        fragments[position] = fragment;
                        break;
                    }
                    case 2: {
                        SymptomsSurveyFragment fragment = new SymptomsSurveyFragment();
                        fragments[position] = fragment;
                        break;
                    }
                    case 3: {
                        DrugEditingFragment fragment = new DrugEditingFragment();
                        fragments[position] = fragment;
                        break;
                    }
                    case 4: {
                        SurveyFinalFragment fragment = new SurveyFinalFragment();
                        fragments[position] = fragment;
                        break;
                    }
                    default:
                        break;
                }
            }
            return fragments[position];
        }

        public Fragment getFragmentAt(int position) {
            return this.fragmentsByPosition.get(position);
        }
    }

    public void goNext() {
        // The drug page is checked first, so it skips the isDataReady test that every other page
        // must pass.
        if(adapter.getFragmentAt(pager.getCurrentItem()) instanceof DrugEditingFragment){
            // Broadcast limited to this package, carrying the application's counterState and a
            // data_saved name.
            Intent broadcastIntent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
            broadcastIntent.setPackage(this.getPackageName());
            broadcastIntent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG",((MainApplication) getApplication()).counterState);
            broadcastIntent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME","data_saved");
            sendBroadcast(broadcastIntent);

            SharedPreferences prefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
            // tutorial defaults to true, so without the preference the final page is shown; with
            // it set to false the survey closes here.
            boolean tutorial = prefs.getBoolean("tutorial", true);
                if (tutorial) {
                    // The final page has no Next button.
                    nextButton.setVisibility(View.GONE);
                    pager.setCurrentItem(4);
                    backCallback.setEnabled(true);
                } else {
                    this.finish();
                }
        }
        else if(!((BaseFragment)adapter.getFragmentAt(pager.getCurrentItem())).isDataReady()){
            Toast.makeText(this, getString(R.string.fill_all), Toast.LENGTH_SHORT).show();
        }
        else {
            // Colours are chosen for the page about to open: leaving page 1 or later lands on page
            // 2 or later, which uses the white background.
            if(pager.getCurrentItem() >= 1){
                parentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.findair_white));
                nextButton.setBackgroundDrawableColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_blue));
                nextButton.setTextColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_white));
            }
            else{
                parentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.findair_blue));
                nextButton.setBackgroundDrawableColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_white));
                nextButton.setTextColor(ContextCompat.getColor(ProfileSurvey.this, R.color.findair_blue));
            }
            // Leaving the symptoms page saves the profile first; the pager moves to page 3 only in
            // onProfileSaved once the save completes, with a non-cancellable progress dialog shown
            // meanwhile.
            if (pager.getCurrentItem() == 2) {
                ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.loading), null, true);

                SharedPreferences prefs = getApplication().getSharedPreferences("findairPrefs", MODE_PRIVATE);
                // A missing or zero acceptance date is backfilled from terms_accepted, which
                // itself reads 0 when never stored.
                if (profile.getTermsAcceptanceDate() == null || profile.getTermsAcceptanceDate() == 0)
                    profile.setTermsAcceptanceDate((double) prefs.getLong("terms_accepted", 0));

                // The drug is also cached as a rounded int in a preferences file named by the
                // stored userId; for example, 2.6 is stored as 3.
                SharedPreferences sp = getSharedPreferences(prefs.getString("userId", ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("drug", (int) Math.round(profile.getActualDrug())).apply();

                MainApplication application = (MainApplication) getApplication();

                DataSyncManager
                        .getInstance(application)
                        .saveProfile(profile, (profile) -> onProfileSaved(application, dialog, profile));
            } else {
                // Pages 0 and 1 simply advance one step and enable back.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                backCallback.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * For request code 269 with RESULT_OK, the profile is saved and the activity finishes. Any
     * other RESULT_OK reloads the drug page instance currently instantiated by the pager, if any.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);

        // Repeats the save preparation of goNext's symptoms step, then finishes through
        // onProfileSavedForResult instead of advancing.
        if (requestCode == 269 && resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = getApplication().getSharedPreferences("findairPrefs", MODE_PRIVATE);
            if(profile.getTermsAcceptanceDate() == null || profile.getTermsAcceptanceDate() == 0)
                profile.setTermsAcceptanceDate((double)
                        prefs.getLong("terms_accepted", 0));

            SharedPreferences sp = getSharedPreferences(prefs.getString("userId", ""), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("drug", (int) Math.round(profile.getActualDrug())).apply();

            MainApplication application = (MainApplication) getApplication();
            DataSyncManager
                    .getInstance(application)
                    .saveProfile(profile, (profile) -> onProfileSavedForResult(application, profile));
        }
        else if (resultCode == Activity.RESULT_OK) {
            // getFragmentAt yields null when page 3 is not attached, which fails the instanceof
            // check.
            Fragment frag = adapter.getFragmentAt(3);
            if (frag instanceof DrugEditingFragment) {
                ((DrugEditingFragment) frag).loadProfile();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Edge-to-edge is enabled before super.onCreate; the inset listener below then restores
        // the padding.
        EdgeToEdge.enable(this);
        super.onCreate(bundle);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_survey);
        // Pad the layout so its content stays clear of the system insets

        parentLayout = findViewById(R.id.parent);
        // Top padding follows only the status bar, while bottom padding uses all system bars, so
        // the navigation bar height is included.
        ViewCompat.setOnApplyWindowInsetsListener(parentLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets topInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets bottomInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                v.setPadding(0,topInsets.top,0,bottomInsets.bottom);
                return insets;
            }
        });

        waitLayout = findViewById(R.id.wait);
        // Walks once over the view tree present after setContentView; views added later get no
        // keyboard-hiding listener.
        setupUI(parentLayout);

        // The default result is cancelled; only a completed save replaces it with OK.
        setResult(Activity.RESULT_CANCELED);

        Intent intent = getIntent();
        // With noProfile true the survey starts blank at once; otherwise the wait layout stays
        // visible until the application returns a profile.
        boolean noProfile = intent.getBooleanExtra("noProfile", false);

        if (noProfile) {
            initProfile(null);
        }
        else {
            ((MainApplication) getApplication())
                    .getProfile(this::postProfileLoaded);
        }
    }

    public void setupUI(View view) {
        // Recurses through the whole tree: every view except an EditText gets the touch listener,
        // so tapping an input field does not hide the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> onSurveyTouch(v, event));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }


}
