/*
 * Assembles the objects a PaymentMethodWidget needs and hands them to it through the
 * members-injector helpers. A Builder must receive a WidgetModule before build, and the
 * constructor then runs initialize once. initialize stores the module and chains factory objects
 * so that later ones hold earlier ones: the rest-environment factory feeds the static-content URL
 * factory, which in turn feeds both brand inflater factories. The private get methods build their
 * objects on each call, mostly through the module's proxy methods, and inject calls them in
 * sequence to fill the widget's fields.
 */
package com.payu.android.sdk.internal.widget.inject;

import b.a.a_2;
import b.a.c_2;

import com.payu.android.sdk.internal.widget.PaymentMethodWidgetBinder;
import com.payu.android.sdk.internal.widget.PaymentMethodWidgetBinder_Factory;
import com.payu.android.sdk.internal.widget.brand.BrandInflaterFactory;
import com.payu.android.sdk.internal.widget.brand.BrandInflaterFactory_Factory;
import com.payu.android.sdk.internal.widget.brand.ClassicStyledBrandViewInflater_Factory;
import com.payu.android.sdk.internal.widget.brand.FlatStyledBrandViewInflater_Factory;
import com.payu.android.sdk.internal.widget.brand.WidgetStyledBrandViewInflater;
import com.payu.android.sdk.internal.widget.content.StaticContentUrlProvider_Factory;
import com.payu.android.sdk.internal.widget.presenter.BasePresenter;
import com.payu.android.sdk.internal.widget.presenter.EditModePaymentMethodPresenter_Factory;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenter;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenterFactory;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenterFactory_Factory;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenterFactory_MembersInjector;
import com.payu.android.sdk.internal.widget.presenter.PaymentMethodPresenter_Factory;
import com.payu.android.sdk.payment.widget.PaymentMethodWidget;
import com.payu.android.sdk.payment.widget.PaymentMethodWidget_MembersInjector;

public final class DaggerWidgetComponent implements WidgetComponent {
  /**
   * One factory object shared by the widget binder (through a_2.a) and by both brand inflater
   * factories, all created in initialize.
   */
  private WidgetModule_ProvidePicassoFactory providePicassoProvider;

  /**
   * Set in initialize from the builder, whose build refuses a missing module; the proxy calls in
   * the get methods and in injectPaymentMethodWidget depend on it.
   */
  private WidgetModule widgetModule;

  private WidgetModule_ProvideBrandingColorProviderFactory provideBrandingColorProvider;

  private WidgetModule_ProvideRestEnvironmentFactory provideRestEnvironmentProvider;

  /**
   * Wraps provideRestEnvironmentProvider, so each URL provider it makes asks the module for an
   * environment, which the module builds as a new ProductionRestEnvironment.
   */
  private StaticContentUrlProvider_Factory staticContentUrlProvider;

  private FlatStyledBrandViewInflater_Factory flatStyledBrandViewInflaterProvider;

  private ClassicStyledBrandViewInflater_Factory classicStyledBrandViewInflaterProvider;

  private WidgetModule_ProvidePaymentServiceFactory providePaymentServiceProvider;

  private WidgetModule_ProvidePaymentEventBusFactory providePaymentEventBusProvider;

  /**
   * Holds the payment service and event bus factories; injectPaymentMethodPresenterFactory
   * installs it into every PaymentMethodPresenterFactory it builds.
   */
  private PaymentMethodPresenter_Factory paymentMethodPresenterProvider;

  private DaggerWidgetComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a new BrandInflaterFactory on each call from the module's context, passing the two
   * inflater factory objects themselves.
   */
  private BrandInflaterFactory getBrandInflaterFactory() {
    return BrandInflaterFactory_Factory.newBrandInflaterFactory(
        WidgetModule_ProvideContextFactory.proxyProvideContext(widgetModule),
        flatStyledBrandViewInflaterProvider,
        classicStyledBrandViewInflaterProvider);
  }

  /**
   * The resulting inflater is built by createBrandInflater from the attribute set and style the
   * module captured from the view.
   */
  private WidgetStyledBrandViewInflater getWidgetStyledBrandViewInflater() {
    return WidgetModule_ProvideWidgetStyledBrandViewInflaterFactory
        .proxyProvideWidgetStyledBrandViewInflater(widgetModule, getBrandInflaterFactory());
  }

  /**
   * Each call builds a new binder from the shared factory object, the module's Translation and a
   * notifier the module constructs fresh.
   */
  private PaymentMethodWidgetBinder getPaymentMethodWidgetBinder() {
    return PaymentMethodWidgetBinder_Factory.newPaymentMethodWidgetBinder(
        a_2.a(providePicassoProvider),
        WidgetModule_ProvideTranslationFactory.proxyProvideTranslation(widgetModule),
        WidgetModule_ProvidePaymentMethodPresenceNotifierFactory
            .proxyProvidePaymentMethodPresenceNotifier(widgetModule));
  }

  /**
   * The factory is returned only after injectPaymentMethodPresenterFactory has set both of its
   * presenter providers.
   */
  private PaymentMethodPresenterFactory getPaymentMethodPresenterFactory() {
    return injectPaymentMethodPresenterFactory(
        PaymentMethodPresenterFactory_Factory.newPaymentMethodPresenterFactory());
  }

  /**
   * The module picks the presenter from this factory according to the edit-mode flag it read from
   * the view.
   */
  private BasePresenter<PaymentMethodPresenter.PaymentMethodView> getBasePresenterOfPaymentMethodView() {
    return WidgetModule_ProvidePaymentMethodViewBinderFactory.proxyProvidePaymentMethodViewBinder(
        widgetModule, getPaymentMethodPresenterFactory());
  }

  /**
   * Order matters here: each factory is created after the fields it takes. For example,
   * staticContentUrlProvider needs provideRestEnvironmentProvider, and both inflater factories
   * need providePicassoProvider and staticContentUrlProvider. Moving a line above its inputs would
   * pass still-null fields.
   */
  private void initialize(final Builder builder) {
    this.widgetModule = builder.widgetModule;
    this.providePicassoProvider = WidgetModule_ProvidePicassoFactory.create(builder.widgetModule);
    this.provideBrandingColorProvider =
        WidgetModule_ProvideBrandingColorProviderFactory.create(builder.widgetModule);
    this.provideRestEnvironmentProvider =
        WidgetModule_ProvideRestEnvironmentFactory.create(builder.widgetModule);
    this.staticContentUrlProvider =
        StaticContentUrlProvider_Factory.create(provideRestEnvironmentProvider);
    this.flatStyledBrandViewInflaterProvider =
        FlatStyledBrandViewInflater_Factory.create(
            providePicassoProvider, provideBrandingColorProvider, staticContentUrlProvider);
    this.classicStyledBrandViewInflaterProvider =
        ClassicStyledBrandViewInflater_Factory.create(providePicassoProvider, staticContentUrlProvider);
    this.providePaymentServiceProvider =
        WidgetModule_ProvidePaymentServiceFactory.create(builder.widgetModule);
    this.providePaymentEventBusProvider =
        WidgetModule_ProvidePaymentEventBusFactory.create(builder.widgetModule);
    this.paymentMethodPresenterProvider =
        PaymentMethodPresenter_Factory.create(
            providePaymentServiceProvider, providePaymentEventBusProvider);
  }

  /**
   * Each call builds a new brand inflater factory, binder and presenter factory for the given
   * widget.
   */
  @Override
  public void inject(PaymentMethodWidget paymentMethodWidget) {
    injectPaymentMethodWidget(paymentMethodWidget);
  }

  private PaymentMethodPresenterFactory injectPaymentMethodPresenterFactory(
      PaymentMethodPresenterFactory instance) {
    PaymentMethodPresenterFactory_MembersInjector.injectMEditModePaymentMethodPresenterProvider(
        instance, EditModePaymentMethodPresenter_Factory.create());
    PaymentMethodPresenterFactory_MembersInjector.injectMPaymentMethodPresenterProvider(
        instance, paymentMethodPresenterProvider);
    return instance;
  }

  /**
   * Translation and context come from the module's proxies, so the widget receives the module's
   * stored Context and the Translation that TranslationFactory.getInstance returns.
   */
  private PaymentMethodWidget injectPaymentMethodWidget(PaymentMethodWidget instance) {
    PaymentMethodWidget_MembersInjector.injectMWidgetStyledBrandViewInflater(
        instance, getWidgetStyledBrandViewInflater());
    PaymentMethodWidget_MembersInjector.injectMPaymentMethodWidgetBinder(
        instance, getPaymentMethodWidgetBinder());
    PaymentMethodWidget_MembersInjector.injectMPaymentMethodPresenter(
        instance, getBasePresenterOfPaymentMethodView());
    PaymentMethodWidget_MembersInjector.injectMTranslation(
        instance, WidgetModule_ProvideTranslationFactory.proxyProvideTranslation(widgetModule));
    PaymentMethodWidget_MembersInjector.injectMContext(
        instance, WidgetModule_ProvideContextFactory.proxyProvideContext(widgetModule));
    return instance;
  }

  /**
   * Accepts only a WidgetModule; calling widgetModule again replaces the earlier one.
   */
  public static final class Builder {
    private WidgetModule widgetModule;

    private Builder() {}

    public WidgetComponent build() {
      // Example: builder().build() with no widgetModule call throws IllegalStateException, with a
      // message made of WidgetModule's canonical name followed by " must be set".
      if (widgetModule == null) {
        throw new IllegalStateException(
            WidgetModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerWidgetComponent(this);
    }

    public Builder widgetModule(WidgetModule widgetModule) {
      // The module is passed through c_2.a before it is stored.
      this.widgetModule = c_2.a(widgetModule);
      return this;
    }
  }
}
