/*
 * Adapts WidgetModule.providePaymentMethodViewBinder, which asks a PaymentMethodPresenterFactory
 * for a presenter using the module's edit-mode flag. get fetches the factory from a Provider on
 * each call, while the static proxy takes an already built factory. Both paths pass the result
 * through c_2.a with a not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.payu.android.sdk.internal.widget.presenter.BasePresenter;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenter;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenterFactory;

import javax.inject.Provider;

public final class WidgetModule_ProvidePaymentMethodViewBinderFactory
    implements b_2<BasePresenter<PaymentMethodPresenter.PaymentMethodView>> {
  private final WidgetModule module;

  /**
   * Supplies the factory lazily, with one lookup per get call.
   */
  private final Provider<PaymentMethodPresenterFactory> presenterFactoryProvider;

  public WidgetModule_ProvidePaymentMethodViewBinderFactory(
      WidgetModule module, Provider<PaymentMethodPresenterFactory> presenterFactoryProvider) {
    this.module = module;
    this.presenterFactoryProvider = presenterFactoryProvider;
  }

  @Override
  public BasePresenter<PaymentMethodPresenter.PaymentMethodView> get() {
    // Asks the provider for a factory on every call and then lets the module choose the presenter,
    // so repeated calls may return different presenters.
    return c_2.a(
        module.providePaymentMethodViewBinder(presenterFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvidePaymentMethodViewBinderFactory create(
      WidgetModule module, Provider<PaymentMethodPresenterFactory> presenterFactoryProvider) {
    return new WidgetModule_ProvidePaymentMethodViewBinderFactory(module, presenterFactoryProvider);
  }

  /**
   * Proxies {@link WidgetModule#providePaymentMethodViewBinder(PaymentMethodPresenterFactory)}.
   */
  public static BasePresenter<PaymentMethodPresenter.PaymentMethodView> proxyProvidePaymentMethodViewBinder(
      WidgetModule instance, PaymentMethodPresenterFactory presenterFactory) {
    // DaggerWidgetComponent uses this form, passing a factory whose presenter providers it has
    // just injected.
    return c_2.a(
        instance.providePaymentMethodViewBinder(presenterFactory),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
