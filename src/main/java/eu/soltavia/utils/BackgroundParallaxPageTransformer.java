/*
 * ViewPager page transformer that, on pages within one width of the centre, shifts two background
 * views by the opposite of the page's offset so they hold still while the page slides.
 */
package eu.soltavia.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import eu.soltavia.R;

public class BackgroundParallaxPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        // Pages that lack either view are skipped through the caught NullPointerException.
        try {
        if (position < -1 || position > 1) {
            view.setAlpha(1);
        } else {
            View backgroundImage = view.findViewById(R.id.imgRunAppInBackground);
            backgroundImage.setTranslationX(-position * (view.getWidth()));
            View backgroundImageBack = view.findViewById(R.id.backAppInBackground);
            backgroundImageBack.setTranslationX(-position * (view.getWidth()));
        }
        } catch (NullPointerException ignored) {
        }
    }
}
