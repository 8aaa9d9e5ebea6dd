/*
 * Draws a custom spinner: one arc whose two ends advance at different rates, so it keeps
 * lengthening and shortening while its color fades through a list. A Handler ticker is posted on
 * attach and removed on detach. It updates the shared ArcAnimator and ColorCycler state, reposts
 * itself and requests a redraw, and onDraw only reads that state. onMeasure sets the stroke width
 * that onSizeChanged then uses to inset the arc bounds.
 */
package com.payu.android.sdk.internal.view.dialog.progress;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;

import com.payu.android.sdk.internal.ColorConstants;
import com.payu.android.sdk.internal.ArcAnimator;
import com.payu.android.sdk.internal.ColorCycler;

import java.util.Arrays;
import java.util.List;

public class LollipopProgressBar extends ProgressBar {

    private Handler handler;
    private ArcAnimator arcAnimator;
    private ColorCycler colorCycler;

    private RectF arcBounds;

    public LollipopProgressBar(Context context) {
        super(context);
        initialize(context);
    }

    public LollipopProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public LollipopProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * The four-argument ProgressBar constructor exists only from API level 21.
     */
    @TargetApi(21)
    public LollipopProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(animationTicker);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending tick ends the loop, which would otherwise keep reposting itself
        // after the view leaves the window.
        handler.removeCallbacks(animationTicker);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arcBounds, arcAnimator.startAngle, arcAnimator.sweepAngle(), false, colorCycler.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The stroke is 15 percent of the smaller side, truncated to an int: a 200 by 100 view
        // gets a stroke of 15.
        int dimension = Math.min(getMeasuredHeight(), getMeasuredWidth());
        colorCycler.paint.setStrokeWidth((int) (dimension * 0.15f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float strokeWidth = colorCycler.paint.getStrokeWidth();
        // Insetting by the stroke width keeps the thick stroke inside the view: w=200, h=100 and
        // stroke 15 give bounds from 15,15 to 185,85.
        arcBounds = new RectF(strokeWidth, strokeWidth, w - strokeWidth, h - strokeWidth);
    }

    private void initialize(Context context) {
        handler = new Handler();
        List<Integer> colors = Arrays.asList(
                ColorConstants.PRIMARY_COLOR,
                -8015341,
                -3751161,
                -5848313);
        colorCycler = new ColorCycler(context, colors, .05f);
        arcAnimator = new ArcAnimator(10, 270, 5, 12, .04f, new AccelerateInterpolator(.5f));
    }

    private Runnable animationTicker = new Runnable() {
        @Override
        public void run() {
            // one end of the arc moves at a constant step, the other with the interpolated step
            arcAnimator.startAngle += arcAnimator.growing ? arcAnimator.step : arcAnimator.interpolatedStep();
            arcAnimator.endAngle += arcAnimator.growing ? arcAnimator.interpolatedStep() : arcAnimator.step;
            float sweepAngle = arcAnimator.sweepAngle();
            // reverse direction once the arc reaches its longest or shortest length
            if (arcAnimator.growing && sweepAngle >= arcAnimator.maxSweepAngle
                    || !arcAnimator.growing && sweepAngle < arcAnimator.minSweepAngle) {
                // Growing stops at maxSweepAngle or more, but shrinking stops only below
                // minSweepAngle; each flip restarts the interpolation and swaps which end moves at
                // the constant step.
                arcAnimator.interpolationProgress = 0.0f;
                arcAnimator.growing = !arcAnimator.growing;
            }

            // a finished color transition moves on to the next color only while the arc is short
            boolean arcIsShort = arcAnimator.sweepAngle() <= 100.0f;
            // A finished transition with the arc above 100 degrees just waits: the fraction stays
            // at or above 1 until a tick finds the arc short.
            if (colorCycler.fraction >= 1.0f) {
                if (arcIsShort) {
                    colorCycler.fraction = 0.0f;
                    colorCycler.currentColor = colorCycler.targetColor;
                    colorCycler.targetColor = colorCycler.colorIterator.next().intValue();
                }
            } else {
                colorCycler.fraction += colorCycler.fractionStep;
            }
            float fraction = colorCycler.fraction;
            float remaining = 1.0f - fraction;
            // The mix is stored back into currentColor, so each tick blends from the previous
            // tick's result rather than from the starting color; alpha stays at 255.
            colorCycler.currentColor = Color.argb(255,
                    ColorCycler.mixChannel(Color.red(colorCycler.currentColor), Color.red(colorCycler.targetColor), remaining, fraction),
                    ColorCycler.mixChannel(Color.green(colorCycler.currentColor), Color.green(colorCycler.targetColor), remaining, fraction),
                    ColorCycler.mixChannel(Color.blue(colorCycler.currentColor), Color.blue(colorCycler.targetColor), remaining, fraction));
            colorCycler.paint.setColor(colorCycler.currentColor);

            handler.postDelayed(this, 16); // 60 FPS
            // Redraws so that onDraw picks up the new angles and color.
            LollipopProgressBar.this.postInvalidate();
        }
    };
}
