/*
 * Static helpers for views. expand and collapse animate a view's layout height at one dp per
 * millisecond, and toggleVisibility picks between them based on whether the view is GONE. The dp
 * and sp helpers convert to rounded pixels. The activity helpers return an empty string or do
 * nothing when the activity is null.
 */
package eu.soltavia.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;

import androidx.annotation.Nullable;

import eu.soltavia.R;

import app.form.AlertDialogBuilder;

public final class ViewUtils {
    public static void collapse(final View view) {
        // Uses the last measured height; a view that was never measured gives 0, so the animation
        // has zero duration.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height is left at the previous frame's value; expand
                // resets it before the next opening.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // With an initial height of 300 px and interpolatedTime 0.5, the height
                    // becomes 300 - 150 = 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        // With 300 px at density 2.0 the duration set above is 150 ms.
        view.startAnimation(a);
    }

    public static int dpToPx(Context context, int dp) {
        // At density 2.625, 16 dp gives 42.0, which rounds to 42 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Expands with a smooth animation
     */
    public static void expand(final View view) {
        // Measuring at the parent's exact width lets wrapped content report its real height; with
        // no laid-out parent the width is unconstrained.
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An unspecified height spec gives the full content height as the target.
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int initialHeight = view.getMeasuredHeight();

        // Starts at 1 px so the view appears almost closed when it is made visible.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Ends at WRAP_CONTENT rather than the measured pixel value, so later content
                // changes can still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (initialHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expand speed of 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    public static String getEditTextText(@Nullable Activity activity, int id)
    {
        // The view found by id must be an EditText; with a null activity the result is "" without
        // any lookup.
        return activity == null ? "" : ((EditText)activity.findViewById(id)).getText().toString();
    }

    public static void showAlert(@Nullable Activity activity, String title, String message)
    {
        if (activity == null)
            return;

        new AlertDialogBuilder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static int spToPx(Context context, int sp) {
        // COMPLEX_UNIT_SP uses the scaled density, so the result follows the user's font size
        // setting.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Toggle the visibility of a view with a smooth animation
     */
    public static void toggleVisibility(View view) {
        // Only GONE leads to expand; a view that is INVISIBLE counts as shown and is collapsed.
        if (view.getVisibility() == View.GONE) {
            expand(view);
        } else {
            collapse(view);
        }
    }
}
