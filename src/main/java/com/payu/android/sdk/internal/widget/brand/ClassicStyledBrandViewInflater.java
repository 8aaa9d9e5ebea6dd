/*
 * Replaces a ViewStub with the classic brand layout and loads the brand logo into its image view.
 * The logo comes from a URL built by StaticContentUrlProvider at runtime, or from a bundled
 * drawable in the layout editor.
 */
package com.payu.android.sdk.internal.widget.brand;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import dagger.Lazy;

import com.squareup.picasso.Picasso;
import com.payu.android.sdk.internal.widget.content.StaticContentUrlProvider;
import com.payu.android.sdk.widget.R;

import javax.inject.Inject;

class ClassicStyledBrandViewInflater implements WidgetStyledBrandViewInflater {

    private static final String BRAND_LOGO_PATH = "/images/mobile/widget/android_logo_payucolor_widget.png";

    private final Lazy<Picasso> mPicasso;
    private final StaticContentUrlProvider mStaticContentUrlProvider;

    @Inject
    ClassicStyledBrandViewInflater(Lazy<Picasso> picasso, StaticContentUrlProvider staticContentUrlProvider) {
        mPicasso = picasso;
        mStaticContentUrlProvider = staticContentUrlProvider;
    }

    @Override
    public void inflateBrandLayout(ViewStub brandViewStub) {
        brandViewStub.setLayoutResource(R.layout.classic_brand_layout);
        // The listener and layout resource must be set before inflate(), since the listener runs
        // during inflation and a ViewStub can be inflated only once.
        brandViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                bindBrandLogo((ImageView) inflated.findViewById(R.id.logo_image_view));
            }
        });
        brandViewStub.inflate();
    }

    private void bindBrandLogo(ImageView brandLogoImageView) {
        // The lazy Picasso is resolved here, and only outside edit mode.
        if (!brandLogoImageView.isInEditMode()) {
            mPicasso.get().load(mStaticContentUrlProvider.get(BRAND_LOGO_PATH)).into(brandLogoImageView);
        } else {
            // in the layout editor, show the bundled logo instead
            brandLogoImageView.setImageResource(R.drawable.logo_payucolor_widget);
        }
    }
}
