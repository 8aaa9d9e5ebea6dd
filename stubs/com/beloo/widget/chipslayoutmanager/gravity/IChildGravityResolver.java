// Stand-in for the ChipsLayoutManager library's per-item gravity callback (not served).
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {
    /** Gravity of the item at position within its row, as android.view.Gravity flags. */
    int getItemGravity(int position);
}
