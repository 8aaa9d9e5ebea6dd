/*
 * Builds BrandInflaterFactory instances for Dagger. get creates a new factory on each call and
 * resolves the Context immediately, but passes both inflater providers as they are. So get itself
 * builds neither the flat nor the classic inflater; obtaining one is left to the created
 * BrandInflaterFactory. create wraps the three providers, and newBrandInflaterFactory builds a
 * factory from an already resolved Context.
 */
package com.payu.android.sdk.internal.widget.brand;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BrandInflaterFactory_Factory implements Factory<BrandInflaterFactory> {

    private final Provider<Context> contextProvider;
    private final Provider<FlatStyledBrandViewInflater> flatStyledBrandViewInflaterProvider;
    private final Provider<ClassicStyledBrandViewInflater> classicStyledBrandViewInflaterProvider;

    public BrandInflaterFactory_Factory(Provider<Context> contextProvider, Provider<FlatStyledBrandViewInflater> flatStyledBrandViewInflaterProvider, Provider<ClassicStyledBrandViewInflater> classicStyledBrandViewInflaterProvider) {
        this.contextProvider = contextProvider;
        this.flatStyledBrandViewInflaterProvider = flatStyledBrandViewInflaterProvider;
        this.classicStyledBrandViewInflaterProvider = classicStyledBrandViewInflaterProvider;
    }

    @Override
    public BrandInflaterFactory get() {
        // The Context is taken from its provider at this point, once per created factory, while
        // the inflater providers are handed over unresolved.
        return new BrandInflaterFactory(
                this.contextProvider.get(),
                this.flatStyledBrandViewInflaterProvider,
                this.classicStyledBrandViewInflaterProvider
        )
                ;
    }

    public static BrandInflaterFactory_Factory create(Provider<Context> contextProvider, Provider<FlatStyledBrandViewInflater> flatStyledBrandViewInflaterProvider, Provider<ClassicStyledBrandViewInflater> classicStyledBrandViewInflaterProvider) {
        return new BrandInflaterFactory_Factory(contextProvider, flatStyledBrandViewInflaterProvider, classicStyledBrandViewInflaterProvider);
    }

    /**
     * Mirrors get, but with a Context the caller already holds; the inflater arguments stay
     * providers.
     */
    public static BrandInflaterFactory newBrandInflaterFactory(
            Context context, Provider<FlatStyledBrandViewInflater> flatStyledBrandViewInflaterProvider, Provider<ClassicStyledBrandViewInflater> classicStyledBrandViewInflaterProvider) {
        return new BrandInflaterFactory(
                context,
                flatStyledBrandViewInflaterProvider,
                classicStyledBrandViewInflaterProvider);
    }
}
