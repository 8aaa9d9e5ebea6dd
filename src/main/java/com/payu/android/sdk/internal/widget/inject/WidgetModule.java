/*
 * Captures a view's context, edit-mode flag, attribute set and style at construction, and exposes
 * provide methods that build the widget's collaborators from them. Several of these methods (event
 * bus, rest environment, branding color provider, presence notifier) create a new object on each
 * call. The captured values are fixed once the module exists, so a module is tied to the view it
 * was built from.
 */
package com.payu.android.sdk.internal.widget.inject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.f.b.t;
import com.payu.android.sdk.internal.rest.environment.ProductionRestEnvironment;
import com.payu.android.sdk.internal.rest.environment.RestEnvironment;
import com.payu.android.sdk.internal.translation.Translation;
import com.payu.android.sdk.internal.translation.TranslationFactory;
import com.payu.android.sdk.internal.widget.brand.BrandInflaterFactory;
import com.payu.android.sdk.internal.widget.brand.WidgetStyledBrandViewInflater;
import com.payu.android.sdk.internal.widget.presenter.BasePresenter;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenter;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenterFactory;
import com.payu.android.sdk.payment.PaymentEventBus;
import com.payu.android.sdk.payment.PaymentService;
import com.payu.android.sdk.payment.configuration.BrandingColorProvider;
import com.payu.android.sdk.payment.event.PaymentMethodPresenceNotifier;

public class WidgetModule {

    private final AttributeSet mAttributeSet;
    private final boolean mIsInEditMode;
    private final int mDefStyleAttr;
    private final Context mContext;

    public WidgetModule(View view, AttributeSet attributeSet, int defStyle) {
        mAttributeSet = attributeSet;
        mDefStyleAttr = defStyle;
        // Edit mode is read once, here, so providePaymentMethodViewBinder never sees later changes
        // to it.
        mIsInEditMode = view.isInEditMode();
        mContext = view.getContext();
    }

    Context provideContext() {
        return mContext;
    }

    PaymentEventBus providePaymentEventBus() {
        return new PaymentEventBus();
    }

    BasePresenter<PaymentMethodPresenter.PaymentMethodView> providePaymentMethodViewBinder(
            PaymentMethodPresenterFactory presenterFactory
    ) {
        // The flag captured in the constructor decides which presenter the factory returns.
        return presenterFactory.createPaymentMethodPresenter(mIsInEditMode);
    }

    PaymentService providePaymentService() {
        return PaymentService.createInstance(mContext);
    }

    t providePicasso() {
        return t.a(mContext);
    }

    RestEnvironment provideRestEnvironment() {
        // Each call returns a new ProductionRestEnvironment; no other environment is ever chosen
        // here.
        return new ProductionRestEnvironment();
    }

    Translation provideTranslation() {
        return TranslationFactory.getInstance();
    }

    BrandingColorProvider provideBrandingColorProvider() {
        return new BrandingColorProvider();
    }

    WidgetStyledBrandViewInflater provideWidgetStyledBrandViewInflater(BrandInflaterFactory brandInflaterFactory) {
        // Passes the constructor's attribute set and style, so the inflater works from the view's
        // own XML attributes.
        return brandInflaterFactory.createBrandInflater(mAttributeSet, mDefStyleAttr);
    }

    PaymentMethodPresenceNotifier providePaymentMethodPresenceNotifier() {
        return new PaymentMethodPresenceNotifier();
    }

}
