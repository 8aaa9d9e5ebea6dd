package eu.soltavia.utils;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws x-axis labels that hold line breaks, such as the week labels "3 Mar\n9 Mar", one line under the other.
 */
public class CustomXAxisRenderer extends XAxisRenderer {
    public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void drawLabel(Canvas c, String label, float x, float y) {
        String[] lines = label.split("\n");
        for (int i = 0; i < lines.length; i++) {
            super.drawLabel(c, lines[i], x, y + i * mAxisLabelPaint.getFontSpacing());
        }
    }
}
