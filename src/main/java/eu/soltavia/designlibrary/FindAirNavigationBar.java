/*
 * Header bar laid out as a RelativeLayout, with a 56 dp square tap area at the start, another at
 * the end, and a one-line title between them. readAttributes reads the theme, background color,
 * title and two icon resources, then creates the child views and lays them out. Theme 0 uses a
 * white background, neutral icon tint and black title; any other theme uses blue with white icons
 * and title. The button click setters attach listeners only when that button's icon was configured
 * in XML, and the title setter only when the title was.
 */
package eu.soltavia.designlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import eu.soltavia.R;

import styles.FindAirStyleables;

public class FindAirNavigationBar extends RelativeLayout {

    /**
     * In sp, because setTextSize(float) uses sp.
     */
    private final float titleTextSize = 18f;
    private final int buttonSize = dpToPx(56);
    private final int iconSize = dpToPx(24);
    int theme;

    int backgroundColor;
    int leftIconResId;
    int rightIconResId;
    String title;

    private TextView titleView;
    private FrameLayout leftButton;
    private FrameLayout rightButton;
    private ImageView leftIconView;
    private ImageView rightIconView;

    public FindAirNavigationBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private int dpToPx(int dp) {
        // Truncates instead of rounding as FindAirButton does: 24 dp at density 1.33 is 31.92,
        // which becomes 31.
        return Float.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics())).intValue();
    }

    private void readAttributes(@Nullable AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, FindAirStyleables.FindAirNavigationBar);

        try {
            theme = typedArray.getInt(2, 0);
            // The default background depends on theme, so theme must be read first; an explicit
            // color attribute overrides that default.
            backgroundColor = typedArray.getColor(1, theme == 0 ? getResources().getColor(R.color.findair_white) : getResources().getColor(R.color.findair_blue));
            title = typedArray.getString(4);
            leftIconResId = typedArray.getResourceId(0, 0);
            rightIconResId = typedArray.getResourceId(3, 0);
        } finally {
            typedArray.recycle();
        }

        applyBackground();
        // Views and ids must exist before any layout step, because the title's rules refer to both
        // button ids. RelativeLayout resolves those ids among its children when measuring, so
        // adding the title before the buttons still works.
        createViews();
        layoutTitle();
        layoutLeftButton();
        layoutRightButton();
    }

    private void createViews() {
        titleView = new TextView(getContext());
        titleView.setId(R.id.findair_navBarTitle);
        leftIconView = new ImageView(getContext());
        leftButton = new FrameLayout(getContext());
        leftButton.setId(R.id.findair_navBarLeftButton);
        rightIconView = new ImageView(getContext());
        rightButton = new FrameLayout(getContext());
        rightButton.setId(R.id.findair_navBarRightButton);
    }

    private void applyBackground() {
        setBackgroundColor(backgroundColor);
    }

    private void layoutLeftButton() {
        // Only vector drawables load; VectorDrawableCompat.create returns null for other resource
        // types and leaves the icon empty. The button is added either way and keeps its 56 dp, so
        // the title's span stays the same width from both sides.
        if (leftIconResId != 0) {
            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), leftIconResId, null);
            if (vectorDrawableCompat != null) {
                DrawableCompat.setTint(vectorDrawableCompat, theme == 0 ? getResources().getColor(R.color.neutral_500) : getResources().getColor(R.color.findair_white));
                leftIconView.setImageDrawable(vectorDrawableCompat);
            }
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
        lp.gravity = Gravity.CENTER;

        leftIconView.setLayoutParams(lp);
        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        btnLp.addRule(RelativeLayout.CENTER_VERTICAL);
        leftButton.setLayoutParams(btnLp);

        leftButton.addView(leftIconView);
        addView(leftButton);
    }

    private void layoutRightButton() {

        // Mirrors layoutLeftButton, anchored to the parent's end instead.
        if (rightIconResId != 0) {
            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), rightIconResId, null);
            if (vectorDrawableCompat != null) {
                DrawableCompat.setTint(vectorDrawableCompat, theme == 0 ? getResources().getColor(R.color.neutral_500) : getResources().getColor(R.color.findair_white));
                rightIconView.setImageDrawable(vectorDrawableCompat);
            }
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
        lp.gravity = Gravity.CENTER;

        rightIconView.setLayoutParams(lp);
        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        btnLp.addRule(RelativeLayout.CENTER_VERTICAL);
        rightButton.setLayoutParams(btnLp);

        rightButton.addView(rightIconView);
        addView(rightButton);
    }

    private void layoutTitle() {
        // title is null when the attribute is absent, which leaves the text empty.
        titleView.setText(title);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.END_OF, R.id.findair_navBarLeftButton);
        lp.addRule(RelativeLayout.START_OF, R.id.findair_navBarRightButton);

        titleView.setLayoutParams(lp);
        titleView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.metropolis_semi_bold));
        titleView.setTextColor(theme == 0 ? getResources().getColor(R.color.findair_black) : getResources().getColor(R.color.findair_white));
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The view spans the gap between the buttons and centers its text there; long titles
        // ellipsize at the end.
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(titleTextSize);
        titleView.setMaxLines(1);

        addView(titleView);
    }

    public FrameLayout getLeftButton() {
        return leftButton;
    }

    public FrameLayout getRightButton() {
        return rightButton;
    }

    /**
     * Ignored when no left icon was given in XML, so an empty tap area never becomes clickable.
     */
    public void setLeftButtonClickListener(OnClickListener onClickListener) {
        if (leftIconResId != 0) {
            leftButton.setOnClickListener(onClickListener);
        }
    }

    public void setRightButtonClickListener(OnClickListener onClickListener) {
        if (rightIconResId != 0) {
            rightButton.setOnClickListener(onClickListener);
        }
    }

    public void setTitle(int resId) {
        if (titleView != null) {
            titleView.setText(getResources().getString(resId));
        }
    }

    /**
     * Depends on the XML title attribute: setTitle does not update the title field, so a title set
     * only in code leaves this a no-op.
     */
    public void setTitleClickListener(OnClickListener onClickListener) {
        if (title != null) {
            titleView.setOnClickListener(onClickListener);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
