// Stand-in for MPAndroidChart's ComponentBase: the on/off switch and text style shared by axes, legend and description.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private Typeface typeface;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** The size is in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void applyTextStyle(Paint paint) {
        paint.setColor(textColor);
        paint.setTextSize(Utils.convertDpToPixel(textSize));
        paint.setTypeface(typeface);
    }
}
