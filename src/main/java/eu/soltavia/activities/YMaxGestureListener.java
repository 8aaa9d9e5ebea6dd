/*
 * Keeps the left Y axis of StatisticsActivity's bar chart sized to its data while the user drags.
 * Only onChartTranslate does any work; every other gesture callback is empty.
 */
package eu.soltavia.activities;

import android.view.MotionEvent;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

class YMaxGestureListener implements OnChartGestureListener
{
    final StatisticsActivity activity;
    final BarData data;
    final int index;

    YMaxGestureListener(StatisticsActivity activity, BarData data, int index)
    {
        this.activity = activity;
        this.data = data;
        this.index = index;
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) { }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) { }

    @Override
    public void onChartLongPressed(MotionEvent me) { }

    @Override
    public void onChartDoubleTapped(MotionEvent me) { }

    @Override
    public void onChartSingleTapped(MotionEvent me) { }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) { }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) { }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        // Uses the largest Y over all entries, not only the visible seven, with index as the
        // lowest allowed top. Example with index 8: a data max of 5 gives a top of 8, and a max of
        // 12.6 gives a top of 12 with 12 labels.
        var max = data.getYMax();
        if (max < index) {
            activity.barChart.getAxisLeft().setAxisMaximum(index);
        } else {
            activity.barChart.getAxisLeft().setAxisMaximum((int) max);
            activity.barChart.getAxisLeft().setLabelCount((int) max);
        }
    }
}
