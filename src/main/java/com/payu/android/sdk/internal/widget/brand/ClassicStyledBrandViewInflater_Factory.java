/*
 * Builds ClassicStyledBrandViewInflater instances for Dagger. get makes a new inflater on each
 * call, with the StaticContentUrlProvider resolved at once and Picasso wrapped in
 * DoubleCheck.lazy. Picasso is therefore fetched only when a logo is first loaded, and that
 * inflater then reuses it. create wraps the providers, and newClassicStyledBrandViewInflater
 * builds from already resolved arguments.
 */
package com.payu.android.sdk.internal.widget.brand;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import com.squareup.picasso.Picasso;
import com.payu.android.sdk.internal.widget.content.StaticContentUrlProvider;

import javax.inject.Provider;

public final class ClassicStyledBrandViewInflater_Factory implements Factory<ClassicStyledBrandViewInflater> {

    private final Provider<Picasso> picassoProvider;
    private final Provider<StaticContentUrlProvider> staticContentUrlProvider;

    public ClassicStyledBrandViewInflater_Factory(Provider<Picasso> picassoProvider, Provider<StaticContentUrlProvider> staticContentUrlProvider) {
        this.picassoProvider = picassoProvider;
        this.staticContentUrlProvider = staticContentUrlProvider;
    }

    @Override
    public ClassicStyledBrandViewInflater get() {
        return new ClassicStyledBrandViewInflater(
                DoubleCheck.lazy(picassoProvider),
                this.staticContentUrlProvider.get()
        )
                ;
    }

    public static ClassicStyledBrandViewInflater_Factory create(Provider<Picasso> picassoProvider, Provider<StaticContentUrlProvider> staticContentUrlProvider) {
        return new ClassicStyledBrandViewInflater_Factory(picassoProvider, staticContentUrlProvider);
    }

    /**
     * Unlike get, the caller supplies the Lazy, so several inflaters may share one Picasso lookup.
     */
    public static ClassicStyledBrandViewInflater newClassicStyledBrandViewInflater(
            Lazy<Picasso> lazyPicasso, StaticContentUrlProvider staticContentUrlProvider) {
        return new ClassicStyledBrandViewInflater(
                lazyPicasso,
                staticContentUrlProvider);
    }
}
