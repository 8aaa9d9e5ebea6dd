/*
 * Draws a custom-shaped bitmap behind the normal ImageView content. The constructor sets default
 * paint values, then XML attributes override fill color, stroke width, paint style and stroke
 * color. onSizeChanged hands these settings and the new size to SuperellipseBitmapFactory to build
 * the mask. onDraw paints that mask first, so the image lands on top of it. Until a size change
 * has produced the mask, nothing is drawn.
 */
package com.jalletec.superellipse.custom_superellipse_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalletec.superellipse.R;
import com.jalletec.superellipse.utilities.SuperellipseBitmapFactory;

public class SuperellipseImageView extends ImageView {

    /**
     * Configured by the constructor and applyAttributes, then passed to the bitmap factory on
     * every size change.
     */
    private final Paint paint;
    private int strokeColor;
    private int strokeWidth;
    private int viewWidth;
    private int viewHeight;
    /**
     * Null until the first size change, which makes onDraw skip all drawing.
     */
    private Bitmap maskBitmap;
    {
        paint = new Paint();
        strokeColor = Color.WHITE;
    }

    public SuperellipseImageView(Context c, AttributeSet attrs){
        super(c, attrs);
        // Defaults for when no attribute set is given; with attributes, the width is replaced by
        // the strokeWidth attribute, whose own default is 0, not 6.
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        strokeWidth = (int) paint.getStrokeWidth();
        applyAttributes(attrs);


    }

    private void applyAttributes(AttributeSet attrs){
        if(attrs == null) return;

        TypedArray args = getContext().obtainStyledAttributes(attrs, R.styleable.SuperellipseImageView);
        Style paintStyle;

        paint.setColor(args.getColor(R.styleable.SuperellipseImageView_colorFill, Color.WHITE));
        paint.setStrokeWidth(args.getDimension(R.styleable.SuperellipseImageView_strokeWidth, 0));
        // Maps 0, 1 and 2 to FILL, STROKE and FILL_AND_STROKE; any other value falls back to FILL.
        switch (args.getInt(R.styleable.SuperellipseImageView_paintStyle, 0)){
            case 0:
                paintStyle = Style.FILL;
                break;
            case 1:
                paintStyle = Style.STROKE;
                break;
            case 2:
                paintStyle = Style.FILL_AND_STROKE;
                break;
            default:
                paintStyle = Style.FILL;
                break;
        }

        paint.setStyle(paintStyle);
        strokeColor = args.getInt(R.styleable.SuperellipseImageView_colorStroke, Color.WHITE);
        // Re-read so the integer copy matches the attribute width; the cast truncates, e.g. 4.5px
        // becomes 4.
        strokeWidth = (int) paint.getStrokeWidth();

        args.recycle();
    }

    @Override protected void onDraw(Canvas canvas){
        // Without a mask even super.onDraw is skipped, so the image itself is not shown.
        if(maskBitmap == null) return;

        if(canvas != null) canvas.drawBitmap(maskBitmap, 0, 0, null);
        super.onDraw(canvas);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;

        // Rebuilt from the current paint and stroke settings; changes made to them later take
        // effect only at the next resize.
        maskBitmap = SuperellipseBitmapFactory.INSTANCE.createBitmap(viewHeight, viewWidth, strokeWidth, paint, strokeColor);
        postInvalidate();
    }
}
