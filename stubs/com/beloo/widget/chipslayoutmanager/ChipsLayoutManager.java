// Stand-in for the ChipsLayoutManager library (not served): a flow layout that fills rows left to right and wraps.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling is kept only as a pixel offset, and scrollToPosition is not overridden, so
 * RecyclerView.scrollToPosition does nothing with this manager, whereas the library scrolls to the
 * given item.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    private int childGravity = Gravity.CENTER_VERTICAL;
    private IChildGravityResolver gravityResolver;
    private boolean scrollingEnabled = true;

    private int scrollOffset;
    private int contentHeight;

    private ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        /** Vertical gravity of each view inside its row. */
        public Builder setChildGravity(int gravity) {
            manager.childGravity = gravity;
            return this;
        }

        /** Per-position gravity; takes precedence over setChildGravity. */
        public Builder setGravityResolver(IChildGravityResolver resolver) {
            manager.gravityResolver = resolver;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            manager.scrollingEnabled = enabled;
            return this;
        }

        // This stand-in lays out one way only, horizontal rows packed from the start, so the
        // next three settings are accepted without further effect.
        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setRowStrategy(int strategy) {
            return this;
        }

        public Builder withLastRow(boolean withLastRow) {
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int x = getPaddingLeft();
        int rowHeight = 0;
        List<View> row = new ArrayList<>();
        // Every item is bound and laid out on each pass, off-screen ones too, and none is recycled
        // while scrolling, whereas the library lays out only the rows in view.
        for (int position = 0; position < itemCount; position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = widthOf(view);
            if (!row.isEmpty() && x + width > right) {
                layoutRow(row, top, rowHeight);
                top += rowHeight;
                x = getPaddingLeft();
                rowHeight = 0;
                row.clear();
            }
            row.add(view);
            x += width;
            rowHeight = Math.max(rowHeight, heightOf(view));
        }
        layoutRow(row, top, rowHeight);
        contentHeight = top + rowHeight + getPaddingBottom();

        // Keeps the scroll position inside the content, which may have shrunk.
        int offset = scrollOffset;
        scrollOffset = 0;
        scrollBy(offset);
    }

    private void layoutRow(List<View> row, int top, int rowHeight) {
        int x = getPaddingLeft();
        for (View view : row) {
            int width = widthOf(view);
            int height = heightOf(view);
            int gravity = gravityResolver != null
                    ? gravityResolver.getItemGravity(getPosition(view)) : childGravity;
            int viewTop;
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    viewTop = top;
                    break;
                case Gravity.BOTTOM:
                    viewTop = top + rowHeight - height;
                    break;
                default:
                    viewTop = top + (rowHeight - height) / 2;
                    break;
            }
            layoutDecoratedWithMargins(view, x, viewTop, x + width, viewTop + height);
            x += width;
        }
    }

    private int widthOf(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
    }

    private int heightOf(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy);
    }

    private int scrollBy(int dy) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(maxOffset, scrollOffset + dy));
        int delta = target - scrollOffset;
        offsetChildrenVertical(-delta);
        scrollOffset = target;
        return delta;
    }
}
