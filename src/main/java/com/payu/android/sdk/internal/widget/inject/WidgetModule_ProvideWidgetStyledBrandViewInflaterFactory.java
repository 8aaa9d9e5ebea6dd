/*
 * Adapts WidgetModule.provideWidgetStyledBrandViewInflater, which turns a BrandInflaterFactory
 * into an inflater using the attribute set and style the module captured from its view. get draws
 * the factory from a Provider on each call, while the static proxy takes a factory directly. Both
 * pass the result through c_2.a with a not-null message.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.b_2;
import b.a.c_2;

import com.payu.android.sdk.internal.widget.brand.BrandInflaterFactory;
import com.payu.android.sdk.internal.widget.brand.WidgetStyledBrandViewInflater;

import javax.inject.Provider;

public final class WidgetModule_ProvideWidgetStyledBrandViewInflaterFactory
    implements b_2<WidgetStyledBrandViewInflater> {
  private final WidgetModule module;

  /**
   * Looked up once per get call, so every inflater comes from whatever factory the provider
   * returns at that moment.
   */
  private final Provider<BrandInflaterFactory> brandInflaterFactoryProvider;

  public WidgetModule_ProvideWidgetStyledBrandViewInflaterFactory(
      WidgetModule module, Provider<BrandInflaterFactory> brandInflaterFactoryProvider) {
    this.module = module;
    this.brandInflaterFactoryProvider = brandInflaterFactoryProvider;
  }

  @Override
  public WidgetStyledBrandViewInflater get() {
    // The factory is obtained before the module is called, because the module needs it to build
    // the inflater.
    return c_2.a(
        module.provideWidgetStyledBrandViewInflater(brandInflaterFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WidgetModule_ProvideWidgetStyledBrandViewInflaterFactory create(
      WidgetModule module, Provider<BrandInflaterFactory> brandInflaterFactoryProvider) {
    return new WidgetModule_ProvideWidgetStyledBrandViewInflaterFactory(
        module, brandInflaterFactoryProvider);
  }

  /**
   * Proxies {@link WidgetModule#provideWidgetStyledBrandViewInflater(BrandInflaterFactory)}.
   */
  public static WidgetStyledBrandViewInflater proxyProvideWidgetStyledBrandViewInflater(
      WidgetModule instance, BrandInflaterFactory brandInflaterFactory) {
    // DaggerWidgetComponent uses this form and passes a BrandInflaterFactory it has just built
    // from the module's context and the two styled inflater factories.
    return c_2.a(
        instance.provideWidgetStyledBrandViewInflater(brandInflaterFactory),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
