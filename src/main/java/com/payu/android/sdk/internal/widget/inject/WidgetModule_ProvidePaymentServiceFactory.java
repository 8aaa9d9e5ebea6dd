/*
 * Exposes WidgetModule.providePaymentService, which calls PaymentService.createInstance with the
 * module's context. The service is available through get and through a static proxy, and both pass
 * the result through c_2.a with a not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.payu.android.sdk.payment.PaymentService;

public final class WidgetModule_ProvidePaymentServiceFactory implements b_2<PaymentService> {
  private final WidgetModule module;

  public WidgetModule_ProvidePaymentServiceFactory(WidgetModule module) {
    this.module = module;
  }

  @Override
  public PaymentService get() {
    // Delegates to the module on every call; this class does not cache the service.
    return c_2.a(
        module.providePaymentService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvidePaymentServiceFactory create(WidgetModule module) {
    return new WidgetModule_ProvidePaymentServiceFactory(module);
  }

  /**
   * Proxies {@link WidgetModule#providePaymentService()}.
   */
  public static PaymentService proxyProvidePaymentService(WidgetModule instance) {
    return c_2.a(
        instance.providePaymentService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
