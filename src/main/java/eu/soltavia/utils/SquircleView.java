/*
 * Image view that draws a pale-grey superellipse over its image and always measures itself as 96
 * by 96 pixels. onDraw rebuilds the outline with radius 48 on every pass, so the shape exactly
 * fills that square.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import eu.soltavia.R;

public class SquircleView extends AppCompatImageView {

    int size = 48;

    public SquircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Superellipse |x|^3 + |y|^3 = radius^3, shifted so it starts at (0, 0)
    private static Path buildSquirclePath(int radius) {
        double n = 3;

        double an = Math.pow(radius, n);

        Path path = new Path();

        path.moveTo(-radius,0);
        for(int x=-radius;x<=radius;x++) {
            // For the first half, y = cbrt(r^3 - |x|^3): with r = 48, y is 48 at x = 0 and 0 at x
            // = ±48; the return pass negates y to close the shape.
            double y = Math.cbrt(an - Math.abs(Math.pow(x,n)));
            path.lineTo(x, (float) y);
        }

        for(int x=radius;x>=-radius;x--) {
            double y = -Math.cbrt(an - Math.abs(Math.pow(x,n)));
            path.lineTo(x, (float) y);
        }
        path.close();

        Matrix matrix = new Matrix();
        // Shifting by the radius moves the centre from (0, 0) to (48, 48), so the shape spans 0 to
        // 96 on both axes.
        matrix.postTranslate(radius,radius);

        path.transform(matrix);

        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.pale_grey));

        canvas.drawPath(buildSquirclePath(size), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever the parent's measure spec allowed, with fixed sizes in pixels, not dp.
        setMeasuredDimension(96, 96);
    }

}
