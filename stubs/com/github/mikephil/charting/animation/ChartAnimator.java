// Stand-in for MPAndroidChart's ChartAnimator: runs a chart's animations (here only moving its view).
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

public class ChartAnimator {
    private ValueAnimator running;

    /** Animates a value from one end to the other; a new animation stops the one before. */
    public void animate(float from, float to, long durationMillis, ValueAnimator.AnimatorUpdateListener listener) {
        if (running != null) {
            running.cancel();
        }
        running = ValueAnimator.ofFloat(from, to);
        running.setDuration(durationMillis);
        running.addUpdateListener(listener);
        running.start();
    }
}
