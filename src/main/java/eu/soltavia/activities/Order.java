/*
 * Runs a four-page order wizard and pays for it through the PayU SDK. The single next button reads
 * the pager's current page: page 1 must pass validation before it advances, and page 2 first opens
 * the payment method chooser and then, after the drug order's completion listener sets `paid`,
 * sends the payment. `paymentService` and `paid` are shared between the button, that listener and
 * the two result handlers. Results arrive through `eventBus`, which is registered only while the
 * activity is resumed. The page change listener hides the indicator square of the current step,
 * and the adapter caches one fragment per page.
 */
package eu.soltavia.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.payu.android.sdk.payment.PaymentEventBus;
import com.payu.android.sdk.payment.PaymentService;
import com.payu.android.sdk.payment.event.PaymentFailedEvent;
import com.payu.android.sdk.payment.event.PaymentSuccessEvent;
import com.payu.android.sdk.payment.model.Currency;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.fragments.FirstStageFragment;
import eu.soltavia.fragments.ThirdStageFragment;
import eu.soltavia.fragments.ValidatedStageFragment;
import eu.soltavia.utils.HorizontalViewPager;
import eu.soltavia.utils.OnCompleteListener;

public class Order extends AppCompatActivity {

    HorizontalViewPager stagesPager;
    StagesPagerAdapter stagesAdapter;

    /**
     * Step indicator squares, one per page; `onPageSelected` hides only the square of the page
     * being shown.
     */
    ImageView state1Square, state2Square, state3Square, state4Square;
    TextView sumText;

    // true gdy metoda platnosci zostala wybrana
    public boolean paid;

    /**
     * Stays null until the button is pressed on page 2 while `paid` is false; the pay branch and
     * both result handlers use this instance.
     */
    PaymentService paymentService;
    /**
     * Registered in `onResume` and unregistered in `onPause`, so payment results reach the
     * handlers below only while the activity is in the foreground.
     */
    private PaymentEventBus eventBus = new PaymentEventBus();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // Następny etap lub płatność
        final TextView nextButton = (TextView) findViewById(R.id.next);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topLayout.setElevation(20);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only page 1 is validated; pages 0 and 3 fall through to the final else and
                // advance without checks.
                if(stagesPager.getCurrentItem() == 1) {
                    // `getItem` returns the cached fragment, and `instantiateItem` keeps that
                    // cache pointing at the fragment on screen, so `validate()` checks the form
                    // the user actually filled in.
                    if(((ValidatedStageFragment)stagesAdapter.getItem(stagesPager.getCurrentItem())).validate()) {
                        // Walidacja sie powiodla, idziemy dalej
                        stagesPager.setCurrentItem(stagesPager.getCurrentItem() + 1, true);
                    }
                }

                // ------------------------------------------------------------ PLATNOSC

                else if(stagesPager.getCurrentItem() == 2) {

                    // The first press on page 2 (paid false) only opens the chooser; once its
                    // completion listener sets paid, the next press sends the payment.
                    if(paid) {
                        // Amount in hundredths, as `updateSum` displays it: with `quantityDose`
                        // 5000 and country 1, sum becomes 5000 + 1000 = 6000, shown as 60.00. An
                        // unknown country leaves ppc at 0.
                        long sum = ((MainApplication)getApplication()).drugOrder.getProduct().quantityDose;

                        long ppc = 0;
                        switch (((MainApplication)getApplication()).drugOrder.getProduct().productCountry) {
                            case 0:
                                ppc = 700;
                                break;
                            case 1:
                                ppc = 1000;
                                break;
                            case 2:
                                ppc = 1500;
                                break;
                        }

                        sum = sum + ppc;

                        String notifyURL = "https://payments.example/dev/payunotify";

                        // The external order id is the app's own order id, so the success event's
                        // order id, which is logged, matches the drug order.
                        paymentService.pay(new com.payu.android.sdk.payment.model.Order.Builder()
                                .withAmount(sum)
                                .withCurrency(Currency.PLN)
                                .withDescription("Brightwell Device")
                                .withNotifyUrl(notifyURL)
                                .withExtOrderId(((MainApplication) getApplication()).drugOrder.getOrderId())
                                .build());
                    } else {
                        // A new service is created on every chooser press; logging the user out
                        // first makes the chooser start without an earlier PayU session.
                        paymentService = PaymentService.createInstance(Order.this);
                        paymentService.notifyUserLogout();
                        paymentService.startPaymentMethodChooser();

                        // Fires from the drug order once a method is chosen; it relabels the
                        // button and flips paid, so the next press takes the pay branch.
                        OnCompleteListener onCompleteListener = new OnCompleteListener() {
                            @Override
                            public void onComplete() {
                                nextButton.setText("Zapłać");
                                paid = true;
                            }
                        };

                        ((MainApplication)getApplication()).drugOrder.setOnComplete(onCompleteListener);
                    }

                } else {
                    stagesPager.setCurrentItem(stagesPager.getCurrentItem()+1, true);
                }

            }
        });

        sumText = (TextView) findViewById(R.id.sum);

        stagesPager = (HorizontalViewPager)findViewById(R.id.order_stages);
        // The adapter must exist before `setAdapter`, and both before the page listener can
        // reference `nextButton` state.
        stagesAdapter = new StagesPagerAdapter(getSupportFragmentManager());

        stagesPager.setAdapter(stagesAdapter);

        // Kolka
        state1Square = (ImageView) findViewById(R.id.state_1_square);
        state2Square = (ImageView) findViewById(R.id.state_2_square);
        state3Square = (ImageView) findViewById(R.id.state_3_square);
        state4Square = (ImageView) findViewById(R.id.state_4_square);

        stagesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Domyslna wartosc
                state1Square.setVisibility(View.VISIBLE);
                state2Square.setVisibility(View.VISIBLE);
                state3Square.setVisibility(View.VISIBLE);
                state4Square.setVisibility(View.VISIBLE);

                switch (position) {
                    case 0:
                        state1Square.setVisibility(View.GONE);
                        break;
                    case 1:
                        state2Square.setVisibility(View.GONE);
                        break;
                    case 2:
                        state3Square.setVisibility(View.GONE);
                        // Page 2 starts with the chooser label; the completion listener later
                        // replaces it with the pay label.
                        nextButton.setText("Wybierz metodę płatności");
                        break;
                    case 3:
                        state4Square.setVisibility(View.GONE);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Initial total uses the same 700 that country 0 adds, before any country is known.
        updateSum(((MainApplication)getApplication()).drugOrder.getProduct().quantityDose + 700L);
    }

    public void updateSum(long sum) {
        // Divides hundredths by 100: 5700 becomes "57.00 PLN"; the default locale decides the
        // decimal separator.
        sumText.setText(String.format("%.2f PLN", ((double)sum)/100.0));
    }

    /**
     * Keeps its own array of the four page fragments so the activity can reach the live fragment
     * through `getItem`.
     */
    class StagesPagerAdapter extends FragmentStatePagerAdapter {

        Fragment[] fragments;

        public StagesPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments = new Fragment[4];
        }

        @Override
        public Fragment getItem(int position) {

            // Creates each page fragment once; page 3 is a plain empty `Fragment`.
            if(fragments[position] == null) {
                switch (position) {
                    case 0:
                        FirstStageFragment firstStageFragment = new FirstStageFragment();
                        fragments[position] = firstStageFragment;
                        break;
                    case 1:
                        ValidatedStageFragment validatedStageFragment = new ValidatedStageFragment();
                        fragments[position] = validatedStageFragment;
                        break;
                    case 2:
                        ThirdStageFragment thirdStageFragment = new ThirdStageFragment();
                        fragments[position] = thirdStageFragment;
                        break;
                    case 3:
                        Fragment fragment = new Fragment();
                        fragments[position] = fragment;
                        break;
                }
            }

            return fragments[position];
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After state restore the framework can return an existing fragment without calling
            // `getItem`; storing it here keeps the array in sync with what is displayed.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    public void onPaymentProcessEventMainThread(PaymentSuccessEvent event) {
        Log.d("BRIGHTWELL", "onPaymentProcessEventMainThreadSuccess: " + event.getOrderId());
        Toast.makeText(this, "Success", Toast.LENGTH_LONG).show();
        // A successful payment moves the wizard on to the last page and ends the PayU session.
        stagesPager.setCurrentItem(stagesPager.getCurrentItem() + 1, true);
        paymentService.notifyUserLogout();
    }

    public void onPaymentProcessEventMainThread(PaymentFailedEvent event) {
        Log.d("BRIGHTWELL", "onPaymentProcessEventMainThreadFailed ");
        // On failure the wizard stays on the payment page and shows the business error; the
        // session is still ended.
        Toast.makeText(this, event.getBusinessError().toString(), Toast.LENGTH_LONG).show();
        paymentService.notifyUserLogout();
    }
}
