/*
 * Exposes WidgetModule.providePicasso, whose result is t.a applied to the module's context. It is
 * reachable through get or through a static proxy, and both pass the value through c_2.a with a
 * not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.f.b.t;

public final class WidgetModule_ProvidePicassoFactory implements b_2<t> {
  private final WidgetModule module;

  public WidgetModule_ProvidePicassoFactory(WidgetModule module) {
    this.module = module;
  }

  @Override
  public t get() {
    // Asks the module again on every call and keeps nothing.
    return c_2.a(
        module.providePicasso(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvidePicassoFactory create(WidgetModule module) {
    return new WidgetModule_ProvidePicassoFactory(module);
  }

  /**
   * Proxies {@link WidgetModule#providePicasso()}.
   */
  public static t proxyProvidePicasso(WidgetModule instance) {
    return c_2.a(
        instance.providePicasso(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
