/*
 * Replaces a ViewStub with the light brand layout, paints the logo view's background in the
 * configured branding color, and loads the white logo over it from a URL built by
 * StaticContentUrlProvider. In the layout editor it shows a bundled drawable instead and sets no
 * branding color.
 */
package com.payu.android.sdk.internal.widget.brand;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import dagger.Lazy;

import com.squareup.picasso.Picasso;
import com.payu.android.sdk.internal.widget.content.StaticContentUrlProvider;
import com.payu.android.sdk.payment.configuration.BrandingColorProvider;
import com.payu.android.sdk.widget.R;

import javax.inject.Inject;

class FlatStyledBrandViewInflater implements WidgetStyledBrandViewInflater {

    /**
     * A path that StaticContentUrlProvider turns into a full URL when the logo is loaded.
     */
    private static final String BRAND_LOGO_PATH = "/images/mobile/widget/android_logo_payuwhite_widget.png";

    private final Lazy<Picasso> mPicasso;
    private final BrandingColorProvider mBrandingColorProvider;
    private final StaticContentUrlProvider mStaticContentUrlProvider;

    @Inject
    FlatStyledBrandViewInflater(Lazy<Picasso> picasso, BrandingColorProvider brandingColorProvider, StaticContentUrlProvider staticContentUrlProvider) {
        mPicasso = picasso;
        mBrandingColorProvider = brandingColorProvider;
        mStaticContentUrlProvider = staticContentUrlProvider;
    }

    @Override
    public void inflateBrandLayout(ViewStub brandViewStub) {
        brandViewStub.setLayoutResource(R.layout.light_brand_layout);
        // Set before inflate(), because the listener runs during inflation and a ViewStub inflates
        // only once.
        brandViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                bindBrandLogo((ImageView) inflated.findViewById(R.id.logo_image_view));
            }
        });
        brandViewStub.inflate();
    }

    private void bindBrandLogo(ImageView brandLogoImageView) {
        if (!brandLogoImageView.isInEditMode()) {
            // The background is a solid ColorDrawable in the branding color, set before the logo
            // request so the color shows while the image loads.
            brandLogoImageView.setBackgroundDrawable(new ColorDrawable(mBrandingColorProvider.getBrandingColor()));
            mPicasso.get().load(mStaticContentUrlProvider.get(BRAND_LOGO_PATH)).into(brandLogoImageView);
        } else {
            // in the layout editor, show the bundled logo instead
            brandLogoImageView.setImageResource(R.drawable.logo_payuwhite_widget);
        }
    }

}
