/*
 * Exposes WidgetModule.provideRestEnvironment through get and through a static proxy. Each path
 * passes the result through c_2.a with a not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.payu.android.sdk.internal.rest.environment.RestEnvironment;

public final class WidgetModule_ProvideRestEnvironmentFactory
    implements b_2<RestEnvironment> {
  private final WidgetModule module;

  public WidgetModule_ProvideRestEnvironmentFactory(WidgetModule module) {
    this.module = module;
  }

  @Override
  public RestEnvironment get() {
    // Each get yields a new ProductionRestEnvironment, because the module constructs one per call.
    // StaticContentUrlProvider_Factory calls this once per URL provider it builds.
    return c_2.a(
        module.provideRestEnvironment(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvideRestEnvironmentFactory create(WidgetModule module) {
    return new WidgetModule_ProvideRestEnvironmentFactory(module);
  }

  /**
   * Proxies {@link WidgetModule#provideRestEnvironment()}.
   */
  public static RestEnvironment proxyProvideRestEnvironment(WidgetModule instance) {
    return c_2.a(
        instance.provideRestEnvironment(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
