/*
 * Chart marker for MPAndroidChart that inflates one fixed layout and is drawn centred horizontally
 * on the highlighted point, with its top edge one marker height below that point.
 */
package eu.soltavia.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.utils.MPPointF;

import eu.soltavia.R;

public class ChartMarkerView extends MarkerView {
    @SuppressLint("NotConstructor")
    public ChartMarkerView(Context context) {
        super(context, R.layout.semi_transparent_blue_rect_marker_view);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), getHeight());
    }
}
