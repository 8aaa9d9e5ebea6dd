/*
 * Exposes WidgetModule.provideTranslation, which returns TranslationFactory.getInstance. The value
 * is available through get and through a static proxy, and both pass it through c_2.a with a
 * not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.payu.android.sdk.internal.translation.Translation;

public final class WidgetModule_ProvideTranslationFactory implements b_2<Translation> {
  private final WidgetModule module;

  public WidgetModule_ProvideTranslationFactory(WidgetModule module) {
    this.module = module;
  }

  @Override
  public Translation get() {
    return c_2.a(
        module.provideTranslation(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvideTranslationFactory create(WidgetModule module) {
    return new WidgetModule_ProvideTranslationFactory(module);
  }

  /**
   * Proxies {@link WidgetModule#provideTranslation()}.
   */
  public static Translation proxyProvideTranslation(WidgetModule instance) {
    // DaggerWidgetComponent calls this proxy twice per widget injection, once for the binder and
    // once for the widget's own translation field.
    return c_2.a(
        instance.provideTranslation(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
