/*
 * Builds FlatStyledBrandViewInflater instances for Dagger from three providers. get makes a new
 * inflater on each call. It resolves the branding color provider and StaticContentUrlProvider at
 * once and wraps the Picasso provider in DoubleCheck.lazy, so Picasso is fetched only on the first
 * logo load and reused afterwards. create wraps the providers, and newFlatStyledBrandViewInflater
 * builds from already resolved arguments.
 */
package com.payu.android.sdk.internal.widget.brand;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import com.squareup.picasso.Picasso;
import com.payu.android.sdk.internal.widget.content.StaticContentUrlProvider;
import com.payu.android.sdk.payment.configuration.BrandingColorProvider;

import javax.inject.Provider;

public final class FlatStyledBrandViewInflater_Factory implements Factory<FlatStyledBrandViewInflater> {

    private final Provider<Picasso> picassoProvider;
    private final Provider<BrandingColorProvider> brandingColorProvider;
    private final Provider<StaticContentUrlProvider> staticContentUrlProvider;

    public FlatStyledBrandViewInflater_Factory(Provider<Picasso> picassoProvider, Provider<BrandingColorProvider> brandingColorProvider, Provider<StaticContentUrlProvider> staticContentUrlProvider) {
        this.picassoProvider = picassoProvider;
        this.brandingColorProvider = brandingColorProvider;
        this.staticContentUrlProvider = staticContentUrlProvider;
    }

    @Override
    public FlatStyledBrandViewInflater get() {
        // The BrandingColorProvider is resolved here, but the color itself is read from it only
        // when a logo is bound.
        return new FlatStyledBrandViewInflater(
                DoubleCheck.lazy(picassoProvider),
                this.brandingColorProvider.get(),
                this.staticContentUrlProvider.get()
        )
                ;
    }

    public static FlatStyledBrandViewInflater_Factory create(Provider<Picasso> picassoProvider, Provider<BrandingColorProvider> brandingColorProvider, Provider<StaticContentUrlProvider> staticContentUrlProvider) {
        return new FlatStyledBrandViewInflater_Factory(picassoProvider, brandingColorProvider, staticContentUrlProvider);
    }

    /**
     * The caller's Lazy is used as given, so its caching decides how often Picasso is obtained.
     */
    public static FlatStyledBrandViewInflater newFlatStyledBrandViewInflater(
            Lazy<Picasso> lazyPicasso, BrandingColorProvider brandingColorProvider, StaticContentUrlProvider staticContentUrlProvider) {
        return new FlatStyledBrandViewInflater(
                lazyPicasso,
                brandingColorProvider,
                staticContentUrlProvider);
    }
}
