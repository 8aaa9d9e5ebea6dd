/*
 * Builds a StaticContentUrlProvider on demand from a RestEnvironment obtained through an injected
 * Provider. The static create method is the entry point used during wiring. Each get asks the
 * provider again and constructs a fresh instance.
 */
package com.payu.android.sdk.internal.widget.content;

import b.a.b_2;

import com.payu.android.sdk.internal.rest.environment.RestEnvironment;

import javax.inject.Provider;

public final class StaticContentUrlProvider_Factory implements b_2<StaticContentUrlProvider> {
  private final Provider<RestEnvironment> restEnvironmentProvider;

  public StaticContentUrlProvider_Factory(Provider<RestEnvironment> restEnvironmentProvider) {
    this.restEnvironmentProvider = restEnvironmentProvider;
  }

  @Override
  public StaticContentUrlProvider get() {
    return new StaticContentUrlProvider(restEnvironmentProvider.get());
  }

  public static StaticContentUrlProvider_Factory create(
      Provider<RestEnvironment> restEnvironmentProvider) {
    return new StaticContentUrlProvider_Factory(restEnvironmentProvider);
  }
}
