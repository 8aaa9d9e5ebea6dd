package eu.soltavia.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Script that listens to the state of the soft keyboard and resizes the main content layout
 * accordingly. When keyboard opens, the main content layout resizes to the size of what is left
 * of the screen when the soft keyboard is shown.
 */
public class SoftKeyboardResizer {
    /**
     * Observer of the content layout changes. Upon content size change,
     * updates the content accordingly
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayoutChanged;

    /**
     * Parent of the main content view
     */
    private ViewGroup contentParent;

    /**
     * Parameters of the main content view
     */
    private FrameLayout.LayoutParams contentLayoutParams;

    /**
     * Main content view
     */
    private View contentView;

    /**
     * Used to read the visible display frame and update main content layout size
     */
    private Rect visibleFrame = new Rect();

    /**
     * Last applied height, used to skip unnecessary layouts
     */
    private int lastHeight = 0;

    /**
     * Kept so that unregister removes the listener from the same observer it was added to.
     */
    private ViewTreeObserver observer;

    /**
     * Constructor
     *
     * @param activity Currently active screen activity
     */
    public SoftKeyboardResizer(Activity activity) {
        // The content frame must have a child at index 0 whose params are
        // FrameLayout.LayoutParams, otherwise the cast throws.
        contentParent = activity.findViewById(android.R.id.content);
        contentView = contentParent.getChildAt(0);
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * If layout is changed, trigger content resize
     */
    private void onLayoutChanged() {
        resizeContent();
    }

    /**
     * Resizes content layout according to the height of the view when soft keyboard is shown
     */
    private void resizeContent() {
        contentParent.getWindowVisibleDisplayFrame(visibleFrame);

        int height = visibleFrame.height();

        // Equal heights are skipped because requestLayout triggers another global layout pass,
        // which would call this listener again and again.
        if (height != lastHeight) {
            contentLayoutParams.height = height;
            // Lays the view out at once in the visible frame, ahead of the requested layout pass.
            contentView.layout(
                    visibleFrame.left,
                    visibleFrame.top,
                    visibleFrame.right,
                    visibleFrame.bottom);
            contentView.requestLayout();

            lastHeight = height;
        }
    }

    /**
     * Drops the view references. unregister needs the observer, so it has to run before this.
     */
    public void clear() {
        contentView = null;
        contentParent = null;
        observer = null;
    }

    public void unregister() {
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public void register() {
        // A ViewTreeObserver can stop being alive, so a fresh one is fetched from the view before
        // adding the listener.
        if (observer == null || !observer.isAlive()) {
            observer = contentView.getViewTreeObserver();
        }

        observer.addOnGlobalLayoutListener(layoutListener);
    }
}
