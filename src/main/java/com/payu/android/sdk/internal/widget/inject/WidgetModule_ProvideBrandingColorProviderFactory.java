/*
 * Exposes WidgetModule.provideBrandingColorProvider both as an object with get and as a static
 * proxy for direct calls. Both paths pass the result through c_2.a, together with a message
 * stating that this provide method may not return null.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.payu.android.sdk.payment.configuration.BrandingColorProvider;

public final class WidgetModule_ProvideBrandingColorProviderFactory
    implements b_2<BrandingColorProvider> {
  private final WidgetModule module;

  public WidgetModule_ProvideBrandingColorProviderFactory(WidgetModule module) {
    this.module = module;
  }

  @Override
  public BrandingColorProvider get() {
    // Calls the module on every get, so each call yields a new BrandingColorProvider, because the
    // module constructs one per call.
    return c_2.a(
        module.provideBrandingColorProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvideBrandingColorProviderFactory create(WidgetModule module) {
    return new WidgetModule_ProvideBrandingColorProviderFactory(module);
  }

  /**
   * Proxies {@link WidgetModule#provideBrandingColorProvider()}.
   */
  public static BrandingColorProvider proxyProvideBrandingColorProvider(WidgetModule instance) {
    return c_2.a(
        instance.provideBrandingColorProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
