/*
 * Exposes WidgetModule.providePaymentEventBus both through get and through a static proxy, passing
 * each result through c_2.a with a not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.payu.android.sdk.payment.PaymentEventBus;

public final class WidgetModule_ProvidePaymentEventBusFactory implements b_2<PaymentEventBus> {
  private final WidgetModule module;

  public WidgetModule_ProvidePaymentEventBusFactory(WidgetModule module) {
    this.module = module;
  }

  @Override
  public PaymentEventBus get() {
    // Each get yields a new PaymentEventBus, since the module constructs one per call; a caller
    // that needs one shared bus must keep the instance it gets.
    return c_2.a(
        module.providePaymentEventBus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvidePaymentEventBusFactory create(WidgetModule module) {
    return new WidgetModule_ProvidePaymentEventBusFactory(module);
  }

  /**
   * Proxies {@link WidgetModule#providePaymentEventBus()}.
   */
  public static PaymentEventBus proxyProvidePaymentEventBus(WidgetModule instance) {
    return c_2.a(
        instance.providePaymentEventBus(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
