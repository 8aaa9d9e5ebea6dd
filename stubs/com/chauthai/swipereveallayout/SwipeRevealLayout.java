// Stand-in for the SwipeRevealLayout library (not served): the main (second) child slides aside to show the first child at the end edge.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Unlike the library, where a swipe drags the main view open or closed, this stub handles no
 * touches, so only open and close move it.
 */
public class SwipeRevealLayout extends FrameLayout {
    private static final long SLIDE_DURATION_MS = 200;

    private boolean closed = true;

    public SwipeRevealLayout(Context context) {
        super(context);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isClosed() {
        return closed;
    }

    public void open(boolean animation) {
        closed = false;
        slideMainView(animation);
    }

    public void close(boolean animation) {
        closed = true;
        slideMainView(animation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) {
            return;
        }
        // The revealed view sits at the end edge, under the main view.
        View secondary = getChildAt(0);
        int end = getWidth() - getPaddingRight();
        secondary.layout(end - secondary.getMeasuredWidth(), secondary.getTop(), end, secondary.getBottom());
        if (!closed) {
            getChildAt(1).setTranslationX(-secondary.getMeasuredWidth());
        }
    }

    private void slideMainView(boolean animation) {
        if (getChildCount() < 2) {
            return;
        }
        View main = getChildAt(1);
        float target = closed ? 0 : -getChildAt(0).getWidth();
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(target).setDuration(SLIDE_DURATION_MS).start();
        } else {
            main.setTranslationX(target);
        }
    }
}
