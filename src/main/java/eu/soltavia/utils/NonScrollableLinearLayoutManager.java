/*
 * LinearLayoutManager that reports it cannot scroll vertically, so a RecyclerView using it lays
 * out items without scrolling vertically.
 */
package eu.soltavia.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NonScrollableLinearLayoutManager extends LinearLayoutManager {


    public NonScrollableLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Overrides canScrollVertically() to always return false.
     */
    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
