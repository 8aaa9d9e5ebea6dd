/*
 * Image view whose background is the ic_squircle drawable tinted to a single color. The color
 * comes from an attribute, white by default, or from setSquircleColor.
 */
package eu.soltavia.designlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import eu.soltavia.R;

import styles.FindAirStyleables;

public class FindAirSquircleImageView extends androidx.appcompat.widget.AppCompatImageView {

    private final int defaultColor = getResources().getColor(R.color.findair_white);
    private int squircleColor;
    private Drawable squircleDrawable;

    public FindAirSquircleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(@Nullable AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, FindAirStyleables.FindAirSquircleImageView);

        try {
            squircleColor = typedArray.getColor(0, defaultColor);
        } finally {
            typedArray.recycle();
        }
        applySquircle();
    }

    /**
     * The drawable must be loaded before setSquircleColor runs, because that method reads it.
     */
    private void applySquircle() {
        squircleDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_squircle, null);
        setSquircleColor(squircleColor);
        setBackgroundDrawable(squircleDrawable);
    }

    public void setSquircleColor(int color) {
        squircleColor = color;
        // SRC_ATOP paints the color only where the drawable already has pixels, so the shape and
        // its edge alpha stay while the original colors are replaced.
        ColorFilter filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP);
        squircleDrawable.setColorFilter(filter);
    }
}
