/*
 * Shows the payment-method area of a widget in one of three states (empty, loading, or a selected
 * method) by switching the visible child of a ViewWithIdAnimator, and reports presence through
 * PaymentMethodPresenceNotifier. inflateFinished must run first with the inflated container,
 * because the show methods use the views it looks up. Loading and empty both send the absent
 * event; only showPaymentMethod sends the present event, after binding the title, description and
 * logo.
 */
package com.payu.android.sdk.internal.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dagger.Lazy;

import com.squareup.picasso.Picasso;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.payu.android.sdk.internal.translation.Translation;
import com.payu.android.sdk.internal.translation.TranslationKey;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenter;
import com.payu.android.sdk.internal.widget.util.ViewWithIdAnimator;
import com.payu.android.sdk.payment.event.PaymentMethodPresenceNotifier;
import com.payu.android.sdk.payment.model.PaymentMethodViewModel;
import com.payu.android.sdk.widget.R;

import javax.inject.Inject;

public class PaymentMethodWidgetBinder implements PaymentMethodPresenter.PaymentMethodView {

    /**
     * Held lazily, so Picasso is only obtained when a logo is first loaded or cleared.
     */
    private Lazy<Picasso> mPicasso;
    private Translation mTranslation;
    private PaymentMethodPresenceNotifier mPaymentMethodPresenceNotifier;
    private TextView mSelectMethodTextView;
    private TextView mDescriptionTextView;
    private ViewWithIdAnimator mViewWithIdAnimator;
    private TextView mTitleTextView;
    private ImageView mLogoImageView;

    @Inject
    PaymentMethodWidgetBinder(Lazy<Picasso> picasso, Translation translation, PaymentMethodPresenceNotifier paymentMethodPresenceNotifier) {
        mPicasso = picasso;
        mTranslation = translation;
        mPaymentMethodPresenceNotifier = paymentMethodPresenceNotifier;
    }

    public void inflateFinished(View widgetContainer) {
        // A null container fails here with a NullPointerException carrying this message, instead
        // of later in a view lookup.
        Preconditions.checkNotNull(widgetContainer, "widgetContainer cannot be null");

        mViewWithIdAnimator = (ViewWithIdAnimator) widgetContainer.findViewById(R.id.payment_method_view_animator);
        mTitleTextView = (TextView) widgetContainer.findViewById(R.id.payment_method_title_text_view);
        mLogoImageView = (ImageView) widgetContainer.findViewById(R.id.payment_method_image_view);
        mDescriptionTextView = (TextView) widgetContainer.findViewById(R.id.payment_method_description_text_view);
        mSelectMethodTextView = (TextView) widgetContainer.findViewById(R.id.choose_payment_method_text_view);
    }

    public boolean isPaymentMethodPresent() {
        // Returns false before inflateFinished has set the animator; otherwise it is true only
        // while the displayed child's id equals the PRESENT id, so the loading and empty children
        // both count as absent.
        return mViewWithIdAnimator != null && mViewWithIdAnimator.getDisplayedChildView().getId() == PaymentMethodWidgetBinderState.PRESENT.mChildId;
    }

    @Override
    public void showAbsentPaymentMethod() {
        setState(PaymentMethodWidgetBinderState.EMPTY);
        mSelectMethodTextView.setText(mTranslation.translate(TranslationKey.SELECT_PAYMENT_METHOD));
        mPaymentMethodPresenceNotifier.sendAbsentPaymentMethodEvent();
    }

    @Override
    public void showPaymentMethod(PaymentMethodViewModel paymentMethod) {
        setState(PaymentMethodWidgetBinderState.PRESENT);
        bindTitle(paymentMethod);
        bindDescription(paymentMethod);
        loadVendorImageIfPresent(paymentMethod);
        mPaymentMethodPresenceNotifier.sendPresentPaymentMethodEvent();
    }

    @Override
    public void showProgress() {
        setState(PaymentMethodWidgetBinderState.LOADING);
        // Loading sends the absent event, which matches isPaymentMethodPresent returning false
        // while the loading child is shown.
        mPaymentMethodPresenceNotifier.sendAbsentPaymentMethodEvent();
    }

    private void bindDescription(PaymentMethodViewModel paymentMethod) {
        String description = paymentMethod.getDescription();
        // A null or empty description hides the view with GONE, so it takes no layout space; the
        // text is still set, which replaces any earlier description.
        mDescriptionTextView.setVisibility(Strings.isNullOrEmpty(description) ? View.GONE : View.VISIBLE);
        mDescriptionTextView.setText(description);
    }

    private void bindTitle(PaymentMethodViewModel paymentMethod) {
        mTitleTextView.setMaxLines(paymentMethod.getTitleMaxLineNumbers());
        mTitleTextView.setText(paymentMethod.getTitle());
    }

    private void loadVendorImageIfPresent(PaymentMethodViewModel paymentMethod) {
        String logoUrl = paymentMethod.getLogoUrl();
        // A null URL cancels any pending load and clears the image view, so no logo from an
        // earlier method stays shown.
        if (logoUrl != null) {
            // Picasso loads into the view asynchronously, and a later call for the same view
            // replaces the earlier request.
            mPicasso.get().load(logoUrl).into(mLogoImageView);
        } else {
            mPicasso.get().cancelRequest(mLogoImageView);
            mLogoImageView.setImageDrawable(null);
        }
    }

    private void setState(PaymentMethodWidgetBinderState state) {
        mViewWithIdAnimator.setDisplayedChildId(state.mChildId);
    }

    /**
     * Each state carries the id of the child view the animator shows for it; setState passes that
     * id, and isPaymentMethodPresent compares against PRESENT's id.
     */
    private enum PaymentMethodWidgetBinderState {
        EMPTY(R.id.choose_payment_method_text_view),
        LOADING(R.id.payment_method_loading_progress_bar_container),
        PRESENT(R.id.payment_method_include);

        private int mChildId;

        private PaymentMethodWidgetBinderState(int childId) {
            mChildId = childId;
        }

    }
}
