/*
 * Draws a square progress ring: a background track circle, an optional thicker second ring, and a
 * coloured arc whose sweep follows a percentage. onMeasure sets the square side and radius that
 * onDraw then uses for every coordinate, so drawing depends on measurement having run first. The
 * setters store colours, stroke width and percentage in fields, and most of them call invalidate
 * so the next onDraw picks up the change.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import eu.soltavia.R;

public class CircularCompletionView extends View {

    private int completionPercentage = 0;
    private Paint paint = new Paint();
    private int radius = 100;
    private int strokeWidth = 20;
    private int textSize = 10;
    private int size = radius * 2;
    /**
     * A value of -1 in either colour field means no colour was set, and onDraw then falls back to
     * a built-in default.
     */
    private int strokeColor = -1;
    private int emptyColor = -1;

    private boolean drawInnerCircle = true;

    public CircularCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getEmptyColor() {
        return emptyColor;
    }


    /**
     * Circles are centred at (radius, radius) and inset by the stroke width. With radius 100 and
     * stroke 20, the track has radius 80 and the second ring has radius 75 and width 30. The arc's
     * bounds run from 20 to 180, so it lies on the track.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(emptyColor == -1 ? ContextCompat.getColor(super.getContext(), R.color.findair_white_transparent64) : emptyColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(radius, radius, radius - strokeWidth, paint);

        if (drawInnerCircle) {
            paint.setColor(emptyColor == -1 ? ContextCompat.getColor(super.getContext(), R.color.findair_white_transparent64) : emptyColor);
            paint.setStrokeWidth(strokeWidth * 3 / 2);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(radius, radius, radius - strokeWidth - strokeWidth / 4, paint);
        }

        paint.setColor(strokeColor == -1 ? Color.parseColor("#04B404") : strokeColor);
        paint.setStrokeWidth(strokeWidth);

        paint.setStyle(Paint.Style.FILL);

        RectF oval = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        oval.set(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth);
        // Angle 270 is the top of the circle and the sweep runs clockwise. Integer maths
        // truncates, so 45 percent gives 16200 / 100 = 162 degrees.
        canvas.drawArc(oval, 270, 360 * completionPercentage / 100, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sides take the smaller of the offered width and height. For example, 300 by 200
        // gives a 200-pixel square with radius 100.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int min = width > height ? height : width;
        size = min;
        radius = size / 2;
        super.onMeasure(MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY));
    }

    public void setCompletionPercentage(int completionPercentage) {
        this.completionPercentage = completionPercentage;
        invalidate();
    }

    public void setDrawInnerCircle(boolean drawInnerCircle) {
        this.drawInnerCircle = drawInnerCircle;
    }

    public void setEmptyColor(int emptyColor) {
        this.emptyColor = emptyColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setStrokeSize(int strokeDP) {
        // The argument is in dp and is converted to pixels before it is stored.
        this.strokeWidth = ViewUtils.dpToPx(getContext(), strokeDP);
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

}
