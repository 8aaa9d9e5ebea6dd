/*
 * Builds PaymentMethodWidgetBinder instances for Dagger from three providers. get builds a new
 * binder on each call. It resolves the translation and notifier at once but wraps the Picasso
 * provider in DoubleCheck.lazy, so Picasso is fetched on the binder's first use and reused
 * afterwards. create wraps the providers, and newPaymentMethodWidgetBinder builds a binder from
 * values already resolved.
 */
package com.payu.android.sdk.internal.widget;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import com.squareup.picasso.Picasso;
import com.payu.android.sdk.internal.translation.Translation;
import com.payu.android.sdk.payment.event.PaymentMethodPresenceNotifier;

import javax.inject.Provider;

public final class PaymentMethodWidgetBinder_Factory implements Factory<PaymentMethodWidgetBinder> {

    private final Provider<Picasso> picassoProvider;
    private final Provider<Translation> translationProvider;
    private final Provider<PaymentMethodPresenceNotifier> paymentMethodPresenceNotifierProvider;

    public PaymentMethodWidgetBinder_Factory(Provider<Picasso> picassoProvider, Provider<Translation> translationProvider, Provider<PaymentMethodPresenceNotifier> paymentMethodPresenceNotifierProvider) {
        this.picassoProvider = picassoProvider;
        this.translationProvider = translationProvider;
        this.paymentMethodPresenceNotifierProvider = paymentMethodPresenceNotifierProvider;
    }

    @Override
    public PaymentMethodWidgetBinder get() {
        // A fresh Lazy is made for every binder, so two binders each ask the provider once,
        // independently.
        return new PaymentMethodWidgetBinder(
                DoubleCheck.lazy(picassoProvider),
                this.translationProvider.get(),
                this.paymentMethodPresenceNotifierProvider.get()
        )
        ;
    }

    public static PaymentMethodWidgetBinder_Factory create(Provider<Picasso> picassoProvider, Provider<Translation> translationProvider, Provider<PaymentMethodPresenceNotifier> paymentMethodPresenceNotifierProvider) {
        return new PaymentMethodWidgetBinder_Factory(picassoProvider, translationProvider, paymentMethodPresenceNotifierProvider);
    }

    /**
     * Takes a Lazy rather than a provider, so the caller controls when and how often Picasso is
     * obtained.
     */
    public static PaymentMethodWidgetBinder newPaymentMethodWidgetBinder(
            Lazy<Picasso> lazyPicasso, Translation translation, PaymentMethodPresenceNotifier paymentMethodPresenceNotifier) {
        return new PaymentMethodWidgetBinder(
                lazyPicasso,
                translation,
                paymentMethodPresenceNotifier);
    }
}
