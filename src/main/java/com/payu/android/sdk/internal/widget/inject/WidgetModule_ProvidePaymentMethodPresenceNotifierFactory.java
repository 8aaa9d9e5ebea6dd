/*
 * Exposes WidgetModule.providePaymentMethodPresenceNotifier both through get and through a static
 * proxy, passing each result through c_2.a with a not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.payu.android.sdk.payment.event.PaymentMethodPresenceNotifier;

public final class WidgetModule_ProvidePaymentMethodPresenceNotifierFactory
    implements b_2<PaymentMethodPresenceNotifier> {
  private final WidgetModule module;

  public WidgetModule_ProvidePaymentMethodPresenceNotifierFactory(WidgetModule module) {
    this.module = module;
  }

  @Override
  public PaymentMethodPresenceNotifier get() {
    // Each call produces a new notifier, because the module constructs one every time.
    return c_2.a(
        module.providePaymentMethodPresenceNotifier(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvidePaymentMethodPresenceNotifierFactory create(WidgetModule module) {
    return new WidgetModule_ProvidePaymentMethodPresenceNotifierFactory(module);
  }

  /**
   * Proxies {@link WidgetModule#providePaymentMethodPresenceNotifier()}.
   */
  public static PaymentMethodPresenceNotifier proxyProvidePaymentMethodPresenceNotifier(
      WidgetModule instance) {
    // DaggerWidgetComponent uses this proxy when building the widget binder, so every binder gets
    // its own notifier.
    return c_2.a(
        instance.providePaymentMethodPresenceNotifier(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
