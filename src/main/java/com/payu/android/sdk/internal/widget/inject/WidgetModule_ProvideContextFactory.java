/*
 * Exposes WidgetModule.provideContext both through get and through a static proxy. Each path
 * passes the value through c_2.a along with a not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import android.content.Context;

import b.a.b_2;
import b.a.c_2;

public final class WidgetModule_ProvideContextFactory implements b_2<Context> {
  private final WidgetModule module;

  public WidgetModule_ProvideContextFactory(WidgetModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // Every call returns the same Context that the module captured from its view.
    return c_2.a(
        module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvideContextFactory create(WidgetModule module) {
    return new WidgetModule_ProvideContextFactory(module);
  }

  /**
   * Proxies {@link WidgetModule#provideContext()}.
   */
  public static Context proxyProvideContext(WidgetModule instance) {
    return c_2.a(
        instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
