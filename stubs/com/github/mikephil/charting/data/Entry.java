// Stand-in for MPAndroidChart's Entry: one value of a data set at position x, with an optional icon and payload.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {
    private float x;
    private final float y;
    private final Drawable icon;
    private Object data;

    public Entry(float x, float y) {
        this(x, y, null);
    }

    public Entry(float x, float y, Drawable icon) {
        this.x = x;
        this.y = y;
        this.icon = icon;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public Drawable getIcon() {
        return icon;
    }

    /** Any object the app keeps with the entry. */
    public void setData(Object data) {
        this.data = data;
    }
}
